/*
 * Logs a member in, opens the settings screen and follows its member-info button to check nickname
 * and password changes end to end. The login, press and type helpers come from MemberLoginTest. A
 * taken nickname and a wrong current password are tried first and refused. The accepted changes
 * are then checked in local storage and by logging in again with the new password, which reloads
 * the new nickname.
 */
package eco.app.libropia.v2.member;

import static eco.app.libropia.v2.member.MemberLoginTest.login;
import static eco.app.libropia.v2.member.MemberLoginTest.press;
import static eco.app.libropia.v2.member.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.settings.SettingsMainActivity;

/** Member info (nickname and password change), opened from the settings' "회원정보" button. */
@RunWith(RobolectricTestRunner.class)
public class MemberInfoTest extends LibJobBase {

    @Test
    public void nicknameAndPasswordChangeReachTheServer() throws Exception {
        login("reader@libropia.kr", "libropia1");
        // Closes the login's done message with its positive button before the settings screen is
        // built.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent tab = new Intent(ctx, SettingsMainActivity.class).putExtra("isMainWindow", true).putExtra("menuNum", 4);
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, tab).setup().get();
        settle(300);
        settings.findViewById(R.id.btnChangeInfo).performClick();
        LibropiaMemberInfoActivity a = follow(settings, LibropiaMemberInfoActivity.class);
        // Before any change the field shows the stub server's nickname for the member.
        assertEquals("책벌레", ((TextView) a.findViewById(R.id.editUserNickName)).getText().toString());

        type(a, R.id.editUserNickName, "새내기");
        a.findViewById(R.id.btnModifyNick).performClick();
        // The existing comment's other member already holds this nickname on the stub server, so
        // the change is refused.
        waitUntil(() -> dialogText().equals("이미 사용 중인 닉네임입니다.")); // another member's
        type(a, R.id.editUserNickName, "책읽는곰");
        a.findViewById(R.id.btnModifyNick).performClick();
        waitUntil(() -> dialogText().equals("닉네임 변경이 완료 되었습니다."));

        // With all password fields empty the click is refused at once, with no server round trip
        // awaited.
        a.findViewById(R.id.btnModifyPw).performClick();
        assertEquals("기존 비밀번호를 입력하세요", dialogText());
        type(a, R.id.editPasswordOld, "wrong1");
        type(a, R.id.editPasswordNew, "fresh123");
        type(a, R.id.editPasswordNewConfirm, "fresh123");
        a.findViewById(R.id.btnModifyPw).performClick();
        // A wrong current password is refused by the server even though both new fields match.
        waitUntil(() -> dialogText().equals("현재 비밀번호가 일치하지 않습니다."));
        type(a, R.id.editPasswordOld, "libropia1");
        a.findViewById(R.id.btnModifyPw).performClick();
        waitUntil(() -> dialogText().equals("비밀번호 변경이 완료 되었습니다."));
        // The accepted password is also stored locally.
        assertEquals("fresh123", LibropiaUtil.getUserPw(ctx));

        // A fresh login with the new password proves the server changed it, and the nickname that
        // login stores is the new one.
        login("reader@libropia.kr", "fresh123");
        assertEquals("로그인이 완료 되었습니다.", dialogText());
        assertEquals("책읽는곰", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.libropia_user_nickname)));
    }
}
