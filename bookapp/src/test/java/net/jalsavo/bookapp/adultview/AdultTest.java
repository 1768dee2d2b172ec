package net.jalsavo.bookapp.adultview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import org.junit.Test;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.MainStore;

/** Adult check: an adult-only entry asks for the adult check first when the server has not verified the user as adult. */
public class AdultTest extends AppTestBase {
    @Test
    public void adultOnlyEntryAsksForTheCheck() throws Exception {
        assertNull(login(app.openSubView("cloud"), "reader@example.com", "reader1234"));
        settle(1000);
        assertFalse(MainStore.getMainStore().isAdult());    // the server's answer for this user

        tap(app.openSubView("about").getView(), "adultCorner");
        assertEquals("about", app.main.getCurrentSubView());
        PapyrusLabel guide = findObject(app.screen(), "adultGuide", PapyrusLabel.class);
        assertNotNull(guide);
        assertEquals("성인 인증이 필요한 상품입니다.", guide.getText());
        // the popup's navibar offers no sidebar, so no sub view is switched under the popup
        assertFalse(findObject(app.main.getControllerForSubView("adult").getView(), "menu", PapyrusButton.class).isShown());
        tap(app.screen(), "close");
        assertNull(findObject(app.screen(), "adultGuide", PapyrusLabel.class));
        app.openFromSidebar("toSettings", "settings");
        assertEquals("settings", app.main.getCurrentSubView());
    }
}
