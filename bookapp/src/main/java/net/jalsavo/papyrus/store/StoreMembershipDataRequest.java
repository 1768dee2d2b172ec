/*
 * Describes a GET for one membership at "memberships/<identifier>", with a handler kept for the
 * runner; the identifier travels only in the path, not in the request values.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreMembershipDataRequest extends StoreDataRequest {

	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreMembershipDataRequest(String identifier, RunBlock handler) {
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
		return String.format("memberships/%s", mIdentifier);
	}
	
	public String getHttpMethod() {
		return "GET";
	}
}
