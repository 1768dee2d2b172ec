/*
 * Binds a showcase list of display units to the app-wide shared jukebox, building an audio track
 * from each unit and driving playback from actions. Once configureJukebox claims the jukebox, the
 * view serves as its data source and delegate. Ownership is decided by comparing
 * getIdentifierForJukebox with the identifier the jukebox holds. Child controls are sorted by
 * their "type" property into per-kind lists, and a repeating timer started on activate or resume
 * calls updateControls to refresh them from the jukebox state. Jukebox callbacks keep
 * mCurrentIndex in step with the playing track, and that index is also saved in state params and
 * used as the focused cell.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class JukeboxObjectView extends ShowcaseObjectView implements BKJukebox.DataSource, BKJukebox.Delegate {
    /**
     * Shared singleton obtained in initAttributes; several instances of this view can hold the
     * same object, so playback changes first check ownership or reconfigure it.
     */
    protected BKJukebox mJukebox;

    /**
     * Non-null only between startUpdateTimer and stopUpdateTimer; the tick handler reads it to
     * ignore messages that arrive after stopping.
     */
    protected Timer mUpdateTimer;
    private String mTitle;
    private String mAuthor;
    private PapyrusImage mImage;

    /**
     * These lists hold the child controls whose "type" property matched in
     * configureControlsForObjectViews, and updateControls writes to every non-destroyed entry on
     * each tick.
     */
    protected ArrayList<PapyrusLabel> mTitleLabels;
    protected ArrayList<PapyrusLabel> mAuthorLabels;
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusButton> mNextButtons;
    protected ArrayList<PapyrusButton> mPrevButtons;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;
    /**
     * Index this view treats as current, or BaseKit.NotFound before any play or restore; it also
     * serves as the focused cell index.
     */
    protected int mCurrentIndex;
    /**
     * Track shown by updateControls when this view does not own the jukebox; rebuilt by
     * getDefaultTrack only when prepare-when-loaded is true.
     */
    protected BKAudioTrack mDefaultTrack;
    private boolean mPrepareWhenLoaded;

    public JukeboxObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mJukebox = BKJukebox.getSharedInstance();
        mTitleLabels = new ArrayList<>();
        mAuthorLabels = new ArrayList<>();
        mPlayButtons = new ArrayList<>();
        mPlaySections = new ArrayList<>();
        mPauseButtons = new ArrayList<>();
        mPauseSections = new ArrayList<>();
        mStopButtons = new ArrayList<>();
        mStopSections = new ArrayList<>();
        mNextButtons = new ArrayList<>();
        mPrevButtons = new ArrayList<>();
        mTimeSliders = new ArrayList<>();
        mTimeProgressViews = new ArrayList<>();
        mTimeLabels = new ArrayList<>();
        mDurationLabels = new ArrayList<>();
        // Starting at NotFound makes the first next action play from index 0 and keeps
        // currentIndex out of the saved state params.
        mCurrentIndex = BaseKit.NotFound;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        mTitle = valueForProperty("title", null);
        mAuthor = valueForProperty("author", null);
        // Defaults to true, so a default track is prepared unless the property turns it off.
        mPrepareWhenLoaded = boolValueForProperty("prepare-when-loaded", true);

        // The image arrives through a callback; the previous image is released before the new one
        // is retained, so at most one image reference is held.
        loadImageWithHandler(new RunBlock() {
            @Override
            public void run(Object obj) {
                PapyrusImage image = (PapyrusImage)obj;
                releaseImage(mImage);
                mImage = retainImage(image);
            }
        });
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public boolean isPrepareWhenLoaded() {
        return mPrepareWhenLoaded;
    }

    @Override
    public void reloadData() {
        // Runs after super.reloadData so getDefaultTrack reads the reloaded display units.
        super.reloadData();
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Only an owning view that is not already the delegate reclaims the jukebox; if it is
        // playing, mCurrentIndex takes the jukebox's index so the focused cell matches the playing
        // track.
        if (isOwnerForJukebox()) {
            if (mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mCurrentIndex = mJukebox.getCurrentIndex();
                    if (autofocus()) {
                        scrollToFocusedCell();
                    }
                }
            }
        }
        // The timer starts for non-owners too, so their controls still show the default track.
        startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Only the current delegate detaches, so deactivating a view that lost the jukebox to
        // another view leaves that view's delegate in place.
        if (mJukebox.getDelegate() == this) {
            detachJukebox();
        }
        // The null check covers a timer already stopped by didSuspend.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        stopUpdateTimer();
    }

    @Override
    protected void didResume() {
        super.didResume();
        // Same reclaim steps as didActivate, so resuming re-attaches the jukebox when the delegate
        // is some other object.
        if (isOwnerForJukebox()) {
            if (mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mCurrentIndex = mJukebox.getCurrentIndex();
                    if (autofocus()) {
                        scrollToFocusedCell();
                    }
                }
            }
        }
        startUpdateTimer();
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        super.setStateParams(params);
        // A missing key leaves mCurrentIndex unchanged instead of resetting it to NotFound.
        Number currentIndex = BKHashMap.getNumberForKey(params, "currentIndex");
        if (currentIndex != null) {
            mCurrentIndex = currentIndex.intValue();
        }
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> params = super.getStateParams();
        // NotFound is not written, so a later restore from these params keeps the index the view
        // already had.
        if (mCurrentIndex != BaseKit.NotFound) {
            params.put("currentIndex", new Integer(mCurrentIndex));
        }
        return params;
    }

    @Override
    protected void loadMoreCells() {
        super.loadMoreCells();
        // Loading more cells changes the unit count that getDefaultTrack uses to bound its index,
        // so the default track is rebuilt.
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    public int getIndexOfFocusedCell() {
        return mCurrentIndex;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit du) {
        // While editing or when another view owns the jukebox, focus uses the base rule; otherwise
        // only the cell whose index equals mCurrentIndex is focused, e.g. mCurrentIndex 3 focuses
        // cell 3.
        if (isEditing() || !isOwnerForJukebox()) {
            return super.isFocusedCellForDisplayUnit(cell, du);
        }
        else {
            return mCurrentIndex == cell.getIndex();
        }
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // A view named __DEFAULT__ lists the jukebox's own tracks instead of its configured
        // display units.
        if (!getName().equals("__DEFAULT__")) {
            return super.getNumberOfDisplayUnits();
        }
        else {
            return mJukebox.getNumberOfTracks();
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (!getName().equals("__DEFAULT__")) {
            return super.getDisplayUnitAtIndex(index);
        }
        else {
            // Each track is wrapped by getDisplayUnitForAudioTrack, which returns the cached unit
            // for a URL seen before.
            BKAudioTrack track = mJukebox.getTrackAtIndex(index);
            return getDisplayUnitForAudioTrack(track);
        }
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);

        // Each view goes into at most one list: the first matching instanceof branch wins and an
        // unmatched type value is ignored. removeControlsForObjectViews mirrors these branches, so
        // a new type must be added to both.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                }
                else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                }
                else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
                else if (type.equals("next")) {
                    mNextButtons.add(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.add(button);
                }
            }
            else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");
                if (type.equals("title")) {
                    mTitleLabels.add(label);
                }
                else if (type.equals("author")) {
                    mAuthorLabels.add(label);
                }
                else if (type.equals("time")) {
                    mTimeLabels.add(label);
                }
                else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            }
            else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String type = slider.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                }
            }
            else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
            else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String type = sectionView.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.add(sectionView);
                }
                else if (type.equals("pause")) {
                    mPauseSections.add(sectionView);
                }
                else if (type.equals("stop")) {
                    mStopSections.add(sectionView);
                }
            }
        }
    }

    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);

        // Removal looks the control up by the same instanceof order and type strings used when it
        // was added.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.remove(button);
                }
                else if (type.equals("pause")) {
                    mPauseButtons.remove(button);
                }
                else if (type.equals("stop")) {
                    mStopButtons.remove(button);
                }
                else if (type.equals("next")) {
                    mNextButtons.remove(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.remove(button);
                }
            }
            else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");
                if (type.equals("title")) {
                    mTitleLabels.remove(label);
                }
                else if (type.equals("author")) {
                    mAuthorLabels.remove(label);
                }
                else if (type.equals("time")) {
                    mTimeLabels.remove(label);
                }
                else if (type.equals("duration")) {
                    mDurationLabels.remove(label);
                }
            }
            else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String type = slider.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeSliders.remove(slider);
                }
            }
            else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeProgressViews.remove(progressView);
                }
            }
            else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String type = sectionView.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.remove(sectionView);
                }
                else if (type.equals("pause")) {
                    mPauseSections.remove(sectionView);
                }
                else if (type.equals("stop")) {
                    mStopSections.remove(sectionView);
                }
            }
        }
    }

    @Override
    protected void resetControls() {
        // Empties every control list after the base reset so the next configure pass starts
        // without old views.
        super.resetControls();
        mTitleLabels.clear();
        mAuthorLabels.clear();
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mNextButtons.clear();
        mPrevButtons.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        BKAudioTrack currentTrack;
        // A non-owner shows its prepared default track instead of the track another view is
        // playing.
        if (isOwnerForJukebox()) {
            currentTrack = mJukebox.getCurrentTrack();
        }
        else {
            currentTrack = mDefaultTrack;
        }
        // alivesTrack is true only when the shown track is the same object the jukebox reports as
        // current (reference comparison) and the jukebox duration is positive; otherwise times
        // below fall back to 0.
        boolean alivesTrack = (currentTrack == mJukebox.getCurrentTrack() && mJukebox.getDuration() > 0);

        // With a track, a title label gets the title when alive, else its invalid-text property
        // defaulting to the title; with no track it gets invalid-text or null.
        for (PapyrusLabel label : mTitleLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    if (alivesTrack) {
                        label.setText(currentTrack.getTitle());
                    }
                    else {
                        label.setText(label.valueForProperty("invalid-text", currentTrack.getTitle()));
                    }
                }
            }
            else {
                if (!label.destroyed()) {
                    label.setText(label.valueForProperty("invalid-text", null));
                }
            }
        }
        for (PapyrusLabel label : mAuthorLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    if (alivesTrack) {
                        label.setText(currentTrack.getAuthor());
                    }
                    else {
                        label.setText(label.valueForProperty("invalid-text", currentTrack.getAuthor()));
                    }
                }
            }
            else {
                if (!label.destroyed()) {
                    label.setText(label.valueForProperty("invalid-text", null));
                }
            }
        }
        // Play buttons are selected only while this view owns a playing jukebox; pause buttons use
        // the exact opposite test, so of a play and a pause button exactly one is selected.
        for (PapyrusButton button : mPlayButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            }
            else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }
        // Play sections show whenever the owned jukebox is not stopped, so unlike play buttons
        // they stay visible while paused.
        for (PapyrusSectionView sectionView : mPlaySections) {
            if (isOwnerForJukebox() && mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            }
            else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            }
        }
        for (PapyrusButton button : mPauseButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
            else {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            }
        }
        for (PapyrusSectionView sectionView : mPauseSections) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            }
            else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            }
        }
        // Stop controls follow the jukebox status alone, without an ownership test, so a stopped
        // jukebox selects stop buttons in every such view.
        for (PapyrusButton button : mStopButtons) {
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            }
            else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }
        for (PapyrusSectionView sectionView : mStopSections) {
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            }
            else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            }
        }
        for (PapyrusSlider slider : mTimeSliders) {
            if (currentTrack != null) {
                if (!slider.destroyed()) {
                    // Jukebox times are milliseconds and the slider uses seconds: duration 185000
                    // gives a max of 185.0 and current time 61500 a position of 61.5.
                    long duration = (alivesTrack ? mJukebox.getDuration() : 0);
                    long currentTime = (alivesTrack ? mJukebox.getCurrentTime() : 0);
                    slider.setMinValue(0);
                    slider.setMaxValue(duration / 1000.0f);
                    slider.setPosition(currentTime / 1000.0f);
                }
            }
            else {
                if (!slider.destroyed()) {
                    slider.setMinValue(0);
                    slider.setMaxValue(0);
                    slider.setPosition(0);
                }
            }
        }
        // Progress views use the same millisecond-to-second scaling and zero fallback as the
        // sliders.
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (currentTrack != null) {
                if (!progressView.destroyed()) {
                    long duration = (alivesTrack ? mJukebox.getDuration() : 0);
                    long currentTime = (alivesTrack ? mJukebox.getCurrentTime() : 0);
                    progressView.setMinValue(0);
                    progressView.setMaxValue(duration / 1000.0f);
                    progressView.setPosition(currentTime / 1000.0f);
                }
            }
            else {
                if (!progressView.destroyed()) {
                    progressView.setMinValue(0);
                    progressView.setMaxValue(0);
                    progressView.setPosition(0);
                }
            }
        }
        for (PapyrusLabel label : mTimeLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    // With inverts-value the label shows time left: duration 180000 and current
                    // time 45000 give 135000.
                    boolean invertsValue = label.boolValueForProperty("inverts-value", false);

                    long duration = (alivesTrack ? mJukebox.getDuration() : 0);
                    long currentTime = (alivesTrack ? mJukebox.getCurrentTime() : 0);
                    long timeOfDay = (invertsValue ? duration - currentTime : currentTime);

                    String format = label.valueForProperty("format", "auto");
                    String invalidText = getStringFromTime(timeOfDay, format);

                    // Duration is positive only for an alive track; otherwise both times are 0 and
                    // the label shows invalid-text, defaulting to the formatted zero time.
                    if (duration > 0) {
                        label.setText(invalidText);
                    }
                    else {
                        label.setText(label.valueForProperty("invalid-text", invalidText));
                    }
                }
            }
            else {
                if (!label.destroyed()) {
                    String format = label.valueForProperty("format", "auto");
                    String invalidText = getStringFromTime(0, format);
                    label.setText(label.valueForProperty("invalid-text", invalidText));
                }
            }
        }
        // Duration labels follow the time-label fallback but format the duration instead of the
        // position.
        for (PapyrusLabel label : mDurationLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    long duration = (alivesTrack ? mJukebox.getDuration() : 0);

                    String format = label.valueForProperty("format", "auto");
                    String invalidText = getStringFromTime(duration, format);

                    if (duration > 0) {
                        label.setText(invalidText);
                    }
                    else {
                        label.setText(label.valueForProperty("invalid-text", invalidText));
                    }
                }
            }
            else {
                if (!label.destroyed()) {
                    String format = label.valueForProperty("format", "auto");
                    String invalidText = getStringFromTime(0, format);
                    label.setText(label.valueForProperty("invalid-text", invalidText));
                }
            }
        }
    }

    @Override
    public void performAction(String actionID, PapyrusActionParams params) {
        // The target index comes from the display-unit parameter when it names a known cell, else
        // from mCurrentIndex.
        if (actionID.equals("play")) {
            String name = params.valueForProperty("display-unit");
            int index = BaseKit.NotFound;

            if (name != null) {
                index = getIndexOfCellForIdentifier(name);
            }
            if (index == BaseKit.NotFound) {
                index = mCurrentIndex;
            }

            int currentIndex = mJukebox.getCurrentIndex();
            // When this view does not hold the jukebox it reconfigures and forces currentIndex to
            // NotFound, so the branches below start the target track rather than resuming another
            // view's track.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                currentIndex = BaseKit.NotFound;
            }
            // With no target index playback starts at 0; when the target is already current,
            // toggle true pauses a playing jukebox and any other case resumes.
            if (index == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            }
            else if (index == currentIndex) {
                boolean toggle = params.boolValueForProperty("toggle", false);
                if (toggle && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mJukebox.pause();
                }
                else {
                    mJukebox.resume();
                }
            }
            else {
                mJukebox.playAtIndex(index);
            }
        }
        else if (actionID.equals("pause")) {
            // Pause is ignored unless this view owns a playing jukebox.
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                mJukebox.pause();
            }
        }
        else if (actionID.equals("next")) {
            // After reclaiming, prepareAtIndex positions the jukebox at this view's remembered
            // index, so with mCurrentIndex 4 next() moves on from index 4 rather than from the
            // previous owner's position.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            // With no remembered index there is nothing to advance from, so playback starts at 0.
            if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            }
            else {
                mJukebox.next();
            }
        }
        else if (actionID.equals("prev")) {
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            // Prev plays index 0 when either the jukebox or this view has no current index.
            if (mJukebox.getCurrentIndex() == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            }
            else if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            }
            else {
                mJukebox.prev();
            }
        }
        else if (actionID.equals("seek")) {
            // The time parameter is seconds, turned into milliseconds and capped at the duration:
            // 12.5 becomes 12500, and 300 on a 180000 ms track becomes 180000.
            long time = (long)(params.floatValueForProperty("time", 0) * 1000);
            if (isOwnerForJukebox()) {
                mJukebox.setCurrentTime(Math.min(time, mJukebox.getDuration()));
            }
        }
        else if (actionID.equals("forward")) {
            // The seconds parameter, default 10, is multiplied by 1000; forwarding 10000 from
            // 175000 on a 180000 track is capped at 180000, and a non-positive amount does
            // nothing.
            long seconds = (long)(params.floatValueForProperty("seconds", 10) * 1000);
            if (seconds > 0) {
                if (isOwnerForJukebox()) {
                    mJukebox.setCurrentTime(Math.min(mJukebox.getCurrentTime() + seconds, mJukebox.getDuration()));
                }
            }
        }
        else if (actionID.equals("rewind")) {
            // Rewind clamps at zero: going back 10000 from 4000 gives 0 rather than -6000.
            long seconds = (long)(params.floatValueForProperty("seconds", 10) * 1000);
            if (seconds > 0) {
                if (isOwnerForJukebox()) {
                    mJukebox.setCurrentTime(Math.max(mJukebox.getCurrentTime() - seconds, 0));
                }
            }
        }
        else {
            // Any other action ID is handled by the base class.
            super.performAction(actionID, params);
        }
    }

    /**
     * Claims the shared jukebox for this view. If it is not stopped, the data source is cleared
     * first, and a jukebox still holding another identifier is paused. The identifier is set
     * before data source and delegate, so later ownership checks compare against this view's
     * identifier; loop comes from the loop property, default false.
     */
    protected void configureJukebox() {
        if (mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
            mJukebox.setDataSource(null);
            if (!isOwnerForJukebox()) {
                mJukebox.pause();
            }
        }
        mJukebox.setIdentifier(getIdentifierForJukebox());
        mJukebox.setDataSource(this);
        mJukebox.setDelegate(this);
        mJukebox.setLoop(boolValueForProperty("loop", false));
    }

    /**
     * Only the delegate is cleared; the identifier stays, so ownership by identifier is kept until
     * another view configures the jukebox.
     */
    protected void detachJukebox() {
        mJukebox.setDelegate(null);
    }

    /**
     * A null identifier, as a __DEFAULT__ view has, counts as ownership whatever identifier the
     * jukebox holds.
     */
    protected boolean isOwnerForJukebox() {
        String identifier = getIdentifierForJukebox();
        return identifier == null || identifier.equals(mJukebox.getIdentifier());
    }

    protected String getIdentifierForJukebox() {
        String jukeboxID = null;

        // DEFAULTの場合はIdentifierなし (共有)、それ以外は JukeboxIdentifier = <appID>:<name>
        if (!getName().equals("__DEFAULT__")) {
            // The appID prefix gives views with the same name under different app IDs different
            // identifiers.
            if (getAppID() != null) {
                jukeboxID = String.format("%s:%s", getAppID(), getName());
            }
            else {
                jukeboxID = getName();
            }
        }
        return jukeboxID;
    }

    /**
     * Uses mCurrentIndex, or 0 when NotFound, and wraps an out-of-range index to 0: with 5 units
     * and mCurrentIndex 7 the track at 0 is built. Returns null when there are no units.
     */
    protected BKAudioTrack getDefaultTrack() {
        BKAudioTrack track = null;
        int numberOfTracks = getNumberOfDisplayUnits();
        if (numberOfTracks > 0) {
            int index = (mCurrentIndex != BaseKit.NotFound ? mCurrentIndex : 0);
            if (index >= numberOfTracks) {
                index = 0;
            }
            track = getAudioTrackAtIndex(index);
        }
        return track;
    }

    /**
     * An image-url property takes precedence; otherwise the image property is loaded, and either
     * path passes the loaded image straight to handler.
     */
    protected void loadImageWithHandler(final RunBlock handler) {
        final Uri url = URLForProperty("image-url");
        if (url != null) {
            loadImageAtURL(url, null, new RunBlock() {
                @Override
                public void run(Object obj) {
                    PapyrusImage image = (PapyrusImage)obj;
                    handler.run(image);
                }
            });
        }
        else {
            loadImageForProperty("image", new RunBlock() {
                @Override
                public void run(Object obj) {
                    PapyrusImage image = (PapyrusImage)obj;
                    handler.run(image);
                }
            });
        }
    }

    /**
     * The handler is bound to the main looper, so updateControls runs on the UI thread; the null
     * check drops ticks that arrive after stopUpdateTimer cleared the field.
     */
    protected void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(
                100, true, false, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (mUpdateTimer != null) {
                            handleUpdateTimer();
                        }
                    }
                });
    }

    /**
     * Expects a running timer; clearing the field lets the tick handler ignore messages already
     * queued.
     */
    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        updateControls();
    }

    protected int getNumberOfAudioTracks() {
        return getNumberOfDisplayUnits();
    }

    /**
     * Builds a new track on every call from the unit's title and author data, this view's title
     * and image as album info, and the unit's URL and begin and end times.
     */
    protected BKAudioTrack getAudioTrackAtIndex(int index) {
        DisplayUnit du = getDisplayUnitAtIndex(index);
        BKAudioTrack track = new BKAudioTrack();
        track.setTitle(BKHashMap.getStringForKey(du.getDataDict(), "title"));
        track.setAuthor(BKHashMap.getStringForKey(du.getDataDict(), "author"));
        track.setAlbumTitle(mTitle);
        track.setAlbumDrawable(mImage != null ? mImage.getDrawable() : null);
        track.setUrl(getURLForDisplayUnit(du));
        track.setBeginTime(getTimeIntervalForDisplayUnit(du, "begin-time"));
        track.setEndTime(getTimeIntervalForDisplayUnit(du, "end-time"));
        return track;
    }

    protected DisplayUnit getDisplayUnitForAudioTrack(BKAudioTrack track) {
        HashMap<String,Object> dataDict = new HashMap<>();

        // The unit identifier is the MD5 of the track URL, so tracks sharing a URL share one
        // cached unit; a new unit is cached with an empty data dictionary.
        String identifier = BKString.md5String(track.getUrl().toString());
        DisplayUnit du = getCachedDisplayUnitForIdentifier(identifier);
        if (du == null) {
            du = new DisplayUnit(identifier, "showcase", "jukebox", dataDict);
            cacheDisplayUnit(du);
        }
        return du;
    }

    private void performActionWhenReachWithPosition(String position) {
        {
            String key = String.format("action-when-reach@%s", position);
            String actionID = valueForProperty(key, null);
            if (actionID == null) {
                actionID = valueForProperty("action-when-reach", null);
            }

            if (actionID != null) {
                key = String.format("params-when-reach@%s", position);
                HashMap<String, Object> paramsForAction = paramsForProperty(key);
                if (paramsForAction == null || paramsForAction.size() == 0) {
                    paramsForAction = paramsForProperty("params-when-reach");
                }
                PapyrusDataActionParams params = new PapyrusDataActionParams(paramsForAction);
                didFireAction(actionID, params);
            }
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        {
            String key = String.format("script-when-reach@%s", position);
            String scriptID = valueForProperty(key, null);
            if (scriptID == null) {
                scriptID = valueForProperty("script-when-reach", null);
            }
            if (scriptID != null) {
                HashMap<String,Object> formData = null;

                key = String.format("form-when-reach@%s", position);
                String formID = valueForProperty(key, null);
                if (formID == null) {
                    formID = valueForProperty("form-when-reach", null);
                }
                if (formID == null || validateFormDataForIdentifier(formID)) {
                    if (formID != null) {
                        formData = getFormDataForIdentifier(formID);
                    }
                    performScript(scriptID, formData);
                }
            }
        }
    }

    /**
     * Data source callbacks go through the display-unit methods, so the jukebox sees the same
     * tracks as the showcase cells.
     */
    @Override
    public int getNumberOfTracksInJukebox(BKJukebox jukebox) {
        return getNumberOfAudioTracks();
    }

    @Override
    public BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index) {
        return getAudioTrackAtIndex(index);
    }

    @Override
    public void jukeboxDidStateChanged(BKJukebox jukebox) {
        // Only an index change updates slave cells and scrolls, and a NotFound index skips the
        // slave update; updateStatus runs on every state change.
        if (jukebox.getCurrentIndex() != mCurrentIndex) {
            mCurrentIndex = jukebox.getCurrentIndex();
            if (mCurrentIndex != BaseKit.NotFound) {
                updateSlaveCellsWithDisplayUnitAtIndex(mCurrentIndex);
            }
            if (autofocus()) {
                scrollToFocusedCell();
            }
        }
        updateStatus();
    }

    @Override
    public void release() {
        // Releases the image retained in setObject before the base class releases the rest.
        releaseImage(mImage);
        mImage = null;
        super.release();
    }
}
