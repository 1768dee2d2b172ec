package kr.co.welletro.eco_epub3_module.Drm;

import android.content.Context;

/**
 * A YES24 e-book, opened with the member's e-book account. Plain stand-in for the vendor's DRM:
 * it decrypts nothing and hands out the files of the book folder as they are.
 */
public class EbookDrmYes24 extends EbookFile {

	private final String password;

	public EbookDrmYes24(Context context, String epubDirName, String account, String userId, String password) {
		super(context, epubDirName, account != null ? account : userId);
		this.password = password;
	}

	@Override
	public void initEbookData() {
	}

	@Override
	public byte[] getEbookHtml(String eXmlFolder, String fileName) {
		if (account == null || password == null) {
			return null;
		}
		return readBookFile(eXmlFolder, fileName);
	}
}
