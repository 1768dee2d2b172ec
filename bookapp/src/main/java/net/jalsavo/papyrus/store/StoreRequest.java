/*
 * Base for calls to the store server: subclasses supply the path and HTTP method, callers add
 * parameters to mParams, and getUrlRequest assembles the final URLRequest. getUrlRequest calls
 * getAbsoluteURL, which builds on getBaseURL and, for GET and DELETE, appends the parameters as a
 * query string. For POST and PUT the same parameters become a UTF-8 JSON body instead. Device, app
 * and Sbml headers are set on every request, plus Session-Key when one is set. setSettings must be
 * called before a URL is built, because getBaseURL reads it.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.sbml.Sbml;

public class StoreRequest {
	private static final String TAG = "StoreRequest";

	private String mSessionKey;
	private AppSettings mSettings;
	private String mAppID;
	private RunLoop mRunLoop;
	/**
	 * Feeds both the query string and the JSON body; setAppID also writes "app_id" here.
	 */
	protected HashMap<String, Object> mParams = new HashMap<String, Object>();
	/**
	 * When non-null, replaces the shared app identifier in the App-Identifier header only; the
	 * "app_id" parameter is not affected.
	 */
	protected String mFakeAppID;

	public StoreRequest() {
	}
	
	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
	}
	
	public String getSessionKey() {
		return mSessionKey;
	}

	public void setSettings(AppSettings settings) {
		mSettings = settings;
	}
	
	public AppSettings getSettings() {
		return mSettings;
	}
	
	public void setAppID(String appID) {
		mAppID = appID;
		// A null appID clears the field but leaves any earlier "app_id" parameter in place.
		if (appID != null) {
			mParams.put("app_id", appID);
		}
	}
	
	public String getAppID() {
		return mAppID;
	}

	public void setRunLoop(RunLoop runLoop) {
		mRunLoop = runLoop;
	}
	
	public RunLoop getRunLoop() {
		return mRunLoop;
	}
	
	public void setValueForKey(String key, Object value) {
		mParams.put(key, value);
	}
	
	public Object getValueForKey(String key) {
		return mParams.get(key);
	}
	
	public void removeValueForKey(String key) {
		mParams.remove(key);
	}
	
	public URLRequest getUrlRequest() {
		URLRequest urlRequest = new URLRequest();
		String requestURL = getAbsoluteURL();
		String httpMethod = getHttpMethod();
		
		// initialize headers
		String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceType = BKDevice.getCurrentDevice().getType();
		String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
		String appID = (mFakeAppID != null ? mFakeAppID : PapyrusAppInfo.getSharedInfo().getAppID());
		String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
		String sbmlVersion = Sbml.getSbmlVersion();
		
		if (BaseKit.isDebuggable()) {
			Log.d(TAG, String.format("requestURL : %s (%s)", requestURL, httpMethod));
		}

		urlRequest.setURL(Uri.parse(requestURL));
		urlRequest.setHTTPMethod(httpMethod);
		urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceID);
		urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
		urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
		urlRequest.setValueForHTTPHeaderField("App-Identifier", appID);
		urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
		urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
	
		if (mSessionKey != null) {
			urlRequest.setValueForHTTPHeaderField("Session-Key", mSessionKey);
		}

		// Only POST and PUT get a body. GET and DELETE carry the parameters in the URL, so any
		// other method sends them nowhere.
		if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
			String contentType = getContentType();
			byte[] bodyData = getBodyData();
			// The length is the byte count of the encoded body, so multi-byte UTF-8 characters are
			// counted by their bytes.
			String contentLength = String.valueOf(bodyData.length);
			if (BaseKit.isDebuggable()) {
				if (contentType.equals("application/json")) {
					Log.d(TAG, String.format("jsonParams: %s", new String(bodyData)));
				}
			}
			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
			urlRequest.setHTTPBody(bodyData);
		}

		return urlRequest;
	}
	
	public String getBaseURL() {
		String baseURL;
		String protocol;
		String host;
		String version;

		host = mSettings.getStringAtPath("Store/Host");
		version = mSettings.getStringAtPath("Store/Version");
		
		protocol = (isSecure() ? "https" : "http");

		// Sandbox mode replaces only the host; the version and protocol are still taken from
		// settings and isSecure.
		if (BaseKit.usesSandbox()) {
			host = "store.sandbox.example/api";
		}
		
		baseURL = String.format("%s://%s/v%s", protocol, host, version);
		
		return baseURL;
	}

	public String getPathForURL() {
		// Every subclass must override this; the base has no path of its own.
		assert false;
		return null;	// override in your class
	}

	public String getAbsoluteURL() {
		StringBuffer buffer = new StringBuffer();
		
		String baseURL = this.getBaseURL();
		String path = this.getPathForURL();
		String httpMethod = this.getHttpMethod();
		
		buffer.append(String.format("%s/%s", baseURL, path));
		
		// Parameters are added to the URL only for GET and DELETE, and an empty parameter map adds
		// no "?".
		if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
			String qs = getQueryString();
			if (qs.length() > 0) {
				buffer.append(String.format("?%s", qs));
			}
		}
		
		return buffer.toString();
	}
	
	public String getHttpMethod() {
		return "POST";
	}
	
	public String getContentType() {
		return "application/json";
	}
	
	public String getQueryString() {
		StringBuffer buffer = new StringBuffer();
		
		// Pairs follow HashMap iteration order, so the parameter order is not fixed. Each value
		// goes through String.valueOf, so a list appears as its toString text and null appears as
		// "null".
		Iterator<String> keys = mParams.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = String.valueOf(mParams.get(key));
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			buffer.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
		}
		
		return buffer.toString();
	}
	
	public byte[] getBodyData() {
		// Serializes all of mParams, including app_id when set, as the JSON body in UTF-8.
		return BKString.getBytesUsingEncoding(
				BKJsonWriter.stringWithDict(mParams), "UTF-8");
	}
	
	protected boolean isSecure() {
		// A subclass can return false here to make getBaseURL use http.
		return true;
	}
}
