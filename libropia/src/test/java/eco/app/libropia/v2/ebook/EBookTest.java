/*
 * Walks the e-book screens against the test server. Each test starts from the main screen, logged
 * in and focused, and follows taps into category, list, search and detail activities. The main
 * test loans a book, downloads it from the my-library shelf and expects the book app to be
 * launched on a .BXP file. Other tests cover a loan with no free copy, a search answered after a
 * newer one, a load with the server stopped, and an e-pub with no archive. The rows and cover
 * helpers build adapter views directly, because the lists may never be laid out.
 */
package eco.app.libropia.v2.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.wjopms.bookapp.BookApplication;

import java.io.File;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.ebook.category.EBookCategoryActivity;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.ebook.list.EBookListActivity;
import eco.app.libropia.v2.ebook.search.EBookSearchActivity;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.mylib.MyLibMainActivity;
import stubs.libropia.server.LibropiaStore;

/** E-books: main, category, list, search, detail, loan (refused without a free copy), download and opening in the book app. */
@RunWith(RobolectricTestRunner.class)
public class EBookTest extends LibJobBase {

    /**
     * Logs in at library 111001, then simulates the window focus and waits for the first load to
     * hide the progress.
     */
    private EBookMainActivity main() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        EBookMainActivity a = Robolectric.buildActivity(EBookMainActivity.class).setup().get();
        a.onWindowFocusChanged(true); // what the window does when it gets the focus
        waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return a;
    }

    /** The rows that the list's adapter makes (the list itself may not be laid out). */
    static String rows(ListView list) {
        // Each row comes from getView with no recycled view, so the text is built even when the
        // ListView has no children. With no adapter the result is the empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void mainDetailLoanDownloadOpen() throws Exception {
        EBookMainActivity a = main();
        ListView list = a.findViewById(R.id.listBook);
        // The adapter is set asynchronously, so the test waits until it exists and holds at least
        // one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(rows(list), rows(list).contains("하루 한 문장"));
        // The first row is the book expected above. A click at position 0 opens its detail.
        list.performItemClick(null, 0, 0);
        EBookDetailActivity d = follow(a, EBookDetailActivity.class);
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE && screen(d).contains("하루 한 문장"));
        d.findViewById(R.id.btnEbookLoan).performClick();
        assertEquals("하루 한 문장 전자책을 대출 하시겠습니까?", dialogText());
        okDialog();
        // The loan is confirmed, and the server's answer comes back as a dialog starting with the
        // success text.
        waitUntil(() -> dialogText().startsWith("대출 처리되었습니다."));

        // the loaned e-book in my library's e-book shelf: download, then open in the book app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        MyLibMainActivity my = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        GridView grid = my.findViewById(R.id.gridContent);
        // cover returns null until the shelf's adapter makes a cell for the loaned title, so the
        // wait covers that as well.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && cover(grid, "하루 한 문장") != null);
        // The first tap on a book that has not been downloaded asks whether to download it.
        cover(grid, "하루 한 문장").performClick();
        assertTrue(dialogText(), dialogText().contains("다운로드 받으시겠습니까?"));
        okDialog();
        waitUntil(() -> dialogText().startsWith("다운로드 되었습니다."));
        okDialog();
        // This gives the download's end time to store the file and update the shelf before the
        // second tap.
        settle(500);
        // Now that the book is downloaded, a tap launches the book app instead of asking again.
        cover(grid, "하루 한 문장").performClick();
        Intent open = shadowOf(my).getNextStartedActivity();
        assertEquals(BookApplication.BOOK_APP_ACTIVITY, open.getComponent().getClassName());
        File book = new File(open.getData().getPath());
        // The intent's data path points at the downloaded .BXP file, which must be larger than
        // 1000 bytes.
        assertTrue(book.getName().endsWith(".BXP") && book.length() > 1000);

        // a returned e-book's row that kept no file name: my library, opened again, drops it and keeps the other downloads
        EBookDBHelper downloads = new EBookDBHelper(ctx);
        downloads.openDataBase();
        // The inserted row has an empty file name, the case the next screen must drop without
        // touching the other downloads.
        downloads.insertEbookData("", null, "반납한 책", "리브로피아 중앙도서관", "EL0", "BOOK_JAM", 1, null, null, "E001", "9791100000011", "BXP");
        downloads.closeDataBase();
        // A fresh MyLibMainActivity reads the download table again when it is created.
        MyLibMainActivity again = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        GridView grid2 = again.findViewById(R.id.gridContent);
        waitUntil(() -> grid2.getAdapter() != null && cover(grid2, "하루 한 문장") != null);
        // The earlier file must survive the cleanup of the row without a name.
        assertTrue(book.exists());
    }

    @Test
    public void aLoanWithoutFreeCopiesIsRefused() throws Exception {
        EBookMainActivity a = main();
        ListView list = a.findViewById(R.id.listBook);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0); // 하루 한 문장: one copy, free while the detail loads
        EBookDetailActivity d = follow(a, EBookDetailActivity.class);
        waitUntil(() -> d.findViewById(R.id.layoutProgress).getVisibility() == View.GONE && screen(d).contains("하루 한 문장"));
        // After the detail has shown a free copy, another user's loan is added to the store. The
        // loan request then meets a book with no copy left.
        server.store().add("ebookLoans", LibropiaStore.obj("lent_key", "EL1", "id", "E005", "userId", "new@libropia.kr"));
        d.findViewById(R.id.btnEbookLoan).performClick();
        okDialog();
        // The refusal is the server's no-copies message, and the store must hold no reservation
        // made in place of the loan.
        waitUntil(() -> dialogText().equals("대출 가능한 권수가 없습니다."));
        assertEquals(0, server.store().rows("ebookReserves").size());
    }

    @Test
    public void categoryListAndSearch() throws Exception {
        EBookMainActivity a = main();
        ListView main = a.findViewById(R.id.listBook);
        waitUntil(() -> main.getAdapter() != null && main.getAdapter().getCount() > 0);
        a.findViewById(R.id.btnCategory).performClick();
        EBookCategoryActivity cat = follow(a, EBookCategoryActivity.class);
        ListView cats = cat.findViewById(R.id.listBook);
        waitUntil(() -> cats.getAdapter() != null && cats.getAdapter().getCount() > 0);
        assertTrue(rows(cats), rows(cats).contains("어린이"));
        // This is the row count before expanding, so the wait below can see sub-categories being
        // inserted.
        int top = cats.getAdapter().getCount();
        cats.performItemClick(null, 2, 2); // 어린이: opens its sub-categories under it
        waitUntil(() -> cats.getAdapter().getCount() > top);
        // Position 3 is the row just under the expanded category, which is its first sub-category.
        // Clicking it opens a list activity.
        cats.performItemClick(null, 3, 3);
        EBookListActivity list = follow(cat, EBookListActivity.class);
        ListView books = list.findViewById(R.id.listBook);
        waitUntil(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        // The list must hold that category's book and not a book from another category.
        assertTrue(rows(books), rows(books).contains("숲속의 작은 곰") && !rows(books).contains("데미안"));

        ((TextView) a.findViewById(R.id.editSearch)).setText("데미안");
        a.findViewById(R.id.btnSearch).performClick();
        EBookSearchActivity search = follow(a, EBookSearchActivity.class);
        ListView hits = search.findViewById(R.id.listBook);
        waitUntil(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0);
        assertTrue(rows(hits), rows(hits).contains("헤르만 헤세"));

        ((TextView) a.findViewById(R.id.editSearch)).setText(" ");
        // A search text of only a space counts as empty, so the prompt dialog appears and no
        // search activity starts.
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals("검색어를 입력하세요", dialogText());
    }

    @Test
    public void aNewSearchShowsOnlyItsOwnHits() throws Exception {
        EBookMainActivity a = main();
        // Background tasks wait on this executor until runAll, so both searches are queued before
        // either one answers.
        PausedExecutorService requests = new PausedExecutorService(); // the first search is still on its way
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ((TextView) a.findViewById(R.id.editSearch)).setText("데미안");
        a.findViewById(R.id.btnSearch).performClick();
        EBookSearchActivity search = follow(a, EBookSearchActivity.class);
        ((TextView) search.findViewById(R.id.editSearch)).setText("숲속");
        search.findViewById(R.id.btnSearch).performClick();
        // Both queued requests are released in order, so the answer to the first search arrives
        // while the second one is current.
        requests.runAll();
        ListView hits = search.findViewById(R.id.listBook);
        waitUntil(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0);
        // This extra wait lets a late answer to the older search reach the list if it were going
        // to.
        settle(300);
        // Only hits for the latest search text may be shown.
        assertTrue(rows(hits), rows(hits).contains("숲속의 작은 곰") && !rows(hits).contains("헤르만 헤세"));
    }

    @Test
    public void aFailedLoadHidesTheProgress() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // With the server stopped, every request fails, and the screen must show the communication
        // error.
        server.stop(); // no network
        EBookMainActivity a = Robolectric.buildActivity(EBookMainActivity.class).setup().get();
        a.onWindowFocusChanged(true);
        waitUntil(() -> screen(a).contains(ctx.getString(R.string.msg_can_not_communication)));
        settle(300);
        // Even on failure, the progress layout must end up GONE.
        assertEquals(View.GONE, a.findViewById(R.id.layoutProgress).getVisibility());
    }

    @Test
    public void anEpubWhoseArchiveIsMissingIsNotExtracted() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The method gets null for the archive, and its expected result is null rather than an
        // exception.
        assertNull(FileManager.unzipEpub(a, null, "book.epub", null, "uuid-1")); // no archive in the book's folder
    }

    /** The clickable cover of the grid cell whose texts name the title, as the adapter makes it. */
    private static View cover(GridView grid, String title) {
        // Cells are built from the adapter the same way rows does, with no recycled view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (texts(cell).contains(title)) {
                // The cover image is the part that reacts to taps, not the whole cell.
                return cell.findViewById(R.id.imageBook);
            }
        }
        // Returns null when no cell names the title, which lets callers poll until one does.
        return null;
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an AlertDialog.
     */
    private static void okDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
