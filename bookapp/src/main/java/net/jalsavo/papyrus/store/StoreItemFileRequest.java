/*
 * Requests an item's file by POST to "items/<identifier>/download", sending the item id, the given
 * type and, only when the item has one, its download URL.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

public class StoreItemFileRequest extends StoreFileRequest {

	private final StoreItem mItem;
	
	public StoreItemFileRequest(StoreItem item, String type) {
		mItem = item;
		
		setValueForKey("item", item.getIdentifier());
		setValueForKey("item_type", type);

		Uri downloadURL = item.getDownloadURL();
		if (downloadURL != null) {
			setValueForKey("url", downloadURL.toString());
		}
	}

	@Override
	public void setFilename(String filename) {
		// do nothing.
	}
	
	public StoreItem getItem() {
		return mItem;
	}
	
	@Override
	public String getPathForURL() {
		return String.format("items/%s/download", mItem.getIdentifier());
	}
	
	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
