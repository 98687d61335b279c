/*
 * Shows a list of note bitmaps and appends an "add" tile at the end. Tapping that last tile
 * removes it from the list and calls the registered EmptyImageListener. The constructor adds the
 * tile to the caller's list itself, so that list grows by one entry.
 */
package com.solvatro.iznote.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvatro.iznote.R;

import java.util.List;

public class IvNoteAdapter extends BaseAdapter {
	 private ViewHolder holder;
	 private Context context;
	 private List<Bitmap> img;
	 private Activity activity;
	 private ImageView img_addnote;
	 private EmptyImageListener mListener;

	 
	 public static interface EmptyImageListener{
         public void onEmptyImageClick();
    }
    
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addEmptyImageListener(EmptyImageListener l) {
        mListener = l;
    }
    
	 
	 public IvNoteAdapter(Context context,
			  List<Bitmap> img,Resources res) {
		 this.img = img;

		 // This bitmap is the last element until the click on it removes it.
		 this.img.add(BitmapFactory.decodeResource(res, R.drawable.add_note_square));
		 this.context = context;
		
	 }
	 
	 @Override
	 public int getCount() {
		  return img.size();
	 }
	 
	 @Override
	 public Object getItem(int position) {
		  return img.get(position);
	 }
	 
	 @Override
	 public long getItemId(int position) {
		  return position;
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		  // Each call inflates a fresh view and ignores convertView, so no recycled row keeps a
		  // stale click listener.
		  holder = new ViewHolder();
		  View v = View.inflate(context, R.layout.adapter_noteimg, null);
		  holder.ivNote = (ImageView) v.findViewById(R.id.suolue);
		  v.setTag(holder);
		  holder.ivNote.setBackgroundDrawable(new BitmapDrawable(img.get(position)));
		  holder.ivNote.setPadding(2, 2, 2, 2);
		 // Only the row at the current last index gets the listener; with two note bitmaps plus
		 // the tile, that is position 2.
		 if (position == img.size() - 1) {
			 //给最后一个设置点击事件  为空的图片框
			holder.ivNote.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			      if(v.isClickable()){
			    	  // Removes whatever element is last at click time, then calls the listener if
			    	  // one is set.
			    	  img.remove(img.size() - 1);
					  
					  //产生一个空的图片了，要用接口 出去
					  if (mListener != null) {
				            mListener.onEmptyImageClick();
						  }
			      }
			     }

			});
		}
		 return v;
	 }
	 
	 static class ViewHolder {
	  ImageView ivNote;
	 }

}
