/*
 * Hosts a payment web page in a web view under an optional navigation bar. loadRequest lays out
 * the web view for the navibar state, loads the request's URL and stores a result handler. The
 * page reports results through the web bridge as URL-encoded JSON, which is decoded and passed to
 * that handler. Bridge URLs are consumed and http and https pages load in place. Other URLs become
 * intents that open an app, or the store page of a missing app. JavaScript alert and confirm
 * dialogs are shown as native alert dialogs.
 */
package net.jalsavo.storebase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebChromeClient;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BKWebViewBridge;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class PaymentProcessBaseView extends StoreBaseView implements BKWebView.Delegate, BKWebViewBridge.Delegate {

    /**
     * Intercepts bridge URLs in webViewShouldStartLoadWithURL and delivers their results to
     * webViewBridgeDidReceiveResult.
     */
    protected BKWebViewBridge mWebBridge;
    protected SubViewNavibarView mNavibarView;
    /**
     * Not created in this class; initSubviews dereferences it, so it must already be assigned when
     * initSubviews runs.
     */
    protected BKWebView mWebView;

    private boolean mHidesNavibar;
    /**
     * Set by loadRequest; it receives each decoded result map.
     */
    private RunBlock mHandler;

    /*
     * loadFromXml
     */

    public static PaymentProcessBaseView loadFromXml() {
        // The cast requires the loaded layout's root to be a PaymentProcessBaseView.
        return (PaymentProcessBaseView) (BaseKit.isTablet() ? BaseKit.loadFromXml("payment_processview_tablet") : BaseKit.loadFromXml("payment_processview_phone"));
    }

    public PaymentProcessBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PaymentProcessBaseView(Context context) {
        super(context);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mWebBridge = new BKWebViewBridge();
        mWebBridge.setWebView(mWebView);
        mWebBridge.setTarget(this);
        mWebBridge.setDelegate(this);

        mWebView.setDelegate(this);
        // JavaScript must be enabled for the page scripts that didFinishPayment calls through
        // evaluateJavascript.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // This client turns JavaScript alert and confirm calls into native dialogs.
        mWebView.setWebChromeClient(new WebChromeClient());

        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);

        // The navibar reports to the same delegate as this view.
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    /*
     * loadRequest
     */

    public void loadRequest(PaymentRequest paymentRequest, RunBlock handler) {
        // The navibar is shown only when it exists and mHidesNavibar is false.
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);

        if (mNavibarView != null)
            reloadNavibar();

        mWebView.loadRequest(paymentRequest.getUrlRequest());
        mHandler = handler;
    }

    /*
     * didFinishPayment
     */

    protected void didFinishPayment(String paymentMethod, int statusCode) {
        // Only the one payment method compared here reacts. Status 200 calls the page's auth-info
        // function, and any other code calls its close function.
        if (paymentMethod.equals("KakaoPay")) {
            if (statusCode == 200) {
                mWebView.evaluateJavascript("kakaopayDlp.getAuthInfo()");
            }
            else {
                mWebView.evaluateJavascript("kakaopayDlp.closeServerDlp()");
            }
        }
    }

    /*
     * setNavibarVisible
     * reloadNavibar
     */

    protected void setNavibarVisible(boolean visible) {
        // If the navibar frame's maxY is 44 and the bounds are 600 high, a visible navibar places
        // the web view at y 44 with height 556. Hidden, it sits at y 0 with height 600.
        float webViewY = (visible ? mNavibarView.getFrame().getMaxY() : 0);
        float webViewWidth = getBounds().width;
        float webViewHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);

        mWebView.setFrame(new Rect(0, webViewY, webViewWidth, webViewHeight));

        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    protected void reloadNavibar() {
        // The navibar is cycled through disappear and appear around rebinding it to the containing
        // subview, then titled.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_payment, "결제"));
    }

    /*
     * conformMessageWithHandler
     */

    protected void conformMessageWithHandler(String message, final Handler positiveHandler, final Handler negativeHandler) {
        // The topmost view controller serves as the dialog's context.
        Context context = BKViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss() does not trigger the cancel listener, so each button sends exactly one
                // message.
                dialog.dismiss();
                positiveHandler.sendEmptyMessage(0);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                negativeHandler.sendEmptyMessage(0);
            }
        });

        AlertDialog dialog = builder.create();
        // Cancelling the dialog, e.g. with back, invokes the negative handler.
        dialog.setCancelable(true);
        // Back or an outside tap cancels the dialog, which sends the negative message.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                negativeHandler.sendEmptyMessage(0);
            }
        });
        dialog.show();
    }

    /*
     * BKWebView.Delegate
     */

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
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> dataDict) {
    }

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri url) {
        // URLs the bridge handles are consumed and never loaded.
        if (mWebBridge.handleURL(url))
            return false;

        if (url.getScheme().equals("http") || url.getScheme().equals("https")) {
            return true;
        }

        try {
            // intent: URLs are parsed with intent-scheme rules; other schemes become a plain
            // intent with the URL as data.
            Intent intent = Intent.parseUri(url.toString(), (url.getScheme().equals("intent") ? Intent.URI_INTENT_SCHEME : 0));
            // The browsable category and the cleared component and selector limit the launch to
            // activities that accept browsable links, rather than a component named in the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            String packageName = intent.getPackage();
            // If the intent names a package that is not installed, the store details page for that
            // package opens instead.
            if (packageName != null && !BaseKit.isPackageInstalled(packageName)) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                BaseKit.getMainActivity().startActivity(marketIntent);
            }
            else {
                BaseKit.getMainActivity().startActivity(intent);
            }
        }
        catch (Exception e) {
            // Parse or launch failures are only logged, and the web view still does not load the
            // URL.
            e.printStackTrace();
        }

        return false;
    }

    /*
     * BKWebViewBridge.Delegate
     */

    @Override
    public void webViewBridgeDidReceiveResult(BKWebViewBridge webBridge, String result) {
        String jsonText = BKString.URLDecodedString(result);
        HashMap<String, Object> dataDict = (HashMap<String, Object>) BKJsonParser.parseText(jsonText);
        // The handler runs only when the decoded text parses to a map.
        if (dataDict != null)
            mHandler.run(dataDict);
    }

    /*
     * BKScrollViewBase.Delegate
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

    /*
     * WebChromeClient class
     */

    private class WebChromeClient extends BKWebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The page stays blocked until the alert's block confirms the result.
            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object params) {
                    result.confirm();
                }
            });
            // Returning true tells the WebView this client shows the dialog, so the JsResult must
            // be confirmed or cancelled here.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms; the cancel button or cancelling the dialog cancels the JavaScript
            // confirm.
            conformMessageWithHandler(message, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    result.confirm();
                }
            }, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    result.cancel();
                }
            });
            return true;
        }

    }

}
