package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;
import java.net.URL;

/**
 * A URLStream that reads an ftp URL (with its user info, if any) through the platform's URL
 * handler.
 */
public class FtpStream extends URLStream {
    private Uri mURL;

    public FtpStream(Uri url) {
        mURL = url;
    }

    @Override
    protected InputStream openInputStream() throws Exception {
        java.net.URLConnection connection = new URL(mURL.toString()).openConnection();
        connection.setConnectTimeout(10000);
        return connection.getInputStream();
    }
}
