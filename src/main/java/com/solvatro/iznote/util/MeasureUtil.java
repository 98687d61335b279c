/*
 * Reads the display size to report screen metrics and to lock small screens into portrait.
 */
package com.solvatro.iznote.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import org.peltevia.utils.VersionUtil;

public class MeasureUtil {
	
	/**
	 * 获取当前屏幕的物理信息
	 * 
	 * @param context
	 * @return
	 */
	public static int[] getScreenSize(Context context){
		// Returns {widthPixels, heightPixels, densityDpi}, e.g. {720, 1280, 320}; the context must
		// be an Activity or the cast throws.
		int[] sizeInfo = new int[3];
		DisplayMetrics metric = new DisplayMetrics();  
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric);  
		int width = metric.widthPixels;     // 屏幕宽度（像素）  
		int height = metric.heightPixels;   // 屏幕高度（像素）  
		int density = metric.densityDpi;    // 屏幕密度dpi（120 / 160 / 240）  
		
		sizeInfo[0] = width;
		sizeInfo[1] = height;
		sizeInfo[2] = density;
		
		return sizeInfo;
	}
	
	/**
	 * 根据Activity大小，确定是否旋转屏幕
	 * @param context
	 * @param limit
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void rotationScreen(Activity context, int limit) {
		int screenH = 0;
		Display display = context.getWindow().getWindowManager().getDefaultDisplay();  
		// Where VersionUtil.hasJellyBeanMR2 is true the height comes from getSize, otherwise from
		// the older getHeight.
		if (VersionUtil.hasJellyBeanMR2()) {
			Point size = new Point();
			display.getSize(size);
			screenH = size.y;
		} else {
			screenH = display.getHeight();
		}
		
		// Heights at or above limit leave orientation alone; with limit 550, a 480-pixel-high
		// display is locked to portrait.
		if(screenH < limit){
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
