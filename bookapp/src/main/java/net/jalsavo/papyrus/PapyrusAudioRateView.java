/*
 * Shows a popup for choosing one of five playback speeds, from 0.8 to 2.0. Each rate button calls
 * setRate, which shows only the chosen rate's checkmark, and then reports the rate to the
 * delegate. A single tap outside the content view asks the delegate to close the popup. Buttons,
 * checkmarks and audioRates are linked only by index, 0 to 4, so all three must stay in the same
 * order.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRateView extends BKView implements GestureRecognizer.Delegate {

    /**
     * Implemented by the owner, which gets the chosen rate and must remove the popup itself when
     * asked to close.
     */
    public interface Delegate {
        public void audioRateViewDidRequestToClose(PapyrusAudioRateView rateView);
        public void audioRateViewDidSelectToRate(PapyrusAudioRateView rateView, float audioRate);
    }


    /**
     * Index order must match the order of mSelectMarks and the selectFirst to selectFifth
     * handlers.
     */
    static float[] audioRates = { 0.8f, 1.0f, 1.2f, 1.5f, 2.0f };

    public PapyrusAudioRateView(Context context) {
        super(context);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusAudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Picks the tablet or phone layout. The caller must then set a delegate before the user can
     * press a button.
     */
    public static PapyrusAudioRateView loadFromXml() {

        PapyrusAudioRateView rateView = null;

        if (BaseKit.isTablet()) {
            rateView = (PapyrusAudioRateView)BaseKit.loadFromXml("audiorateview_tablet");
        } else {
            rateView = (PapyrusAudioRateView)BaseKit.loadFromXml("audiorateview_phone");
        }

        return rateView;
    }

    /*********************************************************************************
     * methods to override (implement BKView)
     *********************************************************************************/

    @Override
    protected void onCreateView(AttributeSet attrs) {

        super.onCreateView(attrs);
    }

    // must match with 'header/tag' values defined in xml.
    @Override
    protected void onInflateView() {

        super.onInflateView();
        // Kept for the outside-tap test in didTapWithGestureRecognizer.
        mContentView = findViewWithTag("contentView");

        BKButton  rate08Button  = (BKButton) findViewWithTag("rate08Button");
        BKButton  rate10Button  = (BKButton) findViewWithTag("rate10Button");
        BKButton  rate12Button  = (BKButton) findViewWithTag("rate12Button");
        BKButton  rate15Button  = (BKButton) findViewWithTag("rate15Button");
        BKButton  rate20Button  = (BKButton) findViewWithTag("rate20Button");

        // Explicit indices 0 to 4 tie each checkmark to the audioRates entry at the same position.
        mSelectMarks.add(0, (BKImageView) findViewWithTag("rate08ImageView"));
        mSelectMarks.add(1, (BKImageView) findViewWithTag("rate10ImageView"));
        mSelectMarks.add(2, (BKImageView) findViewWithTag("rate12ImageView"));
        mSelectMarks.add(3, (BKImageView) findViewWithTag("rate15ImageView"));
        mSelectMarks.add(4, (BKImageView) findViewWithTag("rate20ImageView"));

        // Handlers are bound by method name, so renaming a select method means changing its string
        // here too.
        rate08Button.addTargetWithAction(this, "selectFirst");
        rate10Button.addTargetWithAction(this, "selectSecond");
        rate12Button.addTargetWithAction(this, "selectThird");
        rate15Button.addTargetWithAction(this, "selectFourth");
        rate20Button.addTargetWithAction(this, "selectFifth");

    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        final PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        for (BKImageView imageView : mSelectMarks) {
            // Every checkmark gets the same image, always from the "White" theme.
            Drawable bkImage = themeData.getImageNamed("bookview_mediabar_icon_selected.png", "White", "BookView");
            imageView.setImageDrawable(bkImage);
        }


        initTapRecognizer();
    }

    /**
     * One-tap recognizer over the whole view, used to close the popup when the user taps outside
     * the content.
     */
    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer;

        tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);

        addGestureRecognizer(tapRecognizer);
    }

    /*********************************************************************************
     * public methods
     *********************************************************************************/

    public void setRate(float audioRate) {

        BKImageView imageView = null;

        for (int i=0; i<audioRates.length; i++) {
            if (Math.abs(audioRates[i]-audioRate) < 0.001f) {
                imageView = mSelectMarks.get(i);
                break;
            }
        }

        for (BKImageView iv: mSelectMarks) {
            iv.setHidden(true);
        }

        imageView.setHidden(false);
    }

    /**
     * Marks the rate first and then tells the delegate. There is no null check here, so a delegate
     * must be set.
     */
    public void selectFirst(View sender) {
        float audioRate = audioRates[0];

        setRate(audioRate);

        mDelegate.audioRateViewDidSelectToRate(this, audioRate);
    }

    public void selectSecond(View sender) {
        float audioRate = audioRates[1];

        setRate(audioRate);

        mDelegate.audioRateViewDidSelectToRate(this, audioRate);
    }

    public void selectThird(View sender) {
        float audioRate = audioRates[2];

        setRate(audioRate);

        mDelegate.audioRateViewDidSelectToRate(this, audioRate);
    }

    public void selectFourth(View sender) {
        float audioRate = audioRates[3];

        setRate(audioRate);

        mDelegate.audioRateViewDidSelectToRate(this, audioRate);
    }

    public void selectFifth(View sender) {
        float audioRate = audioRates[4];

        setRate(audioRate);

        mDelegate.audioRateViewDidSelectToRate(this, audioRate);
    }

    public void closeButtonPressed(View sender) {
        // Like the select handlers, this calls the delegate without a null check.
        mDelegate.audioRateViewDidRequestToClose(this);
    }


    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {

        // The tap is measured in the content view's own coordinates and compared with its bounds.
        // Only taps landing outside the content ask to close; taps inside do nothing here.
        Point  touchPoint = gestureRecognizer.getLocationInView(mContentView);
        Rect   contentViewBound = BKView.getBounds(mContentView);

        if (! (contentViewBound.contains(touchPoint))) {
            if (mDelegate != null) {
                mDelegate.audioRateViewDidRequestToClose(this);
            }
        }
    }

    // implement GestureRecognizer.Delegate's methods

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {

        // Accepts every touch, so the tap recognizer sees taps anywhere in this view.
        return true;
    }

    /*********************************************************************************
     * private variables
     *********************************************************************************/

    private Delegate mDelegate;


    /**
     * Checkmark views, indexed to match audioRates. onInflateView fills it with five entries.
     */
    private ArrayList<BKImageView> mSelectMarks = new ArrayList<BKImageView>();

    private View mContentView;

}
