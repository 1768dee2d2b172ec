/*
 * Keeps one store instance per identifier and routes catalog, product, purchase, membership,
 * points, event and download work between callers and a StoreAgent that makes the remote calls.
 * Query methods run on an OperationQueue and answer from StoreCache or the loaded catalogs when
 * they can. Otherwise they register their RunBlock with StoreDataHandler, so concurrent requests
 * for one identifier share a single agent call. Results come back through the StoreAgent.Delegate
 * methods, which update the caches and the purchase, subscription, points and event lists, save
 * those lists as signed dictionaries under the base path, and notify StoreObservers. Two
 * main-looper timers refresh stale catalogs and retry points work.
 */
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
import net.jalsavo.papyrus.PapyrusImage;
import java.util.Collection;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.ThreadUtils;
import java.util.HashSet;
import android.net.Uri;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.TimerUtils;
import java.util.List;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    //------------------------------------------------------------------------------
    //
    //      MARK: - Static Accessors
    //
    //------------------------------------------------------------------------------
    
    private static HashMap<String, MainStore> sMainStores = null;
    
    /**
     * Returns the unidentified store, which keeps its files in the "Store" folder of the library
     * directory. Like every accessor here it takes a reference, and the caller must give it back
     * with releaseMainStore.
     */
    public static MainStore getMainStore()
    {
        return getMainStoreForIdentifier(null);
    }
    
    /**
     * Creates the registry map on first use, builds the store for a key once and reuses it on
     * later calls. Every call, whether it built the store or found it, calls lockRef, so each call
     * needs exactly one matching releaseMainStore.
     */
    public static MainStore getMainStoreForIdentifier(String identifier)
    {
        if (sMainStores == null) {
            sMainStores = new HashMap<>();
        }
        
        // A null identifier maps to the sentinel key so the main store can share the map with
        // named stores. didRelease computes the key with the same rule, so it removes the entry
        // this method added.
        String storeKey  = (identifier != null) ? identifier : "__MAIN__";
        MainStore mainStore = sMainStores.get(storeKey);
        if (mainStore == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Store");
            // A named store puts its directory straight under the library directory instead of
            // inside "Store". Identifier "books" gives <library>/books, while the main store uses
            // <library>/Store.
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            }
            mainStore = new MainStore(basePath, identifier);
            sMainStores.put(storeKey, mainStore);
        }
        
        mainStore.lockRef();
        return mainStore;
    }
    
    /**
     * Gives back the reference taken by getMainStore or getMainStoreForIdentifier by calling
     * unlockRef on the instance. The registry entry is not touched here; didRelease removes it.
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
    
    /**
     * Directory holding purchases.xml, processing-purchases.xml, subscriptions.xml, points.xml,
     * events.xml and tickets.xml, and the root handed to StoreCache. The constructor creates it if
     * it does not exist.
     */
    private String mBasePath;
    /**
     * Null for the main store. It selects the bundle path scanned for catalogs, forces the default
     * store, qualifies unqualified catalog identifiers and picks the registry key.
     */
    private String mIdentifier;
    
    /**
     * Makes the remote and payment calls. This store is its delegate, so most requests sent
     * through mAgent finish in one of the storeAgent... methods further down.
     */
    protected StoreAgent mAgent;
    /**
     * Registered observers. Every access synchronizes on this list, and each notification loops
     * over a copy taken under the lock, so an observer may add or remove observers from inside a
     * callback without breaking the loop.
     */
    protected ArrayList<StoreObserver> mObservers;
    
    /**
     * Loaded catalogs keyed by catalog identifier. reloadCatalogs replaces the whole map, while
     * getCatalogForIdentifier and loadCatalogForIdentifier add entries one at a time.
     */
    protected HashMap<String, StoreCatalog> mCatalogs;
    /**
     * Entity cache consulted before the catalogs by every getXForIdentifier lookup. The delegate
     * callbacks that receive products, series, items, memberships, points, events, apps, ads and
     * notifications fill it.
     */
    protected StoreCache mCache;
    /**
     * Pending RunBlocks per entity kind and identifier. A query registers its handler here and
     * only the first registration for an identifier triggers an agent call. The result callback
     * runs all handlers for that identifier and then resets them.
     */
    protected StoreDataHandler mDataHandlers;
    /**
     * Runs the query and image-loading Runnables off the caller's thread; the 200 ms batching
     * sleep also happens inside these operations.
     */
    protected OperationQueue mOperationQueue;
    
    /**
     * Identifiers gathered for the next batched agent call. Each list is guarded by synchronizing
     * on itself. The thread whose add makes the size 1 leads the batch and clears the list after
     * sending it.
     */
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    
    /**
     * Product identifiers waiting for the deferred payment update; updateDeferredProducts drains
     * it.
     */
    protected ArrayList<String> mProductsToUpdate;
    /**
     * Products already handed to the agent for a payment update, keyed by identifier. Entries
     * leave when the success or failure delegate arrives. Together with mProductsToUpdate this
     * keeps a product from being requested twice at once.
     */
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    /**
     * The product passed to purchaseProduct, kept so the final failure can be reported with it
     * after any points retries. Success and final failure both clear it.
     */
    protected StoreProduct mProductToPurchase;
    /**
     * Pricing state of the single purchase in flight. The failure delegate advances its points and
     * sends the purchase again with it.
     */
    protected PricingProduct mPricingProduct;
    /**
     * True from purchaseProduct or purchaseProductList until the matching success or failure
     * delegate. While it is true, hasProcessingPurchases reports false.
     */
    protected boolean mPurchasingProduct;
    /**
     * Set by restorePurchases and cleared by either restore delegate.
     */
    protected boolean mRestoringPurchases;
    
    /**
     * Saved purchases keyed by product identifier. They are loaded at construction, and each
     * change made through this class's setters and removers rewrites purchases.xml.
     */
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    /**
     * Subscription infos from single-membership inquiries whose identifier was not in
     * mSubscriptionList when they arrived. getSubscriptionInfoForMembership reads this map before
     * the list.
     */
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    /**
     * Product invoices for stores the agent cannot query for pending purchases. They are kept in
     * processing-purchases.xml until their processing finishes.
     */
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    
    protected boolean mInquiringMemberships;
    /**
     * Saved membership subscriptions keyed by membership identifier. A full inquiry replaces the
     * whole contents.
     */
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    
    protected boolean mInquiringPoints;
    /**
     * Points infos from single inquiries whose identifier was not in mPointsList.
     * getPointsInfoForPoints reads this map before the list.
     */
    protected HashMap<String, PointsInfo> mPointsCache;
    /**
     * Saved points balances keyed by points identifier. amountUsed holds consumption recorded
     * locally that the agent has not yet confirmed.
     */
    protected HashMap<String, PointsInfo> mPointsList;
    /**
     * Points infos with a refill date, keyed by identifier. The points timer inquires each again
     * once its refill date has passed. This map is held only in memory.
     */
    protected HashMap<String, PointsInfo> mScheduledPoints;
    /**
     * Consumptions waiting to be sent to the agent. Unconfirmed amounts found at load and failed
     * consume calls fill it, and the points timer drains it.
     */
    protected ArrayList<PointsUsage> mDeferredPoints;
    
    /**
     * Completed events keyed by identifier. Only the identifiers are written to events.xml, and
     * loading resolves them back to StoreEvent objects.
     */
    protected HashMap<String, StoreEvent> mEventRecords;
    /**
     * Tickets issued per event identifier, saved without a signature to tickets.xml.
     */
    protected HashMap<String, ArrayList<String>> mEventTickets;
    
    /**
     * Timers driving handleUpdateTimer every 60 s and handlePointsTimer every second. Each
     * callback checks its field for null, which is how a message arriving after stop is ignored.
     */
    protected Timer mUpdateTimer;
    protected Timer mPointsTimer;
    
    /**
     * Handed to the agent through getSessionForStoreAgent; null until setSession is called.
     */
    private CloudSession mSession;
    /**
     * Only stored and returned by its two accessors here.
     */
    private StoreEvent mDeferredEvent;
    
    /**
     * Order matters. The directory must exist before StoreCache and the list files use it, and
     * mAppSettings must be set before getDefaultStore is first called for the agent and cache.
     * Catalogs must be loaded before loadEventRecords, whose event lookup walks mCatalogs. The
     * timers start last because the points timer reads mDeferredPoints and mScheduledPoints, which
     * only loadPointsList creates.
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
        
        // The agent and the cache receive the same default store string. For a named store that is
        // the forced value, whatever the settings contain.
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
    
    /**
     * Returns the live map, not a copy, so catalogs a caller adds or removes are seen by every
     * later lookup in this store.
     */
    public HashMap<String, StoreCatalog> getCatalogs()
    {
        return mCatalogs;
    }
    
    /**
     * Returns the live map. Changes made through it reach purchases.xml only when something later
     * calls savePurchaseList, which also recomputes the signature.
     */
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
        // indexOf compares with equals, so an observer that is already registered is not added
        // again and receives each notification once.
        synchronized (mObservers) {
            if (mObservers.indexOf(observer) < 0) {
                mObservers.add(observer);
            }
        }
    }
    
    public void removeObserver(StoreObserver observer)
    {
        synchronized (mObservers) {
            // Because removal takes the same lock the notifications use for their copy, an
            // observer removed during a notification still receives the rest of that one and is
            // skipped from the next.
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
    
    /**
     * The first related catalog listed by MainApp wins, and MainApp itself is used only when it
     * lists none. The icon and cover download helpers take their resource loader from this
     * catalog, and extendDisplayUnit uses it in place of MainApp.
     */
    public StoreCatalog getDefaultCatalog()
    {
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = getRelatedCatalogs(mainCatalog);
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : mainCatalog;
    }
    
    /**
     * Null when MainApp names no default points. Otherwise the named points go through the cache
     * and catalogs, so the result can still be null.
     */
    public StorePoints getDefaultPoints()
    {
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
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
        // Builds a fresh map from the bundle identifiers without discarding the old catalogs;
        // resetCatalogs discards them first. Catalogs added later through loadCatalogForIdentifier
        // or getCatalogForIdentifier drop out of the map when it is rebuilt.
        mCatalogs = new HashMap<>();
        
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
            Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
            mCatalogs.put(catalog.getIdentifier(), catalog);
        }
    }
    
    /**
     * Only identifiers found in the bundle and already present in mCatalogs are refreshed.
     * Catalogs added at run time are left to the hourly timer.
     */
    public void updateBundleCatalogs()
    {
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = mCatalogs.get(identifier);
            if (catalog != null) {
                updateCatalog(catalog);
            }
        }
    }
    
    /**
     * Every catalog is discarded before the map is rebuilt, so no catalog object from before the
     * reset stays reachable through this store.
     */
    public void resetCatalogs()
    {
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
    
    /**
     * An identifier with no app ID part is first qualified with this store's identifier, so the
     * map key matches the one getCatalogForIdentifier computes. Any catalog already stored under
     * that key is replaced without being discarded.
     */
    public void loadCatalogForIdentifier(String identifier)
    {
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
        mCatalogs.put(identifier, catalog);
    }
    
    /**
     * Qualifies the identifier the same way loadCatalogForIdentifier does, so it removes the key
     * that was added. The removed catalog is not discarded.
     */
    public void unloadCatalogForIdentifier(String identifier)
    {
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        mCatalogs.remove(identifier);
    }
    
    /**
     * The catalog lock allows at most one download per catalog. A locked catalog is skipped here,
     * and the lock is released by didFinishDownloadCatalog or by the failure delegate.
     */
    public void updateCatalog(StoreCatalog catalog)
    {
        if (! catalog.isLocked())
        {
            // The archive goes to Downloads/<catalog identifier> in the cache directory.
            // storeAgentDidFinishDownloadCatalog unpacks that same path and then deletes it.
            String pathToDownload = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, pathToDownload);
            
            // The date is set when the download starts, not when it succeeds, so the one-hour
            // check in handleUpdateTimer counts from the last attempt.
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
    
    /**
     * The handler goes to the agent unchanged. Observers also learn the outcome through
     * storeAgentDidUpdateBannerOfName or its failure counterpart.
     */
    public void updateBannerOfName(String bannerName, String category, StoreCatalog targetCatalog, final RunBlock handler)
    {
        mAgent.updateBannerOfName(bannerName, category, targetCatalog, handler);
    }
    
    /**
     * The CatalogSortRule goes to the agent as given, with its key and order possibly still unset.
     * Observers learn the outcome through storeAgentDidUpdateShowcaseOfName or its failure
     * counterpart.
     */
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
    
    /**
     * Requests arriving within 200 ms are batched. The request that makes the queue size 1
     * schedules updateDeferredProducts, and later ones only join the queue. For example, products
     * A and B requested 50 ms apart produce one agent call carrying both. A product already queued
     * or already being updated is ignored.
     */
    public void updateProductForPayment(StoreProduct product)
    {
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
        // The agent buys the pricing product's own product, store and points. mProductToPurchase
        // keeps the product the caller passed, and that is the product observers receive if the
        // purchase finally fails.
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }
    
    /**
     * No pricing product is recorded here, so the points-retry branch of the single-purchase
     * failure delegate does not apply; only mPurchasingProduct is set.
     */
    public void purchaseProductList(ArrayList<StoreProduct> productList, String store, StorePoints points)
    {
        mAgent.purchaseProductList(productList, store, points);
        mPurchasingProduct = true;
    }
    
    public void restorePurchases()
    {
        // storeAgentDidRestoreProducts or storeAgentDidFailToRestoreProductsWithError clears the
        // flag set next.
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }
    
    public void consumePoints(StorePoints points, long amount)
    {
        mAgent.consumePoints(points, amount);
    }
    
    /**
     * A product counts as purchased only when it has a purchase entry that has not expired.
     */
    public boolean isProductPurchased(StoreProduct product)
    {
        PurchaseInfo purchaseInfo = getPurchaseInfoForProduct(product);
        return (purchaseInfo != null) && (! purchaseInfo.expired());
    }
    
    /**
     * Puts the agent's pending invoices and the locally saved ones into one list and empties the
     * local list before processing. processProductInvoices adds back and saves any invoice whose
     * store the agent cannot query, until that invoice's processing finishes.
     */
    public void completeProcessingPurchases()
    {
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
    
    /**
     * Returns false while mPurchasingProduct is set, whatever is pending. Otherwise it is true
     * when either the local list or the agent has invoices waiting.
     */
    public boolean hasProcessingPurchases()
    {
        return (! mPurchasingProduct) && ((mProcessingPurchases.size() > 0) || mAgent.hasProcessingPurchases());
    }
    
    /**
     * Notifies each observer, on the copy taken under the lock, with the invoices validated by
     * processProductInvoices.
     */
    private void didCompleteProcessingPurchases(ArrayList<PaymentInvoice> newInvoices)
    {
        synchronized(mObservers) {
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
        // The agent answers through storeAgentDidSubmitEvent. That method records the event
        // directly or, when a token comes back, exchanges the token first and records the event
        // only after that exchange succeeds.
        mAgent.submitEvent(event);
    }
    
    /**
     * Done means the event identifier is in mEventRecords. Only the submit and token-exchange
     * callbacks, or a successful load of events.xml, add to it.
     */
    public boolean isEventDone(StoreEvent event)
    {
        return mEventRecords.get(event.getIdentifier()) != null;
    }
    
    /**
     * The ticket is the MD5 string of a random 64-bit value from SecureRandom written in decimal.
     * Tickets accumulate per event, nothing here removes them, and the whole ticket file is
     * rewritten on each issue.
     */
    public String issueTicketForEvent(StoreEvent event)
    {
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        if (tickets == null) {
            tickets = new ArrayList<>();
            mEventTickets.put(event.getIdentifier(), tickets);
        }
        long seedForTicket = new SecureRandom().nextLong();
        String ticket = BKString.md5String(String.valueOf(seedForTicket));
        tickets.add(ticket);
        saveEventTickets();
        return ticket;
    }
    
    /**
     * Validity is only membership in the event's ticket list, so a ticket stays valid for as long
     * as tickets.xml holds it.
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
    
    /**
     * The agent's invoices go through didReceiveInvoices, so purchases, memberships and points are
     * recorded before observers hear. Observers receive the token and the invoice list the agent
     * returned.
     */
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
    
    /**
     * The single invoice is wrapped in a list for didReceiveInvoices. Observers receive the
     * original invoice together with the list that method reports.
     */
    public void processInvoice(final PaymentInvoice invoice)
    {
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
        // Cache entries whose identifiers are already in the list are dropped.
        // storeAgentDidInquireMemberships then replaces the list and clears the flag, and the
        // failure delegate clears the flag alone.
        mAgent.inquireMemberships();
        BKHashMap.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
        mInquiringMemberships = true;
    }
    
    public boolean isInquiringMemberships()
    {
        return mInquiringMemberships;
    }
    
    /**
     * Counts entries whatever their validity; isMembershipValid checks a single membership.
     */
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
        // Works like inquireMemberships, for points. Identifiers held in the list leave
        // mPointsCache, and storeAgentDidInquirePoints or its failure counterpart clears the flag.
        mAgent.inquirePoints();
        BKHashMap.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
        mInquiringPoints = true;
    }
    
    public boolean isInquiringPoints()
    {
        return mInquiringPoints;
    }
    
    /**
     * Any entry counts, even one whose balance is zero.
     */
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
    
    /**
     * The stored value is a signature built from the device identifier and device type, so isAdult
     * accepts it only where the same signature is produced again. Passing false removes the key.
     */
    public void setAdult(boolean adult)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        
        if (adult)
            editor.putString("MainStore:AdultSignature", getAdultSignature());
        else
            editor.remove("MainStore:AdultSignature");
        
        editor.apply();
    }
    
    /**
     * Has the same effect as setAdult(false).
     */
    public void resetAdult()
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        
        editor.remove("MainStore:AdultSignature");
        
        editor.apply();
    }
    
    /**
     * Recomputes the signature on every call and compares it with the stored one. A missing key
     * means not adult.
     */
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
        // The preference key contains the privacy version, so dismissing one version does not hide
        // the notice for the next. With version "3" the key is "MainStore:IgnorePrivacyNotice:3".
        // A null or empty version never shows the notice.
        StoreCatalog mainCatalog = getCatalogForIdentifier("MainApp");
        String privacyVersion = mainCatalog.getPrivacyVersion();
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
        if ((privacyVersion == null) || (privacyVersion.length() <= 0)) {
            return;
        }
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
        editor.putBoolean(key, true);
        editor.apply();
    }
    
    /**
     * Autorun requires the catalog to define an autorun value and its unique key to have no snooze
     * flag. snoozeAutorunForCatalog sets that flag, and nothing in this class clears it.
     */
    public boolean shouldAutorunForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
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
    
    /**
     * Same pattern for notices: the catalog must report new notices and its per-catalog snooze
     * flag must be unset.
     */
    public boolean hasNewNoticesForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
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
    
    /**
     * Music plays only when the catalog has a BGM URL and its per-catalog disabled flag is not
     * set. setBgmDisabled(false, catalog) clears the flag again.
     */
    public boolean shouldPlayBGMForCatalog(StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        return (catalog.getBgmURL() != null) &&
                (! userDefaults.getBoolean(key, false));
    }
    
    public void setBgmDisabled(boolean bgmDisabled, StoreCatalog catalog)
    {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        editor.putBoolean(key, bgmDisabled);
        editor.apply();
    }
    
    /**
     * Stops at the first unexpired purchase among the given product identifiers. An empty list
     * gives false.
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

    /**
     * True as soon as any identifier has an event record.
     */
    public boolean hasAnyDoneEvent(ArrayList<String> anyOfArrayList) {
        for (String identifier : anyOfArrayList) {
            if (mEventRecords.containsKey(identifier))
                return true;
        }
        return false;
    }

    /**
     * Identifiers without an entry are skipped. The result is true at the first valid
     * subscription.
     */
    public boolean hasAnyValidMembership(ArrayList<String> anyOfArrayList) {
        for (String identifier : anyOfArrayList) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(identifier);
            if (subscriptionInfo != null) {
                if (subscriptionInfo.isValid())
                    return true;
            }
        }
        return false;
    }

    /**
     * Usable means a points entry whose total amount is above zero.
     */
    public boolean hasAnyUsablePoints(ArrayList<String> anyOfArrayList) {
        for (String identifier : anyOfArrayList) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if (pointsInfo != null) {
                if (pointsInfo.getTotalAmount() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: an unknown identifier gets a new catalog, which is added to mCatalogs.
     * Unqualified identifiers are first qualified with this store's identifier.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
            identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        StoreCatalog catalog = mCatalogs.get(identifier);
        if (catalog == null) {
            catalog = new StoreCatalog(identifier, getDefaultStore());
            mCatalogs.put(identifier, catalog);
        }
        return catalog;
    }

    /**
     * Related identifiers are qualified with the catalog's own app ID when it has one, not with
     * the store's identifier. Each goes through getCatalogForIdentifier, so missing related
     * catalogs are created and registered.
     */
    public ArrayList<StoreCatalog> getRelatedCatalogs(StoreCatalog catalog) {
        ArrayList<StoreCatalog> relatedCatalogs = new ArrayList<StoreCatalog>();
        ArrayList<String> array = BKArrayList.safeArray(catalog.getRelatedCatalogs());
        for (String identifier : array) {
            if (catalog.getAppID() != null) {
                identifier = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), identifier);
            }
            StoreCatalog relatedCatalog = getCatalogForIdentifier(identifier);
            relatedCatalogs.add(relatedCatalog);
        }
        return relatedCatalogs;
    }

    /**
     * Looks in three places. First mCache with the flag true, then each loaded catalog, caching a
     * catalog hit with the flag false, then mCache again with the flag false. Catalogs are visited
     * in HashMap order, so when two catalogs hold the same identifier either one may answer.
     */
    public StoreProduct getProductForIdentifier(String identifier)  {
        StoreProduct product = mCache.getProductForIdentifier(identifier, true);
        if (product == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                product = catalog.getProductForIdentifier(identifier);
                if (product != null) {
                    mCache.cacheProduct(product, false);
                    break;
                }
            }
            if (product == null) {
                product = mCache.getProductForIdentifier(identifier, false);
            }
        }
        return product;
    }

    /**
     * Same three-step lookup as getProductForIdentifier, for series.
     */
    public StoreSeries getSeriesForIdentifier(String identifier)  {
        StoreSeries series = mCache.getSeriesForIdentifier(identifier, true);
        if (series == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                series = catalog.getSeriesForIdentifier(identifier);
                if (series != null) {
                    mCache.cacheSeries(series, false);
                    break;
                }
            }
            if (series == null) {
                series = mCache.getSeriesForIdentifier(identifier, false);
            }
        }
        return series;
    }

    /**
     * Same three-step lookup, for items; the cover and display-unit code relies on it.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        StoreItem item = mCache.getItemForIdentifier(identifier, true);
        if (item == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                item = catalog.getItemForIdentifier(identifier);
                if (item != null) {
                    mCache.cacheItem(item, false);
                    break;
                }
            }
            if (item == null) {
                item = mCache.getItemForIdentifier(identifier, false);
            }
        }
        return item;
    }

    /**
     * Same three-step lookup, for memberships.
     */
    public StoreMembership getMembershipForIdentifier(String identifier) {
        StoreMembership membership = mCache.getMembershipForIdentifier(identifier, true);
        if (membership == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                membership = catalog.getMembershipForIdentifier(identifier);
                if (membership != null) {
                    mCache.cacheMembership(membership, false);
                    break;
                }
            }
            if (membership == null) {
                membership = mCache.getMembershipForIdentifier(identifier, false);
            }
        }
        return membership;
    }

    /**
     * Same three-step lookup, for points definitions rather than balances.
     */
    public StorePoints getPointsForIdentifier(String identifier) {
        StorePoints points = mCache.getPointsForIdentifier(identifier, true);
        if (points == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                points = catalog.getPointsForIdentifier(identifier);
                if (points != null) {
                    mCache.cachePoints(points, false);
                    break;
                }
            }
            if (points == null) {
                points = mCache.getPointsForIdentifier(identifier, false);
            }
        }
        return points;
    }

    /**
     * Same three-step lookup, for events. loadEventRecords uses it, so mCatalogs must exist before
     * events load.
     */
    public StoreEvent getEventForIdentifier(String identifier) {
        StoreEvent event = mCache.getEventForIdentifier(identifier, true);
        if (event == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                event = catalog.getEventForIdentifier(identifier);
                if (event != null) {
                    mCache.cacheEvent(event, false);
                    break;
                }
            }
            if (event == null) {
                event = mCache.getEventForIdentifier(identifier, false);
            }
        }
        return event;
    }

    /**
     * Same three-step lookup, for apps.
     */
    public StoreApp getAppForIdentifier(String identifier) {
        StoreApp app = mCache.getAppForIdentifier(identifier, true);
        if (app == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                app = catalog.getAppForIdentifier(identifier);
                if (app != null) {
                    mCache.cacheApp(app, false);
                    break;
                }
            }
            if (app == null) {
                app = mCache.getAppForIdentifier(identifier, false);
            }
        }
        return app;
    }

    /**
     * Same three-step lookup, for ads.
     */
    public StoreAd getAdForIdentifier(String identifier) {
        StoreAd ad = mCache.getAdForIdentifier(identifier, true);
        if (ad == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                ad = catalog.getAdForIdentifier(identifier);
                if (ad != null) {
                    mCache.cacheAd(ad, false);
                    break;
                }
            }
            if (ad == null) {
                ad = mCache.getAdForIdentifier(identifier, false);
            }
        }
        return ad;
    }

    /**
     * Same three-step lookup, for notifications.
     */
    public StoreNotification getNotificationForIdentifier(String identifier) {
        StoreNotification notification = mCache.getNotificationForIdentifier(identifier, true);
        if (notification == null) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                notification = catalog.getNotificationForIdentifier(identifier);
                if (notification != null) {
                    mCache.cacheNotification(notification, false);
                    break;
                }
            }
            if (notification == null) {
                notification = mCache.getNotificationForIdentifier(identifier, false);
            }
        }
        return notification;
    }

    /**
     * No lookup or check happens here; each call builds a new coupon object for registerCoupon or
     * exchangeCoupon to send.
     */
    public StoreCoupon getCouponWithCode(String code) {
        return new StoreCoupon(code);
    }

    /**
     * With cacheOnly set, only the first mCache step runs; the catalogs and the second cache step
     * are skipped. Otherwise it behaves like getProductForIdentifier.
     */
    public StoreProduct getProductForIdentifierWithCache(String identifier, boolean cacheOnly) {
        StoreProduct product;
        if (cacheOnly) {
            product = mCache.getProductForIdentifier(identifier, true);
            if (product == null) {
                product = null;
            }
        } else{
            product = getProductForIdentifier(identifier);
        }
        return product;
    }

    public StoreSeries getSeriesForIdentifierWithCache(String identifier, boolean cacheOnly) {
        StoreSeries series;
        if (cacheOnly) {
            series = mCache.getSeriesForIdentifier(identifier, true);
            if (series == null)
                series = null;
        } else{
            series = getSeriesForIdentifier(identifier);
        }
        return series;
    }

    public StoreItem getItemForIdentifierWithCache(String identifier, boolean cacheOnly) {
        StoreItem item;
        if (cacheOnly) {
            item = mCache.getItemForIdentifier(identifier, true);
            if (item == null)
                item = null;
        } else {
            item = getItemForIdentifier(identifier);
        }
        return item;
    }

    /**
     * Runs on the operation queue. It looks up the icon locally, downloads it through the default
     * catalog's resource loader on a miss, then looks once more. The handler is posted to the main
     * thread only when an icon was found; when none is found, the handler is not called.
     */
    public void loadAppIconForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                PapyrusImage appIcon = getAppIconForIdentifier(identifier);
                if (appIcon == null) {
                    if (downloadAppIconForIdentifier(identifier)) {
                        appIcon = getAppIconForIdentifier(identifier);
                    }
                }
                if (appIcon != null) {
                    PapyrusImage finalAppIcon = appIcon;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalAppIcon);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Looks for "<identifier>_icon.png" in each loaded catalog's resources and returns the first
     * match found.
     */
    public PapyrusImage getAppIconForIdentifier(String identifier) {
        String imageName = String.format("%s_icon.png", identifier);
        PapyrusImage appIcon;
        for (StoreCatalog cagalog : mCatalogs.values()) {
            appIcon = cagalog.getResourceImageNamed(imageName);
            if (appIcon != null)
                return appIcon;
        }
        return null;
    }

    /**
     * Uses the default catalog's resource loader, while getAppIconForIdentifier afterwards
     * searches every loaded catalog.
     */
    public boolean downloadAppIconForIdentifier(String identifier) {
        StoreCatalog catalog = getDefaultCatalog();
        return catalog.getResourceLoader().downloadAppIconForIdentifier(identifier);
    }

    /**
     * Item identifiers are queried first so the item, with its cover name and adult flag, is
     * cached before the operation looks for the image; the operation is queued from that query's
     * callback. As with icons, the handler runs only when an image is found.
     */
    public void loadCoverImageForIdentifier(String identifier, boolean ignoreAdult, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                PapyrusImage coverImage = getCoverImageForIdentifier(identifier, ignoreAdult);
                if (coverImage == null) {
                    if (downloadCoverImageForIdentifier(identifier)) {
                        coverImage = getCoverImageForIdentifier(identifier, ignoreAdult);
                    }
                }
                if (coverImage != null) {
                    PapyrusImage finalCoverImage = coverImage;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalCoverImage);
                        }
                    });
                }
            }
        };
        if (StoreItem.isItemIdentifier(identifier)) {
            queryItemForIdentifier(identifier, false, new RunBlock() {
                @Override
                public void run(Object param) {
                    mOperationQueue.addOperation(operation);
                }
            });
        } else {
            mOperationQueue.addOperation(operation);
        }
    }

    /**
     * For a known item, adult-only items return the adult placeholder unless ignoreAdult is set or
     * the device is marked adult, and other items return their "normal" cover. Anything that is
     * not a known item falls back to "<identifier>_cover.jpg".
     */
    public PapyrusImage getCoverImageForIdentifier(String identifier, boolean ignoreAdult) {
        StoreItem item = getItemForIdentifier(identifier);
        if (item != null) {
            if (item.adultOnly() && !ignoreAdult && !isAdult())
                return getCoverImageForAdult();
            return getCoverImageForItem(item, "normal");
        } else {
            return getCoverImageForIdentifier(identifier);
        }
    }

    public boolean downloadCoverImageForIdentifier(String identifier) {
        StoreCatalog catalog = getDefaultCatalog();
        return catalog.getResourceLoader().downloadCoverImageForIdentifier(identifier);
    }

    public PapyrusImage getCoverImageForIdentifier(String identifier) {
        String imageName = String.format("%s_cover.jpg", identifier);
        PapyrusImage coverImage;
        for (StoreCatalog catalog : mCatalogs.values()) {
            coverImage = catalog.getResourceImageNamed(imageName);
            if (coverImage != null)
                return coverImage;
        }
        return null;
    }

    public PapyrusImage getCoverImageForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusImage coverImage;
        for (StoreCatalog catalog : mCatalogs.values()) {
            coverImage = catalog.getResourceImageNamed(displayUnit.getCover());
            if (coverImage != null)
                return coverImage;
        }
        return null;
    }

    /**
     * The product's own cover wins. If no catalog has it, the main item's cover is used, and the
     * result is null when neither exists.
     */
    public PapyrusImage getCoverImageForProduct(StoreProduct product) {
        PapyrusImage coverImage;
        for (StoreCatalog catalog : mCatalogs.values()) {
            coverImage = catalog.getResourceImageNamed(product.getCover());
            if (coverImage != null)
                return coverImage;
        }
        if (product.getMainItem() != null) {
            StoreItem item = getItemForIdentifier(product.getMainItem());
            if (item != null)
                return getCoverImageForItem(item, "normal");
        }
        return null;
    }

    /**
     * Only the "preview" category changes the image, blending it with the preview mask when
     * MainApp has one. Any other category returns the plain cover.
     */
    public PapyrusImage getCoverImageForItem(StoreItem item, String category) {
        PapyrusImage coverImage;
        for (StoreCatalog catalog : mCatalogs.values()) {
            coverImage = catalog.getResourceImageNamed(item.getCover());
            if (coverImage != null) {
                if (category.equals("preview")) {
                    PapyrusImage mask = getPreviewMask();
                    if (mask != null)
                        coverImage = coverImage.getBlendedImage(mask);
                }
                return coverImage;
            }
        }
        return null;
    }

    public PapyrusImage getCoverImageForAdult() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("adult_cover.jpg");
    }

    public PapyrusImage getPreviewMask() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("item_preview_mask.png");
    }

    /**
     * A non-points purchase with no expiry date, or an expiring purchase of a subscription
     * product, wins at once. Unexpired, expiring non-subscription purchases compete by date,
     * keeping the latest. A points purchase is taken only while nothing is found yet and its
     * points have a balance, and a later non-points hit can replace it. Keys come in HashMap
     * order, so which immediate winner is reached first depends on that order.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct foundProduct = null;
        Date latestExpiredDate = new Date();
        for (String productIdentifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(productIdentifier);
            PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
            if (product != null) {
                if (product.containsItem(item)) {
                    if (purchaseInfo.usesPoints()) {
                        if (foundProduct == null) {
                            if (isPointsAvailableForProduct(product))
                                foundProduct = product;
                        }
                    } else {
                        if (purchaseInfo.getExpiredDate() != null) {
                            if (product.isSubscription()) {
                                foundProduct = product;
                                break;
                            } else if (!purchaseInfo.expired()) {
                                // latestExpiredDate starts at now, so only future expiries
                                // compete. A purchase expiring in 10 days beats one expiring in 3
                                // days, whichever of the two comes first.
                                if (purchaseInfo.getExpiredDate().after(latestExpiredDate)) {
                                    latestExpiredDate = purchaseInfo.getExpiredDate();
                                    foundProduct = product;
                                }
                            }
                        } else {
                            foundProduct = product;
                            break;
                        }
                    }
                }
            }
        }
        return foundProduct;
    }

    /**
     * Only points entries that name a product are considered, and the first such product
     * containing the item is returned.
     */
    public StoreProduct getProductForPointsContainsItem(StoreItem item) {
        for (PointsInfo pointsInfo : mPointsList.values()) {
            if (pointsInfo.getProduct() != null) {
                StoreProduct product = getProductForIdentifier(pointsInfo.getProduct());
                if (product != null) {
                    if (product.containsItem(item))
                        return product;
                }
            }
        }
        return null;
    }

    /**
     * True when any of the product's points sources has a positive total. A product that lists no
     * points gives false.
     */
    public boolean isPointsAvailableForProduct(StoreProduct product) {
        ArrayList<String> array = BKArrayList.safeArray(product.getPoints());
        for (String identifier : array) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if (pointsInfo != null) {
                if (pointsInfo.getTotalAmount() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * True at the first purchased product that allows adding items. Products that cannot be
     * resolved are skipped.
     */
    public boolean itemAddableInPurchasedProducts() {
        for (String productIdentifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(productIdentifier);
            if (product != null) {
                if (product.itemAddable())
                    return true;
            }
        }
        return false;
    }

    /**
     * True at the first purchased product that is a subscription, whether or not its purchase has
     * expired.
     */
    public boolean hasSubscriptionInPurchasedProducts() {
        for (String productIdentifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(productIdentifier);
            if (product != null) {
                if (product.isSubscription()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects each SubscriptionInfo's own identifier, one per entry in mSubscriptionList, in
     * HashMap order.
     */
    public ArrayList<String> getProductIdentifiersForMemberships() {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (SubscriptionInfo subscriptionInfo: mSubscriptionList.values()) {
            identifiers.add(subscriptionInfo.getIdentifier());
        }
        return identifiers;
    }

    /**
     * Starts from the checked product's items and removes those covered by each purchase,
     * returning true as soon as none are left. A points purchase covers only with
     * ignoreExpiredDate set and a balance. Other purchases cover when the product is a
     * subscription or has no expiry date, or, with ignoreExpiredDate, when not yet expired.
     * Example: items {a, b}, purchase X covers a, purchase Y covers b, so the result is true after
     * Y.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct checkProduct, boolean ignoreExpiredDate) {
        ArrayList<String> itemList = new ArrayList<String>(BKArrayList.safeArray(checkProduct.getItems()));
        for (String productIdentifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(productIdentifier);
            PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
            if (product != null) {
                if (purchaseInfo.usesPoints()) {
                    if (ignoreExpiredDate && isPointsAvailableForProduct(product))
                        itemList.removeAll(BKArrayList.safeArray(product.getItems()));
                } else {
                    if (product.isSubscription() || purchaseInfo.getExpiredDate() == null)
                        itemList.removeAll(BKArrayList.safeArray(product.getItems()));
                    if (ignoreExpiredDate && !purchaseInfo.expired())
                        itemList.removeAll(BKArrayList.safeArray(product.getItems()));
                }
            }
            // The emptiness check is inside the loop, so a product with no items returns true only
            // if there is at least one purchase entry. With no purchases the result is false.
            if (itemList.isEmpty()) return true;
        }
        return false;
    }

    /**
     * A subscription product containing the item counts whatever its expiry. Non-subscriptions
     * count when they have no expiry date or, with ignoreExpiredDate, when not yet expired. Points
     * purchases count only with ignoreExpiredDate set and a balance.
     */
    public boolean containsItemInPurchasedProducts(StoreItem item, boolean ignoreExpiredDate) {
        for (String productIdentifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(productIdentifier);
            PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
            if (product != null) {
                if (product.containsItem(item)) {
                    if (purchaseInfo.usesPoints()) {
                        if (ignoreExpiredDate && isPointsAvailableForProduct(product)) {
                            return true;
                        }
                    } else {
                        if (product.isSubscription()) {
                            return true;
                        } else if (purchaseInfo.getExpiredDate() == null || (ignoreExpiredDate && !purchaseInfo.expired())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Displayables : Applier
     */

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog requestedCatalog, final RunBlock handler) {
        // Each data key ending in "product", "series" or "item" whose value is a non-empty
        // identifier gets one job that fetches the entity and prepends its data under prefixed
        // keys. For key "cover-product" the prefix is "cover-product.". The map tracks keys still
        // outstanding, and the job that empties it posts the handler to the main thread.
        final ArrayList<Runnable> extendJobs = new ArrayList<>();
        final HashMap<String, String> identifiers = new HashMap<>();

        StoreCatalog catalog = requestedCatalog;
        // The MainApp catalog is replaced by the default catalog, which supplies the auxiliary
        // data merged into each entry.
        if (catalog.getIdentifier().equals("MainApp")) {
            catalog = this.getDefaultCatalog();
        }

        // A null display unit yields no keys, so the method goes straight to the final check and
        // calls the handler there.
        Collection<String> dataKeys = displayUnit != null ? displayUnit.getDataDict().keySet() : new ArrayList<String>();
        for (final String key : dataKeys) {
            /*
             * Product
             */
            {
                // Group 1 is everything before the trailing "product", so "cover-product" gives
                // the modifier "cover-". The series and item blocks use the same pattern with
                // their own suffix.
                String productModifier = BKString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
                String metaIdentifier;
                if (productModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                // Empty identifiers are skipped and never enter the map, so they do not hold up
                // the handler.
                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog1 = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            queryProductForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreProduct product = (StoreProduct) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            // Auxiliary entries are merged after the product's own
                                            // data and share the same prefix.
                                            HashMap<String, Object> auxiliaryDict = finalCatalog1.getDataDictForAuxiliaryOfProduct(product);
                                            String modifier = String.format("%sproduct.", productModifier);
                                            if (product.getDataDict() != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(product.getDataDict()), modifier);
                                                // discount-rate is added with the same modifier, and
                                                // only when the product has a data dictionary;
                                                // discountRateForProduct explains how the percentage
                                                // is formed.
                                                BKHashMap.setValueForKey(dataDict, discountRateForProduct(product), "discount-rate", modifier);
                                            }
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            // Several jobs can finish on background threads at the
                                            // same time, so prepending is serialized on the
                                            // display unit.
                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            // Removing the key and testing for emptiness under one
                                            // lock means exactly one job finds the map empty and
                                            // posts the handler.
                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    // Each key is registered here inside the loop, and no job starts until the
                    // loop ends, so every key is in the map before the first query is queued.
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }

            /*
             * Series
             */
            {
                final String seriesModifier = BKString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
                String metaIdentifier;
                if (seriesModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            querySeriesForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreSeries series = (StoreSeries) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            HashMap<String, Object> auxiliaryDict = finalCatalog.getDataDictForAuxiliaryOfSeries(series);
                                            String modifier = String.format("%sseries.", seriesModifier);
                                            BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(series.getDataDict()), modifier);
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }

            /*
             * Item
             */
            {
                String itemModifier = BKString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
                String metaIdentifier;
                if (itemModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog2 = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            queryItemForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreItem item = (StoreItem) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            HashMap<String, Object> auxiliaryDict = finalCatalog2.getDataDictForAuxiliaryOfItem(item);
                                            String modifier = String.format("%sitem.", itemModifier);
                                            if (item.getDataDict() != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(item.getDataDict()), modifier);
                                            }
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            // The item is marked valid when a purchase covers it
                                            // with expiry ignored, giving a key such as
                                            // "cover-item.valid" the value "yes". Otherwise the
                                            // key is not added.
                                            if (MainStore.this.containsItemInPurchasedProducts(item, true)) {
                                                dataDict.put(String.format("%svalid", modifier), "yes");
                                            }

                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }
        }

        // start jobs
        for (Runnable job : extendJobs) {
            // Each job only queues a query and returns, so this loop does not wait for any result.
            job.run();
        }

        // When no job was created the map is empty here, and the handler runs at once on the
        // caller's thread rather than the main thread.
        if (identifiers.size() == 0) {
            handler.run(null);
        }
    }


    /**
     * Displayables : Queries
     */

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        // Passed straight to the agent; nothing is cached or looked up here.
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }


    /**
     * Products : Queries
     */

    public void queryProductForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        // Requests for different products within 200 ms share one agent call. The thread whose add
        // made mProductsToQuery size 1 leads the batch: it sleeps, sends a snapshot and clears the
        // list, while other threads only register handlers. For each returned product, all waiting
        // handlers run with the cached instance and are then reset.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // force skips the cache entirely, so the request always goes down the batching
                // path.
                StoreProduct cachedProduct = force ? null : MainStore.this.getProductForIdentifier(identifier);
                if (cachedProduct != null && (!cachedProduct.itemAddable() || !BKNetwork.isNetworkReachable())) { // productが取得済みで取得可能な場合は、それを返す
                    final StoreProduct readonlyProduct = cachedProduct;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlyProduct);
                            if (readonlyProduct.needsUpdatingForPayment()) {
                                MainStore.this.updateProductForPayment(readonlyProduct);
                            }
                        }
                    });
                } else { // productが未取得の場合
                    boolean flag;

                    // True only for the first pending handler of this identifier. Later callers
                    // register their handler and wait for the same result.
                    flag = !MainStore.this.mDataHandlers.hasProductHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setProductHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mProductsToQuery) {
                            MainStore.this.mProductsToQuery.add(identifier);
                            if (MainStore.this.mProductsToQuery.size() > 1) { // すでに他のスレッドでqueryProductListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでqueryProductListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるqueryProductForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query product list
                        synchronized (MainStore.this.mProductsToQuery) {
                            // The agent gets a snapshot because the shared list is cleared as soon
                            // as this call returns.
                            ArrayList<String> productsToQuery = new ArrayList<>(MainStore.this.mProductsToQuery);
                            MainStore.this.mAgent.queryProductListForIdentifiers(productsToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) param;

                                    // Handlers receive the instance held in the cache after
                                    // updateCachedProductList, so every caller shares one object.
                                    for (StoreProduct _product: MainStore.this.updateCachedProductList(productList)) {
                                        final StoreProduct product = _product;
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(product);
                                        }
                                        // Resetting after the handlers run lets the next request
                                        // for this identifier start a new batch.
                                        MainStore.this.mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());

                                        if (product.needsUpdatingForPayment()) {
                                            MainStore.this.updateProductForPayment(product);
                                        }
                                    }
                                }
                            });
                            MainStore.this.mProductsToQuery.clear();
                        }
                    }
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * A product is served from the cache when it cannot take new items or the network is down; the
     * rest go to the agent in one call, without coalescing. The list holds cached products first,
     * then fetched ones. Only the all-cached branch posts to the main thread; otherwise the
     * handler runs inside the agent's callback.
     */
    public void queryProductListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreProduct> productList = new ArrayList<>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreProduct product = force ? null : MainStore.this.getProductForIdentifier(identifier);
                    if (product != null && (!product.itemAddable() || !BKNetwork.isNetworkReachable())) { // productが取得済みで取得可能な場合は、それを返す
                        productList.add(product);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.queryProductListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreProduct> _productList = (ArrayList<StoreProduct>) param;
                            ArrayList<StoreProduct> cachedProducts = MainStore.this.updateCachedProductList(_productList);
                            productList.addAll(cachedProducts);
                            handler.run(productList);

                            for (StoreProduct product: productList) {
                                if (product.needsUpdatingForPayment()) {
                                    MainStore.this.updateProductForPayment(product);
                                }
                            }
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(productList);
                            for (StoreProduct product: productList) {
                                if (product.needsUpdatingForPayment()) {
                                    MainStore.this.updateProductForPayment(product);
                                }
                            }
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }


    /**
     * Series : Queries
     */

    public void querySeriesForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        // Same batching as queryProductForIdentifier, except that any cached series is returned
        // without a refresh check.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreSeries series = force ? null : MainStore.this.getSeriesForIdentifier(identifier);
                if (series == null) { // seriesが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setSeriesHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mSeriesToQuery) {
                            MainStore.this.mSeriesToQuery.add(identifier);
                            if (MainStore.this.mSeriesToQuery.size() > 1) { // すでに他のスレッドでquerySeriesListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでquerySeriesListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるquerySeriesForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query series list
                        synchronized (MainStore.this.mSeriesToQuery) {
                            ArrayList<String> seriesToQuery = new ArrayList<>(MainStore.this.mSeriesToQuery);
                            MainStore.this.mAgent.querySeriesListForIdentifiers(seriesToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) param;

                                    for (StoreSeries _series: seriesList) {
                                        final StoreSeries series = _series;
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getSeriesHandlersForIdentifier(series.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(series);
                                        }
                                        MainStore.this.mDataHandlers.resetSeriesHandlersForIdentifier(series.getIdentifier());
                                    }
                                }
                            });
                            MainStore.this.mSeriesToQuery.clear();
                        }
                    }
                } else { // seriesが取得済みの場合はそれを直接返す
                    final StoreSeries readonlySeries = series;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlySeries);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached series are returned as they are, and series fetched from the agent are appended after
     * them in one handler call.
     */
    public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreSeries> seriesList = new ArrayList<StoreSeries>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreSeries series = force ? null : MainStore.this.getSeriesForIdentifier(identifier);
                    if (series != null) {
                        seriesList.add(series);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.querySeriesListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreSeries> seriesList2 = (ArrayList<StoreSeries>) param;
                            seriesList.addAll(seriesList2);
                            handler.run(seriesList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(seriesList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }


    /**
     * Items : Queries
     */

    public void queryItemForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        // Same batching as querySeriesForIdentifier, for items. A cached item is posted to the
        // main thread and is not refreshed unless force is set.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreItem item = force ? null : MainStore.this.getItemForIdentifier(identifier);
                if (item == null) { // itemが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasItemHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setItemHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mItemsToQuery) {
                            MainStore.this.mItemsToQuery.add(identifier);
                            if (MainStore.this.mItemsToQuery.size() > 1) { // すでに他のスレッドでqueryItemListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでqueryItemListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるqueryItemForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query item list
                        synchronized (MainStore.this.mItemsToQuery) {
                            ArrayList<String> itemsToQuery = new ArrayList<>(MainStore.this.mItemsToQuery);
                            MainStore.this.mAgent.queryItemListForIdentifiers(itemsToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;

                                    for (StoreItem _item: itemList) {
                                        final StoreItem item = _item;
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getItemHandlersForIdentifier(item.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(item);
                                        }
                                        MainStore.this.mDataHandlers.resetItemHandlersForIdentifier(item.getIdentifier());
                                    }
                                }
                            });
                            MainStore.this.mItemsToQuery.clear();
                        }
                    }
                } else { // itemが取得済みの場合はそれを直接返す
                    final StoreItem readonlyItem = item;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlyItem);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Works like querySeriesListForIdentifiers for items: cached items first, then fetched ones.
     */
    public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreItem> itemList = new ArrayList<StoreItem>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreItem item = force ? null : MainStore.this.getItemForIdentifier(identifier);
                    if (item != null) {
                        itemList.add(item);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.queryItemListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreItem> itemList2 = (ArrayList<StoreItem>) param;
                            itemList.addAll(itemList2);
                            handler.run(itemList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(itemList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Always asks the agent; no cache is consulted.
     * storeAgentDidReceiveItemListForProductIdentifier is where a received list is written back
     * into the product.
     */
    public void queryItemListForProductIdentifier(final String productIdentifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                MainStore.this.mAgent.queryItemListForProductIdentifier(productIdentifier, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }


    /**
     * Membership : Queries
     */

    public void queryMembershipForIdentifier(final String identifier, final RunBlock handler) {
        // No force and no batching here. The first waiting handler for an identifier triggers one
        // agent call; later ones wait, and all of them run together in the agent's callback.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreMembership membership = MainStore.this.getMembershipForIdentifier(identifier);
                if (membership == null) { // membershipが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setMembershipHandler(handler, identifier);
                    if (flag) {
                        MainStore.this.mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership) param;
                                final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getMembershipHandlersForIdentifier(identifier);
                                for (RunBlock handler: handlers) {
                                    handler.run(membership);
                                }
                                MainStore.this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else { // membershipが取得済みの場合はそれを直接返す
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Splits the identifiers into resolved and missing ones, asks the agent only for the missing
     * ones, and returns the resolved memberships first.
     */
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreMembership> membershipList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if(membership == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        membershipList.add(membership);
                    }
                }
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryMembershipListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreMembership> missingList = (ArrayList<StoreMembership>) param;
                            membershipList.addAll(missingList);
                            handler.run(membershipList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * needsQuery plays the role flag plays elsewhere: 1 for the first pending handler of the
     * identifier, 0 for later ones.
     */
    public void queryPointsForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StorePoints points = getPointsForIdentifier(identifier);
                if(points == null) {
                    int needsQuery = !mDataHandlers.hasPointsHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setPointsHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryPointsForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StorePoints points = (StorePoints) param;
                                for(RunBlock handler : mDataHandlers.getPointsHandlersForIdentifier(identifier)) {
                                    handler.run(points);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(points);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Works like queryMembershipListForIdentifiers for points definitions;
     * storeAgentDidInquirePoints uses it to resolve incoming invoices.
     */
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StorePoints> pointsList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if(points == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        pointsList.add(points);
                    }
                }
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryPointsListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StorePoints> missingList = (ArrayList<StorePoints>) param;
                            pointsList.addAll(missingList);
                            handler.run(pointsList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Same single-identifier pattern for events: the first waiting handler triggers the agent
     * call, and all waiting handlers run and reset together.
     */
    public void queryEventForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreEvent event = getEventForIdentifier(identifier);
                if(event == null) {
                    int needsQuery = !mDataHandlers.hasEventHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setEventHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreEvent event = (StoreEvent) param;
                                for(RunBlock handler : mDataHandlers.getEventHandlersForIdentifier(identifier)) {
                                    handler.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Same single-identifier pattern for apps.
     */
    public void queryAppForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreApp app = getAppForIdentifier(identifier);
                if(app == null) {
                    int needsQuery = !mDataHandlers.hasAppHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setAppHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreApp app = (StoreApp) param;
                                for(RunBlock handler : mDataHandlers.getAppHandlersForIdentifier(identifier)) {
                                    handler.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreApp> appList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if(app == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        appList.add(app);
                    }
                }
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryAppListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreApp> missingList = (ArrayList<StoreApp>) param;
                            appList.addAll(missingList);
                            handler.run(appList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * force skips the cache, so the ad is always fetched; otherwise the same pattern as events and
     * apps.
     */
    public void queryAdForIdentifier(String identifier, boolean force, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreAd ad = (force) ? null : getAdForIdentifier(identifier);
                if(ad == null) {
                    int needsQuery = !mDataHandlers.hasAdHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setAdHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreAd ad = (StoreAd) param;
                                for(RunBlock handler : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    handler.run(ad);
                                }
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    StoreAd loadedAd = ad;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(loadedAd);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Same single-identifier pattern for notifications; the failure delegate resets the handlers
     * without running them.
     */
    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreNotification notification = getNotificationForIdentifier(identifier);
                if(notification == null) {
                    int needsQuery = !mDataHandlers.hasNotificationHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setNotificationHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreNotification notification = (StoreNotification) param;
                                for(RunBlock handler : mDataHandlers.getNotificationHandlersForIdentifier(identifier)) {
                                    handler.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Loads every purchased product, then their items and series, and hands the caller the
     * products only after that second step completes.
     */
    public void queryProductListForPurchases(RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                queryProductListForIdentifiers(new ArrayList<String>(mPurchaseList.keySet()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) param;
                        queryItemListForProducts(productList, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                handler.run(productList);
                            }
                        });
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Resolves every membership identifier in mSubscriptionList and returns the resolved
     * memberships.
     */
    public void queryMembershipListForSubscriptions(RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                queryMembershipListForIdentifiers(new ArrayList<String>(mSubscriptionList.keySet()), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) param;
                        handler.run(membershipList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * The set drops duplicate products, and invoices whose product cannot be resolved are skipped.
     */
    public void queryItemListForProductInvoices(ArrayList<ProductInvoice> invoices, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                HashSet<StoreProduct> products = new HashSet<>();
                for(ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if(product != null) {
                        products.add(product);
                    }
                }
                queryItemListForProducts(new ArrayList<StoreProduct>(products), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Purchased subscriptions get their item list from the agent per product, while other products
     * contribute their stored items directly. When the last subscription answers, all collected
     * item identifiers are queried, then their series, and the handler receives the items. With no
     * products the handler still runs, with an empty list.
     */
    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreProduct> subscriptions = new ArrayList<>();
                HashSet<String> identifiers = new HashSet<>();
                for(StoreProduct product : products) {
                    // A subscription without a purchase entry goes to the else branch and uses its
                    // stored items.
                    if(product.isSubscription() && getPurchaseInfoForProduct(product) != null) {
                        subscriptions.add(product);
                    } else {
                        identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                    }
                }

                if(subscriptions.size() > 0) {
                    ArrayList<StoreProduct> waitingProducts = new ArrayList<>(subscriptions);
                    for(StoreProduct product : subscriptions) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // The product's item list is read again at this point, after the
                                // per-product query, instead of taking the callback's parameter.
                                identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                                waitingProducts.remove(product);
                                if(waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                                            querySeriesListForItems(itemList, new RunBlock() {
                                                @Override
                                                public void run(Object param) {
                                                    handler.run(itemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else
                {
                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                            querySeriesListForItems(itemList, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    handler.run(itemList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Unions the series identifiers of every item. The callers above ignore the returned series
     * and only wait for completion.
     */
    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                HashSet<String> identifiers = new HashSet<>();
                for(StoreItem item : items) {
                    identifiers.addAll(BKArrayList.safeArray(item.getSeries()));
                }
                querySeriesListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) param;
                        handler.run(seriesList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryCurrentDate() {
        mAgent.queryCurrentDate();
    }

    /**
     * The answer arrives through storeAgentDidInquireMembershipForIdentifier, which runs and
     * resets these handlers. The failure callback resets them without running them.
     */
    public void inquireMembershipForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                int needsQuery = !mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier) ? 1 : 0;
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
                if(needsQuery == 1) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Same pattern for points balances, answered by storeAgentDidInquirePointsForIdentifier.
     */
    public void inquirePointsForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                int needsQuery = !mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier) ? 1 : 0;
                mDataHandlers.setPointsInfoHandler(handler, identifier);
                if(needsQuery == 1) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * All the cacheX methods store with the flag set to true, the value the first lookup step
     * reads.
     */
    public void cacheProduct(StoreProduct product) {
        mCache.cacheProduct(product, true);
    }

    public void cacheSeries(StoreSeries series) {
        mCache.cacheSeries(series, true);
    }

    public void cacheItem(StoreItem item) {
        mCache.cacheItem(item, true);
    }

    public void cacheMembership(StoreMembership membership) {
        mCache.cacheMembership(membership, true);
    }

    public void cachePoints(StorePoints points) {
        mCache.cachePoints(points, true);
    }

    public void cacheEvent(StoreEvent event) {
        mCache.cacheEvent(event, true);
    }

    public void discardAllCache() {
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.discardCache();
        }
        mCache.discardAllCache();
    }

    /**
     * Applies to each catalog and then to the shared cache; didRelease calls this variant.
     */
    public void clearAllCache() {
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.clearCaches();
        }
        mCache.clearAllCache();
    }

    public void resetAllStateParams() {
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.resetAllStateParams();
        }
    }

    /**
     * Splits "product@store". "P1@storeX" looks up P1 and prices it for storeX, while "P1" uses
     * the product's default store. Any other number of @-separated parts uses the whole string as
     * the identifier. An unknown product gives null.
     */
    public PricingProduct getPricingProductForQualifiedIdentifier(String identifier) {
        String[] tokens = identifier.split("@");
        StoreProduct product = getProductForIdentifier((tokens.length == 2) ?
                tokens[0] : identifier);
        PricingProduct pricingProduct = (product != null) ?
                getPricingProductForProduct(product, (tokens.length == 2) ?
                        tokens[1] : product.getDefaultStore()) : null;
        return pricingProduct;
    }

    public PricingProduct getPricingProductForProduct(StoreProduct product, String store) {
        return new PricingProduct(product, store);
    }

    /**
     * When the product names a pricing product, that product is looked up and priced at its own
     * default store.
     */
    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
        product = (product.getPricingProduct() != null) ?
                getProductForIdentifier(product.getPricingProduct()) : product;
        return getPricingProductForProduct(product, product.getDefaultStore());
    }

    public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
        return mPurchaseList.get(product.getIdentifier());
    }

    /**
     * Each setter and remover here saves the whole list and recomputes its signature, so after the
     * call the file matches memory.
     */
    public void setPurchaseInfoForProduct(PurchaseInfo info, StoreProduct product) {
        mPurchaseList.put(product.getIdentifier(), info);
        savePurchaseList();
    }

    public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
        for(StoreProduct product : products) {
            mPurchaseList.remove(product.getIdentifier());
        }
        savePurchaseList();
    }

    public void removePurchaseInfoForProduct(StoreProduct product) {
        mPurchaseList.remove(product.getIdentifier());
        savePurchaseList();
    }

    public void removeAllPurchaseInfos() {
        mPurchaseList.clear();
        savePurchaseList();
    }

    /**
     * The cache is checked before the list.
     */
    public SubscriptionInfo getSubscriptionInfoForMembership(StoreMembership membership) {
        SubscriptionInfo info = mSubscriptionCache.get(membership.getIdentifier());
        if(info == null) {
            info = mSubscriptionList.get(membership.getIdentifier());
        }
        return info;
    }

    /**
     * Compares each info's product field with the product identifier, searching the cache first
     * and then the list.
     */
    public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
        for(SubscriptionInfo info : mSubscriptionCache.values()) {
            if(info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }
        for(SubscriptionInfo info : mSubscriptionList.values()) {
            if(info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }
        return null;
    }

    public void setSubscriptionInfoForMembership(SubscriptionInfo info, StoreMembership membership) {
        mSubscriptionList.put(membership.getIdentifier(), info);
        saveSubscriptionList();
    }

    public void removeSubscriptionInfoForMembership(StoreMembership membership) {
        mSubscriptionList.remove(membership.getIdentifier());
        saveSubscriptionList();
    }

    public void removeAllSubscriptionInfos() {
        mSubscriptionList.clear();
        saveSubscriptionList();
    }

    /**
     * Same order as getSubscriptionInfoForMembership: the cache first, then the list.
     */
    public PointsInfo getPointsInfoForPoints(StorePoints points) {
        PointsInfo info = mPointsCache.get(points.getIdentifier());
        if(info == null) {
            info = mPointsList.get(points.getIdentifier());
        }
        return info;
    }

    public void setPointsInfoForPoints(PointsInfo info, StorePoints points) {
        mPointsList.put(points.getIdentifier(), info);
        savePointsList();
    }

    public void removePointsInfoForPoints(StorePoints points) {
        mPointsList.remove(points.getIdentifier());
        savePointsList();
    }

    public void removeAllPointsInfos() {
        mPointsList.clear();
        savePointsList();
    }

    /**
     * Spends the amount across the product's points sources in their listed order, each giving at
     * most its total. Example: 150 spread over A (total 100) and B (total 80) takes 100 from A and
     * 50 from B. amountUsed rises locally before each agent consume; confirmation lowers it again
     * and failure queues a retry. The list is saved once, at the end.
     */
    public void consumePointsForProduct(StoreProduct product, long amount) {
        long remainingAmount = amount;

        for (String identifier : product.getPoints()) {
            PointsInfo pointsInfo = mPointsList.get(identifier);

            if (pointsInfo == null || remainingAmount <= 0)
                continue;

            StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());

            long amountUsed = Math.min(remainingAmount, pointsInfo.getTotalAmount());

            if (amountUsed == 0)
                continue;

            // Because usage is recorded before the remote call, it survives a restart:
            // loadPointsList turns any non-zero amountUsed into a deferred usage.
            pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + amountUsed);
            remainingAmount -= amountUsed;

            consumePoints(points, amountUsed);
        }
        savePointsList();
    }

    /**
     * Adds up the totals of the product's points sources that have entries; amountUsed is not
     * subtracted.
     */
    public long getAmountOfPointsForProduct(StoreProduct product) {
        long amount = 0;

        for ( String identifier : product.getPoints() ) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if ( pointsInfo == null )
                continue;
            amount += pointsInfo.getTotalAmount();
        }

        return amount;
    }

    /**
     * Returns the first source, in the product's listed order, whose total is positive.
     */
    public StorePoints getPointsForProduct(StoreProduct product) {
        for (String identifier : product.getPoints()) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) {
                StorePoints points = getPointsForIdentifier(
                    pointsInfo.getIdentifier());
                return points;
            }
        }
        return null;
    }

    // Download management

    public void downloadItem(StoreItem item, String type, String path, StoreProduct product, PurchaseInfo purchaseInfo) {
        // Progress and results reach observers through storeAgentWillStartDownloadItem and the
        // item callbacks that follow it.
        mAgent.downloadItem(item, type, path, product, purchaseInfo);
    }

    public boolean isDownloadingItem(StoreItem item) {
        return mAgent.isDownloadingItem(item);
    }

    public void cancelDownloadingItem(StoreItem item) {
        mAgent.cancelDownloadingItem(item);
    }

    /**
     * Reported through storeAgentWillStartDownloadFile and the file callbacks that follow it; the
     * finish callback passes the local path on.
     */
    public void downloadFile(StoreFile file, String path) {
        mAgent.downloadFile(file, path);
    }

    public boolean isDownloadingFile(StoreFile file) {
        return mAgent.isDownloadingFile(file);
    }

    public void cancelDownloadingFile(StoreFile file) {
        mAgent.cancelDownloadingFile(file);
    }

    /**
     * Reported through storeAgentDidDownloadImageForName or its failure counterpart, both of which
     * carry the catalog and the name.
     */
    public void downloadImageForName(String name, boolean landscape, boolean twoSided, StoreCatalog catalog) {
        mAgent.downloadImageForName(name, landscape, twoSided, catalog);
    }

    public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
        return mAgent.isDownloadingImageForName(name, catalog);
    }

    public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
        mAgent.cancelDownloadingImageForName(name, catalog);
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public boolean isDownloadingCoverImageForIdentifier(String identifier) {
        return mAgent.isDownloadingCoverImageForIdentifier(identifier);
    }

    public void cancelDownloadingCoverImageForIdentifier(String identifier) {
        mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
    }

    public void submitDataToURL(HashMap<String, Object> dataDict, Uri url) {
        mAgent.submitDataToURL(dataDict, url);
    }

    public void registerDeviceToken(String deviceToken) {
        mAgent.registerDeviceToken(deviceToken);
    }

    public void unregisterDeviceToken(String deviceToken) {
        mAgent.unregisterDeviceToken(deviceToken);
    }

    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {
        // nop
    }

    public void cancelNotification(StoreNotification notification) {
        // nop
    }

    public void cancelAllNotifications() {
        // nop
    }

    /**
     * Reads purchases.xml without checking its signature and puts back each entry whose store
     * equals the value getDefaultStore forces for named stores. Entries are rebuilt from receipt,
     * type, store and source only, so dates and the points flag are dropped. Other entries are
     * ignored, and the list is saved with a new signature.
     */
    public void repairPurchaseList() {
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getPathForPurchaseList());
        dict = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        for (String productIdentifier : dict.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(dict, productIdentifier);
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");

            if (store.equals("jalsavo")) {
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);
                mPurchaseList.put(productIdentifier, purchaseInfo);
            }
        }

        savePurchaseList();
    }

    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mAgent.repairDeviceWithOldIdentifier(oldIdentifier);
    }

    /**
     * True when at least one purchase has an expiry date that has not yet passed.
     */
    public boolean hasExpiryPurchases() {
        boolean hasExpiryDate = false;
        for (PurchaseInfo purchaseInfo : mPurchaseList.values()) {
            if (purchaseInfo.getExpiredDate() != null && !purchaseInfo.expired()) {
                hasExpiryDate = true;
                break;
            }
        }
        return hasExpiryDate;
    }

    /**
     * The main store scans the app assets under "catalogs". A named store scans
     * Catalogs/<identifier> in the cache directory and gets an empty list when that directory is
     * missing.
     */
    private ArrayList<String> getBundleCatalogIdentifiers() {
        String bundlePath = getBundlePathForIdentifier(mIdentifier);
        boolean isAssetPath = false;

        if (mIdentifier != null) {
            // nop
        } else {
            isAssetPath = true;
        }

        if ((isAssetPath == false) && (!BKFileManager.directoryExistsAtPath(bundlePath))) {
            return new ArrayList<String>();
        }

        return getIdentifiersAtBundlePath(bundlePath, mIdentifier, isAssetPath);
    }

    /**
     * A directory holding catalog.bon is a catalog, named after the directory and qualified with
     * appID when one is set. Other directories are searched recursively, with their own name as
     * appID. Example for the main store: catalogs/A/catalog.bon gives "A", and
     * catalogs/X/B/catalog.bon gives B qualified with X.
     */
    private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String appID, boolean assetPath) {
        ArrayList<String> identifiers = new ArrayList<String>();
        ArrayList<String> dirs = getDirectoriesAtBundlePath(bundlePath, assetPath);

        for (String name : dirs) {
            String dirPath = BKString.getStringByAppendingPathComponent(bundlePath, name);
            String catalogFile = BKString.getStringByAppendingPathComponent(dirPath, "catalog.bon");

            // In asset mode the plain file check still runs when the asset check fails.
            if ((assetPath && BKAssetManager.fileExistsAtPath(catalogFile)) || BKFileManager.fileExistsAtPath(catalogFile)) {
                String identifier = name;

                if (appID != null) {
                    identifier = PapyrusCatalog.getIdentifierForAppID(appID, name);
                }

                identifiers.add(identifier);
            } else {
                ArrayList<String> subIdentifiers = getIdentifiersAtBundlePath(dirPath, name, assetPath);

                if (subIdentifiers.size() > 0) {
                    identifiers.addAll(subIdentifiers);
                }
            }
        }

        return identifiers;
    }

    /**
     * On disk only subdirectories are returned, while the asset listing returns every entry name,
     * files included. If an exception is thrown, the names collected before it are returned.
     */
    private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean assetPath) {
        ArrayList<String> names = new ArrayList<String>();

        try {
            if (!assetPath) {
                for (String name : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
                    String path = BKString.getStringByAppendingPathComponent(bundlePath, name);

                    if (BKFileManager.directoryExistsAtPath(path)) {
                        names.add(name);
                    }
                }
            } else {
                for (String name : BaseKit.getAssetManager().list(bundlePath)) {
                    names.add(name);
                }
            }
        } catch (Exception exception) {
            // nop
        }

        return names;
    }

    private String getBundlePathForIdentifier(String identifier) {
        String bundlePath;

        if (identifier != null) {
            String cacheDir = BaseKit.getPathForCacheDirectory();
            String catalogDir = BKString.getStringByAppendingPathComponent(cacheDir, "Catalogs");
            bundlePath = BKString.getStringByAppendingPathComponent(catalogDir, identifier);
        } else {
            bundlePath = "catalogs";
        }

        return bundlePath;
    }

    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String cacheDir = BaseKit.getPathForCacheDirectory();
        String downloadDir = BKString.getStringByAppendingPathComponent(cacheDir, "Downloads");
        return BKString.getStringByAppendingPathComponent(downloadDir, catalog.getIdentifier());
    }

    // Update

    public void updateDeferredProducts() {
        // Drops identifiers that no longer resolve, moves the rest into mUpdatingProducts, and
        // clears the queue so the next request schedules a new batch. The payment-update delegates
        // later remove the entries.
        HashMap<String, StoreProduct> products;
        products = new HashMap<String, StoreProduct>();

        for (String identifier : mProductsToUpdate) {
            StoreProduct product = getProductForIdentifier(identifier);
            if (product == null)
                continue;
            products.put(identifier, product);
        }
        mProductsToUpdate.clear();
        mUpdatingProducts.putAll(products);

        mAgent.updateProductsForPayment(products);
    }

    /**
     * The whole file is ignored when the signature is missing or does not match, which leaves an
     * empty list. The signature covers the device identifier and type, so a file from another
     * device also loads empty.
     */
    private void loadPurchaseList() {
        String path = getPathForPurchaseList();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        mPurchaseList = new HashMap<String, PurchaseInfo>();

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String productIdentifier : purchases.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            // Entries without a source load as "local".
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");
            Date purchaseDate = BKHashMap.getDateForKey(infoDict, "purchaseDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);

            if (purchaseDate != null) {
                purchaseInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                purchaseInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints != null) {
                purchaseInfo.setUsesPoints(usesPoints);
            }
            mPurchaseList.put(productIdentifier, purchaseInfo);
        }
    }

    /**
     * Rebuilds the dictionary from memory, writing the dates only when set and usesPoints only
     * when true.
     */
    public void savePurchaseList() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        HashMap<String, Object> purchases = new HashMap<String, Object>();

        for (String productIdentifier : mPurchaseList.keySet()) {
            PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();

            infoDict.put("receipt", purchaseInfo.getReceipt());
            infoDict.put("type", purchaseInfo.getType());
            infoDict.put("store", purchaseInfo.getStore());
            infoDict.put("source", purchaseInfo.getSource());

            if (purchaseInfo.getPurchaseDate() != null) {
                infoDict.put("purchaseDate", purchaseInfo.getPurchaseDate());
            }
            if (purchaseInfo.getExpiredDate() != null) {
                infoDict.put("expiredDate", purchaseInfo.getExpiredDate());
            }
            if (purchaseInfo.usesPoints()) {
                infoDict.put("usesPoints", new Boolean(true));
            }

            purchases.put(productIdentifier, infoDict);
        }

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        dict.put("signature", signature);
        dict.put("purchases", purchases);

        String path = getPathForPurchaseList();
        BKHashMap.writeDictionaryToFile(dict, path);

        // The temporary maps are cleared after the write; nothing else refers to them.
        purchases.clear();
        dict.clear();
    }

    private String getPathForPurchaseList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
    }

    /**
     * Keys are sorted so HashMap order does not change the result. Each entry contributes its
     * receipt, its expiry in milliseconds if any, and a marker if it uses points. Product
     * identifiers, purchase dates, type, store and source are not included. The device identifier
     * and type are appended, and the whole string is hashed with MD5.
     */
    private String getSignatureForPurchaseList(HashMap<String, Object> purchases, String uniqueIdentifier) {
        ArrayList<String> list = BKArrayList.getSortedArray(purchases.keySet());
        StringBuilder builder = new StringBuilder();

        for (String productIdentifier : list) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");

            builder.append(receipt);

            if (expiredDate != null)
                builder.append(expiredDate.getTime());
            if (usesPoints)
                builder.append("__USES_POINTS__");
        }

        String deviceType = BKDevice.getCurrentDevice().getType();

        builder.append(uniqueIdentifier);
        builder.append(deviceType);

        return BKString.md5String(builder.toString());
    }

    /**
     * Same file layout and signature scheme as the purchase list, in processing-purchases.xml.
     * Each accepted entry becomes a ProductInvoice.
     */
    private void loadProcessingPurchases() {
        String path = getPathForProcessingPurchases();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String productIdentifier : purchases.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");
            Date purchaseDate = BKHashMap.getDateForKey(infoDict, "purchaseDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);

            if (purchaseDate != null) {
                purchaseInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                purchaseInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints != null) {
                purchaseInfo.setUsesPoints(usesPoints);
            }

            ProductInvoice productInvoice = new ProductInvoice(productIdentifier, purchaseInfo);

            mProcessingPurchases.add(productInvoice);
        }
    }

    /**
     * The map is keyed by invoice identifier, so two pending invoices for the same product are
     * saved as one entry.
     */
    private void saveProcessingPurchases() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

        for (ProductInvoice productInvoice : mProcessingPurchases) {
            PurchaseInfo purchaseInfo = productInvoice.getPurchaseInfo();
            HashMap<String, Object> infoDict = new HashMap<String, Object>();

            infoDict.put("receipt", purchaseInfo.getReceipt());
            infoDict.put("type", purchaseInfo.getType());
            infoDict.put("store", purchaseInfo.getStore());
            infoDict.put("source", purchaseInfo.getSource());

            if (purchaseInfo.getPurchaseDate() != null) {
                infoDict.put("purchaseDate", purchaseInfo.getPurchaseDate());
            }
            if (purchaseInfo.getExpiredDate() != null) {
                infoDict.put("expiredDate", purchaseInfo.getExpiredDate());
            }
            if (purchaseInfo.usesPoints()) {
                infoDict.put("usesPoints", new Boolean(true));
            }

            purchases.put(productInvoice.getIdentifier(), infoDict);
        }

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        dict.put("signature", signature);
        dict.put("purchases", purchases);

        String path = getPathForProcessingPurchases();
        BKHashMap.writeDictionaryToFile(dict, path);

        purchases.clear();
        dict.clear();
    }

    private String getPathForProcessingPurchases() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "processing-purchases.xml");
    }

    /**
     * Also resets mSubscriptionCache. A missing or mismatched signature leaves both maps empty,
     * and entries with no product load as "".
     */
    private void loadSubscriptionList() {
        String path = getPathForSubscriptionList();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> subscriptions = BKHashMap.getSafeDictionaryForKey(dict, "subscriptions");

        mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
        mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForSubscriptionList(subscriptions, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String identifier : subscriptions.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(subscriptions, identifier);
            Date createdDate = BKHashMap.getDateForKey(infoDict, "createdDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            String product = BKHashMap.getStringForKey(infoDict, "product", "");
            String number = BKHashMap.getStringForKey(infoDict, "number");
            SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);

            subscriptionInfo.setCreatedDate(createdDate);
            subscriptionInfo.setExpiredDate(expiredDate);
            subscriptionInfo.setProduct(product);
            subscriptionInfo.setNumber(number);

            mSubscriptionList.put(identifier, subscriptionInfo);
        }
    }

    // Parsing Subscription List (subscriptions.xml)


    public void saveSubscriptionList() {
        // Writes one dictionary per membership, with expiry and number only when set, then signs
        // it with getSignatureForSubscriptionList.
        HashMap<String, Object> fileData = new HashMap<>();
        HashMap<String, Object> subscriptionsDict = new HashMap<>(mSubscriptionList.size());

        for (String membershipIdentifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membershipIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();
            infoDict.put("createdDate", subscriptionInfo.getCreatedDate());
            infoDict.put("product", subscriptionInfo.getNumber());
            if (subscriptionInfo.getExpiredDate() != null) infoDict.put("expiredDate", subscriptionInfo.getExpiredDate());
            if (subscriptionInfo.getNumber() != null) infoDict.put("number", subscriptionInfo.getNumber());
            subscriptionsDict.put(membershipIdentifier, infoDict);
        }

        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForSubscriptionList(subscriptionsDict, deviceID);
        fileData.put("signature", signature);
        fileData.put("subscriptions", subscriptionsDict);

        BKHashMap.writeDictionaryToFile(fileData, getPathForSubscriptionList());
    }

    private String getPathForSubscriptionList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "subscriptions.xml");
    }

    /**
     * Only membership identifiers and expiry times are signed, so created dates, products and
     * numbers can change without failing the check.
     */
    private String getSignatureForSubscriptionList(HashMap<String, Object> subscriptionDict, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedKeys = BKArrayList.getSortedArray(subscriptionDict.keySet());
        StringBuilder text = new StringBuilder();
        for (String identifier : sortedKeys) {
            Date nullableExpiredDate;
            HashMap<String, Object> info = BKHashMap.getDictionaryForKey(subscriptionDict, identifier);
            nullableExpiredDate = BKHashMap.getDateForKey(info, "expiredDate");
            text.append(identifier);
            if (nullableExpiredDate != null) text.append(nullableExpiredDate.getTime());
        }

        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);

        return BKString.md5String(text.toString());
    }

    // Parsing Points List (points.xml)

    private void processDeferredPoints() {
        // Sends each deferred usage and then clears the list. A failed consume comes back into
        // mDeferredPoints through the failure delegate, so it is retried on a later tick.
        for (PointsUsage pointsUsage : mDeferredPoints) {
            StorePoints points = getPointsForIdentifier(pointsUsage.getIdentifier());
            consumePoints(points, pointsUsage.getAmount());
        }
        mDeferredPoints.clear();
    }

    /**
     * Due entries are inquired again and dropped. The rest go into a new map that then replaces
     * the contents, so nothing is removed while the values are being iterated.
     */
    private void processScheduledPoints() {
        HashMap<String, PointsInfo> scheduledPoints = new HashMap<>();
        Date now = new Date();
        for (PointsInfo pointsInfo : mScheduledPoints.values()) {
            if (now.after(pointsInfo.getRefillDate())) {
                mAgent.inquirePointsForIdentifier(pointsInfo.getIdentifier());
            } else {
                scheduledPoints.put(pointsInfo.getIdentifier(), pointsInfo);
            }
        }
        mScheduledPoints.clear();
        mScheduledPoints.putAll(scheduledPoints);
    }
    
    
    /**
     * Creates all four points collections before the signature check, so they exist even when the
     * file is rejected. Each entry whose amountUsed is above zero also becomes a deferred usage
     * that the points timer sends again.
     */
    private void loadPointsList() {
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String, Object> pointsDict;
        pointsDict = BKHashMap.getSafeDictionaryForKey(fileData, "points");
        mPointsList = new HashMap<>(pointsDict.size());
        mPointsCache = new HashMap<>();
        mDeferredPoints = new ArrayList<>();
        mScheduledPoints = new HashMap<>();

        // Load points list
        String savedSignature;
        savedSignature = BKHashMap.getStringForKey(fileData, "signature");

        if (savedSignature != null) {
            String deviceID;
            deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();

            // Validate signature
            String signature = getSignatureForPointsList(pointsDict, deviceID);
            if (signature.equals(savedSignature)) {
                // Load points into points list
                for (String pointsIdentifier : pointsDict.keySet()) {
                    HashMap<String, Object> infoDict;
                    infoDict = BKHashMap.getDictionaryForKey(pointsDict, pointsIdentifier);
                    boolean activated = BKHashMap.getBoolForKey(infoDict, "activated");
                    Number totalAmount = BKHashMap.getNumberForKey(infoDict, "totalAmount");
                    Number amountUsed = BKHashMap.getNumberForKey(infoDict, "amountUsed");
                    String product = BKHashMap.getStringForKey(infoDict, "product");
                    Date refillDate = BKHashMap.getDateForKey(infoDict, "refillDate");

                    PointsInfo pointsInfo = new PointsInfo(pointsIdentifier);
                    pointsInfo.setActivated(activated);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(amountUsed.longValue());
                    pointsInfo.setProduct(product);
                    pointsInfo.setRefillDate(refillDate);
                    mPointsList.put(pointsIdentifier, pointsInfo);

                    if (pointsInfo.getAmountUsed() > 0) {
                        PointsUsage pointsUsage = new PointsUsage(pointsIdentifier);
                        pointsUsage.setAmount(pointsInfo.getAmountUsed());
                        mDeferredPoints.add(pointsUsage);
                    }
                }
            }
        }
    }
    
    /**
     * activated, totalAmount and amountUsed are always written; product and refill date only when
     * set.
     */
    public void savePointsList() {
        HashMap<String, Object> fileData = new HashMap<>();
        HashMap<String, Object> pointsDict = new HashMap<>(mPointsList.size());

        for (String pointsIdentifier : mPointsList.keySet()) {
            PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();
            infoDict.put("activated", pointsInfo.isActivated());
            infoDict.put("totalAmount", pointsInfo.getTotalAmount());
            infoDict.put("amountUsed", pointsInfo.getAmountUsed());
            if (pointsInfo.getProduct() != null) infoDict.put("product", pointsInfo.getProduct());
            if (pointsInfo.getRefillDate() != null) infoDict.put("refillDate", pointsInfo.getRefillDate());
            pointsDict.put(pointsIdentifier, infoDict);
        }

        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPointsList(pointsDict, deviceID);
        fileData.put("signature", signature);
        fileData.put("points", pointsDict);

        BKHashMap.writeDictionaryToFile(fileData, getPathForPointsList());
    }

    private String getPathForPointsList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "points.xml");
    }

    /**
     * Each key contributes itself followed by its total and used amounts in decimal; for key "p1"
     * with 100 and 20 the piece is "p110020". Activation, product and refill date are not signed.
     */
    private String getSignatureForPointsList(HashMap<String, Object> pointsDict, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedKeys = BKArrayList.getSortedArray(pointsDict.keySet());
        StringBuilder text = new StringBuilder();
        for (String key : sortedKeys) {
            HashMap<String, Object> infoDict = (HashMap<String, Object>)pointsDict.get(key);
            Number totalAmount = BKHashMap.getNumberForKey(infoDict, "totalAmount");
            Number amountUsed = BKHashMap.getNumberForKey(infoDict, "amountUsed");
            text.append(key);
            text.append(String.format("%d", totalAmount.longValue()));
            text.append(String.format("%d", amountUsed.longValue()));
        }

        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);

        return BKString.md5String(text.toString());
    }

    // Parsing Event Records (events.xml), Event Tickets (tickets.xml)

    private void loadEventRecords() {
        // Event identifiers that no longer resolve through getEventForIdentifier are dropped here,
        // and the next saveEventRecords leaves them out of the file.
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> eventRecords;
        eventRecords = BKHashMap.getSafeArrayForKey(fileData, "events");
        mEventRecords = new HashMap<>(eventRecords.size());
        
        // Load event records
        String savedSignature;
        savedSignature = BKHashMap.getStringForKey(fileData, "signature");
        
        if (savedSignature != null) {
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String signature = getSignatureForEventRecords(eventRecords, deviceID);
            if (signature.equals(savedSignature)) {
                // Load event records into pool
                for (String eventIdentifier : eventRecords) {
                    StoreEvent event = getEventForIdentifier(eventIdentifier);
                    if (event != null) {
                        mEventRecords.put(eventIdentifier, event);
                    }
                }
            }
        }
    }
    
    /**
     * Only identifiers are written; loadEventRecords resolves them again on the next start.
     */
    private void saveEventRecords() {
        HashMap<String, Object> fileData = new HashMap<String, Object>();    
        ArrayList<String> eventRecords = new ArrayList<String>(mEventRecords.size());
        for (String eventIdentifier : mEventRecords.keySet()) {
            eventRecords.add(eventIdentifier);
        }
        
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForEventRecords(eventRecords, deviceID);

        fileData.put("signature", signature);
        fileData.put("events", eventRecords);

        BKHashMap.writeDictionaryToFile(fileData, getPathForEventRecords());
        eventRecords.clear();
        fileData.clear();
    }
    
    private String getPathForEventRecords() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "events.xml");
    }
    
    /**
     * Sorting makes the signature independent of the HashMap order of mEventRecords.
     */
    private String getSignatureForEventRecords(ArrayList<String> eventRecords, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedRecords = BKArrayList.getSortedArray(eventRecords);
        StringBuilder text = new StringBuilder();
        for (String eventIdentifier : sortedRecords) {
            text.append(eventIdentifier);
        }
        
        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);
        
        return BKString.md5String(text.toString());
    }

    /**
     * Tickets have no signature. Every top-level key is taken as an event identifier whose value
     * is a list of tickets.
     */
    private void loadEventTickets() {
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventTickets());

        HashMap<String, ArrayList<String>> ticketDict = new HashMap<>();
        for (String key : fileData.keySet()) {
            Object value = fileData.get(key);
            ArrayList<String> ticketList = (ArrayList<String>)value;
            ticketDict.put(key, ticketList);
        }

        mEventTickets = ticketDict;
    }
    
    /**
     * Writes a shallow copy of the ticket map.
     */
    private void saveEventTickets() {
        BKHashMap.writeDictionaryToFile(new HashMap(mEventTickets), getPathForEventTickets());
    }
    
    private String getPathForEventTickets() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "tickets.xml");
    }
    
    // Checking Adult
    
    private String getAdultSignature() {
        // Tied to the device identifier and type, so a stored value validates only where both
        // match.
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String("ADULT-" + deviceID + deviceType);
    }

    // Restored Date

    private void setLastRestoredTime(Date restoredTime) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putLong("MainStore:LastRestoredTime", restoredTime.getTime());
        editor.apply();
    }

    /**
     * A missing or zero stored time gives null.
     */
    private Date getLastRestoredTime() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        long time = userDefaults.getLong("MainStore:LastRestoredTime", 0);
        if (time > 0) return new Date(time);
        return null;
    }

    // Update Cached Products
    
    private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> productList) {      
        // An existing cached product is updated in place, so anyone holding it sees the new data;
        // otherwise the new product is cached. The returned list holds the cache's instances in
        // input order.
        ArrayList<StoreProduct> cachedProducts = new ArrayList<StoreProduct>(productList.size());
        for (StoreProduct product : productList) {
            StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
            if (cachedProduct != null) {
                cachedProduct.updateWithProduct(product);
            } else {
                mCache.cacheProduct(product, true);
            }
            cachedProducts.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
        }
        
        return cachedProducts;
    }
    
    /**
     * Single-product form of updateCachedProductList; returns the instance held in the cache.
     */
    private StoreProduct updateCachedProduct(StoreProduct product) {     
        StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
        if (cachedProduct != null) {
            cachedProduct.updateWithProduct(product);
        } else {
            mCache.cacheProduct(product, true);
        }
        
        return mCache.getProductForIdentifier(product.getIdentifier(), true);
    }

    // Processing Product Invoices

    private void processProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        // Loads the invoices' products first, then records every invoice in the purchase list,
        // consumables included, unlike didReceiveInvoices. Invoices for the forced store value
        // complete at once; others go through the agent, and its follow-on invoices are processed
        // in turn. The handler runs once waitingInvoices is empty, or right away for an empty
        // input.
        ArrayList<String> productIdentifiers = getIdentifiersForProductInvoices(invoices);
        final ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();
        
        queryProductListForIdentifiers(productIdentifiers, false, new RunBlock() {
            @Override
            public void run(Object param) {
                // Products are read from the cache filled by the query, not from the callback
                // parameter.
                for (final ProductInvoice productInvoice : invoices) {                    
                    // Check uses points
                    StoreProduct product = getProductForIdentifier(productInvoice.getIdentifier());
                    if (product.usesPoints()) {
                        productInvoice.getPurchaseInfo().setUsesPoints(true);
                    }
                    
                    // Alter purchases data
                    mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                    savePurchaseList();
                    
                    // Process purchase at external store
                    final String store = productInvoice.getPurchaseInfo().getStore();
                    if (!store.equals("jalsavo")) {
                        // Only stores the agent cannot query for pending purchases are tracked
                        // locally. The entry is removed and saved again once processing ends.
                        if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                            // Save the invoice while completing purchase on device
                            mProcessingPurchases.add(productInvoice);
                            saveProcessingPurchases();
                        }
                        
                        mAgent.processPurchase(productInvoice, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)param;
                                
                                // Complete purchase
                                mAgent.completePurchase(productInvoice);
                                
                                if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                    // Remove invoice; it's finally done!
                                    mProcessingPurchases.remove(productInvoice);
                                    saveProcessingPurchases();
                                }
                                
                                // Follow-on invoices from the agent are validated and reported in
                                // place of the product invoice. With none, the product invoice
                                // itself counts as valid.
                                if (invoices.size() > 0) {
                                    didReceiveInvoices(invoices, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            ArrayList<PaymentInvoice> nextValidInvoices = (ArrayList<PaymentInvoice>)param;
                                            validInvoices.addAll(nextValidInvoices);
                                            waitingInvoices.remove(productInvoice);
                                            
                                            if (waitingInvoices.size() == 0) {
                                                handler.run(validInvoices);
                                            }
                                        }
                                    });
                                    
                                } else {
                                    validInvoices.add(productInvoice);
                                    waitingInvoices.remove(productInvoice);
                                    
                                    if (waitingInvoices.size() == 0) {
                                        handler.run(validInvoices);
                                    }
                                }
                            }
                        });
                        
                    } else {
                        // Complete purchase
                        mAgent.completePurchase(productInvoice);
                        
                        validInvoices.add(productInvoice);
                        waitingInvoices.remove(productInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }                    
                }
            }
        });
        
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }
    
    /**
     * Handles product, membership and points invoices, each after its entity has been queried, and
     * runs the handler when the last one finishes. An empty list runs the handler at once.
     */
    private void didReceiveInvoices(final ArrayList<PaymentInvoice> invoices, final RunBlock handler) {
        final ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<PaymentInvoice>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<PaymentInvoice>();
        
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                final ProductInvoice productInvoice = (ProductInvoice)invoice;
                queryProductForIdentifier(productInvoice.getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StoreProduct product = (StoreProduct)param;
                        // Consumable products that are not subscriptions are not stored as
                        // purchases, but they still go through the store processing below.
                        if (!product.consumable() || product.isSubscription()) {
                            // Check uses points
                            if (product.usesPoints()) {
                                productInvoice.getPurchaseInfo().setUsesPoints(true);
                            }
                            
                            // Alter purchases data
                            mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                            savePurchaseList();
                        }
                        
                        // Process purchase at external store
                        final String store = productInvoice.getPurchaseInfo().getStore();
                        if (!store.equals("jalsavo")) {
                            if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                // Save the invoice while completing purchase on device
                                mProcessingPurchases.add(productInvoice);
                                saveProcessingPurchases();
                            }
                            
                            mAgent.processPurchase(productInvoice, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)param;

                                    // Complete purchase
                                    mAgent.completePurchase(productInvoice);
                                    
                                    if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                        // Remove invoice; it's finally done!
                                        mProcessingPurchases.remove(productInvoice);
                                        saveProcessingPurchases();
                                    }
                                    
                                    if (invoices.size() > 0) {
                                        didReceiveInvoices(invoices, new RunBlock() {
                                            @Override
                                            public void run(Object param) {
                                                ArrayList<PaymentInvoice> nextValidInvoices = (ArrayList<PaymentInvoice>)param;
                                                validInvoices.addAll(nextValidInvoices);
                                                waitingInvoices.remove(productInvoice);
                                                
                                                if (waitingInvoices.size() == 0) {
                                                    handler.run(validInvoices);
                                                }
                                            }
                                        });
                                        
                                    } else {
                                        validInvoices.add(productInvoice);
                                        waitingInvoices.remove(productInvoice);
                                        
                                        if (waitingInvoices.size() == 0) {
                                            handler.run(validInvoices);
                                        }
                                    }
                                }
                            });
                            
                        } else {
                            // Complete purchase
                            mAgent.completePurchase(productInvoice);
                            
                            validInvoices.add(productInvoice);
                            waitingInvoices.remove(productInvoice);
                            
                            if (waitingInvoices.size() == 0) {
                                handler.run(validInvoices);
                            }
                        }
                    }
                });
                
            } else if (invoice instanceof MembershipInvoice) {
                // The invoice's subscription info replaces the list entry for that membership, and
                // the list is saved.
                final MembershipInvoice membershipInvoice = (MembershipInvoice)invoice;
                queryMembershipForIdentifier(membershipInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // Alter subscription data
                        mSubscriptionList.put(membershipInvoice.getIdentifier(), membershipInvoice.getSubscriptionInfo());
                        saveSubscriptionList();
                        
                        validInvoices.add(membershipInvoice);
                        waitingInvoices.remove(membershipInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
                
            } else if (invoice instanceof PointsInvoice) {
                final PointsInvoice pointsInvoice = (PointsInvoice)invoice;
                queryPointsForIdentifier(pointsInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // Keep amount used
                        StorePoints points = (StorePoints)param;
                        // Copying the local amountUsed into the incoming info keeps unconfirmed
                        // consumption when the new balance replaces the old one.
                        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
                        if (pointsInfo != null) {
                            pointsInvoice.getPointsInfo().setAmountUsed(pointsInfo.getAmountUsed());
                        }
                        
                        // Alter points data
                        cachePointsInfo(pointsInvoice.getPointsInfo());
                        // cachePointsInfo writes to mPointsList only when the identifier is
                        // already there; otherwise the info goes to mPointsCache, which
                        // savePointsList does not write.
                        savePointsList();

                        // Schedule points refill
                        if (pointsInvoice.getPointsInfo().getRefillDate() != null) {
                            // Points with a refill date are inquired again by the points timer
                            // once that date passes.
                            mScheduledPoints.put(points.getIdentifier(), pointsInvoice.getPointsInfo());
                        }
                        
                        validInvoices.add(pointsInvoice);
                        waitingInvoices.remove(pointsInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
            }
        }
        
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }
    
    
    /**
     * A later invoice for the same product replaces the earlier one in the map, but only the keys
     * are used, so each product is fetched once; the order follows the HashMap.
     */
    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> invoices) {
        // Make sure remove the duplicate product identifiers        
        HashMap<String, ProductInvoice> productInvoices = new HashMap<String, ProductInvoice>();
        for (ProductInvoice productInvoice : invoices) {
            productInvoices.put(productInvoice.getIdentifier(), productInvoice);
        }

        return new ArrayList<String>(productInvoices.keySet());
    }

    private void startUpdateTimer() {
        // Fires every 60 s on the main looper; the null check lets stopUpdateTimer silence
        // messages that are already posted.
        mUpdateTimer = TimerUtils.createScheduledTimer(60000L, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        for (StoreCatalog catalog : mCatalogs.values()) {
            // A catalog is refreshed when its last update is more than 3,600,000 ms (one hour) old
            // and the network is reachable: 61 minutes qualifies, 59 does not. updateCatalog skips
            // catalogs that are already locked.
            if (new Date().getTime() - catalog.getLastUpdatedDate().getTime() > 3600000L) {
                if (BKNetwork.isNetworkReachable())
                    updateCatalog(catalog);
            }
        }
    }

    private void startPointsTimer() {
        // Fires every second on the main looper.
        mPointsTimer = TimerUtils.createScheduledTimer(1000L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mPointsTimer != null) {
                    handlePointsTimer();
                }
            }
        });
    }

    private void stopPointsTimer() {
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    /**
     * Without a network both queues stay as they are for a later tick.
     */
    private void handlePointsTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    /**
     * An identifier already in the list is replaced there without saving; otherwise the info goes
     * to the cache.
     */
    private void cacheSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        if (mSubscriptionList.containsKey(subscriptionInfo.getIdentifier()))
            mSubscriptionList.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        else
            mSubscriptionCache.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
    }

    /**
     * Same rule for points: replace the list entry without saving, or put the info in the cache.
     */
    private void cachePointsInfo(PointsInfo pointsInfo) {
        if (mPointsList.containsKey(pointsInfo.getIdentifier()))
            mPointsList.put(pointsInfo.getIdentifier(), pointsInfo);
        else
            mPointsCache.put(pointsInfo.getIdentifier(), pointsInfo);
    }

    /**
     * The rate is (regular − sale) / regular as a rounded percentage string: regular "1000" and
     * sale "800" give "20". When either price is missing or not positive the result is "0". A sale
     * above the regular price gives a negative value, such as "-25" for 1000 and 800 swapped.
     */
    private String discountRateForProduct(StoreProduct product) {
        float regularPrice = 0.0f;
        float price = 0.0f;
        float discountRate = 0.0f;
        String discountRateString = "0";

        if (product.getRegularPrice() != null)
            regularPrice = BKString.getFloatValue(product.getRegularPrice());

        if (product.getSalePrice() != null)
            price = BKString.getFloatValue(product.getSalePrice());

        if (regularPrice > 0.0f && price > 0.0f)
            discountRate = (regularPrice - price) / regularPrice;

        discountRateString = String.valueOf(Math.round(discountRate * 100.0f));
        return discountRateString;
    }

    //------------------------------------------------------------------------------
    //
    // StoreAgent.Delegate
    //
    //------------------------------------------------------------------------------

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, final StoreCatalog catalog, long contentLength) {
        // The flag marks that a download actually began; the failure delegate reads it to decide
        // whether to retry.
        catalog.setNeedsToUpdate(true);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeWillUpdateCatalog(this, catalog, contentLength);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, final StoreCatalog catalog, long progress) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidReceivePortionOfCatalog(this, catalog, progress);
            }
        }
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent storeAgent, final StoreCatalog catalog) {
        // Unpacking runs on the operation queue and the archive is then deleted. Completion moves
        // to the main thread, where the catalog is unlocked and observers are told.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                String pathToDownload = getPathToDownloadForCatalog(catalog);
                catalog.updateWithZippedFile(pathToDownload);
                BKFileManager.removeItemAtPath(pathToDownload);

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadCatalog(catalog);
                    }
                });
            }
        };

        mOperationQueue.addOperation(operation);
    }

    private void didFinishDownloadCatalog(StoreCatalog catalog) {
        // Unlocking lets updateCatalog start another download for this catalog.
        catalog.setNeedsToUpdate(false);
        catalog.unlock();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidUpdateCatalog(this, catalog);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent storeAgent, final StoreCatalog catalog, int errorCode) {
        // A retry happens only if the download had begun, and the flag is cleared before observers
        // hear. A failure before the start callback is therefore not retried. The retry runs 100
        // ms later through updateCatalog.
        boolean needsToRetry = catalog.needsToUpdate();

        catalog.setNeedsToUpdate(false);
        catalog.unlock();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateCatalogWithError(this, catalog, errorCode);
            }
        }

        if (needsToRetry) {
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                @Override
                public void run() {
                    updateCatalog(catalog);
                }
            });
        }
    }

    /**
     * Relays the result to observers; nothing in this store changes.
     */
    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, final StoreCatalog catalog, final String name) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidUpdateBannerOfName(this, catalog, name);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, final StoreCatalog catalog, final String name, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateBannerOfNameWithError(this, catalog, name, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, final StoreCatalog catalog, final String name) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidUpdateShowcaseOfName(this, catalog, name);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, final StoreCatalog catalog, final String name, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateShowcaseOfNameWithError(this, catalog, name, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, final StoreCatalog catalog, final String name) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidUpdateCollectionOfName(this, catalog, name);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, final StoreCatalog catalog, final String name, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateCollectionOfNameWithError(this, catalog, name, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String, StoreProduct> productMap) {
        // Success and failure both release the identifiers, so a later updateProductForPayment may
        // request them again.
        for (String identifier : productMap.keySet()) {
            mUpdatingProducts.remove(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidUpdateProductsForPayment(this, productMap);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String, StoreProduct> productMap, int errorCode) {
        for (String identifier : productMap.keySet()) {
            mUpdatingProducts.remove(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateProductsForPaymentWithError(this, productMap, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent storeAgent, final StoreProduct product, final StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Invoices are recorded first, then the purchase state is cleared, then observers receive
        // the recorded invoice list.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                mProductToPurchase = null;
                mPricingProduct = null;
                mPurchasingProduct = false;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidPurchaseProduct(MainStore.this, product, points, invoices);
                    }
                }
            }
        });
    }

    /**
     * When the retry branch below does not apply, didFailToPurchaseProduct clears the purchase
     * state and reports the product remembered by purchaseProduct.
     */
    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct product, StorePoints points, int errorCode) {
        // On error 493, retry the purchase with the next available points, if any
        if (errorCode == 493 && mPricingProduct.hasNextPoints()) {
            mPricingProduct.useNextPoints();
            mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
        } else {
            didFailToPurchaseProduct(product, points, errorCode);
        }
    }

    /**
     * Same order as the single purchase, except that only mPurchasingProduct is cleared.
     */
    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent storeAgent, final ArrayList<StoreProduct> productList, final StorePoints points, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                mPurchasingProduct = false;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidPurchaseProductList(MainStore.this, productList, points, invoices);
                    }
                }
            }
        });
    }

    /**
     * Only mPurchasingProduct is cleared, since a list purchase sets no pricing state.
     */
    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> productList, StorePoints points, int errorCode) {
        mPurchasingProduct = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToPurchaseProductListWithError(this, productList, points, errorCode);
            }
        }
    }

    /**
     * Observers receive mProductToPurchase, the product given to purchaseProduct, after all
     * purchase state has been cleared.
     */
    public void didFailToPurchaseProduct(StoreProduct product, StorePoints points, int errorCode) {
        StoreProduct storeProduct = mProductToPurchase;
        mProductToPurchase = null;
        mPricingProduct = null;
        mPurchasingProduct = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToPurchaseProductWithError(this, storeProduct, points, errorCode);
            }
        }
    }

    /**
     * Restored invoices go through processProductInvoices, so all of them are written to the
     * purchase list before the restoring flag is cleared and observers hear.
     */
    @Override
    public void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> productInvoices) {
        processProductInvoices(productInvoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                mRestoringPurchases = false;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidRestoreProducts(MainStore.this, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int errorCode) {
        mRestoringPurchases = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToRestoreProductsWithError(this, errorCode);
            }
        }
    }

    /**
     * Follows the same path as completeProcessingPurchases and reports through
     * storeDidCompleteProcessingPurchases.
     */
    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices) {
        processProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                didCompleteProcessingPurchases(invoices);
            }
        });
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints points, PointsInvoice invoice) {
        // Expects an entry for these points. The total is replaced by the invoice's total, and the
        // confirmed amount is taken off the pending usage. Example: amountUsed 50 and invoice
        // amount 30 leave 20 pending.
        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
        pointsInfo.setTotalAmount(invoice.getPointsInfo().getTotalAmount());
        pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() - invoice.getAmount());
        savePointsList();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidConsumePoints(this, points, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints points, long amount, int errorCode) {
        // The failed amount is queued for the points timer, and the local amountUsed stays raised.
        final PointsUsage pointsUsage = new PointsUsage(points.getIdentifier());
        pointsUsage.setAmount(amount);
        mDeferredPoints.add(pointsUsage);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToConsumePointsWithError(this, points, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent event, StoreToken token) {
        // A returned token must be exchanged first; the event is then recorded only in
        // storeAgentDidExchangeToken.
        if (token != null) {
            mAgent.exchangeToken(token);
        } else {
            // Without a token the event is recorded and saved now, and observers receive an empty
            // invoice list.
            mEventRecords.put(event.getIdentifier(), event);
            saveEventRecords();

            synchronized (mObservers) {
                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                for (StoreObserver observer : observers) {
                    observer.storeDidSubmitEvent(this, event, new ArrayList<PaymentInvoice>());
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToSubmitEvent(this, event, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent storeAgent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidRegisterCoupon(MainStore.this, coupon, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToRegisterCouponWithError(this, coupon, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent storeAgent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidExchangeCoupon(MainStore.this, coupon, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToExchangeCouponWithError(this, coupon, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent storeAgent, final StoreToken token, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;

                // Only event tokens are recorded here. Invoices from other token types are still
                // handled by didReceiveInvoices, but no observer is called.
                if (token.getType().equals("event")) {
                    StoreEvent event = (StoreEvent) token.getOwner();
                    mEventRecords.put(event.getIdentifier(), event);
                    saveEventRecords();

                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                        for (StoreObserver observer : observers) {
                            observer.storeDidSubmitEvent(MainStore.this, event, invoices);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken token, int errorCode) {
        // Only event tokens are reported, as a failed event submission.
        if (token.getType().equals("event")) {
            StoreEvent event = (StoreEvent) token.getOwner();

            synchronized (mObservers) {
                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                for (StoreObserver observer : observers) {
                    observer.storeDidFailToSubmitEvent(this, event, errorCode);
                }
            }
        }
    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, final StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;

                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveRewardForAd(MainStore.this, ad, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd ad, int errorCode) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveRewardForAdWithError(this, ad, errorCode);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice invoice) {
        // The info is cached without saving, every waiting handler receives it, and the handlers
        // are reset for the next inquiry.
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());

        for (RunBlock handler : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier)) {
            handler.run(invoice.getSubscriptionInfo());
        }

        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidInquireMembershipForIdentifier(this, identifier, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        // Handlers are reset without being run, so their callers receive no answer.
        this.mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> invoices) {
        final ArrayList<MembershipInvoice> invoicesCopy = invoices;
        // Duplicate identifiers collapse to one entry, keeping the last invoice.
        HashMap<String, MembershipInvoice> invoiceMap = new HashMap<>();

        for (MembershipInvoice invoice : invoices) {
            invoiceMap.put(invoice.getIdentifier(), invoice);
        }

        if(invoiceMap.size() > 0) {
            final HashMap<String, MembershipInvoice> membershipInvoices = invoiceMap;
            queryMembershipListForIdentifiers(new ArrayList<>(invoiceMap.keySet()), new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) param;
                    HashMap<String, SubscriptionInfo> inquiringList = new HashMap<>();

                    // Invoices whose membership cannot be resolved are left out, so the new list
                    // holds only memberships the lookup returned.
                    for(StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = membershipInvoices.get(membership.getIdentifier());
                        inquiringList.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }

                    // The list is replaced, not merged, so memberships missing from this answer
                    // disappear.
                    mSubscriptionList.clear();
                    mSubscriptionList.putAll(inquiringList);

                    saveSubscriptionList();
                    mInquiringMemberships = false;

                    synchronized (mObservers) {
                        List<MainStore.StoreObserver> observers = new ArrayList<>(mObservers);
                        for (MainStore.StoreObserver observer : observers) {
                            observer.storeDidInquireMemberships(MainStore.this, invoicesCopy);
                        }
                    }
                }
            });
        }
        else{
            // An empty answer clears the list and saves it empty.
            mSubscriptionList.clear();
            saveSubscriptionList();
            mInquiringMemberships = false;

            synchronized (mObservers) {
                List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
                for (MainStore.StoreObserver observer : observers) {
                    observer.storeDidInquireMemberships(this, invoicesCopy);
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int error) {
        this.mInquiringMemberships = false;

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, final PointsInvoice invoice) {
        // Cached under the same list-or-cache rule as memberships; with a refill date the info is
        // also scheduled.
        this.cachePointsInfo(invoice.getPointsInfo());

        if(invoice.getPointsInfo().getRefillDate() != null) {
            mScheduledPoints.put(identifier, invoice.getPointsInfo());
        }

        List<RunBlock> handlers = BKArrayList.safeArray(this.mDataHandlers.getPointsInfoHandlersForIdentifier(identifier));
        for (RunBlock handler : handlers) {
            handler.run(invoice.getPointsInfo());
        }

        this.mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidInquirePointsForIdentifier(this, identifier, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> invoices) {
        final ArrayList<PointsInvoice> invoicesCopy = invoices;
        HashMap<String, PointsInvoice> invoiceMap = new HashMap<>();

        for (PointsInvoice invoice : invoices) {
            invoiceMap.put(invoice.getIdentifier(), invoice);
        }

        // Resolves the points like storeAgentDidInquireMemberships resolves memberships;
        // unresolved points are left out of the new list.
        if(invoiceMap.size() > 0) {
            final HashMap<String, PointsInvoice> pointsInvoices = invoiceMap;
            queryPointsListForIdentifiers(new ArrayList<>(invoiceMap.keySet()), new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) param;
                    HashMap<String, PointsInfo> inquiringList = new HashMap<>();

                    for(StorePoints points : pointsList) {
                        PointsInvoice invoice = pointsInvoices.get(points.getIdentifier());
                        inquiringList.put(points.getIdentifier(), invoice.getPointsInfo());
                    }

                    // Cache entries for the incoming identifiers are dropped, so
                    // getPointsInfoForPoints returns the new list entries.
                    BKHashMap.removeObjectsForKeys(mPointsCache, inquiringList.keySet());
                    mPointsList.clear();
                    mPointsList.putAll(inquiringList);

                    savePointsList();
                    mInquiringPoints = false;

                    synchronized (mObservers) {
                        List<MainStore.StoreObserver> observers = new ArrayList<>(mObservers);
                        for (MainStore.StoreObserver observer : observers) {
                            observer.storeDidInquirePoints(MainStore.this, invoicesCopy);
                        }
                    }
                }
            });
        }
        else{
            // An empty answer clears the list and saves it; pending amounts in the cleared entries
            // are not queued here.
            mPointsList.clear();
            savePointsList();
            mInquiringPoints = false;

            synchronized (mObservers) {
                List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
                for (MainStore.StoreObserver observer : observers) {
                    observer.storeDidInquirePoints(this, invoicesCopy);
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int error) {
        this.mInquiringPoints = false;

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean adult) {
        // The answer is saved as the device signature before observers hear.
        this.setAdult(adult);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidInquireAdult(this, adult);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int error) {
        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireAdultWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct product, String identifier) {
        // Observers receive the cached instance, which may be an older object updated in place.
        StoreProduct cachedProduct = this.updateCachedProduct(product);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveProductForIdentifier(this, cachedProduct, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        // Waiting product handlers are dropped without being called.
        this.mDataHandlers.resetProductHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
        // Observers receive the cached instances, in the order the agent returned them.
        ArrayList<StoreProduct> cachedProducts = this.updateCachedProductList(productList);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveProductListForIdentifiers(this, cachedProducts, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        // Every identifier in the failed batch loses its waiting handlers, which are not called.
        for (String identifier : identifiers) {
            this.mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries series, String identifier) {
        // Cached with the flag true before observers hear; the same holds for the item,
        // membership, points, event, app and ad callbacks below.
        this.mCache.cacheSeries(series, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesForIdentifier(this, series, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetSeriesHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
        for(StoreSeries series : seriesList) {
            this.mCache.cacheSeries(series, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesListForIdentifiers(this, seriesList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem item, String identifier) {
        this.mCache.cacheItem(item, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemForIdentifier(this, item, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetItemHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
        for(StoreItem item : itemList) {
            this.mCache.cacheItem(item, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemListForIdentifiers(this, itemList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetItemHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> itemList, String productIdentifier) {
        // Items are cached and the product's item list replaced only when the product is known;
        // observers are notified in either case.
        StoreProduct product = this.getProductForIdentifier(productIdentifier);
        if(product != null) {
            ArrayList<String> identifiers = new ArrayList<>();

            for(StoreItem item : itemList) {
                this.mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }

            product.setItems(identifiers);
            this.mCache.cacheProduct(product, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemListForProductIdentifier(this, itemList, productIdentifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String productIdentifier, int error) {
        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForProductIdentifierWithError(this, productIdentifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership membership, String identifier) {
        this.mCache.cacheMembership(membership, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveMembershipForIdentifier(this, membership, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        // Membership handlers are dropped without being called, so the next query starts a new
        // agent request.
        this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {
        for(StoreMembership membership : membershipList) {
            this.mCache.cacheMembership(membership, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveMembershipListForIdentifiers(this, membershipList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints points, String identifier) {
        this.mCache.cachePoints(points, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceivePointsForIdentifier(this, points, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetPointsHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
        for(StorePoints points : pointsList) {
            this.mCache.cachePoints(points, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceivePointsListForIdentifiers(this, pointsList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent event, String identifier) {
        this.mCache.cacheEvent(event, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveEventForIdentifier(this, event, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
            observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp app, String identifier) {
        this.mCache.cacheApp(app, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAppForIdentifier(this, app, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetAppHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
            observer.storeDidFailToReceiveAppForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {
        for(StoreApp app : appList) {
            this.mCache.cacheApp(app, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAppListForIdentifiers(this, appList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetAppHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAppListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd ad, String identifier) {
        this.mCache.cacheAd(ad, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAdForIdentifier(this, ad, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetAdHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAdForIdentifierWithError(this, identifier, error);
            }
        }
    }

    /**
     * An observer must implement every method. Notifications are made while the store holds the
     * lock on mObservers, so an observer that blocks in a callback also holds up addObserver and
     * removeObserver.
     */
    public interface StoreObserver {
        public void storeWillStartDownloadItem(MainStore mainStore, StoreItem item, long totalSize);
        public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem item, long size);
        public void storeDidFinishDownloadItem(MainStore mainStore, StoreItem item);
        public void storeDidFailToDownloadItemWithError(MainStore mainStore, StoreItem item, int error);

        public void storeWillStartDownloadFile(MainStore mainStore, StoreFile file, long totalSize);
        public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile file, long receivedSize);
        public void storeDidFinishDownloadFile(MainStore mainStore, StoreFile file, String localPath);
        public void storeDidFailToDownloadFileWithError(MainStore mainStore, StoreFile file, int error);

        public void storeDidDownloadImageForName(MainStore mainStore, StoreCatalog catalog, String name);
        public void storeDidFailToDownloadImageForNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error);

        public void storeDidDownloadAppIconForIdentifier(MainStore mainStore, String identifier);
        public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore mainStore, String identifier, int error);

        public void storeDidDownloadCoverImageForIdentifier(MainStore mainStore, String identifier);
        public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore mainStore, String identifier, int error);

        public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier);
        public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore mainStore, String identifier, int error);

        public void storeDidReceiveCurrentDate(MainStore mainStore, Date date);
        public void storeDidFailToReceiveCurrentDateWithError(MainStore mainStore, int error);

        public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long totalSize);
        public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long receivedSize);
        public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog);
        public void storeDidFailToUpdateCatalogWithError(MainStore mainStore, StoreCatalog catalog, int error);

        public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String showcaseName);
        public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore mainStore, StoreCatalog catalog, String showcaseName, int error);

        public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String collectionName);
        public void storeDidFailToUpdateCollectionOfNameWithError(MainStore mainStore, StoreCatalog catalog, String collectionName, int error);

        public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String bannerName);
        public void storeDidFailToUpdateBannerOfNameWithError(MainStore mainStore, StoreCatalog catalog, String bannerName, int error);

        public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct product, String identifier);
        public void storeDidFailToReceiveProductForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> products, ArrayList<String> identifiers);
        public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);

        public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd ad, String identifier);
        public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveRewardForAd(MainStore mainStore, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToReceiveRewardForAdWithError(MainStore mainStore, StoreAd ad, int error);

        public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp app, String identifier);
        public void storeDidFailToReceiveAppForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> apps, ArrayList<String> identifiers);
        public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);

        public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent event, String identifier);
        public void storeDidFailToReceiveEventForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidSubmitEvent(MainStore mainStore, StoreEvent event, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToSubmitEvent(MainStore mainStore, StoreEvent event, int error);

        public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries series, String identifier);
        public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> serieses, ArrayList<String> identifiers);
        public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);

        public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem item, String identifier);
        public void storeDidFailToReceiveItemForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> items, ArrayList<String> identifiers);
        public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);
        public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> items, String productIdentifier);
        public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore mainStore, String productIdentifier, int error);

        public void storeDidUpdateProductsForPayment(MainStore mainStore, HashMap<String,StoreProduct> products);
        public void storeDidFailToUpdateProductsForPaymentWithError(MainStore mainStore, HashMap<String,StoreProduct> products, int error);

        public void storeDidProcessTokenWithInvoices(MainStore mainStore, StoreToken token, ArrayList<PaymentInvoice> invoices);
        public void storeDidPurchaseProduct(MainStore mainStore, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToPurchaseProductWithError(MainStore mainStore, StoreProduct product, StorePoints points, int error);
        public void storeDidPurchaseProductList(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToPurchaseProductListWithError(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, int error);
        public void storeDidRestoreProducts(MainStore mainStore, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToRestoreProductsWithError(MainStore mainStore, int error);
        public void storeDidCompleteProcessingPurchases(MainStore mainStore, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore mainStore, int error);

        public void storeDidProcessInvoiceWithInvoices(MainStore mainStore, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices);

        public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints points, String identifier);
        public void storeDidFailToReceivePointsForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> pointses, ArrayList<String> identifiers);
        public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);
        public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership membership, String identifier);
        public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers);
        public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error);

        public void storeDidInquirePointsForIdentifier(MainStore mainStore, String identifier, PointsInvoice invoice);
        public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidInquirePoints(MainStore mainStore, ArrayList<PointsInvoice> invoices);
        public void storeDidFailToInquirePointsWithError(MainStore mainStore, int error);

        public void storeDidInquireMembershipForIdentifier(MainStore mainStore, String identifier, MembershipInvoice invoice);
        public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error);
        public void storeDidInquireMemberships(MainStore mainStore, ArrayList<MembershipInvoice> invoices);
        public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int error);

        public void storeDidInquireAdult(MainStore mainStore, boolean adult);
        public void storeDidFailToInquireAdultWithError(MainStore mainStore, int error);

        public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice);
        public void storeDidFailToConsumePointsWithError(MainStore mainStore, StorePoints points, int error);

        public void storeDidRegisterCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToRegisterCouponWithError(MainStore mainStore, StoreCoupon coupon, int error);
        public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        public void storeDidFailToExchangeCouponWithError(MainStore mainStore, StoreCoupon coupon, int error);

        public void storeDidSubmitDataToURL(MainStore mainStore, HashMap<String,Object> data, Uri url, HashMap<String,Object> result);
        public void storeDidFailToSubmitDataToURL(MainStore mainStore, HashMap<String,Object> data, Uri url, int error);

        public void storeDidRegisterDeviceToken(MainStore mainStore, String deviceToken);
        public void storeDidFailToRegisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int error);
        public void storeDidUnregisterDeviceToken(MainStore mainStore, String deviceToken);
        public void storeDidFailToUnregisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int error);
        public void storeDidRepairDeviceForOldIdentifier(MainStore mainStore, String oldIdentifier);
        public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore mainStore, String oldIdentifier, int error);
}

    // -------------------------------------------------------------------------
    // StoreAgentDelegate
    // -------------------------------------------------------------------------

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {
        // Cached with the flag true, then relayed to observers.
        mCache.cacheNotification(notification, true);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceiveNotificationForIdentifier(this, notification, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting notification handlers are dropped without being called.
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveNotificationForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date currentDate) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceiveCurrentDate(this, currentDate);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveCurrentDateWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long totalSize) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeWillStartDownloadItem(this, item, totalSize);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long receivedSize) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceivePortionOfItem(this, item, receivedSize);
            }
        }
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFinishDownloadItem(this, item);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long totalSize) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeWillStartDownloadFile(this, file, totalSize);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long receivedSize) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceivePortionOfFile(this, file, receivedSize);
            }
        }
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String localPath) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFinishDownloadFile(this, file, localPath);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadFileWithError(this, file, error);
            }
        }
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String name) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidDownloadImageForName(this, catalog, name);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadImageForNameWithError(this, catalog, name, error);
            }
        }
    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidDownloadCoverImageForIdentifier(this, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadCoverImageForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String,Object> data, Uri url, HashMap<String,Object> result) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidSubmitDataToURL(this, data, url, result);
            }
        }
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String,Object> data, Uri url, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToSubmitDataToURL(this, data, url, error);
            }
        }
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidRegisterDeviceToken(this, deviceToken);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRegisterDeviceTokenWithError(this, deviceToken, error);
            }
        }
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUnregisterDeviceToken(this, deviceToken);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToUnregisterDeviceTokenWithError(this, deviceToken, error);
            }
        }
    }

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent agent, String oldIdentifier) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidRepairDeviceForOldIdentifier(this, oldIdentifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent agent, String oldIdentifier, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRepairDeviceForOldIdentifierWithError(this, oldIdentifier, error);
            }
        }
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // Returns the session given to setSession, or null.
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // The agent reads the same AppSettings instance that getDefaultStore uses.
        return mAppSettings;
    }

    // -------------------------------------------------------------------------
    // Public
    // -------------------------------------------------------------------------

    @Override
    public void didRelease() {
        // Runs the parent's hook, stops both timers, clears the caches, releases the settings
        // taken in the constructor and removes this instance from the registry. The next
        // getMainStoreForIdentifier for this key then builds a new store.
        super.didRelease();

        if (mUpdateTimer != null)
            stopUpdateTimer();
        stopPointsTimer();
        clearAllCache();

        AppSettings.releaseMainSettings(mAppSettings);

        // Uses the same key rule as getMainStoreForIdentifier, so the matching entry is removed.
        synchronized (sMainStores) {
            String identifier = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(identifier);
        }
    }

    /**
     * Only the update timer stops here; the points timer and the registry entry stay until
     * didRelease.
     */
    public void release() {
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }
}
