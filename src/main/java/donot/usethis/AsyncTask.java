/*
 * Adds one shared executor to the platform class, for callers to pass to executeOnExecutor.
 */
package donot.usethis;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * android.os.AsyncTask 加一个两线程的执行器：DUAL_THREAD_EXECUTOR 让两个任务可以同时进行，
 * 而不是像默认的串行执行器那样一个接一个。
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	/**
	 * Runs at most two tasks at once; further tasks wait in the pool's queue.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
