package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Root controller that hosts the main app controller, the optional sidebar, named sub views and
 * popups. It passes lifecycle, rotation and status bar queries down to them. It also holds the
 * stores and storage for the current identifier and observes the store, cloud, tracker and ad
 * services.
 */
public class MainViewBaseController extends BKMainViewController implements
        MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected String mCurrentSubView;
    protected boolean mIgnoreLocationWhenOpen;
    protected boolean mIgnoreUpdatingCatalogView;
    protected boolean mIgnoreAddingItems;
    protected StoreFile mFileForPackage;
    protected StoreFile mFileForBook;
    protected StoreFile mDownloadingFile;
    protected PapyrusArticle mDownloadingArticle;
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    protected MyBooksItem mDownloadingItem;
    protected ReadingSeries mReadingSeries;
    protected ReadingNoteList mReadingNotes;
    protected BKScriptRuntime mScriptRuntime;
    protected BKJobQueue mJobQueue;
    protected boolean mPaymentStoresSetupDone;
    protected boolean mQueryingData;
    protected boolean mRestoringPurchases;
    protected boolean mCompletingPurchases;
    protected boolean mPurchasingProduct;
    protected RunBlock mHandlerForPayment;
    protected RunBlock mHandlerForCatalog;
    protected boolean mRepairingDevice;
    protected String mIdentifier;
    protected SubViewController.SubViewOrientation mSubViewOrientation;
    protected UserSuggestHelper mSuggestHelper;
    protected StoreEvent mEventToPrompt;
    protected StoreEvent mDeferredEvent;
    protected StoreProduct mProductToPrompt;
    protected StoreAd mDeferredAd;
    protected MyBooksItem mItemToPrompt;
    protected StoreFile mFileToPrompt;
    protected PapyrusPackage mPackageToPrompt;
    protected String mPathToPrompt;
    protected PapyrusActionParams mParamsToPrompt;
    protected PricingProduct mPricingProductToPrompt;
    protected ArrayList<String> mMembershipProducts;
    protected ArrayList<String> mLastItemList;
    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    protected ArrayList<RunBlock> mInitialHandlers;
    protected boolean mInitializeDone;
    protected boolean mInquiringDevice;
    protected boolean mViewAppearsFirstTime;
    protected boolean mIsFreezing;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    protected MainAnalytics mMainAnalytics;
    protected ArticleStore mArticleStore;
    protected PackageStorage mPackageStorage;
    protected MyBooksStorage mBooksStorage;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFileStorage mFileStorage;
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected PlaylistStorage mPlaylistStorage;
    protected WishList mWishList;
    protected AppSettings mAppSettings;
    protected UserSettings mUserSettings;
    protected SharedPreferences mUserDefaults;
    protected String mEpisodeToOpen;
    protected MyBooksItem mReadingItem;
    protected String mReadingEpisode;
    protected ArrayList<SubViewController> mPopupControllers;

    protected MainAppViewBaseController mMainController;

    protected SidebarViewBaseController mSidebarController;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected SubViewThrobberView mThrobberView;

    protected BKView mPopupView;
    protected ViewGroup mFullscreenView;
    protected HashMap<String, Object> mActionDictForApp;
    protected HashMap<String, Object> mScriptDictForApp;
    protected String mFormatToOpen;
    protected StoreFile mFileToOpen;
    protected MyBooksItem mItemToOpen;
    protected boolean mBackPressedToExit;
    protected String mAppVersionToPrompt;

    protected void initAttributes() {
        super.initAttributes();
        // This hook runs before any shared store is fetched.
        initBaseBundle();
        mMainStore = MainStore.getMainStore();
        mMainCloud = MainCloud.getMainCloud();
        mMainTracker = MainTracker.getMainTracker();
        mMainAnalytics = MainAnalytics.getMainAnalytics();
        mArticleStore = ArticleStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mBooksStorage = MyBooksStorage.getMainStorage();
        mFileStorage = StoreFileStorage.getMainStorage();
        mBookcaseStorage = BookcaseStorage.getMainStorage();
        mRecentBooks = RecentBookList.getMainList();
        mReadingNotes = ReadingNoteList.getMainList();
        mReadingHistory = ReadingHistory.getMainHistory();
        mPlaylistStorage = PlaylistStorage.getMainStorage();
        mWishList = WishList.getMainList();
        mAppSettings = AppSettings.getMainSettings();
        mUserSettings = UserSettings.getMainSettings();
        mUserDefaults = BaseKit.getDefaultPreferences();
        // No identifier yet; setIdentifier replaces this runtime with one bound to the identifier.
        mScriptRuntime = new BKScriptRuntime(null);
        mJobQueue = new BKJobQueue();
        mReadingSeries = new ReadingSeries();
        mSubViewControllers = new HashMap<String, SubViewController>();
        mPopupControllers = new ArrayList<SubViewController>();
        mLastSubscriptionList = new HashMap<String, SubscriptionInfo>();
        mMembershipProducts = new ArrayList<String>();
        mLastItemList = new ArrayList<String>();
        mMediaRelayServers = new HashMap<String, PapyrusMediaRelayServer>();
        mSuggestHelper = new UserSuggestHelper();
        mSuggestHelper.setDelegate(this);
        mInitialHandlers = new ArrayList<RunBlock>();
        // Stays false until the main controller's loading handler has run the queued handlers.
        mInitializeDone = false;
        // The in-app billing helper is a shared instance, so its delegate is set on that instance.
        JalsavoIabHelper.getInstance().setDelegate(this);
        // Test mode resets the data before user settings are applied, so the settings act on the
        // reset state.
        if (BaseKit.usesTestMode()) {
            resetDataForTestMode();
        }
        applyUserSettings(mUserSettings);
    }

    /**
     * Empty by default; subclasses override it.
     */
    protected void initBaseBundle() {
    }

    protected void viewDidLoad() {
        super.viewDidLoad();
        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        mArticleStore.addObserver(this);
        // Registered before the main controller, which initMainApp adds to the same queue.
        mJobQueue.addJobHandler(this);
        UnityAdsStore.getMainStore().addObserver(this);
        AdColonyStore.getMainStore().addObserver(this);
        VungleStore.getMainStore().addObserver(this);
        // The session is synced only when there is a cloud identifier and the cloud is enabled.
        // The login check comes after the sync.
        if (mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            mMainCloud.syncSession(MainCloud.getMainCloud());
        }
        if (mMainCloud.isLoggedIn()) {
            mMainStore.setSession(mMainCloud.getSession());
        }
        // Unknown only until initMainApp sets the orientation the main controller was created
        // with.
        mSubViewOrientation = SubViewController.SubViewOrientation.Unknown;
        mViewAppearsFirstTime = true;
        // Payment stores and device configuration are set up before the main app controller is
        // created.
        setupPaymentStores();
        configureDevice();
        initMainApp();
    }

    protected void initMainApp() {
        // The class found under this name must extend MainAppViewBaseController, or the cast below
        // throws ClassCastException.
        Class mainViewClass = getClassForName("mainview", "MainAppViewController");
        MainAppViewBaseController mainController = (MainAppViewBaseController)createSubViewController(mainViewClass);
        // Runs once the main controller has loaded. It restores the last sub view and shows the
        // privacy notice, then runs the queued handlers in the order they were added. Clearing the
        // list and setting mInitializeDone last marks the handler list as spent.
        mainController.setLoadingHandler(new RunBlock() {
            public void run(Object param) {
                restoreRecentSubView();
                informPrivacyNotice();
                for (RunBlock handler: mInitialHandlers) {
                    handler.run(null);
                }
                mInitialHandlers.clear();
                mInitializeDone = true;
            }
        });
        SubViewController.SubViewOrientation orientation = SubViewController.SubViewOrientation.Portrait;
        if (BKInterfaceOrientation.isLandscape(getInterfaceOrientation())) {
            orientation = SubViewController.SubViewOrientation.Landscape;
        }
        BKView.setFrame(mainController.getView(), BKView.getBounds(getView()));
        BKView.setAutoresizingMask(mainController.getView(), 18);
        mainController.setOrientation(orientation);
        getView().addView(mainController.getView());
        // A controller that has not started yet cannot take viewWillAppear now, so the call is
        // scheduled for when it starts.
        if (mainController.isStarted()) {
            mainController.viewWillAppear();
        } else {
            mainController.scheduleViewWillAppear();
        }
        if (mThrobberView != null) {
            // The throbber gets a delegate only if it already exists at this point.
            mThrobberView.setDelegate(mainController);
        }
        mJobQueue.addJobHandler(mainController);
        mMainController = mainController;
        // Stored so willRotateToInterfaceOrientation can tell whether a rotation changes the sub
        // view orientation.
        mSubViewOrientation = orientation;
    }

    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        // While another controller is presented over this one, the sub views are not really
        // appearing, so they are not told.
        if (getPresentedViewController() == null) {
            viewWillAppear();
        }
    }

    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        viewDidDisappear();
    }

    /**
     * Only controllers that are not already current get viewWillAppear, so a controller is never
     * told twice in a row. The sidebar and topmost sub view are optional and may be null.
     */
    public void viewWillAppear() {
        if (!mMainController.isCurrentSubView()) {
            if (mMainController.isStarted()) {
                mMainController.viewWillAppear();
            } else {
                mMainController.scheduleViewWillAppear();
            }
        }
        if (mSidebarController != null && !mSidebarController.isCurrentSubView()) {
            if (mSidebarController.isStarted()) {
                mSidebarController.viewWillAppear();
            } else {
                mSidebarController.scheduleViewWillAppear();
            }
        }
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController != null && !topmostController.isCurrentSubView()) {
            if (topmostController.isStarted()) {
                topmostController.viewWillAppear();
            } else {
                topmostController.scheduleViewWillAppear();
            }
        }
        // Cleared after the first appearance pass, so later passes can tell they are not the
        // first.
        mViewAppearsFirstTime = false;
    }

    /**
     * Mirrors viewWillAppear: only current controllers are told. A controller that never started
     * has its pending viewWillAppear cancelled instead.
     */
    public void viewDidDisappear() {
        if (mMainController.isCurrentSubView()) {
            if (mMainController.isStarted()) {
                mMainController.viewDidDisappear();
            } else {
                mMainController.cancelViewWillAppear();
            }
        }
        if (mSidebarController != null && mSidebarController.isCurrentSubView()) {
            if (mSidebarController.isStarted()) {
                mSidebarController.viewDidDisappear();
            } else {
                mSidebarController.cancelViewWillAppear();
            }
        }
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController != null && topmostController.isCurrentSubView()) {
            if (topmostController.isStarted()) {
                topmostController.viewDidDisappear();
            } else {
                topmostController.cancelViewWillAppear();
            }
        }
    }

    /**
     * Every sub view and popup is notified, including ones not on screen.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mMainController.onConfigurationChanged();
        if (mSidebarController != null) {
            mSidebarController.onConfigurationChanged();
        }
        for (SubViewController subController: mSubViewControllers.values()) {
            subController.onConfigurationChanged();
        }
        for (SubViewController popupController: mPopupControllers) {
            popupController.onConfigurationChanged();
        }
    }

    /**
     * The topmost sub view decides and the main controller is the fallback. With neither present,
     * rotation is allowed.
     */
    public boolean shouldAutorotate() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController == null) {
            topmostController = mMainController;
        }
        return topmostController != null ? topmostController.shouldAutorotate(): true;
    }

    /**
     * Converts the sub view mask into interface orientation flags. On a tablet, portrait support
     * also allows upside-down portrait. A phone with a portrait-only mask gets Portrait alone.
     * Landscape support allows both landscape directions. The superclass default applies only when
     * there is no main controller either.
     */
    public int getAvailableInterfaceOrientations() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController == null) {
            topmostController = mMainController;
        }
        int availableOrientations;
        if (topmostController != null) {
            int orientationMask = topmostController.getSupportedOrientations();
            int orientationFlags = 0;
            if ((SubViewController.SubViewOrientationMaskPortrait & orientationMask) != 0) {
                orientationFlags |= BKInterfaceOrientationMaskPortrait;
                if (BaseKit.isTablet()) {
                    orientationFlags |= BKInterfaceOrientationMaskPortraitUpsideDown;
                }
            }
            if ((SubViewController.SubViewOrientationMaskLandscape & orientationMask) != 0) {
                orientationFlags |= BKInterfaceOrientationMaskLandscapeAll;
            }
            availableOrientations = orientationFlags;
        } else {
            availableOrientations = super.getAvailableInterfaceOrientations();
        }
        return availableOrientations;
    }

    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
        boolean shouldSubViewsRotate = false;
        int supportedOrientations = getAvailableInterfaceOrientations();
        // Only a target orientation whose bit (1 shifted left by its ordinal) is set in the
        // available mask can rotate the sub views, and only when it changes between portrait and
        // landscape. Turning from portrait to upside-down portrait keeps the Portrait sub view
        // orientation, so nothing is rotated.
        if (((1 << toInterfaceOrientation.ordinal()) & supportedOrientations) != 0) {
            SubViewController.SubViewOrientation toOrientation = SubViewController.SubViewOrientation.Portrait;
            if (BKInterfaceOrientation.isLandscape(toInterfaceOrientation)) {
                toOrientation = SubViewController.SubViewOrientation.Landscape;
            }
            if (toOrientation != mSubViewOrientation) {
                shouldSubViewsRotate = true;
            }
        }
        if (shouldSubViewsRotate) {
            SubViewController.SubViewOrientation toOrientation = SubViewController.SubViewOrientation.Portrait;
            if (BKInterfaceOrientation.isLandscape(toInterfaceOrientation)) {
                toOrientation = SubViewController.SubViewOrientation.Landscape;
            }
            rotateToSubViewOrientation(toOrientation);
            // Recorded after rotating, so the next call compares against the orientation the sub
            // views now have.
            mSubViewOrientation = toOrientation;
        }
    }

    /**
     * Each controller is switched only if it is not already in that orientation and supports it.
     * The others keep their current orientation. The throbber is resized to cover the whole view.
     */
    protected void rotateToSubViewOrientation(SubViewController.SubViewOrientation toOrientation) {
        if (mMainController.getOrientation() != toOrientation && mMainController.supportsOrientation(toOrientation)) {
            mMainController.setOrientation(toOrientation);
        }
        if (mSidebarController != null && mSidebarController.getOrientation() != toOrientation && mSidebarController.supportsOrientation(toOrientation)) {
            mSidebarController.setOrientation(toOrientation);
        }
        for (SubViewController subViewController: mSubViewControllers.values()) {
            if (subViewController.getOrientation() != toOrientation && subViewController.supportsOrientation(toOrientation)) {
                subViewController.setOrientation(toOrientation);
            }
        }
        for (SubViewController popupController: mPopupControllers) {
            if (popupController.getOrientation() != toOrientation && popupController.supportsOrientation(toOrientation)) {
                popupController.setOrientation(toOrientation);
            }
        }
        if (mThrobberView != null) {
            mThrobberView.setFrame(BKView.getBounds(getView()));
        }
    }

    /**
     * Can be called before initMainApp has created the main controller.
     */
    public void updateStatusBarAppearance() {
        super.updateStatusBarAppearance();
        if (mMainController != null) {
            mMainController.updateStatusBarAppearance();
        }
        if (mThrobberView != null) {
            mThrobberView.setFrame(BKView.getBounds(getView()));
        }
    }

    /**
     * The last popup is the topmost one and overrides the current sub view.
     */
    public boolean prefersStatusBarHidden() {
        SubViewController currentController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            currentController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
        }
        if (currentController == null) {
            currentController = mMainController;
        }
        return currentController != null ? currentController.prefersStatusBarHidden(): false;
    }

    /**
     * Same precedence as prefersStatusBarHidden: the last popup first, then the current sub view,
     * then the main controller.
     */
    public BKStatusBarStyle getPreferredStatusBarStyle() {
        SubViewController currentController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            currentController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
        }
        if (currentController == null) {
            currentController = mMainController;
        }
        return currentController != null ? currentController.getPreferredStatusBarStyle(): BKStatusBarStyle.Default;
    }

    /**
     * Swaps every shared store for the instance tied to this identifier. Observers added in
     * viewDidLoad stay on whatever instances were in place then, so this must run before
     * viewDidLoad to reach the new ones. The job queue, reading series and sub view maps are kept
     * as they are.
     */
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;

        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier);
        mMainAnalytics = MainAnalytics.getMainAnalyticsForIdentifier(identifier);
        mArticleStore = ArticleStore.getMainStoreForIdentifier(identifier);
        mPackageStorage = PackageStorage.getMainStorageForIdentifier(identifier);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
        mFileStorage = StoreFileStorage.getMainStorageForIdentifier(identifier);
        mBookcaseStorage = BookcaseStorage.getMainStorageForIdentifier(identifier);
        mRecentBooks = RecentBookList.getMainListForIdentifier(identifier);
        mReadingNotes = ReadingNoteList.getMainListForIdentifier(identifier);
        mReadingHistory = ReadingHistory.getMainHistoryForIdentifier(identifier);
        mPlaylistStorage = PlaylistStorage.getMainStorageForIdentifier(identifier);
        mWishList = WishList.getMainListForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mUserSettings = UserSettings.getMainSettingsForIdentifier(identifier);
        mUserDefaults = BaseKit.getSharedPreferences(identifier);
        mScriptRuntime = new BKScriptRuntime(identifier);

        // Settings are applied again because mUserSettings has just been replaced.
        applyUserSettings(mUserSettings);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public MainStore getMainStore() {
        return mMainStore;
    }

    public MainCloud getMainCloud() {
        return mMainCloud;
    }

    public MainTracker getMainTracker() {
        return mMainTracker;
    }

    public MainAnalytics getMainAnalytics() {
        return mMainAnalytics;
    }

    public ArticleStore getArticleStore() {
        return mArticleStore;
    }

    public PackageStorage getPackageStorage() {
        return mPackageStorage;
    }

    public MyBooksStorage getBooksStorage() {
        return mBooksStorage;
    }

    public StoreFileStorage getFileStorage() {
        return mFileStorage;
    }

    public BookcaseStorage getBookcaseStorage() {
        return mBookcaseStorage;
    }

    public RecentBookList getRecentBooks() {
        return mRecentBooks;
    }

    public ReadingNoteList getReadingNotes() {
        return mReadingNotes;
    }

    public ReadingHistory getReadingHistory() {
        return mReadingHistory;
    }

    public PlaylistStorage getPlaylistStorage() {
        return mPlaylistStorage;
    }

    public WishList getWishList() {
        return mWishList;
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public SharedPreferences getUserDefaults() {
        return mUserDefaults;
    }

    public BKScriptRuntime getScriptRuntime() {
        return mScriptRuntime;
    }

    public ReadingSeries getReadingSeries() {
        return mReadingSeries;
    }

    public ViewGroup getFullscreenView() {
        return mFullscreenView;
    }
}
