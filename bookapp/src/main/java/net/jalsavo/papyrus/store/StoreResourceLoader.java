/*
 * Acts as a resource loader for one store catalog. Lookups for paths, files, images and the image
 * registry go to the catalog's own loader, after any leading "~/" is removed from the name. The
 * three download methods instead make a blocking request through a StoreAgent that reports back to
 * this object as its delegate. Each download registers a DownloadResult in a per-kind map under
 * one shared lock, starts the agent request only when none is pending for that key, then waits on
 * one condition until the matching callback marks the result finished, drops it from the map and
 * wakes every waiter.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Implements StoreAgent.Delegate so that the agent it creates reports back here; of the delegate
 * callbacks, only the image, app icon and cover download ones have bodies, and those feed the
 * waiting download methods.
 */
public class StoreResourceLoader extends PapyrusResourceLoader implements StoreAgent.Delegate {
    protected StoreCatalog mCatalog;
    /**
     * The catalog's own loader; every call that is not a download or a delegate callback is
     * forwarded to it.
     */
    protected PapyrusResourceLoader mResourceLoader;
    protected StoreAgent mAgent;
    /**
     * Obtained for the catalog's app ID in the constructor and handed back in release(); the agent
     * reads it through getSettingsForStoreAgent.
     */
    protected AppSettings mAppSettings;
    /**
     * Pending image downloads keyed by the name with "~/" removed; an entry exists only from the
     * first request until its callback arrives, so concurrent requests for one name share one
     * result and one agent call.
     */
    protected HashMap<String, DownloadResult> mResultForImages;
    /**
     * Pending app icon downloads keyed by the identifier exactly as passed in, used the same way
     * as mResultForImages.
     */
    protected HashMap<String, DownloadResult> mResultForIcons;
    /**
     * Pending cover image downloads keyed by the identifier exactly as passed in, used the same
     * way as mResultForImages.
     */
    protected HashMap<String, DownloadResult> mResultForCovers;
    /**
     * Guards all three maps and every DownloadResult; because it is reentrant, a callback
     * delivered on a thread that is still inside a download method can take it again without
     * blocking.
     */
    protected ReentrantLock mThreadLock;
    /**
     * One condition shared by all three download kinds, so any callback wakes every waiter and
     * each waiter re-checks its own result in its loop.
     */
    protected Condition mCondition;

    public StoreResourceLoader(StoreCatalog catalog) {
        mCatalog = catalog;
        mResourceLoader = catalog.getCatalog().getResourceLoader();
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mCatalog.getAppID());
        mAgent = new StoreAgent(mCatalog.getDefaultStore(), catalog.getAppID());
        // Setting this object as delegate routes the agent's download callbacks into the methods
        // below that complete the waiting results; the agent is bound to the catalog's default
        // store and app ID.
        mAgent.setDelegate(this);
        mResultForImages = new HashMap<>();
        mResultForIcons = new HashMap<>();
        mResultForCovers = new HashMap<>();
        mThreadLock = new ReentrantLock();
        // The condition has to come from mThreadLock itself, because await and signalAll may only
        // be called while holding the lock that created it.
        mCondition = mThreadLock.newCondition();
    }

    /**
     * Returns the `StoreCatalog` object associated to the resource loader.
     * @return the `StoreCatalog` object
     */
    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    /* PapyrusResourceLoader method */

    @Override
    public void discardCaches() {
        // Clears only the wrapped loader's caches; the pending download maps here are left
        // untouched.
        mResourceLoader.discardCaches();
    }

    @Override
    public String getResourcePathWithName(String name) {
        // Strips a leading "~/" so the wrapped loader gets a plain relative name, e.g.
        // "~/images/p1.png" becomes "images/p1.png"; other names pass unchanged, and a null name
        // throws NullPointerException.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String extension) {
        // Same "~/" stripping as the one-argument form; the extension is forwarded untouched.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name, extension);
    }

    @Override
    public String getDataPathWithName(String name) {
        // Data paths get the same "~/" stripping before being forwarded.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getDataPathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String extension) {
        // Same stripping as the one-argument data lookup; the extension is forwarded untouched.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getDataPathWithName(name, extension);
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        // The path is forwarded as given, without the "~/" stripping that the name-based lookups
        // apply.
        return mResourceLoader.getStringWithContentsOfFile(path);
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String path) {
        return mResourceLoader.getStreamWithContentsOfFile(path);
    }

    @Override
    public PapyrusImage loadImageNamed(String name, boolean allowSpread, boolean dualDisplay) {
        // Image names are stripped the same way, so "~/a.png" and "a.png" reach the wrapped loader
        // as one name.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.loadImageNamed(name, allowSpread, dualDisplay);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean allowSpread, boolean dualDisplay) {
        // Uses the same stripping and the same spread and dual-display flags as loadImageNamed
        // before forwarding.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.selectImageNamed(name, allowSpread, dualDisplay);
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean allowSpread, boolean dualDisplay) {
        // Size lookups strip "~/" too, so they resolve the same name that loadImageNamed would.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getSizeForImageNamed(name, allowSpread, dualDisplay);
    }

    @Override
    public boolean downloadImageNamed(String name, boolean allowSpread, boolean dualDisplay) {
        // Stripping happens before the map lookup, so "~/a.png" and "a.png" share one pending
        // entry and one agent request.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }

        // Held until the unlock below, except while await releases it; checking and inserting
        // under it keeps two threads asking for one name from both starting a download.
        mThreadLock.lock();

        DownloadResult result = mResultForImages.get(name);
        // No pending entry: this caller creates the shared result and is the only one to ask the
        // agent, while later callers for the same name find the entry and only wait.
        if (result == null) {
            result = new DownloadResult();
            mResultForImages.put(name, result);

            // Download the image.
            mAgent.downloadImageForName(name, allowSpread, dualDisplay, mCatalog);
        }

        // Wait until the download is complete
        while (result.finish == false) {
            try {
                // await releases mThreadLock while blocked so the callback can take it, and
                // reacquires it before returning; the loop is needed because signalAll also wakes
                // waiters whose own download is unfinished, such as an icon callback waking an
                // image waiter.
                mCondition.await();
            } catch (InterruptedException e) {
                // Restores the interrupt status that await cleared and stops waiting; finish is
                // still false, so the method returns false, and the entry stays in the map for the
                // callback that is still pending.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Read before unlocking so it reflects what the callback wrote under the same lock.
        boolean finished = result.finish;
        mThreadLock.unlock();
        // Success needs both a completed wait and error 0, which is what the success callback
        // stores; the failure callback stores the agent's code, so any nonzero code gives false.
        return finished && result.error == 0;
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        // Same wait protocol as downloadImageForName, but the identifier is used as given, with no
        // "~/" stripping, and the shared entry lives in mResultForIcons.
        mThreadLock.lock();

        // A second caller for an identifier already pending reuses this result and does not start
        // another agent request.
        DownloadResult result = mResultForIcons.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForIcons.put(identifier, result);

            // Download the app icon.
            mAgent.downloadAppIconForIdentifier(identifier, mCatalog);
        }

        // Wait until the download is complete
        while (result.finish == false) {
            try {
                mCondition.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        boolean finished = result.finish;
        mThreadLock.unlock();
        // True only when the icon callback reported error 0; an interrupted wait gives false.
        return finished && result.error == 0;
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        // Same wait protocol again, keyed by the raw identifier in mResultForCovers.
        mThreadLock.lock();

        // A pending cover for the same identifier is shared rather than requested twice.
        DownloadResult result = mResultForCovers.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForCovers.put(identifier, result);

            // Download the cover image.
            mAgent.downloadCoverImageForIdentifier(identifier, mCatalog);
        }

        // Wait until the download is complete
        while (result.finish == false) {
            try {
                mCondition.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        boolean finished = result.finish;
        mThreadLock.unlock();
        // True only when the cover callback reported error 0; an interrupted wait gives false.
        return finished && result.error == 0;
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Returns the wrapped loader's registry rather than keeping a registry of its own.
        return mResourceLoader.getImageRegistry();
    }

    @Override
    public String getUniqueKey() {
        // The key is the catalog identifier, so loaders over catalogs with equal identifiers
        // report equal keys.
        return mCatalog.getIdentifier();
    }

    /* StoreAgent.Delegate */

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog,
                                                   long totalSize) {
    }

    /**
     * This callback and the catalog, banner, showcase, purchase, product and membership callbacks
     * that follow have empty bodies, so the loader ignores those events.
     */
    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog,
                                                     long receivedSize) {
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {
    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog,
                                                            int error) {
    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog,
                                                String bannerName) {
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent,
                                                               StoreCatalog catalog,
                                                               String bannerName, int error) {
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog,
                                                  String showcaseName) {
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent,
                                                                 StoreCatalog catalog,
                                                                 String showcaseName, int error) {
    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog,
                                                    String collectionName) {
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent,
                                                                   StoreCatalog catalog,
                                                                   String collectionName, int error) {
    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent,
                                                      HashMap<String, StoreProduct> productLists) {
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent,
                                                                     HashMap<String, StoreProduct> productLists,
                                                                     int error) {
    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product,
                                             StorePoints points,
                                             ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product,
                                                            StorePoints points, int error) {
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent,
                                                 ArrayList<StoreProduct> productList,
                                                 StorePoints points,
                                                 ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent,
                                                                ArrayList<StoreProduct> productList,
                                                                StorePoints points, int error) {
    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent agent,
                                             ArrayList<ProductInvoice> productInvoices) {
    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, int error) {
    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points,
                                           PointsInvoice pointsInvoice) {
    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent,
                                                                   StorePoints points,
                                                                   long amount, int error) {
    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event,
                                                        int error) {
    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon,
                                            ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon,
                                                           int error) {
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {
    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) {
    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad,
                                                ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad,
                                                               int error) {
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String userId,
                                                            MembershipInvoice membershipInvoice) {
    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent,
                                                                           String userId,
                                                                           int error) {
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent,
                                                ArrayList<MembershipInvoice> paymentInvoices) {
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) {
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String userId, PointsInvoice pointsInvoice) {
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String userId, int error) {
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> pointsInvoices) {
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) {
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, boolean adult) {
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) {
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product,
                                                         String productIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent,
                                                                        String productIdentifier,
                                                                        int error) {
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent,
                                                              ArrayList<StoreProduct> productList,
                                                              ArrayList<String> productIdentifiers) {
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent,
                                                                             ArrayList<String> productIdentifiers,
                                                                             int error) {
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series,
                                                        String seriesIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent,
                                                                       String seriesIdentifier,
                                                                       int error) {
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent,
                                                             ArrayList<StoreSeries> seriesList,
                                                             ArrayList<String> seriesIdentifiers) {
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent,
                                                                            ArrayList<String> seriesIdentifiers,
                                                                            int error) {
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item,
                                                      String itemIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent,
                                                                     String itemIdentifier,
                                                                     int error) {
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent,
                                                                          ArrayList<String> itemIdentifiers,
                                                                          int error) {
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent,
                                                           ArrayList<StoreItem> itemList,
                                                           ArrayList<String> itemIdentifiers) {
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent,
                                                            StoreMembership membership,
                                                            String planIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent,
                                                                           String planIdentifier,
                                                                           int error) {
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent,
                                                                 ArrayList<StoreMembership> membershipList,
                                                                 ArrayList<String> planIdentifiers) {
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent,
                                                                                ArrayList<String> planIdentifiers,
                                                                                int error) {
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points,
                                                        String productIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent,
                                                                       String productIdentifier,
                                                                       int error) {
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent,
                                                             ArrayList<StorePoints> pointsList,
                                                             ArrayList<String> pointsIdentifiers) {
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent,
                                                                            ArrayList<String> pointsIdentifiers,
                                                                            int error) {
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event,
                                                       String eventIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent,
                                                                      String eventIdentifier,
                                                                      int error) {
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app,
                                                     String appIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent,
                                                                    String appIdentifier, int error) {
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> appList, ArrayList<String> appIdentifiers) {
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> appIdentifiers, int error) {
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad,
                                                    String adIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent,
                                                                   String adIdentifier, int error) {
    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent,
                                                              StoreNotification notification,
                                                              String notificationIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent,
                                                                             String notificationIdentifier,
                                                                             int error) {
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent,
                                                                 ArrayList<StoreItem> itemList,
                                                                 String productIdentifier) {
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent,
                                                                                String productIdentifier,
                                                                                int error) {
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date currentDate) {
    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {
    }

    /**
     * Item and file download progress is ignored as well; only the image, icon and cover callbacks
     * further down change state here.
     */
    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long itemSize) {
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long receivedSize) {
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {
    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long totalSize) {
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long receivedSize) {
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) {
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String name) {
        // Marks the shared result successful, then removes the entry so the next request for this
        // name starts a fresh download instead of reusing a finished result.
        mThreadLock.lock();
        DownloadResult result = mResultForImages.get(name);
        // A callback for a name with no pending entry is tolerated: nothing is marked, but waiters
        // are still signalled.
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForImages.remove(name);
        // signalAll rather than signal, because several threads may wait on one name and waiters
        // for other names share the same condition.
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        // Failure path: stores the agent's error code so the waiting call returns false; waiters
        // already hold the result object, so removing the map entry does not hide the code from
        // them.
        mThreadLock.lock();
        DownloadResult result = mResultForImages.get(name);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForImages.remove(name);
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
        // Icon success mirrors the image callback against mResultForIcons: mark finished with
        // error 0, remove, then wake all waiters.
        mThreadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForIcons.remove(identifier);
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Icon failure stores the agent's code before removing the entry, so the waiting
        // downloadAppIconForIdentifier returns false.
        mThreadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForIcons.remove(identifier);
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        // Cover success mirrors the image callback against mResultForCovers.
        mThreadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForCovers.remove(identifier);
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Cover failure stores the agent's code so the waiting downloadCoverImageForIdentifier
        // returns false.
        mThreadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForCovers.remove(identifier);
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> postData,
                                             Uri url, HashMap<String, Object> resultData) {

    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent,
                                                   HashMap<String, Object> postData,
                                                   Uri url, int error) {

    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
    }

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent agent, String oldIdentifier) {
    }

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent agent, String oldIdentifier, int error) {
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // Supplies no cloud session to the agent.
        return null;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // Hands the agent the settings obtained for the catalog's app ID in the constructor.
        return mAppSettings;
    }

    public void release() {
        // Pairs with the AppSettings.getMainSettingsForIdentifier call in the constructor; the
        // field is not cleared, so getSettingsForStoreAgent still returns the same reference
        // afterwards.
        AppSettings.releaseMainSettings(mAppSettings);
    }

    /**
     * One instance is shared by every waiter on one key; a callback sets finish to true, and error
     * keeps its default 0 on success or takes the agent's code on failure.
     */
    private static class DownloadResult {
        boolean finish;
        int error;
    }
}
