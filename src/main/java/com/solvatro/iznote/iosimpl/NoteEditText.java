/*
 * Extends the platform text editor for notes in three ways. It draws a rule under every laid-out
 * line and continues evenly spaced rules to the bottom of the view. It reports changes in visible
 * content height and scroll position to single registered listeners. It replaces the system
 * selection UI with its own: startTextSelectionMode caches the Layout in mLayout, lazily builds a
 * SelectionModifierCursorController, and shows two HandleView popups at the selection ends plus a
 * button popup that forwards copy, cut, paste and delete to a NoteViewListener. Dragging a handle
 * sends touch coordinates through the controller, which maps them to a text offset, rewrites the
 * selection and repositions both handles. Handles read mLayout, so startTextSelectionMode must run
 * before any handle is positioned.
 */
package com.solvatro.iznote.iosimpl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvatro.iznote.R;

import java.lang.reflect.Field;

import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.utils.DensityUtil;
import org.peltevia.utils.VersionUtil;

public class NoteEditText extends EditText
{
	private static final String TAG = NoteEditText.class.getSimpleName();
	
    /**
     * Single receiver of the bounds computed in afterTextChanged; a later registration replaces
     * it.
     */
    private OnBoundsChangedListener listener;
    /**
     * Extra pixels between the extrapolated rules drawn below the last text line, set to 5dp in
     * myInit.
     */
    private float spaceHeight;
    /**
     * Layout snapshot taken only in startTextSelectionMode and read by getVerticalOffset and
     * positionAtCursor, so it is null until that call and is refreshed only by it.
     */
    private android.text.Layout mLayout;
    Context mContext;
    Rect mTempRect;
    private SelectionModifierCursorController mSelectionModifierCursorController;
    private MyOnScrollChangedListener scrollListener;
    /**
     * Scratch buffer for getLocationInWindow shared by both handles; every call overwrites it, so
     * its values hold only until the next location query.
     */
    final int[] mTempCoords = new int[2];
    private NoteViewListener mNoteViewListener;
    /**
     * Null means the default level; getParseLevel substitutes FATEST.
     */
    private AParseTask.Level level;
	private Paint linePaint;
     
    
    public NoteEditText(Context context)
    {
        super(context);
        myInit(context);
    }
    
    public NoteEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        myInit(context);
    }

    public NoteEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        myInit(context);
    }
    
    private Rect r= new Rect();
    private Rect lr = new Rect();
    /**
     * One RectF reused for every bounds callback, so a listener receives the same mutable instance
     * each time.
     */
    private RectF bounds = new RectF();
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void myInit(Context context) {
		this.mContext = context;
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Without a WindowManager the default windowHeight stays in place for the popup's
		// bottom-edge check.
		if (wm != null)
		{
		 this.windowWidth = wm.getDefaultDisplay().getWidth();
		 this.windowHeight = wm.getDefaultDisplay().getHeight();
		}
		
		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.linePaint.setColor(getResources().getColor(R.color.holo_blue_light));
		
		this.setBackgroundColor(Color.TRANSPARENT);

		// Reflection writes TextView's private cursor drawable resource so the caret uses
		// R.drawable.color_cursor. If the field cannot be found or set, the exception is printed
		// and the platform cursor stays.
		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(this, R.drawable.color_cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		spaceHeight = DensityUtil.dip2px(context, 5);

		this.addTextChangedListener(new TextWatcher() {
			// Seeded once at construction from line count times line height; after the first edit
			// it tracks scrollY plus view height instead.
			private int mHeight = getLineCount() * getLineHeight();

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Bottom of the visible area in content pixels. For example, scrollY 120 and view
				// height 600 give 720.
				int height = NoteEditText.this.getScrollY() + NoteEditText.this.getHeight();
				// Fires only when that value differs from the last edit's, so edits that keep the
				// same height send no callback.
				if (height != mHeight && NoteEditText.this.listener != null) {
					bounds.set(0, 0, NoteEditText.this.getWidth(), height);
					NoteEditText.this.listener.onBoundsChanged(NoteEditText.this, bounds);
				}
				mHeight = height;
			}
		});
		
		// Returning false from onCreateActionMode stops the system selection action mode from
		// starting, leaving the custom popup menu as the only selection UI.
		setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onPrepareActionMode(android.view.ActionMode mode,
					Menu menu) {
				return false;
			}

			public void onDestroyActionMode(android.view.ActionMode mode) {
			}

			public boolean onCreateActionMode(android.view.ActionMode mode,
					Menu menu) {
				return false;
			}

			public boolean onActionItemClicked(android.view.ActionMode mode,
					MenuItem item) {
				return false;
			}
		});
	}
    
    public AParseTask.Level getParseLevel(){
    	return level == null ? AParseTask.Level.FATEST : level;
    }
    
    
    public void setParseLevel(AParseTask.Level level){
    	this.level = level;
    }

    @Override
    public boolean onPreDraw() {
    	// Runs before every draw. On Honeycomb or later, any level whose val() is below NORMAL's
    	// switches the view to a software layer.
    	if (VersionUtil.hasHoneycomb() && getParseLevel().val() < AParseTask.Level.NORMAL.val())
    	{
    		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
		return super.onPreDraw();
    	
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
    	
    	// Rules are skipped in layout-editor preview.
    	if (!this.isInEditMode()){
		    	float height = getHeight();
		    	// Spacing for extrapolated rules. For example, line height 40px plus spaceHeight
		    	// 10px gives 50px.
		    	float lineHeight = getLineHeight() + spaceHeight;
		    	int lineCount = getLineCount();
		    	this.getLineBounds(0, r);
		
		    	// Enough rules to fill the view or cover all text, whichever is more. For example,
		    	// height 800 at 50px spacing gives 16; with 3 text lines that is 3 real rules and
		    	// 13 extrapolated.
		    	int linesNum = Math.max(Math.round(height / lineHeight), lineCount);
		
		    	float calLine = 0;
		    	
		        
		    	for (int i = 0; i <linesNum; i++) {
		    	      if ( i < lineCount) {
		    	    	this.getLineBounds(i, lr);
		    	        canvas.drawLine(lr.left, lr.bottom, lr.right, lr.bottom,  linePaint);
		    	        calLine = lr.bottom;
		    	      } else {
		    	        calLine += lineHeight;
		    	        canvas.drawLine(r.left, calLine, r.right, calLine,  linePaint);
		    	      }
		    	    }
    	}
    	// The text is drawn after the rules, so glyphs sit on top of them.
    	super.onDraw(canvas);
    	
    }

    
    /**
     * Receives every scroll change forwarded from onScrollChanged, with this view as the first
     * argument.
     */
    public interface MyOnScrollChangedListener {
        void onScrollChanged (View noteEditText, int l, int t, int oldl, int oldt);
    }
    
    /**
     * Despite the name, this keeps only one listener and replaces any earlier one.
     */
    public  void addBoundsLisener(OnBoundsChangedListener listener)
    {
    	this.listener = listener;
    }
    
    /**
     * Also single-slot: a new listener replaces the previous one.
     */
    public void addOnScrollChangedListener (MyOnScrollChangedListener scrollListener)
    {
    	this.scrollListener = scrollListener;
    }
    
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert)
    {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        if (this.scrollListener!=null){
        	scrollListener.onScrollChanged(this, horiz, vert, oldHoriz, oldVert);
        }
        // Logs at debug level on every scroll step.
        Log.d(TAG, String.format("onScrollChanged horiz %d vert %d oldHoriz %d oldVert %d", horiz,vert,oldHoriz,oldVert));
    }
    
    
    boolean canPaste() {
        return false;
    }
    
    /**
     * 将r的坐标转换为edittext内容的坐标
     * @param r r的坐标在edittext可视区域内的坐标
     * */
    private void convertFromViewportToContentCoordinates(Rect r) {
        final int horizontalOffset = viewportToContentHorizontalOffset();
        r.left += horizontalOffset;
        r.right += horizontalOffset;

        final int verticalOffset = viewportToContentVerticalOffset();
        r.top += verticalOffset;
        r.bottom += verticalOffset;
    }
    
    private int viewportToContentHorizontalOffset() {
        return getCompoundPaddingLeft() - getScrollX();
    }

    private int viewportToContentVerticalOffset() {
        int offset = getExtendedPaddingTop() - getScrollY();
        // The gravity offset is added only for bottom or centred text.
        if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
            offset += getVerticalOffset(false);
        }
        return offset;
    }
    
    /**
     * Vertical offset of the text layout when the gravity is not top.
     * */
    private int getVerticalOffset(boolean forceNormal) {
        int voffset = 0;
        final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        // Uses the cached mLayout rather than getLayout(), so when gravity is not top this
        // requires startTextSelectionMode to have run.
        Layout l = mLayout;    

        if (gravity != Gravity.TOP) {
            int boxht = getMeasuredHeight() - getExtendedPaddingTop() -
                    getExtendedPaddingBottom();
            int textht = l.getHeight();

            // The offset is nonzero only when the text is shorter than the box. For example, box
            // 500 and text 300 give 200 for BOTTOM and 100 for centred text, since the shift
            // halves.
            if (textht < boxht) {
                if (gravity == Gravity.BOTTOM)
                    voffset = boxht - textht;
                else // (gravity == Gravity.CENTER_VERTICAL)
                    voffset = (boxht - textht) >> 1;
            }
        }
        return voffset;
    }
    
    
    
    /**
     * Identity mapping; every selection write in this class passes through it, so it is the single
     * point to remap offsets.
     */
    private int caculateselectionPostion(int selectionPosition)
    {
    	return selectionPosition;
    }

    /**
     * Converts view coordinates to a character offset, or returns -1 when there is no layout yet.
     */
    public int getOffset(int x, int y) {
        if (getLayout() == null) return -1;
        y = Math.max(0, y - getTotalPaddingTop());
        // y is clamped to the last pixel row above the bottom padding, so touches in the padding
        // resolve to the edge line.
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        
        // Absolute offset at the EditText level
        y += getScrollY();
        
        // Offset at the Layout level
        int line = getLayout().getLineForVertical(y);
        return getOffsetForHorizontal(line, x);
    }
    
    private int getOffsetForHorizontal(int line, int x) {
        // Same clamping for x; for example, x 5 with left padding 16 becomes 0 before scrollX is
        // added.
        x = Math.max(0, x - getTotalPaddingLeft());
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);

        // Absolute offset at the EditText level
        int absoluteX = x + getScrollX();

        return getLayout().getOffsetForHorizontal(line, absoluteX);
    }

    /**
     * Like getOffset, but resists jumping to an adjacent line. The finger must go more than an
     * eighth of the previous line's height past that line's edge before the line changes.
     */
    int getHysteresisOffset(int x, int y, int previousOffset) {
        Layout layout = getLayout();
        if (layout == null) return -1;

        y = Math.max(0, y - getTotalPaddingTop());
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);

        // Absolute offset at the EditText level
        y += getScrollY();
        
        // Offset at the Layout level
        int line = getLayout().getLineForVertical(y);
        
        int previousLine = layout.getLineForOffset(previousOffset);
        int previousLineTop = layout.getLineTop(previousLine);
        int previousLineBottom = layout.getLineBottom(previousLine);
        // For example, previous line top 100 and bottom 140 give a threshold of 5. y 143 on the
        // next line stays on the previous line, while y 146 moves to it.
        int hysteresisThreshold = (previousLineBottom - previousLineTop) / 8;
        
        if (line == previousLine + 1 && y - previousLineBottom < hysteresisThreshold ||
            line == previousLine - 1 && previousLineTop - y < hysteresisThreshold) {
            line = previousLine;
        }

        return getOffsetForHorizontal(line, x);
    }

    CursorController getSelectionController() {
        // The controller is created once. On that first creation it registers for touch-mode
        // changes so leaving touch mode hides the handles.
        if (mSelectionModifierCursorController == null) {
            mSelectionModifierCursorController = new SelectionModifierCursorController();

            final ViewTreeObserver observer = getViewTreeObserver();
            if (observer != null) {
                observer.addOnTouchModeChangeListener(mSelectionModifierCursorController);
            }
        }

        return mSelectionModifierCursorController;
    }
    
    public void startTextSelectionMode()
    {
    	// Must precede showing, because handle positioning and the gravity offset read mLayout.
    	mLayout = getLayout();
    	// Called for its side effect: it guarantees mSelectionModifierCursorController exists
    	// before show() is called on it below.
    	getSelectionController();
    	Selection.setSelection(this.getEditableText(), 
    			caculateselectionPostion(getSelectionStart()), 
    			caculateselectionPostion(getSelectionEnd()));
    	this.mSelectionModifierCursorController.show();
    }
    
    
    public void stopTextSelectionMode()
    {
    	// Safe no-op before selection mode has ever started.
    	if (mSelectionModifierCursorController!=null)
    		this.mSelectionModifierCursorController.hide();
    }
    
    /**
     * Extends the touch-mode listener so the controller can be registered directly with the
     * ViewTreeObserver.
     */
    public  interface CursorController extends ViewTreeObserver.OnTouchModeChangeListener {
        /**
         * Makes the cursor controller visible on screen.
         */
    	
        public void show();
        /**
         * Hide the cursor controller from screen.
         */
        public void hide();

        public boolean isShowing();
        
        public void updatePosition();
        /**
         * Entry point for handle drags; x and y are the handle's proposed position.
         */
        void updatePosition(HandleView handle, int x, int y);

        boolean onTouchEvent(MotionEvent event);

        public void onDetached();
        
        public void finishSelection();
    }
    
    /**
     * A CursorController instance can be used to control a cursor in the text.
     * It is not used outside of {@link NoteEditText}.
     * @hide
     */
    private class SelectionModifierCursorController implements CursorController {
        // The cursor controller images 
        private HandleView mStartHandle, mEndHandle;
        // Whether selection anchors are active
        private boolean mIsShowing;
        // Double tap detection
        private long mPreviousTapUpTime = 0;
        /**
         * Position of the previous ACTION_DOWN, compared against the next one for double-tap
         * distance.
         */
        private int mPreviousTapPositionX;
        private int mPreviousTapPositionY;
        // Where the user first touched, to start the selection on move
        private int mMinTouchOffset, mMaxTouchOffset;
        /**
         * Built lazily on the first showPopupMenu and then reused.
         */
        private PopupWindow popupmenu;
        /**
         * Popup content, null until the first popup. calPopupMenuPosition reads its measured
         * height.
         */
        View view = null;
        /**
         * The controller's own cached screen location, separate from the outer view's
         * window-location buffer.
         */
        int[] mTempCoords = new int[2];
        
        /**
         * Touch offsets start at -1. The start handle uses the left-pointing drawable and the end
         * handle the right-pointing one.
         */
        SelectionModifierCursorController() {
            resetTouchOffsets();
            mStartHandle = new HandleView(this, HandleView.LEFT);
            mEndHandle = new HandleView(this, HandleView.RIGHT);
        }
        
        public void show() {
            // The flag is set first because updatePosition does nothing unless showing. The popup
            // comes last because it reads the handle positions set by show.
            mIsShowing = true;
            updatePosition();
            mStartHandle.show();
            mEndHandle.show();
            showPopupMenu();
        }
        
        public void hide() {
            if (mStartHandle != null) mStartHandle.hide();
            if (mEndHandle != null) mEndHandle.hide();
            if (popupmenu!=null) popupmenu.dismiss();
            mIsShowing = false;
        }
        
        public boolean isShowing() {
            return mIsShowing;
        }

        /**
         * Maps a dragged handle's position to an offset, with hysteresis against that handle's raw
         * selection end.
         */
        public void updatePosition(HandleView handle, int x, int y) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            final int previousOffset;
            final int min;
            final int max;
            if (selectionStart > selectionEnd) {
            	min = selectionEnd;
            	max = selectionStart;
            } else {
            	min = selectionStart;
            	max = selectionEnd;
            }
            if (handle == mStartHandle) {
            	previousOffset = selectionStart;
            } else {
            	previousOffset = selectionEnd;
            }

            int offset = getHysteresisOffset(x, y, previousOffset);
            
            if (handle == mStartHandle) {
	            // Start handle: a move that lands on min or beyond max is ignored. Otherwise max
	            // becomes the anchor and the offset the moving end, capped at max-1 so one
	            // character stays selected. For example, on 10..20, a drag to 14 sets (20,14), a
	            // drag to 20 sets (20,19), and a drag to 25 is ignored.
	            if (min == offset) return;
	            
	            if (offset <= max) {
	                    if (offset == max ) offset = max - 1;
	                    selectionStart = max;
	                    selectionEnd = offset;
	            } else return; 
            }else{
            	// End handle mirrors this: a move that lands on max or below min is ignored, and
            	// an offset equal to min is bumped to min+1.
            	if (max == offset) return;
            	
                if (offset >= min) {
                    if (offset == min ) offset = min + 1;
                    selectionStart = min;
                    selectionEnd = offset;
                } else return; 
            	
            }

            // Drops negative offsets, such as the -1 returned when there is no layout.
            if (selectionStart >= 0  && selectionEnd >= 0) {
                Selection.setSelection(getEditableText(), 
                		caculateselectionPostion(selectionStart), 
                		caculateselectionPostion(selectionEnd)
                		);
                // The popup stays hidden while dragging; finishSelection on release shows it
                // again.
                hidePopupMenu();
                updatePosition();
                if (getmNoteViewListener()!=null)
                	getmNoteViewListener().afterSelection();
            }
        }

        /**
         * Repositions both handles from the current selection, sorting the ends so the start
         * handle always takes the smaller offset.
         */
        public void updatePosition(){
            if (isShowing()) {
                final int selectionStart = getSelectionStart();
                final int selectionEnd = getSelectionEnd();

                // A negative selection end hides the handles and popup instead of positioning
                // them.
                if ((selectionStart < 0) || (selectionEnd < 0)) {
                    hide();
                    return;
                }
                
                final int min;
                final int max;
                if (selectionStart > selectionEnd) {
                	min = selectionEnd;
                	max = selectionStart;
                } else {
                	min = selectionStart;
                	max = selectionEnd;
                }

                mStartHandle.positionAtCursor(min, true, true);
                mEndHandle.positionAtCursor(max, true,false);
            }
        }

        /**
         * ACTION_DOWN records the touched offset as both min and max. A second down within the
         * double-tap timeout and slop distance shows the selection UI. It always returns false, so
         * the event is not consumed here.
         */
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    mMinTouchOffset = mMaxTouchOffset = getOffset(x, y);
                        
                    final long duration = SystemClock.uptimeMillis() - mPreviousTapUpTime;
                    if (duration <= ViewConfiguration.getDoubleTapTimeout()) {
                        final int deltaX = x - mPreviousTapPositionX;
                        	final int deltaY = y - mPreviousTapPositionY;
                        	// Squared distances avoid a square root. For example, slop 100 gives
                        	// 10000, and a move of 60,70 gives 8500, which counts as a double tap.
                        	final int distanceSquared = deltaX * deltaX + deltaY * deltaY;
                        	final int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
                        	final int slopSquared = doubleTapSlop * doubleTapSlop;
                        	if (distanceSquared < slopSquared) {
                        		show();
                        	}
                        }
                    
                    mPreviousTapPositionX = x;
                    mPreviousTapPositionY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    // Stamps the release time that the next ACTION_DOWN measures against.
                    mPreviousTapUpTime = SystemClock.uptimeMillis();
                    break;                    

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // Handle multi-point gestures. Keep min and max offset positions.
                    // Only activated for devices that correctly handle multi-touch.
                    if (mContext.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
                        // Widens the min and max touch offsets to cover every pointer, and only on
                        // devices reporting distinct multitouch.
                        updateMinAndMaxOffsets(event);
                    }
                    break;
            }
            return false;
        }

        private void updateMinAndMaxOffsets(MotionEvent event) {
            int pointerCount = event.getPointerCount();
            for (int index = 0; index < pointerCount; index++) {
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                int offset = getOffset(x, y);
                // For example, pointers at offsets 12 and 40 with stored 20..20 widen the range to
                // 12..40.
                if (offset < mMinTouchOffset) mMinTouchOffset = offset;
                if (offset > mMaxTouchOffset) mMaxTouchOffset = offset;
            }
        }
        
        public int getMinTouchOffset() {
            return mMinTouchOffset;
        }
        
        public int getMaxTouchOffset() {
            return mMaxTouchOffset;
        }
        
        public void resetTouchOffsets() {
            // -1 marks both touch offsets as unset.
            mMaxTouchOffset = mMinTouchOffset = -1;
        }
        
        public boolean isSelectionStartDragged() {
            return mStartHandle.isDragging();
        }

        public void onTouchModeChanged(boolean isInTouchMode) {
            // Leaving touch mode hides the handles and popup.
            if (!isInTouchMode) {
                hide();
            }
        }
        
        public void onDetached() {
        }
        
        private void hidePopupMenu() {
            if (popupmenu!=null) popupmenu.dismiss();
        }
        
        private void showPopupMenu() {
            if (popupmenu == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.mynote_popup_menu, null);
                // Measuring with both specs 0 (UNSPECIFIED) gives the content's natural size, so
                // its measured height is known before the popup is first placed.
                view.measure(0, 0);

                popupmenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent background draws nothing. It is set so the popup can react to
                // outside touches.
                ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
                popupmenu.setBackgroundDrawable(cd);
                popupmenu.setOutsideTouchable(true);

                Button btnCopy = (Button)view.findViewById(R.id.btn_MyNote_Copy);
                btnCopy.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            // Each button acts and closes the selection UI only when a
                            // NoteViewListener is set; otherwise a tap does nothing.
                            if (getmNoteViewListener()!=null) {
                                getmNoteViewListener().copy();
                                hide();
                            }
                        }
                    });
                LinearLayout mynoteLinearLayout = (LinearLayout)view.findViewById(R.id.mynotelayout);
                // Background alpha 230 of 255 keeps the menu slightly translucent.
                mynoteLinearLayout.getBackground().setAlpha(230);
                Button btnCut = (Button)view.findViewById(R.id.btn_MyNote_Cut); 
                btnCut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            if (getmNoteViewListener()!=null) {
                                getmNoteViewListener().cut();
                                hide();
                            }
                        }
                    });
                Button btnPast = (Button)view.findViewById(R.id.btn_MyNote_Past);
                btnPast.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            if (getmNoteViewListener()!=null) {
                                getmNoteViewListener().past();
                                hide();
                            }
                        }
                    });
                Button btndeleteSelection = (Button)view.findViewById(R.id.btn_MyNote_DeleteSelection); 
                btndeleteSelection.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            if (getmNoteViewListener()!=null) {
                                getmNoteViewListener().deleteSelection();
                                hide();
                            }
                        }
                    });
            }
            // The position is recomputed on every show, so the popup follows the current handles.
            int[] pos = new int[2];
            calPopupMenuPosition(pos);
            // NO_GRAVITY makes pos an absolute window position.
            popupmenu.showAtLocation(NoteEditText.this, Gravity.NO_GRAVITY , pos[0], pos[1]);
        }

        
        /**
         * Places the menu above the start handle at the start handle's x. If the start handle is
         * within two line heights of the view's top, it moves below the end handle instead, and
         * back above the end handle when that would pass windowHeight.
         */
        private void calPopupMenuPosition(int[] position) {
            // The screen location is fetched while the cached y is 0 and kept otherwise.
            if (this.mTempCoords[1] == 0) {
                getLocationOnScreen(this.mTempCoords);
            }
            // For example, view top 100 and line height 40 give sHeight 180, so a start handle at
            // y 150 sends the menu below the end handle.
            int sHeight = this.mTempCoords[1] + NoteEditText.this.getLineHeight() * 2;
            int posy = mStartHandle.getCurrentPositinonY() - view.getMeasuredHeight();
            position[0] = mStartHandle.getCurrentPositionX();
            if(sHeight > mStartHandle.getCurrentPositinonY()) {
                position[0] = mEndHandle.getCurrentPositionX();
                posy = mEndHandle.getCurrentPositinonY() + NoteEditText.this.getLineHeight();
                if (mEndHandle.getCurrentPositinonY() + view.getMeasuredHeight()+NoteEditText.this.getLineHeight() > NoteEditText.this.windowHeight) {
                    posy = mEndHandle.getCurrentPositinonY() - view.getMeasuredHeight();
                }
            }
            position[1] = posy;
        }

	@Override
	public void finishSelection() {
		Selection.setSelection(NoteEditText.this
				.getEditableText(), caculateselectionPostion(NoteEditText.this
				.getSelectionStart()), caculateselectionPostion(NoteEditText.this
				.getSelectionEnd()));
		showPopupMenu();
	}
    }

    /**
     * A HandleView is a draggable cursor or selection indicator.
     * It is used by {@link NoteEditText}.
     * @hide
     */
    private class HandleView extends View {
        private Drawable mDrawable;
        /**
         * Popup window that hosts this view; clipping is disabled so it may extend past the screen
         * edges.
         */
        private PopupWindow mContainer;
        /**
         * Handle position relative to this view after scroll removal, set in moveTo.
         */
        private int mPositionX;
        private int mPositionY;
        private CursorController mController;
        private boolean mIsDragging;
        /**
         * Difference between the raw touch point and the handle position, captured on ACTION_DOWN.
         */
        private float mTouchToWindowOffsetX;
        private float mTouchToWindowOffsetY;
        /**
         * Horizontal point of the drawable aligned with the caret, a fifth or half of its width.
         */
        private float mHotspotX;
        private float mHotspotY;
        /**
         * Negative lift applied to drag targets, 30% of the handle height.
         */
        private float mTouchOffsetY;
        /**
         * Window location of this view at drag start; moveTo shifts the touch offsets when it
         * changes.
         */
        private int mLastParentX;
        private int mLastParentY;
        /**
         * Target of the vertical hysteresis in ACTION_MOVE; it is 0 unless assigned.
         */
        private float mIdealVerticalOffset;
        /**
         * Window coordinates where the popup was last placed; calPopupMenuPosition reads them.
         */
        private int currentPositionY ;
        private int currentPositionX ;
        /**
         * Set by positionAtCursor; true for the start handle. It selects the extra vertical shift
         * while dragging.
         */
        private boolean isleft = false;
        private  int mHeight; 
        /**
         * Handle top from the last positionAtCursor, before the start-handle adjustment, compared
         * with the line height during drags.
         */
        private int boundsTop = 0;
        private boolean  mPositionOnTop = false;
        private Matrix matrix = new Matrix();
        
        
        /**
         * Position the handle is pointing to the left.
         */
        public static final int LEFT = 0;

        /**
         * Position the handle is centered.
         */
        public static final int CENTER = 1;
        
        /**
         * Position the handle is pointing to the right.
         */
        public static final int RIGHT = 2;
            

        
        /**
         * Creates a HandleView with the specified orientation.
         *
         * @param pos One of LEFT, CENTER and RIGHT.
         */
        public HandleView(CursorController controller, int pos) {
            super(NoteEditText.this.mContext);
            this.mController = controller;
            this.mContainer = new PopupWindow(NoteEditText.this.mContext, null, android.R.attr.textSelectHandleWindowStyle);
            this.mContainer.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.mContainer.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.mContainer.setClippingEnabled(false);
            
            setOrientation(pos);
            // At construction currentPositionY is still 0, so for LEFT this holds whenever line
            // height is positive, and mPositionOnTop becomes true.
            if (pos == LEFT && currentPositionY - NoteEditText.this.getLineHeight() < 0)
            {
            	this.mPositionOnTop = (pos == LEFT && currentPositionY - NoteEditText.this.getLineHeight() < 0);
            	invalidate();
            }
        }
        
        public void setOrientation(int pos) {
            // pos must be LEFT, CENTER or RIGHT; any other value leaves mDrawable unset before it
            // is dereferenced below.
            switch (pos) {
                case LEFT: {
                    mDrawable = NoteEditText.this.mContext.getResources().getDrawable(R.drawable.text_select_handle_left);

                    final int handleWidth = mDrawable.getIntrinsicWidth();
                    // Integer division before widening; for example, a 50px-wide drawable gives a
                    // hotspot of 10.
                    mHotspotX = handleWidth / 5;
                    break;
                }
                case CENTER: {
                    mDrawable = NoteEditText.this.mContext.getResources().getDrawable(R.drawable.text_select_handle_right);
                    final int handleWidth = mDrawable.getIntrinsicWidth();
                    mHotspotX = handleWidth / 2;
                    break;
                }

                case RIGHT: {
                    mDrawable = NoteEditText.this.mContext.getResources().getDrawable(R.drawable.text_select_handle_right);
                    final int handleWidth = mDrawable.getIntrinsicWidth();
                    mHotspotX = handleWidth / 5;
                    break;
                }
            }
            
           
            final int handleHeight = mDrawable.getIntrinsicHeight();
            // For example, a 60px-tall handle gives -18, so drag targets sit above the finger.
            mTouchOffsetY = -handleHeight * 0.30f;
            mHotspotY = 0; 
            this.mHeight = handleHeight;
            invalidate();
        }
        
        @Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view is sized to the drawable, and the WRAP_CONTENT popup takes that size.
            setMeasuredDimension(mDrawable.getIntrinsicWidth(),
                    mDrawable.getIntrinsicHeight());
           
        }
        
        public int getCurrentPositinonY(){
        	return currentPositionY;
        }
        
        public int getCurrentPositionX(){
        	return currentPositionX;
        }
        
        public int getHandleHeight(){
        	return mHeight;
        }
        
        public void show() {
            if (!isPositionVisible()) {
            	hide();
            } else {
	            // The window location of this view plus the relative handle position gives the
	            // popup origin, recorded in currentPosition for menu placement.
	            this.mContainer.setContentView(this);
	            final int[] coords = NoteEditText.this.mTempCoords;
	            NoteEditText.this.getLocationInWindow(coords);
	            currentPositionY = coords[1] + mPositionY;
	            currentPositionX = coords[0] + mPositionX;
	            mContainer.showAtLocation(NoteEditText.this, Gravity.NO_GRAVITY, coords[0] + mPositionX, coords[1] + mPositionY);
            }

        }
        
        public void hide() {
            mIsDragging = false;
            mContainer.dismiss();
        }
        
        public boolean isShowing() {
            return mContainer.isShowing();
        }
        
        private boolean isPositionVisible() {
            return true; 
        }
        
        private void moveTo(int x, int y) {
            // Subtracts scroll to get view-relative coordinates. Negative results become -20 for x
            // and -10 for y; for example, x -300 becomes -20.
            mPositionX = x -  NoteEditText.this.getScrollX();
            mPositionY = y -  NoteEditText.this.getScrollY();
            
            if (mPositionX < 0)
            {
            	mPositionX = -20;
            }
            if (mPositionY < 0 )
            {
            	mPositionY = -10;
            }

            if (isPositionVisible()) {
                int[] coords = null;
                // A showing popup is moved in place; a hidden one is shown at the new spot.
                if (mContainer.isShowing()) {
                	coords = NoteEditText.this.mTempCoords;
                    NoteEditText.this.getLocationInWindow(coords);
                    currentPositionY = coords[1] + mPositionY;
                    currentPositionX = coords[0] + mPositionX;
                    mContainer.update(coords[0] + mPositionX, coords[1] + mPositionY,
                            getWidth(), getHeight());
                } else {
                    show();
                }
                
                if (mIsDragging) {
                    if (coords == null) {
                    	coords = NoteEditText.this.mTempCoords;
                        NoteEditText.this.getLocationInWindow(coords);                        
                    }
                    // If this view moved in its window during a drag, the touch offsets shift by
                    // the same delta so the handle stays under the finger.
                    if (coords[0] != mLastParentX || coords[1] != mLastParentY) {
                        mTouchToWindowOffsetX += coords[0] - mLastParentX;
                        mTouchToWindowOffsetY += coords[1] - mLastParentY;
                        mLastParentX = coords[0];
                        mLastParentY = coords[1];
                    }
                }
            } else {
                hide();
            }
        }
        
        @Override
        public void onDraw(Canvas c) {
        	// Draws the drawable at a third of the view's size; for example, a 60x90 view gives a
        	// 20x30 drawable.
        	int with = getWidth()/3;
        	int height = getHeight()/3;
            mDrawable.setBounds(0, 0,with, height);
            if (mPositionOnTop) {
            	c.save();
            	matrix.reset();
            	matrix.setRotate(180);
            	mDrawable.draw(c);
            	c.setMatrix(matrix);
            	c.restore();
            }
            else {
            	mDrawable.draw(c);
            }
        }
        
		@Override
        public boolean onTouchEvent(MotionEvent ev) {
            final float rawX = ev.getRawX();
            final float rawY = ev.getRawY();

			int action = ev.getActionMasked();
            
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Remember finger down position
                    mTouchToWindowOffsetX = rawX - mPositionX;
                    mTouchToWindowOffsetY = rawY - mPositionY;
                    final int [] coords = NoteEditText.this.mTempCoords;
                    NoteEditText.this.getLocationInWindow(coords);
                    mLastParentX = coords[0];
                    mLastParentY = coords[1];
                    mIsDragging = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Vertical hysteresis: keep the vertical offset between the ideal offset and the previous one.
                    final float previousVerticalOffset = mTouchToWindowOffsetY - mLastParentY;
                    final float currentVerticalOffset = rawY - mPositionY - mLastParentY;
                    float newVerticalOffset;
                    if (previousVerticalOffset < mIdealVerticalOffset) {
                        newVerticalOffset = Math.min(currentVerticalOffset, mIdealVerticalOffset);
                        newVerticalOffset = Math.max(newVerticalOffset, previousVerticalOffset);
                    } else {
                        newVerticalOffset = Math.max(currentVerticalOffset, mIdealVerticalOffset);
                        newVerticalOffset = Math.min(newVerticalOffset, previousVerticalOffset);
                    }
                    mTouchToWindowOffsetY = newVerticalOffset + mLastParentY;
                    
                    // Adds half the hotspot to x. The y target includes the negative touch lift.
                    float newPosX = rawX - mTouchToWindowOffsetX + mHotspotX / 2;
                    float newPosY = rawY - mTouchToWindowOffsetY + mTouchOffsetY ;
                	int moveY = 0;
                    // The start handle was raised in positionAtCursor, so its drag target is
                    // pushed back down. The shift is one line height when the handle sat exactly
                    // one line down, else 5/3 of it; for example, line height 30 gives 50.
                    if (isleft)
                    {
                    	if (boundsTop == getLineHeight())
	                    {
	                    	moveY = getLineHeight();
	                    }
	                    else
	                    {
	                    	moveY = getLineHeight() * 5 / 3;
	                    }
                    }
                    this.mController.updatePosition(this, Math.round(newPosX), Math.round(newPosY) + moveY);
                    break;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel ends the drag and restores the menu through
                    // finishSelection.
                    mIsDragging = false;
                    mController.finishSelection();
                    break;                    
                    
            }
            // Always consumes the event so the handle keeps receiving the gesture.
            return true;
        }
        
        public boolean isDragging() {
            return mIsDragging ;
        }
        
        /**
         * Places the handle at a text offset using the cached mLayout, so it requires
         * startTextSelectionMode to have run.
         */
        void positionAtCursor(final int offset, boolean bottom, boolean isleft ) {
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();

            final Layout layout = NoteEditText.this.mLayout;
            final int line = layout.getLineForOffset(offset);
            final int lineTop = layout.getLineTop(line);
            final int lineBottom = layout.getLineBottom(line);
            Rect bounds = new Rect();
            bounds.left = (int)(layout.getPrimaryHorizontal(offset) - mHotspotX) + NoteEditText.this.getScrollX();
            
            // bottom=true puts the handle's top at the line's bottom; otherwise the handle sits
            // one handle height above the line's top.
            bounds.top = (bottom ? lineBottom : lineTop - mHeight) + NoteEditText.this.getScrollY();
            
            bounds.right = bounds.left + width;
            bounds.bottom = bounds.top + height;
            
            this.isleft = isleft;
            
            boundsTop = bounds.top;
            // The start handle is lifted: by one line height if its top equals exactly one line
            // height, else by 27/15 of it. For example, line height 30 turns top 90 into 36 and
            // top 30 into 0. Its bottom always drops by 27/15.
            if (isleft)
            { 
            	bounds.top = (bounds.top == getLineHeight()) ? 
            			(bounds.top - getLineHeight()) : (bounds.top - getLineHeight()*27/15) ;
            	bounds.bottom = bounds.bottom - getLineHeight()*27/15;
            }

         
            // The scrollX and scrollY added above cancel here, and moveTo then subtracts scroll
            // again. For example, lineBottom 200, top padding 16 and scrollY 50 give a y of 166
            // before the left-handle lift.
            convertFromViewportToContentCoordinates(bounds);
            
            moveTo(bounds.left, bounds.top);
            
        }
    }
    
    
    public NoteViewListener getmNoteViewListener() {
        return mNoteViewListener;
    }

    public void setmNoteViewListener(NoteViewListener mNoteViewListener) {
        this.mNoteViewListener = mNoteViewListener;
    }
    /**
     * Defaults used when no WindowManager is available; only windowHeight is read, by
     * calPopupMenuPosition.
     */
    protected int windowWidth = 480;
    protected int windowHeight = 800;

    /**
     * In this class the popup buttons invoke copy, cut, past and deleteSelection, and each
     * accepted handle move invokes afterSelection.
     */
    public interface NoteViewListener{
        public void copy();
        public void cut();
        public void past();
        public void translateSelection();
        public void addReminderSelection();
        public void deleteSelection();
        public void afterSelection();
        public void copyTo();
        public void cutTo();
    }
    
	/**
	 * Collapses the selection to the offset under x,y. Unlike getOffset, y is corrected only by
	 * scrollY, and x goes to the layout with no padding or scroll correction.
	 */
	public void moveCursorToIndex(float x, float y) {
		try {
			Layout layout = this.getLayout();
			// Without a layout this does nothing; any exception from the layout lookup is printed
			// and the selection stays as it was.
			if (layout != null) {
				int line = layout.getLineForVertical(this.getScrollY() + (int) y);
				Editable ed = this.getEditableText();
				int startPoint = layout.getOffsetForHorizontal(line, x);
				int selectionposition = caculateselectionPostion(startPoint);
				Selection.setSelection(ed, selectionposition);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	  
}
