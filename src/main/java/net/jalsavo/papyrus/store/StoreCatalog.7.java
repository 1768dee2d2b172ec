package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Serves display units from two sources. The first is cached data: mCollections maps a name to a
 * list of maps, and mCategorizedCollections maps a name to categories, each holding such a list.
 * The second is the database via mCatalogDAO, used only when mUsesDatabase is set.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mDisplayUnitCache;

    //	MARK: -
    //	MARK: Showcase

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                // Every DAO call in this class runs under the DAO's own monitor, so calls from
                // different threads reach it one at a time.
                synchronized(mCatalogDAO) {
                    mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, showcaseName);
                }
            }
        }

        // The cached entry for this identifier is dropped even when the database is off or the DAO
        // is null, so the cache never keeps the replaced unit.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    // appendAuxiliaryForDisplayUnit runs while the DAO lock is still held.
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                    if (displayUnit != null) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        // Null is returned both when the database is off and when no unit matches.
        return null;
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                }
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitsInShowcaseOfName(showcaseName);
                }
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
                }
            }
        }
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        // False whenever the database is off or no DAO is set, regardless of whether the unit
        // exists elsewhere.
        boolean exists = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    exists = mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                }
            }
        }

        return exists;
    }

    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        boolean exists = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    exists = mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
                }
            }
        }

        return exists;
    }

    //	MARK: -
    //	MARK: Showcase Categories

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        // Null, not an empty list, is returned when the database is off or the DAO is absent.
        ArrayList<String> categories = null;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    categories = mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
                }
            }
        }

        return categories;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean qualifies = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    qualifies = mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }

        return qualifies;
    }

    public void addCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        // The showcase is read in full as a single range from 0 to its current count. Units added
        // between the count and the fetch are not included.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        for (DisplayUnit displayUnit: displayUnits) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        for (DisplayUnit displayUnit: displayUnits) {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        // An empty showcase yields false.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        // Only the first display unit decides the result.
        for (DisplayUnit displayUnit: displayUnits) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        // All units of the category are fetched in one range of length equal to the current count,
        // then updated one by one.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        for (DisplayUnit displayUnit: displayUnits) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        for (DisplayUnit displayUnit: displayUnits) {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        // An empty category within the showcase yields false.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        // Only the first display unit decides the result.
        for (DisplayUnit displayUnit: displayUnits) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    //	MARK: -
    //	MARK: Collection

    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        // A cached collection of this name takes precedence. The database is asked only when no
        // cached entry exists, so a cached empty list returns 0 without consulting it.
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (collection != null) {
            return collection.size();
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                    // The database count is returned only when it differs from
                    // Integer.MAX_VALUE-1. That one value is never passed on, and the method falls
                    // through to 0 instead.
                    if (count != Integer.MAX_VALUE-1) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName) {
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        // An index at or past the cached list's size does not fail here. It falls through to the
        // database, which may hold more units than the cached list.
        if (collection != null && index < collection.size()) {
            HashMap<String, Object> data = collection.get(index);
            String identifier = BKHashMap.getStringForKey(data, "id");
            // Units built from cached data are tagged "collection" with this collection's name,
            // and take their identifier from the "id" key of the stored map.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
            this.appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        // The comparator is built before the collection is looked up, so sortRule must be non-null
        // even when only the database path is used.
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (collection != null) {
            // This sorts the cached list in place, so the stored collection keeps the new order.
            // Later calls without a sort rule then index into that sorted order, not the original
            // one.
            if (collection.size() > 0)
                Collections.sort(collection, comparator);
        }

        if (collection != null && index < collection.size()) {
            HashMap<String, Object> data = collection.get(index);
            String identifier = BKHashMap.getStringForKey(data, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
            this.appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName) {
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        // A range that starts at or past the end of the cached list skips it entirely and goes to
        // the database. An empty cached list always falls through, and without a database the
        // result is null, not an empty list.
        if (collection != null && range.location < collection.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // The end is clamped to the list size. For example, location 8 with length 5 on a
            // 10-item list yields indices 8 and 9 only.
            int endIndex = Math.min((int)(range.location+range.length), collection.size());
            for (int index=(int)range.location; index<endIndex; index++) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
                    // A null list from the database falls through to null. A non-null list gets
                    // auxiliary data appended to each unit before it is returned.
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (collection != null) {
            // Sorting in place changes the entry held in mCollections. Plain range reads
            // afterwards see whatever order the last sort rule left.
            if (collection.size() > 0)
                Collections.sort(collection, comparator);
        }

        if (collection != null && range.location < collection.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // Same clamping as the unsorted path: location 8, length 5, size 10 returns two units.
            int endIndex = Math.min((int)(range.location+range.length), collection.size());
            for (int index=(int)range.location; index<endIndex; index++) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    //	MARK: -
    //	MARK: Collection (Membership)

    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String membership) {
        // Membership-filtered reads come only from the database; the cached collections are never
        // consulted. With the database off this is always 0.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, membership);
                    // The same rule as the count without membership applies here:
                    // Integer.MAX_VALUE-1 from the database is turned into 0 rather than returned.
                    if (count != Integer.MAX_VALUE-1) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String membership) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName, membership);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, membership, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName, String membership) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, membership);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, membership, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    //	MARK: -
    //	MARK: Categorized Collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
        // A cached category list, even an empty one, is authoritative. The database count is used
        // only when either level of the lookup is missing.
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)categorizedCollection.get(category);
            if (collection != null) {
                return collection.size();
            }
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
                    // This check differs from the uncategorized counts. Any negative value from
                    // the database is replaced by 0, while Integer.MAX_VALUE-1 would be returned
                    // as is.
                    if (count >= 0) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
        DisplayUnit displayUnit = null;

        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)categorizedCollection.get(category);
            if (collection != null && index < collection.size()) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                // The lookup goes by collection name, then by category. A missing name, a missing
                // category or an out-of-range index falls through to the database.
                displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }
}
