/*
 * Wraps a product identifier and reads type, title, charge and purchase flags from its owning
 * StoreProduct. Description and prices return null or zero here.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreProduct;

public class PaymentProduct
{
    private String mIdentifier;
    private StoreProduct mOwner;

    private static PaymentProduct sInvalidProduct;

    static public PaymentProduct getInvalidProduct()
    {
        // Created on first request and then reused, so every caller gets the same instance with
        // the fixed invalid identifier.
        if (sInvalidProduct == null)
            sInvalidProduct = new PaymentProduct("__INVALID__");
        return sInvalidProduct;
    }

    public PaymentProduct(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getType()
    {
        // Reads through mOwner, so setOwner must be called first or this and the other owner-based
        // getters throw NullPointerException.
        return mOwner.getType();
    }

    public String getTitle()
    {
        return mOwner.getTitle();
    }

    public String getDescription()
    {
        return null;
    }

    public void setOwner(StoreProduct owner)
    {
        mOwner = owner;
    }

    public StoreProduct getOwner()
    {
        return mOwner;
    }

    public String getPriceForPoints(String currencyCode)
    {
        return null;
    }

    public float getRawPriceForPoints(String currencyCode)
    {
        // Returns 0.0f for any currency code.
        return 0.0f;
    }

    public boolean isFreeOfCharge()
    {
        return mOwner.isFreeOfCharge();
    }

    public boolean consumable()
    {
        return mOwner.consumable();
    }

    public boolean promptsPurchase()
    {
        return mOwner.promptsPurchase();
    }

}
