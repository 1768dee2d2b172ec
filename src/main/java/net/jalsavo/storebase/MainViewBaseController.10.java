package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Helper methods that check purchase preconditions, resolve products, points, catalogs, display units and
 * action parameters, build sort rules, invoices and file paths, and handle incoming invoices.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected String mCurrentSubView;
    protected HashMap<String,SubscriptionInfo> mLastSubscriptionList;

    protected ArrayList<SubViewController> mPopupControllers;

    protected StoreProduct mProductToPrompt;
    protected PricingProduct mPricingProductToPrompt;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;


    protected boolean satisfiesPreconditionsForProduct(StoreProduct product) {

        ArrayList<String> products = product.getRequiredProducts();
        if (products != null && products.size() > 0) {
            if (!(mMainStore.hasAnyPurchasedProduct(products)
                || mMainCloud.hasAnyProduct(products))) {
                return false;
            }
        }

        ArrayList<String> doneEvents = product.getRequiredEvents();
        if (doneEvents != null && doneEvents.size() > 0) {
            if (!mMainStore.hasAnyDoneEvent(doneEvents)) {
                return false;
            }
        }

        ArrayList<String> usableMemberships = product.getRequiredMemberships();
        if (usableMemberships != null && usableMemberships.size() > 0) {
            if (!mMainStore.hasAnyValidMembership(usableMemberships)) {
                return false;
            }
        }

        ArrayList<String> usablePoints = product.getRequiredPoints();
        if (usablePoints != null && usablePoints.size() > 0) {
            if (!mMainStore.hasAnyUsablePoints(usablePoints)) {
                return false;
            }
        }

        return true;
    }

    protected void guideToSatisfyPreconditionsForProduct(
        StoreProduct product, PapyrusActionParams message) {

        String action = (String)message.valueForProperty("precondition-action");
        if (action != null) {
            HashMap<String,Object> params = message.paramsForProperty("precondition-params");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            performActionWithParams(action, actionParams, null);
            return;
        }

        String script = (String)message.valueForProperty("precondition-script");
        if (script != null) {
            // a precondition script shows no message here
            return;
        }

        String messageText = (String)message.valueForProperty("precondition-message");
        if (messageText == null) {
            messageText = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
        }

        alertMessage(messageText);
    }

    protected void purchasePointsForProduct(StoreProduct product) {

        String identifier = null;
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = (String)product.getPoints().get(0);
        }

        if (identifier != null) {
            queryPointsForIdentifier(identifier,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StorePoints points = (StorePoints)param;
                        purchaseProductForPoints(points);
                    }
                }
            );
        }
    }

    protected void promotePointsForProduct(StoreProduct product) {

        String identifier = null;
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = (String)product.getPoints().get(0);
        }

        if (identifier != null) {
            queryPointsForIdentifier(identifier,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StorePoints points = (StorePoints)param;
                        promoteProductForPoints(points);
                    }
                }
            );
        }
    }

    protected void promptToPurchaseProduct(StoreProduct product, PricingProduct pricingProduct) {

        String messageFormat = BKResources.getLocalizedString(R.string.msg_store_025, "‘%s’ 항목을 구매하시면 이용하실 수 있습니다.");
        String message = String.format(messageFormat, product.getTitle());

        promptMessageWithNumber(
            1009,
            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
            message,
            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
            BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null
        );

        mProductToPrompt = product;
        mPricingProductToPrompt = pricingProduct;
    }

    protected void presentPopupViewForIdentfier(
        String identifier, StoreCatalog catalog, HashMap<String, Object> dataDict) {

        String catalogIdentifier = null;
        if (dataDict != null) {
            catalogIdentifier = BKHashMap.getStringForKey(dataDict, "catalog");
        }

        if (catalogIdentifier != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        }

        DisplayUnit unit = catalog.getDisplayUnitForIdentifier(identifier);
        if (unit != null) {
            if (dataDict != null) {
                unit.appendDataDict(dataDict);
            }
            presentPopupViewForDisplayUnit(unit, catalog);
        }
    }

    protected void tryToPurchaseProductUntilTimeout(final StoreProduct product, final PricingProduct pricingProduct, final Date timeout) {

        boolean canPurchase = pricingProduct.canPurchase();
        if (!canPurchase) {
            Date curDate = new Date();
            if (curDate.after(timeout)) {
                String message = BKResources.getLocalizedString(R.string.msg_store_001,"구매 서버에 연결할 수 없습니다.");
                alertMessage(message);
                unfreeze();
            }
            else {
                BaseKit.performBlockAfterDelay(
                    300,
                    new Runnable() {
                        @Override
                        public void run() {
                            tryToPurchaseProductUntilTimeout(product,pricingProduct,timeout);
                        }
                    }
                );
            }
            return;
        }

        mMainStore.purchaseProduct(product, pricingProduct);
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {

        for (String identifier : BKArrayList.safeArray(item.getSeries())) {
            StoreSeries series = mMainStore.getSeriesForIdentifier(identifier);
            if (series == null) {
                continue;
            }
            DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfSeries(series);
            if (unit != null) {
                return unit;
            }
        }

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfItem(item);
        if (unit != null) {
            return unit;
        }

        return null;
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfPoints(points);
        if (unit != null) {
            return unit;
        }
        return null;
    }

    protected DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {

        DisplayUnit unit = catalog.getDisplayUnitForPromoOfPoints(points);
        if (unit != null) {
            return unit;
        }
        return null;
    }

    protected ArrayList<String> getPointsIdentifiersForDisplayUnit(DisplayUnit unit) {

        String pointsLine = BKHashMap.getStringForKey(unit.getDataDict(), "points");
        if (pointsLine != null) {
            ArrayList<String> pointsArray = new ArrayList<String>();
            ArrayList<String> componentsArray = BKString.getComponentsSeparatedByString(pointsLine, ",");
            for (String component : componentsArray) {
                String trimmedComponent = BKString.getStringByTrimmingWhitespaces(component);
                if (trimmedComponent.length() > 0) {
                    pointsArray.add(trimmedComponent);
                }
            }
            return pointsArray;
        }
        return null;
    }

    protected String getSubViewForDisplayUnit(DisplayUnit unit) {

        String subView = BKHashMap.getStringForKey(unit.getDataDict(), "subview");
        if (subView == null) {
            SubViewController topViewController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            if (topViewController != null) {
                subView = topViewController.getSubView();
            }
        }
        if (subView == null) {
            subView = mCurrentSubView;
        }
        return subView;
    }

    protected StoreProduct getRewardProductForParams(PapyrusActionParams params) {

        String identifier = params.valueForProperty("reward-product");
        if (identifier == null || identifier.length() <= 0) {
            return null;
        }

        return mMainStore.getProductForIdentifier(identifier);
    }

    protected PricingProduct getPricingProductForParams(PapyrusActionParams params) {

        String identifier = (String)params.valueForProperty("pricing-product");
        if (identifier == null) {
            identifier = (String)params.valueForProperty("product");
        }

        PricingProduct pricingProduct = null;
        if (identifier != null) {
            pricingProduct = mMainStore.getPricingProductForQualifiedIdentifier(identifier);
            ArrayList<StorePoints> pointsList = getPointsListForParams(params);
            DisplayUnit unit = getDisplayUnitForParams(params);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            if (pricingProduct != null && unit != null) {
                pricingProduct.setAdditional(unit.getDataDict());
            }
        }

        return pricingProduct;
    }

    protected ArrayList<StorePoints> getPointsListForParams(PapyrusActionParams params) {

        ArrayList<String> identifiers = params.valuesForProperty("points");
        if (identifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
            for (String identifier : identifiers) {
                StorePoints points = mMainStore.getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        else {
            if (mMainStore.getDefaultPoints() != null) {
                return BKArrayList.getArrayWithObjects(mMainStore.getDefaultPoints());
            }
        }

        return null;
    }

    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {

        String catalogIdentifier = params.valueForProperty("catalog");
        String range = params.valueForProperty("display-unit");

        StoreCatalog catalog = mMainStore.getDefaultCatalog();
        if (catalogIdentifier != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        }

        DisplayUnit unit = (DisplayUnit)catalog.getDisplayUnitForIdentifier(range);
        return unit;
    }

    protected StoreCoupon getCouponForParams(PapyrusActionParams params) {

        String code = params.valueForProperty("coupon");
        if (code != null) {
            return new StoreCoupon(code);
        }
        return null;
    }

    protected StoreToken getTokenForParams(PapyrusActionParams params) {

        String code = params.valueForProperty("token");
        if (code != null) {
            return new StoreToken(code, "action", null);
        }
        return null;
    }

    protected PaymentInvoice getInvoiceForParams(PapyrusActionParams params) {

        String invoiceType = params.valueForProperty("invoice-type", "");

        if (invoiceType.equals("points")) {
            String identifier = params.valueForProperty("points");
            if (identifier != null) {
                int totalAmount = params.intValueForProperty("total-amount", 0);
                int amount = params.intValueForProperty("amount", 0);
                String productIdentifier = params.valueForProperty("product");
                Date refillDate = params.dateForProperty("refill-date");
                PointsInfo pointsInfo = new PointsInfo(identifier);
                pointsInfo.setTotalAmount(totalAmount);
                pointsInfo.setAmountUsed(0L);
                pointsInfo.setProduct(productIdentifier);
                pointsInfo.setRefillDate(refillDate);
                return new PointsInvoice(identifier, amount, pointsInfo);
            }
            else {
                return null;
            }
        }
        else if (invoiceType.equals("product")) {
            String identifier = params.valueForProperty("product");
            if (identifier != null) {
                String receipt = params.valueForProperty("receipt", "__NO_RECEIPT__");
                String purchaseType = params.valueForProperty("purchase-type", "normal");
                String store = params.valueForProperty("store", "jalsavo");
                Date purchaseDate = params.dateForProperty("purchase-date");
                Date expiredDate = params.dateForProperty("expired-date");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, store, "local");
                purchaseInfo.setPurchaseDate(purchaseDate == null ? new Date() : purchaseDate);
                purchaseInfo.setExpiredDate(expiredDate);
                return new ProductInvoice(identifier, purchaseInfo);
            }
            else {
                return null;
            }
        }

        return null;
    }

    protected PackageSortRule getPackageSortRuleForChannel(String channel, PapyrusActionParams params) {

        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = getPackageSortTypeForValue(params.valueForProperty("sortkey"));
        sortRule.sortOrder = getPackageSortOrderForValue(params.valueForProperty("sortorder"));
        return sortRule;
    }

    protected PackageSortRule.PackageSortType getPackageSortTypeForValue(String value) {

        if (value != null && value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        else if (value != null && value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }

        return PackageSortRule.PackageSortType.TITLE;
    }

    protected PackageSortRule.PackageSortOrder getPackageSortOrderForValue(String value) {

        if (value != null && value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        else if (value != null && value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        else if (value != null && value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }

        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected boolean shouldUpdateAppForIdentifierWithParams(String identifier, PapyrusActionParams params) {

        String catalogIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        if (catalog.getVersion() != null) {
            String version = params.valueForProperty("version", "0.0");
            if (BKString.compareVersion(catalog.getVersion(), version) > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    protected boolean shouldUpdateItemForIdentifierWithParams(String identifier, PapyrusActionParams params) {

        return true;
    }

    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {

        String filePath = params.valueForProperty("path");
        if (filePath == null) {
            String filename  = params.valueForProperty("filename");
            if (filename != null) {
                String parentPath = getBasePathForCatalogWithParams(catalog, params);
                filePath = BKString.getStringByAppendingPathComponent(parentPath, filename);
            }
        }
        return filePath;
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {

        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath, catalog);

        String dirPath = params.valueForProperty("dir-path");
        if (dirPath != null && dirPath.length() > 0) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }
        return basePath;
    }

    protected String getPathForRootPath(String rootPath, StoreCatalog catalog) {

        if (rootPath.startsWith("catalog")) {
            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (matcher != null && matcher.group(2) != null) {
                String cid = matcher.group(2);
                if (cid.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(cid);
                }
            }
            if (matcher != null && matcher.group(4) != null) {
                String resolve = matcher.group(4);
                if (resolve.equals("resource")) {
                    return catalog.isEmbeded() ? catalog.getAssetPath() : catalog.getResourcePath();
                }
            }
            return catalog.getDataPath();
        }
        else if (rootPath.equals("library")) {
            return BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("cache")) {
            return BaseKit.getPathForCacheDirectory();
        }

        return BaseKit.getPathForDocumentDirectory();
    }

    protected PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {

        PapyrusMediaRelayServer relayServer = mMediaRelayServers.get(basePath);
        if (relayServer == null) {
            relayServer = new PapyrusMediaRelayServer(basePath, null);
            if (relayServer.start()) {
                mMediaRelayServers.put(basePath, relayServer);
            }
            else {
                relayServer = null;
            }
        }

        return relayServer;
    }

    protected ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {

        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays == null || times == null) {
            return null;
        }

        ArrayList<NotificationDate> dates = new ArrayList<NotificationDate>();

        return dates;
    }

    protected Date getNextWeekday(String weekday, Calendar calendar) {

        return null;
    }

    protected void didReceiveInvoicesWithHandler(ArrayList<PaymentInvoice> invoices, final RunBlock handler) {

        ArrayList<ProductInvoice> productInvoices = BKArrayList.getArrayInstanceOf(invoices, ProductInvoice.class);
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<ProductInvoice>();

        boolean reloading = false;

        if (productInvoices.size() > 0) {
            waitingInvoices.addAll(productInvoices);
            mMainStore.queryItemListForProductInvoices(
                productInvoices,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        didReceiveProductInvoices(productInvoices,
                            new RunBlock() {
                                @Override
                                public void run(Object param) {

                                    boolean reloading = false;
                                    if (waitingInvoices.size() == 0) {
                                        if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) || mLastSubscriptionList.size() > 0) {
                                            didUpdateMemberships();
                                            reloading = true;
                                        }
                                        handler.run(reloading);
                                    }
                                    waitingInvoices.clear();
                                }
                            }
                        );
                    }
                }
            );
        }
        else {
            if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) || mLastSubscriptionList.size() > 0) {
                didUpdateMemberships();
                reloading = true;
            }
        }

        if (BKArrayList.hasInstanceOf(invoices, PointsInvoice.class)) {
            didUpdatePoints();
        }

        if (waitingInvoices.size() == 0) {
            handler.run(reloading);
        }
        waitingInvoices.clear();
    }

}
