/*
 * Loads bitmaps from, and saves them to, files in a given directory. The loaders and saveBmpToSd
 * URL-encode the picture name before joining it to the directory, so a picture saved by
 * saveBmpToSd is read back by passing the same raw name; saveBmpToSdcard uses the name as given.
 */
package com.solvatro.iznote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.peltevia.utils.Util;

public class ImageUtil {
	// 从SD卡获取图片资源
	public static Bitmap getBitmapFromSd(String path, String picname) {
		// inSampleSize 2 halves each side, so an 800x600 file decodes to 400x300, and RGB_565
		// keeps 2 bytes per pixel without alpha; null comes back on any failure.
		Bitmap bt = null;
		FileInputStream fis = null;
		try {
			// For example "my note.png" becomes "my+note.png".
			picname = URLEncoder.encode(picname, "UTF-8");
			String filepath = path + "/" + picname;
			fis = new FileInputStream(filepath);
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			opt.inInputShareable = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			
			bt = BitmapFactory.decodeStream(fis, null, opt);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			bt = null;
		} finally {
			Util.closeQuitely(fis);
		}
		return bt;
	}
	
	// 获取图片
	public static Bitmap getBitmap(String path, String picname) {
		// Full-size decode with default options; null if the file is absent or decoding fails.
		Bitmap bt = null;
		FileInputStream fis = null;
		try {
			picname = URLEncoder.encode(picname, "UTF-8");
			String filepath = path + "/" + picname;
			File f = new File(filepath);
			if (f.exists()) {
				fis = new FileInputStream(filepath);
				bt = BitmapFactory.decodeStream(fis);
			}
		} catch (Exception e) {
		} catch(OutOfMemoryError e){
		} finally {
			Util.closeQuitely(fis);
		}
		return bt;
	}

	// 将图片保存到SD卡
	public static synchronized String saveBmpToSd(Bitmap bitmap, String rootpath, String picname) {
		
		// Both savers are static synchronized, so they share the class lock and never write at the
		// same time.
		if (bitmap == null) {
			return "";
		}
		
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File rootpathbaseFile = new File(rootpath);
				if (!rootpathbaseFile.exists()) {
					rootpathbaseFile.mkdirs();
				}
				
				File f = new File(rootpath, URLEncoder.encode(picname, "UTF-8"));
				
				if (!f.exists()) {
					f.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(f);
				// Drawing over white turns transparent pixels white; PNG is lossless, so quality
				// 100 changes nothing.
				drawBg4Bitmap(Color.WHITE, bitmap).compress(Bitmap.CompressFormat.PNG, 100, fOut);
				
				fOut.close();
				
				return f.getPath();
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Fills a new bitmap of the same size and config with the color, then draws the original on
	 * top, leaving the original untouched.
	 */
	public static Bitmap drawBg4Bitmap(int color, Bitmap orginalImage) {  
	    Paint paint = new Paint();  
	    paint.setColor(color);  
	    Bitmap paintingBoard = Bitmap.createBitmap(orginalImage.getWidth(),  orginalImage.getHeight(), orginalImage.getConfig());  
	    Canvas canvas = new Canvas(paintingBoard);
	    canvas.drawRect(0, 0, orginalImage.getWidth(), orginalImage.getHeight(), paint);  
	    canvas.drawBitmap(orginalImage, 0,  0, paint);  
	    return paintingBoard;  
	}
	
	public static synchronized String saveBmpToSdcard(Bitmap bitmap, String rootpath, String picname) {
		
		if (bitmap == null) {
			return "";
		}
		
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File rootpathbaseFile = new File(rootpath);
				if (!rootpathbaseFile.exists()) {
					rootpathbaseFile.mkdirs();
				}
				
				File f = new File(rootpath, picname);
				
				if (!f.exists()) {
					f.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(f);
				
				// The format follows the last dot: ".jpg" or ".JPG" gives JPEG, anything else PNG;
				// a name with no dot makes substring throw, so an empty string is returned.
				String lastSuffix = picname.substring(picname.lastIndexOf("."),picname.length());
				if(lastSuffix.equals(".jpg")||lastSuffix.equals(".JPG")){
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				}else{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}
				fOut.close();
				
				return f.getPath();
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
