/*
 * Builds a GET for the current user's coupons, optionally paged by a range that is sent as
 * location and length query parameters.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.Range;

public class JalsavoPaymentCouponsRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private Range mRange;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentCouponsRequest(Range range) {
        mRange = range;

        // 매개 변수
        if (range.length > 0L) {
            setValueForKey("location", range.location);
            setValueForKey("length", range.length);
        }
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return String.format("%s/coupons", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
