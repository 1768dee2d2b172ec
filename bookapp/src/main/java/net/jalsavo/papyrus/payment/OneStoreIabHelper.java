/*
 * Wraps the OneStore IapPlugin behind four asynchronous operations (setup, product lookup,
 * purchase and purchase restore), each of which sends plugin commands with an AbsRequestCallback
 * and turns the reply into an IabResult plus an optional payload for a listener. One shared
 * instance holds the plugin, so startSetup must run first to create it, and later operations reuse
 * it until exit() clears it. Replies from the plugin reach listeners through
 * BaseKit.performBlockOnMainThread. Failures caught before a command is queued (an
 * IllegalArgumentException or a null request ID) call the listener directly instead. Purchasing
 * chains two commands: a purchase-history check, then the payment request.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;

public class OneStoreIabHelper {
    public final static int REQUEST_CODE = 9002;

    /**
     * Lazily created by getInstance and never reset, so every caller shares one helper and
     * therefore one plugin reference.
     */
    private static OneStoreIabHelper sInstance;

    /**
     * Set by startSetup and cleared by exit(). queryProducts, purchaseProduct and restorePurchases
     * dereference it without a null check, so they require a prior startSetup, and after exit()
     * setup must be repeated before they are called again.
     */
    private IapPlugin mIabPlugin;

    public interface StartSetupFinishedListener {
        void onStartSetupFinished(final IabResult result);
    }

    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(IabResult result, HashMap<String, Response.Product> productDetails);
    }

    public interface PurchaseProductFinishedListener {
        void onPurchaseProductFinished(IabResult result, Response.Result purchase);
    }

    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(IabResult result, HashMap<String, Response.Product> purchases);
    }

    /**
     * Outcome handed to every listener. A success carries no error fields. A failure built with
     * IabResult(false) leaves code and message null, while one built from a plugin reply copies
     * its code and message; callers use the null code to tell a locally detected failure from a
     * plugin-reported one. It is a non-static inner class, so instances are created through a
     * helper instance.
     */
    public class IabResult {
        // true if the operation was successful,
        // or false if it errored out.
        private boolean mIsSuccess;

        /**
         * Result code as received from the plugin, for example any code other than "0000" from
         * response.result; null for locally detected failures.
         */
        private String mErrorCode;
        private String mErrorMessage;

        public IabResult(boolean isSuccess) {
            mIsSuccess = isSuccess;
        }
        /**
         * Failure carrying the plugin's reported code and message; either may still be null if the
         * reply omitted them.
         */
        public IabResult(String errorCode, String errorMessage) {
            mIsSuccess = false;
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        // returns true if the operation was successful.
        public boolean isSuccess() {return mIsSuccess;}

        // returns true if the operation failed.
        public boolean isFailure() {return !isSuccess();}

        public String getErrorCode() {return mErrorCode;}
        public String getErrorMessage() {return mErrorMessage;}
    }

    /**
     * Creates the single instance on the first call; the private constructor keeps other code from
     * making more.
     */
    public static OneStoreIabHelper getInstance() {
        if (sInstance == null)
            sInstance = new OneStoreIabHelper();
        return sInstance;
    }

    private OneStoreIabHelper() {
    }

    /**
     * Builds a new plugin on every call, replacing any earlier one, from the main activity and the
     * mode from getPluginMode. Readiness is tested by sending a product-info command for the app
     * ID: the listener sees success only when that reply's result code is exactly "0000".
     */
    public void startSetup(final StartSetupFinishedListener listener) {
        mIabPlugin = IapPlugin.getPlugin(BaseKit.getMainActivity(), getPluginMode());

        try {
            // The returned request ID is only used to tell whether the command was accepted; a
            // null ID falls through to the failure report at the end of the method.
            String reqid = mIabPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
                /**
                 * 명령을 성공적으로 수행 후 응답을 처리한다.
                 * @param response 응답 객체
                 */
                @Override
                protected void onResponse(final Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable())
                            Log.d("OneStoreIabHelper", response.toString());

                        // A null response or a null result skips both branches and reaches the
                        // generic failure below, so the listener is still called, with no error
                        // code.
                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStartSetupFinished(new IabResult(true));
                                    }
                                });
                                // Returning here keeps the generic failure after this block from
                                // firing a second listener call.
                                return;
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStartSetupFinished(new IabResult(errcode, errmsg));
                                    }
                                });
                                return;
                            }
                        }
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(false));
                        }
                    });
                }

                /**
                 * 명령 수행에 대한 에러를 수신한다.
                 * @param reqid 오류가 발생한 요청 ID
                 * @param errcode 에러 코드
                 * @param errmsg 에러 메시지
                 */
                @Override
                public void onError(String reqid, final String errcode, final String errmsg) {
                    // Errors raised by the plugin arrive here instead of in onResponse and carry
                    // their own code and message.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(errcode, errmsg));
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID());
            if (reqid != null)
                return;
        } catch (IllegalArgumentException e) {
            listener.onStartSetupFinished(new IabResult(false));
            return;
        }
        listener.onStartSetupFinished(new IabResult(false));
    }

    /**
     * Calling this before startSetup does nothing beyond clearing the field, because of the null
     * check. Afterwards the other operations need startSetup again.
     */
    public void exit() {
        if (mIabPlugin != null)
            mIabPlugin.exit();
        mIabPlugin = null;
    }

    /**
     * The command sends only the app ID, so the reply's full product list is filtered here. For
     * each requested identifier, the first product with an equal id is kept. Example: identifiers
     * [a, b, d] and reply products [b, c, a] yield a map holding a and b, while d is simply
     * absent.
     */
    public void queryProducts(final List<String> identifiers, final QueryProductsFinishedListener listener) {
        try {
            String reqid = mIabPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
                /**
                 * 명령을 성공적으로 수행 후 응답을 처리한다.
                 * @param response 응답 객체
                 */
                @Override
                protected void onResponse(final Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable())
                            Log.d("OneStoreIabHelper", response.toString());

                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                HashMap<String, Response.Product> productDetails = new HashMap<>();
                                List<Response.Product> validProductList = response.result.product;
                                // A "0000" reply whose product list is null leaves this block
                                // without returning, so it ends in the generic failure below
                                // rather than an empty success.
                                if (validProductList != null) {
                                    // Map keys are the requested identifiers, so a duplicate
                                    // identifier writes the same entry twice, and products that
                                    // were not requested are dropped.
                                    for (String identifier : identifiers) {
                                        for (Response.Product details : validProductList) {
                                            // Null entries in the reply are skipped. The break
                                            // keeps only the first matching product when the reply
                                            // repeats an id.
                                            if (details != null && identifier.equals(details.id)) {
                                                productDetails.put(identifier, details);
                                                break;
                                            }
                                        }
                                    }
                                    // Final reference so the Runnable can capture the map.
                                    final HashMap<String, Response.Product> finalProductDetails = productDetails;
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onQueryProductsFinished(new IabResult(true), finalProductDetails);
                                        }
                                    });
                                    return;
                                }
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The product map is null on every failure path; only a
                                        // success delivers a map, and it may be empty.
                                        listener.onQueryProductsFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(false), null);
                        }
                    });
                }

                /**
                 * 명령 수행에 대한 에러를 수신한다.
                 * @param reqid 오류가 발생한 요청 ID
                 * @param errcode 에러 코드
                 * @param errmsg 에러 메시지
                 */
                @Override
                public void onError(String reqid, final String errcode, final String errmsg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(errcode, errmsg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID());
            // As in startSetup, a null request ID or a synchronous IllegalArgumentException ends
            // in a direct listener call with a local failure.
            if (reqid != null)
                return;
        } catch (IllegalArgumentException e) {
            listener.onQueryProductsFinished(new IabResult(false), null);
            return;
        }
        listener.onQueryProductsFinished(new IabResult(false), null);
    }

    /**
     * First the purchase history for this one identifier is fetched. A matching non-consumable
     * entry with status "PH00" ends the flow with error "7". Otherwise a payment request is sent,
     * and on a "0000" reply the listener receives the whole response.result as the purchase. Codes
     * and messages reported by the plugin at either step reach the same listener.
     */
    public void purchaseProduct(final String identifier, final boolean consumable, final PurchaseProductFinishedListener listener) {
        // The history command takes an array of identifiers, so the single identifier is wrapped.
        String[] identifiers = {identifier};
        try {
            String reqid = mIabPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                /**
                 * 명령을 성공적으로 수행 후 응답을 처리한다.
                 * @param response 응답 객체
                 */
                @Override
                protected void onResponse(final Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable())
                            Log.d("OneStoreIabHelper", response.toString());

                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                List<Response.Product> allPurchases = response.result.product;
                                if (allPurchases != null) {
                                    // Every history entry with an id equal to the requested
                                    // identifier is checked. Consumable entries never block the
                                    // purchase, because isConsumablePurchase is tested before the
                                    // status.
                                    for (Response.Product purchase : allPurchases) {
                                        if (purchase != null) {
                                            String identifierPurchased = purchase.id;
                                            if (identifierPurchased.equals(identifier)) {
                                                // 이미 소유한 비소모성 상품("PH00")은 중복 구매 오류로 처리한다.
                                                if (!isConsumablePurchase(purchase)) {
                                                    // A missing status, or a status code other than
                                                    // "PH00", lets the loop continue, so the payment
                                                    // request below is still sent.
                                                    Response.Status status = purchase.status;
                                                    if (status != null) {
                                                        String code = status.code;
                                                        if (code != null && code.equals("PH00")) {
                                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    listener.onPurchaseProductFinished(new IabResult("7", "중복 구매 오류"), null);
                                                                }
                                                            });
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Payment parameters combine the app ID and the requested
                                    // identifier with the fixed tid and BP info strings given
                                    // here.
                                    PaymentParams params = new PaymentParams.Builder(getAppID(), identifier).addTid("AA12345").addBpInfo("Test한글").build();
                                    try {
                                        // Nested request whose callback, not the history reply,
                                        // supplies the listener's final result. This inner reqid
                                        // shadows the outer one.
                                        String reqid = mIabPlugin.sendPaymentRequest(new IapPlugin.AbsRequestCallback() {
                                            @Override
                                            protected void onResponse(final Response response) {
                                                if (response != null) {
                                                    if (BaseKit.isDebuggable())
                                                        Log.d("OneStoreIabHelper", response.toString());

                                                    if (response.result != null) {
                                                        if (response.result.code != null && response.result.code.equals("0000")) {
                                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Success passes the payment reply's result object
                                                                    // itself, which OneStorePaymentAgent turns into an
                                                                    // invoice from its receipt, txid and product list.
                                                                    listener.onPurchaseProductFinished(new IabResult(true), response.result);
                                                                }
                                                            });
                                                            return;
                                                        } else {
                                                            final String errcode = response.result.code;
                                                            final String errmsg = response.result.message;
                                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                                                                }
                                                            });
                                                            return;
                                                        }
                                                    }
                                                }
                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(String reqid, final String errcode, final String errmsg) {
                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                                                    }
                                                });
                                            }
                                        }, params);
                                        // Inside the history callback, the null-ID and exception
                                        // fallbacks call the listener directly on whatever thread
                                        // delivered the history reply, not through
                                        // performBlockOnMainThread.
                                        if (reqid != null)
                                            return;
                                    } catch (IllegalArgumentException e) {
                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                        return;
                                    }
                                    listener.onPurchaseProductFinished(new IabResult(false), null);
                                    return;
                                }
                            } else {
                                // A history reply with a code other than "0000" reports that code
                                // and message, and the payment request is never sent.
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                            }
                        }
                    }
                }

                /**
                 * 명령 수행에 대한 에러를 수신한다.
                 * @param reqid 오류가 발생한 요청 ID
                 * @param errcode 에러 코드
                 * @param errmsg 에러 메시지
                 */
                @Override
                public void onError(String reqid, final String errcode, final String errmsg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID(), identifiers);
            // A null request ID or a synchronous exception for the history command ends in a
            // direct local failure.
            if (reqid != null)
                return;
        } catch (IllegalArgumentException e) {
            listener.onPurchaseProductFinished(new IabResult(false), null);
            return;
        }
        listener.onPurchaseProductFinished(new IabResult(false), null);
    }

    /**
     * Collects every non-consumable purchase from the history, keyed by product id. When the
     * history lists an id more than once, the later entry overwrites the earlier one. Consumables
     * and null entries are left out, so the map can be empty on success.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        try {
            // The last argument is null here, unlike purchaseProduct, which passes its single
            // identifier.
            String reqid = mIabPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                /**
                 * 명령을 성공적으로 수행 후 응답을 처리한다.
                 * @param response 응답 객체
                 */
                @Override
                protected void onResponse(final Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable())
                            Log.d("OneStoreIabHelper", response.toString());

                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                final HashMap<String, Response.Product> purchases = new HashMap<>();

                                List<Response.Product> allPurchases = response.result.product;
                                // As in queryProducts, a "0000" reply with no product list ends in
                                // the generic failure instead of an empty map.
                                if (allPurchases != null) {
                                    for (Response.Product purchase : allPurchases) {
                                        if (purchase != null) {
                                            String identifier = purchase.id;

                                            /*
                                             * 1회성 아이템은 복원 대상에서 제외시킨다.
                                             */
                                            if (!isConsumablePurchase(purchase))
                                                purchases.put(identifier, purchase);
                                        }
                                    }

                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onRestorePurchasesFinished(new IabResult(true), purchases);
                                        }
                                    });
                                    return;
                                }
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRestorePurchasesFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(false), null);
                        }
                    });
                }

                /**
                 * 명령 수행에 대한 에러를 수신한다.
                 * @param reqid 오류가 발생한 요청 ID
                 * @param errcode 에러 코드
                 * @param errmsg 에러 메시지
                 */
                @Override
                public void onError(String reqid, final String errcode, final String errmsg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(errcode, errmsg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID(), null);
            if (reqid != null)
                return;
        } catch (IllegalArgumentException e) {
            listener.onRestorePurchasesFinished(new IabResult(false), null);
            return;
        }
        listener.onRestorePurchasesFinished(new IabResult(false), null);
    }

    // 샌드박스 사용 시 개발 모드로 결제 플러그인을 연다.
    private String getPluginMode() {
        return BaseKit.usesSandbox() ? "development" : "release";
    }

    /**
     * Re-read from the main settings at "OneStore/AppID" on each call with no caching, so a
     * settings change applies to the next command sent.
     */
    private String getAppID() {
        String appID = AppSettings.getMainSettings().getStringAtPath("OneStore/AppID");
        return appID;
    }

    private String buildCommandRequest(String method, List<String> identifiers) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("method", method);
        HashMap<String, Object> subparams = new HashMap<>();
        params.put("param", subparams);
        subparams.put("appid", getAppID());

        ArrayList<String> productIdentifiers = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                productIdentifiers.add(identifier);
            }
        }
        subparams.put("product_id", productIdentifiers);

        String jsonParams = BKJsonWriter.stringWithDict(params);
        if (BaseKit.isDebuggable())
            Log.d("OneStoreIabHelper", String.format("jsonParams: %s", new String(jsonParams)));
        return jsonParams;
    }

    private String buildPaymentRequest(String identifier) {
        String postParams = "appid=" + getAppID() + "&product_id=" + identifier;
        if (BaseKit.isDebuggable())
            Log.d("OneStoreIabHelper", String.format("postParams: %s", postParams));
        return postParams;
    }

    /**
     * Only a kind equal to "consumable", compared case-sensitively, counts. A null or any other
     * kind is treated as non-consumable, which both the duplicate-purchase check and restore rely
     * on. Callers pass only non-null entries.
     */
    private static boolean isConsumablePurchase(Response.Product purchase) {
        String kind = purchase.kind;
        return kind != null && kind.equals("consumable");
    }
}
