package net.jalsavo.papyrus.store;

/**
 * How showcase and collection entries are ordered: a sort key (a column name with hyphens, or
 * "column;expression") and an order. Both are unset (null) until assigned.
 */
public class CatalogSortRule
{
    public String sortKey;
    public StoreCatalog.ShowcaseSortOrder sortOrder;

    public CatalogSortRule() {
    }
}
