/*
 * Presents a store SkuDetails as a PaymentProduct, reading the title, description and price from
 * it; the price is the store's formatted string, and the points argument is not used.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.SkuDetails;

public class GoogleProduct extends PaymentProduct {
    
    private SkuDetails  mInternal;
    
    public GoogleProduct(String identifier, SkuDetails skuDetails) {
        super(identifier);
        mInternal = skuDetails;
        
    }
    
    public String getTitle() {
        return mInternal.getTitle();
    }
    
    public String getDescription() {
        return mInternal.getDescription();
    }
    
    public String getPriceForPoints(String points) {
        return mInternal.getPrice();
    }

}
