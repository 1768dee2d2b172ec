package net.jalsavo.storebase;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.GoogleIabHelper;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Root controller that registers as observer of the store, cloud, tracker, article store and ad
 * stores, and as delegate of the book viewer, contents and marks views, payment and adult views.
 * It holds the shared storages until viewDidUnload releases them.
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
        PapyrusMarksView.Delegate {

    protected BKJobQueue mJobQueue;

    protected UserSettings mUserSettings;
    protected AppSettings mAppSettings;

    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    protected MainAnalytics mMainAnalytics;
    protected ArticleStore mArticleStore;
    protected PackageStorage mPackageStorage;
    protected UserSuggestHelper mSuggestHelper;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingNoteList mReadingNotes;
    protected ReadingHistory mReadingHistory;
    protected PlaylistStorage mPlaylistStorage;
    protected WishList mWishList;

    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    protected String mCurrentSubView;
    protected SubViewThrobberView mThrobberView;
    protected BKView mPopupView;
    protected ArrayList<SubViewController> mPopupControllers;

    protected String mIdentifier;

    /**
     * True only during the 2000 ms window after a first back press at the root.
     */
    protected boolean mBackPressedToExit;

    /**
     * Each field holds the subject of an open prompt until didClickButtonAtIndex handles the
     * answer. Most handlers clear their field whatever button was chosen.
     */
    protected StoreEvent mEventToPrompt;
    protected PricingProduct mPricingProductToPrompt;
    protected StoreProduct mProductToPrompt;
    protected PapyrusActionParams mParamsToPrompt;
    protected String mAppVersionToPrompt;
    protected MyBooksItem mItemToPrompt;
    protected StoreFile mFileToPrompt;

    /**
     * Recorded when opening must wait for a download or a purchase to finish.
     */
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected boolean mIgnoreAddingItems;
    protected boolean mIgnoreLocationWhenOpen;

    /**
     * While true, back presses never dismiss anything and at most fire the "cancel" action.
     */
    protected boolean mIsFreezing;

    @Override
    public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController bookViewController, final String identifier, final String episode) {
        final MainViewBaseController self = this;

        this.queryItemForIdentifier(identifier, false, new RunBlock() {

            @Override
            public void run(Object param) {
                final StoreItem item = (StoreItem) param;
                self.querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final MyBooksItem booksItem = self.mBooksStorage.getItemForIdentifier(item.getIdentifier());

                        // A null result means no purchased product covers this item.
                        StoreProduct purchasedProduct = self.getPurchasedProductContainsItem(item);
                        if (purchasedProduct == null) {
                            // Only items of type "preview" can be read without a covering
                            // purchase.
                            if (booksItem.getType().equals("preview")) {
                                // The preview is registered before the book is checked, so it is
                                // recorded even when a download must follow.
                                self.previewItems(BKArrayList.getArrayWithObjects(item), false, null);

                                if (booksItem.hasValidBook() == false) {
                                    // Without a network there is no download and the pending-open
                                    // fields stay untouched.
                                    if (BKNetwork.isNetworkReachable() == false) {
                                        String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        self.alertMessage(message);
                                    }
                                    else {
                                        String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                                        self.freezeWithProgressMessage(message);

                                        // Scheduled with a 10 ms delay instead of a direct call.
                                        // mItemToOpen and the flags are assigned right after
                                        // scheduling.
                                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                                            @Override
                                            public void run() {
                                                self.downloadItemImmediately(booksItem);
                                            }
                                        });

                                        self.mItemToOpen = booksItem;
                                        self.mEpisodeToOpen = episode;
                                        self.mIgnoreLocationWhenOpen = true;
                                    }
                                }
                                else {
                                    self.openBookForItem(booksItem, episode, true);
                                }
                            }
                            else {
                                if (BKNetwork.isNetworkReachable() == false) {
                                    String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                    self.alertMessage(message);

                                }
                                else {
                                    self.purchaseProductForItem(item);
                                    self.mItemToOpen = booksItem;
                                    self.mEpisodeToOpen = episode;
                                    // A purchase started from the open path copies
                                    // ignoresAddingItems(). The purchase-only path always uses
                                    // false.
                                    self.mIgnoreAddingItems = self.ignoresAddingItems();
                                    self.mIgnoreLocationWhenOpen = true;
                                }
                            }
                        }
                        else {
                            // Restores under the covering product before the expiry check, so even
                            // an expired item gets restored.
                            self.restoreItems(BKArrayList.getArrayWithObjects(item), false, purchasedProduct);

                            // Expiry is checked before book validity, so an expired item never
                            // triggers a download.
                            if (booksItem.expired()) {
                                String message = BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                self.alertMessage(message);
                            }
                            else if (booksItem.hasValidBook() == false) {
                                if (BKNetwork.isNetworkReachable() == false) {
                                    String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                    self.alertMessage(message);
                                }
                                else {
                                    String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                                    self.freezeWithProgressMessage(message);

                                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                                        @Override
                                        public void run() {
                                            self.downloadItemImmediately(booksItem);
                                        }
                                    });

                                    self.mItemToOpen = booksItem;
                                    self.mEpisodeToOpen = episode;
                                    self.mIgnoreLocationWhenOpen = true;
                                }
                            }
                            else {
                                self.openBookForItem(booksItem, episode, true);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController bookViewController, final String identifier) {
        final MainViewBaseController self = this;

        this.queryItemForIdentifier(identifier, false, new RunBlock() {

            @Override
            public void run(Object param) {
                final StoreItem item = (StoreItem) param;
                self.querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final MyBooksItem booksItem = self.mBooksStorage.getItemForIdentifier(item.getIdentifier());

                        self.purchaseProductForItem(item);
                        self.mItemToOpen = booksItem;
                        self.mEpisodeToOpen = null;
                        self.mIgnoreAddingItems = false;
                        self.mIgnoreLocationWhenOpen = false;
                    }
                });
            }
        });

    }

    @Override
    public void bookViewControllerDidFireAction(PapyrusBookViewController bookViewController, String action, PapyrusActionParams params) {
        this.performActionWithParams(action, params, null);
    }

    @Override
    public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController bookViewController) {

    }

    @Override
    public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController bookViewController) {
        // Reaching the end of the last page marks the item read and persists it immediately.
        MyBooksItem bookItem = this.mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        bookItem.forceReadingDone();
        bookItem.synchronize();
    }

    @Override
    public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController bookViewController) {
        // Returns true only when the current sub view consumed the press. False lets the book view
        // act on it.
        SubViewController currentController = this.getCurrentSubViewController();
        if (currentController != null) {
            if (currentController.handleBackPressed()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location) {
        // Opens at the selected location with no episode, then closes the contents view.
        this.presentBookViewControllerForEpisode(contentsView.getBook(), null, location, true);
        this.dismissContentsView();
    }

    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView) {
        this.dismissContentsView();
    }

    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        this.presentBookViewControllerForEpisode(marksView.getBook(), null, location, true);
        this.dismissMarksView();
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {

    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksView.PapyrusMarksViewMode mode) {

    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView marksView) {
        this.dismissMarksView();
    }

    @Override
    protected void didClickButtonAtIndex(final int buttonIndex, final int number) {
        final MainViewBaseController self = this;

        if (number == 1001) {
            this.restorePurchases();
        }
        else if (number == 1002) {
            this.presentCloudView();
        }
        else if (number == 1003) {
            if (buttonIndex == 1) {
                this.presentCloudView();
            }
        }
        else if (number == 1004) {
            if (buttonIndex == 1) {
                this.processEvent(self.mEventToPrompt);
            }
            else {
                // Declining drops the action and script scheduled to run when the prompt flow is
                // done.
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
            self.mEventToPrompt = null;
        }
        else if (number == 1005) {
            if (buttonIndex == 1) {
                this.restorePurchases();
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
        }
        else if (number == 1006) {
            if (buttonIndex == 1) {
                // For 1006, button 2 snoozes and button 0 ignores this version.
                this.updateApp(self.mAppVersionToPrompt);
            }

            if (buttonIndex == 2) {
                this.mSuggestHelper.snoozeUpdatingApp(self.mAppVersionToPrompt);
            }

            if (buttonIndex == 0) {
                this.mSuggestHelper.ignoreUpdatingApp(self.mAppVersionToPrompt);
            }

            self.mAppVersionToPrompt = null;
        }
        else if (number == 1007) {
            if (buttonIndex == 1) {
                this.updateApp(self.mAppVersionToPrompt);
            }

            // For 1007 the only alternative to updating is closing the app.
            if (buttonIndex == 0) {
                this.finish();
            }

            self.mAppVersionToPrompt = null;
        }
        else if (number == 1008) {
            if (buttonIndex == 1) {
                this.rateApp();
            }

            if (buttonIndex == 2) {
                // For 1008 the mapping is reversed from 1006: button 2 ignores and button 0
                // snoozes.
                this.mSuggestHelper.ignoreRatingApp();
            }

            if (buttonIndex == 0) {
                this.mSuggestHelper.snoozeRatingApp();
            }
        }
        else if (number == 1009) {
            if (buttonIndex == 1) {
                this.purchaseProduct(self.mProductToPrompt, self.mPricingProductToPrompt);
            }

            self.mProductToPrompt = null;
            self.mPricingProductToPrompt = null;
        }
        else if (number == 1010) {
            if (buttonIndex == 1) {
                // url and target are copied before the 500 ms delay because mParamsToPrompt is
                // nulled right after. A missing target defaults to "embedded".
                final Uri url = self.mParamsToPrompt.URLForProperty("url");
                final String target = self.mParamsToPrompt.valueForProperty("target", "embedded");
                if (url != null) {
                    BaseKit.performBlockAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            self.openURLWithTarget(url, target);
                        }
                    });
                }
            }

            self.mParamsToPrompt = null;
        }
        else if (number == 1011) {
            if (buttonIndex == 1) {
                this.cancelDownloadingItem(this.mItemToPrompt);
            }
            self.mItemToPrompt = null;
        }
        else if (number == 1012) {
            if (buttonIndex == 1) {
                this.cancelDownloadingFile(this.mFileToPrompt);
            }
            self.mFileToPrompt = null;
        }
        else if (number == 1013) {
            if (buttonIndex == 1) {
                this.removeItemsInBookcase(BKArrayList.getArrayWithObjects(this.mItemToPrompt), this.mBookcaseStorage.getDefaultBookcase());

                // Confirming runs the scheduled action and script with a null result.
                this.performActionWhenDoneWithResult(null);
                this.performScriptWhenDoneWithResult(null);
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
            self.mItemToPrompt = null;
        }
        else if (number == 1014) {
            if (buttonIndex == 1) {
                this.removeFiles(BKArrayList.getArrayWithObjects(this.mFileToPrompt));

                this.performActionWhenDoneWithResult(null);
                this.performScriptWhenDoneWithResult(null);
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
            self.mFileToPrompt = null;
        }
        else if (number == 1015) {
            if (buttonIndex == 1) {
                this.discardBookForItems(BKArrayList.getArrayWithObjects(this.mItemToPrompt));

                this.performActionWhenDoneWithResult(null);
                this.performScriptWhenDoneWithResult(null);
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
            self.mItemToPrompt = null;
        }
        else if (number == 1016) {
            if (buttonIndex == 1) {
                // For 1016 and 1017 the scheduled action and script run only once the asynchronous
                // handler calls back.
                clearAllCacheWithHandler(new RunBlock() {
                    @Override
                    public void run(Object param) {
                        self.performActionWhenDoneWithResult(null);
                        self.performScriptWhenDoneWithResult(null);
                    }
                });
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
        }
        else if (number == 1017) {
            if (buttonIndex == 1) {
                resetAppWithHandler(new RunBlock() {
                    @Override
                    public void run(Object param) {
                        self.performActionWhenDoneWithResult(null);
                        self.performScriptWhenDoneWithResult(null);
                    }
                });
            }
            else {
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        if (mIsFreezing) {
            // While frozen without an attached throbber, the press is swallowed and nothing is
            // cancelled.
            if (mThrobberView != null && mThrobberView.getParent() != null) {
                // Cancel the operation in progress
                this.performActionWithParams("cancel", null, null);
            }
        }
        else if (mPopupView != null) {
            if (mPopupView.handleBackPressed() == false) {
                this.dismissPopupView();
            }
        }
        else if (mPopupControllers.size() > 0) {
            // Popup controllers are stacked with the newest last, so only the top one sees the
            // press.
            SubViewController popupController = BKArrayList.getLastObject(mPopupControllers);
            if (popupController.handleBackPressed() == false) {
                this.dismissPopupViewController();
            }
        }
        else if (mSidebarController != null) {
            this.dismissSidebarView();
        }
        else {
            SubViewController currentController = this.getCurrentSubViewController();
            if (currentController == null || currentController.handleBackPressed() == false) {
                // Close app on a second back press
                if (mIdentifier == null && mBackPressedToExit == false) {
                    mBackPressedToExit = true;

                    BKToast toast = new BKToast("뒤로 버튼을 한 번 더 누르시면 종료됩니다.");
                    toast.show();

                    final MainViewBaseController self = this;
                    // Resets the flag after 2000 ms, so the second press must come within that
                    // window.
                    BaseKit.performBlockAfterDelay(2000, new Runnable() {
                        @Override
                        public void run() {
                            self.mBackPressedToExit = false;
                        }
                    });
                }
                else {
                    boolean canAnimate = true;
                    this.dismissViewController(canAnimate);
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int RC_SIGN_IN = 9001;
        // Only the sign-in request code goes to GoogleIabHelper. A result it does not handle, or
        // any other code, falls through to the base class.
        if (requestCode == RC_SIGN_IN) {
            GoogleIabHelper iabHelper = GoogleIabHelper.getInstance();
            if (iabHelper.handleActivityResult(resultCode, data)) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void viewDidUnload() {
        // Teardown order: views and job handlers first, then observers, then the cloud sync, then
        // the shared instances. The sync must precede releaseMainCloud while mMainCloud is still
        // held.
        super.viewDidUnload();

        if (mMainController != null) {
            BKView.removeFromSuperview(mMainController.getView());
            mMainController.disappearSubviews();
            mMainController.release();
            mMainController = null;
        }

        if (mSidebarController != null) {
            BKView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.disappearSubviews();
            mSidebarController.release();
            mSidebarController = null;
        }

        // Each sub view controller is detached from the view and the job queue before release, so
        // no queued job reaches a released controller.
        for (SubViewController subViewController : mSubViewControllers.values()) {
            BKView.removeFromSuperview(subViewController.getView());
            subViewController.disappearSubviews();
            mJobQueue.removeJobHandler(subViewController);
            subViewController.release();
        }
        mSubViewControllers.clear();

        for (SubViewController popupController : mPopupControllers) {
            BKView.removeFromSuperview(popupController.getView());
            popupController.disappearSubviews();
            mJobQueue.removeJobHandler(popupController);
            popupController.release();
        }
        mPopupControllers.clear();

        for (PapyrusMediaRelayServer relayServer : mMediaRelayServers.values()) {
            relayServer.stop();
        }
        mMediaRelayServers.clear();

        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        mArticleStore.removeObserver(this);
        mJobQueue.removeJobHandler(this);

        // Session data is pushed to the global cloud only when this cloud has an identifier and
        // cloud use is enabled.
        if (mMainCloud.getIdentifier() != null && this.isCloudEnabled()) {
            MainCloud.getMainCloud().syncSession(mMainCloud);
        }

        // Each release pairs with the acquisition of the corresponding shared instance held in
        // these fields.
        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);
        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        ArticleStore.releaseMainStore(mArticleStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        StoreFileStorage.releaseMainStorage(mFileStorage);
        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        RecentBookList.releaseMainList(mRecentBooks);
        ReadingNoteList.releaseMainList(mReadingNotes);
        ReadingHistory.releaseMainHistory(mReadingHistory);
        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        WishList.releaseMainList(mWishList);
        AppSettings.releaseMainSettings(mAppSettings);
        UserSettings.releaseMainSettings(mUserSettings);

        // The ad stores are not held in fields. Only this observer is removed from their shared
        // instances.
        UnityAdsStore.getMainStore().removeObserver(this);
        AdColonyStore.getMainStore().removeObserver(this);
        VungleStore.getMainStore().removeObserver(this);
    }

    @Override
    protected void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        // Drop every sub view controller except the current one
        for (String subView : new ArrayList<String>(mSubViewControllers.keySet())) {
            SubViewController subViewController = mSubViewControllers.get(subView);

            if (subView.equals(mCurrentSubView) == false) {
                BKView.removeFromSuperview(subViewController.getView());
                subViewController.disappearSubviews();
                mJobQueue.removeJobHandler(subViewController);
                mSubViewControllers.remove(subView);
            }
            else {
                subViewController.didReceiveMemoryWarning();
            }
        }

        // The store cache is cleared on every memory warning, whichever sub views were dropped.
        mMainStore.clearAllCache();
    }

    @Override
    public void release() {
        super.release();
    }
}
