/*
 * Puts a bitmap from a URL into an ImageView, serving repeats from a process-wide memory cache and
 * fetching misses over HTTP on an AsyncTask. download tags the view with its URL first, and the
 * task applies its result only if the tag still matches, so a view reused for another URL is not
 * given the older image. The cache is shared by all calls and filled only by successful decodes.
 */
package kr.co.obrinex.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;

/**
 * Loads an image from a URL into an ImageView in the background, with an in-memory cache.
 * A recycled list row only gets the image of the URL it last asked for.
 */
public class ImageDownloader {

	/**
	 * Capacity is counted in bytes because sizeOf returns pixel memory, e.g. a 100x100 ARGB_8888
	 * bitmap has 400-byte rows and costs 40,000 of the 4 MiB.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public static void download(String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// Set even for an empty URL, so a task still running for the view's earlier URL will no
		// longer match and will not overwrite it.
		imageView.setTag(url);
		if (url == null || url.trim().length() == 0) {
			return;
		}
		Bitmap cached = CACHE.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		new BitmapDownloaderTask(imageView).execute(url);
	}

	private static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept for onPostExecute, which compares it with the view's tag on the UI thread.
			url = params[0];
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(GlobalVariable.TIMEOUT_CONNECTION);
				conn.setReadTimeout(GlobalVariable.TIMEOUT_SOCKET);
				// Any status other than 200 gives null, and the view keeps whatever it showed.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					CACHE.put(url, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				LibropiaLog.show(e.getMessage());
				return null;
			} catch (RuntimeException e) {
				LibropiaLog.show(e.getMessage());
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
