/*
 * Describes one HTTP request for a sign-in flow and turns it into a URLRequest. The constructor
 * fixes the URL and parameter map and defaults to a GET with a JSON content type; the setters may
 * change these before getUrlRequest is called. getUrlRequest asks getAbsoluteURL for the address,
 * which puts the parameters in a query string for GET and DELETE. For POST and PUT, getBodyData
 * and getBodyString put them in a body instead. Subclasses can override the protected builders, as
 * well as isRedirectURL and handleOpenURL, which this class leaves permissive.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLRequest;

public class AuthRequest {
    private Uri mURL;
    private HashMap<String,Object> mParams;
    private String mHttpMethod;
    private String mContentType;
    /**
     * Only stored and returned here; nothing in this class reads it when building the request.
     */
    private String mScript;
    private boolean mUsesBrowser;

    public AuthRequest(final Uri url, final HashMap<String,Object> params)
    {
        mURL = url;
        mParams = params;
        mHttpMethod = "GET";
        mContentType = "application/json";
    }

    public Uri getURL() {
        return mURL;
    }

    public HashMap<String,Object> getParams() {
        return mParams;
    }

    public void setHttpMethod(final String httpMethod)
    {
        mHttpMethod = httpMethod;
    }

    public String getHttpMethod()
    {
        return mHttpMethod;
    }

    public void setContentType(final String contentType)
    {
        mContentType = contentType;
    }

    public String getContentType()
    {
        return mContentType;
    }

    public void setScript(final String script)
    {
        mScript = script;
    }

    public String getScript()
    {
        return mScript;
    }

    public void setUsesBrowser(final boolean usesBrowser)
    {
        mUsesBrowser = usesBrowser;
    }

    public boolean usesBrowser()
    {
        return mUsesBrowser;
    }

    /**
     * Uses the method's current value, so set the method and content type first. Method names are
     * compared case-sensitively: "post" gets neither a body nor Content-Type and Content-Length
     * headers. A method other than GET, DELETE, POST or PUT sends the parameters nowhere.
     */
    public URLRequest getUrlRequest()
    {
        URLRequest request = new URLRequest();
        String requestURL = this.getAbsoluteURL();

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(mHttpMethod);
        request.setValueForHTTPHeaderField("Cache-Control","no-cache");

        if( mHttpMethod.equals("POST") || mHttpMethod.equals("PUT") ) {
            byte[] bodyData = this.getBodyData();
            String bodyLength = String.valueOf(bodyData.length);

            request.setValueForHTTPHeaderField("Content-Type",mContentType);
            request.setValueForHTTPHeaderField("Content-Length",bodyLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public void handleOpenURL(final Uri url,final Handler handler)
    {
        BaseKit.performHandler(handler,url);
    }

    /**
     * Accepts every URL as a redirect; subclasses narrow this.
     */
    public boolean isRedirectURL(final Uri url)
    {
        return true;
    }

    protected String getAbsoluteURL()
    {
        StringBuilder absoluteURL = new StringBuilder();
        absoluteURL.append(mURL.toString());

        // With GET and {q:x}, the result is the base URL plus "?q=x", after both parts are
        // URL-encoded by BKString. An empty map adds no "?".
        if( mHttpMethod.equals("GET") || mHttpMethod.equals("DELETE") ) {
            String queryString = this.getQueryString();
            if( queryString.length() > 0 ) {
                absoluteURL.append(String.format("?%s",queryString));
            }
        }

        return absoluteURL.toString();
    }

    protected String getQueryString()
    {
        StringBuilder queryString = new StringBuilder();

        // Pairs follow HashMap iteration order, which is unspecified, so the order of the
        // parameters can differ between builds. Each value is cast to String, so a non-String
        // value throws ClassCastException here.
        for( String name : mParams.keySet() ) {
            String value = (String)mParams.get(name);
            if( queryString.length() > 0 ) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s",
                    BKString.URLEncodedString(name),
                    BKString.URLEncodedString(value)));
        }

        return queryString.toString();
    }

    protected byte[] getBodyData()
    {
        // A null body string becomes an empty array, so POST or PUT still sends Content-Length
        // "0".
        String bodyString = getBodyString();
        if( bodyString != null ) {
            return BKString.getBytesUsingEncoding(bodyString,"UTF-8");
        }
        else {
            return new byte[0];
        }
    }

    protected String getBodyString()
    {
        // Only an exact "application/json" content type serializes the parameter map; any other
        // type yields null and so an empty body.
        if (mContentType.equals("application/json")) {
            return BKJsonWriter.stringWithDict(mParams);
        }
        else {
            return null;
        }
    }
}
