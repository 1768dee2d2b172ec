/*
 * Shares text through the LINE messenger by opening its launch intent with the text attached as
 * EXTRA_TEXT. Both share entry points store the message first and then call sendMessage.
 * sendMessage checks that the app is installed and shows a localized alert instead when it is not.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusLineAgent extends PapyrusServiceAgent {
	private final String mAppBundle = "jp.naver.line.android";
	private String mMessage;
	
	public PapyrusLineAgent() {
	}
	
	
	public void shareText(String text) {
		setMessage(text);
		sendMessage();
	}
	
	public void shareWithParams(HashMap<String, String> params) {
		// Only the "message" key of the parameters is used. A missing key stores null as the
		// message.
		String message = params.get("message");
		setMessage(message);
		sendMessage();
	}
	
	protected void setMessage(String message) {
		mMessage = message;
	}
	
	public void sendMessage() {
		if (!isCanOpenLineApp()) {
			String message = BaseKit.getLocalizedString(R.string.msg_line_001,"라인 앱이 설치되어 있지 않습니다.");
			alertMessage(message);
		}
		else {
			// The launch intent comes from the PackageManager for the LINE package. It is started
			// from the application context, so the text goes out only as an intent extra.
			Context context = BaseKit.getApplication();
			Intent intent;
			intent = context.getPackageManager().getLaunchIntentForPackage("jp.naver.line.android");
			intent.putExtra(Intent.EXTRA_TEXT, mMessage);
			context.startActivity(intent);
		}
	}
	
	/**
	 * The result is true unless the package lookup throws NameNotFoundException, which means the
	 * package is not installed.
	 */
	protected boolean isCanOpenLineApp()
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
