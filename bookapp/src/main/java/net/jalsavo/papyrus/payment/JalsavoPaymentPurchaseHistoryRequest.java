/*
 * Builds a GET to logs/purchases for the purchase history, filtered by a caller-supplied filter
 * string and optionally paged by a range.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.Range;

public class JalsavoPaymentPurchaseHistoryRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private String mFilter;
    private Range mRange;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentPurchaseHistoryRequest(String filter, Range range) {
        mFilter = filter;
        mRange = range;

        // 매개 변수
        setValueForKey("filter", filter);
        // Paging keys are added only for a positive length: location 0 with length 20 adds
        // location=0&length=20.
        if (range.length > 0L) {
            setValueForKey("location", range.location);
            setValueForKey("length", range.length);
        }
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public String getFilter() {
        return mFilter;
    }

    public Range getRange() {
        return mRange;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "logs/purchases";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
