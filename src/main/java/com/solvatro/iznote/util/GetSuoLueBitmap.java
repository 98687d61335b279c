/*
 * Decodes image files into reduced bitmaps turned upright by the EXIF orientation that getDegree
 * reads. getBitmapByPath and getBitmapByWidthHeight first read only the image bounds to choose an
 * inSampleSize, then decode and rotate through Bitmap.createBitmap. They catch failures and return
 * whatever bitmap was reached, possibly null. changeBitmap instead decodes at full size, saves the
 * rotated image under the source's own directory and file name through ImageUtil, then decodes
 * that path again with a sample size.
 */
package com.solvatro.iznote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class GetSuoLueBitmap {
	/**
	 * width is the target width in pixels; the height follows the source's aspect ratio.
	 */
	public static Bitmap getBitmapByPath(String path, int width) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		int degree = getDegree(path);
		Bitmap bt = null;
		BitmapFactory.Options outOptions = null;
		try {
			outOptions = new BitmapFactory.Options();
			outOptions.inJustDecodeBounds = true;
			outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(path, outOptions);
			// 根据目标宽度设置采样率
			int height_bt = outOptions.outHeight;
			int width_bt = outOptions.outWidth;
			// Example: a 4000x3000 image with width 800 gives nowheight 600, w_s 5 and h_s 5, so
			// inSampleSize is 5, which the decoder rounds down to 4 for 1000x750. A source
			// narrower than width gives 0, which the decoder treats as 1. Width 0 throws
			// ArithmeticException, caught below.
			int nowheight = width * height_bt / width_bt;
			outOptions.outWidth = width;
			outOptions.outHeight = nowheight;
			int w_s = width_bt / width;
			int h_s = height_bt / nowheight;

			w_s = w_s > h_s ? w_s : h_s;
			
			outOptions.inSampleSize = w_s;

			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);

			bt = BitmapFactory.decodeFile(path, outOptions);
			// The decode has just refilled outWidth and outHeight with the decoded size, so the
			// whole bitmap is rotated.
			bt = Bitmap.createBitmap(bt, 0, 0, outOptions.outWidth,
					outOptions.outHeight, matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bt;
	}

	public static Bitmap getBitmapByWidthHeight(String localImagePath,
			int width, int height) {
		if (TextUtils.isEmpty(localImagePath)) {
			return null;
		}
		Bitmap bt = null;
		int degree = getDegree(localImagePath);
		try {
			BitmapFactory.Options outOptions = new BitmapFactory.Options();
			outOptions.inJustDecodeBounds = true;
			outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(localImagePath, outOptions);
			int size = 1;
			// At 90 or 270 degrees the stored image lies sideways, so its width is compared with
			// the target height and its height with the target width.
			if (degree == 90 || degree == 270) {
				// Example: a 4000x3000 image in an 800x600 box at 0 degrees raises size to 5,
				// since 4000/5 is 800 and 3000/5 is 600. The decoder rounds that to 4, giving
				// 1000x750. size stays 1 if the source is already within the box.
				while (outOptions.outWidth / (size + 1) >= height
						&& outOptions.outHeight / (size + 1) >= width) {
					size++;
				}
			} else {
				while (outOptions.outWidth / (size + 1) >= width
						&& outOptions.outHeight / (size + 1) >= height) {
					size++;
				}
			}
			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			outOptions.inSampleSize = size;
			bt = BitmapFactory.decodeFile(localImagePath, outOptions);
			// The targets are swapped so that the ratios below compare them with the
			// still-unrotated decoded bitmap.
			if (degree == 90 || degree == 270) {
				int swap = 0;
				swap = width;
				width = height;
				height = swap;
			}
			float sw = (float) width / bt.getWidth();
			float sh = (float) height / bt.getHeight();
			// max holds the smaller ratio so the whole image fits inside the box. In the example,
			// both ratios are 0.8, so 1000x750 becomes 800x600, and a small source is enlarged.
			float max = sw > sh ? sh : sw;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			matrix.postScale(max, max);
			bt = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(),
					matrix, true);
		} catch (Throwable t) {
			// ignore on exception.
			t.printStackTrace();
		}
		return bt;
	}

	public static int getDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Any other orientation, including the mirrored ones, leaves degree at 0, as does an
			// IOException while reading EXIF.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return degree;
	}
	
	public static Bitmap changeBitmap(String path, int width) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		int degree = getDegree(path);
		BitmapFactory.Options outOptions = new BitmapFactory.Options();
		outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		outOptions.inJustDecodeBounds = false;
		outOptions.inPurgeable = true;
		outOptions.inInputShareable = true;
		outOptions.inSampleSize = 1;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		
		// This first decode is at full size, with inSampleSize 1.
		Bitmap bt = BitmapFactory.decodeFile(path, outOptions);
		if (bt == null) {
			return null;
		}
		bt = Bitmap.createBitmap(bt, 0, 0, outOptions.outWidth,
				outOptions.outHeight, matrix, true);
		File f = new File(path);
		// The rotated full-size bitmap is saved with the source's own directory and file name.
		ImageUtil.saveBmpToSdcard(bt, f.getParent(), f.getName());
		
		// outOptions now carries the full decode's size before rotation. Example: 3000x2000 with
		// width 750 gives nowheight 500, w_s 4 and h_s 4.
		int height_bt = outOptions.outHeight;
		int width_bt = outOptions.outWidth;
		int nowheight = width * height_bt / width_bt;
		int w_s = width_bt / width;
		int h_s = height_bt / nowheight;

		w_s = w_s > h_s ? w_s : h_s;

		outOptions.inSampleSize = w_s;
		
		
		// This re-reads path, now holding the saved image, at the new sample size; it is not
		// rotated again.
		bt = BitmapFactory.decodeFile(path, outOptions);
		
		return bt;
	}
}
