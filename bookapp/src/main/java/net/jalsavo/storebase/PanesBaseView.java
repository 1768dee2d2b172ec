/*
 * A store base view owned by a PanesObjectView, merging the owner's template variables and
 * environment into its own, plus per-unit entries when a display unit is set. Actions targeted at
 * the owner with no owner name, or "self", go to the owner's performAction; everything else takes
 * the base dispatch. After an SBML view finishes loading, the showcase views are re-sorted.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class PanesBaseView extends StoreBaseView {
    /**
     * Typed copy of the owner also passed to super.setOwner, so getOwner can return a
     * PanesObjectView; set only through setOwner.
     */
    private PanesObjectView mOwner;

    public PanesBaseView(Context context) {
        super(context);
    }

    public PanesBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOwner(PanesObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public PanesObjectView getOwner() {
        return mOwner;
    }

    //#pragma mark - Environment

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // Owner entries are put after the base ones and per-unit entries last, so later sources
        // overwrite earlier ones on equal keys; the owner must be set and super's map non-null.
        variables.putAll(mOwner.getTemplateVariables());
        if (getDisplayUnit() != null) {
            variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // Same merge order as the template variables: base, then owner, then the current unit's
        // entries.
        environment.putAll(mOwner.getEnvironment());
        if (getDisplayUnit() != null) {
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        }
        return environment;
    }

    //#pragma mark - Perform Action

    @Override
    protected void didFireAction(String actionName, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        String target = actionParams.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner = actionParams.valueForProperty("owner");
            // Only target "owner" with a missing owner name or "self" goes to the owner; any other
            // owner name or target takes the base dispatch.
            if (owner == null || owner.equals("self")) {
                mOwner.performAction(actionName, actionParams);
            } else {
                super.didFireAction(actionName, actionDispatcher, actionParams);
            }
        } else {
            super.didFireAction(actionName, actionDispatcher, actionParams);
        }
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // Sorting runs after the base handling of the finished load.
        sortShowcaseViews();
    }
}
