/*
 * Exposes a URLResponse and its body to script as a response object. Its ok, status, statusText,
 * url and headers properties are computed once in the constructor. Body handling comes from
 * BKFetchBody, and error() always returns null.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import org.liquidplayer.javascript.JSValue;

public class BKFetchResponse extends BKFetchBody implements BKFetchResponseExport {

    protected URLResponse mResponse;

    public BKFetchResponse(BKScriptContext context, URLResponse response, ArrayList<Byte> data) {
        super(context, BKFetchResponseExport.class, data);
        mResponse = response;
        property("ok", new JSValue(context, isOK()));
        property("status", new JSValue(context, getStatusCode()));
        property("statusText", new JSValue(context, getStatusText()));
        // getURL must return a non-null Uri here, because toString is called on it.
        property("url", new JSValue(context, getURL().toString()));
        property("headers", new JSValue(context, getHeaders()));
    }

    @Override
    public Object error() {
        return null;
    }

    // MARK:- Internals

    protected boolean isOK() {
        int statusCode = getStatusCode();
        // Only 2xx codes count as ok: 204 gives true, while 199 and 304 give false.
        return (statusCode >= 200 && statusCode < 300);
    }

    protected int getStatusCode() {
        return mResponse.getStatusCode();
    }

    protected String getStatusText() {
        return "";
    }

    protected Uri getURL() {
        return mResponse.getURL();
    }

    protected HashMap<String, String> getHeaders() {
        return mResponse.getAllHeaderFields();
    }

}
