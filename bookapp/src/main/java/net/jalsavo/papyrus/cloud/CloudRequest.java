/*
 * Base for cloud API calls: subclasses supply the path and HTTP method, and getUrlRequest turns
 * those, plus the mParams parameter map, into a URLRequest. getAbsoluteURL joins getBaseURL, built
 * from settings, with getPathForURL. GET and DELETE carry parameters in the query string, while
 * POST and PUT send getBodyData, JSON by default. Setters take effect only if called before
 * getUrlRequest, which reads session, settings and app id at that point.
 */
package net.jalsavo.papyrus.cloud;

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
import net.jalsavo.papyrus.sbml.Sbml;

public class CloudRequest {
    // parameters
    protected HashMap<String, Object> mParams = new HashMap<String, Object>();

    /**
     * Supplies the user id for paths and the Session-Key header; null means anonymous and no
     * header.
     */
    private CloudSession    mSession;
    private AppSettings     mSettings;
    private String          mAppID;
    private RunLoop         mRunLoop;

    // constructor
    public CloudRequest() {
        // Defaults to the main settings; setSettings can replace them before the URL is built.
        mSettings = AppSettings.getMainSettings();
    }

    public void setSession(CloudSession session) { mSession = session; }
    public CloudSession getSession() { return mSession; }
    public void setSettings(AppSettings settings) { mSettings = settings; }
    public AppSettings getSettings() { return mSettings; }
    public void setAppID(String appID) {
        mAppID = appID;

        // apply globally
        if (appID != null) {
            // Also stored as a parameter, so GET and DELETE send app_id in the query string, and
            // POST and PUT send it in the default JSON body as well as the URL. A null id leaves
            // any earlier app_id parameter in place.
            mParams.put("app_id", appID);
        }
    }//setAppID

    public String getAppID() {
        return mAppID;
    }//getAppID

    public void setRunLoop(RunLoop runLoop) { mRunLoop = runLoop; }
    public RunLoop getRunLoop() { return mRunLoop; }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    // URLRequest
    public URLRequest getUrlRequest() {
        URLRequest request = new URLRequest();

        String requestURL   = getAbsoluteURL();
        String httpMethod   = getHttpMethod();

        String deviceID     = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType   = BKDevice.getCurrentDevice().getType();
        String osVersion    = BKDevice.getCurrentDevice().getSystemVersion();
        String appID        = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion   = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion  = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable()) {
            Log.d("CloudRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        // set url & method
        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);

        // set header
        request.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        request.setValueForHTTPHeaderField("Device-Type", deviceType);
        request.setValueForHTTPHeaderField("OS-Version", osVersion);
        request.setValueForHTTPHeaderField("App-Identifier", appID);
        request.setValueForHTTPHeaderField("App-Version", appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        if (mSession != null) {
            request.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        }

        // Only POST and PUT get a body; other methods carry their parameters in the URL instead.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType  = getContentType();
            byte[] bodyData     = getBodyData();
            String bodyLength   = String.valueOf(bodyData.length);

            // debug
            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("CloudRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }

            // set content type
            request.setValueForHTTPHeaderField("Content-Type", contentType);

            // set content length
            request.setValueForHTTPHeaderField("Content-Length", bodyLength);

            // set body
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    //
    // Request properties
    //
    public String getUserID() {
        // Without a session, paths are built for the user id anonymous.
        return (mSession != null ? mSession.getUserID() : "anonymous");
    }//getUserID

    public String getBaseURL() {
        String host         = mSettings.getStringAtPath("Cloud/Host");
        String version      = mSettings.getStringAtPath("Cloud/Version");
        String scheme       = (isSecure() ? "https" : "http");
        if (BaseKit.usesSandbox()) {
            host        = "cloud-test.example/api";
        }
        return String.format("%s://%s/v%s", scheme, host, version);
    }//getBaseURL

    public String getPathForURL() {
        // override this
        assert(false);
        return null;
    }//getPathForURL

    public String getAbsoluteURL() {
        StringBuilder absoluteURL   = new StringBuilder();
        String baseURL              = getBaseURL();
        String path                 = getPathForURL();
        String httpMethod           = getHttpMethod();

        // append path
        absoluteURL.append(String.format("%s/%s", baseURL, path));

        // set query string
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                absoluteURL.append(String.format("?%s", queryString));
            }
        }
        else {
            if (mAppID != null) {
                // Outside GET and DELETE, app_id is the only URL parameter; the rest go in the
                // body.
                absoluteURL.append(String.format("?app_id=%s", mAppID));
            }
        }

        return absoluteURL.toString();
    }//getAbsoluteURL

    public String getHttpMethod() {
        // override this
        return "POST";
    }//getHttpMethod

    //
    // URLRequest Methods
    //
    public String getContentType() {
        // Multipart subclasses replace this with a type that carries the boundary; getUrlRequest
        // logs the body only for this exact value.
        return "application/json";
    }//getContentType

    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();

        // make query parameter
        for (String name : mParams.keySet()) {
            // Each value goes through String.valueOf, so null becomes the text null and nested
            // maps use their toString. Pairs are joined with &, both name and value are
            // URL-encoded, and key order follows HashMap iteration.
            String value =  String.valueOf(mParams.get(name));
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s", BKString.URLEncodedString(name), BKString.URLEncodedString(value)));
        }

        return queryString.toString();
    }//getQueryString

    public byte[] getBodyData() {
        // override this for binary data
        return BKString.getBytesUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }//getBodyData

    protected boolean isSecure() {
        // Selects https in getBaseURL; an override returning false switches to http.
        return true;
    }//isSecure

    public boolean isRelatedToItem(CloudItem item) {
        // Default for requests not tied to an item; item-specific subclasses compare identifiers
        // instead.
        return false;
    }//isRelatedToItem
}
