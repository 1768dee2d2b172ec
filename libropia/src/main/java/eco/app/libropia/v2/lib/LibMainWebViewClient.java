/*
 * Intercepts link clicks in the main library info web view and turns special link schemes into
 * native actions through AndroidExecuter: a phone call, an email window, another homepage or a
 * library map. Every other link falls through to the default WebViewClient handling.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eco.app.libropia.v2.web.android.AndroidExecuter;

/**
 * 메인화면 도서관 정보 웹뷰 Client
 *
 */
public class LibMainWebViewClient extends WebViewClient {
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 인스턴스 선언
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private AndroidExecuter androidExecuter = null;  // Android 액션 컨테이너

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 생성자
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 생성자
	 * @param activity 액티비티
	 */
	public LibMainWebViewClient(Activity activity) {
		this.androidExecuter = new AndroidExecuter(activity); // 해당 Activity로부터 Android 액션 컨테이너 생성
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 이벤트 핸들러
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Starts as true, so each matched scheme reports the link as handled and the web view does
		// not load it.
		boolean ret = true;
		
		////////////////// 전화 걸기 이벤트 //////////////////
		if(url.contains("tel:")) {
			// The checks use contains rather than a prefix test and run in this order, so a URL
			// holding both "tel:" and "map:" anywhere is treated as a phone call.
			this.androidExecuter.phoneCall(url);
		}
		////////////////// 이메일 이벤트 //////////////////
		else if(url.contains("mailto:")) {
			String[] mailReceiver = url.split(":");
			// Takes the part after the first colon, e.g. "mailto:X" gives "X"; any further colon
			// cuts the address off at that point.
			this.androidExecuter.showEmailWindow(mailReceiver[1]);
		}

		////////////////// 타 홈페이지 보기 이벤트 //////////////////
		else if(url.contains("homepage:")) { // 타 홈페이지 보기
			int urlStartPoint = url.indexOf("|");
			String httpUrl = url.substring(urlStartPoint + 1);
			
			int titleStartPoint = url.indexOf(":");	
			// Expects the form "homepage:T|U": the title "T" lies between the first colon and the
			// first bar, and everything after the bar, "U", is the page to open.
			String title = url.substring(titleStartPoint + 1, urlStartPoint);
			
			this.androidExecuter.showOtherHomepage(httpUrl, title);
		}
		////////////////// 도서관 지도 조회 이벤트 //////////////////
		else if(url.contains("map:")) {
			int libInfoIndex = url.indexOf("/");
			String libInfo = url.substring(libInfoIndex + 1);
			
			int titleIndex = url.indexOf(":");

			String title = url.substring(titleIndex + 1, libInfoIndex);
			int positionInfo = url.lastIndexOf("|");
			// For "map:T/I|P" the title is "T", the library info is "I|P" after the first slash,
			// and the position is "P" after the last bar.
			String position = url.substring(positionInfo + 1);
			
			this.androidExecuter.showLibMap(libInfo, "0", position, title);
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

}
