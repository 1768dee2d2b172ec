/*
 * Issues a GET to the restore path with no parameters of its own, so only app_id, when set,
 * appears in the query.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentRestoreRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "restore";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
