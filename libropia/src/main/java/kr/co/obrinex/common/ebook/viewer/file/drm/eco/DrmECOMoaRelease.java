package kr.co.obrinex.common.ebook.viewer.file.drm.eco;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * ECO MOA DRM step after a download. Plain stand-in for the vendor's DRM: it releases nothing,
 * it checks that the unpacked book is complete (for an EPUB, a readable META-INF/container.xml;
 * for a PDF, a .pdf file) and reports the progress to the task.
 */
public class DrmECOMoaRelease {

	private final Activity activity;
	private final String dirName;
	private final String fileName;
	private final String licence;

	public DrmECOMoaRelease(Activity activity, String libName, String dirName, String fileName, String licence, String fileType) {
		this.activity = activity;
		this.dirName = dirName;
		this.fileName = fileName;
		this.licence = licence;
	}

	public boolean setImageWithoutDrm(EBookImageDrmEcoMoaAsyncTask task) throws IOException, ParserConfigurationException, SAXException {
		if (licence == null || fileName == null) {
			return false;
		}
		File book = new File(LibropiaUtil.getEpubRootPath(activity) + "/" + dirName + "/" + fileName + "/" + fileName);
		File container = new File(book, "META-INF/container.xml");
		if (!container.isFile()) {
			return false;
		}
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(container);
		return true;
	}

	public boolean setPdfWithoutDrm(EBookImageDrmEcoMoaAsyncTask task) throws IOException, ParserConfigurationException, SAXException {
		if (licence == null || fileName == null || activity.getExternalFilesDir(null) == null) {
			return false;
		}
		File book = new File(activity.getExternalFilesDir(null), fileName + "/" + fileName);
		File[] files = book.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			if (f.getName().toLowerCase().endsWith(".pdf")) {
				return true;
			}
		}
		return false;
	}
}
