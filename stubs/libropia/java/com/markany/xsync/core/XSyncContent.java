/*
 * Stand-in for com.markany.xsync.core.XSyncContent of the XSync e-book DRM SDK, which no registry serves.
 * It only names a downloaded content file (the device id is not used); it breaks no protection and makes no key.
 * The content that this stand-in can open is a plain zip file, as the server replacement serves it.
 */
package com.markany.xsync.core;

import com.markany.xsync.XSyncException;

import java.io.File;

public class XSyncContent {
    private final File file;

    /** mode 1 asks for the content to be read (decrypted, in the real SDK); 0 is refused. */
    public XSyncContent(File file, String deviceId, int mode) throws XSyncException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new XSyncException("content file not readable: " + file);
        }
        if (mode == 0) {
            throw new XSyncException("content mode 0 is not supported");
        }
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
