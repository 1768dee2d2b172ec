package net.jalsavo.bookapp.couponsview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.storebase.SubViewController;

/** Coupons: the sidebar's "coupons" sub view, its form, and the store's answer. */
public class CouponsTest extends AppTestBase {
    private void register(String code) throws Exception {
        SubViewController coupons = app.openSubView("coupons");
        type(coupons.getView(), "code", code);
        tap(coupons.getView(), "register");
    }

    /**
     * One launch per class: the app keeps its stores and paths in statics, which a second launch in the same
     * JVM would find pointing at the first test's folders. The steps follow one user through the screen.
     */
    @Test
    public void registersTheSeedCouponOnceAndRefusesWrongOrEmptyCodes() throws Exception {
        app.login();

        register("");    // the form's own check: nothing is sent
        assertEquals("쿠폰 번호를 입력하세요.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        register("NO-SUCH-CODE");    // the server knows no such coupon: the app's message with its code
        assertEquals("쿠폰 등록에 실패했습니다. (ERROR=404)", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        register("WELCOME-2024");
        assertEquals("쿠폰이 등록되었습니다.", ShadowToast.getTextOfLatestToast());

        register("WELCOME-2024");    // a second time: the server remembers it
        assertEquals("이미 쿠폰을 등록하셨습니다.", dialogMessage());
    }
}
