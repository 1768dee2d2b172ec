/*
 * Asks for the recommendation list of one article through the "recommend" command over plain HTTP.
 */
package net.jalsavo.papyrus.article;

public class RecommendListRequest extends ArticleDataRequest
{
	public RecommendListRequest(String article)
	{
		super(article);
	}

	protected String getCommand()
	{
		return "recommend";
	}

	protected boolean isSecure()
	{
		return false;
	}
}
