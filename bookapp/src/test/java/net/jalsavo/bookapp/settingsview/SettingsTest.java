package net.jalsavo.bookapp.settingsview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.storebase.SubViewController;
import net.jalsavo.storebase.UserSettings;

/** Settings: the page shows the stored choice; a choice made on the settings page is kept when the page is left; the screen lock starts its service. */
public class SettingsTest extends AppTestBase {
    @Test
    public void screenLockChoiceIsSaved() throws Exception {
        assertFalse(UserSettings.getMainSettings().isScreenLockerEnabled());
        SubViewController settings = app.openSubView("settings");
        PapyrusCheckBox off = findObject(settings.getView(), "lockOff", PapyrusCheckBox.class);
        assertTrue(off.isSelected());    // the page shows the stored choice
        assertEquals("화면 잠금 안 함 (선택됨)", off.getSelectedLabel());
        tap(settings.getView(), "lockOn");
        app.openSubView("about");    // the settings are saved when their page goes away
        assertTrue(UserSettings.getMainSettings().isScreenLockerEnabled());
        // the app's next start reads the settings again over the stored choice and keeps it
        assertTrue(new UserSettings(UserSettings.getMainSettings().getBasePath(), null).isScreenLockerEnabled());

        // with the lock on, the app starts the screen locker when the device has booted
        BKAppDelegate.getSharedDelegate().didCompleteBooting();
        Intent started = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(ScreenLockerService.class.getName(), started.getComponent().getClassName());
    }
}
