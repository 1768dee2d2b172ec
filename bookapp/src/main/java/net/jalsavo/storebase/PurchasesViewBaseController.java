/*
 * Controller for the purchases screen. It loads a tablet or phone layout and shows the "purchases"
 * subcatalog of the "MainApp" catalog, with no action handling of its own.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PurchasesViewBaseController extends StoreViewBaseController {
	
	public PurchasesViewBaseController(MainViewBaseController mainViewController) {
		super(mainViewController);
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	protected String getXmlName() {
		return BaseKit.isTablet() ? "purchasesview_controller_tablet" : "purchasesview_controller_phone";
	}

	@Override
	protected StoreCatalog getDefaultCatalog() {
		return getMainStore().getCatalogForIdentifier("MainApp");
	}

	@Override
	protected String getDefaultSubcatalog() {
		return "purchases";
	}
}
