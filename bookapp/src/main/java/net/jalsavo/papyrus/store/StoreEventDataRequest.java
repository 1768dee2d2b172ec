/*
 * Describes a GET request for one event's data, at the URL path "events/<identifier>", with a
 * handler kept for whoever runs the request.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreEventDataRequest extends StoreDataRequest {

	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreEventDataRequest(String identifier, RunBlock handler) {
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
		// No request values are set, so the identifier travels only in the path.
		return String.format("events/%s", mIdentifier);
	}
	
	public String getHttpMethod() {
		return "GET";
	}
}
