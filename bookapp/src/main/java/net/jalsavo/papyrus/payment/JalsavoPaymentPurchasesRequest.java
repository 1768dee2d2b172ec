/*
 * Builds a POST to multi_purchases that buys several products in one request, optionally charged
 * to one points balance. Product identifiers are extracted into the "products" body array when the
 * request is constructed.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchasesRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private ArrayList<JalsavoProduct> mProducts;
    private StorePoints mPoints;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentPurchasesRequest(ArrayList<PaymentProduct> products, StorePoints points) {
        // Unchecked cast. Every element must really be a JalsavoProduct, or iterating in
        // getProductIdentifiers throws ClassCastException.
        mProducts = (ArrayList)products;
        mPoints = points;

        // 매개 변수
        setValueForKey("products", getProductIdentifiers());
        // A null points object leaves points_id out of the body.
        if (points != null) {
            setValueForKey("points_id", points.getIdentifier());
        }
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public ArrayList<String> getProductIdentifiers() {
        // Returns a fresh list on each call, in the same order as the products: two products with
        // identifiers "a" and "b" give ["a","b"].
        ArrayList<String> identifiers = new ArrayList<>();
        for (JalsavoProduct product : mProducts) {
            identifiers.add(product.getIdentifier());
        }
        return identifiers;
    }

    public ArrayList<JalsavoProduct> getProducts() {
        return mProducts;
    }

    public StorePoints getPoints() {
        return mPoints;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "multi_purchases";
    }
}
