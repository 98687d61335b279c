/*
 * Plays a splash animation while first-run setup and a launch report run on a worker thread, then
 * opens MainActivity. The worker seeds system notebooks on first launch, waits 500 ms, posts
 * RUN_ANIMATION to the main-thread handler and then sends the launch statistics. The handler then
 * slides each letter of "Loading" in and back out, with the shared count tracking how many letters
 * are shown. When count drops back to zero, MainActivity starts and this screen finishes, while
 * the background image keeps alternating between two fades.
 */
package com.solvatro.iznote.action;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.Device;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.net.URI;
import java.util.Map;

import org.peltevia.animation.SecretTextView;
import org.peltevia.animation.SimpleAnimationListener;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.utils.Util;

/**
 * 启动页
 * 
 */
public class SplashActivity extends Activity {

	protected static final int	NEXT_TEXTVIEW_ANIMATION	= 10;						// 下一组动画
	protected static final int	PREV_TEXTVIEW_ANIMATION	= 11;						// 上一组动画
	protected static final int	PREPARE_DATA_FINISH		= 12;
	protected static final int	RUN_ANIMATION			= 13;
	/**
	 * This is built during field initialization on the main thread, so the no-argument Handler
	 * uses the main looper and handleMessage runs on the UI thread.
	 */
	protected Handler			handler					= new Myhandler();	// 创建主消息回执对象
	private Animation			mFadeInScale;											// 差值动画集
	private Animation			mFadeOut;
	private LinearLayout		ll;
	private ImageView			iv;
	private final char[]		loading					= { 'L', 'o', 'a', 'd', 'i', 'n', 'g' };
	private SecretTextView		secretTextView;
	/**
	 * This is the number of letters whose slide-in has ended minus those whose slide-out has
	 * ended. It climbs to seven and falls back to zero.
	 */
	private int					count					= 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		secretTextView = (SecretTextView) findViewById(R.id.des);
		secretTextView.setmDuration(3 * 1000);
		secretTextView.setVisibility(View.INVISIBLE);
		secretTextView.setIsVisible(true);
		mFadeInScale = AnimationUtils.loadAnimation(this, R.anim.fade_in_scale);
		mFadeInScale.setDuration(6 * 1000);
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_scale);
		mFadeOut.setDuration(6 * 1000);

		iv = (ImageView) findViewById(R.id.imgBG);
		// Each fade's end listener starts the other fade, so the background image alternates
		// between the two.
		mFadeInScale.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				iv.startAnimation(mFadeOut);
			}
		});

		mFadeOut.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				iv.startAnimation(mFadeInScale);
			}
		});

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Satisfy-Regular.ttf");
		ll = (LinearLayout) findViewById(R.id.loading);
		// One invisible TextView per letter is added in order, so child index i of ll is letter i,
		// which the handler's arg1 relies on.
		for (int i = 0; i < loading.length; i++) {
			TextView tv = new TextView(this);
			tv.setText(String.valueOf(loading[i]));
			tv.setTypeface(tf, Typeface.NORMAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
			tv.setVisibility(View.INVISIBLE);
			tv.setTextColor(Color.WHITE);
			ll.addView(tv);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					if (CommonUtil.isFirstLoad(SplashActivity.this)) {
						initApp(SplashActivity.this);
					}
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// onDestroy clears the handler: a screen left during the pause posts nothing.
				Handler h = handler;
				if (h != null) {
					h.obtainMessage(RUN_ANIMATION).sendToTarget();
				}
				// This runs on the worker thread, keeping the network request off the UI thread,
				// and it runs only after the animation message is posted.
				postOpenStatis(SplashActivity.this);
			};
		}.start();
	}

	/**
	 * 发送打开首页统计信息
	 * 
	 * @param ctx
	 */
	private void postOpenStatis(Context ctx) {
		URI url = URI.create(HttpPaths.STAT_LAUNCH);
		Device dev = CommonUtil.getDevice(ctx);
		JSONObject jo = new JSONObject();
		JSONObject content = new JSONObject();
		// Only the device appid and identifier are sent, wrapped under a "device" key. A failure
		// is printed and ignored, so the splash flow continues.
		content.put("appid", dev.getAppid());
		content.put("identifier", dev.getIdentifier());
		jo.put("device", content);
		try {
			new SimpleFormUploader(url, jo.toJSONString()).doPost();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void runAnimation() {
		iv.startAnimation(mFadeInScale);
		secretTextView.setVisibility(View.VISIBLE);
		secretTextView.show();
		// Letter i's slide-in is queued i*50 ms later, so the seven letters start at 0, 50, ...
		// 300 ms from left to right.
		for (int i = 0; i < loading.length; i++) {
			Message msg = handler.obtainMessage(NEXT_TEXTVIEW_ANIMATION, i, 0);
			handler.sendMessageDelayed(msg, i * 50);
		}
	}

	/**
	 * 首次初始化应用
	 * 
	 * @param ctx
	 */
	private void initApp(Context ctx) {
		// The first-load flag is cleared before the inserts, so this setup is attempted once.
		CommonUtil.setIsFistLoad(ctx, false);
		CommonUtil.setAppID(ctx);
		Map<String, String> map = SysBookHelper.getSysBooks(ctx);
		// Each system book becomes one notebook row, keyed by the map key and titled by its value,
		// with order 0 and the unsynced state.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("bookid", entry.getKey());
			values.put("title", entry.getValue());
			values.put("type", StaticUtil.TYPE_SYSTEM);
			values.put("is_sync", StaticUtil.NOSYNC);
			values.put("icon", StaticUtil.DEFAULT_ICON);
			values.put("order_num", 0);
			values.put("createtime", DateUtil.getCurrentTime());
			values.put("updatetime", DateUtil.getCurrentTime());
			ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTEBOOK_URI, values);
		}
		// Notifying the notebook query URI lets any observer of it reload after the inserts.
		ctx.getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTEBOOK_URI, null);
	}

	/**
	 * 实现handler子类，处理动画队列消息
	 */
	public class Myhandler extends Handler {
		/**
		 * 按消息类型播放字母动画或进入主界面
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onDestroy clears the handler field: messages still queued then are dropped.
			if (null != msg && handler != null) {
				switch (msg.what) {
				case PREPARE_DATA_FINISH:
					startMainActivity();
					break;
				case PREV_TEXTVIEW_ANIMATION:
					Animation outAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_out_to_left);
					outAnim.setFillAfter(false);
					outAnim.setAnimationListener(new SimpleAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// When the last letter's slide-out ends, count reaches zero and the
							// main screen is opened.
							count--;
							if (count == 0) {
								handler.sendEmptyMessage(PREPARE_DATA_FINISH);
							} else {
								if ((count == 0)) {
									for (int i = 0; i < loading.length; i++) {
										Message msg = handler.obtainMessage(NEXT_TEXTVIEW_ANIMATION, i, 0);
										handler.sendMessageDelayed(msg, i * 50);
									}
								}
							}
						}
					});
					// arg1 is the letter index set when the message was built, so the matching
					// child view is animated.
					ll.getChildAt(msg.arg1).startAnimation(outAnim);
					break;
				case NEXT_TEXTVIEW_ANIMATION:
					Animation inAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_in_from_right);
					// The slide-in keeps its end transformation. The slide-out uses false, so its
					// end state is not held.
					inAnim.setFillAfter(true);
					inAnim.setAnimationListener(new SimpleAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							count++;
							// Once all seven letters have slid in, the slide-outs are queued. The
							// loop runs backwards, but each delay is still i*50 ms, so letter 0
							// leaves first.
							if (count == loading.length) {
								for (int i = loading.length - 1; i >= 0; i--) {
									Message msg = handler.obtainMessage(PREV_TEXTVIEW_ANIMATION, i, 0);
									handler.sendMessageDelayed(msg, i * 50);
								}
							}
						}
					});
					ll.getChildAt(msg.arg1).startAnimation(inAnim);
					break;
				case RUN_ANIMATION:
					runAnimation();
					break;
				}
			}
		}
	}

	/**
	 * 启动MainActivity
	 */
	private void startMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables are released from the three views before their references are dropped.
		Util.unbindDrawables(ll);
		Util.unbindDrawables(secretTextView);
		Util.unbindDrawables(iv);
		handler = null;
		ll = null;
		iv = null;
		secretTextView = null;
		System.gc();
	}
}
