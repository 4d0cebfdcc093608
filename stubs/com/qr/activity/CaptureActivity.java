// Stand-in for the QR scan capture screen (the "zxing simplified" CaptureActivity; not a served
// library). There is no camera here: the frame is the picture file named by the intent extra
// "image_path". It is decoded with ZXing core and a found code's Result (with the frame) is handed
// to handleDecode, as the camera screen does after a successful scan.
package com.qr.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obdera.chinaacc.ebook.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	public static final String EXTRA_IMAGE_PATH = "image_path";

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String path = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		if (path == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				Bitmap frame = readFrame(path);
				if (frame == null) {
					return;
				}
				((ImageView) findViewById(R.id.capture_preview)).setImageBitmap(frame);
				Result result = decode(frame);
				if (result != null) {
					handleDecode(result, frame);
				}
			}
		});
	}

	/** The picture file as a bitmap (null when unreadable); read through a stream of our own. */
	private static Bitmap readFrame(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** Finds a code in the frame, or returns null when there is none. */
	protected Result decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		MultiFormatReader reader = new MultiFormatReader();
		try {
			return reader.decode(bitmap, hints);
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/** Called with the decoded code and the frame it was found in. */
	public void handleDecode(Result result, Bitmap barcode) {
	}
}
