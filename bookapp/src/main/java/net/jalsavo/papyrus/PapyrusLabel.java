/*
 * A text view for book pages, driven by object properties. It wraps a BKLabel that fills its
 * bounds, and it forwards font, spacing, alignment, colour and padding settings to that label.
 * setObject reads the properties, setProperties and performAction change the text later, and each
 * text change can resize the label through fitContent. Labels of type "quiz" recolour their
 * background in updateStatus, depending on whether an input mark exists for their quiz group.
 * updateStatus runs on setup, activation and resume.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusLabel extends PapyrusObjectView {
	protected BKLabel mLabel;
	private String mWaitingText;
	String mType;
	String mDefaultBackgroundColor;
	
	/**
	 * Measures a label from the helper's properties alone, before any view is built, using font
	 * "1", char wrapping and one line as defaults. Content padding is added only on an axis whose
	 * explicit length resolves to 0. For example, with left and right padding of 6 and no width
	 * set, a measured width of 80 becomes 92, while an explicit width leaves it at 80.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect superviewRect) {
		String text = helper.valueForProperty("text");
		PapyrusFont font = helper.resolveFontForProperty("font", "1");
		float lineSpacing = 0;
		BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.CharWrapping);
		int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
		Size size = PapyrusObjectView.getSizeForLabel(text, font, lineSpacing, lineBreakMode, numberOfLines, helper);
		Side contentPadding = helper.resolveSideForProperty("content-padding");
		if (!contentPadding.equals(new Side(0,0,0,0))) {
			if (helper.resolveLengthForProperty("width") == 0) {
				size.width += contentPadding.left + contentPadding.right;
			}
			if (helper.resolveLengthForProperty("height") == 0) {
				size.height += contentPadding.top + contentPadding.bottom;
			}
		}
		return size;
	}
	
	public PapyrusLabel(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * A new label starts with a transparent background, takes no touches, and has opaque black
	 * text and no shadow. updateStatus reads mTextColor, so it must already hold a colour here.
	 */
	@Override
	protected void initAttributes() {
		super.initAttributes();
		setBackgroundColor(0x00000000);
		setUserInteractionEnabled(false);
		mTextColor = Color.argb(255, 0, 0, 0);
		mShadowColor = 0;
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		// The label covers the whole view and resizes with it, so text layout follows any later
		// change to this view's frame.
		mLabel = new BKLabel(getContext(), getBounds());
		// flexible width | flexible height
		mLabel.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mLabel.setBackgroundColor(0);
		mLabel.setLineBreakMode(BKView.BKLineBreakMode.CharWrapping);
		mLabel.setNumberOfLines(1);
		addView(mLabel);
	}
	
	@Override
	public Size getSizeThatFits() {
		// The inner label is given this view's bounds before it is measured, in case the two have
		// drifted apart.
		if (!mLabel.getBounds().equals(getBounds().size())) {
			mLabel.setBounds(getBounds());
		}
		return(mLabel.getSizeThatFits());
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		// Most defaults come from the label's current state, so a property the object leaves out
		// keeps its present value rather than being reset.
		super.setObject(object, helper);
		setText(valueForProperty("text",null));
		setWaitingText(valueForProperty("waiting-text",null));
		setFont(helper.resolveFontForProperty("font", "1"));
		setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
		setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLabel.getLineBreakMode()));
		setNumberOfLines(intValueForProperty("number-of-lines", mLabel.getNumberOfLines()));
		setTextAlignment(textAlignmentForProperty("text-align", mLabel.getTextAlignment2()));
		setTextColor(colorForProperty("text-color", mTextColor));
		setShadowColor(colorForProperty("shadow-color", mShadowColor));
		setShadowOffset(sizeForProperty("shadow-offset", mLabel.getShadowOffset()));
		setContentPadding(helper.resolveSideForProperty("content-padding"));
	
		mType = valueForProperty("type", null);
		// The authored background colour is saved before updateStatus runs, because updateStatus
		// may overwrite the background and needs this value to put it back.
		if (mType != null && mType.equals("quiz")) {
			mDefaultBackgroundColor = valueForProperty("background-color", null);
			updateStatus();
		}
	}
	
	@Override
	public void updateStatus() {
		super.updateStatus();
		
		// For a quiz label, an existing input mark for the quiz group restores the saved
		// background, or makes it transparent when none was set. Without a mark, the background is
		// filled with the text colour.
		if (mType != null && mType.equals("quiz")) {
			String questIdentifier = valueForProperty("quiz-group");
			PapyrusInputMark inputMark = getDelegate().objectViewGetInputMarkForIdentifier(this, questIdentifier);
			if (inputMark != null) {
				if (mDefaultBackgroundColor != null && mDefaultBackgroundColor.length() > 0) {
					setBackgroundColor(PapyrusObject.colorForValue(mDefaultBackgroundColor));
				}
				else {
					setBackgroundColor(0);
				}
			}
			else {
				setBackgroundColor(mTextColor);
			}
		}
	}
	
	public void setText(String text) {
		mLabel.setText(text);
		// When the view fits its content on loading, each new text resizes the label's height at
		// once.
		if (fitsWhenLoading()) {
			fitContent();
		}
	}
	
	public String getText() {
		return mLabel.getText();
	}

	public void setWaitingText(String text) {
		mWaitingText = text;
	}
	
	public String getWaitingText() {
		return mWaitingText;
	}

	public void setFont(PapyrusFont font) {
		mLabel.setFont(font);
	}
	
	public PapyrusFont getFont() {
		return mLabel.getFont();
	}

	public void setLineSpacing(float lineSpacing) {
		mLabel.setLineSpacing(lineSpacing);
	}
	
	public float getLineSpacing() {
		return mLabel.getLineSpacing();
	}
	
	public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
		mLabel.setLineBreakMode(lineBreakMode);
	}
	
	public BKView.BKLineBreakMode getLineBreakMode() {
		return mLabel.getLineBreakMode();
	}
	
	public void setTextAlignment(BKView.BKTextAlignment textAlignment) {
		mLabel.setTextAlignment(textAlignment);
	}
	
	public BKView.BKTextAlignment getTextAlignment2() {
		return mLabel.getTextAlignment2();
	}
	
	public void setNumberOfLines(int numberOfLines) {
		mLabel.setNumberOfLines(numberOfLines);
	}
	
	public int getNumberOfLines() {
		return mLabel.getNumberOfLines();
	}

	/**
	 * The text and shadow colours are also kept here, so that updateStatus and setObject can read
	 * them without asking the label.
	 */
	private int mTextColor;
	private int mShadowColor;
	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mLabel.setTextColor(mTextColor);
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	
	public void setShadowColor(int shadowColor) {
		mShadowColor = shadowColor;
		mLabel.setShadowColor(shadowColor);
	}
	
	public int getShadowColor() {
		return mLabel.getShadowColor();
	}

	public void setShadowOffset(Size shadowOffset) {
		mLabel.setShadowOffset(shadowOffset);
	}
	
	public Size getShadowOffset() {
		return mLabel.getShadowOffset();
	}
	
	public void setContentPadding(Side contentPadding) {
		mLabel.setContentEdgeInsets(contentPadding);
	}
	
	public Side getContentPadding() {
		return mLabel.getContentEdgeInsets();
	}

	/*!
	 * @method <b>getValue</b>
	 * @discussion 객체에서 사용자가 조합한 값을 전달합니다.
	 * @return 사용자가 조합한 값.
	 */
	@Override
	public String getValue() {
		// The shown text is this object's value. The superclass value is used only when the text
		// is null.
		return getText()!=null ? getText() : super.getValue();
	}

	@Override
	public void setProperties(HashMap<String,Object> properties) {
		super.setProperties(properties);

		// Of the incoming properties, only "text" is handled here. All other keys are left to the
		// superclass.
		for (String key : properties.keySet()) {
			String value = BKHashMap.getStringForKey(properties, key);
			if (key.equals("text")) {
				setText(value);
			}
		}
	}
	
	@Override
	public void fitContent() {
		// Keeps the label's origin at 0,0 and its current width, and changes only its height to
		// the fitted height.
		Size size = mLabel.getSizeThatFits();
		mLabel.setFrame(new Rect(0,0,mLabel.getBounds().width,size.height));
	}

	@Override
	public void startActivityIndicator() {
		// A waiting text, when set, is shown in place of the superclass's indicator. Otherwise a
		// single space holds the line while that indicator runs.
		setText(mWaitingText!=null ? mWaitingText : " ");
		if (mWaitingText == null) {
			super.startActivityIndicator();
		}
	}
	
	@Override
	public void didActivate() {
		super.didActivate();
		updateStatus();
	}
	
	@Override
	public void didResume() {
		super.didResume();
		updateStatus();
	}

	@Override
	public void performAction(String action, PapyrusActionParams actionParams) {
		// "append" adds the given text to the end, so "ab" plus "c" gives "abc", and a null
		// current text is simply replaced. "remove" drops the last character, so "abc" becomes
		// "ab", and it does nothing on null or empty text.
		if (action.equals("append")) {
			String text = actionParams.valueForProperty("text");
			if (text != null) {
				if (getText() != null) {
					setText(String.format("%s%s", getText(), text));
				}
				else {
					setText(text);
				}
			}
		}
		else if (action.equals("remove")) {
			if (getText() != null && getText().length() > 0) {
				setText(getText().substring(0, getText().length()-1));
			}
		}
		else {
			super.performAction(action, actionParams);
		}
	}
	
	@Override
	protected void didChangeTheme(String color) {
		super.didChangeTheme(color);
	}
	
	@Override
	public void release() {
		super.release();
	}
}
