package net.jalsavo.storebase;
import android.graphics.Bitmap;

import com.unity3d.ads.UnityAds;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller base that observes the store, cloud, tracker, article store and the three ad
 * vendors, and acts as delegate for storage, payment and reading views. Callbacks with empty
 * bodies ignore the event.
 */
public class MainViewBaseController extends BKMainViewController implements
    MainStore.StoreObserver,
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
    protected MainStore mMainStore;
    protected RecentBookList mRecentBooks;
    protected MainCloud mMainCloud;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected UserSuggestHelper mSuggestHelper;

    protected SubViewThrobberView mThrobberView;

    /**
     * The item whose download this controller tracks. Compared by reference in the storage
     * callbacks.
     */
    protected MyBooksItem mDownloadingItem;
    /**
     * Storage delegate to restore when the tracked download finishes.
     */
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    /**
     * Pending open request, consumed when the matching download finishes. The episode and location
     * flag below go with it.
     */
    protected MyBooksItem mItemToOpen;
    protected boolean mIgnoreLocationWhenOpen;
    protected String mEpisodeToOpen;

    /**
     * The article whose download drives the throbber. Cleared on success or failure.
     */
    protected PapyrusArticle mDownloadingArticle;

    /**
     * Ad waiting on a vendor callback. Its vendor string selects which vendor's events act on it.
     */
    protected StoreAd mDeferredAd;

    /**
     * Identifiers from the previous cloud item inquiry, used to tell new items from removed ones.
     */
    protected ArrayList<String> mLastItemList;

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, final ArrayList<CloudItem> itemList, int version) {

        // backup last item list
        final ArrayList<String> lastItemList = new ArrayList<>(mLastItemList);

        // sync with server
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {

                // run sync
                final MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                // Starts as every identifier from the previous inquiry. Each one still reported by
                // the server is removed below, so what remains were dropped from the server since
                // the last inquiry.
                final ArrayList<String> itemsToDelete = new ArrayList<String>(lastItemList);
                final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<MyBooksItem>();
                // Computed once for the whole pass. The per-product check runs only when this
                // global flag does not already suppress adding.
                boolean ignoreAdding = ignoresAddingItems();

                for ( CloudItem item : itemList ) {
                    StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
                    StoreProduct purchasedProduct = getPurchasedProductContainsItem(storeItem);
                    Date expiredDate = getExpiredDateForItem(storeItem, purchasedProduct);

                    // update item status
                    MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                    // Metadata is overwritten from the store item on every inquiry, so local edits
                    // to these fields do not survive a sync.
                    booksItem.setType("normal");
                    booksItem.setProduct(purchasedProduct.getIdentifier());
                    booksItem.setTitle(storeItem.getTitle());
                    booksItem.setShortTitle(storeItem.getShortTitle());
                    booksItem.setAuthor(storeItem.getAuthor());
                    booksItem.setPublisher(storeItem.getPublisher());
                    booksItem.setPublicationDate(storeItem.getPublicationDate());
                    booksItem.setExpiredDate(expiredDate);
                    booksItem.synchronize();

                    // Only identifiers absent from the previous inquiry count as new and may be
                    // shelved. Items seen before only get the metadata refresh above, so a user
                    // who removed one from the default bookcase does not get it back.
                    if ( !lastItemList.contains(item.getIdentifier()) ) {
                        StoreProduct product = mMainStore.getProductForIdentifier(item.getProduct());
                        boolean ignoreAddingForProduct = ignoreAdding;
                        if ( !ignoreAddingForProduct ) {
                            ignoreAddingForProduct = ignoresAddingItemsForProduct(product, "normal");
                        }
                        if ( !ignoreAddingForProduct ) {
                            if ( !mBookcaseStorage.containsItemInBookcase(booksItem, defaultBookcase) ) {
                                mBookcaseStorage.addItemToBookcase(booksItem, defaultBookcase);
                                itemsToAdd.add(booksItem);
                            }
                        }
                        // New items go into the purchases bookcase even when adding to the default
                        // bookcase is suppressed.
                        if ( !mBookcaseStorage.containsItemInPurchasesBookcase(booksItem) ) {
                            mBookcaseStorage.addItemToPurchasesBookcase(booksItem);
                        }
                    }
                    else {
                        itemsToDelete.remove(item.getIdentifier());
                    }
                }

                // discard items which was removed from server
                for ( String identifier : itemsToDelete ) {
                    MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                    booksItem.discard();
                    booksItem.discardBook();
                    mBookcaseStorage.removeItemInBookcase(booksItem, defaultBookcase);
                    mBookcaseStorage.removeItemInPurchasesBookcase(booksItem);
                    mRecentBooks.removeItem(booksItem);
                }

                // update bookcase storage
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();

                // did add items in main thread
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if ( itemsToAdd.size() > 0 ) {
                            didAddItems(itemsToAdd, defaultBookcase);
                        }

                        // reload my books view
                        reloadMyBooksView();
                        updateCatalogView();
                    }
                });
            }
        });

        // update last item list
        mLastItemList.clear();
        // The new baseline comes from the cloud's full item map keys, not from the itemList
        // argument. The next inquiry treats anything not in this set as newly added.
        mLastItemList.addAll(mMainCloud.getItemList().keySet());
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {
        updateCatalogView();
    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String filter) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String filter, int error) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem item, String episode) {

    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem item, String episode) {

    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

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
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int error) {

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
    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap bitmap) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap image) {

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

    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> tracks) {

    }

    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> tracks, int error) {

    }

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String period) {

    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error) {

    }

    @Override
    public void articleStoreWillStartDownloadArticle(ArticleStore store, String article, long expectedSize) {
        // Article events count only when their identifier matches the article being downloaded.
        // Other downloads do not move the throbber.
        if ( mDownloadingArticle != null ) {
            if ( article.equals(mDownloadingArticle.getIdentifier()) ) {
                if ( mThrobberView != null ) {
                    // The throbber takes int sizes, so the long value is narrowed by the cast.
                    mThrobberView.setTotalSize((int)expectedSize);
                }
            }
        }
    }

    @Override
    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String article, long receivedSize) {
        if ( mDownloadingArticle != null ) {
            if ( article.equals(mDownloadingArticle.getIdentifier()) ) {
                if ( mThrobberView != null ) {
                    mThrobberView.setProgress((int) receivedSize);
                }
            }
        }
    }

    @Override
    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String article) {
        if ( mDownloadingArticle != null ) {
            if ( article.equals(mDownloadingArticle.getIdentifier()) ) {
                String pathToDownload = getPathForDownloadArticle(mDownloadingArticle);
                // Old resources are discarded before the new archive is unpacked. The zip file is
                // deleted once unpacked.
                mDownloadingArticle.discardResources(); // remove old files
                mDownloadingArticle.updateWithZippedFile(pathToDownload);
                BKFileManager.removeItemAtPath(pathToDownload);

                // retrieve article information
                String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                freezeWithMessage(message);
                // Unfreezing and clearing mDownloadingArticle happen only inside this delayed
                // block, after freezeWithMessage. mDownloadingArticle must stay set until the
                // block runs, since it reads the field again.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        if ( mDownloadingArticle.reloadWithSettings() ) {
                            didLoadArticle(mDownloadingArticle);
                        }
                        else {
                            didFailToLoadArticle(mDownloadingArticle);
                        }
                        unfreeze();
                        mDownloadingArticle = null;
                    }
                });
            }
        }
    }

    @Override
    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String article, int error) {
        if ( mDownloadingArticle != null ) {
            if ( article.equals(mDownloadingArticle.getIdentifier()) ) {
                String message = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                // -1001: unstable network connection
                if ( error == -1001 ) {
                    message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                alertMessageWithError(message, error);
                unfreeze();
                mDownloadingArticle = null;
            }
        }
    }

    @Override
    public void articleStoreDidLikeArticle(ArticleStore store, String article) {

    }

    @Override
    public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String article, int error) {

    }

    @Override
    public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> status, String article) {

    }

    @Override
    public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String article, int error) {

    }

    @Override
    public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> recommendList, String article) {

    }

    @Override
    public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String article, int error) {

    }

    @Override
    public void unityAdsStoreDidFinishAdForPlacementID(UnityAdsStore unityAdsStore, String placementID) {
        // Acts only if the deferred ad came from this vendor. The AdColony and Vungle handlers
        // follow the same pattern.
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("unityads") ) {
            // Rewarded ads keep the freeze and the scheduled action/script until the reward
            // request is handled elsewhere. mDeferredAd is cleared here.
            if ( mDeferredAd.hasReward() ) {
                requestRewardForAd(mDeferredAd);
                mDeferredAd = null;
            }
            else {
                // Unrewarded ads finish at once: unfreeze and run any scheduled action/script with
                // a null result. mDeferredAd is left set on this path.
                unfreeze();

                // process action/script if exists
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
        }
    }

    @Override
    public void unityAdsStoreDidNotReadyAdForPlacementID(UnityAdsStore unityAdsStore, String placementID) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("unityads") ) {
            String message = BKResources.getLocalizedString(R.string.msg_ad_001, "광고가 준비되지 않았습니다.");
            alertMessage(message);
            unfreeze();

            // On failure the scheduled action/script is cancelled rather than run, and the
            // deferred ad is dropped.
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mDeferredAd = null;
        }
    }

    @Override
    public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore unityAdsStore, String placementID, UnityAds.UnityAdsError error) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("unityads") ) {
            String message = BKResources.getLocalizedString(R.string.msg_ad_002, "광고 게시에 실패했습니다.");
            alertMessage(message);
            unfreeze();

            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mDeferredAd = null;
        }
    }

    @Override
    public void adColonyStoreDidFinishAdForZoneID(AdColonyStore adColonyStore, String zoneID) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("adcolony") ) {
            if ( mDeferredAd.hasReward() ) {
                requestRewardForAd(mDeferredAd);
                mDeferredAd = null;
            }
            else {
                unfreeze();

                // process action/script if exists
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
        }
    }

    @Override
    public void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore adColonyStore, String zoneID) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("adcolony") ) {
            String message = BKResources.getLocalizedString(R.string.msg_ad_002, "광고 게시에 실패했습니다.");
            alertMessage(message);
            unfreeze();

            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mDeferredAd = null;
        }
    }

    @Override
    public void vungleStoreDidFinishAd(VungleStore vungleStore) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("vungle") ) {
            if ( mDeferredAd.hasReward() ) {
                requestRewardForAd(mDeferredAd);
                mDeferredAd = null;
            }
            else {
                unfreeze();

                // process action/script if exists
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
        }
    }

    @Override
    public void vungleStoreDidFailToPlayAd(VungleStore vungleStore) {
        if ( mDeferredAd != null && mDeferredAd.getVendor().equals("vungle") ) {
            String message = BKResources.getLocalizedString(R.string.msg_ad_002, "광고 게시에 실패했습니다.");
            alertMessage(message);
            unfreeze();

            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mDeferredAd = null;
        }
    }

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long expectedSize) {
        // Matched by reference, not identifier. Only the item this controller started downloading
        // drives the throbber and the suggest helper. The catalog view still refreshes for every
        // item.
        if ( mDownloadingItem == item ) {
            if ( mThrobberView != null ) {
                mThrobberView.setTotalSize((int)expectedSize);
            }
            mSuggestHelper.willStartDownloadItem(item);
        }

        // update catalog view
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize) {
        if ( mDownloadingItem == item ) {
            if ( mThrobberView != null ) {
                mThrobberView.setProgress((int)receivedSize);
            }

            // Once every byte has arrived the file still needs processing, so the freeze message
            // switches to "processing".
            if ( item.getFileProgress() == 1.0f ) {
                String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(message);
            }
        }
    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
        if ( mDownloadingItem == item ) {
            mSuggestHelper.didFinishDownloadItem(mDownloadingItem);
            unfreeze();

            // open the downloaded book if it was requested
            if ( mItemToOpen == mDownloadingItem ) {
                // A book loaded before the download is unloaded first, so the open starts from an
                // unloaded state.
                if ( mItemToOpen.isBookLoaded() ) {
                    mItemToOpen.unloadBook();
                }
                openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);
                mItemToOpen = null;
                mEpisodeToOpen = null;
            }

            // restore previous storage delegate
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }

        // update catalog view
        updateCatalogView();
    }

}
