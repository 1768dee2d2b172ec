/*
 * Builds an HTTP request for a YouTube Data API call from a parameter map. The constructor reads
 * the main settings and stores the API key under "key". Subclasses add parameters with
 * setValueForKey and override the path, method and part hooks. getUrlRequest gets the address from
 * getAbsoluteURL. For GET and DELETE the parameters ride in the query string, and for POST and PUT
 * they are sent as a JSON body.
 */
package net.jalsavo.papyrus.venders.youtube;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class YouTubeRequest {
    private YouTubeSession mSession;
    private AppSettings mSettings;
    private RunLoop mRunLoop;

    /**
     * Holds the parameters used for both the query string and the JSON body. Values of any type
     * become text through String.valueOf when written into the URL, so an Integer 25 becomes "25".
     */
    protected HashMap<String, Object> mParams = new HashMap<>();

    public YouTubeRequest() {
        // Settings must be assigned before getApiKey, which reads them. mParams already exists
        // here because field initializers run before the constructor body.
        mSettings = AppSettings.getMainSettings();
        mParams.put("key", getApiKey());
    }

    public void setSession(YouTubeSession session) {
        mSession = session;
    }

    public YouTubeSession getSession() {
        return mSession;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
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

    public URLRequest getUrlRequest() {
        URLRequest request = new URLRequest();
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();

        if (BaseKit.isDebuggable())
            Log.d("YouTubeRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Only POST and PUT get a body, since GET and DELETE already carry the same parameters in
        // the URL.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Length is the byte count of the UTF-8 body, not the character count, and the two
            // differ for non-ASCII text.
            String bodyLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && (contentType.equals("application/json"))) {
                Log.d("YouTubeRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", bodyLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public String getApiKey() {
        String apiKey = mSettings.getDecryptedStringAtPath("YouTube/ApiKey");
        if (BaseKit.isDebuggable())
            apiKey = "YOUR_YOUTUBE_API_KEY";

        // The fallback keeps "key" non-null, so the query string never gets the text "null" for
        // it.
        if (apiKey == null)
            apiKey = "__NOT_DEFINED__";

        return apiKey;
    }

    public String getBaseURL() {
        String host = mSettings.getStringAtPath("YouTube/Host");
        String version = mSettings.getStringAtPath("YouTube/Version");
        String scheme = isSecure() ? "https" : "http";
        return String.format("%s://%s/v%s", scheme, host, version);
    }

    /**
     * List and search subclasses override this with their endpoint segment, and the base has none.
     */
    public String getPathForURL() {
        assert false;
        return null;
    }

    public String getAbsoluteURL() {
        StringBuilder requestURL = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        requestURL.append(String.format("%s/%s", baseURL, pathForURL));

        // For example, a search gives base + "/search?" + the encoded parameters. The query is
        // skipped only when the map is empty, which cannot happen while "key" is present.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0)
                requestURL.append(String.format("?%s", queryString));
        }
        return requestURL.toString();
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();

        // HashMap iteration order is unspecified, so the parameter order in the URL can vary
        // between runs. Both key and value are URL-encoded.
        for (String key : mParams.keySet()) {
            String value = String.valueOf(mParams.get(key));

            if (queryString.length() > 0)
                queryString.append("&");

            queryString.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return queryString.toString();
    }

    public byte[] getBodyData() {
        // The whole parameter map, "key" included, is serialized as one JSON object.
        String jsonString = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(jsonString, "UTF-8");
    }

    protected boolean isSecure() {
        return true;
    }
}
