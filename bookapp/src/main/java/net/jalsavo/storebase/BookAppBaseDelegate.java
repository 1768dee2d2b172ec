/*
 * Application delegate for the book store app, layered on PapyrusAppDelegate's lifecycle hooks.
 * During willFinishLaunching it attaches itself as an observer of the shared MainStore and sets up
 * GCM push registration, and willTerminate detaches it again. Lifecycle events, device-ID changes
 * and custom URLs with the hosts "app", "event" and "coupon" are passed on to the main activity,
 * reached through getMainController. The GCM registration id is kept in the default shared
 * preferences for getDeviceToken. registerObjectClasses maps type names to view classes. Of the
 * store observer callbacks, only the device-token registration one has a body.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.payment.MembershipInvoice;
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

/**
 * Implements every MainStore.StoreObserver callback. All of them except
 * storeDidRegisterDeviceToken have empty bodies, so a subclass can override just the ones it
 * needs.
 */
public class BookAppBaseDelegate extends PapyrusAppDelegate implements MainStore.StoreObserver {

    /**
     * The shared store. It is assigned only in willFinishLaunching, after the superclass accepts
     * the launch. willTerminate and the "event" branch of handleOpenURL dereference it, so both
     * rely on that assignment having happened.
     */
    protected MainStore mMainStore;

    @Override
    public boolean willFinishLaunching(Intent intent) {
        // If the superclass rejects the launch, this returns at once. The store observer and GCM
        // registration are then never set up, and mMainStore stays null.
        if (super.willFinishLaunching(intent) == false)
            return false;

        mMainStore = MainStore.getMainStore();
        // The observer is added before registerGCM runs, so storeDidRegisterDeviceToken can reach
        // this object and mark the GCM registration as done on the server.
        mMainStore.addObserver(this);

        registerGCM();

        return true;
    }

    @Override
    public boolean didFinishLaunching(Intent intent) {
        if (super.didFinishLaunching(intent) == false)
            return false;

        // Calls didEnterForeground directly once launching finishes, so the main controller gets a
        // foreground notification on the first launch as well.
        didEnterForeground();
        return true;
    }

    @Override
    protected void didChangeFromDeviceID(String fromDeviceID) {
        super.didChangeFromDeviceID(fromDeviceID);
        // The superclass handles the device-ID change first. The main controller then repairs the
        // device record under the previous identifier, and the store reports the outcome through
        // storeDidRepairDeviceForOldIdentifier or its failure callback.
        getMainController().repairDeviceWithOldIdentifier(fromDeviceID);
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // The superclass runs first, then the main controller is told. didEnterBackground below
        // follows the same order.
        getMainController().didEnterForeground();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        getMainController().didEnterBackground();
    }

    @Override
    public void didCompleteBooting() {
        UserSettings userSettings = UserSettings.getMainSettings();
        // The screen locker service starts only when the user setting enables it. This happens
        // before the superclass finishes its own boot handling.
        if (userSettings.isScreenLockerEnabled()) {
            Intent screenlockerService = new Intent(this, ScreenLockerService.class);
            startService(screenlockerService);
        }
        super.didCompleteBooting();
    }

    @Override
    public void didScreenTurnOff() {
        super.didScreenTurnOff();
    }

    @Override
    public void willTerminate() {
        super.willTerminate();
        // Undoes the addObserver in willFinishLaunching. After this the store no longer calls back
        // into this delegate.
        mMainStore.removeObserver(this);
    }

    @Override
    public boolean handleOpenURL(Uri url) {
        // Only the host is compared; the scheme is never checked. The first path segment, when
        // present, acts as the identifier or code for the chosen host.
        String host = url.getHost();
        List<String> pathComponents = url.getPathSegments();
        boolean handled;

        // For host "app", a query key "action" takes precedence over "script". Each of the two is
        // scheduled against an app identifier when the URL has a path segment, and is performed
        // immediately otherwise. Example: a URL with host app, path /abc and query action=x is
        // passed to scheduleActionForDataDictWithAppIdentifier with identifier "abc".
        if (host != null && host.equals("app")) {
            String identifier = null;
            if (pathComponents != null && pathComponents.size() > 0)
                identifier = pathComponents.get(0);

            HashMap<String, Object> dataDict = URLUtils.parseParams(url.getQuery());
            String action = BKHashMap.getStringForKey(dataDict, "action");
            String script = BKHashMap.getStringForKey(dataDict, "script");
            String subview = BKHashMap.getStringForKey(dataDict, "subview");
            // When the query has no subview, "__MAIN__" is written into the same map before it is
            // handed on. The controller therefore always receives a subview key.
            if (subview == null)
                dataDict.put("subview", "__MAIN__");

            if (action != null) {
                if (identifier != null) {
                    getMainController().scheduleActionForDataDictWithAppIdentifier(dataDict, identifier);
                    handled = true;
                } else {
                    getMainController().performActionForDataDict(dataDict);
                    handled = true;
                }
            } else if (script != null) {
                if (identifier != null) {
                    getMainController().scheduleScriptForDataDictWithAppIdentifier(dataDict, identifier);
                    handled = true;
                } else {
                    getMainController().performScriptForDataDict(dataDict);
                    handled = true;
                }
            } else {
                // With neither action nor script, the URL just opens the app named by the path
                // segment. With no path segment either, nothing is done, but the URL still counts
                // as handled.
                if (identifier != null) {
                    getMainController().openAppForIdentifier(identifier);
                    handled = true;
                } else {
                    handled = true;
                }
            }

        } else if (host != null && host.equals("event")) {
            if (pathComponents != null && pathComponents.size() > 0) {
                String eventIdentifier = pathComponents.get(0);
                // The event lookup runs through the store, and the controller prompts only when
                // the RunBlock is called back. The callback argument is cast to StoreEvent, so the
                // store must pass that type.
                mMainStore.queryEventForIdentifier(eventIdentifier, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        StoreEvent event = (StoreEvent)arg;
                        getMainController().promptEvent(event);
                    }
                });
            }
            // The URL counts as handled even without a path segment, in which case no event is
            // queried. The coupon branch below behaves the same way.
            handled = true;

        } else if (host != null && host.equals("coupon")) {
            if (pathComponents != null && pathComponents.size() > 0) {
                String couponCode = pathComponents.get(0);
                // Builds a coupon from the raw path segment and passes it to the controller to
                // register. The result arrives later through storeDidRegisterCoupon or
                // storeDidFailToRegisterCouponWithError.
                StoreCoupon coupon = new StoreCoupon(couponCode);
                getMainController().registerCoupon(coupon);
            }
            handled = true;

        } else {
            // Any other host, including a URL without a host, is left to the superclass, and its
            // answer is returned unchanged.
            handled = super.handleOpenURL(url);
        }

        return handled;
    }

    public MainViewBaseController getMainController() {
        // Casts whatever BaseKit reports as the main activity. If that activity is not a
        // MainViewBaseController, this throws ClassCastException, and so does every caller above.
        return (MainViewBaseController)BaseKit.getMainActivity();
    }

    @Override
    public void registerObjectClasses() {
        // The superclass registers its own mappings first. The lines below then bind type-name
        // strings to view classes, so a type name in the object data selects the matching class.
        super.registerObjectClasses();

        /* PapyrusObjectView */
        PapyrusObjectView.registerObjectClassForType(PanesObjectView.class, "panes");
        PapyrusObjectView.registerObjectClassForType(BannerObjectView.class, "banner");
        PapyrusObjectView.registerObjectClassForType(ShowcaseObjectView.class, "showcase");
        PapyrusObjectView.registerObjectClassForType(CardObjectView.class, "card");
        PapyrusObjectView.registerObjectClassForType(CellObjectView.class, "cell");
        PapyrusObjectView.registerObjectClassForType(WidgetObjectView.class, "widget");

        /* ShowcaseObjectView */
        ShowcaseObjectView.registerObjectClassForType(JukeboxObjectView.class, "jukebox");
        ShowcaseObjectView.registerObjectClassForType(MediaObjectView.class, "media");
        ShowcaseObjectView.registerObjectClassForType(EpisodeObjectView.class, "episode");
        ShowcaseObjectView.registerObjectClassForType(PackagesObjectView.class, "packages");
        ShowcaseObjectView.registerObjectClassForType(BookcaseObjectView.class, "bookcase");
        ShowcaseObjectView.registerObjectClassForType(BookcasesObjectView.class, "bookcases");
        ShowcaseObjectView.registerObjectClassForType(ReadingsObjectView.class, "readings");
        ShowcaseObjectView.registerObjectClassForType(AppsObjectView.class, "apps");
        ShowcaseObjectView.registerObjectClassForType(ItemsObjectView.class, "items");
        ShowcaseObjectView.registerObjectClassForType(StatisticsObjectView.class, "stats");
        ShowcaseObjectView.registerObjectClassForType(MarksObjectView.class, "marks");
        ShowcaseObjectView.registerObjectClassForType(ReviewsObjectView.class, "reviews");
        ShowcaseObjectView.registerObjectClassForType(PurchasesObjectView.class, "purchases");
        ShowcaseObjectView.registerObjectClassForType(CouponsObjectView.class, "coupons");
        ShowcaseObjectView.registerObjectClassForType(WishListObjectView.class, "wishlist");
        ShowcaseObjectView.registerObjectClassForType(FolderObjectView.class, "folder");
        ShowcaseObjectView.registerObjectClassForType(ContactsObjectView.class, "contacts");
        ShowcaseObjectView.registerObjectClassForType(PhotosObjectView.class, "photos");
        ShowcaseObjectView.registerObjectClassForType(CalendarObjectView.class, "calendar");
        ShowcaseObjectView.registerObjectClassForType(YouTubeObjectView.class, "youtube");
        ShowcaseObjectView.registerObjectClassForType(FacebookObjectView.class, "facebook");

        ShowcaseObjectView.registerObjectClassForType(RssObjectView.class, "rss");
        ShowcaseObjectView.registerObjectClassForType(RssJukeboxView.class, "rss.jukebox");
        ShowcaseObjectView.registerObjectClassForType(RssMediaView.class, "rss.media");
        ShowcaseObjectView.registerObjectClassForType(RssObjectView.class, "rss");

        ShowcaseObjectView.registerObjectClassForType(PodcastObjectView.class, "podcast");
        ShowcaseObjectView.registerObjectClassForType(PodcastJukeboxView.class, "podcast.jukebox");
        ShowcaseObjectView.registerObjectClassForType(PodcastMediaView.class, "podcast.media");

        /* PapyrusImageView */
        PapyrusImageView.registerObjectClassForType(AppImageView.class, "app");
        PapyrusImageView.registerObjectClassForType(YouTubeImageView.class, "youtube");

        /* PapyrusChartView */
        PapyrusChartView.registerObjectClassForType(StatisticsChartView.class, "stats");
    }

    private void registerGCM() {
        AppSettings settings = AppSettings.getMainSettings();
        // With no sender id under Google/GCMSender in the app settings, push registration is
        // skipped entirely and no token is stored.
        String gcmSender = settings.getStringAtPath("Google/GCMSender");
        if (gcmSender != null) {
            /* 이 함수는 GCM 서버에 등록하는 부분을 처리한다. */
            String deviceToken = GCMRegistrar.getRegistrationId(this);
            // GCMRegistrar returns an empty string when no registration exists yet. In that case
            // registration starts asynchronously, and the token stored below is that empty string,
            // not a new id.
            if (deviceToken.equals(""))
                GCMRegistrar.register(this, gcmSender);

            // The current value is stored whether or not registration was just started. After the
            // first launch on a device, the preference therefore holds the empty string until
            // registerDeviceToken is called again.
            registerDeviceToken(deviceToken);
        }
    }

    /**
     * Overwrites the token kept under "BookApp:deviceToken". apply updates the in-memory
     * preferences at once and writes to disk in the background, so a getDeviceToken call straight
     * afterwards already sees the new value.
     */
    public void registerDeviceToken(String deviceToken) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putString("BookApp:deviceToken", deviceToken);
        editor.apply();
    }

    /**
     * Returns the stored token first. Only when the preference is missing does it fall back to
     * GCMRegistrar's id, and then to an empty string if that is null. Example: once registerGCM
     * has stored "", this returns "" without asking GCMRegistrar.
     */
    public String getDeviceToken() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        String deviceToken = userDefaults.getString("BookApp:deviceToken", null);
        if (deviceToken == null) {
            deviceToken = GCMRegistrar.getRegistrationId(getBaseContext());
            if (deviceToken == null)
                deviceToken = "";
        }
        return deviceToken;
    }


    /**
     * Catalog download progress, completion and failure are not acted on at this level. The same
     * holds for the banner, showcase and collection updates that follow.
     */
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize) {
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {
    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int code) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int code) {
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int code) {
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int code) {
    }

    /**
     * Payment product lists, purchases, purchase processing and restores are all ignored here,
     * whether they succeed or fail.
     */
    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productsForPayment) {
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productsForScheduleDownload, int code) {
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int code) {
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int code) {
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int code) {
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int code) {
    }

    /**
     * Event submission, coupon registration and exchange, and ad rewards are ignored here. Coupons
     * registered through handleOpenURL therefore produce no visible result from this class.
     */
    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int code) {
    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int code) {
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int code) {
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int code) {
    }

    /**
     * Point consumption and the membership, points and adult inquiries get no handling in this
     * class.
     */
    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int code) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String groupIdentifier, MembershipInvoice invoice) {
    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String groupIdentifier, int code) {
    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int code) {
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String bookIdentifier, PointsInvoice invoice) {
    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String bookIdentifier, int code) {
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int code) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int code) {
    }

    /**
     * Invoices and tokens reported by the store are not processed further here.
     */
    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
    }

    /**
     * Lookups of products, series, items, memberships, points, events, apps, ads and notifications
     * by identifier are all ignored. That includes the event lookup started by handleOpenURL,
     * whose result goes to its RunBlock instead.
     */
    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int code) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd storeAd, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    /**
     * Ignores the server's current date and any error in fetching it.
     */
    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int code) {
    }

    /**
     * Item and file download progress and results are not tracked at this level. The same goes for
     * the image, app icon and cover image downloads that follow.
     */
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) {
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int code) {
    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile storeFile, long fileSize) {
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile storeFile, long receivedSize) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile storeFile, String filePath) {
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile storeFile, int code) {
    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int code) {
    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int code) {
    }

    /**
     * Ignores the result of data posted to a URL, whether it succeeds or fails.
     */
    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, HashMap<String, Object> resultDict) {
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postData, Uri url, int code) {
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
        // Records in GCMRegistrar that server-side registration succeeded. The reported token is
        // not compared with the one held in preferences.
        GCMRegistrar.setRegisteredOnServer(this, true);
    }

    /**
     * A failed registration leaves the GCMRegistrar server flag unchanged.
     */
    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int code) {
    }

    /**
     * Unregistration does not clear the "BookApp:deviceToken" preference or the GCMRegistrar
     * server flag.
     */
    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int code) {
    }

    /**
     * Repair results, started from didChangeFromDeviceID, are not acted on here, whether they
     * succeed or fail.
     */
    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldDeviceID) {
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldDeviceID, int code) {
    }

    /**
     * Alert button clicks are ignored whatever the button index or alert tag.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertViewTag) {
    }

}
