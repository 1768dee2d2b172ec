/*
 * Runs a store screen built from catalogs. A root catalog view can have catalog or page containers
 * pushed above it, each container keeps its own stack of detail views, and at most one popup sits
 * on top. Actions from store views, scripts, prompt buttons and queued jobs all go through
 * didFireAction. It checks routing, login, adult and network conditions, then dispatches by action
 * name to handlers that present, dismiss, submit, edit or play. Replies from the store, cloud,
 * book storage, file storage and audio players come back through observer and delegate callbacks,
 * which unfreeze the screen, run scheduled follow-ups and refresh the views. viewWillAppear
 * attaches these observers and starts the timers and background music, and viewDidDisappear
 * detaches and stops them.
 */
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
import android.graphics.Color;
import android.view.View;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKResources;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.TimerUtils;
import android.net.Uri;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import java.util.Date;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.DateFormatter;
import android.view.ViewGroup;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalogV1;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import org.liquidplayer.javascript.JSValue;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.sbml.Point;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;

/**
 * One controller per store subview. It acts as delegate for its store views, the storages and the
 * audio objects, and as observer of the main store and cloud. Most of the many observer methods
 * below have empty bodies; only those that touch catalog updates, URL or cloud submissions,
 * reviews, cloud user data, downloads and purchases do any work.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

    /**
     * Catalog and page containers presented above mCatalogView, oldest first. The last entry is
     * the topmost container; when the list is empty, getTopmostContainerView returns mCatalogView
     * instead.
     */
    protected ArrayList<StoreContainerView> mContainerStack;

    /**
     * Catalog shown by the root view. getCatalogForParams resolves identifiers that have no app ID
     * against this catalog's app, and needsToPresentForTarget compares against it to choose
     * between presenting a new view and replacing content in place.
     */
    protected StoreCatalog mCatalog;
    /**
     * Subcatalog name within mCatalog, or null for the whole catalog. While it is set, category
     * lookups in getCategoryForIdentifier go through the subcatalog variant.
     */
    protected String mSubcatalog;
    /**
     * Category shown by the root view, or null when it shows a catalog or subcatalog. setCategory
     * without a subcatalog clears mSubcatalog, so the two are not independent.
     */
    protected DisplayUnit mCategory;
    /**
     * Template variables built from the string values of this subview's display unit in the
     * "MainApp" catalog, each under a "subview." prefix; getTemplateVariablesForStoreView merges
     * them into what store views receive.
     */
    protected HashMap<String,String> mVariablesForSubView;

    /**
     * Root catalog view, set through setCatalogView; it is dereferenced without checks in most
     * methods, so it must be in place before viewDidLoad runs.
     */
    protected StoreCatalogBaseView mCatalogView;
    /**
     * The single popup over everything else, or null. getTopmostStoreView prefers it over any
     * container or detail view.
     */
    protected StorePopupBaseView mPopupView;
    /**
     * Dispatcher of the most recent didFireAction call. Present methods use its view to find the
     * host view for new pages, popups and details, and the when-done logic uses it when firing
     * follow-up actions.
     */
    protected PapyrusActionDispatcher mActionDispatcher;
    /**
     * Prompt waiting for a button press; didClickButtonAtIndex reads it under the SIMPLE_ACTION
     * tag and then clears it.
     */
    protected PapyrusActionPrompt mActionPrompt;
    /**
     * Owner of the popup's host view. rotateToOrientation uses it to find the popup's host again
     * in the re-laid-out content.
     */
    protected StoreObjectView mActionOwner;
    /**
     * Store view that should run the scheduled script, captured when it is scheduled because the
     * topmost view may have changed by the time the result arrives.
     */
    protected StoreBaseView mScriptOwner;
    /**
     * Form identifier to validate and read before the scheduled script runs; null means no form
     * data is gathered.
     */
    protected String mFormWhenDone;
    /**
     * Extra parameters for the scheduled action. performActionWhenDoneWithResult copies them and
     * merges the asynchronous result over the copy.
     */
    protected HashMap<String,Object> mParamsWhenDone;
    /**
     * Action to fire once an asynchronous operation completes; null when nothing is scheduled.
     */
    protected String mActionWhenDone;
    /**
     * Script to run once an asynchronous operation completes; null when nothing is scheduled.
     */
    protected String mScriptWhenDone;
    /**
     * Parameters of a pending URL submission. storeDidSubmitDataToURL passes them with the server
     * result so the result is stored under the same container keys.
     */
    protected PapyrusActionParams mParamsForSubmitting;
    /**
     * Continuation for a pending cloud user-data query, consumed and cleared by the user-data
     * callbacks. A newer query replaces an older pending one.
     */
    protected RunBlock mHandlerForDisplayUnit;
    /**
     * Continuation for a pending cloud review query, consumed and cleared by the review callbacks.
     */
    protected RunBlock mHandlerForReview;

    /**
     * Background music player, kept separate from mAudioPlayer so action-driven audio does not
     * interrupt the catalog's music.
     */
    protected BKAudioPlayer mBgmPlayer;
    /**
     * Whether background music is on for this controller; store views read it through
     * isPlayingBGMForStoreView.
     */
    protected boolean mPlayingBGM;

    /**
     * Player for "play", "pause" and "stop" actions with audio media.
     */
    protected BKAudioPlayer mAudioPlayer;
    /**
     * Recorder for "record" actions with audio media; pause and stop fall back to it when the
     * player does not match.
     */
    protected BKAudioRecorder mAudioRecorder;

    /**
     * True while a catalog download started by didFireAction is pending. The download handler
     * clears it after re-dispatching the action.
     */
    protected boolean mDownloadingCatalog;
    /**
     * Marks a form submission to the cloud as started here, so the cloud user-data save callbacks
     * act only for this controller's own submissions.
     */
    protected boolean mSubmittingToCloud;
    /**
     * Marks a URL submission as started here, so the store's submit callbacks ignore submissions
     * made by others.
     */
    protected boolean mSubmittingToURL;
    /**
     * Repeating timer that refreshes expiry labels; it exists only between viewWillAppear and
     * viewDidDisappear.
     */
    protected Timer mExpiryTimer;

    /**
     * Design size of the root detail container, captured at load. getDetailViewFrame centers
     * floating detail views at this size.
     */
    protected Size mDetailViewSize;
    /**
     * Repeating timer that refreshes date, media and time views while the screen is visible.
     */
    protected Timer mDateTimer;

    /**
     * True on tablets. Detail views then float centered over a dimmed backdrop and fade in,
     * instead of sliding in full screen.
     */
    protected boolean mFlipsDetailView;

    /**
     * Set by setNeedsReloading. viewWillAppear then calls rotateToOrientation, which reloads
     * everything and resets the flag.
     */
    protected boolean mNeedsReloading;
    /**
     * True while the popup came from a guide request; dismissing such a popup stores a snooze mark
     * on its display unit.
     */
    protected boolean mPresentingGuidePopup;
    /**
     * Passed to the root catalog view's avoidsUpdating flag, so a controller hosted as a container
     * can hold off the view's own updates.
     */
    protected boolean mContainerMode;


    public StoreViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    /**
     * Picks the layout resource by device class, tablet or phone.
     */
    protected String getXmlName() {
        return BaseKit.isTablet()
                ? "storeview_controller_tablet" : "storeview_controller_phone";
    }

    /**
     * Creates the audio objects with this controller as their delegate, then sets the default
     * catalog and subcatalog. setSubView may replace both later with the subview mapping and saved
     * preferences.
     */
    protected void initController() {
        super.initController();

        mContainerStack = new ArrayList<StoreContainerView>();

        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);

        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);

        mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);

        mCatalog = this.getDefaultCatalog();
        mSubcatalog = this.getDefaultSubcatalog();
    }

    protected void viewDidLoad() {
        super.viewDidLoad();

        // The catalog's default layout is applied before prepareCatalogView loads any content, so
        // the first load already uses it. restoreRecentLayout can replace it later.
        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);

        // The detail container's size is read before anything has been presented, so it is the
        // size from the layout resource. Later floating frames reuse it on every rotation.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        mFlipsDetailView = BaseKit.isTablet();

        // Loads the content chosen by mCatalog, mSubcatalog and mCategory without triggering the
        // view's own updates; see prepareCatalogView.
        this.prepareCatalogView();

        this.trackScreenForStoreView(mCatalogView);
    }

    /**
     * Registers as store and cloud observer and takes over as storage delegate, then brings the
     * topmost content up to date and starts the timers. viewDidDisappear undoes each step.
     */
    public void viewWillAppear() {
        super.viewWillAppear();

        this.getMainStore().addObserver(this);
        this.getMainCloud().addObserver(this);

        // The storages hold a single delegate, so whichever store controller appeared last
        // receives the download callbacks.
        this.getBooksStorage().setDelegate(this);
        this.getFileStorage().setDelegate(this);

        // The status refresh runs before scheduled reloads and resume, so objects resumed on the
        // current view already show the latest status.
        this.updateCatalogView();
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
        this.startExpiryTimer();
        this.startDateTimer();

        // Resumes music that viewDidDisappear paused. Music switched off by togglePlayingBGM is
        // stopped rather than paused, so it is not restarted here.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }

        // A reload requested while the screen was hidden is carried out by rotating to the current
        // orientation. That relayouts the detail views, reloads the whole view tree and clears
        // mNeedsReloading.
        if(mNeedsReloading){
            Log.e(getClass().getName(),"mNeedsReloading is false");

            Log.e(getClass().getName(),"rotateToOrientation is called");
            rotateToOrientation(getOrientation());
        }
    }

    /**
     * Releases the storage delegate slots only if this controller still holds them. Another
     * controller may already have claimed them in its own viewWillAppear, and clearing them then
     * would cut that controller off.
     */
    public void viewDidDisappear() {
        super.viewDidDisappear();

        if (this.getBooksStorage().getDelegate() == this) {
            this.getBooksStorage().setDelegate(null);
        }

        if (this.getFileStorage().getDelegate() == this) {
            this.getFileStorage().setDelegate(null);
        }

        this.getMainStore().removeObserver(this);
        this.getMainCloud().removeObserver(this);

        // Suspension and the timers go through the topmost store view only. stopExpiryTimer and
        // stopDateTimer expect the timers started in viewWillAppear.
        this.suspendObjectsOnCurrentView();
        this.stopExpiryTimer();
        this.stopDateTimer();

        // Music is paused rather than stopped so viewWillAppear can resume it from the same
        // position.
        if (mBgmPlayer.isPlaying()) {
            mBgmPlayer.pause();
        }
    }

    /**
     * Only the topmost store view is resumed. Views beneath it stay suspended until they become
     * topmost again through a dismiss.
     */
    public void didEnterForeground() {
        super.didEnterForeground();

        this.resumeObjectsOnCurrentView();
    }

    /**
     * Suspends only the topmost store view, matching what didEnterForeground resumes.
     */
    public void didEnterBackground() {
        super.didEnterBackground();

        this.suspendObjectsOnCurrentView();
    }

    /**
     * Builds an orientation mask from the names the main controller lists for this subview. For
     * example, ["portrait"] gives the portrait mask only, and ["portrait", "landscape"] gives
     * both. If the list is null or has neither name, all orientations are allowed, with landscape
     * removed on phones.
     */
    public int getSupportedOrientations() {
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
        if (supportedOrientations == 0) {
            supportedOrientations = SubViewOrientationMaskAll;
            if (BaseKit.isPhone()) {
                supportedOrientations &= ~SubViewOrientationMaskLandscape;
            }
        }
        return supportedOrientations;
    }

    /**
     * After the base rotation, moves the popup to its host view in the new layout, recenters
     * floating detail views and reloads the whole view tree.
     */
    public void rotateToOrientation(SubViewOrientation toOrientation) {
        super.rotateToOrientation(toOrientation);

        // A popup tied to an owner view is re-anchored. The topmost content view is searched for
        // the host of mActionOwner, and the popup follows it and takes its owner. If no host is
        // found, the popup is dismissed rather than left pointing at a view that is gone.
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

        // Only floating (tablet) detail containers depend on root bounds for their position;
        // sliding ones are sized by their own animations.
        if (mFlipsDetailView) {
            this.layoutDetailViews();
        }
        this.reloadCatalogView();
        // Clearing the flag here also covers the reload that viewWillAppear requests through this
        // method.
        mNeedsReloading = false;
    }

    /**
     * Base default catalog, looked up by the fixed identifier "Default"; subclasses can override
     * it to start elsewhere.
     */
    protected StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("Default");
    }

    /**
     * No subcatalog by default, so the whole default catalog is shown.
     */
    protected String getDefaultSubcatalog() {
        return null;
    }

    /**
     * Login need follows the current catalog, which setSubView or setCatalog may have changed.
     */
    public boolean isLoginRequired() {
        return mCatalog.isLoginRequired();
    }

    /**
     * No memberships are required by this base controller.
     */
    public ArrayList<String> getReqiredMemberships() {
        return null;
    }

    /**
     * Switches this controller to another subview. The main controller's mapping gives the catalog
     * and subcatalog, and saved preferences from earlier visits to that subview then override
     * them.
     */
    public void setSubView(String subView) {
        super.setSubView(subView);

        StoreCatalog catalog = this.getMainViewController().getCatalogForSubView(subView);
        String subcatalog = this.getMainViewController().getSubcatalogForSubView(subView);

        // A subview with no catalog mapping keeps the current catalog and subcatalog.
        if (catalog != null) {
            mCatalog = catalog;
            mSubcatalog = subcatalog;
        }
        mVariablesForSubView = getTemplateVariablesForSubView(subView);

        // The restore order matters. The subcatalog, category and layout keys contain the catalog
        // identifier, so the catalog is restored first. The category is resolved through
        // getCategoryForIdentifier, which depends on mSubcatalog, so it comes after the
        // subcatalog.
        this.restoreRecentCatalog();
        this.restoreRecentSubcatalog();
        this.restoreRecentCategory();
        this.restoreRecentLayout();

        // Loads the restored state into the root view, then starts music if the store allows it
        // for the catalog.
        this.prepareCatalogView();
        this.startPlayingBGM();

        // Screen tracking is skipped if the root view is not attached yet.
        if (mCatalogView != null) {
            this.trackScreenForStoreView(mCatalogView);
        }
    }

    /**
     * Switches the root view to a whole catalog and drops any subcatalog and category. The
     * didDisappear and didAppear calls bracket the content change, so the view's objects are
     * paused and restarted around it.
     */
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();

        // Anything presented over the old content belongs to it, so it is torn down before the
        // choice is saved.
        this.dismissPresentedViews();
        // All three recents are saved together. The null subcatalog and category remove their
        // stored keys, so a later restore does not bring back stale choices for this catalog.
        this.saveRecentCatalog();
        this.saveRecentSubcatalog();
        this.saveRecentCategory();
        this.trackScreenForStoreView(mCatalogView);
    }

    /**
     * Shows a subcatalog of the current catalog and clears the category. mCatalog itself is kept.
     */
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

    /**
     * Switches catalog and subcatalog in one step with a single disappear and appear cycle, and
     * clears the category.
     */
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

    /**
     * Shows a category of the current catalog. This clears mSubcatalog, so its saved key is
     * removed as well.
     */
    public void setCategory(DisplayUnit category) {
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

    /**
     * Shows a category inside a subcatalog, keeping both in the fields and in the saved
     * preferences.
     */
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

    /**
     * Reload is needed because layout changes how the whole tree is built, not just the root; the
     * layout is saved under this subview and catalog.
     */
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
     * Defers the reload to the next viewWillAppear; see mNeedsReloading.
     */
    public void setNeedsReloading() {
        mNeedsReloading = true;
    }

    /**
     * Reloads every live store view. The pushed containers go first, each after its own details,
     * then the root's details, the popup, and the root catalog view last.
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
     * Refreshes status and subviews across the same tree and in the same order as
     * reloadCatalogView, then the date, media and time views. It runs after downloads, playback
     * changes and music toggles.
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

    /**
     * Rebuilds the root view from the catalog, subcatalog and category it currently shows, not
     * from the controller fields. Template variables are recomputed first, so the rebuilt content
     * picks up changed subview data.
     */
    public void resetCatalogView() {
        this.dismissPresentedViews();
        mVariablesForSubView = getTemplateVariablesForSubView(this.getSubView());
        // The same four cases as prepareCatalogView: category with or without a subcatalog, then
        // subcatalog only, then the plain catalog.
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

    /**
     * Notifies every live store view that book data changed, in the tree order used by
     * reloadCatalogView.
     */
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

    /**
     * Same fan-out for reading data, used after a review is saved.
     */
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

    /**
     * Same fan-out for purchase data.
     */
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

    /**
     * Sends didDisappear to every store view without removing any, leaving teardown to the caller.
     */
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

    /**
     * Tears down everything above the root content: pushed containers with their details, the
     * root's details and the dim views. The popup goes too, unless its display unit is marked with
     * "snooze". Afterwards the remaining topmost view is resumed and refreshed.
     */
    public void dismissPresentedViews() {
        for (StoreContainerView containerView : mContainerStack) {
            // Each detail is told it disappeared before it is removed from the hierarchy and
            // released, so it can stop its objects while still attached.
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
            if (containerView.getDimView() != null) {
                containerView.getDimView().removeFromSuperview();
            }
            containerView.didDisappear();
            containerView.removeFromSuperview();
            containerView.release();
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }
        if (mPopupView != null) {
            // A popup whose display unit data carries "snooze" stays open across catalog changes.
            if (!BKHashMap.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze")) {
                this.dismissPopupView();
            }
        }
        // The container list is cleared only after the loops, since the loops read it.
        mContainerStack.clear();
        if (mCatalogView.getDimView() != null) {
            mCatalogView.getDimView().removeFromSuperview();
        }
        // The root detail container is detached and its stack emptied, but the root catalog view
        // itself stays.
        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();

        // If the root view was left shifted off screen to the left, it is moved back to x 0 with
        // its y and size kept. For example, a frame at x -320 becomes x 0.
        if (BKView.getFrame(this.getView()).x < 0) {
            BKView.setFrame(this.getView(),
                    new Rect(0, BKView.getFrame(this.getView()).y,
                            BKView.getBounds(this.getView()).width,
                            BKView.getBounds(this.getView()).height));
        }

        // With the stacks gone, the current view is the root catalog view, or the surviving
        // snoozed popup. These four calls bring it back into use.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }

    /**
     * Entry point for showing a display unit with "page", "popup" or "detail". Any other action
     * string does nothing. A detail is pushed onto the topmost container's stack if it already has
     * one, otherwise a new stack is presented; all of these use mCatalog.
     */
    public void showDisplayUnitWithAction(DisplayUnit displayUnit, String action) {
        if (action.equals("page")) {
            this.presentPageViewForDisplayUnit(displayUnit, mCatalog);
        } else if (action.equals("popup")) {
            this.presentPopupViewForDisplayUnit(displayUnit, mCatalog);
        } else if (action.equals("detail")) {
            StoreContainerView containerView = this.getTopmostContainerView();
            if (containerView.getDetailStack().size() > 0) {
                this.pushDetailViewForDisplayUnit(displayUnit, mCatalog);
            } else {
                this.presentDetailViewForDisplayUnit(displayUnit, mCatalog, null);
            }
        }
    }

    /**
     * Flips music on or off and records the choice for the catalog in the main store, so
     * shouldPlayBGMForCatalog reflects it later. The catalog view refresh lets views that read
     * isPlayingBGMForStoreView redraw.
     */
    public void togglePlayingBGM() {
        if (!mPlayingBGM) {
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

    /**
     * Pushes a new catalog view as a container. It starts one root width to the right and slides
     * to x 0 over 300 ms. It copies the root layout and is in popup mode, so "catalog-back"
     * dismisses it rather than the whole screen.
     */
    public void presentCatalogViewForCatalog(StoreCatalog catalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());

        catalogView.setFrame(new Rect(BKView.getBounds(this.getRootView()).width, 0,
                BKView.getBounds(this.getRootView()).width, BKView.getBounds(this.getRootView()).height));
        catalogView.setDelegate(this);
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        this.getRootView().addView(catalogView);
        // Pushed before the content is set, so from here on it counts as the topmost container for
        // the points, scroll and tracking calls below.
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

    /**
     * Same as the catalog-only variant, except the pushed view opens the given subcatalog.
     */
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


    /**
     * Same slide-in as the catalog variant, but the pushed view opens a category of the catalog.
     */
    public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit.loadFromXmlForClass(getClassForCatalogView());
        catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
        catalogView.setDelegate(this);
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        getRootView().addView(catalogView);
        mContainerStack.add(catalogView);
        catalogView.setCategory(category, catalog);
        catalogView.didAppear();

        // Animation
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
            }
        });

        trackScreenForStoreView(catalogView);
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Category variant that also opens a subcatalog.
     */
    public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog, String subcatalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit.loadFromXmlForClass(getClassForCatalogView());
        catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
        catalogView.setDelegate(this);
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        getRootView().addView(catalogView);
        mContainerStack.add(catalogView);
        catalogView.setCategory(category, catalog, subcatalog);
        catalogView.didAppear();

        // Animation
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
            }
        });

        trackScreenForStoreView(catalogView);
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Slides the last pushed container back out to the right. The screen refresh below needs the
     * stack without it, so the entry is removed at once while teardown waits for the animation to
     * finish. The last entry is assumed to be a catalog view.
     */
    public void dismissCatalogView() {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BKArrayList.getLastObject(mContainerStack);
        final float x = BKView.getBounds(getRootView()).width;
        final float y = 0.0f;
        final float w = BKView.getBounds(getRootView()).width;
        final float h = BKView.getBounds(getRootView()).height;

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(x, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                catalogView.didDisappear();
                catalogView.removeFromSuperview();
                catalogView.release();
            }
        });
        // Popping before the refresh calls lets them work on the container that is now exposed.
        BKArrayList.removeLastObject(mContainerStack);

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Presents a display unit as a full-screen page container. extendDisplayUnit fills in the unit
     * and then runs the block, which adds the page, pushes it and slides it in from the right over
     * 300 ms. If the block ran synchronously, the page already has a catalog and no freeze
     * happens.
     */
    public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StorePageBaseView pageView = (StorePageBaseView) BaseKit.loadFromXmlForClass(getClassForPageView());
        // The host view is the store view containing the dispatcher's view, or null when there is
        // no dispatcher; unlike popups, there is no fallback to the topmost content view.
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        pageView.setLayout(mCatalogView.getLayout());
        pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                pageView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                // The view that is topmost now is suspended before the page is pushed; after the
                // push, the page itself would be topmost.
                suspendObjectsOnCurrentView();
                getRootView().addView(pageView);
                mContainerStack.add(pageView);
                pageView.setDisplayUnit(displayUnit, catalog);
                pageView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        pageView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                    }
                });

                trackScreenForStoreView(pageView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                // Ends the freeze placed below when the page was still waiting for its data.
                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (pageView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    /**
     * Slides the last pushed container, assumed to be a page, out to the right. While the status
     * bar is visible it also shifts up and grows by the bar height. With a 24-pixel bar, the end
     * frame has y -24 and height plus 24.
     */
    public void dismissPageView() {
        final StorePageBaseView pageView = (StorePageBaseView) BKArrayList.getLastObject(mContainerStack);
        final boolean statusBarVisible = !isStatusBarHidden();
        final float uStatusBarHeight = BaseKit.getStatusBarHeight();

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                pageView.setFrame(new Rect(BKView.getBounds(getRootView()).width, (statusBarVisible ? -uStatusBarHeight : 0), BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height + (statusBarVisible ? uStatusBarHeight : 0)));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                pageView.didDisappear();
                pageView.removeFromSuperview();
                pageView.release();
            }
        });
        // Popped before the animation ends, so the refresh calls below see the container
        // underneath.
        BKArrayList.removeLastObject(mContainerStack);

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Presents a popup over everything. The host view comes from the dispatcher, or falls back to
     * the topmost content view, and the host's owner is kept in mActionOwner for rotation. The
     * popup fills the root and fades in over 300 ms once extendDisplayUnit has run the block.
     */
    public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StorePopupBaseView popupView = (StorePopupBaseView) BaseKit.loadFromXmlForClass(getClassForPopupView());
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());
        mActionOwner = (hostView != null ? hostView.getOwner() : null);
        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                popupView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                popupView.setAlpha(0.0f);
                getRootView().addView(popupView);
                // A popup that is already showing is replaced. It gets didDisappear at once, fades
                // out, and is removed and released when the fade completes.
                if (mPopupView != null) {
                    final StorePopupBaseView lastPopupView = mPopupView;
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            lastPopupView.setAlpha(0.0f);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            lastPopupView.removeFromSuperview();
                            lastPopupView.release();
                        }
                    });
                    lastPopupView.didDisappear();
                }
                // Runs before mPopupView is reassigned, so the view suspended is the old popup, or
                // the content beneath when there was none.
                suspendObjectsOnCurrentView();
                mPopupView = popupView;
                popupView.setDisplayUnit(displayUnit, catalog);
                popupView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        popupView.setAlpha(1.0f);
                    }
                });

                trackScreenForStoreView(popupView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (popupView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    /**
     * Fades out the current popup and releases it when the fade completes. The fields are reset
     * right away, so the view beneath becomes topmost and is resumed immediately.
     */
    public void dismissPopupView() {
        final StorePopupBaseView popupView = mPopupView;

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                popupView.setAlpha(0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                popupView.didDisappear();
                popupView.removeFromSuperview();
                popupView.release();
            }
        });

        // 가이드 팝업인 경우 display unit에 snooze 표시 후 showcase에 다시 저장
        if (mPresentingGuidePopup) {
            // A dismissed guide popup gets "snooze" set to "yes" in its data and is written back
            // into the showcase named by its owner. The guide-request handler and
            // dismissPresentedViews read the same "snooze" key.
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        }

        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Opens a new detail stack on the topmost container. Tablets (mFlipsDetailView) get a centered
     * panel over a dim backdrop; phones get a full-screen panel that slides in from the right. The
     * screen is frozen while extendDisplayUnit has not yet run the block.
     */
    public void presentDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final View coverView) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                final StoreContainerView containerView = getTopmostContainerView();
                // Tablet path. A dim view covering the root holds the detail container at
                // getDetailViewFrame and starts transparent with touches off, so nothing can be
                // hit mid-animation. The container starts fully transparent.
                if (mFlipsDetailView) {
                    containerView.getDimView().setFrame(BKView.getBounds(getRootView()));
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    containerView.getDimView().setUserInteractionEnabled(false);
                    getRootView().addView(containerView.getDimView());
                    containerView.getDetailContainer().setFrame(getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0.0f);
                } else {
                    // Phone path. The detail container sits one root width to the right, directly
                    // on the root view.
                    containerView.getDetailContainer().setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                    getRootView().addView(containerView.getDetailContainer());
                }
                // The detail fills its container. On tablets its back button is hidden because
                // tapping the dim area closes the panel.
                detailView.setFrame(containerView.getDetailContainer().getBounds());
                detailView.setBackButtonHidden(BaseKit.isTablet());
                suspendObjectsOnCurrentView();
                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                // Animation
                if (mFlipsDetailView) {
                    // The panel fades in while the backdrop darkens to black at alpha 179 of 255.
                    // When the fade completes, the dim view starts taking touches with this
                    // controller as responder, so touchesEnded can dismiss on a tap outside the
                    // panel.
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            containerView.getDetailContainer().setAlpha(1.0f);
                            containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            containerView.getDimView().setUserInteractionEnabled(true);
                            containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                } else {
                    // Slides the container from its off-screen start to x 0 across the full root
                    // bounds.
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            containerView.getDetailContainer().setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                        }
                    });
                }

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (detailView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    /**
     * Closes the whole detail stack of the topmost container. The stack is copied first because
     * the completion block runs after the live list has been cleared below. Tablets fade the panel
     * and backdrop; phones slide the container out to the right.
     */
    public void dismissDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<StoreDetailBaseView>(containerView.getDetailStack());

        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    containerView.getDetailContainer().setAlpha(0.0f);
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                    containerView.getDimView().removeFromSuperview();
                }
            });
        } else {
            final boolean statusBarVisible = !isStatusBarHidden();
            final float uStatusBarHeight = BaseKit.getStatusBarHeight();

            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    // Slides out to the right by the container's own width, shifting up by the
                    // status bar height while the bar is visible.
                    containerView.getDetailContainer().setFrame(new Rect(containerView.getDetailContainer().getBounds().width, (statusBarVisible ? -uStatusBarHeight : 0.0f), containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    for (StoreDetailBaseView detailView : detailStack) {
                        detailView.didDisappear();
                    }
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                }
            });
        }
        // Cleared before the animation ends, so the refresh below already treats the container
        // itself as topmost content.
        containerView.getDetailStack().clear();

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Adds a detail on top of an existing detail stack. It starts one container width to the right
     * inside the same detail container and slides to x 0 over 300 ms once extendDisplayUnit has
     * run the block.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                final StoreContainerView containerView = getTopmostContainerView();
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                // Suspends the current top detail before the new one is added to the stack.
                suspendObjectsOnCurrentView();
                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        detailView.setFrame(new Rect(0.0f, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                    }
                });

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (detailView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    /**
     * Slides the top detail of the topmost container out to the right and releases it when the
     * slide ends. Callers only use this when the stack holds more than one detail; for the last
     * one they call dismissDetailView.
     */
    public void popDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BKArrayList.getLastObject(containerView.getDetailStack());

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
        });
        // Removed at once, so the refresh below sees the detail underneath as topmost.
        BKArrayList.removeLastObject(containerView.getDetailStack());

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }


    /**
     * Class loaded through BaseKit.loadFromXmlForClass for pushed catalog views; subclasses return
     * their own view classes from these four factories.
     */
    public Class getClassForCatalogView() {
        return StoreCatalogBaseView.class;
    }

    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }

    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }

    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }

    /**
     * The last pushed container, or the root catalog view when none is pushed.
     */
    public StoreContainerView getTopmostContainerView() {
        return (mContainerStack.size() > 0) ? BKArrayList.getLastObject(mContainerStack) : mCatalogView;
    }

    /**
     * Falls back to the root catalog view when the topmost container is a page.
     */
    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreContainerView container = getTopmostContainerView();
        if (container instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView) container;
        }
        return mCatalogView;
    }

    /**
     * The top detail of the topmost container if its stack is non-empty, else the container
     * itself. Popups are not considered.
     */
    public StoreBaseView getTopmostContentView() {
        StoreContainerView container = getTopmostContainerView();
        if (container.getDetailStack().size() > 0) {
            return BKArrayList.getLastObject(container.getDetailStack());
        }
        return container;
    }

    /**
     * The view that "current view" operations target: the popup if one is showing, else the
     * topmost content view.
     */
    public StoreBaseView getTopmostStoreView() {
        return (mPopupView != null) ? mPopupView : getTopmostContentView();
    }

    /**
     * Stores the flag and passes it straight to the root view, so the view stops or resumes its
     * own updates right away.
     */
    public void setContainerMode(boolean containerMode) {
        mContainerMode = containerMode;
        mCatalogView.setAvoidsUpdating(mContainerMode);
    }

    public boolean isContainerMode() {
        return mContainerMode;
    }

    /**
     * Writes a display unit back into the mCatalog slot named by its owner, choosing the container
     * by its type. Types other than showcase, collection, panes and banner are ignored.
     */
    public void saveDisplayUnit(DisplayUnit displayUnit) {
        if (displayUnit.getType().equals("showcase")) {
            mCatalog.setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("collection")) {
            mCatalog.setDisplayUnitInCollectionOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("panes")) {
            mCatalog.setDisplayUnitInPanesOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("banner")) {
            mCatalog.setDisplayUnitInBannerOfName(displayUnit, displayUnit.getOwner());
        }
    }

    /**
     * Records a follow-up action only when the params name one. Otherwise any earlier scheduled
     * action stays in place.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String actionWhenDone = params.valueForProperty("action-when-done");

        if (actionWhenDone != null) {
            HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = actionWhenDone;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    /**
     * Drops the follow-up action, used when the asynchronous operation it waited for failed.
     */
    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    /**
     * Fires the scheduled action once, merging the result over a copy of the scheduled params; the
     * result wins on duplicate keys. For example, params {a:1} with result {a:2, b:3} fire with
     * {a:2, b:3}.
     */
    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (mActionWhenDone != null) {
            HashMap<String, Object> params = new HashMap<String, Object>(mParamsWhenDone);
            if (result != null) {
                params.putAll(result);
            }
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            final String actionWhenDone = mActionWhenDone;
            // A 10 ms delay lets the current call finish before the action runs. The fields are
            // cleared below before the block executes, so a nested schedule made by the action is
            // not wiped.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDone, mActionDispatcher, actionParams);
                    // The merged params may ask to close the popup after the action has run.
                    if (actionParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });

            // Post action and post script come from the same merged params. The post action is
            // also delayed 10 ms, and the post script is queued with addOperation.
            performPostActionForParams(actionParams, mActionDispatcher);
            performPostScriptForParams(actionParams);

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    /**
     * Records a follow-up script with an optional form, and captures the dispatcher's store view
     * now. By completion time the topmost view may be something else.
     */
    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String scriptWhenDone = params.valueForProperty("script-when-done");

        if (scriptWhenDone != null) {
            String formWhenDone = params.valueForProperty("form-when-done");
            mScriptWhenDone = scriptWhenDone;
            mFormWhenDone = formWhenDone;
            mScriptOwner = (mActionDispatcher != null)
                    ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        }
    }

    /**
     * Drops the scheduled script and its form and owner, used on failure.
     */
    public void cancelScheduledScriptWhenDone() {
        mScriptWhenDone = null;
        mFormWhenDone = null;
        mScriptOwner = null;
    }

    /**
     * Runs the scheduled script once on its owner view, or on the topmost view when no owner was
     * captured. A form, if named, must validate first; its data is copied and the result merged
     * over it. The state is cleared even when validation fails, so the script then never runs.
     */
    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (mScriptWhenDone != null) {
            final String scriptWhenDone = mScriptWhenDone;

            if (mFormWhenDone == null || ((mScriptOwner != null) ? mScriptOwner : getTopmostStoreView())
                    .validateFormDataForIdentifier(mFormWhenDone)) {
                final StoreBaseView view = (mScriptOwner != null) ? mScriptOwner : getTopmostStoreView();
                HashMap<String, Object> formData = (mFormWhenDone != null)
                        ? view.getFormDataForIdentifier(mFormWhenDone) : null;
                final HashMap<String, Object> params = (formData != null)
                        ? new HashMap<String, Object>(formData) : new HashMap<String, Object>();
                if (result != null) {
                    params.putAll(result);
                }

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        view.performScript(scriptWhenDone, params);
                    }
                };
                // Queued with addOperation instead of called directly, so the script runs through
                // the controller's operation queue.
                addOperation(operation);
            }

            mScriptWhenDone = null;
            mFormWhenDone = null;
            mScriptOwner = null;
        }
    }

    /**
     * Fires "post-action" with a fresh params object built from "post-params", after a 10 ms
     * delay. The "close-popup" check reads the outer params, not the post params.
     */
    public void performPostActionForParams(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        String postAction = params.valueForProperty("post-action");

        if (postAction != null) {
            HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, postParams);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    /**
     * Queues "post-script" on the topmost store view, with data from "post-form" if one is named
     * and valid. When post-action is "script", nothing is queued here, and the post action's own
     * "script" branch reads its own params instead.
     */
    public void performPostScriptForParams(PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");

        if (postScript != null && !"script".equals(postAction)) {
            final StoreBaseView view = getTopmostStoreView();
            String postForm = params.valueForProperty("post-form");
            if (postForm == null || view.validateFormDataForIdentifier(postForm)) {
                HashMap<String, Object> formData = (postForm != null)
                        ? view.getFormDataForIdentifier(postForm) : null;

                final String script = postScript;
                final HashMap<String, Object> params_ = formData;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        view.performScript(script, params_);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Only the topmost container processes views scheduled for reload; containers below keep their
     * schedules until exposed again.
     */
    public void reloadScheduledViewsOnCurrentView() {
        StoreContainerView container = getTopmostContainerView();
        container.reloadScheduledViews();
    }

    public void suspendObjectsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        view.didSuspend();
    }

    public void resumeObjectsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        view.didResume();
    }

    /**
     * Asks the store for a points inquiry only when the topmost store view shows points.
     */
    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        if (view.needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void setScrollsToTopOnCurrentView() {
        StoreBaseView view = getTopmostStoreView();
        setScrollsToTopOnSubview(view);
    }

    /**
     * Loads the content chosen by the controller fields into the root view, turning avoidsUpdating
     * on while the content is set and restoring the earlier value afterwards. The four branches
     * pick a setter by whether a category and a subcatalog are set.
     */
    protected void prepareCatalogView() {
        boolean lastAvoidsUpdating = mCatalogView.avoidsUpdating();
        mCatalogView.setAvoidsUpdating(true);
        if (mCategory != null) {
            if (mSubcatalog != null) {
                mCatalogView.setCategory(mCategory, mCatalog, mSubcatalog);
            } else {
                mCatalogView.setCategory(mCategory, mCatalog);
            }
        } else {
            if (mSubcatalog != null) {
                mCatalogView.setCatalog(mCatalog, mSubcatalog);
            } else {
                mCatalogView.setCatalog(mCatalog);
            }
        }
        mCatalogView.setAvoidsUpdating(lastAvoidsUpdating);
    }

    /**
     * Saves the catalog identifier under "<subview>:RecentCatalog"; for subview "store" that is
     * "store:RecentCatalog". The key is removed first, so a null catalog just deletes it, and
     * apply writes asynchronously.
     */
    protected void saveRecentCatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:RecentCatalog", getSubView());
        editor.remove(key);
        if (mCatalog != null) {
            editor.putString(key, mCatalog.getIdentifier());
        }
        editor.apply();
    }

    /**
     * Loads the saved catalog identifier for this subview and looks it up in the main store; with
     * no saved value, mCatalog stays as it is.
     */
    private void restoreRecentCatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:RecentCatalog", getSubView());
        String identifier = userDefaults.getString(key, null);
        if (identifier != null) {
            mCatalog = getMainStore().getCatalogForIdentifier(identifier);
        }
    }

    /**
     * Per-catalog key "<subview>:<catalog id>:RecentSubcatalog", for example
     * "store:Default:RecentSubcatalog". A null subcatalog removes it.
     */
    protected void saveRecentSubcatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mSubcatalog != null) {
            editor.putString(key, mSubcatalog);
        }
        editor.apply();
    }

    /**
     * A saved subcatalog replaces mSubcatalog; a missing key leaves the current one.
     */
    private void restoreRecentSubcatalog() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
        String subcatalog = userDefaults.getString(key, null);
        if (subcatalog != null) {
            mSubcatalog = subcatalog;
        }
    }

    /**
     * Saves the category identifier under the per-catalog key; a null category removes the key.
     */
    protected void saveRecentCategory() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCategory != null) {
            editor.putString(key, mCategory.getIdentifier());
        }
        editor.apply();
    }

    /**
     * A saved category is resolved through getCategoryForIdentifier, so mSubcatalog must already
     * be restored. An identifier that no longer resolves leaves mCategory unchanged.
     */
    protected void restoreRecentCategory() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        String identifier = userDefaults.getString(key, null);
        if (identifier != null) {
            DisplayUnit category = getCategoryForIdentifier(identifier);
            if (category != null) {
                mCategory = category;
            }
        }
    }

    /**
     * Saves the root view's layout name under the per-catalog key.
     */
    protected void saveRecentLayout() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCatalogView.getLayout() != null) {
            editor.putString(key, mCatalogView.getLayout());
        }
        editor.apply();
    }

    /**
     * Applies a saved layout straight to the root view; the content is loaded later by
     * prepareCatalogView.
     */
    protected void restoreRecentLayout() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        String layout = userDefaults.getString(key, null);
        if (layout != null) {
            mCatalogView.setLayout(layout);
        }
    }

    /**
     * Starts the catalog's music from the beginning over its full length, but only if the store
     * allows it for this catalog. This method never stops music.
     */
    protected void startPlayingBGM() {
        if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mPlayingBGM = true;
        }
    }

    /**
     * Recenters every visible detail container, pushed or root. Hidden containers are skipped and
     * get a frame when presented.
     */
    protected void layoutDetailViews() {
        for (StoreContainerView containerView : mContainerStack) {
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(getDetailViewFrame());
            }
        }
        if (!mCatalogView.getDetailContainer().isHidden()) {
            mCatalogView.getDetailContainer().setFrame(getDetailViewFrame());
        }
    }

    /**
     * Centers a panel of mDetailViewSize in the root and shrinks it by the status bar height when
     * the bar shows. Example: root 1024x768, detail 600x700, visible 20-pixel bar gives x
     * (1024-600)/2 = 212, y (20+(768-700))/2 = 44, width 600 and height 680.
     */
    protected Rect getDetailViewFrame() {
        boolean statusBarVisible = !isStatusBarHidden();
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x = (BKView.getBounds(getRootView()).width - mDetailViewSize.width) / 2;
        float y = ((statusBarVisible ? statusBarHeight : 0)
                + (BKView.getBounds(getRootView()).height - mDetailViewSize.height)) / 2;
        float w = mDetailViewSize.width;
        float h = mDetailViewSize.height - (statusBarVisible ? statusBarHeight : 0);
        return new Rect(x, y, w, h);
    }

    /**
     * True if any live store view shows points, in the tree order of reloadCatalogView. This
     * checks the whole tree, while updatePointsLabelsOnCurrentView checks only the topmost view.
     */
    protected boolean needsInquiringPoints() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (containerView.needsInquiringPoints()) {
                return true;
            }
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }
        if (mPopupView != null && mPopupView.needsInquiringPoints()) {
            return true;
        }
        if (mCatalogView.needsInquiringPoints()) {
            return true;
        }
        return false;
    }

    /**
     * Fans updateExpiryLabels out to every live store view, in the same order as the other
     * refreshes.
     */
    protected void updateExpiryLabels() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateExpiryLabels();
        }
        mCatalogView.updateExpiryLabels();
    }

    /**
     * Refreshes expiry labels every 30 seconds on the main looper. The handler checks the field,
     * so a message delivered after stopExpiryTimer has set it to null does nothing.
     */
    protected void startExpiryTimer() {
        mExpiryTimer = TimerUtils.createScheduledTimer(30000, true, true, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message) {
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }

    /**
     * Expects a timer started by startExpiryTimer. Nulling the field is what makes any late
     * handler message a no-op.
     */
    protected void stopExpiryTimer() {
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    protected void updateDateLabels() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (mPopupView != null) {
            mPopupView.updateDateLabels();
        }
        mCatalogView.updateDateLabels();
    }

    protected void updateMediaViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (mPopupView != null) {
            mPopupView.updateMediaViews();
        }
        mCatalogView.updateMediaViews();
    }

    protected void updateTimeViews() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (mPopupView != null) {
            mPopupView.updateTimeViews();
        }
        mCatalogView.updateTimeViews();
    }

    /**
     * Refreshes date, media and time views every 100 ms while visible, with the same null check as
     * the expiry timer.
     */
    protected void startDateTimer() {
        mDateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }

    /**
     * Cancels the date timer and clears the field, which disarms late handler messages.
     */
    protected void stopDateTimer() {
        mDateTimer.cancel();
        mDateTimer = null;
    }

    protected void handleDateTimer() {
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    /**
     * Looks up a category in mSubcatalog when one is set, else in the whole of mCatalog.
     */
    protected DisplayUnit getCategoryForIdentifier(String identifier) {
        return (mSubcatalog != null)
                ? mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog)
                : mCatalog.getCategoryForIdentifier(identifier);
    }

    /**
     * Turns the string values of this subview's display unit in the "MainApp" catalog into
     * template variables. For data {title:"Books", count:3}, the result is
     * {"subview.title":"Books"}; non-string values are skipped. With no display unit or no data,
     * the result is an empty map.
     */
    protected HashMap<String, String> getTemplateVariablesForSubView(String subView) {
        HashMap<String, String> templateVariables = new HashMap<>();

        // add string values of the sub view's display unit as template variables
        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);
        if (displayUnit != null && displayUnit.getDataDict() != null) {
            for (String key: displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                if (value instanceof String) {
                    String key2 = String.format("subview.%s", key);
                    templateVariables.put(key2, (String) value);
                }
            }
        }

        return templateVariables;
    }

	/**
	 * Central dispatcher for every action. Conditions are checked in a fixed order: hand-off to
	 * another subview, login, adult content, network, then object, owner or group targets. Only
	 * after those does the action name choose a handler. Unknown names go to the main view
	 * controller with mCatalog.
	 */
	protected void didFireAction(final String action, final PapyrusActionDispatcher dispatcher, final PapyrusActionParams params) {
	    
	    // Stored before anything else, so present methods called further down find the host view
	    // through this dispatcher.
	    mActionDispatcher = dispatcher;
	    
		// Actions aimed at another subview are wrapped as a display unit built from all their
		// params and handed to the main view controller.
		if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
			DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
			getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
		}
		else if (loginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
		    // The login prompt uses a localized message with a built-in fallback text.
		    String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "\uB85C\uADF8\uC778 \uD6C4 \uC774\uC6A9\uD560 \uC218 \uC788\uC2B5\uB2C8\uB2E4.");
			promptToLoginWithMessage(message);
		}
		else if (adultOnlyForParams(params) && !getMainStore().isAdult()) {
			getMainViewController().presentAdultView();
		}
		else if (needsNetworkForParams(params) && !BKNetwork.isNetworkReachable()) {
		    String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
		    alertMessage(message);
		}
		else if (isObjectTargetedForParams(params)) {
			PapyrusObjectView objectView = getObjectViewForParams(params);
			if (objectView != null && objectView.destroyed() == false) {
				objectView.performAction(action, params);
			}
		}
		else if (isOwnerTargetedForParams(params)) {
			PapyrusObjectView ownerView = getOwnerViewForParams(params);
			if (ownerView != null && ownerView.destroyed() == false) {
				ownerView.performAction(action, params);
			}
		}
		else if (isGroupTargetedForParams(params)) {
			ArrayList<PapyrusObjectView> objectViews = getObjectViewsForParams(params);
			if (objectViews != null) {
				for (PapyrusObjectView objectView : objectViews) {
					if (objectView.destroyed() == false) {
						objectView.performAction(action, params);
					}
				}
			}
		}
		else if (action.equals("layout")) {
			String layout = params.valueForProperty("layout");
			setLayout(layout);
		}
		else if (action.equals("reload")) {
			String target = params.valueForProperty("target");
			if (target != null && target.equals("catalog")) {
				reloadCatalogView();
			}
			else {
				StoreBaseView storeView = getTopmostStoreView();
				storeView.reloadData();
			}
		}
		else if (action.equals("update")) {
			StoreBaseView storeView = getTopmostStoreView();
			storeView.updateStatus();
		}
		else if (action.equals("catalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog) {
				// 다른 앱의 카탈로그는 카탈로그를 열도록 한다.
				getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
			}
			else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCatalog(catalog, subcatalog);
				}
				else {
					presentCatalogViewForCatalog(catalog);
				}
			}
			else {
				// In place, a subcatalog is opened in the current catalog through setSubcatalog.
				if (subcatalog != null) {
					setSubcatalog(subcatalog);
				}
				else {
					setCatalog(catalog);
				}
			}
		}
		else if (action.equals("subcatalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
				// While a download is pending, this action falls through to the branches below. The
				// handler re-dispatches before clearing the flag, so the nested call reaches them
				// and cannot start a second download for the same catalog.
				if (mDownloadingCatalog == false) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object param) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}
			}
			else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				// "subcatalog" uses the two-argument present and set methods, so a null subcatalog
				// is passed through as is.
				presentCatalogViewForCatalog(catalog, subcatalog);
			}
			else {
				setCatalog(catalog, subcatalog);
			}
		}
		else if (action.equals("catalog-back")) {
			StoreCatalogBaseView catalogView = getTopmostCatalogView();
			if (catalogView.isPopupMode()) {
				dismissCatalogView();
			}
			else {
				dismissPopupViewController();
			}
		}
		else if (action.equals("category")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			DisplayUnit category = getCategoryForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
				if (mDownloadingCatalog == false) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object param) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}
			}
			else if (adultOnlyForDisplayUnit(category, catalog) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCategory(category, catalog, subcatalog);
				}
				else {
					presentCatalogViewForCategory(category, catalog);
				}
			}
			else {
				// In place, a different catalog is switched to first. setCatalog clears the
				// category, and setCategory then sets the requested one.
				if (catalog != mCatalog) {
					setCatalog(catalog);
				}
				if (subcatalog != null) {
					setCategory(category, subcatalog);
				}
				else {
					setCategory(category);
				}
			}
		}
		else if (action.equals("category-back")) {
			StoreContainerView containerView = BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StoreCatalogBaseView) {
				dismissCatalogView();
			}
		}
		else if (action.equals("page")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					// As in "subcatalog" and "category", the pending-download check is part of
					// this condition. While a download is in flight, a foreign catalog falls
					// through to the adult, present and in-place branches. This is also what lets
					// the re-dispatch from the download handler reach them.
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						presentPageViewForDisplayUnit(displayUnit, catalog);
					}
					else {
						// In place, a topmost page container gets the new unit with the same
						// disappear and appear cycle; with no page on top, a new page is presented
						// instead.
						StoreContainerView containerView = getTopmostContainerView();
						if (containerView instanceof StorePageBaseView) {
							final StorePageBaseView pageView = (StorePageBaseView)containerView;
							pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									pageView.didDisappear();
									pageView.setDisplayUnit(displayUnit, catalog);
									pageView.didAppear();
									trackScreenForStoreView(pageView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}									
							});
						}
						else {
							presentPageViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});
		}
		else if (action.equals("page-back")) {
			StoreContainerView containerView = BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StorePageBaseView) {
				dismissPageView();
			}
		}
		else if (action.equals("popup")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						presentPopupViewForDisplayUnit(displayUnit, catalog);
					}
					else {
						StoreBaseView topmostView = getTopmostStoreView();
						if (topmostView instanceof StorePopupBaseView) {
							final StorePopupBaseView popupView = (StorePopupBaseView)topmostView;
							popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									popupView.didDisappear();
									popupView.setDisplayUnit(displayUnit, catalog);
									popupView.didAppear();
									trackScreenForStoreView(popupView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}									
							});
						}
						else {
							presentPopupViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});
		}
		else if (action.equals("popup-close")) {
			if (mPopupView != null) {
				dismissPopupView();
			}
		}
		else if (action.equals("detail")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					View coverView = null;
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						StoreContainerView containerView = getTopmostContainerView();						
						StoreBaseView storeView = dispatcher != null ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
						if (storeView != null)
							coverView = storeView.getDefaultCoverView();
						if (containerView.getDetailStack().size() == 0) {
							presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
						}
						else {
							pushDetailViewForDisplayUnit(displayUnit, catalog);
						}
					}
					else {
						StoreContainerView containerView = getTopmostContainerView();
						StoreBaseView storeView = dispatcher != null ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
						if (storeView != null)
							coverView = storeView.getDefaultCoverView();
						if (containerView.getDetailStack().size() > 0) {
							final StoreDetailBaseView detailView = BKArrayList.getLastObject(containerView.getDetailStack());
							detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									detailView.didDisappear();
									detailView.setDisplayUnit(displayUnit, catalog);
									detailView.didAppear();
								}									
							});
						}
						else {
							presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
						}
					}
				}
			});
		}
		else if (action.equals("detail-back")) {
			StoreContainerView containerView = getTopmostContainerView();
			if (containerView.getDetailStack().size() > 0) {
				if (containerView.getDetailStack().size() > 1) {
					popDetailView();
				}
				else {
					dismissDetailView();
				}
			}
		}
		else if (action.equals("submit")) {
			String formIdentifier = params.valueForProperty("form");
			if (formIdentifier != null) {
				StoreBaseView storeView = getTopmostStoreView();
    			if (storeView.validateFormDataForIdentifier(formIdentifier)) {
    				StoreCatalog catalog = getCatalogForParams(params);
    				HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
    				if (formData != null) {
    					String target = params.valueForProperty("target");
    					if (target != null && target.equals("cloud")) {
    						submitFormDataToCloudWithParams(formData, params);
    						// Dropping first responder dismisses the keyboard before the screen is
    						// frozen or changed.
    						storeView.resignFirstResponder();
    						scheduleActionWhenDoneWithParams(params);
    						scheduleScriptWhenDoneWithParams(params);
    					}
    					else {
    						Uri url = params.URLForProperty("url");
    						if (url != null) {
    							submitFormDataToURLWithParams(formData, url, params);
        						storeView.resignFirstResponder();
        						scheduleActionWhenDoneWithParams(params);
        						scheduleScriptWhenDoneWithParams(params);
    						}
    						else {
    							submitFormDataForCatalogWithParams(formData, catalog, params);
        						storeView.resignFirstResponder();
        						scheduleActionWhenDoneWithParams(params);
        						performActionWhenDoneWithResult(null);
        						scheduleScriptWhenDoneWithParams(params);
        						performScriptWhenDoneWithResult(null);
    						}
    					}
    				}
    			}
			}
		}
		else if (action.equals("categorize")) {
			StoreCatalog catalog = getCatalogForParams(params);
			ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
			if (categoriesToAdd != null) {
				if (params.boolValueForProperty("toggle", false) && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
		            removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
		            scheduleActionWhenDoneWithParams(params);
		            performActionWhenDoneWithResult(null);
		            scheduleScriptWhenDoneWithParams(params);
		            performScriptWhenDoneWithResult(null);
		            return;
				}
		        // Tags need an entry to attach to, so one is created from the form when the named
		        // display unit does not exist yet.
		        if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
					String formIdentifier = params.valueForProperty("form");
		            if (formIdentifier != null) {
		            	StoreBaseView storeView = getTopmostStoreView();
		            	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		            	if (formData != null)
		                	submitFormDataForCatalogWithParams(formData, catalog, params);	            	
		            }
		        }
		        addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
			}
			ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
			if (categoriesToRemove != null) {
				removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
			}
            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
		}
		else if (action.equals("remove")) {
			StoreCatalog catalog = getCatalogForParams(params);
            if (params.hasValueForProperties(BKArrayList.getArrayWithObjects(new String[]{"collection", "showcase", "panes", "banner"}))) {
            	// 항목 삭제
            	removeDisplayUnitsForCatalogWithParams(catalog, params);
	            scheduleActionWhenDoneWithParams(params);
	            performActionWhenDoneWithResult(null);
	            scheduleScriptWhenDoneWithParams(params);
	            performScriptWhenDoneWithResult(null);
            }
            else {
            	getMainViewController().performActionWithParams(action, params, catalog);
            }
		}
		else if (action.equals("review")) {
			String formIdentifier = params.valueForProperty("form");
			if (formIdentifier != null) {
				StoreBaseView storeView = getTopmostStoreView();
    			if (storeView.validateFormDataForIdentifier(formIdentifier)) {
    				HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
    				String identifier = params.valueForProperty("item");
    				if (formData != null && identifier != null) {
    					MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(identifier);
    					PapyrusReview review = getReviewFromFormData(formData);
    					booksItem.setReview(review);
						storeView.resignFirstResponder();
						CloudItem cloudItem = getMainCloud().getItemForIdentifier(identifier);
						if (cloudItem != null) {
							String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
							freezeWithMessage(message);
							getMainCloud().saveReviewForItem(review, cloudItem);
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
						}
						else {
							reloadReadingsView();
							scheduleActionWhenDoneWithParams(params);
							performActionWhenDoneWithResult(null);
							scheduleScriptWhenDoneWithParams(params);
							performScriptWhenDoneWithResult(null);
						}
    				}
    			}
			}
		}
		else if (action.equals("play")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				playAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				playVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("record")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				recordAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				recordVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("pause")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				pauseAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				pauseVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("stop")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				stopAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				stopVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("save")) {
			String media = params.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(params);
				scheduleActionWhenDoneWithParams(params);
				scheduleScriptWhenDoneWithParams(params);
			}
		}
		else if (action.equals("copy")) {
			String media = params.valueForProperty("media", "text");
			if (media.equals("text")) {
				copyTextWithParams(params);
			}
		}
		else if (action.equals("share")) {
			// Share is ignored here.
		}
		else if (action.equals("bgm")) {
			togglePlayingBGM();
		}
		else if (action.equals("toggle")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null && objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.toggleState();
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView != null && objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.toggleState();
						}
					}
				}
			}
		}
		else if (action.equals("clear")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.clear();
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.clear();
						}
					}
				}
			}
		}
		else if (action.equals("property")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				HashMap<String, Object> properties = params.paramsForProperty("properties");
				if (objectView != null) {
						objectView.setProperties(properties);
					}
				}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					HashMap<String, Object> properties = params.paramsForProperty("properties");
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setProperties(properties);
					}
				}
			}
		}
		else if (action.equals("show")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					if (params.boolValueForProperty("toggle", false) && objectView.isHidden() == false)
						objectView.setHidden(true);
					else
						objectView.setHidden(false);
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (params.boolValueForProperty("toggle", false) && objectView.isHidden() == false)
							objectView.setHidden(true);
						else
							objectView.setHidden(false);
					}
				}
			}
		}
		else if (action.equals("hide")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.setHidden(true);
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setHidden(true);
					}
				}
			}
		}
		else if (action.equals("reset")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.resetStateParams();
				}
			}
			else {
				String group = params.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.resetStateParams();
					}
				}
			}			
		}
		else if (action.equals("answer")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				boolean rightAnswer = true;
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.setAnswerVisible(true);
					if (control.isWrongAnswer()) {
						rightAnswer = false;
					}
				}
				if (rightAnswer) {
					String message = params.valueForProperty("message-when-right");
					if (message != null)
						alertMessage(message);
				}
				else {
					String message = params.valueForProperty("message-when-wrong");
					if (message != null)
						alertMessage(message);
				}
			}
			else {
				String group = params.valueForProperty("group");
				if (group != null) {
					boolean rightAnswer = true;
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.setAnswerVisible(true);
							if (control.isWrongAnswer()) {
								rightAnswer = false;
							}
						}
					}
					if (rightAnswer) {
						String message = params.valueForProperty("message-when-right");
						if (message != null)
							alertMessage(message);
					}
					else {
						String message = params.valueForProperty("message-when-wrong");
						if (message != null)
							alertMessage(message);
					}					
				}
			}
		}
		else if (action.equals("script")) {
			final String script = params.valueForProperty("script");
			if (script != null) {
				final StoreBaseView topmostView = getTopmostStoreView();
				String formIdentifier = params.valueForProperty("form");
				if (formIdentifier == null || topmostView.validateFormDataForIdentifier(formIdentifier)) {
					final HashMap formData = formIdentifier != null ? topmostView.getFormDataForIdentifier(formIdentifier) : null;
					Runnable operation = new Runnable() {
						@Override
						public void run() {
							topmostView.performScript(script, formData);
						}	
					};
					addOperation(operation);
				}
			}
		}
		else if (action.equals("snooze")) {
			String target = params.valueForProperty("target");
			if (target != null && target.equals("autorun")) {
				getMainStore().snoozeAutorunForCatalog(mCatalog);
			}
		}
		else if (action.equals("prompt")) {
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, mActionDispatcher);
			ArrayList<String> buttonLabels = prompt.getButtonLabels();
			promptMessageWithNumber(SIMPLE_ACTION,
				prompt.getTitle(),
				prompt.getMessage(),
				prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
				buttonLabels);
			mActionPrompt = prompt;			
		}
		else if (action.equals("alert")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				int errorCode = params.intValueForProperty("error", 0);
				if (errorCode != 0) {
					alertMessageWithError(message, errorCode);
				}
				alertMessage(message);
			}
		}
		else if (action.equals("toast")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				showMessage(message);
			}
		}
		else if (action.equals("freeze")) {
			String message = params.valueForProperty("message");
			freezeWithMessage(message);
		}
		else if (action.equals("unfreeze")) {
			unfreeze();
		}
		else if (action.equals("analytics")) {
			sendToAnalyticsWithParams(params);
		}
		else {
			getMainViewController().performActionWithParams(action, params, mCatalog);
		}
	}

    /**
     * Host view for a popup: the store view containing the dispatcher's view, or the topmost
     * content view when there is no dispatcher or no containing store view.
     */
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher actionDispatcher) {
        StoreBaseView hostView = null;
        if (actionDispatcher != null) {
            hostView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
        }
        if (hostView == null) {
            hostView = getTopmostContentView();
        }
        return hostView;
    }

    /**
     * Three cases in order. With "toggle" set and the same URL playing, it pauses. A paused player
     * on the same URL resumes. Any other URL starts from the begin and end times in the params. A
     * null URL matches whatever is loaded, so "play" with no source resumes the current audio.
     */
    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (params.boolValueForProperty("toggle", false) == true && mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else if (mAudioPlayer.isPaused() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.play();
            String message = params.valueForProperty("message-when-play");
            if (message != null) {
                showMessage(message);
            }
        } else if (url != null) {
            mAudioPlayer.playWithURL(url, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-play");
            if (message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * Mirrors playAudioWithParams for the recorder. The URL is resolved in recording mode, so a
     * missing file is never swapped for a catalog or resource file.
     */
    protected void recordAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, true);
        if (params.boolValueForProperty("toggle", false) == true && mAudioRecorder.isRecording() && (url == null || url.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else if (mAudioRecorder.isPaused() && (url == null || url.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.record();
            String message = params.valueForProperty("message-when-record");
            if (message != null) {
                showMessage(message);
            }
        } else if (url != null) {
            mAudioRecorder.recordWithURL(url, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-record");
            if (message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * Pauses the player if it is playing the matching URL. Otherwise the URL is resolved again in
     * recording mode and the recorder is paused if it matches.
     */
    protected void pauseAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else {
            url = getURLForAudioWithParams(params, true);
            if (mAudioRecorder.isRecording() && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.pause();
                String message = params.valueForProperty("message-when-pause");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Stops the player if it is not already stopped and its URL matches; otherwise it tries the
     * recorder with the recording-mode URL.
     */
    protected void stopAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (mAudioPlayer.isStopped() == false && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        } else {
            url = getURLForAudioWithParams(params, true);
            if (mAudioRecorder.isStopped() == false && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                String message = params.valueForProperty("message-when-stop");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Resolves an audio URL in this order. An explicit "url" comes first. Then a "filename" is
     * looked up as recorded data under "Records" with its extension changed to m4a. If that file
     * is missing and this is playback, the catalog base path plus the filename is tried, then the
     * "Audios" resource. Without a filename, "path" is used.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if (url == null) {
            StoreBaseView storeView = getTopmostStoreView();
            PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                // Recorded data
                String filepath = resourceLoader.getDataPathWithName(filename, "Records");
                // A recording is stored as m4a whatever extension the name has; "intro.mp3" is
                // looked for as "intro.m4a" among the records.
                filepath = BKString.getStringByDeletingPathExtension(filepath);
                filepath = BKString.getStringByAppendingPathExtension(filepath, "m4a");
                // Catalog files
                if (recording == false && BKFileManager.fileExistsAtPath(filepath) == false) {
                    String basepath = getBasePathForCatalogWithParams(mCatalog, params);
                    filepath = BKString.getStringByAppendingPathComponent(basepath, filename);
                    // Resources
                    if (BKFileManager.fileExistsAtPath(filepath) == false) {
                        filepath = resourceLoader.getResourcePathWithName(filename, "Audios");
                    }
                }
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            } else {
                String filepath = params.valueForProperty("path");
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            }
        }
        return url;
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
    }

    protected void recordVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, true);
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    /**
     * Same resolution order as getURLForAudioWithParams, but it keeps the name's extension and
     * falls back to the "Videos" resources.
     */
    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if (url == null) {
            StoreBaseView storeView = getTopmostStoreView();
            PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                // Recorded data
                String filepath = resourceLoader.getDataPathWithName(filename, "Records");
                // Catalog files
                if (recording == false && BKFileManager.fileExistsAtPath(filepath) == false) {
                    String basepath = getBasePathForCatalogWithParams(mCatalog, params);
                    filepath = BKString.getStringByAppendingPathComponent(basepath, filename);
                    // Resources
                    if (BKFileManager.fileExistsAtPath(filepath) == false) {
                        filepath = resourceLoader.getResourcePathWithName(filename, "Videos");
                    }
                }
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            } else {
                String filepath = params.valueForProperty("path");
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            }
        }
        return url;
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
    }

    /**
     * Copies "text", or an empty string, to the system clipboard and shows a localized
     * confirmation. Targets other than "clipboard" do nothing.
     */
    protected void copyTextWithParams(PapyrusActionParams params) {
        String text = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");
        if (target.equals("clipboard")) {
            ClipboardManager clipboard = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
            String message = BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다.");
            showMessage(message);
        }
    }

    //-------------------------------
    // Action handlers (Catalog)
    //-------------------------------
    protected void addCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            catalog.addCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.addCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    catalog.addCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.addCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        catalog.addCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.addCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            catalog.addCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                catalog.addCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                catalog.addCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Same key precedence and category narrowing as addCategoriesForCatalogWithParams, but it
     * removes the listed tags.
     */
    protected void removeCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            catalog.removeCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.removeCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    catalog.removeCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.removeCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        catalog.removeCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.removeCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            catalog.removeCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                catalog.removeCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                catalog.removeCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same key precedence as the add and remove methods. It returns false when none of the keys is
     * present.
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        boolean result = false;
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            result = catalog.hasCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    result = catalog.hasCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    result = catalog.hasCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        result = catalog.hasCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        result = catalog.hasCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            result = catalog.hasCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            result = catalog.hasCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                result = catalog.hasCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                result = catalog.hasCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves the form to the cloud under the "display-unit" name and freezes the screen until the
     * save callbacks. Without that name, nothing is sent and the submit flag stays unset.
     */
    protected void submitFormDataToCloudWithParams(HashMap<String, Object> formData, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            // (메시지) - "등록 중..."
            String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
            freezeWithMessage(message);
            getMainCloud().saveUserDataForIdentifier(formData, name);
            mSubmittingToCloud = true;
        }
    }

    /**
     * Posts the form to the URL through the main store, but only when "display-unit" is named. The
     * params are kept so the result can be stored in the catalog later.
     */
    protected void submitFormDataToURLWithParams(HashMap<String, Object> formData, Uri url, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            // (메시지) - "등록 중..."
            String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
            freezeWithMessage(message);
            getMainStore().submitDataToURL(formData, url);
            mSubmittingToURL = true;
            mParamsForSubmitting = params;
        }
    }

    /**
     * Creates a display unit from the form data in the first container named, in the order
     * collection, showcase, panes, banner, and caches it. "display-unit" names it, with a fixed
     * placeholder per container type otherwise. For example, collection "notes" with no
     * display-unit yields unit "__COLLECTION__" of type "collection".
     */
    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> formData, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("collection");
        if (name != null) {
            String identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            HashMap<String, Object> data = getDataDictForFormData(formData, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", name, data);
            catalog.setDisplayUnitInCollectionOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);
        } else {
            name = params.valueForProperty("showcase");
            if (name != null) {
                String identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
                HashMap<String, Object> data = getDataDictForFormData(formData, params);
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, data);
                catalog.setDisplayUnitInShowcaseOfName(displayUnit, name);
                catalog.cacheDisplayUnit(displayUnit);
            } else {
                name = params.valueForProperty("panes");
                if (name != null) {
                    String identifier = params.valueForProperty("display-unit", "__PANES__");
                    HashMap<String, Object> data = getDataDictForFormData(formData, params);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", name, data);
                    catalog.setDisplayUnitInPanesOfName(displayUnit, name);
                    catalog.cacheDisplayUnit(displayUnit);
                } else {
                    name = params.valueForProperty("banner");
                    if (name != null) {
                        String identifier = params.valueForProperty("display-unit", "__BANNER__");
                        HashMap<String, Object> data = getDataDictForFormData(formData, params);
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, data);
                        catalog.setDisplayUnitInBannerOfName(displayUnit, name);
                        catalog.cacheDisplayUnit(displayUnit);
                    }
                }
            }
        }
    }

    /**
     * Deletes display units from the first container named, in the order collection, showcase,
     * panes, banner. Within it, "category" removes that category's units, else "display-unit"
     * removes one unit, else the whole container is emptied.
     */
    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("collection");
        if (name != null) {
            String category = params.valueForProperty("category");
            if (category != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(name, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if (identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInCollectionOfName(identifier, name);
                } else {
                    catalog.removeDisplayUnitsInCollectionOfName(name);
                }
            }
        } else {
            name = params.valueForProperty("showcase");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.removeDisplayUnitsInShowcaseOfNameForCategory(name, category);
                } else {
                    String identifier = params.valueForProperty("display-unit");
                    if (identifier != null) {
                        catalog.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
                    } else {
                        catalog.removeDisplayUnitsInShowcaseOfName(name);
                    }
                }
            } else {
                name = params.valueForProperty("panes");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.removeDisplayUnitsInPanesOfNameForCategory(name, category);
                    } else {
                        String identifier = params.valueForProperty("display-unit");
                        if (identifier != null) {
                            catalog.removeDisplayUnitForIdentifierInPanesOfName(identifier, name);
                        } else {
                            catalog.removeDisplayUnitsInPanesOfName(name);
                        }
                    }
                } else {
                    name = params.valueForProperty("banner");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.removeDisplayUnitsInBannerOfNameForCategory(name, category);
                        } else {
                            String identifier = params.valueForProperty("display-unit");
                            if (identifier != null) {
                                catalog.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
                            } else {
                                catalog.removeDisplayUnitsInBannerOfName(name);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * False when no "display-unit" is named, which the "categorize" action treats as a missing
     * entry.
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        boolean result = false;
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            result = catalog.hasDisplayUnitForIdentifier(identifier);
        }
        return result;
    }

    //-------------------------------
    // Action handlers (Analytics)
    //-------------------------------
    protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
        HashMap<String, Object> event = params.paramsForProperty("event");
        if (event.size() > 0) {
            String category = BKHashMap.getStringForKey(event, "category");
            String action = BKHashMap.getStringForKey(event, "action");
            String label = BKHashMap.getStringForKey(event, "label");
            getMainAnalytics().sendEventForCategory(category, action, label, BKHashMap.getNumberForKey(event, "value"));
        }
    }

    /**
     * Only views with both a screen name and a display unit are tracked.
     */
    protected void trackScreenForStoreView(StoreBaseView storeView) {
        StoreCatalog catalog = storeView.getCatalog();
        String screenName = storeView.getScreenName();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (screenName != null && displayUnit != null) {
            getMainAnalytics().trackScreen(catalog, screenName, displayUnit);
        }
    }

    /**
     * Resolves the display unit for an action and passes it to the handler. "cloud" asks the cloud
     * for user data and parks the continuation until the callback. "review" adds review data, from
     * the cloud if the item is known there, else from the local book item. Otherwise the unit is
     * looked up synchronously, and if none is found the handler is not called.
     */
    protected void queryDisplayUnitForParams(final PapyrusActionParams params, final StoreCatalog catalog, final RunBlock handler) {
        String source = params.valueForProperty("source");
        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "\uc694\uccad \uc911...");
                freezeWithMessage(message);
                MainCloud cloud = getMainCloud();
                cloud.inquireUserDataForIdentifier(identifier);

                RunBlock handler2 = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        DisplayUnit displayUnit = (DisplayUnit)result;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        handler.run(displayUnit);
                    }
                };
                // Stored after the inquiry is started; cloudDidInquireUserDataForIdentifier runs
                // and clears it.
                mHandlerForDisplayUnit = handler2;
            }
        }
        else if (source != null && source.equals("review")) {
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            String identifier = params.valueForProperty("item");
            final CloudItem cloudItem = identifier != null ? getMainCloud().getItemForIdentifier(identifier) : null;
            if (cloudItem != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "\uc694\uccad \uc911...");
                freezeWithMessage(message);
                MainCloud cloud = getMainCloud();
                cloud.inquireReviewForItem(cloudItem);

                RunBlock handler2 = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        HashMap<String,Object> reviewDict = (HashMap)result;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(reviewDict);
                        handler.run(displayUnit);
                    }
                };
                // Parked for cloudDidInquireReviewForItem, which calls it with the review.
                mHandlerForReview = handler2;
            }
            else {
                // Local path. A missing book item or review still gives the identifier entries,
                // only without text and date.
                MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(identifier);
                PapyrusReview review = booksItem != null ? booksItem.getReview() : null;
                HashMap<String,Object> reviewDict = getAuxiliaryDictForIdentifierWithReview(identifier, review);
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(reviewDict);
                handler.run(displayUnit);
            }
        }
        else {
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                handler.run(displayUnit);
            }
        }
    }

    /**
     * Builds a local review from the form's "text", stamped with the current time and source
     * "local".
     */
    protected PapyrusReview getReviewFromFormData(HashMap<String,Object> formData) {
        PapyrusReview review = new PapyrusReview();
        review.setText(BKHashMap.getStringForKey(formData, "text"));
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    //
    // Extracts property values.
    //

    protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
        boolean shouldPass = false;
        String subView = params.valueForProperty("subview");
        if (subView != null && !subView.equals("__CURRENT__")) {
            ArrayList<String> actionNames = BKArrayList.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "page", "detail", "popup"});
            boolean doesSwitch = params.boolValueForProperty("switch-subview", false);
            if (!actionNames.contains(action) || doesSwitch)
                shouldPass = true;
        }
        return shouldPass;
    }

    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    protected boolean adultOnlyForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("adult-only", false);
    }

    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("object");
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("owner");
    }

    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("group");
    }

    /**
     * Resolves the "catalog" param. When the current catalog belongs to an app and the identifier
     * has no app ID, the identifier is rebuilt with that app's ID. For example, name "shop" under
     * app "A" becomes A's "shop" catalog. Without the param, the topmost store view's catalog is
     * used, not mCatalog.
     */
    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("catalog");
        StoreCatalog catalog;
        if (identifier != null) {
            String appID = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);
            // Identifiers without an app ID are resolved within the current catalog's app.
            if (mCatalog.getAppID() != null && appID == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), name);
            catalog = getMainStore().getCatalogForIdentifier(identifier);
        }
        else {
            catalog = getCurrentCatalog();
        }
        return catalog;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalog = params.valueForProperty("subcatalog");
        return subcatalog != null ? subcatalog : null;
    }

    /**
     * Looks up the "category" identifier in the catalog, then in the named subcatalog. If neither
     * knows it, a category unit is built from the params, placed in the subcatalog or, without
     * one, in the catalog's identifier. Without a "category" param, the result is null.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit category = null;
        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            category = catalog.getCategoryForIdentifier(identifier);
            if (category == null) {
                String subcatalog = params.valueForProperty("subcatalog");
                category = subcatalog != null ? catalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog) : null;
                if (category == null) {
                    HashMap<String,Object> dataDict = getDataDictForIdentifier(identifier, params);
                    String collection = subcatalog != null ? subcatalog : catalog.getIdentifier();
                    category = new DisplayUnit(identifier, "category", collection, dataDict);
                }
            }
        }
        return category;
    }

    /**
     * Looks up "display-unit" in the catalog, then takes the unit carried by the params. Failing
     * both, a unit is built whose type is the first of "collection", "panes", "showcase" or
     * "banner" that is present, with that key's value as its collection. Otherwise the type is
     * "anonymous" in the subcatalog or catalog. An environment is attached to every resolved unit.
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit displayUnit = null;
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            displayUnit = catalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit == null)
                displayUnit = params.getDisplayUnit();
            if (displayUnit == null) {
                HashMap<String,Object> dataDict = getDataDictForIdentifier(identifier, params);
                String collection = params.valueForProperty("subcatalog");
                collection = collection != null ? collection : catalog.getIdentifier();
                String type = "anonymous";
                ArrayList<String> collectionKeys = BKArrayList.getArrayWithObjects(new String[]{"collection", "panes", "showcase", "banner"});
                for (String key : collectionKeys) {
                    if (params.valueForProperty(key) != null) {
                        collection = params.valueForProperty(key);
                        type = key;
                        break;
                    }
                }
                displayUnit = new DisplayUnit(identifier, type, collection, dataDict);
            }
            HashMap<String,Object> environment = getEnvironmentForDisplayUnit(displayUnit, params);
            displayUnit.setEnvironment(environment);
        }
        return displayUnit;
    }

    /**
     * Appends the data of the "auxiliary" display unit, if found, and then the navibar and module
     * entries from the params, so the later entries are applied last.
     */
    protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
        String auxiliary = params.valueForProperty("auxiliary");
        if (auxiliary != null) {
            DisplayUnit auxiliaryDisplayUnit = catalog.getDisplayUnitForIdentifier(auxiliary);
            if (auxiliaryDisplayUnit != null)
                displayUnit.appendDataDict(auxiliaryDisplayUnit.getDataDict());
        }
        HashMap<String,Object> auxiliaryDict = getAuxiliaryDictWithParams(params);
        displayUnit.appendDataDict(auxiliaryDict);
    }

    //
    // Extracts data dict.
    //

    protected HashMap<String,Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        if (params.boolValueForProperty("has-own-navibar", false))
            dataDict.put("has-own-navibar", "yes");
        if (params.boolValueForProperty("hides-navibar", false))
            dataDict.put("hides-navibar", "yes");
        if (params.boolValueForProperty("has-own-title", false))
            dataDict.put("has-own-title", "yes");
        String title = params.valueForProperty("navibar-title", null);
        if (title == null)
            title = params.valueForProperty("title", null);
        if (title != null)
            dataDict.put("navibar-title", title);
        String module = params.valueForProperty("module");
        if (module != null)
            dataDict.put("module", module);
        return dataDict;
    }

    /**
     * Uses the identifier as both review id and item; text and date appear only when a review
     * exists.
     */
    protected HashMap<String,Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        dataDict.put("review.id", identifier);
        dataDict.put("review.item", identifier);
        if (review != null) {
            dataDict.put("review.text", review.getText());
            dataDict.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }
        return dataDict;
    }

    /**
     * Copies every param into the data of an "action" unit named after the action, for hand-off to
     * another subview.
     */
    protected DisplayUnit getDisplayUnitForAction(String identifier, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        for (String key : params.getProperties()) {
            dataDict.put(key, params.valueForProperty(key));
        }
        return new DisplayUnit(identifier, "action", identifier, dataDict);
    }

    /**
     * Base data for generated units: the id and "has-own-sbml". The data URL and downloadable flag
     * are added only when "data-downloadable" is set.
     */
    protected HashMap<String,Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");
        if (params.boolValueForProperty("data-downloadable", false)) {
            String dataURL = params.valueForProperty("data-url");
            if (dataURL != null)
                dataDict.put("data-url", dataURL);
            dataDict.put("data-downloadable", "yes");
        }
        return dataDict;
    }

    /**
     * The "auxiliary" entry is written first, so form data with the same key replaces it.
     */
    protected HashMap<String,Object> getDataDictForFormData(HashMap<String,Object> formData, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String auxiliary = params.valueForProperty("auxiliary");
        if (auxiliary != null)
            dataDict.put("auxiliary", auxiliary);
        dataDict.putAll(formData);
        return dataDict;
    }

    /**
     * Collects catalog, subcatalog, category and alternate-name, preferring the params and falling
     * back to the unit's data; keys with no value are left out.
     */
    protected HashMap<String,Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
        HashMap<String,Object> environment = new HashMap<String,Object>();
        ArrayList<String> keys = BKArrayList.getArrayWithObjects(new String[]{"catalog", "subcatalog", "category", "alternate-name"});
        for (String key : keys) {
            String value = params.valueForProperty(key);
            if (value == null)
                value = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
            if (value != null)
                environment.put(key, value);
        }
        return environment;
    }

    //
    // Retrievers for object views, URLs and media times.
    //

    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        PapyrusObjectView objectView = null;
        String identifier = params.valueForProperty("object");
        if (identifier != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectView = controller != null ? controller.getObjectViewForIdentifier(identifier) : null;
            }
            else {
                objectView = getObjectViewForIdentifier(identifier);
            }
        }
        return objectView;
    }

    /**
     * Same lookup as getObjectViewForParams, keyed by "owner".
     */
    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        PapyrusObjectView objectView = null;
        String identifier = params.valueForProperty("owner");
        if (identifier != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectView = controller != null ? controller.getObjectViewForIdentifier(identifier) : null;
            }
            else {
                objectView = getObjectViewForIdentifier(identifier);
            }
        }
        return objectView;
    }

    /**
     * Same lookup for the views of "group"; it returns null when there is no group or no
     * controller.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        ArrayList<PapyrusObjectView> objectViews = null;
        String group = params.valueForProperty("group");
        if (group != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectViews = controller != null ? controller.getObjectViewsForGroup(group) : null;
            }
            else {
                objectViews = getObjectViewsForGroup(group);
            }
        }
        return objectViews;
    }

    /**
     * A "filename" resolved through the topmost view's resource loader wins; otherwise the "url"
     * param is used, which may be null.
     */
    protected Uri getURLForParams(PapyrusActionParams params) {
        StoreBaseView storeView = getTopmostStoreView();
        PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
        Uri url;
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String path = resourceLoader.getResourcePathWithName(filename);
            if (path != null) {
                url = URLUtils.getFileURLWithPath(path);
                return url;
            }
        }
        url = params.URLForProperty("url");
        return url != null ? url : null;
    }

    /**
     * Both times come from the params; missing values are whatever timeIntervalForProperty returns
     * for them.
     */
    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        return mediaTime;
    }

    //
    // Paths for catalogs.
    //

    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path == null) {
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                String basePath = getBasePathForCatalogWithParams(catalog, params);
                path = BKString.getStringByAppendingPathComponent(basePath, filename);
            }
        }
        return path;
    }

    /**
     * Base directory from "root-path", default "catalog", with a non-empty "dir-path" appended.
     * For example, root "cache" and dir "img" give the cache directory plus "/img".
     */
    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath, catalog);
        String directory = params.valueForProperty("dir-path");
        if (directory != null && directory.length() > 0)
            basePath = BKString.getStringByAppendingPathComponent(basePath, directory);
        return basePath;
    }

    /**
     * Maps a root-path name to a directory. Names beginning with "catalog" go through the pattern
     * below; "library" and "cache" map to their directories, and any other name maps to the
     * documents directory.
     */
    protected String getPathForRootPath(String rootPath, StoreCatalog catalog) {
        String path;
        if (rootPath.startsWith("catalog")) {
            // "catalog", an optional ".identifier", then an optional "@suffix". Without an "@" part
            // the named (or given) catalog's data path is used. For example,
            // "catalog.abc@resource" uses catalog abc's resource path, or its asset path if
            // embedded. "catalog" alone gives the current catalog's data path.
            Matcher match = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            if (match != null && match.group(2) != null) {
                String identifier = match.group(2);
                if (identifier.length() > 0)
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
            }
            if (match != null && match.group(4) != null && match.group(4).equals("resource"))
                path = catalog.isEmbedded() ? catalog.getAssetPath() : catalog.getResourcePath();
            else
                path = catalog.getDataPath();
        }
        else
            path = rootPath.equals("library") ? BaseKit.getPathForLibraryDirectory() : rootPath.equals("cache") ? BaseKit.getPathForCacheDirectory() : BaseKit.getPathForDocumentDirectory();
        return path;
    }

    //
    // Retrievers from the topmost store view.
    //

    protected PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        StoreBaseView storeView = getTopmostStoreView();
        return storeView.getObjectViewForIdentifier(identifier);
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        StoreBaseView topmostView = getTopmostStoreView();
        return topmostView.getObjectViewsForGroup(group);
    }

    protected StoreBaseView getStoreViewForIdentifier(String identifier) {
        StoreBaseView topmostView = getTopmostStoreView();
        return topmostView.getStoreViewForIdentifier(identifier);
    }

    //
    // Miscellaneous things.
    //

    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        boolean doesPresent = true;
        if (target != null && target.equals("self")) {
            doesPresent = false;
        }
        else if (target == null || !target.equals("popup")) {
            if (catalog == mCatalog)
                doesPresent = false;
        }
        return doesPresent;
    }

    /**
     * A unit flagged adult-only returns true. Otherwise the catalog's flag decides, so a catalog
     * marked adult-only covers all its units.
     */
    protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        return displayUnit != null && displayUnit.adultOnly() ? true : catalog.adultOnly();
    }

    /**
     * The catalog of whatever is topmost, which can differ from mCatalog when a pushed view shows
     * another catalog.
     */
    protected StoreCatalog getCurrentCatalog() {
        StoreBaseView storeView = getTopmostStoreView();
        return storeView.getCatalog();
    }

    /**
     * Prompt tagged RESTORE_PURCHASES; its button leads didClickButtonAtIndex to restorePurchases.
     */
    protected void promptToRestorePurchases() {
        String message;

        message = BKResources.getLocalizedString(R.string.msg_mybooks_025, "\uad6c\ub9e4 \ubcf5\uc6d0\uc744 \uc9c4\ud589\ud569\ub2c8\ub2e4.");
        promptMessageWithNumber(RESTORE_PURCHASES,
                BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                message,
                null,
                BKResources.getLocalizedString(R.string.label_restore_purchases, "\uad6c\ub9e4 \ubcf5\uc6d0"),
                null);
    }

    /**
     * Formats review dates as "yyyy-MM-dd HH:mm:ss" for display data.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    /**
     * Handles queued jobs that fire an action or run a script on one subview. A job for another
     * subview returns false, leaving it to the matching controller; other job names go to the base
     * class.
     */
    @Override
    public boolean handleJob(final BKJob job) {
        boolean handled = true;
        if (job.getName().equals("StoreView:PerformAction")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> params = (HashMap<String,Object>)job.getContext();
            String subView = BKHashMap.getStringForKey(params, "subview");
            String action = BKHashMap.getStringForKey(params, "action");
            PapyrusActionParams actionParams = (PapyrusActionParams)params.get("params");
            // Fired without a dispatcher, so host-view lookups fall back to their defaults.
            if (subView.equals(getSubView())) {
                didFireAction(action, null, actionParams);
                job.finish();
            }
            else {
                handled = false;
            }
        }
        else if (job.getName().equals("StoreView:PerformScript")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> params = (HashMap<String,Object>) job.getContext();
            String subView = BKHashMap.getStringForKey(params, "subview");
            final String script = BKHashMap.getStringForKey(params, "script");
            @SuppressWarnings("unchecked")
            final HashMap<String,Object> formData = BKHashMap.getDictionaryForKey(params, "formData");
            if (subView.equals(getSubView())) {
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        // Job scripts run on the root catalog view, not the topmost view.
                        mCatalogView.performScript(script, formData);
                    }
                };
                addOperation(operation);
                job.finish();
            }
            else {
                handled = false;
            }
        }
        else {
            handled = super.handleJob(job);
        }
        return handled;
    }

    /**
     * Back order: the topmost view's own handling, then the popup, then the detail stack (pop if
     * several, close if one), then a pushed catalog or page. Only at the root does the base class
     * handle back.
     */
    @Override
    protected boolean handleBackPressed() {
        boolean result = true;
        StoreBaseView topmostView = getTopmostStoreView();
        if (!topmostView.handleBackPressed()) {
            if (mPopupView != null) {
                // close popup
                dismissPopupView();
            }
            else {
                StoreContainerView containerView = getTopmostContainerView();
                if (containerView.getDetailStack().size() > 0) {
                    if (containerView.getDetailStack().size() > 1) {
                        popDetailView();
                    }
                    else {
                        dismissDetailView();
                    }
                }
                else {
                    if (containerView != mCatalogView) {
                        if (containerView instanceof StoreCatalogBaseView) {
                            // back to catalog view
                            dismissCatalogView();
                        }
                        else if (containerView instanceof StorePageBaseView) {
                            // back to page view
                            dismissPageView();
                        }
                    }
                    else {
                        // catalog view -> handle back pressed in super
                        result = super.handleBackPressed();
                    }
                }
            }
        }
        return result;
    }

    // StoreViewBaseControllerExport

    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String, Object> dataDict) {
        final PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(dataDict));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, params);
                if (params.boolValueForProperty("close-popup", false))
                    dismissPopupView();
                mCatalogView.sendAnalyticsEventForParams(params);
            }
        });
    }

    @Override
    public void scriptPointsForIdentifier(final BKScriptContext context, String identifier, final JSValue handler) {
        getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StorePoints points = (StorePoints)param;
                final PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (pointsInfo != null) {
                                context.callWithArguments(handler, BKArrayList.getArrayWithObjects(new Object[]{new PointsInfo.Bridge(context, pointsInfo)}));
                            }
                            else {
                                context.callWithArguments(handler, null);
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public void scriptMembershipForIdentifier(final BKScriptContext context, String identifier, final JSValue handler) {
        getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreMembership membership = (StoreMembership)param;
                final SubscriptionInfo subscription = getMainStore().getSubscriptionInfoForMembership(membership);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (subscription != null) {
                                context.callWithArguments(handler, BKArrayList.getArrayWithObjects(new Object[]{new SubscriptionInfo.Bridge(context, subscription)}));
                            }
                            else {
                                context.callWithArguments(handler, null);
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
        return (objectView != null) ? new PapyrusObjectView.Bridge(context, objectView): null;
    }

    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier) {
        StoreBaseView storeView = getStoreViewForIdentifier(identifier);
        return (storeView != null) ? new StoreBaseView.Bridge(context, storeView): null;
    }

    @Override
    public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier) {
        StoreCatalog catalog = mCatalog;
        if (identifier != null) {
            catalog = getMainStore().getCatalogForIdentifier(identifier);
        }
        return new StoreCatalog.Bridge(context, catalog);
    }

    @Override
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String identifier) {
        MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
        if (identifier != null) {
            bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        }
        return new MyBooksItemList.Bridge(context, bookcase);
    }

    @Override
    public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
        HashMap<String, Object> map = null;
        if (key.equals("product")) {
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            if (product != null) {
                map = product.getDataDict();
            }
        }
        else if (key.equals("item")) {
            StoreItem item = getMainStore().getItemForIdentifier(identifier);
            if (item != null) {
                map = item.getDataDict();
            }
        }
        else if (key.equals("membership")) {
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            if (membership != null) {
                map = membership.getDataDict();
            }
        }
        else if (key.equals("display-unit")) {
            DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit != null) {
                map = displayUnit.getDataDict();
            }
        }
        return map;
    }

    @Override
    public Object scriptModuleForKey(BKScriptContext context, String key, String identifier) {
        Object module = null;
        if (key.equals("catalog")) {
            StoreCatalog catalog = mCatalog;
            if (identifier != null) {
                catalog = getMainStore().getCatalogForIdentifier(identifier);
            }
            module = new StoreCatalogV1.Bridge(context, catalog);
        }
        else if (key.equals("bookcase")) {
            MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
            if (identifier != null) {
                bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
            }
            module = new MyBooksItemList.Bridge(context, bookcase);
        }
        else if (key.equals("jukebox")) {
            module = BKJukebox.getSharedInstance();
        }
        return module;
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key) {
        String value = null;
        if (key.equals("device-id")) {
            value = BKDevice.getCurrentDevice().getUniqueIdentifier();
        }
        else if (key.equals("device-type")) {
            value = BKDevice.getCurrentDevice().getType();
        }
        else if (key.equals("device-model")) {
            value = BKDevice.getCurrentDevice().getModel();
        }
        else if (key.equals("device-manufacturer")) {
            value = BKDevice.getCurrentDevice().getManufacturer();
        }
        else if (key.equals("device-token")) {
            BookAppBaseDelegate appDelegate = (BookAppBaseDelegate)BKAppDelegate.getSharedDelegate();
            value = appDelegate.getDeviceToken();
        }
        else if (key.equals("os-version")) {
            value = BKDevice.getCurrentDevice().getSystemVersion();
        }
        return value;
    }

    @Override
    public Object scriptStatusForKey(BKScriptContext context, String key) {
        Object value = null;
        if (key.equals("network")) {
            if (!BKNetwork.isNetworkReachable())
                value = "offline";
            else if (BKNetwork.isCellularNetwork())
                value = "cellular";
            else
                value = "wifi";
        }
        return value;
    }

    // StoreBaseView.Delegate

    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView storeView) {
        return getMainStore();
    }

    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView storeView) {
        return getMainCloud();
    }

    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView storeView) {
        return getMainTracker();
    }

    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView) {
        return getMainAnalytics();
    }

    @Override
    public ArticleStore getArticleStoreForStoreView(StoreBaseView storeView) {
        return getArticleStore();
    }

    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView storeView) {
        return getPackageStorage();
    }

    @Override
    public MyBooksStorage getBooksStorageForStoreView(StoreBaseView storeView) {
        return getBooksStorage();
    }

    @Override
    public StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView) {
        return getFileStorage();
    }

    @Override
    public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storeView) {
        return getBookcaseStorage();
    }

    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView storeView) {
        return getRecentBooks();
    }

    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView) {
        return getReadingNotes();
    }

    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView) {
        return getReadingHistory();
    }

    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView) {
        return getPlaylistStorage();
    }

    @Override
    public WishList getWishListForStoreView(StoreBaseView storeView) {
        return getWishList();
    }

    @Override
    public AppSettings getAppSettingsForStoreView(StoreBaseView storeView) {
        return getAppSettings();
    }

    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView storeView) {
        return getUserSettings();
    }

    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView) {
        return getUserDefaults();
    }

    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView) {
        return getScriptRuntime();
    }

    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView) {
        return getReadingSeries();
    }

    @Override
    public String getAppIDForStoreView(StoreBaseView storeView) {
        return getAppID();
    }

    @Override
    public BKViewController getRootViewControllerForStoreView(StoreBaseView storeView) {
        return getMainViewController();
    }

    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item) {
        return getMainViewController().getPurchasedProductContainsItem(item);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean doesExpire) {
        return getMainViewController().containsItemsForProductInPurchasedProducts(product, doesExpire);
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean doesExpire) {
        return getMainViewController().containsItemInPurchasedProducts(item, doesExpire);
    }

    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product) {
        return getMainViewController().isProductPurchased(product);
    }

    /**
     * Only audio is playable. A file URL must exist and must not be the file the recorder is still
     * writing; non-file URLs are assumed playable.
     */
    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri uri, String media) {
        boolean can = false;
        if (media.equals("audio")) {
            if (URLUtils.isFileURL(uri)) {
                if (BKFileManager.fileExistsAtPath(uri.getPath()) && (mAudioRecorder.isStopped() || !uri.equals(mAudioRecorder.getURL()))) {
                    can = true;
                }
            }
            else {
                can = true;
            }
        }
        return can;
    }

    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri uri, String media) {
        return (media.equals("audio") && mAudioPlayer.isPlaying() && (uri == null || uri.equals(mAudioPlayer.getURL())));
    }

    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri uri, String media) {
        return (media.equals("audio") && mAudioRecorder.isRecording() && (uri == null || uri.equals(mAudioRecorder.getURL())));
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView) {
        return mPlayingBGM;
    }

    @Override
    public boolean storeViewIsLandscape(StoreBaseView storeView) {
        return isLandscape();
    }

    @Override
    public String getContainingSubViewForStoreView(StoreBaseView storeView) {
        if (storeView.getParent() != null && !BKView.isDescendantOfView(storeView, getRootView())) {
            return null;
        }
        return getSubView();
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView) {
        StoreCatalogBaseView catalogView;
        if (storeView.getParent() == null && storeView.getOwner() != null) {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
        }
        else {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView);
        }

        return catalogView;
    }

    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView) {
        StoreBaseView topmostView = null;
        for (Class klass : BKArrayList.getArrayWithObjects(new Class[]{StoreWidgetView.class, SubViewNavibarView.class})) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (catalogView != null) {
                    if (catalogView.getClass().equals(klass)) {
                        return catalogView;
                    }
                }
            }
            if (storeView.getClass().equals(klass)) {
                return storeView;
            }
        }
        topmostView = getTopmostContentView();
        return topmostView;
    }

    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView) {
        StoreBaseView topmostView = null;
        for (Class klass : BKArrayList.getArrayWithObjects(new Class[]{StoreWidgetView.class, SubViewNavibarView.class})) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView containingView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (containingView != null) {
                    if (containingView.getClass().equals(klass)) {
                        return containingView;
                    }
                }
            }
            if (storeView.getClass().equals(klass)) {
                return storeView;
            }
        }
        topmostView = getTopmostStoreView();
        return topmostView;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String, String> variables = new HashMap<String, String>();
        if (getSubView() != null) {
            variables.put("SUBVIEW", getSubView());
        }
        if (mVariablesForSubView != null) {
            variables.putAll(mVariablesForSubView);
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        HashMap<String, String> environment = new HashMap<String, String>();
        if (getSubView() != null) {
            environment.put("SUBVIEW", getSubView());
        }
        return environment;
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper) {
        return null;
    }

    @Override
    public ViewGroup getFullscreenViewForStoreView(StoreBaseView storeView) {
        return getMainViewController().getFullscreenView();
    }

    @Override
    public void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        didFireAction(action, actionDispatcher, params);
    }

    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView) {
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView objectView) {
        StoreContainerView containerView = getTopmostContainerView();
        containerView.scheduleToReloadView(objectView);
    }

    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView objectView) {
        StoreContainerView containerView = getTopmostContainerView();
        containerView.cancelReloadingView(objectView);
    }

    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, final String identifier) {
        DisplayUnit displayUnit = storeView.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }
        if (!BKHashMap.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, storeView.getCatalog());
            mPresentingGuidePopup = true;
        }
    }

    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView) {
        updateCatalogView();
    }
    
    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView storeView) {
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message) {
        this.freezeWithMessage(message);
    }

    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView) {
        this.unfreeze();
    }

    @Override
    public void storeViewAddOperation(StoreBaseView storeView, Runnable operation) {
        addOperation(operation);
    }

    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource) {
        return 0.0;
    }

    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource) {
        return 0.0;
    }

    /*
     * MainStore.StoreObserver interface
     */
    
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    /**
     * Re-resolves the shown category in the updated catalog and drops the subcatalog and category
     * if it vanished. Then it clears presented views, reloads the tree, restarts music if allowed
     * and lifts any freeze.
     */
    private void didUpdateCatalog() {
        if (mCategory != null) {
            final DisplayUnit category = getCategoryForIdentifier(mCategory.getIdentifier());
            if (category != null) {
                mCategory = category;
            } else {
                mSubcatalog = null;
                mCategory = null;
            }
        }
        this.dismissPresentedViews();
        this.reloadCatalogView();
        if (mCatalog.getBgmURL() != null && getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mPlayingBGM = true;
        }

        this.unfreeze();
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String membershipIdentifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String membershipIdentifier, int error) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String pointsIdentifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String pointsIdentifier, int error) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership coupon, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> couponList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> couponList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem storeItem, long contentLength) {
        updateCatalogView();
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {
        updateCatalogView();
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int error) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String oid) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String oid, int error) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> resultDict) {
        if (mSubmittingToURL) {
            this.unfreeze();
            submitFormDataForCatalogWithParams(resultDict, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int error) {
        if (mSubmittingToURL) {
            String message = (BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));
            this.alertMessageWithError(message, error);
            this.unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) {

    }

    /*
     * MainCloud.CloudObserver interface
     */

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String name, HashMap<String, Object> info) {
    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String name, int error) {
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String name, CloudSession session) {
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String name, int error) {
    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String name, HashMap<String, Object> info) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String name, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice cloudDevice, String oldIdentifier) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int error) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String identifier, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int category) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String platform) {

    }

  /**
   * Alert tags that let didClickButtonAtIndex tell the restore-purchases prompt from prompt
   * actions.
   */
  private static final int RESTORE_PURCHASES = 1001;
  private static final int SIMPLE_ACTION = 9999;


  // MainCloud.CloudObserver methods
  @Override
  public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String identifier, int error) {

  }

  @Override
  public void cloudDidInquireRecentLocationForItem(
          MainCloud cloud, long location, long readingTime, Date readingDate, CloudItem item, String episode) {

  }

  @Override
  public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

  }

  @Override
  public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long readingTime, Date readingDate, CloudItem item, String episode) {

  }

  @Override
  public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

  }

  @Override
  public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    if (mHandlerForReview != null) {
      unfreeze();
      mHandlerForReview.run(review);
    }
    mHandlerForReview = null;
  }

  @Override
  public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {
    if (mHandlerForReview != null) {
      unfreeze();
      mHandlerForReview.run(null);
    }
    mHandlerForReview = null;
  }

  @Override
  public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    unfreeze();
    reloadReadingsView();

    performActionWhenDoneWithResult(null);
    performScriptWhenDoneWithResult(null);
  }

  @Override
  public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {
    unfreeze();

    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override
  public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> localMarks, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> localMarks, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int error) {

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
  public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap profileImage) {

  }

  @Override
  public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {

  }

  @Override
  public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap profileImage) {

  }

  @Override
  public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap profileImage, int error) {

  }

  @Override
  public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, final String identifier) {
    if (mHandlerForDisplayUnit != null) {
      HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
        put("id", identifier);
        put("has-own-sbml", "yes");
      }};

      // Create a fake DisplayUnit instance
      DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", dataDict);

      unfreeze();
      mHandlerForDisplayUnit.run(displayUnit);
    }
    mHandlerForDisplayUnit = null;
  }

  @Override
  public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int error) {
    if (mHandlerForDisplayUnit != null) {
      unfreeze();
    }
    mHandlerForDisplayUnit = null;
  }

  @Override
  public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    if (mSubmittingToCloud) {
      String message = BKResources.getLocalizedString(R.string.msg_cloud_034, "내용이 등록되었습니다.");
      showMessage(message);

      unfreeze();

      performActionWhenDoneWithResult(null);
      performScriptWhenDoneWithResult(null);

      mSubmittingToCloud = false;
    }
  }

  @Override
  public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int error) {
    if (mSubmittingToCloud) {
      String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
      alertMessageWithError(message, error);

      unfreeze();

      cancelScheduledActionWhenDone();
      cancelScheduledScriptWhenDone();

      mSubmittingToCloud = false;
    }
  }

  @Override
  public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

  }

  @Override
  public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {

  }


  // MyBooksStorage.Delegate methods
  @Override
  public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long totalLength) {
    updateCatalogView();
  }

  @Override
  public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long currentLength) {

  }

  @Override
  public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
    updateCatalogView();
  }

  @Override
  public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    if (error == 404) {
      // File not found: prompt to restore purchases
      promptToRestorePurchases();
      updateCatalogView();
    } else {
      if (error != 206) {
        String message = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
        message = String.format(message, item.getTitle());
        if (error == BaseKit.NetworkError) {
          message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
        }
        alertMessageWithError(message, error);
      }
      updateCatalogView();
    }
  }

  @Override
  public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {

  }

  @Override
  public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error) {

  }

  @Override
  public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {

  }

  @Override
  public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error) {

  }

  @Override
  public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {

  }

  @Override
  public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {

  }

  @Override
  public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {

  }

  @Override
  public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {

  }

  @Override
  public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {

  }

  @Override
  public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int error) {

  }

  @Override
  public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {

  }


  // StoreFileStorage.Delegate methods
  @Override
  public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long totalLength) {
    updateCatalogView();
  }

  @Override
  public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long currentLength) {

  }

  @Override
  public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file) {
    MainViewBaseController mainViewController = getMainViewController();
    mainViewController.performActionWhenDoneForFile(file);
    mainViewController.performScriptWhenDoneForFile(file);

    updateCatalogView();
  }

  @Override
  public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int error) {
    if (error != 206) {
      String message = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
      message = String.format(message, file.getFilename());
      if (error == BaseKit.NetworkError) {
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
      }
      alertMessageWithError(message, error);
    }
    updateCatalogView();
  }


  // BKAudioPlayer.Delegate methods
  @Override
  public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
    if (audioPlayer == mBgmPlayer) {
      MainStore mainStore = getMainStore();
      if (mainStore.shouldPlayBGMForCatalog(mCatalog)) {
        // Play again
        mBgmPlayer.setCurrentTime(0);
        mBgmPlayer.play();
      }
    }
    updateCatalogView();
  }


  // BKAudioRecorder.Delegate methods
  @Override
  public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean flag) {
    updateCatalogView();
  }


  @Override
  protected void didClickButtonAtIndex(int buttonIndex, int alertViewTag) {
    if (alertViewTag == RESTORE_PURCHASES) {
      MainViewBaseController mainViewController = getMainViewController();
      mainViewController.restorePurchases();
    } else if (alertViewTag == SIMPLE_ACTION) {
      PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(buttonIndex);
      if (button != null) {
        final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
        final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
        final PapyrusPromptButton button2 = button;

        // Wait a while and call didFireAction literally
        BaseKit.performBlockAfterDelay(10, new Runnable() {
          @Override
          public void run() {
            didFireAction(button2.getAction(), dispatcher, params);

            boolean closePopup = params.boolValueForProperty("close-popup", false);
            if (closePopup) {
              dismissPopupView();
            }
          }
        });

        performPostActionForParams(params, mActionDispatcher);
        performPostScriptForParams(params);
      }
      mActionPrompt = null;
    }
  }

  @Override
  public boolean isUserInteractionEnabled() {
    return true;
  }

  @Override
  public boolean canReceiveTouch() {
    return true;
  }

  @Override
  public void handleTouchEvent(MotionEvent touch) {
    int action = touch.getAction() & MotionEvent.ACTION_MASK;
    switch (action) {
      case MotionEvent.ACTION_UP:
        touchesEnded(touch);
        break;
      default:
        break;
    }
  }

  @Override
  public void cancelTouchEvent(MotionEvent touch) {

  }

  @Override
  public void touchesBegan(MotionEvent touch) {

  }

  @Override
  public void touchesMoved(MotionEvent touch) {

  }

  @Override
  public void touchesEnded(MotionEvent touch) {
    if (touch.getPointerCount() > 0) {
      StoreContainerView containerView = getTopmostContainerView();

      // Convert the touch coordinates and run hit test
      Point pt = BKView.getLocationInView(touch, containerView.getDetailContainer());
      if (!containerView.getDetailContainer().getBounds().contains(pt)) {
        dismissDetailView();
      }
    }
  }

  @Override
  public void touchesCancelled(MotionEvent touch) {

  }


  @Override
  public void didReceiveMemoryWarning() {
    super.didReceiveMemoryWarning();

    // Discard the caches of all stored views
    for (StoreContainerView containerView : mContainerStack) {
      ArrayList<StoreDetailBaseView> detailStack = containerView.getDetailStack();
      for (StoreBaseView detailView : detailStack) {
        detailView.discardCaches();
      }
      containerView.discardCaches();
    }

    ArrayList<StoreDetailBaseView> detailStack = mCatalogView.getDetailStack();
    for (StoreBaseView detailView : detailStack) {
      detailView.discardCaches();
    }

    if (mPopupView != null) {
      mPopupView.discardCaches();
    }

    mCatalogView.discardCaches();
  }

  @Override
  public void release() {
    super.release();

    mAudioPlayer.release();
    mAudioRecorder.release();
    mBgmPlayer.release();
  }


  //////////////////////////////////////////////////////////////////////////////////////
  // SBML Scripting
  //////////////////////////////////////////////////////////////////////////////////////
  public static class Bridge extends JSObject implements Export {

    /**
     * Controller that receives script calls; held until deactivate.
     */
    private StoreViewBaseController mController;
    /**
     * Cleared by deactivate. After that, every export method does nothing or returns null, so
     * scripts cannot reach a controller that is gone.
     */
    private boolean mActivated;

    /**
     * Registers the Export methods with the script context and starts active.
     */
    public Bridge(BKScriptContext context, StoreViewBaseController controller) throws JSException {
      super(context, Export.class);
      mController = controller;
      mActivated = true;
    }

    /**
     * Locks on the bridge, so a call already running finishes before the flag drops.
     */
    public void deactivate() {
      synchronized (this) {
        mActivated = false;
      }
    }

    // Export
    @Override
    public void action(String name, JSValue dataDict) {
      // Converts the script's data value to a map and fires the action through
      // scriptDidFireAction.
      synchronized (this) {
        if (mActivated) {
          mController.scriptDidFireAction((BKScriptContext)context, name, toDictionary(dataDict));
        }
      }
    }

    @Override
    public void points(String objectId, JSValue handler) {
      synchronized (this) {
        if (mActivated) {
          mController.scriptPointsForIdentifier((BKScriptContext)context, objectId, handler);
        }
      }
    }

    @Override
    public void membership(String productId, JSValue handler) {
      synchronized (this) {
        if (mActivated) {
          mController.scriptMembershipForIdentifier((BKScriptContext)context, productId, handler);
        }
      }
    }

    @Override
    public PapyrusObjectView.Bridge object(String objectRef) {
      synchronized (this) {
        return mActivated ? mController.scriptObjectForIdentifier((BKScriptContext)context, objectRef) : null;
      }
    }

    @Override
    public StoreBaseView.Bridge view(String viewName) {
      synchronized (this) {
        return mActivated ? mController.scriptViewForIdentifier((BKScriptContext)context, viewName) : null;
      }
    }

    @Override
    public StoreCatalog.Bridge catalog(String rangeName) {
      synchronized (this) {
        return mActivated ? mController.scriptCatalogForIdentifier((BKScriptContext)context, rangeName) : null;
      }
    }

    @Override
    public MyBooksItemList.Bridge bookcase(String categoryName) {
      synchronized (this) {
        return mActivated ? mController.scriptBookcaseForIdentifier((BKScriptContext)context, categoryName) : null;
      }
    }

    @Override
    public Object data(String key, String identifier) {
      synchronized (this) {
        return mActivated ? mController.scriptDataForKeyWithIdentifier((BKScriptContext)context, key, identifier) : null;
      }
    }

    @Override
    public Object module(String group, JSValue id) {
      // A non-string id is passed as null, which selects the default catalog or bookcase.
      synchronized (this) {
        return mActivated ? mController.scriptModuleForKey((BKScriptContext)context, group, toString(id)) : null;
      }
    }

    @Override
    public Object value(String key) {
      synchronized (this) {
        return mActivated ? mController.scriptValueForKey((BKScriptContext)context, key) : null;
      }
    }

    @Override
    public Object status(String key) {
      synchronized (this) {
        return mActivated ? mController.scriptStatusForKey((BKScriptContext)context, key) : null;
      }
    }

    /**
     * A null value gives a null map; scriptDidFireAction wraps it with BKHashMap.safeDictionary.
     */
    private HashMap<String,Object> toDictionary(JSValue value) {
      return value != null ? JSValueUtils.toDictionary(value) : null;
    }

    /**
     * Only string values are converted; anything else becomes null.
     */
    private String toString(JSValue value) {
      return value != null && value.isString().booleanValue() ? value.toString() : null;
    }
} /* Bridge */

  /**
   * Methods the script side can call on a Bridge; each maps to one script method of the
   * controller.
   */
  public interface Export {
    void action(String name, JSValue params);
    void points(String itemId, JSValue handler);
    void membership(String productId, JSValue handler);
    PapyrusObjectView.Bridge object(String objectRef);
    StoreBaseView.Bridge view(String viewName);
    StoreCatalog.Bridge catalog(String rangeName);
    MyBooksItemList.Bridge bookcase(String categoryName);
    Object data(String key, String identifier);
    Object module(String group, JSValue id);
    Object value(String key);
    Object status(String key);
}
}
