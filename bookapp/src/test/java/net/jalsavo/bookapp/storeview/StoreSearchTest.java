package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.bookapp.server.BookServer;

/** Search in the store's showcase: the search field and button above the showcase "main" that the server answered. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {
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
    public void searchFindsTheBooksWithTheKeywordAndSaysSoWhenNone() throws Exception {
        StoreScreen store = new StoreScreen();

        // an empty keyword: the button's own check answers with its message, the list stays
        store.tap("searchButton");
        assertEquals("검색어를 입력하세요.", StoreScreen.dialogMessage());
        assertEquals(8, store.shown("mainShowcase").size());

        store.type("searchField", "바다");
        store.tap("searchButton");
        assertEquals(Arrays.asList("여름 바다", "김하늘"), store.shown("mainShowcase"));

        store.type("searchField", "없는 책");
        store.tap("searchButton");
        assertEquals(Arrays.asList("찾는 책이 없습니다."), store.shown("mainShowcase"));

        store.tap("searchCancel");
        assertTrue(store.shown("mainShowcase").containsAll(Arrays.asList("봄날의 산책", "들려주는 동화", "네모 만화", "여름 바다")));
    }
}
