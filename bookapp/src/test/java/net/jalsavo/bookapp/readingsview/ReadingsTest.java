/*
 * Checks the reading-notes sub view in three ways. Sync is refused until the cloud login succeeds,
 * then runs and ends with a toast. A book is listed only after it has been opened in the reader.
 * The series comparator, reached by reflection, orders series by their books' titles.
 */
package net.jalsavo.bookapp.readingsview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Comparator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.bookview.BookViewController;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.storebase.ReadingsObjectView;
import net.jalsavo.storebase.SubViewController;

/** Reading notes: the books read are listed (also on notes shown before the reading); syncing asks for a login first; once logged in, the sync runs against the cloud and finishes. */
public class ReadingsTest extends AppTestBase {
    @Test
    public void syncNeedsLoginThenRuns() throws Exception {
        SubViewController readings = app.openSubView("readings");
        tap(readings.getView(), "sync");
        // Not logged in yet, so the tap yields the app's login-required dialog instead of a sync.
        assertEquals("로그인 후 이용할 수 있습니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Elsewhere, login returns null when no dialog message came up, which here means the
        // account was accepted.
        assertNull(login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        // Opened again after the cloud sub view took the screen, so the sync tap lands on the
        // readings view.
        readings = app.openSubView("readings");
        tap(readings.getView(), "sync");
        // Sync runs in the background against the cloud, so the toast is polled for up to 10 s,
        // not read once.
        assertTrue(waitFor(() -> "독서 노트의 동기화가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void readBookIsListed() throws Exception {
        app.login();
        MyBooksItem item = app.takeFreeBook("봄날의 산책", "BK_0001");
        SubViewController readings = app.openSubView("readings");    // shown before the reading, shown again after it
        assertFalse(shownTexts(findObject(readings.getView(), "readingList", View.class)).contains("봄날의 산책"));
        app.main.openBookForItem(item, null, false);    // as my books' "open" does
        // started waits up to 5 s for the reader activity, and back leaves it again; the book
        // counts as read only after this round trip.
        back(started(app.main, BookViewController.class, 5000));
        readings = app.openSubView("readings");
        assertTrue(shownTexts(findObject(readings.getView(), "readingList", View.class)).contains("봄날의 산책"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void seriesSortByTitleReadsTheRecentBooks() throws Exception {
        app.login();
        app.takeFreeBook("봄날의 산책", "BK_0001");
        tap(app.screen(), "detailBack");
        app.takeFreeBook("네모 만화", "CM_0001");
        ReadingHistory history = app.main.getReadingHistory();
        // Series histories are recorded directly, so both series show in the list without a reader
        // being opened.
        history.getSeriesHistoryForIdentifier("S_SPRING").recordItem("BK_0001");
        history.getSeriesHistoryForIdentifier("S_SQUARE").recordItem("CM_0001");
        ReadingsObjectView list = findObject(app.openSubView("readings").getView(), "readingList", ReadingsObjectView.class);
        CatalogSortRule rule = new CatalogSortRule();
        rule.sortKey = "title";
        rule.sortOrder = StoreCatalog.ShowcaseSortOrder.ASCENDING;
        // The comparator method is private, hence setAccessible before invoke.
        Method m = ReadingsObjectView.class.getDeclaredMethod("getComparatorForSeriesWithSortRule", CatalogSortRule.class);
        m.setAccessible(true);
        Comparator<String> byTitle = (Comparator<String>) m.invoke(list, rule);
        // In ascending title order "네모 만화" comes first: 네 (U+B124) is lower than 봄 (U+BD04).
        assertTrue(byTitle.compare("S_SQUARE", "S_SPRING") < 0);    // 네모 만화 before 봄날의 산책
    }
}
