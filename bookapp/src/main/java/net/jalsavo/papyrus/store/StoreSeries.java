/*
 * Holds a series' identifier and title together with a raw data map, and reads type, author,
 * publisher, publication date and cover name from keys in that map. Type and cover fall back to
 * defaults when their keys are missing. updateWithSeries refreshes the title and map from another
 * instance while keeping this identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.DateUtils;

public class StoreSeries {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreSeries(String identifier, String title, HashMap<String, Object> dataDict) {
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

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public String getType() {
        String type = BKHashMap.getStringForKey(mDataDict, "type");
        // A missing "type" key gives "serial", so callers never get null from this method.
        if (type == null) {
            type = "serial";
        }
        return type;
    }

    public String getAuthor() {
        return BKHashMap.getStringForKey(mDataDict, "author");
    }

    public String getPublisher() {
        return BKHashMap.getStringForKey(mDataDict, "publisher");
    }

    public Date getPublicationDate() {
        Date publicationDate = null;
        String publishedAt = BKHashMap.getStringForKey(mDataDict, "published-at");
        if (publishedAt != null) {
            // The value is parsed with the pattern yyyy-MM-dd; without a "published-at" key the
            // method returns null.
            publicationDate = DateUtils.getDateWithString(publishedAt, "yyyy-MM-dd");
        }
        return publicationDate;
    }

    public String getCover() {
        String cover = BKHashMap.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            // Without a "cover" key the name is built from the identifier, e.g. identifier "abc"
            // gives "abc_cover.jpg".
            cover = String.format("%s_cover.jpg", mIdentifier);
        }
        return cover;
    }

    public void updateWithSeries(StoreSeries series) {
        mTitle = series.getTitle();
        // Takes the other series' map reference as is, so both instances then read the same map;
        // the identifier is left unchanged.
        mDataDict = series.getDataDict();
    }
}
