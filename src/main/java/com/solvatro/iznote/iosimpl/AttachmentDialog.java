/*
 * Shows a two-tab dialog for one note's attachments. The first tab lists fixed add actions read
 * from a string array, and the second lists the note's attachment rows queried from the provider
 * by noteid. Picking an add action stamps the clicked row view with an id that encodes the choice,
 * hands the view to the registered AttCallback and dismisses the dialog; with no callback set, the
 * click does nothing. In the browse tab, tapping a row opens its file under the note's directory
 * by MIME type, and delete removes it from the editor (photos only), from disk and from the
 * provider. The cursor opened in the constructor stays open for the dialog's lifetime and is
 * closed when its window detaches.
 */
package com.solvatro.iznote.iosimpl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;

public class AttachmentDialog extends Dialog {
	/**
	 * These two values travel as view ids alongside drawable resource ids, so a callback tells the
	 * actions apart by comparing v.getId() against all five possible ids.
	 */
	public static final int INSERT_DATE = 65000;
	public static final int SET_THEME = 65001;

	private Cursor cursor;
	private Context ctx;
	private HandWriteEditor hwe;
	/**
	 * Deleting builds its path from notepath, while opening builds it from noteDir
	 * (NOTE_BASE_DIR/noteid); the constructor sets the two independently.
	 */
	private String notepath;
	private File noteDir;
	private AttCallback callback;

	public AttachmentDialog(Context context, String notePath , String noteid, HandWriteEditor hwe) {
		super(context);
		this.hwe = hwe;
		this.notepath = notePath ;
		this.ctx = context;
		this.noteDir = new File(StaticUtil.NOTE_BASE_DIR , noteid);
		// Android requires window features to be requested before setContentView, otherwise
		// requestFeature throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_dialog_attachment);

		TabHost th = (TabHost) this.findViewById(R.id.tabHost);
		// A TabHost found with findViewById, rather than owned by a TabActivity, must have setup()
		// called before any tab is added.
		th.setup();
		TabHost.TabSpec tabAdd = th.newTabSpec("addAttachment");
		tabAdd.setIndicator("添加");
		tabAdd.setContent(R.id.addAttach);

		TabHost.TabSpec tabView = th.newTabSpec("browserAttachment");
		tabView.setIndicator("查看");
		tabView.setContent(R.id.viewAttach);

		th.addTab(tabAdd);
		th.addTab(tabView);

		ListView addListView = (ListView) this
				.findViewById(R.id.addAttachList);
		ListView viewListView = (ListView) this
				.findViewById(R.id.viewAttachList);

		// List positions map to the switch below: entries 0 to 4 get fixed ids and any further
		// entry gets the generic attachment id, so reordering R.array.addAttachMenu changes what
		// each entry does.
		String[] menus = context.getResources().getStringArray(
				R.array.addAttachMenu);
		addListView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, menus));
		addListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				if (callback != null) {
					int vid = 0;
					switch (pos) {
					case 0:
						vid = R.drawable.tmp_photo;
						break;
					case 1:
						vid = R.drawable.tmp_movie;
						break;
					case 2:
						vid = R.drawable.tmp_record;
						break;
					case 3:
						vid = INSERT_DATE;
						break;
					case 4:
						vid = SET_THEME;
						break;
					default:
						vid = R.drawable.tmp_attchment;
					}
					// The choice reaches the callback only through this id, which overwrites the
					// list row's own id.
					v.setId(vid);
					callback.onItemClick(v);
					// Dismissing detaches the dialog window, which closes the attachment cursor in
					// onDetachedFromWindow.
					dismiss();
				}

			}
		});

		ContentResolver cr = context.getContentResolver();
		// If the provider returns null, the adapter shows an empty list and onDetachedFromWindow
		// skips the close.
		cursor = cr.query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid = ? ",
				new String[] { noteid }, null);
		viewAdapter = new ViewAttAdapter(context, cursor);
		viewListView.setAdapter(viewAdapter);

	}
	
	/**
	 * Declared after the constructor but assigned inside it, before the list uses it.
	 */
	private ViewAttAdapter viewAdapter;

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (cursor != null)
			cursor.close();
	}

	public void setCallback(AttCallback c) {
		this.callback = c;
	}

	public interface AttCallback {
		void onItemClick(View v);
	}

	/**
	 * Builds each browse row from the "uri" and "type" columns of the attachment cursor, and
	 * getItem returns the row's uri string instead of a cursor.
	 */
	private class ViewAttAdapter extends CursorAdapter {

		public ViewAttAdapter(Context context, Cursor c) {
			super(context, c);

		}

		@Override
		public String getItem(int position) {
			Cursor c = getCursor();
			// This moves the adapter's shared cursor, the same one bindView reads from.
			c.moveToPosition(position);
			return c.getString(c.getColumnIndex("uri"));
		}

		@Override
		public void bindView(View v, final Context ctx, final Cursor c) {
			ImageView iv = (ImageView) v.findViewById(R.id.iv);
			TextView tv = (TextView) v.findViewById(R.id.tv);
			TextView del = (TextView) v.findViewById(R.id.attachment_delete);
			TextView rename = (TextView) v.findViewById(R.id.attachment_rename);
			// uri and type are copied into finals so the click handlers act on this row's values,
			// not on wherever the cursor points when the click happens.
			final String uri = c.getString(c.getColumnIndex("uri"));
			final int type = c.getInt(c.getColumnIndex("type"));
			String name = "";
			if (uri != null)
				name = getName(uri);
			tv.setText(name);
			int imageResource;
			// Type codes 0, 1 and 2 use the same drawables as add-menu positions 0 to 2; any other
			// type gets the generic attachment icon.
			switch (type) {
			case 0:
				imageResource = R.drawable.tmp_photo;
				break;
			case 1:
				imageResource = R.drawable.tmp_movie;
				break;
			case 2:
				imageResource = R.drawable.tmp_record;
				break;
			default:
				imageResource = R.drawable.tmp_attchment;
				break;
			}
			iv.setImageResource(imageResource);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String mimeType = FileUtil.getMIMEType(uri);
					// The stored uri is resolved relative to noteDir before being handed to the
					// viewer.
					CommonUtil.playURI(ctx, Uri.fromFile(new File(noteDir, uri)), mimeType);
				}
			});
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String mimeType = FileUtil.getMIMEType(uri);
					CommonUtil.playURI(ctx, Uri.fromFile(new File(noteDir, uri)), mimeType);
				}
			});
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ctx)
							.setTitle("删除")
							.setMessage("确定删除?")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A placed photo (type 0) also leaves the editor's
											// photo container; the file and the provider row go
											// for every attachment, placed or only listed.
											if (type == 0) {
												hwe.photoContainer.delPhoto(uri);
											}
											// Removes the file under notepath, not under noteDir,
											// which the open handlers use.
											FileUtil.deleteFiles(notepath
													+ File.separator + uri);
											ContentResolver cr = ctx
													.getContentResolver();
											// The provider delete matches on uri alone, without
											// noteid.
											cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI,
													"uri = ? ",
													new String[] { uri });

											// Re-runs the cursor's query so the deleted row
											// disappears from the list.
											c.requery();
										}
									}).show();
				}
			});

			rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.listview_item_attach, null);
		}

		/**
		 * Strips the "attachment/" prefix, then shortens names longer than 12 characters. With a
		 * dot past index 3, it keeps 6 leading characters plus 4 before the extension:
		 * "abcdefghijklmn.png" becomes "abcdef...klmn.png". Otherwise it keeps the last 5:
		 * "abcdefghijklmnop" becomes "abcdef...lmnop".
		 */
		private String getName(String uri) {
			String name;
			if (uri == null) {
				name = "";
			} else {
				// replace strips every occurrence of "attachment/", not only a leading one.
				name = uri.replace("attachment/", "");
				if (name.length() > 12) {
					if (name.lastIndexOf(".") < 4)
						name = name.substring(0, 6)
								+ "..."
								+ name.substring(name.length() - 5);
					else {
						name = name.substring(0, 6)
								+ "..."
								+ name.substring(name.lastIndexOf(".") - 4);
					}
				}
			}
			return name;
		}

	}

}
