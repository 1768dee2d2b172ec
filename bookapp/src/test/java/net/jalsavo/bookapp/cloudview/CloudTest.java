package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Cloud: sign-up and login from the cloud sub view (reached from the sidebar), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private BookServer server;
    private AppDriver app;
    private SubViewController cloud;

    @Before
    public void open() throws Exception {
        server = BookServer.start(18282);
        app = new AppDriver();
        cloud = app.openSubView("cloud");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void type(View page, String id, String text) {
        ((TextView) AppDriver.findObject(page, id, PapyrusTextField.class).getChildAt(0)).setText(text);
    }

    /** A tap as the finger gives it: the kit's buttons and check boxes act on touches, not on clicks. */
    public static void tap(View page, String id) throws InterruptedException {
        View b = AppDriver.findObject(page, id, PapyrusObjectView.class).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.settle(300);
    }

    public static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    /** Logs in on the cloud page the way the user does; answers the message shown, if any. */
    public static String login(SubViewController cloud, String email, String password) throws InterruptedException {
        type(cloud.getView(), "email", email);
        type(cloud.getView(), "password", password);
        tap(cloud.getView(), "login");
        AppDriver.waitFor(() -> dialogMessage() != null || MainCloud.getMainCloud().isLoggedIn(), 10000);
        return dialogMessage();
    }

    /** One app per JVM: the rules first (empty field, unknown account, wrong password, known email), then the job. */
    @Test
    public void signUpAndLogin() throws Exception {
        assertEquals("이메일을 입력하세요.", login(cloud, "", "reader1234"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("해당 메일로 회원가입을 하시겠습니까?", login(cloud, "nobody@example.com", "pw"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("아이디 또는 비밀번호를 잘못 입력했습니다.", login(cloud, "reader@example.com", "wrong"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(MainCloud.getMainCloud().isLoggedIn());

        type(cloud.getView(), "email", "reader@example.com");
        type(cloud.getView(), "password", "x");
        tap(cloud.getView(), "register");
        assertTrue(AppDriver.waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("이미 가입되어 있는 계정이 있습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(cloud.getView(), "email", "new@example.com");
        type(cloud.getView(), "password", "secret1");
        type(cloud.getView(), "name", "New");
        tap(cloud.getView(), "register");
        assertTrue(AppDriver.waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("인증 메일이 발송되었습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(login(cloud, "new@example.com", "secret1"));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
        // the page is built again with the session: the account that the server keeps
        assertTrue(AppDriver.waitFor(() -> AppDriver.findObject(cloud.getView(), "userEmail", PapyrusLabel.class)
                .getText().equals("계정: new@example.com"), 10000));
        // the device was registered on login and is listed on the server
        assertEquals("normal", MainCloud.getMainCloud().getCurrentDevice().getStatus());
    }
}
