/*
 * Owns one background `HandlerThread`, started by the constructor, plus a `Handler` bound to its
 * looper. `postTask` queues runnables, which run one at a time in posting order on that thread.
 * `finish` queues a quit message behind earlier tasks, so they complete before `destory` stops the
 * looper.
 */
package com.solvatro.iznote.iosimpl;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import org.peltevia.utils.VersionUtil;

public abstract class TaskWorkThread {
	/**
	 * Default name only; subclasses rename it with `setThreadName`.
	 */
	private HandlerThread workThread=new HandlerThread(TaskWorkThread.class.getSimpleName(),Process.THREAD_PRIORITY_BACKGROUND);
	private ProcessHandler processHandler;
	private static final int QUIT_THREAD=999;
	public TaskWorkThread(){
		workThread.start();
		// `getLooper()` blocks until the started thread has prepared its looper, so the handler
		// can be built right away.
		processHandler=new ProcessHandler(workThread.getLooper());
	};
	protected void setThreadName(String threadName){
		workThread.setName(threadName);
	}
	public void finish(){
		if(workThread.isAlive()){
			// The quit message joins the end of the queue, so tasks posted before `finish` still
			// run first.
			processHandler.obtainMessage(QUIT_THREAD).sendToTarget();
		}
	}
	public void postTask(Runnable task){
		processHandler.post(task);
	}
	public Thread getThread(){
		return workThread;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void destory(){
		// `quitSafely` still runs messages that are already due. `quit` drops every pending
		// message, including unrun tasks.
		if(VersionUtil.hasJellyBeanMR2()){
			workThread.quitSafely();
		}else{
			workThread.quit();
		}
	}
	private class ProcessHandler extends Handler{
		public ProcessHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case QUIT_THREAD:
				destory();
				break;
			default:
				break;
			}
		}
	}
}
