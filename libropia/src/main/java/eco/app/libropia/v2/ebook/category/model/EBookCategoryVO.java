/*
 * Plain mutable holder for one e-book category's display and navigation data: a title, id,
 * summary, thumbnail, platform type, URLs for its sub-categories and for its e-book list, a
 * numeric class and an open flag. It has no logic beyond getters and setters, so any field that is
 * never set stays null, 0 or false.
 */
package eco.app.libropia.v2.ebook.category.model;

public class EBookCategoryVO {
	private String title;
	private String id;
	private String summary;
	private String subCategoryUrl;
	private String ebookListUrl;
	private String thumbnail;
	private String platformType;
	/**
	 * Defaults to 0 until set; the class assigns no meaning to particular values.
	 */
	private int categoryClass;
	/**
	 * Defaults to false until setOpen is called.
	 */
	private boolean open;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSubCategoryUrl() {
		return subCategoryUrl;
	}

	public void setSubCategoryUrl(String subCategoryUrl) {
		this.subCategoryUrl = subCategoryUrl;
	}

	public String getEbookListUrl() {
		return ebookListUrl;
	}

	public void setEbookListUrl(String ebookListUrl) {
		this.ebookListUrl = ebookListUrl;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}

	public int getCategoryClass() {
		return categoryClass;
	}

	public void setCategoryClass(int categoryClass) {
		this.categoryClass = categoryClass;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

}
