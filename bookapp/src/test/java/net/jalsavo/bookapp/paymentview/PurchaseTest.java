package net.jalsavo.bookapp.paymentview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.storebase.SubViewController;

/** Purchase and payment: a free product is handed out; a paid one goes to the payment page, which answers unpaid. */
public class PurchaseTest extends AppTestBase {
    /** The buy button of the book's detail, opened from the store's showcase. */
    private void purchase(String title) throws InterruptedException {
        app.openDetail(title);
        tap(app.screen(), "detailBuy");
        settle(500);
    }

    /** One launch per class (the app keeps its stores in statics); one user buys a free book, then a paid one. */
    @Test
    public void freeBookIsHandedOutAndPaidBookEndsUnpaid() throws Exception {
        app.login();

        purchase("봄날의 산책");
        assertEquals("다운로드가 예약되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchased("P_BK_0001"));

        tap(app.screen(), "detailBack");
        purchase("여름 바다");
        SubViewController payment = app.main.getControllerForSubView("payment");
        assertTrue(payment instanceof PaymentViewController);
        tap(payment.getView(), "card");

        BKWebView web = findObject2(app.screen(), BKWebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/webpay/") && url.contains("product_id=P_BK_0002"));

        assertTrue(followWebPage(web).contains("이 서버는 결제를 받지 않습니다."));

        // Unpaid: the app closes the payment popup and says nothing; the product stays unbought.
        assertNotSame(payment, app.main.getControllerForSubView("payment"));
        assertFalse(purchased("P_BK_0002"));
        assertNull(dialogMessage());
    }
}
