/*
 * Keeps the local library of downloaded books for one storage identifier and drives three
 * background queues. Book downloads go through MainStore, per-item cloud sync of location, marks
 * and reading steps goes through MainCloud, and usage track records are handed to MainTracker.
 * Instances are shared per identifier through a static registry, with lockRef and unlockRef, and
 * each instance observes the store, cloud and tracker obtained for the same identifier. The
 * download and sync queues hold MyBooksItem objects from one per-identifier cache, are saved as
 * identifier lists in files under the base path, and are advanced both by completion callbacks and
 * by main-looper timers. Syncing one item is a chain of location, then marks, then reading steps,
 * each started from the previous step's callback, while a signed working-date file and a server
 * date check decide when books with expiry dates are discarded.
 */
package net.jalsavo.papyrus.mybooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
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
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;

/**
 * One instance per key lives in sMainStorages; it registers as observer of the MainStore,
 * MainCloud and MainTracker looked up with the same identifier and acts on the download,
 * purchase-info, item-list, location, marks, reading-steps and current-date callbacks, leaving the
 * rest empty.
 */
public class MyBooksStorage extends BKSingleInstance
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver {

    /**
     * Registry of live storages keyed by identifier, or by "__MAIN__" for a null identifier; it is
     * created lazily on the first lookup and loses an entry in didRelease.
     */
    private static HashMap<String, MyBooksStorage> sMainStorages = null;

    /**
     * Services for this storage's identifier, fetched in the constructor and released in
     * didRelease; the store downloads books and answers purchase questions, the cloud syncs
     * reading data and the tracker takes track records.
     */
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    /**
     * Directory holding the item data and the downloads.xml, synclist.xml, tracklist.xml and
     * .datemark files.
     */
    private String mBasePath;
    private String mIdentifier;
    private Delegate mDelegate;
    /**
     * Cache of one MyBooksItem per identifier, filled on demand by getItemForIdentifier; the
     * queues' contains and remove calls and the == checks against mDownloadingItem and
     * mSyncingItem rely on there being a single object per identifier.
     */
    protected HashMap<String, MyBooksItem> mItemDict;
    /**
     * Pending downloads in order; while a download runs, its item is at the head and stays in the
     * list until didFinishDownloadItem or didFailToDownloadItem removes it.
     */
    protected ArrayList<MyBooksItem> mDownloadQueue;
    /**
     * Periodic trigger that restarts downloading when idle; it is null while the cellular warning
     * is open, so ticks already queued do nothing until a button restarts it.
     */
    protected Timer mDownloadTimer;
    /**
     * Item whose download is in progress, or null when idle; the add methods and the timer check
     * it so that a second download is not started on top of it.
     */
    private MyBooksItem mDownloadingItem;
    /**
     * Items waiting for cloud sync; an item leaves only after its reading steps have synced, so an
     * item whose step sync fails stays here for a later timer tick.
     */
    protected ArrayList<MyBooksItem> mSyncQueue;
    protected Timer mSyncTimer;
    /**
     * Set by syncToCloud and cleared when the whole-library sync reports finish or failure to the
     * delegate.
     */
    private boolean mSyncingCloud;
    /**
     * Item currently in the location, marks, reading-steps chain, or null; each callback compares
     * its item with this one to decide whether to continue the chain.
     */
    private MyBooksItem mSyncingItem;
    /**
     * Track records waiting to be handed to MainTracker on a track timer tick while the network is
     * reachable.
     */
    protected ArrayList<TrackRecord> mTrackList;
    protected Timer mTrackTimer;

    /**
     * Delegate provides methods to listen to notification messages
     * coming from {@link MyBooksStorage}.
     */
    public interface Delegate {
        /**
         * Sent when the store reports the file size; until then the item holds Long.MAX_VALUE as
         * its size, set when it was queued.
         */
        void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long fileSize);
        /**
         * receivedSize is the value the store reported, which is also stored on the item before
         * this call.
         */
        void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize);
        void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item);
        /**
         * error is the store or cloud code, 404 when no purchase info could be found for a
         * "normal" item, or 206 when the user chose later on the cellular warning.
         */
        void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        /**
         * Sent once the sync queue is empty after syncToCloud, either right after the "mark" list
         * is queued or when the last item's reading steps finish.
         */
        void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage);
        void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int error);
        void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item);
        void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item);
        void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        /**
         * episode is null for the whole-item location fetched as the first step of an item sync; a
         * remote location older than the local reading date is reported through the failure method
         * with 304.
         */
        void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error);
        void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error);
        void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage);
    }

    /**
     * Returns the shared storage for the identifier, creating it on first use, and takes a
     * reference with lockRef on every call; each call needs a matching releaseMainStorage so that
     * didRelease can run and drop the registry entry.
     */
    public static MyBooksStorage getMainStorageForIdentifier(String identifier) {
        if (sMainStorages == null) {
            sMainStorages = new HashMap<>();
        }
        // A null identifier maps to "__MAIN__", so getMainStorage() and
        // getMainStorageForIdentifier(null) return the same instance.
        String key = identifier != null ? identifier : "__MAIN__";
        MyBooksStorage mainStorage = sMainStorages.get(key);
        if (mainStorage == null) {
            // The main storage lives in <library>/Books; a named storage replaces that with
            // <library>/<identifier>, so identifier "kids" gives <library>/kids and never sits
            // under Books.
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Books");
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            }
            mainStorage = new MyBooksStorage(basePath, identifier);
            sMainStorages.put(key, mainStorage);
        }
        mainStorage.lockRef();
        return mainStorage;
    }

    public static MyBooksStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    /**
     * Drops one reference taken by getMainStorageForIdentifier or getMainStorage.
     */
    public static void releaseMainStorage(MyBooksStorage mainStorage) {
        mainStorage.unlockRef();
    }

    /**
     * Initializes with a given base path and identifier.
     * @param basePath The directory where the items are stored.
     * @param identifier The identifier, or null for the main storage.
     */
    public MyBooksStorage(String basePath, String identifier) {
        super();
        mBasePath = basePath;
        mIdentifier = identifier;
        // The base directory, with any missing parents, is created before any list file in it is
        // read or written.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        // Each service is looked up with this storage's identifier; the matching release calls are
        // made in didRelease.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier);
        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        // mItemDict must exist before the list loaders run, because they resolve identifiers
        // through getItemForIdentifier, which also uses mMainStore assigned above.
        mItemDict = new HashMap<>();
        // Queues are restored from their files before the timers start, so the first tick already
        // sees the work saved by an earlier run.
        loadDownloadList();
        loadSyncList();
        loadTrackList();
        startDownloadTimer();
        startSyncTimer();
        startTrackTimer();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isSyncingCloud() {
        return mSyncingCloud;
    }

    public MyBooksItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public MyBooksItem getSyncingItem() {
        return mSyncingItem;
    }

    /**
     * Returns the items of the app.
     * @return The array of {@link MyBooksItem}.
     */
    public ArrayList<MyBooksItem> getItems() {
        // Returns a new list, so callers can iterate or change it without touching the cache; its
        // order follows the HashMap and is not stable.
        return new ArrayList<>(mItemDict.values());
    }

    /**
     * Returns the item for a given identifier.
     * @param identifier The identifier.
     * @return An instance of {@link MyBooksItem}.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        // Never returns null: an unknown identifier creates and caches a new item rooted at
        // mBasePath, which is how observer callbacks about items not yet seen still get an object
        // to update.
        MyBooksItem item = mItemDict.get(identifier);
        if (item == null) {
            item = new MyBooksItem(identifier, mBasePath, mMainStore);
            mItemDict.put(identifier, item);
        }
        return item;
    }

    /**
     * Cancels pending downloads and syncs, clears both queues and forgets all items.
     */
    public void resetItems() {
        // The running download and sync are cancelled before the queues are cleared, so store or
        // cloud callbacks that arrive for them later find mDownloadingItem and mSyncingItem null.
        if (mDownloadingItem != null) {
            cancelDownloading();
        }
        removeAllItemsInDownloadQueue();
        // The emptied queues are written to disk as well, so they stay empty after the next
        // launch.
        saveDownloadList();
        if (mSyncingItem != null) {
            cancelSyncing();
        }
        removeAllItemsInSyncQueue();
        saveSyncList();
        // Items are forgotten last; the next getItemForIdentifier call creates fresh objects.
        mItemDict.clear();
    }

    /**
     * Synchronizes with the cloud.
     */
    public void syncToCloud() {
        // A list version of 0 means no full item list is held yet, so the full list is fetched
        // first and cloudDidInquireItemList then asks for the "mark" list; otherwise the "mark"
        // list is requested at once.
        if (mMainCloud.getVersionOfItemList() == 0) {
            mMainCloud.inquireItemList();
        } else {
            mMainCloud.inquireItemListWithFilter("mark");
        }
        // Both flags are read by the item-list callbacks, which clear them when the "mark" list
        // arrives or a request fails.
        mWaitingItemsToSync = true;
        mSyncingCloud = true;
    }

    /**
     * Discard all expired items.
     */
    public void purgeExpiredItems() {
        // Discards only books whose item reports expired() and whose book is still valid on disk.
        for (MyBooksItem item : mItemDict.values()) {
            if (item.expired() && item.hasValidBook()) {
                item.discardBook();
            }
        }
    }

    /**
     * Discard all expiry items.
     */
    public void discardExpiryItems() {
        // Stricter than purgeExpiredItems: any valid book whose item has an expiry date at all is
        // discarded, expired or not; verifyWorkingDate and storeDidReceiveCurrentDate use it when
        // the device clock looks wrong.
        for (MyBooksItem item : mItemDict.values()) {
            if (item.getExpiredDate() != null && item.hasValidBook()) {
                item.discardBook();
            }
        }
    }

    /**
     * Refreshes the path of the items with downloaded files.
     */
    public void refreshItemPaths() {
        for (MyBooksItem item : mItemDict.values()) {
            // Paths are refreshed before the size is recomputed, so the size is measured at the
            // item's current location.
            item.refreshPaths();
            item.updateStorageSize();
        }
    }

    /**
     * Repairs the downloaded books of the items in the given product.
     */
    public void repairItemsForProduct(StoreProduct product) {
        // Identifiers from the product that are not in mItemDict are skipped, so only items
        // already loaded by this storage and holding a valid book are repaired.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            MyBooksItem item = mItemDict.get(itemIdentifier);
            if (item != null && item.hasValidBook()) {
                item.getBook().repair();
            }
        }
    }

    public void repairAllItemsInCloud() {
        // Walks the cloud's item list by identifier and repairs each matching local item whose
        // book is valid.
        for (String itemIdentifier : mMainCloud.getItemList().keySet()) {
            MyBooksItem item = mItemDict.get(itemIdentifier);
            if (item != null && item.hasValidBook()) {
                item.getBook().repair();
            }
        }
    }

    public void repairAllPreviewItems() {
        for (MyBooksItem item : mItemDict.values()) {
            // Only items of type "preview" with a valid book are repaired.
            if (item.hasValidBook() && item.getType().equals("preview")) {
                item.getBook().repair();
            }
        }
    }

    /**
     * Tests if the given items can be restored or not.
     * @param item {@link MyBooksItem} object.
     * @return Returns YES if item can be restored; otherwise, NO.
     */
    public boolean canRestoreItem(MyBooksItem item) {
        // True when the cloud holds a copy that has not expired, or, failing that, when the local
        // item is "normal" and not expired; a "preview" item that the cloud does not know gives
        // false.
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        return (cloudItem != null && !cloudItem.expired()) ||
               (item.getType().equals("normal") && !item.expired());
    }

    /**
     * Tests if the given items can be opened or not.
     * @param item {@link MyBooksItem} object.
     * @return Returns YES if item can be opened; otherwise, NO.
     */
    public boolean canOpenItem(MyBooksItem item) {
        return item.hasValidBook();
    }

    /**
     * Tests if the given items can be updated or not.
     * @param item {@link MyBooksItem} object.
     * @return Returns YES if item can be updated; otherwise, NO.
     */
    public boolean canUpdateItem(MyBooksItem item) {
        // Offered only when the book is on disk and the store knows a version that differs from
        // the item's; an unknown store item or a null store version gives false.
        StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
        String version = (storeItem != null ? storeItem.getVersion() : null);
        return item.hasValidBook() && version != null && version.equals(item.getVersion()) == false;
    }

    /**
     * Tests if the given item can be synced to cloud.
     * @param item {@link MyBooksItem} object.
     * @return Returns YES if the item can be synced to cloud; otherwise, NO.
     */
    public boolean canItemSyncToCloud(MyBooksItem item) {
        // An item counts as cloud-backed when the cloud has a CloudItem for its identifier; items
        // without one are skipped by syncFirstItemInSyncQueue and get no "download" action
        // recorded.
        return mMainCloud.getItemForIdentifier(item.getIdentifier()) != null;
    }

    /**
     * Adds item to download queue.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void addItemToDownloadQueue(MyBooksItem item) {
        // Sizes are reset only when the item is newly queued, so adding an item that is already
        // queued keeps its progress; the size stays Long.MAX_VALUE until
        // storeWillStartDownloadItem reports the real one.
        if (mDownloadQueue.contains(item) == false) {
            item.setFileSize(Long.MAX_VALUE);
            item.setReceivedSize(0);
            mDownloadQueue.add(item);
        }
        // Nothing starts while another download runs or the network is unreachable; the download
        // timer picks the queue up later.
        if (BKNetwork.isNetworkReachable() && mDownloadingItem == null) {
            // On cellular without permission the warning opens once: while mItemToPrompt is set no
            // second dialog is built, and the download timer stays stopped until
            // didClickButtonAtIndex restarts it.
            if (BKNetwork.isCellularNetwork() && BKNetwork.isCellularNetworkAllowed() == false) {
                if (mItemToPrompt == null) {
                    // Each text lookup pairs a resource id with literal text passed along with it.
                    String message = BKResources.getLocalizedString(R.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                    // Number 1001 routes the taps to the network-warning branch of
                    // didClickButtonAtIndex; "later" is the cancel button at index 0 and "ok" the
                    // first other button at index 1.
                    promptMessageWithNumber(1001,
                            BKResources.getLocalizedString(R.string.alert_warning, "경고"),
                            message,
                            BKResources.getLocalizedString(R.string.label_later, "나중에"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                    stopDownloadTimer();
                }
                // Set even when a prompt is already open, so the latest item is the one failed
                // with 206 if the user picks later.
                mItemToPrompt = item;
            } else {
                downloadFirstItemInDownloadQueue();
            }
        }
    }

    /**
     * Downloads item immediately, moving the current download back into the queue.
     * The calling thread will not get blocked.
     * @param item {@link MyBooksItem} to download.
     */
    public void downloadItemImmediately(MyBooksItem item) {
        // The running download is put back at the head and cancelled, so it resumes after the new
        // item. Example: downloading A with queue [A, B] stays [A, B] after the remove and insert,
        // and adding D then gives [D, A, B].
        if (mDownloadingItem != null) {
            mDownloadQueue.remove(mDownloadingItem);
            mDownloadQueue.add(0, mDownloadingItem);
            cancelDownloading();
        }
        // Progress is reset every time here, unlike addItemToDownloadQueue, which resets it only
        // for newly queued items.
        item.setFileSize(Long.MAX_VALUE);
        item.setReceivedSize(0);
        // An existing entry is removed first so the item does not appear twice in the queue.
        if (mDownloadQueue.contains(item)) {
            mDownloadQueue.remove(item);
        }
        mDownloadQueue.add(0, item);
        // mDownloadingItem is not checked here because any running download was cancelled above.
        if (BKNetwork.isNetworkReachable() == true) {
            if (BKNetwork.isCellularNetwork() && BKNetwork.isCellularNetworkAllowed() == false) {
                if (mItemToPrompt == null) {
                    String message = BKResources.getLocalizedString(R.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                    promptMessageWithNumber(1001,
                            BKResources.getLocalizedString(R.string.alert_warning, "경고"),
                            message,
                            BKResources.getLocalizedString(R.string.label_later, "나중에"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                    stopDownloadTimer();
                }
                mItemToPrompt = item;
            } else {
                downloadFirstItemInDownloadQueue();
            }
        }
    }

    /**
     * Remove item in download queue.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void removeItemInDownloadQueue(MyBooksItem item) {
        mDownloadQueue.remove(item);
    }

    /**
     * Remove all items in download queue.
     */
    public void removeAllItemsInDownloadQueue() {
        mDownloadQueue.clear();
    }

    /**
     * Test if download queue is empty or not.
     * @return Returns YES if download queue is empty; otherwise, NO.
     */
    public boolean isDownloadQueueEmpty() {
        return mDownloadQueue.size() == 0;
    }

    /**
     * Test if download queue contains specified item or not.
     * @param item An instance of {@link MyBooksItem}.
     * @return Returns YES if download queue contains specified item; otherwise, NO.
     */
    public boolean containsItemInDownloadQueue(MyBooksItem item) {
        return mDownloadQueue.contains(item);
    }

    /**
     * Test if specified item is downloading or not.
     * @param item An instance of {@link MyBooksItem}.
     * @return Returns YES if specified item is downloading; otherwise, NO.
     */
    public boolean isDownloadingItem(MyBooksItem item) {
        // Identity comparison, which works because getItemForIdentifier hands out one object per
        // identifier.
        return mDownloadingItem == item;
    }

    /**
     * Cancels current download.
     */
    public void cancelDownloading() {
        // Precondition: mDownloadingItem is not null, which the callers in this class check first;
        // the item stays in mDownloadQueue and only the in-progress marker is cleared.
        StoreItem storeItem = mMainStore.getItemForIdentifier(mDownloadingItem.getIdentifier());
        mMainStore.cancelDownloadingItem(storeItem);
        mDownloadingItem = null;
    }

    /**
     * Saves the currently added download items.
     */
    public void saveDownloadQueue() {
        saveDownloadList();
    }

    /**
     * Add item to sync queue.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void addItemToSyncQueue(MyBooksItem item) {
        // Duplicates are ignored; syncing starts at once only when the network is reachable and no
        // item is syncing, otherwise the sync timer picks the queue up.
        if (mSyncQueue.contains(item) == false) {
            mSyncQueue.add(item);
        }
        if (BKNetwork.isNetworkReachable() && mSyncingItem == null) {
            syncFirstItemInSyncQueue();
        }
    }

    /**
     * Immediately sync specified item, moving the currently syncing item back into the queue.
     * The method stops current sync before updating marks/reading steps for
     * the specified item.
     */
    public void syncItemImmediately(MyBooksItem item) {
        // Same reordering as downloadItemImmediately: the interrupted item goes back to the head
        // and the requested item is placed before it.
        if (mSyncingItem != null) {
            mSyncQueue.remove(mSyncingItem);
            mSyncQueue.add(0, mSyncingItem);
            cancelSyncing();
        }
        if (mSyncQueue.contains(item)) {
            mSyncQueue.remove(item);
        }
        mSyncQueue.add(0, item);
        // syncFirstItemInSyncQueue takes the first cloud-backed item, which is this one when it
        // has a CloudItem; otherwise a later queued item is synced instead.
        if (BKNetwork.isNetworkReachable()) {
            syncFirstItemInSyncQueue();
        }
    }

    /**
     * Remove item in sync queue.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void removeItemInSyncQueue(MyBooksItem item) {
        mSyncQueue.remove(item);
    }

    /**
     * Remove all items in sync queue.
     */
    public void removeAllItemsInSyncQueue() {
        mSyncQueue.clear();
    }

    /**
     * Tests if sync queue is empty or not.
     * @return Returns YES if sync queue is empty; otherwise, NO.
     */
    public boolean isSyncQueueEmpty() {
        return mSyncQueue.size() == 0;
    }

    /**
     * Test if sync queue contains specified item or not.
     * @param item An instance of {@link MyBooksItem}.
     * @return Returns YES if sync queue contains this item; otherwise, NO.
     */
    public boolean containsItemInSyncQueue(MyBooksItem item) {
        return mSyncQueue.contains(item);
    }

    /**
     * Test if specified item is syncing or not.
     * @param item An instance of {@link MyBooksItem}.
     * @return Returns YES if specified item is syncing; otherwise, NO.
     */
    public boolean isSyncingItem(MyBooksItem item) {
        return mSyncingItem == item;
    }

    /**
     * Cancels current sync.
     */
    public void cancelSyncing() {
        // Precondition: mSyncingItem is not null; the cloud requests for its CloudItem are
        // cancelled and the item stays in the sync queue.
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(mSyncingItem.getIdentifier());
        mMainCloud.cancelRequestsForItem(cloudItem);
        mSyncingItem = null;
    }

    /**
     * Saves the currently added sync items.
     */
    public void saveSyncQueue() {
        saveSyncList();
    }

    /**
     * Updates recent location for specified item.
     * @param item An instance of {@link MyBooksItem}.
     * @param episode The episode identifier.
     */
    public void updateLocationForItem(MyBooksItem item, String episode) {
        // Starts an asynchronous request answered in cloudDidInquireRecentLocationForItem; with a
        // null episode it is also the first step of an item sync.
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        mMainCloud.inquireRecentLocationForItem(cloudItem, episode);
    }

    /**
     * Saves recent location for specified item.
     * @param item An instance of {@link MyBooksItem}.
     * @param episode The episode identifier.
     */
    public void saveLocationForItem(MyBooksItem item, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // Sends the item's stored location for the episode together with its volume; the answer
        // arrives in cloudDidSaveRecentLocationForItem or its failure method.
        long location = item.getRecentLocationForEpisode(episode);
        mMainCloud.saveRecentLocationForItem(location, item.getVolume(), cloudItem, episode);
    }

    /**
     * Synchronizes marks for specified item.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void syncMarksForItem(MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // ensureSyncMarksValid runs first so the version sent comes from the item's loaded sync
        // marks; the answer arrives in cloudDidInquireMarksForItem or its failure method.
        item.ensureSyncMarksValid();
        mMainCloud.inquireMarksForItem(cloudItem, item.getVersionOfSyncMarks());
    }

    /**
     * Synchronizes reading steps for specified item.
     * @param item An instance of {@link MyBooksItem}.
     */
    public void syncReadingStepsForItem(MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // ensureSyncStepsValid runs first so the version sent comes from the item's loaded sync
        // steps; the answer arrives in cloudDidInquireReadingStepsForItem or its failure method.
        item.ensureSyncStepsValid();
        mMainCloud.inquireReadingStepsForItem(cloudItem, item.getVersionOfSyncSteps());
    }

    /**
     * Records action for specified item.
     * @param action The action (i.e. download, etc.)
     * @param item An instance of {@link MyBooksItem}.
     */
    public void recordActionForItem(String action, MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // The action is recorded against the item's CloudItem; the cloud's result callbacks for it
        // are empty here.
        mMainCloud.recordActionForItem(action, cloudItem);
    }

    /**
     * Saves a track record.
     * @param track An instance of {@link TrackRecord}.
     */
    public void saveTrackRecord(TrackRecord track) {
        // Only appended in memory; processTrackList hands the list to the tracker on a track timer
        // tick.
        mTrackList.add(track);
    }

    /**
     * Verifies the working date is valid.
     */
    public void verifyWorkingDate() {
        // The clock is checked only when the store has purchases that expire; otherwise the method
        // does nothing.
        boolean hasExpiryPurchases = mMainStore.hasExpiryPurchases();
        if (hasExpiryPurchases == true) {
            // A failed check alerts the user, discards every book with an expiry date, then
            // records the current time as the new working date before informing the delegate.
            if (isValidWorkingDate() == false) {
                String message = BKResources.getLocalizedString(R.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다.");
                alertMessage(message);
                discardExpiryItems();
                recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            } else {
                // The local check passed, so the server date is fetched;
                // storeDidReceiveCurrentDate compares it with the device clock.
                mMainStore.queryCurrentDate();
            }
        }
    }

    /**
     * Records the last working date.
     */
    public void recordLastWorkingDate() {
        saveWorkingDate(new Date());
    }

    /**
     * If the working date is valid or not.
     * @return Returns YES if working date is valid; otherwise, NO.
     */
    public boolean isValidWorkingDate() {
        // Valid when no trusted date is stored or the stored date is strictly earlier than now.
        // Example: a stored date one hour ahead of the device clock, as after setting the clock
        // back, gives false.
        Date workingDate = loadWorkingDate();
        return workingDate == null || workingDate.before(new Date());
    }

    /**
     * Returns the storage size of all MyBooks items.
     * @return The storage size.
     */
    public long getStorageSize() {
        // Sums each cached item's reported storage size; items not yet in mItemDict are not
        // counted.
        long storageSize = 0;
        for (MyBooksItem item : mItemDict.values()) {
            storageSize += item.getStorageSize();
        }
        return storageSize;
    }

    // region <Download Queue>

    private void loadDownloadList() {
        // Reads identifiers from downloads.xml and drops items whose book is already valid, so a
        // download that finished before the list was last saved is not fetched again.
        ArrayList<Object> downloadList = BKArrayList.getArrayWithContentsOfFile(getPathForDownloadList());
        mDownloadQueue = new ArrayList<>();
        for (Object identifier : downloadList) {
            // Each entry is cast to String, so the file is expected to hold identifier strings
            // only.
            MyBooksItem item = getItemForIdentifier((String) identifier);
            if (item.hasValidBook() == false) {
                mDownloadQueue.add(item);
            }
        }
    }

    /**
     * Only identifiers are written; sizes and other item state stay with the items.
     */
    private void saveDownloadList() {
        ArrayList<Object> downloadList = new ArrayList<>();
        for (MyBooksItem item : mDownloadQueue) {
            downloadList.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(downloadList, getPathForDownloadList());
    }

    private String getPathForDownloadList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    /**
     * The head is taken but not removed; it leaves the queue in didFinishDownloadItem or
     * didFailToDownloadItem, and an empty queue leaves mDownloadingItem as it was.
     */
    private void downloadFirstItemInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingItem = mDownloadQueue.get(0);
            // Missing purchase info is resolved first: through the cloud when logged in and the
            // cloud knows the item, with the download continued in
            // cloudDidInquirePurchaseInfoForItem.
            if (hasPurchaseInfoForItem(mDownloadingItem) == false) {
                if (mMainCloud.isLoggedIn()) {
                    CloudItem cloudItem = mMainCloud.getItemForIdentifier(mDownloadingItem.getIdentifier());
                    if (cloudItem != null) {
                        mMainCloud.inquirePurchaseInfoForItem(cloudItem);
                        // Returns with mDownloadingItem already set, so the timer and the add
                        // methods do not start another download while the inquiry is pending.
                        return;
                    }
                }
                // Query the purchased products again, then retry or fail.
                mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object object) {
                        // The block reads mDownloadingItem when it runs, not when the query
                        // started; failure is reported with 404, which also removes the item from
                        // the queue.
                        if (hasPurchaseInfoForItem(mDownloadingItem)) {
                            downloadItem(mDownloadingItem);
                        } else {
                            didFailToDownloadItem(mDownloadingItem, 404);
                        }
                    }
                });
            } else {
                downloadItem(mDownloadingItem);
            }
        }
    }

    /**
     * Only "normal" items need a purchased product that contains them; any other type counts as
     * having purchase info, so "preview" returns true without a store lookup.
     */
    private boolean hasPurchaseInfoForItem(MyBooksItem item) {
        boolean hasPurchaseInfo = true;
        if (item.getType().equals("normal")) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
            if (storeItem == null || mMainStore.containsItemInPurchasedProducts(storeItem, true) == false) {
                hasPurchaseInfo = false;
            }
        }
        return hasPurchaseInfo;
    }

    /**
     * Finds the purchased product holding the item and its purchase info, either of which may be
     * null, and starts the store download into the cache path; progress and the result arrive
     * through the store observer methods.
     */
    private void downloadItem(MyBooksItem item) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
        StoreProduct product = mMainStore.getPurchasedProductContainsItem(storeItem);
        PurchaseInfo purchaseInfo = (product != null ? mMainStore.getPurchaseInfoForProduct(product) : null);
        String pathToDownload = getPathForDownloadItem(item);
        // The type passed is mDownloadingItem's, so this method is called with the current
        // download.
        mMainStore.downloadItem(storeItem, mDownloadingItem.getType(), pathToDownload, product, purchaseInfo);
    }

    private String getPathForDownloadItem(MyBooksItem item) {
        // Example: identifier "b42" downloads to <cache>/Downloads/b42.bxp;
        // storeDidFinishDownloadItem rebuilds the same path to unpack and delete the file.
        String directoryPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        String fileName = String.format("%s.bxp", item.getIdentifier());
        return BKString.getStringByAppendingPathComponent(directoryPath, fileName);
    }

    private void startDownloadTimer() {
        // The handler is bound to the main looper, so handleDownloadTimer runs on the main thread;
        // the null check skips ticks that arrive after stopDownloadTimer.
        final MyBooksStorage storage = this;
        mDownloadTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (storage.mDownloadTimer != null) {
                    handleDownloadTimer();
                }
            }
        });
    }

    /**
     * Accepts a null timer, so it can be called when the timer is already stopped.
     */
    private void stopDownloadTimer() {
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
        }
        mDownloadTimer = null;
    }

    /**
     * Starts the next download only when idle, online and not on a cellular link that is
     * disallowed; in that last case the queue waits for a prompt from one of the add methods.
     */
    private void handleDownloadTimer() {
        if (mDownloadingItem == null && BKNetwork.isNetworkReachable()
                && !(BKNetwork.isCellularNetwork() && BKNetwork.isCellularNetworkAllowed() == false)) {
            downloadFirstItemInDownloadQueue();
        }
    }

    // endregion

    // region <Sync Queue>

    private void loadSyncList() {
        // Unlike the download list, every stored identifier is queued again, whether or not the
        // item can currently sync.
        ArrayList<Object> syncList = BKArrayList.getArrayWithContentsOfFile(getPathForSyncList());
        mSyncQueue = new ArrayList<>();
        for (Object object : syncList) {
            String identifier = (String) object;
            MyBooksItem item = getItemForIdentifier(identifier);
            mSyncQueue.add(item);
        }
    }

    private void saveSyncList() {
        ArrayList<Object> syncList = new ArrayList<>();
        for (MyBooksItem item : mSyncQueue) {
            syncList.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(syncList, getPathForSyncList());
    }

    private String getPathForSyncList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "synclist.xml");
    }

    /**
     * Picks the first queued item that has a CloudItem, starts its location inquiry with a null
     * episode and marks it as syncing; items without a CloudItem are skipped but stay queued, and
     * if none qualifies mSyncingItem is left unchanged.
     */
    private void syncFirstItemInSyncQueue() {
        for (MyBooksItem itemToSync : mSyncQueue) {
            if (canItemSyncToCloud(itemToSync) == true) {
                // The chain continues in cloudDidInquireRecentLocationForItem, which goes on to
                // marks only when episode is null and the item matches mSyncingItem.
                updateLocationForItem(itemToSync, null);
                mSyncingItem = itemToSync;
                break;
            }
        }
    }

    /**
     * Same main-looper handler and null-check pattern as the download timer.
     */
    private void startSyncTimer() {
        final MyBooksStorage storage = this;
        mSyncTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (storage.mSyncTimer != null) {
                    handleSyncTimer();
                }
            }
        });
    }

    private void stopSyncTimer() {
        // Unlike stopDownloadTimer, this calls cancel without a null check; it is called from
        // didRelease.
        mSyncTimer.cancel();
        mSyncTimer = null;
    }

    private void handleSyncTimer() {
        // Starts the next item sync only when none is running and the network is reachable.
        if (mSyncingItem == null && BKNetwork.isNetworkReachable()) {
            syncFirstItemInSyncQueue();
        }
    }

    // endregion

    // region <Track List>

    private void loadTrackList() {
        // Each entry is a map of one record; missing numeric fields become 0 through the defaults
        // passed to getNumberForKey.
        ArrayList<Object> trackList = BKArrayList.getArrayWithContentsOfFile(getPathForTrackList());
        mTrackList = new ArrayList<>();
        for (Object object : trackList) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> trackDict = (HashMap<String, Object>) object;
            TrackRecord track = new TrackRecord();
            track.setUser(BKHashMap.getStringForKey(trackDict, "user"));
            track.setItem(BKHashMap.getStringForKey(trackDict, "item"));
            track.setProduct(BKHashMap.getStringForKey(trackDict, "product"));
            track.setPoints(BKHashMap.getStringForKey(trackDict, "points"));
            track.setDate(BKHashMap.getDateForKey(trackDict, "date"));
            track.setDuration(BKHashMap.getNumberForKey(trackDict, "duration", 0).longValue());
            track.setLocation(BKHashMap.getNumberForKey(trackDict, "location", 0).longValue());
            track.setVolume(BKHashMap.getNumberForKey(trackDict, "volume", 0).longValue());
            mTrackList.add(track);
        }
    }

    /**
     * Writes the same keys that loadTrackList reads, so a new field has to be added to both.
     */
    private void saveTrackList() {
        ArrayList<Object> trackList = new ArrayList<>();
        for (TrackRecord track : mTrackList) {
            HashMap<String, Object> trackDict = new HashMap<>();
            trackDict.put("user", track.getUser());
            trackDict.put("item", track.getItem());
            trackDict.put("product", track.getProduct());
            trackDict.put("points", track.getPoints());
            trackDict.put("date", track.getDate());
            trackDict.put("duration", track.getDuration());
            trackDict.put("location", track.getLocation());
            trackDict.put("volume", track.getVolume());
            trackList.add(trackDict);
        }
        BKArrayList.writeArrayToFile(trackList, getPathForTrackList());
    }

    private String getPathForTrackList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "tracklist.xml");
    }

    /**
     * Hands a copy to the tracker so clearing mTrackList does not touch the list being sent, then
     * clears the records and rewrites tracklist.xml with the now-empty list.
     */
    private void processTrackList() {
        if (mTrackList.size() > 0) {
            ArrayList<TrackRecord> trackList = new ArrayList<>(mTrackList);
            mMainTracker.saveTrackList(trackList);
            mTrackList.clear();
            saveTrackList();
        }
    }

    private void startTrackTimer() {
        final MyBooksStorage storage = this;
        // The first argument is 15000 here against 10000 for the download and sync timers;
        // processing is gated only by network reachability.
        mTrackTimer = TimerUtils.createScheduledTimer(15000, true, true, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (storage.mTrackTimer != null) {
                    handleTrackTimer();
                }
            }
        });
    }

    private void stopTrackTimer() {
        mTrackTimer.cancel();
        mTrackTimer = null;
    }

    private void handleTrackTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processTrackList();
        }
    }

    // endregion

    // region <Working Date>

    private Date loadWorkingDate() {
        // Returns the stored date only if a signature is present, it matches one recomputed from
        // the date and this device, and the file's modification time lies within 1000 ms of the
        // date; any failed check returns null, which isValidWorkingDate treats as valid.
        String filePath = getPathForWorkingDate();
        HashMap<String, Object> dateDict = BKHashMap.getDictionaryWithContentsOfFile(filePath);
        Date date = null;
        if (dateDict != null) {
            date = BKHashMap.getDateForKey(dateDict, "date");
            String savedSignature = BKHashMap.getStringForKey(dateDict, "signature");
            if (savedSignature == null) {
                date = null;
            } else {
                String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
                String signature = getSignatureForWorkingDate(date, deviceID);
                if (signature.equals(savedSignature) == false) {
                    date = null;
                } else {
                    // saveWorkingDate writes the file right after the date is taken, so the two
                    // times normally differ by little. Example: date at 1200 ms and file time at
                    // 1900 ms differ by 700 and pass, while a gap of 2000 ms gives null.
                    long modifiedTime = BKFileManager.getLastModifiedAtPath(filePath);
                    long timeInterval = date.getTime() - modifiedTime;
                    if (Math.abs(timeInterval) > 1000) {
                        date = null;
                    }
                }
            }
        }
        return date;
    }

    private void saveWorkingDate(Date workingDate) {
        // The date and its signature are stored together; loadWorkingDate also compares the file's
        // own modification time.
        HashMap<String, Object> dateDict = new HashMap<>();
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForWorkingDate(workingDate, deviceID);
        dateDict.put("date", workingDate);
        dateDict.put("signature", signature);
        BKHashMap.writeDictionaryToFile(dateDict, getPathForWorkingDate());
    }

    private String getPathForWorkingDate() {
        return BKString.getStringByAppendingPathComponent(mBasePath, ".datemark");
    }

    /**
     * The signature is the MD5 of the millisecond time, device identifier and device type joined
     * as text. Example: time 5000, id "D7" and type "T" hash the string "5000D7T", so a different
     * date, device or type gives a different signature.
     */
    private String getSignatureForWorkingDate(Date workingDate, String deviceID) {
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(workingDate.getTime() + deviceID + deviceType);
    }

    // endregion

    // region <MainStore.StoreObserver>

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize) {

    }

    /**
     * Among the store callbacks, only the current-date and item download ones act; the catalog,
     * payment, coupon, points, lookup, file, image, token and device ones below are left empty.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints point, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem storeItem, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
        // Compares the server date with the device clock; a gap over 1000*60*30 ms, 30 minutes
        // either way, triggers the same discard as verifyWorkingDate when expiry purchases exist.
        // Example: server 10:00 and device 10:45 differ by 45 minutes and discard.
        long timeInterval = date.getTime() - (new Date()).getTime();
        if (Math.abs(timeInterval) > 1000 * 60 * 30) {
            boolean hasExpiryPurchases = mMainStore.hasExpiryPurchases();
            if (hasExpiryPurchases) {
                String message = BKResources.getLocalizedString(R.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다.");
                alertMessage(message);
                discardExpiryItems();
                // The current device time becomes the new working date after the discard.
                recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            }
        }
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem storeItem, long fileSize) {
        // Stores the real size over the Long.MAX_VALUE set when the item was queued.
        MyBooksItem item = getItemForIdentifier(storeItem.getIdentifier());
        item.setFileSize(fileSize);
        if (mDelegate != null) {
            mDelegate.myBooksStorageWillStartDownloadItem(this, item, fileSize);
        }
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem storeItem, long receivedSize) {
        MyBooksItem item = getItemForIdentifier(storeItem.getIdentifier());
        item.setReceivedSize(receivedSize);
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidReceivePortionOfItem(this, item, receivedSize);
        }
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem storeItem) {
        final MyBooksItem item = getItemForIdentifier(storeItem.getIdentifier());
        // The unzipping flag is raised before the background work and cleared in
        // didFinishDownloadItem, so callers can tell a finished transfer that is still being
        // unpacked.
        item.setUnzippingFile(true);
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // Off the main thread, the old book's resources are dropped before the archive is
                // unpacked over it, and the archive is deleted afterwards; queue and delegate work
                // then returns to the main thread.
                String pathToDownload = getPathForDownloadItem(item);
                item.getBook().discardResources();
                item.getBook().updateWithZippedFile(pathToDownload);
                BKFileManager.removeItemAtPath(pathToDownload);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadItem(item);
                    }
                });
            }
        });
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem storeItem, int error) {
        // A null storeItem is ignored.
        if (storeItem != null) {
            MyBooksItem item = getItemForIdentifier(storeItem.getIdentifier());
            didFailToDownloadItem(item, error);
        }
    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile storeFile, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile storeFile, long receivedSize) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile storeFile, String path) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile storeFile, int error) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int error) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String itemIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String itemIdentifier, int error) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> resultDict) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int error) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) {

    }

    /**
     * Clears the queue entry and the download marker, refreshes marks, size and saved state,
     * stamps the download date, records a "download" action for cloud-backed items, tells the
     * delegate, then moves to the next queued item if the network is up.
     */
    private void didFinishDownloadItem(MyBooksItem item) {
        if (containsItemInDownloadQueue(item)) {
            removeItemInDownloadQueue(item);
            saveDownloadList();
        }
        item.setUnzippingFile(false);
        mDownloadingItem = null;
        item.updateMarks();
        item.updateStorageSize();
        item.synchronize();
        item.setDownloadDate(new Date());
        if (canItemSyncToCloud(item) == true) {
            recordActionForItem("download", item);
        }
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFinishDownloadItem(this, item);
        }
        if (BKNetwork.isNetworkReachable()) {
            downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Failed items leave the queue and the list file is saved; unlike success, the next item is
     * not started here, and the download timer picks it up later.
     */
    private void didFailToDownloadItem(MyBooksItem item, int error) {
        if (containsItemInDownloadQueue(item) == true) {
            removeItemInDownloadQueue(item);
            saveDownloadList();
        }
        mDownloadingItem = null;
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToDownloadItemWithError(this, item, error);
        }
    }

    // endregion

    // region <MainCloud.CloudObserver>

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> userInfo) {

    }

    /**
     * Among the cloud callbacks, only the purchase-info, item-list, location, marks and
     * reading-steps ones act; registration, login, device, purchase-list, app-list, review, user
     * and inquiry ones are left empty.
     */
    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> credentials) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String status) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseInfo, int error) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem cloudItem) {
        // Acts only when the answer is for the item being downloaded; the product's item list is
        // queried first and downloadItem runs in its completion block, again using
        // mDownloadingItem as it is then.
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(cloudItem.getIdentifier())) {
            mMainStore.queryItemListForProducts(BKArrayList.getArrayWithObjects(new StoreProduct[]{product}), new RunBlock() {
                @Override
                public void run(Object object) {
                    downloadItem(mDownloadingItem);
                }
            });
        }
    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {
        // A failed inquiry for the current download drops it from the queue and passes the cloud's
        // error code to the delegate.
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(cloudItem.getIdentifier())) {
            didFailToDownloadItem(mDownloadingItem, error);
        }
    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String filter) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String filter, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int version) {
        // The full list matters here only during syncToCloud, where it is followed by the "mark"
        // filtered request that yields the items to sync.
        if (mWaitingItemsToSync) {
            mMainCloud.inquireItemListWithFilter("mark");
        }
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {
        if (mWaitingItemsToSync) {
            // During a sync, error 304 from the full-list request still moves on to the "mark"
            // request; any other code ends the sync and reports the error.
            if (error == 304) {
                mMainCloud.inquireItemListWithFilter("mark");
            } else {
                mWaitingItemsToSync = false;
                mSyncingCloud = false;
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
                }
            }
        }
    }

    /**
     * Set by syncToCloud and cleared when the "mark" list is handled or a list request fails; it
     * keeps lists fetched for other reasons from filling the sync queue.
     */
    private boolean mWaitingItemsToSync;

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String filter) {
        // Every item in the "mark" list is queued, and addItemToSyncQueue may start the first one
        // at once; the queue is saved once after the loop.
        if (mWaitingItemsToSync && filter.equals("mark")) {
            for (CloudItem cloudItem : itemList) {
                MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
                addItemToSyncQueue(item);
            }
            saveSyncQueue();
            mWaitingItemsToSync = false;
        }
        // If nothing was queued, or everything has already finished, the sync completes here;
        // otherwise didFinishSyncReadingStepsForItem reports completion when the queue empties.
        if (mSyncingCloud && isSyncQueueEmpty()) {
            mSyncingCloud = false;
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFinishSyncToCloud(this);
            }
        }
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String filter, int error) {
        // A failed "mark" request ends the sync and reports the error; failures for other filters
        // are not acted on.
        if (mWaitingItemsToSync && filter.equals("mark")) {
            mWaitingItemsToSync = false;
            mSyncingCloud = false;
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
            }
        }
    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem cloudItem, String episode) {
        // With a null episode for the syncing item this is the first link of the sync chain, and
        // marks sync starts right away, before the location is applied; the location itself is
        // applied only if the remote reading date is not older than the local one.
        final MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        if (item == mSyncingItem && episode == null) {
            syncMarksForItem(mSyncingItem);
        }
        // Example: local last read at 21:00 and remote at 20:30 keeps the local position and
        // reports 304; remote at 21:10 stores the remote location, volume and date and saves the
        // item.
        if (item.getLastReadingDate() != null && item.getLastReadingDate().after(readingDate)) {
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, item, episode, 304);
            }
        } else {
            item.setRecentLocationForEpisode(location, volume, episode, readingDate);
            item.synchronize();
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidUpdateLocationForItem(this, item, episode);
            }
        }
    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String episode, int error) {
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        // A failed location fetch does not stop the chain: it goes through the marks-failure path,
        // which still moves on to reading steps.
        if (item == mSyncingItem && episode == null) {
            didFailToSyncMarksForItem(item, error);
        }
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, item, episode, error);
        }
    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem cloudItem, String episode) {
        // The saved location is written back to the item with the reading date the cloud returned,
        // then the item is saved.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        item.setRecentLocationForEpisode(location, volume, episode, readingDate);
        item.synchronize();
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSaveLocationForItem(this, item, episode);
        }
    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String episode, int error) {
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSaveLocationForItemWithError(this, item, episode, error);
        }
    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> remoteMarks, CloudItem cloudItem, int version) {
        // Merges remote with local changes; if the result differs from remote it is uploaded with
        // the received version and completion waits for cloudDidSaveMarksForItem, otherwise remote
        // becomes both the synced baseline and the item's marks.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        ArrayList<PapyrusMark> mergedMark = getMergedMarksForItem(item, remoteMarks);
        if (remoteMarks.equals(mergedMark) == false) {
            mMainCloud.saveMarksForItem(mergedMark, cloudItem, version);
        } else {
            item.setSyncMarks(remoteMarks, version);
            item.setMarks(remoteMarks);
            item.updateMarks();
            item.synchronize();
            didFinishSyncMarksForItem(item);
        }
    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        // With 304, the item's last synced marks stand in for the remote list and the same
        // merge-or-finish choice is made with their stored version; any other error goes to the
        // failure path.
        if (error == 304) {
            ArrayList<PapyrusMark> mergedMarks = getMergedMarksForItem(item, item.getSyncMarks());
            if (item.getSyncMarks().equals(mergedMarks) == false) {
                mMainCloud.saveMarksForItem(mergedMarks, cloudItem, item.getVersionOfSyncMarks());
            } else {
                didFinishSyncMarksForItem(item);
            }
        } else {
            didFailToSyncMarksForItem(item, error);
        }
    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> remoteMarks, CloudItem cloudItem, int version) {
        // The marks and version returned by the save become the new synced baseline and the item's
        // marks.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        item.setSyncMarks(remoteMarks, version);
        item.setMarks(remoteMarks);
        item.synchronize();
        didFinishSyncMarksForItem(item);
    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {
        // A failed upload still moves the chain on to reading steps through
        // didFailToSyncMarksForItem.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        didFailToSyncMarksForItem(item, error);
    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> remoteSteps, CloudItem cloudItem, int version) {
        // Same merge-or-upload rule as marks, applied to the reading-step map; HashMap.equals
        // compares by key and value, so entry order does not matter.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(item, remoteSteps);
        if (remoteSteps.equals(mergedSteps) == false) {
            mMainCloud.saveReadingStepsForItem(mergedSteps, cloudItem, version);
        } else {
            item.setSyncStepsWithVersion(remoteSteps, version);
            item.setReadingSteps(remoteSteps);
            item.synchronize();
            didFinishSyncReadingStepsForItem(item);
        }
    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        // As with marks, 304 reuses the item's last synced steps and their version as the remote
        // side.
        if (error == 304) {
            HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(item, item.getSyncSteps());
            if (item.getSyncSteps().equals(mergedSteps) == false) {
                mMainCloud.saveReadingStepsForItem(mergedSteps, cloudItem, item.getVersionOfSyncSteps());
            } else {
                didFinishSyncReadingStepsForItem(item);
            }
        } else {
            didFailToSyncReadingStepsForItemWithError(item, error);
        }
    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> remoteSteps, CloudItem cloudItem, int version) {
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        item.setSyncStepsWithVersion(remoteSteps, version);
        item.setReadingSteps(remoteSteps);
        item.synchronize();
        didFinishSyncReadingStepsForItem(item);
    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> remoteSteps, CloudItem cloudItem, int error) {
        // A failed step upload ends the item's turn and any whole-library sync with this error.
        MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
        didFailToSyncReadingStepsForItemWithError(item, error);
    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {

    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap profileImage) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap profileImage) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap profileImage, int error) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int error) {

    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int error) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {

    }

    // endregion

    // region <MainTracker.TrackerObserver>

    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> keys) {

    }

    /**
     * All tracker callbacks are empty; processTrackList does not wait for the tracker's result.
     */
    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> keys, int error) {

    }

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> userStats, String period) {

    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error) {

    }

    // endregion

    private void didFinishSyncMarksForItem(MyBooksItem item) {
        // After notifying the delegate, continues to reading steps only if this item is the one
        // being synced.
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncMarksForItem(this, item);
        }
        if (item == mSyncingItem) {
            syncReadingStepsForItem(mSyncingItem);
        }
    }

    /**
     * The failure is reported, but the chain still goes on to reading steps, so a marks error does
     * not stall the queue.
     */
    private void didFailToSyncMarksForItem(MyBooksItem item, int error) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncMarksForItemWithError(this, item, error);
        }
        if (item == mSyncingItem) {
            syncReadingStepsForItem(mSyncingItem);
        }
    }

    /**
     * Last link of the chain: the item leaves the queue, the marker clears and the next
     * cloud-backed item starts if the network is up.
     */
    private void didFinishSyncReadingStepsForItem(MyBooksItem item) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncReadingStepsForItem(this, item);
        }
        if (item == mSyncingItem) {
            if (containsItemInSyncQueue(item) == true) {
                removeItemInSyncQueue(item);
            }
            mSyncingItem = null;
            if (BKNetwork.isNetworkReachable()) {
                syncFirstItemInSyncQueue();
            }
        }
        // Runs even when item is not mSyncingItem, so a reading-steps sync started by
        // syncReadingStepsForItem alone can also complete an active library sync.
        if (mSyncingCloud && isSyncQueueEmpty()) {
            mSyncingCloud = false;
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFinishSyncToCloud(this);
            }
        }
    }

    /**
     * The item is not removed from the queue, so the sync timer tries it again later; an active
     * library sync ends with this error.
     */
    private void didFailToSyncReadingStepsForItemWithError(MyBooksItem item, int error) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncReadingStepsForItemWithError(this, item, error);
        }
        if (item == mSyncingItem) {
            mSyncingItem = null;
        }
        if (mSyncingCloud) {
            mSyncingCloud = false;
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
            }
        }
    }

    /**
     * Starts from the remote list, drops marks deleted locally since the last sync, then puts each
     * local-source mark last, replacing an equal entry. Example: synced [a, b], local [a, c] with
     * c local, remote [a, b, d] gives deletions [b], then [a, d], then [a, d, c].
     */
    private ArrayList<PapyrusMark> getMergedMarksForItem(MyBooksItem item, ArrayList<PapyrusMark> remoteMarks) {
        ArrayList<PapyrusMark> mergedMarks = new ArrayList<>(remoteMarks);
        ArrayList<PapyrusMark> localMarks = getLocalMarksForItem(item);
        ArrayList<PapyrusMark> markToDelete = BKArrayList.getArrayByRemovingObjectsInArray(item.getSyncMarks(), localMarks);
        mergedMarks.removeAll(markToDelete);
        for (PapyrusMark mark : localMarks) {
            // Marks whose source is not "local" are not added again, since the remote list already
            // supplies them.
            if (mark.getSource().equals("local")) {
                // indexOf uses PapyrusMark.equals, so an equal remote entry is replaced instead of
                // duplicated.
                int index = mergedMarks.indexOf(mark);
                if (index >= 0) {
                    mergedMarks.remove(index);
                }
                mergedMarks.add(mark);
            }
        }
        return mergedMarks;
    }

    private ArrayList<PapyrusMark> getLocalMarksForItem(MyBooksItem item) {
        // Loads the book's marks if needed, so the merge sees the current local set.
        item.getBook().ensureMarksValid();
        return item.getBook().getMarks();
    }

    /**
     * Merges by step identifier, with local-source steps overwriting remote ones. Example: remote
     * {s1, s2} and local {s2 local, s3 with another source} give {s1, s2 from local}; s3 is not
     * added, and no step is ever removed.
     */
    private HashMap<String, PapyrusReadingStep> getMergedReadingStepsForItemWithRemoteSteps(MyBooksItem item, HashMap<String, PapyrusReadingStep> remoteSteps) {
        HashMap<String, PapyrusReadingStep> mergedSteps = new HashMap<>(remoteSteps);
        HashMap<String, PapyrusReadingStep> localSteps = getLocalReadingStepsForItem(item);
        for (PapyrusReadingStep step : localSteps.values()) {
            if (step.getSource().equals("local")) {
                mergedSteps.put(step.getIdentifier(), step);
            }
        }
        return mergedSteps;
    }

    private HashMap<String, PapyrusReadingStep> getLocalReadingStepsForItem(MyBooksItem item) {
        item.getBook().ensureReadingStepsValid();
        return item.getBook().getReadingSteps();
    }

    /**
     * Shows a cancelable dialog on the topmost view controller with one OK button that only
     * dismisses it; nothing is called back.
     */
    public void alertMessage(String message) {
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Builds a non-cancelable dialog and maps taps to didClickButtonAtIndex(index, number): cancel
     * is 0, the first other title is 1 when a cancel title exists and 0 when not, and further
     * titles follow. Example: the network warning passes "later" and "ok", giving 0 and 1.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle,
                                        final String ...otherButtonTitles) {
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Escaped newlines in the message are unescaped by BKString before display.
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final int buttonIndex = (cancelButtonTitle != null ? 1 : 0);
                    didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final int buttonIndex = 0;
                    didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
            });
        }
        if (otherButtonTitles != null) {
            for (int index = 1; index < otherButtonTitles.length; ++index) {
                final int buttonIndex = index + (cancelButtonTitle != null ? 1 : 0);
                builder.setNeutralButton(otherButtonTitles[index], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        // Not cancelable, so back or outside taps do not close it without a button choice.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void didClickButtonAtIndex(int buttonIndex, int number) {
        // Only prompt number 1001 is handled; taps for other numbers do nothing.
        final int NETWORK_WARNING = 1001;
        if (number == NETWORK_WARNING) {
            // Index 1 is "ok": cellular is allowed from now on and the queue head is started;
            // index 0 fails the prompted item with 206, which removes it from the queue. Either
            // way the timer stopped by the prompt restarts and mItemToPrompt clears.
            if (buttonIndex == 1) {
                BKNetwork.setAllowCellularNetwork(true);
                downloadFirstItemInDownloadQueue();
                startDownloadTimer();
            } else {
                didFailToDownloadItem(mItemToPrompt, 206);
                startDownloadTimer();
            }
            mItemToPrompt = null;
            return;
        }
    }

    /**
     * Item waiting on the cellular warning; non-null while that dialog is open, which keeps a
     * second warning from opening.
     */
    protected MyBooksItem mItemToPrompt;

    /**
     * Runs when BKSingleInstance releases this instance: stops the three timers, unregisters from
     * and releases the services taken in the constructor, and removes the registry entry so the
     * next lookup builds a new storage.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        stopDownloadTimer();
        stopSyncTimer();
        stopTrackTimer();
        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);
        synchronized (sMainStorages) {
            // Uses the same null-to-"__MAIN__" key rule as getMainStorageForIdentifier, so the
            // matching entry is removed.
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sMainStorages.remove(key);
        }
    }

}
