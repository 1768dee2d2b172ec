package net.jalsavo.storebase;
import java.util.Date;
import java.util.Locale;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Store view that turns purchase, download, reading and points state into the labels, selection,
 * enabled and hidden flags of its object views. Most updaters read per-view properties such as
 * "inverts-value", "format" and "label" so the markup can change how a state is shown.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {
    /**
     * When set, every expiry label stays hidden whatever its date; the check runs last in
     * updateExpiryLabelForProduct so it overrides the date logic.
     */
    private boolean mExpiryLabelsHidden;
    /**
     * Last item and file whose live download progress was bound to a view; each downloading branch
     * below overwrites them.
     */
    protected StoreItem mDownloadingItem;
    protected StoreFile mDownloadingFile;

    //
    // Views
    //
    private void updateExpiredViewForProduct(PapyrusObjectView expiredView, StoreProduct product) {
        Date expiredDate = this.getExpiredDateForProduct(product);
        boolean invertsValue = expiredView.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            // The start value is true while the product has not yet expired; a moment exactly
            // equal to the expiry date still counts as not expired.
            boolean hidden = !new Date().after(expiredDate);
            // After this flip the default is hidden once expired and shown while valid;
            // "inverts-value" keeps the start value, so the view shows only after expiry.
            if (!invertsValue) {
                hidden = !hidden;
            }
            expiredView.setHidden(hidden);
        } else {
            // With no expiry date the view is hidden by default, or shown when "inverts-value" is
            // set.
            expiredView.setHidden(invertsValue ? false : true);
        }
    }

    private void updateExpiredViewForMembership(PapyrusObjectView expiredView, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = this.getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = expiredView.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            // Here the default is the reverse of the product case: once flipped, the view is
            // hidden while the subscription is valid and shown when it is not. A missing
            // subscription or expiry date falls to the else branch.
            boolean hidden = !subscriptionInfo.isValid();
            if (!invertsValue) {
                hidden = !hidden;
            }
            expiredView.setHidden(hidden);
        } else {
            expiredView.setHidden(invertsValue ? false : true);
        }
    }

    private void updateReadingDoneViewForItem(PapyrusObjectView readingDoneView, StoreItem item) {
        // The books storage must hold an entry for the item, because isReadingDone is called on it
        // without a null check.
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneView.boolValueForProperty("inverts-value", false);
        if (booksItem.isReadingDone()) {
            readingDoneView.setHidden(invertsValue ? true : false);
        } else {
            readingDoneView.setHidden(invertsValue ? false : true);
        }
    }

    //
    // Buttons
    //
    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A reward product replaces product for the ownership checks only; productToPurchase keeps
        // the product the button sells.
        StoreProduct rewardProduct = this.getRewardProductForObjectView(purchaseButton);
        StoreProduct productToPurchase = product;
        if (rewardProduct != null) {
            product = rewardProduct;
        }

        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);
        boolean shouldCheck = true;
        if (!product.consumable()) {
            // shouldCheck false means the product is already owned, so the button shows open,
            // download or restore instead of a price. allowsExpiry decides whether time-limited
            // purchases count as owned.
            if (this.containsItemsForProductInPurchasedProducts(product, allowsExpiry)) {
                shouldCheck = false;
            }
        }
        // Both conditions can hold only when a reward product replaced product, since otherwise
        // product and productToPurchase are the same object.
        if (!product.consumable()) {
            if (productToPurchase.consumable()) {
                if (this.isProductPurchased(product)) {
                    shouldCheck = false;
                }
            }
        }
        if (!shouldCheck) {
            // The product's main item, when it has one, takes precedence over the "item" property.
            String item = purchaseButton.valueForProperty("item", null);
            if (product.hasMainItem()) {
                item = product.getMainItem();
            }
            if (item != null) {
                // The button's final state is set in this callback; the activity indicator is
                // stopped further down whether or not the callback has run yet.
                this.getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                    public void run(Object param) {
                        StoreItem mainItem = (StoreItem)param;
                        // The queried item is expected to belong to a purchased product, because
                        // instantItem is called on the result without a null check.
                        StoreProduct expectedProduct = getPurchasedProductContainsItem(mainItem);
                        if (expectedProduct.instantItem() || canOpenItem(mainItem)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_open, "열기"));
                            purchaseButton.setSelected(false);
                            purchaseButton.setEnabled(true);
                        } else {
                            if (isDownloadingItem(mainItem)) {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                                purchaseButton.setSelected(true);
                                // While selected, the button stays tappable unless the markup asks
                                // for it to be disabled, for example so a running download can be
                                // acted on.
                                purchaseButton.setEnabled(disableWhenSelectedForButton(purchaseButton) ? false : true);
                                setDownloadingViewForItem(purchaseButton, mainItem);
                                updateDownloadingButtonForItem(purchaseButton, mainItem);
                                // Remembers this item so progress updates can reach the bound
                                // view.
                                mDownloadingItem = mainItem;
                            } else if (containsItemInDownloadQueue(mainItem)) {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                                purchaseButton.setSelected(true);
                                purchaseButton.setEnabled(disableWhenSelectedForButton(purchaseButton) ? false : true);
                            } else {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_download, "다운로드"));
                                purchaseButton.setSelected(false);
                                purchaseButton.setEnabled(true);
                            }
                        }
                    }
                });
            } else {
                // Without an item identifier, ownership is read from the bookcase. Passing false
                // for allowsExpiry counts only non-expiring purchases, which separates a finished
                // purchase from an active rental.
                if (product.instantItem() || containsItemsForProductInBookcase(product, "normal")) {
                    if (this.containsItemsForProductInPurchasedProducts(product, false)) {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_rentaling, "대여 중"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    }
                } else {
                    // Owned but missing from the bookcase, so the button offers a restore.
                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_restore, "복원"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
            purchaseButton.stopActivityIndicator();
        } else {
            PricingProduct expectedProduct = this.getPricingProductForObjectView(purchaseButton);
            // If there is no purchasable pricing product, the button is left unchanged and its
            // activity indicator keeps running.
            if (expectedProduct != null && expectedProduct.canPurchase()) {
                String label = purchaseButton.valueForProperty("label", null);
                // A "label" property overrides the store's default price text.
                if (label == null) {
                    label = expectedProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
                purchaseButton.stopActivityIndicator();
            }
        }
    }

    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        // Passing true counts expiring purchases too, so an active rental also disables the
        // preview.
        if (this.containsItemsForProductInPurchasedProducts(product, true)) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    private void updateOpenButtonForItem(PapyrusButton openButton, StoreItem item) {
        StoreProduct product = this.getPurchasedProductContainsItem(item);
        if (product != null) {
            openButton.setEnabled(true);
        } else {
            openButton.setEnabled(false);
        }
    }

    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        // When no update is available the button is hidden and deselected, so a stale downloading
        // state never shows.
        if (!this.canUpdateItem(item)) {
            updateButton.setSelected(false);
            updateButton.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(this.hidesWhenSelectedForButton(updateButton) ? true : false);
                this.setDownloadingViewForItem(updateButton, item);
                this.updateDownloadingButtonForItem(updateButton, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(this.hidesWhenSelectedForButton(updateButton) ? true : false);
            } else {
                updateButton.setLabel(updateButton.valueForProperty("label", null));
                updateButton.setSelected(false);
                updateButton.setHidden(false);
            }
        }
    }

    private void updateDownloadButtonForItem(PapyrusButton downloadButton, StoreItem item) {
        // Once the item can be opened there is nothing left to download, so the button is hidden.
        if (this.canOpenItem(item)) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
                this.setDownloadingViewForItem(downloadButton, item);
                this.updateDownloadingButtonForItem(downloadButton, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
            } else {
                downloadButton.setLabel(downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

    private void updateDownloadingButtonForItem(PapyrusButton downloadingButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        // Until some bytes have arrived, the selected label keeps whatever text it had. Progress
        // is a fraction scaled and truncated, e.g. 0.456 gives "45%"; 0.999 still gives "99%".
        if (booksItem.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            // A progress of exactly 1 means the transfer is complete but the item is not yet
            // openable, so the label reads as processing instead of "100%".
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingButton.setSelectedLabel(label);
        }
    }

    private void updateDownloadButtonForFile(PapyrusButton downloadButton, StoreFile file) {
        // A valid file is already present locally, so the download button is hidden.
        if (file.isValid()) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (this.getFileStorage().isDownloadingFile(file)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
                this.setDownloadingViewForFile(downloadButton, file);
                this.updateDownloadingButtonForFile(downloadButton, file);
                mDownloadingFile = file;
            } else if (this.getFileStorage().containsFileInDownloadQueue(file)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
            } else {
                downloadButton.setLabel(downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

    private void updateDownloadingButtonForFile(PapyrusButton downloadingButton, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingButton.setSelectedLabel(label);
        }
    }

    private void updateReadingProgressButtonForItem(PapyrusButton readingProgressButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        String format = readingProgressButton.valueForProperty("format", "%.0f%%");
        // The reading progress is formatted as it is, with no scaling by 100 as in the download
        // progress; a custom "format" must accept one floating-point argument.
        readingProgressButton.setLabel(String.format(format, booksItem.getReadingProgress()));
    }

    private void updateReadingDoneButtonForItem(PapyrusButton readingDoneButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneButton.boolValueForProperty("inverts-value", false);
        if (booksItem.isReadingDone()) {
            readingDoneButton.setSelected(invertsValue ? false : true);
        } else {
            readingDoneButton.setSelected(invertsValue ? true : false);
        }
    }

    private void updatePointsButtonForPoints(PapyrusButton pointsButton, StorePoints points) {
        PricingProduct expectedProduct = this.getPricingProductForObjectView(pointsButton);
        if (expectedProduct != null && expectedProduct.canPurchase()) {
            PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
            // Enabled only when the points balance covers the raw price; missing points info
            // counts as too little.
            if (pointsInfo == null || pointsInfo.getTotalAmount() < expectedProduct.getRawPrice()) {
                pointsButton.setEnabled(false);
            } else {
                pointsButton.setEnabled(true);
            }
        } else {
            pointsButton.setEnabled(false);
        }
    }

    private void updateWishlistButtonForItem(PapyrusButton wishlistButton, StoreItem item) {
        if (this.getWishList().containsItem(item)) {
            wishlistButton.setEnabled(false);
        } else {
            wishlistButton.setEnabled(true);
        }
    }

    //
    // Labels
    //
    private void updatePriceLabelForProduct(PapyrusLabel priceLabel, StoreProduct product) {
        PricingProduct expectedProduct = this.getPricingProductForObjectView(priceLabel);
        // If there is no purchasable pricing product, the label text is left as is and its spinner
        // keeps running.
        if (expectedProduct != null && expectedProduct.canPurchase()) {
            priceLabel.setText(expectedProduct.getDefaultPrice());
            priceLabel.stopActivityIndicator();
        }
    }

    private void updateDownloadLabelForItem(PapyrusLabel downloadLabel, StoreItem item) {
        if (this.canOpenItem(item)) {
            downloadLabel.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadLabel.setHidden(false);
                this.setDownloadingViewForItem(downloadLabel, item);
                this.updateDownloadingLabelForItem(downloadLabel, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadLabel.setHidden(false);
            } else {
                downloadLabel.setHidden(true);
            }
        }
    }

    private void updateDownloadingLabelForItem(PapyrusLabel downloadingLabel, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        if (booksItem.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingLabel.setText(label);
        }
    }

    private void updateDownloadLabelForFile(PapyrusLabel downloadLabel, StoreFile file) {
        if (file.isValid()) {
            downloadLabel.setHidden(true);
        } else {
            if (this.getFileStorage().isDownloadingFile(file)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadLabel.setHidden(false);
                this.setDownloadingViewForFile(downloadLabel, file);
                this.updateDownloadingLabelForFile(downloadLabel, file);
                mDownloadingFile = file;
            } else if (this.getFileStorage().containsFileInDownloadQueue(file)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadLabel.setHidden(false);
            } else {
                downloadLabel.setHidden(true);
            }
        }
    }

    private void updateDownloadingLabelForFile(PapyrusLabel downloadingLabel, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingLabel.setText(label);
        }
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel readingProgressLabel, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        String format = readingProgressLabel.valueForProperty("format", "%.0f%%");
        readingProgressLabel.setText(String.format(format, booksItem.getReadingProgress()));
    }

    private void updatePurchaseDateLabelForProduct(PapyrusLabel purchaseDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
        String format = purchaseDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = purchaseDateLabel.localeForProperty("locale");
        // A missing purchase record or date clears the label instead of keeping old text.
        if (purchaseInfo == null || purchaseInfo.getPurchaseDate() == null) {
            purchaseDateLabel.setText(null);
        } else {
            purchaseDateLabel.setText(this.getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale));
        }
    }

    private void updateExpiredDateLabelForProduct(PapyrusLabel expiredDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
        String format = expiredDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = expiredDateLabel.localeForProperty("locale");
        if (purchaseInfo == null || purchaseInfo.getExpiredDate() == null) {
            expiredDateLabel.setText(null);
        } else {
            expiredDateLabel.setText(this.getStringFromDate(purchaseInfo.getExpiredDate(), format, locale));
        }
    }

    private void updateExpiryLabelForProduct(PapyrusLabel expiryLabel, StoreProduct product) {
        Date expiredDate = this.getExpiredDateForProduct(product);
        boolean hidesWhenExpired = expiryLabel.boolValueForProperty("hides-when-expired", false);
        if (expiredDate != null) {
            // Past the expiry date the label shows the expired text, or hides if
            // "hides-when-expired" is set; before it, the remaining time is shown.
            if (new Date().after(expiredDate)) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(hidesWhenExpired ? true : false);
            } else {
                expiryLabel.setText(this.getExpiryStringFromDate(expiredDate));
                expiryLabel.setHidden(false);
            }
        } else {
            expiryLabel.setHidden(true);
        }
        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    private void updatePointsLabelForPoints(PapyrusLabel pointsLabel, StorePoints points) {
        // Both points info and points.getType() are dereferenced without null checks here, so both
        // must be present.
        PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
        if (points.getType().equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            pointsLabel.setText(this.getStringFromTime(pointsInfo.getTotalAmount(), format));
        } else {
            int min = pointsLabel.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            // Every "#_" in the format is replaced by the formatted number, e.g. "#_ P" becomes
            // "<number> P"; the default format shows just the number.
            String format = pointsLabel.formatForProperty("format", "#_");
            String number = this.getDecimalFromNumber(pointsInfo.getTotalAmount(), min);
            pointsLabel.setText(format.replace("#_", number));
        }
        pointsLabel.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel pointsLabel, StoreProduct product) {
        long amount = this.getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();
        // The product's points type may be null, which is treated as a plain number rather than
        // time.
        if (type != null && type.equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            pointsLabel.setText(this.getStringFromTime(amount, format));
        } else {
            int min = pointsLabel.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = pointsLabel.formatForProperty("format", "#_");
            String number = this.getDecimalFromNumber(amount, min);
            pointsLabel.setText(format.replace("#_", number));
        }
        pointsLabel.stopActivityIndicator();
    }

    private void updateRefillLabelForPoints(PapyrusLabel refillLabel, StorePoints points) {
        PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
        if (pointsInfo.getRefillDate() != null) {
            // A refill date already past hides the label; with no refill date the static "text"
            // property is shown instead.
            if (new Date().after(pointsInfo.getRefillDate())) {
                refillLabel.setHidden(true);
            } else {
                refillLabel.setText(this.getExpiryStringFromDate(pointsInfo.getRefillDate()));
                refillLabel.setHidden(false);
            }
        } else {
            refillLabel.setText(refillLabel.valueForProperty("text"));
            refillLabel.setHidden(false);
        }
        refillLabel.stopActivityIndicator();
    }

}
