/*
 * Shows a group picker in an AlertDialog and reports the chosen users to the caller's Handler.
 * showDialog inflates the layout, keeps its views in an Item holder, builds a GroupsDialogAdapter
 * over the given groups and wires the two buttons. Cancel only closes the dialog. Confirm reads
 * the checked group members from the adapter, joins their user ids with commas, and sends them as
 * "addUserids" in a message with what 51 before closing.
 */
package com.solvatro.iznote.dialog;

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
import com.solvatro.iznote.adapter.GroupsDialogAdapter;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.view.SideBar;

import java.util.HashSet;
import java.util.List;

public class SelectGroupsDialog {

	private String title;
	/**
	 * Comma-joined user ids built on confirm; it starts empty and is only ever appended to, never
	 * reset.
	 */
	private String checkUserId ="";
	private Item item;
	private List<UserGroup> groupsList;
	private GroupsDialogAdapter adapter;
	private Handler handler;
	private Context context;


	public SelectGroupsDialog(Context context,String title,List<UserGroup> groupsList,Handler handler)
	{
		this.context = context;
		this.groupsList = groupsList;
		this.handler = handler;
		this.title = title;
	}


	public void showDialog(){

		// 生成一个alert对话框的对象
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
				// The result is a HashSet, so the ids are added in hash order rather than list
				// order; each id is followed by a comma.
				HashSet<EUser> conList = adapter.getCheckedGroupChildren();
				for(EUser contact : conList){
					checkUserId +=contact.getUserid()+",";
				}
				Message msg = new Message();
				msg.what = 51;
				Bundle bundle = new Bundle();
				// Drops the trailing comma: ids 7 and 9 give "7,9," and then "7,9". With nothing
				// checked, the empty string is sent unchanged.
				bundle.putString("addUserids", checkUserId.length()>1?checkUserId.substring(0,checkUserId.length()-1):checkUserId);
				msg.setData(bundle);
				handler.sendMessage(msg);
				// 对话框消失
				dialog.cancel();
			}
		});
		item.condlg_title.setText(title);
		adapter = new GroupsDialogAdapter(context, groupsList);
		item.condlg_lvcountry.setAdapter(adapter);
		// Gives the SideBar the overlay TextView from the same layout.
		item.condlg_sidrbar.setTextView(item.condlg_dialog);

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
	/**
	 * Holds the inflated views so the click listeners can reach them.
	 */
	public  class Item{
		ListView condlg_lvcountry;
		TextView condlg_title;
		TextView condlg_dialog;
		SideBar condlg_sidrbar;
		TextView condlg_cancle;
		TextView condlg_sure;
	}
}
