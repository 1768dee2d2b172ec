/*
 * Drives the wish-book flow end to end against the stub server: a keyword search in
 * WebSearchActivity, a hit's detail, the request form with a library picked from a popup, and then
 * the request list, where the request is cancelled. Each screen is reached with follow from the
 * screen before it. Each step waits for that screen's layoutProgress to be GONE before the next
 * step reads its views. Both tests share search, which logs in first, so every screen runs for a
 * member.
 */
package eco.app.libropia.v2.mylib.websearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.lib.LibJobBase;

/** Web book search, the purchase (wish book) request made from a hit, and the request's state. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest extends LibJobBase {

    /**
     * Logs in before the activity is built, so the search and everything it opens run for this
     * member.
     */
    private WebSearchActivity search(String keyword) throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        Intent i = new Intent(ctx, WebSearchActivity.class).putExtra("title", "희망도서 신청"); // as LibMainEvent opens it
        WebSearchActivity a = Robolectric.buildActivity(WebSearchActivity.class, i).setup().get();
        ((TextView) a.findViewById(R.id.editSearch)).setText(keyword);
        a.findViewById(R.id.btnSearch).performClick();
        // Returns only after the progress layout is gone, so callers read the results, or the
        // empty message, of the finished search.
        waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Presses OK on the latest dialog, so an AlertDialog must be the newest one shown when this is
     * called.
     */
    private static void okDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchRequestAndState() throws Exception {
        WebSearchActivity a = search("하루");
        ListView list = a.findViewById(R.id.listBook);
        // Rows arrive after the search returns, so the test waits for children before it reads
        // their texts.
        waitUntil(() -> list.getChildCount() > 0);
        assertTrue(texts(list), texts(list).contains("하루 한 문장"));
        // Opens the first row; with a null view and a zero id, performItemClick still reaches the
        // list's item listener.
        list.performItemClick(null, 0, 0);

        WebSearchDetailActivity detail = follow(a, WebSearchDetailActivity.class);
        waitUntil(() -> detail.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertTrue(screen(detail), screen(detail).contains("문하루"));
        detail.findViewById(R.id.btnApplyWish).performClick();

        WebSearchApplyActivity apply = follow(detail, WebSearchApplyActivity.class);
        waitUntil(() -> apply.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        apply.findViewById(R.id.btnSelectLib).performClick(); // the library popup: row 0 is the prompt
        // In the popup's first row group, child 0 is the prompt, so child 1 is the first real
        // library; its name must then show on the button.
        ViewGroup popup = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("리브로피아 중앙도서관", ((TextView) apply.findViewById(R.id.btnSelectLib)).getText().toString());
        okDialog(); // the library's wish book guide
        waitUntil(() -> apply.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);

        // Pressing apply with an empty opinion must stop at a prompt dialog, which is why the text
        // is typed only after this check.
        apply.findViewById(R.id.btnApply).performClick();
        assertEquals("신청 의견을 입력하세요.", dialogText());
        okDialog();
        ((TextView) apply.findViewById(R.id.editContent)).setText("매일 쓰기 연습에 필요합니다");
        apply.findViewById(R.id.btnApply).performClick();
        // The request goes to the server, so the test waits for its success message instead of
        // reading it at once.
        waitUntil(() -> dialogText().contains("신청 되었습니다."));

        // the state, as the library home's menu opens it
        Intent i = new Intent(ctx, WebSearchStateActivity.class).putExtra("libName", "리브로피아 중앙도서관");
        WebSearchStateActivity state = Robolectric.buildActivity(WebSearchStateActivity.class, i).setup().get();
        ListView sl = state.findViewById(R.id.listBook);
        waitUntil(() -> sl.getChildCount() > 0);
        // The request just made must be listed with the pending state text.
        assertTrue(texts(sl), texts(sl).contains("하루 한 문장") && texts(sl).contains("신청중"));

        // cancelling the request changes its state on the server
        View row = null;
        // Scans the visible rows for the requested title; if several rows match, the last one is
        // kept.
        for (int k = 0; k < sl.getChildCount(); k++) {
            if (texts(sl.getChildAt(k)).contains("하루 한 문장")) {
                row = sl.getChildAt(k);
            }
        }
        // Cancelling takes two dialogs in order: a confirmation and then the server's reply, and
        // each needs OK.
        row.findViewById(R.id.btnCancel).performClick();
        assertEquals("희망도서신청을 취소 하시겠습니까?", dialogText());
        okDialog();
        waitUntil(() -> dialogText().contains("취소"));
        okDialog();
        // The row is redrawn from the server's answer, so the test waits until its state reads
        // cancelled with the reason link.
        waitUntil(() -> texts(sl).contains("취소\n[취소사유보기]"));
    }

    @Test
    public void noHitShowsServerMessage() throws Exception {
        // The server has no hit for this title, so the screen must show the server's no-result
        // text instead of an empty list.
        WebSearchActivity a = search("없는책제목");
        assertTrue(screen(a), screen(a).contains("검색 결과가 없습니다."));
    }
}
