package net.jalsavo.storebase;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
    ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver,
    VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate,
    JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate,
    PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected BKScriptRuntime mScriptRuntime;
    protected UserSuggestHelper mSuggestHelper;
    /**
     * True from the start of a wrapper query until its store callback runs.
     */
    protected boolean mQueryingData;
    /**
     * Set once a device repair has been started on foreground.
     */
    protected boolean mRepairingDevice;
    /**
     * Set when a device inquiry is sent, so foregrounds do not send duplicates.
     */
    protected boolean mInquiringDevice;
    /**
     * Snapshots taken on each foreground from the store and cloud.
     */
    protected HashMap<String,SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mLastItemList;
    protected ArrayList<String> mMembershipProducts;
    protected MyBooksItem mReadingItem;
    /**
     * Passed together with mReadingItem when its location is saved.
     */
    protected String mReadingEpisode;
    /**
     * While null, a foreground triggers a device inquiry instead of item and user refreshes.
     */
    protected String mIdentifier;

    /**
     * Store purchases are checked first. The cloud is consulted only when the store says no, and
     * then under the item's identifier. If the cloud has no item with that identifier, the result
     * stays false.
     */
    public boolean containsItemInPurchasedProducts(StoreItem item, boolean allowsExpiry) {
        boolean contains = mMainStore.containsItemInPurchasedProducts(item, allowsExpiry);
        if (!contains) {
            CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
            if (cloudItem != null && mMainCloud.containsItem(cloudItem, allowsExpiry)) {
                contains = true;
            }
        }
        return contains;
    }

    public boolean isProductPurchased(StoreProduct product) {
        // Short-circuits: the cloud is not asked when the store already reports the product as
        // purchased.
        boolean purchased = (mMainStore.isProductPurchased(product) || mMainCloud.hasProduct(product));
        return purchased;
    }

    public boolean ignoresAddingItems() {
        // Expects a catalog with the identifier "MainApp" to be loaded. The flag is read from its
        // data dictionary under "ignore-adding-items".
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        HashMap<String,Object> catalogInfo = mainCatalog.getDataDict();
        return BKHashMap.getBoolForKey(catalogInfo, "ignore-adding-items");
    }

    public boolean ignoresAddingItemsForProduct(StoreProduct product, String type) {
        // A product marked as an instant item always qualifies, whatever the type. An instant
        // preview qualifies only for the type "preview". A null product gives false. type is
        // dereferenced only for instant previews, so it must be non-null in that case.
        return (product != null && ((product.instantPreview() && type.equals("preview")) || product.instantItem()));
    }

    /**
     * Each query wrapper below follows the same pattern. It freezes the UI with a localized
     * "requesting" message and sets mQueryingData. When the store calls back, it unfreezes and
     * clears the flag before passing the result on, so the caller's handler sees the controller
     * idle. The casts on lists are unchecked and do not verify element types.
     */
    public void queryProductForIdentifier(String identifier, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryProductForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreProduct product = (StoreProduct) param;
                unfreeze();
                mQueryingData = false;
                handler.run(product);
            }
        });
    }

    public void queryProductListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryProductListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreProduct> productList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(productList);
            }
        });
    }

    public void querySeriesForIdentifier(String identifier, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.querySeriesForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreSeries series = (StoreSeries) param;
                unfreeze();
                mQueryingData = false;
                handler.run(series);
            }
        });
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.querySeriesListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreSeries> seriesList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(seriesList);
            }
        });
    }

    public void queryItemForIdentifier(String identifier, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryItemForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreItem item = (StoreItem) param;
                unfreeze();
                mQueryingData = false;
                handler.run(item);
            }
        });
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryItemListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreItem> itemList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(itemList);
            }
        });
    }

    public void queryMembershipForIdentifier(String identifier, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreMembership membership = (StoreMembership) param;
                unfreeze();
                mQueryingData = false;
                handler.run(membership);
            }
        });
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryMembershipListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreMembership> membershipList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(membershipList);
            }
        });
    }

    public void queryPointsForIdentifier(String identifier, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StorePoints points = (StorePoints) param;
                unfreeze();
                mQueryingData = false;
                handler.run(points);
            }
        });
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryPointsListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StorePoints> pointsList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(pointsList);
            }
        });
    }

    public void queryEventForIdentifier(String identifier, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryEventForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreEvent event = (StoreEvent) param;
                unfreeze();
                mQueryingData = false;
                handler.run(event);
            }
        });
    }

    public void queryAppForIdentifier(String identifier, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryAppForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreApp app = (StoreApp) param;
                unfreeze();
                mQueryingData = false;
                handler.run(app);
            }
        });
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryAppListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreApp> appList = (ArrayList) param;
                unfreeze();
                mQueryingData = false;
                handler.run(appList);
            }
        });
    }

    public void queryAdForIdentifier(String identifier, boolean force, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryAdForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreAd ad = (StoreAd) param;
                unfreeze();
                mQueryingData = false;
                handler.run(ad);
            }
        });
    }

    public void queryNotificationForIdentifier(String identifier, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreNotification notification = (StoreNotification) param;
                unfreeze();
                mQueryingData = false;
                handler.run(notification);
            }
        });
    }

    public void queryProductListForPurchases(final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object param) {
                unfreeze();
                mQueryingData = false;
                handler.run(param);
            }
        });
    }

    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryItemListForProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                unfreeze();
                mQueryingData = false;
                handler.run(param);
            }
        });
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.queryItemListForProducts(products, new RunBlock() {
            @Override
            public void run(Object param) {
                unfreeze();
                mQueryingData = false;
                handler.run(param);
            }
        });
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        mQueryingData = true;
        mMainStore.querySeriesListForItems(items, new RunBlock() {
            @Override
            public void run(Object param) {
                unfreeze();
                mQueryingData = false;
                handler.run(param);
            }
        });
    }

    /**
     * Removes every item of the given products from local storage: the item and its book are
     * discarded, and it is dropped from the default bookcase, the purchases bookcase and the
     * recent list. The product list comes from a non-forced query. The handler always receives
     * null.
     */
    public void purgeProductListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_cleaning, "정리 중...");
        freezeWithMessage(message);
        mMainStore.queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreProduct> productList = (ArrayList) param;
                MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();

                for (StoreProduct product : productList) {
                    ArrayList<String> itemList = BKArrayList.safeArray(product.getItems());

                    for (String identifier : itemList) {
                        MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                        item.discard();
                        item.discardBook();
                        mBookcaseStorage.removeItemInBookcase(item, bookcase);
                        mBookcaseStorage.removeItemInPurchasesBookcase(item);
                        mRecentBooks.removeItem(item);
                    }
                }

                // Runs once after all removals, so a series emptied by items from several products
                // is pruned in one pass. Both lists are then persisted, and only after that is the
                // purchase info dropped.
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();
                mMainStore.removePurchaseInfoForProducts(productList);
                unfreeze();
                handler.run(null);
            }
        });
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // While the flag is set, later foregrounds do not start another repair, even if a device
        // to repair is still reported.
        if (!mRepairingDevice) {
            String oldIdentifier = getDeviceToRepair();
            if (oldIdentifier != null) {
                mMainStore.repairDeviceWithOldIdentifier(oldIdentifier);
                mRepairingDevice = true;
            }
        }
        // Runs only when logged in and no device inquiry is already pending. Without an identifier
        // the device is inquired first. Otherwise the item list, user info and profile image are
        // refreshed.
        if (!mInquiringDevice && mMainCloud.isLoggedIn()) {
            if (mIdentifier == null) {
                mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
                mInquiringDevice = true;
            } else {
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
        }
        if (shouldCompleteProcessingPurchases()) {
            completeProcessingPurchases();
        }
        mMainStore.updateBundleCatalogs();
        mBooksStorage.purgeExpiredItems();
        mBooksStorage.verifyWorkingDate();
        // Each snapshot is cleared before being refilled, so entries removed since the last
        // foreground do not linger. Each then reflects the store or cloud as of this foreground.
        mLastSubscriptionList.clear();
        mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
        mMembershipProducts.clear();
        mMembershipProducts.addAll(mMainStore.getProductIdentifiersForMemberships());
        mLastItemList.clear();
        mLastItemList.addAll(mMainCloud.getItemList().keySet());
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mMainStore.inquireAdult();
        // These two queries complete independently and each refreshes the catalog view, so the
        // view may update twice.
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object param) {
                updateCatalogView();
            }
        });
        mMainCloud.queryProductListForItems(new RunBlock() {
            @Override
            public void run(Object param) {
                updateCatalogView();
            }
        });
        // The deferred event is cleared after it is processed, so it is handled on this foreground
        // only and does not fire again on the next one.
        if (mMainStore.getDeferredEvent() != null) {
            processDeferredEvent(mMainStore.getDeferredEvent());
            mMainStore.setDeferredEvent(null);
        }
        // Progress of the open book is pushed right away and the sync queue saved, if the item may
        // sync to the cloud.
        if (mReadingItem != null) {
            if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
                mBooksStorage.syncItemImmediately(mReadingItem);
                mBooksStorage.saveSyncQueue();
            }
        }
        if (mMainController != null) {
            mMainController.didEnterForeground();
        }
        if (mSidebarController != null) {
            mSidebarController.didEnterForeground();
        }
        // A presented controller's type is not known here, so its didEnterForeground is looked up
        // by reflection. getMethod finds only public methods, including inherited ones. A missing
        // method raises NoSuchMethodException, and an exception thrown inside the call arrives
        // wrapped in InvocationTargetException; the catch below swallows both. Only one of the
        // presented controller or the topmost subview controller is notified, never both.
        if (getPresentedViewController() != null) {
            try {
                Class presentedClass = getPresentedViewController().getClass();
                Method method = presentedClass.getMethod("didEnterForeground");
                if (method != null) {
                    method.invoke(getPresentedViewController());
                }
            }
            catch (Exception e) {
            }
        } else {
            SubViewController topmostController = getTopmostSubViewController();
            if (topmostController != null) {
                topmostController.didEnterForeground();
            }
        }
        mSuggestHelper.didEnterForeground();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        // Status is updated and synchronized before anything is saved, so the saved location and
        // marks match the item's current state. If the item cannot sync to the cloud, its marks go
        // to the script hook instead of cloud sync.
        if (mReadingItem != null) {
            mReadingItem.updateStatus();
            mReadingItem.synchronize();
            if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
                mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
                mBooksStorage.syncMarksForItem(mReadingItem);
                mBooksStorage.syncReadingStepsForItem(mReadingItem);
            } else {
                performScriptWhenSaveMarksForItem(mReadingItem.getBook().getMarks(), mReadingItem);
            }
        }
        // All pending queues and storages are persisted on every trip to the background, whether
        // or not a book is open.
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBooksStorage.recordLastWorkingDate();
        mFileStorage.saveDownloadQueue();
        mBookcaseStorage.synchronize();
        mScriptRuntime.synchronize();
        if (mMainController != null) {
            mMainController.didEnterBackground();
        }
        if (mSidebarController != null) {
            mSidebarController.didEnterBackground();
        }
        // Same reflective dispatch as on foreground: the presented controller gets
        // didEnterBackground only if it has a public no-argument method of that name, and any
        // failure is swallowed.
        if (getPresentedViewController() != null) {
            try {
                Class presentedClass = getPresentedViewController().getClass();
                Method method = presentedClass.getMethod("didEnterBackground");
                if (method != null) {
                    method.invoke(getPresentedViewController());
                }
            }
            catch (Exception e) {
            }
        } else {
            SubViewController topmostController = getTopmostSubViewController();
            if (topmostController != null) {
                topmostController.didEnterBackground();
            }
        }
        mSuggestHelper.didEnterBackground();
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        // An NFC tag-discovered intent takes precedence. If it carries no tag it is ignored and
        // not passed to the superclass.
        if (action != null && action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                didReceiveNfcTag(tag);
            }
        } else {
            // An intent carrying a "Notification" string extra is treated as a notification for
            // that identifier. Any other intent falls through to the superclass.
            String identifier = intent.getStringExtra("Notification");
            if (identifier != null) {
                didReceiveNotificationForIdentifier(identifier);
            } else {
                super.handleIntent(intent);
            }
        }
    }
}
