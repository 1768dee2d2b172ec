/*
 * Tests the exam, score and reset actions that styled text in a page fires. Each test writes a
 * small book into its own temporary folder and opens it in the book view. It then taps a line of
 * the first page, found from the rects the book gives for its first characters. It checks the
 * prompt, dialog, toast, bar or editability that follows. The reset tests build their own book,
 * with one object that is not editable.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Exams in a page: text styled with the "exam" action starts the exam of the section that the
 * action names, after the app's prompt; a "score" action outside a running exam says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamTest {
    /**
     * Gives each test a fresh folder, so the books written by one test never meet those of
     * another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Supplies the running test's method name, which makes each book's identifier unique, as in
     * EX_examStartsFromItsActionInThePage.
     */
    @Rule public org.junit.rules.TestName name = new org.junit.rules.TestName();

    private static final String EXAM = "<style name=\"startExam\" action=\"exam\" section=\"ex1\"/>\n"
            + "<style name=\"scoreExam\" action=\"score\" section=\"ex1\"/>\n"
            + "<section id=\"ch1\" toc=\"Quiz\" title=\"Quiz\" exam=\"ex1\">\n"
            + "<p><span style=\"startExam\">Start the exam</span></p>\n"
            + "<p><span style=\"scoreExam\">Score the exam</span></p>\n"
            + "</section>\n";

    /**
     * Set by open() or by a test that builds its own book; every test sets both before tapping.
     */
    private BookViewController c;
    private PapyrusBookView bookView;

    private void open() throws Exception {
        c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "EX_" + name.getMethodName(), "book", EXAM));
        bookView = c.findViewById(R.id.bookView);
    }

    /** A tap on the given line of text of the first page (0: start, 1: score). */
    private void tapLine(int index) throws Exception {
        // Asks for the rects of characters 0 to 100 on page 0. The index picks a line on the
        // assumption that each short paragraph gives one rect.
        List<Rect> rects = bookView.getBook().queryRectsForRange(new Range(0, 100), 0);
        Rect line = rects.get(index);
        // Taps the centre of the line's rect, so the tap falls on the styled span and not between
        // lines.
        tapAt(bookView, line.x + line.width / 2, line.y + line.height / 2);
    }

    @Test
    public void examStartsFromItsActionInThePage() throws Exception {
        open();
        tapLine(0);
        // The exam starts only after the prompt's positive button, so the test checks the prompt
        // first.
        assertEquals("시험을 시작하시겠습니까?", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the start before the toast and the exam bar are checked.
        settle(600);
        assertEquals("시험이 시작되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, c.findViewById(R.id.examBar).getVisibility());
    }

    @Test
    public void resetLeavesATextThatIsNotEditableLocked() throws Exception {
        // The reset action names the text object "note", which the book marks as not editable.
        c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "EX_" + name.getMethodName(), "book",
                "<style name=\"resetNote\" action=\"reset\" object=\"note\"/>\n<p><span style=\"resetNote\">Reset the note</span></p>\n"
                + "<object type=\"text\" id=\"note\" text=\"Given\" editable=\"no\" width=\"200\" height=\"40\"/>\n"));
        bookView = c.findViewById(R.id.bookView);
        tapLine(0);
        // The reset must not make the text editable, though it brings back the object's text.
        assertFalse(findObject2(bookView, net.jalsavo.papyrus.PapyrusTextView.class).isEditable());
    }

    @Test
    public void resetLeavesATextFieldThatIsNotEditableLocked() throws Exception {
        // Same as the text case, but with a text field named "name".
        c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "EX_" + name.getMethodName(), "book",
                "<style name=\"resetName\" action=\"reset\" object=\"name\"/>\n<p><span style=\"resetName\">Reset the name</span></p>\n"
                + "<object type=\"textfield\" id=\"name\" text=\"Kim\" editable=\"no\" width=\"200\" height=\"40\"/>\n"));
        bookView = c.findViewById(R.id.bookView);
        tapLine(0);
        assertFalse(findObject2(bookView, net.jalsavo.papyrus.PapyrusTextField.class).isEditable());
    }

    @Test
    public void scoreOutsideAnExamSaysSo() throws Exception {
        open();
        tapLine(1);
        // Nothing has started an exam, so the score action shows this dialog in place of a score.
        assertEquals("진행 중인 시험이 아닙니다.", dialogMessage());
    }
}
