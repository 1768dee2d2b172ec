package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppDriver;

/** Search in the store's showcase: the search field and button above the showcase "main" that the server answered. */
public class StoreSearchTest extends StoreScreen {
    @Test
    public void searchFindsTheBooksWithTheKeywordAndSaysSoWhenNone() throws Exception {
        // an empty keyword: the button's own check answers with its message, the list stays
        tap("searchButton");
        assertEquals("검색어를 입력하세요.", AppDriver.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(8, shown("mainShowcase").size());

        AppDriver.type(app.screen(), "searchField", "바다");
        tap("searchButton");
        assertEquals(Arrays.asList("여름 바다", "김하늘"), shown("mainShowcase"));

        AppDriver.type(app.screen(), "searchField", "없는 책");
        tap("searchButton");
        assertEquals(Arrays.asList("찾는 책이 없습니다."), shown("mainShowcase"));

        tap("searchCancel");
        assertTrue(shown("mainShowcase").containsAll(Arrays.asList("봄날의 산책", "들려주는 동화", "네모 만화", "여름 바다")));
    }
}
