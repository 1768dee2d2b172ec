package net.jalsavo.bookapp.purchasesview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Purchases and their restoring: a purchase the server holds (made elsewhere) comes back with "restore". */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private BookServer server;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        server = BookServer.start(18282);
        app = new AppDriver();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static boolean purchased(String product) {
        MainStore store = MainStore.getMainStore();
        return store.getProductForIdentifier(product) != null && store.isProductPurchased(store.getProductForIdentifier(product));
    }

    @Test
    public void restoreBringsBackThePurchaseTheServerHolds() throws Exception {
        app.login();
        BookServer.setPurchase("u1001", "P_BK_0002");    // the test's own purchase, as if made on another device
        assertFalse(purchased("P_BK_0002"));

        SubViewController purchases = app.openFromSidebar("toPurchases", "purchases");
        assertTrue(purchases instanceof PurchasesViewController);
        AppDriver.tap(AppDriver.findObject(purchases.getView(), "restore", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(2500);

        assertEquals("구매 복원이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchased("P_BK_0002"));
        AppDriver.waitFor(() -> AppDriver.findLabel(purchases.getView(), "P_BK_0002") != null, 3000);
        assertNotNull("the restored purchase is listed", AppDriver.findLabel(purchases.getView(), "P_BK_0002"));
    }
}
