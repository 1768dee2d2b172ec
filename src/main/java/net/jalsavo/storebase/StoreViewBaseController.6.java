package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport {

    protected StoreCatalogBaseView mCatalogView;

    protected StoreCatalog mCatalog;

    protected RunBlock mHandlerForDisplayUnit;
    protected RunBlock mHandlerForReview;

    /**
     * Resolves the display unit by "source". The cloud source and the review source with a known
     * cloud item do not run the handler here. They keep a wrapped handler in a field and freeze
     * the view. The local review path and the default path run the handler at once.
     */
    protected void queryDisplayUnitForParams(final PapyrusActionParams params, final StoreCatalog catalog, final RunBlock handler) {
        String source = params.valueForProperty("source");
        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "\uc694\uccad \uc911...");
                freezeWithMessage(message);
                MainCloud cloud = getMainCloud();
                cloud.inquireUserDataForIdentifier(identifier);

                RunBlock handler2 = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        DisplayUnit displayUnit = (DisplayUnit)result;
                        // The auxiliary data is merged before the caller's handler runs, so the
                        // handler sees the combined data dict.
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        handler.run(displayUnit);
                    }
                };
                // Only one pending cloud display-unit handler is kept, so a second query replaces
                // the first before its result is used. If "display-unit" is missing, nothing is
                // stored and the handler never runs.
                mHandlerForDisplayUnit = handler2;
            }
        }
        else if (source != null && source.equals("review")) {
            // Resolved before the request and captured by the block, so the later result is merged
            // into this same unit.
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            String identifier = params.valueForProperty("item");
            final CloudItem cloudItem = identifier != null ? getMainCloud().getItemForIdentifier(identifier) : null;
            if (cloudItem != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "\uc694\uccad \uc911...");
                freezeWithMessage(message);
                MainCloud cloud = getMainCloud();
                cloud.inquireReviewForItem(cloudItem);

                RunBlock handler2 = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        HashMap<String,Object> reviewDict = (HashMap)result;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(reviewDict);
                        handler.run(displayUnit);
                    }
                };
                // As with display units, a newer review request replaces any handler still
                // waiting.
                mHandlerForReview = handler2;
            }
            else {
                MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(identifier);
                PapyrusReview review = booksItem != null ? booksItem.getReview() : null;
                HashMap<String,Object> reviewDict = getAuxiliaryDictForIdentifierWithReview(identifier, review);
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(reviewDict);
                handler.run(displayUnit);
            }
        }
        else {
            // With no resolvable display unit, the handler is never called.
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                handler.run(displayUnit);
            }
        }
    }

    /**
     * Only the "text" field is read. The update time is the current moment and the source is
     * always "local".
     */
    protected PapyrusReview getReviewFromFormData(HashMap<String,Object> formData) {
        PapyrusReview review = new PapyrusReview();
        review.setText(BKHashMap.getStringForKey(formData, "text"));
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    //
    // Extracts property values.
    //

    protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
        boolean shouldPass = false;
        String subView = params.valueForProperty("subview");
        if (subView != null && !subView.equals("__CURRENT__")) {
            ArrayList<String> actionNames = BKArrayList.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "page", "detail", "popup"});
            boolean doesSwitch = params.boolValueForProperty("switch-subview", false);
            if (!actionNames.contains(action) || doesSwitch)
                shouldPass = true;
        }
        return shouldPass;
    }

    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    protected boolean adultOnlyForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("adult-only", false);
    }

    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("object");
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("owner");
    }

    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        return target != null && target.equals("group");
    }

    /**
     * A missing "catalog" property means the catalog of the topmost store view, which is not
     * necessarily mCatalog.
     */
    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("catalog");
        StoreCatalog catalog;
        if (identifier != null) {
            String appID = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);
            // Identifiers without an app ID are resolved within the current catalog's app.
            if (mCatalog.getAppID() != null && appID == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), name);
            catalog = getMainStore().getCatalogForIdentifier(identifier);
        }
        else {
            catalog = getCurrentCatalog();
        }
        return catalog;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalog = params.valueForProperty("subcatalog");
        return subcatalog != null ? subcatalog : null;
    }

    /**
     * Lookup order is the catalog, then the named subcatalog, then a synthesized unit of type
     * "category". The result is therefore never null when "category" is given. The synthesized
     * unit's collection is the subcatalog, or else the catalog identifier.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit category = null;
        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            category = catalog.getCategoryForIdentifier(identifier);
            if (category == null) {
                String subcatalog = params.valueForProperty("subcatalog");
                category = subcatalog != null ? catalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog) : null;
                if (category == null) {
                    HashMap<String,Object> dataDict = getDataDictForIdentifier(identifier, params);
                    String collection = subcatalog != null ? subcatalog : catalog.getIdentifier();
                    category = new DisplayUnit(identifier, "category", collection, dataDict);
                }
            }
        }
        return category;
    }

    /**
     * Lookup order is the catalog, then the unit attached to the params, then a synthesized unit.
     * The environment is set on every resolved unit, including ones owned by the catalog.
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit displayUnit = null;
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            displayUnit = catalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit == null)
                displayUnit = params.getDisplayUnit();
            if (displayUnit == null) {
                HashMap<String,Object> dataDict = getDataDictForIdentifier(identifier, params);
                String collection = params.valueForProperty("subcatalog");
                collection = collection != null ? collection : catalog.getIdentifier();
                String type = "anonymous";
                // The first of these keys present in the params becomes both the type and the
                // collection. For example, with panes="p1" and banner="b1" the unit gets type
                // "panes" and collection "p1". With none present, the type stays "anonymous".
                ArrayList<String> collectionKeys = BKArrayList.getArrayWithObjects(new String[]{"collection", "panes", "showcase", "banner"});
                for (String key : collectionKeys) {
                    if (params.valueForProperty(key) != null) {
                        collection = params.valueForProperty(key);
                        type = key;
                        break;
                    }
                }
                displayUnit = new DisplayUnit(identifier, type, collection, dataDict);
            }
            HashMap<String,Object> environment = getEnvironmentForDisplayUnit(displayUnit, params);
            displayUnit.setEnvironment(environment);
        }
        return displayUnit;
    }

    /**
     * The named auxiliary unit's data is appended first, then the flags and titles taken from the
     * params.
     */
    protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
        String auxiliary = params.valueForProperty("auxiliary");
        if (auxiliary != null) {
            DisplayUnit auxiliaryDisplayUnit = catalog.getDisplayUnitForIdentifier(auxiliary);
            if (auxiliaryDisplayUnit != null)
                displayUnit.appendDataDict(auxiliaryDisplayUnit.getDataDict());
        }
        HashMap<String,Object> auxiliaryDict = getAuxiliaryDictWithParams(params);
        displayUnit.appendDataDict(auxiliaryDict);
    }

    //
    // Extracts data dict.
    //

    protected HashMap<String,Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        if (params.boolValueForProperty("has-own-navibar", false))
            dataDict.put("has-own-navibar", "yes");
        if (params.boolValueForProperty("hides-navibar", false))
            dataDict.put("hides-navibar", "yes");
        if (params.boolValueForProperty("has-own-title", false))
            dataDict.put("has-own-title", "yes");
        String title = params.valueForProperty("navibar-title", null);
        if (title == null)
            title = params.valueForProperty("title", null);
        if (title != null)
            dataDict.put("navibar-title", title);
        String module = params.valueForProperty("module");
        if (module != null)
            dataDict.put("module", module);
        return dataDict;
    }

    /**
     * The identifier fills both review.id and review.item. Text and update time are added only
     * when a review exists.
     */
    protected HashMap<String,Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        dataDict.put("review.id", identifier);
        dataDict.put("review.item", identifier);
        if (review != null) {
            dataDict.put("review.text", review.getText());
            dataDict.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }
        return dataDict;
    }

    /**
     * Copies every param property into the data dict. The identifier serves as both the unit id
     * and its collection.
     */
    protected DisplayUnit getDisplayUnitForAction(String identifier, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        for (String key : params.getProperties()) {
            dataDict.put(key, params.valueForProperty(key));
        }
        DisplayUnit displayUnit = new DisplayUnit(identifier, "action", identifier, dataDict);
        return displayUnit;
    }

    protected HashMap<String,Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        dataDict.put("id", identifier);
        // Synthesized units are always marked as having their own SBML. "data-url" is copied only
        // when "data-downloadable" is true.
        dataDict.put("has-own-sbml", "yes");
        if (params.boolValueForProperty("data-downloadable", false)) {
            String dataURL = params.valueForProperty("data-url");
            if (dataURL != null)
                dataDict.put("data-url", dataURL);
            dataDict.put("data-downloadable", "yes");
        }
        return dataDict;
    }

    protected HashMap<String,Object> getDataDictForFormData(HashMap<String,Object> formData, PapyrusActionParams params) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String auxiliary = params.valueForProperty("auxiliary");
        if (auxiliary != null)
            dataDict.put("auxiliary", auxiliary);
        // Form fields are put last, so a form field named "auxiliary" overrides the param of that
        // name.
        dataDict.putAll(formData);
        return dataDict;
    }

    /**
     * Param values take precedence over the unit's data dict. Keys found in neither are left out
     * rather than stored as null.
     */
    protected HashMap<String,Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
        HashMap<String,Object> environment = new HashMap<String,Object>();
        ArrayList<String> keys = BKArrayList.getArrayWithObjects(new String[]{"catalog", "subcatalog", "category", "alternate-name"});
        for (String key : keys) {
            String value = params.valueForProperty(key);
            if (value == null)
                value = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
            if (value != null)
                environment.put(key, value);
        }
        return environment;
    }

    //
    // Retrievers for object views, URLs and media times.
    //

    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        PapyrusObjectView objectView = null;
        String identifier = params.valueForProperty("object");
        if (identifier != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                // Assumes every other subview controller is a StoreViewBaseController. An unknown
                // subview yields null.
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectView = controller != null ? controller.getObjectViewForIdentifier(identifier) : null;
            }
            else {
                objectView = getObjectViewForIdentifier(identifier);
            }
        }
        return objectView;
    }

    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        PapyrusObjectView objectView = null;
        String identifier = params.valueForProperty("owner");
        if (identifier != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectView = controller != null ? controller.getObjectViewForIdentifier(identifier) : null;
            }
            else {
                objectView = getObjectViewForIdentifier(identifier);
            }
        }
        return objectView;
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        ArrayList<PapyrusObjectView> objectViews = null;
        String group = params.valueForProperty("group");
        if (group != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subView);
                objectViews = controller != null ? controller.getObjectViewsForGroup(group) : null;
            }
            else {
                objectViews = getObjectViewsForGroup(group);
            }
        }
        return objectViews;
    }

    /**
     * A "filename" found by the topmost store view's resource loader wins. If it is absent or not
     * found, the "url" property is used.
     */
    protected Uri getURLForParams(PapyrusActionParams params) {
        StoreBaseView storeView = getTopmostStoreView();
        PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
        Uri url;
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String path = resourceLoader.getResourcePathWithName(filename);
            if (path != null) {
                url = URLUtils.getFileURLWithPath(path);
                return url;
            }
        }
        url = params.URLForProperty("url");
        return url != null ? url : null;
    }

    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        return mediaTime;
    }

    //
    // Paths for catalogs.
    //

    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path == null) {
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                String basePath = getBasePathForCatalogWithParams(catalog, params);
                path = BKString.getStringByAppendingPathComponent(basePath, filename);
            }
        }
        return path;
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // The root defaults to "catalog". An empty "dir-path" is ignored, like a missing one.
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath, catalog);
        String directory = params.valueForProperty("dir-path");
        if (directory != null && directory.length() > 0)
            basePath = BKString.getStringByAppendingPathComponent(basePath, directory);
        return basePath;
    }

    protected String getPathForRootPath(String rootPath, StoreCatalog catalog) {
        String path;
        if (rootPath.startsWith("catalog")) {
            // "catalog", an optional ".identifier", then a required "@suffix". Without an "@" part
            // the pattern does not match, and the given catalog's data path is used. For example,
            // "catalog.abc@resource" uses catalog abc's resource path, or its asset path if
            // embedded. "catalog" alone gives the current catalog's data path.
            Matcher match = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (match != null && match.group(2) != null) {
                String identifier = match.group(2);
                if (identifier.length() > 0)
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
            }
            if (match != null && match.group(4) != null && match.group(4).equals("resource"))
                path = catalog.isEmbeded() ? catalog.getAssetPath() : catalog.getResourcePath();
            else
                path = catalog.getDataPath();
        }
        else
            path = rootPath.equals("library") ? BaseKit.getPathForLibraryDirectory() : rootPath.equals("cache") ? BaseKit.getPathForCacheDirectory() : BaseKit.getPathForDocumentDirectory();
        return path;
    }

    //
    // Retrievers from the topmost store view.
    //

    protected PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        StoreBaseView storeView = getTopmostStoreView();
        return storeView.getObjectViewForIdentifier(identifier);
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        StoreBaseView topmostView = getTopmostStoreView();
        return topmostView.getObjectViewsForGroup(group);
    }

    protected StoreBaseView getStoreViewForIdentifier(String identifier) {
        StoreBaseView topmostView = getTopmostStoreView();
        return topmostView.getStoreViewForIdentifier(identifier);
    }

    //
    // Miscellaneous things.
    //

    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        boolean doesPresent = true;
        if (target != null && target.equals("self")) {
            doesPresent = false;
        }
        else if (target == null || !target.equals("popup")) {
            if (catalog == mCatalog)
                doesPresent = false;
        }
        return doesPresent;
    }

    protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The ternary binds after &&. A unit flagged adult-only always wins. Otherwise the
        // catalog's flag decides, so a unit cannot clear a catalog's adult-only setting.
        return displayUnit != null && displayUnit.adultOnly() ? true : catalog.adultOnly();
    }

    protected StoreCatalog getCurrentCatalog() {
        StoreBaseView storeView = getTopmostStoreView();
        return storeView.getCatalog();
    }

    protected void promptToRestorePurchases() {
        String message;

        message = BKResources.getLocalizedString(R.string.msg_mybooks_025, "\uad6c\ub9e4 \ubcf5\uc6d0\uc744 \uc9c4\ud589\ud569\ub2c8\ub2e4.");
        promptMessageWithNumber(1001,
                BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                message,
                null,
                BKResources.getLocalizedString(R.string.label_restore_purchases, "\uad6c\ub9e4 \ubcf5\uc6d0"),
                null);
    }

    /**
     * The pattern gives zero-padded fields on a 24-hour clock. A new formatter is made on each
     * call.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    /**
     * Claims a job only when its subview matches this controller's. Otherwise it returns false so
     * another controller can take it. job.finish() is called only for jobs handled here.
     */
    @Override
    public boolean handleJob(final BKJob job) {
        boolean handled = true;
        if (job.getName().equals("StoreView:PerformAction")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> params = (HashMap<String,Object>)job.getContext();
            String subView = BKHashMap.getStringForKey(params, "subview");
            String action = BKHashMap.getStringForKey(params, "action");
            PapyrusActionParams actionParams = (PapyrusActionParams)params.get("params");
            if (subView.equals(getSubView())) {
                didFireAction(action, null, actionParams);
                job.finish();
            }
            else {
                handled = false;
            }
        }
        else if (job.getName().equals("StoreView:PerformScript")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> params = (HashMap<String,Object>) job.getContext();
            String subView = BKHashMap.getStringForKey(params, "subview");
            final String script = BKHashMap.getStringForKey(params, "script");
            @SuppressWarnings("unchecked")
            final HashMap<String,Object> formData = BKHashMap.getDictionaryForKey(params, "formData");
            if (subView.equals(getSubView())) {
                // The script is queued with addOperation rather than run now. The captured form
                // data is passed along unchanged.
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        mCatalogView.performScript(script, formData);
                    }
                };
                addOperation(operation);
                job.finish();
            }
            else {
                handled = false;
            }
        }
        else {
            handled = super.handleJob(job);
        }
        return handled;
    }

}
