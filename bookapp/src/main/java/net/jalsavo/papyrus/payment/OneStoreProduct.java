/*
 * Presents a OneStore Response.Product as a PaymentProduct: title and description both return the
 * product name, and the price gets digit grouping plus the "원" suffix. For example, 12000 becomes
 * "12,000원" where the default locale groups digits with commas.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.Response;

import java.text.DecimalFormat;

public class OneStoreProduct extends PaymentProduct {
    private Response.Product mInternal;

    public OneStoreProduct(String identifier, Response.Product productDetails) {
        super(identifier);
        mInternal = productDetails;
    }

    @Override
    public String getTitle() {
        return mInternal.name;
    }

    @Override
    public String getDescription() {
        return mInternal.name;
    }

    @Override
    public String getPriceForPoints(String points) {
        DecimalFormat df = new DecimalFormat("#,##0");
        String s = df.format(mInternal.price);
        return String.format("%s%s", s, "원");
    }
}
