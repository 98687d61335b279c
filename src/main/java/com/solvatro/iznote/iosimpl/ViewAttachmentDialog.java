/*
 * Shows a note's attachments in a one-tab dialog whose list is fed by a provider cursor of that
 * note's rows. The constructor queries the rows by note id and hands the cursor to the inner
 * adapter. The adapter draws an icon by attachment type and a shortened name for each row. Tapping
 * the icon or name opens the file under the note's directory. Delete asks for confirmation, then
 * removes the editor photo (photos only), the file and the provider row, and requeries so the list
 * refreshes. The cursor is closed when the dialog leaves its window.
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

public class ViewAttachmentDialog extends Dialog {
	
	
	public static final int INSERT_DATE = 65000;
	public static final int SET_THEME = 65001;
	
	private Context ctx;
	private Cursor cursor;
	private ViewAttAdapter viewAdapter;	

	/**
	 * Base folder for opening attachments: the row's uri is resolved against it, while deletion
	 * builds its path from notepath instead.
	 */
	private File noteDir ;
	private String notepath;
	private HandWriteEditor hwe;
	private AttCallback callback;
	
	public ViewAttachmentDialog(Context context,String notepath,String noteid,HandWriteEditor hwe) {
		super(context);
		this.hwe = hwe;
		this.notepath = notepath;
		ctx = context;
		
		// Must precede setContentView, which in turn must precede every findViewById below.
		noteDir= new File(StaticUtil.NOTE_BASE_DIR,noteid);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_dialog_attachment);			
		TabHost th = (TabHost) findViewById(R.id.tabHost);
		
		// TabHost requires setup() before tabs can be added when it is found by id rather than
		// hosted by a TabActivity.
		th.setup();
		
		TabHost.TabSpec tabView = th.newTabSpec("browserAttachment");
		tabView.setIndicator("查看");
		tabView.setContent(R.id.viewAttach);
		th.addTab(tabView);
		

		ListView viewListView = (ListView) findViewById(R.id.viewAttachList);
		// The cursor is owned by this dialog and stays open while the list shows it;
		// onDetachedFromWindow closes it.
		cursor = context.getContentResolver().query(
				IZNoteProvide.QUERY_ATTACHMENT_URI,
				null,"noteid = ? ",new String[]{noteid},null);		
		viewAdapter = new ViewAttAdapter(context,cursor);
		viewListView.setAdapter(viewAdapter);		
	}

	
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(cursor != null)
			cursor.close();		
	}
	
	public void setCallback(AttCallback c){
		this.callback = c;
	}
	
	public interface AttCallback {
		public void onItemClick(View view);
	}

	
	private class ViewAttAdapter extends CursorAdapter{
		public ViewAttAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public String getItem(int position){
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getString(c.getColumnIndex("uri"));
		}
		
		@Override
		public void bindView(View v, final Context ctx, final Cursor c) {
			ImageView iv = (ImageView) v.findViewById(R.id.iv);
			TextView tv = (TextView) v.findViewById(R.id.tv);
			TextView del = (TextView) v.findViewById(R.id.attachment_delete);
			TextView rename = (TextView) v.findViewById(R.id.attachment_rename);

			final String uri = c.getString(c.getColumnIndex("uri"));
			final int type = c.getInt(c.getColumnIndex("type"));
            String name = "";
			if(uri != null )
				name = getName(uri);


			tv.setText(name);
			
			// type: 0 photo, 1 movie, 2 record, otherwise generic attachment
			int imageResource;
			switch (type){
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
					// The stored uri is relative, so the file is opened as noteDir/uri with a MIME
					// type guessed from the uri's name.
					CommonUtil.playURI(ctx,Uri.fromFile(new File(noteDir,uri)), mimeType);
				}
			});
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String mimeType = FileUtil.getMIMEType(uri);
					CommonUtil.playURI(ctx,Uri.fromFile(new File(noteDir,uri)), mimeType);
				}
			});

			del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ctx).setTitle("删除").setMessage("确定删除?")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							      dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A placed photo (type 0) also leaves the editor's photo container;
							// the file and the provider row go for every attachment.
							if(type == 0)
								hwe.photoContainer.delPhoto(uri);
							FileUtil.deleteFiles(notepath + File.separator + uri);
							ContentResolver cr = ctx.getContentResolver();
							cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "uri = ? ", new String[]{uri});
							// Requery reloads the adapter's cursor so the deleted row disappears
							// from the list.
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
			return LayoutInflater.from(context).inflate(R.layout.listview_item_attach, null);
		}
		
		/**
		 * Drops the "attachment/" prefix and, past 12 characters, keeps the first 6, "..." and the
		 * tail: "attachment/abcdefghijklmnop.jpg" gives "abcdef...mnop.jpg" (4 characters before
		 * the dot onward); with no dot beyond index 3 the last 5 characters are kept instead.
		 */
		private String getName(String uri){
			String name = "";
			if(uri == null ) {	return name; }
			name = uri.replace("attachment/","");
			if(name.length() > 12)
			{
				if(name.lastIndexOf(".") > 3 ){
					name = name.substring(0,6) + "..." + name.substring(name.lastIndexOf(".")-4);
				}else{
					name = name.substring(0,6) + "..." + name.substring(name.length()-5);
				}
			}
			return name;
		}

	}

}
