package kr.co.welletro.eco_epub3_module.Drm;

import android.content.Context;

/**
 * An OPMS e-book, licensed to a library card number. Plain stand-in for the vendor's DRM: it
 * decrypts nothing and hands out the files of the book folder as they are.
 */
public class EbookDrmOPMS extends EbookFile {

	public EbookDrmOPMS(Context context, String epubDirName, String cardNumber) {
		super(context, epubDirName, cardNumber);
	}

	@Override
	public void initEbookData() {
	}

	@Override
	public byte[] getEbookHtml(String eXmlFolder, String fileName) {
		return readBookFile(eXmlFolder, fileName);
	}
}
