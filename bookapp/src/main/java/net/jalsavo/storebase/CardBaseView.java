/*
 * A store view tied to a card owner view. It builds template variables and environment by layering
 * the owner's maps, and the owner's display-unit maps when a display unit is set, over the base
 * class's maps. Actions aimed at the owner go to the card owner's performAction; all others go
 * through the base dispatch. Showcase views are sorted once the SBML view finishes loading.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class CardBaseView extends StoreBaseView {
    /**
     * Held alongside the base owner so getOwner can return the narrower CardObjectView type.
     */
    private CardObjectView mOwner;

    public CardBaseView(Context context) {
        super(context);
    }

    public CardBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public CardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Call this before the variable, environment or action methods, because they use mOwner
     * directly.
     */
    public void setOwner(CardObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public CardObjectView getOwner() {
        return mOwner;
    }

    //--------------------------------------------------------------------------------

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // Each putAll overwrites matching keys, so owner values win over base values, and
        // display-unit values win over both.
        variables.putAll(mOwner.getTemplateVariables());
        if (getDisplayUnit() != null) {
            variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        environment.putAll(mOwner.getEnvironment());
        if (getDisplayUnit() != null) {
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        }
        return environment;
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams actionParams) {
        // Example: target "owner" with no owner property, or with owner "self", calls
        // mOwner.performAction. Target "owner" with owner "other", or any other target, uses the
        // base dispatch.
        String target = actionParams.valueForProperty("target");
        if (target == null || !target.equals("owner")) {
            super.didFireAction(action, dispatcher, actionParams);
        } else {
            String owner = actionParams.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                mOwner.performAction(action, actionParams);
            } else {
                super.didFireAction(action, dispatcher, actionParams);
            }
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // sort showcase views
        this.sortShowcaseViews();
    }

}
