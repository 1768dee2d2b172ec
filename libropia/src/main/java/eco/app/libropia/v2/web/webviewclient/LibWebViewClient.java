/*
 * Turns links clicked in a WebView into native actions on an AndroidExecuter built from the
 * hosting activity. shouldOverrideUrlLoading tests custom prefixes in order, parses a title,
 * target URL or map data out of the link text, and returns true so the WebView does not load the
 * link itself. Other links get the default handling. The library name from the constructor is
 * passed to each library-homepage call.
 */
package eco.app.libropia.v2.web.webviewclient;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.web.android.AndroidExecuter;

public class LibWebViewClient extends WebViewClient {

    private Activity activity = null;
    private AndroidExecuter androidExecuter = null;
    private String libName = null;

    public LibWebViewClient(Activity activity, String selectLibName) {
        super();
        this.activity = activity;
        androidExecuter = new AndroidExecuter(activity);
        libName = selectLibName;
    }

    // Mobile 장치내에 내장된 WebView 문서에 대한 내비게이션 모드를 Control한다
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Calling Number Function 의 경우
        if (url.startsWith("tel:")) {
            androidExecuter.phoneCall(url);
            return true;
        }

        // sending mail function 의 경우
        else if (url.startsWith("mailto:")) {
            String[] mailReceiver = url.split(":");
            androidExecuter.showEmailWindow(mailReceiver[1]);
            return true;
        }
        // 도서관 홈페이지일 경우
        else if (url.startsWith("homepage:")) {
            int urlStartPoint = url.indexOf("|");
            String httpUrl = url.substring(urlStartPoint + 1);
            int titleStartPoint = url.indexOf(":");
            String title = url.substring(titleStartPoint + 1, urlStartPoint);
            androidExecuter.showOtherHomepage(httpUrl, title);
            return true;
        }
        // 모바일 도서관 홈페이지 일 경우
        else if (url.startsWith("libweb")) {
            int urlStartPoint = url.indexOf("|");
            String httpUrl = url.substring(urlStartPoint + 1);
            int titleStartPoint = url.indexOf(":");
            String title = url.substring(titleStartPoint + 1, urlStartPoint);
            androidExecuter.showLibHomepage(httpUrl, title, 0, libName);
            return true;
        }

        // 길 안내
        else if (url.startsWith("map:")) {
            // For "map:Lib/A|B" the title is "Lib", libInfo is "A|B" (everything after the first
            // slash), and position is "B" (after the last "|").
            int libInfoIndex = url.indexOf("/");
            String libInfo = url.substring(libInfoIndex + 1);

            int titleIndex = url.indexOf(":");
            String title = url.substring(titleIndex + 1, libInfoIndex);

            int positionInfo = url.lastIndexOf("|");
            String position = url.substring(positionInfo + 1);

            androidExecuter.showLibMap(libInfo, "0", position, title);
            return true;
        }
        // 이전으로가기
        else if (url.startsWith("goback:")) {
            activity.finish();
            return true;
        }
        // 전자책 대출
        else if(url.startsWith("ebooklend:")){
            // Lends only when external storage is mounted. Otherwise it shows a toast, and the
            // link is still consumed.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                Toast.makeText(activity, activity.getResources().getString(R.string.msg_usb_mount), Toast.LENGTH_LONG).show();
            else {
                int point = url.indexOf(":");
                String ebooklendUrl = url.substring(point+1);
                androidExecuter.showLibHomepage(ebooklendUrl, "대출완료", 1, libName);
            }
            return true;
        }
        // 오류 체크용
        else {
            Log.d("onVshouldOverrideUrlLoading : ", url);
            // Any other scheme, including plain http links, gets the default WebViewClient
            // decision.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Shows the WebView's error description as a long toast.
        Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onScaleChanged(final WebView view, float oldScale, final float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

}
