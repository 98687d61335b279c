/*
 * Shows one bitmap inside a screen-sized view and lets the user move, pinch-resize and delete it
 * while it is selected. Either init stores the image and sets displayRect, the target rectangle in
 * view coordinates. onDraw stretches the whole bitmap (scrollRect) into displayRect, and when
 * isDrawBoard is set it also draws a dashed border and a red cross box at the top-right corner,
 * keeping that box in rect. Touch handling runs only while isDrawBoard is set: touchDown records
 * the grab point and tests the cross box, then move events either drag displayRect or step its
 * size through setScale. The x, y fields and the sx, sy offsets let translate rebuild the
 * rectangle after scrolling.
 */
package org.peltevia.views_transition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.peltevia.library.R;

public class PhotoImageView extends View {
    private static final String TAG = PhotoImageView.class.getSimpleName();
    /**
     * Touch modes: touchDown sets DRAG, a second finger landing more than 10 px from the first
     * sets ZOOM, and lifting any extra finger sets NONE.
     */
    static final int NONE = 0;

    static final int DRAG = 1;

    static final int ZOOM = 2;

    /**
     * Direction flags passed to setScale and setScale4Zoom.
     */
    static final int BIGGER = 3;
    static final int SMALLER = 4;
    /**
     * 模式
     */
    private int mode = NONE;
    /**
     * 缩放比例
     */
    private float scale = 0.04f;
    private int edittextheight;

    public interface PhotoCloseListener {
        void onClose(PhotoImageView v, int type);
    }

    /**
     * Screen Y of this view, measured once by touchDown and used to turn raw touch Y into view
     * coordinates; 0 means not measured yet.
     */
    private int topheight = 0;
    /**
     * 绘图坐标
     */
    public Rect displayRect = null;
    /**
     * 滚动坐标
     */
    private Rect scrollRect = null;
    /**
     * changeBitmap is what onDraw paints; after the five-argument init it is the same object as
     * originalBitmap, whose width is the baseline for the size ratios.
     */
    public Bitmap changeBitmap = null, originalBitmap = null;
    private float matrixNumber;

    public float getMatrixNumber() {
        return matrixNumber;
    }

    public void setMatrixNumber(float matrixNumber) {
        this.matrixNumber = matrixNumber;
    }

    private String photoName;
    private String photoFlag;//Photo标志位

    public String getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(String photoFlag) {
        this.photoFlag = photoFlag;
    }

    /**
     * 移动标志位
     */
    public boolean isPhotoMove = false;
    /**
     * 缩放标志位
     */
    public boolean isPhotoZoom = false;

    public void setDrawBoard(boolean isDrawBoard) {
        this.isDrawBoard = isDrawBoard;
    }

    /**
     * onDraw sets this to the displayRect object itself, not a copy.
     */
    private Rect rec;


    /**
     * 是否要绘制选中框
     */
    public boolean isDrawBoard = false;
    /**
     * 图片原始宽度
     */
    private int startWidth = 0;
    /**
     * 图片显示的宽度
     */
    private int showWidth;
    /**
     * 图片显示的高度
     */
    private int showHeight;
    /**
     * 屏幕宽度
     */
    private int screenW;

    public int getShowHeight() {
        return showHeight;
    }

    public void setShowHeight(int showHeight) {
        this.showHeight = showHeight;
    }

    public int getShowWidth() {
        return showWidth;
    }

    public void setShowWidth(int showWidth) {
        this.showWidth = showWidth;
    }

    /**
     * 屏幕高度
     */
    private int screenH;
    /**
     * 上下左右坐标
     */
    private int start_x, stop_x, change_x, start_y, stop_y, change_y;
    /**
     * 移动标志位
     */
    private boolean ismove = false;

    public int getScreenH() {
        return screenH;
    }

    public void setScreenH(int screenH) {
        this.screenH = screenH;
    }

    public int getScreenW() {
        return screenW;
    }

    public void setScreenW(int screenW) {
        this.screenW = screenW;
    }


    /**
     * y holds the image top with sy added back and x its left; translate subtracts sx and sy from
     * them. pscale is the canvas zoom applied in onDraw.
     */
    private float x, y, pscale = 1;

    private AlertDialog.Builder delDialog;


    /**
     * These overrides of View.getX/setX (and getY/setY below) do not call super, so they only
     * record the image position and never move the view itself.
     */
    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public PhotoCloseListener closeListener;


    /*
	 * get delPhoto rect
	 */
    public Rect getRect() {
        // Null until onDraw has run with isDrawBoard set.
        return rect;
    }

    private Rect rect;

    public Rect getRec() {
        return rec;
    }


    /**
     * 添加监听
     *
     * @param listener
     */
    public void addListener(PhotoCloseListener listener) {
        this.closeListener = listener;

    }

    /**
     * 移除监听
     */
    public void removeListener() {
        this.closeListener = null;
    }


    public PhotoImageView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
    }


    public PhotoImageView(Context context) {
        super(context);
    }

    /**
     * Keeps the source bitmap, builds changeBitmap scaled by editmatrix_number on both axes, sizes
     * the view to w by h and puts the image's top-left at (editphotoX, editphotoY). Example: a
     * 400x300 source with factor 0.5 becomes 200x150. Returns false for a null bitmap or a factor
     * of 0; in the zero case x, y and originalBitmap are already stored but no changeBitmap or
     * rectangles are made.
     */
    public boolean init(Context c, Bitmap orginal_local, float editmatrix_number, int editphotoX, int editphotoY, int w, int h) {
        if (orginal_local != null) {
            this.setX(editphotoX);
            this.setY(editphotoY);
            this.originalBitmap = orginal_local;
            this.setPadding(0, 0, 0, 0);
            Matrix matrix = new Matrix();
            if (editmatrix_number != 0) {
                matrix.setScale(editmatrix_number, editmatrix_number);
                // The final true turns on filtering, so the resized pixels are smoothed.
                this.changeBitmap = Bitmap.createBitmap(orginal_local, 0, 0, orginal_local.getWidth(), orginal_local.getHeight(), matrix, true);
                screenW = w;
                screenH = h;
                showHeight = changeBitmap.getHeight();
                showWidth = changeBitmap.getWidth();
                FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(screenW,
                        screenH);
                this.setLayoutParams(viewParams);
                // The source rectangle covers the whole bitmap, so onDraw stretches all of it into
                // displayRect at whatever size that rectangle later takes.
                scrollRect = new Rect(0, 0, showWidth, showHeight);
                displayRect = new Rect(editphotoX, editphotoY, showWidth + editphotoX,
                        showHeight + editphotoY);
                invalidate();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Upward allowance for dragging: a drag may raise the top to -scrolly but no higher.
     */
    private int scrolly;

    public void scrolly(int v) {
        scrolly = v;
    }

    /**
     * Pins the image to the top edge and keeps its height, which relies on showHeight matching the
     * current rectangle.
     */
    public void changerectTop() {
        displayRect.set(displayRect.left, 0, displayRect.right, showHeight);

    }

    /**
     * Pins the image to the bottom with a 5 px gap: for screenH 1000 and showHeight 200 the
     * rectangle becomes top 795, bottom 995.
     */
    public void changerectBottom() {
        displayRect.set(displayRect.left, screenH - showHeight - 5, displayRect.right, screenH - 5);
    }

    /**
     * Uses the bitmap unscaled, so changeBitmap and originalBitmap become one object. screenW,
     * screenH and the layout params are left as they were, so the clamping in drag and setScale
     * depends on the setters.
     */
    public boolean init(Context c, Bitmap b, float m, int left, int top) {
        boolean success = false;
        if (b != null) {
            success = true;
            this.setX(left);
            this.setY(top);
            this.originalBitmap = b;
            changeBitmap = b;
            this.setPadding(0, 0, 0, 0);

            showHeight = changeBitmap.getHeight();
            showWidth = changeBitmap.getWidth();
            scrollRect = new Rect(0, 0, showWidth, showHeight);
            displayRect = new Rect(left, top, showWidth + left, showHeight + top);
            invalidate();
        }
        return success;
    }

    /**
     * Finger spacing at the last applied zoom step and at the current move event.
     */
    private float beforeLenght;
    private float afterLenght;

    /**
     * 计算两点之间的距离
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so it needs two fingers down; onTouchEvent calls it only on a
        // pointer-down and in ZOOM mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    public void setStartWidth(int startWidth) {
        this.startWidth = startWidth;
    }

    private float downX;
    private float downY;

    /**
     * 图片的点击判断
     *
     * @param event
     */
    public void touchDown(MotionEvent event) {
        // 记录点击下去时候状态
        mode = DRAG;
        // stop_x and stop_y hold the last raw screen position; move events place the image from
        // them and then refresh them.
        stop_x = (int) event.getRawX();
        stop_y = (int) event.getRawY();
        start_x = (int) event.getX();
        // When view X and raw X match, as when the view sits at the screen's left edge, the grab
        // offset inside the image is raw X minus the image's left: raw 300 with left 250 gives 50.
        if (start_x == stop_x) {
            start_x = stop_x - displayRect.left;
        }
        // Vertical grab offset inside the image; later raw Y values minus start_y give the new
        // top.
        start_y = stop_y - displayRect.top;
        change_x = (int) event.getRawX();
        change_y = stop_y - start_y;

        // Measured once; a reported screen Y of 0 is replaced by 100.
        if (topheight == 0) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            if (location[1] == 0)
                topheight = 100;
            else
                topheight = location[1];
        }
        // 为阻止和删除按钮区分开来 只有在图片范围内才可以移动
        if (stop_y - topheight > displayRect.top
                && stop_y - topheight < displayRect.bottom
                && stop_x > displayRect.left && stop_x < displayRect.right) {
            // Raw X is compared without an offset while raw Y is shifted by topheight, so this hit
            // test lines up with displayRect when the view's left edge is at screen X 0.
            ismove = true;
        } else {
            ismove = false;
        }

        downX = event.getX();
        downY = event.getY();

        //根据DEL区域的点击判断
        if (rect.contains(Math.round(downX), Math.round(downY))) {
            // The dialog builder is made on first use and reused. rect comes from the last onDraw,
            // so the cross box must have been drawn before a touch can hit it.
            if (delDialog == null)
                delDialog = createDelDialog();
            delDialog.show();
        }
    }

    /**
     * Confirm reports onClose with type 0, which the container treats as delete. Cancel only
     * dismisses.
     */
    private AlertDialog.Builder createDelDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete)
                .setMessage(R.string.delAlert)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (closeListener != null)
                                    closeListener.onClose(PhotoImageView.this, 0);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true in every state, so this view keeps getting the gesture, but it reacts only
        // while selected.
        if (isDrawBoard) {
            // ACTION_MASK strips the pointer index so the pointer-down and pointer-up cases match
            // for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                // 多点触碰时
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (spacing(event) > 10f) {
                        mode = ZOOM;
                        beforeLenght = spacing(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The remaining finger does not drag again until the next ACTION_DOWN.
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 移动状态时候 判断图片的位置和大小 保证一直在界面内
                    if (ismove) {
                        this.isPhotoMove = true;
                        if (mode == DRAG) {
                            // The new rectangle keeps the grab offset. Example: raw X 1000, offset
                            // 50, width 200 and screenW 1080 give 950..1150, which the right clamp
                            // turns into 880..1080. Only left, right and top are clamped; nothing
                            // stops the image going below the screen.
                            int startx = stop_x - start_x;
                            int stopx = stop_x + showWidth - start_x;
                            int starty = stop_y - start_y;
                            int stopy = stop_y - start_y + showHeight;
                            if (startx < 0) {
                                startx = 0;
                                stopx = showWidth;
                            }
                            if (stopx > screenW) {
                                stopx = screenW;
                                startx = screenW - showWidth;
                            }
                            if (starty < -scrolly) {
                                starty = -scrolly;
                                stopy = showHeight - scrolly;
                            }

                            displayRect.set(startx, starty, stopx, stopy);

                            this.setX(displayRect.left);
                            // y stores the top with sy added back so translate can subtract it
                            // again.
                            this.setY(displayRect.top + sy);
                            invalidate();
                            // Raw positions are refreshed after the rectangle is set, so each move
                            // places the image from the previous event's position.
                            stop_x = (int) event.getRawX();
                            stop_y = (int) event.getRawY();
                            break;
                        } else if (mode == ZOOM) {
                            // 如果两个手指的距离小于10像素 不识别为缩放事件
                            if (spacing(event) > 10f) {
                                afterLenght = spacing(event);
                                float gapLenght = afterLenght - beforeLenght;
                                if (gapLenght == 0) {
                                    break;
                                }
                                // 缩放距离大于5 被认为是符合要求的
                                if (Math.abs(gapLenght) > 5f) {
                                    if (gapLenght > 0) {// 放大

                                        this.setScale(scale, BIGGER);
                                    } else {
                                        this.setScale(scale, SMALLER);
                                    }
                                    // beforeLenght moves only when a step is applied, so spreads
                                    // smaller than 5 px add up across events until one passes the
                                    // threshold.
                                    beforeLenght = afterLenght;
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return true;
    }


    /**
     * 缩放图片设置
     *
     * @param step
     * @param flag 放大和缩小标志位 (3) (4)
     */
    public void setScale(float step, int flag) {
        // Zooms about the centre: each side moves by step times the current size, cut to int.
        // Example: 200x100 with step 0.04 gains 8 and 4 px per side and becomes 216x108.
        // isPhotoZoom is set even when no step is applied.
        isPhotoZoom = true;
        // Growth stops once the width ratio reaches 2, or when the grown rectangle would cross the
        // left, right or top edge; shrinking stops once the ratio falls to 0.8.
        if (flag == BIGGER && this.getMatrix_number() < 2) {
            int startx = displayRect.left - (int) (showWidth * step);
            int stopx = displayRect.right + (int) (showWidth * step);
            int starty = displayRect.top - (int) (showHeight * step);
            if (startx < 0 || stopx > screenW || starty < 0) {
                return;
            } else {
                displayRect.set(displayRect.left - (int) (showWidth * step),
                        displayRect.top - (int) (showHeight * step),
                        displayRect.right + (int) (showWidth * step),
                        displayRect.bottom + (int) (showHeight * step));
            }
        } else if (flag == SMALLER && this.getMatrix_number() > 0.8f) {
            displayRect.set(displayRect.left + (int) (showWidth * step),
                    displayRect.top + (int) (showHeight * step),
                    displayRect.right - (int) (showWidth * step),
                    displayRect.bottom - (int) (showHeight * step));
        }
        // Position and size are read back from the rectangle even when no step was applied.
        this.setX(displayRect.left);
        this.setY(displayRect.top + sy);
        showWidth = displayRect.right - displayRect.left;
        showHeight = displayRect.bottom - displayRect.top;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        // pscale scales everything drawn, border and cross box included, about the canvas origin.
        canvas.scale(pscale, pscale);
        if (this.changeBitmap != null) {
            canvas.drawBitmap(this.changeBitmap, scrollRect, displayRect, paint);
        }
        rec = displayRect;
        int recLeft = 0;
        int recTop = 0;
        int recRight = 0;
        int recButtom = 0;
        if (isDrawBoard) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            // The first stroke runs from (right-50, top+5) to (right-5, top+50) and the second
            // mirrors it, so the cross fills the 45 px square that is stored in rect below.
            recLeft = rec.right - 50;
            recTop = rec.top + 5;
            recRight = rec.right - 5;
            recButtom = rec.top + 50;
            canvas.drawLine(recLeft, recTop, recRight, recButtom, paint);
            recLeft = rec.right - 50;
            recTop = rec.top + 50;
            recRight = rec.right - 5;
            recButtom = rec.top + 5;
            canvas.drawLine(recLeft, recTop, recRight, recButtom, paint);
            // Rebuilt on each selected draw so touchDown tests the box at the image's current
            // corner.
            rect = new Rect(rec.right - 50, rec.top + 5, rec.right - 5, rec.top + 50);
            canvas.drawRect(rect, paint);
            {
                // Dashes 5 px on and 5 px off; the effect is set after the cross box is drawn, so
                // only the outer border is dashed.
                PathEffect effects = new DashPathEffect(new float[]{5.f, 5.f, 5.f, 5.f}, 1);
                paint.setPathEffect(effects);
                canvas.drawRect(rec, paint);
            }
        }
    }

    /**
     * 获得显示图标与原图的比例
     *
     * @return
     */
    public float getMatrix_number() {
        // Ratio of displayed width to a baseline width, which defaults to the original bitmap's
        // width on first use: baseline 500 and showWidth 250 give 0.5. With no baseline set it
        // needs originalBitmap.
        if (this.startWidth == 0) {
            this.startWidth = originalBitmap.getWidth();
        }
        return (float) showWidth / startWidth;
    }

    /**
     * Same ratio, but always measured against the original bitmap. Without one it returns 100,
     * which fails the BIGGER limit and lands in the empty SMALLER branch, so setScale4Zoom then
     * leaves the rectangle alone.
     */
    public float getMatrix_number4Zoom() {
        float k = 100;
        if (originalBitmap != null) {
            k = (float) showWidth / originalBitmap.getWidth();
        }
        return k;
    }

    /**
     * 缩放图片
     *
     * @param step
     * @param flag
     */
    public void setScale4Zoom(float step, int flag) {
        // Pins the top-left at (0,0) and moves only the right and bottom edges by step times the
        // current size; it grows while the ratio is under 3 and shrinks while it is above 0.6.
        if (flag == BIGGER && this.getMatrix_number4Zoom() < 3) {
            if (this.getMatrix_number4Zoom() == 100) {

            } else {
                displayRect.set(0, 0, displayRect.right + (int) (showWidth * step),
                        displayRect.bottom + (int) (showHeight * step));
            }
        } else if (flag == SMALLER && this.getMatrix_number4Zoom() > 0.6f) {
            if (this.getMatrix_number4Zoom() == 100) {

            } else {
                displayRect.set(0, 0, displayRect.right - (int) (showWidth * step),
                        displayRect.bottom - (int) (showHeight * step));
            }
        }
        showWidth = displayRect.right - displayRect.left;
        showHeight = displayRect.bottom - displayRect.top;
        invalidate();
    }

    /**
     * 根据比例缩放
     *
     * @param scale
     */
    public void scale(float scale) {
        // Only stores the canvas zoom; translate also uses it to bound the scroll offsets.
        this.pscale = scale;
        invalidate();
    }

    /**
     * Scroll offsets subtracted from x and y when displayRect is rebuilt.
     */
    private int sx = 0;
    private int sy = 0;

    public int getSx() {
        return sx;
    }

    public void setSx(int pos) {
        sx = pos;
    }

    public int getSy() {
        return sy;
    }

    public void setSy(int pos) {
        sy = pos;
    }

    /**
     * Sets the vertical offset outright, without the clamping that translate applies, then
     * rebuilds displayRect from x, y and the current size.
     */
    public void translateTo(float y) {
        sy = (int) y;
        int scalexlen = showWidth;
        int scaleylen = showHeight;

        int left = (int) this.getX() - sx;
        int top = (int) this.getY() - sy;
        int right = scalexlen + left;
        int bottom = top + scaleylen;
        displayRect.set(left, top, right, bottom);
        invalidate();
    }

    /**
     * Adds the deltas to sx and sy and clamps them to the range pscale exposes. For screenW 1000
     * and pscale 2 the canvas shows 500 px of content, so sx stays within 0..500; h plays the same
     * role for sy. The rectangle is then rebuilt at (x - sx, y - sy).
     */
    public void translate(float x, float y, int h) {
        sx += (int) x;
        sy += (int) y;
        int scalexlen = showWidth;
        int scaleylen = showHeight;
        if (sx < 0)
            sx = 0;
        if (sx > (int) (screenW - screenW / pscale))
            sx = (int) (screenW - screenW / pscale);
        if (sy < 0)
            sy = 0;
        if (sy > h - h / pscale)
            sy = (int) (h - h / pscale);
        int left = (int) this.getX() - sx;
        int top = (int) this.getY() - sy;
        int right = scalexlen + left;
        int bottom = top + scaleylen;
        displayRect.set(left, top, right, bottom);
        invalidate();
    }

    public void destroy() {
        // The isRecycled checks stop a bitmap shared by both fields (after the five-argument init)
        // from being recycled twice; afterwards onDraw has nothing to paint.
        if (this.changeBitmap != null && !changeBitmap.isRecycled()) {
            changeBitmap.recycle();
            changeBitmap = null;
        }
        if (this.originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
    }

    public Rect getDisplayRect() {
        return displayRect;
    }
}
