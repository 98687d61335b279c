/*
 * Helpers for feed tests that act as the app's logged-in user. note builds a note through
 * IOSSaveTask with text, a scrawl stroke and optional media. share uploads that note and returns
 * the shareid, and comment and feed call the server's comment and feed paths. Each helper that
 * reads CommonUtil.getUser needs a user already logged in on ctx, and share needs a note made
 * first so its row and folder exist. waitFor is the polling loop the UI tests use to wait for
 * background work.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.NoteComment;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.iosimpl.IOSSaveTask;
import com.solvatro.iznote.iosimpl.NoteDirHelper;
import com.solvatro.iznote.iosimpl.PhotoAttributes;
import com.solvatro.iznote.iosimpl.WordParseUtil;
import com.solvatro.iznote.iosimpl.ZipUtil;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.HttpPaths;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.peltevia.file.FileUtil;
import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.http.MultiformUploader;
import org.peltevia.http.MultiformUploader.FiledType;
import org.peltevia.http.MultiformUploader.FormField;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.scrawl.ScrawlView;

import static org.robolectric.Shadows.shadowOf;

/** For the feed tests: notes shared to the stand-in server as NoteInfoActivity shares them, the feed, comments. */
final class Shares {

	private Shares() {
	}

	static HashMap<String, Object> post(String url, Object body) throws Exception {
		// Sends body as a JSON string in a form post and turns the response into a map through
		// ResponseUtil; callers read its datalist entry.
		return ResponseUtil.getResultMap(new SimpleFormUploader(URI.create(url), JSON.toJSONString(body)).doPost());
	}

	/**
	 * A note saved by IOSSaveTask: the text, one red stroke, and with media a handwritten word, a photo (type 0), an
	 * audio (type 2) and a document (type 3) under attachment/.
	 */
	static String note(Context ctx, String title, String text, boolean media) throws Exception {
		// The nanoTime suffix keeps the ids of notes made in one run distinct.
		String noteid = "n" + System.nanoTime();
		ContentValues note = new ContentValues();
		note.put("noteid", noteid);
		note.put("userid", CommonUtil.getUser(ctx).getUserid());
		note.put("bookid", "b1");
		note.put("createtime", DateUtil.getCurrentTime());
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, note);
		String dir = NoteDirHelper.getNoteDir(noteid);
		ArrayList<Word> words = new ArrayList<Word>();
		// Each character becomes its own plain-text word, so a text of n chars saves as n words,
		// with any handwritten word added after them.
		for (char c : text.toCharArray()) {
			words.add(new PlainTextWord(c));
		}
		// One straight line from (10,10) to (200,10), drawn red at width 5 with a normal pen, is
		// the only scrawl record.
		Path p = new Path();
		p.moveTo(10, 10);
		p.lineTo(200, 10);
		Stack<ScrawlRecord> scrawl = new Stack<ScrawlRecord>();
		scrawl.push(new ScrawlRecord("#FF0000", 5f, ScrawlView.PaintType.NORMAL, p, null));
		List<PhotoAttributes> photos = null;
		IOSSaveTask saver = new IOSSaveTask();
		// init gets the note's folder before the media files are written under its attachment
		// folder and before save runs.
		saver.init(ctx, noteid, dir, null);
		if (media) {
			words.add(handWord(dir));
			// A 40x40 bitmap saved as full-quality PNG is the photo; its attributes place it in a
			// 100x100 box at (10,10) on a 480x800 view.
			Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(new File(dir, "attachment/p1.png"));
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			PhotoAttributes pa = new PhotoAttributes();
			pa.setUuid("a" + System.nanoTime());
			pa.setUri("attachment/p1.png");
			pa.setDisplayRect(new Rect(10, 10, 110, 110));
			pa.setViewRect(new Rect(0, 0, 480, 800));
			// Only the audio and document get attachment rows; the photo reaches save solely
			// through photos.
			photos = Collections.singletonList(pa);
			attach(ctx, noteid, dir, "attachment/rec.amr", 2);
			attach(ctx, noteid, dir, "attachment/doc.txt", 3);
		}
		saver.save(words, title, photos, scrawl, null);
		// Waits at most 10 s for the save thread; join returns after that even if the thread still
		// runs, and the id is returned either way.
		saver.getThread().join(10000);
		return noteid;
	}

	/** A handwritten word as the editor's parser makes it, its SVG under handchar as the editor saves it. */
	private static Word handWord(String dir) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		// Eleven points from (10,20) to (90,80), 8 px right and 6 px down per step with times 0 to
		// 10, make a single diagonal stroke.
		for (int i = 0; i <= 10; i++) {
			points.add(new GesturePoint(10 + i * 8, 20 + i * 6, i));
		}
		Gesture ges = new Gesture();
		ges.addStroke(new GestureStroke(points));
		MyGesture myGes = new MyGesture();
		myGes.setGes(ges);
		myGes.setMask(new RectF(0, 0, 100, 100));
		Word hand = WordParseUtil.parse(myGes, 0, 90, 10, "#000000", 10, 3, AGestureParseTask.SpanImageType.PICTURE,
				new Paint().getFontMetricsInt(), AGestureParseTask.SpanStrType.P);
		FileUtil.saveFile(dir + "/handchar/svg-" + hand.getID() + ".svg", hand.toXmlString());
		return hand;
	}

	private static void attach(Context ctx, String noteid, String dir, String uri, int type) throws Exception {
		// The file's content is just its own uri in UTF-8, and the row ties it to the note with
		// the given type and is_delete 0.
		FileOutputStream out = new FileOutputStream(new File(dir, uri));
		out.write(uri.getBytes("UTF-8"));
		out.close();
		ContentValues v = new ContentValues();
		v.put("attachid", "a" + System.nanoTime());
		v.put("noteid", noteid);
		v.put("uri", uri);
		v.put("title", "tab");
		v.put("is_delete", 0);
		v.put("type", type);
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_ATTACHMENT_URI, v);
	}

	/**
	 * Shares the note as the app's user, as NoteInfoActivity.shareAction does (its rows, its folder
	 * zipped, share/add.action); receiveids "" is public. Returns the shareid.
	 */
	static String share(Context ctx, String noteid, String receiveids, String remark) throws Exception {
		HashMap<String, Object> valueMap = new HashMap<String, Object>();
		// The note row is sent as one JSON object and its attachment rows as a JSON array, both as
		// strings inside valueMap.
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid=?", new String[] { noteid }, null);
		c.moveToFirst();
		valueMap.put("model", DBUtil.simpleCursor2JSONObject(c, true).toJSONString());
		c = ctx.getContentResolver().query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid=?", new String[] { noteid }, null);
		valueMap.put("attachment", DBUtil.simpleCursor2JSONArray(c, true).toJSONString());
		valueMap.put("receiveids", receiveids);
		valueMap.put("remark", remark);
		valueMap.put(StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(ctx)));
		// The whole note folder, handchar and attachment files included, is zipped to <noteid>.zip
		// in NOTE_BASE_DIR and sent as notefile.
		File zip = new File(StaticUtil.NOTE_BASE_DIR, noteid + ".zip");
		FileOutputStream out = new FileOutputStream(zip);
		ZipUtil.zip(NoteDirHelper.getNoteDir(noteid), out);
		out.close();
		List<FormField> fields = new ArrayList<FormField>();
		// valueMap goes as the datalist field, so the user JSON travels both inside it and as its
		// own field.
		fields.add(new FormField(FiledType.text, StaticUtil.DATALIST, JSON.toJSONString(valueMap)));
		fields.add(new FormField(FiledType.text, StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(ctx))));
		fields.add(new FormField(FiledType.file, "notefile", zip));
		HashMap<String, Object> r = ResponseUtil.getResultMap(new MultiformUploader(URI.create(HttpPaths.ADD_SHARE_URL), fields).doPost());
		// The response's datalist is read as a JSON array of strings and its first element is the
		// shareid, so an empty list throws.
		return JSON.parseArray(r.get("datalist").toString(), String.class).get(0);
	}

	/** A typed comment by u on the share, sent as ShareCommentActivity sends it. */
	static void comment(String shareid, EUser u, String text) throws Exception {
		NoteComment c = new NoteComment();
		c.setShareid(shareid);
		c.setUserid(u.getUserid());
		c.setUsername(u.getUsername());
		// The body uses the same one-row JSON form as a typed note, with text placed into it as
		// given.
		c.setContent("[{\"uri\":\"\",\"text\":\"" + text + "\",\"isPic\":\"0\"}]");
		HashMap<String, Object> map = new HashMap<String, Object>();
		// datalist carries a one-element JSON list holding the comment; the response map is not
		// checked.
		map.put(StaticUtil.DATALIST, JSON.toJSONString(Collections.singletonList(c)));
		post(HttpPaths.ADD_COMMENT_URL, map);
	}

	/** Page 1 of the feed as the server gives it to the app's user. */
	static List<NoteShare> feed(Context ctx) throws Exception {
		HashMap<String, Object> page = new HashMap<String, Object>();
		// Only the first 10 entries of the feed are returned.
		page.put("pageindex", 1);
		page.put("pagecount", 10);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The page settings travel as a one-element list in datalist, and the user JSON says whose
		// feed it is.
		map.put(StaticUtil.DATALIST, JSON.toJSONString(Collections.singletonList(page)));
		map.put(StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(ctx)));
		return JSON.parseArray(post(HttpPaths.GET_SHARES_URL, map).get("datalist").toString(), NoteShare.class);
	}

	/** Runs the main looper, the clock moving, until done is true (the app's network work runs on background threads). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Fails with an AssertionError after 15 s of wall-clock time. done is checked before any
		// wait, so a condition that is already true returns at once, and anything done throws is
		// passed on.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round sleeps 20 ms of real time for other threads and moves the main looper's
			// clock 20 ms so posted and delayed tasks run.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
