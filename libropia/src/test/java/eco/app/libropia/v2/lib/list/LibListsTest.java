/*
 * Opens each list screen from an icon of the library home and checks what it shows and the actions
 * on its rows, against the server's data. homeOf builds the logged-in home for one library.
 * openIcon taps an icon after pausing and resuming the home, and rows waits until a list has an
 * adapter and then lets it draw. Some tests first place reservations through the server's reserve
 * call, or change the member's libraries in the store. They then read the result on screen or in
 * the store's rows.
 */
package eco.app.libropia.v2.lib.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
import stubs.libropia.server.LibropiaStore;

/** The library's lists, opened from the icons of the library home: loans and renewal, reservations and
 *  cancelling, loan history, best loans, new books. */
@RunWith(RobolectricTestRunner.class)
public class LibListsTest extends LibJobBase {

    private ActivityController<LibMainActivity> homeOf(String userId, String pw) throws InterruptedException {
        loggedIn(userId, pw, "111001");
        return home();
    }

    /**
     * Only the adapter's presence is awaited. After that, the 200 ms settle is the only time given
     * for the rows to fill, so counts read from the returned list rely on the load finishing
     * within it.
     */
    private static ListView rows(android.app.Activity a) throws InterruptedException {
        ListView l = a.findViewById(R.id.listBook);
        waitUntil(() -> l.getAdapter() != null);
        settle(200);
        return l;
    }

    @Test
    public void loansAndRenewal() throws Exception {
        ActivityController<LibMainActivity> home = homeOf("reader@libropia.kr", "libropia1");
        LibListLoanStateActivity loans = openIcon(home, "대출현황", LibListLoanStateActivity.class);
        rows(loans);
        String before = screen(loans);
        assertTrue(before, before.contains("홍길동전") && before.contains("1 권(도서 1, 부록 0)이 검색 되었습니다."));
        // Opening the icon again makes a second screen that still shows the loan as not renewed,
        // keeping a renew button to press after the first screen has renewed.
        LibListLoanStateActivity stale = openIcon(home, "대출현황", LibListLoanStateActivity.class); // a second, older screen
        rows(stale);

        loans.findViewById(R.id.btnDelay).performClick();
        confirm();
        waitUntil(() -> "반납 연기 되었습니다.".equals(dialogText()));
        // Once renewed, the button is gone or hidden, whichever form the reloaded row takes.
        waitUntil(() -> loans.findViewById(R.id.btnDelay) == null || !loans.findViewById(R.id.btnDelay).isShown());
        assertTrue(!screen(loans).equals(before)); // the new return date, reloaded from the server

        stale.findViewById(R.id.btnDelay).performClick(); // renewing twice: refused by the library's rule
        confirm();
        waitUntil(() -> "이미 반납 연기한 자료입니다.".equals(dialogText()));
    }

    @Test
    public void reservationAndCancelling() throws Exception {
        ActivityController<LibMainActivity> home = homeOf("reader@libropia.kr", "libropia1");
        // the reservation that the book detail makes for a book lent to another member
        assertEquals("Y", LibropiaData.getSimpleJsonResult(ctx.getString(R.string.url_libropia_web_test) + "/lib/reserve.do?libCode=111001&bookKey=B1006&userId="
                + LibropiaUtil.getUserId(ctx, true, true)).getResultCode());
        // The reserve call answers with result code Y on success, so one reservation is expected
        // to make exactly one row.
        LibListLoanReserveActivity res = openIcon(home, "예약현황", LibListLoanReserveActivity.class);
        assertEquals(1, rows(res).getAdapter().getCount());
        res.findViewById(R.id.btnCancel).performClick();
        confirm();
        waitUntil(() -> "예약 취소 되었습니다.".equals(dialogText()));
        // After the cancel the list reloads and shows its empty message.
        waitUntil(() -> screen(res).contains("예약 내역이 없습니다."));
    }

    @Test
    public void reservationsSwitched() throws Exception {
        ActivityController<LibMainActivity> home = homeOf("reader@libropia.kr", "libropia1");
        for (String book : new String[] {"B1005", "B1006"}) { // lent books, the first in the E-CO Box room
            assertEquals("Y", LibropiaData.getSimpleJsonResult(ctx.getString(R.string.url_libropia_web_test) + "/lib/reserve.do?libCode=111001&bookKey="
                    + book + "&userId=" + LibropiaUtil.getUserId(ctx, true, true)).getResultCode());
        }
        LibListLoanReserveActivity res = openIcon(home, "예약현황", LibListLoanReserveActivity.class);
        ListView l = rows(res);
        // Row views are built directly from the adapter with getView, so pressing their buttons
        // does not depend on the list having drawn them.
        l.getAdapter().getView(0, null, l).findViewById(R.id.btnToUnman).performClick(); // the E-CO Box book
        LibBookMuinActivity muin = follow(res, LibBookMuinActivity.class);
        waitUntil(() -> muin.findViewById(R.id.layoutProgress).getVisibility() != android.view.View.VISIBLE);
        muin.findViewById(R.id.btnLibs).performClick();
        // The library choice appears in a popup window, so the popup's content view is searched
        // for the choice's text.
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "E-CO Box 1호기");
        muin.findViewById(R.id.btnApply).performClick();
        waitUntil(() -> "무인예약이 완료되었습니다.".equals(dialogText()));

        l.getAdapter().getView(1, null, l).findViewById(R.id.btnToIll).performClick(); // the other book
        LibBookIllActivity ill = follow(res, LibBookIllActivity.class);
        waitUntil(() -> ill.findViewById(R.id.layoutProgress).getVisibility() != android.view.View.VISIBLE);
        ill.findViewById(R.id.btnLibs).performClick();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "리브로피아 어린이도서관");
        ill.findViewById(R.id.btnApply).performClick();
        confirm();
        waitUntil(() -> "상호대차 신청이 완료되었습니다.".equals(dialogText()));
        java.util.List<org.json.JSONObject> r = server.store().rows("reservations", "libUserNo", "P1001");
        assertEquals(2, r.size()); // each reservation replaced by its switch
        // The kinds are joined in the store's row order, so the check expects the unmanned
        // reservation first and the inter-library loan second.
        assertEquals("무인예약상호대차", r.get(0).optString("kind") + r.get(1).optString("kind"));
    }

    @Test
    public void loanHistory() throws Exception {
        LibListLoanHistoryActivity h = openIcon(homeOf("reader@libropia.kr", "libropia1"), "대출이력", LibListLoanHistoryActivity.class);
        assertEquals(2, rows(h).getAdapter().getCount());
        assertTrue(screen(h).contains("총 2 권이 검색 되었습니다."));
    }

    @Test
    public void bestLoans() throws Exception {
        LibListLoanBestActivity b = openIcon(homeOf("reader@libropia.kr", "libropia1"), "대출베스트", LibListLoanBestActivity.class);
        rows(b);
        String s = screen(b);
        assertTrue(s, s.contains("어린 왕자") && s.contains("대출횟수 : 41 회")); // the most lent book first
    }

    @Test
    public void newBooks() throws Exception {
        LibListNewBookActivity n = openIcon(homeOf("reader@libropia.kr", "libropia1"), "신착도서", LibListNewBookActivity.class);
        rows(n);
        assertTrue(screen(n).contains("총 3 권이 검색 되었습니다."));
    }

    @Test
    public void newBooksOfUnitedLibrary() throws Exception {
        // The children's library is added to the member's libs on the server before loggedIn syncs
        // it.
        server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs")
                .put(LibropiaStore.obj("libCode", "111002", "libUserNo", "C2001", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "111002"); // 리브로피아 어린이도서관, a united library
        LibListNewBookActivity n = openIcon(home(), "신착도서", LibListNewBookActivity.class);
        ListView l = rows(n);
        settle(1000);
        String s = screen(n);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("총 (\\d+) 권이 검색 되었습니다.").matcher(s);
        assertTrue(s, m.find());
        // The total in the heading must equal the list rows minus the footers, so any book listed
        // twice would make the rows exceed the total.
        assertEquals(s, Integer.parseInt(m.group(1)), l.getAdapter().getCount() - l.getFooterViewsCount()); // each book once
    }
}
