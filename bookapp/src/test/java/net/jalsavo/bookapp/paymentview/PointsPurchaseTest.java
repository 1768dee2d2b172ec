package net.jalsavo.bookapp.paymentview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Purchase by points: too few coins lead to the catalog's coin product; with coins the book is bought and they are spent. */
public class PointsPurchaseTest extends AppTestBase {
    /** The detail's button that pays with the user's coins. */
    private void buyWithCoins() throws InterruptedException {
        app.openDetail("여름 바다");
        tap(app.screen(), "detailBuyCoins");
        settle(800);
    }

    private static void answerOk() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1500);
    }

    @Test
    public void tooFewCoinsLeadToTheCoinProductThenTheBookIsBoughtWithCoins() throws Exception {
        app.login();
        buyWithCoins();
        assertEquals("여름 바다를 30코인에 구입하시겠습니까?", dialogMessage());
        answerOk();
        assertEquals("코인 부족으로 구매에 실패했습니다.", dialogMessage());    // the server refuses: the user has 0 coins
        assertFalse(purchased("P_BK_0002"));

        BookServer.setPurchase("u1001", "P_PT_COIN_100");    // the test's own payment for the coins
        answerOk();    // the app goes on to the coin product's payment
        tap(app.main.getControllerForSubView("payment").getView(), "card");
        BKWebView web = findObject2(app.screen(), BKWebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("product_id=P_PT_COIN_100"));
        followWebPage(web);

        buyWithCoins();
        answerOk();
        assertTrue(purchased("P_BK_0002"));
        SubViewController recharger = app.openFromSidebar("toRecharger", "recharger");
        PapyrusLabel balance = findObject(recharger.getView(), "balance", PapyrusLabel.class);
        waitFor(() -> "70 코인".equals(balance.getText()), 3000);
        assertEquals("70 코인", balance.getText());
    }
}
