/*
 * Hosts the note editor screen: it opens one note of a notebook in a HandWriteEditor fragment,
 * pages to the previous, next or a new note by restarting itself, and offers drop-down popups for
 * viewing and adding attachments, reminders and themes. Note order, page numbers and attachment or
 * reminder counts come from IZNoteProvide content queries. Sharing is a chain of callbacks: the
 * editor saves, NoteShareDialog reports back through handler, then contacts are fetched, receivers
 * chosen, the note folder zipped, and zipHandler uploads the archive with the prepared form
 * fields. WeChat sharing instead sends the note's thumb.jpg image.
 */
package com.solvatro.iznote.action;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.AttachmentsAdapter;
import com.solvatro.iznote.adapter.DrawStyleAdapter;
import com.solvatro.iznote.adapter.TitlePopListAdapter;
import com.solvatro.iznote.adapter.TitlePopOpenListAdapter;
import com.solvatro.iznote.dialog.NoteShareDialog;
import com.solvatro.iznote.dialog.ShareMemDialog;
import com.solvatro.iznote.dialog.ViewReminderDialog;
import com.solvatro.iznote.entity.AttachmentModel;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.OpenType;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.iosimpl.HandWriteEditor;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.iosimpl.ViewAttachmentDialog;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CharacterParser;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.DefaultSPHelper;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.PinyinComparator;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.ZipUtil;
import com.solvatro.iznote.util.HttpPaths;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import ejava.util.UUID;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.peltevia.http.FormUploader;
import org.peltevia.http.MultiformUploader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.utils.Util;

import repack.org.apache.http.HttpResponse;

/**
 * <h3> 笔记主页面activity </h3>
 * 
 */
public class NoteInfoActivity extends BaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, HandWriteEditor.HWECallBack {

	private static final String TAG = NoteInfoActivity.class.getSimpleName();

	/**
	 * Identifiers of the note and notebook shown now; initDrawLayout fills them from the intent or
	 * defaults, and the share save callback may replace noteID. remark is the share note text set
	 * from message 101.
	 */
	private String noteID, notebookID,remark;
	/**
	 * Share visibility from message 101; shareAction treats 1 as public with no receivers and 0 as
	 * a list of chosen receivers.
	 */
	private int isPublic;
	private PopupWindow title_openpop, pop_attachment,
			title_addpop, pop_style;
	private TextView tv_bookname, note_head_open, note_head_add;
	private FrameLayout drawlayout;
	private View title_openpop_view, pop_attachment_view,
			 pop_style_view;
	private ListView lv_draw_titlepop, attachment_lv;
	private TextView attachment_tips;
	private TitlePopOpenListAdapter openAdapter;

	private List<AttachmentModel> attachmentlist = new ArrayList<AttachmentModel>();
	private AttachmentsAdapter adapt_attachment;

	private GridView note_style_gv;
	private DrawStyleAdapter adapter_note_style;

	/**
	 * Flattened members of every contact group from the last contacts reply, cleared and refilled
	 * on each successful fetch, then sorted by sort letter for ShareMemDialog.
	 */
	private List<EUser> userList = new ArrayList<EUser>();
	private List<UserGroup> usergroupList;
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	/**
	 * Comma separated receiver ids from message 101; shareAction rewrites it before upload.
	 */
	private String receiversId;
	private TextView pageNum;
	private ImageView bgImage;
	/**
	 * Display size captured on every layout pass in onGlobalLayout; popup sizes are derived from
	 * it, so they stay 0 until the first layout.
	 */
	private int screenWidth, screenHeight;
	/**
	 * Each runner is non-null only while its request is in flight: mRunner for the contacts fetch,
	 * uRunner for the share upload.
	 */
	private UploaderRunner<HashMap<String, Object>> mRunner,uRunner;
	/**
	 * Form fields built by shareAction and sent later by zipHandler once zipping succeeds, so they
	 * must be set before the zip thread starts.
	 */
	private List<MultiformUploader.FormField> mfields;
	// 初始化进度条
	private ProgressDialog dialog;
    /**
     * Zip archive path that the upload sends; deleted after a successful share.
     */
    private File shareFile;
	/**
	 * Parallel arrays indexed by the theme grid position: DRAW_IMG holds background drawables,
	 * DRAW_NAMW the names passed to the editor.
	 */
	public static final String[] DRAW_NAMW = StaticUtil.DRAW_NAMW;
	public static final int[] DRAW_IMG = StaticUtil.DRAW_IMG;
	
	// 设置常量
	private static final int THUMB_SIZE = 100;
	// 微信API
	private IWXAPI wxapi;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before initDrawLayout, and initDrawLayout before the popups, because
		// initOpenPop reads noteID and both popups measure header views found in initDrawLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		init();
		initDrawLayout();
		initOpenPop();
		initAddPop();
	}

	private void init() {
		// The comparator orders contacts by their sort letter; the parser is used by filledData to
		// derive that letter.
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		getActionBar().hide();// 隐藏Actionbar
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate, so noteID and bgImage are already set. The stored theme is applied
		// only when it matches one of the DRAW_IMG resources, so an unknown value leaves the
		// layout's default background.
		super.onPostCreate(savedInstanceState);
		// 加载笔记主题
		int resourceID = CommonUtil.loadTheme(this, noteID);
		for (int id : DRAW_IMG) {
			if (id == resourceID) {
				bgImage.setBackgroundResource(resourceID);
				break;
			}
		}
		// Shows the highlighted open button when the note has any attachment or reminder.
		toggleOpenBG(noteID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees bgImage through Util before dropping the reference, since the background can be a
		// large drawable.
		Util.releaseResource(bgImage);
		bgImage = null;
	}

	private void initDrawLayout() {
		tv_bookname = (TextView) this.findViewById(R.id.tv_bookname);
		String bookName = getIntent().getStringExtra("bookName");
		tv_bookname.setText(bookName);
		note_head_open = (TextView) this.findViewById(R.id.note_head_open);
		note_head_add = (TextView) this.findViewById(R.id.note_head_add);
		drawlayout = (FrameLayout) this.findViewById(R.id.draw_layout);
		findViewById(R.id.tv_pre).setOnClickListener(this);
		findViewById(R.id.tv_next).setOnClickListener(this);
		findViewById(R.id.tv_add).setOnClickListener(this);
		findViewById(R.id.goback).setOnClickListener(this);
		findViewById(R.id.note_head_share).setOnClickListener(this);
		note_head_add.setOnClickListener(this);
		note_head_open.setOnClickListener(this);
		pageNum = (TextView) this.findViewById(R.id.tv_pagenum);
		bgImage = (ImageView) findViewById(R.id.bg);
		// Registers for layout passes so screenWidth and screenHeight are known before any
		// size-dependent popup is built.
		bgImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
		Intent intent = getIntent();
		
		noteID = intent.getStringExtra("noteID");
		notebookID = intent
				.getStringExtra("notebookId");
		String action = intent.getStringExtra("action");
		String shareText = intent
				.getStringExtra("shareText");
		boolean isNew = intent.getBooleanExtra("isNew", false);
		// A missing notebook id falls back to the system default book, and a missing note id gets
		// a fresh UUID, so the editor always has both ids.
		notebookID = notebookID == null ? SysBookHelper
				.getSysBookDefaultId(this) : notebookID;
		noteID = noteID == null ? UUID.randomUUID().toSimpleString() : noteID;
		// isNew defaults to false, so a note opened without the flag is treated as existing when
		// page numbers are computed.
		openNote(noteID, notebookID, action, shareText, isNew);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
			
		// The note is saved first and the share dialog opens only in the save callback, so the
		// share always uses the saved state; the id from the callback replaces noteID because
		// later steps look up the note and its folder by it.
		case R.id.note_head_share:// share
			HandWriteEditor hwe = (HandWriteEditor) getSupportFragmentManager()
					.findFragmentById(R.id.contianer);
			if (hwe != null && !hwe.isNewEmptyNote()) {
				showDialog(getString(R.string.isSaving));
				hwe.doSaveAction(new HandWriteEditor.SaveFinishCallback() {
					
					@Override
					public void onFinished(String noteId) {
						dismisDialog();
						noteID=noteId;
						Toast.makeText(NoteInfoActivity.this, "保存完成", Toast.LENGTH_SHORT).show();
						// handler is passed in, so the choice made in this dialog comes back as a
						// message to handler.
						NoteShareDialog noteShareDialog = new NoteShareDialog(NoteInfoActivity.this, 
								handler, getResources().getString(R.string.noteshareto_type));
						noteShareDialog.showDialog();
					}
				});
			}
			else
				Toast.makeText(this, "这是个空笔记，请添加内容后再分享！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.note_head_add:// add atta...
			// The popup is rebuilt on every tap so its width uses the current measured width of
			// the header button.
			initAddPop();
			if (title_addpop.isShowing()) {
				title_addpop.dismiss();
			} else {
				note_head_add.setFocusable(true);
				int openwidth = note_head_add.getMeasuredWidth();
				// Width is three times the button, and the negative x offset of one button width
				// shifts the popup left of its anchor.
				title_addpop.showAsDropDown(note_head_add, -openwidth, 0);
			}
			break;
		case R.id.note_head_open:// open Record ...
			// Rebuilding also refreshes the attachment and reminder flags shown in the list.
			initOpenPop();
			if (title_openpop.isShowing()) {
				title_openpop.dismiss();
			} else {
				note_head_open.setFocusable(true);
				int openwidth = note_head_open.getMeasuredWidth();
				title_openpop.showAsDropDown(note_head_open, -openwidth, 0);
			}
			break;
		case R.id.tv_pre:
			// isFirst catches the head of the book first; a null previous id after that means
			// noteID was not found in the book's notes, for example an unsaved new note, and then
			// the last note of the book from getLastNoteid is opened instead.
			if (isFirst(this, noteID, notebookID)) {
				Toast.makeText(this, "已经是第一个了", Toast.LENGTH_SHORT).show();
				break;
			}
			String preID = getPrevNoteID(this, noteID,
					notebookID);
			if (preID == null) {
				preID = getLastNoteid(this, notebookID);
				if (preID == null) {
					Toast.makeText(this, "已经是第一个了", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			startNoteInfoActivity(preID, notebookID, false);
			break;
		case R.id.tv_next:
			// A null result means noteID is the last row or is not in the book, so no new note is
			// opened.
			String nextID = getNextNoteID(this, noteID,
					notebookID);
			boolean isNew = false;
			if (nextID == null) {
				Toast.makeText(this, "已经是最后一个了", Toast.LENGTH_SHORT).show();
				break;
			}
			startNoteInfoActivity(nextID, notebookID, isNew);
			break;
		case R.id.tv_add:
			// A new note gets a fresh UUID and isNew true, so its page shows as one past the
			// stored count.
			startNoteInfoActivity(UUID.randomUUID().toSimpleString(), notebookID,
					true);
			break;
		}
	}

	@Override
	public void onGlobalLayout() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Updated on every global layout pass, so the values follow rotation and resizing.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
	}

	private void initAddPop() {
		// Reuses the title_openpop_view and lv_draw_titlepop fields shared with initOpenPop;
		// onItemClick tells the two lists apart by which popup is showing.
		title_openpop_view = LayoutInflater.from(this).inflate(
				R.layout.draw_titlepop_style, null);
		lv_draw_titlepop = (ListView) title_openpop_view
				.findViewById(R.id.lv_draw_titlepop);
		final String title_openList[] = this.getResources().getStringArray(
				R.array.draw_titlepop_add);
		TitlePopListAdapter addAdapter = new TitlePopListAdapter(this,
				title_openList);
		lv_draw_titlepop.setAdapter(addAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);

		// Three button widths wide; before the first layout the measured width is 0, which is why
		// onClick rebuilds the popup.
		int w = note_head_add.getMeasuredWidth() * 3;
		title_addpop = new PopupWindow(title_openpop_view, w,
				WindowManager.LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so outside touches can dismiss the popup.
		title_addpop.setBackgroundDrawable(new BitmapDrawable());
		title_addpop.setOutsideTouchable(true);
		title_addpop.setFocusable(true);
	}

	private void initOpenPop() {
		title_openpop_view = LayoutInflater.from(this).inflate(
				R.layout.draw_titlepop_style, null);
		lv_draw_titlepop = (ListView) title_openpop_view
				.findViewById(R.id.lv_draw_titlepop);
		// List items come from getOpenTypes, so the open menu marks which sections currently have
		// content.
		openAdapter = new TitlePopOpenListAdapter(this, getOpenTypes());
		lv_draw_titlepop.setAdapter(openAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);

		int w = note_head_open.getMeasuredWidth() * 3;
		title_openpop = new PopupWindow(title_openpop_view, w,
				WindowManager.LayoutParams.WRAP_CONTENT, false);
		title_openpop.setBackgroundDrawable(new BitmapDrawable());
		title_openpop.setOutsideTouchable(true);
		title_openpop.setFocusable(true);
	}

	private void initAttachmentPop() {
		try {
			pop_attachment_view = LayoutInflater.from(this).inflate(
					R.layout.draw_attachment, null);
			TextView title = (TextView) pop_attachment_view
					.findViewById(R.id.edittextdialog_title);
			title.setText(this.getResources().getString(
					R.string.draw_attachment));
			attachment_tips = (TextView) pop_attachment_view
					.findViewById(R.id.tips);
			attachment_lv = (ListView) pop_attachment_view
					.findViewById(R.id.list_attachment);
			attachmentTipsShowOrHide();
			// generalHandler ignores every message, so the adapter's messages have no effect here.
			adapt_attachment = new AttachmentsAdapter(this, attachmentlist,
					true, generalHandler, null);
			attachment_lv.setAdapter(adapt_attachment);

			// 根据屏幕的宽和高计算弹窗大小
			int w = screenWidth * 9 / 10;
			int h = screenHeight / 2;
			pop_attachment = new PopupWindow(pop_attachment_view, w, h, false);
			pop_attachment.setBackgroundDrawable(new BitmapDrawable());
			pop_attachment.setOutsideTouchable(true);
			pop_attachment
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Closing the popup stops any attachment audio still playing, so
							// playback does not continue after the list is gone.
							if (adapt_attachment.mPlayer != null
									&& adapt_attachment.isplay) {
								adapt_attachment.playfinish();
							}
						}
					});
			pop_attachment.setFocusable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void attachmentTipsShowOrHide() {
		// Shows the empty-list hint only when attachmentlist is null or empty, then syncs the open
		// button.
		if (attachmentlist != null && attachmentlist.size() > 0) {
			attachment_tips.setVisibility(View.GONE);
		} else {
			attachment_tips.setVisibility(View.VISIBLE);
			attachment_tips.setText(this.getResources().getString(
					R.string.draw_attachment_tips));
		}
		showOrHideRedOpen();
	}

	private void showOrHideRedOpen() {
		// Unlike toggleOpenBG, this looks only at the in-memory attachment list and ignores
		// reminders.
		if (attachmentlist != null && attachmentlist.size() > 0) {
			note_head_open.setBackgroundResource(R.drawable.top_open_new);
		} else {
			note_head_open.setBackgroundResource(R.drawable.top_open);
		}
	}

	private List<OpenType> getOpenTypes(){
		List<OpenType> openTypes = new ArrayList<OpenType>();
		final String title_openList[] = this.getResources().getStringArray(
				R.array.draw_titlepop_open);
		// Array order matters: entry 0 is flagged from the note's attachment count and entry 1
		// from its reminder count; later entries get no flag set here.
		for (int i = 0; i < title_openList.length; i++) {
			OpenType openType = new OpenType();
			openType.setTitle(title_openList[i]);
			if (i == 0){
				// getAttCount returns -1 for a null noteID, which also leaves the flag false.
				if(getAttCount(noteID)>0){
					openType.setHaveContent(true);
				}else{
					openType.setHaveContent(false);
				}
			}
			else if(i==1){
				if(getReminderCount(noteID)>0){
					openType.setHaveContent(true);
				}else{
					openType.setHaveContent(false);
				}
			}
			
			openTypes.add(openType);
		}
		return openTypes;
	}
	
	private void initThemePop() {
		int w_style;
		// Large and extra-large screen layouts count as tablets, since the size bits are compared
		// with >=.
		boolean ispad = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (ispad) {
			// Tablets get half the screen width and phones two thirds; for a 720 pixel wide phone
			// the popup is 480 wide, and its height is always two thirds of the screen height.
			w_style = screenWidth / 2;
		} else {
			w_style = screenWidth * 2 / 3;
		}
		pop_style_view = LayoutInflater.from(this).inflate(
				R.layout.draw_style_pop, null);
		note_style_gv = (GridView) pop_style_view
				.findViewById(R.id.draw_style_pop_gv);
		// The adapter also receives the popup width for sizing its grid cells.
		adapter_note_style = new DrawStyleAdapter(this,
				StaticUtil.getDrawStyle(), w_style);
		note_style_gv.setAdapter(adapter_note_style);
		note_style_gv.setOnItemClickListener(this);
		pop_style = new PopupWindow(pop_style_view, w_style,
				screenHeight * 2 / 3, false);
		pop_style.setBackgroundDrawable(new BitmapDrawable());
		pop_style.setOutsideTouchable(true);
		pop_style.setFocusable(true);
	}
	
	/**
	 * 
	 * <h3>从服务器获取用户联系人,注意不包括总群</h3>
	 */
	private void getInfoFromServer() {
		HttpConnectManager connectManager = new HttpConnectManager(this);
		if (connectManager.checkNetworkInfo()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// 用户信息
			map.put(StaticUtil.USERINFO,
					JSON.toJSONString(CommonUtil.getUser(this)));
			 // A request still running is not sent twice. mRunner is cleared once the reply is
			 // handled, so each later share asks for the contacts again and userList is refilled.
			 if(mRunner==null) {
				mRunner =new UploaderRunner<HashMap<String, Object>>(){
					@Override
		            protected void onPreExecute() {
		                super.onPreExecute();
		                // 显示进度条
		        		showDialog(NoteInfoActivity.this.getString(R.string.isgetDating));
		            }
					@Override
					protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
						// Only the first HTTP response is parsed into the result map.
						return ResponseUtil.getResultMap(getFirstHttpResponse(results));
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {

						// Success means the reply's success value is the string "1"; then datalist
						// is parsed into contact groups.
						if (result != null&& 
								"1".equals(result.get("success").toString())) {
							//gets success
							usergroupList = JSON.parseArray(result.get("datalist").toString(), 
									UserGroup.class);
							Iterator<UserGroup> it = usergroupList.iterator();
							userList.clear();
							while (it.hasNext()) {
								UserGroup ug = it.next();
								// Members of every group are collected first, so the group with id
								// "00000000" is removed from usergroupList but its users stay in
								// userList.
								userList.addAll(ug.getUserlist());
								if (ug.getGroupid().equals("00000000"))
									it.remove();
							}
							// Sort letters must be set before sorting, since pinyinComparator
							// orders by them.
							filledData();
							Collections.sort(userList, pinyinComparator);
							showSelectDialog();
						} else{
							// A null result means no usable reply and shows the network error;
							// otherwise the server's msg is shown.
							String message = result == null ? getString(R.string.net_error)
									: String.valueOf(result.get("msg"));
							Toast.makeText(NoteInfoActivity.this 
									, message, Toast.LENGTH_SHORT).show();
						}
						
						dismisDialog();
						mRunner = null;
					}
				};
				mRunner.execute(new FormUploader[] { new SimpleFormUploader(
						URI.create(HttpPaths.GET_CONTACTS_URL),
						JSON.toJSONString(map)) });
			}
		} else {
			// With no network only an error toast is shown and no request is made.
			dismisDialog();
			Toast.makeText(this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 
	 * <h3>为联系人设置排序首字母</h3>
	 */
	private void filledData() {
		if(userList!=null){
			// removeAll with a collection holding only null drops every null entry, so the loop
			// below and the later sort see only real users.
			Collection nulls = new Vector();
			nulls.add(null);
			userList.removeAll(nulls);
			for (EUser user : userList) {
				if (user != null) {
					// 汉字转换成拼音
					String sortString = characterParser.getSelling(user.getUsername()).substring(0, 1).toUpperCase();
					// 正则表达式，判断首字母是否是英文字母
					if (sortString.matches("[A-Z]")) {
						user.setSortLetters(sortString.toUpperCase());
					} else {
						user.setSortLetters("#");
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * <h3>显示选择分享用户的对话框</h3>
	 */
	private void showSelectDialog(){
		// handler is passed in, so confirming the selection arrives as message 101 with the
		// remark, visibility and chosen user ids.
		ShareMemDialog shareMemDialog = new ShareMemDialog(this,
				getString(R.string.select_share_user), userList,
				usergroupList, handler, true, "", 0);

		shareMemDialog
				.addOnShareCheckClickListener(new ShareMemDialog.OnShareCheckClickListener() {
					@Override
					public String onShareCheck(String input) {
						// Returning null accepts the remark; a remark longer than 50 characters,
						// such as one of 51, returns the too-long message instead.
						return input.length() > 50 ?  getResources().getString(R.string.remark_tolong) : null;
					}
				});
		shareMemDialog.showDialog();
	}

	/**
	 * 
	 * <h3>向服务器提交数据</h3>
	 */
	private void shareAction() {
		// 笔记对象
		HashMap<String, Object> valueMap = new HashMap<String, Object>();
		// Nothing is shared when the note row is missing; only an error is logged.
		Cursor noteCursor = this.getContentResolver().query(
				IZNoteProvide.QUERY_NOTE_URI, null, "noteid=?",
				new String[] { noteID }, null);
		if (noteCursor != null && noteCursor.moveToFirst()) {
			// The note row and its attachment rows are serialized to JSON and nested in valueMap,
			// which itself becomes the DATALIST text field.
			valueMap.put("model", DBUtil.simpleCursor2JSONObject(noteCursor, true).toJSONString());
			// 附件
			Cursor attachmentCursor = this.getContentResolver().query(
					IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid=?",
					new String[] { noteID }, null);
			valueMap.put("attachment", DBUtil.simpleCursor2JSONArray(attachmentCursor, true).toJSONString());
			// Public shares send no receivers. For a non-public share with chosen users the
			// sender's own id is appended, so "a,b" becomes "a,b," plus the current user id; an
			// empty selection stays empty. Other isPublic values leave receiversId unchanged.
			if (isPublic==1)
				receiversId="";
			if(isPublic==0){
				if(TextUtils.isEmpty(receiversId))
					receiversId="";
				else
					receiversId=receiversId+","+CommonUtil.getUser(this).getUserid();
			}
			valueMap.put("receiveids", receiversId);
			valueMap.put("remark",remark);
			valueMap.put(StaticUtil.DEVICE, JSON.toJSONString(CommonUtil.getDevice(this)));
			valueMap.put(StaticUtil.USERINFO,JSON.toJSONString(CommonUtil.getUser(this)));
			/**
			 * 组装参数,包括Text type文件内容,及数据库json对象,分享内容,用户信息等,
			 * File type文件
			 */
			mfields = new ArrayList<MultiformUploader.FormField>();
			mfields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text,
					StaticUtil.DATALIST, JSON.toJSONString(valueMap)));
			mfields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text,
					StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(this))));
			
			// This path is the same target ZipUtil writes to, so the file field uploads the
			// archive made just below.
			shareFile = new File(StaticUtil.NOTE_BASE_DIR + File.separator + noteID
								+ ".zip");
			mfields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.file,
					"notefile", shareFile));
			// The latch is handed to ZipUtil and not awaited here; completion is reported only
			// through zipHandler.
			CountDownLatch threadSignal = new CountDownLatch(1);
			ZipUtil zipUtil =new ZipUtil(StaticUtil.NOTE_BASE_DIR+ File.separator +noteID
					, StaticUtil.NOTE_BASE_DIR+ File.separator +noteID+ ".zip"
					,zipHandler, threadSignal, 0);
			// Zipping runs on its own thread; zipHandler receives 1 on success, which starts the
			// upload, or 0 on failure.
			zipUtil.start();
		} else
			Log.e(TAG,
					String.format("note id %s could not found in DB!", noteID));
	
	}

	@SuppressLint("HandlerLeak")
	Handler generalHandler = new MyHandler(this){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * 分享处理器
	 */
	@SuppressLint("HandlerLeak")
	MyHandler handler = new MyHandler(this) {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//获取联系人
			case 1:
				// Contacts are fetched only for a logged-in, non-visitor user; anyone else is sent
				// to LoginActivity.
				if (CommonUtil.getUser(NoteInfoActivity.this)!=null&&!StaticUtil.USER_VISITOR_ID.equals(CommonUtil.getUser(NoteInfoActivity.this).getUserid()))
					getInfoFromServer();
				else{
					Toast.makeText(NoteInfoActivity.this, R.string.login_foruse,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(NoteInfoActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				break;
			case 2:// 分享到微信朋友圈
				// Case 2 passes 1 to SendImg, which selects the timeline scene; case 3 passes 0
				// for a chat session.
				wxapi= WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID",true);
				wxapi.registerApp("YOUR_WX_APP_ID");
				if (CheckInit(wxapi))
					SendImg(1);
				break;
			case 3:// 分享到微信
				wxapi= WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID",true);
				wxapi.registerApp("YOUR_WX_APP_ID");
				if(CheckInit(wxapi))
					SendImg(0);
				break;
			case 101:
				Bundle b=msg.getData();
				remark=b.getString("remark");
				isPublic = b.getInt("isPublic");
				receiversId=b.getString("addUserids");
				shareAction();
				break;
			}
		}
	};
	
	/**
	 * Receives the zip result; on success it uploads mfields to the share endpoint with a single
	 * runner at a time.
	 */
	MyHandler zipHandler = new MyHandler(this){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				Toast.makeText(NoteInfoActivity.this, "笔记压缩失败，分享失败", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1){// 压缩成功，上传
				try {
					if(uRunner==null){
						uRunner = new UploaderRunner<HashMap<String, Object>>() {
							
							@Override
				            protected void onPreExecute() {
				                super.onPreExecute();
				                // 显示进度条
				        		showDialog(NoteInfoActivity.this.getString(R.string.isSharing));
				            }
							
							@Override
							protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
								HttpResponse response = getFirstHttpResponse(results);
								return ResponseUtil.getResultMap(response);
							}
							
							@Override
							protected void onPostExecute(HashMap<String, Object> result) {
								// 判断分享是否成功
								if (result != null && "1".equals(String.valueOf(result.get("success")))) {
									// 删除分享的压缩文件
									if (shareFile != null && shareFile.exists()) {
										shareFile.delete();
									}
									Toast.makeText(NoteInfoActivity.this, getString(R.string.share_success), Toast.LENGTH_SHORT).show();
								} else {
										//分享失败
									String message = result == null ? getString(R.string.net_error)
											: String.valueOf(result.get("msg"));
									Toast.makeText(NoteInfoActivity.this,
											message, Toast.LENGTH_SHORT)
											.show();
								}
								// 关闭进度条
								dismisDialog();
								// Clearing the runner lets the next zip result start a new upload.
								uRunner = null;
							}
						};
						uRunner.execute(new FormUploader[] { new MultiformUploader(
								URI.create(HttpPaths.ADD_SHARE_URL), mfields) });
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * 
	 * @param text 进度条内容
	 */
	private void showDialog(String text) {
        // Each call creates a new dialog in the dialog field, and dismisDialog closes only the
        // latest one.
        dialog = new ProgressDialog(this);
		dialog.show();
		dialog.setContentView(R.layout.fragment_progress);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.custprogressmsg);
		tvMsg.setText(text);
		// Not cancelable, so the user cannot dismiss it while a request is running; onPostExecute
		// or an error path must close it.
		dialog.setCancelable(false);
	}
	
	/**
	 * 关闭进度条
	 */
	private void dismisDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	protected boolean CheckInit(IWXAPI api) {
		boolean isInit = true;
		// Checks install first and then API support; either failure shows a long toast and returns
		// false, so nothing is sent.
		if (!wxapi.isWXAppInstalled()) {
			Toast.makeText(this, "您的设备未安装微信客户端。", Toast.LENGTH_LONG).show();
			isInit = false;
		} else if (!wxapi.isWXAppSupportAPI()) {
			Toast.makeText(this, "您的设备安装的微信客户端版本不支持。", Toast.LENGTH_LONG)
					.show();
			isInit = false;
		}
		return isInit;
	}
	
	private void SendImg(int scene) {
		// Shares the note's thumb.jpg from its folder: the full image by path plus a 100 by 100
		// scaled copy as the preview bytes.
		String thumbPath =StaticUtil.NOTE_BASE_DIR+File.separator+noteID+File.separator+"thumb.jpg";
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(thumbPath);
		Bitmap bmp=BitmapFactory.decodeFile(thumbPath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE,
				true);
		// The decoded bitmap is recycled once the scaled copy is made.
		bmp.recycle();
		msg.thumbData = com.solvatro.iznote.wxapi.Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Scene 0 sends to a chat session; any other value posts to the timeline.
		req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// Produces a unique transaction tag by appending the current time in milliseconds, for
		// example "img" followed by the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 获取上一个id
	 * 
	 * @param ctx
	 * @param noteID
	 * @param notebookID
	 * @return
	 */
	private String getPrevNoteID(Context ctx, String noteID, String notebookID) {
		String prevID = null;
		ContentResolver cr = ctx.getContentResolver();
		// Walks the book's notes in the provider's returned order; when noteID is found, the row
		// before it is read. Returns null if noteID is the first row, is absent, or the cursor is
		// null.
		Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null,
				"bookid = ? "
				, new String[] { notebookID }, null);
		if (c != null) {
			while (c.moveToNext()) {
				String nid = c.getString(c.getColumnIndex("noteid"));
				if (nid != null && nid.equals(noteID)) {
					if(c.moveToPrevious()){
						prevID = c.getString(c.getColumnIndex("noteid"));
					}
					break;
				}
			}
			c.close();
		}
		return prevID;
	}

	/**
	 * 获取下一个id
	 * 
	 * @param ctx
	 * @param noteID
	 * @param notebookID
	 * @return
	 */
	private String getNextNoteID(Context ctx, String noteID, String notebookID) {
		String nextID = null;
		ContentResolver cr = ctx.getContentResolver();
		// Same walk as getPrevNoteID but reads the row after the match; returns null if noteID is
		// the last row, is absent, or the cursor is null.
		Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null,
				"bookid = ? "
				, new String[] { notebookID }, null);
		if (c != null) {
			while (c.moveToNext()) {
				String nid = c.getString(c.getColumnIndex("noteid"));
				if (nid != null && nid.equals(noteID)) {
					if(c.moveToNext()){
						nextID = c.getString(c.getColumnIndex("noteid"));
					}
					break;
				}
			}
			c.close();
		}
		return nextID;
	}

	/**
	 * 打开笔记
	 * 
	 * @param noteID
	 */
	@SuppressWarnings("deprecation")
	private void openNote(String noteID, String notebookID, String action, String shareText,
			boolean isNew) {
		// The fields are set here as well because the onClick handlers and the share steps read
		// the fields rather than the arguments.
		this.noteID = noteID;
		this.notebookID = notebookID;
		pageNum.setText(getCurrentNum(this, noteID, notebookID,isNew));
        HandWriteEditor hwe = HandWriteEditor.newInstance(noteID, notebookID, action, shareText, isNew);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Replacing the container fragment leaves a single editor, which onClick and onItemClick
        // fetch by container id.
        trans.replace(R.id.contianer, hwe);
    	trans.commit();
    }

	private void startNoteInfoActivity(String noteID, String notebookID, boolean isNew) {
		// The new screen replaces this one via finish, so paging does not stack screens on the
		// back stack.
		Intent intent = new Intent(this, NoteInfoActivity.class);
		intent.putExtra("noteID", noteID);
		intent.putExtra("notebookId", notebookID);
		intent.putExtra("isNew", isNew);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取当前笔记的位置
	 * 
	 * @param ctx
	 * @param noteid
	 * @param bookid
	 * @return 笔记出现的位置
	 */
	public String getCurrentNum(Context ctx, String noteid, String bookid, boolean isNew) {
		// Position is the 1-based row index of the note in the book's query order over the row
		// count; for notes A, B, C and note B the text is "2/3". A new note is shown as one past
		// the end, so with 3 stored notes it is "4/4". A null cursor keeps "1/1".
		String pageText = "1/1";
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null,
				"bookid = ? ",
				new String[] { bookid }, null);
		if (c != null) {
			int size = c.getCount();
			if (!isNew) {
				int count = 0;
				while (c.moveToNext()) {
					count++;
					String nid = c.getString(c.getColumnIndex("noteid"));
					if (nid != null && nid.equals(noteid)) {
						break;
					}
				}
				c.close();
				// If the note is not found the loop runs to the end and count equals size, so the
				// last page number is shown.
				count = count == 0 ? 1 : count;
				pageText = count + "/" + size;
			} else {
				c.close();
				pageText = (size + 1) + "/" + (size + 1);
			}
		}
		return pageText;
	}

	/**
	 * 取最后一个id
	 * 
	 * @param ctx
	 * @param bookid
	 * @return 笔记Id
	 */
	public String getLastNoteid(Context ctx, String bookid) {
		return CommonUtil.getLastNoteid(ctx, bookid);
	}

	/**
	 * 判断是否为第一个id
	 * 
	 * @param ctx
	 *            上下文
	 * @param noteid
	 *            笔记Id
	 * @param bookid
	 *            笔记本Id
	 * @return true 表示此笔记为该笔记本的第一个笔记，false表示不是第一个
	 */
	public boolean isFirst(Context ctx, String noteid, String bookid) {
		// True only when the first row of the book's notes has this note id; an empty or null
		// cursor gives false.
		boolean ret = false;
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null,
				"bookid = ? ",
				new String[] { notebookID }, null);
		if (c != null && c.moveToFirst()) {
			String id = c.getString(c.getColumnIndex("noteid"));
			c.close();
			ret = (id != null && id.equals(noteid));
		}
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The current editor fragment receives the add actions and theme name chosen below.
		HandWriteEditor hwe = (HandWriteEditor) getSupportFragmentManager().findFragmentById(R.id.contianer);
		switch (parent.getId()) {

		case R.id.lv_draw_titlepop:
			// Both title lists share one view id, so the showing popup decides which menu was
			// tapped.
			if (title_openpop != null && title_openpop.isShowing()) {
				switch (position) {
				// Open menu: position 0 shows the attachments dialog for the note's folder,
				// position 1 its reminders.
				case 0:
					new ViewAttachmentDialog(this, StaticUtil.NOTE_BASE_DIR
							+ File.separator + noteID, noteID, hwe).show();
					break;
				case 1:
					new ViewReminderDialog(this, noteID).show();
					break;
				}
				title_openpop.dismiss();
			} else if (title_addpop != null && title_addpop.isShowing()) {
				switch (position) {
				// Add menu positions follow the order of the draw_titlepop_add string array.
				case 0:// photo
					hwe.insertPhoto(this);
					break;
				case 1:// record audio
					hwe.insertRecord(this);
					break;
				case 2:// video
					hwe.insertMovive(this);
					break;
				case 3:// attachment
					hwe.insertAttach(this);
					break;
				case 4:// reminder
					hwe.insertReminder(this);
					break;
				case 5:// date
					hwe.insertDate(this);
					break;
				case 6:// theme
					setTheme();
					break;
				}
				// Called after every add choice, whichever branch ran.
				hwe.checkRecord();
				title_addpop.dismiss();
			}
			break;
		case R.id.draw_style_pop_gv:
			// The grid position indexes DRAW_IMG and DRAW_NAMW together, so both arrays must
			// follow the order of StaticUtil.getDrawStyle.
			bgImage.setBackgroundResource(DRAW_IMG[position]);
			pop_style.dismiss();
			DefaultSPHelper.setTheme(DRAW_IMG[position]);
			hwe.setTheme(DRAW_NAMW[position]);
			break;
		}
	}
	
	public void setTheme() {
		// The theme popup is rebuilt each time so its size follows the latest screen dimensions.
		initThemePop();
		if (pop_style.isShowing()) {
			pop_style.dismiss();
		} else {
			pop_style.showAtLocation(drawlayout, Gravity.CENTER, 0, 0);
		}
	}
	
	@Override
	public void onAttachChanged(String notebookID, String noteID) {
		// Editor callbacks: any change to attachments or reminders refreshes the open button
		// highlight.
		toggleOpenBG(noteID);
	}

	@Override
	public void onReminderChanged(String notebookID, String noteID) {
		toggleOpenBG(noteID);
	}
	
	private void toggleOpenBG(String noteID){
		// Highlighted when the note has at least one reminder or attachment; a null noteID gives
		// -1 for both counts and so the plain icon.
		if(getReminderCount(noteID)>0||getAttCount(noteID)>0){
			note_head_open.setBackgroundResource(R.drawable.top_open_new);
		}else{
			note_head_open.setBackgroundResource(R.drawable.top_open);
		}
	}
	
	/**
	 * 计算附件的个数
	 * @return -1：笔记Id为空；其他为附件个数
	 */
	private int getAttCount(String noteID) {
		if (noteID == null)
			return -1;
		ContentResolver cr = getContentResolver();
		// Counts the attachment rows whose noteid matches.
		Cursor c = cr.query(IZNoteProvide.QUERY_ATTACHMENT_URI, null,
				"noteid = ?", new String[] { noteID }, null);
		int count = c.getCount();
		if (c != null)
			c.close();
		return count;
	}
	
	/**
	 * 计算提醒的个数
	 * 
	 * @return -1：笔记Id为空；其他为提醒个数
	 */
	private int getReminderCount(String noteID) {
		if (noteID == null)
			return -1;
		ContentResolver cr = getContentResolver();
		// Counts the reminder rows whose noteid matches.
		Cursor c = cr.query(IZNoteProvide.QUERY_NOTICE_URI, null,
				"noteid = ?", new String[] { noteID }, null);
		int count = c.getCount();
		if (c != null)
			c.close();
		return count;
	}

}
