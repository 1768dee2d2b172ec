package net.jalsavo.bookapp.couponsview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Coupons: the sidebar's "coupons" sub view, its form, and the store's answer. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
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

    private void register(String code) throws Exception {
        SubViewController coupons = app.openSubView("coupons");
        PapyrusTextField field = AppDriver.findObject(coupons.getView(), "code", PapyrusTextField.class);
        ((TextView) field.getChildAt(0)).setText(code);
        AppDriver.tap(AppDriver.findObject(coupons.getView(), "register", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(1500);
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /**
     * One launch per class: the app keeps its stores and paths in statics, which a second launch in the same
     * JVM would find pointing at the first test's folders. The steps follow one user through the screen.
     */
    @Test
    public void registersTheSeedCouponOnceAndRefusesWrongOrEmptyCodes() throws Exception {
        app.login();

        register("");    // the form's own check: nothing is sent
        assertEquals("쿠폰 번호를 입력하세요.", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        register("NO-SUCH-CODE");    // the server knows no such coupon: the app's message with its code
        assertEquals("쿠폰 등록에 실패했습니다. (ERROR=404)", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        register("WELCOME-2024");
        assertEquals("쿠폰이 등록되었습니다.", ShadowToast.getTextOfLatestToast());

        register("WELCOME-2024");    // a second time: the server remembers it
        assertEquals("이미 쿠폰을 등록하셨습니다.", alert());
    }
}
