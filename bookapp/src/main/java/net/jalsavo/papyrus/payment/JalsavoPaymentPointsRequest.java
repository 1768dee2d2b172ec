/*
 * Builds a GET for the current user's points balances: all of them, or one balance selected by an
 * identifier.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentPointsRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private String mIdentifier;

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        // Identifier "p1" for user "u1" yields "u1/points/p1" and no identifier yields
        // "u1/points"; without a session the user part is "anonymous".
        if (mIdentifier != null) {
            return String.format("%s/points/%s", getUserID(), mIdentifier);
        } else {
            return String.format("%s/points", getUserID());
        }
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
