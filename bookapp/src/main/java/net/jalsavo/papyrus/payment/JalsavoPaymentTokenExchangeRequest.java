/*
 * Builds a POST to exchanges whose JSON body carries a store token's code under "token" and a
 * caller-given string under "type".
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreToken;

public class JalsavoPaymentTokenExchangeRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private StoreToken mToken;
    private String mType;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentTokenExchangeRequest(StoreToken token, String type) {
        mToken = token;
        mType = type;

        // 매개 변수
        setValueForKey("token", mToken.getCode());
        setValueForKey("type", mType);
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public StoreToken getToken() {
        return mToken;
    }

    public String getType() {
        return mType;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        return "exchanges";
    }
}
