package net.jalsavo.storebase;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * A showcase of store display units. It serves as data source and delegate for both tile and grid
 * layouts, leaves paging and scrolling to mImpl, and handles the named actions listed in
 * performAction.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
	public static interface DataSource
	{
		public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, final int index);
	}
	
	public static interface Delegate extends BKScrollView.Delegate
	{
		public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView view, int index);
		public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
		public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
		public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView view, ShowcaseViewCell cell, DisplayUnit displayUnit);
	}

	private boolean mBackgroundLoading;
	private int			mMaxCellCount;
	private int			mFirstCell;
    private String      mAppearance;
    
    private ArrayList<Drawable> mCellBackgroundColors;
	
	private String mFilename;
	private StoreCatalog mCatalog;
	private DisplayUnit mCategory;
	private String mSubcatalog;
	private CatalogSortRule mSortRule;
	private boolean mSortable;

    /**
     * Holds shuffled catalog indexes only in the random, uncategorized case; otherwise null.
     */
    protected ArrayList<Integer> mSortedArray;
    protected ArrayList<DisplayUnit> mDisplayUnits;

	private boolean mSearchMode;
	private boolean mEditing;

	protected boolean mLoadingCells;
	/**
	 * This is the count exposed to templates and the environment as CELL_COUNT.
	 */
	protected int mActualNumberOfCells;
	
	protected boolean mSearchingKeyword;
	protected String mKeywordToSearch;
	
	protected boolean mLockBackgroundLoading;
	
	protected ShowcaseObjectViewImpl mImpl;

	protected MainStore mMainStore;
	protected ShowcasePurchasesHelper  mPurchasesHelper;

	protected ShowcaseToolbarView mToolbarView;
	protected ShowcaseEmptyView mEmptyView;
	protected ShowcaseSearchIntroView mSearchIntroView;

    @Override
    public boolean needsBackgroundLoading()
    {
    	// Background loading is needed while the flag is set and not locked, or while the view
    	// scrolls.
    	if (mBackgroundLoading && !mLockBackgroundLoading)
    		return true;
    	if (mImpl.isScrolling())
    		return true;
    	return super.needsBackgroundLoading();
    }

    //pragma mark - BKGridView.DataSource
    
    public Class getClassForCellAtIndex(int index)
    {
    	// Every index uses the same cell class.
    	return ShowcaseViewCell.class;
    }
    
    public Size getSizeForCellAtIndex(int index)
    {
    	return mImpl.getSizeForCellAtIndex(index);
    }

    public Drawable getBackgroundColorForCellAtIndex(int index)
    {
    	if ( mCellBackgroundColors!=null && mCellBackgroundColors.size()>0 )
    	{
    		// Backgrounds repeat in a cycle. With 3 drawables, cell 4 gets drawable 1. The size
    		// check above keeps the modulo from dividing by zero.
    		int idx = index % mCellBackgroundColors.size();
    		return mCellBackgroundColors.get(idx);
    	}

    	return null;
    }


	//pragma mark - Template Variables
    
	@Override
	public HashMap<String,String> getTemplateVariables()
	{
		HashMap<String,String> variables = super.getTemplateVariables();
		// Super may return null, so callers always get a map.
		if ( variables==null ) variables = new HashMap<String,String>();

		// These keys are written after super's, so they replace any same-named values from super.
		if ( mSubcatalog!=null )
			variables.put("SUBCATALOG", mSubcatalog);
		if ( mCategory!=null )
			variables.put("CATEGORY", mCategory.getIdentifier());
		if ( mKeywordToSearch!=null )
			variables.put("KEYWORD", mKeywordToSearch);
		// CELL_COUNT is always present, even when it is 0.
		variables.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));

		return variables;
	}

	@Override
	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
	{
		HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		// Nothing is added here; this only guarantees a non-null map.
		if ( variables==null ) variables = new HashMap<String,String>();
		return variables;
	}

	//pragma mark - Environment
    
    public HashMap<String,String> getEnvironment()
    {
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
        	// While sorting is on, mSortRule must be non-null. The sort key is optional, but the
        	// order is always written.
        	if ( mSortRule.sortKey!=null )
        		environment.put("SORT_KEY", mSortRule.sortKey);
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
    	// CELL_COUNT is always present, even when it is 0.
    	environment.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));
    	return environment;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
    {
    	HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
    	// Nothing is added here; this only guarantees a non-null map.
    	if ( environment==null ) environment = new HashMap<String,String>();
    	return environment;
    }
    
	
	//pragma mark - Prev/Next Page
    
    protected void moveToPrevPage()
    {
    	int currentPage = mImpl.getCurrentPage();
    	// On the first page this does nothing.
    	if ( currentPage>0 )
    		mImpl.moveToPageAtIndex(currentPage-1, true);
    }

    protected void moveToNextPage()
    {
    	int pageCount = mImpl.getNumberOfPages();
    	int currentPage = mImpl.getCurrentPage();
    	// On the last page this does nothing. With 0 pages, pageCount-1 is -1, so it never moves.
    	if ( currentPage<pageCount-1 )
    		mImpl.moveToPageAtIndex(currentPage+1, true);
    }



	//pragma mark -
    
    public void performAction(String action, PapyrusActionParams params)
    {
    	// The action must be non-null. Names not handled here go to super.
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
        	String keyword = params.valueForProperty("keyword");
        	String validFormat = params.valueForProperty("valid-format", null);
        	// The keyword is checked only when "valid-format" is given. An invalid keyword shows
        	// the message, or an empty one, and leaves search mode unchanged.
        	if ( validFormat!=null && !BKString.matchesStringWithPattern(keyword, validFormat) )
        	{
            	String messageWhenInvalid = params.valueForProperty("message-when-invalid", null);
            	if ( messageWhenInvalid==null ) messageWhenInvalid = "";
            	alertMessage(messageWhenInvalid);
        	}
        	else
        	{
        		// Search mode is turned on even when no keyword is given; a search runs only with
        		// a keyword.
        		setSearchMode(true);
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
			String layout = params.valueForProperty("layout");
			// "layout" wins over "mode" whichever of the two action names was used.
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
        	String identifier = params.valueForProperty("display-unit");
        	if ( identifier!=null )
        	{
        		int index = getIndexOfCellForIdentifier(identifier);
        		// 2147483646 marks an identifier that was not found
        		if ( index!=2147483646 )
        		{
        			selectCellAtIndex(index);
        			updateStatus();
        		}
        	}
        	else
        	{
            	// "number" is 1-based and 0 means it was not given, so number 1 selects index 0.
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
        	String identifier = params.valueForProperty("display-unit");
        	if ( identifier!=null )
        	{
        		int index = getIndexOfCellForIdentifier(identifier);
        		if ( index!=2147483646 )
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
            		// With neither an identifier nor a number, every selected cell is removed.
            		removeSelectedCells();
                	updateStatus();
            	}
            }
        }
        else if ( action.equals("focus") )
        {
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
            		// With neither an identifier nor a number, the view only scrolls to the cell
            		// already focused, and the status is not updated.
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
        	// The product key defaults to "product". The callback joins the product identifiers
        	// into "products" (e.g. "a,b") and fires the same action with those params.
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
        	String identifier = params.valueForProperty("display-unit");
        	// Without a display unit, the current item is opened. Nothing fires when there is no
        	// current item.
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
           			mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
           				@Override
		                public void run(Object result)
                        {
           					StoreItem item = (StoreItem)result;
           					// This runs after the store query returns. The action fires only when
           					// a next item exists; the prev branch below works the same way.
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
    			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
    			MyBooksItem item = displayUnit!=null ? getItemForDisplayUnit(displayUnit) : null;
    			// A group opens through its last item.
    			if ( item instanceof MyBooksGroup )
       				item = ((MyBooksGroup)item).getLastItem();
    			if ( item!=null )
    			{
    				params.setValueForProperty("item", item.getIdentifier());
    				// Items of type "preview" fire a "preview" action instead of this one.
    				if ( item.getType().equals("preview") )
    					didFireAction("preview", params);
    				else
    					didFireAction(action, params);
    			}
        	}
        }
        else if ( action.equals("discard-book") )
        {
        	IndexSet indexes = getIndexesForActionWithParams(params);
        	// With nothing to act on, only the alert is shown. No action or script is scheduled.
        	if ( indexes.size()==0 )
        	{
				String msg = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
				alertMessage(msg);
        	}
        	else
        	{
            	// Prompting is the default. In this branch the action and script are only
            	// scheduled, and nothing here runs them.
            	boolean promptsUser = params.boolValueForProperty("prompts", true);
            	if ( promptsUser )
            	{
                	promptToDiscardBooksAtIndexes(indexes);
                	scheduleActionWhenDoneWithParams(params);
                	scheduleScriptWhenDoneWithParams(params);
            	}
            	else
            	{
                	// Order matters: discard the items, clear the selection that pointed at them,
                	// then refresh the view once.
                	ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                	discardBookForItemsInBookcase(items);
                	deselectAllCells();
                	updateCatalogView();
                	scheduleActionWhenDoneWithParams(params);
                	// Each scheduled step is run at once with a null result: the action first,
                	// then the script.
                	performActionWhenDoneWithResult(null);
                	scheduleScriptWhenDoneWithParams(params);
                	performActionWhenDoneWithResult(null);
            	}
        	}
        }
        else if ( action.equals("download") )
        {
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
            	performActionWhenDoneWithResult(null);
        	}
        }
        else
            super.performAction(action, params);
    }

    public void performActionWhenLoaded()
    {
    	// With no display units, the "@empty" property variants take over. When a variant is not
    	// set, the normal handling in super runs instead.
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
    			// A failing form check ends the script step here, without falling back to super.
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
    	// Back presses go to the header, footer, toolbar, empty view, search intro, then the
    	// visible cells, in that order. The first view that handles one stops the chain. The
    	// instanceof checks also skip absent views.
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
    		// The cast relies on every cell being a ShowcaseViewCell, as getClassForCellAtIndex
    		// declares.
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
		// The lists are only cleared here; sortDisplayUnits fills whichever one applies.
		mDisplayUnits = null;
		mSortedArray = null;
    }
    
    protected void sortDisplayUnits()
    {
        // Units are loaded straight from the catalog when the showcase comes from a file, the
        // catalog has no database, or a category is shown in random order. When mFilename is null
        // and the catalog uses a database, mSortRule must be non-null here.
        if ( mFilename!=null || !mCatalog.usesDatabase() || ( mCategory!=null && mSortRule.sortOrder==StoreCatalog.ShowcaseSortOrder.RANDOM ) )
        {
            int numberOfDisplayUnits = getNumberOfDisplayUnitsInCatalog();
            
			if ( mMaxCellCount>0 )
                numberOfDisplayUnits = Math.min(mMaxCellCount+mFirstCell, numberOfDisplayUnits);
            
            Range range = new Range(0, numberOfDisplayUnits);
            
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCatalog(range);
            
            // The loaded units are copied into a new list that this view owns.
            mDisplayUnits = new ArrayList<DisplayUnit>(BKArrayList.safeArray(displayUnits));
        }
        else if ( mCategory==null && mSortRule.sortOrder==StoreCatalog.ShowcaseSortOrder.RANDOM )
        {
            int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCatalog();
            
            // randomly sort array
            
            ArrayList<Integer> arrayToSort = new ArrayList<Integer>(numberOfDisplayUnits);
           
            for(int i=0; i<numberOfDisplayUnits; i++)
            	arrayToSort.add(i);
            
            mSortedArray = new ArrayList<Integer>(BKArrayList.getArrayBySortingRandomly(arrayToSort));
        }
    }
}
