package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Highlights and memos: a long press on a word of the page selects it, the selection menu makes a
 * highlight or a memo, which the page shows, and the marks view lists them. Text is measured by the real fonts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public org.junit.rules.TestName name = new org.junit.rules.TestName();

    private BookViewController c;
    private PapyrusBookView bookView;
    private View root;

    private void open() throws Exception {
        c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "HL_" + name.getMethodName(), "book",
                TestBooks.chapters("Spring morning walk in the park.")));
        bookView = c.findViewById(R.id.bookView);
        root = c.getWindow().getDecorView();
    }

    /** A long press on the first word of the chapter's paragraph (the second line of text on the page). */
    private void longPressFirstWordOfParagraph() throws Exception {
        List<Rect> rects = bookView.getBook().queryRectsForRange(new Range(0, 100), 0);
        Rect line = rects.get(rects.size() - 1);
        float x = line.x + 4, y = line.y + line.height / 2;
        long t = SystemClock.uptimeMillis();
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(1000);
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle(600);
    }

    /** A tap on the shown selection menu entry with the given tag. */
    private void tapMenu(String tag) throws Exception {
        TestBooks.frames(root, 200);
        tapOnScreen(find(root, tag));
    }

    /** The pixels of the page drawn in colour (neither the page's white nor the text's grey) in the line's band from x0 to x1. */
    private int colouredPixels(Rect line, float x0, float x1) {
        Bitmap bitmap = Bitmap.createBitmap(bookView.getWidth(), bookView.getHeight(), Bitmap.Config.ARGB_8888);
        bookView.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = (int) x0; x < (int) x1; x++) {
            for (int y = (int) line.y; y < (int) (line.y + line.height); y++) {
                n += Color.red(bitmap.getPixel(x, y)) - Color.blue(bitmap.getPixel(x, y)) > 60 ? 1 : 0;
            }
        }
        return n;
    }

    private List<String> marksShown() throws Exception {
        tap(bookView, 0.5f, 0.6f);
        tap(find(c.findViewById(R.id.toolbar), "marksButton"));
        return shownTexts(c.findViewById(R.id.marksView));
    }

    /** Writes the note into the shown memo view and closes it with its done button. */
    private void writeMemo(String text) throws Exception {
        View memo = find(root, "noteTextView").getRootView();
        ((TextView) find(memo, "noteTextView")).setText(text);
        tapMenu("closeButton");
        settle(600);
    }

    @Test
    public void highlightAndMemoShowInMarks() throws Exception {
        open();
        longPressFirstWordOfParagraph();
        tapMenu("highlightButton");
        assertEquals(1, c.getBook().getMarks().size());
        assertEquals(java.util.Arrays.asList("제거", "메모", "사전", "검색", "복사"), shownTexts(find(root, "highlightMenu")));
        TestBooks.closeLoginSuggestion();
        tapMenu("memoButton");
        writeMemo("first walk of the year");
        // The page shows the highlight's colour over the word and the memo's mark at the end of its line.
        List<Rect> rects = bookView.getBook().queryRectsForRange(new Range(0, 100), 0);
        Rect line = rects.get(rects.size() - 1);
        assertTrue(colouredPixels(line, line.x, line.x + 30) > 50);
        assertTrue(colouredPixels(line, bookView.getWidth() - 20, bookView.getWidth()) > 50);
        List<String> shown = marksShown();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("first walk of the year", "1 페이지")));
    }

    @Test
    public void emptyMemoDropsItsHighlight() throws Exception {
        open();
        longPressFirstWordOfParagraph();
        tapMenu("memoButton");
        assertEquals(1, c.getBook().getMarks().size());
        TestBooks.closeLoginSuggestion();
        // The book allows sharing: the memo view's share button shares the word, copied from the share view.
        tapMenu("shareButton");
        tapOnScreen(find((View) find(root, "copyCircle").getParent(), "copyButton"));    // the share view's
        settle(600);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("“Spring”\n\n- Kim,『HL_emptyMemoDropsItsHighlight title』에서", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        writeMemo("");
        assertEquals(0, c.getBook().getMarks().size());
        assertFalse(marksShown().contains("Spring"));
    }
}
