package net.jalsavo.storebase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {
    protected Delegate mDelegate;

    protected Timer mDownloadingTimer;
    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;

    protected StoreItem mDownloadingItem;
    protected StoreFile mDownloadingFile;

    private StoreCatalog mCatalog;

    protected HashMap<PapyrusLabel, Date> mDatesDict;

    protected ArrayList<PapyrusButton> mActionButtons;

    private boolean mExpiryLabelsHidden;

    private void updateSubscribeButtonForMembership(PapyrusButton subscribeButton, StoreMembership membership) {
        // A valid membership shows a done label and disables the button. Otherwise the button
        // changes only when a purchasable pricing product exists, and is left untouched if not.
        if (getMainStore().isMembershipValid(membership)) {
            subscribeButton.setLabel(BKResources.getLocalizedString(R.string.label_membership_done, "가입 완료"));
            subscribeButton.setEnabled(false);
            subscribeButton.stopActivityIndicator();

        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(subscribeButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = subscribeButton.valueForProperty("label", null);
                // A label set on the button takes precedence over the product's default price.
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                subscribeButton.setLabel(label);
                subscribeButton.setEnabled(true);
                subscribeButton.stopActivityIndicator();
            }
        }
    }

    private void updateSubscribeDateLabelForMembership(PapyrusLabel subscribeDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        String format = subscribeDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = subscribeDateLabel.localeForProperty("locale");

        // A subscription without a created date clears the label.
        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null) {
            subscribeDateLabel.setText(getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale));
        } else {
            subscribeDateLabel.setText(null);
        }
    }

    private void updateExpiredDateLabelForMembership(PapyrusLabel expiredDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        String format = expiredDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = expiredDateLabel.localeForProperty("locale");

        // A subscription without an expiry date clears the label.
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            expiredDateLabel.setText(getStringFromDate(subscriptionInfo.getExpiredDate(), format, locale));
        } else {
            expiredDateLabel.setText(null);
        }
    }

    private void updateExpiryLabelForMembership(PapyrusLabel expiryLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        boolean hidesWhenExpired = expiryLabel.boolValueForProperty("hides-when-expired", false);

        // With an expiry date, the label shows "expired" or the remaining time. It is hidden only
        // for an expired subscription with hides-when-expired. With no expiry date it is always
        // hidden.
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            if (!subscriptionInfo.isValid()) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(hidesWhenExpired ? true : false);
            } else {
                expiryLabel.setText(getExpiryStringFromDate(subscriptionInfo.getExpiredDate()));
                expiryLabel.setHidden(false);
            }

        } else {
            expiryLabel.setHidden(true);
        }

        // The view-wide hide flag is applied last so it overrides whatever the subscription state
        // decided above.
        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    private void updateMembershipNumberLabelForMembership(PapyrusLabel membershipNumberLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        if (subscriptionInfo != null) {
            String number = subscriptionInfo.getNumber();
            String guard = membershipNumberLabel.valueForProperty("barcode-guard", null);
            // The guard is placed on both sides of the number. For example, guard "*" and number
            // "123" give "*123*".
            if (guard != null) {
                number = String.format("%s%s%s", guard, number, guard);
            }
            membershipNumberLabel.setText(number);
        } else {
            membershipNumberLabel.setText(null);
        }
    }

    private void updateMediaButtonForURL(PapyrusButton mediaButton, Uri url) {
        String type = mediaButton.valueForProperty("type");
        String media = mediaButton.valueForProperty("media", "audio");
        if (type.equals("play")) {
            mediaButton.setEnabled(canPlayWithURLForMedia(url, media));
            mediaButton.setSelected(isPlayingURLForMedia(url, media) ? true : false);
        } else if (type.equals("pause")) {
            mediaButton.setEnabled(isPlayingURLForMedia(url, media));
            mediaButton.setSelected(isPlayingURLForMedia(url, media) ? false : true);
        } else if (type.equals("record")) {
            mediaButton.setSelected(isRecordingURLForMedia(url, media) ? true : false);
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel mediaLabel, Uri url) {
        String type = mediaLabel.valueForProperty("type");
        String media = mediaLabel.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView mediaProgressView, Uri url) {
        String type = mediaProgressView.valueForProperty("type");
        String media = mediaProgressView.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaSliderForURL(PapyrusSlider mediaSlider, Uri url) {
        String type = mediaSlider.valueForProperty("type");
        String media = mediaSlider.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateNoticeMarkForCatalog(PapyrusObjectView noticeMark, StoreCatalog catalog) {
        if (getMainStore().hasNewNoticesForCatalog(catalog)) {
            noticeMark.setHidden(false);
        } else {
            noticeMark.setHidden(true);
        }
    }

    private void updateInfoLabelForType(PapyrusLabel infoLabel, String type) {
        // "#_" in the format is replaced by the value. When there is no session or user info, the
        // label text is left unchanged.
        String format = infoLabel.formatForProperty("format", "#_");
        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();
            if (session != null) {
                infoLabel.setText(format.replace("#_", session.getUserID()));
            }
        } else if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();
            if (userInfo != null) {
                infoLabel.setText(format.replace("#_", userInfo.getEmail()));
            }

        } else if (type.equals("device-id")) {
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            infoLabel.setText(format.replace("#_", deviceID));

        } else if (type.equals("os-version")) {
            String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
            infoLabel.setText(format.replace("#_", osVersion));

        } else if (type.equals("app-version")) {
            String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
            infoLabel.setText(format.replace("#_", appVersion));

        } else if (type.equals("catalog-version")) {
            String catalogVersion = mCatalog.getVersion();
            infoLabel.setText(format.replace("#_", catalogVersion));
        }
    }

    private void updateDateLabel(PapyrusLabel dateLabel, Date date) {
        String format = dateLabel.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        Locale locale = dateLabel.localeForProperty("locale");
        // A date stored for this label in mDatesDict overrides the date passed in.
        Date targetDate = mDatesDict.get(dateLabel);
        if (targetDate != null) {
            date = targetDate;
        }
        // "dday" and "ago" are keywords rather than date patterns. Any other format is used as a
        // date pattern.
        if (format.equals("dday")) {
            dateLabel.setText(getDDayStringFromDate(date));
        } else if (format.equals("ago")) {
            dateLabel.setText(getAgoStringFromDate(date));
        } else {
            dateLabel.setText(getStringFromDate(date, format, locale));
        }
    }

    private void updateTimeLabel(PapyrusLabel timeLabel, double time) {
        String format = timeLabel.valueForProperty("format", "HH:mm:ss");
        // Seconds are converted to milliseconds, so 1.5 becomes 1500.
        timeLabel.setText(getStringFromTime((long)(1000 * time), format));
    }

    private void updateTimeProgressView(PapyrusProgressView timeProgressView, double time, double duration) {
        boolean invertsValue = timeProgressView.boolValueForProperty("inverts-value", false);
        // Inverted progress shows the remaining time, clamped at 0. For example, time 12 with
        // duration 10 gives 0.
        double d = invertsValue ? Math.max(duration - time, 0) : time;
        if (time >= duration) {
            boolean hidesWhenExpired = timeProgressView.boolValueForProperty("hides-when-expired", false);
            // This only ever hides the view. Nothing here shows it again when time drops back
            // below duration.
            if (hidesWhenExpired) {
                timeProgressView.setHidden(true);
            }
        }
        timeProgressView.setMinValue(0F);
        timeProgressView.setMaxValue((float)duration);
        timeProgressView.setPosition((float)d);
    }



    private void updateActionButtons() {
        for (PapyrusButton actionButton : mActionButtons) {
            String type = actionButton.valueForProperty("type");
            if (type.equals("bgm")) {
                boolean b = isPlayingBGM();
                actionButton.setSelected(b);
            }
        }
    }



    protected boolean containsItemsForProductInBookcase(StoreProduct product, String view) {
        // A product with no items counts as contained in the bookcase.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, view)) {
                return false;
            }
        }
        return true;
    }

    protected boolean canOpenItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return booksItem.hasValidBook();
    }

    protected boolean canUpdateItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().canUpdateItem(booksItem);
    }

    protected boolean isDownloadingItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().isDownloadingItem(booksItem);
    }

    protected boolean containsItemInDownloadQueue(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().containsItemInDownloadQueue(booksItem);
    }

    protected Date getExpiredDateForProduct(StoreProduct product) {
        // Only the first item of the product is consulted. Its cloud item's expiry wins over the
        // store purchase info.
        String itemIdentifier = BKArrayList.safeArray(product.getItems()).size() > 0 ? product.getItems().get(0) : null;
        CloudItem cloudItem = itemIdentifier != null ? getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        } else {
            PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
            return purchaseInfo != null ? purchaseInfo.getExpiredDate() : null;
        }
    }

    protected double getExpireTimeForTimeSource(String timeSource) {
        // Without a delegate the expire time and duration are 0.
        if (mDelegate != null) {
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);
        } else {
            return 0;
        }
    }

    protected double getDurationForTimeSource(String timeSource) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        } else {
            return 0;
        }
    }

    protected boolean shouldNoticeMarksVisible() {
        return getMainStore().hasNewNoticesForCatalog(mCatalog);
    }

    protected boolean canPlayWithURLForMedia(Uri url, String mediaType) {
        // Without a delegate, media can't be played and nothing counts as playing or recording.
        return (getDelegate() != null) ? getDelegate().storeViewCanPlayWithURLForMedia(url, mediaType) : false;
    }

    protected boolean isPlayingURLForMedia(Uri url, String mediaType) {
        return (getDelegate() != null) ? getDelegate().storeViewIsPlayingURLForMedia(url, mediaType) : false;
    }

    protected boolean isRecordingURLForMedia(Uri url, String mediaType) {
        return (getDelegate() != null) ? getDelegate().storeViewIsRecordingURLForMedia(url, mediaType) : false;
    }

    protected boolean isPlayingBGM() {
        if (mDelegate != null) {
            return mDelegate.isPlayingBGMForStoreView(this);
        } else {
            return false;
        }
    }

    protected void setDownloadingViewForItem(PapyrusObjectView downloadingView, StoreItem downloadingItem) {
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<>();
        }
        // A view is registered once even if it is bound repeatedly, and only one timer is started
        // for item and file views together.
        if (!mDownloadingItemViews.contains(downloadingView)) {
            mDownloadingItemViews.add(downloadingView);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    protected void setDownloadingViewForFile(PapyrusObjectView downloadingView, StoreFile downloadingFile) {
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<>();
        }
        if (!mDownloadingFileViews.contains(downloadingView)) {
            mDownloadingFileViews.add(downloadingView);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    /**
     * Dropping both lists and stopping the timer means the next setDownloadingView call starts
     * from scratch.
     */
    protected void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    protected void updateDownloadingViews() {
        // Item views are refreshed only while an item is downloading, and file views only while a
        // file is. Views that are neither buttons nor labels are skipped.
        if (mDownloadingItem != null) {
            for (PapyrusObjectView downloadingView : BKArrayList.safeArray(mDownloadingItemViews)) {
                if (downloadingView instanceof PapyrusButton) {
                    PapyrusButton downloadingButton = (PapyrusButton)downloadingView;
                    updateDownloadingButtonForItem(downloadingButton, mDownloadingItem);
                } else if (downloadingView instanceof PapyrusLabel) {
                    PapyrusLabel downloadingLabel = (PapyrusLabel) downloadingView;
                    updateDownloadingLabelForItem(downloadingLabel, mDownloadingItem);
                }
            }
        }
        if (mDownloadingFile != null) {
            for (PapyrusObjectView downloadingView : BKArrayList.safeArray(mDownloadingFileViews)) {
                if (downloadingView instanceof PapyrusButton) {
                    PapyrusButton downloadingButton = (PapyrusButton)downloadingView;
                    updateDownloadingButtonForFile(downloadingButton, mDownloadingFile);
                } else if (downloadingView instanceof PapyrusLabel) {
                    PapyrusLabel downloadingLabel = (PapyrusLabel) downloadingView;
                    updateDownloadingLabelForFile(downloadingLabel, mDownloadingFile);
                }
            }
        }
    }

    protected void startDownloadingTimer() {
        // The handler is bound to the main looper, so downloading views are updated on the UI
        // thread.
        mDownloadingTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages already queued when the timer is stopped find the field null and are
                // ignored.
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }

    protected void stopDownloadingTimer() {
        // This assumes a running timer. Every caller checks mDownloadingTimer first.
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }

    protected void handleDownloadingTimer() {
        updateDownloadingViews();
    }

    protected BKScriptContext loadScriptContext() {
        return null;
    }

    protected BKScriptContext loadScriptContentsOfFile(String filePath) {
        BKScriptContext scriptContext;
        String script = getResourceLoader().getStringWithContentsOfFile(filePath);
        if (script != null) {
            String basePath = BKString.getStringByDeletingLastPathComponent(filePath);
            scriptContext = getScriptRuntime().createContext(basePath);
            // The context is configured before the script runs, so the script can use include,
            // require and fetch at top level.
            configureScriptContext(scriptContext);
            scriptContext.evaluateScript(script);
        } else {
            // A missing or unreadable script file gives a null context rather than an empty one.
            scriptContext = null;
        }
        return scriptContext;
    }

    protected void configureScriptContext(BKScriptContext scriptContext) {
        JSFunction include = new JSFunction(scriptContext, "function") {
            public JSValue function(String path) {
                String scriptPath = BKString.getStringByAppendingPathComponent(((BKScriptContext) context).getBasePath(), path);
                // "~/" drops its prefix and resolves from the context base path. With a
                // StoreModuleResourceLoader it resolves from the parent of that path instead. For
                // example, base "mod/store" and "~/x.js" give "mod/store/x.js", or "mod/x.js" with
                // the module loader.
                if (path.startsWith("~/")) {
                    String basePath = ((BKScriptContext) context).getBasePath();
                    if (getResourceLoader() instanceof StoreModuleResourceLoader) {
                        basePath = BKString.getStringByDeletingLastPathComponent(((BKScriptContext) context).getBasePath());
                    }
                    scriptPath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                // "./" resolves from the top path when one is set, otherwise from the base path.
                // Paths with neither prefix keep the plain base-path join computed above.
                if (path.startsWith("./")) {
                    String basePath = ((BKScriptContext) context).getBasePath();
                    if (((BKScriptContext) context).getTopPath() != null) {
                        basePath = ((BKScriptContext) context).getTopPath();
                    }
                    scriptPath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                ((BKScriptContext) context).pushPath(BKString.getStringByDeletingLastPathComponent(scriptPath));
                // The directory of the included script is pushed before the call and popped after
                // it, so includes nested inside that script resolve against its own folder.
                JSValue r = ((BKScriptContext) context).callWithArguments(context.property("__internal_include"), BKArrayList.getArrayWithObjects(new Object[]{scriptPath, true}));
                ((BKScriptContext) context).popPath();
                return r;
            }
        };
        // Save the built-in include under __internal_include before installing the wrapper,
        // because the wrapper calls it through that name. Doing these two assignments in the other
        // order would store the wrapper itself and make include call itself.
        scriptContext.property("__internal_include", scriptContext.property("include"));
        scriptContext.property("include", include);
        JSFunction require = new JSFunction(scriptContext, "function") {
            public JSValue function(String moduleName) {
                BKString.getStringByAppendingPathExtension(moduleName, "js");
                String scriptPath = getScriptPathForModuleName(moduleName, mCatalog);
                // The module is looked up in the view's own catalog first, then in the MainApp
                // catalog. When no path is found anywhere, the built-in require gets the module
                // name as given.
                if (scriptPath == null && !mCatalog.getName().equals("MainApp")) {
                    StoreCatalog appCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                    scriptPath = getScriptPathForModuleName(moduleName, appCatalog);
                }
                if (scriptPath == null && getAppID() != null) {
                    StoreCatalog appCatalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
                    scriptPath = getScriptPathForModuleName(moduleName, appCatalog);
                }
                JSValue r;
                String script = getStringWithContentsOfFile(scriptPath);
                if (script != null) {
                    ((BKScriptContext) context).pushPath(BKString.getStringByDeletingLastPathComponent(scriptPath));
                    r = context.evaluateScript(script);
                    ((BKScriptContext) context).popPath();
                } else {
                    // This fallback is also reached when a path was found but its file could not
                    // be read.
                    r = ((BKScriptContext) context).callWithArguments(context.property("__internal_require"), BKArrayList.getArrayWithObjects(new Object[]{moduleName}));
                }
                return r;
            }
            private String getStringWithContentsOfFile(String path) {
                // no module path found: let the built-in require handle it
                if (path == null) {
                    return null;
                }
                // Absolute paths are read from the file system. Relative paths are read through
                // the asset manager.
                return !path.startsWith("/") ? BKAssetManager.getStringWithContentsOfFile(path) : BKString.getStringWithContentsOfFile(path);
            }
        };
        // As with include, the built-in require has to be saved under __internal_require before
        // the wrapper replaces it, since the wrapper falls back to it.
        scriptContext.property("__internal_require", scriptContext.property("require"));
        scriptContext.property("require", require);
        JSFunction fetch = new JSFunction(scriptContext, "function") {
            public JSValue function(String url, JSValue params, JSValue usesCommonHeaders) {
                ArrayList<Object> array = new ArrayList<>();
                HashMap<String, Object> dictionary = toDictionary(params);
                // Common headers are added only when the third argument is present and truthy.
                if (usesCommonHeaders != null && usesCommonHeaders.toBoolean()) {
                    dictionary = getFetchParamsAddingCommonHeaders(dictionary);
                }
                array.add(url);
                // When params is missing or not an object, only the url is passed, not a null
                // second argument.
                if (dictionary != null) array.add(dictionary);
                return ((BKScriptContext) context).callWithArguments(context.property("__internal_fetch"), array);
            }
            private HashMap<String, Object> toDictionary(JSValue dictionaryValue) {
                return (dictionaryValue != null && dictionaryValue.isObject()) ? JSValueUtils.toDictionary(dictionaryValue.toObject()) : null;
            }
        };
        // The built-in fetch is saved before it is replaced so the wrapper can forward to it.
        scriptContext.property("__internal_fetch", scriptContext.property("fetch"));
        scriptContext.property("fetch", fetch);
        /* expose template variables */
        scriptContext.property("$data", getTemplateVariables());
        scriptContext.property("$env", getEnvironment());

        // The controller is exposed only when the delegate is a StoreViewBaseController. The owner
        // is exposed only when there is one.
        if (mDelegate instanceof StoreViewBaseController) {
            scriptContext.property("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        }
        scriptContext.property("view", new Bridge(scriptContext, this));
        if (getOwner() != null) {
            scriptContext.property("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }

}
