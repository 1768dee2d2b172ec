/*
 * Tests the "record" action with a popup target. A book whose single line is styled with that
 * action is opened, and its line is tapped at the centre of its rect. The test then looks for the
 * recorder's done button in the window. It walks up from the button to the recorder view and
 * checks that the recorder is shown. Pressing done must save the recording and show the app's
 * dialog.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusAudioRecorderView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Recording: text styled with the "record" action (target popup) opens the recorder popup, which
 * records at once and saves the recording when done is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordActionOpensRecorderAndSaves() throws Exception {
        // The section has no heading, so the styled span is the first line of page 0. The
        // recording is saved under the filename the style gives.
        String body = "<style name=\"recordMe\" action=\"record\" target=\"popup\" filename=\"reading.wav\"/>\n"
                + "<section id=\"ch1\" toc=\"Read aloud\" title=\"Read aloud\">\n<p><span style=\"recordMe\">Record your reading</span></p>\n</section>\n";
        BookViewController c = TestBooks.open(BookViewController.class, TestBooks.write(tmp.getRoot(), "RC_T001", "book", body));
        PapyrusBookView bookView = c.findViewById(R.id.bookView);
        List<Rect> rects = bookView.getBook().queryRectsForRange(new Range(0, 100), 0);
        // The first rect of characters 0 to 100 on page 0 is the styled line.
        Rect line = rects.get(0);
        tapAt(bookView, line.x + line.width / 2, line.y + line.height / 2);
        // Searches the whole window by tag, since the popup may sit outside the book view.
        android.view.View done = c.getWindow().getDecorView().findViewWithTag("doneButton");
        assertNotNull("no recorder shown", done);
        android.view.View recorder = done;
        while (!(recorder instanceof PapyrusAudioRecorderView)) recorder = (android.view.View) recorder.getParent();
        assertTrue(recorder.isShown());
        ((PapyrusAudioRecorderView) recorder).doneButtonPressed(done);
        settle(600);
        // The save ends in this dialog, shown once the looper has run.
        assertEquals("녹음 파일을 저장하였습니다.", dialogMessage());
    }
}
