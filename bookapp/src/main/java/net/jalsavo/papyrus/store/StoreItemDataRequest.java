/*
 * Describes a GET for one item's data at "items/<identifier>", keeping a handler for the code that
 * runs it; the identifier travels only in the path, not in the request values.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemDataRequest extends StoreDataRequest {

	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreItemDataRequest(String identifier, RunBlock handler) {
		mIdentifier = identifier;
		mHandler = handler;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	@Override
	public String getPathForURL() {
		return String.format("items/%s", mIdentifier);
	}
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}
}
