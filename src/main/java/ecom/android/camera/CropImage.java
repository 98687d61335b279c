/*
 * Reads the image size first, then decodes a power-of-two reduction of the image and centre-crops
 * it to the requested size. The same activity writes the JPEG result and finishes at once, so it
 * never shows a screen. Callers read the result code and the output Uri from the returned Intent.
 */
package ecom.android.camera;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

import org.peltevia.image.BitmapUtilities;
import org.peltevia.utils.Util;

/**
 * 把 Intent data 指向的图片居中裁剪、缩放到 outputX x outputY，以 JPEG 写到 "output" Uri，返回 RESULT_OK；
 * 读写失败时返回 RESULT_CANCELED。
 */
public class CropImage extends NoSearchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri source = intent.getData();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		ContentResolver cr = getContentResolver();
		InputStream in = null;
		OutputStream out = null;
		try {
			// Bounds first, then decode at the largest power-of-two reduction that still covers
			// the output size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = cr.openInputStream(source);
			BitmapFactory.decodeStream(in, null, options);
			// The bounds pass consumes the stream, so it is closed and a new stream is opened for
			// the real decode.
			Util.closeQuitely(in);
			options.inSampleSize = 1;
			// E.g. 4000x3000 to 400x300 doubles the sample size from 1 through 2 and 4 to 8, then
			// stops because 4000 / 16 = 250 is below 400; the decoded image is 500x375.
			while (options.outWidth / (options.inSampleSize * 2) >= outputX
					&& options.outHeight / (options.inSampleSize * 2) >= outputY) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = cr.openInputStream(source);
			Bitmap src = BitmapFactory.decodeStream(in, null, options);
			Bitmap cropped = BitmapUtilities.createScaledBitmap(src, outputX, outputY, BitmapUtilities.ScalingLogic.CROP);
			// The source bitmap is freed as soon as the cropped copy exists.
			src.recycle();
			out = cr.openOutputStream(output);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			cropped.recycle();
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			e.printStackTrace();
			// An image that fails to decode leaves src null, so the next call throws and ends up
			// here.
			setResult(RESULT_CANCELED);
		} finally {
			// At this point in holds the second stream, because the first was already closed.
			Util.closeQuitely(in, out);
		}
		// Runs on success and on failure.
		finish();
	}
}
