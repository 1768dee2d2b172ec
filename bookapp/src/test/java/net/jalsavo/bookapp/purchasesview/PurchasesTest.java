package net.jalsavo.bookapp.purchasesview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Purchases and their restoring: a purchase the server holds (made elsewhere) comes back with "restore", listed by its title and price. */
public class PurchasesTest extends AppTestBase {
    @Test
    public void restoreBringsBackThePurchaseTheServerHolds() throws Exception {
        app.login();
        BookServer.setPurchase("u1001", "P_BK_0002");    // the test's own purchase, as if made on another device
        assertFalse(purchased("P_BK_0002"));

        SubViewController purchases = app.openFromSidebar("toPurchases", "purchases");
        assertTrue(purchases instanceof PurchasesViewController);
        tap(purchases.getView(), "restore");
        settle(1200);

        assertEquals("구매 복원이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchased("P_BK_0002"));
        waitFor(() -> findLabel(purchases.getView(), "여름 바다") != null, 3000);
        assertTrue("the restored purchase is listed with its title and price", shownTexts(purchases.getView()).containsAll(java.util.Arrays.asList("여름 바다", "3000")));
    }
}
