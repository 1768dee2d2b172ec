package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Central observer and delegate for store, cloud, payment and reader events; the boolean flags
 * track which purchase or restore flow is running, so that results arriving later are sent to the
 * right flow.
 */
public class MainViewBaseController extends BKMainViewController
        implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MainTracker.TrackerObserver,
        ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver,
        AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate,
        UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected MainAppViewBaseController mMainController;
    protected UserSuggestHelper mSuggestHelper;
    protected UserSettings mUserSettings;

    protected MainStore mMainStore;
    protected MyBooksStorage mBooksStorage;
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    protected boolean mRestoringPurchases;
    protected boolean mRepairingDevice;
    protected boolean mCompletingPurchases;
    protected boolean mPurchasingProduct;
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected boolean mIgnoreLocationWhenOpen;

    protected boolean mIsFreezing;
    protected SubViewThrobberView mThrobberView;

    protected void performScriptWhenOpenForItem(MyBooksItem item, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        fields.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("open", fields);
    }

    protected void performScriptWhenCloseForItem(MyBooksItem item, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        fields.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("close", fields);
    }

    protected void performScriptWhenKeepReadingForItem(MyBooksItem item, long durationInMillis, long location) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("item", item.getIdentifier());
        fields.put("location", location);
        fields.put("volume", item.getVolume());
        // Milliseconds become fractional seconds, so 90500 ms is sent as 90.5.
        fields.put("duration", (float) durationInMillis / 1000.0f);
        catalogView.performScriptWhenReadForAction("keep-reading", fields);
    }

    protected void performScriptWhenSaveMarksForItem(ArrayList<PapyrusMark> marks, MyBooksItem item) {

        MainAppCatalogView catalogView = (MainAppCatalogView) mMainController.getCatalogView();

        HashMap<String, Object> fields = new HashMap<>();
        ArrayList<Object> fieldsForMarks = new ArrayList<>();
        // Each mark becomes a map of its own, and an empty mark list still sends the action with
        // an empty "marks" list.
        for (PapyrusMark mark : marks) {
            HashMap<String, Object> fieldsForMark = new HashMap<>();
            fieldsForMark.put("location", mark.getLocation());
            fieldsForMark.put("length", mark.getLength());
            fieldsForMark.put("volume", mark.getVolume());
            fieldsForMark.put("markedTime", mark.getMarkedTime());
            fieldsForMark.put("previewText", mark.getPreviewText());
            fieldsForMark.put("source", mark.getSource());

            fieldsForMarks.add(fieldsForMark);
        }
        fields.put("item", item.getIdentifier());
        fields.put("marks", fieldsForMarks);
        catalogView.performScriptWhenReadForAction("save-marks", fields);
    }

    protected boolean hasEnoughStorage() {

        // The limit is in megabytes and storage is divided by MB with integer division, which
        // truncates; with a limit of 500, 524,288,000 bytes gives 500 and passes, and 525,336,575
        // bytes also gives 500 and passes.
        final int MAXIMUM_STORAGE_SIZE = mUserSettings.getMaximumStorageSize();
        final int MB = 1024 * 1024;
        // A maximum of zero or less means no limit
        return (MAXIMUM_STORAGE_SIZE <= 0 || MAXIMUM_STORAGE_SIZE >= mBooksStorage.getStorageSize() / MB);
    }

    /**
     * Call only after isBookViewControllerPresented() returned true; any other presented
     * controller makes this cast throw ClassCastException.
     */
    protected PapyrusBookViewController getPresentedBookViewController() {
        return (PapyrusBookViewController) getPresentedViewController();
    }

    protected boolean isBookViewControllerPresented() {
        return getPresentedViewController() instanceof PapyrusBookViewController;
    }

    /**
     * Call only after isArticleViewControllerPresented() returned true, for the same cast reason.
     */
    protected PapyrusArticleViewController getPresentedArticleViewController() {
        return (PapyrusArticleViewController) getPresentedViewController();
    }

    protected boolean isArticleViewControllerPresented() {
        return getPresentedViewController() instanceof PapyrusArticleViewController;
    }

    /**
     * The first matching flag wins, so a book flagged as both comic and audio gets the comic
     * controller.
     */
    protected String getBookViewControllerNameForBook(PapyrusBook book) {
        if (book.isComic()) {
            return "ComicViewController";
        }
        else if (book.isWebtoon()) {
            return "WebtoonViewController";
        }
        else if (book.isStory()) {
            return "StoryViewController";
        }
        else if (book.isAudio()) {
            return "AudioBookViewController";
        }
        else {
            return "BookViewController";
        }
    }

    protected Class getClassForName(String preferedPackageName, String name) {

        return BaseKit.getClassFromString(getPackageName(), preferedPackageName, name);
    }

    @Override
    public boolean handleJob(BKJob job) {

        if (job.getName().equals("MainView:SwitchToSubView")) {
            String subView = (String) job.getContext();
            if (subView != null) {
                setSubView(subView);
            }
            // The job finishes 300 ms after the switch, even when the context is null and no sub
            // view was set; returning true claims the job so the superclass never sees it.
            BaseKit.performBlockAfterDelay(300L, new Runnable() {
                @Override
                public void run() {
                    job.finish();
                }
            });
            return true;
        }
        return super.handleJob(job);
    }

    // MainStore.StoreObserver
    // ---------------------------------------------------------------------------------------------
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength) {
        if ((mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog))) {
            String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
            freezeWithProgressMessage(msg);
            if (mThrobberView != null) {
                // Lengths above Integer.MAX_VALUE do not fit the int cast and wrap to another
                // value.
                mThrobberView.setTotalSize((int) contentLength);
            }
        }
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedLength) {
        if ((mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog))) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int) receivedLength);
            }
        }
    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // Only catalogs this controller asked for are tracked in mDownloadingCatalogs; the
        // progress overlay stays up until every catalog in that list has a version, and the result
        // is reported for element 0, the catalog first requested.
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {

            boolean success = true;
            if (catalog.getVersion() != null) {
                // Related catalogs are appended without duplicates, so the same catalog is never
                // fetched twice in one run and the loop below also reaches them.
                for (StoreCatalog catalog0 : mMainStore.getRelatedCatalogs(catalog)) {
                    if (!mDownloadingCatalogs.contains(catalog0)) {
                        mDownloadingCatalogs.add(catalog0);
                    }
                }
                // A minor version of zero asks the store for this same catalog again; returning
                // here keeps the overlay and the list alive until that second update arrives.
                if (catalog.getMinorVersion() == 0) {
                    mMainStore.updateCatalog(catalog);
                    return;
                }
                // Continue with the next catalog that has not been loaded yet
                for (StoreCatalog catalog0 : mDownloadingCatalogs) {
                    if (catalog0.getVersion() == null) {
                        mMainStore.updateCatalog(catalog0);
                        return;
                    }
                }
            }
            else {
                success = false;
            }

            if (success) {
                didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                didFailToLoadCatalog(mDownloadingCatalogs.get(0));
            }

            // Reached only when all tracked catalogs have versions, or when this one came back
            // without a version; clearing the list ends the run.
            unfreeze();
            mDownloadingCatalogs = null;
        }
        else {
            // An untracked catalog is one the user did not wait for: a zero minor version is
            // fetched again silently, otherwise it is activated.
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            else {
                didActivateCatalog(catalog);
            }
        }
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, final StoreCatalog catalog, int error) {
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {

            boolean success = true;
            // A failure on a catalog that already has a version is tolerated: the run continues
            // with the remaining catalogs and can still end in didLoadCatalog.
            if (catalog.getVersion() != null) {
                // Continue with the next catalog that has not been loaded yet
                for (StoreCatalog catalog0 : mDownloadingCatalogs) {
                    if (catalog0.getVersion() == null) {
                        mMainStore.updateCatalog(catalog0);
                        return;
                    }
                }
            }
            else {
                success = false;
            }

            if (success) {
                didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                String msg = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                // Error -1001 swaps in the network-instability message; any other code keeps the
                // generic download-failure text.
                if (error == -1001) {
                    msg = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                alertMessageWithError(msg, error);
            }

            unfreeze();
            mDownloadingCatalogs = null;
        }
        else {
            // An untracked catalog that fails to update is still activated with whatever version
            // it already holds.
            didActivateCatalog(catalog);
        }
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
        // Do nothing
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {
        // Do nothing
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

        updateCatalogView();
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {
        // Do nothing
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product,
                                        StorePoints points, final ArrayList<PaymentInvoice> invoices) {

        String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(msg);

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                // The handler's param is unboxed to boolean, so it must be a non-null Boolean; a
                // null would throw NullPointerException.
                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
                // When a purchase was started in order to open an item, the book opens at once if
                // it is valid, otherwise it is downloaded first.
                if (mItemToOpen != null) {
                    if (mItemToOpen.hasValidBook()) {
                        openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);
                        mItemToOpen = null;
                        mEpisodeToOpen = null;
                    }
                    else {
                        String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                        freezeWithProgressMessage(msg);
                        // The delayed block reads mItemToOpen when it runs, not when it is
                        // scheduled, so the field must not be cleared before then.
                        BaseKit.performBlockAfterDelay(10L, new Runnable() {
                            @Override
                            public void run() {
                                downloadItemImmediately(mItemToOpen);
                            }
                        });
                        // Returning here skips the reset below, so mPurchasingProduct stays true
                        // and mItemToOpen stays set while the download runs.
                        return;
                    }
                }

                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product,
                                                       StorePoints points, int error) {

        // These checks are separate ifs, not else-ifs; whichever codes match, the cleanup below
        // always runs and drops any pending item to open.
        if (error == 401) {
            presentCloudView();
        }

        // With points, the product is bought with those points; without them, the user is sent to
        // buy points for the product.
        if (error == 493) {
            if (points != null) {
                purchaseProductForPoints(points);
            }
            else {
                purchasePointsForProduct(product);
            }
        }

        if (error == 409 || error == 7) {
            String msg = BKResources.getLocalizedString(R.string.msg_store_020, "이미 구매한 항목입니다.");
            // restorePurchases runs only after the alert is dismissed.
            alertMessageWithHandler(msg, new RunBlock() {
                @Override
                public void run(Object param) {
                    restorePurchases();
                }
            });
        }

        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();

        mItemToOpen = null;
        mEpisodeToOpen = null;

        mPurchasingProduct = false;
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList,
                                            StorePoints points, final ArrayList<PaymentInvoice> invoices) {

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});

                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList,
                                                           StorePoints points, int error) {

        if (error == 401) {
            presentCloudView();
        }

        // Unlike the single-product case, error 493 with null points does nothing here.
        if (error == 493) {
            if (points != null) {
                purchaseProductForPoints(points);
            }
        }

        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();

        mPurchasingProduct = false;
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, final ArrayList<PaymentInvoice> invoices) {

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                mCompletingPurchases = false;
            }
        });
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {
        // Do nothing
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, final ArrayList<PaymentInvoice> invoices) {

        // Device repair takes precedence over a plain restore; if neither flag is set, the
        // restored invoices are ignored.
        if (mRepairingDevice) {

            unfreeze();

            // Only ProductInvoice entries repair items, and products the store no longer knows are
            // skipped.
            for (PaymentInvoice invoice : invoices) {
                if (invoice instanceof ProductInvoice) {
                    StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                    if (product != null) {
                        mBooksStorage.repairItemsForProduct(product);
                    }
                }
            }

            removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {

            // The overlay is shown again only if one is already up, which replaces its message; a
            // restore started without an overlay stays silent until the completion message.
            if (mIsFreezing) {
                String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(msg);
            }

            didReceiveInvoicesWithHandler(invoices, new RunBlock() {
                @Override
                public void run(Object param) {

                    boolean ignoreReloading = (boolean) param;
                    String msg = BKResources.getLocalizedString(R.string.msg_store_003, "구매 복원이 완료되었습니다.");
                    showMessage(msg);

                    if (!ignoreReloading) {
                        reloadMyBooksView();
                        reloadPurchasesView();
                    }
                    updateCatalogView();
                    mSuggestHelper.didRestoreProductsWithInvoices(invoices);

                    unfreeze();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                        put("invoices", invoices);
                    }});

                    mRestoringPurchases = false;
                }
            });
        }
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

        if (mRepairingDevice) {
            removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {

            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();

            mRestoringPurchases = false;
        }
    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
        updateCatalogView();
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, final StoreEvent event, final ArrayList<PaymentInvoice> invoices) {

        String msg = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(msg);

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {

                boolean ignoreReloading = (boolean) param;
                String msg = event.getSuccessMessage();
                // A success message is shown even in quiet mode; quiet mode only suppresses the
                // default text.
                if (msg != null || !event.isQuietMode()) {
                    if (msg == null) {
                        msg = BKResources.getLocalizedString(R.string.msg_store_007, "이벤트 참여가 완료되었습니다.");
                    }
                    // The suggest helper is told about the event only when the alert is dismissed,
                    // so a quiet event without a success message never reaches it.
                    alertMessageWithHandler(msg, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            mSuggestHelper.didSubmitEventWithInvoices(event, invoices);
                        }
                    });
                }

                if (!ignoreReloading) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
            }
        });
    }
}
