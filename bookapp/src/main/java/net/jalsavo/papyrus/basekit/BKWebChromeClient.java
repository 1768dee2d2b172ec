package net.jalsavo.papyrus.basekit;

import android.view.View;
import android.view.ViewGroup;

/**
 * The chrome client of the kit's web views: full-screen video goes to the given container.
 */
public class BKWebChromeClient extends VideoEnabledWebChromeClient {
    public BKWebChromeClient() {
        super();
    }

    public BKWebChromeClient(View webView, ViewGroup fullscreenView) {
        super(webView, fullscreenView);
    }
}
