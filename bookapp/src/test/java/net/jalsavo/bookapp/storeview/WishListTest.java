package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.WishList;

import stubs.bookapp.server.BookServer;

/** Wish list: a book's detail in the store puts the book on the wish list, once. */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {
    private BookServer server;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        server = BookServer.start(18282);
        app = new AppDriver();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void detailPutsTheBookOnTheWishListOnce() throws Exception {
        View decor = app.main.getWindow().getDecorView();
        AppDriver.waitFor(() -> AppDriver.findLabel(decor, "여름 바다") != null, 5000);
        AppDriver.tapOnScreen(AppDriver.findLabel(decor, "여름 바다"));
        AppDriver.settle(1000);

        PapyrusButton wish = AppDriver.findObject(decor, "detailWish", PapyrusButton.class);
        AppDriver.tap(wish.getChildAt(0));
        AppDriver.settle(1000);
        assertEquals("위시리스트에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(WishList.getMainList().containsItem(MainStore.getMainStore().getItemForIdentifier("BK_0002")));

        AppDriver.tap(wish.getChildAt(0));
        AppDriver.settle(1000);
        assertEquals("이미 위시리스트에 들어있습니다.", ShadowToast.getTextOfLatestToast());
    }
}
