/*
 * Holds the table and column names for notice rows. IZNoteOpenHelper makes every column NOT NULL
 * except is_valid.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class NoticeReader {
	public static final class Notice implements BaseColumns {
		public static final String TABLE_NAME = "sjw_notice";
		public static final String COLUMN_NAME_NOTICE_ID = "noticeid";
		public static final String COLUMN_NAME_NOTE_ID = "noteid";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_NOTICETIME = "noticetime";
		/**
		 * Defaults to 1 when an insert omits it, which is the opposite default from the 0-based
		 * flags in the other tables.
		 */
		public static final String COLUMN_NAME_ISVALID = "is_valid";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
	}
}
