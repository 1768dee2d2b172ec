/*
 * Shows an HTML file from the object's properties in an embedded web view and turns any navigation
 * away from it into "link" actions for the object delegate. setObject reads "loads-when-appear",
 * the "filename" URL resolved in "Htmls", and "bounces". The file loads at once unless loading is
 * deferred, in which case didActivate loads it. The web view may only load that exact file URL;
 * every other URL is cancelled and reported to the delegate. A single-tap recognizer targets this
 * view, and the remaining web and scroll delegate callbacks do nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusHtmlFileView extends PapyrusObjectView implements BKWebView.Delegate {

	protected BKWebView mWebView;
	protected boolean mLoadsWhenAppear;
	private Uri mFileURL;

	/**
	 * Reports a zero size whatever the helper and bounds are, so the size is left to the given
	 * frame.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
		return new Size(0f, 0f);
	}

	public PapyrusHtmlFileView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		// The tap recognizer is set up with the attributes, before the subviews such as the web
		// view are created.
		initTapRecognizer();
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();

		// Creates web view.
		mWebView = new BKWebView(getContext(), getBounds());
		// The web view fills this view and resizes with it, transparent so the page behind shows
		// through.
		mWebView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setDelegate(this);
		addView(mWebView);
	}

	private void initTapRecognizer() {
		TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
		// The action is given as a method name string, so it must match a method on this view.
		tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		tapRecognizer.setDelegate(this);
		tapRecognizer.setNumberOfTapsRequired(1);
		addGestureRecognizer(tapRecognizer);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// This must be read before setFileURL below, which checks it to decide whether to load
		// now.
		mLoadsWhenAppear = boolValueForProperty("loads-when-appear", false);

		setFileURL(fileURLForProperty("filename", "Htmls"));

		setBounces(boolValueForProperty("bounces", true));
	}
	
	public void setFileURL(Uri fileUrl) {
		// The URL is always stored so a deferred load and the link check can compare against it.
		mFileURL = fileUrl;
		// When loading is deferred, only the URL is kept and nothing is requested yet.
		if (mLoadsWhenAppear == false) {
			mWebView.loadUrl(mFileURL);
		}
	}
	
	public void setBounces(boolean bounces) {
		// WebView has no bounces property.
	}

	@Override
	protected void didActivate() {
		super.didActivate();
		if (mLoadsWhenAppear) {
			// Every activation loads the stored URL again, not just the first.
			mWebView.loadUrl(mFileURL);
		}
	}

	/*********************************************************************************
	 * BKWebView delegate implementation
	 *********************************************************************************/

	@Override
	public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
		// Only the file itself is loaded; any other URL is passed to the delegate as a link action.
		boolean shouldStartLoad;
		// The whole URL must match exactly, so the same file with a different fragment or query
		// counts as a link.
		if (url.equals(mFileURL) == true) {
			shouldStartLoad = true;
		} else {
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			// The target is passed as a string under "url" for the "link" action handler.
			dataDict.put("url", url.toString());

			PapyrusDataActionParams dataParams = new PapyrusDataActionParams(dataDict);
			// With no delegate the link is dropped, but the navigation is still cancelled below.
			if (getDelegate() != null) {
				getDelegate().objectViewDidFireAction(this, "link", dataParams);
			}
			shouldStartLoad = false;
		}
		return shouldStartLoad;
	}

	@Override
	public void webViewDidStartLoad(BKWebView webView) {
	}

	@Override
	public void webViewDidFinishLoad(BKWebView webView) {
	}

	@Override
	public void webViewDidFailLoadWithError(BKWebView webView, int error) {
	}

	@Override
	public void webViewDidRequestToCommand(BKWebView webView, String command,
			HashMap<String, Object> dataDict) {
	}

	/*********************************************************************************
	 * BKScrollView delegate implementation
	 *********************************************************************************/
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView,
			boolean willDecelerate) {
	}

	@Override
	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
	}

	@Override
	public android.view.View getViewForZoomingInScrollView(
			BKScrollViewBase scrollView) {
		// Returning no view means the web view's scroll view offers no zooming target.
		return null;
	}

	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView,
			android.view.View zoomingView) {
	}

	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView,
			android.view.View zoomingView, float scale) {
	}
}
