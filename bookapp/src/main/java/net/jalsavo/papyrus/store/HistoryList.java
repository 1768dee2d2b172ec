/*
 * Records when each item was last recorded in one named history, plus the most recently recorded
 * item. Both are saved to "<identifier>.xml" under a base directory. The constructor creates that
 * directory if needed and loads any saved data. Changes stay in memory until synchronize queues a
 * write through the shared asynchronous writer.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;

@SuppressWarnings({"unchecked", "unused"})
public class HistoryList
{
    private String mIdentifier;
    private String mBasePath;
    private String mRecentItem;

    // Maps each item identifier to the time it was last recorded; recording an item again replaces
    // its date.
    protected HashMap<String,Date> mItems;

    public HistoryList(String identifier, String basePath)
    {
        mIdentifier = identifier;
        mBasePath = basePath;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mItems = new HashMap<>();

        loadData();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public ArrayList<String> getItems()
    {
        ArrayList<String> items = new ArrayList<>();
        // Returns a new list on each call, in HashMap order, which is unspecified; the list is not
        // sorted by date.
        items.addAll(mItems.keySet());
        return items;
    }

    public String getRecentItem()
    {
        return mRecentItem;
    }

    public void synchronize()
    {
        saveData();
    }

    public void discard()
    {
        String dataPath = getPathForDataFile();
        if (BKFileManager.fileExistsAtPath(dataPath)) {
            BKFileManager.removeItemAtPath(dataPath);
        }

        mItems.clear();
        mRecentItem = null;
    }

    public void recordItem(String identifier)
    {
        mItems.put(identifier, new Date());
        mRecentItem = identifier;
    }

    public void removeItem(String identifier)
    {
        mItems.remove(identifier);
        // Clearing the recent marker stops isRecentItem from reporting an item that is no longer
        // listed.
        if (mRecentItem != null && mRecentItem.equals(identifier)) {
            mRecentItem = null;
        }
    }

    public Date getDateForItem(String identifier)
    {
        return mItems.get(identifier);
    }

    public boolean isRecentItem(String identifier)
    {
        return (mRecentItem != null) && mRecentItem.equals(identifier);
    }

    public boolean containsItem(String identifier)
    {
        return mItems.containsKey(identifier);
    }

    // Private APIs

    private void loadData()
    {
        String path = getPathForDataFile();
        HashMap<String,Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);

        if (!dataDict.isEmpty())
        {
            HashMap<String,Date> items = BKHashMap.getDictionaryForKey(dataDict, "items");
            // A missing "items" entry leaves the current map unchanged; "recent" is still read
            // below.
            if (items != null)
            {
                mItems.clear();
                mItems.putAll(items);
            }

            mRecentItem = BKHashMap.getStringForKey(dataDict, "recent");
        }
    }

    private void saveData()
    {
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("items", mItems);
        // Omitted when null, so no "recent" key is written in that case.
        if (mRecentItem != null) {
            dataDict.put("recent", mRecentItem);
        }

        String path = getPathForDataFile();
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, dataDict);
    }

    private String getPathForDataFile()
    {
        // Example: identifier "new" gives the file new.xml inside mBasePath.
        String filename = String.format("%s.xml", mIdentifier);
        return BKString.getStringByAppendingPathComponent(mBasePath, filename);
    }
}
