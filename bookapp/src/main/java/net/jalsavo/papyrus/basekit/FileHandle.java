package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * File handles in the manner of NSFileHandle.
 */
public class FileHandle {
	/**
	 * A stream that writes on after the bytes the file already has (a download goes on where it
	 * stopped). The file and its directory are made when missing; null when it cannot be opened.
	 */
	public static OutputStream getFileHandleForUpdatingAtPath(String path) {
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			return new FileOutputStream(file, true);
		} catch (Exception e) {
			return null;
		}
	}
}
