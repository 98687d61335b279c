/*
 * Holds the table and column names for user rows. IZNoteOpenHelper keys the table on userid, and
 * every other column it creates is nullable TEXT.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class UserReader {
	public static final class User implements BaseColumns {
		public static final String TABLE_NAME = "sjw_user";
		/**
		 * The unique, non-null key of the user table.
		 */
		public static final String COLUMN_NAME_USER_ID = "userid";
		public static final String COLUMN_NAME_USERNAME = "username";
		public static final String COLUMN_NAME_PASSWORD = "password";
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
	}
}
