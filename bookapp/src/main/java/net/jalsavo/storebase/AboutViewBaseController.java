/*
 * Controller for the about screen: it picks a tablet or phone layout from the device type and
 * shows the "about" subcatalog of the "MainApp" catalog, leaving the rest to
 * StoreViewBaseController.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AboutViewBaseController extends StoreViewBaseController {
  
  public AboutViewBaseController(MainViewBaseController mainController) {
    super(mainController);
  }
  
  @Override
  protected String getXmlName() {
    return BaseKit.isTablet() ? "aboutview_controller_tablet" : "aboutview_controller_phone";
  }
  
  @Override
  protected StoreCatalog getDefaultCatalog() {
    return getMainStore().getCatalogForIdentifier("MainApp");
  }
  
  @Override
  protected String getDefaultSubcatalog() {
    return "about";
  }
  
  @Override
  public void release() {
    super.release();
  }
  
}
