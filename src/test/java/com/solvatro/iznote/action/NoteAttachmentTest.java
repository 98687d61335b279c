/*
 * Tests the note editor's attachments end to end under Robolectric with native graphics. Photos,
 * recordings, videos, chosen files and picked images are added, each stored under the note's own
 * directory with a row in the attachment table, then listed, opened, moved or deleted. A small
 * provider registered under the MediaStore authority answers the scanner call and gallery queries.
 * Helpers open the editor with its noteID, isNew and action extras, idle the looper frame by
 * frame, tap popup entries and read back rows and files. The results the started screens would
 * return are handed back with receiveResult.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.AttachmentsAdapter;
import com.solvatro.iznote.entity.AttachmentModel;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import ecom.android.camera.SelectPictureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.file.FileUtil;
import org.peltevia.views_transition.PhotoImageView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteAttachmentTest {

	/**
	 * The system's media store: its scanner, which a camera request's file uri passes through, keeps
	 * the file's uri; each gallery item's file is the one in galleryFile.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by each gallery test before picking; a null value yields a row whose DATA column is
		 * null.
		 */
		static String galleryFile;
		public boolean onCreate() { return true; }
		/**
		 * Every method name is answered the same way: arg is taken as a file path and returned as
		 * a file uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * Every query, whatever its uri or selection, returns one row with DATA set to
		 * galleryFile.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { galleryFile });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is due, frame by frame: each layout pass holds back what is posted after it until the next frame. */
	static void idle() {
		// Ten rounds of 20 ms advance the looper 200 ms in all, giving work posted after one
		// layout pass later frames to run in.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static NoteInfoActivity open(String noteID, boolean isNew, String action) {
		// The editor brings its scrollbar to the front on every layout pass, which asks for the
		// next pass: frames run only as the clock moves, as on a device.
		ShadowChoreographer.setPaused(true);
		Intent it = new Intent(app(), NoteInfoActivity.class);
		it.putExtra("noteID", noteID);
		it.putExtra("isNew", isNew);
		it.putExtra("action", action);
		// action chooses what the editor starts on opening; the tests pass camera, recode, vedio
		// or null.
		NoteInfoActivity act = Robolectric.buildActivity(NoteInfoActivity.class, it).setup().get();
		idle();
		return act;
	}

	/** Taps an entry of the title bar's popup that is showing (add or open). */
	static void popupItem(int position) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(R.id.lv_draw_titlepop);
		// A null view is passed, so the popup's listener has only the position to go by.
		lv.performItemClick(null, position, position);
		idle();
	}

	static Intent nextStarted() {
		// Reads the application's shadow, so it sees starts made by any activity, the picker and
		// file manager included.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Cursor attachments(String noteID) {
		Cursor c = app().getContentResolver().query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid = ?",
				new String[] { noteID }, null);
		// Moved to the first row so callers can read columns at once; closing is left to the
		// caller.
		c.moveToFirst();
		return c;
	}

	private static File noteFile(String noteID, String uri) {
		// Attachment uris are relative to the note's directory. Note p1 with uri
		// attachment/image-x resolves to NOTE_BASE_DIR/p1/attachment/image-x.
		return new File(StaticUtil.NOTE_BASE_DIR + "/" + noteID + "/" + uri);
	}

	private static void write(File f, String text) {
		f.getParentFile().mkdirs();
		FileUtil.saveFile(f.getPath(), text);
	}

	private static String read(File f) {
		return String.valueOf(FileUtil.loadTinyFile(f.getPath()));
	}

	private static void writeImage(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		// A blank bitmap compressed as JPEG at quality 90 gives a file that decodes as a real
		// image of the given size.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0, and the event goes straight to v rather
		// than through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Home's photo tile: camera through SelectPictureActivity, the photo placed, saved as type 0, back on reopening. */
	@Test
	public void photoFromTheCameraIsPlacedSavedAndShownAgain() throws Exception {
		// The camera path's output file lives on external storage, which is reported mounted
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		NoteInfoActivity act = open("p1", true, "camera");
		Intent pick = nextStarted();
		SelectPictureActivity sel = Robolectric.buildActivity(SelectPictureActivity.class, pick).setup().get();
		// takeImage starts the camera with an output file uri; the test then writes a 1200x900
		// JPEG there, as the camera would.
		sel.findViewById(org.peltevia.library.R.id.takeImage).performClick();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(out.getPath()), 1200, 900);
		// The picker's own result is passed back to the editor as the answer to the pick intent
		// the editor started.
		shadowOf(sel).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(sel.isFinishing());
		shadowOf(act).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		idle();

		ViewGroup photos = (ViewGroup) act.findViewById(R.id.photoImageViewContainer);
		assertEquals(1, photos.getChildCount());
		Cursor c = attachments("p1");
		assertEquals(1, c.getCount());
		assertEquals(0, c.getInt(c.getColumnIndex("type")));
		String uri = c.getString(c.getColumnIndex("uri"));
		c.close();
		// The photo is stored under the note as attachment/image-something, with type 0.
		assertTrue(uri.startsWith("attachment/image-"));
		assertTrue(noteFile("p1", uri).isFile());

		// closing saves the note; opening it again places the photo again
		act.finish();
		idle();
		ViewGroup again = (ViewGroup) open("p1", false, null).findViewById(R.id.photoImageViewContainer);
		// The reopened editor may place the photo later, so this polls up to 100 rounds of 100 ms
		// real time, each followed by idle().
		for (int i = 0; i < 100 && again.getChildCount() == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(1, again.getChildCount());
	}

	/** SelectPictureActivity's gallery entry: the picked picture is copied to the file it returns. */
	@Test
	public void galleryPictureIsReturnedAsACopy() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// The gallery file holds text, not an image; only a byte copy is checked, so "jpeg" must
		// come back unchanged.
		File img = new File(Environment.getExternalStorageDirectory(), "DCIM/sea.jpg");
		write(img, "jpeg");
		MediaStoreProvider.galleryFile = img.getPath();
		SelectPictureActivity sel = Robolectric.buildActivity(SelectPictureActivity.class).setup().get();
		sel.findViewById(org.peltevia.library.R.id.selectImage).performClick();
		Intent gallery = nextStarted();
		assertEquals("image/*", gallery.getType());
		// The item's id does not matter, since the provider's query ignores the uri.
		Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(sel).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(item));
		assertTrue(sel.isFinishing());
		// The copy's path comes back under saveUri, and its content must match the original.
		assertEquals("jpeg", read(new File(shadowOf(sel).getResultIntent().getStringExtra("saveUri"))));
	}

	/** SelectPictureActivity's gallery entry: a picture without a file, or one that cannot be copied, returns nothing. */
	@Test
	public void galleryPictureThatCannotBeCopiedReturnsNothing() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// Two failing cases: a null DATA column, and a path to a file that was never written.
		for (String path : new String[] { null, new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg").getPath() }) {
			MediaStoreProvider.galleryFile = path;
			SelectPictureActivity sel = Robolectric.buildActivity(SelectPictureActivity.class).setup().get();
			// the picture picked the time before
			write(new File(sel.getExternalCacheDir(), "tmp.jpg"), "earlier");
			sel.findViewById(org.peltevia.library.R.id.selectImage).performClick();
			shadowOf(sel).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(item));
			assertTrue(sel.isFinishing());
			// Even with a stale tmp.jpg present, no result intent is set, so the earlier picture
			// is not returned as this one.
			assertEquals(null, shadowOf(sel).getResultIntent());
		}
	}

	/** The note's attachment list: a long name with a dot near its start is shortened; a name without a dot is renamed as typed. */
	@Test
	public void attachmentNamesAreShortenedAndRenamed() throws Exception {
		NoteInfoActivity act = open("n9", true, null);
		File dir = new File(act.getFilesDir(), "att");
		AttachmentModel slides = new AttachmentModel(), readme = new AttachmentModel();
		// This 15-character name is expected to show as its leading "v2", three dots and its last
		// five characters.
		slides.attachmentName = "v2.presentation";
		slides.attachmentPath = new File(dir, "v2.presentation").getPath();
		// Type "3" is the file kind, as stored by the file manager test.
		slides.type = "3";
		readme.attachmentName = "README";
		readme.attachmentPath = new File(dir, "README").getPath();
		readme.type = "3";
		// Only README gets a file on disk, since renaming moves real content.
		write(new File(readme.attachmentPath), "read me");
		AttachmentsAdapter adapter = new AttachmentsAdapter(act, Arrays.asList(slides, readme), true, new Handler(), null);
		ListView lv = new ListView(act);
		assertEquals("v2...ation", ((TextView) adapter.getView(0, null, lv).findViewById(R.id.attachment_name)).getText().toString());
		adapter.getView(1, null, lv).findViewById(R.id.attachment_rename).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.attachment_name)).setText("NOTES");
		d.findViewById(R.id.edittextdialog_queding).performClick();
		// Renaming keeps the file in its directory and carries its content over to the typed name.
		assertEquals("read me", read(new File(dir, "NOTES")));
	}

	/** The camera screen that the editor started returns a 400x300 photo, which the note places. */
	private static void photoTaken(NoteInfoActivity act) throws Exception {
		// The photo is written where the camera screen would save it, and its path goes back under
		// saveUri, the same extra the picker returns.
		File picked = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
		writeImage(picked, 400, 300);
		shadowOf(act).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("saveUri", picked.getPath()));
		idle();
	}

	/** A placed photo: a tap selects it, a drag moves it, the cross in its frame deletes it with its file and row. */
	@Test
	public void placedPhotoMovesWithTheFingerAndIsDeletedFromItsFrame() throws Exception {
		NoteInfoActivity act = open("p2", true, "camera");
		photoTaken(act);
		Cursor c = attachments("p2");
		String uri = c.getString(c.getColumnIndex("uri"));
		c.close();
		ViewGroup photos = (ViewGroup) act.findViewById(R.id.photoImageViewContainer);
		PhotoImageView photo = (PhotoImageView) photos.getChildAt(0);
		// top is the photo's drawn top edge; a point 100 px below it lies on the 400x300 picture.
		int top = photo.getDisplayRect().top;

		touch(photos, MotionEvent.ACTION_DOWN, 100, top + 100);
		// A down and an up at the same point on the container make a tap, which selects the photo
		// under it.
		touch(photos, MotionEvent.ACTION_UP, 100, top + 100);
		assertTrue(photo.isDrawBoard);
		// the screen draws the selected photo's frame and its cross
		Canvas screen = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
		photo.draw(screen);
		int[] loc = new int[2];
		photo.getLocationOnScreen(loc);
		// Touches on the photo itself use screen y: its on-screen top, or 100 when that reads 0,
		// plus top + 100. With moves to y + 40 and y + 80, the photo's top is expected to end 40
		// px lower.
		int y = (loc[1] == 0 ? 100 : loc[1]) + top + 100;
		touch(photo, MotionEvent.ACTION_DOWN, 100, y);
		touch(photo, MotionEvent.ACTION_MOVE, 100, y + 40);
		touch(photo, MotionEvent.ACTION_MOVE, 100, y + 80);
		touch(photo, MotionEvent.ACTION_UP, 100, y + 80);
		assertEquals(top + 40, photo.getDisplayRect().top);

		photo.draw(screen);
		// A touch at the centre of the frame's rect asks to delete. Confirming removes the view,
		// the row and the file.
		touch(photo, MotionEvent.ACTION_DOWN, photo.getRect().centerX(), photo.getRect().centerY());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, photos.getChildCount());
		assertEquals(0, attachments("p2").getCount());
		assertFalse(noteFile("p2", uri).exists());
	}

	/** Two photos placed one over the other: each tap selects the next one, and only that one. */
	@Test
	public void aTapSelectsOnePhotoOnly() throws Exception {
		NoteInfoActivity act = open("p3", true, "camera");
		photoTaken(act);
		// A second photo comes in through entry 0 of the title bar's add popup, which starts the
		// camera screen again.
		act.findViewById(R.id.note_head_add).performClick();
		popupItem(0);
		photoTaken(act);
		ViewGroup photos = (ViewGroup) act.findViewById(R.id.photoImageViewContainer);
		assertEquals(2, photos.getChildCount());
		PhotoImageView first = (PhotoImageView) photos.getChildAt(0), second = (PhotoImageView) photos.getChildAt(1);
		Canvas screen = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
		// Both photos lie under (100,100), and drawing after each tap lets the selection show.
		// After two taps the second is selected and the first is not, so a tap never leaves both
		// selected.
		for (int tap = 0; tap < 2; tap++) {
			touch(photos, MotionEvent.ACTION_DOWN, 100, 100);
			touch(photos, MotionEvent.ACTION_UP, 100, 100);
			photos.draw(screen);
		}
		assertTrue(second.isDrawBoard);
		assertFalse(first.isDrawBoard);
	}

	/** Home's recorder tile: Back hides the dialog behind the floating indicator, a tap on it brings the dialog back, finishing adds type 2. */
	@Test
	public void recordingGoesOnBehindTheIndicatorAndIsAddedWhenFinished() {
		NoteInfoActivity act = open("r1", true, "recode");
		AlertDialog rec = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rec.isShowing());
		// Back on the recording dialog hides it without ending the recording, and the floating
		// indicator shows.
		rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(rec.isShowing());
		View indicator = act.findViewById(R.id.audio_window_tv);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// Thirty rounds of 100 ms advance the clock 3 s, shown in the indicator toast as 00:03.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		TextView time = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.audio_window_timea);
		assertEquals("00:03", time.getText().toString());

		indicator.performClick();
		assertTrue(rec.isShowing());
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		// Finishing stores the recording as type 2, with a uri of fourteen digits plus .amr under
		// attachment/.
		rec.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Cursor c = attachments("r1");
		assertEquals(1, c.getCount());
		assertEquals(2, c.getInt(c.getColumnIndex("type")));
		assertTrue(c.getString(c.getColumnIndex("uri")).matches("attachment/\\d{14}\\.amr"));
		c.close();
	}

	/** Home's video tile: the capture is moved into attachment/ as type 1; the title bar's open popup lists and plays it. */
	@Test
	public void capturedVideoIsMovedIntoTheNoteAndPlayedFromTheOpenPopup() throws Exception {
		NoteInfoActivity act = open("v1", true, "vedio");
		Intent capture = nextStarted();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
		write(clip, "frames");
		// The capture's file uri is returned as data. The editor moves the file, so the original
		// is gone afterwards.
		shadowOf(act).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		idle();
		assertFalse(clip.exists());
		Cursor c = attachments("v1");
		assertEquals(1, c.getCount());
		assertEquals(1, c.getInt(c.getColumnIndex("type")));
		String uri = c.getString(c.getColumnIndex("uri"));
		c.close();
		assertEquals("frames", read(noteFile("v1", uri)));

		act.findViewById(R.id.note_head_open).performClick();
		popupItem(0);
		Dialog list = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) list.findViewById(R.id.viewAttachList);
		View row = lv.getAdapter().getView(0, null, lv);
		// Video rows use the movie icon; tapping the name sends a VIEW intent for the note's copy,
		// typed video/mp4.
		assertEquals(R.drawable.tmp_movie, shadowOf(((ImageView) row.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.tv).performClick();
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(noteFile("v1", uri)), play.getData());
		assertEquals("video/mp4", play.getType());
	}

	/** The add list's file entry: FileManagementActivity lists folders first, Back goes up, the chosen file is attached. */
	@Test
	public void fileChosenInTheFileManagerIsAttached() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		File plan = new File(sd, "Docs/plan");
		write(plan, "agenda");
		write(new File(sd, "a.txt"), "a");
		NoteInfoActivity act = open("f1", true, null);
		act.findViewById(R.id.note_head_add).performClick();
		// Entry 3 of the add popup opens a kinds list, and that list's entry 3 starts
		// FileManagementActivity.
		popupItem(3);
		ListView kinds = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listviewdialog_lv);
		kinds.performItemClick(null, 3, 3);
		idle();
		Intent choose = nextStarted();
		FileManagementActivity fm = Robolectric.buildActivity(FileManagementActivity.class, choose).setup().get();
		ListView files = (ListView) fm.findViewById(R.id.fileListView);
		TextView path = (TextView) fm.findViewById(R.id.file_path);
		// Folders come first, so Docs heads the list and the file a.txt ends it.
		assertEquals(plan.getParentFile(), files.getAdapter().getItem(0));
		assertEquals(new File(sd, "a.txt"), files.getAdapter().getItem(files.getCount() - 1));
		files.performItemClick(null, 0, 0);
		assertEquals(plan.getParent(), path.getText().toString());
		// Back inside Docs goes up to the storage root instead of finishing.
		fm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(sd.getPath(), path.getText().toString());
		assertFalse(fm.isFinishing());
		// Opening Docs again and picking its only entry, plan, finishes with that file as the
		// result.
		files.performItemClick(null, 0, 0);
		files.performItemClick(null, 0, 0);
		assertTrue(fm.isFinishing());

		shadowOf(act).receiveResult(choose, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		idle();
		Cursor c = attachments("f1");
		assertEquals(1, c.getCount());
		assertEquals(3, c.getInt(c.getColumnIndex("type")));
		String uri = c.getString(c.getColumnIndex("uri"));
		c.close();
		// The chosen file is copied into the note and stored as type 3, with its content intact.
		assertEquals("agenda", read(noteFile("f1", uri)));
	}

	/** The editor's attachment button: an image picked through its add list is listed with its icon, opened and deleted. */
	@Test
	public void pickedImageIsListedOpenedAndDeleted() throws Exception {
		File img = new File(Environment.getExternalStorageDirectory(), "Pictures/sea.jpg");
		writeImage(img, 200, 100);
		NoteInfoActivity act = open("l1", true, null);
		act.findViewById(R.id.attachmentBtn).performClick();
		ListView add = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.addAttachList);
		add.performItemClick(add.getAdapter().getView(5, null, add), 5, 5);
		ListView kinds = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listviewdialog_lv);
		kinds.performItemClick(null, 0, 0);
		idle();
		Intent pick = nextStarted();
		assertEquals("image/*", pick.getType());
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		idle();
		assertEquals(1, attachments("l1").getCount());
		// The picked image keeps its file name under attachment/.
		assertTrue(noteFile("l1", "attachment/sea.jpg").isFile());

		act.findViewById(R.id.attachmentBtn).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.viewAttachList);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("sea.jpg", ((TextView) row.findViewById(R.id.tv)).getText().toString());
		assertEquals(R.drawable.tmp_photo, shadowOf(((ImageView) row.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		// Tapping the icon opens the image as image/jpeg. Deleting after confirmation removes the
		// row, the file and the list entry.
		row.findViewById(R.id.iv).performClick();
		assertEquals("image/jpeg", nextStarted().getType());
		row.findViewById(R.id.attachment_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, attachments("l1").getCount());
		assertFalse(noteFile("l1", "attachment/sea.jpg").exists());
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** A long name with a short stem, as a file chosen in the file manager may have, is shortened in both attachment lists. */
	@Test
	public void longNameWithAShortStemIsShortenedInBothLists() throws Exception {
		NoteInfoActivity act = open("sn1", true, null);
		ContentValues v = new ContentValues();
		v.put("attachid", "a-sn1");
		v.put("noteid", "sn1");
		// Inserted straight through the provider with no file on disk; the row shows only the name
		// taken from the uri.
		v.put("uri", "attachment/db.sqlite-journal");
		v.put("type", 3);
		app().getContentResolver().insert(IZNoteProvide.INSERT_ATTACHMENT_URI, v);
		act.findViewById(R.id.attachmentBtn).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.viewAttachList);
		View row = lv.getAdapter().getView(0, null, lv);
		// db.sqlite-journal, 17 characters with its dot at index 2, shows as six leading
		// characters, three dots and its last five.
		assertEquals("db.sql...urnal", ((TextView) row.findViewById(R.id.tv)).getText().toString());
		act.findViewById(R.id.note_head_open).performClick();
		popupItem(0);
		lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.viewAttachList);
		row = lv.getAdapter().getView(0, null, lv);
		// The title bar's open popup builds its own list, which must shorten the name the same
		// way.
		assertEquals("db.sql...urnal", ((TextView) row.findViewById(R.id.tv)).getText().toString());
	}
}
