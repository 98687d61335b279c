/*
 * Drives the share detail screen with native graphics and paused frames. One test drags its
 * scrollbar. The other shares a note from one registered user to both users, logs in as the other
 * and opens the screen with the share id, then waits for the progress dialog to close and the
 * photo to load. It checks the title, date, text with its inline image, the scrawl and the
 * attachment list, whose rows either play audio in place or open the file with a view intent.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.AttachmentModel;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.NoteTextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.scrawl.ScrawlView;
import org.peltevia.views_transition.PhotoImageViewContainer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDetailActivityTest {

	@Test
	public void theScrollbarMovesAsFarAsTheFinger() {
		ShadowChoreographer.setPaused(true);
		ShareDetailActivity a = Robolectric.buildActivity(ShareDetailActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View bar = a.findViewById(R.id.scrollbar);
		// The bar must follow the 15 px drag from dragDown15, within half a pixel.
		assertEquals(15, Rows.dragDown15(bar), 0.5);
	}

	@Test
	public void showsTheSharedNoteAndOpensItsAttachments() throws Exception {
		// the screen brings its scrollbar to the front on every layout pass, which asks for the next
		// pass: frames run only as the clock moves, as on a device
		ShadowChoreographer.setPaused(true);
		TestServer.get();
		Context ctx = RuntimeEnvironment.getApplication();
		EUser me = ServerUsers.register("me"), friend = ServerUsers.register("friend");
		ServerUsers.login(ctx, friend);
		// The checks below show that the note made with the last argument true carries a photo, an
		// inline image, a scrawl record and two attachments.
		String noteid = Shares.note(ctx, "周末,出游", "爬山", true);
		String shareid = Shares.share(ctx, noteid, me.getUserid() + "," + friend.getUserid(), "看看");
		ServerUsers.login(ctx, me);

		Intent intent = new Intent(ctx, ShareDetailActivity.class).putExtra("shareId", shareid);
		final ShareDetailActivity a = Robolectric.buildActivity(ShareDetailActivity.class, intent).setup().get();
		// Right after setup the latest dialog is the loading one; it is captured here because the
		// attachment dialog later becomes the latest.
		final Dialog progress = ShadowDialog.getLatestDialog();
		final PhotoImageViewContainer photos = (PhotoImageViewContainer) a.findViewById(R.id.photoImageViewContainer);
		// Loading is done when that dialog is gone and the one photo sits in its container.
		Shares.waitFor(() -> !progress.isShowing() && photos.getChildCount() == 1);

		assertEquals("周末,出游", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// The share was made during this test, so the shown date must match the first ten
		// characters of the current time string.
		assertEquals(DateUtil.getCurrentTime().substring(0, 10), ((TextView) a.findViewById(R.id.tv_datatime)).getText().toString());
		CharSequence text = ((NoteTextView) a.findViewById(R.id.tv_content)).getText();
		assertTrue(text.toString().startsWith("爬山"));
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(1, ((ScrawlView) a.findViewById(R.id.scrawl)).getScrawlRecord().size());

		// the audio and the document, listed; each opens from the shared note's folder
		View icon = a.findViewById(R.id.iv_attchment);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		// Opened attachments are expected under the note's sharecache folder, in its attachment
		// subfolder.
		String dir = StaticUtil.NOTE_BASE_DIR + "/sharecache/" + noteid + "/";
		for (int i = 0; i < 2; i++) {
			AttachmentModel m = (AttachmentModel) rows.getItem(i);
			assertTrue(new File(m.attachmentPath).isFile());
			View row = rows.getView(i, null, list);
			row.findViewById(R.id.layoutattachment).performClick();
			// The type 2 row is audio, which shows its play control in the row instead of starting
			// a screen. The other row must start ACTION_VIEW on doc.txt in that folder.
			if ("2".equals(m.type)) {
				// audio plays in its row
				assertEquals(View.VISIBLE, row.findViewById(R.id.attachmentplay).getVisibility());
			} else {
				Intent open = shadowOf(a).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, open.getAction());
				assertEquals(new File(dir + "attachment/doc.txt").getPath(), open.getData().getPath());
			}
		}
	}
}
