package net.jalsavo.bookapp.supportview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Support: a logged-in user sends an inquiry from the support page; an empty message is caught. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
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
    public void inquiryIsSent() throws Exception {
        AppDriver app = new AppDriver();
        assertNull(CloudTest.login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        SubViewController support = app.openSubView("support");

        CloudTest.tap(support.getView(), "send");
        assertEquals("문의 내용을 입력하세요.", CloudTest.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        CloudTest.type(support.getView(), "email", "reader@example.com");
        CloudTest.type(support.getView(), "message", "책이 열리지 않아요");
        CloudTest.tap(support.getView(), "send");
        assertTrue(AppDriver.waitFor(() -> CloudTest.dialogMessage() != null, 10000));
        assertEquals("문의사항이 등록되었습니다.", CloudTest.dialogMessage());
    }
}
