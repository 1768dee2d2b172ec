/*
 * Loads bitmaps from URIs away from the caller: each request is queued as an operation on the
 * loader's OperationQueue, and the decoded drawable is passed to the caller's RunBlock on the main
 * thread.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.InputStream;

public class BKImageLoader {
	private static BKImageLoader sSharedLoader = null;
	private OperationQueue mQueue = new OperationQueue();
	
	/**
	 * Creates the shared instance on the first call; later calls return that same instance.
	 */
	public static BKImageLoader getSharedLoader() {
		if (sSharedLoader == null) {
			sSharedLoader = new BKImageLoader();
		}
		return sSharedLoader;
	}
	
	public void loadImageAtURL(final Uri url, final RunBlock handler) {
		Runnable operation = new Runnable() {
			public void run() {
				final BitmapDrawable bitmap = loadDrawableAtURL(url);
				BaseKit.performBlockOnMainThread(new Runnable() {
					public void run() {
						handler.run(bitmap);
					}
				});
			}
		};
		mQueue.addOperation(operation);
	}
	
	/**
	 * Returns null when opening, decoding or wrapping throws; the stack trace is printed and the
	 * handler still receives null.
	 */
	private BitmapDrawable loadDrawableAtURL(Uri url) {
		BitmapDrawable bitmap = null;
		InputStream inputStream;
		try {
			inputStream = URLUtils.getInputStream(url);
			FlushedInputStream fis = new FlushedInputStream(inputStream);
			Bitmap b = BitmapFactory.decodeStream(fis);
			bitmap = new BitmapDrawable(BaseKit.getResources(), b);
			fis.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
