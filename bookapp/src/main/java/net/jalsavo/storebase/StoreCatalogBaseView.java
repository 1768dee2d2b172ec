/*
 * Shows one store catalog page by choosing an SBML layout file and a matching script from the
 * current catalog, subcatalog, category and search mode, then loading the layout into a scrolling
 * SBML view placed under an optional shared navigation bar. The setCatalog and setCategory
 * variants record that state, wrap the catalog in a "__CATALOG__" display unit, size the scroll
 * view, rebuild the navibars and load the layout; reloadData repeats the matching variant between
 * didDisappear and didAppear. Lifecycle calls are passed on to the scroll view and navibars, and
 * run actions, scripts, a guide popup and a first responder named in the layout's top section.
 * Form data and object views are searched in the superclass, then the scroll view, then the
 * catalog navibar, then the shared navibar.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Keeps the choice of page in mSubcatalog and mCategory, so every lookup, reload and template
 * variable is derived from these two fields plus getCatalog().
 */
public class StoreCatalogBaseView extends StoreContainerView {

	/**
	 * Subcatalog name set only by the subcatalog variants of setCatalog and setCategory. Null
	 * selects the "__MAIN__" display unit and the unsuffixed layout names, and it feeds the
	 * SUBCATALOG variable and the user defaults key.
	 */
	private String mSubcatalog;
	/**
	 * Category chosen by setCategory. When non-null, layout and script names come from the
	 * category_ family instead of the catalog_ family, and reloadData calls setCategory.
	 */
	private DisplayUnit mCategory;
	
	/**
	 * Passed to both navibars, and makes getNavibarType return "catalog".
	 */
	private boolean mPopupMode;
	/**
	 * When true, each name lookup first tries a "_search" candidate before the plain one.
	 */
	private boolean mSearchMode;
	/**
	 * Applied either to the showcase view or to the scroll view by applyScrollsToTop.
	 */
	private boolean mScrollsToTop;
	/**
	 * When true, the setters store the new state but skip navibar layout and content loading.
	 */
	private boolean mAvoidsUpdating;
	
	/**
	 * Created by initSubviews unless one was already set through setSbmlView. Most methods use it
	 * without a null check, so they need initSubviews to have run first.
	 */
	protected PapyrusSbmlScrollView mSbmlView;
	/**
	 * Shared navibar; may be null, and every use outside reloadNavibar, updateNavibar and
	 * setNavibarVisible(true) is guarded.
	 */
	protected SubViewNavibarView mNavibarView;
	/**
	 * Created only when a category asks for its own navibar, nested inside mNavibarView, and
	 * removed again when the next category does not ask for one.
	 */
	protected StoreCatalogNavibarView mCatalogNavibar;
	
	/**
	 * Picks the tablet or phone layout by device type; the cast needs the layout's root view to be
	 * this class or a subclass.
	 */
	public static StoreCatalogBaseView loadFromXml() {
		StoreCatalogBaseView catalogView = null;
		if (BaseKit.isTablet()) {
			catalogView = (StoreCatalogBaseView) BaseKit.loadFromXml("store_catalogview_tablet");
		} else {
			catalogView = (StoreCatalogBaseView) BaseKit.loadFromXml("store_catalogview_phone");
		}
		return catalogView;
	}
	
	/**
	 * Starts at the view's parent, so passing a catalog view itself returns its nearest enclosing
	 * catalog view, or null when no ancestor is one.
	 */
	public static StoreCatalogBaseView getCatalogViewForDescendant(View view) {
		ViewParent ancestor = view.getParent();
		while (ancestor != null) {
			if (ancestor instanceof StoreCatalogBaseView) {
				return (StoreCatalogBaseView) ancestor;
			}
			ancestor = ancestor.getParent();
		}
		return null;
	}
	
	public StoreCatalogBaseView(Context context) {
		super(context);
	}
	
	public StoreCatalogBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreCatalogBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public StoreCatalogBaseView(Context context, Rect frame) {
		super(context, frame);
	}
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		// Only creates a scroll view when none exists. Index 0 makes it the first child, so it is
		// drawn behind the navibar and any other children.
		if (mSbmlView == null) {
			mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
			mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
			mSbmlView.setBackgroundColor(Color.TRANSPARENT);
			addView(mSbmlView, 0);
		}
		
		// Runs in both cases, so an injected scroll view also reports back here, for example
		// through sbmlViewDidFinishLoading.
		mSbmlView.setDelegate(this);
	}

	@Override
	public void setDelegate(StoreBaseView.Delegate delegate) {
		super.setDelegate(delegate);
		if (mNavibarView != null) {
			mNavibarView.setDelegate(delegate);
		}
		if (mCatalogNavibar != null) {
			mCatalogNavibar.setDelegate(delegate);
		}
	}

	@Override
	public void setLayout(String layout) {
		super.setLayout(layout);
		if (mNavibarView != null) {
			mNavibarView.setLayout(layout);
		}
		if (mCatalogNavibar != null) {
			mCatalogNavibar.setLayout(layout);
		}
	}
	
	public String getSubcatalog() {
		return mSubcatalog;
	}
	
	public DisplayUnit getCategory() {
		return mCategory;
	}
	
	/**
	 * Only stores and forwards the flag; it takes effect in getNavibarType at the next
	 * reloadNavibar, and loadOwnNavibar reads it for a navibar created later.
	 */
	public void setPopupMode(boolean popupMode) {
		mPopupMode = popupMode;
		if (mNavibarView != null) {
			mNavibarView.setPopupMode(popupMode);
		}
		if (mCatalogNavibar != null) {
			mCatalogNavibar.setPopupMode(popupMode);
		}
	}
	
	public boolean isPopupMode() {
		return mPopupMode;
	}
	
	/**
	 * Reloads only when a catalog is set, because the layout lookup reads getCatalog() and needs a
	 * catalog to choose a page.
	 */
	public void setSearchMode(boolean searchMode) {
		mSearchMode = searchMode;
		if (getCatalog() != null) {
			reloadData();
		}
	}

	public boolean isSearchMode() {
		return mSearchMode;
	}
	
	@Override
	public void setScrollsToTop(boolean scrollsToTop) {
		// Applies at once. sbmlViewDidFinishLoading applies it again after new content loads.
		mScrollsToTop = scrollsToTop;
		applyScrollsToTop();
	}
	
	@Override
	public boolean scrollsToTop() {
		return mScrollsToTop;
	}
	
	/**
	 * Needs mSbmlView to be non-null, which holds after initSubviews.
	 */
	public void setScrollEnabled(boolean enabled) {
		mSbmlView.setScrollEnabled(enabled);
	}
	
	public boolean isScrollEnabled() {
		return mSbmlView.isScrollEnabled();
	}
	
	public void setAvoidsUpdating(boolean avoidsUpdating) {
		mAvoidsUpdating = avoidsUpdating;
	}
	
	public boolean avoidsUpdating() {
		return mAvoidsUpdating;
	}
	
	/**
	 * Only replaces the reference: it does not add the view as a child. initSubviews sets the
	 * delegate of whatever view is stored here but only adds a view it creates itself.
	 */
	public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
		mSbmlView = sbmlView;
	}
	
	public PapyrusSbmlScrollView getSbmlView() {
		return mSbmlView;
	}
	
	/**
	 * Does not pass on the delegate, layout or popup mode; the next call to those setters reaches
	 * the new navibar.
	 */
	public void setNavibarView(SubViewNavibarView navibar) {
		mNavibarView = navibar;
	}
	
	public SubViewNavibarView getNavibarView() {
		return mNavibarView;
	}
	
	@Override
	public String getUserDefaultsKey() {
		if (getCatalog() != null) {
			if (mSubcatalog != null) {
				if (mCategory != null) {
					return String.format("%s:%s", getCatalog().getIdentifier(), mCategory.getIdentifier());
				}
				return String.format("%s:%s", getCatalog().getIdentifier(), mSubcatalog);
			}
			return getCatalog().getIdentifier();
		}
		return super.getUserDefaultsKey();
	}
	
	/**
	 * Shows the catalog's main page. The "__MAIN__" display unit gives the data dictionary for the
	 * wrapper unit and decides whether the navibar is hidden; with none, an empty dictionary is
	 * used and the navibar stays visible.
	 */
	public void setCatalog(StoreCatalog catalog) {
		DisplayUnit category = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
	
		DisplayUnit du = null;
		{
			HashMap<String, Object> dataDict = null;
			if (category != null) dataDict = category.getDataDict();
			else dataDict = new HashMap<String, Object>();
			du = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);		
		}
		setDisplayUnit(du, catalog);
		
		// These assignments come after setDisplayUnit and before the name lookup, since
		// getSbmlNameForDisplayUnit, reloadNavibar and the template variables all read these
		// fields.
		mSubcatalog = null;
		mCategory = null;

		if (!mAvoidsUpdating) {
			String sbmlName = getSbmlNameForDisplayUnit(du);
			
			boolean navibarVisible = false;
			boolean hiddenNavibar = false;
			if (category != null) {
				hiddenNavibar = category.hidesNavibar();
			}
			// The navibar is shown only when one exists and the category does not hide it.
			// setNavibarVisible still runs when none exists so the scroll view fills the bounds.
			navibarVisible = mNavibarView != null && !hiddenNavibar;
			setNavibarVisible(navibarVisible);
			if (mNavibarView != null) {
				reloadNavibar();
			}
		
			// Loaded last so the frame is set and the environment and template variables already
			// reflect the new subcatalog and category.
			mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * Same flow as the one-argument variant, except that the named subcatalog's display unit
	 * supplies the data and navibar setting, and mSubcatalog keeps the name for later lookups and
	 * reloads.
	 */
	public void setCatalog(StoreCatalog catalog, String subcatalog) {
		DisplayUnit category = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
		
		DisplayUnit du = null;
		{
			HashMap<String, Object> dataDict = null;
			if (category != null) dataDict = category.getDataDict();
			else dataDict = new HashMap<String, Object>();
			du = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);		
		}
		setDisplayUnit(du, catalog);
		
		mSubcatalog = subcatalog;
		mCategory = null;

		if (!mAvoidsUpdating) {
			String sbmlName = getSbmlNameForDisplayUnit(du);
			
			boolean navibarVisible = false;
			boolean hiddenNavibar = false;
			if (category != null) {
				hiddenNavibar = category.hidesNavibar();
			}
			navibarVisible = mNavibarView != null && !hiddenNavibar;
			setNavibarVisible(navibarVisible);

			if (mNavibarView != null) {
				reloadNavibar();
			}
		
			mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * The category itself is the display unit used for the data dictionary and navibar setting.
	 * getAuxiliaryForCategoryOfCatalog falls back to the "__MAIN__" unit only when category is
	 * null, and the subcatalog is cleared.
	 */
	public void setCategory(DisplayUnit category, StoreCatalog catalog) {
		DisplayUnit categoryDetail = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
		
		DisplayUnit du = null;
		{
			HashMap<String, Object> dataDict = null;
			if (categoryDetail != null) dataDict = categoryDetail.getDataDict();
			else dataDict = new HashMap<String, Object>();
			du = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);		
		}
		setDisplayUnit(du, catalog);
		
		mSubcatalog = null;
		mCategory = category;

		if (!mAvoidsUpdating) {
			String sbmlName = getSbmlNameForDisplayUnit(du);
			
			boolean navibarVisible = false;
			boolean hiddenNavibar = false;
			if (categoryDetail != null) {
				hiddenNavibar = categoryDetail.hidesNavibar();
			}
			navibarVisible = mNavibarView != null && !hiddenNavibar;
			setNavibarVisible(navibarVisible);

			if (mNavibarView != null) {
				reloadNavibar();
			}
		
			mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * Keeps both the category and the subcatalog, so the layout lookup can try the category's own
	 * file and then "category_<subcatalog>" names.
	 */
	public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
		DisplayUnit categoryDetail = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
		
		DisplayUnit du = null;
		{
			HashMap<String, Object> dataDict = null;
			if (categoryDetail != null) dataDict = categoryDetail.getDataDict();
			else dataDict = new HashMap<String, Object>();
			du = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
		}
		setDisplayUnit(du, catalog);
		
		mSubcatalog = subcatalog;
		mCategory = category;

		if (!mAvoidsUpdating) {
			String sbmlName = getSbmlNameForDisplayUnit(du);
			
			boolean navibarVisible = false;
			boolean hiddenNavibar = false;
			if (categoryDetail != null) {
				hiddenNavibar = categoryDetail.hidesNavibar();
			}
			navibarVisible = mNavibarView != null && !hiddenNavibar;
			setNavibarVisible(navibarVisible);

			if (mNavibarView != null) {
				reloadNavibar();
			}
		
			mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
		}
	}
	
	@Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath):super.loadScriptContext();
    }
	
	@Override
	public String getScreenName() {
		if (getDisplayUnit() != null) {
			return getSbmlNameForDisplayUnit(getDisplayUnit());
		}
		return super.getScreenName();
	}
	
	@Override
	public void didAppear() {
		super.didAppear();
        
		mSbmlView.activateObjects();
		attachSlaveViews();
		
		scheduleToReloadSubviews();
		presentGuidePopup();
		updateStatus();
		performActionWhenLoaded();
		performScriptWhenLoaded();
		becomeFirstResponderWhenLoaded();
	}
	
	@Override
	public void didDisappear() {
		super.didDisappear();
        
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        if (mNavibarView != null) {
        	mNavibarView.didDisappear();
        }
        
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
	}
	
	@Override
	public void didSuspend() {
		super.didSuspend();
        
		mSbmlView.suspendObjects();
		if (mNavibarView != null) {
			mNavibarView.didSuspend();
		}
	}
	
	@Override
	public void didResume() {
		super.didResume();
        
		mSbmlView.resumeObjects();
		if (mNavibarView != null) {
			mNavibarView.didResume();
		}
	}
	
	@Override
	public void discardCaches() {
		super.discardCaches();
		mSbmlView.discardCaches();
		if (mNavibarView != null) {
			mNavibarView.discardCaches();
		}
	}
	
	@Override
	public void reloadData() {
		if (mCategory != null) {
			if (mSubcatalog != null) {
				didDisappear();
				setCategory(mCategory, getCatalog(), mSubcatalog);
				didAppear();
			} else {
				didDisappear();
				setCategory(mCategory, getCatalog());
				didAppear();
			}
		} else if (mSubcatalog != null) {
			didDisappear();
			setCatalog(getCatalog(), mSubcatalog);
			didAppear();
		} else {
			didDisappear();
			setCatalog(getCatalog());
			didAppear();
		}
	}
	
	@Override
	public void updateStatus() {
		super.updateStatus();
		mSbmlView.updateObjects();
		if (mNavibarView != null) {
			updateNavibar();
		}
	}

	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
		if (formData == null) {
			formData = mSbmlView.getFormDataForIdentifier(identifier);
		}
		if (formData == null) {
			if (mCatalogNavibar != null) {
				formData = mCatalogNavibar.getFormDataForIdentifier(identifier);
			}
		}
		if (formData == null) {
			if (mNavibarView != null) {
				formData = mNavibarView.getFormDataForIdentifier(identifier);
			}
		}
		return formData;
	}

	@Override
	public boolean validateFormDataForIdentifier(String identifier) {
		return super.validateFormDataForIdentifier(identifier) &&
			   mSbmlView.validateFormDataForIdentifier(identifier) &&
			   (mCatalogNavibar == null || mCatalogNavibar.validateFormDataForIdentifier(identifier)) &&
			   (mNavibarView == null || mNavibarView.validateFormDataForIdentifier(identifier));
	}

	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if (objectView == null) {
			objectView = mSbmlView.getObjectViewForIdentifier(identifier);
		}
		if (objectView == null) {
			if (mCatalogNavibar != null) {
				objectView = mCatalogNavibar.getObjectViewForIdentifier(identifier);
			}
		}
		if (objectView == null) {
			if (mNavibarView != null) {
				objectView = mNavibarView.getObjectViewForIdentifier(identifier);
			}
		}
		return objectView;
	}
	
	@Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        if (mCatalogNavibar != null) {
	        objectViews.addAll(mCatalogNavibar.getObjectViewsForGroup(group));
        }
        if (mNavibarView != null) {
        	objectViews.addAll(mNavibarView.getObjectViewsForGroup(group));        	
        }
        return objectViews;
    }
    
	@Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        if (mCatalogNavibar != null) {
	        objectViews.addAll(mCatalogNavibar.getObjectViewsForOwner(owner));
        }
        if (mNavibarView != null) {
        	objectViews.addAll(mNavibarView.getObjectViewsForOwner(owner));        	
        }
        return objectViews;
    }
	
	@Override
	public boolean handleBackPressed() {
		if (mSbmlView.handleBackPressed()) return true;
		return super.handleBackPressed();
	}
	
	public PapyrusTopSection getTopSection() {
		return mSbmlView.getTopSection();
	}

	/**
	 * Pass true only when mNavibarView is non-null, since its frame is read without a check. The
	 * setters guarantee this. Example: bounds 320x480 and a navibar ending at y 44 give a scroll
	 * frame of (0, 44, 320, 436); hidden, it is (0, 0, 320, 480).
	 */
	protected void setNavibarVisible(boolean navibarVisible) {
    	float y = 0.0f;
    	if (navibarVisible) {
    		y = mNavibarView.getFrame().getMaxY();
    	}
    	float width = getBounds().width;
		float height = getBounds().height;
    	if (navibarVisible) {
	    	height -= mNavibarView.getFrame().getMaxY();
    	}
    	mSbmlView.setFrame(new Rect(0, y, width, height));
    	if (mNavibarView != null) {
    		mNavibarView.setHidden(!navibarVisible);
    	}
    }
	
    /**
     * Needs mNavibarView to be non-null. Rebinds the shared navibar to the containing subview,
     * then sets up a nested catalog navibar with the same catalog, subcatalog and category as this
     * view when the display unit asks for its own navibar, or removes it otherwise.
     */
    protected void reloadNavibar() {
		DisplayUnit category = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);
		
		// The disappear/appear pair around setSubView lets the shared navibar drop its old state
		// and show the new one.
		mNavibarView.didDisappear();
		mNavibarView.setSubView(getContainingSubview(), getNavibarType());
		mNavibarView.didAppear();
		if (category != null && category.getNavibarTitle() != null) {
			mNavibarView.setTitle(category.getNavibarTitle());
		}

		if (category != null && category.hasOwnNavibar()) {
			if (mCatalogNavibar == null) {
				loadOwnNavibar();
			}
			// The nested navibar gets the same catalog state through the matching setter,
			// mirroring the choice made in reloadData.
			mCatalogNavibar.didDisappear();
			if (mCategory != null) {
				if (mSubcatalog != null) {
					mCatalogNavibar.setCategory(mCategory, getCatalog(), mSubcatalog);
				} else {
					mCatalogNavibar.setCategory(mCategory, getCatalog());
				}
			} else {
				if (mSubcatalog != null) {
					mCatalogNavibar.setCatalog(getCatalog(), mSubcatalog);
				} else {
					mCatalogNavibar.setCatalog(getCatalog());
				}
			}
			mCatalogNavibar.didAppear();
			if (category != null && category.getNavibarTitle() != null) {
				mCatalogNavibar.setTitle(category.getNavibarTitle());
			}
			
			// Move each back buttons of shared-navibar to child navibar
			for (PapyrusButton backButton : mNavibarView.getBackButtons()) {
				mCatalogNavibar.addView(backButton);
			}
		} else {
			if (mCatalogNavibar != null) {
				unloadOwnNavibar();
			}
		}
	}
    
    /**
     * Needs mNavibarView to be non-null; the nested navibar is refreshed too when present.
     */
    protected void updateNavibar() {
    	mNavibarView.updateStatus();
    	mNavibarView.updateSubviews();
    	if (mCatalogNavibar != null) {
    		mCatalogNavibar.updateStatus();
    		mCatalogNavibar.updateSubviews();
    	}
    }
    
    protected void loadOwnNavibar() {
    	// Built from getClassForOwnNavibar so subclasses can supply another class, and sized to
    	// the shared navibar's bounds because it is placed inside it.
    	mCatalogNavibar = (StoreCatalogNavibarView) BKView.createViewForClass(getClassForOwnNavibar(), getContext(), mNavibarView.getBounds());
    	mCatalogNavibar.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
    	mCatalogNavibar.setBackgroundColor(Color.TRANSPARENT);
    	// Delegate, layout and popup mode are copied here because the setters forward only to
    	// navibars that already exist.
    	mCatalogNavibar.setDelegate(getDelegate());
    	mCatalogNavibar.setLayout(getLayout());
    	
    	// Touches go to the shared navibar as responder, and adding the nested navibar as its
    	// child makes it hide and show with the shared navibar.
    	mCatalogNavibar.setTouchResponder(mNavibarView);
    	mCatalogNavibar.setPopupMode(mPopupMode);
    	
    	mNavibarView.addView(mCatalogNavibar);
    }
    
    protected void unloadOwnNavibar() {
    	// The field is cleared so the next category that asks for its own navibar gets a fresh one
    	// from loadOwnNavibar.
    	mCatalogNavibar.removeFromSuperview();
    	mCatalogNavibar = null;
    }

    /**
     * Popup mode gives the "catalog" navibar type, otherwise null, as passed to setSubView in
     * reloadNavibar.
     */
    protected String getNavibarType() {
    	return (mPopupMode) ? "catalog":null;
    }
    
    /**
     * Subclasses can override this to nest a different navibar class.
     */
    protected Class getClassForOwnNavibar() {
    	return StoreCatalogNavibarView.class;
    }
    
    protected void attachSlaveViews() {
    	// Owners are looked up through the topmost store view, so an object in this page can
    	// attach to an owner view anywhere in the enclosing store views.
    	StoreBaseView topmostView = this.getTopmostStoreView();
    	for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
    		PapyrusObjectView view = (PapyrusObjectView) object.getView();
    		// Only objects that have a view and a non-empty owner take part. An owner of "self" is
    		// replaced by this view's own owner, and owners that cannot be found are skipped.
    		if (view != null && object.getOwner().length() > 0) {
    			PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
    			if (object.getOwner().equals("self")) ownerView = this.getOwner();
    			if (ownerView != null) {
    				ownerView.attachSlaveView(view);
    			}

    		}
    	}
    }
    
    protected void detachSlaveViews() {
    	// Repeats attachSlaveViews' owner lookup exactly, so each pair attached on appear is
    	// detached on disappear; changes to one lookup must be made in the other.
    	StoreBaseView topmostView = this.getTopmostStoreView();
    	for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
    		PapyrusObjectView view = (PapyrusObjectView) object.getView();
    		if (view != null && object.getOwner().length() > 0) {
    			PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
    			if (object.getOwner().equals("self")) ownerView = this.getOwner();
    			if (ownerView != null) {
    				ownerView.detachSlaveView(view);
    			}
    		}
    	}
    }
	
	/**
	 * Reads the action from the "action-when-loaded" property and its parameters from
	 * "params-when-loaded". Entries under a nested "params" key are copied onto the parameters as
	 * top-level values; the cast requires each value to be a String.
	 */
	protected void performActionWhenLoaded() {
		String action = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			action = topSection.valueForProperty("action-when-loaded");
		}
		
		if (action != null) {
			HashMap<String, Object> params = topSection.paramsForProperty("params-when-loaded");
			PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
			HashMap<String, Object> extraParams = actionParams.paramsForProperty("params");
			for (String key : extraParams.keySet()) {
				actionParams.setValueForProperty(key, (String) extraParams.get(key));
			}

			final String _action = action;
			final PapyrusDataActionParams _actionParams = actionParams;

            // The action is fired through performBlockAfterDelay. The post-action and post-script
            // calls below are made at once, not inside that block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(_action, null, _actionParams);
                }
            });
			
			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	/**
	 * Runs the "script-when-loaded" script only when no form is named in "form-when-loaded" or
	 * that form validates. The form data is read now and handed to the queued operation, so later
	 * edits are not seen.
	 */
	protected void performScriptWhenLoaded() {
		String script = null;
		HashMap<String, Object> formDataForScript = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			script = topSection.valueForProperty("script-when-loaded");
		}
		
		if (script != null) {
			String formIdentifier = null;
			
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-loaded");
			}
			
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				if (formIdentifier != null) {
					formDataForScript = getFormDataForIdentifier(formIdentifier);
				}	
				
				final String _script = script;
				final HashMap<String, Object> _formDataForScript = formDataForScript;
	
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(_script, _formDataForScript);
					}
				};
	
				addOperation(operation);
			}
		}
	}

	/**
	 * Same steps as performActionWhenLoaded with the "-unloaded" properties. It is called from
	 * didDisappear after objects are deactivated and slave views detached.
	 */
	protected void performActionWhenUnloaded() {
		String action = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			action = topSection.valueForProperty("action-when-unloaded");
		}
		
		if (action != null) {
			HashMap<String, Object> params = topSection.paramsForProperty("params-when-unloaded");
			PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
			HashMap<String, Object> extraParams = actionParams.paramsForProperty("params");
			for (String key : extraParams.keySet()) {
				actionParams.setValueForProperty(key, (String) extraParams.get(key));
			}

			final String _action = action;
			final PapyrusDataActionParams _actionParams = actionParams;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(_action, null, _actionParams);
                }
            });
			
			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}
	
	/**
	 * Same steps as performScriptWhenLoaded with the "-unloaded" properties; a failed form
	 * validation skips the script.
	 */
	protected void performScriptWhenUnloaded() {
		String script = null;
		HashMap<String, Object> formDataForScript = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			script = topSection.valueForProperty("script-when-unloaded");
		}
		
		if (script != null) {
			String formIdentifier = null;
			
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-unloaded");
			}
			
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				if (formIdentifier != null) {
					formDataForScript = getFormDataForIdentifier(formIdentifier);
				}	
				
				final String _script = script;
				final HashMap<String, Object> _formDataForScript = formDataForScript;
	
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(_script, _formDataForScript);
					}
				};
	
				addOperation(operation);
			}
		}
	}

	/**
	 * Same steps with the "-touched" properties; touchesEnded calls it on a single tap.
	 */
	protected void performActionWhenTouched() {
		String action = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			action = topSection.valueForProperty("action-when-touched");
		}
		
		if (action != null) {
			HashMap<String, Object> params = topSection.paramsForProperty("params-when-touched");
			PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
			HashMap<String, Object> extraParams = actionParams.paramsForProperty("params");
			for (String key : extraParams.keySet()) {
				actionParams.setValueForProperty(key, (String) extraParams.get(key));
			}

			final String _action = action;
			final PapyrusDataActionParams _actionParams = actionParams;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(_action, null, _actionParams);
                }
            });
			
			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}
	
	/**
	 * Same validation and queuing as the load script, using "script-when-touched" and
	 * "form-when-touched".
	 */
	protected void performScriptWhenTouched() {
		String script = null;
		HashMap<String, Object> formDataForScript = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			script = topSection.valueForProperty("script-when-touched");
		}
		
		if (script != null) {
			String formIdentifier = null;
			
			if (topSection != null) {
				formIdentifier = topSection.valueForProperty("form-when-touched");
			}
			
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				if (formIdentifier != null) {
					formDataForScript = getFormDataForIdentifier(formIdentifier);
				}	
				
				final String _script = script;
				final HashMap<String, Object> _formDataForScript = formDataForScript;
	
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(_script, _formDataForScript);
					}
				};
	
				addOperation(operation);
			}
		}
	}
	
	/**
	 * The "first-responder" identifier is resolved through getObjectViewForIdentifier, so it can
	 * name a view in the scroll view or either navibar. Unknown identifiers are ignored.
	 */
	protected void becomeFirstResponderWhenLoaded() {
		String identifier = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			identifier = topSection.valueForProperty("first-responder");
		}
		
		if (identifier != null) {
			PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
			if (objectView != null) {
				objectView.becomeFirstResponder();
			}
		}
	}
	
	/**
	 * Only asks the delegate to present the popup named in "guide-popup"; nothing happens without
	 * a delegate.
	 */
	protected void presentGuidePopup() {
		String popupIdentifier = null;
		
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		if (topSection != null) {
			popupIdentifier = topSection.valueForProperty("guide-popup");
		}
		
		if (popupIdentifier != null && mDelegate != null) {
			mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, popupIdentifier);
		}
	}
		
	/**
	 * Exactly one view receives the flag: the showcase view when there is one, otherwise the
	 * scroll view.
	 */
	protected void applyScrollsToTop() {
		ShowcaseObjectView showcaseView = getShowcaseView();
		if (showcaseView != null) {
			showcaseView.setScrollsToTop(mScrollsToTop);
		} else {
			mSbmlView.setScrollsToTop(mScrollsToTop);
		}
	}
	
	/**
	 * Resolves the layout from the catalog and the stored fields. Login, adult and network
	 * warnings come first, each used only when its file exists. Otherwise candidates run from most
	 * to least specific, and the last fallback is returned without a check. Example: category "sf"
	 * with its own layout, subcatalog "new", search mode: "sf_search.sbml", "sf_page.sbml",
	 * "category_new_search.sbml", "category_new.sbml", "category_search.sbml", then
	 * "category_page.sbml".
	 */
	protected String getSbmlNameForDisplayUnit(DisplayUnit du) {
    	PapyrusResourceLoader resourceLoader = getResourceLoader();

		String resource = null;
		
    	if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn()) {
    		resource = "login_warning.sbml";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}
    	
    	if (getCatalog().adultOnly() && !getMainStore().isAdult()) {
    		resource = "adult_warning.sbml";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}
    	
    	if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable()) {
    		resource = "network_warning.sbml";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}

    	if (mCategory != null) {
    		if (mCategory.hasOwnSbml()) {
        		if (mSearchMode) {
    	    		resource = String.format("%s_search.sbml", mCategory.getIdentifier());
        			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
        		}
        		resource = String.format("%s_page.sbml", mCategory.getIdentifier());
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSubcatalog != null) {
	    		if (mSearchMode) {
		    		resource = String.format("category_%s_search.sbml", mSubcatalog);
	    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
	    		}
	    		resource = String.format("category_%s.sbml", mSubcatalog);
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSearchMode) {
    			resource = "category_search.sbml";
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		resource = "category_page.sbml";
    	} else {
    		// Without a category, subcatalog "new" outside search mode tries "catalog_new.sbml"
    		// and otherwise falls back to "catalog_main.sbml".
    		if (mSubcatalog != null) {
	    		if (mSearchMode) {
		    		resource = String.format("catalog_%s_search.sbml", mSubcatalog);
	    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
	    		}
	    		resource = String.format("catalog_%s.sbml", mSubcatalog);
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSearchMode) {
    			resource = "catalog_search.sbml";
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		resource = "catalog_main.sbml";
    	}
    	
    	return resource;
	}
	
    /**
     * Follows the same order as getSbmlNameForDisplayUnit with ".js" names, including the
     * hasOwnSbml test, so the script chosen matches the layout; both methods must be changed
     * together.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit du) {
    	PapyrusResourceLoader resourceLoader = getResourceLoader();
    	
    	String resource = null;
    	
    	if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn()) {
    		resource = "login_warning.js";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}
    	
    	if (getCatalog().adultOnly() && !getMainStore().isAdult()) {
    		resource = "adult_warning.js";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}
    	
    	if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable()) {
    		resource = "network_warning.js";
    		if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    	}

    	if (mCategory != null) {
    		if (mCategory.hasOwnSbml()) {
        		if (mSearchMode) {
    	    		resource = String.format("%s_search.js", mCategory.getIdentifier());
        			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
        		}
        		resource = String.format("%s_page.js", mCategory.getIdentifier());
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSubcatalog != null) {
	    		if (mSearchMode) {
		    		resource = String.format("category_%s_search.js", mSubcatalog);
	    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
	    		}
	    		resource = String.format("category_%s.js", mSubcatalog);
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSearchMode) {
    			resource = "category_search.js";
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		resource = "category_page.js";
    	} else {
    		if (mSubcatalog != null) {
	    		if (mSearchMode) {
		    		resource = String.format("catalog_%s_search.js", mSubcatalog);
	    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
	    		}
	    		resource = String.format("catalog_%s.js", mSubcatalog);
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		if (mSearchMode) {
    			resource = "catalog_search.js";
    			if (resourceLoader.getResourcePathWithName(resource) != null) return resource;
    		}
    		resource = "catalog_main.js";
    	}
    	
    	return resource;
	}
    
    /**
     * A given category wins. Otherwise the named subcatalog's display unit is used, or the
     * "__MAIN__" one when subcatalog is null; the result can still be null if the catalog has no
     * such unit.
     */
    protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
    	DisplayUnit du = category;
		if (!(du != null)) du = null;
		if (du == null) {
			if (subcatalog != null) du = catalog.getDisplayUnitForSubcatalog(subcatalog);
			else du = catalog.getDisplayUnitForSubcatalog("__MAIN__");
		}
		
		return du;
	}
    
    @Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> templateVars = super.getTemplateVariables();
		
		DisplayUnit category = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);
		
		if (category != null) {
			templateVars.putAll(BKHashMap.toVariables(category.getDataDict()));
		}
		if (mSubcatalog != null) templateVars.put("SUBCATALOG", mSubcatalog);
		if (mCategory != null) templateVars.put("CATEGORY", mCategory.getIdentifier());
		
		return templateVars;
	}
	
    @Override
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = super.getEnvironment();
		if (environment == null) environment = new HashMap<String, String>(super.getEnvironment());

		if (mSubcatalog != null) environment.put("SUBCATALOG", mSubcatalog);
		if (mCategory != null) environment.put("CATEGORY", mCategory.getIdentifier());
		
		return environment;
	}
	
	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
		super.sbmlViewDidFinishLoading(sbmlView);
		applyScrollsToTop();
	}	
	
	@Override
	public void touchesEnded(MotionEvent event) {
		if (this.isSingleTapUp(event)) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(event);
	}
	
	@Override
	public void release() {
		super.release();
				
		mSbmlView.setDelegate(null);
		mSbmlView.release();
		if (mCatalogNavibar != null) {
			mCatalogNavibar.release();
		}
	}  
}
