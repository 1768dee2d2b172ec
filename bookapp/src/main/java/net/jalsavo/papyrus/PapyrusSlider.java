/*
 * Presents a slider input control whose settings come from object properties, wrapping a BKSlider
 * that reports back through the SeekBar listener callbacks. Float values map to the slider's
 * integer progress at 1000 steps per unit, counted up from the minimum. Drag start, drag end and
 * every progress change run the action and script named in properties, and drag start and end also
 * notify registered observers. The mSliding flag is shared by the touch callbacks and the value
 * setters: while it is set, programmatic min, max and position changes are dropped.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSlider extends PapyrusInputControl implements SeekBar.OnSeekBarChangeListener {

    protected BKSlider mSlider;

    protected ArrayList<Observer> mObservers;

    private float mMinValue;
    private float mMaxValue;
    private boolean mSliding;
    private float mStep;
    private BKGeometry.BKOrientation mOrientation;
    private int mTrackColor;
    private int mScrollColor;
    private int mScrollThumbColor;
    private PapyrusImage mTrackImage;
    private PapyrusImage mScrollImage;
    private PapyrusImage mScrollThumbImage;

    /**
     * Falls back to the track image's size when content-size resolves to zero by zero; an empty
     * track-image name leaves the zero size in place.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect inheritedRect) {
        Size contentSize = helper.resolveSizeForProperty("content-size");

        if (contentSize.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("track-image");
            if (imageName.length() > 0)
                contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
        }

        return contentSize;
    }

    /**
     * Observers hear of drag start and end only after the property-driven action and script for
     * that event have run.
     */
    public interface Observer {

        void sliderDidTouchedDown(PapyrusSlider slider);
        void sliderDidTouchedUp(PapyrusSlider slider);
    }

    public PapyrusSlider(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mObservers = new ArrayList<Observer>();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mSlider = new BKSlider(getContext(), getBounds());
        mSlider.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSlider.setBackgroundColor(Color.TRANSPARENT);
        // Routes progress and tracking events from the inner slider to the three listener methods
        // at the end of this class.
        mSlider.setOnSeekBarChangeListener(this);
        addView(mSlider);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Min and max are applied before position because setPosition converts using mMinValue.
        // Until setMaxValue runs, setMinValue computes the range against the initial max of zero.
        // With the defaults 0 and 1 the slider's maximum ends up as 1000.
        setMinValue(floatValueForProperty("min-value", 0.0f));
        setMaxValue(floatValueForProperty("max-value", 1.0f));
        setPosition(floatValueForProperty("position", 0.0f));
        setStep(floatValueForProperty("step", 0.1f));
        setOrientation(orientationForProperty("orientation", BKGeometry.BKOrientation.Horizontal));
        // Colours are applied before images, so a track, scroll or thumb image set here replaces
        // the matching colour drawable.
        setTrackColor(colorForProperty("track-color", Color.TRANSPARENT));
        setScrollColor(colorForProperty("scroll-color", Color.TRANSPARENT));
        setScrollThumbColor(colorForProperty("scroll-thumb-color", Color.TRANSPARENT));
        setTrackImage(imageForProperty("track-image", false));
        setScrollImage(imageForProperty("scroll-image", false));
        setScrollThumbImage(imageForProperty("scroll-thumb-image", false));
    }

    public void addObserver(Observer observer) {
        // A duplicate observer is ignored, so each one is notified at most once per event.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    public void setMinValue(float minValue) {
        // While a drag is in progress, or just after one, the call is dropped, not deferred.
        if (!mSliding) {
            mMinValue = minValue;
            // The range is stored as thousandths, truncated by the cast. With min 2 and max 5, the
            // maximum is 3000.
            mSlider.setMax((int)((mMaxValue - mMinValue) * 1000.0f));
        }
    }

    public float getMinValue() {
        return mMinValue;
    }

    public void setMaxValue(float maxValue) {
        if (!mSliding) {
            mMaxValue = maxValue;
            mSlider.setMax((int)((mMaxValue - mMinValue) * 1000.0f));
        }
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setPosition(float position) {
        if (!mSliding) {
            // With min 2, a position of 2.5 becomes progress 500.
            mSlider.setProgress((int)((position - mMinValue) * 1000.0f));
        }
    }

    public float getPosition() {
        // Inverts setPosition: with min 2, progress 500 gives 0.5 + 2 = 2.5.
        return mSlider.getProgress() / 1000.0f + mMinValue;
    }

    public void setStep(float step) {
        mStep = step;
    }

    public float getStep() {
        return mStep;
    }

    public void setOrientation(BKGeometry.BKOrientation orientation) {
        mOrientation = orientation;
    }

    public BKGeometry.BKOrientation getOrientation() {
        return mOrientation;
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;
        // Transparent, the default used by setObject, leaves whatever track drawable is already
        // set.
        if (mTrackColor != Color.TRANSPARENT) {
            mSlider.setMaximumTrackImageDrawable(new ColorDrawable(mTrackColor), 0);
        }
    }

    public void setTrackImage(PapyrusImage trackImage) {
        // The old image is released before the new one is retained. A null image empties the field
        // but leaves the previous drawable on the slider.
        releaseImage(mTrackImage);
        mTrackImage = retainImage(trackImage);
        if (mTrackImage != null)
            mSlider.setMaximumTrackImageDrawable(mTrackImage.getDrawable(), 0);
    }

    public void setScrollColor(int scrollColor) {
        mScrollColor = scrollColor;
        if (mScrollColor != Color.TRANSPARENT) {
            mSlider.setMinimumTrackImageDrawable(new ColorDrawable(mScrollColor), 0);
        }
    }

    public void setScrollImage(PapyrusImage scrollImage) {
        releaseImage(mScrollImage);
        mScrollImage = retainImage(scrollImage);
        if (mScrollImage != null)
            mSlider.setMinimumTrackImageDrawable(mScrollImage.getDrawable(), 0);
    }

    public void setScrollThumbColor(int scrollThumbColor) {
        mScrollThumbColor = scrollThumbColor;
        if (mScrollThumbColor != Color.TRANSPARENT) {
            mSlider.setThumbImageDrawable(new ColorDrawable(mScrollThumbColor), 0);
        }
    }

    public void setScrollThumbImage(PapyrusImage scrollThumbImage) {
        releaseImage(mScrollThumbImage);
        mScrollThumbImage = retainImage(scrollThumbImage);
        if (mScrollThumbImage != null) {
            // Half the thumb's intrinsic width is used as left and right padding. A 40-pixel thumb
            // gives 20 pixels on each side.
            int padding = mScrollThumbImage.getDrawable().getIntrinsicWidth() / 2;
            mSlider.setThumbImageDrawable(mScrollThumbImage.getDrawable(), 0);
            mSlider.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    public String getValue() {
        // Uses the same conversion as getPosition and returns the result as text.
        return String.valueOf(mSlider.getProgress() / 1000.0f + mMinValue);
    }

    public void performActionWhenTouchedDown() {
        // Nothing fires unless the action name property is present. Its params come from the
        // matching params property.
        String name = valueForProperty("action-when-touched-down", null);
        if (name != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-touched-down");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, name, actionParams);
        }
    }

    public void performScriptWhenTouchedDown() {
        // The form property is read only when a script source exists.
        String source = valueForProperty("script-when-touched-down", null);
        if (source != null) {
            String form = valueForProperty("form-when-touched-down", null);
            getDelegate().objectViewDidRequestToPerformScript(this, source, form);
        }
    }

    public void performActionWhenTouchedUp() {
        String name = valueForProperty("action-when-touched-up", null);
        if (name != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-touched-up");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, name, actionParams);
        }
    }

    public void performScriptWhenTouchedUp() {
        String source = valueForProperty("script-when-touched-up", null);
        if (source != null) {
            String form = valueForProperty("form-when-touched-up", null);
            getDelegate().objectViewDidRequestToPerformScript(this, source, form);
        }
    }

    public void performActionWhenChanged() {
        String name = valueForProperty("action-when-changed", null);
        if (name != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-changed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, name, actionParams);
        }
    }

    public void performScriptWhenChanged() {
        String source = valueForProperty("script-when-changed", null);
        if (source != null) {
            String form = valueForProperty("form-when-changed", null);
            getDelegate().objectViewDidRequestToPerformScript(this, source, form);
        }
    }

    // SeekBar.OnSeekBarChangeListener methods

    @Override
    public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
        // Runs on every progress change, because fromUser is not checked.
        performActionWhenChanged();
        performScriptWhenChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar slider) {
        performActionWhenTouchedDown();
        performScriptWhenTouchedDown();

        // Iterates over a copy, so an observer can add or remove observers during notification
        // without disturbing the loop.
        for (Observer it: new ArrayList<Observer>(mObservers)) {
            it.sliderDidTouchedDown(this);
        }

        // The flag is raised only after the actions, scripts and observers have run, so they can
        // still set values.
        mSliding = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar slider) {
        performActionWhenTouchedUp();
        performScriptWhenTouchedUp();
        // The inherited invokeAction runs after the touch-up action and script and before
        // observers are told.
        invokeAction();

        for (Observer it: new ArrayList<Observer>(mObservers)) {
            it.sliderDidTouchedUp(this);
        }

        // Clearing the flag after a delay of 100 keeps setters blocked briefly after release.
        BaseKit.performBlockAfterDelay(100, new Runnable() {
            @Override
            public void run() {
                mSliding = false;
            }
        });
    }

    @Override
    public void release() {
        super.release();

        // Releases the three retained images, in addition to whatever the superclass releases.
        releaseImage(mTrackImage);
        releaseImage(mScrollImage);
        releaseImage(mScrollThumbImage);
    }
}
