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

/** Categories: the store menu page lists them; a category opens the showcase that the server filtered by it. */
@RunWith(RobolectricTestRunner.class)
public class StoreCategoryTest {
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
    public void aCategoryShowsOnlyItsBooksAndBackCloses() throws Exception {
        StoreScreen store = new StoreScreen();
        store.tap("storeMenu");
        store.tap("catComic");
        AppDriver.waitFor(() -> !store.shown("categoryShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("분류: comic"), store.shown("categoryTitle"));
        assertEquals(Arrays.asList("네모 만화", "박그림"), store.shown("categoryShowcase"));

        store.tap("categoryBack");
        assertNull(store.object("categoryShowcase"));
        store.tap("catNovel");
        AppDriver.waitFor(() -> !store.shown("categoryShowcase").isEmpty(), 3000);
        assertTrue(store.shown("categoryShowcase").containsAll(Arrays.asList("봄날의 산책", "여름 바다")));
        assertEquals(4, store.shown("categoryShowcase").size());
    }
}
