/*
 * Footer view for a showcase that shows SBML content from a file chosen by a five-step name
 * lookup, and forwards its lifecycle events to that content. setDisplayUnit picks the SBML file by
 * display unit, category and owner name, then loads it with CELL_COUNT added to the template
 * variables. didAppear and didDisappear activate or deactivate the SBML objects and attach or
 * detach their slave views. Both then run any top-section action and script configured for load or
 * unload, and single taps do the same for touch. Lookups of object views and form data check the
 * superclass first, then the SBML view.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseFooterView extends ShowcaseBaseView {

    /**
     * Created in initSubviews and released in release; almost every override here delegates to it,
     * so it must exist before any other method runs.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseFooterView(Context context) {
        super(context);
    }

    public ShowcaseFooterView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Sized to this view's current bounds with flexible width and height, so it tracks the
        // footer's size; the delegate link back to this view is cleared in release.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The footer's preferred size is whatever the loaded SBML content needs, so it only
        // becomes meaningful after setDisplayUnit has loaded a file.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // load SBML
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The file name comes from getSbmlNameForDisplayUnit, and getTemplateVariables supplies
        // CELL_COUNT for the template.
        mSbmlView.loadContentsOfFileNamed(sbmlName,
                getEnvironment(),
                getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // False when loading produced no page, for example when the default footer file chosen as
        // the last fallback could not be loaded.
        return mSbmlView.getPage() != null;
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // Steps 1 to 4 of the lookup return only names whose path exists, so a null path can only
        // come from the unchecked default name; that case falls back to the superclass script
        // context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }
        return super.loadScriptContext();
    }


    /**
     * 뷰가 표시되었음을 알린다.
     *
     */
    @Override
    public void didAppear() {
        // Objects are activated and attached to their owner views before the status update, and
        // the load-time action and script run last.
        super.didAppear();

        // 뷰 활성화
        mSbmlView.activateObjects();

        // 슬레이브 뷰 부착
        attachSlaveViews();

        // 서브뷰 갱신 개시
        scheduleToReloadSubviews();

        // 상태 갱신
        updateStatus();

        // 로드시 동작 수행
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * 뷰가 숨겨졌음을 알린다.
     *
     */
    @Override
    public void didDisappear() {
        // Mirrors didAppear: objects are deactivated and detached and reloads cancelled first, so
        // the unload action and script run against inactive objects.
        super.didDisappear();

        // 뷰 비활성화
        mSbmlView.deactivateObjects();

        // 슬레이브 뷰 분리
        detachSlaveViews();

        // 서브뷰 갱신 취소
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    /**
     * 스토어가 일시 정지되었음을 알린다.
     *
     */
    @Override
    public void didSuspend() {
        super.didSuspend();

        // 앱 일시 정지
        mSbmlView.suspendObjects();

    }

    /**
     * 스토어가 재개되었음을 알린다.
     *
     */
    @Override
    public void didResume() {
        super.didResume();

        // 앱 재개
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Both caches are discarded; skipping the SBML view would leave its cached content in
        // place.
        mSbmlView.discardCaches();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Also refreshes the SBML objects; didAppear calls this after the slave views are
        // attached.
        mSbmlView.updateObjects();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // The owner's cell count as a decimal string, so 12 cells gives "12"; the map returned by
        // the superclass is changed in place and returned.
        variables.put("CELL_COUNT", String.valueOf(getOwner().getNumberOfCells()));
        return variables;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // The SBML view is asked only when the superclass returns null, so the superclass's data
        // wins for an identifier both know.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

    /**
     * 폼 식별자에 대해 폼 데이터 유효성을 검사한다.
     *
     * @param identifier
     * @return
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both must accept the form; because of && the SBML view is not validated at all when the
        // superclass check fails.
        return super.validateFormDataForIdentifier(identifier) &&
                mSbmlView.validateFormDataForIdentifier(identifier);
    }

    /**
     * 객체 식별자에 대한 객체 뷰를 돌려준다.
     *
     * @param identifier
     * @return
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same precedence as form data: superclass first, SBML view only on null.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // The result lists the superclass's views first, then the SBML view's; the list returned
        // by the superclass is extended in place.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    /**
     * 식별자에 대한 객체 뷰를 돌려준다.
     *
     * @param identifier
     * @return
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String identifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(identifier);
        // Same merge order as getObjectViewsForGroup.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(identifier));
        return objectViews;
    }


    @Override
    public boolean handleBackPressed() {
        // SBML 뷰 핸들러
        if (mSbmlView.handleBackPressed()) {
            return true;
        }

        return super.handleBackPressed();
    }

    /**
     * 슬레이브 뷰들을 부모 객체 뷰에 부착시킨다.
     *
     */
    protected void attachSlaveViews() {
        // Owner identifiers are resolved from the topmost store view, so an owner can live outside
        // this footer. Objects with no view or an empty owner string are skipped, and an owner
        // that cannot be found is skipped silently.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                    // "self" replaces whatever the lookup found with this view's owner, even if
                    // some object has the identifier "self".
                    if (object.getOwner().equals("self")) {
                        ownerView = this.getOwner();
                    }
                    if (ownerView != null) {
                        ownerView.attachSlaveView(objectView);
                    }
                }
            }
        }
    }

    /**
     * 슬레이브 뷰들을 부모 객체 뷰에서 분리시킨다.
     *
     */
    protected void detachSlaveViews() {
        // Resolves owners exactly as attachSlaveViews does, so each slave view is detached from
        // the same owner it was attached to, as long as the identifiers still resolve the same
        // way.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        ownerView = this.getOwner();
                    }
                    if (ownerView != null) {
                        ownerView.detachSlaveView(objectView);
                    }
                }
            }
        }
    }

    /**
     * Reads action-when-loaded and params-when-loaded from the top section. Entries under the
     * nested "params" key are copied onto the top level, so {"params":{"id":"42"}} sets id to
     * "42". The action fires after a delay of 10 through BaseKit, while the post-action and
     * post-script run at once.
     */
    protected void performActionWhenLoaded() {
        String actionWhenLoaded = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 로드시 동작
        if (topSection != null) {
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
        }
        if (actionWhenLoaded != null) {
            // Reached only with a non-null topSection, because the action name can be non-null
            // only when topSection was.
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            // Each nested value is cast to String, so a non-string value throws ClassCastException
            // here.
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property,
                        (String) extraParams.get(property));
            }
            final String actionName = actionWhenLoaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            // These run synchronously, so they finish before the delayed didFireAction.
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * When form-when-loaded names a form that fails validation, the script is not run at all.
     * Otherwise the form's data is captured, or null when no form is named, and the script is
     * queued with addOperation instead of being run now.
     */
    protected void performScriptWhenLoaded() {
        HashMap<String, Object> formData = null;
        String scriptWhenLoaded = null;
        String formIdentifier = null;

        final HashMap<String, Object> capturedFormData;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        // 로드시 스크립트
        if (topSection != null) {
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
        }
        if (scriptWhenLoaded != null) {
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-loaded");
            }
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = this.getFormDataForIdentifier(formIdentifier);
                }
                final String script = scriptWhenLoaded;
                // A final copy is needed because the anonymous Runnable can capture only
                // effectively final locals.
                capturedFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(script, capturedFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * The unload counterpart, using action-when-unloaded and params-when-unloaded; the delayed
     * action fires after didDisappear has already returned.
     */
    protected void performActionWhenUnloaded() {
        String actionWhenUnloaded = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
        }
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property,
                        (String) extraParams.get(property));
            }
            final String actionName = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Uses script-when-unloaded and form-when-unloaded, with the same validation gate and queuing
     * as the load-time script.
     */
    protected void performScriptWhenUnloaded() {
        HashMap<String, Object> formData = null;
        String scriptWhenUnloaded = null;
        String formIdentifier = null;

        final HashMap<String, Object> capturedFormData;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
        }
        if (scriptWhenUnloaded != null) {
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-unloaded");
            }
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = this.getFormDataForIdentifier(formIdentifier);
                }
                final String script = scriptWhenUnloaded;
                capturedFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(script, capturedFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Called from touchesEnded on a single tap; uses action-when-touched and params-when-touched,
     * with the same nested-params copy and delayed firing.
     */
    protected void performActionWhenTouched() {
        String actionWhenTouched = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            actionWhenTouched = topSection.valueForProperty("action-when-touched");
        }
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property,
                        (String) extraParams.get(property));
            }
            final String actionName = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Uses script-when-touched and form-when-touched; runs after the touch action has been
     * scheduled.
     */
    protected void performScriptWhenTouched() {
        HashMap<String, Object> formData = null;
        String scriptWhenTouched = null;
        String formIdentifier = null;

        final HashMap<String, Object> capturedFormData;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            scriptWhenTouched = topSection.valueForProperty("script-when-touched");
        }
        if (scriptWhenTouched != null) {
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-touched");
            }
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = this.getFormDataForIdentifier(formIdentifier);
                }
                final String script = scriptWhenTouched;
                capturedFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(script, capturedFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * The alternate name is used when it is non-null, otherwise the owner's name. Example: unit
     * "u7" has its own SBML but no u7_footer.sbml, category "c3" has no file, and the name is
     * "new". The lookup then tries category_new_footer.sbml, then showcase_new_footer.sbml, then
     * returns showcase_default_footer.sbml.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String name;
        if (getOwner().getAlternateName() != null) {
            name = getOwner().getAlternateName();
        } else {
            name = getOwner().getName();
        }

        String sbmlName = null;
        String fallbackSbmlName;

        DisplayUnit category = getOwner().getCategory();

        // 1) DisplayUnit 기반 풋터 SBML
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_footer.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Without a category, steps 2 and 3 are skipped and the lookup goes straight to the
        // showcase name.
        if (category != null) {
            // 2) Category 기반 풋터 SBML
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_footer.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // 3) 범주형 풋터 SBML
            fallbackSbmlName = String.format("category_%s_footer.sbml", name);
            if (resourceLoader.getResourcePathWithName(fallbackSbmlName) != null) {
                return fallbackSbmlName;
            }
        }

        // 4) Showcase 기반 풋터 SBML
        fallbackSbmlName = String.format("showcase_%s_footer.sbml", name);
        if (resourceLoader.getResourcePathWithName(fallbackSbmlName) != null) {
            sbmlName = fallbackSbmlName;
        } else {
            // 5) 기본 풋터 SBML
            sbmlName = "showcase_default_footer.sbml";
        }
        return sbmlName;
    }

    /**
     * The same five-step chain as getSbmlNameForDisplayUnit with .js names; only the default name
     * can lack a path, which loadScriptContext handles.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String name;
        if (getOwner().getAlternateName() != null) {
            name = getOwner().getAlternateName();
        } else {
            name = getOwner().getName();
        }

        String scriptName = null;
        String fallbackScriptName;

        DisplayUnit category = getOwner().getCategory();

        // 1) DisplayUnit 기반 풋터 스크립트
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_footer.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (category != null) {
            // 2) Category 기반 풋터 스크립트
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_footer.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // 3) 범주형 풋터 스크립트
            fallbackScriptName = String.format("category_%s_footer.js", name);
            if (resourceLoader.getResourcePathWithName(fallbackScriptName) != null) {
                return fallbackScriptName;
            }
        }

        // 4) Showcase 기반 풋터 스크립트
        fallbackScriptName = String.format("showcase_%s_footer.js", name);
        if (resourceLoader.getResourcePathWithName(fallbackScriptName) != null) {
            scriptName = fallbackScriptName;
        } else {
            // 5) 기본 풋터 스크립트
            scriptName = "showcase_default_footer.js";
        }
        return scriptName;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Event

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap-up triggers the touch action and then the touch script; the event is
        // forwarded to the superclass either way.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        // forwards touch event to next responder.
        super.touchesEnded(touch);
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared first so the released SBML view keeps no reference back to this
        // view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
