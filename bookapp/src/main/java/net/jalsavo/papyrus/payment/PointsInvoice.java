/*
 * Invoice for a points purchase: besides the inherited identifier it holds an amount, a PointsInfo
 * and a map of PurchaseInfo entries by key. setPurchaseInfo replaces any entry stored under the
 * same key, and getPurchaseList returns the map itself, so callers see and can change its
 * contents.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;

public class PointsInvoice extends PaymentInvoice
{
    private long mAmount;
    private PointsInfo mPointsInfo;
    protected HashMap<String, PurchaseInfo> mPurchaseList;

    public PointsInvoice(String identifier, long amount, PointsInfo pointsInfo)
    {
        super(identifier);
        mAmount = amount;
        mPointsInfo = pointsInfo;
        mPurchaseList = new HashMap<String, PurchaseInfo>();
    }

    public long getAmount()
    {
        return mAmount;
    }

    public PointsInfo getPointsInfo()
    {
        return mPointsInfo;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo, String key)
    {
        mPurchaseList.put(key, purchaseInfo);
    }

    public HashMap<String, PurchaseInfo> getPurchaseList()
    {
        return mPurchaseList;
    }

}
