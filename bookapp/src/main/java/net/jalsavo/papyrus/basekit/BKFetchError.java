package net.jalsavo.papyrus.basekit;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * The error a failed fetch rejects with: "code" is the connection's error code (-1 for a network
 * failure, or the redirect status when redirects are errors) and "message" tells it.
 */
public class BKFetchError extends JSObject {
    private final int mCode;

    public BKFetchError(BKScriptContext context, int code) {
        super(context);
        mCode = code;
        property("code", new JSValue(context, code));
        property("message", new JSValue(context, String.format("Fetch failed (ERROR=%d)", code)));
    }

    public int getCode() {
        return mCode;
    }
}
