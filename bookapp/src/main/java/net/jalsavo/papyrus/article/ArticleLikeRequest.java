/*
 * Records a like for one article through the "like" command over plain HTTP.
 */
package net.jalsavo.papyrus.article;

public class ArticleLikeRequest extends ArticleDataRequest
{
	public ArticleLikeRequest(String article)
	{
		super(article);
	}

	protected String getCommand()
	{
		return "like";
	}
	
	protected boolean isSecure()
	{
		return false;
	}
}
