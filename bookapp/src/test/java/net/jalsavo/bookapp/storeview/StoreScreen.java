package net.jalsavo.bookapp.storeview;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKLabel;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper for the store's pages: finds the page's objects by their SBML id and reads what they show. */
class StoreScreen {
    final AppDriver app;

    StoreScreen() throws InterruptedException {
        app = new AppDriver();
        AppDriver.waitFor(() -> !shown("mainShowcase").isEmpty(), 5000);
    }

    View object(String id) {
        return AppDriver.findObject(app.main.getWindow().getDecorView(), id, PapyrusObjectView.class);
    }

    /** A finger's tap on the page's button (or other object) with the id; then lets the app work. */
    void tap(String id) throws InterruptedException {
        View v = object(id);
        if (v == null) throw new AssertionError("no object " + id);
        AppDriver.tap(((ViewGroup) v).getChildAt(0));
        AppDriver.settle(1200);
    }

    void type(String id, String text) {
        ((TextView) ((ViewGroup) object(id)).getChildAt(0)).setText(text);
    }

    /** The texts that the object with the id shows (its labels, its cells' labels), top to bottom. */
    List<String> shown(String id) {
        List<View> labels = new ArrayList<>();
        View v = object(id);
        if (v != null) collect(v, labels);
        labels.sort(java.util.Comparator.comparingInt(StoreScreen::top));
        List<String> out = new ArrayList<>();
        for (View l : labels) out.add(((BKLabel) l).getText());
        return out;
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof BKLabel && ((BKLabel) v).getText() != null) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
