/*
 * Shows a web page in a full-screen controller with a bottom toolbar for back, forward, reload,
 * stop and close. A caller stores the address with setInitialParams before building the
 * controller, and the constructor consumes it. viewDidLoad then wires the web view, loads the page
 * and applies the toolbar images. The web view's load callbacks keep the buttons in step with its
 * history and loading state. Scroll callbacks slide the toolbar off the bottom edge when scrolling
 * down and back when scrolling up. closeButtonPressed restores the status bar state saved at load.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebViewController
    extends BKViewController
    implements BKWebView.Delegate {

    protected boolean mParentStatusBarHidden;
    protected Boolean mAutoHidesToolbar;
    protected BKButton mForwardButton, mBackwardButton;
    protected BKButton mReloadButton, mStopButton, mCloseButton;
    protected View mToolbarView;
    protected BKWebView mWebView;
    protected float mLastScrollOffsetY;
    protected boolean mScrollsToForward;

    protected String mRequest;
    /**
     * Holds the address for the next controller built. Only one value is kept, so a second
     * setInitialParams call before construction replaces the first.
     */
    static private InitialParams sInitialParams;

    /**
     * Must be called before the constructor runs; the parameters are read by the next instance
     * only.
     */
    static public void setInitialParams(String requestURL) {
        InitialParams initialParams = new InitialParams();
        initialParams.requestURL = requestURL;
        sInitialParams = initialParams;
        }

    public PapyrusWebViewController() {
        if (sInitialParams != null) {
            mRequest = sInitialParams.requestURL;
            // Clears the static value so that a later controller built without a fresh
            // setInitialParams call starts with no request.
            sInitialParams = null;
            }
        }

    /**
     * Picks the layout name by device class, so tablets and phones can use different layouts.
     */
    protected String getXmlName() {
        return BaseKit.isTablet() ? "webview_controller_tablet" : "webview_controller_phone";
        }

    protected void initAttributes() {
        
        super.initAttributes();
        
        // The toolbar auto-hide in scrollViewDidScroll is on unless a subclass changes this after
        // super.initAttributes.
        mAutoHidesToolbar = true;
        
        }

    protected void viewDidLoad() {

        super.viewDidLoad();

        // Saves the status bar state on entry so closeButtonPressed can restore it when the
        // controller is dismissed.
        mParentStatusBarHidden = isStatusBarHidden();
        setStatusBarHidden(false, false);

        // The web view, buttons and toolbar fields are dereferenced here and in applyTheme without
        // null checks, so they must already be set when viewDidLoad runs.
        mWebView.setDelegate(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Sets the navigation buttons from the web view's history before any load callback fires.
        mBackwardButton.setEnabled(mWebView.canGoBack());
        mForwardButton.setEnabled(mWebView.canGoForward());

        // An empty or missing request leaves the web view blank; otherwise PDF addresses are
        // rewritten first by getURLForRequestURL.
        if (mRequest != null && mRequest.length() > 0)
            mWebView.loadUrl(getURLForRequestURL(mRequest));

        applyTheme("Paper");
        
        }

    protected boolean prefersStatusBarHidden() {
        return false;
        }

    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        return BKStatusBarStyle.LightContent;
        }

    /**
     * Slides the toolbar so its bottom edge meets the bottom of the controller's view. For a view
     * 800 high and a toolbar 44 high, the toolbar's top goes to 756. Returns quietly when there is
     * no toolbar.
     */
    protected void showToolbarAnimated(boolean animated) {
        
        if (mToolbarView == null)
            return;
        
        // Captures the target frame before the animation block runs, keeping x, width and height
        // and changing only y.
        final float x = BKView.getFrame(mToolbarView).x;
        final float y = BKView.getBounds(this.getView()).height - BKView.getBounds(mToolbarView).height;
        final float w = BKView.getBounds(mToolbarView).width;
        final float h = BKView.getBounds(mToolbarView).height;
        
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            }
        else {
            BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    
    /**
     * Moves the toolbar's top to the view's bottom edge, just out of sight. With a view 800 high,
     * y becomes 800 whatever the toolbar's height.
     */
    protected void hideToolbarAnimated(boolean animated) {
        
        if (mToolbarView == null)
            return;
        
        final float x = BKView.getFrame(mToolbarView).x;
        final float y = BKView.getBounds(this.getView()).height;
        final float w = BKView.getBounds(mToolbarView).width;
        final float h  = BKView.getBounds(mToolbarView).height;

        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {

                @Override
                public void run() {
                    BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            }
        else {
            BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    
    /**
     * A missing toolbar counts as not visible.
     */
    protected boolean isToolbarVisible() {
        return mToolbarView != null && BKView.isVisible(mToolbarView);
        }
    
    /**
     * A path ending in pdf, in any letter case, is wrapped in an embedded online document viewer
     * address, with the original address percent-encoded as a query value. Any other address is
     * returned unchanged.
     */
    protected String getURLForRequestURL(String requestURL) {
        
        boolean isPDFURL = URLUtils.getPathExtension(Uri.parse(requestURL)).equalsIgnoreCase("pdf");
        
        String url;
        
        if (isPDFURL)
            url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(requestURL);
        else
            url = requestURL;
        
        return url;
        
        }
    
    /**
     * Looks up each image by file name within the given theme and the WebView group, then gives it
     * to the toolbar background and to each button.
     */
    private void applyTheme(String theme) {
        
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        
        Drawable image = themeData.getImageNamed("webview_toolbar_bg.png", theme, "WebView");

        // A bitmap background is tiled in both directions so it fills a toolbar of any width;
        // other drawable types are used as they are.
        if (image != null && image instanceof BitmapDrawable) {
            ((BitmapDrawable)image).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }

        mToolbarView.setBackground(image);
        
        image = themeData.getImageNamed("webview_btn_forward.png", theme, "WebView");
        // Every button image is set for state 0 only.
        mForwardButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("webview_btn_backward.png", theme, "WebView");
        mBackwardButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("webview_btn_reload.png", theme, "WebView");
        mReloadButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("webview_btn_stop.png", theme, "WebView");
        mStopButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("webview_btn_close.png", theme, "WebView");
        mCloseButton.setImageDrawable(image, 0);

        }

    public void backwardButtonPressed(View sender) {
        mWebView.goBack();
        }
    
    public void forwardButtonPressed(View sender) {
        mWebView.goForward();
        }
    
    public void reloadButtonPressed(View sender) {
        mWebView.reload();
        }
    
    public void stopButtonPressed(View sender) {
        mWebView.stopLoading();
        }
    
    /**
     * Restores the status bar state saved in viewDidLoad before the animated dismissal.
     */
    public void closeButtonPressed(View sender) {
        setStatusBarHidden(mParentStatusBarHidden, false);
        dismissViewController(true);
        }

    /**
     * Allows navigation only for http and https schemes; any other scheme is refused.
     */
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {

        String protocol = url.getScheme();
        
        return protocol.equals("http") || protocol.equals("https");

        }

    /**
     * While a page loads, the stop button replaces the reload button; the finish and fail
     * callbacks swap them back.
     */
    public void webViewDidStartLoad(BKWebView webView) {
        mReloadButton.setHidden(true);
        mStopButton.setHidden(false);
        mBackwardButton.setEnabled(mWebView.canGoBack());
        mForwardButton.setEnabled(mWebView.canGoForward());
        }

    public void webViewDidFinishLoad(BKWebView webView) {
        mReloadButton.setHidden(false);
        mStopButton.setHidden(true);
        mBackwardButton.setEnabled(mWebView.canGoBack());
        mForwardButton.setEnabled(mWebView.canGoForward());
        }

    public void webViewDidFailLoadWithError(BKWebView webView, int error) {
        mReloadButton.setHidden(false);
        mStopButton.setHidden(true);
        mBackwardButton.setEnabled(mWebView.canGoBack());
        mForwardButton.setEnabled(mWebView.canGoForward());
        }

    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> dataDict) {
        
        }

    /**
     * Hides the toolbar when the user scrolls down and shows it when scrolling up, but only once
     * the scroll position has moved more than 10 from the last recorded offset and lies strictly
     * inside the content, not at its top or bottom.
     */
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        
        if (mAutoHidesToolbar) {
            
            // mLastScrollOffsetY is updated only when the threshold passes, so small moves add up.
            // From a recorded 100, a scroll to 105 is ignored; a later scroll to 115 gives a
            // distance of 15 and counts as scrolling down.
            float scrollDistance = Math.abs(mLastScrollOffsetY - mWebView.getScrollY());
            float contentHeight = mWebView.getContentHeight();
            float webViewHeight = BKView.getBounds(mWebView).height;
            // The largest scroll offset that still keeps the web view filled; offsets at or beyond
            // it are skipped so bouncing at the end does not toggle the toolbar.
            float lowestOffsetY = contentHeight - webViewHeight;

            if (scrollDistance > 10 && mWebView.getScrollY() > 0 && mWebView.getScrollY() < lowestOffsetY) {

                if (mLastScrollOffsetY < mWebView.getScrollY()) {
                    // scrolling down...
                    if (mScrollsToForward) {
                        if (isToolbarVisible())
                            hideToolbarAnimated(true);
                        }
                    mScrollsToForward = false;
                    }
                else if (mLastScrollOffsetY > mWebView.getScrollY()) {
                    // scrolling up...
                    if (!mScrollsToForward) {
                        if (!isToolbarVisible())
                            showToolbarAnimated(true);
                        }
                    mScrollsToForward = true;
                    }

                mLastScrollOffsetY = mWebView.getScrollY();
                
                }
            }
        }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
        }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
        }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
        }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
        }

    /**
     * Goes back in the web view's history when it can and reports the press as handled; with no
     * history it returns false and leaves the press unhandled.
     */
    protected boolean handleBackPressed() {
        boolean handled;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Carries the request address from setInitialParams to the constructor.
     */
    private static class InitialParams {

        String requestURL;

        }

    }
