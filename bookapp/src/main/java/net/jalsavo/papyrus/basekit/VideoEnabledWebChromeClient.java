package net.jalsavo.papyrus.basekit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * A chrome client that shows a page's full-screen video (the custom view a web page asks for) in
 * a full-screen container of the app, and tells a callback when it enters or leaves it.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        public void toggledFullscreen(boolean fullscreen);
    }

    private View mWebView;
    private ViewGroup mFullscreenView;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient() {
    }

    /**
     * Without a full-screen container, video stays in the page.
     */
    public VideoEnabledWebChromeClient(View webView, ViewGroup fullscreenView) {
        mWebView = webView;
        mFullscreenView = fullscreenView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return mVideoView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mFullscreenView == null) {
            callback.onCustomViewHidden();
            return;
        }
        mVideoView = view;
        mVideoViewCallback = callback;
        mFullscreenView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullscreenView.setVisibility(View.VISIBLE);
        if (mWebView != null) mWebView.setVisibility(View.INVISIBLE);
        if (mToggledFullscreenCallback != null) mToggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (mVideoView == null) {
            return;
        }
        mFullscreenView.removeView(mVideoView);
        mFullscreenView.setVisibility(View.INVISIBLE);
        if (mWebView != null) mWebView.setVisibility(View.VISIBLE);
        CustomViewCallback callback = mVideoViewCallback;
        mVideoView = null;
        mVideoViewCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        if (mToggledFullscreenCallback != null) mToggledFullscreenCallback.toggledFullscreen(false);
    }

    /**
     * Leaves full screen on the back key; false when not in full screen.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen()) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
