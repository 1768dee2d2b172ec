/*
 * Serves as the base for store object views. When its object is set, it resolves a base directory
 * from the "root-path" and "dir-path" properties. It forwards service lookups, catalog access and
 * purchase queries to the owning StoreBaseView. It fans out deactivate, suspend and resume to
 * subview hooks, which are empty here, and a reload requested while suspended waits until resume.
 * It runs "when loaded", "when reload" and "when done" actions and scripts taken from properties:
 * an action targeted at "owner" runs here, any other goes to the delegate, and scripts are queued
 * as operations that run on the owner. Script calls from another context are queued on this view's
 * script context, and their completion is queued back on the caller's context.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class StoreObjectView extends PapyrusObjectView {
    /**
     * Set once in setObject and null before it; getURLForDisplayUnit resolves relative filenames
     * against it.
     */
    private String mBasePath;
    /**
     * The pending "when done" action, script, form and params, filled by the schedule methods and
     * consumed at most once by the matching perform method.
     */
    protected String mActionWhenDone;
    protected String mScriptWhenDone;
    protected String mFormWhenDone;
    protected HashMap<String,Object> mParamsWhenDone;
    /**
     * Set by scheduleToReload when a reload arrives while suspended; didResume reads it and always
     * clears it.
     */
    protected boolean mReloadsWhenResume;

    public StoreObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // With the default "catalog", the base path is the default catalog's data path; with a
        // "dir-path" of "images" it becomes that data path plus "/images".
        String rootPath = this.valueForProperty("root-path", "catalog");
        String basePath = this.getPathForRootPath(rootPath);
        String dirPath = this.valueForProperty("dir-path", null);
        // An empty "dir-path" is treated like a missing one and leaves the root path unchanged.
        if (dirPath!=null && dirPath.length()>0) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }
        mBasePath = basePath;
    }

    public MainStore getMainStore() {
        // Every forwarding getter in this class casts the owner to StoreBaseView, so an owner of
        // another type throws ClassCastException and a null owner throws NullPointerException.
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getMainStore();
    }

    public MainCloud getMainCloud() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getMainCloud();
    }

    public MainTracker getMainTracker() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        StoreBaseView owner = (StoreBaseView) this.getOwner();
        return owner.getMainAnalytics();
    }

    public ArticleStore getArticleStore() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getArticleStore();
    }

    public PackageStorage getPackageStorage() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getPackageStorage();
    }

    public MyBooksStorage getBooksStorage() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getBooksStorage();
    }

    public StoreFileStorage getFileStorage() {
        StoreBaseView host = (StoreBaseView)this.getOwner();
        return host.getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage() {
        StoreBaseView host = (StoreBaseView)this.getOwner();
        return host.getBookcaseStorage();
    }

    public RecentBookList getRecentBooks() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getRecentBooks();
    }

    public ReadingNoteList getReadingNotes() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getReadingHistory();
    }

    public PlaylistStorage getPlaylistStorage() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getPlaylistStorage();
    }

    public WishList getWishList() {
        StoreBaseView host = (StoreBaseView)this.getOwner();
        return host.getWishList();
    }

    public AppSettings getAppSettings() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getAppSettings();
    }

    public UserSettings getUserSettings() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getUserSettings();
    }

    public SharedPreferences getUserDefaults() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getUserDefaults();
    }

    public BKScriptRuntime getScriptRuntime() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getScriptRuntime();
    }

    public ReadingSeries getReadingSeries() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getReadingSeries();
    }

    public String getAppID() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getAppID();
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * The methods from here to isEditing are default hooks that subclasses override: there is no
     * title, editing is ignored and the view reports not editing.
     */
    public String getNavibarTitle() {
        return null;
    }

    public void setEditing(boolean editing) {}

    public boolean isEditing() {
        return false;
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // After the base class deactivates, subviews are told to disappear; that hook does nothing
        // unless a subclass overrides it.
        this.disappearSubviews();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        this.suspendSubviews();
    }

    @Override
    protected void didResume() {
        super.didResume();
        // A reload deferred by scheduleToReload replaces the normal subview resume. Subviews
        // disappear first, so reloadData rebuilds them from scratch rather than resuming stale
        // ones.
        if (mReloadsWhenResume) {
            this.disappearSubviews();
            this.reloadData();
        }
        else {
            this.resumeSubviews();
        }
        // Cleared on both paths, so a deferred reload happens at most once.
        mReloadsWhenResume = false;
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        this.discardCachesForSubViews();
    }

    public boolean isEqualToObjectView(StoreObjectView objectView) {
        return this==objectView;
    }

    public void scheduleToReload() {
        // There are three cases. When activated and suspended, the reload is deferred and the
        // early return keeps the flag set for didResume. When activated and running, it reloads
        // now. When not activated, nothing reloads and any pending deferred reload is dropped.
        if (this.activated()) {
            if (this.suspended()) {
                mReloadsWhenResume = true;
                return;
            }

            this.disappearSubviews();
            this.reloadData();
        }
        mReloadsWhenResume = false;
    }

    public void updateCatalogView() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        owner.updateCatalogView();
    }

    /**
     * Empty hooks with these defaults, overridden by subclasses; several are called from this
     * class's lifecycle and reload paths.
     */
    public void updateLayout() {}

    public void disappearSubviews() {}

    public void suspendSubviews() {}

    public void resumeSubviews() {}

    public void discardCachesForSubViews() {}

    public void reloadMyBooksView() {}

    public void reloadReadingsView() {}

    public void reloadPurchasesView() {}

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean needsInquiringPoints() {
        return false;
    }

    public void updateExpiryLabels() {}

    public void updateDateLabels() {}

    public void updateMediaViews() {}

    public void updateTimeViews() {}

    public void showToolbarAnimated(boolean animated) {}

    public void hideToolbarAnimated(boolean animated) {}

    public boolean isToolbarVisible() {
        return false;
    }

    public void performActionWhenLoaded() {
        // Runs only when the object has an "action-when-loaded" property, using
        // "params-when-loaded" as its parameters.
        String action = this.valueForProperty("action-when-loaded", null);
        if (action != null) {
            HashMap<String,Object> params = this.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            // Parameters whose "target" is "owner" are handled by this view's own performAction,
            // which also catches "reload"; any other target goes up through didFireAction to the
            // delegate.
            if (this.isOwnerTargetedForParams(actionParams)) {
                this.performAction(action, actionParams);
            }
            else {
                this.didFireAction(action, actionParams);
            }
        }
    }

    public void performScriptWhenLoaded() {
        String script = this.valueForProperty("script-when-loaded", null);
        if (script != null) {
            String formIdentifier = this.valueForProperty("form-when-loaded", null);
            // A named form must validate, or the script is silently skipped. With the base
            // implementations, validation passes and the form data is null.
            if (formIdentifier==null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> formData = (formIdentifier!=null ? this.getFormDataForIdentifier(formIdentifier) : null);
                this.performScript(script, formData);
            }
        }
    }

    public void performActionWhenReload() {
        // Same routing as performActionWhenLoaded, but driven by the "action-when-reload" and
        // "params-when-reload" properties.
        String action = this.valueForProperty("action-when-reload", null);
        if (action != null) {
            HashMap<String,Object> params = this.paramsForProperty("params-when-reload");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            if (this.isOwnerTargetedForParams(actionParams)) {
                this.performAction(action, actionParams);
            }
            else {
                this.didFireAction(action, actionParams);
            }
        }
    }

    public void performScriptWhenReload() {
        String script = this.valueForProperty("script-when-reload", null);
        if (script != null) {
            String formIdentifier = this.valueForProperty("form-when-reload", null);
            // Same form gate as performScriptWhenLoaded, using the "script-when-reload" and
            // "form-when-reload" properties.
            if (formIdentifier==null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> formData = (formIdentifier!=null ? this.getFormDataForIdentifier(formIdentifier) : null);
                this.performScript(script, formData);
            }
        }
    }

    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        // A new "action-when-done" overwrites any action already pending. If the params lack one,
        // the earlier pending action is kept untouched.
        String action = params.valueForProperty("action-when-done");
        if (action != null) {
            HashMap<String,Object> dataParams = params.paramsForProperty("params-when-done");
            mActionWhenDone = action;
            mParamsWhenDone = dataParams;
        }
    }

    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    public void performActionWhenDoneWithResult(HashMap<String,Object> result) {
        if (mActionWhenDone != null) {
            // The stored params are copied so that merging leaves them unchanged. Result keys
            // override stored keys: stored {id:1, mode:a} with result {mode:b} gives {id:1,
            // mode:b}.
            HashMap<String,Object> params = new HashMap<String,Object>(mParamsWhenDone);
            if (result != null) {
                params.putAll(result);
            }

            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            if (this.isOwnerTargetedForParams(actionParams)) {
                this.performAction(mActionWhenDone, actionParams);
            }
            else {
                this.didFireAction(mActionWhenDone, actionParams);
            }
            // Cleared after firing, so each scheduled action runs once; a second call with no new
            // schedule does nothing.
            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script-when-done");
        if (script != null) {
            // The form identifier may be null, and then the script runs with only the result as
            // its data.
            String formIdentifier = params.valueForProperty("form-when-done");
            mScriptWhenDone = script;
            mFormWhenDone = formIdentifier;
        }
    }

    public void cancelScheduledScriptWhenDone() {
        // Only the script is cleared. The stored form stays, but perform checks the script first,
        // so the form has no effect until a later schedule overwrites it.
        mScriptWhenDone = null;
    }

    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (mScriptWhenDone != null) {
            // If the form fails validation, the script is dropped, and the state below is still
            // cleared, so it will not retry.
            if (mFormWhenDone==null || this.validateFormDataForIdentifier(mFormWhenDone)) {
                HashMap<String,Object> formData = (mFormWhenDone!=null ? this.getFormDataForIdentifier(mFormWhenDone) : null);
                // The form data is copied so that merging the result does not modify the map
                // returned by getFormDataForIdentifier; result keys win over form keys.
                HashMap<String,Object> params = (formData!=null ? new HashMap<String,Object>(formData) : new HashMap<String,Object>());
                if (result != null) {
                    params.putAll(result);
                }
                this.performScript(mScriptWhenDone, params);
            }
            mScriptWhenDone = null;
            mFormWhenDone = null;
        }
    }

    /**
     * Lookup defaults: there is no form data, validation always passes, and no views or host are
     * found. The list versions return a new empty list rather than null.
     */
    public HashMap<String,Object> getFormDataForIdentifier(String formIdentifier) {
        return null;
    }

    public boolean validateFormDataForIdentifier(String formIdentifier) {
        return true;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        return null;
    }

    public StoreBaseView getStoreViewForIdentifier(String storeIdentifier) {
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        return new ArrayList<PapyrusObjectView>();
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        return new ArrayList<PapyrusObjectView>();
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        return null;
    }

    /**
     * The identifier is namespaced by the default catalog's app ID when there is one: app ID
     * "app1" with "news" looks up "app1.news". Without a catalog or app ID, the bare identifier is
     * used.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        StoreBaseView owner = (StoreBaseView)this.getOwner();

        String appID = null;
        if (owner.getCatalog() != null) {
            appID = owner.getCatalog().getAppID();
        }

        String key = identifier;
        if (appID != null) {
            key = String.format("%s.%s", appID, identifier);
        }
        return owner.getMainStore().getCatalogForIdentifier(key);
    }

    public StoreCatalog getDefaultCatalog() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getCatalog();
    }

    /**
     * There are no template variables or environment by default, and these return null, not an
     * empty map.
     */
    public HashMap<String,String> getTemplateVariables() {
        return null;
    }

    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit unit) {
        return null;
    }

    public HashMap<String,String> getEnvironment() {
        return null;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        return null;
    }

    protected BKScriptContext getScriptContext() {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getScriptContext();
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.getPurchasedProductContainsItem(item);
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean allowsExpiry) {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.containsItemsForProductInPurchasedProducts(product, allowsExpiry);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean allowsExpiry) {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.containsItemInPurchasedProducts(item, allowsExpiry);
    }

    public boolean isProductPurchased(StoreProduct product) {
        StoreBaseView owner = (StoreBaseView)this.getOwner();
        return owner.isProductPurchased(product);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // "reload" is handled locally: subviews disappear, data reloads and the owner refreshes
        // its catalog view. Every other action goes to the base class.
        if (action.equals("reload")) {
            this.disappearSubviews();
            this.reloadData();
            this.updateCatalogView();
        }
        else {
            super.performAction(action, params);
        }
    }

    public void didFireAction(String action, PapyrusActionParams params) {
        // This changes the caller's params object in place, so "owner" becomes "controller" before
        // the delegate sees it, and the caller sees the change too.
        String target = params.valueForProperty("target");
        if (target!=null && target.equals("owner")) {
            params.setValueForProperty("target", "controller");
        }
        this.getDelegate().objectViewDidFireAction(this, action, params);
    }

    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String, Object> formData) {
        final StoreBaseView owner = (StoreBaseView)this.getOwner();
        // The script is not run immediately but queued with addOperation. The form data map is
        // captured by reference, so later changes to it before the run are visible.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                owner.performScriptForDisplayUnit(script, displayUnit, formData);
            }
        };
        this.addOperation(operation);
    }

    public void performScript(final String script, final HashMap<String, Object> formData) {
        final StoreBaseView owner = (StoreBaseView)this.getOwner();
        // Same queuing as performScriptForDisplayUnit, but it runs on the owner without a display
        // unit.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                owner.performScript(script, formData);
            }
        };
        this.addOperation(operation);
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        // Only the exact string "owner" counts; a missing target counts as not owner.
        return (target!=null && target.equals("owner"));
    }

    protected Uri getURLForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader loader = this.getResourceLoader();

        // The lookup order is a "filename" under mBasePath, then, if that file does not exist, a
        // resource with the same name. If the resource loader gives no path, it falls through to
        // the "url" key, and otherwise returns null.
        String filename = BKHashMap.getStringForKey(unit.getDataDict(), "filename");
        if (filename != null) {
            String path = BKString.getStringByAppendingPathComponent(mBasePath, filename);

            if (!BKFileManager.fileExistsAtPath(path)) {
                path = loader.getResourcePathWithName(filename);
            }
            if (path != null) {
                return URLUtils.getFileURLWithPath(path);
            }
        }

        String url = BKHashMap.getStringForKey(unit.getDataDict(), "url");
        if (url != null) {
            return Uri.parse(url);
        }
        return null;
    }

    protected long getTimeIntervalForDisplayUnit(DisplayUnit unit, String key) {
        String string = BKHashMap.getStringForKey(unit.getDataDict(), key);
        // A missing key yields 0 rather than an error; a present value is parsed by
        // BKString.toTimeInterval.
        if (string != null) {
            return BKString.toTimeInterval(string);
        }
        return 0;
    }

    protected String getPathForRootPath(String rootPath) {
        String path = null;

        // Accepted forms are "catalog", "catalog.news", "catalog@resource" and
        // "catalog.news@resource". Group 2 is the catalog identifier and group 4 is the suffix.
        if (rootPath.startsWith("catalog")) {
            Matcher match = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");

            StoreCatalog catalog = this.getDefaultCatalog();
            if (match!=null && match.group(2)!=null) {
                String identifier = match.group(2);
                // An empty identifier, as in "catalog.", keeps the default catalog. Unlike
                // getCatalogForIdentifier, this looks the identifier up without an app ID prefix.
                if (identifier.length() > 0) {
                    catalog = this.getMainStore().getCatalogForIdentifier(identifier);
                }
            }

            // Only the suffix "resource" selects static files: the asset path for embedded
            // catalogs, otherwise the resource path. Any other suffix, or none, gives the data
            // path.
            if (match!=null && match.group(4)!=null && match.group(4).equals("resource")) {
                if (catalog.isEmbedded()) {
                    path = catalog.getAssetPath();
                }
                else {
                    path = catalog.getResourcePath();
                }
            }
            else {
                path = catalog.getDataPath();
            }
        }
        else if (rootPath.equals("library")) {
            // "library" and "cache" map to their BaseKit directories; any other root path falls
            // back to the document directory.
            path = BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("cache")) {
            path = BaseKit.getPathForCacheDirectory();
        }
        else {
            path = BaseKit.getPathForDocumentDirectory();
        }
        return path;
    }

    protected String getFilenameForURL(Uri url) {
        // The name is the MD5 of the whole URL string plus the URL's own extension, so the same
        // URL always maps to the same filename, and a ".png" URL yields a ".png" file.
        String extension = URLUtils.getPathExtension(url);
        String string = BKString.md5String(url.toString());
        return BKString.getStringByAppendingPathExtension(string, extension);
    }

    protected String getStringFromTime(long time, String format) {
        // Any format except "auto" is passed to DateFormatter and treats time as milliseconds
        // since the epoch. "auto" formats it as a duration instead.
        if (!format.equals("auto")) {
            DateFormatter dateFormatter = new DateFormatter();
            Date date = new Date(time);
            dateFormatter.setDateFormat(format);
            return dateFormatter.getStringFromDate(date);
        }
        return this.getStringFromTime(time);
    }

    protected String getStringFromTime(long time) {
        // Time is in milliseconds. For 3725000, 3725 seconds gives 1 hour, 2 minutes and 5
        // seconds, so the result is "1:02:05". For 125000 there are no hours and the result is
        // "2:05".
        int hours     = (int)(time / 1000) / 3600;
        int minutes   = (int)((time / 1000) / 60) % 60;
        int seconds   = (int)(time / 1000) % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    @Override
    public Object scriptViewForKey(BKScriptContext scriptContext, String object, String property) {
        // The script name "owner" resolves to a bridge around the owning StoreBaseView; any other
        // name goes to the base class.
        if (object.equals("owner")) {
            StoreBaseView owner = (StoreBaseView)this.getOwner();
            return new StoreBaseView.Bridge(scriptContext, owner);
        }
        return super.scriptViewForKey(scriptContext, object, property);
    }

    @Override
    public void scriptCallForName(BKScriptContext scriptContext, String name, ArrayList<Object> arguments, JSValue completion) {
        final BKScriptContext calleeContext;
        // If the view is destroyed or has no script context, the call is dropped and the caller's
        // completion is never invoked.
        if (this.destroyed()) {
            calleeContext = null;
        }
        else {
            calleeContext = this.getScriptContext();
        }
        if (calleeContext == null) {
            return;
        }

        final BKScriptContext callerContext = scriptContext;
        final String actionName = name;
        final ArrayList<Object> objects = arguments;
        final JSValue callback = completion;

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The function is looked up by name on the callee context when the queued
                // operation runs. If it is absent, nothing is called, including the completion.
                JSValue function = calleeContext.property(actionName);
                if (function != null) {
                    // The arguments are copied, so appending the callback does not change the
                    // caller's list.
                    ArrayList<Object> args = new ArrayList<Object>(objects);
                    if (callback != null) {
                        // The caller's completion is not passed across directly. The callee gets a
                        // wrapper that, when called, queues the completion on the caller's own
                        // context, and any values the callee passes to it are discarded because it
                        // is called with null arguments.
                        JSValue ownerCallback = new JSFunction(calleeContext, "function")
                        {
                            public void function() {
                                Runnable operation = new Runnable() {
                                    @Override
                                    public void run() {
                                        callerContext.callWithArguments(callback, null);
                                    }
                                };
                                callerContext.addOperation(operation);
                            }
                        };
                        args.add(ownerCallback);
                    }
                    calleeContext.callWithArguments(function, args);
                }
            }
        };
        // The whole call is queued on the callee's context rather than run on the calling thread.
        calleeContext.addOperation(operation);
    }
}
