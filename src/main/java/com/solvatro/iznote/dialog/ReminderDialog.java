/*
 * Shows a dialog that creates or edits a timed reminder for a note, stores it through the app's
 * content provider and schedules an alarm broadcast for it. When a noticeid is given, showDialog
 * first loads that notice's content and time into the fields; otherwise the fields start empty.
 * Touching the date or time field opens a picker fragment, which writes setDate or setTime back
 * through its owner reference. Confirm checks the content, date and time, and checks that the
 * moment lies in the future. It then inserts or updates the notice row, sets an AlarmManager alarm
 * and calls the optional ReminderSetListener.
 */
package com.solvatro.iznote.dialog;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvatro.iznote.R;
import com.solvatro.iznote.broadcast.AlarmReceiver;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DateUtil;

import ejava.util.UUID;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.peltevia.constant.Constant;

@SuppressLint("ValidFragment")
public class ReminderDialog {
	private Context context;
	private String title;
	private Item item;
	private ReminderSetListener listener;
	/**
	 * Chosen date and time texts. They are joined and parsed together, so between them they must
	 * match the reminder_date_format pattern.
	 */
	private String setDate;
	private String setTime;
	private Date nowDate;
	private Date reminderDate;
	private String noticeid;
	private String noteid;

	/**
	 * Called after a reminder has been saved and its alarm set, just before the dialog closes.
	 */
	public interface ReminderSetListener {
		void onAddReminder();
	}

	public class Item {
		TextView edittextdialog_title;
		EditText edittextdialog_content;
		EditText edittextdialog_date;
		EditText edittextdialog_time;
		TextView edittextdialog_quxiao;
		TextView edittextdialog_queding;
	}

	/**
	 * noticeid is null for a new reminder; otherwise it names the notice row to load and then
	 * update. noteid is written with every save.
	 */
	public ReminderDialog(String title, Context context, String noticeid, String noteid) {
		this.title = title;
		this.context = context;
		this.noticeid = noticeid;
		this.noteid = noteid;
	}

	public AlertDialog showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.reminderdialog, null);
		item.edittextdialog_title = (TextView) view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_content = (EditText) view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_date = (EditText) view.findViewById(R.id.edittextdialog_date);
		item.edittextdialog_time = (EditText) view.findViewById(R.id.edittextdialog_time);
		item.edittextdialog_quxiao = (TextView) view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding = (TextView) view.findViewById(R.id.edittextdialog_queding);
		item.edittextdialog_title.setText(title);

		if (noticeid != null) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(IZNoteProvide.QUERY_NOTICE_URI, null, "noticeid = ? ", new String[] { noticeid }, null);
			if (c != null) {
				c.moveToFirst();
				item.edittextdialog_content.setText(c.getString(c.getColumnIndex("content")));
				String noticeTime = c.getString(c.getColumnIndex("noticetime"));
				// Stored times use this pattern, with two spaces between date and time. The save
				// path writes with the same pattern, so what it stores can be parsed back here.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Constant.SYSTEM_LOCALE);
				try {
					Date date = sdf.parse(noticeTime);
					// Date's getters give years since 1900 and months from 0, hence the +1900 and
					// +1. Minutes are not padded here, so 9:05 shows as 9:5.
					String d = (date.getYear() + 1900) + "年" + (date.getMonth() + 1) + "月" + date.getDate() + "日";
					String t = date.getHours() + ":" + date.getMinutes();
					item.edittextdialog_date.setText(d);
					item.edittextdialog_time.setText(t);
					// The saved date and time count as chosen, so an edit may keep them.
					setDate = d;
					setTime = t;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				c.close();
			}
		}

		// Places the cursor after any loaded content.
		item.edittextdialog_content.setSelection(item.edittextdialog_content.getText().toString().length());
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		item.edittextdialog_date.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the picker once per press, on ACTION_DOWN. Returning false lets the field
				// still handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					item.edittextdialog_date.setError(null);
					showDatePickerDialog(v);
				}
				return false;
			}
		});
		item.edittextdialog_time.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					item.edittextdialog_time.setError(null);
					showTimePickerDialog(v);
				}
				return false;
			}
		});
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String contentstr = item.edittextdialog_content.getText().toString().trim();
				// Checks run in order and stop at the first failure: empty content, then a missing
				// date, then a missing time, each marked with an error on its own field.
				if (contentstr.equals("")) {
					item.edittextdialog_content.setError("请输入内容");
				} else if (setDate == null || setDate.equals("")) {
					item.edittextdialog_date.setError("请输入日期");
					item.edittextdialog_date.requestFocus();
				} else if (setTime == null || setTime.equals("")) {
					item.edittextdialog_time.setError("请输入时间");
					item.edittextdialog_time.requestFocus();
				} else {
					// 比较当前时间
					SimpleDateFormat df = new SimpleDateFormat(context.getResources().getString(R.string.reminder_date_format));
					// Formatting and re-parsing the current time with the same pattern drops
					// whatever the pattern leaves out, so both dates are compared at equal
					// precision.
					String nowDateStr = df.format(new Date());
					try {
						nowDate = df.parse(nowDateStr);
						reminderDate = df.parse(setDate + setTime);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					// A reminder at or before the current time is refused; it must be strictly
					// later.
					if (reminderDate.compareTo(nowDate) <= 0) {
						item.edittextdialog_content.setError(context.getResources().getString(R.string.reminder_date_fail));
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Constant.SYSTEM_LOCALE);
						ContentResolver cr = context.getContentResolver();
						ContentValues values = new ContentValues();
						values.put("noteid", noteid);
						values.put("content", contentstr);
						values.put("noticetime", sdf.format(reminderDate));
						values.put("createtime", DateUtil.getCurrentTime());
						values.put("updatetime", DateUtil.getCurrentTime());

						// A new reminder gets a fresh UUID as its noticeid and is inserted; an
						// existing one keeps its id and its row is updated.
						if (noticeid == null) {
							values.put("noticeid", UUID.randomUUID().toSimpleString());
							cr.insert(IZNoteProvide.INSERT_NOTICE_URI, values);
						} else {
							values.put("noticeid", noticeid);
							cr.update(IZNoteProvide.UPDATE_NOTICE_URI, values, "noticeid = ? ", new String[] { noticeid });
						}

						// The request code comes from the noticeid, so each save of a reminder
						// yields the same code.
						int reminderIntId = values.getAsString("noticeid").hashCode();

						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(context, AlarmReceiver.class);
						intent.putExtra("guid", String.valueOf(reminderIntId));
						intent.putExtra("content", contentstr);

						// FLAG_CANCEL_CURRENT cancels any pending broadcast with the same request
						// code before creating this one, so saving an edited reminder replaces its
						// earlier alarm.
						PendingIntent pi = PendingIntent.getBroadcast(context, reminderIntId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						// RTC_WAKEUP fires at the wall-clock time of reminderDate and wakes the
						// device if it is asleep.
						am.set(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), pi);
						if (listener != null) {
							listener.onAddReminder();
						}
						alert.cancel();
					}
				}
			}
		});

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
		return alert;
	}

	/**
	 * Both pickers need the context to be a FragmentActivity, since they are shown through its
	 * support fragment manager. owner is set before show so that the callback can write back.
	 */
	public void showTimePickerDialog(View v) {
		TimePickerFragment newTimeFragment = new TimePickerFragment();
		newTimeFragment.owner = this;
		newTimeFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "timePicker");
	}

	public void showDatePickerDialog(View v) {
		DatePickerFragment newDateFragment = new DatePickerFragment();
		newDateFragment.owner = this;
		newDateFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "datePicker");
	}

	public void setListener(ReminderSetListener l) {
		this.listener = l;
	}

	/**
	 * Writes setTime and the time field of its owner dialog; static and public, as the support
	 * library requires of a fragment.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		ReminderDialog owner;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Pads minutes to two digits but not hours, so 9 h 7 min becomes 9:07.
			String minuteStr = String.valueOf(minute);
			if (minuteStr.length() == 1) {
				minuteStr = "0" + minuteStr;
			}
			owner.setTime = hourOfDay + ":" + minuteStr;
			owner.item.edittextdialog_time.setText(owner.setTime);
		}
	}

	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		ReminderDialog owner;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker's month starts at 0, so March arrives as 2 and is written as 3. The year,
			// month and day suffixes come from string resources.
			owner.setDate = year + getResources().getString(R.string.year) + (monthOfYear + 1) + getResources().getString(R.string.month) + dayOfMonth
					+ getResources().getString(R.string.day);
			owner.item.edittextdialog_date.setText(owner.setDate);
		}
	}
}
