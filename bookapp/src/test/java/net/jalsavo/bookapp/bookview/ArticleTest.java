package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.R;

/**
 * The article view: the store menu's button fires the main view's "article" action, which downloads
 * the article that the server replacement makes from its seed, and presents it.
 */
public class ArticleTest extends AppTestBase {
    @Test
    public void articleDownloadsAndShows() throws Exception {
        waitFor(() -> findObject(app.screen(), "storeMenu", android.view.View.class) != null, 5000);
        tap(app.screen(), "storeMenu");
        tap(app.screen(), "articlePage");    // the store menu's button for the seed's article
        ArticleViewController c = started(app.main, ArticleViewController.class, 8000);
        tap(c.findViewById(R.id.bookView), 0.4f, 0.4f);
        assertTrue(shownTexts(c.findViewById(R.id.titleBar)).contains("이달의 추천 도서"));
    }
}
