/*
 * GET request for a named banner in a catalog, with the path "banners/<catalog id>/<name>". For
 * example, catalog "main" and name "top" give "banners/main/top".
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreBannerRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private RunBlock mHandler;

    public StoreBannerRequest(StoreCatalog catalog, String name, String category, RunBlock handler) {
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mHandler = handler;

        // A null category sets no "category" value at all, rather than storing null.
        if (category != null) {
            setValueForKey("category", category);
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // Reads the catalog identifier on each call, so a null catalog throws NullPointerException
        // here rather than in the constructor.
        return String.format("banners/%s/%s", mCatalog.getIdentifier(), mName);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
