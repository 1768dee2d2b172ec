package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import android.view.View;

import org.junit.Test;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.storebase.WidgetObjectView;

/** The popup of free books, with the widget of the app's catalog inside; the close button dismisses it. */
public class StorePopupTest extends StoreScreen {
    @Test
    public void popupShowsFreeBooksAndTheWidgetThenCloses() throws Exception {
        tap("freePopup");
        AppDriver.waitFor(() -> !shown("freeShowcase").isEmpty() && !shown("widgetShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("봄날의 산책", "김하늘", "네모 만화", "박그림"), shown("freeShowcase"));
        assertEquals(Arrays.asList("네모 만화", "박그림", "봄날의 산책", "김하늘"), shown("widgetShowcase"));
        assertTrue(shown("storeWidget").contains("새로 나온 책"));

        tap("popupClose");
        assertNull(object("freeShowcase"));
    }

    /** A reload of the widget (as for one that reloads when it appears) replaces its widget view, not stacks a second one. */
    @Test
    public void widgetReloadedShowsOneWidget() throws Exception {
        tap("freePopup");
        AppDriver.waitFor(() -> !shown("widgetShowcase").isEmpty(), 3000);
        WidgetObjectView widget = (WidgetObjectView) object("storeWidget");
        View first = widget.getChildAt(0);

        widget.scheduleToReload();
        AppDriver.waitFor(() -> widget.getChildAt(widget.getChildCount() - 1) != first, 3000);
        AppDriver.settle(500);
        assertEquals(1, widget.getChildCount());
        assertEquals(1, Collections.frequency(shown("storeWidget"), "새로 나온 책"));
    }
}
