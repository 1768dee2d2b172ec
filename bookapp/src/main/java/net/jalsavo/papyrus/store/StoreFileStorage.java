/*
 * Keeps an ordered, persisted queue of store files for each storage identifier and downloads them
 * one at a time through the MainStore that shares that identifier. Instances are shared and
 * reference-counted through a static map, and each instance owns a directory under the library
 * path that holds its queue as downloads.xml. A download begins at the queue head, where
 * MainStore.downloadFile writes to a ".download" temp file. MainStore reports back through
 * observer callbacks that update the StoreFile and forward to the Delegate. When the transfer
 * finishes, the temp file is unzipped or moved on a background thread, and then the queue is
 * updated and the next file started on the main thread. A repeating timer retries the head while
 * nothing downloads, and on a cellular network that is not allowed a dialog asks the user either
 * to allow cellular data and resume or to fail the pending file.
 */
package net.jalsavo.papyrus.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

public class StoreFileStorage extends BKSingleInstance implements MainStore.StoreObserver {

    /**
     * Created lazily on first lookup and keyed by identifier, with "__MAIN__" standing for a null
     * identifier, so each identifier maps to at most one live storage.
     */
    private static HashMap<String, StoreFileStorage> sMainStorages = null;

    private String mBasePath;
    private String mIdentifier;
    private Delegate mDelegate;
    protected MainStore mMainStore;
    /**
     * Caches StoreFile objects by "catalog:basePath:filename", so the same triple always yields
     * the same instance; queue membership checks and isDownloadingFile depend on that identity.
     */
    protected HashMap<String, StoreFile> mFileDict;
    /**
     * Created in loadDownloadList. The head is the file being downloaded or the next one to start,
     * and a file stays in the queue until its download finishes or fails.
     */
    protected ArrayList<StoreFile> mDownloadQueue;
    protected Timer mDownloadTimer;
    /**
     * Set to the queue head while a transfer runs and null otherwise. The timer and
     * addFileToDownloadQueue start a new download only while it is null.
     */
    private StoreFile mDownloadingFile;
    /**
     * Holds the file waiting on the cellular-data prompt. Non-null means a prompt is showing, and
     * it is cleared once either prompt button is handled.
     */
    protected StoreFile mFileToPrompt;

    /**
     * Receives the MainStore file events after this storage has recorded the size or progress on
     * the StoreFile. Every call happens only if a delegate is set.
     */
    public interface Delegate {
        void storeFileStorageWillStartDownloadFile(StoreFileStorage fileStorage, StoreFile file, long fileSize);
        void storeFileStorageDidReceivePortionOfFile(StoreFileStorage fileStorage, StoreFile file, long receivedSize);
        void storeFileStorageDidFinishDownloadFile(StoreFileStorage fileStorage, StoreFile file);
        void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage fileStorage, StoreFile file, int error);
    }

    // 공유 객체
    //------------------------------------------------

    public static StoreFileStorage getMainStorageForIdentifier(String identifier) {
        // Lazy creation of the shared map on first use.
        if (sMainStorages == null) {
            sMainStorages = new HashMap<>();
        }

        // Example: a null identifier uses the key "__MAIN__" and the directory "<library>/Files",
        // while an identifier "kids" uses the key "kids" and "<library>/kids".
        String mainStorageKey = (identifier != null) ? identifier : "__MAIN__";
        StoreFileStorage mainStorage = sMainStorages.get(mainStorageKey);
        if (mainStorage == null) {
            String basePath = BaseKit.getPathForLibraryDirectory();
            String filesPath = BKString.getStringByAppendingPathComponent(basePath, "Files");
            if (identifier != null) {
                filesPath = BKString.getStringByAppendingPathComponent(basePath, identifier);
            }
            mainStorage = new StoreFileStorage(filesPath, identifier);
            sMainStorages.put(mainStorageKey, mainStorage);
        }

        // Each lookup takes a reference, cached or new, so every call must be paired with
        // releaseMainStorage.
        mainStorage.lockRef();
        return mainStorage;
    }

    public static StoreFileStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    public static void releaseMainStorage(StoreFileStorage mainStorage) {
        // Drops the reference taken by getMainStorageForIdentifier; didRelease below removes the
        // map entry so a later lookup builds a fresh instance.
        mainStorage.unlockRef();
    }

    // 초기화 & 해제
    //------------------------------------------------

    public StoreFileStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The directory must exist before the queue file inside it is read or written.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Holds a MainStore reference for the same identifier and registers for its events;
        // didRelease undoes both.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainStore.addObserver(this);

        // Must exist before loadDownloadList, which resolves each saved entry through
        // getFileForFilename.
        mFileDict = new HashMap<>();

        // mDownloadQueue is created only inside loadDownloadList, so this must run before the
        // timer or any queue method touches the queue.
        loadDownloadList();
        startDownloadTimer();
    }

    public String getBasePath() { return mBasePath; }
    public String getIdentifier() { return mIdentifier; }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    public Delegate getDelegate() { return mDelegate; }

    public StoreFile getFileForFilename(String filename, String basePath, StoreCatalog catalog) {
        // Example: catalog "c1", basePath "/lib/Files", filename "a.epub" gives the key
        // "c1:/lib/Files:a.epub". catalog must be non-null because its identifier is read
        // unconditionally.
        String fileDictKey = String.format("%s:%s:%s", catalog.getIdentifier(), basePath, filename);
        StoreFile file = mFileDict.get(fileDictKey);
        if (file == null) {
            file = new StoreFile(filename, basePath, catalog);
            mFileDict.put(fileDictKey, file);
        }
        return file;
    }

    public void addFileToDownloadQueue(StoreFile file) {
        // A file already queued keeps its place and its progress values; only a new entry is
        // appended with reset sizes.
        if (!mDownloadQueue.contains(file)) {
            // Long.MAX_VALUE stands as the size until storeWillStartDownloadFile supplies the real
            // one.
            file.setFileSize(Long.MAX_VALUE);
            file.setReceivedSize(0);
            mDownloadQueue.add(file);
        }

        // With no network the file just waits in the queue, and the timer starts it once the
        // network is reachable.
        if (BKNetwork.isNetworkReachable()) {
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                // Only the first cellular-blocked file opens a prompt and stops the timer; the
                // timer stays stopped until a prompt button restarts it.
                if (mFileToPrompt == null) {
                    String message = BKResources.getLocalizedString(R.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                    promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_warning, "경고"), message, BKResources.getLocalizedString(R.string.label_later, "나중에"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                    stopDownloadTimer();
                }
                // Overwritten by each later blocked call, so "Later" fails the most recently added
                // file, not the first.
                mFileToPrompt = file;
            }
            else {
                // A running download is not interrupted; the new file waits its turn in the queue.
                if (mDownloadingFile == null) {
                    downloadFirstFileInDownloadQueue();
                }
            }
        }
    }

    public void downloadFileImmediately(StoreFile file) {
        // The running file is moved back to the head and cancelled so that it resumes right after
        // the requested file. Example: queue [A, B] with A downloading and C requested gives [A,
        // B], then [C, A, B].
        if (mDownloadingFile != null) {
            mDownloadQueue.remove(mDownloadingFile);
            mDownloadQueue.add(0, mDownloadingFile);
            cancelDownloading();
        }

        // Progress is reset even when the file was already queued, because it restarts from zero.
        file.setFileSize(Long.MAX_VALUE);
        file.setReceivedSize(0);
        // Removing the file first keeps it from appearing twice once it is reinserted at the head.
        if (mDownloadQueue.contains(file)) {
            removeFileInDownloadQueue(file);
        }

        mDownloadQueue.add(0, file);
        if (BKNetwork.isNetworkReachable()) {
            // Unlike addFileToDownloadQueue, this shows the prompt on every call, whether or not
            // one is already pending.
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                String message = BKResources.getLocalizedString(R.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_warning, "경고"), message, BKResources.getLocalizedString(R.string.label_later, "나중에"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                stopDownloadTimer();
                mFileToPrompt = file;
            }
            else {
                // mDownloadingFile was cleared above when a download was cancelled, so the head,
                // which is this file, starts at once.
                downloadFirstFileInDownloadQueue();
            }
        }
    }

    public void removeFileInDownloadQueue(StoreFile file) {
        mDownloadQueue.remove(file);
    }

    public void removeAllFilesInDownloadQueue() {
        // Clears the queue only; a transfer already running is not cancelled here.
        mDownloadQueue.clear();
    }

    public boolean isDownloadQueueEmpty() {
        return (mDownloadQueue.size() == 0);
    }

    public boolean containsFileInDownloadQueue(StoreFile file) {
        return mDownloadQueue.contains(file);
    }

    public boolean isDownloadingFile(StoreFile file) {
        // Compared by identity, which works because getFileForFilename returns one instance per
        // key.
        return mDownloadingFile == file;
    }

    public void cancelDownloading() {
        // The file stays in the queue; clearing mDownloadingFile lets the timer or the next start
        // call pick up the head again.
        mMainStore.cancelDownloadingFile(mDownloadingFile);
        mDownloadingFile = null;
    }

    public void saveDownloadQueue() {
        // Public entry point for writing the queue to disk.
        saveDownloadList();
    }

    private void loadDownloadList() {
        ArrayList<HashMap<String, Object>> arr = BKArrayList.getArrayWithContentsOfFile(getPathForDownloadList());
        mDownloadQueue = new ArrayList<>();

        // Entries are restored in saved order, so the head before saving is the head again. The
        // key names must match those written by saveDownloadList.
        for (HashMap<String, Object> dict : arr) {
            String catalogIdentifier = BKHashMap.getStringForKey(dict, "catalog");
            String basePath = BKHashMap.getStringForKey(dict, "basePath");
            String filename = BKHashMap.getStringForKey(dict, "filename");

            // The catalog comes from the MainStore by its saved identifier and is passed straight
            // to getFileForFilename.
            StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
            StoreFile file = getFileForFilename(filename, basePath, catalog);

            file.setURL(BKHashMap.getURLForKey(dict, "url"));
            file.setNeedsUnzip(BKHashMap.getBoolForKey(dict, "needsUnzip"));
            // The action and its params are restored together, only when an action was saved, as
            // are the script and subview pair below.
            if (dict.get("actionWhenDone") != null) {
                file.setActionWhenDone(BKHashMap.getStringForKey(dict, "actionWhenDone"));
                file.setParamsWhenDone(BKHashMap.getDictionaryForKey(dict, "paramsWhenDone"));
            }
            if (dict.get("scriptWhenDone") != null) {
                file.setScriptWhenDone(BKHashMap.getStringForKey(dict, "scriptWhenDone"));
                file.setSubviewWhenDone(BKHashMap.getStringForKey(dict, "subviewWhenDone"));
            }

            mDownloadQueue.add(file);
        }
    }

    /**
     * Writes one dictionary per queued file in queue order. The optional keys are written only
     * when their value is non-null, and params and subview only alongside their action or script,
     * which is the form loadDownloadList expects.
     */
    private void saveDownloadList() {
        ArrayList<Object> arr = new ArrayList<>();

        for (StoreFile file : mDownloadQueue) {
            HashMap<String, Object> dict = new HashMap<>();
            dict.put("catalog", file.getCatalog().getIdentifier());
            dict.put("basePath", file.getBasePath());
            dict.put("filename", file.getFilename());
            dict.put("url", file.getURL());
            dict.put("needsUnzip", file.isNeedsUnzip());
            if (file.getActionWhenDone() != null) {
                dict.put("actionWhenDone", file.getActionWhenDone());
                if (file.getParamsWhenDone() != null) {
                    dict.put("paramsWhenDone", file.getParamsWhenDone());
                }
            }
            if (file.getScriptWhenDone() != null) {
                dict.put("scriptWhenDone", file.getScriptWhenDone());
                if (file.getSubviewWhenDone() != null) {
                    dict.put("subviewWhenDone", file.getSubviewWhenDone());
                }
            }
            arr.add(dict);
        }

        BKArrayList.writeArrayToFile(arr, getPathForDownloadList());
    }

    private String getPathForDownloadList() {
        // Each storage keeps its own queue file in its own directory, so queues for different
        // identifiers stay apart.
        return BKString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    /**
     * The head becomes the current file but stays queued until finish or fail removes it. An empty
     * queue changes nothing. No running-download check is made here, so callers check
     * mDownloadingFile first.
     */
    private void downloadFirstFileInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingFile = mDownloadQueue.get(0);
            downloadFile(mDownloadingFile);
        }
    }

    private void downloadFile(StoreFile file) {
        // Example: "book.epub" under "/lib/Files" downloads to "/lib/Files/book.epub.download",
        // and the final path is filled only when storeDidFinishDownloadFile completes.
        String pathToDownload = getPathForDownloadFile(file);
        // Any leftover temp file from an earlier attempt is deleted so the new transfer starts
        // from an empty file.
        if (BKFileManager.fileExistsAtPath(pathToDownload)) {
            BKFileManager.removeItemAtPath(pathToDownload);
        }

        // 파일 다운로드
        mMainStore.downloadFile(file, pathToDownload);
    }

    private String getPathForDownloadFile(StoreFile file) {
        String filename = BKString.getStringByAppendingString(file.getFilename(), ".download");
        return BKString.getStringByAppendingPathComponent(file.getBasePath(), filename);
    }

    private void startDownloadTimer() {
        // Repeating timer created through TimerUtils with 10000L. Its messages go to a Handler on
        // the main looper, so handleDownloadTimer runs on the main thread like the other queue
        // changes.
        mDownloadTimer = TimerUtils.createScheduledTimer(10000L, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message already posted when stopDownloadTimer runs is ignored, because the
                // field is null by then.
                if (mDownloadTimer == null) return;
                handleDownloadTimer();
            }
        });
    }

    private void stopDownloadTimer() {
        // Nulling the field as well as cancelling is what makes late handler messages return
        // early.
        if (mDownloadTimer != null) mDownloadTimer.cancel();
        mDownloadTimer = null;
    }

    /**
     * Periodic retry. It starts the queue head only when nothing is downloading and the network is
     * reachable, and not on a cellular network that is not allowed.
     */
    private void handleDownloadTimer() {
        // A running download is never pre-empted by a tick.
        if (mDownloadingFile == null) {
            // The cellular rule matches the prompt checks elsewhere: cellular is usable only when
            // BKNetwork reports it allowed.
            if (BKNetwork.isNetworkReachable() && !(BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed())) {
                downloadFirstFileInDownloadQueue();
            }
        }
    }

    // MainStore.StoreObserver implements
    //------------------------------------------------

    @Override public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize) { }
    /**
     * Only the file download callbacks further down act on events; every catalog, purchase, item
     * and query event here is ignored by this storage.
     */
    @Override public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) { }
    @Override public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) { }
    @Override public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) { }
    @Override public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) { }
    @Override public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) { }
    @Override public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) { }
    @Override public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) { }
    @Override public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) { }
    @Override public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) { }
    @Override public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) { }
    @Override public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) { }
    @Override public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) { }
    @Override public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error) { }
    @Override public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) { }
    @Override public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToRestoreProductsWithError(MainStore store, int error) { }
    @Override public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) { }
    @Override public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) { }
    @Override public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) { }
    @Override public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) { }
    @Override public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) { }
    @Override public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) { }
    @Override public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) { }
    @Override public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) { }
    @Override public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) { }
    @Override public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) { }
    @Override public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) { }
    @Override public void storeDidFailToInquirePointsWithError(MainStore store, int error) { }
    @Override public void storeDidInquireAdult(MainStore store, boolean adult) { }
    @Override public void storeDidFailToInquireAdultWithError(MainStore store, int error) { }
    @Override public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) { }
    @Override public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) { }
    @Override public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) { }
    @Override public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) { }
    @Override public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) { }
    @Override public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) { }
    @Override public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) { }
    @Override public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) { }
    @Override public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) { }
    @Override public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) { }
    @Override public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) { }
    @Override public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) { }
    @Override public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveNotificationForIdentifier(MainStore store, net.jalsavo.papyrus.store.StoreNotification notification, String identifier) { }
    @Override public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) { }
    @Override public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) { }
    @Override public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) { }
    @Override public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) { }
    @Override public void storeDidFinishDownloadItem(MainStore store, StoreItem item) { }
    @Override public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) { }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {
        // Replaces the Long.MAX_VALUE placeholder set when the file was queued.
        file.setFileSize(fileSize);
        if (mDelegate != null) {
            mDelegate.storeFileStorageWillStartDownloadFile(this, file, fileSize);
        }
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
        // The received count is stored before the delegate is told, so a delegate can read it from
        // the file too.
        file.setReceivedSize(receivedSize);
        if (mDelegate != null) {
            mDelegate.storeFileStorageDidReceivePortionOfFile(this, file, receivedSize);
        }
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore mainStore, final StoreFile file, final String path) {
        // The file work runs on a background thread, and the queue update is sent back to the main
        // thread afterwards.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // An archive is extracted into the file's final path and the temp file deleted.
                // Otherwise any existing final file is deleted so the move from the temp path can
                // take its place.
                if (file.isNeedsUnzip()) {
                    // 압축 해제
                    ZipArchive.unzipFileAtPath(path, file.getPath());
                    BKFileManager.removeItemAtPath(path);
                } else {
                    // 압축 해제하지 않는다.
                    if (BKFileManager.fileExistsAtPath(file.getPath())) {
                        BKFileManager.removeItemAtPath(file.getPath());
                    }
                    BKFileManager.moveItemAtPath(path, file.getPath());
                }

                // Queue state, mDownloadingFile and the delegate call are handled on the main
                // thread, the same thread the timer uses.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadFile(file);
                    }
                });
            }
        });
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {
        // The failure is reported to the delegate after the file leaves the queue.
        didFailToDownloadFile(file, error);
    }

    /**
     * These image, data submission and device token events are ignored as well.
     */
    @Override public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) { }
    @Override public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) { }
    @Override public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) { }
    @Override public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) { }
    @Override public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error) { }
    @Override public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> resultDict) { }
    @Override public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int error) { }
    @Override public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) { }
    @Override public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error) { }
    @Override public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) { }
    @Override public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error) { }
    @Override public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) { }
    @Override public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) { }

    // 내부 메소드
    //------------------------------------------------

    private void didFinishDownloadFile(StoreFile file) {
        // The queue file is rewritten only when the queue actually changed.
        if (containsFileInDownloadQueue(file)) {
            removeFileInDownloadQueue(file);
            saveDownloadList();
        }
        // Cleared before the delegate call, so the delegate sees no download in progress.
        mDownloadingFile = null;

        if (mDelegate != null) {
            mDelegate.storeFileStorageDidFinishDownloadFile(this, file);
        }

        // Starts the next head straight away; with no network the timer picks it up later.
        if (BKNetwork.isNetworkReachable()) {
            downloadFirstFileInDownloadQueue();
        }
    }

    private void didFailToDownloadFile(StoreFile file, int error) {
        // A failed file is dropped from the saved queue, so it is not retried unless queued again.
        if (containsFileInDownloadQueue(file)) {
            removeFileInDownloadQueue(file);
            saveDownloadList();
        }
        // Unlike the finish path, no next download starts here; the next timer tick starts the
        // head, if the timer is running.
        mDownloadingFile = null;

        if (mDelegate != null) {
            mDelegate.storeFileStorageDidFailToDownloadFileWithError(this, file, error);
        }
    }

    public void alertMessage(String message) {
        // The dialog is built on the topmost view controller as its Context and can be dismissed
        // with back.
        Context context = BKViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Reports button indexes counting the cancel button as 0 when present. Example: the cellular
     * prompt passes "Later" as cancel and "OK" first, so "Later" reports 0 and "OK" reports 1.
     */
    public void promptMessageWithNumber(final int number, final String title, final String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        Context context = BKViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The message text goes through BKString's newline unescaping before it is shown.
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        // The first extra title is the positive button; its index is 1 when a cancel button exists
        // and 0 otherwise.
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, number);
                    dialog.dismiss();
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }

        // Later titles share the single neutral button slot, so each pass replaces the one set
        // before and only the last title keeps a button. Its index is i, plus 1 when a cancel
        // button exists.
        if (otherButtonTitles != null) {
            for (int i = 1; i < otherButtonTitles.length; i++) {
                final int buttonIndex = i + ((cancelButtonTitle != null) ? 1 : 0);
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                });
            }
        }

        AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through a button and didClickButtonAtIndex
        // always runs, which clears mFileToPrompt.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void didClickButtonAtIndex(int buttonIndex, int dialogNumber) {
        // 1001 is the dialog number both prompt calls pass; other numbers are ignored.
        if (dialogNumber == 1001) {
            if (buttonIndex == 1) {
                // 확인 버튼을 눌렀을 때
                // 파일 다운로드를 다시 시작한다.
                BKNetwork.setAllowCellularNetwork(true);
                // The head starts right away, and the timer is restarted because the prompt had
                // stopped it.
                downloadFirstFileInDownloadQueue();
                stopDownloadTimer();
                startDownloadTimer();
            }
            else {
                // 나중에 버튼을 눌렀을 때
                // 파일 다운로드가 실패했음을 알림
                didFailToDownloadFile(mFileToPrompt, 206);
                // The timer stopped by the prompt restarts, so the files still queued are retried once
                // the network allows it.
                stopDownloadTimer();
                // Restarting after the stop makes sure exactly one timer runs.
                startDownloadTimer();
            }
            // Cleared in both branches so the next cellular-blocked call can show a new prompt.
            mFileToPrompt = null;
        }
    }

    // 해제 메소드
    //------------------------------------------------

    @Override
    public void didRelease() {
        super.didRelease();

        // Stopped first so no tick can start a download on a released instance.
        stopDownloadTimer();

        // Undoes the observer registration and releases the MainStore reference taken in the
        // constructor.
        mMainStore.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);

        synchronized (sMainStorages) {
            // Uses the same key rule as getMainStorageForIdentifier, so the entry removed is the
            // one that lookup created.
            String mainStorageKey = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(mainStorageKey);
        }
    }

}
