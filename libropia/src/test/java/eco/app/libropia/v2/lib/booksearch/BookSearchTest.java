/*
 * Drives the book search screen and the book detail it opens against the server that the base
 * class starts, with each test beginning from the logged-in state. open builds the search intent
 * with the extras the library home passes. serverKeywords reads the keyword history straight from
 * the server, so the local deletion and the server deletion can be checked apart. The tests cover
 * a hit and its history entry, reserving and liking from the detail, a call-number send refused
 * after the member's record is removed, the share buttons after a failed detail load, and the
 * messages for no hit and a blank keyword.
 */
package eco.app.libropia.v2.lib.booksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

/** Book search with its keyword history, and the book detail reached from a hit (holdings, reserve, like). */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest extends LibJobBase {

    /** The search screen as the library home's search field opens it (LibMainIconsFragment). */
    private LibBookSearchActivity open(String keyword) {
        Intent i = new Intent(ctx, LibBookSearchActivity.class);
        i.putExtra("libCode", "111001");
        i.putExtra("keyWord", keyword);
        i.putExtra("libName", "리브로피아 중앙도서관");
        // The smart-search flag comes from the library list that loggedIn synced, so open must be
        // called after loggedIn.
        i.putExtra("smartLibSearch", new LibManageListDBHelper(ctx).getSmartLibYn("111001"));
        return Robolectric.buildActivity(LibBookSearchActivity.class, i).setup().get();
    }

    /** The member's keyword history on the server, as the library home fetches it into the local DB (LibMainActivity). */
    @SuppressWarnings("unchecked")
    private String serverKeywords() {
        StringBuilder sb = new StringBuilder();
        LibropiaDataVO v = LibData.getSearchKeyword(ctx.getString(R.string.url_libropia_web) + "serviceName=MB_01_05_01_SERVICE&userId="
                + LibropiaUtil.getUserId(ctx, true, true) + "&encryptFromId=Y&pageCount=50&deviceType=" + ctx.getString(R.string.device_type));
        // A null content, meaning no history, is read as an empty list and yields an empty string
        // rather than a failure. Each keyword ends with '|', so callers can look for a keyword's
        // end.
        for (LibBookSearchKeywordVO k : v.getContent() == null ? new ArrayList<LibBookSearchKeywordVO>() : (ArrayList<LibBookSearchKeywordVO>) v.getContent()) {
            sb.append(k.getKeyword()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void searchFindsHoldingsAndKeywordHistoryCanBeDeleted() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookSearchActivity a = open("자바");
        TextView count = a.findViewById(R.id.textCount);
        ListView list = a.findViewById(R.id.listBook);
        // The count text and the rows are both filled by a background search, so both must be
        // present before the assertions.
        waitUntil(() -> count.getText().length() > 0 && list.getChildCount() > 0);
        assertEquals("총 1 권이 검색", count.getText().toString());
        assertTrue(texts(list).contains("자바 프로그래밍 입문"));

        // the history: an empty field shows the searched keyword; its delete button removes it
        CustomAutoCompleteTextView edit = a.findViewById(R.id.editSearch);
        edit.setText("");
        // A single down event at (1,1) is dispatched straight to the field; the adapter read
        // afterwards is taken as the history list.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        ListAdapter history = edit.getAdapter();
        // The search itself saved the keyword on the server. The server's text is passed as the
        // failure message, so a miss shows what was stored.
        assertTrue(serverKeywords(), serverKeywords().contains("자바|"));
        View row = history.getView(0, null, new FrameLayout(a));
        assertEquals("자바", ((TextView) row.findViewById(R.id.textKeyword)).getText().toString());
        row.findViewById(R.id.btnDelete).performClick();
        // The delete empties the adapter and the local keyword table at once, but the server copy
        // is removed in the background, hence the wait below.
        assertEquals(0, history.getCount());
        assertTrue(new LibSearchKeywordDBHelper(ctx).getKeywordList().isEmpty());
        waitUntil(() -> !serverKeywords().contains("자바|"));
    }

    @Test
    public void detailShowsHoldingsAndTakesReservationAndLike() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookSearchActivity a = open("자바");
        ListView list = a.findViewById(R.id.listBook);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        LibBookDetailActivity d = follow(a, LibBookDetailActivity.class);
        // The detail loads its holdings in the background and hides layoutProgress when it is
        // done, so the screen text is read only after that.
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        String s = screen(d);
        assertTrue(s, s.contains("자바 프로그래밍 입문") && s.contains("과학자료실") && s.contains("EM0001006"));

        d.findViewById(R.id.btnReservation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reservation reply arrives as a dialog after the confirmed request; contains allows
        // extra text around the message.
        waitUntil(() -> dialogText().contains("예약 되었습니다."));

        TextView like = d.findViewById(R.id.textFavoriteCount);
        String before = like.getText().toString();
        like.performClick();
        // The count changes only after the server answers, so the wait needs both the hidden
        // progress and a text that differs from before.
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE && !like.getText().toString().equals(before));
        assertTrue(like.getText().toString(), like.getText().toString().matches("좋아요 : \\d+ 명"));
    }

    @Test
    public void aCallNumberSendThatTheServiceRefusesIsNotReportedAsSent() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "128058");
        Intent i = new Intent(ctx, LibBookSearchActivity.class).putExtra("libCode", "128058").putExtra("keyWord", "소나기")
                .putExtra("libName", "솔숲마을 작은도서관");
        LibBookSearchActivity a = Robolectric.buildActivity(LibBookSearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listBook);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        LibBookDetailActivity d = follow(a, LibBookDetailActivity.class);
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE && screen(d).contains("소나기"));
        // The row is removed only after the detail has loaded, so the search and the detail still
        // succeed and only the send meets a missing member.
        server.store().remove("members", server.store().row("members", "userId", "reader@libropia.kr")); // left on another phone
        d.findViewById(R.id.sendReqSign).performClick();
        waitUntil(() -> !dialogText().isEmpty());
        // Any refusal passes as long as it does not report completion, and no notification may
        // have been posted.
        assertFalse(dialogText().contains("완료"));
        assertTrue(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void shareButtonsAfterAFailedDetailLoadDoNothing() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookSearchActivity a = open("자바");
        ListView list = a.findViewById(R.id.listBook);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The server stops after the search list is filled, so the search succeeded and only the
        // detail's fetch fails.
        server.stop(); // the network is gone when the hit is tapped
        list.performItemClick(null, 0, 0);
        LibBookDetailActivity d = follow(a, LibBookDetailActivity.class);
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertTrue(screen(d), screen(d).contains(ctx.getString(R.string.msg_can_not_communication)));
        d.findViewById(R.id.btnKakao).performClick();
        d.findViewById(R.id.btnKakaoTalk).performClick();
        // With no detail data loaded, the two share buttons must neither crash nor close the
        // screen.
        assertFalse(d.isFinishing());
    }

    @Test
    public void emptyKeywordAndNoHitShowTheAppsMessages() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookSearchActivity a = open("없는책제목");
        TextView noData = a.findViewById(R.id.textNoData);
        // Both progress layouts must be hidden before the no-data view is checked, since either
        // search may still be running.
        waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() == View.GONE
                && a.findViewById(R.id.layoutProgressEcobox).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertFalse(noData.getText().toString().isEmpty());

        ((TextView) a.findViewById(R.id.editSearch)).setText("  ");
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals("검색어를 입력하세요.", dialogText());
    }
}
