/*
 * Tests the child card screen opened from a home icon and the child member management it leads to.
 * A second library entry is first added to the member's server record, so that loggedIn syncs it.
 * The first test reads the child cards and deletes one child. It then tries a child login with a
 * wrong and then the right password, and waits for the list to grow back. The second test turns on
 * Wi-Fi certification for that library and removes the patron so that no cards arrive, then checks
 * that the scanner path reports an unknown borrower.
 */
package eco.app.libropia.v2.lib.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivityDadae;
import kr.co.obrinex.common.barcode.CaptureActivity;
import stubs.libropia.server.LibropiaStore;

/** Child cards (the CHILD_CARD icon of the children's library) and the child member management behind them. */
@RunWith(RobolectricTestRunner.class)
public class LibFamilyDadaeTest extends LibJobBase {

    @Test
    public void childCardsAndManagement() throws Exception {
        // The extra library must be in the member's libs before loggedIn, because the sync reads
        // the libraries from the server.
        server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs")
                .put(LibropiaStore.obj("libCode", "111002", "libUserNo", "C2001", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "111002");
        LibCardFamilyActivityDadae cards = openIcon(home(), "자녀회원증", LibCardFamilyActivityDadae.class);
        waitUntil(() -> screen(cards).contains("김꼬마"));
        assertTrue(screen(cards).contains("C2002"));

        cards.findViewById(R.id.btnManage).performClick();
        LibFamilyManageActivityDadae manage = follow(cards, LibFamilyManageActivityDadae.class);
        ListView users = manage.findViewById(R.id.listUser);
        waitUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);

        // findText returns the name's TextView; climbing until the parent is the ListView gives
        // the row that holds that child's delete button.
        View row = findText(users, "김꼬마");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.imageDelete).performClick();
        confirm();
        waitUntil(() -> "삭제 되었습니다.".equals(dialogText()));
        // The list count is awaited separately from the message, since the two need not change at
        // the same moment.
        waitUntil(() -> users.getAdapter().getCount() == 1);

        manage.findViewById(R.id.btnLogin).performClick();
        // With empty fields the login asks for input. Only the message's ending is fixed, so the
        // field named in front is not pinned.
        assertTrue(dialogText(), dialogText().endsWith(" 입력하세요."));
        ((EditText) manage.findViewById(R.id.editId)).setText("C2002");
        ((EditText) manage.findViewById(R.id.editPw)).setText("0000");
        manage.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "도서관 회원 정보가 일치하지 않습니다.".equals(dialogText()));
        ((EditText) manage.findViewById(R.id.editPw)).setText("1234");
        manage.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "인증 되었습니다.".equals(dialogText()));
        // The successful login adds the child back, which brings the list to two again.
        waitUntil(() -> users.getAdapter().getCount() == 2);
    }

    @Test
    public void smartCertificationWithoutCards() throws Exception {
        LibropiaStore.set(server.store().row("libraries", "LibraryCode", "111002"), "IsWifiCertifyYn", "Y");
        server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs")
                .put(LibropiaStore.obj("libCode", "111002", "libUserNo", "C2001", "base", "N"));
        loggedIn("reader@libropia.kr", "libropia1", "111002");
        // Removing the patron after loggedIn keeps the synced library entry, while the server has
        // no cards for it.
        server.store().remove("patrons", server.store().row("patrons", "libUserNo", "C2001")); // gone since: no cards come
        // The camera feature is declared present before the screen opens, ahead of the scan that
        // follows.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LibCardFamilyActivityDadae cards = openIcon(home(), "자녀회원증", LibCardFamilyActivityDadae.class);
        waitUntil(() -> cards.findViewById(R.id.btnSmart).getVisibility() == View.VISIBLE);

        cards.findViewById(R.id.btnSmart).performClick();
        Intent scan = shadowOf(cards).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is handed back as the scanner activity would return it, with its text
        // under SCAN_RESULT; the app then finds no borrower for that number.
        shadowOf(cards).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PC012345678-9"));
        assertEquals("대출자 번호를 찾을 수 없습니다.", dialogText());
    }
}
