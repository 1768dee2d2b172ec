package net.jalsavo.bookapp.readingsview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Reading notes: syncing asks for a login first; once logged in, the sync runs against the cloud and finishes. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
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
    public void syncNeedsLoginThenRuns() throws Exception {
        AppDriver app = new AppDriver();
        SubViewController readings = app.openSubView("readings");
        CloudTest.tap(readings.getView(), "sync");
        assertEquals("로그인 후 이용할 수 있습니다.", CloudTest.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(CloudTest.login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        readings = app.openSubView("readings");
        CloudTest.tap(readings.getView(), "sync");
        assertTrue(AppDriver.waitFor(() -> "독서 노트의 동기화가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
