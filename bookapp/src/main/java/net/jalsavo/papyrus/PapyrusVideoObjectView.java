/*
 * Displays a video object from a book page: the video area, a caption strip, and optional preview,
 * alternate-control and fullscreen-control sections loaded by the delegate. setObject reads the
 * object's properties into fields and the caption view, and layoutSubviews divides the bounds
 * between the video view and the caption. On activation the view collects the buttons, labels,
 * sliders and progress views that serve as its controls and starts a timer that refreshes them
 * from the playback state; deactivation clears those lists and stops the timer. Named actions such
 * as play, seek or fullscreen go to playback hooks, which at this level are empty and report a
 * stopped, zero-length video. Lifecycle events (preview, ready, playing, paused, finished,
 * stopped, swipe) can fire configured actions and scripts through the delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Base video object view whose playback and fullscreen methods keep fixed stopped defaults. It is
 * the delegate of its control sections, which report swipes, and an observer of time sliders,
 * which report touches.
 */
public class PapyrusVideoObjectView extends PapyrusSbmlObjectView implements PapyrusVideoControlView.Delegate, PapyrusSlider.Observer {
    private boolean mAutoplay;
    private boolean mRepeats;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private PapyrusImage mPreviewImage;
    private long mMinimumPreviewTime;
    private long mMinimumControlTime;
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * Zero means no fixed height was given, so layout and getCaptionHeight measure the caption
     * view itself.
     */
    private float mCaptionHeight;

    protected PapyrusSbmlScrollView mPreviewView;
    protected PapyrusVideoControlView mAlternateControl;
    protected PapyrusVideoControlView mFullscreenControl;
    protected PapyrusCaptionView mCaptionView;
    /**
     * The six control lists are filled by configureControlsForObjectViews, read on each timer tick
     * by updateControls, and emptied by resetControls.
     */
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;

    protected boolean mPlayingStarted;
    /**
     * Captured in didSuspend and read in didResume.
     */
    protected boolean mShouldPlayWhenResume;
    /**
     * Null when no timer is running; the handler checks it, so a tick delivered after
     * stopUpdateTimer does nothing.
     */
    protected Timer mUpdateTimer;

    /**
     * Works out the object's size before any view exists. The caption adds height only when it
     * sits below the video, not when it is drawn over it. For example, content-size 320x180 with a
     * measured caption of 40 gives a height of 180 + DP2PX(8) + 40.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect containerBounds) {
        Size size = helper.resolveSizeForProperty("content-size");

        if (!helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // A zero caption-height means unset, so the height is derived from the content width.
            if (captionHeight == 0) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);
            }
            // A caption of zero height adds no gap, so the 8dp spacing is added only together with
            // a real caption.
            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8);
                size.height += captionHeight;
            }
        }

        return size;
    }

    public PapyrusVideoObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    // Private Attributes

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mPlayButtons = new ArrayList<PapyrusButton>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();

        // The caption defaults to opaque black and the subcaption to opaque gray. The background
        // is fully transparent, which makes it the int 0 that setInnerCaption and setObject test
        // before they apply the translucent white backdrop.
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0xb3, 0xb3, 0xb3);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The caption view is added after whatever loadVideoView adds, so in Android's child
        // drawing order it draws on top of it.
        loadVideoView();

        // The zero-size frame is the signal layoutSubviews uses to measure the caption on the
        // first pass.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setBackgroundColor(0);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // At this level getVideoView returns null, and the code below reads its bounds. A subclass
        // that lays out must therefore supply a real view.
        BKView videoView = getVideoView();

        // First pass only: while the caption is still 0x0 and no height was fixed, it gets the
        // full bounds and sizeToFit sets its natural height, which the next line reads.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float caption_height = (mCaptionHeight == 0) ? mCaptionView.getHeight() : mCaptionHeight;
        // An inner caption overlays the video, so the video keeps the full height.
        boolean hasCaption = (caption_height > 0 && !mInnerCaption);

        float x = 0;
        float y = 0;
        float w = getBounds().width;
        // Example: bounds 320x260, caption 40, and DP2PX(8) = 16 at density 2 give a video height
        // of 260 - 56 = 204.
        float h = getBounds().height - (hasCaption ? DisplayUtils.DP2PX(8) + caption_height : 0);

        if (!videoView.getBounds().equals(new Size(w, h))) {
            videoView.setFrame(new Rect(x, y, w, h));
        }

        x = 0;
        // The caption always sits at the bottom edge; with an inner caption this is over the
        // bottom of the video.
        y = getBounds().height - caption_height;
        w = getBounds().width;
        h = caption_height;

        // The frame is set only when origin or size actually changed, which avoids redundant
        // setFrame calls on every layout pass.
        if (!mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h))) {
            mCaptionView.setFrame(new Rect(x, y, w, h));
        }
    }

    protected void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(tapRecognizer);
    }

    // Object Settings

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setAutoplay(boolValueForProperty("autoplay", false));
        setRepeats(boolValueForProperty("repeats", false));
        setPlaysInline(boolValueForProperty("plays-inline", true));
        setControlHidden(boolValueForProperty("control-hidden", false));
        setInfoHidden(boolValueForProperty("info-hidden", false));
        // Lazily loaded objects get no preview image at this point.
        setPreviewImage(object.isLazyLoading() ? null : imageForProperty("preview-image", isImageDownloadable()));
        setMinimumPreviewTime(timeIntervalForProperty("minimum-preview-time"));
        setMinimumControlTime(timeIntervalForProperty("minimum-control-time"));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        // When caption-align is absent, the alignment stays as the caption view's current one,
        // which initSubviews set to Left.
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // Must run before the caption-background-color line, which reads mInnerCaption to choose
        // its default.
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // An explicit caption-background-color wins. Without one, an inner caption over a
        // still-transparent background gets translucent white, and any other caption keeps the
        // current value.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption && mCaptionBackgroundColor == 0 ? Color.argb(0x9c, 0xff, 0xff, 0xff) : mCaptionBackgroundColor));

        // "loop" and "control-style" are applied after the main properties, so they can only turn
        // repeating on or hide the control, never undo those.
        if (valueForProperty("loop").equals("yes")) {
            setRepeats(true);
        }
        if (valueForProperty("control-style").equals("none")) {
            setControlHidden(true);
        }

        // The sections are sized from the current bounds, so they depend on the frame being set
        // before setObject.
        mPreviewView = getPreviewViewWithHelper(helper);
        mAlternateControl = getAlternateControlWithHelper(helper);
        mFullscreenControl = getFullscreenControlWithHelper(helper);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Control refresh also runs on status updates, not only on timer ticks.
        updateControls();
    }

    // Activation

    @Override
    protected void didActivate() {
        super.didActivate();

        // Autoplay starts before the controls are collected, so the first refresh comes from the
        // timer started below.
        if (mAutoplay) {
            play();
        }

        if (mPreviewView != null) {
            mPreviewView.activateObjects();
        }
        if (mAlternateControl != null) {
            mAlternateControl.activateObjects();
        }
        if (mFullscreenControl != null) {
            mFullscreenControl.activateObjects();
        }
        // Collecting controls must come after the sections are activated, because their object
        // views are read from those sections.
        configureControls();
        startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        if (mPreviewView != null) {
            mPreviewView.deactivateObjects();
        }
        if (mAlternateControl != null) {
            mAlternateControl.deactivateObjects();
        }
        if (mFullscreenControl != null) {
            mFullscreenControl.deactivateObjects();
        }
        // Playback stops before the control lists are cleared. resetControls also unregisters this
        // view from the time sliders.
        stop();
        resetControls();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }

        // Also withdraws any background-playback registration made through
        // schedulePlayingForBackground.
        cancelPlayingForBackground();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        // The flag comes from the "plays-when-resume" property (default true), not from whether
        // the video was playing when suspended.
        mShouldPlayWhenResume = shouldPlayWhenResume();
        pause();
        // stopUpdateTimer reads mUpdateTimer without a null check, so suspending relies on a timer
        // started by didActivate or didResume.
        stopUpdateTimer();
    }

    @Override
    protected void didResume() {
        super.didResume();
        if (mShouldPlayWhenResume) {
            play();
        }
        startUpdateTimer();
    }

    // Public Methods

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }
    public boolean repeats() {
        return mRepeats;
    }

    public void setPlaysInline(boolean playsInline) {
        mPlaysInline = playsInline;
    }
    public boolean playsInline() {
        return mPlaysInline;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
    }
    public boolean isControlHidden() {
        return mControlHidden;
    }

    public void setInfoHidden(boolean infoHidden) {
        mInfoHidden = infoHidden;
    }
    public boolean isInfoHidden() {
        return mInfoHidden;
    }

    public void setPreviewImage(PapyrusImage previewImage) {
        // The old image is released before the new one is retained; release() drops the last one.
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
    }
    public PapyrusImage getPreviewImage() {
        return mPreviewImage;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }
    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }
    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
    }
    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
    }
    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }
    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        // Zero switches back to the measured caption height; requestLayout makes the new height
        // take effect.
        mCaptionHeight = captionHeight;
        requestLayout();
    }
    public float getCaptionHeight() {
        // Any value that is not positive falls back to the height the caption text needs.
        return mCaptionHeight > 0 ? mCaptionHeight : mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;

        // Applies the translucent white backdrop only while no background colour is set. Turning
        // inner caption off leaves the backdrop as it is.
        if (mInnerCaption && mCaptionBackgroundColor == 0) {
            mCaptionView.setBackgroundColor(Color.argb(0x9c, 0xff, 0xff, 0xff));
        }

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

    public void setCaptionColor(int captionColor) {
        // The colour is kept here as well as in the caption view, so setObject can use it as the
        // default.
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

    /**
     * Empty at this level; a subclass creates its video view here during initSubviews.
     */
    protected void loadVideoView() {

    }

    protected BKView getVideoView() {
        return null;
    }

    /**
     * Empty here; the slider observer calls this while the user holds a time slider, and
     * unlockVideoControl when it is released.
     */
    protected void lockVideoControl() {

    }

    protected void unlockVideoControl() {

    }

    @Override
    public ArrayList<PapyrusSbmlScrollView> getSbmlViews() {
        // Adds the preview, alternate-control and fullscreen-control sections, when present, to
        // the inherited list.
        ArrayList<PapyrusSbmlScrollView> views = super.getSbmlViews();
        if (mPreviewView != null) {
            views.add(mPreviewView);
        }
        if (mAlternateControl != null) {
            views.add(mAlternateControl);
        }
        if (mFullscreenControl != null) {
            views.add(mFullscreenControl);
        }
        return views;
    }

    // Video Playback

    public void play() {

    }

    public void pause() {

    }

    public void stop() {

    }

    public void seekTo(long timeInMillis) {

    }

    /**
     * With the zero defaults, updateControls shows sliders and progress views at 0 with a maximum
     * of 0, and labels showing 0:00.
     */
    public long getCurrentTime() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    /**
     * Reports stopped by default, while isPlaying and isPaused both report false.
     */
    public boolean isStopped() {
        return true;
    }

    // Fullscreen

    public void enterFullscreen() {

    }

    public void exitFullscreen() {

    }

    public boolean isFullscreenMode() {
        return false;
    }

    public void schedulePlayingForBackground() {
        // Assumes the shared app delegate is a PapyrusAppDelegate; this view registers itself
        // there.
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.schedulePlayingForBackground(this);
    }

    public void cancelPlayingForBackground() {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.cancelPlayingForBackground(this);
    }

    public boolean shouldPlayInBackground() {
        return boolValueForProperty("plays-in-background", false);
    }

    /**
     * Does nothing unless "action-when-preview" is set. The action's parameters come from
     * "params-when-preview" and are sent as data action params.
     */
    public void performActionWhenPreview() {
        String action = valueForProperty("action-when-preview", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-preview");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    /**
     * Runs a script only when "script-when-preview" is set; "form-when-preview" is optional and
     * passed as given, null included.
     */
    public void performScriptWhenPreview() {
        String script = valueForProperty("script-when-preview", null);
        if (script != null) {
            String form = valueForProperty("form-when-preview", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Same lookup as the preview pair, keyed on the -when-ready property names.
     */
    public void performActionWhenReady() {
        String action = valueForProperty("action-when-ready", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-ready");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenReady() {
        String script = valueForProperty("script-when-ready", null);
        if (script != null) {
            String form = valueForProperty("form-when-ready", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Same pattern, keyed on the -when-playing properties.
     */
    public void performActionWhenPlaying() {
        String action = valueForProperty("action-when-playing", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-playing");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenPlaying() {
        String script = valueForProperty("script-when-playing", null);
        if (script != null) {
            String form = valueForProperty("form-when-playing", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Same pattern, keyed on the -when-paused properties.
     */
    public void performActionWhenPaused() {
        String action = valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-paused");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenPaused() {
        String script = valueForProperty("script-when-paused", null);
        if (script != null) {
            String form = valueForProperty("form-when-paused", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Same pattern, keyed on the -when-finished properties.
     */
    public void performActionWhenFinished() {
        String action = valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-finished");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenFinished() {
        String script = valueForProperty("script-when-finished", null);
        if (script != null) {
            String form = valueForProperty("form-when-finished", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Same pattern, keyed on the -when-stopped properties.
     */
    public void performActionWhenStopped() {
        String action = valueForProperty("action-when-stopped", null);
        if (action != null) {
            HashMap<String, Object> action_params = paramsForProperty("params-when-stopped");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenStopped() {
        String script = valueForProperty("script-when-stopped", null);
        if (script != null) {
            String form = valueForProperty("form-when-stopped", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Defaults to true, so without the property a suspended video resumes playing.
     */
    protected boolean shouldPlayWhenResume() {
        return boolValueForProperty("plays-when-resume", true);
    }

    // Action Handler

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        // With toggle set, "play" on a playing video stops it rather than pausing it. Otherwise
        // the video is loaded with the action's params first and then played.
        if (action.equals("play")) {
            if (actionParams.boolValueForProperty("toggle", false) && isPlaying()) {
                stop();
            } else {
                loadVideoWithParams(actionParams);
                play();
            }
        } else if (action.equals("load")) {
            loadVideoWithParams(actionParams);
        } else if (action.equals("pause")) {
            pause();
        } else if (action.equals("stop")) {
            stop();
        } else if (action.equals("seek")) {
            long time = actionParams.timeIntervalForProperty("time");
            seekTo(time);
        } else if (action.equals("forward")) {
            // Seconds are turned into whole milliseconds: the default 10 gives 10000. At 55000 of
            // 60000 the seek is clamped to 60000.
            long step = (long) (actionParams.floatValueForProperty("seconds", 10.0f) * 1000);
            // A step that truncates to zero, or a negative one, is ignored.
            if (step > 0) {
                seekTo(Math.min(getCurrentTime() + step, getDuration()));
            }
        } else if (action.equals("rewind")) {
            long step = (long) (actionParams.floatValueForProperty("seconds", 10.0f) * 1000);
            if (step > 0) {
                // The lower bound is 0; at 4000 ms a 10 s rewind seeks to 0.
                seekTo(Math.max(getCurrentTime() - step, 0));
            }
        } else if (action.equals("repeats")) {
            // Toggle turns repeating off only if it was on; without toggle it always turns it on.
            if (actionParams.boolValueForProperty("toggle", false) && repeats()) {
                setRepeats(false);
            } else {
                setRepeats(true);
            }
        } else if (action.equals("repeat-done")) {
            setRepeats(false);
        } else if (action.equals("fullscreen")) {
            enterFullscreen();
        } else if (action.equals("fullscreen-off")) {
            exitFullscreen();
        } else {
            // Names not handled here fall back to the superclass.
            super.performAction(action, actionParams);
        }
    }

    // Controls

    protected void configureControls() {
        // Controls come from three places: views the delegate reports as owned by this object's
        // identifier (skipped when the identifier is empty), and the object views inside the
        // alternate and fullscreen control sections.
        String owner = getIdentifier();
        if (owner.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, owner);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }

        if (mAlternateControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mAlternateControl);
            if (objectViews != null) {
                configureControlsForObjectViews(objectViews);
            }
        }

        if (mFullscreenControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mFullscreenControl);
            if (objectViews != null) {
                configureControlsForObjectViews(objectViews);
            }
        }
    }

    /**
     * Duplicates are not filtered, so each call must be balanced by resetControls; didActivate and
     * didDeactivate pair them this way. Views whose "type" matches none of the listed kinds are
     * ignored.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeLabels.add(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String type = slider.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                    // Only time sliders are observed, so their touch-down and touch-up lock and
                    // unlock video control.
                    slider.addObserver(this);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
        }
    }

    protected void resetControls() {
        // Unregistering before the list is cleared is needed, or the sliders would keep calling
        // back into this view.
        for (PapyrusSlider slider : mTimeSliders) {
            slider.removeObserver(this);
        }

        mPlayButtons.clear();
        mPauseButtons.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    protected void updateControls() {
        long currentTime = getCurrentTime();
        long duration = getDuration();

        // Play buttons are selected while playing and pause buttons while not. Destroyed views are
        // skipped so the lists can outlive their controls.
        for (PapyrusButton button : mPlayButtons) {
            if (isPlaying()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }
        for (PapyrusButton button : mPauseButtons) {
            if (!isPlaying()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSlider slider : mTimeSliders) {
            if (!slider.destroyed()) {
                slider.setMinValue(0.0f);
                // The maximum is in fractional seconds but the position in whole seconds, because
                // the long division truncates. For example, duration 90500 gives 90.5, and current
                // 12999 gives 12.
                slider.setMaxValue(duration / 1000.0f);
                slider.setPosition(currentTime / 1000L);
            }
        }

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.destroyed()) {
                progressView.setMinValue(0.0f);
                progressView.setMaxValue(duration / 1000.0f);
                progressView.setPosition(currentTime / 1000L);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.destroyed()) {
                boolean invertsValue = label.boolValueForProperty("inverts-value", false);
                // With "inverts-value" the label shows the remaining time: duration 90000 at 30000
                // gives 60000, shown as 1:00.
                long timeValue = invertsValue ? (duration - currentTime) : currentTime;
                String format = label.valueForProperty("format", "auto");
                if (format.equals("auto")) {
                    label.setText(getStringFromTime(timeValue));
                } else {
                    label.setText(getStringFromTime(timeValue, format));
                }
            }
        }

        for (PapyrusLabel label : mDurationLabels) {
            if (!label.destroyed()) {
                // Duration labels always use the automatic m:ss or h:mm:ss form and ignore any
                // format property.
                label.setText(getStringFromTime(duration));
            }
        }
    }

    protected void startUpdateTimer() {
        // Ticks arrive through a Handler on the main looper, so handleUpdateTimer updates views on
        // the UI thread. Each start replaces mUpdateTimer.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    protected void stopUpdateTimer() {
        // Requires a running timer; nulling it makes any tick still queued in the handler a no-op.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        updateControls();
    }

    // Subviews

    protected void loadVideoWithParams(PapyrusActionParams actionParams) {

    }

    protected PapyrusSbmlScrollView getPreviewViewWithHelper(PapyrusObjectHelper helper) {
        PapyrusSbmlScrollView previewView = null;

        // Built only when "preview-section" names a section. Its frame is the bounds inset by the
        // margin: 320x180 with 10 on every side gives (10, 10, 300, 160).
        String section = valueForProperty("preview-section", null);
        if (section != null) {
            Side margin = helper.resolveSideForProperty("preview-margin");
            float x = margin.left, y = margin.top;
            float w = getBounds().width - (margin.left + margin.right);
            float h = getBounds().height - (margin.top + margin.bottom);

            previewView = new PapyrusSbmlScrollView(getContext(), new Rect(x, y, w, h));
            // Flexible size keeps the section in step with this view's frame. Its content is
            // loaded into it by the delegate from the named section.
            previewView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
            previewView.setBackgroundColor(colorForProperty("preview-background-color", 0));
            previewView.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, section, previewView);
        }

        return previewView;
    }

    protected PapyrusVideoControlView getAlternateControlWithHelper(PapyrusObjectHelper helper) {
        PapyrusVideoControlView alternateControl = null;

        // Same construction as the preview section, driven by the alternate-control properties.
        // This view becomes its delegate, so swipes on it reach
        // videoControlViewDidSwipeToDirection.
        String section = valueForProperty("alternate-control-section", null);
        if (section != null) {
            Side margin = helper.resolveSideForProperty("alternate-control-margin");
            float x = margin.left, y = margin.top;
            float w = getBounds().width - (margin.left + margin.right);
            float h = getBounds().height - (margin.top + margin.bottom);

            alternateControl = new PapyrusVideoControlView(getContext(), new Rect(x, y, w, h));
            alternateControl.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
            alternateControl.setBackgroundColor(colorForProperty("alternate-control-background-color", 0));
            alternateControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, section, alternateControl);
        }

        return alternateControl;
    }

    protected PapyrusVideoControlView getFullscreenControlWithHelper(PapyrusObjectHelper helper) {
        PapyrusVideoControlView fullscreenControl = null;

        String section = valueForProperty("fullscreen-control-section", null);
        if (section != null) {
            Side margin = helper.resolveSideForProperty("fullscreen-control-margin");
            // Sized from getMaximizeSize().swap() instead of this view's bounds, so the control
            // fits the maximized area rather than the inline frame.
            Size size = getMaximizeSize().swap();
            float x = margin.left, y = margin.top;
            float w = size.width - (margin.left + margin.right);
            float h = size.height - (margin.top + margin.bottom);

            fullscreenControl = new PapyrusVideoControlView(getContext(), new Rect(x, y, w, h));
            fullscreenControl.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
            fullscreenControl.setBackgroundColor(colorForProperty("fullscreen-control-background-color", 0));
            fullscreenControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, section, fullscreenControl);
        }

        return fullscreenControl;
    }

    /**
     * Returns null when the control holds no object list, and the caller then skips it. Objects
     * without a view yet are left out, and every view is cast to PapyrusObjectView.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForControl(PapyrusVideoControlView control) {
        ArrayList<PapyrusObjectView> objectViews = null;
        if (control.getObjects() != null) {
            objectViews = new ArrayList<PapyrusObjectView>();
            for (PapyrusObject object : control.getObjects()) {
                if (object.getView() != null) {
                    objectViews.add((PapyrusObjectView) object.getView());
                }
            }
        }
        return objectViews;
    }

    // Misc.

    protected String getStringFromTime(long timeInMillis, String dateFormat) {
        // A custom format renders the millisecond count as a Date in GMT, so no device time-zone
        // offset is added to the elapsed time.
        if (!dateFormat.equals("auto")) {
            DateFormatter dateFormatter = new DateFormatter();
            Date date = new Date(timeInMillis);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateFormatter.setDateFormat(dateFormat);
            return dateFormatter.getStringFromDate(date);
        } else {
            return getStringFromTime(timeInMillis);
        }
    }

    protected String getStringFromTime(long timeInMillis) {
        // Sub-second parts are dropped. For example, 3725000 ms is 3725 s, giving 1:02:05, and
        // 65000 ms gives 1:05 since hours are 0.
        int hours = (int) (timeInMillis / 1000) / 3600;
        int minutes = (int) ((timeInMillis / 1000) / 60) % 60;
        int seconds = (int) (timeInMillis / 1000) % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    protected void performActionWhenSwipeWithDirection(String direction) {
        // The direction-specific property, such as "action-when-swipe@left", is tried first, then
        // the generic one.
        String actionName = String.format("action-when-swipe@%s", direction);
        String action = valueForProperty(actionName, null);
        if (action == null) {
            action = valueForProperty("action-when-swipe", null);
        }
        if (action != null) {
            String paramsName = String.format("params-when-swipe@%s", direction);
            HashMap<String, Object> action_params = paramsForProperty(paramsName);
            // Params follow the same fallback, but a missing or empty map counts as absent. A
            // generic action can therefore be paired with direction-specific params, or the
            // reverse.
            if (action_params == null || action_params.size() == 0) {
                action_params = paramsForProperty("params-when-swipe");
            }
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(action_params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    protected void performScriptWhenSwipeWithDirection(String direction) {
        // Script and form fall back to their generic properties independently of each other.
        String scriptName = String.format("script-when-swipe@%s", direction);
        String scriptURL = valueForProperty(scriptName, null);
        if (scriptURL == null) {
            scriptURL = valueForProperty("script-when-swipe", null);
        }
        if (scriptURL != null) {
            String formName = String.format("form-when-swipe@%s", direction);
            String formID = valueForProperty(formName, null);
            if (formID == null) {
                formID = valueForProperty("form-when-swipe", null);
            }
            getDelegate().objectViewDidRequestToPerformScript(this, scriptURL, formID);
        }
    }

    // Override Methods

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // An outer caption at Night drops its background and takes the Night theme. An inner
        // caption at Night uses White, so its backdrop over the video stays light; every other
        // case maps mCaptionBackgroundColor through the theme.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(0);
            mCaptionView.setTheme("Night");
        } else {
            String mediaTheme = mInnerCaption && theme.equals("Night") ? "White" : theme;
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(mediaTheme, mCaptionBackgroundColor));
            mCaptionView.setTheme(mediaTheme);
        }
    }

    // PapyrusVideoControlView.Delegate Methods

    @Override
    public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView controlView, SwipeGestureRecognizer.SwipeGestureDirection direction) {
        // Each of the four directions runs the action and then the script; any other direction is
        // ignored.
        if (direction == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            performActionWhenSwipeWithDirection("left");
            performScriptWhenSwipeWithDirection("left");
        } else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            performActionWhenSwipeWithDirection("right");
            performScriptWhenSwipeWithDirection("right");
        } else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.UP) {
            performActionWhenSwipeWithDirection("up");
            performScriptWhenSwipeWithDirection("up");
        } else if (direction == SwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            performActionWhenSwipeWithDirection("down");
            performScriptWhenSwipeWithDirection("down");
        }
    }

    // PapyrusSlider.Observer Methods

    @Override
    public void sliderDidTouchedDown(PapyrusSlider slider) {
        lockVideoControl();
    }

    @Override
    public void sliderDidTouchedUp(PapyrusSlider slider) {
        unlockVideoControl();
    }

    // Memory Management

    @Override
    public void release() {
        // Releases the preview image retained by setPreviewImage and the caption view after the
        // superclass's own release.
        super.release();
        releaseImage(mPreviewImage);

        mCaptionView.release();
    }
}
