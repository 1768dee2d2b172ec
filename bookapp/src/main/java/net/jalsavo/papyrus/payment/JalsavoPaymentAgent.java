/*
 * Turns app payment operations into server requests and turns the replies into invoice objects for
 * a delegate. A public method builds a request object, stamps it with the delegate's session and
 * settings plus the app identifier, and passes it to sendRequest, which runs a URLConnection on an
 * operation-queue thread inside that thread's own run loop. The connection callbacks find the
 * request through mRequests, post didFinishToRequest or didFailToRequestWithError to the main
 * thread, drop the mapping and stop the run loop so the queue thread is freed. Those two
 * dispatchers branch on the request's runtime type, parse its response dictionary and call the
 * matching delegate method. A paid "normal" purchase skips this network path and goes through
 * JalsavoIabHelper, while a purchase that needs confirmation parks its product and points in two
 * fields until didClickButtonAtIndex receives the answer to alert 9001.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * This PaymentAgent talks to the Jalsavo payment server and the in-app billing helper. Each public
 * call builds one request object and sends it through sendRequest. The result returns through
 * exactly one matching success or failure call on the Delegate, made on the main thread from the
 * network path.
 */
public class JalsavoPaymentAgent extends PaymentAgent implements URLConnection.Delegate {
    /**
     * This Delegate adds the Jalsavo-only operations to the base delegate, with one success and
     * one failure method per operation. It also supplies the session and settings that every
     * request carries.
     */
    public static interface Delegate extends PaymentAgent.Delegate {
        /**
         * Queried through getSettings and getSession each time a request is built, so every
         * request carries the settings and session the delegate returns at that moment; with no
         * delegate set, both are stored as null on the request.
         */
        AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent);
        CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent);

        /**
         * From here on, each operation has a success and a failure method. The failure method
         * receives the same inputs the call was made with plus an int error, which can be an HTTP
         * status from the response, 501 from a body that buildData rejects, BaseKit.NetworkError
         * from a transport failure, or a status_code from the in-app billing helper.
         */
        void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken storeToken, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken storeToken, int error);
        /**
         * The String here is the tokenKey passed to exchangePurchaseInfo, returned through the
         * request's getIdentifier.
         */
        void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String tokenKey, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String tokenKey, int error);
        /**
         * The success method receives a single invoice built from the first points entry of the
         * reply, while the failure method receives the amount that was asked for, taken back from
         * the request.
         */
        void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints storePoints, PointsInvoice invoice);
        void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints storePoints, long amount, int error);
        /**
         * The String is the filter given to inquirePurchasesWithFilter; both it and the Range are
         * echoed from the request, not from the reply.
         */
        void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String string, Range range, ArrayList<ProductInvoice> invoices);
        void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, Range range, int error);
        void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> invoices);
        void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int error);
        /**
         * Called instead of paymentAgentDidInquirePoints when the points request carries an
         * identifier; the invoice passed is the first one parsed from the reply.
         */
        void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice invoice);
        void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error);
        void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> invoices);
        void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int error);
        /**
         * Called instead of paymentAgentDidInquireMemberships when the memberships request carries
         * an identifier; the invoice passed is the first one parsed from the reply.
         */
        void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice invoice);
        void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error);
        /**
         * Receives coupons parsed from the reply's top-level array; the Range used to ask for them
         * is not passed back on success or failure.
         */
        void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> coupons);
        void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int error);
        /**
         * The flag is false when the reply has no "adult" key, because the lookup is given false
         * as its default.
         */
        void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult);
        void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int error);
        void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error);
        void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error);
        void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd storeAd, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd storeAd, int error);
        /**
         * The Date is read from the reply's "timestamp" key.
         */
        void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date);
        void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int error);
    }

    /**
     * Maps each URLConnection in flight to its request. An entry is added on the queue thread just
     * before the connection starts and removed by whichever callback ends the request, and every
     * access is synchronized on the map itself because queue threads and callbacks touch it
     * concurrently. The key type is Object, so getConnectionForRequest skips keys that are not
     * connections.
     */
    protected HashMap<Object,JalsavoPaymentRequest> mRequests;
    /**
     * Runs the network operations. An operation keeps its thread busy until its run loop is
     * stopped, so the limit of four set in the constructor is also the number of requests that can
     * be in flight at once; later ones wait in the queue.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Shared billing helper obtained from getInstance in the constructor; purchaseProduct uses it
     * for paid "normal" products.
     */
    private JalsavoIabHelper mIabHelper;
    /**
     * Product awaiting the answer to confirmation alert 9001, set together with mPointsForPurchase
     * in purchaseProduct and cleared in didClickButtonAtIndex; a second prompting purchase before
     * the answer replaces both.
     */
    protected JalsavoProduct mProductToPurchase;
    protected StorePoints mPointsForPurchase;

    /**
     * The store and bundle identifier go to the base class; the request map and queue start empty,
     * so nothing is sent until an operation method is called.
     */
    public JalsavoPaymentAgent(String store, String bundleIdentifier) {
        super(store, bundleIdentifier);
        mRequests = new HashMap<>();
        mOperationQueue = new OperationQueue();
        // Caps concurrency at four operations, each of which blocks in RunLoop.run until its
        // request ends.
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mIabHelper = JalsavoIabHelper.getInstance();
    }

    /**
     * This is typed as the Jalsavo Delegate so the cast in getDelegate holds.
     */
    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    public Delegate getDelegate() {
        // Every delegate call in this class goes through this cast, so delegate methods beyond the
        // base interface are reachable without further casts.
        return (Delegate)super.getDelegate();
    }

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        // The reply lists products by identifier; entries the server marks invalid come back in a
        // separate list in didFinishToRequest.
        final JalsavoPaymentProductRequest request = new JalsavoPaymentProductRequest(identifiers);
        // These three setters recur in every builder below: session and settings come from the
        // delegate at build time and the app ID from getIdentifier, so a delegate change after
        // this point does not affect a request already built.
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    /**
     * There are two routes. A "normal" paid product is bought through JalsavoIabHelper and its
     * result is parsed as a points purchase. Everything else, including free products, is a points
     * purchase sent to the server, optionally after a confirmation prompt.
     */
    @Override
    public void purchaseProduct(PaymentProduct paymentProduct, StorePoints storePoints) {
        // The cast requires a JalsavoProduct; any other PaymentProduct subtype throws
        // ClassCastException here before anything is sent.
        final JalsavoProduct product = (JalsavoProduct)paymentProduct;
        // A null StorePoints becomes a null identifier, which the product's points-based lookups
        // below receive as is.
        final String pointsIdentifier = (storePoints != null ? storePoints.getIdentifier() : null);
        // The payment type depends on which points are used, so the same product can take the
        // billing-helper route with one points identifier and the server route with another; the
        // value must be non-null because equals is called on it.
        final String paymentType = product.getPaymentTypeForPoints(pointsIdentifier);
        // Free products fall to the else branch even when their payment type is "normal", so they
        // are handled as points purchases, with the free-of-charge prompt text if a prompt is
        // shown.
        if (paymentType.equals("normal") && !paymentProduct.isFreeOfCharge()) {
            // This request is never handed to sendRequest; it only carries the product, points
            // and, later, the helper's result dictionary so that the shared success and failure
            // parsing can be reused.
            final JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(product, storePoints);
            request.setSession(getSession());
            request.setSettings(getSettings());
            request.setAppID(this.getIdentifier());
            // The helper reports through the RunBlock with a dictionary argument; this path does
            // not touch mRequests or any run loop, so no cleanup is needed afterwards.
            mIabHelper.purchaseProduct(paymentProduct.getIdentifier(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    HashMap<String,Object> dict = (HashMap<String,Object>)arg;
                    // The status arrives as a string and is converted to an int; for example "200"
                    // leads to didFinishToRequest, while "401" leads to the failure path with the
                    // login alert.
                    int statusCode = BKString.getIntegerValue(BKHashMap.getStringForKey(dict, "status_code"));

                    // Stored before either dispatch so that didFinishToRequest can read
                    // "products", "memberships" and "points" from it exactly as it does for a
                    // server reply.
                    request.setDataDict(dict);
                    if (statusCode != 200) {
                        didFailToRequestWithError(request, statusCode);
                    } else {
                        didFinishToRequest(request);
                    }
                }
            });
        } else {
            // Fallback text used when the resource is missing; it has two %s slots, filled below
            // with the product title and the price for the chosen points.
            String msg = BKResources.getLocalizedString(R.string.msg_store_021, "%s를 %s에 구입하시겠습니까?");
            String productPrice = product.getPriceForPoints(pointsIdentifier);
            // String.format fills the slots in order, title then price; for example a title "Book
            // A" and price "300" give the question text with those two values.
            String title = String.format(msg, product.getTitle(), productPrice);
            // A free product replaces the text with msg_store_022, which has one slot for the
            // title only, so the price is not shown.
            if (product.isFreeOfCharge()) {
                msg = BKResources.getLocalizedString(R.string.msg_store_022, "%s를 무료로 받으시겠습니까?");
                title = String.format(msg, product.getTitle());
            }
            // A prompt is shown only when the product asks for one and either no points are given
            // or the points ask for one too; see promptsPurchaseForProduct.
            if (this.promptsPurchaseForProduct(product, storePoints)) {
                // Number 9001 ties this alert to didClickButtonAtIndex. The button labels are
                // passed cancel first and OK second, which is why index 1 is treated as
                // confirmation there.
                this.promptMessageWithNumber(9001, BKResources.getLocalizedString(R.string.alert_purchase, "구매 확인"), title,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                // Saved so that didClickButtonAtIndex can build the purchase once the user
                // answers; nothing is sent until then.
                mProductToPurchase = product;
                mPointsForPurchase = storePoints;
            } else {
                // No prompt needed: the purchase goes straight to the server through the same
                // request type the confirmed path uses.
                final JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(product, storePoints);
                request.setSession(getSession());
                request.setSettings(getSettings());
                request.setAppID(this.getIdentifier());
                sendRequest(request);
            }
        }
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints storePoints) {
        // List purchases always go to the server, with no prompt and no billing-helper route,
        // whatever the products' payment types are.
        final JalsavoPaymentPurchasesRequest request = new JalsavoPaymentPurchasesRequest(products, storePoints);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    /**
     * Returns without doing anything for any invoice.
     */
    @Override
    public void completePurchase(ProductInvoice invoice) {
    }

    @Override
    public void restorePurchases() {
        // The reply's "products" array becomes ProductInvoice objects in didFinishToRequest;
        // memberships and points are not read for restore.
        final JalsavoPaymentRestoreRequest request = new JalsavoPaymentRestoreRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    /**
     * The tokenKey is the first constructor argument; didFinishToRequest and
     * didFailToRequestWithError read it back through request.getIdentifier to pass it to the
     * delegate.
     */
    public void exchangePurchaseInfo(PurchaseInfo purchaseInfo, String tokenKey) {
        final JalsavoPaymentPurchaseInfoExchangeRequest request = new JalsavoPaymentPurchaseInfoExchangeRequest(tokenKey, purchaseInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void exchangeToken(StoreToken storeToken) {
        // The second constructor argument is the fixed string "token" for every token exchange.
        final JalsavoPaymentTokenExchangeRequest request = new JalsavoPaymentTokenExchangeRequest(storeToken, "token");
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void consumePoints(StorePoints storePoints, long amount) {
        // The amount is kept on the request so the failure callback can report it; on success the
        // invoice amount comes from the reply instead.
        final JalsavoPaymentConsumeRequest request = new JalsavoPaymentConsumeRequest(storePoints, amount);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void registerCoupon(StoreCoupon storeCoupon) {
        // Success reports the invoices the reply grants, parsed like a purchase reply, together
        // with the coupon from the request.
        final JalsavoPaymentCouponRegisterRequest request = new JalsavoPaymentCouponRegisterRequest(storeCoupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void exchangeCoupon(StoreCoupon storeCoupon) {
        // Parsed on success the same way as coupon registration, but reported through
        // paymentAgentDidExchangeCoupon.
        final JalsavoPaymentCouponExchangeRequest request = new JalsavoPaymentCouponExchangeRequest(storeCoupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void requestingRewardForAd(StoreAd storeAd) {
        // Success reports the invoices granted for the ad, parsed like a purchase reply, together
        // with the StoreAd from the request.
        final JalsavoPaymentRewardRequest request = new JalsavoPaymentRewardRequest(storeAd);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void inquirePurchasesWithFilter(String filter, Range range) {
        // The filter and range are stored on the request and echoed back to the delegate on both
        // success and failure.
        final JalsavoPaymentPurchaseHistoryRequest request = new JalsavoPaymentPurchaseHistoryRequest(filter, range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void inquireCouponsForRange(Range range) {
        // The reply is read as a top-level array (getDataArray), unlike the other replies, which
        // are read as dictionaries.
        final JalsavoPaymentCouponsRequest request = new JalsavoPaymentCouponsRequest(range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void inquireMembershipForIdentifier(String identifier) {
        // Same request type as inquireMemberships; the identifier set below is what makes the
        // result go to the ForIdentifier callbacks instead.
        final JalsavoPaymentMembershipsRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        // A non-null identifier makes both dispatchers use the single-membership delegate methods;
        // a null one sends the call to the list methods.
        request.setIdentifier(identifier);
        sendRequest(request);
    }

    public void inquireMemberships() {
        // No identifier is set, so the result goes to paymentAgentDidInquireMemberships or its
        // failure method.
        final JalsavoPaymentMembershipsRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void inquirePointsForIdentifier(String identifier) {
        // Same request type as inquirePoints; setting the identifier routes the result to the
        // ForIdentifier callbacks with the first parsed invoice.
        final JalsavoPaymentPointsRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        request.setIdentifier(identifier);
        sendRequest(request);
    }

    public void inquirePoints() {
        // No identifier is set, so the full list of parsed points invoices goes to
        // paymentAgentDidInquirePoints.
        final JalsavoPaymentPointsRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void inquireAdult() {
        // On success the reply's "adult" flag is passed to the delegate, false when absent.
        final JalsavoPaymentAdultRequest request = new JalsavoPaymentAdultRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    public void queryCurrentDate() {
        // On success the reply's "timestamp" is passed to the delegate as a Date.
        final JalsavoPaymentDateRequest request = new JalsavoPaymentDateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(this.getIdentifier());
        sendRequest(request);
    }

    /**
     * Queues one operation per request. The operation creates the connection on a queue thread,
     * registers it in mRequests, attaches it to that thread's run loop and then blocks in the run
     * loop until a callback ends the request and stops it.
     */
    private void sendRequest(final JalsavoPaymentRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The connection is created inside the operation, so it belongs to the queue
                // thread whose run loop drives its callbacks; this agent is its delegate.
                URLConnection connection = new URLConnection(request.getUrlRequest(), JalsavoPaymentAgent.this, false);
                // Registered before start so the first callback can already find the request;
                // without it the callbacks would get null and end nothing.
                setRequestForConnection(request, connection);

                // The run loop is saved on the request so stopRunLoopForRequest, called from a
                // connection callback, can stop exactly this operation's loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // start runloop
                RunLoop.run();
            }
        };

        // Returns at once; the request starts when the queue has a free slot out of its four.
        mOperationQueue.addOperation(operation);
    }

    /**
     * Stopping the loop lets RunLoop.run return, which ends the operation and frees its queue
     * slot; callers do this after removing the connection from mRequests.
     */
    private void stopRunLoopForRequest(final JalsavoPaymentRequest request) {
        RunLoop currentRunLoop = request.getRunLoop();
        // The run loop is set only once the operation runs, but the callbacks that reach this line
        // come from a connection started after that, so it is set by then.
        currentRunLoop.stop();
    }

    private CloudSession getSession() {
        // Read at request build time; null when no delegate is set.
        return getDelegate() != null ? getDelegate().getSessionForPaymentAgent(this) : null;
    }

    private AppSettings getSettings() {
        // Read at request build time; null when no delegate is set.
        return getDelegate() != null ? getDelegate().getSettingsForPaymentAgent(this) : null;
    }

    private void setRequestForConnection(JalsavoPaymentRequest request, URLConnection connection) {
        synchronized (mRequests) {
            // One entry per connection; the connection object is the key, so a request is looked
            // up by the connection reported in each callback.
            mRequests.put(connection,request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            // After removal, later callbacks for the same connection find no request and do
            // nothing, which keeps a request from being finished twice.
            mRequests.remove(connection);
        }
    }

    private JalsavoPaymentRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            // Returns null for a connection never registered or already removed.
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by linear scan over the keys while holding the lock, comparing requests by
     * identity; returns the first match or null.
     */
    private URLConnection getConnectionForRequest(JalsavoPaymentRequest request) {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                // Keys are typed Object, so non-connection keys are skipped rather than cast.
                if (!(key instanceof URLConnection)) continue;

                URLConnection connection = (URLConnection) key;
                if (mRequests.get(connection) == request) return connection;
            }
            return null;
        }
    }

    /**
     * Runs the success handling for one request. The branches are tested in order by runtime type,
     * each parses that request's reply and makes one success call on the delegate if one is set; a
     * request that matches none of them produces no callback.
     */
    private void didFinishToRequest(final JalsavoPaymentRequest iap) {
        if (iap instanceof JalsavoPaymentProductRequest) {
            final JalsavoPaymentProductRequest request = (JalsavoPaymentProductRequest) iap;
            ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            ArrayList<String> invalidIdentifiers = new ArrayList<String>();
            // Iterated with no null check, unlike the getArrayForKey results in later branches,
            // which are checked before the loop.
            ArrayList<Object> productsData = BKHashMap.getSafeArrayForKey(request.getDataDict(), "products");

            for (Object o : productsData) {
                HashMap<String,Object> productData = (HashMap<String,Object>)o;
                boolean isInvalid = BKHashMap.getBoolForKey(productData, "invalid");

                // Entries flagged "invalid" contribute only their product_id. All other entries
                // become JalsavoProduct objects. Both lists go out in the same callback, and
                // either may be empty.
                if (isInvalid) {
                    String identifier = BKHashMap.getStringForKey(productData, "product_id");
                    invalidIdentifiers.add(identifier);
                } else {
                    JalsavoProduct product = new JalsavoProduct(productData);
                    products.add(product);
                }
            }
            if (getDelegate() != null) {
                // Both lists go to the delegate in one call; for example three entries with one
                // marked invalid give two products and one identifier.
                getDelegate().paymentAgentDidReceiveProducts(this, products, invalidIdentifiers);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseByPointsRequest) {
            final JalsavoPaymentPurchaseByPointsRequest request = (JalsavoPaymentPurchaseByPointsRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            // A reply without "products" gives null and skips this section, so the invoice list
            // can hold only memberships or points.
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    // Receipt, type and dates come from the nested "purchase_info" dictionary, not
                    // from the product entry itself.
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    // Every PurchaseInfo built by this agent uses the same two fixed values,
                    // "jalsavo" and "local", after the receipt and type.
                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    // The invoice is keyed by the product_id of the entry.
                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            // Memberships are added to the same invoice list after the products, so the delegate
            // receives products, then memberships, then points, all as PaymentInvoice.
            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    // The subscription is keyed by membership_id and also records the product_id
                    // and membership number; the invoice uses membership_id as its identifier.
                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            // Points granted by the purchase form the third section of the list.
            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    // "amount" and "total_amount" must both be present in points_info, since
                    // longValue is called on them with no null check.
                    info.setTotalAmount(totalAmount.longValue());
                    // Amount used is set to 0 here whatever the reply says; only the total and
                    // refill date come from the server.
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    // The amount is kept with its sign here, unlike the consume and points-inquiry
                    // branches, which take Math.abs; for example -30 stays -30 in this invoice.
                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                // The product identifier and points passed back come from the request, not from
                // the reply, so they match what the caller asked for.
                getDelegate().paymentAgentDidPurchaseProductForIdentifier(this, request.getProduct().getIdentifier(), request.getPoints(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentPurchasesRequest) {
            // Parsed with the same three sections as a single purchase; the delegate receives the
            // product identifiers and points stored on the request.
            final JalsavoPaymentPurchasesRequest request = (JalsavoPaymentPurchasesRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                // Reported through the list callback, with the identifiers the request was built
                // from.
                getDelegate().paymentAgentDidPurchaseProductListForIdentifiers(this, request.getProductIdentifiers(), request.getPoints(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentRestoreRequest) {
            // Restore reads only "products" and builds a list typed as ProductInvoice; memberships
            // and points in the reply are ignored.
            final JalsavoPaymentRestoreRequest request = (JalsavoPaymentRestoreRequest)iap;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            ArrayList<Object> products = BKHashMap.getSafeArrayForKey(request.getDataDict(), "products");

            for (Object o : products) {
                HashMap<String,Object> product = (HashMap<String,Object>)o;
                String identifier = BKHashMap.getStringForKey(product, "product_id");
                HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                String type = BKHashMap.getStringForKey(purchase, "type");
                Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                info.setPurchaseDate(createdAt);
                info.setExpiredDate(expiredAt);

                ProductInvoice invoice = new ProductInvoice(identifier, info);
                invoices.add(invoice);
            }

            if (getDelegate() != null) {
                // An empty "products" array gives an empty list, still reported as success.
                getDelegate().paymentAgentDidRestoreProducts(this, invoices);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // Parsed with the same three sections as a purchase reply; the PurchaseInfo and
            // tokenKey passed back are the ones stored on the request.
            final JalsavoPaymentPurchaseInfoExchangeRequest request = (JalsavoPaymentPurchaseInfoExchangeRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                // request.getIdentifier returns the tokenKey passed to exchangePurchaseInfo.
                getDelegate().paymentAgentDidExchangePurchaseInfo(this, request.getPurchaseInfo(), request.getIdentifier(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentTokenExchangeRequest) {
            // Token exchange replies are parsed with the same three sections; the StoreToken
            // returned is the one the request was built with.
            final JalsavoPaymentTokenExchangeRequest request = (JalsavoPaymentTokenExchangeRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeToken(this, request.getToken(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentConsumeRequest) {
            // Consume reads only the "points" array, and its first entry is the one reported.
            final JalsavoPaymentConsumeRequest request = (JalsavoPaymentConsumeRequest)iap;
            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            // Entries after the first are ignored; the reply must contain "points" with at least
            // one entry, since get(0) is called directly.
            HashMap<String,Object> point = (HashMap<String,Object>)pointList.get(0);

            String identifier = BKHashMap.getStringForKey(point, "points_id");
            String productIdentifier = BKHashMap.getStringForKey(point, "product_id");
            HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

            Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
            Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
            Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

            PointsInfo info = new PointsInfo(identifier);
            info.setTotalAmount(totalAmount.longValue());
            info.setAmountUsed(0);
            info.setProduct(productIdentifier);
            info.setRefillDate(refillAt);

            // Math.abs turns a signed reply into a positive invoice amount; for example -50
            // becomes 50, so the delegate sees how much was consumed as a positive number.
            PointsInvoice invoice = new PointsInvoice(identifier, Math.abs(amount.longValue()), info);

            if (getDelegate() != null) {
                // The StorePoints passed back is the one the request was built with.
                getDelegate().paymentAgentDidConsumePoints(this, request.getPoints(), invoice);
            }
        } else if (iap instanceof JalsavoPaymentCouponRegisterRequest) {
            // Coupon registration replies are parsed with the same three sections as purchases;
            // the coupon passed back comes from the request.
            final JalsavoPaymentCouponRegisterRequest request = (JalsavoPaymentCouponRegisterRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRegisterCoupon(this, request.getCoupon(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentCouponExchangeRequest) {
            // Coupon exchange replies are parsed the same way as coupon registration; only the
            // delegate method differs.
            final JalsavoPaymentCouponExchangeRequest request = (JalsavoPaymentCouponExchangeRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeCoupon(this, request.getCoupon(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentRewardRequest) {
            // Ad reward replies are parsed with the same three sections; the StoreAd passed back
            // comes from the request.
            final JalsavoPaymentRewardRequest request = (JalsavoPaymentRewardRequest)iap;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();
            ArrayList<Object> products = BKHashMap.getArrayForKey(request.getDataDict(), "products");

            if (products != null) {
                for (Object o : products) {
                    HashMap<String,Object> product = (HashMap<String,Object>)o;
                    String identifier = BKHashMap.getStringForKey(product, "product_id");
                    HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                    String type = BKHashMap.getStringForKey(purchase, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                    PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    info.setPurchaseDate(createdAt);
                    info.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");
            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String memberIdentifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String identifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdDate = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(memberIdentifier);
                    info.setCreatedDate(createdDate);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(identifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(memberIdentifier, info);
                    invoices.add(invoice);
                }
            }

            ArrayList<Object> pointList = BKHashMap.getArrayForKey(request.getDataDict(), "points");
            if (pointList != null) {
                for (Object o : pointList) {
                    HashMap<String,Object> point = (HashMap<String,Object>)o;

                    String pointIdentifier = BKHashMap.getStringForKey(point, "points_id");
                    String identifier = BKHashMap.getStringForKey(point, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(point, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(pointIdentifier);
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(identifier);
                    info.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointIdentifier, amount.longValue(), info);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveRewardForAd(this, request.getAd(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseHistoryRequest) {
            // History entries are flat: receipt, type and dates sit on the entry itself, not in a
            // nested purchase_info.
            final JalsavoPaymentPurchaseHistoryRequest request = (JalsavoPaymentPurchaseHistoryRequest)iap;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            // The "purchases" array is iterated without a null check, so the reply must contain
            // it.
            ArrayList<Object> purchases = BKHashMap.getArrayForKey(request.getDataDict(), "purchases");

            for (Object o : purchases) {
                HashMap<String,Object> product = (HashMap<String,Object>)o;

                String identifier = BKHashMap.getStringForKey(product, "product_id");
                String receipt = BKHashMap.getStringForKey(product, "receipt");
                String type = BKHashMap.getStringForKey(product, "type");
                Date createdAt = BKHashMap.getDateForKey(product, "created_at");
                Date expiredAt = BKHashMap.getDateForKey(product, "expired_at");
                String otid = BKHashMap.getStringForKey(product, "otid");
                Number price = BKHashMap.getNumberForKey(product, "price");
                String pointsName = BKHashMap.getStringForKey(product, "points_name");

                PurchaseInfo info = new PurchaseInfo(receipt, type, "jalsavo", "local");
                info.setPurchaseDate(createdAt);
                info.setExpiredDate(expiredAt);
                info.setOtid(otid);
                // A missing price becomes 0; a present one is narrowed to float.
                info.setPrice(price != null ? price.floatValue() : 0);
                info.setPointsName(pointsName);

                ProductInvoice invoice = new ProductInvoice(identifier, info);
                invoices.add(invoice);
            }

            if (getDelegate() != null) {
                // The filter and range passed back come from the request, so the delegate can tell
                // which page or filter the list answers.
                getDelegate().paymentAgentDidInquirePurchases(this, request.getFilter(), request.getRange(), invoices);
            }
        } else if (iap instanceof JalsavoPaymentCouponsRequest) {
            // Coupons come from the reply read as a top-level array rather than a dictionary.
            final JalsavoPaymentCouponsRequest request = (JalsavoPaymentCouponsRequest)iap;
            ArrayList<CouponInfo> coupons = new ArrayList<CouponInfo>();

            for (Object arg : request.getDataArray()) {
                HashMap<String,Object> couponDict = (HashMap<String,Object>)arg;
                String code = BKHashMap.getStringForKey(couponDict, "coupon_code");
                String title = BKHashMap.getStringForKey(couponDict, "title");
                String productIdentifier = BKHashMap.getStringForKey(couponDict, "product_id");
                String status = BKHashMap.getStringForKey(couponDict, "status");
                // Each coupon keeps its code, title, product_id and status as given; the three
                // dates below may be null when absent.
                CouponInfo couponInfo = new CouponInfo(code, title, productIdentifier, status);
                couponInfo.setCreatedDate(BKHashMap.getDateForKey(couponDict, "created_at"));
                couponInfo.setExpiredDate(BKHashMap.getDateForKey(couponDict, "expired_at"));
                couponInfo.setExchangedDate(BKHashMap.getDateForKey(couponDict, "exchanged_at"));

                coupons.add(couponInfo);
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireCoupons(this, coupons);
            }
        } else if (iap instanceof JalsavoPaymentMembershipsRequest) {
            // One reply shape serves both the list and the single-identifier query; the identifier
            // stored on the request picks the callback below.
            final JalsavoPaymentMembershipsRequest request = (JalsavoPaymentMembershipsRequest)iap;
            ArrayList<MembershipInvoice> invoices = new ArrayList<MembershipInvoice>();
            ArrayList<Object> memberships = BKHashMap.getArrayForKey(request.getDataDict(), "memberships");

            if (memberships != null) {
                for (Object o : memberships) {
                    HashMap<String,Object> membership = (HashMap<String,Object>)o;

                    String identifier = BKHashMap.getStringForKey(membership, "membership_id");
                    String productIdentifier = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap<String,Object> subscription = BKHashMap.getDictionaryForKey(membership, "subscription_info");

                    Date createdAt = BKHashMap.getDateForKey(subscription, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscription, "expired_at");
                    String number = BKHashMap.getStringForKey(subscription, "membership_number");

                    SubscriptionInfo info = new SubscriptionInfo(identifier);
                    info.setCreatedDate(createdAt);
                    info.setExpiredDate(expiredAt);
                    info.setProduct(productIdentifier);
                    info.setNumber(number);

                    MembershipInvoice invoice = new MembershipInvoice(identifier, info);
                    invoices.add(invoice);
                }
            }

            // With an identifier, only the first parsed invoice is passed, so the reply must
            // contain at least one membership or get(0) throws IndexOutOfBoundsException.
            if (request.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMembershipForIdentifier(this, request.getIdentifier(), invoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMemberships(this, invoices);
                }
            }
        } else if (iap instanceof JalsavoPaymentPointsRequest) {
            // Points replies may carry purchase details for points bought as products, which are
            // attached to the invoice below.
            final JalsavoPaymentPointsRequest request = (JalsavoPaymentPointsRequest)iap;
            ArrayList<PointsInvoice> invoices = new ArrayList<PointsInvoice>();
            ArrayList<Object> pointsList = BKHashMap.getArrayForKey(request.getDataDict(), "points");

            if (pointsList != null) {
                for (Object o : pointsList) {
                    HashMap<String,Object> pointsData = (HashMap<String,Object>)o;

                    String identifier = BKHashMap.getStringForKey(pointsData, "points_id");
                    String status = BKHashMap.getStringForKey(pointsData, "status");
                    String productIdentifier = BKHashMap.getStringForKey(pointsData, "product_id");
                    HashMap<String,Object> pointInfo = BKHashMap.getDictionaryForKey(pointsData, "points_info");

                    Number amount = BKHashMap.getNumberForKey(pointInfo, "amount");
                    Number totalAmount = BKHashMap.getNumberForKey(pointInfo, "total_amount");
                    Date refillAt = BKHashMap.getDateForKey(pointInfo, "refill_at");

                    PointsInfo info = new PointsInfo(identifier);
                    // The status must be non-null since equals is called on it; only the exact
                    // string "activated" marks the points active.
                    info.setActivated(status.equals("activated"));
                    info.setTotalAmount(totalAmount.longValue());
                    info.setAmountUsed(0);
                    info.setProduct(productIdentifier);
                    info.setRefillDate(refillAt);

                    // The amount is made positive as in the consume branch; for example -20
                    // becomes 20.
                    PointsInvoice invoice = new PointsInvoice(identifier, Math.abs(amount.longValue()), info);

                    // Only points tied to a product get a PurchaseInfo; for points without
                    // product_id the invoice carries just the PointsInfo.
                    if (productIdentifier != null) {
                        // Receipt, type and dates are read from the same points_info dictionary
                        // the amounts came from.
                        HashMap<String,Object> purchase = BKHashMap.getDictionaryForKey(pointsData, "points_info");
                        String receipt = BKHashMap.getStringForKey(purchase, "receipt");
                        String purchaseType = BKHashMap.getStringForKey(purchase, "type");
                        Date createdAt = BKHashMap.getDateForKey(purchase, "created_at");
                        Date expiredAt = BKHashMap.getDateForKey(purchase, "expired_at");

                        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, "jalsavo", "local");
                        purchaseInfo.setPurchaseDate(createdAt);
                        purchaseInfo.setExpiredDate(expiredAt);
                        // Marks the purchase as paid with points, which the other PurchaseInfo
                        // builders in this class do not set.
                        purchaseInfo.setUsesPoints(true);

                        invoice.setPurchaseInfo(purchaseInfo, productIdentifier);
                    }
                    invoices.add(invoice);
                }
            }

            // As for memberships, a non-null identifier passes only the first invoice, so at least
            // one points entry must be in the reply.
            if (request.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePointsForIdentifier(this,request.getIdentifier(), invoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePoints(this, invoices);
                }
            }
        } else if (iap instanceof JalsavoPaymentAdultRequest) {
            final JalsavoPaymentAdultRequest request = (JalsavoPaymentAdultRequest)iap;
            // A missing "adult" key gives false.
            boolean adult = BKHashMap.getBoolForKey(request.getDataDict(), "adult", false);

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireAdult(this, adult);
            }
        } else if (iap instanceof JalsavoPaymentDateRequest) {
            final JalsavoPaymentDateRequest request = (JalsavoPaymentDateRequest)iap;
            // The date is whatever getDateForKey returns for "timestamp", passed through
            // unchanged.
            Date date = BKHashMap.getDateForKey(request.getDataDict(), "timestamp");

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveCurrentDate(this, date);
            }
        }
    }

    /**
     * Runs the failure handling for one request, testing the same types in the same order as
     * didFinishToRequest. Most branches pass the request's inputs and the code straight to the
     * delegate; the two purchase branches first show an alert for 401 or, under conditions, 493
     * and notify the delegate only from the alert's handler, after it is dismissed.
     */
    private void didFailToRequestWithError(final JalsavoPaymentRequest iap, final int error) {
        if (iap instanceof JalsavoPaymentProductRequest) {
            final JalsavoPaymentProductRequest request = (JalsavoPaymentProductRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveProductsForIdentifiersWithError(
                        this, request.getIdentifiers(), error);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseByPointsRequest) {
            final JalsavoPaymentPurchaseByPointsRequest request = (JalsavoPaymentPurchaseByPointsRequest)iap;

            // 401 is the HTTP Unauthorized status; the user sees the msg_cloud_014 alert before
            // the delegate learns of the failure.
            if (error == 401) {
                String prompt = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
                alertMessageWithHandler(prompt, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        if (getDelegate() != null) {
                            // The casts of iap give the same object as request; the handler reads
                            // product and points from it when the alert is dismissed.
                            getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                                    JalsavoPaymentAgent.this, ((JalsavoPaymentPurchaseByPointsRequest) iap).getProduct().getIdentifier(), ((JalsavoPaymentPurchaseByPointsRequest) iap).getPoints(), error);
                        }
                    }
                });
            } else if (error == 493) {
                // For 493 an alert is shown only when points are given and those points ask for
                // prompts; otherwise the delegate is told at once.
                if (request.getPoints() != null && request.getPoints().promptsPurchase()) {
                    String msg = BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다.");
                    // The alert names the points used, looked up on the product by the points
                    // identifier.
                    String pointName = request.getProduct().getPointsNameForPoints(request.getPoints().getIdentifier());
                    String title = String.format(msg, pointName);

                    alertMessageWithHandler(title, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            if (getDelegate() != null) {
                                getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                                        JalsavoPaymentAgent.this, ((JalsavoPaymentPurchaseByPointsRequest) iap).getProduct().getIdentifier(), ((JalsavoPaymentPurchaseByPointsRequest) iap).getPoints(), error);
                            }
                        }
                    });
                } else {
                    // No alert in this case; the failure goes straight to the delegate with code
                    // 493.
                    if (getDelegate() != null) {
                        getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                                this, request.getProduct().getIdentifier(), request.getPoints(), error);
                    }
                }
            } else {
                // Any other code, including 501 and BaseKit.NetworkError, goes straight to the
                // delegate with no alert.
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                            this, request.getProduct().getIdentifier(), request.getPoints(), error);
                }
            }
        } else if (iap instanceof JalsavoPaymentPurchasesRequest) {
            // Same alert rules as a single purchase, reported through the list failure callback.
            final JalsavoPaymentPurchasesRequest request = (JalsavoPaymentPurchasesRequest)iap;

            if (error == 401) {
                String prompt = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
                alertMessageWithHandler(prompt, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        if (getDelegate() != null) {
                            getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(
                                    JalsavoPaymentAgent.this, ((JalsavoPaymentPurchasesRequest) iap).getProductIdentifiers(), ((JalsavoPaymentPurchasesRequest) iap).getPoints(), error);
                        }
                    }
                });
            } else if (error == 493) {
                if (request.getPoints() != null && request.getPoints().promptsPurchase()) {
                    String msg = BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다.");
                    // The points name for the alert is taken from the first product, so the list
                    // must be non-empty when 493 comes with prompting points.
                    JalsavoProduct anyProduct = request.getProducts().get(0);
                    String pointName = anyProduct.getPointsNameForPoints(request.getPoints().getIdentifier());
                    String title = String.format(msg, pointName);

                    alertMessageWithHandler(title, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            if (getDelegate() != null) {
                                getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(
                                        JalsavoPaymentAgent.this, ((JalsavoPaymentPurchasesRequest) iap).getProductIdentifiers(), ((JalsavoPaymentPurchasesRequest) iap).getPoints(), error);
                            }
                        }
                    });
                } else {
                    if (getDelegate() != null) {
                        getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(
                                this, request.getProductIdentifiers(), request.getPoints(), error);
                    }
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(
                            this, request.getProductIdentifiers(), request.getPoints(), error);
                }
            }
        } else if (iap instanceof JalsavoPaymentRestoreRequest) {
            // Restore failures carry only the code.
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRestoreProductsWithError(this, error);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // The PurchaseInfo and tokenKey passed back are those the request was built with.
            final JalsavoPaymentPurchaseInfoExchangeRequest request = (JalsavoPaymentPurchaseInfoExchangeRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangePurchaseInfoWithError(this, request.getPurchaseInfo(), request.getIdentifier(), error);
            }
        } else if (iap instanceof JalsavoPaymentTokenExchangeRequest) {
            final JalsavoPaymentTokenExchangeRequest request = (JalsavoPaymentTokenExchangeRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeTokenWithError(this, request.getToken(), error);
            }
        } else if (iap instanceof JalsavoPaymentConsumeRequest) {
            final JalsavoPaymentConsumeRequest request = (JalsavoPaymentConsumeRequest)iap;

            // The amount passed back is the one requested, so the caller can retry or report it.
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToConsumePointsWithError(this, request.getPoints(), request.getAmount(), error);
            }
        } else if (iap instanceof JalsavoPaymentCouponRegisterRequest) {
            final JalsavoPaymentCouponRegisterRequest request = (JalsavoPaymentCouponRegisterRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRegisterCouponWithError(this, request.getCoupon(), error);
            }
        } else if (iap instanceof JalsavoPaymentCouponExchangeRequest) {
            final JalsavoPaymentCouponExchangeRequest request = (JalsavoPaymentCouponExchangeRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeCouponWithError(this, request.getCoupon(), error);
            }
        } else if (iap instanceof JalsavoPaymentRewardRequest) {
            final JalsavoPaymentRewardRequest request = (JalsavoPaymentRewardRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveRewardForAdWithError(this, request.getAd(), error);
            }
        } else if (iap instanceof JalsavoPaymentPurchaseHistoryRequest) {
            final JalsavoPaymentPurchaseHistoryRequest request = (JalsavoPaymentPurchaseHistoryRequest)iap;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquirePurchasesWithError(this, request.getFilter(), request.getRange(), error);
            }
        } else if (iap instanceof JalsavoPaymentCouponsRequest) {
            final JalsavoPaymentCouponsRequest request = (JalsavoPaymentCouponsRequest)iap;

            // Coupon inquiry failures carry only the code.
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireCouponsWithError(this, error);
            }
        } else if (iap instanceof JalsavoPaymentMembershipsRequest) {
            final JalsavoPaymentMembershipsRequest request = (JalsavoPaymentMembershipsRequest)iap;

            // The identifier on the request picks the single-membership or list failure callback,
            // mirroring the success branch.
            if (request.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipForIdentifierWithError(this, request.getIdentifier(), error);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipsWithError(this, error);
                }
            }
        } else if (iap instanceof JalsavoPaymentPointsRequest) {
            final JalsavoPaymentPointsRequest request = (JalsavoPaymentPointsRequest)iap;

            // The identifier on the request picks the single-points or list failure callback,
            // mirroring the success branch.
            if (request.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsForIdentifierWithError(this, request.getIdentifier(), error);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsWithError(this, error);
                }
            }
        } else if (iap instanceof JalsavoPaymentAdultRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireAdultWithError(this, error);
            }
        } else if (iap instanceof JalsavoPaymentDateRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveCurrentDateWithError(this, error);
            }
        }
    }

    /**
     * True only when the product prompts and the points either are null or prompt too; for example
     * a prompting product with non-prompting points returns false and the purchase is sent at
     * once.
     */
    private boolean promptsPurchaseForProduct(JalsavoProduct product, StorePoints points) {
        return product.promptsPurchase() &&  (points == null || points.promptsPurchase());
    }

    /**
     * Receives the HTTP response head. A status other than 200 ends the request here: the failure
     * is posted to the main thread, the mapping is removed and the run loop stopped, so later data
     * or finish callbacks for this connection find no request and do nothing.
     */
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        // Status and URL path are logged only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentAgent", String.format("statusCode: %d", statusCode));
            Log.d("JalsavoPaymentAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // A 200 response does nothing here; the request continues to connectionDidReceiveData and
        // connectionDidFinishLoading.
        if (statusCode != 200 && request != null) {
            // The failure runs later on the main thread, while the removal and stop below run at
            // once on the connection's thread.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, statusCode);
                }
            });
            // Removed before the loop stops so that no further callback for this connection can
            // deliver a second result.
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Body chunks are kept only for JalsavoPaymentDataRequest; other request types ignore the
     * bytes, and zero-length chunks are skipped.
     */
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int data_length) {
        JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest dataRequest = (JalsavoPaymentDataRequest)request;

            if(data_length > 0 ) {
                dataRequest.appendData(data, data_length);
            }
        }
    }

    /**
     * Ends a request whose body has fully arrived: a data request is first checked with buildData,
     * other requests finish directly; either way the mapping is removed and the run loop stopped.
     */
    public void connectionDidFinishLoading(URLConnection connection) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request instanceof JalsavoPaymentDataRequest) {
            final JalsavoPaymentDataRequest dataRequest = (JalsavoPaymentDataRequest)request;

            // buildData turns the collected bytes into the request's data; a false result is
            // reported to the delegate as error 501.
            boolean isValid = dataRequest.buildData();
            if (!isValid) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishToRequest(dataRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Transport failures report BaseKit.NetworkError instead of an HTTP status; as with the other
     * paths, the request is removed and its run loop stopped.
     */
    public void connectionDidFailWithError(URLConnection connection, int error) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, BaseKit.NetworkError);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Handles the answer to the confirmation alert raised in purchaseProduct, using the product
     * and points saved there.
     */
    @Override
    protected void didClickButtonAtIndex(int index, int number) {
        // Alerts with other numbers are ignored here and leave the saved purchase fields
        // untouched.
        if (number == 9001) {
            // Index 1 is the second button, labelled OK in purchaseProduct, so it confirms the
            // purchase.
            if (index == 1) {
                // The confirmed purchase goes to the server through sendRequest, with the session
                // and app ID set here.
                final JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(mProductToPurchase, mPointsForPurchase);
                request.setSession(getSession());
                request.setAppID(this.getIdentifier());
                sendRequest(request);
            } else {
                if (getDelegate() != null) {
                    // Any other index counts as cancel and is reported to the delegate with code
                    // 206 and the saved points.
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                            this, mProductToPurchase.getIdentifier(), mPointsForPurchase, 206);
                }
            }

            // Cleared after either answer so a later alert 9001 cannot reuse an old product or
            // points.
            mProductToPurchase = null;
            mPointsForPurchase = null;
        }
    }
}
