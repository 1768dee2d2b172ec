/*
 * Checks the store's main screen and the prompts that can be raised from it. The showcase tests
 * read the texts shown on the launched screen and tap a book to open its detail. The three prompt
 * tests raise a dialog with four buttons in three ways: a store action, a service agent and the
 * main screen. An AlertDialog gives only the neutral slot to the second choice, so the third
 * choice is found by walking the dialog's views.
 */
package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusServiceAgent;
import net.jalsavo.storebase.StoreViewBaseController;

/** Launch and the store: the main screen's showcase comes from the server replacement; a tap opens a book's detail. */
public class StoreShowcaseTest extends StoreScreen {
    @Test
    public void launchShowsTheServersShowcase() {
        // Collects every text on the screen at once, so each title below is checked against the
        // same snapshot.
        List<String> shown = shownTexts(app.screen());
        // the seed's showcase "main": four books, each cell with its title and author
        for (String title : new String[] { "봄날의 산책", "들려주는 동화", "네모 만화", "여름 바다" }) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        assertTrue(shown.contains("이나래") && shown.contains("박그림"));
    }

    @Test
    public void tapOnABookShowsItsDetailAndBackClosesIt() throws Exception {
        tapOnScreen(findLabel(app.screen(), "네모 만화"));
        // The detail shows the book's category, "comic", which the main showcase cells do not
        // show. This makes it the sign that the detail has opened.
        waitFor(() -> shownTexts(app.screen()).contains("comic"), 5000);
        assertTrue(shownTexts(app.screen()).contains("comic"));
        assertNotNull(object("detailBack"));

        tap("detailBack");
        waitFor(() -> !shownTexts(app.screen()).contains("comic"), 5000);
        assertNull(object("detailBack"));
    }

    @Test
    public void promptShowsEveryButtonAndFiresTheOneTapped() throws Exception {
        // Each button value takes the form "label; action; params". Tapping the button runs that
        // action with those params, so the third button shows a toast with the text "3".
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", "고르기");
        params.put("message", "하나를 고르세요.");
        params.put("button-1", "하나; toast; message=1");
        params.put("button-2", "둘; toast; message=2");
        params.put("button-3", "셋; toast; message=3");
        StoreViewBaseController store = (StoreViewBaseController) app.main.getControllerForSubView("store");
        // Fires the store's "prompt" action directly, with no view or sender.
        store.storeViewDidFireAction(null, "prompt", null, new PapyrusDataActionParams(params));
        settle(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The second listed button lands in the dialog's neutral slot.
        assertEquals("둘", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // There is no fourth standard slot, so the third button is found by its label in the
        // dialog's view tree.
        buttonShowing(d.getWindow().getDecorView(), "셋").performClick();
        settle(300);
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAgentPromptShowsEveryButtonAndReportsTheOneTapped() throws Exception {
        // A one-element array, so the anonymous subclass can write the tapped index back to the
        // test.
        final int[] tapped = { -1 };
        new PapyrusServiceAgent() {
            @Override
            protected void didClickButtonAtIndex(int buttonIndex, int number) {
                tapped[0] = buttonIndex;
            }
        }.promptMessageWithNumber(1, "고르기", "하나를 고르세요.", "취소", "하나", "둘", "셋");
        settle(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("둘", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        buttonShowing(d.getWindow().getDecorView(), "셋").performClick();
        // The cancel button counts as index 0, then "하나" is 1, "둘" is 2 and "셋" is 3.
        assertEquals(3, tapped[0]);
    }

    @Test
    public void screenPromptShowsEveryButton() throws Exception {
        app.main.promptMessageWithNumber(0, "고르기", "하나를 고르세요.", "취소", "하나", "둘", "셋");
        settle(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("둘", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        buttonShowing(d.getWindow().getDecorView(), "셋").performClick();
        // With no handler of its own, a tap on any button just dismisses the dialog.
        assertFalse(d.isShowing());
    }

    /**
     * Searches depth first from v and returns the first Button whose text equals the given text,
     * or null if none matches. A view that is not a ViewGroup ends the loop at once, because of
     * the instanceof check in its condition.
     */
    private static Button buttonShowing(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = buttonShowing(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
