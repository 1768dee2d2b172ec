package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

/**
 * Shows catalog display units in pages described by a Range. Data comes from the main store or
 * from the view's own URL, bundled file or script. It acts as data source and delegate for both
 * tile and grid views.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    // Specified properties
    private StoreCatalog mCatalog;
    private String mName;
    protected String mKeywordToSearch;
    protected boolean mSeriesMode;
    protected HistoryList mHistoryList;
    private String mDataPath;
    private DisplayUnit mCategory;
    private CatalogSortRule mSortRule;
    private String mDataKey;
    private String mFilename;
    private Uri mDataURL;
    protected boolean mUsesCollection;
    private boolean mDecodesHtml;
    private boolean mAutofocus;
    private String mDataScript;
    private boolean mSortable;

    // State properties
    protected MainStore mMainStore;
    protected RunBlock mLoadingHandler;
    protected ArrayList<Boolean> mSelectedArray;
    protected boolean mLoadingCells;
    protected boolean mFocusingInitially;
    protected boolean mReloadingData;

    // Child views
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    // Cached data
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected DisplayUnit mDisplayUnitForSubviews;

    // Page control properties
    protected BKPageControl mPageControl;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    protected boolean mInnerPageControl;
    protected float mPageControlHeight;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;

    /**
     * Receives cell events from a showcase view.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);

        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);

        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    /**
     * Supplies cells and the auxiliary views for a given display unit.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    protected void layoutPageControl() {
        Size pageDotSize;
        // A zero dot size means "not specified", so the size of the active dot image is used.
        if (!mPageDotSize.equals(new Size(0, 0))) {
            pageDotSize = mPageDotSize;
        }
        else {
            pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
        }
        // Spacing is counted only between dots, so 5 dots of width 10 with spacing 6 give 5*10 +
        // 6*4 = 74. The max() keeps zero pages at width 0 instead of negative spacing.
        float width = (pageDotSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0));
        float height = mPageControlHeight;
        // A page control height of 0 means the band is one dot tall before the margins are added.
        if (height == 0) {
            height = pageDotSize.height;
        }
        height += (mPageControlMargin.top + mPageControlMargin.bottom);
        float x = (getBounds().width - width) / 2;
        // By default the dots are centred in a band of the given height just below the view. For a
        // band of 30 and dots of 10, y = bounds height + 10.
        float y = getBounds().height + (height - pageDotSize.height) / 2;
        float key_width = width;
        float key_height = pageDotSize.height;
        if (mInnerPageControl) {
            y -= height;
        }
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            // For top gravity the band sits above the view. The dot's top is -height + (height -
            // dot)/2, which is -(dot + height)/2.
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
        // The computed position is relative to this view, so the frame origin is added to place
        // the page control in the parent's coordinates.
        x += getFrame().x;
        y += getFrame().y;
        // The frame is only as tall as one dot. The band height and the top and bottom margins
        // only decide where that dot row is centred.
        mPageControl.setFrame(new Rect(x, y, key_width, key_height));
    }

    protected void reloadSubviews() {
        // Header and footer are reloaded only when they are ShowcaseBaseView instances. The other
        // subviews may be absent.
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
        // Remembered after all subviews are updated.
        mDisplayUnitForSubviews = anUnit;
    }

    /**
     * An existing unit on the view has the new unit's data prepended in place. Otherwise the view
     * adopts the given unit. The view is told it disappears and reappears around the change, and
     * it keeps its own catalog.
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
     * Returns null when the view has no objects. It returns an empty list when none has a view and
     * the owner "self".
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
     * Uses the view's own source when a data URL, bundled file or script is set. Otherwise it asks
     * the main store. For the own source, the catalog is updated on the background thread and the
     * handler is then run on the main thread with null, even when no data came back.
     */
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {

        String identifier = null;
        if (mCategory != null) {
            identifier = mCategory.getIdentifier();
        }

        if (mDataURL != null || mFilename != null || mDataScript != null) {

            // The category id is copied into a final local so the anonymous classes can capture
            // it.
            final String s = identifier;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    loadDataWithHandler(range, mSortRule, new RunBlock() {
                        public void run(final Object theData) {
                            ArrayList<Object> dataArray = (ArrayList<Object>) theData;
                            if (dataArray != null) {
                                updateWithData(dataArray, s, range);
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

    protected void didUpdateDisplayUnits(final Range range) {

        // Sorting happens only when the first page arrives, not for appended pages.
        if (range.location == 0 && mSortable) {
            sortDisplayUnits();
        }

        if (mReloadingData) {
            if (!destroyed()) {
                resetMoreCells();
            }
        }

        // The loading flag is cleared before loadMoreCells is called.
        mLoadingCells = false;

        if (!destroyed()) {
            loadMoreCells();
            if (range.location == 0 && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        // The loading handler is dropped even when the view is destroyed, so it runs at most once
        // per load.
        mLoadingHandler = null;
    }

    protected void searchDisplayUnitsForRange(final Range range, final RunBlock handler) {

        String identifier = null;
        if (mCategory != null) {
            identifier = mCategory.getIdentifier();
        }

        // A bundled file is not searchable, so only a data URL or script selects the view's own
        // source here.
        if (mDataURL != null || mDataScript != null) {
            final String s = identifier;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    searchDataWithHandler(mKeywordToSearch, range, mSortRule, new RunBlock() {
                        public void run(final Object theData) {
                            ArrayList<Object> dataArray = (ArrayList<Object>) theData;
                            if (dataArray != null) {
                                updateWithData(dataArray, s, range);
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
     * On a reload the search results, cached units and selection flags are cleared together. Each
     * batch adds one null selection entry per unit, so the selection list grows in step with the
     * cached units.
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
     * Runs on a background thread from updateDisplayUnitsForRange. On the URL path the JSON is
     * fetched synchronously and the handler always runs, with null when the result is neither an
     * array nor an object holding an array under mDataPath. On the script path the handler runs
     * only when the script calls the callback, so nothing is reported if the view is destroyed or
     * the script is not found.
     */
    protected void loadDataWithHandler(final Range range, final CatalogSortRule sortRule, final RunBlock handler) {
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
                // The script call is queued on the context rather than run here, so it executes on
                // the context's own operation queue.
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
            if (theData instanceof ArrayList) {
                dataArray = (ArrayList<Object>) theData;
            }
            if (theData instanceof HashMap && mDataPath != null) {
                dataArray = BKHashMap.getArrayForKey((HashMap)theData, mDataPath);
            }
            handler.run(dataArray);
        }
    }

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

    protected void updateWithData(ArrayList<Object> dataArray, String category, Range range) {
        // Ids are assigned before HTML decoding, which copies every key into new dictionaries, so
        // the decoded copies carry the ids too.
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

    protected void updateShowcaseOfName(String name, ArrayList<Object> dataArray, String category, Range range, StoreCatalog catalog) {
        if (category != null) {
            // A range starting at 0 is a first page, so the stored showcase is reset before the
            // data is added. Later pages append.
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

    protected void updateDataOfNameWithHandler(String name, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    protected void searchDataOfNameWithHandler(String name, String keyword, String category, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.searchShowcaseOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
    }

    /**
     * Generated ids continue after the cells already loaded. With name "list" and 20 cells they
     * are "list:21", "list:22" and so on. Entries that already have an "id" keep it and do not
     * advance the counter. A value under mDataKey replaces the generated id, but the counter still
     * advances. Every entry must be a HashMap<String, Object>, or the cast throws.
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
     * Returns new dictionaries and leaves the input untouched. Every value is read as a string
     * before decoding.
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

    protected Uri getDataURLForKeyword(String keyword, Range range, CatalogSortRule sortRule) {
        String aQueryString = getQueryStringAtRange(range, keyword, sortRule);
        char aSeparator;
        // An existing query on the data URL is extended with '&'. Otherwise the query starts with
        // '?'. mDataURL must be set here.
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
     * The result looks like "location=40&length=20", then optional keyword, sortkey and sortorder
     * pairs. Only the keyword is URL-encoded. The sort order is left out when valueForSortOrder
     * gives null.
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
     * Builds a fixed positional list: keyword, location, length, sort key, sort order, then the
     * callback added by the caller. Absent values are filled with an empty JSValue so later
     * arguments keep their positions. The sort order is passed as valueForSortOrder returns it.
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

    protected DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit anUnit = null;
        // Only series mode with a history list yields a unit. Otherwise the result is null.
        if (mSeriesMode && mHistoryList != null) {
            anUnit = getDisplayUnitForSeries(mHistoryList);
        }
        return anUnit;
    }

    //----------------------------------------------------------------------------------------------
    // Indices and Identifiers
    //----------------------------------------------------------------------------------------------
    protected DisplayUnit getDisplayUnitForFocusedCell() {
        DisplayUnit anUnit = null;
        // The focused cell is the one whose identifier is the most recent history item.
        if (mHistoryList != null && mHistoryList.getRecentItem() != null) {
            anUnit = getDisplayUnitForIdentifier(mHistoryList.getRecentItem());
        }
        return anUnit;
    }

    protected String getIdentifierForCurrentItem() {
        String anIdentifier = null;
        // Outside series mode the result is always null.
        if (mSeriesMode) {
            if (mHistoryList != null) {
                anIdentifier = mHistoryList.getRecentItem();
            }
        }
        return anIdentifier;
    }
}
