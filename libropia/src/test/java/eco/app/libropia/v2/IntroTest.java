/*
 * Launches the intro as the launcher activity and follows where it goes: the permission rationale
 * and request, the denial message that ends it, and the login screen or library home that come
 * next. Tests with a stored id and password reach the library home by auto-login and check what
 * the intro saved along the way. Others first change the server's data to bring up an update
 * offer, from the server notice or the store version, or a login failure caused by a stale
 * password.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.member.LibropiaMemberLoginActivity;
import stubs.libropia.server.LibropiaStore;

/** The intro (launcher): permissions, version check and library-list DB update, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest extends LibJobBase {

    /**
     * MAIN with LAUNCHER is what a home-screen tap sends; setup() runs create, start and resume,
     * so the intro's first steps have begun by the time this returns.
     */
    private static LibropiaActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LibropiaActivity.class, i).setup().get();
    }

    /**
     * Grants both permissions on the shadow application; tests that do this before launching go on
     * without answering any permission dialog.
     */
    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Clicks a button of the newest dialog, then runs the main looper until it is idle, so the
     * click handler and anything it posted have run before the next check.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to the permission request that the intro made (after its rationale). */
    private void answer(LibropiaActivity a, int result) throws Exception {
        assertEquals(ctx.getString(R.string.msg_permission_info), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        settle(100);
        // The shadow records the intro's requestPermissions call; the answer below must echo its
        // request code and permission list.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        Intent system = shadowOf(a).peekNextStartedActivity();
        if (system != null && system.getComponent() == null) {
            shadowOf(a).getNextStartedActivity(); // the system's permission screen, which the answer below stands for
        }
        assertTrue(Arrays.asList(r.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded before the callback, as the system would have done by the time
            // onRequestPermissionsResult arrives.
            grant();
        }
        // Every requested permission gets the same answer; for two permissions and DENIED, the
        // array is {DENIED, DENIED}.
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, result);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    @Test
    public void permissionsDeniedShowTheAppsMessageAndGrantedLeadToTheLogin() throws Exception {
        LibropiaActivity a = launch();
        // After a denial, the intro shows the must-have-permission message and finishes once that
        // message is confirmed.
        answer(a, PackageManager.PERMISSION_DENIED);
        settle(100);
        assertEquals(ctx.getString(R.string.deny_message_essential_permission), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // A fresh launch is needed because the first intro has finished; this time the grant leads
        // on to the login screen.
        LibropiaActivity b = launch();
        answer(b, PackageManager.PERMISSION_GRANTED);
        waitUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        follow(b, LibropiaMemberLoginActivity.class);
    }

    @Test
    public void autoLoginUpdatesTheLibraryDbAndOpensTheLibraryHome() throws Exception {
        grant();
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        LibropiaActivity a = launch();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LibMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the server's DB version (1) replaced the shipped one (0); its login and sync gave the nickname and libraries
        assertEquals("1", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.version_default_db)));
        assertEquals("책벌레", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.libropia_user_nickname)));
        assertEquals("111001", new LibManageListDBHelper(ctx).getLibList().get(0).getLibCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aNewerVersionInTheServersNoticeIsOfferedBeforeTheLibraryHome() throws Exception {
        // Turns the server's notice into an enabled update notice that lets the app keep running,
        // so the newer-version dialog appears before the library home.
        JSONObject notice = server.store().root().getJSONObject("libropiaNotice");
        LibropiaStore.set(notice, "ENABLED", "Y");
        LibropiaStore.set(notice, "TYPE", "UPDATE"); // its ANDROIDVERSION 2.0.1 is newer than the app's 2.0.0
        LibropiaStore.set(notice, "RUNAPP", "Y");
        grant();
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        LibropiaActivity a = launch();
        waitUntil(() -> dialogText().equals("새 버전이 나왔습니다."));
        press(AlertDialog.BUTTON_NEUTRAL); // "확인": on without the market
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LibMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionInTheAppStoreIsOfferedAndCancelGoesOn() throws Exception {
        // A store version above the app's brings up the newer-app offer; the negative button
        // carries on to the library home.
        LibropiaStore.set(server.store().root().getJSONObject("settings"), "storeVersion", "2.1.0");
        grant();
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        LibropiaActivity a = launch();
        waitUntil(() -> dialogText().startsWith("최신버젼의 앱이 존재합니다."));
        press(AlertDialog.BUTTON_NEGATIVE);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LibMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLoginWithAStalePasswordShowsTheServersMessageAndTheLogin() throws Exception {
        grant();
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        // The server rejects this password, so the intro shows the server's message, wipes the
        // stored password and, once the message is confirmed, opens the login screen.
        LibropiaUtil.setUserPw(ctx, "changedElsewhere");
        LibropiaActivity a = launch();
        waitUntil(() -> dialogText().contains("일치하지 않습니다"));
        assertEquals("", LibropiaUtil.getUserPw(ctx));
        press(AlertDialog.BUTTON_POSITIVE);
        follow(a, LibropiaMemberLoginActivity.class);
    }
}
