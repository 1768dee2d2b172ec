package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMapView extends BKView implements BKWebView.Delegate {

	public static class BKGeoLocation {
		public double latitude;
		public double longitude;
	}

	public static class BKPlaceMark {
		public BKGeoLocation location;
		public String title;
		public String subtitle;

		public BKPlaceMark() {
			this.location = new BKGeoLocation();
		}
	}

	private BKGeoLocation mLocation;
	private int mZoomLevel;
	private BKPlaceMark mPlaceMark;
	protected BKWebView mWebView;
	/**
	 * True only between the page's initialize signal and the next loadWebView.
	 */
	protected boolean mConfigureDone;
	
	public BKMapView(Context context) {
		super(context);
	}

	public BKMapView(Context context, Rect frame) {
		super(context, frame);
	}

	public BKMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// This starting view stays until setLocation and setZoomLevel replace it; the values reach
		// the page only after initialization.
		this.mLocation = new BKGeoLocation();
		this.mLocation.latitude = 37.566535;
		this.mLocation.longitude = 126.977969;
		
		this.mZoomLevel = 17;
		
		this.setBackgroundColor(0);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		// The web view fills the map's bounds and resizes with it, and this view is its delegate
		// so that it sees each URL before it loads.
		this.mWebView = new BKWebView(this.getContext(), this.getBounds());
		this.mWebView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);			
		this.mWebView.setDelegate(this);
		this.mWebView.setBackgroundColor(0);
		
		WebSettings settings = this.mWebView.getSettings();		
		settings.setDefaultTextEncodingName("utf-8");		
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(false);
		
		this.addView(this.mWebView);
		this.loadWebView();
	}
	
	@Override
	public void setUserInteractionEnabled(boolean userInteractionEnabled) {
		super.setUserInteractionEnabled(userInteractionEnabled);
		// Passed on so the web view, which covers the whole map, accepts or ignores touches the
		// same way.
		this.mWebView.setUserInteractionEnabled(userInteractionEnabled);
	}
	
	@Override
	public boolean isUserInteractionEnabled() {
		return super.isUserInteractionEnabled();
	}
	
	public void setLocation(BKGeoLocation location) {
		this.mLocation = location;
		if (this.mConfigureDone) this.updateLocation();
	}
	
	public BKGeoLocation getLocation() {
		return this.mLocation;
	}
	
	public void setZoomLevel(int zoomLevel) {
		this.mZoomLevel = zoomLevel;
		if (this.mConfigureDone) this.updateZoomLevel();
	}
	
	public int getZoomLevel() {
		return this.mZoomLevel;
	}
	
	public void setPlaceMark(BKPlaceMark placeMark) {
		this.mPlaceMark = placeMark;
		if (this.mConfigureDone) this.updatePlaceMark();
	}
	
	public BKPlaceMark getPlaceMark() {
		return this.mPlaceMark;
	}

	public void reload() {
		this.loadWebView();
	}
	
	public void showPlaceMark() {
		if (this.mConfigureDone) this.mWebView.loadUrl("javascript:showPlaceMark()");
	}
	
	public void hidePlaceMark() {
		if (this.mConfigureDone) this.mWebView.loadUrl("javascript:hidePlaceMark()");
	}
	
	protected void loadWebView() {
		String htmlPath = "BaseKit/map.html";
		this.mWebView.loadUrl("file:///android_asset/" + htmlPath);
		// Cleared after the load starts so that nothing is sent to a page that has not initialized
		// yet.
		this.mConfigureDone = false;
	}
	
	protected void configureMap() {
		this.mWebView.loadUrl("javascript:initialize();");		
		this.mConfigureDone = true;
	}
	
	protected void updateLocation() {
		String template = "javascript:setLocation(%f, %f);";
		// Locale.US keeps a dot as the decimal mark; in a locale such as German, %f would print
		// 37,566535 and split one argument into two inside the script.
		String script = String.format(Locale.US, template, this.mLocation.latitude, this.mLocation.longitude);
		this.mWebView.loadUrl(script);		
	}
	
	protected void updateZoomLevel() {
		String template = "javascript:setZoomLevel(%d);";
		String script = String.format(Locale.US, template, this.mZoomLevel);
		this.mWebView.loadUrl(script);		
	}
	
	protected void updatePlaceMark() {
		if (this.mPlaceMark != null) {
			String template = "javascript:setPlaceMark(%f, %f, '%s', '%s');";
			// Title and subtitle are escaped because they sit inside single quotes in the script.
			String script = String.format(Locale.US, template, this.mPlaceMark.location.latitude, this.mPlaceMark.location.longitude, escapeScriptString(this.mPlaceMark.title), escapeScriptString(this.mPlaceMark.subtitle));
			this.mWebView.loadUrl(script);		
		}
	}

	// Escapes text for use inside a single-quoted JavaScript string literal.
	private static String escapeScriptString(String text) {
		if (text == null) return null;
		// Backslashes are escaped first so that the ones added for quotes and line breaks are not
		// doubled; it's becomes it\'s, and a line break becomes \n.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
		boolean shouldStartLoad = true;
		
		// Any URL with the map scheme is a message from the page and is never loaded; only the
		// initialize host triggers setup, and other hosts are dropped.
		if (url.getScheme().equals("map")) {
			if (url.getHost().equals("initialize")) {
				// initialize() is sent to the page before the stored location, zoom and place
				// mark, so those values apply to a map that is already set up.
				this.configureMap();
				this.updateLocation();
				this.updateZoomLevel();
				this.updatePlaceMark();
			}
			
			shouldStartLoad = false;
		}
		
		return shouldStartLoad;		
	}

	@Override
	public void webViewDidStartLoad(BKWebView webView) {
		// A small spinner shows while a page loads, and it is stopped both when the load finishes
		// and when it fails.
		this.startActivityIndicatorWithStyle(android.R.attr.progressBarStyleSmallInverse);
	}

	@Override
	public void webViewDidFinishLoad(BKWebView webView) {
		this.stopActivityIndicator();
	}

	@Override
	public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {
		this.stopActivityIndicator();
	}
	
	@Override
	public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> dataDict) {
		
	}

	/**
	 * The scroll and zoom callbacks below are empty, so the map does not react to them, and no
	 * view is offered for zooming.
	 */
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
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
	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}

	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) {
	}

	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
	}

	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
	}

}
