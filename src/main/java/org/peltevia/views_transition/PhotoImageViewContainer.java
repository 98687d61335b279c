/*
 * Holds PhotoImageView children, turns short taps into selection and passes delete requests to an
 * outer listener. onInterceptTouchEvent records the down point. When the finger lifts within 10 px
 * of it, the container selects the image under that point through setClickedImg or reports
 * onSelectNothing. Children added through addView(View) get this container as their close
 * listener. A confirmed delete therefore comes back to onClose, which notifies the listener and
 * removes the view.
 */
package org.peltevia.views_transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ecom.android.internal.util.FastMath;

public class PhotoImageViewContainer extends FrameLayout implements
		PhotoImageView.PhotoCloseListener {
	private static final String TAG = PhotoImageViewContainer.class.getSimpleName();

	public PhotoImageViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Only this constructor makes the container fill its parent; the XML constructor takes its
	 * layout from attributes.
	 */
	public PhotoImageViewContainer(Context context) {
		super(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
	}

	/**
	 * The first child in child order that contains the point is selected, all others are
	 * deselected, and the loop stops there. The break matters because bringChildToFront reorders
	 * children under the index.
	 */
	public boolean setClickedImg(float x, float y) {
		int count = getChildCount();
		boolean findOne = false;
		int _x = FastMath.round(x);
		int _y = FastMath.round(y);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof PhotoImageView) {
				final PhotoImageView piv = (PhotoImageView) child;
				Rect r = piv.getDisplayRect();
				// Images with no rectangle yet or an empty one are skipped and keep their
				// selection state.
				if (r == null || r.isEmpty())
					continue;
				if (r.contains(_x, _y) && !findOne) {
					clearSelect();
					piv.setDrawBoard(true);
					findOne = true;
					bringChildToFront(piv);
					piv.invalidate();
					break;
				} else {
					piv.setDrawBoard(false);
					piv.invalidate();
				}
			}
		}
		invalidate();
		return findOne;
	}

	/**
	 * True when the point lies inside any image's displayRect; the coordinates are used as given,
	 * with no scroll offset.
	 */
	public boolean isTouchedPic(float fx, float fy) {
		int count = getChildCount();
		int x = Math.round(fx);
		int y = Math.round(fy);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof PhotoImageView) {
				final PhotoImageView piv = (PhotoImageView) child;
				{
					Rect r = piv.getDisplayRect();
					if (r == null || r.isEmpty())
						continue;
					if (r.contains(x, y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void clearSelect() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof PhotoImageView) {
				final PhotoImageView piv = (PhotoImageView) child;
				{
					piv.setDrawBoard(false);
					piv.invalidate();
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}


	/**
	 * 自重写添加监听器
	 * */
	@Override
	public void addView(View view) {
		super.addView(view);
		// Only this one-argument overload registers the listener; children added through other
		// addView overloads get none.
		if(view instanceof PhotoImageView){
			((PhotoImageView)view).addListener(this);
		}
	}

	/**
	 * Deletes each image whose name equals photoName through onClose, so the listener hears onDel
	 * for it; a null name matches nothing.
	 */
	public void delPhoto(String photoName){
		int count =getChildCount();
		for(int i=0;i<count;i++){
			View v= getChildAt(i);
			if(v instanceof PhotoImageView){
				PhotoImageView p = (PhotoImageView) v;
				if(photoName!=null&&photoName.equals(p.getPhotoName())){
					onClose(p, 0);
				}
			}
		}
	}

	@Override
	public void onClose(PhotoImageView v,int type) {
		// Only type 0 means delete; the listener is told before removal, while the view is still a
		// child.
		if ( type == 0) {
			if (listener != null) {
				listener.onDel(v.getPhotoName());
			}
			this.removeView(v);
		}
	}
	private static final double CLICK_DISTANCE = 10;
	private float downX, downY, upX, upY;

	private double distance(float downX, float downY, float upX, float upY) {
		float disX = Math.abs(downX - upX);
		float disY = Math.abs(downY - upY);
		return Math.sqrt(disX * disX + disY * disY);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the container outside every image clears the selection before
		// normal FrameLayout handling.
		float x = event.getX();
		float y = event.getY();
		if(!isTouchedPic(x, y)){
			clearSelect();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;

		case MotionEvent.ACTION_UP:
			upX = ev.getX();
			upY = ev.getY();
			// A lift within 10 px of the down point counts as a tap, and the point is shifted by
			// the scroll offsets into content coordinates. Returning true on a hit intercepts the
			// up, so the child gets a cancel instead.
			if (distance(downX, downY, upX, upY) < CLICK_DISTANCE) {
				result = setClickedImg(ev.getX() + this.getScrollX(), ev.getY() + this.getScrollY());
				if(!result){
					if(listener != null){
						listener.onSelectNothing();
					}
				}
				return result;
			}
			break;

		default:
			break;
		}
		result = super.onInterceptTouchEvent(ev);
		return result;
	}

	private PhotoListener listener;
	public void setListen(PhotoListener photoListener){
		listener = photoListener;
	}
	public interface PhotoListener{
		void onDel(String photoName);
		void onSelectNothing();
	}
}
