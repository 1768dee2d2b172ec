/*
 * Holds the details of one purchase. Receipt, type and store are fixed when the object is built,
 * while source, dates, transaction id, price and points fields are set afterwards through setters.
 * expired() compares the stored expiry date with the clock at the moment it is called.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

public class PurchaseInfo {

    private String mReceipt;
    private String mType;
    private String mStore;
    private String mSource;
    private Date mPurchaseDate;
    private Date mExpiredDate;
    private String mOtid;
    /**
     * Stays 0.0 until setPrice is called.
     */
    private float mPrice;
    private String mPointsName;
    private boolean mUsesPoints;

    public PurchaseInfo(String receipt, String type,String store, String source) {
        mReceipt = receipt;
        mType = type;
        mStore = store;
        mSource = source;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getType() {
        return mType;
    }

    public String getStore() {
        return mStore;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public void setPurchaseDate(Date purchasedDate) {
        mPurchaseDate = purchasedDate;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setOtid(String otid) {
        mOtid = otid;
    }

    public String getOtid() {
        return mOtid;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPointsName(String pointsName) {
        mPointsName = pointsName;
    }

    public String getPointsName() {
        return mPointsName;
    }

    public void setUsesPoints(boolean usesPoints) {
        mUsesPoints = usesPoints;
    }

    public boolean usesPoints() {
        return mUsesPoints;
    }

    /**
     * A null expiry date counts as not expired. Otherwise the answer changes over time: an expiry
     * of yesterday gives true, and one equal to the current instant gives false because before()
     * is strict.
     */
    public boolean expired() {
        Date today = new Date();
        return (mExpiredDate != null) && (mExpiredDate.before(today));
    }

}
