package eco.app.libropia.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.libropia.server.LibropiaServer;

/**
 * The start: does the host's part and no more. Starts the library web service replacement on 127.0.0.1,
 * launches the launcher activity, carries out the steps given in -Dsteps="..." (';' between steps) or in the
 * file -DstepsFile=..., and prints the texts on screen after each step. Steps:
 * click ID | type ID TEXT | dialog N (press button N of the shown dialog: -1 yes, -2 no) | back | wait MS | png FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartExample {
    private final Deque<Activity> stack = new ArrayDeque<>();
    /** For an activity started for a result: the intent that started it, to hand its result back to the caller. */
    private final Map<Activity, Intent> forResult = new HashMap<>();

    @Test
    public void start() throws Exception {
        LibropiaServer server = LibropiaServer.start(Integer.getInteger("libropia.port", 18181));
        try {
            String steps = System.getProperty("steps", "wait 2000;png target/start.png");
            if (System.getProperty("stepsFile") != null) {
                steps = new String(Files.readAllBytes(Paths.get(System.getProperty("stepsFile"))), "UTF-8");
            }
            // the user accepts the permissions that the app asks for (the system's dialog is not drawn here)
            String[] asked = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // a phone with its storage
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            stack.push(Robolectric.buildActivity(LibropiaActivity.class, launch).setup().windowFocusChanged(true).get());
            print("launch"); // the intro, before the app's threads and the screens that follow it have run
            settle(500);
            print("start");
            for (String step : steps.split("[;\n]")) {
                if (!step.trim().isEmpty()) {
                    run(step.trim());
                    print(step.trim());
                }
            }
        } finally {
            server.stop();
        }
    }

    private void run(String step) throws Exception {
        String[] w = step.split(" ", 3);
        Activity top = top();
        switch (w[0]) {
            case "click":
                find(w[1]).performClick();
                break;
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "dialog":
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(Integer.parseInt(w[1])).performClick();
                break;
            case "back":
                top.onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(w[1]));
                break;
            case "png":
                View root = top.getWindow().getDecorView();
                Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bm));
                try (FileOutputStream o = new FileOutputStream(w[1])) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle(300);
    }

    private View find(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        v = v != null ? v : top.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return v;
    }

    /** Lets the app's threads and the main looper run, following the activities that the app starts and finishes. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                boolean withResult = shadowOf(top()).peekNextStartedActivityForResult() != null
                        && shadowOf(top()).peekNextStartedActivityForResult().intent == next;
                if (withResult) {
                    shadowOf(top()).getNextStartedActivityForResult();
                }
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(c, next).setup().windowFocusChanged(true).get());
                    if (withResult) {
                        forResult.put(top(), next);
                    }
                } catch (ClassNotFoundException e) {
                    System.out.println("[start] not in this app: " + next);
                }
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity done = stack.pop();
                Intent request = forResult.remove(done);
                if (request != null) {
                    shadowOf(top()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private Activity top() {
        return stack.peek();
    }

    private void print(String step) {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            sb.append(" | dialog:");
            texts(d.getWindow().getDecorView(), sb);
        }
        System.out.println("[" + step + "] " + top().getClass().getSimpleName() + ":" + sb);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
