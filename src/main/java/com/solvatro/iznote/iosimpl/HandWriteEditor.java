/*
 * Runs a note editor fragment that keeps a NoteEditText of typed and handwritten words in step
 * with a scrawl layer, a photo layer and attachment records. Input comes from the handwriting pad
 * (recognised words arrive in onParseFinish), the soft keyboard, the button bar's key events and
 * activity results for photos, video, audio and files, and ContentWatcher mirrors each text change
 * into rwHelper so the word list matches the text. Loading runs through LoadTask, whose messages
 * on LoadHandler fill the title, text, scrawl and photos and finally set loadFinishedFlag. Saving
 * goes through doSaveAction, which writes only after loading and only when contentChanged is set,
 * and reports back through Savehandler. The scroll position is shared by the text, scrawl, photo
 * layer and draggable scrollBar through maxHeight, scrollPercent and scrollBarMaxY.
 */
package com.solvatro.iznote.iosimpl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capricorn.ArcMenu;
import com.capricorn.RayMenu;
import com.solvatro.iznote.R;
import com.solvatro.iznote.action.FileManagementActivity;
import com.solvatro.iznote.action.NoteInfoActivity;
import com.solvatro.iznote.action.NoteInfoListActivity;
import com.solvatro.iznote.dialog.AddAttachmentDialog;
import com.solvatro.iznote.dialog.NoteTextDialog;
import com.solvatro.iznote.dialog.RecordDialog;
import com.solvatro.iznote.dialog.ReminderDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.DefaultSPHelper;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.AudioRecordView;
import com.nineoldandroids.view.ViewHelper;

import ecom.android.camera.IntentBuilder;
import ecom.android.camera.SelectPictureActivity;

import ejava.util.UUID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.peltevia.animation.Animations;
import org.peltevia.dialog.ColorPickerDialog;
import org.peltevia.handwrite.HWType;
import org.peltevia.handwrite.LineType;
import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.handwrite.mode.AHandwriter;
import org.peltevia.handwrite.mode.FourPatchHandWriter;
import org.peltevia.handwrite.mode.FullScreenHandWriter;
import org.peltevia.handwrite.mode.NinePatchHandWriter;
import org.peltevia.handwrite.mode.TrilineHandWriter;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.image.BitmapUtilities;
import org.peltevia.richword.HandWriteWord;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.scrawl.ScrawlView;
import org.peltevia.utils.ChangeUtil;
import org.peltevia.utils.DensityUtil;
import org.peltevia.utils.RepeatListener;
import org.peltevia.utils.Util;
import org.peltevia.utils.VersionUtil;
import org.peltevia.views_transition.PhotoImageView;
import org.peltevia.views_transition.PhotoImageViewContainer;

/**
 * The fragment fills each listener role itself: clicks from buttons and menu items, touches on the
 * handwriting container and scrollbar, global layout to size the scrollbar, text bounds and scroll
 * changes to move the other layers, and parse results from the handwriting pad.
 */
public class HandWriteEditor extends Fragment implements 
	AParseTask.ParseFinishListener, View.OnClickListener,ViewTreeObserver.OnGlobalLayoutListener,
	View.OnTouchListener,OnBoundsChangedListener,NoteEditText.MyOnScrollChangedListener {
	
	protected final String TAG = HandWriteEditor.class.getSimpleName();
	
	/**
	 * Request code for the camera video capture; onActivityResult dispatches on it.
	 */
	private static final int CAPTURE_MOVIE = 800;
	/**
	 * Request codes for the four attachment pickers launched by addAttachmentHandler. They must
	 * differ from CAPTURE_MOVIE and INSERT_PHOTO, because one switch in onActivityResult
	 * dispatches on all of them.
	 */
	private static final int MENU_ATTACHMENT_PIC = 3000;
	private static final int MENU_ATTACHMENT_AUDIO = 3001;
	private static final int MENU_ATTACHMENT_VIDEO = 3002;
	private static final int MENU_ATTACHMENT_OTHER = 3003;
	
	// 涂鸦编辑组件
	private LinearLayout scrawlPanel;
	// 手写编辑组件
	private LinearLayout handWritePanel;
	// 创建菜单
	private ArcMenu createMenu;
	/**
	 * Vertical finger travel, in event pixels, that a scrollbar drag must exceed before anything
	 * moves; smaller jitter is ignored.
	 */
	protected final float MIN_DRAG_DISTANCE = 5; 
	/**
	 * Request code for the picture picker started by insertPhoto.
	 */
	private final int INSERT_PHOTO = 10001;
	/** 定时自动保存文档 */
	private Handler autoSaveHandler;
	/**
	 * Display width in pixels, read in onGlobalLayout. tvsetMargin uses a sixth of it as the
	 * record tab's width while the audio status view is unmeasured.
	 */
	private int screenWidth;
	private EditText title;
	// 滚动条
	private View scrollBar;
	/**
	 * Scrollbar travel range, set in onGlobalLayout: from 0 to the content height minus the bar's
	 * own height, so the bar stays inside the editor.
	 */
	private float scrollBarMinY;
	private float scrollBarMaxY;
	// 内容变化时，更新滚动条在当前显示在视图中出现的位置滚动距离的百分比
	private float scrollPercent;
	/**
	 * Scroll extent used to map between the text scroll and the scrollbar, set in onBoundsChanged
	 * as the text's scrollY plus its height.
	 */
	private float maxHeight;
	/**
	 * True while the scrollbar is being dragged; onScrollChanged then leaves the bar where the
	 * finger put it.
	 */
	private boolean scrollBarOnTouch = false;
	/**
	 * Touch-down point on the scrollbar; each move measures its distance from here.
	 */
	private float downX = 0, downY = 0;
	// 插入菜单项目
	private RayMenu insertMenu;
	/**
	 * Drawable ids also serve as the view ids of the insert menu items, so onClick switches on
	 * R.drawable values to tell them apart.
	 */
	private final int[] insertMenuItems = new int[] {
			R.drawable.tmp_photo, R.drawable.tmp_movie, R.drawable.tmp_record,
			R.drawable.tmp_reminder
	};
	/**
	 * Same scheme for the input-type menu: keyboard, handwriting and scrawl items carry their
	 * drawable ids as view ids.
	 */
	private final int[] createMenuItems = new int[] {
			R.drawable.tmp_keyboard, R.drawable.tmp_handwrite,
			R.drawable.tmp_scrawl
	};
	private Context ctx;
	/**
	 * Host activity callback. It is null when the activity does not implement HWECallBack, and
	 * every use checks for that.
	 */
	private HWECallBack mListener;
	/**
	 * Word list that mirrors the editor text, one entry per character position. The whole object
	 * is replaced when the loader delivers HANDWORD_LOAD_FINISH.
	 */
	private RichWordHelper rwHelper;
	// 手写板容器
	private FrameLayout hwContainer;
	// 照片容器
	public PhotoImageViewContainer photoContainer;
	// 涂鸦面板
	private ScrawlView scrawl;
	// 编辑界面容器
	private FrameLayout topContainer;
	private View editor;
	private NoteEditText content;
	/**
	 * Gesture parser class given to each handwriting pad that setHandWriter creates.
	 */
	private final Class<? extends AGestureParseTask> parser = IOSGestureParseTask.class;
	/**
	 * Save gate. It stays false until an existing note's LoadTask reports ALL_FINISH, so a
	 * half-loaded note is never saved over the stored one. A new note sets it at once.
	 */
	private boolean loadFinishedFlag;
	/**
	 * Dirty flag. Setting it to true also makes sure the note row exists, through checkRecord.
	 */
	private boolean contentChanged = false;
	/**
	 * Connection used to send DEL, SPACE and ENTER key events from the on-screen buttons into the
	 * content view.
	 */
	private BaseInputConnection bic;
	// 按键长按时重复执行点击操作
	private RepeatListener repeatListener;
	private TextWatcher watcher;
	private String noteID;
	private String noteBookID;
	private String basePath;
	private String attchDir;
	// 笔记绝对路径 = basePath + File.separator + noteID;
	private String notepath;
	private String theme;
	private String shareText;
	// 笔记名称的编号
	private int num = 1;
	/**
	 * Maps handwriting-mode menu ids to the mode number kept in preferences. getHandWriteId reads
	 * the map in one direction and saveHandWriteId in the other.
	 */
	private final LongSparseArray<Integer> writers = new LongSparseArray<Integer>(4) {
		{
			this.put(R.id.menu_grid, 0);
			this.put(R.id.menu_node, 1);
			this.put(R.id.menu_trilene, 2);
			this.put(R.id.menu_fullscreen, 3);
		}
	};
	/**
	 * Auto-save interval in milliseconds, recomputed from the minutes preference on each resume.
	 */
	private int autoSaveDuration;
	private ProgressDialog progressDialog;
	private LoadHandler loadHandler;
	private SaveTask saver;
	private LoadTask loader;
	private Savehandler saveHandlder;
	private boolean isNew;
	/**
	 * Callback for the current save, which Savehandler runs on SAVE_FINISHED. Each doSaveAction
	 * call replaces it, with null as well.
	 */
	private SaveFinishCallback saveCallback;
	/**
	 * Words captured by copy or cut and reinserted by past; null until the first copy.
	 */
	public ArrayList<Word> copiedWords;
	/**
	 * Font metrics handed to the loader, to each new handwriting pad and to WordParseUtil.
	 */
	private Paint.FontMetricsInt fmi;
	private ImageButton attachmentBtn;
	

	/** 录音对话框 */
	private RecordDialog addRecord;
	/**
	 * Timer and task for the recording status: the task posts to handleraudio every 2 seconds
	 * after a 1 second delay. cancelTimerAudio clears both together.
	 */
	private Timer timer;
	private TimerTask task;
	private View audio_view;
	private TextView audio_tv;
	/** 录音状态动态提示 */
	private Toast toast_audio;
	/** 录音时的外露提示 */
	private TextView audio_window_tv;
	/** 录音布局 */
	private AudioRecordView recordview;
	/** 录音的时长组件 */
	private TextView AudioRecord_SecondsView,AudioRecord_MinView;
	
	/**
	 * Parse speed level shared by the content view, the pads, the loader and WordParseUtil in
	 * past.
	 */
	private final AParseTask.Level level = AParseTask.Level.FATEST;
	
	/**参数：1. 笔记ID；2. 笔记本ID；3. 打开后执行的动作；4. 分享的文本；5. 是否新建  */
	public static HandWriteEditor newInstance(String noteID,String notebookID,String action,String shareText,boolean isNew) {
		// onActivityCreated reads the arguments back under the same keys. The base path is always
		// StaticUtil.NOTE_BASE_DIR and is not passed in.
		HandWriteEditor hwe = new HandWriteEditor();
		Bundle args = new Bundle();
		args.putString("noteID", noteID);
		args.putString("notebookId", notebookID);
		args.putString("basepath", StaticUtil.NOTE_BASE_DIR);
		args.putString("action", action);
		args.putString("shareText", shareText);
		args.putBoolean("isNew", isNew);
		hwe.setArguments(args);
		return hwe;
	}

	/**
	 * Keeps the activity as the context for dialogs, resolvers and views. The cast fails into null
	 * when the host does not implement HWECallBack, and the callbacks are then skipped.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;
		try {
			mListener = (HWECallBack) activity;
		} catch (Exception e) {
			mListener = null;
		}
	}

	/**
	 * Builds the editor state only when a container is given. Without one it returns null and
	 * every field stays unset, so later lifecycle calls depend on the view existing. The steps
	 * wire the helpers, inflate the layout, fill both menus, hook the listeners, and finally set
	 * the text size.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		if(container != null) {
			rwHelper = new RichWordHelper();
			// Holding a repeat button calls onClick again with the same view, so delete, space,
			// enter, undo and redo repeat while pressed.
			repeatListener = new RepeatListener() {
				@Override
				public void repeatAction(View v) {
					HandWriteEditor.this.onClick(v);
				}
			};
			watcher = new ContentWatcher();
			saveHandlder = new Savehandler();
			loadHandler = new LoadHandler();
			// An existing note may not save until the loader finishes; onActivityCreated sets this
			// to true for a new note.
			loadFinishedFlag = false;
			autoSaveHandler = new AutoSaveHandler();
			progressDialog = new ProgressDialog(ctx);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("加载中...");
			editor = inflater.inflate(R.layout.fragment_editor,
					container, false);
			content = (NoteEditText) editor.findViewById(R.id.editor);
			title = (EditText) editor.findViewById(R.id.title);
			handWritePanel = (LinearLayout) editor.findViewById(R.id.handwritePanels);
			scrawlPanel = (LinearLayout) editor.findViewById(R.id.scrawlPanel);
			scrollBar = editor.findViewById(R.id.scrollbar);
			insertMenu = (RayMenu)editor.findViewById(R.id.insertMenu);
			insertMenu.setMainBtnDrawable(this.getResources().getDrawable(R.drawable.composer_icn_plus));
			int i = 0;
			// Each item's id is its drawable id, and onClick uses it to route the tap.
			for(i = 0; i < insertMenuItems.length; ++i) {
				ImageView item = new ImageView(this.ctx);
				item.setId(insertMenuItems[i]);
				item.setBackgroundResource(insertMenuItems[i]);
				insertMenu.addItem(item, this);
			}
			
			createMenu = (ArcMenu)editor.findViewById(R.id.createMenu);
			createMenu.setMainBtnDrawable(this.getResources().getDrawable(R.drawable.tmp_input_type));
			for(i = 0; i < createMenuItems.length; ++i) {
				ImageView item = new ImageView(this.ctx);
				item.setId(createMenuItems[i]);
				item.setBackgroundResource(createMenuItems[i]);
				createMenu.addItem(item, this);
			}
			
			topContainer = (FrameLayout) editor.findViewById(R.id.hweContainer);
			hwContainer = (FrameLayout) editor.findViewById(R.id.frameLayoutContainer);
			photoContainer = (PhotoImageViewContainer)editor.findViewById(R.id.photoImageViewContainer);
			scrawl = (ScrawlView) editor.findViewById(R.id.scrawl);
			// 音频控件
			audio_window_tv = (TextView) editor.findViewById(R.id.audio_window_tv);
			audio_window_tv.setVisibility(View.INVISIBLE);
			audio_window_tv.setOnClickListener(this);
			// A non-editor connection on content: sendKeyEvent hands the key straight to the view,
			// as a hardware key would.
			bic = new BaseInputConnection(content, false);
			
			content.addBoundsLisener(this);
			content.addOnScrollChangedListener(this);
			content.addTextChangedListener(watcher);
			// The same buttons get click listeners below. The repeat listener calls onClick again
			// while a button is held.
			editor.findViewById(R.id.delBtn).setOnTouchListener(repeatListener);
			editor.findViewById(R.id.spaceBtn).setOnTouchListener(repeatListener);
			editor.findViewById(R.id.enterBtn).setOnTouchListener(repeatListener);
			editor.findViewById(R.id.undo).setOnTouchListener(repeatListener);
			editor.findViewById(R.id.redo).setOnTouchListener(repeatListener);
			
			editor.findViewById(R.id.delBtn).setOnClickListener(this);
			editor.findViewById(R.id.spaceBtn).setOnClickListener(this);
			editor.findViewById(R.id.enterBtn).setOnClickListener(this);
			editor.findViewById(R.id.writeMode).setOnClickListener(this);
			editor.findViewById(R.id.undo).setOnClickListener(this);
			editor.findViewById(R.id.redo).setOnClickListener(this);
			editor.findViewById(R.id.clear).setOnClickListener(this);
			editor.findViewById(R.id.penType).setOnClickListener(this);
			editor.findViewById(R.id.palette).setOnClickListener(this);
			editor.findViewById(R.id.more).setOnClickListener(this);
			attachmentBtn = (ImageButton) editor.findViewById(R.id.attachmentBtn);
			attachmentBtn.setOnClickListener(this);
			
			// Each layout pass of the top container recomputes the scrollbar range and the pad's
			// ruling lines.
			topContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
			hwContainer.setOnTouchListener(this);
			editor.findViewById(R.id.scrollbar).setOnTouchListener(this);
			
			
			
			content.setmNoteViewListener(new MyNoteViewListener());
			content.setParseLevel(level);
			Log.d(TAG, String.format("onCreateView name %s, id %d", Thread.currentThread().getName(), Thread.currentThread().getId()));
			// The stored font size is a percentage of the handwriting word height. For example,
			// 100 gives exactly the 30dp word height in pixels, and 50 gives half of it.
			float fontSize = DefaultSPHelper.getFontSize() / 100.0f * getHandWordHeight();
			content.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			return editor;
		}
		return view;
	}

	/**
	 * Reads the arguments, derives the note and attachment paths and sets up saving. It then
	 * either starts a fresh note or loads the stored one, and finally runs the action the caller
	 * asked for. The photo listener and saver must exist before any of those actions adds a photo
	 * or attachment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = this.getArguments();
		noteID = bundle.getString("noteID");
		noteBookID = bundle.getString("notebookId");
		basePath = bundle.getString("basepath");
		// Example: base dir B and note id N give B/N, and attachments go to B/N/attachment/. The
		// trailing separator lets file names be appended directly.
		notepath = basePath + File.separator + noteID;
		attchDir = notepath + File.separator + "attachment" +File.separator;
		shareText = bundle.getString("shareText");
		isNew = bundle.getBoolean("isNew", false);
		photoContainer.setListen(new PhotoImageViewContainer.PhotoListener() {
			@Override
			public void onSelectNothing() {
				// Tapping empty space in the photo layer returns to the preferred handwriting pad.
				HandWriteEditor.this.setHandWriter(getHandWriteId(-1));
			}
			@Override
			public void onDel(String uri) {
				// 删除附件
				FileUtil.deleteFiles(notepath + File.separator + uri);
				// 删除数据库内容
				final ContentResolver cr = ctx.getContentResolver();
				// Removes the file under the note directory and the attachment row that matches
				// the relative uri.
				String where = "uri = ? ";
				String[] args = new String[] { uri };
				cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, where, args);
			}
		});
		// The saver reports through saveHandlder, which runs the pending SaveFinishCallback.
		saver = new IOSSaveTask();
		saver.init(ctx, noteID, notepath, saveHandlder);
		// A new note counts as loaded at once. An existing one waits for the loader's ALL_FINISH
		// before saving is allowed.
		if(isNew) {
			loadFinishedFlag = true;
			// The title counter is stored only when the note is saved, so a discarded new note
			// leaves the number free for reuse.
			num = DefaultSPHelper.getTitleNum() + 1;
			title.setText(ChangeUtil.changeToString("A未命名", num, ""));
			// Reset so an untouched new note is not saved and isNewEmptyNote reports it as empty.
			setContentChanged(false);
		}
		else {
			// LoadHandler dismisses this dialog on ALL_FINISH and updates it on PROGRESS messages
			// in the meantime.
			progressDialog.show();
			loader = new IOSLoadTask();
			loader.init(ctx, noteID, notepath, loadHandler, fmi, level);
			loader.execute();
		}
		// Shared text goes straight into a new note. For an existing note, LoadHandler appends it
		// after loading so the loaded text does not replace it.
		if(!TextUtils.isEmpty(shareText) && isNew) {
			content.setText(shareText);
		}
		
		// Action strings are matched exactly as given. An unknown or null action opens the note
		// with nothing extra.
		String action = bundle.getString("action");
		if("camera".equals(action)) {
			insertPhoto(ctx);
		}
		else if("recode".equals(action)){
			insertRecord(ctx);
		}
		else if("vedio".equals(action)) {
			insertMovive(ctx);
		}
		Log.d(TAG, "onStart, noteID: " + noteID);
	}
	
	/**
	 * Single dispatcher for buttons, menu items and attachment dialog items, keyed by view id.
	 * Menu items carry drawable ids and dialog items carry AttachmentDialog constants, so all
	 * these ids must stay distinct.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
		// DOWN then UP makes one full key press. The view edits its text, and the watcher mirrors
		// the edit into rwHelper.
		case R.id.delBtn:
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			break;
		case R.id.spaceBtn:
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
			break;
		case R.id.enterBtn:
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			break;
		case R.id.writeMode:
			// Opens the pad settings dialog with the stored color, mode and stroke width. Its
			// result comes back to generalHandler as FONT_SET.
			int pos_color=DefaultSPHelper.getHandWriteColor();
			int pos_model=DefaultSPHelper.getHandWriteNum();
			int cuxi=DefaultSPHelper.getHandWriteLineWidth();
			new NoteTextDialog(	ctx, generalHandler, 
					getResources().getString(R.string.shouxizitiset), 
					pos_color, pos_model, cuxi).showDialog();
			break;
		case R.id.penType:
			selectPenType(scrawl, ctx, v);
			break;
		case R.id.undo:
			// Undo and redo change the scrawl, so the note is marked dirty first.
			setContentChanged(true);
			scrawl.undo();
			break;
		case R.id.redo:
			setContentChanged(true);
			scrawl.redo();
			break;
		case R.id.clear:
			// The scrawl is cleared only when the confirmation dialog sends what 1 to
			// clearHandler.
			setContentChanged(true);
			new TextViewDialog(ctx,
					getResources().getString(R.string.youqingtishi),
					getResources().getString(R.string.cleartuya), 1, clearHandler).showDialog();
			break;
		case R.id.palette:
			selectPenColor(scrawl, ctx);
			break;
		case R.id.more :
			PopupMenu pm = new PopupMenu(ctx, v);
			pm.inflate(R.menu.editor_more);
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem mi) {
					final int id = mi.getItemId();
					switch(id) {
					case R.id.delItem :
						Toast.makeText(HandWriteEditor.this.ctx, "正在删除...", Toast.LENGTH_SHORT).show();
						// Delete tears down the saver and sets it to null before removing the
						// note. onPause and onDestroy then see no saver and do not write the note
						// back.
						saver.destory();
						saver = null;
						CommonUtil.delNote(HandWriteEditor.this.ctx, noteID);
						Intent intent = new Intent(HandWriteEditor.this.ctx, NoteInfoListActivity.class);
						intent.putExtra("notebookId", noteBookID);
						HandWriteEditor.this.ctx.startActivity(intent);
						HandWriteEditor.this.getActivity().finish();
						break;
					case R.id.saveItem :
						Toast.makeText(HandWriteEditor.this.ctx, "正在保存...", Toast.LENGTH_SHORT).show();
						// Saving from the menu passes no callback, so no completion toast follows.
						doSaveAction(null);
						break;
					default : 
						break;
					}
					return true;
				}
			});
			pm.show();
			break;
		case R.id.audio_window_tv:
			// Tapping the floating record tab reopens the recording dialog and hides the status
			// view and its timer.
			if(audio_view != null && audio_view.getVisibility() == View.VISIBLE) {
				recordAudio();
				audio_view.setVisibility(View.INVISIBLE);
				cancelTimerAudio();
			}
			break;
		case R.id.attachmentBtn:
			// The dialog's items route back into onClick, where SET_THEME, INSERT_DATE and
			// tmp_attchment are handled.
			AttachmentDialog attDialog = new AttachmentDialog(ctx, notepath, noteID, this);
			attDialog.setCallback(new AttachmentDialog.AttCallback() {
				@Override
				public void onItemClick(View v) {
					HandWriteEditor.this.onClick(v);
				}
			});
			attDialog.show();
			break;
		case R.drawable.tmp_handwrite:;
			// Opens the pad type stored in preferences.
			setHandWriter(getHandWriteId(-1));
			break;
		case R.drawable.tmp_keyboard:
			setHandWriter(R.id.menu_keyboard);
			break;
		case R.drawable.tmp_scrawl:
			setHandWriter(R.id.menu_scrawl);
			break;
		case R.drawable.tmp_photo:
			setContentChanged(true);
			insertPhoto(ctx);
			break;
		case R.drawable.tmp_record:
			setContentChanged(true);
			insertRecord(ctx);
			break;
		case R.drawable.tmp_movie:
			setContentChanged(true);
			insertMovive(ctx);
			break;
		case R.drawable.tmp_reminder:
			setContentChanged(true);
			insertReminder(ctx);
			break;
		case R.drawable.tmp_attchment:
			setContentChanged(true);
			insertAttach(ctx);
			break;
		case AttachmentDialog.SET_THEME:
			setContentChanged(true);
			// Assumes the host is a NoteInfoActivity; the cast throws for any other host.
			NoteInfoActivity pAct = (NoteInfoActivity)getActivity();
			pAct.setTheme();
			break;
		case AttachmentDialog.INSERT_DATE:
			setContentChanged(true);
			insertDate(ctx);
			break;
		default:
			break;
		}
	}

		public void insertReminder(Context context) {
			// Opens the reminder dialog for this note and tells the host once a reminder was
			// added.
			Toast.makeText(context, "添加提醒", Toast.LENGTH_SHORT).show();
			ReminderDialog reminderDialog = new ReminderDialog("添加提醒", 
					ctx, null, noteID);
			reminderDialog.setListener(new ReminderDialog.ReminderSetListener() {
				@Override
				public void onAddReminder() {
					if(mListener != null) {
						mListener.onReminderChanged(noteBookID, noteID);
					}
				}
			});
			reminderDialog.showDialog(); 
		}
		
		public void insertDate(Context ctx) {
			// Inserts the current time at the selection start; the watcher then adds one plain
			// word per inserted character.
			content.getEditableText().insert(content.getSelectionStart(), DateUtil.getCurrentTime());
		}
	
		public void insertRecord(Context ctx) {
			// Recording runs in the record dialog that recordAudio opens.
			recordAudio();
		}
	
		public void insertMovive(Context ctx) {
			// Starts a camera recording. In onActivityResult the captured clip is copied into the
			// attachment folder under a timestamp name.
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 70000);
			startActivityForResult(intent, CAPTURE_MOVIE);
		}
		
		public void insertAttach(Context context) {
			// The dialog's chosen position comes back to addAttachmentHandler as msg.what, from 0
			// to 3.
			String[] list = getResources().getStringArray(R.array.draw_add_attachment);
			AddAttachmentDialog addattachment = new AddAttachmentDialog(ctx, "请选择附件", list, addAttachmentHandler);
			addattachment.showDialog();
		}
		private boolean isContentChanged() {
			return contentChanged;
		}
		/**
		 * Every call that sets the flag first runs checkRecord, which queries the note table. That
		 * includes each keystroke, through the watcher.
		 */
		private void setContentChanged(boolean changed) {
			if(changed) {
				checkRecord();
			}
			contentChanged = changed;
		}

		//  ------------   public methods  -----------  //
		public void insertPhoto(Context ctx) {
			// The picker saves its result under the private tmp_insert_photo directory, and
			// onActivityResult reads the file path from the saveUri extra under INSERT_PHOTO.
			try {
				Uri saveUri = Uri.fromFile(ctx.getDir("tmp_insert_photo", Context.MODE_PRIVATE));
				IntentBuilder ib = new IntentBuilder(800, 1000, saveUri);
				Intent intent = ib.getIntent(ctx, SelectPictureActivity.class);
				startActivityForResult(intent, INSERT_PHOTO);
				setContentChanged(true);
			}catch(ActivityNotFoundException e) {
				String tip = String.format(
						"Have you declared %s.%s in your Androidmanifest.xml?" ,
						SelectPictureActivity.class.getPackage(),SelectPictureActivity.class.getSimpleName());
				Toast.makeText(ctx, tip, Toast.LENGTH_SHORT).show();
				Log.e(TAG, tip);
			}
		}

		/**
		 * Acts only on RESULT_OK. Each case copies the chosen media into the note's attachment
		 * folder and records it. The host is then told attachments changed, even for request codes
		 * not listed.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, String.format("requesetCode %d resultCode %d", requestCode, resultCode));
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case INSERT_PHOTO:{
					// The picked image is scaled to fit 1000 by 800 into the attachment folder
					// under a time-based name. It is then shown as a movable photo at the current
					// text scroll and saved at once with its display rect.
					setContentChanged(true);
					String filePath = data.getStringExtra("saveUri");
					String photoName = Util.getTimeBasedStr("image-", ".jpg");
					BitmapUtilities.resizeBitmap(filePath, attchDir + photoName,
							1000, 800,	BitmapUtilities.ScalingLogic.FIT, true);
					PhotoImageView photo = new PhotoImageView(ctx);
					photo.setPhotoFlag(UUID.randomUUID().toSimpleString());
					photo.setPhotoName("attachment" + File.separator + photoName);
					// The photo layer scrolls with the text, so using scrollY places the photo at
					// the top of the visible area.
					float y = content.getScrollY();
					// setY exists from Honeycomb on; older devices go through the NineOldAndroids
					// helper.
					if(VersionUtil.hasHoneycomb()) {
						photo.setY(y);
					}
					else {
						ViewHelper.setY(photo, y);
					}
					// A second, smaller decode of at most 400 by 400 is used for display, while
					// the stored file keeps the larger size.
					Bitmap bm = BitmapUtilities.resizeBitmap(attchDir+photoName, null, 
							400, 400, BitmapUtilities.ScalingLogic.FIT,false);
					photo.init(ctx, bm, 1.0f, 0, Math.round(y), content.getWidth(), Integer.MAX_VALUE);
					// This tint marks photo editing mode, as in the long-press edit path.
					topContainer.setBackgroundColor(Color.argb(77, 44, 20, 50));
					photoContainer.addView(photo);
					photoContainer.bringToFront();
					
					// Only this new photo goes to savePhotos; doSaveAction later saves the full
					// set.
					List<PhotoAttributes> photos = new ArrayList<PhotoAttributes>(1);
					PhotoAttributes pa = new PhotoAttributes();
					pa.setUuid(photo.getPhotoFlag());
					pa.setDisplayRect(photo.getDisplayRect());
					pa.setUri(photo.getPhotoName());
					pa.setViewRect(new Rect(0,0, photoContainer.getWidth(), photoContainer.getHeight()));
					photos.add(pa);
					saver.savePhotos(photos);
					Log.d(TAG, String.format("photoContainer child num %d",photoContainer.getChildCount()));
				}
					break;
					
				case CAPTURE_MOVIE:
					// The recorded clip is copied under a timestamp name and the camera's own file
					// is deleted. The attachment row, type 1 with the original name, is written
					// only when the copy succeeded.
					if(data != null) {
						try {
							Uri videoUri = data.getData();
							String videoPath = new FileUtil(getActivity()).getPathFromUri(videoUri);
							String fileName = new File(videoPath).getName();
							String newName = reNameForLongTime(fileName); 
							String targetName = org.peltevia.file.FileUtil.getFile(notepath, "attachment", newName).toString();
							boolean recordMovie  = org.peltevia.file.FileUtil.copyFile(videoPath, targetName);
							FileUtil.deleteFiles(videoPath);
							if(recordMovie){
								String uri = "attachment"+File.separator+newName;
								insertAttachment(uri, 1, fileName);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.video_fail, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Attachment row type codes used here: 0 image, 1 video, 2 audio, 3 other.
				case MENU_ATTACHMENT_PIC:
					if(data != null) {
						try {
							Uri uri = data.getData();
							String path = new FileUtil(getActivity()).getPathFromUri(uri);
							// An empty path, or a file whose type is not an image, gets the
							// failure toast. Images are scaled to fit 1000 by 800 and stored under
							// their own file name.
							if (path != null && !"".equals(path)) {
								String filetype = FileUtil.getFileType(path);
								if (FileUtil.isImage(filetype)) {
									String name = FileUtil.getFilename(path);
									BitmapUtilities.resizeBitmap(
											path, attchDir + name,
											1000, 800, BitmapUtilities.ScalingLogic.FIT,
											false);
									String _uri = "attachment"
											+ File.separator + name;
									insertAttachment(_uri, 0, "");
								} else {
									Toast.makeText(
											ctx,
											R.string.draw_addrecoed_fail,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(ctx,
										R.string.draw_addrecoed_fail,Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ctx, R.string.draw_addrecoed_fail,Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
					break;
				case MENU_ATTACHMENT_AUDIO:
					// Audio files are copied under a timestamp name that keeps the extension, and
					// recorded as type 2 with the original name as title.
					if(data != null) {
						try {
							Uri uri = data.getData();
							String path = new FileUtil(getActivity()).getPathFromUri(uri);
							if (path != null && !"".equals(path)) {
								if (FileUtil.isAudioFileStyle(path)) {
									String name = FileUtil.getFilename(path);
									String newName = reNameForLongTime(name);
									org.peltevia.file.FileUtil.copyFile(path, attchDir + newName);
									String _uri = "attachment"
											+ File.separator + newName;
									insertAttachment(_uri, 2, name);
								} else {
									Toast.makeText(getActivity(),
											R.string.draw_addrecoed_fail,Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getActivity(),
										R.string.addaudio_fail,Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.addaudio_fail,Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case MENU_ATTACHMENT_VIDEO:
					// Video files are copied the same way and recorded as type 1.
					if(data != null) {
						try {
							Uri uri = data.getData();
							String path = new FileUtil(getActivity()).getPathFromUri(uri);
							if (path != null && !"".equals(path)) {
								if (FileUtil.isVedioFileStyle(path)) {
									String name = FileUtil.getFilename(path);
									String newName = reNameForLongTime(name);
									org.peltevia.file.FileUtil.copyFile(path, attchDir + newName);
									String _uri = "attachment"
											+ File.separator + newName;
									insertAttachment(_uri, 1, name);
								} else {
									Toast.makeText(getActivity(),
											R.string.draw_addmedia_fail,Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getActivity(),
										R.string.addvideo_fail,Toast.LENGTH_SHORT).show();
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.addvideo_fail,Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case MENU_ATTACHMENT_OTHER:
					// Any file from FileManagementActivity: copied like the others, typed by its kind
					// (3 for anything else).
					if(data != null) {
						try {
							// The file manager returns a plain path in the attachPath extra, not a
							// content uri.
							String path = data.getStringExtra("attachPath");
							String name = FileUtil.getFilename(path);
							String newName = reNameForLongTime(name);
							org.peltevia.file.FileUtil.copyFile(path, attchDir + newName);
							// The checks run in order image, video, audio. For example, song.mp3
							// gives 2 if the first two checks reject it and the audio check
							// accepts it.
							int type = FileUtil.isImage(FileUtil.getFileType(path)) ? 0
									: FileUtil.isVedioFileStyle(path) ? 1 : FileUtil.isAudioFileStyle(path) ? 2 : 3;
							insertAttachment("attachment" + File.separator + newName, type, name);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.draw_addrecoed_fail,Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
				// Runs for every successful result, the inline photo included.
				if(mListener != null) {
					mListener.onAttachChanged(noteBookID, noteID);
				}
			}
		}
		// 以当前时间为新的文件名，保留原后缀
		private String reNameForLongTime(String fileName) {
			// The extension is kept with its dot, so clip.mp4 becomes the current millisecond
			// count followed by .mp4; a name without a dot (any file can be attached) keeps none.
			String fileType = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));// 后缀名
			return System.currentTimeMillis() + fileType;
		}
		
		/**
		 * Replaces any row for this note with the same uri and title: it deletes that row and then
		 * inserts a fresh one with a new id. A query failure is printed and treated as no match.
		 */
		private void insertAttachment(String uri, int type, String fileName) {
			final ContentResolver cr = ctx.getContentResolver();
			// Cursor 用完别忘记关闭
			Cursor c = null;
			String attachId = null;
			try {
				String where = "noteid = ? and uri = ?  and title = ? ";
				String[] whereArgs = new String[] { noteID, uri, fileName };
				c = cr.query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, where,
						whereArgs, null);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					attachId = c.getString(c.getColumnIndex("attachid"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			if (attachId != null) {
				cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "attachid = ?",
						new String[] { attachId });
			}
		
			ContentValues values = new ContentValues();
			values.put("attachid", UUID.randomUUID().toSimpleString());
			values.put("noteid", noteID);
			values.put("uri", uri);
			values.put("title", "tab");
			values.put("is_delete", 0);
			values.put("type", type);
			cr.insert(IZNoteProvide.INSERT_ATTACHMENT_URI, values);
		}
		
		/**
		 * Resolves a mode number to its menu id, reading the stored number when hwNum is negative.
		 * For example, 2 finds the entry whose value is 2 and returns its key, R.id.menu_trilene.
		 * A number not in the map, such as 7, falls back to R.id.menu_trilene.
		 */
		private long getHandWriteId(int hwNum){
			int num = hwNum < 0 ? DefaultSPHelper.getHandWriteNum() : hwNum;
			int index = writers.indexOfValue(num);
			return (index < 0 ? R.id.menu_trilene : writers.keyAt(index));
		}
		// 手写板模式选择记录
		private boolean saveHandWriteId(long id) {
			// Stores the mode number for a menu id, so the next getHandWriteId(-1) reopens the
			// same pad.
			Integer num = writers.get(id);
			return DefaultSPHelper.setHandWriteNum(num);
		}
		
		private void selectWriteMode(Context ctx, View v) {
			// Switches pads by the chosen item id. Returning false leaves the menu event
			// unconsumed.
			PopupMenu pm = new PopupMenu(ctx, v);
			pm.inflate(R.menu.write_mode);
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final int modeId = item.getItemId();
					setHandWriter(modeId);
					return false;
				}
			});
			pm.show();
		}
		
		private void selectPenColor(final ScrawlView scrawl, Context ctx) {
			// The scrawl's current color seeds the picker, and each chosen color is applied to the
			// scrawl at once.
			Dialog colorPickerDialog = new ColorPickerDialog(ctx, 
					R.style.myDialog, 
					scrawl.getPaintColor(), new ColorPickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					scrawl.setPaintColor(color);
				}
			});
			colorPickerDialog.show();
		}

		private void selectPenType(final ScrawlView scrawl,Context ctx, View v) {
			PopupMenu pm = new PopupMenu(ctx, v);
			pm.inflate(R.menu.scrawl);
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The eraser is set with extra arguments 0 and 20.0f; the other types pass
					// only the type.
					final int id = item.getItemId();
					if(id == R.id.normal) {
						scrawl.setPaint(ScrawlView.PaintType.NORMAL);
					}
					else if(id == R.id.earse) {
						scrawl.setPaint(ScrawlView.PaintType.ERASE, 0, 20.0f);
					}
					else if(id == R.id.emboss) {
						scrawl.setPaint(ScrawlView.PaintType.EMBOSS);
					}
					else if(id == R.id.blur) {
						scrawl.setPaint(ScrawlView.PaintType.BLUR);
					}
					return false;
				}
			});
			pm.show();
		}
		
		@Override
		public void onParseFinish(Word word) {
			if(word != null) {
				// 如果编辑器没有焦点，请求焦点
				if(!content.hasFocus()) {
					content.requestFocus();
					// Without focus the cursor moves to the end, so the word is appended.
					content.setSelection(content.getText().length());
				}
				String handword = getHandWordFileName(word.getID());
				org.peltevia.file.FileUtil.saveFile(handword, word.toXmlString());
				// 释放存储空间
				if(word instanceof HandWriteWord) {
					((HandWriteWord)word).setSvgXML(null);
				}
				// ContentWatcher sees the inserted span text and returns early when it equals the
				// span of the latest word added to rwHelper. Inserting into rwHelper first is what
				// makes that check match, so the word is not added again as plain characters.
				int start = content.getSelectionStart();
				word.setWordPosition(start);
				rwHelper.insert(start, word);
				content.getText().insert(start, word.toSpanString());
			}
		}

		@Override
		public void onFinished() {
		}
		
		
		// 设置手写编辑模块
		private void setHandWriter(long id) {
			// Clears any photo selection before switching, and keeps the scrollbar above whichever
			// layer the switch raised.
			photoContainer.clearSelect();
			setHandWriter(ctx, scrawl, scrawlPanel, handWritePanel, 
				parser, hwContainer, topContainer,
				id, content);
			scrollBar.bringToFront();
		}

		/**
		 * In every case it first takes focus and hides the keyboard. The keyboard id then shows
		 * the soft keyboard and hides both tool panels. The scrawl id raises the scrawl view and
		 * shows its panel. Any other id replaces the pad with a new one of the matching kind,
		 * shows the pad panel and stores the choice.
		 */
		private void setHandWriter(Context ctx,
				ScrawlView scrawl, View scrawlPanel, View handWritePanel, 
				Class<? extends AGestureParseTask> parser,
				FrameLayout hwContainer, FrameLayout topContainer,
				long item,EditText et) {
			et.requestFocus();
			
			topContainer.setBackgroundColor(Color.TRANSPARENT);
			toggleSoftKeyBoard(et, false);

			hwContainer.bringToFront();
			if(item == R.id.menu_keyboard) {
				toggleSoftKeyBoard(et, true);
				Animations.switchView(ctx, new View[] { },
						new View[] { scrawlPanel, handWritePanel }, 0, 0);
			} else if(item == R.id.menu_scrawl) {
				topContainer.setBackgroundColor(Color.argb(22, 222, 222, 0));
				scrawl.bringToFront();
				Animations.switchView(ctx, new View[] { scrawlPanel },
						new View[] { handWritePanel }, 0, 0);
			}else {
				// The container keeps one pad: the previous one is finished and removed before the
				// new one is added.
				destoryHandWriteView(hwContainer);
				AHandwriter hWriter = null;
				if(item == R.id.menu_grid) {
					hWriter = new FourPatchHandWriter(ctx, parser);
				} else if(item ==  R.id.menu_node) {
					hWriter = new NinePatchHandWriter(ctx, parser);
				} else if(item == R.id.menu_fullscreen) {
					hWriter = new TrilineHandWriter(ctx, parser);
				} else {
					hWriter = new FullScreenHandWriter(ctx, parser);
				}
				topContainer.setBackgroundColor(Color.argb(22, 0, 222, 222));
				hWriter.setParseLevel(level);
				hWriter.setFmi(fmi);
				// Words are requested at the 30dp handwriting height, the same height the font
				// size is derived from.
				hWriter.setReqWordSize(0, getHandWordHeight());
				hWriter.setOnParseFinishListener(this);
				hWriter.setSimpleOnGestureListener(new MySimpleOnGestureListener());
				int pos_color=DefaultSPHelper.getHandWriteColor();
				int cuxi=DefaultSPHelper.getHandWriteLineWidth();
				hWriter.setGestureStrokeWidth(cuxi);
				// A stored color index outside NOTE_COLOR_VALUES leaves the pad's own stroke
				// color.
				if(pos_color >= 0 && pos_color<StaticUtil.NOTE_COLOR_VALUES.length){
					hWriter.setStrokeColor(StaticUtil.NOTE_COLOR_VALUES[pos_color]);
				}
				hwContainer.addView(hWriter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				hwContainer.bringToFront();
				Animations.switchView(ctx, new View[]{handWritePanel}, 
						new View[] {scrawlPanel}, 0, 0);
				saveHandWriteId(item);
			} 
		}

		private float getHandWordHeight() {
			// A fixed 30dp converted to pixels for this device.
			return DensityUtil.dip2px(ctx, 30.0f);
		}

		public AHandwriter getWriter(ViewGroup container) {
			// Searches children from the topmost down and returns the first pad found. It returns
			// null when there is no pad or no container.
			if(container != null) {
				int childCount = container.getChildCount();
				for(int i = childCount - 1; i >= 0; --i) {
					View v = container.getChildAt(i);
					if(v instanceof AHandwriter) {
						return (AHandwriter)v;
					}
				}
				return null;
			}
			else{
				return null;
			}
		}
		/**
		 * 遍历, 找出一个子视图中是AHandwriter的移除
		 * @param container
		 */
		private void destoryHandWriteView(ViewGroup container) {
			// Finishes and removes only the topmost pad, since the loop returns after the first
			// match.
			if(container != null) {
				int childCount = container.getChildCount();
				for(int i = childCount - 1; i >= 0; --i) {
					View v = container.getChildAt(i);
					if(v instanceof AHandwriter) {
						((AHandwriter)v).finish();
						container.removeView(v);
						return;
					}
				}
			}
		}
		
		/**
		 * 显示或收起软键盘
		 * @param tv
		 * @param show
		 */
		public void toggleSoftKeyBoard(TextView tv, boolean show) {
			InputMethodManager imm = ((InputMethodManager)tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
	        if(show) {
	        	imm.showSoftInput(tv, 0);
	        }
	        else {
	        	imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	        }
		}
		
		// 按钮高度
		private int bottomheight = 70;
		/**
		 * Runs after each layout pass of the top container. It refreshes the screen width, the
		 * toast offset from the attachment button's height, the scrollbar's range, and the current
		 * pad's ruling for the stored type and line type. Example: a content height of 1200 px and
		 * a bar of 80 px give scrollBarMaxY 1120.
		 */
		@Override
		public void onGlobalLayout() {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		    screenWidth = wm.getDefaultDisplay().getWidth();
			bottomheight = attachmentBtn.getMeasuredHeight();
			scrollBarMinY = 0;
			if(content != null && scrollBar != null) {
				scrollBarMaxY = content.getHeight() - scrollBar.getHeight();
			}
			Log.d(TAG, String.format("scrollBarMaxY %f", scrollBarMaxY));
			HWType type = DefaultSPHelper.getHandWriteType();
			LineType lineType = DefaultSPHelper.getHandWriteLineType();
			AHandwriter writer = getWriter(hwContainer);
			if (writer != null) {
				writer.setRuleCoords(writer.getWidth(), writer.getHeight(), type, lineType);
			}
			if(scrollBar != null) {
				scrollBar.bringToFront();
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(TAG, "onTouch");
			final int id = v.getId();
		    final int action = event.getAction();
		    switch(id) {
		    case R.id.scrollbar:
		    	float currentX, currentY, distanceX, distanceY; 
		    	if (action == MotionEvent.ACTION_DOWN) {
		    		downX = event.getX();
					downY = event.getY();
					scrollBarOnTouch = true;
				}
				// 在该View范围内移动
				else if (MotionEvent.ACTION_MOVE == action) {
					currentX = event.getX();
					currentY = event.getY();
					distanceY = currentY - downY;
					distanceX = currentX - downX;
					Log.v(TAG, String.format("point move distanceY %f ", distanceY));
					// A move needs more than MIN_DRAG_DISTANCE and a Honeycomb setY. The bar's new
					// top is clamped to its range, and the three layers scroll to the same
					// fraction of the extra height. Example: scrollBarMaxY 1000, y 250, maxHeight
					// 3000 and content height 1000 give toY = round(0.25 × 2000) = 500.
					if (Math.abs(distanceY) > MIN_DRAG_DISTANCE && VersionUtil.hasHoneycomb()) {
						float y = v.getY() + distanceY;
						if (y < scrollBarMinY) {
							y = scrollBarMinY;
						} else if (y > scrollBarMaxY) {
							y = scrollBarMaxY;
						}
						v.setY(y);
						int toY = Math.round((y / scrollBarMaxY
								* (maxHeight - content.getHeight())));
						content.scrollTo(0, toY);
						scrawl.scrollTo(0, toY);
						photoContainer.scrollTo(0, toY);
					}
				} else if (MotionEvent.ACTION_UP == action) {
					// After release, onScrollChanged positions the bar again.
					scrollBarOnTouch = false;
					currentX = event.getX();
					currentY = event.getY();
					distanceY = currentY - downY;
					distanceX = currentX - downX;
					Log.v(TAG, String.format("point down-up distanceY %f ",
							distanceY));
				}
		    	break;
			default : break;
		    }
		    return true;
		}

		@Override
		public void onResume() {
			// Reshows the recording status if a record dialog exists but is hidden. It schedules
			// the first auto-save and rebuilds the preferred pad that onPause destroyed. Example:
			// a stored 2 gives 120000 ms as both the delay and arg1. AutoSaveHandler ignores arg1
			// below 2000, so a stored 0 starts no saving.
			super.onResume();
			if(toast_audio != null && addRecord != null && !addRecord.isIsshowing()){
				toast_audio.show();
				audio_view.setVisibility(View.VISIBLE);
				startTimerAudio();
			}
			autoSaveDuration = DefaultSPHelper.getAutoSaveDuration() * 60 * 1000;
			Message msg = autoSaveHandler.obtainMessage(CALL_SELF, autoSaveDuration, 0);
			autoSaveHandler.sendMessageDelayed(msg, autoSaveDuration);
			setHandWriter(getHandWriteId(-1));
		}

		@Override
		public void onPause() {
			// Stops the auto-save loop and any running recording, saves, and then releases the
			// pad.
			super.onPause();
			autoSaveHandler.removeMessages(CALL_SELF);
			if(addRecord != null){
				recordview.setIsstop(true);
				recordview.stopRecorder(true);
			}
			
			// Any scrawl records mark the note changed so the save below writes them; a deleted
			// note (saver null) is not marked, which would insert its row again.
			if(saver != null && scrawl.getScrawlRecord().size() > 0) {
				setContentChanged(true);
			}
			if(saver != null) {
				doSaveAction(null);
			}
			// 清理缓存
			destoryHandWriteView(hwContainer);
			System.gc();
		}

		/**
		 * True only when nothing has changed since the last save or load and no note row exists
		 * for this id. Any unsaved change makes it false.
		 */
		public boolean isNewEmptyNote() {
			if(isContentChanged() == false) {
				final ContentResolver cr = ctx.getContentResolver();
				Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ? ", new String[] {noteID }, null);
				boolean isNew = true;
				if(c != null && c.moveToFirst()) {
					isNew = false;
					c.close();
				}
				return isNew;
			}
			else {
				return false;
			}
		}

		/**
		 * Collects each photo view's id, display rect, relative uri and the container size. When
		 * loading is finished and the note is dirty, it saves words, title, photos, scrawl records
		 * and a thumbnail, then clears the dirty flag. Otherwise it only posts SAVE_FINISHED, so
		 * the callback still runs.
		 */
		public void doSaveAction(SaveFinishCallback callback) {
			saveCallback = callback;
			int size = photoContainer.getChildCount();
			List<PhotoAttributes> photos = new ArrayList<PhotoAttributes>();
			for(int i = 0; i< size; ++i) {
				View childView = photoContainer.getChildAt(i);
				if(childView instanceof PhotoImageView) {
					PhotoImageView piv =(PhotoImageView)childView;
					PhotoAttributes photo = new PhotoAttributes();
					photo.setUuid(piv.getPhotoFlag());
					photo.setDisplayRect(piv.getDisplayRect());
					photo.setUri(piv.getPhotoName());
					photo.setViewRect(new Rect(0,0, photoContainer.getWidth(), photoContainer.getHeight()));
					photos.add(photo);
				}
			}
			if(loadFinishedFlag && isContentChanged()) {
				// The title counter is stored only with a real save.
				DefaultSPHelper.saveTitleNum(num);
				// 生成缩略图
				Bitmap thumb = getTheme();
				saver.save(rwHelper.getWords(), title.getText().toString(), photos, scrawl.getScrawlRecord(), thumb,false);
				setContentChanged(false);
			}
			else {
				saveHandlder.obtainMessage(SaveTask.SAVE_FINISHED, noteID).sendToTarget();
			}
		}
		
		/**
		 * Decodes the note's theme resource and passes it, with the top container's size and the
		 * content view, to CommonUtil.getViewBitmap. The result is the thumbnail saved with the
		 * note.
		 */
		public Bitmap getTheme() {
			final int resourceID = CommonUtil.loadTheme(ctx, noteID);
			Bitmap themeBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
			return CommonUtil.getViewBitmap(topContainer.getWidth(), topContainer.getHeight(), themeBitmap, content);
		}
		
		/**
		 * Writes the theme name and a fresh thumbnail through the saver at once, outside
		 * doSaveAction.
		 */
		public void setTheme(String ThemeName) {
			theme=ThemeName;
			saver.saveTheme(ThemeName);
			saver.saveThumb(getTheme());
		}
		
		// 笔记不存在时插入记录，并写入用户日志
		public void checkRecord() {
			final ContentResolver cr = ctx.getContentResolver();
			Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ?", new String[] { noteID }, null);
			// A null cursor counts as a missing row, so a failed query leads to an insert.
			boolean exists = c != null && c.getCount() != 0;
			if(c != null) {
				c.close();
			}
			if(exists) {
				UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.upd, UserLogHelper.Model.note, noteID, noteBookID);
			}
			else {
				// The first row takes the current date as its title, fixed names for content and
				// thumbnail, and the title counter as order_num.
				ContentValues values = new ContentValues();
				values.put("noteid", noteID);
				values.put("bookid", noteBookID);
				values.put("title", DateUtil.getCurrentDate());
				values.put("content", "");
				values.put("content_uri", "note.json");
				values.put("dir_uri", "record" + File.separator + noteID);
				values.put("userid", UUID.randomUUID().toSimpleString());
				values.put("createtime", DateUtil.getCurrentTime());
				values.put("updatetime", DateUtil.getCurrentTime());
				values.put("thumb", "thumb.jpg");
				values.put("order_num", num);
				cr.insert(IZNoteProvide.INSERT_NOTE_URI, values);
				cr.notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
				UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.add, UserLogHelper.Model.note, noteID, noteBookID);
			}
		}
	
	/**
	 * Only what 1 from the clear dialog clears the scrawl.
	 */
	Handler clearHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				scrawl.clear();
			}
		}		
	};
	
	/**
	 * Turns the attachment dialog position into a picker request. Positions 0 to 2 ask any app for
	 * image, audio or video content, and 3 opens the in-app file manager. Other positions do
	 * nothing.
	 */
	Handler addAttachmentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos = msg.what;
			Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
			switch (pos) {
			case 0:
				intent.setType("image/*");
				startActivityForResult(intent, MENU_ATTACHMENT_PIC);
				break;
			case 1:
				intent.setType("audio/*");
				startActivityForResult(intent, MENU_ATTACHMENT_AUDIO);
				break;
			case 2:
				intent.setType("video/*");
				startActivityForResult(intent, MENU_ATTACHMENT_VIDEO);
				break;
			case 3:
				Intent it = new Intent();
				it.setClass(ctx, FileManagementActivity.class);
				startActivityForResult(it, MENU_ATTACHMENT_OTHER);
				break;
			}
		}
	};
	
	/**
	 * Fired every 2 seconds by the recording timer. It keeps the status toast shown while the
	 * record dialog is hidden and hides the status view while the dialog shows. Nothing happens
	 * before createaudio builds the toast.
	 */
	Handler handleraudio = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(addRecord != null ){
				if(toast_audio == null) return;

				if(!addRecord.isIsshowing()){
					toast_audio.show();
				}else{
					audio_view.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	
	/**
	 * Shared result handler for the record dialog (what 40) and the pad settings dialog
	 * (FONT_SET).
	 */
	Handler generalHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = null;
			switch (msg.what) {
			case 40:
				setContentChanged(true);
				bd = msg.getData();
				String type = bd.getString("type");
				// Type 1 means the recording ended: audioname, when given, becomes a type 2
				// attachment replacing any row with the same uri, and all recording UI state is
				// torn down. Type 2 means the dialog went to the background, and the floating tab
				// and status toast take over.
				if (type.equals("1")) {
					String audioname = bd.getString("audioname");
					// 保存录音附件
					if (audioname != null && !"".equals(audioname)) {
						ContentResolver cr = ctx.getContentResolver();
						String uri = "attachment" + File.separator
								+ audioname;
						Cursor c = null;
						String attachId = null;
						try {
							String where = "noteid = ? and uri = ? ";
							String[] whereArgs = new String[] { noteID, uri };
							c = cr.query(IZNoteProvide.QUERY_ATTACHMENT_URI,
									null, where, whereArgs, null);
							if (c != null && c.getCount() > 0) {
								c.moveToFirst();
								attachId = c
										.getString(c.getColumnIndex("attachid"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.close();
							}
						}
						if (attachId != null) {
							cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "attachid = ?",
									new String[] { attachId });
						}
						ContentValues values = new ContentValues();
						values.put("attachid", UUID.randomUUID().toSimpleString());
						values.put("noteid", noteID);
						values.put("uri", uri);
						values.put("title", "tab");
						values.put("is_delete", 0);
						values.put("type", 2);
						cr.insert(IZNoteProvide.INSERT_ATTACHMENT_URI, values);
					}
					// With addRecord cleared, the next recordAudio builds a new view and dialog.
					addRecord = null;
					audio_window_tv.setVisibility(View.INVISIBLE);
					if (toast_audio != null) {
						toast_audio.cancel();
						toast_audio = null;
					}
					cancelTimerAudio();
				} else if (type.equals("2")) {
					createaudio();
					tvsetMargin();
					startTimerAudio();
					audio_window_tv.setVisibility(View.VISIBLE);
					toast_audio.show();
					audio_view.setVisibility(View.VISIBLE);
				}
				break;
			case NoteTextDialog.FONT_SET:
				bd=msg.getData();
				int pos_color=bd.getInt("color");
				int pos_model=bd.getInt("model");
				int cuxi=bd.getInt("cuxi");
				// The settings are stored before rebuilding, so the new pad reads the color and
				// width from preferences.
				DefaultSPHelper.setHandWriteNum(pos_model);
				DefaultSPHelper.setHandWriteColor(pos_color);
				DefaultSPHelper.setHandWriteLineWidth(cuxi);
				setHandWriter(getHandWriteId(pos_model));
				break;
			}
		}
	};
	
	public final String getHandWordFileName(String id) {
		// Example: id X gives notepath/handchar/svg-X.svg.
		return String.format(
				notepath + File.separator + "handchar"
						+ File.separator + "svg-%s.svg", id);
	}
	
	// 内容变化时同步更新 RichWordHelper
	private class ContentWatcher implements TextWatcher{

		/**
		 * Keeps rwHelper at one word per character. A change at start deletes before words there
		 * and inserts a plain word for each of the count new characters. Example: typing a at 5
		 * gives start 5, before 0 and count 1, so one PlainTextWord goes in at 5. Text equal to
		 * the span of the rich word just added is skipped, because that word is already in
		 * rwHelper.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d(TAG, "onTextChanged");
			setContentChanged(true);
			Word latestWord = HandWriteEditor.this.rwHelper.getLatestAddWord();
			String diff = s.subSequence(start, start + count).toString();
			if(latestWord != null) {
				if(latestWord.isRichWord() && diff.equals(latestWord.toSpanString().toString())) { 
					return;
				}
			}
			for(int i = 0; i < before; ++i) {
				HandWriteEditor.this.rwHelper.delWord(start);
			}
			for(int i = 0; i < count; ++i) {
				PlainTextWord word = new PlainTextWord(s.charAt(start+i));
				word.setWordPosition(start+i);
				HandWriteEditor.this.rwHelper.insert(start+i, word);
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void afterTextChanged(Editable s) {
			// After each edit, realigns the scrawl and photo layers with the last scroll
			// percentage from onBoundsChanged.
			int toY = Math.round( scrollPercent * (maxHeight - content.getHeight()));
			scrawl.scrollTo(0, toY);
			photoContainer.scrollTo(0, toY);
		}
	};
	
	/**
	 * Implemented by the host activity to hear about attachment and reminder changes for a note.
	 */
	public interface HWECallBack {
		/**
		 * 添加删除了附件或媒体文件
		 * @param noteBookId
		 * @param noteId 
		 */
		public void onAttachChanged(String noteBookId, String noteId);
		/**
		 * 新增或删除了提醒
		 * @param noteBookId
		 * @param noteId
		 */
		public void onReminderChanged(String noteBookId, String noteId);
	}
	
	/**
	 * Selection actions of the content view. They work on the word list, so handwritten words
	 * survive copy and paste.
	 */
	public class MyNoteViewListener implements NoteEditText.NoteViewListener {

		@Override
		public void copy() {
			// The selection ends are ordered, because the start may sit after the end.
			int st = content.getSelectionStart();
			int en = content.getSelectionEnd();
			int start = Math.min(st, en);
			int end = Math.max(st, en);
			copiedWords = rwHelper.getWords(start, end);
		}

		@Override
		public void cut() {
			// Copies the words before deleting them; the watcher stays on and drops the deleted
			// ones.
			int st = content.getSelectionStart();
			int en = content.getSelectionEnd();
			int start = Math.min(st, en);
			int end = Math.max(st, en);
			copiedWords = rwHelper.getWords(start, end);
			// The watcher removes the deleted words from rwHelper.
			content.getEditableText().delete(start, end);
			setContentChanged(true);
		}

		@Override
		public void past() {
			// Replaces the selection with the copied words. The watcher is off for the whole edit,
			// so rwHelper is updated by hand. Each handwritten word is re-parsed from its SVG file
			// and saved again under a new time-based id, giving the copy its own file. A word
			// whose parse fails is skipped. The words take successive positions from the cursor.
			int st = content.getSelectionStart();
			int en = content.getSelectionEnd();
			int start = Math.min(st, en);
			int end = Math.max(st, en);
			content.removeTextChangedListener(watcher);
			if(start < end) {
				content.getEditableText().delete(start, end);
				rwHelper.removeWords(start, end);
			}
			if(copiedWords != null) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				Word word;
				int position = content.getSelectionStart();
				for(Word w : copiedWords) {
					String id = Util.getDefaultFormatTime();
					if(w.isRichWord()) {
						String handword = getHandWordFileName(w.getID());
						StringBuffer svgStr = org.peltevia.file.FileUtil.loadTinyFile(handword);
						Word result;
						result = WordParseUtil.parse(String.valueOf(svgStr), getHandWordHeight(), null, "1", level, fmi);
						if(result == null) {
							continue;
						}
						ssb.append(result.toSpanString());
						HandWriteWord hw = new HandWriteWord();
						hw.setID(id);
						hw.setSpanStr(result.toSpanString());
						handword = getHandWordFileName(id);
						org.peltevia.file.FileUtil.saveFile(handword, String.valueOf(svgStr));
						word = hw;
					}
					else {
						PlainTextWord pw = new PlainTextWord(w.toPainText());
						pw.setID(id);
						ssb.append(pw.toSpanString());
						word = pw;
					}
					rwHelper.insert(position, word);
					++position;
				}
				Log.d(TAG, "insert str: " + ssb.toString());
				// The built text goes in with one insert while the watcher is off, so no plain
				// words are added twice.
				content.getEditableText().insert(content.getSelectionStart(), ssb);
			}
			content.addTextChangedListener(watcher);
			setContentChanged(true);
		}

		@Override
		public void copyTo() {
		}
		@Override
		public void cutTo() {
		}

		@Override
		public void deleteSelection() {
			// The watcher stays on here, so it removes the deleted words from rwHelper.
			int st = content.getSelectionStart();
			int en = content.getSelectionEnd();
			int start = Math.min(st, en);
			int end = Math.max(st, en);
			content.getEditableText().delete(start, end);
		}

		@Override
		public void afterSelection() {
		}
		@Override
		public void translateSelection() {
		}

		@Override
		public void addReminderSelection() {
		}
	}
	
	/**
	 * Receives LoadTask results on the main thread; each message fills one part of the editor. A
	 * message with a null obj is ignored, so the loader must attach an object even to ALL_FINISH
	 * and PROGRESS.
	 */
	private class LoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg != null && msg.obj != null) {
				switch(msg.what) {
				case LoadTask.TITLE_LOAD_FINISH:
					title.setText(String.valueOf(msg.obj));
					Log.d(TAG, String.format("load Thread name %s, id %d", Thread.currentThread().getName(), Thread.currentThread().getId()));
					break;
				case LoadTask.HANDWORD_LOAD_FINISH:
					// The loaded helper replaces the current one. The text is set with the watcher
					// removed, so the loaded words are not added again as plain characters.
					rwHelper.clear();
					rwHelper = (RichWordHelper)msg.obj;
					content.removeTextChangedListener(watcher);
					content.setText(rwHelper.getSpanStr());
					content.addTextChangedListener(watcher);
					content.setSelection(content.length());
					break;
				case LoadTask.SCRAWL_LOAD_FINISH:
					@SuppressWarnings("unchecked")
					Stack<ScrawlRecord> records = (Stack<ScrawlRecord>)msg.obj;
					scrawl.fillScrawlRecords(records);
					break;
				case LoadTask.PHOTO_LOAD_FINISH:
					@SuppressWarnings("unchecked")
					List<PhotoAttributes> result = (List<PhotoAttributes>)msg.obj;
					for(PhotoAttributes pa : result) {
						String uri = pa.getUri();
						String id = pa.getUuid();
						Rect displayRect = pa.getDisplayRect();
						int tagWidth = displayRect.width();
						int tagHeight = displayRect.height();
						int x = displayRect.left;
						int y = displayRect.top;
						// Photos with an empty rect are skipped. Each remaining photo is decoded
						// cropped to its stored size and placed at its stored top-left corner.
						if(tagWidth > 0 && tagHeight > 0) {
							Bitmap bm = BitmapUtilities.resizeBitmap(
									notepath + File.separator + uri, null, 
									tagWidth, tagHeight, BitmapUtilities.ScalingLogic.CROP,	false);
							
							PhotoImageView photo = new PhotoImageView(ctx);
							photo.setPhotoFlag(id);
							photo.setPhotoName(uri);
							if(VersionUtil.hasHoneycomb()) {
								photo.setX(x);
								photo.setY(y);
							}
							else {
								ViewHelper.setX(photo, x);
								ViewHelper.setY(photo, y);
							}
							photo.init(ctx, bm, 1.0f, x, y, content.getWidth(), Integer.MAX_VALUE);
							photoContainer.addView(photo);
						}
					}
					break;
				case LoadTask.ALL_FINISH: 
					// From here on, doSaveAction may write.
					loadFinishedFlag = true;
					progressDialog.dismiss();
					content.setSelection(content.length());
					content.removeTextChangedListener(watcher);
					
					// 追加一个空格后再删除，刷新内容
					content.append(" ");
					content.getEditableText().delete(content.length() - 1, content.length()); 

					content.addTextChangedListener(watcher);
					// Shared text for an existing note is appended with the watcher back on, so it
					// enters rwHelper and marks the note changed.
					if(!TextUtils.isEmpty(shareText) && isNew == false) {
						content.append(shareText);
					}
					break;
				case LoadTask.PROGRESS:
					// arg1 is the amount done and arg2 the total.
					progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
					break;
				}
			}
		}
	}
	
	/**
	 * Message code of the self-repeating auto-save; onPause removes pending messages by it.
	 */
	private static final int CALL_SELF = 999; 
	private static final int DEFAULT_AUTO_SAVE_DURATION = 2 * 60 * 1000;
	/**
	 * Each CALL_SELF message saves and reposts itself with the same delay carried in arg1. The
	 * loop runs until onPause removes it, and a delay under 2000 ms stops it.
	 */
	public class AutoSaveHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CALL_SELF && msg.arg1 >= 2000 ) {
				Toast.makeText(ctx, "自动保存中...", Toast.LENGTH_LONG).show();
				doSaveAction(new SaveFinishCallback() {		
					@Override
					public void onFinished(String noteId) {
						Toast.makeText(ctx, "保存完成", Toast.LENGTH_SHORT).show();
					}
				});
				int delay = msg.arg1;// 保存间隔， 单位：毫秒 
				Message m = autoSaveHandler.obtainMessage(CALL_SELF, delay, 0);
				autoSaveHandler.sendMessageDelayed(m, delay);
				Log.d(TAG, "call selft duration : " + delay);
			}
		}
	}
	
	public class Savehandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs the pending callback for SAVE_FINISHED; obj holds the note id.
			if(msg != null && msg.what == SaveTask.SAVE_FINISHED && saveCallback != null) {
				saveCallback.onFinished(String.valueOf(msg.obj));
			}
		}
	}
	/**
	 * Runs on the main thread through Savehandler when a save completes or is skipped.
	 */
	public static interface SaveFinishCallback {
		public void onFinished(String noteId);
	}

	/**
	 * Handles pad gestures that are not strokes: a long press edits a photo or starts text
	 * selection, and a single tap places the cursor.
	 */
	public class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		// 长按：在照片上时弹出编辑选项，否则进入文字选择
		public void onLongPress(final MotionEvent e) {
			Log.d(TAG, "onLongPress!");
			AHandwriter ahw = getWriter(hwContainer);
			if (ahw != null) {
				// The pending stroke is cancelled so the long press is not parsed as a word.
				ahw.cancelGesture();
			}
			final float x = e.getX();
			final float y = e.getY();
			boolean touchedPic = photoContainer.isTouchedPic(x, y);
			if (touchedPic) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());// 创建对话框
				builder.setTitle("编辑").setItems(
						new String[] { "编辑图片", "编辑文字" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Editing the picture selects the photo under the finger and
								// raises the photo layer with the editing tint. Editing the text
								// starts selection at that point.
								if (which == 0) {
									photoContainer.bringToFront();
									photoContainer.setClickedImg(x, y);
									photoContainer.setClickedImg(x, y);
									topContainer
											.setBackgroundColor(Color.argb(77, 44,20, 50));
									scrollBar.bringToFront();
								} else {
									content.moveCursorToIndex(x, y);
									content.startTextSelectionMode();
								}
							}
				}).create();
				builder.show();
			} else {
				content.moveCursorToIndex(x, y);
				content.startTextSelectionMode();
			}
			super.onLongPress(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "onSingleTapConfirmed!");
			NoteEditText.CursorController controller = content.getSelectionController();
			controller.hide();
			toggleSoftKeyBoard(content, false);
			e.setAction(MotionEvent.ACTION_DOWN);
			content.onTouchEvent(e);
			toggleSoftKeyBoard(content, false);
			e.setAction(MotionEvent.ACTION_UP);
			content.onTouchEvent(e);
			toggleSoftKeyBoard(content, false);
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap!");
			return true;
		}
	}

	/**
	 * Derives the scroll extent and position from the text view and keeps the bar and layers in
	 * step. The percentage is capped at 1, and the bar shows only while the text is scrolled.
	 * Example: scrollY 600 and height 1000 give maxHeight 1600 and percent 1.0. The bar then sits
	 * at scrollBarMaxY and the layers scroll to round(1.0 × 600) = 600.
	 */
	@Override
	public void onBoundsChanged(View v, RectF bounds) {
		maxHeight = content.getScrollY() + content.getHeight();
		scrollPercent = (v.getScrollY() + v.getHeight()) / maxHeight;
		scrollPercent = (scrollPercent > 1.0f ? 1.0f : scrollPercent);
		if(content.getScrollY() > 0 ) {
			scrollBar.setVisibility(View.VISIBLE);
		}
		else {
			scrollBar.setVisibility(View.INVISIBLE);
		}
		float y = scrollPercent * scrollBarMaxY;
		// Only bounds changes from the editor view move the bar and layers.
		if(v.getId() == R.id.editor) {
			if (y < 0) {
				y = 0;
			} else if (y > scrollBarMaxY) {
				y = scrollBarMaxY;
			}
			scrollBar.setY(y);
			int toY = Math.round(scrollPercent * (maxHeight - v.getHeight()));
			scrawl.scrollTo(0, toY);
			photoContainer.scrollTo(0, toY);
		}
		Log.d(TAG, String.format("scrollBar Y %f", y));
		Log.d(TAG, String.format("view id %d max height %f scrollPercent %f per scrollBarMaxY %f ", v.getId(), maxHeight, scrollPercent * 100, scrollBarMaxY));
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onScrollChanged(View v, int horiz, int vert, int oldHoriz,
			int oldVert) {
		// Maps the text scroll to the bar's position unless the bar is being dragged. Example:
		// vert 500, maxHeight 3000, content height 1000 and scrollBarMaxY 1000 give y 250. Below
		// Honeycomb the value goes to the helper unclamped.
		if(!scrollBarOnTouch) {
			float y = (vert / (maxHeight - content.getHeight())) * scrollBarMaxY;
			if(VersionUtil.hasHoneycomb()) {
				if(y < 0) {
					y = 0;
				}
				else if(y > scrollBarMaxY) {
					y = scrollBarMaxY;
				}
				scrollBar.setY(y);
			}
			else {
				ViewHelper.setY(scrollBar, y);
			}
		}
	}
	
	/*******************************************************************/
	// 为录音设置的定时器重复执行的内容
	private void addTimerWithAudio() {
		// The task only posts to handleraudio, so the UI work runs on the main thread.
		task = new TimerTask() {
			@Override
			public void run() {
				handleraudio.sendEmptyMessage(1);
			}
		};
	}

	// 重复执行定时器的任务
	private void startTimerAudio() {
		// Schedules the task after 1 second, then every 2 seconds. A cancelled Timer or an already
		// scheduled task throws IllegalStateException, which is printed and ignored.
		// cancelTimerAudio clears both, so the next start builds fresh ones.
		try {
			if(timer == null)timer = new Timer();
			if(task == null)addTimerWithAudio();
			timer.schedule(task, 1000, 2000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	private void cancelTimerAudio() {
		if(timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}

	}

	// 重新设置录音窗口的大小
	private void tvsetMargin() {
		// Sizes the floating record tab like the status view. Before that view is measured, it
		// uses a sixth of the screen width by 70 px.
		ViewGroup.LayoutParams lp = audio_window_tv.getLayoutParams();
		lp.width = audio_view.getMeasuredWidth() == 0 ? screenWidth / 6
				: audio_view.getMeasuredWidth();
		lp.height = audio_view.getMeasuredHeight() == 0 ? 70 : audio_view.getMeasuredHeight();
		audio_window_tv.setLayoutParams(lp);
	}
	
	private void recordAudio() {
		// Builds the record view, its time listener and the dialog only when addRecord is null;
		// later calls reshow the same dialog. createaudio reads the minute and second views found
		// here, so they are looked up first.
		audio_window_tv.setVisibility(View.INVISIBLE);
		if (addRecord == null) {
			recordview = new AudioRecordView(ctx, attchDir,true);
			AudioRecord_MinView = (TextView) recordview.findViewById(R.id.AudioRecord_MinView);
			AudioRecord_SecondsView = (TextView) recordview.findViewById(R.id.AudioRecord_SecondsView);
			recordview.showRecord();
			recordview.addListener(new AudioRecordView.addMyTextChange() {
				@Override
				public void change(final String time) {
					// Each time update goes to the status text. A NullPointerException while the
					// status views are absent is swallowed.
					try {
						audio_tv.setText(time);
	
						if (addRecord != null && toast_audio != null) {
							if (!addRecord.isIsshowing()) {
								toast_audio.show();
							} else {
								audio_view.setVisibility(View.INVISIBLE);
							}
						}
					}catch (NullPointerException e){
						
					}
				}
			});
			
			addRecord = new RecordDialog(ctx,	getResources().getString(R.string.draw_recordaudiotitle),
								generalHandler, recordview , dialoglistener);
		}
		createaudio();
		addRecord.setIsshowing(true);
		addRecord.showDialog();
	}

	/**
	 * Back on the visible record dialog hides it without stopping the recording, and the floating
	 * tab, status toast and 2 second timer take over. Other keys, repeats and a hidden dialog pass
	 * through unhandled.
	 */
	DialogInterface.OnKeyListener dialoglistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0 && addRecord != null && addRecord.isshowing) {
				createaudio();
				tvsetMargin();
				startTimerAudio();
				audio_window_tv.setVisibility(View.VISIBLE);
				addRecord.alert.cancel();
				addRecord.setIsshowing(false);
				toast_audio.show();
				audio_view.setVisibility(View.VISIBLE);
				result = true;
			}
			return result;
		}
	};
	
	private void createaudio() {
		// Builds the status toast once, with a custom view at bottom left lifted by the button
		// height and showing the current recording time. Later calls reuse it until a finished
		// recording clears toast_audio. Tapping the view reopens the dialog.
		if (toast_audio == null) {
			audio_view = LayoutInflater.from(ctx).inflate(R.layout.draw_audio, null);
			audio_tv = (TextView) audio_view.findViewById(R.id.audio_window_timea);
			toast_audio = new Toast(ctx);
			toast_audio.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, bottomheight);
			toast_audio.setView(audio_view);
			audio_tv.setText(AudioRecord_MinView.getText() + ":" + AudioRecord_SecondsView.getText());
			audio_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (audio_view != null && audio_view.getVisibility() == View.VISIBLE ) {
						recordAudio();
						audio_view.setVisibility(View.INVISIBLE);
						cancelTimerAudio();
					}
				}
			});

		}
	}
	
	/*******************************************************************/
	@Override
	public void onDestroy() {
		// Stops the loader, the saver and the recording timer before the fragment goes. After a
		// delete the saver is null and is skipped.
		if(loader != null) {
			loader.finish();
		}
		if(saver != null) {
			saver.finish();
		}
		cancelTimerAudio();
		System.gc();
	    super.onDestroy();
	}
}
