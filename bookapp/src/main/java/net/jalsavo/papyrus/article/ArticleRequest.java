/*
 * Builds HTTP requests to the article API for one article. The base URL comes from the
 * Article/Host and Article/Version settings, and the path comes from the subclass's command. The
 * parameters come from device and app info plus this request's own key/value map, which starts
 * with article_id. getPostRequest sends those parameters as a form-encoded body, and getRequestURL
 * puts the same string into a query. Subclasses supply getCommand and isSecure; the app id and run
 * loop are only stored here.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class ArticleRequest
{
	private AppSettings mSettings;
	/**
	 * Extra per-request parameters, appended after the fixed device and app fields; as a HashMap,
	 * their order in the output is not fixed.
	 */
	protected HashMap<String, String> mParams = new HashMap<String, String>();
	private String mArticle;
	private String mAppID;
	private RunLoop mRunLoop;
	
	public ArticleRequest(String article) {
		this.mArticle = article;
		this.mSettings = AppSettings.getMainSettings();
		// Putting the id into the parameter map means every request built from this object carries
		// article_id unless it is removed with removeValueForKey.
		this.setValueForKey("article_id", this.mArticle);
	}
	
	public String getArticle() {
		return this.mArticle;
	}
	
	public void setSettings(AppSettings settings) {
		this.mSettings = settings;
	}
	
	public AppSettings getSettings() {
		return this.mSettings;
	}
	
	public void setAppID(String appID) {
    	this.mAppID = appID;
    }

    public String getAppID() {
    	return this.mAppID;
    }

    public void setRunLoop(RunLoop runLoop) {
    	this.mRunLoop = runLoop;
    }

    public RunLoop getRunLoop() {
    	return this.mRunLoop;
    }

    public void setValueForKey(String key, String value) {
    	this.mParams.put(key, value);
    }

    public String getValueForKey(String key) {
    	return this.mParams.get(key);
    }

    public void removeValueForKey(String key) {
    	this.mParams.remove(key);
    }
	
	/**
	 * Content-Length is the byte count of the UTF-8 encoding, not the character count, so
	 * non-ASCII parameter values still get a correct length header.
	 */
	public URLRequest getPostRequest()
	{
		URLRequest request = new URLRequest();
		String requestURL = getAbsoluteURL();
		byte[] postData = BKString.getBytesUsingEncoding(getParamsString(), "UTF-8");
		String postLength = String.valueOf(postData.length);
		
		request.setURL(Uri.parse(requestURL));
		request.setHTTPMethod("POST");
		request.setValueForHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
		request.setValueForHTTPHeaderField("Connection", "close");
		request.setValueForHTTPHeaderField("Content-Length", postLength);
		request.setHTTPBody(postData);
		
		return request;
	}
	
	/**
	 * Carries the same parameter string as the POST body, appended after "?" to the absolute URL.
	 */
	public Uri getRequestURL()
	{
		String urlString = String.format("%s?%s", getAbsoluteURL(), getParamsString());
		return Uri.parse(urlString);
	}

	public String getBaseURL()
	{
		String host = mSettings.getStringAtPath("Article/Host");
    	String version = mSettings.getStringAtPath("Article/Version");

        String scheme = isSecure() ? "https" : "http";

		if (BaseKit.usesSandbox()) {
			String[] domainComponents = host.split("\\.");
			String localName = domainComponents[0];
			if (localName.equals("article")) { // subdomain name
				localName = "article";
			}
			host = String.format("%s.sandbox.example/api", localName);
		}

    	return String.format("%s://%s/v%s", scheme, host, version);
	}

    public String getPathForURL()
    {
        return getCommand();
    }

    public String getAbsoluteURL()
    {
		String baseURL = getBaseURL();
    	String path = getPathForURL();
   
		return String.format("%s/%s", baseURL, path);
    }
	
	/**
	 * Only the values from mParams pass through URLEncodedString; their keys and the five device
	 * and app values are inserted as they are. For example, a map holding only article_id=a b
	 * yields the fixed fields followed by "&article_id=" plus the encoded form of "a b". In
	 * debuggable builds the whole string, device id included, is written to the debug log on every
	 * call.
	 */
	public String getParamsString()
	{
		StringBuilder paramsString = new StringBuilder();
    	String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
    	String deviceType = BKDevice.getCurrentDevice().getType();
    	String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
    	String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();

    	paramsString.append(String.format("device_id=%s", deviceID));
    	paramsString.append("&");
    	paramsString.append(String.format("device_type=%s", deviceType));
    	paramsString.append("&");
    	paramsString.append(String.format("os_version=%s", osVersion));
    	paramsString.append("&");
    	paramsString.append(String.format("app_id=%s", appID));
        paramsString.append("&");
        paramsString.append(String.format("app_version=%s", appVersion));

        for (String key : this.mParams.keySet()) {
        	String value = this.mParams.get(key);
        	String encodedValue = BKString.URLEncodedString(value);
        	paramsString.append("&");
        	paramsString.append(String.format("%s=%s", key, encodedValue));
        }

		if (BaseKit.isDebuggable()) {
			Log.d("ArticleRequest", paramsString.toString());
		}

        return paramsString.toString();
	}
	
	/*!
	* 서브클래스에서 반드시 오버라이드해야 한다.
	*/
	protected String getCommand()
	{
		return null;
	}

	/**
	 * Returning true here switches getBaseURL to the https scheme; each subclass shown returns
	 * false.
	 */
	protected boolean isSecure()
	{
		return false;
	}
}
