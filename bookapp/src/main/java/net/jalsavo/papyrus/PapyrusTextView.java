/*
 * Provides a single-line-style text entry control whose BKTextField fills the view and resizes
 * with it. setObject copies the object's text, font, alignment, color and editable properties onto
 * the field. Typing sets mEditing through the TextWatcher callback, and suspension or deactivation
 * then report didChangeState. Saved state is a single "text" entry. Answer checks and validation
 * compare the whitespace-trimmed field text against object properties. The view listens to its own
 * field, and didDeactivate detaches both listeners.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTextView extends PapyrusInputControl implements TextWatcher, View.OnFocusChangeListener
{
    /**
     * Kept separately from the field so getTextColor returns the last value passed to setTextColor
     * or set in initAttributes.
     */
    private int mTextColor;
    protected BKTextField mTextField;
    /**
     * Only assigned, to true, by onTextChanged and never reset here, so after the first edit every
     * later suspend and the deactivate report didChangeState.
     */
    protected boolean mEditing;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rcFrame)
    {
        // Returns a zero size whatever the helper and frame are.
        return new Size(0, 0);
    }

    public PapyrusTextView(Context context, Rect rcFrame)
    {
        super(context, rcFrame);
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        // Opaque black; initSubviews reads this, so it must be set before the field is created.
        mTextColor = Color.argb(255, 0, 0, 0);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        mTextField = new BKTextField(getContext(), getBounds());
        // flexible width | flexible height
        mTextField.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mTextField.setBackgroundColor(0);
        mTextField.setTextColor(mTextColor);
        mTextField.setTextAlignment(BKView.BKTextAlignment.Left);
        mTextField.setGravity(Gravity.TOP);
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        addView(mTextField);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        setText(this.valueForProperty("text"));
        setFont(helper.resolveFontForProperty("font", "14"));
        // The fallback is the field's current alignment, which is Left right after initSubviews.
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));
        // Falls back to the current color, black unless setTextColor already ran.
        setTextColor(colorForProperty("text-color", mTextColor));
        setEditable(boolValueForProperty("editable", true));
    }

    public void setText(String text)
    {
        mTextField.setText(text);
    }

    public String getText()
    {
        return mTextField.getText().toString();
    }

    public String getPlaceholder()
    {
        return mTextField.getHint() != null ? mTextField.getHint().toString() : null;
    }

    public void setFont(PapyrusFont font)
    {
        mTextField.setFont(font);
    }

    public PapyrusFont getFont()
    {
        return mTextField.getFont();
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment)
    {
        mTextField.setTextAlignment(textAlignment);
    }

    public BKView.BKTextAlignment getTextAlignment2()
    {
        return mTextField.getTextAlignment2();
    }

    public void setTextColor(int textColor)
    {
        mTextColor = textColor;
        mTextField.setTextColor(textColor);
    }

    public int getTextColor()
    {
        return mTextColor;
    }

    public void setEditable(boolean editable)
    {
        mTextField.setEnabled(editable);
    }

    public boolean isEditable()
    {
        return mTextField.isEnabled();
    }

    @Override
    public void didDeactivate()
    {
        super.didDeactivate();
        // Reports the pending edit before the listeners are removed below.
        if (mEditing)
            didChangeState();
        mTextField.removeTextChangedListener(this);
        mTextField.setOnFocusChangeListener(null);
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();
        if (mEditing)
            didChangeState();
    }

    @Override
    public String getValue()
    {
        // Escapes newlines as a backslash followed by n, so "a" newline "b" becomes the four
        // characters a, \, n, b.
        return mTextField.getText().toString().replace("\n", "\\n");
    }

    @Override
    public void setStateParams(HashMap<String,Object> params)
    {
        mTextField.setText(BKHashMap.getStringForKey(params, "text"));
    }

    @Override
    public void resetStateParams()
    {
        mTextField.setText(valueForProperty("text", null));
        // Reads "editable" with a default of true, as setObject does.
        mTextField.setEnabled(boolValueForProperty("editable", true));
    }

    @Override
    public HashMap<String, Object> getStateParams()
    {
        // Returns one key, "text", in an anonymous HashMap subclass filled by an instance
        // initializer; null only when the field has no text object.
        return (mTextField.getText() != null ? new HashMap<String, Object>()
                {{
                        put("text", mTextField.getText().toString());
                    }} : null);
    }

    @Override
    public void clear()
    {
        mTextField.setText(null);
    }

    @Override
    public boolean isRightAnswer()
    {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);

        // Only the user's text is trimmed, not the answer, and the match is case-sensitive: "
        // Paris " matches "Paris", but "paris" does not. No "answer" property means never right.
        return (answer != null && answer.equals(text));
    }

    @Override
    public boolean isWrongAnswer()
    {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);

        // The exact negation of isRightAnswer, so a missing "answer" always counts as wrong.
        return (answer == null || !answer.equals(text));
    }

    @Override
    public boolean validate()
    {
        boolean isValid = true;
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        // The empty check applies only when "invalid-when-empty" is true; otherwise empty text
        // still goes through the format check below.
        if (text.length() == 0 && boolValueForProperty("invalid-when-empty", false))
        {
            isValid = false;
            String message = valueForProperty("message-when-empty", null);
            alertMessage(message);
        }
        else
        {
            String format = valueForProperty("valid-format", null);
            if (format != null && !isValidText(text, format))
            {
                isValid = false;
                String message = valueForProperty("message-when-invalid", null);
                alertMessage(message);
            }
        }
        return isValid;
    }

    @Override
    public void relayAction()
    {
        becomeFirstResponder();
    }

    @Override
    public boolean becomeFirstResponder()
    {
        return mTextField.becomeFirstResponder();
    }

    @Override
    public boolean resignFirstResponder()
    {
        return mTextField.resignFirstResponder();
    }

    protected boolean isValidText(String text, String format)
    {
        // "email" is a reserved keyword; any other format string is used as the pattern itself.
        if (format.equals("email"))
            return BKString.isEmailAddress(text);
        else
            return BKString.matchesStringWithPattern(text, format);
    }

    //region INTERFACE: TextWatcher
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        mEditing = true;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* NOP */ }
    @Override
    public void afterTextChanged(Editable s) { /* NOP */ }
    //endregion

    //region INTERFACE: OnFocusChangeListener
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Losing focus resigns the field as first responder.
        if (!hasFocus)
            resignFirstResponder();
    }
    //endregion

    @Override
    public void release()
    {
        super.release();
    }
}
