/*
 * Returns the book folder path inside the app-private files directory. It creates the folder and
 * any missing parents on first use.
 */
package kr.co.welletro.eco_epub3_module.Util;

import android.content.Context;

import java.io.File;

public class EBookFileUtil {
    public static final String PRIVATE_BOOK_STORAGE_FOLDER = "/library_court";

    public static String getEBookStoragePath(Context context){

        String path = context.getFilesDir().getAbsolutePath() + PRIVATE_BOOK_STORAGE_FOLDER;

        File file = new File(path);

        // The path is returned whether or not mkdirs succeeds, so callers get the same string
        // either way.
        if(!file.exists()){
            file.mkdirs();
        }

        return path;
    }
}
