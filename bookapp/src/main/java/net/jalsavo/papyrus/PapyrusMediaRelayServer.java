/*
 * Wraps an HttpServer that serves media from a base path on the loopback address, hands it the
 * cipher key at startup, and builds file URLs on the port it reports.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.errs.HttpServer;

/**
 * 미디어 재생용 로컬 HTTP 서버
 */
public class PapyrusMediaRelayServer {

    private HttpServer mDaemon;

    protected String mBasePath;

    protected byte[] mCipherKey;

    protected int mPort;

    public PapyrusMediaRelayServer(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        mDaemon = new HttpServer();
    }

    public boolean start() {
        mPort = mDaemon.startup(mBasePath, mCipherKey);
        // The daemon returns the bound port, and a value of zero or less is treated as a failed
        // start.
        return mPort > 0;
    }

    public void stop() {
        mDaemon.shutdown();
        // After stop, URLs built by getURLWithFilename point at port 0.
        mPort = 0;
    }

    public Uri getURLWithFilename(String filename) {
        String urlString = String.format("http://127.0.0.1:%d/%s", mPort, BKString.URLEncodedString(filename));
        return URLUtils.getURLWithString(urlString);
    }


}
