/*
 * Runs the app's upload and download helpers against a JDK HttpServer on a free loopback port,
 * then checks both what the server received and what the helpers returned. The handler stores the
 * request method, Content-Type and body text in fields, and each test reads them after its call
 * returns, so the assertions rely on the request having been handled by then. The reply depends on
 * the path: /file gets 20000 bytes of 'x', /missing gets a 404 carrying the JSON reply, and any
 * other path gets 200 with {"success":true}.
 */
package org.peltevia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import repack.org.apache.http.HttpResponse;
import repack.org.apache.http.util.EntityUtils;

/** Uploads and downloads against a local HTTP server that records what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {
	private HttpServer server;
	private String method, contentType, body;
	/**
	 * Filled with 'x' in startServer and compared byte for byte with what the download helper
	 * writes out.
	 */
	private final byte[] download = new byte[20000];

	@Before
	public void startServer() throws Exception {
		Arrays.fill(download, (byte) 'x');
		// Port 0 lets the system choose a free port, and url() reads back the actual one, so tests
		// do not depend on a fixed port being open.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				method = ex.getRequestMethod();
				contentType = ex.getRequestHeaders().getFirst("Content-Type");
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				// Reads the whole request body before replying; decoding it as UTF-8 lets the
				// Chinese name in the JSON test compare equal.
				for (int n; (n = in.read(b)) != -1;) {
					bos.write(b, 0, n);
				}
				body = bos.toString("UTF-8");
				byte[] reply = ex.getRequestURI().getPath().equals("/file") ? download
						: "{\"success\":true}".getBytes("UTF-8");
				// The exact length is sent up front, which is what the download test expects
				// onGetLenth to report as 20000.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void jsonAndMultipartFormsArePosted() throws Exception {
		HttpResponse r = new SimpleFormUploader(new URI(url("/login")), "{\"name\":\"张三\"}").doPost();
		assertEquals("{\"success\":true}", EntityUtils.toString(r.getEntity(), "UTF-8"));
		assertEquals("POST", method);
		assertEquals("{\"name\":\"张三\"}", body);
		// The JSON body is expected under a text/plain content type, not application/json.
		assertTrue(contentType, contentType.startsWith("text/plain"));

		File head = File.createTempFile("head", ".jpg");
		FileOutputStream fos = new FileOutputStream(head);
		fos.write("JPEGDATA".getBytes("UTF-8"));
		fos.close();
		List<MultiformUploader.FormField> fields = new ArrayList<MultiformUploader.FormField>();
		fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text, "USERINFO", "{\"id\":\"u1\"}"));
		fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.file, "file", head, "image/jpg"));
		r = new MultiformUploader(new URI(url("/upload")), fields).doPost();
		assertEquals(200, r.getStatusLine().getStatusCode());
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		assertTrue(body, body.contains("name=\"USERINFO\"") && body.contains("{\"id\":\"u1\"}"));
		assertTrue(body, body.contains("filename=\"" + head.getName() + "\"") && body.contains("Content-Type: image/jpg"));
		// The text field must come before the file data in the body, matching the order of the
		// fields list.
		assertTrue(body, body.indexOf("{\"id\":\"u1\"}") < body.indexOf("JPEGDATA"));
	}

	@Test
	public void downloadGetsTheBodyWithLengthThenCumulativeProgress() throws Exception {
		final List<Long> progress = new ArrayList<Long>();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean ok = SimpleDownloader.downloadUrlToStream(url("/file"), os, new SimpleDownloader.DownloadProgress() {
			@Override
			public void onGetLenth(long contentLenth) {
				assertTrue(progress.isEmpty());
				// The total is stored negated so it can share the list with the progress values
				// yet stay distinguishable; the isEmpty check forces it to arrive before any
				// progress call.
				progress.add(-contentLenth);
			}

			@Override
			public void curDownLenth(long downLenth) {
				// Each value must be strictly larger than the last, so progress is cumulative; the
				// first comparison is against the negative total, which any count passes.
				assertTrue(downLenth > progress.get(progress.size() - 1));
				progress.add(downLenth);
			}
		});
		assertTrue(ok);
		assertEquals("GET", method);
		assertTrue(Arrays.equals(download, os.toByteArray()));
		assertEquals(Long.valueOf(-download.length), progress.get(0));
		// The last progress value must equal 20000, the whole body.
		assertEquals(Long.valueOf(download.length), progress.get(progress.size() - 1));

		StringBuilder sb = new StringBuilder();
		assertTrue(SimpleDownloader.downloadUrlToStringBuilder(url("/version"), sb));
		assertEquals("{\"success\":true}", sb.toString());
		// Even though the server sends a body with the 404, the string download must report false.
		assertTrue(!SimpleDownloader.downloadUrlToStringBuilder(url("/missing"), sb));
	}
}
