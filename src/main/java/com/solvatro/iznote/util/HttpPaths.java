/*
 * Collects the server endpoint addresses the app calls, each formed by appending a fixed API path
 * to the base WEB_URL. All are static finals computed once when the class is initialised. The
 * iznote.web.url property must therefore be set before any code first reads an endpoint here;
 * changing it later has no effect on these strings.
 */
package com.solvatro.iznote.util;

/**
 * 配置各种URL
 * 
 */
public class HttpPaths {
	/**
	 * This is an alternative base address; the endpoint strings below are derived from WEB_URL
	 * only.
	 */
	public static final String PRESSURE_TEST_URL = "https://203.0.113.10:8089/SJW";// 压力测试url
	/**
	 * This is the default base when the property is absent. As a compile-time constant it is
	 * inlined into classes that reference it directly, so changing it requires recompiling them.
	 */
	public static final String PRODUCT_URL = "https://203.0.113.10:8088/SJW";
	// 服务器地址取系统属性 iznote.web.url（如本机的替身服务器），未设置时为 PRODUCT_URL
	public static final String WEB_URL = System.getProperty("iznote.web.url", PRODUCT_URL);
	/**
	 * Like PRESSURE_TEST_URL, it is not part of any endpoint built here.
	 */
	public static final String DEBUG_URL = "https://192.168.0.115:8081/SJW";
	
	
	/**
	 * Each endpoint is WEB_URL plus a path. With the default base this one becomes PRODUCT_URL
	 * followed by /api/versions/getVersionInfo.action.
	 */
	public static final String VERSION_URL = WEB_URL
			+ "/api/versions/getVersionInfo.action";

	public static final String REGISTER_URL = WEB_URL
			+ "/api/users/register.action";

	public static final String LOGIN_URL = WEB_URL
			+ "/api/users/login.action";

	public static final String FORGET_PWD_URL = WEB_URL
			+ "/api/users/forget.action";

	public static final String ADD_CONTACT_URL = WEB_URL
			+ "/api/contacts/add.action";

	public static final String GET_CONTACTS_URL = WEB_URL
			+ "/api/contacts/list.action";
	
	public static final String DEL_CONTACT_URL = WEB_URL
			+ "/api/contacts/del.action";

	public static final String UPD_PWD_URL = WEB_URL
			+ "/api/users/updpwd.action";

	public static final String UPD_ADDRESS_URL = WEB_URL
			+ "/api/users/updAddress.action";
	
	/**
	 * UPLOAD_NOTES, UPLOAD_NOTE_BOOKS, UPLOAD_USER_LOG and UPDATE_SYNC_STATE carry no .action
	 * suffix, so a change to that suffix convention must not be applied to every entry alike.
	 */
	public static final String UPLOAD_NOTES = WEB_URL
			+ "/api/notes/upload";
	
	public static final String UPLOAD_NOTE_BOOKS = WEB_URL
			+ "/api/notebooks/upload";
	
	public static final String UPD_HEADIMG_URL = WEB_URL
			+ "/api/pictures/upload.action";
	
	public static final String ADD_SHARE_URL = WEB_URL
			+ "/api/share/add.action";
	
	public static final String ADD_COMMENT_URL = WEB_URL
			+ "/api/comments/add.action";
	
	public static final String DEL_COMMENT_URL = WEB_URL
			+ "/api/comments/del.action";
	
	public static final String GET_SHARE_URL = WEB_URL
			+ "/api/share/note.action";
	
	public static final String ADD_SHARES_URL = WEB_URL
			+ "/api/share/addFiles.action";
	
	public static final String DEL_SHARE_URL = WEB_URL
			+ "/api/share/del.action";
	
	/**
	 * 通过这里将群组的名字修改
	 */
	public static final String UPD_GROUP_URL = WEB_URL
			+ "/api/groups/updateGroupName.action";
	
	public static final String ADD_GROUP_URL = WEB_URL
			+ "/api/groups/add.action";
	
	public static final String DEL_GROUP_URL = WEB_URL
			+ "/api/groups/del.action";
	
	public static final String GET_SHARES_URL = WEB_URL
			+ "/api/share/notes.action";
	
	public static final String GET_USER_SHARES_URL = WEB_URL
			+ "/api/users/share.action";
	
	public static final String FEEDBACK_URL = WEB_URL
			+ "/api/feedbacks/add.action";
	
	public static final String STAT_LAUNCH = WEB_URL+
			"/api/statistic/launch.action";
			
	/**
	 * The member paths sit under /api/groups/user/, one level below the group add and delete
	 * paths.
	 */
	public static final String ADD_GROUP_MEMBER_URL = WEB_URL+
			"/api/groups/user/add.action";

	public static final String DEL_GROUP_MEMBER_URL = WEB_URL+
			"/api/groups/user/del.action";
	
	public static final String UPLOAD_USER_LOG = WEB_URL
			+ "/api/userlogs/upload";

	public static final String UPDATE_SYNC_STATE = WEB_URL
										+ "/api/devices/state";
	
	public static final String UPLOAD_COLLECTION = WEB_URL
										+ "/api/collections/upload.action";
	/**
	 * This class holds only constants, so it is never instantiated.
	 */
	private HttpPaths() {
	}

}
