/*
 * Hosts a full-screen WebView for the web page whose address arrives as the "webViewUrl" extra,
 * with back/forward controls, a close button and a title bar. Links whose scheme is not a normal
 * web scheme are handed to other apps or the store, and one custom scheme ends the activity with a
 * result. Pages talk back through the JavaScript bridge named Android, and the activity pushes
 * beacon readings and a basket count into them by running javascript: URLs. Popup windows live as
 * child views of layoutPopup, and back handling closes the newest popup before it touches the main
 * history.
 */
package eco.app.libropia.v2.web.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import eco.app.libropia.v2.web.webchromeclient.LibWebChromeClient;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 홈페이지형태로 제작
 */

public class HomePageWebView extends AppCompatActivity
{
    private final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)" + "((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)" + "(.*)");

    private Activity activity = this;
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private LinearLayout layoutPopup = null;
    /**
     * Compared with "SMART_LIBRARY" before basket counts or beacon data are sent to the page.
     */
    private String menuId   = null;
    /**
     * Last count reported by the page through the bridge; re-sent to the page after each finished
     * load.
     */
    private int basketCnt   = 0;
    private int rssi        = 0;
    /**
     * Stays null until the first beacon broadcast, which is how the receiver tells a first
     * detection from later ones.
     */
    private String beaconKey= null;

    /**
     * Stopped in onDestroy when it is not null.
     */
    private Intent smartLibService = null;

    /**
     * Set by the bridge's onBack and consumed by the next onPageFinished, which reloads the page
     * once.
     */
    private boolean needReload = false;

    // 작은따옴표로 감싼 JavaScript 문자열 안에 넣을 값을 이스케이프
    private static String escapeJs(String value)
    {
        // A null value passes through unchanged.
        if(value == null)
        {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. For example, it's 5% becomes it\'s 5\x25, and a raw newline becomes the
        // two characters \n, so the value cannot end the quoted string or the script line.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reads the URL and optional title from the extras, wires the buttons and configures and loads
     * the WebView. Without a URL it shows a toast and finishes without building the WebView, so
     * the lifecycle methods below check webView for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_homepage);

        String webViewUrl   = null;
        String title        = null;

        Bundle param = getIntent().getExtras();
        if(param.containsKey("webViewUrl"))
        {
            webViewUrl = param.getString("webViewUrl");
        }

        if(param.containsKey("title"))
        {
            title = param.getString("title");
        }
        else
        {
            // Fallback title when the caller passes none.
            title = "리브로피아";
        }

        if(webViewUrl == null)
        {
            Toast.makeText(activity, "관리자에게 문의하세요.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            //웹뷰 타이틀
            ((TextView)findViewById(R.id.textTitle)).setText(title);

            /*
            하단 탭 및 상단 닫기버튼 할당
             */
            ImageView   btnClose = (ImageView)findViewById(R.id.btnClose);
            LinearLayout bottomHistoryNextLayout = (LinearLayout)findViewById(R.id.bottomHistoryNextLayout);
            LinearLayout bottomHistoryPreLayout  = (LinearLayout)findViewById(R.id.bottomHistoryPreLayout);

            layoutPopup = (LinearLayout)findViewById(R.id.layoutPopup);

            Button bottomHistoryNextBtn = (Button)findViewById(R.id.bottomHistoryNextBtn);
            Button bottomHistoryPreBtn  = (Button)findViewById(R.id.bottomHistoryPreBtn);

            bottomHistoryNextBtn.setOnClickListener(onClick);
            bottomHistoryPreBtn.setOnClickListener(onClick);
            bottomHistoryNextLayout.setOnClickListener(onClick);
            bottomHistoryPreLayout.setOnClickListener(onClick);
            btnClose.setOnClickListener(onClick);

            // The cookie sync manager must exist before onResume and onPause call getInstance on
            // it.
            CookieSyncManager.createInstance(this);

            webView = (WebView)findViewById(R.id.libWebView);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new homePageWebViewClient());
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));
            webView.setVerticalScrollbarOverlay(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Clears the cache before the first load, so the page is fetched fresh each time the
            // activity opens.
            webView.clearCache(true);
            // Used for pages that do not declare their own character set.
            webView.getSettings().setDefaultTextEncodingName("euc-kr");
            // Pages reach SmartLibBridge as window.Android, for example Android.onBack().
            webView.addJavascriptInterface(new SmartLibBridge(this), "Android");
            // Loading starts only after the clients and bridge are attached, so the first page
            // already has them.
            webView.loadUrl(webViewUrl);

            // The spinner dialog is dismissed in onKeyDown and onDestroy when it is showing.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
        }
    }

    /**
     * Back closes the newest popup first, then walks the main history back, and leaves the
     * activity only when there is no history left.
     */
    @Override
    public void onBackPressed()
    {
        View    childWebView    = null;
        WebView currentWebView  = null;

        if(layoutPopup!=null && layoutPopup.getChildCount()>0)
        {
            // The last child is the most recently opened popup; it is asked to close itself by
            // running window.close() in it.
            childWebView    = layoutPopup.getChildAt(layoutPopup.getChildCount()-1);

            if(childWebView instanceof WebView)
            {
                currentWebView = (WebView) childWebView;
                currentWebView.loadUrl("javascript:window.close();");
            }
        }
        else
        {
            if(webView.canGoBack())
            {
                webView.goBack();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * A new chrome client is attached on each resume because onPause removes it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(webView!=null)
        {
            webView.setWebChromeClient(new LibWebChromeClient(activity, progressDialog, layoutPopup));
        }

        if (receiver != null)
        {
            // Beacon broadcasts are received only between onResume and onPause, since onPause
            // unregisters the same receiver.
            registerReceiver(receiver,  new IntentFilter("eco.app.smartlibrary.beacon"));
        }

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(webView!=null)
        {
            // Detaching the chrome client stops page callbacks from reaching it while the activity
            // is paused.
            webView.setWebChromeClient(null);
        }

        if (receiver != null)
        {
            unregisterReceiver(receiver);
        }

        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Stops the service if one was set, dismisses a still-showing dialog, and stops and destroys
     * the WebView.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(smartLibService!=null)
        {
            stopService(smartLibService);
        }

        if(progressDialog!=null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if(webView!=null)
        {
            webView.stopLoading();
            webView.destroy();
        }
    }

    /**
     * On the back key, stops any load and dismisses the spinner. It still returns the superclass
     * result, so normal back handling is not consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(webView!=null)
            {
                webView.stopLoading();
            }

            if(progressDialog!= null && progressDialog.isShowing())
            {
                // Dismissing can throw if the dialog's window is already gone; both cases are
                // logged and ignored. The field is cleared only when dismiss succeeds.
                try
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (WindowManager.BadTokenException e)
                {
                    LibropiaLog.show(e.getMessage());
                }
                catch (IllegalArgumentException e)
                {
                    LibropiaLog.show(e.getMessage());
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
    WebView
      - URI SCHEMA 체크
     */
    private class homePageWebViewClient extends WebViewClient
    {
        /**
         * Returns true when the app has handled a URL itself, so the WebView does not load it.
         * URLs that match the accepted schemes go to the superclass default.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean bResult = true;

            Matcher m = ACCEPTED_URI_SCHEMA.matcher(url);

            if(!m.matches())
            {

                // Only the scheme checks below are lower-cased; the intent parser and Uri.parse
                // still get the original url.
                String urlLowerCase = url.toLowerCase();

                // This scheme ends the activity with RESULT_OK and an "isBookCube" extra of "Y"
                // for the caller.
                if(urlLowerCase.startsWith("libropiaebookloanlist://"))
                {
                    Intent intentResult = new Intent();
                    intentResult.putExtra("isBookCube", "Y");
                    setResult(RESULT_OK, intentResult);
                    finish();
                }
                else if(urlLowerCase.startsWith("intent://"))
                {
                    Intent intent   = null;
                    Intent intent2  = null;

                    try
                    {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With the component and selector cleared and the browsable category
                        // added, the system resolves the intent by its action, data and categories
                        // rather than by a class named in the URI.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                    catch (URISyntaxException ex)
                    {
                        LibropiaLog.show(ex.getMessage());
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // When no app can handle the intent, the store page for the package named
                        // in the URI is opened. If the URI names no package, nothing happens.
                        if(intent!=null)
                        {
                            String packageName = intent.getPackage();
                            if(packageName != null)
                            {
                                intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                                startActivity(intent2);
                            }
                        }
                    }
                }
                else if(urlLowerCase.startsWith("ipaprikab2b://"))
                {
                    try
                    {
                        Uri uriUrl = Uri.parse(url);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
                        startActivity(launchBrowser);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // If no app handles this scheme, the store page for that fixed package id
                        // is opened.
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.inn.ipaprikab2b")));
                    }
                }
                else
                {
                    // Any other scheme is offered to whichever app handles it; if none does, the
                    // link is ignored but still counted as handled.
                    try
                    {
                        Uri uriUrl = Uri.parse(url);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
                        startActivity(launchBrowser);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
            }
            else
            {
                bResult =  super.shouldOverrideUrlLoading(view, url);
            }
            return bResult;
        }

        //SSLCERT
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            // Builds an alert about the certificate problem. Both buttons cancel the handler, so
            // the page with the bad certificate is never loaded.
            Log.d("sslErr", error.toString());
            StringBuffer sb = new StringBuffer();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

            // The first four cases fall through to one shared message.
            switch (error.getPrimaryError()) {

                case SslError.SSL_UNTRUSTED:
                    // 신뢰할 수 없는 인증서인 경우
                case SslError.SSL_EXPIRED:
                    // 만료된 인증서인 경우
                case SslError.SSL_IDMISMATCH:
                    // 리다이렉션과 같은 발급받은 사이트와다른 경우
                case SslError.SSL_NOTYETVALID:
                    // 인증서가 유효되기 전인 경우
                    sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                    break;

                // A date-invalid error falls through into default and gets the generic message.
                case SslError.SSL_DATE_INVALID:
                    // 날짜가 유효하지 않은 경우

                default:
                    sb.append("보안 인증서에 오류가 있습니다.\n");
                    break;
            }
            sb.append("페이지를 열 수 없습니다.");
            builder.setTitle("SSL 인증 오류");
            builder.setMessage(sb.toString());

            AlertDialog ad = builder.create();
            ad.show();

        }

        //SmartLibrary
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // The flag is cleared before reload, so the reload's own finish does not reload again.
            if(needReload)
            {
                needReload = false;
                webView.reload();
            }

            // Pushes the stored basket count into the page after every load, reloads included.
            if(menuId!=null && menuId.equalsIgnoreCase("SMART_LIBRARY"))
            {
                webView.loadUrl("javascript:basketCntRefresh("+ basketCnt +")");
            }
        }
    }

    /**
     * Forwards each beacon broadcast to the page's beaconDetect function as id, signal strength
     * and a first-detection flag.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null && action.equalsIgnoreCase("eco.app.smartlibrary.beacon"))
            {
                if(menuId!=null && menuId.equalsIgnoreCase("SMART_LIBRARY"))
                {
                    // The third argument is 'true' only for the first beacon seen in this activity
                    // and 'false' after that. The id is upper-cased before escaping, so "ab12"
                    // arrives in the page as 'AB12'.
                    if(beaconKey == null)
                    {
                        beaconKey   = intent.getStringExtra("beacon_id").toUpperCase();
                        rssi        = intent.getIntExtra("rssi", 0);
                        webView.loadUrl("javascript:beaconDetect('"+ escapeJs(beaconKey) +"', "+ rssi +", 'true')");
                    }
                    else
                    {
                        beaconKey      = intent.getStringExtra("beacon_id").toUpperCase();
                        rssi        = intent.getIntExtra("rssi", 0);
                        webView.loadUrl("javascript:beaconDetect('"+ escapeJs(beaconKey) +"', "+ rssi +", 'false')");
                    }
                }
            }
        }
    };

    /**
     * Methods the page calls through window.Android. These calls arrive on a WebView background
     * thread, so each WebView operation is posted to the UI thread.
     */
    private class SmartLibBridge
    {
        private Context context = null;

        public SmartLibBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void onBack()
        {
            // Set before the posted goBack, so the page that finishes after going back is reloaded
            // once. If there is no history, the flag stays set and the next finished load reloads
            // instead.
            needReload = true;

            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(webView.canGoBack())
                    {
                        webView.goBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void beaconScanStart()
        {
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Replays the last stored beacon as a first detection. Before any broadcast,
                    // beaconKey is null, so escapeJs returns null and the script gets the text
                    // null between the quotes.
                    webView.loadUrl("javascript:beaconDetect('"+ escapeJs(beaconKey) +"', "+ rssi +", 'true')");
                }
            });
        }

        @JavascriptInterface
        public void pageRefresh(int option)
        {
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.reload();
                }
            });
        }

        @JavascriptInterface
        public  void basketCnt(int cnt)
        {
            // Only stores the value; it reaches the page on the next onPageFinished.
            basketCnt = cnt;
        }
    }

    /**
     * Shared click handler for the bottom history controls and the close button.
     */
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View    childWebView    = null;
            WebView currentWebView  = null;

            switch(v.getId())
            {
                // The next layout and button both move forward in the main history.
                case R.id.bottomHistoryNextLayout:
                case R.id.bottomHistoryNextBtn:
                    if(webView!=null && webView.canGoForward())
                    {
                        webView.goForward();
                    }
                    break;
                case R.id.bottomHistoryPreLayout:
                    if(webView!=null && webView.canGoBack())
                    {
                        webView.goBack();
                    }
                    break;
                case R.id.bottomHistoryPreBtn:
                    //팝업윈도우가 없으면 History기능 동작
                    //팝업윈도우가 있으면 팝업창 닫기
                    if(layoutPopup.getChildCount() == 0)
                    {
                        if(webView!=null && webView.canGoBack())
                        {
                            webView.goBack();
                        }
                    }
                    else
                    {
                        if(webView!=null)
                        {
                            // Closes only the newest popup, the last child, matching
                            // onBackPressed.
                            childWebView = layoutPopup.getChildAt(layoutPopup.getChildCount()-1);
                            if(childWebView instanceof WebView)
                            {
                                currentWebView = (WebView) childWebView;
                                currentWebView.loadUrl("javascript:window.close();");
                            }
                        }
                    }
                    break;
                // Stops any load in progress before finishing the activity.
                case R.id.btnClose:
                    if(webView!=null)
                    {
                        webView.stopLoading();
                    }
                    finish();
                    break;
            }
        }
    };
}
