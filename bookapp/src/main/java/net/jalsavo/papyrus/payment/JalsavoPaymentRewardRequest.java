/*
 * Builds a POST to purchases that claims a reward tied to an ad, sending the ad's identifier and
 * its product under ad_id and product_id.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreAd;

public class JalsavoPaymentRewardRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private StoreAd mAd;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentRewardRequest(StoreAd ad) {
        mAd = ad;

        // 매개 변수
        if (ad != null) {
            setValueForKey("ad_id", ad.getIdentifier());
            setValueForKey("product_id", ad.getProduct());
        }
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public StoreAd getAd() {
        return mAd;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
