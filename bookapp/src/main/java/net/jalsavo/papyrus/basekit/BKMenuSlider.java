/*
 * A composite control built from a BKSlider and a min and a max BKButton that are all supplied
 * through setters, not created here. Range, value, thumb and icon setters pass straight through to
 * those parts, so the parts must be set first. Events from the slider and presses from the two
 * buttons go to one optional Delegate, always reporting this control rather than the inner slider.
 * Track images are held until both exist and layout has run, and only then are they pushed to the
 * slider.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMenuSlider extends BKView implements BKSlider.Delegate {
    /**
     * Each callback passes this menu slider as the source; touch down and touch up are relayed
     * from the inner slider unchanged.
     */
    public interface Delegate {
        public void menuSliderDidChangeValue(BKMenuSlider slider, float value);
        public void menuSliderDidPressMinButton(BKMenuSlider slider, View sender);
        public void menuSliderDidPressMaxButton(BKMenuSlider slider, View sender);
        public void menuSliderTouchDown(BKMenuSlider slider);
        public void menuSliderTouchUp(BKMenuSlider slider);
    }

    /**
     * Optional; every relay method checks it for null and drops the event when it is unset.
     */
    private Delegate mDelegate;
    private BKSlider mSlider;
    private BKButton mMinButton, mMaxButton;

    /**
     * Neither track image is applied alone; the slider only receives them as a pair once both are
     * non-null.
     */
    private Drawable mMinimumTrackImage, mMaximumTrackImage;
    private Drawable mThumbImage;

    /**
     * These cached copies of the range are what the getters return, defaulting to 0 to 1, and they
     * are never read back from the slider.
     */
    private float mMinimumValue = 0.0f, mMaximumValue = 1.0f;

    public BKMenuSlider(Context context) {
        super(context);
    }

    public BKMenuSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMenuSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMenuSlider(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Set by the first layoutSubviews pass and never cleared; until then, the track image setters
     * only store their image.
     */
    private boolean mLayoutDone;

    @Override protected void layoutSubviews() {
        super.layoutSubviews();

        // Applies track images that were set before layout. The maximum image is passed first and
        // the minimum second, the order every call in this class uses.
        if (mMinimumTrackImage!=null && mMaximumTrackImage!=null) {
            mSlider.setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }

        mLayoutDone = true;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public void setSlider(BKSlider slider) {
        this.mSlider = slider;
    }

    public BKSlider getSlider() {
        return mSlider;
    }

    public void setMinButton(BKButton minButton) {
        this.mMinButton = minButton;
    }

    public BKButton getMinButton() {
        return mMinButton;
    }

    public void setMaxButton(BKButton maxButton) {
        this.mMaxButton = maxButton;
    }

    public BKButton getMaxButton() {
        return mMaxButton;
    }

    public void setMinimumTrackImage(Drawable trackImage) {
        mMinimumTrackImage = trackImage;
        // After layout, the pair is pushed as soon as the other image is present; before layout,
        // layoutSubviews applies it instead.
        if (mMaximumTrackImage !=null && mLayoutDone) {
            mSlider.setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
     }

    public Drawable getMinimumTrackImage() {
        return mMinimumTrackImage;
    }

    public void setMaximumTrackImage(Drawable trackImage) {
        mMaximumTrackImage = trackImage;
        if (mMinimumTrackImage !=null && mLayoutDone) {
            mSlider.setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
       }
    }

    public Drawable getMaximumTrackImage() {
        return mMaximumTrackImage;
    }

    /**
     * The icon goes into slot 0 of the min button, and getMinIcon reads that same slot, so the
     * getter reflects the button rather than a cached copy.
     */
    public void setMinIcon(Drawable icon) {
        mMinButton.setImageDrawable(icon, 0);
    }

    public Drawable getMinIcon() {
        return mMinButton.getImageDrawable(0);
    }

    public void setMaxIcon(Drawable icon) {
        mMaxButton.setImageDrawable(icon, 0);
    }

    public Drawable getMaxIcon() {
        return mMaxButton.getImageDrawable(0);
    }

    public void setThumbImage(Drawable thumbImage) {
        // Unlike the track images, the thumb is pushed to the slider at once, so the slider must
        // already be set.
        mThumbImage = thumbImage;
        mSlider.setThumbImageDrawable(mThumbImage, 0);
    }

    public Drawable getThumbImage() {
        return mThumbImage;
    }

    public void setMinimumValue(float minimumValue) {
        mMinimumValue = minimumValue;
        mSlider.setMinimumValue(mMinimumValue);
    }

    public float getMinimumValue() {
        return mMinimumValue;
    }

    public void setMaximumValue(float maximumValue) {
        mMaximumValue = maximumValue;
        mSlider.setMaximumValue(mMaximumValue);
    }

    public float getMaximumValue() {
        return mMaximumValue;
    }

    public void setValue(float value) {
        // The value is not cached, so getValue returns whatever the slider holds after this call.
        mSlider.setValue(value);
    }

    public float getValue() {
        return mSlider.getValue();
    }

    // 미니/맥스 버튼 클릭 이벤트 핸들러
    public void minButtonPressed(View sender) {
        if (mDelegate !=null) {
            mDelegate.menuSliderDidPressMinButton(this, sender);
        }
    }

    public void maxButtonPressed(View sender) {
        if (mDelegate !=null) {
            mDelegate.menuSliderDidPressMaxButton(this, sender);
        }
    }

    // Slider.Delegate
    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        // The slider argument is not checked, so a change from any slider that has this as its
        // delegate is forwarded as this control's change.
        if (mDelegate !=null) {
            mDelegate.menuSliderDidChangeValue(this, value);
        }
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
        if (mDelegate !=null) {
            mDelegate.menuSliderTouchDown(this);
        }
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        if (mDelegate !=null) {
            mDelegate.menuSliderTouchUp(this);
        }
    }
}
