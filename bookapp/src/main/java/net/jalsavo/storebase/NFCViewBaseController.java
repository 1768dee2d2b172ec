/*
 * Controls the NFC screen on top of the store view base controller. It picks a tablet or phone
 * layout name, uses the "MainApp" catalog, and returns null as the default subcatalog. Its
 * initAttributes, viewWillAppear, viewDidDisappear and release overrides only call the superclass,
 * so all other behaviour comes from StoreViewBaseController.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NFCViewBaseController extends StoreViewBaseController {

    public NFCViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    //--------------------------------------------------------------------------------
    // 초기화하기

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet())
            return "nfcview_controller_tablet";

        return "nfcview_controller_phone";
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return null;
    }

    @Override
    public void release() {
        super.release();
    }

}
