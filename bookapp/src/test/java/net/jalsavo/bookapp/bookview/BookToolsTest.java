/*
 * Each test writes a three-chapter book into a fresh temporary folder, opens it with a
 * BookViewController, shows the toolbar with a tap on the page, and then works the reading tools
 * from the toolbar or title bar. open() must run first, because the controller and its root view
 * stay null until it does. Results are checked through the texts shown in each tool's view, the
 * page label, the dialog message, the bookmark count and the page theme.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.basekit.BKLabel;

/**
 * The reading tools of the book view, on a .bxp book of three chapters opened the way the main view
 * opens a zipped book: contents, bookmarks, search in the book and the reading settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BookToolsTest {
    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so no book file
     * carries over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Supplies the running test's method name, which open() puts into the book's file name, so
     * each test writes a book of its own such as BK_bookmarkShowsInMarks.
     */
    @Rule public org.junit.rules.TestName name = new org.junit.rules.TestName();

    private BookViewController c;
    private View root;

    /**
     * Writes the three chapter texts as a book under the temporary folder and opens it the way the
     * main view opens a zipped book, storing the controller and its window's decor view.
     */
    private void open() throws Exception {
        c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "BK_" + name.getMethodName(), "book",
                TestBooks.chapters("Spring morning walk.", "The park was full of blossoms.", "Evening lights came on.")));
        root = c.getWindow().getDecorView();
    }

    /** A tap in the middle zone of the page shows the title bar and the toolbar. */
    private void showToolbar() throws Exception {
        tap(c.findViewById(R.id.bookView), 0.4f, 0.4f);
    }

    /**
     * The label reads current page, total pages and percent: on the first of three pages it reads
     * 1/3 - 33%, the percent being 100/3 cut to a whole number.
     */
    private String pageLabel() {
        return AppDriver.<BKLabel>find(c.findViewById(R.id.toolbar), "pageNoLabel").getText();
    }

    @Test
    public void contentsListChaptersAndJumps() throws Exception {
        open();
        showToolbar();
        assertEquals("1/3 - 33%", pageLabel());
        tap(find(c.findViewById(R.id.toolbar), "contentsButton"));
        List<String> shown = shownTexts(c.findViewById(R.id.contentsView));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3")));

        // Jumping to a chapter hides the contents view by setting its alpha to 0, so the toolbar
        // must be shown again before the label reads 3/3 - 100%.
        tapOnScreen(findLabel(c.findViewById(R.id.contentsView), "Chapter 3"));
        assertEquals(0f, c.findViewById(R.id.contentsView).getAlpha(), 0f);
        showToolbar();
        assertEquals("3/3 - 100%", pageLabel());
    }

    @Test
    public void pageLabelShowsWholeAboveTheButtons() throws Exception {
        open();
        showToolbar();
        View toolbar = c.findViewById(R.id.toolbar);
        android.graphics.Rect label = onScreen(find(toolbar, "pageNoLabel"));
        assertTrue(label.toShortString(), onScreen(find(toolbar, "pageInfoView")).contains(label));    // its strip clips it
        // The label must not overlap the slider or the button group, or part of it would be
        // covered.
        assertFalse(android.graphics.Rect.intersects(label, onScreen(find(toolbar, "pageSlider"))));
        assertFalse(android.graphics.Rect.intersects(label, onScreen(find(toolbar, "buttonGroup"))));
    }

    /**
     * Takes the view's position on screen and adds its size: a view at (10, 20) that is 100 by 30
     * gives Rect(10, 20, 110, 50).
     */
    static android.graphics.Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void bookmarkShowsInMarks() throws Exception {
        open();
        showToolbar();
        tapOnScreen(find(c.findViewById(R.id.toolbar), "bookmarkButton"));    // where the user sees it (no button over it)
        assertEquals(1, c.getBook().getMarks().size());
        TestBooks.closeLoginSuggestion();
        showToolbar();
        tap(find(c.findViewById(R.id.toolbar), "marksButton"));
        List<String> shown = shownTexts(c.findViewById(R.id.marksView));
        assertTrue(shown.toString(), shown.contains("1 페이지"));
    }

    @Test
    public void searchFindsTextAndSaysWhenNothingFound() throws Exception {
        open();
        showToolbar();
        tap(find(c.findViewById(R.id.titleBar), "searchButton"));
        View searchView = c.findViewById(R.id.searchView);
        EditText field = find(searchView, "keywordField");
        field.setText("park");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Gives the search time to finish before the result list is read.
        settle(600);
        String shown = shownTexts(find(searchView, "resultList")).toString();
        assertTrue(shown, shown.contains("The park was full of blossoms."));
        assertTrue(shown, shown.contains("1 페이지"));

        // No chapter contains this word, so the search reports no results in a dialog instead of
        // the list.
        field.setText("zebra");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(600);
        assertEquals("검색 결과가 없습니다.", dialogMessage());
    }

    @Test
    public void settingsChangeThemeOfPages() throws Exception {
        open();
        showToolbar();
        tap(find(c.findViewById(R.id.toolbar), "settingsButton"));
        View settings = c.findViewById(R.id.settingsView);
        assertTrue(shownTexts(settings).contains("설정"));
        tap(find(settings, "sepiaButton"));
        PapyrusBookView bookView = c.findViewById(R.id.bookView);
        assertEquals(PapyrusBookView.PapyrusBookViewTheme.SEPIA, bookView.getTheme());
        // Besides the theme value, sepia paints the content view's background with this colour, as
        // a ColorDrawable.
        assertEquals(0xFFF4ECD8, ((ColorDrawable) bookView.getContentView().getBackground()).getColor());
    }
}
