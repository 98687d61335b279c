/*
 * Shows the logged-in user's contacts and groups and lets the user add, rename or delete them
 * through the server. One tab is an alphabetical contact list with a letter sidebar and a search
 * filter; the other is an expandable group list. Each resume and each tab switch calls getData,
 * which posts the login user to the contacts endpoint and splits the reply. The group with id
 * 00000000 supplies contacts and is removed from the group list. Long presses open list dialogs
 * whose handlers, chosen by message what codes, send requests; each success reloads through
 * getData.
 */
package com.solvatro.iznote.action;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.ContactsAdapter;
import com.solvatro.iznote.adapter.GroupsAdapter;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.SelectContactsDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.util.CharacterParser;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.PinyinComparator;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.ClearEditText;
import com.solvatro.iznote.view.SideBar;
import com.solvatro.iznote.util.HttpPaths;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

/**
 * Acts as click listener for the two tab headers, long-click listener for the group list, and
 * delete callback for ContactsAdapter rows, so all three paths share the fields below.
 */
public class FriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, ContactsAdapter.MyOnItemLongClickListener{
	/**
	 * The sidebar is handed mTextView in init, and its letter changes scroll lv_contacts.
	 */
	private SideBar mSideBar;
	private TextView mTextView;
	private LinearLayout ll_friendcontact;
	private ExpandableListView elv_grouplist;
	private ListView lv_contacts;
	/**
	 * Left header selects the contacts tab and right header selects the groups tab, as onClick
	 * shows.
	 */
	private LinearLayout ll_lefttitle, ll_righttitle;
	private TextView tv_contact, tv_group;
	private ClearEditText filter_edit;
	private CharacterParser characterParser;
	
	/**
	 * Rebuilt on every load while the groups tab is active; it shows usergroupList.
	 */
	private GroupsAdapter groupsAdapter;
	/**
	 * Stays null until the first contacts load finishes, which the sidebar and filter code check
	 * for.
	 */
	private ContactsAdapter contactsAdapter;
	private PinyinComparator pinyinComparator;
	
	private SelectContactsDialog selectContactsDialog;
	/**
	 * Groups from the last load with the 00000000 group removed; onItemLongClick indexes it by
	 * group position, so it must be the same list the groups adapter was given.
	 */
	private List<UserGroup> usergroupList;
	/**
	 * Contacts from the last load, replaced on each successful getData and sorted in place by
	 * initData, filterData and showContactsDialog.
	 */
	private List<EUser> userList = new ArrayList<EUser>();
	/**
	 * Member last long-pressed in the group list; delMemberHandler reads it when the delete is
	 * confirmed.
	 */
	private EUser user;
	/**
	 * Group last long-pressed; the rename, delete, add-member and delete-member handlers all act
	 * on it, so onItemLongClick must have set it first.
	 */
	private UserGroup userGroup;
	
	/**
	 * Current tab; it decides what initData builds, whether filterData runs, the add-menu icon and
	 * which add dialog opens.
	 */
	private String friendType = StaticUtil.FRIEND_CONTACT;
	/**
	 * When true, the next successful getData opens the member picker instead of rebuilding the
	 * lists, and then resets the flag.
	 */
	private boolean isDialog = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
		init();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the lists after returning from another screen or
		// dialog.
		getData();
	}
	
	private void init() {
		mTextView = (TextView) findViewById(R.id.dialog);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mSideBar.setTextView(mTextView);

		ll_lefttitle = (LinearLayout) findViewById(R.id.ll_lefttitle);
		ll_righttitle = (LinearLayout) findViewById(R.id.ll_righttitle);
		tv_contact = (TextView) findViewById(R.id.tv_contact);
		tv_group = (TextView) findViewById(R.id.tv_group);

		ll_friendcontact = (LinearLayout) findViewById(R.id.ll_friendcontact);
		elv_grouplist = (ExpandableListView) findViewById(R.id.elv_grouplist);
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		filter_edit = (ClearEditText) findViewById(R.id.filter_edit);
		
		characterParser = CharacterParser.getInstance();
		// Used to sort contacts by their sort letters before they reach the adapter.
		pinyinComparator = new PinyinComparator();
	}
	
	private void setListener() {
		ll_lefttitle.setOnClickListener(this);
		ll_righttitle.setOnClickListener(this);
		// Only the group list is wired here; contact long presses arrive through ContactsAdapter,
		// registered in initData.
		elv_grouplist.setOnItemLongClickListener(this);
		
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = contactsAdapter == null ? -1 : contactsAdapter.getPositionForSection(s.charAt(0));
				// The adapter is null before the first contacts load, and -1 means no contact
				// starts with that letter, so the list is left where it is.
				if(position != -1){
					lv_contacts.setSelection(position);
				}
			}
		});
		
		filter_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke, not only after editing ends.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void getData() {
		// Without a network the request is never sent and only a toast is shown.
		if(new HttpConnectManager(this).checkNetworkInfo()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The request body carries only the serialized login user; the server works out which
			// contacts and groups to return.
			map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
			UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
				@Override
				protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
					// Only the first response is read, since a single uploader is executed.
					HttpResponse response = getFirstHttpResponse(results);
					return ResponseUtil.getResultMap(response);
				}
			
				@Override
				protected void onPostExecute(HashMap<String, Object> result) {
					// Success is the string "1" in the success field; any other value, or a null
					// result, goes to the error branch.
					if (result != null && "1".equals(result.get("success").toString())) {
						usergroupList = JSON.parseArray(result.get("datalist").toString(), UserGroup.class);
						List<EUser> users = new ArrayList<EUser>();
						Iterator<UserGroup> iterator = usergroupList.iterator();
						while(iterator.hasNext()) {
							UserGroup ug = iterator.next();
							// In picker mode only members of group 00000000 (the contacts) are
							// collected. Otherwise members of every group are added, so a user in
							// two groups appears twice in userList.
							if(isDialog) {
								if(ug.getGroupid().equals("00000000")){
									users.addAll(ug.getUserlist());
								}
							} else {
								users.addAll(ug.getUserlist());
							}
							// 编号为00000000的分组是联系人列表，不在群组中显示
							if(ug.getGroupid().equals("00000000")){
								// Removing through the iterator keeps the loop valid, and leaves
								// the contacts pseudo-group out of the group list and out of group
								// positions.
								iterator.remove();
							}
						}
						userList = users;
						// The flag is cleared before the picker opens so that later reloads
						// rebuild the lists again.
						if(isDialog) {
							isDialog = false;
							showContactsDialog();
						} else {
							initData();
						}
					} else {
						// A null result means the request or parse failed, so a generic network
						// message is shown; otherwise the server's msg text is shown.
						String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
						Toast.makeText(FriendActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}

			};
			// The whole map is serialized to JSON as the form payload.
			uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.GET_CONTACTS_URL), 
					JSON.toJSONString(map)));
		} else {
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Only the active tab's adapter is rebuilt; switching tabs always calls getData, so the
		// other tab is refreshed when it is shown.
		if(friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			// Sort letters must be set before sorting, since the sidebar and ordering are based on
			// them.
			filledData();
			// 根据a-z进行排序源数据
			if(userList != null) {
				Collections.sort(userList, pinyinComparator);
				// A fresh adapter is created on each load, so the long-press callback is
				// registered again each time.
				contactsAdapter = new ContactsAdapter(this, userList);
				contactsAdapter.addOnMyItemLongClickListener(this);
				lv_contacts.setAdapter(contactsAdapter);
			}
		} else {
			if(usergroupList != null) {
				groupsAdapter = new GroupsAdapter(this, usergroupList);
				elv_grouplist.setAdapter(groupsAdapter);
			}
		}
	}

	/**
	 * 为联系人设置排序字母
	 */
	private void filledData() {
		if(userList != null) {
			for (EUser user : userList) {
				// 提取每个人名的汉语拼音首字母
				String sortString = characterParser.getSelling(user.getUsername()).substring(0, 1).toUpperCase();
				// Names whose spelling starts with a digit or symbol do not match [A-Z] and are
				// grouped under "#".
				if (sortString.matches("[A-Z]")) {
					user.setSortLetters(sortString.toUpperCase());
				} else {
					user.setSortLetters("#");
				}
			}
		}
	}
	
	/**
	 * Swaps header backgrounds and text colors so the active tab is highlighted, and shows only
	 * that tab's list.
	 */
	private void changeTitle() {
		if(friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			ll_lefttitle.setBackgroundResource(R.drawable.share_leftborder);
			ll_righttitle.setBackgroundResource(R.drawable.share_rightborder);
			tv_contact.setTextColor(getResources().getColor(R.color.white));
			tv_group.setTextColor(getResources().getColor(R.color.blue));
			
			ll_friendcontact.setVisibility(View.VISIBLE);
			elv_grouplist.setVisibility(View.GONE);
		} else {
			ll_lefttitle.setBackgroundResource(R.drawable.share_leftborderwhite);
			ll_righttitle.setBackgroundResource(R.drawable.share_rightborderblue);
			tv_contact.setTextColor(getResources().getColor(R.color.blue));
			tv_group.setTextColor(getResources().getColor(R.color.white));
			
			ll_friendcontact.setVisibility(View.GONE);
			elv_grouplist.setVisibility(View.VISIBLE);
		}
		// Makes the menu prepare again so onPrepareOptionsMenu switches the add icon to match the
		// tab.
		invalidateOptionsMenu();
	}
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// The search box affects only the contacts tab; in the groups tab typing changes nothing.
		if(friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			List<EUser> filterDateList = new ArrayList<EUser>();
	
			if (TextUtils.isEmpty(filterStr)) {
				// With an empty filter the adapter gets userList itself, so the sort on the next
				// step reorders userList in place.
				filterDateList = userList;
			} else {
				filterDateList.clear();
				for (EUser user : userList) {
					String name = user.getUsername();
					// A contact matches if the typed text appears anywhere in the name or starts
					// its pinyin spelling; for example "li" matches a name whose spelling begins
					// "li". The match is case-sensitive.
					if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
						filterDateList.add(user);
					}
				}
			}
	
			// Skipped while no contacts adapter exists yet, such as when typing before the first
			// load returns.
			if(filterDateList != null && contactsAdapter != null) {
				Collections.sort(filterDateList, pinyinComparator);
				contactsAdapter.updateListView(filterDateList);
			}
		}
	}
	
	private void showContactsDialog() {
		// Picker mode skips initData, so letters and ordering are prepared here before the list
		// goes to the dialog.
		filledData();
		Collections.sort(userList, pinyinComparator);
		// The dialog reports the chosen user ids to addGroupMemberHandler with what code 51.
		selectContactsDialog = new SelectContactsDialog(this, getString(R.string.select_mem_user), userList, addGroupMemberHandler);
		selectContactsDialog.showDialog();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friend_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
        case R.id.action_addfriend:
        	if(friendType.equals(StaticUtil.FRIEND_CONTACT)) {
        		// Request code 21 comes back to handler, which routes it to addContact.
        		EditTextDialog addContact = new EditTextDialog(this, getResources().getString(R.string.add_con_title), getResources().getString(R.string.add_mem_hint), true, false, 21, handler);
        		// The check returns the hint text for empty input and null for anything else.
        		addContact.addEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {
        			@Override
        			public String onFinishCheck(String input) {
        				if(TextUtils.isEmpty(input)) {
        					return getString(R.string.add_mem_hint);
        				}
        				return null;
        			}
        		});
        		addContact.showDialog();
        	} else {
        		// Request code 22 comes back to handler, which routes it to addGroup.
        		EditTextDialog addGroup = new EditTextDialog(this, getResources().getString(R.string.new_group_title), getResources().getString(R.string.new_group_hint), true, false, 22, handler);
        		addGroup.addEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {
        			@Override
        			public String onFinishCheck(String input) {
        				if(TextUtils.isEmpty(input)) {
        					return getString(R.string.new_group_hint);
        				}
        				return null;
        			}
        		});
        		addGroup.showDialog();
        	}
            break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_addfriend);
		// The same menu item adds a contact or a group depending on the tab, so its icon follows
		// friendType.
		if(friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			item.setIcon(R.drawable.mem_add);
		} else {
			item.setIcon(R.drawable.group_add);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_lefttitle:
			// friendType is set first because changeTitle and getData both read it.
			friendType = StaticUtil.FRIEND_CONTACT;
			changeTitle();
			getData();
			break;
		case R.id.ll_righttitle:
			friendType = StaticUtil.FRIEND_GROUP;
			changeTitle();
			getData();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDelContact(EUser user) {
		if(new HttpConnectManager(this).checkNetworkInfo()) {
			List<HashMap> list =new ArrayList<HashMap>();
			HashMap<String, Object> data =new HashMap<String, Object>();
			// The key holds one user id even though its name is plural.
			data.put("delUserids",user.getUserid());
			list.add(data);
			HashMap<String, Object> map= new HashMap<String, Object>();
			// The list is serialized into a string and then the whole map is serialized again, so
			// the server receives DATALIST as a JSON string inside JSON.
			map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
			map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
			UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
		         @Override
		         protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
		        	 HttpResponse response = getFirstHttpResponse(results);
			         return ResponseUtil.getResultMap(response);
		         }
		         @Override
		         protected void onPostExecute(HashMap<String,Object> result){
		        	 if (result != null && "1".equals(result.get("success").toString())) {
		        		 // Reloads so the deleted contact disappears from the list.
		        		 getData();
		        	 } else {
		        		 String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
		        		 Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
		        	}
		         }
		     };
			 uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.DEL_CONTACT_URL), JSON.toJSONString(map)));
		} else {
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses in the contacts tab do nothing here and fall through to return false.
		if(friendType.equals(StaticUtil.FRIEND_GROUP)) {
			// Converts the flat list position into a packed position so the group and child
			// indexes can be read.
			long packedPos = ((ExpandableListView) parent).getExpandableListPosition(position);
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
			// userGroup is set for both group and member presses, so every later dialog acts on
			// the pressed group.
			userGroup = usergroupList.get(groupPosition);
			int itemType = ExpandableListView.getPackedPositionType(id);   
			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
				user = userGroup.getUserlist().get(childPosition);
				// Only the group's creator, whose user id equals the login user's, gets the member
				// menu; others get no dialog.
				if(userGroup.getUserid().equals(getLoginUser().getUserid())) {
					String[] list = getResources().getStringArray(R.array.friend_member);
					ListDialog lvDialog = new ListDialog(this, "长按群组成员", list, groupMemEditHandler);
					lvDialog.showDialog();
				}
			} else {
				// Creators get the own-group menu handled by groupSelfEditHandler; everyone else
				// gets the other-group menu.
				if(userGroup.getUserid().equals(getLoginUser().getUserid())) {
					String[] list = getResources().getStringArray(R.array.friend_selfgroup);
					ListDialog lvDialog = new ListDialog(this, "长按自己创建的群组", list, groupSelfEditHandler);
					lvDialog.showDialog();
				} else {
					String[] list = getResources().getStringArray(R.array.friend_othergroup);
					ListDialog lvDialog = new ListDialog(this, "长按他人创建的群组", list, groupOtherEditHandler);
					lvDialog.showDialog();
				}
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * 处理对话框
	 */
	MyHandler handler = new MyHandler(this) {
		// Routes text entered in the add dialogs: what 21 adds a contact and 22 creates a group,
		// with the text under "content".
		@Override
        public void handleMessage(Message msg) {
			String content = msg.getData().getString("content");
			switch (msg.what) {
			case 21:
				addContact(content);
				break;
			case 22:
				addGroup(content);
				break;
			}
		}
	};
	
	MyHandler delGroupHandler = new MyHandler(FriendActivity.this) {
		// What code 11 comes from the delete confirmation; the request deletes userGroup and sends
		// no login user.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				if(new HttpConnectManager(FriendActivity.this).checkNetworkInfo()) {
					List<UserGroup> list = new ArrayList<UserGroup>();
					list.add(userGroup);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
					UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
				         @Override
				         protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
				        	 HttpResponse response = getFirstHttpResponse(results);
					         return ResponseUtil.getResultMap(response);
				         }
				         @Override
				         protected void onPostExecute(HashMap<String,Object> result){
				        	 if (result != null && "1".equals(result.get("success").toString())) {
				        		 // Reloading drops the deleted group from the list.
				        		 getData();
				        	 } else {
				        		 String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
				        		 Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
				        	}
				         }
				     };
					 uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.DEL_GROUP_URL), JSON.toJSONString(map)));
				} else {
					Toast.makeText(FriendActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	MyHandler updateGroupHandler = new MyHandler(FriendActivity.this) {
		// What code 21 comes from the rename dialog, with the new title under "content".
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:
				String newTitle = msg.getData().getString("content");
				if(new HttpConnectManager(FriendActivity.this).checkNetworkInfo()) {
					List<HashMap> list =new ArrayList<HashMap>();
					HashMap<String, Object> map =new HashMap<String, Object>();
					// The group id comes from the long-pressed group and the new title from the
					// dialog.
					map.put("groupid", userGroup.getGroupid());
					map.put("title", newTitle);
					list.add(map);
					HashMap<String, Object> datalistMap= new HashMap<String, Object>();
					datalistMap.put(StaticUtil.DATALIST, JSON.toJSONString(list));
					UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
				         @Override
				         protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
				        	 HttpResponse response = getFirstHttpResponse(results);
					         return ResponseUtil.getResultMap(response);
				         }
				         @Override
				         protected void onPostExecute(HashMap<String,Object> result){
				        	 if (result != null && "1".equals(result.get("success").toString())) {
				        		 getData();
				        	 } else {
				        		 String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
				        		 Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
				        	}
				         }
				     };
					 uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.UPD_GROUP_URL), JSON.toJSONString(datalistMap)));
				} else {
					Toast.makeText(FriendActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	MyHandler addGroupMemberHandler = new MyHandler(this) {
        // What code 51 carries the picker's chosen ids as one string under "addUserids".
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 51:
        		String addUserids = msg.getData().getString("addUserids");
        		// An empty selection sends nothing and shows an error toast.
        		if(!TextUtils.isEmpty(addUserids)) {
        			if(new HttpConnectManager(FriendActivity.this).checkNetworkInfo()) {
        				List<HashMap> list =new ArrayList<HashMap>();
        				HashMap<String, Object> map =new HashMap<String, Object>();
        				map.put("addUserids",addUserids);
        				// Members are added to the group that was long-pressed before the picker
        				// opened.
        				map.put("groupid",userGroup.getGroupid());
        				list.add(map);
        				HashMap<String, Object> datalistMap= new HashMap<String, Object>();
        				datalistMap.put(StaticUtil.DATALIST, JSON.toJSONString(list));
        				datalistMap.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
        				UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
        					@Override
        					protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
        						HttpResponse response = getFirstHttpResponse(results);
        						return ResponseUtil.getResultMap(response);
        					}
        					@Override
        					protected void onPostExecute(HashMap<String,Object> result){
        						if (result != null && "1".equals(result.get("success").toString())) {
        							getData();
        						} else {
        							String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
        							Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
        						}
        					}
        				};
        				uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.ADD_GROUP_MEMBER_URL), JSON.toJSONString(datalistMap)));
        			} else {
			        	Toast.makeText(FriendActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			        }
        		} else {
        			Toast.makeText(FriendActivity.this, getString(R.string.add_contact_error), Toast.LENGTH_SHORT).show();
        		}
        		break;
        	}
        }
	};
	
	MyHandler delMemberHandler = new MyHandler(FriendActivity.this) {
		// What code 11 from the confirmation removes the long-pressed member user from userGroup.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				if(new HttpConnectManager(FriendActivity.this).checkNetworkInfo()) {
					List<HashMap> list =new ArrayList<HashMap>();
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("delUserids",user.getUserid());
					data.put("groupid",userGroup.getGroupid());
					list.add(data);
					HashMap<String, Object> map= new HashMap<String, Object>();
					map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
					map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
					UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
						@Override
						protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
							HttpResponse response = getFirstHttpResponse(results);
							return ResponseUtil.getResultMap(response);
						}
						@Override
						protected void onPostExecute(HashMap<String,Object> result){
							if (result != null && "1".equals(result.get("success").toString())) {
								getData();
							} else {
								String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
								Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
							}
						}
					};
					uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.DEL_GROUP_MEMBER_URL), JSON.toJSONString(map)));
				} else {
					Toast.makeText(FriendActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 处理联系人对话框
	 */
	MyHandler delContactHandler = new MyHandler(FriendActivity.this) {
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> map = JSON.parseObject(msg.obj.toString(), HashMap.class);
			if (map != null && "1".equals(map.get("success").toString())) {
				getData();
			} else {
				String message = map.get("msg").toString();
				Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Handler opeContactHandler = new Handler() {
		// What code 41 carries the chosen menu index; index 0 asks for confirmation before
		// deleting a contact.
		@Override
        public void handleMessage(Message msg) {
			if(msg.what == 41) {
				int pos = msg.getData().getInt("position");
				switch (pos) {
				case 0:
					TextViewDialog delContact = new TextViewDialog(FriendActivity.this, getString(R.string.tips), getString(R.string.del_contact), delContactHandler);
					delContact.showDialog();
					break;
				}
			}
        }
	};
	
	MyHandler groupMemEditHandler = new MyHandler(FriendActivity.this) {
		// Index 0 of the member menu opens a confirmation that reports to delMemberHandler.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 41) {
				int pos = msg.getData().getInt("position");
				switch (pos) {
				case 0:
					TextViewDialog delMember = new TextViewDialog(FriendActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.del_mem), delMemberHandler);
					delMember.showDialog();
					break;
				}
			}
		}
	};
	
	MyHandler groupSelfEditHandler = new MyHandler(FriendActivity.this) {
		// Own-group menu: 0 adds members, 1 renames with the current title prefilled, 2 deletes
		// after confirmation.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 41) {
				int pos = msg.getData().getInt("position");
				switch (pos) {
				case 0:
					// The flag must be set before getData so its reply opens the member picker
					// with fresh contacts.
					isDialog = true;
					getData();
					break;
				case 1:
					// Code 21 sends the new title to updateGroupHandler.
					EditTextDialog etDialog = new EditTextDialog(FriendActivity.this, getString(R.string.edit_group_title), userGroup.getTitle(),false,false,21, updateGroupHandler);
					etDialog.showDialog();
					break;
				case 2:
					TextViewDialog tvDialog =  new TextViewDialog(FriendActivity.this,getString(R.string.tips),getString(R.string.del_group),delGroupHandler);
					tvDialog.showDialog();
					break;
				}
			}
		}
	};
	
	MyHandler groupOtherEditHandler = new MyHandler(FriendActivity.this) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 41) {
				int pos = msg.getData().getInt("position");
				switch (pos) {
				}
			}
		}
	};
	
	/**
	 * 添加新的联系人
	 */
	protected void addContact(String content) {
		if(new HttpConnectManager(this).checkNetworkInfo()) {
		    List<HashMap> list =new ArrayList<HashMap>();
		    HashMap<String, Object> data =new HashMap<String, Object>();
		    // The entered text goes to the server as "content" in a one-item list, together with
		    // the login user.
		    data.put("content", content);
			list.add(data);
		    HashMap<String, Object> map= new HashMap<String, Object>();
			map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
			map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
		    UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
		         @Override
		         protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
		        	 HttpResponse response = getFirstHttpResponse(results);
			         return ResponseUtil.getResultMap(response);
		         }
		         @Override
		         protected void onPostExecute(HashMap<String,Object> result){
		        	 if (result != null && "1".equals(result.get("success").toString())) {
		        		 // Reloading shows the new contact.
		        		 getData();
		        	 } else {
		        		 String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
		        		 Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
		        	}
		         }
		     };
			 uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.ADD_CONTACT_URL), JSON.toJSONString(map)));
		} else {
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 添加新的群组
	 */
	protected void addGroup(String content) {
		if(new HttpConnectManager(this).checkNetworkInfo()) {
			// This local variable shadows the userGroup field, so the long-pressed group is left
			// untouched; only the title is filled in.
			UserGroup userGroup = new UserGroup();
			userGroup.setTitle(content);
			List<UserGroup> list = new ArrayList<UserGroup>();
			list.add(userGroup);
			HashMap<String, Object> map= new HashMap<String, Object>();
			map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
			map.put(StaticUtil.USERINFO, JSON.toJSONString(getLoginUser()));
		    UploaderRunner<HashMap<String,Object>> uRunner = new UploaderRunner<HashMap<String,Object>>(){
		         @Override
		         protected HashMap<String,Object> parse(Map<URI, HttpResponse> results) {
		        	 HttpResponse response = getFirstHttpResponse(results);
			         return ResponseUtil.getResultMap(response);
		         }
		         @Override
		         protected void onPostExecute(HashMap<String,Object> result){
		        	 if (result != null && "1".equals(result.get("success").toString())) {
		        		 // Reloading shows the new group.
		        		 getData();
		        	 } else {
		        		 String message = result == null ? getString(R.string.net_error) : result.get("msg").toString();
		        		 Toast.makeText(FriendActivity.this,message,Toast.LENGTH_SHORT).show();
		        	}
		         }
		     };
			 uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.ADD_GROUP_URL), JSON.toJSONString(map)));
		} else {
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
}
