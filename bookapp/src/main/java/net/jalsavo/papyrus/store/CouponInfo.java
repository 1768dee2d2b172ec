/*
 * Holds one coupon's details: a code, title, product and status fixed at construction, plus three
 * dates that are set separately afterwards.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

public class CouponInfo
{
    private String mCode;
    private String mTitle;
    private String mProduct;
    private String mStatus;

    /**
     * All three dates are null until their setters are called; the constructor does not fill them.
     */
    private Date mCreatedDate;
    private Date mExpiredDate;
    private Date mExchangedDate;

    /**
     * Arguments are stored as given, with no checks; null is accepted for any of them.
     */
    public CouponInfo(String code, String title, String product, String status)
    {
        mCode = code;
        mTitle = title;
        mProduct = product;
        mStatus = status;
    }

    public String getCode() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getStatus() {
        return mStatus;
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

    public void setExchangedDate(Date exchangedDate) {
        mExchangedDate = exchangedDate;
    }

    public Date getExchangedDate() {
        return mExchangedDate;
    }
}
