package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller base: observes the store, cloud, tracker, article and ad stores, and acts as
 * delegate for storage, payment, adult, book, contents and marks views. Script-driven actions
 * enter through performActionWithParams.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
    ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
    MyBooksStorage.Delegate, StoreFileStorage.Delegate,
    UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate,
    AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate,
    PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected String mIdentifier;
    protected WishList mWishList;
    protected MainStore mMainStore;
    protected ArticleStore mArticleStore;
    protected PackageStorage mPackageStorage;
    protected ArrayList<SubViewController> mPopupControllers;

    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected boolean mIgnoreLocationWhenOpen;
    protected boolean mRestoringPurchases;

    protected StoreFile mFileForPackage;
    protected StoreFile mFileToOpen;
    protected String mFormatToOpen;

    protected boolean mIgnoreAddingItems;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;

    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    protected MyBooksItem mDownloadingItem;
    protected StoreFile mDownloadingFile;
    protected PapyrusArticle mDownloadingArticle;

    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected BookcaseStorage mBookcaseStorage;

    protected PapyrusActionParams mParamsToPrompt;

    /**
     * Dispatches one named action with its params; an action name that matches no branch does
     * nothing. Each branch reads its own properties, and when a required one (such as "item",
     * "product" or "filename") is absent the branch does nothing. Many branches finish inside
     * query callbacks, so the fields they set (mItemToOpen, mIgnoreAddingItems and the like)
     * change after this method has returned.
     */
    public void performActionWithParams(final String action, final PapyrusActionParams params, final StoreCatalog catalog) {
        if(action.equals("subview")) {
            final String subviewIdentifier = params.valueForProperty("subview");
            if(subviewIdentifier != null) {
                // Target defaults to "embed"; any value other than "popup" replaces the embedded
                // subview.
                final String target = params.valueForProperty("target", "embed");
                if(target.equals("popup")) {
                    presentSubView(subviewIdentifier);
                }
                else {
                    setSubView(subviewIdentifier);
                }
            }
        }
        else if(action.equals("subview-back")) {
            // Does nothing when no popup is showing.
            if(mPopupControllers.size() > 0) {
                dismissPopupViewController();
            }
        }
        else if(action.equals("purchase")) {
            final String productIdentifier = params.valueForProperty("product");
            if(productIdentifier != null) {
                // Passing network reachability lets the product query go online only when a
                // connection exists.
                queryProductForIdentifier(productIdentifier, BKNetwork.isNetworkReachable(), new RunBlock() {
                    public void run(Object obj) {
                        final StoreProduct baseProduct = (StoreProduct)obj;

                        final StoreProduct rewardProduct = getRewardProductForParams(params);
                        // A reward product, when params name one, takes the place of the base
                        // product for the ownership check and the open step. Preconditions and the
                        // purchase itself below still use baseProduct.
                        final StoreProduct product = (rewardProduct != null) ? rewardProduct : baseProduct;

                        final boolean allowsExpiry = params.boolValueForProperty("allows-expiry", true);
                        final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                        boolean needsToPurchase = true;
                        // Only non-consumable, non-subscription products can skip the purchase.
                        // Consumables and subscriptions are always bought again.
                        if(!product.consumable() && !product.isSubscription()) {
                            // With allows-expiry true, the default, purchased products whose items
                            // have expired still count, so no new purchase is made.
                            if(containsItemsForProductInPurchasedProducts(product, allowsExpiry))
                                needsToPurchase = false;
                            // A consumable base product with a non-consumable reward product
                            // counts as owned once the reward product itself has been purchased.
                            if(baseProduct.consumable() && isProductPurchased(product))
                                needsToPurchase = false;
                        }

                        if(!needsToPurchase) {
                            final StoreProduct product1 = product;

                            queryItemListForIdentifiers(BKArrayList.safeArray(product.getItems()), false, new RunBlock() {
                                public void run(Object obj) {
                                    final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)obj;

                                    querySeriesListForItems(itemList, new RunBlock() {
                                        public void run(Object obj) {
                                            // Owned items are restored without a product here,
                                            // unlike the "open" action, which passes the purchased
                                            // product.
                                            restoreItems(itemList, ignoreAdding, null);

                                            if(product1.hasMainItem()) {
                                                final StoreItem item = mMainStore.getItemForIdentifier(product1.getMainItem());
                                                final StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                                                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                                final String episodeIdentifier = params.valueForProperty("episode");

                                                // Instant items and items whose book is already on
                                                // the device are opened now, or downloaded now and
                                                // then opened. Any other item only toggles its place
                                                // in the download queue.
                                                if(purchasedProduct.instantItem() || booksItem.hasValidBook()) {
                                                    // An expired item only shows the expiry alert; it is
                                                    // neither opened nor downloaded.
                                                    if(booksItem.expired()) {
                                                        final String message = BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                                        alertMessage(message);
                                                    }
                                                    else {
                                                        if(booksItem.hasValidBook()) {
                                                            openBookForItem(booksItem, episodeIdentifier, false);
                                                        }
                                                        else {
                                                            if(!BKNetwork.isNetworkReachable()) {
                                                                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                                alertMessage(message);
                                                            }
                                                            else {
                                                                final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                                                                freezeWithProgressMessage(message);

                                                                // The download is deferred by 10 ms rather than
                                                                // started inline, so the freeze above takes effect
                                                                // first and the pending-open fields below are
                                                                // assigned before it runs.
                                                                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                                                    public void run() {
                                                                        downloadItemImmediately(booksItem);
                                                                    }
                                                                });

                                                                // The item and episode to open once the download
                                                                // completes. The location is not ignored, so reading
                                                                // resumes where it left off.
                                                                mItemToOpen = booksItem;
                                                                mEpisodeToOpen = episodeIdentifier;
                                                                mIgnoreLocationWhenOpen = false;
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    // An item already in the queue prompts to cancel
                                                    // instead of being queued twice.
                                                    if(mBooksStorage.containsItemInDownloadQueue(booksItem))
                                                        promptToCancelDownloadingItem(booksItem);
                                                    else
                                                        scheduleDownloadingItem(booksItem);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            // A purchase popup takes precedence over the precondition and network
                            // checks; the popup decides what happens next.
                            final String popupViewIdentifier = params.valueForProperty("purchase-popup");
                            if(popupViewIdentifier != null) {
                                final HashMap<String, Object> popupViewParams = params.paramsForProperty("purchase-popup-params");
                                presentPopupViewForIdentfier(popupViewIdentifier, catalog, popupViewParams);
                            }
                            else if(!satisfiesPreconditionsForProduct(baseProduct)) {
                                guideToSatisfyPreconditionsForProduct(baseProduct, params);
                            }
                            else if(!BKNetwork.isNetworkReachable()) {
                                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                alertMessage(message);
                            }
                            else {
                                // Pricing comes from params and may be null when none is given.
                                final PricingProduct pricingProduct = getPricingProductForParams(params);
                                purchaseProduct(baseProduct, pricingProduct);

                                // Done action and script are only scheduled here. They run when
                                // the purchase finishes, not in this call.
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);

                                // Set only after a purchase has actually been started, so the flag
                                // is in place for that purchase's completion. The early exits
                                // above leave the previous value.
                                mIgnoreAddingItems = ignoreAdding;
                            }
                        }
                    }
                });
            }
            else {
                // "products" is used only when "product" is absent and buys every listed product
                // together.
                final ArrayList<String> productList = params.valuesForProperty("products");
                if(productList != null) {
                    final String popupViewIdentifier = params.valueForProperty("purchase-popup");
                    if(popupViewIdentifier != null) {
                        final HashMap<String, Object> popupViewParams = params.paramsForProperty("purchase-popup-params");
                        presentPopupViewForIdentfier(popupViewIdentifier, catalog, popupViewParams);
                    }
                    else if(!BKNetwork.isNetworkReachable()) {
                        final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                        alertMessage(message);
                    }
                    else {
                        // Network is checked before this query, so the product list may be fetched
                        // online.
                        queryProductListForIdentifiers(productList, true, new RunBlock() {
                            public void run(Object obj) {
                                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)obj;

                                // Store identifier defaults to "jalsavo".
                                final String storeIdentifier = params.valueForProperty("store", "jalsavo");

                                final String pointsIdentifier = params.valueForProperty("points");
                                // An unknown or missing points identifier falls back to the
                                // default points.
                                StorePoints points = (pointsIdentifier != null) ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null;
                                if(points == null)
                                    points = mMainStore.getDefaultPoints();

                                final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                                // One product that fails its preconditions aborts the whole list.
                                // Only that first product is guided and nothing is purchased.
                                for(final StoreProduct product : productList) {
                                    if(!satisfiesPreconditionsForProduct(product)) {
                                        guideToSatisfyPreconditionsForProduct(product, params);
                                        return;
                                    }
                                }

                                // Purchased with the chosen store and points; no pricing product
                                // applies to a list purchase.
                                purchaseProductList(productList, storeIdentifier, points);

                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);

                                mIgnoreAddingItems = ignoreAdding;
                            }
                        });
                    }
                }
            }
        }
        else if(action.equals("preview")) {
            final String productIdentifier = params.valueForProperty("product");
            if(productIdentifier != null) {
                // Preview never queries the network for the product; only the main item is
                // previewed.
                queryProductForIdentifier(productIdentifier, false, new RunBlock() {
                    public void run(Object obj) {
                        final StoreProduct product = (StoreProduct)obj;

                        queryItemListForIdentifiers(BKArrayList.safeArray(product.getItems()), false, new RunBlock() {
                            public void run(Object obj) {
                                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)obj;

                                querySeriesListForItems(itemList, new RunBlock() {
                                    public void run(Object obj) {
                                        if(product.hasMainItem()) {
                                            final StoreItem item = mMainStore.getItemForIdentifier(product.getMainItem());
                                            final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                            final String episodeIdentifier = params.valueForProperty("episode");
                                            final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                                            // Records a preview of the main item under this
                                            // product before the book is opened or downloaded.
                                            previewItems(BKArrayList.getArrayWithObjects(item), ignoreAdding, product);

                                            if(!booksItem.hasValidBook()) {
                                                if(!BKNetwork.isNetworkReachable()) {
                                                    final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                    alertMessage(message);
                                                }
                                                else {
                                                    final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                                                    freezeWithProgressMessage(message);

                                                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                                        public void run() {
                                                            downloadItemImmediately(booksItem);
                                                        }
                                                    });

                                                    mItemToOpen = booksItem;
                                                    mEpisodeToOpen = episodeIdentifier;
                                                    mIgnoreLocationWhenOpen = false;
                                                }
                                            }
                                            else {
                                                openBookForItem(booksItem, episodeIdentifier, false);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
            else {
                // Without "product", a single "item" is previewed with no product attached.
                final String itemIdentifier = params.valueForProperty("item");
                if(itemIdentifier != null) {
                    queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object obj) {
                            final StoreItem item = (StoreItem)obj;

                            querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                                public void run(Object obj) {
                                    final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                    final String episodeIdentifier = params.valueForProperty("episode");
                                    final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                                    previewItems(BKArrayList.getArrayWithObjects(item), ignoreAdding, null);

                                    if(!booksItem.hasValidBook()) {
                                        if(!BKNetwork.isNetworkReachable()) {
                                            final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                            alertMessage(message);
                                        }
                                        else {
                                            final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                                            freezeWithProgressMessage(message);

                                            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                                public void run() {
                                                    downloadItemImmediately(booksItem);
                                                }
                                            });

                                            mItemToOpen = booksItem;
                                            mEpisodeToOpen = episodeIdentifier;
                                            mIgnoreLocationWhenOpen = false;
                                        }
                                    }
                                    else {
                                        openBookForItem(booksItem, episodeIdentifier, false);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
        else if(action.equals("open")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                    public void run(Object obj) {
                        final StoreItem item = (StoreItem)obj;

                        querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                            public void run(Object obj) {
                                final StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

                                final String episodeIdentifier = params.valueForProperty("episode");
                                final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                                // Not owned: the item has to be purchased, either through the
                                // named product or through the product the store finds for the
                                // item.
                                if(purchasedProduct == null) {
                                    final String productIdentifier = params.valueForProperty("product");
                                    if(productIdentifier != null) {
                                        queryProductForIdentifier(productIdentifier, false, new RunBlock() {
                                            public void run(Object obj) {
                                                final StoreProduct product = (StoreProduct)obj;

                                                // Unmet preconditions stop the flow with guidance;
                                                // no purchase popup or prompt is shown.
                                                if(!satisfiesPreconditionsForProduct(product)) {
                                                    guideToSatisfyPreconditionsForProduct(product, params);
                                                }
                                                else {
                                                    final String viewIdentifier = params.valueForProperty("purchase-popup");
                                                    if(viewIdentifier != null) {
                                                        final HashMap<String, Object> viewParams = params.paramsForProperty("purchase-popup-params");
                                                        presentPopupViewForIdentfier(viewIdentifier, catalog, viewParams);
                                                    }
                                                    else {
                                                        // prompts-purchase defaults to true for paid
                                                        // products and false for free ones, so a free
                                                        // product is bought without asking. Example: a free
                                                        // product and no "prompts-purchase" key gives false,
                                                        // so purchaseProduct is called directly when the
                                                        // network is reachable.
                                                        final boolean promptsPurchase = params.boolValueForProperty("prompts-purchase", !product.isFreeOfCharge());
                                                        if(promptsPurchase) {
                                                            final PricingProduct pricingProduct = getPricingProductForParams(params);
                                                            promptToPurchaseProduct(product, pricingProduct);
                                                        }
                                                        else if(!BKNetwork.isNetworkReachable()) {
                                                            final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                            alertMessage(message);
                                                        }
                                                        else {
                                                            final PricingProduct pricingProduct = getPricingProductForParams(params);
                                                            purchaseProduct(product, pricingProduct);

                                                            mIgnoreAddingItems = ignoreAdding;
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        if(!BKNetwork.isNetworkReachable()) {
                                            final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                            alertMessage(message);
                                        }
                                        else {
                                            // Unlike "download", this records the item and episode
                                            // to open, so the book opens once the purchase and
                                            // download finish.
                                            purchaseProductForItem(item);

                                            mItemToOpen = booksItem;
                                            mEpisodeToOpen = episodeIdentifier;
                                            mIgnoreAddingItems = ignoreAdding;
                                            mIgnoreLocationWhenOpen = false;
                                        }
                                    }
                                }
                                else {
                                    // Owned: restore first so the item is in My Books, then open
                                    // or download it.
                                    restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAdding, purchasedProduct);

                                    // Expiry is checked before validity, so an expired book that
                                    // is still on the device is not opened.
                                    if(booksItem.expired()) {
                                        final String message = BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                        alertMessage(message);
                                    }
                                    else {
                                        if(booksItem.hasValidBook()) {
                                            openBookForItem(booksItem, episodeIdentifier, false);
                                        }
                                        else {
                                            if(!BKNetwork.isNetworkReachable()) {
                                                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                alertMessage(message);
                                            }
                                            else {
                                                final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                                                freezeWithProgressMessage(message);

                                                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                                    public void run() {
                                                        downloadItemImmediately(booksItem);
                                                    }
                                                });

                                                mItemToOpen = booksItem;
                                                mEpisodeToOpen = episodeIdentifier;
                                                mIgnoreLocationWhenOpen = false;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
            else {
                // "open" with no "item" falls back to a plain file addressed by filename under the
                // catalog's base path.
                final String filename = params.valueForProperty("filename");
                if(filename != null) {
                    final String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);

                    // URL and needs-unzip are set from params on every call, replacing whatever
                    // the stored file held before.
                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));

                    // Format defaults to "bxp" and is kept in mFormatToOpen to open the file after
                    // download.
                    final String format = params.valueForProperty("format", "bxp");

                    if(!file.isValid()) {
                        if(!BKNetwork.isNetworkReachable()) {
                            final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                        else {
                            final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);

                            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });

                            mFileToOpen = file;
                            mFormatToOpen = format;
                        }
                    }
                    else {
                        openFileWithFormat(file, format);
                    }
                }
            }
        }
        else if(action.equals("update")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                // The My Books entry is looked up before the item query, so it reflects local
                // state at the moment of the action.
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                    public void run(Object obj) {
                        final StoreItem item = (StoreItem)obj;

                        // Series are loaded before the item is queued, so the queued download has
                        // its series data.
                        querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                            public void run(Object obj) {
                                if(mBooksStorage.containsItemInDownloadQueue(booksItem))
                                    promptToCancelDownloadingItem(booksItem);
                                else
                                    scheduleDownloadingItem(booksItem);
                            }
                        });
                    }
                });
            }
        }
        else if(action.equals("download")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                    public void run(Object obj) {
                        final StoreItem item = (StoreItem)obj;

                        querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                            public void run(Object obj) {
                                final StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                                final boolean ignoreAdding = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());

                                if(purchasedProduct == null) {
                                    // A preview-type entry is downloaded as a preview without
                                    // buying; any other unowned entry has to be purchased.
                                    if(booksItem.getType().equals("preview")) {
                                        previewItems(BKArrayList.getArrayWithObjects(item), ignoreAdding, null);

                                        if(mBooksStorage.containsItemInDownloadQueue(booksItem))
                                            promptToCancelDownloadingItem(booksItem);
                                        else
                                            scheduleDownloadingItem(booksItem);
                                    }
                                    else {
                                        final String productIdentifier = params.valueForProperty("product");
                                        if(productIdentifier != null) {
                                            queryProductForIdentifier(productIdentifier, false, new RunBlock() {
                                                public void run(Object obj) {
                                                    final StoreProduct product = (StoreProduct)obj;

                                                    if(!satisfiesPreconditionsForProduct(product)) {
                                                        guideToSatisfyPreconditionsForProduct(product, params);
                                                    }
                                                    else {
                                                        final String viewIdentifier = params.valueForProperty("purchase-popup");
                                                        if(viewIdentifier != null) {
                                                            final HashMap<String, Object> viewParams = params.paramsForProperty("purchase-popup-params");
                                                            presentPopupViewForIdentfier(viewIdentifier, catalog, viewParams);
                                                        }
                                                        else {
                                                            final boolean promptsPurchase = params.boolValueForProperty("prompts-purchase", !product.isFreeOfCharge());
                                                            if (promptsPurchase) {
                                                                final PricingProduct pricingProduct = getPricingProductForParams(params);
                                                                promptToPurchaseProduct(product, pricingProduct);
                                                            }
                                                            else if(!BKNetwork.isNetworkReachable()) {
                                                                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                                alertMessage(message);
                                                            }
                                                            else {
                                                                final PricingProduct pricingProduct = getPricingProductForParams(params);
                                                                purchaseProduct(product, pricingProduct);

                                                                mIgnoreAddingItems = ignoreAdding;
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            if(!BKNetwork.isNetworkReachable()) {
                                                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                alertMessage(message);
                                            }
                                            else {
                                                // No item to open is recorded here; "download" only
                                                // obtains the book.
                                                purchaseProductForItem(item);

                                                mIgnoreAddingItems = ignoreAdding;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Owned items are restored with their product, then queued or
                                    // offered for cancelling like any other download.
                                    restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAdding, purchasedProduct);

                                    if(mBooksStorage.containsItemInDownloadQueue(booksItem))
                                        promptToCancelDownloadingItem(booksItem);
                                    else
                                        scheduleDownloadingItem(booksItem);
                                }
                            }
                        });
                    }
                });
            }
            else {
                final String filename = params.valueForProperty("filename");
                if(filename != null) {
                    final String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = getFileStorage().getFileForFilename(filename, basePath, catalog);

                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));

                    // freezes defaults to false for file downloads. A freezing download starts at
                    // once, outside the queue, and opens nothing when done. Otherwise the file is
                    // queued, or cancelling is offered when it is already queued.
                    boolean freezes = params.boolValueForProperty("freezes", false);
                    if(freezes) {
                        if(!BKNetwork.isNetworkReachable()) {
                            final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                        else {
                            final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);

                            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });
                        }
                    }
                    else {
                        if(mFileStorage.containsFileInDownloadQueue(file))
                            promptToCancelDownloadingFile(file);
                        else
                            scheduleDownloadingFile(file);
                    }
                }
            }
        }
        else if(action.equals("import")) {
            // Import needs a file path derived from catalog and params. A format other than "bxp"
            // or "jam" does nothing.
            final String filePath = getFilePathForCatalogWithParams(catalog, params);
            if(filePath != null) {
                final String formatIdentifier = params.valueForProperty("format", "bxp");
                if(formatIdentifier.equals("bxp")) {
                    importBookForItemWithZippedFile(filePath, new RunBlock() {
                        public void run(Object obj) {
                            // The done action must be scheduled before it is performed; the import
                            // has already finished here, so both happen in this callback with a
                            // null result.
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);

                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                }
                else if(formatIdentifier.equals("jam")) {
                    importPackageWithZippedFile(filePath, new RunBlock() {
                        public void run(Object obj) {
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);

                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                }
            }
        }
        else if(action.equals("export")) {
            final String filePath = getFilePathForCatalogWithParams(catalog, params);
            if(filePath != null) {
                // Export format defaults to "url".
                final String formatIdentifier = params.valueForProperty("format", "url");
                if(formatIdentifier.equals("url")) {
                    exportURLAtPath(filePath, new RunBlock() {
                        public void run(Object obj) {
                            final Uri fileURL = (Uri)obj;
                            HashMap<String, Object> resultValue = new HashMap<String, Object>();

                            // The exported file's URL is passed as a string under "url" to both
                            // the done action and the script.
                            resultValue.put("url", fileURL.toString());

                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(resultValue);

                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(resultValue);
                        }
                    });
                }
                else if(formatIdentifier.equals("jam")) {
                    // A "jam" export needs an "app" identifier that resolves to a package;
                    // otherwise nothing is exported and no done action is scheduled.
                    PapyrusPackage pkg = null;

                    final String identifier = params.valueForProperty("app");
                    if(identifier != null) {
                        pkg = getPackageStorage().getPackageForIdentifier(identifier);
                    }

                    if(pkg != null) {
                        exportPackageToPath(pkg, filePath, new RunBlock() {
                            public void run(Object obj) {
                                scheduleActionWhenDoneWithParams(params);
                                performActionWhenDoneWithResult(null);

                                scheduleScriptWhenDoneWithParams(params);
                                performScriptWhenDoneWithResult(null);
                            }
                        });
                    }
                }
            }
        }
        else if(action.equals("remove")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);

                // prompts defaults to true. With a prompt, the done action and script are only
                // scheduled, not performed in this call. Without one, the item is removed from the
                // default bookcase and both run at once with a null result.
                final boolean prompts = params.boolValueForProperty("prompts", true);
                if(prompts) {
                    promptToRemoveItem(booksItem);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                else {
                    removeItemsInBookcase(BKArrayList.getArrayWithObjects(booksItem), mBookcaseStorage.getDefaultBookcase());

                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);

                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
            else {
                final String filename = params.valueForProperty("filename");
                if(filename != null) {
                    final String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);

                    // Same prompt rule as for items: confirmation defers the done action, and
                    // removal without a prompt performs it right away.
                    final boolean prompts = params.boolValueForProperty("prompts", true);
                    if(prompts) {
                        promptToRemoveFile(file);

                        scheduleActionWhenDoneWithParams(params);
                        scheduleScriptWhenDoneWithParams(params);
                    }
                    else {
                        removeFiles(BKArrayList.getArrayWithObjects(file));

                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);

                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else if(action.equals("discard-book")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);

                // Discarding keeps the rule of "remove": a prompt defers the done action, and no
                // prompt discards and performs it immediately.
                final boolean prompts = params.boolValueForProperty("prompts", true);
                if(prompts) {
                    promptToDiscardBookForItem(booksItem);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                else {
                    discardBookForItems(BKArrayList.getArrayWithObjects(booksItem));

                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);

                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if(action.equals("cancel")) {
            // Only one pending operation is cancelled per call, checked in this order: book item,
            // file, catalogs, article.
            if(mDownloadingItem != null) {
                if(mBooksStorage.isDownloadingItem(mDownloadingItem))
                    mBooksStorage.cancelDownloading();

                // The item is removed from the queue whether or not it was the one downloading,
                // and the queue is saved so it does not return later.
                mBooksStorage.removeItemInDownloadQueue(mDownloadingItem);
                mBooksStorage.saveDownloadQueue();

                // Gives the storage back the delegate it had before this controller took it over
                // for the immediate download.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
                mDownloadingItem = null;

                updateCatalogView();
                unfreeze();
            }
            else if(mDownloadingFile != null) {
                if(mFileStorage.isDownloadingFile(mDownloadingFile))
                    mFileStorage.cancelDownloading();

                mFileStorage.removeFileInDownloadQueue(mDownloadingFile);
                mFileStorage.saveDownloadQueue();

                // Restores the file storage delegate that was replaced for the immediate download.
                mFileStorage.setDelegate(mLastFileStorageDelegate);
                mDownloadingFile = null;

                updateCatalogView();
                unfreeze();
            }
            else if(mDownloadingCatalogs != null) {
                // Every catalog still updating is cancelled; the list is then cleared so a later
                // cancel skips this branch.
                for(StoreCatalog downloadingCatalog : mDownloadingCatalogs)
                    mMainStore.cancelUpdatingCatalog(downloadingCatalog);

                mDownloadingCatalogs = null;

                updateCatalogView();
                unfreeze();
            }
            else if(mDownloadingArticle != null) {
                // The article download is cancelled by identifier.
                mArticleStore.cancelDownloadingArticle(mDownloadingArticle.getIdentifier());

                mDownloadingArticle = null;

                updateCatalogView();
                unfreeze();
            }
        }
        else if(action.equals("restore")) {
            if(!BKNetwork.isNetworkReachable()) {
                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
            else {
                // freezes defaults to true; the restore runs whether or not the screen is frozen.
                boolean freezes = params.boolValueForProperty("freezes", true);
                if(freezes) {
                    final String message = BKResources.getLocalizedString(R.string.info_restoring_purchases, "구매 복원중...");
                    freezeWithMessage(message);
                }

                // Purchases, memberships and points are all refreshed together.
                mMainStore.restorePurchases();
                mMainStore.inquireMemberships();
                mMainStore.inquirePoints();

                // Lets the store callbacks tell the results of this restore from other purchase
                // updates.
                mRestoringPurchases = true;

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);

                // Read after the restore has started; the restore results use this value for
                // adding items.
                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if(action.equals("event")) {
            if(!BKNetwork.isNetworkReachable()) {
                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
            else {
                final String eventIdentifier = params.valueForProperty("event");
                if(eventIdentifier != null) {
                    queryEventForIdentifier(eventIdentifier, new RunBlock() {
                        public void run(Object obj) {
                            final StoreEvent event = (StoreEvent)obj;

                            promptEvent(event);

                            scheduleActionWhenDoneWithParams(params);
                            scheduleScriptWhenDoneWithParams(params);

                            mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                        }
                    });
                }
            }
        }
        else if(action.equals("coupon")) {
            if(!BKNetwork.isNetworkReachable()) {
                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
            else {
                // Without a coupon in params, the coupon form is shown so the user can enter one.
                final StoreCoupon coupon = getCouponForParams(params);
                if(coupon != null) {
                    final boolean freezes = params.boolValueForProperty("freezes", true);
                    if(freezes) {
                        final String message = BKResources.getLocalizedString(R.string.info_registering_coupon, "쿠폰 등록 중...");
                        freezeWithMessage(message);
                    }

                    // freezes defaults to true; registration continues either way.
                    mMainStore.registerCoupon(coupon);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);

                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                }
                else {
                    presentCouponForm();
                }
            }
        }
        else if(action.equals("token")) {
            if(!BKNetwork.isNetworkReachable()) {
                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
            else {
                final StoreToken token = getTokenForParams(params);
                if(token != null) {
                    final boolean freezes = params.boolValueForProperty("freezes", true);
                    if(freezes) {
                        final String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                        freezeWithMessage(message);
                    }

                    // A token only goes on when params yield one; otherwise the action does
                    // nothing.
                    mMainStore.processToken(token);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);

                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                }
            }
        }
        else if(action.equals("invoice")) {
            // Unlike coupon and token, an invoice is processed without a network check.
            final PaymentInvoice invoice = getInvoiceForParams(params);
            if(invoice != null) {
                final boolean freezes = params.boolValueForProperty("freezes", true);
                if(freezes) {
                    final String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                    freezeWithMessage(message);
                }

                mMainStore.processInvoice(invoice);

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);

                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if(action.equals("wishlist")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                    public void run(Object obj) {
                        final StoreItem item = (StoreItem) obj;
                        // Adding an item that is already in the wish list only shows a message, so
                        // the list never holds duplicates.
                        final WishList wishList = mWishList;

                        if (wishList.containsItem(item)) {
                            final String message = BKResources.getLocalizedString(R.string.msg_wishlist_002, "이미 위시리스트에 들어있습니다.");
                            showMessage(message);
                        } else {
                            wishList.addItem(item);

                            final String message = BKResources.getLocalizedString(R.string.msg_wishlist_001, "위시리스트에 저장되었습니다.");
                            showMessage(message);
                        }
                    }
                });
            }
        }
        else if(action.equals("notification")) {
            final String notificationIdentifier = params.valueForProperty("notification");
            if(notificationIdentifier != null) {
                queryNotificationForIdentifier(notificationIdentifier, new RunBlock() {
                    public void run(Object obj) {
                        final StoreNotification notification = (StoreNotification)obj;

                        // Nothing is scheduled when params give no dates, yet the success message
                        // is still shown.
                        final ArrayList<NotificationDate> dates = getNotificationDatesForParams(params);
                        if(dates != null)
                            mMainStore.scheduleNotificationWithDates(notification, dates);

                        final String message = BKResources.getLocalizedString(R.string.msg_notification_001, "로컬 알림이 등록되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if(action.equals("notification-cancel")) {
            final String notificationIdentifier = params.valueForProperty("notification");
            if(notificationIdentifier != null) {
                queryNotificationForIdentifier(notificationIdentifier, new RunBlock() {
                    public void run(Object obj) {
                        final StoreNotification notification = (StoreNotification)obj;

                        // Cancelling shows its confirmation whether or not the notification had
                        // been scheduled.
                        mMainStore.cancelNotification(notification);

                        final String message = BKResources.getLocalizedString(R.string.msg_notification_002, "로컬 알림이 취소되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if(action.equals("contents")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                // Contents need the book on the device; there is no download offer here, only an
                // alert.
                if(!booksItem.hasValidBook()) {
                    final String message = BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다.");
                    alertMessage(message);
                }
                else {
                    presentContentsViewForItem(booksItem);
                }
            }
        }
        else if(action.equals("marks")) {
            final String itemIdentifier = params.valueForProperty("item");
            if(itemIdentifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                // Marks need the book on the device, the same as contents.
                if(!booksItem.hasValidBook()) {
                    final String message = BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다.");
                    alertMessage(message);
                }
                else {
                    presentMarksViewForItem(booksItem);
                }
            }
        }
        else if(action.equals("app")) {
            final String identifier = params.valueForProperty("app");
            final Uri URL = params.URLForProperty("url");

            if(identifier != null || URL != null) {
                boolean shouldDownload = true;

                if(identifier != null) {
                    // An installed app that needs no update is opened as is, even when a URL is
                    // given.
                    if(shouldUpdateAppForIdentifierWithParams(identifier, params) == false) {
                        shouldDownload = false;
                    }
                }

                if(URL != null && shouldDownload) {
                    // Downloaded packages go to a "Downloads" folder under the cache directory.
                    final String downloadsDirectory = BaseKit.getPathForCacheDirectory();
                    final String downloadsBasePath = BKString.getStringByAppendingPathComponent(downloadsDirectory, "Downloads");

                    // Without an app identifier the file is named by the MD5 of the URL text, so
                    // the same URL always maps to the same cached file.
                    String filename = identifier;
                    if(filename == null)
                        filename = BKString.md5String(URL.toString());

                    final StoreFile file = mFileStorage.getFileForFilename(filename, downloadsBasePath, catalog);
                    file.setURL(params.URLForProperty("url"));

                    // Offline with a URL to fetch, the action stops here and the channel is not
                    // handled.
                    if(!BKNetwork.isNetworkReachable()) {
                        final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                        alertMessage(message);
                        return;
                    }

                    final String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                    freezeWithProgressMessage(message);

                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        public void run() {
                            downloadFileImmediately(file);
                        }
                    });

                    // Marks the downloading file as a package, so its completion installs it
                    // rather than opening it as a document.
                    mFileForPackage = file;
                    // Returning here skips the channel handling below; the package is handled once
                    // mFileForPackage finishes downloading.
                    return;
                }

                // identifier is never null here: with a null identifier shouldDownload stays true,
                // and since URL must then be non-null, the download branch above has already
                // returned.
                openAppForIdentifier(identifier);
            }

            // Also reached after an app was opened above, so "app" and "channel" together can open
            // two apps. The channel opens its first package under the channel's sort rule.
            final String channelIdentifier = params.valueForProperty("channel");
            if(channelIdentifier != null) {
                int numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);
                if(numberOfPackages > 0) {
                    final PackageSortRule rule = getPackageSortRuleForChannel(channelIdentifier, params);
                    final PapyrusPackage pkg = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channelIdentifier, rule);

                    if(pkg != null)
                        openAppForIdentifier(pkg.getIdentifier());
                }
            }
        }
        else if(action.equals("app-close")) {
            // Only a controller showing an app, one with a non-null mIdentifier, dismisses itself.
            if(mIdentifier != null) {
                dismissViewController(true);
            }
        }
        else if(action.equals("article")) {
            final String articleIdentifier = params.valueForProperty("article");
            if(articleIdentifier != null) {
                openArticleForIdentifier(articleIdentifier);
            }
        }
        else if(action.equals("ad")) {
            final String adIdentifier = params.valueForProperty("ad");
            if(adIdentifier != null) {
                if(!BKNetwork.isNetworkReachable()) {
                    final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    alertMessage(message);
                }
                else {
                    openAdForIdentifier(adIdentifier);

                    // Done action and script are only scheduled; they run when the ad finishes.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if(action.equals("link")) {
            if(!BKNetwork.isNetworkReachable()) {
                final String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
            else {
                final String promptMessage = params.valueForProperty("prompt-message");
                if(promptMessage != null) {
                    promptMessageWithNumber(1010,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        promptMessage,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"),
                        null);

                    // With "prompt-message", the link is not opened here. The params are kept in
                    // mParamsToPrompt for when the prompt is answered.
                    mParamsToPrompt = params;
                }
                else {
                    final Uri URL = params.URLForProperty("url");
                    // Link target defaults to "embedded"; a missing URL does nothing.
                    final String target = params.valueForProperty("target", "embedded");
                    if(URL != null) {
                        openURLWithTarget(URL, target);
                    }
                }
            }
        }
        else if(action.equals("login")) {
            presentCloudView();
        }
        else if(action.equals("sidebar")) {
            presentSidebarView();
        }
        else if(action.equals("sidebar-close")) {
            dismissSidebarView();
        }
        else if(action.equals("help")) {
            composeHelpMail();
        }
        else if(action.equals("clear-cache")) {
            final String promptMessage = params.valueForProperty("prompt-message");
            if(promptMessage != null) {
                promptMessageWithNumber(1016,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    promptMessage,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_ok, "확인"),
                    null);

                // With a prompt, clearing waits for the answer, and the done action and script are
                // only scheduled.
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // Without a prompt, clearing starts at once and its handler performs the done
                // action and script with a null result.
                clearAllCacheWithHandler(new RunBlock() {
                    public void run(Object obj) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if(action.equals("reset-app")) {
            final String promptMessage = params.valueForProperty("prompt-message");
            if(promptMessage != null) {
                promptMessageWithNumber(1017,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    promptMessage,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_reset, "초기화하기"),
                    null);

                // With a prompt, resetting waits for the answer, and the done action and script
                // are only scheduled.
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // Without a prompt, the reset starts at once and its handler performs the done
                // action and script with a null result.
                resetAppWithHandler(new RunBlock() {
                    public void run(Object obj) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
    }

}
