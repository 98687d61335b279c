/*
 * Runs parsing on its own looper thread and hands each result back to the thread that first loaded
 * the class. Callers start the thread, call parseAnObj for each target, then call parseFinish
 * once; both calls block in getHandler until run() has published the worker handler through a
 * one-slot queue. The worker handler calls the subclass parse and posts each non-null Word, and
 * then a finish notice, to the shared static InnerHandler, which dispatches onPostExecute and
 * onFinished to the listener; onFinished then quits the worker looper. Both queues are FIFO, so
 * the listener receives every result queued before parseFinish ahead of onFinished.
 */
package org.peltevia.handwrite.parser;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;

import org.peltevia.richword.Word;

/**
 * 线程调度抽象类 主线程可发送对象供子线程解析返回，解析完成后的处理交由主线程执行
 * 
 * @param <Target>
 *            子线程需要处理的对象类型
 */
public abstract class AParseTask<Target> extends Thread {

	private static final String TAG = AParseTask.class.getSimpleName();
	/**
	 * The PARSER_ codes are read by the worker handler, the MESSAGE_ codes by InnerHandler.
	 */
	public static final int PARSER_AN_OBJ = 0x65;
	public static final int PARSER_FINISHED = 0x66;
	private static final int MESSAGE_POST_RESULT = 0x64;
	protected static final int MESSAGE_FINISHED = 0x67;
	/**
	 * Created during class initialization with the no-arg Handler constructor, so it binds to the
	 * looper of whichever thread first loads AParseTask. One instance serves every task, and each
	 * Result records which task a message belongs to.
	 */
	private static Handler sHandler = new InnerHandler();
	protected float reqWidth;
	protected float reqHeight;
	/* 子线程hander */
	private Handler workThreadHandler;
	/* 解析完成 监听器 */
	private ParseFinishListener parseFinishListener;
	/**
	 * Capacity 1: run() puts the worker handler once, the first getHandler call takes it, and
	 * later calls use the cached field.
	 */
	private ArrayBlockingQueue<Handler> blockingQueue = new ArrayBlockingQueue<Handler>(1);
	public enum Level {
		/**
		 * val runs 0 to 5 in declared order.
		 */
		FATEST(0), FAST(1), NORMAL(2), HEAVY(3), HEAVIEST(4),SUPREME(5);
		private int val;
		private Level(int val) {
			this.val = val;
		}
		public int val(){
			return val;
		}
	}

	/**
	 * setParseLevel runs the subclass override before that subclass's own field initializers.
	 */
	protected AParseTask() {
		// Every task thread gets the same name.
		setName(AParseTask.class.getSimpleName());
		setParseLevel(Level.FATEST);
	}

	/**
	 * 解析完后返回处理
	 * 
	 */
	public static interface ParseFinishListener {

		/**
		 * 返回一个解析结果
		 * 
		 * @param result
		 */
		public abstract void onParseFinish(Word result);

		/* 完成任务 */
		public abstract void onFinished();
	}

	private static class Result {
		final AParseTask<?> mTask;
		final Word mData;

		Result(AParseTask<?> task, Word data) {
			mTask = task;
			mData = data;
		}

		Result(AParseTask<?> task) {
			mTask = task;
			mData = null;
		}
	}

	public static class InnerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages whose payload is not a Result fall back to the default Handler behaviour.
			if (msg == null || !(msg.obj instanceof Result)) {
				super.handleMessage(msg);
				return;
			}
			Result result = (Result) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				/* 回调 */
				result.mTask.onPostExecute(result.mData);
				break;
			case MESSAGE_FINISHED:
				result.mTask.onFinished();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the cached handler, or blocks on the queue until run() puts it, so a caller that
	 * runs before the thread starts waits here. Returns null if interrupted while waiting.
	 */
	private Handler getHandler() {
		if (workThreadHandler != null) {
			return workThreadHandler;
		}
		try {
			workThreadHandler = blockingQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return workThreadHandler;

	}

	@Override
	public void run() {
		// setThreadPriority(int) applies to the calling thread, so it is set here, on the task's own.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		/* 线程消息队列阻塞 */
		Looper.prepare();
		workThreadHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg == null) {
					super.handleMessage(msg);
					return;
				}
				@SuppressWarnings("unchecked")
				Target target = (Target) msg.obj;
				switch (msg.what) {
				case PARSER_AN_OBJ:
					Word word = parse(target);
					// A null result is dropped, and the listener gets no callback for that target.
					if (word != null) {
						/* 使用handler将结果返回UI线程 */
						sHandler.obtainMessage(MESSAGE_POST_RESULT, new Result(AParseTask.this, word))
								.sendToTarget();
					}
					break;
				case PARSER_FINISHED:
					// Queued behind every PARSER_AN_OBJ already sent, so MESSAGE_FINISHED reaches
					// sHandler after their results.
					sHandler.obtainMessage(MESSAGE_FINISHED, new Result(AParseTask.this)).sendToTarget();
					break;
				default:
					break;
				}
			}
		};
		try {
			// Published before loop(), which does not return until the looper quits.
			blockingQueue.put(workThreadHandler);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Looper.loop();
	}

	/**
	 * Quitting ends loop(), so run() returns and the thread ends; messages still queued are
	 * discarded.
	 */
	public void finish() {
		if (workThreadHandler != null) {
			workThreadHandler.getLooper().quit();
		}
	}

	// -------------------------主线程回调 begin-------------------------------
	/* 结果返回 */
	protected void onPostExecute(Word result) {
		if (parseFinishListener != null) {
			parseFinishListener.onParseFinish(result);
		}
	}

	public void onFinished() {
		if (parseFinishListener != null) {
			parseFinishListener.onFinished();
		}
		// The listener is told first, then the worker looper is stopped, so this task parses
		// nothing further.
		finish();
	}

	// -------------------------主线程回调 end----------------------------------

	// ---------------------------使用者调用以下方法控制-----------------------------
	/* 触发类加载，使sHandler在调用线程上创建 */
	public static void init() {
		sHandler.getLooper();
	}

	public void setOnParseFinishListener(ParseFinishListener listener) {
		this.parseFinishListener = listener;
	}

	/* 解析抽象方法 */
	protected abstract Word parse(Target object);

	/* 异步解析方法 */
	public void parseAnObj(Target target) {
		getHandler().obtainMessage(PARSER_AN_OBJ, target).sendToTarget();
	}

	public void parseFinish() {
		getHandler().obtainMessage(PARSER_FINISHED).sendToTarget();
	}

	/* 设置解析规则 */
	public abstract void setParseLevel(Level level);

	/**
	 * Passed as width and height to the subclasses' three-argument parse; both start at 0.
	 */
	public void setReqWordSize(float reqWidth, float reqHeight) {
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	/**
	 * Builds a new RectF on each call, so changing the returned object leaves the stored size
	 * unchanged.
	 */
	public RectF getReqBitmapSize() {
		return new RectF(0, 0, reqWidth, reqHeight);
	}
	// ---------------------------使用者调用以上方法控制-----------------------------

	private Paint.FontMetricsInt fmi;

	public Paint.FontMetricsInt getFmi() {
		return fmi;
	}

	public void setFmi(Paint.FontMetricsInt fmi) {
		this.fmi = fmi;
	}
}
