package net.jalsavo.storebase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

    protected ArrayList<StoreContainerView> mContainerStack;

    protected StoreCatalog mCatalog;
    protected String mSubcatalog;
    protected DisplayUnit mCategory;
    protected HashMap<String,String> mVariablesForSubView;

    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusActionPrompt mActionPrompt;
    protected StoreObjectView mActionOwner;
    protected StoreBaseView mScriptOwner;
    protected String mFormWhenDone;
    protected HashMap<String,Object> mParamsWhenDone;
    protected String mActionWhenDone;
    protected String mScriptWhenDone;
    protected PapyrusActionParams mParamsForSubmitting;
    protected RunBlock mHandlerForDisplayUnit;
    protected RunBlock mHandlerForReview;

    protected BKAudioPlayer mBgmPlayer;
    protected boolean mPlayingBGM;

    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;

    protected boolean mDownloadingCatalog;
    protected boolean mSubmittingToCloud;
    protected boolean mSubmittingToURL;
    protected Timer mExpiryTimer;

    protected Size mDetailViewSize;
    protected Timer mDateTimer;

    protected boolean mFlipsDetailView;

    protected boolean mNeedsReloading;
    protected boolean mPresentingGuidePopup;
    protected boolean mContainerMode;


    public StoreViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    protected String getXmlName() {
        return BaseKit.isTablet()
                ? "storeview_controller_tablet" : "storeview_controller_phone";
    }

    protected void initController() {
        super.initController();

        mContainerStack = new ArrayList<StoreContainerView>();

        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);

        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);

        mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);

        // The default catalog must be non-null before viewDidLoad, which reads its default layout.
        mCatalog = this.getDefaultCatalog();
        mSubcatalog = this.getDefaultSubcatalog();
    }

    protected void viewDidLoad() {
        super.viewDidLoad();

        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        // In container mode, the catalog view is told to avoid updating itself.
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);

        // Detail view size is captured once from the detail container's bounds at load time.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        // Only tablets flip the detail view; on rotation, detail views are laid out again only
        // when this is set.
        mFlipsDetailView = BaseKit.isTablet();

        this.prepareCatalogView();

        this.trackScreenForStoreView(mCatalogView);
    }

    public void viewWillAppear() {
        super.viewWillAppear();

        this.getMainStore().addObserver(this);
        this.getMainCloud().addObserver(this);

        this.getBooksStorage().setDelegate(this);
        this.getFileStorage().setDelegate(this);

        this.updateCatalogView();
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
        this.startExpiryTimer();
        this.startDateTimer();

        // Only a paused player is resumed. BGM that was stopped through togglePlayingBGM stays
        // off.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }

        // A pending reload from setNeedsReloading is applied on the next appearance by replaying
        // rotation for the current orientation; rotateToOrientation clears the flag afterwards.
        if(mNeedsReloading){
            Log.e(getClass().getName(),"mNeedsReloading is false");

            Log.e(getClass().getName(),"rotateToOrientation is called");
            rotateToOrientation(getOrientation());
        }
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();

        // Delegates are cleared only while they still point here, so a controller that took them
        // over in the meantime keeps them.
        if (this.getBooksStorage().getDelegate() == this) {
            this.getBooksStorage().setDelegate(null);
        }

        if (this.getFileStorage().getDelegate() == this) {
            this.getFileStorage().setDelegate(null);
        }

        this.getMainStore().removeObserver(this);
        this.getMainCloud().removeObserver(this);

        this.suspendObjectsOnCurrentView();
        this.stopExpiryTimer();
        this.stopDateTimer();

        // Pausing only while playing lets viewWillAppear tell a paused track from a stopped one.
        if (mBgmPlayer.isPlaying()) {
            mBgmPlayer.pause();
        }
    }

    public void didEnterForeground() {
        super.didEnterForeground();

        // Objects on the current view resume and suspend with the app's foreground and background
        // state.
        this.resumeObjectsOnCurrentView();
    }

    public void didEnterBackground() {
        super.didEnterBackground();

        this.suspendObjectsOnCurrentView();
    }

    public int getSupportedOrientations() {
        // Bit mask built from SubViewOrientationMask values.
        int supportedOrientations = 0;
        ArrayList<String> orientations = this.getMainViewController().getOrientationForSubView(this.getSubView());
        if (orientations != null) {
            if (orientations.contains("portrait")) {
                supportedOrientations |= SubViewOrientationMaskPortrait;
            }
            if (orientations.contains("landscape")) {
                supportedOrientations |= SubViewOrientationMaskLandscape;
            }
        }
        // Zero means the sub view listed no orientations, or none that were recognised. In that
        // case the default is all orientations, with landscape removed on phones. For example,
        // ["portrait"] gives the portrait mask only, while an empty list on a phone gives all
        // orientations except landscape.
        if (supportedOrientations == 0) {
            supportedOrientations = SubViewOrientationMaskAll;
            if (BaseKit.isPhone()) {
                supportedOrientations &= ~SubViewOrientationMaskLandscape;
            }
        }
        return supportedOrientations;
    }

    public void rotateToOrientation(SubViewOrientation toOrientation) {
        super.rotateToOrientation(toOrientation);

        // After rotation the popup is re-anchored to whatever view now hosts its action owner in
        // the topmost content view. The owner is replaced by that host's owner. If no host is
        // found, the popup is dismissed so it doesn't stay attached to a stale view.
        if (mPopupView != null && mActionOwner != null) {
            StoreBaseView topmostView = this.getTopmostContentView();
            StoreBaseView hostView = topmostView.getHostViewForObjectView(mActionOwner);
            if (hostView != null) {
                mPopupView.setHostView(hostView);
                mActionOwner = hostView.getOwner();
            } else {
                this.dismissPopupView();
            }
        }

        if (mFlipsDetailView) {
            this.layoutDetailViews();
        }
        this.reloadCatalogView();
        // The flag is cleared only after the catalog has been reloaded.
        mNeedsReloading = false;
    }

    protected StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("Default");
    }

    protected String getDefaultSubcatalog() {
        // Null means no subcatalog is selected.
        return null;
    }

    public boolean isLoginRequired() {
        return mCatalog.isLoginRequired();
    }

    public ArrayList<String> getReqiredMemberships() {
        return null;
    }

    public void setSubView(String subView) {
        super.setSubView(subView);

        StoreCatalog catalog = this.getMainViewController().getCatalogForSubView(subView);
        String subcatalog = this.getMainViewController().getSubcatalogForSubView(subView);

        // The catalog and subcatalog are replaced only when the sub view names a catalog. The
        // restore calls that follow may still override them with the recently saved selection.
        if (catalog != null) {
            mCatalog = catalog;
            mSubcatalog = subcatalog;
        }
        mVariablesForSubView = getTemplateVariablesForSubView(subView);

        this.restoreRecentCatalog();
        this.restoreRecentSubcatalog();
        this.restoreRecentCategory();
        this.restoreRecentLayout();

        this.prepareCatalogView();
        this.startPlayingBGM();

        // The catalog view may not exist yet at this point, so tracking is skipped until it does.
        if (mCatalogView != null) {
            this.trackScreenForStoreView(mCatalogView);
        }
    }

    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;

        // The catalog change is bracketed by didDisappear and didAppear so views on the old
        // content are suspended before the switch and the new content is started after it.
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();

        this.dismissPresentedViews();
        // All three recent values are saved together, including the cleared ones, so the restored
        // catalog, subcatalog and category always come from the same selection.
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    public void setSubcatalog(String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();

        this.dismissPresentedViews();
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        mCatalog = catalog;
        mSubcatalog = subcatalog;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();

        this.dismissPresentedViews();
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    public void setCategory(DisplayUnit category) {
        // Choosing a category without a subcatalog drops any previous subcatalog.
        mSubcatalog = null;
        mCategory = category;

        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog);
        mCatalogView.didAppear();

        this.dismissPresentedViews();
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    public void setCategory(DisplayUnit category, String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = category;

        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog, subcatalog);
        mCatalogView.didAppear();

        this.dismissPresentedViews();
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    public void setLayout(String layout) {
        mCatalogView.setLayout(layout);
        this.reloadCatalogView();
        this.saveRecentLayout();
    }

    public void setCatalogView(StoreCatalogBaseView catalogView) {
        mCatalogView = catalogView;
    }

    public StoreCatalogBaseView getCatalogView() {
        return mCatalogView;
    }

    /**
     * Marks the store view to be reloaded the next time it appears.
     */
    public void setNeedsReloading() {
        mNeedsReloading = true;
    }

    /**
     * Detail views reload before their container, and the base catalog view reloads last after its
     * details and any popup. The update and reload methods below use the same order.
     */
    public void reloadCatalogView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.reloadData();
            }
            containerView.reloadData();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadData();
        }
        if (mPopupView != null) {
            mPopupView.reloadData();
        }
        mCatalogView.reloadData();
    }

    /**
     * After every view refreshes its status and subviews, the date, media and time views are
     * refreshed too.
     */
    public void updateCatalogView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateStatus();
                detailView.updateSubviews();
            }
            containerView.updateStatus();
            containerView.updateSubviews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateStatus();
            detailView.updateSubviews();
        }
        if (mPopupView != null) {
            mPopupView.updateStatus();
            mPopupView.updateSubviews();
        }
        mCatalogView.updateStatus();
        mCatalogView.updateSubviews();

        this.updateDateLabels();
        this.updateMediaViews();
        this.updateTimeViews();
    }

    public void resetCatalogView() {
        this.dismissPresentedViews();
        mVariablesForSubView = getTemplateVariablesForSubView(this.getSubView());
        // Re-applies the catalog view's own current selection, choosing the setter by which of
        // category and subcatalog are set. Template variables are re-read first so the rebuilt
        // content picks them up.
        if (mCatalogView.getCategory() != null) {
            if (mCatalogView.getSubcatalog() != null) {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
                mCatalogView.didAppear();
            } else {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog());
                mCatalogView.didAppear();
            }
        } else if (mCatalogView.getSubcatalog() != null) {
            mCatalogView.didDisappear();
            mCatalogView.setCatalog(mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
            mCatalogView.didAppear();
        } else {
            mCatalogView.didDisappear();
            mCatalogView.setCatalog(mCatalogView.getCatalog());
            mCatalogView.didAppear();
        }
    }

    public void reloadMyBooksView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.reloadMyBooksView();
            }
            containerView.reloadMyBooksView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadMyBooksView();
        }
        if (mPopupView != null) {
            mPopupView.reloadMyBooksView();
        }
        mCatalogView.reloadMyBooksView();
    }

    public void reloadReadingsView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.reloadReadingsView();
            }
            containerView.reloadReadingsView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadReadingsView();
        }
        if (mPopupView != null) {
            mPopupView.reloadReadingsView();
        }
        mCatalogView.reloadReadingsView();
    }

    public void reloadPurchasesView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.reloadPurchasesView();
            }
            containerView.reloadPurchasesView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadPurchasesView();
        }
        if (mPopupView != null) {
            mPopupView.reloadPurchasesView();
        }
        mCatalogView.reloadPurchasesView();
    }

    public void disappearSubviews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.didDisappear();
            }
            containerView.didDisappear();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.didDisappear();
        }
        if (mPopupView != null) {
            mPopupView.didDisappear();
        }
        mCatalogView.didDisappear();
    }

    public void dismissPresentedViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
            if (containerView.getDimView() != null) {
                containerView.getDimView().removeFromSuperview();
            }
            containerView.removeFromSuperview();
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }
        if (mPopupView != null) {
            // A popup whose display unit has "snooze" set survives this reset; any other popup is
            // dismissed with the rest of the presented views.
            if (!BKHashMap.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze")) {
                this.dismissPopupView();
            }
        }
        // The stack is cleared only after every container and its detail views have been torn
        // down, so no container is skipped while iterating.
        mContainerStack.clear();
        if (mCatalogView.getDimView() != null) {
            mCatalogView.getDimView().removeFromSuperview();
        }
        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();

        // A negative x means the controller's view was left shifted. It is moved back to x = 0,
        // keeping its y and size.
        if (BKView.getFrame(this.getView()).x < 0) {
            BKView.setFrame(this.getView(),
                    new Rect(0, BKView.getFrame(this.getView()).y,
                            BKView.getBounds(this.getView()).width,
                            BKView.getBounds(this.getView()).height));
        }

        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    public void showDisplayUnitWithAction(DisplayUnit displayUnit, String action) {
        // The action must be non-null. Values other than "page", "popup" and "detail" are ignored.
        if (action.equals("page")) {
            this.presentPageViewForDisplayUnit(displayUnit, mCatalog);
        } else if (action.equals("popup")) {
            this.presentPopupViewForDisplayUnit(displayUnit, mCatalog);
        } else if (action.equals("detail")) {
            StoreContainerView containerView = this.getTopmostContainerView();
            // If the topmost container already shows a detail view, the new one is pushed on top;
            // otherwise a fresh detail presentation is started.
            if (containerView.getDetailStack().size() > 0) {
                this.pushDetailViewForDisplayUnit(displayUnit, mCatalog);
            } else {
                this.presentDetailViewForDisplayUnit(displayUnit, mCatalog, null);
            }
        }
    }

    public void togglePlayingBGM() {
        if (!mPlayingBGM) {
            // The on/off choice is stored per catalog through the main store, and the view is
            // refreshed afterwards so BGM controls show the new state.
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            getMainStore().setBgmDisabled(false, mCatalog);
            mPlayingBGM = true;
        } else {
            mBgmPlayer.stop();
            getMainStore().setBgmDisabled(true, mCatalog);
            mPlayingBGM = false;
        }
        this.updateCatalogView();
    }

    public void presentCatalogViewForCatalog(StoreCatalog catalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());

        // The new catalog view starts one root-width to the right, just off screen. It is then
        // animated to x = 0 so it slides in over the current view.
        catalogView.setFrame(new Rect(BKView.getBounds(this.getRootView()).width, 0,
                BKView.getBounds(this.getRootView()).width, BKView.getBounds(this.getRootView()).height));
        catalogView.setDelegate(this);
        // The presented catalog inherits the base catalog view's current layout.
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        this.getRootView().addView(catalogView);
        // Pushing onto the container stack makes this view the topmost container for later
        // reloads, updates and dismissal.
        mContainerStack.add(catalogView);

        catalogView.setCatalog(catalog);
        catalogView.didAppear();

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(
                        0,
                        0,
                        BKView.getBounds(getRootView()).width,
                        BKView.getBounds(getRootView()).height));
            }
        });

        this.trackScreenForStoreView(catalogView);
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    public void presentCatalogViewForCatalog(StoreCatalog catalog, String subcatalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());

        catalogView.setFrame(new Rect(BKView.getBounds(this.getRootView()).width, 0,
                BKView.getBounds(this.getRootView()).width, BKView.getBounds(this.getRootView()).height));
        catalogView.setDelegate(this);
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        this.getRootView().addView(catalogView);
        mContainerStack.add(catalogView);

        catalogView.setCatalog(catalog, subcatalog);
        catalogView.didAppear();

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(
                        0,
                        0,
                        BKView.getBounds(getRootView()).width,
                        BKView.getBounds(getRootView()).height));
            }
        });

        this.trackScreenForStoreView(catalogView);
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

}
