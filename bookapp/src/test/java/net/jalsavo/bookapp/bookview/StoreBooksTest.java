/*
 * Tests the server's books as the user reaches them. Before each test, the user logs in. open()
 * searches the store by keyword, takes the book free from its detail, and opens it as my books
 * does. It then waits for the view of the book's content type. Tests turn pages by tapping the
 * right side, read the toolbar's page label, and tap tagged views in the page for the exam and
 * recording books. Taps on the page's centre toggle the toolbar, so label reads come between two
 * such taps.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusAudioMark;
import net.jalsavo.papyrus.PapyrusAudioRecorderView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

/**
 * The server's books as the user reaches them: found by the store's search, taken free from the
 * detail, opened (as my books open them) in the view of their content type; each opens on its cover.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreBooksTest extends AppTestBase {
    /**
     * Each test needs a logged-in user before the store's search and free books.
     */
    @Before
    public void login() throws Exception {
        app.login();
    }

    /**
     * The search runs first so the book's detail is reachable. takeFreeBook returns the item that
     * openBookForItem opens, and started waits up to 5000 ms for the view class.
     */
    private <T extends Activity> T open(String keyword, String title, String item, Class<T> klass) throws Exception {
        type(app.screen(), "searchField", keyword);
        tap(app.screen(), "searchButton");
        app.main.openBookForItem(app.takeFreeBook(title, item), null, false);    // as my books' "open" does
        return AppDriver.started(app.main, klass, 5000);
    }

    /**
     * Reads the page label, looked up by its tag "pageNoLabel" in the toolbar.
     */
    private static String pageLabel(Activity c) {
        return AppDriver.<BKLabel>find(c.findViewById(R.id.toolbar), "pageNoLabel").getText();
    }

    /** The page after the cover: a tap on the page's right side, as the user turns. */
    private static void nextPage(Activity c) throws Exception {
        // Draws frames for 600 ms after the tap, so the page scroll reaches its end.
        tap(c.findViewById(R.id.bookView), 0.9f, 0.5f);
        TestBooks.frames(c.findViewById(R.id.bookView), 600);
    }

    @Test
    public void bookOpensOnItsCoverAndCountsThePagesAfterIt() throws Exception {
        BookViewController c = open("봄날", "봄날의 산책", "BK_0001", BookViewController.class);
        View bookView = c.findViewById(R.id.bookView);
        // The first centre tap shows the toolbar, whose label names the cover, not a page number.
        tap(bookView, 0.5f, 0.5f);
        assertEquals("표지", pageLabel(c));
        // Hides the toolbar, turns past the cover, and shows the toolbar again.
        tap(bookView, 0.5f, 0.5f);
        nextPage(c);
        tap(bookView, 0.5f, 0.5f);
        // The cover is not counted: the first page after it is 1 of 3, and 1/3 is 33%.
        assertEquals("1/3 - 33%", pageLabel(c));
    }

    @Test
    public void bookClosedWithBackEndsItsReading() throws Exception {
        BookViewController c = open("봄날", "봄날의 산책", "BK_0001", BookViewController.class);
        // back() ends the reading; the item must then have no book loaded.
        back(c);    // its reading ends (its timer stops) and the main view closes the book
        assertFalse(MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001").isBookLoaded());
    }

    @Test
    public void firstPageDialogTakesTheTapsUnderIt() throws Exception {
        BookViewController c = open("봄날", "봄날의 산책", "BK_0001", BookViewController.class);
        // The cover is the first page, so a tap on its left side asks for a page before it and
        // brings the dialog.
        tap(c.findViewById(R.id.bookView), 0.1f, 0.5f);    // the left side of the cover, the first page
        assertEquals("첫 페이지입니다.", dialogMessage());
        // The dialog is still up, so the turn does not reach the page; the same dialog stays.
        nextPage(c);    // lands on the dialog
        assertEquals("첫 페이지입니다.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        // After the dialog closes, the book still shows its cover.
        assertEquals("표지", pageLabel(c));
    }

    @Test
    public void storyOpensInTheStoryViewWithAPictureThumbnailForEachPageAndMarksThePageOnShow() throws Exception {
        StoryViewController story = open("별빛", "별빛 동화", "ST_0001", StoryViewController.class);
        assertTrue(shownTexts(story.findViewById(R.id.titleBar)).contains("별빛 동화"));
        tap(story.findViewById(R.id.bookView), 0.5f, 0.5f);
        PapyrusThumbnailsView thumbnails = story.findViewById(R.id.thumbnailsView);
        // The first three thumbnail cells hold pictures of the pages, not empty data.
        for (int i = 0; i < 3; i++) assertTrue(thumbnails.getTocDataForCellAtIndex(i) instanceof PapyrusImage);    // the cover's and chapters' words, not blank tiles
        tap(story.findViewById(R.id.bookView), 0.5f, 0.5f);
        nextPage(story);    // 1장
        tap(story.findViewById(R.id.bookView), 0.5f, 0.5f);
        assertEquals(1, ((PapyrusBookView) story.findViewById(R.id.bookView)).getCurrentPage());
        // Maps the location of the marked thumbnail back to a page index. That index must be 1,
        // the page now shown.
        assertEquals(1, story.getBook().getPageIndexForLocation(thumbnails.getLocationAtIndex(thumbnails.getCurrentPage())));    // the marked tile is 1장's
    }

    @Test
    public void webtoonOpensInTheWebtoonView() throws Exception {
        WebtoonViewController webtoon = open("세로", "세로 만화", "WT_0001", WebtoonViewController.class);
        tap(webtoon.findViewById(R.id.bookView), 0.5f, 0.5f);
        assertTrue(shownTexts(webtoon.findViewById(R.id.toolbar)).contains("표지"));
    }

    @Test
    public void examBookStartsAndScoresItsExam() throws Exception {
        BookViewController c = open("시험", "시험 문제집", "BK_0003", BookViewController.class);
        nextPage(c);
        View page = c.getWindow().getDecorView();
        // The exam page's views are found by tag in the window: examStart, then answer1, then
        // examScore. Each confirmation is accepted with its positive button.
        tap(page, "examStart");
        assertEquals("시험을 시작하시겠습니까?", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(600);
        assertEquals("시험이 시작되었습니다.", ShadowToast.getTextOfLatestToast());
        tap(page, "answer1");
        tap(page, "examScore");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(600);
        assertEquals("전체 점수\n10/10", dialogMessage());
    }

    @Test
    public void audioBookPlaysAndItsMarkHoldsTheTimePlayed() throws Exception {
        AudioBookViewController c = open("동화", "들려주는 동화", "AU_0001", AudioBookViewController.class);
        // Lets the audio play for about 1500 ms before the mark is taken.
        settle(1500);
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        tapOnScreen(find(c.findViewById(R.id.toolbar), "bookmarkButton"));
        View addView = c.getView().findViewWithTag("noteTextField").getRootView();
        tap(find(addView, "doneButton"));
        PapyrusAudioMark mark = (PapyrusAudioMark) c.getBook().getMarks().get(0);
        // The mark's time must be at least the 1500 ms played and less than the track's 20000 ms.
        assertTrue(String.valueOf(mark.getTime()), mark.getTime() >= 1500 && mark.getTime() < 20000);
        assertEquals(20000, mark.getDuration());    // the first track's 20 s
    }

    @Test
    public void recordingPageOpensTheRecorder() throws Exception {
        BookViewController c = open("소리", "소리 내어 읽기", "BK_0004", BookViewController.class);
        nextPage(c);
        // Taps the view tagged recordStart on the page after the cover. The recorder is then found
        // from its done button, as in RecordingTest.
        tap(c.getWindow().getDecorView(), "recordStart");
        View done = c.getWindow().getDecorView().findViewWithTag("doneButton");
        assertNotNull("no recorder shown", done);
        View recorder = done;
        while (!(recorder instanceof PapyrusAudioRecorderView)) recorder = (View) recorder.getParent();
        assertTrue(recorder.isShown());
    }
}
