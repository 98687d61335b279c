/*
 * Holds the table and column names for notebook rows. IZNoteOpenHelper builds the notebook table
 * from them with bookid as its primary key.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class NoteBookReader {
	public static final class NoteBook implements BaseColumns {
		public static final String TABLE_NAME = "sjw_note_book";
		public static final String COLUMN_NAME_BOOK_ID = "bookid";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_ISSYNC = "is_sync";
		public static final String COLUMN_NAME_ICON = "icon";
		/**
		 * An INTEGER that defaults to 0, as type and is_sync also do.
		 */
		public static final String COLUMN_NAME_ORDERNUM = "order_num";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
	}
}
