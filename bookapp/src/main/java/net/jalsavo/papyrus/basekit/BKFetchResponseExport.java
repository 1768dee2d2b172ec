package net.jalsavo.papyrus.basekit;

/**
 * What scripts can call on a fetch response.
 */
public interface BKFetchResponseExport {
    public Object text();

    public Object json();

    public Object error();
}
