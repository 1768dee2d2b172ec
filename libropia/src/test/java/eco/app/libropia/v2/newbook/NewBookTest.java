/*
 * Checks the new-book screens against the stub server. A cover on the main screen leads to
 * NewBookListActivity, and that list's first row opens NewBookDetailActivity. The main search box
 * leads to the same list, filtered by keyword or by ISBN. openMain logs in and waits for the main
 * screen to load, and loaded waits for a list's load before its ListView is used. An empty keyword
 * must stop at a prompt dialog.
 */
package eco.app.libropia.v2.newbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.newbook.list.NewBookListActivity;

/** New books: the main screen's periods, the list of a period or of a keyword (or an ISBN), and a book's detail. */
@RunWith(RobolectricTestRunner.class)
public class NewBookTest extends LibJobBase {

    /**
     * Depth-first search for the first ImageView that carries a tag. Children are visited in
     * order, so the first tagged image in layout order wins. A null result means there is no such
     * image in the subtree.
     */
    private static ImageView firstCover(View v) {
        if (v instanceof ImageView && v.getTag() != null) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView c = firstCover(((ViewGroup) v).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    private NewBookMainActivity openMain() throws Exception {
        // Logs in with null as the third value, unlike the web search tests.
        loggedIn("reader@libropia.kr", "libropia1", null);
        NewBookMainActivity main = Robolectric.buildActivity(NewBookMainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return main;
    }

    /**
     * Finds the ListView, then waits on the activity's progress layout, so the list it returns
     * holds the finished load's rows.
     */
    private static ListView loaded(NewBookListActivity list) throws Exception {
        ListView lv = list.findViewById(R.id.listBook);
        waitUntil(() -> list.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return lv;
    }

    @Test
    public void periodListAndDetail() throws Exception {
        NewBookMainActivity main = openMain();
        // The first cover on the main screen opens a list screen, which must contain the book
        // asserted below.
        firstCover(main.findViewById(R.id.layoutBookInfo)).performClick();
        NewBookListActivity list = follow(main, NewBookListActivity.class);
        ListView lv = loaded(list);
        assertTrue(screen(list), texts(lv).contains("도시의 정원사"));

        // Opens the first row's detail, which must show the same title together with its author
        // text.
        lv.performItemClick(null, 0, 0);
        NewBookDetailActivity detail = follow(list, NewBookDetailActivity.class);
        waitUntil(() -> detail.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        String s = screen(detail);
        assertTrue(s, s.contains("도시의 정원사") && s.contains("나초록"));
    }

    @Test
    public void keywordSearchAndEmptyKeyword() throws Exception {
        NewBookMainActivity main = openMain();
        main.findViewById(R.id.btnSearch).performClick();
        // With the search box empty, the search button must only show the prompt.
        assertEquals("검색어를 입력하세요", dialogText());

        ((TextView) main.findViewById(R.id.editSearch)).setText("바닷가");
        main.findViewById(R.id.btnSearch).performClick();
        NewBookListActivity list = follow(main, NewBookListActivity.class);
        String s = texts(loaded(list));
        // A match plus the absence of another list's book shows the list was filtered and is not
        // the full list.
        assertTrue(s, s.contains("바닷가 작은 책방") && !s.contains("도시의 정원사"));

        // the ISBN field, picked from the option popup, compares the ISBN
        main.findViewById(R.id.btnOption).performClick();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "ISBN검색");
        ((TextView) main.findViewById(R.id.editSearch)).setText("9791100000127");
        main.findViewById(R.id.btnSearch).performClick();
        // Each search starts a new list screen, so follow is called again for the one this ISBN
        // search opens.
        s = texts(loaded(follow(main, NewBookListActivity.class)));
        assertTrue(s, s.contains("별을 세는 아이") && !s.contains("도시의 정원사"));
    }
}
