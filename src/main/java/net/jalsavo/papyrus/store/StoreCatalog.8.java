package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Serves display units for named collections. A few lookups first try the in-memory categorized
 * collections. Everything else, and any cache miss, goes to mCatalogDAO, and only when
 * mUsesDatabase is set. When neither source has an answer, lookups return null and counts return
 * 0.
 */
public class StoreCatalog implements StoreCatalogExport
{
    protected CatalogDAO mCatalogDAO;
    /**
     * Gates every DAO call. When false, only mCategorizedCollections can answer, and the
     * membership, categories and series variants always return null or 0.
     */
    private boolean mUsesDatabase;
    /**
     * Keyed by collection name. Each value is a map from category to an ArrayList of item
     * dictionaries, as the casts below require. A value of any other shape throws
     * ClassCastException.
     */
    protected HashMap<String,Object> mCategorizedCollections;
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category,
            CatalogSortRule sortRule)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	// sortRule is dereferenced before the collection is checked, so it must be non-null
        	// whenever the collection name is cached.
        	Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        	
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
        	if (collection != null && collection.size() > 0) {
        		// Sorts the cached list in place, so the stored order changes for every later
        		// reader. The unsorted range lookup then sees whatever order the last sorted call
        		// left.
        		Collections.sort(collection, comparator);
        	}
        	
        	// Only the upper bound is checked, so index must be non-negative. An index at or past
        	// the end falls through to the DAO instead of returning null.
        	if (collection != null && index < collection.size()) {
        		HashMap<String,Object> dataDict = collection.get(index);
        		String identifier = BKHashMap.getStringForKey(dataDict, "id");
        		// Units built from the cache carry the type "collection" and keep the item
        		// dictionary as their data. The identifier comes from the item's "id" key.
        		DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
        		appendAuxiliaryForDisplayUnit(displayUnit);
        		return displayUnit;
        	}
        }
        
    	// Reached when the collection name or category is not cached, or the index is past the
    	// cached list. The DAO is then asked for the same position.
    	if (mUsesDatabase && mCatalogDAO != null) {
            // Every DAO access in this class that locks does so on mCatalogDAO itself. This
            // serializes those calls across threads, and appendAuxiliaryForDisplayUnit runs inside
            // the lock too.
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule
            		(index, collectionName, category, sortRule);

            	if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
            	}
            }
    	}
    	
    	return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, String category)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
            // A location at or past the end is not answered from the cache and falls through to
            // the DAO. A cached empty list behaves the same way.
            if (collection != null && range.location < collection.size()) {
            	ArrayList<DisplayUnit> displayUnits;
                displayUnits = new ArrayList<DisplayUnit>();
                
                // End index, exclusive, clamped to the list size. Example: location 10, length 20,
                // size 25 gives count 25, so items 10 to 24 (15 units) are returned. location plus
                // length is added before the int cast.
                int count = Math.min((int)(range.location + range.length), collection.size());
                
                // When length is 0 the loop does not run and an empty list is returned.
                for (int i = (int)range.location; i < count; i++) {
                	HashMap<String,Object> dataDict = collection.get(i);
                	String identifier = BKHashMap.getStringForKey(dataDict, "id");
                	DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }
        
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(
                        range, collectionName, category);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName,
            String category, CatalogSortRule sortRule)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	// As in the single-index lookup, sortRule must be non-null once the collection name is
        	// cached.
        	Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        	
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
        	if (collection != null && collection.size() > 0) {
        		// Sorts before the range is sliced, so the range applies to sorted positions. The
        		// cached list keeps this new order afterwards.
        		Collections.sort(collection, comparator);
        	}
        	
            if (collection != null && range.location < collection.size()) {
            	ArrayList<DisplayUnit> displayUnits;
                displayUnits = new ArrayList<DisplayUnit>();
                
                // Same clamping as the unsorted range. Example: location 5, length 10, size 8
                // gives count 8, so items 5 to 7.
                int count = Math.min((int)(range.location + range.length), collection.size());
                
                for (int i = (int)range.location; i < count; i++) {
                	HashMap<String,Object> dataDict = collection.get(i);
                	String identifier = BKHashMap.getStringForKey(dataDict, "id");
                	DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }
        
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                // The DAO is given the caller's range, collection name, category and sort rule
                // unchanged.
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Membership-filtered lookups exist only in the DAO; the cached collections are never
     * consulted for them.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category, membership);
                
                // A negative count from the DAO is treated as unavailable and reported as 0.
                if (count >= 0) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    /**
     * DAO only. Returns null when the database is off or the DAO has no unit at that index.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category, membership);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category,
    		        String membership, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index,
                	    collectionName, category, membership, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
        return null;
    }
    
    /**
     * DAO only. Returns null, not an empty list, when the DAO returns null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, 
            String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category, membership);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName,
            String category, String membership, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, membership, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Counts across several categories come only from the DAO. This call is made without locking
     * mCatalogDAO.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
            
            // 2147483646 marks a count the DAO could not provide
            if (count != 2147483646) {
                // Any other value is returned as is, including negative ones.
                return count;
            }
        }
    	
    	return 0;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            // Called without locking mCatalogDAO. The unit is returned as the DAO gives it,
            // without appendAuxiliaryForDisplayUnit.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categories);
            
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName,
            ArrayList<String> categories, CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            // Same as the unsorted variant: no lock, and no auxiliary data appended.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(
            	    index, collectionName, categories, sortRule);
            
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        
        return null;
    }
    
    /**
     * DAO only. Each returned unit gets its auxiliary data appended before the list is handed
     * back.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range, String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(
                        range, collectionName, categories);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range, String collectionName,
            ArrayList<String> categories, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categories, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Series-identifier lookups exist only in the DAO.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
                
                // Uses the same 2147483646 marker as the categories count. For example, a DAO
                // result of 2147483646 yields 0, while -1 is returned unchanged.
                if (count != 2147483646) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, seriesIdentifiers);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers,
    		CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index,
                	    collectionName, seriesIdentifiers, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName,
            ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(
                        range, collectionName, seriesIdentifiers);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName,
    		        ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, seriesIdentifiers, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Like the series count above, but also filtered by membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, membership, seriesIdentifiers);
                
                // Same marker rule: 2147483646 becomes 0, and every other value passes through.
                if (count != 2147483646) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    /**
     * DAO only. Returns null when the database is off or no unit exists at that index.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName,
    		String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, membership, seriesIdentifiers);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membership,
    		ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, membership, seriesIdentifiers, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
        return null;
    }
    
    /**
     * DAO only. A null list from the DAO is returned as null, not as an empty list.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, 
            String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, membership, seriesIdentifiers);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, String membership, 
    		ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, membership, seriesIdentifiers, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
}
