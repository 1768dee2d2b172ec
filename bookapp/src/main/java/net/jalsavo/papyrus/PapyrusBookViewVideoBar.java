/*
 * Bar that plays a book's videos in an embedded video view, holding a control bar, time slider,
 * time labels and play/pause buttons as subviews. As with the toolbar, subviews are built in code
 * when there are no layout attributes, or looked up by tag after inflation. A video name is
 * resolved to a URI first through the book's "Videos" resources and otherwise through an mp4 file
 * in the book's "Records" data; playback then loads the URI and starts at once. pause and stop act
 * only on the video view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;

public class PapyrusBookViewVideoBar extends PapyrusBookViewMediaBar implements BKSlider.Delegate {
    public interface Delegate extends PapyrusBookViewMediaBar.Delegate {
    }

    protected Delegate mDelegate;

    protected BKVideoView mVideoView;
    protected BKView mControlBar;
    protected BKSlider mTimeSlider;
    protected BKLabel mPlayingTimeLabel;
    protected BKLabel mDuringTimeLabel;
    protected BKButton mPlayButton;
    protected BKButton mPauseButton;

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Subviews are created here only for views built from code; inflated layouts fill them in
        // onInflateView by tag.
        if (attrs == null) {
            mVideoView = new BKVideoView(getContext());
            mControlBar = new BKView(getContext());
            mTimeSlider = new BKSlider(getContext());
            mPlayingTimeLabel = new BKLabel(getContext());
            mDuringTimeLabel = new BKLabel(getContext());
            mPlayButton = new BKButton(getContext());
            mPauseButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mVideoView = findViewWithTag("videoView", BKVideoView.class);
        mControlBar = findViewWithTag("controlBar", BKView.class);
        mTimeSlider = findViewWithTag("timeSlider", BKSlider.class);
        mPlayingTimeLabel = findViewWithTag("playingTimeLabel", BKLabel.class);
        mDuringTimeLabel = findViewWithTag("duringTimeLabel", BKLabel.class);
        mPlayButton = findViewWithTag("playButton", BKButton.class);
        mPauseButton = findViewWithTag("pauseButton", BKButton.class);
    }

    public void setVideoView(BKVideoView videoView) {
        mVideoView = videoView;
    }

    public BKVideoView getVideoView() {
        return mVideoView;
    }

    public void setControlBar(BKView controlBar) {
        mControlBar = controlBar;
    }

    public BKView getControlBar() {
        return mControlBar;
    }

    public void setTimeSlider(BKSlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    public BKSlider getTimeSlider() {
        return mTimeSlider;
    }

    public void setPlayingTimeLabel(BKLabel playingTimeLabel) {
        mPlayingTimeLabel = playingTimeLabel;
    }

    public BKLabel getPlayingTimeLabel() {
        return mPlayingTimeLabel;
    }

    public void setDuringTimeLabel(BKLabel duringTimeLabel) {
        mDuringTimeLabel = duringTimeLabel;
    }

    public BKLabel getDuringTimeLabel() {
        return mDuringTimeLabel;
    }

    public void setPlayButton(BKButton playButton) {
        mPlayButton = playButton;
    }

    public BKButton getPlayButton() {
        return mPlayButton;
    }

    public void setPauseButton(BKButton pauseButton) {
        mPauseButton = pauseButton;
    }

    public BKButton getPauseButton() {
        return mPauseButton;
    }

    public PapyrusBookViewVideoBar(Context context) {
        super(context);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * When neither lookup finds the video, nothing is loaded or played and the call returns
     * without signaling it.
     */
    public void playVideoNamed(String videoName, PapyrusBook book) {
        Uri url = getURLForVideoNamed(videoName, book);
        if (url != null) {
            // Loads the URI with BKMediaTime.getFullTime() and starts playing right after.
            mVideoView.loadWithURL(url, BKMediaTime.getFullTime());
            mVideoView.play();
        }
    }

    /**
     * Skips the name lookup and loads the given URI directly, then plays.
     */
    public void playVideoWithURL(Uri url) {
        mVideoView.loadWithURL(url, BKMediaTime.getFullTime());
        mVideoView.play();
    }

    @Override
    public void pause() {
        // Only the video view is paused; the play and pause buttons are not touched here.
        mVideoView.pause();
    }

    @Override
    public void stop() {
        mVideoView.stop();
    }

    /**
     * Returns null when the video is neither a "Videos" resource nor an existing mp4 in the book's
     * "Records" data.
     */
    protected Uri getURLForVideoNamed(String videoName, PapyrusBook book) {
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();

        Uri url;
        // The book's packaged "Videos" resources are checked first; a hit is used without checking
        // the records.
        String videoPath = resourceLoader.getResourcePathWithName(videoName, "Videos");
        if (videoPath != null) {
            url = resourceLoader.getURLForFileAtPath(videoPath);
        } else {
            // The data path's extension is replaced with mp4, so a name resolving to
            // "dir/clip.mov" is looked up as "dir/clip.mp4".
            videoPath = book.getDataPathWithName(videoName, "Records");
            videoPath = BKString.getStringByDeletingPathExtension(videoPath);
            videoPath = BKString.getStringByAppendingPathExtension(videoPath, "mp4");

            // The file must exist on disk; otherwise the result is null.
            url = BKFileManager.fileExistsAtPath(videoPath) ? resourceLoader.getURLForFileAtPath(videoPath) : null;
        }

        return url;
    }

    /*
     * BKSlider delegate
     */
    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
    }
}
