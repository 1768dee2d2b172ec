package kr.co.welletro.eco_epub3_module.Model;

/**
 * One e-book known to the viewer: its id (the content id), title, the folder it was unpacked to
 * and the viewer data (Base64 EpubViewerParam).
 */
public class Book {

	private String contentId;
	private String bookName;
	private String rootPath;
	private String bookData;

	public Book(String contentId, String bookName, String rootPath, String bookData) {
		this.contentId = contentId;
		this.bookName = bookName;
		this.rootPath = rootPath;
		this.bookData = bookData;
	}

	public String getContentId() {
		return contentId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getBookData() {
		return bookData;
	}

	public void setBookData(String bookData) {
		this.bookData = bookData;
	}
}
