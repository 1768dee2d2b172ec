/*
 * Builds a POST to products whose JSON body lists the requested product identifiers under
 * "products". It uses the inherited POST method and JSON content type.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

public class JalsavoPaymentProductRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private ArrayList<String> mIdentifiers;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentProductRequest(ArrayList <String>identifiers) {
        mIdentifiers = identifiers;

        // 매개 변수
        setValueForKey("products", identifiers);
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "products";
    }
}
