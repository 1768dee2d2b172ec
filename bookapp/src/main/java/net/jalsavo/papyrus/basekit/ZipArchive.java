package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archives.
 */
public class ZipArchive {
	/**
	 * Unpacks every entry of the archive under the destination directory, over files already
	 * there. Entries that would land outside the destination are skipped. False on failure.
	 */
	public static boolean unzipFileAtPath(String path, String destination) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return unzipStream(in, destination);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean unzipStream(InputStream in, String destination) throws Exception {
		File root = new File(destination);
		root.mkdirs();
		String rootPath = root.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[32768];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(root, entry.getName());
			if (!file.getCanonicalPath().startsWith(rootPath)) {
				continue;
			}
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				int n;
				while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		}
		return true;
	}
}
