/*
 * Issues a GET to verify/adult, so any request parameters, such as app_id, travel in the query
 * string.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentAdultRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "verify/adult";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
