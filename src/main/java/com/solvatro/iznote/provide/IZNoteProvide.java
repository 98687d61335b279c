/*
 * Exposes the app's SQLite note database through a content provider whose URIs each name one table
 * and one operation, such as query_note or delete_user, all under a single authority. The static
 * UriMatcher turns each path into an integer code, and query, insert, update and delete each
 * switch on that code to pick the table and the SQL to run; a code with no case in that method
 * runs nothing. onCreate builds the open helper once, and each later call fetches a readable or
 * writable database from it into the shared db field. Inserts replace a row that has the same id
 * by deleting it first, and most queries alias an id column to _id and register a notification URI
 * on the returned cursor.
 */
package com.solvatro.iznote.provide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.solvatro.iznote.db.IZNoteOpenHelper;

public class IZNoteProvide extends ContentProvider {

	/**
	 * Created in onCreate; every CRUD method dereferences it, so it must exist before any of them
	 * runs.
	 */
	private IZNoteOpenHelper mOpenHelper;
	/**
	 * Reassigned at the start of each operation to the handle that operation fetched; no method
	 * reads a value left here by an earlier call.
	 */
	private SQLiteDatabase db;
	/**
	 * Codes returned by mUriMatcher.match and used as switch cases; they only need to be distinct
	 * from each other and from UriMatcher.NO_MATCH (-1), which is why 10000, 136 and 137 can sit
	 * outside the 1 to 38 run.
	 */
	private final static int QUERY_ATTACHMENT_ID = 1;
	private final static int INSERT_ATTACHMENT_ID = 2;
	private final static int UPDATE_ATTACHMENT_ID = 3;
	private final static int DELETE_ATTACHMENT_ID = 4;
	private final static int QUERY_ATTACHMENT_TYPE_ID = 10000;
	private final static int QUERY_COLLECTION_ID = 5;
	private final static int INSERT_COLLECTION_ID = 6;
	private final static int UPDATE_COLLECTION_ID = 7;
	private final static int DELETE_COLLECTION_ID = 8;
	private final static int QUERY_NOTE_ID = 9;
	private final static int INSERT_NOTE_ID = 10;
	private final static int UPDATE_NOTE_ID = 11;
	private final static int DELETE_NOTE_ID = 12;
	private final static int QUERY_NOTEBOOK_ID = 13;
	private final static int INSERT_NOTEBOOK_ID = 14;
	private final static int UPDATE_NOTEBOOK_ID = 15;
	private final static int DELETE_NOTEBOOK_ID = 16;
	private final static int QUERY_NOTESHARE_ID = 17;
	private final static int INSERT_NOTESHARE_ID = 18;
	private final static int UPDATE_NOTESHARE_ID = 19;
	private final static int DELETE_NOTESHARE_ID = 20;
	private final static int QUERY_NOTICE_ID = 21;
	private final static int INSERT_NOTICE_ID = 22;
	private final static int UPDATE_NOTICE_ID = 23;
	private final static int DELETE_NOTICE_ID = 24;
	private final static int QUERY_USER_ID = 25;
	private final static int INSERT_USER_ID = 26;
	private final static int UPDATE_USER_ID = 27;
	private final static int DELETE_USER_ID = 28;
	private final static int QUERY_USERLOG_ID = 29;
	private final static int INSERT_USERLOG_ID = 30;
	private final static int UPDATE_USERLOG_ID = 31;
	private final static int DELETE_USERLOG_ID = 32;
	private final static int QUERY_NOTE_COLLECTION_RELATION_ID = 33;
	private final static int INSERT_NOTE_COLLECTION_RELATION_ID = 34;
	private final static int DELETE_NOTE_COLLECTION_RELATION_ID = 35;
	/**
	 * These two codes select the raw order_num shift statements in update rather than a plain
	 * table update.
	 */
	private final static int UPDATE_NOTE_ADDORDERNUM_ID = 36;
	private final static int UPDATE_NOTE_DELORDERNUM_ID = 37;
	private final static int QUERY_NOTE_BYLIMIT_ID = 38;
	private final static int QUERY_NOTE_COLLECTION_RELATION_SIMPLE_ID = 137;
	private final static int UPDATE_NOTE_COLLECTION_RELATION_ID = 136;
	
	/**
	 * Must equal the authority the provider is registered under, or resolver calls made with the
	 * public URIs below will not be routed to this class.
	 */
	private final static String AUTHORITY = "com.solvatro.iznote";
	private final static String CONTENT = "content://";
	private final static Uri IZNOTE_URI = Uri.parse(CONTENT + AUTHORITY);
	//附件
	private final static String QUERY_ATTACHMENT = "query_attachment";
	private final static String INSERT_ATTACHMENT = "insert_attachment";
	private final static String UPDATE_ATTACHMENT = "update_attachment";
	private final static String DELETE_ATTACHMENT = "delete_attachment";
	private final static String QUERY_ATTACHMENT_TYPE = "query_attachment_type";
	//收藏
	private final static String QUERY_COLLECTION = "query_collection";
	private final static String INSERT_COLLECTION = "insert_collection";
	private final static String UPDATE_COLLECTION = "update_collection";
	private final static String DELETE_COLLECTION = "delete_collection";
	
	//公告
	private final static String QUERY_NOTICE = "query_notice";
	private final static String INSERT_NOTICE = "insert_notice";
	private final static String UPDATE_NOTICE = "update_notice";
	private final static String DELETE_NOTICE = "delete_notice";
	
	//便签
	private final static String QUERY_NOTE = "query_note";
	private final static String INSERT_NOTE = "insert_note";
	private final static String UPDATE_NOTE = "update_note";
	private final static String DELETE_NOTE = "delete_note";
	private final static String UPDATE_NOTE_ADDORDERNUM = "update_note_addordernum";
	private final static String UPDATE_NOTE_DELORDERNUM = "update_note_delordernum";
	private final static String QUERY_NOTE_BYLIMIT = "query_note_bylimit";
	
	//便签本
	private final static String QUERY_NOTEBOOK = "query_note_book";
	/**
	 * The path segments use note_book and note_share while the constants say NOTEBOOK and
	 * NOTESHARE; callers should use the public URI constants rather than typing paths.
	 */
	private final static String INSERT_NOTEBOOK = "insert_note_book";
	private final static String UPDATE_NOTEBOOK = "update_note_book";
	private final static String DELETE_NOTEBOOK = "delete_note_book";
	//便签分享
	private final static String QUERY_NOTESHARE = "query_note_share";
	private final static String INSERT_NOTESHARE = "insert_note_share";
	private final static String UPDATE_NOTESHARE = "update_note_share";
	private final static String DELETE_NOTESHARE = "delete_note_share";
	//用户
	private final static String QUERY_USER = "query_user";
	private final static String INSERT_USER = "insert_user";
	private final static String UPDATE_USER = "update_user";
	private final static String DELETE_USER = "delete_user";
	//用户记录
	private final static String QUERY_USERLOG = "query_user_log";
	private final static String INSERT_USERLOG = "insert_user_log";
	private final static String UPDATE_USERLOG = "update_user_log";
	private final static String DELETE_USERLOG = "delete_user_log";
	
	//便签跟类别的绑定关系
	private final static String QUERY_NOTE_COLLECTION_RELATION = "query_note_collection_relation";
	/**
	 * Selects the plain relation-table query, as opposed to the join that returns full note rows.
	 */
	private final static String QUERY_NOTE_COLLECTION_RELATION_SIMPLE = "query_note_collection_relation_simple";
	private final static String UPDATE_NOTE_COLLECTION_RELATION = "update_note_collection_relation";
	private final static String INSERT_NOTE_COLLECTION_RELATION = "insert_note_collection_relation";
	private final static String DELETE_NOTE_COLLECTION_RELATION = "delete_note_collection_relation";
	
	/**
	 * Built with NO_MATCH as the root code, so any path not registered below matches -1 and falls
	 * through every switch in this class.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		//全部资源都用单数
		//附件
		mUriMatcher.addURI(AUTHORITY, QUERY_ATTACHMENT, QUERY_ATTACHMENT_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_ATTACHMENT, INSERT_ATTACHMENT_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_ATTACHMENT, UPDATE_ATTACHMENT_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_ATTACHMENT, DELETE_ATTACHMENT_ID);
		mUriMatcher.addURI(AUTHORITY, QUERY_ATTACHMENT_TYPE, QUERY_ATTACHMENT_TYPE_ID);
		//收藏
		mUriMatcher.addURI(AUTHORITY, QUERY_COLLECTION, QUERY_COLLECTION_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_COLLECTION, INSERT_COLLECTION_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_COLLECTION, UPDATE_COLLECTION_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_COLLECTION, DELETE_COLLECTION_ID);
		//便签
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTE, QUERY_NOTE_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_NOTE, INSERT_NOTE_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTE, UPDATE_NOTE_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_NOTE, DELETE_NOTE_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTE_ADDORDERNUM, UPDATE_NOTE_ADDORDERNUM_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTE_DELORDERNUM, UPDATE_NOTE_DELORDERNUM_ID);
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTE_BYLIMIT, QUERY_NOTE_BYLIMIT_ID);
		//便签本
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTEBOOK, QUERY_NOTEBOOK_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_NOTEBOOK, INSERT_NOTEBOOK_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTEBOOK, UPDATE_NOTEBOOK_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_NOTEBOOK, DELETE_NOTEBOOK_ID);
		//便签分享
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTESHARE, QUERY_NOTESHARE_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_NOTESHARE, INSERT_NOTESHARE_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTESHARE, UPDATE_NOTESHARE_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_NOTESHARE, DELETE_NOTESHARE_ID);
		//公告
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTICE, QUERY_NOTICE_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_NOTICE, INSERT_NOTICE_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTICE, UPDATE_NOTICE_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_NOTICE, DELETE_NOTICE_ID);
		//用户
		mUriMatcher.addURI(AUTHORITY, QUERY_USER, QUERY_USER_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_USER, INSERT_USER_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_USER, UPDATE_USER_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_USER, DELETE_USER_ID);
		//用户记录
		mUriMatcher.addURI(AUTHORITY, QUERY_USERLOG, QUERY_USERLOG_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_USERLOG, INSERT_USERLOG_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_USERLOG, UPDATE_USERLOG_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_USERLOG, DELETE_USERLOG_ID);
		//便签跟类别的绑定关系
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTE_COLLECTION_RELATION, QUERY_NOTE_COLLECTION_RELATION_ID);
		mUriMatcher.addURI(AUTHORITY, QUERY_NOTE_COLLECTION_RELATION_SIMPLE, QUERY_NOTE_COLLECTION_RELATION_SIMPLE_ID);
		mUriMatcher.addURI(AUTHORITY, UPDATE_NOTE_COLLECTION_RELATION, UPDATE_NOTE_COLLECTION_RELATION_ID);
		mUriMatcher.addURI(AUTHORITY, INSERT_NOTE_COLLECTION_RELATION, INSERT_NOTE_COLLECTION_RELATION_ID);
		mUriMatcher.addURI(AUTHORITY, DELETE_NOTE_COLLECTION_RELATION, DELETE_NOTE_COLLECTION_RELATION_ID);
	}
	
	public static final Uri QUERY_ATTACHMENT_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_ATTACHMENT);
	public static final Uri INSERT_ATTACHMENT_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_ATTACHMENT);
	public static final Uri UPDATE_ATTACHMENT_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_ATTACHMENT);
	public static final Uri DELETE_ATTACHMENT_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_ATTACHMENT);
	public static final Uri QUERY_ATTACHMENT_TYPE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_ATTACHMENT_TYPE);
	//收藏
	public static final Uri QUERY_COLLECTION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_COLLECTION);
	public static final Uri INSERT_COLLECTION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_COLLECTION);
	public static final Uri UPDATE_COLLECTION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_COLLECTION);
	public static final Uri DELETE_COLLECTION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_COLLECTION);
	//便签
	public static final Uri QUERY_NOTE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTE);
	public static final Uri INSERT_NOTE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_NOTE);
	public static final Uri UPDATE_NOTE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTE);
	public static final Uri DELETE_NOTE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_NOTE);
	/**
	 * Both order-number URIs are served by update() and need exactly two selectionArgs, the bounds
	 * of the range to shift.
	 */
	public static final Uri UPDATE_NOTE_ADDORDERNUM_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTE_ADDORDERNUM);
	public static final Uri UPDATE_NOTE_DELORDERNUM_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTE_DELORDERNUM);
	public static final Uri QUERY_NOTE_BYLIMIT_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTE_BYLIMIT);
	//便签本
	public static final Uri QUERY_NOTEBOOK_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTEBOOK);
	public static final Uri INSERT_NOTEBOOK_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_NOTEBOOK);
	public static final Uri UPDATE_NOTEBOOK_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTEBOOK);
	public static final Uri DELETE_NOTEBOOK_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_NOTEBOOK);
	//便签分享
	public static final Uri QUERY_NOTESHARE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTESHARE);
	public static final Uri INSERT_NOTESHARE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_NOTESHARE);
	public static final Uri UPDATE_NOTESHARE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTESHARE);
	public static final Uri DELETE_NOTESHARE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_NOTESHARE);
	//公告
	public static final Uri QUERY_NOTICE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTICE);
	public static final Uri INSERT_NOTICE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_NOTICE);
	public static final Uri UPDATE_NOTICE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTICE);
	public static final Uri DELETE_NOTICE_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_NOTICE);
	//用户
	public static final Uri QUERY_USER_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_USER);
	public static final Uri INSERT_USER_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_USER);
	public static final Uri UPDATE_USER_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_USER);
	public static final Uri DELETE_USER_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_USER);
	//用户记录
	public static final Uri QUERY_USERLOG_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_USERLOG);
	public static final Uri INSERT_USERLOG_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_USERLOG);
	public static final Uri UPDATE_USERLOG_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_USERLOG);
	public static final Uri DELETE_USERLOG_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_USERLOG);
	
	public static final Uri QUERY_NOTE_COLLECTION_RELATION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTE_COLLECTION_RELATION);
	/**
	 * Unlike the other constants, the suffix here comes after URI; it maps to
	 * QUERY_NOTE_COLLECTION_RELATION_SIMPLE_ID.
	 */
	public static final Uri QUERY_NOTE_COLLECTION_RELATION_URI_SIMPLE = Uri.parse(CONTENT + AUTHORITY + "/" + QUERY_NOTE_COLLECTION_RELATION_SIMPLE);
	public static final Uri UPDATE_NOTE_COLLECTION_RELATION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + UPDATE_NOTE_COLLECTION_RELATION);
	public static final Uri INSERT_NOTE_COLLECTION_RELATION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + INSERT_NOTE_COLLECTION_RELATION);
	public static final Uri DELETE_NOTE_COLLECTION_RELATION_URI = Uri.parse(CONTENT + AUTHORITY + "/" + DELETE_NOTE_COLLECTION_RELATION);
	
	/**
	 * Picks the table from the matched code and passes selection and selectionArgs straight to
	 * SQLiteDatabase.delete; a null selection removes every row of that table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Fetched on each call from the helper, which opens the database on first use.
		db = mOpenHelper.getWritableDatabase();
		switch (mUriMatcher.match(uri)) {
		case DELETE_ATTACHMENT_ID:
			db.delete("sjw_attachment", selection, selectionArgs);
			break;
		case DELETE_COLLECTION_ID:
			db.delete("sjw_collection", selection, selectionArgs);
			break;
		case DELETE_NOTE_ID:
			db.delete("sjw_note", selection, selectionArgs);
			break;
		case DELETE_NOTEBOOK_ID:
			db.delete("sjw_note_book", selection, selectionArgs);
			break;
		case DELETE_NOTESHARE_ID:
			db.delete("sjw_note_share", selection, selectionArgs);
			break;
		case DELETE_NOTICE_ID:
			db.delete("sjw_notice", selection, selectionArgs);
			break;
		case DELETE_USER_ID:
			db.delete("sjw_user", selection, selectionArgs);
			break;
		case DELETE_USERLOG_ID:
			db.delete("sjw_user_log", selection, selectionArgs);
			break;
		case DELETE_NOTE_COLLECTION_RELATION_ID:
			db.delete("sjw_note_collection_relation", selection, selectionArgs);
			break;
		}
		// Always returns 0 whatever db.delete removed, so callers cannot learn the deleted row
		// count from this result.
		return 0;
	}

	/**
	 * Returns null for every URI, so no MIME type is reported for any path.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Each case gives replace-by-id behaviour: when values carry a non-empty id, rows with that id
	 * are deleted first and the new row is inserted. For example, values with noteid "n1" delete
	 * any sjw_note row where noteid='n1' and then insert; with no noteid, only the insert runs.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db = mOpenHelper.getWritableDatabase();
		//有id时先删除同id的旧记录再插入
		switch (mUriMatcher.match(uri)) {
		case INSERT_ATTACHMENT_ID:
			// getAsString yields null when the key is absent, and TextUtils.isEmpty treats null
			// and "" alike, so both skip the delete; values itself must be non-null for every
			// matched case.
			String attachID = values.getAsString("attachid");
			if(!TextUtils.isEmpty(attachID)) {
				db.delete("sjw_attachment", "attachid=?", new String[]{attachID});
			}
			// The "" nullColumnHack only comes into play when values is empty; the row id
			// db.insert returns (-1 on failure) is not passed back to the caller.
			db.insert("sjw_attachment", "", values);
			break;
		case INSERT_COLLECTION_ID:
			String collectionID = values.getAsString("collectionid");
			if(!TextUtils.isEmpty(collectionID)) {
				db.delete("sjw_collection", "collectionid=?", new String[]{collectionID});
			}
			db.insert("sjw_collection", "", values);
			break;
		case INSERT_NOTE_ID:
			// Same replace-by-id step, keyed on the note id.
			String noteid = values.getAsString("noteid");
			if(!TextUtils.isEmpty(noteid)) {
				db.delete("sjw_note", "noteid=?", new String[]{noteid});
			}
			db.insert("sjw_note", "", values);
			break;
		case INSERT_NOTEBOOK_ID:
			String bookID = values.getAsString("bookid");
			if(!TextUtils.isEmpty(bookID)) {
				db.delete("sjw_note_book", "bookid=?", new String[]{bookID});
			}
			db.insert("sjw_note_book", "", values);
			break;
		case INSERT_NOTESHARE_ID:
			String shareID = values.getAsString("shareid");
			if(!TextUtils.isEmpty(shareID)) {
				db.delete("sjw_note_share", "shareid=?", new String[]{shareID});
			}
			db.insert("sjw_note_share", "", values);
			break;
		case INSERT_NOTICE_ID:
			String noticeID = values.getAsString("noticeid");
			if(!TextUtils.isEmpty(noticeID)) {
				db.delete("sjw_notice", "noticeid=?", new String[]{noticeID});
			}
			db.insert("sjw_notice", "", values);
			break;
		case INSERT_USER_ID:
			String userID = values.getAsString("userid");
			if(!TextUtils.isEmpty(userID)) {
				db.delete("sjw_user", "userid=?", new String[]{userID});
			}
			db.insert("sjw_user", "", values);
			break;
		case INSERT_USERLOG_ID:
			String logID = values.getAsString("logid");
			if(!TextUtils.isEmpty(logID)) {
				db.delete("sjw_user_log", "logid=?", new String[]{logID});
			}
			db.insert("sjw_user_log", "", values);
			break;
		case INSERT_NOTE_COLLECTION_RELATION_ID:
			// Relations are identified by the pair of ids, so the old link is removed only when
			// both collectionid and noteid are present; if either is missing, the row is simply
			// appended.
			String relationCollectionID = values.getAsString("collectionid");
			String relationNoteID = values.getAsString("noteid");
			if(!TextUtils.isEmpty(relationCollectionID) && !TextUtils.isEmpty(relationNoteID)) {
				db.delete("sjw_note_collection_relation", "collectionid=? and noteid=?", new String[]{relationCollectionID,relationNoteID});
			}
			db.insert("sjw_note_collection_relation", "", values);
			break;
		}
		// Returns the request URI unchanged, not a URI for the new row, and does so whether or not
		// a case matched.
		return uri;
	}

	/**
	 * Only constructs the helper; the database itself opens later, on the first
	 * getReadableDatabase or getWritableDatabase call. Returning true reports that the provider
	 * loaded.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new IZNoteOpenHelper(getContext());
		return true;
	}

	/**
	 * Each case fixes its own projection and order, and most register a notification URI on the
	 * cursor. Apart from the note queries, the caller's projection and sortOrder are ignored.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Stays null when the URI matches no query case, and null is returned as is.
		Cursor cursor = null;
		db = mOpenHelper.getReadableDatabase();
		switch (mUriMatcher.match(uri)) {
		case QUERY_ATTACHMENT_ID:
			// SQLiteDatabase.query joins columns with commas, so one element can carry two
			// expressions; the _id alias gives CursorAdapter the id column it requires.
			String attachmentColums[] = { "attachid as _id,attachid",
					"canvas_height", "canvas_width", "createtime", "is_delete",
					"is_sync", "location_x", "location_y", "noteid", "sha1",
					"tag_height", "tag_width", "thumb", "title", "type",
					"updatetime", "uri", "userid" };
			// Always ordered by createtime; the caller's sortOrder has no effect for attachments.
			cursor = db.query("sjw_attachment", attachmentColums,
					selection, selectionArgs, null, null,"createtime");
			// The cursor watches this URI and is told of changes when notifyChange is called on
			// it.
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_ATTACHMENT_URI);
			break;
		case QUERY_COLLECTION_ID:
			String collectinonColums[] = { "collectionid as _id","collectionid",
					"title", "createtime", "icon", "is_sync", "note_num",
					"updatetime" };
			cursor = db
					.query("sjw_collection", collectinonColums, selection,
							selectionArgs, null, null,"createtime");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_COLLECTION_URI);
			break;
		case QUERY_NOTE_ID:
			String noteColums[] = { "noteid as _id,noteid", "bookid",
					"check_num", "clashid", "content", "content_uri",
					"createtime", "dir_uri", "edit_num", "has_audio", "has_pen",
					"has_pic", "has_scrawl", "has_video", "is_delete",
					"is_share", "is_sync", "order_num", "scrawl_uri",
					"sha_content", "sha_scrawl", "sha_thumb", "thumb", "title",
					"updatetime", "userid" ,"theme"};
			// Only the note queries honour sortOrder, falling back to createtime when it is null
			// or empty.
			cursor = db.query("sjw_note", noteColums, selection,
					selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "createtime" : sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_NOTE_URI);
			break;
		case QUERY_NOTEBOOK_ID:
			// Notebooks come back ordered by type descending, not by creation time.
			String notebookColums[] = { "bookid", "bookid as _id", 
					"createtime", "icon", "is_sync", "order_num",
					"title", "type", "updatetime" };
			cursor = db
					.query("sjw_note_book", notebookColums, selection,
							selectionArgs, null, null,"type desc");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_NOTEBOOK_URI);
			break;
		case QUERY_NOTESHARE_ID:
			// shareid is selected only as _id, so callers read the share id from that column.
			String noteshareColums[] = { "shareid as _id", "comment_num",
					"createtime", "is_cancel", "look_num", "noteid",
					"receiveids", "updatetime", "userid" };
			cursor = db.query("sjw_note_share", noteshareColums, selection,
					selectionArgs, null, null, "createtime");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_NOTESHARE_URI);
			break;
		case QUERY_NOTICE_ID:
			String noticeColums[] = { "noticeid as _id", "noticeid",
					"content", "createtime", "is_valid", "noteid",
					"noticetime", "updatetime" };
			cursor = db
					.query("sjw_notice", noticeColums, selection,
							selectionArgs, null, null, "createtime");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_NOTICE_URI);
			break;
		case QUERY_USER_ID:
			// As with shares, the user id is available only under the _id alias.
			String userColums[] = { "userid as _id", "createtime", "password",
					"updatetime", "username" };
			cursor = db.query("sjw_user", userColums, selection,
					selectionArgs, null, null,"createtime");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_USER_URI);
			break;
		case QUERY_USERLOG_ID:
			String userlogColums[] = { "logid as _id", "logid", "action",
					"contentid", "createtime", "fid", "model",
					"updatetime" };
			cursor = db.query("sjw_user_log", userlogColums, selection,
					selectionArgs, null, null, "createtime");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_USERLOG_URI);
			break;
		case QUERY_NOTE_COLLECTION_RELATION_ID:
			// Fixed join: selection is ignored and selectionArgs must hold exactly one value, the
			// collection id. With selectionArgs {"c7"}, every note linked to c7 comes back, with
			// n.noteid as _id followed by all sjw_note columns.
			String sql = "SELECT n.noteid as _id,n.* FROM sjw_note_collection_relation nc,sjw_note n WHERE nc.noteid = n.noteid and nc.collectionid=?";
			cursor = db.rawQuery(sql, selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_NOTE_COLLECTION_RELATION_URI);
			break;
		case QUERY_NOTE_COLLECTION_RELATION_SIMPLE_ID:
			// A null projection returns every column of the relation table, with no _id alias and
			// no notification URI.
			cursor = db.query("sjw_note_collection_relation", null, selection,
					selectionArgs, null, null, "createtime");
			break;
		case QUERY_ATTACHMENT_TYPE_ID:
			// Grouping by type gives one row per distinct attachment type matching the selection,
			// in no requested order.
			cursor = db.query("sjw_attachment", new String[]{"type"}, selection, 
					selectionArgs, "type", null, null);
			break;
		case QUERY_NOTE_BYLIMIT_ID:
			// The caller's selection is appended as raw SQL, and selectionArgs must bind its
			// placeholders first and then the two LIMIT values, offset then count. For example,
			// selection "bookid=?" with args {"b1","20","10"} runs WHERE bookid=? ORDER BY
			// createtime LIMIT 20,10, skipping 20 rows and returning at most 10.
			StringBuilder noteSql = new StringBuilder();
			noteSql.append("SELECT noteid as _id,* FROM sjw_note");
			if(!TextUtils.isEmpty(selection))
				noteSql.append(" WHERE " + selection);
			noteSql.append(" ORDER BY "+(TextUtils.isEmpty(sortOrder) ? "createtime" : sortOrder));
			noteSql.append(" LIMIT ?,?");
			// The number of selectionArgs must equal the number of ? marks in the built statement,
			// including the two for LIMIT, or rawQuery fails.
			cursor = db.rawQuery(noteSql.toString(), selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), QUERY_NOTE_BYLIMIT_URI);
			break;
		}
		return cursor;
	}

	/**
	 * Plain table cases pass values, selection and selectionArgs through, so a null selection
	 * updates every row. The order-number cases ignore values and selection. The result is always
	 * 0, whatever the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		db = mOpenHelper.getWritableDatabase();
		switch (mUriMatcher.match(uri)) {
		case UPDATE_ATTACHMENT_ID:
			db.update("sjw_attachment", values, selection, selectionArgs);
			break;
		case UPDATE_COLLECTION_ID:
			db.update("sjw_collection", values, selection, selectionArgs);
			break;
		case UPDATE_NOTE_ID:
			db.update("sjw_note", values, selection, selectionArgs);
			break;
		case UPDATE_NOTEBOOK_ID:
			db.update("sjw_note_book", values, selection, selectionArgs);
			break;
		case UPDATE_NOTESHARE_ID:
			db.update("sjw_note_share", values, selection, selectionArgs);
			break;
		case UPDATE_NOTICE_ID:
			db.update("sjw_notice", values, selection, selectionArgs);
			break;
		case UPDATE_USER_ID:
			db.update("sjw_user", values, selection, selectionArgs);
			break;
		case UPDATE_USERLOG_ID:
			db.update("sjw_user_log", values, selection, selectionArgs);
			break;
		case UPDATE_NOTE_ADDORDERNUM_ID:
			// Shifts notes up one place to open a slot: with selectionArgs {"2","5"}, rows with
			// order_num 2, 3 and 4 become 3, 4 and 5, and 5 itself is untouched.
			db.execSQL("update sjw_note set order_num=order_num+1 where order_num>=? and order_num<?", selectionArgs);
			break;
		case UPDATE_NOTE_DELORDERNUM_ID:
			// The reverse shift to close a gap: with selectionArgs {"2","5"}, rows with order_num
			// 3, 4 and 5 become 2, 3 and 4, and 2 itself is untouched.
			db.execSQL("update sjw_note set order_num=order_num-1 where order_num>? and order_num<=?", selectionArgs);
			break;
		case UPDATE_NOTE_COLLECTION_RELATION_ID:
			// The relation table is updated like the others, with the caller's selection choosing
			// which links change.
			db.update("sjw_note_collection_relation", values, selection, selectionArgs);
			break;
		}
		return 0;
	}

}
