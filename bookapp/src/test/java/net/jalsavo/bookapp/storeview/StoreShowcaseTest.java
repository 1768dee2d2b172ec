package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.bookapp.server.BookServer;

/** Launch and the store: the main screen's showcase comes from the server replacement; a tap opens a book's detail. */
@RunWith(RobolectricTestRunner.class)
public class StoreShowcaseTest {
    private BookServer server;
    private Activity main;

    @Before
    public void launch() throws Exception {
        server = BookServer.start(18282);
        main = Robolectric.buildActivity(MainViewController.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(() -> labels().contains("여름 바다"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void launchShowsTheServersShowcase() {
        List<String> shown = labels();
        // the seed's showcase "main": four books, each cell with its title and author
        for (String title : new String[] { "봄날의 산책", "들려주는 동화", "네모 만화", "여름 바다" }) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        assertTrue(shown.contains("이나래") && shown.contains("박그림"));
    }

    @Test
    public void tapOnABookShowsItsDetailAndBackClosesIt() throws Exception {
        tap(byText(main.getWindow().getDecorView(), "네모 만화"));
        settle(() -> labels().contains("comic"));
        assertTrue(labels().contains("comic"));
        assertNotNull(bySbmlId(main.getWindow().getDecorView(), "detailBack"));

        tap(bySbmlId(main.getWindow().getDecorView(), "detailBack"));
        settle(() -> !labels().contains("comic"));
        assertEquals(null, bySbmlId(main.getWindow().getDecorView(), "detailBack"));
    }

    private List<String> labels() {
        List<String> out = new ArrayList<>();
        collect(main.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof BKLabel && ((BKLabel) v).getText() != null) out.add(((BKLabel) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static View byText(View v, String text) {
        if (v instanceof BKLabel && text.equals(((BKLabel) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View bySbmlId(View v, String id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof PapyrusObjectView && id.equals(((PapyrusObjectView) v).valueForProperty("id", null))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = bySbmlId(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the app's threads and the main looper run (clock included) until done, 5 s at most. */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
