package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCatalogV1;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import org.liquidplayer.javascript.JSValue;

/**
 * Controller for a store screen. It serves as delegate and service provider for its store views
 * and as the bridge for their scripts, and passes most lookups on to its own getters or the main
 * view controller.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

    protected boolean mPlayingBGM;
    protected boolean mPresentingGuidePopup;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;

    protected StoreCatalog mCatalog;
    protected StorePopupBaseView mPopupView;
    protected StoreCatalogBaseView mCatalogView;

    protected HashMap<String, String> mVariablesForSubView;

    /**
     * Back handling goes innermost first: the topmost store view, then an open popup, then the
     * detail stack, then a nested catalog or page container. Only the root catalog falls through
     * to super. Returns true unless super decides, including when the container is neither a
     * catalog nor a page view and nothing is closed.
     */
    @Override
    protected boolean handleBackPressed() {
        boolean result = true;
        StoreBaseView topmostView = getTopmostStoreView();
        if (!topmostView.handleBackPressed()) {
            if (mPopupView != null) {
                // close popup
                dismissPopupView();
            }
            else {
                StoreContainerView containerView = getTopmostContainerView();
                if (containerView.getDetailStack().size() > 0) {
                    // With two or more details, one is popped. With exactly one left, the whole
                    // detail layer is dismissed instead of popping to an empty stack.
                    if (containerView.getDetailStack().size() > 1) {
                        popDetailView();
                    }
                    else {
                        dismissDetailView();
                    }
                }
                else {
                    if (containerView != mCatalogView) {
                        if (containerView instanceof StoreCatalogBaseView) {
                            // back to catalog view
                            dismissCatalogView();
                        }
                        else if (containerView instanceof StorePageBaseView) {
                            // back to page view
                            dismissPageView();
                        }
                    }
                    else {
                        // catalog view -> handle back pressed in super
                        result = super.handleBackPressed();
                    }
                }
            }
        }
        return result;
    }

    // StoreViewBaseControllerExport

    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String, Object> dataDict) {
        final PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(dataDict));
        // The action fires before the close-popup check, so it runs while the popup is still up.
        // Analytics always go through the root catalog view, whichever view the script belongs to.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, params);
                if (params.boolValueForProperty("close-popup", false))
                    dismissPopupView();
                mCatalogView.sendAnalyticsEventForParams(params);
            }
        });
    }

    @Override
    public void scriptPointsForIdentifier(final BKScriptContext context, String identifier, final JSValue handler) {
        // The lookup answers through a callback. The handler is not called there but queued on the
        // script context with addOperation. A null handler still runs the query, but the result is
        // dropped.
        getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StorePoints points = (StorePoints)param;
                final PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            // The handler gets a single PointsInfo bridge, or no arguments when
                            // the store has no info for these points.
                            if (pointsInfo != null) {
                                context.callWithArguments(handler, BKArrayList.getArrayWithObjects(new Object[]{new PointsInfo.Bridge(context, pointsInfo)}));
                            }
                            else {
                                context.callWithArguments(handler, null);
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public void scriptMembershipForIdentifier(final BKScriptContext context, String identifier, final JSValue handler) {
        getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreMembership membership = (StoreMembership)param;
                final SubscriptionInfo subscription = getMainStore().getSubscriptionInfoForMembership(membership);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            // The handler gets a single SubscriptionInfo bridge, or no arguments
                            // when the membership has no subscription info.
                            if (subscription != null) {
                                context.callWithArguments(handler, BKArrayList.getArrayWithObjects(new Object[]{new SubscriptionInfo.Bridge(context, subscription)}));
                            }
                            else {
                                context.callWithArguments(handler, null);
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
        return (objectView != null) ? new PapyrusObjectView.Bridge(context, objectView): null;
    }

    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier) {
        StoreBaseView storeView = getStoreViewForIdentifier(identifier);
        return (storeView != null) ? new StoreBaseView.Bridge(context, storeView): null;
    }

    @Override
    public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier) {
        // A null identifier means this controller's catalog. Otherwise the store's lookup result
        // is wrapped without a null check.
        StoreCatalog catalog = mCatalog;
        if (identifier != null) {
            catalog = getMainStore().getCatalogForIdentifier(identifier);
        }
        StoreCatalog.Bridge catalogBridge = new StoreCatalog.Bridge(context, catalog);
        return catalogBridge;
    }

    @Override
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String identifier) {
        // A null identifier means the default bookcase. Otherwise the lookup result is wrapped
        // without a null check.
        MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
        if (identifier != null) {
            bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        }
        MyBooksItemList.Bridge bookcaseBridge = new MyBooksItemList.Bridge(context, bookcase);
        return bookcaseBridge;
    }

    @Override
    public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
        // Unknown keys and identifiers with no matching object give null. The key must not be
        // null. Display units are looked up only in this controller's catalog.
        HashMap<String, Object> map = null;
        if (key.equals("product")) {
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            if (product != null) {
                map = product.getDataDict();
            }
        }
        else if (key.equals("item")) {
            StoreItem item = getMainStore().getItemForIdentifier(identifier);
            if (item != null) {
                map = item.getDataDict();
            }
        }
        else if (key.equals("membership")) {
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            if (membership != null) {
                map = membership.getDataDict();
            }
        }
        else if (key.equals("display-unit")) {
            DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit != null) {
                map = displayUnit.getDataDict();
            }
        }
        return map;
    }

    @Override
    public Object scriptModuleForKey(BKScriptContext context, String key, String identifier) {
        Object module = null;
        if (key.equals("catalog")) {
            StoreCatalog catalog = mCatalog;
            if (identifier != null) {
                catalog = getMainStore().getCatalogForIdentifier(identifier);
            }
            // Modules expose the catalog through the V1 bridge, unlike the catalog lookup, which
            // uses StoreCatalog.Bridge.
            module = new StoreCatalogV1.Bridge(context, catalog);
        }
        else if (key.equals("bookcase")) {
            MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
            if (identifier != null) {
                bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
            }
            module = new MyBooksItemList.Bridge(context, bookcase);
        }
        else if (key.equals("jukebox")) {
            // The identifier is ignored; every caller shares one jukebox.
            module = BKJukebox.getSharedInstance();
        }
        return module;
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key) {
        // Unknown keys give null.
        String value = null;
        if (key.equals("device-id")) {
            value = BKDevice.getCurrentDevice().getUniqueIdentifier();
        }
        else if (key.equals("device-type")) {
            value = BKDevice.getCurrentDevice().getType();
        }
        else if (key.equals("device-model")) {
            value = BKDevice.getCurrentDevice().getModel();
        }
        else if (key.equals("device-manufacturer")) {
            value = BKDevice.getCurrentDevice().getManufacturer();
        }
        else if (key.equals("device-token")) {
            // Assumes the shared app delegate is a BookAppBaseDelegate; any other type throws
            // ClassCastException here.
            BookAppBaseDelegate appDelegate = (BookAppBaseDelegate)BKAppDelegate.getSharedDelegate();
            value = appDelegate.getDeviceToken();
        }
        else if (key.equals("os-version")) {
            value = BKDevice.getCurrentDevice().getSystemVersion();
        }
        return value;
    }

    @Override
    public Object scriptStatusForKey(BKScriptContext context, String key) {
        Object value = null;
        if (key.equals("network")) {
            // Reachability is checked first, so an unreachable network is never reported as
            // cellular. Anything reachable and not cellular counts as wifi.
            if (!BKNetwork.isNetworkReachable())
                value = "offline";
            else if (BKNetwork.isCellularNetwork())
                value = "cellular";
            else
                value = "wifi";
        }
        return value;
    }

    // StoreBaseView.Delegate

    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView storView) {
        return getMainStore();
    }

    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView storView) {
        return getMainCloud();
    }

    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView storView) {
        return getMainTracker();
    }

    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storView) {
        return getMainAnalytics();
    }

    @Override
    public ArticleStore getArticleStoreForStoreView(StoreBaseView storView) {
        return getArticleStore();
    }

    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView storView) {
        return getPackageStorage();
    }

    @Override
    public MyBooksStorage getBooksStorageForStoreView(StoreBaseView storView) {
        return getBooksStorage();
    }

    @Override
    public StoreFileStorage getFileStorageForStoreView(StoreBaseView storView) {
        return getFileStorage();
    }

    @Override
    public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storView) {
        return getBookcaseStorage();
    }

    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView storView) {
        return getRecentBooks();
    }

    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView) {
        return getReadingNotes();
    }

    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView) {
        return getReadingHistory();
    }

    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storView) {
        return getPlaylistStorage();
    }

    @Override
    public WishList getWishListForStoreView(StoreBaseView storView) {
        return getWishList();
    }

    @Override
    public AppSettings getAppSettingsForStoreView(StoreBaseView storView) {
        return getAppSettings();
    }

    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView storView) {
        return getUserSettings();
    }

    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView) {
        return getUserDefaults();
    }

    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView) {
        return getScriptRuntime();
    }

    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView) {
        return getReadingSeries();
    }

    @Override
    public String getAppIDForStoreView(StoreBaseView storView) {
        return getAppID();
    }

    @Override
    public BKViewController getRootViewControllerForStoreView(StoreBaseView storView) {
        return getMainViewController();
    }

    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item) {
        return getMainViewController().getPurchasedProductContainsItem(item);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean doesExpire) {
        return getMainViewController().containsItemsForProductInPurchasedProducts(product, doesExpire);
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean doesExpire) {
        return getMainViewController().containsItemInPurchasedProducts(item, doesExpire);
    }

    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product) {
        return getMainViewController().isProductPurchased(product);
    }

    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri uri, String media) {
        boolean can = false;
        if (media.equals("audio")) {
            if (URLUtils.isFileURL(uri)) {
                // A local audio file is playable only if it exists and is not the file being
                // recorded right now. A stopped recorder, or one writing another URL, allows it.
                // Non-file URLs are assumed playable, and any media other than audio never is.
                if (BKFileManager.fileExistsAtPath(uri.getPath()) && (mAudioRecorder.isStopped() || !uri.equals(mAudioRecorder.getURL()))) {
                    can = true;
                }
            }
            else {
                can = true;
            }
        }
        return can;
    }

    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri uri, String media) {
        // A null URI means any URL: true whenever the player is playing at all.
        return (media.equals("audio") && mAudioPlayer.isPlaying() && (uri == null || uri.equals(mAudioPlayer.getURL())));
    }

    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri uri, String media) {
        // A null URI means any URL: true whenever the recorder is recording at all.
        return (media.equals("audio") && mAudioRecorder.isRecording() && (uri == null || uri.equals(mAudioRecorder.getURL())));
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView) {
        return mPlayingBGM;
    }

    @Override
    public boolean storeViewIsLandscape(StoreBaseView storeView) {
        return isLandscape();
    }

    @Override
    public String getContainingSubViewForStoreView(StoreBaseView storeView) {
        // A view attached under some other root gets no subview name. A view with no parent still
        // gets this controller's subview.
        if (storeView.getParent() != null && !BKView.isDescendantOfView(storeView, getRootView())) {
            return null;
        }
        return getSubView();
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView) {
        StoreCatalogBaseView catalogView;
        // A detached view is not in the hierarchy, so its owner is searched for the containing
        // catalog instead.
        if (storeView.getParent() == null && storeView.getOwner() != null) {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
        }
        else {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView);
        }

        return catalogView;
    }

    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView) {
        StoreBaseView topmostView = null;
        // Widget and navibar views are their own topmost content. The class match is exact, so
        // subclasses do not count. For each class in order, the owner's catalog is tried before
        // the view itself. Only when neither matches does the controller's topmost content view
        // apply.
        for (Class klass : BKArrayList.getArrayWithObjects(new Class[]{StoreWidgetView.class, SubViewNavibarView.class})) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (catalogView != null) {
                    if (catalogView.getClass().equals(klass)) {
                        return catalogView;
                    }
                }
            }
            if (storeView.getClass().equals(klass)) {
                return storeView;
            }
        }
        topmostView = getTopmostContentView();
        return topmostView;
    }

    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView) {
        StoreBaseView topmostView = null;
        // Same rule as for the topmost content view, but the fallback is the controller's topmost
        // store view.
        for (Class klass : BKArrayList.getArrayWithObjects(new Class[]{StoreWidgetView.class, SubViewNavibarView.class})) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView containingView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (containingView != null) {
                    if (containingView.getClass().equals(klass)) {
                        return containingView;
                    }
                }
            }
            if (storeView.getClass().equals(klass)) {
                return storeView;
            }
        }
        topmostView = getTopmostStoreView();
        return topmostView;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String, String> variables = new HashMap<String, String>();
        if (getSubView() != null) {
            variables.put("SUBVIEW", getSubView());
        }
        if (mVariablesForSubView != null) {
            // Subview variables are added after SUBVIEW, so an entry with that key in them
            // replaces the controller's subview name. A new map is built on each call.
            variables.putAll(mVariablesForSubView);
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        // Unlike the template variables, the environment carries only SUBVIEW.
        HashMap<String, String> environment = new HashMap<String, String>();
        if (getSubView() != null) {
            environment.put("SUBVIEW", getSubView());
        }
        return environment;
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper) {
        // Returns null for every object in this class.
        PapyrusObjectView objectView = null;
        return objectView;
    }

    @Override
    public ViewGroup getFullscreenViewForStoreView(StoreBaseView storeView) {
        return getMainViewController().getFullscreenView();
    }

    @Override
    public void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        didFireAction(action, actionDispatcher, params);
    }

    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView) {
        // Only an existing pane at the index is tracked; a missing pane is ignored.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView objectView) {
        // Reloads are scheduled on the topmost container, not on the container holding the
        // requesting view.
        StoreContainerView containerView = getTopmostContainerView();
        containerView.scheduleToReloadView(objectView);
    }

    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView objectView) {
        // Cancels on the topmost container, matching where reloads are scheduled.
        StoreContainerView containerView = getTopmostContainerView();
        containerView.cancelReloadingView(objectView);
    }

    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, final String identifier) {
        // A guide identifier not found among the showcases gets a stand-alone showcase unit with
        // its own SBML. Such a unit has no snooze flag, so it is always presented.
        DisplayUnit displayUnit = storeView.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }
        if (!BKHashMap.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, storeView.getCatalog());
            // Set only when the popup was actually presented; a snoozed unit leaves the flag as it
            // was.
            mPresentingGuidePopup = true;
        }
    }

    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView) {
        updateCatalogView();
    }
}
