/*
 * Title bar for the article view that adds protected like, recommend and share button fields to
 * the book title bar, forwards all three standard view constructors and passes theme application
 * straight to the parent.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;

public class PapyrusArticleViewTitleBar extends PapyrusBookViewTitleBar {
	
	/**
	 * No code here assigns these buttons, so they stay null until something else sets them.
	 */
	protected BKButton mLikeButton;
	protected BKButton mRecommendButton;
	protected BKButton mShareButton;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public PapyrusArticleViewTitleBar(Context context) {
		super(context);
	}
	
	public PapyrusArticleViewTitleBar(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	public PapyrusArticleViewTitleBar(Context context, AttributeSet attributes, int defaultStyle) {
		super(context, attributes, defaultStyle);
	}
	
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		super.applyTheme(theme, orientation);
	}
}
