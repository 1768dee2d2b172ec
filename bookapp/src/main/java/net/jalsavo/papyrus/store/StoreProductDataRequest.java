/*
 * Describes a GET for one product at products/<identifier>; the handler is only stored.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductDataRequest extends StoreDataRequest {
	private String mIdentifier;
	private RunBlock mHandler;

	public StoreProductDataRequest(String identifier, RunBlock handler) {
		mIdentifier = identifier;
		mHandler = handler;
		// An identifier containing lowercase "p_" is upper-cased in full, so "ab_p_1" becomes
		// "AB_P_1" in both the path and the getter.
		if (mIdentifier.contains("p_")) {
			mIdentifier = mIdentifier.toUpperCase();
		}
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public String getPathForURL() {
		return String.format("products/%s", mIdentifier);
	}
	
	public String getHttpMethod() {
		return "GET";
	}
}
