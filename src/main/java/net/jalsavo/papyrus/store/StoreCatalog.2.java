package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Catalog data held in memory in name-keyed maps, with an optional CatalogDAO consulted when
 * memory has no entry. Map values are cast without checks, so each map must hold the shapes its
 * getters expect. Every DisplayUnit handed out passes through appendAuxiliaryForDisplayUnit,
 * whichever source it came from.
 */
public class StoreCatalog implements StoreCatalogExport {

    protected CatalogDAO mCatalogDAO;
    protected boolean mLocked;

    /**
     * The DAO is used only when this is true and mCatalogDAO is non-null. Otherwise lookups that
     * miss in memory return null or 0.
     */
    private boolean mUsesDatabase;

    protected HashMap<String, Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mAuxiliary;

    /**
     * Empties the list but leaves it registered under its category. A missing showcase or category
     * is ignored.
     */
    public void resetCategorizedShowcaseOfName(String showcaseName, String category) {
        HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
        if (categorizedShowcase != null) {
            ArrayList<Object> showcase = (ArrayList<Object>)categorizedShowcase.get(category);
            if (showcase != null) showcase.clear();
        }
    }

    /**
     * Appends to the existing list rather than replacing it, so a reset is needed first to avoid
     * duplicates. Missing levels are created, and a null showcaseData throws.
     */
    public void updateCategorizedShowcaseOfNameWithData(String showcaseName,
                                                        String category,
                                                        ArrayList<Object> showcaseData) {
        HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
        if (categorizedShowcase == null) {
            categorizedShowcase = new HashMap<String, Object>();
            mCategorizedShowcases.put(showcaseName, categorizedShowcase);
        }
        ArrayList<Object> showcase = (ArrayList<Object>)categorizedShowcase.get(category);
        if (showcase == null) {
            showcase = new ArrayList<Object>();
            categorizedShowcase.put(category, showcase);
        }
        showcase.addAll(showcaseData);
    }

    /**
     * Clears in place and keeps the emptied containers registered. The categorized side loses all
     * of its categories, not just one.
     */
    public void resetCollectionOfName(String collectionName) {
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection != null) collection.clear();
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) categorizedCollection.clear();
    }

    /**
     * Appends to the named collection, creating it if absent. Repeated calls without a reset
     * accumulate entries.
     */
    public void updateCollectionOfNameWithData(String collectionName,
                                               ArrayList<Object> collectionData) {
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection == null) {
            collection = new ArrayList<Object>();
            mCollections.put(collectionName, collection);
        }
        collection.addAll(collectionData);
    }

    /**
     * Builds the per-category index of a collection from the "categories" array of each display
     * unit's data. A unit that lists no categories is filed nowhere.
     */
    public void updateCategoryForCollectionOfName(String collectionName) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection == null) {
            categorizedCollection = new HashMap<String, Object>();
            mCategorizedCollections.put(collectionName, categorizedCollection);
        }
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        for (int index = 0; index < numberOfDisplayUnits; index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            Iterator<String> iterator = categories.iterator();
            while (iterator.hasNext()) {
                String identifier = iterator.next();
                ArrayList<Object> collection = (ArrayList<Object>)
                        categorizedCollection.get(identifier);
                if (collection == null) {
                    collection = new ArrayList<Object>();
                    categorizedCollection.put(identifier, collection);
                }
                // The same dataDict object is added to every category it lists, so all those lists
                // share one map. Removing "categories" below is therefore seen through each of
                // them.
                collection.add(dataDict);
            }
            // The "categories" key is stripped after the dict has been filed. Existing category
            // lists are appended to, not cleared, so resetCollectionOfName must run first to avoid
            // filing a dict twice.
            dataDict.remove("categories");
        }
    }

    /**
     * Clears only one category's list and keeps it registered. Other categories are untouched.
     */
    public void resetCategorizedCollectionOfName(String collectionName, String category) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<Object> collection = (ArrayList<Object>) categorizedCollection.get(category);
            if (collection != null) collection.clear();
        }
    }

    /**
     * Creates the per-collection map and the category list as needed, then appends collectionData.
     */
    public void updateCategorizedCollectionOfNameWithData(String collectionName,
                                                          String category,
                                                          ArrayList<Object> collectionData) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection == null) {
            categorizedCollection = new HashMap<String, Object>();
            mCategorizedCollections.put(collectionName, categorizedCollection);
        }
        ArrayList<Object> collection = (ArrayList<Object>)categorizedCollection.get(category);
        if (collection == null) {
            collection = new ArrayList<Object>();
            categorizedCollection.put(category, collection);
        }
        collection.addAll(collectionData);
    }

    public void resetPurchasesForType(String purchasesType) {
        HashMap<String, Object> purchases = (HashMap<String, Object>)mPurchases.get(purchasesType);
        if (purchases != null) purchases.clear();
    }

    /**
     * Unlike collections and showcases, an unknown type is not created. Data for a type with no
     * existing map is dropped.
     */
    public void updatePurchasesForTypeWithData(String purchasesType,
                                               HashMap<String, Object> purchasesDict) {
        HashMap<String, Object> purchases = (HashMap<String, Object>)mPurchases.get(purchasesType);
        if (purchases != null) purchases.putAll(purchasesDict);
    }

    public void resetPromosForType(String promosType) {
        HashMap<String, Object> promos = (HashMap<String, Object>)mPromos.get(promosType);
        if (promos != null) promos.clear();
    }

    /**
     * Entries are merged only into a map that already exists for promosType. Keys already present
     * are overwritten by promosDict.
     */
    public void updatePromosForTypeWithData(String promosType,
                                            HashMap<String, Object> promosDict) {
        HashMap<String, Object> promos = (HashMap<String, Object>)mPromos.get(promosType);
        if (promos != null) promos.putAll(promosDict);
    }

    public void resetReadingsForType(String readingsType) {
        HashMap<String, Object> readings = (HashMap<String, Object>)mPurchases.get(readingsType);
        if (readings != null) readings.clear();
    }

    public void updateReadingsForTypeWithData(String readingsType,
                                              HashMap<String, Object> readingsDict) {
        HashMap<String, Object> readings = (HashMap<String, Object>)mPurchases.get(readingsType);
        if (readings != null) readings.putAll(readingsDict);
    }

    public void resetAuxiliaryForType(String auxiliaryType) {
        HashMap<String, Object> auxiliary = (HashMap<String, Object>)mAuxiliary.get(auxiliaryType);
        if (auxiliary != null) auxiliary.clear();
    }

    /**
     * Merges only into an existing map for auxiliaryType. Otherwise the call does nothing.
     */
    public void updateAuxiliaryForTypeWithData(String auxiliaryType,
                                               HashMap<String, Object> auxiliaryDict) {
        HashMap<String, Object> auxiliary = (HashMap<String, Object>)mAuxiliary.get(auxiliaryType);
        if (auxiliary != null) auxiliary.putAll(auxiliaryDict);
    }

    //-------------------------------------------------------------------------

    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    public boolean isLocked() {
        return mLocked;
    }

    //-------------------------------------------------------------------------

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        // The database is consulted only when no subviews are held in memory at all. Results
        // follow HashMap key order, which is not stable.
        if (mSubviews.size() > 0) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            Iterator<String> iterator = mSubviews.keySet().iterator();
            while (iterator.hasNext()) {
                String identifier = iterator.next();
                HashMap<String, Object> dataDict = (HashMap<String, Object>)mSubviews.get(identifier);
                DisplayUnit DisplayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(DisplayUnit);
                displayUnits.add(DisplayUnit);
            }
            return displayUnits;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            // Every DAO call is made while holding the DAO's monitor, so calls from different
            // threads through this catalog do not overlap. Auxiliary data is appended inside the
            // same block.
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public String getSubViewForType(String type) {
        // When several subviews share a type, the first one met in HashMap iteration order wins.
        // Only if none matches in memory is the database asked.
        Iterator<String> iterator = mSubviews.keySet().iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubviews, identifier);
            String subviewType = BKHashMap.getStringForKey(dataDict, "type");
            if ((subviewType != null) && subviewType.equals(type))
                return identifier;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getSubViewForType(type);
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubviews, identifier);
        if (dataDict != null) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubView(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForSubcatalog(String identifier) {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubcatalogs, identifier);
        if (dataDict != null) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubcatalog(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public int getNumberOfCategories() {
        // The parameterless category methods all address the subcatalog keyed "__DEFAULT__".
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    public DisplayUnit getCategoryAtIndex(int index) {
        return getCategoryAtIndexInSubcatalog(index, "__DEFAULT__");
    }

    public DisplayUnit getCategoryForIdentifier(String identifier) {
        return getCategoryForIdentifierInSubcatalog(identifier, "__DEFAULT__");
    }

    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if (categories != null) return categories.size();
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfCategories = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalog);
                // Only non-negative DAO counts are trusted. A negative result falls through and
                // the method reports 0.
                if (numberOfCategories >= 0) {
                    return numberOfCategories;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if ((categories != null) && (index < categories.size())) {
            HashMap<String, Object> dataDict = categories.get(index);
            // The identifier comes from the dict's "id" entry and may be null if that entry is
            // absent.
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier,"category", subcatalog, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if (categories != null) {
            Iterator<HashMap<String, Object>> iterator = categories.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> dataDict = iterator.next();
                String categoryId = BKHashMap.getStringForKey(dataDict, "id");
                // identifier must be non-null. A category dict without an "id" never matches.
                if (identifier.equals(categoryId)) {
                    DisplayUnit displayUnit = new DisplayUnit(identifier,"category", subcatalog, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public String getSubcatalogContainsCategory(DisplayUnit category) {
        Iterator<String> iterator = mCategories.keySet().iterator();
        while (iterator.hasNext()) {
            String subcatalogId = iterator.next();
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalogId);
            // Every value in mCategories must be a non-null list, or this loop throws. The first
            // subcatalog found in key order is returned.
            Iterator<HashMap<String, Object>> iter = categories.iterator();
            while (iter.hasNext()) {
                HashMap<String, Object> dataDict = iter.next();
                String categoryId = BKHashMap.getStringForKey(dataDict, "id");
                // category must be non-null and have a non-null identifier.
                if (category.getIdentifier().equals(categoryId))
                    return subcatalogId;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getSubcatalogContainsCategory(category);
            }
        }
        return null;
    }

    /**
     * A list present in memory, even an empty one, decides the count, and the database is not
     * asked.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if (panes != null) return panes.size();
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(panesName);
                // A DAO count of exactly 2147483646 is not passed on and the method falls through
                // to 0. Any other value, including a negative one, is returned as is. This differs
                // from the categories count, which accepts only values >= 0.
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        // An index beyond the in-memory list falls back to the database rather than returning null
        // at once. A negative index is not screened here and reaches ArrayList.get.
        if ((panes != null) && (index < panes.size())) {
            HashMap<String, Object> dataDict = panes.get(index);
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier,"panes", panesName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, panesName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        // A range that starts past the in-memory list does not yield an empty result. It falls
        // through to the database, or to null.
        if ((panes != null) && (range.location < panes.size())) {
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            // The end is clamped to the list size. For example, with 10 panes, location 8 and
            // length 5 the result holds indices 8 and 9. The sum is computed before the int cast.
            int end = Math.min((int)(range.location + range.length), panes.size());
            int start = (int)range.location;
            for (int index = start; index < end; index++) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>)panes.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                result.add(displayUnit);
            }
            return result;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, panesName);
                if (displayUnits != null)  {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list on every call. Its DisplayUnits wrap the stored dicts directly.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if (panes != null) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            Iterator<HashMap<String, Object>> iterator = panes.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> dataDict = iterator.next();
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfName(panesName);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = (DisplayUnit)iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        // A missing panes name or a missing category both fall through to the database.
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if (panes != null) return panes.size();
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(panesName, category);
                // Same rule as the uncategorized count: only a DAO result of 2147483646 is
                // replaced by 0, and negative counts pass through.
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index,
                                                                     String panesName,
                                                                     String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if ((panes != null) && (index < panes.size())) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>)panes.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, panesName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range,
                                                                                 String panesName,
                                                                                 String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            // Same clamping as the uncategorized range lookup. A start at or past the list size
            // goes to the database instead of returning an empty list.
            if ((panes != null) && (range.location < panes.size())) {
                ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
                int end = Math.min((int)(range.location + range.length), panes.size());
                int start = (int)range.location;
                for (int index = start; index < end; index++) {
                    HashMap<String, Object> dataDict = (HashMap<String, Object>)panes.get(index);
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    result.add(displayUnit);
                }
                return result;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits =
                        mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, panesName, category);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup order as the other categorized panes methods: memory first, then the DAO, and
     * null when neither has the category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String panesName,
                                                                          String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if (panes != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String, Object>> iterator = panes.iterator();
                while (iterator.hasNext()) {
                    HashMap<String, Object> dataDict = (HashMap<String, Object>)iterator.next();
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier,"panes", panesName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits =
                        mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(panesName, category);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

}
