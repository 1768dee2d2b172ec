/*
 * Shows a login page for a cloud AuthRequest in a web view, with an optional navigation bar above
 * it. loadFromXml picks a tablet or phone layout, and initSubviews wires the web view delegate and
 * enables JavaScript. loadRequestWithHandler then lays out the navibar and web view before loading
 * the request's URL request. Only http and https links load inside the web view; other schemes are
 * handed to the system as intents.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class CloudAuthBaseView extends StoreBaseView implements BKWebView.Delegate {
    /**
     * Inflates the tablet or phone layout by device type; the cast assumes that layout's root is a
     * CloudAuthBaseView.
     */
    public static CloudAuthBaseView loadFromXml() {
        CloudAuthBaseView view;
        
        if (BaseKit.isTablet()) {
            view = (CloudAuthBaseView)BaseKit.loadFromXml("cloud_authview_tablet");
        }
        else {
            view = (CloudAuthBaseView)BaseKit.loadFromXml("cloud_authview_phone");
        }
        
        return view;
    }
 
    protected SubViewNavibarView mNavibarView;
    protected BKWebView mWebView;
    private boolean mHidesNavibar;
    
    public CloudAuthBaseView(Context context) {
        super(context);
    }

    public CloudAuthBaseView(Context context, Rect frame) {
        super(context,frame);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    
    public CloudAuthBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }
    
    /**
     * mWebView must be non-null before this runs; JavaScript and script-opened windows are enabled
     * for the login page, and a present navibar is put in popup mode.
     */
    protected void initSubviews() {
        super.initSubviews();
        
        mWebView.setDelegate(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
 
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        if (mNavibarView != null){
            mNavibarView.setDelegate(delegate);
        }
    }
    
    /**
     * Sizes and shows the navibar first, refreshes its content, then starts loading; the navibar
     * shows only if it exists and mHidesNavibar is false.
     */
    public void loadRequestWithHandler(AuthRequest request) {

        setNavibarVisible(mNavibarView != null && !mHidesNavibar);
        
        if (mNavibarView != null)
            reloadNavibar();
        
        mWebView.loadRequest(request.getUrlRequest());
    }

    /**
     * The web view fills the bounds below the navibar's bottom edge: a navibar max Y of 44 in
     * bounds 600 tall gives y 44 and height 556, while hidden gives y 0 and full height. Passing
     * true needs a non-null mNavibarView.
     */
    protected void setNavibarVisible(boolean visible) {
        float wvy = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float wvw = getBounds().width;
        float wvh = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
        mWebView.setFrame(new Rect(0,wvy,wvw,wvh));
        
        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }
    
    /**
     * Sending didDisappear, pointing the navibar at the containing subview, then sending didAppear
     * refreshes it; the title is the localized login label with an inline fallback.
     */
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(),"page");
        mNavibarView.didAppear();

        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_login,"로그인"));
    }

    /**
     * Load events need no handling here.
     */
    @Override public void webViewDidStartLoad(BKWebView webView) {}
    @Override public void webViewDidFinishLoad(BKWebView webView) {}
    @Override public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {}

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView,Uri url) {
        boolean allows;
        
        if (url.getScheme().equals("http") || url.getScheme().equals("https")) {
            allows = true;
        }
        else {
            allows = false;
            
            try {
                int uriFlags;
                
                if (url.getScheme().equals("intent"))
                    uriFlags = Intent.URI_INTENT_SCHEME;
                else 
                    uriFlags = 0;
                
                Intent intent = Intent.parseUri(url.toString(),uriFlags);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                
                BaseKit.getMainActivity().startActivity(intent);
            } 
            catch (Exception exception) {
            }  
        }
        
        return allows;
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> dataDict) {

    }

    /**
     * Scroll and zoom callbacks do nothing, and no view is offered for zooming.
     */
    @Override public void scrollViewDidScroll(BKScrollViewBase scrollView) {}
    @Override public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {}
    @Override public void scrollViewDidEndDragging(BKScrollViewBase scrollView,boolean decelerate) {}
    @Override public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {}
    @Override public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {}
    @Override public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {}
    @Override public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {return null;}
    @Override public void scrollViewDidZoom(BKScrollViewBase scrollView) {}
    @Override public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {}
    @Override public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {}

}
