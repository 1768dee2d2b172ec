/*
 * Checks the support page: a user logs in through the cloud page, an empty send is refused with a
 * message, and a filled-in inquiry is sent and confirmed.
 */
package net.jalsavo.bookapp.supportview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.storebase.SubViewController;

/** Support: a logged-in user sends an inquiry from the support page; an empty message is caught. */
public class SupportTest extends AppTestBase {
    @Test
    public void inquiryIsSent() throws Exception {
        // A null result from login means it succeeded with no error message.
        assertNull(login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        SubViewController support = app.openSubView("support");

        tap(support.getView(), "send");
        assertEquals("문의 내용을 입력하세요.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(support.getView(), "email", "reader@example.com");
        type(support.getView(), "message", "책이 열리지 않아요");
        tap(support.getView(), "send");
        // Sending goes through the server, so the test waits up to ten seconds for the
        // confirmation dialog.
        assertTrue(waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("문의사항이 등록되었습니다.", dialogMessage());
    }
}
