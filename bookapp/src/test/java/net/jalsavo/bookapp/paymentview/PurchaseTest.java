package net.jalsavo.bookapp.paymentview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Purchase and payment: a free product is handed out; a paid one goes to the payment page, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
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

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    private static boolean purchased(String product) {
        MainStore store = MainStore.getMainStore();
        return store.isProductPurchased(store.getProductForIdentifier(product));
    }

    /** The "purchase" action that a product's buy button in the store fires. */
    private void purchase(String product) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("product", product);
        app.main.performActionWithParams("purchase", new PapyrusDataActionParams(params), null);
        AppDriver.settle(2000);
    }

    /** One launch per class (the app keeps its stores in statics); one user buys a free book, then a paid one. */
    @Test
    public void freeBookIsHandedOutAndPaidBookEndsUnpaid() throws Exception {
        app.login();

        purchase("P_BK_0001");
        assertEquals("다운로드가 예약되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchased("P_BK_0001"));

        purchase("P_BK_0002");
        SubViewController payment = app.main.getControllerForSubView("payment");
        assertTrue(payment instanceof PaymentViewController);
        AppDriver.tap(AppDriver.findObject(payment.getView(), "card", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(500);

        BKWebView web = AppDriver.findObject2(app.main.getWindow().getDecorView(), BKWebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/webpay/") && url.contains("product_id=P_BK_0002"));

        assertTrue(AppDriver.followWebPage(web).contains("이 서버는 결제를 받지 않습니다."));

        // Unpaid: the app closes the payment popup and says nothing; the product stays unbought.
        assertNotSame(payment, app.main.getControllerForSubView("payment"));
        assertFalse(purchased("P_BK_0002"));
        assertNull(alert());
    }
}
