/*
 * Holds one subscription's identifier, creation and expiry dates, product and number, and answers
 * whether it is still active. The identifier is fixed at construction, and the other fields are
 * filled in later through setters. The nested Bridge copies these values into a JavaScript object
 * so that script code running in a BKScriptContext can read them.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.storebase.StoreViewBaseController;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class SubscriptionInfo {

    private String mIdentifier;
    private Date mCreatedDate;
    private Date mExpiredDate;
    private String mProduct;
    private String mNumber;

    public SubscriptionInfo(String identifier) {
        super();
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * A missing expiry date counts as never expiring. Otherwise the subscription is valid only
     * while the expiry is strictly later than the current time, so an expiry equal to now already
     * reads as invalid.
     */
    public boolean isValid() {
        Date now = new Date();
        return mExpiredDate == null || mExpiredDate.after(now);
    }

    public boolean isEqualToExpiredDate(Date expiredDate) {
        // True when both dates are null or both hold the same instant; one null and one set gives
        // false.
        return ((mExpiredDate == null && expiredDate == null) || (mExpiredDate != null && mExpiredDate.equals(expiredDate)));
    }

    // SubscriptionInfo.Bridge

    public static class Bridge extends JSObject {

        private SubscriptionInfo mSubscriptionInfo;

        public Bridge(BKScriptContext context, SubscriptionInfo subscriptionInfo) throws JSException {
            super(context, StoreViewBaseController.Export.class);
            mSubscriptionInfo = subscriptionInfo;
            // Each property takes the field's value at this moment, and the bridge never reads the
            // SubscriptionInfo again.
            property("id", new JSValue(context, subscriptionInfo.getIdentifier()));
            property("createdDate", JSValueUtils.toValue(context, subscriptionInfo.getCreatedDate()));
            property("expiredDate", JSValueUtils.toValue(context, subscriptionInfo.getExpiredDate()));
            property("product", new JSValue(context, subscriptionInfo.getProduct()));
            property("number", new JSValue(context, subscriptionInfo.getNumber()));
        }

    }

}
