package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.WishList;

/** Wish list: a book's detail in the store puts the book on the wish list, once, and shows it there when opened again. */
public class WishListTest extends AppTestBase {
    @Test
    public void detailPutsTheBookOnTheWishListOnce() throws Exception {
        View decor = app.screen();
        waitFor(() -> findLabel(decor, "여름 바다") != null, 5000);
        tapOnScreen(findLabel(decor, "여름 바다"));
        settle(1000);

        tap(decor, "detailWish");
        assertEquals("위시리스트에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(WishList.getMainList().containsItem(MainStore.getMainStore().getItemForIdentifier("BK_0002")));

        tap(decor, "detailWish");
        assertEquals("이미 위시리스트에 들어있습니다.", ShadowToast.getTextOfLatestToast());

        tap(decor, "detailBack");    // opened again, the detail shows the book on the list: its button is off
        tapOnScreen(findLabel(decor, "여름 바다"));
        settle(1000);
        assertFalse(findObject(decor, "detailWish", PapyrusButton.class).isEnabled());
    }
}
