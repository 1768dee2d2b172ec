/*
 * File request for one app's icon, fetched by GET from "apps/<identifier>/icon". It also carries
 * the catalog it was made for.
 */
package net.jalsavo.papyrus.store;

public class StoreAppIconRequest extends StoreFileRequest {

    private String mIdentifier;
    private StoreCatalog mCatalog;

    public StoreAppIconRequest(String identifier, StoreCatalog catalog) {
        mIdentifier = identifier;
        mCatalog = catalog;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    /**
     * Overridden with an empty body, so a filename given here is not recorded by this class.
     */
    @Override
    public void setFilename(String filename) {
    }

    @Override
    public String getPathForURL() {
        return String.format("apps/%s/icon", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
