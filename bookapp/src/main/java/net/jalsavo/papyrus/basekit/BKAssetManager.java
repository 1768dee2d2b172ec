/*
 * Reads files bundled in the app's assets through the AssetManager that BaseKit supplies: testing
 * whether one exists, listing a folder recursively, reading text, copying an asset out to a file
 * and opening a descriptor. Every public method first runs its path through normalizePath and
 * turns I/O failures into a null or false result instead of throwing. Listing starts with
 * assets.list on the folder and hands the names to a private recursive helper that builds paths
 * relative to that folder.
 */
package net.jalsavo.papyrus.basekit;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;

public class BKAssetManager {
    /**
     * Existence is tested by opening the asset and closing it at once; any IOException, a missing
     * file included, gives false.
     */
    public static boolean fileExistsAtPath(String path) {
        boolean result;
        try {
            result = true;
            AssetManager assets = BaseKit.getAssetManager();
            InputStream is = assets.open(normalizePath(path));
            is.close();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    public static ArrayList<String> listFiles(String path) {
        ArrayList<String> retVal = null;
        try {
            AssetManager assets = BaseKit.getAssetManager();
            // Returns null when the listing throws or yields null; otherwise a flat list of file
            // paths relative to path, such as "ch1/p1.html".
            String[] baseFiles = assets.list(normalizePath(path));
            if (baseFiles != null) {
                retVal = listFiles(assets, path, null, baseFiles);
            }
        } catch (IOException e) {
        }
        return retVal;
    }

    public static String getStringWithContentsOfFile(String path) {
        StringBuilder builder = null;
        String line;
        try {
            AssetManager assets = BaseKit.getAssetManager();
            InputStreamReader isr = new InputStreamReader(assets.open(normalizePath(path)), "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            try {
                builder = new StringBuilder();
                // Each line is re-terminated with "\n", so "a\r\nb" comes back as "a\nb\n" and an
                // empty asset gives ""; any exception gives null.
                while ((line = br.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            builder = null;
        }
        return (builder != null ? builder.toString() : null);
    }

    /**
     * dstPath is a filesystem path opened with FileOutputStream, which replaces existing content;
     * true is returned only when the copy and the closes finish without IOException.
     */
    public static boolean copyFileAtPath(String srcPath, String dstPath) {
        boolean result = false;
        try {
            InputStream is;
            OutputStream os = null;
            AssetManager assets = BaseKit.getAssetManager();
            is = assets.open(normalizePath(srcPath));
            try {
                os = new FileOutputStream(normalizePath(dstPath));
                copyStream(is, os);
            } finally {
                // Nested finally so the output stream is still closed when closing the input
                // throws.
                try {
                    is.close();
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Returns null when openFd throws, which Android does for assets stored compressed in the
     * package.
     */
    public static AssetFileDescriptor openFileDescriptor(String path) {
        AssetFileDescriptor fd = null;
        try {
            AssetManager assets = BaseKit.getAssetManager();
            fd = assets.openFd(normalizePath(path));
        } catch (IOException e) {
        }
        return fd;
    }

    /**
     * A child whose own listing is non-empty is recursed into; anything else is recorded as a
     * file. Example: path "books" with children ["a.txt","ch1"], where ch1 holds ["p.html"], gives
     * ["a.txt","ch1/p.html"]. An empty folder lists as empty, so it shows up as a file.
     */
    private static ArrayList<String> listFiles(AssetManager assets, String path, String parent, String[] children) {
        ArrayList<String> retVal = new ArrayList<String>();
        String dir = (parent != null ? BKString.getStringByAppendingPathComponent(path, parent) : path);
        for (String child : children) {
            boolean isDirectory = false;
            String childPath = BKString.getStringByAppendingPathComponent(dir, child);
            try {
                String[] grandChildren = assets.list(childPath);
                if (grandChildren != null && grandChildren.length > 0) {
                    // The starting path is passed on unchanged while parent grows, so names found
                    // at deeper levels stay relative to the starting folder.
                    retVal.addAll(listFiles(assets, path, BKString.getStringByAppendingPathComponent(parent, child), grandChildren));
                    isDirectory = true;
                }
            } catch (IOException e) {
            }
            if (!isDirectory) {
                if (parent != null) {
                    retVal.add(BKString.getStringByAppendingPathComponent(parent, child));
                } else {
                    retVal.add(child);
                }
            }
        }
        return retVal;
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        is.close();
        os.close();
    }

    /**
     * java.net.URI drops "." segments and resolves "..", so "a/./b/../c.txt" becomes "a/c.txt";
     * only the decoded path part is kept, so "%20" turns into a space. A string URI cannot parse
     * is returned unchanged.
     */
    private static String normalizePath(String path) {
        try {
            URI u = new URI(path);
            u = u.normalize();
            path = u.getPath();
        } catch (Exception e) {
        }
        return path;
    }
}
