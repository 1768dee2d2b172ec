package net.jalsavo.papyrus.app;

/**
 * How installed packages are ordered: by title, install time or last run, in an order.
 */
public class PackageSortRule
{
    public enum PackageSortType {
        TITLE,
        INSTALL,
        RUNNING;
    }

    public enum PackageSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER;
    }

    public PackageSortType sortType = PackageSortType.TITLE;
    public PackageSortOrder sortOrder = PackageSortOrder.NOORDER;

    public PackageSortRule() {
    }
}
