package net.jalsavo.storebase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store view that shows catalog display units as cells. It acts as data source and delegate for
 * whichever tile or grid view mImpl is.
 */
public class ShowcaseObjectView extends StoreObjectView
	implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
	private String mName;
	private String mAlternateName;
	private StoreCatalog mCatalog;
	private String mSubcatalog;
	private DisplayUnit mCategory;
	private String mSortKey;
	private StoreCatalog.ShowcaseSortOrder mSortOrder;
	private CatalogSortRule mSortRule;
	private boolean mSortable;
	private boolean mSelectable;
	private boolean mPagingEnabled;
	private boolean mLoadsImmediately;
    private boolean mEagerLoading;
	private boolean mBackgroundLoading;
	private boolean mExtendsData;
	private boolean mDataDownloadable;
	private boolean mClearWhenSearch;
	private boolean mClearWhenReload;
	private Uri mDataURL;
	private int mFirstCell;
	private boolean mLoadsMore;
	private int mMoreCount;
	private int mMaxCellCount;
	private String mAppearance;
	private int mSelectedColor;
	private ArrayList<Drawable> mCellBackgroundColors;
	private int mHiddenHeaderColor;
	private int mHiddenFooterColor;
	private PapyrusImage mHiddenHeaderImage;
	private PapyrusImage mHiddenFooterImage;
	private String mFocusedCell;
	private boolean mAutofocus;
	private boolean mClipsCellBounds;
	private boolean mAutoHidesToolbar;
	private boolean mHasHeader;
	private boolean mHasFooter;
	private boolean mHasToolbar;
	private float mHeaderWidth;
	private float mHeaderHeight;
	private float mFooterWidth;
	private float mFooterHeight;
	private float mToolbarHeight;
	private boolean mExpiryLabelsHidden;
	private boolean mSearchMode;
	protected boolean mSeriesMode;
	private boolean mHistoryEnabled;
	private boolean mEditing;
	
	/**
	 * The tile or grid view that lays out the header, footer and cells. Most layout and scrolling
	 * calls go to it.
	 */
	protected ShowcaseObjectViewImpl mImpl;
	
	protected ShowcaseToolbarView mToolbarView;
	protected ShowcaseEmptyView mEmptyView;
	protected ShowcaseSearchIntroView mSearchIntroView;

	protected ArrayList<Boolean> mSelectedArray;
	protected ArrayList<DisplayUnit> mSearchResults;
	protected ArrayList<DisplayUnit> mCachedDisplayUnits;
	/**
	 * Display unit given to a CellObjectView slave when it is attached.
	 */
	protected DisplayUnit mDisplayUnitForSlaveCell;  
	protected String mKeywordToSearch;
	protected boolean mNeedsSearching;

	/**
	 * Supplies the views of a showcase for a category: the empty, search intro, toolbar, header
	 * and footer views, plus a cell for each display unit and index.
	 */
	public interface DataSource {
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
		public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
		public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
		public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
		public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
	}
	
	/**
	 * Receives cell display, update, selection and long-press events, plus the scroll events of
	 * BKScrollView.Delegate.
	 */
	public interface Delegate extends BKScrollView.Delegate {
		public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
		public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
		public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
		public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
	}
	
	@Override
	public void updateStatus()
	{
		super.updateStatus();
		
		// The header and footer are refreshed only when they are showcase views; any other view
		// set on the impl is skipped.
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
		
		// Cells without a display unit keep their selection and focus state but are still
		// refreshed.
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			if (cell.getDisplayUnit() != null) {
				cell.setSelected(isSelectedCellForDisplayUnit(cell, cell.getDisplayUnit()));
				cell.setFocused(isFocusedCellForDisplayUnit(cell, cell.getDisplayUnit()));
			}
			cell.updateStatus();
			cell.updateSubviews();
		}
		
		// Controls are updated last, after every subview has its new status.
		updateControls();
	}
	
	@Override
	public void updateLayout()
	{
		// The toolbar is laid out before the impl's own layout.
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
	
	public int getMaxCellCount() {
		return mMaxCellCount;
	}
	
	public int getFirstCell() {
		return mFirstCell;
	}
	
	public String getSortKey() {
		return mSortKey;
	}
	
	public StoreCatalog.ShowcaseSortOrder getSortOrder() {
		return mSortOrder;
	}
	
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
	
	public void setToolbarHidden(boolean hidden) {
		if (mToolbarView != null) {
			mToolbarView.setHidden(hidden);
		}
	}

	public boolean isToolbarHidden() {
		// A showcase with no toolbar counts as having its toolbar hidden.
		return (mToolbarView != null) ? mToolbarView.isHidden() : true;	
	}
	
	public void setExpiryLabelsHidden(boolean hidden) {
		mExpiryLabelsHidden = hidden;
		// Only cells that are visible now get the new setting here.
		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
		}
	}
	
	public boolean isExpiryLabelsHidden() {
		return mExpiryLabelsHidden;
	}
	
	public void setSearchMode(boolean searchMode) {
		mSearchMode = searchMode;
		// Results from an earlier search are dropped whenever the mode changes, even if it is set
		// to the same value.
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
	
	@Override
	public void setEditing(boolean editing) {
		mEditing = editing;
		// While inactive only the flag changes. When active, visible subviews get didDisappear
		// before the data is reloaded in the new mode.
		if (activated()) {
			disappearSubviews();
			reloadData();
		}
	}
	
	@Override
	public boolean isEditing() {
		return mEditing;
	}
	
	@Override
	public String getNavibarTitle()
	{
		DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
		String title;
		// When a cell is focused its data decides the title, and "title" is used if
		// "navibar-title" is missing or empty. The superclass title is used only when no cell is
		// focused.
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
	
	@Override
	public String getValue()
	{
		DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
		String value;
		if (displayUnit != null) {
			// The superclass value is used when no cell is focused or the focused unit has no
			// "value".
			value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "value", null);
			if (value != null) {
				return value;
			}
		}
		value = super.getValue();
		return value;
	}
	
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
				// The category is looked up in whatever mSubcatalog holds when this key is reached
				// in the loop.
				mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
			}
		}
	}
	
	@Override
	public void setStateParams(HashMap<String,Object> params)
	{
		String subcatalog = BKHashMap.getStringForKey(params, "subcatalog");
		String category = BKHashMap.getStringForKey(params, "category");
		
		// The subcatalog is replaced even when the params carry none, and the category is resolved
		// against this new value rather than the old field.
		mSubcatalog = subcatalog;
		if (category != null) {
			mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
		}
		// Sort key and order are restored only for sortable showcases, and each is left unchanged
		// when its key is absent.
		if (mSortable) {
			String sortKey = BKHashMap.getStringForKey(params, "sortKey");
			if (sortKey != null) {
				mSortRule.sortKey = sortKey;
			}
			Number sortOrder = BKHashMap.getNumberForKey(params, "sortOrder");
			if (sortOrder != null) {
				// The stored number is used as an ordinal of ShowcaseSortOrder, as written by
				// getStateParams; a value outside the enum's range throws.
				mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrder.intValue()];
			}
		}
		
		mExpiryLabelsHidden = BKHashMap.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
	}
	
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
			// NOORDER is not written, so restoring these params leaves the current sort order as
			// it is.
			if (mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
				params.put("sortOrder", new Integer(mSortRule.sortOrder.ordinal()));
			}
		}
		
		// Written as "yes"/"no" text; setStateParams reads it back with getBoolForKey and keeps
		// the current value when the key is missing.
		params.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");
			
		return params;
	}
	
	@Override
	public void attachSlaveView(PapyrusObjectView slaveObjectView)
	{
		// Controls from the attached view are registered first. A cell slave then gets the display
		// unit stored in mDisplayUnitForSlaveCell, if one is set.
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
		// Removes the controls that attachSlaveView registered for this view.
		removeControlsForObjectViews(BKArrayList.getArrayWithObjects(new PapyrusObjectView[]{slaveObjectView}));
	}

	@Override
	protected void didActivate()
	{
		super.didActivate();
		
		// Showcases that load immediately already have their data. Otherwise a pending keyword
		// search takes the place of a plain reload.
		if (!mLoadsImmediately) {
            if (mNeedsSearching) {
                searchKeyword(mKeywordToSearch);
            } else {
                reloadData();
            }
        }
	}
	
	@Override
	protected void didDeactivate()
	{
		super.didDeactivate();
		
		// Unhooks the tile or grid view so it stops calling back into this showcase while it is
		// inactive.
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
		
		// Cached display units and selection flags are dropped here, so the next activation
		// rebuilds them.
		mCachedDisplayUnits.clear();	
		mSelectedArray.clear();
		
		discardCachedDisplayUnits();
		resetControls();
		purgeCachedObjects();
	}
	
	@Override
	public void discardCaches()
	{
		super.discardCaches();
		
		// Every slot is set to null but the list keeps its size, so cached entries still line up
		// with cell indexes.
		BKArrayList.setObjectForCount(mCachedDisplayUnits, null, mCachedDisplayUnits.size());
		unloadOffscreenCells();
	}
	
	@Override
	public boolean isEqualToObjectView(StoreObjectView objectView)
	{
		if (objectView instanceof ShowcaseObjectView) {
			ShowcaseObjectView anotherView = (ShowcaseObjectView)objectView;
			// A null alternate name, subcatalog or category on either side matches anything. The
			// catalog must be the same instance, and only the name must always be equal.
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

	@Override
	public void disappearSubviews()
	{
		// Objects are cached before any subview is told it has disappeared.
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
	
	@Override
	public boolean needsInquiringPoints()
	{
		// Stops at the first subview that needs points, checking header, footer, toolbar, empty
		// view, search intro and then visible cells.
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
}
