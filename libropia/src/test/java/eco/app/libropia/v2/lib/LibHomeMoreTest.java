/*
 * Tests the library home's side menu, smart certification, temporary card, barcode search and
 * start page against the test server's store. Tests change the member's library array or a
 * library's flags in the store before logging in. Because the server answers from the same rows,
 * removing or restoring an entry mid-test changes what the next request sees. After each tap the
 * tests read the dialog text or started intents, and the store's rows are checked after a change.
 */
package eco.app.libropia.v2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import kr.co.obrinex.common.barcode.CaptureActivity;
import stubs.libropia.server.LibropiaStore;

/** Library home: removing a library from the list, smart certification and the temporary card of the card page. */
@RunWith(RobolectricTestRunner.class)
public class LibHomeMoreTest extends LibJobBase {

    /**
     * Returns the member's library array from the store itself, so edits made through it change
     * later server answers.
     */
    private JSONArray readerLibs() {
        return server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs");
    }

    /**
     * Looks up the store row for a library by its code, for flag changes.
     */
    private JSONObject library(String code) {
        return server.store().row("libraries", "LibraryCode", code);
    }

    /**
     * Starts from the text view that shows the name and climbs the parents until the view whose
     * parent is the ListView, which is the row. It then taps that row's delete icon.
     */
    private static void clickDelete(ListView list, String libName) {
        View row = findText(list, libName);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.imageDelete).performClick();
    }

    @Test
    public void removeLibraryFromList() throws Exception {
        // The second library is added before login, so the menu lists two libraries.
        readerLibs().put(LibropiaStore.obj("libCode", "111002", "libUserNo", "C2001", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibMainActivity a = home().get();
        a.findViewById(R.id.btnSlide).performClick();
        // The slide menu is opened and then switched to edit mode, which shows the delete icons.
        a.findViewById(R.id.btnLibEdit).performClick();
        settle(300);
        ListView list = a.findViewById(R.id.listLib);
        assertEquals(2, list.getAdapter().getCount());

        // The entry is kept so it can be put back after the refused delete.
        JSONObject kept = readerLibs().optJSONObject(1);
        readerLibs().remove(1); // gone on the server already: its answer is shown, the row stays
        clickDelete(list, "리브로피아 어린이도서관");
        assertEquals("리브로피아 어린이도서관 을 삭제 하시겠습니까?", dialogText());
        confirm();
        waitUntil(() -> "등록된 도서관이 아닙니다.".equals(dialogText()));
        // A refused delete keeps both rows in the list.
        assertEquals(2, list.getAdapter().getCount());

        // Once the entry is back in the store, the same delete succeeds and the list shrinks to
        // one row.
        readerLibs().put(kept);
        settle(200);
        clickDelete(list, "리브로피아 어린이도서관");
        confirm();
        waitUntil(() -> "삭제 되었습니다.".equals(dialogText()));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The server side now holds only the base library.
        assertEquals(1, readerLibs().length());
    }

    @Test
    public void removeLibraryByLongPress() throws Exception {
        readerLibs().put(LibropiaStore.obj("libCode", "111002", "libUserNo", "C2001", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibMainActivity a = home().get();
        a.findViewById(R.id.btnSlide).performClick();
        settle(300);
        ListView list = a.findViewById(R.id.listLib);
        holdText(list, "리브로피아 중앙도서관"); // the first library stays
        // Holding the first library asks nothing, so no delete is offered for it.
        assertEquals("", dialogText());

        // A long press on the added library asks the same question as the edit-mode icon.
        holdText(list, "리브로피아 어린이도서관");
        assertEquals("리브로피아 어린이도서관 을 삭제 하시겠습니까?", dialogText());
        confirm();
        waitUntil(() -> "삭제 되었습니다.".equals(dialogText()));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, readerLibs().length());
    }

    @Test
    public void smartCertification() throws Exception {
        // Smart certification is switched on for the login library before the home screen loads.
        LibropiaStore.set(library("111001"), "IsWifiCertifyYn", "Y");
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // The camera feature is reported so that the button can start the barcode scanner.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LibMainActivity a = home().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);

        a.findViewById(R.id.btnSmart).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A short code is rejected on the device for its form, before any request is made.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PC01"));
        assertEquals("스마트인증 바코드 형식이 맞지 않습니다.", dialogText());

        a.findViewById(R.id.btnSmart).performClick(); // a code of the right form that no PC of the library shows
        scan = shadowOf(a).getNextStartedActivity();
        // The code has the right form, so it reaches the server, which rejects a PC it does not
        // know.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PC999999999-0"));
        waitUntil(() -> "이 도서관 PC의 인증 코드가 아닙니다.".equals(dialogText()));

        a.findViewById(R.id.btnSmart).performClick();
        scan = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PC012345678-9"));
        waitUntil(() -> "인증 되었습니다.".equals(dialogText()));
        // For the code ending in -9, the stored desktop key is the 11 characters before the dash.
        JSONObject sent = server.store().row("desktop", "deskTop", "PC012345678"); // the first 11 characters
        // The row sent with the certification carries the member number of the login library.
        assertEquals("P1001", sent.optString("userBarcode"));
    }

    @Test
    public void temporaryCard() throws Exception {
        // The library takes no sign-ups but allows temporary cards, and the member has no card
        // number there.
        LibropiaStore.set(library("222001"), "IsJoinYn", "N");
        LibropiaStore.set(library("222001"), "IsTempCardUseYn", "Y");
        readerLibs().put(LibropiaStore.obj("libCode", "222001", "libUserNo", "", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "222001");
        LibMainActivity a = home().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);

        a.findViewById(R.id.btnCreate).performClick();
        // An empty member number is refused before any request.
        assertEquals("회원 번호를 입력하세요.", dialogText());
        ((EditText) a.findViewById(R.id.editMember)).setText("9O001");
        a.findViewById(R.id.btnCreate).performClick();
        // The letter O among the digits is refused, since the number must be digits only.
        assertEquals("숫자만 입력 가능합니다.", dialogText());

        ((EditText) a.findViewById(R.id.editMember)).setText("90001");
        a.findViewById(R.id.btnCreate).performClick();
        // the card that the server issued for the number is kept for the card page
        waitUntil(() -> new LibCardListDBHelper(ctx).getLibCount(a, "222001", "Y") == 1);
        settle(300);
        TextView no = a.findViewById(R.id.textTempUserNo);
        assertEquals("90001", no.getText().toString());
        // The page shows the entered number, and the view must be visible rather than only set.
        assertTrue(no.isShown());
    }

    @Test
    public void barcodeSearchWithoutLibraryCode() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LibMainActivity a = home().get();
        GridView grid = a.findViewById(R.id.gridContent);
        // Every cell is made from the adapter and the one with the barcode-search label is
        // clicked. The loop runs to the end even after a match.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) { // the icon's cell, scrolled to as a finger would
            View cell = grid.getAdapter().getView(i, null, grid);
            if (findText(cell, "바코드 검색") != null) {
                clickText(cell, "바코드 검색");
            }
        }
        // The tap starts the barcode scanner.
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // an e-book's code that names its product alone; the scanner hands the page link back
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "product_key=E002")
                .putExtra("pageLink", scan.getStringExtra("pageLink")));
        // A scan result naming only the product key opens the e-book detail directly.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(EBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail URL carries the scanned product key as the id parameter.
        assertTrue(detail.getStringExtra("detailUrl"), detail.getStringExtra("detailUrl").contains("id=E002"));
    }

    @Test
    public void pageNumberAsked() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // the intro opens the card page this way
        LibMainActivity a = Robolectric.buildActivity(LibMainActivity.class,
                new Intent(ctx, LibMainActivity.class).putExtra("pageNum", 0)).setup().get();
        // This gives the pager time to apply the page asked for in the intent extra.
        settle(500);
        // Page 0, the card page, must be current rather than the default page.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }
}
