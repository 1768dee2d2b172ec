package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.bookapp.AppDriver.*;

import java.util.List;

import org.junit.Test;

/** Launch and the store: the main screen's showcase comes from the server replacement; a tap opens a book's detail. */
public class StoreShowcaseTest extends StoreScreen {
    @Test
    public void launchShowsTheServersShowcase() {
        List<String> shown = shownTexts(app.screen());
        // the seed's showcase "main": four books, each cell with its title and author
        for (String title : new String[] { "봄날의 산책", "들려주는 동화", "네모 만화", "여름 바다" }) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        assertTrue(shown.contains("이나래") && shown.contains("박그림"));
    }

    @Test
    public void tapOnABookShowsItsDetailAndBackClosesIt() throws Exception {
        tapOnScreen(findLabel(app.screen(), "네모 만화"));
        waitFor(() -> shownTexts(app.screen()).contains("comic"), 5000);
        assertTrue(shownTexts(app.screen()).contains("comic"));
        assertNotNull(object("detailBack"));

        tap("detailBack");
        waitFor(() -> !shownTexts(app.screen()).contains("comic"), 5000);
        assertNull(object("detailBack"));
    }
}
