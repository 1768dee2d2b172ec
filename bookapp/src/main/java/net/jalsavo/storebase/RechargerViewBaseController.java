/*
 * Sets up the recharger screen by choosing a tablet or phone layout and opening the recharger
 * subcatalog of the MainApp catalog. Everything else comes from StoreViewBaseController or from
 * concrete subclasses.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public abstract class RechargerViewBaseController extends StoreViewBaseController {
    public RechargerViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    // Abstracts

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "rechargerview_controller_tablet" : "rechargerview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "recharger";
    }

    @Override
    public void release() {

        super.release();
    }
}
