package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

/**
 * An HTTP request to be sent by URLConnection, like NSMutableURLRequest: URL, method (GET unless
 * set), header fields and an optional body.
 */
public class URLRequest {
    private Uri mURL;
    private String mHTTPMethod = "GET";
    private byte[] mHTTPBody;
    private HashMap<String, String> mHeaderFields = new HashMap<String, String>();

    public void setURL(Uri url) {
        mURL = url;
    }

    public Uri getURL() {
        return mURL;
    }

    /**
     * A null method leaves GET.
     */
    public void setHTTPMethod(String method) {
        mHTTPMethod = (method != null) ? method.toUpperCase() : "GET";
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public void setHTTPBody(byte[] body) {
        mHTTPBody = body;
    }

    public byte[] getHTTPBody() {
        return mHTTPBody;
    }

    /**
     * Sets one header field; a null value removes it.
     */
    public void setValueForHTTPHeaderField(String field, String value) {
        if (field == null) return;
        if (value != null) {
            mHeaderFields.put(field, value);
        } else {
            mHeaderFields.remove(field);
        }
    }

    public String getValueForHTTPHeaderField(String field) {
        for (String key : mHeaderFields.keySet()) {
            if (key.equalsIgnoreCase(field)) return mHeaderFields.get(key);
        }
        return null;
    }

    /**
     * A copy of the header fields.
     */
    public HashMap<String, String> getAllHTTPHeaderField() {
        return new HashMap<String, String>(mHeaderFields);
    }

    @Override
    public String toString() {
        return String.format("%s %s", mHTTPMethod, mURL);
    }
}
