package net.jalsavo.bookapp.couponsview;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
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
    public void explore() throws Exception {
        AppDriver app = new AppDriver();
        SubViewController c = app.openSubView("coupons");
        System.out.println("controller: " + c + " current=" + app.main.getCurrentSubView());
        dump(c.getView(), "");
        net.jalsavo.papyrus.PapyrusTextField field = AppDriver.findObject(c.getView(), "code", net.jalsavo.papyrus.PapyrusTextField.class);
        ((android.widget.TextView) AppDriver.findObject(field, "code", net.jalsavo.papyrus.PapyrusTextField.class).getChildAt(0)).setText("WRONG-1");
        AppDriver.findObject(c.getView(), "register", net.jalsavo.papyrus.PapyrusButton.class).getChildAt(0).performClick();
        AppDriver.settle(2000);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (d == null ? null : org.robolectric.Shadows.shadowOf(d).getMessage()));
        System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof net.jalsavo.papyrus.PapyrusObjectView ? " id=" + ((net.jalsavo.papyrus.PapyrusObjectView) v).getIdentifier() : "")
                + (v instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) v).getText() : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
