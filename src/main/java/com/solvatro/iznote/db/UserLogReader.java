/*
 * Holds the table and column names for user log rows. IZNoteOpenHelper keys the table on logid and
 * requires action, model and contentid.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class UserLogReader {
	public static final class UserLog implements BaseColumns {
		public static final String TABLE_NAME = "sjw_user_log";
		public static final String COLUMN_NAME_LOG_ID = "logid";		
		public static final String COLUMN_NAME_ACTION = "action";
		public static final String COLUMN_NAME_MODEL = "model";
		public static final String COLUMN_NAME_CONTENT_ID = "contentid";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
		/**
		 * Nullable TEXT, and the last column of the log table.
		 */
		public static final String COLUMN_NAME_FID = "fid";
	}
}
