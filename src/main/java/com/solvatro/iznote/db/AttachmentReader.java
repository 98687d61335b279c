/*
 * Holds the table and column names for attachment rows. IZNoteOpenHelper builds its CREATE and
 * DROP statements from these constants. Renaming a value changes the schema only for databases
 * created afterwards, unless DATABASE_VERSION is also raised so that onUpgrade rebuilds the
 * tables.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class AttachmentReader {
	/**
	 * BaseColumns adds the _ID and _COUNT names, but the helper's CREATE statement declares no _id
	 * column. attachid is this table's primary key.
	 */
	public static final class Attachment implements BaseColumns {
		public static final String TABLE_NAME = "sjw_attachment";
		public static final String COLUMN_NAME_ATTACH_ID = "attachid";
		public static final String COLUMN_NAME_USER_ID = "userid";
		public static final String COLUMN_NAME_NOTE_ID = "noteid";
		public static final String COLUMN_NAME_URI = "uri";
		public static final String COLUMN_NAME_TITLE = "title";
		/**
		 * Declared as TEXT NOT NULL DEFAULT 0, so a row inserted without a type gets the text '0'.
		 */
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_SHA1 = "sha1";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
		/**
		 * This column and the five after it are INTEGER columns that default to 0 when an insert
		 * omits them.
		 */
		public static final String COLUMN_NAME_TAGWIDTH = "tag_width";
		public static final String COLUMN_NAME_TAGHEIGHT = "tag_height";
		public static final String COLUMN_NAME_LOCATIONX = "location_x";
		public static final String COLUMN_NAME_LOCATIONY = "location_y";
		public static final String COLUMN_NAME_CANVASWIDTH = "canvas_width";
		public static final String COLUMN_NAME_CANVASHEIGHT = "canvas_height";
		/**
		 * is_sync and is_delete are INTEGER flags that default to 0.
		 */
		public static final String COLUMN_NAME_ISSYNC = "is_sync";
		public static final String COLUMN_NAME_THUMB = "thumb";
		public static final String COLUMN_NAME_ISDELETE = "is_delete";
	}
}
