/*
 * A small balloon that shows either plain text or an SBML section near a rectangle supplied from
 * outside. Its styling comes from the data source, which is queried by property name and style, so
 * the data source must be set before setStyle or showBalloon. showBalloon builds the content,
 * which also sizes the balloon. It then places the balloon against mRectFromActionDispatcher
 * within the parent's width, fades it in over 300 ms and hides it 3 seconds later.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBalloonView extends BKView {

    /**
     * Returns the style's value for a property name such as font-size or text-color;
     * getBalloonLabel treats a null or empty result as unset.
     */
    public interface DataSource {
        String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String name, String style);
    }

    // configuration
    private DataSource mDataSource;
    private String mMedia;
    private String mSection;
    private String mText;
    private PapyrusBook mBook;
    private PapyrusPage mPage;

    // attributes
    private float mMaxWidth;
    private Font mTextFont;
    private float mFontScale;
    private String mStyle;

    // result
    private Rect mRectFromActionDispatcher;

    // layout
    protected float mWidth;
    protected float mSpacing;

    public PapyrusBalloonView(Context context) {
        super(context);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // The default width is 200 dp on tablets and 160 dp on phones, converted to pixels, and a
        // positive max width replaces it when the label is built. The spacing of 5 serves as both
        // the inner padding and the gap to the anchor.
        mWidth = BaseKit.isTablet() ? DisplayUtils.DP2PX(200f) : DisplayUtils.DP2PX(160f);
        mSpacing = 5f;
        mFontScale = 1f;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The balloon starts fully transparent; showBalloon fades it in.
        setAlpha(0f);
    }

    // getter / setter

    public void setDataSource(DataSource dataSource) { mDataSource = dataSource; }

    public DataSource getDataSource() { return mDataSource; }

    public void setMedia(String media) { mMedia = media; }

    public String getMedia() { return mMedia; }

    public void setSection(String section) { mSection = section; }

    public String getSection() { return mSection; }

    public void setText(String text) { mText = text; }

    public String getText() { return mText; }

    public void setMaxWidth(float maxWidth) { mMaxWidth = maxWidth; }

    public float getMaxWidth() { return mMaxWidth; }

    public void setFontScale(float fontScale) { mFontScale = fontScale; }

    public float getFontScale() { return mFontScale; }

    public void setTextFont(Font textFont) { mTextFont = textFont; }

    public Font getTextFont() { return mTextFont; }

    public void setBook(PapyrusBook book) { mBook = book; }

    public PapyrusBook getBook() { return mBook; }

    public void setPage(PapyrusPage page) { mPage = page; }

    public PapyrusPage getPage() { return mPage; }

    public void setRectFromActionDispatcher(Rect rect) { mRectFromActionDispatcher = rect; }

    public Rect getRectFromActionDispatcher() { return mRectFromActionDispatcher; }

    public void setStyle(String style) {
        mStyle = style;
        if (mStyle != null) {
            // Font size is 14 × font scale × the style's font-size, then divided by 15 for the
            // FontSpec: with scale 1 and font-size 1.5 this gives 21, passed as 1.4. A
            // non-positive max-width keeps the previous max width, and a null style clears both
            // the font and the max width.
            String fontFamily = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-family", mStyle);
            String fontSize = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-size", mStyle);
            float floatSize = 14f * mFontScale * BKString.getFloatValue(fontSize);
            FontSpec fontSpec = new FontSpec(fontFamily, floatSize/15f, Font.WEIGHT_NORMAL, 0, false);
            setTextFont(PapyrusFontFactory.getInstance().createFont(fontSpec));
            String maxWidth = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "max-width", mStyle);
            if (BKString.getFloatValue(maxWidth) > 0) {
                setMaxWidth(BKString.getFloatValue(maxWidth));
            }
        } else {
            setTextFont(null);
            setMaxWidth(0);
        }
    }

    // applying view

    protected void applyView() {
        // mMedia must be non-null here; a value other than text or sbml adds no content and leaves
        // the frame unchanged.
        if (mMedia.equals("text")) {
            addView(getBalloonLabel());
        } else if (mMedia.equals("sbml")) {
            addView(getBalloonSbmlView());
        }
    }

    protected BKLabel getBalloonLabel() {
        BKLabel textLabel = new BKLabel(getContext());
        textLabel.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        textLabel.setAutoresizingMask(BKViewAutoresizingNone);
        textLabel.setNumberOfLines(0);

        // The background color goes on the balloon itself, while the text color, alignment and
        // font go on the label; each is applied only when the data source returns a non-empty
        // value.
        String backgroundColor = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "background-color", mStyle);
        String textColor = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-color", mStyle);
        String textAlign = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-align", mStyle);
        String packValue = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "pack", mStyle);

        boolean pack = false;

        if (backgroundColor != null && backgroundColor.length() > 0) {
            setBackgroundColor(ColorUtils.getColorFromString(backgroundColor));
        }
        if (textColor != null && textColor.length() > 0) {
            textLabel.setTextColor(ColorUtils.getColorFromString(textColor));
        }
        if (textAlign != null && textAlign.length() > 0) {
            textLabel.setTextAlignment(PapyrusObject.textAlignmentForValue(textAlign));
        }
        if (packValue != null && packValue.length() > 0) {
            pack = PapyrusObject.boolForValue(packValue);
        }
        if (mTextFont != null) {
            textLabel.setFont((PapyrusFont) mTextFont);
        }
        // Empty text returns a bare label and leaves the balloon frame as it was. Otherwise the
        // text wraps to the inner width: with mWidth 160 and spacing 5, w is 150, the label sits
        // at (5, 5) with its measured size, and the balloon becomes 160 wide and the text height
        // plus 10 tall. A positive mMaxWidth overwrites mWidth for this build and later ones.
        if (mText.length() > 0) {
            float w;
            float h;
            float x;
            float y;
            if (mMaxWidth > 0) {
                mWidth = mMaxWidth;
            }
            x = mSpacing;
            y = mSpacing;
            w = mWidth - mSpacing * 2f;
            h = Float.MAX_VALUE;

            Size size = StringUtils.getBoundingSize(mText, new Size(w, h), textLabel.getFont().getPaint(), textLabel.getLineSpacing(), textLabel.getLineBreakMode(), 0);
            // Pack measures the text as one line, with its height capped to one "A" line. If that
            // is narrower than the inner width w, the balloon shrinks to it plus padding on both sides.
            if (pack) {
                Size tempSize = StringUtils.getBoundingSize("A", new Size(Float.MAX_VALUE, Float.MAX_VALUE), textLabel.getFont().getPaint(), textLabel.getLineSpacing(), textLabel.getLineBreakMode(), 0);
                Size packSize = StringUtils.getBoundingSize(mText, new Size(Float.MAX_VALUE, tempSize.height), textLabel.getFont().getPaint(), textLabel.getLineSpacing(), textLabel.getLineBreakMode(), 0);
                // For example, a one-line width of 80 against w 150 makes the balloon 90 wide; the
                // label frame still uses the wrapped measurement.
                if (packSize.width < w) {
                    mWidth = packSize.width + mSpacing * 2f;
                }
            }
            textLabel.setText(mText);
            textLabel.setFrame(new Rect(x, y, size.width, size.height));
            setFrame(new Rect(new Size(mWidth, size.height + mSpacing * 2f)));
        }
        return textLabel;
    }

    protected PapyrusSbmlView getBalloonSbmlView() {
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext());
        sbmlView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        sbmlView.setAutoresizingMask(BKViewAutoresizingNone);

        // The content is sized only for a non-empty section id. The view is laid out at the
        // balloon width with zero height, then loaded from the book and from the page when each is
        // set, then sized to fit, and its bounds become the balloon's frame.
        if (mSection != null && mSection.length() > 0) {
            sbmlView.setFrame(new Rect(0f, 0f, mWidth, 0f));
            if (mBook != null) {
                sbmlView.loadSectionForIdentifier(mSection, mBook);
            }
            if (mPage != null) {
                sbmlView.loadSectionForIdentifier(mSection, mPage);
            }
            sbmlView.sizeToFit();
            setFrame(sbmlView.getBounds());
        }
        return sbmlView;
    }


    /**
     * Needs a parent and an anchor rect in the parent's coordinates. The balloon is centered above
     * the rect, with spacing as the gap. If its top would be at or above 0 it goes below the rect.
     * Its left edge is clamped to spacing, and then its right edge to the parent width. Example: a
     * parent 400 wide, rect (350, 200, 20, 20) and a 160x50 balloon give x 280 and y 155, and x
     * then becomes 235 so the balloon fits.
     */
    protected void updateLocation() {
        float viewWidth = BKView.getFrame((View)getParent()).width;
        Rect rect = mRectFromActionDispatcher;

        float centerX = rect.x + (rect.width / 2f);
        float centerY = rect.y + (rect.height / 2f);
        float x = centerX - getFrame().width / 2f;
        float y = centerY - getFrame().height - mSpacing;
        float w = getFrame().width;
        float h = getFrame().height;

        if (y <= 0) {
            y = rect.y + rect.height + mSpacing;
        }
        if (x <= 0) {
            x = mSpacing;
        }
        if ((x + w + mSpacing) > viewWidth) {
            x = viewWidth - w - mSpacing;
        }

        setFrame(new Rect(x, y, w, h));
    }

    /**
     * applyView must run before updateLocation because it sets the frame that positioning reads.
     * Each call adds a new content subview.
     */
    public void showBalloon() {
        applyView();
        updateLocation();

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                setAlpha(1f);
            }
        });

        BaseKit.performBlockAfterDelay(3000L, new Runnable() {
            @Override
            public void run() {
                hideBalloon();
            }
        });
    }

    public void hideBalloon() {
        // Alpha drops to 0 in one step after 300 ms, without the fade used to show the balloon.
        BaseKit.performBlockAfterDelay(300L, new Runnable() {
            @Override
            public void run() {
                setAlpha(0f);
            }
        });
    }
}
