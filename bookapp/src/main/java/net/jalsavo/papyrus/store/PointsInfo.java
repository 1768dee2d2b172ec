/*
 * Holds a points balance record with an activation flag, a product and a refill date. The nested
 * Bridge exposes its id and remaining amount to a JavaScript context.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.storebase.StoreViewBaseController;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

@SuppressWarnings("unused")
public class PointsInfo
{
    private String mIdentifier;

    private boolean mActivated;
    private long mTotalAmount;
    private long mAmountUsed;

    private String mProduct;
    private Date mRefillDate;

    public PointsInfo(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setTotalAmount(long totalAmount) {
        mTotalAmount = totalAmount;
    }

    public long getTotalAmount() {
        // Reports the remaining balance, not the stored total: a total of 500 with 120 used gives
        // 380, and 600 used gives 0 rather than a negative value.
        return (mTotalAmount > mAmountUsed) ? (mTotalAmount - mAmountUsed) : 0;
    }

    public void setAmountUsed(long amountUsed) {
        mAmountUsed = amountUsed;
    }

    public long getAmountUsed() {
        return mAmountUsed;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setRefillDate(Date refillDate) {
        mRefillDate = refillDate;
    }

    public Date getRefillDate() {
        return mRefillDate;
    }

    static public class Bridge extends JSObject
    {
        private PointsInfo mPointsInfo;

        public Bridge(BKScriptContext context, PointsInfo pointsInfo)
                throws JSException
        {
            super(context, StoreViewBaseController.Export.class);
            mPointsInfo = pointsInfo;

            // Values are copied into the JS object once, at construction; later changes to the
            // PointsInfo are not reflected.
            property("id", new JSValue(context, pointsInfo.getIdentifier()));
            // "totalAmount" here is the remaining balance from getTotalAmount, not the raw stored
            // total.
            property("totalAmount", new JSValue(context, pointsInfo.getTotalAmount()));
        }
    }
}
