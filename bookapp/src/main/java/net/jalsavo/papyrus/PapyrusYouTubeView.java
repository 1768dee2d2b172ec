/*
 * Wraps a BKYouTubeView player inside a Papyrus object view, configures it from the object's
 * properties and turns its playback events into the object's actions and scripts. loadVideoView
 * creates the player and makes this view its delegate, and every other member dereferences
 * mVideoView, so that player must exist before they run. setObject reads the player options and
 * the "video-id", "begin-time" and "end-time" properties and loads the video. mVideoLoaded records
 * that a load happened, and didDeactivate and release unload the player only then. Most public
 * accessors pass straight through to the player, and the delegate callbacks map each player event
 * to a superclass action and script pair.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.basekit.BKYouTubeView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusYouTubeView extends PapyrusVendorVideoView implements BKWebVideoView.Delegate {

    /**
     * The size is computed exactly as for PapyrusVideoObjectView, by calling its static helper
     * with the same arguments.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, bounds);
    }

    protected BKYouTubeView mVideoView;
    private PapyrusImage mPreviewImage;
    /**
     * Set by setObject and setVideoID once an ID has been handed to the player; cleared by
     * didDeactivate.
     */
    protected boolean mVideoLoaded;

    public PapyrusYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setShowsRelated(boolValueForProperty("shows-related", false));
        setSubtitleHidden(boolValueForProperty("subtitle-hidden", false));
        // The player's current quality is the fallback, so an object without a "quality" property
        // keeps whatever quality the player already has.
        setQuality(valueForProperty("quality", mVideoView.getQuality()));
        // Without a "video-id" property nothing is loaded and mVideoLoaded keeps its previous
        // value.
        String vid = valueForProperty("video-id", null);

        if (vid != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(timeIntervalForProperty("end-time"));
            mVideoView.loadWithVideoID(vid, mediaTime);
            // The alternate control is shown only when a video was actually loaded and the object
            // asks for it.
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
            mVideoLoaded = true;
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // The delegate is detached whether or not a video was loaded, so no player callback
        // reaches this view after deactivation; clearing the flag makes the next load count as the
        // first one.
        if (mVideoLoaded)
            mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    public void setVideoID(String videoID, BKMediaTime mediaTime) {
        mVideoView.loadWithVideoID(videoID, mediaTime);
        // The alternate control is shown only on the first load since the flag was last cleared,
        // so loading another ID into a live player does not show it again.
        if (!mVideoLoaded && boolValueForProperty("shows-alternate-control", false)) {
            mVideoView.showAlternateControl();
        }
        mVideoLoaded = true;
    }
    public String getVideoID() {
        return mVideoView.getVideoID();
    }
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }
    public boolean repeats() {
        return mVideoView.repeats();
    }
    public void setPlaysInline(boolean playsInline) {
        mVideoView.setPlaysInline(playsInline);
    }
    public boolean playsInline() {
        return mVideoView.playsInline();
    }
    public void setControlHidden(boolean controlHidden) {
        mVideoView.setControlHidden(controlHidden);
    }
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }
    public void setInfoHidden(boolean infoHidden) {
        mVideoView.setInfoHidden(infoHidden);
    }
    public boolean isInfoHidden() {
        return mVideoView.isInfoHidden();
    }
    public void setPreviewImage(PapyrusImage image) {
        // The old image is released before the new one is retained; passing null clears both the
        // stored image and the player's preview drawable.
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(image);
        Drawable drawable = mPreviewImage != null ? mPreviewImage.getDrawable() : null;
        mVideoView.setPreviewDrawable(drawable);
    }
    public PapyrusImage getPreviewImage() {
        return mPreviewImage;
    }
    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mVideoView.setMinimumPreviewTime(minimumPreviewTime);
    }
    public long getMinimumPreviewTime() {
        return mVideoView.getMinimumPreviewTime();
    }
    public void setMinimumControlTime(long minimumControlTime) {
        mVideoView.setMinimumControlTime(minimumControlTime);
    }
    public long getMinimumControlTime() {
        return mVideoView.getMinimumControlTime();
    }
    public void setQuality(String quality) {
        mVideoView.setQuality(quality);
    }
    public String getQuality() {
        return mVideoView.getQuality();
    }
    public void setShowsRelated(boolean showsRelated) {
        mVideoView.setShowsRelated(showsRelated);
    }
    public boolean showsRelated() {
        return mVideoView.showsRelated();
    }
    public void setSubtitleHidden(boolean hidesSubtitle) {
        mVideoView.setSubtitleHidden(hidesSubtitle);
    }
    public boolean isSubtitleHidden() {
        return mVideoView.isSubtitleHidden();
    }
    public void play() {
        mVideoView.play();
        // Background playback is scheduled only when shouldPlayInBackground allows it, and pause
        // and stop cancel it under the same check.
        if (shouldPlayInBackground()) {
            schedulePlayingForBackground();
        }
    }
    public void pause() {
        mVideoView.pause();
        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }
    public void stop() {
        mVideoView.stop();
        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }
    public void seekTo(long millis) {
        mVideoView.seekTo(millis);
    }
    public long getCurrentTime() {
        return mVideoView.getCurrentTime();
    }
    public long getDuration() {
        return mVideoView.getDuration();
    }
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }
    public boolean isPaused() {
        return mVideoView.isPaused();
    }
    public boolean isStopped() {
        return mVideoView.isStopped();
    }
    public void enterFullscreen() {
        mVideoView.enterFullscreen();
    }
    public void exitFullscreen() {
        mVideoView.exitFullscreen();
    }
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }
    public String getValue() {
        // Before a video ID is set, the value comes from the superclass.
        return mVideoView.getVideoID() != null ? mVideoView.getVideoID() : super.getValue();
    }
    /**
     * Live player values answer these keys only once the player has a video ID; other keys, and
     * every key before that, go to the superclass. Times are milliseconds shown as float seconds:
     * a current time of 90500 ms gives "90.5".
     */
    public String valueForProperty(String key) {
        if (mVideoView.getVideoID() != null) {
            if (key.equals("video-id")) {
                return mVideoView.getVideoID();
            }
            if (key.equals("title")) {
                return mVideoView.getTitle();
            }
            if (key.equals("author")) {
                return mVideoView.getAuthor();
            }
            if (key.equals("current-time")) {
                return String.valueOf(mVideoView.getCurrentTime() / 1000.0f);
            }
            if (key.equals("duration")) {
                return String.valueOf(mVideoView.getDuration() / 1000.0f);
            }
        }
        return super.valueForProperty(key);
    }

    // VideoObjectView 구현

    protected void loadVideoView() {
        // The player covers the view's bounds with a black background and no autoresizing; setting
        // the delegate here is what routes the player events below back to this view.
        mVideoView = new BKYouTubeView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(BKViewAutoresizingNone);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);
        addView(mVideoView);
    }

    protected BKView getVideoView() {
        return mVideoView;
    }

    protected void lockVideoControl() {
        mVideoView.lockControl();
    }

    protected void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    protected String getTitleForVideo() {
        return mVideoView.getTitle();
    }

    protected String getAuthorForVideo() {
        return mVideoView.getAuthor();
    }

    protected void performActionWhenNotAvailableForReason(String reason) {
        // For a reason R the key "action-when-not-available@R" is tried first, then the generic
        // "action-when-not-available"; no action is fired when neither is set.
        String conditionProp = String.format("action-when-not-available@%s", reason);
        String action = valueForProperty(conditionProp, null);

        if (action == null) {
            action = valueForProperty("action-when-not-available", null);
        }
        if (action != null) {
            String argsProp = String.format("params-when-not-available@%s", reason);
            HashMap<String,Object> params = paramsForProperty(argsProp);
            // A missing or empty reason-specific parameter map falls back to the generic
            // "params-when-not-available" map.
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-not-available");
            }
            PapyrusDataActionParams args = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, args);
        }
    }

    protected void performScriptWhenNotAvailableForReason(String reason) {
        // Script source and form each fall back from the "@reason" key to the generic key
        // independently, so a reason-specific script can still use the generic form.
        String conditionProp = String.format("script-when-not-available@%s", reason);
        String source = valueForProperty(conditionProp, null);

        if (source == null) {
            source = valueForProperty("script-when-not-available", null);
        }
        if (source != null) {
            String formProp = String.format("form-when-not-available@%s", reason);
            String form = valueForProperty(formProp, null);
            if (form == null) {
                form = valueForProperty("form-when-not-available", null);
            }
            getDelegate().objectViewDidRequestToPerformScript(this, source, form);
        }
    }

    // BKWebVideoView.Delegate 구현

    public ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView webVideoView) {
        // Without a delegate the player gets null for its fullscreen container.
        return getDelegate() != null ? getDelegate().getFullscreenViewForObjectView(this) : null;
    }

    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
    }

    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        performActionWhenReady();
        performScriptWhenReady();
        // Info labels are refreshed when the player is ready and when playback starts, not on
        // pause or finish.
        updateInfoLabels();
    }

    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();
        updateInfoLabels();
    }

    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean finished) {
        // finished true runs the "finished" action and script; false runs the "stopped" pair
        // instead.
        if (finished) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String reason) {
        performActionWhenNotAvailableForReason(reason);
        performScriptWhenNotAvailableForReason(reason);
    }

    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) getDelegate().objectViewWillMaximizeContent(this);
    }

    public void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) getDelegate().objectViewDidRestoreContent(this);
    }

    public BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView) {
        // This view and the two below are fields held by the superclass; the player asks for them
        // through these callbacks.
        return mPreviewView;
    }

    public BKView getAlternateControlForWebVideoView(BKWebVideoView webVideoView) {
        return mAlternateControl;
    }

    public BKView getFullscreenControlForWebVideoView(BKWebVideoView webVideoView) {
        return mFullscreenControl;
    }

    public boolean webVideoViewIsInLandscape(BKWebVideoView webVideoView) {
        return isLandscape();
    }

    // PapyrusObjectView 구현

    @Override
    public void release() {
        // Teardown follows didDeactivate's order: unload only if loaded, detach the delegate so no
        // callback arrives mid-release, then release the player and the preview image.
        super.release();

        if (mVideoLoaded)
            mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
    }
}
