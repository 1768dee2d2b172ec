/*
 * Walks a member with no libraries from login through the library search to adding a library,
 * using the base class's logged-in state and its helpers, which follow each started activity and
 * read the dialog on show. The home opens the map screen by itself. Its search refuses an empty
 * field, and a keyword lists one hit. Tapping the hit and confirming stores the library in the
 * local list, and a second tap is refused as a duplicate.
 */
package eco.app.libropia.v2.lib.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.LibMainActivity;

/** Library search and add: the home of a member without libraries opens the search; a found library is added. */
@RunWith(RobolectricTestRunner.class)
public class LibAddTest extends LibJobBase {

    @Test
    public void searchAndAddLibrary() throws Exception {
        loggedIn("new@libropia.kr", "libropia2", null);
        LibMainActivity home = home().get();
        // With null as the library code, loggedIn chooses no library, and the home starts the map
        // search itself; follow fails if any other screen was started instead.
        LibCountryMapActivity map = follow(home, LibCountryMapActivity.class);

        map.findViewById(R.id.btnSearch).performClick(); // nothing typed
        assertEquals("검색어를 입력하세요.", dialogText());

        ((EditText) map.findViewById(R.id.editSearch)).setText("바다");
        map.findViewById(R.id.btnSearch).performClick();
        LibSearchListActivity list = follow(map, LibSearchListActivity.class);
        ListView libs = list.findViewById(R.id.libListView);
        // The list is filled by a background fetch, so the count is read only once the adapter
        // holds at least one row.
        waitUntil(() -> libs.getAdapter() != null && libs.getAdapter().getCount() > 0);
        assertEquals(1, libs.getAdapter().getCount());
        assertTrue(screen(list).contains("바다마을 작은도서관"));

        libs.performItemClick(libs.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "추가 되었습니다.".equals(dialogText()));
        // The add writes to the local library list, so exactly one row under the added code shows
        // it was stored once.
        assertEquals(1, new LibManageListDBHelper(ctx).getLibCount("222001"));

        libs.performItemClick(libs.getChildAt(0), 0, 0); // the same library again
        assertEquals("이미 추가된 도서관 입니다.", dialogText());
    }
}
