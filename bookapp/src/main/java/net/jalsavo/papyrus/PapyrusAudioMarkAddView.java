/*
 * Provides the panel for adding a note-bearing mark at a point in audio playback, laid out from a
 * tablet or phone XML resource. A caller loads it with loadFromXm, sets the delegate, current time
 * and duration, then calls updateStatus to fill the time and percentage labels. Widgets are bound
 * by tag during inflation, and the Cancel and Done buttons are wired to handlers that report back
 * through the delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioMarkAddView extends BKView {
    /**
     * Picks the layout by device class and casts the loaded view, so the root of each layout must
     * be this class.
     */
    public static PapyrusAudioMarkAddView loadFromXm() {
        PapyrusAudioMarkAddView audioMatkAddView;
        if (BaseKit.isTablet()) {
            audioMatkAddView = (PapyrusAudioMarkAddView) BaseKit.loadFromXml("audiomarkaddview_tablet");
        } else {
            audioMatkAddView = (PapyrusAudioMarkAddView) BaseKit.loadFromXml("audiomarkaddview_phone");
        }
        return audioMatkAddView;
    }

    public interface Delegate {
        void audioMarkAddViewDidRequsetToClose(PapyrusAudioMarkAddView view);

        void audioMarkAddViewDidRequsetToAddMarkWithNoteText(PapyrusAudioMarkAddView view, String text);
    }

    protected View mContentView;
    protected BKLabel mTimeLabel;
    protected BKLabel mPositionLabel;
    protected BKTextField mNoteTextField;
    protected BKButton mCancelButton;
    protected BKButton mDoneButton;

    private Delegate mDelegate;
    /**
     * Both times are in milliseconds, since getStringFromTime divides by 1000 to get whole
     * seconds.
     */
    private long mCurrentTime;
    private long mDuration;

    public PapyrusAudioMarkAddView(Context context) {
        super(context);
    }

    public PapyrusAudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without attributes there is no layout to bind from, so plain widgets are made to keep
        // every field non-null.
        if (attrs == null) {
            mContentView = new View(getContext());
            mTimeLabel = new BKLabel(getContext());
            mPositionLabel = new BKLabel(getContext());
            mNoteTextField = new BKTextField(getContext());
            mCancelButton = new BKButton(getContext());
            mDoneButton = new BKButton(getContext());
        }
    }

    protected void onInflateView() {
        super.onInflateView();

        // These tags must match the ones in both XML layouts, or the widgets are not bound.
        mContentView = findViewWithTag("contentView", View.class);
        mTimeLabel = findViewWithTag("timeLabel", BKLabel.class);
        mPositionLabel = findViewWithTag("positionLabel", BKLabel.class);
        mNoteTextField = findViewWithTag("noteTextField", BKTextField.class);
        mCancelButton = findViewWithTag("cancelButton", BKButton.class);
        mDoneButton = findViewWithTag("doneButton", BKButton.class);

        // Handlers are named by string, so renaming cancelButtonPressed or doneButtonPressed
        // breaks this wiring.
        mCancelButton.addTargetWithAction(this, "cancelButtonPressed");
        mDoneButton.addTargetWithAction(this, "doneButtonPressed");
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setCurrentTime(long time) {
        mCurrentTime = time;
    }
    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
    public long getDuration() {
        return mDuration;
    }

    /**
     * Call after setting current time and duration, because nothing here refreshes the labels on
     * its own. Example: 30000 of 120000 gives 0.25, times 100, shown as "25%"; the int cast
     * truncates rather than rounds.
     */
    public void updateStatus() {
        mTimeLabel.setText(getStringFromTime(mCurrentTime));
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mCurrentTime / (float)mDuration) * 100.0f)));
    }

    /**
     * Whole seconds come from integer division, so fractions are dropped. Example: 3725000 gives
     * 3725 s, shown as "1:02:05"; 125000 gives "2:05" with no hour field.
     */
    public String getStringFromTime(long time) {
        int hours = (int)(time / 1000) / 3600;
        int mins = (int)(time / 1000) / 60 % 60;
        int secs = (int)(time / 1000) % 60;

        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, mins, secs);
        return String.format("%d:%02d", mins, secs);
    }

    /**
     * setDelegate must have been called before either button is pressed.
     */
    public void doneButtonPressed(View sender) {
        mDelegate.audioMarkAddViewDidRequsetToAddMarkWithNoteText(this, mNoteTextField.getText().toString());
    }

    public void cancelButtonPressed(View sender) {
        mDelegate.audioMarkAddViewDidRequsetToClose(this);
    }
}
