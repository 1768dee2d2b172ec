package eco.app.libropia.v2.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import stubs.libropia.server.LibropiaServer;

/**
 * Shared part of the library job tests: the server replacement, the logged-in state that the intro and
 * the member login leave behind (made by the app's own calls), and waiting for the app's threads.
 */
public abstract class LibJobBase {
    protected LibropiaServer server;
    protected Context ctx;

    @Before
    public void startServer() throws Exception {
        server = LibropiaServer.start(Integer.getInteger("libropia.port", 18181));
        ctx = RuntimeEnvironment.getApplication();
        // granted earlier on the device, so the permission helper asks nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        GlobalVariable.isApplicationFirstLoading = false; // the help screen is the intro's business
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the member login (LibropiaMemberLoginActivity) and the intro's sync (LibropiaActivity) store. */
    @SuppressWarnings("unchecked")
    protected void loggedIn(String userId, String pw, String libCode) {
        LibropiaUtil.setUserId(ctx, userId);
        LibropiaUtil.setUserPw(ctx, pw);
        LibropiaUtil.setSharedData(ctx, ctx.getString(R.string.last_user_use_lib_code), "000000");
        new LibDefaultDBHelper(ctx).initCreateDataBase();
        Activity a = Robolectric.buildActivity(Activity.class).get();
        LibropiaDataVO sync = LibropiaData.getUserSyncData(ctx.getString(R.string.url_libropia_web)
                + "serviceName=MB_01_01_01_SERVICE&userId=" + LibropiaUtil.getUserId(ctx, true, true)
                + "&encryptFromId=Y&deviceType=" + ctx.getString(R.string.device_type));
        LibManageListDBHelper db = new LibManageListDBHelper(ctx);
        db.removeAllData();
        db.setSyncData(a, (ArrayList<UserSyncDataVO>) sync.getContent());
        if (libCode != null) { // the library chosen in the library home's list
            LibropiaUtil.setSharedData(ctx, ctx.getString(R.string.last_user_use_lib_code), libCode);
        }
    }

    /** Lets the app's background tasks and the main looper run until cond holds (at most ~10 s). */
    protected static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; dialog: " + dialogText());
    }

    protected static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The activity that `from` started last, launched as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the view that shows this text, or the nearest ancestor that takes clicks. */
    protected static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Long-presses the view that shows this text, or its row of a list (the list's item long click). */
    protected static void holdText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The library home as the app opens it after the login, with its notice dialog closed. */
    protected static ActivityController<LibMainActivity> home() throws InterruptedException {
        ActivityController<LibMainActivity> c = Robolectric.buildActivity(LibMainActivity.class).setup();
        settle(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
        return c;
    }

    /** Taps an icon of the library home (coming back to it first, as after an earlier screen) and opens its screen. */
    protected static <T extends Activity> T openIcon(ActivityController<LibMainActivity> home, String icon, Class<T> screen)
            throws InterruptedException {
        home.pause().resume();
        clickText(home.get().getWindow().getDecorView(), icon);
        T a = follow(home.get(), screen);
        settle(300);
        return a;
    }

    /** Presses the positive button of the dialog on show. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    protected static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The message of the dialog on show (the app's showMsgWindow), or "". */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() + "" : texts(d.getWindow().getDecorView());
    }
}
