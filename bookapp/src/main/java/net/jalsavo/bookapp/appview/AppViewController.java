/*
 * Root activity-style controller that inflates a tablet or phone layout and keeps references to
 * the throbber and fullscreen container. It removes the throbber once the first layout has run. It
 * also resolves view controller classes by module and name, trying the running package before a
 * fixed package path.
 */
package net.jalsavo.bookapp.appview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.AppViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class AppViewController extends AppViewBaseController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        // Sub views are loaded by setContentView()
        setContentView(getLayoutResourceID());
        mThrobberView = (SubViewThrobberView) findViewById(R.id.throbberView);
        mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
    }

    @Override
    protected void onInitialLayout() {
        super.onInitialLayout();

        // The superclass finishes its initial layout first, and only then is the throbber taken
        // out of the view tree.
        mThrobberView.removeFromSuperview();
    }

    @Override
    protected Class getClassForName(String module, String name) {
        // The running package is tried first, and a null result falls through to the fixed path.
        // If both lookups fail, null is returned.
        Class klass = BaseKit.getClassFromString(getPackageName(), module, name);
        if (klass == null) {
            // Try another package path
            klass = BaseKit.getClassFromString("net.jalsavo.bookapp", module, name);
        }
        return klass;
    }

    private int getLayoutResourceID() {
        // The device type alone picks the layout, so both layouts need the throbberView and
        // fullscreenView ids.
        return BaseKit.isTablet() ? R.layout.appview_tablet : R.layout.appview_phone;
    }
}
