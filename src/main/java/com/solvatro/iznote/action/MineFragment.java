/*
 * Profile screen that shows the current user's name, location and head image, lets a logged-in
 * user change them or log out, and sends a visitor to login. Displayed values come from a shared
 * preferences file and the user loaded through CommonUtil, and are refreshed in onResume. A new
 * head image goes through selectImage, then onActivityResult for a camera shot or gallery pick,
 * then a square crop into head.jpg, then uploadImage, whose returned URL is stored and loaded with
 * Glide. A location edit comes back through the handler, is saved locally and is posted by
 * updSerAddress. Both uploads share mRunner, so only one request runs at a time.
 */
package com.solvatro.iznote.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.CircleImageView;
import com.solvatro.iznote.util.HttpPaths;

import ecom.android.camera.CropImage;
import ecom.android.camera.IntentBuilder;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.http.FormUploader;
import org.peltevia.http.MultiformUploader;
import org.peltevia.http.MultiformUploader.FiledType;
import org.peltevia.http.MultiformUploader.FormField;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.utils.Util;

import repack.org.apache.http.HttpResponse;

/**
 * Serves as the click listener for all its tappable views; onClick dispatches on the view id.
 */
public class MineFragment extends Fragment implements View.OnClickListener {
	// 上次登录的对象
	private EUser loginUser;
	// 整个标题部分
	private View headTitle;
	// 设置
	private TextView mine_name, mine_repwdtv, mine_settingtv, location,
			tv_login;
	// 浏览历史记录
	private RelativeLayout mine_historyrl, mine_location;
	private ImageView theme;
	private CircleImageView headImg;
	/**
	 * Head image URL last read from preferences in onResume; when empty, the default drawable is
	 * shown.
	 */
	private String headImageUrl;
	/**
	 * Opened in initView from the file named by R.string.preferences_file_key; holds the name,
	 * location and head image URL shown here.
	 */
	private SharedPreferences sp;

	// 头像处理
	protected static final String HEAD_TMP_FILENAME = "head.tmp.jpg";
	/**
	 * Name of the cropped file that the crop screen writes and uploadImage sends;
	 * HEAD_TMP_FILENAME holds the raw camera shot before cropping.
	 */
	private static final String HEAD_IMG_THUMBNAIL = "head.jpg";
	/**
	 * Request codes for startActivityForResult; they must differ so onActivityResult can tell
	 * camera, gallery and crop results apart.
	 */
	protected static final int GET_HEADIMG_VIA_CAMERA = 10000;
	protected static final int GET_HEAD_IMAGE_FILE_PHOTO = 10003;
	private static final int CROP_HEAD_IMG = 20000;
	/**
	 * Used as both crop width and height, so the head image is square, 600 by 600.
	 */
	public static final int HEAD_IMG_WIDTH = 600;
	/**
	 * Default cropped head image outline color
	 */
	private static final int CROP_OUTLINE_COLOR = 0XFF03A9F4;
	/**
	 * Non-null while an address or head image request is running; each onPostExecute sets it back
	 * to null, and a request started meanwhile only shows a wait message.
	 */
	private UploaderRunner<HashMap<String, Object>> mRunner;

	/**
	 * Empty public constructor, which the framework needs to recreate the fragment.
	 */
	public MineFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up and listeners attached once per view creation; the values shown are
		// refreshed again in onResume.
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		initView(view);
		setListener();
		return view;
	}

	/**
	 * Preferences and user are read first because the login label and name depend on them; the
	 * head image is not loaded here but in onResume, which follows.
	 */
	private void initView(View view) {
		sp = getActivity().getSharedPreferences(
				getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
		loginUser = CommonUtil.getUser(getActivity());
		// findviewbyid
		headTitle = view.findViewById(R.id.headTitle);
		mine_repwdtv = (TextView) view.findViewById(R.id.mine_repwdtv);
		mine_settingtv = (TextView) view.findViewById(R.id.mine_settingtv);
		mine_historyrl = (RelativeLayout) view.findViewById(R.id.mine_historyrl);
		mine_location = (RelativeLayout) view.findViewById(R.id.mine_location);
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		// A visitor sees the login label; any other user sees the back_arrow string, and tapping
		// it logs out.
		if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
			tv_login.setText(getString(R.string.mine_login));
		} else {
			tv_login.setText(getString(R.string.back_arrow));
		}
		location = (TextView) view.findViewById(R.id.location);
		mine_name = (TextView) view.findViewById(R.id.mine_name);
		mine_name.setText(sp.getString(StaticUtil.USER_NAME, ""));
		location.setText(sp.getString(StaticUtil.USER_LOCATION, ""));
		theme = (ImageView) view.findViewById(R.id.theme);
		headImg = (CircleImageView) view.findViewById(R.id.headImg);

	}

	private void setListener() {
		mine_repwdtv.setOnClickListener(this);
		mine_settingtv.setOnClickListener(this);
		mine_historyrl.setOnClickListener(this);
		mine_location.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		theme.setOnClickListener(this);
		headImg.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the user and preferences on every return, since screens started from here, such
		// as login, may have changed them.
		loginUser = CommonUtil.getUser(getActivity());
		if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
			tv_login.setText(getString(R.string.mine_login));
		} else {
			tv_login.setText(getString(R.string.back_arrow));
		}
		mine_name.setText(sp.getString(StaticUtil.USER_NAME, ""));
		location.setText(sp.getString(StaticUtil.USER_LOCATION, ""));
		headImageUrl = sp.getString(StaticUtil.USER_HEADIMAGE_URL, "");
		// An empty URL, also the default when the key is absent, falls back to the default
		// drawable instead of asking Glide to load nothing.
		if (!TextUtils.isEmpty(headImageUrl)) {
			Glide.with(getActivity())
					.load(headImageUrl)
					.placeholder(R.drawable.firend_circle_default_head)
					.into(headImg);
		} else {
			// 设置默认头像
			headImg.setImageResource(R.drawable.firend_circle_default_head);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Util.releaseResource(headTitle);
		// Drops the reference to the destroyed view hierarchy; initView assigns it again when the
		// view is recreated.
		headTitle = null;
	}



	@Override
	public void onClick(View v) {
		// Head image, password reset and location edits need a logged-in user, so a visitor gets
		// the login screen or a no_login toast; history and settings open for anyone.
		switch (v.getId()) {
		case R.id.headImg:
			if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				selectImage();
			}
			break;
		case R.id.mine_repwdtv:
			if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(getActivity(), R.string.no_login,
						Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(getActivity(), ResetPwdActivity.class));
			}
			break;
		case R.id.mine_location:
			if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(getActivity(), R.string.no_login,
						Toast.LENGTH_SHORT).show();
			} else {
				// Passes handler and the number 21; the handler field acts only on messages whose
				// what is 21.
				EditTextDialog dialog = new EditTextDialog(
						getActivity(),
						getString(R.string.change_location),
						getString(R.string.change_location_hint),
						true,
						false, 21, handler );
				dialog.showDialog();
			}
			break;
		case R.id.mine_historyrl:
			startActivity(new Intent(getActivity(), HistoryListActivity.class));
			break;
		case R.id.mine_settingtv:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.tv_login:
			if (loginUser.getUsername().equals(StaticUtil.USER_VISITOR)) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				// Logout deletes the stored user through the content provider, reloads loginUser
				// so later clicks test the user left after the delete, and removes the cached head
				// URL and location so onResume shows defaults.
				getActivity().getContentResolver().delete(
						IZNoteProvide.DELETE_USER_URI, null,
						null);
				loginUser = CommonUtil.getUser(getActivity());
				mine_name.setText(sp.getString(StaticUtil.USER_NAME, ""));
				location.setText("");
				tv_login.setText(getString(R.string.mine_login));
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(StaticUtil.USER_HEADIMAGE_URL);
				editor.remove(StaticUtil.USER_LOCATION);
				editor.commit();
				headImg.setImageResource(R.drawable.firend_circle_default_head);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * 弹出对话框
	 */
	private void selectImage() {
		// Item 0 of change_headimage starts the camera, item 1 the image picker; any other index
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.change_head_img));
		builder.setItems(
				getResources().getStringArray(R.array.change_headimage),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The camera is told to write its full image into HEAD_TMP_FILENAME
							// through EXTRA_OUTPUT, so its result intent is not read later;
							// without mounted external storage the camera is not started.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								try {
									Intent intent = new Intent();
									intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra("orientation", 0);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(getTmpFile(
													getActivity(),
													HEAD_TMP_FILENAME)));
									startActivityForResult(intent,
											GET_HEADIMG_VIA_CAMERA);
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getActivity(), "没有存储目录",
											Toast.LENGTH_LONG).show();
								}

							} else {
								Toast.makeText(getActivity(), "没有存储卡",
										Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
							break;
						case 1:
							Intent pickIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							pickIntent.setType("image/*");
							startActivityForResult(pickIntent,
									GET_HEAD_IMAGE_FILE_PHOTO);
							dialog.dismiss();
							break;
						default:
							dialog.dismiss();
							break;
						}
					}

				});
		builder.show();
	}

	private File getTmpFile(Context context, String fileName) {
		// Files go under NOTE_BASE_DIR/cache/<userid>; for userid 42 the crop lands in
		// NOTE_BASE_DIR/cache/42/head.jpg, and with no user the empty id puts files straight in
		// the cache folder. Missing folders are created on each call.
		String userId = loginUser == null ? "" : loginUser.getUserid();
		String ITEM_DIR = StaticUtil.NOTE_BASE_DIR + File.separator + "cache"
				+ File.separator + userId;
		File dir = new File(ITEM_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, fileName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("debug", "MineActivity onActivityResult");
		// Results other than RESULT_OK, such as a cancelled camera, picker or crop, are ignored.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
			case GET_HEADIMG_VIA_CAMERA:
			case GET_HEAD_IMAGE_FILE_PHOTO:
				Uri headSrcImg;
				// The camera result is the temp file it was told to write; a picked image is
				// resolved from the returned content URI.
				if (requestCode == GET_HEADIMG_VIA_CAMERA) {
					headSrcImg = Uri.fromFile(getTmpFile(getActivity(),
							HEAD_TMP_FILENAME));
				} else {
					Uri uri = data.getData();
					Cursor cursor = getActivity().managedQuery(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					// A null cursor or missing DATA column gives index -1, and an empty cursor
					// fails moveToFirst; each leaves path null.
					int column_index = cursor == null ? -1 : cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					String path = column_index != -1 && cursor.moveToFirst() ? cursor
							.getString(column_index) : null;
					// 没有文件路径的内容地址（文档选择器、云端）由裁剪界面直接读取
					headSrcImg = path == null ? uri : Uri.fromFile(new File(path));
				}
				// Whichever the source, the crop writes a HEAD_IMG_WIDTH square into head.jpg with
				// the given outline colour, and its result comes back as CROP_HEAD_IMG.
				Uri headCroppedImg = Uri.fromFile(getTmpFile(getActivity(),
						HEAD_IMG_THUMBNAIL));
				IntentBuilder headCropImg = new IntentBuilder(HEAD_IMG_WIDTH,
						HEAD_IMG_WIDTH, headCroppedImg);
				headCropImg.setOutlineColor(CROP_OUTLINE_COLOR);
				headCropImg.setSourceImage(headSrcImg);
				startActivityForResult(
						headCropImg.getIntent(getActivity(), CropImage.class),
						CROP_HEAD_IMG);
				break;
			case CROP_HEAD_IMG:
				// The raw camera shot is not needed once the crop exists; after a gallery pick
				// this file may not exist, and delete then just returns false.
				getTmpFile(getActivity(), HEAD_TMP_FILENAME).delete();
				uploadImage();
				break;
			default:
				break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Created with the fragment; receives the text entered in the location dialog.
	 */
	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(getActivity()) {
		@Override
		public void handleMessage(Message msg) {
			// The new location is shown and saved locally before the server call, so it stays even
			// if that call fails.
			if (msg.what == 21) {
				String locationString = msg.getData().getString("content");
				location.setText(locationString);
				// 修改地址缓存
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(StaticUtil.USER_LOCATION, locationString);
				editor.commit();
				// 更新服务器端地址
				updSerAddress();
			}
		}
	};
	/**
	 * 更新服务器端地址
	 */
	private void updSerAddress() {
		// The address is read back from the TextView the handler just set; the user JSON is put in
		// the map as a string and the map serialized again, so USERINFO reaches the server as a
		// JSON string inside the outer object.
		HashMap<String, Object> map = new HashMap<>();
		try {
			loginUser.setAddress(location.getText().toString());
			map.put(StaticUtil.USERINFO, JSON.toJSONString(loginUser));
			if (mRunner == null) {
				mRunner = new UploaderRunner<HashMap<String, Object>>() {
					@Override
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						HttpResponse response = getFirstHttpResponse(results);
						return ResponseUtil.getResultMap(response);
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {
						// With no attached activity no toast can be shown; the location is already
						// in preferences.
						if (getActivity() == null) {
							// 已离开界面，不再提示（地区已存在本地）
						} else if (result != null
								&& result.get("success").toString().equals("1")) {
							Toast.makeText(getActivity(),
									getString(R.string.reset_address),
									Toast.LENGTH_SHORT).show();
						} else {
							// A null result gives a fixed failure text; otherwise the server's msg
							// entry is shown.
							String message = result == null ? "地区修改失败"
									: result.get("msg").toString();
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
						// Cleared last, so a new request can start only after this reply is
						// handled.
						mRunner = null;
					}
				};
				mRunner.execute(new FormUploader[] { new SimpleFormUploader(
						URI.create(HttpPaths.UPD_ADDRESS_URL),
						JSON.toJSONString(map)) });
			} else {
				Toast.makeText(getActivity(), "正在处理，请稍候~", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "地区修改失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void uploadImage() {
		List<FormField> fields = new ArrayList<>();
		// Three multipart parts: the cropped head.jpg as file, a DATALIST JSON holding TYPE 0, and
		// the current user as USERINFO JSON.
		fields.add(new FormField(FiledType.file, "file", getTmpFile(
				getActivity(), HEAD_IMG_THUMBNAIL), "image/jpg"));
		HashMap<String, Object> valueMap = new HashMap<>();
		valueMap.put(StaticUtil.TYPE, 0);
		fields.add(new FormField(FiledType.text, StaticUtil.DATALIST, JSON
				.toJSONString(valueMap)));
		fields.add(new FormField(FiledType.text, StaticUtil.USERINFO, JSON
				.toJSONString(loginUser)));
		try {
			if (mRunner == null) {
				mRunner = new UploaderRunner<HashMap<String, Object>>() {
					@Override
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						return ResponseUtil.getResultMap(getFirstHttpResponse(results));
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {
						// String.valueOf turns a missing success entry into "null", so such a
						// result takes the failure branch instead of throwing.
						if (result != null
								&& "1".equals(String
										.valueOf(result.get("success")))) {
							// datalist is a JSON array; only the first entry's url is used.
							List<HashMap> list = JSON.parseArray(
									result.get("datalist").toString(),
									HashMap.class);
							String url = list.get(0).get("url").toString();
							// 头像图片地址存本地
							sp.edit()
									.putString(StaticUtil.USER_HEADIMAGE_URL,
											url).commit();
							if (getActivity() == null) {
								// 已离开界面：回到界面时 onResume 按存下的地址显示头像
								mRunner = null;
								return;
							}
							// 更新头像
							if (!TextUtils.isEmpty(url)) {
								Glide.with(getActivity())
										.load(url)
										.placeholder(R.drawable.firend_circle_default_head)
										.into(headImg);
							} else {
								// 设置默认头像
								headImg.setImageResource(R.drawable.firend_circle_default_head);
							}
							Toast.makeText(getActivity(), "操作成功",
									Toast.LENGTH_SHORT).show();
						} else if (getActivity() != null) {
							// Reached only with an attached activity; a failure after the screen
							// was left is dropped silently.
							String message = result == null ? "操作失败"
									: String.valueOf(result.get("msg"));
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
						// Clears the runner on every path except the early return above, which
						// clears it itself.
						mRunner = null;
					}

				};
				mRunner.execute(new FormUploader[] { new MultiformUploader(
						URI.create(HttpPaths.UPD_HEADIMG_URL),
						fields) });
			} else {
				Toast.makeText(getActivity(), "正在处理，请稍候~", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			// An exception while building or starting the request only logs and shows a failure
			// toast.
			e.printStackTrace();
			Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
		}
	}

}
