package net.jalsavo.storebase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreBaseView extends BKView
    implements PapyrusSbmlView.Delegate,
               PanesObjectView.DataSource, PanesObjectView.Delegate,
               BannerObjectView.DataSource, BannerObjectView.Delegate,
               ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
               CardObjectView.DataSource, CardObjectView.Delegate,
               CellObjectView.DataSource, CellObjectView.Delegate,
               WidgetObjectView.DataSource,
               StoreBaseViewExport {

    protected Delegate mDelegate;
    protected BKScriptContext mScriptContext;

    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    protected boolean mDisappeared;

    protected ArrayList<PapyrusObject> mObjectCache;

    /**
     * Deactivates the controller, view and owner bridges held by the context. Each is skipped on
     * its own when its property does not map to that bridge class.
     */
    protected void unloadScriptContext(BKScriptContext scriptContext) {
        org.liquidplayer.javascript.JSValue jsController = scriptContext.property("controller");
        StoreViewBaseController.Bridge bridgeController = (StoreViewBaseController.Bridge) scriptContext.toObjectOfClass(jsController, StoreViewBaseController.Bridge.class);
        if (bridgeController != null) {
            bridgeController.deactivate();
        }

        org.liquidplayer.javascript.JSValue jsView = scriptContext.property("view");
        Bridge bridgeView = (Bridge) scriptContext.toObjectOfClass(jsView, Bridge.class);
        if (bridgeView != null) {
            bridgeView.deactivate();
        }

        org.liquidplayer.javascript.JSValue jsOwner = scriptContext.property("owner");
        PapyrusObjectView.Bridge view = (PapyrusObjectView.Bridge) scriptContext.toObjectOfClass(jsOwner, PapyrusObjectView.Bridge.class);
        if (view != null) {
            view.deactivate();
        }
    }

    /**
     * Looks for "Scripts/<name>.js" first, then "Scripts/<name>/index.js". For example, "cart"
     * tries "cart.js", then "Scripts/cart/index.js". Null means neither was found.
     */
    protected String getScriptPathForModuleName(String name, StoreCatalog catalog) {
        String file = BKString.getStringByAppendingPathExtension(name, "js");
        String path = catalog.getResourcePathWithName(file, "Scripts");

        if (path == null) {
            String dir = BKString.getStringByAppendingPathComponent("Scripts", name);
            path = catalog.getResourcePathWithName("index.js", dir);
        }

        return path;
    }

    /**
     * Works on copies of params and of its "headers" map, so the caller's maps keep their
     * contents. Existing headers survive, but the six device and app headers replace same-named
     * entries.
     */
    protected HashMap<String, Object> getFetchParamsAddingCommonHeaders(HashMap<String, Object> params) {
        HashMap<String, Object> newParams = new HashMap<>(BKHashMap.safeDictionary(params));
        HashMap<String, Object> newHeaders = new HashMap<>(BKHashMap.safeDictionary(BKHashMap.getDictionaryForKey(BKHashMap.safeDictionary(params), "headers")));

        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        newHeaders.put("Device-Identifier", deviceIdentifier);
        newHeaders.put("Device-Type", deviceType);
        newHeaders.put("OS-Version", osVersion);
        newHeaders.put("App-Identifier", appIdentifier);
        newHeaders.put("App-Version", appVersion);
        newHeaders.put("Sbml-Version", sbmlVersion);

        // Session-Key is sent only while a session exists.
        if (getMainCloud().getSession() != null) {
            String sessionKey = getMainCloud().getSession().getSessionKey();

            newHeaders.put("Session-Key", sessionKey);
        }

        newParams.put("headers", newHeaders);

        return newParams;
    }

    /**
     * The data dict's "subview" overrides the containing subview only when the display unit has an
     * environment. With no subview at all, this returns null.
     */
    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        String subview = getContainingSubview();
        String path = BKHashMap.getStringForKey(displayUnit.getDataDict(), "dir-path");

        if (displayUnit.getEnvironment() != null) {
            subview = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subview", subview);
        }

        return subview != null ? getModuleLoaderForSubView(subview, path) : null;
    }

    /**
     * The main app catalog maps the subview to a display unit naming the catalog and subcatalog.
     * This returns null when no such unit exists.
     */
    protected PapyrusResourceLoader getModuleLoaderForSubView(String subview, String path) {
        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit mainDisplayUnit = mainCatalog.getDisplayUnitForSubView(subview);
        PapyrusResourceLoader moduleLoader = null;

        if (mainDisplayUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(mainDisplayUnit.getDataDict(), "catalog");
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            String subcatalogIdentifier = BKHashMap.getStringForKey(mainDisplayUnit.getDataDict(), "subcatalog");
            String modulePath = getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);

            // A path starting with "~/" replaces the module path: "~/common" gives "common".
            // Otherwise the path is appended when a module exists, so module "mods/shop" with
            // "banner" gives "mods/shop/banner". With no module and no path, the catalog's own
            // loader is used.
            if (path != null) {
                if (path.startsWith("~/")) {
                    modulePath = path.substring(2);
                }
                else if (modulePath != null) {
                    modulePath = BKString.getStringByAppendingPathComponent(modulePath, path);
                }
                else {
                    modulePath = path;
                }
            }

            moduleLoader = modulePath != null ? new StoreModuleResourceLoader(catalog, modulePath) : catalog.getResourceLoader();
        }

        return moduleLoader;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalogIdentifier) {
        // A null or empty subcatalog identifier means the main subcatalog, "__MAIN__".
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier == null || subcatalogIdentifier.length() == 0 ? "__MAIN__" : subcatalogIdentifier);

        return displayUnit != null ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "module") : null;
    }

    /**
     * A cached view may have served another sbml view, so owner and delegate are rebound before
     * reuse.
     */
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView sbmlView) {
        PapyrusObjectView objectView = getCachedViewForObject(object);

        if (objectView != null) {
            objectView.setOwner(this);
            objectView.setDelegate(sbmlView);
        }

        return objectView;
    }

    /**
     * Returns the first cached object of the same type whose view reports equality. The view takes
     * the new object, and the entry leaves the cache so one view is never handed out twice. The
     * return right after the removal stops the loop over the modified list.
     */
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        for (PapyrusObject cachedObject: BKArrayList.safeArray(mObjectCache)) {
            if (cachedObject.getType().equals(object.getType())) {
                PapyrusObjectView objectView = (PapyrusObjectView)cachedObject.getView();

                if (objectView != null && objectView.isEqualToObject(object)) {
                    objectView.replaceObject(object);
                    mObjectCache.remove(cachedObject);

                    return objectView;
                }
            }
        }

        return null;
    }

    protected View getPseudoCoverView() {
        View coverView = new View(getContext());
        float x = getWidth() / 2.0f - DisplayUtils.DP2PX(25.0f);
        float y = getHeight() / 2.0f - DisplayUtils.DP2PX(25.0f);
        float w = DisplayUtils.DP2PX(50.0f);
        float h = DisplayUtils.DP2PX(50.0f);

        coverView.layout((int)x, (int)y, (int)w, (int)h);
        coverView.setBackgroundColor(Color.TRANSPARENT);

        addView(coverView);

        return coverView;
    }

    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("reward-product", null);

        return productIdentifier != null ? getMainStore().getProductForIdentifier(productIdentifier) : null;
    }

    /**
     * "pricing-product" takes precedence over "product". The points list is attached only when a
     * product is found.
     */
    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        PricingProduct product = null;
        String productIdentifier = objectView.valueForProperty("pricing-product", null);

        if (productIdentifier == null) {
            productIdentifier = objectView.valueForProperty("product", null);
        }

        if (productIdentifier != null) {
            product = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);

            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);

            if (product != null) {
                product.setPointsList(pointsList);
            }
        }

        return product;
    }

    /**
     * Null means the view has no "points" property. An empty list means none of the identifiers
     * resolved, since unknown identifiers are skipped.
     */
    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        ArrayList<StorePoints> pointsList = null;

        if (pointsIdentifiers != null) {
            pointsList = new ArrayList<>();

            for (String pointsIdentifier: pointsIdentifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);

                if (points != null) {
                    pointsList.add(points);
                }
            }
        }

        return pointsList;
    }

    /**
     * The root defaults to "catalog", and "dir-path" is appended only when non-empty.
     */
    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath);
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }

        return basePath;
    }

    /**
     * Paths starting with "catalog" resolve against a store catalog. "library" and "cache" map to
     * those directories. Any other value falls back to the document directory.
     */
    protected String getPathForRootPath(String rootPath) {
        String path;

        if (rootPath.startsWith("catalog")) {
            // Forms like "catalog.<identifier>@resource" or "catalog@data"
            Matcher match = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            StoreCatalog catalog = mCatalog;

            if (match != null) {
                if (match.group(2) != null) {
                    String catalogIdentifier = match.group(2);

                    if (catalogIdentifier.length() > 0) {
                        catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                    }
                }
            }

            // Only the suffix "resource" selects resources, using the asset path for embedded
            // catalogs. For example, "catalog.shop@resource" gives the "shop" catalog's resources,
            // while "catalog@data" or any other suffix gives the data path.
            if (match != null && match.group(4) != null && match.group(4).equals("resource")) {
                path = catalog.isEmbeded() ? catalog.getAssetPath() : catalog.getResourcePath();
            }
            else {
                path = catalog.getDataPath();
            }
        }
        else {
            if (rootPath.equals("library")) {
                path = BaseKit.getPathForLibraryDirectory();
            }
            else if (rootPath.equals("cache")) {
                path = BaseKit.getPathForCacheDirectory();
            }
            else {
                path = BaseKit.getPathForDocumentDirectory();
            }
        }

        return path;
    }

    protected boolean disableWhenSelectedForButton(PapyrusButton button) {
        return button.boolValueForProperty("disable-when-selected", false);
    }

    /**
     * && binds tighter than ||. The button hides when "hides-when-selected" is set, or when both
     * "hides-when-disabled" and "disable-when-selected" are set.
     */
    protected boolean hidesWhenSelectedForButton(PapyrusButton button) {
        return button.boolValueForProperty("hides-when-selected", false) ||
               button.boolValueForProperty("hides-when-disabled", false) &&
               button.boolValueForProperty("disable-when-selected", false);
    }

    /**
     * The catalog image is tried first, then a bundled app drawable wrapped at scale 1.0.
     */
    protected PapyrusImage getResourceImageNamed(String imageFile) {
        PapyrusImage image = mCatalog.getResourceImageNamed(imageFile);

        if (image == null) {
            Drawable drawable = ImageUtils.getResourceImageNamed(imageFile);

            if (drawable != null) {
                image = new PapyrusImage(drawable, 1.0f);
            }
        }

        return image;
    }

    /**
     * Falls back to the bare name when no file exists at the catalog's Sounds path.
     */
    protected String getSoundPathWithName(String soundFile) {
        String path = mCatalog.getResourcePathWithName(soundFile, "Sounds");

        if (!BKFileManager.fileExistsAtPath(path)) {
            path = soundFile;
        }

        return path;
    }

    protected Date getDateFromString(String dateString, String formatString, Locale locale) {
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(formatString);

        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getDateFromString(dateString);
    }

    protected String getStringFromDate(Date date, String formatString, Locale locale) {
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(formatString);

        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getStringFromDate(date);
    }

    protected String getStringFromTime(long time, String formatString) {
        DateFormatter formatter = new DateFormatter();

        Date date = new Date(time);
        // Formats in GMT, so a given millisecond value gives the same text in every device time
        // zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatter.setDateFormat(formatString);

        return formatter.getStringFromDate(date);
    }

    /**
     * Works on whole seconds converted to fractional days. Future dates round up, so 1.2 days
     * gives "D-2" and 0.1 gives "D-1". From now back to one day past (0 down to -1) gives "D-DAY".
     * Further back truncates, so -2.7 gives "D+2".
     */
    protected String getDDayStringFromDate(Date date) {
        Date current = new Date();
        long diff = (date.getTime() - current.getTime()) / 1000L;
        float days = diff / 86400.0f;

        return days > 0 ? String.format("D-%s", (int)Math.ceil(days)) : days < -1 ? String.format("D+%s", (int)Math.abs(days)) : "D-DAY";
    }

    /**
     * Anything at or under one minute, including future dates with a negative difference, reads as
     * one minute ago. For example, 150 s gives mins 2 and the minutes format. At 24 hours and
     * over, the calendar date decides: yesterday's date, a year other than yesterday's year, or
     * month and day.
     */
    protected String getAgoStringFromDate(Date date) {
        String dateString;

        final long MIN = 60L;
        final long HOUR = 60 * 60L;

        long current = (new Date().getTime() - date.getTime()) / 1000L;
        long mins = current / MIN;
        long hours = current / HOUR;

        if (mins < 60L) {
            if (mins > 1L) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전");

                dateString = String.format(displayFormat, mins);
            }
            else {
                dateString = BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
            }
        }
        else if (hours < 24L) {
            if (hours > 1L) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전");

                dateString = String.format(displayFormat, hours);
            }
            else {
                dateString = BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
            }
        }
        else {
            Calendar dateCal = Calendar.getInstance();
            Calendar yesterdayCal = Calendar.getInstance();

            dateCal.setTime(date);
            yesterdayCal.add(Calendar.DATE, -1);

            int dateYear = dateCal.get(Calendar.YEAR);
            int dateMonth = dateCal.get(Calendar.MONTH) + 1;
            int dateDay = dateCal.get(Calendar.DAY_OF_MONTH);

            int yesterdayYear = yesterdayCal.get(Calendar.YEAR);
            int yesterdayMonth = yesterdayCal.get(Calendar.MONTH) + 1;
            int yesterdayDay = yesterdayCal.get(Calendar.DAY_OF_MONTH);

            // This compares against yesterday's date in the default calendar, so an entry just
            // over 24 hours old can still fall on yesterday.
            if (dateYear == yesterdayYear && dateMonth == yesterdayMonth && dateDay == yesterdayDay) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
            else if (dateYear != yesterdayYear) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
            else {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
        }

        return dateString;
    }

    /**
     * Each unit is the whole remaining time truncated, not a remainder. For example, 3 days 5
     * hours is not over 3 days, so it shows 77 hours. Under a minute but still ahead shows 1
     * minute. Zero or past shows the expired label.
     */
    protected String getExpiryStringFromDate(Date endDate) {
        long diff = endDate.getTime() - System.currentTimeMillis();
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        int hours = (int) (diff / (1000 * 60 * 60));
        int minutes = (int) (diff / (1000 * 60));
        String dateString;

        if (days > 3) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_day, "%d일 남음");
            dateString = String.format(displayFormat, days);
        }
        else if (hours > 1) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_hour, "%d시간 남음");
            dateString = String.format(displayFormat, hours);
        } else if (hours == 1 && minutes > 30) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_hour, "%d시간 남음");
            dateString = String.format(displayFormat, 2);
        } else if (minutes > 0) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_min, "%d분 남음");
            dateString = String.format(displayFormat, minutes);
        } else if (diff > 0) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_min, "%d분 남음");
            dateString = String.format(displayFormat, 1);
        } else {
            dateString = BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
        }

        return dateString;
    }

    protected String getPercentStringFromNumber(float value, int minDigits) {
        String numberString = "";

        return numberString;
    }

    protected String getDecimalFromNumber(float value, int minDigits) {
        // Adds grouping and up to three decimals, so 1234.5 gives "1,234.5".
        DecimalFormat formatter = new DecimalFormat("#,##0.###");

        return formatter.format(value);
    }

    protected String getCurrencyStringFromNumber(float value, Locale locale, int minDigits) {
        String numberString = "";

        return numberString;
    }

    protected String getNetworkStatus() {
        // Offline is checked first. Any reachable network that is not cellular is reported as
        // "wifi".
        return !BKNetwork.isNetworkReachable() ? "offline" : (BKNetwork.isCellularNetwork() ? "cellular" : "wifi");
    }

    /**
     * Detail, page and popup actions carry this view's display unit unless the params already name
     * one. This is set before the delegate sees the action.
     */
    protected void didFireAction(String actionType, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if ((actionType.equals("detail") || actionType.equals("page") || actionType.equals("popup")) && mDisplayUnit != null && params.valueForProperty("display-unit") == null) {
            params.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, actionType, dispatcher, params);
        }
    }

    protected void performAction(String actionType, PapyrusActionParams params) {
        if (actionType.equals("reload")) {
            reloadData();
        }
    }

    /**
     * Selected-state values override the normal action, script and parameters. Entries under
     * "params@selected" must be strings, since each is cast.
     */
    protected void updateParamsForSelectedState(PapyrusActionParams params) {
        String newActionType = params.valueForProperty("action@selected");

        if (newActionType != null) {
            params.setValueForProperty("action", newActionType);
        }

        String newScriptName = params.valueForProperty("script@selected");

        if (newScriptName != null) {
            params.setValueForProperty("script", newScriptName);
        }

        HashMap<String, Object> newActionParams = params.paramsForProperty("params@selected");
        for (String name: newActionParams.keySet()) {
            String value = (String)newActionParams.get(name);

            params.setValueForProperty(name, value);
        }
    }


    /***** StoreBaseViewExport Implementation *****/

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, String actionType, HashMap<String, Object> actionParams) {
        // The action runs before the popup is dismissed, and analytics are sent last, all on the
        // main thread.
        final PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(actionParams));

        BaseKit.performBlockOnMainThread(new Runnable(){
            public void run() {

                performAction(actionType, params);

                if (params.boolValueForProperty("close-popup", false)) {
                    dismissPopupView();
                }

                sendAnalyticsEventForParams(params);
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);

        // The bridge is bound to the calling script's context. Null when no view has that
        // identifier.
        return objectView != null ? new PapyrusObjectView.Bridge(scriptContext, objectView) : null;
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        StoreBaseView view = getStoreViewForIdentifier(identifier);

        return view != null ? new Bridge(scriptContext, view) : null;
    }

    /**
     * For "display-unit", a map value is merged into the unit's data and null is returned. Any
     * other value reads the data back. Other keys, or no display unit, return null.
     */
    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        HashMap<String, Object> newValue = null;

        if (key.equals("display-unit") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                mDisplayUnit.appendDataDict((HashMap<String, Object>) value);
            }
            else {
                newValue = mDisplayUnit.getDataDict();
            }
        }

        return newValue;
    }

    @Override
    public void scriptCallForName(final BKScriptContext scriptContext, final String name, final ArrayList<Object> arguments, final org.liquidplayer.javascript.JSValue callback) {
        // After the view has disappeared, calls go to the retained mScriptContext instead of
        // whatever getScriptContext() returns at that moment. If the chosen context is null, the
        // call is dropped and the callback never runs.
        final BKScriptContext calleeContext = mDisappeared ? mScriptContext : getScriptContext();

        if (calleeContext != null) {
            // The function lookup and the call run as an operation queued on the callee's context,
            // not on the calling thread. A name that resolves to nothing on that context is
            // skipped without error.
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    org.liquidplayer.javascript.JSValue function = calleeContext.property(name);

                    if (function != null) {
                        // The list is copied so appending the wrapper callback leaves the caller's
                        // argument list untouched.
                        ArrayList<Object> newArguments = new ArrayList<>(arguments);

                        if (callback != null) {
                            final BKScriptContext callerContext = scriptContext;

                            // Runs the caller's callback back on the caller's script context
                            org.liquidplayer.javascript.JSValue ownerCallback = new org.liquidplayer.javascript.JSFunction(calleeContext, "function") {
                                public void function() {
                                    Runnable bridgeOperation = new Runnable() {
                                        @Override
                                        public void run() {
                                            callerContext.callWithArguments(callback, null);
                                        }
                                    };

                                    // The callback is queued on the caller's context with no
                                    // arguments. Anything the callee passes to the wrapper never
                                    // reaches it.
                                    callerContext.addOperation(bridgeOperation);
                                }
                            };

                            // The wrapper is always the last argument the callee's function
                            // receives.
                            newArguments.add(ownerCallback);
                        }

                        calleeContext.callWithArguments(function, newArguments);
                    }
                }
            };

            calleeContext.addOperation(operation);
        }
    }


    /***** PapyrusSbmlView.Delegate Implementation *****/

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return isLandscape();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getEnvironment();
    }
}
