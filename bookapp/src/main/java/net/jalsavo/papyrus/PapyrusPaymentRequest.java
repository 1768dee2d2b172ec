/*
 * Pairs a payment request with a completion handler and routes incoming URLs to it.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusPaymentRequest {

    protected PaymentRequest mRequest;
    protected RunBlock mHandler;

    public PapyrusPaymentRequest(PaymentRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    /**
     * Returns true only for the request's redirect URL. The request then reports an Integer
     * result, which is passed straight to the handler. Other URLs are left to the caller.
     */
    public boolean handleOpenURL(Uri url) {
        boolean handled = false;

        if (mRequest.isRedirectURL(url)) {
            mRequest.handleOpenURL(url, new RunBlock() {
                @Override
                public void run(Object arg) {
                    int result = (Integer)arg;
                    mHandler.run(result);
                }
            });
            handled = true;
        }

        return handled;
    }
}
