package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    private String mIdentifier;
    protected HashMap<String, StoreCatalog> mCatalogs;
    protected StoreCache mCache;

    protected HashMap<String, PurchaseInfo> mPurchaseList;
    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, StoreEvent> mEventRecords;
    protected OperationQueue mOperationQueue;

    /**
     * Any identifier present in the event records counts. An empty list gives false.
     */
    public boolean hasAnyDoneEvent(ArrayList<String> anyOfArrayList) {
        for (String identifier : anyOfArrayList) {
            if (mEventRecords.containsKey(identifier))
                return true;
        }
        return false;
    }

    /**
     * An identifier counts only when it has a subscription and that subscription is valid. An
     * empty list gives false.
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
     * A points entry counts only with a total amount above zero.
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
     * Never returns null. An identifier without an app ID is qualified with this store's
     * identifier first, and an unknown catalog is created and kept in mCatalogs.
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
     * Related identifiers are qualified with the catalog's own app ID when it has one. Otherwise
     * getCatalogForIdentifier qualifies them with the store's identifier. Catalogs not seen before
     * are created here as a side effect.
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
     * Lookup order: the cache with true, then every catalog, then the cache with false. A catalog
     * hit is written back with false. Catalogs are walked in HashMap order, so if two catalogs
     * hold the same identifier, which one wins is not defined. The other get...ForIdentifier
     * methods below follow the same order.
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
     * Builds a new coupon on every call. Nothing is looked up or cached.
     */
    public StoreCoupon getCouponWithCode(String code) {
        StoreCoupon coupon = new StoreCoupon(code);
        return coupon;
    }

    public StoreProduct getProductForIdentifierWithCache(String identifier, boolean cacheOnly) {
        StoreProduct product;
        // With cacheOnly, only the first cache lookup is made. Catalogs and the second cache
        // lookup are skipped, so this can return null where getProductForIdentifier would not.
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
     * Runs on mOperationQueue. Local catalogs are tried first, then one download followed by a
     * second lookup. The handler is called on the main thread and only when an icon was found, so
     * a caller gets no callback at all on failure.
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

    public PapyrusImage getAppIconForIdentifier(String identifier) {
        // For identifier "abc" this looks for "abc_icon.png" in each catalog and returns the first
        // match.
        String imageName = String.format("%s_icon.png", identifier);
        PapyrusImage appIcon;
        for (StoreCatalog cagalog : mCatalogs.values()) {
            appIcon = cagalog.getResourceImageNamed(imageName);
            if (appIcon != null)
                return appIcon;
        }
        return null;
    }

    public boolean downloadAppIconForIdentifier(String identifier) {
        StoreCatalog catalog = getDefaultCatalog();
        return catalog.getResourceLoader().downloadAppIconForIdentifier(identifier);
    }

    /**
     * Same flow as loadAppIconForIdentifier: the handler runs on the main thread only when a cover
     * was found.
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
        // An item identifier is queried first, and the cover lookup is queued only from that
        // query's callback. This way getItemForIdentifier sees the query's result and the adult
        // check can apply.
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
     * An adult-only item gets the shared adult cover unless ignoreAdult is set or the user is an
     * adult. An identifier with no known item falls back to the "<identifier>_cover.jpg" resource.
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
        // For identifier "abc" this looks for "abc_cover.jpg".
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
     * The product's own cover comes first. Failing that, the "normal" cover of its main item is
     * used.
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
     * Only the "preview" category gets the preview mask blended in. Any other category, or a
     * missing mask, returns the plain cover.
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
        // The shared adult cover comes from the "MainApp" catalog, which is qualified and created
        // like any other identifier.
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        PapyrusImage coverImage = catalog.getResourceImageNamed("adult_cover.jpg");
        return coverImage;
    }

    /**
     * Returns null when "MainApp" has no mask, and getCoverImageForItem then leaves preview covers
     * unblended.
     */
    public PapyrusImage getPreviewMask() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        PapyrusImage maskImage = catalog.getResourceImageNamed("item_preview_mask.png");
        return maskImage;
    }

    /**
     * Picks the purchase that grants the item. A purchase with no expiry date, or a subscription
     * with one, wins at once. A points purchase is kept only while nothing else has been found and
     * its points still have a balance, so a later timed purchase can replace it. Among unexpired
     * timed purchases the one expiring last wins.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct foundProduct = null;
        // Starts at now, so a timed purchase is taken only if it expires after the current moment.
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
     * Returns the first points entry whose product contains the item. The remaining balance is not
     * checked here.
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
     * True when any points entry listed by the product has a total amount above zero.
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
     * Purchases whose product cannot be resolved are skipped here and in the checks below.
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
     * Lists each subscription's own identifier, whether or not that subscription is still valid.
     */
    public ArrayList<String> getProductIdentifiersForMemberships() {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (SubscriptionInfo subscriptionInfo: mSubscriptionList.values()) {
            identifiers.add(subscriptionInfo.getIdentifier());
        }
        return identifiers;
    }

    /**
     * Returns true once every item of checkProduct is covered by some purchase. The empty check
     * runs only inside the loop, so with no purchases at all the answer is false even when
     * checkProduct has no items.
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
                    // Subscriptions and purchases without an expiry date always cover their items.
                    // Unexpired timed purchases count only when ignoreExpiredDate is set, and so
                    // do points purchases.
                    if (product.isSubscription() || purchaseInfo.getExpiredDate() == null)
                        itemList.removeAll(BKArrayList.safeArray(product.getItems()));
                    if (ignoreExpiredDate && !purchaseInfo.expired())
                        itemList.removeAll(BKArrayList.safeArray(product.getItems()));
                }
            }
            if (itemList.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Same rules as containsItemsForProductInPurchasedProducts, but for one item. A timed purchase
     * that has not expired still answers false unless ignoreExpiredDate is true.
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

}
