// Stand-in for the in-app billing sample helper's Purchase (com.android.vending.billing):
// one purchase, read from the store's purchase JSON. Only a test makes one (see IabHelper).
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType, mOriginalJson, mSignature;
    private final String mSku, mDeveloperPayload;
    private final long mPurchaseTime;
    private final int mPurchaseState;

    /**
     * Unlike the billing sample's Purchase, this stub reads no order id, package name or purchase
     * token from the JSON.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
