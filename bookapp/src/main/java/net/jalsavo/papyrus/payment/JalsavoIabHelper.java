/*
 * Forwards purchase requests from anywhere in the app to one registered delegate through a lazily
 * created shared instance. The helper performs no purchasing itself and only passes the product
 * identifier and the callback through.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.RunBlock;

public class JalsavoIabHelper {

    public interface Delegate {
        void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper jalsavoIabHelper, String productIdentifier, RunBlock runBlock);
    }

    /******************************************************************
     * 프로퍼티
     ******************************************************************/

    private Delegate mDelegate;

    /******************************************************************
     * 인스턴스 변수
     ******************************************************************/

    private static JalsavoIabHelper sInstance;

    public static JalsavoIabHelper getInstance() {
        // The instance is created on first access, and later calls return that same instance.
        if (sInstance == null) {
            sInstance = new JalsavoIabHelper();
        }
        return sInstance;
    }

    /******************************************************************
     * 공개 메소드
     ******************************************************************/

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void purchaseProduct(String productIdentifier, RunBlock runBlock) {
        // setDelegate must be called before this; with no delegate set, this call throws
        // NullPointerException.
        mDelegate.jalsavoIabHelperDidRequestToPurchaseProduct(this, productIdentifier, runBlock);
    }
}
