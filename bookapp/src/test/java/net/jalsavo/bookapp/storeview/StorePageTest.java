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

/** Pages: the store menu (a page), the new books page, and the chart page that draws the ranking the server computed. */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {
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
    public void pagesOpenWithTheServersShowcasesAndTheChartRanksByOwners() throws Exception {
        BookServer.setPurchase("u1001", "P_BK_0002");    // one reader owns "여름 바다"
        StoreScreen store = new StoreScreen();
        store.tap("storeMenu");
        AppDriver.waitFor(() -> !store.shown("rankShowcase").isEmpty(), 3000);
        assertEquals("여름 바다", store.shown("rankShowcase").get(0));

        store.tap("newPage");
        AppDriver.waitFor(() -> !store.shown("newShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("네모 만화", "박그림", "봄날의 산책", "김하늘"), store.shown("newShowcase"));
        store.tap("newBack");
        assertNull(store.object("newShowcase"));

        store.tap("chartPage");
        WebView web = AppDriver.findObject2(store.object("ownersChart"), WebView.class);
        String page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("loadChart({") && page.contains("\"data\":[1,0,0,0]"));
        store.tap("chartBack");
        store.tap("menuBack");
        assertNull(store.object("menuTitle"));
    }
}
