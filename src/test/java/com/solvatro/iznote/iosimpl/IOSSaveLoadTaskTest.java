package com.solvatro.iznote.iosimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.solvatro.iznote.provide.IZNoteProvide;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.file.FileUtil;
import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.scrawl.ScrawlView;
import org.peltevia.utils.PathUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IOSSaveLoadTaskTest {

	@Test
	public void savedNoteLoadsBackWithTheSameWordsAndStroke() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String noteID = "n1";
		ContentValues note = new ContentValues();
		note.put("noteid", noteID);
		note.put("userid", "");
		note.put("bookid", "b1");
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, note);
		String notepath = NoteDirHelper.getNoteDir(noteID);
		Paint.FontMetricsInt fmi = new Paint().getFontMetricsInt();

		// a handwritten word as the editor's parser makes it, its SVG saved under handchar as the editor does
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i <= 10; i++) {
			points.add(new GesturePoint(10 + i * 8, 20 + i * 6, i));
		}
		Gesture ges = new Gesture();
		ges.addStroke(new GestureStroke(points));
		MyGesture myGes = new MyGesture();
		myGes.setGes(ges);
		myGes.setMask(new RectF(0, 0, 100, 100));
		Word hand = WordParseUtil.parse(myGes, 0, 90, 10, "#000000", 10, 3,
				AGestureParseTask.SpanImageType.PICTURE, fmi, AGestureParseTask.SpanStrType.P);
		FileUtil.saveFile(notepath + "/handchar/svg-" + hand.getID() + ".svg", hand.toXmlString());

		ArrayList<Word> words = new ArrayList<Word>();
		words.add(new PlainTextWord("记"));
		words.add(hand);
		words.add(new PlainTextWord("a"));
		Path stroke = new Path();
		stroke.moveTo(10, 10);
		stroke.lineTo(200, 10);
		Stack<ScrawlRecord> scrawl = new Stack<ScrawlRecord>();
		scrawl.push(new ScrawlRecord("#FF0000", 5f, ScrawlView.PaintType.NORMAL, stroke, null));

		IOSSaveTask saver = new IOSSaveTask();
		saver.init(ctx, noteID, notepath, null);
		saver.save(words, "标题", null, scrawl, null);
		saver.getThread().join(10000);
		assertTrue(new File(notepath, "note.json").isFile());

		final SparseArray<Object> loaded = new SparseArray<Object>();
		IOSLoadTask loader = new IOSLoadTask();
		loader.init(ctx, noteID, notepath, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				loaded.put(msg.what, msg.obj);
			}
		}, fmi, null);
		loader.execute();
		loader.getThread().join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("标题", loaded.get(LoadTask.TITLE_LOAD_FINISH));
		ArrayList<Word> back = ((RichWordHelper) loaded.get(LoadTask.HANDWORD_LOAD_FINISH)).getWords();
		assertEquals(3, back.size());
		assertEquals("记", back.get(0).toPainText());
		assertTrue(back.get(1).isRichWord());
		assertEquals(hand.getID(), back.get(1).getID());
		assertNotNull(back.get(1).toSpanString());
		assertEquals("a", back.get(2).toPainText());

		@SuppressWarnings("unchecked")
		Stack<ScrawlRecord> strokes = (Stack<ScrawlRecord>) loaded.get(LoadTask.SCRAWL_LOAD_FINISH);
		assertEquals(1, strokes.size());
		ScrawlRecord sr = strokes.get(0);
		assertEquals("#FF0000", sr.getColor());
		assertEquals(5f, sr.getWidth(), 0);
		assertEquals(ScrawlView.PaintType.NORMAL, sr.getType());
		float[] p = PathUtil.pathToPoints(sr.getPath());
		assertEquals(10, p[0], 1);
		assertEquals(200, p[p.length - 2], 1);
		assertEquals(10, p[p.length - 1], 1);
	}
}
