package eco.app.libropia.v2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import eco.app.libropia.v2.R;
import stubs.libropia.server.LibropiaStore;

/** Library home: icons, member card and loan state from the server; the member card screen with its barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the card's images for real: no image, no card
public class LibHomeTest extends LibJobBase {

    @Test
    public void homeShowsIconsCardAndLoans() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibMainActivity a = home().get();
        String s = screen(a);
        assertEquals("리브로피아 중앙도서관", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(s, s.contains("대출베스트") && s.contains("가족회원증")); // the library's menus, drawn from the local DB
        ViewGroup slot = (ViewGroup) ((ViewGroup) a.findViewById(R.id.layoutBookmark)).getChildAt(1);
        ImageView cell = ((ViewGroup) a.findViewById(R.id.gridContent)).getChildAt(0).findViewById(R.id.imageIcon);
        for (ImageView icon : new ImageView[] {(ImageView) slot.getChildAt(0), cell}) // the icon is the background, nothing over it
            assertTrue(icon.getBackground() != null && icon.getDrawable() == null);
        assertTrue(s, s.contains("1권(도서 1, 부록 0)이 검색 되었습니다.")); // loans the server holds for P1001
        assertTrue(s, s.contains("김독서") && s.contains("P1001") && s.contains("정상")); // the member card
        ImageView smart = a.findViewById(R.id.btnSmart); // certification usable here; its other state looks apart
        Drawable usable = smart.getDrawable().getCurrent();
        smart.setSelected(true);
        assertNotSame(usable, smart.getDrawable().getCurrent());
        ListView libs = a.findViewById(R.id.listLib); // the menu row: the library's status icons beside its name
        View row = libs.getAdapter().getView(0, null, libs);
        Set<Integer> colours = new HashSet<>();
        for (int id : new int[] {R.id.iconAgree, R.id.iconSearchBook, R.id.iconEBook, R.id.iconSeatInfo, R.id.imageCertified}) {
            assertTrue(row.findViewById(id).getParent() == row.findViewById(R.id.libName).getParent());
            colours.add(((GradientDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getColor().getDefaultColor());
        }
        assertEquals(5, colours.size());

        assertEquals("300x80", size(a, R.id.imageBarcode)); // the server's barcode and QR code of the member number
        assertEquals("150x150", size(a, R.id.imageQr));

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        a.findViewById(R.id.layoutMemberCard).performClick();
        LibMainMemberCardActivity card = follow(a, LibMainMemberCardActivity.class);
        waitUntil(() -> ((TextView) card.findViewById(R.id.textId)).length() > 0);
        assertEquals("김독서", ((TextView) card.findViewById(R.id.textId)).getText().toString());
        assertEquals("P1001", ((TextView) card.findViewById(R.id.textPw)).getText().toString());
        assertEquals("300x80", size(card, R.id.imageBarcode));
        assertEquals("150x150", size(card, R.id.imageQr));
        card.findViewById(R.id.layoutCard).performClick(); // a tap on the card closes it
        assertTrue(card.isFinishing());
    }

    @Test
    public void loansHiddenAtLibraryWithoutCard() throws Exception {
        server.store().row("members", "userId", "reader@libropia.kr").optJSONArray("libs")
                .put(LibropiaStore.obj("libCode", "222001", "libUserNo", "", "base", "N")); // added, no card
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        LibMainActivity a = home().get();
        assertTrue(screen(a).contains("홍길동전"));
        a.findViewById(R.id.btnSlide).performClick();
        settle(300);
        ((ListView) a.findViewById(R.id.listLib)).performItemClick(null, 1, 0); // chosen in the menu
        settle(1000);
        String s = screen(a);
        assertEquals("바다마을 작은도서관", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(s, !s.contains("홍길동전") && !s.contains("이 검색 되었습니다.")); // the central library's loans
    }

    private static String size(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }
}
