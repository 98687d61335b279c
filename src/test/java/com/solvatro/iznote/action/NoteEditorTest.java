package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.NoteEditText;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.handwrite.mode.AHandwriter;
import org.peltevia.handwrite.mode.NinePatchHandWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The editor brings its scrollbar to the front on every layout pass, which asks for the
		// next pass: frames run only as the clock moves, as on a device.
		ShadowChoreographer.setPaused(true);
	}

	private static void frames(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work (parser, saver, loader) finish and its messages run. */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			frames(20);
		}
		assertTrue(done.call());
	}

	private ActivityController<NoteInfoActivity> open(String noteID, String bookID, boolean isNew) {
		Intent i = new Intent(ctx, NoteInfoActivity.class);
		if (noteID != null) {
			i.putExtra("noteID", noteID);
		}
		i.putExtra("notebookId", bookID);
		i.putExtra("isNew", isNew);
		ActivityController<NoteInfoActivity> c = Robolectric.buildActivity(NoteInfoActivity.class, i).setup();
		frames(100);
		c.windowFocusChanged(true);
		return c;
	}

	private static void stroke(View v, float[][] points) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A zigzag from (x0, y0) across w by h, drawn as one stroke. */
	private static float[][] zigzag(float x0, float y0, float w, float h) {
		float[][] p = new float[13][];
		for (int i = 0; i < p.length; i++) {
			p[i] = new float[] { x0 + w * i / (p.length - 1), y0 + (i % 2 == 0 ? 0 : h) };
		}
		return p;
	}

	private static File noteDir(String noteID) {
		return new File(StaticUtil.NOTE_BASE_DIR, noteID);
	}

	private Cursor note(String noteID) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ?",
				new String[] { noteID }, null);
		return c.moveToFirst() ? c : null;
	}

	@Test
	public void handwritingUsesTheWriterOfTheSettingsAndAGlyphBecomesAHandwrittenWord() throws Exception {
		ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), 0).edit()
				.putInt(StaticUtil.SETTINGS_HANDWRITE_NUM, 1).commit();
		NoteInfoActivity a = open("hw1", "b1", true).get();
		a.findViewById(R.drawable.tmp_handwrite).performClick();
		frames(100);
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		assertEquals(1, hw.getChildCount());
		AHandwriter writer = (AHandwriter) hw.getChildAt(0);
		assertTrue(writer instanceof NinePatchHandWriter);
		assertTrue(writer.getWidth() > 0);

		stroke(writer, zigzag(writer.getWidth() / 20f, writer.getHeight() / 20f, writer.getWidth() / 4f,
				writer.getHeight() / 5f));
		frames(600);
		final NoteEditText content = (NoteEditText) a.findViewById(R.id.editor);
		waitFor(() -> content.length() == 1);
		assertEquals(1, content.getText().getSpans(0, 1, ImageSpan.class).length);
		String[] svg = new File(noteDir("hw1"), "handchar").list();
		assertEquals(1, svg.length);
		assertTrue(svg[0].startsWith("svg-"));

		a.findViewById(R.id.spaceBtn).performClick();
		a.findViewById(R.id.enterBtn).performClick();
		frames(10);
		assertEquals("p \n", content.getText().toString());
		a.findViewById(R.id.delBtn).performClick();
		frames(10);
		assertEquals("p ", content.getText().toString());
		// the first change put the note's row in its book
		Cursor c = note("hw1");
		assertEquals("b1", c.getString(c.getColumnIndex("bookid")));
		c.close();
	}
}
