/*
 * Base type for a tracker HTTP call that turns overridable parts (path, method, content type,
 * body) into a URLRequest. Parameters collected in mParams become the query string for GET and
 * DELETE, or a JSON body for POST and PUT. Device, app and cache headers are added to every
 * request, and a Session-Key header when a session is set.
 */
package net.jalsavo.papyrus.tracker;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.sbml.Sbml;

public class TrackerRequest {

	/**
	 * Shared parameter store, also used by setAppID for the "app_id" entry.
	 */
	protected HashMap<String, Object> mParams = new HashMap<String, Object>();
	
	private CloudSession mSession;
	public void setSession(CloudSession session) {
		mSession = session;
	}
	public CloudSession getSession() {
		return mSession;
	}

	private AppSettings mSettings;
	public void setSettings(AppSettings settings) {
		mSettings = settings;
	}
	public AppSettings getSettings() {
		return mSettings;
	}

	private String mAppID;
	/**
	 * A null ID leaves any earlier "app_id" parameter in place.
	 */
	public void setAppID(final String appID) {
		mAppID = appID;
		if (appID != null) {
			mParams.put("app_id", appID);
		}
	}
	public String getAppID() {
		return mAppID;
	}

	private RunLoop mRunLoop;
	public void setRunLoop(RunLoop runLoop) {
		mRunLoop = runLoop;
	}
	public RunLoop getRunLoop() {
		return mRunLoop;
	}

	public void setValueForKey(final String key, Object value) {
		mParams.put(key, value);
	}

	public Object getValueForKey(final String key) {
		return mParams.get(key);
	}

	public void removeValueForKey(final String key) {
		mParams.remove(key);
	}

	/**
	 * With the default POST, mParams is sent as a JSON body with Content-Type and Content-Length;
	 * a GET subclass instead carries the parameters in the URL and has no body.
	 */
	public URLRequest getUrlRequest() {
		URLRequest request = new URLRequest();
	
		String requestURL = getAbsoluteURL();
		String httpMethod = getHttpMethod();
	
		String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceType = BKDevice.getCurrentDevice().getType();
		String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
		String appID = PapyrusAppInfo.getSharedInfo().getAppID();
		String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
		String sbmlVersion = Sbml.getSbmlVersion();
	
		if (BaseKit.isDebuggable()) {
			Log.d("TrackerRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
		}
	
		request.setURL(Uri.parse(requestURL));
		request.setHTTPMethod(httpMethod);
		request.setValueForHTTPHeaderField("Device-Identifier", deviceID);
		request.setValueForHTTPHeaderField("Device-Type", deviceType);
		request.setValueForHTTPHeaderField("OS-Version", osVersion);
		request.setValueForHTTPHeaderField("App-Identifier", appID);
		request.setValueForHTTPHeaderField("App-Version", appVersion);
		request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
		request.setValueForHTTPHeaderField("Cache-Control", "no-cache");
	
		if (mSession != null) {
			String sessionKey = mSession.getSessionKey();
			request.setValueForHTTPHeaderField("Session-Key", sessionKey);
		}
	
		// Other methods get no body and no Content-Type header.
		if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
			String contentType = getContentType();
			byte[] bodyData = getBodyData();
			// This is the byte count of the UTF-8 encoding, which can exceed the character count.
			String bodyLength = String.valueOf(bodyData.length);
	
			if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
				Log.d("TrackerRequest", String.format("jsonParams: %s", new String(bodyData)));
			}
	
			request.setValueForHTTPHeaderField("Content-Type", contentType);
			request.setValueForHTTPHeaderField("Content-Length", bodyLength);
			request.setHTTPBody(bodyData);
		}
	
		return request;
	}

	public String getUserID() {
		// Without a session the ID "anonymous" is used, for example in stats paths.
		return (mSession != null) ? mSession.getUserID() : "anonymous";
	}

	public String getBaseURL() {
		String host = mSettings.getStringAtPath("Tracker/Host");
		String version = mSettings.getStringAtPath("Tracker/Version");
		String scheme = (isSecure()) ? "https" : "http";
		if (BaseKit.usesSandbox()) {
			host = "logs.tracker.example/api";
		}
		return String.format("%s://%s/v%s", scheme, host, version);
	}

	/**
	 * The base class has no path; each subclass supplies one.
	 */
	public String getPathForURL() {
		assert false : "Must override getPathForURL!";
		return null;
	}

	public String getAbsoluteURL() {
		String includeQueryWhenGET;
		StringBuilder buffer = new StringBuilder();
		String baseURL = getBaseURL();
		String path = getPathForURL();
		String httpMethod = getHttpMethod();
		buffer.append(String.format("%s/%s", baseURL, path));
		// The query is appended only for GET or DELETE and only when non-empty, so no bare "?" is
		// left.
		if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
			includeQueryWhenGET = getQueryString();
			if (includeQueryWhenGET.length() > 0) {
				buffer.append(String.format("?%s", includeQueryWhenGET));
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

	/**
	 * Key order follows HashMap iteration, not insertion. Values go through String.valueOf, so
	 * null becomes "null". For period "week" and location "0" the result is
	 * "period=week&location=0", in some order.
	 */
	public String getQueryString() {
		StringBuilder params = new StringBuilder();
		for (String key : mParams.keySet()) {
			String value = String.valueOf(mParams.get(key));
			if ( params.length() > 0 ) {
                params.append("&");
			}
			params.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
		}
		return params.toString();
	}
	
	/**
	 * Serialises all of mParams as one JSON object, encoded as UTF-8.
	 */
	public byte[] getBodyData() {
		String content;
		content = BKJsonWriter.stringWithDict(mParams);
		return BKString.getBytesUsingEncoding(content, "UTF-8");
	}


	/**
	 * Subclasses override this to return false when they need plain http.
	 */
	protected boolean isSecure() {
		return true;
	}
 
}
