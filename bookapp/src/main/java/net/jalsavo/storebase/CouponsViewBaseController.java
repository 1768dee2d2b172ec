/*
 * Drives a store screen that registers and exchanges coupons. Actions fired from its layout start
 * a coupon request through the main view controller and schedule a follow-up action and script.
 * The store later reports the outcome through one of four coupon callbacks: on success the
 * scheduled action and script are performed, and on failure they are cancelled. Two boolean flags,
 * one per kind of request, are set when a request starts and cleared by its outcome, so coupon
 * callbacks that arrive while no request of that kind is pending are ignored. Every other store
 * callback overridden here has an empty body, and unknown actions go to the superclass.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

public class CouponsViewBaseController extends StoreViewBaseController {
    public CouponsViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected String getXmlName() {
        // The returned name selects which layout definition backs this controller, one for tablets
        // and one for phones.
        if (BaseKit.isTablet()) {
            return "couponsview_controller_tablet";
        } else {
            return "couponsview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // Together with getDefaultSubcatalog, this selects the coupons subcatalog of the MainApp
        // catalog as what the screen shows by default.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "coupons";
    }

    /**
     * Wraps the code, as given, in a StoreCoupon and sends it for registration. The flag set
     * afterwards marks a registration as pending, so that storeDidRegisterCoupon and its failure
     * counterpart act on the result.
     */
    protected void registerCouponWithCode(String code) {
        StoreCoupon coupon = new StoreCoupon(code);
        getMainViewController().registerCoupon(coupon);
        mRegisteringCoupon = true;
    }

    /**
     * Follows the same pattern as registration, but goes through exchangeCoupon and
     * mExchangingCoupon. That flag is independent of the registration flag, so one exchange and
     * one registration can be pending at the same time.
     */
    protected void exchangeCouponWithCode(String code) {
        StoreCoupon coupon = new StoreCoupon(code);
        getMainViewController().exchangeCoupon(coupon);
        mExchangingCoupon = true;
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        // Handles register and exchange, and passes anything else to the superclass. Both coupon
        // actions are consumed here even when they do nothing, because neither branch calls super
        // on missing or invalid input.
        if (action.equals("register")) {
            // The register action reads its code from a form: params name the form, and the
            // enclosing StoreBaseView holds that form's data.
            String formIdentifier = params.valueForProperty("form");

            if (formIdentifier != null) {
                // Finds the store view that contains the view that fired the action. The result is
                // used without a null check, so the dispatching view is expected to sit inside
                // one.
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());

                // Invalid form data stops the action silently: no request is sent and nothing is
                // scheduled.
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    // The code comes from the form field keyed code; for example, a form with code
                    // set to ABC123 registers coupon ABC123.
                    String code = BKHashMap.getStringForKey(formData, "code");
                    registerCouponWithCode(code);
                    // The follow-up action and script from params are only scheduled here.
                    // storeDidRegisterCoupon performs them on success, and the failure callback
                    // cancels them.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("exchange")) {
            // The exchange action takes the code straight from its own code property instead of a
            // form, and checks nothing but null.
            String code = params.valueForProperty("code");

            if (code != null) {
                exchangeCouponWithCode(code);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        } else {
            super.didFireAction(action, actionDispatcher, params);
        }
    }

    // -------------------------------------------------------------------------
    // Store callbacks
    // -------------------------------------------------------------------------

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long numberOfBytes) {

    }

    /**
     * Catalog, banner, showcase and collection notifications all have empty bodies, so this
     * controller reacts to no catalog changes itself.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int result) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int result) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int result) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int result) {

    }

    /**
     * Payment, purchase, restore and event callbacks are ignored as well; only the coupon
     * callbacks further down change state.
     */
    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productsForPayment) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productsForPayment, int result) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoiceList) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int result) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoiceList) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int result) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int result) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoiceList) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int result) {

    }

    /**
     * True from registerCouponWithCode until the next registration success or failure callback.
     * While it is false, both of those callbacks do nothing, so results that arrive with no
     * registration pending here leave the scheduled work alone.
     */
    protected boolean mRegisteringCoupon;

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {
        // Any successful registration that arrives while the flag is set completes the pending
        // one; the coupon argument is not compared with the code that was sent.
        if (mRegisteringCoupon) {
            // The scheduled action and script run with a null result, and then the flag is
            // cleared, so a second callback cannot run them again.
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int result) {
        // On failure the result code is ignored. The scheduled action and script are dropped
        // instead of run, and the flag is cleared.
        if (mRegisteringCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringCoupon = false;
        }
    }

    /**
     * Pending-exchange counterpart of mRegisteringCoupon, set by exchangeCouponWithCode and
     * cleared by either exchange callback.
     */
    protected boolean mExchangingCoupon;

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {
        // Mirrors the registration success path, but is gated on the exchange flag instead.
        if (mExchangingCoupon) {
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int result) {
        // Mirrors the registration failure path: the scheduled work is cancelled and the result
        // code is ignored.
        if (mExchangingCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mExchangingCoupon = false;
        }
    }

    /**
     * Ad reward, points, membership, adult check and invoice or token callbacks are all no-ops
     * here.
     */
    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoiceList) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int result) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int result) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int result) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int result) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int result) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoiceList) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoiceList) {

    }

    /**
     * Lookups of products, series, items, memberships, points, events, apps, ads, notifications
     * and the server date are not used by this screen, so their results and errors are discarded.
     */
    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifierList) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifierList, int result) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifierList) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifierList, int result) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifierList) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifierList, int result) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int result) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifierList) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifierList, int result) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int result) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int result) {

    }

    /**
     * Item and file download progress, image and icon downloads, and device token registration or
     * repair are likewise ignored.
     */
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long numberOfBytes) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int result) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long numberOfBytes) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String localPath) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int result) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int result) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int result) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String itemIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String itemIdentifier, int result) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int result) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int result) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int result) {

    }

    @Override
    public void release() {
        // Adds no cleanup of its own; the coupon flags are not reset here.
        super.release();
    }
}
