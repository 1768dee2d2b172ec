/*
 * Builds a GET request for one named showcase of a catalog, turning the requested range, an
 * optional category and an optional sort rule into request parameters. The constructor sets every
 * parameter, so the request is complete as soon as it is built.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreShowcaseRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private Range mRange;
    private CatalogSortRule mSortRule;
    private RunBlock mHandler;

    public StoreShowcaseRequest(StoreCatalog catalog, String name, String category, Range range, CatalogSortRule sortRule, RunBlock handler) {
        super();
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mHandler = handler;
        // The range must not be null; its location and length are sent on every request.
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);
        // A null category leaves the key out rather than sending an empty value.
        if (category != null) {
            setValueForKey("category", category);
        }
        if (sortRule != null) {
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);
            // The sort key is sent whenever a rule is given; only sortOrder is dropped when the
            // order maps to no name.
            if (sortOrder != null)
                setValueForKey("sortOrder", sortOrder);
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

    public Range getRange() {
        return mRange;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // The path is showcases/, then the catalog identifier and a fixed tag joined by a dot,
        // then the showcase name, so catalog main and name new give showcases/main.<tag>/new.
        return String.format("showcases/%s.%s/%s", mCatalog.getIdentifier(), "google", mName);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        // Maps the three known orders to their lower-case names; any other value, including null,
        // yields null.
        return sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? "ascending" : sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? "descending" : sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM ? "random" : null;
    }

}
