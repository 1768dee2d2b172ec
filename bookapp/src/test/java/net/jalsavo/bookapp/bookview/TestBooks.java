package net.jalsavo.bookapp.bookview;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import android.app.Activity;

import net.jalsavo.bookapp.mainview.MainViewController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Small .bxp books for the reading tests, made the way the server replacement makes its books
 * (a zip of book.bon and Texts/body.sbml), and the book view opened the way the main view opens it
 * (PapyrusBookViewController.setInitialParams, then an intent for the controller class).
 */
final class TestBooks {
    private TestBooks() {}

    /** Writes a .bxp named identifier.bxp with the given sbml body and content type; returns its path. */
    static String write(File dir, String identifier, String contentType, String body) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("book.bon", "{\"title\": \"" + identifier + " title\", \"author\": \"Kim\", \"publisher\": \"Jalsavo\","
                + " \"version\": \"1.0.0\", \"sbml-version\": \"1.0\", \"type\": \"normal\", \"format\": \"bxp\","
                + " \"content-type\": \"" + contentType + "\", \"has-cover\": \"no\", \"files\": [\"Texts/body.sbml\"],"
                + " \"layouts\": {\"portrait\": \"default\", \"landscape\": \"default\"}}");
        files.put("Texts/body.sbml", "<section>\n" + body + "</section>\n");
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
            sb.append(String.format("<section id=\"ch%d\" toc=\"yes\" title=\"Chapter %d\">\n<h1>Chapter %d</h1>\n<p>%s</p>\n</section>\n",
                    i + 1, i + 1, i + 1, texts[i]));
        }
        return sb.toString();
    }

    /**
     * Starts the app from its launcher and opens the zipped book through the main view's own
     * openBookWithZippedFile (the path that imports a .bxp file); returns the book view it presents.
     */
    static <T extends Activity> T open(Class<T> klass, String path) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainViewController main = Robolectric.buildActivity(MainViewController.class, launch).setup().get();
        idle(300);
        main.openBookWithZippedFile(path);
        Intent next = null;
        for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
            idle(20);
            next = shadowOf(main).getNextStartedActivity();
            while (next != null && !klass.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(main).getNextStartedActivity();
            }
        }
        if (next == null) throw new AssertionError("no " + klass.getSimpleName() + " started for " + path);
        T controller = Robolectric.buildActivity(klass, next).setup().get();
        idle(400);
        return controller;
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }
}
