/*
 * Exercises push handling against the stub server. FCMService receives a token and data messages,
 * and the intro LibropiaActivity sends that token at auto-login. Each message's notification holds
 * an Intent, which the test opens by hand as PushDialogActivity or HomePageWebView. Notifications
 * are read back from the shadow NotificationManager by id, and their PendingIntents are unwrapped
 * with getSavedIntent. seatPush drives ShowPushActivity through the seat actions, whose results
 * depend on call order because the server keeps the seat's state between calls.
 */
package eco.app.libropia.v2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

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
import eco.app.libropia.v2.ShowPushActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

/** Push messages: the token that the intro registers, FCMService's notifications, the push dialog and ShowPushActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends LibJobBase {

    private NotificationManager nm() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only message from alternating key and value arguments, so callers must pass
     * pairs; for example message("title", "t", "msg", "m") adds two entries.
     */
    private static RemoteMessage message(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("libropia@fcm");
        for (int i = 0; i < kv.length; i += 2) {
            b.addData(kv[i], kv[i + 1]);
        }
        return b.build();
    }

    @Test
    public void tokenIsRegisteredAndMessagesOpenTheDialogOrTheCityNoticePage() throws Exception {
        // The token arrives before any login, and the intro must pick it up afterwards.
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        fcm.onNewToken("fcm-token-1");
        // The intro's auto-login needs these permissions and the stored id and password in place
        // before the intro is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        LibropiaActivity intro = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        // A started activity marks the end of the intro's login step, so the token has been sent
        // before the store is checked.
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        // the intro sent it with the member's push choice
        assertEquals("fcm-token-1", server.store().rows("devices", "userId", "reader@libropia.kr").get(0).optString("pushTokenId"));

        // a plain message: the notification opens the push dialog, which shows it and clears the notification
        fcm.onMessageReceived(message("title", "반납 예정 안내", "msg", "내일까지 반납해 주세요."));
        // The plain message's notification is read under id 101; the city message below is read
        // from the same id.
        Notification n = shadowOf(nm()).getNotification(101);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Building the activity from the saved intent starts what a tap on the notification would
        // start.
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, open).setup().get();
        assertEquals("반납 예정 안내", ((TextView) dialog.findViewById(R.id.textLoginTitle)).getText().toString());
        assertEquals("내일까지 반납해 주세요.", ((TextView) dialog.findViewById(R.id.loginWinMsgText)).getText().toString());
        // Showing the dialog must remove the notification, so nothing is left under its id.
        assertNull(shadowOf(nm()).getNotification(101));
        dialog.findViewById(R.id.btnLogin).performClick();
        assertTrue(dialog.isFinishing());

        // a city notice (pushType): the notification opens the city notice page of this member, which the server lists
        fcm.onMessageReceived(message("pushType", "city", "title", "도서관 알림", "msg", "새 공지가 있습니다."));
        open = shadowOf(shadowOf(nm()).getNotification(101).contentIntent).getSavedIntent();
        String url = open.getStringExtra("webViewUrl");
        // The page address is the city notice string with the member's id appended, so a stored
        // user id is needed.
        assertEquals(ctx.getString(R.string.url_city_notify) + "reader@libropia.kr", url);
        HomePageWebView page = Robolectric.buildActivity(HomePageWebView.class, open).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.libWebView)).getLastLoadedUrl());
        // Fetches the address straight from the stub server, to check that the page holds the
        // member's notice and not just that the WebView was pointed at it.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("휴관 안내"));
        }
    }

    @Test
    public void emptyMessageShowsNoNotification() {
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        // A msg of only spaces, and a city message with no msg at all, must each be dropped,
        // leaving the manager empty.
        fcm.onMessageReceived(message("title", "빈 알림", "msg", "  "));
        fcm.onMessageReceived(message("pushType", "city", "title", "빈 알림"));
        assertEquals(0, shadowOf(nm()).size());
    }

    @Test
    public void showPushSimpleAndSeatExtension() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        Robolectric.buildActivity(ShowPushActivity.class, new Intent(ctx, ShowPushActivity.class)
                .putExtra("action", "simplePush").putExtra("title", "알림").putExtra("content", "예약 도서가 도착했습니다.")).setup();
        // Idling the main looper runs the posted work that shows the dialog before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("예약 도서가 도착했습니다.", dialogText());

        // The three seat pushes act on one seat in order: extend succeeds, libOut returns the
        // seat, and a later extend finds no seat and shows the server's refusal.
        seatPush("extend");
        waitUntil(() -> dialogText().startsWith("좌석 이용 시간이 ") && dialogText().endsWith("까지 연장되었습니다."));
        seatPush("libOut");
        waitUntil(() -> dialogText().equals("좌석이 반납되었습니다."));
        seatPush("extend"); // the seat is no longer held: the server's message
        waitUntil(() -> dialogText().equals("배정된 좌석이 없습니다."));
    }

    /**
     * Opens ShowPushActivity with a seat action for room 1 and seat 15, then accepts its confirm
     * dialog; the result comes later in another dialog, which callers wait for.
     */
    private void seatPush(String action) {
        String seat = "15";
        Robolectric.buildActivity(ShowPushActivity.class, new Intent(ctx, ShowPushActivity.class).putExtra("action", action)
                .putExtra("title", "좌석 연장").putExtra("content", "좌석을 연장하시겠습니까?")
                .putExtra("roomNo", "1").putExtra("seatNo", seat).putExtra("seatName", seat)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
