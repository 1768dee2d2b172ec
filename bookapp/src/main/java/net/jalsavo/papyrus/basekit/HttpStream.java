package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * A URLStream that GETs an http or https URL with the header fields set on it (e.g. Range to go
 * on from an offset). The response header fields can be read once bytes are available; a status
 * of 400 or above is an error.
 */
public class HttpStream extends URLStream {
    private Uri mURL;
    private HashMap<String, String> mRequestFields = new HashMap<String, String>();
    private HttpURLConnection mConnection;

    public HttpStream(Uri url) {
        mURL = url;
    }

    /**
     * Sets a request header field; only before open.
     */
    public void setHeaderField(String field, String value) {
        mRequestFields.put(field, value);
    }

    /**
     * A response header field, or null before the response or when it is absent.
     */
    public String getHeaderField(String field) {
        return (mConnection != null) ? mConnection.getHeaderField(field) : null;
    }

    @Override
    protected InputStream openInputStream() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mURL.toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setRequestProperty("User-Agent", URLConnection.getDefaultUserAgent());
        for (String field : mRequestFields.keySet()) {
            connection.setRequestProperty(field, mRequestFields.get(field));
        }
        int statusCode = connection.getResponseCode();
        mConnection = connection;
        if (statusCode >= 400) {
            throw new IOException("HTTP " + statusCode);
        }
        return connection.getInputStream();
    }
}
