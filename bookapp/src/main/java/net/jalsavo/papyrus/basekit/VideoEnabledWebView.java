/*
 * Keeps a reference to the chrome client whenever that client is a VideoEnabledWebChromeClient, so
 * the view can report whether a page video is showing full screen. Every client, of either kind,
 * is passed on to WebView.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web view whose page videos can go full screen through a VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {
    private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isVideoFullscreen() {
        // False until a VideoEnabledWebChromeClient has been set.
        return mVideoEnabledWebChromeClient != null && mVideoEnabledWebChromeClient.isVideoFullscreen();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof VideoEnabledWebChromeClient) {
            mVideoEnabledWebChromeClient = (VideoEnabledWebChromeClient)client;
        }
        // The client is handed to WebView in every case, so it still receives the page's
        // callbacks.
        super.setWebChromeClient(client);
    }
}
