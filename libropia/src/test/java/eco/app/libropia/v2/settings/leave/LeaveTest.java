/*
 * Covers leaving from the settings screen. After login, LibropiaLeaveActivity is opened from
 * settings. An empty password stops at a prompt, the server refuses a wrong one, and the right one
 * removes the member, clears the stored id and returns to the intro with RESULT_OK. A last login
 * shows the server no longer knows the member.
 */
package eco.app.libropia.v2.settings.leave;

import static eco.app.libropia.v2.member.MemberLoginTest.login;
import static eco.app.libropia.v2.member.MemberLoginTest.press;
import static eco.app.libropia.v2.member.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.settings.SettingsMainActivity;

/** Leaving Libropia, from the settings' "회원 탈퇴" button. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends LibJobBase {

    @Test
    public void leaveChecksThePasswordAndRemovesTheMember() throws Exception {
        login("new@libropia.kr", "libropia2");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent tab = new Intent(ctx, SettingsMainActivity.class).putExtra("isMainWindow", true).putExtra("menuNum", 4);
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, tab).setup().get();
        // Lets the settings screen settle before its leave button is pressed.
        settle(300);
        settings.findViewById(R.id.btnLeave).performClick();
        LibropiaLeaveActivity a = follow(settings, LibropiaLeaveActivity.class);

        // With the password box empty, the check stops at the prompt before any confirmation.
        a.findViewById(R.id.btnLeave).performClick();
        assertEquals("비밀번호를 입력하세요", dialogText());
        type(a, R.id.editPw, "wrong1");
        // A non-empty password first asks for confirmation, and only after OK is it sent for the
        // server to check.
        a.findViewById(R.id.btnLeave).performClick();
        press(AlertDialog.BUTTON_POSITIVE); // "회원 탈퇴를 하시겠습니까?"
        waitUntil(() -> dialogText().equals("비밀번호가 일치하지 않습니다."));

        type(a, R.id.editPw, "libropia2");
        a.findViewById(R.id.btnLeave).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().equals("탈퇴 처리되었습니다."));
        // Leaving leaves the stored user id as the empty string.
        assertEquals("", LibropiaUtil.getUserId(ctx, false, false));
        press(AlertDialog.BUTTON_POSITIVE);
        follow(a, LibropiaActivity.class);
        // The leave screen reports RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The same credentials as at the start must now fail to log in.
        login("new@libropia.kr", "libropia2"); // the server no longer knows the member
        assertTrue(dialogText().contains("일치하지 않습니다"));
    }
}
