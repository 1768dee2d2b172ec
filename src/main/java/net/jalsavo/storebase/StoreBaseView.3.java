package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreBaseView extends BKView
    implements PapyrusSbmlView.Delegate,
               PanesObjectView.DataSource,
               PanesObjectView.Delegate,
               BannerObjectView.DataSource,
               BannerObjectView.Delegate,
               ShowcaseObjectView.DataSource,
               ShowcaseObjectView.Delegate,
               CardObjectView.DataSource,
               CardObjectView.Delegate,
               CellObjectView.DataSource,
               CellObjectView.Delegate,
               WidgetObjectView.DataSource,
               StoreBaseViewExport
{
    private ArrayList<StoreObjectView>      mStoreViews;
    private ArrayList<ShowcaseObjectView>   mShowcaseViews;
    protected View                          mDefaultCoverView;
    protected boolean                       mExtendingDisplayUnit;
    /**
     * Read inside the store callbacks, so setting it while an extension is running suppresses that
     * extension's handlers.
     */
    protected boolean                       mCancelExtending;
    /**
     * Single slot filled by schedulePostExtendHandler and run, then cleared, by
     * didFinishExtendJobs.
     */
    protected RunBlock                      mPostExtendHandler;
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    private StoreCatalog                    mCatalog;

    /**
     * Nested views are asked first, so the deepest host owning the object view wins. This view is
     * returned only when one of its own store views is the object view itself. Returns null when
     * no branch matches.
     */
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        for (StoreObjectView storeView : mStoreViews) {
            StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
            if (hostView != null)
                return hostView;
            if (storeView.isEqualToObjectView(objectView))
                return this;
        }
        return null;
    }

    public ShowcaseObjectView getShowcaseView()
    {
        // The first showcase view, or null when none exist.
        return (mShowcaseViews.size() > 0) ? mShowcaseViews.get(0) : null;
    }

    /**
     * Returns a new list, so changing it does not alter mShowcaseViews. It is empty when no
     * showcase view is sortable.
     */
    public ArrayList<ShowcaseObjectView> getShowcaseViewsSortable()
    {
        ArrayList<ShowcaseObjectView> views = new ArrayList<>();
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            if (showcaseView.isSortable())
                views.add(showcaseView);
        }
        return views;
    }

    /**
     * Never returns null. Lookup order is the main catalog, then the given subcatalog. If both
     * miss, a placeholder category is built with "has-own-sbml" set to "yes". Its owner is the
     * subcatalog when one was given, else the main catalog's identifier. For example, identifier
     * "x" in subcatalog "s", found nowhere, gives a category "x" owned by "s".
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalog)
    {
        DisplayUnit category = getCatalog().getCategoryForIdentifier(identifier);
        String owner = getCatalog().getIdentifier();
        if (category == null) {
            if (subcatalog != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                owner = subcatalog;
            }
        }
        if (category == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(identifier, "category", owner, dataDict);
        }
        return category;
    }

    /**
     * Marks an extension as running and clears any earlier cancel. Every path ends with the unit
     * marked extended. Only when mCancelExtending is still false at the moment the store calls
     * back do the caller's handler and any scheduled post-extend handler run.
     */
    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler)
    {
        mExtendingDisplayUnit = true;
        mCancelExtending = false;

        if (displayUnit.dataDownloadable()) {
            final Uri dataURL = BKHashMap.getURLForKey(displayUnit.getDataDict(), "data-url");
            if (dataURL != null) {
                // A "data-url" means the unit's data is downloaded and parsed off the main thread
                // before the store extends it.
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // 1. download and parse display-unit
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> dataDict = (HashMap<String, Object>)BKJsonParser.parseContentsOfURL(dataURL);
                        // A failed download or parse gives null. The unit then keeps only its
                        // current data and is still extended.
                        if (dataDict != null)
                            displayUnit.appendDataDict(dataDict);
                        // 2. extend
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // Set before the cancel check, so a cancelled extension still
                                // leaves the unit marked extended.
                                displayUnit.setExtended(true);
                                if (!mCancelExtending)
                                    didFinishExtendJobs(handler);
                            }
                        });
                    }
                });
            } else {
                // With no "data-url", the store is asked for a matching unit in this catalog. A
                // null answer leaves the unit unchanged, and extension goes on anyway.
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit auxiliary = (DisplayUnit)param;
                        if (auxiliary != null)
                            displayUnit.updateDisplayUnit(auxiliary);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                displayUnit.setExtended(true);
                                if (!mCancelExtending)
                                    didFinishExtendJobs(handler);
                            }
                        });
                    }
                });
            }
        } else {
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object param) {
                    displayUnit.setExtended(true);
                    if (!mCancelExtending)
                        didFinishExtendJobs(handler);
                }
            });
        }
    }


    /**
     * Only one handler is held. A second call during the same extension replaces the first, which
     * then never runs. When no extension is running, the handler runs at once on the calling
     * thread.
     */
    public void schedulePostExtendHandler(RunBlock handler)
    {
        if (mExtendingDisplayUnit) {
            mPostExtendHandler = handler;
        } else {
            handler.run(null);
        }
    }

    /**
     * Order matters: the caller's handler runs first, then the single pending post-extend handler.
     * mExtendingDisplayUnit stays true until both have returned.
     */
    protected void didFinishExtendJobs(RunBlock handler)
    {
        handler.run(null);

        if (mPostExtendHandler != null)
            mPostExtendHandler.run(null);
        mPostExtendHandler = null;
        mExtendingDisplayUnit = false;
    }


    /**
     * On a cache hit the image is applied at once. On a miss the load is queued on the icon view's
     * own operations.
     */
    public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String identifier) {
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage iconImage = imageCache.getImageForKey(identifier);
        if (iconImage == null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    getMainStore().loadAppIconForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage iconImage = (PapyrusImage)param;
                            // The view may be gone by the time the store answers. Its image is
                            // then skipped, but the result is still cached under the identifier.
                            if (!iconView.destroyed())
                                didLoadIconImage(iconImage, iconView);
                            imageCache.setImageForKey(identifier, iconImage);
                        }
                    });
                }
            };
            iconView.addOperation(operation);
        } else {
            didLoadIconImage(iconImage, iconView);
        }
    }

    /**
     * Reflection lets any object view take the image without sharing a type. getMethod finds only
     * public methods, including inherited ones, and throws rather than returning null. So a view
     * without didLoadImage, or one whose didLoadImage throws, falls through to setImage. If that
     * also fails, the image is dropped silently.
     */
    public void didLoadIconImage(PapyrusImage iconImage, PapyrusObjectView iconView)
    {
        try {
            Method method = iconView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(iconView, iconImage);
        } catch (Exception e) {
            try {
                Method method = iconView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(iconView, iconImage);
            } catch (Exception ex) {
                // nothing
            }
        }
    }

    /**
     * On a cache hit the image is applied at once. On a miss the load is queued on the cover
     * view's operations. The source depends on "uses-own-cover": the book's own cover image, or
     * the store's cover loader.
     */
    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage coverImage = imageCache.getImageForKey(identifier);
        if (coverImage == null) {
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        // The cover is read from the book with this identifier inside the queued
                        // operation, not on the caller's thread.
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final PapyrusImage coverImage = book.getCoverImage();
                        // A book without a cover image leaves the view untouched and caches
                        // nothing.
                        if (coverImage != null) {
                            // The image is applied on the main thread, because this operation need
                            // not run there.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!coverView.destroyed())
                                        didLoadCoverImage(coverImage, coverView);
                                }
                            });
                            // Caching happens right after posting, so it may complete before the
                            // view shows the image.
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                };
                coverView.addOperation(operation);
            } else {
                // Read before queuing, so a property change after this call does not affect this
                // load.
                final boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                PapyrusImage coverImage = (PapyrusImage)param;
                                // A destroyed view skips the image, but the loaded cover is still
                                // cached.
                                if (!coverView.destroyed())
                                    didLoadCoverImage(coverImage, coverView);
                                imageCache.setImageForKey(identifier, coverImage);
                            }
                        });
                    }
                };
                coverView.addOperation(operation);
            }
        } else {
            didLoadCoverImage(coverImage, coverView);
        }
    }

    /**
     * Same lookup as didLoadIconImage: public didLoadImage first, then setImage, and silence if
     * both fail.
     */
    public void didLoadCoverImage(PapyrusImage coverImage, PapyrusObjectView coverView)
    {
        try {
            Method method = coverView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(coverView, coverImage);
        } catch (Exception e) {
            try {
                Method method = coverView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(coverView, coverImage);
            } catch (Exception ex) {
                // nothing
            }
        }
    }

    public void setDefaultCoverView(View coverView)
    {
        mDefaultCoverView = coverView;
    }

    /**
     * Built lazily on first request. Setting null through setDefaultCoverView makes the next call
     * build a fresh pseudo cover view.
     */
    public View getDefaultCoverView()
    {
        if (mDefaultCoverView == null)
            mDefaultCoverView = getPseudoCoverView();
        return mDefaultCoverView;
    }

    /**
     * The getters return lists, so several views can be registered for one identifier. The key
     * string "expiredView" is shared with the membership variant but goes through a different
     * helper.
     */
    public void setExpiredViewForProductIdentifier(PapyrusObjectView expiredView, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiredView, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView expiredView, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredView, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView readingDoneView, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingDoneView, "readingDoneView", identifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneView", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton purchaseButton, String identifier)
    {
        setObjectForKeyWithProductIdentifier(purchaseButton, "purchaseButton", identifier);
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseButton", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton previewButton, String identifier)
    {
        setObjectForKeyWithProductIdentifier(previewButton, "previewButton", identifier);
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("previewButton", identifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton openButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(openButton, "openButton", identifier);
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("openButton", identifier);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton updateButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(updateButton, "updateButton", identifier);
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("updateButton", identifier);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton downloadButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(downloadButton, "downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    /**
     * The key "downloadButton" is also used by the item-identifier variant. Here it is paired with
     * filename and basePath through the filename helper.
     */
    public void setDownloadButtonForFilename(PapyrusButton downloadButton, String filename, String basePath)
    {
        setObjectForKeyWithFilename(downloadButton, "downloadButton", filename, basePath);
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String basePath)
    {
        return getObjectForKeyWithFilename("downloadButton", filename, basePath);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton readingProgressButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingProgressButton, "readingProgressButton", identifier);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton readingDoneButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingDoneButton, "readingDoneButton", identifier);
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", identifier);
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton pointsButton, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(pointsButton, "pointsButton", identifier);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton wishlistButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(wishlistButton, "wishlistButton", identifier);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("wishlistButton", identifier);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel priceLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(priceLabel, "priceLabel", identifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("priceLabel", identifier);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel downloadLabel, String identifier)
    {
        setObjectForKeyWithItemIdentifier(downloadLabel, "downloadLabel", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel downloadLabel, String filename, String basePath)
    {
        setObjectForKeyWithFilename(downloadLabel, "downloadLabel", filename, basePath);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String basePath)
    {
        return getObjectForKeyWithFilename("downloadLabel", filename, basePath);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel purchaseDateLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(purchaseDateLabel, "purchaseDateLabel", identifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiredDateLabel, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel expiryLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiryLabel, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel readingProgressLabel, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingProgressLabel, "readingProgressLabel", identifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", identifier);
    }

    public void setPointsLabelForPointsIdentifier(PapyrusLabel pointsLabel, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(pointsLabel, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel refillLabel, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(refillLabel, "refillLabel", identifier);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("refillLabel", identifier);
    }

    /**
     * The key "pointsLabel" is also used with points identifiers, through a different helper.
     */
    public void setPointsLabelForProductIdentifier(PapyrusLabel pointsLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(pointsLabel, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("pointsLabel", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton subscribeButton, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(subscribeButton, "subscribeButton", identifier);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel subscribeDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(subscribeDateLabel, "subscribeDateLabel", identifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", identifier);
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredDateLabel, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel expiryLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiryLabel, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredDateLabel, "membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    public void setMediaButtonForURL(PapyrusButton mediaButton, Uri url)
    {
        setObjectForKeyWithURL(mediaButton, "mediaButton", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public void setMediaLabelForURL(PapyrusLabel mediaLabel, Uri url)
    {
        setObjectForKeyWithURL(mediaLabel, "mediaLabel", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView mediaProgressView, Uri url)
    {
        setObjectForKeyWithURL(mediaProgressView, "mediaProgressView", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public void setMediaSliderForURL(PapyrusLabel mediaLabel, Uri url)
    {
        setObjectForKeyWithURL(mediaLabel, "mediaSlider", url);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView noticeMark, String identifier)
    {
        setObjectForKeyWithCatalogIdentifier(noticeMark, "noticeMark", identifier);
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier)
    {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    /**
     * The list for a type is created on first use. Labels are appended without a duplicate check,
     * so the same label added twice is held twice.
     */
    public void setInfoLabelForType(PapyrusLabel infoLabel, String type)
    {
        ArrayList<PapyrusLabel> infoLabels = mInfosDict.get(type);
        if (infoLabels == null) {
            infoLabels = new ArrayList<>();
            mInfosDict.put(type, infoLabels);
        }
        infoLabels.add(infoLabel);
    }

    /**
     * Returns null for a type that never had a label, not an empty list.
     */
    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type)
    {
        return mInfosDict.get(type);
    }
}
