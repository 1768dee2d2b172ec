package eco.app.libropia.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;

import stubs.libropia.server.LibropiaServer;

/**
 * The start: does the host's part and no more. Starts the library web service replacement on 127.0.0.1,
 * launches the launcher activity, carries out the steps given in -Dsteps="..." (';' between steps) or in the
 * file -DstepsFile=..., and prints the texts on screen after each step. Steps:
 * click ID | type ID TEXT | tap TEXT (press the view that shows TEXT: a row of a list, grid or popup list as a
 * finger picks it, anything else through its nearest clickable parent; else open the notification that shows
 * TEXT) | touch ID (a finger's touch, down and up) | dialog N (press button N of the shown dialog: -1 yes, -2 no)
 * | hold TEXT (a finger's long press on the view or row that shows TEXT)
 * | back (the back key, down and up, to the dialog on show, else the screen) | wait MS | png FILE
 * | restart (launch the launcher activity again, the app's data kept)
 * | mail ADDRESS ID (type the last code that the service mailed or texted to ADDRESS into ID)
 * | nfc REGNO (hold a book's tag with that registration number to the phone) | scan TEXT (the camera sees a
 * barcode of TEXT) | push KEY=VALUE,... (a push message as the messaging service receives it)
 * | beacon UUID MAJOR MINOR (a beacon sighting as the beacon library reports it)
 * | web TEXT (the browser's part, which the host's web view lacks: prints the text of the page that the web view on
 * show last loaded and taps its link TEXT).
 * The phone: the permissions that the app asks for granted, storage, camera, NFC and Bluetooth on, a phone number,
 * a speech engine with Korean (ready as the app asks for it), the push token that the messaging service hands the app.
 * A screen that finishes uncovers the one below it (which resumes); its result goes to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = StartExample.PhoneCamera.class)
public class StartExample {
    private static final String PHONE_NUMBER = "01055556666";
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** For an activity started for a result: the screen that asked for it and the intent, to hand the result back. */
    private final Map<Activity, Activity> askedBy = new HashMap<>();
    private final Map<Activity, Intent> forResult = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<View> surfaces = new HashSet<>();
    private final Set<TextToSpeech> speech = new HashSet<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private LibropiaServer server;

    @Test
    public void start() throws Exception {
        server = LibropiaServer.start(Integer.getInteger("libropia.port", 18181));
        try {
            String steps = System.getProperty("steps", "wait 2000;png target/start.png");
            if (System.getProperty("stepsFile") != null) {
                steps = new String(Files.readAllBytes(Paths.get(System.getProperty("stepsFile"))), "UTF-8");
            }
            // the user accepts the permissions that the app asks for (the system's dialog is not drawn here)
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // a phone with its storage,
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true); // a camera,
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true); // NFC on,
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // Bluetooth on
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE_NUMBER); // a number,
            ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA); // a speech engine that speaks Korean
            // at the app's first start the messaging service gets its token
            Robolectric.buildService(FCMService.class).create().get().onNewToken(UUID.randomUUID().toString());
            ShadowChoreographer.setPaused(true); // the display draws its frames as the clock goes on, not at once
            launch();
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

    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(show(Robolectric.buildActivity(LibropiaActivity.class, launch)));
    }

    private void run(String step) throws Exception {
        String[] w = step.split(" ", 3);
        String rest = step.substring(w[0].length()).trim();
        Activity top = top();
        switch (w[0]) {
            case "click":
                find(w[1]).performClick();
                break;
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                tap(rest);
                break;
            case "hold":
                hold(rest);
                break;
            case "touch":
                View v = find(w[1]);
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                break;
            case "dialog":
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(Integer.parseInt(w[1])).performClick();
                break;
            case "back": // the phone's back key: down and up, to the window that has the focus
                for (View root : windows()) { // a dialog or a focusable popup on show first, else the screen
                    if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags
                            & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        long at = SystemClock.uptimeMillis();
                        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                            KeyEvent e = new KeyEvent(at, at + 80 * action, action, KeyEvent.KEYCODE_BACK, 0);
                            if (!root.dispatchKeyEventPreIme(e)) { // the focused view first (a field closes its list)
                                root.dispatchKeyEvent(e);
                            }
                        }
                        break;
                    }
                }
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
            case "restart": // the user leaves the app and opens it again from the launcher
                while (!stack.isEmpty()) {
                    stack.peek().get().finish();
                    stack.pop().close();
                }
                launch();
                break;
            case "mail": // the user reads the code in the mail (or text message) and types it
                ((TextView) find(w[2])).setText(server.lastMessage(w[1]));
                break;
            case "nfc":
                nfc(w[1]);
                break;
            case "scan":
                scan(rest);
                break;
            case "push":
                RemoteMessage.Builder message = new RemoteMessage.Builder("libropia@fcm.googleapis.com");
                for (String kv : rest.split(",")) {
                    message.addData(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
                Robolectric.buildService(FCMService.class).create().get().onMessageReceived(message.build());
                break;
            case "beacon":
                String[] id = rest.split(" ");
                Beacon b = new Beacon.Builder().setId1(id[0]).setId2(id[1]).setId3(id[2]).setRssi(-60).build();
                BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
                for (Region r : new ArrayList<>(beacons.getRangedRegions())) {
                    for (RangeNotifier n : new ArrayList<>(beacons.getRangingNotifiers())) {
                        if (r.matchesBeacon(b)) {
                            n.didRangeBeaconsInRegion(Collections.singletonList(b), r);
                        }
                    }
                }
                break;
            case "web":
                web(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle(300);
    }

    private View find(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        for (View root : windows()) {
            View v = shownById(root, id); // where a list's rows repeat the id, the one on show
            if (v == null) {
                v = root.findViewById(id);
            }
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
    }

    private View shownById(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shownById(((ViewGroup) v).getChildAt(i), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The windows of the screen on show, the topmost first: its dialogs and popups, then the screen itself. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        View screen = top().getWindow().getDecorView();
        for (View r : WindowManagerGlobal.getInstance().getWindowViews()) {
            IBinder token = ((WindowManager.LayoutParams) r.getLayoutParams()).token; // a dialog's or a popup's owner
            if (r != screen && r.isShown() && token != null
                    && (token == top().getWindow().getAttributes().token || token == screen.getWindowToken())) {
                roots.add(0, r);
            }
        }
        roots.add(screen);
        return roots;
    }

    private void tap(String text) throws Exception {
        if (press(text)) {
            return;
        }
        for (View root : windows()) { // the user scrolls a list to the row that shows it
            if (scrollTo(root, text)) {
                settle(100);
                if (press(text)) {
                    return;
                }
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) { // the user pulls down the notifications
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows " + text + " on " + top().getClass().getSimpleName());
    }

    /** A finger's long press on the view (or the row of a list) that shows the text, scrolled to if out of sight. */
    private void hold(String text) throws Exception {
        for (boolean scroll : new boolean[] {false, true}) {
            for (View root : windows()) {
                if (scroll && scrollTo(root, text)) {
                    settle(100);
                }
                View v = shows(root, text, true);
                if (v != null) {
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    float x = at[0] + v.getWidth() / 2f;
                    float y = at[1] + v.getHeight() / 2f;
                    long t = SystemClock.uptimeMillis();
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000)); // down for a second
                    long up = SystemClock.uptimeMillis();
                    root.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing shows " + text + " on " + top().getClass().getSimpleName());
    }

    /** Presses the view that shows the text: what is on the screen first, then what the user scrolls to. */
    private boolean press(String text) {
        for (boolean onScreen : new boolean[] {true, false}) {
            for (View root : windows()) {
                View v = shows(root, text, onScreen);
                if (v == null) {
                    continue;
                }
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                if (!v.isClickable() && v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent(); // a row: picked as a finger picks it
                    int at = list.getPositionForView(v);
                    list.performItemClick(v, at, list.getItemIdAtPosition(at));
                } else {
                    v.performClick();
                }
                return true;
            }
        }
        return false;
    }

    /** The view that shows this text (onScreen: within the part of the screen on show), or null. */
    private static View shows(View v, String text, boolean onScreen) {
        if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) {
            return v; // a label or a button; a field's text is the user's own input
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shows(((ViewGroup) v).getChildAt(i), text, onScreen);
            Rect at = new Rect();
            if (f != null && onScreen && f.getGlobalVisibleRect(at)) { // a finger reaches it: drawn above no sibling hides it
                for (int j = i + 1; f != null && j < ((ViewGroup) v).getChildCount(); j++) {
                    f = hides(((ViewGroup) v).getChildAt(j), at.centerX(), at.centerY()) ? null : f;
                }
            }
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Whether v, drawn over what lies at (x, y), hides it: v or a view in it is opaque there (an open menu). */
    private static boolean hides(View v, int x, int y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) {
            return false;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hides(((ViewGroup) v).getChildAt(i), x, y)) {
                return true;
            }
        }
        return v.isOpaque();
    }

    /** Scrolls a list to the row that shows the text (rows out of sight are not made yet). */
    private static boolean scrollTo(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (shows(list.getAdapter().getView(i, null, list), text, false) != null) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The browser's part: fetches the page that the web view on show last loaded, prints its text and taps its link
     * {@code <a href="...">TEXT</a>}: the href goes to the web view's own client as a tap's would; what the client
     * leaves, the web view loads.
     */
    private void web(String text) throws Exception {
        WebView web = webView(top().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalArgumentException("no web view on " + top().getClass().getSimpleName());
        }
        String url = shadowOf(web).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("[web] page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
        if (!link.find()) {
            throw new IllegalArgumentException("no link " + text + " on " + url);
        }
        String href = link.group(1).replace("&amp;", "&");
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, href)) {
            web.loadUrl(href);
        }
    }

    /** The web view on show under v that has loaded a page, or null. */
    private static WebView webView(View v) {
        if (v instanceof WebView && v.isShown() && shadowOf((WebView) v).getLastLoadedUrl() != null) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** A book's tag held to the phone: its NDEF text record holds the registration number; the tag takes writes. */
    private void nfc(String regNo) throws Exception {
        NdefMessage ndef = new NdefMessage(NdefRecord.createTextRecord("ko", regNo));
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable("ndefmsg", ndef);
        ndefExtras.putInt("ndefmaxlength", 128);
        ndefExtras.putInt("ndefcardstate", 2);
        ndefExtras.putInt("ndeftype", 101);
        Bundle vExtras = new Bundle();
        vExtras.putByte("respflags", (byte) 0);
        vExtras.putByte("dsfid", (byte) 0);
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (p, m, a) -> m.getName().equals("transceive") ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[1])
                        : m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null);
        byte[] uid = {(byte) 0xE0, 4, 1, 0, 0, 0, 0, (byte) regNo.hashCode()};
        Tag tag = new Tag(uid, new int[] {5, 6}, new Bundle[] {vExtras, ndefExtras}, 1, 0L, chip); // NfcV, Ndef
        tag.setConnectedTechnology(5); // Robolectric's connect() does not reach the tag: the phone connects its NfcV part
        Intent found = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, uid).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {ndef});
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        if (nfc.getEnabledActivity() == top()) {
            nfc.getIntent().send(app, 0, found); // to the screen on show that asked for tags
        } else {
            System.out.println("[start] no screen on show takes the tag");
        }
    }

    /** The camera of the screen on show sees a barcode (QR code) of the text: one preview frame of it. */
    private void scan(String text) throws Exception {
        if (PhoneCamera.opened == null) {
            System.out.println("[start] the camera is not open");
            return;
        }
        Camera.Size size = PhoneCamera.opened.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128); // NV21: the luminance, then the colour (grey)
        for (int i = 0; i < size.width * size.height; i++) {
            frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        }
        shadowOf(PhoneCamera.opened).invokePreviewCallback(frame);
    }

    /** Lets the app's threads and the main looper run, following the activities and services that the app starts. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Activity from = top();
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                shadowOf(from).getNextStartedActivity();
                started.add(r);
            }
            for (ShadowActivity.IntentForResult r : started) {
                open(from, r.intent, r.requestCode >= 0);
            }
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                startService(s);
            }
            for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> c = services.remove(s.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            }
            List<ActivityController<? extends Activity>> bottomUp = new ArrayList<>(stack);
            Collections.reverse(bottomUp); // the screen on show last
            for (ActivityController<? extends Activity> c : bottomUp) {
                if (c.get().isFinishing() && stack.size() > 1) {
                    close(c);
                }
            }
            surfaces(top().getWindow().getDecorView());
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance(); // the app's speech engine is ready
            if (tts != null && speech.add(tts) && shadowOf(tts).getOnInitListener() != null) {
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity of the intent over the screen on show, as Android does (or hands it the intent). */
    private void open(Activity from, Intent next, boolean withResult) {
        if (next.getComponent() == null) {
            System.out.println("[start] not in this app: " + next);
            return;
        }
        Class<? extends Activity> c;
        try {
            c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] not in this app: " + next);
            return;
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top().getClass() == c) {
            stack.peek().pause().newIntent(next).resume();
            return;
        }
        stack.peek().pause().windowFocusChanged(false);
        ActivityController<? extends Activity> opened = show(Robolectric.buildActivity(c, next));
        ActivityController<? extends Activity> below = stack.peek();
        stack.push(opened);
        if (!opened.get().getWindow().isFloating() && !below.get().isFinishing()) {
            below.stop();
            stopped.add(below.get());
        }
        if (withResult) {
            askedBy.put(opened.get(), from);
            forResult.put(opened.get(), next);
        }
    }

    /** Creates the activity and shows its window (one frame drawn), which gets the focus. */
    private static <T extends Activity> ActivityController<T> show(ActivityController<T> c) {
        c.setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        return c.windowFocusChanged(true);
    }

    /** A finished activity goes; the one below it comes back (its result first) if it was on show. */
    private void close(ActivityController<? extends Activity> c) {
        boolean onShow = c == stack.peek();
        stack.remove(c);
        Activity done = c.get();
        Activity asker = askedBy.remove(done);
        Intent request = forResult.remove(done);
        ActivityController<? extends Activity> below = stack.peek();
        if (onShow && stopped.remove(below.get())) {
            below.restart();
        }
        if (asker != null && !asker.isDestroyed()) {
            shadowOf(asker).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        if (onShow) {
            below.resume().windowFocusChanged(true);
        }
        stopped.remove(done);
        c.close();
    }

    private void startService(Intent s) {
        try {
            Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
            services.computeIfAbsent(c.getName(), n -> Robolectric.buildService(c, s).create())
                    .withIntent(s).startCommand(0, services.size());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("[start] not in this app: " + s);
        }
    }

    /** The window system makes the surfaces of the screen's surface views; a video plays to its end. */
    private void surfaces(View v) {
        if (v instanceof VideoView && ((ShadowVideoView) shadowOf(v)).getCurrentVideoState() == ShadowVideoView.START
                && surfaces.add(v)) {
            ((ShadowVideoView) shadowOf(v)).getOnCompletionListener().onCompletion(null);
        } else if (v instanceof SurfaceView && !(v instanceof VideoView) && surfaces.add(v)) {
            SurfaceHolder h = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void print(String step) {
        StringBuilder sb = new StringBuilder();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                sb.append(roots.get(i).getClass().getSimpleName().equals("DecorView") ? " | dialog:" : " | popup:");
            }
            texts(roots.get(i), sb);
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

    /** The phone's camera: the one that the app opened, whose preview frames the scan step gives. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            opened = ShadowCamera.open(id);
            return opened;
        }
    }
}
