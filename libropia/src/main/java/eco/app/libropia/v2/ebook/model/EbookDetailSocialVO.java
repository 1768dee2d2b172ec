/*
 * Holds only the social figures for one e-book: a float star rating plus comment, favorite and
 * review counts kept as strings. It just stores and returns values; the rating reads as 0.0 until
 * set and the counts as null.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookDetailSocialVO
{
	//소셜전용 VO
	private float bookStarPoint;
	private String bookCommentCount;
	private String favoriteCount;
	private String reviewCount;

	public float getBookStarPoint()
	{
		return bookStarPoint;
	}

	public void setBookStarPoint( float bookStarPoint )
	{
		this.bookStarPoint = bookStarPoint;
	}

	public String getBookCommentCount()
	{
		return bookCommentCount;
	}

	public void setBookCommentCount( String bookCommentCount )
	{
		this.bookCommentCount = bookCommentCount;
	}

	public String getFavoriteCount()
	{
		return favoriteCount;
	}

	public void setFavoriteCount( String favoriteCount )
	{
		this.favoriteCount = favoriteCount;
	}

	public String getReviewCount()
	{
		return reviewCount;
	}

	public void setReviewCount( String reviewCount )
	{
		this.reviewCount = reviewCount;
	}

}
