/*
 * Checks the store menu's category buttons: each one opens a showcase with the books the server
 * returns for that category, and back removes it.
 */
package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import net.jalsavo.bookapp.AppDriver;

/** Categories: the store menu page lists them; a category opens the showcase that the server filtered by it. */
public class StoreCategoryTest extends StoreScreen {
    @Test
    public void aCategoryShowsOnlyItsBooksAndBackCloses() throws Exception {
        tap("storeMenu");
        tap("catComic");
        // The showcase fills in asynchronously from the server, so the test waits until it has
        // cells.
        AppDriver.waitFor(() -> !shown("categoryShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("분류: comic"), shown("categoryTitle"));
        assertEquals(Arrays.asList("네모 만화", "박그림"), shown("categoryShowcase"));

        tap("categoryBack");
        // After back, the showcase object is gone from the screen, not just hidden.
        assertNull(object("categoryShowcase"));
        tap("catNovel");
        AppDriver.waitFor(() -> !shown("categoryShowcase").isEmpty(), 3000);
        assertTrue(shown("categoryShowcase").containsAll(Arrays.asList("봄날의 산책", "여름 바다")));
        // Four books in all, with the two named ones among them.
        assertEquals(4, shown("categoryShowcase").size());
    }
}
