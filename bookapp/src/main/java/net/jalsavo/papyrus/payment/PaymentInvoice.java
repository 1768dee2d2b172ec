/*
 * Base invoice holding one identifier string, set at construction and only read afterwards.
 */
package net.jalsavo.papyrus.payment;

public class PaymentInvoice
{
    private String mIdentifier;

    public PaymentInvoice(String identifier)
    {
        mIdentifier = identifier;
    }

    //　Identifier.

    public String getIdentifier()
    {
        return mIdentifier;
    }

}
