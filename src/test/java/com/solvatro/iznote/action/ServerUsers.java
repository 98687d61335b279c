package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.HttpPaths;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Users on the stand-in server (TestServer) for the friends and sharing tests, and waiting for the app. */
final class ServerUsers {
	private static final AtomicInteger SEQ = new AtomicInteger();

	private ServerUsers() {
	}

	/** Posts a JSON body to <WEB_URL>/api/<path> as the app's SimpleFormUploader does. */
	static JSONObject post(String path, Object body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(HttpPaths.WEB_URL + "/api/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return JSON.parseObject(s.useDelimiter("\\A").next());
		}
	}

	/** Posts {datalist: "[data]", userinfo: "<user>"} and checks that the server agreed. */
	static JSONArray call(String path, EUser user, Object data) throws Exception {
		JSONObject body = new JSONObject();
		body.put("datalist", JSON.toJSONString(new Object[] { data }));
		if (user != null) {
			body.put("userinfo", JSON.toJSONString(user));
		}
		JSONObject r = post(path, body);
		assertEquals(r.getString("msg"), "1", r.getString("success"));
		return r.getJSONArray("datalist");
	}

	/** A new user on the server whose name is the given prefix plus a number unique in this JVM. */
	static EUser register(String prefix) throws Exception {
		JSONObject d = new JSONObject();
		d.put("username", prefix + SEQ.incrementAndGet() + System.nanoTime() % 1000);
		d.put("password", "pw");
		return call("users/register.action", null, d).getObject(0, EUser.class);
	}

	/** Logs the user in on this device as LoginActivity does (the one row of sjw_user). */
	static void login(Context ctx, EUser user) {
		ctx.getContentResolver().delete(IZNoteProvide.DELETE_USER_URI, null, null);
		ContentValues cv = new ContentValues();
		cv.put("userid", user.getUserid());
		cv.put("username", user.getUsername());
		cv.put("password", user.getPassword());
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_USER_URI, cv);
	}

	/** Runs the main looper until the condition holds (the app's network calls run in the background). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
