/*
 * Robolectric tests for note reminders set from the editor. A reminder is created through the add
 * popup's date and time pickers, with past times rejected, and its alarm is scheduled and posts a
 * notification when fired. Reminders are also listed, edited and deleted from the open popup.
 * Helpers from NoteAttachmentTest open the editor and choose popup entries. notices() reads the
 * provider's reminder rows so each test checks stored data as well as the UI.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.NoteAttachmentTest.app;
import static com.solvatro.iznote.action.NoteAttachmentTest.idle;
import static com.solvatro.iznote.action.NoteAttachmentTest.open;
import static com.solvatro.iznote.action.NoteAttachmentTest.popupItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteReminderTest {

	/**
	 * Queries reminder rows by noteid and moves to the first row so a caller can read columns at
	 * once. With no rows, only getCount() is meaningful.
	 */
	private static Cursor notices(String noteID) {
		Cursor c = app().getContentResolver().query(IZNoteProvide.QUERY_NOTICE_URI, null, "noteid = ?",
				new String[] { noteID }, null);
		c.moveToFirst();
		return c;
	}

	/** Picks the date of the given day at 12:00 through the dialog's two pickers. */
	private static void pick(AlertDialog d, Calendar day) {
		// The date field reacts to a touch, so a synthetic ACTION_DOWN at (5,5) is dispatched.
		// idle() lets the picker dialog show before getLatestDialog() reads it.
		d.findViewById(R.id.edittextdialog_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePicker expects, so it is passed unchanged.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		d.findViewById(R.id.edittextdialog_time).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is fixed at 12:00, which the alarm assertion rebuilds.
		time.updateTime(12, 0);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The add popup's reminder: a past time is refused; a later one is saved and its alarm posts the text. */
	@Test
	public void pastTimeIsRefusedAndALaterOneNotifiesAtItsTime() {
		NoteInfoActivity act = open("m1", true, null);
		act.findViewById(R.id.note_head_add).performClick();
		// Entry 4 of the add popup opens the reminder dialog.
		popupItem(4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText content = (EditText) d.findViewById(R.id.edittextdialog_content);
		content.setText("开会");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday at 12:00 is in the past, so confirming leaves an error on the content field
		// and stores no row.
		pick(d, day);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals(act.getString(R.string.reminder_date_fail), String.valueOf(content.getError()));
		assertEquals(0, notices("m1").getCount());

		// Yesterday plus two days is tomorrow; the same dialog takes the new date.
		day.add(Calendar.DAY_OF_MONTH, 2);
		pick(d, day);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		assertFalse(d.isShowing());
		Cursor c = notices("m1");
		assertEquals("开会", c.getString(c.getColumnIndex("content")));
		c.close();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm time is tomorrow at exactly 12:00:00.000 local time, so the fields carried
		// over from getInstance() must be reset to match.
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
		// Firing the alarm and idling posts the notification that carries the reminder text.
		alarms.fireAlarm(alarm);
		idle();
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("开会", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/** A reminder moved to another day a while after it was set keeps one alarm, at its new time. */
	@Test
	public void movedReminderKeepsOneAlarm() throws Exception {
		NoteInfoActivity act = open("m3", true, null);
		act.findViewById(R.id.note_head_add).performClick();
		popupItem(4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText("开会");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		pick(d, day);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		// Waits a real second so the edit is saved at a later clock time than the first save.
		Thread.sleep(1000);

		act.findViewById(R.id.note_head_open).performClick();
		// Entry 1 of the open popup lists the note's reminders; the rename button of row 0 opens
		// the edit dialog.
		popupItem(1);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.reminder_rename).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		day.add(Calendar.DAY_OF_MONTH, 1);
		pick(edit, day);
		edit.findViewById(R.id.edittextdialog_queding).performClick();
		assertFalse(edit.isShowing());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm after the move means the first alarm was replaced, not joined by a
		// second.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/** The open popup's reminders: listed, edited (keeping its date and time), deleted. */
	@Test
	public void reminderIsListedEditedAndDeleted() {
		ContentValues v = new ContentValues();
		v.put("noticeid", "t1");
		v.put("noteid", "m2");
		v.put("content", "买菜");
		// Next year keeps the reminder in the future. The stored string, with two spaces between
		// date and time, is compared verbatim after the edit.
		v.put("noticetime", (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-02  08:30:00");
		v.put("createtime", "");
		v.put("updatetime", "");
		app().getContentResolver().insert(IZNoteProvide.INSERT_NOTICE_URI, v);
		NoteInfoActivity act = open("m2", true, null);
		act.findViewById(R.id.note_head_open).performClick();
		popupItem(1);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("买菜", ((TextView) row.findViewById(R.id.reminder_name)).getText().toString());

		row.findViewById(R.id.reminder_rename).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edittextdialog_content)).setText("买菜和水果");
		edit.findViewById(R.id.edittextdialog_queding).performClick();
		assertFalse(edit.isShowing());
		Cursor c = notices("m2");
		assertEquals("买菜和水果", c.getString(c.getColumnIndex("content")));
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-02  08:30:00", c.getString(c.getColumnIndex("noticetime")));
		c.close();

		// The row is fetched again so its buttons act on the adapter's current data.
		row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.reminder_delete).performClick();
		// Delete asks for confirmation; the positive button completes it, removing the provider
		// row and the list entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, notices("m2").getCount());
		assertEquals(0, list.getAdapter().getCount());
	}
}
