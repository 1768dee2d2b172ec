package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Every query here has one shape. It gives up when the database is off or the DAO is absent, calls
 * the DAO method of the same name while holding a lock on the DAO, runs
 * appendAuxiliaryForDisplayUnit on what came back, and returns it. Unit lookups answer null and
 * counts answer 0 when nothing is available, so callers cannot tell a disabled catalog from an
 * empty one.
 */
public class StoreCatalog implements StoreCatalogExport {
	
	// +------------------------------------------------------------------------
    // | Instance Variables
    // +------------------------------------------------------------------------
	
	protected CatalogDAO mCatalogDAO;
	
	/**
	 * This gate is checked before every query. While it is false, no DAO call is made, even if
	 * mCatalogDAO is set.
	 */
	private boolean mUsesDatabase;
	
    // +------------------------------------------------------------------------
    // | Query methods
    // +------------------------------------------------------------------------
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range,
    		String showcaseName, String category, String membership, ArrayList<String> identifiers)
    {
    	// Both conditions are checked before locking, because synchronized on a null reference
    	// would throw NullPointerException.
    	if (!mUsesDatabase || mCatalogDAO == null)
    		return null;
    	
    	// Locking on the DAO instance serializes every query made through this class on that DAO.
    	// It also keeps the auxiliary step for each unit inside the same critical section as the
    	// fetch.
    	synchronized (mCatalogDAO) {
    		ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range,
    				showcaseName, category, membership, identifiers);
    		
    		// An empty list skips the loop and is returned as is, so an empty page comes back as
    		// an empty list, not null.
    		if (results != null) {
    			for (DisplayUnit result : results) {
    				// Each unit goes through this step before the list leaves the method. A unit
    				// the DAO returns is never handed out without it.
    				appendAuxiliaryForDisplayUnit(result);
    			}
    			return results;
    		}
    	}
    	
    	// Reached only when the DAO itself answered null.
    	return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range,
    		String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
    	if (!mUsesDatabase || mCatalogDAO == null)
    		return null;
    	
    	synchronized (mCatalogDAO) {
    		ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range,
    				showcaseName, category, membership, identifiers, sortRule);
    		
    		if (results != null) {
    			for (DisplayUnit result : results) {
    				appendAuxiliaryForDisplayUnit(result);
    			}
    			return results;
    		}
    	}
    	
    	return null;
    }
    
	/**
	 * Count to pair with the index and range lookups that take the same arguments. The value
	 * passes through from the DAO with no bound check here.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, identifiers);
			// 2147483646 is the DAO's marker for a count it could not produce
			if (results != 2147483646)
				return results;
		}
		
		// Reached only for the marker value. It is reported as 0, the same answer a disabled
		// catalog gives, so callers never see 2147483646.
		return 0;
	}
	
	/**
	 * The index goes to the DAO unchanged; this method adds no range check of its own.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, showcaseName,
					identifiers);
			
			// A null unit skips the auxiliary step and falls through to the null return below.
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName,
			ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,
					showcaseName, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * The Range is forwarded unchanged; this class does no paging arithmetic of its own.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcaseName,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,
					showcaseName, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range,
			String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
					range, showcaseName, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	/**
	 * Same as the count above, with membership passed through to the DAO as well.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, String membership,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, membership,
					identifiers);
			// Same marker handling as the other counts: 2147483646 falls through and becomes 0.
			if (results != 2147483646)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, showcaseName,
					membership, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName,
			String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,
					showcaseName, membership, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcaseName,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,
					showcaseName, membership, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range,
			String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
					range, showcaseName, membership, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName,
					category, identifiers);
			// Same marker handling: 2147483646 falls through and becomes 0.
			if (results != 2147483646)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName,
			String category, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,
					showcaseName, category, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index,
			String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					index, showcaseName, category, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range,
			String showcaseName, String category, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
					range, showcaseName, category, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	/**
	 * Here the showcase name parameter is called showcase. It is forwarded in the same position as
	 * showcaseName in the other methods.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range,
			String showcase, String category, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					range, showcase, category, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName,
					category, membership, identifiers);
			// Same marker handling: 2147483646 falls through and becomes 0.
			if (results != 2147483646)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName,
			String category, String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,
					showcaseName, category, membership, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index,
			String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					index, showcaseName, category, membership, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range,
			String showcaseName, String category, String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
					range, showcaseName, category, membership, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	/**
	 * As in the other WithSortRule variants, sortRule is only forwarded. Ordering comes from the
	 * DAO, and the auxiliary step does not reorder the list.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range,
			String showcase, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					range, showcase, category, membership, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

}
