/*
 * Base for Facebook requests. One parameter map, seeded with the app access token, becomes either
 * a query string (GET, DELETE) or a UTF-8 JSON body (POST, PUT). getUrlRequest wraps it with URL,
 * method and headers into a URLRequest. Subclasses supply the path and may override method,
 * content type and scheme. Settings must be set before the URL is built, because host, version and
 * token come from them.
 */
package net.jalsavo.papyrus.venders.facebook;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class FacebookRequest
{
    // Properties
    protected HashMap<String,Object> mParams = new HashMap<String, Object>();
    private FacebookSession mSession;
    private AppSettings mSettings;
    private RunLoop mRunLoop;
    // --

    public FacebookRequest()
    {
        // Settings are still null at this point, so the token is "__NOT_DEFINED__" until
        // setSettings replaces it.
        this.setValueForKey("access_token", this.getAccessToken());
    }

    public void setSession(FacebookSession session) {
        mSession = session;
    }

    public FacebookSession getSession() {
        return mSession;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
        // The access token depends on the settings
        this.setValueForKey("access_token", this.getAccessToken());
    }

    public AppSettings getSettings() {
        return mSettings;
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

    /**
     * getAbsoluteURL and getHttpMethod can be overridden, so subclasses decide the URL and whether
     * a body is attached.
     */
    public URLRequest getUrlRequest()
    {
        URLRequest request = new URLRequest();

        String requestURL = this.getAbsoluteURL();
        String httpMethod = this.getHttpMethod();

        // The query string carries the access token, so only the path is logged
        if (BaseKit.isDebuggable())
            Log.d("FacebookRequest", String.format("requestURL : %s/%s (%s)", this.getBaseURL(), this.getPathForURL(), httpMethod));

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Only POST and PUT carry a body. Content-Length counts the bytes of the UTF-8 encoding,
        // not the characters of the JSON.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = this.getContentType();
            byte[] postData = this.getBodyData();
            String postDataLength = String.valueOf(postData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                // A copy is logged so the token can be dropped from the log without removing it
                // from the body.
                HashMap<String, Object> loggedParams = new HashMap<String, Object>(mParams);
                loggedParams.remove("access_token");
                Log.d("FacebookRequest", String.format("jsonParams: %s", BKJsonWriter.stringWithDict(loggedParams)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", postDataLength);
            request.setHTTPBody(postData);
        }

        return request;
    }

    public String getAccessToken()
    {
        if (mSettings == null)
            return "__NOT_DEFINED__";

        String appID = mSettings.getStringAtPath("Facebook/AppID");
        String secretCode = mSettings.getStringAtPath("Facebook/SecretCode");
        // Yields appID|secretCode. Missing settings, or either value missing, gives
        // "__NOT_DEFINED__".
        return (appID != null && secretCode != null) ? String.format("%s|%s", appID, secretCode) : "__NOT_DEFINED__";
    }

    public String getBaseURL()
    {
        String facebookHost = mSettings.getStringAtPath("Facebook/Host");
        String facebookVer = mSettings.getStringAtPath("Facebook/Version");
        return String.format("%s://%s/v%s", (this.isSecure() ? "https" : "http"), facebookHost, facebookVer);
    }

    public String getPathForURL()
    {
        // Subclasses must override this, since the base defines no path.
        assert(false);
        return null;
    }

    public String getAbsoluteURL()
    {
        StringBuilder buffer = new StringBuilder();

        String baseURL = this.getBaseURL();
        String pathForURL = this.getPathForURL();
        String httpMethod = this.getHttpMethod();

        buffer.append(String.format("%s/%s", baseURL, pathForURL));

        // Parameters go into the URL only for GET and DELETE; other methods send them in the body.
        // An empty query adds no '?'.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = this.getQueryString();
            if (queryString.length() > 0)
                buffer.append(String.format("?%s", queryString));
        }

        return buffer.toString();
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getQueryString()
    {
        StringBuilder result = new StringBuilder();

        Set<String> set = mParams.keySet();
        // Order follows HashMap iteration, so parameter order is not fixed. Each key and value is
        // URL-encoded, and values become text through String.valueOf; for example, limit 25
        // becomes limit=25.
        for (String key : set) {
            String value = String.valueOf(mParams.get(key));
            if (result.length() > 0)
                result.append("&");

            result.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return result.toString();
    }

    public byte[] getBodyData()
    {
        // The whole map, token included, is serialized as a single JSON object.
        return BKString.getBytesUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }

    /**
     * Chooses https in getBaseURL; a subclass returning false gets http.
     */
    protected boolean isSecure() {
        return true;
    }
}
