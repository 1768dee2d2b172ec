/*
 * Turns catalog, directory, download, push and data calls into StoreRequest objects, gives each
 * the session key, settings and app identifier, and queues a Runnable that opens a URLConnection
 * on its own run loop. Connection callbacks find the request in mRequests and either buffer a data
 * body, write file bytes to a temp file, or collect a remote URL. Results are posted to the main
 * thread, and the request is then unmapped and its run loop stopped. A remote file transfer
 * switches to an HttpStream or FtpStream on the same run loop and finishes through
 * streamDidRequestToHandleEvent. Payment work goes to agents keyed by store name, and their
 * answers come back through the PaymentAgent.Delegate methods, which merge multi-store results
 * using mProductsRequests, mRestoringStores and mProcessingHandlers before calling the delegate.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.FtpStream;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.basekit.URLStream;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.BogusPaymentAgent;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.GooglePaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Front end for store server requests and payment agents. Server requests run on queue threads and
 * report to the delegate on the main thread. Payment agent callbacks are forwarded on whatever
 * thread the agent calls them. It also acts as the data source for the payment agents.
 */
public class StoreAgent implements URLConnection.Delegate, URLStream.Delegate, PaymentAgent.Delegate, JalsavoPaymentAgent.Delegate {

    /**
     * Receiver of all store results. Status codes are the HTTP status, 501 when a response body
     * could not be parsed, or -1001 for connection and stream failures. With no delegate set,
     * results are dropped.
     */
    public interface Delegate {
        /**
         * Called each time a request is built and each time a payment agent asks for its session.
         * A null return sends the request with no session key.
         */
        CloudSession getSessionForStoreAgent(StoreAgent storeAgent);
        /**
         * Consulted for every server request and for each payment agent's settings query, so both
         * kinds of traffic share one settings object. AppSettings.getMainSettings() stands in only
         * while no delegate is set.
         */
        AppSettings getSettingsForStoreAgent(StoreAgent storeAgent);

        /**
         * Runs on the main thread after the catalog has been given the response's banner data. It
         * also runs when the response held nothing for this name, and in that case the stored
         * banner is untouched.
         */
        void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, StoreCatalog catalog, String bannerName);
        /**
         * The banner's handler is not run on this path, so a caller that waits only on the handler
         * hears nothing on failure.
         */
        void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String bannerName, int statusCode);

        /**
         * Fired once per page request, so loading three pages of one showcase gives three calls
         * for the same name.
         */
        void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, StoreCatalog catalog, String showcaseName);
        void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String showcaseName, int statusCode);

        /**
         * Fired once per page, like the showcase callback, after the catalog's collection was
         * reset or extended.
         */
        void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, StoreCatalog catalog, String collectionName);
        void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String collectionName, int statusCode);

        /**
         * Fired once for each updateProductsForPayment call that queried at least one store, after
         * the last queried store has answered. The products then carry the payment products the
         * stores returned, attached per store name.
         */
        void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String, StoreProduct> storeProducts);
        void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String, StoreProduct> storeProducts, int statusCode);

        /**
         * storeProduct is the one purchaseProduct recorded under the identifier the agent reports,
         * or null if no purchase was recorded under that identifier.
         */
        void storeAgentDidPurchaseProduct(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, int statusCode);
        /**
         * Products come in the order of the identifiers the agent reports. Each one is taken from
         * the purchase record and then dropped from it.
         */
        void storeAgentDidPurchaseProductList(StoreAgent storeAgent, ArrayList<StoreProduct> storeProducts, StorePoints storePoints, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> storeProducts, StorePoints storePoints, int error);
        /**
         * Forwarded as received from any agent. The invoices' purchase info names the store whose
         * agent completePurchase routes them to.
         */
        void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);
        /**
         * Reported once per restore round, with the invoices from every store that answered
         * successfully combined in arrival order. The list is a copy, so the delegate may keep it.
         */
        void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);
        /**
         * Reached only when the last store to answer failed and no store returned invoices. The
         * code is that last store's error.
         */
        void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int error);

        /**
         * Both points callbacks come from the agent registered as "jalsavo". The failure callback
         * carries the amount the agent reports.
         */
        void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints storePoints, PointsInvoice invoice);
        void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints storePoints, long amount, int statusCode);

        void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent event, StoreToken token);
        void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int statusCode);

        /**
         * Coupon, ad-reward and token results are forwarded from the agent with its invoice list
         * passed on as received.
         */
        void storeAgentDidRegisterCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int statusCode);
        void storeAgentDidExchangeCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int statusCode);
        void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd ad, int statusCode);
        /**
         * Fired both for tokens exchanged through exchangeToken and for those exchanged through
         * processToken. In the second case the stored handler has already run with the same
         * invoices.
         */
        void storeAgentDidExchangeToken(StoreAgent storeAgent, StoreToken token, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken token, int statusCode);
        /**
         * Inquiry callbacks are forwarded one to one from the payment agent, with the agent's
         * arguments passed on as received.
         */
        void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String storeMembershipIdentifier, MembershipInvoice invoice);
        void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String storeMembershipIdentifier, int statusCode);
        void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> invoices);
        void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int statusCode);
        void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String storePointsIdentifier, PointsInvoice invoice);
        void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String storePointsIdentifier, int statusCode);
        void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> invoices);
        void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int statusCode);
        void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean adult);
        void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int statusCode);
        /**
         * The date is whatever the agent reports, and no conversion happens in between.
         */
        void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date date);
        void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent storeAgent, int error);

        /**
         * Reports the old device identifier given to repairDeviceWithOldIdentifier, read back from
         * the finished request.
         */
        void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent storeAgent, String oldDeviceIdentifier);
        void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent storeAgent, String oldDeviceIdentifier, int statusCode);

        /**
         * Register and unregister results are told apart by the request's action string, so each
         * pair of callbacks fires only for its own action.
         */
        void storeAgentDidRegisterDeviceToken(StoreAgent storeAgent, String deviceToken);
        void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int statusCode);
        void storeAgentDidUnregisterDeviceToken(StoreAgent storeAgent, String deviceToken);
        void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int statusCode);

        /**
         * Runs on the main thread just before the handler passed to queryProductForIdentifier
         * receives the same product object.
         */
        void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct storeProduct, String storeProductIdentifier);
        void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String storeProductIdentifier, int statusCode);
        void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> storeProducts, ArrayList<String> storeProductIdentifiers);
        void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storeProductIdentifiers, int statusCode);

        /**
         * Directory lookups such as this one notify the delegate first and then run the request's
         * handler with the same object.
         */
        void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries storeSeries, String storeSeriesIdentifier);
        void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String storeSeriesIdentifier, int statusCode);

        void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> storeSeries, ArrayList<String> storeSeriesIdentifiers);
        void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storeSeriesIdentifiers, int statusCode);
        /**
         * storeItem is built from the entry under this identifier in the response's "items" map,
         * with its title and "series" list read from that entry.
         */
        void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem storeItem, String storeItemIdentifier);

        void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String storeItemIdentifier, int statusCode);

        void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> storeItems, ArrayList<String> storeItemIdentifiers);
        void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storeItemIdentifiers, int statusCode);
        /**
         * Items come from every key under "items" in the response, so the list may hold
         * identifiers the caller never named.
         */
        void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> storeItems, String storeProductIdentifier);
        void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String storeProductIdentifier, int statusCode);

        void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership storeMembership, String storeMembershipIdentifier);
        void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String storeMembershipIdentifier, int statusCode);

        void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> storeMemberships, ArrayList<String> storeMembershipIdentifiers);
        void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storeMembershipIdentifiers, int statusCode);

        void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints storePoints, String storePointsIdentifier);
        void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String storePointsIdentifier, int statusCode);

        void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> storePointsList, ArrayList<String> storePointsIdentifiers);
        void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storePointsIdentifiers, int statusCode);

        void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent storeEvent, String storeEventIdentifier);
        void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String storeEventIdentifier, int statusCode);

        void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp storeApp, String storeAppIdentifier);

        void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String storeAppIdentifier, int statusCode);

        void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> storeApps, ArrayList<String> storeAppIdentifiers);
        void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> storeAppIdentifiers, int statusCode);

        void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd storeAd, String storeAdIdentifier);
        void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String storeAdIdentifier, int statusCode);

        void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification storeNotification, String storeNotificationIdentifier);
        void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent storeAgent, String storeNotificationIdentifier, int statusCode);

        /**
         * Fired once per download. A direct transfer fires it from connectionDidReceiveResponse,
         * and a remote transfer fires it on the first readable stream event.
         */
        void storeAgentWillStartDownloadItem(StoreAgent storeAgent, StoreItem storeItem, long fileSize);
        /**
         * receivedSize is cumulative. It includes bytes that were already in the temp file when a
         * resumed download started.
         */
        void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem storeItem, long receivedSize);
        /**
         * By this call the temp file has been closed and moved to the destination path, so the
         * complete file is there.
         */
        void storeAgentDidFinishDownloadItem(StoreAgent storeAgent, StoreItem storeItem);
        /**
         * A failed item download keeps its temp file on disk. The next downloadItem to the same
         * path sends that file's size as the offset and continues from it.
         */
        void storeAgentDidFailToDownloadItemWithError(StoreAgent storeAgent, StoreItem storeItem, int statusCode);

        /**
         * Catalog downloads report the same sequence as item downloads: start, portions, then
         * finish or failure.
         */
        void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long fileSize);
        void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long receivedSize);
        void storeAgentDidFinishDownloadCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog);
        void storeAgentDidFailToDownloadCatalogWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, int statusCode);

        void storeAgentWillStartDownloadFile(StoreAgent storeAgent, StoreFile storeFile, long fileSize);
        void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile storeFile, long receivedSize);
        /**
         * path is the destination given to downloadFile, where the moved file now lives.
         */
        void storeAgentDidFinishDownloadFile(StoreAgent storeAgent, StoreFile storeFile, String path);
        void storeAgentDidFailToDownloadFileWithError(StoreAgent storeAgent, StoreFile storeFile, int statusCode);

        /**
         * On success the image's file name has just been added to the catalog's image registry.
         */
        void storeAgentDidDownloadImageForName(StoreAgent storeAgent, StoreCatalog storeCatalog, String imageName);
        void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String imageName, int statusCode);
        void storeAgentDidDownloadAppIconForIdentifier(StoreAgent storeAgent, String identifier);
        void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent storeAgent, String identifier, int statusCode);
        void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent storeAgent, String identifier);
        void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent storeAgent, String identifier, int statusCode);

        /**
         * dataDict is the parsed response body. postData and url are the values given to
         * submitDataToURL, so callers can match results to submissions.
         */
        void storeAgentDidSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> postData, Uri url, HashMap<String, Object> dataDict);
        void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> postData, Uri url, int statusCode);
    }

    /**
     * Each queued Runnable builds its connection, maps it and then blocks in RunLoop.run() until
     * stopRunLoopForRequest ends that loop.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Keys are the URLConnection or URLStream currently serving a request. A file request moves
     * from its connection key to its stream key during a remote transfer. All access is
     * synchronized on this map.
     */
    protected HashMap<Object, StoreRequest> mRequests;
    /**
     * Keyed by store name. disablePaymentStore swaps values in place and never adds keys, so the
     * key set is fixed once the constructor returns.
     */
    protected HashMap<String, PaymentAgent> mPaymentAgents;
    /**
     * Each entry waits for answers from one or more payment stores. Access is synchronized on this
     * list.
     */
    protected ArrayList<StoreProductsRequest> mProductsRequests;
    /**
     * Product identifier to StoreProduct while a purchase is outstanding, so agent callbacks that
     * carry only identifiers can return the product.
     */
    protected HashMap<String, StoreProduct> mPurchasingProducts;
    protected HashMap<String, StoreProduct> mRegisteringProducts;
    /**
     * Stores that restorePurchases is still waiting on. The last one to answer triggers the
     * combined callback.
     */
    protected ArrayList<String> mRestoringStores;
    /**
     * Collects invoices from the stores that have answered the current restore. It is cleared once
     * the combined result is reported, so the next round starts empty.
     */
    protected ArrayList<ProductInvoice> mInvoicesRestoring;
    /**
     * Completion handlers for processPurchase (keyed by invoice identifier) and processToken
     * (keyed by token code). Both kinds of key share this map, and each handler is removed after
     * it runs once.
     */
    protected HashMap<String, RunBlock> mProcessingHandlers;

    /**
     * Besides receiving results, the delegate supplies the session and the settings used for every
     * server request and for the payment agents.
     */
    private Delegate mDelegate;
    /**
     * Names the main payment store. It also becomes the only store of a paid product whose server
     * entry lists no stores.
     */
    private String mDefaultStore;
    /**
     * Passed to every payment agent's constructor and set as the app ID on every server request.
     */
    private String mIdentifier;

    /**
     * defaultStore must be non-null because getNamesOfPaymentStores compares it. Payment agents
     * are created and given this object as delegate before the constructor returns.
     */
    public StoreAgent(String defaultStore, String identifier) {
        mRequests = new HashMap<Object, StoreRequest>();
        // One queue serves every server request this agent makes, whether catalog, directory,
        // download, push or generic data.
        mOperationQueue = new OperationQueue();
        // At most four requests run at once. Each operation blocks in its run loop until its
        // request ends, so four long downloads occupy every slot and later requests wait in the
        // queue.
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mProductsRequests = new ArrayList<StoreProductsRequest>();
        mPurchasingProducts = new HashMap<String, StoreProduct>();
        mRegisteringProducts = new HashMap<String, StoreProduct>();
        mRestoringStores =  new ArrayList<String>();
        mInvoicesRestoring = new ArrayList<ProductInvoice>();
        mProcessingHandlers = new HashMap<String, RunBlock>();
        mDefaultStore = defaultStore;
        mIdentifier = identifier;

        // Runs last because it reads mDefaultStore and mIdentifier, which must already be set.
        initPaymentStores();
    }

    /**
     * Builds one agent per store name, keyed by that name. The "jalsavo" entry always exists,
     * which the jalsavo-only methods below depend on.
     */
    private void initPaymentStores() {
        mPaymentAgents = new HashMap<String, PaymentAgent>();
        // Agents are created in list order, so the default store's agent is built first.
        for (String store : getNamesOfPaymentStores()) {
            PaymentAgent agent = createPaymentAgentForStore(store, mIdentifier);
            // With this object as delegate, agent callbacks and data-source queries come back to
            // the PaymentAgent.Delegate methods and the data-source methods of this class.
            agent.setDelegate(this);
            // The key is the store name that later lookups use, such as purchaseProduct,
            // completePurchase and the jalsavo-only calls.
            mPaymentAgents.put(store, agent);
        }
    }

    /**
     * The default store comes first, then "jalsavo" unless it is already the default, so no name
     * appears twice. For example, "google" gives ["google", "jalsavo"], while "jalsavo" gives
     * ["jalsavo"].
     */
    private ArrayList<String> getNamesOfPaymentStores() {
        // A new list is built on each call, so callers cannot alter the store order.
        ArrayList<String> paymentStores = new ArrayList<String>();
        paymentStores.add(mDefaultStore);
        // The comparison is exact. A default of "Jalsavo" would give ["Jalsavo", "jalsavo"] and so
        // two agents.
        if (!mDefaultStore.equals("jalsavo")) {
            paymentStores.add("jalsavo");
        }
        return paymentStores;
    }

    /**
     * Returns a new list, so changes to it do not affect the registered agents.
     */
    public ArrayList<PaymentAgent> getPaymentAgents() {
        return new ArrayList<PaymentAgent>(mPaymentAgents.values());
    }

    /**
     * Maps a store name to its agent class. Names not in the table, as well as "uplus" and
     * "standalone", get a BogusPaymentAgent. Returns null if reflection fails, after printing the
     * stack trace.
     */
    public static PaymentAgent createPaymentAgentForStore(String store, String identifier) {
        // The table is local and rebuilt on every call, so another store name needs another put
        // here.
        HashMap<String, Class> storeAgentClasses = new HashMap<String, Class>();
        storeAgentClasses.put("google", GooglePaymentAgent.class);
        storeAgentClasses.put("jalsavo", JalsavoPaymentAgent.class);
        storeAgentClasses.put("onestore", OneStorePaymentAgent.class);
        storeAgentClasses.put("uplus", BogusPaymentAgent.class);
        storeAgentClasses.put("standalone", BogusPaymentAgent.class);

        // HashMap lookup is case-sensitive. "Google" finds nothing and gets a BogusPaymentAgent.
        Class agentClass = storeAgentClasses.get(store);
        if (agentClass == null) {
            agentClass = BogusPaymentAgent.class;
        }

        PaymentAgent agent = null;
        try {
            // Every agent class must declare a constructor taking (String store, String
            // identifier).
            Constructor constructor = agentClass.getDeclaredConstructor(new Class[] {String.class, String.class});
            // Any failure in the lookup or in construction lands in the catch below. That includes
            // an exception thrown inside the agent's own constructor.
            agent = (PaymentAgent)constructor.newInstance(new Object[] {store, identifier});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null only when reflection failed.
        return agent;
    }

    //------------------------------
    // Properties.
    //------------------------------

    public void setDelegate(Delegate delegate) {
        // Main-thread callbacks read mDelegate when they run, not when they were posted, so
        // results go to whichever delegate is set at that moment.
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    //------------------------------
    // API for catalog.
    //------------------------------

    public void updateBannerOfName(String bannerName, String category, StoreCatalog catalog, RunBlock handler) {
        // The handler passed here is run with null once the banner response has been applied, so
        // it must not be null.
        StoreBannerRequest request = new StoreBannerRequest(catalog, bannerName, category, handler);
        // The session key, settings and app ID are read now on the calling thread, not when the
        // queued operation later starts.
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        // Returns at once. The result arrives later on the main thread, through the delegate and
        // then the handler.
        sendRequest(request);
    }

    public void updateShowcaseOfName(String showcaseName, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        // The range's location later decides whether the stored showcase is cleared first
        // (location 0) or extended.
        StoreShowcaseRequest request = new StoreShowcaseRequest(catalog, showcaseName, category, range, sortRule, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        // Each page is its own request. With up to four operations running at once, two pages sent
        // together may finish in either order.
        sendRequest(request);
    }

    public void searchShowcaseOfName(String showcaseName, String keyword, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {

    }

    public void updateCollectionOfName(String collectionName, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        // Paging follows the showcase rule: a range at location 0 resets the stored collection
        // before the new data is applied.
        StoreCollectionRequest request = new StoreCollectionRequest(catalog, collectionName, category, range, sortRule, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void searchCollectionOfName(String collectionName, String keyword, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {

    }

    //------------------------------
    // API for payment.
    //------------------------------

    public void updateProductsForPayment(HashMap<String, StoreProduct> storeProducts) {
        // Records, per store, which identifiers were sent, so each store's answer can be matched
        // back to this call.
        StoreProductsRequest request = new StoreProductsRequest(storeProducts);

        // Every registered agent is considered, including bogus agents installed by
        // disablePaymentStore.
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent agent = mPaymentAgents.get(store);
            ArrayList<String> identifiers = new ArrayList<String>();
            for (StoreProduct storeProduct : storeProducts.values()) {
                // A product goes to a store only if its store list names that store. With stores
                // ["google", "jalsavo"] its identifier is sent to both agents, and with
                // ["jalsavo"] only to the jalsavo agent.
                if (storeProduct.getStores().contains(store)) {
                    identifiers.add(storeProduct.getIdentifier());
                }
            }

            // Stores with no matching product are neither queried nor awaited.
            if (identifiers.size() > 0) {
                // Recorded so paymentAgentDidReceiveProducts can find this request by identifier
                // and store, and so the request counts this store as still outstanding.
                request.setIdentifiersForStore(identifiers, store);
                // Only the identifiers meant for this store are sent, as one batch.
                agent.queryProductsForIdentifiers(identifiers);
            }
        }

        // If no store received identifiers, the request is not kept and no update callback
        // follows.
        if (request.hasRemainingStores()) {
            // Guarded because agent callbacks read and change this list on whatever thread they
            // arrive.
            synchronized (mProductsRequests) {
                mProductsRequests.add(request);
            }
        }
    }

    /**
     * Only a store that already has an agent is replaced. Unknown names are ignored, and the
     * replacement keeps the same store name.
     */
    public void disablePaymentStore(String store) {
        PaymentAgent agent = mPaymentAgents.get(store);

        if (agent != null) {
            PaymentAgent bogusAgent = new BogusPaymentAgent(store, mIdentifier);
            // From now on every lookup under this store name, including purchases, restores and
            // product queries, goes to the bogus agent.
            mPaymentAgents.put(store, bogusAgent);
        }
    }

    /**
     * The product is recorded before the agent is called so purchase callbacks can map the
     * identifier back. The store must have a registered agent. Only one purchase per identifier is
     * tracked at a time, so a repeat overwrites the entry.
     */
    public void purchaseProduct(StoreProduct storeProduct, String store, StorePoints storePoints) {
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        // The agent is asked to buy the payment product attached to this StoreProduct for this
        // store, as set when an earlier product query answered.
        PaymentProduct paymentProduct = storeProduct.getPaymentProductForStore(store);
        mPurchasingProducts.put(storeProduct.getIdentifier(), storeProduct);
        paymentAgent.purchaseProduct(paymentProduct, storePoints);
    }

    /**
     * All products are bought through one store in a single agent call, and the store must be
     * registered.
     */
    public void purchaseProductList(ArrayList<StoreProduct> storeProducts, String store, StorePoints storePoints) {
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        ArrayList<PaymentProduct> paymentProducts = new ArrayList<PaymentProduct>();
        for (StoreProduct storeProduct : storeProducts) {
            PaymentProduct paymentProduct = storeProduct.getPaymentProductForStore(store);
            paymentProducts.add(paymentProduct);
            // Each identifier is recorded before the agent is asked, so the list callbacks can
            // turn identifiers back into products. A product already pending under the same
            // identifier is replaced.
            mPurchasingProducts.put(storeProduct.getIdentifier(), storeProduct);
        }
        paymentAgent.purchaseProductList(paymentProducts, storePoints);
    }

    /**
     * Routes by the store recorded in the invoice's purchase info, not by the default store.
     */
    public void completePurchase(ProductInvoice invoice) {
        // The purchase info must name a registered store, otherwise there is no agent to call.
        String store = invoice.getPurchaseInfo().getStore();
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        paymentAgent.completePurchase(invoice);
    }

    /**
     * Every registered store joins mRestoringStores before it is asked. The combined result is
     * reported only after all of them answer.
     */
    public void restorePurchases() {
        // A second call before all answers arrive adds each store again. Each answer removes one
        // occurrence, so the combined callback then waits for both rounds.
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent agent = mPaymentAgents.get(store);
            // The name is added before the agent is asked, so an answer delivered during
            // restorePurchases itself still finds the name to remove.
            mRestoringStores.add(store);
            agent.restorePurchases();
        }
    }

    /**
     * Points, coupons, ads, tokens, inquiries and the current date go only through the agent
     * registered under "jalsavo", which is cast to JalsavoPaymentAgent.
     */
    public void consumePoints(StorePoints storePoints, long amount) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The result returns through paymentAgentDidConsumePoints or
        // paymentAgentDidFailToConsumePointsWithError.
        jalsavoPaymentAgent.consumePoints(storePoints, amount);
    }

    public void submitEvent(StoreEvent storeEvent) {
        // Unlike the points and coupon calls, an event goes through the server request queue. Its
        // result is read in the StoreEventRequest branch of didFinishToRequest.
        StoreEventRequest request = new StoreEventRequest(storeEvent, "submit");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerCoupon(StoreCoupon storeCoupon) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The result returns through paymentAgentDidRegisterCoupon or its failure counterpart,
        // both of which forward to the delegate.
        jalsavoPaymentAgent.registerCoupon(storeCoupon);
    }

    public void exchangeCoupon(StoreCoupon storeCoupon) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The result returns through paymentAgentDidExchangeCoupon or its failure counterpart.
        jalsavoPaymentAgent.exchangeCoupon(storeCoupon);
    }

    public void requestingRewardForAd(StoreAd storeAd) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The reward result returns through paymentAgentDidReceiveRewardForAd or its failure
        // counterpart.
        jalsavoPaymentAgent.requestingRewardForAd(storeAd);
    }

    public void exchangeToken(StoreToken storeToken) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // No handler is stored here. But handlers are found by token code, so if processToken left
        // a handler under the same code, this exchange's result runs it too.
        jalsavoPaymentAgent.exchangeToken(storeToken);
    }

    public void inquireMembershipForIdentifier(String storeMembershipIdentifier) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The answer arrives in paymentAgentDidInquireMembershipForIdentifier, carrying the
        // identifier the agent reports.
        jalsavoPaymentAgent.inquireMembershipForIdentifier(storeMembershipIdentifier);
    }

    public void inquireMemberships() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The answer arrives as a list of MembershipInvoice in paymentAgentDidInquireMemberships.
        jalsavoPaymentAgent.inquireMemberships();
    }

    public void inquirePointsForIdentifier(String storePointsIdentifier) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The answer arrives in paymentAgentDidInquirePointsForIdentifier with a single
        // PointsInvoice.
        jalsavoPaymentAgent.inquirePointsForIdentifier(storePointsIdentifier);
    }

    public void inquirePoints() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The answer arrives as a list of PointsInvoice in paymentAgentDidInquirePoints.
        jalsavoPaymentAgent.inquirePoints();
    }

    public void inquireAdult() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // The answer is a boolean passed to paymentAgentDidInquireAdult.
        jalsavoPaymentAgent.inquireAdult();
    }

    /**
     * The handler is stored under the invoice identifier and later receives the exchanged
     * invoices, or an empty list on failure. A second call with the same identifier replaces the
     * earlier handler.
     */
    public void processPurchase(ProductInvoice invoice, RunBlock handler) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // Stored before the exchange starts, so an answer delivered during the call still finds
        // the handler.
        mProcessingHandlers.put(invoice.getIdentifier(), handler);
        // The invoice identifier travels with the exchange and comes back in the callback, and
        // that is how the handler is found again.
        jalsavoPaymentAgent.exchangePurchaseInfo(invoice.getPurchaseInfo(), invoice.getIdentifier());
    }

    public void processToken(StoreToken storeToken, RunBlock handler) {
        // 토큰이 북잼으로 전송되어야 한다.
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        // Keyed by token code. The delegate's exchange callbacks fire as well as this handler.
        mProcessingHandlers.put(storeToken.getCode(), handler);
        // The same exchange that exchangeToken starts. The only difference is the handler stored
        // above.
        jalsavoPaymentAgent.exchangeToken(storeToken);
    }

    /**
     * Combines processing purchases from every store. Agents returning null are skipped, and the
     * order across stores is not defined.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> purchases = new ArrayList<ProductInvoice>();
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            // Each agent decides which of its own purchases still count as processing.
            ArrayList<ProductInvoice> invoices = paymentAgent.getProcessingPurchases();
            if (invoices != null) {
                purchases.addAll(invoices);
            }
        }
        return purchases;
    }

    /**
     * True as soon as any one store reports processing purchases.
     */
    public boolean hasProcessingPurchases() {
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            // Returns on the first match, so later agents are not asked.
            if (paymentAgent.hasProcessingPurchases()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The store must have a registered agent.
     */
    public boolean canQueryProcessingPurchasesForStore(String store) {
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        // Each store answers for itself. Calling this for different stores can give different
        // results.
        return paymentAgent.canQueryProcessingPurchases();
    }

    //------------------------------
    // API for directory.
    //------------------------------

    public void queryDisplayUnitForIdentifierOfCatalog(String displayUnitIdentifier, StoreCatalog catalog, RunBlock handler) {
        // The store name comes from shared settings through getStoreForCatalog. The handler later
        // receives a DisplayUnit, or null when the response lacks this unit.
        StoreDisplayUnitRequest request = new StoreDisplayUnitRequest(displayUnitIdentifier, catalog, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryProductForIdentifier(String storeProductIdentifier, RunBlock handler) {
        // The handler receives the StoreProduct built in didFinishToRequest, right after the
        // delegate's product callback.
        StoreProductDataRequest request = new StoreProductDataRequest(storeProductIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryProductListForIdentifiers(ArrayList<String> storeProductIdentifiers, RunBlock handler) {
        // The handler receives an ArrayList of StoreProduct built from the response's "products"
        // map.
        StoreProductListRequest request = new StoreProductListRequest(storeProductIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void querySeriesForIdentifier(String storeSeriesIdentifier, RunBlock handler) {
        // The handler receives a StoreSeries with its title read from the response.
        StoreSeriesDataRequest request = new StoreSeriesDataRequest(storeSeriesIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> storeSeriesIdentifiers, RunBlock handler) {
        // The handler receives one StoreSeries per requested identifier, in request order.
        StoreSeriesListRequest request = new StoreSeriesListRequest(storeSeriesIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemForIdentifier(String storeItemIdentifier, RunBlock handler) {
        // Fetches item metadata only. The item's file is fetched by downloadItem.
        StoreItemDataRequest request = new StoreItemDataRequest(storeItemIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemListForIdentifiers(ArrayList<String> storeItemIdentifiers, RunBlock handler) {
        // The handler receives one StoreItem per requested identifier, in request order.
        StoreItemListRequest request = new StoreItemListRequest(storeItemIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemListForProductIdentifier(String storeProductIdentifier, RunBlock handler) {
        // The handler receives the items the server lists for this product. Unlike the list query,
        // the identifiers come from the response.
        StoreItemQueryRequest request = new StoreItemQueryRequest(storeProductIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipForIdentifier(String storeMembershipIdentifier, RunBlock handler) {
        // Read back from the "memberships" map of the response under this identifier.
        StoreMembershipDataRequest request = new StoreMembershipDataRequest(storeMembershipIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> storeMembershipIdentifiers, RunBlock handler) {
        // The handler receives one StoreMembership per requested identifier, in request order.
        StoreMembershipListRequest request = new StoreMembershipListRequest(storeMembershipIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryPointsForIdentifier(String storePointsIdentifier, RunBlock handler) {
        // Read back from the "points" map of the response under this identifier.
        StorePointsDataRequest request = new StorePointsDataRequest(storePointsIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryPointsListForIdentifiers(ArrayList<String> storePointsIdentifiers, RunBlock handler) {
        // The handler receives one StorePoints per requested identifier, in request order.
        StorePointsListRequest request = new StorePointsListRequest(storePointsIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryEventForIdentifier(String storeEventIdentifier, RunBlock handler) {
        // Read back from the "events" map. Submitting an event is the separate submitEvent call.
        StoreEventDataRequest request = new StoreEventDataRequest(storeEventIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAppForIdentifier(String storeAppIdentifier, RunBlock handler) {
        // Read back from the "apps" map of the response under this identifier.
        StoreAppDataRequest request = new StoreAppDataRequest(storeAppIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAppListForIdentifiers(ArrayList<String> storeAppIdentifiers, RunBlock handler) {
        // The handler receives one StoreApp per requested identifier, in request order.
        StoreAppListRequest request = new StoreAppListRequest(storeAppIdentifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAdForIdentifier(String storeAdIdentifier, RunBlock handler) {
        // Read back from the "ads" map of the response under this identifier.
        StoreAdDataRequest request = new StoreAdDataRequest(storeAdIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryNotificationForIdentifier(String storeNotificationIdentifier, RunBlock handler) {
        // Read back from the "notifications" map of the response under this identifier.
        StoreNotificationDataRequest request = new StoreNotificationDataRequest(storeNotificationIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryCurrentDate() {
        // Answered through paymentAgentDidReceiveCurrentDate, not through the server request
        // queue.
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.queryCurrentDate();
    }

    //------------------------------
    // API for download file.
    //------------------------------

    public void downloadItem(StoreItem storeItem, String fileType, String toPath, StoreProduct storeProduct, PurchaseInfo purchaseInfo) {
        // fileType is handed to the request as given.
        StoreItemFileRequest request = new StoreItemFileRequest(storeItem, fileType);

        // The temp file and its parent directory are created only when missing, so an earlier
        // partial download keeps its bytes.
        final String tempPath = toPath + ".tmp";
        // The parent directory and an empty temp file must both exist before a handle can be
        // opened on the temp file.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        // The destination path. Nothing is written there until the whole body is in the temp file
        // and gets moved.
        request.setPath(toPath);
        request.setTempPath(tempPath);
        // The handle is opened on the calling thread and stays open until a finish, failure or
        // cancel closes it.
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        // receivedSize starts at the size of the partial temp file. Progress and the total size
        // computed in connectionDidReceiveResponse build on it.
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
        // product_id and purchase_info are sent only when given. The purchase info is flattened
        // into a map of receipt, type, store and source.
        if (storeProduct != null) {
            request.setValueForKey("product_id", storeProduct.getIdentifier());
        }
        if (purchaseInfo != null) {
            HashMap<String, String> purchaseDict = new HashMap<String, String>();
            purchaseDict.put("receipt", purchaseInfo.getReceipt());
            purchaseDict.put("type", purchaseInfo.getType());
            purchaseDict.put("store", purchaseInfo.getStore());
            purchaseDict.put("source", purchaseInfo.getSource());
            request.setValueForKey("purchase_info", purchaseDict);
        }

        // The offset goes out as a decimal string. A temp file holding 1,048,576 bytes sends
        // offset "1048576".
        String offset = String.valueOf(request.getReceivedSize());
        request.setValueForKey("offset", offset);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        // From here the request waits in the operation queue. If four operations are busy, it
        // waits for a free slot before any bytes move.
        sendRequest(request);
    }

    /**
     * True from the moment the request's connection is mapped until its connection or stream
     * mapping is removed. Items are matched by object identity, not by identifier.
     */
    public boolean isDownloadingItem(StoreItem storeItem) {
        StoreItemFileRequest request = getItemRequestForItem(storeItem);
        // Stays true across the switch from connection to stream, because the stream is mapped
        // before the connection is unmapped.
        return request != null ? true : false;
    }

    /**
     * Cancels in whichever phase the request is in, server connection or remote stream. Each is
     * detached from the run loop before it is closed so no further callbacks arrive on that loop.
     */
    public void cancelDownloadingItem(StoreItem storeItem) {
        // Looked up by identity. If the download has already ended, nothing is found and the
        // method does nothing.
        StoreItemFileRequest request = getItemRequestForItem(storeItem);

        if (request != null) {
            // Both phases are checked. During the hand-over in connectionDidFinishLoading both
            // mappings exist briefly, and a cancel at that moment closes both.
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                // Unmapped so isDownloadingItem reports false from now on.
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                // The stream mapping is dropped as well, so neither phase keeps a reference to the
                // request.
                removeRequestForStream(urlStream);
            }

            // Unlike a failure, a cancel deletes the temp file, so the next download starts from
            // offset 0. Errors while closing or deleting are ignored.
            try {
                // The handle is closed before the temp file is deleted.
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            // Stopping the run loop ends the queue operation and frees its slot for other
            // requests.
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Resumes through the temp file like downloadItem. The store name sent comes from the settings
     * value used by getStoreForCatalog, not from the default store passed to the constructor.
     */
    public void downloadCatalog(StoreCatalog storeCatalog, String toPath) {
        StoreCatalogFileRequest request = new StoreCatalogFileRequest(storeCatalog, getStoreForCatalog());

        // The temp file sits beside the destination as toPath + ".tmp", the same layout
        // downloadItem uses.
        final String tempPath = toPath + ".tmp";
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(toPath);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        // A partial temp file from an earlier failed attempt sets the starting size, so progress
        // resumes from it.
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));

        String offset = String.valueOf(request.getReceivedSize());
        request.setValueForKey("offset", offset);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Catalogs are matched by identifier, so another StoreCatalog instance with the same
     * identifier counts as downloading.
     */
    public boolean isDownloadingCatalog(StoreCatalog storeCatalog) {
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(storeCatalog);
        return request != null ? true : false;
    }

    public void cancelDownloadingCatalog(StoreCatalog storeCatalog) {
        // Because matching is by identifier, a different StoreCatalog instance with the same
        // identifier can cancel the running download.
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(storeCatalog);

        if (request != null) {
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                removeRequestForStream(urlStream);
            }

            try {
                // Deleting the temp file makes the next downloadCatalog start at offset 0.
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            stopRunLoopForRequest(request);
        }
    }

    /**
     * The image is stored under the catalog's image registry base path, with the temp file beside
     * it as path + ".tmp". On finish its file name is added to the registry.
     */
    public void downloadImageForName(String imageName, boolean landscape, boolean orientationSafe, StoreCatalog storeCatalog) {
        // landscape and orientationSafe are kept on the request as given.
        StoreImageRequest request = new StoreImageRequest(storeCatalog, imageName, landscape, orientationSafe);

        PapyrusImageRegistry imageRegistry = storeCatalog.getResourceLoader().getImageRegistry();
        // For base path "/img" and name "a.png", the path is "/img/a.png" and the temp file is
        // "/img/a.png.tmp".
        String path = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), imageName);
        String tempPath = path + ".tmp";

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(path));

        String offset = String.valueOf(request.getReceivedSize());
        request.setValueForKey("offset", offset);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingImageForName(String imageName, StoreCatalog storeCatalog) {
        StoreImageRequest request = getImageRequestForName(imageName, storeCatalog);
        return request != null ? true : false;
    }

    public void cancelDownloadingImageForName(String imageName, StoreCatalog storeCatalog) {
        StoreImageRequest request = getImageRequestForName(imageName, storeCatalog);

        if (request != null) {
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                removeRequestForStream(urlStream);
            }

            try {
                // Only the temp file is deleted. The registry is untouched, because only a
                // finished download adds a name to it.
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            stopRunLoopForRequest(request);
        }
    }

    /**
     * The icon is saved as "<appIdentifier>_icon.png" under the registry base path. The temp file
     * is a file named "icon" inside a directory formed from that path with a "tmp" extension, and
     * that directory is created here.
     */
    public void downloadAppIconForIdentifier(String appIdentifier, StoreCatalog storeCatalog) {
        StoreAppIconRequest request = new StoreAppIconRequest(appIdentifier, storeCatalog);

        PapyrusImageRegistry imageRegistry = storeCatalog.getResourceLoader().getImageRegistry();
        String imageName = String.format("%s_icon.png", appIdentifier);
        String path = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), imageName);
        // With base path "/img" and identifier "abc", the path is "/img/abc_icon.png" and the temp
        // file is "/img/abc_icon.png.tmp/icon".
        String tempPath = BKString.getStringByAppendingPathComponent(BKString.getStringByAppendingPathExtension(path, "tmp"), "icon");

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            String dirPath = BKString.getStringByDeletingLastPathComponent(tempPath);
            // Here dirPath is the ".tmp" directory itself, "/img/abc_icon.png.tmp" in the example
            // above.
            BKFileManager.createDirectoryAtPath(dirPath, true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(path));

        String offset = String.valueOf(request.getReceivedSize());
        request.setValueForKey("offset", offset);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Icon and cover requests are matched by app identifier alone, whatever catalog they were
     * started with.
     */
    public boolean isDownloadingAppIconForIdentifier(String appIdentifier) {
        StoreAppIconRequest request = getIconRequestForIdentifier(appIdentifier);
        return request != null ? true : false;
    }

    public void cancelDownloadingAppIconForIdentifier(String appIdentifier) {
        StoreAppIconRequest request = getIconRequestForIdentifier(appIdentifier);

        if (request != null) {
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                removeRequestForStream(urlStream);
            }

            try {
                request.getFileStream().close();
                // Only the inner "icon" file is removed. The ".tmp" directory that held it stays.
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            stopRunLoopForRequest(request);
        }
    }

    /**
     * The cover is saved as "<appIdentifier>_cover.jpg". Its temp file follows the same layout as
     * the app icon, with the inner file named "cover".
     */
    public void downloadCoverImageForIdentifier(String appIdentifier, StoreCatalog storeCatalog) {
        StoreCoverImageRequest request = new StoreCoverImageRequest(appIdentifier, storeCatalog);

        PapyrusImageRegistry imageRegistry = storeCatalog.getResourceLoader().getImageRegistry();
        String imageName = String.format("%s_cover.jpg", appIdentifier);
        String path = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), imageName);
        // With base path "/img" and identifier "abc", the path is "/img/abc_cover.jpg" and the
        // temp file is "/img/abc_cover.jpg.tmp/cover".
        String tempPath = BKString.getStringByAppendingPathComponent(BKString.getStringByAppendingPathExtension(path, "tmp"), "cover");

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            String dirPath = BKString.getStringByDeletingLastPathComponent(tempPath);
            BKFileManager.createDirectoryAtPath(dirPath, true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(path));

        String offset = String.valueOf(request.getReceivedSize());
        request.setValueForKey("offset", offset);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingCoverImageForIdentifier(String appIdentifier) {
        StoreCoverImageRequest request = getCoverRequestForIdentifier(appIdentifier);
        return request != null ? true : false;
    }

    public void cancelDownloadingCoverImageForIdentifier(String appIdentifier) {
        StoreCoverImageRequest request = getCoverRequestForIdentifier(appIdentifier);

        if (request != null) {
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                removeRequestForStream(urlStream);
            }

            try {
                request.getFileStream().close();
                // Only the inner "cover" file is removed. Its ".tmp" directory stays.
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            stopRunLoopForRequest(request);
        }
    }

    /**
     * Generic files always start from 0. No "offset" value is sent.
     */
    public void downloadFile(StoreFile storeFile, String toPath) {
        GenericFileRequest request = new GenericFileRequest(storeFile);

        // The temp file layout matches downloadItem: toPath followed by ".tmp".
        final String tempPath = toPath + ".tmp";
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(toPath);
        request.setTempPath(tempPath);
        request.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        request.setReceivedSize(0);

        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingFile(StoreFile storeFile) {
        // StoreFile requests are matched by object identity.
        GenericFileRequest request = getFileRequestForFile(storeFile);
        return request != null ? true : false;
    }

    public void cancelDownloadingFile(StoreFile storeFile) {
        GenericFileRequest request = getFileRequestForFile(storeFile);

        if (request != null) {
            URLConnection urlConnection = getConnectionForRequest(request);
            if (urlConnection != null) {
                urlConnection.unscheduleFromRunLoop(request.getRunLoop());
                urlConnection.cancel();
                removeRequestForConnection(urlConnection);
            }

            URLStream urlStream = getStreamForRequest(request);
            if (urlStream != null) {
                urlStream.removeFromRunLoop(request.getRunLoop());
                urlStream.close();
                removeRequestForStream(urlStream);
            }

            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }

            stopRunLoopForRequest(request);
        }
    }

    //------------------------------
    // API for request data
    //------------------------------

    public void submitDataToURL(HashMap<String, Object> postData, Uri url) {
        // The post data and URL are kept on the request and passed back to both the success
        // callback and the failure callback.
        GenericDataRequest request = new GenericDataRequest(url, postData);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    //------------------------------
    // API for push
    //------------------------------

    public void registerDeviceToken(String deviceToken) {
        // Register and unregister share one request class and differ only in the action string.
        StoreDeviceTokenRequest request = new StoreDeviceTokenRequest(deviceToken, "register");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void unregisterDeviceToken(String deviceToken) {
        StoreDeviceTokenRequest request = new StoreDeviceTokenRequest(deviceToken, "unregister");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void repairDeviceWithOldIdentifier(String oldDeviceIdentifier) {
        // The old device identifier is passed back on both success and failure.
        StoreRepairRequest request = new StoreRepairRequest(oldDeviceIdentifier);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    //------------------------------
    // Misc
    //------------------------------

    private void sendRequest(StoreRequest request) {
        // The Runnable runs on a queue thread, so everything inside it happens off the calling
        // thread.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The connection is created on the operation thread so it can be scheduled on that
                // thread's run loop.
                URLConnection connection = new URLConnection(request.getUrlRequest(), StoreAgent.this, false);
                // Saved before the connection is mapped, so any code that finds the request
                // through mRequests can also stop its run loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                // Mapped before start, so the very first connection callback can find the request.
                setRequestForConnection(request, connection);

                // Scheduled on this thread's run loop, so the connection callbacks arrive on this
                // thread.
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks until stopRunLoopForRequest stops this loop. The queue slot is held for
                // the request's whole life, including any stream phase.
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * The run loop is the one set in sendRequest's operation. Stopping it lets RunLoop.run()
     * return and the operation finish.
     */
    private void stopRunLoopForRequest(StoreRequest request) {
        // Only mapped requests reach here, and sendRequest sets the run loop before mapping, so
        // the loop is already set.
        request.getRunLoop().stop();
    }

    /**
     * Null when there is no delegate or no session, and requests are then sent without a session
     * key.
     */
    private String getSessionKey() {
        String sessionKey = null;
        CloudSession session = getSession();
        if (session != null) {
            sessionKey = session.getSessionKey();
        }
        return sessionKey;
    }

    private CloudSession getSession() {
        CloudSession session = null;
        if (mDelegate != null) {
            // Asked again for every request, so a change of session affects requests built
            // afterwards.
            session = mDelegate.getSessionForStoreAgent(this);
        }
        return session;
    }

    /**
     * Without a delegate, the main app settings are used.
     */
    private AppSettings getSettings() {
        AppSettings settings;
        if (mDelegate != null) {
            settings = mDelegate.getSettingsForStoreAgent(this);
        } else {
            settings = AppSettings.getMainSettings();
        }
        return settings;
    }

    /**
     * Reads "Store/DefaultStore" from the shared settings and falls back to "google". This is
     * independent of the default store given to the constructor.
     */
    private String getStoreForCatalog() {
        String storeForCatalog = "google";
        // Read on every call, so changing this setting affects only catalog, display-unit and
        // catalog-download requests made afterwards.
        String store = PapyrusSettings.getSharedSettings().getStringAtPath("Store/DefaultStore");
        if (store != null) {
            storeForCatalog = store;
        }
        return storeForCatalog;
    }

    /**
     * Linear scan under the mRequests lock that returns the first match. Items are compared by
     * reference.
     */
    private StoreItemFileRequest getItemRequestForItem(StoreItem storeItem) {
        StoreItemFileRequest foundRequest = null;

        synchronized (mRequests) {
            // The values hold requests in both the connection and the stream phase, so a download
            // is found in either.
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof StoreItemFileRequest)) {
                    continue;
                }

                StoreItemFileRequest itemRequest = (StoreItemFileRequest) request;
                // Identity comparison: a different StoreItem with the same identifier does not
                // match.
                if (itemRequest.getItem() == storeItem) {
                    foundRequest = itemRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private StoreCatalogFileRequest getCatalogRequestForCatalog(StoreCatalog storeCatalog) {
        StoreCatalogFileRequest foundRequest = null;

        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof StoreCatalogFileRequest)) {
                    continue;
                }

                StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest) request;
                // Catalogs are compared by identifier string, not by instance.
                if (catalogRequest.getCatalog().getIdentifier().equals(storeCatalog.getIdentifier())) {
                    foundRequest = catalogRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private GenericFileRequest getFileRequestForFile(StoreFile storeFile) {
        GenericFileRequest foundRequest = null;

        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof GenericFileRequest)) {
                    continue;
                }

                GenericFileRequest fileRequest = (GenericFileRequest) request;
                // Same identity rule as for items.
                if (fileRequest.getFile() == storeFile) {
                    foundRequest = fileRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private StoreImageRequest getImageRequestForName(String imageName, StoreCatalog storeCatalog) {
        StoreImageRequest foundRequest = null;

        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof StoreImageRequest)) {
                    continue;
                }

                StoreImageRequest imageRequest = (StoreImageRequest) request;
                // An image is identified by catalog identifier and image name together, so the
                // same name in two catalogs gives two downloads.
                if (imageRequest.getCatalog().getIdentifier().equals(storeCatalog.getIdentifier()) && imageRequest.getName().equals(imageName)) {
                    foundRequest = imageRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private StoreAppIconRequest getIconRequestForIdentifier(String appIdentifier) {
        StoreAppIconRequest foundRequest = null;

        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof StoreAppIconRequest)) {
                    continue;
                }

                StoreAppIconRequest iconRequest = (StoreAppIconRequest) request;
                // Icon and cover requests are separate classes, so an icon and a cover for the
                // same app never match each other.
                if (iconRequest.getIdentifier().equals(appIdentifier)) {
                    foundRequest = iconRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private StoreCoverImageRequest getCoverRequestForIdentifier(String appIdentifier) {
        StoreCoverImageRequest foundRequest = null;

        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (!(request instanceof StoreCoverImageRequest)) {
                    continue;
                }

                StoreCoverImageRequest coverRequest = (StoreCoverImageRequest) request;
                if (coverRequest.getIdentifier().equals(appIdentifier)) {
                    foundRequest = coverRequest;
                    break;
                }
            }
        }

        return foundRequest;
    }

    /**
     * Returns the first pending products request that queried this identifier in this store, or
     * null.
     */
    private StoreProductsRequest getProductsRequestContainsIdentifierForStore(String identifier, String store) {
        StoreProductsRequest foundRequest = null;

        synchronized (mProductsRequests) {
            for (StoreProductsRequest request : mProductsRequests) {
                // Checks the identifiers that setIdentifiersForStore recorded for this store in
                // updateProductsForPayment.
                if (request.containsIdentifierForStore(identifier, store)) {
                    foundRequest = request;
                    break;
                }
            }
        }

        return foundRequest;
    }

    private void setRequestForConnection(StoreRequest request, URLConnection connection) {
        synchronized (mRequests) {
            // Called on operation threads while lookups also run on the main thread. The shared
            // lock serialises them.
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private StoreRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by value, scanning the map. Only connection keys are considered, so a request
     * that has moved to its stream phase is not found here.
     */
    private URLConnection getConnectionForRequest(StoreRequest request) {
        synchronized (mRequests) {
            // A linear scan over every live request.
            for (Object key : mRequests.keySet()) {
                if (!(key instanceof URLConnection)) {
                    continue;
                }

                URLConnection connection = (URLConnection) key;
                // The request object is matched by identity.
                if (mRequests.get(connection) == request) {
                    return connection;
                }
            }
        }

        return null;
    }

    private void setRequestForStream(StoreRequest request, URLStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void removeRequestForStream(URLStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    private StoreRequest getRequestForStream(URLStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    /**
     * Reverse lookup by value, like getConnectionForRequest, restricted to stream keys.
     */
    private URLStream getStreamForRequest(StoreRequest request) {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                if (!(key instanceof URLStream)) {
                    continue;
                }

                URLStream stream = (URLStream) key;
                if (mRequests.get(stream) == request) {
                    return stream;
                }
            }
        }

        return null;
    }

    private URLStream getFtpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset) {
        // The offset goes straight into the FTP stream, and no header is involved.
        return new FtpStream(fileURL, fileOffset);
    }

    /**
     * Credentials in the URL's user info ("user:password") become a Basic Authorization header.
     */
    private URLStream getHttpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset) {
        HttpStream httpStream = new HttpStream(fileURL);

        String userInfo = fileURL.getUserInfo();
        if (userInfo != null) {
            // getBytes() encodes with the platform default charset.
            byte[] bytes = userInfo.getBytes();
            // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
            byte[] encodedBytes = Base64.encode(bytes, Base64.NO_WRAP);
            String encodedUserInfo = new String(encodedBytes);
            httpStream.setHeaderField("Authorization", "Basic " + encodedUserInfo);
        }

        // The Range header asks for everything from the offset on. An offset of 2048 gives
        // "bytes=2048-", and an offset of 0 gives "bytes=0-", the whole file.
        String value = String.format("bytes=%d-", fileOffset);
        httpStream.setHeaderField("Range", value);

        // The stream is returned unopened. connectionDidFinishLoading then sets its delegate,
        // schedules it and opens it.
        return httpStream;
    }

    /**
     * Runs on the main thread, posted from the connection callbacks. Each branch parses
     * getDataDict(), updates the catalog or builds the result objects, notifies the delegate, and
     * then runs the request's handler with the result.
     */
    private void didFinishToRequest(StoreRequest request) {
        // Each branch reads only its own type's response shape. A type with no branch here
        // finishes without any callback.
        if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            String name = bannerRequest.getName();
            StoreCatalog catalog = bannerRequest.getCatalog();
            String category = bannerRequest.getCategory();

            // Expected shape: {"banners": {<name>: [...]}}. Only the array under this banner's
            // name is used.
            HashMap<String, Object> bannersDict = BKHashMap.getDictionaryForKey(bannerRequest.getDataDict(), "banners");
            if (bannersDict != null) {
                ArrayList<Object> bannersData = BKHashMap.getArrayForKey(bannersDict, name);
                if (bannersData != null) {
                    // The stored banner is reset before new data is applied, so the response
                    // replaces it. Nothing changes when the response lacks this banner, but the
                    // delegate and handler are still called.
                    if (category != null) {
                        catalog.resetCategorizedBannerOfName(name, category);
                        catalog.updateCategorizedBannerOfNameWithData(name, category, bannersData);
                    } else {
                        catalog.resetBannerOfName(name);
                        catalog.updateBannerOfNameWithData(name, bannersData);
                    }
                }
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateBannerOfName(this, catalog, name);
            }

            // The banner handler receives null. Callers read the updated catalog instead.
            bannerRequest.getHandler().run(null);
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            String name = showcaseRequest.getName();
            StoreCatalog catalog = showcaseRequest.getCatalog();
            String category = showcaseRequest.getCategory();
            Range range = showcaseRequest.getRange();

            // Expected shape: {"showcases": {<name>: [...]}}.
            HashMap<String, Object> showcasesDict = BKHashMap.getDictionaryForKey(showcaseRequest.getDataDict(), "showcases");
            if (showcasesDict != null) {
                ArrayList<Object> showcasesData = BKHashMap.getArrayForKey(showcasesDict, name);
                if (showcasesData != null) {
                    if (category != null) {
                        // Range location 0 marks the first page, which clears the stored showcase
                        // before filling it. Later pages append. For example, a range starting at
                        // 0 resets, while one starting at 20 adds to the first twenty entries.
                        if (range.location == 0) {
                            catalog.resetCategorizedShowcaseOfName(name, category);
                        }
                        catalog.updateCategorizedShowcaseOfNameWithData(name, category, showcasesData);
                    } else {
                        if (range.location == 0) {
                            catalog.resetShowcaseOfName(name);
                        }
                        catalog.updateShowcaseOfNameWithData(name, showcasesData);
                    }
                }
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateShowcaseOfName(this, catalog, name);
            }

            showcaseRequest.getHandler().run(null);
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest collectionRequest = (StoreCollectionRequest)request;
            String name = collectionRequest.getName();
            StoreCatalog catalog = collectionRequest.getCatalog();
            String category = collectionRequest.getCategory();
            Range range = collectionRequest.getRange();

            HashMap<String, Object> collectionsDict = BKHashMap.getDictionaryForKey(collectionRequest.getDataDict(), "showcases");
            if (collectionsDict != null) {
                ArrayList<Object> collectionsData = BKHashMap.getArrayForKey(collectionsDict, name);
                if (collectionsData != null) {
                    if (category != null) {
                        if (range.location == 0) {
                            catalog.resetCategorizedCollectionOfName(name, category);
                        }
                        catalog.updateCategorizedCollectionOfNameWithData(name, category, collectionsData);
                    } else {
                        if (range.location == 0) {
                            catalog.resetCollectionOfName(name);
                        }
                        catalog.updateCollectionOfNameWithData(name, collectionsData);
                    }
                }
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateCollectionOfName(this, catalog, name);
            }

            // The collection handler receives null, like the showcase handler.
            collectionRequest.getHandler().run(null);
        } else if (request instanceof StoreDisplayUnitRequest) {
            StoreDisplayUnitRequest dataRequest = (StoreDisplayUnitRequest)request;
            String identifier = dataRequest.getIdentifier();

            // The unit's data comes under its identifier. Without it the handler gets null, and the
            // caller keeps the unit it has.
            HashMap<String, Object> displayUnitDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), identifier);
            DisplayUnit displayUnit = null;
            if (displayUnitDict != null) {
                // The unit type is fixed as "showcase", and the unit records the catalog's
                // identifier.
                displayUnit = new DisplayUnit(identifier, "showcase", dataRequest.getCatalog().getIdentifier(), displayUnitDict);
            }
            dataRequest.getHandler().run(displayUnit);
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest dataRequest = (StoreProductDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"products": {<identifier>: {...}}}, with optional "stores",
            // "free-of-charge" and "items" entries.
            HashMap<String, Object> productsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "products");
            HashMap<String, Object> productDict = BKHashMap.getDictionaryForKey(productsDict, identifier);
            ArrayList<String> stores = BKHashMap.getArrayForKey(productDict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(productDict, "free-of-charge");
            ArrayList<String> itemIdentifiers = BKHashMap.getArrayForKey(productDict, "items");
            // A product with no stores listed gets exactly one store. That store is "jalsavo" when
            // the product is free of charge, otherwise the default store given to the constructor.
            if (stores == null || stores.size() == 0) {
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }
            // The product keeps its whole dictionary along with the parsed fields.
            StoreProduct storeProduct = new StoreProduct(identifier, stores, freeOfCharge, itemIdentifiers, productDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveProductForIdentifier(this, storeProduct, identifier);
            }
            dataRequest.getHandler().run(storeProduct);
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest dataRequest = (StoreProductListRequest)request;
            ArrayList<String> identifiers = dataRequest.getIdentifiers();

            HashMap<String, Object> productsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "products");
            ArrayList<StoreProduct> storeProducts = new ArrayList<StoreProduct>();
            // The loop follows the requested identifiers, not the response keys.
            for (String identifier : identifiers) {
                HashMap<String, Object> productDict = BKHashMap.getDictionaryForKey(productsDict, identifier);
                // Identifiers missing from the response are skipped, so the list can be shorter
                // than the request. Order follows the requested identifiers.
                if (productDict != null) {
                    ArrayList<String> stores = BKHashMap.getArrayForKey(productDict, "stores");
                    boolean freeOfCharge = BKHashMap.getBoolForKey(productDict, "free-of-charge");
                    ArrayList<String> itemIdentifiers = BKHashMap.getArrayForKey(productDict, "items");
                    if (stores == null || stores.size() == 0) {
                        stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
                    }
                    StoreProduct storeProduct = new StoreProduct(identifier, stores, freeOfCharge, itemIdentifiers, productDict);
                    storeProducts.add(storeProduct);
                }
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveProductListForIdentifiers(this, storeProducts, identifiers);
            }
            dataRequest.getHandler().run(storeProducts);
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest dataRequest = (StoreSeriesDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"series": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> seriesDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "series");
            HashMap<String, Object> seriesItemDict = BKHashMap.getDictionaryForKey(seriesDict, identifier);
            String title = BKHashMap.getStringForKey(seriesItemDict, "title");
            StoreSeries storeSeries = new StoreSeries(identifier, title, seriesItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveSeriesForIdentifier(this, storeSeries, identifier);
            }
            dataRequest.getHandler().run(storeSeries);
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest dataRequest = (StoreSeriesListRequest)request;
            ArrayList<String> identifiers = dataRequest.getIdentifiers();

            HashMap<String, Object> seriesDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "series");
            ArrayList<StoreSeries> storeSeries = new ArrayList<StoreSeries>();
            // Entries follow the requested identifiers in order. Identifiers absent from the
            // response are not filtered out here.
            for (String identifier : identifiers) {
                HashMap<String, Object> seriesItemDict = BKHashMap.getDictionaryForKey(seriesDict, identifier);
                String title = BKHashMap.getStringForKey(seriesItemDict, "title");
                StoreSeries storeSeriesItem = new StoreSeries(identifier, title, seriesItemDict);
                storeSeries.add(storeSeriesItem);
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveSeriesListForIdentifiers(this, storeSeries, identifiers);
            }
            dataRequest.getHandler().run(storeSeries);
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest dataRequest = (StoreItemDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"items": {<identifier>: {"title": ..., "series": [...]}}}.
            HashMap<String, Object> itemsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "items");
            HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(itemsDict, identifier);
            String title = BKHashMap.getStringForKey(itemDict, "title");
            ArrayList<String> seriesIdentifiers = BKHashMap.getArrayForKey(itemDict, "series");
            StoreItem storeItem = new StoreItem(identifier, title, seriesIdentifiers, itemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemForIdentifier(this, storeItem, identifier);
            }
            dataRequest.getHandler().run(storeItem);
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest dataRequest = (StoreItemListRequest)request;
            ArrayList<String> identifiers = dataRequest.getIdentifiers();

            HashMap<String, Object> itemsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "items");
            ArrayList<StoreItem> storeItems = new ArrayList<StoreItem>();
            for (String identifier : identifiers) {
                HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(itemsDict, identifier);
                String title = BKHashMap.getStringForKey(itemDict, "title");
                ArrayList<String> seriesIdentifiers = BKHashMap.getArrayForKey(itemDict, "series");
                StoreItem storeItem = new StoreItem(identifier, title, seriesIdentifiers, itemDict);
                storeItems.add(storeItem);
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemListForIdentifiers(this, storeItems, identifiers);
            }
            dataRequest.getHandler().run(storeItems);
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest dataRequest = (StoreItemQueryRequest)request;

            // A missing "items" key gives an empty list, and the delegate and handler still run.
            HashMap<String, Object> itemsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "items");
            ArrayList<StoreItem> storeItems = new ArrayList<StoreItem>();
            if (itemsDict != null) {
                // Items come from the keys of the response map, so their order is not defined.
                ArrayList<String> identifiers = new ArrayList<String>(itemsDict.keySet());
                for (String identifier : identifiers) {
                    HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(itemsDict, identifier);
                    String title = BKHashMap.getStringForKey(itemDict, "title");
                    ArrayList<String> seriesIdentifiers = BKHashMap.getArrayForKey(itemDict, "series");
                    StoreItem storeItem = new StoreItem(identifier, title, seriesIdentifiers, itemDict);
                    storeItems.add(storeItem);
                }
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemListForProductIdentifier(this, storeItems, dataRequest.getProductIdentifier());
            }
            dataRequest.getHandler().run(storeItems);
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest dataRequest = (StoreMembershipDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"memberships": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> membershipsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "memberships");
            HashMap<String, Object> membershipDict = BKHashMap.getDictionaryForKey(membershipsDict, identifier);
            String title = BKHashMap.getStringForKey(membershipDict, "title");
            StoreMembership storeMembership = new StoreMembership(identifier, title, membershipDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveMembershipForIdentifier(this, storeMembership, identifier);
            }
            dataRequest.getHandler().run(storeMembership);
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest dataRequest = (StoreMembershipListRequest)request;

            HashMap<String, Object> membershipsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "memberships");
            ArrayList<String> identifiers = dataRequest.getIdentifiers();
            ArrayList<StoreMembership> storeMemberships = new ArrayList<StoreMembership>();
            for (String identifier : identifiers) {
                HashMap<String, Object> membershipDict = BKHashMap.getDictionaryForKey(membershipsDict, identifier);
                String title = BKHashMap.getStringForKey(membershipDict, "title");
                StoreMembership storeMembership = new StoreMembership(identifier, title, membershipDict);
                storeMemberships.add(storeMembership);
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveMembershipListForIdentifiers(this, storeMemberships, identifiers);
            }
            dataRequest.getHandler().run(storeMemberships);
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest dataRequest = (StorePointsDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"points": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> pointsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "points");
            HashMap<String, Object> pointsItemDict = BKHashMap.getDictionaryForKey(pointsDict, identifier);
            String title = BKHashMap.getStringForKey(pointsItemDict, "title");
            StorePoints storePoints = new StorePoints(identifier, title, pointsItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePointsForIdentifier(this, storePoints, identifier);
            }
            dataRequest.getHandler().run(storePoints);
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest dataRequest = (StorePointsListRequest)request;

            HashMap<String, Object> pointsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "points");
            ArrayList<String> identifiers = dataRequest.getIdentifiers();
            ArrayList<StorePoints> storePointsList = new ArrayList<StorePoints>();
            for (String identifier : identifiers) {
                HashMap<String, Object> pointsItemDict = BKHashMap.getDictionaryForKey(pointsDict, identifier);
                String title = BKHashMap.getStringForKey(pointsItemDict, "title");
                StorePoints storePoints = new StorePoints(identifier, title, pointsItemDict);
                storePointsList.add(storePoints);
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePointsListForIdentifiers(this, storePointsList, identifiers);
            }
            dataRequest.getHandler().run(storePointsList);
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest dataRequest = (StoreEventDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"events": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> eventsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "events");
            HashMap<String, Object> eventsItemDict = BKHashMap.getDictionaryForKey(eventsDict, identifier);
            String title = BKHashMap.getStringForKey(eventsItemDict, "title");
            StoreEvent storeEvent = new StoreEvent(identifier, title, eventsItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveEventForIdentifier(this, storeEvent, identifier);
            }
            dataRequest.getHandler().run(storeEvent);
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest dataRequest = (StoreAppDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"apps": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> appsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "apps");
            HashMap<String, Object> appsItemDict = BKHashMap.getDictionaryForKey(appsDict, identifier);
            String title = BKHashMap.getStringForKey(appsItemDict, "title");
            StoreApp storeApp = new StoreApp(identifier, title, appsItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAppForIdentifier(this, storeApp, identifier);
            }
            dataRequest.getHandler().run(storeApp);
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest dataRequest = (StoreAppListRequest)request;

            HashMap<String, Object> appsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "apps");
            ArrayList<String> identifiers = dataRequest.getIdentifiers();
            ArrayList<StoreApp> storeApps = new ArrayList<StoreApp>();
            for (String identifier : identifiers) {
                HashMap<String, Object> appsItemDict = BKHashMap.getDictionaryForKey(appsDict, identifier);
                String title = BKHashMap.getStringForKey(appsItemDict, "title");
                StoreApp storeApp = new StoreApp(identifier, title, appsItemDict);
                storeApps.add(storeApp);
            }

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAppListForIdentifiers(this, storeApps, identifiers);
            }
            dataRequest.getHandler().run(storeApps);
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest dataRequest = (StoreAdDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"ads": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> adsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "ads");
            HashMap<String, Object> adsItemDict = BKHashMap.getDictionaryForKey(adsDict, identifier);
            String title = BKHashMap.getStringForKey(adsItemDict, "title");
            StoreAd storeAd = new StoreAd(identifier, title, adsItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAdForIdentifier(this, storeAd, identifier);
            }
            dataRequest.getHandler().run(storeAd);
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest dataRequest = (StoreNotificationDataRequest)request;
            String identifier = dataRequest.getIdentifier();

            // Expected shape: {"notifications": {<identifier>: {"title": ...}}}.
            HashMap<String, Object> notificationsDict = BKHashMap.getDictionaryForKey(dataRequest.getDataDict(), "notifications");
            HashMap<String, Object> notificationsItemDict = BKHashMap.getDictionaryForKey(notificationsDict, identifier);
            String title = BKHashMap.getStringForKey(notificationsItemDict, "title");
            StoreNotification storeNotification = new StoreNotification(identifier, title, notificationsItemDict);

            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveNotificationForIdentifier(this, storeNotification, identifier);
            }
            dataRequest.getHandler().run(storeNotification);
        } else if (request instanceof StoreEventRequest) {
            // Event submissions run no handler. Only the delegate hears the result.
            StoreEventRequest dataRequest = (StoreEventRequest)request;
            // Only the "submit" action is handled. A token is created only for a non-empty "token"
            // value; otherwise the delegate receives null.
            if (dataRequest.getAction().equals("submit")) {
                StoreToken token = null;

                String tokenCode = BKHashMap.getStringForKey(dataRequest.getDataDict(), "token");
                if (tokenCode != null && tokenCode.length() > 0) {
                    // The token records the type "event" and the event it came from.
                    token = new StoreToken(tokenCode, "event", dataRequest.getEvent());
                }

                if (mDelegate != null) {
                    mDelegate.storeAgentDidSubmitEvent(this, dataRequest.getEvent(), token);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest dataRequest = (GenericDataRequest)request;
            if (mDelegate != null) {
                // The parsed dictionary is passed through as received.
                mDelegate.storeAgentDidSubmitDataToURL(this, dataRequest.getPostData(), dataRequest.getURL(), dataRequest.getDataDict());
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest dataRequest = (StoreDeviceTokenRequest)request;
            // The action string must match the one set in registerDeviceToken or
            // unregisterDeviceToken. Any other action notifies no one.
            if (dataRequest.getAction().equals("register")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidRegisterDeviceToken(this, dataRequest.getDeviceToken());
                }
            } else if (dataRequest.getAction().equals("unregister")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidUnregisterDeviceToken(this, dataRequest.getDeviceToken());
                }
            }
        } else if (request instanceof StoreRepairRequest) {
            StoreRepairRequest dataRequest = (StoreRepairRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidRepairDeviceForOldIdentifier(this, dataRequest.getOldDevice());
            }
        }
    }

    /**
     * Failures reach only the delegate. The request's completion handler is not run on this path.
     */
    private void didFailToRequestWithError(StoreRequest request, int error) {
        // File branches are here because file requests also fail through this method, from non-200
        // responses and from connection failures.
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadItemWithError(this, itemRequest.getItem(), error);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalogRequest.getCatalog(), error);
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadFileWithError(this, fileRequest.getFile(), error);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, imageRequest.getCatalog(), imageRequest.getName(), error);
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, iconRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, coverRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateBannerOfNameWithError(this, bannerRequest.getCatalog(), bannerRequest.getName(), error);
            }
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateShowcaseOfNameWithError(this, showcaseRequest.getCatalog(), showcaseRequest.getName(), error);
            }
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest collectionRequest = (StoreCollectionRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateCollectionOfNameWithError(this, collectionRequest.getCatalog(), collectionRequest.getName(), error);
            }
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest dataRequest = (StoreProductDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveProductForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest dataRequest = (StoreProductListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveProductListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest dataRequest = (StoreSeriesDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveSeriesForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest dataRequest = (StoreSeriesListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest dataRequest = (StoreItemDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest dataRequest = (StoreItemListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest dataRequest = (StoreItemQueryRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemListForProductIdentifierWithError(this, dataRequest.getProductIdentifier(), error);
            }
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest dataRequest = (StoreMembershipDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveMembershipForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest dataRequest = (StoreMembershipListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest dataRequest = (StorePointsDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceivePointsForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest dataRequest = (StorePointsListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceivePointsListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest dataRequest = (StoreEventDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveEventForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest dataRequest = (StoreAppDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAppForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest dataRequest = (StoreAppListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAppListForIdentifiersWithError(this, dataRequest.getIdentifiers(), error);
            }
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest dataRequest = (StoreAdDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAdForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest dataRequest = (StoreNotificationDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveNotificationForIdentifierWithError(this, dataRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreEventRequest) {
            StoreEventRequest dataRequest = (StoreEventRequest)request;
            // Only the "submit" action is reported, matching the success path.
            if (dataRequest.getAction().equals("submit")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToSubmitEventWithError(this, dataRequest.getEvent(), error);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest dataRequest = (GenericDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToSubmitDataToURL(this, dataRequest.getPostData(), dataRequest.getURL(), error);
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest dataRequest = (StoreDeviceTokenRequest)request;
            // The same action split as on success.
            if (dataRequest.getAction().equals("register")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToRegisterDeviceTokenWithError(this, dataRequest.getDeviceToken(), error);
                }
            } else if (dataRequest.getAction().equals("unregister")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToUnregisterDeviceTokenWithError(this, dataRequest.getDeviceToken(), error);
                }
            }
        } else if (request instanceof StoreRepairRequest) {
            StoreRepairRequest dataRequest = (StoreRepairRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToRepairDeviceForOldIdentifierWithError(this, dataRequest.getOldDevice(), error);
            }
        }
    }

	/**
	 * Only item, catalog and generic file downloads report start and progress. Image, icon and
	 * cover downloads report only finish or failure.
	 */
	private void willStartDownloadForRequest(StoreRequest request) {
        // getFileSize was set in connectionDidReceiveResponse, or, for an HTTP remote stream, from
        // that stream's Content-Length header.
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadItem(this, itemRequest.getItem(), itemRequest.getFileSize());
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadCatalog(this, catalogRequest.getCatalog(), catalogRequest.getFileSize());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadFile(this, fileRequest.getFile(), fileRequest.getFileSize());
            }
        }
	}

	private void didReceiveDataForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                // receivedSize also counts the bytes that were already in the temp file when a
                // download resumed.
                mDelegate.storeAgentDidReceivePortionOfItem(this, itemRequest.getItem(), itemRequest.getReceivedSize());
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePortionOfCatalog(this, catalogRequest.getCatalog(), catalogRequest.getReceivedSize());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePortionOfFile(this, fileRequest.getFile(), fileRequest.getReceivedSize());
            }
        }
	}

	/**
	 * Image, icon and cover files are registered with the catalog's image registry by their last
	 * path component, for example "abc_icon.png", after the file has been moved into place.
	 */
	private void didFinishDownloadForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFinishDownloadItem(this, itemRequest.getItem());
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFinishDownloadCatalog(this, catalogRequest.getCatalog());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                // getPath() is the destination the temp file was moved to.
                mDelegate.storeAgentDidFinishDownloadFile(this, fileRequest.getFile(), fileRequest.getPath());
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;

            // The registry is taken from the catalog the download was started with.
            PapyrusImageRegistry imageRegistry = imageRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(BKString.getLastPathComponent(imageRequest.getPath()));

            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadImageForName(this, imageRequest.getCatalog(), imageRequest.getName());
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;

            PapyrusImageRegistry imageRegistry = iconRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(BKString.getLastPathComponent(iconRequest.getPath()));

            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadAppIconForIdentifier(this, iconRequest.getIdentifier());
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;

            PapyrusImageRegistry imageRegistry = coverRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(BKString.getLastPathComponent(coverRequest.getPath()));

            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadCoverImageForIdentifier(this, coverRequest.getIdentifier());
            }
        }
	}

	/**
	 * Used by the remote stream path, and it covers only file downloads. It mirrors the file
	 * branches of didFailToRequestWithError.
	 */
	private void didFailToDownloadForRequestWithError(StoreRequest request, int error) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadItemWithError(this, itemRequest.getItem(), error);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalogRequest.getCatalog(), error);
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadFileWithError(this, fileRequest.getFile(), error);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, imageRequest.getCatalog(), imageRequest.getName(), error);
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, iconRequest.getIdentifier(), error);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, coverRequest.getIdentifier(), error);
            }
        }
	}

    //------------------------------
    // Event handlers
    //------------------------------

    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        // Runs on the operation thread whose run loop the connection was scheduled on.
        final StoreRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("StoreAgent", String.format("statusCode: %d", statusCode));
            Log.d("StoreAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200 fails the request with that status code as the error. The
        // operation then ends: the mapping is removed and the run loop stopped.
        if (statusCode != 200) {
            if (request != null) {
                // Only file requests hold an open handle to close. The temp file itself stays on
                // disk.
                if (request instanceof StoreFileRequest) {
                    try {
                        ((StoreFileRequest) request).getFileStream().close();
                    } catch (Exception e) {
                    }
                }
                // The failure is posted to the main thread, while unmapping and stopping happen at
                // once on this thread. The delegate may therefore run after the request is already
                // gone from mRequests.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(request, statusCode);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
            return;
        }

        // For file requests, the Content-Transfer-Type header decides the mode. In a remote
        // transfer the body is a URL to fetch. Otherwise the body is the file data itself.
        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;

            HashMap<String, String> headers = response.getAllHeaderFields();
            // Set on every file response, so isRemoteTransfer reflects this response for the rest
            // of the request.
            fileRequest.setTransferType(headers.get("Content-Transfer-Type"));

            if (fileRequest.isRemoteTransfer()) {
                // In remote mode the size comes from Remote-Content-Length. The start callback
                // waits until the stream delivers its first bytes.
                String value = headers.get("Remote-Content-Length");
                // For example, a header of "5242880" gives a file size of 5,242,880.
                fileRequest.setFileSize(BKString.getLongValue(value));
            } else {
                // A missing Content-Length counts as 0, so the reported size is then just the
                // bytes already on disk.
                long contentLength = 0;
                String contentLengthValue = headers.get("Content-Length");
                if (contentLengthValue != null) {
                    contentLength = BKString.getLongValue(contentLengthValue);
                }
                // Content-Length counts only the bytes still to come, so the bytes already in the
                // temp file are added to give the full size. For example, 3,000,000 remaining plus
                // 1,000,000 on disk gives 4,000,000, and progress is reported against that total.
                fileRequest.setFileSize(contentLength + fileRequest.getReceivedSize());

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        willStartDownloadForRequest(fileRequest);
                    }
                });
            }

            String contentDispValue = headers.get("Content-Disposition");
            if (contentDispValue != null) {
                // The filename is everything after "filename=" in an attachment disposition. For
                // example, "attachment; filename=book.zip" gives "book.zip". The stored filename
                // is left unchanged when the header or the pattern is absent.
                String filename = BKString.searchStringWithPattern(contentDispValue, "attachment;[ \\t]*filename=(.+)", 1);
                if (filename != null) {
                    // The filename from the header is stored on the request. The file is still
                    // saved at the path the caller chose.
                    fileRequest.setFilename(filename);
                }
            }
        }
    }

    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int length) {
        // Called once per chunk on the operation thread.
        StoreRequest request = getRequestForConnection(connection);

        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;

            if (fileRequest.isRemoteTransfer()) {
                // In remote mode the body is the URL text, gathered byte by byte. Nothing is
                // written to the file and no progress is posted.
                ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
                for (int i = 0; i < length; i++) {
                    remoteURL.add(data[i]);
                }
            } else {
                try {
                    // Chunks go to the temp file in arrival order, and receivedSize grows by
                    // exactly length.
                    fileRequest.getFileStream().write(data, 0, length);
                    fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
                } catch (Exception e) {
                    // A write failure cancels the connection and runs the normal failure path
                    // directly on this thread. That path closes the file, posts
                    // BaseKit.NetworkError, unmaps the request and stops the loop.
                    connection.cancel();
                    connectionDidFailWithError(connection, BaseKit.NetworkError);
                    return;
                }

                // One main-thread post per chunk. The delegate reads receivedSize when the post
                // runs, so the value can already include later chunks.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didReceiveDataForRequest(fileRequest);
                    }
                });
            }
        } else if (request instanceof StoreDataRequest) {
            final StoreDataRequest dataRequest = (StoreDataRequest) request;

            // Data request bodies are only buffered here. They are parsed once, in
            // connectionDidFinishLoading.
            if (length > 0) {
                // Empty chunks are skipped.
                dataRequest.appendData(data, length);
            }
        }
    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        StoreRequest request = getRequestForConnection(connection);

        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;
            if (fileRequest.isRemoteTransfer()) {
                // The body bytes collected in connectionDidReceiveData become the URL to fetch.
                // The stream is given the number of bytes already received as its starting offset.
                String strURL = BKString.getStringWithByteArray(fileRequest.getRemoteURL());
                // The collected text is parsed into a Uri, and its scheme picks the stream type.
                Uri url = URLUtils.getURLWithString(strURL);

                URLStream stream = null;
                if (url.getScheme().equals("http") || url.getScheme().equals("https")) {
                    // receivedSize is still the temp file's starting size, because remote mode
                    // writes nothing during the connection phase. The stream therefore resumes
                    // from the same point as the offset sent to the server.
                    stream = getHttpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                } else if (url.getScheme().equals("ftp")) {
                    stream = getFtpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }

                // The stream is scheduled on the run loop that served the connection. The
                // operation thread keeps running, and the stream's events arrive on that thread.
                // The run loop is deliberately not stopped on this path.
                stream.setDelegate(this);
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();

                // The stream mapping is added before the connection mapping is removed. During the
                // hand-over, lookups such as isDownloadingItem and the cancel methods therefore
                // still find the request.
                setRequestForStream(fileRequest, stream);
                removeRequestForConnection(connection);
            } else {
                // The temp file is closed before it is moved so that every written byte is in it.
                // It is moved before the finish callback is posted so the delegate finds the
                // complete file at getPath().
                boolean moved = true;
                try {
                    fileRequest.getFileStream().close();
                    // A move that returns false, or any exception from closing or moving, counts
                    // as failure.
                    moved = BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
                } catch (Exception e) {
                    moved = false;
                }
                final boolean finished = moved;

                // Success or failure is decided here on the operation thread. The main thread only
                // reports the outcome.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) {
                            didFinishDownloadForRequest(fileRequest);
                        } else {
                            didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
                        }
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(fileRequest);
            }
        } else if (request instanceof StoreDataRequest) {
            final StoreDataRequest dataRequest = (StoreDataRequest) request;

            // buildData() turns the buffered body into getDataDict(). When it returns false, the
            // request fails with 501 and never reaches didFinishToRequest.
            boolean built = dataRequest.buildData();
            if (!built) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(dataRequest, 501);
                    }
                });

                // Both outcomes unmap the connection and stop the loop. Only the posted callback
                // differs.
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishToRequest(dataRequest);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else if (request != null) {
            // A request that is neither a file request nor a data request goes straight to
            // didFinishToRequest.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(URLConnection connection, int statusCode) {
        // A request that is already unmapped, for example after a cancel, is null here, and the
        // method then does nothing.
        StoreRequest request = getRequestForConnection(connection);

        // A connection failure closes the temp file but leaves it on disk, unlike the cancel
        // methods. A later downloadItem or downloadCatalog to the same path therefore resumes from
        // its size.
        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;

            try {
                fileRequest.getFileStream().close();
            } catch (Exception e) {
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Every connection failure reaches the delegate as -1001, whatever statusCode
                    // this method received.
                    didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(fileRequest);
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, BaseKit.NetworkError);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    // URLStream.Delegate Methods
    @Override
    public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event eventCode) {
        // The cast holds because setRequestForStream is only ever called with a StoreFileRequest.
        StoreFileRequest request = (StoreFileRequest)getRequestForStream(stream);
        // Found through the map, so this is the mapped stream for the request, the one the cleanup
        // below detaches and closes.
        final URLStream remoteStream = getStreamForRequest(request);

        // Event codes other than these three are ignored.
        if (eventCode == URLStream.Event.HasBytesAvailable) {
            final StoreFileRequest fileRequest = request;

            // The start callback fires once per download, on the first readable event, guarded by
            // the downloadStarted flag. For HTTP the file size is first replaced by the stream's
            // Content-Length header when present.
            if (! fileRequest.isDownloadStarted()) {
                if (stream instanceof HttpStream) {
                    HttpStream httpStream = (HttpStream)stream;
                    String strContentLength = httpStream.getHeaderField("Content-Length");
                    if (strContentLength != null) {
                        // The stream's header replaces the Remote-Content-Length value set during
                        // the connection phase.
                        fileRequest.setFileSize(Integer.parseInt(strContentLength));
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        willStartDownloadForRequest(fileRequest);
                    }
                });

                // Set after the post. Stream events come one at a time on this run loop, so the
                // start callback is posted once.
                fileRequest.setDownloadStarted(true);
            }

            // Each readable event reads at most 1024 * 32 = 32768 bytes. A read of zero bytes
            // changes nothing and waits for the next event.
            final byte[] buffer = new byte[1024 * 32];
            // One read per event. Bytes beyond 32768 wait for the next readable event.
            final int bytesRead = stream.readData(buffer, buffer.length);

            // A negative count is a read failure. It gets the same cleanup as ErrorOccurred:
            // detach and close the stream, close the temp file (kept on disk), post -1001, drop
            // the mapping, stop the run loop.
            if (bytesRead < 0) {
                remoteStream.removeFromRunLoop(request.getRunLoop());
                remoteStream.close();

                try {
                    fileRequest.getFileStream().close();
                } catch (Exception e) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
                    }
                });

                removeRequestForStream(remoteStream);
                stopRunLoopForRequest(fileRequest);
            } else if (bytesRead > 0) {
                // Bytes are appended to the temp file in arrival order, and receivedSize grows by
                // exactly the bytes read. Progress is posted to the main thread after each chunk.
                try {
                    fileRequest.getFileStream().write(buffer, 0, bytesRead);
                    fileRequest.setReceivedSize(fileRequest.getReceivedSize() + bytesRead);
                } catch (Exception e) {
                    // A failed write ends the transfer like a stream error.
                    streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                    return;
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didReceiveDataForRequest(fileRequest);
                    }
                });
            }
        } else if (eventCode == URLStream.Event.ErrorOccurred) {
            final StoreFileRequest fileRequest = request;

            // The same cleanup order as a failed read: detach, close the stream, close the file,
            // post the failure, unmap, stop.
            remoteStream.removeFromRunLoop(request.getRunLoop());
            remoteStream.close();

            try {
                fileRequest.getFileStream().close();
            } catch (Exception e) {
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
                }
            });

            removeRequestForStream(remoteStream);
            stopRunLoopForRequest(fileRequest);
        } else if (eventCode == URLStream.Event.EndEncountered) {
            final StoreFileRequest fileRequest = request;

            remoteStream.removeFromRunLoop(request.getRunLoop());
            remoteStream.close();

            boolean moved = true;
            try {
                fileRequest.getFileStream().close();
                // Closed before moving, as on the direct path, so the destination holds every
                // written byte.
                moved = BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
            } catch (Exception e) {
                moved = false;
            }
            final boolean finished = moved;

            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (finished) {
                        didFinishDownloadForRequest(fileRequest);
                    } else {
                        didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
                    }
                }
            });

            // Stopping the loop here ends the operation that began in sendRequest and frees its
            // queue slot.
            removeRequestForStream(remoteStream);
            stopRunLoopForRequest(fileRequest);
        }
    }

    //------------------------------
    // PaymentAgent.Delegate
    //------------------------------

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, final ArrayList<PaymentProduct> products, final ArrayList<String> invalidIdentifiers) {
        // One identifier from the answer is enough to find the pending request, since the agent
        // answers for the batch that was sent to it.
        String identifier;

        if (products.size() > 0) {
            identifier = products.get(0).getIdentifier();
        } else {
            identifier = invalidIdentifiers.get(0);
        }

        // The first pending request that sent this identifier to this store is chosen. With two
        // overlapping requests for the same store, the older one receives this answer.
        final StoreProductsRequest request = getProductsRequestContainsIdentifierForStore(identifier, paymentAgent.getStore());
        // Each returned payment product is attached to its StoreProduct under this agent's store
        // name. A product sold in several stores gets one payment product per store.
        for (PaymentProduct paymentProduct : products) {
            StoreProduct storeProduct = request.getProducts().get(paymentProduct.getIdentifier());
            storeProduct.setPaymentProduct(paymentProduct, paymentAgent.getStore());

            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", "############################################################");
                Log.d("StoreAgent", "## Product\t\t: " + storeProduct);
                Log.d("StoreAgent", String.format("## identifier\t: %s", paymentProduct.getIdentifier()));
                Log.d("StoreAgent", String.format("## Price\t\t\t: %s", paymentProduct.getPriceForPoints(null)));
                Log.d("StoreAgent", String.format("## Title\t\t\t: %s", paymentProduct.getTitle()));
                Log.d("StoreAgent", String.format("## Type\t\t\t: %s", paymentProduct.getType()));
                Log.d("StoreAgent", String.format("## Store\t\t\t: %s", paymentAgent.getStore()));
                Log.d("StoreAgent", String.format("## Description\t: %s", paymentProduct.getDescription()));
                Log.d("StoreAgent", "############################################################");
            }
        }

        // Invalid identifiers get the invalid placeholder product. Every product queried for this
        // store then still has a payment product set for it.
        for (String invalidIdentifier : invalidIdentifiers) {
            StoreProduct storeProduct = request.getProducts().get(invalidIdentifier);
            PaymentProduct paymentProduct = PaymentProduct.getInvalidProduct();
            storeProduct.setPaymentProduct(paymentProduct, paymentAgent.getStore());

            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", String.format("Invalid Identifier: %s", invalidIdentifier));
            }
        }

        // The store is marked as answered. Only when every queried store has answered is the
        // delegate told, exactly once, and the request dropped. For example, if product A is sold
        // in stores S1 and S2 and product B only in S1, an answer from S1 alone notifies nothing.
        request.removeIdentifierForStore(paymentAgent.getStore());
        if (! request.hasRemainingStores()) {
            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateProductsForPayment(this, request.getProducts());
            }

            synchronized (mProductsRequests) {
                mProductsRequests.remove(request);
            }
        }
    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(final PaymentAgent paymentAgent, final ArrayList<String> identifiers, int error) {
        // The failed batch is asked again after a fixed delay of 10 * 1000. Each further failure
        // schedules another retry, and the pending products request keeps waiting on this store
        // meanwhile.
        BaseKit.performBlockAfterDelay(10 * 1000, new Runnable() {
            @Override
            public void run() {
                paymentAgent.queryProductsForIdentifiers(identifiers);
            }
        });
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String identifier, StorePoints storePoints, ArrayList<PaymentInvoice> invoices) {
        // The entry is removed whatever the outcome, so each recorded purchase maps back at most
        // once.
        StoreProduct product = mPurchasingProducts.get(identifier);
        mPurchasingProducts.remove(identifier);
        if (mDelegate != null) {
            mDelegate.storeAgentDidPurchaseProduct(this, product, storePoints, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String identifier, StorePoints storePoints, int error) {
        StoreProduct product = mPurchasingProducts.get(identifier);
        mPurchasingProducts.remove(identifier);
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToPurchaseProductWithError(this, product, storePoints, error);
        }
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints storePoints, ArrayList<PaymentInvoice> invoices) {
        ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
        for (String identifier : identifiers) {
            StoreProduct product = mPurchasingProducts.get(identifier);
            // An identifier with no record adds null, which keeps positions aligned with the
            // identifiers.
            products.add(product);
            mPurchasingProducts.remove(identifier);
        }
        if (mDelegate != null) {
            mDelegate.storeAgentDidPurchaseProductList(this, products, storePoints, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints storePoints, int error) {
        ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
        for (String identifier : identifiers) {
            StoreProduct product = mPurchasingProducts.get(identifier);
            products.add(product);
            mPurchasingProducts.remove(identifier);
        }
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToPurchaseProductListWithError(this, products, storePoints, error);
        }
    }

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidRequestToCompletePurchasesWithInvoices(this, invoices);
        }
    }

    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        // Invoices are added before the store is removed, so the last store's invoices are part of
        // the combined result.
        mInvoicesRestoring.addAll(invoices);
        // remove(Object) drops one occurrence of the name.
        mRestoringStores.remove(paymentAgent.getStore());

        if (mRestoringStores.size() == 0) {
            // The delegate gets a copy because mInvoicesRestoring is cleared right after the call.
            ArrayList<ProductInvoice> restoredInvoices = new ArrayList<ProductInvoice>(mInvoicesRestoring);
            if (mDelegate != null) {
                mDelegate.storeAgentDidRestoreProducts(this, restoredInvoices);
            }
            mInvoicesRestoring.clear();
        }
    }

    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int error) {
        mRestoringStores.remove(paymentAgent.getStore());

        if (mRestoringStores.size() == 0) {
            // Partial success wins. If any store returned invoices, this failure is not reported
            // and the invoices are reported instead.
            if (mInvoicesRestoring.size() > 0) {
                ArrayList<ProductInvoice> restoredInvoices = new ArrayList<ProductInvoice>(mInvoicesRestoring);
                if (mDelegate != null) {
                    mDelegate.storeAgentDidRestoreProducts(this, restoredInvoices);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToRestoreProductsWithError(this, error);
                }
            }
            mInvoicesRestoring.clear();
        }
    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> invoices) {
        // identifier is the invoice identifier that processPurchase stored the handler under.
        RunBlock handler = mProcessingHandlers.get(identifier);
        if (handler != null) {
            handler.run(invoices);
        }
        mProcessingHandlers.remove(identifier);
    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int error) {
        RunBlock handler = mProcessingHandlers.get(identifier);
        if (handler != null) {
            // On failure the handler still runs, with an empty list. Callers see failure and "no
            // invoices" as the same result.
            handler.run(new ArrayList<PaymentInvoice>());
        }
        mProcessingHandlers.remove(identifier);
    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // Found by the code of the token the agent returns, which must match the code used in
        // processToken.
        RunBlock handler = mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(invoices);
        }
        mProcessingHandlers.remove(token.getCode());
        // The delegate hears about every exchange, with or without a stored handler, after any
        // handler has run.
        if (mDelegate != null) {
            mDelegate.storeAgentDidExchangeToken(this, token, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int error) {
        // The handler receives an empty list on failure, and the delegate receives the error code.
        RunBlock handler = mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(new ArrayList<PaymentInvoice>());
        }
        mProcessingHandlers.remove(token.getCode());
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToExchangeTokenWithError(this, token, error);
        }
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints storePoints, PointsInvoice invoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidConsumePoints(this, storePoints, invoice);
        }
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints storePoints, long amount, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToConsumePointsForAmountWithError(this, storePoints, amount, error);
        }
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidRegisterCoupon(this, storeCoupon, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon storeCoupon, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToRegisterCouponWithError(this, storeCoupon, error);
        }
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidExchangeCoupon(this, storeCoupon, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon storeCoupon, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToExchangeCouponWithError(this, storeCoupon, error);
        }
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd storeAd, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidReceiveRewardForAd(this, storeAd, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd storeAd, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToReceiveRewardForAdWithError(this, storeAd, error);
        }
    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, Range range, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, Range range, int error) {
    }

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> coupons) {
    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int error) {
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String storeMembershipIdentifier, MembershipInvoice invoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireMembershipForIdentifier(this, storeMembershipIdentifier, invoice);
        }
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String storeMembershipIdentifier, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireMembershipForIdentifierWithError(this, storeMembershipIdentifier, error);
        }
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireMemberships(this, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireMembershipsWithError(this, error);
        }
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String storePointsIdentifier, PointsInvoice invoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquirePointsForIdentifier(this, storePointsIdentifier, invoice);
        }
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String storePointsIdentifier, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquirePointsForIdentifierWithError(this, storePointsIdentifier, error);
        }
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquirePoints(this, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquirePointsWithError(this, error);
        }
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireAdult(this, adult);
        }
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireAdultWithError(this, error);
        }
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidReceiveCurrentDate(this, date);
        }
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToReceiveCurrentDateWithError(this, error);
        }
    }

    //------------------------------
    // Data Source
    //------------------------------

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        // Agents get the same session as server requests, through the delegate.
        return getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        // Agents also get the same settings as requests, including the fallback to the main
        // settings when no delegate is set.
        return getSettings();
    }
}
