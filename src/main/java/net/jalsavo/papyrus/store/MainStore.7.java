package net.jalsavo.papyrus.store;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

//------------------------------------------------------------------------------
// MainStore
//------------------------------------------------------------------------------

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    protected ArrayList<StoreObserver> mObservers;
    protected OperationQueue mOperationQueue;
    protected StoreAgent mAgent;
    protected StoreDataHandler mDataHandlers;
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;
    protected boolean mRestoringPurchases;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, StoreEvent> mEventRecords;
    protected ArrayList<PointsUsage> mDeferredPoints;
    protected HashMap<String, StoreCatalog> mCatalogs;
    protected Timer mUpdateTimer;
    protected Timer mPointsTimer;

    private void startUpdateTimer() {
        // Ticks every 60000 ms on the main looper, so handleUpdateTimer runs on the main thread.
        // The null check drops a message that was already queued when stopUpdateTimer cleared the
        // field.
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
        // Call only while the timer is running, because mUpdateTimer is dereferenced without a
        // check.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        for (StoreCatalog catalog : mCatalogs.values()) {
            // 3600000 ms is one hour. A catalog last updated 61 minutes ago (3660000 ms) is
            // refreshed, while one updated 59 minutes ago waits for a later tick.
            if (new Date().getTime() - catalog.getLastUpdatedDate().getTime() > 3600000L) {
                // Reachability is checked per catalog. A catalog skipped while offline stays stale
                // and is tried again on the next one-minute tick.
                if (BKNetwork.isNetworkReachable())
                    updateCatalog(catalog);
            }
        }
    }

    private void startPointsTimer() {
        // Ticks every 1000 ms on the main looper, and the handler is guarded by the same null
        // check as the update timer.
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
        // Call only while the points timer is running, because mPointsTimer is dereferenced
        // without a check.
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    private void handlePointsTimer() {
        // Points work is done only while the network is reachable. While offline, deferred usage
        // stays in mDeferredPoints and is untouched until a later tick.
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    /**
     * Info that is already tracked in mSubscriptionList replaces its entry there. Anything else
     * goes to mSubscriptionCache, so an entry never moves from the cache into the list here.
     */
    private void cacheSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        if (mSubscriptionList.containsKey(subscriptionInfo.getIdentifier()))
            mSubscriptionList.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        else
            mSubscriptionCache.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
    }

    /**
     * Same rule as for subscriptions: entries in mPointsList are replaced in place, and unknown
     * identifiers land in mPointsCache.
     */
    private void cachePointsInfo(PointsInfo pointsInfo) {
        if (mPointsList.containsKey(pointsInfo.getIdentifier()))
            mPointsList.put(pointsInfo.getIdentifier(), pointsInfo);
        else
            mPointsCache.put(pointsInfo.getIdentifier(), pointsInfo);
    }

    /**
     * Returns the sale discount as a whole percentage string. For example, regular "10000" and
     * sale "7500" give 0.25, which becomes "25". If either price is missing or not above zero, the
     * result is "0". A sale price above the regular price gives a negative value: 100 and 120 give
     * "-20".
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

        // Math.round on a float returns an int, so 0.125 becomes 12.5 and then 13, with no
        // decimals in the string.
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
        // This flag is what the failure handler reads to decide on a retry, so it must be set as
        // soon as a download begins.
        catalog.setNeedsToUpdate(true);

        // Observers are copied first so that the list may change during the callbacks without
        // disturbing the loop. The callbacks still run while the mObservers lock is held.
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
        // The zipped catalog is applied and its download file removed on mOperationQueue, off the
        // calling thread. Observers are notified on the main thread only after both steps have
        // finished.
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
        // The catalog is unlocked only after the new contents are in place. The failure path
        // unlocks it too, so every download outcome releases it.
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
        // needsToRetry is read before the flag is cleared. Only a failure that comes after
        // storeAgentWillStartDownloadCatalog set the flag schedules a retry, so a failure before
        // the download began is reported once and left alone. Each retried download that starts
        // and fails again schedules another attempt.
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
            // The retry waits 100 ms. The flag has already been cleared and the catalog unlocked
            // above, so updateCatalog starts from the same state as a fresh request.
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                @Override
                public void run() {
                    updateCatalog(catalog);
                }
            });
        }
    }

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
        // Identifiers are removed on both success and failure, so those products can be requested
        // again afterwards.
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
        // Observers receive the list that didReceiveInvoices passes to the block, not the invoices
        // argument.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                // Purchase state is cleared before observers run, so an observer may start a new
                // purchase from its callback.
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

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct product, StorePoints points, int errorCode) {
        // On error 493, retry the purchase with the next available points, if any
        if (errorCode == 493 && mPricingProduct.hasNextPoints()) {
            // On this retry path mPurchasingProduct stays true and mProductToPurchase is kept. The
            // purchase state is cleared only on success or in didFailToPurchaseProduct.
            // mPricingProduct must be non-null whenever this callback arrives, because it is
            // dereferenced before any check.
            mPricingProduct.useNextPoints();
            mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
        } else {
            didFailToPurchaseProduct(product, points, errorCode);
        }
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent storeAgent, final ArrayList<StoreProduct> productList, final StorePoints points, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                // A list purchase clears only mPurchasingProduct. mProductToPurchase and
                // mPricingProduct are left as they were.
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

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> productList, StorePoints points, int errorCode) {
        // A failed list purchase clears only mPurchasingProduct, matching the success path.
        mPurchasingProduct = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToPurchaseProductListWithError(this, productList, points, errorCode);
            }
        }
    }

    public void didFailToPurchaseProduct(StoreProduct product, StorePoints points, int errorCode) {
        // Observers are told about mProductToPurchase, not the product argument. It is captured
        // here before the purchase state below is reset to null.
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

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> productInvoices) {
        // The restoring flag is cleared only after the invoices have been processed.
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
        // Restore failure clears the flag immediately, so another restore can be started.
        mRestoringPurchases = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);

            for (StoreObserver observer : observers) {
                observer.storeDidFailToRestoreProductsWithError(this, errorCode);
            }
        }
    }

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
        // The identifier must already be in mPointsList, because the result is used without a null
        // check. The total is taken from the invoice, and the list is saved before observers are
        // notified.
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
        // A failed consumption is kept in memory in mDeferredPoints, where the points timer's
        // deferred processing can pick it up while the network is reachable.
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
        // A returned token means the event is recorded only after the token exchange succeeds, in
        // storeAgentDidExchangeToken. Without a token, the event is recorded now and observers get
        // an empty invoice list.
        if (token != null) {
            mAgent.exchangeToken(token);
        } else {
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

                // Only "event" tokens are recorded and reported. For other token types the
                // invoices are still processed, but no observer is notified.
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
        // Failures for tokens that are not "event" tokens are dropped without notifying observers.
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
        // The info is cached before the waiting handlers run, so they see it in the cache. Each
        // handler is called once, then the set is reset, and observers are notified last.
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

}
