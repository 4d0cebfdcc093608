/*
 * Crops a picture for use as an avatar. initViews decodes the picture, cuts out the centred
 * square, scales it to SIZE and shows it; onClick then either returns it or cancels. Everything
 * rests on the cropped field set in initViews, and if decoding fails the screen cancels and closes
 * before any button is used.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.R;

import java.io.InputStream;

/**
 * 头像裁剪：读入拍照文件（extra path, type=camera）或相册图片（data Uri, type=local），
 * 取中间的正方形缩为头像大小，以 extra "data" 的 Bitmap 返回。
 */
public class CropAct extends AppBaseActivity {

	/**
	 * Side of the returned bitmap in pixels; the square is always scaled to SIZE by SIZE, whether
	 * up or down.
	 */
	private static final int SIZE = 200;
	private Bitmap cropped;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_crop);
	}

	@Override
	protected void initViews() {
		Bitmap source = null;
		try {
			Intent intent = getIntent();
			// Any type other than "camera", including none, reads the picture from the intent's
			// data Uri.
			if ("camera".equals(intent.getStringExtra("type"))) {
				source = BitmapFactory.decodeFile(intent.getStringExtra("path"));
			} else {
				Uri uri = intent.getData();
				InputStream in = getContentResolver().openInputStream(uri);
				source = BitmapFactory.decodeStream(in);
				// Any exception while opening or decoding lands in the catch below, with source
				// still null.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Decoding failures and exceptions both end here: the caller gets RESULT_CANCELED and no
		// view is filled.
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Centre crop. Example: a 400 by 300 picture gives side 300 with offsets x 50 and y 0.
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
				(source.getHeight() - side) / 2, side, side);
		// Passing true filters while scaling, which smooths the result.
		cropped = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.crop_ok).setOnClickListener(this);
		findViewById(R.id.crop_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button with a cropped bitmap returns RESULT_OK; every other click cancels.
		if (v.getId() == R.id.crop_ok && cropped != null) {
			Intent data = new Intent();
			data.putExtra("data", cropped);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
