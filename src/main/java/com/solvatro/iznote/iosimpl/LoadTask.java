/*
 * Defines a background loader for one note, run on the worker thread set up by TaskWorkThread.
 * init supplies the context, note id, base path, result handler, font metrics and parse level, and
 * must come before execute. execute posts one runnable that calls the four abstract loaders. After
 * each one it sends a message to the handler, then ALL_FINISH.
 */
package com.solvatro.iznote.iosimpl;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;

import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.richword.RichWordHelper;

public abstract class LoadTask extends TaskWorkThread {
	/**
	 * Message codes for the handler; each finish message carries the loader's result as its obj.
	 * PROGRESS is not sent here; loadHandWord and loadPhotos receive the handler.
	 */
	public static final int TITLE_LOAD_FINISH = 0x3C;
	public static final int HANDWORD_LOAD_FINISH = 0x3D;
	public static final int SCRAWL_LOAD_FINISH = 0x3E;
	public static final int PHOTO_LOAD_FINISH = 0x3F;
	public static final int ALL_FINISH = 0x40;
	public static final int PROGRESS = 0x41;

	private static final String TAG = LoadTask.class.getSimpleName();
	private Handler handler;
	protected String noteId;
	protected String basepath;
	protected Context ctx;
	private Paint.FontMetricsInt fmi;
	private AParseTask.Level level;

	/**
	 * Names the worker thread after the class.
	 */
	public LoadTask() {
		super.setThreadName(TAG);
	}

	public void execute() {
		postTask(new Runnable() {
			@Override
			public void run() {
				// Without a handler nothing loads and no message is sent.
				if (handler != null) {
					String title = loadTitle(ctx, noteId, basepath);
					// Messages go out in the order title, scrawl, handword, photos, then
					// ALL_FINISH with true. The scrawl message precedes the handword one, unlike
					// the numeric order of the codes.
					handler.obtainMessage(TITLE_LOAD_FINISH, title)
							.sendToTarget();

					Object scrawls = loadScrawl(ctx, noteId, basepath);
					handler.obtainMessage(SCRAWL_LOAD_FINISH, scrawls)
							.sendToTarget();

					final RichWordHelper rwh = loadHandWord(ctx, noteId,
							basepath, handler, level);
					handler.obtainMessage(HANDWORD_LOAD_FINISH, rwh)
							.sendToTarget();

					Object list = loadPhotos(ctx, noteId, basepath, handler);
					handler.obtainMessage(PHOTO_LOAD_FINISH, list)
							.sendToTarget();

					handler.obtainMessage(ALL_FINISH, Boolean.valueOf(true))
							.sendToTarget();
				}
			}
		});
		super.finish();
	}

	/**
	 * set param for execute
	 * @param ctx
	 * @param noteID note id
	 * @param basepath base path
	 * @param myHandler
	 * @param fmi FontMetricsInt, for painted measure
	 * @param level
	 */
	public void init(Context ctx, String noteID, String basepath,
			Handler myHandler, Paint.FontMetricsInt fmi, AParseTask.Level level) {
		this.ctx = ctx;
		this.noteId = noteID;
		this.basepath = basepath;
		this.handler = myHandler;
		// fmi is only stored and exposed through getFmi; execute never reads it.
		this.fmi = fmi;
		this.level = level;
	}

	protected abstract Object loadPhotos(Context ctx, String noteID,
			String basepath, Handler handler);

	protected abstract String loadTitle(Context ctx, String noteID,
			String basepath);

	protected abstract Object loadScrawl(Context ctx, String noteID,
			String basepath);

	protected abstract RichWordHelper loadHandWord(Context ctx, String noteID,
			String basepath, Handler handler, AParseTask.Level level);

	public Paint.FontMetricsInt getFmi() {
		return fmi;
	}

	public void setFmi(Paint.FontMetricsInt fmi) {
		this.fmi = fmi;
	}
}
