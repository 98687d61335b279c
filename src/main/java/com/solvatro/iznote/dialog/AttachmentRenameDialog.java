/*
 * Renames an attachment file on disk through a dialog that edits only the base name and keeps the
 * extension. The constructor splits the given file name at its first dot, and showDialog shows the
 * base name. On confirm it builds the new path in the same directory and refuses a target that
 * already exists. It then renames the file and, only if renameTo succeeds, sends the Handler a
 * Message whose Bundle holds oldpath, newname and newpath.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvatro.iznote.R;

import java.io.File;

public class AttachmentRenameDialog {

	private Context context;
	private String title;
	private String attachmentpath;
	private String oldattachmentname;
	private String oldattachmentfullname;
	private String attachmentsuffix = "";
	private Item item;
	private Handler handler;
	public class Item{
		TextView edittextdialog_title;
		EditText attachment_name;
		TextView edittextdialog_quxiao;
		TextView edittextdialog_queding;
	}
	/**
	 * attachmentname is the bare file name and attachmentpath the full path of the same file; the
	 * directory part is taken from attachmentpath up to its last slash.
	 */
	public AttachmentRenameDialog(Context context,String title,String attachmentname,String attachmentpath,Handler handler){
		this.context=context;
		this.title=title;
		this.oldattachmentfullname=attachmentname;
		this.attachmentpath=attachmentpath;
		this.handler=handler;
		// Split at the first dot, so "report.final.pdf" gives base "report" and suffix
		// ".final.pdf". A name without a dot leaves oldattachmentname null and the suffix empty,
		// so the field starts blank and the new name gets no extension.
		if(this.oldattachmentfullname!=null && !"".equals(this.oldattachmentfullname) && this.oldattachmentfullname.indexOf(".")!=-1){
			this.oldattachmentname=this.oldattachmentfullname.substring(0,this.oldattachmentfullname.indexOf("."));
			this.attachmentsuffix=this.oldattachmentfullname.substring(this.oldattachmentfullname.indexOf("."));
		}
	}
	public void showDialog(){
		final AlertDialog alert=new AlertDialog.Builder(context).create();
		item=new Item();
		View view =LayoutInflater.from(context).inflate(R.layout.draw_attachment_rename_dialog, null);
		item.edittextdialog_title=(TextView)view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao=(TextView)view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding=(TextView)view.findViewById(R.id.edittextdialog_queding);
		item.attachment_name=(EditText)view.findViewById(R.id.attachment_name);
		item.edittextdialog_title.setText(title);
		item.attachment_name.setText(this.oldattachmentname);
		
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newattachmentname=item.attachment_name.getText().toString();
				if(newattachmentname!=null && !"".equals(newattachmentname)){
					// An unchanged base name closes the dialog without touching the file or
					// sending a message.
					if(newattachmentname.equals(oldattachmentname)){
						alert.cancel();
					}else{
						File fromfile=new File(attachmentpath);
						// Example: path "/a/b/report.pdf" with new name "x" gives "/a/b/x.pdf".
						String filetopath=attachmentpath.substring(0,attachmentpath.lastIndexOf("/"))+File.separator+newattachmentname+AttachmentRenameDialog.this.attachmentsuffix;
						File tofile=new File(filetopath);
						//如果目标文件已经存在时，提示错误
						if(tofile.exists()==true){
							item.attachment_name.setError(AttachmentRenameDialog.this.context.getResources().getString(R.string.draw_attachment_rename_exists));
						}else{
							//如果源文件存在时，重命名文件
							if(fromfile.exists()==true){
								boolean renamed=fromfile.renameTo(tofile);
								// If the source is missing or renameTo returns false, the dialog
								// still closes but no message is sent, so the caller sees no
								// change.
								if(renamed==true){
									Bundle bd=new Bundle();
									bd.putString("oldpath", AttachmentRenameDialog.this.attachmentpath);
									bd.putString("newname", newattachmentname+AttachmentRenameDialog.this.attachmentsuffix);
									bd.putString("newpath", AttachmentRenameDialog.this.attachmentpath.substring(0,AttachmentRenameDialog.this.attachmentpath.lastIndexOf("/"))+File.separator+newattachmentname+AttachmentRenameDialog.this.attachmentsuffix);
									Message msg=new Message();
									msg.setData(bd);
									handler.sendMessage(msg);
								}
							}
							alert.dismiss();
							alert.cancel();
						}			
					}	
				}else{
					item.attachment_name.setError(context.getResources().getString(R.string.draw_attachment_rename_errornull));
				}
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}
}
