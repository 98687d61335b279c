/*
 * Attaches a handwriting comment panel to a view's root. The constructor inflates the panel, adds
 * a handwriting view built around the given parse-task class, wires the listeners and adds the
 * panel, hidden, to the root. Clicking the bound view toggles between the panel and the soft
 * keyboard. Each parsed Word arrives in onParseFinish and is inserted at the cursor into both the
 * edit box and richWordHelper, using the same index for both. Send hands richWordHelper to a sync
 * or async listener; dismissal goes through MyHandler, which clears the text and helper and hides
 * the panel. onLayoutChange sizes and places the panel on each root layout.
 */
package org.peltevia.handwrite.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.peltevia.handwrite.RichWordInputLenthFilter;
import org.peltevia.handwrite.mode.AHandwriter;
import org.peltevia.handwrite.mode.AutoPatchHandWriter;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.library.R;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.utils.RepeatListener;
import org.peltevia.utils.VersionUtil;

/**
 * 基于手写模式的评论输入框，绑定到{@link View}上，点击该View时弹出手写区域
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommentView implements android.view.View.OnClickListener, AParseTask.ParseFinishListener,
		View.OnLayoutChangeListener, View.OnKeyListener, View.OnTouchListener, View.OnFocusChangeListener {
	private static final String TAG = CommentView.class.getSimpleName();
	private static final class HeightRatio {
		/**
		 * Fraction of the root height given to the handwriting view: 0.65 when the root is wider
		 * than it is tall, 0.37 otherwise.
		 */
		public static final float HEIGHT_RATIO_LANDSCAPE = 0.65f, HEIGHT_RATIO_PORTRAIT = 0.37f;
	}
	/* 完成输入后清空文本并关闭输入框 */
	private class MyHandler extends Handler {
		public static final int FINISH_INPUT_TAB = 100;

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case FINISH_INPUT_TAB:
				editText.getText().clear();
				// Cleared only on dismiss, so an async listener still sees the words until then.
				richWordHelper.clear();
				handwriteCmt.setVisibility(View.GONE);
				// The soft keyboard is hidden as well, so the dismissed state shows neither panel
				// nor keyboard.
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				break;
			}
		}
	}

	public interface WriteFinishListener {
		void onWriteFinish(RichWordHelper richWordHelper);
	}

	/* 异步发送，完成后由调用方调用FinishUI.dismiss()关闭输入框 */
	public interface AsyncWriteFinishListener {
		void onWriteFinish(FinishUI finishUI, RichWordHelper richWordHelper);
	}

	public class FinishUI {
		public void dismiss() {
			// Posts instead of acting directly, so clearing and hiding happen on mHandler's
			// thread.
			mHandler.obtainMessage(MyHandler.FINISH_INPUT_TAB).sendToTarget();
		}
	}

	/**
	 * The constructor applies this default of 30 through the length filter; setWordLimit replaces
	 * that filter.
	 */
	private int wordLimit = 30;
	private Context ctx;
	private InputMethodManager imm;
	private ViewGroup rootView;
	private View view;
	private EditText editText;
	private ImageView btnDel, btnSpace, btnEnter, btnPalette, btnInputMethod;
	private Button btnSend;
	private LinearLayout handwriteCmt, writingArea, inputArea, btnActionsArea;
	private AHandwriter handWriter;
	private BaseInputConnection bic;
	private WriteFinishListener sendListener;
	private AsyncWriteFinishListener asyncSendListener;
	private Handler mHandler = new MyHandler();
	private FinishUI finishUI = new FinishUI();
	private RichWordHelper richWordHelper = new RichWordHelper();

	private CommentView(View view, Class<? extends AGestureParseTask> parseTask) {
		this.view = view;
		this.ctx = view.getContext();
		this.rootView = (ViewGroup) view.getRootView();
		/* 输入法管理器 */
		imm = ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE));

		handwriteCmt = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.handwrite_cmt, null);
		/* 手写区域 */
		writingArea = (LinearLayout) handwriteCmt.findViewById(R.id.writingArea);
		/* 获取输入框和控制手写输入法布局 */
		inputArea = (LinearLayout) handwriteCmt.findViewById(R.id.editLayout);
		btnActionsArea = (LinearLayout) handwriteCmt.findViewById(R.id.btnActionsLayout);
		handWriter = new AutoPatchHandWriter(this.ctx, parseTask);
		/* 手写内容 输入框 */
		editText = (EditText) handwriteCmt.findViewById(R.id.content);
		editText.setFilters(new InputFilter[] { new RichWordInputLenthFilter(wordLimit) });

		/* 控制输入框{删除一个字符，空格符，输入换行符} */
		btnDel = (ImageView) handwriteCmt.findViewById(R.id.btnDel);
		btnSpace = (ImageView) handwriteCmt.findViewById(R.id.btnSpace);
		btnEnter = (ImageView) handwriteCmt.findViewById(R.id.btnEnter);

		btnPalette = (ImageView) handwriteCmt.findViewById(R.id.btnPalette);

		/* 在手写区域与系统输入法之间切换 */
		btnInputMethod = (ImageView) handwriteCmt.findViewById(R.id.btnInputMethod);

		/* 发送输入内容 */
		btnSend = (Button) handwriteCmt.findViewById(R.id.btnSend);

		// Key events sent through this connection are delivered to editText, so delete, space and
		// enter act at its cursor.
		bic = new BaseInputConnection(editText, false);
		// addOnLayoutChangeListener exists only from Honeycomb on, so on older versions the panel
		// is never positioned by onLayoutChange.
		if (VersionUtil.hasHoneycomb()) {
			/* 弹出框位置可变 */
			rootView.addOnLayoutChangeListener(this);
		}

		// Touches that reach the root itself go to onTouch, which can close the panel.
		rootView.setOnTouchListener(this);
		editText.setOnClickListener(this);

		// Each repeatAction sends a down-then-up key pair chosen by the button id; any other id
		// sends nothing.
		RepeatListener repeatListener = new RepeatListener() {
			@Override
			public void repeatAction(View v) {
				int id = v.getId();
				if (id == R.id.btnDel) {
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				} else if (id == R.id.btnSpace) {
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
				} else if (id == R.id.btnEnter) {
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
					bic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				}
			}
		};
		btnDel.setOnTouchListener(repeatListener);
		btnSpace.setOnTouchListener(repeatListener);
		btnEnter.setOnTouchListener(repeatListener);
		btnPalette.setOnClickListener(this);
		btnInputMethod.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		handWriter.setOnParseFinishListener(this);
		// A click on the bound view goes to onClick, which toggles the panel.
		view.setOnClickListener(this);
		editText.setOnFocusChangeListener(this);
		// Keeps the input method from switching to its full-screen extract editor in landscape.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setOnKeyListener(this);
		editText.setLongClickable(false);
		if (VersionUtil.hasHoneycomb()) {
			/* V3.0以上， 本方式禁止长按弹出框 */
			editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Returning false from onCreateActionMode prevents the selection action mode from
			// being created, so no cut/copy bar appears.
			editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				public void onDestroyActionMode(ActionMode mode) {
				}

				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}
			});
		}
		// The panel is appended as the root's last child and stays hidden until the bound view is
		// clicked.
		writingArea.addView(handWriter);
		/* 添加到view底部 */
		rootView.addView(handwriteCmt);
		handwriteCmt.setVisibility(View.GONE);
	}

	/**
	 * Each call builds a new instance and adds another panel to the root.
	 */
	public static CommentView bindView(View srcView, Class<? extends AGestureParseTask> parseTask) {
		return getInstance(srcView, parseTask);
	}

	private static CommentView getInstance(View srcView, Class<? extends AGestureParseTask> parseTask) {
		return new CommentView(srcView, parseTask);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnPalette) {
		} else if (id == R.id.btnInputMethod) {
			// Switches between the handwriting view and the system keyboard; INVISIBLE keeps the
			// writing area's space in the layout.
			if (writingArea.isShown()) {
				writingArea.setVisibility(View.INVISIBLE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			} else {
				writingArea.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}
		} else if (id == R.id.btnSend) {
			// A sync listener takes priority if both are set, and the panel is dismissed right
			// after it returns. An async listener must call finishUI.dismiss() itself, and with no
			// listener set the panel is dismissed at once.
			if (sendListener != null) {
				sendListener.onWriteFinish(richWordHelper);
				finishUI.dismiss();
			} else if (asyncSendListener != null) {
				asyncSendListener.onWriteFinish(finishUI, richWordHelper);
			} else {
				finishUI.dismiss();
			}
		} else if (id != R.id.content && id == view.getId()) {
			if (handwriteCmt.isShown()) {
				handwriteCmt.setVisibility(View.GONE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			} else {
				handwriteCmt.setVisibility(View.VISIBLE);
				writingArea.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}
			// Focus moves to the edit box in both branches, so typed or parsed text lands there.
			editText.requestFocus();
		}

	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onParseFinish(Word result) {
		// The same cursor index is used for the helper and the text, so each Word's position
		// matches its span.
		int index = editText.getSelectionStart();
		result.setWordPosition(index);
		richWordHelper.insert(index, result);
		editText.getText().insert(index, result.toSpanString());
	}

	public CommentView setReqBitmapSize(float width, float height) {
		handWriter.setReqWordSize(width, height);
		return this;
	}

	public CommentView setWriteFinishListener(WriteFinishListener listener) {
		this.sendListener = listener;
		return this;
	}

	public CommentView setAysncWriteFinishListener(AsyncWriteFinishListener listener) {
		this.asyncSendListener = listener;
		return this;
	}

	public CommentView setSpanType(AGestureParseTask.SpanStrType type) {
		handWriter.setSpanStrType(type);
		return this;
	}

	public CommentView setParseLevel(AParseTask.Level level) {
		handWriter.setParseLevel(level);
		return this;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {
		// Only the root's own layout changes move or resize the panel.
		if (v.getId() == rootView.getId()) {
			// right and bottom are used as width and height, which holds while left and top are 0.
			int currentWidth = right, currentHeight = bottom;
			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			int btnBottombarHeight = inputArea.getHeight() + btnActionsArea.getHeight();
			// Example: a root 1080 wide and 1920 tall is portrait, so 1920 × 0.37 = 710.4 gives a
			// 710-pixel writer.
			int handWriterHeight = Float.valueOf(
					(currentWidth > currentHeight) ? currentHeight * HeightRatio.HEIGHT_RATIO_LANDSCAPE
							: currentHeight * HeightRatio.HEIGHT_RATIO_PORTRAIT).intValue();
			handWriter.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, handWriterHeight));
			// A visible frame ending above the root's bottom means the soft keyboard covers the
			// lower part, so only the input and button bars are shown, sitting right on top of it.
			if (r.bottom < bottom) {
				/* 软键盘弹出可变显示区域 */
				writingArea.setVisibility(View.GONE);
				handwriteCmt.layout(0, r.bottom - btnBottombarHeight, currentWidth, r.bottom);
			} else {
				writingArea.setVisibility(View.VISIBLE);
				// Example: with height 1920, bars 200 and writer 710, the panel spans from 1010 to
				// 1920.
				handwriteCmt.layout(0, currentHeight - btnBottombarHeight - handWriterHeight,
						currentWidth, currentHeight);
			}
		}
		/* 未设置尺寸时，默认使用输入框行高 */
		RectF size = handWriter.getReqBitmapSize();
		// Runs on any layout change; with a line height of 48 the size becomes (0, 48), and
		// because the height is then non-zero this does not run again.
		if (size.width() == 0 && size.height() == 0) {
			handWriter.setReqWordSize(0, editText.getLineHeight());
		}
	}

	public void setWordLimit(int wordLimit) {
		this.wordLimit = wordLimit;
		editText.setFilters(new InputFilter[] { new RichWordInputLenthFilter(wordLimit) });
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (v.getId() == editText.getId()) {
			// Back is consumed only while the panel is shown; otherwise it passes through.
			if (handwriteCmt.isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
				handled = true;
				handwriteCmt.setVisibility(View.GONE);
			}
		}
		return handled;
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		// A touch that reaches the root inside the visible frame closes the panel and keyboard;
		// returning false leaves the event unconsumed.
		if (handwriteCmt.isShown() && new RectF(r).contains(ev.getX(), ev.getY())) {
			handwriteCmt.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == editText.getId()) {
			// Losing focus hides the panel but not the soft keyboard.
			if (!hasFocus) {
				handwriteCmt.setVisibility(View.GONE);
			}
		}
	}

}
