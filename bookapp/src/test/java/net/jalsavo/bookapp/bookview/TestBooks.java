package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.mainview.MainViewController;

/**
 * Small .bxp books for the reading tests, made the way the server replacement makes its books
 * (a zip of book.bon and Texts/body.sbml), and the book view opened the way the main view opens it
 * (PapyrusBookViewController.setInitialParams, then an intent for the controller class).
 */
final class TestBooks {
    private TestBooks() {}

    /** Writes a .bxp named identifier.bxp with the given sbml body and content type, and any more files as name, text pairs; returns its path. */
    static String write(File dir, String identifier, String contentType, String body, String... more) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("book.bon", "{\"title\": \"" + identifier + " title\", \"author\": \"Kim\", \"publisher\": \"Jalsavo\","
                + " \"version\": \"1.0.0\", \"sbml-version\": \"1.0\", \"type\": \"normal\", \"format\": \"bxp\","
                + " \"content-type\": \"" + contentType + "\", \"has-cover\": \"no\", \"files\": [\"Texts/body.sbml\"],"
                + " \"layouts\": {\"portrait\": \"default\", \"landscape\": \"default\"}}");
        files.put("Texts/body.sbml", "<section>\n" + body + "</section>\n");
        for (int i = 0; i + 1 < more.length; i += 2) files.put(more[i], more[i + 1]);
        File file = new File(dir, identifier + ".bxp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file.getPath();
    }

    /** Three chapters of a plain book, each a toc section. */
    static String chapters(String... texts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            sb.append(String.format("<section id=\"ch%d\" toc=\"Chapter %d\" title=\"Chapter %d\" page-break=\"before\">\n<h1>Chapter %d</h1>\n<p>%s</p>\n</section>\n",
                    i + 1, i + 1, i + 1, i + 1, texts[i]));
        }
        return sb.toString();
    }

    /**
     * Starts the app from its launcher and opens the zipped book through the main view's own
     * openBookWithZippedFile (the path that imports a .bxp file); returns the book view it presents.
     */
    static <T extends Activity> T open(Class<T> klass, String path) throws InterruptedException {
        MainViewController main = new AppDriver().main;
        main.openBookWithZippedFile(path);
        return AppDriver.started(main, klass, 5000);
    }

    /** The app's suggestion to log in, which the first mark of a user not logged in brings, closed with its cancel button. */
    static void closeLoginSuggestion() throws InterruptedException {
        assertTrue(AppDriver.waitFor(() -> "기기를 변경하거나 앱을 삭제해도 독서노트가 보관됩니다.".equals(AppDriver.dialogMessage()), 2000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(300);
    }

    /** Lets the main looper run and draws the view's frames meanwhile, as the device's screen would (a page scroll ends on a frame). */
    static void frames(View view, long millis) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            AppDriver.settle(40);
            view.draw(new Canvas(bitmap));
        }
    }
}
