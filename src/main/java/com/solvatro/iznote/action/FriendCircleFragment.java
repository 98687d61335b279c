/*
 * Shows a paged, expandable list of shared notes and their comments loaded from the server, and
 * lets the user open the friend or share screens, reply to a comment, or delete their own comment.
 * Becoming visible, onResume and pull-to-refresh reset the page and call getData as a refresh;
 * scrolling to the end calls it as a load-more. Each response updates noteShares and the adapter,
 * then posts codes to handler, which tells the list the result size and ends its refresh or load
 * state. uRunner and uploaderRunner stay non-null while a request runs, so a second request of the
 * same kind only shows a toast.
 */
package com.solvatro.iznote.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.FriendCircleAdapter;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.NoteComment;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.AutoExpandableListView;
import com.solvatro.iznote.util.HttpPaths;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

public class FriendCircleFragment extends Fragment implements
		View.OnClickListener, AutoExpandableListView.OnLoadListener , AutoExpandableListView.OnRefreshListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener{

	private static final String TAG = FriendCircleFragment.class.getName();

	/**
	 * Message codes handled by handler; FINISHED follows every fetch response, while
	 * REFRESH_COMPLETE and LOAD_COMPLETE are sent only when the server reports success.
	 */
	public static final int FINISHED = 10003;
	public static final int LOAD_COMPLETE = 10001;
	public static final int NET_ERROR = 10002;
	public static final int REFRESH_COMPLETE = 1000;
	public static final int NODATA = 10004;

	
	private Activity mActivity;
	/**
	 * Data behind the adapter: a refresh replaces this reference with the parsed list and hands it
	 * to changeData, a load-more appends to it, and DelComment indexes into it by group position.
	 */
	private List<NoteShare> noteShares = new ArrayList<NoteShare>();
	private AutoExpandableListView lv_friend_circle;
	private TextView tv_showmsg;
	private FriendCircleAdapter mAdapter;
	/**
	 * getData asks for page curPage + 1, so resetting this to 0 requests page 1.
	 */
	private int curPage = 0;// 当前页码
	/**
	 * Row count of the last page received, passed to setResultSize once a refresh or load-more
	 * completes.
	 */
	private int resultNum = 0;
	/**
	 * Set in onPause while the fragment is the visible page, so the next onResume reloads after
	 * returning from another activity.
	 */
	private boolean isFromActivity = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newsLayout = inflater.inflate(
				R.layout.fragment_friend_circle, container, false);
		init(newsLayout);
		setListener();
		return newsLayout;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 这里activity已初始化完
		// 可以对activity进行一些操作了
		mActivity = activity;
		// The adapter is built here, before onCreateView, over the still-empty list and the
		// current user; it is attached to the list view only in showData.
		mAdapter = new FriendCircleAdapter(mActivity, noteShares, CommonUtil.getUser(mActivity));
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    Log.e(TAG, "setUserVisibleHint:" + getUserVisibleHint());
	    // Loads only when visible and already resumed; a hint that arrives earlier is covered by
	    // the getUserVisibleHint check in onResume.
	    if(getUserVisibleHint() && isResumed()) {
	        onVisible();
	    } else {
	        onInvisible();
	    }
	}
	/**
     * 不可见时调用的方法
     */
    private void onInvisible() {
        
    }

    /**
	 * 改变可见时调用的方法
	 */
	private void onVisible() {
		curPage  = 0;
		getData(StaticUtil.TaskType.REFRESH);
	}
	
	private void init(View newsLayout) {
		tv_showmsg = (TextView) newsLayout.findViewById(R.id.tv_showmsg);
		lv_friend_circle = (AutoExpandableListView) newsLayout
				.findViewById(R.id.lv_friend_circle);
		/** 使用软件层绘制 */
		lv_friend_circle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
	}

	private void setListener() {
		lv_friend_circle.setOnRefreshListener(this);
		lv_friend_circle.setOnLoadListener(this);
		lv_friend_circle.setOnChildClickListener(this);
		lv_friend_circle.setOnGroupClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}

	@SuppressWarnings("serial")
	private void getData(final StaticUtil.TaskType type) {
		if (new HttpConnectManager(mActivity).checkNetworkInfo()) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			List<HashMap<String, Integer>> list = new ArrayList<HashMap<String, Integer>>();
			HashMap<String, Integer> valueMap = new HashMap<String, Integer>();
			valueMap.put("pageindex", curPage + 1);
			valueMap.put("pagecount", AutoExpandableListView.pageSize);
			list.add(valueMap);
			map.put(StaticUtil.DATALIST,JSON.toJSONString(list));
			map.put(StaticUtil.USERINFO, JSON.toJSONString(CommonUtil.getUser(mActivity)));
			// Only one fetch runs at a time; onPostExecute sets uRunner back to null, so the next
			// call builds a fresh runner.
			if (uRunner == null) {
				uRunner = new UploaderRunner<HashMap<String, Object>>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showDialog();
					}

					@Override
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						// Only the first response in the results map is read and turned into a
						// key-value map by ResponseUtil.
						HttpResponse httpResponse = getFirstHttpResponse(results);
						return ResponseUtil.getResultMap(httpResponse);
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {
						// String.valueOf yields "null" for a missing success key, which then
						// counts as failure.
						String succes = String.valueOf(result
								.get("success"));
						if ("1".equals(succes)) {
							if (type == StaticUtil.TaskType.REFRESH) {
								// A refresh swaps in the parsed list and hands it to the adapter
								// before showData decides between the list and the empty-message
								// text.
								noteShares.clear();
								noteShares = JSON.parseArray(result.get("datalist")
										.toString(), NoteShare.class);
								resultNum = noteShares.size();
								mAdapter.changeData(noteShares);
								showData();
								mAdapter.notifyDataSetChanged();
							} else {
								// 加载更多
								List<NoteShare> newShares = JSON.parseArray(result
										.get("datalist").toString(),
										NoteShare.class);
								// A load-more appends the new page and re-expands every group,
								// since groups added to an ExpandableListView start collapsed.
								resultNum = newShares.size();
								noteShares.addAll(newShares);
								mAdapter.notifyDataSetChanged();
								int groupCount = mAdapter.getGroupCount();
								for (int i = 0; i < groupCount; i++) {
									lv_friend_circle.expandGroup(i);
								}
							}
							// Posted only on success so the list receives the real resultNum.
							switch (type) {
							case REFRESH:
								Message.obtain(handler, REFRESH_COMPLETE).sendToTarget();
								break;
							case LOAD_MORE:
								Message.obtain(handler, LOAD_COMPLETE).sendToTarget();
								break;
							}
						}
						// Sent on success and failure alike, so the list always leaves its
						// refreshing or loading state and the progress dialog closes.
						Message.obtain(handler, FINISHED).sendToTarget();
						dismisDialog();
						uRunner = null;
					}

				};
				uRunner.execute(new SimpleFormUploader(
						URI.create(HttpPaths.GET_SHARES_URL),
						JSON.toJSONString(map))
				);
			} else {
				Toast.makeText(mActivity, "正在处理，请稍候~", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(mActivity, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			// With no network the list is given a full page size, so it keeps what it already
			// shows.
			Message.obtain(handler, NET_ERROR).sendToTarget();
		}
	}

	protected void showData() {
		// A non-empty list gets the adapter and all groups expanded so every comment shows; an
		// empty one hides the list and shows tv_showmsg.
		if (noteShares != null && noteShares.size() > 0) {
			tv_showmsg.setVisibility(View.GONE);
			lv_friend_circle.setVisibility(View.VISIBLE);
			lv_friend_circle.setAdapter(mAdapter);
			lv_friend_circle.setResultSize(AutoExpandableListView.pageSize);

			int groupCount = mAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				lv_friend_circle.expandGroup(i);
			}

		} else {
			lv_friend_circle.setVisibility(View.GONE);
			tv_showmsg.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true );
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's menu items.
		menu.clear();
		inflater.inflate(R.menu.friend_circle_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Visitors get a login prompt for every item, and the event is reported as handled.
		if(CommonUtil.currentIsVisitor(mActivity)) {
			Toast.makeText(mActivity, R.string.login_foruse, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		switch (item.getItemId()) {
		case R.id.action_friend_group:
			startActivity(new Intent(mActivity, FriendActivity.class));
			return true;
		case R.id.action_share:
			startActivity(new Intent(mActivity, ShareNoteActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		Toast.makeText(mActivity, "FriendCircle Activity on group click",
				Toast.LENGTH_SHORT).show();
		// Returning false lets the list still expand or collapse the group after the toast.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		 // Positions are saved before anything else so DelComment can later remove this same child
		 // from noteShares.
		 editGroupPos = groupPosition;
		 editChildPos = childPosition;
		// A missing user or the visitor id is sent to the login screen instead of acting on the
		// comment.
		if(CommonUtil.getUser(mActivity) == null || StaticUtil.USER_VISITOR_ID.equals(CommonUtil.getUser(mActivity).getUserid())){
			Toast.makeText(mActivity, R.string.login_foruse, Toast.LENGTH_SHORT).show();
			Intent loginIntent = new Intent(mActivity,LoginActivity.class);
			startActivity(loginIntent);
		}else {
			NoteShare noteShare = (NoteShare) mAdapter.getGroup(groupPosition);
			 comment = (NoteComment) mAdapter.getChild(groupPosition,
					childPosition);
			// Clicking one's own comment opens a confirm dialog bound to handler; anyone else's
			// opens the reply screen with the share id and that comment's author as the reply
			// target.
			if (comment.getUserid().equals(CommonUtil.getUser(mActivity).getUserid())) {
				// 删除评论
				TextViewDialog tvDialog = new TextViewDialog(mActivity,
						mActivity.getString(R.string.tips), mActivity.getString(R.string.del_comment),handler);
				tvDialog.showDialog();
			} else {
				Intent commentIntent = new Intent();
				commentIntent.setClass(mActivity, ShareCommentActivity.class);
				commentIntent.putExtra("shareId", noteShare.getShareid());
				commentIntent.putExtra("atUserId", comment.getUserid());
				commentIntent.putExtra("atUsername", comment.getUsername());
				startActivity(commentIntent);
			}
		}
		return true;
	}

	@Override
	public void onRefresh() {
		curPage = 0; // 刷新时应该是第一页
		getData(StaticUtil.TaskType.REFRESH);
	}

	@Override
	public void onLoad(int curPage) {
		// The list supplies its current page, so the request asks for the one after it.
		this.curPage = curPage;
		getData(StaticUtil.TaskType.LOAD_MORE);
	}
	

	/**
	 * uRunner guards fetches and uploaderRunner guards deletions, so a delete does not wait on a
	 * running fetch.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;
	private UploaderRunner<HashMap<String, Object>> uploaderRunner;
	/**
	 * The comment and the two positions below are set by onChildClick and read by DelComment.
	 */
	private NoteComment comment;

	private int editChildPos;

	private int editGroupPos;

	private ProgressDialog dialog;
	/**
	 * Posts the selected comment as a one-element DATALIST to DEL_COMMENT_URL; unlike getData the
	 * list goes into the map as an object and is serialized once with it. On success the child is
	 * removed locally instead of reloading; on a failure result the server's msg is shown.
	 */
	protected void DelComment() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<NoteComment> list = new ArrayList<NoteComment>();
		list.add(comment);
		map.put(StaticUtil.DATALIST, list );
		if (uploaderRunner == null) {
			uploaderRunner = new UploaderRunner<HashMap<String, Object>>() {

				@Override
				protected HashMap<String, Object> parse(
						Map<URI, HttpResponse> results) {
					return ResponseUtil.getResultMap(getFirstHttpResponse(results));
				}

				@Override
				protected void onPostExecute(HashMap<String, Object> result) {

					if (result != null && "1".equals(result.get("success").toString())) {
						// 删除成功
						noteShares.get(editGroupPos).getCommentList().remove(editChildPos);
						mAdapter.notifyDataSetChanged();
					} else if (result != null) {
						String message = result.get("msg").toString();
						// 打印消息
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT)
								.show();
					}
					uploaderRunner = null;
				}

			};
			uploaderRunner.execute(new SimpleFormUploader(
					URI.create(HttpPaths.DEL_COMMENT_URL),
					JSON.toJSONString(map) ));
		} else {
			Toast.makeText(mActivity, "正在处理，请稍候~", Toast.LENGTH_SHORT).show();
		}
	}
	private void showDialog() {
		// A new ProgressDialog is made on each call with the custom layout; it cannot be
		// cancelled, so it stays until dismisDialog runs from onPostExecute or onDestroy.
		dialog = new ProgressDialog(mActivity);
		dialog.show();
		dialog.setContentView(R.layout.fragment_progress);
		TextView msgTextView = (TextView) dialog
				.findViewById(R.id.custprogressmsg);
		msgTextView.setText("正在加载...");
		dialog.setCancelable(false);
	}
	private void dismisDialog() {
		// The dialog is null until the first fetch starts.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(mActivity) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Ends both the refresh and the load-more state, whichever one started the fetch.
			case FINISHED:// 结束刷新状态（without手动刷新）
				lv_friend_circle.onRefreshComplete();
				lv_friend_circle.onLoadComplete();
				lv_friend_circle.invalidateViews(); //刷新
				break;
			case NET_ERROR:// 网络错误,当前显示多少就是多少
				lv_friend_circle.setResultSize(AutoExpandableListView.pageSize);
				break;
			case REFRESH_COMPLETE:
				lv_friend_circle.setResultSize(resultNum);
				break;
			case LOAD_COMPLETE:
				lv_friend_circle.setResultSize(resultNum);
				break;
			case NODATA:
				lv_friend_circle.setResultSize(-1);
				break;
			// Runs DelComment, which uses the comment and positions stored by onChildClick.
			case 11:
				DelComment();
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		//如果是从另外一个activity中返回，或点选项卡直接切换到本页（setUserVisibleHint在onAttach之前调用），调用一下方法
		if(isFromActivity || getUserVisibleHint()){
		    isFromActivity = false;
		    onVisible();
		}
	}
	@Override
	public void onPause() {
	    super.onPause();
	    Log.e(TAG, "onPause():getUserVisibleHint()=" + getUserVisibleHint());
	    if(getUserVisibleHint()) {
	        isFromActivity = true;
	    }
    }
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a progress dialog that a fetch may still be showing.
		dismisDialog();
	}
}
