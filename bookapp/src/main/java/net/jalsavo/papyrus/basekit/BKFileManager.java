/*
 * Static helpers for files, directories and bundled assets, built on java.io.File and the Android
 * AssetManager. Copy and move walk directory trees recursively and create target directories, and
 * the parents of target files, as they go. A move removes the source tree through removeItemAtPath
 * only after all of its entries have moved. File copies stream bytes through copyStream, which
 * closes both streams. Several methods report failure as false, null or 0 instead of throwing,
 * some after printing a stack trace.
 */
package net.jalsavo.papyrus.basekit;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class BKFileManager {

    /**
     * Returns false when the file already exists or when creation throws; createNewFile leaves an
     * existing file untouched.
     */
    public static boolean createFileAtPath(String path, InputStream contents) {
        boolean ok;
        try {
            ok = new File(path).createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * mkdir fails when a parent is missing, while mkdirs creates the missing parents; both return
     * false when the directory already exists.
     */
    public static boolean createDirectoryAtPath(String path, boolean createIntermediates) {
        boolean rval = false;

        if (createIntermediates) {
            rval = new File(path).mkdirs();
        } else {
            rval = new File(path).mkdir();
        }

        return rval;
    }

    public static boolean copyItemAtPath(String fromPath, String toPath) {
        boolean ok = true;

        File fromFile = new File(fromPath);
        File toFile = new File(toPath);

        // A directory is copied by creating the target and then recursing into each child by name.
        if (fromFile.isDirectory()) {    // Directory
            if (!toFile.exists()) {
                toFile.mkdirs();
            }

            String[] files = fromFile.list();
            for(int i = 0; i < files.length; i++) {
                copyItemAtPath(new File(fromFile, files[i]).getPath(), new File(toFile, files[i]).getPath());
            }
        } else {    // File
            try {
                if (!toFile.getParentFile().exists()) {
                    toFile.getParentFile().mkdirs();
                }

                try (InputStream in = new FileInputStream(fromPath);
                     OutputStream out = new FileOutputStream(toPath)) {

                    // FileOutputStream truncates an existing target, so a file copy overwrites it.
                    copyStream(in, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Directory entries are moved one by one, and then the source tree is removed if every entry
     * moved. The result is false if any entry failed, otherwise that of the last entry moved, so
     * an empty directory returns false.
     */
    public static boolean moveItemAtPath(String fromPath, String toPath) {
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);

        boolean ok = false;

        if (fromFile.isDirectory()) {   // Directory
            if (!toFile.exists()) {
                toFile.mkdirs();
            }

            String[] files = fromFile.list();
            boolean failed = false;
            for(int i = 0; i < files.length; i++) {
                ok = moveItemAtPath(new File(fromFile, files[i]).getPath(), new File(toFile, files[i]).getPath());
                if (!ok) failed = true;
            }

            if (failed) {
                ok = false;
            } else {
                // Removal runs only when every child moved, so after a partial failure the unmoved
                // entries stay at the source.
                removeItemAtPath(fromPath);
            }

        } else {    // File
            if (!toFile.getParentFile().exists()) {
                toFile.getParentFile().mkdirs();
            }

            // renameTo reports failure as false instead of throwing, and it can fail when the
            // source and target are on different file systems.
            ok = fromFile.renameTo(toFile);
        }

        return ok;
    }

    public static boolean moveItemsAtPath(String fromPath, String toPath) {
        // Moves the children of fromPath, not fromPath itself, and stops at the first failure,
        // leaving later entries in place. A path that cannot be listed returns false, while an
        // empty directory returns true.
        String[] contents = getContentsOfDirectoryAtPath(fromPath);
        if (contents == null) return false;
        for (String fileName : contents) {
            boolean ok = moveItemAtPath(
                BKString.getStringByAppendingPathComponent(fromPath, fileName),
                BKString.getStringByAppendingPathComponent(toPath, fileName)
            );
            if (!ok) return false;
        }
        return true;
    }

    public static void removeItemAtPath(String path) {
        File file = new File(path);
        // Children are removed first because File.delete removes only empty directories.
        if (file.isDirectory()) {
            String[] files = file.list();
            for(int i = 0; i < files.length; i++) {
                removeItemAtPath(new File(file, files[i]).getPath());
            }
        }
        file.delete();
    }

    /**
     * True for both files and directories, unlike directoryExistsAtPath.
     */
    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static boolean directoryExistsAtPath(String path) {
        return new File(path).isDirectory();
    }

    public static String[] getContentsOfDirectoryAtPath(String path) {
        // Returns bare entry names, not full paths, in no guaranteed order; it returns null when
        // the path is not a readable directory.
        return new File(path).list();
    }

    /**
     * Opens an asset by its path relative to the assets root and returns null on failure; the
     * caller must close the stream.
     */
    public static InputStream getResourceStreamWithName(String filename) {
        InputStream instream = null;
        try {
            AssetManager assetManager = BaseKit.getAssetManager();
            instream = assetManager.open(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instream;
    }

    public static String getResourceStringWithName(String filename) {
        InputStream instream = getResourceStreamWithName(filename);
        if (instream == null) return null;
        try {
            BufferedReader br = null;
            try {
                // InputStreamReader with a charset name declares UnsupportedEncodingException,
                // which is an IOException, hence this catch.
                br = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }

            StringBuilder sb = new StringBuilder();
            String s;
            try {
                // readLine strips line endings and each line gets "\n" back, so "a\r\nb" becomes
                // "a\nb\n": CRLF turns into LF and a final newline is added.
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                    sb.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return sb.toString();

        } finally {
            // The finally block closes the asset stream on every return path, including the null
            // returns above.
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static long getFileSizeAtPath(String path) {
        // File.length returns 0 for a path that does not exist.
        return new File(path).length();
    }

    /**
     * Sums file sizes recursively. listFiles returns null when the path is not a directory or
     * cannot be read, and such a path counts as 0.
     */
    public static long getDirectorySizeAtPath(String path) {
        long length = 0;
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) return length;
        for (File file : files) {
            if (file.isDirectory()) {
                length += getDirectorySizeAtPath(file.getPath());
            } else {
                length += file.length();
            }
        }
        return length;
    }

    public static long getLastModifiedAtPath(String path) {
        File file = new File(path);
        // A missing path gives 0.
        return (!file.exists() ? 0 : file.lastModified());
    }

    /*--- Internals ---*/

    private static ArrayList<String> listFiles(String rootPath, String dirPath, String[] files) {
        ArrayList<String> entries = new ArrayList<>();

        String basePath = (dirPath != null ? new File(rootPath, dirPath).getPath() : rootPath);

        for (String file : files) {
            String filePath = new File(basePath, file).getPath();
            if (directoryExistsAtPath(filePath)) {  // Directory
                String[] subfiles = getContentsOfDirectoryAtPath(filePath);
                if (subfiles != null && subfiles.length > 0) {
                    ArrayList<String> subentries = listFiles(rootPath, new File(dirPath, file).getPath(), subfiles);
                    entries.addAll(subentries);
                } else {
                    if (dirPath != null) {
                        entries.add(new File(dirPath, file).getPath());
                    } else {
                        entries.add(file);
                    }
                }
            } else {
                if (dirPath != null) {
                    entries.add(new File(dirPath, file).getPath());
                } else {
                    entries.add(file);
                }
            }
        }

        return entries;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks and writes only len bytes, because the last read is usually
        // partial; a 2500-byte file goes out as 1024, 1024 and 452 bytes.
        byte[] buf = new byte[1024];
        while(true) {
            int len = in.read(buf);
            if (len == -1) {
                break;
            }
            out.write(buf, 0, len);
        }
        // Both streams are closed here, so callers must not use them afterwards.
        in.close();
        out.close();
    }

}
