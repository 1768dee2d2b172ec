/*
 * Tests the family card screen opened from a home icon and the family management behind it,
 * starting from the base class's logged-in state. A login with a wrong password is first cancelled
 * while its spinner shows, then retried until the mismatch message appears. It is then repeated
 * with the right password, which adds a third family member, and that member is deleted through
 * clickDelete and the confirm dialog.
 */
package eco.app.libropia.v2.lib.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivity;

/** Family cards (from the library home's icon) and the family management behind them. */
@RunWith(RobolectricTestRunner.class)
public class LibFamilyTest extends LibJobBase {

    @Test
    public void familyCardsAndManagement() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibCardFamilyActivity cards = openIcon(home(), "가족회원증", LibCardFamilyActivity.class);
        waitUntil(() -> screen(cards).contains("김새싹"));
        assertTrue(screen(cards).contains("P1002"));

        cards.findViewById(R.id.btnManage).performClick();
        LibFamilyManageActivity manage = follow(cards, LibFamilyManageActivity.class);
        ListView users = manage.findViewById(R.id.listUser);
        waitUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);

        ((EditText) manage.findViewById(R.id.editId)).setText("neighbor");
        ((EditText) manage.findViewById(R.id.editPw)).setText("0000");
        manage.findViewById(R.id.btnLogin).performClick();
        // cancel, rather than dismiss, takes the dialog's cancel path; the next click on the login
        // button checks that the screen accepts a new attempt.
        ShadowDialog.getLatestDialog().cancel(); // the spinner closed with back: the login can be tried again
        settle(1000);
        manage.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "도서관 회원 정보가 일치하지 않습니다.".equals(dialogText()));

        ((EditText) manage.findViewById(R.id.editPw)).setText("1234");
        manage.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "인증 되었습니다.".equals(dialogText()));
        // The list reloads after the success dialog, so three entries are awaited, and settle lets
        // the row views draw before the screen is read.
        waitUntil(() -> users.getAdapter().getCount() == 3);
        settle(200);
        assertTrue(screen(manage).contains("이웃집"));

        clickDelete(manage, "이웃집");
        confirm();
        waitUntil(() -> "삭제 되었습니다.".equals(dialogText()));
        waitUntil(() -> users.getAdapter().getCount() == 2);
    }

    /**
     * Climbs from the name's TextView to the ListView's direct child, which is the row, and clicks
     * the delete image inside that row.
     */
    private static void clickDelete(LibFamilyManageActivity manage, String name) {
        android.view.View row = findText(manage.findViewById(R.id.listUser), name);
        while (!(row.getParent() instanceof ListView)) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.imageDelete).performClick();
    }
}
