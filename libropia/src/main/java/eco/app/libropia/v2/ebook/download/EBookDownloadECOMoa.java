package eco.app.libropia.v2.ebook.download;

import android.app.Activity;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * ECO MOA e-book download. The first licence is the address of the licensed file; the licence
 * handed on to the DRM task (EBookImageDrmEcoMoaAsyncTask) is that same value once the file has
 * arrived. Returns the unpacked folder name, or null.
 */
public class EBookDownloadECOMoa {

	private String licenseInfo = null;

	public String getLicenseInfo() {
		return licenseInfo;
	}

	public String down(Activity activity, String firstLicense, EbookDownLoadAsyncTask asyncTask, String comcode) {
		licenseInfo = null;
		String sdcard = LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name);
		new File(sdcard).mkdirs();
		String uuid = UUID.randomUUID().toString();
		File zipFile = new File(sdcard, uuid + ".zip");
		try {
			if (!EBookDownloadOPMS.save(firstLicense, zipFile, asyncTask)) {
				return null;
			}
			String folder = FileManager.unzip(activity, zipFile, sdcard, asyncTask, uuid);
			if (folder != null) {
				licenseInfo = firstLicense;
			}
			return folder;
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return null;
		} finally {
			zipFile.delete();
		}
	}

	/** PDF books are unpacked into a hidden folder of the external files directory. */
	public String downPdf(Activity activity, String firstLicense, EbookDownLoadAsyncTask asyncTask, String comcode) {
		licenseInfo = null;
		File dir = activity.getExternalFilesDir(null);
		if (dir == null) {
			return null;
		}
		dir.mkdirs();
		String zipName = UUID.randomUUID().toString() + ".zip";
		File zipFile = new File(dir, zipName);
		if (!EBookDownloadOPMS.save(firstLicense, zipFile, asyncTask)) {
			zipFile.delete();
			return null;
		}
		try {
			String folder = FileManager.unzipPdf(activity, zipFile, zipName, asyncTask);
			if (folder != null) {
				licenseInfo = firstLicense;
			}
			return folder;
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return null;
		}
	}
}
