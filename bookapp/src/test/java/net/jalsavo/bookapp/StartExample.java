package net.jalsavo.bookapp;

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
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKLabel;

import stubs.bookapp.server.BookServer;

/**
 * The start: does the host's part and no more. Starts the book server replacement on 127.0.0.1,
 * launches the launcher activity, carries out the steps given in -Dsteps="..." (';' between steps) or in the
 * file -DstepsFile=..., and prints the texts on screen after each step. Steps:
 * click ID | type ID TEXT | dialog N (press button N of the shown dialog: -1 yes, -2 no) | back | wait MS | png FILE
 * | tap ID-OR-TEXT (a finger's tap on the middle of the view). This app's screens are SBML pages: an ID is a
 * resource id name or the id that the page gives the object; tap also finds a view by the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private final Deque<Activity> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        BookServer server = BookServer.start(Integer.getInteger("bookapp.port", 18282));
        try {
            String steps = System.getProperty("steps", "wait 2000;png target/start.png");
            if (System.getProperty("stepsFile") != null) {
                steps = new String(Files.readAllBytes(Paths.get(System.getProperty("stepsFile"))), "UTF-8");
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            stack.push(Robolectric.buildActivity(MainViewController.class, launch).setup().get());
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
                View field = find(w[1]);    // a page's text field holds its TextView as its first child
                ((TextView) (field instanceof TextView ? field : ((ViewGroup) field).getChildAt(0))).setText(w.length > 2 ? w[2] : "");
                break;
            case "dialog":
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(Integer.parseInt(w[1])).performClick();
                break;
            case "tap":
                AppDriver.tapOnScreen(find(step.substring(4).trim()));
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
        v = v != null ? v : byName(top.getWindow().getDecorView(), idName);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return v;
    }

    /** The shown view that the page names idName (its SBML id) or that shows idName as its text. */
    private static View byName(View v, String idName) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v instanceof BKLabel ? ((BKLabel) v).getText() : null;
        if ((v instanceof PapyrusObjectView && idName.equals(((PapyrusObjectView) v).valueForProperty("id", null)))
                || (text != null && idName.contentEquals(text))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byName(((ViewGroup) v).getChildAt(i), idName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app's threads and the main looper run, following the activities that the app starts and finishes. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(c, next).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("[start] not in this app: " + next);
                }
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop();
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
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v instanceof BKLabel ? ((BKLabel) v).getText() : null;
        if (text != null && text.length() > 0) {
            sb.append(" [").append(text).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
