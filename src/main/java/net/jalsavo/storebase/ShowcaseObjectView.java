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

/**
 * Showcase view configured from its object's properties. It feeds and receives callbacks from both
 * the tile and grid views, and reloads through reloadData or searchKeyword.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Shared by every instance and created on first registration. Registering a type again
     * replaces the earlier class.
     */
    private static HashMap<String, Class> sClassMap = null;

    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected HistoryList mHistoryList;

    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseToolbarView mToolbarView;
    protected BKPageControl mPageControl;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected View mLoadMoreView;
    protected View mReloadView;

    protected boolean mUsesCollection;
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private String mMembership;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;

    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    private String mSortKey;
    private CatalogSortRule mSortRule;
    private int mSelectedColor;
    private int mMaxCellCount;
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
    protected long mToolbarAnimateDuration;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected float mPageControlHeight;
    private PapyrusImage mDividerImage;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected Side mPageControlMargin;
    protected StoreObjectView mAlternateToolbarOwner;
    protected float mTransientScrollThreshold;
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
    protected int mSelectedCount;
    protected IndexSet mIndexesToPrompt;
    protected BKScrollVelocity mScrollVelocity;
    protected boolean mSearchingKeyword;
    protected boolean mReloadingData;
    protected boolean mCancelSearching;
    protected boolean mLoadingCells;
    protected boolean mKeepsState;
    protected boolean mNoMoreCell;
    protected float mLastScrollOffsetY;
    protected boolean mScrollsToForward;

    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<Boolean> mSelectedArray;
    protected ArrayList<Integer> mSortedArray;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    protected ArrayList<PapyrusObjectView> mEditViews;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected ArrayList<CellObjectView> mCellViews;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected ArrayList<PapyrusObject> mObjectCache;

    private ArrayList<Drawable> mCellBackgroundColors;

    protected DisplayUnit mDisplayUnitForSubviews;
    protected DisplayUnit mDisplayUnitForSlaveCell;

    private String mAppearance;
    private String mFilename;
    protected String mKeywordToSearch;
    private boolean mLoadsMore;
    protected int mActualNumberOfCells;
    private int mMoreCount;
    protected boolean mNeedsReloading;
    protected boolean mNeedsSearching;
    protected boolean mLockBackgroundLoading;
    private String mFocusedCell;
    private boolean mAutofocus;
    protected int mFocusedIndex;
    protected boolean mFocusingInitially;
    protected RunBlock mLoadingHandler;

    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null)
            sClassMap = new HashMap<String, Class>();
        sClassMap.put(type, objectClass);
    }

    /**
     * Returns null when nothing has been registered yet or the type is unknown.
     */
    public static Class getObjectClassForType(String type) {
        Class result = null;
        if (sClassMap != null) {
            result = sClassMap.get(type);
        }
        return result;
    }

    public interface DataSource {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseObjectView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    public ShowcaseObjectView(Context context, Rect frame) {
        super(context, frame);
    }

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
        // Lets cells and followers draw outside this view's bounds.
        setClipChildren(false);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The page control is not a child of this view. It is added to the parent in
        // didMoveToSuperview and stays hidden until setObject reads has-page-control.
        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(0);
        mPageControl.setHidden(true);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        if (mHasPageControl)
            layoutPageControl();
    }

    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();
        // Adding the page control to the parent makes it a sibling, so it lies over the showcase
        // rather than scrolling or clipping with it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).addView(mPageControl);
        }
    }

    /**
     * The owner must be a StoreBaseView. Any other owner type fails this cast, and a null owner
     * gives null.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        // Clearing the owner keeps the previous store and storage references instead of nulling
        // them.
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
        mMainAnalytics = (owner != null) ? getMainAnalytics() : mMainAnalytics;
        mBooksStorage = (owner != null) ? getBooksStorage() : mBooksStorage;
        mBookcaseStorage = (owner != null) ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks = (owner != null) ? getRecentBooks() : mRecentBooks;
        mReadingHistory = (owner != null) ? getReadingHistory() : mReadingHistory;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // "__DEFAULT__" marks an unnamed showcase. The data URL, filename and data script are
        // tried in that order, and the first one present becomes the name, because each later step
        // only replaces the marker.
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalog = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String category = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);

        // A name like "books@collection" becomes "books" and switches to collection mode.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        // Use the default catalog unless a catalog identifier is given.
        mCatalog = getDefaultCatalog();
        if (catalog != null)
            mCatalog = getCatalogForIdentifier(catalog);
        mSubcatalog = subcatalog;
        mCategory = null;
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
        // lazy-loading defaults to true, so nothing loads here unless lazy-loading is set to
        // false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mClearWhenSearch = boolValueForProperty("clear-when-search", true);
        mClearWhenReload = boolValueForProperty("clear-when-reload", true);
        mDecodesHtml = boolValueForProperty("decodes-html", false);
        mMaxCellCount = intValueForProperty("max-cell-count", 0);
        // first-cell is 1-based in the property and 0-based here. The default 1 gives 0, and
        // first-cell 3 gives index 2.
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

        mExpiryLabelsHidden = boolValueForProperty("expiry-labels-hidden", true);

        // Sizes are resolved only when the part is enabled. Otherwise the fields keep their
        // earlier values.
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
            // Seconds to milliseconds, so the default 0.3 gives 300.
            mToolbarAnimateDuration = (long)(floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }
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
        // Runs on every setObject, so the page control's visibility always follows
        // has-page-control.
        mPageControl.setHidden(!mHasPageControl);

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
        if (mSearchMode) {
            mKeywordToSearch = valueForProperty("keyword", null);
            // A search on load is queued only for local data. With downloadable data the keyword
            // is stored but no search is flagged here.
            if (mKeywordToSearch != null && !mDataDownloadable)
                mNeedsSearching = true;
        }
        mFilename = valueForProperty("filename", null);
        if (mFilename != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mFilename;
            }
        }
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

        // focus-when-loading overrides autofocus only when it is present.
        String focusWhenLoading = valueForProperty("focus-when-loading", null);
        if (focusWhenLoading != null) {
            mAutofocus = boolValueForProperty("focus-when-loading", mAutofocus);
        }

        // Series history needs mReadingHistory, so setOwner must run before setObject. If
        // history-enabled is also set, the showcase history below replaces this one.
        if (mSeriesMode) {
            String seriesIdentifier = valueForProperty("series", null);
            if (seriesIdentifier != null) {
                HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
                mHistoryList = seriesHistory;
            }
        }
        if (mHistoryEnabled) {
            String historyIdentifier = valueForProperty("history", null);
            if (historyIdentifier != null) {
                // Needs a resolved catalog. When history-enabled is on, this is the history list
                // that is kept.
                HistoryList showcaseHistory = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyIdentifier);
                mHistoryList = showcaseHistory;
            }
        }
        // The old divider image is released before the new one is retained, so repeated setObject
        // calls keep retain counts balanced.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(imageForProperty("divider-image", false));
        mTransientScrollThreshold = floatValueForProperty("transient-scroll-threshold", 2000);
        // Creates mImpl, which the header and footer resets below rely on.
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
            // A keyword queued from the properties runs as a search instead of a plain reload.
            if (mNeedsSearching) {
                searchKeyword(mKeywordToSearch);
            } else {
                reloadData();
            }
        }
    }

    @Override
    public void reloadData() {
        // Display units must exist first, because the sorting and the array sizes below depend on
        // their count.
        buildDisplayUnits();

        // Applies only when data comes from a URL, a file or a script. clear-when-reload chooses
        // between a full reset of the paged data and a reload that keeps the current cells.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            if (mClearWhenReload) {
                resetMoreData();
            } else {
                mReloadingData = true;
                mNoMoreCell = false;
            }
            mLoadMoreView = getLoadMoreView();
            mReloadView = getReloadView();
        }
        // Sorting runs before the caches are sized, so the cached units and the selection flags
        // line up with the sorted order.
        if (mSortable)
            sortDisplayUnits();
        // Both arrays are resized to the unit count and filled with null. Every selection and
        // cached unit starts empty on each reload.
        BKArrayList.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        BKArrayList.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());

        mPurchasesHelper.removeAllDisplayUnits();
        mScrollVelocity.reset();

        // Selection and scroll state restart from zero with the fresh arrays.
        mSelectedCount = 0;
        // Set to a value no cell index reaches, until a focused cell is found.
        mFocusedIndex = Integer.MAX_VALUE - 1;
        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();

        // Epoch milliseconds truncated to int, so the value wraps and may be negative. Each reload
        // gets a new value unless two fall in the same millisecond.
        mLoadSignature = (int)(new Date().getTime());

        // loads-more alone is enough to request cells, even without a URL, file or script.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }
        if (mHasToolbar) {
            reloadToolbarView();
        }
        // Without clear-when-reload the implementation keeps its cells. mReloadingData was set
        // above instead.
        if (mClearWhenReload) {
            reloadDataForImpl();
        }
        // mFocusingInitially marks this scroll as the one made at load time.
        if (mAutofocus) {
            mFocusingInitially = true;
            scrollToFocusedCell();
        }
        if (mHasPageControl) {
            updatePageControl();
        }
        // The empty and search intro views are dropped here and rebuilt by updateEmptyView and
        // updateSearchIntroView below, so they match the new data.
        if (mEmptyView != null) {
            mEmptyView.removeFromSuperview();
            mEmptyView = null;
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView = null;
        }
        // The load-more view stays hidden until more cells are shown to exist.
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, true);
        }
        // Cleared before the views and controls are updated, so they are built from fresh state.
        mKeepsState = false;
        updateEmptyView();
        updateSearchIntroView();
        resetControls();
        configureControls();

        // Load actions and scripts run only after the data, views and controls are settled.
        // Purging cached objects comes last, after anything these may still use.
        performActionWhenLoaded();
        performScriptWhenLoaded();

        purgeCachedObjects();
    }

}
