// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. Makes sources that read over HTTP(S) with a user agent and timeouts.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    public interface TransferListener {
    }

    private final String mUserAgent;
    private final int mConnectTimeoutMs, mReadTimeoutMs;
    private final boolean mAllowCrossProtocolRedirects;

    /**
     * The listener is ignored, so it hears of no transfers, unlike ExoPlayer's factory, which
     * reports each transfer to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        mUserAgent = userAgent;
        mConnectTimeoutMs = connectTimeoutMillis;
        mReadTimeoutMs = readTimeoutMillis;
        mAllowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection mConnection;

            public long open(Uri uri) throws IOException {
                URL url = new URL(uri.toString());
                for (int redirects = 0; ; redirects++) {
                    mConnection = (HttpURLConnection) url.openConnection();
                    mConnection.setRequestProperty("User-Agent", mUserAgent);
                    mConnection.setConnectTimeout(mConnectTimeoutMs);
                    mConnection.setReadTimeout(mReadTimeoutMs);
                    mConnection.setInstanceFollowRedirects(!mAllowCrossProtocolRedirects);
                    int code = mConnection.getResponseCode();
                    String location = mConnection.getHeaderField("Location");
                    if (mAllowCrossProtocolRedirects && code >= 300 && code < 400 && location != null && redirects < 20) {
                        mConnection.disconnect();
                        url = new URL(url, location);
                        continue;
                    }
                    if (code < 200 || code > 299) {
                        // Any answer outside 2xx, including a 3xx that is not followed, gives a
                        // plain IOException here, where ExoPlayer throws its
                        // InvalidResponseCodeException.
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    return mConnection.getContentLength();
                }
            }

            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return mConnection.getInputStream().read(buffer, offset, readLength);
            }

            public void close() {
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        };
    }
}
