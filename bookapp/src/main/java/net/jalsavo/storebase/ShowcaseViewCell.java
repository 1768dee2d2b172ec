/*
 * Shows one showcase item by loading a page into an embedded SBML view and ties that view's object
 * lifecycle to the cell's appear, disappear, suspend and resume events. setDisplayUnit picks the
 * page file and matching script with a fallback name search, then starts loading. With background
 * loading, didAppear only records a request, and sbmlViewDidFinishLoading runs the deferred
 * activation once loading ends; otherwise didAppear activates at once. Form-data and object-view
 * lookups try the base class before the SBML view. The loaded page's top section can name actions
 * and scripts to run when the cell is loaded, unloaded or single-tapped.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseViewCell extends ShowcaseBaseView {

	/**
	 * Embedded view that loads and holds the cell's page; it is created in initSubviews, so
	 * setDisplayUnit, the lookups and the lifecycle methods all need initSubviews to have run
	 * first.
	 */
	protected PapyrusSbmlView mSbmlView;
	private boolean mHighlighted;
	private boolean mSelected;
    private boolean mFocused;
	/**
	 * Zero-based position; templates and the environment see it one-based as NUMBER, so index 0
	 * becomes "1".
	 */
	private int mIndex;

	/**
	 * Set when didAppear arrives while a background load is still pending;
	 * sbmlViewDidFinishLoading consumes it to run the deferred activation, and didDisappear and
	 * the finish callback clear it.
	 */
	protected boolean mRequestToAppear;
	/**
	 * True once the SBML view has reported a finished load; setDisplayUnit resets it only when
	 * background loading is used, so with foreground loading it keeps its last value.
	 */
	protected boolean mLoadingDone;

    /**
     * Builds a cell of the given subclass through its public (Context, Rect) constructor with a
     * frame of the given size; any exception (missing constructor, abstract class, constructor
     * failure, failed cast) is swallowed and null is returned, so callers must check for null.
     */
    public static ShowcaseViewCell createViewForClass(Class cellClass, Context context, Size size) {
		ShowcaseViewCell cell = null;

        try {
            Constructor constructor = cellClass.getConstructor(Context.class, Rect.class);
            cell = (ShowcaseViewCell)constructor.newInstance(context, new Rect(size));
        } catch (Exception e) {
        }

        return cell;
	}

	public ShowcaseViewCell(Context context) {
		super(context);
	}

	public ShowcaseViewCell(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();

		// SBML View.
		mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
		// Flexible sizing keeps the SBML view filling the cell when the cell's bounds change.
		mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		// The cell becomes the delegate so it receives sbmlViewDidFinishLoading, which completes
		// deferred activation.
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}

	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		super.setDisplayUnit(displayUnit, catalog);

		if (BaseKit.usesProfile())
			startProfile();

		String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // mLoadingDone is cleared before the load starts, so a completion callback from this load
        // sets it back to true instead of being overwritten afterwards.
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            mLoadingDone = false;
        }
		// The environment and template variables carry this cell's STATE and NUMBER, so selection,
		// focus and index affect how the page is built.
		mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());

		if (BaseKit.usesProfile())
			finishProfile();
	}

	@Override
	public boolean hasValidContents() {
		// Contents count as valid only after the SBML view holds a page.
		return mSbmlView.getPage() != null;
	}

    @Override
    public boolean needsBackgroundLoading() {
        // Transient の場合はバックグラウンドで読み込まない。
        DisplayUnit displayUnit = getDisplayUnit();
        // Identity comparison with the shared transient unit; transient units always load in the
        // foreground, and any other unit follows the owner's setting.
        if (displayUnit == DisplayUnit.getTransient()) {
            return false;
        }
        else {
            return getOwner().needsBackgroundLoading();
        }
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The script name comes from the same fallback search as the page name, but the search can
        // end on a default name that does not exist, so a null path falls back to the base class's
        // script context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null)
            return loadScriptContentsOfFile(scriptPath);
        return super.loadScriptContext();
    }

	public void didAppear() {
		super.didAppear();

        // While a background load is still running, activation is deferred: the request is only
        // recorded, and sbmlViewDidFinishLoading performs the same steps once loading ends.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        }
		else {
			// Order: objects are activated, slave views attached to their owners, a subview reload
			// scheduled and status refreshed before the loaded action and script fire, so these
			// see a live page.
			mSbmlView.activateObjects();
			attachSlaveViews();
			scheduleToReloadSubviews();
            updateStatus();

			performActionWhenLoaded();
            performScriptWhenLoaded();
		}
	}

	public void didDisappear() {
		super.didDisappear();

		// When appearance was still deferred, only objects are deactivated; slave attachment and
		// the loaded action never ran, so detaching and the unloaded action and script are skipped
		// to keep them paired.
		if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
			mSbmlView.deactivateObjects();
		}
		else {
			mSbmlView.deactivateObjects();
			detachSlaveViews();
			cancelReloadingSubviews();

			performActionWhenUnloaded();
            performScriptWhenUnloaded();
		}

		// Clearing the request means a background load that finishes after the cell has
		// disappeared does not activate anything.
		mRequestToAppear = false;
	}

    public void didSuspend() {
        super.didSuspend();

        // While activation is deferred, the page's objects were never activated, so they are
        // neither suspended nor resumed.
        if (!mRequestToAppear)
            mSbmlView.suspendObjects();
    }

    public void didResume() {
        super.didResume();

        if (!mRequestToAppear)
            mSbmlView.resumeObjects();
    }

	public void discardCaches() {
		super.discardCaches();

		mSbmlView.discardCaches();
	}

	public ArrayList<PapyrusObject> leaseObjects() {
		return mSbmlView.leaseObjects();
	}

	public void updateStatus() {
		super.updateStatus();

		// SBML objects are refreshed after the base status update.
		mSbmlView.updateObjects();
	}

	public void setHighlighted(boolean highlighted) {
		mHighlighted = highlighted;
	}

	public boolean isHighlighted() {
		return mHighlighted;
	}

	public void setSelected(boolean selected) {
		// Only an actual change triggers reloadData, and only once a catalog is set;
		// getEnvironment reads this flag to set STATE.
		if (mSelected != selected) {
			mSelected = selected;

			if (getCatalog() != null) {
				reloadData();
			}
		}
	}

	public boolean isSelected() {
		return mSelected;
	}

    public void setFocused(boolean focused) {
        // Same rule as setSelected; when both flags are true, getEnvironment reports STATE as
        // "focused".
        if (mFocused != focused) {
            mFocused = focused;

            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    public boolean isFocused() {
        return mFocused;
    }

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setSelectedColor(int selectedColor) {
	}

	public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
		// The base class answers first; the SBML view is asked only when the base returns null.
		HashMap<String,Object> dict = super.getFormDataForIdentifier(identifier);
		if (dict == null)
			dict = mSbmlView.getFormDataForIdentifier(identifier);
		return dict;
	}

	public boolean validateFormDataForIdentifier(String identifier) {
		// Both must pass; the SBML view is checked only when the base validation succeeds.
		if (super.validateFormDataForIdentifier(identifier))
			return mSbmlView.validateFormDataForIdentifier(identifier);
		return false;
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);
		if (view == null)
			view = mSbmlView.getObjectViewForIdentifier(identifier);
		return view;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// SBML views are added to the list returned by the base class, so base results come first.
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(group);
		result.addAll(mSbmlView.getObjectViewsForGroup(group));
		return result;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(ownerId);
		result.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
		return result;
	}

	public boolean handleBackPressed() {
		// SBML ビューが処理した場合はそれを優先する。
		if (mSbmlView.handleBackPressed()) {
			return true;
		}
		return super.handleBackPressed();
	}

	protected void attachSlaveViews() {
		// For every SBML object that has a view and a non-empty owner id, the owner view is looked
		// up by that id in the topmost store view, except that "self" means this cell's owner;
		// slaves whose owner cannot be found are skipped. The owner id is assumed non-null.
		StoreBaseView baseView = getTopmostStoreView();

		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			if (slaveView != null && object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = baseView.getObjectViewForIdentifier(object.getOwner());
				if (object.getOwner().equals("self"))
					ownerView = getOwner();
				if (ownerView != null)
					ownerView.attachSlaveView(slaveView);
			}
		}
	}

	protected void detachSlaveViews() {
		// Owners are resolved exactly as in attachSlaveViews, so each slave is detached from the
		// view it was attached to.
		StoreBaseView baseView = getTopmostStoreView();

		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			if (slaveView != null && object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = baseView.getObjectViewForIdentifier(object.getOwner());
				if (object.getOwner().equals("self"))
					ownerView = getOwner();
				if (ownerView != null)
					ownerView.detachSlaveView(slaveView);
			}
		}
	}

	/**
	 * Reads action-when-loaded from the page's top section and wraps params-when-loaded. Each
	 * entry of its nested "params" dictionary is copied up to a top-level property; for example,
	 * {"params": {"id": "42"}} yields property id = "42". Values are cast to String, so a
	 * non-string value throws. The action itself is deferred through performBlockAfterDelay, while
	 * the post action and post script are called immediately in this method.
	 */
	protected void performActionWhenLoaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();

		String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
		if (actionWhenLoaded != null) {
			HashMap<String,Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
			final PapyrusDataActionParams action_params = new PapyrusDataActionParams(paramsWhenLoaded);

			HashMap<String,Object> dict = action_params.paramsForProperty("params");
			for (String key : dict.keySet()) {
				String value = (String)dict.get(key);
				action_params.setValueForProperty(key, value);
			}

			final String action = actionWhenLoaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action, null, action_params);
				}
			});
            performPostActionForParams(action_params, null);
            performPostScriptForParams(action_params);
		}
	}

    /**
     * The script runs only if script-when-loaded is set. If form-when-loaded names a form, that
     * form must validate and its data becomes the script parameters; without a form the parameters
     * are null. Unlike the unloaded and touched scripts, which run synchronously, this one is
     * queued through addOperation.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            final String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String,Object> params = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                final String script = scriptWhenLoaded;
                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(script, params);
                    }
                };
                addOperation(operation);
            }
        }
    }

	/**
	 * Same flow as performActionWhenLoaded, driven by action-when-unloaded and
	 * params-when-unloaded.
	 */
	protected void performActionWhenUnloaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();

		String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
		if (actionWhenUnloaded != null) {
			HashMap<String,Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

			HashMap<String,Object> dict = params.paramsForProperty("params");
			for (String key : dict.keySet()) {
				String value = (String)dict.get(key);
				params.setValueForProperty(key, value);
			}

			final String action = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action, null, params);
				}
			});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
		}
	}

    /**
     * Same form gating as the loaded script, but the script runs synchronously within
     * didDisappear.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> dict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                performScript(scriptWhenUnloaded, dict);
            }
        }
    }

	/**
	 * Same flow as performActionWhenLoaded, driven by action-when-touched and params-when-touched.
	 */
	protected void performActionWhenTouched() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();

		String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
		if (actionWhenTouched != null) {
			HashMap<String,Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

			HashMap<String,Object> dict = params.paramsForProperty("params");
			for (String key : dict.keySet()) {
				String value = (String)dict.get(key);
				params.setValueForProperty(key, value);
			}

			final String action = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action, null, params);
				}
			});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
		}
	}

    /**
     * Same form gating as the other scripts; the script runs synchronously within touchesEnded.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> dict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                performScript(scriptWhenTouched, dict);
            }
        }
    }

	/**
	 * Searches from the most specific page name to the most general and returns the first name the
	 * resource loader resolves. At each level, the template-qualified name is tried before the
	 * plain one. For a non-transient unit "book" with template "grid", owner "new", no category
	 * and no matching files, it tries book_grid_cell.sbml, book_cell.sbml,
	 * showcase_new_grid_cell.sbml, showcase_new_cell.sbml and showcase_default_grid_cell.sbml,
	 * then returns showcase_default_cell.sbml without checking that it exists.
	 */
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();

		String returnValue = null;
		// The owner's alternate name takes precedence over its name in every owner-based file
		// name.
		String ownerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
		DisplayUnit category = getOwner().getCategory();

        // The template comes from the unit's data dictionary; a null unit means no template.
        String template = (displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;

		// 自身が display unit をもち、template が定義されている場合、
		// 1. "(DisplayType)_(template)_cell.sbml" を参照する。
		// 2. "(DisplayType)_cell.sbml" を参照する。
		if (displayUnit != null && !displayUnit.isTransient()) {
			// The unit's own identifier is tried only when the unit declares its own SBML.
			if (displayUnit.hasOwnSbml()) {
				if (template != null) {
					returnValue = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				returnValue = String.format("%s_cell.sbml", displayUnit.getIdentifier());
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
            // 親カテゴリが display unit をもっているのであれば、親カテゴリ名を使う。
            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (template != null) {
                        returnValue = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
                        if (loader.getResourcePathWithName(returnValue) != null)
                            return returnValue;
                    }
                    returnValue = String.format("%s_cell.sbml", category.getIdentifier());
                    if (loader.getResourcePathWithName(returnValue) != null)
                        return returnValue;
                }
                // 自コンテンツが属するカテゴリに対しての設定が有る場合には...
                if (template != null) {
                    returnValue = String.format("category_%s_%s_cell.sbml", ownerName, template);
                    if (loader.getResourcePathWithName(returnValue) != null)
                        return returnValue;
                }
                returnValue = String.format("category_%s_cell.sbml", ownerName);
                if (loader.getResourcePathWithName(returnValue) != null)
                    return returnValue;
            }
            // 自身が display unit が持っていない場合には、自ShowcaseViewの設定を使う。
            // ShowcaseViewの設定はShowcaseViewCellに対するデフォルトの設定。
            if (template != null) {
                returnValue = String.format("showcase_%s_%s_cell.sbml", ownerName, template);
                if (loader.getResourcePathWithName(returnValue) != null)
                    return returnValue;
            }
            returnValue = String.format("showcase_%s_cell.sbml", ownerName);
            // A resolved showcase_<owner>_cell.sbml falls through to the final return unchanged.
            if (loader.getResourcePathWithName(returnValue) == null) {
                // 最終手段...
                // showcase_default_{template}_cellの方が優先される
                if (template != null) {
                    returnValue = String.format("showcase_default_%s_cell.sbml", template);
                    if (loader.getResourcePathWithName(returnValue) != null)
                        return returnValue;
                }
                returnValue = "showcase_default_cell.sbml";
            }
        }
		// 自身が display unit をもっていない場合...
		else {
			// A transient unit and a missing unit share this branch and differ only by the type
			// suffix; a null unit gives "empty" with no template, so, for example, owner "new"
			// with no category tries showcase_new_empty_cell.sbml and then returns
			// showcase_default_empty_cell.sbml.
			String type = (displayUnit != null) ? "transient" : "empty";

            // 親カテゴリが display unit をもっているのであれば、親カテゴリ名を使う。
            if (category != null) {
                // 自身が display unit が持っていない場合には、親カテゴリの設定を使う。
                //
                // 1. "(Category)_(template)_(status)_cell.sbml"
                // 2. "(Category)_(status)_cell.sbml"
                //
                if (category.hasOwnSbml()) {
                    if (template != null) {
                        // The category's identifier is used here, not the unit's, because units in
                        // this branch have no page of their own.
                        returnValue = String.format("%s_%s_%s_cell.sbml", category.getIdentifier(), template, type);
                        if (loader.getResourcePathWithName(returnValue) != null)
                            return returnValue;
                    }
                    returnValue = String.format("%s_%s_cell.sbml", category.getIdentifier(), type);
                    if (loader.getResourcePathWithName(returnValue) != null)
                        return returnValue;
                }
                // 自コンテンツが属するカテゴリに対しての設定が有る場合には...
                if (template != null) {
                    returnValue = String.format("category_%s_%s_%s_cell.sbml", ownerName, template, type);
                    if (loader.getResourcePathWithName(returnValue) != null)
                        return returnValue;
                }
                returnValue = String.format("category_%s_%s_cell.sbml", ownerName, type);
                if (loader.getResourcePathWithName(returnValue) != null)
                    return returnValue;
            }
            if (template != null) {
                returnValue = String.format("showcase_%s_%s_%s_cell.sbml", ownerName, template, type);
                if (loader.getResourcePathWithName(returnValue) != null)
                    return returnValue;
            }
            returnValue = String.format("showcase_%s_%s_cell.sbml", ownerName, type);
            if (loader.getResourcePathWithName(returnValue) == null) {
                // 最終手段...
                // type のみでしか考慮されない
                returnValue = String.format("showcase_default_%s_cell.sbml", type);
            }
		}

		return returnValue;
	}

	/**
	 * Mirrors getSbmlNameForDisplayUnit with .js names, including the hasOwnSbml gates, so a
	 * unit's or category's own script is looked up only when it also declares its own SBML. The
	 * final default name is not checked, which loadScriptContext handles.
	 */
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();

		String returnValue = null;
		String ownerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
		DisplayUnit category = getOwner().getCategory();

        String template = (displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;

		// 自身が display unit をもち、template が定義されている場合、
		// 1. "(DisplayType)_(template)_cell.js" を参照する。
		// 2. "(DisplayType)_cell.js" を参照する。
		if (displayUnit != null && !displayUnit.isTransient()) {
			if (displayUnit.hasOwnSbml()) {
				if (template != null) {
					returnValue = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				returnValue = String.format("%s_cell.js", displayUnit.getIdentifier());
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
			if (category != null) {
				if (category.hasOwnSbml()) {
					if (template != null) {
						returnValue = String.format("%s_%s_cell.js", category.getIdentifier(), template);
						if (loader.getResourcePathWithName(returnValue) != null)
							return returnValue;
					}
					returnValue = String.format("%s_cell.js", category.getIdentifier());
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				if (template != null) {
					returnValue = String.format("category_%s_%s_cell.js", ownerName, template);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				returnValue = String.format("category_%s_cell.js", ownerName);
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
			// 自身が display unit が持っていない場合には、自ShowcaseViewの設定を使う。
			if (template != null) {
                // ShowcaseViewの設定はShowcaseViewCellに対するデフォルトの設定。
				returnValue = String.format("showcase_%s_%s_cell.js", ownerName, template);
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
			// A resolved showcase_<owner>_cell.js falls through to the final return unchanged.
			returnValue = String.format("showcase_%s_cell.js", ownerName);
			if (loader.getResourcePathWithName(returnValue) == null) {
				// 最終手段...
				if (template != null) {
                    // showcase_default_{template}_cellの方が優先される
					returnValue = String.format("showcase_default_%s_cell.js", template);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				returnValue = "showcase_default_cell.js";
			}
		}
		else {
			// Transient gives the "transient" suffix and a null unit gives "empty", exactly as in
			// the page-name search.
			String type = (displayUnit != null) ? "transient" : "empty";

			// 自身が display unit が持っていない場合には、親カテゴリの設定を使う。
			if (category != null) {
				if (category.hasOwnSbml()) {
					if (template != null) {
						returnValue = String.format("%s_%s_%s_cell.js", category.getIdentifier(), template, type);
						if (loader.getResourcePathWithName(returnValue) != null)
							return returnValue;
					}
					returnValue = String.format("%s_%s_cell.js", category.getIdentifier(), type);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				// 自コンテンツが属するカテゴリに対しての設定が有る場合には...
				if (template != null) {
					returnValue = String.format("category_%s_%s_%s_cell.js", ownerName, template, type);
					if (loader.getResourcePathWithName(returnValue) != null)
						return returnValue;
				}
				returnValue = String.format("category_%s_%s_cell.js", ownerName, type);
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
			if (template != null) {
				returnValue = String.format("showcase_%s_%s_%s_cell.js", ownerName, template, type);
				if (loader.getResourcePathWithName(returnValue) != null)
					return returnValue;
			}
			returnValue = String.format("showcase_%s_%s_cell.js", ownerName, type);
			if (loader.getResourcePathWithName(returnValue) == null) {
				// 最終手段...
				returnValue = String.format("showcase_default_%s_cell.js", type);
				// type のみでしか考慮されない
			}
		}

		return returnValue;
	}

	public HashMap<String,String> getTemplateVariables() {
		HashMap<String,String> returnValue = super.getTemplateVariables();

		// NUMBER is one-based: index 2 becomes "3".
		returnValue.put("NUMBER", String.valueOf(mIndex + 1));

		return returnValue;
	}

	//  セルの場合は、ShowcaseView の環境値に自分の状態とインデックスを加えたものとする。
	public HashMap<String,String> getEnvironment() {
		// Copies the base environment so the STATE and NUMBER entries added here go only into the
		// copy.
		HashMap<String,String> environment = new HashMap<String,String>(super.getEnvironment());

		if (mSelected) {
			environment.put("STATE", "selected");
		}
        // Checked after selection, so a cell that is both selected and focused gets STATE
        // "focused".
        if (mFocused) {
            environment.put("STATE", "focused");
        }
		environment.put("NUMBER", String.valueOf(mIndex + 1));

		return environment;
	}

	public PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
		// The owner's cache is consulted before this cell's own cache.
		PapyrusObjectView objectView = getOwner().getCachedViewForObject(object);
		if (objectView == null)
			objectView = super.getCachedViewForObject(object);
		return objectView;
	}

    // <PapyrusSbmlViewDelegate>
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // If didAppear was deferred during the load, the same activation sequence as didAppear
        // runs now; in every case the request is cleared and loading is marked done, so later
        // didAppear calls activate directly.
        super.sbmlViewDidFinishLoading(sbmlView);

        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            attachSlaveViews();
            scheduleToReloadSubviews();
    		updateStatus();

			performActionWhenLoaded();
    		performScriptWhenLoaded();
        }
        mRequestToAppear = false;
        mLoadingDone = true;
    }
    // </PapyrusSbmlViewDelegate>

    // <EventActivity>
	public void touchesEnded(MotionEvent e) {
        // Only a single tap fires the touched action and script; the base handler runs afterwards
        // for every touch end.
        if (isSingleTapUp(e)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(e);
	}

	public void release() {
		super.release();

		// The cell stops being the SBML view's delegate before that view is released.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}

}
