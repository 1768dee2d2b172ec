package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;

/**
 * A URLStream that reads an ftp URL (with its user info, if any) through the platform's URL
 * handler, from the given offset on.
 */
public class FtpStream extends URLStream {
    private Uri mURL;
    private long mOffset;

    public FtpStream(Uri url, long offset) {
        mURL = url;
        mOffset = offset;
    }

    @Override
    protected InputStream openInputStream() throws Exception {
        java.net.URLConnection connection = new URL(mURL.toString()).openConnection();
        connection.setConnectTimeout(10000);
        InputStream in = connection.getInputStream();
        // The URL handler has no restart offset, so the bytes before it are read past; a file that
        // ends before the offset is an error.
        long skipped = 0;
        while (skipped < mOffset) {
            long n = in.skip(mOffset - skipped);
            if (n <= 0) throw new EOFException();
            skipped += n;
        }
        return in;
    }
}
