package net.jalsavo.bookapp.paymentview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        // The browser's part, which Robolectric's web view lacks: load the page and follow its one link.
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("data-result='([^']*)'").matcher(page);
        assertTrue(page, m.find());
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewBridge");
        java.lang.reflect.Method send = bridge.getClass().getMethod("sendResult", String.class);
        send.setAccessible(true);
        send.invoke(bridge, URLEncoder.encode(m.group(1), "UTF-8"));
        AppDriver.settle(2000);

        // Unpaid: the app closes the payment popup and says nothing; the product stays unbought.
        assertNotSame(payment, app.main.getControllerForSubView("payment"));
        assertFalse(purchased("P_BK_0002"));
        assertNull(alert());
    }
}
