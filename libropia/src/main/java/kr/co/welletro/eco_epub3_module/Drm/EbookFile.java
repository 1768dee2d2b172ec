package kr.co.welletro.eco_epub3_module.Drm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kr.co.welletro.eco_epub3_module.Util.EBookFileUtil;

/**
 * An unpacked e-book in the private book storage (EBookFileUtil), read file by file by the viewer.
 * Each DRM kind prepares its data in initEbookData and hands out the pages through getEbookHtml.
 */
public abstract class EbookFile {

	protected final Context context;
	protected final String epubDirName;
	protected final String account;

	public EbookFile(Context context, String epubDirName, String account) {
		this.context = context;
		this.epubDirName = epubDirName;
		this.account = account;
	}

	public abstract void initEbookData();

	public abstract byte[] getEbookHtml(String eXmlFolder, String fileName);

	/** Reads a file of the book folder; null when it is missing or unreadable. */
	protected byte[] readBookFile(String eXmlFolder, String fileName) {
		File dir = new File(EBookFileUtil.getEBookStoragePath(context), epubDirName);
		File file = eXmlFolder == null || eXmlFolder.length() == 0 ? new File(dir, fileName) : new File(new File(dir, eXmlFolder), fileName);
		if (!file.isFile()) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
