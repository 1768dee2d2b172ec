/*
 * Describes a GET request for one points entry: the identifier goes into the URL path as
 * points/<identifier>, and the handler is only stored and handed back through its getter.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StorePointsDataRequest extends StoreDataRequest {
	private String mIdentifier;
	private RunBlock mHandler;

	public StorePointsDataRequest(String identifier, RunBlock handler) {
		mIdentifier = identifier;
		mHandler = handler;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public String getPathForURL() {
		return String.format("points/%s", mIdentifier);
	}
	
	public String getHttpMethod() {
		return "GET";
	}
}
