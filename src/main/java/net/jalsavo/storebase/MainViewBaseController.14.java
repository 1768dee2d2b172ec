package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller that receives callbacks from the store, the cloud, the ad stores, the storages
 * and the payment, reader and contents views. Callbacks with empty bodies do nothing here, so a
 * subclass that needs one has to override it. The store and cloud failure handlers share one rule:
 * an alert appears only while a query is marked in flight, and unfreeze() always runs.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver,
        MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver,
        VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate,
        JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    /**
     * Must be non-null before any cloud login or logout callback arrives, since those call it
     * without a check.
     */
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;

    /**
     * Marks a user-visible query in flight. The store failure handlers read and clear it, so one
     * failed query gives at most one alert.
     */
    protected boolean mQueryingData;
    /**
     * When set, a successful device inquiry goes on to fetch the item list, user info and profile
     * image. It is cleared after any inquiry result other than unregistered.
     */
    protected boolean mInquiringDevice;
    /**
     * Cleared by both the store and the cloud repair failure handlers.
     */
    protected boolean mRepairingDevice;
    
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingNoteList mReadingNotes;

    /**
     * This list and the two below are cleared on logout, so they must never be null.
     */
    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mMembershipProducts;
    protected ArrayList<String> mLastItemList;

    // MainStore.StoreObserver
    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints storePoints, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        // Without a query in flight the failure is silent, because background requests fail
        // through this same path.
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            // Only -1001 selects the network message. Every other code gets the generic message,
            // and the raw code is passed along with either one.
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            // Cleared so that later failures from the same batch do not stack more alerts.
            mQueryingData = false;
        }
        // Runs whether or not an alert was shown, so the UI is released even when a failure
        // arrives after the flag was cleared.
        unfreeze();
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> members) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> members, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,
                    "요청을 완료할 수 없습니다.");
            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002,
                        "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long length) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long length) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filename) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String name) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String name, int errorCode) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> results) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int errorCode) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {
        // A logged-in user has the repair forwarded to the cloud. Otherwise the user is prompted
        // at once to restore purchases.
        if (mMainCloud.isLoggedIn()) {
            mMainCloud.repairDeviceWithOldIdentifier(oldIdentifier);
        } else {
            // Prompt number 1001 is also used by cloudDidRepairDevice, so whatever handles that
            // number serves both paths.
            this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_device_001, "구매 복원을 진행합니다."),
                    null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
        }
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int errorCode) {
        // Only the flag is reset. No message is shown for a failed repair.
        mRepairingDevice = false;
    }

    // MainCloud.CloudObserver
    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channelIdentifier, HashMap<String, Object> profile) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channelIdentifier, CloudSession session) {
        // The session is handed to the store before the three inquiries are started.
        mMainStore.setSession(session);
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mMainStore.inquireAdult();
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channelIdentifier, HashMap<String, Object> profile) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channelIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {
        
    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
        // Purchase, subscription, points and adult state go first, then the local book storages,
        // then the cached lists. None of them may be null here.
        mMainStore.removeAllPurchaseInfos();
        mMainStore.removeAllSubscriptionInfos();
        mMainStore.removeAllPointsInfos();
        mMainStore.resetAdult();

        mBookcaseStorage.resetItems();
        mRecentBooks.resetItems();
        mReadingNotes.resetItems();
        mBooksStorage.resetItems();
        
        mLastSubscriptionList.clear();
        mMembershipProducts.clear();

        mLastItemList.clear();

        // The session is dropped only after everything tied to it has been reset.
        mMainStore.setSession(null);

        // Reloads last, so the catalog shows the cleared state.
        reloadCatalogView();
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
        
    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        
    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
        
    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        
    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String status) {
        // Both spellings are accepted and case is ignored. A null status throws here.
        if (status.equalsIgnoreCase("unregistered") || status.equalsIgnoreCase("unregister")) {
            String msg = BKResources.getLocalizedString(R.string.msg_cloud_016, "다른 기기 또는 PC에서 등록 해제되었습니다.");
            this.alertMessage(msg);
            // An unregistered device forces a logout.
            mMainCloud.logout();
        } else {
            // Follow-up fetches happen only for an inquiry this controller flagged. A plain status
            // check just clears the flag.
            if (mInquiringDevice) {
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
            mInquiringDevice = false;
        }
    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
        mInquiringDevice = false;
    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {
        // After a repair, the device is checked again and every local item is repaired in the
        // cloud before the restore prompt appears.
        mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
        mBooksStorage.repairAllItemsInCloud();
        // Same prompt and number as the logged-out branch of storeDidRepairDeviceForOldIdentifier.
        this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                BKResources.getLocalizedString(R.string.msg_device_001, "구매 복원을 진행합니다."),
                null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int errorCode) {
        // Mirrors storeDidFailToRepairDeviceForOldIdentifierWithError. Only the flag is reset.
        mRepairingDevice = false;
    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {
        // Unboxing each value means a null entry throws. An empty map shows nothing.
        for (int errorCode : errors.values()) {
            // Only 403 is reported, and other per-item codes are ignored. The break means three
            // items failing with 403 still give a single alert.
            if (errorCode == 403) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_017,
                        "일부 구매한 도서가 이미 다른 사용자에게 등록되어 있습니다.");
                this.alertMessageWithError(message, errorCode);
                break;
            }
        }
    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int errorCode) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String updatedSince) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String updatedSince, int errorCode) {

    }
}
