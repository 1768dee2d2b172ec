package net.jalsavo.papyrus.basekit;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileUtils {
	/**
	 * A stream on the file, or null when it cannot be opened.
	 */
	public static InputStream getInputStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (Exception e) {
			return null;
		}
	}
}
