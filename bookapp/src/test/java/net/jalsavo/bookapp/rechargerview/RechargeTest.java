/*
 * Tracks the coin balance in the recharger sub view. A paid 100-coin recharge goes through the
 * payment sub view and its web page, and the balance moves from 0 to 100. A new account made from
 * the cloud form is refused a coin purchase and shows 0.
 */
package net.jalsavo.bookapp.rechargerview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Recharging points: the recharger's coin product goes through the payment page; the server credits the coins. */
public class RechargeTest extends AppTestBase {
    @Test
    public void paidRechargeCreditsTheCoins() throws Exception {
        app.login();
        SubViewController recharger = app.openFromSidebar("toRecharger", "recharger");
        assertTrue(recharger instanceof RechargerViewController);
        PapyrusLabel balance = findObject(recharger.getView(), "balance", PapyrusLabel.class);
        // The waitFor result is unused, so when the balance is not loaded within 3 s, the
        // assertEquals below is what fails.
        waitFor(() -> "0 코인".equals(balance.getText()), 3000);
        assertEquals("0 코인", balance.getText());

        // Recorded before the tap, so the server already holds the purchase when the payment page
        // is followed.
        BookServer.setPurchase("u1001", "P_PT_COIN_100");    // the test's own payment; billing itself answers unpaid
        tap(recharger.getView(), "coin100");
        settle(700);
        SubViewController payment = app.main.getControllerForSubView("payment");
        tap(payment.getView(), "card");
        followWebPage(findObject2(app.screen(), BKWebView.class));
        settle(2000);

        // The label is looked up again after the 2 s settle; 0 plus the 100-coin product gives
        // "100 코인".
        assertEquals("100 코인", findObject(recharger.getView(), "balance", PapyrusLabel.class).getText());
    }

    @Test
    public void newAccountHasNoCoinsToBuyWithAndShowsNoneInTheRecharger() throws Exception {
        SubViewController cloud = app.openFromSidebar("toCloud", "cloud");
        type(cloud.getView(), "email", "new@example.com");
        type(cloud.getView(), "password", "secret1");
        tap(cloud.getView(), "register");
        waitFor(() -> dialogMessage() != null, 10000);
        // Clears the registration dialog so that the dialog read by login below is its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNull(login(cloud, "new@example.com", "secret1"));

        // The book detail opens from the store's showcase, so the store sub view comes back first.
        app.openFromSidebar("toStore", "store");    // a book paid with coins: asked, then refused as for the seed user
        app.openDetail("여름 바다");
        tap(app.screen(), "detailBuyCoins");
        assertEquals("여름 바다를 30코인에 구입하시겠습니까?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1500);
        // With no coins the 30-coin price cannot be paid, so the server refuses after the confirm.
        assertEquals("코인 부족으로 구매에 실패했습니다.", dialogMessage());
        tap(app.screen(), "detailBack");

        SubViewController recharger = app.openFromSidebar("toRecharger", "recharger");
        PapyrusLabel balance = findObject(recharger.getView(), "balance", PapyrusLabel.class);
        waitFor(() -> "0 코인".equals(balance.getText()), 3000);
        // Still 0: the refused purchase spent nothing, and the new account was given no coins.
        assertEquals("0 코인", balance.getText());
    }
}
