package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController
    implements MainStore.StoreObserver,
    	MainCloud.CloudObserver,
    	MainTracker.TrackerObserver,
    	ArticleStore.StoreObserver,
    	UnityAdsStore.UnityAdsObserver,
    	AdColonyStore.AdColonyObserver,
    	VungleStore.VungleStoreObserver,
    	MyBooksStorage.Delegate,
    	StoreFileStorage.Delegate,
    	UserSuggestHelper.Delegate,
    	JalsavoIabHelper.Delegate,
    	PaymentViewBaseController.Delegate,
    	AdultViewBaseController.Delegate,
    	PapyrusBookViewController.Delegate,
    	PapyrusContentsView.Delegate,
    	PapyrusMarksView.Delegate {

    protected boolean mInitializeDone;
    protected ArrayList<RunBlock> mInitialHandlers;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected HashMap<String, Object> mScriptDictForApp;
    protected HashMap<String, Object> mActionDictForApp;
    protected String mAppVersionToPrompt;

    public void purchaseProductForItem(StoreItem item) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
        // This method starts from the product recorded on the user's item, so it can still buy
        // when no catalog has a purchase unit. If a unit is found but has no "product" key, the
        // identifier becomes null and the alert below is shown.
        String productIdentifier = myItem.getProduct();

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        // Only the first catalog with a matching display unit is used; the rest are not checked.
        // Which one is first follows the iteration order of getCatalogs().values().
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPurchaseOfItem(item, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                // Any action other than "purchase" hands the display unit to
                // performActionForDisplayUnit and skips the purchase entirely. A missing action
                // means a normal purchase.
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        // A final copy is needed because the anonymous RunBlock captures it.
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                // When the unit names points identifiers, the purchase waits for the points query.
                // The list is attached to pricingProduct before purchaseProduct runs.
                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    // This return keeps the purchase from running a second time, without points,
                    // below.
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void purchaseProductForPoints(StorePoints points) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        String productIdentifier = null;

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPurchaseOfPoints(points, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void promoteProductForPoints(StorePoints points) {
        /*
         실행 순서
         1. 아이템의 카탈로그를 구함
         2. 카탈로그에 포함된 구매 버튼을 가져옴
         3. 구매 실행
         */
        String productIdentifier = null;

        // 구매에 포인트 전환을 사용하는 경우
        ArrayList<String> pointsIdentifiers = null;

        // 카탈로그에서 구매버튼 찾기
        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit displayUnit = getDisplayUnitForPromoOfPoints(points, catalog);
            if (displayUnit != null) {
                // 대체 액션이 등록된 경우
                final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
                if (action != null && !action.equals("purchase")) {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                    return;
                }
                // 구매에 등록된 파라미터
                productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                // 구매에 포인트 전환이 필요한 경우
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }
        }

        // 구매버튼을 찾지 못한 경우 에러 메시지를 표시함
        if (productIdentifier == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;

        queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object params) {
                // 구매 가격 설정
                final StoreProduct product = (StoreProduct)params;
                final PricingProduct pricingProduct = MainViewBaseController.this.mMainStore.getDefaultPricingProductForProduct(product);

                if (finalPointsIdentifiers != null) {
                    // 포인트가 필요한 경우 정보를 가져옴
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) params;
                            pricingProduct.setPointsList(pointsList);
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                    return;
                }

                MainViewBaseController.this.purchaseProduct(product, pricingProduct);
            }
        });
    }

    public void performActionForNotification(StoreNotification notification) {
    }

    /**
     * The action runs at once only when the presented controller is a MainViewBaseController for
     * the same app identifier. Otherwise the other app is opened and the dict is kept in
     * mActionDictForApp. Only one dict is kept, so a second call replaces the first.
     */
    public void scheduleActionForDataDictWithAppIdentifier(HashMap<String, Object> dataDict, String identifier) {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController)getPresentedViewController();
            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForDataDict(dataDict);
                return;
            }
        }

        // 다른 앱이 열린 경우
        openAppForIdentifier(identifier);
        mActionDictForApp = dataDict;
    }

    public void performActionForDataDict(HashMap<String, Object> dataDict) {
        final String action = BKHashMap.getStringForKey(dataDict, "action");
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        // A synthetic "__ACTION__" unit under the MainApp catalog wraps dataDict, so that
        // free-standing actions go through the same display-unit path as catalog buttons.
        final DisplayUnit displayUnit = new DisplayUnit("__ACTION__", "catalog", catalog.getIdentifier(), dataDict);
        final RunBlock handler = new RunBlock() {
            @Override
            public void run(Object params) {
                boolean needsUpdatingCatalog = BKHashMap.getBoolForKey(dataDict, "needs-updating-catalog", true);
                if (needsUpdatingCatalog) {
                    MainViewBaseController.this.downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, catalog);
                        }
                    });
                } else {
                    MainViewBaseController.this.performActionForDisplayUnit(action, displayUnit, catalog);
                }
            }
        };

        // Before initialization finishes, the handler is only added to mInitialHandlers and
        // nothing runs here. Afterwards it runs immediately.
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * This mirrors scheduleActionForDataDictWithAppIdentifier, but the script dict is kept in
     * mScriptDictForApp.
     */
    public void scheduleScriptForDataDictWithAppIdentifier(HashMap<String, Object> dataDict, String identifier) {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController)getPresentedViewController();
            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performScriptForDataDict(dataDict);
                return;
            }
        }

        // 다른 앱이 열린 경우
        openAppForIdentifier(identifier);
        mScriptDictForApp = dataDict;
    }

    public void performScriptForDataDict(HashMap<String, Object> dataDict) {
        final String script = BKHashMap.getStringForKey(dataDict, "script");
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__SCRIPT__", "catalog", catalog.getIdentifier(), dataDict);
        final RunBlock handler = new RunBlock() {
            @Override
            public void run(Object params) {
                boolean needsUpdatingCatalog = BKHashMap.getBoolForKey(dataDict, "needs-updating-catalog", false);
                if (needsUpdatingCatalog) {
                    MainViewBaseController.this.downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object params) {
                            MainViewBaseController.this.performScriptForDisplayUnit(script, displayUnit, catalog);
                        }
                    });
                } else {
                    MainViewBaseController.this.performScriptForDisplayUnit(script, displayUnit, catalog);
                }
            }
        };

        // Same rule as for actions: while mInitializeDone is false, the handler is only queued.
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * Does nothing when the file has no action-when-done.
     */
    public void performActionWhenDoneForFile(StoreFile file) {
        if (file.getActionWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("action", file.getActionWhenDone());
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // paramsWhenDone is merged last, so its keys replace "action", "url", "filename" or
            // "path" if they share a name.
            if (file.getParamsWhenDone() != null) {
                dataDict.putAll(file.getParamsWhenDone());
            }
            performActionForDataDict(dataDict);
        }
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        if (file.getScriptWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("script", file.getScriptWhenDone());
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // Script completion passes only an optional "subview", not the general params that
            // actions get.
            if (file.getSubviewWhenDone() != null)
                dataDict.put("subview", file.getSubviewWhenDone());
            performScriptForDataDict(dataDict);
        }
    }

    public void promptToRestorePurchases() {
        String okMessage = BKResources.getLocalizedString(R.string.msg_store_002, "구입목록을 스토어 계정으로 부터 복원합니다.");
        // Each prompt uses its own number: 1005 to 1008 in this class. Keep them distinct when
        // adding prompts.
        promptMessageWithNumber(1005,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                okMessage,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }

    public void promptToUpdateApp(String appVersion) {
        String msg = BKResources.getLocalizedString(R.string.msg_app_003, "지금 업데이트하시겠습니까?");
        promptMessageWithNumber(1006, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_update, "업데이트"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"),
                null);
        // The version is stored after the prompt is shown. Each update prompt replaces the
        // previous one, whether optional or forced.
        mAppVersionToPrompt = appVersion;
    }

    public void forceToUpdateApp(String appVersion) {
        String msg = BKResources.getLocalizedString(R.string.msg_app_004, "업데이트해야 계속 이용하실 수 있습니다.");
        promptMessageWithNumber(1007,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg,
                BKResources.getLocalizedString(R.string.label_close, "닫기"),
                BKResources.getLocalizedString(R.string.label_update, "업데이트"),
                null);
        mAppVersionToPrompt = appVersion;
    }

    public void promptToRateApp() {
        String message = BKResources.getLocalizedString(R.string.msg_app_002, "별점과 리뷰를 남겨주세요!");
        promptMessageWithNumber(1008,
                BKResources.getLocalizedString(R.string.alert_rate, "응원해주세요"),
                message,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_rate, "평가하기"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"),
                null);
    }

    /**
     * When product is null, the purchased product is looked up per item from the store and the
     * cloud. Every item is marked "normal", its expiry comes from getExpiredDateForItem, and it
     * always goes into the purchases bookcase. It goes into the default bookcase only when
     * doesNotAdd is false, the product does not ignore "normal" additions, and the item is not
     * already there.
     */
    public void restoreItems(ArrayList<StoreItem> items, boolean doesNotAdd, StoreProduct product) {
        MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();

        ArrayList<MyBooksItem> addedItems = new ArrayList<>();
        for (StoreItem item : items) {
            StoreProduct productContainingItem = (product != null) ? product :
                    getPurchasedProductContainsItem(item);
            Date availableUntil = getExpiredDateForItem(item, productContainingItem);

            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
            myItem.setType("normal");
            myItem.setProduct(productContainingItem.getIdentifier());
            myItem.setTitle(item.getTitle());
            myItem.setShortTitle(item.getShortTitle());
            myItem.setAuthor(item.getAuthor());
            myItem.setPublisher(item.getPublisher());
            myItem.setPublicationDate(item.getPublicationDate());
            myItem.setExpiredDate(availableUntil);
            // Each item is synchronized on its own, but the bookcases are synchronized once after
            // the loop.
            myItem.synchronize();

            if (!doesNotAdd && !ignoresAddingItemsForProduct(productContainingItem, "normal")) {
                if (!mBookcaseStorage.containsItemInBookcase(myItem, defaultBookcase)) {
                    mBookcaseStorage.addItemToBookcase(myItem, defaultBookcase);
                    addedItems.add(myItem);
                }
            }

            if (!mBookcaseStorage.containsItemInPurchasesBookcase(myItem))
                mBookcaseStorage.addItemToPurchasesBookcase(myItem);
        }

        mBookcaseStorage.synchronize();
        // didAddItems fires only for items newly placed in the default bookcase. updateCatalogView
        // runs even when nothing was added.
        if (addedItems.size() > 0) {
            didAddItems(addedItems, defaultBookcase);
        }
        updateCatalogView();
    }

    public void previewItems(ArrayList<StoreItem> items, boolean doesNotAdd, StoreProduct product) {
        MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();

        ArrayList<MyBooksItem> addedItems = new ArrayList<>();

        // The ignore rule is checked once for the whole batch, not per item, because every item
        // shares the same product.
        boolean doesNotAdd2 = doesNotAdd;
        if (!doesNotAdd2) {
            doesNotAdd2 = ignoresAddingItemsForProduct(product, "preview");
        }

        for (StoreItem item : items) {
            // Items already covered by a purchased product are skipped. Passing true here is meant
            // to keep previews from downgrading items the user owns.
            if (containsItemInPurchasedProducts(item, true))
                continue;

            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
            myItem.setType("preview");
            // With no product given, the item keeps whatever product it already had.
            myItem.setProduct((product != null) ? product.getIdentifier() : myItem.getProduct());
            myItem.setTitle(item.getTitle());
            myItem.setShortTitle(item.getShortTitle());
            myItem.setAuthor(item.getAuthor());
            myItem.setPublisher(item.getPublisher());
            myItem.setPublicationDate(item.getPublicationDate());
            // Previews have no expiry, and unlike restored items they are never put into the
            // purchases bookcase.
            myItem.setExpiredDate(null);
            myItem.synchronize();

            if (!doesNotAdd2 && !mBookcaseStorage.containsItemInBookcase(myItem, defaultBookcase)) {
                mBookcaseStorage.addItemToBookcase(myItem, defaultBookcase);
                addedItems.add(myItem);
            }
        }

        mBookcaseStorage.synchronize();
        if (addedItems.size() > 0) {
            didAddItems(addedItems, defaultBookcase);
        }
        updateCatalogView();
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct productContainingItem = mMainStore.getPurchasedProductContainsItem(item);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        // A cloud item that has not expired normally decides the product. The store product is
        // kept only when its purchase was not made with points and it outlasts the cloud item:
        // either it has no expiry date, or the cloud item's expiry comes first. For example, a
        // store purchase expiring in 30 days beats a cloud item expiring in 10 days. A cloud item
        // with no expiry date always wins over a store purchase that has one.
        if (cloudItem != null && !cloudItem.expired()) {
            if (productContainingItem != null) {
                PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(productContainingItem);
                // 스토어 구매가 포인트 구매가 아니고 클라우드 항목보다 오래 유효하면 스토어 상품을 사용함
                if (!purchaseInfo.usesPoints() && (purchaseInfo.getExpiredDate() == null ||
                        (cloudItem.getExpiredDate() != null &&
                                cloudItem.getExpiredDate().before(purchaseInfo.getExpiredDate()))))
                    return productContainingItem;
            }
            // Returns null from here if the store has no product for the cloud item's product
            // identifier.
            productContainingItem = mMainStore.getProductForIdentifier(cloudItem.getProduct());
        }
        return productContainingItem;
    }

    /**
     * The later of the store and cloud purchase dates is used. Without store purchase info, the
     * cloud date is used, or null if there is no cloud item either.
     */
    public Date getPurchaseDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo storePurchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        Date availableFrom = null;
        if (storePurchaseInfo != null) {
            availableFrom = (cloudItem != null && cloudItem.getPurchaseDate() != null &&
                    cloudItem.getPurchaseDate().after(storePurchaseInfo.getPurchaseDate()))
                    ? cloudItem.getPurchaseDate() : storePurchaseInfo.getPurchaseDate();
        } else
            availableFrom = (cloudItem != null) ? cloudItem.getPurchaseDate() : null;

        return availableFrom;
    }

    /**
     * A null result means no expiry. Subscriptions, and store purchases without an expiry date,
     * always get null. If both sources have a date, the later one is used: a store date 10 days
     * out and a cloud date 40 days out give 40 days. With no store purchase info, the cloud date
     * is used, which may itself be null. With neither source, the result is new Date(0), the 1970
     * epoch, so the item is already past its expiry.
     */
    public Date getExpiredDateForItem(StoreItem item, StoreProduct product) {
        Date availableUntil = null;

        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (product.isSubscription() || purchaseInfo.getExpiredDate() == null)
                availableUntil = null;
            else
                availableUntil = (cloudItem != null && cloudItem.getExpiredDate() != null &&
                        cloudItem.getExpiredDate().after(purchaseInfo.getExpiredDate()))
                        ? cloudItem.getExpiredDate() : purchaseInfo.getExpiredDate();
        } else
            availableUntil = (cloudItem != null) ? cloudItem.getExpiredDate() : new Date(0);

        return availableUntil;
    }

    /**
     * True if either the store or the cloud holds items for the product, with the same expiry
     * check passed to both.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean checkExpiredDate) {
        return mMainStore.containsItemsForProductInPurchasedProducts(product, checkExpiredDate) ||
                mMainCloud.containsItemsForProduct(product, checkExpiredDate);
    }

}
