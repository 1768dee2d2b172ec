package kr.co.welletro.eco_epub3_module.Model;

import java.io.Serializable;

/**
 * What the epub viewer needs to open a book: its content id and the folder it was unpacked to.
 */
public class EpubViewerParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String contentId;
	private final String rootPath;

	public EpubViewerParam(String contentId, String rootPath) {
		this.contentId = contentId;
		this.rootPath = rootPath;
	}

	public String getContentId() {
		return contentId;
	}

	public String getRootPath() {
		return rootPath;
	}
}
