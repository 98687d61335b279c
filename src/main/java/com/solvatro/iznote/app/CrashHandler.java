/*
 * A singleton that replaces the default uncaught-exception handler. On a crash it shows a toast
 * and builds a text report from the app version, Android release and model, package info as JSON,
 * the Build fields as JSON and the exception's message and stack frames. It appends the report to
 * a log file on external storage and kills the process after three seconds. init must run before
 * any crash, because handleException reads the context it stores. The previous handler is called
 * only when handleException returns false, which happens only for a null throwable.
 */
package com.solvatro.iznote.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	 
	public static final boolean DEBUG = true;
	
	private static final String CRASH_REPORTER_EXTENSION = ".log";
	public static final String AGR_LOG_DIRECOTORY = "iznote_log";

	public static final String TAG = "CrashHandler";
	
	private CrashHandler() {
	}

	/**
	 * The existing default handler is saved before this one replaces it, so it is still available
	 * to delegate to.
	 */
	public void init(Context ctx) {
		mContext = ctx;
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/* 单例模式 */
	private static CrashHandler instance;
	/**
	 * Synchronized so that two threads asking at the same moment share one instance.
	 */
	public static synchronized CrashHandler getInstance() {
		if(instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}
	
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	private Context mContext;

	
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		 
		// Whether the report was written here or the call was delegated, the thread then sleeps
		// three seconds and kills its own process.
		if (!handleException(ex) && mDefaultExceptionHandler != null) {
			 mDefaultExceptionHandler.uncaughtException(thread, ex);
		}
		try {
			// The pause gives the toast thread time to appear before the process ends.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Log.e("TAG", "Error:", e);
		}
		// 退出程序
        android.os.Process.killProcess(android.os.Process.myPid());
	}

	public boolean handleException(Throwable ex) {
		if(ex != null) {
			ex.printStackTrace();
		}
		if(ex == null) {
			return false;
		}

		// A toast needs a thread with a prepared Looper, so a new thread prepares one and loops;
		// loop keeps that thread alive until the process is killed.
		new Thread() {
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, "很抱歉,程序出现异常即将终止", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		// The report is built and written on the crashing thread before true is returned, so the
		// file exists before the delay and kill.
		String report=getCrashReport(mContext,ex);
		saveCrashInfoToFile(report);
		return true;
	}
	/**
	 * 收集程序崩溃的log信息
	 * @return 错误报告
	 */
	private String getCrashReport(Context context,Throwable ex)
	{
		PackageManager pManager = context.getPackageManager();
		StringBuffer exceptionStr = new StringBuffer();
		try
		{
			// If the package lookup fails, nothing has been appended yet, so the report comes back
			// empty.
			PackageInfo packageInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			exceptionStr.append("--->Version:" + packageInfo.versionName + "(" + packageInfo.versionCode + ")\n");
			exceptionStr.append("--->Android:" + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.MODEL +")\n");
			exceptionStr.append("--->System package Info:\n" + collectCrashDeviceInfo(context) + "\n");
			exceptionStr.append("--->System os Info:\n" + getMobileInfo() + "\n");
			exceptionStr.append("--->Exception:\n" + ex.getMessage() + "\n");
			exceptionStr.append("--->Exception stack:\n" + getTraceInfo(ex) + "\n");
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return exceptionStr.toString();
	}
	public static StringBuffer getTraceInfo(Throwable e){
		StringBuffer sbf = new StringBuffer();
		// When a cause exists, only the cause's frames are listed, and only one level deep; each
		// frame line repeats that throwable's toString.
		e = (e.getCause() == null ? e : e.getCause());
		StackTraceElement[] stacks = e.getStackTrace();
		for(int i = 0;i < stacks.length;i++){
			sbf.append("Class:" + stacks[i].getClassName() + ";\n"
					+ "method: " + stacks[i].getMethodName() + ";\n"
					+ "line: " + stacks[i].getLineNumber() + ";\n"
					+ "Exception: " + e.toString() + ".\n");
		}
		return sbf;
	}

	public String collectCrashDeviceInfo(Context ctx)
	{
		StringBuilder sb = new StringBuilder();
		
		 JSONObject activePackageJson=new JSONObject();
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A null versionName is written as "not set", and versionCode is written as a
				// string.
				final String versionName = pi.versionName == null ? "not set" : pi.versionName;
				final String versionCode = pi.versionCode + "";
				activePackageJson.put("versionName", versionName);
				activePackageJson.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error while collect package info", e);
		} catch (JSONException e) {
			Log.e("TAG", "Error while put json value", e);
		}

		sb.append("[Active Package]");
		sb.append(activePackageJson.toString());

		return sb.toString();
	}
	public String getMobileInfo() {
		JSONObject osJsonObject=new JSONObject();
		// Each declared Build field is read with a null receiver, which works for static fields;
		// any field that throws is logged and left out of the JSON.
		Field[] fields = Build.class.getDeclaredFields(); 
		for (Field field : fields) {  
			try {  
				field.setAccessible(true);   
				osJsonObject.put(field.getName(), String.valueOf(field.get(null)));  
			} 
			catch (Exception e) {  
				Log.e(TAG, "Error while collect crash info", e);  
			}  
		}  
		
	        return osJsonObject.toString();
		}
	
	/**
	 * 保存错误信息到文件中
	 * @param excpMessage
	 */
	private void saveCrashInfoToFile(String excpMessage)
	{
		
		FileWriter fwriter = null;
		PrintWriter pWriter = null;
		try {
			// The file name has minute precision, so crashes within the same minute land in one
			// file.
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
			Date curDate = new Date(System.currentTimeMillis());
			String date = format.format(curDate);
			String fileName = "crash-" + date + CRASH_REPORTER_EXTENSION;
			// When external storage is not mounted, nothing is written and the report is lost.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory().toString() + "/" + AGR_LOG_DIRECOTORY + "/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fileName =path + fileName;
				if (!fileName.equals("")) {
					File crashFile = new File(fileName);
					if (!crashFile.exists()) {
						crashFile.createNewFile();
					}
					// Opened in append mode, and each report starts with a separator line stamped
					// with a 12-hour time, since hh is used.
					fwriter = new FileWriter(crashFile, true);
					pWriter = new PrintWriter(fwriter);
					pWriter.println("<<----------------------" + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date())+ "---------------------->>");
					pWriter.println(excpMessage);
					pWriter.close();
					fwriter.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing report file...", e);
		}
		finally {
			// Runs after the explicit closes on success, so the writers may be closed a second
			// time; a repeated close of these writers has no effect.
			if (pWriter != null) {
				pWriter.close();
			}
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException e) {
					Log.e(TAG, "an error occured while finished writing report file then close io ...", e);
				}
			}
		}
	}


	
	
}
