/*
 * Custom view that drives a MediaRecorder and a one-second ticker on a Handler. Recording starts
 * from showRecord when autoStart is set, or from a click when no recorder exists. startRecorder
 * names the file after the current time, starts the recorder and schedules the ticker. Each tick
 * increments seconds and pushes the mm:ss text to the two TextViews and the listener. stopRecorder
 * is the only place the recorder is released; it either keeps the file or deletes it.
 */
package com.solvatro.iznote.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录音界面：录音保存到给定目录下的新文件（.amr），显示并通过监听器报告已录时间（mm:ss）
 */
public class AudioRecordView extends LinearLayout {

	private String saveDir;
	private boolean autoStart;
	private String audioName;
	private MediaRecorder recorder;
	/**
	 * True whenever no recording is running. The ticker checks it, so a tick already queued after
	 * a stop does nothing.
	 */
	private boolean isstop = true;
	private int seconds = 0;
	private TextView minView, secondsView;
	private addMyTextChange listener;
	/**
	 * Bound to the constructing thread's looper, so ticks and UI updates run on that thread.
	 */
	private Handler handler = new Handler();

	// 每秒更新一次录音时间
	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (isstop) {
				return;
			}
			seconds++;
			showTime();
			// The ticker reposts itself. seconds counts ticks, so the shown time drifts if the
			// thread is busy.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * @param saveDir 录音文件保存的目录
	 * @param autoStart true：showRecord()时立即开始录音；false：点击界面开始录音
	 */
	public AudioRecordView(Context context, String saveDir, boolean autoStart) {
		super(context);
		this.saveDir = saveDir;
		this.autoStart = autoStart;
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.audio_record_view, this, true);
		minView = (TextView) findViewById(R.id.AudioRecord_MinView);
		secondsView = (TextView) findViewById(R.id.AudioRecord_SecondsView);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click only starts a recording when none is active. Stopping is left to
				// stopRecorder.
				if (recorder == null) {
					startRecorder();
				}
			}
		});
	}

	/**
	 * 显示录音时间（从00:00开始），autoStart时开始录音
	 */
	public void showRecord() {
		// Resets the counter and display to 00:00 before any recording starts.
		seconds = 0;
		showTime();
		if (autoStart) {
			startRecorder();
		}
	}

	private void startRecorder() {
		new File(saveDir).mkdirs();
		// The name has one-second resolution, so two recordings started in the same second in one
		// directory would get the same name.
		audioName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date())
				+ StaticUtil.DRAWACTIVITY_LUYIN_SUFFIX;
		try {
			// MediaRecorder requires this order: source, format, encoder, output file, prepare,
			// start. Any failure, such as a missing microphone permission, lands in the catch.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(new File(saveDir, audioName).getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// The fields are cleared so getAudioName reports no recording and a later click can
			// try again.
			recorder = null;
			audioName = null;
			Toast.makeText(getContext(), R.string.draw_addrecoed_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// The ticker starts only after a successful start, and its first tick comes one second
		// later.
		isstop = false;
		handler.postDelayed(ticker, 1000);
	}

	/**
	 * 停止录音
	 * @param keep true保留录好的文件，false删除
	 */
	public void stopRecorder(boolean keep) {
		// Set first so that a tick already running sees the stop.
		isstop = true;
		handler.removeCallbacks(ticker);
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时stop会失败
				keep = false;
			}
			// release runs even after a failed stop, so the recorder is always freed here.
			recorder.release();
			recorder = null;
			// When the file is kept, audioName stays set so getAudioName still names it.
			if (!keep && audioName != null) {
				new File(saveDir, audioName).delete();
				audioName = null;
			}
		}
	}

	public void setIsstop(boolean isstop) {
		this.isstop = isstop;
	}

	/**
	 * 录音文件名（在保存目录中），没有录音时为null
	 */
	public String getAudioName() {
		return audioName;
	}

	private void showTime() {
		// Minutes are not capped at two digits: 125 seconds shows "02" and "05", while 6000
		// seconds shows "100".
		String min = String.format(Locale.getDefault(), "%02d", seconds / 60);
		String sec = String.format(Locale.getDefault(), "%02d", seconds % 60);
		minView.setText(min);
		secondsView.setText(sec);
		if (listener != null) {
			listener.change(min + ":" + sec);
		}
	}

	public void addListener(addMyTextChange listener) {
		this.listener = listener;
	}

	public interface addMyTextChange {
		void change(String time);
	}
}
