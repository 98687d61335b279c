/*
 * Holds the table and column names for the sync-state table, which keeps two time strings per user
 * id and declares no key.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class SynStateReader {
	public static final class SynState implements BaseColumns {
		public static final String TABLE_NAME = "sjw_syn_statre";
		public static final String COLUMN_NAME_NOTESYNTIME = "notesyntime";
		public static final String COLUMN_NAME_BOOKSYNTIME = "booksyntime";
		public static final String COLUMN_NAME_USER_ID = "userid";
	}
}
