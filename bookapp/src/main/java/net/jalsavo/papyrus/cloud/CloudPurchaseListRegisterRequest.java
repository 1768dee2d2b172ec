/*
 * PUTs a user's whole purchase list to <user id>/purchases as a purchases array. Each map key
 * becomes one entry holding product_id and a nested purchase_info of receipt, type, store and
 * optional timestamps.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class CloudPurchaseListRegisterRequest extends CloudDataRequest {
    private HashMap<String, PurchaseInfo> mPurchaseList;

    public CloudPurchaseListRegisterRequest(HashMap<String, PurchaseInfo> purchaseList) {
        // The copy keeps later changes to the caller's map out of getPurchaseList; the
        // PurchaseInfo values themselves are shared.
        mPurchaseList = new HashMap<String, PurchaseInfo>(purchaseList);
        ArrayList<Object> purchases = new ArrayList<Object>();
        // Array order follows the map's iteration order, which is unspecified.
        for (String identifier : mPurchaseList.keySet()) {
            PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);
            HashMap<String, Object> purchaseDict = new HashMap<String, Object>();
            HashMap<String, Object> purchaseInfoDict = new HashMap<String, Object>();
            purchaseInfoDict.put("receipt", purchaseInfo.getReceipt());
            purchaseInfoDict.put("type", purchaseInfo.getType());
            purchaseInfoDict.put("store", purchaseInfo.getStore());
            // Dates are sent as getTime() divided by 1000 with integer division, so 12345 becomes
            // 12; a null date leaves its key out.
            if (purchaseInfo.getPurchaseDate() != null) {
                purchaseInfoDict.put("created_at", purchaseInfo.getPurchaseDate().getTime() / 1000);
            }
            if (purchaseInfo.getExpiredDate() != null) {
                purchaseInfoDict.put("expired_at", purchaseInfo.getExpiredDate().getTime() / 1000);
            }
            purchaseDict.put("product_id", identifier);
            purchaseDict.put("purchase_info", purchaseInfoDict);
            purchases.add(purchaseDict);
        }
        setValueForKey("purchases", purchases);
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }//getPurchaseList

    public String getPathForURL() {
        return String.format("%s/purchases", getUserID());
    }//getPathForURL

    public String getHttpMethod() {
        return "PUT";
    }//getHttpMethod
}
