package net.jalsavo.bookapp.mainview;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** The sidebar: opened from a sub view's navibar, it switches sub views (notices, about) and presents popups (privacy). */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void viaSidebar(AppDriver app, String entry) throws InterruptedException {
        SubViewController current = app.main.getControllerForSubView(app.main.getCurrentSubView());
        CloudTest.tap(current.getView(), "menu");
        AppDriver.settle(800);
        CloudTest.tap(app.main.getWindow().getDecorView(), entry);
        AppDriver.settle(1500);
    }

    @Test
    public void sidebarOpensSubViews() throws Exception {
        AppDriver app = new AppDriver();
        assertEquals("store", app.main.getCurrentSubView());
        MainStore store = MainStore.getMainStore();
        assertTrue(store.hasNewNoticesForCatalog(store.getCatalogForIdentifier("MainApp")));

        viaSidebar(app, "toNotice");
        assertEquals("notice", app.main.getCurrentSubView());
        // the notices have been seen: the new-notice mark goes
        assertFalse(store.hasNewNoticesForCatalog(store.getCatalogForIdentifier("MainApp")));

        viaSidebar(app, "toAbout");
        assertEquals("about", app.main.getCurrentSubView());
        assertEquals("버전 1.0.0", AppDriver.findObject(app.main.getControllerForSubView("about").getView(), "version",
                net.jalsavo.papyrus.PapyrusLabel.class).getText());

        viaSidebar(app, "toPrivacy");
        SubViewController privacy = app.main.getControllerForSubView("privacy");
        assertNotNull(privacy);
        assertTrue(privacy.getView().isAttachedToWindow());
        CloudTest.tap(privacy.getView(), "back");
        AppDriver.settle(1000);
        assertFalse(privacy.getView().isAttachedToWindow());
    }
}
