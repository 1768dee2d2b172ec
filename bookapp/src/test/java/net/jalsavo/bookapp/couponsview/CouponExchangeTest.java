package net.jalsavo.bookapp.couponsview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.storebase.SubViewController;

/** Coupon exchange: a held coupon, once registered, is listed in the user's coupons; its exchange button gives its product, once. */
public class CouponExchangeTest extends AppTestBase {
    @Test
    public void registeredCouponIsExchangedForItsProductOnce() throws Exception {
        app.login();
        SubViewController coupons = app.openFromSidebar("toCoupons", "coupons");
        type(coupons.getView(), "code", "GIFT-2024");
        tap(coupons.getView(), "register");
        assertTrue("the list shows the registered coupon",
                waitFor(() -> findObject(coupons.getView(), "exchange", PapyrusButton.class) != null, 3000));
        assertFalse(purchased("P_BK_0002"));

        tapOnScreen(findObject(coupons.getView(), "exchange", PapyrusButton.class));    // where it shows in the coupon's cell
        settle(800);
        assertEquals("쿠폰이 교환되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchased("P_BK_0002"));

        tap(coupons.getView(), "exchange");    // again: the server has already given the product for it
        settle(800);
        assertEquals("이미 쿠폰을 교환하셨습니다.", dialogMessage());
    }
}
