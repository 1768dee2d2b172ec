package net.jalsavo.bookapp.adultview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.MainStore;

import stubs.bookapp.server.BookServer;

/** Adult check: an adult-only entry asks for the adult check first when the server has not verified the user as adult. */
@RunWith(RobolectricTestRunner.class)
public class AdultTest {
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
    public void adultOnlyEntryAsksForTheCheck() throws Exception {
        AppDriver app = new AppDriver();
        assertNull(CloudTest.login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        AppDriver.settle(1000);
        assertFalse(MainStore.getMainStore().isAdult());    // the server's answer for this user

        CloudTest.tap(app.openSubView("about").getView(), "adultCorner");
        AppDriver.settle(1000);
        assertEquals("about", app.main.getCurrentSubView());
        PapyrusLabel guide = AppDriver.findObject(app.main.getWindow().getDecorView(), "adultGuide", PapyrusLabel.class);
        assertNotNull(guide);
        assertEquals("성인 인증이 필요한 상품입니다.", guide.getText());
        CloudTest.tap(app.main.getWindow().getDecorView(), "close");
        AppDriver.settle(1000);
        assertNull(AppDriver.findObject(app.main.getWindow().getDecorView(), "adultGuide", PapyrusLabel.class));
    }
}
