/*
 * Records change-log rows (add, del or upd) for notes, notebooks and collections through the
 * IZNoteProvide content provider URIs, and removes them. getInstance hands out one shared helper.
 * The four-argument addLog finds the parent id fid and passes it on to the five-argument form,
 * which calls the full form with force false. The full form either inserts a row directly or
 * merges the new action with an existing row for the same contentid and fid. The delLog overloads
 * remove rows by contentid (and fid if given) or by logid.
 */
package com.solvatro.iznote.iosimpl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DateUtil;

import ejava.util.UUID;

import java.util.ArrayList;
import java.util.List;

public class UserLogHelper {
	private static UserLogHelper instance;

	private UserLogHelper() {

	}

	public static UserLogHelper getInstance() {
		if (instance == null) {
			synchronized (UserLogHelper.class) {
				instance = new UserLogHelper();
			}
		}
		return instance;
	}

	public enum Action {
		add, del, upd;
		/**
		 * Matches names exactly, by case; returns null for an unknown or null name.
		 */
		public static Action parseAction(String name) {
			Action result = null;
			Action[] acts = Action.values();
			for (Action a : acts) {
				if (a.name().equals(name)) {
					result = a;
				}
			}
			return result;
		}
	};

	public enum Model {
		note, notebook, collection
	};

	// 增加日志, notebook 的fid 就是contentid
	// 当 model为 note时， 查询所在的notebook
    public Uri addLog( Context ctx, Action action, Model model,
			String contentid) {
        Uri uri = null;
        String fid = null;
        switch(model){
            case note:
                ContentResolver cr = ctx.getContentResolver();
                // For a note, fid is the bookid of its row; if the note is not found, fid stays
                // null and no log is written, so null is returned.
                Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ? ",
                        new String[]{contentid}, null);
                if(c != null)
                {
                    if(c.moveToFirst())
                    {
                        fid = c.getString(c
                                .getColumnIndex("bookid"));
                    }
                    c.close();
                }
                break;
            case notebook:
            case collection:
                fid = contentid;
                break;
        }
        if(fid != null){
            uri = this.addLog( ctx, action, model, contentid, fid);
        }

        return uri;
    }

	// 增加日志
    public Uri addLog( Context ctx, Action action, Model model,
			String contentid, String fid) {
        return this.addLog(ctx, action, model, contentid, fid, false);
    }

	// 增加日志
    public Uri addLog( Context ctx, Action action, Model model,
			String contentid, String fid, boolean force) {
        Uri result = null;
        ContentResolver cr = ctx.getContentResolver();
        String currentTime = DateUtil.getCurrentTime();
        ContentValues values = new ContentValues();
        // Each call makes a new logid, and createtime and updatetime get the same timestamp.
        values.put("logid", UUID.randomUUID().toSimpleString());
        values.put("action", action.name());
        values.put("model", model.name());
        values.put("contentid", contentid);
        values.put("createtime", currentTime);
        values.put("updatetime", currentTime);
        values.put("fid", fid);

        if(force)
        {
            result = cr.insert(IZNoteProvide.INSERT_USERLOG_URI, values);
        } else {
            // Not forced: when a row for this contentid and fid exists, only the first row's
            // action is used to merge, and result stays null on that path, even when a row is
            // inserted below.
            String where = "contentid = ? and fid = ? ";
            String[] whereArgs = {contentid, fid};

            Cursor c = cr.query(IZNoteProvide.QUERY_USERLOG_URI, null, where, whereArgs, null);

            // With no cursor or no matching rows, the new entry is inserted and its Uri returned.
            if (c == null || c.getCount() == 0) {
                result = cr.insert(IZNoteProvide.INSERT_USERLOG_URI, values);

            } else {
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        String loggedActionStr = c.getString(c
                                .getColumnIndex("action"));
                        Action loggedAction = Action.parseAction(loggedActionStr);

                        // Example: a stored add followed by del removes the log entirely; a stored
                        // upd followed by del replaces it with a del row; the other pairs leave
                        // the stored row unchanged.
                        switch (loggedAction) {
                            case add:
                                switch (action) {
                                    case add:
                                        // IGNORE
                                        break;
                                    case del:
                                        delLog(ctx, contentid, fid);
                                        break;
                                    case upd:
                                        // IGNORE
                                        break;
                                }
                                break;
                            case del:
                                switch (action) {
                                    case add:
                                        // ERROR
                                        break;
                                    case del:
                                        // IGNORE
                                        break;
                                    case upd:
                                        // ERROR
                                        break;
                                }
                                break;
                            case upd:
                                switch (action) {
                                    case add:
                                        // ERROR
                                        break;
                                    case del:
                                        delLog(ctx, contentid, fid);
                                        cr.insert(IZNoteProvide.INSERT_USERLOG_URI, values);
                                        break;
                                    case upd:
                                        // IGNORE
                                        break;
                                }
                                break;
                        }
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }

        return result;
    }

	// 删除log
	// 当fid为null时， 不作为删除条件
    public int delLog( Context ctx, String contentid, String fid) {
        ContentResolver cr = ctx.getContentResolver();
        StringBuilder where = new StringBuilder();
        where.append("contentid").append(" = ? ");
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(contentid);
        if (fid != null) {
            where.append(" and ").append("fid").append(" = ? ");
            whereArgs.add(fid);
        }
        return cr.delete(IZNoteProvide.DELETE_USERLOG_URI, where.toString(),
                whereArgs.toArray(new String[whereArgs.size()]));
    }

	// 删除操作日志
    public int delLog( Context ctx, String logid) {
        ContentResolver cr = ctx.getContentResolver();
        String where = "logid"
                + " = ? ";

        String[] whereArgs = {logid};

        return cr.delete(IZNoteProvide.DELETE_USERLOG_URI, where, whereArgs);
    }

}
