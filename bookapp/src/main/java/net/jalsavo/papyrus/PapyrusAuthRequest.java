/*
 * Pairs an auth request with a completion handler. handleOpenURL passes an incoming URL to the
 * handler only when the request recognizes it as its redirect URL, and returns true only in that
 * case.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;

public class PapyrusAuthRequest {

    protected AuthRequest mRequest;
    protected RunBlock mHandler;

    public PapyrusAuthRequest(AuthRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    public boolean handleOpenURL(Uri url) {
        boolean result = false;
        if (mRequest.isRedirectURL(url)) {
            mHandler.run(url);
            result = true;
        }
        return result;
    }
}
