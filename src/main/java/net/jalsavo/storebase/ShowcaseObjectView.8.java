package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Feeds both a tile view and a grid view from one data set. Units come from the first source that
 * is set: the explicit mDisplayUnits list, then catalog positions listed in mSortedArray, then the
 * catalog queried directly by name, category and membership.
 */
public class ShowcaseObjectView extends StoreObjectView
    implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    /**
     * Holds one slot per position, with null meaning not loaded yet. It must already be sized to
     * the current count, because get and set throw for an index past its end.
     */
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * Null means no results have arrived. While mSearchMode is on, null is treated as still
     * waiting, not as an empty result.
     */
    protected ArrayList<DisplayUnit> mSearchResults;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private String mName;
    protected boolean mUsesCollection;
    private String mMembership;
    private CatalogSortRule mSortRule;
    private boolean mSortable;
    /**
     * Maps each displayed position to a catalog position. While it is set, catalog lookups skip
     * the sort rule because this array already fixes the order.
     */
    protected ArrayList<Integer> mSortedArray;
    private boolean mClearWhenSearch;
    private boolean mSearchMode;

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    /**
     * True only between entering search mode and receiving a result list, including an empty one.
     */
    protected boolean isWaitingToSearch() {
        return mSearchMode && mSearchResults == null;
    }

    protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        String value = valueForProperty(property, null);
        // A missing property gives NOORDER instead of passing null to sortOrderForValue.
        return value != null ? sortOrderForValue(value) : StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    protected DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }

    /**
     * Entries are keyed by identifier, so a later unit with the same identifier replaces the
     * earlier one here. The catalog registration happens outside the lock.
     */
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
     * Every entry is released from the catalog before the local map is cleared. Clearing first
     * would leave nothing to iterate, and the catalog would keep those units.
     */
    protected void discardCachedDisplayUnits() {
        for (DisplayUnit displayUnit : mDisplayUnitCache.values()) {
            mCatalog.uncacheDisplayUnit(displayUnit);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.clear();
        }
    }

    protected int getNumberOfDisplayUnitsForImpl() {
        return mSearchMode ? getNumberOfSearchResults() : mCachedDisplayUnits.size();
    }

    /**
     * Returns a transient placeholder when background loading is needed. The placeholder is never
     * stored, so the slot stays null and a later call can fill it. A null from the catalog is not
     * stored either, so the next call asks again.
     */
    protected DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        DisplayUnit displayUnit;
        if (mSearchMode) {
            displayUnit = getSearchResultAtIndex(index);
        } else {
            // Assumes index is below mCachedDisplayUnits.size(); see the field note.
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
     * Skips mCachedDisplayUnits and background loading, so a cell always gets a freshly looked-up
     * unit, never the transient placeholder.
     */
    protected DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }

    protected int getNumberOfDisplayUnits() {
        // Uses the same source priority as getDisplayUnitAtIndex, so count and lookup must change
        // together. With mSortedArray set, the count is the array length, not the catalog total.
        return (mDisplayUnits != null ? mDisplayUnits.size() : (mSortedArray != null ? mSortedArray.size() : getNumberOfDisplayUnitsInCatalog()));
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // With mSortedArray = [4, 0, 2], index 1 reads catalog position 0, and index 0 reads
        // catalog position 4.
        return (mDisplayUnits != null ? mDisplayUnits.get(index) : (mSortedArray != null ? getDisplayUnitAtIndexInCatalog(mSortedArray.get(index)) : getDisplayUnitAtIndexInCatalog(index)));
    }

    /**
     * Only an explicit mDisplayUnits list is sliced locally. Every other case goes to the catalog
     * with the same range.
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

    protected int getNumberOfSearchResults() {
        // Before results arrive, mClearWhenSearch shows an empty list. Otherwise the full
        // unsearched list stays visible as the interim result.
        return (mSearchResults != null ? mSearchResults.size() : (mClearWhenSearch ? 0 : getNumberOfDisplayUnits()));
    }

    protected DisplayUnit getSearchResultAtIndex(int index) {
        DisplayUnit displayUnit;
        if (mSearchResults != null) {
            displayUnit = mSearchResults.get(index);
        } else {
            // Until results arrive, search positions are the same as normal positions, so the unit
            // is stored in the normal cache at the same index. This needs mCachedDisplayUnits
            // sized to getNumberOfDisplayUnits().
            displayUnit = getDisplayUnitAtIndex(index);
            if (displayUnit != null) {
                mCachedDisplayUnits.set(index, displayUnit);
            }
        }
        return displayUnit;
    }

    protected int getNumberOfDisplayUnitsInCatalog() {
        // Chooses one of eight catalog queries. Category narrows by its identifier,
        // mUsesCollection picks collections over showcases, and a non-null mMembership adds a
        // membership filter. No sort rule is passed, since order does not change a count.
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

    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
        // The sort rule goes to the catalog only when sortable and mSortedArray is null. When
        // mSortedArray is set, callers pass a catalog position taken from it, so the catalog must
        // be read in its unsorted order for that position to match.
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
     * Follows the same sort-rule choice and eight-way selection as getDisplayUnitAtIndexInCatalog,
     * so a range and single lookups at the same positions agree.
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
     * Same eight-way selection as getNumberOfDisplayUnitsInCatalog, limited to the given series
     * identifiers. A count needs no sort rule.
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
     * Takes the rule from getSortRule() instead of the field directly. Otherwise it follows the
     * same conditions as getDisplayUnitAtIndexInCatalog: sorted only when sortable and
     * mSortedArray is null.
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
     * Range form of getDisplayUnitAtIndexForSeriesList, with the same sort condition so both
     * return positions in one order.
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

}
