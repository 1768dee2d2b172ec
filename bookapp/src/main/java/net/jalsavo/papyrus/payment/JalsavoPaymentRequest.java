/*
 * Assembles HTTP requests for the payment server. Subclasses override the path, method and content
 * type and fill a shared parameter map; getUrlRequest then combines these with device and app
 * headers and the session key. For GET and DELETE the parameters become the query string. For POST
 * and PUT they become a UTF-8 JSON body, and only app_id is repeated in the URL. The base URL is
 * read from the app settings on each call, and a sandbox host is used when the sandbox is on.
 */
package net.jalsavo.papyrus.payment;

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

public class JalsavoPaymentRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private String mAppID;
    /**
     * Optional; when it is null, no Session-Key header is sent and the user part of paths is
     * "anonymous".
     */
    private CloudSession mSession;
    private AppSettings mSettings;
    private RunLoop mRunLoop;

    /*******************************************************
     * 인스턴스 변수
     *******************************************************/

    protected HashMap<String,Object> mParams;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentRequest() {
        // Created before any subclass constructor body runs, so subclasses can call setValueForKey
        // in their constructors.
        mParams = new HashMap<>();
        // Defaults to the main settings; setSettings can replace them before the URL is built.
        mSettings = AppSettings.getMainSettings();
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public void setSession(CloudSession session) {
        mSession = session;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public void setAppID(String appId) {
        mAppID = appId;
        // A null id leaves any earlier app_id in the parameters, but getAbsoluteURL no longer adds
        // it to the URL for non-GET methods.
        if (appId != null) {
            mParams.put("app_id", appId);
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

    public void removeValue(String key) {
        mParams.remove(key);
    }

    public URLRequest getUrlRequest() {
        URLRequest urlRequest = new URLRequest();

        String absoluteURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable()) Log.d("JalsavoPaymentRequest", String.format("requestURL : %s (%s)", absoluteURL, httpMethod));

        urlRequest.setURL(Uri.parse(absoluteURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
        urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Session
        if (mSession != null) {
            urlRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        }

        // Content-Type
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] contentData = getBodyData();
            // This is the byte length of the encoded body, not the character count; one Korean
            // syllable counts as three bytes in UTF-8.
            String contentLength = String.valueOf(contentData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("JalsavoPaymentRequest", String.format("jsonParams: %s", new String(contentData)));
            }

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(contentData);
        }

        return urlRequest;
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public String getUserID() {
        String userID;
        if (mSession != null) {
            userID = mSession.getUserID();
        } else {
            // Used whenever no session is set, so user-scoped paths become, for example,
            // "anonymous/coupons".
            userID = "anonymous";
        }
        return userID;
    }

    public String getBaseURL() {
        String baseURL;
        try {
            String host = mSettings.getStringAtPath(String.format("Payment/Host"));
            String version = mSettings.getStringAtPath(String.format("Payment/Version"));
            String scheme = (isSecure()) ? "https" : "http";

            // The sandbox host replaces the configured one, but the configured version is still
            // used.
            if (BaseKit.usesSandbox()) {
                host = "payment-sandbox.example/api";
            }

            baseURL = String.format("%s://%s/v%s", scheme, host, version);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the settings yields an empty base, so the absolute URL
            // becomes "/" followed by the path.
            baseURL = "";
        }
        return baseURL;
    }

    public String getPathForURL() {
        // Subclasses override this to supply the path relative to the base URL; the base class has
        // no path of its own.
        assert(false);
        return null;
    }

    public String getAbsoluteURL() {
        StringBuilder absoluteURL = new StringBuilder();

        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();
        absoluteURL.append(String.format("%s/%s", baseURL, pathForURL));

        // GET and DELETE send every parameter, app_id included, in the query. Other methods add
        // only app_id here, because the remaining parameters go into the body.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            // An empty parameter map adds no "?".
            if (queryString.length() > 0) {
                absoluteURL.append(String.format("?%s", queryString));
            }
        } else if (mAppID != null) {
            absoluteURL.append(String.format("?app_id=%s", mAppID));
        }

        return absoluteURL.toString();
    }

    public String getHttpMethod() {
        // This default applies to every subclass that does not override it, such as the purchase
        // and product requests.
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }

    /**
     * Each value goes through String.valueOf before encoding, so null becomes "null" and a list
     * becomes its toString text. HashMap order is unspecified, so location 20 with length 10
     * yields location=20&length=10 in either order.
     */
    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        for (String key : mParams.keySet()) {
            String value = String.valueOf(mParams.get(key));
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }
        return queryString.toString();
    }

    public byte[] getBodyData() {
        // Serializes the whole parameter map, including app_id when it is set.
        String jsonString = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(jsonString, "UTF-8");
    }

    /*******************************************************
     * 보호된 메소드
     *******************************************************/

    protected boolean isSecure() {
        // Returns true here, which gives https; a subclass may return false to build http URLs.
        return true;
    }
}
