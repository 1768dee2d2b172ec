/*
 * GET request for a single catalog entry in a given store, addressed as "catalogs/<catalog
 * name>.<store>/<identifier>". It copies the catalog's app ID into the inherited mFakeAppID field
 * and keeps the handler for the response.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDisplayUnitRequest extends StoreDataRequest {
	private String mIdentifier;
	private StoreCatalog mCatalog;
	private String mStore;
	private RunBlock mHandler;
	
	public StoreDisplayUnitRequest(String identifier, StoreCatalog catalog, String store, RunBlock handler) {
		mIdentifier = identifier;
		mCatalog = catalog;
		mStore = store;
		mFakeAppID = catalog.getAppID();
		mHandler = handler;
		// identifier must be non-null; one containing lowercase "p_" is upper-cased whole, e.g.
		// "ab_p_7" becomes "AB_P_7" in the path.
		if (mIdentifier.contains("p_"))
			mIdentifier = mIdentifier.toUpperCase();
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public StoreCatalog getCatalog() {
		return mCatalog;
	}
	
	public String getStore() {
		return mStore;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	@Override
	public String getPathForURL() {
		return String.format("catalogs/%s.%s/%s", mCatalog.getName(), mStore, mIdentifier);
	}
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}
}
