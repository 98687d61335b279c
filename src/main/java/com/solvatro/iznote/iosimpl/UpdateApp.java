/*
 * Checks a remote version list, asks the user in a dialog whether to update, downloads the APK
 * with progress shown in a notification, and offers installation once the file is verified.
 * startUpdate runs CheckVersionTask, whose background call to getUpdateURL stores apkUrl and
 * newVersion in fields. Its onPostExecute shows a TextViewDialog wired to handler. A message with
 * what 11 from that dialog runs UpdateTask, which reads apkUrl. isAutoUpdate decides whether the
 * saved "ignore this version" preference is consulted and which dialogs appear. Each AsyncTask
 * instance may run only once, so startUpdate and the confirm message can each be used once per
 * UpdateApp.
 */
package com.solvatro.iznote.iosimpl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.peltevia.http.SimpleDownloader;

public class UpdateApp {

	private static final String UPDATE_URL = HttpPaths.VERSION_URL;

	private Context ctx;

	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * Every update uses this one id, so each progress or result notice replaces the previous one.
	 */
	private static final int notifyId = 102;
	private CheckVersionTask checkVersionTask;
	private UpdateTask task;
	private String apkUrl;

	private boolean isAutoUpdate = false;
	private SharedPreferences sp;
	private int newVersion;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * UpdateApp has to be created on a thread with a looper, such as the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 11: confirm message sent by the dialog
			if (msg.what == 11) {
				task.execute("");
			}
		}

	};

	public UpdateApp(Context ctx) {
		this.ctx = ctx;
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(ctx);
		mBuilder.setWhen(System.currentTimeMillis())
				.setContentIntent(getDefalutIntent(ctx, 0)).setOngoing(false)
				.setSmallIcon(R.drawable.ic_launcher);
		checkVersionTask = new CheckVersionTask();
		task = new UpdateTask();
		sp = ctx.getSharedPreferences(
				ctx.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
	}
	
	/**
	 * Same setup as the one-argument constructor, except that isAutoUpdate is set.
	 */
	public UpdateApp(Context ctx,boolean isAutoUpdate) {
		this.ctx = ctx;
		this.isAutoUpdate = isAutoUpdate;
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(ctx);
		mBuilder.setWhen(System.currentTimeMillis())
				.setContentIntent(getDefalutIntent(ctx, 0)).setOngoing(false)
				.setSmallIcon(R.drawable.ic_launcher);
		checkVersionTask = new CheckVersionTask();
		task = new UpdateTask();
		sp = ctx.getSharedPreferences(
				ctx.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
	}


	public void startUpdate() {
		checkVersionTask.execute("");
	}

	public boolean isFinished() {
		// True as soon as either task reaches FINISHED, so it is true once the version check ends,
		// even if no download follows.
		return (checkVersionTask.getStatus() == AsyncTask.Status.FINISHED)
				|| (task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Gives the notification a content intent built from an empty Intent before any download
	 * result replaces it.
	 */
	private PendingIntent getDefalutIntent(Context ctx, int flags) {
		return PendingIntent.getActivity(ctx, 1,
				new Intent(), flags);
	}

	private class UpdateTask extends AsyncTask<String, Integer, Integer> {
		private int maxLength = 0;
		/**
		 * The path is computed when UpdateTask is built, which happens in the UpdateApp
		 * constructor.
		 */
		private final String apk = ctx.getExternalCacheDir()+File.separator+"IZNote.apk";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBuilder.setContentTitle("检测新版本").setContentText("进度:")
					.setTicker("开始下载");
			mNotificationManager.notify(notifyId, mBuilder.build());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				// The value is held as a float so the division is not integer division: 500000 of
				// a maxLength of 2000000 shows "25.00 %".
				float progress = values[0];
				mBuilder.setContentTitle("APK下载中...")
						.setContentText(
								String.format(
										"进度: %.2f %%",
										progress
												/ maxLength * 100))
						.setProgress(maxLength, values[0], false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mNotificationManager.notify(notifyId, mBuilder.build());
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// return 1:升级成功 0:当前为最新版 -1：出错
			if (result == 1) {
				mBuilder.setAutoCancel(true).setProgress(0, 0, false)
						.setContentTitle("下载完成").setContentText("点击安装")
						.setDefaults(Notification.DEFAULT_VIBRATE)
						.setTicker("下载完成！");
				// The installer intent opens the downloaded file with the package-archive MIME
				// type; wrapping it as the content intent makes a tap on the finished notification
				// start installation.
				Intent apkIntent = new Intent();
				apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				apkIntent.setAction(Intent.ACTION_VIEW);
				Uri uri=Uri.fromFile(new File(apk));
				apkIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				PendingIntent contextIntent = PendingIntent.getActivity(ctx, 0,
						apkIntent, 0);
				mBuilder.setContentIntent(contextIntent);
			} else if (result == -1) {
				mBuilder.setAutoCancel(true).setProgress(0, 0, false)
						.setContentTitle("下载失败！").setContentText("下载失败！")
						.setTicker("下载失败！");

			} else if (result == 0) {
				mBuilder.setAutoCancel(true).setProgress(0, 0, false)
						.setContentTitle("升级完成！").setContentText("当前已经为最新版本！")
						.setTicker("升级完成！");
				Toast.makeText(ctx, "当前已经为最新版本！",
						Toast.LENGTH_SHORT).show();
			}

			mNotificationManager.notify(notifyId, mBuilder.build());
		}

		@Override
		protected Integer doInBackground(String... params) {
			// An empty apkUrl means no update was found, which leads to result 0 and the "already
			// latest" notice.
			if (!TextUtils.isEmpty(apkUrl)) {
				boolean downSuccess = false;
				OutputStream os = null;
				try {
					os = new FileOutputStream(apk);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return -1;
				}
					// The callbacks run on the download thread; publishProgress passes each byte
					// count to onProgressUpdate on the UI thread, and maxLength becomes the
					// progress bar's maximum.
					downSuccess = SimpleDownloader.downloadUrlToStream(apkUrl,
							os, new SimpleDownloader.DownloadProgress() {
								@Override
								public void onGetLenth(long contentLenth) {
									maxLength = Long.valueOf(contentLenth).intValue();
								}

								@Override
								public void curDownLenth(long downLenth) {
									publishProgress(Long.valueOf(downLenth)
											.intValue());
								}
							});
				// Result 1 needs both a completed download and a package name and signature match
				// with the installed app; anything else is reported as a failure.
				return downSuccess && isSignedAsInstalled(apk) ? 1 : -1;
			} else {
				return 0;// 当前版本为最新版
			}
		}
	}

	private class CheckVersionTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// apkUrl is written here on the background thread and read later by UpdateTask once
			// the user confirms.
			apkUrl = getUpdateURL();
			return apkUrl != null ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				TextViewDialog haveNewVersionDialog;
				if (isAutoUpdate) {
					haveNewVersionDialog = new TextViewDialog(ctx,
							ctx.getString(R.string.tips), "检测到最新版本，是否更新?", handler);
				} else {
					haveNewVersionDialog = new TextViewDialog(ctx,
							ctx.getString(R.string.tips), "检测到最新版本，是否更新?", handler,
							true, false, true);
					// Without isAutoUpdate, the dialog uses the extra constructor flags and its
					// check callback records or clears an ignored version for getUpdateURL to
					// read.
					haveNewVersionDialog
							.addTextViewDialogListener(new TextViewDialog.TextViewDialogListener() {
								@Override
								public String onCheck(boolean flag) {
									// 设置版本忽略 保存版本号，当设置时比较，相同则不提示，否则提示
									if (flag) {
										// Checked: ISNEWVERSION is set to false and newVersion is
										// saved as the ignored code. Unchecked: both keys are
										// removed, so later checks prompt again.
										sp.edit()
												.putBoolean(
														StaticUtil.SETTINGS_ISNEWVERSION,
														false).commit();
										sp.edit().putInt(StaticUtil.SETTINGS_NEWVERSION,newVersion).commit();
									} else {
										sp.edit()
												.remove(StaticUtil.SETTINGS_ISNEWVERSION)
												.commit();
										sp.edit().remove(StaticUtil.SETTINGS_NEWVERSION).commit();
									}
									return null;
								}
							});
				}
				haveNewVersionDialog.showDialog();
			} else {
				// A "no new version" dialog appears only when isAutoUpdate is true; otherwise
				// nothing is shown.
				if(isAutoUpdate){
					TextViewDialog noNewVersionDialog = new TextViewDialog(ctx,
							ctx.getString(R.string.tips), "当前已经是最新版本！", null);
							noNewVersionDialog.showDialog();
				}
			}
		}
	}

	/**
	 * Returns a URL only when the first entry of "datalist" has a versionCode above the installed
	 * one and, when isAutoUpdate is false, that code is not the ignored one. Example: installed 5,
	 * remote 7, ISNEWVERSION false with ignored 7 gives null, while ignored 6 gives the URL. A
	 * failed download or any parse error returns null.
	 */
	private String getUpdateURL() {
		// 获取当前版本号，若URL版本号大于当前版本则更新
		StringBuilder result = new StringBuilder();
		Boolean success = SimpleDownloader.downloadUrlToStringBuilder(
				UPDATE_URL, result);
		if (success) {
			try {
				JSONObject jobj = JSON.parseObject(result.toString());
				JSONArray versionInfos = jobj.getJSONArray("datalist");
				jobj = versionInfos.getJSONObject(0);
				String versionName = jobj.getString("versionName");
				int versionCode = jobj.getIntValue("versionCode");
				// Stored before the comparison so the dialog's check callback can save this code
				// as the ignored version.
				newVersion = versionCode;
				String url = jobj.getString("url");
				int curVerCode = getVersionCode(ctx);
				if (curVerCode < versionCode ){
					// 用户不进行设置
					if(isAutoUpdate){
						return url;	
					}else{
						boolean isNewVersion = sp.getBoolean(StaticUtil.SETTINGS_ISNEWVERSION, true);
						if(!isNewVersion){
							// 当前忽略新版本
							int ignoredVersion = sp.getInt(StaticUtil.SETTINGS_NEWVERSION, 1);
							if(ignoredVersion == versionCode){
								// 不更新
								url = null;
							}
						}
						return url;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns false when the archive cannot be read, names another package or has no signatures;
	 * otherwise the installed and archive signature arrays are compared element by element, in
	 * order.
	 */
	private boolean isSignedAsInstalled(String archivePath) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || !ctx.getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private int getVersionCode(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		// If the app's own package info cannot be read, Integer.MAX_VALUE stays, so no remote
		// versionCode counts as newer and no update is offered.
		int versionCode = Integer.MAX_VALUE;
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

}
