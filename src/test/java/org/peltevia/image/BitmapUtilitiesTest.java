/*
 * Checks the image helpers against real encoded JPEGs, with Robolectric's native graphics mode so
 * that decoding, scaling and pixel reads are real. photo() writes a 4:1 picture whose three colour
 * bands show which part of the image survived a resize or crop. near() rounds away JPEG noise
 * before colours are compared.
 */
package org.peltevia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvatro.iznote.util.GetSuoLueBitmap;
import com.solvatro.iznote.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 1600x400 photo: red left quarter, green middle half, blue right quarter. */
	private String photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.GREEN);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, 400, 400, p);
		p.setColor(Color.BLUE);
		c.drawRect(1200, 0, 1600, 400, p);
		File f = tmp.newFile("photo.jpg");
		FileOutputStream os = new FileOutputStream(f);
		// Quality 95 keeps the band colours close enough for near() to snap each one back to pure
		// red, green or blue.
		b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
		return f.getPath();
	}

	@Test
	public void fitKeepsTheWholePictureInsideAndCropFillsTheBox() throws Exception {
		String src = photo();
		String dst = new File(tmp.getRoot(), "image.jpg").getPath();

		// The insert-photo path: saved into the attachment, bitmap not kept.
		assertNull(BitmapUtilities.resizeBitmap(src, dst, 1000, 800, BitmapUtilities.ScalingLogic.FIT, true));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dst, o);
		// FIT into 1000x800 keeps the 4:1 ratio, so width is the limit: 1600 becomes 1000, and
		// height is 400×1000/1600 = 250.
		assertEquals(1000, o.outWidth);
		assertEquals(250, o.outHeight);

		// Fitting the 1000x250 file into 400x400 gives 400x100; red then spans x 0 to 100, so x=20
		// must read red.
		Bitmap fit = BitmapUtilities.resizeBitmap(dst, null, 400, 400, BitmapUtilities.ScalingLogic.FIT, false);
		assertEquals(400, fit.getWidth());
		assertEquals(100, fit.getHeight());
		assertEquals(Color.RED, near(fit.getPixel(20, 50)));

		// CROP keeps the centre: a 200x200 box of the 4:1 picture is all green.
		Bitmap crop = BitmapUtilities.resizeBitmap(src, null, 200, 200, BitmapUtilities.ScalingLogic.CROP, false);
		// Scaled to a height of 200, the picture is 800 wide with green at x 200 to 600; a centred
		// 200-wide box takes 300 to 500, so both edge pixels must be green.
		assertEquals(200, crop.getWidth());
		assertEquals(200, crop.getHeight());
		assertEquals(Color.GREEN, near(crop.getPixel(5, 100)));
		assertEquals(Color.GREEN, near(crop.getPixel(195, 100)));

		// A path with no file behind it is expected to give null rather than throw.
		assertNull(BitmapUtilities.resizeBitmap(new File(tmp.getRoot(), "none.jpg").getPath(), null, 10, 10,
				BitmapUtilities.ScalingLogic.FIT, false));
	}

	/** Rounds each channel of a JPEG pixel to 0 or 255. */
	static int near(int c) {
		// The threshold 127 splits each 0 to 255 channel at its midpoint.
		return Color.rgb(Color.red(c) > 127 ? 255 : 0, Color.green(c) > 127 ? 255 : 0, Color.blue(c) > 127 ? 255 : 0);
	}

	@Test
	public void loadingAPictureLeavesNoFileOpen() throws Exception {
		File f = new File(photo());
		// getBitmapFromSd is expected to return the photo at half width (800), and getBitmap at
		// full width (1600).
		assertEquals(800, ImageUtil.getBitmapFromSd(f.getParent(), f.getName()).getWidth());
		assertEquals(1600, ImageUtil.getBitmap(f.getParent(), f.getName()).getWidth());
		// Lists this process's open descriptors through Linux /proc; after both loads, none may
		// still resolve to the photo file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().equals(f.getCanonicalPath()));
		}
	}

	@Test
	public void aMissingPictureGivesNoThumbnail() {
		assertNull(GetSuoLueBitmap.changeBitmap(new File(tmp.getRoot(), "gone.jpg").getPath(), 60));
	}
}
