/*
 * Tests login on the member login screen and holds the static helpers that the other member tests
 * import. press clicks a dialog button and runs the queued main-looper work. type sets a field's
 * text. login builds a fresh login screen, submits, and waits until a final message replaces the
 * in-progress one. The test walks through an empty id, an empty password, a wrong password and a
 * correct login.
 */
package eco.app.libropia.v2.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;

/** Login from the login screen that the intro opens (the intro's auto-login is in IntroTest). */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest extends LibJobBase {

    /** Presses a button of the dialog on show and lets its handler run. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs what the click posted, so the button's handler has finished
        // when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts to TextView, so EditText fields and plain text views both work.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen; returns it after the app's "done" message was confirmed. */
    public static LibropiaMemberLoginActivity login(String id, String pw) throws InterruptedException {
        LibropiaMemberLoginActivity a = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        type(a, R.id.editId, id);
        type(a, R.id.editPw, pw);
        a.findViewById(R.id.btnLogin).performClick();
        // Either the success text or a refusal ends the wait; login asserts nothing, so each
        // caller checks which one came.
        waitUntil(() -> !dialogText().isEmpty() && !dialogText().equals("로그인 중입니다."));
        return a;
    }

    @Test
    public void loginChecksTheFieldsShowsTheServersRefusalAndKeepsTheMember() throws Exception {
        LibropiaMemberLoginActivity a = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        a.findViewById(R.id.btnLogin).performClick();
        // Each empty field is refused at once, in order: id first, then password.
        assertEquals("아이디를 입력하세요", dialogText());
        type(a, R.id.editId, "reader@libropia.kr");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("비밀번호를 입력하세요", dialogText());
        type(a, R.id.editPw, "wrong1");
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> dialogText().equals("아이디 또는 비밀번호가 일치하지 않습니다."));
        // The refusal dialog is closed before the retry on the same screen.
        press(AlertDialog.BUTTON_POSITIVE);

        type(a, R.id.editPw, "libropia1");
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> dialogText().equals("로그인이 완료 되었습니다."));
        // After success the member id and the server's nickname are kept in local storage.
        assertEquals("reader@libropia.kr", LibropiaUtil.getUserId(ctx, false, false));
        assertEquals("책벌레", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.libropia_user_nickname)));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the done message finishes the screen with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode()); // the intro goes on with the sync
    }
}
