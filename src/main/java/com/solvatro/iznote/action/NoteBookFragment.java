/*
 * Shows the notebooks in a grid backed by a content-provider cursor, and handles adding, renaming
 * and deleting notebooks and running a sync. Menu actions and long presses open dialogs that hold
 * the shared handler, and the handler's message codes choose which operation runs. Each operation
 * writes through the content resolver, announces a change on the notebook URI and adds a user log
 * entry. A long press stores the chosen notebook's id and title in fields that the delete and
 * rename branches read later, so those fields must be set before messages 11 or 22 arrive. At most
 * one SyncTans runs at a time, tracked by the stt field, with a progress dialog and an animated
 * menu icon.
 */
package com.solvatro.iznote.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.NoteBookAdapter;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.EditTextHaveListDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.SyncDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.iosimpl.SyncTans;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;

import ejava.util.UUID;

import java.io.File;
import java.util.Arrays;

/**
 * Acts as the grid's click and long-click listener and as the callback that checks titles typed
 * into the add and rename dialogs, where a null return accepts the text.
 */
public class NoteBookFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EditTextDialog.EditTextDialogListener , EditTextHaveListDialog.OnSureClickListener {

    /**
     * Set in onCreateView and used by nearly every other method, so those methods only work once
     * the view has been created.
     */
    private Activity ctx;
    private GridView gv_note;
    private NoteBookAdapter mAdapter;
    /**
     * Non-null while a sync runs; onFinished sets it back to null, which lets the sync action
     * start a new run.
     */
    private SyncTans stt;
    private SyncDialog syncDialog;
    /**
     * Remembered so that hideRefreshAnimation can later remove the animated view from this menu
     * item.
     */
    private MenuItem refreshItem;
    private AnimationDrawable animationDrawable;

    /**
     * The order matters: init finds the grid, setListener attaches the click handlers to it, and
     * getData sets its adapter, so both later steps need gv_note to be found first.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_notebook, container, false);
        init(view);
        setListener();
        getData();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);/*必须加上这句才会执行OnCreateOptionsMenu*/
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items the menu already holds before inflating, so the note_menu items are
        // never added twice.
        menu.clear();
        inflater.inflate(R.menu.note_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isok = true;
        switch (item.getItemId()) {
            case R.id.action_add:
                // The default names go to the dialog together with code 21 and the handler, and
                // code 21 matches the handler's insert branch.
                String[] defaultNames = getResources().getStringArray(R.array.DefauleBookNames);
                EditTextHaveListDialog etDialog = new EditTextHaveListDialog(ctx,ctx.getString(R.string.menu_add_note),ctx.getString(R.string.add_note_lint),defaultNames,true, 21,handler);
                etDialog.addOnSureClickListener(this);
                etDialog.showDialog();
                break;
            case R.id.action_sync:
                // A visitor only gets a toast, and returning true marks the item as handled
                // without starting a sync.
                if(CommonUtil.currentIsVisitor(ctx)){
                    Toast.makeText(ctx, R.string.login_foruse,Toast.LENGTH_SHORT).show();
                    return true;
                }
                // A second tap while stt is still set only shows the in-progress toast instead of
                // starting another sync.
                if(stt==null){
                    stt = new SyncTans(ctx);
                    syncDialog = new SyncDialog(ctx, "同步进度", "");
                    syncDialog.showDialog();

                    stt.setListener(new SyncTans.SyncTransListener() {

                        @Override
                        public void onStart() {
                            syncDialog.setText("开始同步...");
                        }

                        @Override
                        public void onProgress(String msg) {
                            // This runs on every progress message; showRefreshAnimation hides the
                            // earlier view first, so repeated calls replace the spinner rather
                            // than stacking new ones.
                            showRefreshAnimation(item);
                            syncDialog.setText(msg);
                        }

                        @Override
                        public void onFinished() {
                            syncDialog.setText("同步完成!");
                            hideRefreshAnimation();
                            // Clearing stt here is what allows the sync action to be used again.
                            stt = null;
                            // Requerying the grid's cursor and notifying the adapter loads the
                            // synced rows into the grid.
                            if(cursor != null) {
                                cursor.requery();
                            }
                            if(mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    stt.startTask();
				}else{
					Toast.makeText(ctx, "同步进行中...",Toast.LENGTH_SHORT).show();
				}
                break;
            default:
                // Ids this fragment does not handle go to the superclass, and its result is
                // returned.
                isok = super.onOptionsItemSelected(item);
                break;
        }
        return isok;
    }


    /**
     * Created in getData and handed to the adapter, reassigned by onFinish, and closed in
     * onDestroy.
     */
    private Cursor cursor;
    /**
     * Set by onItemLongClick; the delete (11), rename (22) and menu-choice (41) branches read
     * them.
     */
    private String editNotebookID,editNotebookTitle;
    // 11: delete notebook, 21: add notebook, 22: rename notebook, 41: list dialog item chosen
    @SuppressLint("HandlerLeak")
    BaseActivity.MyHandler handler = new BaseActivity.MyHandler(ctx) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 11) {
                // The notebook row goes first. Its notes are then found by the same bookid; each
                // note's deletion is logged while its row still exists (the log looks up its
                // bookid), then its row, attachments and files directory are removed.
                ctx.getContentResolver().delete(IZNoteProvide.DELETE_NOTEBOOK_URI, "bookid=?", new String[]{editNotebookID});

                Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?", new String[]{editNotebookID}, null);
                // moveToNext starts before the first row, so the loop visits each note of the
                // deleted notebook exactly once.
                if(c!=null && c.getCount()>0){
                    while(c.moveToNext()){
                        String noteId = c.getString(c.getColumnIndex("_id"));
                        UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.del, UserLogHelper.Model.note, noteId);
                        ctx.getContentResolver().delete(IZNoteProvide.DELETE_NOTE_URI, "noteid=?",new String[]{noteId});
                        ctx.getContentResolver().delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "noteid=?", new String[]{noteId});

                        // Each note keeps its files in a directory named after its id under
                        // NOTE_BASE_DIR.
                        FileUtil.deleteDirectory(StaticUtil.NOTE_BASE_DIR + File.separator + noteId);
                    }
                }

                if(c!=null) c.close();

				// Tells observers of the notebook URI that the data changed.
				ctx.getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTEBOOK_URI, null);


				// The notebook's own deletion is logged last, after the deletion of every note
				// inside it.
				UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.del, UserLogHelper.Model.notebook, editNotebookID);
            }else if(msg.what == 21){
				// The dialog returns the typed title under the "content" key of the message
				// bundle.
				String title = msg.getData().getString("content");
				ContentValues values = new ContentValues();

				// A random UUID string becomes the new bookid, and the same value is written to
				// the log entry.
				String bookId = UUID.randomUUID().toSimpleString();
				values.put("bookid", bookId);
				values.put("title", title);
				values.put("type", StaticUtil.TYPE_CUSTOM);
				// A new notebook is stored as custom type with the NOSYNC flag, the default icon
				// and order 1, and its creation and update times are both the current time.
				values.put("is_sync", StaticUtil.NOSYNC);
				values.put("icon", StaticUtil.DEFAULT_ICON);
				values.put("order_num", 1);
				values.put("createtime", DateUtil.getCurrentTime());
				values.put("updatetime", DateUtil.getCurrentTime());
				
				ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTEBOOK_URI, values);
				
				ctx.getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTEBOOK_URI, null);

				UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.add, UserLogHelper.Model.notebook, bookId);
			}else if (msg.what == 22){
                String title = msg.getData().getString("content");
                ContentValues values = new ContentValues();
                values.put("title", title);

                // Only the title column changes, on the row whose bookid was saved by the long
                // press.
                ctx.getContentResolver().update(IZNoteProvide.UPDATE_NOTEBOOK_URI, values, "bookid=?", new String[]{editNotebookID});

                ctx.getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTEBOOK_URI, null);

                UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.upd, UserLogHelper.Model.notebook, editNotebookID);
            }else if (msg.what == 41) {
                // Row 0 of the long-press list opens a confirmation dialog that holds the handler.
                // Row 1 opens an edit dialog prefilled with the current title, using code 22, with
                // this fragment as its listener.
                int position = msg.getData().getInt("position");
                if (position == 0) {
                    TextViewDialog tvDialog = new TextViewDialog(ctx,ctx.getString(R.string.tips),ctx.getString(R.string.delete_notebook),handler);
                    tvDialog.showDialog();
                } else if (position == 1) {
                    EditTextDialog etDialog = new EditTextDialog(ctx,ctx.getString(R.string.tip_notebook),editNotebookTitle,false,false,22,handler);
					etDialog.addEditTextDialogListener(NoteBookFragment.this);
					etDialog.showDialog();
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // This re-queries into a cursor of its own, closed once read. The grid position maps to the
        // right row only while this query returns rows in the same order as the cursor the adapter
        // was built from.
        Cursor cursor = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
        // The grid position is used directly as the row index, and the row's _id becomes the
        // notebook id passed on.
        cursor.moveToPosition(position);
        String bookId = cursor.getString(cursor.getColumnIndex("_id"));
        String bookName = cursor.getString(cursor.getColumnIndex("title"));
        cursor.close();
        Intent intent = new Intent(ctx, NoteInfoListActivity.class);
        intent.putExtra("notebookId",bookId);
		intent.putExtra("bookName",bookName);
		// The grid position is also passed to the next activity, under the key "pos".
		intent.putExtra("pos",position);
        startActivity(intent);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
        // The adapter's own cursor is requeried on every change, so it holds the notebook shown
        // at this position (the field may be an older query from onFinish).
        Cursor cursor = mAdapter.getCursor();
        // With no rows, or no cursor, the method returns false, so the long press is not consumed.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            editNotebookID = cursor.getString(cursor.getColumnIndex("_id"));
            editNotebookTitle = cursor.getString(cursor.getColumnIndex("title"));
            int noteType = cursor.getInt(cursor.getColumnIndex("type"));
            // The menu appears for custom notebooks, and for any notebook whose id is not found in
            // the text form of the system id array. That test is a substring match on text such as
            // "[a, b]".
            if(noteType==StaticUtil.TYPE_CUSTOM ||
              !Arrays.toString(SysBookHelper.getSysBookIds(getActivity())).contains(String.valueOf(editNotebookID))){
                ListDialog lvDialog = new ListDialog(ctx, editNotebookTitle,getResources().getStringArray(R.array.strArrayNoteBooks) ,handler);
                lvDialog.showDialog();
                return true;
            }
        }
        return false;
    }

	@Override
	public String onFinishCheck(String text) {
		// Empty text is rejected with a prompt. A title that already exists exactly returns the
		// add_notebook_error string. Any other text returns null, which accepts it.
		if(TextUtils.isEmpty(text)){
			return "请输入内容";
		}else{
			Cursor cursor = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "title=?", new String[]{text}, null);
			if(cursor!=null && cursor.getCount()>0){
				return ctx.getString(R.string.add_notebook_error);
			}else{
				if(cursor!=null){
					cursor.close();
				}
				return null;
			}
			
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor stored in the field, which by then may be the one onFinish last
        // queried.
        if (cursor != null) {
            cursor.close();
        }

    }

    private void init(View view) {
        gv_note = (GridView) view.findViewById(R.id.gv_note);
    }

    private void setListener() {
        gv_note.setOnItemClickListener(this);
        gv_note.setOnItemLongClickListener(this);
    }

    public void onResume() {
        super.onResume();
    }

    private void getData() {
        // Queries every notebook with no selection and no sort order, so rows come in whatever
        // order the provider returns; onItemClick relies on that same order.
        cursor = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
        mAdapter = new NoteBookAdapter(ctx,cursor);
        gv_note.setAdapter(mAdapter);
    }

    private void showRefreshAnimation(MenuItem item) {
        refreshItem = item;
        // Clears any earlier spinner so that only one animated view is ever attached.
        hideRefreshAnimation();
        ImageView refreshActionView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.action_view, null);
        // The background must be an animation-list drawable, because the next lines cast it to
        // AnimationDrawable and start it.
        refreshActionView.setBackgroundResource(R.anim.syncing);
        refreshItem.setActionView(refreshActionView);
        animationDrawable = (AnimationDrawable) refreshActionView.getBackground();
        animationDrawable.start();
    }
    private void hideRefreshAnimation() {
        // Both checks allow this to be called before any animation exists, as happens on the first
        // call from showRefreshAnimation.
        if (refreshItem != null) {
            View view = refreshItem.getActionView();
            if (view != null) {
                refreshItem.setActionView(null);
            }
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

	@Override
	public String onFinish(String text) {
		// Only the exact empty string gets the no-title message. Whitespace-only text falls
		// through, because its trimmed length of 0 passes the limit. A title of 21 characters
		// after trimming is rejected as too long, while 20 passes.
		if (text.equals("")) {
            return getResources().getString(R.string.no_note_title);
        } else if (text.trim().length() > 20) {
            return getResources().getString(R.string.title_tolong);
        } else {
			// Scans every title for an exact, case-sensitive match with the untrimmed text. The
			// first match returns the already-exists message, and no match returns null.
			cursor = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI,null, null, null, null);
        	while (cursor.moveToNext()) {
        		String strItem = cursor.getString(cursor.getColumnIndex("title"));
        		if (strItem.equals(text)) {
        			cursor.moveToFirst();
        			return getResources().getString(R.string.note_alreadhave);
        		}
        	}
        }
		return null;
	}
}
