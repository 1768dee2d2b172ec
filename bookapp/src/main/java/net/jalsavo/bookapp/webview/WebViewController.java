/*
 * Binds the web view controller's views after the base loadView runs. The web view, the toolbar
 * and five toolbar buttons are found by id, and each button is registered with this controller
 * under an action name.
 */
package net.jalsavo.bookapp.webview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusWebViewController;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKWebView;

public class WebViewController extends PapyrusWebViewController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mWebView = (BKWebView)findViewById(R.id.webView);
        mToolbarView = findViewById(R.id.toolbarView);
        mBackwardButton = (BKButton)findViewById(R.id.backwardButton);
        mForwardButton = (BKButton)findViewById(R.id.forwardButton);
        mReloadButton = (BKButton)findViewById(R.id.reloadButton);
        mStopButton = (BKButton)findViewById(R.id.stopButton);
        mCloseButton = (BKButton)findViewById(R.id.closeButton);

        // Each action is a string naming a handler method, so the compiler cannot check it.
        // Renaming a handler without updating its string here breaks that button.
        mBackwardButton.addTargetWithAction(this, "backwardButtonPressed");
        mForwardButton.addTargetWithAction(this, "forwardButtonPressed");
        mReloadButton.addTargetWithAction(this, "reloadButtonPressed");
        mStopButton.addTargetWithAction(this, "stopButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

}
