/*
 * Asks for several memberships by POST to "memberships", sending the identifier list under the
 * same key; the handler is only stored for whoever runs the request.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreMembershipListRequest extends StoreDataRequest {

	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;
	
	public StoreMembershipListRequest(ArrayList<String> identifiers, RunBlock handler) {
		mIdentifiers = identifiers;
		mHandler = handler;
		
		setValueForKey("memberships", identifiers);
	}
	
	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public String getPathForURL() {
		return "memberships";
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
