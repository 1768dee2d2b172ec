package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements
        MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
        ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver,
        VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate,
        UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate, PapyrusMarksView.Delegate
{
    protected ArticleStore mArticleStore;
    protected MainStore mMainStore;

    // downloading
    protected StoreFileStorage mFileStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFile mDownloadingFile;
    protected StoreFile mFileToPrompt;
    protected MyBooksItem mDownloadingItem;
    protected MyBooksItem mItemToPrompt;
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected boolean mIgnoreAddingItems;

    protected BookcaseStorage mBookcaseStorage;

    protected ArrayList<StoreCatalog> mDownloadingCatalogs;

    protected PapyrusArticle mDownloadingArticle;

    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mMembershipProducts;

    protected BKView mPopupView;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;

    protected RunBlock mHandlerForCatalog;

    /**
     * Storage work runs in the background and the UI work on the main thread. The bookcase storage
     * is synchronized before switching threads, and the handler runs last, once, with null.
     */
    protected void didReceiveProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<>();

                // 구매한 item에 대한 내부 처리
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                    // ignoreAdding is decided once per invoice, so every item of that product
                    // follows the same rule. It only affects the default bookcase, not the
                    // purchases bookcase.
                    boolean ignoreAdding = mIgnoreAddingItems || ignoresAddingItemsForProduct(product, "normal");

                    for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
                        StoreItem item = mMainStore.getItemForIdentifier(itemIdentifier);
                        // The product recorded on the item is the purchased product that contains
                        // the item. It may differ from the invoice's product.
                        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                        Date expiredDate = getExpiredDateForItem(item, purchasedProduct);

                        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                        booksItem.setType("normal");
                        booksItem.setProduct(purchasedProduct.getIdentifier());
                        booksItem.setTitle(item.getTitle());
                        booksItem.setShortTitle(item.getShortTitle());
                        booksItem.setAuthor(item.getAuthor());
                        booksItem.setPublisher(item.getPublisher());
                        booksItem.setPublicationDate(item.getPublicationDate());
                        booksItem.setExpiredDate(expiredDate);
                        booksItem.synchronize();

                        // The containment check keeps an item from being added to the default
                        // bookcase twice. Only newly added items go into itemsToAdd.
                        if (!ignoreAdding && !mBookcaseStorage.containsItemInBookcase(booksItem, defaultBookcase)) {
                            mBookcaseStorage.addItemToBookcase(booksItem, defaultBookcase);
                            itemsToAdd.add(booksItem);
                        }

                        // Purchased items always go into the purchases bookcase, even when adding
                        // to the default bookcase is ignored.
                        if (!mBookcaseStorage.containsItemInPurchasesBookcase(booksItem)) {
                            mBookcaseStorage.addItemToPurchasesBookcase(booksItem);
                        }
                    }
                }

                mBookcaseStorage.synchronize();

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The notice and expiry flag are skipped when nothing new reached the
                        // default bookcase.
                        if (itemsToAdd.size() > 0) {
                            didAddItems(itemsToAdd, defaultBookcase);
                        }

                        // The download is scheduled before the catalog view is updated and before
                        // the caller's handler runs.
                        downloadMainItemForInvoices(invoices);
                        updateCatalogView();
                        handler.run(null);
                    }
                });
            }
        });
    }

    /**
     * Compares against the subscription list saved on the previous call. Membership products that
     * disappeared are purged first, and the catalog reload happens in the purge callback. For
     * example, old memberships [A, B] and new [A] purge [B]. If nothing disappeared, the catalog
     * reloads at once.
     */
    protected void didUpdateMemberships() {
        if (isMembershipsChanged(mMainStore.getSubscriptionList())) {
            ArrayList<String> productsToPurge = new ArrayList<>(mMembershipProducts);
            ArrayList<String> membershipProducts = mMainStore.getProductIdentifiersForMemberships();

            productsToPurge.removeAll(membershipProducts);
            if (productsToPurge.size() > 0) {
                purgeProductListForIdentifiers(productsToPurge, new RunBlock() {
                    @Override
                    public void run(Object param) { reloadCatalogView(); }
                });
            } else {
                reloadCatalogView();
            }

            // The membership list is replaced only after the purge request, which was given its
            // own copy.
            mMembershipProducts.clear();
            mMembershipProducts.addAll(membershipProducts);
        } else {
            updateCatalogView();
        }

        // Saving this snapshot makes the next call compare against the current list.
        mLastSubscriptionList.clear();
        mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
    }

    protected void didUpdatePoints() {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            bookController.didUpdatePoints();
        }

        updateCatalogView();
    }

    protected void didAddItems(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        // 알림 처리
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_023,
                "‘%s’에 도서가 추가되었습니다.");
        String message = String.format(template, bookcase.getTitle());
        showMessage(message);

        // 유효기간이 있는 도서를 포함했다면 해당 서재 업데이트가 필요하다는 플래그 설정
        if (hasExpiryItems(items)) {
            // Marks the bookcase as holding expiring items, so it is known to need an update.
            bookcase.setObjectForKey("hasRecentExpiry", true);
        }
    }

    /**
     * Returns true if any identifier is new, any expired date changed, or any earlier identifier
     * is now missing. It works on a copy, so mLastSubscriptionList is not altered. For example,
     * last {A:d1, B:d2} and new {A:d1} gives true, because B is left over. Two empty lists give
     * false.
     */
    protected boolean isMembershipsChanged(HashMap<String, SubscriptionInfo> subscriptionList) {
        HashMap<String, SubscriptionInfo> lastSubscriptionList = new HashMap<>(mLastSubscriptionList);

        // 새로운 구독 목록이 이전 호출시의 정보와 다른지 검사 (expired date가 달라졌는지)
        for (String identifier : subscriptionList.keySet()) {
            SubscriptionInfo lastSubscriptionInfo = lastSubscriptionList.get(identifier);
            Date expiredDate = subscriptionList.get(identifier).getExpiredDate();

            if (lastSubscriptionInfo == null || !lastSubscriptionInfo.isEqualToExpiredDate(expiredDate))
                return true;

            // Removing matched identifiers leaves only those missing from the new list.
            lastSubscriptionList.remove(identifier);
        }

        //　이전 호출시의 정보 중 이번의 호출 목록에 포함되지 않은 경우
        if (lastSubscriptionList.size() > 0)
            return true;

        return false;
    }

    protected boolean hasExpiryItems(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (item.getExpiredDate() != null)
                return true;
        }
        return false;
    }

    protected void downloadMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        // main product가 단 하나인 경우에는 해당 도서의 다운로드를 예약함.
        StoreItem mainItem = getMainItemForInvoices(invoices);
        // A null result means zero, or more than one, main item among the invoices.
        if (mainItem == null || !mainItem.isDownloadable())
            return;

        // 현재 오픈하려는 아이템과 동일한 아이템일 경우 자동으로 다른 콘텐츠 다운로드를 하지 않음
        if (mItemToOpen != null && mainItem.getIdentifier().equals(mItemToOpen.getIdentifier()))
            return;

        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(mainItem.getIdentifier());
        // No download is scheduled if the book is already valid or already queued.
        if (!booksItem.hasValidBook() && !mBooksStorage.containsItemInDownloadQueue(booksItem)) {
            scheduleDownloadingItem(booksItem);
        }

        mItemToOpen = null;
        mEpisodeToOpen = null;
    }

    protected StoreItem getMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        ArrayList<String> mainItems = new ArrayList<>();

        for (ProductInvoice invoice : invoices) {
            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            if (product != null && product.hasMainItem())
                mainItems.add(product.getMainItem());
        }

        // The count is exact, so duplicates count twice. Two invoices whose products share the
        // same main item give size 2 and return null.
        return (mainItems.size() == 1) ? mMainStore.getItemForIdentifier(mainItems.get(0)) : null;
    }

    protected void didLoadCatalog(final StoreCatalog catalog) {
        // A caller-supplied handler takes priority. It is used once and cleared afterwards, so the
        // next load falls back to the default handler.
        RunBlock handler = mHandlerForCatalog != null ? mHandlerForCatalog : new RunBlock() {
            @Override
            public void run(Object param) {
                String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                freezeWithMessage(message);

                // Presentation runs 10 ms later, after this call returns. The screen stays frozen
                // with the loading message until presentation finishes and unfreeze is called.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        // Only a catalog named "MainApp" that has an app ID opens as an app view.
                        // All other catalogs open the store view.
                        if (catalog.getAppID() != null && catalog.getName().equals("MainApp")) {
                            presentAppViewController(catalog);
                        } else {
                            presentStoreViewForCatalog(catalog);
                        }

                        unfreeze();
                        didActivateCatalog(catalog);
                    }
                });
            }
        };

        // 호출부에서 넣어주는 핸들러가 있다면 먼저 사용, 아닐 시에는 기본 handler 사용.
        handler.run(null);
        mHandlerForCatalog = null;
    }

    protected void didFailToLoadCatalog(StoreCatalog catalog) {
        String message = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(message);
        // A catalog that failed to load is discarded after the alert.
        catalog.discard();
    }

    protected void didLoadBookForItem(MyBooksItem item, String episode, boolean ignoreLocation) {
        // With ignoreLocation, the item's default location replaces the most recently read
        // location.
        long location = item.getRecentLocationForEpisode(episode);
        if (ignoreLocation)
            location = item.getDefaultLocationForEpisode(episode);

        // When the contents popup is showing, only its contents are reloaded, and the computed
        // location is not used.
        if (isContentsViewPresented()) {
            PapyrusContentsView contentsView = (PapyrusContentsView)mPopupView;
            contentsView.reloadContents();
        } else if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookController = getPresentedBookViewController();
            // An already presented book view is reused and given the new book, instead of
            // presenting another.
            bookController.setBook(item.getBook(), episode, location, ignoreLocation);
        } else {
            presentBookViewControllerForEpisode(item.getBook(), episode, location, ignoreLocation);
        }
    }

    protected void didFailToLoadBookForItem(MyBooksItem item) {
        String message = BKResources.getLocalizedString(R.string.msg_mybooks_001, "도서 데이터의 업데이트가 필요합니다.");
        alertMessage(message);
        item.discardBook();
    }

    protected void didLoadArticle(PapyrusArticle article) {
        if (isArticleViewControllerPresented()) {
            PapyrusArticleViewController articleController = getPresentedArticleViewController();
            long location = article.getRecentLocationForEpisode(null);

            // The presented controller may still be null here, in which case the article is not
            // shown.
            if (articleController != null) {
                articleController.setBook(article, null, location, false);
            }
        } else {
            presentArticleViewController(article);
        }
    }

    protected void didFailToLoadArticle(PapyrusArticle article) {
        String message = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(message);
        article.discard();
    }

    //------------------------------------------------------------------------------------------------------
    // Event
    //------------------------------------------------------------------------------------------------------

    protected void processDeferredEvent(StoreEvent event) {
        // URL을 판독해서 열 수 없는 경우 에러 메시지 표시 (열 수 있는 경우 진행)
        if (event.getType().equals("install")) {
            Uri url = URLUtils.getURLWithString(event.getURL());

            // "package" URLs are checked by whether the package named in the host is installed.
            // Other URLs are checked by whether they can be opened. Events of any other type are
            // submitted without checks.
            if (url.getScheme().equals("package") && !BaseKit.isPackageInstalled(url.getHost())) {
                alertMessage(event.getFailMessage());
                return;
            }
            if (!url.getScheme().equals("package") && !BaseKit.canOpenURL(url)) {
                alertMessage(event.getFailMessage());
                return;
            }
        }

        submitEvent(event);
    }

    //------------------------------------------------------------------------------------------------------
    // Downloading, Removal
    //------------------------------------------------------------------------------------------------------

    protected void downloadItemImmediately(MyBooksItem item) {
        // An item that is already downloading is not restarted, but this controller still becomes
        // the delegate.
        if (!mBooksStorage.isDownloadingItem(item))
            mBooksStorage.downloadItemImmediately(item);

        // The previous delegate is saved before this controller takes over.
        mLastBooksStorageDelegate = mBooksStorage.getDelegate();
        mBooksStorage.setDelegate(this);
        mDownloadingItem = item;
    }

    protected void downloadFileImmediately(StoreFile file) {
        if (!mFileStorage.isDownloadingFile(file))
            mFileStorage.downloadFileImmediately(file);

        // Same delegate handover as for items: the previous file-storage delegate is saved first.
        mLastFileStorageDelegate = mFileStorage.getDelegate();
        mFileStorage.setDelegate(this);
        mDownloadingFile = file;
    }

    protected void downloadCatalogImmediately(StoreCatalog catalog) {
        // The requested catalog comes first, followed by its related catalogs.
        ArrayList<StoreCatalog> downloadingCatalogs = new ArrayList<>();
        downloadingCatalogs.add(catalog);
        downloadingCatalogs.addAll(mMainStore.getRelatedCatalogs(catalog));

        mMainStore.updateCatalog(catalog);
        mDownloadingCatalogs = downloadingCatalogs;
    }

    protected void downloadArticleImmediately(PapyrusArticle article) {
        String pathToDownload = getPathForDownloadArticle(article);
        mArticleStore.downloadArticle(article.getIdentifier(), pathToDownload);
        mDownloadingArticle = article;
    }

    protected String getPathForDownloadArticle(PapyrusArticle article) {
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        // Example: identifier "abc" gives <cache>/Downloads/abc.bxp.
        String filename = String.format("%s.bxp", article.getIdentifier());
        return BKString.getStringByAppendingPathComponent(basePath, filename);
    }

    // Cancel

    public void promptToCancelDownloadingItem(MyBooksItem item) {
        // A file being unzipped gets a wait message instead of a cancel prompt, and mItemToPrompt
        // is left unchanged.
        if (item.isUnzippingFile()) {
            String message = BKResources.getLocalizedString(R.string.msg_mybooks_031,
                    "처리 중입니다. 잠시만 기다려 주세요.");
            showMessage(message);
            return;
        }

        String template = BKResources.getLocalizedString(R.string.msg_mybooks_002,
                "「%s」의 다운로드를 취소하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1011 tells this prompt apart from 1013 and 1015, which also store their
        // target in mItemToPrompt.
        promptMessageWithNumber(
                1011,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        // The item is stored after the prompt is shown, so the answer can act on it.
        mItemToPrompt = item;
    }

    public void promptToCancelDownloadingFile(StoreFile file) {
        String message = BKResources.getLocalizedString(R.string.msg_data_002, "다운로드를 취소하시겠습니까?");

        // Prompt number 1012 tells this prompt apart from 1014, which also stores its target in
        // mFileToPrompt.
        promptMessageWithNumber(
                1012,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    // Remove

    public void promptToRemoveItem(MyBooksItem item) {
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_004,
                "「%@」 도서를 삭제하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1013 marks removal of the item stored in mItemToPrompt.
        promptMessageWithNumber(
                1013,
                BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    public void promptToRemoveFile(StoreFile file) {
        String template = BKResources.getLocalizedString(R.string.msg_file_001,
                "‘%@’ 파일을 삭제하시겠습니까?");
        String message = String.format(template, file.getFilename());

        // Prompt number 1014 marks removal of the file stored in mFileToPrompt.
        promptMessageWithNumber(
                1014,
                BKResources.getLocalizedString(R.string.alert_delete_data, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    // Discard

    public void promptToDiscardBookForItem(MyBooksItem item) {
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_009,
                "「%@」의 도서 데이터를 제거하시겠습니까?");
        String message = String.format(template, item.getTitle());

        // Prompt number 1015 marks discarding the book data of the item in mItemToPrompt.
        promptMessageWithNumber(
                1015,
                BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    //------------------------------------------------------------------------------------------------------
    // Forwarding (StoreViewBaseController)
    //------------------------------------------------------------------------------------------------------

    protected void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        // Forwarded only when the topmost sub view controller is a StoreViewBaseController.
        // Otherwise the call does nothing.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.scheduleActionWhenDoneWithParams(params);
        }
    }

    protected void cancelScheduledActionWhenDone() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.cancelScheduledActionWhenDone();
        }
    }

    protected void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.performActionWhenDoneWithResult(null);
        }
    }

    // Script

    protected void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        // Same forwarding rule as for actions: nothing happens unless the topmost controller is a
        // StoreViewBaseController.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.scheduleScriptWhenDoneWithParams(params);
        }
    }

    protected void cancelScheduledScriptWhenDone() {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.cancelScheduledScriptWhenDone();
        }
    }

    protected void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostController;
            storeViewController.performScriptWhenDoneWithResult(null);
        }
    }
}
