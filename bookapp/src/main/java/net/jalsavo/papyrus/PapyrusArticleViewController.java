/*
 * View controller for articles that reuses the book view controller and picks a tablet or phone
 * layout name. It implements the ArticleStore observer interface and fetches the main article
 * store during attribute setup. The like, recommend and share handlers and every store callback
 * have empty bodies here, so receiving them changes no state.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusArticleViewController extends PapyrusBookViewController implements ArticleStore.StoreObserver {

	private ArticleStore mArticleStore;

	@Override
	public String getXmlName() {
		// BaseKit.isTablet decides which of the two layout names is returned.
		return BaseKit.isTablet() ? "articleview_controller_tablet" : "articleview_controller_phone";
	}
	
	protected void initAttributes() {
		super.initAttributes();
		
		// The store is fetched after the superclass has initialized its own attributes.
		mArticleStore = ArticleStore.getMainStore();
	}
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	protected void likeButtonPressed(View sender) {
	}
	
	protected void recommendButtonPressed(View sender) {
	}
	
	protected void shareButtonPressed(View sender) {
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void articleStoreWillStartDownloadArticle(ArticleStore store,
			String articleID, long totalSize) {
	}

	/**
	 * Download, like, status and recommendation callbacks carry the article ID and, for failures,
	 * an integer error code; each returns without effect here.
	 */
	@Override
	public void articleStoreDidReceivePortionOfArticle(ArticleStore store,
			String articleID, long receivedSize) {
	}

	@Override
	public void articleStoreDidFinishDownloadArticle(ArticleStore store,
			String articleID) {
	}

	@Override
	public void articleStoreDidFailToDownloadArticleWithError(
			ArticleStore store, String articleID, int error) {
	}

	@Override
	public void articleStoreDidLikeArticle(ArticleStore store, String articleID) {
	}

	@Override
	public void articleStoreDidFailToLikeArticleWithError(ArticleStore store,
			String articleID, int error) {
	}

	@Override
	public void articleStoreDidReceiveStatusForArticle(ArticleStore store,
			HashMap<String, Object> statusInfo, String articleID) {
	}

	@Override
	public void articleStoreDidFailToReceiveStatusForArticleWithError(
			ArticleStore store, String articleID, int error) {
	}

	@Override
	public void articleStoreDidReceiveRecommendListForArticle(
			ArticleStore store, ArrayList<Object> results, String articleID) {
	}

	@Override
	public void articleStoreDidFailToReceiveRecommendListForArticleWithError(
			ArticleStore store, String articleID, int error) {
	}
}
