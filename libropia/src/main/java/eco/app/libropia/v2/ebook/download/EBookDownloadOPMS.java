/*
 * Fetches an e-book archive over HTTP into a UUID-named zip in the sdcard directory and has
 * FileManager unpack it. down drives the flow and save does the transfer, which the other download
 * classes in this package also call. save reports progress 0 to 79 to the given task. Once save
 * succeeds, the temporary zip is deleted whether unpacking succeeds, fails or throws.
 */
package eco.app.libropia.v2.ebook.download;

import android.app.Activity;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Downloads an OPMS (or Libropia) e-book archive into the sdcard directory and unpacks it into
 * a folder named by a new UUID (OPMS_MARKANY archives through the XSync helper). Returns that
 * folder name, or null on any failure.
 */
public class EBookDownloadOPMS {

	public String down(Activity activity, String strURL, EbookDownLoadAsyncTask asyncTask, String comcode) {
		if (strURL == null || strURL.length() == 0) {
			return null;
		}
		// Replaces the #UDID placeholder in the address with the device id before the request.
		if (strURL.contains("#UDID")) {
			strURL = strURL.replace("#UDID", LibropiaUtil.getOriginDeviceId(activity));
		}
		String sdcard = LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name);
		new File(sdcard).mkdirs();
		String uuid = UUID.randomUUID().toString();
		String zipName = uuid + ".zip";
		File zipFile = new File(sdcard, zipName);
		// A failed save deletes the partial zip here, because the finally below only covers the
		// unpack.
		if (!save(strURL, zipFile, asyncTask)) {
			zipFile.delete();
			return null;
		}
		try {
			// comcode is matched case-insensitively; a null comcode takes the plain unzip into the
			// UUID folder.
			if (comcode != null && comcode.equalsIgnoreCase("OPMS_MARKANY")) {
				return FileManager.unzipOpmsMarkAny(activity, zipFile, zipName, asyncTask);
			}
			return FileManager.unzip(activity, zipFile, sdcard, asyncTask, uuid);
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return null;
		} finally {
			zipFile.delete();
		}
	}

	/**
	 * Writes the body of strURL to target, reporting progress 0-79 to the task.
	 * @return true when the whole body was written
	 */
	static boolean save(String strURL, File target, EbookDownLoadAsyncTask asyncTask) {
		HttpURLConnection conn = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			conn = (HttpURLConnection) new URL(strURL).openConnection();
			conn.setConnectTimeout(GlobalVariable.EBOOK_TIMEOUT_CONNECTION);
			conn.setReadTimeout(GlobalVariable.EBOOK_TIMEOUT_SOCKET);
			// Any status other than 200 fails before the target file is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long fileSize = conn.getContentLength();
			// An unknown length falls back to 10 MB so progress still moves; a 20 MB body with no
			// length reaches the 79 cap halfway through.
			if (fileSize <= 0) {
				fileSize = 1024 * 1024 * 10;
			}
			input = conn.getInputStream();
			output = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			long total = 0;
			int count;
			while ((count = input.read(buf)) != -1) {
				output.write(buf, 0, count);
				total += count;
				if (asyncTask != null) {
					// Progress is 80 * bytes / size, capped at 79: 500,000 of 1,000,000 bytes
					// gives 40.
					asyncTask.onProgressUpdate((int) Math.min(79, 80 * total / fileSize));
				}
			}
			// An empty body counts as failure.
			return total > 0;
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return false;
		} finally {
			// Output is closed before input and the connection is closed last; a close error is
			// only logged and does not change the value already returned.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e) {
				LibropiaLog.show(e.getMessage());
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
