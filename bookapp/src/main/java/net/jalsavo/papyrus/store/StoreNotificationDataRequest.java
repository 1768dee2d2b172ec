/*
 * Describes a GET for one notification at "notifications/<identifier>", keeping a handler for the
 * runner; the identifier travels only in the path, not in the request values.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreNotificationDataRequest extends StoreDataRequest {

	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreNotificationDataRequest(String identifier, RunBlock handler) {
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
		return String.format("notifications/%s", mIdentifier);
	}
	
	public String getHttpMethod() {
		return "GET";
	}
}
