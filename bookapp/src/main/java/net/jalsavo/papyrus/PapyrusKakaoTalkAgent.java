/*
 * Lets the app share through the KakaoTalk messenger, but only after checking that the app is on
 * the device. The setters store a message, link, image URL and extra parameters for the link to be
 * posted. postAppLink runs the install check and, when the check fails, shows a localized alert
 * through the inherited alertMessage.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusKakaoTalkAgent extends PapyrusServiceAgent {
	private final String mAppBundle = "com.kakao.talk";
	private String mMessage;
	private String mLinkURL;
	private String mImageURL;
	private HashMap<String,Object> mAppParams;
	
	public PapyrusKakaoTalkAgent() {
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public void setLinkURL(String linkURL) {
		mLinkURL = linkURL;
	}
	
	public void setImageURL(String imageURL) {
		mImageURL = imageURL;
	}
	
	public void setAppParams(HashMap<String,Object> appParams) {
		mAppParams = appParams;
	}
	
	public void shareText(String text) {
	}
	
	public void shareWithParams(HashMap<String, String> params) {
	}
	
	public void postAppLink() {
		if (!isCanOpenKakaoTalkAppLink())
		{
			String message = BaseKit.getLocalizedString(R.string.msg_kakaotalk_001, "카카오톡 앱이 설치되어 있지 않습니다.");
			alertMessage(message);
		}
	}
	
	/**
	 * Asks the PackageManager for the package's info. The lookup throws NameNotFoundException when
	 * the package is not installed, and that is the only case that turns the result false.
	 */
	private boolean isCanOpenKakaoTalkAppLink()
	{
		Context context = BaseKit.getApplication();
		PackageManager packageManager = context.getPackageManager();
		boolean isCan = true;
		try {
			packageManager.getPackageInfo(mAppBundle, PackageManager.GET_ACTIVITIES);
		}
		catch(PackageManager.NameNotFoundException e) {
			isCan = false;
		}
		return isCan;
	}
}
