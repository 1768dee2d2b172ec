package net.jalsavo.storebase;
import android.net.Uri;
import android.nfc.Tag;
import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller for the store and reader. It observes the store, cloud, tracker, article and ad
 * services, and it tracks the one book currently open for reading.
 */
public class MainViewBaseController extends BKMainViewController
    implements MainStore.StoreObserver,
               MainCloud.CloudObserver,
               MainTracker.TrackerObserver,
               ArticleStore.StoreObserver,
               UnityAdsStore.UnityAdsObserver,
               AdColonyStore.AdColonyObserver,
               VungleStore.VungleStoreObserver,
               MyBooksStorage.Delegate,
               StoreFileStorage.Delegate,
               UserSuggestHelper.Delegate,
               JalsavoIabHelper.Delegate,
               PaymentViewBaseController.Delegate,
               AdultViewBaseController.Delegate,
               PapyrusBookViewController.Delegate,
               PapyrusContentsView.Delegate,
               PapyrusMarksView.Delegate
{
    protected BookcaseStorage mBookcaseStorage;
    protected PackageStorage mPackageStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected UserSuggestHelper mSuggestHelper;
    protected MainStore mMainStore;

    /**
     * Until mInitializeDone is set, incoming requests are queued in mInitialHandlers instead of
     * being run.
     */
    protected boolean mInitializeDone;
    protected ArrayList<RunBlock> mInitialHandlers;
    protected String mCurrentSubView;
    protected StoreAd mDeferredAd;

    /**
     * The loaded book being read and its episode. The episode may be null.
     */
    protected MyBooksItem mReadingItem;
    protected String mReadingEpisode;
    protected String mIdentifier;
    protected RunBlock mHandlerForCatalog;

    /**
     * The update check runs only for the catalog named "MainApp" and only while mIdentifier is
     * null. The app is forced to update when it is older than the required version. Otherwise the
     * user is prompted only if the suggest helper agrees. For example, with app 1.2, recent 1.4
     * and required 1.3, the update is forced; with required 1.0, the user is only prompted.
     */
    public void didActivateCatalog(final StoreCatalog catalog) {
        if (mIdentifier == null && catalog.getIdentifier().equals("MainApp")) {
            String appVer = PapyrusAppInfo.getSharedInfo().getAppVersion();
            String recentAppVer = catalog.getRecentAppVersion();
            String requiredAppVer = catalog.getRequiredAppVersion();

            if ((recentAppVer != null) && (BKString.compareVersion(appVer, recentAppVer) < 0)) {
                if ((requiredAppVer != null) && (BKString.compareVersion(appVer, requiredAppVer) < 0)) {
                    this.forceToUpdateApp(recentAppVer);
                } else {
                    if (mSuggestHelper.needsUpdatingApp(recentAppVer))
                        this.promptToUpdateApp(recentAppVer);
                }
            }
        }

        // The action is delayed by 100 ms. A "run-once" autorun is snoozed only after its action
        // has been performed. An empty or missing action neither runs nor snoozes.
        if (mMainStore.shouldAutorunForCatalog(catalog)) {
            final DisplayUnit displayUnit = catalog.getAutorun();
            final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
            final boolean runOnce = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "run-once");
            if ((action != null) && (action.length() > 0)) {
                BaseKit.performBlockAfterDelay(100l, new Runnable() {
                    @Override
                    public void run() {
                        MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, catalog);
                        if (runOnce)
                            mMainStore.snoozeAutorunForCatalog(catalog);
                    }
                });
            }
        }
    }

    /**
     * The notification's data becomes a DisplayUnit that is run against the default catalog,
     * because a notification belongs to no catalog.
     */
    public void didReceiveNotificationForIdentifier(final String identifier) {
        this.queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object parameter) {
                StoreNotification notification = (StoreNotification)parameter;
                DisplayUnit displayUnit = new DisplayUnit(identifier, "notification",
                        "__UNKNOWN__", notification.getDataDict());
                String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, mMainStore.getDefaultCatalog());
            }
        });
    }

    public void didReceiveNfcTag(Tag tag) {
        final String subView = this.getSubViewForType("nfc");
        if (subView != null) {
            RunBlock handler = new RunBlock() {
                @Override
                public void run(Object parameter) {
                    MainViewBaseController.this.setSubView(subView);
                }
            };

            // Defer until initialization completes
            if (mInitializeDone == false) {
                mInitialHandlers.add(handler);
                mCurrentSubView = subView;
            } else {
                handler.run(null);
            }
        }
    }

    public void openPackageWithZippedFile(final String filePath) {
        final String processingMsg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(processingMsg);

        // The work runs after a short delay so the freeze message can appear first. Only the
        // failure path unfreezes here.
        BaseKit.performBlockAfterDelay(10l, new Runnable() {
            @Override
            public void run() {
                PapyrusPackage papyrusPackage = mPackageStorage.getPackageWithZippedFile(filePath);
                if (papyrusPackage == null) {
                    String incorrectMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                    MainViewBaseController.this.alertMessage(incorrectMsg);
                    MainViewBaseController.this.unfreeze();
                } else {
                    mPackageStorage.installPackage(papyrusPackage);
                    MainViewBaseController.this.openAppForIdentifier(papyrusPackage.getIdentifier());
                }
            }
        });
    }

    public void openBookWithZippedFile(final String filePath) {
        final String processingMsg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(processingMsg);

        BaseKit.performBlockAfterDelay(10l, new Runnable() {
            @Override
            public void run() {
                PapyrusBook book = PapyrusBook.createBookWithZippedFile(filePath);
                // A book with a null version marks the zipped file as unreadable.
                if (book.getVersion() == null) {
                    String incorrectMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                    MainViewBaseController.this.alertMessage(incorrectMsg);
                    MainViewBaseController.this.unfreeze();
                } else {
                    // The item's metadata is overwritten from the book and its expiry is cleared.
                    // It is added to the default bookcase only if it is not already there, so
                    // re-importing never duplicates it.
                    MyBooksItemList myLinks = mBookcaseStorage.getDefaultBookcase();
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(book.getIdentifier());
                    item.setType(book.getType());
                    item.setTitle(book.getTitle());
                    item.setAuthor(book.getAuthor());
                    item.setPublisher(book.getPublisher());
                    item.setExpiredDate(null);
                    item.synchronize();
                    if (mBookcaseStorage.containsItemInBookcase(item, myLinks) == false) {
                        mBookcaseStorage.addItemToBookcase(item, myLinks);
                        mBookcaseStorage.synchronize();
                    }

                    MainViewBaseController.this.openBookForItem(item, null, false);
                }
            }
        });
    }

    /**
     * Recent books and reading history are recorded before loading, so they are updated even when
     * the load later fails. A cloud location update is made only when an episode is given.
     */
    public void openBookForItem(final MyBooksItem item, final String episode, final boolean ignoreLocation) {
        mRecentBooks.addItem(item);
        mRecentBooks.synchronize();

        mReadingHistory.recordReadingItem(item);
        mReadingHistory.synchronize();

        if (mBooksStorage.canItemSyncToCloud(item)) {
            if (episode != null) {
                mBooksStorage.updateLocationForItem(item, episode);
            }
            mBooksStorage.syncItemImmediately(item);
            mBooksStorage.saveSyncQueue();
        }

        if (item.isBookLoaded() == false) {
            String loadingMsg = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            this.freezeWithMessage(loadingMsg);

            BaseKit.performBlockAfterDelay(10l, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        MainViewBaseController.this.didLoadBookForItem(item, episode, ignoreLocation);
                        // The previous book is closed only after the new one has been handed to
                        // didLoadBookForItem, and only when it is a different item. Reopening the
                        // same item keeps it loaded.
                        if (mReadingItem != null && mReadingItem != item) {
                            closeReadingBook();
                        }
                        mReadingItem = item;
                        mReadingEpisode = episode;
                    } else {
                        MainViewBaseController.this.didFailToLoadBookForItem(item);
                    }
                    MainViewBaseController.this.unfreeze();
                }
            });
        } else {
            // An already loaded book becomes the reading item directly. The earlier reading item
            // is not closed on this path.
            MainViewBaseController.this.didLoadBookForItem(item, episode, ignoreLocation);
            mReadingItem = item;
            mReadingEpisode = episode;
        }
    }

    /**
     * Precondition: mReadingItem must be non-null. The current location is saved again with the
     * current time before the book is unloaded. Both reading fields are cleared at the end, so a
     * second call without a new open would fail.
     */
    public void closeReadingBook() {
        mReadingItem.setRecentLocationForEpisode(mReadingItem.getRecentLocationForEpisode(mReadingEpisode), mReadingItem.getVolume(), mReadingEpisode, new Date());
        mReadingItem.updateStatus();
        mReadingItem.synchronize();
        if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
            mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
            mBooksStorage.syncMarksForItem(mReadingItem);
            mBooksStorage.syncReadingStepsForItem(mReadingItem);
        } else {
            this.performScriptWhenSaveMarksForItem(mReadingItem.getBook().getMarks(), mReadingItem);
        }
        mReadingItem.unloadBook();
        mReadingItem = null;
        mReadingEpisode = null;
    }

    public void openAppForIdentifier(String identifier) {
        // App catalogs are keyed by the package identifier plus ".MainApp", so "abc" looks up
        // "abc.MainApp".
        final String catalogIdentifier = String.format("%s.MainApp", identifier);
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        // A null version means the catalog has no local copy yet. Fetching it needs the network,
        // so without a connection the user only gets an alert.
        if (catalog.getVersion() == null) {
            if (BKNetwork.isNetworkReachable() == false) {
                String requiredMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                this.alertMessage(requiredMsg);
            } else {
                String requestingMsg = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                this.freezeWithMessage(requestingMsg);

                BaseKit.performBlockAfterDelay(10l, new Runnable() {
                    @Override
                    public void run() {
                        MainViewBaseController.this.downloadCatalogImmediately(catalog);
                    }
                });
            }
        } else {
            // A catalog with minor version 0 gets an update request before it is shown.
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            this.didLoadCatalog(catalog);
        }
    }

    public void openCatalogForIdentifier(String identifier) {
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
        // The same rules as openAppForIdentifier apply, but the identifier is used as given,
        // without the ".MainApp" suffix.
        if (catalog.getVersion() == null) {
            if (BKNetwork.isNetworkReachable() == false) {
                String requiredMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                this.alertMessage(requiredMsg);
            } else {
                String requestingMsg = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                this.freezeWithMessage(requestingMsg);

                BaseKit.performBlockAfterDelay(10l, new Runnable() {
                    @Override
                    public void run() {
                        MainViewBaseController.this.downloadCatalogImmediately(catalog);
                    }
                });
            }
        } else {
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            this.didLoadCatalog(catalog);
        }
    }

    public void openArticleForIdentifier(String identifier) {
        final PapyrusArticle article = new PapyrusArticle(identifier);
        // Only articles of type "normal" are opened from local data. Any other type, including a
        // missing type, needs the network and is downloaded.
        if ((article.getType() != null) && article.getType().equals("normal")) {
            if (article.isLoaded() == false) {
                String loadingMsg = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                this.freezeWithMessage(loadingMsg);

                BaseKit.performBlockAfterDelay(10l, new Runnable() {
                    @Override
                    public void run() {
                        if (article.reloadWithSettings()) {
                            MainViewBaseController.this.didLoadArticle(article);
                        } else {
                            MainViewBaseController.this.didFailToLoadArticle(article);
                        }
                        MainViewBaseController.this.unfreeze();
                    }
                });
            } else {
                this.didLoadArticle(article);
            }
        } else {
            if (BKNetwork.isNetworkReachable() == false) {
                String requiredMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                this.alertMessage(requiredMsg);
            } else {
                String downloadingMsg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                this.freezeWithProgressMessage(downloadingMsg);

                BaseKit.performBlockAfterDelay(10l, new Runnable() {
                    @Override
                    public void run() {
                        MainViewBaseController.this.downloadArticleImmediately(article);
                    }
                });
            }
        }
    }

    public void openAdForIdentifier(String identifier) {
        if (BKNetwork.isNetworkReachable() == false) {
            String requiredMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            this.alertMessage(requiredMsg);
        } else {
            String requestingMsg = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            this.freezeWithMessage(requestingMsg);

            mMainStore.queryAdForIdentifier(identifier, true, new RunBlock() {
                @Override
                public void run(Object parameter) {
                    StoreAd ad = (StoreAd)parameter;
                    MainViewBaseController.this.presentAdViewController(ad);
                    // The ad is kept in mDeferredAd after it has been presented.
                    mDeferredAd = ad;
                }
            });
        }
    }

    public void openURLWithTarget(Uri uri, String target) {
        BookAppBaseDelegate appDelegate = (BookAppBaseDelegate)BKAppDelegate.getSharedDelegate();
        // Only the target "browser" opens externally; any other value goes to the app delegate.
        // The target must be non-null.
        if (target.equals("browser")) {
            BaseKit.openURL(uri);
        } else {
            appDelegate.openURL(uri);
        }
    }

    public void openFileWithFormat(StoreFile file, String format) {
        // Only the "bxp" format is handled. Files in other formats are ignored.
        if (format.equals("bxp")) {
            this.openBookWithZippedFile(file.getPath());
        }
    }

    public void scheduleDownloadingItem(MyBooksItem item) {
        // Nothing is queued when storage is short; the user only gets an alert.
        if (this.hasEnoughStorage() == false) {
            String memoryMsg = BKResources.getLocalizedString(R.string.msg_mybooks_029, "허용된 저장 용량을 초과하였습니다.");
            this.alertMessage(memoryMsg);
        } else {
            mBooksStorage.addItemToDownloadQueue(item);
            mBooksStorage.saveDownloadQueue();
            this.updateCatalogView();

            String reserveMsg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
            this.showMessage(reserveMsg);
        }
    }

    /**
     * An active download is stopped before the item leaves the queue. The view refresh and the
     * cancel message happen even when the item was not queued.
     */
    public void cancelDownloadingItem(MyBooksItem item) {
        if (mBooksStorage.containsItemInDownloadQueue(item)) {
            if (mBooksStorage.isDownloadingItem(item)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(item);
            mBooksStorage.saveDownloadQueue();
        }

        this.updateCatalogView();

        String cancelMsg = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
        this.showMessage(cancelMsg);
    }

    public void scheduleDownloadingFile(StoreFile file) {
        mFileStorage.addFileToDownloadQueue(file);
        mFileStorage.saveDownloadQueue();
        this.updateCatalogView();

        String reserveMsg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        this.showMessage(reserveMsg);
    }

    /**
     * As with items, the cancel message is shown even when the file was not queued.
     */
    public void cancelDownloadingFile(StoreFile file) {
        if (mFileStorage.containsFileInDownloadQueue(file)) {
            if (mFileStorage.isDownloadingFile(file)) {
                mFileStorage.cancelDownloading();
            }
            mFileStorage.removeFileInDownloadQueue(file);
            mFileStorage.saveDownloadQueue();
        }

        this.updateCatalogView();

        String cancelMsg = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
        this.showMessage(cancelMsg);
    }

    public void downloadCatalogWithHandler(final StoreCatalog catalog, RunBlock handler) {
        String requestingMsg = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        this.freezeWithMessage(requestingMsg);

        BaseKit.performBlockAfterDelay(10l, new Runnable() {
            @Override
            public void run() {
                MainViewBaseController.this.downloadCatalogImmediately(catalog);
            }
        });

        // The handler is stored after the download is scheduled but before the delayed block runs.
        // Any earlier pending handler is replaced.
        mHandlerForCatalog = handler;
    }

    public void importBookForItemWithZippedFile(String filePath, RunBlock handler) {

    }

    public void importPackageWithZippedFile(String filePath, RunBlock handler) {

    }

    public void exportURLAtPath(String path, RunBlock handler) {

    }

    public void exportPackageToPath(PapyrusPackage papyrusPackage, String path, RunBlock handler) {

    }

    /**
     * Each item leaves the download and sync queues before it is discarded. An active transfer is
     * cancelled first. Queues and lists are saved once after the loop.
     */
    public void removeItemsInBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        for (MyBooksItem item : items) {
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(item);
            }
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }
                mBooksStorage.removeItemInSyncQueue(item);
            }

            item.discard();
            item.discardBook();

            this.getBookcaseStorage().removeItemInBookcase(item, bookcase);
            this.getRecentBooks().removeItem(item);
        }

        mBookcaseStorage.purgeEmptySeries();
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();

        // The plural message takes the count; exactly one item uses the singular text instead. An
        // empty list reports a count of 0.
        String countMsg = BKResources.getLocalizedString(R.string.msg_mybooks_007, "%d권의 도서가 삭제되었습니다.");
        String removeMsg = String.format(countMsg, items.size());
        if (items.size() == 1) {
            removeMsg = BKResources.getLocalizedString(R.string.msg_mybooks_006, "도서가 삭제되었습니다.");
        }

        this.showMessage(removeMsg);
    }

    public void removeFiles(ArrayList<StoreFile> files) {
        for (StoreFile file : files) {
            if (mFileStorage.containsFileInDownloadQueue(file)) {
                if (mFileStorage.isDownloadingFile(file)) {
                    mFileStorage.cancelDownloading();
                }
                mFileStorage.removeFileInDownloadQueue(file);
            }

            file.discard();
        }

        mFileStorage.saveDownloadQueue();

        // For example, 3 files fill the count message with 3, a single file gets the singular
        // text, and an empty list reports 0.
        String countMsg = BKResources.getLocalizedString(R.string.msg_file_004, "%d개의 파일이 삭제되었습니다.");
        String removeMsg = String.format(countMsg, files.size());
        if (files.size() == 1) {
            removeMsg = BKResources.getLocalizedString(R.string.msg_file_003, "파일이 삭제되었습니다.");
        }

        this.showMessage(removeMsg);
    }
}
