/*
 * Tests the member sign-up path from the login screen. The agreement screen shows the server's
 * terms and opens sign-up only when all three boxes are checked. The sign-up form is checked for a
 * missing id, a password mismatch and a confirmation step before the server call. A third test
 * covers a sign-up cancelled during the wait and sent again. The new member is then logged in with
 * the MemberLoginTest helpers to prove the server kept the account and the nickname.
 */
package eco.app.libropia.v2.member;

import static eco.app.libropia.v2.member.MemberLoginTest.login;
import static eco.app.libropia.v2.member.MemberLoginTest.press;
import static eco.app.libropia.v2.member.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;

/** The user agreement and the member sign-up by e-mail, from the login screen's sign-up button. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends LibJobBase {

    @Test
    public void agreementShowsTheServersTextsAndOpensTheSignUpOnlyWhenAllAreChecked() throws Exception {
        LibropiaMemberLoginActivity login = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        login.findViewById(R.id.btnMemberRegist).performClick();
        LibropiaUserAgreementActivity a = follow(login, LibropiaUserAgreementActivity.class);
        // The registration notice from resources is awaited and closed before the terms text is
        // checked.
        waitUntil(() -> dialogText().equals(ctx.getString(R.string.msg_libropia_regist)));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((TextView) a.findViewById(R.id.textService)).getText().toString().contains("리브로피아 서비스의 이용 조건"));

        a.findViewById(R.id.btnServiceDetail).performClick();
        LibropiaUserAgreementDetailActivity detail = follow(a, LibropiaUserAgreementDetailActivity.class);
        // The detail screen shows the service terms title and text.
        assertEquals("서비스 이용약관", ((TextView) detail.findViewById(R.id.textAgreeTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.textAgree)).getText().toString().contains("이용 조건"));

        // Only two of the three boxes are checked here, so agree must not start any screen.
        a.findViewById(R.id.imageCheckService).performClick();
        a.findViewById(R.id.imageCheckPrivate).performClick();
        a.findViewById(R.id.btnAgree).performClick();
        assertTrue(shadowOf(a).peekNextStartedActivity() == null); // not all checked: agree does nothing
        a.findViewById(R.id.imageCheckLocation).performClick();
        assertFalse(a.findViewById(R.id.btnAgree).isSelected());
        a.findViewById(R.id.btnAgree).performClick();
        // With all three boxes checked, agree starts the sign-up form.
        follow(a, LibropiaMemberRegistActivity.class);
    }

    @Test
    public void signUpChecksTheFormAndTheNewMemberCanLogIn() throws Exception {
        LibropiaMemberRegistActivity a = Robolectric.buildActivity(LibropiaMemberRegistActivity.class).setup().get();
        a.findViewById(R.id.btnRegist).performClick();
        assertEquals("아이디를 입력하세요", dialogText());

        // Only the id part is typed; the host is chosen from the list below.
        type(a, R.id.editEmailAddress, "reader2");
        // the host is picked from the app's list
        a.findViewById(R.id.editEmailHost).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Row 2 of the host list is its third entry, which fills the host field with the asserted
        // host.
        assertEquals("gmail.com", ((TextView) a.findViewById(R.id.editEmailHost)).getText().toString());
        type(a, R.id.editPassword, "secret12");
        type(a, R.id.editPasswordConfirm, "secret13");
        type(a, R.id.editUserNickName, "새독자");
        a.findViewById(R.id.btnRegist).performClick();
        // Different passwords are refused at once, before any confirmation.
        assertEquals("입력한 비밀번호가 서로 맞지 않습니다. 다시 입력해주세요.", dialogText());

        type(a, R.id.editPasswordConfirm, "secret12");
        a.findViewById(R.id.btnRegist).performClick();
        // The confirmation shows the full address built from the id and the host; accepting it
        // starts the sign-up.
        assertTrue(dialogText().contains("reader2@gmail.com"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The server's completion message is awaited, and only its start is fixed.
        waitUntil(() -> dialogText().startsWith("회원 가입이 완료되었습니다."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // Logging in as the new member shows that the server kept both the password and the
        // nickname.
        login("reader2@gmail.com", "secret12");
        assertEquals("로그인이 완료 되었습니다.", dialogText());
        assertEquals("새독자", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.libropia_user_nickname)));
    }

    @Test
    public void signUpCancelledWithBackCanBeSentAgain() throws Exception {
        LibropiaMemberRegistActivity a = Robolectric.buildActivity(LibropiaMemberRegistActivity.class).setup().get();
        type(a, R.id.editEmailAddress, "reader3");
        // Here the host is typed straight into the field, without the list.
        type(a, R.id.editEmailHost, "gmail.com");
        type(a, R.id.editPassword, "secret12");
        type(a, R.id.editPasswordConfirm, "secret12");
        type(a, R.id.editUserNickName, "셋째독자");
        a.findViewById(R.id.btnRegist).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time, at most 20, and stops as soon as the progress
        // dialog is the latest; the assert after it checks that this point was reached within the
        // limit.
        for (int i = 0; i < 20 && !"회원 가입 중입니다.".equals(dialogText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the click, not yet the answer
        }
        assertEquals("회원 가입 중입니다.", dialogText());
        ShadowDialog.getLatestDialog().cancel(); // back on the progress dialog
        // The pause lets the cancelled request's remaining work run out before the form is used
        // again.
        settle(1500);

        a.findViewById(R.id.btnRegist).performClick();
        // Sending again shows the confirmation with the address, so the cancel left the form
        // usable; on failure the message is the dialog text.
        assertTrue(dialogText(), dialogText().contains("reader3@gmail.com"));
    }
}
