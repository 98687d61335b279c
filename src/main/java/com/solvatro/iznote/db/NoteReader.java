/*
 * Holds the table and column names for note rows, the widest table in the database.
 * IZNoteOpenHelper makes noteid the primary key and requires userid. The has_* flags, edit_num,
 * order_num, is_sync and is_delete are INTEGERs that default to 0, and the remaining columns are
 * nullable TEXT.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class NoteReader {
	public static final class Note implements BaseColumns {
		public static final String TABLE_NAME = "sjw_note";
		public static final String COLUMN_NAME_NOTE_ID = "noteid";
		public static final String COLUMN_NAME_USER_ID = "userid";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_HASPIC = "has_pic";
		public static final String COLUMN_NAME_HASVIDEO = "has_video";
		public static final String COLUMN_NAME_HASAUDIO = "has_audio";
		public static final String COLUMN_NAME_HASSCRAWL = "has_scrawl";
		public static final String COLUMN_NAME_CHECKNUM = "check_num";
		/**
		 * Unlike the other flags, this column is created as TEXT with a default of 0, so a row
		 * that omits it holds the text '0'.
		 */
		public static final String COLUMN_NAME_ISSHARE = "is_share";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
		public static final String COLUMN_NAME_EDITNUM = "edit_num";
		public static final String COLUMN_NAME_HASPEN = "has_pen";
		public static final String COLUMN_NAME_CONTENTURI = "content_uri";
		public static final String COLUMN_NAME_DIRURI = "dir_uri";
		public static final String COLUMN_NAME_SCRAWLURI = "scrawl_uri";
		/**
		 * Has the same text as the notebook key. The link exists only by name, because the schema
		 * declares no foreign key.
		 */
		public static final String COLUMN_NAME_BOOKID = "bookid";
		public static final String COLUMN_NAME_ORDERNUM = "order_num";
		public static final String COLUMN_NAME_ISSYNC = "is_sync";
		public static final String COLUMN_NAME_ISDELETE = "is_delete";
		public static final String COLUMN_NAME_THUMB = "thumb";
		public static final String COLUMN_NAME_CONTENT = "content";
		/**
		 * These three TEXT columns sit alongside content, thumb and scrawl_uri in the table, and
		 * all may be null.
		 */
		public static final String COLUMN_NAME_SHACONTENT = "sha_content";
		public static final String COLUMN_NAME_SHATHUMB = "sha_thumb";
		public static final String COLUMN_NAME_SHASCRAWL = "sha_scrawl";
		public static final String COLUMN_NAME_THEME = "theme";
		/**
		 * Nullable TEXT, and the last column in the CREATE statement.
		 */
		public static final String COLUMN_NAME_CLASHID = "clashid";
	}
}
