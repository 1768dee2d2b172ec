/*
 * Asks for the status of one article through the "status" command over plain HTTP.
 */
package net.jalsavo.papyrus.article;

public class ArticleStatusRequest extends ArticleDataRequest
{
	public ArticleStatusRequest(String article)
	{
		super(article);
	}

    protected String getCommand()
	{
		return "status";
	}
	
	protected boolean isSecure()
	{
		return false;
	}
}
