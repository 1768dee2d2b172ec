// Stand-in for LiquidCore's JSException (org.liquidplayer.javascript): a JavaScript error seen from
// Java, carrying the thrown value. Runs on Mozilla Rhino (see JSContext).
package org.liquidplayer.javascript;

public class JSException extends RuntimeException {
    private final JSValue mError;

    public JSException(JSValue error) {
        super(error != null ? error.toString() : null);
        mError = error;
    }

    public JSException(JSContext ctx, String message) {
        this(new JSValue(ctx, message));
    }

    JSException(JSValue error, String message, Throwable cause) {
        super(message, cause);
        mError = error;
    }

    public JSValue getError() {
        return mError;
    }
}
