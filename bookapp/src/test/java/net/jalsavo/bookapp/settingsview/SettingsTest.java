package net.jalsavo.bookapp.settingsview;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.storebase.SubViewController;
import net.jalsavo.storebase.UserSettings;

import stubs.bookapp.server.BookServer;

/** Settings: a choice made on the settings page is kept when the page is left; the screen lock starts its service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void screenLockChoiceIsSaved() throws Exception {
        AppDriver app = new AppDriver();
        assertFalse(UserSettings.getMainSettings().isScreenLockerEnabled());
        SubViewController settings = app.openSubView("settings");
        CloudTest.tap(settings.getView(), "lockOn");
        app.openSubView("about");    // the settings are saved when their page goes away
        assertTrue(UserSettings.getMainSettings().isScreenLockerEnabled());

        // with the lock on, the app starts the screen locker when the device has booted
        BKAppDelegate.getSharedDelegate().didCompleteBooting();
        Intent started = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(ScreenLockerService.class.getName(), started.getComponent().getClassName());
    }
}
