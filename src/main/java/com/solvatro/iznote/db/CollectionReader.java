/*
 * Holds the table and column names for collection rows. IZNoteOpenHelper uses them to build its
 * CREATE and DROP statements, and collectionid is the primary key.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class CollectionReader {
	public static final class Collection implements BaseColumns {
		public static final String TABLE_NAME = "sjw_collection";
		public static final String COLUMN_NAME_COLLECTION_ID = "collectionid";
		public static final String COLUMN_NAME_TITLE = "title";
		/**
		 * Stored as an INTEGER that starts at 0.
		 */
		public static final String COLUMN_NAME_NOTENUM = "note_num";
		public static final String COLUMN_NAME_ICON = "icon";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
		public static final String COLUMN_NAME_ISSYNC = "is_sync";
	}
}
