package net.jalsavo.bookapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.SubViewController;

/** Test helper: launches the app from its main view controller and drives its sub views the way its menus do. */
public class AppDriver {
    public final MainViewController main;
    /** The app's screens, the one on show first: the main view, then those started over it. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    public AppDriver() throws InterruptedException {
        stopReadingTimersLeftOpen();
        ActivityController<MainViewController> launched = Robolectric.buildActivity(MainViewController.class).setup();
        screens.clear();
        screens.push(launched);
        main = launched.get();
        settle(1500);
    }

    /**
     * A reader that the test before left open keeps its reading timer (the app stops it only when the reader is
     * dismissed); after a minute it would report into this test's app through the book that the storage shares.
     */
    private static void stopReadingTimersLeftOpen() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() instanceof PapyrusBookViewController) {
                try {
                    Field timer = PapyrusBookViewController.class.getDeclaredField("mReadingTimer");
                    timer.setAccessible(true);
                    if (timer.get(screen.get()) != null) {
                        ((Timer) timer.get(screen.get())).cancel();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Makes a connected mobile network the active one, as on cellular data; returns the network that was active. */
    public NetworkInfo useMobileNetwork() {
        NetworkInfo active = connectivity().getActiveNetworkInfo();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        useNetwork(mobile);
        return active;
    }

    public void useNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) main.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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

    /** Logs in on the cloud page the way the user does; answers the message shown, if any. */
    public static String login(SubViewController cloud, String email, String password) throws InterruptedException {
        type(cloud.getView(), "email", email);
        type(cloud.getView(), "password", password);
        tap(cloud.getView(), "login");
        waitFor(() -> dialogMessage() != null || MainCloud.getMainCloud().isLoggedIn(), 10000);
        return dialogMessage();
    }

    /** The main view's window, where its sub views and popups show. */
    public View screen() {
        return main.getWindow().getDecorView();
    }

    /** The way the user goes: the navibar's menu button opens the sidebar, whose button opens the sub view. */
    public SubViewController openFromSidebar(String buttonId, String subView) throws InterruptedException {
        View decor = screen();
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

    /** Whether the store holds the product (known to it) as bought by the user. */
    public static boolean purchased(String product) {
        MainStore store = MainStore.getMainStore();
        return store.getProductForIdentifier(product) != null && store.isProductPurchased(store.getProductForIdentifier(product));
    }

    /** The book's detail, opened from the store's showcase by a tap on its title (unless it is on show). */
    public void openDetail(String title) throws InterruptedException {
        if (findObject(screen(), "detailBuy", View.class) == null) {
            waitFor(() -> findLabel(screen(), title) != null, 5000);
            tapOnScreen(findLabel(screen(), title));
            waitFor(() -> findObject(screen(), "detailBuy", View.class) != null, 5000);
        }
    }

    /** A free book taken from its detail's buy button; waits until my books hold it downloaded and returns its item. */
    public MyBooksItem takeFreeBook(String title, String identifier) throws InterruptedException {
        openDetail(title);
        tap(screen(), "detailBuy");
        waitFor(() -> {
            MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier(identifier);
            return item != null && item.hasValidBook();
        }, 8000);
        return MyBooksStorage.getMainStorage().getItemForIdentifier(identifier);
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
        tap(v, 0.5f, 0.5f);
    }

    /** A finger's tap at the given fractions of the view's width and height. */
    public static void tap(View v, float fx, float fy) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        tapAt(v, at[0] + v.getWidth() * fx, at[1] + v.getHeight() * fy);
    }

    /**
     * A finger's tap at a point of the screen, sent through the view (taken by the view that handles touches there),
     * or to the dialog on show (see fingerOn).
     */
    public static void tapAt(View v, float x, float y) throws InterruptedException {
        float[] p = {x, y};
        v = fingerOn(v, p);
        x = p[0];
        y = p[1];
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
        settle(600);
    }

    /** The dialog on show, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * The view that takes a finger put on the screen over v at the points p (screen pixels, x and y in turn): v, or
     * while a dialog shows, the dialog's window (a modal one takes every touch), p turned into its pixels. The window
     * manager places the dialog on the screen by its gravity (none centres it); the host leaves it at 0,0.
     */
    public static View fingerOn(View v, float[] p) {
        Dialog d = dialog();
        View screen = v.getRootView(), w = d != null ? d.getWindow().getDecorView() : screen;
        if (w == screen) {
            return v;
        }
        WindowManager.LayoutParams a = d.getWindow().getAttributes();
        Rect r = new Rect();
        Gravity.apply(a.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()), a.x, a.y, r);
        int[] at = new int[2];
        w.getLocationOnScreen(at);
        for (int i = 0; i < p.length; i += 2) {
            p[i] += at[0] - r.left;
            p[i + 1] += at[1] - r.top;
        }
        return w;
    }

    /** The back key, down and up, as the phone sends it: to the dialog on show, else to the activity (its onKeyDown first). */
    public static void backKey(Activity a) {
        Dialog d = dialog();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(t, SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0);
            if (d != null) {
                d.dispatchKeyEvent(key);
            } else {
                a.dispatchKeyEvent(key);
            }
        }
    }

    /** The back key on the activity; a screen that it finishes goes as on the phone (closeFinished). */
    public static void back(Activity a) throws InterruptedException {
        backKey(a);
        settle(500);
        closeFinished(screens);
        settle(300);
    }

    /** A tap where the view is on screen, dispatched from the window's root (reaches whatever is touchable there). */
    public static void tapOnScreen(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        tapAt(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger's tap on the page's object with the id (its first child takes the touches); then lets the app work. */
    public static void tap(View page, String id) throws InterruptedException {
        PapyrusObjectView v = findObject(page, id, PapyrusObjectView.class);
        assertNotNull("no object " + id, v);
        tap(v.getChildAt(0));
        settle(700);
    }

    /** Types the text into the page's text field with the id. */
    public static void type(View page, String id, String text) {
        ((TextView) findObject(page, id, PapyrusTextField.class).getChildAt(0)).setText(text);
    }

    /** The message of the alert on show, or null. */
    public static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The activity that the app starts next (waited for up to ms), of the class given, created and shown. */
    public static <T extends Activity> T started(Activity from, Class<T> klass, long ms) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        for (long end = System.currentTimeMillis() + ms; next == null && System.currentTimeMillis() < end; ) {
            settle(100);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no " + klass.getSimpleName() + " started", next);
        assertEquals(klass.getName(), next.getComponent().getClassName());
        T c = cover(screens, Robolectric.buildActivity(klass, next)).get();
        settle(500);
        return c;
    }

    /** The activity, started over the screen on show (first in stack), as the phone does: that one paused, this one created and shown, then that one stopped. */
    public static <T extends Activity> ActivityController<T> cover(Deque<ActivityController<? extends Activity>> stack, ActivityController<T> c) {
        ActivityController<? extends Activity> below = stack.peek().pause();
        stack.push(c.setup());
        below.stop();
        return c;
    }

    /**
     * The finished activities of the stack go as on the phone: the one on show is paused, the one below it comes back
     * (restarted and resumed), then the finished one is stopped; each is destroyed (the covered ones are stopped).
     */
    public static void closeFinished(Deque<ActivityController<? extends Activity>> stack) {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (stack.size() > 1 && c.get().isFinishing()) {
                boolean onShow = c == stack.peek();
                stack.remove(c);
                if (onShow) {
                    c.pause();
                    stack.peek().restart().resume();
                    c.stop();
                }
                c.destroy();
            }
        }
    }

    /** The texts of the labels on screen under the view (shown, not transparent, not empty), top to bottom. */
    public static List<String> shownTexts(View v) {
        List<BKLabel> labels = new ArrayList<>();
        collect(v, labels);
        labels.sort(java.util.Comparator.comparingInt(l -> {
            int[] at = new int[2];
            l.getLocationOnScreen(at);
            return at[1];
        }));
        List<String> texts = new ArrayList<>();
        labels.forEach(l -> texts.add(l.getText()));
        return texts;
    }

    private static void collect(View v, List<BKLabel> out) {
        if (v == null || v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        if (v instanceof BKLabel && ((BKLabel) v).getText() != null && ((BKLabel) v).getText().length() > 0) out.add((BKLabel) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown view with the tag under the view (the first one found). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, String tag) {
        View f = findShown(v, tag);
        assertNotNull("no view tagged " + tag, f);
        return (T) f;
    }

    private static View findShown(View v, String tag) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (tag.equals(v.getTag()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findShown(((ViewGroup) v).getChildAt(i), tag);
            if (f != null) return f;
        }
        return null;
    }

    /** The label on screen with the text. */
    public static View findLabel(View v, String text) {
        if (v instanceof BKLabel && text.equals(((BKLabel) v).getText())) {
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
