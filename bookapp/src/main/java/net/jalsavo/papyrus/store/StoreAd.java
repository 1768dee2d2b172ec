/*
 * Wraps one store ad: an identifier and title, plus a data map from which type, vendor and product
 * are read as strings through BKHashMap. updateWithAd refreshes an existing ad in place from
 * another one.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreAd {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreAd(String identifier, String title, HashMap<String,Object> dataDict) {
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

    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    public String getVendor() {
        return BKHashMap.getStringForKey(mDataDict, "vendor");
    }

    public String getProduct() {
        return BKHashMap.getStringForKey(mDataDict, "product");
    }

    /**
     * Reads the same "product" key as getProduct, so it is true exactly when getProduct returns
     * non-null.
     */
    public boolean hasReward() {
        return (BKHashMap.getStringForKey(mDataDict, "product") != null);
    }

    /**
     * The identifier is kept. The map taken from ad is the same object ad holds, so later changes
     * to it show in both ads.
     */
    public void updateWithAd(StoreAd ad) {
        mTitle = ad.getTitle();
        mDataDict = ad.getDataDict();
    }

}
