/*
 * Tests the book views chosen by content type: story, comic, webtoon, audio book, and the plain
 * book view with several objects in its pages. Each test writes a small .bxp book with
 * TestBooks.write, opens it through the main view and waits for the view it expects. Most tests
 * tap the page's centre to show the toolbar or thumbnails, then read labels, alphas or on-screen
 * rects. Some compile the book, find an object view, or check a marks list. Taps on the centre
 * toggle the bars, so tests that turn pages hide the bars first and show them again afterwards.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusThumbnailsViewCell;
import net.jalsavo.papyrus.basekit.BKLabel;

/**
 * The book views that the main view picks by the book's content type (story, comic, webtoon,
 * audio book), each opened from a .bxp book the way the main view opens a zipped book.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingViewsTest {
    /**
     * Each test writes its book into this folder; identifiers such as ST_T001 keep the books
     * apart.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two sections, each with page-break="before", so the book has two pages after the cover. The
     * cover is left out because book.bon says has-cover is "no".
     */
    private static final String TWO_CHAPTERS = TestBooks.chapters("Spring morning walk.", "The park was full of blossoms.");

    /**
     * Reads the toolbar's page label, looked up by its tag "pageNoLabel".
     */
    private static String pageLabel(View toolbar) {
        return AppDriver.<BKLabel>find(toolbar, "pageNoLabel").getText();
    }

    @Test
    public void storyShowsTitleAndThumbnailsOfItsPages() throws Exception {
        StoryViewController c = TestBooks.open(StoryViewController.class, TestBooks.write(tmp.getRoot(), "ST_T001", "story", TWO_CHAPTERS));
        assertTrue(shownTexts(c.findViewById(R.id.titleBar)).contains("ST_T001 title"));
        // A tap on the centre brings up the thumbnails; an alpha of 1 means they are fully shown.
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        View thumbnails = c.findViewById(R.id.thumbnailsView);
        assertEquals(1f, thumbnails.getAlpha(), 0f);
        // One visible cell for each of the two pages.
        assertEquals(2, count(thumbnails, PapyrusThumbnailsViewCell.class));
    }

    @Test
    public void comicTurnsPages() throws Exception {
        // 2 chapters give 2 pages, so page 1 reads "1/2 - 50%" and page 2 reads "2/2 - 100%".
        ComicViewController c = TestBooks.open(ComicViewController.class, TestBooks.write(tmp.getRoot(), "CM_T001", "comic", TWO_CHAPTERS));
        View bookView = c.findViewById(R.id.bookView);
        tap(bookView, 0.5f, 0.5f);
        View toolbar = c.findViewById(R.id.toolbar);
        assertEquals("1/2 - 50%", pageLabel(toolbar));
        // Checks only that the title colour is fully opaque.
        assertEquals(255, android.graphics.Color.alpha(AppDriver.<BKLabel>find(toolbar, "titleLabel").getTextColor()));    // the "Comic" theme's colour
        // The settings and bookmark buttons must not overlap where they sit on the screen.
        assertFalse(android.graphics.Rect.intersects(BookToolsTest.onScreen(find(toolbar, "settingsButton")), BookToolsTest.onScreen(find(toolbar, "bookmarkButton"))));
        // Hides the toolbar, turns the page with a tap on the right side, lets the scroll end,
        // then shows the toolbar again to read the label.
        tap(bookView, 0.5f, 0.5f);
        tap(bookView, 0.9f, 0.5f);
        TestBooks.frames(bookView, 600);
        tap(bookView, 0.5f, 0.5f);
        assertEquals("2/2 - 100%", pageLabel(toolbar));
    }

    @Test
    public void webtoonShowsItsPages() throws Exception {
        WebtoonViewController c = TestBooks.open(WebtoonViewController.class, TestBooks.write(tmp.getRoot(), "WT_T001", "webtoon", TWO_CHAPTERS));
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        View toolbar = c.findViewById(R.id.toolbar);
        assertEquals(1f, toolbar.getAlpha(), 0f);
        assertEquals("1/2 - 50%", pageLabel(toolbar));
    }

    @Test
    public void bookWithWebtoonOnAPageNotReadIsLeftWithoutError() throws Exception {
        // Four chapters, with a webtoon object added after the paragraph "The park", in the second
        // chapter.
        String body = TestBooks.chapters("Spring morning walk.", "The park", "was full", "of blossoms.")
                .replace("<p>The park</p>", "<p>The park</p>\n<object type=\"webtoon\" image-1=\"cut1.png\" width=\"100\" height=\"100\"/>");
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "WO_T001", "book", body));
        // Jumps to page index 3 without animation, skipping the page with the webtoon, which is
        // never shown.
        c.setCurrentPage(3, false);
        settle(600);
        // Opening and leaving that page unread must end on page 3 without an error.
        assertEquals(3, ((net.jalsavo.papyrus.PapyrusBookView) c.findViewById(R.id.bookView)).getCurrentPage());
    }

    @Test
    public void miniMapMarksThePlaceWithItsTitle() throws Exception {
        String body = TestBooks.chapters("<object type=\"minimap\" title=\"City Hall\" width=\"100\" height=\"100\"/>", "The park.");
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "MM_T001", "book", body));
        settle(600);
        // The map's place mark takes its title from the object's title attribute.
        assertEquals("City Hall", findObject2(c.findViewById(R.id.bookView), net.jalsavo.papyrus.PapyrusMiniMapView.class).getPlaceMark().title);
    }

    @Test
    public void webObjectLoadsItsPageWithThePagesFolderAsBase() throws Exception {
        String body = TestBooks.chapters("<object type=\"web\" filename=\"page.html\" width=\"200\" height=\"100\"/>", "The park.");
        // The extra name and text pair adds page.html to the zip, beside Texts/body.sbml.
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "WB_T001", "book", body, "page.html", "<img src=\"page.png\">"));
        settle(600);
        // Reads the base URL of the web view's last loadDataWithBaseURL call from its Robolectric
        // shadow.
        String base = org.robolectric.Shadows.shadowOf(findObject2(c.findViewById(R.id.bookView), android.webkit.WebView.class)).getLastLoadDataWithBaseURL().baseUrl;
        // The page's file must exist when resolved against the base, so relative sources such as
        // page.png resolve beside it.
        assertTrue(new java.io.File(java.net.URI.create(base).resolve("page.html")).exists());    // a relative path names a file beside the page
    }

    @Test
    public void pairedCheckBoxThatHidesWhenDisabledIsHidden() throws Exception {
        String body = TestBooks.chapters("<object type=\"checkbox\" hides-when-disabled=\"yes\" width=\"50\" height=\"50\"/>", "The park.");
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "CB_T001", "book", body));
        settle(600);
        net.jalsavo.papyrus.PapyrusCheckBox box = findObject2(c.findViewById(R.id.bookView), net.jalsavo.papyrus.PapyrusCheckBox.class);
        // Pairing the box, with hides-when-disabled set, must hide it.
        box.setPaired(true);
        assertTrue(box.isHidden());
    }

    @Test
    public void landscapeBookMeasuresItsLandscapePicture() throws Exception {
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "LS_T001", "book", "<sbml:image filename=\"pic.png\"/>\n"));
        net.jalsavo.papyrus.PapyrusBook book = c.getBook();
        // Writes the picture files into the book's Images folder after the book is open. The
        // loader is reset so it sees the new files.
        java.io.File images = new java.io.File(book.getResourcePath(), "Images");
        images.mkdirs();
        // Two files under the names the test uses: 100 by 100 and 40 by 40 pixels.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new java.io.File(images, "pic-uupu@u.png"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new java.io.File(images, "pic-uulu@u.png"));
        book.resetResourceLoader();
        // Compiles the book for landscape and takes its first page.
        net.jalsavo.papyrus.sbml.Page page = net.jalsavo.papyrus.PapyrusCompiler.compileBook(book, net.jalsavo.papyrus.PapyrusBook.Orientation.LANDSCAPE).getPageAt(0);
        float width = 0;
        // Keeps the width of the last ObjectBox on the page. With one image in the book, that box
        // is the picture.
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof net.jalsavo.papyrus.sbml.ObjectBox) width = page.getBoxAt(i).getRect().width;
        }
        // The landscape layout must measure the 40-pixel picture, within half a pixel, and not the
        // 100-pixel one.
        assertEquals(40f, width, 0.5f);
    }

    /**
     * One section that is both an episode and an audio track, with its audio file and a begin and
     * end time.
     */
    private static final String TRACK = "<section id=\"tr1\" toc=\"Track 1\" title=\"Track 1\" episode=\"ep1\" episode-title=\"Track 1\" audio-track=\"t1\""
            + " artist=\"Kim\" filename=\"track1.wav\" begin-time=\"0\" end-time=\"2\"><p>Once upon a time.</p></section>";

    @Test
    public void audioBookAddsAudioMark() throws Exception {
        AudioBookViewController c = TestBooks.open(AudioBookViewController.class, TestBooks.write(tmp.getRoot(), "AU_T001", "audio", TRACK));
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        View toolbar = c.findViewById(R.id.toolbar);
        assertTrue(shownTexts(toolbar).contains("Track 1"));
        assertEquals(255, android.graphics.Color.alpha(AppDriver.<BKLabel>find(toolbar, "titleLabel").getTextColor()));    // the "Audio" theme's colour
        // The audio bar's rate button must not overlap the toolbar on the screen.
        assertFalse(android.graphics.Rect.intersects(BookToolsTest.onScreen(find(c.findViewById(R.id.audioBar), "rateButton")), BookToolsTest.onScreen(toolbar)));
        // Taps the button at its place on the screen, as the user would, rather than calling its
        // click.
        tapOnScreen(find(toolbar, "bookmarkButton"));    // where the user sees it
        // The add-mark view is found by its note field's tag; its root view holds the done button.
        View addView = c.getView().findViewWithTag("noteTextField").getRootView();
        android.widget.TextView note = find(addView, "noteTextField");
        note.setText("the rabbit");
        tap(find(addView, "doneButton"));
        // Done adds the note as the book's one mark, which the marks list shows below.
        assertEquals(1, c.getBook().getMarks().size());
        tap(c.findViewById(R.id.bookView), 0.5f, 0.5f);
        tap(find(toolbar, "marksButton"));
        assertTrue(shownTexts(c.findViewById(android.R.id.content)).contains("the rabbit"));
    }

    @Test
    public void audioBookIsLeftWithBack() throws Exception {
        AudioBookViewController c = TestBooks.open(AudioBookViewController.class, TestBooks.write(tmp.getRoot(), "AU_T002", "audio", TRACK));
        // The audio marks were never opened, so back must finish the view at once.
        c.onBackPressed();    // the audio marks, never opened, are not in the way
        settle(800);
        assertTrue(c.isFinishing());
    }

    /**
     * Counts v and its descendants that are instances of type and have VISIBLE visibility. Only
     * each view's own visibility is read, so a visible cell inside a hidden parent still counts.
     */
    private static int count(View v, Class<?> type) {
        int n = type.isInstance(v) && v.getVisibility() == View.VISIBLE ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        return n;
    }
}
