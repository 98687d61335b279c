/*
 * Builds and uploads a share of one or more notes. Notes are picked in ShareNoteBookActivity and
 * shown as thumbnails. The radio group sets the audience; group or friend fetches a list from the
 * server, and the selection dialog writes the chosen ids back through handler. The share menu item
 * validates the input, and ShareAction puts note rows and attachment rows into form fields and
 * starts one ZipUtil per note. zipHandler adds each finished zip as a file field; when every zip
 * has reported, share() posts the multipart form, and on success it deletes the zips. Both network
 * calls use the single mRunner field, so only one request runs at a time.
 */
package com.solvatro.iznote.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.IvNoteAdapter;
import com.solvatro.iznote.dialog.SelectContactsDialog;
import com.solvatro.iznote.dialog.SelectGroupsDialog;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CharacterParser;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.GetSuoLueBitmap;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.PinyinComparator;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.ZipUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.peltevia.http.MultiformUploader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

public class ShareNoteActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener,IvNoteAdapter.EmptyImageListener{
	private static final String TAG = ShareNoteActivity.class.getName();
	private RadioGroup radioGroup;
	private LinearLayout infos;
	private RelativeLayout infosIsNull;
	private EditText etRemark;
	private ImageView ivAddnotepic;
	private GridView girdView;
	private IvNoteAdapter mAdapter;

	/**
	 * Note ids chosen in ShareNoteBookActivity; the whole list is replaced on each result, and
	 * noteBitmap holds one thumbnail per id in the same order.
	 */
	private List<String> selectedNotes = new ArrayList<String>();
	private List<Bitmap> noteBitmap = new ArrayList<Bitmap>();

	private PinyinComparator pinyinComparator; // 中文名拼音变量
	private CharacterParser characterParser; // 汉字转换成拼音的类

	private String remark;// 分享留言
	private SelectContactsDialog selectContactsDialog;// 选择用户列表
	private SelectGroupsDialog selectGroupsDialog;// 选择分组列表
	private List<EUser> userList = new ArrayList<EUser>();// 好友列表
	private List<UserGroup> usergroupList;// 分组列表
	/**
	 * Holds one of "toPublic", "toGroup" or "toFriend". For "toPublic", ShareAction clears
	 * receiveids.
	 */
	private String shareType = "toPublic"; // 分享类别
	private String receiveids;// 好友id
	private ProgressDialog dialog;// 对话框
	/**
	 * Non-null while a request is running. share() and getInfoFromServer both skip starting a new
	 * request while it is set, and each onPostExecute clears it.
	 */
	private UploaderRunner<HashMap<String, Object>> mRunner;// 表单提交
	/**
	 * Created by ShareAction with the text fields; zipHandler then appends one file field per
	 * finished zip.
	 */
	private List<MultiformUploader.FormField> fields;// 分享表单
	
	/**
	 * Sized to the number of notes and filled in the order zips finish. These files are deleted
	 * after a successful upload.
	 */
	private File[] shareFiles;//分享文件
	private String noteID;// 笔记id

	/**
	 * Any zip failure sets this false. Nothing in this class sets it back to true, so after one
	 * failure this activity instance will not upload.
	 */
	private boolean isCanShare = true;// 是否允许分享

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharenote);
		// Show the Up button in the action bar.
		setActionBar();
		init();
		setListener();
	}
	
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);//显示左向图标
	}

	@SuppressWarnings("deprecation")
	private void init() {
		etRemark = (EditText) findViewById(R.id.et_remark);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		infos = (LinearLayout) findViewById(R.id.infos);
		infosIsNull = (RelativeLayout) findViewById(R.id.infos_null);
		girdView = (GridView) findViewById(R.id.gridView);
		ivAddnotepic = (ImageView) findViewById(R.id.iv_addnotepic);
		// 实例化汉字转拼音类
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
	}

	private void setListener() {
		radioGroup.setOnCheckedChangeListener(this);
		ivAddnotepic.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_note_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean boo = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share_note:
			remark = etRemark.getText().toString();
			Log.e(TAG, "shareType:" + shareType);
			Log.e(TAG, "receiveids:" + receiveids);
			Log.e(TAG, "remark:" + remark);
			// Remarks over 50 characters are rejected with an error on the field, and nothing is
			// sent.
			if (remark.length() > 50) {
				etRemark.setError(getString(R.string.remark_tolong));
				break;
			}
			// Public shares need no recipients. Group and friend shares need at least the ids
			// returned by a selection dialog.
			if (shareType.equals("toPublic") || !TextUtils.isEmpty(receiveids)) {
				if (selectedNotes == null || selectedNotes.size() <= 0) {
					Toast.makeText(this, "请选择要分享的笔记", Toast.LENGTH_SHORT).show();
				} else {
					ShareAction();
				}
			} else {
				Toast.makeText(this, "请选择要分享的用户", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_share_cancel:
			finish();
			break;
		default:
			boo = super.onOptionsItemSelected(item);
			break;
		}
		return boo;
	}
	
	/**
	 * Counts zips still pending; zipHandler counts it down and uploads when it reaches zero.
	 * shareNoteNum is the next free slot in shareFiles.
	 */
	private int shareNoteTotalNum=0;
	private int shareNoteNum=0;
	/**
	 * Builds the "model" and "attachment" JSON and the form fields, and starts the zipping. It
	 * does not upload itself; the upload starts once zipHandler has heard from every ZipUtil.
	 */
	private void ShareAction() { 
		HashMap<String, Object> valueMap = new HashMap<String, Object>();

		if (shareType.equals("toPublic")) {
			receiveids = "";
		} else {
			if (receiveids == null) {
				receiveids = "";
			} else {
				// Adds the sender's own user id, e.g. receiveids "a" and user id 7 become "a,7".
				receiveids += "," + CommonUtil.getUser(this).getUserid();
			}
		}
		valueMap.put("receiveids", receiveids);
		valueMap.put("remark", remark);
        valueMap.put(StaticUtil.DEVICE, JSON.toJSONString(CommonUtil.getDevice(this)));
        valueMap.put(StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(this)));
        
        shareNoteTotalNum=selectedNotes.size();
        shareNoteNum=0;
        
        shareFiles=new File[shareNoteTotalNum];
		//以下为笔记分享所特有的字段
        List<JSONObject> notes=new ArrayList<JSONObject>();
        HashMap<String,JSONArray> attachments=new HashMap< String,JSONArray>();

		// Each ZipUtil receives this latch, but the upload is actually triggered by the zipHandler
		// counters.
		CountDownLatch threadSignal=new CountDownLatch(shareNoteTotalNum);
		for (int i = 0; i < shareNoteTotalNum; i++) {
			// noteID is a field, so after the loop it holds the last note's id.
			noteID = selectedNotes.get(i);
			Cursor noteCursor = getContentResolver().query(
					IZNoteProvide.QUERY_NOTE_URI, null, "noteid=?",
					new String[] { noteID }, null);
			if (noteCursor!=null&&noteCursor.moveToFirst()) {
				JSONObject jo = DBUtil.simpleCursor2JSONObject(noteCursor, true);
				notes.add(jo);
				
				Cursor c = getContentResolver().query(
						IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid=?",
						new String[] { noteID }, null);
				JSONArray attJA = DBUtil.simpleCursor2JSONArray(c, true);
				attachments.put(noteID,attJA);
				
				// Zips the note's folder NOTE_BASE_DIR/<id> into NOTE_BASE_DIR/<id>.zip on its own
				// thread, with the result reported to zipHandler.
				ZipUtil zipUtil = new ZipUtil(StaticUtil.NOTE_BASE_DIR
						+ File.separator + noteID, StaticUtil.NOTE_BASE_DIR
						+ File.separator + noteID + ".zip", zipHandler,threadSignal,
						0);
				zipUtil.start();
			}else{
				Log.e(TAG, String.format("note id %s could not found in DB!", noteID));
				// One note missing from the database stops the whole share. Later notes are not
				// queried or zipped, and the fields below are not built.
				return;
			}
		}
        
        // "model" is a JSON array of note rows, and "attachment" maps each note id to its
        // attachment rows.
        valueMap.put("model", JSON.toJSONString(notes));
        valueMap.put("attachment", JSON.toJSONString(attachments));
        
        fields = new ArrayList<MultiformUploader.FormField>();
        // The whole valueMap goes as one JSON text field under DATALIST; user info is sent again
        // as a separate field.
        fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text,
				StaticUtil.DATALIST, JSON.toJSONString(valueMap)));
		fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text,
				StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(this))));
	}
	
	/**
	 * Uploads only if no zip has failed and no other request is running; otherwise it does
	 * nothing.
	 */
	private void share() {
		if (isCanShare) {
			try {
				if (mRunner == null) {
					mRunner = new UploaderRunner<HashMap<String, Object>>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							showDialog(getString(R.string.isSharing));
						}

						@Override
						protected HashMap<String, Object> parse(
								Map<URI, HttpResponse> results) {
							// Only the first response is parsed into the result map.
							HttpResponse response = getFirstHttpResponse(results);
							return ResponseUtil.getResultMap(response);
						}

						@Override
						protected void onPostExecute(HashMap<String, Object> result) {
							// Success means String.valueOf(result.get("success")) is "1", so both
							// the number 1 and the string "1" count.
							if (result != null
									&& "1".equals(String.valueOf(result
											.get("success")))) {

								//删除分享的zip文件
								if(shareFiles!=null&&shareFiles.length>0){
									for(File shareFile:shareFiles){
										if (shareFile.exists()) {
											shareFile.delete();
										}
									}
								}
								
								Toast.makeText(ShareNoteActivity.this,
										getString(R.string.share_success),
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								// A null result means the request failed, so a generic network
								// error is shown; otherwise the server's "msg" is shown.
								String message = result == null ? getString(R.string.net_error)
										: String.valueOf(result.get("msg"));
								Toast.makeText(ShareNoteActivity.this, message,
										Toast.LENGTH_SHORT).show();
							}
							dismisDialog();
							// Clearing the runner lets the user try the share again.
							mRunner = null;
						}
					};
					mRunner.execute(new MultiformUploader(URI.create(HttpPaths.ADD_SHARES_URL),
							fields));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Message 0 means a zip failed, and message 1 means it succeeded with its path under
	 * "newzipfilepath". Both decrement the pending count, so share() runs once every note has
	 * reported. For example, with three notes and one failure the count goes 3, 2, 1, 0, but
	 * share() then does nothing because isCanShare is false.
	 */
	BaseActivity.MyHandler zipHandler = new BaseActivity.MyHandler(this) {

		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){//分享失败提示
				isCanShare = false;
				shareNoteTotalNum--;
				if(shareNoteTotalNum==0){
					share();
				}
			    Toast.makeText(ShareNoteActivity.this,
						"笔记压缩失败，分享失败", Toast.LENGTH_SHORT).show();
				return;
			}else if(msg.what==1){
				String newzipfilepath=msg.getData().getString("newzipfilepath");
				File newzipfile=new File(newzipfilepath);
				// Every zip uses the same field name, "notefiles", so the form carries one
				// repeated file field per note.
				fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.file,
						"notefiles", newzipfile));
				//记录压缩文件，分享成功后删除
				shareFiles[shareNoteNum++]=newzipfile;
				 shareNoteTotalNum--;
				if(shareNoteTotalNum==0){
					share();
				}
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_addnotepic:
			addNote();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 切换分享类别，选择分组或好友时从服务器获取列表
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Public needs no fetch. Group and friend re-fetch the list from the server each time they
		// are checked.
		switch (checkedId) {
		case R.id.to_public:
			shareType = "toPublic";
			break;
		case R.id.to_group:
			shareType = "toGroup";
			getInfoFromServer("group");
			break;
		case R.id.to_friend:
			shareType = "toFriend";
			getInfoFromServer("contact");
			break;

		default:
			break;
		}
	}

	/**
	 * friendType picks contact mode when it equals StaticUtil.FRIEND_CONTACT; any other value is
	 * treated as group mode.
	 */
	private void getInfoFromServer(final String friendType) {
		HttpConnectManager manager = new HttpConnectManager(this);
		if (manager.checkNetworkInfo()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
			
			// If another request is running, this fetch is skipped without any message.
			if(mRunner==null){
				mRunner = new UploaderRunner<HashMap<String, Object>>() {
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						return ResponseUtil.getResultMap(getFirstHttpResponse(results));
					};
					protected void onPostExecute(
							HashMap<String, Object> result) {
						if (result != null
								&& "1".equals(result.get("success").toString())) {
							usergroupList=JSON.parseArray(result.get("datalist").toString(), UserGroup.class);
							Iterator<UserGroup> it = usergroupList.iterator();
							while(it.hasNext()){
								UserGroup ug = it.next();
								// In contact mode, users from every group are added to userList.
								// In group mode, the group whose id equals "00000000" is removed
								// from the list.
								if(friendType.equals(StaticUtil.FRIEND_CONTACT))
									userList.addAll(ug.getUserlist());
								else if(ug.getGroupid().equals("00000000")){
									it.remove();
								}
							}
							showSelectDialog(friendType);
						} else {
							String message = result == null ? getString(R.string.net_error)
									: result.get("msg").toString();
							Toast.makeText(ShareNoteActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
						mRunner = null;
					};
				};
				mRunner.execute(new SimpleFormUploader(
						URI.create(HttpPaths.GET_CONTACTS_URL), JSON.toJSONString(map)));
			}
		} else {
			Toast.makeText(ShareNoteActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Contacts are given sort letters and sorted by pinyin before the dialog is shown; groups are
	 * shown in server order.
	 */
	private void showSelectDialog(String friendType) {
		if (friendType.equals(StaticUtil.FRIEND_CONTACT)) {//显示联系人
			filledData();
			// 根据a-z进行排序源数据
			Collections.sort(userList, pinyinComparator);
			selectContactsDialog = new SelectContactsDialog(
					ShareNoteActivity.this,
					getString(R.string.select_mem_user), userList,
					handler);
			selectContactsDialog.showDialog();
		} else {//显示分组
			selectGroupsDialog = new SelectGroupsDialog(
					ShareNoteActivity.this,
					getString(R.string.select_mem_group), usergroupList,handler);
			selectGroupsDialog.showDialog();
		}
		
	}

	/**
	 * 为好友列表设置排序首字母
	 */
	private void filledData() {
		// Takes the first letter of the pinyin of each username, e.g. "zhang..." gives "Z". A
		// first character that is not a letter A to Z gives "#".
		if (userList != null) {
			for (EUser user : userList) {
				// 汉字转换成拼音
				String pinyin = characterParser.getSelling(user.getUsername());
				String sortString = pinyin.substring(0, 1).toUpperCase();

				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					user.setSortLetters(sortString.toUpperCase());
				} else {
					user.setSortLetters("#");
				}
			}
		}
	}

	/**
	 * The selection dialogs send the chosen ids under "addUserids". Each message replaces
	 * receiveids rather than adding to it.
	 */
	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(this) {
		@Override
		public void handleMessage(android.os.Message msg) {
			receiveids = msg.getData().getString("addUserids");
		}
	};

	private void addNote() {
		Intent intent = new Intent(this, ShareNoteBookActivity.class);
		intent.putExtra("list", (Serializable) selectedNotes);
		// The current selection is passed along with request code 100. The result is matched on
		// result code in onActivityResult.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// This switches on the result code, not the request code. Only result code 100 updates the
		// selection; any other result leaves it as it was.
		switch (arg1) {
		case 100:
			infos.setVisibility(View.VISIBLE);
			infosIsNull.setVisibility(View.GONE);
			girdView.setVisibility(View.VISIBLE);
			selectedNotes = (List<String>) arg2
					.getSerializableExtra("selectedList");
			setAdapter();
			break;
		default:
			break;
		}
	}

	private void setAdapter() {
		if (!selectedNotes.isEmpty() || selectedNotes != null) {
			// Rebuilds the thumbnails from scratch. Each note uses its thumb.jpg if that file
			// exists, scaled through GetSuoLueBitmap with 60, and otherwise the default thumbnail
			// drawable.
			noteBitmap.removeAll(noteBitmap);
			for (String info : selectedNotes) {
				Bitmap bitmap;
				String filePath = StaticUtil.NOTE_BASE_DIR + "/" + info + "/"
						+ "thumb.jpg";
				File pngFile = new File(filePath);
				if (pngFile.exists()) {
					bitmap = GetSuoLueBitmap.getBitmapByPath(filePath, 60);
				} else {
					bitmap = readBitmap(R.drawable.thumbnail_pic);
				}
				noteBitmap.add(bitmap);
			}
			mAdapter = new IvNoteAdapter(this, noteBitmap, getResources());
			mAdapter.addEmptyImageListener(this);
			girdView.setAdapter(mAdapter);
		}
	}

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4; the purgeable flags allow the pixel data to be
	 * reclaimed under memory pressure.
	 */
	private Bitmap readBitmap(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 空图片点击后事件
	 */
	@Override
	public void onEmptyImageClick() {
		addNote();
	}

	/**
	 * The custom layout is set after show(), and the message view is looked up in it. The dialog
	 * is not cancelable, so back cannot dismiss it during the upload.
	 */
	private void showDialog(String msg) {
		dialog = new ProgressDialog(this);
		dialog.show();
		dialog.setContentView(R.layout.fragment_progress);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.custprogressmsg);
		tvMsg.setText(msg);
		dialog.setCancelable(false);
	}

	private void dismisDialog() {
		// Guards against dismissing before any dialog has been created.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
