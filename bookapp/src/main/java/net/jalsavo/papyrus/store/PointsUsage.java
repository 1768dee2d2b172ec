/*
 * Pairs an identifier with a points amount, which is zero until setAmount is called.
 */
package net.jalsavo.papyrus.store;

@SuppressWarnings("unused")
public class PointsUsage
{
    private String mIdentifier;
    private long mAmount;

    public PointsUsage(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setAmount(long amount) {
        mAmount = amount;
    }

    public long getAmount() {
        return mAmount;
    }
}
