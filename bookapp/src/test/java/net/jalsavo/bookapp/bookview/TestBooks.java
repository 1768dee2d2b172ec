package net.jalsavo.bookapp.bookview;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.app.Activity;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.basekit.BKLabel;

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
            sb.append(String.format("<section id=\"ch%d\" toc=\"Chapter %d\" title=\"Chapter %d\" page-break=\"before\">\n<h1>Chapter %d</h1>\n<p>%s</p>\n</section>\n",
                    i + 1, i + 1, i + 1, i + 1, texts[i]));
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

    /** A finger tap at the middle of the view, sent through its window as the device would. */
    static void tap(View view) {
        tap(view, 0.5f, 0.5f);
    }

    /** A finger tap at the given fractions of the view's width and height. */
    static void tap(View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tapAt(view, at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy);
    }

    /** A finger tap at a point of the screen, taken by the view that handles touches there. */
    static void tapAt(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, action == MotionEvent.ACTION_DOWN ? t : t + 60, action, x, y, 0);
            e.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(e);
        }
        idle(600);
    }

    /** Lets the main looper run and draws the view's frames meanwhile, as the device's screen would (a page scroll ends on a frame). */
    static void frames(View view, long millis) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle(40);
            view.draw(new Canvas(bitmap));
        }
    }

    /** The shown label or button with the given tag under the view (the first one found). */
    static <T extends View> T find(View view, String tag) {
        View v = view.findViewWithTag(tag);
        if (v == null) throw new AssertionError("no view tagged " + tag);
        return (T) v;
    }

    /** A tap on the row of a table that shows the given view (the table takes the touches of its rows). */
    static void tapRow(View table, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        tapAt(table, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
    }

    /** The shown label with the given text under the view. */
    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof BKLabel && text.equals(((BKLabel) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the labels that are on screen under the view (shown and not transparent), in order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        if (v instanceof BKLabel && ((BKLabel) v).getText() != null && ((BKLabel) v).getText().length() > 0) texts.add(((BKLabel) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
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
