/*
 * Lays out a caption and an optional subcaption as two word-wrapping labels stacked inside a 4dp
 * inset, and measures the height they need. The static measuring methods and the instance
 * getHeightThatFits use the same formula. A caller can therefore size a view from strings and
 * fonts before one exists and get the height layoutSubviews will produce. Text and font setters
 * request a new layout. Color setters keep the base color and show its themed variant while a
 * theme is set.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCaptionView extends BKView {

    /**
     * Adds the two text heights, an 8dp gap only when both are non-empty, and 8dp of padding (4dp
     * above, 4dp below) only when anything is shown. Each text is measured 8dp narrower than
     * width, clamped at zero, to match the label insets. Example: if DP2PX(8) returns 16, heights
     * 40 and 20 give 40 + 20 + 16 + 16 = 92; an empty subcaption gives 40 + 16 = 56; both empty
     * give 0, so the view collapses.
     */
    static public float getHeightThatFitsInWidth(float width, String caption, String subcaption, PapyrusFont captionFont, PapyrusFont subcaptionFont) {
        float captionHeight = getHeightThatFitsInWidth(Math.max(width - DisplayUtils.DP2PX(8), 0), caption, captionFont);
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(width - DisplayUtils.DP2PX(8), 0), subcaption, subcaptionFont);
        boolean needsGap = captionHeight > 0 && subcaptionHeight > 0;
        float wholeHeight = captionHeight + subcaptionHeight + DisplayUtils.DP2PX(needsGap ? 8 : 0);
        if (wholeHeight > 0)
            wholeHeight += DisplayUtils.DP2PX(8);
        return wholeHeight;
    }

    /**
     * Null or empty text measures as zero height without touching font, so font may be null only
     * then. Otherwise the height comes from word-wrapped bounds at the given width, with 10000 as
     * the height limit.
     */
    static public float getHeightThatFitsInWidth(float width, String text, PapyrusFont font) {
        Size textSize = new Size(0, 0);
        if (text != null && text.length() > 0)
            textSize = StringUtils.getBoundingSize(text, new Size(width, 10000), font.getPaint(), 0.0f, BKLineBreakMode.WordWrapping, 0);
        return textSize.height;
    }

    private BKLabel mCaptionLabel;
    private BKLabel mSubcaptionLabel;

    private int mCaptionColor;
    private int mSubcaptionColor;

    private BKTextAlignment mTextAlignment;

    private String mTheme;

    //
    // Initialization
    //

    public PapyrusCaptionView(Context context) {
        super(context);
    }

    public PapyrusCaptionView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * initSubviews reads these colors and this alignment when it configures the labels, so they
     * have to be set before it runs.
     */
    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        mCaptionColor = Color.argb(255, 20, 20, 20);
        mSubcaptionColor = Color.argb(255, 40, 40, 40);
        mTextAlignment = BKTextAlignment.Left;
    }

    /**
     * Both labels take unlimited lines and no padding, and only layoutSubviews sizes and places
     * them, through explicit frames.
     */
    protected void initSubviews() {
        super.initSubviews();
        mCaptionLabel = new BKLabel(this.getContext());
        mCaptionLabel.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionLabel.setMinimumWidth(0);
        mCaptionLabel.setMinimumHeight(0);
        mCaptionLabel.setPadding(0, 0, 0, 0);
        mCaptionLabel.setTextColor(mCaptionColor);
        mCaptionLabel.setNumberOfLines(0);
        mCaptionLabel.setTextAlignment(mTextAlignment);
        mCaptionLabel.setLineBreakMode(BKLineBreakMode.WordWrapping);
        this.addView(mCaptionLabel);
        mSubcaptionLabel = new BKLabel(this.getContext());
        mSubcaptionLabel.setAutoresizingMask(BKViewAutoresizingNone);
        mSubcaptionLabel.setMinimumWidth(0);
        mSubcaptionLabel.setMinimumHeight(0);
        mSubcaptionLabel.setPadding(0, 0, 0, 0);
        mSubcaptionLabel.setTextColor(mSubcaptionColor);
        mSubcaptionLabel.setNumberOfLines(0);
        mSubcaptionLabel.setTextAlignment(mTextAlignment);
        mSubcaptionLabel.setLineBreakMode(BKLineBreakMode.WordWrapping);
        this.addView(mSubcaptionLabel);
    }

    protected void layoutSubviews() {
        super.layoutSubviews();
        // Measures with the same inset width as getHeightThatFits, so the frames set below add up
        // to the height that method reports.
        float captionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());
        boolean needsGap = captionHeight > 0 && subcaptionHeight > 0;
        {
            float x = DisplayUtils.DP2PX(4);
            float y = DisplayUtils.DP2PX(4);
            float w = this.getBounds().width - DisplayUtils.DP2PX(8);
            float h = captionHeight;
            // The caption's origin is fixed at 4dp,4dp, so only a change of size needs a new
            // frame.
            if (!getBounds(mCaptionLabel).equals(new Size(w, h)))
                setFrame(mCaptionLabel, new Rect(x, y, w, h));
        }
        {
            float x = DisplayUtils.DP2PX(4);
            // The subcaption sits directly under the caption, 8dp lower when both are shown. An
            // empty caption puts it at the caption's top.
            float y = getFrame(mCaptionLabel).y + captionHeight + DisplayUtils.DP2PX(needsGap ? 8 : 0);
            float w = this.getBounds().width - DisplayUtils.DP2PX(8);
            float h = subcaptionHeight;
            // The subcaption's y depends on the caption height, so its frame is reset when either
            // its size or its y has changed.
            if (!getBounds(mSubcaptionLabel).equals(new Size(w, h)) || getFrame(mSubcaptionLabel).y != y)
                setFrame(mSubcaptionLabel, new Rect(x, y, w, h));
        }
    }

    //
    // Accessors
    //

    public void setCaption(String caption) {
        mCaptionLabel.setText(caption);
        this.requestLayout();
    }

    public String getCaption() {
        return mCaptionLabel.getText().toString();
    }

    public void setSubcaption(String caption) {
        mSubcaptionLabel.setText(caption);
        this.requestLayout();
    }

    public String getSubcaption() {
        return mSubcaptionLabel.getText().toString();
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        // mCaptionColor keeps the unthemed value, so a later setTheme maps from it rather than
        // from an already themed color.
        mCaptionLabel.setTextColor(mTheme != null ? PapyrusUtil.getColorForTheme(mTheme, captionColor) : captionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        // Same split as setCaptionColor: the stored value stays unthemed and only the label shows
        // the mapped color.
        mSubcaptionLabel.setTextColor(mTheme != null ? PapyrusUtil.getColorForTheme(mTheme, subcaptionColor) : subcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionLabel.setFont(captionFont);
        this.requestLayout();
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionLabel.getFont();
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mSubcaptionLabel.setFont(subcaptionFont);
        this.requestLayout();
    }

    public PapyrusFont getSubcaptionFont() {
        return mSubcaptionLabel.getFont();
    }

    public void setTextAlignment(BKTextAlignment textAlignment) {
        // Stored so getTextAlignment2 can return it; no layout is requested because the frames
        // don't depend on alignment.
        mTextAlignment = textAlignment;
        mCaptionLabel.setTextAlignment(textAlignment);
        mSubcaptionLabel.setTextAlignment(textAlignment);
    }

    public BKTextAlignment getTextAlignment2() {
        return mTextAlignment;
    }

    public void setTheme(String theme) {
        // The theme is stored first so that later color setters also map through it.
        mTheme = theme;
        applyTheme(theme);
    }

    public String getTheme() {
        return mTheme;
    }

    //
    // Measuring
    //

    public Size getSizeThatFits() {
        float w = this.getBounds().width;
        float h = getHeightThatFits();
        return new Size(w, h);
    }

    /**
     * Same formula as the static overload, applied to the labels' current text and fonts and this
     * view's width; returns 0 when both texts are empty.
     */
    public float getHeightThatFits() {
        float captionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());
        boolean needsGap = captionHeight > 0 && subcaptionHeight > 0;
        float wholeHeight = captionHeight + subcaptionHeight + DisplayUtils.DP2PX(needsGap ? 8 : 0);
        if (wholeHeight > 0)
            wholeHeight += DisplayUtils.DP2PX(8);
        return wholeHeight;
    }

    //
    // Theme
    //

    protected void applyTheme(String theme) {
        // Maps from the stored base colors, so switching from one theme to another never compounds
        // mappings.
        mCaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mCaptionColor));
        mSubcaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mSubcaptionColor));
    }

}
