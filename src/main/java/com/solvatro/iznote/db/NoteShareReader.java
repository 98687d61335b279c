/*
 * Holds the table and column names for note share rows. IZNoteOpenHelper keys the table on shareid
 * and stores the view, comment and cancel counts and flags as INTEGERs that start at 0.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class NoteShareReader {
	public static final class NoteShare implements BaseColumns {
		public static final String TABLE_NAME = "sjw_note_share";
		public static final String COLUMN_NAME_SHARE_ID = "shareid";
		public static final String COLUMN_NAME_USER_ID = "userid";
		public static final String COLUMN_NAME_NOTE_ID = "noteid";
		/**
		 * A single TEXT column, so any set of receiver ids has to be packed into one string.
		 */
		public static final String COLUMN_NAME_RECEIVE_IDS = "receiveids";
		public static final String COLUMN_NAME_LOOKNUM = "look_num";
		public static final String COLUMN_NAME_COMMENTNUM = "comment_num";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
		public static final String COLUMN_NAME_ISCANCEL = "is_cancel";
	}
}
