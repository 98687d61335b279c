/*
 * Binds a list of NoteShare records to list rows showing the creation day and month, the title, a
 * rich-text summary and up to two grids of attachments. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag, so child views are looked up only when a row is first
 * inflated. Attachments are split into photos (type 0) and other media. Each group is capped by
 * its own StaticUtil limit. A non-empty group gets a new ImagesAdapter or AudioAdapter on its
 * grid, and an empty group hides that grid.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.Attachment;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.iosimpl.WordParseUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.util.List;

import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.richword.RichWordHelper;

public class PersonShareNoteAdapter extends BaseAdapter

{

    /**
     * getCount and getItem read this list directly, so its size and order decide the rows; it must
     * be non-null before the list view asks for a count.
     */
    private List<NoteShare> noteShares;

    private Context mContext;

 

    public PersonShareNoteAdapter(List<NoteShare> noteShares, Context context)

    {

        mContext = context;

        this.noteShares = noteShares;

    }

 

    @Override

    public int getCount()
    {

            return noteShares.size();

    }

 

    @Override

    public Object getItem(int position)

    {

        return noteShares.get(position);

    }

 

    @Override

    public long getItemId(int position)

    {

        // The row position doubles as the id, so an id follows the slot rather than the note when
        // the list changes.
        return position;

    }

 

    public View getView(int position, View convertView, ViewGroup parent)

    {

        View view;

        // A row is inflated and its child views cached only when the list view has no recycled row
        // to offer; a recycled row already carries its holder in the tag.
        if (convertView == null) {

            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_personal_sharenotes, null);

            ViewHolder holder = new ViewHolder();

 

            holder.monthText = (TextView)view.findViewById(R.id.monthText);

            holder.dayText = (TextView)view.findViewById(R.id.dayText);

            holder.titleText = (TextView)view.findViewById(R.id.Title_text2);

            holder.markText = (TextView)view.findViewById(R.id.beizhu_text);

 

            holder.imgGrid = (GridView)view.findViewById(R.id.imgsGrid);

            holder.mediaGrid = (GridView)view.findViewById(R.id.mediaGrid);

 

            view.setTag(holder);

        } else {

            view = convertView;

        }

        // The holder is read back from the tag in both branches, so a freshly built row and a
        // recycled row are bound the same way.
        ViewHolder holder = (ViewHolder)view.getTag();

 

        NoteShare myNote = (NoteShare)this.getItem(position);

 

        // Index 2 of the returned array is shown as the day and index 1 as the month, with the 月
        // suffix appended to the month.
        String[] dateStrings = DateUtil.getTime(myNote.getCreatetime());

        holder.dayText.setText(dateStrings[2]);

        holder.monthText.setText(dateStrings[1] + "月");

        if (!TextUtils.isEmpty(myNote.getSummary())) {

           try {

                // The summary is parsed with the text view's line height so inline rich items are
                // sized to one line of text; a parse failure is printed and leaves markText as it
                // was.
                RichWordHelper rwh =WordParseUtil.parse(myNote.getSummary(), holder.markText.getLineHeight(), AParseTask.Level.FATEST, null);

                holder.markText.setText(rwh.getSpanStr());

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        holder.titleText.setText(myNote.getTitle());

        setTitleTag(holder.titleText,myNote);

        holder.titleText.setOnClickListener(new View.OnClickListener(){



            @Override

            public void onClick(View v) {



            }

           

        });
        // A null or empty attachment list skips all parsing and hides both grids.
        if (myNote.getAttachList() != null && myNote.getAttachList().size() > 0) {

            ArrayMap<String, String> photoUrls = new ArrayMap<String, String>();

            ArrayMap<String, String> mediaUrls = new ArrayMap<String, String>();

            // Photos and media go into separate maps keyed by URI, so a repeated URI adds no
            // second cell and does not count twice toward a cap.
            for(Attachment attm : myNote.getAttachList())
            {

            	// type 0 is a photo, everything else is media
            	if(attm.getType()==0)
            	{

                    // The cap is checked before each put: if PHOTO_SHOW_NUM were 3, a fourth
                    // distinct photo is dropped while later media can still be added.
                    if (photoUrls.size() < StaticUtil.PHOTO_SHOW_NUM) {

        				photoUrls.put(attm.getUri(), attm.getUri());

        			}

            	}else{
            		
            		if (mediaUrls.size() < StaticUtil.AUDIO_SHOW_NUM) {
            			mediaUrls.put(attm.getUri(), attm.getUri());

        			}
            		
            	}

            }

            if (photoUrls != null && photoUrls.size() > 0) {

                holder.imgGrid.setAdapter(new ImagesAdapter(mContext, photoUrls));

                holder.imgGrid.setVisibility(View.VISIBLE);

            } else {

                holder.imgGrid.setVisibility(View.GONE);

            }

            if (mediaUrls != null && mediaUrls.size() > 0) {

                // Each bind creates a new adapter for the grid, so a recycled row never shows the
                // attachments of the note it held before.
                holder.mediaGrid.setAdapter(new AudioAdapter(mContext, mediaUrls));

                holder.mediaGrid.setVisibility(View.VISIBLE);

            } else {

                holder.mediaGrid.setVisibility(View.GONE);

            }

        } else {

            holder.imgGrid.setVisibility(View.GONE);

            holder.mediaGrid.setVisibility(View.GONE);

        }

 

        return view;

    }

 

    private void setTitleTag(TextView titleText, NoteShare myNote) {


    }

 

    /**
     * Holds the six child views found at inflation, so binding a recycled row needs no
     * findViewById calls.
     */
    class ViewHolder {

        TextView monthText;

        TextView dayText;

        TextView titleText;

        TextView markText;

        GridView imgGrid;

        GridView mediaGrid;

    }


}
