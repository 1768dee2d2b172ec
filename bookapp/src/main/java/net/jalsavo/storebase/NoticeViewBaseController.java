/*
 * Controls the notice screen: it picks a tablet or phone layout and uses the "MainApp" catalog
 * with the "notice" subcatalog. Each time the view is about to appear, it snoozes new notices for
 * the current catalog.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NoticeViewBaseController extends StoreViewBaseController {

    //--------------------------------------------------------------------------------
    // 초기화하기

    public NoticeViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet())
            return "noticeview_controller_tablet";

        return "noticeview_controller_phone";
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // The snooze runs before the catalog view refresh, so the refreshed view reflects the
        // snoozed state.
        getMainStore().snoozeNewNoticesForCatalog(mCatalog);

        getMainViewController().updateCatalogView();
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "notice";
    }

    @Override
    public void release() {
        super.release();
    }

}
