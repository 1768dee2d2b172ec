/*
 * Builds a GET request for one named collection of a catalog. The constructor copies the range,
 * the optional category and the optional sort rule into request values with setValueForKey. The
 * catalog, name, range and handler are kept for whoever processes the response.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreCollectionRequest extends StoreDataRequest {
	private StoreCatalog mCatalog;
	private String mName;
	private String mCategory;
	private Range mRange;
	private CatalogSortRule mSortRule;
	private RunBlock mHandler;
	
	/**
	 * range must be non-null, since its location and length are read unconditionally; a null type
	 * or sortRule just adds no key.
	 */
	public StoreCollectionRequest(StoreCatalog catalog, String name, String type, Range range, CatalogSortRule sortRule, RunBlock handler) {
		mCatalog = catalog;
		mName = name;
		mCategory = type;
		mRange = range;
		mSortRule = sortRule;
		mHandler = handler;
		
		setValueForKey("location", range.location);
		setValueForKey("length", range.length);
		if (type != null)
			setValueForKey("category", type);
		if (sortRule != null) {
			String sortOrder = valueForSortOrder(sortRule.sortOrder);
			// sortkey is set whenever a sort rule exists, while sortOrder is added only when the
			// order maps to one of the three known strings.
			setValueForKey("sortkey", sortRule.sortKey);
			if (sortOrder != null)
				setValueForKey("sortOrder", sortOrder);
		}
	}
	
	public StoreCatalog getCatalog() {
		return mCatalog;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public Range getRange() {
		return mRange;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	@Override
	public String getPathForURL() {
		// Example: catalog identifier "lib" and name "new" give "collections/lib.google/new".
		return String.format("collections/%s.%s/%s", mCatalog.getIdentifier(), "google", mName);
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}
	
	private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
		// Any other order, including null, yields null, so no sortOrder value is set.
		return (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING)? "ascending" :
			   (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)? "descending" :
			   (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)? "random" :
			   null;
	}
}
