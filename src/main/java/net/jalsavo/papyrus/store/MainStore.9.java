package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Per-identifier shared store that fans StoreAgent delegate callbacks out to registered
 * StoreObserver instances, and supplies the agent with this store's cloud session and app
 * settings. Instances are kept in sMainStores and removed from it when released.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    /**
     * Registry of live stores keyed by identifier, with "__MAIN__" standing for a null identifier.
     * All access to it is synchronized on the map itself.
     */
    private static HashMap<String,MainStore> sMainStores;

    /**
     * Callbacks come in success and failure pairs, with failures carrying an int error code. Every
     * method is abstract, so an observer must implement all of them even if it ignores most. They
     * are invoked while the store holds the lock on its observer list. An observer that blocks
     * waiting for another thread to add or remove an observer will therefore deadlock.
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

    /**
     * Null when no update timer is running; release() relies on this to skip stopping a timer that
     * does not exist.
     */
    protected Timer mUpdateTimer;
    /**
     * Also serves as the lock for every dispatch below, so registering or unregistering an
     * observer waits until any in-progress callback round finishes.
     */
    protected ArrayList<StoreObserver> mObservers;

    protected StoreCache mCache;
    protected StoreDataHandler mDataHandlers;

    private CloudSession mSession;
    protected AppSettings mAppSettings;

    private String mIdentifier;

    // -------------------------------------------------------------------------
    // StoreAgentDelegate
    // -------------------------------------------------------------------------

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {
        // The notification is cached before observers are told, so an observer that reads the
        // cache from inside its callback already sees it.
        mCache.cacheNotification(notification, true);

        // Observers are called on a snapshot copy rather than on mObservers directly. Java
        // monitors are reentrant, so an observer may add or remove itself during the callback on
        // the same thread. Iterating the live list in that case would throw
        // ConcurrentModificationException. Observers removed mid-round still receive the current
        // event; ones added mid-round get it only from the next event. Every dispatch method below
        // follows this same pattern.
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceiveNotificationForIdentifier(this, notification, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Pending notification handlers for this identifier are reset before observers hear of the
        // failure. An observer that immediately asks for the notification again then starts from a
        // clean handler state instead of a stale one.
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

    /**
     * Download progress is forwarded unchanged; this store does not accumulate or check sizes, so
     * totalSize and receivedSize mean whatever the agent reports.
     */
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

    /**
     * These two callbacks forward nothing. Observers receive no app icon events through this
     * delegate, even though StoreObserver declares methods for them.
     */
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

    /**
     * The request data map is passed through as-is to observers alongside the result. Any observer
     * that mutates it affects what later observers in the same round see.
     */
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

    /**
     * Device token callbacks pass the token string back to observers so they can match a result to
     * the token they submitted.
     */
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

    /**
     * Handed to the agent on each request; may be null if no session has been assigned to this
     * store.
     */
    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return mAppSettings;
    }

    // -------------------------------------------------------------------------
    // Public
    // -------------------------------------------------------------------------

    @Override
    public void didRelease() {
        // Base-class teardown runs first, then this store's own resources, and the registry entry
        // is removed last. Until the very end, a lookup by identifier can still return this
        // instance while it is being torn down.
        super.didRelease();

        // Both timers are stopped before the cache is cleared and settings are released. Nothing
        // scheduled by this store then runs after teardown has begun.
        stopUpdateTimer();
        stopPointsTimer();
        clearAllCache();

        // Settings are handed back to AppSettings rather than simply dropped; after this point
        // mAppSettings should not be used. getSettingsForStoreAgent still returns the same
        // reference if an agent calls it late.
        AppSettings.releaseMainSettings(mAppSettings);

        // Removal is synchronized on the shared map, matching every other access to sMainStores.
        synchronized (sMainStores) {
            // A store with no identifier lives under "__MAIN__". This fallback must match the key
            // used when the store was put into sMainStores, or the entry would never be removed.
            // The map would then keep returning a released store.
            String identifier = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(identifier);
        }
    }

    /**
     * Lighter than didRelease. This stops only the update timer; the points timer, cache, settings
     * and registry entry are all left in place.
     */
    public void release() {
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }
}
