package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.webkit.WebView;

import net.jalsavo.bookapp.AppDriver;

import stubs.bookapp.server.BookServer;

/** The popup of free books, with the widget of the app's catalog inside; the close button dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class StorePopupTest {
    private BookServer server;

    @Before
    public void start() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void popupShowsFreeBooksAndTheWidgetThenCloses() throws Exception {
        StoreScreen store = new StoreScreen();
        store.tap("freePopup");
        AppDriver.waitFor(() -> !store.shown("freeShowcase").isEmpty() && !store.shown("widgetShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("봄날의 산책", "김하늘", "네모 만화", "박그림"), store.shown("freeShowcase"));
        assertEquals(Arrays.asList("네모 만화", "박그림", "봄날의 산책", "김하늘"), store.shown("widgetShowcase"));
        assertTrue(store.shown("storeWidget").contains("새로 나온 책"));

        store.tap("popupClose");
        assertNull(store.object("freeShowcase"));
    }
}
