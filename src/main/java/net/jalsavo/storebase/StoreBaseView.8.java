package net.jalsavo.storebase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Store page view that creates and binds the object views of its SBML markup. Each view's "type"
 * property selects a binding. A binding records which product, item, membership, points or file
 * the view follows, then fills it in. Types that match no branch leave the view as it was created.
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource,
                   BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
                   CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate,
                   WidgetObjectView.DataSource, StoreBaseViewExport {

    /**
     * Panes views created for this page, in creation order.
     */
    private ArrayList<PanesObjectView> mPanesViews;
    /**
     * Showcase views created for this page, in creation order.
     */
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    /**
     * Every store object view created for this page, including the panes and showcase views in the
     * two lists above.
     */
    private ArrayList<StoreObjectView> mStoreViews;
    private StoreCatalog mCatalog;
    /**
     * Raised when a points label is bound to a product.
     */
    protected boolean mNeedsInquiringPoints;
    /**
     * Buttons of type "bgm" whose selection follows background music playback.
     */
    protected ArrayList<PapyrusButton> mActionButtons;
    protected Delegate mDelegate;

    ///////////////////// @protocol PapyrusSbmlView.Delegate /////////////////////

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, final PapyrusObjectHelper helper) {
        // Lookup order is cache, then delegate, then stock views, and the first non-null result
        // wins. The binding below runs for views from all three sources.
        PapyrusObjectView objectView = getCachedViewForObject(object, sbmlView);

        // The delegate is consulted only when the cache has no view for this object.
        if (objectView == null && mDelegate != null) {
            objectView = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
        }

        if (objectView == null) {
            objectView = this.createViewForStockObject(object, sbmlView, helper);
        }

        // Every StoreObjectView goes into mStoreViews, and panes and showcase views also go into
        // their own lists. The lists are appended on every call, including for views that came
        // from the cache.
        if (objectView instanceof StoreObjectView) {
            StoreObjectView subview = (StoreObjectView)objectView;

            if (objectView instanceof PanesObjectView) {
                PanesObjectView panesView = (PanesObjectView)subview;
                mPanesViews.add(panesView);
                mStoreViews.add(panesView);
                objectView = panesView;
            }
            else if (objectView instanceof ShowcaseObjectView) {
                ShowcaseObjectView showcaseView = (ShowcaseObjectView)subview;
                mShowcaseViews.add(showcaseView);
                mStoreViews.add(showcaseView);
                objectView = showcaseView;
            }
            else {
                mStoreViews.add(subview);
                objectView = subview;
            }
        }
        else if (objectView instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView)objectView;
            // Image views read every property from the view. The cover, product, membership, item
            // and catalog keys default to null, so a missing key skips that binding.
            final String type = imageView.valueForProperty("type");

            if (type.equals("icon")) {
                String appIdentifier = imageView.valueForProperty("app", null);

                if (appIdentifier != null) {
                    this.updateIconViewWithAppIdentifier(imageView, appIdentifier);
                }
            }
            else if (type.equals("cover")) {
                String coverIdentifier = imageView.valueForProperty("cover", null);

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(imageView, coverIdentifier);
                }

                // This runs whether or not a cover identifier was given, and after any cover
                // update.
                this.setDefaultCoverView(imageView);
            }
            else if (type.endsWith("expired")) {
                final String productIdentifier = imageView.valueForProperty("product", null);

                if (productIdentifier != null) {
                    final boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            // The store may answer after the view has been torn down. Every
                            // callback checks destroyed() before touching the view.
                            if (!imageView.destroyed()) {
                                // The set call records which identifier the view follows, and only
                                // then does the update apply the current value. Every bound type
                                // below uses this set-then-update order.
                                setExpiredViewForProductIdentifier(imageView, productIdentifier);
                                updateExpiredViewForProduct(imageView, product);
                            }
                        }
                    });
                }
                else {
                    final String membershipIdentifier = imageView.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!imageView.destroyed()) {
                                    setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);

                                    // The binding is recorded even while memberships are being
                                    // inquired. The membership value is applied only when no
                                    // inquiry is running.
                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredViewForMembership(imageView, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("reading-done")) {
                final String itemIdentifier = imageView.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!imageView.destroyed()) {
                                setReadingDoneViewForItemIdentifier(imageView, itemIdentifier);
                                updateReadingDoneViewForItem(imageView, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("notice")) {
                // The default argument is evaluated before the lookup, so mCatalog must be set
                // even when the view names its own catalog. A view without a catalog property
                // follows the catalog this store view shows.
                String catalogIdentifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());

                if (catalogIdentifier != null) {
                    StoreCatalog catalog = this.getMainStore().getCatalogForIdentifier(catalogIdentifier);

                    this.setNoticeMarkForCatalogIdentifier(imageView, catalogIdentifier);
                    this.updateNoticeMarkForCatalog(imageView, catalog);
                }
            }
            else if (type.equals("profile")) {
                // With no profile image, the view keeps whatever image the markup gave it. The
                // image is wrapped at scale 1.0.
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    imageView.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView)objectView;
            // Photo views read type and cover from the object itself. The other view types read
            // them from the view.
            String type = object.valueForProperty("type");

            if (type.equals("cover")) {
                String coverIdentifier = object.valueForProperty("cover");

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(photoView, coverIdentifier);
                }

                this.setDefaultCoverView(photoView);
            }
            else if (type.endsWith("expired")) {
                String productIdentifier = photoView.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!photoView.destroyed()) {
                                setExpiredViewForProductIdentifier(photoView, productIdentifier);
                                updateExpiredViewForProduct(photoView, product);
                            }
                        }
                    });
                }
                else {
                    final String membershipIdentifier = photoView.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!photoView.destroyed()) {
                                    setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredViewForMembership(photoView, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("reading-done")) {
                String itemIdentifier = photoView.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!photoView.destroyed()) {
                                setReadingDoneViewForItemIdentifier(photoView, itemIdentifier);
                                updateReadingDoneViewForItem(photoView, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("profile")) {
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    photoView.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton)objectView;
            String type = button.valueForProperty("type");

            if (type.equals("cover")) {
                String coverIdentifier = button.valueForProperty("cover", null);

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(button, coverIdentifier);
                }

                this.setDefaultCoverView(button);
            }
            else if (type.equals("purchase")) {
                final String productIdentifier = button.valueForProperty("product", null);

                if (productIdentifier != null) {
                    ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product", "reward-product"});
                    ArrayList<String> productIdentifiers = button.valuesForProperties(productProperties);
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);

                    // All three identifiers go out in one query. The callback ignores the list it
                    // receives and reads the main product back from the store by identifier.
                    this.getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            if (!button.destroyed()) {
                                setPurchaseButtonForProductIdentifier(button, productIdentifier);
                                updatePurchaseButtonForProduct(button, getMainStore().getProductForIdentifier(productIdentifier));
                            }
                        }
                    });

                    // The spinner appears only when the markup gives the button no label. A
                    // labelled button keeps its text while the query runs.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("preview")) {
                final String productIdentifier = button.valueForProperty("product", null);

                if (productIdentifier != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!button.destroyed()) {
                                setPreviewButtonForProductIdentifier(button, productIdentifier);
                                updatePreviewButtonForProduct(button, product);
                            }
                        }
                    });
                }
            }
            else if (type.equals("open")) {
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setOpenButtonForItemIdentifier(button, itemIdentifier);
                                updateOpenButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("update")) {
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    // Unlike every other item query here, this one passes true as the second
                    // argument.
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, true, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setUpdateButtonForItemIdentifier(button, itemIdentifier);
                                updateUpdateButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("download")) {
                String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setDownloadButtonForItemIdentifier(button, itemIdentifier);
                                updateDownloadButtonForItem(button, item);
                            }
                        }
                    });
                }
                else {
                    // Without an item, the button binds to a local file resolved against this
                    // view's base path and the current catalog. This lookup runs synchronously,
                    // with no callback and no destroyed() check.
                    String filename = button.valueForProperty("filename", null);

                    if (filename != null) {
                        String basePath = this.getBasePathForObjectView(button);
                        StoreFile file = this.getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                        this.setDownloadButtonForFilename(button, filename, basePath);
                        this.updateDownloadButtonForFile(button, file);
                    }
                }
            }
            else if (type.equals("reading-progress")) {
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setReadingProgressButtonForItemIdentifier(button, itemIdentifier);
                                updateReadingProgressButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("reading-done")) {
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setReadingDoneButtonForItemIdentifier(button, itemIdentifier);
                                updateReadingDoneButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("points")) {
                final String pointsIdentifier = button.valueForProperty("points", null);

                if (pointsIdentifier != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StorePoints points = (StorePoints)param;
                            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                            // Cached points info is used directly unless ignore-cache is set.
                            // Otherwise an inquiry runs first. Both paths pass the update the
                            // points object from the first query, not one fetched after the
                            // inquiry.
                            if (pointsInfo != null && !ignoreCache) {
                                if (!button.destroyed()) {
                                    setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                    updatePointsButtonForPoints(button, points);
                                }
                            }
                            else {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    public void run(Object param) {
                                        if (!button.destroyed()) {
                                            setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                            updatePointsButtonForPoints(button, points);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            else if (type.equals("wishlist")) {
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setWishlistButtonForItemIdentifier(button, itemIdentifier);
                                updateWishlistButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("subscribe")) {
                final String membershipIdentifier = button.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership)param;
                            // The membership is queried first. Its product and pricing-product are
                            // queried inside that callback, so the button is bound only after both
                            // answers arrive.
                            ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"});
                            ArrayList<String> productIdentifiers = button.valuesForProperties(productProperties);
                            boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);

                            getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                                public void run(Object param) {
                                    if (!button.destroyed()) {
                                        setSubscribeButtonForMembershipIdentifier(button, membershipIdentifier);

                                        // As with the other membership bindings, the button is
                                        // registered but not updated while memberships are being
                                        // inquired.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeButtonForMembership(button, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });

                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("play") || type.equals("pause")) {
                String filename = button.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    // Media defaults to audio. Any value other than audio or video leaves the
                    // button unbound.
                    String media = button.valueForProperty("media", "audio");

                    if (media.equals("audio")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                        // A file missing from Audios falls back to Records with its extension
                        // forced to m4a. For example, a Records path ending in take1.wav becomes
                        // take1.m4a.
                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                        }

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(mediaPath));
                    }
                    else if (media.equals("video")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                        // Same fallback for video, with the extension forced to mp4.
                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                        }

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(mediaPath));
                    }
                }
                else {
                    Uri url = button.URLForProperty("url");

                    if (url != null) {
                        this.setMediaButtonForURL(button, url);
                    }
                }
            }
            else if (type.equals("record")) {
                String filename = button.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String media = button.valueForProperty("media", "audio");

                    if (media.equals("audio")) {
                        // Record targets come from the data path, not the resource path, and
                        // always end in m4a or mp4. A filename memo.caf therefore records to
                        // memo.m4a.
                        String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                        recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                        recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(recordPath));
                    }
                    else if (media.equals("video")) {
                        String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                        recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                        recordPath = BKString.getStringByAppendingPathExtension(recordPath, "mp4");

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(recordPath));
                    }
                }
                else {
                    Uri url = button.URLForProperty("url");

                    if (url != null) {
                        this.setMediaButtonForURL(button, url);
                    }
                }
            }
            else if (type.equals("bgm")) {
                // The button's selection mirrors whether background music is playing at the moment
                // the view is created. The button is also kept in mActionButtons.
                button.setSelected(this.isPlayingBGM());
                mActionButtons.add(button);
            }
            else if (type.equals("profile")) {
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    button.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)objectView;
            String type = label.valueForProperty("type");

            if (type.equals("price")) {
                final String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    // Price labels query product and pricing-product only, without reward-product.
                    // The main product is again read back from the store in the callback.
                    ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"});
                    ArrayList<String> productIdentifiers = label.valuesForProperties(productProperties);
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);

                    this.getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            if (!label.destroyed()) {
                                setPriceLabelForProductIdentifier(label, productIdentifier);
                                updatePriceLabelForProduct(label, getMainStore().getProductForIdentifier(productIdentifier));
                            }
                        }
                    });

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("download")) {
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                setDownloadLabelForItemIdentifier(label, itemIdentifier);
                                updateDownloadLabelForItem(label, item);
                            }
                        }
                    });
                }
                else {
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        // objectView and label are the same object here, so the base path is taken
                        // from the label.
                        String basePath = this.getBasePathForObjectView(objectView);
                        StoreFile file = this.getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                        this.setDownloadLabelForFilename(label, filename, basePath);
                        this.updateDownloadingLabelForFile(label, file);
                    }
                }
            }
            else if (type.equals("reading-progress")) {
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                setReadingProgressLabelForItemIdentifier(label, itemIdentifier);
                                updateReadingProgressLabelForItem(label, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("reading-done")) {
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                // Reading-done labels use the same set and update methods as
                                // reading-done image and photo views.
                                setReadingDoneViewForItemIdentifier(label, itemIdentifier);
                                updateReadingDoneViewForItem(label, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("purchased-date")) {
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct) param;

                            if (!label.destroyed()) {
                                setPurchaseDateLabelForProductIdentifier(label, productIdentifier);
                                updatePurchaseDateLabelForProduct(label, product);
                            }
                        }
                    });
                }
            }
            else if (type.equals("subscribe-date")) {
                String membershipIdentifier = label.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            StoreMembership membership = (StoreMembership)param;

                            if (!label.destroyed()) {
                                setSubscribeDateLabelForMembershipIdentifier(label, membershipIdentifier);

                                if (!getMainStore().isInquiringMemberships()) {
                                    updateSubscribeDateLabelForMembership(label, membership);
                                }
                            }
                        }
                    });
                }
            }
            else if (type.equals("expired-date")) {
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setExpiredDateLabelForProductIdentifier(label, productIdentifier);
                                updateExpiredDateLabelForProduct(label, product);
                            }
                        }
                    });
                }
                else {
                    String membershipIdentifier = label.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!label.destroyed()) {
                                    setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredDateLabelForMembership(label, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("expiry")) {
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setExpiryLabelForProductIdentifier(label, productIdentifier);
                                updateExpiryLabelForProduct(label, product);
                            }
                        }
                    });
                }
                else {
                    String membershipIdentifier = label.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!label.destroyed()) {
                                    setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiryLabelForMembership(label, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("membership-number")) {
                String membershipIdentifier = label.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            StoreMembership membership = (StoreMembership)param;

                            if (!label.destroyed()) {
                                setMembershipNumberLabelForMembershipIdentifier(label, membershipIdentifier);

                                if (!getMainStore().isInquiringMemberships()) {
                                    updateMembershipNumberLabelForMembership(label, membership);
                                }
                            }
                        }
                    });
                }
            }
            else if (type.equals("points")) {
                final String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setPointsLabelForProductIdentifier(label, productIdentifier);

                                // While points are being inquired, only the binding is recorded
                                // and the spinner below stays up.
                                if (!getMainStore().isInquiringPoints()) {
                                    updatePointsLabelForProduct(label, product);
                                }
                            }
                        }
                    });

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }

                    // This is set as soon as a product-backed points label is created, before the
                    // product query answers. Points labels bound by points identifier do not set
                    // it.
                    mNeedsInquiringPoints = true;
                }
                else {
                    final String pointsIdentifier = label.valueForProperty("points", null);

                    if (pointsIdentifier != null) {
                        final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                        this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                            public void run(Object param) {
                                final StorePoints points = (StorePoints)param;
                                PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                                // In this cached branch the label is bound directly inside the
                                // query callback. Only the inquiry path below checks destroyed().
                                if (pointsInfo != null && !ignoreCache) {
                                    setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                    updatePointsLabelForPoints(label, points);
                                }
                                else {
                                    getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                        public void run(Object param) {
                                            if (!label.destroyed()) {
                                                setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                                updatePointsLabelForPoints(label, points);
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        if (label.valueForProperty("text", null) == null) {
                            label.startActivityIndicator();
                        }
                    }
                }
            }
            else if (type.equals("refill")) {
                final String pointsIdentifier = label.valueForProperty("points", null);

                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StorePoints points = (StorePoints)param;
                            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                            if (pointsInfo != null && !ignoreCache) {
                                if (!label.destroyed()) {
                                    setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                    updateRefillLabelForPoints(label, points);
                                }
                            }
                            else {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    public void run(Object param) {
                                        if (!label.destroyed()) {
                                            setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                            updateRefillLabelForPoints(label, points);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("play")) {
                // Labels give an explicit url priority over filename. Play and record buttons
                // check filename first and read url only when no filename is set.
                Uri url = label.URLForProperty("url");

                if (url == null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");

                        // Any media other than video is treated as audio here. Buttons instead
                        // ignore unknown media values.
                        if (media.equals("video")) {
                            String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                            if (mediaPath == null) {
                                mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                                mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                                mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                            }

                            url = URLUtils.getFileURLWithPath(mediaPath);
                        }
                        else {
                            String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                            if (mediaPath == null) {
                                mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                                mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                                mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                            }

                            url = URLUtils.getFileURLWithPath(mediaPath);
                        }
                    }
                }

                if (url != null) {
                    this.setMediaLabelForURL(label, url);
                }
            }
            else if (type.equals("record")) {
                Uri url = label.URLForProperty("url");

                if (url == null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");

                        if (media.equals("video")) {
                            String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                            recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                            recordPath = BKString.getStringByAppendingPathExtension(recordPath, "mp4");
                            url = URLUtils.getFileURLWithPath(recordPath);
                        }
                        else {
                            String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                            recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                            recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");
                            url = URLUtils.getFileURLWithPath(recordPath);
                        }
                    }
                }

                if (url != null) {
                    this.setMediaLabelForURL(label, url);
                }
            }
            else if (type.equals("info")) {
                // subtype wins. info-type is read only when subtype is absent.
                String subtype = label.valueForProperty("subtype", null);

                if (subtype == null) {
                    subtype = label.valueForProperty("info-type", null);
                }

                if (subtype != null) {
                    this.setInfoLabelForType(label, subtype);
                    this.updateInfoLabelForType(label, subtype);
                }
            }
            else if (type.equals("date")) {
                String dateString = label.valueForProperty("text", null);

                if (dateString != null) {
                    // The default source format is the RFC 822 style used in mail headers and RSS.
                    // source-locale controls how the day and month names in the text are parsed.
                    String format = label.valueForProperty("source-format", "EEE, d MMM yyyy HH:mm:ss Z");
                    Locale locale = label.localeForProperty("source-locale");
                    Date date = this.getDateFromString(dateString, format, locale);
                    this.updateDateLabel(label, date);
                }
                else {
                    this.setDateLabel(label);
                    this.updateDateLabel(label, new Date());
                }
            }
            else if (type.equals("time")) {
                String source = label.valueForProperty("source", null);

                if (source != null) {
                    // The expire time is computed before the label is bound to its source, and is
                    // then passed to the first update.
                    double expireTime = this.getExpireTimeForTimeSource(source);
                    this.setTimeLabelForSource(label, source);
                    this.updateTimeLabel(label, expireTime);
                }
            }
            else if (type.equals("number")) {
                String number = label.valueForProperty("text", null);
                // With the default "%f" in the default locale, text "3.5" shows "3.500000". A
                // format of "%.1f" would show "3.5". The format is read even when no text is set.
                String format = label.formatForProperty("format", "%f");

                if (number != null) {
                    label.setText(String.format(format, BKString.getFloatValue(number)));
                }
            }
            else if (type.equals("percent")) {
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    // The digit count is passed to the formatter as it is. Every "#_" in the
                    // format is replaced, so format "Done: #_" shows "Done: " followed by the
                    // formatted value. The default format shows the value alone.
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", 2147483646);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getPercentStringFromNumber(BKString.getFloatValue(number), minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
            else if (type.equals("decimal")) {
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", 2147483646);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getDecimalFromNumber(BKString.getFloatValue(number), minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
            else if (type.equals("currency")) {
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    // Locale and digit count both go to the currency formatter. The "#_"
                    // placeholder works as for percent and decimal.
                    Locale locale = label.localeForProperty("locale");
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", 2147483646);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getCurrencyStringFromNumber(BKString.getFloatValue(number), locale, minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
        }
        else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
            String type = checkBox.valueForProperty("type");

            if (type.equals("categorize")) {
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");

                // Both display-unit and categories-to-add must be present, otherwise the check box
                // keeps the state from its markup.
                if (displayUnitIdentifier != null && categoryIdentifiers != null) {
                    checkBox.setSelected(mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, displayUnitIdentifier));
                }
            }
            else if (type.equals("display-unit")) {
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);

                if (displayUnitIdentifier != null) {
                    // Selection reflects whether the current catalog holds this display unit at
                    // creation time.
                    checkBox.setSelected(mCatalog.hasDisplayUnitForIdentifier(displayUnitIdentifier));
                }
            }
        }
        else if (objectView instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView)objectView;
            String type = progressView.valueForProperty("type");

            if (type.equals("play")) {
                String filename = progressView.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");

                    if (media.equals("audio")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                        // Progress views fall back to the data path under Records. Play buttons
                        // and labels fall back to the resource path under Records, so the same
                        // filename can resolve to different files.
                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getDataPathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                        }

                        this.setMediaProgressViewForURL(progressView, Uri.parse(String.format("file://%s", mediaPath)));
                    }
                    else if (media.equals("video")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getDataPathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                        }

                        this.setMediaProgressViewForURL(progressView, Uri.parse(String.format("file://%s", mediaPath)));
                    }
                }
                else {
                    Uri url = progressView.URLForProperty("url");

                    if (url != null) {
                        this.setMediaProgressViewForURL(progressView, url);
                    }
                }
            }
            else if (type.equals("record")) {
                // Noop.
            }
            else if (type.equals("time")) {
                // Noop.
            }
        }

        // The view is returned whatever its type, bound or not. If no source produced a view, null
        // is returned.
        return objectView;
    }

}
