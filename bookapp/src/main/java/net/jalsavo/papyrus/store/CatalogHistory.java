/*
 * Keeps an index of the showcase history lists for a store catalog, saved in a data file as a set
 * of showcase identifiers. Loading fills the map with those identifiers, each mapped to null.
 * getShowcaseHistoryForIdentifier replaces each null with a HistoryList the first time that
 * showcase is requested. synchronize writes the current keys back through the shared asynchronous
 * writer.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;

@SuppressWarnings({"unchecked", "unused"})
public class CatalogHistory
{
    private StoreCatalog mCatalog;
    // Values stay null until first requested, so a known showcase can be a key here and still give
    // null from get.
    private HashMap<String,HistoryList> mShowcases;

    public CatalogHistory(StoreCatalog catalog)
    {
        mCatalog = catalog;
        mShowcases = new HashMap<>();
        loadData();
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

        // Only the index file and this in-memory map are cleared; files kept by the HistoryList
        // objects are left in place.
        mShowcases.clear();
    }

    public HistoryList getShowcaseHistoryForIdentifier(String showcase)
    {
        HistoryList instance = mShowcases.get(showcase);
        if (instance == null)
        {
            String category = "Showcases";
            String basePath = mCatalog.getDataPathWithName(category, "History");
            instance = new HistoryList(showcase, basePath);
            mShowcases.put(showcase, instance);
        }

        return instance;
    }

    // Private APIs

    private void loadData()
    {
        HashMap<String,Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());
        if (!dataDict.isEmpty()) {
            ArrayList<String> showcases = BKHashMap.getSafeArrayForKey(dataDict, "showcases");
            for (String showcase : showcases) {
                // A null placeholder: the HistoryList is built lazily when the showcase is first
                // requested.
                mShowcases.put(showcase, null);
            }
        }
    }

    private void saveData()
    {
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("showcases", mShowcases.keySet());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dataDict);
    }

    private String getPathForDataFile()
    {
        return mCatalog.getDataPathWithName("history.xml", "History");
    }
}
