/*
 * Opens the inter-library loan screen directly, with the extras the book detail would pass for a
 * book held by another library. The test picks a pickup library from the popup that btnLibs opens,
 * then applies and confirms. It awaits the completion dialog and checks that the apply button ends
 * up GONE.
 */
package eco.app.libropia.v2.lib.ulibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;

/** Inter-library loan request, opened with what the book detail hands over for a book of another library. */
@RunWith(RobolectricTestRunner.class)
public class LibBookIllTest extends LibJobBase {

    @Test
    public void requestInterLibraryLoan() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        Intent i = new Intent(ctx, LibBookIllActivity.class).putExtra("libName", "리브로피아 어린이도서관")
                .putExtra("bookTitle", "어린 왕자").putExtra("haveLibName", "리브로피아 어린이도서관")
                .putExtra("haveLibCode", "111001").putExtra("regNo", "JM0002001").putExtra("bookKey", "B2001");
        LibBookIllActivity ill = Robolectric.buildActivity(LibBookIllActivity.class, i).setup().get();
        // A one-second settle lets the screen load the pickup libraries before btnLibs is pressed.
        settle(1000);

        ill.findViewById(R.id.btnLibs).performClick(); // the pickup libraries that the server offers
        // The pickup list appears as a popup window; the latest one recorded by the application
        // shadow is searched for the library name.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(popup, "리브로피아 중앙도서관");
        ill.findViewById(R.id.btnApply).performClick();
        // Applying asks for confirmation first, and confirm accepts it before the completion
        // message is awaited.
        confirm();
        waitUntil(() -> "상호대차 신청이 완료되었습니다.".equals(dialogText()));
        assertEquals(View.GONE, ill.findViewById(R.id.btnApply).getVisibility());
    }
}
