/*
 * Shows a note that someone shared, fetched by its share id from the server. getData posts the
 * share id; parse reads the share, note, attachment list and download URL, then getFile downloads
 * the note archive and unzips it. If unzipping succeeded, onPostExecute calls showContent. That
 * starts DetailLoadTask on the unpacked files, and the handler puts the title, handwriting, scrawl
 * and photos into their views. Progress text reaches the progress dialog as handler message 1. The
 * scroll-bar drag and the bounds callbacks scroll the text, scrawl and photo layers to one shared
 * offset.
 */
package com.solvatro.iznote.action;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.AttachmentsAdapter;
import com.solvatro.iznote.dialog.ListAttachmentDialog;
import com.solvatro.iznote.entity.Attachment;
import com.solvatro.iznote.entity.AttachmentModel;
import com.solvatro.iznote.entity.Note;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.iosimpl.IOSRow;
import com.solvatro.iznote.iosimpl.LoadTask;
import com.solvatro.iznote.iosimpl.PhotoAttributes;
import com.solvatro.iznote.iosimpl.WordParseUtil;
import com.solvatro.iznote.iosimpl.ZipUtil;
import com.solvatro.iznote.util.DefaultSPHelper;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.ShareDetailDirHelper;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.NoteTextView;
import com.solvatro.iznote.util.HttpPaths;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewHelper;

import ecom.android.internal.util.FastMath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.peltevia.file.FileUtil;
import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.handwrite.parser.AParseTask.Level;
import org.peltevia.http.SimpleDownloader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.image.BitmapUtilities;
import org.peltevia.image.BitmapUtilities.ScalingLogic;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.scrawl.ScrawlView;
import org.peltevia.scrawl.ScrawlView.PaintType;
import org.peltevia.utils.DensityUtil;
import org.peltevia.utils.PathUtil;
import org.peltevia.utils.Util;
import org.peltevia.utils.VersionUtil;
import org.peltevia.views_transition.PhotoImageView;
import org.peltevia.views_transition.PhotoImageViewContainer;

import repack.org.apache.http.HttpResponse;

/**
 * Acts as its own touch, layout, bounds and click listener. These callbacks share maxHeight,
 * scrollBarMaxY and the scroll offsets of the three content layers.
 */
@SuppressLint("HandlerLeak") public class ShareDetailActivity extends BaseActivity implements
		OnTouchListener, OnGlobalLayoutListener, OnBoundsChangedListener,
		OnClickListener {

	private static final String TAG = ShareDetailActivity.class.getSimpleName();

	private PhotoImageViewContainer photoContainer;
	private NoteTextView tvContent;
	private TextView tv_contentm;
	private TextView tvTitle;
	private ScrawlView scrawl;
	private TextView tv_datatime;
	/**
	 * A draggable thumb. Its vertical range runs from scrollBarMinY, which is always 0, to
	 * scrollBarMaxY, which onGlobalLayout sets.
	 */
	private TextView scrollBar;
	private float scrollBarMinY;
	private float scrollBarMaxY;

	private ProgressDialog dialog;
	private Context ctx;

	private String notepath;
	/**
	 * Fraction of the content reached by the bottom of the visible view, capped at 1 in
	 * onBoundsChanged.
	 */
	private float scrollPercent;
	/**
	 * Largest bounds bottom reported by tvContent or scrawl; it only ever grows.
	 */
	private float maxHeight;

	private DetailLoadTask detailLoadTask;

	private ImageView iv_attchment;

	private Note mNote;

	private NoteShare mNoteShare;

	/**
	 * Photos are the entries of type 0 and are placed by loadPhotos; all other types go to the
	 * attachment dialog built in loadAttchment.
	 */
	private List<Attachment> mAttachments;
	private RichWordHelper rwHelper;

	private String mUrl;

	/**
	 * Total download length from onGetLenth; it is the divisor for the progress percentage.
	 */
	private long maxLength;

	private UploaderRunner<Void> uRunner;
	private ListAttachmentDialog attachmentDialog;

	/**
	 * Read from the "shareId" intent extra and sent to the server as "shareid".
	 */
	private String shareId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_detail);
		// init must run before setListener and getData, because they use the views and shareId
		// that it sets.
		setActionBar();
		init();
		setListener();
		getData();
	}

	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void init() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tv_datatime = (TextView) findViewById(R.id.tv_datatime);
		tvContent = (NoteTextView) findViewById(R.id.tv_content);
		tv_contentm = (TextView) findViewById(R.id.tv_contentm);
		tvContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		photoContainer = (PhotoImageViewContainer) findViewById(R.id.photoImageViewContainer);
		scrawl = (ScrawlView) findViewById(R.id.scrawl);
		scrollBar = (TextView) findViewById(R.id.scrollbar);
		iv_attchment = (ImageView) findViewById(R.id.iv_attchment);
		ctx = this;

		shareId = getIntent().getStringExtra("shareId");
		// The stored font size is a percentage of the hand-word height. For example, 80 with a
		// 90-pixel hand-word height gives 72 pixels.
		float fontSize = DefaultSPHelper.getFontSize() / 100.0F;
		fontSize *= getHandWordHeight();
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	private float getHandWordHeight() {
		return DensityUtil.dip2px(ctx, 30);
	}

	private void setListener() {
		tvContent.addBoundsLisener(this);
		scrawl.addBoundsLisener(this);
		tvContent.setOnTouchListener(this);
		tv_contentm.setOnTouchListener(this);
		iv_attchment.setOnClickListener(this);
		// Every layout pass of the container recomputes the thumb's range in onGlobalLayout.
		ViewTreeObserver vto = findViewById(R.id.frameLayoutContainer)
				.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);

		scrollBar.setOnTouchListener(this);
		// Keeps the thumb drawn above the stacked content layers.
		scrollBar.bringToFront();
	}

	private void getData() {
		uRunner = new UploaderRunner<Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog();
			}

			@Override
			protected Void parse(Map<URI, HttpResponse> results) {
				HashMap<String, Object> map = ResponseUtil
						.getResultMap(getFirstHttpResponse(results));
				if (map != null
						&& "1".equals(map.get("success").toString())) {
					try {
						handler.obtainMessage(1, "获取服务器数据成功").sendToTarget();
						HashMap detail = JSON.parseArray(
								map.get("datalist").toString(),
								HashMap.class).get(0);
						mNoteShare = JSON.parseObject(detail.get("share").toString(),
								NoteShare.class);
						mNote = JSON.parseObject(detail.get("note").toString(),
								Note.class);
						mAttachments = JSON.parseArray(detail.get("attachment")
								.toString(), Attachment.class);
						mUrl = detail.get("url").toString();
						handler.obtainMessage(1, "开始从服务器下载笔记内容" ).sendToTarget();
						// The download runs inside parse, so it has finished by the time
						// onPostExecute checks isLoadSuccess.
						getFile();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (map != null) {
					String msg = map.get("msg").toString();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// isLoadSuccess is true only if getFile unzipped the archive.
				if (isLoadSuccess)
				{
					handler.obtainMessage(1, "正在加载笔记内容" ).sendToTarget();
					showContent();
				}
				else
				{
					dismisDialog();
					Toast.makeText(ctx, "笔记加载失败", Toast.LENGTH_SHORT).show();
				}
				
			}

		};

		HashMap<String, Object> map = new HashMap<String, Object>();
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("shareid", shareId);
		list.add(valueMap);
		// The list is serialized to a string and placed under DATALIST, and the whole map is then
		// serialized again. For example, shareId "abc" gives an object whose DATALIST value is the
		// string [{"shareid":"abc"}].
		map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
		uRunner.execute(new SimpleFormUploader(URI.create(
				HttpPaths.GET_SHARE_URL), JSON.toJSONString(map)));

	}

	/**
	 * Set only by getFile after a successful unzip.
	 */
	private boolean isLoadSuccess = false;
	private void getFile() {

		OutputStream os = null;
		InputStream in = null;
		try {
			// The archive goes to the private file down.tmp, which each load overwrites, and is
			// then reopened for reading so it can be unzipped.
			os = openFileOutput("down.tmp", Context.MODE_PRIVATE);
			SimpleDownloader.downloadUrlToStream(mUrl, os,
					new SimpleDownloader.DownloadProgress() {

						@Override
						public void onGetLenth(long contentLenth) {
							maxLength = contentLenth;
						}

						@Override
						public void curDownLenth(long downLenth) {
							// Progress as a percentage of maxLength with two decimals; 512 of 2048
							// bytes shows 25.00 %.
							String msg = "下载笔记"
									+ mNote.getTitle()
									+ "----"
									+String.format("进度: %.2f %%",
											((float) downLenth) / maxLength * 100);
							handler.obtainMessage(1, msg).sendToTarget();
						}
					});

			in = openFileInput("down.tmp");
			// The note's directory is created before unzipping. The result of unzip alone decides
			// isLoadSuccess.
			ShareDetailDirHelper.createDir(mNote.getNoteid());
			if (ZipUtil.unzip(in,ShareDetailDirHelper.getBaseDir()))
			{
				isLoadSuccess = true;
				handler.obtainMessage(1, "下载笔记内容成功"  ).sendToTarget();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes both streams whether the download succeeded or failed.
			Util.closeQuitely(os, in);
		}

	}

	private void showContent() {
		// All later file reads use this directory: note.json, scrawl, photos and attachment paths.
		notepath = StaticUtil.NOTE_BASE_DIR + File.separator + "sharecache"
				+ File.separator + mNote.getNoteid();
		detailLoadTask = new DetailLoadTask();
		detailLoadTask.init(ctx, mNote.getNoteid(), notepath, handler, null,
				null);
		detailLoadTask.execute();
		loadAttchment();
	}

	private void loadAttchment() {
		List<AttachmentModel> result = new ArrayList<AttachmentModel>();
		// Collects every attachment that is not a photo. Each "audio/" or "video/" segment is
		// removed to form the display name, so "audio/rec1.amr" is listed as rec1.amr with the
		// path notepath/audio/rec1.amr.
		for (Attachment att : mAttachments) {
			if (att.getType() != 0) {
				AttachmentModel model = new AttachmentModel();
				model.attachmentName = att.getUri().replaceAll(
						"(audio\\/|video\\/)", "");
				model.attachmentPath = notepath + File.separator + att.getUri();
				model.type = String.valueOf(att.getType());
				model.truePath = att.getUri();
				result.add(model);
			}
		}
		// The dialog is built only when there is at least one attachment; onClick checks for null
		// before showing it.
		if (result != null && result.size() > 0) {
			iv_attchment.setVisibility(View.VISIBLE);
			AttachmentsAdapter adapter = new AttachmentsAdapter(ctx, result,
					false,null,null);
			attachmentDialog = new ListAttachmentDialog(ctx, "查看附件",
					adapter);
		}
	}

	private void showDialog() {
		dialog = new ProgressDialog(ctx);
		// Cancelling the progress dialog cancels the request and closes the activity.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				uRunner.cancel(true);
				finish();
			}
		});
		dialog.show();
		dialog.setContentView(R.layout.fragment_progress);
		// tvMsg can be looked up only after the custom content view is set. setDialogText does
		// nothing until then.
		tvMsg = (TextView) dialog.findViewById(R.id.custprogressmsg);
		tvMsg.setText("正在连接服务器");
	}

	// Receives progress text and the loaded note parts (title, text, scrawl, photos).
	private Handler handler = new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			// Messages without an object are ignored.
			if (msg == null || msg.obj == null)
				return;
			switch (msg.what) {
			case 1:
				setDialogText((String) msg.obj);
				break;
			// The title message is "title,createtime". It is split at the last comma, so "a,b,c"
			// gives the title "a,b". The time part must have at least 10 characters, because its
			// first 10 are shown.
			case LoadTask.TITLE_LOAD_FINISH:
				String noteMsg = String.valueOf(msg.obj);
				tvTitle.setText(noteMsg.substring(0, noteMsg.lastIndexOf(",")));
				tv_datatime.setText(noteMsg.substring(
						noteMsg.lastIndexOf(",") + 1).substring(0, 10));
				Log.d(TAG, String.format("load Thread name %s, id %d", Thread
						.currentThread().getName(), Thread.currentThread()
						.getId()));
				break;
			case LoadTask.HANDWORD_LOAD_FINISH:

				rwHelper = (RichWordHelper) msg.obj;
				tvContent.setText(rwHelper.getSpanStr());
				// Appends six blank lines, so the text ends up taller than its content.
				tvContent.append("\n\n\n\n\n\n");
				break;
			case LoadTask.SCRAWL_LOAD_FINISH:
				@SuppressWarnings("unchecked")
				Stack<ScrawlRecord> records = (Stack<ScrawlRecord>) msg.obj;
				scrawl.fillScrawlRecords(records);
				break;
			case LoadTask.PHOTO_LOAD_FINISH:
				@SuppressWarnings("unchecked")
				List<PhotoAttributes> result = (List<PhotoAttributes>) msg.obj;
				// Photos whose display rect has zero or negative width or height are skipped. Each
				// other photo is cropped to its rect size and placed at the rect's left and top.
				// Before Honeycomb, ViewHelper sets the position.
				for (PhotoAttributes pa : result) {
					String uri = pa.getUri();
					String id = pa.getUuid();
					Rect displayRect = pa.getDisplayRect();
					int tagWidth = displayRect.width();
					int tagHeight = displayRect.height();
					int x = displayRect.left;
					int y = displayRect.top;
					if (tagWidth <= 0 || tagHeight <= 0) {
						continue;
					}
					Bitmap bm = BitmapUtilities.resizeBitmap(notepath
							+ File.separator + uri, null, tagWidth, tagHeight,
							ScalingLogic.CROP, false);
					PhotoImageView photo = new PhotoImageView(ctx);
					photo.setPhotoFlag(id);
					photo.setPhotoName(uri);
					if (VersionUtil.hasHoneycomb()) {
						photo.setX(x);
						photo.setY(y);
					} else {
						ViewHelper.setX(photo, x);
						ViewHelper.setY(photo, y);
					}
					float scale = 1;
					// Scale is fixed at 1. Photo bounds are the text view's width and an unlimited
					// height.
					photo.init(ctx, bm, scale, x, y, tvContent.getWidth(),
							Integer.MAX_VALUE);
					photoContainer.addView(photo);
				}
				break;
			case LoadTask.ALL_FINISH:
				// Closes the load task and hides the progress dialog once every part has loaded.
				detailLoadTask.finish();
				dismisDialog();
				break;
			default:
				break;
			}
		}
	};

	TextView tvMsg;

	private void setDialogText(String msg) {
		if (tvMsg != null) {
			tvMsg.setText(msg);
		}
	}

	private void dismisDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The thumb moves only after the finger has travelled more than this many pixels.
	 */
	protected final float MIN_DRAG_DISTANCE = 10;
	private boolean scrollBarOnTouch = false;
	private float downX = 0, downY = 0;

	@SuppressLint("NewApi") @Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		int action = event.getAction();
		if (id == R.id.scrollbar) {
			if (action == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
				scrollBarOnTouch = true;
			}
			else if (MotionEvent.ACTION_MOVE == action) {
				// event.getY is relative to the thumb, which moves with the finger, so this
				// difference is the finger's offset from where it grabbed the thumb.
				float moveY = event.getY() - downY;
				if (Math.abs(moveY) > MIN_DRAG_DISTANCE) {
					if (VersionUtil.hasHoneycomb()) {
						float y = scrollBar.getY() + moveY;
						if (y < scrollBarMinY) {
							y = scrollBarMinY;
						} else if (y > scrollBarMaxY) {
							y = scrollBarMaxY;
						}
						scrollBar.setY(y);
						// The thumb position maps onto the scrollable range. With scrollBarMaxY
						// 400, y 200, maxHeight 3000 and a view height of 1000, toY is 1000. The
						// value is clamped to 0 when the content is shorter than the view.
						int toY = Math.round(y / (scrollBarMaxY)
								* (maxHeight - tvContent.getHeight()));
						if (toY < 0)
							toY = 0;
						// All three layers get the same offset so handwriting, scrawl and photos
						// stay aligned.
						tvContent.scrollTo(0, toY);
						scrawl.scrollTo(0, toY);
						photoContainer.scrollTo(0, toY);
					}
				}
			} else if (MotionEvent.ACTION_UP == action) {
				scrollBarOnTouch = false;
			}
		}
		// Every touch on the thumb, tvContent and tv_contentm is consumed here.
		return true;
	}

	@Override
	public void onGlobalLayout() {
		scrollBarMinY = 0;
		if (tvContent != null && scrollBar != null) {
			// The thumb can travel down until its bottom meets the bottom of the text view.
			scrollBarMaxY = tvContent.getHeight() - scrollBar.getHeight();
		}
		if (scrollBar != null) {
			scrollBar.bringToFront();
		}
	}

	@SuppressLint("NewApi") @Override
	public void onBoundsChanged(View v, RectF bounds) {
		// For example, scrollY 0, height 1000 and maxHeight 3000 give a scrollPercent of about
		// 0.333. The thumb then moves to a third of scrollBarMaxY, and toY becomes round(0.333 ×
		// 2000) = 667.
		maxHeight = Math.max(bounds.bottom, maxHeight);
		scrollPercent = (v.getScrollY() + v.getHeight()) / maxHeight;
		if (scrollPercent > 1) {
			scrollPercent = 1;
		}
		float y = scrollPercent * scrollBarMaxY;
		// Only tvContent's bounds move the thumb and the layers; scrawl's bounds only raise
		// maxHeight.
		if (v.getId() == R.id.tv_content) {
			if (VersionUtil.hasHoneycomb()) {
				if(y<0){
					y=0;
				}else if(y>scrollBarMaxY){
					y=scrollBarMaxY;
				}
				scrollBar.setY(y);
			}
			int toY = Math.round(scrollPercent
					* (maxHeight - tvContent.getHeight()));
			if (toY < 0)
				toY = 0;
			tvContent.scrollTo(0, toY);
			scrawl.scrollTo(0, toY);
			photoContainer.scrollTo(0, toY);
		}
	}

	/**
	 * Overrides the loaders to read from the activity's notepath and mAttachments; the noteId and
	 * basepath arguments are ignored.
	 */
	public class DetailLoadTask extends LoadTask {

		@Override
		protected RichWordHelper loadHandWord(Context ctx, String noteId,
				final String basepath, Handler handler, Level level) {
			// If note.json is missing, the method returns null. Otherwise each row uses its own
			// text, or the contents of the file at row.uri if that file exists (empty if
			// unreadable). The content is parsed at tvContent's line height. Rows that parse to
			// null are dropped.
			RichWordHelper helper = new RichWordHelper();
			FileReader reader;
			try {
				reader = new FileReader(new File(notepath + File.separator
						+ "note.json"));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
			java.lang.reflect.Type typeToken = new TypeToken<ArrayList<IOSRow>>() {
			}.getType();
			ArrayList<IOSRow> rows = new Gson().fromJson(reader, typeToken);
			if (rows != null) {
				for (IOSRow row : rows) {
					File handWord = new File(notepath + File.separator
							+ row.uri);
					String content = row.text;
					if (handWord.exists() && handWord.isFile()) {
						StringBuffer fContent = FileUtil.loadTinyFile(handWord
								.toString());
						if (fContent == null)
							content = "";
						else
							content = fContent.toString();
					}
					Word word = WordParseUtil.parse(content,
							tvContent.getLineHeight(), null, row.isPic, Level.FATEST,null);
					if (word != null)
						helper.add(word);
				}
				return helper;
			}
			return helper;
		}

		@Override
		protected Object loadScrawl(Context ctx, String noteId, String basepath) {
			// The scrawl file is a JSON array of rows: color, width, a point string and an
			// optional paint type. Braces, quotes and brackets are stripped from the points, which
			// are then split on commas. A missing type falls back to NORMAL. Any failure returns
			// the records parsed so far.
			Stack<ScrawlRecord> result = new Stack<ScrawlRecord>();
			try {

				StringBuffer sb = FileUtil.loadTinyFile(notepath
						+ File.separator + "scrawl");
				JSONArray ja = JSON.parseArray(sb.toString());
				for (int i = 0; i < ja.size(); i++) {

					JSONArray row = (JSONArray) ja.get(i);
					String color = row.getString(0);
					Float width = null;
					String strType = null;
					width = row.getFloat(1);
					Path path = PathUtil.pointsToPath(
							row.getString(2).replaceAll("\\{|\"|\\}|\\[|\\]",
									""), ",");
					try {
						strType = row.getString(3);
					} catch (Exception e) {
						Log.v(TAG, String.format("paintType %s ", strType));
					}
					PaintType type = PaintType.NORMAL;
					if (strType != null) {
						type = PaintType.valueOf(PaintType.class, strType);
					}
					ScrawlRecord sr = new ScrawlRecord(color, width, type,
							path, null);
					result.push(sr);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected Object loadPhotos(Context ctx, String noteId,
				String basepath, Handler handler) {
			List<PhotoAttributes> result = new ArrayList<PhotoAttributes>();
			for (Attachment att : mAttachments) {
				if (att.getType() == 0) {
					String id = att.getAttachid();
					String uri = att.getUri();
					float x = att.getLocationX();
					float y = att.getLocationY();
					// These hold the right and bottom edges, not sizes, because Rect takes left,
					// top, right, bottom. For example, x 10 with a tag width of 100 gives a right
					// edge of 110.
					float tagWidth = x + att.getTagWidth();
					float tagHeight = y + att.getTagHeight();
					int canvasWidth = att.getCanvasWidth();
					int canvasHeight = att.getCanvasHeight();
					PhotoAttributes attr = new PhotoAttributes();
					attr.setUri(uri);
					attr.setUuid(id);
					attr.setDisplayRect(new Rect(FastMath.round(x),
							FastMath.round(y), FastMath.round(tagWidth),
							FastMath.round(tagHeight)));
					// The original canvas size, kept beside the display rect.
					attr.setViewRect(new Rect(0, 0, canvasWidth, canvasHeight));
					result.add(attr);
				}
			}
			return result;
		}

		@Override
		protected String loadTitle(Context ctx, String noteId, String basepath) {
			// The comma-joined form that the handler splits at its last comma.
			return mNote.getTitle() + "," + mNote.getCreatetime();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_attchment:
			// Null when the note has no attachment of a non-zero type.
			if (attachmentDialog != null) {
				attachmentDialog.showDialog();
			}
			break;
		default:
			break;
		}
	}
}
