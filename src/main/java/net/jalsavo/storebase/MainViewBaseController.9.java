package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main view controller that routes display-unit actions and scripts to sub views, owns the freeze
 * overlay, and coordinates store, cloud, payment and local-library state.
 */
public class MainViewBaseController extends BKMainViewController
    implements MainStore.StoreObserver
    , MainCloud.CloudObserver
    , MainTracker.TrackerObserver
    , ArticleStore.StoreObserver
    , UnityAdsStore.UnityAdsObserver
    , AdColonyStore.AdColonyObserver
    , VungleStore.VungleStoreObserver
    , MyBooksStorage.Delegate
    , StoreFileStorage.Delegate
    , UserSuggestHelper.Delegate
    , JalsavoIabHelper.Delegate
    , PaymentViewBaseController.Delegate
    , AdultViewBaseController.Delegate
    , PapyrusBookViewController.Delegate
    , PapyrusContentsView.Delegate
    , PapyrusMarksView.Delegate {

    protected BKJobQueue            mJobQueue;
    protected boolean               mIgnoreUpdatingCatalogView;

    protected BookcaseStorage       mBookcaseStorage;
    protected MyBooksStorage        mBooksStorage;
    protected RecentBookList        mRecentBooks;
    protected ReadingNoteList       mReadingNotes;
    protected ReadingHistory        mReadingHistory;
    protected BKScriptRuntime       mScriptRuntime;

    protected HashMap<String, SubViewController> mSubViewControllers;
    protected ArrayList<SubViewController> mPopupControllers;
    protected String                mCurrentSubView;

    protected SubViewThrobberView   mThrobberView;
    protected boolean               mIsFreezing;
    protected UserSuggestHelper     mSuggestHelper;
    protected MainStore             mMainStore;
    protected MainCloud             mMainCloud;

    protected boolean               mPaymentStoresSetupDone;
    protected boolean               mCompletingPurchases;
    protected boolean               mPurchasingProduct;
    protected boolean               mRestoringPurchases;

    /**
     * Queues a data action for a display unit, switching to its sub view first when
     * "switch-subview" is set. Jobs are added after a delay, so a queued switch always precedes
     * the action.
     */
    public void performActionForDisplayUnit(String action, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "close-book");
        HashMap<String, Object> paramsDict = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

        // 10 ms normally; raised to 300 ms below when an open book is dismissed first, so the
        // action runs after the dismissal has had time to finish.
        long actionDelay = 10;

        if (catalog != null) {
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        }
        // Any action other than "subview" targets whichever sub view is showing at run time, not a
        // fixed one.
        if (!action.equals("subview")) {
            actionParams.setValueForProperty("subview", "__CURRENT__");
        }

        params.put("subview", subView);
        params.put("action", action);
        params.put("params", actionParams);

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            actionDelay = 300;
        }
        if (subView != null) {
            // No switch when the target is already the current sub view or is the topmost popup.
            if (!subView.equals(mCurrentSubView)) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    if (switchSubview)
                        mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    /**
     * Same flow as performActionForDisplayUnit, but for a script. The form data is the display
     * unit's whole data dictionary.
     */
    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "close-book");

        long actionDelay = 10;

        params.put("subview", subView);
        params.put("script", script);
        params.put("formData", displayUnit.getDataDict());

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            actionDelay = 300;
        }
        // "__MAIN__" never triggers a sub-view switch. Its script runs in the main view instead.
        if (subView != null && !subView.equals("__MAIN__")) {
            if (!subView.equals(mCurrentSubView)) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    if (switchSubview)
                        mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        // "__MAIN__" goes to the MainView:PerformScript job; every other sub view, including null,
        // goes to StoreView:PerformScript.
        if ("__MAIN__".equals(subView)) {
            BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("MainView:PerformScript", params);
                }
            });
        } else {
            BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("StoreView:PerformScript", params);
                }
            });
        }
    }

    /**
     * Shows a display unit as a popup. There is no "close-book" handling here, so the delay is
     * always 10 ms.
     */
    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        HashMap<String, Object> paramsDict = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

        if (catalog != null) {
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        }
        // The popup learns which display unit and catalog opened it, and always targets the sub
        // view showing at run time.
        actionParams.setValueForProperty("display-unit", displayUnit.getIdentifier());
        actionParams.setValueForProperty("subview", "__CURRENT__");

        params.put("subview", subView);
        params.put("action", "popup");
        params.put("params", actionParams);

        if (subView != null) {
            if (!subView.equals(mCurrentSubView) && switchSubview == true) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    /**
     * Message number 1002 has only an OK button; 1003 below offers Cancel and Login. Responses are
     * matched by these numbers.
     */
    public void alertToLogin() {
        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
        promptMessageWithNumber(1002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }

    public void promptToLogin() {
        String message = BKResources.getLocalizedString(R.string.msg_cloud_018, "클라우드를 사용하면 더 편리하고 풍부한 독서를 하실 수 있습니다.");
        promptToLoginWithMessage(message);
    }

    public void promptToLoginWithMessage(String message) {
        this.promptMessageWithNumber(  1003
                , BKResources.getLocalizedString(R.string.alert_notify, "알림")
                , message
                , BKResources.getLocalizedString(R.string.label_cancel, "취소")
                , BKResources.getLocalizedString(R.string.label_login, "로그인")
                , null);
    }

    /**
     * Wipes purchases, caches, library lists, history and script state, then reloads the catalog.
     * The work runs after the freeze overlay has been added.
     */
    public void resetAppWithHandler(final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                // Logout comes first, so nothing cleared below is synced back from a live session.
                if (mMainCloud.isLoggedIn())
                    mMainCloud.logout();

                mMainStore.removeAllPurchaseInfos();
                mMainStore.removeAllSubscriptionInfos();
                mMainStore.removeAllPointsInfos();
                mMainStore.resetAdult();
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();

                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                // Books are discarded while the storage still lists them; resetItems afterwards
                // would leave nothing to iterate.
                for (MyBooksItem item : mBooksStorage.getItems()) {
                    item.discardBook();
                }
                mBookcaseStorage.resetItems();
                mRecentBooks.resetItems();
                mReadingNotes.resetItems();
                mBooksStorage.resetItems();
                mReadingHistory.resetHistory();

                mScriptRuntime.reset();

                reloadCatalogView();
                // Catalog updates are ignored from the call until this point, so store callbacks
                // during the wipe cannot redraw a half-cleared catalog.
                mIgnoreUpdatingCatalogView = false;

                String message = BKResources.getLocalizedString(R.string.msg_app_005, "초기화되었습니다.");
                showMessage(message);
                unfreeze();
                handler.run(null);
            }
        });
        // Set after scheduling but before the delayed block can run, so it covers the whole reset.
        mIgnoreUpdatingCatalogView = true;
    }

    /**
     * Clears caches but keeps books that are still on the bookcase. Product and membership lists
     * are queried again, in that order, before the catalog is reloaded and the overlay removed.
     */
    public void clearAllCacheWithHandler(final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();

                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                for (MyBooksItem item : mBooksStorage.getItems()) {
                    if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                        item.discardBook();
                    }
                }

                mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object param) {
                        mMainStore.queryMembershipListForSubscriptions(new RunBlock() {
                            @Override
                            public void run(Object param) {
                                reloadCatalogView();
                                mIgnoreUpdatingCatalogView = false;

                                String message = BKResources.getLocalizedString(R.string.msg_app_007, "임시 데이터가 삭제되었습니다.");
                                showMessage(message);
                                unfreeze();
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        });
        mIgnoreUpdatingCatalogView = true;
    }

    public void setRemoteNotificationEnabled(boolean enabled) {
    }

    public void setMaximumStorageSize(int gigaBytes) {
    }

    public void setScreenLockerEnabled(boolean enabled) {

    }

    /**
     * Shows the overlay in message mode. It is added to the root view at most once, and
     * mIsFreezing is set even when there is no overlay view.
     */
    public void freezeWithMessage(String message) {
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(false);
            mThrobberView.setMessage(message);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }
        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    /**
     * Progress mode starts at zero total and zero progress, so a value left from an earlier freeze
     * is never shown.
     */
    public void freezeWithProgressMessage(String message) {
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(true);
            mThrobberView.setMessage(message);
            mThrobberView.setTotalSize(0);
            mThrobberView.setProgress(0);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }
        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    /**
     * Removal is deferred 10 ms and re-checks mIsFreezing. A freeze called again within that
     * window keeps the overlay instead of making it flicker.
     */
    public void unfreeze() {
        if (mThrobberView != null) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (mIsFreezing == false) {
                        mThrobberView.removeFromSuperview();
                    }
                }
            });
        }
        mIsFreezing = false;
        mSuggestHelper.didUnfreeze();
    }

    // BKMainViewController
    @Override
    public ViewGroup getRootView() {
        // While a controller is presented, its view is the root, so overlays such as the throbber
        // appear above it rather than behind.
        if (getPresentedViewController() != null) {
            if (getPresentedViewController() instanceof BKViewController) {
                return getPresentedViewController().getRootView();
            } else {
                return getPresentedViewController().getView();
            }
        }
        return super.getRootView();
    }

    protected SubViewController getCurrentSubViewController() {
        return (mCurrentSubView != null)
                ? mSubViewControllers.get(mCurrentSubView): null;
    }

    /**
     * The last popup wins over the current sub view. Returns null when neither exists.
     */
    protected SubViewController getTopmostSubViewController() {
        SubViewController topmostController = getCurrentSubViewController();

        if (mPopupControllers.size() > 0) {
            topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
        }
        return topmostController;
    }

    /**
     * Creates the controller for a sub view on first use and caches it by name. It is registered
     * as a job handler only once, at creation.
     */
    protected SubViewController getSubViewControllerForSubView(String subView) {
        if (mSubViewControllers.get(subView) == null) {
            Class subViewClass = getClassForSubView(subView);
            SubViewController subViewController = createSubViewController(subViewClass);
            subViewController.setSubView(subView);
            mJobQueue.addJobHandler(subViewController);
            mSubViewControllers.put(subView, subViewController);
        }
        return mSubViewControllers.get(subView);
    }

    /**
     * Resolves the class from the display unit's "controller" value, for example "Store" gives
     * class "StoreController" looked up under "store". Returns null when the sub view has no
     * display unit.
     */
    protected Class getClassForSubView(String subView) {
        Class klass = null;
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);

        if (displayUnit != null) {
            String controller = BKHashMap.getStringForKey(displayUnit.getDataDict(),"controller");
            String className = String.format("%sController", controller);

            klass = getClassForName(controller.toLowerCase(), className);
        }
        return klass;
    }

    protected Class getClassForCatalog(StoreCatalog catalog) {
        Class klass = null;
        // The main catalog's own controller comes from its "__MAIN__" subcatalog display unit,
        // resolved the same way as for sub views.
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");

        if (displayUnit != null) {
            String controller = BKHashMap.getStringForKey(displayUnit.getDataDict(),"controller");
            String className = String.format("%sController", controller);

            klass = getClassForName(controller.toLowerCase(), className);
        }
        return klass;
    }

    protected boolean isCloudEnabled() {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        // Cloud features are off unless the MainApp catalog sets "cloud-enabled".
        return BKHashMap.getBoolForKey(mainCatalog.getDataDict(), "cloud-enabled", false);
    }

    protected void setupPaymentStores() {
        // Agents are tracked by store name. Each setup callback removes its store, and the last
        // one restores pending purchases before the setup-done flag is set.
        final HashMap<String, PaymentAgent> waitingAgents = new HashMap<String, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.startSetup(new RunBlock() {
                @Override
                public void run(Object param) {
                    boolean success = (Boolean) param;

                    // A store whose setup failed is disabled, but it still counts toward
                    // completion.
                    if (success == false) {
                        mMainStore.disablePaymentStore(agent.getStore());
                    }

                    waitingAgents.remove(agent.getStore());
                    if (waitingAgents.size() == 0) {
                        completeProcessingPurchases();
                        mPaymentStoresSetupDone = true;
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
    }

    protected void completeProcessingPurchases() {
        // Waits for every agent to report its pending purchases. Completion runs once, only if any
        // remain.
        final HashMap<String, PaymentAgent> waitingAgents = new HashMap<String, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.restoreProcessingPurchases(new RunBlock() {
                @Override
                public void run(Object param) {
                    waitingAgents.remove(agent.getStore());

                    if (waitingAgents.size() == 0) {
                        if (mMainStore.hasProcessingPurchases()) {
                            String message = BKResources.getLocalizedString(R.string.msg_store_029, "구매 처리를 완료하는 중입니다.");
                            showMessage(message);
                            mMainStore.completeProcessingPurchases();
                        }
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
        // Set as soon as restoring starts, not when it finishes.
        mCompletingPurchases = true;
    }

    /**
     * Pending purchases may be completed only after store setup, and only when no completion,
     * purchase or restore is already under way.
     */
    protected boolean shouldCompleteProcessingPurchases() {
        return (mPaymentStoresSetupDone == true)
                && (mCompletingPurchases == false)
                && (mPurchasingProduct == false)
                && (mRestoringPurchases == false);
    }

    /**
     * On first launch the ID is just stored. Later, a changed device ID triggers repair using the
     * previously saved ID.
     */
    protected void configureDevice() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        String deviceID = BaseKit.getDeviceID();
        String savedDeviceID = userDefaults.getString("MainView:DeviceID", null);
        if (savedDeviceID != null) {
            if (!savedDeviceID.equals(deviceID)) {
                repairDeviceWithOldIdentifier(savedDeviceID);
            }
        }
        editor.putString("MainView:DeviceID", deviceID);
        editor.apply();
    }

    protected void setDeviceToRepair(String device) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        editor.putString("MainView:DeviceToRepair", device);
        editor.apply();
    }

    protected void removeDeviceToRepair() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        // Putting null removes the key in SharedPreferences, so getDeviceToRepair returns null
        // afterwards.
        editor.putString("MainView:DeviceToRepair", null);
        editor.apply();
    }

    protected String getDeviceToRepair() {
        SharedPreferences userDefaults = getUserDefaults();
        return userDefaults.getString("MainView:DeviceToRepair", null);
    }

    protected void applyUserSettings(UserSettings userSettings) {
        setRemoteNotificationEnabled(userSettings.isRemoteNotificationEnabled());
        setScreenLockerEnabled(userSettings.isScreenLockerEnabled());
        setMaximumStorageSize(userSettings.getMaximumStorageSize());
    }

    protected void saveRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        // A null current sub view leaves the previously saved value in place.
        if (mCurrentSubView != null) {
            editor.putString("MainView:RecentSubView", mCurrentSubView);
            editor.apply();
        }
    }

    /**
     * Restores the last sub view unless the MainApp catalog sets "restores-when-loaded" to false
     * (it defaults to true). A saved name with no display unit falls back to the default.
     */
    protected void restoreRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        String subView = userDefaults.getString("MainView:RecentSubView", null);

        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        if (BKHashMap.getBoolForKey(mainCatalog.getDataDict(), "restores-when-loaded", true) == false) {
            subView = getDefaultSubView();
        }
        if (subView == null || getDisplayUnitForSubView(subView) == null) {
            subView = getDefaultSubView();
        }
        // The default may also be null, in which case the sub view is left unchanged.
        if (subView != null) {
            setSubView(subView);
        }
    }

    protected void clearRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        editor.remove("MainView:RecentSubView");
        editor.apply();
    }

    protected void informPrivacyNotice() {
        if (mMainStore.shouldInformPrivacyNotice())
            presentPrivacyView();
    }

    /**
     * Unlike clearAllCacheWithHandler, this resets the catalogs themselves and leaves purchase
     * info and library lists untouched.
     */
    protected void resetDataForTestMode() {
        mMainStore.discardAllCache();
        mMainStore.resetCatalogs();

        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();

        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                item.discardBook();
            }
        }
    }

    // Instantiates the controller through its (MainViewBaseController) constructor; null on failure.
    protected SubViewController createSubViewController(Class klass) {
        try {
            // The class must declare a constructor taking exactly MainViewBaseController.
            SubViewController object = (SubViewController)klass.getDeclaredConstructor(MainViewBaseController.class).newInstance(this);
            return object;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
