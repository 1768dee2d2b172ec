package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.storebase.SubViewController;

/** Cloud: sign-up and login from the cloud sub view (reached from the sidebar), against the server replacement. */
public class CloudTest extends AppTestBase {
    private SubViewController cloud;

    @Before
    public void open() throws Exception {
        cloud = app.openSubView("cloud");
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
        assertTrue(waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("이미 가입되어 있는 계정이 있습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(cloud.getView(), "email", "new@example.com");
        type(cloud.getView(), "password", "secret1");
        type(cloud.getView(), "name", "New");
        tap(cloud.getView(), "register");
        assertTrue(waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("인증 메일이 발송되었습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(login(cloud, "new@example.com", "secret1"));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
        // the page is built again with the session: the account that the server keeps
        assertTrue(waitFor(() -> findObject(cloud.getView(), "userEmail", PapyrusLabel.class)
                .getText().equals("계정: new@example.com"), 10000));
        // the device was registered on login and is listed on the server
        assertEquals("normal", MainCloud.getMainCloud().getCurrentDevice().getStatus());
    }
}
