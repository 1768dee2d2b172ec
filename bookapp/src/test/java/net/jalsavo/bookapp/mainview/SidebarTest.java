package net.jalsavo.bookapp.mainview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.SubViewController;

/** The sidebar: opened from a sub view's navibar, it switches sub views (notices with the server's notice, about) and presents popups (privacy). */
public class SidebarTest extends AppTestBase {
    @Test
    public void sidebarOpensSubViews() throws Exception {
        assertEquals("store", app.main.getCurrentSubView());
        MainStore store = MainStore.getMainStore();
        assertTrue(store.hasNewNoticesForCatalog(store.getCatalogForIdentifier("MainApp")));

        SubViewController notice = app.openFromSidebar("toNotice", "notice");
        assertEquals("notice", app.main.getCurrentSubView());
        assertTrue(waitFor(() -> shownTexts(notice.getView()).contains("잘사보 서점이 문을 열었습니다."), 3000));    // the server's notice
        // the notices have been seen: the new-notice mark goes
        assertFalse(store.hasNewNoticesForCatalog(store.getCatalogForIdentifier("MainApp")));

        SubViewController about = app.openFromSidebar("toAbout", "about");
        assertEquals("about", app.main.getCurrentSubView());
        assertEquals("버전 1.0.0", findObject(about.getView(), "version", PapyrusLabel.class).getText());

        SubViewController privacy = app.openFromSidebar("toPrivacy", "privacy");
        assertNotNull(privacy);
        assertTrue(privacy.getView().isAttachedToWindow());
        tap(privacy.getView(), "back");
        assertFalse(privacy.getView().isAttachedToWindow());
    }
}
