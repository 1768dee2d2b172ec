/*
 * Holds the outcome of one HTTP exchange as fixed at construction: the URL, the status code and
 * the header fields. It offers getters and a one-line text form.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

/**
 * The status and header fields of an HTTP response, like NSHTTPURLResponse.
 */
public class URLResponse {
    private Uri mURL;
    private int mStatusCode;
    private HashMap<String, String> mHeaderFields;

    public URLResponse(Uri url, int statusCode, HashMap<String, String> headerFields) {
        mURL = url;
        mStatusCode = statusCode;
        // A null header map becomes an empty one, so getAllHeaderFields never gives null.
        mHeaderFields = (headerFields != null) ? headerFields : new HashMap<String, String>();
    }

    public Uri getURL() {
        return mURL;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns the stored map itself, the one given to the constructor, so changes made through it
     * show here.
     */
    public HashMap<String, String> getAllHeaderFields() {
        return mHeaderFields;
    }

    @Override
    public String toString() {
        return String.format("%d %s %s", mStatusCode, mURL, mHeaderFields);
    }
}
