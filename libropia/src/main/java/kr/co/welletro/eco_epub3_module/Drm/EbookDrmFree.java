/*
 * EbookFile subclass that forwards its constructor arguments to the superclass. Its initialization
 * does nothing and its HTML lookup always returns null.
 */
package kr.co.welletro.eco_epub3_module.Drm;

import android.app.Activity;

public class EbookDrmFree extends EbookFile {
	

	public EbookDrmFree(Activity mainActivity, String epubDirName,
			String account) {
		super(mainActivity, epubDirName, account);
	}
	
	@Override
	public void initEbookData() {
	}
	
	@Override
	public byte[] getEbookHtml(String eXmlFolder, String fileName) {
		return null;
	}
}
