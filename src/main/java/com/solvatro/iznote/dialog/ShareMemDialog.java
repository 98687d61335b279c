/*
 * Shows a share dialog in which the user picks recipients from a contacts tab or a groups tab,
 * marks the share public or not, and can edit a remark. showDialog inflates the layout into an
 * Item holder and wires the tab switching, the public checkbox, the buttons and the alphabet
 * SideBar. It then calls getData to attach the adapter for the current tab. Confirm runs the
 * optional OnShareCheckClickListener on the remark and merges checked contacts and checked group
 * members into one comma-joined id list without repeats. It sends that list, the remark and the
 * public flag to the Handler with what 101; cancel sends what 100. The static openFlag is set
 * while the dialog is up.
 */
package com.solvatro.iznote.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.ContactsDialogAdapter;
import com.solvatro.iznote.adapter.GroupsDialogAdapter;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.SideBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareMemDialog {

	private String title;
	private Item item;
	private boolean showRemark;
	/**
	 * Current tab. It starts on contacts, and getData reads it to decide which list gets an
	 * adapter.
	 */
	private String friendType = StaticUtil.FRIEND_CONTACT;
	private List<EUser> contacts;
	private List<UserGroup> groupInfos;
	private ContactsDialogAdapter contactDialogAdapter;
	private GroupsDialogAdapter groupDialogAdapter;
	/**
	 * Filled on confirm and exposed through getCheckedContact. It holds the checked contacts
	 * first, then the group members not already among them.
	 */
	private List<EUser> checkedContact = new ArrayList<EUser>();
	/**
	 * Replaced on confirm by the set returned from the group adapter.
	 */
	private Set<EUser> checkedGroup = new HashSet<EUser>();
	private Handler handler;
	private Context context;
	private String checkUserId ="";
	private String remark;
	/**
	 * 1 means public and 0 means not. The checkbox listener updates it, and confirm sends it as
	 * "isPublic".
	 */
	private int isPublic;
	//共享对话框是否处于打开状态，未打开则为false；
	public static boolean openFlag = false;
	//分享备注校验回调
	private OnShareCheckClickListener mListener;
    //设置分享校验回调
    public void addOnShareCheckClickListener(OnShareCheckClickListener shareCheckClickListener) {
        this.mListener = shareCheckClickListener;
    }
	/**
	 * 点击确定时用于校验的回调接口
	 * */
    public interface OnShareCheckClickListener {
        /**
         * 校验分享备注的回调方法
         * 返回null或空串表示校验通过
         * 反之返回要显示的错误提示
         * @param remark
         * @return String
         * */
        public String onShareCheck(String remark);
    }
	public ShareMemDialog(Context context, String title, List<EUser> contacts, List<UserGroup> groupInfos, Handler handler, 
            boolean showRemark, String remark, int isPublic){
		this.context = context;
		this.contacts = contacts;
		this.groupInfos = groupInfos;
		this.handler = handler;
		this.title = title;
		this.showRemark = showRemark;
		this.remark = remark;
		this.isPublic = isPublic;
	}


	public void showDialog(){

		// 生成一个alert对话框的对象
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// Back and outside touches do not close the dialog. It ends only through the cancel or
		// confirm button, which are also the only places openFlag is cleared.
		dialog.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.share_member, null);
		item = new Item();
		item.sharemem_public = (CheckBox)view.findViewById(R.id.sharemem_public);
		item.sharemem_lefttitle = (LinearLayout) view.findViewById(R.id.sharemem_lefttitle);
		item.sharemem_contact = (TextView) view.findViewById(R.id.sharemem_contact);
		item.sharemem_righttitle = (LinearLayout) view.findViewById(R.id.sharemem_righttitle);
		item.sharemem_group = (TextView) view.findViewById(R.id.sharemem_group);
		item.sharemem_llcontact = (LinearLayout) view.findViewById(R.id.sharemem_friendcontact);
		item.sharemem_lvcountry = (ListView) view.findViewById(R.id.sharemem_lvcountry);
		item.sharemem_title = (TextView) view.findViewById(R.id.sharemem_title);
		item.sharemem_dialog = (TextView) view.findViewById(R.id.sharemem_dialog);
		item.sharemem_sidrbar = (SideBar) view.findViewById(R.id.sharemem_sidrbar);
		item.sharemem_cancle = (TextView) view.findViewById(R.id.sharemem_cancle);
		item.sharemem_sure = (TextView) view.findViewById(R.id.sharemem_sure);
		item.sharemem_grouplist = (ListView) view.findViewById(R.id.sharemem_grouplist);
        item.sharemem_llremark = (LinearLayout) view.findViewById(R.id.sharemem_llremark);
        item.sharemem_remark = (EditText) view.findViewById(R.id.sharemem_remark);
        // The box is checked before its listener is attached, so this does not fire the listener
        // and isPublic keeps the value passed in.
        if(isPublic==1){
        	item.sharemem_public.setChecked(true);
        }
        item.sharemem_public.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					isPublic=1;
				}else{
					isPublic=0;
				}
			}
		});
		if(showRemark){
		    item.sharemem_llremark.setVisibility(View.VISIBLE);
		    // The remark field is prefilled only when the given remark is non-null and non-empty.
		    if(remark!=null&&!remark.equals("")){
		        item.sharemem_remark.setText(remark);
		    }
		}else{
		    item.sharemem_llremark.setVisibility(View.GONE);
		}


		item.sharemem_lefttitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clicking the tab already shown does nothing. Otherwise the click swaps the tab
				// styling, shows the contacts block, hides the group list and rebuilds the
				// adapters through getData.
				if(!friendType.equals(StaticUtil.FRIEND_CONTACT)){
					friendType = StaticUtil.FRIEND_CONTACT;
					item.sharemem_lefttitle.setBackgroundResource(R.drawable.share_leftborder);
					item.sharemem_righttitle.setBackgroundResource(R.drawable.share_rightborder);
					item.sharemem_contact.setTextColor(context.getResources().getColor(R.color.white));
					item.sharemem_group.setTextColor(context.getResources().getColor(R.color.blue));
					item.sharemem_llcontact.setVisibility(View.VISIBLE);
					item.sharemem_grouplist.setVisibility(View.GONE);
					getData();
				}
			}
		});
		item.sharemem_righttitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!friendType.equals(StaticUtil.FRIEND_GROUP)){
					friendType = StaticUtil.FRIEND_GROUP;
					item.sharemem_lefttitle.setBackgroundResource(R.drawable.share_leftborderwhite);
					item.sharemem_righttitle.setBackgroundResource(R.drawable.share_rightborderblue);
					item.sharemem_contact.setTextColor(context.getResources().getColor(R.color.blue));
					item.sharemem_group.setTextColor(context.getResources().getColor(R.color.white));
					item.sharemem_llcontact.setVisibility(View.GONE);
					item.sharemem_grouplist.setVisibility(View.VISIBLE);
					getData();
				}
			}
		});

		// Sends what 100 with no data, so the caller learns the dialog was dismissed.
		item.sharemem_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFlag = false;
				Message msg = new Message();
				msg.what = 100;
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});
		item.sharemem_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 101;
				Bundle bundle = new Bundle();
				// The remark stays "" when the remark row is hidden, so both the listener and the
				// bundle get an empty string.
				String remark = "";
				if(showRemark){
                    remark = item.sharemem_remark.getText().toString();
                }

				int publicFlg = isPublic;
                String error = "";
                if (ShareMemDialog.this.mListener != null) {
                    error = ShareMemDialog.this.mListener.onShareCheck(remark);
                }
                // A null or empty result means the remark passed. Any other text is shown as the
                // error on the remark field, and the dialog stays open with nothing sent.
                if (error != null && !(error.equals(""))) {
                    item.sharemem_remark.setError(error);
                    return;
                }
				bundle.putString("remark", remark);
				bundle.putInt("isPublic", publicFlg);
				// Only entries whose getChecked is true are taken. Each one is appended to
				// checkedContact, and its id is added to checkUserId with a trailing comma.
				List<EUser> conList = contactDialogAdapter.getCheckedChildren();
				for(EUser contact : conList){
					if ( contact.getChecked()){
						checkedContact.add(contact);
						checkUserId +=contact.getUserid()+",";
					}
				}
				checkedGroup = groupDialogAdapter.getCheckedGroupChildren();
				for(EUser eUser : checkedGroup){
					//与已选联系人去重
					if((","+checkUserId).indexOf(","+eUser.getUserid()+",") == -1){
						checkedContact.add(eUser);
						checkUserId +=eUser.getUserid()+",";
					}
				}
				// Strips the trailing comma, so "12,3,2," becomes "12,3,2".
				bundle.putString("addUserids", checkUserId.length()>1?checkUserId.substring(0,checkUserId.length()-1):checkUserId);
				// A non-public share needs at least one recipient. With none, a toast asks for a
				// selection and the dialog stays open without sending the message.
				if(isPublic==0 && TextUtils.isEmpty(checkUserId)){
					Toast.makeText(context, "请选择要分享的用户", Toast.LENGTH_SHORT).show();
					return;
				}
				msg.setData(bundle);
				handler.sendMessage(msg);
				openFlag = false;
				dialog.cancel();
			}
		});

		item.sharemem_title.setText(title);
		item.sharemem_sidrbar.setTextView(item.sharemem_dialog);
		item.sharemem_sidrbar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			@SuppressLint("NewApi") 
			public void onTouchingLetterChanged(String s) {
				// A sidebar letter jumps the contacts list to the position the contact adapter
				// reports for it. A result of -1 leaves the list where it is.
				int position = contactDialogAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					item.sharemem_lvcountry.setSelection(position);
				}
			}
		});
		// Attaches the adapter for the starting tab before the dialog is shown.
		getData();
		dialog.setView(view, 0, 0, 0, 0);
		openFlag = true;
		dialog.show();
	}

	/**
	 * Creates new adapters for both lists on every call but attaches only the one for the current
	 * tab. After a tab switch, confirm therefore reads the checks from the adapters made at that
	 * switch.
	 */
	private void getData(){
		contactDialogAdapter = new ContactsDialogAdapter(context, contacts);
		groupDialogAdapter = new GroupsDialogAdapter(context, groupInfos);
		if (friendType.equals(StaticUtil.FRIEND_CONTACT)){
			item.sharemem_lvcountry.setAdapter(contactDialogAdapter);
		}else{
			item.sharemem_grouplist.setAdapter(groupDialogAdapter);
		}
	}


	/**
	 * View holder filled once per showDialog; the listeners reach the views through it.
	 */
	public  class Item{
		ListView sharemem_lvcountry;
		TextView sharemem_title;
		TextView sharemem_dialog;
		SideBar sharemem_sidrbar;
		TextView sharemem_cancle;
		TextView sharemem_sure;
		CheckBox sharemem_public;
		LinearLayout sharemem_lefttitle;
		TextView sharemem_contact;
		LinearLayout sharemem_righttitle;
		TextView sharemem_group;
		LinearLayout sharemem_llcontact;
		ListView sharemem_grouplist;
		LinearLayout sharemem_llremark;
        EditText sharemem_remark;
	}

	/**
	 * Returns the live list that confirm fills; it is empty until then.
	 */
	public List<EUser> getCheckedContact() {
		return checkedContact;
	}

	public Set<EUser> getCheckedGroup() {
		return checkedGroup;
	}
}
