/*
 * The surface callbacks drive the camera. surfaceCreated opens it and starts the preview with this
 * activity as the frame callback, and onResume reopens it when the surface already exists. onPause
 * and surfaceDestroyed release it. Each preview frame goes to decode until finishedScan is set.
 */
package kr.co.obrinex.common.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import eco.app.libropia.v2.common.util.LibropiaLog;

/**
 * Barcode scanner: shows the camera preview and decodes its frames with zxing. The first code
 * read is returned with RESULT_OK in SCAN_RESULT (and its format in SCAN_RESULT_FORMAT); a
 * pageLink extra given by the caller is handed back unchanged. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	/**
	 * This flag drops frames already queued when a code is found, so the result is set and finish
	 * is called only once.
	 */
	private boolean finishedScan = false;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		// The default result, so leaving without a scan, including after a camera failure, returns
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none; in that case no preview starts.
			camera = Camera.open();
			if (camera == null) {
				return;
			}
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// A failure during setup is logged and the camera is released so it is not left open.
			LibropiaLog.show(e.getMessage());
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause the surface may survive, and then surfaceCreated is not called again, so
		// onResume reopens the camera itself.
		if (camera == null && surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
			surfaceCreated(surfaceHolder);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (finishedScan || data == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result result = decode(data, size.width, size.height);
		if (result != null) {
			handleDecode(result.getText(), result.getBarcodeFormat().toString());
		}
	}

	/** Decodes one NV21 preview frame; null when no code is found. */
	private Result decode(byte[] data, int width, int height) {
		// The whole frame is the crop area, unmirrored; only the luminance bytes at the start of
		// the NV21 buffer are used.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private void handleDecode(String text, String format) {
		finishedScan = true;
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", text);
		intent.putExtra("SCAN_RESULT_FORMAT", format);
		if (getIntent().hasExtra("pageLink")) {
			intent.putExtra("pageLink", getIntent().getStringExtra("pageLink"));
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The frame callback is cleared before stopping, so no frame reaches onPreviewFrame
			// for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
