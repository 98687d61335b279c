/*
 * Abstract base for saving a note on a background worker thread. `save` copies the word list on
 * the caller's thread, then queues one task. That task calls the abstract writers in a fixed
 * order: title, hand-written words, scrawl records, photos, thumbnail, then `flush`. When `flush`
 * returns, the task posts `SAVE_FINISHED` with the note id to the handler that `init` stored. Call
 * `init` first, since the id and handler are only set there. Subclasses supply the storage; `save`
 * never calls `saveTheme`.
 */
package com.solvatro.iznote.iosimpl;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Stack;

import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;

public abstract class SaveTask extends TaskWorkThread implements Observer {
	private static final String TAG=SaveTask.class.getSimpleName(); 
	public static final int SAVE_FINISHED=80;
	private String noteID;
	private HandWriteEditor.Savehandler saveHandler;
	public SaveTask(){
		setThreadName(TAG);
	};
	public void save(ArrayList<Word> wordList,final String title,final List<PhotoAttributes> photos,final Stack<ScrawlRecord> records,final Bitmap bm){
		save(wordList, title, photos, records, bm, true);
	}
	public void save(ArrayList<Word> wordList,final String title,final List<PhotoAttributes> photos,final Stack<ScrawlRecord> records,final Bitmap bm,final boolean finishThread){
		// `ArrayList.clone` is a shallow copy, so later adds or removes by the caller don't change
		// what the worker writes. The `Word` objects themselves are still shared, and `photos` and
		// `records` are passed without copying.
		final ArrayList<Word> words=(ArrayList<Word>) wordList.clone(); 
		postTask(new Runnable() {
			public void run() {
				 saveTitle(title);
				 saveHandWord(words);
				 saveScrawl(records);
				 savePhotos(photos);
				 saveThumb(bm);
				 flush();
				 sendProgress(SAVE_FINISHED, noteID);
				 // The bitmap is recycled after `saveThumb` and `flush` have run, so the caller
				 // must not draw or reuse `bm` after handing it to `save`.
				 if(bm!=null) bm.recycle();
				 // With `finishThread` true, a quit message is queued behind this task, ending the
				 // worker once it is done.
				 if(finishThread) finish();
			}
		});
	}
	/**
	 * Stores the id and handler for the finishing message, then hands the id and base path to the
	 * subclass's own `init`.
	 */
	public void init(Context ctx,String noteID,String basepath,HandWriteEditor.Savehandler saveHandlder){
		this.saveHandler=saveHandlder;
		this.noteID=noteID;
		init(ctx, noteID, basepath);
	};
	private void sendProgress(int what,Object obj){
		// With no handler set, the finished message is simply dropped.
		if(saveHandler!=null){
			saveHandler.obtainMessage(what,obj).sendToTarget();
		}
	}
	public abstract void init(Context ctx,String noteID,String basepath);
	public abstract void saveTitle(String title);
	public abstract void saveTheme(String theme);
	public abstract void saveHandWord(ArrayList<Word> words);
	public abstract void saveScrawl(Stack<ScrawlRecord> scrawls);
	public abstract void savePhotos(List<PhotoAttributes> photos);
	public abstract void saveThumb(Bitmap bm);
	public abstract void flush();
}
