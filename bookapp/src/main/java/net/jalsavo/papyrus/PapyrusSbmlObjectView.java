/*
 * Object view that embeds SBML content and serves as that content's delegate, passing most
 * requests up to its own delegate with itself put in place of the SBML view. The environment,
 * resource loader, input handler, root controller, orientation, object creation and input marks
 * are all looked up through that delegate. Actions, scripts, control events, state saving,
 * freezing and queued operations are relayed to it. Identifier, group and owner lookups return
 * null, and the answer, pairing, loading and maximize callbacks do nothing, so those are not
 * reported upward.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlObjectView extends PapyrusObjectView implements
        PapyrusSbmlView.Delegate {

    public PapyrusSbmlObjectView(Context context, net.jalsavo.papyrus.sbml.Rect frame) {
        super(context, frame);
    }

    /**
     * Returns a new empty list on every call, so callers iterating it find no nested scroll views
     * from this class.
     */
    public ArrayList<PapyrusSbmlScrollView> getSbmlViews() {
        return new ArrayList<PapyrusSbmlScrollView>();
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // The query methods from here through the input mark lookups call getDelegate() without a
        // null check, so a delegate must be set before the SBML content starts asking. Only the
        // notification methods below tolerate a missing delegate.
        return getDelegate().getRootViewControllerForObjectView(this);
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getResourceLoaderForObjectView(this);
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getInputHandlerForObjectView(this);
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return getDelegate().objectViewIsInLandscape(this);
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getEnvironmentForObjectView(this);
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The embedded content's objects are created by the outer delegate, with this view passed
        // in place of the SBML view.
        return getDelegate().objectViewCreateViewForObject(this, object, helper);
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Returning null means objects inside this embedded content cannot reach other object
        // views by identifier; the group and owner lookups below behave the same way.
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String groupIdentifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String ownerName) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String markIdentifier) {
        return getDelegate().objectViewGetInputMarkForIdentifier(this, markIdentifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return getDelegate().objectViewGetInputMarkForObject(this, object);
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionIdentifier, PapyrusActionParams params) {
        // Notifications check for a delegate first, so events raised while no delegate is set are
        // dropped.
        if (getDelegate() != null) {
            getDelegate().objectViewDidFireAction(this, actionIdentifier, params);
        }
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptName, String scriptParam) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToPerformScript(this, scriptName, scriptParam);
        }
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressButton(this, button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressCheckBox(this, checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, control, object);
        }
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        // Null without a delegate, so the content then has no full-screen container to use.
        return (getDelegate() != null) ? getDelegate().getFullscreenViewForObjectView(this) : null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            // Passes the nested objectView, not this view, so the delegate saves state for the
            // specific object inside the SBML content; restore and bring-to-top below do the same.
            getDelegate().objectViewDidRequestToSaveState(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToRestoreState(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToBringToTopmost(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToUnfreeze(this);
        }
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        if (getDelegate() != null) {
            // Operations are queued by the delegate on behalf of this view; with no delegate the
            // Runnable is never run.
            getDelegate().objectViewAddOperation(this, operation);
        }
    }
}
