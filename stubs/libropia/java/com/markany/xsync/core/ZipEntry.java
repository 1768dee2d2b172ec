/*
 * Stand-in for com.markany.xsync.core.ZipEntry of the XSync e-book DRM SDK, which no registry serves:
 * one entry of the content archive.
 */
package com.markany.xsync.core;

public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
