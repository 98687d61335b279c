/*
 * Holds the table and column names for the join rows that link notes to collections.
 * IZNoteOpenHelper requires both ids to be non-null but enforces no uniqueness.
 */
package com.solvatro.iznote.db;

import android.provider.BaseColumns;

public class NoteCollectionRelationReader {
	public static final class NoteCollectionRelation implements BaseColumns {
		public static final String TABLE_NAME = "sjw_note_collection_relation";
		public static final String COLUMN_NAME_NOTE_ID = "noteid";
		/**
		 * Holds the same text "collectionid" as the key column of the collection table, so the two
		 * columns can be joined by name.
		 */
		public static final String COLUMN_NAME_COLECTION_ID = "collectionid";
		public static final String COLUMN_NAME_CREATETIME = "createtime";
		public static final String COLUMN_NAME_UPDATETIME = "updatetime";
	}
}
