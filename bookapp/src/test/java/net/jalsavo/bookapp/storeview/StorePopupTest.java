package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import net.jalsavo.bookapp.AppDriver;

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
}
