/*
 * Builds a GET for the current user's memberships: the full list, or a single membership when an
 * identifier is set.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentMembershipsRequest extends JalsavoPaymentDataRequest {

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
        // Identifier "m3" for user "u1" yields "u1/memberships/m3", and a null identifier yields
        // "u1/memberships".
        if (mIdentifier != null) {
            return String.format("%s/memberships/%s", getUserID(), mIdentifier);
        } else {
            return String.format("%s/memberships", getUserID());
        }
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
