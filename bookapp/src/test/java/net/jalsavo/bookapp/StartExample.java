package net.jalsavo.bookapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;

import stubs.bookapp.server.BookServer;

/**
 * The start: does the host's part and no more. Starts the book server replacement on 127.0.0.1,
 * launches the launcher activity, carries out the steps given in -Dsteps="..." (';' between steps) or in the
 * file -DstepsFile=..., and prints the texts on screen after each step. Steps:
 * click ID | type ID TEXT (into the text field) | search ID (the keyboard's search key on the text field)
 * | dialog N (press button N of the shown dialog: -1 yes, -2 no) | back (the back key) | wait MS | png FILE
 * | tap ID-OR-TEXT (a finger's tap on the middle of the view) | tapat X Y (a tap at a point of the screen, in the png's
 * pixels) | press X Y (a long press there) | drag X1 Y1 X2 Y2 (a finger drawn across the screen, as to scroll a list)
 * | nfc (a tag held to the phone: its intent goes to the launcher activity) | sensor accel|magnet X Y Z (a reading of
 * the accelerometer or the magnetic sensor) | web (the browser's part, which the host's web view lacks: loads the page
 * of the web view on show, prints its text and follows its link back to the app). This app's screens are SBML pages:
 * an ID is a resource id name, the id that the page gives the object or a view's tag (the reader's buttons); tap also
 * finds a view by the text it shows, the topmost where several are. While a dialog shows, it takes the touches and keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<MainViewController> launcher;
    private int toasts;

    @Test
    public void start() throws Exception {
        BookServer server = BookServer.start(Integer.getInteger("bookapp.port", 18282));
        try {
            String steps = System.getProperty("steps", "wait 2000;png target/start.png");
            if (System.getProperty("stepsFile") != null) {
                steps = new String(Files.readAllBytes(Paths.get(System.getProperty("stepsFile"))), "UTF-8");
            }
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));    // a phone's sensors
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            launcher = Robolectric.buildActivity(MainViewController.class, launch).setup();
            stack.push(launcher);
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
        String[] n = step.split(" ");
        Activity top = top();
        switch (w[0]) {
            case "click":
                find(w[1]).performClick();
                break;
            case "type":
                field(w[1]).setText(w.length > 2 ? w[2] : "");
                break;
            case "search":
                field(w[1]).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "dialog":
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(Integer.parseInt(w[1])).performClick();
                break;
            case "tap":
                AppDriver.tapOnScreen(find(step.substring(4).trim()));
                break;
            case "tapat":
                AppDriver.tapAt(top.getWindow().getDecorView(), Float.parseFloat(n[1]), Float.parseFloat(n[2]));
                break;
            case "press":    // the finger stays down for a second
                touch(top.getWindow().getDecorView(), 1000, Float.parseFloat(n[1]), Float.parseFloat(n[2]),
                        Float.parseFloat(n[1]), Float.parseFloat(n[2]));
                break;
            case "drag":
                touch(top.getWindow().getDecorView(), 200, Float.parseFloat(n[1]), Float.parseFloat(n[2]),
                        Float.parseFloat(n[3]), Float.parseFloat(n[4]));
                break;
            case "nfc": {
                Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                        ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}), ClassParameter.from(int[].class, new int[0]),
                        ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
                launcher.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
                break;
            }
            case "sensor": {
                Sensor sensor = sensors().getDefaultSensor(n[1].equals("accel") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD);
                shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {
                        Float.parseFloat(n[2]), Float.parseFloat(n[3]), Float.parseFloat(n[4])}).build());
                break;
            }
            case "web": {
                WebView web = AppDriver.findObject2(top.getWindow().getDecorView(), WebView.class);
                if (web == null) {
                    throw new IllegalArgumentException("no web view on " + top.getClass().getSimpleName());
                }
                String page = AppDriver.followWebPage(web);
                System.out.println("[web] page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                break;
            }
            case "back":
                AppDriver.backKey(top);
                break;
            case "wait":
                settle(Long.parseLong(w[1]));
                break;
            case "png":
                try (FileOutputStream o = new FileOutputStream(w[1])) {
                    frame().compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle(300);
    }

    /** A finger put down at x1 y1, moved in ten steps to x2 y2 over ms milliseconds and lifted there (on a dialog on show). */
    private void touch(View root, long ms, float x1, float y1, float x2, float y2) throws InterruptedException {
        float[] p = {x1, y1, x2, y2};
        root = AppDriver.fingerOn(root, p);
        x1 = p[0];
        y1 = p[1];
        x2 = p[2];
        y2 = p[3];
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            settle(ms / 10);
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private View find(String idName) {
        return find(idName, v -> true);
    }

    /** The text field named idName (a page's text field holds its TextView as its first child). */
    private TextView field(String idName) {
        View field = find(idName, v -> v instanceof TextView || v instanceof PapyrusTextField);
        return (TextView) (field instanceof TextView ? field : ((ViewGroup) field).getChildAt(0));
    }

    /** The view of the kind named idName: by resource id, then by SBML id, tag or text (in the dialog on show first). */
    private View find(String idName, Predicate<View> kind) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog d = AppDriver.dialog();
        View v = d != null ? d.findViewById(id) : null;
        v = v != null && kind.test(v) ? v : d != null ? byName(d.getWindow().getDecorView(), idName, kind) : null;
        v = v != null && kind.test(v) ? v : top.findViewById(id);
        v = v != null && kind.test(v) ? v : byName(top.getWindow().getDecorView(), idName, kind);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return v;
    }

    /**
     * The view of the kind on screen that the page names idName (its SBML id), that has idName as its tag or that
     * shows idName as its text; the topmost one where several are.
     */
    private static View byName(View v, String idName, Predicate<View> kind) {
        if (!onScreen(v)) {
            return null;
        }
        CharSequence text = text(v);
        if (kind.test(v) && ((v instanceof PapyrusObjectView && idName.equals(((PapyrusObjectView) v).valueForProperty("id", null)))
                || idName.equals(v.getTag()) || (text != null && idName.contentEquals(text)))) {
            return v;
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = byName(((ViewGroup) v).getChildAt(i), idName, kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lets the app's threads and the main looper run, following the activities that the app starts and finishes
     * through their lifecycles as the phone does (AppDriver.cover and closeFinished).
     */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    AppDriver.cover(stack, Robolectric.buildActivity(c, next));
                } catch (ClassNotFoundException e) {
                    System.out.println("[start] not in this app: " + next);
                }
                continue;
            }
            AppDriver.closeFinished(stack);
            frame();    // the screen draws the window as a device does (a page scroll ends on a frame)
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The top activity's window, drawn. */
    private Bitmap frame() {
        View root = top().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        return bm;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void print(String step) {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            sb.append(" | dialog:");
            texts(d.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            sb.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println("[" + step + "] " + top().getClass().getSimpleName() + ":" + sb);
    }

    private static void texts(View v, StringBuilder sb) {
        if (!onScreen(v)) {
            return;
        }
        CharSequence text = text(v);
        if (text != null && text.length() > 0) {
            sb.append(" [").append(text).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The text that the view shows: a text view's or label's text, a button's title (a disabled or selected one's own). */
    private static CharSequence text(View v) {
        if (v instanceof BKButton) {
            String title = ((BKButton) v).getTitle(!v.isEnabled() ? 2 : v.isSelected() ? 4 : 0);
            return title != null ? title : ((BKButton) v).getTitle(0);
        }
        return v instanceof TextView ? ((TextView) v).getText() : v instanceof BKLabel ? ((BKLabel) v).getText() : null;
    }

    /** Whether the view shows on screen: visible, not transparent, not clipped away by its parents. */
    private static boolean onScreen(View v) {
        return v.getVisibility() == View.VISIBLE && v.getAlpha() != 0 && v.getGlobalVisibleRect(new android.graphics.Rect());
    }
}
