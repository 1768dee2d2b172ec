/*
 * Sets up the main screen: it picks a tablet or phone layout, keeps the throbber and fullscreen
 * container, and drops the throbber after the first layout. It also resolves screen classes by
 * module and name.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class MainViewController extends MainViewBaseController
{
	@Override
	protected void loadView(Bundle savedInstanceState) {
		// The layout chosen at run time replaces any fixed layout, so both variants must define
		// the ids looked up below.
		setContentView(getLayoutResourceID());
		
		mThrobberView = (SubViewThrobberView) findViewById(R.id.throbberView);
		mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
	}

    @Override
    protected void onInitialLayout() {
        super.onInitialLayout();

        // Removed only once the first layout has finished, so it is visible until then.
        mThrobberView.removeFromSuperview();
    }

    /**
	 * Looks up the class in the app's own package first,
	 * then falls back to net.jalsavo.bookapp.
	 */
	@Override
	protected Class getClassForName(String module, String name) {
		    Class klass = BaseKit.getClassFromString(getPackageName(), module, name);
		// A null result means no match in the app's own package; if the second lookup also fails,
		// null is returned.
		if (klass == null) {
            klass = BaseKit.getClassFromString("net.jalsavo.bookapp", module, name);
        }
		return klass;
	}
	
	private int getLayoutResourceID() {
		// A single device check decides between the two layouts.
		return BaseKit.isTablet() ? R.layout.mainview_tablet : R.layout.mainview_phone;
	}
}
