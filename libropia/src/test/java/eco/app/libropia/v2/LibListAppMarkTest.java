package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;

/** App marks (call numbers sent from a book's detail), listed from the library home's icon and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LibListAppMarkTest extends LibJobBase {

    @Test
    public void appMarksListAndDelete() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // what the book detail sends when the user keeps a call number
        assertEquals("Y", LibropiaData.getSimpleJsonResult(ctx.getString(R.string.url_libropia_web)
                + "serviceName=MB_25_04_01_SERVICE&userId=" + LibropiaUtil.getUserId(ctx, true, true)
                + "&encryptFromId=Y&libCode=111001&bookTitle=" + LibropiaUtil.getEncodedStr("데미안")
                + "&callNo=" + LibropiaUtil.getEncodedStr("853-헤53ㄷ") + "&deviceType=003").getResultCode());

        LibListAppMarkActivity marks = openIcon(home(), "앱마크", LibListAppMarkActivity.class);
        ListView rows = marks.findViewById(R.id.listBook);
        waitUntil(() -> rows.getAdapter() != null && screen(marks).contains("853-헤53ㄷ"));
        assertTrue(screen(marks).contains("1 건이 검색 되었습니다."));

        marks.findViewById(R.id.btnDelete).performClick();
        waitUntil(() -> "삭제 완료 되었습니다.".equals(dialogText()));
        waitUntil(() -> screen(marks).contains("앱마크 내역이 없습니다."));
        assertEquals(0, rows.getFooterViewsCount()); // the empty list is all there is: no "불러오는 중…" row
    }

    @Test
    public void aSecondPageOfAppMarksComesBelowTheFirst() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        for (int i = 1; i <= 101; i++) { // one more than a page (pageCount=100)
            assertEquals("Y", LibropiaData.getSimpleJsonResult(ctx.getString(R.string.url_libropia_web)
                    + "serviceName=MB_25_04_01_SERVICE&userId=" + LibropiaUtil.getUserId(ctx, true, true)
                    + "&encryptFromId=Y&libCode=111001&bookTitle=" + LibropiaUtil.getEncodedStr("데미안")
                    + "&callNo=" + String.format("853-%03d", i) + "&deviceType=003").getResultCode());
        }

        LibListAppMarkActivity marks = openIcon(home(), "앱마크", LibListAppMarkActivity.class);
        ListView rows = marks.findViewById(R.id.listBook);
        waitUntil(() -> rows.getAdapter() != null && screen(marks).contains("101 건이 검색 되었습니다."));
        rows.setSelection(99); // the first page's last row on show fetches the second page
        waitUntil(() -> rows.getFooterViewsCount() == 0);
        assertEquals(101, rows.getCount());
        rows.setSelection(100);
        waitUntil(() -> screen(marks).contains("853-001")); // the oldest, alone on the second page
        rows.setSelection(0);
        waitUntil(() -> screen(marks).contains("853-101")); // the first page's rows are still there
    }
}
