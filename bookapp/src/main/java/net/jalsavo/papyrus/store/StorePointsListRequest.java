/*
 * Describes a POST to the points path that asks for several points entries at once. The identifier
 * list is kept as a field and also stored as the "points" request parameter, and the handler is
 * only held.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StorePointsListRequest extends StoreDataRequest {
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;

	public StorePointsListRequest(ArrayList<String> identifiers, RunBlock handler) {
		mIdentifiers = identifiers;
		mHandler = handler;
		setValueForKey("points", identifiers);
	}
	
	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public String getPathForURL() {
		return "points";
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
