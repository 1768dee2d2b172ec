/*
 * Draws a block of text inside a view, with defaults and the first font built from XML attributes
 * in onCreateView. Measuring and drawing follow one rule: both pass the text, the font's paint,
 * line spacing, line-break mode and line limit to StringUtils. getSizeThatFits adds the content
 * edge insets to the measured size, and getTextBounds takes them off the bounds before drawing.
 * Most setters store the value and call invalidate so onDraw repaints with it;
 * setContentEdgeInsets only stores it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class BKLabel extends BKView {
	
	/**
	 * Null means nothing is drawn and the fitted size is just the insets.
	 */
	private String mText;
	/**
	 * Starts at 0 because nothing assigns it before setLineSpacing, and is used for both measuring
	 * and drawing.
	 */
	private float mLineSpacing;
	
	private PapyrusFont mFont;
	/**
	 * These two stay null unless set from XML or through their setters, and they are passed to
	 * StringUtils as they are.
	 */
	private BKLineBreakMode mLineBreakMode;
	private BKTextAlignment mTextAlignment;
	private int mNumberOfLines;
	private int mTextColor;
	private int mHiddenColor;
	private int mShadowColor;
	private Size mShadowOffset;
	private Side mContentEdgeInsets;		
	
	public BKLabel(Context context) {
		super(context);
	}

	public BKLabel(Context context, Rect frame) {
		super(context, frame);
	}

	public BKLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);
		
		this.mNumberOfLines = 1;		
		this.mTextColor = Color.argb(255, 0, 0, 0);
		this.mHiddenColor = Color.argb(255, 154, 154, 154);
		this.mShadowColor = Color.TRANSPARENT;
		this.mShadowOffset = new Size(0, 0);
		this.mContentEdgeInsets = new Side(0, 0, 0, 0);
		
		String fontName = "monospace";
		float textSize = 14;
		
		if (attrs != null) {
			String str;

			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "fontName");
			if (str != null) fontName = str;
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textSize");
			// A trailing pt unit is stripped before parsing, so 18pt becomes 18; any other text
			// that is not a number makes Float.parseFloat throw NumberFormatException.
			if (str != null) textSize = Float.parseFloat(str.replace("pt", ""));
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "title");
			if (str != null) this.mText = str;
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textColor");
			if (str != null) this.mTextColor = ColorUtils.getColorFromString(str);
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "numberOfLines");
			if (str != null) this.mNumberOfLines = BKString.getIntegerValue(str);
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textAlignment");
			if (str != null) this.mTextAlignment = BKTextAlignment.parseValue(str);
			
			str = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "lineBreakMode");
			if (str != null) this.mLineBreakMode = BKLineBreakMode.parseValue(str);
			
		}
		
		// The font is built only after every attribute has been read, because it needs the final
		// name and size; the size is divided by 15, so the default 14 gives about 0.933 and 18pt
		// gives 1.2.
		FontSpec fontSpec = new FontSpec(fontName, textSize / 15.f, Font.WEIGHT_NORMAL, 0, false);
		this.mFont = (PapyrusFont)PapyrusFontFactory.getInstance().createFont(fontSpec);		
	}
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// BKView holds children (BKMapView adds a web view to it), and Android skips onDraw for a
		// container marked as not drawing, so the flag is cleared or no text would appear.
		this.setWillNotDraw(false);		
		this.setUserInteractionEnabled(false);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
	}	
	
	@Override
	public void release() {
	}	
	
	@Override
	public Size getSizeThatFits() {
		Size contentSize = new Size(0, 0);
		
		if (this.mText != null) {
			// The text is measured against the current bounds size, so the result depends on the
			// frame the label already has.
			contentSize = StringUtils.getBoundingSize(this.mText, this.getBounds().size(), this.mFont.getPaint(), this.mLineSpacing, this.mLineBreakMode, this.mNumberOfLines);
		}
		
		// Insets are added around the text size: text of 100 by 20 with left and right insets of 5
		// and top and bottom insets of 2 gives 110 by 24.
		float w = contentSize.width + (this.mContentEdgeInsets.left + this.mContentEdgeInsets.right);
		float h = contentSize.height + (this.mContentEdgeInsets.top + this.mContentEdgeInsets.bottom);
		
		return new Size(w, h);
	}
	
	public void setText(String text) {
		this.mText = text;
		this.invalidate();
	}
	
	public String getText() {
		return this.mText;
	}
	
	public void setFont(PapyrusFont font) {
		this.mFont = font;
		this.invalidate();
	}
	
	public PapyrusFont getFont() {
		return this.mFont;
	}

	public void setLineSpacing(float lineSpacing) {
		this.mLineSpacing = lineSpacing;
		this.invalidate();
	}
	
	public float getLineSpacing() {
		return this.mLineSpacing;
	}
	
	public void setLineBreakMode(BKLineBreakMode lineBreakMode) {
		this.mLineBreakMode = lineBreakMode;
		this.invalidate();
	}
	
	public BKLineBreakMode getLineBreakMode() {
		return this.mLineBreakMode;
	}

	public void setTextAlignment(BKTextAlignment textAlignment) {
		this.mTextAlignment = textAlignment;
		this.invalidate();
	}
	
	public BKView.BKTextAlignment getTextAlignment2() {
		return this.mTextAlignment;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.mNumberOfLines = numberOfLines;
		this.invalidate();
	}
	
	public int getNumberOfLines() {
		return this.mNumberOfLines;
	}
	
	public void setTextColor(int color) {
		this.mTextColor = color;
		this.invalidate();
	}
	
	public int getTextColor() {
		return this.mTextColor;
	}		
	
	public void setHiddenColor(int hiddenColor) {
		this.mHiddenColor = hiddenColor;
		this.invalidate();
	}	

	public int getHiddenColor() {
		return this.mHiddenColor;
	}
	
	public void setShadowColor(int shadowColor) {
		this.mShadowColor = shadowColor;
		this.invalidate();
	}	
	
	public int getShadowColor() {
		return this.mShadowColor;
	}	
	
	public void setShadowOffset(Size shadowOffset) {
		this.mShadowOffset = shadowOffset;
		this.invalidate();
	}	
	
	public Size getShadowOffset() {
		return this.mShadowOffset;
	}	
	
	public void setContentEdgeInsets(Side contentInsets) {
		this.mContentEdgeInsets = contentInsets;
	}
	
	public Side getContentEdgeInsets() {
		return this.mContentEdgeInsets;
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.mText != null) {						
			Rect bounds = this.getTextBounds();
			
			TextPaint textPaint = this.mFont.getPaint();
			// The color is put on the font's paint right before each draw, so the value from
			// setTextColor still applies after setFont swaps in another font.
			textPaint.setColor(mTextColor);
			
			StringUtils.drawInRect(this.mText, canvas, bounds, textPaint, this.mLineSpacing, this.mLineBreakMode, this.mTextAlignment, this.mNumberOfLines);
		}
	}
	
	protected Rect getTextBounds() {
		Rect bounds = this.getBounds();
		
		float x = bounds.x + this.mContentEdgeInsets.left;
		float y = bounds.y + this.mContentEdgeInsets.top;
		// Bounds shrink by the insets: bounds at 0,0 sized 200 by 50, with left and right insets
		// of 10 and top and bottom insets of 4, give a text rect at 10,4 sized 180 by 42.
		float w = bounds.width - (this.mContentEdgeInsets.left + this.mContentEdgeInsets.right);
		float h = bounds.height - (this.mContentEdgeInsets.top + this.mContentEdgeInsets.bottom);
		
		return new Rect(x, y, w, h);
	}	
	
}
