package net.jalsavo.bookapp.storeview;

import android.view.View;

import java.util.List;

import org.junit.Before;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusObjectView;

/** The store's tests: the app launched on the store's showcase; the page's objects found by their SBML id and what they show. */
public abstract class StoreScreen extends AppTestBase {
    @Before
    public void showcaseShown() throws InterruptedException {
        AppDriver.waitFor(() -> !shown("mainShowcase").isEmpty(), 5000);
    }

    View object(String id) {
        return AppDriver.findObject(app.screen(), id, PapyrusObjectView.class);
    }

    /** A finger's tap on the page's button (or other object) with the id; then lets the app work. */
    void tap(String id) throws InterruptedException {
        AppDriver.tap(app.screen(), id);
    }

    /** The texts that the object with the id shows (its labels, its cells' labels), top to bottom. */
    List<String> shown(String id) {
        return AppDriver.shownTexts(object(id));
    }
}
