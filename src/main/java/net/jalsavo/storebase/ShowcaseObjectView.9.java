package net.jalsavo.storebase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusUtil;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Lists display units from a store catalog, for a showcase or a collection named mName. It can be
 * narrowed by category and membership, and serves them to a tile or grid implementation as its
 * data source and delegate.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
        BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Callbacks for cell updates, display, selection and long press, on top of the scroll-view
     * delegate.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView view, ShowcaseViewCell cell, DisplayUnit displayUnit);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    }

    /**
     * Supplies the cell for each display unit and the header, footer, toolbar, empty and
     * search-intro views.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
    }

    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * When non-null, catalog lookups skip the sort rule even if the view is sortable.
     */
    protected ArrayList<Integer> mSortedArray;
    /**
     * Chooses collection queries over showcase queries for every catalog lookup.
     */
    protected boolean mUsesCollection;

    /**
     * Its data dict is prepended to the header, footer, toolbar, empty and search-intro units, and
     * it serves as their last fallback.
     */
    protected DisplayUnit mDisplayUnitForSubviews;
    protected ShowcaseObjectViewImpl mImpl;

    private boolean mSortable;
    private StoreCatalog mCatalog;
    private String mName;
    private DisplayUnit mCategory;
    /**
     * Null selects the catalog queries without a membership argument.
     */
    private String mMembership;

    private boolean mSearchMode;
    protected ArrayList<DisplayUnit> mSearchResults;

    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> items)
    {
        int numDisplayUnits;
        // Three independent choices pick one of eight catalog queries: filtered by category or
        // not, collection or showcase, and with or without a membership.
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

    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> items)
    {
        DisplayUnit displayUnit;
        // The catalog applies getSortRule only while the view is sortable and mSortedArray is
        // still null. Once mSortedArray is set, or the view is not sortable, the catalog is
        // queried without a sort rule.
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

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> items)
    {
        ArrayList<DisplayUnit> displayUnits;
        // Uses the same sort-rule condition and the same eight query variants as
        // getDisplayUnitAtIndexForItemList. A range and a single index must resolve against the
        // same ordering.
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
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        return displayUnits;
    }

    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(Range range, String keyword, ArrayList<String> series)
    {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        return displayUnits;
    }

    protected String getItemIdentifierAtIndex(int index)
    {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        // Reads the item key from the unit's data dict for the cell at this index.
        return BKHashMap.getStringForKey(displayUnit.getDataDict(),"item");
    }

    /**
     * Precedence is the unit named by the header-display-unit property, then the current category,
     * then the subview unit. The first two get the subview data dict prepended.
     */
    protected DisplayUnit getHeaderDisplayUnit()
    {
        DisplayUnit displayUnit;
        String headerDisplayUnitId = valueForProperty("header-display-unit", null);
        if (headerDisplayUnitId != null) {
            displayUnit = getDisplayUnitForIdentifier(headerDisplayUnitId);
            if (mDisplayUnitForSubviews != null) {
                // getDisplayUnitForIdentifier never returns null, so the prepend needs no null
                // check here.
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                // This modifies mCategory itself, so the prepended subview data stays on the
                // category for later calls. It also stays for the footer, toolbar, empty and
                // search-intro lookups, which share the same object.
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        }
        else {
            // Null when no property id, no category and no subview unit are set.
            displayUnit = mDisplayUnitForSubviews;
        }
        return displayUnit;
    }

    /**
     * Same precedence and prepending as getHeaderDisplayUnit, keyed by footer-display-unit.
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
     * Same precedence and prepending as getHeaderDisplayUnit, keyed by toolbar-display-unit.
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
     * Same precedence and prepending as getHeaderDisplayUnit, keyed by empty-display-unit.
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
     * Same precedence and prepending as getHeaderDisplayUnit, keyed by search-intro-display-unit.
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

    protected DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalog)
    {
        DisplayUnit displayUnit = mCatalog.getCategoryForIdentifier(identifier);
        String subcategory = mCatalog.getIdentifier();
        // The main catalog is tried first. The subcatalog is consulted only when that lookup fails
        // and a subcatalog name is given.
        if (displayUnit == null && subcatalog != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            subcategory = subcatalog;
        }
        // Never returns null. An unknown id gets a synthesized category flagged has-own-sbml. It
        // belongs to the subcatalog if one was searched, otherwise to the catalog's own
        // identifier.
        if (displayUnit == null) {
            HashMap<String, Object> dict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            displayUnit = new DisplayUnit(identifier, "category", subcategory, dict);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForIdentifier(final String displayUnitId)
    {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitId);
        // Never returns null. An unknown id gets a synthesized showcase unit under mName, flagged
        // has-own-sbml.
        if (displayUnit == null) {
            HashMap<String,Object> dict = new HashMap<String,Object>() {{
                put("id", displayUnitId);
                put("has-own-sbml","yes");
            }};
            displayUnit = new DisplayUnit(displayUnitId, "showcase", mName, dict);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForSeries(HistoryList series)
    {
        HashMap<String,Object> dict = new HashMap<>();
        dict.put("id",series.getIdentifier());
        dict.put("series", series.getIdentifier());
        // recent-item is added only when present, so readers of the dict must handle its absence.
        // id and series both carry the series identifier.
        if (series.getRecentItem() != null) {
            dict.put("recent-item", series.getRecentItem());
        }
        DisplayUnit displayUnit = new DisplayUnit(series.getIdentifier(), "showcase", "series", dict);
        return displayUnit;
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit)
    {
        return BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
    }

    protected int getNumberOfEmptyCellsForActualCount(int count)
    {
        int numEmptyCells = 0;

        // Padding is computed only when the implementation is a tile view. Any other
        // implementation, or a tile view with neither rows nor columns set, yields 0.
        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView) mImpl;
            if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() == 0) {
                // Only rows set: count is padded up to the next multiple of the row count. 3 rows
                // and 7 items give r = 1, so 2 empty cells. An exact multiple, or 0 items, needs
                // none.
                int r = count % tileView.getNumberOfRows();
                if (r > 0) {
                    numEmptyCells = tileView.getNumberOfRows() - r;
                }
            }
            else if (tileView.getNumberOfColumns() > 0 && tileView.getNumberOfRows() == 0) {
                // Only columns set: same padding against the column count. 4 columns and 9 items
                // give r = 1, so 3 empty cells.
                int r = count % tileView.getNumberOfColumns();
                if (r > 0) {
                    numEmptyCells = tileView.getNumberOfColumns() - r;
                }
            }
            else if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() > 0) {
                // Rows and columns both set means paged layout. With 2 rows and 3 columns a page
                // holds 6 cells, so 14 items leave r = 2 and 4 empty cells fill out the last page.
                int cellsPerPage = tileView.getNumberOfRows() * tileView.getNumberOfColumns();
                int r = count % cellsPerPage;
                if (r > 0) {
                    numEmptyCells = cellsPerPage - r;
                }
            }
        }

        return numEmptyCells;
    }

    protected ShowcaseViewCell getCellForIdentifier(String identifier)
    {
        ShowcaseViewCell cell = null;
        // Null entries are skipped. Returns null when no cached unit has this identifier, and
        // identifier must not be null.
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

    protected int getIndexOfCellForIdentifier(String identifier)
    {
        // 2147483646 marks an invalid index
        int index = 2147483646;

        // Search Mode; falls back to the cached display units when nothing matches
        if (mSearchMode && mSearchResults != null) {
            // In search mode a match returns a position in mSearchResults, not in
            // mCachedDisplayUnits. Callers must read the index against whichever list is active.
            for (DisplayUnit displayUnit: mSearchResults) {
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return mSearchResults.indexOf(displayUnit);
                }
            }
        }

        // Null entries in the cache are skipped. If nothing matches, the not-found value is
        // returned unchanged. identifier must not be null.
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

    protected int getIndexOfCell(ShowcaseViewCell cell)
    {
        int index = mImpl.getIndexOfCell(cell);
        // 2147483646 is the same not-found value that getIndexOfCellForIdentifier returns. When
        // the implementation cannot place the cell, the index stored on the cell itself is used
        // instead.
        if (index == 2147483646) {
            index = cell.getIndex();
        }
        return index;
    }

    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper)
    {
        ArrayList<Drawable> bgcolors = new ArrayList<>();
        // Keys are numbered from 1, and the loop stops at the first missing key, so a gap ends the
        // list. Values that yield no drawable are skipped, so the list can be shorter than the
        // number of keys read.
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

    protected Drawable getColorForValue(String value)
    {
        Drawable background = null;
        // A value starting with # is parsed as a color. Anything else is looked up as an image
        // name, and null is returned when no image is found.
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

}
