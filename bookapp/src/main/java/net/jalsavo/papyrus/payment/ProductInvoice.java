/*
 * Invoice for one product purchase that pairs the inherited identifier with the PurchaseInfo given
 * at construction; nothing here changes it afterwards.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class ProductInvoice extends PaymentInvoice
{
    private PurchaseInfo mPurchaseInfo;

    public ProductInvoice(String identifier, PurchaseInfo purchaseInfo)
    {
        super(identifier);
        mPurchaseInfo = purchaseInfo;
    }

    public PurchaseInfo getPurchaseInfo()
    {
        return mPurchaseInfo;
    }

}
