/*
 * Shows a store widget for one catalog inside a page view, picking the catalog from a "channel"
 * property (the first package of that channel under a sort rule) or an "app" property. A load
 * resolves the catalog off the main thread, creates a StoreAgent that reports back to this view,
 * and records the catalog versions. It then returns to the main thread to start downloads of
 * catalogs older than an hour and to build the widget through the owner's DataSource. Lifecycle
 * events are passed on to the widget, and a resume rebuilds it when catalog versions have changed.
 * Download callbacks unpack each catalog, unlock it, and reload the widget once no catalog is
 * still pending.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

public class WidgetObjectView extends StoreObjectView implements StoreAgent.Delegate {

    /**
     * Set from the "background-loading" property, which defaults to false. When true,
     * needsBackgroundLoading answers true without asking the parent class.
     */
    private boolean mBackgroundLoading;
    /**
     * True only when "lazy-loading" is set to false. Then the view loads once in setObject;
     * otherwise it loads on every didActivate.
     */
    private boolean mLoadsImmediately;
    /**
     * Catalogs that updateCatalog has locked and started downloading. The finish and failure
     * callbacks remove them, and didDeactivate empties the list. The widget is reloaded when the
     * list becomes empty.
     */
    protected ArrayList<StoreCatalog> mUpdatingCatalogs;
    /**
     * Maps each catalog name to the version seen at the last load or the last version-driven
     * reload. isVersionsChanged compares against it.
     */
    protected HashMap<String, Object> mLastVersions;
    /**
     * Filled by setOwner and read by every load and update step, so a load needs an owner to have
     * been set first.
     */
    protected MainStore mMainStore;
    protected PackageStorage mPackageStorage;
    /**
     * A new agent is created on each load, with this view as its delegate. didDeactivate and
     * didActivate detach and reattach it.
     */
    protected StoreAgent mAgent;
    /**
     * The main catalog of the most recent load. It stays null until a load finds one, and it keeps
     * its old value when a channel has no packages.
     */
    protected StoreCatalog mCatalog;
    /**
     * The widget that is attached now. It is only replaced in loadWidgetForCatalog.
     */
    protected StoreWidgetView mWidget;

    public WidgetObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mUpdatingCatalogs = new ArrayList<>();
    }

    @Override
    public void setObject(PapyrusObject anObject, PapyrusObjectHelper helper) {
        super.setObject(anObject, helper);
        // Because "lazy-loading" defaults to true, a view with no such property gets false here
        // and waits for didActivate to load.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        // A null owner keeps the storage and store that were there before instead of clearing
        // them, so later load and update steps can still reach them.
        mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
    }

    public DataSource getDataSource() {
        // The owner must be a StoreBaseView, and that class must also serve as the DataSource. Any
        // other owner fails at this cast.
        return (StoreBaseView) getOwner();
    }

    /**
     * "channel" takes priority over "app". With neither property set, the app path runs with a
     * null identifier, and the main store is asked for a catalog with a null identifier.
     */
    public void reloadData() {
        String channel = valueForProperty("channel", null);
        if (channel != null) {
            loadWidgetForChannelIdentifier(channel);
        } else {
            String app = valueForProperty("app", null);
            if (app != null) {
                loadWidgetForAppIdentifier(app);
            } else {
                loadWidgetForAppIdentifier(null);
            }
        }
    }

    public void updateStatus() {
        super.updateStatus();
        if (mWidget != null) {
            mWidget.updateStatus();
        }
    }

    /**
     * Matching uses the same priority as reloadData. If this view has a channel that does not
     * match, the "app" property is compared next. With neither property matching, the result is
     * false.
     */
    public boolean isEqualToObject(PapyrusObject anObject) {
        boolean isEqual = false;
        String channel = valueForProperty("channel", null);
        if (channel != null && getObject().isEqualToObject(anObject, "channel")) {
            isEqual = true;
        } else {
            String app = valueForProperty("app", null);
            if (app != null && getObject().isEqualToObject(anObject, "app")) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    protected void didActivate() {
        super.didActivate();
        // The delegate that didDeactivate detached is attached again, so the agent of a view that
        // loaded in setObject brings its download callbacks here once more.
        if (mAgent != null) {
            mAgent.setDelegate(this);
        }
        // Lazy views load again on every activation, not only the first one, so each activation
        // starts a new background load and creates a new agent.
        if (!mLoadsImmediately) {
            reloadData();
        }
        if (mWidget != null) {
            mWidget.didAppear();
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();
        // Unlocks every catalog still downloading, so a later updateCatalogs can start them again.
        // Detaching the delegate stops download callbacks from reaching this view until it
        // is activated again.
        for (StoreCatalog catalog: mUpdatingCatalogs) {
            catalog.unlock();
        }
        mUpdatingCatalogs.clear();
        if (mAgent != null) {
            mAgent.setDelegate(null);
        }
    }

    protected void didResume() {
        super.didResume();
        // A non-null widget means a load has already set mCatalog, so the version check has a
        // catalog to read. Saving right after the reload makes the next resume compare against the
        // versions just shown.
        if (mWidget != null && isVersionsChanged()) {
            mWidget.reloadData();
            saveVersions();
        }
        // Runs on every resume once a load has set the catalog, so stale catalogs start
        // downloading even when no version changed. Before that, or when the channel had no
        // package, there is no catalog to update.
        if (mCatalog != null) {
            updateCatalogs();
        }
    }
	
	/**
	 * This and the next three methods pass events on to the widget only if one has been loaded.
	 * Before the first load they do nothing.
	 */
	public void disappearSubviews() {
        if (mWidget != null) {
            mWidget.didDisappear();
        }
	}
    public void suspendSubviews() {
        if (mWidget != null) {
            mWidget.didSuspend();
        }
    }
    public void resumeSubviews() {
        if (mWidget != null) {
            mWidget.didResume();
        }
    }

    public void discardCachesForSubViews() {
        if (mWidget != null) {
            mWidget.discardCaches();
        }
    }

    public boolean needsBackgroundLoading() {
        // The property can only force this to true. When it is false, the parent class decides.
        return mBackgroundLoading ? true : super.needsBackgroundLoading();
    }

    protected void loadWidgetForAppIdentifier(final String identifier) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // An identifier such as "abc" becomes "abc.MainApp". A null identifier stays null
                // and is passed to the store unchanged.
                String catalogIdentifier = (identifier != null) ? String.format("%s.MainApp", identifier) : null;
                final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                // This runs off the main thread. mAgent and mCatalog must be set before
                // saveVersions and updateCatalogs, because both read mCatalog and updateCatalog
                // downloads through mAgent. updateCatalogs runs on the main thread, where the
                // download callbacks and deactivation also change mUpdatingCatalogs.
                mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                mCatalog = catalog;
                saveVersions();
                // The widget is created on the main thread. The destroyed check skips creating it
                // if the view was torn down while the background step ran, but updateCatalogs
                // still runs before that check.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCatalogs();
                        if (!destroyed()) {
                            loadWidgetForCatalog(catalog);
                        }
                    }
                });
            }
        });
    }

    protected void loadWidgetForChannelIdentifier(final String channelIdentifier) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // With zero packages, or a null package at index 0, nothing is loaded: mAgent,
                // mCatalog and the widget keep their earlier values.
                final int packageCount = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);
                if (packageCount > 0) {
                    PackageSortRule rule = getSortRuleForChannel(channelIdentifier);
                    // Only the package at index 0 is used, so the "sortkey" and "sortorder"
                    // properties decide whose catalog the widget shows.
                    PapyrusPackage anPackage = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channelIdentifier, rule);
                    if (anPackage != null) {
                        // The catalog is named after the chosen package, using the same
                        // "<identifier>.MainApp" form as the app path.
                        String catalogIdentifier = String.format("%s.MainApp", anPackage.getIdentifier());
                        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                        mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                        mCatalog = catalog;
                        saveVersions();
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The same order as the app path: catalogs are updated first, then
                                // the widget is built unless the view has been destroyed.
                                updateCatalogs();
                                if (!destroyed()) {
                                    loadWidgetForCatalog(catalog);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    protected void loadWidgetForCatalog(StoreCatalog catalog) {
        // The widget is added and told it appeared before it is stored. Until then, the lifecycle
        // forwarding methods see the earlier widget, or null and do nothing. The earlier widget,
        // which got didDisappear before the reload, is removed first, so one widget stays attached.
        StoreWidgetView widget = getDataSource().widgetViewGetWidgetForCatalog(this, catalog);
        if (mWidget != null) {
            mWidget.removeFromSuperview();
        }
        addView(widget);
        widget.didAppear();
        mWidget = widget;
    }
    /**
     * The channel identifier is not used here. The rule comes only from this view's "sortkey" and
     * "sortorder" properties.
     */
    protected PackageSortRule getSortRuleForChannel(String channelIdentifier) {
        PackageSortRule rule = new PackageSortRule();
        rule.sortType = sortTypeForValue(valueForProperty("sortkey"));
        rule.sortOrder = sortOrderForValue(valueForProperty("sortorder"));
        return rule;
    }
    /**
     * The value must not be null, because equals is called on it. "install" and "running" map to
     * their types, and any other text gives TITLE.
     */
    protected PackageSortRule.PackageSortType sortTypeForValue(String value) {
        return
                (value.equals("install")) ? PackageSortRule.PackageSortType.INSTALL :
                (value.equals("running")) ? PackageSortRule.PackageSortType.RUNNING :
                PackageSortRule.PackageSortType.TITLE;
    }
    /**
     * The value must not be null. Only the three exact lowercase words are recognised; anything
     * else, such as "Ascending", gives NOORDER.
     */
    protected PackageSortRule.PackageSortOrder sortOrderForValue(String value) {
        return
                (value.equals("ascending")) ? PackageSortRule.PackageSortOrder.ASCENDING :
                (value.equals("descending")) ? PackageSortRule.PackageSortOrder.DESCENDING :
                (value.equals("random")) ? PackageSortRule.PackageSortOrder.RANDOM :
                PackageSortRule.PackageSortOrder.NOORDER;
    }

    /**
     * Related catalogs are handled first and the main catalog last. Each one passes through
     * updateCatalog's lock and age check, so only stale, unlocked catalogs are downloaded.
     */
    protected void updateCatalogs() {
        for (StoreCatalog catalog: mMainStore.getRelatedCatalogs(mCatalog)) {
            updateCatalog(catalog);
        }
        updateCatalog(mCatalog);
    }

    protected void updateCatalog(StoreCatalog catalog) {
        // The age in milliseconds since the catalog's last update. For example, a catalog updated
        // 90 minutes ago gives 5,400,000, which is above the 3,600,000 limit, so it is downloaded.
        long interval = new Date().getTime() - catalog.getLastUpdatedDate().getTime();
        if (!catalog.isLocked() && (interval > 1000 * 60 * 60)) { // 1 hour
            String pathToDownload = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, pathToDownload);
            // The date is set to now when the download starts, not when it finishes. After a
            // failure or a deactivation unlocks the catalog, another download therefore waits
            // until this new date is an hour old.
            catalog.setLastUpdatedDate(new Date());
            // The lock and the list entry go together. Every path that removes a catalog from the
            // list also unlocks it.
            catalog.lock();
            mUpdatingCatalogs.add(catalog);
        }
    }

    protected String getPathToDownloadForCatalog(StoreCatalog catalog) {
        // The path is "<cache>/Downloads/<catalog identifier>", for example
        // "<cache>/Downloads/abc.MainApp". The download target and the finish callback both
        // compute it here, so they always agree.
        String path = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        path = BKString.getStringByAppendingPathComponent(path, catalog.getIdentifier());
        return path;
    }

    protected StoreAgent getStoreAgentForIdentifier(String identifier) {
        StoreAgent agent = new StoreAgent(mMainStore.getDefaultStore(), identifier);
        // The delegate is attached at creation, so callbacks for a download started during this
        // load come to this view.
        agent.setDelegate(this);
        return agent;
    }

    protected void saveVersions() {
        // A new map is built on each call instead of editing the old one.
        HashMap<String, Object> versions = new HashMap<>();
        for (StoreCatalog catalog: mMainStore.getRelatedCatalogs(mCatalog)) {
            versions.put(catalog.getName(), catalog.getVersion());
        }
        // The main catalog is written last, so if a related catalog has the same name, the main
        // catalog's version is the one kept.
        versions.put(mCatalog.getName(), mCatalog.getVersion());
        mLastVersions = versions;
    }
    protected boolean isVersionsChanged() {
        boolean changed = true;
        // Returns true at the first related catalog whose version differs from the saved one. A
        // name with no saved entry also counts as changed, because get returns null and equals is
        // false. Example: saved {A=3, B=5}, and B is now 6, gives true. Versions must not be null.
        for (StoreCatalog catalog: mMainStore.getRelatedCatalogs(mCatalog)) {
            if (!catalog.getVersion().equals(mLastVersions.get(catalog.getName()))) {
                return changed;
            }
        }
        // Reached only when every related catalog matches. The main catalog's version then decides
        // the result.
        return (mCatalog.getVersion().equals(mLastVersions.get(mCatalog.getName())))
            ? false : true;
    }

    // StoreAgent.Delegate
    public void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, StoreCatalog catalog, long totalSize) {}
    /**
     * Start and progress reports are ignored. Only finish and failure change the download list and
     * the widget.
     */
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog catalog, long remainingSize) {}
    public void storeAgentDidFinishDownloadCatalog(StoreAgent storeAgent, final StoreCatalog catalog) {
        // Unpacking is handed to addOperation. Only the bookkeeping afterwards is moved to the
        // main thread, where the list is also changed by updateCatalog and didDeactivate.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                String path = getPathToDownloadForCatalog(catalog);
                // The catalog is updated from the zip at the same path the download was written
                // to. The file is then deleted, so the next download of this catalog starts with
                // no leftover file.
                catalog.updateWithZippedFile(path);
                BKFileManager.removeItemAtPath(path);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        catalog.unlock();
                        mUpdatingCatalogs.remove(catalog);
                        // Reloads once, when the last pending catalog finishes. For example, with
                        // the main catalog and two related ones downloading, only the third
                        // completion reloads the widget. A destroyed view or a missing widget
                        // skips the reload.
                        if (mUpdatingCatalogs.size() == 0 && !destroyed() && mWidget != null) {
                            mWidget.reloadData();
                        }
                    }
                });
            }
        };
        addOperation(operation);
    }
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent storeAgent, StoreCatalog catalog, int errorCode) {
        // Uses the same bookkeeping as a finished download but without unpacking. A failed catalog
        // still counts toward emptying the list, so the widget reloads with the data it already
        // has.
        catalog.unlock();
        mUpdatingCatalogs.remove(catalog);
        if (mUpdatingCatalogs.size() == 0 && !destroyed() && mWidget != null) {
            mWidget.reloadData();
        }
    }
    /**
     * Banner, showcase and collection updates do not affect this view.
     */
    public void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, StoreCatalog catalog, String name) {}
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int errorCode) {}
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, StoreCatalog catalog, String name) {}
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int errorCode) {}
    public void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, StoreCatalog catalog, String name) {}
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int errorCode) {}

    /**
     * Payment, purchase, coupon, token, membership, points and lookup callbacks are all empty.
     * This view only uses the agent to download catalogs.
     */
    public void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String, StoreProduct> products) {}
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String, StoreProduct> productMap, int errorCode) {}
    public void storeAgentDidPurchaseProduct(StoreAgent storeAgent, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {}
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct product, StorePoints points, int errorCode) {}
    public void storeAgentDidPurchaseProductList(StoreAgent storeAgent, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {}
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> productList, StorePoints points, int errorCode) {}
    public void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices) {}
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int errorCode) {}
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices) {}
    public void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints points, PointsInvoice invoice) {}
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints points, long amount, int errorCode) {}
    public void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent event, StoreToken token) {}
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int errorCode) {}
    public void storeAgentDidRegisterCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {}
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int errorCode) {}
    public void storeAgentDidExchangeCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {}
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int errorCode) {}
    public void storeAgentDidExchangeToken(StoreAgent storeAgent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices) {}
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken token, int errorCode) {}
    public void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices) {}
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd ad, int errorCode) {}
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice membershipInvoice) {}
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> membershipInvoices) {}
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int errorCode) {}
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, PointsInvoice pointsInvoice) {}
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> pointsInvoices) {}
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int errorCode) {}
    public void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean isAdult) {}
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int errorCode) {}
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct product, String identifier) {}
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {}
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries series, String identifier) {}
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {}
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem item, String identifier) {}
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {}
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership membership, String identifier) {}
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {}
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints points, String identifier) {}
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {}
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent event, String identifier) {}
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp app, String identifier) {}
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {}
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode) {}
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd ad, String identifier) {}
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification notification, String identifier) {}
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> itemList, String productIdentifier) {}
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String productIdentifier, int errorCode) {}
    public void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date date) {}
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent storeAgent, int errorCode) {}

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent storeAgent, StoreItem item, long fileSize) {}
    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem item, long remainingSize) {}
    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent storeAgent, StoreItem item) {}
    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent storeAgent, StoreItem item, int errorCode) {}

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent storeAgent, StoreFile file, long fileSize) {}
    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile file, long remainingSize) {}
    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent storeAgent, StoreFile file, String path) {}
    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent storeAgent, StoreFile file, int errorCode) {}

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent storeAgent, StoreCatalog catalog, String imageName) {}
    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String imageName, int errorCode) {}

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent storeAgent, String identifier) {}
    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent storeAgent, String identifier) {}
    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode) {}

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> data, Uri url, HashMap<String, Object> response) {}
    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> data, Uri url, int errorCode) {}

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent storeAgent, String deviceToken) {}

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int errorCode) {}

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent storeAgent, String deviceToken) {}

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String oldToken, int errorCode) {}

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent storeAgent, String oldIdentifier) {}

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent storeAgent, String oldIdentifier, int errorCode) {}

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent storeAgent) {
        return null;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent storeAgent) {
        // The agent uses this view's app settings.
        return getAppSettings();
    }

    /**
     * Supplied by the owner: it returns the widget view for a catalog. It is called on the main
     * thread from loadWidgetForCatalog, and the view it returns becomes this view's only widget
     * child.
     */
    public interface DataSource {
        StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetObjectView, StoreCatalog catalog);
    }
}
