/*
 * Asks for several items at once by POST to "items", sending the identifier list under "items";
 * StoreItemQueryRequest posts to the same path with a different body.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemListRequest extends StoreDataRequest {

	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;
	
	public StoreItemListRequest(ArrayList<String> identifiers, RunBlock handler) {
		mIdentifiers = identifiers;
		mHandler = handler;
		
		setValueForKey("items", identifiers);
	}
	
	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	@Override
	public String getPathForURL() {
		return "items";
	}
	
	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
