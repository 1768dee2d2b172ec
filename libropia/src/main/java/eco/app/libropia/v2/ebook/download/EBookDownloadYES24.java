package eco.app.libropia.v2.ebook.download;

import android.app.Activity;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * YES24 e-book download with the member's e-book account. The DRM address (drmUrlInfo) gets the
 * account and the book id as parameters; the archive is unpacked into a new UUID folder of the
 * sdcard directory. The DRM step itself is EBookImageDrmYES24AsyncTask.
 */
public class EBookDownloadYES24 {

	private final Activity activity;
	private final String dirName;
	private final String userId;
	private final String userPw;
	private final String ebookId;
	private final String drmUrlInfo;

	public EBookDownloadYES24(Activity activity, String dirName, String userId, String userPw, String ebookId,
			String drmUrlInfo, String libName) {
		this.activity = activity;
		this.dirName = dirName;
		this.userId = userId;
		this.userPw = userPw;
		this.ebookId = ebookId;
		this.drmUrlInfo = drmUrlInfo;
	}


	/** @return the unpacked folder name, or null */
	public String epubFileDownload(EbookDownLoadAsyncTask asyncTask) {
		if (drmUrlInfo == null || drmUrlInfo.length() == 0) {
			return null;
		}
		String url = drmUrlInfo + (drmUrlInfo.indexOf('?') < 0 ? "?" : "&")
				+ "userId=" + LibropiaUtil.getEncodedStr(userId)
				+ "&userPw=" + LibropiaUtil.getEncodedStr(userPw)
				+ "&bookId=" + LibropiaUtil.getEncodedStr(ebookId);
		String sdcard = LibropiaUtil.getEpubRootPath(activity) + "/" + dirName;
		new File(sdcard).mkdirs();
		String uuid = UUID.randomUUID().toString();
		File zipFile = new File(sdcard, uuid + ".zip");
		try {
			if (!EBookDownloadOPMS.save(url, zipFile, asyncTask)) {
				return null;
			}
			return FileManager.unzip(activity, zipFile, sdcard, asyncTask, uuid);
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return null;
		} finally {
			zipFile.delete();
		}
	}
}
