package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

@SuppressWarnings("unchecked")
public class MainViewBaseController extends BKMainViewController
implements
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

    // Subview management

    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected UserSuggestHelper mSuggestHelper;
    protected ArrayList<SubViewController> mPopupControllers;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected BKJobQueue mJobQueue;
    protected MyBooksStorage mBooksStorage;
    protected MainCloud mMainCloud;
    protected boolean mRepairingDevice;

    protected SubViewController.SubViewOrientation mSubViewOrientation;
    protected String mCurrentSubView;
    protected SubViewThrobberView mThrobberView;
    protected boolean mViewAppearsFirstTime;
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
            BKView.setAutoresizingMask(subViewController.getView(), 18);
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

    // Purchase management

    protected MainStore mMainStore;
    protected boolean mPurchasingProduct;
    protected boolean mRestoringPurchases;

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

    // Event management

    protected StoreEvent mEventToPrompt;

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

}
