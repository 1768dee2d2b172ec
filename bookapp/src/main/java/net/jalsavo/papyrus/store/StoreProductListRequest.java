/*
 * Describes a POST to products that asks for several products at once. The identifier list is kept
 * as a field and also stored as the "products" request parameter, and the handler is only held.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductListRequest extends StoreDataRequest {
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;

	public StoreProductListRequest(ArrayList<String> identifiers, RunBlock handler) {
		mIdentifiers = identifiers;
		mHandler = handler;
		setValueForKey("products", identifiers);
	}
	
	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public String getPathForURL() {
		return "products";
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
