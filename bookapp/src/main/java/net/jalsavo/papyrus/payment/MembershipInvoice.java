/*
 * Pairs a product identifier, handled by PaymentInvoice, with the SubscriptionInfo passed at
 * construction, which getSubscriptionInfo returns unchanged.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.SubscriptionInfo;

public class MembershipInvoice extends PaymentInvoice {

    private SubscriptionInfo    mSubscriptionInfo;

    public MembershipInvoice(String identifier, SubscriptionInfo subscriptionInfo) {
        super(identifier);
        mSubscriptionInfo = subscriptionInfo;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

}
