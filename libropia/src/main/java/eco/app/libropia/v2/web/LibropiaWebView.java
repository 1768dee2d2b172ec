/*
 * Shows a web page inside a WebView, with a title bar and a close button. onCreate takes the URL,
 * title and library name from the Intent and finishes at once when no URL is given. Otherwise it
 * sets up the WebView with JavaScript, geolocation and this package's client classes, then loads
 * the encoded URL. The progress dialog is created here and passed to LibWebChromeClient, and the
 * back key and onDestroy dismiss it. A barcode scan result coming back through onActivityResult is
 * passed to the loaded page as a search keyword.
 */
package eco.app.libropia.v2.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.web.webchromeclient.LibWebChromeClient;
import eco.app.libropia.v2.web.webviewclient.LibWebViewClient;

public class LibropiaWebView extends AppCompatActivity {

    private WebView webView = null;

    /**
     * Holds a reference to this activity for calls that need an Activity or a Context.
     */
    private Activity activity = this;

    /**
     * Shared with LibWebChromeClient. It is null until onCreate passes the URL check, and the back
     * key sets it to null again after a dismiss.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_libropia);

        Bundle bundle = getIntent().getExtras();

        String webViewUrl = null;

        // Each key is optional. A missing title falls back to a fixed default, and a missing
        // libName is passed on as null.
        if (bundle.containsKey("webViewUrl")) {
            webViewUrl = bundle.getString("webViewUrl");
        }

        String title = null;

        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        } else {
            title = "리브로피아";
        }

        String libName = null;

        if (bundle.containsKey("libName")) {
            libName = bundle.getString("libName");
        }

        // Without a URL there is nothing to show, so a short toast is displayed and the activity
        // finishes before any view is set up.
        if (webViewUrl == null) {

            Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();

            this.finish();

        } else {

            ImageView btnClose = (ImageView) findViewById(R.id.btnClose);

            btnClose.setOnClickListener(onClick);

            TextView textTitle = (TextView) findViewById(R.id.textTitle);

            textTitle.setText(title);

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");

            webView = (WebView) findViewById(R.id.libWebView);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            // Clears the cache before the first load so that the page is fetched again.
            webView.clearCache(true);
            webView.setVerticalScrollbarOverlay(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, null));
            // The WebView client receives the library name, which is null when the Intent did not
            // supply one.
            webView.setWebViewClient(new LibWebViewClient(LibropiaWebView.this, libName));

            // Scheme, path, query and fragment separators and existing escapes in the given set
            // are left as they are. Other characters are percent-encoded, so "a b" becomes "a%20b".
            webView.loadUrl(Uri.encode(webViewUrl, ":/=&?@%#"));

            String applVersion = null;

            // Looks up this app's version name to tag the user agent. If the lookup fails, the
            // error is logged and the user agent is left unchanged.
            try {

                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                applVersion = packageInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {

                LibropiaLog.show(e.getMessage());

            }

            if (applVersion != null) {

                // The tag is appended with no separator, so version "2.1" adds "LIBROPIA_V2_2.1"
                // right after the existing user-agent text.
                webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "LIBROPIA_V2_" + applVersion);

            }

        }

    }

    /**
     * Close stops any page load that is still running before finishing, so the WebView does no
     * further work for a closing screen.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btnClose :

                    if(webView != null) {
                        webView.stopLoading();
                    }

                    finish();

                    break;

            }

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result for request code BARCODE_ACTIVITY carries the scanned text under SCAN_RESULT. Non-blank text
        // is passed to the page's setSearchKeyword function. Other codes go to the superclass.
        if (requestCode == GlobalVariable.BARCODE_ACTIVITY) {

            if(resultCode == RESULT_OK) {

                // The lookup uses data's extras directly, so a RESULT_OK for this request code
                // must carry an Intent with extras.
                String bookIsbn = data.getExtras().getString("SCAN_RESULT");

                if(bookIsbn != null
                        && bookIsbn.trim().length() != 0) {

                    // escape so the scanned text stays inside the JavaScript string literal
                    String escapedIsbn = bookIsbn.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");

                    webView.loadUrl("javascript:setSearchKeyword('" + escapedIsbn + "');");

                }

            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Back stops loading and dismisses a dialog that is showing. The event is still passed to the
     * superclass, so the default back handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode) {

            case KeyEvent.KEYCODE_BACK :

                if(webView != null) {

                    webView.stopLoading();

                }

                if(progressDialog != null) {

                    if(progressDialog.isShowing()) {

                        // Dismissing can throw when the dialog's window is no longer attached.
                        // Both of those exceptions are only logged, and progressDialog then stays
                        // non-null.
                        try {

                            progressDialog.dismiss();

                            progressDialog = null;

                        } catch(WindowManager.BadTokenException e) {

                            LibropiaLog.show(e.getMessage());

                        } catch(IllegalArgumentException e) {

                            LibropiaLog.show(e.getMessage());

                        }

                    }

                }

                break;

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Dismisses a dialog that is still showing so it does not outlive the activity's window. It
     * then stops and destroys the WebView before calling the superclass last.
     */
    @Override
    protected void onDestroy() {

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(webView != null) {
            webView.stopLoading();
            webView.destroy();
        }

        super.onDestroy();

    }

}
