/*
 * Follows password recovery from the login screen through to a working new password. The e-mail
 * host is typed on a separate entry screen, and that screen's result is handed back by hand. The
 * auth number is read from the stub server's mailbox, and a wrong number and then the right one
 * are entered. The follow-on screen sets the new password. A later login must accept the new
 * password and refuse the old one.
 */
package eco.app.libropia.v2.member;

import static eco.app.libropia.v2.member.MemberLoginTest.login;
import static eco.app.libropia.v2.member.MemberLoginTest.press;
import static eco.app.libropia.v2.member.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;

/** Finding the password: the login screen's button, the auth number by e-mail, the new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFindTest extends LibJobBase {

    @Test
    public void authNumberFromTheMailSetsANewPasswordThatLogsIn() throws Exception {
        LibropiaMemberLoginActivity login = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        login.findViewById(R.id.btnChnagePw).performClick();
        LibropiaMemberChangePWActivity a = follow(login, LibropiaMemberChangePWActivity.class);

        // Sending with no id is refused at once.
        a.findViewById(R.id.btnSendMail).performClick();
        assertEquals("아이디를 입력하세요", dialogText());
        // Only the id part goes in editEmailAddress; the host comes from the host field, which
        // opens a list on touch-up rather than on click.
        type(a, R.id.editEmailAddress, "reader");
        // a host not in the app's list is typed on the "직접입력" screen
        a.findViewById(R.id.editEmailHost).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The entry screen's intent is kept before follow, so its result can be delivered to the
        // recovery screen under the same request.
        Intent asked = shadowOf(a).peekNextStartedActivity();
        LibropiaMemberRegistEmailActivity host = follow(a, LibropiaMemberRegistEmailActivity.class);
        type(host, R.id.editEmail, "libropia.kr");
        host.findViewById(R.id.btnConfirm).performClick();
        // The finished entry screen's result is delivered to the recovery screen by the test; the
        // host field then shows the typed host.
        shadowOf(a).receiveResult(asked, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        assertEquals("libropia.kr", ((TextView) a.findViewById(R.id.editEmailHost)).getText().toString());

        a.findViewById(R.id.btnSendMail).performClick();
        waitUntil(() -> dialogText().equals("인증번호를 이메일로 보냈습니다."));
        // The auth number is taken from the message the stub server recorded for the member's
        // address.
        String authNum = server.lastMessage("reader@libropia.kr");

        // Chooses a number that differs from the sent one: 111111 if the server sent 000000,
        // otherwise 000000.
        type(a, R.id.editPassword, "000000".equals(authNum) ? "111111" : "000000");
        a.findViewById(R.id.btnConfitmAuthNo).performClick();
        waitUntil(() -> dialogText().equals("인증번호가 일치하지 않습니다."));
        type(a, R.id.editPassword, authNum);
        a.findViewById(R.id.btnConfitmAuthNo).performClick();
        waitUntil(() -> dialogText().equals("인증되었습니다."));
        // Confirming the success dialog leads to the new-password screen.
        press(AlertDialog.BUTTON_POSITIVE);

        LibropiaUserPwActivity pw = follow(a, LibropiaUserPwActivity.class);
        type(pw, R.id.editPw, "newpass1");
        type(pw, R.id.editPwConfirm, "newpass2");
        pw.findViewById(R.id.btnChange).performClick();
        // Mismatched new passwords are refused at once.
        assertEquals("비밀번호와 비밀번호 확인이 서로 맞지 않습니다.", dialogText());
        type(pw, R.id.editPwConfirm, "newpass1");
        pw.findViewById(R.id.btnChange).performClick();
        waitUntil(() -> dialogText().equals("비밀번호가 변경되었습니다."));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the change message leaves the password screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(pw).getResultCode());

        login("reader@libropia.kr", "newpass1");
        assertEquals("로그인이 완료 되었습니다.", dialogText());
        // The old password now gets the mismatch refusal.
        login("reader@libropia.kr", "libropia1");
        assertTrue(dialogText().contains("일치하지 않습니다"));

        a.findViewById(R.id.btnCancel).performClick(); // the screen's own way out
        assertTrue(a.isFinishing());
    }
}
