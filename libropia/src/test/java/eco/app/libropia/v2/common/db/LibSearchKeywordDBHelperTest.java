/*
 * Drives the search-keyword history table on a Robolectric application. It adds keywords with
 * timestamps, reads the list back, then deletes one keyword and finally all of them.
 */
package eco.app.libropia.v2.common.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;

@RunWith(RobolectricTestRunner.class)
public class LibSearchKeywordDBHelperTest {

    @Test
    public void keywordHistoryKeepsOneRowPerKeywordNewestFirstAndDeletes() {
        LibSearchKeywordDBHelper db = new LibSearchKeywordDBHelper(RuntimeEnvironment.getApplication());
        db.updateKeyword("harry potter", "2026-01-02 10:00:00.0");
        db.updateKeyword("tolkien", "2026-03-04 10:00:00.0");
        // This keyword differs from the first one only by a space. The list ending with two rows
        // shows that it replaces the first entry instead of adding a third.
        db.updateKeyword("harrypotter", "2026-05-06 10:00:00.0");

        ArrayList<LibBookSearchKeywordVO> list = db.getKeywordList();
        assertEquals(2, list.size());
        assertEquals("harrypotter", list.get(0).getKeyword());
        // The date text keeps only the month-day part of the stored timestamp.
        assertEquals("05-06", list.get(0).getDateText());
        assertEquals("tolkien", list.get(1).getKeyword());

        // Rows are removed by keyword text, and removeAllData empties the table.
        db.removeData("tolkien");
        assertEquals(1, db.getKeywordList().size());
        db.removeAllData();
        assertEquals(0, db.getKeywordList().size());
    }
}
