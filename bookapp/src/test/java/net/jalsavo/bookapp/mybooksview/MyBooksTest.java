package net.jalsavo.bookapp.mybooksview;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {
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
    public void explore() throws Exception {
        app.login();
        HashMap<String, Object> params = new HashMap<>();
        params.put("product", "P_BK_0001");
        app.main.performActionWithParams("purchase", new PapyrusDataActionParams(params), null);
        AppDriver.settle(4000);
        System.out.println("toast=" + ShadowToast.getTextOfLatestToast());
        SubViewController mybooks = app.openFromSidebar("toMybooks", "mybooks");
        AppDriver.settle(1000);
        dump(mybooks.getView(), "");
        net.jalsavo.papyrus.mybooks.MyBooksStorage st = net.jalsavo.papyrus.mybooks.MyBooksStorage.getMainStorage();
        net.jalsavo.papyrus.mybooks.MyBooksItem it = st.getItemForIdentifier("BK_0001");
        System.out.println("item=" + it + " valid=" + (it == null ? null : it.hasValidBook()));
    }

    static void dump(android.view.View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof net.jalsavo.papyrus.PapyrusObjectView ? " id=" + ((net.jalsavo.papyrus.PapyrusObjectView) v).getIdentifier() : "")
                + (v instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) v).getText() : "")
                + (v instanceof net.jalsavo.papyrus.PapyrusLabel ? " label=" + ((net.jalsavo.papyrus.PapyrusLabel) v).getText() : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
