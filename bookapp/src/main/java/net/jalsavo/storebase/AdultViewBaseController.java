/*
 * Controller for the adult screen, using the same tablet or phone layout switch and "MainApp"
 * catalog as the other store screens but opening the "adult" subcatalog.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AdultViewBaseController extends StoreViewBaseController {
  
  /**
   * May be null until setDelegate is called; it is only stored and handed back through
   * getDelegate.
   */
  private Delegate mDelegate;
  
  public interface Delegate {
    public void adultControllerDidVerifyAdult(AdultViewBaseController controller);
  }
  
  public AdultViewBaseController(MainViewBaseController mainController) {
    super(mainController);
  }
  
  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }
  
  public Delegate getDelegate() {
    return mDelegate;
  }
  
  @Override
  protected String getXmlName() {
    return BaseKit.isTablet() ? "adultview_controller_tablet" : "adultview_controller_phone";
  }
  
  @Override
  protected StoreCatalog getDefaultCatalog() {
    return getMainStore().getCatalogForIdentifier("MainApp");
  }
  
  @Override
  protected String getDefaultSubcatalog() {
    return "adult";
  }
  
  protected void verifyAdult() {
    
  }
  
  @Override
  public void release() {
    super.release();
  }
  
}
