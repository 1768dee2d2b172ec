/*
 * Builds a POST request for one catalog in one store, sending the catalog's app ID and, when it
 * has one, its version.
 */
package net.jalsavo.papyrus.store;

public class StoreCatalogFileRequest extends StoreFileRequest {

    private final StoreCatalog mCatalog;
    private final String mStore;

    //======================
    // Initialization
    //======================

    public StoreCatalogFileRequest(StoreCatalog catalog, String store) {
        mCatalog = catalog;
        mStore = store;
        // Sets the inherited field from the catalog before the request is sent.
        mFakeAppID = catalog.getAppID();

        // A catalog without a version sends no "version" value.
        if (catalog.getVersion() != null) {
        	setValueForKey("version", catalog.getVersion());
        }
    }

    //================================================
    // StoreCatalogFileRequest - General Information
    //================================================

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    //=================================
    // StoreFileRequest - Destination
    //=================================

    @Override
    public void setFilename(String filename) {
    }

    /**
     * Example: catalog name "news" and store "main" give "catalogs/news.main".
     */
    @Override
    public String getPathForURL() {
        return String.format("catalogs/%s.%s", mCatalog.getName(), mStore);
    }

    //================================
    // StoreFileRequest - HTTP Method
    //================================

    @Override
    public String getHttpMethod() {
        return "POST";
    }

}
