/*
 * Covers the plain library login and the change of a stored library login, both against the stub
 * server for library 111001. Both tests use type, which fills the id and password fields and
 * clicks login. Each reads the outcome from the dialog text and then checks that
 * LibManageListDBHelper holds the accepted id.
 */
package eco.app.libropia.v2.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;

/** Library login (the window that LibropiaUtil.showLoginWindow opens) and its change (LibModifyActivity). */
@RunWith(RobolectricTestRunner.class)
public class LibLoginTest extends LibJobBase {

    /**
     * Takes any Activity, since both LibLoginActivity and LibModifyActivity are driven through the
     * same loginIdText, loginPwText and btnLogin views.
     */
    private void type(android.app.Activity a, String id, String pw) {
        ((EditText) a.findViewById(R.id.loginIdText)).setText(id);
        ((EditText) a.findViewById(R.id.loginPwText)).setText(pw);
        a.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void libraryLogin() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        Intent i = new Intent(ctx, LibLoginActivity.class).putExtra("libCode", "111001").putExtra("isEbookLogin", false);
        LibLoginActivity a = Robolectric.buildActivity(LibLoginActivity.class, i).setup().get();
        settle(500);

        // Empty fields are refused at once; only the message's ending is checked, so either
        // missing field passes.
        type(a, "", "");
        assertTrue(dialogText(), dialogText().endsWith("입력하세요."));
        // The wrong password's mismatch message is awaited, not asserted at once.
        type(a, "reader", "9999");
        waitUntil(() -> "도서관 회원 정보가 일치하지 않습니다.".equals(dialogText()));
        type(a, "reader", "1234");
        waitUntil(() -> "인증 되었습니다.".equals(dialogText()));
        // Only a successful login stores the id; the certify info for 111001 now carries it.
        assertEquals("reader", new LibManageListDBHelper(ctx).getCertifyInfo(ctx, "111001").getLibId());
    }

    @Test
    public void libraryLoginChange() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibModifyActivity m = Robolectric.buildActivity(LibModifyActivity.class).setup().get();
        settle(500);
        assertEquals("reader", ((EditText) m.findViewById(R.id.loginIdText)).getText().toString()); // the stored login

        // A refused change leaves the screen usable, so the next attempt is made on the same
        // activity.
        type(m, "child", "0000");
        waitUntil(() -> "도서관 회원 정보가 일치하지 않습니다.".equals(dialogText()));
        type(m, "child", "1234");
        waitUntil(() -> "수정 되었습니다.".equals(dialogText()));
        // The accepted change replaces the stored id for 111001.
        assertEquals("child", new LibManageListDBHelper(ctx).getCertifyInfo(ctx, "111001").getLibId());
    }
}
