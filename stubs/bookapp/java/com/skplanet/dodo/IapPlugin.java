// Stand-in for the ONE store in-app purchase plugin IapPlugin (com.skplanet.dodo), which talks to
// the ONE store app. There is no store here: it answers unpaid. Product info succeeds with no
// product, the purchase history is empty, and a payment is refused. Only a test's own call to
// setTestPurchase may make a payment succeed and list its product in the history.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {
    private static final AtomicInteger sRequests = new AtomicInteger();
    private static Response.Result sTestPurchase;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract static class AbsRequestCallback {
        protected abstract void onResponse(Response response);
        public abstract void onError(String reqid, String errcode, String errmsg);
    }

    /** For tests only: the payment result that payments answer and whose products the history lists (null: none). */
    public static void setTestPurchase(Response.Result purchase) {
        sTestPurchase = purchase;
    }

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public String sendCommandProductInfo(AbsRequestCallback callback, ProcessType type, String appId) {
        return answer(callback, new Response.Result("0000", "success"));
    }

    public String sendCommandPurchaseHistory(AbsRequestCallback callback, ProcessType type, String appId, String[] productIds) {
        Response.Result result = new Response.Result("0000", "success");
        if (sTestPurchase != null) {
            result.product.addAll(sTestPurchase.product);
        }
        return answer(callback, result);
    }

    public String sendPaymentRequest(final AbsRequestCallback callback, PaymentParams params) {
        if (sTestPurchase != null) {
            return answer(callback, sTestPurchase);
        }
        final String reqid = String.valueOf(sRequests.incrementAndGet());
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(reqid, "9100", "payment is not available");
            }
        });
        return reqid;
    }

    public void exit() {
    }

    private String answer(final AbsRequestCallback callback, final Response.Result result) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onResponse(new Response(result));
            }
        });
        return String.valueOf(sRequests.incrementAndGet());
    }
}
