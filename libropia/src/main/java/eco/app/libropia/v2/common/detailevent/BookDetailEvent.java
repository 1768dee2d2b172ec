package eco.app.libropia.v2.common.detailevent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.mylib.add.MyLibShelfBookAddActivity;
import eco.app.libropia.v2.social.comment.UserCommentBookDetailActivity;
import eco.app.libropia.v2.social.review.UserReviewListActivity;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 가치있는 책정보 이벤트 처리
 * 
 *  1. 목적: 가치있는 책 상세정보 이벤트 처리가 목적
 *  2. 동작 시나리오
 *     Activity에서 고유 기능 호출
 * 
 *  3. 주요 메소드 기능
 *     goToComment: 한줄평 페이지로 이동
 *     goToReviewList: 서평 페이지로 이동
 *     goToBookAddShelf: 내서재 추가 페이지로 이동
 *     goToAladin: 알라딘 페이지로 이동
 *     goToKakaoStrory: 카카오 스토리 공유 (서비스 준비중 안내)
 *     goToKakaoTalk: 카카오 톡 공유 (서비스 준비중 안내)
 * </pre>
 */

public class BookDetailEvent {
	/**
	 * overView: storylink
	 */
	private static String storyLinkApiVersion = "1.0";
	/**
	 * This value serves both as the probe URI in isAvailableStoryIntent and as the prefix of the
	 * posting URI, so changing it affects both.
	 */
	private static String storyLinkURLBaseString = "storylink://posting";
	
	/**
	 * overView: kakaolink
	 */
	private static String KakaoLinkApiVersion = "2.0";
	/**
	 * This value serves both as the probe URI in isAvailableKaKaoTalkIntent and as the prefix of
	 * the send URI.
	 */
	private static String KakaoLinkURLBaseString = "kakaolink://sendurl";
	
	/**
	 * overview: 일단은 charset UTF-8을 사용.
	 */
	private static Charset LinkCharset = Charset.forName("UTF-8");
	/**
	 * The charset name is used by URLEncoder and by the byte re-decoding in the open methods.
	 */
	private static String LinkEncoding = LinkCharset.name();
	
	/**
	 * overView: 한줄평 보기
	 * @param activity
	 * @param bookType
	 * @param thumbNail
	 * @param title
	 * @param author
	 * @param isbn
	 * @param comkey
	 * @param comcode
	 */
	public static void goToComment(Activity activity, String bookType, String thumbNail, String title, String author, String isbn, String comkey, String comcode) {
		// A null or whitespace-only ISBN stops here with a notice, and no screen is opened.
		if(isbn == null || isbn.trim().length() == 0) {
			LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
			return;
		}
		Intent intent = new Intent(activity, UserCommentBookDetailActivity.class);	
		intent.putExtra("bookType", bookType);
		intent.putExtra("imageUrl", thumbNail);
		intent.putExtra("title", title);
		intent.putExtra("author", author);
		intent.putExtra("isbn", isbn);
		intent.putExtra("comcode", comcode);
		// The receiving activity reads these exact extra names. Note "comKey" here versus "comkey"
		// in the other methods.
		intent.putExtra("comKey", comkey);	
		activity.startActivity(intent);
	}
	
	/**
	 * overView: 서평 보기
	 * @param activity
	 * @param bookType
	 * @param bookIsbn
	 * @param comkey
	 * @param comcode
	 */
	public static void goToReviewList(Activity activity, String bookType, String bookIsbn, String comkey, String comcode) {
		if(bookIsbn == null || bookIsbn.trim().length() == 0) {
			LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
			return;
		} 
		Intent reviewIntent = new Intent(activity, UserReviewListActivity.class);
		reviewIntent.putExtra("bookType", bookType);
		reviewIntent.putExtra("bookIsbn", bookIsbn);
		reviewIntent.putExtra("comkey", comkey);
		reviewIntent.putExtra("comcode", comcode);
		activity.startActivity(reviewIntent);
	}
	
	/**
	 * overView: 내서재에 추가
	 * @param activity
	 * @param bookType
	 * @param libCode
	 * @param bookIsbn
	 * @param comkey
	 * @param comcode
	 * @param saveInfo
	 */
	public static void  goToBookAddShelf(Activity activity, String bookType, String libCode, String bookIsbn, String comkey, String comcode, String saveInfo) {
		if(bookIsbn == null || bookIsbn.trim().length() == 0) {
			LibropiaUtil.showMsgWindow(activity, "알림", "ISBN을 찾을 수 없습니다.", "확인");
			return;
		}		
		Intent addShelfIntent = new Intent(activity, MyLibShelfBookAddActivity.class);
		addShelfIntent.putExtra("bookType", bookType);
		addShelfIntent.putExtra("bookIsbn", bookIsbn);
		addShelfIntent.putExtra("comkey", comkey);
		addShelfIntent.putExtra("comcode", comcode);
		addShelfIntent.putExtra("libCode",libCode);
		addShelfIntent.putExtra("saveInfo",saveInfo);
		activity.startActivity(addShelfIntent);
	}
	
	/**
	 * overView: 알라딘 보기
	 * @param activity
	 * @param url
	 */
	public static void  goToAladin(Activity activity, String url) {
		// The URL is passed through unchanged, and the page title is fixed.
		Intent intent = new Intent(activity, HomePageWebView.class);
		intent.putExtra("title", "온라인 서점");
		intent.putExtra("webViewUrl",url);
		activity.startActivity(intent);
	}
	/**
	 * overView: KakaoStrory 공유 (서비스 준비중 안내 메세지 출력)
	 * @param activity
	 * @param imageUrl
	 * @param title
	 * @param author
	 * @param publisher
	 * @param isbn
	 */
	public static void goToKakaoStrory(Activity activity, String imageUrl, String title, String author, String publisher, String isbn) {		
		// This only shows a notice; no share is started.
		LibropiaUtil.showMsgWindow(activity, "알림", "서비스 준비중입니다.", "확인");
	}		
	/**
	 * overView: KakaoTalk 공유 (서비스 준비중 안내 메세지 출력)
	 * @param activity
	 * @param imageUrl
	 * @param title
	 * @param author
	 * @param publisher
	 * @param isbn
	 */
	public static void goToKakaoTalk(Activity activity, String imageUrl, String title, String author, String publisher, String isbn) {
		LibropiaUtil.showMsgWindow(activity, "알림", "서비스 준비중입니다.", "확인");
	}

	/**
	 * overview: 공유용 파라미터 Bundle을 구성하는 메서드
	 * @param activity
	 * @param title
	 * @param picture
	 * @param author
	 * @param publisher
	 * @param isbn
	 */
	private static void publishFeedDialog(Activity activity, String title, String picture, String author, String publisher, String isbn) {
		// The author and publisher are joined with " | ". Author "A" and publisher "P" give "A |
		// P", only "P" gives "P", and neither gives "".
		String description = "";
		if(author != null) {
			description = author;
		} 
		if(publisher != null) {
			if(description.length() != 0)  {
				description += " | ";
			}
			description += publisher;
		}
		String libropiaUrl = "http://m.bookshare.example/app_web/linkBookDetail.jsp?isbn="+isbn;
		// A blank ISBN falls back to the site root instead of a book detail link.
		if(isbn == null || isbn.trim().length() == 0) {
			libropiaUrl = "http://www.bookshare.example";
		}
		Bundle params = new Bundle();
	    params.putString("name", title);									
	    params.putString("caption",""); 										
	    params.putString("description", description);												
	    params.putString("link", libropiaUrl);						
	    params.putString("picture", picture);
	}

	/**
	 * overview: KakaoStoryLink를 실행하기 위한 SendLink를 띄우는 메서드 <br />
	 * 			이 메서드를 호출할 경우 Activity타입으로 activity를 같이 넘겨주어야 한다.
	 * @param activity
	 * @param title
	 * @param description
	 * @param image
	 * @param isbn
	 * @throws PackageManager.NameNotFoundException 
	 */
	private static void sendStoryPostingLink(Activity activity, String title, String description, String image, String isbn) throws PackageManager.NameNotFoundException {
		
		// 카카오 스토리 메시지 설치 여부 판단
		if ( !isAvailableStoryIntent(activity) ) {
			LibropiaUtil.showMsgWindow(activity, "알림", "카카오스토리를 설치 하시기 바랍니다.", "확인");
			return;						
		}
		// imageurl is stored as a String[] because appendUrlInfo turns that key into a JSON array
		// through getImageUrl. Other values go in unchanged.
		Map<String, Object> urlInfoAndroid = new Hashtable<String, Object>(1);
		urlInfoAndroid.put("title", title);
		urlInfoAndroid.put("desc", description);
		urlInfoAndroid.put("imageurl", new String[]{image});
		urlInfoAndroid.put("type", "book");
		String libropiaUrl = "http://m.bookshare.example/app_web/linkBookDetail.jsp?isbn="+isbn;
		if(isbn == null || isbn.trim().length() == 0) {
			libropiaUrl = "http://www.bookshare.example";
		}
		// versionName comes from this package's PackageInfo. NameNotFoundException propagates to
		// the caller.
		openKakaoStoryLink(activity, libropiaUrl, activity.getPackageName(), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, "LIBROPIA", LinkEncoding, urlInfoAndroid);
	}
	
	/**
     * Kakao Story의 urlinfo를 생성하여 넘겨주는 메서드
     * @param activity
     * @param post
     * @param appId
     * @param appVer
     * @param appName
     * @param encoding
     * @param urlInfoAndroid
     */
    private static void openKakaoStoryLink(Activity activity, 
            String post, String appId, String appVer, String appName, String encoding, 
            Map<String, Object> urlInfoAndroid) {
        // Every scalar argument must be non-blank, or IllegalArgumentException is thrown.
        // urlInfoAndroid is not checked.
        if(isEmptyString(post) || isEmptyString(appId) || isEmptyString(appVer) || isEmptyString(appName) || isEmptyString(encoding)) {
            throw new IllegalArgumentException();
        }

        try {        
            // Only when the requested charset is UTF-8 is post round-tripped through its bytes. An
            // unknown charset name throws an unchecked exception from Charset.forName, which is
            // not caught here.
            if (LinkCharset.equals(Charset.forName(encoding)) ) 
            {
                post = new String(post.getBytes(encoding), LinkEncoding);
            }
        } catch (UnsupportedEncodingException e) {
        	LibropiaLog.show(e.getMessage());
        }
        
        String params = getBaseStoryLinkUrl();
        params = appendParam(params, "post", post);
        params = appendParam(params, "appid", appId);
        params = appendParam(params, "appver", appVer);
        params = appendParam(params, "apiver", storyLinkApiVersion);
        params = appendParam(params, "appname", appName);
        params = appendUrlInfo(params, urlInfoAndroid);
        openStoryLink(activity, params);
    }

	   /**
     * SendLink가 가능한지 여부를 판별하는 메서드
     * @param activity
     * @return
     */
	private static boolean isAvailableStoryIntent(Activity activity) {
        // This returns true only if some activity resolves ACTION_SEND for the storylink URI with
        // MATCH_DEFAULT_ONLY.
        Uri kakaoLinkTestUri = Uri.parse(storyLinkURLBaseString);

        Intent intent = new Intent(Intent.ACTION_SEND, kakaoLinkTestUri);
        
        List<ResolveInfo> list = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        return list != null && list.size() > 0;
    }
    /**
     * 파라미터를 쌓기위한 메서드
     * @param params
     * @param name
     * @param value
     * @return
     */
    private static String appendParam(String params, String name, String value) {
        try {
            // A null value makes URLEncoder throw NullPointerException. An encoding failure is
            // only logged, and params is returned without this pair.
            String encodedValue = URLEncoder.encode(value, LinkEncoding);
            // Every pair ends with '&' so the next one can be appended directly: "a=1&" then
            // "a=1&b=2&".
            params += name + "=" + encodedValue + "&";
            
        } catch (UnsupportedEncodingException e) {
        	LibropiaLog.show(e.getMessage());
        }
        return params;
    }

    /**
     * Kakao Story중 Android용 urlinfo를 생가하는 메서드
     * <br />
     * url에 이미지가 있는 경우 imageurl을 []로 감싸줌
     * @param params
     * @param urlInfoAndroid
     * @return
     */
    private static String appendUrlInfo(String params, Map<String, Object> urlInfoAndroid) {
        // A JSONException is only logged, and whatever was built so far is still encoded and
        // appended.
        String param = params + "urlinfo="; 
        JSONObject metaObj = new JSONObject();
        try {
            // Hashtable key order is not fixed, so field order inside urlinfo can vary between
            // calls.
            for (String key : urlInfoAndroid.keySet()) {
                if("imageurl".equals(key)) {
                    metaObj.put(key, getImageUrl(urlInfoAndroid.get(key)));
                } else {
                    metaObj.put(key, urlInfoAndroid.get(key));
                }
                
            }
        } catch (JSONException e) {
        	LibropiaLog.show(e.getMessage());
        }

        try {
            String encodedValue = URLEncoder.encode(metaObj.toString(), LinkEncoding);
            param += encodedValue;
            
        } catch (UnsupportedEncodingException e) {
        	LibropiaLog.show(e.getMessage());
        }
        return param;
    }
    
    /**
     * 이미지 URL을 생성하는 메서드
     * @param imageUrl
     * @return
     */
    private static JSONArray getImageUrl(Object imageUrl) {
        JSONArray arrImageUrl = new JSONArray();
        // The value must be a String[]; any other type throws ClassCastException.
        String[] objImageUrl = (String[])imageUrl;
            
        for(int i=0; i<objImageUrl.length; i++) {
            arrImageUrl.put(objImageUrl[i]);
        }
            
        return arrImageUrl;
    }
    
    /**
     * SendLink로 사용할 URI의 BaseString을 리턴하는 메서드
     * @return
     */
    private static String getBaseStoryLinkUrl() {
        return storyLinkURLBaseString + "?";
    }

    /**
     * Kakao Story를 전송하는 메서드
     * @param activity
     * @param param
     */
    private static void openStoryLink(Activity activity, String param) {
        try {
        	// A missing handler is caught and logged, so the caller does not crash.
        	Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(param));
           	activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	LibropiaLog.show(e.getMessage());
        }
    }
    /**
     * overview: KakaoTalk Link를 실행하기 위한 SendLink를 띄우는 메서드 <br />
     * 			이 메서드를 호출할 경우 Activity타입으로 activity를 같이 넘겨주어야 한다.
     * @param activity
     * @param title
     * @param description
     * @param image
     * @param isbn
     * @throws PackageManager.NameNotFoundException 
     */
    private static void sendKakaoTalkLink(Activity activity, String title, String description, String image, String isbn) throws PackageManager.NameNotFoundException {
    	// 카카오톡 설치 여부 판단
        if ( !isAvailableKaKaoTalkIntent(activity) ) {
			LibropiaUtil.showMsgWindow(activity, "알림", "카카오톡을 설치 하시기 바랍니다.", "확인");
			return;						
		}

        // A blank ISBN falls back to the site root, the same rule as in sendStoryPostingLink.
        String libropiaUrl = "http://m.bookshare.example/app_web/linkBookDetail.jsp?isbn="+isbn;
        if(isbn == null || isbn.trim().length() == 0) {
        	libropiaUrl = "http://www.bookshare.example";
        }
    	// This builds two metainfo entries, Android then iOS, each with os, devicetype, installurl
    	// and executeurl.
    	ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
				// Android의 경우
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", "market://details?id=eco.app.libropia.v2");
		metaInfoAndroid.put("executeurl", "libropia://init");
		 // IOS의 경우
		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");  
        metaInfoIOS.put("installurl", "http://itunes.apple.com/app/idYOUR_APP_STORE_ID");
        metaInfoIOS.put("executeurl", "libropia://");
		
		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);
		
		// The description is sent as the message, and openKakaoAppLink rejects a blank one.
		openKakaoAppLink(activity, libropiaUrl, description, activity.getPackageName(), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, "LIBROPIA", LinkEncoding, metaInfoArray);				        
	}
	
    /**
     * KakaoTalk Link 파라미터를 구성하여 전송하는 메서드
     * @param activity
     * @param url
     * @param message
     * @param appId
     * @param appVer
     * @param appName
     * @param encoding
     * @param metaInfoArray
     */
    private static void openKakaoAppLink(Activity activity, 
    		   String url, String message, String appId, String appVer, String appName, String encoding, 
    		   ArrayList<Map<String, String>> metaInfoArray) {
    		  // Unlike the story link, the message is also required to be non-blank here.
    		  if(isEmptyString(url) || isEmptyString(message) || isEmptyString(appId) || isEmptyString(appVer) || isEmptyString(appName) || isEmptyString(encoding)) {
    		   throw new IllegalArgumentException();
    		  }
    		  
    		  try {        
    		   if (LinkCharset.equals(Charset.forName(encoding)) ) 
    		   {
    		    message = new String(message.getBytes(encoding), LinkEncoding);
    		   }
    		  } catch (UnsupportedEncodingException e) {
    			  LibropiaLog.show(e.getMessage());
    		  }
    		  
    		  // Pairs are appended in this order, and the query ends with "type=link&", including
    		  // the trailing '&'.
    		  String params = getBaseKakaoLinkUrl();
    		  params = appendParam(params, "url", url);     
    		  params = appendParam(params, "msg", message);
    		  params = appendParam(params, "apiver", KakaoLinkApiVersion); 
    		  params = appendParam(params, "appid", appId);
    		  params = appendParam(params, "appver", appVer);
    		  params = appendParam(params, "appname", appName);
    		  params = appendParam(params, "type", "link");                    
    		  openKakaoLink(activity, params);
    		 }
    public static boolean isAvailableKaKaoTalkIntent(Activity activity) {

        // This probe uses the activity's own PackageManager, while the story probe goes through
        // the application context.
        Uri kakaoLinkTestUri = Uri.parse(KakaoLinkURLBaseString);
        Intent intent = new Intent(Intent.ACTION_SEND, kakaoLinkTestUri);         
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        return list != null && list.size() > 0;

    }    
    /**
     * 문자열이 빈 문자열이지 체크하는 메서드
     * @param str
     * @return
     */
    private static boolean isEmptyString(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().length() == 0;
    }
    
    /**
     * Kakao Talk중 iOS, Android용 metainfo를 생가하는 메서드
     * @param params
     * @param metaInfoArray
     * @return
     */
    private static String appendMetaInfo(String params, ArrayList<Map<String, String>> metaInfoArray) {
        
    	
        // The JSON shape is {"metainfo":[{..},{..}]}, URL-encoded after "metainfo=". JSON or
        // encoding failures are only logged.
        String param = params + "metainfo="; 
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            for(Map<String, String> metaInfo : metaInfoArray) {
                JSONObject metaObj = new JSONObject();
                for (String key : metaInfo.keySet()) {
                    metaObj.put(key, metaInfo.get(key));
                }
                arr.put(metaObj);
            }
            obj.put("metainfo", arr);
            
        } catch (JSONException e) {
        	LibropiaLog.show(e.getMessage());
        }

        try {
            String encodedValue = URLEncoder.encode(obj.toString(), LinkEncoding);
            param += encodedValue;
            
        } catch (UnsupportedEncodingException e) {
        	LibropiaLog.show(e.getMessage());
        }
        return param;
    }
    
    /**
     * SendLink로 사용할 URI의 BaseString을 리턴하는 메서드
     * @return
     */
    private static String getBaseKakaoLinkUrl() {
        return KakaoLinkURLBaseString +"?";
    }

    /**
     * KakaoTalk Link를 전송하는 메서드
     * @param activity
     * @param param
     */
    private static void openKakaoLink(Activity activity, String param) {
    	// There is no ActivityNotFoundException handling here, so callers should probe with
    	// isAvailableKaKaoTalkIntent first.
    	Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(param));
       	activity.startActivity(intent);
    }
}
