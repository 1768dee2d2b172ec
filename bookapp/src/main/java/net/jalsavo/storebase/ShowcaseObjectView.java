/*
 * Shows a scrollable set of store display units in a tile view, set up entirely from a
 * PapyrusObject's properties. setObject reads those properties, builds the tile view and either
 * loads at once or waits for didActivate. reloadData resets per-load state, stamps a new load
 * signature and requests the first batch, whose arrival goes through didUpdateDisplayUnits or
 * didSearchDisplayUnits into loadMoreCells, which inserts cells. Units come from the store
 * catalog, a JSON URL, a bundled file or a script, and are cached by index in mCachedDisplayUnits
 * beside the parallel selection list mSelectedArray. Header, footer, toolbar, empty and
 * search-intro views receive the same lifecycle and lookup calls as the showcase.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;
import android.graphics.drawable.ColorDrawable;
import net.jalsavo.papyrus.PapyrusUtil;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Static registry from a type string to a class. It is created on the first registration and
     * stays null until then, so every lookup before that returns null.
     */
    private static HashMap<String, Class> sClassMap = null;

    /**
     * These seven references come from the owner in setOwner. They are only refreshed while an
     * owner is set, so code that uses them, such as series mode in setObject, needs setOwner to
     * have been called first.
     */
    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected HistoryList mHistoryList;

    /**
     * The tile view that lays out and scrolls the cells. loadImplForObject assigns it inside
     * setObject, and most methods dereference it, so they can only run after setObject.
     */
    protected ShowcaseObjectViewImpl mImpl;
    /**
     * Tracks the display units of selected cells for purchase pricing. selectCellAtIndex and
     * selectAllCells lock it, add units from background lookups, then commit.
     */
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseToolbarView mToolbarView;
    protected BKPageControl mPageControl;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected View mLoadMoreView;
    protected View mReloadView;

    protected boolean mUsesCollection;
    /**
     * The showcase name used as the catalog key. It starts as the "__DEFAULT__" marker when no
     * name is given, and setObject replaces that marker with the data URL, file name or script
     * name.
     */
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * The category that filters catalog lookups. When set, its identifier picks the ForCategory
     * variants of every catalog query and is sent with each data request.
     */
    private DisplayUnit mCategory;
    /**
     * Optional membership filter. When non-null it is passed to the catalog lookup overloads that
     * take a membership argument.
     */
    private String mMembership;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;

    /**
     * The sort order and key read from markup. mSortRule, built from them, is what later calls
     * change and send, so the two can differ after sortBySortKey or setStateParams.
     */
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    private String mSortKey;
    private CatalogSortRule mSortRule;
    private int mSelectedColor;
    /**
     * Caps the number of cells shown; 0 means no cap. Checked in sortDisplayUnits, loadMoreCells
     * and both tile and grid counts.
     */
    private int mMaxCellCount;
    /**
     * Zero-based count of leading units to skip. Every cell index is shifted by it when fetching
     * units, and the first request asks for this many extra units.
     */
    private int mFirstCell;
    private String mDataScript;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAnimatesToolbar;
    private boolean mClipsCellBounds;
    private int mHiddenHeaderColor;
    private PapyrusImage mHiddenHeaderImage;
    private int mHiddenFooterColor;
    private PapyrusImage mHiddenFooterImage;
    private boolean mExpiryLabelsHidden;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;
    private float mToolbarHeight;
    protected BKGeometry.BKGravity mToolbarPosition;
    /**
     * Toolbar slide duration in milliseconds, converted from the seconds given in markup.
     */
    protected long mToolbarAnimateDuration;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected float mPageControlHeight;
    private PapyrusImage mDividerImage;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected Side mPageControlMargin;
    protected StoreObjectView mAlternateToolbarOwner;
    /**
     * Scroll speed, in dp, above which cells are filled with the transient unit instead of real
     * data. It is converted to pixels before each comparison with mScrollVelocity.
     */
    protected float mTransientScrollThreshold;
    /**
     * Stamp of the current load. Background blocks capture it and drop their result when it has
     * changed, so a result from before a reload never lands in the lists of the new load.
     */
    protected int mLoadSignature;

    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mHasToolbar;
    protected boolean mHasPageControl;
    protected boolean mInnerPageControl;
    private boolean mSortable;
    private boolean mSelectable;
    private boolean mSearchMode;
    private boolean mTransientMode;
    private boolean mEditing;
    private boolean mPagingEnabled;
    private boolean mEagerLoading;
    private boolean mBackgroundLoading;
    private boolean mLoadsImmediately;
    private boolean mExtendsData;
    private boolean mDataDownloadable;
    private boolean mClearWhenSearch;
    private boolean mClearWhenReload;
    private boolean mDecodesHtml;
    protected boolean mSeriesMode;
    private boolean mHistoryEnabled;
    /**
     * Number of selected cells. It is adjusted only on a real change of state, so selecting an
     * already selected index does not count twice.
     */
    protected int mSelectedCount;
    /**
     * Indexes held while the discard prompt is open; didClickButtonAtIndex reads them for tag 1001
     * and then clears them.
     */
    protected IndexSet mIndexesToPrompt;
    /**
     * Tracks content-offset changes to estimate scroll speed; the transient-mode checks in the
     * tile data source compare it to mTransientScrollThreshold.
     */
    protected BKScrollVelocity mScrollVelocity;
    protected boolean mSearchingKeyword;
    /**
     * True while a reload is pending. requestMoreCells then asks from index 0, and the first
     * answer calls resetMoreCells to clear the old cells before new ones go in.
     */
    protected boolean mReloadingData;
    /**
     * Set by cancelSearching. The background scan in searchDisplayUnits checks it between batches,
     * and each posted match checks it again before inserting.
     */
    protected boolean mCancelSearching;
    /**
     * True while a batch request is in flight. scrollViewDidScroll will not request another batch
     * while it is set.
     */
    protected boolean mLoadingCells;
    protected boolean mKeepsState;
    /**
     * Set when loadMoreCells finds nothing left to add; it stops bottom-of-list requests until
     * reloadData or reloadCells clears it.
     */
    protected boolean mNoMoreCell;
    /**
     * Offset at the last toolbar decision. It is updated only when a move passes the 10 dp
     * threshold, so small moves add up until they cross it.
     */
    protected float mLastScrollOffsetY;
    /**
     * Direction memory for the auto-hiding toolbar. scrollViewDidScroll sets it true after an
     * upward step and false after a downward step, and each hide or show needs the opposite
     * earlier step.
     */
    protected boolean mScrollsToForward;

    /**
     * Units fetched once into memory by sortDisplayUnits. When non-null it takes precedence over
     * mSortedArray and the catalog for every count and index lookup.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * Per-index cache of resolved units. A null entry means the unit at that index has not been
     * fetched yet; the list grows and shrinks in step with the cells.
     */
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * Selection flags parallel to mCachedDisplayUnits. Any non-null entry means selected and null
     * means not selected; entries are never set to false.
     */
    protected ArrayList<Boolean> mSelectedArray;
    /**
     * Shuffled list of catalog indexes for random order. getDisplayUnitAtIndex maps cell index i
     * through it, so entry i is the catalog index shown at position i.
     */
    protected ArrayList<Integer> mSortedArray;
    /**
     * Search results in display order. Null means no search has run yet, which isWaitingToSearch
     * treats as waiting for a keyword.
     */
    protected ArrayList<DisplayUnit> mSearchResults;
    /**
     * Units cached by identifier. Every access except the value iteration in
     * discardCachedDisplayUnits takes the map's own lock.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    protected ArrayList<PapyrusObjectView> mEditViews;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected ArrayList<CellObjectView> mCellViews;
    /**
     * Views that follow the scroll offset; scrollViewDidScroll sends each of them the clamped
     * content offset.
     */
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    /**
     * Object views taken from visible cells before a reload. getCachedViewForObject hands them out
     * again, and purgeCachedObjects releases whatever is left.
     */
    protected ArrayList<PapyrusObject> mObjectCache;

    /**
     * Cell backgrounds cycled by index; see getBackgroundColorForCellAtIndex.
     */
    private ArrayList<Drawable> mCellBackgroundColors;

    /**
     * Unit whose data is merged into the header, footer, toolbar, empty and search-intro units; in
     * series mode it is built from the series history.
     */
    protected DisplayUnit mDisplayUnitForSubviews;
    /**
     * Unit last passed to slave cells, so a slave attached later gets the same unit.
     */
    protected DisplayUnit mDisplayUnitForSlaveCell;

    private String mAppearance;
    private String mFilename;
    protected String mKeywordToSearch;
    private boolean mLoadsMore;
    /**
     * Number of real cells, without padding, as last computed by getNumberOfTilesInTileView or
     * grown by loadMoreCells. Cell indexes below it get real units; indexes at or above it are
     * padding.
     */
    protected int mActualNumberOfCells;
    /**
     * Batch size for each request. When the markup leaves it at 0, loadTileViewWithHelper replaces
     * it with the tile view's default.
     */
    private int mMoreCount;
    /**
     * Set when the user pulls past the reload view; scrollViewDidEndDecelerating then calls
     * reloadCells and clears it.
     */
    protected boolean mNeedsReloading;
    /**
     * Set when a keyword is given in markup for local data, so the first load calls searchKeyword
     * instead of reloadData.
     */
    protected boolean mNeedsSearching;
    /**
     * While true, needsBackgroundLoading ignores background-loading, so the updateStatus inside
     * didSelectCellAtIndex resolves units synchronously.
     */
    protected boolean mLockBackgroundLoading;
    private String mFocusedCell;
    private boolean mAutofocus;
    /**
     * Index of the focused cell. reloadData sets it to Integer.MAX_VALUE - 1, the value
     * getIndexOfFocusedCell compares against BaseKit.NotFound.
     */
    protected int mFocusedIndex;
    /**
     * Makes the next scrollToFocusedCell use the animates-when-focus@start flag; that call clears
     * it.
     */
    protected boolean mFocusingInitially;
    /**
     * One-shot callback run after the next batch arrives; didUpdateDisplayUnits and
     * didSearchDisplayUnits run it and then clear it.
     */
    protected RunBlock mLoadingHandler;

    /**
     * Registers a class for a type in the static map shared by every showcase. Registering the
     * same type twice keeps only the later class, because HashMap.put overwrites.
     */
    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null)
            sClassMap = new HashMap<String, Class>();
        sClassMap.put(type, objectClass);
    }

    /**
     * Returns null both when nothing has been registered yet and when the type has no entry.
     */
    public static Class getObjectClassForType(String type) {
        Class result = null;
        if (sClassMap != null) {
            result = sClassMap.get(type);
        }
        return result;
    }

    /**
     * Supplies every subview this showcase places. getDataSource casts the owner to StoreBaseView,
     * so the owner has to be a StoreBaseView, and that class has to implement this interface.
     */
    public interface DataSource {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
}

    /**
     * Notices sent to the owner. Every call site checks that the owner implements this interface
     * first, so an owner that does not simply gets no notices.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseObjectView, ShowcaseViewCell cell, DisplayUnit displayUnit);
}

    public ShowcaseObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Allocates the collections and helpers that setObject and reloadData use, so these must exist
     * before any property is read. setClipChildren(false) lets child views draw outside this
     * view's bounds.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        mCachedDisplayUnits = new ArrayList<DisplayUnit>();
        mSelectedArray = new ArrayList<Boolean>();
        mDisplayUnitCache = new HashMap<String, DisplayUnit>();
        mEditViews = new ArrayList<PapyrusObjectView>();
        mPurchaseButtons = new ArrayList<PapyrusButton>();
        mPriceLabels = new ArrayList<PapyrusLabel>();
        mSelectedCountLabels = new ArrayList<PapyrusLabel>();

        mCellViews = new ArrayList<CellObjectView>();
        mScrollFollowers = new ArrayList<PapyrusObjectView>();
        mPurchasesHelper = new ShowcasePurchasesHelper(this);
        mScrollVelocity = new BKScrollVelocity();

        mSelectedColor = Color.TRANSPARENT;
        mPageControlMargin = new Side(0, 0, 0, 0);
        mPageDotSize = new Size(0, 0);
        mLastScrollOffsetY = 0;
        mScrollsToForward = false;
        setClipChildren(false);
    }

    /**
     * Creates the page control hidden. It is not added to this view here; didMoveToSuperview adds
     * it to the parent, so its frame is in the parent's coordinates.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(BKViewAutoresizingNone);
        mPageControl.setHidden(true);
    }

    @Override
    protected void layoutSubviews() {
        // The page control lives in the parent, so its frame must be recomputed whenever this view
        // is laid out again.
        super.layoutSubviews();
        if (mHasPageControl)
            layoutPageControl();
    }

    /**
     * Puts the page control in the same parent as this view. That is why layoutPageControl adds
     * this view's frame origin to the control's position.
     */
    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).addView(mPageControl);
        }
    }

    /**
     * Casts the owner to StoreBaseView; a different owner type throws ClassCastException on every
     * subview request.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    /**
     * Copies the store, analytics, books, bookcase, recent-books and history references from the
     * owner. When the owner is null the old references are kept rather than cleared.
     */
    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
        mMainAnalytics = (owner != null) ? getMainAnalytics() : mMainAnalytics;
        mBooksStorage = (owner != null) ? getBooksStorage() : mBooksStorage;
        mBookcaseStorage = (owner != null) ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks = (owner != null) ? getRecentBooks() : mRecentBooks;
        mReadingHistory = (owner != null) ? getReadingHistory() : mReadingHistory;
    }

    /**
     * Reads every markup property into fields, builds the tile view, and loads immediately when
     * lazy-loading is off. The order matters: mCatalog must be set before categories resolve, and
     * mImpl must exist before its header and footer are reset.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // "__DEFAULT__" marks a missing name. The data URL, file name and script name then replace
        // it in that order, and only while the marker is still there, so the first one present
        // becomes the name.
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalog = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String category = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);

        // Strips the suffix and switches to collections: "shelf@collection" becomes the name
        // "shelf" with mUsesCollection set.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();
        // An explicit catalog identifier overrides the default catalog; categories below resolve
        // against whichever catalog results.
        if (catalog != null)
            mCatalog = getCatalogForIdentifier(catalog);
        mSubcatalog = subcatalog;
        mCategory = null;
        // The category is resolved against the catalog set just above;
        // getCategoryForIdentifierInSubcatalog always returns a unit, building one when the
        // catalog has none.
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }
        mMembership = membership;

        mHasHeader = boolValueForProperty("has-header", false);
        mHasFooter = boolValueForProperty("has-footer", false);
        mHasToolbar = boolValueForProperty("has-toolbar", false);
        mHasPageControl = boolValueForProperty("has-page-control", false);
        mSortable = boolValueForProperty("sortable", false);
        mSelectable = boolValueForProperty("selectable", false);
        mSearchMode = boolValueForProperty("search-mode", false);
        mTransientMode = boolValueForProperty("transient-mode", false);
        mEditing = boolValueForProperty("editing", false);
        mPagingEnabled = boolValueForProperty("page-enabled", false);
        mEagerLoading = boolValueForProperty("eager-loading", false);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        // Lazy loading defaults to true, so by default this is false and the first load waits for
        // didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mClearWhenSearch = boolValueForProperty("clear-when-search", true);
        mClearWhenReload = boolValueForProperty("clear-when-reload", true);
        mDecodesHtml = boolValueForProperty("decodes-html", false);
        mMaxCellCount = intValueForProperty("max-cell-count", 0);
        // First-cell is one-based in markup and stored zero-based: the default 1 gives 0, and a
        // value of 3 skips the first two units.
        mFirstCell = intValueForProperty("first-cell", 1) - 1;
        mSeriesMode = boolValueForProperty("series-mode", false);
        mHistoryEnabled = boolValueForProperty("history-enabled", false);
        mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
        mClipsCellBounds = boolValueForProperty("clips-cell-bounds", false);

        mHiddenHeaderColor = colorForProperty("hidden-header-color", Color.TRANSPARENT);
        mHiddenFooterColor = colorForProperty("hidden-footer-color", Color.TRANSPARENT);
        mHiddenHeaderImage = imageForProperty("hidden-header-image", false);
        mHiddenFooterImage = imageForProperty("hidden-footer-image", false);

        // Expiry labels start hidden unless the markup says otherwise.
        mExpiryLabelsHidden = boolValueForProperty("expiry-labels-hidden", true);

        // Header, footer and toolbar sizes are only read when that part is enabled; otherwise the
        // fields stay 0.
        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
        }
        if (mHasFooter) {
            mFooterWidth = helper.resolveLengthForProperty("footer-width");
            mFooterHeight = helper.resolveLengthForProperty("footer-height");
        }
        if (mHasToolbar) {
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        }
        if (mAnimatesToolbar) {
            // Converts seconds to milliseconds: the default 0.3 gives 300.
            mToolbarAnimateDuration = (long)(floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }
        // Page-control settings are only read when the control is enabled; the dot size and
        // spacing are copied into the control here.
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");
            mPageControl.setActivePageDot(drawableForProperty("active-page-dot"));
            mPageControl.setInactivePageDot(drawableForProperty("inactive-page-dot"));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        mPageControl.setHidden(!mHasPageControl);

        // The sort rule exists only for sortable showcases. Code that reads mSortRule, such as
        // getStateParams, getEnvironment and setStateParams, checks mSortable first.
        if (mSortable) {
            String sortKey = valueForProperty("sortkey", null);
            mSortKey = sortKey;
            mSortOrder = sortOrderForProperty("sortorder");
            mSortRule = new CatalogSortRule();
            mSortRule.sortKey = mSortKey;
            mSortRule.sortOrder = mSortOrder;
        }
        if (mSelectable) {
            int selectedColor = colorForProperty("selected-color", Color.TRANSPARENT);
            mSelectedColor = selectedColor;
        }
        // The data URL takes over the default name, so two downloadable showcases without names
        // but with the same URL share catalog data.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
            if (mDataURL != null) {
                if (mName.equals("__DEFAULT__")) {
                    mName = mDataURL.toString();
                }
            }
        }
        // A keyword preset in markup starts a search on the first load only for data that is not
        // downloadable; downloadable showcases go through reloadData and requestMoreCells.
        if (mSearchMode) {
            mKeywordToSearch = valueForProperty("keyword", null);
            if (mKeywordToSearch != null && !mDataDownloadable)
                mNeedsSearching = true;
        }
        // A bundled file name becomes the showcase name only if neither a name nor a data URL set
        // it.
        mFilename = valueForProperty("filename", null);
        if (mFilename != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mFilename;
            }
        }
        // A script name becomes the showcase name only if nothing earlier set it.
        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mDataScript;
            }
        }
        mLoadsMore = boolValueForProperty("loads-more", false);
        mMoreCount = intValueForProperty("more-count", 0);
        mAppearance = valueForProperty("appearance", null);
        mFocusedCell = valueForProperty("focused-cell", null);
        mAutofocus = boolValueForProperty("autofocus", false);

        // focus-when-loading replaces autofocus only when present, so its absence keeps the
        // autofocus value.
        String focusWhenLoading = valueForProperty("focus-when-loading", null);
        if (focusWhenLoading != null) {
            mAutofocus = boolValueForProperty("focus-when-loading", mAutofocus);
        }

        // Uses mReadingHistory from setOwner; the owner therefore has to be set before setObject
        // in series mode.
        if (mSeriesMode) {
            String seriesIdentifier = valueForProperty("series", null);
            if (seriesIdentifier != null) {
                HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
                mHistoryList = seriesHistory;
            }
        }
        // Runs after the series block, so when both series and history are enabled the showcase
        // history replaces the series history.
        if (mHistoryEnabled) {
            String historyIdentifier = valueForProperty("history", null);
            if (historyIdentifier != null) {
                HistoryList showcaseHistory = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyIdentifier);
                mHistoryList = showcaseHistory;
            }
        }
        // Releases the previous divider image before retaining the new one, so repeated setObject
        // calls keep one reference.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(imageForProperty("divider-image", false));
        // Default threshold of 2000 dp; the tile data source converts it to pixels on each check.
        mTransientScrollThreshold = floatValueForProperty("transient-scroll-threshold", 2000);
        // Creates mImpl; every line below that touches mImpl depends on this call.
        loadImplForObject(object, helper);

        // place page-control to top
        bringChildToFront(mPageControl);

        // reset header and footer view
        mImpl.setHeaderView(null);
        mImpl.setFooterView(null);

        // calculate cell background colors
        mCellBackgroundColors = getCellBackgroundColorsWithHelper(helper);

        // load immediately
        if (mLoadsImmediately) {
            // A keyword from markup makes the first load a search; otherwise it is a plain reload.
            if (mNeedsSearching) {
                searchKeyword(mKeywordToSearch);
            } else {
                reloadData();
            }
        }
    }

    /**
     * Restarts loading from nothing: clears sorting state, resets the per-index lists, stamps a
     * new load signature, asks for the first batch, and rebuilds the toolbar, empty view, search
     * intro and controls. Every path that changes what is shown ends here.
     */
    @Override
    public void reloadData() {
        // Clears mDisplayUnits and mSortedArray, so counts fall back to the catalog until
        // sortDisplayUnits runs.
        buildDisplayUnits();

        // For URL, file or script data: when clearing, the catalog showcase is emptied so the
        // first request starts from index 0; otherwise the old cells stay and mReloadingData makes
        // the first answer clear them through resetMoreCells.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            if (mClearWhenReload) {
                resetMoreData();
            } else {
                mReloadingData = true;
                mNoMoreCell = false;
            }
            // The load-more and reload views are made anew on each reload; both cast the owner to
            // StoreBaseView to get its delegate.
            mLoadMoreView = getLoadMoreView();
            mReloadView = getReloadView();
        }
        if (mSortable)
            sortDisplayUnits();
        // Sizes both per-index lists to the current unit count with null entries, meaning nothing
        // fetched and nothing selected.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        BKArrayList.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());

        mPurchasesHelper.removeAllDisplayUnits();
        mScrollVelocity.reset();

        // Selection and focus do not survive a reload; the focus value set here is the one
        // getIndexOfFocusedCell compares against BaseKit.NotFound.
        mSelectedCount = 0;
        mFocusedIndex = Integer.MAX_VALUE - 1;
        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();

        // Millisecond time cut down to an int. It is only compared for equality, so blocks that
        // captured the old value ignore their results after this line.
        mLoadSignature = (int)(new Date().getTime());

        // URL, file and script data, and load-more showcases, fetch their first batch now; plain
        // catalog showcases get their cells from reloadDataForImpl.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }
        if (mHasToolbar) {
            reloadToolbarView();
        }
        // Without clear-when-reload the tile view keeps showing the old cells until the first
        // answer calls resetMoreCells.
        if (mClearWhenReload) {
            reloadDataForImpl();
        }
        if (mAutofocus) {
            mFocusingInitially = true;
            scrollToFocusedCell();
        }
        if (mHasPageControl) {
            updatePageControl();
        }
        // Old empty and search-intro views are dropped so updateEmptyView and
        // updateSearchIntroView below build them for the new data.
        if (mEmptyView != null) {
            mEmptyView.removeFromSuperview();
            mEmptyView = null;
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView = null;
        }
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, true);
        }
        mKeepsState = false;
        updateEmptyView();
        updateSearchIntroView();
        // Clears the control lists and rebuilds them from the views the owner currently lists for
        // this identifier.
        resetControls();
        configureControls();

        performActionWhenLoaded();
        performScriptWhenLoaded();

        // Releases object views leased by cacheObjects that no new cell claimed through
        // getCachedViewForObject.
        purgeCachedObjects();
    }
	
	/**
	 * Refreshes every subview and visible cell after a change of state, then the bound controls.
	 */
	@Override
	public void updateStatus()
	{
		super.updateStatus();
		
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
		{
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			headerView.updateStatus();
			headerView.updateSubviews();
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView)
		{
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			footerView.updateStatus();
			footerView.updateSubviews();
		}
		
		if (mToolbarView != null) {
			mToolbarView.updateStatus();
			mToolbarView.updateSubviews();
		}
		
		if (mEmptyView != null) {
			mEmptyView.updateStatus();
			mEmptyView.updateSubviews();
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.updateStatus();
			mSearchIntroView.updateSubviews();
		}
		
		// Cells without a unit are padding, so only cells with a unit get their selection and
		// focus recomputed; every visible cell still refreshes its status and subviews.
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			if (cell.getDisplayUnit() != null) {
				cell.setSelected(isSelectedCellForDisplayUnit(cell, cell.getDisplayUnit()));
				cell.setFocused(isFocusedCellForDisplayUnit(cell, cell.getDisplayUnit()));
			}
			cell.updateStatus();
			cell.updateSubviews();
		}
		
		updateControls();
	}
	
	/**
	 * Lays out the toolbar first, since that also shrinks mImpl to leave room, and then lets the
	 * tile view lay out its cells.
	 */
	@Override
	public void updateLayout()
	{
		if (mToolbarView != null) {
			layoutToolbarView();
		}
		
		mImpl.updateLayout();
	}
	
	public String getName() {
		return mName;
	}
	
	public String getAlternateName() {
		return mAlternateName;
	}
	
	public StoreCatalog getCatalog() {
		return mCatalog;	
	}
	
	public String getSubcatalog() {
		return mSubcatalog;	
	}
	
	public DisplayUnit getCategory() {
		return mCategory;	
	}

	public Size getCellSize() {
		return mImpl.getCellSize();	
	}
	
	public boolean hasHeader() {
		return mHasHeader;
	}
	
	public boolean hasFooter() {
		return mHasFooter;
	}
	
	public boolean hasToolbar() { 
		return mHasToolbar;
	}
	
	public float getHeaderWidth() {
		return mHeaderWidth;
	}
	
	public float getHeaderHeight() {
		return mHeaderHeight;
	}
	
	public float getFooterWidth() {
		return mFooterWidth;
	}
	
	public float getFooterHeight() {
		return mFooterHeight;
	}
	
	public float getToolbarHeight() {
		return mToolbarHeight;
	}
	
	public boolean isSortable() {
		return mSortable;
	}
	
	public boolean selectable() {
		return mSelectable;
	}
	
	public boolean isPagingEnabled() {
		return mPagingEnabled;
	}
	
	public boolean loadsImmediately() {
		return mLoadsImmediately;
	}

	public boolean isEagerLoading() {
		return mEagerLoading;
	}

	public boolean isBackgroundLoading() {
		return mBackgroundLoading;
	}
	
	public boolean extendsData() {
		return mExtendsData;
	}
	
	public boolean isDataDownloadable() {
		return mDataDownloadable;
	}
	
	public boolean clearWhenSearch() {
		return mClearWhenSearch;
	}
	
	public boolean clearWhenReload() {
		return mClearWhenReload;
	}
	
	public Uri getDataURL() {
		return mDataURL;
	}

	public boolean loadsMore() {
		return mLoadsMore;
	}
	
	public int getMoreCount() {
		return mMoreCount;
	}
	
	/**
	 * Zero means no cap.
	 */
	public int getMaxCellCount() {
		return mMaxCellCount;
	}
	
	/**
	 * Zero-based; see mFirstCell.
	 */
	public int getFirstCell() {
		return mFirstCell;
	}
	
	public String getSortKey() {
		return mSortKey;
	}
	
	public StoreCatalog.ShowcaseSortOrder getSortOrder() {
		return mSortOrder;
	}
	
	/**
	 * Null unless the showcase is sortable.
	 */
	public CatalogSortRule getSortRule() {
		return mSortRule;
	}
	
	public String getAppearance() {
		return mAppearance;
	}
	
	public int getSelectedColor() {
		return mSelectedColor;
	}
	
	public String getFocusedCell() {
		return mFocusedCell;
	}
	
	public boolean autofocus() {
		return mAutofocus;
	}

	public boolean isSeriesMode() {
		return mSeriesMode;
	}

	public boolean isHistoryEnabled() {
		return mHistoryEnabled;
	}

	public ArrayList<Drawable> getCellBackgroundColors() {
		return mCellBackgroundColors;
	}
	
	public int getHiddenHeaderColor() {
		return mHiddenHeaderColor;
	}
	
	public int getHiddenFooterColor() {
		return mHiddenFooterColor;
	}
	
	public PapyrusImage getHiddenHeaderImage() {
		return mHiddenHeaderImage;
	}
	
	public PapyrusImage getHiddenFooterImage() {
		return mHiddenFooterImage;
	}
	
	public boolean autoHidesToolbar() {
		return mAutoHidesToolbar;
	}

	public boolean clipsCellBounds() {
		return mClipsCellBounds;
	}
	
	/**
	 * Does nothing when there is no toolbar.
	 */
	public void setToolbarHidden(boolean hidden) {
		if (mToolbarView != null) {
			mToolbarView.setHidden(hidden);
		}
	}

	/**
	 * Reports hidden when there is no toolbar.
	 */
	public boolean isToolbarHidden() {
		return (mToolbarView != null) ? mToolbarView.isHidden() : true;	
	}
	
	/**
	 * Updates only the cells now visible.
	 */
	public void setExpiryLabelsHidden(boolean hidden) {
		mExpiryLabelsHidden = hidden;
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
		}
	}
	
	public boolean isExpiryLabelsHidden() {
		return mExpiryLabelsHidden;
	}
	
	/**
	 * Dropping the results makes isWaitingToSearch true whenever search mode is on, until the next
	 * searchKeyword.
	 */
	public void setSearchMode(boolean searchMode) {
		mSearchMode = searchMode;
		mSearchResults = null;
	}
	
	public boolean isSearchMode() {
		return mSearchMode;
	}

	@Override
	public void setScrollsToTop(boolean flag) {
        mImpl.setScrollsToTop(flag);
	}
	
	@Override
	public boolean scrollsToTop() {
        return mImpl.scrollsToTop();
	}
	
	/**
	 * Reloads at once only while activated; otherwise the new flag takes effect at the next
	 * reload.
	 */
	@Override
	public void setEditing(boolean editing) {
		mEditing = editing;
		if (activated()) {
			disappearSubviews();
			reloadData();
		}
	}
	
	@Override
	public boolean isEditing() {
		return mEditing;
	}
	
	/**
	 * Uses the unit of the history's most recent item, not mFocusedIndex. An empty navibar-title
	 * falls back to title; without such a unit the inherited title is used.
	 */
	@Override
	public String getNavibarTitle()
	{
		DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
		String title;
		if (displayUnit != null) {
			title = BKHashMap.getStringForKey(displayUnit.getDataDict(), "navibar-title");
			if (title == null || title.length() == 0) {
				title = BKHashMap.getStringForKey(displayUnit.getDataDict(), "title");
			}
		} else {
			title = super.getNavibarTitle();
		}
		return title;
	}
	
	/**
	 * A focused unit's "value" entry wins; otherwise, or when it is absent, the inherited value is
	 * used.
	 */
	@Override
	public String getValue()
	{
		DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
		String value;
		if (displayUnit != null) {
			value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "value", null);
			if (value != null) {
				return value;
			}
		}
		value = super.getValue();
		return value;
	}
	
	/**
	 * Applies the four keys this class knows after the inherited handling; none of them triggers a
	 * reload, so the change shows at the next load.
	 */
	@Override
	public void setProperties(HashMap<String,Object> properties)
	{
		super.setProperties(properties);
		
		for (String key : properties.keySet()) {
			String value = BKHashMap.getStringForKey(properties, key);
			if (key.equals("name")) {
				mName = value;
			} else if (key.equals("alternate-name")) {
				mAlternateName = value;
			} else if (key.equals("subcatalog")) {
				mSubcatalog = value;
			} else if (key.equals("category")) {
				mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
			}
		}
	}
	
	/**
	 * Restores state saved by getStateParams. The subcatalog is overwritten even with null, while
	 * the category changes only when present.
	 */
	@Override
	public void setStateParams(HashMap<String,Object> params)
	{
		String subcatalog = BKHashMap.getStringForKey(params, "subcatalog");
		String category = BKHashMap.getStringForKey(params, "category");
		
		mSubcatalog = subcatalog;
		if (category != null) {
			mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
		}
		if (mSortable) {
			String sortKey = BKHashMap.getStringForKey(params, "sortKey");
			if (sortKey != null) {
				mSortRule.sortKey = sortKey;
			}
			Number sortOrder = BKHashMap.getNumberForKey(params, "sortOrder");
			if (sortOrder != null) {
				// The saved sort order is the enum ordinal, the form getStateParams writes, so an
				// ordinal of 1 selects the second ShowcaseSortOrder constant.
				mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrder.intValue()];
			}
		}
		
		// Keeps the current value when the key is missing.
		mExpiryLabelsHidden = BKHashMap.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
	}
	
	/**
	 * Saves subcatalog, category identifier, sort key and order, and expiry-label state for later
	 * restoring through setStateParams.
	 */
	@Override
	public HashMap<String,Object> getStateParams()
	{
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		if (mSubcatalog != null) {
			params.put("subcatalog", mSubcatalog);
		}
		if (mCategory != null) {
			params.put("category", mCategory.getIdentifier());
		}
		if (mSortable) {
            if (mSortRule.sortKey != null) {
				params.put("sortKey", mSortRule.sortKey);
            }
			// NOORDER is left out, so restoring keeps whatever order the rule already has.
			if (mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
				params.put("sortOrder", new Integer(mSortRule.sortOrder.ordinal()));
			}
		}
		
		// Stored as "yes" or "no" strings; setStateParams reads it back with getBoolForKey.
		params.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");
			
		return params;
	}
	
	/**
	 * Registers the new view's controls and, for a slave cell, hands it the unit last chosen so it
	 * matches the other slave cells.
	 */
	@Override
	public void attachSlaveView(PapyrusObjectView slaveObjectView)
	{
		configureControlsForObjectViews(BKArrayList.getArrayWithObjects(new PapyrusObjectView[]{slaveObjectView}));
		
		if (slaveObjectView instanceof CellObjectView) {
			CellObjectView slaveCellView = (CellObjectView)slaveObjectView;
			
			if (mDisplayUnitForSlaveCell != null) {
				slaveCellView.setDisplayUnit(mDisplayUnitForSlaveCell);
			}
		}
	}
	
	@Override
	public void detachSlaveView(PapyrusObjectView slaveObjectView)
	{
		removeControlsForObjectViews(BKArrayList.getArrayWithObjects(new PapyrusObjectView[]{slaveObjectView}));
	}

	/**
	 * Lazy showcases do their first load here, as a search when a keyword came from markup.
	 */
	@Override
	protected void didActivate()
	{
		super.didActivate();
		
		if (!mLoadsImmediately) {
            if (mNeedsSearching) {
                searchKeyword(mKeywordToSearch);
            } else {
                reloadData();
            }
        }
	}
	
	/**
	 * Detaches the tile view's data source and delegate so it stops calling back, then empties the
	 * per-index lists. Until the next reloadData sizes them again, index lookups into those lists
	 * are out of range.
	 */
	@Override
	protected void didDeactivate()
	{
		super.didDeactivate();
		
		if (mImpl instanceof BKTileView) {
			BKTileView tileView = (BKTileView)mImpl;
			tileView.setDataSource(null);
			tileView.setDelegate(null);
		}
		if (mImpl instanceof BKGridView) {
			BKGridView gridView = (BKGridView)mImpl;
			gridView.setDataSource(null);
			gridView.setDelegate(null);
		}
		
		mCachedDisplayUnits.clear();	
		mSelectedArray.clear();
		
		discardCachedDisplayUnits();
		resetControls();
		purgeCachedObjects();
	}
	
	/**
	 * Keeps the list size but nulls every entry, so units are fetched again on demand, then
	 * unloads offscreen cells.
	 */
	@Override
	public void discardCaches()
	{
		super.discardCaches();
		
		BKArrayList.setObjectForCount(mCachedDisplayUnits, null, mCachedDisplayUnits.size());
		unloadOffscreenCells();
	}
	
	/**
	 * Two showcases match when their names are equal and their catalogs are the same object. A
	 * null alternate name, subcatalog or category on either side matches anything.
	 */
	@Override
	public boolean isEqualToObjectView(StoreObjectView objectView)
	{
		if (objectView instanceof ShowcaseObjectView) {
			ShowcaseObjectView anotherView = (ShowcaseObjectView)objectView;
			if (mName.equals(anotherView.getName()) &&
				(mAlternateName == null || anotherView.getAlternateName() == null || mAlternateName.equals(anotherView.getAlternateName())) &&
				mCatalog == anotherView.mCatalog &&
				(mSubcatalog == null || anotherView.getSubcatalog() == null || mSubcatalog.equals(anotherView.getSubcatalog())) &&
				(mCategory == null || anotherView.mCategory == null || mCategory.getIdentifier().equals(anotherView.mCategory.getIdentifier()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leases the visible cells' object views first, so a reload that follows can reuse them, then
	 * tells every subview and visible cell it has disappeared.
	 */
	@Override
	public void disappearSubviews()
	{
		cacheObjects();
		
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			headerView.didDisappear();
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			footerView.didDisappear();
		}

		if (mToolbarView != null) {
			mToolbarView.didDisappear();
		}
		
		if (mEmptyView != null) {
			mEmptyView.didDisappear();
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.didDisappear();
		}
		
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.didDisappear();
		}
	}
	
	/**
	 * Passes the suspend notice to each subview and visible cell; cells not on screen get nothing.
	 */
	@Override
	public void suspendSubviews()
	{
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			headerView.didSuspend();
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			footerView.didSuspend();
		}
		
		if (mToolbarView != null) {
			mToolbarView.didSuspend();
		}
		
		if (mEmptyView != null) {
			mEmptyView.didSuspend();
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.didSuspend();
		}
		
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.didSuspend();
		}
	}
	
	/**
	 * Passes the resume notice to each subview and visible cell.
	 */
	@Override
	public void resumeSubviews()
	{
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			headerView.didResume();
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			footerView.didResume();
		}
		
		if (mToolbarView != null) {
			mToolbarView.didResume();
		}
		
		if (mEmptyView != null) {
			mEmptyView.didResume();
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.didResume();
		}
		
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.didResume();
		}
	}
	
	/**
	 * Asks each subview and visible cell to drop its caches; the showcase's own unit caches are
	 * handled in discardCaches.
	 */
	@Override
	public void discardCachesForSubViews()
	{
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			headerView.discardCaches();
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			footerView.discardCaches();
		}
		
		if (mToolbarView != null) {
			mToolbarView.discardCaches();
		}
		
		if (mEmptyView != null) {
			mEmptyView.discardCaches();
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.discardCaches();
		}
		
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.discardCaches();
		}
	}
	
	/**
	 * Returns true as soon as one subview or visible cell needs points, checking in the order
	 * header, footer, toolbar, empty view, search intro, cells.
	 */
	@Override
	public boolean needsInquiringPoints()
	{
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			if (headerView.needsInquiringPoints()) {
				return true;
			}
		}
		
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			if (footerView.needsInquiringPoints()) {
				return true;
			}
		}
		
		if (mToolbarView != null && mToolbarView.needsInquiringPoints()) {
			return true;
		}
		
		if (mEmptyView != null && mEmptyView.needsInquiringPoints()) {
			return true;
		}
		
		if (mSearchIntroView != null && mSearchIntroView.needsInquiringPoints()) {
			return true;
		}
		
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			if (cell.needsInquiringPoints()) {
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * The toolbar only refreshes expiry labels here; the other subviews and visible cells reload
	 * their book views.
	 */
	@Override
	public void reloadMyBooksView() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadMyBooksView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadMyBooksView();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadMyBooksView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadMyBooksView();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadMyBooksView();
		}
	}

	/**
	 * Same fan-out as reloadMyBooksView, for reading state.
	 */
	@Override
	public void reloadReadingsView() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadReadingsView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadReadingsView();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadReadingsView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadReadingsView();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadReadingsView();
		}
	}
	
	/**
	 * Same fan-out, for purchases.
	 */
	@Override
	public void reloadPurchasesView() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadPurchasesView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadPurchasesView();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadPurchasesView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadPurchasesView();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadPurchasesView();
		}
	}
	
	/**
	 * Updates expiry labels in every subview and visible cell.
	 */
	@Override
	public void updateExpiryLabels() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateExpiryLabels();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateExpiryLabels();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateExpiryLabels();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateExpiryLabels();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateExpiryLabels();
		}
	}
	
	/**
	 * Updates date labels in every subview and visible cell.
	 */
	@Override
	public void updateDateLabels() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateDateLabels();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateDateLabels();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateDateLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateDateLabels();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateDateLabels();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateDateLabels();
		}
	}
	
	/**
	 * Updates media views in every subview and visible cell.
	 */
	@Override
	public void updateMediaViews() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateMediaViews();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateMediaViews();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateMediaViews();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateMediaViews();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateMediaViews();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateMediaViews();
		}
	}
	
	/**
	 * Updates time views in every subview and visible cell.
	 */
	@Override
	public void updateTimeViews() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateTimeViews();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateTimeViews();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateTimeViews();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateTimeViews();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateTimeViews();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateTimeViews();
		}
	}
	
	/**
	 * Moves the toolbar flush against its edge, keeping x. With bounds height 600 and a 50-high
	 * bottom toolbar, y is 550; a top toolbar gets y 0. It animates only when both the argument
	 * and animates-toolbar allow it.
	 */
	@Override
	public void showToolbarAnimated( boolean animated ) {
		if ( mToolbarView != null ) {
			boolean onTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
			
			float x = mToolbarView.getFrame().x;
			float y = onTop ? 0 : (getBounds().height - mToolbarView.getBounds().height);
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			
			if ( animated && mAnimatesToolbar ) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {

					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
					
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}
	
	/**
	 * Moves the toolbar fully past its edge: a 50-high top toolbar to y -50, a bottom one to the
	 * bounds height, for example 600.
	 */
	@Override
	public void hideToolbarAnimated( boolean animated ) {
		if ( mToolbarView != null ) {
			boolean onTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
			
			float x = mToolbarView.getFrame().x;
			float y = onTop ? -mToolbarView.getBounds().height : getBounds().height;
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			
			if ( animated && mAnimatesToolbar ) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {

					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
					
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}
	
	@Override
	public boolean isToolbarVisible() {
		return ((mToolbarView != null) && mToolbarView.isVisible());
	}
	
	/**
	 * Returns the first non-null form data, searching header, footer, toolbar, empty view, search
	 * intro and visible cells in that order, then the inherited lookup.
	 */
	@Override
	public HashMap<String, Object> getFormDataForIdentifier( String identifier ) {
		HashMap<String, Object> formData = null;
		
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			formData = headerView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			formData = footerView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mToolbarView != null ) {
			formData = mToolbarView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mEmptyView != null ) {
			formData = mEmptyView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mSearchIntroView != null ) {
			formData = mSearchIntroView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
			formData = viewCell.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		return super.getFormDataForIdentifier(identifier);
	}
	
	/**
	 * Every subview and visible cell must validate; the first false ends the check before the
	 * inherited validation runs.
	 */
	@Override
	public boolean validateFormDataForIdentifier( String identifier ) {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			
			if ( headerView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			
			if ( footerView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mToolbarView != null ) {
			if ( mToolbarView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mEmptyView != null ) {
			if ( mEmptyView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mSearchIntroView != null ) {
			if ( mSearchIntroView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
			
			if ( viewCell.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		return super.validateFormDataForIdentifier(identifier);
	}
	
	/**
	 * Searches subviews and visible cells under this object's lock, in the same order as the form
	 * lookup; the inherited lookup runs outside the lock.
	 */
	@Override
	public PapyrusObjectView getObjectViewForIdentifier( String identifier ) {
		synchronized ( this ) {
			PapyrusObjectView result = null;
			
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result = headerView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result = footerView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mToolbarView != null ) {
				result = mToolbarView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mEmptyView != null ) {
				result = mEmptyView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mSearchIntroView != null ) {
				result = mSearchIntroView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
				result = viewCell.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
		}
		
		return super.getObjectViewForIdentifier(identifier);
	}
	
	/**
	 * Appends matches from every subview and visible cell to the list the inherited call returned,
	 * so that list is changed in place.
	 */
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup( String groupName ) {
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(groupName);
		
		synchronized ( this ) {
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result.addAll(headerView.getObjectViewsForGroup(groupName));
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result.addAll(footerView.getObjectViewsForGroup(groupName));
			}
			
			if ( mToolbarView != null ) {
				result.addAll(mToolbarView.getObjectViewsForGroup(groupName));
			}
			
			if ( mEmptyView != null ) {
				result.addAll(mEmptyView.getObjectViewsForGroup(groupName));
			}
			
			if ( mSearchIntroView != null ) {
				result.addAll(mSearchIntroView.getObjectViewsForGroup(groupName));
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				if ( item instanceof ShowcaseViewCell ) {
					ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
					result.addAll(viewCell.getObjectViewsForGroup(groupName));
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Same collection pattern as getObjectViewsForGroup, keyed by owner identifier.
	 */
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner( String ownerIdentifier ) {
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(ownerIdentifier);
		
		synchronized ( this ) {
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result.addAll(headerView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result.addAll(footerView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mToolbarView != null ) {
				result.addAll(mToolbarView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mEmptyView != null ) {
				result.addAll(mEmptyView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mSearchIntroView != null ) {
				result.addAll(mSearchIntroView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				if ( item instanceof ShowcaseViewCell ) {
					ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
					result.addAll(viewCell.getObjectViewsForOwner(ownerIdentifier));
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Returns the first store view found, in the fixed subview order, then the inherited lookup.
	 */
	@Override
	public StoreBaseView getStoreViewForIdentifier( String storeIdentifier ) {
		synchronized ( this ) {
			StoreBaseView result = null;
			
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result = headerView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result = footerView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mToolbarView != null ) {
				result = mToolbarView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mEmptyView != null ) {
				result = mEmptyView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mSearchIntroView != null ) {
				result = mSearchIntroView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
				result = viewCell.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
		}
		
		return super.getStoreViewForIdentifier(storeIdentifier);
	}

    /**
     * Returns the first host view found, in the same order, then the inherited lookup.
     */
    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                StoreBaseView hostView = headerView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
                StoreBaseView hostView = footerView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mEmptyView != null) {
                StoreBaseView hostView = mEmptyView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mSearchIntroView != null) {
                StoreBaseView hostView = mSearchIntroView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            for (View tv : mImpl.getVisibleCells()) {
                ShowcaseViewCell cell = (ShowcaseViewCell)tv;
                StoreBaseView hostView = cell.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    /**
     * With no stored focus, scans units for one that history or the focused-cell identifier marks.
     * Passing a null cell is safe on this path: the index check in isFocusedCellForDisplayUnit
     * short-circuits because mFocusedIndex equals BaseKit.NotFound.
     */
    public int getIndexOfFocusedCell() {
        int focusedIndex = mFocusedIndex;
        // 2147483646 marks an index that is not found
        if (focusedIndex == BaseKit.NotFound && (mFocusedCell != null || mHistoryEnabled)) {
            for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (isFocusedCellForDisplayUnit(null, displayUnit))
                    return i;
            }
        }
        return mFocusedIndex;
    }

    /**
     * Outside editing, selection means the unit, or its series "item", is in the history list. In
     * editing it means a non-null flag at the cell's index, using the cell's own index when the
     * tile view does not know the cell.
     */
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (mEditing == false) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.containsItem(displayUnit.getIdentifier()) == true)
                    return true;
            }

            if (mSeriesMode && mHistoryList != null) {
                String item = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(item) == true)
                    return true;
            }
        }
        else {
            int index = mImpl.getIndexOfCell(cell);
            if (index == BaseKit.NotFound) {
                index = cell.getIndex();
            }
            Boolean selected = mSelectedArray.get(index);
            if (selected != null) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Focus checks run in this order: history recent item, series recent item, stored index,
     * focused-cell identifier. Editing mode never shows focus.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (mEditing == false) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.isRecentItem(displayUnit.getIdentifier()) == true)
                    return true;
            }

            if (mSeriesMode && mHistoryList != null) {
                String item = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(item) == true)
                    return true;
            }

            // the focused index is checked before the focused identifier
            if (mFocusedIndex != BaseKit.NotFound && mFocusedIndex == getIndexOfCell(cell)) {
                return true;
            }

            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier()) == true) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Reloads at once while activated. mKeepsState is set before the reload, and reloadData clears
     * it near its end, so it is true only during that reload.
     */
    public void setAppearance(String appearance) {
        mAppearance = appearance;

        if (activated()) {
            mKeepsState = true;
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * Starts a search: trims the keyword, sets an empty result list so the view stops waiting, and
     * reloads. Local data is scanned in the background by searchDisplayUnits; URL, file or script
     * data is asked for again from index 0 through reloadCells.
     */
    public void searchKeyword(String keyword) {
        mKeywordToSearch = (keyword != null) ? BKString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchResults = new ArrayList<DisplayUnit>();
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        mSearchingKeyword = true;
        mCancelSearching = false;

        disappearSubviews();
        reloadData();

        if (!mDataDownloadable && mFilename == null && mDataScript == null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    searchDisplayUnits();
                }
            });
        }
        else
            reloadCells();
    }

    /**
     * Clears the keyword and results and flags the cancel so a background scan stops; the reload
     * then shows the unfiltered units.
     */
    public void cancelSearching() {
        mKeywordToSearch = null;
        mSearchResults = null;
        mSearchingKeyword = false;
        mCancelSearching = true;

        disappearSubviews();
        reloadData();
    }

    /**
     * Marks the index selected at once, then looks up its unit in the background. The result goes
     * into the cache and the purchases helper only if the load has not changed and the index is
     * still selected; commit is always posted after.
     */
    public void selectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null)
                cell.setSelected(true);
        }

        // Counts only a change from unselected to selected.
        if (mSelectedArray.get(index) == null)
            mSelectedCount++;
        mSelectedArray.set(index, true);

        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed() || lastSignature != mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index, displayUnit);
                            if (mSelectedArray.get(index) != null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    /**
     * Clears the flag and count, and takes the cached unit out of the purchases helper. A unit
     * never cached was never added, so there is nothing to remove.
     */
    public void deselectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        if (mSelectedArray.get(index) != null)
            mSelectedCount--;
        mSelectedArray.set(index, null);

        if (mCachedDisplayUnits.get(index) != null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
    }

    /**
     * Removes one cell found by identifier. The enumeration runs before the lists shrink because
     * it reads entries at the old indexes; afterwards later cells shift down by one, matching the
     * tile view's delete.
     */
    public void removeCellForIdentifier(String identifier) {
        int index = getIndexOfCellForIdentifier(identifier);
        if (index != BaseKit.NotFound) {
            IndexSet indexes = IndexSet.getIndexSetWithIndex(index);

            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                    if (cell != null)
                        removeDisplayUnit(cell.getDisplayUnit());
                    if (mSelectedArray.get(index) != null)
                        mSelectedCount--;
                    if (mCachedDisplayUnits.get(index) != null)
                        mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            });

            BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
            BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

            mImpl.deleteCellsAtIndexes(indexes, true);
        }
    }

    /**
     * Same removal as removeCellForIdentifier, for a known index.
     */
    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Same removal for several indexes. All per-index reads happen before any list shrinks, so
     * index 5 still means the unit that was at 5.
     */
    public void removeCellsAtIndexes(IndexSet indexes) {
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Gathers every selected index and removes those cells; with 0 and 2 selected the count drops
     * by 2 and the cell at 1 becomes index 0.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int index = 0; index < mSelectedArray.size(); index++) {
            if (mSelectedArray.get(index) != null)
                indexes.add(index);
        }

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    public boolean isSelectedCellAtIndex(int index) {
        Boolean selected = mSelectedArray.get(index);
        return (selected != null);
    }

    /**
     * Marks every index selected and sets the count to the list size at once, while units for the
     * purchases helper are looked up in the background under the same load-signature check as
     * selectCellAtIndex.
     */
    public void selectAllCells() {
        for (View tv : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)tv;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(true);
        }

        for (int i = 0; i < mSelectedArray.size(); i++) {
            mSelectedArray.set(i, true);
        }

        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSelectedArray.size(); i++) {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    if (displayUnit == null)
                        continue;
                    final int index = i;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed() || lastSignature != mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index, displayUnit);
                            if (mSelectedArray.get(index) != null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });

        mSelectedCount = mSelectedArray.size();
    }

    /**
     * Clears every flag, the count and the purchases helper synchronously.
     */
    public void deselectAllCells() {
        for (View tv : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)tv;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        for (int i = 0; i < mSelectedArray.size(); i++) {
            mSelectedArray.set(i, null);
        }

        mPurchasesHelper.removeAllDisplayUnits();

        mSelectedCount = 0;
    }

    /**
     * Focuses the first unit whose identifier matches, records it in history when enabled, and
     * scrolls only when autofocus is on. Each index is fetched fresh, not from the cache.
     */
    public void focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
            if (displayUnit.getIdentifier().equals(identifier)) {
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }

                mFocusedIndex = i;
                if (mAutofocus == true)
                    scrollToFocusedCell();
                break;
            }
        }
    }

    /**
     * Focuses a known index; the history record uses that unit's identifier.
     */
    public void focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        if (mHistoryEnabled && mHistoryList != null) {
            mHistoryList.recordItem(displayUnit.getIdentifier());
            mHistoryList.synchronize();
        }

        mFocusedIndex = index;
        if (mAutofocus == true)
            scrollToFocusedCell();
    }

    /**
     * These pass-throughs change only the tile view; mCachedDisplayUnits and mSelectedArray are
     * left alone, so callers keep them in step.
     */
    public void insertCellAtIndex(int index, boolean animated) {
        mImpl.insertCellAtIndex(index, animated);
    }

    public void deleteCellAtIndex(int index, boolean animated) {
        mImpl.deleteCellAtIndex(index, animated);
    }

    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.insertCellsAtIndexes(indexes, animated);
    }

    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.deleteCellsAtIndexes(indexes, animated);
    }

    public int getNumberOfCells() {
        return mImpl.getNumberOfCells();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    /**
     * Switches category and reloads at once while activated, as a new search in search mode.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        if (activated()) {
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * Changes the sort rule and reloads while activated; mSortRule exists only for sortable
     * showcases.
     */
    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;

        if (activated()) {
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * The layout belongs to the owner, which gets a full disappear, reload, appear cycle.
     */
    public void setLayout(String layout) {
        StoreBaseView parentView = (StoreBaseView)getOwner();
        parentView.setLayout(layout);
        parentView.didDisappear();
        parentView.reloadData();
        parentView.didAppear();
    }
    
    /**
     * Returns a leased view whose object has the same type and equal content, after moving the new
     * object into it; returns null when nothing matches or no lease exists.
     */
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        // iterate over a copy, since matching objects are removed from the cache
        for (PapyrusObject oldObject : new ArrayList<PapyrusObject>(BKArrayList.safeArray(mObjectCache))) {
            if (oldObject.getType().equals(object.getType()) == false)
                continue;
            PapyrusObjectView objectView = (PapyrusObjectView)oldObject.getView();
            if (objectView != null && objectView.isEqualToObject(object)) {
                objectView.replaceObject(object);
                mObjectCache.remove(oldObject);
                return objectView;
            }
        }
        return null;
    }

    /**
     * Background loading is needed when configured and not locked, or whenever the tile view is
     * scrolling, so cells are not resolved synchronously mid-scroll.
     */
    @Override
    public boolean needsBackgroundLoading()
    {
    	if (mBackgroundLoading && !mLockBackgroundLoading)
    		return true;
    	if (mImpl.isScrolling())
    		return true;
    	return super.needsBackgroundLoading();
    }

    //pragma mark - BKGridView.DataSource
    
    public Class getClassForCellAtIndex(int index)
    {
    	// Every cell uses the same class.
    	return ShowcaseViewCell.class;
    }
    
    public Size getSizeForCellAtIndex(int index)
    {
    	return mImpl.getSizeForCellAtIndex(index);
    }

    /**
     * Cycles the configured backgrounds: with three, index 7 gets 7 % 3 = 1, the second one.
     * Returns null when none are configured.
     */
    public Drawable getBackgroundColorForCellAtIndex(int index)
    {
    	if ( mCellBackgroundColors!=null && mCellBackgroundColors.size()>0 )
    	{
    		int idx = index % mCellBackgroundColors.size();
    		return mCellBackgroundColors.get(idx);
    	}

    	return null;
    }


	//pragma mark - Template Variables
    
	@Override
	public HashMap<String,String> getTemplateVariables()
	{
		// Adds subcatalog, category, keyword and CELL_COUNT to the inherited variables. CELL_COUNT
		// is the real cell count without padding.
		HashMap<String,String> variables = super.getTemplateVariables();
		if ( variables==null ) variables = new HashMap<String,String>();

		if ( mSubcatalog!=null )
			variables.put("SUBCATALOG", mSubcatalog);
		if ( mCategory!=null )
			variables.put("CATEGORY", mCategory.getIdentifier());
		if ( mKeywordToSearch!=null )
			variables.put("KEYWORD", mKeywordToSearch);
		variables.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));

		return variables;
	}

	@Override
	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
	{
		// Ensures a map is returned even when the inherited call gives null.
		HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		if ( variables==null ) variables = new HashMap<String,String>();
		return variables;
	}

	//pragma mark - Environment
    
    public HashMap<String,String> getEnvironment()
    {
    	// Adds showcase state to the inherited environment; the yes flags appear only while true,
    	// so their absence means false.
    	HashMap<String,String> environment = super.getEnvironment();
    	if ( environment==null ) environment = new HashMap<String,String>();
    	if ( mSubcatalog!=null )
    		environment.put("SUBCATALOG", mSubcatalog);
    	if ( mCategory!=null )
    		environment.put("CATEGORY", mCategory.getIdentifier());
    	if ( mAppearance!=null )
    		environment.put("APPEARANCE", mAppearance);
    	if ( mSortable )
    	{
        	if ( mSortRule.sortKey!=null )
        		environment.put("SORT_KEY", mSortRule.sortKey);
        	// SORT_ORDER is always one of the four strings from valueForSortOrder.
        	environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
    	}
    	if ( mSearchMode )
    		environment.put("SEARCH_MODE", "yes");
    	if ( mEditing )
    		environment.put("EDITING", "yes");
    	if ( mLoadingCells )
    		environment.put("LOADING", "yes");
    	if ( mSearchingKeyword )
    		environment.put("SEARCHING", "yes");
    	environment.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));
    	return environment;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
    {
    	// Ensures a map is returned even when the inherited call gives null.
    	HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
    	if ( environment==null ) environment = new HashMap<String,String>();
    	return environment;
    }
    
	
	//pragma mark - Prev/Next Page
    
    protected void moveToPrevPage()
    {
    	// Does not wrap: page 0 stays put.
    	int currentPage = mImpl.getCurrentPage();
    	if ( currentPage>0 )
    		mImpl.moveToPageAtIndex(currentPage-1, true);
    }

    protected void moveToNextPage()
    {
    	// Does not wrap: with 5 pages, page 4 is the last and stays put.
    	int pageCount = mImpl.getNumberOfPages();
    	int currentPage = mImpl.getCurrentPage();
    	if ( currentPage<pageCount-1 )
    		mImpl.moveToPageAtIndex(currentPage+1, true);
    }



	//pragma mark -
    
    public void performAction(String action, PapyrusActionParams params)
    {
    	// Dispatches a named action. Unknown names go to the inherited handler, and the
    	// state-changing actions save state when mSavesState is set.
    	if ( action.equals("category") )
        {
    		String subcatalog = getSubcatalogForParams(params);
    		DisplayUnit category = getCategoryForParams(params);
    		setCategory(category, subcatalog);
    		if ( mSavesState )
    			saveState();
        }
        else if ( action.equals("search") )
        {
        	// An optional pattern check guards the search; a keyword that fails shows the invalid
        	// message, or an empty one, and changes nothing.
        	String keyword = params.valueForProperty("keyword");
        	String validFormat = params.valueForProperty("valid-format", null);
        	if ( validFormat!=null && !BKString.matchesStringWithPattern(keyword, validFormat) )
        	{
            	String messageWhenInvalid = params.valueForProperty("message-when-invalid", null);
            	if ( messageWhenInvalid==null ) messageWhenInvalid = "";
            	alertMessage(messageWhenInvalid);
        	}
        	else
        	{
        		setSearchMode(true);
            	// Search mode turns on even without a keyword, which leaves the view waiting for
            	// one.
            	if ( keyword!=null )
            		searchKeyword(keyword);
        	}
        }
        else if ( action.equals("search-cancel") )
        {
        	setSearchMode(false);
        	cancelSearching();
        }
        else if ( action.equals("sort") )
        {
        	String sortKey = params.valueForProperty("sortkey");
			StoreCatalog.ShowcaseSortOrder sortOrder = getSortOrderForParams(params);
    		sortBySortKey(sortKey, sortOrder);
    		if ( mSavesState )
    			saveState();
        }
		else if ( action.equals("layout") || action.equals("mode") )
        {
			// The layout parameter wins over mode when both are given.
			String layout = params.valueForProperty("layout");
			if ( layout==null ) layout = params.valueForProperty("mode");
    		setLayout(layout);
    		if ( mSavesState )
    			saveState();
        }
        else if ( action.equals("appearance") )
        {
        	String appearance = params.valueForProperty("appearance");
    	    setAppearance(appearance);
    		updateCatalogView();
    		if ( mSavesState )
    			saveState();
    	}
        else if ( action.equals("next-page") )
        {
        	moveToNextPage();
        }
        else if ( action.equals("prev-page") )
        {
        	moveToPrevPage();
        }
        else if ( action.equals("top") )
        {
            mImpl.scrollToTop();
        }
        else if ( action.equals("bottom") )
        {
        	mImpl.scrollToBottom();
        }
        else if ( action.equals("edit") )
        {
        	setEditing(true);
        	updateCatalogView();
        }
        else if ( action.equals("edit-done") )
        {
        	setEditing(false);
        	updateCatalogView();
        }
        else if ( action.equals("select") )
        {
        	// Selects by display-unit identifier, or else by a one-based number where 0 means
        	// absent: number 3 selects index 2.
        	String identifier = params.valueForProperty("display-unit");
        	if ( identifier!=null )
        	{
        		int index = getIndexOfCellForIdentifier(identifier);
        		// 2147483646 marks an identifier that was not found
        		if ( index!=BaseKit.NotFound )
        		{
        			selectCellAtIndex(index);
        			updateStatus();
        		}
        	}
        	else
        	{
            	int number = params.intValueForProperty("number", 0);
            	if ( number!=0)
            	{
            		selectCellAtIndex(number-1);
            		updateStatus();
            	}
        	}
        }
        else if ( action.equals("deselect") )
        {
        	// Mirrors select: identifier first, then a one-based number.
        	String identifier = params.valueForProperty("display-unit");
        	if ( identifier!=null )
        	{
        		int index = getIndexOfCellForIdentifier(identifier);
        		if ( index!=BaseKit.NotFound )
        		{
        			deselectCellAtIndex(index);
        			updateStatus();
        		}
        	}
        	else
        	{
            	int number = params.intValueForProperty("number", 0);
            	if ( number!=0)
            	{
            		deselectCellAtIndex(number-1);
            		updateStatus();
            	}
        	}
        }
        else if ( action.equals("select-all") )
        {
        	selectAllCells();
    		updateStatus();
        }
        else if ( action.equals("deselect-all") )
        {
        	deselectAllCells();
    		updateStatus();
        }
        else if ( action.equals("remove") )
        {
        	// Removes by identifier, by one-based number, or, when neither is given, every
        	// selected cell.
        	String identifier = params.valueForProperty("display-unit");
            if ( identifier!=null )
            {
            	removeCellForIdentifier(identifier);
            	updateStatus();
            }
            else
            {
            	int number = params.intValueForProperty("number", 0);
            	if ( number!=0)
            	{
            		removeCellAtIndex(number-1);
                	updateStatus();
            	}
            	else
            	{
            		removeSelectedCells();
                	updateStatus();
            	}
            }
        }
        else if ( action.equals("focus") )
        {
        	// With neither identifier nor number it only scrolls to the current focus.
        	String identifier = params.valueForProperty("display-unit");
            if ( identifier!=null )
            {
            	focusCellForIdentifier(identifier);
            	scrollToFocusedCell();
            	updateStatus();
            }
            else
            {
            	int number = params.intValueForProperty("number", 0);
            	if ( number!=0 )
            	{
            		focusCellAtIndex(number-1);
                	scrollToFocusedCell();
                	updateStatus();
            	}
            	else
            	{
            		scrollToFocusedCell();
            	}
            }
        }
        else if ( action.equals("show-expiry") )
        {
        	setExpiryLabelsHidden(false);
        }
        else if ( action.equals("hide-expiry") )
        {
        	setExpiryLabelsHidden(true);
        }
        else if ( action.equals("purchase") )
        {
        	// Looks up the products for the key, then fires the action with their identifiers
        	// joined by commas; the action fires later, from the handler.
        	String productKey = params.valueForProperty("product-key", "product");
        	mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
                public void run(Object result)
                {
                	ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)result;
                	ArrayList<String> productIdentifiers = new ArrayList<String>();
                	for(StoreProduct product : productList)
                		productIdentifiers.add(product.getIdentifier());
                	params.setValueForProperty("products", StringUtils.joinValues(productIdentifiers, ","));
                	ShowcaseObjectView.this.didFireAction(action, params);
                }
            });
        }
        else if ( action.equals("open") )
        {
        	// Opens the current series item when no unit is named, its next or previous item for
        	// "next" and "prev", or else the bookcase item behind the named unit. A group opens
        	// its last item, and a preview item fires "preview" instead.
        	String identifier = params.valueForProperty("display-unit");
        	if ( identifier==null )
        	{
        		identifier = getIdentifierForCurrentItem();
        		if ( identifier!=null )
        		{
           			params.setValueForProperty("item", identifier);
           			didFireAction(action, params);
        		}
        	}
        	else if ( identifier.equals("next") )
        	{
        		identifier = getIdentifierForCurrentItem();
        		if ( identifier!=null )
        		{
           			// Fires only when the store item has a next item; without one nothing happens.
           			mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
           				@Override
		                public void run(Object result)
                        {
           					StoreItem item = (StoreItem)result;
           					if ( item.getNextItem()!=null)
           					{
           	        			params.setValueForProperty("item", item.getNextItem());
           	        			ShowcaseObjectView.this.didFireAction(action, params);
           					}
                        }
	                });
        		}
        	}
        	else if ( identifier.equals("prev") )
        	{
        		identifier = getIdentifierForCurrentItem();
         		if ( identifier!=null )
        		{
           			mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
           				@Override
		                public void run(Object result)
                        {
           					StoreItem item = (StoreItem)result;
           					if ( item.getPrevItem()!=null)
           					{
           	        			params.setValueForProperty("item", item.getPrevItem());
           	        			ShowcaseObjectView.this.didFireAction(action, params);
           					}
                        }
	                });
        		}
        	}
        	else
        	{
    			// A missing unit or bookcase item fires nothing.
    			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
    			MyBooksItem item = displayUnit!=null ? getItemForDisplayUnit(displayUnit) : null;
    			if ( item instanceof MyBooksGroup )
       				item = ((MyBooksGroup)item).getLastItem();
    			if ( item!=null )
    			{
    				params.setValueForProperty("item", item.getIdentifier());
    				if ( item.getType().equals("preview") )
    					didFireAction("preview", params);
    				else
    					didFireAction(action, params);
    			}
        	}
        }
        else if ( action.equals("discard-book") )
        {
        	// Acts on the named unit or on all selected cells. With prompting on, the done action
        	// and script are scheduled and later run or cancelled in didClickButtonAtIndex.
        	IndexSet indexes = getIndexesForActionWithParams(params);
        	if ( indexes.size()==0 )
        	{
				String msg = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
				alertMessage(msg);
        	}
        	else
        	{
            	boolean promptsUser = params.boolValueForProperty("prompts", true);
            	if ( promptsUser )
            	{
                	promptToDiscardBooksAtIndexes(indexes);
                	scheduleActionWhenDoneWithParams(params);
                	scheduleScriptWhenDoneWithParams(params);
            	}
            	else
            	{
                	// Without a prompt it discards, clears selection and runs the done action and
                	// script at once.
                	ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                	discardBookForItemsInBookcase(items);
                	deselectAllCells();
                	updateCatalogView();
                	scheduleActionWhenDoneWithParams(params);
                	performActionWhenDoneWithResult(null);
                	scheduleScriptWhenDoneWithParams(params);
                	performScriptWhenDoneWithResult(null);
            	}
        	}
        }
        else if ( action.equals("download") )
        {
        	// Queues the chosen books for download and runs the done action and script at once.
        	IndexSet indexes = getIndexesForActionWithParams(params);
        	if ( indexes.size()==0 )
        	{
				String msg = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
				alertMessage(msg);
        	}
        	else
        	{
            	ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
            	downloadItemsInBookcase(items);
            	updateCatalogView();
            	scheduleActionWhenDoneWithParams(params);
            	performActionWhenDoneWithResult(null);
            	scheduleScriptWhenDoneWithParams(params);
            	performScriptWhenDoneWithResult(null);
        	}
        }
        else
            super.performAction(action, params);
    }

    public void performActionWhenLoaded()
    {
    	if ( getNumberOfDisplayUnitsForImpl()==0 )
    	{
    		// empty로 이동
    		String actionWhenLoaded = this.valueForProperty("action-when-loaded@empty", null);
			if ( actionWhenLoaded!=null )
    		{
    			HashMap<String,Object> paramsWhenLoaded = this.paramsForProperty("params-when-loaded@empty");
    			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
    			
       			didFireAction(actionWhenLoaded, params);
    		}
    		else
        		super.performActionWhenLoaded();
    	}
    	else
    		super.performActionWhenLoaded();
    }

    public void performScriptWhenLoaded()
    {
    	if ( getNumberOfDisplayUnitsForImpl()==0 )
    	{
    		// empty로 이동
    		String scriptWhenLoaded = this.valueForProperty("script-when-loaded@empty", null);
			if ( scriptWhenLoaded!=null )
    		{
    			String formIdentifierWhenLoaded = this.valueForProperty("form-when-loaded@empty", null);
    			if ( formIdentifierWhenLoaded!=null && !this.validateFormDataForIdentifier(formIdentifierWhenLoaded) )
    				return;
    			HashMap<String,Object>  args = this.getFormDataForIdentifier(formIdentifierWhenLoaded);
    			this.performScript(scriptWhenLoaded, args);
    		}
    		else
        		super.performScriptWhenLoaded();
    	}
    	else
    		super.performScriptWhenLoaded();
    }

    public void performActionWhenReload()
    {
    	if ( getNumberOfDisplayUnitsForImpl()==0 )
    	{
    		// empty로 이동
    		String actionWhenReload = this.valueForProperty("action-when-reload@empty", null);
			if ( actionWhenReload!=null )
    		{
    			HashMap<String,Object> paramsWhenReload = this.paramsForProperty("params-when-reload@empty");
    			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenReload);

       			didFireAction(actionWhenReload, params);
    		}
    		else
        		super.performActionWhenReload();
    	}
    	else
    		super.performActionWhenReload();
    }

    public void performScriptWhenReload()
    {
    	if ( getNumberOfDisplayUnitsForImpl()==0 )
    	{
    		// empty로 이동
    		String scriptWhenReload = this.valueForProperty("script-when-reload@empty", null);
			if ( scriptWhenReload!=null )
    		{
    			String formIdentifierWhenReload = this.valueForProperty("form-when-reload@empty", null);
    			if ( formIdentifierWhenReload!=null && !this.validateFormDataForIdentifier(formIdentifierWhenReload) )
    				return;
    			HashMap<String,Object>  args = this.getFormDataForIdentifier(formIdentifierWhenReload);
    			this.performScript(scriptWhenReload, args);
    		}
    		else
        		super.performScriptWhenReload();
    	}
    	else
    		super.performScriptWhenReload();
    }
	
	
	//pragma mark - Back Pressed, Unloading
    
    public boolean handleBackPressed()
    {
    	// The first subview or visible cell that consumes the back press wins; otherwise the
    	// inherited handler decides.
    	if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView )
    	{
        	ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
        	if ( headerView.handleBackPressed() )
        		return true;
    	}
    	if ( mImpl.getFooterView() instanceof ShowcaseFooterView )
    	{
        	ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
        	if ( footerView.handleBackPressed() )
        		return true;
    	}
    	if ( mToolbarView!=null && mToolbarView.handleBackPressed() )
    		return true;
    	if ( mEmptyView!=null && mEmptyView.handleBackPressed() )
    		return true;
    	if ( mSearchIntroView!=null && mSearchIntroView.handleBackPressed() )
    		return true;
    	for(View view : mImpl.getVisibleCells())
    	{
    		ShowcaseViewCell cell = (ShowcaseViewCell)view;
    		if ( cell.handleBackPressed() )
    			return true;
    	}
    	return super.handleBackPressed();
    }
    
	public void unloadOffscreenCells()
	{
		mImpl.unloadOffscreenCells();
	}

	
	//pragma mark - Sorting Display Units
    
    protected void buildDisplayUnits()
    {
		// Clears the materialized and shuffled lists so lookups go to the catalog again.
		mDisplayUnits = null;
		mSortedArray = null;
    }
    
    /**
     * Three cases: file data, a catalog without a database, or a categorized random order copy up
     * to max plus first units into mDisplayUnits. An uncategorized random order shuffles an index
     * list. Anything else leaves sorting to the catalog's sort-rule lookups.
     */
    protected void sortDisplayUnits()
    {
        if ( mFilename!=null || !mCatalog.usesDatabase() || ( mCategory!=null && mSortRule.sortOrder==StoreCatalog.ShowcaseSortOrder.RANDOM ) )
        {
            int numberOfDisplayUnits = getNumberOfDisplayUnitsInCatalog();
            
			if ( mMaxCellCount>0 )
                numberOfDisplayUnits = Math.min(mMaxCellCount+mFirstCell, numberOfDisplayUnits);
            
            Range range = new Range(0, numberOfDisplayUnits);
            
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCatalog(range);
            
            mDisplayUnits = new ArrayList<DisplayUnit>(BKArrayList.safeArray(displayUnits));
        }
        else if ( mCategory==null && mSortRule.sortOrder==StoreCatalog.ShowcaseSortOrder.RANDOM )
        {
            int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCatalog();
            
            // randomly sort array
            
            ArrayList<Integer> arrayToSort = new ArrayList<Integer>(numberOfDisplayUnits);
           
            for(int i=0; i<numberOfDisplayUnits; i++)
            	arrayToSort.add(i);
            
            // Only the indexes are shuffled; units are fetched one by one through mSortedArray
            // when needed.
            mSortedArray = new ArrayList<Integer>(BKArrayList.getArrayBySortingRandomly(arrayToSort));
        }
    }

    /**
     * Runs in the background over local units in batches of mMoreCount, splitting the keyword on
     * single spaces. With 25 units and batch 10 the ranges are (0,10), (10,10), (20,5). Each match
     * is posted to the main thread and appended as a new cell.
     */
    protected void searchDisplayUnits()
    {
        ArrayList<String> keywords = mKeywordToSearch != null ? BKArrayList.getArrayWithObjects(mKeywordToSearch.split(" ")) : new ArrayList<String>();
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        for (int i = 0; !mCancelSearching && numberOfDisplayUnits > i; ) {
            final int indexToSearch = i;
            int moreCount = Math.min(mMoreCount, numberOfDisplayUnits - indexToSearch);
            Range range = new Range(indexToSearch, moreCount);
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(range);
            for (final DisplayUnit displayUnit : BKArrayList.safeArray(displayUnits)) {
                if (displayUnit.containsKeywords(keywords)) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because a cancel can arrive after
                            // the match was posted.
                            if (!mCancelSearching) {
                                mSearchResults.add(displayUnit);
                                mCachedDisplayUnits.add(displayUnit);
                                mSelectedArray.add(null);
                                mActualNumberOfCells = mSearchResults.size();
                                mImpl.insertCellAtIndex(mSearchResults.size() - 1, true);
                                updateEmptyView();
                            }
                        }
                    });
                }
                i++;
            }
        }
        // Posted after all matches, so it runs once they are inserted: it pads the last row or
        // page, ends searching and reloads subviews.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                int numberOfEmptyCells = getNumberOfEmptyCellsForActualCount(mSearchResults.size());
                if (numberOfEmptyCells > 0 && mImpl instanceof BKTileView) {
                    Range emptyRange = new Range(mSearchResults.size(), numberOfEmptyCells);
                    IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(emptyRange);
                    mImpl.insertCellsAtIndexes(indexes, true);
                }
                mSearchingKeyword = false;
                reloadSubviews();
                if (mHasPageControl) {
                    updatePageControl();
                }
            }
        });
    }

    /**
     * Does nothing in this class; the remove methods call it for each visible cell they remove.
     */
    protected void removeDisplayUnit(DisplayUnit displayUnit)
    {
    }

    /**
     * Reloads the tile view, then has the header and footer appear only when they have a catalog.
     */
    protected void reloadDataForImpl()
    {
        mImpl.reloadData();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
            if (headerView.getCatalog() != null) headerView.didAppear();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
            if (footerView.getCatalog() != null) footerView.didAppear();
        }
    }

    /**
     * Empties the catalog's stored data under this name, in collection or showcase storage as
     * configured.
     */
    protected void resetMoreData()
    {
        if (mUsesCollection)
            mCatalog.resetCollectionOfName(mName);
        else
            mCatalog.resetShowcaseOfName(mName);
    }

    /**
     * Sets the reload flags first and requests 10 ms later, so the deferred request starts from
     * index 0 and its answer clears the old cells.
     */
    protected void reloadCells()
    {
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                requestMoreCells();
            }
        });

        mReloadingData = true;
        mNoMoreCell = false;

        performActionWhenReload();
        performScriptWhenReload();
    }

    /**
     * Asks for the next batch by one of three paths. A search with a keyword and no file searches
     * the range; a search that clears while waiting only inserts cells for data already there;
     * anything else fetches units for the range.
     */
    protected void requestMoreCells()
    {
        boolean searchOnTheFly = mSearchMode && mKeywordToSearch != null && mFilename == null;
        boolean waitForSearchResult = mSearchMode && mClearWhenSearch;
        if (searchOnTheFly) {
            int location = mReloadingData ? 0 : getNumberOfSearchResults();
            // The first batch also fetches the skipped units: batch 20 with first-cell 2 asks for
            // (0,22), and the next request asks for (22,20).
            int length = location == 0 ? mMoreCount + mFirstCell : mMoreCount;
            final Range range = new Range(location, length);
            searchDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<DisplayUnit> displayUnits = (ArrayList<DisplayUnit>)param;
                    didSearchDisplayUnits(displayUnits, range);
                }
            });
            mLoadingCells = true;
        } else if (waitForSearchResult) {
            loadMoreCells();
        } else {
            int location = mReloadingData ? 0 : getNumberOfDisplayUnits();
            int length = location == 0 ? mMoreCount + mFirstCell : mMoreCount;
            final Range range = new Range(location, length);
            updateDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    didUpdateDisplayUnits(range);
                }
            });
            mLoadingCells = true;
        }
    }

    /**
     * Clears the per-index lists, reloads the tile view, and animates the content back to its
     * normal position over 200 ms; the reload view returns to "reload" when that finishes.
     */
    protected void resetMoreCells()
    {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        reloadDataForImpl();

        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mImpl.getContentView().setTransform(AffineTransform.identity());
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                if (mLoadsMore) {
                    loadReloadViewForType("reload");
                }
            }
        });

        if (mLoadsMore) {
            loadLoadMoreViewForType("loadmore");
        }
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, false);
        }
        mReloadingData = false;
    }

    /**
     * Inserts cells for units that have arrived but have no cell yet, or marks the end when there
     * are none.
     */
    protected void loadMoreCells()
    {
        int numberOfAvailableCells = getNumberOfDisplayUnits();
        if (mMaxCellCount > 0) numberOfAvailableCells = Math.min(mMaxCellCount, numberOfAvailableCells);

        int moreCells = numberOfAvailableCells - mActualNumberOfCells;
        // On the first insertion the skipped units are not cells: 22 units, first-cell 2 and no
        // cells yet give 20 new cells, at indexes 0 to 19.
        if (mImpl.getNumberOfCells() == 0) {
            moreCells -= mFirstCell;
        }

        if (moreCells > 0) {
            Range range = new Range(mActualNumberOfCells, moreCells);
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            mActualNumberOfCells += moreCells;
            // Grows both per-index lists with the new cells so they stay the same length as the
            // cell count.
            BKArrayList.addObjectForCount(mCachedDisplayUnits, null, moreCells);
            BKArrayList.addObjectForCount(mSelectedArray, null, moreCells);
            mImpl.insertCellsAtIndexes(indexes, false);
        } else {
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            // Stops further bottom-of-list requests until a reload.
            mNoMoreCell = true;
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        updateEmptyView();
        updateSearchIntroView();
    }

    /**
     * Takes the object views out of the visible cells and off screen, keeping them alive so the
     * next cells can reuse them.
     */
    protected void cacheObjects()
    {
        mObjectCache = new ArrayList<PapyrusObject>();
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            for (PapyrusObject object : cell.leaseObjects()) {
                mObjectCache.add(object);
                if (object.getView() != null) {
                    BKView.removeFromSuperview(object.getView());
                }
            }
        }
    }

    /**
     * Deactivates and releases the object views nobody reused, then forgets the lease list.
     */
    protected void purgeCachedObjects()
    {
        for (PapyrusObject object : BKArrayList.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.deactivate();
                objectView.release();
            }
        }
        mObjectCache = null;
    }

    /**
     * Scrolls to the focused cell unless none is focused or the tile view is scrolling.
     * position-when-focus picks top, bottom, center, or else just visible.
     */
    protected void scrollToFocusedCell()
    {
        int index = getIndexOfFocusedCell();
        // 2147483646 marks that no cell is focused
        if (index != BaseKit.NotFound && !mImpl.isScrolling()) {
            String position = valueForProperty("position-when-focus", "auto");
            boolean animated = boolValueForProperty("animates-when-focus", true);
            // The start-up animation flag applies to one scroll only.
            if (mFocusingInitially) {
                animated = boolValueForProperty("animates-when-focus@start", true);
                mFocusingInitially = false;
            }
            if (position.equals("top")) {
                mImpl.scrollCellAtIndexToTop(index, animated);
            } else if (position.equals("bottom")) {
                mImpl.scrollCellAtIndexToBottom(index, animated);
            } else if (position.equals("center")) {
                mImpl.scrollCellAtIndexToCenter(index, animated);
            } else {
                mImpl.scrollCellAtIndexToVisible(index, animated);
            }
        }
    }

    /**
     * display-type "grid" goes to loadGridViewWithHelper; any other value, or none, gets the tile
     * view.
     */
    protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        String displayType = helper.valueForProperty("display-type", "tile");
        if (displayType.equals("grid")) {
            loadGridViewWithHelper(helper);
        } else {
            loadTileViewWithHelper(helper);
        }
    }

    /**
     * Builds the tile view from markup, makes this object its data source and delegate, and adds
     * it as a subview.
     */
    protected void loadTileViewWithHelper(PapyrusObjectHelper defaultHelper)
    {
        ShowcaseTileView tileView = new ShowcaseTileView(getContext(), getBounds());
        tileView.setNumberOfRows(intValueForProperty("row-count", 0));
        tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
        tileView.setTileSize(defaultHelper.resolveSizeForProperty("cell-size"));
        tileView.setTileSpacing(defaultHelper.resolveLengthForProperty("cell-spacing"));
        tileView.setHeaderSpacing(defaultHelper.resolveLengthForProperty("header-spacing"));
        tileView.setFooterSpacing(defaultHelper.resolveLengthForProperty("footer-spacing"));
        tileView.setMargin(defaultHelper.resolveSideForProperty("content-margin"));
        tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
        tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
        tileView.setDividerImage(mDividerImage != null ? mDividerImage.getDrawable() : null);
        tileView.setDividerSize(defaultHelper.resolveSizeForProperty("divider-size"));
        tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
        tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        tileView.setBounces(boolValueForProperty("bounces", true));
        // Paging turns bouncing off even when bounces is set.
        if (mPagingEnabled) {
            tileView.setPagingEnabled(true);
            tileView.setBounces(false);
        }
        if (mEagerLoading) {
            tileView.setEagerLoading(true);
        }
        // A batch size of 0 from markup falls back to the tile view's default.
        if (mMoreCount == 0) {
            mMoreCount = tileView.getDefaultMoreCount();
        }
        tileView.setDataSource(this);
        tileView.setDelegate(this);
        addView(tileView);
        mImpl = tileView;
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper defaultHelper)
    {
    }

    /**
     * Switches the load-more footer to a new type; it is taken off screen before the type changes
     * and shown again after, so its contents rebuild.
     */
    protected void loadLoadMoreViewForType(String type)
    {
        ShowcaseMoreView loadMoreView = (ShowcaseMoreView)mLoadMoreView;
        if (loadMoreView == null) return;   // made only for downloadable data (reloadData); store data has none
        loadMoreView.didDisappear();
        loadMoreView.setType(type, mCatalog);
        loadMoreView.sizeToFit();
        loadMoreView.didAppear();
    }

    /**
     * Same type switch for the reload header.
     */
    protected void loadReloadViewForType(String type)
    {
        ShowcaseMoreView reloadView = (ShowcaseMoreView)mReloadView;
        if (reloadView == null) return;
        reloadView.didDisappear();
        reloadView.setType(type, mCatalog);
        reloadView.sizeToFit();
        reloadView.didAppear();
    }

    /**
     * Replaces any existing toolbar with a new one.
     */
    protected void reloadToolbarView()
    {
        if (mToolbarView != null)
            unloadToolbarView();
        loadToolbarView();
    }

    /**
     * Places the toolbar at the top or bottom. Unless it auto-hides, the tile view shrinks to
     * leave room: with bounds 400x600 and a 50-high bottom toolbar the tile view gets
     * (0,0,400,550), and a top toolbar moves it to y 50.
     */
    protected void loadToolbarView()
    {
        DisplayUnit displayUnit = getToolbarDisplayUnit();
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, displayUnit);
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float x = 0, y = top ? 0 : getBounds().height - toolbarView.getBounds().height;
        float w = toolbarView.getBounds().width, h = toolbarView.getBounds().height;
        toolbarView.setFrame(new Rect(x, y, w, h));
        if (!mAutoHidesToolbar) {
            x = 0; y = top ? toolbarView.getBounds().height : 0;
            w = getBounds().width; h = getBounds().height - toolbarView.getBounds().height;
            mImpl.setFrame(new Rect(x, y, w, h));
        }
        // Puts the toolbar just above the tile view among the children so it draws over the cells.
        addView(toolbarView, indexOfChild((View)mImpl) + 1);
        mToolbarView = toolbarView;
        if (mToolbarView.getCatalog() != null)
            mToolbarView.didAppear();
    }

    /**
     * Expects a toolbar to exist; callers check first.
     */
    protected void unloadToolbarView()
    {
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    /**
     * Uses mToolbarHeight when no toolbar is loaded yet, so the tile view still leaves room for
     * one; the toolbar here spans the full width.
     */
    protected void layoutToolbarView()
    {
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float toolbarHeight = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;
        float x = 0, y = top ? 0 : getBounds().height - toolbarHeight;
        float w = getBounds().width, h = toolbarHeight;
        if (mToolbarView != null)
        mToolbarView.setFrame(new Rect(x, y, w, h));
        if (!mAutoHidesToolbar) {
            x = 0; y = top ? toolbarHeight : 0;
            w = getBounds().width; h = getBounds().height - toolbarHeight;
            mImpl.setFrame(new Rect(x, y, w, h));
        }
    }

    /**
     * Shows the empty view when there are no units and no search is awaited, and removes it
     * otherwise. The view is kept even when not added, and it appears only once it has a parent
     * and a catalog.
     */
    protected void updateEmptyView()
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsForImpl();
        if (numberOfDisplayUnits == 0 && !isWaitingToSearch()) {
            if (mEmptyView == null) {
                DisplayUnit displayUnit = getEmptyDisplayUnit();
                ShowcaseEmptyView emptyView = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, displayUnit);
                if (emptyView.getCatalog() == null || emptyView.hasValidContents())
                    addView(emptyView, indexOfChild((View)mImpl) + 1);
                mEmptyView = emptyView;
                if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
                    mEmptyView.didAppear();
            } else {
                mEmptyView.reloadData();
            }
        } else {
            if (mEmptyView != null) {
                mEmptyView.didDisappear();
                mEmptyView.removeFromSuperview();
                mEmptyView.release();
                mEmptyView = null;
            }
        }
    }

    /**
     * Shows the search intro while a clearing search waits for a keyword, hiding the toolbar while
     * the intro is on screen.
     */
    protected void updateSearchIntroView()
    {
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                DisplayUnit displayUnit = getSearchIntroDisplayUnit();
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, displayUnit);
                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    addView(searchIntroView, indexOfChild((View)mImpl) + 1);
                    if (mToolbarView != null)
                        mToolbarView.setHidden(true);
                }
                mSearchIntroView = searchIntroView;
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null)
                    mSearchIntroView.didAppear();
            } else {
                mSearchIntroView.reloadData();
            }
        } else {
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null)
                    mToolbarView.setHidden(false);
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    /**
     * Copies page count and current page from the tile view; the control hides when there is at
     * most one page.
     */
    protected void updatePageControl()
    {
        mPageControl.setNumberOfPages(mImpl.getNumberOfPages());
        mPageControl.setCurrentPage(mImpl.getCurrentPage());
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

    /**
     * Sizes the dots and places the control. Dots 10 wide, 5 pages and spacing 6 give width 50 +
     * 24 = 74. Height 0 means dot height; 10 plus margins 4 and 4 gives 18, so bottom placement
     * gives y = bounds height + 4, inner gives bounds height - 14, top gives -14, inner top gives
     * 4.
     */
    protected void layoutPageControl() {
        Size pageDotSize;
        if (!mPageDotSize.equals(new Size(0, 0))) {
            pageDotSize = mPageDotSize;
        }
        else {
            pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
        }
        float width = (pageDotSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0));
        float height = mPageControlHeight;
        if (height == 0) {
            height = pageDotSize.height;
        }
        height += (mPageControlMargin.top + mPageControlMargin.bottom);
        float x = (getBounds().width - width) / 2;
        float y = getBounds().height + (height - pageDotSize.height) / 2;
        float key_width = width;
        float key_height = pageDotSize.height;
        if (mInnerPageControl) {
            y -= height;
        }
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            y = -(pageDotSize.height + height) / 2;
            if (mInnerPageControl) {
                y += height;
            }
        }
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            x = mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            x = getBounds().width - (mPageControlMargin.right + width);
        }
        // The control lives in the parent, so this view's origin is added.
        x += getFrame().x;
        y += getFrame().y;
        mPageControl.setFrame(new Rect(x, y, key_width, key_height));
    }

    /**
     * Reloads the header, footer, toolbar, empty view and search intro; cells are untouched.
     */
    protected void reloadSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView aHeaderView = (ShowcaseBaseView) mImpl.getHeaderView();
            aHeaderView.reloadData();
        }
        if (mImpl.getFooterView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView aFooterView = (ShowcaseBaseView) mImpl.getFooterView();
            aFooterView.reloadData();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadData();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadData();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadData();
        }
    }

    /**
     * Merges a unit's data into each subview and remembers it for subviews built later.
     */
    protected void updateSubviewsWithDisplayUnit(DisplayUnit anUnit) {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView) {
            updateSubviewWithDisplayUnit((ShowcaseBaseView) mImpl.getHeaderView(), anUnit);
        }
        if (mImpl.getFooterView() instanceof ShowcaseBaseView) {
            updateSubviewWithDisplayUnit((ShowcaseBaseView) mImpl.getFooterView(), anUnit);
        }
        if (mToolbarView != null) {
            updateSubviewWithDisplayUnit(mToolbarView, anUnit);
        }
        if (mEmptyView != null) {
            updateSubviewWithDisplayUnit(mEmptyView, anUnit);
        }
        if (mSearchIntroView != null) {
            updateSubviewWithDisplayUnit(mSearchIntroView, anUnit);
        }
        mDisplayUnitForSubviews = anUnit;
    }

    /**
     * Puts the new data ahead of the subview's current unit, changing that unit in place, or
     * adopts the new unit when there is none, then cycles the view so it rebuilds.
     */
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView theView, DisplayUnit anUnit) {
        DisplayUnit aUnit = theView.getDisplayUnit();
        if (aUnit != null) {
            aUnit.prependDataDict(anUnit.getDataDict());
        }
        else {
            aUnit = anUnit;
        }
        theView.didDisappear();
        theView.setDisplayUnit(aUnit, theView.getCatalog());
        theView.didAppear();
    }

    /**
     * Returns views of objects whose owner is "self"; null when the subview has no objects.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForSubview(ShowcaseBaseView theView) {
        ArrayList<PapyrusObjectView> result;
        if (theView.getObjects() != null) {
            result = new ArrayList<>();
            for (PapyrusObject aPapyrusObject : theView.getObjects()) {
                PapyrusObjectView aView = (PapyrusObjectView) aPapyrusObject.getView();
                if (aView != null && aPapyrusObject.getOwner().equals("self")) {
                    result.add(aView);
                }
            }
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * URL, file and script data load on a background thread and are written into the catalog
     * there; the handler is posted to the main thread even when no data came back, so loading
     * always finishes. Store data goes through the main store.
     */
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {

        String identifier = null;
        if (mCategory != null) {
            identifier = mCategory.getIdentifier();
        }

        if (mDataURL != null || mFilename != null || mDataScript != null) {

            final String categoryIdentifier = identifier;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    loadDataWithHandler(range, mSortRule, new RunBlock() {
                        public void run(final Object theData) {
                            ArrayList<Object> dataArray = (ArrayList<Object>) theData;
                            if (dataArray != null) {
                                updateWithData(dataArray, categoryIdentifier, range);
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                public void run() {
                                    handler.run(null);
                                }
                            });
                        }
                    });
                }
            });
        }
        else
            updateDataOfNameWithHandler(mName, identifier, range, mSortRule, mCatalog, handler);
    }

    /**
     * Handles the end of a batch. The first batch re-sorts, a pending reload clears old cells, and
     * then cells are inserted; the loading handler runs once and is cleared.
     */
    protected void didUpdateDisplayUnits(final Range range) {

        if (range.location == 0 && mSortable) {
            sortDisplayUnits();
        }

        if (mReloadingData) {
            if (!destroyed()) {
                resetMoreCells();
            }
        }

        mLoadingCells = false;

        if (!destroyed()) {
            loadMoreCells();
            // Autofocus follows the first batch only, so later batches do not pull the view back.
            if (range.location == 0 && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        mLoadingHandler = null;
    }

    /**
     * Like updateDisplayUnitsForRange, but searches; URL and script data pass the range's units to
     * the handler. File data is not handled here because requestMoreCells does not search files
     * this way.
     */
    protected void searchDisplayUnitsForRange(final Range range, final RunBlock handler) {

        String identifier = null;
        if (mCategory != null) {
            identifier = mCategory.getIdentifier();
        }

        if (mDataURL != null || mDataScript != null) {
            final String categoryIdentifier = identifier;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    searchDataWithHandler(mKeywordToSearch, range, mSortRule, new RunBlock() {
                        public void run(final Object theData) {
                            ArrayList<Object> dataArray = (ArrayList<Object>) theData;
                            if (dataArray != null) {
                                updateWithData(dataArray, categoryIdentifier, range);
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                public void run() {
                                    handler.run(getDisplayUnitsAtRange(range));
                                }
                            });
                        }
                    });
                }
            });
        }
        else
            searchDataOfNameWithHandler(mName, mKeywordToSearch, identifier, range, mSortRule, mCatalog, handler);
    }

    /**
     * Appends the found units to results and cache, with unselected flags, after clearing
     * everything when a reload was pending.
     */
    protected void didSearchDisplayUnits(final ArrayList <DisplayUnit> displayUnits, final Range range) {
        if (mReloadingData) {
            mSearchResults.clear();
            mCachedDisplayUnits.clear();
            mSelectedArray.clear();
            if (!destroyed()) {
                resetMoreCells();
            }
        }
        if (displayUnits != null) {
            mSearchResults.addAll(displayUnits);
            mCachedDisplayUnits.addAll(displayUnits);
            BKArrayList.addObjectForCount(mSelectedArray, null, displayUnits.size());
        }
        mLoadingCells = false;
        if (!destroyed()) {
            loadMoreCells();
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        mLoadingHandler = null;
    }

    /**
     * Gets raw data for a range. A script is called on its own context as a global function with
     * keyword, location, length, sort key, sort order and a callback; otherwise JSON is read from
     * the URL.
     */
    protected void loadDataWithHandler(final Range range, final CatalogSortRule sortRule, final RunBlock handler) {
        ArrayList<Object> dataArray = null;
        if (mDataScript != null) {
            final BKScriptContext context;
            // A destroyed view gets no context, so no script runs and the handler is not called.
            if (!destroyed()) {
                context = getScriptContext();
            }
            else {
                context = null;
            }
            if (context != null) {
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        JSValue script = context.getObjectForKeyedSubscript(mDataScript);
                        if (script != null) {
                            ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, null, range, sortRule);
                            JSFunction function = new JSFunction(context, "function") {
                                public void function(JSValue theData) {
                                    handler.run(JSValueUtils.toArray(theData));
                                }
                            };
                            arguments.add(function);
                            context.callWithArguments(script, arguments);
                        }
                    }
                };
                context.addOperation(operation);
            }
        }
        else {
            Uri anURL = getDataURLForRange(range, mSortRule);
            Object theData = BKJsonParser.parseContentsOfURL(anURL);
            // A top-level JSON array is used as is; an object is used only through the data-path
            // key, and anything else gives null.
            if (theData instanceof ArrayList) {
                dataArray = (ArrayList<Object>) theData;
            }
            if (theData instanceof HashMap && mDataPath != null) {
                dataArray = BKHashMap.getArrayForKey((HashMap)theData, mDataPath);
            }
            handler.run(dataArray);
        }
    }

    /**
     * Like loadDataWithHandler, with the keyword. The script path uses the keyword argument; the
     * URL path reads mKeywordToSearch and mSortRule.
     */
    protected void searchDataWithHandler(final String keyword, final Range range, final CatalogSortRule sortRule, final RunBlock handler) {
        ArrayList<Object> dataArray = null;
        if (mDataScript != null) {
            final BKScriptContext context;
            if (!destroyed()) {
                context = getScriptContext();
            }
            else {
                context = null;
            }
            if (context != null) {
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        JSValue script = context.getObjectForKeyedSubscript(mDataScript);
                        if (script != null) {
                            ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, keyword, range, sortRule);
                            JSFunction function = new JSFunction(context, "function") {
                                public void function(JSValue theData) {
                                    handler.run(JSValueUtils.toArray(theData));
                                }
                            };
                            arguments.add(function);
                            context.callWithArguments(script, arguments);
                        }
                    }
                };
                context.addOperation(operation);
            }
        }
        else {
            Uri anURL = getDataURLForKeyword(mKeywordToSearch, range, mSortRule);
            Object theData = BKJsonParser.parseContentsOfURL(anURL);
            if (theData instanceof ArrayList) {
                dataArray = (ArrayList<Object>) theData;
            }
            if (theData instanceof HashMap && mDataPath != null) {
                dataArray = BKHashMap.getArrayForKey((HashMap)theData, mDataPath);
            }
            handler.run(dataArray);
        }
    }

    /**
     * Gives items without ids an identifier, decodes HTML when configured, and writes the batch
     * into catalog storage for this name.
     */
    protected void updateWithData(ArrayList<Object> dataArray, String category, Range range) {
        assignIdentifierToDataArray(dataArray);
        if (mDecodesHtml) {
            dataArray = getHTMLDecodedDataArray(dataArray);
        }
        if (mUsesCollection) {
            updateCollectionOfName(mName, dataArray, category, range, mCatalog);
        }
        else {
            updateShowcaseOfName(mName, dataArray, category, range, mCatalog);
        }
    }

    /**
     * The first batch, location 0, empties the stored showcase so the new data replaces it; later
     * batches append. Uncategorized data also updates the showcase's categories.
     */
    protected void updateShowcaseOfName(String name, ArrayList<Object> dataArray, String category, Range range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(name, category);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(name, category, dataArray);
        }
        else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(name);
            }
            catalog.updateShowcaseOfNameWithData(name, dataArray);
            catalog.updateCategoryForShowcaseOfName(name);
        }
    }

    /**
     * The collection counterpart of updateShowcaseOfName, with the same reset rule for location 0.
     */
    protected void updateCollectionOfName(String name, ArrayList<Object> dataArray, String category, Range range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedCollectionOfName(name, category);
            }
            catalog.updateCategorizedCollectionOfNameWithData(name, category, dataArray);
        }
        else {
            if (range.location == 0) {
                catalog.resetCollectionOfName(name);
            }
            catalog.updateCollectionOfNameWithData(name, dataArray);
            catalog.updateCategoryForCollectionOfName(name);
        }
    }

    /**
     * Store data is fetched through the main store, choosing collection or showcase storage.
     */
    protected void updateDataOfNameWithHandler(String name, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    /**
     * Store search through the main store, choosing collection or showcase storage.
     */
    protected void searchDataOfNameWithHandler(String name, String keyword, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.searchShowcaseOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
    }

    /**
     * Items without "id" get one. The data-key value wins when present; otherwise the name and a
     * counter starting after the current cells are used. With name "new", 20 cells and two items
     * lacking ids, they become "new:21" and "new:22". Items with an id do not advance the counter.
     */
    protected void assignIdentifierToDataArray(ArrayList<Object> dataArray) {
        int count = mImpl.getNumberOfCells() + 1;
        for (Object anObject : dataArray) {
            HashMap<String, Object> aDict = (HashMap<String, Object>) anObject;
            if (BKHashMap.getStringForKey(aDict, "id") == null) {
                String anIdentifier = String.format("%s:%d", mName, count);
                if (mDataKey != null && BKHashMap.getStringForKey(aDict, mDataKey) != null)
                    anIdentifier = BKHashMap.getStringForKey(aDict, mDataKey);
                aDict.put("id", anIdentifier);
                count += 1;
            }
        }
    }

    /**
     * Returns a copy in which every value is replaced by the HTML-decoded form of its string
     * reading.
     */
    protected ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {
        ArrayList<Object> resultArray = new ArrayList<>(dataArray.size());
        for (Object anObject: dataArray) {
            HashMap<String, Object> aDict = (HashMap<String, Object>) anObject;
            HashMap<String, Object> anotherDict = new HashMap<>();
            for (String aKey: aDict.keySet()) {
                String aString = BKHashMap.getStringForKey(aDict, aKey);
                anotherDict.put(aKey, BKString.HTMLDecodedString(aString));
            }
            resultArray.add(anotherDict);
        }
        return resultArray;
    }

    protected Uri getDataURLForRange(Range range, CatalogSortRule sortRule) {
        Uri result;
        if (mFilename != null) {
            String aResourcePath = mCatalog.getResourcePathWithName(mFilename, "Texts");
            if (aResourcePath != null && range.location == 0) {
                result = URLUtils.getFileURLWithPath(aResourcePath);
            }
            else {
                result = URLUtils.getURLWithString("file://");
            }
        }
        else {
            result = getDataURLForKeyword(null, range, sortRule);
        }
        return result;
    }

    /**
     * Appends the paging query to the data URL, joining with '&' when the URL already has a query
     * and with '?' otherwise.
     */
    protected Uri getDataURLForKeyword(String keyword, Range range, CatalogSortRule sortRule) {
        String aQueryString = getQueryStringAtRange(range, keyword, sortRule);
        char aSeparator;
        if (mDataURL.getQuery() != null) {
            aSeparator = '&';
        }
        else {
            aSeparator = '?';
        }
        String anURLString = String.format("%s%s%s", mDataURL.toString(), aSeparator, aQueryString);
        return URLUtils.getURLWithString(anURLString);
    }

    /**
     * Builds the paging query. Range (40,20), keyword "poe", sort key "title" and ascending order
     * give location=40&length=20&keyword=poe&sortkey=title&sortorder=ascending. The sort order is
     * always added when a rule exists.
     */
    protected String getQueryStringAtRange(Range range, String keyword, CatalogSortRule sortRule) {
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append(String.format("location=%d", range.location));
        aStringBuilder.append("&");
        aStringBuilder.append(String.format("length=%d", range.length));
        if (keyword != null) {
            aStringBuilder.append("&");
            aStringBuilder.append(String.format("keyword=%s", BKString.URLEncodedString(keyword)));
        }
        if (sortRule != null) {
            aStringBuilder.append("&");
            aStringBuilder.append(String.format("sortkey=%s", sortRule.sortKey));
            String anOrderString = valueForSortOrder(sortRule.sortOrder);
            if (anOrderString != null) {
                aStringBuilder.append("&");
                aStringBuilder.append(String.format("sortorder=%s", anOrderString));
            }
        }
        return aStringBuilder.toString();
    }

    /**
     * Always builds five values in a fixed order, keyword, location, length, sort key, sort order,
     * with a blank JSValue in any missing slot; the callers add the callback as the sixth.
     */
    protected ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext context, String keyword, Range range, CatalogSortRule sortRule) {
        ArrayList<Object> argumentArray = new ArrayList<>();
        if (keyword != null) {
            argumentArray.add(keyword);
        }
        else {
            argumentArray.add(new JSValue(context));
        }
        argumentArray.add(range.location);
        argumentArray.add(range.length);
        if (sortRule != null) {
            if (sortRule.sortKey != null) {
                argumentArray.add(sortRule.sortKey);
            }
            else {
                argumentArray.add(new JSValue(context));
            }
            argumentArray.add(valueForSortOrder(sortRule.sortOrder));
        }
        else {
            argumentArray.add(new JSValue(context));
            argumentArray.add(new JSValue(context));
        }
        return argumentArray;
    }

    /**
     * Only series mode with a history has a unit for the subviews; otherwise null.
     */
    protected DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit anUnit = null;
        if (mSeriesMode && mHistoryList != null) {
            anUnit = getDisplayUnitForSeries(mHistoryList);
        }
        return anUnit;
    }

    //----------------------------------------------------------------------------------------------
    // Indices and Identifiers
    //----------------------------------------------------------------------------------------------
    protected DisplayUnit getDisplayUnitForFocusedCell() {
        // Uses the history's most recent item, not mFocusedIndex.
        DisplayUnit anUnit = null;
        if (mHistoryList != null && mHistoryList.getRecentItem() != null) {
            anUnit = getDisplayUnitForIdentifier(mHistoryList.getRecentItem());
        }
        return anUnit;
    }

    /**
     * Only series mode has a current item.
     */
    protected String getIdentifierForCurrentItem() {
        String anIdentifier = null;
        if (mSeriesMode) {
            if (mHistoryList != null) {
                anIdentifier = mHistoryList.getRecentItem();
            }
        }
        return anIdentifier;
    }

    /**
     * True in search mode until searchKeyword makes a result list.
     */
    protected boolean isWaitingToSearch() {
        return mSearchMode && mSearchResults == null;
    }

    /**
     * A missing property means NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        String value = valueForProperty(property, null);
        return value != null ? sortOrderForValue(value) : StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * Reads and writes take the cache map's lock; the catalog is updated outside it.
     */
    protected DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }

    protected void cacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }
        mCatalog.cacheDisplayUnit(displayUnit);
    }

    protected void uncacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
        mCatalog.uncacheDisplayUnit(displayUnit);
    }

    /**
     * Removes each cached unit from the catalog, then empties the local cache.
     */
    protected void discardCachedDisplayUnits() {
        for (DisplayUnit displayUnit : mDisplayUnitCache.values()) {
            mCatalog.uncacheDisplayUnit(displayUnit);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.clear();
        }
    }

    /**
     * Search mode counts results; otherwise it counts the per-index cache, which reloadData and
     * loadMoreCells keep sized to the cells.
     */
    protected int getNumberOfDisplayUnitsForImpl() {
        return mSearchMode ? getNumberOfSearchResults() : mCachedDisplayUnits.size();
    }

    /**
     * Cached units are returned at once. Missing ones are fetched and cached only when background
     * loading is not needed; otherwise the shared transient unit is returned and
     * tileViewWillDisplayCellAtIndexPath fetches the real one.
     */
    protected DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        DisplayUnit displayUnit;
        if (mSearchMode) {
            displayUnit = getSearchResultAtIndex(index);
        } else {
            if (mCachedDisplayUnits.get(index) != null) {
                displayUnit = mCachedDisplayUnits.get(index);
            } else {
                if (!needsBackgroundLoading()) {
                    displayUnit = getDisplayUnitAtIndex(index);
                    if (displayUnit != null) {
                        mCachedDisplayUnits.set(index, displayUnit);
                    }
                } else {
                    displayUnit = DisplayUnit.getTransient();
                }
            }
        }

        return displayUnit;
    }

    /**
     * Fetches without touching the cache; the background lookups use this and write the cache
     * themselves on the main thread.
     */
    protected DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }

    /**
     * Prefers the materialized list, then the shuffled index list, then the catalog count.
     */
    protected int getNumberOfDisplayUnits() {
        return (mDisplayUnits != null ? mDisplayUnits.size() : (mSortedArray != null ? mSortedArray.size() : getNumberOfDisplayUnitsInCatalog()));
    }

    /**
     * Uses the same order as getNumberOfDisplayUnits; with a shuffled list, index i reads catalog
     * index mSortedArray[i].
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        return (mDisplayUnits != null ? mDisplayUnits.get(index) : (mSortedArray != null ? getDisplayUnitAtIndexInCatalog(mSortedArray.get(index)) : getDisplayUnitAtIndexInCatalog(index)));
    }

    /**
     * Slices the materialized list when present; otherwise asks the catalog for the range.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        ArrayList<DisplayUnit> objectsAtIndexes;
        if (mDisplayUnits != null) {
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            objectsAtIndexes = BKArrayList.getObjectsAtIndexes(mDisplayUnits, indexes);
        } else {
            objectsAtIndexes = getDisplayUnitsAtRangeInCatalog(range);
        }
        return objectsAtIndexes;
    }

    /**
     * Before a search runs, clear-when-search shows no units; otherwise all units show.
     */
    protected int getNumberOfSearchResults() {
        return (mSearchResults != null ? mSearchResults.size() : (mClearWhenSearch ? 0 : getNumberOfDisplayUnits()));
    }

    /**
     * Before a search runs, units come from the normal lookup and are cached.
     */
    protected DisplayUnit getSearchResultAtIndex(int index) {
        DisplayUnit displayUnit;
        if (mSearchResults != null) {
            displayUnit = mSearchResults.get(index);
        } else {
            displayUnit = getDisplayUnitAtIndex(index);
            if (displayUnit != null) {
                mCachedDisplayUnits.set(index, displayUnit);
            }
        }
        return displayUnit;
    }

    /**
     * Picks one of eight catalog counts from three switches: category or not, collection or
     * showcase, membership or not.
     */
    protected int getNumberOfDisplayUnitsInCatalog() {
        return mCategory != null ?
                (mUsesCollection ?
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier(), mMembership) :
                                mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier())) :
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier(), mMembership) :
                                mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier()))) :
                (mUsesCollection ?
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName, mMembership) :
                                mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName)) :
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName, mMembership) :
                                mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName)));
    }

    /**
     * Picks one of sixteen catalog lookups. The sort-rule variants are used when sortable and no
     * shuffled list exists, so the catalog sorts; a shuffled list is already in its own order.
     */
    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
        return (mSortable && mSortedArray == null ?
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule)) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule)) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule)))) :
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier())) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier()))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName)) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName)))));
    }

    /**
     * The range form of getDisplayUnitAtIndexInCatalog, with the same sixteen-way choice.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(Range range) {
        return (mSortable && mSortedArray == null ?
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule)) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule)) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule)))) :
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier())) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier()))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName)) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName)))));
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(Range range, String keyword) {
        return new ArrayList<>();
    }

    /**
     * Counts units limited to the given series identifiers, with the same eight-way choice as the
     * plain count.
     */
    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList) {
        return mCategory != null ?
                (mUsesCollection ?
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesList)) :
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesList))) :
                (mUsesCollection ?
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, mMembership, seriesList) :
                                mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, seriesList)) :
                        (mMembership != null ? mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, mMembership, seriesList) :
                                mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, seriesList)));
    }

    /**
     * Index lookup limited to series identifiers, with the same sixteen-way choice.
     */
    protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesList) {
        return (mSortable && mSortedArray == null ?
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesList, getSortRule())) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesList, getSortRule()))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesList, getSortRule())) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesList, getSortRule())))) :
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesList)) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesList))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, seriesList) :
                                        mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, seriesList)) :
                                (mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, seriesList) :
                                        mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, seriesList)))));
    }

    /**
     * Range lookup limited to series identifiers, with the same sixteen-way choice.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(Range range, ArrayList<String> seriesList) {
        return (mSortable && mSortedArray == null ?
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesList, getSortRule())) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesList, getSortRule()))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesList, getSortRule())) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesList, getSortRule()) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesList, getSortRule())))) :
                (mCategory != null ?
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesList)) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesList) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesList))) :
                        (mUsesCollection ?
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesList) :
                                        mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesList)) :
                                (mMembership != null ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesList) :
                                        mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesList)))));
    }

    /**
     * Counts units limited to the given item identifiers, with the same eight-way choice.
     */
    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> items)
    {
        int numDisplayUnits;
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                }
                else {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            }
            else {
                if (mMembership != null) {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                }
                else {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            }
        }
        else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, items);
                }
                else {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, items);
                }
            }
            else {
                if (mMembership != null) {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, items);
                }
                else {
                    numDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, items);
                }
            }
        }
        return numDisplayUnits;
    }

    /**
     * Index lookup limited to item identifiers; the sort-rule variants apply when sortable without
     * a shuffled list.
     */
    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> items)
    {
        DisplayUnit displayUnit;
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index,mName,mCategory.getIdentifier(),mMembership,items,getSortRule());
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index,mName,mCategory.getIdentifier(),items,getSortRule());
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index,mName,mCategory.getIdentifier(),mMembership,items,getSortRule());
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index,mName,mCategory.getIdentifier(),items,getSortRule());
                    }
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index,mName,mMembership,items,getSortRule());
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index,mName,items,getSortRule());
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,mName,mMembership,items,getSortRule());
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,mName,items,getSortRule());
                    }
                }
            }
        }
        else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index,mName,mCategory.getIdentifier(),mMembership,items);
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index,mName,mCategory.getIdentifier(),items);
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,mName,mCategory.getIdentifier(),mMembership,items);
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,mName,mCategory.getIdentifier(),items);
                    }
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index,mName,mMembership,items);
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index,mName,items);
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index,mName,mMembership,items);
                    }
                    else {
                        displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index,mName,items);
                    }
                }
            }
        }
        return displayUnit;
    }

    /**
     * Range lookup limited to item identifiers, with the same branches as the index lookup.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> items)
    {
        ArrayList<DisplayUnit> displayUnits;
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range,mName,mCategory.getIdentifier(),mMembership,items,getSortRule());
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range,mName,mCategory.getIdentifier(),items,getSortRule());
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range,mName,mCategory.getIdentifier(),mMembership,items,getSortRule());
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range,mName,mCategory.getIdentifier(),items,getSortRule());
                    }
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range,mName,mMembership,items,getSortRule());
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range,mName,items,getSortRule());
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range,mName,mMembership,items,getSortRule());
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range,mName,items,getSortRule());
                    }
                }
            }
        }
        else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range,mName,mCategory.getIdentifier(),mMembership,items);
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range,mName,mCategory.getIdentifier(),items);
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range,mName,mCategory.getIdentifier(),mMembership,items);
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range,mName,mCategory.getIdentifier(),items);
                    }
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range,mName,mMembership,items);
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range,mName,items);
                    }
                }
                else {
                    if (mMembership != null) {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,mName,mMembership,items);
                    }
                    else {
                        displayUnits = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,mName,items);
                    }
                }
            }
        }
        return displayUnits;
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(Range range, String keyword, ArrayList<String> items)
    {
        return new ArrayList<>();
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(Range range, String keyword, ArrayList<String> series)
    {
        return new ArrayList<>();
    }

    /**
     * Reads the unit's "item" entry; the unit is fetched fresh.
     */
    protected String getItemIdentifierAtIndex(int index)
    {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        return BKHashMap.getStringForKey(displayUnit.getDataDict(),"item");
    }

    /**
     * Chooses the header unit: a named unit, else the category, else the subviews unit. The
     * subviews data is put ahead of the chosen unit's data on that same object, so each call
     * prepends again.
     */
    protected DisplayUnit getHeaderDisplayUnit()
    {
        DisplayUnit displayUnit;
        String headerDisplayUnitId = valueForProperty("header-display-unit", null);
        if (headerDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(headerDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Same choice as the header unit, keyed by footer-display-unit.
     */
    protected DisplayUnit getFooterDisplayUnit()
    {
        DisplayUnit displayUnit;
        String footerDisplayUnitId = valueForProperty("footer-display-unit", null);
        if (footerDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(footerDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Same choice, keyed by toolbar-display-unit.
     */
    protected DisplayUnit getToolbarDisplayUnit()
    {
        DisplayUnit displayUnit;
        String toolbarDisplayUnitId = valueForProperty("toolbar-display-unit", null);
        if (toolbarDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(toolbarDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Same choice, keyed by empty-display-unit.
     */
    protected DisplayUnit getEmptyDisplayUnit()
    {
        DisplayUnit displayUnit;
        String emptyDisplayUnitId = valueForProperty("empty-display-unit", null);
        if (emptyDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(emptyDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Same choice, keyed by search-intro-display-unit.
     */
    protected DisplayUnit getSearchIntroDisplayUnit()
    {
        DisplayUnit displayUnit;
        String searchIntroDisplayUnitId = valueForProperty("search-intro-display-unit", null);
        if (searchIntroDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(searchIntroDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Looks in the catalog, then the subcatalog. When both miss, a category unit is built whose
     * data has only the id and has-own-sbml set to "yes", owned by the subcatalog when one was
     * tried, else by the catalog.
     */
    protected DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalog)
    {
        DisplayUnit displayUnit = mCatalog.getCategoryForIdentifier(identifier);
        String subcategory = mCatalog.getIdentifier();
        if (displayUnit == null && subcatalog != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            subcategory = subcatalog;
        }
        if (displayUnit == null) {
            HashMap<String, Object> dict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            displayUnit = new DisplayUnit(identifier, "category", subcategory, dict);
        }
        return displayUnit;
    }

    /**
     * Unknown identifiers get a built showcase unit owned by this showcase's name, with id and
     * has-own-sbml "yes".
     */
    protected DisplayUnit getDisplayUnitForIdentifier(final String displayUnitId)
    {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitId);
        if (displayUnit == null) {
            HashMap<String,Object> dict = new HashMap<String,Object>() {{
                put("id", displayUnitId);
                put("has-own-sbml","yes");
            }};
            displayUnit = new DisplayUnit(displayUnitId, "showcase", mName, dict);
        }
        return displayUnit;
    }

    /**
     * Builds a unit whose id and series are the series identifier, adding recent-item when the
     * history has one.
     */
    protected DisplayUnit getDisplayUnitForSeries(HistoryList series)
    {
        HashMap<String,Object> dict = new HashMap<>();
        dict.put("id",series.getIdentifier());
        dict.put("series", series.getIdentifier());
        if (series.getRecentItem() != null) {
            dict.put("recent-item", series.getRecentItem());
        }
        return new DisplayUnit(series.getIdentifier(), "showcase", "series", dict);
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit)
    {
        return BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
    }

    /**
     * Counts padding cells to fill the last row, column or page of the tile view; the grid never
     * pads. With 3 columns and 7 cells, 7 % 3 = 1 gives 2; with 2 rows by 3 columns, 7 % 6 = 1
     * gives 5.
     */
    protected int getNumberOfEmptyCellsForActualCount(int count)
    {
        int numEmptyCells = 0;

        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView) mImpl;
            if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() == 0) {
                int r = count % tileView.getNumberOfRows();
                if (r > 0) {
                    numEmptyCells = tileView.getNumberOfRows() - r;
                }
            }
            else if (tileView.getNumberOfColumns() > 0 && tileView.getNumberOfRows() == 0) {
                int r = count % tileView.getNumberOfColumns();
                if (r > 0) {
                    numEmptyCells = tileView.getNumberOfColumns() - r;
                }
            }
            else if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() > 0) {
                int cellsPerPage = tileView.getNumberOfRows() * tileView.getNumberOfColumns();
                int r = count % cellsPerPage;
                if (r > 0) {
                    numEmptyCells = cellsPerPage - r;
                }
            }
        }

        return numEmptyCells;
    }

    /**
     * Finds the first cached unit with the identifier and returns the tile view's cell at its
     * index; a unit never cached gives null.
     */
    protected ShowcaseViewCell getCellForIdentifier(String identifier)
    {
        ShowcaseViewCell cell = null;
        for (DisplayUnit displayUnit: mCachedDisplayUnits) {
            if (displayUnit == null) {
                continue;
            }
            if (identifier.equals(displayUnit.getIdentifier())) {
                int index = mCachedDisplayUnits.indexOf(displayUnit);
                cell = mImpl.getViewForCellAtIndex(index);
                break;
            }
        }
        return cell;
    }

    /**
     * In search mode the result index is returned directly; otherwise, or when no result matches,
     * the cache is scanned and its first match wins.
     */
    protected int getIndexOfCellForIdentifier(String identifier)
    {
        // 2147483646 marks an invalid index
        int index = BaseKit.NotFound;

        // Search Mode; falls back to the cached display units when nothing matches
        if (mSearchMode && mSearchResults != null) {
            for (DisplayUnit displayUnit: mSearchResults) {
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return mSearchResults.indexOf(displayUnit);
                }
            }
        }

        for (DisplayUnit displayUnit: mCachedDisplayUnits) {
            if (displayUnit == null) {
                continue;
            }
            if (identifier.equals(displayUnit.getIdentifier())) {
                index = mCachedDisplayUnits.indexOf(displayUnit);
                break;
            }
        }

        return index;
    }

    /**
     * Falls back to the cell's own index when the tile view does not report it.
     */
    protected int getIndexOfCell(ShowcaseViewCell cell)
    {
        int index = mImpl.getIndexOfCell(cell);
        if (index == BaseKit.NotFound) {
            index = cell.getIndex();
        }
        return index;
    }

    /**
     * Reads cell-background-1, -2 and so on, stopping at the first missing key; values that
     * resolve to nothing are skipped, so the list can be shorter than the keys read.
     */
    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper)
    {
        ArrayList<Drawable> bgcolors = new ArrayList<>();
        for (int i = 1; true; ++i) {
            String key = String.format("cell-background-%d", i);
            String value = valueForProperty(key, null);
            if (value == null) {
                break;
            }
            Drawable background = getColorForValue(value);
            if (background != null) {
                bgcolors.add(background);
            }
        }
        return bgcolors;
    }

    /**
     * A value starting with '#' is parsed as a color; anything else is an image name, and an
     * unknown image gives null.
     */
    protected Drawable getColorForValue(String value)
    {
        Drawable background = null;
        if (value.startsWith("#")) {
            int backgroundColor = PapyrusUtil.getColorFromString(value);
            background = new ColorDrawable(backgroundColor);
        }
        else {
            PapyrusImage image = getImageNamed(value, false);
            if (image != null) {
                background = image.getDrawable();
            }
        }
        return background;
    }

    protected View getCellForDisplayUnitAtIndex(DisplayUnit displayUnit, int index)
    {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, displayUnit, index);
    }

    protected View getHeaderViewForDisplayUnit(DisplayUnit displayUnit)
    {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    protected View getFooterViewForDisplayUnit(DisplayUnit displayUnit)
    {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    protected View getHiddenHeaderView()
    {
        return null;
    }

    protected View getHiddenFooterView()
    {
        return null;
    }

    /**
     * Builds a new load-more view each call, owned by this showcase and reporting to the owner's
     * delegate.
     */
    protected View getLoadMoreView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());

        StoreBaseView baseView = (StoreBaseView) getOwner();
        moreView.setDelegate(baseView.getDelegate());
        moreView.setOwner(this);

        moreView.setType("loadmore", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();

        return moreView;
    }

    /**
     * Builds a new reload view each call, set up like the load-more view.
     */
    protected View getReloadView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());

        StoreBaseView baseView = (StoreBaseView) getOwner();
        moreView.setDelegate(baseView.getDelegate());
        moreView.setOwner(this);

        moreView.setType("reload", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();

        return moreView;
    }

    /**
     * Resolves the view named by alternate-toolbar-owner through the delegate; scrollViewDidScroll
     * then hides and shows that view's toolbar instead of this one.
     */
    protected StoreObjectView getAlternateToolbarOwner() {
        String alternateOwner = valueForProperty("alternate-toolbar-owner", null);
        if (alternateOwner != null) {
            PapyrusObjectView owner = getDelegate().objectViewGetObjectViewForIdentifier(this, alternateOwner);

            if (owner instanceof StoreObjectView) {
                return (StoreObjectView) owner;
            }
        }
        return null;
    }

    /**
     * Does nothing for an empty identifier; otherwise binds the views the delegate lists for this
     * owner.
     */
    protected void configureControls() {
        String identifier = getIdentifier();

        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> results = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);

            if (results.size() > 0) {
                configureControlsForObjectViews(results);
            }
        }
    }

    /**
     * Sorts bound views into edit controls, purchase buttons, price labels, selected-count labels
     * and slave cells. Purchase buttons stay disabled until a price arrives; a spinner runs on
     * buttons without a fixed label and on price labels without text.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView view : objectViews) {
            configureScrollFollowerForObjectView(view);

            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) view;
                String type = button.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.add(button);
                } else if (type.equals("purchase")) {
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    button.setEnabled(false);

                    if (label == null) {
                        button.startActivityIndicator();
                    }
                }
            } else if (view instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) view;
                String type = checkBox.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.add(checkBox);
                }
            } else if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) view;
                String type = label.valueForProperty("type");

                if (type.equals("price")) {
                    mPriceLabels.add(label);

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.add(label);
                }
            } else if (view instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) view;
                String owner = cellView.valueForProperty("owner");

                // Only cells naming this showcase as owner become slave cells.
                if (owner.length() > 0) {
                    String identifier = getIdentifier();

                    if (owner.equals(identifier)) {
                        mCellViews.add(cellView);
                    }
                }
            }
        }
    }

    /**
     * Undoes configureControlsForObjectViews for the given views.
     */
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            removeScrollFollowerForObjectView(objectView);

            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.remove(button);
                } else if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
                String type = checkBox.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.remove(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");

                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String owner = cellView.valueForProperty("owner");

                if (owner.length() > 0) {
                    String identifier = getIdentifier();

                    if (owner.equals(identifier)) {
                        mCellViews.remove(cellView);
                    }
                }
            }
        }
    }

    /**
     * Follows scroll only when the view asks to.
     */
    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
        boolean informsScroll = objectView.followsScroll();

        if (informsScroll) {
            mScrollFollowers.add(objectView);
        }
    }

    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        boolean informsScroll = objectView.followsScroll();

        if (informsScroll) {
            mScrollFollowers.remove(objectView);
        }
    }

    /**
     * Empties every bound-control list; configureControls fills them again.
     */
    protected void resetControls() {
        mEditViews.clear();
        mPurchaseButtons.clear();
        mPriceLabels.clear();
        mSelectedCountLabels.clear();
        mCellViews.clear();
        mScrollFollowers.clear();
    }

    /**
     * Updates bound controls, skipping destroyed views: edit controls show the editing flag, and
     * purchase buttons, price labels and selected-count labels are refreshed.
     */
    protected void updateControls() {
        for (PapyrusObjectView objectView : mEditViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;

                if (!button.destroyed()) {
                    button.setSelected(mEditing);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;

                if (!checkBox.destroyed()) {
                    checkBox.setSelected(mEditing);
                }
            }
        }

        for (final PapyrusButton purchaseButton : mPurchaseButtons) {
            if (!purchaseButton.destroyed()) {
                updatePurchaseButton(purchaseButton);
            }
        }

        for (final PapyrusLabel priceLabel : mPriceLabels) {
            if (!priceLabel.destroyed()) {
                updatePriceLabel(priceLabel);
            }
        }

        for (final PapyrusLabel selectedCountLabel : mSelectedCountLabels) {
            if (!selectedCountLabel.destroyed()) {
                updateSelectedCountLabel(selectedCountLabel);
            }
        }
    }

    /**
     * Sends the tapped unit to every slave cell and remembers it for slave cells attached later.
     */
    protected void updateSlaveCellsWithDisplayUnitAtIndex(int flatIndex) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(flatIndex);
        for (CellObjectView cellView : mCellViews) {
            cellView.setDisplayUnit(displayUnit);
        }
        mDisplayUnitForSlaveCell = displayUnit;
    }

    /**
     * A non-empty price becomes the label and enables the button; an empty one shows the purchased
     * label and disables it; null leaves the button as it is, spinner included.
     */
    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        StorePoints points = null;

        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        if (pointsIdentifier != null) {
            points = mMainStore.getPointsForIdentifier(pointsIdentifier);
        }

        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;

                if (price != null && !purchaseButton.destroyed()) {
                    if (price.length() > 0) {
                        purchaseButton.setLabel(price);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }

                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Replaces "#_" in the format with the price: "Price: #_" and "3,000" give "Price: 3,000"; a
     * null price gives "Price: ".
     */
    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        StorePoints points = null;

        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        if (pointsIdentifier != null) {
            points = mMainStore.getPointsForIdentifier(pointsIdentifier);
        }

        boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;
                String format = priceLabel.formatForProperty("format", "#_");
                String replacement = (price != null ? price : "");

                if (!priceLabel.destroyed()) {
                    priceLabel.setText(format.replace("#_", replacement));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * "#_ selected" with 3 selected cells reads "3 selected".
     */
    protected void updateSelectedCountLabel(PapyrusLabel selectedCountLabel) {
        String format = selectedCountLabel.formatForProperty("format", "#_");
        String replacement = String.valueOf(mSelectedCount);
        selectedCountLabel.setText(format.replace("#_", replacement));
    }

    /**
     * Asks the owner to fill a cell with its newly fetched unit, unless the cell is not loaded or
     * is extending.
     */
    protected void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int flatIndex) {
        ShowcaseViewCell cellView = mImpl.getViewForCellAtIndex(flatIndex);

        if (cellView != null && !cellView.isExtending()) {
            if (getOwner() instanceof Delegate) {
                Delegate delegate = (Delegate) getOwner();
                delegate.showcaseViewDidRequestToUpdateCell(this, cellView, displayUnit);
            }
        }
    }

    /**
     * Returns the subcatalog parameter, null when absent.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String subcatalog;

        subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog == null) {
            subcatalog = null;
        }
        return subcatalog;
    }

    /**
     * Resolves the category parameter the same way as getCategoryForIdentifierInSubcatalog, taking
     * the subcatalog from the parameters; without a category parameter it returns null.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        DisplayUnit category = null;
        String categoryIdentifier = params.valueForProperty("category");

        if (categoryIdentifier != null) {
            category = mCatalog.getCategoryForIdentifier(categoryIdentifier);
            String subcatalogId = params.valueForProperty("subcatalog");
            String ownerIdentifier = mCatalog.getIdentifier();

            if (category == null && subcatalogId != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogId);
                ownerIdentifier = subcatalogId;
            }

            if (category == null) {
                final String finalCategoryIdentifier = categoryIdentifier;
                HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                    {
                        put("id", finalCategoryIdentifier);
                        put("has-own-sbml", "yes");
                    }
                };
                category = new DisplayUnit(categoryIdentifier, "category", ownerIdentifier, dataDict);
            }
        }

        return category;
    }

    /**
     * A missing sortorder parameter means NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams params) {
        StoreCatalog.ShowcaseSortOrder sortOrder;
        String sortOrderStr = params.valueForProperty("sortorder");

        sortOrder = (sortOrderStr != null ? sortOrderForValue(sortOrderStr) : StoreCatalog.ShowcaseSortOrder.NOORDER);
        return sortOrder;
    }

    /**
     * Handles a tap. Outside editing the action and script run 10 ms later, while analytics,
     * history and focus update now; in editing the tap toggles selection. The owner is notified in
     * every case.
     */
    protected void didSelectCellAtIndex(int flatIndex) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(flatIndex);

        if (mSelectable && cell.getDisplayUnit() != null) {
            if (cell.getDisplayUnit().selectable()) {
                if (!mEditing) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            performActionWhenSelectedForCell(cell);
                            performScriptWhenSelectedForCell(cell);
                        }
                    });

                    /* Analytics */
                    sendAnalyticsEventWhenSelectedForCell(cell);

                    /* History */
                    if (mHistoryEnabled && mHistoryList != null) {
                        mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                        mHistoryList.synchronize();
                    }

                    mFocusedIndex = flatIndex;
                } else {
                    cell.setSelected(!cell.isSelected());

                    if (cell.isSelected()) {
                        selectCellAtIndex(flatIndex);
                    } else {
                        deselectCellAtIndex(flatIndex);
                    }
                }

                if (!destroyed()) {
                    updateSlaveCellsWithDisplayUnitAtIndex(flatIndex);
                }

                // Locks background loading so this updateStatus resolves visible units
                // synchronously.
                mLockBackgroundLoading = true;
                updateStatus();
                mLockBackgroundLoading = false;
            }
        }

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate) getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, flatIndex);
        }
    }

    /**
     * Handles a long press like a tap outside editing, without history or focus; the owner is
     * notified in every case.
     */
    protected void didLongPressCellAtIndex(int flatIndex) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(flatIndex);

        if (mSelectable && cell.getDisplayUnit() != null) {
            if (cell.getDisplayUnit().selectable()) {
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        performActionWhenLongPressedForCell(cell);
                        performScriptWhenLongPressedForCell(cell);
                    }
                });

                /* Analytics */
                sendAnalyticsEventWhenLongPressedForCell(cell);

                boolean vibrate = boolValueForProperty("vibrate-when-long-pressed", false);

                if (vibrate) {
                }
            }
        }

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate) getOwner();
            delegate.showcaseViewDidLongPressCellAtIndex(this, flatIndex);
        }
    }

    /**
     * Owner-targeted parameters run the action here; others are fired outward.
     */
    protected void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        /* Fire Action */
        boolean isOwnerTargeted = isOwnerTargetedForParams(params);

        if (isOwnerTargeted) {
            performAction(action, params);
        } else {
            didFireAction(action, params);
        }
    }

    /**
     * Runs the post-action with its parameters merged over the unit's data; when fired outward,
     * the original parameters are marked to ignore the post-action.
     */
    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postAction = params.valueForProperty("post-action");

        if (postAction != null) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            postParams = getDataDictForActionParams(postParams, cell.getDisplayUnit());

            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(postParams);
            dataParams.setDisplayUnit(cell.getDisplayUnit());

            boolean isOwnerTargeted = isOwnerTargetedForParams(dataParams);

            if (isOwnerTargeted) {
                performActionForCell(postAction, cell, dataParams);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, dataParams);
            }
        }
    }

    /**
     * Runs the post-script when its form is absent or validates.
     */
    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");

        if (postScript != null) {
            String formIdentifier = params.valueForProperty("post-form");

            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formData);
            }
        }
    }

    /**
     * Runs the unit's action, then its post-action and post-script; when the action is fired
     * outward, its parameters are marked to ignore the post-action.
     */
    protected void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
        /* Action/Script */
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> params = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
        dataParams.setDisplayUnit(cell.getDisplayUnit());

        boolean isOwnerTargeted = isOwnerTargetedForParams(dataParams);

        if (isOwnerTargeted) {
            performActionForCell(action, cell, dataParams);
        } else {
            dataParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, dataParams);
        }

        /* Post-Action/Script */
        performPostActionForCell(cell, dataParams);
        performPostScriptForCell(cell, dataParams);
    }

    /**
     * Looks up the action in order: the unit's action-when-selected, the unit's action, this
     * view's action-when-selected@template, then this view's action-when-selected. Template "book"
     * uses the key action-when-selected@book.
     */
    protected String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action-when-selected");

        if (action == null || action.length() == 0) {
            action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
        }
        if (action == null || action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("action-when-selected@%s", template);

                if (key != null) {
                    action = valueForProperty(key, null);
                }
            }
            if (action == null || action.length() == 0) {
                action = valueForProperty("action-when-selected", null);
            }
        }
        return action;
    }

    /**
     * Same lookup order as the action, for parameters; an empty map counts as missing.
     */
    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");

        if (params == null || params.size() == 0) {
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("params-when-selected@%s", template);

                if (key != null) {
                    params = paramsForProperty(key);
                }
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-selected");
            }
        }

        return params;
    }

    /**
     * Runs the script when there is no form or the form validates; the form data is passed to the
     * script.
     */
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenSelectedForDisplayUnit(cell.getDisplayUnit());

            if (formIdentifier == null || formIdentifier.length() == 0 ||
                    (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formData = getFormDataForIdentifier(formIdentifier);
                performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
            }
        }
    }


    //
    // Managing actions
    //

    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // Same lookup order as the selected action: unit keys script-when-selected and script,
        // then this view's template and generic keys.
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-selected");
        if (value == null || value.length() == 0)
            value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("script-when-selected@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("script-when-selected", null);
        }

        return value;
    }

    /**
     * Same lookup order for the form.
     */
    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-selected");
        if (value == null || value.length() == 0)
            value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("form-when-selected@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("form-when-selected", null);
        }

        return value;
    }

    /**
     * Sends the event only when one is configured.
     */
    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    /**
     * Same lookup order for the analytics event.
     */
    protected HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params;

        params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-selected");
        if (params == null || params.size() == 0)
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("analytics-event-when-selected@%s", template);

                if (key != null)
                    params = paramsForProperty(key);
            }

            if (params == null || params.size() == 0)
                params = paramsForProperty("analytics-event-when-selected");
        }

        return params;
    }

    /**
     * Runs the long-press action like performActionWhenSelectedForCell; its lookup has no generic
     * unit key.
     */
    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> params = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> dataDict = getDataDictForActionParams(params, cell.getDisplayUnit());

        PapyrusActionParams actionParams = new PapyrusDataActionParams(dataDict);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        if (isOwnerTargetedForParams(actionParams)) {
            performActionForCell(action, cell, actionParams);
        } else {
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        performPostActionForCell(cell, actionParams);
        performPostScriptForCell(cell, actionParams);
    }

    /**
     * Looks up the unit's action-when-long-pressed, then this view's template and generic keys.
     */
    protected String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("action-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("action-when-long-pressed", null);
        }

        return value;
    }

    /**
     * Same lookup order for long-press parameters.
     */
    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> value;

        value = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (value == null || value.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("params-when-long-pressed@%s", template);

                if (key != null)
                    value = paramsForProperty(key);
            }

            if (value == null || value.size() == 0)
                value = paramsForProperty("params-when-long-pressed");
        }

        return value;
    }

    /**
     * Runs the long-press script when there is no form or the form validates.
     */
    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (script != null && script.length() > 0) {
            HashMap<String, Object> formData;

            String formName = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            if (formName == null || formName.length() == 0 || validateFormDataForIdentifier(formName)) {
                formData = getFormDataForIdentifier(formName);

                performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
            }
        }
    }

    /**
     * Same lookup order for the long-press script.
     */
    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("script-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("script-when-long-pressed", null);
        }

        return value;
    }

    /**
     * Same lookup order for the long-press form.
     */
    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("form-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("form-when-long-pressed", null);
        }

        return value;
    }

    /**
     * Sends the long-press event only when one is configured.
     */
    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    /**
     * Same lookup order for the long-press analytics event.
     */
    protected HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params;

        params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-long-pressed");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("analytics-event-when-long-pressed@%s", template);

                if (key != null)
                    params = paramsForProperty(key);
            }

            if (params == null || params.size() == 0)
                params = paramsForProperty("analytics-event-when-long-pressed");
        }

        return params;
    }

    /**
     * Builds action data in three layers: showcase keys, then the unit's data, then the given
     * parameters, each overriding the layer before. The subcatalog is included only together with
     * a category.
     */
    protected HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> params, DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = new HashMap<>();

        dataDict.put("display-unit", displayUnit.getIdentifier());
        dataDict.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            if (mSubcatalog != null)
                dataDict.put("subcatalog", mSubcatalog);
            dataDict.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName != null)
            dataDict.put("alternate-name", mAlternateName);

        // Data from display unit

        dataDict.putAll(displayUnit.getDataDict());

        if (params != null)
            dataDict.putAll(params);

        return dataDict;
    }

    //
    // Helper functions
    //

    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        // NOORDER and any other value map to "noorder".
        return sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? "ascending"
                : sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? "descending"
                : sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM ? "random" : "noorder";
    }

    /**
     * Matching is exact and case-sensitive; any other text gives NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        return value.equals("ascending") ? StoreCatalog.ShowcaseSortOrder.ASCENDING
                : value.equals("descending") ? StoreCatalog.ShowcaseSortOrder.DESCENDING
                : value.equals("random") ? StoreCatalog.ShowcaseSortOrder.RANDOM : StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * For each item, stops the running download if the item is queued, removes it from the queue,
     * discards its data and drops it from recent books, then saves both lists once. A single item
     * gets the singular message.
     */
    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(item);
            item.discardBook();
            item.synchronize();
            mRecentBooks.removeItem(item); // discarded
        }
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();

        String template = BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다.");
        String message = String.format(template, items.size());

        if (items.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.");
        }

        showMessage(message);
    }

    /**
     * Queues each item not already queued, saves the queue and tells the user.
     */
    protected void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (!mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.addItemToDownloadQueue(item);
            }
        }
        mBooksStorage.saveDownloadQueue();

        String message = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(message);
    }

    //
    // Handling bookcase(s)
    //

    protected MyBooksItemList getCurrentBookcase() {
        // Returns the default bookcase.
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * Creates and registers a bookcase when none has this identifier.
     */
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    //
    // Handling bookcase item(s)
    //

    protected MyBooksGroup getSeriesForIdentifierInBookcase(String seriesId, MyBooksItemList bookcase) {
        // Returns a new, unregistered group when the bookcase has no group with that identifier.
        MyBooksItem item = bookcase.getItemForIdentifier(seriesId);

        return item instanceof MyBooksGroup ? (MyBooksGroup) item : new MyBooksGroup(seriesId, mMainStore);
    }

    /**
     * Falls back to all stored items when the bookcase lacks the code.
     */
    protected MyBooksItem getItemForIdentifierInBookcase(String itemCode, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(itemCode);

        // Check all items if not found
        if (item == null)
            item = mBooksStorage.getItemForIdentifier(itemCode);

        return item;
    }

    /**
     * Uses the unit's "item" entry, or "series" when that is missing.
     */
    protected MyBooksItem getItemForDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");

        return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
    }

    /**
     * Same lookup as getItemForDisplayUnitAtIndex for a given unit.
     */
    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");

        return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
    }

    /**
     * The named unit's index, or an empty set when it is not found; without a name, all selected
     * indexes.
     */
    protected IndexSet getIndexesForActionWithParams(PapyrusActionParams actionParams) {
        IndexSet indexes;

        String displayUnitId = actionParams.valueForProperty("display-unit");
        if (displayUnitId != null) {
            int index = getIndexOfCellForIdentifier(displayUnitId);
            // 2147483646 marks a cell that was not found
            indexes = index != BaseKit.NotFound ? IndexSet.getIndexSetWithIndex(index) : new IndexSet();
        } else {
            indexes = getIndexesForSelectedCells();
        }

        return indexes;
    }

    /**
     * Collects every index with a non-null flag.
     */
    protected IndexSet getIndexesForSelectedCells() {
        IndexSet indexes = new IndexSet();

        for (int i = 0; i < mSelectedArray.size(); i++) {
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }

        return indexes;
    }

    /**
     * Expands groups: a series of three books and one single book give four items.
     */
    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                MyBooksItem bookItems = getItemForDisplayUnitAtIndex(index);

                if (bookItems instanceof MyBooksGroup) {
                    MyBooksGroup series = (MyBooksGroup) bookItems;
                    items.addAll(series.getItems());
                } else {
                    items.add(bookItems);
                }
            }
        });

        return items;
    }

    //
    // Invoking user interactions
    //

    protected void promptToDiscardBooksAtIndexes(IndexSet indexes) {
        // Counts the cells, not the expanded books, and names the title for a single cell. Tag
        // 1001 routes the answer to didClickButtonAtIndex, which reads mIndexesToPrompt.
        String message;
        String template;

        template = BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?");
        message = String.format(template, indexes.size());

        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));

            template = BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?");
            message = String.format(template, item.getTitle());
        }

        promptMessageWithNumber(
                1001,
                BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null
        );

        mIndexesToPrompt = indexes;
    }

    //
    // Script Data
    //

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object setValue) {
        // category returns the category's data, keyword the current search keyword; other keys go
        // to the inherited handler.
        Object getValue = null;

        if (key.equals("category")) {
            if (mCategory != null)
                getValue = mCategory.getDataDict();
        } else if (key.equals("keyword")) {
            if (mKeywordToSearch != null)
                getValue = mKeywordToSearch;
        } else if (key.equals("selected-cells")) {
            ArrayList<Object> result = new ArrayList<>();
            getValue = result;

            for (int i = 0; i < mSelectedArray.size(); i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null && displayUnit.getDataDict() != null)
                    result.add(displayUnit.getDataDict());
            }
        } else {
            getValue = super.scriptDataForKey(context, key, setValue);
        }

        return getValue;
    }

    /**
     * Wraps the header, footer or the cell for a cached identifier in a script bridge; a missing
     * view gives null.
     */
    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String identifier) {
        Object view = null;
        if (key.equals("header") && mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
            view = new StoreBaseView.Bridge(context, headerView);
        } else if (key.equals("footer") && mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
            view = new StoreBaseView.Bridge(context, footerView);
        } else if (key.equals("cell")) {
            ShowcaseViewCell cell = null;
            if (identifier != null) {
                cell = getCellForIdentifier(identifier);
            }
            if (cell != null) {
                view = new StoreBaseView.Bridge(context, cell);
            }
        } else {
            view = super.scriptViewForKey(context, key, identifier);
        }
        return view;
    }

    /**
     * Counts real cells after skipping and capping, records that count, and adds padding. 25
     * units, first-cell 2 and max 20 give 20 real cells; with 3 columns, 20 % 3 = 2 adds 1, so 21
     * tiles.
     */
    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        int actualCellCount = getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0 && actualCellCount >= mFirstCell) {
            actualCellCount -= mFirstCell;
        }
        if (mMaxCellCount > 0) {
            actualCellCount = Math.min(mMaxCellCount, actualCellCount);
        }
        mActualNumberOfCells = actualCellCount;
        return actualCellCount + getNumberOfEmptyCellsForActualCount(actualCellCount);
    }

    /**
     * Indexes below the real count get their unit, or the transient unit while scrolling fast;
     * padding cells get a null unit. Unit indexes are shifted by the first-cell offset.
     */
    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        boolean scrolling = mTransientMode || mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        DisplayUnit unitToSetup;
        if (index < mActualNumberOfCells) {
            unitToSetup = DisplayUnit.getTransient();
        } else {
            unitToSetup = null;
        }
        DisplayUnit displayUnit = !scrolling && (index < mActualNumberOfCells)
                ? getDisplayUnitAtIndexForImpl(mFirstCell + index) : unitToSetup;
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        return mLoadsMore ? mLoadMoreView : (mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null);
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return mDataDownloadable ? (mReloadView = getReloadView()) : getHiddenHeaderView();
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, final BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        didSelectCellAtIndex(index);
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        didLongPressCellAtIndex(index);
    }

    /**
     * A cell showing the transient unit gets its real unit fetched in the background, applied only
     * if the view lives and the load has not changed. The cache index adds the first-cell offset.
     */
    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, final BKTileView.IndexPath indexPath) {
        final ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        final int index = tileView.getIndexForTileAtIndexPath(indexPath);
        if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
            final int lastSignature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index + mFirstCell);
                    if (displayUnit == null) {
                        return;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed()) {
                                return;
                            }
                            if (lastSignature == mLoadSignature) {
                                mCachedDisplayUnits.set(index + mFirstCell, displayUnit);
                                updateDisplayUnitForCellAtIndex(displayUnit, index);
                            }
                        }
                    });
                }
            });
        }
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.showcaseViewWillDisplayCellAtIndex(this, index);
        }
    }

    /**
     * Cells are withheld while scrolling fast or in transient mode.
     */
    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        boolean scrolling = mTransientMode || mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        return !scrolling;
    }

    /**
     * Only showcases that load immediately make loaded cells appear here.
     */
    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        if (!mLoadsImmediately) {
            return;
        }

        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if ((cell != null) && (cell.getCatalog() != null)) {
            cell.didAppear();
        }
    }

    /**
     * Tells the cell it has gone off screen before it is unloaded.
     */
    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if (cell != null) {
            cell.didDisappear();
        }
    }

    /**
     * Grid count: skip and cap as for tiles, with no padding and no update of the real-cell count.
     */
    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        int actualCellCount = getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0 && actualCellCount >= mFirstCell) {
            actualCellCount -= mFirstCell;
        }
        if (mMaxCellCount > 0) {
            actualCellCount = Math.min(mMaxCellCount, actualCellCount);
        }
        return actualCellCount;
    }

    /**
     * Grid cells always fetch or look up their unit, with no transient handling.
     */
    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public View getViewForHeaderInGridView(BKGridView gridView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    @Override
    public View getViewForFooterInGridView(BKGridView gridView) {
        return mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null;
    }

    /**
     * Downloadable data gets a new reload view as the hidden header.
     */
    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        return mDataDownloadable ? (mReloadView = getReloadView()) : null;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    /**
     * Grid taps only notify the owner; there is no selection handling.
     */
    @Override
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    @Override
    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        /* do nothing */
    }

    /**
     * Runs on every scroll: tracks speed, auto-hides the toolbar, requests more cells at the
     * bottom, toggles paging, moves scroll followers, then notifies the owner.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollViewBase) {
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mAutoHidesToolbar) {
            float currentOffsetY = scrollViewBase.getScrollY();
            float offsetThreshold = DisplayUtils.DP2PX(10.0F);
            float deltaY = Math.abs(mLastScrollOffsetY - currentOffsetY);
            float maxOffsetY = scrollViewBase.getContentSize().height - scrollViewBase.getBounds().height;
            // Acts only on moves over 10 dp inside the content. The toolbar hides on a downward
            // step that follows an upward one and shows on an upward step that follows a downward
            // one; from the start, a downward step alone does not hide it.
            if (deltaY > offsetThreshold && currentOffsetY > 0 && currentOffsetY < maxOffsetY) {
                StoreObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                if (mLastScrollOffsetY < currentOffsetY) {
                    if (mScrollsToForward && toolbarOwner.isToolbarVisible()) {
                        toolbarOwner.hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > currentOffsetY) {
                    if (!mScrollsToForward && !toolbarOwner.isToolbarVisible()) {
                        toolbarOwner.showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                mLastScrollOffsetY = currentOffsetY;
            }
        }
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            if (scrollViewBase.reachesToBottom()) {
                requestMoreCells();
            }
        }
        // Paging is on except at the bottom or while the footer is visible.
        if (mPagingEnabled) {
            // paging is turned off at the bottom or while the footer is shown
            boolean scrollingEnabled = scrollViewBase.reachesToBottom();
            if (mImpl.getFooterView() != null && BKView.isVisible(mImpl.getFooterView())) {
                scrollingEnabled = true;
            }
            mImpl.setPagingEnabled(!scrollingEnabled);
        }
        if (mScrollFollowers.size() > 0) {
            // Clamps the offset to the scrollable range: content 1000 high in a 600-high view
            // limits y to 0 through 400.
            float contentOffsetX = Math.max(scrollViewBase.getContentOffset().x, 0);
            contentOffsetX = Math.min(contentOffsetX, Math.max(scrollViewBase.getContentSize().width - scrollViewBase.getBounds().width, 0));
            float contentOffsetY = Math.max(scrollViewBase.getContentOffset().y, 0);
            contentOffsetY = Math.min(contentOffsetY, Math.max(scrollViewBase.getContentSize().height - scrollViewBase.getBounds().height, 0));
            for (PapyrusObjectView object : mScrollFollowers) {
                object.followScrollOffset(new Point(contentOffsetX, contentOffsetY));
            }
        }
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.scrollViewDidScroll(scrollViewBase);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    /**
     * Pulling down past the reload view's height switches it to "loading"; the reload itself waits
     * for deceleration to end.
     */
    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollViewBase, boolean decelerate) {
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            if (scrollViewBase.getContentOffset().y < -BKView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    /**
     * Records the final offset, syncs the page dot, and runs a pending pull-to-reload.
     */
    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollViewBase) {
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    /**
     * Records the offset and syncs the page dot after a programmatic scroll.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollViewBase) {
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollViewBase) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollViewBase, View view) {
        // do nothing
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollViewBase, View view, float scale) {
        // do nothing
    }
    
    /**
     * Answers the discard prompt, tag 1001: button 1 discards the recorded books and runs the done
     * action and script, and any other button cancels them. The recorded indexes are cleared
     * either way.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int messageTag) {
        if (messageTag == 1001) {
            if (buttonIndex == 1) {
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
                discardBookForItemsInBookcase(items);
                updateCatalogView();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            mIndexesToPrompt = null;
        }
    }

    /**
     * Everything the showcase needs from its layout view: cells, pages, header and footer,
     * scrolling, and insertion and deletion by index.
     */
    public interface ShowcaseObjectViewImpl extends BKViewBase {
        void moveToPageAtIndex(int index, boolean animated);

        int getIndexOfCell(ShowcaseViewCell cell);

        ArrayList<View> getVisibleCells();

        boolean isHeaderFloating();

        void setHeaderFloating(boolean floatable);

        boolean isFooterFloating();

        void setFooterFloating(boolean floatable);

        View getHeaderView();

        void setHeaderView(View view);

        View getFooterView();

        void setFooterView(View view);

        int getNumberOfCells();

        void insertCellAtIndex(int index, boolean animated);

        void insertCellsAtIndexes(IndexSet indexes, boolean animated);

        void deleteCellAtIndex(int index, boolean animated);

        void deleteCellsAtIndexes(IndexSet indexes, boolean animated);

        Size getCellSize();

        Size getSizeForCellAtIndex(int index);

        ShowcaseViewCell getViewForCellAtIndex(int index);

        void unloadOffscreenCells();

        void scrollCellAtIndexToVisible(int index, boolean animated);

        void scrollCellAtIndexToTop(int index, boolean animated);

        void scrollCellAtIndexToCenter(int index, boolean animated);

        void scrollCellAtIndexToBottom(int index, boolean animated);

        boolean scrollsToTop();

        void setScrollsToTop(boolean enabled);

        void scrollToTop();

        void scrollToBottom();

        boolean bounces();

        void setBounces(boolean bounces);

        boolean isEagerLoading();

        void setEagerLoading(boolean eagerLoading);

        BKView getContentView();

        int getDefaultMoreCount();

        void reloadData();

        boolean isScrolling();

        int getNumberOfPages();

        int getCurrentPage();

        boolean isPagingEnabled();

        void setPagingEnabled(boolean pagingEnabled);

        void updateLayout();
        
        @Override
        void release();
}

    /**
     * Releases the divider image, the tile view and the toolbar after the inherited release.
     */
    @Override
    public void release() {
        super.release();
        releaseImage(mDividerImage);
        mImpl.release();
        if (mToolbarView != null) {
            mToolbarView.release();
        }
    }
}
