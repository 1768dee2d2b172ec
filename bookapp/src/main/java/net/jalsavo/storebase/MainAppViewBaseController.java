/*
 * Controller for the "MainApp" catalog. It chooses a phone or tablet layout, forwards foreground
 * and background events to its MainAppCatalogView after the base handles them, and exposes that
 * view's container and dim views. It adds the main view controller's current subview to both
 * template variables and environment. It handles two named jobs, firing an action or queuing a
 * script, and runs a one-shot loading callback after the next catalog reload.
 */
package net.jalsavo.storebase;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppViewBaseController extends StoreViewBaseController {

    public MainAppViewBaseController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    @Override
    protected String getXmlName()
    {
        // BaseKit.isTablet picks which of the two layout XML names is loaded.
        return BaseKit.isTablet() ? "mainappview_controller_tablet" : "mainappview_controller_phone";
    }

    @Override
    public void didEnterForeground()
    {
        super.didEnterForeground();

        // This casts without checking, so the catalog view must be a MainAppCatalogView or a
        // ClassCastException is thrown.
        MainAppCatalogView catalogView = (MainAppCatalogView) getCatalogView();
        catalogView.didEnterForeground();
    }

    @Override
    public void didEnterBackground()
    {
        super.didEnterBackground();

        MainAppCatalogView catalogView = (MainAppCatalogView) getCatalogView();
        catalogView.didEnterBackground();
    }

    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public void reloadCatalogView()
    {
        super.reloadCatalogView();

        // The handler is run once with null and then cleared, so later reloads skip it until
        // setLoadingHandler is called again.
        if (mLoadingHandler != null)
            mLoadingHandler.run(null);

        mLoadingHandler = null;
    }

    //////// Loading Handler ////////

    public void setLoadingHandler(RunBlock loadingHandler)
    {
        mLoadingHandler = loadingHandler;
    }

    //////// Default Catalog ////////

    @Override
    protected StoreCatalog getDefaultCatalog()
    { return getMainStore().getCatalogForIdentifier("MainApp"); }

    /**
     * Null means no subcatalog is opened by default.
     */
    @Override
    protected String getDefaultSubcatalog()
    { return null; }

    public ViewGroup getContainerView()
    {
        // This returns null until the catalog view has captured its "container" blank view.
        MainAppCatalogView catalogView = (MainAppCatalogView) mCatalogView;
        return catalogView.getContainerView();
    }

    public View getDimView()
    {
        MainAppCatalogView catalogView = (MainAppCatalogView) mCatalogView;
        return catalogView.getDimView();
    }

    //////// Template Variables ////////

    @Override
    public HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView)
    {
        HashMap<String,String> stringDict = super.getTemplateVariablesForStoreView(storeView);

        {
            // Both keys get the same value; when there is no current subview, neither key is added
            // and any values from super remain.
            String currentSubView = getMainViewController().getCurrentSubView();

            if (currentSubView != null) {
                stringDict.put("CURRENT_SUBVIEW", currentSubView);
                stringDict.put("SUBVIEW", currentSubView);
            }
        }

        return stringDict;
    }

    @Override
    public HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView)
    {
        HashMap<String,String> environment = super.getEnvironmentForStoreView(storeView);

        {
            // This matches the template variables: both subview keys are set only when a current
            // subview exists.
            String currentSubView = getMainViewController().getCurrentSubView();

            if (currentSubView != null) {
                environment.put("CURRENT_SUBVIEW", currentSubView);
                environment.put("SUBVIEW", currentSubView);
            }
        }

        return environment;
    }

    //////// Job Handling ////////

    @Override
    public boolean handleJob(BKJob job)
    {
        // This stays true for the two job names handled here; any other job's result comes from
        // super.handleJob.
        boolean handled = true;

        if (job.getName().equals("MainView:PerformAction")) {
            // The context must be a HashMap holding an "action" string and a "params"
            // PapyrusActionParams; a params value of another type throws ClassCastException.
            HashMap<String,Object> context = (HashMap<String, Object>) job.getContext();
            String action = BKHashMap.getStringForKey(context, "action");
            PapyrusActionParams params = (PapyrusActionParams) context.get("params");

            this.didFireAction(action, null, params);
            job.finish();
        }
        else if (job.getName().equals("MainView:PerformScript")) {
            HashMap<String,Object> context = (HashMap<String, Object>) job.getContext();
            final String script = BKHashMap.getStringForKey(context, "script");
            final HashMap<String,Object> formData = BKHashMap.getDictionaryForKey(context, "formData");

            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    mCatalogView.performScript(script, formData);
                }
            };
            // The script is only queued here, and the job is finished right away, before the
            // script actually runs.
            addOperation(operation);

            job.finish();
        }
        else {
            handled = super.handleJob(job);
        }

        return handled;
    }

    //////// Private ////////

    private RunBlock mLoadingHandler;

}
