/*
 * Hosts a library web page in a WebView and connects it to beacon scanning and native navigation.
 * onCreate reads the start URL, title and menu id from the launching intent, starts beacon
 * scanning for the SMART_LIBRARY menu, configures the WebView and loads the URL. While the
 * activity is resumed, a local broadcast receiver turns beacon sightings into beaconDetect
 * JavaScript calls, and the page calls back into native code through the bridge exposed as
 * "Android". The WebView client keeps http, https, file and a few inline schemes inside the view
 * and hands other schemes to Android intents; page-finish hooks push the basket count and clear
 * history on request. onDestroy stops scanning and releases the WebView.
 */
package eco.app.libropia.v2.web.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.service.BeaconServiceManagerSLIB;
import eco.app.libropia.v2.service.BeaconServiceSLIB;
import eco.app.libropia.v2.web.webchromeclient.LibWebChromeClient;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartLibraryWebView extends AppCompatActivity  {
    final private Pattern ACCEPTED_URI_SCHEMA = Pattern
            .compile("(?i)" +
                    "((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)" +
                    "(.*)");
    /**
     * Kept so the anonymous listeners, dialogs and toasts can use the activity as their Context.
     */
    private Activity activity 					= this;
    private WebView webView 					= null;
    private ProgressDialog progressDialog		= null;
    private LinearLayout layoutPopup 			= null;
    /**
     * Set only when beaconLoan allows beacons and the intent carries menuId; beacon forwarding and
     * the basket refresh run only when it equals SMART_LIBRARY, ignoring case.
     */
    private String menuId						= null;
    /**
     * Last count the page pushed through the bridge; it is sent back into the page after each
     * finished load.
     */
    private int basketCnt						= 0;
    /**
     * Signal strength from the latest beacon broadcast; it is reset to 0 when no beacon is found
     * or Bluetooth turns on, so beaconScanStart then reports 0.
     */
    private int rssi							= 0;
    /**
     * Upper-cased id of the last beacon seen; null until the first broadcast, which lets the
     * receiver mark that first sighting with 'true'.
     */
    private String beaconKey					= null;
    private Intent smartLibService				= null;
    /**
     * Set by the bridge's onBack so that the page reached by going back is reloaded once in
     * onPageFinished.
     */
    private boolean needReload	                = false;
    private int backCount	                    = 0;
    /**
     * Start URL from the intent; also the target of home() and of loginRequire redirects, and
     * rewritten with the user number by loginSuccess.
     */
    private String webViewUrl                   = null;
    private View progress                       = null;
    /**
     * Set by pageRefresh so that the refreshed page's onPageFinished clears history, leaving that
     * page as the only entry.
     */
    private boolean clearHistoryFlag            = false;
    private String beaconLoanYN					= "Y";

    /**
     * Registered in onResume and unregistered in onPause, so beacon and Bluetooth events that
     * arrive while the activity is paused are not seen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each sighting overwrites beaconKey and rssi and calls the page's beaconDetect(key,
            // rssi, flag); the flag is 'true' only for the first sighting since the activity
            // started. Example: beacon "ab12" at -70 first gives beaconDetect('AB12', -70,
            // 'true'), later ones end in 'false'.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("eco.app.smartlibrary.beacon")) {

                    if (menuId != null && menuId.equalsIgnoreCase("SMART_LIBRARY")) {
                        if (beaconKey == null) {
                            // toUpperCase needs the beacon_id extra to be present; the sender must
                            // include it.
                            beaconKey = intent.getStringExtra("beacon_id").toUpperCase();
                            rssi = intent.getIntExtra("rssi", 0);
                            webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'true')");
                        } else {
                            beaconKey = intent.getStringExtra("beacon_id").toUpperCase();
                            rssi = intent.getIntExtra("rssi", 0);
                            webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'false')");
                        }
                    }
            }
            // After this, a beaconScanStart call still reports the last key, but with strength 0.
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("eco.app.smartlibrary.beacon.not.found")){
                rssi = 0;
            }
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")){
                // ERROR is the default when the extra is absent; only STATE_ON changes anything.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_ON:
                        rssi = 0;
                        break;
                }
            }
        }
    };


    // Bridge
    private  class SmartLibBridge	{
        /**
         * Page script calls these methods as Android.name(...) on a WebView background thread, so
         * each method that touches the WebView posts a Runnable to run on its UI thread.
         */
        private Context context 						= null;

        public SmartLibBridge(Context context) {
            this.context = context;
        }

        /**
         * needReload is set before the posted goBack so the previous page is reloaded once it
         * finishes; with no history the flag stays set and applies to the next finished load.
         */
        @JavascriptInterface
        public void onBack() {
            needReload = true;
            webView.post(new Runnable(){
                @Override
                public void run(){
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        /**
         * Replays the latest beacon state with the first-sighting flag; before any broadcast the
         * key goes into the script as the text null and rssi as 0.
         */
        @JavascriptInterface
        public void beaconScanStart() {
            webView.post(new Runnable(){
                @Override
                public void run(){
                    webView.loadUrl("javascript:beaconDetect('" + beaconKey + "', " + rssi + ", 'true')");
                }
            });
        }

        /**
         * The flag is set before the posted reload, so the onPageFinished of that reload clears
         * history.
         */
        @JavascriptInterface
        public void pageRefresh(int option) {
            clearHistoryFlag = true;
            webView.post(new Runnable(){
                @Override
                public void run(){
                    webView.reload();
                }
            });
        }

        /**
         * Only stores the int, so no post is needed; the value reaches the page again through
         * basketCntRefresh after the next finished load.
         */
        @JavascriptInterface
        public void basketCnt(int cnt) {
            basketCnt = cnt;
        }

        /**
         * Loads webViewUrl as it is when the Runnable runs, so after loginSuccess the home page
         * carries the user number.
         */
        @JavascriptInterface
        public void home(){
            webView.post(new Runnable(){
                @Override
                public void run(){
                    webView.loadUrl(webViewUrl);
                }
            });
        }

        /**
         * Fills the user number into webViewUrl in two forms: a ##user_no## placeholder, or an
         * empty user_no= parameter followed by &. Example: "a?user_no=&m=1" with id "77" becomes
         * "a?user_no=77&m=1"; a user_no= at the very end has no & and stays empty.
         */
        @JavascriptInterface
        public void loginSuccess(String id, String st){
            webViewUrl = webViewUrl.replace("##user_no##", id);
            webViewUrl = webViewUrl.replace("user_no=&", "user_no=" + id + "&");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_homepage);

        // The code relies on getExtras returning a bundle; getExtras gives null when the intent
        // carries no extras.
        Bundle bundle = getIntent().getExtras();

        if(bundle.containsKey("webViewUrl"))
            webViewUrl = bundle.getString("webViewUrl");

        Uri uri = Uri.parse(webViewUrl);
        String title = "리브로피아";

        if(bundle.containsKey("title"))
            title = bundle.getString("title");

        // The beaconLoan query parameter on the start URL decides whether scanning starts; an
        // absent parameter or Y, in any case, enables it.
        String beaconLoan = uri.getQueryParameter("beaconLoan");
        if(beaconLoan == null || beaconLoan.equalsIgnoreCase("Y")){
            // Warns only when the device has a Bluetooth adapter that is turned off; scanning
            // still starts below either way.
            if(BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled())
                LibropiaUtil.showMsgWindow(activity, "알림", "블루투스 기능을 켜 주시면 비콘 대출이 가능합니다.", "확인");

            if(bundle.containsKey("menuId")) {
                menuId = bundle.getString("menuId");
                if (menuId != null && menuId.equalsIgnoreCase("SMART_LIBRARY")) {
                    // Below API 24 scanning runs in a started service kept in smartLibService so
                    // onDestroy can stop it; from 24 on it goes through the scan manager
                    // singleton, which onDestroy stops under the same version test.
                    if(Build.VERSION.SDK_INT < 24) {
                        smartLibService = new Intent(this, BeaconServiceSLIB.class);
                        startService(smartLibService);
                    }else{
                        BeaconServiceManagerSLIB.getInstance(this).startScan();
                    }

                    // The smart library screen hides the bottom back and forward bar.
                    findViewById(R.id.bottomBtnLayout).setVisibility(View.GONE);
                }
            }
        }

        // Without a start URL the activity shows a toast and finishes; no WebView is set up, so
        // webView stays null, which onResume, onPause, onDestroy and onKeyDown check for.
        if(webViewUrl == null) {
            Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
            finish();
        }else {
            ((TextView) findViewById(R.id.textTitle)).setText(title);

            ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
            LinearLayout bottomHistoryNextLayout = (LinearLayout) findViewById(R.id.bottomHistoryNextLayout);
            LinearLayout bottomHistoryPreLayout = (LinearLayout) findViewById(R.id.bottomHistoryPreLayout);
            layoutPopup = (LinearLayout) findViewById(R.id.layoutPopup);
            Button bottomHistoryNextBtn = (Button) findViewById(R.id.bottomHistoryNextBtn);
            Button bottomHistoryPreBtn = (Button) findViewById(R.id.bottomHistoryPreBtn);

            bottomHistoryNextBtn.setOnClickListener(onClick);
            bottomHistoryPreBtn.setOnClickListener(onClick);
            bottomHistoryNextLayout.setOnClickListener(onClick);
            bottomHistoryPreLayout.setOnClickListener(onClick);
            btnClose.setOnClickListener(onClick);

            // Creates the cookie sync singleton that onResume and onPause fetch with getInstance.
            CookieSyncManager.createInstance(this);
            webView = (WebView) findViewById(R.id.libWebView);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new homePageWebViewClient());
            // progressDialog is still null at this point because it is created further down;
            // onResume installs a new chrome client built with the dialog as it is by then.
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));
            webView.setVerticalScrollbarOverlay(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setGeolocationEnabled(true);

            // Lets page script open new windows; the chrome client receives layoutPopup, and the
            // back handling treats WebViews inside that layout as popups.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.clearCache(true);

            // Pages that declare no charset are decoded as EUC-KR.
            webView.getSettings().setDefaultTextEncodingName("euc-kr");
            // Page script reaches the bridge under this name, for example Android.basketCnt(3).
            webView.addJavascriptInterface(new SmartLibBridge(SmartLibraryWebView.this), "Android");

            webView.loadUrl(webViewUrl);

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");

            progress = findViewById(R.id.progressView);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost popup by running window.close() in it, else goes back in
        // history, else asks before finishing; if the topmost popup child is not a WebView,
        // nothing happens.
        if(layoutPopup != null && layoutPopup.getChildCount() > 0) {
            View v = layoutPopup.getChildAt(layoutPopup.getChildCount() - 1);
            if(v instanceof WebView)
                ((WebView)v).loadUrl("javascript:window.close();");
        }else if(webView.canGoBack()){
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }else{
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("알림");
            ad.setMessage("정말로 종료하시겠습니까?");
            ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            ad.create().show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause removes the chrome client, so a new one is installed on each resume.
        if (webView != null) {
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));
        }

        if(receiver != null){
            Intent intent = new Intent();
            intent.setAction("eco.app.smartlibrary.beacon");
            intent.setAction("eco.app.smartlibrary.beacon.not.found");
            intent.setAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The filter covers the three actions the receiver handles.
            IntentFilter filter = new IntentFilter("eco.app.smartlibrary.beacon");
            filter.addAction("eco.app.smartlibrary.beacon.not.found");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.setWebChromeClient(null);
        }

        // Each resume registers the receiver and each pause unregisters it, so the calls stay
        // paired.
        if(receiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // beaconLoanYN starts as "Y" and is not assigned elsewhere in this class, so this block
        // runs on each destroy; smartLibService is null unless the service was started in
        // onCreate.
        if(beaconLoanYN == null || beaconLoanYN.equalsIgnoreCase("Y")){
            if(smartLibService != null)
                stopService(smartLibService);

            if(Build.VERSION.SDK_INT >= 24) {
                BeaconServiceManagerSLIB.getInstance(this).stopScan();
            }
        }

        // Dismisses the loading dialog if it is still open, before the WebView is released.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    // Handler Back Key Event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops any page load and dismisses the loading dialog, then still returns the default
        // handling, which leads on to onBackPressed; dismiss errors are only logged, and
        // progressDialog is nulled only when dismiss succeeds.
        if(keyCode == KeyEvent.KEYCODE_BACK) {	// back
            if (webView != null) {
                webView.stopLoading();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (final WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (final IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // Onclick Listener
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bottomHistoryPreBtn:		// 네비게이션 - 뒤로가기 버튼
                    // The back button closes the topmost popup first, whereas the back layout
                    // below only moves back in the main history.
                    if (layoutPopup.getChildCount() != 0) {
                        if (webView != null) {
                            View v = layoutPopup.getChildAt(layoutPopup.getChildCount() - 1);
                            if(v instanceof WebView)
                                ((WebView)v).loadUrl("javascript:window.close();");
                        }
                    } else {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }

                    break;
                case R.id.bottomHistoryPreLayout:	// 네비게이션 - 뒤로가기 레이아웃
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }

                    break;
                case R.id.bottomHistoryNextLayout:	// 네비게이션 - 앞으로가기 레이아웃
                case R.id.bottomHistoryNextBtn:		// 네비게이션 - 앞으로가기 버튼
                    // Both forward controls share this case and do nothing when there is no
                    // forward history.
                    if (webView != null && webView.canGoForward()) {
                        webView.goForward();
                    }

                    break;
                // Closes right away, without the confirmation that onBackPressed shows.
                case R.id.btnClose:
                    if (webView != null) {
                        webView.stopLoading();
                    }

                    finish();
                    break;
            }
        }
    };


    /**
     * Web View Client
     */
    private class homePageWebViewClient extends WebViewClient {
        /**
         * Returning true keeps the WebView from loading the URL itself; true stays the result for
         * every non-matching scheme and for the loginRequire redirect.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bRet = true;
            Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(url);

            // Schemes outside ACCEPTED_URI_SCHEMA are never loaded in the WebView; they finish the
            // activity, launch an intent, or open a viewer.
            if (!matcher.matches()) { // 업무적 URL이 아닌 경우..
                String lowerUrl = url.toLowerCase();
                // Ends the activity with RESULT_OK and extra isBookCube=Y, so the caller learns
                // the e-book loan list was requested.
                if(lowerUrl.startsWith("libropiaebookloanlist://")){
                    Intent data = new Intent();
                    data.putExtra("isBookCube" , "Y");

                    setResult(RESULT_OK, data);
                    finish();
                }else if (lowerUrl.startsWith("intent://")) { // play store
                    Intent intent = null;
                    try {
                        // The parsed intent is limited to browsable activities, and its component
                        // and selector are cleared, so the URL cannot name an exact target class.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        LibropiaLog.show(e.getMessage());
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the intent but it names a package, the market
                        // details page for that package is opened instead.
                        if (intent != null && intent.getPackage() != null) {
                            // 앱 설치 창으로 이동
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + intent.getPackage())));
                        }
                    }
                } else {
                    // Any other scheme, for example tel: or market:, is handed to whatever app
                    // views it; if none exists it is only logged.
                    final Uri uriUrl 		= Uri.parse(url);
                    final Intent intent 	= new Intent(Intent.ACTION_VIEW, uriUrl);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }else {
                // A URL ending in loginRequire=true is replaced by webViewUrl, which after
                // loginSuccess carries the user number.
                if(url.endsWith("loginRequire=true")){
                    webView.loadUrl(webViewUrl);
                }else {
                    bRet = super.shouldOverrideUrlLoading(view, url);
                }
            }

            return bRet;
        }


        /**
         * Both buttons cancel the handler, so the page does not load after an SSL error; the
         * message depends on the primary error, with four specific causes sharing one text and any
         * other code another, each followed by a line saying the page cannot open.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                       SslError error) {
            StringBuffer sb 		= new StringBuffer();
            AlertDialog.Builder builder 	= new AlertDialog.Builder(activity);
            AlertDialog ad;

            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.cancel();
                        }
                    }).setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.cancel();
                        }
                    });

            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED   : sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n"); break;
                case SslError.SSL_IDMISMATCH: sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n"); break;
                case SslError.SSL_NOTYETVALID: sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n"); break;
                case SslError.SSL_UNTRUSTED	: sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n"); break;
                default: sb.append("보안 인증서에 오류가 있습니다.\n"); break;
            }

            sb.append("페이지를 열 수 없습니다.");
            builder.setTitle("SSL 인증 오류");
            builder.setMessage(sb.toString());

            ad = builder.create();
            ad.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress view shows while a page loads and is hidden again in onPageFinished.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);

            // The reload triggers another onPageFinished with the flag already cleared, so only
            // one extra reload happens.
            if (needReload	) {
                needReload = false;
                webView.reload();
            }

            // The basket count goes to the page after each finished load, including the one
            // triggered by the reload above.
            if(menuId != null && menuId.equalsIgnoreCase("SMART_LIBRARY")){
                webView.loadUrl("javascript:basketCntRefresh("+basketCnt+")");
            }

            // After the login-ok page, history is cleared so back cannot return to the pages
            // before it.
            if(url.contains("smartLibrary/loginOk"))
                webView.clearHistory();

            if(clearHistoryFlag){
                webView.clearHistory();
                clearHistoryFlag = false;
            }
        }
    }
}
