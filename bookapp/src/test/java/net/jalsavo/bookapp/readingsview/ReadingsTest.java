package net.jalsavo.bookapp.readingsview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.storebase.SubViewController;

/** Reading notes: the books read are listed; syncing asks for a login first; once logged in, the sync runs against the cloud and finishes. */
public class ReadingsTest extends AppTestBase {
    @Test
    public void syncNeedsLoginThenRuns() throws Exception {
        SubViewController readings = app.openSubView("readings");
        tap(readings.getView(), "sync");
        assertEquals("로그인 후 이용할 수 있습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        readings = app.openSubView("readings");
        tap(readings.getView(), "sync");
        assertTrue(waitFor(() -> "독서 노트의 동기화가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void readBookIsListed() throws Exception {
        app.login();
        app.main.openBookForItem(app.takeFreeBook("봄날의 산책", "BK_0001"), null, false);    // as my books' "open" does
        settle(1000);
        SubViewController readings = app.openSubView("readings");
        assertTrue(shownTexts(findObject(readings.getView(), "readingList", View.class)).contains("봄날의 산책"));
    }
}
