/*
 * Hosts one StoreViewCell for one DisplayUnit inside a store page. setObject reads its settings
 * from object properties, resolving the catalog before the display unit because the unit is looked
 * up through that catalog. It reloads at once only when lazy loading is off; otherwise didActivate
 * or a later setDisplayUnit triggers the load. The cell comes from the owning StoreBaseView acting
 * as DataSource and is kept in mCell. Lifecycle, status, form, lookup and back-press calls are
 * forwarded to the cell before or after the inherited behavior, and a unit change made while
 * hidden waits until setHidden(false).
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * On every reload the current cell is removed and a new one is requested from the data source.
 */
public class CellObjectView extends StoreObjectView {
    /**
     * Supplies the cell for a display unit; getDataSource expects the owning StoreBaseView to fill
     * this role.
     */
    public interface DataSource {
        StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView view, DisplayUnit displayUnit);
    }

    public interface Delegate {
        void cellViewDidSelectCell(CellObjectView view);
    }

    private StoreCatalog mCatalog;
    private String mAlternateName;
    /**
     * mLoadsImmediately is the inverse of the lazy-loading property; mBackgroundLoading makes
     * needsBackgroundLoading report true.
     */
    private boolean mLoadsImmediately,mBackgroundLoading;
    private boolean mDecodesHtml;
    /**
     * When set, getDisplayUnitForIdentifier always builds units locally and passes them mDataURL.
     */
    private boolean mDataDownloadable;
    private Uri mDataURL;
    private String mDataPath,mDataKey;

    protected DisplayUnit mDisplayUnit;  
    protected StoreViewCell mCell;
    /**
     * Set when a new display unit arrives while the view is hidden; setHidden(false) uses it to
     * run the deferred reload.
     */
    protected boolean mLoadsWhenShow;
    
    /**
     * Returns a zero size whatever helper and rect are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {  
        return new Size(0,0);
    }
    
    /**
     * The owner must be a StoreBaseView or the cast throws ClassCastException; the return compiles
     * only because StoreBaseView is a DataSource.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }
    
    public void setAlternateName(String alternateName) {
        mAlternateName = alternateName;
    }
    
    public String getAlternateName() {
        return mAlternateName;
    }
    
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
    }
    
    public StoreCatalog getCatalog() {
        return mCatalog;
    }
    
    public void setLoadsImmediately(boolean loadsImmediately) {
        mLoadsImmediately = loadsImmediately;
    }
    
    public boolean getLoadsImmediately() {
        return mLoadsImmediately;
    }
    
    public CellObjectView(Context context, Rect frame) {
        super(context,frame);
    }
    
    @Override
    public void setObject(PapyrusObject papyrusObject, PapyrusObjectHelper helper) {
        super.setObject(papyrusObject,helper);

        String alternateName = valueForProperty("alternate-name",null);
        String catalogId = valueForProperty("catalog",null);
        
        mAlternateName = alternateName;
        // Starts from the default catalog and switches only when the catalog property is present.
        mCatalog = getDefaultCatalog();
        
        if (catalogId != null)
            mCatalog = getCatalogForIdentifier(catalogId);
			
		// Lazy loading defaults to true, so with the property absent mLoadsImmediately is false
		// and loading waits for activation or an explicit reload.
		mLoadsImmediately = !boolValueForProperty("lazy-loading",true);
		mBackgroundLoading = boolValueForProperty("background-loading",false);			

        mDataDownloadable = boolValueForProperty("data-downloadable",false);
        mDecodesHtml = boolValueForProperty("decodes-html",false);
		
        // Data location properties are read only for downloadable views; otherwise mDataURL,
        // mDataPath and mDataKey are not touched.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path",null);
            mDataKey = valueForProperty("data-key",null);
        }

        // The unit is resolved after the download flag and data URL are read, because
        // getDisplayUnitForIdentifier builds a downloadable unit from them.
        String pid = valueForProperty("display-unit",null);
        if (pid != null)            
            mDisplayUnit = getDisplayUnitForIdentifier(pid);

        // Decoding happens here, before any cell is loaded, so the first cell already sees decoded
        // values.
        if (mDecodesHtml && mDisplayUnit != null)
            decodeHtmlForDisplayUnit(mDisplayUnit);

		// With lazy loading, didActivate performs the load later because mCell is still null.
		if (mLoadsImmediately)
            reloadData();
    }
	
    @Override
    public void reloadData() {
        if (mCell != null)
            unloadCurrentCell();
        
        if (mDisplayUnit != null)
            loadCellForDisplayUnit(mDisplayUnit);
        
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }
    
    public void updateStatus() {
        super.updateStatus();

        if (mCell != null)
            mCell.updateStatus();
    }
    
    /**
     * Decodes HTML on the new unit, then reloads only if activated: a visible view tells the old
     * cell it disappears and reloads now, while a hidden view sets mLoadsWhenShow. Before
     * activation only the field changes, and didActivate loads it if no cell exists yet.
     */
    public void setDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;

       if (mDecodesHtml && mDisplayUnit != null)
            decodeHtmlForDisplayUnit(mDisplayUnit);        
        
        if (activated()) {
            if (!isHidden()) {
               disappearSubviews();
               reloadData();
            }
            else {
                mLoadsWhenShow = true;
            }
        }
    }
    
    @Override
    public void setProperties(HashMap<String, Object> props) {
        super.setProperties(props);
        
        Set<String> keys = props.keySet();
        for (String key : keys) {
            String value = BKHashMap.getStringForKey(props,key);
            
            if (key.equals("alternate-name"))
                mAlternateName = value;
            else if (key.equals("display-unit")) {
                mDisplayUnit = getDisplayUnitForIdentifier(value);
            }
        }        
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        
        // The deferred reload runs on the first unhide after setDisplayUnit, and clearing the flag
        // keeps later unhides from reloading again.
        if (!hidden && mLoadsWhenShow) {
            disappearSubviews();
            reloadData();
            mLoadsWhenShow = false;
        }
    }
   
    /**
     * Adds the data source's cell as a child and keeps it in mCell; didAppear is sent only if the
     * cell has a catalog.
     */
    protected void loadCellForDisplayUnit(DisplayUnit displayUnit) {
        StoreViewCell cell = getDataSource().cellViewGetCellForDisplayUnit(this, displayUnit);

        addView(cell);        
        mCell = cell;
        
        if (mCell.getCatalog() != null)
            mCell.didAppear();
    }

    /**
     * mCell must be non-null; reloadData checks this before calling.
     */
    protected void unloadCurrentCell() {
        mCell.removeFromSuperview();
        mCell = null;
    }
    
    @Override
    protected void didActivate() {
        super.didActivate();
        
        if (mCell == null)
            reloadData();
    }
    
    @Override
    public void disappearSubviews() {
        // This and the following lifecycle forwards do nothing when no cell is loaded.
        if (mCell != null)
            mCell.didDisappear();
    }

    @Override
    public void suspendSubviews() {
        if (mCell != null)
            mCell.didSuspend();
    }
    
    @Override
    public void resumeSubviews() {
        if (mCell != null)
            mCell.didResume();
    }

    @Override
    public void discardCachesForSubViews() {
        if (mCell != null)
            mCell.discardCaches();
    }

    @Override
    public boolean needsInquiringPoints() {
        // Without a cell there is nothing to inquire, so it reports false.
        return mCell != null ? mCell.needsInquiringPoints() : false;
    }
    
    @Override
    public void updateExpiryLabels() {
        if (mCell != null)
            mCell.updateExpiryLabels();
    }
    
    @Override
    public void updateDateLabels() {
        if (mCell != null)
            mCell.updateDateLabels();
    }
    
    @Override
    public void updateMediaViews() {
        if (mCell != null)
            mCell.updateMediaViews();
    }
    
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String,Object> formData;
        
        if (mCell != null) {
            formData = mCell.getFormDataForIdentifier(identifier);
            if (formData != null)
                return formData;
        }
        
        return super.getFormDataForIdentifier(identifier);
    }
    
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        if (mCell == null || mCell.validateFormDataForIdentifier(identifier)) {
            return super.validateFormDataForIdentifier(identifier);
        }
        
        return false;
    }
    
    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            StoreBaseView view;
            
            if (mCell != null) {
                view = mCell.getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
            }
        }
        
        return super.getStoreViewForIdentifier(identifier);
    }
    
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            PapyrusObjectView objectView;
            
            if (mCell != null) {
                objectView = mCell.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                    return objectView;
            }
        }
        
        return super.getObjectViewForIdentifier(identifier);
    }
    
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(group);
        
        synchronized (this) {
            if (mCell != null)
                result.addAll(mCell.getObjectViewsForGroup(group));
        }    
        
        return result;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(owner);
        
        synchronized (this) {
            if (mCell != null)
                result.addAll(mCell.getObjectViewsForOwner(owner));
        }    
        
        return result;
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        if (mCell != null) {
            StoreBaseView hostView = mCell.getHostViewForObjectView(objectView);
            if (hostView != null)
                return hostView;
        }
        
        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The background-loading property forces this on; otherwise the inherited decision stands.
        return mBackgroundLoading ? true : super.needsBackgroundLoading();
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("load")) {
            String pid = params.valueForProperty("display-unit");
            if (pid == null)
                pid = params.valueForProperty("id");
            
            if (pid != null) {
	            DisplayUnit displayUnit = getDisplayUnitForIdentifier(pid);
	            if (displayUnit != null) {
                    setDisplayUnit(displayUnit);
                    updateCatalogView();
	            }
             }
        }
        else {
            super.performAction(action,params);
        }
    }
    
    @Override
    public boolean handleBackPressed() {
        if (mCell != null && mCell.handleBackPressed())
            return true;
        
        return super.handleBackPressed();
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object value) {
        Object data = null;
	
        if (key.equals("display-unit")) {
            if (mDisplayUnit != null) {
                if (value instanceof HashMap) {
                    mDisplayUnit.appendDataDict((HashMap<String,Object>)value);
                }
                else {
                    data = mDisplayUnit.getDataDict();
                }
            }
        }
        else {
            data = super.scriptDataForKey(context,key,value);
        }
	
	return data;
    }
    
    /**
     * The catalog is always queried first, so mCatalog must be non-null. For example identifier p1
     * with downloadable data and a URL yields properties id=p1, has-own-sbml=yes,
     * data-downloadable=yes and data-url, built with the strings showcase and cell.
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);

        // Builds a standalone display unit when the catalog has none for the identifier or the data is downloadable.
        if (displayUnit == null || mDataDownloadable) {
			HashMap<String,Object> propertiesDict = new HashMap<String,Object>();
			propertiesDict.put("id",identifier);
			propertiesDict.put("has-own-sbml","yes");
            if (mDataDownloadable) {
                propertiesDict.put("data-downloadable","yes");
                if (mDataURL != null)
                    propertiesDict.put("data-url",mDataURL.toString());
            }
            displayUnit = new DisplayUnit(identifier,"showcase","cell",propertiesDict);
        }

        return displayUnit;
    }

    /**
     * Each value is read as a string through BKHashMap, HTML-decoded, and written back under its
     * own key through appendDataDict.
     */
    protected void decodeHtmlForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,Object> origDataDict = displayUnit.getDataDict();
        HashMap<String,Object> newDataDict = new HashMap<String,Object>(origDataDict.size());
        
        for (String key: origDataDict.keySet()) {
            String value = BKHashMap.getStringForKey(origDataDict,key);
            newDataDict.put(key,BKString.HTMLDecodedString(value));
        }

        displayUnit.appendDataDict(newDataDict);
    }
}
