/*
 * Tests the settings tab against the stub server. open builds SettingsMainActivity with the extras
 * the tab bar uses. The first test raises the server's app version, logs in, and checks the member
 * fields, the newer-version line, the notice page and logout. The second test registers a token,
 * auto-logs in through the intro, turns push off from the switch, and then auto-logs in again to
 * see the server's choice come back. State lives in the server's store and in the app's stored
 * credentials, so the steps must run in this order.
 */
package eco.app.libropia.v2.settings;

import static eco.app.libropia.v2.member.MemberLoginTest.login;
import static eco.app.libropia.v2.member.MemberLoginTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.FCMService;
import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.web.LibropiaWebView;
import stubs.libropia.server.LibropiaStore;

/** The settings tab: the member, the app's version against the server's, the notices, logout, and the push choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LibJobBase {

    /** The settings screen as the tab bar's "설정" button opens it (CommonActivity.tabBtnClick). */
    static SettingsMainActivity open() {
        Intent tab = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SettingsMainActivity.class)
                .putExtra("isMainWindow", true).putExtra("menuNum", 4);
        return Robolectric.buildActivity(SettingsMainActivity.class, tab).setup().get();
    }

    @Test
    public void showsTheMemberAndTheServersVersionAndLogsOut() throws Exception {
        // Set before login, so that the settings screen reads the newer server version when it
        // loads.
        LibropiaStore.set(server.store().root().getJSONObject("settings"), "appVersion", "2.0.1"); // a newer version is out
        login("reader@libropia.kr", "libropia1");
        // Dismisses the login's result dialog before the settings screen opens.
        press(AlertDialog.BUTTON_POSITIVE);
        SettingsMainActivity a = open();
        TextView latest = a.findViewById(R.id.textLatestVersion);
        // The version line fills in only after the server replies, so non-empty text marks the end
        // of loading.
        waitUntil(() -> latest.getText().length() > 0);
        assertEquals("reader@libropia.kr", ((TextView) a.findViewById(R.id.textUserId)).getText().toString());
        assertEquals("책벌레", ((TextView) a.findViewById(R.id.textUserNick)).getText().toString());
        assertEquals("최신 버전 : 2.0.1", latest.getText().toString()); // the app is 2.0.0: the update button shows
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGoMarket).getVisibility());

        // 공지사항: the page of the member's libraries' notices
        a.findViewById(R.id.noticeLayout).performClick();
        // The WebView's loaded address is fetched directly, so the check sees the server's page
        // content.
        String notices = shadowOf((WebView) follow(a, LibropiaWebView.class).findViewById(R.id.libWebView)).getLastLoadedUrl();
        try (InputStream in = new URL(notices).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("리브로피아 중앙도서관: 휴관 안내"));
        }

        a.findViewById(R.id.btnLogout).performClick();
        // Confirms the logout question; the result dialog follows once the server has answered.
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().equals("로그아웃 되었습니다."));
        // Logout leaves the stored password as the empty string.
        assertEquals("", LibropiaUtil.getUserPw(ctx));
        // Closing the result dialog starts the intro and finishes the settings screen.
        press(AlertDialog.BUTTON_POSITIVE);
        follow(a, LibropiaActivity.class);
        assertTrue(a.isFinishing());
    }

    /** The intro's auto-login with the stored member, as the app opens again; done when it goes on to the home. */
    private static void autoLogin() throws InterruptedException {
        LibropiaActivity intro = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
    }

    @Test
    public void pushTurnedOffReachesTheServerAndTheNextAutoLoginKeepsIt() throws Exception {
        Robolectric.buildService(FCMService.class).create().get().onNewToken("fcm-token-2"); // at the app's first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        autoLogin(); // the server's choice: on
        SettingsMainActivity a = open();
        // Waits for the screen's load, so the switch shows the value from the auto-login.
        waitUntil(() -> ((TextView) a.findViewById(R.id.textLatestVersion)).getText().length() > 0);
        assertTrue(a.findViewById(R.id.btnUsePush).isSelected());
        a.findViewById(R.id.btnUsePush).performClick();
        // Cancelling acts like back; idling the looper runs any cancel handling before the switch
        // is checked again.
        ShadowDialog.getLatestDialog().cancel(); // closed with back: nothing chosen, the switch and the buttons as before
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btnUsePush).isSelected());
        a.findViewById(R.id.btnUsePush).performClick();
        assertTrue(dialogText(), dialogText().startsWith("리브로피아 알림 설정을 해제 합니다."));
        // Confirming sends the choice to the server, which must store N for this member.
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().equals("푸시 설정이 완료되었습니다."));
        assertEquals("N", server.store().rows("members", "userId", "reader@libropia.kr").get(0).optString("push"));

        // A fresh auto-login reads the choice back from the server, so a new settings screen must
        // show the switch off.
        autoLogin();
        assertFalse(open().findViewById(R.id.btnUsePush).isSelected());
    }
}
