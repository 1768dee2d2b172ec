package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Base main controller that acts as observer and delegate for the store, cloud, tracker, ad
 * stores, both storages, payment, adult check and the book, contents and marks views, and routes
 * their callbacks to the catalog, popups and presented book view.
 */
public class MainViewBaseController extends BKMainViewController
    implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    protected MainStore mMainStore;
    protected StoreFileStorage mFileStorage;
    protected MyBooksStorage mBooksStorage;
    protected MainCloud mMainCloud;
    protected SubViewThrobberView mThrobberView;
    protected BKView mPopupView;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFile mDownloadingFile;
    protected MyBooksItem mDownloadingItem;
    protected StoreFile mFileToOpen;
    protected StoreFile mFileForPackage;
    protected StoreFile mFileForBook;
    protected String mFormatToOpen;
    protected RunBlock mHandlerForPayment;
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;
    protected UserSuggestHelper mSuggestHelper;
    protected ReadingSeries mReadingSeries;
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected boolean mIgnoreAddingItems;
    protected boolean mIgnoreLocationWhenOpen;
    protected MyBooksItem mReadingItem;

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int errcode) {
        // Only the item this controller started downloading is handled here. For any other item
        // only the catalog is refreshed below.
        if (mDownloadingItem == item) {
            // 206: download cancelled, -1001: network failure
            if (errcode != 206) {
                String message = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
                message = String.format(message, mDownloadingItem.getTitle());
                // A network failure replaces the title-specific message with the generic network
                // one. Every other error code keeps the message with the title.
                if (errcode == -1001)
                    message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                alertMessageWithError(message, errcode);
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
                showMessage(message);
            }
            mSuggestHelper.didFailToDownloadItem(item);
            unfreeze();
            // A pending open is dropped only if it targets the failed item. A pending open for a
            // different item is left in place.
            if (mItemToOpen == mDownloadingItem) {
                mItemToOpen = null;
                mEpisodeToOpen = null;
            }
            // Hands the storage back to the delegate saved before the download, then clears the
            // download marker. Later callbacks from this storage go to that delegate, not here.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }
        // Runs for every failed item, matched or not.
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            long location = item.getRecentLocationForEpisode(episode);
            // Both the book and the episode must match, so a location update for another episode
            // of the same book is not passed on.
            if (item.getBook().equals(bookController.getBook()) && StringUtils.isEqualToString(episode, bookController.getEpisode())) {
                bookController.didUpdateLocationForEpisode(location, episode);
            }
        }
    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errcode) {
    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {

    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errcode) {

    }

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            if (item.getBook().equals(bookController.getBook())) {
                bookController.didUpdateMarks(item.getSyncMarks());
            }
        }
        if (isMarksViewPresented()) {
            // The cast relies on isMarksViewPresented() having confirmed what mPopupView holds.
            // The same applies to the contents view cast below.
            PapyrusMarksView marksView = (PapyrusMarksView)mPopupView;
            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }
        // The script hook runs whether or not any view was refreshed.
        performScriptWhenSaveMarksForItem(item.getSyncMarks(), item);
    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int errcode) {

    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            if (item.getBook().equals(bookController.getBook())) {
                bookController.didUpdateReadingSteps(item.getReadingSteps());
            }
        }
        if (isContentsViewPresented()) {
            PapyrusContentsView contentsView = (PapyrusContentsView)mPopupView;
            if (item.getBook().equals(contentsView.getBook())) {
                contentsView.reloadContents();
                // Once the matching contents view is reloaded, the storage is handed back to the
                // saved delegate. Later sync callbacks then stop arriving here.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            }
        }
        if (isMarksViewPresented()) {
            PapyrusMarksView marksView = (PapyrusMarksView)mPopupView;
            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }
    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int errcode) {

    }

    @Override
    public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {

    }

    @Override
    public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int errcode) {

    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {
        updateCatalogView();
    }

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long totalSize) {
        if (mDownloadingFile == file) {
            if (mThrobberView != null)
                (mThrobberView).setTotalSize((int)totalSize);
        }
    }

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long receivedSize) {
        if (mDownloadingFile == file) {
           if (mThrobberView != null)
                (mThrobberView).setProgress((int)receivedSize);
        }
    }

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file) {
        if (mDownloadingFile == file) {
            unfreeze();
            // Each pending target is compared with the download before mDownloadingFile is
            // cleared. One file queued as more than one target is opened once per target, and each
            // target is cleared after its use.
            if (mFileToOpen == mDownloadingFile) {
                openFileWithFormat(mFileToOpen, mFormatToOpen);
                mFileToOpen = null;
                mFormatToOpen = null;
            }
            if (mFileForPackage == mDownloadingFile) {
                openPackageWithZippedFile(mFileForPackage.getPath());
                mFileForPackage = null;
            }
            if (mFileForBook == mDownloadingFile) {
                openBookWithZippedFile(mFileForBook.getPath());
                mFileForBook = null;
            }
            // Restoring the delegate and clearing mDownloadingFile come last, because the checks
            // above compare against it.
            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }
        // These hooks and the catalog refresh run for every finished file, including files this
        // controller did not start.
        performActionWhenDoneForFile(file);
        performScriptWhenDoneForFile(file);
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int errcode) {
        if (mDownloadingFile == file) {
            // 206: download cancelled, -1001: network failure
            if (errcode != 206) {
                String message = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                if (errcode == -1001)
                    message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                alertMessageWithError(message, errcode);
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
                showMessage(message);
            }
            unfreeze();
            if (mFileToOpen == mDownloadingFile) {
                mFileToOpen = null;
                mFormatToOpen = null;
            }
            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }
        updateCatalogView();
    }

    @Override
    public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message) {
        promptToLoginWithMessage(message);
    }

    @Override
    public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) {
        promptToRateApp();
    }

    @Override
    public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String productIdentifier) {
        return mMainStore.getProductForIdentifier(productIdentifier);
    }

    @Override
    public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper) {
        return mMainCloud.isLoggedIn();
    }

    @Override
    public void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper iabHelper, String productIdentifier, RunBlock handler) {
        // The handler is kept until the payment view reports completion in
        // paymentControllerDidFinishToProcessWithDataDict.
        presentPaymentViewForProductIdentifier(productIdentifier);
        unfreeze();
        mHandlerForPayment = handler;
    }

    @Override
    public void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentController, HashMap<String, Object> dataDict) {
        // The UI is frozen before the stored purchase handler runs. The handler is cleared after
        // one run, so it is used for a single completion only.
        String message = BKResources.getLocalizedString(R.string.info_exchanging, "구매 처리 중...");
        freezeWithMessage(message);
        mHandlerForPayment.run(dataDict);
        mHandlerForPayment = null;
    }

    @Override
    public void adultControllerDidVerifyAdult(AdultViewBaseController AdultViewBaseController) {
        // The adult flag is set before the reload so the reloaded catalog reflects it.
        mMainStore.setAdult(true);
        reloadCatalogView();
    }

    @Override
    public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController bookViewController, long location) {
        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        // "open" and "close" actions are recorded only for items the storage reports as able to
        // sync to the cloud.
        if (mBooksStorage.canItemSyncToCloud(booksItem))
            mBooksStorage.recordActionForItem("open", booksItem);
        // The result of this query is not used here; the callback does nothing.
        mMainStore.queryItemForIdentifier(booksItem.getIdentifier(), true, new RunBlock() {
            @Override
            public void run(Object param) {
            }
        });
        performScriptWhenOpenForItem(booksItem, location);
        mSuggestHelper.didStartReadingBook(bookViewController.getBook(), location);
    }

    @Override
    public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController bookViewController, long location) {
        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        // Any current reading book is closed before the "close" action is recorded and the
        // readings view is reloaded.
        if (mReadingItem != null)
            closeReadingBook();
        if (mBooksStorage.canItemSyncToCloud(booksItem))
            mBooksStorage.recordActionForItem("close", booksItem);
        reloadReadingsView();
        performScriptWhenCloseForItem(booksItem, location);
        mSuggestHelper.didEndReadingBook(bookViewController.getBook(), location);
    }

    @Override
    public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController bookViewController, long duration) {
        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreItem item = mMainStore.getItemForIdentifier(booksItem.getIdentifier());
        StoreProduct product = item != null ? mMainStore.getProductForPointsContainsItem(item) : null;
        StorePoints pointsInfo = product != null ? mMainStore.getPointsForProduct(product) : null;
        long location = bookViewController.getCurrentLocation();
        // The start date is now minus duration, and the duration is stored in seconds. For
        // example, duration 90000 gives a start 90 s in the past and a stored duration of 90.
        // Missing session, product or points are stored as empty strings.
        TrackRecord trackRecord = new TrackRecord();
        trackRecord.setUser(mMainCloud.getSession() != null ? mMainCloud.getSession().getUserID() : "");
        trackRecord.setItem(item.getIdentifier());
        trackRecord.setProduct(product != null ? product.getIdentifier() : "");
        trackRecord.setPoints(pointsInfo != null ? pointsInfo.getIdentifier() : "");
        trackRecord.setDate(new Date(new Date().getTime() - duration));
        trackRecord.setDuration(duration / 1000);
        trackRecord.setLocation(location);
        trackRecord.setVolume(booksItem.getVolume());
        mBooksStorage.saveTrackRecord(trackRecord);
        performScriptWhenKeepReadingForItem(booksItem, duration, location);
    }

    @Override
    public void bookViewControllerDidMoveToLocation(PapyrusBookViewController bookViewController, long location) {
        mSuggestHelper.didMoveToLocation(bookViewController.getBook(), location);
    }

    @Override
    public void bookViewControllerDidSaveMark(PapyrusBookViewController bookViewController, PapyrusMark mark) {
        mSuggestHelper.didSaveMark(bookViewController.getBook(), mark);
    }

    @Override
    public String getPointsTypeForBookViewController(PapyrusBookViewController bookViewController) {
        // A points type is returned only when the item is in the catalog, belongs to a points
        // product, and points are available for it. Otherwise the result is null.
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreProduct product;
        if (item != null && (product = mMainStore.getProductForPointsContainsItem(item)) != null) {
            if (mMainStore.isPointsAvailableForProduct(product)) {
                return product.getPointsType();
            }
        }
        return null;
    }

    @Override
    public long getTotalPointsForBookViewController(PapyrusBookViewController bookViewController) {
        // The same conditions as the points type apply. Otherwise the total is 0.
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreProduct product;
        if (item != null && (product = mMainStore.getProductForPointsContainsItem(item)) != null) {
            if (mMainStore.isPointsAvailableForProduct(product))
                return mMainStore.getAmountOfPointsForProduct(product);
        }
        return 0;
    }

    @Override
    public void bookViewControllerDidConsumePoints(PapyrusBookViewController bookViewController, long amountOfPoints) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreProduct product;
        // Consumption looks up the purchased product containing the item. The other points
        // callbacks use getProductForPointsContainsItem instead.
        if (item != null && (product = getPurchasedProductContainsItem(item)) != null) {
            if (mMainStore.isPointsAvailableForProduct(product))
                mMainStore.consumePointsForProduct(product, amountOfPoints);
        }
    }

    @Override
    public void bookViewControllerDidExhaustPoints(PapyrusBookViewController bookViewController) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreProduct product;
        if (item != null && (product = mMainStore.getProductForPointsContainsItem(item)) != null) {
            // Promotion does not check whether points are available for the product.
            promotePointsForProduct(product);
        }
    }

    @Override
    public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController bookViewController) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        StoreProduct product;
        if (item != null && (product = mMainStore.getProductForPointsContainsItem(item)) != null) {
            purchasePointsForProduct(product);
        }
    }

    @Override
    public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController bookViewController) {
        // The reading series is tried first. When it has no track, the catalog's next item is
        // opened with no episode.
        ReadingTrack track = mReadingSeries.next();
        if (track != null) {
            // A non-preview track whose item type is not "normal" goes through purchase. The open
            // is deferred by storing mItemToOpen and mEpisodeToOpen instead of opening directly.
            if (!track.isPreview() && !track.getItem().getType().equals("normal")) {
                queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final StoreItem item = (StoreItem)param;
                        // The series list is queried only after the item arrives, since it is
                        // built from item.getSeries(). The list is wrapped by
                        // BKArrayList.safeArray before the cast.
                        querySeriesListForIdentifiers((ArrayList) BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                purchaseProductForItem(item);
                                mItemToOpen = booksItem;
                                mEpisodeToOpen = track.getEpisode();
                                mIgnoreAddingItems = ignoresAddingItems();
                                // Set together with the pending item so the deferred open uses
                                // these flags.
                                mIgnoreLocationWhenOpen = true;
                            }
                        });
                    }
                });
            } else {
                // Preview tracks and "normal" items open directly with the track's episode.
                bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
            }
        } else {
            StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
            if (item != null && item.getNextItem() != null) {
                bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getNextItem(), null);
            }
        }
    }

    @Override
    public boolean hasNextItemForBookViewController(PapyrusBookViewController bookViewController) {
        boolean result = false;

        // True when the series has a next track. Otherwise it is true only when the catalog item
        // has a next item.
        if (!mReadingSeries.hasNextTrack()) {
            StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
            if (item != null) {
                item.getSeries();
                if (item.getNextItem() != null)
                    result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController bookViewController) {
        boolean result = mReadingSeries.shouldPromptNextTrack();

        return result;
    }

    @Override
    public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController bookViewController) {
        // Mirrors the next-item path, using prev() and getPrevItem().
        ReadingTrack track = mReadingSeries.prev();
        if (track != null) {
            // Same purchase-then-deferred-open path as for the next track.
            if (!track.isPreview() && !track.getItem().getType().equals("normal")) {
                queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final StoreItem item = (StoreItem)param;
                        querySeriesListForIdentifiers((ArrayList) BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                purchaseProductForItem(item);
                                mItemToOpen = booksItem;
                                mEpisodeToOpen = track.getEpisode();
                                mIgnoreAddingItems = ignoresAddingItems();
                                mIgnoreLocationWhenOpen = true;
                            }
                        });
                    }
                });
            } else {
                bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
            }
        } else {
            StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
            if (item != null && item.getPrevItem() != null) {
                bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getPrevItem(), null);
            }
        }
    }

    @Override
    public boolean hasPrevItemForBookViewController(PapyrusBookViewController bookViewController) {
        boolean result = false;

        // Mirrors hasNextItemForBookViewController, using the previous track and the previous
        // item.
        if (!mReadingSeries.hasPrevTrack()) {
            StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
            if (item != null) {
                item.getSeries();
                if (item.getPrevItem() != null)
                    result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController bookViewController) {
        boolean result = mReadingSeries.shouldPromptPrevTrack();

        return result;
    }

    @Override
    public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController bookViewController, long currentLocation) {
        // The data dict comes from the reading series and may be null.
        HashMap<String, Object> dataDict = mReadingSeries.getDataDictForActionWhenOpen();

        return dataDict != null ? dataDict : null;
    }
}
