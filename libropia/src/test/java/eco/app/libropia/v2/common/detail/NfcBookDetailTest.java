/*
 * Tests the book-detail screen that opens when an NFC tag is read. A shared helper logs in, starts
 * the activity with the extras the tag reader passes, and waits for loading to finish. The loan
 * flow confirms the dialog, expects the reader screen to start again in result mode, and then
 * expects a second scan of the same tag to show the book as lent. An unknown registration number
 * must show the server's message instead of a book.
 */
package eco.app.libropia.v2.common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;
import kr.co.obrinex.common.nfc.NfcActivity;

/** NFC book detail: the book of a scanned tag, its NFC loan, and the book that can't be lent. */
@RunWith(RobolectricTestRunner.class)
public class NfcBookDetailTest extends LibJobBase {

    /** Opened as NfcActivity opens it when a tag is read (its extras plus the tag's registration number). */
    private NfcBookDetailActivity scanned(String regNo) throws Exception {
        // The package manager is made to report NFC support before the activity starts.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        Intent i = new Intent(ctx, NfcBookDetailActivity.class);
        i.putExtra("nfcType", "3m");
        i.putExtra("libCode", "111001");
        i.putExtra("libName", "리브로피아 중앙도서관");
        i.putExtra("userNo", "P1001");
        i.putExtra("regNo", regNo);
        NfcBookDetailActivity a = Robolectric.buildActivity(NfcBookDetailActivity.class, i).setup().get();
        // The progress layout turning GONE marks the end of the detail request. Asserting before
        // then would read an empty screen.
        waitUntil(() -> a.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void tagShowsBookAndLends() throws Exception {
        NfcBookDetailActivity a = scanned("EM0001002");
        assertTrue(screen(a), screen(a).contains("데미안"));
        a.findViewById(R.id.btnLoan).performClick();
        // The loan needs the tag to be read a second time to release its security, so the dialog
        // asks for that.
        waitUntil(() -> dialogText().contains("태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button is pressed, the next started activity is the NFC reader with
        // isResult set to true.
        settle(100);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NfcActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isResult", false));

        // the loan is now the server's: the same tag tells that the book is out
        NfcBookDetailActivity again = scanned("EM0001002");
        // Once the server holds the loan, a new scan hides the loan button and shows the on-loan
        // notice.
        assertEquals(View.GONE, again.findViewById(R.id.btnLoan).getVisibility());
        assertTrue(screen(again), screen(again).contains("대출 중인 자료입니다."));
    }

    @Test
    public void unknownTagShowsServerMessage() throws Exception {
        // A registration number the server has no book for leaves only the server's not-found
        // message on screen.
        NfcBookDetailActivity a = scanned("XX0000000");
        assertTrue(screen(a), screen(a).contains("등록번호에 해당하는 자료가 없습니다."));
    }
}
