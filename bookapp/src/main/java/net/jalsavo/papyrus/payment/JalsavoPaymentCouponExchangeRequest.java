/*
 * Builds a POST to coupons/exchanges whose JSON body carries the coupon's code. The coupon object
 * is kept so it can be read back through getCoupon.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponExchangeRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private StoreCoupon mCoupon;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentCouponExchangeRequest(StoreCoupon coupon) {
        mCoupon = coupon;

        // 매개 변수
        setValueForKey("coupon_code", coupon.getCode());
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
        return "coupons/exchanges";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
