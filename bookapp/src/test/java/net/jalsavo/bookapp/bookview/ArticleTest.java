package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.R;
import stubs.bookapp.server.BookServer;

/**
 * The article view: the main view's "article" action (openArticleForIdentifier) downloads the
 * article that the server replacement makes from its seed, and presents it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void articleDownloadsAndShows() throws Exception {
        AppDriver app = new AppDriver();
        app.main.openArticleForIdentifier("AR_0001");
        Intent next = null;
        for (long end = System.currentTimeMillis() + 8000; next == null && System.currentTimeMillis() < end; ) {
            AppDriver.settle(100);
            next = shadowOf(app.main).getNextStartedActivity();
        }
        assertNotNull("no article view started", next);
        assertEquals(ArticleViewController.class.getName(), next.getComponent().getClassName());
        ArticleViewController c = Robolectric.buildActivity(ArticleViewController.class, next).setup().get();
        TestBooks.idle(400);
        TestBooks.tap(c.findViewById(R.id.bookView), 0.4f, 0.4f);
        assertTrue(TestBooks.shownTexts(c.findViewById(R.id.titleBar)).contains("이달의 추천 도서"));
    }
}
