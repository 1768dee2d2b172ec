package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * This class keeps products in memory and forwards display-unit, category and state-param work to
 * mCatalogDAO. Every DAO call is made inside synchronized (mCatalogDAO), so all access through
 * this class is serialized on that one object. When mUsesDatabase is false or there is no DAO,
 * reads return null, false or 0 and writes do nothing.
 */
public class StoreCatalog implements StoreCatalogExport
{
    private boolean mUsesDatabase;
    protected HashMap<String, StoreProduct> mProducts;
    
    protected CatalogDAO mCatalogDAO;
    protected HashMap<String, Object> mDisplayUnitCache;
    
    /**
     * Returns null both when the database is off and when the DAO finds nothing, never an empty
     * placeholder. Each returned unit has already had appendAuxiliaryForDisplayUnit applied.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, itemIdentifiers);
                if (displayUnits != null)
                {
                    // Auxiliary data is appended while the DAO lock is still held, so no other DAO
                    // user of this class runs until every unit is filled in.
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    /**
     * Same as the unsorted range query, except that the ordering is delegated to the DAO through
     * sortRule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, itemIdentifiers, sortRule);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        
        return null;
    }
    
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, membership, itemIdentifiers);
                // 2147483646 marks a count that is not available
                if (numberOfDisplayUnits != 2147483646)
                    return numberOfDisplayUnits;
            }
        }
        // Zero covers three cases: no database, no DAO, or the DAO answering with the
        // unavailable-count marker. Callers cannot tell an empty collection from an unknown count.
        return 0;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, collectionName, categoryName, membership, itemIdentifiers);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, collectionName, categoryName, membership, itemIdentifiers, sortRule);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    /**
     * This overload also narrows the query by membership. Null handling and auxiliary filling are
     * the same as in the overload without membership.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, membership, itemIdentifiers);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);

                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, membership, itemIdentifiers, sortRule);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
            }
        }
        
        // The cache entry is dropped even when the database is off or the DAO is null, so a stale
        // cached unit never outlives a set. displayUnit must be non-null here, because its
        // identifier is read unconditionally.
        mDisplayUnitCache.remove( displayUnit.getIdentifier() );
    }
    
    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    /**
     * Only the DAO row is removed. Unlike setDisplayUnitInCollectionOfName, this leaves
     * mDisplayUnitCache untouched.
     */
    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
    }
    
    /**
     * Removes every unit in the collection through the DAO. It does nothing without a database.
     */
    public void removeDisplayUnitsInCollectionOfName(String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
            }
        }
    }
    
    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
            }
        }
    }
    
    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                // Returning from inside the synchronized block releases the lock on the way out.
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
            }
        }
        return false;
    }
    
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
    }
    
    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
    }
    
    /**
     * Null means there is no database or DAO. Callers should not read null as an empty category
     * list.
     */
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
            }
        }
        return null;
    }
    
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
        return false;
    }
    
    /**
     * Categories are added unit by unit, and each unit takes the DAO lock separately, so the whole
     * operation is not atomic.
     */
    public void addCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        // Range(0, count) asks for every unit in the collection. The count and the fetch are two
        // separate calls, so the collection can change between them.
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }
    
    public void removeCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }
    
    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        
        // Only the first display unit is checked
        for (DisplayUnit displayUnit : displayUnits)
        {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
        
        // Reached when the collection has no display units, for example when the count came back
        // as zero.
        return false;
    }
    
    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        // The count is taken from the showcase of this name and category, and the fetch from the
        // collection of this name and category. The range length therefore follows the showcase
        // count.
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }

    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }

    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        // Only the first display unit is checked
        for (DisplayUnit displayUnit : displayUnits)
        {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
        return false;
    }
    
    /**
     * State params are kept only through the DAO. Without a database they are dropped, and
     * getStateParamsForIdentifier returns null.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.setStateParamsForIdentifier(params, identifier);
            }
        }
    }
    
    public void resetStateParamsForIdentifier(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.resetStateParamsForIdentifier(identifier);
            }
        }
    }
    
    /**
     * Clears state params for all identifiers at once, under a single lock.
     */
    public void resetAllStateParams()
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.resetAllStateParams();
            }
        }
    }
    
    public HashMap<String, Object> getStateParamsForIdentifier(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.getStateParamsForIdentifier(identifier);
            }
        }
        return null;
    }

    public boolean hasDisplayUnitForIdentifier(String identifier)
    {
        // Kinds are checked in the order collections, showcases, panes, banners. Evaluation stops
        // at the first kind that reports the identifier.
        return this.hasDisplayUnitForIdentifierInCollections(identifier) ||
               this.hasDisplayUnitForIdentifierInShowcases(identifier) ||
               this.hasDisplayUnitForIdentifierInPanes(identifier) ||
               this.hasDisplayUnitForIdentifierInBanners(identifier);
    }
    
    /**
     * Categories go only to the first kind that holds the identifier, in the order collections,
     * showcases, panes, banners. A unit present in several kinds is changed only in the first.
     */
    public void addCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }
    
    /**
     * Removal follows the same first-match order as addCategoriesForIdentifier, so it undoes an
     * add made through that method. It touches no later kinds.
     */
    public void removeCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * The answer comes from the first kind that holds the identifier, even if it is false there.
     * It is false when no kind holds the identifier.
     */
    public boolean hasCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInPanesForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        return false;
    }
    
    public void setProduct(StoreProduct product)
    {
        // An existing product is merged in place rather than replaced, so any caller already
        // holding that StoreProduct instance sees the new values. A first-seen product is stored
        // as the very object passed in.
        StoreProduct storedProduct = mProducts.get(product.getIdentifier());
        if (storedProduct != null)
        {
            storedProduct.updateWithProduct(product);
        }
        else
        {
            mProducts.put(product.getIdentifier(), product);
        }
        
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                // The DAO is given the incoming product, not the merged storedProduct. The
                // in-memory map is updated before this point, whether or not a database is in use.
                mCatalogDAO.setProduct(product);
            }
        }
    }
    
    public StoreProduct getProductForIdentifier(String identifier)
    {
        // This is a cache-first lookup. Only a hit from the DAO is remembered, so an identifier
        // that is absent everywhere goes back to the DAO on every call.
        StoreProduct product = mProducts.get(identifier);
        if ((product == null) && (mUsesDatabase && (mCatalogDAO != null)))
        {
            synchronized (mCatalogDAO)
            {
                product = mCatalogDAO.getProductForIdentifier(identifier);
                // The product is put into mProducts while the DAO lock is still held, so a DAO
                // read and its caching happen as one step relative to other DAO users of this
                // class.
                if (product != null)
                    mProducts.put(identifier, product);
            }
        }
        
        return product;
    }
    
}
