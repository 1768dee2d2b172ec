/*
 * Builds an HTTP request description (URLRequest) from overridable pieces: a base URL, a path, a
 * method, a content type and a parameter map. getUrlRequest gets the URL from getAbsoluteURL,
 * which appends the parameters as a query string for GET and DELETE. For POST and PUT the
 * parameters are sent instead as a UTF-8 JSON body. Subclasses change behavior by overriding these
 * getters; the parameter map and the session key are the only stored data.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLRequest;

@SuppressWarnings({"unchecked", "unused"})
public class AdultRequest
{
    private String mSessionKey;
    // One map feeds both encodings: the same entries become query pairs or JSON fields, depending
    // on getHttpMethod.
    protected HashMap<String,Object> mParams = new HashMap<>();

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setValueForKey(String key, Object anObject) {
        mParams.put(key, anObject);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public URLRequest getUrlRequest()
    {
        URLRequest urlRequest = new URLRequest();

        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        if (BaseKit.isDebuggable()) {
            Log.d("AdultRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        urlRequest.setURL(Uri.parse(requestURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Any other method, including the default GET, gets no body and no content headers.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // The length comes from the encoded bytes, not from the string, so multi-byte UTF-8
            // characters are counted correctly.
            String bodyLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("AdultRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", bodyLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public String getBaseURL() {
        return null;
    }

    public String getPathForURL() {
        // There is no usable default: it returns null, and throws AssertionError when Java
        // assertions are enabled.
        assert false;
        return null;
    }

    public String getAbsoluteURL()
    {
        StringBuilder sb = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        sb.append(String.format("%s/%s", baseURL, pathForURL));
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            sb.append(String.format("?%s", getQueryString()));
        }

        return sb.toString();
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getQueryString()
    {
        StringBuilder sb = new StringBuilder();

        // HashMap iteration order is unspecified, so the order of pairs in the query can vary;
        // values are turned into text with String.valueOf.
        for (String key : mParams.keySet()) {
            String value = String.valueOf(mParams.get(key));
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return sb.toString();
    }

    public byte[] getBodyData()
    {
        String jsonParams = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(jsonParams, "UTF-8");
    }

    protected boolean isSecure()
    {
        return true;
    }

    public void handleOpenURL(Uri url, RunBlock completion) {
        // Finishes at once and passes null to the callback, without looking at the URL.
        completion.run(null);
    }

    public boolean isRedirectURL(Uri url)
    {
        // True only when the URL host is exactly "age" (case-sensitive); a URL with no host gives
        // false.
        String host = url.getHost();
        return "age".equals(host);
    }
}
