/*
 * Looks up items for a product by POST to "items", the same path as the list request; the product
 * id goes in a nested map under "query", not at the top level.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemQueryRequest extends StoreDataRequest {

	private String mProductIdentifier;
	private RunBlock mHandler;
	
	public StoreItemQueryRequest(String productIdentifier, RunBlock handler) {
		mProductIdentifier = productIdentifier;
		mHandler = handler;
		
		HashMap<String, Object> queryDict = new HashMap<String, Object>();
		queryDict.put("product_id", productIdentifier);
		setValueForKey("query", queryDict);
	}
	
	public String getProductIdentifier() {
		return mProductIdentifier;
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
