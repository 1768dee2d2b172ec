package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

// Base controller for store views. Covers scheduled actions and scripts to run when work
// finishes, saving and restoring recent catalog state, and refreshing date, media, time and
// expiry labels on timers.
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate,
        BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder,
        StoreViewBaseControllerExport {

    protected Timer mDateTimer;
    protected Timer mExpiryTimer;

    protected Size mDetailViewSize;

    protected ArrayList<StoreContainerView> mContainerStack;
    protected StorePopupBaseView mPopupView;
    protected StoreCatalogBaseView mCatalogView;

    protected StoreCatalog mCatalog;
    protected String mSubcatalog;
    protected DisplayUnit mCategory;

    protected boolean mContainerMode;

    protected PapyrusActionDispatcher mActionDispatcher;
    protected String mActionWhenDone;
    protected HashMap<String, Object> mParamsWhenDone;

    protected StoreBaseView mScriptOwner;
    protected String mScriptWhenDone;
    protected String mFormWhenDone;

    protected boolean mPlayingBGM;
    protected BKAudioPlayer mBgmPlayer;

    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }

    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }

    public StoreContainerView getTopmostContainerView() {
        // With no pushed containers the catalog view is the topmost container.
        return (mContainerStack.size() > 0) ? BKArrayList.getLastObject(mContainerStack) : mCatalogView;
    }

    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreContainerView container = getTopmostContainerView();
        if (container instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView) container;
        }
        return mCatalogView;
    }

    public StoreBaseView getTopmostContentView() {
        StoreContainerView container = getTopmostContainerView();
        // The last detail view pushed on the topmost container wins over the container itself.
        if (container.getDetailStack().size() > 0) {
            return BKArrayList.getLastObject(container.getDetailStack());
        }
        return container;
    }

    public StoreBaseView getTopmostStoreView() {
        // An open popup always counts as the topmost store view.
        return (mPopupView != null) ? mPopupView : getTopmostContentView();
    }

    public void setContainerMode(boolean containerMode) {
        mContainerMode = containerMode;
        // Container mode stops the catalog view from updating itself.
        mCatalogView.setAvoidsUpdating(mContainerMode);
    }

    public boolean isContainerMode() {
        return mContainerMode;
    }

    /**
     * Types other than showcase, collection, panes and banner are ignored.
     */
    public void saveDisplayUnit(DisplayUnit displayUnit) {
        if (displayUnit.getType().equals("showcase")) {
            mCatalog.setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("collection")) {
            mCatalog.setDisplayUnitInCollectionOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("panes")) {
            mCatalog.setDisplayUnitInPanesOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("banner")) {
            mCatalog.setDisplayUnitInBannerOfName(displayUnit, displayUnit.getOwner());
        }
    }

    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String actionWhenDone = params.valueForProperty("action-when-done");

        // Without "action-when-done" an earlier scheduled action and its params are kept, not
        // cleared.
        if (actionWhenDone != null) {
            HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = actionWhenDone;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (mActionWhenDone != null) {
            // Copies the scheduled params so the stored map is not changed. On a key collision the
            // result's value wins.
            HashMap<String, Object> params = new HashMap<String, Object>(mParamsWhenDone);
            if (result != null) {
                params.putAll(result);
            }
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            // Captured in a final local because mActionWhenDone is cleared below, before the
            // delayed block runs.
            final String actionWhenDone = mActionWhenDone;
            // The action fires after a 10 ms delay, not inline. The post-action scheduled below
            // uses the same delay and is queued after this block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDone, mActionDispatcher, actionParams);
                    // Read from the merged params, so a result carrying "close-popup" can close
                    // the popup even when the scheduled params did not ask for it.
                    if (actionParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });

            performPostActionForParams(actionParams, mActionDispatcher);
            performPostScriptForParams(actionParams);

            // A scheduled action is one-shot: it is cleared once dispatched, and a later call does
            // nothing until another action is scheduled.
            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String scriptWhenDone = params.valueForProperty("script-when-done");

        if (scriptWhenDone != null) {
            String formWhenDone = params.valueForProperty("form-when-done");
            mScriptWhenDone = scriptWhenDone;
            mFormWhenDone = formWhenDone;
            // The owner is fixed when scheduling, so the script later runs on the view that asked
            // for it even if another view is on top by then. With no dispatcher it falls back to
            // the topmost view at run time.
            mScriptOwner = (mActionDispatcher != null)
                    ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        }
    }

    public void cancelScheduledScriptWhenDone() {
        mScriptWhenDone = null;
        mFormWhenDone = null;
        mScriptOwner = null;
    }

    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (mScriptWhenDone != null) {
            final String scriptWhenDone = mScriptWhenDone;

            // If the named form fails validation, the script is dropped. The scheduled state is
            // still cleared below.
            if (mFormWhenDone == null || ((mScriptOwner != null) ? mScriptOwner : getTopmostStoreView())
                    .validateFormDataForIdentifier(mFormWhenDone)) {
                final StoreBaseView view = (mScriptOwner != null) ? mScriptOwner : getTopmostStoreView();
                HashMap<String, Object> formData = (mFormWhenDone != null)
                        ? view.getFormDataForIdentifier(mFormWhenDone) : null;
                // Form data is copied before merging. Result keys override form fields of the same
                // name.
                final HashMap<String, Object> params = (formData != null)
                        ? new HashMap<String, Object>(formData) : new HashMap<String, Object>();
                if (result != null) {
                    params.putAll(result);
                }

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        view.performScript(scriptWhenDone, params);
                    }
                };
                // Queued through addOperation rather than run directly.
                addOperation(operation);
            }

            // Cleared on both paths, so a failed validation also cancels the script.
            mScriptWhenDone = null;
            mFormWhenDone = null;
            mScriptOwner = null;
        }
    }

    public void performPostActionForParams(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        String postAction = params.valueForProperty("post-action");

        if (postAction != null) {
            HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, postParams);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");

        // A post-script is skipped when the post-action is "script".
        if (postScript != null && !"script".equals(postAction)) {
            final StoreBaseView view = getTopmostStoreView();
            String postForm = params.valueForProperty("post-form");
            if (postForm == null || view.validateFormDataForIdentifier(postForm)) {
                HashMap<String, Object> formData = (postForm != null)
                        ? view.getFormDataForIdentifier(postForm) : null;

                final String script = postScript;
                // Null when no post-form is given, so the script then runs with no params.
                final HashMap<String, Object> params_ = formData;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        view.performScript(script, params_);
                    }
                };
                addOperation(operation);
            }
        }
    }

    public void reloadScheduledViewsOnCurrentView() {
        StoreContainerView container = getTopmostContainerView();
        container.reloadScheduledViews();
    }

    public void suspendObjectsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        view.didSuspend();
    }

    public void resumeObjectsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        view.didResume();
    }

    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        if (view.needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void setScrollsToTopOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        setScrollsToTopOnSubview(view);
    }

    protected void prepareCatalogView() {
        // Updates are suppressed while category or catalog is being set. The previous flag is
        // restored rather than forced off, so container mode keeps suppressing afterwards.
        boolean lastAvoidsUpdating = mCatalogView.avoidsUpdating();
        mCatalogView.setAvoidsUpdating(true);
        if (mCategory != null) {
            if (mSubcatalog != null) {
                mCatalogView.setCategory(mCategory, mCatalog, mSubcatalog);
            } else {
                mCatalogView.setCategory(mCategory, mCatalog);
            }
        } else {
            if (mSubcatalog != null) {
                mCatalogView.setCatalog(mCatalog, mSubcatalog);
            } else {
                mCatalogView.setCatalog(mCatalog);
            }
        }
        mCatalogView.setAvoidsUpdating(lastAvoidsUpdating);
    }

    protected void saveRecentCatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        // One key per sub view, e.g. "Books:RecentCatalog" when getSubView() gives "Books".
        String key = String.format("%s:RecentCatalog", getSubView());
        // Removing first means a null value clears the stored entry instead of leaving a stale
        // one.
        editor.remove(key);
        if (mCatalog != null) {
            editor.putString(key, mCatalog.getIdentifier());
        }
        editor.apply();
    }

    private void restoreRecentCatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:RecentCatalog", getSubView());
        String identifier = userDefaults.getString(key, null);
        if (identifier != null) {
            // With nothing stored, mCatalog keeps its current value.
            mCatalog = getMainStore().getCatalogForIdentifier(identifier);
        }
    }

    protected void saveRecentSubcatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        // Requires mCatalog to be set. Subcatalog, category and layout are stored per sub view and
        // per catalog identifier.
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mSubcatalog != null) {
            editor.putString(key, mSubcatalog);
        }
        editor.apply();
    }

    private void restoreRecentSubcatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
        String subcatalog = userDefaults.getString(key, null);
        if (subcatalog != null) {
            mSubcatalog = subcatalog;
        }
    }

    protected void saveRecentCategory() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCategory != null) {
            editor.putString(key, mCategory.getIdentifier());
        }
        editor.apply();
    }

    protected void restoreRecentCategory() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        String identifier = userDefaults.getString(key, null);
        if (identifier != null) {
            // The lookup uses mSubcatalog, so the subcatalog must be restored before the category.
            DisplayUnit category = getCategoryForIdentifier(identifier);
            // An identifier that no longer resolves in this catalog leaves mCategory unchanged.
            if (category != null) {
                mCategory = category;
            }
        }
    }

    protected void saveRecentLayout() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCatalogView.getLayout() != null) {
            editor.putString(key, mCatalogView.getLayout());
        }
        editor.apply();
    }

    protected void restoreRecentLayout() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        String layout = userDefaults.getString(key, null);
        if (layout != null) {
            mCatalogView.setLayout(layout);
        }
    }

    protected void startPlayingBGM() {
        if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mPlayingBGM = true;
        }
    }

    protected void layoutDetailViews() {
        for (StoreContainerView containerView : mContainerStack) {
            // Only detail containers currently shown are repositioned.
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(getDetailViewFrame());
            }
        }
        if (!mCatalogView.getDetailContainer().isHidden()) {
            mCatalogView.getDetailContainer().setFrame(getDetailViewFrame());
        }
    }

    protected Rect getDetailViewFrame() {
        boolean statusBarVisible = !isStatusBarHidden();
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Example: root 1024x768, detail 600x500, visible 20 pt status bar gives x = (1024-600)/2
        // = 212, y = (20 + 268)/2 = 144, h = 500-20 = 480. With the status bar hidden, y = 134 and
        // h = 500.
        float x = (BKView.getBounds(getRootView()).width - mDetailViewSize.width) / 2;
        float y = ((statusBarVisible ? statusBarHeight : 0)
                + (BKView.getBounds(getRootView()).height - mDetailViewSize.height)) / 2;
        float w = mDetailViewSize.width;
        float h = mDetailViewSize.height - (statusBarVisible ? statusBarHeight : 0);
        return new Rect(x, y, w, h);
    }

    /**
     * True if any view asks for points, checking pushed containers and their details, the
     * catalog's details, the popup and the catalog view.
     */
    protected boolean needsInquiringPoints() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (containerView.needsInquiringPoints()) {
                return true;
            }
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }
        if (mPopupView != null && mPopupView.needsInquiringPoints()) {
            return true;
        }
        if (mCatalogView.needsInquiringPoints()) {
            return true;
        }
        return false;
    }

    protected void updateExpiryLabels() {
        // Every level is refreshed in the same order: each container's details then the container,
        // the catalog's details, the popup, and the catalog view last.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateExpiryLabels();
        }
        mCatalogView.updateExpiryLabels();
    }

    protected void startExpiryTimer() {
        // Repeats every 30000 ms (30 s). The handler is bound to the main looper, so labels are
        // updated on the UI thread.
        mExpiryTimer = TimerUtils.createScheduledTimer(30000, true, true, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message) {
                // Drops a tick that arrives after stopExpiryTimer has cleared the field.
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }

    protected void stopExpiryTimer() {
        // Must follow startExpiryTimer, since the field is null otherwise.
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    protected void updateDateLabels() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateDateLabels();
        }
        mCatalogView.updateDateLabels();
    }

    protected void updateMediaViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (mPopupView != null) {
            mPopupView.updateMediaViews();
        }
        mCatalogView.updateMediaViews();
    }

    protected void updateTimeViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (mPopupView != null) {
            mPopupView.updateTimeViews();
        }
        mCatalogView.updateTimeViews();
    }

    protected void startDateTimer() {
        // Repeats every 100 ms, refreshing date labels, media and time views about ten times a
        // second.
        mDateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Ignores ticks delivered after stopDateTimer.
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }

    protected void stopDateTimer() {
        // Must follow startDateTimer, since the field is null otherwise.
        mDateTimer.cancel();
        mDateTimer = null;
    }

    protected void handleDateTimer() {
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    protected DisplayUnit getCategoryForIdentifier(String identifier) {
        // With a subcatalog selected, categories are looked up only within it.
        return (mSubcatalog != null)
                ? mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog)
                : mCatalog.getCategoryForIdentifier(identifier);
    }

    protected HashMap<String, String> getTemplateVariablesForSubView(String subView) {
        HashMap<String, String> templateVariables = new HashMap<>();

        // add string values of the sub view's display unit as template variables
        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);
        if (displayUnit != null && displayUnit.getDataDict() != null) {
            // Only String values are exported, and each key gets a "subview." prefix, e.g. "title"
            // becomes "subview.title". Other value types are skipped.
            for (String key: displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                if (value instanceof String) {
                    String key2 = String.format("subview.%s", key);
                    templateVariables.put(key2, (String) value);
                }
            }
        }

        return templateVariables;
    }

}
