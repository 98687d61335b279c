/*
 * Feeds an expandable list in which each group is a shared note and its children are that note's
 * comments. getGroupView fills a recycled row from a NoteShare, splits its attachments into capped
 * photo and media grids, and tags the clickable views with the share or its id. onClick uses those
 * tags to open the profile, detail or comment screens. Deleting takes two steps that share state:
 * onClick stores the row's NoteShare in editNoteShare and shows a dialog that is given the
 * handler. When the handler gets message 11, it posts that share to the delete endpoint and, on
 * success, removes it from noteShares and redraws.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.solvatro.iznote.R;
import com.solvatro.iznote.action.LoginActivity;
import com.solvatro.iznote.action.PersonShareNotesActivity;
import com.solvatro.iznote.action.ShareCommentActivity;
import com.solvatro.iznote.action.ShareDetailActivity;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.Attachment;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.NoteComment;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.iosimpl.TextWorker;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.http.FormUploader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.utils.DensityUtil;

import repack.org.apache.http.HttpResponse;

/**
 * Also acts as the single click listener for the buttons on every row; onClick tells the clicks
 * apart by view id.
 */
public class FriendCircleAdapter extends BaseExpandableListAdapter implements
		View.OnClickListener {
	private List<NoteShare> noteShares;// 所以分享的记录列表
	private Context mContext;
	/**
	 * 4096 * 1024 = 4,194,304, passed to TextWorker as its cache size.
	 */
	private final static int cacheSize = 4096 * 1024;
	private TextWorker textWorker = null;

	/**
	 * Set when a delete button is clicked and read later by the handler. Only one pending target
	 * is held, so a second delete click before message 11 replaces it.
	 */
	private NoteShare editNoteShare;
	/**
	 * Message 11 starts an asynchronous delete of editNoteShare; any other message code is
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				String url = HttpPaths.DEL_SHARE_URL;

				// parse turns the first HTTP response into a map, and onPostExecute then applies
				// that outcome to the list.
				UploaderRunner<HashMap<String, Object>> uRunner = new UploaderRunner<HashMap<String, Object>>() {
					@Override
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						HttpResponse response = getFirstHttpResponse(results);
						return ResponseUtil.getResultMap(response);
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {
						// Success means "success" holds the string "1"; the share is then removed
						// and the list redrawn. Any other non-null result shows the server's
						// "msg", and a null result does nothing.
						if (null != result
								&& "1".equals(result.get("success").toString())) {
							noteShares.remove(editNoteShare);
							notifyDataSetChanged();
						} else if (null != result) {
							String message = result.get("msg").toString();
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
									.show();
						}
					}

				};
				// The request body is a single JSON string: DATALIST holds a JSON array containing
				// only the selected share, and USERINFO holds the current user.
				HashMap<String, Object> params = new HashMap<String, Object>();
				List<NoteShare> list = new ArrayList<NoteShare>();
				list.add(editNoteShare);
				params.put(StaticUtil.DATALIST, JSON.toJSONString(list));
				params.put(StaticUtil.USERINFO,
						CommonUtil.getUser(mContext));
				uRunner.execute(new FormUploader[] { new SimpleFormUploader(
						URI.create(url), JSON.toJSONString(params)) });
				break;
			}
		}
	};

	public FriendCircleAdapter(Context context, List<NoteShare> noteShares,
			EUser user) {
		this.mContext = context;
		this.noteShares = noteShares;
		// 30 dp is converted to pixels for the screen's density before TextWorker is built, so
		// text renders at the same physical size on any screen.
		float fontSize = DensityUtil.dip2px(context, 30);
		textWorker = new TextWorker(fontSize, cacheSize);// 30就是字体大小
	}

	/**
	 * Replaces the backing list without notifying; the list redraws only after
	 * notifyDataSetChanged is called.
	 */
	public void changeData(List<NoteShare> noteShares) {
		this.noteShares = noteShares;
	}

	@Override
	public int getGroupCount() {
		return noteShares.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null or empty comment list counts as zero children, so getChild and getChildView are
		// never asked for rows of such a share.
		return (noteShares.get(groupPosition).getCommentList() != null && noteShares
				.get(groupPosition).getCommentList().size() > 0) ? noteShares
				.get(groupPosition).getCommentList().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return noteShares.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return noteShares.get(groupPosition).getCommentList()
				.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		NoteShare noteShare = noteShares.get(groupPosition);
		GroupViewCache groupCache = null;

		// 取得用于显示给定分组的视图. 这个方法仅返回分组的视图对象
		if (convertView == null) {
			// The holder is built once for each inflated row and stored in its tag; later binds
			// reach the views through the holder instead of searching again.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_friend_circle, null);

			groupCache = new GroupViewCache();
			groupCache.userIcon = (ImageView) convertView
					.findViewById(R.id.userImage);
			groupCache.userIconParent = (RelativeLayout) convertView
					.findViewById(R.id.info);
			groupCache.userName = (TextView) convertView
					.findViewById(R.id.userName);
			groupCache.noteTitle = (TextView) convertView
					.findViewById(R.id.noteTitle);

			groupCache.attachIcon = (ImageView) convertView
					.findViewById(R.id.attachIcon);
			groupCache.userMark = (TextView) convertView
					.findViewById(R.id.userMark);
			groupCache.publishDate = (TextView) convertView
					.findViewById(R.id.publishDate);
			groupCache.noteDesc = (TextView) convertView
					.findViewById(R.id.noteDesc);
			groupCache.noteDescParent = (FrameLayout) convertView.findViewById(R.id.descParent);
			groupCache.noteImages = (GridView) convertView
					.findViewById(R.id.noteImages);
			groupCache.mutiMedia = (GridView) convertView
					.findViewById(R.id.mutiMedia);
			groupCache.commentNum = (TextView) convertView
					.findViewById(R.id.commentNum);
			groupCache.viewNum = (TextView) convertView
					.findViewById(R.id.viewNum);
			groupCache.delete = (TextView) convertView
					.findViewById(R.id.delete_note);
			groupCache.comment = (ImageButton) convertView
					.findViewById(R.id.comment);

			convertView.setTag(groupCache);
		} else {
			groupCache = (GroupViewCache) convertView.getTag();
		}
		// Tags are reset on every bind because rows are recycled, and onClick reads them to learn
		// which share a click belongs to. The icon's share is stored on its parent layout and the
		// description's id on its FrameLayout; onClick reaches both through getParent.
		groupCache.delete.setTag(noteShare);
		groupCache.noteTitle.setTag(noteShare.getShareid());
		groupCache.comment.setTag(noteShare.getShareid());
		groupCache.userIconParent.setTag(noteShare);
		groupCache.noteDescParent.setTag(noteShare.getShareid());
		
		// Clicks on the icon, title, description, comment and delete views all go to this
		// adapter's onClick.
		groupCache.userIcon.setOnClickListener(this);
		groupCache.noteTitle.setOnClickListener(this);
		groupCache.noteDesc.setOnClickListener(this);
		groupCache.comment.setOnClickListener(this);
		groupCache.delete.setOnClickListener(this);


		// The delete button shows only when the current user's id matches the share's user id.
		if (CommonUtil.getUser(mContext).getUserid().equals(
				noteShare.getUserid())) {
			groupCache.delete.setVisibility(View.VISIBLE);
		} else {
			groupCache.delete.setVisibility(View.GONE);
		}

		// Glide shows the default head while loading. With no avatar URL the default is set
		// directly, so a recycled row does not keep another user's picture.
		if (noteShare.getAvatarUrl() != null) {
			Glide.with(mContext)
			.load(noteShare.getAvatarUrl())
			.placeholder(R.drawable.firend_circle_default_head)
			.into(groupCache.userIcon);
		} else {
			groupCache.userIcon
					.setImageResource(R.drawable.firend_circle_default_head);
		}

		groupCache.userName.setText(noteShare.getUsername());
		groupCache.noteTitle.setText(noteShare.getTitle());
		groupCache.userMark.setText(noteShare.getRemarks());
		// The label joins fields 1 and 2 of the returned array with a hyphen, then a space, then
		// fields 3 and 4 with a colon; field 0 is not shown.
		String[] publishDate = DateUtil.getTime(noteShare.getCreatetime());
		groupCache.publishDate.setText(publishDate[1] + "-" + publishDate[2]
				+ " " + publishDate[3] + ":" + publishDate[4]);
		// An empty summary clears the text, so a recycled row does not show the previous share's
		// summary.
		if (!TextUtils.isEmpty(noteShare.getSummary()))
			textWorker.loadText(noteShare.getSummary(), groupCache.noteDesc);
		else {
			groupCache.noteDesc.setText("");
		}
		groupCache.commentNum.setText(String.valueOf(noteShare.getCommentNum()));
		groupCache.viewNum.setText(String.valueOf(noteShare.getLookNum()));

		// Attachments of type 0 go to the photo map and every other type to the media map. Keys
		// are URIs, so a repeated URI overwrites its own entry and does not use up a slot. Once a
		// map reaches its cap, further attachments of that kind are skipped: if PHOTO_SHOW_NUM is
		// 6 and a share has 8 distinct photos, only the first 6 are kept.
		if (noteShare.getAttachList() != null
				&& noteShare.getAttachList().size() > 0) {
			ArrayMap<String, String> photoUrls = new ArrayMap<String, String>();
			ArrayMap<String, String> mediaUrls = new ArrayMap<String, String>();
			for (Attachment attm : noteShare.getAttachList()) {
				if (attm.getType() == 0) {
					if (photoUrls.size() < StaticUtil.PHOTO_SHOW_NUM)// 最多6个
						photoUrls.put(attm.getUri(), attm.getUri());
				} else {
					if (mediaUrls.size() < StaticUtil.AUDIO_SHOW_NUM)// 最多2个
						mediaUrls.put(attm.getUri(), attm.getUri());
				}
			}

			// A new grid adapter is created on each bind. A kind with no entries hides its grid,
			// so a recycled row never shows another share's attachments.
			if (photoUrls != null && photoUrls.size() > 0) {
				groupCache.noteImages
						.setAdapter(new ImagesAdapter(mContext, photoUrls));
				groupCache.noteImages.setVisibility(View.VISIBLE);
			} else {
				groupCache.noteImages.setVisibility(View.GONE);
			}

			if (mediaUrls != null && mediaUrls.size() > 0) {
				groupCache.mutiMedia.setAdapter(new AudioAdapter(mContext,
						mediaUrls));
				groupCache.mutiMedia.setVisibility(View.VISIBLE);
			} else {
				groupCache.mutiMedia.setVisibility(View.GONE);
			}

			// The attach icon shows whenever there is any attachment. Without attachments it
			// becomes INVISIBLE, keeping its space, while both grids become GONE.
			groupCache.attachIcon.setVisibility(View.VISIBLE);
		} else {
			groupCache.noteImages.setVisibility(View.GONE);
			groupCache.mutiMedia.setVisibility(View.GONE);
			groupCache.attachIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 获取给定的子视图用来显示给定分组中的给定子元素
		NoteComment comment = noteShares.get(groupPosition)
				.getCommentList().get(childPosition);
		// The child row holds both a plain layout and a reply layout. Their text views share ids
		// such as replyer and replyText, so each is found by searching inside its own layout.
		ChildViewCache childCache = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.adapter_friend_circle_comment, null);
			childCache = new ChildViewCache();
			childCache.cmt = (RelativeLayout) convertView
					.findViewById(R.id.friend_circle_comment_item);
			childCache.cmtReplyer = (TextView) childCache.cmt
					.findViewById(R.id.replyer);
			childCache.cmtReplyText = (TextView) childCache.cmt
					.findViewById(R.id.replyText);
			childCache.reply = (RelativeLayout) convertView
					.findViewById(R.id.friend_circle_comment_reply_item);
			childCache.replyReplyer = (TextView) childCache.reply
					.findViewById(R.id.replyer);
			childCache.replyReplyText = (TextView) childCache.reply
					.findViewById(R.id.replyText);
			childCache.replyReplyTo = (TextView) childCache.reply
					.findViewById(R.id.replyTo);

			convertView.setTag(childCache);
		} else {
			childCache = (ChildViewCache) convertView.getTag();
		}
		// A comment with non-empty at-user ids uses the reply layout, showing the replier and the
		// addressed user; otherwise the plain layout is used. Only one of the two is visible at a
		// time.
		if (!TextUtils.isEmpty(comment.getAtUserids())) {
			childCache.cmt.setVisibility(View.GONE);
			childCache.reply.setVisibility(View.VISIBLE);
			childCache.replyReplyer.setText(comment.getUsername());
			childCache.replyReplyTo.setText(comment.getAtusername());
			// Non-empty content is rendered through textWorker. Empty or null content is set
			// directly, which also clears text left over from a recycled row.
			if (!TextUtils.isEmpty(comment.getContent()))
				textWorker.loadText(comment.getContent(),
						childCache.replyReplyText);
			else
				childCache.replyReplyText.setText(comment.getContent());

		} else {
			childCache.reply.setVisibility(View.GONE);
			childCache.cmt.setVisibility(View.VISIBLE);
			childCache.cmtReplyer.setText(comment.getUsername());
			if (!TextUtils.isEmpty(comment.getContent()))
				textWorker.loadText(comment.getContent(),
						childCache.cmtReplyText);
			else
				childCache.cmtReplyText.setText(comment.getContent());
		}
		return convertView;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds the views of one share row so rebinding skips findViewById.
	 */
	private class GroupViewCache {
		public ImageView userIcon;
		public RelativeLayout userIconParent;
		public TextView userName;
		public TextView noteTitle;
		public TextView commentNum;
		public TextView viewNum;
		public TextView userMark;
		public TextView publishDate;

		public TextView noteDesc;
		public FrameLayout noteDescParent;
		public GridView noteImages;
		public GridView mutiMedia;
		public ImageView attachIcon;
		public TextView delete;
		public ImageButton comment;
	}

	/**
	 * cmt fields belong to the plain comment layout and reply fields to the reply layout.
	 */
	private class ChildViewCache {
		public RelativeLayout cmt;
		public TextView cmtReplyer;
		public TextView cmtReplyText;

		public RelativeLayout reply;
		public TextView replyReplyer;
		public TextView replyReplyTo;
		public TextView replyReplyText;
	}

	@Override
	public void onClick(View v) {
		// Every click first checks connectivity. With no network it only shows a toast, and none
		// of the actions below run.
		HttpConnectManager connectManager = new HttpConnectManager(mContext);
		if (!connectManager.checkNetworkInfo()) {
			Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			switch (v.getId()) {
			case R.id.userImage:
				// The icon's direct parent must be the info layout, because the NoteShare tag is
				// set there and not on the icon.
				RelativeLayout parent = (RelativeLayout) v.getParent();
				NoteShare noteShare = (NoteShare) parent.getTag();
				Intent uIntent = new Intent();
				uIntent.setClass(mContext, PersonShareNotesActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("noteShare", noteShare);
				uIntent.putExtras(bd);
				mContext.startActivity(uIntent);
				break;
				
			case R.id.noteTitle:
				String shareId = (String) v.getTag();
				Intent intent = new Intent(mContext, ShareDetailActivity.class);
				intent.putExtra("shareId", shareId);
				mContext.startActivity(intent);
				break;
				
			case R.id.noteDesc:
				// The share id is stored on the description's FrameLayout parent, not on the text
				// view itself.
				FrameLayout descParent = (FrameLayout) v.getParent();
				String noteDescShareId = (String) descParent.getTag();
				Intent noteDescIntent = new Intent(mContext, ShareDetailActivity.class);
				noteDescIntent.putExtra("shareId", noteDescShareId);
				mContext.startActivity(noteDescIntent);
				break;

			case R.id.delete_note:
				// The dialog receives the handler, and editNoteShare is assigned after the dialog
				// is shown. The handler reads editNoteShare when message 11 arrives.
				TextViewDialog tvDialog = new TextViewDialog(mContext,
						mContext.getString(R.string.tips),
						mContext.getString(R.string.del_sharenote), handler);
				tvDialog.showDialog();
				editNoteShare = (NoteShare) v.getTag();
				break;
				
			case R.id.comment:
				// With no user, or with the visitor id, commenting is refused and the login screen
				// opens. Otherwise the comment screen opens for the tagged share id.
				if (CommonUtil.getUser(mContext) == null
						|| StaticUtil.USER_VISITOR_ID.equals(CommonUtil.getUser(mContext).getUserid())) {
					Toast.makeText(mContext, R.string.login_foruse,
							Toast.LENGTH_SHORT).show();
					Intent loginIntent = new Intent(mContext,
							LoginActivity.class);
					mContext.startActivity(loginIntent);
				} else {
					String shareID = (String) v.getTag();
					Intent commentIntent = new Intent();
					commentIntent.setClass(mContext, ShareCommentActivity.class);
					commentIntent.putExtra("shareId", shareID);
					mContext.startActivity(commentIntent);
				}
				break;
			}
		}
	}

}
