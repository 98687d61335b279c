/*
 * Screen for writing a comment on a share, entered either with the soft keyboard or with a
 * handwriting view whose recognised words are inserted at the editor cursor. A RichWordHelper
 * keeps a Word list in step with the editor text: onParseFinish adds handwritten words, and
 * ContentWatcher mirrors other edits as single-character plain words. A custom scroll bar follows
 * the editor's scroll and can be dragged to scroll it, using a range measured in onGlobalLayout
 * and onBoundsChanged. The add action turns the Word list into JSON rows, wraps it in a
 * NoteComment and posts it through a single in-flight uploader, closing the screen on success.
 */
package com.solvatro.iznote.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.capricorn.RayMenu;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.NoteComment;
import com.solvatro.iznote.iosimpl.IOSGestureParseTask;
import com.solvatro.iznote.iosimpl.IOSRow;
import com.solvatro.iznote.iosimpl.NoteEditText;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewHelper;

import ecom.android.internal.util.FastMath;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.animation.Animations;
import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.handwrite.RichWordInputLenthFilter;
import org.peltevia.handwrite.mode.AHandwriter;
import org.peltevia.handwrite.mode.FourPatchHandWriter;
import org.peltevia.handwrite.mode.FullScreenHandWriter;
import org.peltevia.handwrite.mode.NinePatchHandWriter;
import org.peltevia.handwrite.mode.TrilineHandWriter;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.http.FormUploader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.utils.RepeatListener;
import org.peltevia.utils.VersionUtil;

import repack.org.apache.http.HttpResponse;

/**
 * The activity registers itself as the listener for parse results, clicks, editor bounds and
 * scroll changes, layout passes and touches, so most behaviour lives in those callbacks.
 */
public class ShareCommentActivity extends BaseActivity implements AParseTask.ParseFinishListener, View.OnClickListener,
		OnBoundsChangedListener, NoteEditText.MyOnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener,
		View.OnTouchListener {
	private static final String TAG = ShareCommentActivity.class.getName();

	/**
	 * Word-level copy of the editor content. onParseFinish and ContentWatcher write to it, and
	 * AddComment and getContent read from it.
	 */
	private RichWordHelper rwHelper;
	private NoteEditText content;

	private RayMenu createMenu;

	private Context ctx;
	private LinearLayout handWritePanel;
	private FrameLayout topContainer;
	private FrameLayout hwContainer;

	/**
	 * Sends repeated presses on the delete, space and enter buttons back into onClick, so holding
	 * a button repeats its key.
	 */
	private RepeatListener repeatListener;

	private TextWatcher watcher;

	// 软键盘处理需要的
	private BaseInputConnection bic;

	/**
	 * Recogniser class that is passed to every handwriter created in setHandWriter.
	 */
	private final Class<? extends AGestureParseTask> parser = IOSGestureParseTask.class;

	private View scrollBar;
	private float scrollPercent;// 0~1.0
	/**
	 * Largest Y the scroll bar may take: the editor height minus the bar height, set in
	 * onGlobalLayout.
	 */
	private float scrollBarMaxY;
	private float scrollBarMinY;
	/**
	 * Tallest editor bounds bottom seen so far. It only grows, and it gives the content height
	 * used by both scroll mappings.
	 */
	private float maxHeight;


	/**
	 * These drawable ids also become the view ids of the RayMenu items, which is how onClick tells
	 * the two items apart.
	 */
	private final int[] createMenuItems = new int[] { R.drawable.tmp_keyboard, // 输入法模式
			R.drawable.tmp_handwrite,
	};

	protected final float MIN_DRAG_DISTANCE = 10;// 最小拖动距离
	/**
	 * True while the bar is being dragged, so onScrollChanged does not move the bar against the
	 * finger.
	 */
	private boolean scrollBarOnTouch = false;
	private float x0 = 0, y0 = 0;// 按下点, 拖动中的每次 move 都从它算起

	/**
	 * Passed to RichWordInputLenthFilter in init to cap the editor input.
	 */
	private int wordLimit = 200;

	/**
	 * Non-null while a post is in flight. AddComment refuses a second submit until onPostExecute
	 * clears it.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;

	private String shareId;
	private String atUserId;
	private String atUsername;

	/**
	 * init must run after setContentView because it looks views up. setHandWriter must run after
	 * init because it uses the views and ctx set there, so the screen opens in handwriting mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_comment);
		setActionBar();
		init();
		setHandWriter(org.peltevia.handwrite.R.id.parserLatin);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_comment_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home closes the screen, the add action submits the comment, and any other item goes to
		// the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add:
			AddComment();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onDestroy() {
		hwContainer = null;
		topContainer = null;
		createMenu = null;
		watcher = null;
		ctx = null;
		rwHelper = null;
		content = null;
		repeatListener = null;
		bic = null;
		handWritePanel = null;
		scrollBar = null;
		System.gc();
		super.onDestroy();
	}

	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void init() {
		rwHelper = new RichWordHelper();
		repeatListener = new RepeatListener() {
			@Override
			public void repeatAction(View v) {
				ShareCommentActivity.this.onClick(v);
			}
		};
		watcher = new ContentWatcher();

		ctx = this;
		content = (NoteEditText) findViewById(R.id.editor);
		// Limits input through RichWordInputLenthFilter using wordLimit (200).
		content.setFilters(new InputFilter[] { new RichWordInputLenthFilter(wordLimit) });
		handWritePanel = (LinearLayout) findViewById(R.id.handwritePanels);
		scrollBar = findViewById(R.id.scrollbar);

		createMenu = (RayMenu) findViewById(R.id.createMenu);
		createMenu.setMainBtnDrawable(getResources().getDrawable(R.drawable.tmp_input_type));

		for (int i = 0; i < createMenuItems.length; ++i) {
			ImageView item = new ImageView(ctx);
			item.setId(createMenuItems[i]);
			item.setBackgroundResource(createMenuItems[i]);
			createMenu.addItem(item, this);
		}

		topContainer = (FrameLayout) findViewById(R.id.hweContainer);

		hwContainer = (FrameLayout) findViewById(R.id.frameLayoutContainer);
		// The connection targets the editor, so key events from the on-screen delete, space and
		// enter buttons are applied to it.
		bic = new BaseInputConnection(content, false);
		content.addBoundsLisener(this);
		content.addOnScrollChangedListener(this);
		content.addTextChangedListener(watcher);

		// These buttons get a touch listener for repeating and a click listener for single
		// presses, and both end in onClick.
		findViewById(R.id.delBtn).setOnTouchListener(repeatListener);
		findViewById(R.id.spaceBtn).setOnTouchListener(repeatListener);
		findViewById(R.id.enterBtn).setOnTouchListener(repeatListener);

		findViewById(R.id.delBtn).setOnClickListener(this);
		findViewById(R.id.spaceBtn).setOnClickListener(this);
		findViewById(R.id.enterBtn).setOnClickListener(this);
		findViewById(R.id.writeMode).setOnClickListener(this);
		topContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// onTouch consumes every touch on the handwriting container. Only scroll-bar touches are
		// acted on.
		hwContainer.setOnTouchListener(this);
		findViewById(R.id.scrollbar).setOnTouchListener(this);

		final Intent intent = getIntent();
		shareId = intent.getStringExtra("shareId");
		atUserId = intent.getStringExtra("atUserId");
		atUsername = intent.getStringExtra("atUsername");

		// The reply hint is shown only when a target user name was passed in.
		if (!TextUtils.isEmpty(atUsername)) {
			content.setHint(getString(R.string.hint_reply_comment, atUsername));
		}
	}

	private void AddComment() {
		// Checks in order: network available, at least one Word entered, no upload already
		// running. Each failure shows its own toast.
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			if (rwHelper.getWords() != null && rwHelper.getWords().size() > 0) {
				NoteComment nc = new NoteComment();
				nc.setContent(getContent());
				nc.setShareid(shareId);
				// The reply target is attached only when both the user id and the name are
				// present.
				if (!TextUtils.isEmpty(atUserId) && !TextUtils.isEmpty(atUsername)) {
					nc.setAtUserids(atUserId);
					nc.setAtusername(atUsername);
				}

				nc.setUserid(CommonUtil.getUser(this).getUserid());
				nc.setUsername(CommonUtil.getUser(this).getUsername());

				List<NoteComment> list = new ArrayList<NoteComment>();
				list.add(nc);
				Map<String, Object> param = new HashMap<String, Object>();
				// The one-comment list is serialised to a JSON string and stored under DATALIST.
				// The whole map is then serialised again as the form body, so the list travels as
				// a string nested inside the outer JSON.
				param.put(StaticUtil.DATALIST, JSON.toJSONString(list));

				if (uRunner == null) {
					uRunner = new UploaderRunner<HashMap<String, Object>>() {

						@Override
						protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
							HttpResponse hResponse = getFirstHttpResponse(results);
							return ResponseUtil.getResultMap(hResponse);
						}

						@Override
						protected void onPostExecute(HashMap<String, Object> result) {
							// Success means the "success" entry reads "1". Any other non-null
							// result shows its "msg" text, and a null result shows nothing.
							if (result != null && "1".equals(result.get("success").toString())) {
								Toast.makeText(ShareCommentActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
								finish();
							} else if (result != null) {
								String msg = result.get("msg").toString();
								Toast.makeText(ShareCommentActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
							// Cleared after every response, so the user can submit again after a
							// failure.
							uRunner = null;
						}
					};

					uRunner.execute(new FormUploader[] { new SimpleFormUploader(
							URI.create(HttpPaths.ADD_COMMENT_URL), JSON.toJSONString(param)) });
				} else {
					Toast.makeText(this, "正在处理，请稍候~", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "评论内容不能为空哦~", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one IOSRow per Word, in order, with an empty uri. Rich words are stored as XML text
	 * with isPic "1", and plain words as plain text with "0". For example, a plain 'a' followed by
	 * a handwritten word gives two rows: ("a", "0") and (xml, "1"). The TypeToken gives Gson the
	 * generic list type.
	 */
	private String getContent() {
		List<Word> words = rwHelper.getWords();
		List<IOSRow> rows = new ArrayList<IOSRow>();
		final int count = words.size();
		for (int i = 0; i < count; ++i) {
			Word word = words.get(i);

			IOSRow row = new IOSRow();
			row.setUri("");
			if (word.isRichWord())
				row.setText(word.toXmlString());
			else
				row.setText(word.toPainText());
			row.setIsPic(word.isRichWord() ? "1" : "0");
			rows.add(row);
		}

		Type typeOfSrc = new TypeToken<ArrayList<IOSRow>>() {
		}.getType();
		return new Gson().toJson(rows, typeOfSrc);
	}

	private void setHandWriter(long readModelId) {
		setHandWriter(ctx, handWritePanel, parser, hwContainer, topContainer, readModelId, content);
		// The new handwriter container is brought to the front, so the scroll bar is raised again
		// to stay above it.
		scrollBar.bringToFront();
	}

	private void setHandWriter(Context context, View handWritePanel, Class<? extends AGestureParseTask> parser, FrameLayout hwContainer,
			FrameLayout topContainer, long readModelId, EditText content) {
		// Each switch first focuses the editor, clears the tint and hides the keyboard. Keyboard
		// mode then removes the handwriter and shows the keyboard.
		content.requestFocus();
		topContainer.setBackgroundColor(Color.TRANSPARENT);
		toggleSoftKeyBoard(content, false);

		if (readModelId == R.id.parserNothing) {// 软键盘
			destoryHandWriteView(hwContainer);
			toggleSoftKeyBoard(content, true);

			Animations.switchView(context, new View[] { handWritePanel }, new View[] {}, 0, 0);
		} else {
			destoryHandWriteView(hwContainer);

			AHandwriter hWriter = null;
			// A handwriter is picked by menu or parser id. Any id other than the three patch ids,
			// including parserLatin, gets the full-screen writer.
			if (readModelId == R.id.parserFourPatch) {
				hWriter = new FourPatchHandWriter(context, parser);
			} else if (readModelId == R.id.parserNinePatch) {
				hWriter = new NinePatchHandWriter(context, parser);
			} else if (readModelId == R.id.parserTrilineHandWrite) {
				hWriter = new TrilineHandWriter(context, parser);
			} else {
				hWriter = new FullScreenHandWriter(context, parser);
			}

			topContainer.setBackgroundColor(Color.argb(22, 0, 222, 222));
			// The editor's line height is passed as the requested word size.
			hWriter.setReqWordSize(0, content.getLineHeight());

			hWriter.setOnParseFinishListener(this);
			hWriter.setSimpleOnGestureListener(new MySimpleOnGestureListener());
			// The writer fills the container, and bringing the container forward puts the writing
			// surface above the editor.
			hwContainer.addView(hWriter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			hwContainer.bringToFront();

			Animations.switchView(context, new View[] { handWritePanel }, new View[] {}, 0, 0);
		}
	}

	/**
	 * 删除容器中的手写view
	 */
	private void destoryHandWriteView(ViewGroup container) {
		// Searches from the topmost child down, then finishes and removes only the first
		// handwriter found. A null container does nothing.
		if (container != null) {
			final int childCount = container.getChildCount();
			for (int i = childCount - 1; i >= 0; i--) {
				View view = container.getChildAt(i);
				if (view instanceof AHandwriter) {
					((AHandwriter) view).finish();
					container.removeView(view);
					break;
				}
			}
		}
	}

	// 设置软键盘的显示或隐藏
	public void toggleSoftKeyBoard(TextView tv, boolean showSoftKeyBoard) {
		InputMethodManager imm = (InputMethodManager) (tv.getContext().getSystemService(INPUT_METHOD_SERVICE));// 获取输入法管理器
		if (showSoftKeyBoard) {
			// Before the keyboard is requested, the window is set to keep it visible and to resize
			// for it. Hiding uses the editor's window token.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			imm.showSoftInput(tv, 0);
		} else {
			imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
		}
	}

	@Override
	public void onParseFinish(Word word) {
		Log.d(TAG, "parseFinish" + word.toXmlString());
		// 插入正确位置的文字
		if (!content.hasFocus()) {
			content.requestFocus();
			content.setSelection(content.getText().length());
		}
		int where = content.getSelectionStart();
		word.setWordPosition(where);
		// The word is added to rwHelper before the text insert. The insert fires ContentWatcher,
		// which skips plain mirroring when the added text equals the latest added rich word's span
		// string, so the word is not recorded twice.
		rwHelper.insert(where, word);
		content.getText().insert(where, word.toSpanString());
	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// Each on-screen key sends a down and up pair through the editor's input connection, as a
		// real key press would.
		if (vId == R.id.delBtn) {
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		} else if (vId == R.id.spaceBtn) {
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		} else if (vId == R.id.enterBtn) {
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		} else if (vId == R.id.writeMode) {
			selectWriteMode(ctx, v);
		} else if (vId == R.drawable.tmp_keyboard) {
			setHandWriter(org.peltevia.handwrite.R.id.parserNothing);
		} else if (vId == R.drawable.tmp_handwrite) {
			setHandWriter(org.peltevia.handwrite.R.id.parserLatin);
		}
	}

	private void selectWriteMode(Context ctx, View v) {
		PopupMenu pm = new PopupMenu(ctx, v);
		pm.inflate(R.menu.write_mode);
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The chosen menu item id is used directly as the handwriter id.
				setHandWriter(item.getItemId());
				return false;
			}
		});
		pm.show();
	}

	private class ContentWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			Word latestWord = rwHelper.getLatestAddWord();
			String added = s.subSequence(start, start + count).toString();
			// True when the latest added word is rich but this change is not its span text,
			// meaning the edit is something else.
			final boolean isRichWordAddEx = latestWord != null && latestWord.isRichWord()
					&& !added.equals(latestWord.toSpanString().toString());
			// 不是刚插入的富文本时，按普通文本同步删除和插入
			if ((latestWord == null) || isRichWordAddEx || (!latestWord.isRichWord())) {
				int i = 0;
				for (i = 0; i < before; i++)
					rwHelper.delWord(start);

				for (i = 0; i < count; ++i) {
					PlainTextWord word = new PlainTextWord(s.charAt(start + i));
					word.setWordPosition(start + i);
					rwHelper.insert(start + i, word);
				}
			}

			Log.d(TAG,
					String.format("onTextchanged str %s start %d before %d count %d diff %s rwh %s ",//
							s, start, before, count, added, rwHelper.getPlainText()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	@Override
	public void onBoundsChanged(View v, RectF newBounds) {
		// Example: scrollY 0, height 800 and maxHeight 1600 give a percent of 0.5. With
		// scrollBarMaxY 700, toY is 0.5 × 700 × 0.9 = 315. The bar moves only for the editor and
		// only on Honeycomb or later.
		maxHeight = Math.max(newBounds.bottom, maxHeight);
		scrollPercent = (v.getScrollY() + v.getHeight()) / maxHeight;
		float toY = scrollPercent * scrollBarMaxY * 0.9f;
		if (v.getId() == R.id.editor) {

			if (VersionUtil.hasHoneycomb()) {
				scrollBar.setY(toY);
			}
		}
	}

	public class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress!");
			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			Log.d(TAG, "onDoubleTap!");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			Log.d(TAG, "onSingleTapConfirmed!");

			// A single tap on the writing surface is replayed to the editor as a down and up pair,
			// so tapping still moves the cursor under the handwriting view.
			e.setAction(MotionEvent.ACTION_DOWN);
			content.onTouchEvent(e);
			e.setAction(MotionEvent.ACTION_UP);
			content.onTouchEvent(e);

			return true;
		}

	}

	@Override
	public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
		if (!scrollBarOnTouch) {
			// Maps the scroll offset onto the bar's range. Example: maxHeight 1600, editor height
			// 800 and t 400 give 400 / 800 × 700 = 350. Older versions move the bar through
			// ViewHelper.
			float toY = t / (maxHeight - content.getHeight()) * scrollBarMaxY;
			if (VersionUtil.hasHoneycomb()) {
				scrollBar.setY(toY);
			} else {
				ViewHelper.setY(scrollBar, toY);
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		// Recomputed on every layout pass, so the bar range follows editor resizes such as the
		// keyboard appearing.
		scrollBarMinY = 0;
		if (content != null && scrollBar != null) {
			scrollBarMaxY = content.getHeight() - scrollBar.getHeight();
		}
		if (scrollBar != null)
			scrollBar.bringToFront();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch");
		float distanceY = 0;
		final int id = v.getId();
		final int action = event.getAction();
		// Only scroll-bar touches are handled. The down event records the finger position and
		// marks the bar as dragged.
		if (id == R.id.scrollbar) {
			if (MotionEvent.ACTION_DOWN == action) {
				x0 = event.getX();
				y0 = event.getY();
				scrollBarOnTouch = true;
			} else if (MotionEvent.ACTION_MOVE == action) {// move
				// getY is relative to the bar. Because the bar is moved by the same amount, each
				// move measures roughly the step since the last moved position.
				float distanceMoveY = event.getY() - y0;

				distanceY = distanceMoveY;
				Log.v(TAG, String.format("point move distanceY %f ", distanceY));
				// 拖动距离大于一定的数值后才进行滚动操作
				if (Math.abs(distanceY) > MIN_DRAG_DISTANCE && VersionUtil.hasHoneycomb()) {
					float toY = v.getY() + distanceY;

					// The bar is kept within [scrollBarMinY, scrollBarMaxY] before the editor is
					// scrolled.
					if (toY < scrollBarMinY)
						toY = scrollBarMinY;
					else if (toY > scrollBarMaxY) {
						toY = scrollBarMaxY;
					}

					v.setY(toY);
					// Inverse of the onScrollChanged mapping. Example: toY 350, scrollBarMaxY 700
					// and a content range of 800 scroll the editor to 400. A negative result, from
					// content shorter than the editor, is clamped to 0.
					int contentY = FastMath.round((toY / scrollBarMaxY) * (maxHeight - content.getHeight()));
					if (contentY < 0) {
						contentY = 0;
					}

					content.scrollTo(0, contentY);
				}
			} else if (MotionEvent.ACTION_UP == action) {// up
				// Releasing ends the drag, so editor scrolling moves the bar again. The distances
				// are only logged.
				scrollBarOnTouch = false;
				distanceY = event.getX() - x0;
				distanceY = event.getY() - y0;
				Log.v(TAG, String.format("point down-up distanceY %f ", distanceY));
			}
		}
		// Every touch passed here is consumed, including those on the handwriting container.
		return true;
	}

}
