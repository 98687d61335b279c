package com.solvatro.iznote;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;

import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in web server for the tests: one per test JVM, on the port that the build reserved and
 * put into iznote.web.url (HttpPaths.WEB_URL reads it). It is loaded by the system class loader, so
 * every Robolectric sandbox of the JVM talks to the same server.
 */
public final class TestServer {

	private static final String KEY = "iznote.stub.server";

	private TestServer() {
	}

	/** Starts the server once and returns it (a stubs.server.StubServer of the system class loader). */
	public static synchronized Object get() {
		try {
			Object server = System.getProperties().get(KEY);
			if (server == null) {
				URI url = URI.create(System.getProperty("iznote.web.url"));
				Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubs.server.StubServer");
				File dir = Files.createTempDirectory("iznote-server").toFile();
				server = c.getMethod("start", int.class, File.class).invoke(null, url.getPort(), dir);
				System.getProperties().put(KEY, server);
			}
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the server's version check answers from now on. */
	public static void setVersion(String name, int code, File apk) throws Exception {
		Object server = get();
		Method m = server.getClass().getMethod("setVersion", String.class, int.class, File.class);
		m.invoke(server, name, code, apk);
	}

	/** Until the handle is closed, the server answers <base>/api/<api> with this status and an empty body. */
	public static AutoCloseable answer(String api, int status) throws Exception {
		final HttpServer http = ReflectionHelpers.getField(get(), "http");
		final HttpContext context = http.createContext(URI.create(System.getProperty("iznote.web.url")).getPath() + "/api/" + api, ex -> {
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		return () -> http.removeContext(context);
	}
}
