/*
 * Lets the user take a photo with the camera or pick an existing image, with both ending up as
 * tmp.jpg in the external cache directory. The camera writes straight to that file, while a picked
 * image is resolved to a file path and copied over it. On an OK result the Activity returns the
 * file path under "saveUri" when cropImage is false and the file exists, and then finishes.
 */
package ecom.android.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import org.peltevia.file.FileUtil;
import org.peltevia.library.R;

public class SelectPictureActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = SelectPictureActivity.class
			.getSimpleName();
	private boolean cropImage;
	private static final int GET_IMAGE_VIA_CAMERA = 100;
	private static final int GET_IMAGE_VIA_FILE = 101;
	/**
	 * A single fixed file name, so each new picture overwrites the previous one.
	 */
	private static final String TMP_FILENAME = "tmp.jpg";
	private File tmpPath;
	private Uri saveUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		cropImage = intent.getBooleanExtra("cropImage", false);
		saveUri = intent.getParcelableExtra("output");
		tmpPath = new File(getExternalCacheDir(), TMP_FILENAME);
		tmpPath.exists();
		setTitle(R.string.insertImage);
		setContentView(R.layout.select_picture);
		findViewById(R.id.takeImage).setOnClickListener(this);
		findViewById(R.id.selectImage).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.takeImage) {

			// The camera is offered only when external storage is mounted, since the picture is
			// written to the external cache directory.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera write its image directly to tmpPath, so the
					// camera branch of onActivityResult has nothing to do.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tmpPath));
					startActivityForResult(intent, GET_IMAGE_VIA_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.noCamera, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.noSDCard, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.selectImage) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, GET_IMAGE_VIA_FILE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or photo leaves this Activity open so the user can choose again.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case GET_IMAGE_VIA_CAMERA:
				break;
			case GET_IMAGE_VIA_FILE:
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				// Resolves the content Uri to a file path through the DATA column, then copies
				// that file over tmp.jpg. Without a path, or when the copy fails, tmp.jpg is
				// removed, so an earlier picture is not returned.
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String imgPath = cursor.getString(column_index);
				if (imgPath == null || !FileUtil.copyFile(imgPath, tmpPath.toString())) {
					tmpPath.delete();
				}
				break;
			}
			// A result is set only when tmp.jpg exists; otherwise, or when cropImage is true,
			// finish runs without a result and the caller gets Activity's default RESULT_CANCELED.
			if (!cropImage) {
				if (tmpPath.exists()) {
					Intent intent = new Intent();
					intent.putExtra("saveUri", tmpPath.toString());
					setResult(RESULT_OK, intent);
				}
			}
			this.finish();
		}
	}
}
