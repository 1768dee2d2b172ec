package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Base controller for a store screen. It listens to store, cloud, storage, view, audio and touch
 * callbacks. Most callbacks are left empty here, so a subclass overrides only the events it reacts
 * to. The few handled here cover catalog reloads, points refresh after purchases, download
 * refreshes and URL form submission.
 */
public class StoreViewBaseController extends SubViewController
        implements MainStore.StoreObserver,
                   MainCloud.CloudObserver,
                   MyBooksStorage.Delegate,
                   StoreFileStorage.Delegate,
                   StoreBaseView.Delegate,
                   BKAudioPlayer.Delegate,
                   BKAudioRecorder.Delegate,
                   BKTouchResponder,
                   StoreViewBaseControllerExport {

    /**
     * Holds the action params of the pending URL submission. Both submission callbacks clear it,
     * whether the submission succeeds or fails.
     */
    protected PapyrusActionParams mParamsForSubmitting;
    protected StoreCatalog mCatalog;
    /**
     * Cleared together with mCategory when the selected category no longer exists after a catalog
     * update.
     */
    protected String mSubcatalog;
    /**
     * Re-resolved by identifier on every update of mCatalog. It becomes null when the updated
     * catalog no longer yields a category for that identifier.
     */
    protected DisplayUnit mCategory;
    protected StorePopupBaseView mPopupView;
    /**
     * Guards both URL submission callbacks. Only a submission marked here is handled, and each
     * callback resets this to false when it finishes.
     */
    protected boolean mSubmittingToURL;

    /**
     * Used to start the catalog's background music after each update. It must be non-null whenever
     * the catalog has a BGM URL.
     */
    protected BKAudioPlayer mBgmPlayer;
    
    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView storeView) {
        // Dismissing only an existing popup makes repeated dismiss requests harmless no-ops.
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message) {
        this.freezeWithMessage(message);
    }

    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView) {
        this.unfreeze();
    }

    @Override
    public void storeViewAddOperation(StoreBaseView storeView, Runnable operation) {
        addOperation(operation);
    }

    /**
     * The default reports 0.0 for every time source. Subclasses that track timed sources override
     * this.
     */
    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource) {
        return 0.0;
    }

    /**
     * The default reports a duration of 0.0 for every time source.
     */
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource) {
        return 0.0;
    }

    /*
     * MainStore.StoreObserver interface
     */
    
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // Updates to other catalogs are ignored. mCatalog must already be set, because its
        // identifier is read here without a null check.
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    /**
     * The steps run in a fixed order. First the selection is re-resolved, then old views are
     * dismissed, then the catalog view is reloaded, then BGM starts. Unfreezing comes last, so
     * input stays blocked until the updated catalog is on screen.
     */
    private void didUpdateCatalog() {
        if (mCategory != null) {
            // The category is looked up again by identifier, so the old DisplayUnit object is not
            // kept after the catalog changes.
            final DisplayUnit category = getCategoryForIdentifier(mCategory.getIdentifier());
            if (category != null) {
                mCategory = category;
            } else {
                // The subcatalog and category are dropped together. This keeps a subcatalog from
                // staying selected under a category that is gone.
                mSubcatalog = null;
                mCategory = null;
            }
        }
        // Presented views are dismissed before the reload, so nothing is left open over the view
        // being rebuilt.
        this.dismissPresentedViews();
        this.reloadCatalogView();
        // BGM plays only when the updated catalog supplies a URL. Without one, the player is not
        // touched.
        if (mCatalog.getBgmURL() != null) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
        }

        // The unfreeze runs on every path through this method, whether or not a category was
        // selected or BGM started.
        this.unfreeze();
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Points are re-inquired after a purchase only when needsInquiringPoints() asks for it.
        // Otherwise no extra store request is made.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // This applies the same points refresh rule as a single-product purchase, once for the
        // whole list.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String coupnonIdentifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String coupnonIdentifier, int error) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String couponIdentifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String couponIdentifier, int error) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership coupon, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> couponList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> couponList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem storeItem, long contentLength) {
        // The catalog view is refreshed as soon as an item download starts, so the item's state
        // updates before any data arrives.
        updateCatalogView();
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {
        // The catalog view is refreshed again when a file finishes downloading, to reflect the
        // stored file.
        updateCatalogView();
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int error) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String oid) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String oid, int error) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> resultDict) {
        // Every observer gets this callback. The flag limits handling to a submission this
        // controller started, and it prevents a second handling after the state is reset.
        if (mSubmittingToURL) {
            // Unfreezing comes first, so any UI that the following steps bring up is not blocked.
            this.unfreeze();
            // The server result goes to the form handler together with the params saved when the
            // submission began. That is why mParamsForSubmitting is cleared only afterwards.
            submitFormDataForCatalogWithParams(resultDict, mCatalog, mParamsForSubmitting);
            // Any scheduled follow-up action and script run once the result is handled. A null
            // result is passed to both.
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            // The state is reset last. A later, unrelated submit callback is then ignored by the
            // guard above.
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int error) {
        // Failure is handled only for this controller's own pending submission.
        if (mSubmittingToURL) {
            String message = (BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));
            // The user sees the generic message along with the error code before the screen
            // unfreezes.
            this.alertMessageWithError(message, error);
            this.unfreeze();
            // The follow-ups scheduled for success are cancelled, so they never run after a failed
            // submission.
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            // The state is reset here just as on success, so the next submission starts clean.
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) {

    }

    /*
     * MainCloud.CloudObserver interface
     */

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String name, HashMap<String, Object> info) {
    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String name, int error) {
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String name, CloudSession session) {
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String name, int error) {
    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String name, HashMap<String, Object> info) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String name, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice cloudDevice, String oldIdentifier) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int error) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String identifier, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int category) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String platform) {

    }
}
