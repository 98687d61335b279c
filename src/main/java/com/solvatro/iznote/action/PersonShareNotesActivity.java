/*
 * Shows one user's shared notes as a paged list and opens a share's detail when a row is tapped.
 * The NoteShare passed in the starting intent supplies the name, the avatar and the user id.
 * getData posts page curPage of pageSize items for that id, and its onPostExecute either builds
 * the adapter from the first page or appends a later page. Pulling at the end of the list runs
 * onRefresh, which raises curPage and sets isRefresh so the next reply is appended. The reply
 * handler clears that flag and lowers the page again when the load fails.
 */
package com.solvatro.iznote.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.PersonShareNoteAdapter;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.CircleImageView;
import com.solvatro.iznote.util.HttpPaths;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

public class PersonShareNotesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
	PullToRefreshBase.OnRefreshListener<ListView>{
	private PullToRefreshListView list_items; 
	/**
	 * Null until the first successful reply, and onRefresh uses that null to choose between the
	 * first page and the next page. Later pages are appended to this same list in place, and then
	 * the adapter is notified.
	 */
	private List<NoteShare> noteShares;
	private PersonShareNoteAdapter mAdapter;
	private ProgressDialog dialog;
	/**
	 * One-based page index sent as pageindex. It is raised before each paging pull and lowered
	 * again if that pull fails, so page 2 goes back to 1.
	 */
	private int curPage=1;
	private int pageSize=10;
	/**
	 * True only while a paging pull's reply is outstanding; it tells onPostExecute to append
	 * rather than replace.
	 */
	private boolean isRefresh=false;
	/**
	 * The share whose author is shown. It is read from the "noteShare" extra in init, so the
	 * starting intent must carry that extra.
	 */
	private NoteShare noteShare;
	private CircleImageView s_personalImage;
	private TextView Title_name2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_sharenotes);
		setActionBar();
		init();
		setListener();
		getData();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool=true;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			bool=super.onOptionsItemSelected(item);
			break;
		}
		return bool;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions here run one ahead of the data list, so position 1 is noteShares index 0.
		// The share id is passed on as the "shareId" extra.
		String shareId=noteShares.get(position-1).getShareid();
		Intent intent=new Intent(PersonShareNotesActivity.this, ShareDetailActivity.class);
		intent.putExtra("shareId", shareId);
		startActivity(intent);
	}
	private void setActionBar(){
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void init() {
		list_items=(PullToRefreshListView) findViewById(R.id.list_items);		
		list_items.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关闭硬件加速
		s_personalImage=(CircleImageView) findViewById(R.id.s_personalImage);
		Title_name2=(TextView) findViewById(R.id.Title_name2);
		Bundle bundle=getIntent().getExtras();
		noteShare=(NoteShare) bundle.getSerializable("noteShare");
		Title_name2.setText(noteShare.getUsername());
		// The avatar loads only when the network check passes and a URL is present; otherwise the
		// view keeps what its layout gives it.
		if(new HttpConnectManager(PersonShareNotesActivity.this).checkNetworkInfo()){
			if(noteShare.getAvatarUrl()!=null){
				Glide.with(PersonShareNotesActivity.this).load(noteShare.getAvatarUrl()).placeholder(R.drawable.firend_circle_default_head).into(s_personalImage);
			}
		}
	}
	private void setListener(){
		list_items.setOnItemClickListener(this);
		// Only a pull at the bottom of the list triggers onRefresh, which makes the gesture a
		// request for the next page.
		list_items.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list_items.setOnRefreshListener(this); 

	}
	
	private void getData(){
		UploaderRunner<HashMap<String, Object>> uRunner=new UploaderRunner<HashMap<String, Object>>(){
			@Override				
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog();
			}					
			@Override
			protected HashMap<String, Object> parse(
					Map<URI, HttpResponse> results) {
				HttpResponse response=getFirstHttpResponse(results);
				// 返回结果为字符串，将字符串转换为map
				return ResponseUtil.getResultMap(response);
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				// A reply counts as success only when its "success" value prints as "1". A null
				// result from parse shows no message and just ends the pull below.
				if(result!=null&&"1".equals(result.get("success").toString())){
					if(isRefresh){
						isRefresh=false;
						// A paging reply is appended to the existing list and keeps the current
						// adapter, which is only notified of the change.
						List<NoteShare> newShares=JSON.parseArray(result.get("datalist").toString(), NoteShare.class);
						noteShares.addAll(newShares);
						mAdapter.notifyDataSetChanged();
						list_items.onRefreshComplete();
					}else{
						// A first-page reply replaces the list, and showData builds a new adapter
						// around it.
						noteShares=JSON.parseArray(result.get("datalist").toString(), NoteShare.class);
						showData();
					}
				}else if(result!=null){
					String message=result.get("msg").toString();
					Toast.makeText(PersonShareNotesActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				// A failed pull leaves its page to the next pull; every pull ends here.
				if(isRefresh){
					isRefresh=false;
					curPage--;
				}
				list_items.onRefreshComplete();
				dismisDialog();
			}};
			// 下面为上传数据请求参数的获取方式
			HashMap<String, Object> map = new HashMap<String, Object>();
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> valueMap=new HashMap<String,Object>();
			// The body is JSON of a map whose DATALIST entry is itself a JSON string of a
			// one-element list, such as pageindex 2, pagecount 10 and the author's shareUserid,
			// plus the user info.
			valueMap.put("pageindex", curPage);
			valueMap.put("pagecount", pageSize);
			valueMap.put("shareUserid", noteShare.getUserid());
			list.add(valueMap);
			map.put(StaticUtil.DATALIST,JSON.toJSONString(list));
			map.put(StaticUtil.USERINFO, CommonUtil.getUser(PersonShareNotesActivity.this));
			uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.GET_USER_SHARES_URL),JSON.toJSONString(map)));
	
	}
	protected void showData() {
		mAdapter=new PersonShareNoteAdapter(noteShares, PersonShareNotesActivity.this);
		list_items.setAdapter(mAdapter);

	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {  
		// Until a first page is shown, a pull asks for the first page again.
		if(noteShares!=null){
			isRefresh=true;
			curPage++;
		}
		getData();  
 	}
	
	/**
	 * Each load creates a new non-cancelable dialog. The message view is looked up only after
	 * show() and setContentView, because the custom layout holds it.
	 */
	private void showDialog(){
		dialog = new ProgressDialog(PersonShareNotesActivity.this);
		dialog.show();
		dialog.setContentView(R.layout.fragment_progress);
		TextView tv=(TextView) dialog.findViewById(R.id.custprogressmsg);
		tv.setText("正在加载...");
		dialog.setCancelable(false);
	}
	/**
	 * Dismisses only the most recently created dialog, and does nothing if no load has started
	 * yet.
	 */
	private void dismisDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
	}
}
