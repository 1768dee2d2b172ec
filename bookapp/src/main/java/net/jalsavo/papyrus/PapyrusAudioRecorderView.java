/*
 * Popup that records audio for a book page into a temporary file, shows elapsed time over a
 * background that changes at warn and limit thresholds, and keeps the file only when Done is
 * pressed. On activation it prepares the recorder and either runs a three-second countdown, whose
 * zero callback starts recording, or starts at once. The recorder, timer label and countdown view
 * all call back into this view as delegate or data source. mRequestToSave decides whether the
 * recorder's finish callback moves the file to its final .m4a path. Closing while recording first
 * pauses and asks through an alert tagged taskSaveFile.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKCountDownView;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTimerLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRecorderView extends PapyrusBookPopupView implements BKAudioRecorder.Delegate, BKTimerLabel.DataSource, BKCountDownView.Delegate {

    // reserved task id
    protected static final int taskSaveFile = 1001;

    // views
    protected View mRecorderView;
    protected ImageView mIconView;
    protected BKTimerLabel mTimerLabel;
    protected BKButton mDoneButton;
    protected BKAudioRecorder mAudioRecorder;
    protected BKCountDownView mCountDownView;
    protected AnimationDrawable mRecordingImages;

    // images
    protected Drawable mNormalImage;
    protected Drawable mWarnImage;
    protected Drawable mLimitImage;

    // fields
    protected boolean mRequestToSave;

    // attributes
    private boolean mCountsDown;
    private String mFilename;
    private int mWarnSeconds;
    private int mLimitSeconds;
    private BKMediaTime mTime;

    /**
     * Picks the tablet or phone layout by BaseKit.isTablet and binds the page view as owner; the
     * owner must be set before activation, because prepareToRecord and the save step read
     * getOwner().getBook().
     */
    public static PapyrusAudioRecorderView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusAudioRecorderView recorderView;
        if (BaseKit.isTablet()) {
            recorderView = (PapyrusAudioRecorderView) BaseKit.loadFromXml("audiorecorderview_tablet");
        } else {
            recorderView = (PapyrusAudioRecorderView) BaseKit.loadFromXml("audiorecorderview_phone");
        }
        recorderView.setOwner(owner);
        return recorderView;
    }

    public PapyrusAudioRecorderView(Context context) {
        super(context);
    }

    public PapyrusAudioRecorderView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // With no attributes the view is built in code, so bare subviews are created here; with
        // attributes they come from the layout and onInflateView finds them by tag.
        if (attrs == null) {
            mTitleLabel = new BKLabel(getContext());
            mContentView = new BKView(getContext());
            mTitleBar = new BKView(getContext());
            mCountDownView = new BKCountDownView(getContext());
            mRecorderView = new View(getContext());
            mIconView = new ImageView(getContext());
            mTimerLabel = new BKTimerLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mDoneButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
        mContentView = (BKView) findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView) findViewWithTag("titleBar", BKView.class);
        mCountDownView = (BKCountDownView) findViewWithTag("countDownView", BKCountDownView.class);
        mRecorderView = findViewWithTag("recorderView",View.class);
        mIconView = (ImageView) findViewWithTag("iconView", ImageView.class);
        mTimerLabel = (BKTimerLabel) findViewWithTag("timerLabel", BKTimerLabel.class);
        mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
        mDoneButton = (BKButton) findViewWithTag("doneButton", BKButton.class);

        // These children are looked up inside the countdown view and the timer label themselves,
        // not inside this view, and then handed to them.
        mCountDownView.setImageView((BKImageView) mCountDownView.findViewWithTag("imageView", BKImageView.class));
        mTimerLabel.setTimeLabel((BKLabel) mTimerLabel.findViewWithTag("timeLabel", BKLabel.class));
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        mDoneButton.addTargetWithAction(this, "doneButtonPressed");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
        mTime = BKMediaTime.getFullTime();
        // Both thresholds start far above any realistic elapsed second count, so only the normal
        // timer image shows until setWarnSeconds or setLimitSeconds lower them; -1 turns a check
        // off.
        mWarnSeconds = 0x7FFFFFFE;
        mLimitSeconds = 0x7FFFFFFE;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        mCountDownView.setDelegate(this);
        mTimerLabel.setDataSource(this);
        // Both panels stay hidden until didActivate chooses which one to show.
        BKView.setHidden(mRecorderView, true);
        BKView.setHidden(mCountDownView, true);

        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_record_audio, "녹음하기"));
        mDoneButton.setTitle(BKResources.getLocalizedString(R.string.label_done, "완료"), 0);
    }

    // getter / setter

    public void setTime(BKMediaTime time) {
        mTime = time;
    }

    public void setCountsDown(boolean countsDown) {
        mCountsDown = countsDown;
    }

    /**
     * Both the temporary and the final recording paths are derived from this name through the
     * owner's book data path, so it must be set before activation.
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setLimitSeconds(int seconds) {
        mLimitSeconds = seconds;
    }

    public void setWarnSeconds(int seconds) {
        mWarnSeconds = seconds;
    }

    /**
     * Filename, time and countdown mode are read here, so their setters must run first. In
     * countdown mode the recorder panel stays hidden and a 3-second countdown starts;
     * countDownViewDidReachToZero later reveals the panel and starts recording.
     */
    @Override
    protected void didActivate() {
        super.didActivate();
        prepareToRecord();
        if (mCountsDown) {
            BKView.setHidden(mRecorderView, true);
            mCountDownView.setHidden(false);
            mCountDownView.startWithSecond(3);
        } else {
            BKView.setHidden(mRecorderView,false);
            mCountDownView.setHidden(true);
            startRecording();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // A countdown can only be running in countdown mode, so only then is it cancelled; a
        // recording that is already running is not stopped here.
        if (mCountsDown) {
            mCountDownView.cancel();
        }
    }

    /**
     * The recording goes to the data path plus .tmp, so an abandoned recording does not replace a
     * saved one; for a data path like .../note.caf the recorder writes .../note.caf.tmp.
     */
    protected void prepareToRecord() {
        String recordPath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
        String tempPath = recordPath + ".tmp";
        mAudioRecorder.prepareWithURL(URLUtils.getFileURLWithPath(tempPath), mTime);
    }

    /**
     * The recorder and the timer label are always driven together; resumeRecording below calls
     * record() again after a pause.
     */
    protected void startRecording() {
        mAudioRecorder.record();
        mTimerLabel.start();
    }

    protected void stopRecording() {
        mAudioRecorder.stop();
        mTimerLabel.stop();
    }

    protected void pauseRecording() {
        mAudioRecorder.pause();
        mTimerLabel.pause();
    }

    protected void resumeRecording() {
        mAudioRecorder.record();
        mTimerLabel.resume();
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // Three timer backgrounds are loaded for getBackgroundImageInTimerLabel; only these
        // lookups take the orientation.
        mNormalImage = themeData.getImageNamed("popupview_label_time_normal.png", mTheme, "BookView", landscape);
        mWarnImage = themeData.getImageNamed("popupview_label_time_warning.png", mTheme, "BookView", landscape);
        mLimitImage = themeData.getImageNamed("popupview_label_time_limit.png", mTheme, "BookView", landscape);
        mTimerLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // The icon animation has three frames, _00 to _02, each shown for 1000 ms in a loop, and
        // it is rebuilt on every theme change.
        mRecordingImages = new AnimationDrawable();
        for (int i = 0; i < 3; i++) {
            String imageName = String.format("bookview_popup_icon_recording_%02d.png", i);
            Drawable image = themeData.getImageNamed(imageName,theme,"BookView");
            mRecordingImages.addFrame(image,1000);
        }
        mRecordingImages.setOneShot(false);
        mIconView.setImageDrawable(mRecordingImages);
        mDoneButton.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        mDoneButton.setTitleColor(themeData.getLabelColorForTheme(1, theme), 0);
    }

    @Override
    public void didRequestToClose() {
        // A close request during recording pauses and prompts; the answer comes back through
        // didClickButtonAtIndex under taskSaveFile. Otherwise the recorder is stopped before the
        // popup closes.
        if (mAudioRecorder.isRecording()) {
            pauseRecording();
            promptMessageWithNumber(taskSaveFile,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_popup_001, "녹음 중 입니다."),
                    BKResources.getLocalizedString(R.string.label_continue, "계속하기"),
                    BKResources.getLocalizedString(R.string.label_close, "닫기"),
                    null);
        } else {
            stopRecording();
            super.didRequestToClose();
        }
    }

    // Action Handler

    public void doneButtonPressed(View sender) {
        // The flag is set before stop so the recorder's finish callback sees it and saves; a close
        // without Done leaves it false and the temp file is not moved.
        mRequestToSave = true;
        stopRecording();
    }

    // BKCountDownView.Delegate

    @Override
    public void countDownViewDidReachToZero(BKCountDownView countDownView) {
        mCountDownView.setHidden(true);
        BKView.setHidden(mRecorderView, false);
        startRecording();
    }

    @Override
    public Drawable countDownViewGetImageForSecond(BKCountDownView countDownView, int second) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // For second 3 this requests bookview_popup_count_3.png from the current theme.
        String name = String.format("bookview_popup_count_%d.png", second);
        return themeData.getImageNamed(name, mTheme, "BookView");
    }

    // BKTimerLabel.DataSource

    @Override
    public long getTimeIntervalInTimerLabel(final BKTimerLabel timerLabel) {
        return mAudioRecorder.getCurrentTime();
    }

    @Override
    public Drawable getBackgroundImageInTimerLabel(final BKTimerLabel timerLabel, int seconds) {
        // The limit is checked first, so it wins once both thresholds are passed: with warn 50 and
        // limit 60, second 55 shows the warning image and second 60 the limit image. A -1
        // threshold or a missing image skips that check.
        if (mLimitSeconds != -1 && mLimitImage != null && seconds >= mLimitSeconds) {
            return mLimitImage;
        }
        if (mWarnSeconds != -1 && mWarnImage != null && seconds >= mWarnSeconds) {
            return mWarnImage;
        }
        return mNormalImage;
    }

    // BKAudioRecorder.Delegate

    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean flag) {
        // Only after Done is the file kept. The final path swaps the data path's extension for m4a
        // (.../note.caf becomes .../note.m4a), any file already there is removed so the move can
        // land, and the .tmp file is moved in. The alert's handler then closes the popup through
        // didRequestToClose.
        if (mRequestToSave) {
            String recordPath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
            String tempPath = recordPath + ".tmp";
            recordPath = BKString.getStringByAppendingPathExtension(BKString.getStringByDeletingPathExtension(recordPath), "m4a");
            if (BKFileManager.fileExistsAtPath(recordPath)) {
                BKFileManager.removeItemAtPath(recordPath);
            }
            BKFileManager.moveItemAtPath(tempPath, recordPath);
            final String message = BKResources.getLocalizedString(R.string.msg_popup_002,"녹음 파일을 저장하였습니다.");
            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object param) {
                    didRequestToClose();
                }
            });
        }
    }

    // Alert Button

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        // Only the close prompt tagged taskSaveFile is handled here: button index 1 closes and any
        // other index resumes recording. Other prompts go to the superclass.
        if (number == PapyrusAudioRecorderView.taskSaveFile) {
            if (buttonIndex == 1) {
                didRequestToClose();
            } else {
                resumeRecording();
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

    // Object

    @Override
    public void release() {
        // The recorder and the timer are stopped after the superclass release, so a view discarded
        // in the middle of a recording stops them too.
        super.release();
        stopRecording();
    }
}
