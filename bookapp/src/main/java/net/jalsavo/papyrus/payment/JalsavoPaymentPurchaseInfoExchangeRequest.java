/*
 * Builds a POST to purchases carrying a product identifier. When a PurchaseInfo is given, its
 * store name and receipt are also sent, nested under purchase_info in the JSON body.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class JalsavoPaymentPurchaseInfoExchangeRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private String mIdentifier;
    private PurchaseInfo mPurchaseInfo;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentPurchaseInfoExchangeRequest(String productIdentifier, PurchaseInfo purchaseInfo) {
        super();
        mIdentifier = productIdentifier;
        mPurchaseInfo = purchaseInfo;

        // 매개 변수
        setValueForKey("product_id", mIdentifier);
        // With no purchase info the purchase_info key is left out. Otherwise the body looks like
        // {"product_id":id,"purchase_info":{"store":s,"receipt":r}}, plus app_id if set.
        if (purchaseInfo != null) {
            HashMap<String,Object> purchaseDict = new HashMap<>();
            purchaseDict.put("store", purchaseInfo.getStore());
            purchaseDict.put("receipt", purchaseInfo.getReceipt());
            setValueForKey("purchase_info", purchaseDict);
        }
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
