/*
 * Shows a map with a place mark and an optional caption inside a book page object. setObject reads
 * the object's properties (coordinates, zoom level, place-mark title, caption text, fonts, colors,
 * inner-caption flag) and passes them to setters that store them or forward them to the caption
 * subview, most of which request a layout. layoutSubviews measures the caption if needed, splits
 * the bounds between map and caption, and pushes the stored location, zoom and place mark into the
 * map subview. getSizeWithHelper works out the same caption allowance from the properties alone,
 * so a size is known before any view exists.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMapView extends PapyrusObjectView {
    protected BKMapView mMapView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Location, zoom and place mark are only stored here and reach mMapView during layoutSubviews,
     * which is why their setters request a layout.
     */
    protected BKMapView.BKGeoLocation mLocation;
    protected int mZoomLevel;
    protected BKMapView.BKPlaceMark mPlaceMark;
    protected String mCaption;
    protected String mSubCaption;
    protected BKView.BKTextAlignment mCaptionAlignment;
    /**
     * Explicit caption height; 0 means the caption view's measured height is used instead.
     */
    protected float mCaptionHeight;
    /**
     * When true, the caption sits over the bottom of the map and the map keeps the full height.
     */
    protected boolean mInnerCaption;
    protected Font mCaptionFont;
    protected Font mSubcaptionFont;
    protected int mCaptionColor;
    protected int mSubcaptionColor;
    protected int mCaptionBackgroundColor;

    /**
     * Computes the view size from object properties. Caption space is added only when content-size
     * is non-zero and inner-caption is not set. Example: content 300x200 with a measured caption of 40
     * gives a height of 200 + DP2PX(8) + 40.
     */
    public static Size getSizeWithHelper(final PapyrusObjectHelper helper) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (!size.equals(new Size(0.0f, 0.0f))) {
            boolean isInnerCaption = helper.boolValueForProperty("inner-caption", false);
            if (!isInnerCaption) {
                float captionHeight = helper.resolveLengthForProperty("caption-height");
                // A zero caption-height property means the height is measured from the text and
                // fonts at the content width, using the same font defaults as setObject.
                if (captionHeight == 0.0f) {
                    String caption = helper.valueForProperty("caption");
                    String subcaption = helper.valueForProperty("subcaption");
                    PapyrusFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
                    PapyrusFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
                    captionHeight = PapyrusCaptionView.getHeightThatFitsInWidth(size.width, caption, subcaption,
                            captionFont, subcaptionFont);
                }
                // A caption that measures to zero adds neither its height nor the 8dp gap.
                if (captionHeight > 0.0f) {
                    size.height += DisplayUtils.DP2PX(8.0f);
                    size.height += captionHeight;
                }
            }
        }
        return size;
    }

    public PapyrusMapView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // create map view
        mMapView = new BKMapView(getContext(), new Rect(0.0f, 0.0f, 0.0f, 0.0f));
        mMapView.setAutoresizingMask(BKViewAutoresizingNone);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(true);
        addView(mMapView);

        // create caption view
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0.0f, 0.0f, 0.0f, 0.0f));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // A caption view that has never been framed has zero size, so it is first given the full
        // bounds as a width to wrap against and then shrunk to its content; this happens only when
        // no explicit height is set.
        if (mCaptionView.getBounds().size().equals(new Size(0.0f, 0.0f))
                && mCaptionHeight == 0.0f) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // An explicit height wins; otherwise the height left by sizeToFit is used.
        float captionHeight;
        if (mCaptionHeight == 0.0f)
            captionHeight = mCaptionView.getHeight();
        else
            captionHeight = mCaptionHeight;

        // Only a non-empty caption that is not inner takes space away from the map.
        boolean underCaption = false;
        if (captionHeight > 0.0f && !mInnerCaption)
            underCaption = true;

        float x, y;
        float w, h;

        // layout map view
        x = 0.0f;
        y = 0.0f;
        w = getBounds().width;
        h = getBounds().height;
        // Example: bounds 300x248, caption 40 and DP2PX(8) of 8 give a 300x200 map, with an 8 px
        // gap above the caption.
        if (underCaption) {
            h -= (captionHeight + DisplayUtils.DP2PX(8.0f));
        }
        if (!mMapView.getBounds().equals(new Size(w, h))) {
            mMapView.setFrame(new Rect(x, y, w, h));
        }

        // layout caption view
        x = 0.0f;
        // The caption is anchored to the bottom edge in both modes; with an inner caption it
        // overlaps the lower part of the full-height map. In the example above it starts at y =
        // 208.
        y = getBounds().height - captionHeight;
        w = getBounds().width;
        h = captionHeight;
        // The frame is reset only when the origin or size changes.
        if (!mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h))) {
            mCaptionView.setFrame(new Rect(x, y, w, h));
        }

        // display map location
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
        mMapView.showPlaceMark();
    }

    @Override
    public void setObject(PapyrusObject object, final PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Missing latitude or longitude fall back to fixed default coordinates, and a missing
        // zoom-level falls back to 17.
        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        // The place mark holds the same location object that is stored as the view's location.
        placeMark.location = location;

        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);

        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(floatValueForProperty("caption-height", 0.0f));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // This runs after setInnerCaption, so the caption-background-color property, or the stored
        // background color when it is absent, replaces the translucent white that an inner caption
        // sets.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
    }

    protected void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }

    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    protected void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    protected void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    /**
     * Caption text lives only in the caption view; changing it requests a layout so the frames are
     * recomputed.
     */
    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    /**
     * Alignment, fonts and colors go straight to the caption view and request no layout.
     */
    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public BKView.BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    /**
     * Returns the explicit height when positive; otherwise it frames and sizes a never-framed
     * caption view the same way layoutSubviews does and returns its fitted height.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0.0f)
            return mCaptionHeight;
        if (mCaptionView.getBounds().size().equals(new Size(0.0f, 0.0f))) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // Turning the flag on gives the caption a translucent white background over the map;
        // turning it off leaves the background as it is.
        if (mInnerCaption)
            mCaptionView.setBackgroundColor(Color.argb(0x9c, 0xff, 0xff, 0xff));
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public PapyrusFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    /**
     * The color is kept here as well as forwarded, so the getter answers from this field and
     * setObject uses it as the fallback.
     */
    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }
    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    @Override
    public void release() {
        // The base view is released first, then both subviews.
        super.release();
        mMapView.release();
        mCaptionView.release();
    }
}
