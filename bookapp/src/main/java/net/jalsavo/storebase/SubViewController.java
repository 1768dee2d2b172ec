/*
 * Serves as the base controller for one named screen that a MainViewBaseController hosts, and
 * passes nearly all service lookups, navigation, purchase queries and status-bar work to that main
 * controller. The constructor stores the main controller and creates an OperationQueue before it
 * calls the initController hook. viewDidLoad resets the orientation and scroll state. After that,
 * an orientation stored with setOrientation is applied through rotateToOrientation only while the
 * screen is current, either on a layout pass or in viewWillAppear. As the SbmlView delegate it
 * mostly returns null or does nothing, but it forwards button and checkbox actions to the main
 * controller. As the scroll-view delegate it hides and shows the toolbar as the user scrolls.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKSimpleViewController;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Subclasses override the empty hooks (initController, rotateToOrientation, getNavibarType, the
 * delegate callbacks) and inherit the forwarding and the navibar and toolbar animation helpers.
 */
public class SubViewController extends BKSimpleViewController implements
        PapyrusSbmlView.Delegate,
        BKScrollView.Delegate
{
    /**
     * The ordinals (Unknown 0, Portrait 1, Landscape 2) serve as bit positions in the orientation
     * masks below.
     */
    public enum SubViewOrientation
    {
        Unknown, Portrait, Landscape
    }

    public static final int SubViewOrientationMaskNone = 0x00;
    /**
     * 1 << 1, which is 2.
     */
    public static final int SubViewOrientationMaskPortrait =
            1 << SubViewOrientation.Portrait.ordinal();
    /**
     * 1 << 2, which is 4.
     */
    public static final int SubViewOrientationMaskLandscape =
            1 << SubViewOrientation.Landscape.ordinal();
    /**
     * 2 | 4 = 6. Bit 1 (Unknown) is in none of the masks, so supportsOrientation(Unknown) is false
     * under any of these constants.
     */
    public static final int SubViewOrientationMaskAll =
            SubViewOrientationMaskPortrait | SubViewOrientationMaskLandscape;

    /**
     * This is static, so a subclass can only hide it, not override it. The result depends on the
     * type the call is written against, not on the runtime object.
     */
    public static Class getSubViewClass()
    {
        return SubViewController.class;
    }

    /**
     * initController runs last, after mMainViewController and mOperationQueue are set, so an
     * override can use both. Field initializers of a subclass have not run yet at that point,
     * because the superclass constructor finishes before they do.
     */
    public SubViewController(MainViewBaseController mainController)
    {
        mMainViewController = mainController;
        mOperationQueue = new OperationQueue();
        this.initController();
    }

    /**
     * Empty hook called once from the constructor.
     */
    protected void initController()
    {
    }

    @Override
    protected void viewDidLoad()
    {
        // Orientation state is reset here. Any value passed to setOrientation before viewDidLoad
        // is overwritten with Unknown.
        super.viewDidLoad();

        // SubView Orientation 설정
        this.mOrientation = SubViewOrientation.Unknown;
        this.mLastOrientation = SubViewOrientation.Unknown;
        this.mLastScrollOffsetY = 0;
        this.mScrollsToForward = true;
    }

    @Override
    protected void viewDidLayoutSubviews()
    {
        super.viewDidLayoutSubviews();

        // 현재 SubView인 경우 회전
        if (this.mIsCurrentSubView) {
            // Rotation happens only when the orientation has changed since the last applied one.
            // Updating mLastOrientation afterward stops repeated layout passes from rotating
            // again.
            if (this.mOrientation != this.mLastOrientation)
                this.rotateToOrientation(this.mOrientation);
            this.mLastOrientation = this.mOrientation;
        }
    }

    // -------------------------------------------------- 회전 잠금 --------------------------------------------------

    public boolean shouldAutorotate()
    {
        // lockRotation and unlockRotation set this flag.
        return !this.mLockRotation;
    }

    // --------------------------------------------------------------------------------------------------------------

    public void updateStatusBarAppearance() { }

    public boolean prefersStatusBarHidden()
    {
        // With no subview name set, the status bar is reported as shown. Otherwise the main
        // controller decides by subview name.
        return this.mSubView != null ? this.mMainViewController.isStatusBarHiddenForSubView(this.mSubView) : false;
    }

    public BKViewController.BKStatusBarStyle getPreferredStatusBarStyle()
    {
        return this.mSubView != null ? this.mMainViewController.getStatusBarStyleForSubView(this.mSubView) : BKViewController.BKStatusBarStyle.Default;
    }

    public boolean supportsOrientation(SubViewOrientation orientation)
    {
        int supportedOrientations = this.getSupportedOrientations();
        // The shift binds tighter than the &, so this tests the orientation's bit against the
        // mask. Example: Landscape gives 1 << 2 = 4, and 4 & 6 = 4, which is nonzero, so the
        // result is true.
        return (1 << orientation.ordinal() & supportedOrientations) != 0;
    }

    public SubViewOrientation getPreferredOrientation()
    {
        // Portrait is preferred, and Landscape is used only if Portrait is unsupported and
        // Landscape is supported. With a mask of None the result is still Portrait.
        SubViewOrientation orientation = SubViewOrientation.Portrait;
        if (!this.supportsOrientation(orientation)) {
            if (this.supportsOrientation(SubViewOrientation.Landscape))
                orientation = SubViewOrientation.Landscape;
        }
        return orientation;
    }

    public int getSupportedOrientations()
    {
        // Defaults to both orientations. Subclasses narrow this by overriding it.
        return SubViewOrientationMaskAll;
    }

    // -------------------------------------------------- View Lifecycles --------------------------------------------------

    public void viewWillAppear()
    {
        // Any pending rotation is applied before the screen is marked current. From then on,
        // viewDidLayoutSubviews also applies orientation changes.
        if (this.mOrientation != this.mLastOrientation)
            this.rotateToOrientation(this.mOrientation);
        this.mLastOrientation = this.mOrientation;
        this.mIsCurrentSubView = true;
    }

    public void viewDidDisappear()
    {
        this.mIsCurrentSubView = false;
    }

    /**
     * Set by scheduleViewWillAppear and cleared by cancelViewWillAppear or once the deferred call
     * runs.
     */
    protected boolean mNeedsViewWillAppear;

    public void scheduleViewWillAppear()
    {
        // Defers viewWillAppear to the next global layout. If several callbacks are registered
        // first, only the first one that runs calls viewWillAppear, because it clears the flag.
        this.mNeedsViewWillAppear = true;
        this.runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object info) {
                if (mNeedsViewWillAppear)
                    viewWillAppear();
                mNeedsViewWillAppear = false;
            }
        });
    }

    /**
     * A callback that is already registered still runs, but it finds the flag false and skips
     * viewWillAppear.
     */
    public void cancelViewWillAppear()
    {
        this.mNeedsViewWillAppear = false;
    }

    // -------------------------------------------------- Application Lifecycles --------------------------------------------------

    public void didEnterForeground(){}
    /**
     * Empty hooks for app lifecycle events. didEnterForeground above is the other one.
     */
    public void didEnterBackground(){}

    // -------------------------------------------------- MainViewBaseController --------------------------------------------------

    public MainStore getMainStore()
    {
        // This getter and the ones below keep no state of their own. Each call reads the current
        // object from the main controller.
        return this.mMainViewController.getMainStore();
    }

    public MainCloud getMainCloud() {
        return this.mMainViewController.getMainCloud();
    }

    public MainTracker getMainTracker()
    {
        return this.mMainViewController.getMainTracker();
    }

    public MainAnalytics getMainAnalytics()
    {
        return this.mMainViewController.getMainAnalytics();
    }

    public ArticleStore getArticleStore()
    {
        return this.mMainViewController.getArticleStore();
    }

    public PackageStorage getPackageStorage()
    {
        return this.mMainViewController.getPackageStorage();
    }

    public MyBooksStorage getBooksStorage()
    {
        return this.mMainViewController.getBooksStorage();
    }

    public StoreFileStorage getFileStorage()
    {
        return this.mMainViewController.getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage()
    {
        return this.mMainViewController.getBookcaseStorage();
    }

    public RecentBookList getRecentBooks()
    {
        return this.mMainViewController.getRecentBooks();
    }

    public ReadingNoteList getReadingNotes()
    {
        return this.mMainViewController.getReadingNotes();
    }

    public ReadingHistory getReadingHistory()
    {
        return this.mMainViewController.getReadingHistory();
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return this.mMainViewController.getPlaylistStorage();
    }

    public WishList getWishList()
    {
        return this.mMainViewController.getWishList();
    }

    public AppSettings getAppSettings()
    {
        return this.mMainViewController.getAppSettings();
    }

    public UserSettings getUserSettings()
    {
        return this.mMainViewController.getUserSettings();
    }

    public SharedPreferences getUserDefaults()
    {
        return this.mMainViewController.getUserDefaults();
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return this.mMainViewController.getScriptRuntime();
    }

    public ReadingSeries getReadingSeries()
    {
        return this.mMainViewController.getReadingSeries();
    }

    public String getAppID()
    {
        // The app ID is the main controller's identifier.
        return this.mMainViewController.getIdentifier();
    }

    public MainViewBaseController getMainViewController()
    {
        return this.mMainViewController;
    }

    public String getSubView()
    {
        // Null until setSubView is called.
        return this.mSubView;
    }

    public String getSubViewTitle()
    {
        return this.mNavibarTitle;
    }

    public SubViewOrientation getOrientation()
    {
        return this.mOrientation;
    }

    public void setStatusBarHidden(boolean hidden, boolean animated)
    {
        // Status-bar changes act on the main controller, not on this screen alone.
        this.mMainViewController.setStatusBarHidden(hidden, animated);
    }

    public boolean isStatusBarHidden()
    {
        return this.mMainViewController.isStatusBarHidden();
    }

    public void setStatusBarColor(Color color)
    {
        this.mMainViewController.setStatusBarColor(color);
    }

    public void clearStatusBarColor()
    {
        this.mMainViewController.clearStatusBarColor();
    }

    public void setAutoHidesToolbar(boolean autoHidesToolbar)
    {
        // scrollViewDidScroll reads this flag. When it is false, scrolling never moves the
        // toolbar.
        this.mAutoHidesToolbar = autoHidesToolbar;
    }

    public boolean autoHidesToolbar()
    {
        return this.mAutoHidesToolbar;
    }

    public void setPopupMode(boolean popupMode)
    {
        // The mode is always stored. The navibar receives it only if one is already assigned.
        this.mPopupMode = popupMode;
        if (this.mNavibarView != null)
            this.mNavibarView.setPopupMode(popupMode);
    }

    public boolean isPopupMode()
    {
        return this.mPopupMode;
    }

    public void setSubView(String subView)
    {
        String navibarTitle;
        // The title is looked up by the new subview name before either field changes.
        // reloadNavibar and getSubViewTitle later use the stored title.
        navibarTitle = this.mMainViewController.getNavibarTitleForSubView(subView);
        this.mSubView = subView;
        this.mNavibarTitle = navibarTitle;
    }

    public void setOrientation(SubViewOrientation orientation)
    {
        // Only stores the value. It takes effect on the next layout pass while this screen is
        // current, or on the next viewWillAppear.
        this.mOrientation = orientation;
    }

    public boolean isCurrentSubView()
    {
        return this.mIsCurrentSubView;
    }

    /**
     * Empty hook called when the stored orientation differs from the last one applied.
     */
    public void rotateToOrientation(SubViewOrientation toOrientation)
    {
    }

    // -------------------------------------------------- Navibar --------------------------------------------------

    protected void reloadNavibar()
    {
        // mNavibarView must be non-null here, since it is dereferenced without a check. The
        // navibar is taken down, reconfigured for the current subview and navibar type, and
        // brought back up. The title is set last.
        this.mNavibarView.didDisappear();
        this.mNavibarView.setSubView(this.mSubView, this.getNavibarType());
        this.mNavibarView.didAppear();
        this.mNavibarView.setTitle(this.mNavibarTitle);
    }

    protected void updateNavibar()
    {
        // Like reloadNavibar, this needs a non-null mNavibarView.
        this.mNavibarView.updateStatus();
        this.mNavibarView.updateSubviews();
    }

    protected String getNavibarType()
    {
        // A null type is the default. Subclasses can return their own.
        return null;
    }

    public void disappearSubviews()
    {
    }

    public void dismissPresentedViews()
    {
    }

    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> environment = new HashMap<String, String>();
        // Only Landscape reports "landscape". Portrait and Unknown both report "portrait".
        environment.put("ORIENTATION", this.isLandscape() ? "landscape" : "portrait");
        return environment;
    }

    // -------------------------------------------------- Common Controls --------------------------------------------------

    public boolean isLoginRequired()
    {
        // Default: no login needed. Subclasses override this.
        return false;
    }

    public ArrayList<String> getRequiredMemberships()
    {
        // Default: null, not an empty list.
        return null;
    }

    protected void openBookForItem(MyBooksItem item, String episode, boolean ignoreLocation)
    {
        // Opening a book and closing the reading book are both handled by the main controller.
        this.mMainViewController.openBookForItem(item, episode, ignoreLocation);
    }

    public void closeReadingBook()
    {
        this.mMainViewController.closeReadingBook();
    }

    public void queryProductForIdentifier(String productId, boolean shouldBeCompleted, RunBlock completion)
    {
        // This query and the ones below pass their arguments and completion block to the main
        // controller unchanged. When and how the completion runs is decided there.
        this.mMainViewController.queryProductForIdentifier(productId, shouldBeCompleted, completion);
    }

    public void queryProductListForIdentifiers(ArrayList<String> productIds, boolean shouldBeCompleted, RunBlock completion)
    {
        this.mMainViewController.queryProductListForIdentifiers(productIds, shouldBeCompleted, completion);
    }

    public void querySeriesForIdentifier(String seriesId, boolean shouldBeCompleted, RunBlock completion)
    {
        this.mMainViewController.querySeriesForIdentifier(seriesId, shouldBeCompleted, completion);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> seriesIds, boolean shouldBeCompleted, RunBlock completion)
    {
        this.mMainViewController.querySeriesListForIdentifiers(seriesIds, shouldBeCompleted, completion);
    }

    public void queryItemForIdentifier(String itemId, boolean shouldBeCompleted, RunBlock completion)
    {
        this.mMainViewController.queryItemForIdentifier(itemId, shouldBeCompleted, completion);
    }

    public void queryItemListForIdentifiers(ArrayList<String> itemIds, boolean shouldBeCompleted, RunBlock completion)
    {
        this.mMainViewController.queryItemListForIdentifiers(itemIds, shouldBeCompleted, completion);
    }

    public void queryMembershipForIdentifier(String membershipId, RunBlock completion)
    {
        this.mMainViewController.queryMembershipForIdentifier(membershipId, completion);
    }

    public void queryPointsForIdentifier(String pointsId, RunBlock completion)
    {
        this.mMainViewController.queryPointsForIdentifier(pointsId, completion);
    }

    public void queryEventForIdentifier(String eventId, RunBlock completion)
    {
        this.mMainViewController.queryEventForIdentifier(eventId, completion);
    }

    public void queryProductListForPurchases(RunBlock runBlock)
    {
        this.mMainViewController.queryProductListForPurchases(runBlock);
    }

    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> invoices, RunBlock completion)
    {
        this.mMainViewController.queryItemListForProductInvoicesWithHandler(invoices, completion);
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> productList, RunBlock completion)
    {
        this.mMainViewController.queryItemListForProducts(productList, completion);
    }

    public void querySeriesListForItems(ArrayList<StoreItem> itemList, RunBlock completion)
    {
        this.mMainViewController.querySeriesListForItems(itemList, completion);
    }

    public void presentPopupViewController(SubViewController viewController)
    {
        // Popups are presented and dismissed by the main controller, so a popup SubViewController
        // is hosted there, not here.
        this.mMainViewController.presentPopupViewController(viewController);
    }

    public void dismissPopupViewController()
    {
        this.mMainViewController.dismissPopupViewController();
    }

    protected void presentBookViewControllerForEpisode(PapyrusBook book, String episode, long location, boolean ignoreLocation)
    {
        // The two book overloads go to differently shaped presentBookViewControllerForEpisode
        // calls on the main controller. This one passes a location and ignoreLocation, and the
        // next one passes only an identifier.
        this.mMainViewController.presentBookViewControllerForEpisode(book, episode, location, ignoreLocation);
    }

    protected void presentBookViewController(PapyrusBook file, String identifier)
    {
        this.mMainViewController.presentBookViewControllerForEpisode(file, identifier);
    }

    protected void presentArticleViewController(PapyrusArticle file)
    {
        this.mMainViewController.presentArticleViewController(file);
    }

    protected void presentWebViewController(Uri url)
    {
        this.mMainViewController.presentWebViewController(url);
    }

    public void openURLWithTarget(Uri url, String target)
    {
        // The target string is passed as is, and the main controller interprets it.
        this.mMainViewController.openURLWithTarget(url, target);
    }

    public void alertToLogin()
    {
        // All three login prompts are handled by the main controller.
        this.mMainViewController.alertToLogin();
    }

    public void promptToLogin()
    {
        this.mMainViewController.promptToLogin();
    }

    public void promptToLoginWithMessage(String message)
    {
        this.mMainViewController.promptToLoginWithMessage(message);
    }

    public void freezeWithMessage(String message)
    {
        // A screen that is not current cannot freeze the shared UI.
        if (this.mIsCurrentSubView)
            this.mMainViewController.freezeWithMessage(message);
    }

    public void unfreeze()
    {
        // Unlike freezeWithMessage, this has no current-screen check, so any screen can unfreeze.
        this.mMainViewController.unfreeze();
    }

    public void addOperation(Runnable operation)
    {
        // Operations go to this controller's own queue, created in the constructor, not to the
        // main controller.
        this.mOperationQueue.addOperation(operation);
    }

    // -------------------------------------------------- Rotation Lock --------------------------------------------------

    public boolean isLandscape()
    {
        // Unknown counts as not landscape.
        return this.mOrientation == SubViewOrientation.Landscape;
    }

    public void lockRotation()
    {
        // The flag is set before configureOrientation is called, so shouldAutorotate already
        // returns true-or-false to match during that call. unlockRotation does the same for false.
        this.mLockRotation = true;
        this.mMainViewController.configureOrientation();
    }

    public void unlockRotation()
    {
        this.mLockRotation = false;
        this.mMainViewController.configureOrientation();
    }

    // --------------------------------------------------------------------------------------------------------------

    @Override
    public ViewGroup getRootView()
    {
        // This screen has no root of its own; it uses the main controller's root view.
        return this.mMainViewController.getRootView();
    }

    protected void showNavibarAnimated(boolean animated)
    {
        if (this.mNavibarView != null) {
            // The target frame keeps the current x and the bounds size and sets y to 0. The values
            // are captured before the 300 ms animation block runs.
            final float x = this.mNavibarView.getFrame().x;
            final float y = 0.0f;
            final float w = this.mNavibarView.getBounds().width;
            final float h = this.mNavibarView.getBounds().height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                this.mNavibarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    protected void hideNavibarAnimated(boolean animated)
    {
        if (this.mNavibarView != null) {
            final float x = this.mNavibarView.getFrame().x;
            // A y of minus the height puts the navibar fully above the top edge. Example: a height
            // of 56 gives y = -56, so the bottom edge sits at 0.
            final float y = -this.mNavibarView.getBounds().height;
            final float w = this.mNavibarView.getBounds().width;
            final float h = this.mNavibarView.getBounds().height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                this.mNavibarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    protected boolean isNavibarVisible()
    {
        // Relies on the navibar's own isVisible result, not on its frame position.
        return this.mNavibarView != null && this.mNavibarView.isVisible();
    }

    protected void showToolbarAnimated(boolean animated)
    {
        if (this.mToolbarView != null) {
            final float x = BKView.getFrame(this.mToolbarView).x;
            // Aligns the toolbar to the bottom of this controller's view. Example: a view height
            // of 800 and a toolbar height of 60 give y = 740.
            final float y = BKView.getBounds(this.getView()).height - BKView.getBounds(this.mToolbarView).height;
            final float w = BKView.getBounds(this.mToolbarView).width;
            final float h = BKView.getBounds(this.mToolbarView).height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            } else {
                BKView.setFrame(this.mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    protected void hideToolbarAnimated(boolean animated)
    {
        if (this.mToolbarView != null) {
            final float x = BKView.getFrame(this.mToolbarView).x;
            // A y equal to the view height puts the toolbar just past the bottom edge. With the
            // 800-high view above, y = 800.
            final float y = BKView.getBounds(this.getView()).height;
            final float w = BKView.getBounds(this.mToolbarView).width;
            final float h = BKView.getBounds(this.mToolbarView).height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            } else {
                BKView.setFrame(this.mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    protected boolean isToolbarVisible()
    {
        // Uses BKView.isVisible, not the toolbar frame, to decide visibility.
        return this.mToolbarView != null && BKView.isVisible(this.mToolbarView);
    }

    public void showSubviews(View subviews[])
    {
        // The array must be non-null. Each element gets VISIBLE.
        for (View subview : subviews)
            subview.setVisibility(View.VISIBLE);
    }

    public void hideSubviews(View subviews[])
    {
        // GONE also removes each view's space from the layout, which INVISIBLE would keep.
        for (View subview : subviews)
            subview.setVisibility(View.GONE);
    }

    public void setScrollsToTopOnSubview(View subview)
    {
        // Marks the given subview as the main controller's scroll-to-top target.
        this.mMainViewController.setScrollsToTopOnSubview(subview);
    }

    public void presentViewController(Intent intent, boolean animated)
    {
        // Presenting an Intent and dismissing are both done by the main controller.
        this.mMainViewController.presentViewController(intent, animated);
    }

    public void dismissViewController(boolean animated)
    {
        this.mMainViewController.dismissViewController(animated);
    }

    protected boolean handleBackPressed()
    {
        // Default false. Subclasses that handle the back press return true.
        return false;
    }

    // -------------------------------------------------- Papyrus SbmlView --------------------------------------------------

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // SbmlView content uses the main controller as its root view controller.
        return this.mMainViewController;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        // This getter and the SbmlView delegate getters below return null by default. Subclasses
        // supply real values.
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView)
    {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        // Matches isLandscape, so Unknown reads as portrait.
        return this.isLandscape();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView)
    {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
    {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String valueIdentifier)
    {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
    {
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params)
    {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String extension)
    {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject context)
    {
        // The action comes from the button's "action" property. Params wrap the button's object. A
        // button without an action does nothing. The context argument is unused, and the third
        // argument to performActionWithParams is null.
        String action = button.valueForProperty("action", null);
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(button.getObject());
        if (action != null)
            this.mMainViewController.performActionWithParams(action, params, null);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects)
    {
        // Same as for buttons, but for the checkbox. The objects list is not used.
        String action = checkBox.valueForProperty("action", null);
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        if (action != null)
            this.mMainViewController.performActionWithParams(action, params, null);
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject context)
    {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct)
    {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView)
    {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView targetObjectView)
    {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView maximizedObjectView)
    {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView exceptObjectView)
    {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView exceptObjectView)
    {
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView sourceObjectView)
    {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message)
    {
        // This goes through freezeWithMessage, so an SbmlView on a screen that is not current
        // cannot freeze the UI.
        this.freezeWithMessage(message);
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {
        // Unconditional, as in unfreeze.
        this.unfreeze();
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation)
    {
        // Operations from the SbmlView join this controller's queue.
        this.addOperation(operation);
    }

    // -------------------------------------------------- BKScrollView --------------------------------------------------

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView)
    {
        // The toolbar reacts only to moves of more than 20 between the stored offset and the
        // current one, and only at offsets above 0. Example: stored 0, scroll to 30: hide,
        // mScrollsToForward false, stored 30. At 15 nothing happens, since the difference is 15.
        // At 5 the difference is 25, so the toolbar shows, mScrollsToForward becomes true and 5 is
        // stored. At 0 nothing is stored.
        if (this.mAutoHidesToolbar) {
            int scrollOffsetY = scrollView.getScrollY();
            // The stored offset changes only inside this branch, so small moves add up against the
            // last accepted position and are not lost.
            if (Math.abs(this.mLastScrollOffsetY - scrollOffsetY) > 20 && scrollOffsetY > 0) {
                if (this.mLastScrollOffsetY < scrollOffsetY) {
                    if (this.isToolbarVisible()) this.hideToolbarAnimated(true);
                    this.mScrollsToForward = false;
                }
                else if (this.mLastScrollOffsetY > scrollOffsetY) {
                    // Showing needs both a hidden toolbar and a previous downward move, so an
                    // upward move with no hide before it does nothing.
                    if (!this.mScrollsToForward && !this.isToolbarVisible()) this.showToolbarAnimated(true);
                    this.mScrollsToForward = true;
                }
                this.mLastScrollOffsetY = scrollOffsetY;
            }
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate)
    {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView)
    {
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView)
    {
        // Null disables zooming for scroll views that use this delegate.
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view)
    {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale)
    {
    }

    // -------------------------------------------------- Protected Member Variables --------------------------------------------------

    protected SubViewNavibarView mNavibarView;
    /**
     * May be null. The toolbar helpers check for null before use.
     */
    protected View mToolbarView;
    /**
     * The orientation last passed to rotateToOrientation, compared with mOrientation to find a
     * pending rotation.
     */
    protected SubViewOrientation mLastOrientation;
    /**
     * Read by shouldAutorotate.
     */
    protected boolean mLockRotation;
    /**
     * True between viewWillAppear and viewDidDisappear. It controls layout-time rotation and
     * freezing.
     */
    protected boolean mIsCurrentSubView;
    /**
     * The last scroll offset accepted by scrollViewDidScroll. The 20-point threshold is measured
     * from it.
     */
    protected int mLastScrollOffsetY;
    /**
     * False after the toolbar was hidden by a downward scroll, which lets the next upward move
     * show it again.
     */
    protected boolean mScrollsToForward;
    /**
     * Created in the constructor and fed by addOperation.
     */
    protected OperationQueue mOperationQueue;
    protected View mContentView;

    // -------------------------------------------------- Private Member Variables --------------------------------------------------

    private SubViewOrientation mOrientation;
    /**
     * Kept even when no navibar exists.
     */
    private boolean mPopupMode;
    /**
     * Set once in the constructor. Nearly every method depends on it.
     */
    private MainViewBaseController mMainViewController;
    /**
     * The subview name, used for status-bar, title and navibar lookups.
     */
    private String mSubView;
    /**
     * The navibar title looked up in setSubView.
     */
    private String mNavibarTitle;
    private boolean mAutoHidesToolbar;

    // --------------------------------------------------------------------------------------------------------------

    @Override
    public void release()
    {
        // Adds no cleanup of its own beyond the superclass release.
        super.release();
    }

}
