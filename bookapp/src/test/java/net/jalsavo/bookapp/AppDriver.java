package net.jalsavo.bookapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.storebase.SubViewController;

/** Test helper: launches the app from its main view controller and drives its sub views the way its menus do. */
public class AppDriver {
    public final MainViewController main;

    public AppDriver() throws InterruptedException {
        main = Robolectric.buildActivity(MainViewController.class).setup().get();
        settle(1500);
    }

    /** The action that the sidebar's and navibar's buttons fire: "subview" with the sub view's name. */
    public SubViewController openSubView(String subView) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("subview", subView);
        main.performActionWithParams("subview", new PapyrusDataActionParams(params), null);
        settle(1500);
        return main.getControllerForSubView(subView);
    }

    /** Lets the app's threads and the main looper run for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (bounded) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(20);
        }
        return condition.getAsBoolean();
    }

    /** The object view of the catalog's page with the sbml id given. */
    public static <T extends View> T findObject(View root, String identifier, Class<T> type) {
        if (root instanceof PapyrusObjectView && identifier.equals(((PapyrusObjectView) root).getIdentifier())
                && type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findObject(((ViewGroup) root).getChildAt(i), identifier, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
