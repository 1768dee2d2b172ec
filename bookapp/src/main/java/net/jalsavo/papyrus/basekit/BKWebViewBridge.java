/*
 * Passes messages both ways between Java and a page in a BKWebView. sendMessage escapes a string
 * and pushes it to the page's WebViewBridge.__push__. When the caller hands over a "wvb" URL,
 * handleURL fetches the page's queued message and calls a public method on the target named after
 * the URL host. A page-side sendResult reaches the delegate on the handler's thread. setWebView
 * must come before sendMessage or handleURL.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.bon.BonParser;

public class BKWebViewBridge {

    public interface Delegate {
        void webViewBridgeDidReceiveResult(BKWebViewBridge webViewBridge, String result);
    }

    public void setWebView(BKWebView webView) {
        mWebView = webView;

        webView.addJavascriptInterface(new JavaScriptInterface(), "WebViewBridge");
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public void setTarget(Object target) {
        mTarget = target;
    }

    public Object getTarget() {
        return mTarget;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Fire-and-forget: the script does nothing when the page defines no __push__, and its result
     * is not read.
     */
    public void sendMessage(String message) {
        String scriptFormat =
            "(function(){" +
            " if (WebViewBridge && WebViewBridge.__push__) {" +
            " WebViewBridge.__push__('%s');" +
            " }" +
            " }());";

        // escape the message so it stays inside the single-quoted string literal
        String escapedMessage = message;
        if (escapedMessage != null) {
            escapedMessage = escapedMessage
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        }

        String script = String.format(scriptFormat, escapedMessage);

        mWebView.evaluateJavascript(script);
    }

    public boolean handleURL(final Uri url) {
        // Only "wvb" URLs are consumed. The host, after BKString.capitalize, names a public method
        // webViewBridge<Host>(BKWebViewBridge, String) found by getMethod. Lookup and invocation
        // failures are only printed.
        if (url.getScheme().equals("wvb")) {
            String script = "WebViewBridge.__fetch__()";
            mWebView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The callback value is JSON-encoded: a string is decoded to the page's
                    // message, and anything else (null when nothing is queued) gives null.
                    String message = (value != null && value.startsWith("\"")) ? BonParser.parse(value).toString() : null;

                    try {
                        String action = String.format("webViewBridge%s", BKString.capitalize(url.getHost()));
                        Method method = mTarget.getClass().getMethod(action, BKWebViewBridge.class, String.class);
                        if (method != null) {
                            method.invoke(mTarget, BKWebViewBridge.this, message);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return true;
        }

        return false;
    }

    // private properties

    private BKWebView mWebView;
    private Object mTarget;
    private Delegate mDelegate;
    private Handler mHandler;

    public BKWebViewBridge() {
        // The Handler binds to the constructing thread's Looper. JavascriptInterface calls arrive
        // on another thread, and sendResult posts to this one.
        mHandler = new Handler();
    }

    // inner class

    private class JavaScriptInterface {
        @JavascriptInterface
        public void sendResult(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.webViewBridgeDidReceiveResult(BKWebViewBridge.this, message);
                    }
                }
            });
        }
    }

}
