package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.bookapp.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BookServer server;

    @Before public void startServer() { server = BookServer.start(18282); }
    @After public void stopServer() { server.stop(); }

    @Test
    public void opensBook() throws Exception {
        String path = TestBooks.write(tmp.getRoot(), "BK_T001", "book", TestBooks.chapters("Spring morning.", "The park.", "Evening lights."));
        BookViewController c = TestBooks.open(BookViewController.class, path);
        assertNotNull(c);
    }
}
