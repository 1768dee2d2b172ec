package net.jalsavo.storebase;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMailAgent;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusWebViewController;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller that owns a stack of popup sub-views (mPopupControllers), an optional sidebar,
 * and full-screen controllers launched by intent. Popups and the sidebar are added as child views;
 * book, article, app and web views replace whatever is currently presented.
 */
public class MainViewBaseController extends BKMainViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
                   ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver,
                   VungleStore.VungleStoreObserver,
                   MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate,
                   JalsavoIabHelper.Delegate,
                   PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
                   PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected AppSettings mAppSettings;
    protected MainCloud mMainCloud;
    protected MainStore mMainStore;
    protected PackageStorage mPackageStorage;
    protected MyBooksStorage mBooksStorage;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected BKJobQueue mJobQueue;
    /**
     * Stack of open popups; the last element is topmost. presentPopupViewController pushes and
     * dismissPopupViewController pops, so callers must pair them.
     */
    protected ArrayList<SubViewController> mPopupControllers;
    protected SubViewController.SubViewOrientation mSubViewOrientation;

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
        BKView.setAutoresizingMask(sidebarController.getView(), 18);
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
}
