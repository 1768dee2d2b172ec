/*
 * Tests two screens reached from the book detail: the inter-library request with a pickup library,
 * and the unmanned reservation. The detail helper reaches the detail the way a user does, by
 * searching library 111001 and tapping the first hit. Each test submits once successfully, then
 * opens the same screen again from the detail and sees a second submit refused. Results between
 * screens are passed by hand with receiveResult, since each started activity is built on its own.
 */
package eco.app.libropia.v2.lib.ulibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import stubs.libropia.server.LibropiaStore;

/**
 * The other inter-library screens that the book detail opens: the request with a pickup library (the detail's
 * IsLIllTransUse) and the unmanned reservation (a book of the E-CO Box room).
 */
@RunWith(RobolectricTestRunner.class)
public class LibBookIpIllMuinTest extends LibJobBase {

    /** The detail of the first hit for the keyword, reached through the library's book search. */
    private LibBookDetailActivity detail(String keyword) throws InterruptedException {
        // smartLibSearch is read from the local library table, so the search gets the flag stored
        // for 111001.
        Intent i = new Intent(ctx, LibBookSearchActivity.class).putExtra("libCode", "111001").putExtra("keyWord", keyword)
                .putExtra("libName", "리브로피아 중앙도서관")
                .putExtra("smartLibSearch", new LibManageListDBHelper(ctx).getSmartLibYn("111001"));
        LibBookSearchActivity a = Robolectric.buildActivity(LibBookSearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listBook);
        // Row 0 is tapped only once the list has an adapter with at least one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        LibBookDetailActivity d = follow(a, LibBookDetailActivity.class);
        // The detail is returned only after its progress layout is gone, and a short settle lets
        // pending main-thread work finish.
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        settle(200);
        return d;
    }

    /**
     * Clicks the named entry in the most recent popup window; used for both the pickup library and
     * the machine lists.
     */
    private static void pick(String name) {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(popup, name);
    }

    @Test
    public void requestWithPickupLibrary() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookDetailActivity d = detail("데미안");
        d.findViewById(R.id.btnIll).performClick();
        // The started intent is kept before follow, to be handed back together with the request
        // screen's result.
        Intent asked = shadowOf(d).peekNextStartedActivity();
        LibBookIpIllActivity ill = follow(d, LibBookIpIllActivity.class);
        waitUntil(() -> ill.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        ill.findViewById(R.id.btnLibs).performClick();
        pick("리브로피아 어린이도서관"); // the pickup libraries of the book's transfer group
        ill.findViewById(R.id.btnApply).performClick();
        confirm();
        waitUntil(() -> "상호대차 신청이 완료되었습니다.".equals(dialogText()));
        ill.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back: the detail reloads
        ill.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key pair must finish the request screen, or there is no result to pass to the
        // detail.
        assertTrue(ill.isFinishing());
        // Delivers the request screen's result code and intent to the detail, whose screen text is
        // then awaited to show the reservation state and count.
        shadowOf(d).receiveResult(asked, shadowOf(ill).getResultCode(), shadowOf(ill).getResultIntent());
        waitUntil(() -> screen(d).contains("예약중|[예약:1명]"));

        d.findViewById(R.id.btnIll).performClick();
        LibBookIpIllActivity again = follow(d, LibBookIpIllActivity.class);
        waitUntil(() -> again.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        again.findViewById(R.id.btnLibs).performClick();
        pick("리브로피아 어린이도서관");
        again.findViewById(R.id.btnApply).performClick();
        confirm();
        // The second request for the same book and pickup library gets the already-applied
        // message.
        waitUntil(() -> "이미 신청한 자료입니다.".equals(dialogText()));
    }

    @Test
    public void unmannedReservation() throws Exception {
        // Sets the location room of book B1004 on the stub server before login and search, so the
        // detail opened for this title comes from that room.
        LibropiaStore.set(server.store().row("books", "BookKey", "B1004"), "LibraryBookLocationRoom", "E-CO Box");
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibBookDetailActivity d = detail("구운몽");
        d.findViewById(R.id.btnUnman).performClick();
        LibBookMuinActivity muin = follow(d, LibBookMuinActivity.class);
        Button apply = muin.findViewById(R.id.btnApply);
        // The apply button's label switching to the request text marks the screen as loaded.
        waitUntil(() -> "무인예약 신청".equals(apply.getText().toString()));
        assertTrue(screen(muin).contains("예약 도서는 3일 안에 찾아가세요."));

        apply.performClick();
        // Applying without a chosen machine is refused at once.
        assertEquals("수령할 무인 대출기를 선택하세요.", dialogText());
        muin.findViewById(R.id.btnLibs).performClick();
        pick("E-CO Box 1호기");
        apply.performClick();
        waitUntil(() -> "무인예약이 완료되었습니다.".equals(dialogText()));
        // After success the apply button is GONE.
        assertEquals(View.GONE, apply.getVisibility());

        d.findViewById(R.id.btnUnman).performClick();
        LibBookMuinActivity again = follow(d, LibBookMuinActivity.class);
        waitUntil(() -> "무인예약 신청".equals(((Button) again.findViewById(R.id.btnApply)).getText().toString()));
        again.findViewById(R.id.btnLibs).performClick();
        pick("E-CO Box 1호기");
        again.findViewById(R.id.btnApply).performClick();
        // Reserving the same book a second time is refused by the server.
        waitUntil(() -> "무인예약할 수 없는 자료입니다.".equals(dialogText()));
    }
}
