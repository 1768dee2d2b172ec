/*
 * Stand-in for the e-book viewer SDK class com.wjopms.bookapp.BookApplication, which no registry serves.
 * It draws no book: openBook hands the downloaded .BXP file on to the book app (net.jalsavo.bookapp,
 * whose own format it is) with an ACTION_VIEW intent, as a viewer SDK would.
 */
package com.wjopms.bookapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class BookApplication {
    public static final String BOOK_APP_PACKAGE = "net.jalsavo.bookapp";
    public static final String BOOK_APP_ACTIVITY = "net.jalsavo.bookapp.mainview.MainViewController";
    public static final String BOOK_MIME_TYPE = "application/octet-stream";

    private Activity activity;

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    /** Opens the book file at path in the book app; returns false when there is no file or no book app. */
    public boolean openBook(String path) {
        if (activity == null) {
            throw new IllegalStateException("initialize(activity) must be called before openBook");
        }
        File file = new File(path);
        if (!file.isFile()) {
            Toast.makeText(activity, "Book file not found: " + file.getName(), Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), BOOK_MIME_TYPE);
        intent.setClassName(BOOK_APP_PACKAGE, BOOK_APP_ACTIVITY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "The book app is not installed.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
