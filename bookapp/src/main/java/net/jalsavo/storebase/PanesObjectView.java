/*
 * Builds a paged container from object properties: an optional header at the top, an optional
 * navibar of tiles on any edge or inside a toolbar, a page scroll view of panes, and an optional
 * toolbar that is rebuilt for each pane. setObject reads the properties and creates the child
 * views, then either loads at once or waits for didActivate. Loading fills mDisplayUnits from the
 * catalog, and that one list backs both the page scroll view and the navibar tile view. The owner,
 * cast to DataSource, supplies the header, pane, navibar-cell and toolbar views. A page move runs
 * through pageScrollViewDidMoveToPageAtIndex, which syncs the navibar, rebuilds the toolbar,
 * suspends the old pane and resumes the new one, saves state and fires paging actions.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry.BKGravity;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

/**
 * Acts as data source and delegate for both of its scroll children, so the page count and tile
 * count both come from mDisplayUnits and a navibar tile index equals a pane index. The query and
 * lifecycle methods below walk loaded panes first, then navibar cells, then header and toolbar,
 * and skip any slot whose view is not loaded.
 */
public class PanesObjectView extends StoreObjectView
        implements BKPageScrollView.DataSource, BKPageScrollView.Delegate,
                   BKTileView.DataSource, BKTileView.Delegate {

    /**
     * Supplies the child views. getDataSource returns the owner cast to StoreBaseView as this
     * type, so the owning store view must implement it.
     */
    public interface DataSource {
        /**
         * Called once from loadHeaderViewWithHelper; the unit passed in is null when no
         * header-display-unit property is set.
         */
        public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView sender, DisplayUnit displayUnit);
        /**
         * Called for each navibar tile; paneIndex is the same index used for the pane at that
         * position in mDisplayUnits.
         */
        public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView sender, DisplayUnit displayUnit, int paneIndex);
        /**
         * Called by the page scroll view whenever it needs the view for a page; the unit may be
         * null when neither the catalog nor pane-display-unit supplies one.
         */
        public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView sender, DisplayUnit displayUnit, int paneIndex);
        /**
         * Called on every page move through reloadToolbarView, with the display unit of the
         * currently shown pane view.
         */
        public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView sender, DisplayUnit displayUnit);
    }

    /**
     * Optional callback to the owner; it is only invoked when getOwner() implements this
     * interface, at the end of each page move.
     */
    public interface Delegate {
        public void panesViewDidAppearPaneAtIndex(PanesObjectView view, int index);
    }

    // Attributes
    private String mName;
    /**
     * In isEqualToObjectView a null alternate name on either side counts as a match.
     */
    private String mAlternateName;
    /**
     * The default catalog, replaced by the catalog named in the "catalog" property when that
     * property is non-empty; every display-unit and category lookup goes through it.
     */
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * When non-null, counts and display units are read from the per-category variants of the
     * catalog lookups, and requestPanes stores fetched data under this category.
     */
    private DisplayUnit mCategory;
    /**
     * A resource name resolved in the "Texts" resources; when set it takes precedence over
     * mDataURL as the JSON source.
     */
    private String mFilename;
    /**
     * Only read when data-downloadable is true; otherwise it stays null.
     */
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    /**
     * The name of a script value looked up in the script context and called to produce pane data;
     * when set it replaces the URL/file source entirely.
     */
    private String mDataScript;
    protected boolean mUsesCollection;
    private boolean mHasHeader;
    private boolean mHasNavibar;
    private boolean mHasToolbar;
    /**
     * Defaults to true; it turns off page turning and sets the page cache count to zero.
     */
    private boolean mSingleMode;
    private boolean mBackgroundLoading;
    /**
     * The inverse of "lazy-loading", which defaults to true, so by default data is loaded in
     * didActivate rather than in setObject.
     */
    private boolean mLoadsImmediately;
    private boolean mDataDownloadable;
    private boolean mShowsThrobber;
    /**
     * When true, reloadPanes opens the pane for today's weekday instead of mCurrentPane.
     */
    private boolean mWeekdayMode;
    /**
     * Zero means the pane count follows the number of display units in the catalog; a positive
     * value fixes the count.
     */
    private int mNumberOfPanes;
    /**
     * Added to the zero-based weekday index to pick the pane in weekday mode.
     */
    protected int mWeekdayOffset;
    protected boolean mMondayIsFirst;
    protected BKGravity mNavibarPosition;
    protected boolean mNavibarCenterAlign;
    /**
     * When true the navibar is not added to this view; loadToolbarView attaches it to each new
     * toolbar instead, and layout reserves no space for it.
     */
    protected boolean mNavibarInToolbar;
    protected BKGravity mToolbarPosition;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mToolbarHeight;
    private Size mNavibarCellSize;
    /**
     * In milliseconds, converted from the seconds given in "toolbar-animate-duration"; it stays
     * zero when animates-toolbar is false.
     */
    protected long mToolbarAnimateDuration;
    private boolean mAnimatesToolbar;
    /**
     * Enables scrollViewDidScroll to hide the toolbar while content scrolls forward and show it
     * while scrolling back.
     */
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;

    // Child views
    private BKPageScrollView mPanesView;
    /**
     * Null unless has-navibar is set; every navibar walk checks for null first.
     */
    private BKTileView mNavibarView;
    protected PanesHeaderView mHeaderView;
    /**
     * Replaced on every page move by reloadToolbarView, and null until the first move.
     */
    protected PanesToolbarView mToolbarView;

    /**
     * True when the navibar sits on the left or right edge; it then has one column, and index
     * paths use the row as the pane index instead of the column.
     */
    protected boolean mVerticalNavibar;
    /**
     * The pane index last reported by a page move, or restored from state or focused-pane. The
     * value Integer.MAX_VALUE - 1 marks an unresolved pane and is checked for before suspending.
     */
    protected int mCurrentPane;
    /**
     * Rebuilt by buildDisplayUnits; entries may be null. It stays null until the first reload, so
     * the page and tile counts cannot be asked for before then.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * The scroll offset at which auto-hide last acted, not the last offset seen; small moves
     * therefore add up until they pass the threshold.
     */
    protected float mLastScrollOffsetY;
    /**
     * Records whether the last significant scroll went toward larger offsets; used so hide and
     * show each fire once per change of direction.
     */
    protected boolean mScrollsToForward;

    public PanesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Resets the auto-hide scroll tracking to a neutral state: no offset yet, moving forward.
     */
    protected void initAttributes() {
        super.initAttributes();
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
    }

    /**
     * The pane view starts at the full bounds with no autoresizing; its real frame is set in
     * layoutSubviews once header and navibar sizes are known.
     */
    protected void initSubviews() {
        super.initSubviews();
        mPanesView = new BKPageScrollView(getContext(), getBounds());
        mPanesView.setAutoresizingMask(BKViewAutoresizingNone);
        mPanesView.setDataSource(this);
        mPanesView.setDelegate(this);
        addView(mPanesView);
    }

    /**
     * Stacks the children: the header at the top at its own size, then the navibar unless it lives
     * in the toolbar, then the panes filling what remains. For example, with a bounds height of
     * 600, a header of 60 and a top horizontal navibar of 50, the panes get y=110 and height 490.
     * With the navibar at the bottom, the navibar gets y=550 and the panes get y=60 and the same
     * height of 490.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();

        float x, y, w, h;
        float headerHeight = 0, navibarWidth = 0, navibarHeight = 0;
        boolean navibarAtBottom = false;
        boolean navibarInRight = false;

        // mHeaderView exists whenever mHasHeader is true, because setObject loads it in the same
        // branch that sets the flag.
        if (mHasHeader) {
            x = 0;
            y = 0;
            w = mHeaderView.getBounds().width;
            h = mHeaderView.getBounds().height;
            mHeaderView.setFrame(new Rect(x, y, w, h));
            headerHeight = h;
        }

        if (mHasNavibar && !mNavibarInToolbar) {
            if (!mVerticalNavibar) {
                //────────────────
                // Horizontal
                //────────────────
                x = 0;
                y = headerHeight;
                w = mNavibarView.getBounds().width;
                // Height is one tile plus the top and bottom margins, e.g. a tile of 40 with
                // margins of 5 and 5 gives 50. The navibar keeps its own width from sizeToFit.
                h = mNavibarView.getTileSize().height + (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom);
                if (BKGravity.isBottom(mNavibarPosition)) {
                    y = (getBounds().height - h);
                    navibarAtBottom = true;
                }
                navibarHeight = h;
            } else {
                //────────────────
                // Vertical
                //────────────────
                x = 0;
                y = headerHeight;
                // Width is one tile plus the left and right margins, and the navibar runs from
                // below the header to the bottom edge.
                w = mNavibarView.getTileSize().width + (mNavibarView.getMargin().left + mNavibarView.getMargin().right);
                h = (getBounds().height - headerHeight);
                if (BKGravity.isRight(mNavibarPosition)) {
                    x = (getBounds().width - w);
                    navibarInRight = true;
                }
                navibarWidth = w;
            }
            mNavibarView.setFrame(new Rect(x, y, w, h));
        }

        // Without a navibar, or with the navibar in the toolbar, both navibar sizes stay 0, so the
        // horizontal branch gives the panes the full area below the header.
        if (!mVerticalNavibar) {
            //────────────────
            // Horizontal
            //────────────────
            x = 0;
            if (navibarAtBottom) {
                y = headerHeight;
            } else {
                y = (headerHeight + navibarHeight);
            }
            w = getBounds().width;
            h = (getBounds().height - (headerHeight + navibarHeight));
        } else {
            //────────────────
            // Vertical
            //────────────────
            x = navibarInRight ? 0 : navibarWidth;
            y = headerHeight;
            w = (getBounds().width - navibarWidth);
            h = getBounds().height - headerHeight;
        }
        mPanesView.setFrame(new Rect(x, y, w, h));
    }

    /**
     * The cast throws ClassCastException if the owner is not a StoreBaseView.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    /**
     * Reads properties in an order that matters. The catalog is set before the category, because
     * the category lookup uses mCatalog. number-of-panes is read before focused-pane is resolved.
     * Navibar position and placement are read before the navibar is built. Header and navibar
     * exist before layoutPaneSize subtracts their sizes.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String name = this.valueForProperty("name", "__NONAME__");
        String alternateName = this.valueForProperty("alternate-name", null);
        String catalog = this.valueForProperty("catalog", null);
        String subcatalog = this.valueForProperty("subcatalog", null);
        String category = this.valueForProperty("category", null);

        // check for custom collections
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;

        mCatalog = getDefaultCatalog();
        if (catalog != null && catalog.length() > 0) {
            mCatalog = getCatalogForIdentifier(catalog);
        }

        mSubcatalog = subcatalog;

        mCategory = null;
        // The lookup never returns null: an unknown identifier yields a placeholder category unit.
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        mHasHeader      = this.boolValueForProperty("has-header", false);
        mHasNavibar     = this.boolValueForProperty("has-navibar", false);
        mHasToolbar     = this.boolValueForProperty("has-toolbar", false);
        mNumberOfPanes  = this.intValueForProperty("number-of-panes", 0);
        mSingleMode     = this.boolValueForProperty("single-mode", true);
        mWeekdayMode    = this.boolValueForProperty("weekday-mode", false);
        mLoadsImmediately       = !this.boolValueForProperty("lazy-loading", true);
        mBackgroundLoading      = this.boolValueForProperty("background-loading", false);
        mDataDownloadable       = this.boolValueForProperty("data-downloadable", false);
        mShowsThrobber          = this.boolValueForProperty("shows-throbber", false);
        mAutoHidesToolbar       = this.boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar   = this.boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar        = this.boolValueForProperty("animates-toolbar", true);

        String focusedPane = this.valueForProperty("focused-pane", null);
        // Accepts a display-unit identifier or a one-based pane number; an unmatched value stores
        // the Integer.MAX_VALUE - 1 marker.
        if (focusedPane != null) {
            mCurrentPane = getIndexOfPaneForIdentifier(focusedPane);
        }

        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
            loadHeaderViewWithHelper(helper);
        }

        if (mHasNavibar) {
            mNavibarPosition = this.gravityForProperty("navibar-position", BKGravity.Top);
            mNavibarCenterAlign = this.boolValueForProperty("navibar-center-align", false);
            mVerticalNavibar = (BKGravity.isLeft(mNavibarPosition) || BKGravity.isRight(mNavibarPosition));
            mNavibarInToolbar = this.boolValueForProperty("navibar-in-toolbar", false);

            loadNavibarViewWithHelper(helper);
        }

        if (mHasToolbar) {
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = this.gravityForProperty("toolbar-position", BKGravity.Bottom);
        }

        if (mAnimatesToolbar) {
            // Seconds to milliseconds, e.g. the default 0.3 becomes 300.
            mToolbarAnimateDuration = (long)(this.floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }

        if (mSingleMode) {
            mPanesView.setTurnEnabled(false);
            mPanesView.setCacheCount(0);
        }

        if (mWeekdayMode) {
            mWeekdayOffset = this.intValueForProperty("weekday-offset", 0);
            mMondayIsFirst = this.boolValueForProperty("monday-is-first", false);
        }

        if (mDataDownloadable) {
            mDataURL = this.URLForProperty("data-url");
            mDataPath = this.valueForProperty("data-path", null);
            mDataKey  = this.valueForProperty("data-key", null);

            // A name of "__DEFAULT__" takes the first configured source in this order: data URL,
            // then filename, then data script. Once the name is replaced it no longer equals
            // "__DEFAULT__", so later checks leave it alone.
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = mDataURL.toString();
            }
        }

        mFilename = this.valueForProperty("filename", null);

        if (mFilename != null && mName.equals("__DEFAULT__")) {
            mName = mFilename;
        }

        mDataScript = this.valueForProperty("data-script", null);

        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }

        // set pane view attributes
        mPanesView.setBounces(this.boolValueForProperty("bounces", true));
        // Sets the page size from the current pane-view bounds minus the header and navibar
        // extents just loaded.
        layoutPaneSize();

        requestLayout();

        // With lazy loading, the default, this is skipped and didActivate performs the load
        // instead.
        if (mLoadsImmediately) {
            this.reloadData();
        }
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

    public BKPageScrollView getPanesView() {
        return mPanesView;
    }

    public BKTileView getNavibarView() {
        return mNavibarView;
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public boolean hasNavibar() {
        return mHasNavibar;
    }

    public boolean hasToolbar() {
        return mHasToolbar;
    }

    public Size getPaneSize() {
        return mPanesView.getPageSize();
    }

    /**
     * Returns a zero size when no navibar was configured, instead of dereferencing null.
     */
    public Size getNavibarCellSize() {
        return mNavibarView != null ? mNavibarView.getTileSize() : new Size(0, 0);
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    public float getToolbarHeight() {
        return mToolbarHeight;
    }

    /**
     * First shows whatever the catalog already holds, then, only when a data URL, file or script
     * is configured (or data-downloadable is set), starts requestPanes, which rebuilds the panes
     * again once fresh data arrives. The loaded action and script fire right away, without waiting
     * for that request.
     */
    public void reloadData() {
        this.buildDisplayUnits();
        this.reloadPanes();

        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            this.requestPanes();
        }

        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    /**
     * Only pages the scroll view currently holds are refreshed; unloaded pages return null and are
     * skipped.
     */
    public void updateStatus() {
        super.updateStatus();

        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateStatus();
                paneView.updateSubviews();
            }
        }

        if (mHeaderView != null) {
            mHeaderView.updateStatus();
            mHeaderView.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }
    }

    /**
     * Takes the "value" entry of the current pane's display unit, read from the catalog rather
     * than from mDisplayUnits; a missing or empty value falls back to the superclass.
     */
    public String getValue() {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);

        if (displayUnit != null) {
            String value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "value");
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        return super.getValue();
    }

    /**
     * Only name, alternate-name and category are cached here; the category resolves against the
     * current subcatalog, and nothing is reloaded.
     */
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);

        for (String name : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, name);
            if (name.equals("name")) {
                mName = value;
            } else if (name.equals("alternate-name")) {
                mAlternateName = value;
            } else if (name.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            }
        }
    }

    /**
     * The subcatalog is overwritten even when absent (becoming null), while the category and
     * current pane only change when present in the state.
     */
    public void setStateParams(HashMap<String,Object> pageState) {
        String subcatalog = BKHashMap.getStringForKey(pageState, "subcatalog");
        String category = BKHashMap.getStringForKey(pageState, "category");

        mSubcatalog = subcatalog;

        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        Number currentPane = BKHashMap.getNumberForKey(pageState, "currentPane", null);
        if (currentPane != null) {
            mCurrentPane = currentPane.intValue();
        }
    }

    /**
     * The current pane is stored as a decimal string, e.g. pane 2 becomes "2", and subcatalog and
     * category are written only when set.
     */
    public HashMap<String,Object> getStateParams() {
        HashMap<String,Object> pageState = new HashMap<>();

        if (mSubcatalog != null) {
            pageState.put("subcatalog", mSubcatalog);
        }

        if (mCategory != null) {
            pageState.put("category", mCategory.getIdentifier());
        }

        pageState.put("currentPane", String.valueOf(mCurrentPane));

        return pageState;
    }

    /**
     * Two panes views match when their names are equal, their alternate names are equal or either
     * is null, and their catalogs have the same identifier. For example, "news"/null matches
     * "news"/"sports" in the same catalog.
     */
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        if (objectView instanceof PanesObjectView) {
            PanesObjectView anotherView = ((PanesObjectView)objectView);
            if (mName.equals(anotherView.getName())) {
                if (mAlternateName == null || anotherView.getAlternateName() == null ||
                    mAlternateName.equals(anotherView.getAlternateName())) {
                    if (mCatalog.getIdentifier().equals(anotherView.getCatalog().getIdentifier())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Under lazy loading each activation reloads all data; with immediate loading the data from
     * setObject stands.
     */
    protected void didActivate() {
        super.didActivate();

        if (!mLoadsImmediately) {
            this.reloadData();
        }
    }

    /**
     * Detaches this view as data source and delegate of both scroll children so they stop calling
     * back into it.
     */
    protected void didDeactivate() {
        super.didDeactivate();

        mPanesView.setDataSource(null);
        mPanesView.setDelegate(null);
        if (mNavibarView != null) {
            mNavibarView.setDataSource(null);
            mNavibarView.setDelegate(null);
        }

    }

    /**
     * The navibar walk reuses the page count because both children are sized from mDisplayUnits,
     * and the linear tile index is mapped to an index path by the tile view.
     */
    public void disappearSubviews() {
        // Notify pane views
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.didDisappear();
            }
        }

        // Notify navibar cells
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.didDisappear();
                }
            }
        }
    }

    /**
     * Same walk as disappearSubviews, forwarding a suspend to each loaded pane and navibar cell.
     */
    public void suspendSubviews() {
        // Notify pane views
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.didSuspend();
            }
        }

        // Notify navibar cells
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.didSuspend();
                }
            }
        }
    }

    /**
     * Same walk as disappearSubviews, forwarding a resume to each loaded pane and navibar cell.
     */
    public void resumeSubviews() {
        // Notify pane views
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.didResume();
            }
        }

        // Notify navibar cells
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.didResume();
                }
            }
        }
    }

    /**
     * Same walk as disappearSubviews, asking each loaded pane and navibar cell to discard its
     * caches.
     */
    public void discardCachesForSubViews() {
        // Notify pane views
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.discardCaches();
            }
        }

        // Notify navibar cells
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.discardCaches();
                }
            }
        }
    }

    /**
     * Returns true as soon as any loaded pane or navibar cell needs it; header and toolbar are not
     * asked.
     */
    public boolean needsInquiringPoints() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (paneView.needsInquiringPoints()) {
                    return true;
                }
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    if (navibarCell.needsInquiringPoints()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Refreshes expiry labels in loaded panes and navibar cells only; header and toolbar are not
     * included.
     */
    public void updateExpiryLabels() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateExpiryLabels();
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.updateExpiryLabels();
                }
            }
        }
    }

    /**
     * Refreshes date labels in loaded panes and navibar cells only.
     */
    public void updateDateLabels() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateDateLabels();
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.updateDateLabels();
                }
            }
        }
    }

    /**
     * Refreshes media views in loaded panes and navibar cells only.
     */
    public void updateMediaViews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateMediaViews();
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    navibarCell.updateMediaViews();
                }
            }
        }
    }

    /**
     * Returns the first non-null form data, searching loaded panes in index order, then the
     * toolbar, then the superclass; the header and navibar cells are not searched.
     */
    public HashMap<String,Object> getFormDataForIdentifier(String formIdentifier) {
        int numberOfPages = mPanesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                HashMap<String,Object> data = paneView.getFormDataForIdentifier(formIdentifier);
                if (data != null) {
                    return data;
                }
            }
        }

        if (mToolbarView != null) {
            HashMap<String,Object> data = mToolbarView.getFormDataForIdentifier(formIdentifier);
            if (data != null) {
                return data;
            }
        }

        return super.getFormDataForIdentifier(formIdentifier);
    }

    /**
     * Every loaded pane and the toolbar must validate; the first failure returns false without
     * asking the rest.
     */
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        int numberOfPages = mPanesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (!paneView.validateFormDataForIdentifier(formIdentifier)) {
                    return false;
                }
            }
        }

        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        return super.validateFormDataForIdentifier(formIdentifier);
    }

    /**
     * Search order is panes, navibar cells, header, toolbar, then the superclass, and the first
     * hit wins. The child walk runs while holding this object's monitor; the superclass call runs
     * after it is released.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    PapyrusObjectView objectViewForIdentifier = paneView.getObjectViewForIdentifier(identifier);
                    if (objectViewForIdentifier != null) {
                        return objectViewForIdentifier;
                    }
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < numberOfPages; i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell != null) {
                        PapyrusObjectView objectViewForIdentifier = navibarCell.getObjectViewForIdentifier(identifier);
                        if (objectViewForIdentifier != null) {
                            return objectViewForIdentifier;
                        }
                    }
                }
            }

            if (mHeaderView != null) {
                PapyrusObjectView objectViewForIdentifier = mHeaderView.getObjectViewForIdentifier(identifier);
                if (objectViewForIdentifier != null) {
                    return objectViewForIdentifier;
                }
            }

            if (mToolbarView != null) {
                PapyrusObjectView objectViewForIdentifier = mToolbarView.getObjectViewForIdentifier(identifier);
                if (objectViewForIdentifier != null) {
                    return objectViewForIdentifier;
                }
            }
        }

        return super.getObjectViewForIdentifier(identifier);
    }

    /**
     * Starts from the superclass list and appends matches from every loaded child; the same view
     * found twice is not removed.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> whiteList = super.getObjectViewsForGroup(groupName);

        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    whiteList.addAll(paneView.getObjectViewsForGroup(groupName));
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < numberOfPages; i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell != null) {
                        whiteList.addAll(navibarCell.getObjectViewsForGroup(groupName));
                    }
                }
            }

            if (mHeaderView != null) {
                whiteList.addAll(mHeaderView.getObjectViewsForGroup(groupName));
            }

            if (mToolbarView != null) {
                whiteList.addAll(mToolbarView.getObjectViewsForGroup(groupName));
            }
        }

        return whiteList;
    }

    /**
     * Built the same way as getObjectViewsForGroup, matching on owner name instead of group.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> whiteList = super.getObjectViewsForOwner(ownerName);

        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    whiteList.addAll(paneView.getObjectViewsForOwner(ownerName));
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < numberOfPages; i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell != null) {
                        whiteList.addAll(navibarCell.getObjectViewsForOwner(ownerName));
                    }
                }
            }

            if (mHeaderView != null) {
                whiteList.addAll(mHeaderView.getObjectViewsForOwner(ownerName));
            }

            if (mToolbarView != null) {
                whiteList.addAll(mToolbarView.getObjectViewsForOwner(ownerName));
            }
        }

        return whiteList;
    }

    /**
     * Same search order as getObjectViewForIdentifier, returning the first store view found.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    StoreBaseView storeViewForIdentifier = paneView.getStoreViewForIdentifier(identifier);
                    if (storeViewForIdentifier != null) {
                        return storeViewForIdentifier;
                    }
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < numberOfPages; i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell != null) {
                        StoreBaseView storeViewForIdentifier = navibarCell.getStoreViewForIdentifier(identifier);
                        if (storeViewForIdentifier != null) {
                            return storeViewForIdentifier;
                        }
                    }
                }
            }

            if (mHeaderView != null) {
                StoreBaseView storeViewForIdentifier = mHeaderView.getStoreViewForIdentifier(identifier);
                if (storeViewForIdentifier != null) {
                    return storeViewForIdentifier;
                }
            }

            if (mToolbarView != null) {
                StoreBaseView storeViewForIdentifier = mToolbarView.getStoreViewForIdentifier(identifier);
                if (storeViewForIdentifier != null) {
                    return storeViewForIdentifier;
                }
            }

        }

        return super.getStoreViewForIdentifier(identifier);
    }

    /**
     * Same search order as getObjectViewForIdentifier, returning the first child that reports a
     * host view for the object.
     */
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    StoreBaseView hostView = paneView.getHostViewForObjectView(objectView);
                    if (hostView != null) {
                        return hostView;
                    }
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < numberOfPages; i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell != null) {
                        StoreBaseView hostView = navibarCell.getHostViewForObjectView(objectView);
                        if (hostView != null) {
                            return hostView;
                        }
                    }
                }
            }

            if (mHeaderView != null) {
                StoreBaseView hostView = mHeaderView.getHostViewForObjectView(objectView);
                if (hostView != null) {
                    return hostView;
                }
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null) {
                    return hostView;
                }
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    /**
     * Reloads at once only while activated; otherwise the new category is just stored until the
     * next reload.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        if (this.activated()) {
            this.reloadData();
        }
    }

    /**
     * With a throbber, the view freezes with a loading message and the page switch plus unfreeze
     * run in a block scheduled after a delay of 10, so the frozen state is in place before the
     * switch. Otherwise the page changes directly.
     */
    public void setCurrentPane(final int currentPane, final boolean animated) {
        if (mShowsThrobber) {

            String infoLoading = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            this.freezeWithMessage(infoLoading);

            BaseKit.performBlockAfterDelay(10, new Runnable(){
                public void run() {
                    mPanesView.setCurrentPage(currentPane, animated);
                    unfreeze();
                }
            });

        } else {
            mPanesView.setCurrentPage(currentPane, animated);
        }
    }

    /**
     * Reads the scroll view's page, which can differ from mCurrentPane until the move callback has
     * run.
     */
    public int getCurrentPane() {
        return mPanesView.getCurrentPage();
    }

    /**
     * A fixed number-of-panes wins; zero falls back to the scroll view's page count.
     */
    public int getNumberOfPanes() {
        return (mNumberOfPanes == 0) ? mPanesView.getNumberOfPages() : mNumberOfPanes;
    }

    public PanesPaneView getViewForPaneAtIndex(int index) {
        return (PanesPaneView)mPanesView.getViewForPageAtIndex(index);
    }

    /**
     * Loading goes to the background while the panes are mid-scroll, or always when
     * background-loading is set.
     */
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading || mPanesView.isScrolling()) {
            return true;
        }

        return super.needsBackgroundLoading();
    }

    /**
     * Lets the current pane unload its own offscreen content before the scroll view unloads
     * offscreen pages.
     */
    public void unloadOffscreenPanes() {
        PanesPaneView currentPaneView = getViewForPaneAtIndex(mCurrentPane);
        if (currentPaneView != null) {
            currentPaneView.unloadOffscreenViews();
        }

        mPanesView.unloadOffscreenPages();
    }

    /**
     * Adds PANE_COUNT to the inherited variables, e.g. "5" for five panes; a null inherited map is
     * replaced by an empty one.
     */
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<>();
        }

        variables.put("PANE_COUNT", String.valueOf(getNumberOfPanes()));

        return variables;
    }

    /**
     * Adds nothing of its own; only guarantees a non-null map.
     */
    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<>();
        }

        return variables;
    }

    /**
     * Same PANE_COUNT entry as getTemplateVariables, added to the environment map.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }

        environment.put("PANE_COUNT", String.valueOf(getNumberOfPanes()));

        return environment;
    }

    /**
     * Adds nothing of its own; only guarantees a non-null map.
     */
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<>();
        }

        return environment;
    }

    /**
     * "category" switches category and subcatalog from the action params, reloading if activated.
     * "pane" jumps without animation to a pane given by identifier or one-based number; an
     * unmatched pane leaves the page unchanged, but state is still saved.
     */
    public void performAction(String actionName, PapyrusActionParams params) {
        if (actionName.equals("category")) {
            String subcatalog = getSubcatalogForParams(params);
            DisplayUnit category = getCategoryForParams(params);

            this.setCategory(category, subcatalog);

            if (mSavesState) {
                this.saveState();
            }
        } else if (actionName.equals("pane")) {
            String paneIdentifier = params.valueForProperty("pane");
            if (paneIdentifier != null) {
                int paneIndex = this.getIndexOfPaneForIdentifier(paneIdentifier);
                // The Integer.MAX_VALUE - 1 marker from getIndexOfPaneForIdentifier means no pane
                // matched.
                if (paneIndex != Integer.MAX_VALUE - 1) {
                    this.setCurrentPane(paneIndex, false);
                }

                if (mSavesState) {
                    this.saveState();
                }
            }
        } else {
            super.performAction(actionName, params);
        }
    }

    /**
     * For "display-unit", a HashMap value is merged into the current pane's display unit and null
     * is returned; any other value returns that unit's data dictionary. Null is returned when the
     * current pane view is not loaded.
     */
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        if (key.equals("display-unit")) {
            DisplayUnit displayUnit = null;

            PanesPaneView paneView = this.getViewForPaneAtIndex(mCurrentPane);
            if (paneView != null) {
                displayUnit = paneView.getDisplayUnit();
            }

            if (displayUnit != null) {
                if (value instanceof HashMap) {
                    displayUnit.appendDataDict((HashMap<String,Object>)value);
                } else {
                    return displayUnit.getDataDict();
                }
            }

            return null;
        }

        return super.scriptDataForKey(scriptContext, key, value);
    }

    /**
     * Offers back presses to loaded panes, then navibar cells, then the superclass; the first that
     * handles it stops the chain.
     */
    public boolean handleBackPressed() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (paneView.handleBackPressed()) {
                    return true;
                }
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell != null) {
                    if (navibarCell.handleBackPressed()) {
                        return true;
                    }
                }
            }
        }

        return super.handleBackPressed();
    }

    /**
     * Slides the toolbar to its docked y while keeping its x: 0 for a top toolbar, or view height
     * minus toolbar height at the bottom, e.g. 600 - 50 = 550.
     */
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            boolean isTop = BKGravity.isTop(mToolbarPosition);
            float x = mToolbarView.getFrame().x;
            float y = isTop ? 0 : (getBounds().height - mToolbarView.getBounds().height);
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            final float frameY = y;

            if (animated) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable(){
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, frameY, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Moves the toolbar fully out of view: y = -50 for a 50-high top toolbar, or y = 600 for a
     * bottom toolbar in a view 600 high.
     */
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            boolean isTop = BKGravity.isTop(mToolbarPosition);
            float x = mToolbarView.getFrame().x;
            float y = isTop ? -mToolbarView.getBounds().height : getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            final float frameY = y;

            if (animated) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable(){
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, frameY, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Reports false when no toolbar has been loaded.
     */
    public boolean isToolbarVisible() {
        return (mToolbarView != null) && mToolbarView.isVisible();
    }

    /**
     * Takes one display unit per pane: number-of-panes if positive, otherwise the catalog's unit
     * count. Each entry goes through getPaneDisplayUnitAtIndex, so pane-display-unit data is
     * merged in.
     */
    protected void buildDisplayUnits() {
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        int numberOfPanes = (mNumberOfPanes > 0) ? mNumberOfPanes : numberOfDisplayUnits;

        mDisplayUnits = new ArrayList<>();

        DisplayUnit displayUnit;
        for (int i = 0; i < numberOfPanes; i++) {
            displayUnit = getPaneDisplayUnitAtIndex(i);
            mDisplayUnits.add(displayUnit);
        }
    }

    protected void reloadPanes() {
        // In weekday mode today's pane replaces the saved index.
        int paneIndex = mCurrentPane;
        if (mWeekdayMode) {
            paneIndex = getIndexOfPaneForWeekday();
        }
        // The scroll view reloads before the page is set so the index refers to the new data; the
        // navibar reloads after, so its initial selection reads the page just set.
        mPanesView.reloadData();
        mPanesView.setCurrentPage(paneIndex);

        if (mNavibarView != null) {
            mNavibarView.reloadData();
        }
    }

    /**
     * The category identifier is captured before the background block runs. Fetched data replaces
     * the catalog's panes or collection, and units are rebuilt on the main thread; a null result
     * leaves the current panes untouched.
     */
    protected void requestPanes() {
        String categoryIdentifier = mCategory != null ? mCategory.getIdentifier() : null;

        if (mDataURL != null || mFilename != null || mDataScript != null) {
            final String paneCategory = categoryIdentifier;
            BaseKit.performBlockInBackground(new Runnable(){
                public void run(){
                    ArrayList<Object> panes = loadDataForPanes();
                    if (panes != null) {
                        if (mUsesCollection) {
                            updateCollectionOfName(mName, panes, paneCategory, mCatalog);
                        } else {
                            updatePanesOfName(mName, panes, paneCategory, mCatalog);
                        }

                        BaseKit.performBlockOnMainThread(new Runnable(){
                            public void run() {
                                buildDisplayUnits();
                                reloadPanes();
                            }
                        });
                    }
                }
            });

        } else {

            // Reached only when data-downloadable is set with no data URL, file or script; the
            // main store is asked to refresh the named collection or showcase, and the panes
            // rebuild in its completion block.
            if (mUsesCollection) {
                getMainStore().updateCollectionOfName(mName, categoryIdentifier, new Range(0, 0), null, mCatalog, new RunBlock(){
                    public void run(Object param) {
                        buildDisplayUnits();
                        reloadPanes();
                    }
                });
            } else {
                getMainStore().updateShowcaseOfName(mName, categoryIdentifier, new Range(0, 0), null, mCatalog, new RunBlock(){
                    public void run(Object param) {
                        buildDisplayUnits();
                        reloadPanes();
                    }
                });
            }

        }

    }

    /**
     * Resets the named panes, then writes the new data, under the category when one is given and
     * otherwise without one.
     */
    protected void updatePanesOfName(String paneName, ArrayList<Object> panes, String categoryIdentifier, StoreCatalog catalog) {
        if (categoryIdentifier != null) {
            catalog.resetCategorizedPanesOfName(paneName, categoryIdentifier);
            catalog.updateCategorizedPanesOfNameWithData(paneName, categoryIdentifier, panes);
        } else {
            catalog.resetPanesOfName(paneName);
            catalog.updatePanesOfNameWithData(paneName, panes);
        }
    }

    /**
     * Same reset-then-write sequence as updatePanesOfName, applied to the collection APIs.
     */
    protected void updateCollectionOfName(String collectionName, ArrayList<Object> panes, String categoryIdentifier, StoreCatalog catalog) {
        if (categoryIdentifier != null) {
            catalog.resetCategorizedCollectionOfName(collectionName, categoryIdentifier);
            catalog.updateCategorizedCollectionOfNameWithData(collectionName, categoryIdentifier, panes);
        } else {
            catalog.resetCollectionOfName(collectionName);
            catalog.updateCollectionOfNameWithData(collectionName, panes);
        }
    }

    /**
     * With a data script, the named script value is called with getScriptArgumentsForPanes and its
     * result converted to a list. Otherwise the JSON source is parsed: a top-level array is used
     * as is, and an object yields the array at data-path; anything else returns null.
     */
    protected ArrayList<Object> loadDataForPanes() {
        ArrayList<Object> dataArray = null;

        if (mDataScript != null) {
            BKScriptContext scriptContext = getScriptContext();
            JSValue script = null;

            if (scriptContext != null) {
                script = scriptContext.getObjectForKeyedSubscript(mDataScript);
            }

            if (script != null) {
                ArrayList<Object> argumentsArray = getScriptArgumentsForPanes(scriptContext);
                JSValue array = scriptContext.callWithArguments(script, argumentsArray);
                if (array != null) {
                    dataArray = JSValueUtils.toArray(array);
                }
            }
        } else {
            Uri dataURL = getDataURLForPanes();
            Object data = BKJsonParser.parseContentsOfURL(dataURL);

            if (data instanceof ArrayList) {
                dataArray = (ArrayList<Object>)data;
            }

            if (data instanceof HashMap && mDataPath != null) {
                dataArray = BKHashMap.getArrayForKey((HashMap<String,Object>)data, mDataPath);
            }
        }

        return dataArray;
    }

    protected Uri getDataURLForPanes() {
        Uri dataURL = null;

        if (mFilename != null) {
            PapyrusResourceLoader resourceLoader = getResourceLoader();
            String path = resourceLoader.getResourcePathWithName(mFilename, "Texts");
            dataURL = path != null ? URLUtils.getFileURLWithPath(path) : URLUtils.getURLWithString("file://");
        } else {
            dataURL = mDataURL;
        }

        return dataURL;
    }

    /**
     * Supplies no arguments here; subclasses can override it to pass values to the data script.
     */
    protected ArrayList<Object> getScriptArgumentsForPanes(BKScriptContext scriptContext) {
        return new ArrayList<>();
    }

    /**
     * The header gets didAppear only when it reports a catalog.
     */
    protected void loadHeaderViewWithHelper(PapyrusObjectHelper helper) {
        PanesHeaderView headerView = getDataSource().panesViewGetHeaderViewForDisplayUnit(this, getHeaderDisplayUnit());

        this.addView(headerView);
        mHeaderView = headerView;

        if (mHeaderView.getCatalog() != null) {
            mHeaderView.didAppear();
        }
    }

    /**
     * A horizontal navibar is one row and a vertical one is one column, sized by
     * navibar-cell-size, spacing and margin. It becomes a subview here only when it is not placed
     * in the toolbar; otherwise loadToolbarView attaches it.
     */
    protected void loadNavibarViewWithHelper(PapyrusObjectHelper helper) {
        BKTileView navibarView = new BKTileView(getContext(), getBounds());
        navibarView.setNumberOfRows(mVerticalNavibar ? 0 : 1);
        navibarView.setNumberOfColumns(mVerticalNavibar ? 1 : 0);
        navibarView.setTileSize(helper.resolveSizeForProperty("navibar-cell-size"));
        navibarView.setTileSpacing(helper.resolveLengthForProperty("navibar-cell-spacing"));
        navibarView.setMargin(helper.resolveSideForProperty("navibar-margin"));
        navibarView.setBackgroundColor(helper.colorForProperty("navibar-background-color", 0));
        navibarView.setEagerLoading(true);
        navibarView.setShowsScrollIndicator(false);
        navibarView.setDataSource(this);
        navibarView.setDelegate(this);

        if (!mNavibarInToolbar) {
            this.addView(navibarView);
        }

        navibarView.sizeToFit();

        mNavibarView = navibarView;
    }

    /**
     * The page size is the pane-view bounds minus the header height and the navibar extent, e.g.
     * 360x600 with a header of 60 and a top navibar of 50 gives 360x490. A vertical navibar
     * reduces the width instead.
     */
    protected void layoutPaneSize() {
        float w = mPanesView.getBounds().width;
        float h = mPanesView.getBounds().height;

        if (mHasHeader) {
            h = h - mHeaderView.getBounds().height;
        }

        if (mHasNavibar && !mNavibarInToolbar) {
            if (!mVerticalNavibar) {
                h = h - mNavibarView.getBounds().height;
            } else {
                w = w - mNavibarView.getBounds().width;
            }
        }

        mPanesView.setPageSize(new Size(w, h));
    }

    /**
     * Removes any previous toolbar before loading one for the current page.
     */
    protected void reloadToolbarView() {
        if (mToolbarView != null) {
            unloadToolbarView();
        }
        loadToolbarView();
    }

    /**
     * Needs the current page's pane view to be loaded, since its display unit chooses the toolbar.
     * A unit that hides the toolbar still becomes mToolbarView but is not added as a subview.
     */
    protected void loadToolbarView() {
        PanesPaneView paneView = getViewForPaneAtIndex(mPanesView.getCurrentPage());
        PanesToolbarView toolbarView =  getDataSource().panesViewGetToolbarViewForDisplayUnit(this, paneView.getDisplayUnit());

        boolean isTop = BKGravity.isTop(mToolbarPosition);

        float x = 0;
        float y = isTop ? 0 : (getBounds().height - toolbarView.getBounds().height);
        float w = toolbarView.getBounds().width;
        float h = toolbarView.getBounds().height;
        toolbarView.setFrame(new Rect(x, y, w, h));

        if (!paneView.getDisplayUnit().hidesToolbar()) {
            this.addView(toolbarView);
        }

        // The navibar is framed inside the toolbar: at y=0, or at toolbar height minus navibar
        // height when positioned at the bottom, e.g. 80 - 50 = 30.
        if (mNavibarInToolbar && mNavibarView != null) {
            x = 0;
            y = 0;
            w = mNavibarView.getBounds().width;
            h = (mNavibarView.getTileSize().height + (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom));
            if (BKGravity.isBottom(mNavibarPosition)) {
                y = (toolbarView.getBounds().height - h);
            }
            mNavibarView.setFrame(new Rect(x, y, w, h));

            toolbarView.attachNavibarView(mNavibarView);
        }

        mToolbarView = toolbarView;

        // didAppear is sent only when the toolbar reports a catalog.
        if (mToolbarView.getCatalog() != null) {
            mToolbarView.didAppear();
        }
    }

    /**
     * Notifies the toolbar, removes it, releases it, then clears the field; requires a non-null
     * toolbar.
     */
    protected void unloadToolbarView() {
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    /**
     * Finds the current page's cell before clearing every visible cell's selection, then reselects
     * it if it is loaded. The index path is (page, 0) for a vertical navibar and (0, page) for a
     * horizontal one.
     */
    protected void updateNavibarView() {
        BKTileView.IndexPath selectedIndex = mVerticalNavibar ? new BKTileView.IndexPath(mPanesView.getCurrentPage(), 0)
                                                              : new BKTileView.IndexPath(0, mPanesView.getCurrentPage());
        PanesNavibarViewCell selectedCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(selectedIndex);

        // deselect all cells
        for (View view : mNavibarView.getVisibleCells()) {
            PanesNavibarViewCell cell = (PanesNavibarViewCell)view;
            cell.setSelected(false);
        }

        // select current
        if (selectedCell != null) {
            selectedCell.setSelected(true);
        }
    }

    /**
     * Does nothing when the pane at that index is not loaded.
     */
    protected void suspendPaneAtIndex(int paneIndex) {
        PanesPaneView paneView = getViewForPaneAtIndex(paneIndex);
        if (paneView != null) {
            paneView.didSuspend();
        }
    }

    /**
     * Does nothing when the pane at that index is not loaded.
     */
    protected void resumePaneAtIndex(int paneIndex) {
        PanesPaneView paneView = getViewForPaneAtIndex(paneIndex);
        if (paneView != null) {
            paneView.didResume();
        }
    }

    /**
     * Picks one of four catalog counts, by whether a category is set and whether the name is a
     * collection.
     */
    protected int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            return mUsesCollection ? mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier()) :
                                     mCatalog.getNumberOfDisplayUnitsInPanesOfNameForCategory(mName, mCategory.getIdentifier());
        } else {
            return mUsesCollection ? mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName) :
                                     mCatalog.getNumberOfDisplayUnitsInPanesOfName(mName);
        }
    }

    /**
     * Uses the same four-way choice as getNumberOfDisplayUnits to read one unit.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mCategory != null) {
            return mUsesCollection ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier()) :
                                     mCatalog.getDisplayUnitAtIndexInPanesOfNameForCategory(index, mName, mCategory.getIdentifier());
        } else {
            return mUsesCollection ? mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName) :
                                     mCatalog.getDisplayUnitAtIndexInPanesOfName(index, mName);
        }
    }

    /**
     * When pane-display-unit names a template unit, that unit receives this pane's PANE number,
     * e.g. "1" for index 0. Its data is then merged into the catalog unit, or the template itself
     * is used when the catalog has no unit at this index.
     */
    protected DisplayUnit getPaneDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);

        String identifier = this.valueForProperty("pane-display-unit", null);
        if (identifier != null) {
            DisplayUnit supportUnit = this.getDisplayUnitForIdentifier(identifier);
            if (supportUnit != null) {
                supportUnit.appendDataDict(getDataDictForPaneAtIndex(index));

                if (displayUnit != null) {
                    displayUnit.appendDataDict(supportUnit.getDataDict());
                } else {
                    displayUnit = supportUnit;
                }
            }
        }

        return displayUnit;
    }

    /**
     * Returns null when no header-display-unit property is set.
     */
    protected DisplayUnit getHeaderDisplayUnit() {
        DisplayUnit displayUnit = null;

        String identifier = this.valueForProperty("header-display-unit", null);
        if (identifier != null) {
            displayUnit = getDisplayUnitForIdentifier(identifier);
        }

        return displayUnit;
    }

    /**
     * Looks in the main catalog first, then in the subcatalog; when both fail it returns a
     * placeholder category whose owner is the subcatalog if one was given, else the catalog
     * identifier. It never returns null.
     */
    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String owner = mCatalog.getIdentifier();

        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            owner = subcatalog;
        }

        if (category == null) {
            final String anIdentifier = identifier;
            HashMap<String,Object> dataDict = new HashMap<String,Object>(){{
                put("id", anIdentifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(anIdentifier, "category", owner, dataDict);
        }

        return category;
    }

    /**
     * Falls back to a placeholder unit of type "panes" owned by this view's name, so the result is
     * never null.
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            final String anIdentifier = identifier;
            HashMap<String,Object> dataDict = new HashMap<String,Object>(){{
                put("id", anIdentifier);
                put("has-own-sbml", "yes");
            }};
            displayUnit = new DisplayUnit(identifier, "panes", mName, dataDict);
        }

        return displayUnit;
    }

    /**
     * Numbers are one-based, so index 0 yields PANE "1".
     */
    protected HashMap<String,Object> getDataDictForPaneAtIndex(int index) {
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("PANE", String.valueOf(index + 1));
        return dataDict;
    }

    /**
     * Identifier matches win, scanning in index order; failing that, a number is read as
     * one-based. For example, "3" with five panes gives 2, while "0" or "9" gives the
     * Integer.MAX_VALUE - 1 marker.
     */
    protected int getIndexOfPaneForIdentifier(String identifier) {
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        int numberOfPanes = (mNumberOfPanes > 0) ? mNumberOfPanes : numberOfDisplayUnits;

        for (int index = 0; index < numberOfPanes; index++) {
            DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);
            if (displayUnit != null) {
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return index;
                }
            }
        }

        int intValue = BKString.getIntegerValue(identifier);
        if (intValue > 0 && (intValue - 1) < numberOfPanes) {
            return (intValue - 1);
        }

        return Integer.MAX_VALUE - 1;
    }

    /**
     * Calendar counts Sunday as 1, so Sunday maps to 0. Monday-first shifts by one: Sunday becomes
     * 6 and Monday 0. For Wednesday with monday-is-first and an offset of 1, 4 - 1 = 3, shifted to
     * 2, plus 1 gives pane 3.
     */
    protected int getIndexOfPaneForWeekday() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        if (mMondayIsFirst) {
            dayOfWeek = ((dayOfWeek + 7) - 1) % 7;
        }
        return mWeekdayOffset + dayOfWeek;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String subcatalog = params.valueForProperty("subcatalog");
        return (subcatalog != null) ? subcatalog : null;
    }

    /**
     * Uses the same lookup order and placeholder as getCategoryForIdentifierInSubcatalog, but
     * reads the subcatalog from the params; it returns null when the params give no category.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        DisplayUnit displayUnit = null;

        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            displayUnit = mCatalog.getCategoryForIdentifier(identifier);
            String subcatalog = params.valueForProperty("subcatalog");
            String owner = mCatalog.getIdentifier();
            if (displayUnit == null && subcatalog != null) {
                displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                owner = subcatalog;
            }
            if (displayUnit == null) {
                final String anIdentifier = identifier;
                HashMap<String,Object> dataDict = new HashMap<String,Object>(){{
                    put("id", anIdentifier);
                    put("has-own-sbml", "yes");
                }};
                displayUnit = new DisplayUnit(anIdentifier, "category", owner, dataDict);
            }
        }

        return displayUnit;
    }

    /**
     * Copies every entry of the current pane's data dictionary into the action params, overriding
     * params-when-paging values with the same key; each value must be a String or the cast throws.
     */
    private void performActionWhenPaging() {
        String actionWhenPaging = this.valueForProperty("action-when-paging", null);
        if (actionWhenPaging != null) {
            HashMap<String,Object> dataMap = this.paramsForProperty("params-when-paging");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataMap);

            DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
            if (displayUnit != null) {
                for (String key : displayUnit.getDataDict().keySet()) {
                    String value = (String)displayUnit.getDataDict().get(key);
                    params.setValueForProperty(key, value);
                }
            }

            this.didFireAction(actionWhenPaging, params);
        }
    }

    /**
     * When form-when-paging is set, the form must validate first and its data goes to the script;
     * a failing form suppresses the script. The current pane's unit is passed when the catalog has
     * one.
     */
    private void performScriptWhenPaging() {
        String scriptWhenReach = this.valueForProperty("script-when-paging", null);
        if (scriptWhenReach != null) {
            String formWhenReach = this.valueForProperty("form-when-paging", null);

            if ((formWhenReach == null) || (formWhenReach != null && validateFormDataForIdentifier(formWhenReach))) {
                HashMap<String,Object> formData = null;
                if (formWhenReach != null) {
                    formData = this.getFormDataForIdentifier(formWhenReach);
                }

                DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
                if (displayUnit != null) {
                    this.performScriptForDisplayUnit(scriptWhenReach, displayUnit, formData);
                } else {
                    this.performScript(scriptWhenReach, formData);
                }
            }
        }
    }

    /**
     * A position-specific key such as "action-when-reach@first" wins over "action-when-reach";
     * empty position-specific params fall back to "params-when-reach".
     */
    private void performActionWhenReachWithPosition(String pos) {
        String key = String.format("action-when-reach@%s", pos);
        String actionWhenPaging = this.valueForProperty(key, null);
        if (actionWhenPaging == null) {
            actionWhenPaging = this.valueForProperty("action-when-reach", null);
        }

        if (actionWhenPaging != null) {
            key = String.format("params-when-reach@%s", pos);
            HashMap<String,Object> dataDict = this.paramsForProperty(key);
            if (dataDict == null || dataDict.size() == 0) {
                dataDict = this.paramsForProperty("params-when-reach");
            }
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
            this.didFireAction(actionWhenPaging, params);
        }
    }

    /**
     * Script and form keys fall back the same way as the action keys, and a form that fails
     * validation suppresses the script.
     */
    private void performScriptWhenReachWithPosition(String pos) {
        String scriptKey = String.format("script-when-reach@%s", pos);
        String scriptWhenReach = this.valueForProperty(scriptKey, null);
        if (scriptWhenReach == null) {
            scriptWhenReach = this.valueForProperty("script-when-reach", null);
        }

        if (scriptWhenReach != null) {
            String formKey = String.format("form-when-reach@%s", pos);
            String formWhenReach = this.valueForProperty(formKey, null);
            if (formWhenReach == null) {
                formWhenReach = this.valueForProperty("form-when-reach", null);
            }

            if ((formWhenReach == null) || (formWhenReach != null && validateFormDataForIdentifier(formWhenReach))) {
                HashMap<String,Object> formData = null;
                if (formWhenReach != null) {
                    formData = this.getFormDataForIdentifier(formWhenReach);
                }

                DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
                if (displayUnit != null) {
                    this.performScriptForDisplayUnit(scriptWhenReach, displayUnit, formData);
                } else {
                    this.performScript(scriptWhenReach, formData);
                }
            }
        }
    }

    /**
     * buildDisplayUnits must have run, because mDisplayUnits is null before the first reload.
     */
    public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
        return mDisplayUnits.size();
    }

    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index) {
        return getDataSource().panesViewGetPaneViewForDisplayUnit(this, mDisplayUnits.get(index), index);
    }

    /**
     * The old pane is suspended while mCurrentPane still holds its index, and only afterwards is
     * the new index stored. Skipping the marker value avoids suspending an unresolved pane. Scroll
     * tracking resets so auto-hide starts fresh on each pane.
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated) {
        if (mHasNavibar) {
            // A horizontal navibar addresses tiles by column and a vertical one by row.
            BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, index);
            if (mVerticalNavibar) {
                indexPath = new BKTileView.IndexPath(index, 0);
            }

            if (mNavibarCenterAlign) {
                mNavibarView.scrollTileAtIndexPathToCenter(indexPath, animated);
            } else {
                mNavibarView.scrollTileAtIndexPathToVisible(indexPath, animated);
            }

            this.updateNavibarView();
        }

        if (mHasToolbar) {
            this.reloadToolbarView();
        }

        // suspend the previous pane
        if (mCurrentPane != Integer.MAX_VALUE - 1) {
            this.suspendPaneAtIndex(mCurrentPane);
        }

        // resume the new pane
        this.resumePaneAtIndex(index);

        this.updateStatus();

        // update
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
        mCurrentPane = index;

        if (mSavesState) {
            this.saveState();
        }

        this.performActionWhenPaging();
        this.performScriptWhenPaging();

        if (getOwner() instanceof PanesObjectView.Delegate) {
            PanesObjectView.Delegate delegate = (PanesObjectView.Delegate)getOwner();
            delegate.panesViewDidAppearPaneAtIndex(this, index);
        }
    }

    /**
     * didAppear is sent only to pane views that report a catalog.
     */
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            if (paneView.getCatalog() != null) {
                paneView.didAppear();
            }
        }
    }

    /**
     * Notifies the pane before the scroll view drops it.
     */
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didDisappear();
        }
    }

    /**
     * Fires the "first" variants, falling back to the generic reach keys.
     */
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {
        this.performActionWhenReachWithPosition("first");
        this.performScriptWhenReachWithPosition("first");
    }

    /**
     * Fires the "last" variants, falling back to the generic reach keys.
     */
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {
        this.performActionWhenReachWithPosition("last");
        this.performScriptWhenReachWithPosition("last");
    }

    public void pageScrollViewWillBeginDragging(BKPageScrollView scrollView) {}

    public void pageScrollViewDidEndDragging(BKPageScrollView scrollView) {}

    public void pageScrollViewWillBeginAnimation(BKPageScrollView scrollView) {}

    public void pageScrollViewDidEndAnimation(BKPageScrollView scrollView) {}

    /**
     * Same count as the pages, so tile i always stands for pane i.
     */
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        return mDisplayUnits.size();
    }

    /**
     * The tile for the page shown at load time starts selected; later changes go through
     * updateNavibarView.
     */
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        PanesNavibarViewCell cell = getDataSource().panesViewGetNavibarCellForDisplayUnit(this, mDisplayUnits.get(index), index);

        // set initial selected cell
        if (index == mPanesView.getCurrentPage()) {
            cell.setSelected(true);
        }

        if (cell.getCatalog() != null) {
            cell.didAppear();
        }

        return cell;
    }

    public View getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    public View getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    /**
     * Tapping the tile of the page already shown does nothing; any other tile jumps there without
     * animation.
     */
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int paneIndex = mVerticalNavibar ? indexPath.row : indexPath.column;

        if (paneIndex != mPanesView.getCurrentPage()) {
            setCurrentPane(paneIndex, false);
        }
    }

    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {}

    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {}
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) { return true; }
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {}
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {}

    /**
     * Acts only after a move of more than 10dp from the last acted offset and strictly inside the
     * scrollable range, so bounce overscroll is ignored. Scrolling toward larger offsets hides the
     * toolbar once and scrolling back shows it once. For example, at 2x density the threshold is
     * 20px, and a move from 100 to 130 hides it.
     */
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        if (mAutoHidesToolbar) {
            float currentOffsetY = scrollView.getScrollY();
            float delta = Math.abs(mLastScrollOffsetY - currentOffsetY);
            float maxOffset = scrollView.getContentSize().height - scrollView.getBounds().height;

            if (delta > DisplayUtils.DP2PX(10) && currentOffsetY > 0 && currentOffsetY < maxOffset) {
                if (mLastScrollOffsetY < currentOffsetY) {
                    if (mScrollsToForward && this.isToolbarVisible()) {
                        this.hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > currentOffsetY) {
                    if (!mScrollsToForward && !this.isToolbarVisible()) {
                        this.showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }

                mLastScrollOffsetY = currentOffsetY;
            }
        }
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {}
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {}
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {}
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) { return null; }
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {}
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View zoomView) {}
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View zoomView, float scale) {}

    /**
     * Releases the pane scroll view, the header and the navibar after the superclass.
     */
    public void release() {
        super.release();
        mPanesView.release();

        if (mHeaderView != null) {
            mHeaderView.release();
        }

        if (mNavibarView != null) {
            mNavibarView.release();
        }
    }
}
