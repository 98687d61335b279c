/*
 * Shows a title and a block of sync text in a dialog that only its close button dismisses. Callers
 * can append lines to that text while the dialog is open. showDialog builds a fresh Item holder
 * each time, and setText writes into the text view of the most recent one.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class SyncDialog {
    private Item item;
    private String title;
    private String content;
    private Context context;
    
    public  class Item{
        TextView tv_title;
        TextView tv_syntransinfo;
        TextView tv_close;
    }
    
    public SyncDialog(Context context,String title,String content){
        this.context = context;
        this.content = content;
        this.title = title;
    }
    
    public void showDialog() {
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        item = new Item();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sync, null);
        item.tv_title=(TextView)view.findViewById(R.id.tv_title);
        item.tv_syntransinfo=(TextView)view.findViewById(R.id.tv_syntransinfo);
        item.tv_close=(TextView)view.findViewById(R.id.tv_close);
        item.tv_title.setText(title);
        item.tv_syntransinfo.setText(content);
        item.tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
        // Outside touches and the back key are both disabled, so tv_close is the only way to close
        // the dialog.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.setView(view, 0, 0, 0, 0);
        alert.show();
    }

    /**
     * 在同步信息末尾追加一行文字
     * @param content
     */
    public void setText(String content) {
        // Before showDialog has run, item is null and the call does nothing. Each piece of text is
        // appended followed by a newline.
        if(item != null){
            if(item.tv_syntransinfo != null){
                item.tv_syntransinfo.append(content+"\n");
            }
        }
        
    }

}
