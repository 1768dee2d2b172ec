/*
 * Holds a group of child items in a list, which stays sorted when a sort type has been set and is
 * otherwise kept in insertion order. A lazily built list of identifiers and a pointer to the item
 * with the greatest identifier are updated by every add and remove so they stay in step with the
 * list. The counts, the storage size and the dates are all computed over the children on each
 * call.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.store.MainStore;

/**
 * The {@code MyBooksGroup} class is a item that contains multiple sub-items.
 */
public class MyBooksGroup extends MyBooksItem {
    protected ArrayList<MyBooksItem> mItemList = new ArrayList<>();
    /**
     * Built on first request and then kept in step index by index; it is set to null whenever a
     * sort would reorder the list.
     */
    protected ArrayList<String> mItemIdentifiers;
    /**
     * The child whose identifier compares greatest under BKString.compareTo, or null when the
     * group is empty.
     */
    protected MyBooksItem mLastItem;
    private MyBooksSortType mSortType;
    private MyBooksSortOrder mSortOrder;

    public MyBooksGroup(String identifier, MainStore mainStore) {
        super(identifier, null, mainStore);
    }

    public String getType() {
        return "group";
    }

    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<>(mItemList);
    }

    public ArrayList<String> getItemIdentifiers() {
        if (mItemIdentifiers == null) {
            mItemIdentifiers = new ArrayList<>(mItemList.size());
            for (MyBooksItem item : mItemList) mItemIdentifiers.add(item.getIdentifier());
        }

        return new ArrayList<>(mItemIdentifiers);
    }

    public MyBooksItem getLastItem() {
        return mLastItem;
    }

    /**
     * The stored pair is what addItem uses for sorted insertion, so a sort must be set here to
     * keep later additions in order.
     */
    public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        mSortType = sortType;
        mSortOrder = sortOrder;

        sortItemsBySortType(mSortType, mSortOrder);
    }

    /**
     * Sorts with the given pair but does not store it, so later additions still use the pair from
     * setSortType. If no comparator is found, the order is left as it was, but the identifier
     * cache is still dropped.
     */
    public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
        if (comparator != null) Collections.sort(mItemList, comparator);
        mItemIdentifiers = null;
    }

    /**
     * With no comparator the item is appended at the end; otherwise it is inserted at the index
     * the helper finds for the sorted list, and the cached identifiers get the same index so both
     * lists stay aligned.
     */
    public void addItem(MyBooksItem item) {
        int actualIndex = mItemList.size();

        Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(mSortType, mSortOrder);
        if (comparator != null) actualIndex = BKArrayList.getIndexOfObjectForSortedArray(mItemList, item, comparator);

        mItemList.add(actualIndex, item);

        if (mItemIdentifiers != null) mItemIdentifiers.add(actualIndex, item.getIdentifier());

        // Takes the new item when its identifier compares higher, so "b" replaces a last item of
        // "a".
        if (mLastItem == null || BKString.compareTo(mLastItem.getIdentifier(), item.getIdentifier()) < 0) {
            mLastItem = item;
        }
    }

    public void removeItem(MyBooksItem item) {
        // Both removals drop the first equal entry, so duplicates beyond that stay in the lists.
        mItemList.remove(item);

        if (mItemIdentifiers != null) mItemIdentifiers.remove(item.getIdentifier());
        if (mLastItem == item) updateLastItem();
    }

    /**
     * Scans every child for the greatest identifier and leaves null when the list is empty.
     */
    private void updateLastItem() {
        mLastItem = null;
        for (MyBooksItem item : mItemList) {
            if (mLastItem == null || BKString.compareTo(mLastItem.getIdentifier(), item.getIdentifier()) < 0) mLastItem = item;
        }
    }

    public void removeItemAtIndex(int index) {
        MyBooksItem removedItem = mItemList.remove(index);

        if (mItemIdentifiers != null) mItemIdentifiers.remove(index);
        if (mLastItem == removedItem) updateLastItem();
    }

    public void removeAllItems() {
        mItemList.clear();

        if (mItemIdentifiers != null) mItemIdentifiers.clear();
        mLastItem = null;
    }

    public int getNumberOfItems() {
        return mItemList.size();
    }

    public MyBooksItem getItemAtIndex(int index) {
        return mItemList.get(index);
    }

    public int getIndexOfItem(MyBooksItem item) {
        return mItemList.indexOf(item);
    }

    public boolean containsItem(MyBooksItem item) {
        return mItemList.contains(item);
    }

    public MyBooksItem getItemForIdentifier(String identifier) {
        for (MyBooksItem item : mItemList) {
            // Assumes each child has a non-null identifier; returns null when nothing matches.
            if (item.getIdentifier().equals(identifier)) return item;
        }
        return null;
    }

    public int getNumberOfValidBooks() {
        int numberOfValidBooks = 0;

        for (MyBooksItem item : mItemList) {
            if (item.hasValidBook()) numberOfValidBooks++;
        }

        return numberOfValidBooks;
    }

    public boolean hasExpiryItems() {
        for (MyBooksItem item : mItemList) {
            // Counts only items that have an expiry date and have not expired yet.
            if (item.getExpiredDate() != null && item.expired() == false) {
                return true;
            }
        }

        return false;
    }

    public boolean hasUnreadItems() {
        for (MyBooksItem item : mItemList) {
            if (item.isUnread()) return true;
        }

        return false;
    }

    public long getStorageSize() {
        long storageSize = 0;

        for (MyBooksItem item : mItemList) {
            storageSize += item.getStorageSize();
        }

        return storageSize;
    }

    /**
     * Returns the earliest non-null expiry date among the children, for example the 3rd when they
     * have the 5th, none and the 3rd; returns null when no child has one.
     */
    public Date getExpiredDate() {
        Date expiredDate = null;

        for (MyBooksItem item : mItemList) {
            if (item.getExpiredDate() == null) continue;
            if (expiredDate == null || item.getExpiredDate().before(expiredDate)) expiredDate = item.getExpiredDate();
        }

        return expiredDate;
    }

    public Date getDownloadDate() {
        Date downloadDate = null;

        for (MyBooksItem item : mItemList) {
            if (item.getDownloadDate() == null) continue;
            if (downloadDate == null || item.getDownloadDate().before(downloadDate)) downloadDate = item.getDownloadDate();
        }

        return downloadDate;
    }

    public Date getLastReadingDate() {
        Date lastReadingDate = null;

        for (MyBooksItem item : mItemList) {
            if (item.getLastReadingDate() == null) continue;
            if (lastReadingDate == null || item.getLastReadingDate().before(lastReadingDate)) lastReadingDate = item.getLastReadingDate();
        }

        return lastReadingDate;
    }
}
