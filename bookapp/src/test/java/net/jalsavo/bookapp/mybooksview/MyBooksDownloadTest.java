package net.jalsavo.bookapp.mybooksview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.content.DialogInterface;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

/** Books taken on a mobile network: "later" on the data-charge prompt fails the book it asked for; the rest wait for Wi-Fi. */
public class MyBooksDownloadTest extends AppTestBase {
    @Test
    public void booksStillQueuedAfterLaterGoOnWifi() throws Exception {
        app.login();
        NetworkInfo wifi = app.useMobileNetwork();
        app.openDetail("네모 만화");
        tap(app.screen(), "detailBuy");
        settle(1500);
        MyBooksStorage storage = MyBooksStorage.getMainStorage();
        storage.addItemToDownloadQueue(storage.getItemForIdentifier("BK_0001"));    // queued while the prompt is open: the one it asks for now
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();    // 나중에
        settle(300);
        assertFalse(storage.containsItemInDownloadQueue(storage.getItemForIdentifier("BK_0001")));
        assertTrue(storage.containsItemInDownloadQueue(storage.getItemForIdentifier("CM_0001")));

        app.useNetwork(wifi);
        assertTrue(waitFor(() -> storage.getItemForIdentifier("CM_0001").hasValidBook(), 15000));
    }
}
