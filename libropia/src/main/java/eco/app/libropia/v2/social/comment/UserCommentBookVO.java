/*
 * Holds one book row of the comment book list: text fields as received, with the year and comment
 * count kept as strings, and a float star rating. UserCommentBookListActivity reads it to fill a
 * list cell and forwards thumbnail, title, author, ISBN, comcode and comKey to the detail screen.
 */
package eco.app.libropia.v2.social.comment;

public class UserCommentBookVO {

	private String
	thumbnail,
	publishYear,
	publisher,
	totalCommentCount,
	isbn,
	title,
	locationAddFrom,
	author,
		comcode,
		comKey;
		/**
		 * A primitive float that defaults to 0 when never set; the list passes it straight to a
		 * RatingBar.
		 */
		private float starPoint;
	
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getPublishYear() {
		return publishYear;
	}
	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	/**
	 * Kept as text; the list shows it wrapped in parentheses and leaves the field blank when null.
	 */
	public String getTotalCommentCount() {
		return totalCommentCount;
	}
	public void setTotalCommentCount(String totalCommentCount) {
		this.totalCommentCount = totalCommentCount;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLocationAddFrom() {
		return locationAddFrom;
	}
	public void setLocationAddFrom(String locationAddFrom) {
		this.locationAddFrom = locationAddFrom;
	}
	public float getStarPoint() {
		return starPoint;
	}
	public void setStarPoint(float starPoint) {
		this.starPoint = starPoint;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getComcode() {
		return comcode;
	}

	public void setComcode(String comcode) {
		this.comcode = comcode;
	}

	public String getComKey() {
		return comKey;
	}

	public void setComKey(String comKey) {
		this.comKey = comKey;
	}
	
	
}
