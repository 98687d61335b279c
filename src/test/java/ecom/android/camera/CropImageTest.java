package ecom.android.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The head-image path: a 900x300 picture cropped to 600x600 into head.jpg. */
	@Test
	public void cropWritesTheSquareJpegToTheOutputUri() throws Exception {
		Bitmap b = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		File src = tmp.newFile("src.jpg");
		FileOutputStream os = new FileOutputStream(src);
		b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
		File head = new File(tmp.getRoot(), "head.jpg");

		IntentBuilder builder = new IntentBuilder(600, 600, Uri.fromFile(head));
		builder.setOutlineColor(0XFF03A9F4);
		builder.setSourceImage(Uri.fromFile(src));
		Activity crop = Robolectric.buildActivity(CropImage.class,
				builder.getIntent(RuntimeEnvironment.getApplication(), CropImage.class)).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap out = BitmapFactory.decodeFile(head.getPath());
		assertEquals(600, out.getWidth());
		assertEquals(600, out.getHeight());
		int pixel = out.getPixel(300, 300);
		assertEquals(true, Color.blue(pixel) > 200 && Color.red(pixel) < 50);
		assertEquals(true, crop.isFinishing());
	}
}
