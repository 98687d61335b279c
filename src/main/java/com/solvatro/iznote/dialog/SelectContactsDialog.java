/*
 * Shows a contact list with a letter side bar and reports the user ids of the checked contacts.
 * The adapter is built from the given list, and touching a letter scrolls the list to that
 * letter's first entry. Confirm reads the adapter's checked entries and joins their ids with
 * commas. It sends them to the caller's Handler in a message with what 51; cancel closes without
 * sending.
 */
package com.solvatro.iznote.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.ContactsDialogAdapter;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.view.SideBar;

import java.util.List;

public class SelectContactsDialog {
	private String title;
	private Context context;
	private List<EUser> contactsList;
	private Handler handler;
	private Item item;
	private ContactsDialogAdapter adapter;
	/**
	 * Collects the comma-separated ids of checked contacts; the trailing comma is cut before
	 * sending.
	 */
	private String checkUserId = "";

	public SelectContactsDialog(Context context, String title, List<EUser> contactsList, Handler handler) {
		this.context = context;
		this.contactsList = contactsList;
		this.handler = handler;
		this.title = title;
	}

	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_contacts, null);
		item = new Item();
		item.condlg_lvcountry = (ListView) view.findViewById(R.id.condlg_lvcountry);
		item.condlg_title = (TextView) view.findViewById(R.id.condlg_title);
		item.condlg_dialog = (TextView) view.findViewById(R.id.condlg_dialog);
		item.condlg_sidrbar = (SideBar) view.findViewById(R.id.condlg_sidrbar);
		item.condlg_cancle = (TextView) view.findViewById(R.id.condlg_cancle);
		item.condlg_sure = (TextView) view.findViewById(R.id.condlg_sure);

		item.condlg_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		item.condlg_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps only entries whose checked flag is set; for example, ids 7 and 9 build
				// "7,9," and are sent as "7,9".
				List<EUser> conList = adapter.getCheckedChildren();
				for (EUser contact : conList) {
					if (contact.getChecked()) {
						checkUserId = checkUserId + contact.getUserid() + ",";
					}
				}
				Message msg = new Message();
				msg.what = 51;
				Bundle bundle = new Bundle();
				// With nothing checked the string is empty and is sent unchanged under the key
				// addUserids.
				bundle.putString("addUserids", checkUserId.length() > 1 ? checkUserId.substring(0, checkUserId.length() - 1)
						: checkUserId);
				msg.setData(bundle);
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});

		item.condlg_title.setText(title);
		// The click listeners above read adapter only when clicked, which happens after this
		// assignment.
		adapter = new ContactsDialogAdapter(context, contactsList);
		item.condlg_lvcountry.setAdapter(adapter);
		item.condlg_sidrbar.setTextView(item.condlg_dialog);
		item.condlg_sidrbar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onTouchingLetterChanged(String s) {
				// A result of -1 means no entry falls under that letter, so the list stays where
				// it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					item.condlg_lvcountry.setSelection(position);
				}
			}
		});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();

	}

	/**
	 * Returns the same list that was passed to the constructor.
	 */
	public List<EUser> getCheckedGroupUser() {
		return contactsList;
	}

	public class Item {
		ListView condlg_lvcountry;
		TextView condlg_title;
		TextView condlg_dialog;
		SideBar condlg_sidrbar;
		TextView condlg_cancle;
		TextView condlg_sure;
	}

}
