package org.peltevia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.peltevia.utils.Util;

/**
 * 图片缩放：FIT 保持比例放进 dstWidth x dstHeight 之内，CROP 保持比例铺满后居中裁成 dstWidth x dstHeight
 */
public class BitmapUtilities {

	public enum ScalingLogic {
		FIT, CROP
	}

	private static final int JPEG_QUALITY = 90;

	/**
	 * Decodes srcPath scaled by logic, writes it to dstPath as JPEG when dstPath is not null, and
	 * returns it. With recycle the bitmap is freed once saved and null is returned. Returns null
	 * when srcPath cannot be decoded.
	 */
	public static Bitmap resizeBitmap(String srcPath, String dstPath, int dstWidth, int dstHeight,
			ScalingLogic logic, boolean recycle) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Decode at the largest power-of-two reduction that still leaves the scale to the target at
		// or below 1. For example, 4000x3000 to FIT 1000x800 decodes at 1/4.
		float sx = (float) dstWidth / options.outWidth, sy = (float) dstHeight / options.outHeight;
		float scale = logic == ScalingLogic.FIT ? Math.min(sx, sy) : Math.max(sx, sy);
		int sample = 1;
		while (sample * 2 * scale <= 1) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap unscaled = BitmapFactory.decodeFile(srcPath, options);
		if (unscaled == null) {
			return null;
		}
		Bitmap bitmap = createScaledBitmap(unscaled, dstWidth, dstHeight, logic);
		if (bitmap != unscaled) {
			unscaled.recycle();
		}
		if (dstPath != null) {
			OutputStream os = null;
			try {
				os = new FileOutputStream(dstPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Util.closeQuitely(os);
			}
		}
		if (recycle) {
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}

	/**
	 * Draws the part of src that logic keeps into a new bitmap of the scaled size.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int w = src.getWidth(), h = src.getHeight();
		Rect srcRect = new Rect(0, 0, w, h);
		if (logic == ScalingLogic.CROP) {
			// Keep the centre part that has the target's aspect ratio.
			if ((float) w / h > (float) dstWidth / dstHeight) {
				int cw = Math.round((float) h * dstWidth / dstHeight);
				srcRect.set((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
			} else {
				int ch = Math.round((float) w * dstHeight / dstWidth);
				srcRect.set(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
			}
		}
		Rect dst = dstRect(w, h, dstWidth, dstHeight, logic);
		Bitmap bitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(src, srcRect, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return bitmap;
	}

	private static Rect dstRect(int w, int h, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (logic == ScalingLogic.FIT) {
			if ((float) w / h > (float) dstWidth / dstHeight) {
				return new Rect(0, 0, dstWidth, Math.max(1, Math.round((float) dstWidth * h / w)));
			}
			return new Rect(0, 0, Math.max(1, Math.round((float) dstHeight * w / h)), dstHeight);
		}
		return new Rect(0, 0, dstWidth, dstHeight);
	}
}
