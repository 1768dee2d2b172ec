/*
 * Shows a value between a minimum and a maximum as a filled bar, using a BKProgressView subview
 * that resizes with this view. setObject reads the range, position, inversion flag, colors and
 * images from the object's properties. A later setProperties call updates only min-value,
 * max-value and position. Each setter for the range, the position or the inversion flag calls
 * updateStatus, which turns the position into a 0..1 fraction for the subview. Track and progress
 * images are retained here and released when they are replaced or when the view is released.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKProgressView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusProgressView extends PapyrusObjectView {
    protected BKProgressView mProgressView;

    private float mMinValue, mMaxValue;
    private float mPosition;
    private boolean mInvertsValue;
    private int mTrackColor;
    private int mProgressColor;
    private PapyrusImage mTrackImage;
    private PapyrusImage mProgressImage;

    /**
     * Uses content-size when it is set. When it resolves to 0 by 0 and a track-image is named, the
     * size of that image is used instead; otherwise 0 by 0 is returned.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");

        if (size.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("track-image");
            if (imageName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
            }
        }

        return size;
    }

    public PapyrusProgressView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initSubviews() {
        super.initSubviews();

        // Initialize progress view

        mProgressView = new BKProgressView(getContext(), getBounds());
        // Flexible width and height
        mProgressView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        // Color 0 has zero alpha, so the subview's own background adds nothing behind its track
        // and progress drawables.
        mProgressView.setBackgroundColor(0);
        addView(mProgressView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setMinValue(floatValueForProperty("min-value", 0));
        setMaxValue(floatValueForProperty("max-value", 1));
        setPosition(floatValueForProperty("position", 0));
        setInvertsValue(boolValueForProperty("inverts-value", false));
        // Colors are applied before images, so a track-image or progress-image that loads replaces
        // the color drawable set just above. A color of 0 leaves the drawable as it was.
        setTrackColor(colorForProperty("track-color", 0));
        setProgressColor(colorForProperty("progress-color", 0));
        setTrackImage(imageForProperty("track-image", false));
        setProgressImage(imageForProperty("progress-image", false));
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Inversion mirrors the position inside the range: with min 0, max 10 and position 3, the
        // value becomes 10 + 0 - 3 = 7. The result is then clamped to [min, max].
        float value = Math.max((mInvertsValue ? mMaxValue + mMinValue - mPosition : mPosition), mMinValue);

        value = Math.min(value, mMaxValue);

        // When max is not above min, the division is skipped and the bar keeps its last fraction.
        // Example: min 0, max 10 and value 7 give 0.7, while position 3 without inversion gives
        // 0.3.
        if (mMaxValue > mMinValue) {
            float progressValue = (value - mMinValue) / (mMaxValue - mMinValue);

            mProgressView.setProgressValue(progressValue);
        }
    }

    public void setMinValue(float minValue) {
        mMinValue = minValue;
        updateStatus();
    }

    public float getMinValue() {
        return mMinValue;
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        updateStatus();
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setPosition(float position) {
        mPosition = position;
        updateStatus();
    }

    public float getPosition() {
        return mPosition;
    }

    public void setInvertsValue(boolean invertsValue) {
        mInvertsValue = invertsValue;
        updateStatus();
    }

    public boolean invertsValue() {
        return mInvertsValue;
    }

    public void setTrackImage(PapyrusImage trackImage) {
        // The old image is released before the new one is retained. A null image clears the field
        // but leaves the subview's current drawable in place.
        releaseImage(mTrackImage);

        mTrackImage = retainImage(trackImage);

        if (mTrackImage != null) {
            mProgressView.setTrackImageDrawable(mTrackImage.getDrawable());
        }
    }

    public PapyrusImage getTrackImage() {
        return mTrackImage;
    }

    public void setProgressImage(PapyrusImage progressImage) {
        releaseImage(mProgressImage);

        mProgressImage = retainImage(progressImage);

        if (mProgressImage != null) {
            mProgressView.setProgressImageDrawable(mProgressImage.getDrawable());
        }
    }

    public PapyrusImage getProgressImage() {
        return mProgressImage;
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;

        // Zero counts as no color, so passing 0 does not clear an existing track drawable; the
        // same holds for the progress color below.
        if (mTrackColor != 0) {
            mProgressView.setTrackImageDrawable(new ColorDrawable(mTrackColor));
        }
    }

    public int getTrackColor() {
        return mTrackColor;
    }

    public void setProgressColor(int progressColor) {
        mProgressColor = progressColor;

        if (mProgressColor != 0) {
            mProgressView.setProgressImageDrawable(new ColorDrawable(mProgressColor));
        }
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    @Override
    public String getValue() {
        // %f gives six decimal places in the default locale, so a position of 0.5 yields 0.500000,
        // and the decimal separator follows the locale.
        return String.format("%f", mPosition);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only these three keys are handled here. Each match goes through its setter, so
        // updateStatus runs once per key, and values are parsed as floats by BKString.
        for (String property : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, property);

            if (property.equals("min-value")) {
                setMinValue(BKString.getFloatValue(value));
            } else if (property.equals("max-value")) {
                setMaxValue(BKString.getFloatValue(value));
            } else if (property.equals("position")) {
                setPosition(BKString.getFloatValue(value));
            }
        }
    }

    @Override
    public String valueForProperty(String property) {
        // The three range properties are answered from the fields only while max is positive;
        // otherwise the lookup falls through to the superclass.
        if (mMaxValue > 0) {
            if (property.equals("min-value")) {
                return String.valueOf(mMinValue);
            } else if (property.equals("max-value")) {
                return String.valueOf(mMaxValue);
            } else if (property.equals("position")) {
                return String.valueOf(mPosition);
            }
        }

        return super.valueForProperty(property);
    }

    @Override
    public void release() {
        // Balances the retains made in setTrackImage and setProgressImage.
        super.release();

        releaseImage(mTrackImage);
        releaseImage(mProgressImage);
    }
}
