package net.jalsavo.bookapp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.bookapp.server.BookServer;

/** The tests that drive the app against the server replacement: the server on 127.0.0.1:18282, then the app launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private BookServer server;
    protected AppDriver app;

    @Before
    public void startServerAndApp() throws Exception {
        server = BookServer.start(18282);
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
