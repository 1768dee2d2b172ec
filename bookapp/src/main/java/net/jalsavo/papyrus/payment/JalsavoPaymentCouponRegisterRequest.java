/*
 * Builds a POST that registers a coupon for the current user by placing the coupon code in the URL
 * path rather than in the body.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponRegisterRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private StoreCoupon mCoupon;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentCouponRegisterRequest(StoreCoupon coupon) {
        mCoupon = coupon;
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public StoreCoupon getCoupon() {
        return mCoupon;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        // The code is inserted as-is: user "u1" and code "ABC" give "u1/coupons/ABC". The JSON
        // body then holds only app_id, if one was set.
        return String.format("%s/coupons/%s", getUserID(), mCoupon.getCode());
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
