package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * One MainStore exists per identifier, shared and reference-counted. Every getter call takes a
 * reference with lockRef, and releaseMainStore gives it back. It is also the StoreAgent's
 * delegate, so agent callbacks arrive here.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    //------------------------------------------------------------------------------
    //
    //      MARK: - Static Accessors
    //
    //------------------------------------------------------------------------------
    
    private static HashMap<String, MainStore> sMainStores = null;
    
    public static MainStore getMainStore()
    {
        return getMainStoreForIdentifier(null);
    }
    
    /**
     * A null identifier selects the main store under the "__MAIN__" key, backed by the "Store"
     * directory in the library directory. The store is created on first request and then reused
     * for every later request with the same key.
     */
    public static MainStore getMainStoreForIdentifier(String identifier)
    {
        if (sMainStores == null) {
            sMainStores = new HashMap<>();
        }
        
        String storeKey  = (identifier != null) ? identifier : "__MAIN__";
        MainStore mainStore = sMainStores.get(storeKey);
        if (mainStore == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Store");
            if (identifier != null) {
                // This replaces the path rather than appending to it, so a store named "shop"
                // lives at <library>/shop and not at <library>/Store/shop.
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            }
            mainStore = new MainStore(basePath, identifier);
            sMainStores.put(storeKey, mainStore);
        }
        
        // The reference is taken on every call, including the one that creates the store. Each
        // call must be matched by one releaseMainStore.
        mainStore.lockRef();
        return mainStore;
    }
    
    /**
     * This only drops a reference; the store stays in sMainStores, so a later getter call returns
     * the same instance.
     */
    public static void releaseMainStore(MainStore mainStore)
    {
        mainStore.unlockRef();
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Constructor
    //
    //------------------------------------------------------------------------------
    
    protected AppSettings mAppSettings;
    
    private String mBasePath;
    private String mIdentifier;
    
    protected StoreAgent mAgent;
    protected ArrayList<StoreObserver> mObservers;
    
    protected HashMap<String, StoreCatalog> mCatalogs;
    protected StoreCache mCache;
    protected StoreDataHandler mDataHandlers;
    protected OperationQueue mOperationQueue;
    
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    
    protected ArrayList<String> mProductsToUpdate;
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;
    protected boolean mRestoringPurchases;
    
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    
    protected boolean mInquiringMemberships;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    
    protected boolean mInquiringPoints;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, PointsInfo> mScheduledPoints;
    protected ArrayList<PointsUsage> mDeferredPoints;
    
    protected HashMap<String, StoreEvent> mEventRecords;
    protected HashMap<String, ArrayList<String>> mEventTickets;
    
    protected Timer mUpdateTimer;
    protected Timer mPointsTimer;
    
    private CloudSession mSession;
    private StoreEvent mDeferredEvent;
    
    /**
     * Order matters here. mIdentifier and mAppSettings must be set before the first
     * getDefaultStore call, because that method reads both. The collections must exist before the
     * load calls and the timers start.
     */
    public MainStore(String basePath, String identifier)
    {
        super();
        
        mBasePath = basePath;
        mIdentifier = identifier;
        
        if (! BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        
        mObservers = new ArrayList<>();
        
        mAgent = new StoreAgent(getDefaultStore(), identifier);
        mAgent.setDelegate(this);
        
        mCache = new StoreCache(mBasePath, getDefaultStore());
        mDataHandlers = new StoreDataHandler();
        mOperationQueue = new OperationQueue();
        
        mProductsToQuery = new ArrayList<>();
        mSeriesToQuery = new ArrayList<>();
        mItemsToQuery = new ArrayList<>();
        
        mProductsToUpdate = new ArrayList<>();
        mUpdatingProducts = new HashMap<>();
        
        reloadCatalogs();
        loadPurchaseList();
        loadProcessingPurchases();
        loadSubscriptionList();
        loadPointsList();
        loadEventRecords();
        loadEventTickets();
        startUpdateTimer();
        startPointsTimer();
    }
    
    public String getBasePath()
    {
        return mBasePath;
    }
    
    public String getIdentifier()
    {
        return mIdentifier;
    }
    
    public HashMap<String, StoreCatalog> getCatalogs()
    {
        return mCatalogs;
    }
    
    public HashMap<String, PurchaseInfo> getPurchaseList()
    {
        return mPurchaseList;
    }
    
    public HashMap<String, SubscriptionInfo> getSubscriptionList()
    {
        return mSubscriptionList;
    }
    
    public HashMap<String, PointsInfo> getPointsList()
    {
        return mPointsList;
    }
    
    public void setDeferredEvent(StoreEvent event)
    {
        mDeferredEvent = event;
    }
    
    public StoreEvent getDeferredEvent()
    {
        return mDeferredEvent;
    }
    
    public void setSession(CloudSession session)
    {
        mSession = session;
    }
    
    public CloudSession getSession()
    {
        return mSession;
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Observers
    //
    //-----------------------------------------------------------------------------
    
    public void addObserver(StoreObserver observer)
    {
        synchronized (mObservers) {
            if (mObservers.indexOf(observer) < 0) {
                mObservers.add(observer);
            }
        }
    }
    
    public void removeObserver(StoreObserver observer)
    {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - General Methods
    //
    //------------------------------------------------------------------------------
    
    public String getDefaultStore()
    {
        // A non-null identifier always resolves to "jalsavo", whatever the setting says. Only the
        // main store reads the setting, and it falls back to "google" when the setting is missing.
        String defaultStore = mAppSettings.getStringAtPath("Store/DefaultStore");
        if (defaultStore == null) {
            defaultStore = "google";
        }
        if (mIdentifier != null) {
            defaultStore = "jalsavo";
        }
        return defaultStore;
    }
    
    public StoreCatalog getDefaultCatalog()
    {
        // The first related catalog takes precedence, and the main catalog is used only when there
        // are none.
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = getRelatedCatalogs(mainCatalog);
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : mainCatalog;
    }
    
    public StorePoints getDefaultPoints()
    {
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        // This returns null when the main catalog names no default points.
        return (mainCatalog.getDefaultPoints() != null) ? getPointsForIdentifier(mainCatalog.getDefaultPoints()) : null;
    }
    
    public ArrayList<PaymentAgent> getPaymentAgents()
    {
        return mAgent.getPaymentAgents();
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - StoreCatalog Methods
    //
    //------------------------------------------------------------------------------
    
    public void reloadCatalogs()
    {
        // The map is replaced as a whole, so catalogs added through loadCatalogForIdentifier are
        // dropped until they are loaded again.
        mCatalogs = new HashMap<>();
        
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
            Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
            mCatalogs.put(catalog.getIdentifier(), catalog);
        }
    }
    
    public void updateBundleCatalogs()
    {
        // Bundle identifiers with no loaded catalog are skipped rather than created.
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = mCatalogs.get(identifier);
            if (catalog != null) {
                updateCatalog(catalog);
            }
        }
    }
    
    public void resetCatalogs()
    {
        // Each old catalog is discarded before the map is rebuilt, so no discarded catalog remains
        // reachable through mCatalogs.
        for (StoreCatalog catalog : mCatalogs.values()) {
            catalog.discard();
        }
        reloadCatalogs();
    }
    
    public void resetCatalogResources()
    {
        for (StoreCatalog catalog : mCatalogs.values()) {
            catalog.resetResourceLoader();
        }
    }
    
    public void loadCatalogForIdentifier(String identifier)
    {
        // An identifier that is not a catalog identifier is treated as an app ID and converted
        // within this store's identifier. Loading and unloading therefore use the same key.
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
        mCatalogs.put(identifier, catalog);
    }
    
    public void unloadCatalogForIdentifier(String identifier)
    {
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        mCatalogs.remove(identifier);
    }
    
    public void updateCatalog(StoreCatalog catalog)
    {
        // Once the catalog is locked, further update requests do nothing. The updated date records
        // when the download was requested, not when it finished.
        if (! catalog.isLocked())
        {
            String pathToDownload = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, pathToDownload);
            
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
        }
    }
    
    public boolean isUpdatingCatalog(StoreCatalog catalog)
    {
        return mAgent.isDownloadingCatalog(catalog);
    }
    
    public void cancelUpdatingCatalog(StoreCatalog catalog)
    {
        mAgent.cancelDownloadingCatalog(catalog);
    }
    
    public void updateBannerOfName(String bannerName, String category, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.updateBannerOfName(bannerName, category, targetCatalog, handler);
    }
    
    public void updateShowcaseOfName(String showcaseName, String category, Range range, CatalogSortRule sortRule, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.updateShowcaseOfName(showcaseName, category, range, sortRule, targetCatalog, handler);
    }
    
    public void searchShowcaseOfName(String showcaseName, String query, String category, Range range, CatalogSortRule sortRule, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.searchShowcaseOfName(showcaseName, query, category, range, sortRule, targetCatalog, handler);
    }
    
    public void updateCollectionOfName(String collectionName, String category, Range range, CatalogSortRule sortRule, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.updateCollectionOfName(collectionName, category, range, sortRule, targetCatalog, handler);
    }
    
    public void searchCollectionOfName(String collectionName, String query, String category, Range range, CatalogSortRule sortRule, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.searchCollectionOfName(collectionName, query, category, range, sortRule, targetCatalog, handler);
    }
    
    public void updateProductForPayment(StoreProduct product)
    {
        // A product that is already queued or already updating is ignored, so each identifier is
        // requested at most once per batch.
        if (mProductsToUpdate.contains(product.getIdentifier())) return;
        if (mUpdatingProducts.get(product.getIdentifier()) != null) return;
        
        mProductsToUpdate.add(product.getIdentifier());
        // The first queued product schedules one deferred update for the whole batch.
        if (mProductsToUpdate.size() == 1)
        {
            BaseKit.performBlockAfterDelay(200L, new Runnable() {
                @Override
                public void run() {
                    updateDeferredProducts();
                }
            });
        }
    }
    
    public void disablePaymentStore(String store)
    {
        mAgent.disablePaymentStore(store);
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Purchasing Methods
    //
    //------------------------------------------------------------------------------
    
    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct)
    {
        // mPurchasingProduct stays true after this call. While it is true, hasProcessingPurchases
        // reports false.
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }
    
    public void purchaseProductList(ArrayList<StoreProduct> productList, String store, StorePoints points)
    {
        mAgent.purchaseProductList(productList, store, points);
        // Only the flag is set here, so mProductToPurchase and mPricingProduct keep whatever
        // values a previous single purchase left.
        mPurchasingProduct = true;
    }
    
    public void restorePurchases()
    {
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }
    
    public void consumePoints(StorePoints points, long amount)
    {
        mAgent.consumePoints(points, amount);
    }
    
    public boolean isProductPurchased(StoreProduct product)
    {
        PurchaseInfo purchaseInfo = getPurchaseInfoForProduct(product);
        return (purchaseInfo != null) && (! purchaseInfo.expired());
    }
    
    public void completeProcessingPurchases()
    {
        // The agent's list is copied so that addAll does not change the list the agent returned.
        // The local list is cleared before processing, so the same invoices are not handed over
        // twice.
        ArrayList<ProductInvoice> processingPurchases = new ArrayList<>(mAgent.getProcessingPurchases());
        processingPurchases.addAll(mProcessingPurchases);
        mProcessingPurchases.clear();
        
        processProductInvoices(processingPurchases, new RunBlock() {
            @Override public void run(Object param)
            {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)param;
                didCompleteProcessingPurchases(newInvoices);
            }
        });
    }
    
    public boolean hasProcessingPurchases()
    {
        // Pending purchases are hidden while a purchase is in progress, so callers do not try to
        // complete them mid-purchase.
        return (! mPurchasingProduct) && ((mProcessingPurchases.size() > 0) || mAgent.hasProcessingPurchases());
    }
    
    private void didCompleteProcessingPurchases(ArrayList<PaymentInvoice> newInvoices)
    {
        synchronized(mObservers) {
            // Observers are notified from a snapshot, so an observer that adds or removes
            // observers during the callback does not break the iteration.
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidCompleteProcessingPurchases(MainStore.this, newInvoices);
            }
        }
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Event Methods
    //
    //------------------------------------------------------------------------------
    
    public void submitEvent(StoreEvent event)
    {
        mAgent.submitEvent(event);
    }
    
    public boolean isEventDone(StoreEvent event)
    {
        // An event counts as done exactly when a record exists for its identifier.
        return mEventRecords.get(event.getIdentifier()) != null;
    }
    
    public String issueTicketForEvent(StoreEvent event)
    {
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        if (tickets == null) {
            tickets = new ArrayList<>();
            mEventTickets.put(event.getIdentifier(), tickets);
        }
        // A random 64-bit seed is hashed into an MD5 hex string. The ticket is saved before it is
        // returned, so it stays valid after a restart.
        long seedForTicket = new SecureRandom().nextLong();
        String ticket = BKString.md5String(String.valueOf(seedForTicket));
        tickets.add(ticket);
        saveEventTickets();
        return ticket;
    }
    
    /**
     * A missing ticket list and an unknown ticket both yield false.
     */
    public boolean isTicketValid(StoreEvent event, String ticket)
    {
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        return (tickets != null) && tickets.contains(ticket);
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Reward Methods
    //
    //------------------------------------------------------------------------------
    
    public void registerCoupon(StoreCoupon coupon)
    {
        mAgent.registerCoupon(coupon);
    }
    
    public void exchangeCoupon(StoreCoupon coupon)
    {
        mAgent.exchangeCoupon(coupon);
    }
    
    public void requestRewardForAd(StoreAd ad)
    {
        mAgent.requestingRewardForAd(ad);
    }
    
    public void processToken(final StoreToken token)
    {
        mAgent.processToken(token, new RunBlock() {
            @Override public void run(Object param)
            {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)param;
                didReceiveInvoices(invoices, new RunBlock() {
                    @Override public void run(Object param)
                    {
                        ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)param;
                        synchronized(mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                                observer.storeDidProcessTokenWithInvoices(MainStore.this, token, invoices);
                            }
                        }
                    }
                });
            }
        });
    }
    
    public void processInvoice(final PaymentInvoice invoice)
    {
        // The single invoice is wrapped in a list so it follows the same path as invoices from a
        // token.
        didReceiveInvoices(BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}), new RunBlock() {
            @Override public void run(Object param)
            {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)param;
                synchronized(mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers)) {
                        observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, newInvoices);
                    }
                }
            }
        });
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - MainStore / Membership Methods
    //
    //------------------------------------------------------------------------------
    
    public void inquireMemberships()
    {
        mAgent.inquireMemberships();
        // Cache entries for every currently listed membership are evicted, so the answer to this
        // inquiry replaces them instead of stale entries being reused.
        BKHashMap.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
        mInquiringMemberships = true;
    }
    
    public boolean isInquiringMemberships()
    {
        return mInquiringMemberships;
    }
    
    public boolean hasMemberships()
    {
        return mSubscriptionList.size() > 0;
    }
    
    public boolean isMembershipValid(StoreMembership membership)
    {
        SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membership.getIdentifier());
        return (subscriptionInfo != null) && subscriptionInfo.isValid();
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - MainStore / Points Methods
    //
    //------------------------------------------------------------------------------
    
    public void inquirePoints()
    {
        mAgent.inquirePoints();
        // Cache entries for every currently listed points account are evicted, so the answer to
        // this inquiry replaces them.
        BKHashMap.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
        mInquiringPoints = true;
    }
    
    public boolean isInquiringPoints()
    {
        return mInquiringPoints;
    }
    
    public boolean hasPoints()
    {
        return mPointsList.size() > 0;
    }
    
    public boolean isPointsActivated(StorePoints points)
    {
        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
        return (pointsInfo != null) && pointsInfo.isActivated();
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Adult Relevant Methods
    //
    //------------------------------------------------------------------------------
    
    public void inquireAdult()
    {
        mAgent.inquireAdult();
    }
    
    public void setAdult(boolean adult)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        
        // The flag is stored as a signature rather than as a boolean. isAdult accepts it only
        // while it still equals getAdultSignature, and any mismatch reads as not adult.
        if (adult)
            editor.putString("MainStore:AdultSignature", getAdultSignature());
        else
            editor.remove("MainStore:AdultSignature");
        
        editor.apply();
    }
    
    public void resetAdult()
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        
        editor.remove("MainStore:AdultSignature");
        
        editor.apply();
    }
    
    public boolean isAdult()
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String signature = userDefaults.getString("MainStore:AdultSignature", null);
        return (signature != null) && signature.equals(getAdultSignature());
    }
    
    //------------------------------------------------------------------------------
    //
    //      MARK: - Tutorial Methods
    //
    //------------------------------------------------------------------------------
    
    public boolean shouldInformPrivacyNotice()
    {
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        String privacyVersion = mainCatalog.getPrivacyVersion();
        // With no privacy version, the notice is never shown. Because the key includes the
        // version, a new version shows the notice again even after an older one was ignored.
        if ((privacyVersion == null) || (privacyVersion.length() <= 0)) {
            return false;
        }
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
        return ! userDefaults.getBoolean(key, false);
    }
    
    public void ignorePrivacyNotice()
    {
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        String privacyVersion = mainCatalog.getPrivacyVersion();
        // With no privacy version there is nothing to key on, so nothing is stored.
        if ((privacyVersion == null) || (privacyVersion.length() <= 0)) {
            return;
        }
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
        editor.putBoolean(key, true);
        editor.apply();
    }
    
    public boolean shouldAutorunForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Snoozing is per catalog unique key. A catalog without autorun never autoruns, whatever
        // the preference says.
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        return (catalog.getAutorun() != null) &&
                (! userDefaults.getBoolean(key, false));
    }
    
    public void snoozeAutorunForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }
    
    public boolean hasNewNoticesForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        // Snoozing lasts for good under this key, so later new notices for the same catalog report
        // false as well.
        return catalog.hasNewNotices() &&
                (! userDefaults.getBoolean(key, false));
    }
    
    public void snoozeNewNoticesForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }
    
    public boolean shouldPlayBGMForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        // A catalog without a BGM URL never plays, whatever the preference says.
        return (catalog.getBgmURL() != null) &&
                (! userDefaults.getBoolean(key, false));
    }
    
    public void setBgmDisabled(boolean bgmDisabled, StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        // false is stored explicitly rather than removed. It reads the same as an absent key
        // because the default is false.
        editor.putBoolean(key, bgmDisabled);
        editor.apply();
    }
    
    /**
     * Expired purchases do not count. An empty list yields false.
     */
    public boolean hasAnyPurchasedProduct(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);
            if ((purchaseInfo != null) && (! purchaseInfo.expired())) {
                return true;
            }
        }
        return false;
    }
}
