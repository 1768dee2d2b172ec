/*
 * Issues a GET to the infos path and sets no parameters of its own, so only app_id, if set, goes
 * in the query.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentDateRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "infos";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
