/*
 * ExpandableListView with a text header for pull-to-refresh and a text footer for paging; it acts
 * as its own scroll listener. onTouchEvent follows a drag from the top and moves the header
 * through NONE, PULL, RELEASE and REFRESHING, calling onRefresh on release past the threshold.
 * When scrolling stops on the last row, onScrollStateChanged asks for the next page unless a load
 * is running, a refresh is running, or the list is full. After each load the caller must call
 * onLoadComplete and setResultSize, and after a refresh it must call onRefreshComplete.
 */
package com.solvatro.iznote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solvatro.iznote.util.StaticUtil;

/**
 * 可下拉刷新、滚动到底部自动加载下一页的ExpandableListView。
 * 每页pageSize条；setResultSize告诉列表本次取到的条数：-1无数据，少于pageSize表示没有更多
 */
public class AutoExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * The field is static and public, so changing it changes the page arithmetic of every
	 * instance.
	 */
	public static int pageSize = StaticUtil.NUM_ITEMS;

	// 头部状态
	private static final int NONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	/**
	 * This is compared with half the finger travel, so the finger must move more than 240 px.
	 */
	private static final int SPACE = 120;// 下拉超过这个距离松开即刷新

	private TextView header, footer;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private int state = NONE;
	/**
	 * -1 means there is no drag origin, because the touch began away from the top.
	 */
	private float startY = -1;
	/**
	 * isLoading blocks repeated page requests until onLoadComplete; isLoadFull stops requests once
	 * a short or empty page has arrived.
	 */
	private boolean isLoading = false;
	private boolean isLoadFull = false;

	public AutoExpandableListView(Context context) {
		super(context);
		init(context);
	}

	public AutoExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// A height of 0 hides the header until a pull gives it a height.
		header.setHeight(0);
		// Added as not selectable, before any adapter is set.
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 20, 0, 20);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
		// With a positive pageSize, 0 is below it, so a new list starts as full and shows the
		// no-more text until a full page is reported.
		setResultSize(0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void onRefreshComplete() {
		// This leaves isLoadFull alone, so call setResultSize with the refreshed count as well.
		state = NONE;
		refreshHeader(0);
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	/**
	 * 本次请求返回的条数，决定底部显示“加载更多”还是“没有更多”
	 */
	public void setResultSize(int resultSize) {
		// Both -1 and a short page stop paging, and only a count of pageSize or more enables it
		// again. With pageSize 10, a result of 7 sets full.
		if (resultSize == -1) {
			isLoadFull = true;
			footer.setText("暂无数据");
		} else if (resultSize < pageSize) {
			isLoadFull = true;
			footer.setText("没有更多了");
		} else {
			isLoadFull = false;
			footer.setText("上拉加载更多");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last visible position being getCount() -
		// 1 means the footer is showing.
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && !isLoadFull && state != REFRESHING
				&& onLoadListener != null && getLastVisiblePosition() == getCount() - 1) {
			ExpandableListAdapter adapter = getExpandableListAdapter();
			// An empty adapter never triggers a load. With 20 groups and pageSize 10, page 2 is
			// requested; integer division drops a partial page.
			if (adapter != null && adapter.getGroupCount() > 0) {
				isLoading = true;
				footer.setText("正在加载...");
				// 已加载的页数即下一页的页码（从0开始）
				onLoadListener.onLoad(adapter.getGroupCount() / pageSize);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that starts with the first row visible records an origin here.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING) {
				break;
			}
			// This also lets a drag that began mid-list start a pull once it scrolls back to the
			// top; the origin is the first move seen there.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0) {
				// The header grows at half the finger distance. A 300 px drag gives 150, which is
				// over SPACE, so the state becomes RELEASE.
				int space = (int) (ev.getY() - startY) / 2;
				if (space > 0) {
					state = space > SPACE ? RELEASE : PULL;
					refreshHeader(space);
				} else if (state != NONE) {
					state = NONE;
					refreshHeader(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				state = REFRESHING;
				// The header is held at 60 px while refreshing, and moves are ignored until
				// onRefreshComplete.
				refreshHeader(SPACE / 2);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (state == PULL) {
				// Released before the threshold, the header collapses and no refresh is started.
				state = NONE;
				refreshHeader(0);
			}
			break;
		}
		// The event is always passed on, so the list still scrolls during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * The text is taken from the current state, so state must be set before this is called.
	 */
	private void refreshHeader(int height) {
		switch (state) {
		case PULL:
			header.setText("下拉刷新");
			break;
		case RELEASE:
			header.setText("松开刷新");
			break;
		case REFRESHING:
			header.setText("正在刷新...");
			break;
		default:
			header.setText("");
			break;
		}
		header.setHeight(height);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		/**
		 * curPage is zero-based: it equals the number of full pages already shown.
		 */
		public void onLoad(int curPage);
	}
}
