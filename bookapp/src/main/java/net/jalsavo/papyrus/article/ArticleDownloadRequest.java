/*
 * Requests an article's file through the "article" command over plain HTTP, using the
 * transfer-state fields of ArticleFileRequest.
 */
package net.jalsavo.papyrus.article;

public class ArticleDownloadRequest extends ArticleFileRequest
{
	public ArticleDownloadRequest(String article)
	{
		super(article);
	}
	
	protected String getCommand()
	{
		return "article";
	}

	protected boolean isSecure()
	{
		return false;
	}
}
