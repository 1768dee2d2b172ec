package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;

import android.webkit.WebView;

import net.jalsavo.bookapp.AppDriver;

import stubs.bookapp.server.BookServer;

/** Pages: the store menu (a page), the new books page, and the chart page that draws the ranking the server computed. */
public class StorePageTest extends StoreScreen {
    @Test
    public void pagesOpenWithTheServersShowcasesAndTheChartRanksByOwners() throws Exception {
        BookServer.setPurchase("u1001", "P_BK_0002");    // one reader owns "여름 바다"
        tap("storeMenu");
        AppDriver.waitFor(() -> !shown("rankShowcase").isEmpty(), 3000);
        assertEquals("여름 바다", shown("rankShowcase").get(0));

        tap("newPage");
        AppDriver.waitFor(() -> !shown("newShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("네모 만화", "박그림", "봄날의 산책", "김하늘"), shown("newShowcase"));
        tap("newBack");
        assertNull(object("newShowcase"));

        tap("chartPage");
        WebView web = AppDriver.findObject2(object("ownersChart"), WebView.class);
        String page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("loadChart({") && page.contains("\"data\":[1,0,0,0,0,0,0,0]"));
        tap("chartBack");
        tap("menuBack");
        assertNull(object("menuTitle"));
    }
}
