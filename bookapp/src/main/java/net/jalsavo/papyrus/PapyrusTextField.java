/*
 * Puts an editable text field inside a page object and drives it from the object's properties,
 * actions, scripts and exercise checks. setObject reads those properties into the inner
 * BKTextField. The Android input type is built from three recorded inputs: the secure flag, the
 * keyboard type and the capitalization, and each setter rebuilds it from the other two. Activation
 * collects the placeholder views owned by this object and attaches listeners; deactivation clears
 * that list and detaches them. Text changes fire the editing action and script and update
 * placeholders. Focus tracks the editing state, and the return key relays to a next control.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Base class for textfield-like controls.
 */
public class PapyrusTextField extends PapyrusInputControl
    implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    static private int INPUT_TYPE_MASK_ALL = 0x00ffffff;
    /**
     * Bits of the input type that hold the capitalization flags. The capitalization values used
     * below (0x1000 and 0x2000) fall inside this mask. Number keyboards use the same bits for
     * their own flags, so capitalization is applied to text keyboards only.
     */
    static private int INPUT_TYPE_MASK_TEXT_CAP = 0x00007000;

    /**
     * Returns a zero-by-zero size, whatever helper and bounds are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        float width = 0;
        float height = 0;

        return new Size(width, height);
    }

    // ----- Constructor -----

    /**
     * Constructor.
     */
    public PapyrusTextField(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * The inner editor that holds the actual text; the accessors and exercise checks below read or
     * write it.
     */
    protected BKTextField mTextField;
    /**
     * True from gaining focus until losing it; only onFocusChange sets or clears it.
     */
    protected boolean mEditing;
    /**
     * Text captured when focus leaves the field, which setAnswerVisible(false) puts back after the
     * answer was shown.
     */
    protected String mLastText;
    private int mTextColor;
    private int mDisabledTextColor;
    private int mPlaceholderColor;
    /**
     * mSecure, mKeyboardType and mAutoCapitalizationType are kept so each of their setters can
     * rebuild the input type from the other two recorded values.
     */
    private boolean mSecure;
    private int mKeyboardType;
    private int mReturnKeyType;
    private int mAutoCapitalizationType;

    // Subviews
    protected ArrayList<PapyrusObjectView> mPlaceholderViews;

    // ----- Initializing -----

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // The defaults are black text, black disabled text and grey placeholder. setObject passes
        // them as fallbacks when the matching color properties are absent.
        mPlaceholderViews = new ArrayList<PapyrusObjectView>();
        mTextColor = Color.argb(255, 0, 0, 0);
        mDisabledTextColor = Color.argb(255, 0, 0, 0);
        mPlaceholderColor = Color.argb(255, 0x66, 0x66, 0x66);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The inner field starts with this view's bounds and stretches with it. Its transparent
        // background and zero padding leave only the text drawn.
        mTextField = new BKTextField(getContext(), getBounds());
        mTextField.setAutoresizingMask(BKViewAutoresizingFlexibleSize);     // both width & height changeable
        mTextField.setBackgroundColor(Color.TRANSPARENT);
        mTextField.setTextColor(mTextColor);
        mTextField.setHintTextColor(mPlaceholderColor);
        mTextField.setTextAlignment(BKView.BKTextAlignment.Left);
        mTextField.setPadding(0, 0, 0, 0);
        // These listeners are attached again in didActivate, which removes the text watcher first
        // so it is never registered twice.
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        mTextField.setOnEditorActionListener(this);
        addView(mTextField);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // The order of the setters below matters. The secure flag is applied before the keyboard
        // type and capitalization, so in secure mode those two only record their values and the
        // password type stays. Otherwise the last setter leaves the combined type: the default
        // text keyboard 0x1 with "all" 0x1000 ends as 0x1001.
        super.setObject(object, objectHelper);

        // text/placeholder
        setText(valueForProperty("text"));
        setPlaceholder(valueForProperty("placeholder"));

        // font
        setFont(objectHelper.resolveFontForProperty("font", "1"));

        // alignments
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));

        // colors
        setTextColor(colorForProperty("text-color", mTextColor));
        // Colors go through the setters so that both the stored field and the inner view change,
        // with the previous values as defaults.
        setDisabledTextColor(colorForProperty("disable-text-color", mDisabledTextColor));
        setPlaceholderColor(colorForProperty("placeholder-color", mPlaceholderColor));

        // editable
        setEditable(boolValueForProperty("editable", true));

        // secure
        setSecure(boolValueForProperty("secure", false));

        // keyboard type
        setKeyboardType(keyboardTypeForProperty("keyboard-type"));

        // return key type
        setReturnKeyType(returnKeyTypeForProperty("return-key-type"));

        // auto-capitalization type
        setAutoCapitalizationType(autoCapitalizationTypeForProperty("auto-capitalization-type"));
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Re-syncs placeholder visibility with whether the field is currently empty.
        updateControls();
    }

    // ----- Accessors -----

    public void setText(String text) {
        mTextField.setText(text);
        // Puts the cursor after the last character of the new text.
        mTextField.setSelection(mTextField.length());
    }

    public String getText() {
        return mTextField.getText().toString();
    }

    public void setPlaceholder(String placeholder) {
        mTextField.setHint(placeholder);
    }

    public String getPlaceholder() {
        // A field with no hint reports null rather than an empty string.
        return mTextField.getHint() != null ? mTextField.getHint().toString() : null;
    }

    public void setFont(PapyrusFont font) {
        mTextField.setFont(font);
    }

    public PapyrusFont getFont() {
        return mTextField.getFont();
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment) {
        mTextField.setTextAlignment(textAlignment);
    }

    public BKView.BKTextAlignment getTextAlignment2() {
        return mTextField.getTextAlignment2();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mTextField.setTextColor(textColor);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDisabledTextColor(int textColor) {
        mDisabledTextColor = textColor;
        mTextField.setDisabledTextColor(textColor);
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    public void setPlaceholderColor(int textColor) {
        mPlaceholderColor = textColor;
        mTextField.setHintTextColor(textColor);
    }

    public int getPlaceholderColor() {
        return mPlaceholderColor;
    }

    public void setEditable(boolean editable) {
        // There is no separate editable flag; the inner field's enabled state is the only record
        // of it.
        mTextField.setEnabled(editable);
    }

    public boolean isEditable() {
        return mTextField.isEnabled();
    }

    public void setSecure(boolean secure) {
        int inputType;
        if (secure) {
            inputType = 0x00000081;     // text | textPassword
        } else {
            // Leaving secure mode rebuilds the type from the recorded keyboard and capitalization,
            // so those settings come back after a secure round trip.
            inputType = inputTypeFor(mKeyboardType, mAutoCapitalizationType);
        }
        mTextField.setInputType(inputType);
        mSecure = secure;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setKeyboardType(int keyboardType) {
        // In secure mode the current password type is written back unchanged, and the keyboard
        // type is only recorded, to be used once secure is turned off.
        int inputType = mTextField.getInputType();
        if (!mSecure) {
            // Uses the keyboard type plus the recorded capitalization, which applies to text
            // keyboards only. For example, keyboard 0x2 gives 0x2.
            inputType = inputTypeFor(keyboardType, mAutoCapitalizationType);
        }
        mTextField.setInputType(inputType);
        mKeyboardType = keyboardType;
    }

    public int getKeyboardType() {
        return mKeyboardType;
    }

    public void setReturnKeyType(int returnKeyType) {
        mTextField.setReturnKeyType(returnKeyType);
        mReturnKeyType = returnKeyType;
    }

    public int getReturnKeyType() {
        return mReturnKeyType;
    }

    public void setAutoCapitalizationType(int autoCapitalizationType) {
        // As in setKeyboardType, secure mode keeps the password type and only records the new
        // capitalization.
        int inputType = mTextField.getInputType();
        if (!mSecure) {
            // Text keyboards take the capitalization. For example, 0x1 with 0x1000 gives 0x1001.
            inputType = inputTypeFor(mKeyboardType, autoCapitalizationType);
        }
        mTextField.setInputType(inputType);
        mAutoCapitalizationType = autoCapitalizationType;
    }

    public int getAutoCapitalizationType() {
        return mAutoCapitalizationType;
    }

    /**
     * Only the low four bits are tested. Number 0x2, phone 0x3 and decimal 0x2002 come back
     * unchanged. Email 0x21 and url 0x11 also end in 0x1, so they take capitalization too; for
     * example, 0x21 with 0x2000 gives 0x2021.
     */
    private int inputTypeFor(int keyboardType, int autoCapitalizationType) {
        // Capitalization flags apply only to the text class (0x1).
        if ((keyboardType & 0x0000000f) == 0x00000001) {
            return keyboardType | autoCapitalizationType;
        }
        return keyboardType;
    }

    // ----- Activating/Deactivating -----

    @Override
    protected void didActivate() {
        // Placeholder views are gathered after the superclass activation and cleared again in
        // didDeactivate, so repeated activations do not pile up duplicates in mPlaceholderViews.
        super.didActivate();

        // Configure
        configureControls();

        // Activation/deactivation
        mTextField.removeTextChangedListener(this);
        // Removing before adding keeps the watcher registered exactly once, even if initSubviews
        // or an earlier activation already attached it.
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        mTextField.setOnEditorActionListener(this);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Reset
        resetControls();

        // Activation/deactivation
        mTextField.removeTextChangedListener(this);
        // While inactive, the focus and editor listeners are detached, so editing state and
        // next-control relays are not handled.
        mTextField.setOnFocusChangeListener(null);
        mTextField.setOnEditorActionListener(null);
    }

    // ----- Property Handling -----

    /**
     * Answer the value could be saved as a state variable.
     */
    @Override
    public String getValue() {
        // Returns the raw text without trimming, unlike the answer checks and validate, which trim
        // whitespace first.
        return mTextField.getText().toString();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only the "text" key is handled here; other keys are left to the superclass call above.
        for (String key : properties.keySet()) {
            String stringValue = BKHashMap.getStringForKey(properties, key);
            if (key.equals("text")) {
                setText(stringValue);
                updateControls();
            }
        }
    }

    // ----- Programmable State -----

    /**
     * Set programmable state parameters for this object.
     *
     * @param params
     *         the parameters which represent programmable state
     *         (a.k.a. `programmableState`).
     */
    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // Writes straight to the inner field, so unlike setText the cursor is not moved to the
        // end.
        mTextField.setText(BKHashMap.getStringForKey(params, "text"));
    }

    /**
     * Reset programmable state parameters for this object
     * with values from the definition object (a.k.a. `objectDef`).
     */
    @Override
    public void resetStateParams() {
        // Restores the text and editable state from the definition. "editable", as read in
        // setObject, drives the flag that setEditable uses.
        mTextField.setText(valueForProperty("text", null));
        mTextField.setEnabled(boolValueForProperty("editable", true));
    }

    /**
     * Answer programmable state parameters for this object.
     *
     * @return the parameters which represent programmable state
     * (a.k.a. `stateParams`).
     */
    @Override
    public HashMap<String, Object> getStateParams() {
        // Wraps the current text in a one-entry map, built with the double-brace form that creates
        // an anonymous HashMap subclass; null comes back only when the field's text is null.
        if (mTextField.getText() != null) {
            return new HashMap<String, Object>() {{
                put("text", mTextField.getText().toString());
            }};
        }
        return null;
    }

    // --------------------------------------------------------------------
    // Exercises
    // --------------------------------------------------------------------

    /**
     * Clear text from this text control.
     */
    @Override
    public void clear() {
        // Clear
        mTextField.setText("");

        // Notify
        updateRelatedObjects();
    }

    /**
     * Reveal the right answer.
     */
    @Override
    public void setAnswerVisible(boolean visible) {
        if (visible) {
            // Showing the answer overwrites the field without saving it. Hiding restores
            // mLastText, which onFocusChange records when focus is lost.
            mTextField.setText(valueForProperty("answer", null));
        } else {
            mTextField.setText(mLastText);
        }

        // While the answer is shown the field is locked. Hiding it restores the "editable"
        // property, which defaults to true.
        setEditable(visible ? false : boolValueForProperty("editable", true));
    }

    /**
     * @return true if the user has the right answer.
     */
    @Override
    public boolean isRightAnswer() {
        // The typed text is trimmed but the answer is not, and the comparison is case-sensitive:
        // answer "cat" matches "  cat " but not "Cat".
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        return (answer != null && answer.equals(text));
    }

    /**
     * @return true if the user has a wrong answer.
     */
    @Override
    public boolean isWrongAnswer() {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        // The exact negation of isRightAnswer, so a control with no "answer" property always
        // counts as wrong.
        return (answer == null || !answer.equals(text));
    }

    /**
     * Validate the text in the text control.
     */
    @Override
    public boolean validate() {
        boolean isValid = false;

        // Trim all whitespaces at the beginning and at the end.
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());

        // Check if this control should be considered as 'invalid' if it is empty
        if (text.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
            // An empty field fails only when "invalid-when-empty" is true. Otherwise an empty
            // field goes on to the format check below like any other text.
            String message = valueForProperty("message-when-empty", null);
            alertMessage(message);
        } else {
            // With no "valid-format" the text passes as it is. With one, a failing check alerts
            // "message-when-invalid" and validate returns false.
            String validFormat = valueForProperty("valid-format", null);
            if (validFormat != null && !isValidText(text, validFormat)) {
                String message = valueForProperty("message-when-invalid", null);
                alertMessage(message);
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Trigger action as a next control.
     */
    @Override
    public void relayAction() {
        // Runs when another field's "next-control" names this one, moving focus here.
        becomeFirstResponder();
    }

    // ----- First Responder -----

    @Override
    public boolean becomeFirstResponder() {
        return mTextField.becomeFirstResponder();
    }

    @Override
    public boolean resignFirstResponder() {
        return mTextField.resignFirstResponder();
    }

    // ----- Subviews Management -----

    protected void configureControls() {
        // Get placeholder views.
        String owner = getIdentifier();
        // An empty identifier skips the owner lookup, so no placeholder views are collected.
        if (owner.length() > 0) {
            ArrayList<PapyrusObjectView> pageViews = getDelegate().objectViewGetObjectViewsForOwner(this, owner);
            if (pageViews.size() > 0) {
                configureControlsForObjectViews(pageViews);
            }
        }
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> pageViews) {
        for (PapyrusObjectView pageView : pageViews) {
            // Of the views this object owns, only those whose "type" property is "placeholder" are
            // kept.
            if (pageView instanceof PapyrusObjectView && pageView.valueForProperty("type").equals("placeholder")) {
                mPlaceholderViews.add(pageView);
            }
        }
    }

    protected void resetControls() {
        mPlaceholderViews.clear();
    }

    protected void updateControls() {
        // Update placeholder visibilities.
        for (PapyrusObjectView placeholderView : mPlaceholderViews) {
            // Placeholder views show only while the field is empty and hide once it holds any
            // character, whitespace included.
            if (mTextField.getText().length() == 0) {
                placeholderView.setHidden(false);
            } else {
                placeholderView.setHidden(true);
            }
        }
    }

    protected void updateRelatedObjects() {
        final ArrayList<String> relatedObjects = getRelatedObjects();

        // Related objects follow the same rule as placeholders, shown when empty and hidden
        // otherwise. clear() calls this right after emptying the field, so they become visible.
        if (mTextField.getText().length() == 0) {
            showObjectViewsForIdentifiers(relatedObjects);
        } else {
            hideObjectViewsForIdentifiers(relatedObjects);
        }
    }

    // ----- Keyboard Types -----

    private int keyboardTypeForProperty(String key) {
        int keyboardType;
        String value = valueForProperty(key, null);
        // Maps the property to Android input types. "email" and "alphabet" both give the text
        // class with the email-address variation, 0x21, and "decimal" is the number class plus the
        // decimal flag. A missing or unknown value gives plain text.
        if (value != null && value.equals("email")) {
            keyboardType = 0x00000021;
        } else if (value != null && value.equals("url")) {
            keyboardType = 0x00000011;
        } else if (value != null && value.equals("number")) {
            keyboardType = 0x00000002;
        } else if (value != null && value.equals("decimal")) {
            keyboardType = 0x00002002;
        } else if (value != null && value.equals("phone")) {
            keyboardType = 0x00000003;
        } else if (value != null && value.equals("alphabet")) {
            keyboardType = 0x00000021;
        } else {
            keyboardType = 0x00000001;     // default `InputType.TYPE_CLASS_TEXT`
        }
        return keyboardType;
    }

    // ----- Return Key Types -----

    private int returnKeyTypeForProperty(String key) {
        int returnKeyType;
        // Values map to EditorInfo IME action codes. "join" and any unrecognized value both leave
        // the action unspecified, 0.
        String value = valueForProperty(key);
        if (value.equals("next")) {
            returnKeyType = 5;  // EditorInfo.IME_ACTION_NEXT
        } else if (value.equals("done")) {
            returnKeyType = 6;  // EditorInfo.IME_ACTION_DONE
        } else if (value.equals("join")) {
            returnKeyType = 0;  // EditorInfo.IME_ACTION_UNSPECIFIED
        } else if (value.equals("go")) {
            returnKeyType = 2;  // EditorInfo.IME_ACTION_GO
        } else if (value.equals("search")) {
            returnKeyType = 3;  // EditorInfo.IME_ACTION_SEARCH
        } else if (value.equals("send")) {
            returnKeyType = 4;  // EditorInfo.IME_ACTION_SEND
        } else {
            // The default value is `EditorInfo.IME_ACTION_UNSPECIFIED`
            returnKeyType = 0;
        }
        return returnKeyType;
    }

    // ----- Auto-capitalization Types -----

    private int autoCapitalizationTypeForProperty(String key) {
        int autoCapitalizationType;
        // Any value other than "none" or "all" gives word capitalization, 0x2000.
        String value = valueForProperty(key);
        if (value.equals("none")) {
            autoCapitalizationType = 0;
        } else if (value.equals("all")) {
            autoCapitalizationType = 0x00001000;    // InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        } else {
            autoCapitalizationType = 0x00002000;    // InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        return autoCapitalizationType;
    }

    // ----- Validating -----

    protected boolean isValidText(String text, String format) {
        // The special format "email" uses the address check. Any other format string is handed to
        // BKString.matchesStringWithPattern as the pattern.
        if (format.equals("email")) {
            return BKString.isEmailAddress(text);
        }
        return BKString.matchesStringWithPattern(text, format);
    }

    // ----- Editing Events -----

    protected void performActionWhenEditingWithEvent(String keyPostfix) {
        // The event-specific key is tried first, for example "action-when-editing@change", then
        // the plain key. Params use the same two-step lookup, and an empty params map also falls
        // back.
        String key = String.format("action-when-editing@%s", keyPostfix);
        String action = valueForProperty(key, null);
        if (action == null) {
            action = valueForProperty("action-when-editing", null);
        }
        if (action != null) {
            key = String.format("params-when-editing@%s", keyPostfix);
            HashMap<String, Object> paramsDict = paramsForProperty(key);
            if (paramsDict == null || paramsDict.size() == 0) {
                paramsDict = paramsForProperty("params-when-editing");
            }
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenEditingWithEvent(String keyPostfix) {
        // Same fallback as for the action, with "script-when-editing@change" tried before
        // "script-when-editing". The form id resolves on its own, so an event-specific script can
        // run with the generic form.
        String key = String.format("script-when-editing@%s", keyPostfix);
        String script = valueForProperty(key, null);
        if (script == null) {
            script = valueForProperty("script-when-editing", null);
        }
        if (script != null) {
            key = String.format("form-when-editing@%s", keyPostfix);
            String formId = valueForProperty(key, null);
            if (formId == null) {
                formId = valueForProperty("form-when-editing", null);
            }
            getDelegate().objectViewDidRequestToPerformScript(this, script, formId);
        }
    }

    // ----- TextWatcher -----

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Fires on every change while the watcher is attached, including text set by code through
        // setText, clear or state restore, so the actions and scripts run then too.
        performActionWhenEditingWithEvent("change");
        performScriptWhenEditingWithEvent("change");

        updateControls();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable modifiedText) {
        handleInput();
    }

    // ----- OnFocusListener -----

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (!focused) {
            // mEditing means losing focus ends editing only if it began here, so the responder is
            // not resigned twice.
            if (mEditing) {
                // End editing
                PapyrusInputControl.resignResponderControl();
                // The text at the moment focus leaves becomes the value that
                // setAnswerVisible(false) restores.
                mLastText = mTextField.getText().toString();
                mEditing = false;
            }
        } else {
            PapyrusInputControl.setResponderControl(this);
            mEditing = true;
        }
    }

    // ----- OnEditorActionListener -----

    /**
     * Handle the action specified.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With "next-control" set, focus moves to that control and this field's own action is not
        // invoked. If that control is missing or is not an input control, nothing happens. Without
        // "next-control", the field resigns focus and invokes its action.
        String relayName = valueForProperty("next-control", null);
        if (relayName != null) {
            PapyrusObjectView control = getDelegate().objectViewGetObjectViewForIdentifier(this, relayName);
            if (control != null && control instanceof PapyrusInputControl) {
                PapyrusInputControl inputControl = (PapyrusInputControl) control;

                // Resign first responder
                resignFirstResponder();

                // Relay action
                inputControl.relayAction();
            }
        } else {
            // Resign first responder
            resignFirstResponder();

            // Invoke action
            invokeAction();
        }

        // Returning true marks the action as handled for every action id, so the TextView's
        // default handling does not run.
        return true;
    }

    // ----- Releasing -----

    /**
     * Release this object.
     */
    @Override
    public void release() {
        super.release();
    }
}
