/*
 * Loads rich text parsed from JSON into TextViews off the UI thread and caches the results in an
 * LRU cache keyed by hash.Digest of the JSON. A cache hit sets the text at once. A miss cancels
 * any other task bound to the same view, shows a loading placeholder and tags the view with an
 * AsyncSpannableString that weakly references a new WorkerTask run on DUAL_THREAD_EXECUTOR. Each
 * task waits while mPauseWork is true, parses in the background, and on the UI thread sets and
 * caches the result only if the view's tag still points back to that task.
 */
package com.solvatro.iznote.iosimpl;

import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.TextView;

import com.solvatro.iznote.util.SHA1;

import donot.usethis.AsyncTask;

import java.lang.ref.WeakReference;

import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.richword.RichWordHelper;

public class TextWorker {
	public static final String TAG = TextWorker.class.getSimpleName();
	private SHA1 hash = new SHA1();
	private boolean mExitTasksEarly = false;

	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public float fontSize;

	/**
	 * Holds at most max entries, as the constructor sets it; the least recently used entry is
	 * evicted first.
	 */
	private LruCache<String, SpannableString> cache;

	public TextWorker(float fontSize, int max) {
		this.fontSize = fontSize;
		cache = new LruCache<String, SpannableString>(max);
	}

	public void loadText(String json, TextView tv) {
		if (json != null && tv != null) {
			String key = hash.Digest(json);
			SpannableString spanStr = cache.get(key);
			if (spanStr != null) {
				tv.setText(spanStr);
				Log.v(TAG, "hit cache");
			} else {
				// Returns false when the view already has a running task for this key, so a
				// repeated call for the same JSON starts no second parse.
				if (cancelPotentialWork(key, tv)) {
					tv.setText("加载中...");
					WorkerTask task = new WorkerTask(json, tv);
					AsyncSpannableString asyncSpanStr = new AsyncSpannableString(
							"", task);
					// The tag links the view to its task, which lets cancelPotentialWork and
					// getAttachedTextView find it later.
					tv.setTag(asyncSpanStr);
					task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Example: the view is bound to a task for key A and loadText asks for key B, so task A is
	 * cancelled and true is returned; asking for A again returns false.
	 */
	public static boolean cancelPotentialWork(String hash, TextView tv) {
		boolean result = true;
		WorkerTask workerTask = getWorkerTask(tv);

		if (workerTask != null) {
			String key = workerTask.key;
			if (key == null || !key.equals(hash)) {
				workerTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns null when the view has no tag of this type or the weakly held task has already been
	 * collected.
	 */
	private static WorkerTask getWorkerTask(TextView tv) {
		if (tv != null) {
			final Object tag = tv.getTag();
			if (tag instanceof AsyncSpannableString) {
				final AsyncSpannableString asyncText = (AsyncSpannableString) tag;
				return asyncText.getWorkerTask();
			}
		}
		return null;
	}

	private static class AsyncSpannableString extends SpannableString {
		private final WeakReference<WorkerTask> workerTaskReference;

		public AsyncSpannableString(CharSequence source, WorkerTask workerTask) {
			super(source);
			workerTaskReference = new WeakReference<WorkerTask>(workerTask);
		}

		public WorkerTask getWorkerTask() {
			return workerTaskReference.get();
		}

	}

	/**
	 * The actual AsyncTask that will asynchronously parse the JSON data.
	 * return a Span String
	 */
	private class WorkerTask extends
			AsyncTask<Void, Void, SpannableStringBuilder> {
		/**
		 * Held weakly so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<TextView> textViewReference;

		private String mJson;
		private String key;

		public WorkerTask(String json, TextView tv) {
			this.mJson = json;
			key = hash.Digest(json);
			textViewReference = new WeakReference<TextView>(tv);
		}

		@Override
		protected SpannableStringBuilder doInBackground(Void... params) {
			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The wait runs in a loop so that a wake-up with mPauseWork still true waits
				// again; onCancelled calls notifyAll so a cancelled task leaves the loop.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException ignore) {
					}
				}
			}
			SpannableStringBuilder spanStr = null;
			// These checks run again after the wait so that no parse is done for a task that was
			// cancelled or whose view now belongs to another task.
			if (!isCancelled() && getAttachedTextView() != null
					&& !mExitTasksEarly) {
				RichWordHelper rwh = WordParseUtil.parse(mJson, fontSize,
						AParseTask.Level.FATEST, null);
				spanStr = rwh.getSpanStr();
			}
			return spanStr;
		}

		@Override
		protected void onPostExecute(SpannableStringBuilder value) {
			// A result that arrives after cancellation or after an early exit is dropped and never
			// cached.
			if (isCancelled() || mExitTasksEarly) {
				value = null;
			}
			TextView textView = getAttachedTextView();
			if (value != null && textView != null) {
				textView.setText(value);
				// Caching a SpannableString copy under the digest lets the next loadText for the
				// same JSON take the cache-hit path.
				cache.put(key, new SpannableString(value));
			}
		}

		@Override
		protected void onCancelled(SpannableStringBuilder value) {
			super.onCancelled(value);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		private TextView getAttachedTextView() {
			TextView textView = textViewReference.get();
			WorkerTask workerTask = getWorkerTask(textView);

			// If the view was reused for other content, its tag points to a newer task, so this
			// older task gets null and does not overwrite the view.
			if (this == workerTask) {
				return textView;
			}
			return null;
		}

	}
}
