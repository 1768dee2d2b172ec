/*
 * Robolectric tests that drive the app's web screens with no real browser engine. The shadow
 * WebView records the URLs loaded, reloads and registered JavaScript interfaces. So the tests read
 * getLastLoadedUrl and call the bridge object registered as "Android" by reflection, as a page's
 * script would. Home icons are clicked through LibMainEvent.doIconService on a freshly built home,
 * and the screen they start is followed. Beacon sightings are fed to the BeaconServiceManagerSLIB
 * singleton, and the main looper is idled so that posted work reaches the view. Link handling is
 * checked by calling the view's WebViewClient directly and reading the intents it starts.
 */
package eco.app.libropia.v2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainEvent;
import eco.app.libropia.v2.lib.LibMainWebViewClient;
import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.service.BeaconServiceManagerSLIB;
import eco.app.libropia.v2.web.homepage.HomePageWebView;
import eco.app.libropia.v2.web.homepage.SmartLibraryWebView;
import kr.co.obrinex.common.map.LibMapActivity;

/** Web views: the library home's homepage and smart-library icons, the smart library's beacons and bridge, LibWebViewClient's
 *  links, the map link of the library info page (LibMainWebViewClient). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends LibJobBase {

    /**
     * Every web screen tested here keeps its WebView under this same id.
     */
    private static WebView web(Activity a) {
        return a.findViewById(R.id.libWebView);
    }

    /** Clicks the library home's icon of that menu, as the icon list (LibMainIconsFragment) does, and follows it. */
    private <T extends Activity> T icon(String menuId, Class<T> opens) throws Exception {
        // A new home is built on each call, so the screens it starts by itself must be drained
        // again each time.
        LibMainActivity home = Robolectric.buildActivity(LibMainActivity.class).setup().get();
        settle(300);
        // The body is empty because each getNextStartedActivity call removes one intent. The loop
        // leaves the queue empty, so the wait below sees only the icon's intent.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home opens by itself is not this job
        }
        // Icons come from the local icon table for library 111001. A menuId matching no row starts
        // nothing, and the wait below then never succeeds; several matching rows are each clicked.
        for (LibIconsVO i : new LibDefaultDBHelper(ctx).getIconList("111001", "Y")) {
            if (menuId.equals(i.getMenuId())) {
                LibMainEvent.doIconService(home, i, null);
            }
        }
        // peek does not remove the intent, so follow can still take it.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return follow(home, opens);
    }

    /**
     * Throws NullPointerException if nothing is registered under "Android".
     */
    private static Object bridge(WebView w, String method, Object... args) throws Exception {
        Object b = shadowOf(w).getJavascriptInterface("Android");
        // getMethods gives only public methods, inherited ones included. The first annotated
        // method with the name wins, so overloads are not told apart by their arguments.
        for (java.lang.reflect.Method m : b.getClass().getMethods()) { // as the page calls it: annotated methods only
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Needed when the bridge's class is not public; otherwise invoking even its public
                // methods reflectively is refused.
                m.setAccessible(true);
                // An exception thrown inside the bridge method comes out wrapped in
                // InvocationTargetException.
                return m.invoke(b, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    @Test
    public void libraryHomeIconsOpenTheHomepageAndTheSmartLibraryWhichGetsBeacons() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // Both icons' pages sit under this library path.
        String base = ctx.getString(R.string.url_libropia) + "/lib/111001/";
        HomePageWebView homepage = icon("HOMEPAGE", HomePageWebView.class);
        // portal_id is the login id given to loggedIn, while user_no P1001 is not given anywhere
        // in the test.
        assertEquals(base + "homepage.html?user_no=P1001&portal_id=reader@libropia.kr", shadowOf(web(homepage)).getLastLoadedUrl());
        bridge(web(homepage), "pageRefresh", 0); // the page asks through the bridge for a reload
        shadowOf(Looper.getMainLooper()).idle(); // the bridge hands the reload to the main thread
        // Exactly one reload is expected from one pageRefresh call.
        assertEquals(1, shadowOf(web(homepage)).getReloadInvocations());
        homepage.findViewById(R.id.btnClose).performClick();
        assertTrue(homepage.isFinishing());

        // Bluetooth is switched on before the screen opens; the second test shows that with it off
        // the screen asks for it instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SmartLibraryWebView smart = icon("SMART_LIBRARY", SmartLibraryWebView.class);
        WebView w = web(smart);
        assertEquals(base + "smart_library.html?user_no=P1001&portal_id=reader@libropia.kr", shadowOf(w).getLastLoadedUrl());
        // the beacon scan that the screen started reports a shelf beacon: the page hears of it (first sighting, then again)
        Beacon b = new Beacon.Builder().setId1("270BBC92-0246-436B-A993-2944D2C53AE1").setId2("82").setId3("7").setRssi(-61).build();
        // The ranging callback is called directly with one beacon and no region. The page's id is
        // id1, id2 and id3 joined by underscores, with the RSSI of -61 passed as a number.
        BeaconServiceManagerSLIB.getInstance(ctx).didRangeBeaconsInRegion(Collections.singletonList(b), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:beaconDetect('270BBC92-0246-436B-A993-2944D2C53AE1_82_7', -61, 'true')", shadowOf(w).getLastLoadedUrl());
        // The same beacon again is expected to give 'false', a repeat sighting.
        BeaconServiceManagerSLIB.getInstance(ctx).didRangeBeaconsInRegion(Collections.singletonList(b), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("-61, 'false')"));
        // the page asks for the scan through the bridge, and goes home
        bridge(w, "beaconScanStart");
        shadowOf(Looper.getMainLooper()).idle();
        // After the page asks for a scan the same beacon counts as new again, so 'true' returns.
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("-61, 'true')"));
        bridge(w, "home");
        shadowOf(Looper.getMainLooper()).idle();
        // home reloads the exact URL the screen opened with.
        assertEquals(base + "smart_library.html?user_no=P1001&portal_id=reader@libropia.kr", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void smartLibraryWithoutBluetoothOrLibraryLoginAsksForThemAndTakesTheLoginFromThePage() throws Exception {
        // Nothing logs in here, and the opening URL carries an empty user_no.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String url = ctx.getString(R.string.url_libropia) + "/lib/111001/smart_library.html?user_no=&portal_id=new@libropia.kr";
        SmartLibraryWebView smart = Robolectric.buildActivity(SmartLibraryWebView.class, new Intent(ctx, SmartLibraryWebView.class)
                .putExtra("webViewUrl", url).putExtra("menuId", "SMART_LIBRARY").putExtra("title", "스마트도서관")).setup().get();
        // The Bluetooth request shows as a dialog right after setup.
        assertEquals("블루투스 기능을 켜 주시면 비콘 대출이 가능합니다.", dialogText());
        bridge(web(smart), "loginSuccess", "P1003", "Y"); // the page's library login
        bridge(web(smart), "home");
        shadowOf(Looper.getMainLooper()).idle();
        // The trailing '&' checks that the whole value is P1003 and not just a prefix of a longer
        // number.
        assertTrue(shadowOf(web(smart)).getLastLoadedUrl().contains("user_no=P1003&"));
    }

    @Test
    public void aPageWithAnExpiredCertificateIsNotOpenedWhenTheUserConfirms() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String url = ctx.getString(R.string.url_libropia) + "/lib/111001/smart_library.html?user_no=P1001&portal_id=reader@libropia.kr";
        SmartLibraryWebView smart = Robolectric.buildActivity(SmartLibraryWebView.class, new Intent(ctx, SmartLibraryWebView.class)
                .putExtra("webViewUrl", url).putExtra("menuId", "SMART_LIBRARY").putExtra("title", "스마트도서관")).setup().get();
        // The handler appends each call it gets, so the final string records which calls came and
        // how many. Exactly "cancel" means proceed never ran and cancel ran once.
        StringBuilder went = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { went.append("proceed"); }
            @Override public void cancel() { went.append("cancel"); }
        };
        SslCertificate cert = new SslCertificate("libropia.kr", "libropia.kr", "2020-01-01", "2021-01-01");
        // The client is called directly with an expired-certificate error for the page's own URL.
        shadowOf(web(smart)).getWebViewClient().onReceivedSslError(web(smart), handler, new SslError(SslError.SSL_EXPIRED, cert, url));
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", went.toString());
    }

    @Test
    public void linksOfThePageGoToTheBridge() {
        String page = ctx.getString(R.string.url_libropia_web_test) + ctx.getString(R.string.url_settings_notice);
        LibropiaWebView a = Robolectric.buildActivity(LibropiaWebView.class, new Intent(ctx, LibropiaWebView.class)
                .putExtra("webViewUrl", page).putExtra("title", "공 지 사 항").putExtra("libName", "리브로피아 중앙도서관")).setup().get();
        WebView w = web(a);
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        WebViewClient c = shadowOf(w).getWebViewClient();

        // The dial number drops the ')' and everything from '~' on, so the link gives the tel
        // value asserted below.
        assertTrue(c.shouldOverrideUrlLoading(w, "tel:02)123-4567~8"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02123-4567", dial.getDataString());

        assertTrue(c.shouldOverrideUrlLoading(w, "mailto:help@libropia.kr"));
        // The started intent wraps the mail intent in its EXTRA_INTENT, and the address is the
        // first entry of EXTRA_EMAIL.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@libropia.kr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        String other = ctx.getString(R.string.url_libropia) + "/lib/111002/homepage.html";
        // homepage:TITLE|URL is split at '|' into the new screen's title and URL.
        assertTrue(c.shouldOverrideUrlLoading(w, "homepage:구립도서관|" + other));
        Intent hp = shadowOf(a).getNextStartedActivity();
        assertEquals(HomePageWebView.class.getName(), hp.getComponent().getClassName());
        assertEquals("구립도서관", hp.getStringExtra("title"));
        assertEquals(other, hp.getStringExtra("webViewUrl"));

        // Both the title and the URL, whose ':' is sent as %3A, are percent-decoded before use, as
        // the expected extras show.
        assertTrue(c.shouldOverrideUrlLoading(w, "libweb:%EC%9E%90%EB%A3%8C%EC%8B%A4|" + other.replace(":", "%3A")));
        Intent lw = shadowOf(a).getNextStartedActivity();
        assertEquals(LibropiaWebView.class.getName(), lw.getComponent().getClassName());
        assertEquals("자료실", lw.getStringExtra("title"));
        assertEquals(other, lw.getStringExtra("webViewUrl"));
        // libName is passed on from this screen's own extras, not from the link.
        assertEquals("리브로피아 중앙도서관", lw.getStringExtra("libName"));

        assertFalse(c.shouldOverrideUrlLoading(w, other)); // a plain page stays in the view
        assertTrue(c.shouldOverrideUrlLoading(w, "goback:"));
        // goback: finishes the screen rather than navigating the view.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMapLinkOfTheLibraryInfoPageOpensTheMapWithTheLibrarysPlace() {
        // A bare Activity is enough as host, since the client only needs something to start the
        // map from.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        String link = "map:햇살마을 작은도서관/대전광역시 서구 둔산로 100|36.3504,127.3845"; // map:TITLE/INFO|LAT,LNG
        // The title is the part before '/', the info runs up to '|', and latitude and longitude
        // follow, split at the comma.
        assertTrue(new LibMainWebViewClient(home).shouldOverrideUrlLoading(new WebView(home), link));
        LibMapActivity map = follow(home, LibMapActivity.class);
        assertEquals("햇살마을 작은도서관", ((TextView) map.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("대전광역시 서구 둔산로 100", ((TextView) map.findViewById(R.id.textPositionInfo)).getText().toString());
        map.findViewById(R.id.btnMap).performClick(); // the place goes to the map app
        // The geo URI repeats the coordinates in q and appends the title, percent-encoded by
        // Uri.encode, in parentheses.
        assertEquals("geo:36.3504,127.3845?q=36.3504,127.3845(" + Uri.encode("햇살마을 작은도서관") + ")",
                shadowOf(map).getNextStartedActivity().getDataString());
    }
}
