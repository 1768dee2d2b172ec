/*
 * Configures the sidebar store view. It picks a tablet or phone layout and points the view at the
 * "sidebar" subcatalog of the "MainApp" catalog. It also adds the main controller's current
 * sub-view name to both the template variables and the environment built for each store view. Both
 * map-building methods start from the parent's map and only add entries, so the parent's other
 * keys survive.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SidebarViewBaseController extends StoreViewBaseController {

    public SidebarViewBaseController(MainViewBaseController mainController)
    {
        super(mainController);
    }

    //--------------------------------------------------------------------------

    @Override
    protected String getXmlName()
    {
        // The layout name is chosen on every call, so it follows BaseKit's tablet check at that
        // moment.
        return (BaseKit.isTablet()) ? "sidebarview_controller_tablet" : "sidebarview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog()
    {
        final MainStore mainStore = getMainStore();
        // The catalog is looked up by the fixed identifier "MainApp", and whatever the store
        // returns for it is passed back unchanged.
        return mainStore.getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog()
    {
        return "sidebar";
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView)
    {
        HashMap<String, String> retval = super.getTemplateVariablesForStoreView(storeView);

        final MainViewBaseController mainController = getMainViewController();
        final String currentSubView = mainController.getCurrentSubView();

        // The sub-view name goes under two keys. When there is no sub-view, neither key is added,
        // and any parent values for those keys stay.
        if (currentSubView != null) {
            retval.put("CURRENT_SUBVIEW", currentSubView);
            retval.put("SUBVIEW", currentSubView);
        }

        return retval;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView)
    {
        HashMap<String, String> retval = super.getEnvironmentForStoreView(storeView);

        final MainViewBaseController mainController = getMainViewController();
        final String currentSubView = mainController.getCurrentSubView();

        // Uses the same two keys as the template variables, so templates and environment see the
        // same sub-view name.
        if (currentSubView != null) {
            retval.put("CURRENT_SUBVIEW", currentSubView);
            retval.put("SUBVIEW", currentSubView);
        }

        return retval;
    }

    //--------------------------------------------------------------------------

    @Override
    public void release()
    {
        super.release();
    }
}
