package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller that owns the sub-view and popup controllers and fans store, cloud, ad and
 * purchase events out to them. It tracks at most one popup view at a time, in mPopupView.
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
        PapyrusMarksView.Delegate {

    protected MainStore        mMainStore;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected HashMap<String, SubViewController> mSubViewControllers;

    protected BKView mPopupView;
    protected ArrayList<SubViewController>  mPopupControllers;
    protected boolean mIgnoreUpdatingCatalogView;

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

    // endregion

}
