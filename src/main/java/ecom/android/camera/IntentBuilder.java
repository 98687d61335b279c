/*
 * Gathers the crop settings and writes them into an explicit Intent. The keys it uses are the ones
 * CropImage reads: data, "outputX", "outputY" and MediaStore.EXTRA_OUTPUT.
 */
package ecom.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 构造启动裁剪/选图界面的 Intent：输出尺寸 outputX x outputY，结果写到 saveUri（"output"），源图为 Intent 的 data
 */
public class IntentBuilder {
	private final int outputX, outputY;
	private final Uri saveUri;
	/**
	 * Stays 0 unless setOutlineColor is called.
	 */
	private int outlineColor;
	/**
	 * Stays null unless setSourceImage is called, and then the Intent has no data.
	 */
	private Uri sourceImage;

	public IntentBuilder(int outputX, int outputY, Uri saveUri) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	/** 裁剪框颜色 */
	public IntentBuilder setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
		return this;
	}

	public IntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	/**
	 * The fields are read when this is called, so later setter calls do not change an Intent that
	 * was already built.
	 */
	public Intent getIntent(Context context, Class<?> target) {
		Intent intent = new Intent(context, target);
		intent.setData(sourceImage);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		intent.putExtra("outlineColor", outlineColor);
		return intent;
	}
}
