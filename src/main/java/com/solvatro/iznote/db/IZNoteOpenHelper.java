/*
 * Creates and versions the local SQLite file "iznote.db". Ten CREATE TABLE strings are built from
 * the column constants of the Reader classes. onCreate runs them all on a fresh file. onUpgrade
 * and onDowngrade both drop all ten tables and call onCreate again, so any version change erases
 * all stored data. None of the tables declares foreign keys, so the order of creation and dropping
 * has no effect on the result.
 */
package com.solvatro.iznote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvatro.iznote.db.AttachmentReader.Attachment;
import com.solvatro.iznote.db.CollectionReader.Collection;
import com.solvatro.iznote.db.NoteBookReader.NoteBook;
import com.solvatro.iznote.db.NoteCollectionRelationReader.NoteCollectionRelation;
import com.solvatro.iznote.db.NoteReader.Note;
import com.solvatro.iznote.db.NoteShareReader.NoteShare;
import com.solvatro.iznote.db.NoticeReader.Notice;
import com.solvatro.iznote.db.SynStateReader.SynState;
import com.solvatro.iznote.db.UserLogReader.UserLog;
import com.solvatro.iznote.db.UserReader.User;

public class IZNoteOpenHelper extends SQLiteOpenHelper{

	/**
	 * noteid and uri must be non-null, and attachid is unique. type is TEXT with a default of 0,
	 * so it stores '0' as text. All size, position, sync and delete columns are INTEGERs that
	 * default to 0.
	 */
	private static final String SQL_CREATE_ATTACHMENT = "CREATE TABLE "
			+ Attachment.TABLE_NAME
			+ "("
			+ Attachment.COLUMN_NAME_ATTACH_ID
			+ " TEXT PRIMARY KEY NOT NULL UNIQUE, "
			+ Attachment.COLUMN_NAME_USER_ID
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_NOTE_ID
			+ " TEXT NOT NULL, "
			+ Attachment.COLUMN_NAME_URI
			+ " TEXT NOT NULL, "
			+ Attachment.COLUMN_NAME_TITLE
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_TYPE
			+ " TEXT NOT NULL DEFAULT 0,"
			+ Attachment.COLUMN_NAME_SHA1
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_CREATETIME
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_UPDATETIME
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_TAGWIDTH
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_TAGHEIGHT
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_LOCATIONX
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_LOCATIONY
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_CANVASWIDTH
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_CANVASHEIGHT
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_ISSYNC
			+ " INTEGER DEFAULT 0, "
			+ Attachment.COLUMN_NAME_THUMB
			+ " TEXT, "
			+ Attachment.COLUMN_NAME_ISDELETE
			+ " INTEGER DEFAULT 0)";

	/**
	 * IF EXISTS keeps onUpgrade from failing when this table is absent. The same holds for every
	 * DROP statement below.
	 */
	private static final String SQL_DELETE_ATTACHMENT = "DROP TABLE IF EXISTS "
			+ Attachment.TABLE_NAME;

	/**
	 * Only collectionid is constrained. note_num and is_sync are INTEGERs that start at 0.
	 */
	private static final String SQL_CREATE_COLLECTION = "CREATE TABLE "
			+ Collection.TABLE_NAME
			+ "("
			+ Collection.COLUMN_NAME_COLLECTION_ID
			+ " TEXT PRIMARY KEY NOT NULL UNIQUE, "
			+ Collection.COLUMN_NAME_TITLE
			+ " TEXT, "
			+ Collection.COLUMN_NAME_NOTENUM
			+ " INTEGER DEFAULT 0, "
			+ Collection.COLUMN_NAME_ICON
			+ " TEXT, "
			+ Collection.COLUMN_NAME_CREATETIME
			+ " TEXT, "
			+ Collection.COLUMN_NAME_UPDATETIME
			+ " TEXT, "
			+ Collection.COLUMN_NAME_ISSYNC + " INTEGER DEFAULT 0)";

	private static final String SQL_DELETE_COLLECTION = "DROP TABLE IF EXISTS "
			+ Collection.TABLE_NAME;

	/**
	 * userid is NOT NULL here, unlike the attachment table. is_share is declared TEXT DEFAULT 0,
	 * so unlike the INTEGER flags it stores '0' as text. bookid is a plain TEXT column with no
	 * constraint tying it to the notebook table.
	 */
	private static final String SQL_CREATE_NOTE = "CREATE TABLE " + Note.TABLE_NAME
			+ "(" + Note.COLUMN_NAME_NOTE_ID
			+ " TEXT PRIMARY KEY NOT NULL UNIQUE, " + Note.COLUMN_NAME_USER_ID
			+ " TEXT NOT NULL, " + Note.COLUMN_NAME_TITLE + " TEXT, "
			+ Note.COLUMN_NAME_HASPIC + " INTEGER DEFAULT 0, "
			+ Note.COLUMN_NAME_HASVIDEO + " INTEGER DEFAULT 0, "
			+ Note.COLUMN_NAME_HASAUDIO + " INTEGER DEFAULT 0, "
			+ Note.COLUMN_NAME_HASSCRAWL + " INTEGER DEFAULT 0, "
			+ Note.COLUMN_NAME_CHECKNUM + " TEXT, " + Note.COLUMN_NAME_ISSHARE
			+ " TEXT DEFAULT 0, " + Note.COLUMN_NAME_UPDATETIME + " TEXT, "
			+ Note.COLUMN_NAME_CREATETIME + " TEXT, " + Note.COLUMN_NAME_EDITNUM
			+ " INTEGER DEFAULT 0, " + Note.COLUMN_NAME_HASPEN
			+ " INTEGER DEFAULT 0, " + Note.COLUMN_NAME_CONTENTURI + " TEXT, "
			+ Note.COLUMN_NAME_DIRURI + " TEXT, " + Note.COLUMN_NAME_SCRAWLURI
			+ " TEXT, " + Note.COLUMN_NAME_BOOKID + " TEXT, "
			+ Note.COLUMN_NAME_ORDERNUM + " INTEGER DEFAULT 0, "
			+ Note.COLUMN_NAME_THUMB + " TEXT, " + Note.COLUMN_NAME_ISDELETE
			+ " INTEGER DEFAULT 0, " + Note.COLUMN_NAME_CONTENT + " TEXT, " 
			+ Note.COLUMN_NAME_ISSYNC + " INTEGER DEFAULT 0, " 
			+ Note.COLUMN_NAME_SHACONTENT + " TEXT, " 
			+ Note.COLUMN_NAME_SHATHUMB + " TEXT, " 
			+ Note.COLUMN_NAME_SHASCRAWL + " TEXT, " 
			+ Note.COLUMN_NAME_THEME + " TEXT , " 
			+ Note.COLUMN_NAME_CLASHID + " TEXT)";

	private static final String SQL_DELETE_NOTE = "DROP TABLE IF EXISTS "
			+ Note.TABLE_NAME;

	/**
	 * bookid has no NOT NULL. SQLite allows NULL in a non-integer PRIMARY KEY unless NOT NULL is
	 * stated, so unlike attachid or noteid this key can be null.
	 */
	private static final String SQL_CREATE_NOTE_BOOK = "CREATE TABLE "
			+ NoteBook.TABLE_NAME + " (" + NoteBook.COLUMN_NAME_BOOK_ID
			+ " TEXT PRIMARY KEY, "
			+ NoteBook.COLUMN_NAME_TITLE + " TEXT, "
			+ NoteBook.COLUMN_NAME_TYPE + " INTEGER DEFAULT 0, "
			+ NoteBook.COLUMN_NAME_ISSYNC + " INTEGER DEFAULT 0, "
			+ NoteBook.COLUMN_NAME_ICON + " TEXT, "
			+ NoteBook.COLUMN_NAME_ORDERNUM + " INTEGER DEFAULT 0, "
			+ NoteBook.COLUMN_NAME_CREATETIME + " TEXT, " 
			+ NoteBook.COLUMN_NAME_UPDATETIME + " TEXT)";

	private static final String SQL_DELETE_NOTE_BOOK = "DROP TABLE IF EXISTS "
			+ NoteBook.TABLE_NAME;

	/**
	 * Has no primary key or UNIQUE constraint, so inserting the same note and collection pair
	 * twice stores two rows. Rows are told apart only by SQLite's implicit rowid.
	 */
	private static final String SQL_CREATE_NOTE_COLLECTION_RELATION = "CREATE TABLE "
			+ NoteCollectionRelation.TABLE_NAME
			+ " ("
			+ NoteCollectionRelation.COLUMN_NAME_NOTE_ID
			+ " TEXT NOT NULL, "
			+ NoteCollectionRelation.COLUMN_NAME_COLECTION_ID
			+ " TEXT NOT NULL, "
			+ NoteCollectionRelation.COLUMN_NAME_CREATETIME
			+ " TEXT, "
			+ NoteCollectionRelation.COLUMN_NAME_UPDATETIME + " TEXT)";

	private static final String SQL_DELETE_NOTE_COLLECTION_RELATION = "DROP TABLE IF EXISTS "
			+ NoteCollectionRelation.TABLE_NAME;

	/**
	 * shareid is the key, but it is declared without NOT NULL, like bookid. look_num, comment_num
	 * and is_cancel are INTEGERs that start at 0.
	 */
	private static final String SQL_CREATE_NOTE_SHARE = "CREATE TABLE "
			+ NoteShare.TABLE_NAME
			+ " ("
			+ NoteShare.COLUMN_NAME_SHARE_ID
			+ " TEXT PRIMARY KEY, "
			+ NoteShare.COLUMN_NAME_USER_ID
			+ " TEXT, "
			+ NoteShare.COLUMN_NAME_NOTE_ID
			+ " TEXT, "
			+ NoteShare.COLUMN_NAME_RECEIVE_IDS
			+ " TEXT, "
			+ NoteShare.COLUMN_NAME_LOOKNUM
			+ " INTEGER DEFAULT 0, "
			+ NoteShare.COLUMN_NAME_COMMENTNUM
			+ " INTEGER DEFAULT 0, "
			+ NoteShare.COLUMN_NAME_CREATETIME
			+ " TEXT, "
			+ NoteShare.COLUMN_NAME_UPDATETIME
			+ " TEXT, "
			+ NoteShare.COLUMN_NAME_ISCANCEL
			+ " INTEGER DEFAULT 0)";

	private static final String SQL_DELETE_NOTE_SHARE = "DROP TABLE IF EXISTS "
			+ NoteShare.TABLE_NAME;

	/**
	 * Every column except is_valid is NOT NULL, so an insert must supply both timestamps. is_valid
	 * defaults to 1, while the flags in the other tables default to 0.
	 */
	private static final String SQL_CREATE_NOTICE = "CREATE TABLE " + Notice.TABLE_NAME
			+ " (" + Notice.COLUMN_NAME_NOTICE_ID
			+ " TEXT PRIMARY KEY NOT NULL, " + Notice.COLUMN_NAME_NOTE_ID
			+ " TEXT NOT NULL, " + Notice.COLUMN_NAME_CONTENT
			+ " TEXT NOT NULL, " + Notice.COLUMN_NAME_NOTICETIME
			+ " TEXT NOT NULL, " + Notice.COLUMN_NAME_ISVALID
			+ " INTEGER DEFAULT 1, " + Notice.COLUMN_NAME_CREATETIME
			+ " TEXT NOT NULL, " + Notice.COLUMN_NAME_UPDATETIME + " TEXT NOT NULL)";

	private static final String SQL_DELETE_NOTICE = "DROP TABLE IF EXISTS "
			+ Notice.TABLE_NAME;

	/**
	 * Has no key or uniqueness, so nothing limits it to one row per userid. Callers must update
	 * the existing row rather than insert again if they want a single sync record.
	 */
	private static final String SQL_CREATE_SYN_STATE = "CREATE TABLE "
			+ SynState.TABLE_NAME + " (" + SynState.COLUMN_NAME_NOTESYNTIME
			+ " TEXT, " + SynState.COLUMN_NAME_BOOKSYNTIME + " TEXT, "
			+ SynState.COLUMN_NAME_USER_ID + " TEXT)";

	private static final String SQL_DELETE_SYN_STATE = "DROP TABLE IF EXISTS "
			+ SynState.TABLE_NAME;

	/**
	 * userid is the unique key, and all other columns are nullable TEXT.
	 */
	private static final String SQL_CREATE_USER = "CREATE TABLE " + User.TABLE_NAME
			+ " (" + User.COLUMN_NAME_USER_ID
			+ " TEXT PRIMARY KEY NOT NULL UNIQUE, " + User.COLUMN_NAME_USERNAME
			+ " TEXT, " + User.COLUMN_NAME_PASSWORD + " TEXT, "
			+ User.COLUMN_NAME_CREATETIME + " TEXT, "
			+ User.COLUMN_NAME_UPDATETIME + " TEXT)";

	private static final String SQL_DELETE_USER = "DROP TABLE IF EXISTS "
			+ User.TABLE_NAME;

	/**
	 * action, model and contentid must all be supplied. fid and the timestamps may be null.
	 */
	private static final String SQL_CREATE_USER_LOG = "CREATE TABLE "
			+ UserLog.TABLE_NAME + " (" + UserLog.COLUMN_NAME_LOG_ID
			+ " TEXT PRIMARY KEY NOT NULL UNIQUE, " + UserLog.COLUMN_NAME_ACTION
			+ " TEXT NOT NULL, " + UserLog.COLUMN_NAME_MODEL
			+ " TEXT NOT NULL, " + UserLog.COLUMN_NAME_CONTENT_ID
			+ " TEXT NOT NULL, " + UserLog.COLUMN_NAME_CREATETIME
			+ " TEXT, " + UserLog.COLUMN_NAME_UPDATETIME + " TEXT, "
			+ UserLog.COLUMN_NAME_FID + " TEXT)";

	private static final String SQL_DELETE_USER_LOG = "DROP TABLE IF EXISTS "
			+ UserLog.TABLE_NAME;

	// If you change the database schema, you must increment the database
	// version.
	private static final int DATABASE_VERSION = 1;
	/**
	 * Changing this name opens a different, empty file, and the data in the old file stays in
	 * place.
	 */
	private static final String IZNOTE_DATABASE_NAME = "iznote.db";

	/**
	 * Passes a null CursorFactory, so queries use the default cursor. SQLiteOpenHelper opens the
	 * file lazily, on the first getReadableDatabase or getWritableDatabase call. That call is what
	 * triggers onCreate, onUpgrade or onDowngrade.
	 */
	public IZNoteOpenHelper(Context context) {
		super(context, IZNOTE_DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called once, when the database file does not exist yet. If any statement throws, the version
	 * is not recorded, so the next open retries the creation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ATTACHMENT);
		db.execSQL(SQL_CREATE_COLLECTION);
		db.execSQL(SQL_CREATE_NOTE);
		db.execSQL(SQL_CREATE_NOTE_BOOK);
		db.execSQL(SQL_CREATE_NOTE_COLLECTION_RELATION);
		db.execSQL(SQL_CREATE_NOTE_SHARE);
		db.execSQL(SQL_CREATE_NOTICE);
		db.execSQL(SQL_CREATE_SYN_STATE);
		db.execSQL(SQL_CREATE_USER);
		db.execSQL(SQL_CREATE_USER_LOG);
	}

	/**
	 * Called when the stored version is lower than DATABASE_VERSION. With the version at 1, this
	 * only runs once the constant is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade policy: discard all tables and their data, then start over
		db.execSQL(SQL_DELETE_ATTACHMENT);
		db.execSQL(SQL_DELETE_COLLECTION);
		db.execSQL(SQL_DELETE_NOTE);
		db.execSQL(SQL_DELETE_NOTE_BOOK);
		db.execSQL(SQL_DELETE_NOTE_COLLECTION_RELATION);
		db.execSQL(SQL_DELETE_NOTE_SHARE);
		db.execSQL(SQL_DELETE_NOTICE);
		db.execSQL(SQL_DELETE_SYN_STATE);
		db.execSQL(SQL_DELETE_USER);
		db.execSQL(SQL_DELETE_USER_LOG);
		// Rebuilds every table at the current schema. Without this call the file would be left
		// with no tables after the drops.
		onCreate(db);
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws. Routing it to onUpgrade means that opening a
	 * newer file with this older version wipes the data and recreates the tables instead of
	 * failing.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
}
