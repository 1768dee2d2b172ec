/*
 * Describes a POST request for a cover image whose path is "covers/" followed by the identifier,
 * e.g. "covers/abc"; the catalog is kept for the caller.
 */
package net.jalsavo.papyrus.store;

public class StoreCoverImageRequest extends StoreFileRequest {
	private String mIdentifier;
	private StoreCatalog mCatalog;

	public StoreCoverImageRequest(String identifier, StoreCatalog catalog) {
		mIdentifier = identifier;
		mCatalog = catalog;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public StoreCatalog getCatalog() {
		return mCatalog;
	}
	
	@Override
	public String getPathForURL() {
		return String.format("covers/%s", mIdentifier);
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
