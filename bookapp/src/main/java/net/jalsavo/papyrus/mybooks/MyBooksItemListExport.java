/*
 * Declares the list operations that scripts reach: counting items, fetching one by index, sorting
 * by a sort key, a general key lookup and synchronizing. Each call carries the script's context.
 */
package net.jalsavo.papyrus.mybooks;

import net.jalsavo.papyrus.basekit.BKScriptContext;

/**
 * What MyBooksItemList.Bridge hands on to the list for scripts.
 */
public interface MyBooksItemListExport {
    int scriptNumberOfItems(BKScriptContext context);
    Object scriptItemAtIndex(BKScriptContext context, int index);
    void scriptSortItemsBySortKey(BKScriptContext context, String sortType, boolean ascending);
    Object scriptValueForKey(BKScriptContext context, String key, Object value);
    void scriptSynchronize(BKScriptContext context);
}
