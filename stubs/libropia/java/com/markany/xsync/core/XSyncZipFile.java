/*
 * Stand-in for com.markany.xsync.core.XSyncZipFile of the XSync e-book DRM SDK, which no registry serves.
 * It lists and reads the entries of a plain zip content file (as the server replacement serves it); content that
 * is not a plain zip fails to open. It breaks no protection and makes no key.
 */
package com.markany.xsync.core;

import android.content.Context;

import com.markany.xsync.XSyncException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipFile;

public class XSyncZipFile {
    private final ZipFile zipFile;

    public XSyncZipFile(XSyncContent content, Context context) throws IOException {
        zipFile = new ZipFile(content.getFile());
    }

    /** The archive's entries by name. */
    public HashMap<String, ZipEntry> getEntries() {
        HashMap<String, ZipEntry> entries = new HashMap<>();
        Enumeration<? extends java.util.zip.ZipEntry> e = zipFile.entries();
        while (e.hasMoreElements()) {
            java.util.zip.ZipEntry entry = e.nextElement();
            entries.put(entry.getName(), new ZipEntry(entry));
        }
        return entries;
    }

    public InputStream getInputStream(ZipEntry entry, Context context) throws IOException, XSyncException {
        java.util.zip.ZipEntry found = zipFile.getEntry(entry.getName());
        if (found == null) {
            throw new XSyncException("no such entry: " + entry.getName());
        }
        return zipFile.getInputStream(found);
    }
}
