/*
 * Stand-in for com.markany.xsync.XSyncException of the XSync e-book DRM SDK, which no registry serves.
 * Raised when content cannot be opened by the stand-in.
 */
package com.markany.xsync;

public class XSyncException extends Exception {
    public XSyncException(String message) {
        super(message);
    }
}
