package kr.co.welletro.eco_epub3_module.Drm;

import android.os.AsyncTask;

/**
 * Base of the epub download tasks: the unpacking helpers report their progress (0-100) through
 * onProgressUpdate while the task runs.
 */
public abstract class EBookDownloadAsyncTask extends AsyncTask<String, Integer, String> {

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
