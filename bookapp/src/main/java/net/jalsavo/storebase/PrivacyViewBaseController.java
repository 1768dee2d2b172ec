/*
 * Controller for the privacy screen. It loads a tablet or phone layout and shows the "privacy"
 * subcatalog of the "MainApp" catalog. On "subview-back" it closes the popup and records the
 * notice as ignored.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PrivacyViewBaseController extends StoreViewBaseController {
	
	public PrivacyViewBaseController(MainViewBaseController mainViewController) {
		super(mainViewController);
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	protected String getXmlName() {
		return BaseKit.isTablet() ? "privacyview_controller_tablet" : "privacyview_controller_phone";
	}

	@Override
	protected StoreCatalog getDefaultCatalog() {
		return getMainStore().getCatalogForIdentifier("MainApp");
	}

	@Override
	protected String getDefaultSubcatalog() {
		return "privacy";
	}

	@Override
	protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		// The popup is dismissed before the store records the notice as ignored. Every other
		// action goes to the superclass unchanged.
		if (action.equals("subview-back")) {
			getMainViewController().dismissPopupViewController();
			getMainStore().ignorePrivacyNotice();
		} else {
			super.didFireAction(action, dispatcher, params);
		}
	}
}
