/*
 * Drives the share comment screen with native graphics so the handwriting pad can draw. Each test
 * pauses the Choreographer so frames run only as the looper clock advances, then builds the
 * activity and idles briefly. The checks cover the scrollbar following a drag and the keyboard
 * button removing the pad. A full comment must be refused when empty, accept one handwritten glyph
 * plus typed text capped at 200 characters, then post to the test server and come back from the
 * feed as rows.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.NoteComment;
import com.solvatro.iznote.iosimpl.IOSRow;
import com.solvatro.iznote.iosimpl.NoteEditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareCommentActivityTest {

	private static ShareCommentActivity open() {
		// With frames paused, the 100 ms idle below runs only the frames due in that span, so
		// idling comes to an end.
		ShadowChoreographer.setPaused(true);
		ShareCommentActivity a = Robolectric.buildActivity(ShareCommentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return a;
	}

	@Test
	public void theScrollbarMovesAsFarAsTheFinger() {
		View bar = open().findViewById(R.id.scrollbar);
		// dragDown15 presses at y 30 and moves to y 45. A bar that follows the finger one to one
		// ends at y 15, within half a pixel.
		assertEquals(15, Rows.dragDown15(bar), 0.5);
	}

	@Test
	public void theKeyboardModeTakesTheHandwritingPadAway() {
		ShareCommentActivity a = open();
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		// The container opens holding one child, the handwriting pad.
		assertEquals(1, hw.getChildCount());
		// The keyboard button is found by the id it has in the layout, R.drawable.tmp_keyboard.
		a.findViewById(R.drawable.tmp_keyboard).performClick();
		assertEquals(0, hw.getChildCount());
	}

	@Test
	public void emptyRefusedHandwrittenAndTypedUpTo200WordsSentToTheFeed() throws Exception {
		// frames run only as the clock moves (the screen asks for a layout pass on every pass)
		ShadowChoreographer.setPaused(true);
		TestServer.get();
		Context ctx = RuntimeEnvironment.getApplication();
		EUser me = ServerUsers.register("me"), friend = ServerUsers.register("friend");
		ServerUsers.login(ctx, friend);
		// The friend shares a note with empty recipients, then the device logs in as me, who
		// writes the comment.
		String shareid = Shares.share(ctx, Shares.note(ctx, "笔记", "嗨", false), "", "公开");
		ServerUsers.login(ctx, me);

		Intent i = new Intent(ctx, ShareCommentActivity.class).putExtra("shareId", shareid)
				.putExtra("atUserId", friend.getUserid()).putExtra("atUsername", friend.getUsername());
		ShareCommentActivity a = Robolectric.buildActivity(ShareCommentActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		final NoteEditText content = (NoteEditText) a.findViewById(R.id.editor);
		assertTrue(content.getHint().toString().contains(friend.getUsername()));

		shadowOf(a).clickMenuItem(R.id.action_add);
		assertEquals("评论内容不能为空哦~", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// one glyph on the handwriting pad the screen opens with
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		View writer = hw.getChildAt(hw.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		// Thirteen events 10 ms apart draw a zigzag stroke. x steps right by width/48 from
		// width/20, y alternates between height/20 and a fifth of the height lower, and k 12 is
		// the release.
		for (int k = 0; k <= 12; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			writer.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, action, writer.getWidth() / 20f + writer.getWidth() / 48f * k,
					writer.getHeight() / 20f + (k % 2 == 0 ? 0 : writer.getHeight() / 5f), 0));
		}
		// Idling 600 ms after the stroke lets the pad turn it into one character, which the editor
		// holds as an ImageSpan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Shares.waitFor(() -> content.length() == 1);
		assertEquals(1, content.getText().getSpans(0, 1, ImageSpan.class).length);

		// typed words stop at 200 in all
		StringBuilder typed = new StringBuilder();
		for (int k = 0; k < 250; k++) {
			typed.append('好');
		}
		content.getText().append(typed);
		// One glyph plus 250 typed characters is cut to 200 characters: the glyph and 199 of the
		// typed ones.
		assertEquals(200, content.length());

		shadowOf(a).clickMenuItem(R.id.action_add);
		Shares.waitFor(() -> a.isFinishing());
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		List<NoteComment> comments = Shares.feed(ctx).get(0).getCommentList();
		assertEquals(1, comments.size());
		// The stored comment keeps the friend's id as the user it answers.
		assertEquals(friend.getUserid(), comments.get(0).getAtUserids());
		List<IOSRow> rows = JSON.parseArray(comments.get(0).getContent(), IOSRow.class);
		// The content is a JSON list with one row per character: 200 rows, the first a picture row
		// and the next a typed character.
		assertEquals(200, rows.size());
		assertEquals("1", rows.get(0).isPic);
		assertEquals("好", rows.get(1).text);
	}
}
