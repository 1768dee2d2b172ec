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
import android.net.Uri;
import java.util.Date;
import java.util.Iterator;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;
import java.util.Collection;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import java.lang.reflect.Method;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKString;
import android.os.Build;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusMailAgent;
import net.jalsavo.papyrus.PapyrusWebViewController;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.payment.PaymentAgent;
import java.util.Calendar;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.cloud.CloudDevice;
import android.graphics.Bitmap;
import com.unity3d.ads.UnityAds;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

/**
 * Root controller that hosts the main app controller, the optional sidebar, named sub views and
 * popups. It passes lifecycle, rotation and status bar queries down to them. It also holds the
 * stores and storage for the current identifier and observes the store, cloud, tracker and ad
 * services.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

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
        BKView.setAutoresizingMask(mainController.getView(), BKView.BKViewAutoresizingFlexibleSize);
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
    /**
     * Tears down every subview controller and the main controller, then rebuilds the main app from
     * freshly reset catalogs. The teardown must finish before initMainApp, which has to assign a
     * new mMainController because the lines after it use that field.
     */
    public void resetMainApp() {
        // A started topmost controller gets viewDidDisappear; one still waiting to start has its
        // scheduled viewWillAppear cancelled instead, so no appearance callback fires after the
        // reset.
        SubViewController subViewController = getTopmostSubViewController();
        if( subViewController != null ) {
            if( subViewController.isStarted() ) {
                subViewController.viewDidDisappear();
            } else {
                subViewController.cancelViewWillAppear();
            }
        }
        for( SubViewController popupController: mPopupControllers ) {
            BKView.removeFromSuperview(popupController.getView());
        }
        mPopupControllers.clear();
        for( SubViewController subController: mSubViewControllers.values() ) {
            BKView.removeFromSuperview(subController.getView());
        }
        mSubViewControllers.clear();
        if( mSidebarController != null ) {
            BKView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.viewDidDisappear();
            mSidebarController.disappearSubviews();
            mSidebarController = null;
        }
        BKView.removeFromSuperview(mMainController.getView());
        mMainController.viewDidDisappear();
        mMainController.disappearSubviews();
        // The job handler is removed before the field is cleared so the queue never calls back
        // into the discarded controller.
        mJobQueue.removeJobHandler(mMainController);
        mMainController = null;
        // Catalogs and their resources are reset before initMainApp so the rebuilt controller
        // reads the reloaded data.
        mMainStore.resetCatalogs();
        mMainStore.resetCatalogResources();
        // The saved subview is cleared so the rebuilt app starts from its default subview.
        clearRecentSubView();
        initMainApp();
        mMainController.setOrientation(mSubViewOrientation);
        mMainController.reloadCatalogView();
        mMainController.viewWillAppear();
    }

    /**
     * Preview items and the purchase list are repaired before the device repair for the old
     * identifier. mRepairingDevice is set only after all three calls are made.
     */
    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mBooksStorage.repairAllPreviewItems();
        mMainStore.repairPurchaseList();
        mMainStore.repairDeviceWithOldIdentifier(oldIdentifier);
        setDeviceToRepair(oldIdentifier);
        mRepairingDevice = true;
    }

    /**
     * Nothing happens when subView is already current, apart from closing the sidebar. A switch is
     * refused, with an alert, when login or a listed membership is required and missing.
     */
    public void setSubView(String subView) {
        SubViewController currentController = getCurrentSubViewController();
        final SubViewController subViewController = getSubViewControllerForSubView(subView);
        // This final copy lets the animation callbacks below use the outgoing controller.
        final SubViewController currentController_ = currentController;
        if( currentController != subViewController ) {
            if( subViewController.isLoginRequired() && !mMainCloud.isLoggedIn() ) {
                alertToLogin();
                return;
            }
            ArrayList<String> requiredMemberships = subViewController.getRequiredMemberships();
            if( requiredMemberships != null && requiredMemberships.size() > 0 ) {
                if( !mMainStore.hasAnyValidMembership(requiredMemberships) ) {
                    String message = BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다.");
                    alertMessage(message);
                    return;
                }
            }
            // The current orientation is kept unless the new controller rejects it, in which case
            // its preferred orientation is used.
            SubViewController.SubViewOrientation orientation = mSubViewOrientation;
            if( !subViewController.supportsOrientation(orientation) ) {
                orientation = subViewController.getPreferredOrientation();
            }
            // The incoming view is added fully transparent and sized to the container so the
            // crossfade below starts from nothing.
            BKView.setAlpha(subViewController.getView(), 0.0f);
            BKView.setFrame(subViewController.getView(), BKView.getBounds(mMainController.getContainerView()));
            // flexible width and height
            BKView.setAutoresizingMask(subViewController.getView(), BKView.BKViewAutoresizingFlexibleSize);
            subViewController.setOrientation(orientation);
            mMainController.getContainerView().addView(subViewController.getView());
            if( currentController != null ) {
                currentController.dismissPresentedViews();
                // A crossfade of 400 runs here. The outgoing controller gets viewDidDisappear only
                // when the animation completes, so both views are on screen while it plays.
                BKAnimator.animateWithDuration(400, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setAlpha(subViewController.getView(), 1.0f);
                        BKView.setAlpha(currentController_.getView(), 0.0f);
                    }
                }, new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        currentController_.viewDidDisappear();
                    }
                });
            } else {
                BKView.setAlpha(subViewController.getView(), 1.0f);
            }
            // On the very first appearance viewWillAppear is skipped here. A controller that has
            // not started yet gets the call scheduled rather than made at once.
            if( !mViewAppearsFirstTime ) {
                if( subViewController.isStarted() ) {
                    subViewController.viewWillAppear();
                } else {
                    subViewController.scheduleViewWillAppear();
                }
            }
            if( mThrobberView != null ) {
                mThrobberView.didDisappear();
                mThrobberView.setSubView(subView, null);
                mThrobberView.didAppear();
            }
            mCurrentSubView = subView;
            updateStatusBarAppearance();
            configureOrientation();
            saveRecentSubView();
        }
        // This runs even when the subview did not change, so choosing the current item still
        // closes the sidebar.
        if( mSidebarController != null ) {
            dismissSidebarView();
        }
    }

    /**
     * A new controller is always created in popup mode. Cached controllers are not reused here.
     */
    public void presentSubView(String subView) {
        Class controllerClass = getClassForSubView(subView);
        SubViewController subViewController = createSubViewController(controllerClass);
        subViewController.setPopupMode(true);
        subViewController.setSubView(subView);
        presentPopupViewController(subViewController);
    }

    public String getCurrentSubView() {
        return mCurrentSubView;
    }

    /**
     * Open popups are searched first, in list order, and the first match wins. Only when no popup
     * matches is the cached subview map used, which can return null.
     */
    public SubViewController getControllerForSubView(String subView) {
        SubViewController subViewController;
        Iterator iterator = mPopupControllers.iterator();

        do {
            if( !iterator.hasNext() ) {
                subViewController = mSubViewControllers.get(subView);
                return subViewController;
            }

            subViewController = (SubViewController)iterator.next();
        } while( !subViewController.getSubView().equals(subView) );

        return subViewController;
    }

    public String getSubViewForType(String type) {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        String subView = mainCatalog.getSubViewForType(type);
        // An empty string in the catalog is treated the same as a missing entry.
        if( subView != null && subView.length() <= 0 ) {
            subView = null;
        }
        return subView;
    }

    public String getDefaultSubView() {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        String defaultSubView = BKHashMap.getStringForKey(mainCatalog.getDataDict(), "default-subview");
        if( defaultSubView != null && defaultSubView.length() <= 0 ) {
            defaultSubView = null;
        }
        return defaultSubView;
    }

    /**
     * Returns null when the subview has no display unit or its "catalog" entry is missing or
     * empty.
     */
    public StoreCatalog getCatalogForSubView(String subView) {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);
        if( displayUnit != null ) {
            String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "catalog");
            if( identifier != null && identifier.length() > 0 ) {
                return mMainStore.getCatalogForIdentifier(identifier);
            }
        }

        return null;
    }

    public String getSubcatalogForSubView(String subView) {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);
        if( displayUnit != null ) {
            String subcatalog = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subcatalog");
            if( subcatalog != null && subcatalog.length() > 0 ) {
                return subcatalog;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForSubView(String subView) {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);
        // A unit with no "catalog" entry yields null. A unit with no "subcatalog" entry resolves
        // to that catalog's "__MAIN__" unit.
        if( displayUnit != null ) {
            String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "catalog");
            if( identifier != null && identifier.length() > 0 ) {
                StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
                String subcatalog = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subcatalog");
                if( subcatalog != null && subcatalog.length() > 0 ) {
                    return catalog.getDisplayUnitForSubcatalog(subcatalog);
                } else {
                    return catalog.getDisplayUnitForSubcatalog("__MAIN__");
                }
            }
        }

        return null;
    }

    protected ArrayList<String> getOrientationForSubView(String subView) {
        ArrayList orientation;

        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if( displayUnit != null ) {
            // A non-empty "orientations" list on the display unit overrides the main catalog. An
            // empty list falls back to the catalog's orientations.
            orientation = BKHashMap.getValuesForKey(displayUnit.getDataDict(), "orientations");
            if( orientation != null && orientation.size() > 0 ) {
                return orientation;
            }
        }

        orientation = mainCatalog.getOrientations();

        return orientation;
    }

    public String getNavibarTitleForSubView(String subView) {
        String navibarTitle;
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if( displayUnit != null ) {
            navibarTitle = BKHashMap.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            // A missing or empty "navibar-title" falls back to "title".
            if( navibarTitle == null || navibarTitle.length() == 0 ) {
                navibarTitle = BKHashMap.getStringForKey(displayUnit.getDataDict(), "title");
            }
        } else {
            navibarTitle = null;
        }

        return navibarTitle;
    }

    public boolean isStatusBarHiddenForSubView(String subView) {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if( displayUnit != null ) {
            return BKHashMap.getBoolForKey(displayUnit.getDataDict(), "statusbar-hidden", false);
        }
        return false;
    }

    public BKViewController.BKStatusBarStyle getStatusBarStyleForSubView(String subView) {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        // Only the exact value "LightContent" selects the light style. A missing unit, missing key
        // or any other value gives Default.
        if( displayUnit == null || !BKHashMap.getStringForKey(displayUnit.getDataDict(), "statusbar-style", "Default").equals("LightContent") ) {
            return BKViewController.BKStatusBarStyle.Default;
        }
        return BKViewController.BKStatusBarStyle.LightContent;
    }

    public boolean isLandscape() {
        boolean isLandscape;

        // The orientation of a presented controller takes precedence over this controller's own.
        if( getPresentedViewController() != null ) {
            isLandscape = BKViewController.BKInterfaceOrientation.isLandscape(getPresentedViewController().getInterfaceOrientation());
        } else {
            isLandscape = BKViewController.BKInterfaceOrientation.isLandscape(getInterfaceOrientation());
        }

        return isLandscape;
    }

    public void showStatusBarAnimated(boolean animated) {
        // do nothing
    }

    public void hideStatusBarAnimated(boolean animated) {
        // do nothing
    }

    /**
     * The status bar is never reported as visible, which matches the two no-op methods above.
     */
    public boolean isStatusBarVisible() {
        return false;
    }

    public void purchaseProduct(final StoreProduct product, final PricingProduct pricingProduct) {
        if( product.adultOnly() && !mMainStore.isAdult() ) {
            presentAdultView();
        } else if( !satisfiesPreconditionsForProduct(product) ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
            alertMessage(message);
        } else {
            String message = BKResources.getLocalizedString(R.string.info_waiting, "대기 중...");
            // The later check wins: a pricing product that does not prompt shows the processing
            // message even for a free product.
            if( product.isFreeOfCharge() ) {
                message = BKResources.getLocalizedString(R.string.info_purchasing_for_free, "무료 구매 중...");
            }
            if( !pricingProduct.promptsPurchase() ) {
                message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
            }
            freezeWithMessage(message);
            product.clearPaymentProducts();
            mMainStore.updateProductForPayment(product);
            // The deadline is fixed 5000 ms after this call. The first attempt runs after a short
            // delay, so the freeze message is already on screen and mPurchasingProduct is already
            // set when it starts.
            final Date timeout = new Date(System.currentTimeMillis() + 5*1000);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
                }
            });
            mPurchasingProduct = true;
        }
    }

    public void purchaseProductList(ArrayList<StoreProduct> productList, String store, StorePoints points) {
        // Every product is checked before anything is frozen or bought. The first adult-only or
        // failing product stops the whole list, and nothing is purchased.
        for( StoreProduct product: productList ) {
            if( product.adultOnly() && !mMainStore.isAdult() ) {
                presentAdultView();
                return;
            }
            if( !satisfiesPreconditionsForProduct(product) ) {
                String message = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
                alertMessage(message);
                return;
            }
        }

        String message = BKResources.getLocalizedString(R.string.info_purchasing, "구매 진행 중...");
        freezeWithMessage(message);
        mMainStore.purchaseProductList(productList, store, points);
        mPurchasingProduct = true;
    }

    public void restorePurchases() {
        String message = BKResources.getLocalizedString(R.string.info_restoring_purchases, "구매 복원중...");
        freezeWithMessage(message);
        // A restore also refreshes memberships and points alongside purchases.
        mMainStore.restorePurchases();
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mRestoringPurchases = true;
    }

    public void promptEvent(StoreEvent event) {
        // Events marked duplicatable skip the already-done check.
        if( event.isDuplicatable() || !mMainStore.isEventDone(event) ) {
            if( event.isLoginRequired() && !mMainCloud.isLoggedIn() ) {
                alertToLogin();
            } else {
                String message = event.getInfoMessage();
                // In quiet mode with no info message the event is processed at once, without a
                // prompt.
                if( message == null && event.isQuietMode() ) {
                    processEvent(event);
                } else {
                    if( message == null ) {
                        String messageFormat = BKResources.getLocalizedString(R.string.msg_store_006, "‘%s’ 이벤트에 참여하시겠습니까?");
                        message = String.format(messageFormat, event.getTitle());
                    }
                    promptMessageWithNumber(1004,
                            BKResources.getLocalizedString(R.string.alert_submit_event, "이벤트 참여"),
                            message,
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_submit, "참여하기"),
                            null);
                    // The event is kept here while the confirmation prompt is open.
                    mEventToPrompt = event;
                }
            }
        } else {
            String message = event.getDoneMessage();
            // In quiet mode with no done message, an already-done event shows nothing at all.
            if( message != null || !event.isQuietMode() ) {
                if( message == null ) {
                    message = BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
                }
                alertMessage(message);
            }
        }
    }

    public void processEvent(StoreEvent event) {
        // Event types other than "normal" and "install" are ignored.
        if( event.getType().equals("normal") ) {
            Uri url = URLUtils.getURLWithString(event.getURL());
            if( url != null ) {
                // Submission is deferred until the user returns from the opened URL. An event
                // without a usable URL is submitted immediately.
                BaseKit.openURL(url);
                mMainStore.setDeferredEvent(event);
            } else {
                submitEvent(event);
            }
        } else if( event.getType().equals("install") ) {
            Uri url = URLUtils.getURLWithString(event.getURL());
            Uri installURL = URLUtils.getURLWithString(BKHashMap.getStringForKey(event.getDataDict(), "install-url"));
            // For a "package" URL, installation is checked by the URL's host. Any other scheme
            // counts as installed when it can be opened. Otherwise "install-url" is opened and
            // submission is deferred.
            if( url.getScheme().equals("package") && BaseKit.isPackageInstalled(url.getHost()) ) {
                submitEvent(event);
            } else if( !url.getScheme().equals("package") && BaseKit.canOpenURL(url) ) {
                submitEvent(event);
            } else {
                BaseKit.openURL(installURL);
                mMainStore.setDeferredEvent(event);
            }
        }
    }

    public void submitEvent(StoreEvent event) {
        String message = BKResources.getLocalizedString(R.string.info_submitting_event, "이벤트 참여 중...");
        // Each store request in this class freezes the UI with a message before it is sent.
        freezeWithMessage(message);
        mMainStore.submitEvent(event);
    }

    // Coupon management

    public void registerCoupon(StoreCoupon coupon) {
        String message = BKResources.getLocalizedString(R.string.info_registering_coupon, "쿠폰 등록 중...");
        freezeWithMessage(message);
        mMainStore.registerCoupon(coupon);
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        String message = BKResources.getLocalizedString(R.string.info_exchanging_coupon, "쿠폰 교환 중...");
        freezeWithMessage(message);
        mMainStore.exchangeCoupon(coupon);
    }

    // Ad rewards

    public void requestRewardForAd(StoreAd ad) {
        String message = BKResources.getLocalizedString(R.string.info_requesting_reward, "리워드 요청 중...");
        freezeWithMessage(message);
        mMainStore.requestRewardForAd(ad);
    }

    // Token processing

    public void processToken(StoreToken token) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processToken(token);
    }

    // Invoice processing

    public void processInvoice(PaymentInvoice invoice) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processInvoice(invoice);
    }

    // User suggestion

    public void updateApp(String appVersion) {
        String appURL = PapyrusAppInfo.getSharedInfo().getStringAtPath("General/AppURL");
        BaseKit.openURL(URLUtils.getURLWithString(appURL));
        // The version is passed to ignoreUpdatingApp after the app page has been opened.
        mSuggestHelper.ignoreUpdatingApp(appVersion);
    }

    private void rateApp() {
        String appURL = PapyrusAppInfo.getSharedInfo().getStringAtPath("General/AppURL");
        BaseKit.openURL(URLUtils.getURLWithString(appURL));
        mSuggestHelper.ignoreRatingApp();
    }

    public void purchaseProductForItem(StoreItem item) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
        // This method starts from the product recorded on the user's item, so it can still buy
        // when no catalog has a purchase unit. If a unit is found but has no "product" key, the
        // identifier becomes null and the alert below is shown.
        String productIdentifier = myItem.getProduct();

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        // Only the first catalog with a matching display unit is used; the rest are not checked.
        // Which one is first follows the iteration order of getCatalogs().values().
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPurchaseOfItem(item, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                // Any action other than "purchase" hands the display unit to
                // performActionForDisplayUnit and skips the purchase entirely. A missing action
                // means a normal purchase.
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        // A final copy is needed because the anonymous RunBlock captures it.
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                // When the unit names points identifiers, the purchase waits for the points query.
                // The list is attached to pricingProduct before purchaseProduct runs.
                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    // This return keeps the purchase from running a second time, without points,
                    // below.
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void purchaseProductForPoints(StorePoints points) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        String productIdentifier = null;

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPurchaseOfPoints(points, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void promoteProductForPoints(StorePoints points) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        String productIdentifier = null;

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPromoOfPoints(points, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void performActionForNotification(StoreNotification notification) {
    }

    /**
     * The action runs at once only when the presented controller is a MainViewBaseController for
     * the same app identifier. Otherwise the other app is opened and the dict is kept in
     * mActionDictForApp. Only one dict is kept, so a second call replaces the first.
     */
    public void scheduleActionForDataDictWithAppIdentifier(HashMap<String, Object> dataDict, String identifier) {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController)getPresentedViewController();
            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForDataDict(dataDict);
                return;
            }
        }

        // 다른 앱이 열린 경우
        openAppForIdentifier(identifier);
        mActionDictForApp = dataDict;
    }

    public void performActionForDataDict(HashMap<String, Object> dataDict) {
        final String action = BKHashMap.getStringForKey(dataDict, "action");
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        // A synthetic "__ACTION__" unit under the MainApp catalog wraps dataDict, so that
        // free-standing actions go through the same display-unit path as catalog buttons.
        final DisplayUnit displayUnit = new DisplayUnit("__ACTION__", "catalog", catalog.getIdentifier(), dataDict);
        final RunBlock handler = new RunBlock() {
            @Override
            public void run(Object params) {
                boolean needsUpdatingCatalog = BKHashMap.getBoolForKey(dataDict, "needs-updating-catalog", true);
                if (needsUpdatingCatalog) {
                    MainViewBaseController.this.downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, catalog);
                        }
                    });
                } else {
                    MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, catalog);
                }
            }
        };

        // Before initialization finishes, the handler is only added to mInitialHandlers and
        // nothing runs here. Afterwards it runs immediately.
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * This mirrors scheduleActionForDataDictWithAppIdentifier, but the script dict is kept in
     * mScriptDictForApp.
     */
    public void scheduleScriptForDataDictWithAppIdentifier(HashMap<String, Object> dataDict, String identifier) {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController)getPresentedViewController();
            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performScriptForDataDict(dataDict);
                return;
            }
        }

        // 다른 앱이 열린 경우
        openAppForIdentifier(identifier);
        mScriptDictForApp = dataDict;
    }

    public void performScriptForDataDict(HashMap<String, Object> dataDict) {
        final String script = BKHashMap.getStringForKey(dataDict, "script");
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__SCRIPT__", "catalog", catalog.getIdentifier(), dataDict);
        final RunBlock handler = new RunBlock() {
            @Override
            public void run(Object params) {
                boolean needsUpdatingCatalog = BKHashMap.getBoolForKey(dataDict, "needs-updating-catalog", false);
                if (needsUpdatingCatalog) {
                    MainViewBaseController.this.downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            MainViewBaseController.this.performScriptForDisplayUnit(script, displayUnit, catalog);
                        }
                    });
                } else {
                    MainViewBaseController.this.performScriptForDisplayUnit(script, displayUnit, catalog);
                }
            }
        };

        // Same rule as for actions: while mInitializeDone is false, the handler is only queued.
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * Does nothing when the file has no action-when-done.
     */
    public void performActionWhenDoneForFile(StoreFile file) {
        if (file.getActionWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("action", file.getActionWhenDone());
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // paramsWhenDone is merged last, so its keys replace "action", "url", "filename" or
            // "path" if they share a name.
            if (file.getParamsWhenDone() != null) {
                dataDict.putAll(file.getParamsWhenDone());
            }
            performActionForDataDict(dataDict);
        }
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        if (file.getScriptWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("script", file.getScriptWhenDone());
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // Script completion passes only an optional "subview", not the general params that
            // actions get.
            if (file.getSubviewWhenDone() != null)
                dataDict.put("subview", file.getSubviewWhenDone());
            performScriptForDataDict(dataDict);
        }
    }

    public void promptToRestorePurchases() {
        String okMessage = BKResources.getLocalizedString(R.string.msg_store_002, "구입목록을 스토어 계정으로 부터 복원합니다.");
        // Each prompt uses its own number: 1005 to 1008 in this class. Keep them distinct when
        // adding prompts.
        promptMessageWithNumber(1005,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                okMessage,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }

    public void promptToUpdateApp(String appVersion) {
        String msg = BKResources.getLocalizedString(R.string.msg_app_003, "지금 업데이트하시겠습니까?");
        promptMessageWithNumber(1006, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_update, "업데이트"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"),
                null);
        // The version is stored after the prompt is shown. Each update prompt replaces the
        // previous one, whether optional or forced.
        mAppVersionToPrompt = appVersion;
    }

    public void forceToUpdateApp(String appVersion) {
        String msg = BKResources.getLocalizedString(R.string.msg_app_004, "업데이트해야 계속 이용하실 수 있습니다.");
        promptMessageWithNumber(1007,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg,
                BKResources.getLocalizedString(R.string.label_close, "닫기"),
                BKResources.getLocalizedString(R.string.label_update, "업데이트"),
                null);
        mAppVersionToPrompt = appVersion;
    }

    public void promptToRateApp() {
        String message = BKResources.getLocalizedString(R.string.msg_app_002, "별점과 리뷰를 남겨주세요!");
        promptMessageWithNumber(1008,
                BKResources.getLocalizedString(R.string.alert_rate, "응원해주세요"),
                message,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_rate, "평가하기"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"),
                null);
    }

    /**
     * When product is null, the purchased product is looked up per item from the store and the
     * cloud. Every item is marked "normal", its expiry comes from getExpiredDateForItem, and it
     * always goes into the purchases bookcase. It goes into the default bookcase only when
     * doesNotAdd is false, the product does not ignore "normal" additions, and the item is not
     * already there.
     */
    public void restoreItems(ArrayList<StoreItem> items, boolean doesNotAdd, StoreProduct product) {
        MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();

        ArrayList<MyBooksItem> addedItems = new ArrayList<>();
        for (StoreItem item : items) {
            StoreProduct productContainingItem = (product != null) ? product :
                    getPurchasedProductContainsItem(item);
            Date availableUntil = getExpiredDateForItem(item, productContainingItem);

            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
            myItem.setType("normal");
            myItem.setProduct(productContainingItem.getIdentifier());
            myItem.setTitle(item.getTitle());
            myItem.setShortTitle(item.getShortTitle());
            myItem.setAuthor(item.getAuthor());
            myItem.setPublisher(item.getPublisher());
            myItem.setPublicationDate(item.getPublicationDate());
            myItem.setExpiredDate(availableUntil);
            // Each item is synchronized on its own, but the bookcases are synchronized once after
            // the loop.
            myItem.synchronize();

            if (!doesNotAdd && !ignoresAddingItemsForProduct(productContainingItem, "normal")) {
                if (!mBookcaseStorage.containsItemInBookcase(myItem, defaultBookcase)) {
                    mBookcaseStorage.addItemToBookcase(myItem, defaultBookcase);
                    addedItems.add(myItem);
                }
            }

            if (!mBookcaseStorage.containsItemInPurchasesBookcase(myItem))
                mBookcaseStorage.addItemToPurchasesBookcase(myItem);
        }

        mBookcaseStorage.synchronize();
        // didAddItems fires only for items newly placed in the default bookcase. updateCatalogView
        // runs even when nothing was added.
        if (addedItems.size() > 0) {
            didAddItems(addedItems, defaultBookcase);
        }
        updateCatalogView();
    }

    public void previewItems(ArrayList<StoreItem> items, boolean doesNotAdd, StoreProduct product) {
        MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();

        ArrayList<MyBooksItem> addedItems = new ArrayList<>();

        // The ignore rule is checked once for the whole batch, not per item, because every item
        // shares the same product.
        boolean doesNotAdd2 = doesNotAdd;
        if (!doesNotAdd2) {
            doesNotAdd2 = ignoresAddingItemsForProduct(product, "preview");
        }

        for (StoreItem item : items) {
            // Items already covered by a purchased product are skipped. Passing true here is meant
            // to keep previews from downgrading items the user owns.
            if (containsItemInPurchasedProducts(item, true))
                continue;

            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
            myItem.setType("preview");
            // With no product given, the item keeps whatever product it already had.
            myItem.setProduct((product != null) ? product.getIdentifier() : myItem.getProduct());
            myItem.setTitle(item.getTitle());
            myItem.setShortTitle(item.getShortTitle());
            myItem.setAuthor(item.getAuthor());
            myItem.setPublisher(item.getPublisher());
            myItem.setPublicationDate(item.getPublicationDate());
            // Previews have no expiry, and unlike restored items they are never put into the
            // purchases bookcase.
            myItem.setExpiredDate(null);
            myItem.synchronize();

            if (!doesNotAdd2 && !mBookcaseStorage.containsItemInBookcase(myItem, defaultBookcase)) {
                mBookcaseStorage.addItemToBookcase(myItem, defaultBookcase);
                addedItems.add(myItem);
            }
        }

        mBookcaseStorage.synchronize();
        if (addedItems.size() > 0) {
            didAddItems(addedItems, defaultBookcase);
        }
        updateCatalogView();
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct productContainingItem = mMainStore.getPurchasedProductContainsItem(item);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // A cloud item that has not expired normally decides the product. The store product is
        // kept only when its purchase was not made with points and it outlasts the cloud item:
        // either it has no expiry date, or the cloud item's expiry comes first. For example, a
        // store purchase expiring in 30 days beats a cloud item expiring in 10 days. A cloud item
        // with no expiry date always wins over a store purchase that has one.
        if (cloudItem != null && !cloudItem.expired()) {
            if (productContainingItem != null) {
                PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(productContainingItem);
                // 스토어 구매가 포인트 구매가 아니고 클라우드 항목보다 오래 유효하면 스토어 상품을 사용함
                if (!purchaseInfo.usesPoints() && (purchaseInfo.getExpiredDate() == null ||
                        (cloudItem.getExpiredDate() != null &&
                                cloudItem.getExpiredDate().before(purchaseInfo.getExpiredDate()))))
                    return productContainingItem;
            }
            // Returns null from here if the store has no product for the cloud item's product
            // identifier.
            productContainingItem = mMainStore.getProductForIdentifier(cloudItem.getProduct());
        }
        return productContainingItem;
    }

    /**
     * The later of the store and cloud purchase dates is used. Without store purchase info, the
     * cloud date is used, or null if there is no cloud item either.
     */
    public Date getPurchaseDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo storePurchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        Date availableFrom = null;
        if (storePurchaseInfo != null) {
            availableFrom = (cloudItem != null && cloudItem.getPurchaseDate() != null &&
                    cloudItem.getPurchaseDate().after(storePurchaseInfo.getPurchaseDate()))
                    ? cloudItem.getPurchaseDate() : storePurchaseInfo.getPurchaseDate();
        } else
            availableFrom = (cloudItem != null) ? cloudItem.getPurchaseDate() : null;

        return availableFrom;
    }

    /**
     * A null result means no expiry. Subscriptions, and store purchases without an expiry date,
     * always get null. If both sources have a date, the later one is used: a store date 10 days
     * out and a cloud date 40 days out give 40 days. With no store purchase info, the cloud date
     * is used, which may itself be null. With neither source, the result is new Date(0), the 1970
     * epoch, so the item is already past its expiry.
     */
    public Date getExpiredDateForItem(StoreItem item, StoreProduct product) {
        Date availableUntil = null;

        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (product.isSubscription() || purchaseInfo.getExpiredDate() == null)
                availableUntil = null;
            else
                availableUntil = (cloudItem != null && cloudItem.getExpiredDate() != null &&
                        cloudItem.getExpiredDate().after(purchaseInfo.getExpiredDate()))
                        ? cloudItem.getExpiredDate() : purchaseInfo.getExpiredDate();
        } else
            availableUntil = (cloudItem != null) ? cloudItem.getExpiredDate() : new Date(0);

        return availableUntil;
    }

    /**
     * True if either the store or the cloud holds items for the product, with the same expiry
     * check passed to both.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean checkExpiredDate) {
        return mMainStore.containsItemsForProductInPurchasedProducts(product, checkExpiredDate) ||
                mMainCloud.containsItemsForProduct(product, checkExpiredDate);
    }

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

    /**
     * Every item's book data is discarded before the message is built. An empty list still shows
     * the plural message with a count of 0.
     */
    public void discardBookForItems(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            item.discardBook();
        }
        String messageFormat = BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다.");
        String message = String.format(messageFormat, items.size());
        // Exactly one item uses the count-free singular message in place of the formatted one,
        // e.g. 3 items gives the formatted text with 3, 1 item gives the singular text.
        if (items.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.");
        }
        showMessage(message);
    }

    public void presentContentsViewForItem(final MyBooksItem item) {
        // Reading steps are synced here only when the user is logged in; the marks view syncs
        // whenever reading tracks exist.
        if (item.hasReadingTracks() && mMainCloud.isLoggedIn()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (item.isBookLoaded()) {
            presentContentsView(item.getBook());
        } else {
            String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);
            // Loading is deferred by a short delay so the freeze message is posted first. unfreeze
            // runs whether or not loadBook succeeds; on failure nothing is presented.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentContentsView(item.getBook());
                    }
                    unfreeze();
                }
            });
        }
    }

    public void presentMarksViewForItem(final MyBooksItem item) {
        if (item.hasReadingTracks()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (item.isBookLoaded()) {
            presentMarksView(item.getBook());
        } else {
            String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentMarksView(item.getBook());
                    }
                    unfreeze();
                }
            });
        }
    }

    public void presentStoreViewForCatalog(StoreCatalog catalog) {
        Class klass = getClassForCatalog(catalog);
        // The class resolved for the catalog must be a StoreViewBaseController subclass, or this
        // cast throws.
        StoreViewBaseController controller = (StoreViewBaseController)createSubViewController(klass);
        controller.setCatalog(catalog);
        presentPopupViewController(controller);
    }

    public void presentPaymentViewForProductIdentifier(String productIdentifier) {
        // The class mapped to the "payment" sub-view must extend PaymentViewBaseController. The
        // same rule holds for each present*View method and its cast type.
        String subView = getSubViewForType("payment");
        Class klass = getClassForSubView(subView);
        PaymentViewBaseController controller = (PaymentViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        controller.setProductIdentifier(productIdentifier);
        controller.setDelegate(this);
        presentPopupViewController(controller);
    }

    public void presentReadingsView() {
        String subView = getSubViewForType("readings");
        Class klass = getClassForSubView(subView);
        ReadingsViewBaseController controller = (ReadingsViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentCloudView() {
        String subView = getSubViewForType("cloud");
        Class klass = getClassForSubView(subView);
        CloudViewBaseController controller = (CloudViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentAboutView() {
        String subView = getSubViewForType("about");
        Class klass = getClassForSubView(subView);
        AboutViewBaseController controller = (AboutViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentNoticeView() {
        String subView = getSubViewForType("notice");
        Class klass = getClassForSubView(subView);
        NoticeViewBaseController controller = (NoticeViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentRechargerView() {
        String subView = getSubViewForType("recharger");
        Class klass = getClassForSubView(subView);
        RechargerViewBaseController controller = (RechargerViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentPurchasesView() {
        String subView = getSubViewForType("purchases");
        Class klass = getClassForSubView(subView);
        PurchasesViewBaseController controller = (PurchasesViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentCouponsView() {
        String subView = getSubViewForType("coupons");
        Class klass = getClassForSubView(subView);
        CouponsViewBaseController controller = (CouponsViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentAdultView() {
        String subView = getSubViewForType("adult");
        Class klass = getClassForSubView(subView);
        AdultViewBaseController controller = (AdultViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        controller.setDelegate(this);
        presentPopupViewController(controller);
    }

    public void presentPasscodeView() {
        String subView = getSubViewForType("passcode");
        Class klass = getClassForSubView(subView);
        PasscodeViewBaseController controller = (PasscodeViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentSettingsView() {
        String subView = getSubViewForType("settings");
        Class klass = getClassForSubView(subView);
        SettingsViewBaseController controller = (SettingsViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentSupportView() {
        String subView = getSubViewForType("support");
        Class klass = getClassForSubView(subView);
        SupportViewBaseController controller = (SupportViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentPrivacyView() {
        String subView = getSubViewForType("privacy");
        Class klass = getClassForSubView(subView);
        PrivacyViewBaseController controller = (PrivacyViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentNFCView() {
        String subView = getSubViewForType("nfc");
        Class klass = getClassForSubView(subView);
        NFCViewBaseController controller = (NFCViewBaseController)createSubViewController(klass);
        controller.setSubView(subView);
        presentPopupViewController(controller);
    }

    public void presentCouponForm() {
        String urlString = mAppSettings.getStringAtPath("Store/Coupon/URL");
        Uri url = URLUtils.getURLWithString(urlString);
        presentWebViewController(url);
    }

    public void composeHelpMail() {
        PapyrusMailAgent mail = new PapyrusMailAgent();
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        CloudSession session = mMainCloud.getSession();
        UserInfo userInfo = mMainCloud.getUserInfo();
        // Missing user data becomes an empty string because String.replace throws on a null
        // replacement.
        String name = (userInfo != null && userInfo.getName() != null) ? userInfo.getName() : "";
        String email = (userInfo != null && userInfo.getEmail() != null) ? userInfo.getEmail() : "";
        // Requires a device ID of at least 13 characters, or substring throws.
        String deviceID = BaseKit.getDeviceID().substring(0, 13);
        // Without a cloud session, the truncated device ID stands in as the service ID.
        String serviceID = (session != null) ? session.getUserID() : deviceID;
        String appName = appInfo.getStringAtPath("General/AppTitle");
        String subject = String.format(BKResources.getLocalizedString(R.string.label_help_title, "[%s] 문의합니다"), appName);
        String template = BKAssetManager.getStringWithContentsOfFile("BaseKit/help_mail_template.xhtml");
        StringBuilder catalogsString = new StringBuilder();
        // Builds "id version" pairs joined by ", ", e.g. two catalogs give "a 1.0, b 2.1". No
        // catalogs give an empty string.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            if (catalogsString.length() > 0) catalogsString.append(", ");
            catalogsString.append(String.format("%s %s", catalog.getIdentifier(), catalog.getVersion()));
        }
        String messageBody;
        // Every placeholder value passed to replace must be non-null. Without a template the mail
        // is still composed, with the subject and an empty body.
        if (template != null) {
            messageBody = template
                    .replace("=[NAME]=", name)
                    .replace("=[EMAIL]=", email)
                    .replace("=[SERVICE_ID]=", serviceID)
                    .replace("=[APP_NAME]=", appName);
            messageBody = messageBody.replace("=[APP_VERSION]=", appInfo.getAppVersion());
            messageBody = messageBody.replace("=[DEVICE]=", Build.MODEL + "(" + Build.MANUFACTURER + ")");
            messageBody = messageBody.replace("=[OS_VERSION]=", BaseKit.getOSVersion());
            messageBody = messageBody
                    .replace("=[MARKET]=", mMainStore.getDefaultStore())
                    .replace("=[CATALOGS]=", catalogsString);
        } else {
            messageBody = "";
        }
        mail.setSubject(subject);
        mail.setMessageBody(messageBody);
        mail.setHtmlMessage(true);
        mail.setReceipients(BKArrayList.getArrayWithObjects(new String[]{"help@support.example"}));
        mail.composeMail();
    }

    //
    // Sidebar View
    //

    public void presentSidebarView() {
        Class klass = getClassForName("mainview", "SidebarViewController");
        final SidebarViewBaseController sidebarController = (SidebarViewBaseController)createSubViewController(klass);
        final boolean statusBarVisible = !isStatusBarHidden();
        final float statusBarHeight = BaseKit.getStatusBarHeight();
        // The sidebar starts one full view width off-screen to the left. With the status bar
        // visible it also extends upward and grows by the bar height. Example: a 360x640 view with
        // a 24-pixel bar gives (-360, -24, 360, 664).
        Rect frame = new Rect(
            -BKView.getBounds(getView()).width,
            statusBarVisible ? -statusBarHeight : 0,
            BKView.getBounds(getView()).width,
            BKView.getBounds(getView()).height + (statusBarVisible ? statusBarHeight : 0)
        );
        BKView.setFrame(sidebarController.getView(), frame);
        // flexible width | flexible height
        BKView.setAutoresizingMask(sidebarController.getView(), BKView.BKViewAutoresizingFlexibleSize);
        sidebarController.setOrientation(mSubViewOrientation);
        getView().addView(sidebarController.getView());

        BKView.setFrame(mMainController.getDimView(), BKView.getBounds(getView()));
        BKView.setAlpha(mMainController.getDimView(), 0);
        BKView.setHidden(mMainController.getDimView(), false);
        // The dim view is inserted at the sidebar's index, so it sits just below the sidebar and
        // above the main content.
        getView().addView(mMainController.getDimView(), getView().indexOfChild(sidebarController.getView()));

        // Slides the sidebar to x = 0 over 200 ms while the dim view fades in.
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                Rect frame = new Rect(
                        0,
                        statusBarVisible ? -statusBarHeight : 0,
                        BKView.getBounds(getView()).width,
                        BKView.getBounds(getView()).height + (statusBarVisible ? statusBarHeight : 0)
                );
                BKView.setFrame(sidebarController.getView(), frame);
                BKView.setAlpha(mMainController.getDimView(), 1);
            }
        });

        // A controller that has not started yet gets its appearance queued instead of called now.
        if (sidebarController.isStarted()) {
            sidebarController.viewWillAppear();
        } else {
            sidebarController.scheduleViewWillAppear();
        }

        mSidebarController = sidebarController;
    }

    public void dismissSidebarView() {
        // Captured locally because mSidebarController is cleared below, before the completion
        // handler runs.
        final SidebarViewBaseController sidebarController = mSidebarController;
        final boolean statusBarVisible = !isStatusBarHidden();
        final float statusBarHeight = BaseKit.getStatusBarHeight();
        // The target frame is one view width to the left, so the sidebar slides fully off-screen.
        final Rect toFrame = new Rect(
                -BKView.getBounds(getView()).width,
                statusBarVisible ? -statusBarHeight : 0,
                BKView.getBounds(getView()).width,
                BKView.getBounds(getView()).height
        );
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                BKView.setFrame(mSidebarController.getView(), toFrame);
                BKView.setAlpha(mMainController.getDimView(), 1);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // The sidebar and dim view stay attached until the slide finishes, then both are
                // detached.
                BKView.setHidden(mMainController.getDimView(), true);
                BKView.removeFromSuperview(sidebarController.getView());
                sidebarController.viewDidDisappear();
                BKView.removeFromSuperview(mMainController.getDimView());
            }
        });
        // Cleared at once so a popup presented in the meantime does not dismiss the sidebar a
        // second time.
        mSidebarController = null;
    }

    //
    // Popup View
    //

    protected void presentPopupViewController(final SubViewController controller) {
        // Login is checked before memberships. Either failure alerts and returns before any view
        // or stack state changes.
        if (controller.isLoginRequired() && !mMainCloud.isLoggedIn()) {
            alertToLogin();
            return;
        }
        ArrayList<String> requiredMemberships = controller.getRequiredMemberships();
        // A null or empty membership list means no membership is required.
        if (requiredMemberships != null && requiredMemberships.size() > 0 && !mMainStore.hasAnyValidMembership(requiredMemberships)) {
            String message = BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다.");
            alertMessage(message);
            return;
        }

        // Falls back to the controller's preferred orientation when it cannot show the current
        // one.
        SubViewController.SubViewOrientation orientation = mSubViewOrientation;
        if (!controller.supportsOrientation(orientation)) {
            orientation = controller.getPreferredOrientation();
        }
        // The popup covers the whole root view and starts transparent, then fades in over 300 ms.
        BKView.setFrame(controller.getView(), BKView.getBounds(getRootView()));
        BKView.setAlpha(controller.getView(), 0);
        controller.setOrientation(orientation);
        controller.setPopupMode(true);
        getRootView().addView(controller.getView());

        if (controller.isStarted()) {
            controller.viewWillAppear();
        } else {
            controller.scheduleViewWillAppear();
        }
        // Registered as a job handler for as long as it is shown; dismissPopupViewController
        // unregisters it once the fade-out ends.
        mJobQueue.addJobHandler(controller);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                BKView.setAlpha(controller.getView(), 1);
            }
        });

        // This must run before the push below so that getLastObject returns the previous top
        // popup, not the new one. It is skipped while a full-screen controller is presented.
        if (getPresentedViewController() == null) {
            // Disappear the current SubView.
            SubViewController currentController = getCurrentSubViewController();
            if (mPopupControllers.size() > 0) {
                currentController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            }
            if (currentController != null) {
                if (currentController.isStarted()) {
                    currentController.viewDidDisappear();
                } else {
                    currentController.cancelViewWillAppear();
                }
            }
            updateStatusBarAppearance();
        }
        // The push makes this controller the one dismissPopupViewController removes next.
        mPopupControllers.add(controller);

        // Opening a popup always closes an open sidebar.
        if (mSidebarController != null) {
            dismissSidebarView();
        }
        updateStatusBarAppearance();
        configureOrientation();
    }

    public void dismissPopupViewController() {
        // Precondition: at least one popup is open. The topmost popup is the one dismissed.
        final SubViewController controller = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                BKView.setAlpha(controller.getView(), 0);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // Detach, release and unregister are deferred until the fade-out completes, so the
                // view stays visible while it animates.
                BKView.removeFromSuperview(controller.getView());
                controller.viewDidDisappear();
                controller.release();
                mJobQueue.removeJobHandler(controller);
            }
        });
        // Child views and anything the popup presented are torn down at once, not after the
        // animation.
        controller.disappearSubviews();
        controller.dismissPresentedViews();
        // Popped before the lookup below, so the controller that reappears is the popup beneath,
        // or the current sub-view when none remains.
        BKArrayList.removeLastObject(mPopupControllers);

        if (getPresentedViewController() == null) {
            SubViewController currentController = getCurrentSubViewController();
            if (mPopupControllers.size() > 0) {
                currentController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            }
            if (currentController != null) {
                if (currentController.isStarted()) {
                    currentController.viewWillAppear();
                } else {
                    currentController.scheduleViewWillAppear();
                }
            }
        }
        updateStatusBarAppearance();
        configureOrientation();
    }

    //
    // Main Views
    //

    public void presentAppViewController(StoreCatalog catalog) {
        Class klass = getClassForName("appview", "AppViewController");
        // Parameters go through a static setter, not the intent, so they must be set before
        // presentViewController.
        AppViewBaseController.setInitialParams(catalog.getAppID());
        Intent intent = new Intent(getApplicationContext(), klass);
        // Only one full-screen controller is kept: any presented one is dismissed without
        // animation first.
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true);

        // Update the opened date for a package.
        PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(catalog.getAppID());
        // The channel package, when present, and the package itself get the same Date instance, so
        // both record an identical opened time.
        if (pkg != null) {
            Date openedDate = new Date();
            if (pkg.getChannel() != null) {
                mPackageStorage.updateOpenedDateForPackage(pkg.getChannel(), openedDate);
            }
            mPackageStorage.updateOpenedDateForPackage(pkg, openedDate);
        }
    }

    /**
     * Explicit-location variant. The caller chooses the start location and whether it is ignored.
     */
    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        Class klass = getClassForName("bookview", getBookViewControllerNameForBook(book));
        PapyrusBookViewController.setInitialParams(book, episode, location, ignoreLocation, this);
        Intent intent = new Intent(getApplicationContext(), klass);
        // Registers this controller as the storage delegate before the book view is shown.
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, false);
    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode) {
        Class klass = getClassForName("bookview", getBookViewControllerNameForBook(book));
        // Resumes the episode at its most recent reading location.
        long location = book.getRecentLocationForEpisode(episode);
        PapyrusBookViewController.setInitialParams(book, episode, location, false, this);
        Intent intent = new Intent(getApplicationContext(), klass);
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, false);
    }

    public void presentArticleViewController(PapyrusArticle article) {
        Class klass = getClassForName("bookview", "ArticleViewController");
        // Articles are opened with a null episode.
        long location = article.getRecentLocationForEpisode(null);
        PapyrusArticleViewController.setInitialParams(article, null, location, true, this);
        Intent intent = new Intent(getApplicationContext(), klass);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true);
    }

    public void presentWebViewController(Uri url) {
        Class klass = getClassForName("webview", "WebViewController");
        PapyrusWebViewController.setInitialParams(url.toString());
        Intent intent = new Intent(getApplicationContext(), klass);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true);
    }

    // region - Ads

    public void presentAdViewController(StoreAd storeAd) {
        // Vendors are matched by exact string. AdMob and unknown vendors do nothing here.
        if (storeAd.getVendor().equals("admob")) {
            // AdMob ads are not presented from here.
        } else if (storeAd.getVendor().equals("unityads")) {
            // The placement ID comes from the "placement" entry of the ad's data dictionary.
            // AdColony reads "zone" instead, and Vungle needs no ID.
            String placementID = BKHashMap.getStringForKey(storeAd.getDataDict(), "placement");
            UnityAdsStore.getMainStore().showAdWithPlacementID(placementID);
        } else if (storeAd.getVendor().equals("adcolony")) {
            String zoneID = BKHashMap.getStringForKey(storeAd.getDataDict(), "zone");
            AdColonyStore.getMainStore().showAdWithZoneID(zoneID);
        } else if (storeAd.getVendor().equals("vungle")) {
            VungleStore.getMainStore().playAd();
        }
    }

    // endregion

    // region - Contents and Marks

    public void presentContentsView(PapyrusBook book) {
        PapyrusContentsView contentsView = PapyrusContentsView.loadFromXml();
        contentsView.setBook(book);
        contentsView.setDelegate(this);
        contentsView.setTheme("White");
        presentPopupView(contentsView);
    }

    public void dismissContentsView() {
        // Dismisses only when the popup on screen is a contents view, so another kind of popup is
        // left in place.
        if (mPopupView instanceof PapyrusContentsView) {
            dismissPopupView();
        }
    }

    public boolean isContentsViewPresented() {
        return (mPopupView instanceof PapyrusContentsView);
    }

    public void presentMarksView(PapyrusBook book) {
        PapyrusMarksView marksView = PapyrusMarksView.loadFromXml();
        marksView.setBook(book);
        marksView.setDelegate(this);
        marksView.setTheme("White");
        presentPopupView(marksView);
    }

    public void dismissMarksView() {
        // Dismisses only when the popup on screen is a marks view.
        if (mPopupView instanceof PapyrusMarksView) {
            dismissPopupView();
        }
    }

    public boolean isMarksViewPresented() {
        return (mPopupView instanceof PapyrusMarksView);
    }

    // endregion

    // region - Popup View

    protected void presentPopupView(final BKView popupView) {
        // The popup covers the whole root view. It starts fully transparent so the 300 ms
        // animation fades it in.
        popupView.setFrame(BKView.getBounds(getRootView()));
        popupView.setAlpha(0.0f);
        getRootView().addView(popupView);
        // Present the popup view.
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1.0f);
            }
        });
        // Only the newest popup is tracked. The dismiss and is*Presented methods act on whatever
        // view was presented last.
        mPopupView = popupView;
    }

    protected void dismissPopupView() {
        // Capture the view locally. mPopupView is cleared before the fade-out completes, and the
        // completion handler still needs the view to remove it.
        final BKView popupView = mPopupView;
        // Dismiss the popup view.
        BKAnimator.animateWithDuration(300L, new Runnable() {

            @Override
            public void run() {
                popupView.setAlpha(0.0f);
            }

        }, new BKAnimator.AnimationHandler() {

            @Override
            public void onComplete() {
                popupView.removeFromSuperview();
            }

        });
        // Cleared at once, not on completion, so the is*Presented checks return false while the
        // view is still fading out.
        mPopupView = null;
    }

    // endregion

    // region - Update Views

    public void reloadCatalogView() {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) subViewController;
                // Controllers that are not the current sub-view are only flagged, so they reload
                // later. The current one reloads now, and only once it has started.
                if (!controller.isCurrentSubView()) {
                    controller.setNeedsReloading();
                } else {
                    if (controller.isStarted()) {
                        controller.reloadCatalogView();
                    }
                }
            }
        }

        // Popup controllers get the same treatment as sub-views, so store views shown as popups
        // also pick up catalog changes.
        for (SubViewController popupController : mPopupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) popupController;
                if (!controller.isCurrentSubView()) {
                    controller.setNeedsReloading();
                } else {
                    if (controller.isStarted()) {
                        controller.reloadCatalogView();
                    }
                }
            }
        }

        if (mMainController.isStarted()) {
            mMainController.reloadCatalogView();
        }
        // The sidebar is optional and may be null.
        if (mSidebarController != null) {
            if (mSidebarController.isStarted()) {
                mSidebarController.reloadCatalogView();
            }
        }
    }

    public void updateCatalogView() {
        // Unlike reloadCatalogView, only the topmost store controller is updated. Hidden
        // controllers get no update and no reload flag.
        SubViewController subViewController = getTopmostSubViewController();
        if (subViewController instanceof StoreViewBaseController) {
            StoreViewBaseController controller = (StoreViewBaseController) subViewController;
            if (controller.isStarted()) {
                // While mIgnoreUpdatingCatalogView is set, every catalog update is skipped,
                // including those for the main and sidebar controllers.
                if (!mIgnoreUpdatingCatalogView) {
                    controller.updateCatalogView();
                }
            }
        }

        if (mMainController.isStarted()) {
            if (!mIgnoreUpdatingCatalogView) {
                mMainController.updateCatalogView();
            }
        }
        if (mSidebarController != null) {
            if (mSidebarController.isStarted()) {
                if (!mIgnoreUpdatingCatalogView) {
                    mSidebarController.updateCatalogView();
                }
            }
        }
    }

    public void reloadMyBooksView() {
        // Controllers that have not started are skipped and get no reload flag. The same applies
        // in reloadReadingsView and reloadPurchasesView.
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) subViewController;
                if (controller.isStarted()) {
                    controller.reloadMyBooksView();
                }
            }
        }

        for (SubViewController popupController : mPopupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) popupController;
                if (controller.isStarted()) {
                    controller.reloadMyBooksView();
                }
            }
        }
    }

    public void reloadReadingsView() {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) subViewController;
                if (controller.isStarted()) {
                    controller.reloadReadingsView();
                }
            }
        }

        for (SubViewController popupController : mPopupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) popupController;
                if (controller.isStarted()) {
                    controller.reloadReadingsView();
                }
            }
        }
    }

    public void reloadPurchasesView() {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) subViewController;
                if (controller.isStarted()) {
                    controller.reloadPurchasesView();
                }
            }
        }

        for (SubViewController popupController : mPopupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController controller = (StoreViewBaseController) popupController;
                if (controller.isStarted()) {
                    controller.reloadPurchasesView();
                }
            }
        }
    }

    public void reloadCatalogResources() {
        mMainStore.resetCatalogResources();
    }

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

    /**
     * Queues a data action for a display unit, switching to its sub view first when
     * "switch-subview" is set. Jobs are added after a delay, so a queued switch always precedes
     * the action.
     */
    public void performActionForDisplayUnit(String action, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "close-book");
        HashMap<String, Object> paramsDict = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

        // 10 ms normally; raised to 300 ms below when an open book is dismissed first, so the
        // action runs after the dismissal has had time to finish.
        long actionDelay = 10;

        if (catalog != null) {
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        }
        // Any action other than "subview" targets whichever sub view is showing at run time, not a
        // fixed one.
        if (!action.equals("subview")) {
            actionParams.setValueForProperty("subview", "__CURRENT__");
        }

        params.put("subview", subView);
        params.put("action", action);
        params.put("params", actionParams);

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            actionDelay = 300;
        }
        if (subView != null) {
            // No switch when the target is already the current sub view or is the topmost popup.
            if (!subView.equals(mCurrentSubView)) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    if (switchSubview)
                        mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    /**
     * Same flow as performActionForDisplayUnit, but for a script. The form data is the display
     * unit's whole data dictionary.
     */
    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "close-book");

        long actionDelay = 10;

        params.put("subview", subView);
        params.put("script", script);
        params.put("formData", displayUnit.getDataDict());

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            actionDelay = 300;
        }
        // "__MAIN__" never triggers a sub-view switch. Its script runs in the main view instead.
        if (subView != null && !subView.equals("__MAIN__")) {
            if (!subView.equals(mCurrentSubView)) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    if (switchSubview)
                        mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        // "__MAIN__" goes to the MainView:PerformScript job; every other sub view, including null,
        // goes to StoreView:PerformScript.
        if ("__MAIN__".equals(subView)) {
            BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("MainView:PerformScript", params);
                }
            });
        } else {
            BaseKit.performBlockAfterDelay(actionDelay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("StoreView:PerformScript", params);
                }
            });
        }
    }

    /**
     * Shows a display unit as a popup. There is no "close-book" handling here, so the delay is
     * always 10 ms.
     */
    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        HashMap<String, Object> paramsDict = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

        if (catalog != null) {
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        }
        // The popup learns which display unit and catalog opened it, and always targets the sub
        // view showing at run time.
        actionParams.setValueForProperty("display-unit", displayUnit.getIdentifier());
        actionParams.setValueForProperty("subview", "__CURRENT__");

        params.put("subview", subView);
        params.put("action", "popup");
        params.put("params", actionParams);

        if (subView != null) {
            if (!subView.equals(mCurrentSubView) && switchSubview == true) {
                SubViewController topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
                if (topmostController == null || !subView.equals(topmostController.getSubView())) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    /**
     * Message number 1002 has only an OK button; 1003 below offers Cancel and Login. Responses are
     * matched by these numbers.
     */
    public void alertToLogin() {
        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
        promptMessageWithNumber(1002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }

    public void promptToLogin() {
        String message = BKResources.getLocalizedString(R.string.msg_cloud_018, "클라우드를 사용하면 더 편리하고 풍부한 독서를 하실 수 있습니다.");
        promptToLoginWithMessage(message);
    }

    public void promptToLoginWithMessage(String message) {
        this.promptMessageWithNumber(  1003
                , BKResources.getLocalizedString(R.string.alert_notify, "알림")
                , message
                , BKResources.getLocalizedString(R.string.label_cancel, "취소")
                , BKResources.getLocalizedString(R.string.label_login, "로그인")
                , null);
    }

    /**
     * Wipes purchases, caches, library lists, history and script state, then reloads the catalog.
     * The work runs after the freeze overlay has been added.
     */
    public void resetAppWithHandler(final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                // Logout comes first, so nothing cleared below is synced back from a live session.
                if (mMainCloud.isLoggedIn())
                    mMainCloud.logout();

                mMainStore.removeAllPurchaseInfos();
                mMainStore.removeAllSubscriptionInfos();
                mMainStore.removeAllPointsInfos();
                mMainStore.resetAdult();
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();

                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                // Books are discarded while the storage still lists them; resetItems afterwards
                // would leave nothing to iterate.
                for (MyBooksItem item : mBooksStorage.getItems()) {
                    item.discardBook();
                }
                mBookcaseStorage.resetItems();
                mRecentBooks.resetItems();
                mReadingNotes.resetItems();
                mBooksStorage.resetItems();
                mReadingHistory.resetHistory();

                mScriptRuntime.reset();

                reloadCatalogView();
                // Catalog updates are ignored from the call until this point, so store callbacks
                // during the wipe cannot redraw a half-cleared catalog.
                mIgnoreUpdatingCatalogView = false;

                String message = BKResources.getLocalizedString(R.string.msg_app_005, "초기화되었습니다.");
                showMessage(message);
                unfreeze();
                handler.run(null);
            }
        });
        // Set after scheduling but before the delayed block can run, so it covers the whole reset.
        mIgnoreUpdatingCatalogView = true;
    }

    /**
     * Clears caches but keeps books that are still on the bookcase. Product and membership lists
     * are queried again, in that order, before the catalog is reloaded and the overlay removed.
     */
    public void clearAllCacheWithHandler(final RunBlock handler) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        this.freezeWithMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();

                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                for (MyBooksItem item : mBooksStorage.getItems()) {
                    if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                        item.discardBook();
                    }
                }

                mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object param) {
                        mMainStore.queryMembershipListForSubscriptions(new RunBlock() {
                            @Override
                            public void run(Object param) {
                                reloadCatalogView();
                                mIgnoreUpdatingCatalogView = false;

                                String message = BKResources.getLocalizedString(R.string.msg_app_007, "임시 데이터가 삭제되었습니다.");
                                showMessage(message);
                                unfreeze();
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        });
        mIgnoreUpdatingCatalogView = true;
    }

    public void setRemoteNotificationEnabled(boolean enabled) {
    }

    public void setMaximumStorageSize(int gigaBytes) {
    }

    public void setScreenLockerEnabled(boolean enabled) {

    }

    /**
     * Shows the overlay in message mode. It is added to the root view at most once, and
     * mIsFreezing is set even when there is no overlay view.
     */
    public void freezeWithMessage(String message) {
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(false);
            mThrobberView.setMessage(message);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }
        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    /**
     * Progress mode starts at zero total and zero progress, so a value left from an earlier freeze
     * is never shown.
     */
    public void freezeWithProgressMessage(String message) {
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(true);
            mThrobberView.setMessage(message);
            mThrobberView.setTotalSize(0);
            mThrobberView.setProgress(0);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }
        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    /**
     * Removal is deferred 10 ms and re-checks mIsFreezing. A freeze called again within that
     * window keeps the overlay instead of making it flicker.
     */
    public void unfreeze() {
        if (mThrobberView != null) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (mIsFreezing == false) {
                        mThrobberView.removeFromSuperview();
                    }
                }
            });
        }
        mIsFreezing = false;
        mSuggestHelper.didUnfreeze();
    }

    // BKMainViewController
    @Override
    public ViewGroup getRootView() {
        // While a controller is presented, its view is the root, so overlays such as the throbber
        // appear above it rather than behind.
        if (getPresentedViewController() != null) {
            if (getPresentedViewController() instanceof BKViewController) {
                return getPresentedViewController().getRootView();
            } else {
                return getPresentedViewController().getView();
            }
        }
        return super.getRootView();
    }

    protected SubViewController getCurrentSubViewController() {
        return (mCurrentSubView != null)
                ? mSubViewControllers.get(mCurrentSubView): null;
    }

    /**
     * The last popup wins over the current sub view. Returns null when neither exists.
     */
    protected SubViewController getTopmostSubViewController() {
        SubViewController topmostController = getCurrentSubViewController();

        if (mPopupControllers.size() > 0) {
            topmostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
        }
        return topmostController;
    }

    /**
     * Creates the controller for a sub view on first use and caches it by name. It is registered
     * as a job handler only once, at creation.
     */
    protected SubViewController getSubViewControllerForSubView(String subView) {
        if (mSubViewControllers.get(subView) == null) {
            Class subViewClass = getClassForSubView(subView);
            SubViewController subViewController = createSubViewController(subViewClass);
            subViewController.setSubView(subView);
            mJobQueue.addJobHandler(subViewController);
            mSubViewControllers.put(subView, subViewController);
        }
        return mSubViewControllers.get(subView);
    }

    /**
     * Resolves the class from the display unit's "controller" value, for example "Store" gives
     * class "StoreController" looked up under "store". Returns null when the sub view has no
     * display unit.
     */
    protected Class getClassForSubView(String subView) {
        Class klass = null;
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);

        if (displayUnit != null) {
            String controller = BKHashMap.getStringForKey(displayUnit.getDataDict(),"controller");
            String className = String.format("%sController", controller);

            klass = getClassForName(controller.toLowerCase(), className);
        }
        return klass;
    }

    protected Class getClassForCatalog(StoreCatalog catalog) {
        Class klass = null;
        // The main catalog's own controller comes from its "__MAIN__" subcatalog display unit,
        // resolved the same way as for sub views.
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");

        if (displayUnit != null) {
            String controller = BKHashMap.getStringForKey(displayUnit.getDataDict(),"controller");
            String className = String.format("%sController", controller);

            klass = getClassForName(controller.toLowerCase(), className);
        }
        return klass;
    }

    protected boolean isCloudEnabled() {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        // Cloud features are off unless the MainApp catalog sets "cloud-enabled".
        return BKHashMap.getBoolForKey(mainCatalog.getDataDict(), "cloud-enabled", false);
    }

    protected void setupPaymentStores() {
        // Agents are tracked by store name. Each setup callback removes its store, and the last
        // one restores pending purchases before the setup-done flag is set.
        final HashMap<String, PaymentAgent> waitingAgents = new HashMap<String, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.startSetup(new RunBlock() {
                @Override
                public void run(Object param) {
                    boolean success = (Boolean) param;

                    // A store whose setup failed is disabled, but it still counts toward
                    // completion.
                    if (success == false) {
                        mMainStore.disablePaymentStore(agent.getStore());
                    }

                    waitingAgents.remove(agent.getStore());
                    if (waitingAgents.size() == 0) {
                        completeProcessingPurchases();
                        mPaymentStoresSetupDone = true;
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
    }

    protected void completeProcessingPurchases() {
        // Waits for every agent to report its pending purchases. Completion runs once, only if any
        // remain.
        final HashMap<String, PaymentAgent> waitingAgents = new HashMap<String, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.restoreProcessingPurchases(new RunBlock() {
                @Override
                public void run(Object param) {
                    waitingAgents.remove(agent.getStore());

                    if (waitingAgents.size() == 0) {
                        if (mMainStore.hasProcessingPurchases()) {
                            String message = BKResources.getLocalizedString(R.string.msg_store_029, "구매 처리를 완료하는 중입니다.");
                            showMessage(message);
                            mMainStore.completeProcessingPurchases();
                        }
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
        // Set as soon as restoring starts, not when it finishes.
        mCompletingPurchases = true;
    }

    /**
     * Pending purchases may be completed only after store setup, and only when no completion,
     * purchase or restore is already under way.
     */
    protected boolean shouldCompleteProcessingPurchases() {
        return (mPaymentStoresSetupDone == true)
                && (mCompletingPurchases == false)
                && (mPurchasingProduct == false)
                && (mRestoringPurchases == false);
    }

    /**
     * On first launch the ID is just stored. Later, a changed device ID triggers repair using the
     * previously saved ID.
     */
    protected void configureDevice() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        String deviceID = BaseKit.getDeviceID();
        String savedDeviceID = userDefaults.getString("MainView:DeviceID", null);
        if (savedDeviceID != null) {
            if (!savedDeviceID.equals(deviceID)) {
                repairDeviceWithOldIdentifier(savedDeviceID);
            }
        }
        editor.putString("MainView:DeviceID", deviceID);
        editor.apply();
    }

    protected void setDeviceToRepair(String device) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        editor.putString("MainView:DeviceToRepair", device);
        editor.apply();
    }

    protected void removeDeviceToRepair() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        // Putting null removes the key in SharedPreferences, so getDeviceToRepair returns null
        // afterwards.
        editor.putString("MainView:DeviceToRepair", null);
        editor.apply();
    }

    protected String getDeviceToRepair() {
        SharedPreferences userDefaults = getUserDefaults();
        return userDefaults.getString("MainView:DeviceToRepair", null);
    }

    protected void applyUserSettings(UserSettings userSettings) {
        setRemoteNotificationEnabled(userSettings.isRemoteNotificationEnabled());
        setScreenLockerEnabled(userSettings.isScreenLockerEnabled());
        setMaximumStorageSize(userSettings.getMaximumStorageSize());
    }

    protected void saveRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        // A null current sub view leaves the previously saved value in place.
        if (mCurrentSubView != null) {
            editor.putString("MainView:RecentSubView", mCurrentSubView);
            editor.apply();
        }
    }

    /**
     * Restores the last sub view unless the MainApp catalog sets "restores-when-loaded" to false
     * (it defaults to true). A saved name with no display unit falls back to the default.
     */
    protected void restoreRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        String subView = userDefaults.getString("MainView:RecentSubView", null);

        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        if (BKHashMap.getBoolForKey(mainCatalog.getDataDict(), "restores-when-loaded", true) == false) {
            subView = getDefaultSubView();
        }
        if (subView == null || getDisplayUnitForSubView(subView) == null) {
            subView = getDefaultSubView();
        }
        // The default may also be null, in which case the sub view is left unchanged.
        if (subView != null) {
            setSubView(subView);
        }
    }

    protected void clearRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();

        editor.remove("MainView:RecentSubView");
        editor.apply();
    }

    protected void informPrivacyNotice() {
        if (mMainStore.shouldInformPrivacyNotice())
            presentPrivacyView();
    }

    /**
     * Unlike clearAllCacheWithHandler, this resets the catalogs themselves and leaves purchase
     * info and library lists untouched.
     */
    protected void resetDataForTestMode() {
        mMainStore.discardAllCache();
        mMainStore.resetCatalogs();

        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();

        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                item.discardBook();
            }
        }
    }

    // Instantiates the controller through its (MainViewBaseController) constructor; null on failure.
    protected SubViewController createSubViewController(Class klass) {
        try {
            // The class must declare a constructor taking exactly MainViewBaseController.
            return (SubViewController)klass.getDeclaredConstructor(MainViewBaseController.class).newInstance(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    protected boolean satisfiesPreconditionsForProduct(StoreProduct product) {

        ArrayList<String> products = product.getRequiredProducts();
        if (products != null && products.size() > 0) {
            if (!(mMainStore.hasAnyPurchasedProduct(products)
                || mMainCloud.hasAnyProduct(products))) {
                return false;
            }
        }

        ArrayList<String> doneEvents = product.getRequiredEvents();
        if (doneEvents != null && doneEvents.size() > 0) {
            if (!mMainStore.hasAnyDoneEvent(doneEvents)) {
                return false;
            }
        }

        ArrayList<String> usableMemberships = product.getRequiredMemberships();
        if (usableMemberships != null && usableMemberships.size() > 0) {
            if (!mMainStore.hasAnyValidMembership(usableMemberships)) {
                return false;
            }
        }

        ArrayList<String> usablePoints = product.getRequiredPoints();
        if (usablePoints != null && usablePoints.size() > 0) {
            if (!mMainStore.hasAnyUsablePoints(usablePoints)) {
                return false;
            }
        }

        return true;
    }

    protected void guideToSatisfyPreconditionsForProduct(
        StoreProduct product, PapyrusActionParams message) {

        String action = message.valueForProperty("precondition-action");
        if (action != null) {
            HashMap<String,Object> params = message.paramsForProperty("precondition-params");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            performActionWithParams(action, actionParams, null);
            return;
        }

        String script = message.valueForProperty("precondition-script");
        if (script != null) {
            // a precondition script shows no message here
            return;
        }

        String messageText = message.valueForProperty("precondition-message");
        if (messageText == null) {
            messageText = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
        }

        alertMessage(messageText);
    }

    protected void purchasePointsForProduct(StoreProduct product) {

        String identifier = null;
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = product.getPoints().get(0);
        }

        if (identifier != null) {
            queryPointsForIdentifier(identifier,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StorePoints points = (StorePoints)param;
                        purchaseProductForPoints(points);
                    }
                }
            );
        }
    }

    protected void promotePointsForProduct(StoreProduct product) {

        String identifier = null;
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = product.getPoints().get(0);
        }

        if (identifier != null) {
            queryPointsForIdentifier(identifier,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StorePoints points = (StorePoints)param;
                        promoteProductForPoints(points);
                    }
                }
            );
        }
    }

    protected void promptToPurchaseProduct(StoreProduct product, PricingProduct pricingProduct) {

        String messageFormat = BKResources.getLocalizedString(R.string.msg_store_025, "‘%s’ 항목을 구매하시면 이용하실 수 있습니다.");
        String message = String.format(messageFormat, product.getTitle());

        promptMessageWithNumber(
            1009,
            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
            message,
            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
            BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null
        );

        mProductToPrompt = product;
        mPricingProductToPrompt = pricingProduct;
    }

    protected void presentPopupViewForIdentfier(
        String identifier, StoreCatalog catalog, HashMap<String, Object> dataDict) {

        String catalogIdentifier = null;
        if (dataDict != null) {
            catalogIdentifier = BKHashMap.getStringForKey(dataDict, "catalog");
        }

        if (catalogIdentifier != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        }

        DisplayUnit unit = catalog.getDisplayUnitForIdentifier(identifier);
        if (unit != null) {
            if (dataDict != null) {
                unit.appendDataDict(dataDict);
            }
            presentPopupViewForDisplayUnit(unit, catalog);
        }
    }

    protected void tryToPurchaseProductUntilTimeout(final StoreProduct product, final PricingProduct pricingProduct, final Date timeout) {

        boolean canPurchase = pricingProduct.canPurchase();
        if (!canPurchase) {
            Date curDate = new Date();
            if (curDate.after(timeout)) {
                String message = BKResources.getLocalizedString(R.string.msg_store_001,"구매 서버에 연결할 수 없습니다.");
                alertMessage(message);
                unfreeze();
            }
            else {
                BaseKit.performBlockAfterDelay(
                    300,
                    new Runnable() {
                        @Override
                        public void run() {
                            tryToPurchaseProductUntilTimeout(product,pricingProduct,timeout);
                        }
                    }
                );
            }
            return;
        }

        mMainStore.purchaseProduct(product, pricingProduct);
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {

        for (String identifier : BKArrayList.safeArray(item.getSeries())) {
            StoreSeries series = mMainStore.getSeriesForIdentifier(identifier);
            if (series == null) {
                continue;
            }
            DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfSeries(series);
            if (unit != null) {
                return unit;
            }
        }

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfItem(item);
        if (unit != null) {
            return unit;
        }

        return null;
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfPoints(points);
        if (unit != null) {
            return unit;
        }
        return null;
    }

    protected DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {

        DisplayUnit unit = catalog.getDisplayUnitForPromoOfPoints(points);
        if (unit != null) {
            return unit;
        }
        return null;
    }

    protected ArrayList<String> getPointsIdentifiersForDisplayUnit(DisplayUnit unit) {

        String pointsLine = BKHashMap.getStringForKey(unit.getDataDict(), "points");
        if (pointsLine != null) {
            ArrayList<String> pointsArray = new ArrayList<String>();
            ArrayList<String> componentsArray = BKString.getComponentsSeparatedByString(pointsLine, ",");
            for (String component : componentsArray) {
                String trimmedComponent = BKString.getStringByTrimmingWhitespaces(component);
                if (trimmedComponent.length() > 0) {
                    pointsArray.add(trimmedComponent);
                }
            }
            return pointsArray;
        }
        return null;
    }

    protected String getSubViewForDisplayUnit(DisplayUnit unit) {

        String subView = BKHashMap.getStringForKey(unit.getDataDict(), "subview");
        if (subView == null) {
            SubViewController topViewController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            if (topViewController != null) {
                subView = topViewController.getSubView();
            }
        }
        if (subView == null) {
            subView = mCurrentSubView;
        }
        return subView;
    }

    protected StoreProduct getRewardProductForParams(PapyrusActionParams params) {

        String identifier = params.valueForProperty("reward-product");
        if (identifier == null || identifier.length() <= 0) {
            return null;
        }

        return mMainStore.getProductForIdentifier(identifier);
    }

    protected PricingProduct getPricingProductForParams(PapyrusActionParams params) {

        String identifier = params.valueForProperty("pricing-product");
        if (identifier == null) {
            identifier = params.valueForProperty("product");
        }

        PricingProduct pricingProduct = null;
        if (identifier != null) {
            pricingProduct = mMainStore.getPricingProductForQualifiedIdentifier(identifier);
            ArrayList<StorePoints> pointsList = getPointsListForParams(params);
            DisplayUnit unit = getDisplayUnitForParams(params);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            if (pricingProduct != null && unit != null) {
                pricingProduct.setAdditional(unit.getDataDict());
            }
        }

        return pricingProduct;
    }

    protected ArrayList<StorePoints> getPointsListForParams(PapyrusActionParams params) {

        ArrayList<String> identifiers = params.valuesForProperty("points");
        if (identifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
            for (String identifier : identifiers) {
                StorePoints points = mMainStore.getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        else {
            if (mMainStore.getDefaultPoints() != null) {
                return BKArrayList.getArrayWithObjects(mMainStore.getDefaultPoints());
            }
        }

        return null;
    }

    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {

        String catalogIdentifier = params.valueForProperty("catalog");
        String range = params.valueForProperty("display-unit");

        StoreCatalog catalog = mMainStore.getDefaultCatalog();
        if (catalogIdentifier != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        }

        return (range != null) ? catalog.getDisplayUnitForIdentifier(range) : null;
    }

    protected StoreCoupon getCouponForParams(PapyrusActionParams params) {

        String code = params.valueForProperty("coupon");
        if (code != null) {
            return new StoreCoupon(code);
        }
        return null;
    }

    protected StoreToken getTokenForParams(PapyrusActionParams params) {

        String code = params.valueForProperty("token");
        if (code != null) {
            return new StoreToken(code, "action", null);
        }
        return null;
    }

    protected PaymentInvoice getInvoiceForParams(PapyrusActionParams params) {

        String invoiceType = params.valueForProperty("invoice-type", "");

        if (invoiceType.equals("points")) {
            String identifier = params.valueForProperty("points");
            if (identifier != null) {
                int totalAmount = params.intValueForProperty("total-amount", 0);
                int amount = params.intValueForProperty("amount", 0);
                String productIdentifier = params.valueForProperty("product");
                Date refillDate = params.dateForProperty("refill-date");
                PointsInfo pointsInfo = new PointsInfo(identifier);
                pointsInfo.setTotalAmount(totalAmount);
                pointsInfo.setAmountUsed(0L);
                pointsInfo.setProduct(productIdentifier);
                pointsInfo.setRefillDate(refillDate);
                return new PointsInvoice(identifier, amount, pointsInfo);
            }
            else {
                return null;
            }
        }
        else if (invoiceType.equals("product")) {
            String identifier = params.valueForProperty("product");
            if (identifier != null) {
                String receipt = params.valueForProperty("receipt", "__NO_RECEIPT__");
                String purchaseType = params.valueForProperty("purchase-type", "normal");
                String store = params.valueForProperty("store", "jalsavo");
                Date purchaseDate = params.dateForProperty("purchase-date");
                Date expiredDate = params.dateForProperty("expired-date");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, store, "local");
                purchaseInfo.setPurchaseDate(purchaseDate == null ? new Date() : purchaseDate);
                purchaseInfo.setExpiredDate(expiredDate);
                return new ProductInvoice(identifier, purchaseInfo);
            }
            else {
                return null;
            }
        }

        return null;
    }

    protected PackageSortRule getPackageSortRuleForChannel(String channel, PapyrusActionParams params) {

        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = getPackageSortTypeForValue(params.valueForProperty("sortkey"));
        sortRule.sortOrder = getPackageSortOrderForValue(params.valueForProperty("sortorder"));
        return sortRule;
    }

    protected PackageSortRule.PackageSortType getPackageSortTypeForValue(String value) {

        if (value != null && value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        else if (value != null && value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }

        return PackageSortRule.PackageSortType.TITLE;
    }

    protected PackageSortRule.PackageSortOrder getPackageSortOrderForValue(String value) {

        if (value != null && value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        else if (value != null && value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        else if (value != null && value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }

        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected boolean shouldUpdateAppForIdentifierWithParams(String identifier, PapyrusActionParams params) {

        String catalogIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        if (catalog.getVersion() != null) {
            String version = params.valueForProperty("version", "0.0");
            if (BKString.compareVersion(catalog.getVersion(), version) > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    protected boolean shouldUpdateItemForIdentifierWithParams(String identifier, PapyrusActionParams params) {

        return true;
    }

    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {

        String filePath = params.valueForProperty("path");
        if (filePath == null) {
            String filename  = params.valueForProperty("filename");
            if (filename != null) {
                String parentPath = getBasePathForCatalogWithParams(catalog, params);
                filePath = BKString.getStringByAppendingPathComponent(parentPath, filename);
            }
        }
        return filePath;
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {

        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath, catalog);

        String dirPath = params.valueForProperty("dir-path");
        if (dirPath != null && dirPath.length() > 0) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }
        return basePath;
    }

    protected String getPathForRootPath(String rootPath, StoreCatalog catalog) {

        if (rootPath.startsWith("catalog")) {
            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            if (matcher != null && matcher.group(2) != null) {
                String cid = matcher.group(2);
                if (cid.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(cid);
                }
            }
            if (matcher != null && matcher.group(4) != null) {
                String resolve = matcher.group(4);
                if (resolve.equals("resource")) {
                    return catalog.isEmbedded() ? catalog.getAssetPath() : catalog.getResourcePath();
                }
            }
            return catalog.getDataPath();
        }
        else if (rootPath.equals("library")) {
            return BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("cache")) {
            return BaseKit.getPathForCacheDirectory();
        }

        return BaseKit.getPathForDocumentDirectory();
    }

    protected PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {

        PapyrusMediaRelayServer relayServer = mMediaRelayServers.get(basePath);
        if (relayServer == null) {
            relayServer = new PapyrusMediaRelayServer(basePath, null);
            if (relayServer.start()) {
                mMediaRelayServers.put(basePath, relayServer);
            }
            else {
                relayServer = null;
            }
        }

        return relayServer;
    }

    protected ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {

        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays == null || times == null) {
            return null;
        }

        ArrayList<NotificationDate> dates = new ArrayList<NotificationDate>();

        return dates;
    }

    protected Date getNextWeekday(String weekday, Calendar calendar) {

        return null;
    }

    protected void didReceiveInvoicesWithHandler(ArrayList<PaymentInvoice> invoices, final RunBlock handler) {

        ArrayList<ProductInvoice> productInvoices = BKArrayList.getArrayInstanceOf(invoices, ProductInvoice.class);
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<ProductInvoice>();

        boolean reloading = false;

        if (productInvoices.size() > 0) {
            waitingInvoices.addAll(productInvoices);
            mMainStore.queryItemListForProductInvoices(
                productInvoices,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        didReceiveProductInvoices(productInvoices,
                            new RunBlock() {
                                @Override
                                public void run(Object param) {

                                    boolean reloading = false;
                                    if (waitingInvoices.size() == 0) {
                                        if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) || mLastSubscriptionList.size() > 0) {
                                            didUpdateMemberships();
                                            reloading = true;
                                        }
                                        handler.run(reloading);
                                    }
                                    waitingInvoices.clear();
                                }
                            }
                        );
                    }
                }
            );
        }
        else {
            if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) || mLastSubscriptionList.size() > 0) {
                didUpdateMemberships();
                reloading = true;
            }
        }

        if (BKArrayList.hasInstanceOf(invoices, PointsInvoice.class)) {
            didUpdatePoints();
        }

        if (waitingInvoices.size() == 0) {
            handler.run(reloading);
        }
        waitingInvoices.clear();
    }

    /**
     * Storage work runs in the background and the UI work on the main thread. The bookcase storage
     * is synchronized before switching threads, and the handler runs last, once, with null.
     */
    protected void didReceiveProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<>();

                // 구매한 item에 대한 내부 처리
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                    // ignoreAdding is decided once per invoice, so every item of that product
                    // follows the same rule. It only affects the default bookcase, not the
                    // purchases bookcase.
                    boolean ignoreAdding = mIgnoreAddingItems || ignoresAddingItemsForProduct(product, "normal");

                    for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
                        StoreItem item = mMainStore.getItemForIdentifier(itemIdentifier);
                        // The product recorded on the item is the purchased product that contains
                        // the item. It may differ from the invoice's product.
                        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                        Date expiredDate = getExpiredDateForItem(item, purchasedProduct);

                        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                        booksItem.setType("normal");
                        booksItem.setProduct(purchasedProduct.getIdentifier());
                        booksItem.setTitle(item.getTitle());
                        booksItem.setShortTitle(item.getShortTitle());
                        booksItem.setAuthor(item.getAuthor());
                        booksItem.setPublisher(item.getPublisher());
                        booksItem.setPublicationDate(item.getPublicationDate());
                        booksItem.setExpiredDate(expiredDate);
                        booksItem.synchronize();

                        // The containment check keeps an item from being added to the default
                        // bookcase twice. Only newly added items go into itemsToAdd.
                        if (!ignoreAdding && !mBookcaseStorage.containsItemInBookcase(booksItem, defaultBookcase)) {
                            mBookcaseStorage.addItemToBookcase(booksItem, defaultBookcase);
                            itemsToAdd.add(booksItem);
                        }

                        // Purchased items always go into the purchases bookcase, even when adding
                        // to the default bookcase is ignored.
                        if (!mBookcaseStorage.containsItemInPurchasesBookcase(booksItem)) {
                            mBookcaseStorage.addItemToPurchasesBookcase(booksItem);
                        }
                    }
                }

                mBookcaseStorage.synchronize();

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The notice and expiry flag are skipped when nothing new reached the
                        // default bookcase.
                        if (itemsToAdd.size() > 0) {
                            didAddItems(itemsToAdd, defaultBookcase);
                        }

                        // The download is scheduled before the catalog view is updated and before
                        // the caller's handler runs.
                        downloadMainItemForInvoices(invoices);
                        updateCatalogView();
                        handler.run(null);
                    }
                });
            }
        });
    }

    /**
     * Compares against the subscription list saved on the previous call. Membership products that
     * disappeared are purged first, and the catalog reload happens in the purge callback. For
     * example, old memberships [A, B] and new [A] purge [B]. If nothing disappeared, the catalog
     * reloads at once.
     */
    protected void didUpdateMemberships() {
        if (isMembershipsChanged(mMainStore.getSubscriptionList())) {
            ArrayList<String> productsToPurge = new ArrayList<>(mMembershipProducts);
            ArrayList<String> membershipProducts = mMainStore.getProductIdentifiersForMemberships();

            productsToPurge.removeAll(membershipProducts);
            if (productsToPurge.size() > 0) {
                purgeProductListForIdentifiers(productsToPurge, new RunBlock() {
                    @Override
                    public void run(Object param) { reloadCatalogView(); }
                });
            } else {
                reloadCatalogView();
            }

            // The membership list is replaced only after the purge request, which was given its
            // own copy.
            mMembershipProducts.clear();
            mMembershipProducts.addAll(membershipProducts);
        } else {
            updateCatalogView();
        }

        // Saving this snapshot makes the next call compare against the current list.
        mLastSubscriptionList.clear();
        mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
    }

    protected void didUpdatePoints() {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            bookController.didUpdatePoints();
        }

        updateCatalogView();
    }

    protected void didAddItems(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        // 알림 처리
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_023,
                "‘%s’에 도서가 추가되었습니다.");
        String message = String.format(template, bookcase.getTitle());
        showMessage(message);

        // 유효기간이 있는 도서를 포함했다면 해당 서재 업데이트가 필요하다는 플래그 설정
        if (hasExpiryItems(items)) {
            // Marks the bookcase as holding expiring items, so it is known to need an update.
            bookcase.setObjectForKey("hasRecentExpiry", true);
        }
    }

    /**
     * Returns true if any identifier is new, any expired date changed, or any earlier identifier
     * is now missing. It works on a copy, so mLastSubscriptionList is not altered. For example,
     * last {A:d1, B:d2} and new {A:d1} gives true, because B is left over. Two empty lists give
     * false.
     */
    protected boolean isMembershipsChanged(HashMap<String, SubscriptionInfo> subscriptionList) {
        HashMap<String, SubscriptionInfo> lastSubscriptionList = new HashMap<>(mLastSubscriptionList);

        // 새로운 구독 목록이 이전 호출시의 정보와 다른지 검사 (expired date가 달라졌는지)
        for (String identifier : subscriptionList.keySet()) {
            SubscriptionInfo lastSubscriptionInfo = lastSubscriptionList.get(identifier);
            Date expiredDate = subscriptionList.get(identifier).getExpiredDate();

            if (lastSubscriptionInfo == null || !lastSubscriptionInfo.isEqualToExpiredDate(expiredDate))
                return true;

            // Removing matched identifiers leaves only those missing from the new list.
            lastSubscriptionList.remove(identifier);
        }

        //　이전 호출시의 정보 중 이번의 호출 목록에 포함되지 않은 경우
        if (lastSubscriptionList.size() > 0)
            return true;

        return false;
    }

    protected boolean hasExpiryItems(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (item.getExpiredDate() != null)
                return true;
        }
        return false;
    }

    protected void downloadMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        // main product가 단 하나인 경우에는 해당 도서의 다운로드를 예약함.
        StoreItem mainItem = getMainItemForInvoices(invoices);
        // A null result means zero, or more than one, main item among the invoices.
        if (mainItem == null || !mainItem.isDownloadable())
            return;

        // 현재 오픈하려는 아이템과 동일한 아이템일 경우 자동으로 다른 콘텐츠 다운로드를 하지 않음
        if (mItemToOpen != null && mainItem.getIdentifier().equals(mItemToOpen.getIdentifier()))
            return;

        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(mainItem.getIdentifier());
        // No download is scheduled if the book is already valid or already queued.
        if (!booksItem.hasValidBook() && !mBooksStorage.containsItemInDownloadQueue(booksItem)) {
            scheduleDownloadingItem(booksItem);
        }

        mItemToOpen = null;
        mEpisodeToOpen = null;
    }

    protected StoreItem getMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        ArrayList<String> mainItems = new ArrayList<>();

        for (ProductInvoice invoice : invoices) {
            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            if (product != null && product.hasMainItem())
                mainItems.add(product.getMainItem());
        }

        // The count is exact, so duplicates count twice. Two invoices whose products share the
        // same main item give size 2 and return null.
        return (mainItems.size() == 1) ? mMainStore.getItemForIdentifier(mainItems.get(0)) : null;
    }

    protected void didLoadCatalog(final StoreCatalog catalog) {
        // A caller-supplied handler takes priority. It is used once and cleared afterwards, so the
        // next load falls back to the default handler.
        RunBlock handler = mHandlerForCatalog != null ? mHandlerForCatalog : new RunBlock() {
            @Override
            public void run(Object param) {
                String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                freezeWithMessage(message);

                // Presentation runs 10 ms later, after this call returns. The screen stays frozen
                // with the loading message until presentation finishes and unfreeze is called.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        // Only a catalog named "MainApp" that has an app ID opens as an app view.
                        // All other catalogs open the store view.
                        if (catalog.getAppID() != null && catalog.getName().equals("MainApp")) {
                            presentAppViewController(catalog);
                        } else {
                            presentStoreViewForCatalog(catalog);
                        }

                        unfreeze();
                        didActivateCatalog(catalog);
                    }
                });
            }
        };

        // 호출부에서 넣어주는 핸들러가 있다면 먼저 사용, 아닐 시에는 기본 handler 사용.
        handler.run(null);
        mHandlerForCatalog = null;
    }

    protected void didFailToLoadCatalog(StoreCatalog catalog) {
        String message = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(message);
        // A catalog that failed to load is discarded after the alert.
        catalog.discard();
    }

    protected void didLoadBookForItem(MyBooksItem item, String episode, boolean ignoreLocation) {
        // With ignoreLocation, the item's default location replaces the most recently read
        // location.
        long location = item.getRecentLocationForEpisode(episode);
        if (ignoreLocation)
            location = item.getDefaultLocationForEpisode(episode);

        // When the contents popup is showing, only its contents are reloaded, and the computed
        // location is not used.
        if (isContentsViewPresented()) {
            PapyrusContentsView contentsView = (PapyrusContentsView)mPopupView;
            contentsView.reloadContents();
        } else if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            // An already presented book view is reused and given the new book, instead of
            // presenting another.
            bookController.setBook(item.getBook(), episode, location, ignoreLocation);
        } else {
            presentBookViewControllerForEpisode(item.getBook(), episode, location, ignoreLocation);
        }
    }

    protected void didFailToLoadBookForItem(MyBooksItem item) {
        String message = BKResources.getLocalizedString(R.string.msg_mybooks_001, "도서 데이터의 업데이트가 필요합니다.");
        alertMessage(message);
        item.discardBook();
    }

    protected void didLoadArticle(PapyrusArticle article) {
        if (isArticleViewControllerPresented()) {
            PapyrusArticleViewController articleController = getPresentedArticleViewController();
            long location = article.getRecentLocationForEpisode(null);

            // The presented controller may still be null here, in which case the article is not
            // shown.
            if (articleController != null) {
                articleController.setBook(article, null, location, false);
            }
        } else {
            presentArticleViewController(article);
        }
    }

    protected void didFailToLoadArticle(PapyrusArticle article) {
        String message = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(message);
        article.discard();
    }

    //------------------------------------------------------------------------------------------------------
    // Event
    //------------------------------------------------------------------------------------------------------

    protected void processDeferredEvent(StoreEvent event) {
        // URL을 판독해서 열 수 없는 경우 에러 메시지 표시 (열 수 있는 경우 진행)
        if (event.getType().equals("install")) {
            Uri url = URLUtils.getURLWithString(event.getURL());

            // "package" URLs are checked by whether the package named in the host is installed.
            // Other URLs are checked by whether they can be opened. Events of any other type are
            // submitted without checks.
            if (url.getScheme().equals("package") && !BaseKit.isPackageInstalled(url.getHost())) {
                alertMessage(event.getFailMessage());
                return;
            }
            if (!url.getScheme().equals("package") && !BaseKit.canOpenURL(url)) {
                alertMessage(event.getFailMessage());
                return;
            }
        }

        submitEvent(event);
    }

    //------------------------------------------------------------------------------------------------------
    // Downloading, Removal
    //------------------------------------------------------------------------------------------------------

    protected void downloadItemImmediately(MyBooksItem item) {
        // An item that is already downloading is not restarted, but this controller still becomes
        // the delegate.
        if (!mBooksStorage.isDownloadingItem(item))
            mBooksStorage.downloadItemImmediately(item);

        // The previous delegate is saved before this controller takes over.
        mLastBooksStorageDelegate = mBooksStorage.getDelegate();
        mBooksStorage.setDelegate(this);
        mDownloadingItem = item;
    }

    protected void downloadFileImmediately(StoreFile file) {
        if (!mFileStorage.isDownloadingFile(file))
            mFileStorage.downloadFileImmediately(file);

        // Same delegate handover as for items: the previous file-storage delegate is saved first.
        mLastFileStorageDelegate = mFileStorage.getDelegate();
        mFileStorage.setDelegate(this);
        mDownloadingFile = file;
    }

    protected void downloadCatalogImmediately(StoreCatalog catalog) {
        // The requested catalog comes first, followed by its related catalogs.
        ArrayList<StoreCatalog> downloadingCatalogs = new ArrayList<>();
        downloadingCatalogs.add(catalog);
        downloadingCatalogs.addAll(mMainStore.getRelatedCatalogs(catalog));

        mMainStore.updateCatalog(catalog);
        mDownloadingCatalogs = downloadingCatalogs;
    }

    protected void downloadArticleImmediately(PapyrusArticle article) {
        String pathToDownload = getPathForDownloadArticle(article);
        mArticleStore.downloadArticle(article.getIdentifier(), pathToDownload);
        mDownloadingArticle = article;
    }

    protected String getPathForDownloadArticle(PapyrusArticle article) {
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        // Example: identifier "abc" gives <cache>/Downloads/abc.bxp.
        String filename = String.format("%s.bxp", article.getIdentifier());
        return BKString.getStringByAppendingPathComponent(basePath, filename);
    }

    // Cancel

    public void promptToCancelDownloadingItem(MyBooksItem item) {
        // A file being unzipped gets a wait message instead of a cancel prompt, and mItemToPrompt
        // is left unchanged.
        if (item.isUnzippingFile()) {
            String message = BKResources.getLocalizedString(R.string.msg_mybooks_031,
                    "처리 중입니다. 잠시만 기다려 주세요.");
            showMessage(message);
            return;
        }

        String template = BKResources.getLocalizedString(R.string.msg_mybooks_002,
                "「%s」의 다운로드를 취소하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1011 tells this prompt apart from 1013 and 1015, which also store their
        // target in mItemToPrompt.
        promptMessageWithNumber(
                1011,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        // The item is stored after the prompt is shown, so the answer can act on it.
        mItemToPrompt = item;
    }

    public void promptToCancelDownloadingFile(StoreFile file) {
        String message = BKResources.getLocalizedString(R.string.msg_data_002, "다운로드를 취소하시겠습니까?");

        // Prompt number 1012 tells this prompt apart from 1014, which also stores its target in
        // mFileToPrompt.
        promptMessageWithNumber(
                1012,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    // Remove

    public void promptToRemoveItem(MyBooksItem item) {
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_004,
                "「%@」 도서를 삭제하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1013 marks removal of the item stored in mItemToPrompt.
        promptMessageWithNumber(
                1013,
                BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    public void promptToRemoveFile(StoreFile file) {
        String template = BKResources.getLocalizedString(R.string.msg_file_001,
                "‘%@’ 파일을 삭제하시겠습니까?");
        String message = String.format(template, file.getFilename());

        // Prompt number 1014 marks removal of the file stored in mFileToPrompt.
        promptMessageWithNumber(
                1014,
                BKResources.getLocalizedString(R.string.alert_delete_data, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    // Discard

    public void promptToDiscardBookForItem(MyBooksItem item) {
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_009,
                "「%@」의 도서 데이터를 제거하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1015 marks discarding the book data of the item in mItemToPrompt.
        promptMessageWithNumber(
                1015,
                BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    //------------------------------------------------------------------------------------------------------
    // Forwarding (StoreViewBaseController)
    //------------------------------------------------------------------------------------------------------

    protected void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        // Forwarded only when the topmost sub view controller is a StoreViewBaseController.
        // Otherwise the call does nothing.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.scheduleActionWhenDoneWithParams(params);
        }
    }

    protected void cancelScheduledActionWhenDone() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.cancelScheduledActionWhenDone();
        }
    }

    protected void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.performActionWhenDoneWithResult(null);
        }
    }

    // Script

    protected void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        // Same forwarding rule as for actions: nothing happens unless the topmost controller is a
        // StoreViewBaseController.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.scheduleScriptWhenDoneWithParams(params);
        }
    }

    protected void cancelScheduledScriptWhenDone() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.cancelScheduledScriptWhenDone();
        }
    }

    protected void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.performScriptWhenDoneWithResult(null);
        }
    }

    protected void performScriptWhenOpenForItem(MyBooksItem item, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        fields.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("open", fields);
    }

    protected void performScriptWhenCloseForItem(MyBooksItem item, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        fields.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("close", fields);
    }

    protected void performScriptWhenKeepReadingForItem(MyBooksItem item, long durationInMillis, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        // Milliseconds become fractional seconds, so 90500 ms is sent as 90.5.
        fields.put("duration", (float) durationInMillis / 1000.0f);
        catalogView.performScriptWhenReadForAction("keep-reading", fields);
    }

    protected void performScriptWhenSaveMarksForItem(ArrayList<PapyrusMark> marks, MyBooksItem item) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        ArrayList<Object> fieldsForMarks = new ArrayList<>();
        // Each mark becomes a map of its own, and an empty mark list still sends the action with
        // an empty "marks" list.
        for (PapyrusMark mark : marks) {
            HashMap<String, Object> fieldsForMark = new HashMap<>();
            fieldsForMark.put("location", mark.getLocation());
            fieldsForMark.put("length", mark.getLength());
            fieldsForMark.put("volume", mark.getVolume());
            fieldsForMark.put("markedTime", mark.getMarkedTime());
            fieldsForMark.put("previewText", mark.getPreviewText());
            fieldsForMark.put("source", mark.getSource());

            fieldsForMarks.add(fieldsForMark);
        }
        fields.put("item", item.getIdentifier());
        fields.put("marks", fieldsForMarks);
        catalogView.performScriptWhenReadForAction("save-marks", fields);
    }

    protected boolean hasEnoughStorage() {

        // The limit is in megabytes and storage is divided by MB with integer division, which
        // truncates; with a limit of 500, 524,288,000 bytes gives 500 and passes, and 525,336,575
        // bytes also gives 500 and passes.
        final int MAXIMUM_STORAGE_SIZE = mUserSettings.getMaximumStorageSize();
        final int MB = 1024 * 1024;
        // A maximum of zero or less means no limit
        return (MAXIMUM_STORAGE_SIZE <= 0 || MAXIMUM_STORAGE_SIZE >= mBooksStorage.getStorageSize() / MB);
    }

    /**
     * Call only after isBookViewControllerPresented() returned true; any other presented
     * controller makes this cast throw ClassCastException.
     */
    protected PapyrusBookViewController getPresentedBookViewController() {
        return (PapyrusBookViewController) getPresentedViewController();
    }

    protected boolean isBookViewControllerPresented() {
        return getPresentedViewController() instanceof PapyrusBookViewController;
    }

    /**
     * Call only after isArticleViewControllerPresented() returned true, for the same cast reason.
     */
    protected PapyrusArticleViewController getPresentedArticleViewController() {
        return (PapyrusArticleViewController) getPresentedViewController();
    }

    protected boolean isArticleViewControllerPresented() {
        return getPresentedViewController() instanceof PapyrusArticleViewController;
    }

    /**
     * The first matching flag wins, so a book flagged as both comic and audio gets the comic
     * controller.
     */
    protected String getBookViewControllerNameForBook(PapyrusBook book) {
        if (book.isComic()) {
            return "ComicViewController";
        }
        else if (book.isWebtoon()) {
            return "WebtoonViewController";
        }
        else if (book.isStory()) {
            return "StoryViewController";
        }
        else if (book.isAudio()) {
            return "AudioBookViewController";
        }
        else {
            return "BookViewController";
        }
    }

    protected Class getClassForName(String preferedPackageName, String name) {

        return BaseKit.getClassFromString(getPackageName(), preferedPackageName, name);
    }

    @Override
    public boolean handleJob(BKJob job) {

        if (job.getName().equals("MainView:SwitchToSubView")) {
            String subView = (String) job.getContext();
            if (subView != null) {
                setSubView(subView);
            }
            // The job finishes 300 ms after the switch, even when the context is null and no sub
            // view was set; returning true claims the job so the superclass never sees it.
            BaseKit.performBlockAfterDelay(300L, new Runnable() {
                @Override
                public void run() {
                    job.finish();
                }
            });
            return true;
        }
        return super.handleJob(job);
    }

    // MainStore.StoreObserver
    // ---------------------------------------------------------------------------------------------
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength) {
        if ((mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog))) {
            String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
            freezeWithProgressMessage(msg);
            if (mThrobberView != null) {
                // Lengths above Integer.MAX_VALUE do not fit the int cast and wrap to another
                // value.
                mThrobberView.setTotalSize((int) contentLength);
            }
        }
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedLength) {
        if ((mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog))) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int) receivedLength);
            }
        }
    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // Only catalogs this controller asked for are tracked in mDownloadingCatalogs; the
        // progress overlay stays up until every catalog in that list has a version, and the result
        // is reported for element 0, the catalog first requested.
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {

            boolean success = true;
            if (catalog.getVersion() != null) {
                // Related catalogs are appended without duplicates, so the same catalog is never
                // fetched twice in one run and the loop below also reaches them.
                for (StoreCatalog catalog0 : mMainStore.getRelatedCatalogs(catalog)) {
                    if (!mDownloadingCatalogs.contains(catalog0)) {
                        mDownloadingCatalogs.add(catalog0);
                    }
                }
                // A minor version of zero asks the store for this same catalog again; returning
                // here keeps the overlay and the list alive until that second update arrives.
                if (catalog.getMinorVersion() == 0) {
                    mMainStore.updateCatalog(catalog);
                    return;
                }
                // Continue with the next catalog that has not been loaded yet
                for (StoreCatalog catalog0 : mDownloadingCatalogs) {
                    if (catalog0.getVersion() == null) {
                        mMainStore.updateCatalog(catalog0);
                        return;
                    }
                }
            }
            else {
                success = false;
            }

            if (success) {
                didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                didFailToLoadCatalog(mDownloadingCatalogs.get(0));
            }

            // Reached only when all tracked catalogs have versions, or when this one came back
            // without a version; clearing the list ends the run.
            unfreeze();
            mDownloadingCatalogs = null;
        }
        else {
            // An untracked catalog is one the user did not wait for: a zero minor version is
            // fetched again silently, otherwise it is activated.
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            else {
                didActivateCatalog(catalog);
            }
        }
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, final StoreCatalog catalog, int error) {
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {

            boolean success = true;
            // A failure on a catalog that already has a version is tolerated: the run continues
            // with the remaining catalogs and can still end in didLoadCatalog.
            if (catalog.getVersion() != null) {
                // Continue with the next catalog that has not been loaded yet
                for (StoreCatalog catalog0 : mDownloadingCatalogs) {
                    if (catalog0.getVersion() == null) {
                        mMainStore.updateCatalog(catalog0);
                        return;
                    }
                }
            }
            else {
                success = false;
            }

            if (success) {
                didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                String msg = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                // Error -1001 swaps in the network-instability message; any other code keeps the
                // generic download-failure text.
                if (error == BaseKit.NetworkError) {
                    msg = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                alertMessageWithError(msg, error);
            }

            unfreeze();
            mDownloadingCatalogs = null;
        }
        else {
            // An untracked catalog that fails to update is still activated with whatever version
            // it already holds.
            didActivateCatalog(catalog);
        }
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

        updateCatalogView();
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {
        // Do nothing
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product,
                                        StorePoints points, final ArrayList<PaymentInvoice> invoices) {

        String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(msg);

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                // The handler's param is unboxed to boolean, so it must be a non-null Boolean; a
                // null would throw NullPointerException.
                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
                // When a purchase was started in order to open an item, the book opens at once if
                // it is valid, otherwise it is downloaded first.
                if (mItemToOpen != null) {
                    if (mItemToOpen.hasValidBook()) {
                        openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);
                        mItemToOpen = null;
                        mEpisodeToOpen = null;
                    }
                    else {
                        String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                        freezeWithProgressMessage(msg);
                        // The delayed block reads mItemToOpen when it runs, not when it is
                        // scheduled, so the field must not be cleared before then.
                        BaseKit.performBlockAfterDelay(10L, new Runnable() {
                            @Override
                            public void run() {
                                downloadItemImmediately(mItemToOpen);
                            }
                        });
                        // Returning here skips the reset below, so mPurchasingProduct stays true
                        // and mItemToOpen stays set while the download runs.
                        return;
                    }
                }

                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product,
                                                       StorePoints points, int error) {

        // These checks are separate ifs, not else-ifs; whichever codes match, the cleanup below
        // always runs and drops any pending item to open.
        if (error == 401) {
            presentCloudView();
        }

        // With points, the product is bought with those points; without them, the user is sent to
        // buy points for the product.
        if (error == 493) {
            if (points != null) {
                purchaseProductForPoints(points);
            }
            else {
                purchasePointsForProduct(product);
            }
        }

        if (error == 409 || error == 7) {
            String msg = BKResources.getLocalizedString(R.string.msg_store_020, "이미 구매한 항목입니다.");
            // restorePurchases runs only after the alert is dismissed.
            alertMessageWithHandler(msg, new RunBlock() {
                @Override
                public void run(Object param) {
                    restorePurchases();
                }
            });
        }

        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();

        mItemToOpen = null;
        mEpisodeToOpen = null;

        mPurchasingProduct = false;
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList,
                                            StorePoints points, final ArrayList<PaymentInvoice> invoices) {

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});

                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList,
                                                           StorePoints points, int error) {

        if (error == 401) {
            presentCloudView();
        }

        // Unlike the single-product case, error 493 with null points does nothing here.
        if (error == 493) {
            if (points != null) {
                purchaseProductForPoints(points);
            }
        }

        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();

        mPurchasingProduct = false;
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, final ArrayList<PaymentInvoice> invoices) {

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                mCompletingPurchases = false;
            }
        });
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {
        // Do nothing
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, final ArrayList<PaymentInvoice> invoices) {

        // Device repair takes precedence over a plain restore; if neither flag is set, the
        // restored invoices are ignored.
        if (mRepairingDevice) {

            unfreeze();

            // Only ProductInvoice entries repair items, and products the store no longer knows are
            // skipped.
            for (PaymentInvoice invoice : invoices) {
                if (invoice instanceof ProductInvoice) {
                    StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                    if (product != null) {
                        mBooksStorage.repairItemsForProduct(product);
                    }
                }
            }

            removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {

            // The overlay is shown again only if one is already up, which replaces its message; a
            // restore started without an overlay stays silent until the completion message.
            if (mIsFreezing) {
                String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(msg);
            }

            didReceiveInvoicesWithHandler(invoices, new RunBlock() {
                @Override
                public void run(Object param) {

                    boolean ignoreReloading = (boolean) param;
                    String msg = BKResources.getLocalizedString(R.string.msg_store_003, "구매 복원이 완료되었습니다.");
                    showMessage(msg);

                    if (!ignoreReloading) {
                        reloadMyBooksView();
                        reloadPurchasesView();
                    }
                    updateCatalogView();
                    mSuggestHelper.didRestoreProductsWithInvoices(invoices);

                    unfreeze();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                        put("invoices", invoices);
                    }});

                    mRestoringPurchases = false;
                }
            });
        }
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

        if (mRepairingDevice) {
            removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {

            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();

            mRestoringPurchases = false;
        }
    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
        updateCatalogView();
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, final StoreEvent event, final ArrayList<PaymentInvoice> invoices) {

        String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(msg);

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                String msg = event.getSuccessMessage();
                // A success message is shown even in quiet mode; quiet mode only suppresses the
                // default text.
                if (msg != null || !event.isQuietMode()) {
                    if (msg == null) {
                        msg = BKResources.getLocalizedString(R.string.msg_store_007, "이벤트 참여가 완료되었습니다.");
                    }
                    // The suggest helper is told about the event only when the alert is dismissed,
                    // so a quiet event without a success message never reaches it.
                    alertMessageWithHandler(msg, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            mSuggestHelper.didSubmitEventWithInvoices(event, invoices);
                        }
                    });
                }

                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
            }
        });
    }

  //============================================================================
  // MainStore.StoreObserver
  //============================================================================

  @Override public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {
    // A 409 uses the event's done message rather than its fail message. It falls back to the
    // localized text when the event has none.
    if (error == 409) {
      String message = event.getDoneMessage();
      if (message == null)
        message = BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
      alertMessageWithError(message, error);
    }
    else if (error == 406) {
      // A 406 always shows the fixed localized text without the error code, whatever the event
      // carries.
      String message = BKResources.getLocalizedString(R.string.msg_store_010, "이벤트 기간이 아니거나 마감된 이벤트입니다.");
      alertMessage(message);
    }
    else {
      String message = event.getFailMessage();
      if (message == null)
        message = BKResources.getLocalizedString(R.string.msg_store_009, "이벤트 참여 중 오류가 발생했습니다.");
      alertMessageWithError(message, error);
    }
    // Every branch releases the freeze and drops the pending action and script, so nothing
    // scheduled for a successful submit runs after a failure.
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidRegisterCoupon(MainStore store,
                                               StoreCoupon coupon,
                                               final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    // The freeze stays up until the invoice handler finishes. It is released only inside the
    // handler below.
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        // The handler's param must be a non-null Boolean. A null would throw on unboxing before
        // the freeze is released.
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_011, "쿠폰이 등록되었습니다.");
        showMessage(message);

        // When the invoice handling reports that reloading can be skipped, the library and
        // purchase views are left as they are. The catalog is still updated either way.
        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didRegisterCouponWithInvoices(invoices);

        // Unfreeze comes before the done action and script, so these run with the UI already
        // released.
        unfreeze();
        performActionWhenDoneWithResult(null);
        // The script receives the same invoice list that was passed to the handler, under the key
        // "invoices". The action receives null.
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidFailToRegisterCouponWithError(MainStore store,
                                                              StoreCoupon coupon,
                                                              int error) {
    // A 450 shows the fixed localized text without the error code. Other codes are shown alongside
    // the message.
    if (error == 450) {
      String message = BKResources.getLocalizedString(R.string.msg_store_013, "이미 쿠폰을 등록하셨습니다.");
      alertMessage(message);
    }
    else {
      String message = BKResources.getLocalizedString(R.string.msg_store_012, "쿠폰 등록에 실패했습니다.");
      alertMessageWithError(message, error);
    }
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidExchangeCoupon(MainStore store,
                                               StoreCoupon coupon,
                                               final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_014, "쿠폰이 교환되었습니다.");
        showMessage(message);

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didExchangeCouponWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidFailToExchangeCouponWithError(MainStore store,
                                                              StoreCoupon coupon,
                                                              int error) {
    // A 450 and every other code both show a message without the error code here, unlike the
    // coupon registration failure.
    if (error == 450) {
      String message = BKResources.getLocalizedString(R.string.msg_store_016, "이미 쿠폰을 교환하셨습니다.");
      alertMessage(message);
    }
    else {
      String message = BKResources.getLocalizedString(R.string.msg_store_015, "쿠폰 교환에 실패했습니다.");
      alertMessage(message);
    }
    // Same cleanup as the other failures: release the freeze, then cancel whatever was scheduled
    // to run on success.
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidReceiveRewardForAd(MainStore store,
                                                   StoreAd ad,
                                                   final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_017, "리워드가 지급되었습니다.");
        showMessage(message);

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didReceiveRewardForAdWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  /**
   * Every reward failure code gets the same message, with the code attached.
   */
  @Override public void storeDidFailToReceiveRewardForAdWithError(MainStore store,
                                                                  StoreAd ad,
                                                                  int error) {
    String message = BKResources.getLocalizedString(R.string.msg_store_018, "리워드 지급에 실패했습니다.");
    alertMessageWithError(message, error);

    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  /**
   * Points consumption failure does nothing here. It neither unfreezes nor cancels the scheduled
   * action or script.
   */
  @Override public void storeDidFailToConsumePointsWithError(MainStore store,
                                                             StorePoints points,
                                                             int error) {
  }

  /**
   * A single membership inquiry only refreshes the catalog. The full list goes through
   * didUpdateMemberships instead.
   */
  @Override public void storeDidInquireMembershipForIdentifier(MainStore store,
                                                               String productIdentifier,
                                                               MembershipInvoice invoice) {
    updateCatalogView();
  }

  @Override public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store,
                                                                              String productIdentifier,
                                                                              int error) {
  }

  @Override public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    didUpdateMemberships();
  }

  @Override public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {
  }

  /**
   * A single points inquiry only refreshes the catalog. The full list goes through didUpdatePoints
   * instead.
   */
  @Override public void storeDidInquirePointsForIdentifier(MainStore store,
                                                           String productIdentifier,
                                                           PointsInvoice invoice) {
    updateCatalogView();
  }

  @Override public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store,
                                                                          String productIdentifier,
                                                                          int error) {
  }

  @Override public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    didUpdatePoints();
  }

  @Override public void storeDidFailToInquirePointsWithError(MainStore store, int error) {
  }

  @Override public void storeDidInquireAdult(MainStore store, boolean adult) {
  }

  @Override public void storeDidFailToInquireAdultWithError(MainStore store, int error) {
  }

  @Override public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, final ArrayList<PaymentInvoice> invoices) {
    // The processing message is shown only if a freeze is already in effect. The handler below
    // unfreezes in both cases.
    if (mIsFreezing) {
      String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
      freezeWithMessage(message);
    }

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        // Same completion order as the coupon and reward paths, reported to the suggest helper as
        // a purchase.
        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidProcessInvoiceWithInvoices(MainStore store,
                                                           PaymentInvoice invoice,
                                                           final ArrayList<PaymentInvoice> invoices) {
    // Same as token processing: the message is re-shown only when a freeze is already active.
    if (mIsFreezing) {
      String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
      freezeWithMessage(message);
    }

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  /**
   * Successful fetches do nothing in this base class. Only their failures are handled, to report
   * the error and release the freeze.
   */
  @Override public void storeDidReceiveProductForIdentifier(MainStore store,
                                                            StoreProduct product,
                                                            String identifier) {
  }

  @Override public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store,
                                                                           String identifier,
                                                                           int error) {
    // The alert is raised only for a query in progress, and only once, since the flag is cleared
    // right after.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      // A -1001 swaps the generic failure text for the network message. The code is still attached
      // to the alert.
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    // Unfreeze runs even when no query was in progress, so a freeze from another source is
    // released by any fetch failure.
    unfreeze();
  }

  @Override public void storeDidReceiveProductListForIdentifiers(MainStore store,
                                                                 ArrayList<StoreProduct> productList,
                                                                 ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store,
                                                                                ArrayList<String> identifiers,
                                                                                int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
  }

  @Override public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
  }

  @Override public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemListForProductIdentifier(MainStore store,
                                                                    ArrayList<StoreItem> itemList,
                                                                    String productIdentifier) {
  }

  @Override public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store,
                                                                                   String productIdentifier,
                                                                                   int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {
  }

  @Override public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveMembershipListForIdentifiers(MainStore store,
                                                                    ArrayList<StoreMembership> membershipList,
                                                                    ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store,
                                                                                   ArrayList<String> identifiers,
                                                                                   int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == BaseKit.NetworkError)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

    // MainStore.StoreObserver
    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints storePoints, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        // Without a query in flight the failure is silent, because background requests fail
        // through this same path.
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            // Only -1001 selects the network message. Every other code gets the generic message,
            // and the raw code is passed along with either one.
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            // Cleared so that later failures from the same batch do not stack more alerts.
            mQueryingData = false;
        }
        // Runs whether or not an alert was shown, so the UI is released even when a failure
        // arrives after the flag was cleared.
        unfreeze();
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> members) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> members, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long length) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long length) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filename) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String name) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String name, int errorCode) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> results) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int errorCode) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {
        // A logged-in user has the repair forwarded to the cloud. Otherwise the user is prompted
        // at once to restore purchases.
        if (mMainCloud.isLoggedIn()) {
            mMainCloud.repairDeviceWithOldIdentifier(oldIdentifier);
        } else {
            // Prompt number 1001 is also used by cloudDidRepairDevice, so whatever handles that
            // number serves both paths.
            this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_device_001, "구매 복원을 진행합니다."),
                    null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
        }
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int errorCode) {
        // Only the flag is reset. No message is shown for a failed repair.
        mRepairingDevice = false;
    }

    // MainCloud.CloudObserver
    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channelIdentifier, HashMap<String, Object> profile) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channelIdentifier, CloudSession session) {
        // The session is handed to the store before the three inquiries are started.
        mMainStore.setSession(session);
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mMainStore.inquireAdult();
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channelIdentifier, HashMap<String, Object> profile) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {
        
    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
        // Purchase, subscription, points and adult state go first, then the local book storages,
        // then the cached lists. None of them may be null here.
        mMainStore.removeAllPurchaseInfos();
        mMainStore.removeAllSubscriptionInfos();
        mMainStore.removeAllPointsInfos();
        mMainStore.resetAdult();

        mBookcaseStorage.resetItems();
        mRecentBooks.resetItems();
        mReadingNotes.resetItems();
        mBooksStorage.resetItems();
        
        mLastSubscriptionList.clear();
        mMembershipProducts.clear();

        mLastItemList.clear();

        // The session is dropped only after everything tied to it has been reset.
        mMainStore.setSession(null);

        // Reloads last, so the catalog shows the cleared state.
        reloadCatalogView();
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
        
    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        
    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
        
    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        
    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String status) {
        // Both spellings are accepted and case is ignored. A null status throws here.
        if (status.equalsIgnoreCase("unregistered") || status.equalsIgnoreCase("unregister")) {
            String msg = BKResources.getLocalizedString(R.string.msg_cloud_016, "다른 기기 또는 PC에서 등록 해제되었습니다.");
            this.alertMessage(msg);
            // An unregistered device forces a logout.
            mMainCloud.logout();
        } else {
            // Follow-up fetches happen only for an inquiry this controller flagged. A plain status
            // check just clears the flag.
            if (mInquiringDevice) {
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
            mInquiringDevice = false;
        }
    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        mInquiringDevice = false;
    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {
        // After a repair, the device is checked again and every local item is repaired in the
        // cloud before the restore prompt appears.
        mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
        mBooksStorage.repairAllItemsInCloud();
        // Same prompt and number as the logged-out branch of storeDidRepairDeviceForOldIdentifier.
        this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                BKResources.getLocalizedString(R.string.msg_device_001, "구매 복원을 진행합니다."),
                null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int errorCode) {
        // Mirrors storeDidFailToRepairDeviceForOldIdentifierWithError. Only the flag is reset.
        mRepairingDevice = false;
    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {
        // Unboxing each value means a null entry throws. An empty map shows nothing.
        for (int errorCode : errors.values()) {
            // Only 403 is reported, and other per-item codes are ignored. The break means three
            // items failing with 403 still give a single alert.
            if (errorCode == 403) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_017,
                        "일부 구매한 도서가 이미 다른 사용자에게 등록되어 있습니다.");
                this.alertMessageWithError(message, errorCode);
                break;
            }
        }
    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int errorCode) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String updatedSince) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String updatedSince, int errorCode) {

    }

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
                if ( error == BaseKit.NetworkError ) {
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
                if (errcode == BaseKit.NetworkError)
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
                if (errcode == BaseKit.NetworkError)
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
