/*
 * Configures the passcode screen controller: it picks the tablet or phone layout XML, and by
 * default it shows the "passcode" subcatalog of the "MainApp" catalog from the main store.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PasscodeViewBaseController extends StoreViewBaseController {

    public PasscodeViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected String getXmlName() {
        // The layout name depends only on the device class.
        return (BaseKit.isTablet() ? "passcodeview_controller_tablet" : "passcodeview_controller_phone");
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "passcode";
    }

    /*
     * release
     */

    @Override
    public void release() {
        super.release();
    }

}
