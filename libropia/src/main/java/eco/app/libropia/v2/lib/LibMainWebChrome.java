/*
 * Extends WebChromeClient for a WebView: page-load progress shows or hides a progress layout, and
 * JavaScript alert() calls appear as a native dialog whose button releases the waiting page.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * 도서관 메인(대출 현황) 웹뷰의 크롬 클라이언트. 페이지를 읽는 동안 진행 표시를 보이고,
 * 자바스크립트 alert 는 앱의 대화상자로 보인다.
 */
public class LibMainWebChrome extends WebChromeClient {

	private final Activity activity;
	private final LinearLayout layoutProgress;

	public LibMainWebChrome(Activity activity, LinearLayout layoutProgress) {
		this.activity = activity;
		this.layoutProgress = layoutProgress;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (layoutProgress != null) {
			// Any progress below 100 shows the layout and 100 hides it, so each new load shows it
			// again.
			layoutProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		if (activity == null || activity.isFinishing()) {
			// With no live activity, returning false without a dialog leaves the alert to the
			// WebView's own handling.
			return false;
		}
		// The dialog cannot be cancelled, so the page's alert only ends through the button that
		// calls confirm.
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
		// Returning true tells the WebView the alert is handled here and that confirm will come
		// from the dialog.
		return true;
	}
}
