/*
 * Describes one item the user owns, identified by a fixed identifier with optional title, product
 * and dates. Equality and hashing use only the identifier, so instances work as map keys and list
 * members by identity of content. expired derives status from the expiry date alone.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

public class CloudItem {
    private String mIdentifier;
    private String mTitle;
    private String mProduct;
    private Date mPurchaseDate;
    private Date mExpiredDate;

    public CloudItem(final String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setTitle(final String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setProduct(final String product)
    {
        mProduct = product;
    }

    public String getProduct()
    {
        return mProduct;
    }

    public void setPurchaseDate(final Date purchaseDate)
    {
        mPurchaseDate = purchaseDate;
    }

    public Date getPurchaseDate()
    {
        return mPurchaseDate;
    }

    public void setExpiredDate(final Date expiredDate)
    {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate()
    {
        return mExpiredDate;
    }

    public boolean expired()
    {
        Date now = new Date();
        // No expiry date means never expired. Otherwise the item is expired only once the date is
        // strictly earlier than the current time.
        return (mExpiredDate != null ? mExpiredDate.before(now) : false);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (object instanceof CloudItem) {
            final CloudItem other = (CloudItem) object;
            // Calls equals on the other item's identifier, so that identifier must be non-null;
            // the super call handles the case where the object is not a CloudItem.
            if (other == this || other.getIdentifier().equals(mIdentifier)) {
                return true;
            }
        }

        return super.equals(object);
    }

    @Override
    public int hashCode()
    {
        // A null identifier hashes to 0, which matches equals grouping items by identifier.
        return (mIdentifier != null ? mIdentifier.hashCode() : 0);
    }
}
