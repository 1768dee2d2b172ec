package net.jalsavo.bookapp.rechargerview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Recharging points: the recharger's coin product goes through the payment page; the server credits the coins. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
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

    @Test
    public void paidRechargeCreditsTheCoins() throws Exception {
        app.login();
        SubViewController recharger = app.openFromSidebar("toRecharger", "recharger");
        assertTrue(recharger instanceof RechargerViewController);
        PapyrusLabel balance = AppDriver.findObject(recharger.getView(), "balance", PapyrusLabel.class);
        AppDriver.waitFor(() -> "0 코인".equals(balance.getText()), 3000);
        assertEquals("0 코인", balance.getText());

        BookServer.setPurchase("u1001", "P_PT_COIN_100");    // the test's own payment; billing itself answers unpaid
        AppDriver.tap(AppDriver.findObject(recharger.getView(), "coin100", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(2000);
        SubViewController payment = app.main.getControllerForSubView("payment");
        AppDriver.tap(AppDriver.findObject(payment.getView(), "card", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(500);
        AppDriver.followWebPage(AppDriver.findObject2(app.main.getWindow().getDecorView(), BKWebView.class));
        AppDriver.settle(2000);

        assertEquals("100 코인", AppDriver.findObject(recharger.getView(), "balance", PapyrusLabel.class).getText());
    }
}
