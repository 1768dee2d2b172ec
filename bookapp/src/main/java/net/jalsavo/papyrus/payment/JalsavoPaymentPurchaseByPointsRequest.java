/*
 * Builds a POST to purchases that buys one product, optionally paid from a specific points
 * balance. The product and points are kept so they can be read back through the getters.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchaseByPointsRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private JalsavoProduct mProduct;
    private StorePoints mPoints;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentPurchaseByPointsRequest(JalsavoProduct product, StorePoints points) {
        mProduct = product;
        mPoints = points;

        // 매개 변수
        setValueForKey("product_id", product.getIdentifier());
        // Without a points object, the points_id key is left out entirely rather than sent as
        // null.
        if (points != null) {
            setValueForKey("points_id", points.getIdentifier());
        }
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public JalsavoProduct getProduct() {
        return mProduct;
    }

    public StorePoints getPoints() {
        return mPoints;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
