package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;

import stubs.bookapp.server.BookServer;

/** Pages: the store menu (a page), the new books page, and the chart page that draws the ranking the server computed. */
public class StorePageTest extends StoreScreen {
    @Test
    public void pagesOpenWithTheServersShowcasesAndTheChartRanksByOwners() throws Exception {
        BookServer.setPurchase("u1001", "P_BK_0002");    // one reader owns "여름 바다"
        tap("storeMenu");
        AppDriver.waitFor(() -> !shown("rankShowcase").isEmpty(), 3000);
        assertEquals("여름 바다", shown("rankShowcase").get(0));

        tap("newPage");
        AppDriver.waitFor(() -> !shown("newShowcase").isEmpty(), 3000);
        assertEquals(Arrays.asList("네모 만화", "박그림", "봄날의 산책", "김하늘"), shown("newShowcase"));
        tap("newBack");
        assertNull(object("newShowcase"));

        tap("chartPage");
        WebView web = AppDriver.findObject2(object("ownersChart"), WebView.class);
        String page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("loadChart({") && page.contains("\"data\":[1,0,0,0,0,0,0,0]"));
        tap("chartBack");
        tap("menuBack");
        assertNull(object("menuTitle"));
    }

    /** Files queued on a mobile network: "later" on the data-charge prompt fails the one it asked for; the rest download on Wi-Fi. */
    @Test
    public void filesStillQueuedAfterLaterDownloadOnWifi() throws Exception {
        NetworkInfo wifi = app.useMobileNetwork();

        StoreFileStorage storage = app.main.getFileStorage();
        StoreFile first = storage.getFileForFilename("BK_0001.png", storage.getBasePath(), MainStore.getMainStore().getDefaultCatalog());
        first.setURL(Uri.parse("http://127.0.0.1:18282/store/v1/images/BK_0001.png"));
        StoreFile second = storage.getFileForFilename("BK_0002.png", storage.getBasePath(), MainStore.getMainStore().getDefaultCatalog());
        second.setURL(Uri.parse("http://127.0.0.1:18282/store/v1/images/BK_0002.png"));
        storage.addFileToDownloadQueue(first);
        storage.addFileToDownloadQueue(second);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();    // 나중에
        AppDriver.settle(300);
        assertFalse(storage.containsFileInDownloadQueue(second));
        assertTrue(storage.containsFileInDownloadQueue(first));

        app.useNetwork(wifi);
        assertTrue(AppDriver.waitFor(() -> !storage.containsFileInDownloadQueue(first), 15000));
    }

    /** A unit that a page asks the store for (its data downloadable): the query's handler gets it with the data that the server serves. */
    @Test
    public void displayUnitQueryHandsOverTheServersUnit() throws Exception {
        DisplayUnit[] answer = new DisplayUnit[1];
        MainStore.getMainStore().queryDisplayUnitForIdentifierOfCatalog("menu", MainStore.getMainStore().getDefaultCatalog(), param -> answer[0] = (DisplayUnit) param);
        assertTrue(AppDriver.waitFor(() -> answer[0] != null, 5000));
        assertEquals("menu", answer[0].getDataDict().get("title"));
    }
}
