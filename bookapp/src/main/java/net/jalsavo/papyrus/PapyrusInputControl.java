/*
 * Provides the shared behaviour of input controls on a page: enabling, pairing, answer actions and
 * action dispatch. A single static responder control is tracked, so invoking an action or running
 * an "unfocus" action resigns whichever control holds focus. User input goes through handleInput
 * to the input handler that the delegate supplies. State saved in a PapyrusInputMark is restored
 * through updateStatus each time the control activates. Pairing changes the enable and visibility
 * flags and then fires the configured action and script for either the paired or the failed case.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusInputControl extends PapyrusObjectView {

    /**
     * Controls report no intrinsic size; the result is always 0×0.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    /**
     * Only one control is recorded at a time, and setting a new one does not resign the previous
     * one.
     */
    private static PapyrusInputControl sResponderControl = null;

    public static void setResponderControl(PapyrusInputControl control) {
        sResponderControl = control;
    }

    public static void resignResponderControl() {
        if (sResponderControl != null) {
            sResponderControl.resignFirstResponder();
        }
        sResponderControl = null;
    }

    public PapyrusInputControl(Context context, Rect frame) {
        super(context, frame);
    }

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        setUserInteractionEnabled(mEnabled);
        // Hiding follows disabling only when "hides-when-disabled" is true; otherwise a disabled
        // control stays visible.
        if (boolValueForProperty("hides-when-disabled", false)) {
            setHidden(! mEnabled);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    private boolean mPaired;

    public void setPaired(boolean paired) {
        mPaired = paired;
        // Visibility is reset to shown first, so unpairing reveals a control hidden by an earlier
        // pairing, and "hides-when-disabled" still hides a paired control.
        setHidden(false);
        // A paired control is disabled, and an unpaired one is enabled again.
        setEnabled(! mPaired);
        if (boolValueForProperty("hides-when-paired", false)) {
            setHidden(mPaired);
        }
        // Runs for both outcomes: true picks the "-when-paired" properties and false picks the
        // "-when-failed" ones.
        performActionWhenPaired(paired);
        performScriptWhenPaired(paired);
    }

    public boolean isPaired() {
        return mPaired;
    }

    public void toggleState() { }

    public void clear() { }

    public void setAnswerVisible(boolean visible) { }

    public boolean validate() {
        return true;
    }

    protected Object mActionTarget;
    protected String mAction;
    protected String mValue;

    public void addTargetWithAction(Object target, String action) {
        mActionTarget = target;
        mAction = action;
    }

    /**
     * Clears focus first, then calls a public method named by mAction that takes exactly one
     * PapyrusInputControl parameter, passing this control. A missing method or a thrown exception
     * is printed and otherwise ignored, so the control carries on.
     */
    public void invokeAction() {
        resignResponderControl();
        if (mActionTarget != null && mAction != null) {
            try {
                Method method = mActionTarget.getClass().getMethod(mAction, PapyrusInputControl.class);
                method.invoke(mActionTarget, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handleInput() {
        PapyrusInputHandler inputHandler = getDelegate().getInputHandlerForObjectView(this);
        if (inputHandler != null) {
            inputHandler.handleInputForControl(this);
        }
    }

    public void relayAction() {
        invokeAction();
    }

    /**
     * Returns a new empty list rather than null when the property is absent.
     */
    public ArrayList<String> getRelatedSections() {
        ArrayList<String> list = valuesForProperty("related-sections");
        return list != null ? list : new ArrayList<String>();
    }

    public ArrayList<String> getRelatedObjects() {
        ArrayList<String> list = valuesForProperty("related-objects");
        return list != null ? list : new ArrayList<String>();
    }

    /**
     * Restores state saved under this control's identifier in its object's input mark; when there
     * is no mark or no entry, the control is left unchanged.
     */
    public void updateStatus() {
        PapyrusInputMark inputMark = getDelegate().objectViewGetInputMarkForObject(this, getObject());
        if (inputMark != null) {
            HashMap<String, Object> params = inputMark.getStateParamsForIdentifier(getIdentifier());
            if (params != null) {
                setStateParams(params);
            }
        }
    }

    protected void didActivate() {
        super.didActivate();
        updateStatus();
    }

    public String getValue() {
        // A non-empty "value" property wins; a null or empty one falls back to the superclass
        // value.
        return (mValue != null && mValue.length() > 0) ? mValue : super.getValue();
    }

    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Set<String> keys = properties.keySet();
        for (String property : keys) {
            String value = BKHashMap.getStringForKey(properties, property);
            if (property.equals("enabled")) {
                // Only the exact string "yes" enables the control; any other value disables it.
                setEnabled(value.equals("yes"));
            } else if (property.equals("value")) {
                mValue = value;
            }
        }
    }

    public void didChangeState() {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, this, getObject());
        }
    }

    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("toggle")) {
            toggleState();
        } else if (action.equals("clear")) {
            clear();
        } else if (action.equals("answer")) {
            // The answer is revealed before it is judged, and a missing message for the outcome
            // means no alert is shown.
            setAnswerVisible(true);
            boolean rightAnswer = true;
            if (isWrongAnswer()) {
                rightAnswer = false;
            }
            if (rightAnswer) {
                String messageWhenRight = params.valueForProperty("message-when-right");
                if (messageWhenRight != null) {
                    alertMessage(messageWhenRight);
                }
            } else {
                String messageWhenWrong = params.valueForProperty("message-when-wrong");
                if (messageWhenWrong != null) {
                    alertMessage(messageWhenWrong);
                }
            }
        } else if (action.equals("focus")) {
            becomeFirstResponder();
        } else if (action.equals("unfocus")) {
            // Resigns whichever control holds focus, which need not be this one.
            resignResponderControl();
        } else {
            super.performAction(action, params);
        }
    }

    protected void performActionWhenPaired(boolean paired) {
        String action = valueForProperty(paired ? "action-when-paired" : "action-when-failed");
        if (action != null) {
            // For example, when paired is false this reads "action-when-failed" and builds its
            // params from "params-when-failed"; with no action, no params are read and nothing
            // fires.
            HashMap<String, Object> paramsDict = paramsForProperty(paired ? "params-when-paired" : "params-when-failed");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenPaired(boolean paired) {
        String script = valueForProperty(paired ? "script-when-paired" : "script-when-failed");
        if (script != null) {
            // The form property is chosen for the same outcome as the script.
            String form = valueForProperty(paired ? "form-when-paired" : "form-when-failed");
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void release() {
        super.release();
    }
}
