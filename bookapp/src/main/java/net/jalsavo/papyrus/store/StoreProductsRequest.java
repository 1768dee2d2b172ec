/*
 * Tracks one batch of store products while per-store identifier lists are still outstanding. Each
 * store's list is registered with setIdentifiersForStore and dropped with
 * removeIdentifierForStore, and hasRemainingStores reports whether any store is left.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreProductsRequest {
	private HashMap<String, StoreProduct> mProducts;
	private HashMap<String, ArrayList<String>> mStores;

	public StoreProductsRequest(HashMap<String, StoreProduct> products) {
		mProducts = products;
		mStores = new HashMap<String, ArrayList<String>>();
	}
	
	public HashMap<String, StoreProduct> getProducts() {
		return mProducts;
	}
	
	public void setIdentifiersForStore(ArrayList<String> identifiers, String store) {
		// Registering the same store again replaces its earlier list.
		mStores.put(store, identifiers);
	}
	
	public void removeIdentifierForStore(String store) {
		mStores.remove(store);
	}
	
	public boolean hasRemainingStores() {
		return (mStores.size() > 0);
	}
	
	public boolean containsIdentifierForStore(String identifier, String store) {
		// An unknown store gives false, not an error.
		ArrayList<String> identifiers = mStores.get(store);
		if (identifiers == null)
			return false;
		
		if (identifiers != null && identifiers.contains(identifier))
			return true;
		
		return false;
	}
}
