/*
 * One instance serves the main page and every popup, because each child WebView it creates gets
 * this same client. The progress dialog and the alert dialogs therefore belong to whichever view
 * is loading or asking. The activity owns the dialog and the popup container, and this class only
 * shows, dismisses, adds and removes.
 */
package eco.app.libropia.v2.web.webchromeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import eco.app.libropia.v2.common.util.LibropiaLog;

/**
 * 도서관 홈페이지 웹뷰의 크롬 클라이언트.
 * 로딩 중에는 진행 다이얼로그를 보이고, 자바스크립트 alert/confirm 은 앱의 대화상자로, window.open 은
 * layoutPopup 에 쌓이는 새 웹뷰로, window.close 는 그 웹뷰를 닫는 것으로 처리한다.
 */
public class LibWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private final ProgressDialog progressDialog;
    private final LinearLayout layoutPopup;

    public LibWebChromeClient(Activity activity, ProgressDialog progressDialog, LinearLayout layoutPopup) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.layoutPopup = layoutPopup;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Returns early when no dialog was given, or when the activity is finishing and showing a
        // window could fail.
        if (progressDialog == null || activity.isFinishing()) {
            return;
        }
        try {
            // Shows the dialog below 100 percent and dismisses it at 100; the isShowing checks
            // keep repeated progress events from showing or dismissing it twice.
            if (newProgress < 100 && !progressDialog.isShowing()) {
                progressDialog.show();
            } else if (newProgress >= 100 && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        } catch (IllegalArgumentException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog is not cancelable, so the page's script, which waits for an answer, is always
        // released through confirm.
        new AlertDialog.Builder(activity)
                .setTitle("알림")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        // True tells the WebView that the alert is handled here, so it shows no dialog of its own.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms and Cancel cancels, which the page sees as true or false from confirm().
        new AlertDialog.Builder(activity)
                .setTitle("알림")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Without a popup container the request is refused and the page gets no new window.
        if (layoutPopup == null) {
            return false;
        }
        WebView child = new WebView(activity);
        WebSettings settings = child.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // A plain WebViewClient keeps the child's navigation inside the child view.
        child.setWebViewClient(new android.webkit.WebViewClient());
        child.setWebChromeClient(this);
        layoutPopup.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutPopup.setVisibility(View.VISIBLE);
        // Handing the child to the transport and sending the message completes the request; the
        // new page loads into the child only after sendToTarget.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Only popups inside layoutPopup are removed; a close from the main page or any other view
        // is ignored.
        if (layoutPopup == null || window.getParent() != layoutPopup) {
            return;
        }
        layoutPopup.removeView(window);
        // The container is hidden once its last popup is gone, and the WebView is destroyed only
        // after it has left the layout.
        if (layoutPopup.getChildCount() == 0) {
            layoutPopup.setVisibility(View.GONE);
        }
        window.destroy();
    }
}
