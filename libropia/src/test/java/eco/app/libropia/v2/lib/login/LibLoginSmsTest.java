/*
 * Drives a library login that requires SMS verification, on a Robolectric activity against the
 * stub server. The member first gets library 222001 added to its stored list on the server. Phone
 * permissions and a line number are faked so the screen can fill the phone field. The test then
 * walks through the consent check, the SMS send, a missing code, a wrong code and the right code,
 * and ends by checking the library id stored in the local database.
 */
package eco.app.libropia.v2.lib.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.LibJobBase;
import stubs.libropia.server.LibropiaStore;

/** Library login with SMS authentication (a library that asks for it: 바다마을 작은도서관, id, password and card password). */
@RunWith(RobolectricTestRunner.class)
public class LibLoginSmsTest extends LibJobBase {

    /**
     * The fake line number handed to TelephonyManager; the same string is the key under which the
     * stub server records the sent message.
     */
    private static final String PHONE = "01055556666";

    private static void text(LibLoginActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void loginWithSmsNumber() throws Exception {
        // Appends library 222001, with an empty libUserNo and base "N", to the member's library
        // list on the stub server before loggedIn runs.
        server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs")
                .put(LibropiaStore.obj("libCode", "222001", "libUserNo", "", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "222001");
        // The permissions and the line number are set before the activity is built, because the
        // phone field is asserted filled right after setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
        Intent i = new Intent(ctx, LibLoginActivity.class).putExtra("libCode", "222001").putExtra("isEbookLogin", false);
        LibLoginActivity a = Robolectric.buildActivity(LibLoginActivity.class, i).setup().get();
        settle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSmsAuth).getVisibility());
        assertEquals(PHONE, ((EditText) a.findViewById(R.id.editPhoneNum)).getText().toString());

        // The first send shows its message at once, with no wait, because the consent box is still
        // unchecked.
        a.findViewById(R.id.btnAuth).performClick();
        assertEquals("동의함에 체크하시기 바랍니다.", dialogText());
        ((CheckBox) a.findViewById(R.id.checkAgree)).setChecked(true);
        a.findViewById(R.id.btnAuth).performClick();
        // The code is awaited on the stub server rather than read at once, then taken from the
        // last message stored for the phone number.
        waitUntil(() -> server.lastMessage(PHONE) != null);
        String code = server.lastMessage(PHONE);

        text(a, R.id.loginIdText, "sea");
        text(a, R.id.loginPwText, "1234");
        text(a, R.id.loginHomePwText, "0000");
        a.findViewById(R.id.btnLogin).performClick();
        // Login without an auth number is refused at once with the prompt to send and enter the
        // code.
        assertEquals("인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", dialogText());
        // Picks a code that surely differs from the sent one: if the server sent 000000 the test
        // types 111111, otherwise it types 000000.
        text(a, R.id.editAuthNum, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "휴대폰 인증번호가 일치하지 않습니다.".equals(dialogText()));

        text(a, R.id.editAuthNum, code);
        a.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "인증 되었습니다.".equals(dialogText()));
        // The verified login persists: the local certify info for 222001 carries the typed id.
        assertEquals("sea", new LibManageListDBHelper(ctx).getCertifyInfo(ctx, "222001").getLibId());
    }
}
