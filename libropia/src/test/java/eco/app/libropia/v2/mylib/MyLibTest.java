/*
 * Exercises the personal library screen against the stub server. The first test adds a shelf and
 * opens the shelf-book add screen the way the book detail does. It files a book into the new shelf
 * as being read, then changes its state and stars and reopens the change screen to see that the
 * server kept them. The second test deletes a shelf by long press and checks that the default
 * shelf gives no prompt. The helpers find adapter rows by text, click popup rows, confirm dialogs
 * and pass results between screens by hand.
 */
package eco.app.libropia.v2.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.MyLibShelfBookModifyActivity;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.mylib.add.MyLibShelfAddActivity;
import eco.app.libropia.v2.mylib.add.MyLibShelfBookAddActivity;

/** My library: shelves, adding a shelf, adding a book to it and changing the book's state and stars. */
@RunWith(RobolectricTestRunner.class)
public class MyLibTest extends LibJobBase {

    /**
     * Returns the index of the first adapter row whose view texts contain the text, or -1 when
     * there is no adapter or no match. Each row view is built fresh through getView, so it
     * reflects the adapter's data, not what is on screen. Callers that test > 0 treat a match at
     * index 0 as not found.
     */
    private static int row(AdapterView<?> list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike MemberLoginTest.press, this does not idle the main looper, so callers settle or wait
     * when the handler's effect matters.
     */
    private static void okDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the popup row (QuickAction) whose text is the given one. */
    private static void pick(String text) {
        // The popup's content view holds the row container as its first child, and each of that
        // container's children is read as a TextView.
        ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < track.getChildCount(); i++) {
            if (((TextView) track.getChildAt(i)).getText().toString().equals(text)) {
                track.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no row's text matches exactly.
        throw new AssertionError("no popup row " + text);
    }

    /** Passes the result of a screen started for a result back, as Android does when it finishes. */
    private static void back(Activity from, Activity to, Intent started) {
        // The screen must already be finishing, or there is no result to pass.
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    @Test
    public void shelvesBooksAndState() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // External storage is marked mounted before the main screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyLibMainActivity my = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        ListView menu = my.findViewById(R.id.listLib);
        // Waits until the shelf list has loaded this shelf at a position past the first row.
        waitUntil(() -> row(menu, "고전 읽기") > 0);

        // a new shelf
        my.findViewById(R.id.btnShelfAdd).performClick();
        // Kept for back, which returns the add screen's result with this intent.
        Intent started = shadowOf(my).peekNextStartedActivity();
        MyLibShelfAddActivity add = follow(my, MyLibShelfAddActivity.class);
        add.findViewById(R.id.btnConfirm).performClick();
        assertEquals("추가할 서재명을 입력하세요", dialogText());
        // The empty-name refusal is closed before the name is typed.
        okDialog();
        ((TextView) add.findViewById(R.id.editName)).setText("여행 책");
        add.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> dialogText().equals("서재가 추가 되었습니다."));
        okDialog();
        // A short settle lets the confirmed dialog's handler run before back requires the add
        // screen to be finishing.
        settle(50);
        back(my, add, started);
        waitUntil(() -> row(menu, "여행 책") > 0);

        // a book into it, as the book detail's "add to shelf" opens the screen
        BookDetailEvent.goToBookAddShelf(my, "0", "111001", "9791100000011", null, null, "도서관자료");
        MyLibShelfBookAddActivity bookAdd = follow(my, MyLibShelfBookAddActivity.class);
        // The add screen is used only after its progress layout is gone.
        waitUntil(() -> bookAdd.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        // btnBook opens the popup of shelves; the new shelf is picked, the reading state is set
        // and the book is added.
        bookAdd.findViewById(R.id.btnBook).performClick();
        pick("여행 책");
        bookAdd.findViewById(R.id.imageReading).performClick();
        bookAdd.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> dialogText().equals("추가 되었습니다."));
        okDialog();

        // the shelf shows it; in edit mode the book opens the change screen
        menu.performItemClick(null, row(menu, "여행 책"), 0);
        GridView grid = my.findViewById(R.id.gridContent);
        // Uses >= 0 because a grid cell at index 0 is a valid match.
        waitUntil(() -> row(grid, "어린 왕자") >= 0);
        ImageView state = grid.getAdapter().getView(row(grid, "어린 왕자"), null, grid).findViewById(R.id.imageState);
        assertTrue(state.getBackground() != null && state.getDrawable() == null); // the state shows, nothing over it
        my.findViewById(R.id.btnEdit).performClick();
        // With edit mode on, the tap goes to the book image of a freshly built cell view and asks
        // whether to edit or delete.
        grid.getAdapter().getView(row(grid, "어린 왕자"), null, grid).findViewById(R.id.imageBook).performClick();
        assertEquals("어린 왕자 도서를 편집 또는 삭제를 하시겠습니까?", dialogText());
        okDialog();
        settle(50);
        MyLibShelfBookModifyActivity modify = follow(my, MyLibShelfBookModifyActivity.class);
        RatingBar stars = modify.findViewById(R.id.bookStarPointUser);
        waitUntil(() -> modify.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        // The change screen opens with the reading state chosen when the book was added.
        assertTrue(modify.findViewById(R.id.imageReading).isSelected());
        stars.setRating(4);
        // Changes the book to the read state and 4 stars, then saves both with one button.
        modify.findViewById(R.id.imageRead).performClick();
        modify.findViewById(R.id.btnChangeState).performClick();
        waitUntil(() -> dialogText().equals("변경 되었습니다."));

        // the server keeps it: the screen opened again shows the new state
        MyLibShelfBookModifyActivity reopened = Robolectric.buildActivity(MyLibShelfBookModifyActivity.class, modify.getIntent()).setup().get();
        // A second screen built from the same intent loads the book again from the server.
        waitUntil(() -> reopened.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertTrue(reopened.findViewById(R.id.imageRead).isSelected());
        // The rating is a float, so it is compared within 0.01.
        assertEquals(4f, ((RatingBar) reopened.findViewById(R.id.bookStarPointUser)).getRating(), 0.01);
    }

    @Test
    public void deleteShelfByLongPress() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        MyLibMainActivity my = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        ListView menu = my.findViewById(R.id.listLib);
        waitUntil(() -> row(menu, "고전 읽기") > 0);
        my.findViewById(R.id.btnSlide).performClick();
        settle(300);
        // findText returns the view holding the text; walking up the parents to the list's direct
        // child gives the whole row.
        View row = findText(menu, "고전 읽기");
        while (row.getParent() != menu) {
            row = (View) row.getParent();
        }
        assertFalse(row.findViewById(R.id.imageDelete).isShown()); // the shelf's icons show in edit mode only

        holdText(menu, "기본 서재"); // the default shelf stays
        // No dialog appears for the default shelf, so dialogText stays empty.
        assertEquals("", dialogText());
        holdText(menu, "고전 읽기");
        // Only the start of the prompt is fixed.
        assertTrue(dialogText().startsWith("\"고전 읽기\" 삭제 하시겠습니까?"));
        okDialog();
        waitUntil(() -> dialogText().equals("삭제 되었습니다."));
        // The deleted shelf leaves the list, while the default shelf stays past the first row.
        waitUntil(() -> row(menu, "고전 읽기") < 0);
        assertTrue(row(menu, "기본 서재") > 0);
    }
}
