package net.jalsavo.bookapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.storebase.SubViewController;

/** Test helper: launches the app from its main view controller and drives its sub views the way its menus do. */
public class AppDriver {
    public final MainViewController main;

    public AppDriver() throws InterruptedException {
        main = Robolectric.buildActivity(MainViewController.class).setup().get();
        settle(1500);
    }

    /** Logs the seed user in with the call that the cloud view's login form makes (the cloud job tests that form). */
    public void login() throws InterruptedException {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "reader1234");
        MainCloud.getMainCloud().loginViaChannel("jalsavo", credentials);
        waitFor(() -> MainCloud.getMainCloud().isLoggedIn(), 5000);
        settle(300);
    }

    /** The way the user goes: the navibar's menu button opens the sidebar, whose button opens the sub view. */
    public SubViewController openFromSidebar(String buttonId, String subView) throws InterruptedException {
        View decor = main.getWindow().getDecorView();
        tap(findObject(decor, "menu", PapyrusButton.class).getChildAt(0));
        settle(800);
        PapyrusButton button = findObject(decor, buttonId, PapyrusButton.class);
        if (button == null) {
            throw new AssertionError("no sidebar button " + buttonId);
        }
        tap(button.getChildAt(0));
        settle(1500);
        return main.getControllerForSubView(subView);
    }

    /** The action that the sidebar's and navibar's buttons fire: "subview" with the sub view's name. */
    public SubViewController openSubView(String subView) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("subview", subView);
        main.performActionWithParams("subview", new PapyrusDataActionParams(params), null);
        settle(1500);
        return main.getControllerForSubView(subView);
    }

    /** Lets the app's threads and the main looper run for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // The app posts with delays: the looper's clock moves on with the time waited.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (bounded) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(20);
        }
        return condition.getAsBoolean();
    }

    /** A finger's tap on the view: down and up at its centre (the kit's buttons act on touches, not clicks). */
    public static void tap(View v) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** A tap where the view is on screen, dispatched from the window's root (reaches whatever is touchable there). */
    public static void tapOnScreen(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** The label on screen with the text. */
    public static View findLabel(View v, String text) {
        if (v instanceof net.jalsavo.papyrus.basekit.BKLabel && text.equals(((net.jalsavo.papyrus.basekit.BKLabel) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findLabel(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * The browser's part, which Robolectric's web view lacks: loads the page that the web view was given (with its
     * headers) and follows its one link, which hands the page's result to the app's bridge (WebViewBridge.sendResult).
     * Returns the page.
     */
    public static String followWebPage(android.webkit.WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        java.net.URLConnection c = new java.net.URL(url).openConnection();
        java.util.Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        for (java.util.Map.Entry<String, String> h : headers != null ? headers.entrySet() : java.util.Collections.<String, String>emptyMap().entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        String page;
        try (java.io.InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("data-result='([^']*)'").matcher(page);
        if (m.find()) {
            String result = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            Object bridge = shadowOf(web).getJavascriptInterface("WebViewBridge");
            java.lang.reflect.Method send = bridge.getClass().getMethod("sendResult", String.class);
            send.setAccessible(true);
            send.invoke(bridge, java.net.URLEncoder.encode(result, "UTF-8"));
        }
        settle(1500);
        return page;
    }

    /** The first view of the type under root. */
    public static <T extends View> T findObject2(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findObject2(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The object view of the catalog's page with the sbml id given. */
    public static <T extends View> T findObject(View root, String identifier, Class<T> type) {
        if (root instanceof PapyrusObjectView && identifier.equals(((PapyrusObjectView) root).getIdentifier())
                && type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findObject(((ViewGroup) root).getChildAt(i), identifier, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
