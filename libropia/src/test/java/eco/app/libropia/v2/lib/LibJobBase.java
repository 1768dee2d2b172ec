package eco.app.libropia.v2.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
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
