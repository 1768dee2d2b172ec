package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * URL helpers in the manner of NSURL: file URLs from paths, parsing and query parameters.
 */
public class URLUtils {
	public static Uri getFileURLWithPath(String path) {
		return (path != null) ? Uri.fromFile(new java.io.File(path)) : null;
	}

	/**
	 * Null for a null string.
	 */
	public static Uri getURLWithString(String string) {
		return (string != null) ? Uri.parse(string) : null;
	}

	public static boolean isFileURL(Uri url) {
		return url != null && "file".equals(url.getScheme());
	}

	/**
	 * The extension of the URL's last path component, "" when there is none.
	 */
	public static String getPathExtension(Uri url) {
		String path = (url != null) ? url.getPath() : null;
		return (path != null) ? BKString.getPathExtension(path) : "";
	}

	/**
	 * The parameters of a query string, "a=1&b=2" giving {a:"1", b:"2"}, URL-decoded; an empty map
	 * for null.
	 */
	public static HashMap<String, Object> parseParams(String query) {
		return BKString.toParams(query);
	}

	/**
	 * Opens a file URL from disk and any other URL through its connection.
	 */
	public static InputStream getInputStream(Uri url) throws Exception {
		if (isFileURL(url)) {
			return new FileInputStream(url.getPath());
		}
		return new URL(url.toString()).openStream();
	}
}
