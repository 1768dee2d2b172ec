/*
 * Shows store content on behalf of a ShowcaseObjectView owner. Template variables and environment
 * are built in layers: the base view's values, then the owner's, then the owner's values for the
 * current display unit. Actions whose target is "owner" are handed to the owner instead of the
 * normal dispatch. When the SBML view finishes loading, the showcase views are re-sorted. setOwner
 * must be called before the variable, environment or action methods run, because they all
 * dereference mOwner.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class ShowcaseBaseView extends StoreBaseView {

    /**
     * Holds the same owner passed to the superclass, but typed as ShowcaseObjectView so getOwner
     * can return the narrower type and call owner-specific methods.
     */
    private ShowcaseObjectView mOwner;

    public ShowcaseBaseView(Context context) {
        super(context);
    }

    public ShowcaseBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOwner(ShowcaseObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public ShowcaseObjectView getOwner() {
        return mOwner;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Layering order matters: base values first, then the owner's, then the display-unit ones,
        // so a key set by a later layer overwrites the same key from an earlier one.
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        templateVariables.putAll(mOwner.getTemplateVariables());
        if (getDisplayUnit() != null) {
            templateVariables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        }
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // Built in the same three layers as the template variables, with the same overwrite order.
        environment.putAll(mOwner.getEnvironment());
        if (getDisplayUnit() != null) {
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        }
        return environment;
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        // Only target "owner" with owner missing or "self" goes to mOwner.performAction and stops
        // there. For example, target=owner with owner=other falls through to the superclass, as
        // does any action with no target.
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                mOwner.performAction(action, params);
                return;
            }
        }
        super.didFireAction(action, sender, params);
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sender) {
        // The superclass handles loading first, so the sort sees the finished page.
        super.sbmlViewDidFinishLoading(sender);

        sortShowcaseViews();
    }
}
