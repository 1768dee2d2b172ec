/*
 * Wraps one store app: an identifier, a title and a data map whose "master" and "private" entries
 * are read as flags. updateWithApp takes the title and map from another app and keeps the
 * identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreApp {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreApp(String identifier, String title, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    /**
     * Only the exact string "yes" counts; a missing key, "YES" or "true" all give false.
     */
    public boolean isMaster() {
        String value = BKHashMap.getStringForKey(mDataDict, "master");
        return (value != null && value.equals("yes"));
    }

    public boolean isPrivate() {
        String value = BKHashMap.getStringForKey(mDataDict, "private");
        return (value != null && value.equals("yes"));
    }

    public void updateWithApp(StoreApp app) {
        mTitle = app.getTitle();
        mDataDict = app.getDataDict();
    }

}
