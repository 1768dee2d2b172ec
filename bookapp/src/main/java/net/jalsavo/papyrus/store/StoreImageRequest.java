/*
 * Requests a catalog image by name with a POST to "images/<name>", sending the catalog's name and
 * an orientation string built from the landscape flag.
 */
package net.jalsavo.papyrus.store;

public class StoreImageRequest extends StoreFileRequest {

	private StoreCatalog mCatalog;
	private String mName;
	
	public StoreImageRequest(StoreCatalog catalog, String name, boolean landscape, boolean twoSided) {
		mCatalog = catalog;
		mName = name;

		// Sets the inherited mFakeAppID from the catalog's app ID before the request values are
		// added.
		mFakeAppID = catalog.getAppID();
		setValueForKey("catalog_id", mCatalog.getName());
		setValueForKey("orientation", landscape ? "landscape" : "portrait");
	}
	
	public StoreCatalog getCatalog() {
		return mCatalog;
	}
	
	public String getName() {
		return mName;
	}

	public String getPathForURL() {
		return String.format("images/%s", mName);
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
