/*
 * Plays a video inside a web view that loads a bundled HTML page and script, driving it by
 * evaluating JavaScript calls such as playVideo(), pauseVideo() and seekTo() and receiving the
 * page's events as navigations to "video:" URLs, which webViewShouldStartLoadWithURL handles.
 * Calls made before the page reports "initialize" are only recorded in flags (mPlaysWhenLoad,
 * mShouldSeekToTime, mCurrentTime) and applied once configuration is done. A BKMediaTime window
 * clips playback: times are kept in absolute milliseconds, reported relative to its begin time,
 * and two 100 ms timers poll the current time and stop or loop at the end time. A preview view is
 * held for a minimum time before playback continues, and tap-toggled overlay controls auto-hide
 * after a minimum control time; both use Date stamps so that stale delayed blocks do nothing. The
 * delegate hears of each state change and supplies the optional views.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Registers itself as its own web view's delegate, so the page's navigations come back here. The
 * Java side counts in milliseconds, while the page takes and returns seconds, hence the divisions
 * and multiplications by 1000.
 */
@SuppressWarnings("WeakerAccess")
public class BKWebVideoView extends BKView implements BKWebView.Delegate {
    /**
     * play() never sets Playing itself; only the page's "playing" event does, while pause(),
     * stop() and the "paused" and "finished" events set the other two states.
     */
    public enum BKWebVideoViewState {
        Stopped,
        Playing,
        Paused,
    }

    /**
     * Every call on the delegate is guarded by a null check, so each callback is optional in
     * practice. If the preview getter returns null, a default image view is used instead; if a
     * control getter returns null, no control is shown.
     */
    public interface Delegate {
        void webVideoViewDidInitializeVideo(BKWebVideoView bkWebVideoView);
        void webVideoViewDidReadyToPlay(BKWebVideoView bkWebVideoView);
        void webVideoViewDidStartPlaying(BKWebVideoView bkWebVideoView);
        void webVideoViewDidPausePlaying(BKWebVideoView bkWebVideoView);
        void webVideoViewDidFinishPlaying(BKWebVideoView bkWebVideoView, boolean reachedEndTime);
        void webVideoViewNotAvailable(BKWebVideoView bkWebVideoView, String reason);
        void webVideoViewDidBeginFullscreen(BKWebVideoView bkWebVideoView);
        void webVideoViewDidEndFullscreen(BKWebVideoView bkWebVideoView);
        ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView bkWebVideoView);
        void webVideoViewDidShowPreview(BKWebVideoView bkWebVideoView);
        BKView getPreviewViewForWebVideoView(BKWebVideoView bkWebVideoView);
        BKView getAlternateControlForWebVideoView(BKWebVideoView bkWebVideoView);
        BKView getFullscreenControlForWebVideoView(BKWebVideoView bkWebVideoView);
        boolean webVideoViewIsInLandscape(BKWebVideoView bkWebVideoView);
    }

    private Delegate mDelegate;

    protected BKWebView mWebView;
    protected BKView mPreviewView;
    protected BKView mAlternateControl;
    protected BKView mFullscreenControl;
    /**
     * Starts as Stopped in initAttributes and is changed both by local calls and by page events.
     */
    protected BKWebVideoViewState mState;
    private Uri mUrl;
    private String mTitle;
    private String mAuthor;
    /**
     * False from loadWebView until the page sends "initialize"; play, pause, stop and seekTo only
     * touch the page when it is true and otherwise just record their intent.
     */
    protected boolean mConfigureDone;
    /**
     * Non-null exactly while polling runs; the timer handlers test it, so a message already queued
     * when the timer is stopped is dropped.
     */
    protected Timer mTimeTimer;
    /**
     * Runs only when the playing window has a positive end time; it checks the polled current time
     * against that end time.
     */
    protected Timer mEndTimer;
    private boolean mAutoplay;
    private boolean mRepeats;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private Drawable mPreviewDrawable;
    /**
     * In milliseconds; a "playing" event that arrives sooner than this after the preview was shown
     * is paused until the time has passed.
     */
    private long mMinimumPreviewTime;
    /**
     * Stamped by configurePreview and cleared once the delayed play fires; the delayed block
     * compares it by equality, so a newer stamp cancels an older pending block.
     */
    protected Date mPreviewDate;
    private long mMinimumControlTime;
    /**
     * Non-null while an auto-hide countdown for the controls is pending; play, pause, stop and
     * seekTo restart the countdown only when it is set.
     */
    protected Date mControlDate;
    protected boolean mControlLocked;
    /**
     * Set only while mConfigureDone is false; the "initialize" handler and getOptions read it to
     * start playback as soon as the page is ready.
     */
    private boolean mPlaysWhenLoad;
    protected BKMediaTime mPlayingTime;
    /**
     * Absolute position in milliseconds within the whole video, not relative to the playing
     * window; getCurrentTime does the subtraction.
     */
    protected long mCurrentTime;
    protected long mDuration;
    /**
     * True for 500 ms after a seek or loop, so an in-flight poll that still carries the old
     * position cannot overwrite the new one.
     */
    protected boolean mSeekingTime;
    protected boolean mReachedEndTime;
    /**
     * True between play() and the page's "playing" event, so a tap during that gap shows the
     * controls instead of calling play() a second time.
     */
    protected boolean mRequestToPlay;
    /**
     * Set on "ready" and consumed on the next "playing" event, which then queries the duration,
     * title and author.
     */
    protected boolean mNeedsUpdatingInfo;
    /**
     * Asks the next "playing" event to seek to mCurrentTime; it is set when a begin time is
     * configured or when seekTo is called before configuration.
     */
    protected boolean mShouldSeekToTime;
    private boolean mSimulatesFullscreen;

    public BKWebVideoView(Context context) {
        super(context);
    }

    public BKWebVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Gives mPlayingTime a value before any load, so the time getters and play() can
        // dereference it.
        mPlayingTime = BKMediaTime.getFullTime();
        mState = BKWebVideoViewState.Stopped;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The web view fills this view and resizes with it; setting the delegate here routes the
        // page's "video:" navigations to this class.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // JavaScript is required, since every control and query in this class goes through
        // evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        addView(mWebView);
    }

    /**
     * Besides storing the delegate, this detaches this view as the web view's delegate when null
     * and re-attaches it otherwise.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
        if (delegate == null) {
            mWebView.setDelegate(null);
        } else {
            mWebView.setDelegate(this);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay() {
        return mAutoplay;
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

    public void setPreviewDrawable(Drawable previewDrawable) {
        mPreviewDrawable = previewDrawable;
    }

    public Drawable getPreviewDrawable() {
        return mPreviewDrawable;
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

    /**
     * Has no setter; play(), pause() and stop() set it before configuration, and the "initialize"
     * handler clears it.
     */
    public boolean playsWhenLoad() {
        return mPlaysWhenLoad;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    /**
     * The order matters: the chrome client must exist before the page loads, loadWebView resets
     * the configuration flags, configureTime then sets the window and any pending begin seek, and
     * configurePreview stamps the preview start. The page's "initialize" event arrives later and
     * finishes the setup using mUrl.
     */
    public void loadWithURL(Uri url, BKMediaTime playingTime) {
        mUrl = url;

        configureChromeClient();
        loadWebView();
        configureTime(playingTime);
        configurePreview();
    }

    /**
     * Pauses the web view, stops both timers and forgets the URL; mConfigureDone stays as it was
     * until the next loadWebView.
     */
    public void unload() {
        unloadWebView();

        if (mTimeTimer != null) {
            stopTimeTimer();
        }
        if (mEndTimer != null) {
            stopEndTimer();
        }

        mUrl = null;
    }

    /**
     * Before configuration this only records the wish to play; after it, the page is told to play,
     * the end timer starts if an end time is set, and a pending control countdown is restarted
     * unless the controls are locked.
     */
    public void play() {

        if (!mConfigureDone) {
            mPlaysWhenLoad = true;
        } else {
            mWebView.evaluateJavascript("playVideo()");

            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }
            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }
            mRequestToPlay = true;
        }

    }

    /**
     * After configuration, Paused is set locally right away rather than waiting for the page's
     * "paused" event.
     */
    public void pause() {

        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
        } else {
            mWebView.evaluateJavascript("pauseVideo()");

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }
            mState = BKWebVideoViewState.Paused;
            mRequestToPlay = false;
            mPlaysWhenLoad = false;
        }

    }

    /**
     * mReachedEndTime is true only when handleEndTimer triggered this stop, so the delegate can
     * tell a manual stop from reaching the end; it is cleared right after being reported.
     */
    public void stop() {

        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
        } else {
            mWebView.evaluateJavascript("stopVideo()");

            if (mTimeTimer != null) {
                stopTimeTimer();
            }
            // The end-time test is redundant with the null test, since startEndTimer is only
            // called when the end time is positive.
            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }
            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }
            mState = BKWebVideoViewState.Stopped;
            mRequestToPlay = false;
            mPlaysWhenLoad = false;
            if (mDelegate != null) {
                mDelegate.webVideoViewDidFinishPlaying(this, mReachedEndTime);
            }
            mReachedEndTime = false;
        }

    }

    /**
     * Takes time relative to the begin time. For example, with begin 10000 and seekTo(5000), the
     * page gets seekTo(15.000000) and mCurrentTime becomes 15000; before configuration the value
     * is only stored and then applied on the next "playing" event.
     */
    public void seekTo(long time) {
        if (!mConfigureDone) {
            mCurrentTime = mPlayingTime.getBeginTime() + time;
            mShouldSeekToTime = true;
        } else {
            // Locale.US keeps the decimal separator a dot, so the JavaScript parses the number.
            String js = String.format(Locale.US, "seekTo(%f)", (mPlayingTime.getBeginTime() + time) / 1000.0f);
            mWebView.evaluateJavascript(js);

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }
            mCurrentTime = mPlayingTime.getBeginTime() + time;
            mShouldSeekToTime = false;

            // Polling only ever moves mCurrentTime forward, so after a backward seek an old,
            // larger polled value would undo the seek; the 500 ms window prevents that.
            avoidUpdatingTimeForInterval(500);
        }
    }

    public boolean isPlaying() {
        return mState == BKWebVideoViewState.Playing;
    }

    public boolean isPaused() {
        return mState == BKWebVideoViewState.Paused;
    }

    public boolean isStopped() {
        return mState == BKWebVideoViewState.Stopped;
    }

    /**
     * When fullscreen is simulated this does nothing; only the page's own fullscreen is driven
     * from here.
     */
    public void enterFullscreen() {

        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("enterFullscreen()");
        }

    }

    public void updateFullscreen() {
        if (mSimulatesFullscreen) {
            // FIXME: To be implemented
        }
    }

    public void exitFullscreen() {

        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("exitFullscreen()");
        }

    }

    /**
     * Fullscreen is inferred from where the web view sits: it counts as fullscreen once the web
     * view is no longer inside this view, as after attachWebViewToRootView.
     */
    public boolean isFullscreenMode() {
        return !isDescendantOfView(mWebView, this);
    }

    /**
     * Only applies while the web view is inline. The shown state is alpha 1 with visible children,
     * and touchesEnded detects that state by testing for alpha 1.
     */
    public void showAlternateControl() {
        if (mAlternateControl != null && isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(1);
            for (int i = 0, size = mAlternateControl.getChildCount(); i < size; ++i) {
                setHidden(mAlternateControl.getChildAt(i), false);
            }
            if (!mControlLocked) {
                startControlTime();
            }
        }
    }

    /**
     * The hidden state is alpha 0.1 with every child hidden, the same state enableAlternateControl
     * creates.
     */
    public void hideAlternateControl() {
        if (mAlternateControl != null && isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(0.1f);
            for (int i = 0, size = mAlternateControl.getChildCount(); i < size; ++i) {
                setHidden(mAlternateControl.getChildAt(i), true);
            }
            cancelControlTime();
        }
    }

    /**
     * Keeps the controls up by dropping the countdown; while locked, showing the controls or
     * tapping does not start a new one.
     */
    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    /**
     * Restarts the countdown before clearing the lock, so the controls hide after
     * mMinimumControlTime if that is positive.
     */
    public void unlockControl() {
        startControlTime();
        mControlLocked = false;
    }

    /**
     * Reports time relative to the begin time, clamped at zero. For example, with begin 10000, an
     * mCurrentTime of 15000 gives 5000 and one of 8000 gives 0; with no positive begin time the
     * raw value is returned.
     */
    public long getCurrentTime() {
        return mPlayingTime.getBeginTime() > 0 ? Math.max(mCurrentTime - mPlayingTime.getBeginTime(), 0) : mCurrentTime;
    }

    /**
     * Three cases. An end time of 0 means play to the video's end, so with a 60000 video and begin
     * 10000 this gives 50000. A positive end time gives end minus begin, so end 30000 and begin
     * 10000 give 20000. A negative end time returns mDuration unchanged.
     */
    public long getDuration() {
        return mPlayingTime.getEndTime() == 0 ? Math.max(mDuration - mPlayingTime.getBeginTime(), 0) : mPlayingTime.getEndTime() > 0 ? Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0) : mDuration;
    }

    public void setScrollEnabled(boolean scrollEnabled) {

    }

    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * The page is loaded with a localhost base URL. The alternate control is created only once and
     * only while the web view is inline. Resetting mPlaysWhenLoad here means a play() made before
     * loadWithURL is discarded; only calls between the load and "initialize" carry over.
     */
    protected void loadWebView() {
        String htmlPath = getPathForHtmlFile();
        String html = BKAssetManager.getStringWithContentsOfFile(htmlPath);
        mWebView.loadHtmlString(html, "http://localhost");

        if (mAlternateControl == null && isDescendantOfView(mWebView, this)) {
            enableAlternateControl();
        }

        mConfigureDone = false;
        mPlaysWhenLoad = false;
    }

    protected void unloadWebView() {
        mWebView.onPause();
    }
    /**
     * Runs on the page's "initialize" event, before configureVideo calls initialize(...).
     */
    protected void loadVideoScript() {
        String scriptPath = getPathForScriptFile();
        String script = BKAssetManager.getStringWithContentsOfFile(scriptPath);
        mWebView.evaluateJavascript(script);
    }
    /**
     * Protected so that subclasses can point to another page; the path is read through
     * BKAssetManager.
     */
    protected String getPathForHtmlFile() {
        return "BaseKit/webvideo.html";
    }
    protected String getPathForScriptFile() {
        return "BaseKit/webvideo.js";
    }
    /**
     * Sends the URL and the options to the page; the options JSON is inserted unquoted as an
     * object literal. This dereferences mUrl, so it depends on loadWithURL having set it.
     */
    protected void configureVideo() {
        String optionsJson = BKJsonWriter.stringWithDict(getOptions());
        // Escape the URL so it stays inside the single-quoted JavaScript string
        String escapedUrl = mUrl.toString().replace("\\", "\\\\").replace("'", "\\'");
        String js = String.format("initialize('%s', %s)", escapedUrl, optionsJson);
        mWebView.evaluateJavascript(js);
    }
    /**
     * For example, begin 10000 and end 30000 give mDuration 30000, mCurrentTime 10000 and a
     * pending seek. With non-positive values both fields become 0 and no seek is queued.
     */
    protected void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        mDuration = playingTime.getEndTime() > 0 ? playingTime.getEndTime() : 0;
        mCurrentTime = playingTime.getBeginTime() > 0 ? playingTime.getBeginTime() : 0;
        if (playingTime.getBeginTime() > 0) {
            mShouldSeekToTime = true;
        }
        mReachedEndTime = false;
        // Every load of a new clip passes here, so the previous clip's end timer stops with it.
        if (mEndTimer != null) {
            stopEndTimer();
        }
    }
    /**
     * The stamp is renewed on every load, which cancels any preview play still pending from an
     * earlier load. A new preview view is made only when none is present, since "playing" removes
     * it once playback really starts.
     */
    protected void configurePreview() {
        mPreviewDate = new Date();

        if (mPreviewView == null) {
            enablePreviewView();
        }
        if (mDelegate != null) {
            mDelegate.webVideoViewDidShowPreview(this);
        }
    }

    /**
     * Builds a new chrome client on each load, handing it the delegate's fullscreen container
     * (which may be null); the callback toggles the window between fullscreen and normal.
     */
    protected void configureChromeClient() {
        ViewGroup fullscreenView = mDelegate != null ? mDelegate.getFullscreenViewForWebVideoView(this) : null;
        BKWebChromeClient webChromeClient = new BKWebChromeClient(mWebView, fullscreenView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen sets the fullscreen and keep-screen-on flags and low-profile
                // system UI; leaving clears those same two flags and restores visible UI. The
                // delegate's fullscreen callbacks can also come from the page's beginfullscreen
                // and endfullscreen events.
                Window window = BaseKit.getMainWindow();
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidBeginFullscreen(BKWebVideoView.this);
                    }
                } else {
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidEndFullscreen(BKWebVideoView.this);
                    }
                }
            }
        });
        if (fullscreenView != null) {
            // Raises the container above its siblings, so that video moved into it is drawn on
            // top.
            fullscreenView.bringToFront();
        }
        mWebView.setWebChromeClient(webChromeClient);
    }

    /**
     * Runs on "ready"; the info is only fetched again on the next "playing" event.
     */
    protected void resetVideoInfo() {
        mDuration = 0;
        mTitle = "";
        mAuthor = "";
        mNeedsUpdatingInfo = true;
    }

    /**
     * All three queries are asynchronous, so the flag clears at once while the values arrive
     * later; until then the getters return the reset values.
     */
    protected void updateVideoInfo() {
        updateDuration();
        updateTitle();
        updateAuthor();
        mNeedsUpdatingInfo = false;
    }

    /**
     * The page returns seconds as text, so "12.5" becomes 12500 ms; an empty result leaves the
     * previous value.
     */
    protected void updateDuration() {

        mWebView.evaluateJavascript("getDuration()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String durationString) {

                if (durationString.length() > 0) {
                    mDuration = (long)(BKString.getFloatValue(durationString) * 1000.0f);
                }

            }
        });

    }

    /**
     * Uses Math.max, so polling can only move the time forward; backward moves come from seekTo
     * and looping. Results are ignored while mSeekingTime is set.
     */
    protected void updateCurrentTime() {

        mWebView.evaluateJavascript("getCurrentTime()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String currentTimeString) {

                if (!mSeekingTime) {
                    if (currentTimeString.length() > 0) {
                        mCurrentTime = Math.max((long) (BKString.getFloatValue(currentTimeString) * 1000.0f), mCurrentTime);
                    }
                }

            }
        });

    }

    /**
     * The result arrives as a JSON-encoded string, and the greedy pattern takes everything between
     * the first and last double quote, so "\"My clip\"" yields My clip; escape sequences inside
     * are not decoded.
     */
    protected void updateTitle() {

        mWebView.evaluateJavascript("getTitle()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String titleJson) {

                if (titleJson.length() > 0) {
                    mTitle = BKString.searchStringWithPattern(titleJson, "\"(.*)\"", 1);
                }

            }
        });

    }

    protected void updateAuthor() {

        mWebView.evaluateJavascript("getAuthor()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String authorJson) {

                if (authorJson.length() > 0) {
                    mAuthor = BKString.searchStringWithPattern(authorJson, "\"(.*)\"", 1);
                }

            }
        });

    }

    /**
     * Delivers its ticks through a main-looper Handler about every 100 ms, so handleTimeTimer and
     * the fields it touches run on the UI thread.
     */
    protected void startTimeTimer() {
        mTimeTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message mesg) {

                if (mTimeTimer != null) {
                    handleTimeTimer();
                }
            }
        });
    }

    /**
     * Requires a non-null timer; every caller checks first.
     */
    protected void stopTimeTimer() {
        mTimeTimer.cancel();
        mTimeTimer = null;
    }

    protected void handleTimeTimer() {
        updateCurrentTime();
    }

    /**
     * Same 100 ms main-thread delivery as the time timer; it is started by play() or by the
     * "initialize" handler when an end time is set.
     */
    protected void startEndTimer() {
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message mesg) {

                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    /**
     * Uses the polled mCurrentTime, so the end is noticed up to a poll interval plus a JavaScript
     * round trip late. For example, with end 30000 and a polled 30050, a repeating view seeks back
     * to the begin time; otherwise mReachedEndTime is set and stop() reports it to the delegate.
     */
    protected void handleEndTimer() {

        if (mPlayingTime.getEndTime() < mCurrentTime) {

            if (mRepeats) {
                String js = String.format(Locale.US, "seekTo(%f)", mPlayingTime.getBeginTime() / 1000.0f);
                mWebView.evaluateJavascript(js);

                mCurrentTime = mPlayingTime.getBeginTime();

                avoidUpdatingTimeForInterval(500);
            } else {
                mReachedEndTime = true;
                stop();
            }

        }

    }
    /**
     * Opens a window of the given length in milliseconds during which updateCurrentTime ignores
     * results.
     */
    protected void avoidUpdatingTimeForInterval(long interval) {
        mSeekingTime = true;
        BaseKit.performBlockAfterDelay(interval, new Runnable() {
            @Override
            public void run() {
                mSeekingTime = false;
            }
        });
    }

    /**
     * Converts the bounds into root-view coordinates so the video stays at the same place on
     * screen after it is moved; after this, isFullscreenMode returns true.
     */
    protected void attachWebViewToRootView() {
        mWebView.setFrame(convertRect(getBounds(), this, getRootView()));
        BKView.addView((ViewGroup)getRootView(), mWebView);
    }

    /**
     * Restores the frame relative to this view; isFullscreenMode then returns false.
     */
    protected void putWebViewBackInPlace() {
        mWebView.setFrame(getBounds());
        addView(mWebView);
    }

    /**
     * Places the preview directly above the web view in drawing order; mPreviewView is stored even
     * when null, so configurePreview retries on the next load.
     */
    protected void enablePreviewView()
    {
        BKView previewView = getPreviewView();
        if (previewView != null) {
            previewView.setFrame(mWebView.getFrame());
            addView(previewView, indexOfChild(mWebView) + 1);
        }
        mPreviewView = previewView;
    }
    protected void removePreviewView() {
        if (mPreviewView != null) {
            mPreviewView.removeFromSuperview();
        }
        mPreviewView = null;
    }
    /**
     * Uses the delegate's view when it gives a non-null one, and otherwise the default image view.
     */
    protected BKView getPreviewView() {
        BKView previewView;
        return mDelegate != null && (previewView = mDelegate.getPreviewViewForWebVideoView(this)) != null ? previewView : getDefaultPreviewView();
    }
    /**
     * Hidden when no drawable is set, so mPreviewView still exists but shows nothing.
     */
    protected BKView getDefaultPreviewView() {
        BKImageView iv = new BKImageView(getContext(), getBounds());
        iv.setImageDrawable(mPreviewDrawable);
        iv.setBackgroundColor(Color.TRANSPARENT);
        iv.setScaleMode(BKContentMode.FILL);
        iv.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        iv.setHidden(mPreviewDrawable == null);
        return iv;
    }

    /**
     * Waits only for the rest of the minimum time; for example, a minimum of 2000 with the preview
     * shown 500 ms ago gives a 1500 ms delay, and a negative remainder becomes 0. Clearing
     * mPreviewDate after play() lets the next "playing" event remove the preview.
     */
    protected void schedulePreviewTime() {
        long gapTime = new Date().getTime() - mPreviewDate.getTime();
        final Date lastPreviewDate = mPreviewDate;

        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - gapTime, 0), new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate != null && lastPreviewDate.equals(mPreviewDate)) {
                    play();
                    mPreviewDate = null;
                }
            }
        });
    }
    /**
     * Requires a non-null mPreviewDate; the "playing" handler checks it first.
     */
    protected boolean reachesMinimumPreviewTime() {
        long gapTime = new Date().getTime() - mPreviewDate.getTime();
        return gapTime > mMinimumPreviewTime;
    }

    /**
     * The control starts in the hidden state, with alpha 0.1 and children hidden, covers the web
     * view's frame, and names this view as its touch responder.
     */
    protected void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();
        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mWebView.getFrame());
            alternateControl.setAlpha(0.1f);
            for (int i = 0, size = alternateControl.getChildCount(); i < size; ++i) {
                View subview = alternateControl.getChildAt(i);
                setHidden(subview, true);
            }
            addView(alternateControl);
        }
        mAlternateControl = alternateControl;
    }
    protected void removeAlternateControl() {
        if (mAlternateControl != null) {
            mAlternateControl.removeFromSuperview();
        }
        mAlternateControl = null;
    }
    protected BKView getAlternateControl() {
        return mDelegate != null ? mDelegate.getAlternateControlForWebVideoView(this) : null;
    }


    /**
     * Unlike the alternate control, this one is added to the root view and copies the web view's
     * transform as well as its frame.
     */
    protected void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();
        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(mWebView.getTransform());
            fullscreenControl.setFrame(mWebView.getFrame());
            fullscreenControl.setAlpha(0.1f);
            for (int i = 0, size = fullscreenControl.getChildCount(); i < size; ++i) {
                View subview = fullscreenControl.getChildAt(i);
                setHidden(subview, true);
            }
            BKView.addView((ViewGroup)getRootView(), fullscreenControl);
        }
        mFullscreenControl = fullscreenControl;
    }
    protected void removeFullscreenControl() {
        if (mFullscreenControl != null) {
            mFullscreenControl.removeFromSuperview();
        }
        mFullscreenControl = null;
    }
    protected BKView getFullscreenControl() {
        return mDelegate != null ? mDelegate.getFullscreenControlForWebVideoView(this) : null;
    }

    /**
     * With a minimum control time of 0 the stamp is set but nothing is scheduled, so the controls
     * stay until tapped away.
     */
    protected void startControlTime() {
        mControlDate = new Date();

        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }
    protected void cancelControlTime() {
        mControlDate = null;
    }
    /**
     * When the block fires it hides whichever control matches the current mode; a stamp changed or
     * cleared in the meantime means a newer countdown or a cancel took over, so nothing happens.
     */
    protected void scheduleControlTime() {
        long gapTime = new Date().getTime() - mControlDate.getTime();
        final Date lastControlDate = mControlDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - gapTime, 0), new Runnable() {
            @Override
            public void run() {
                if (mControlDate != null && lastControlDate.equals(mControlDate)) {
                    BKView control = isFullscreenMode() ? mFullscreenControl : mAlternateControl;
                    if (control != null) {
                        control.setAlpha(0.1f);
                        for (int i = 0, size = control.getChildCount(); i < size; ++i) {
                            setHidden(control.getChildAt(i), true);
                        }
                    }
                    mControlDate = null;
                }
            }
        });
    }

    /**
     * Requires a non-null mControlDate.
     */
    protected boolean reachesMinimumControlTime() {
        long gapTime = new Date().getTime() - mControlDate.getTime();
        return gapTime > mMinimumControlTime;
    }

    protected Size getScreenSizeForFullscreen() {
        boolean isLandscape = isLandscape();
        return BKView.getBounds(getRootView()).size();
    }

    protected AffineTransform getTransformForFullscreen() {
        boolean isLandscape = isLandscape();
        return AffineTransform.identity();
    }

    /**
     * Without a delegate, portrait is assumed.
     */
    protected boolean isLandscape() {
        return mDelegate != null ? mDelegate.webVideoViewIsInLandscape(this) : false;
    }

    /**
     * Each value is a string, and keys are only present when their flag applies. For example, a
     * play() made before "initialize" adds "autoplay" even when autoplay is off.
     */
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();
        if (isAutoplay() || playsWhenLoad()) {
            options.put("autoplay", "1");
        }
        if (repeats()) {
            options.put("loop", "1");
        }
        if (playsInline()) {
            options.put("playsinline", "1");
        }
        if (isControlHidden()) {
            options.put("controls", "0");
        }
        return options;
    }

    // Delegate
    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView theWebView, Uri url) {

        if (!url.getScheme().equals("video")) {

            return true;

        } else {

            if (url.getHost().equals("initialize")) {

                // The script runs before configureVideo, and playback starts only after
                // configuration, so a play() made during loading takes effect here.
                loadVideoScript();

                configureVideo();

                if (mPlaysWhenLoad) {

                    mWebView.evaluateJavascript("playVideo()");

                    if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                        startEndTimer();
                    }

                }

                // Cleared only after the deferred play has been sent, so that calls from here on
                // go straight to the page.
                mConfigureDone = true;
                mPlaysWhenLoad = false;
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidInitializeVideo(this);
                }

            } else if (url.getHost().equals("ready")) {

                // A new video is ready, so the old info is dropped and fetched again once playing
                // starts.
                resetVideoInfo();

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidReadyToPlay(this);
                }

            } else if (url.getHost().equals("playing")) {

                mState = BKWebVideoViewState.Playing;
                // mCurrentTime is already absolute here, so no begin offset is added, unlike in
                // seekTo.
                if (mShouldSeekToTime) {
                    String js = String.format(Locale.US, "seekTo(%f)", mCurrentTime / 1000.0f);
                    mWebView.evaluateJavascript(js);
                }
                mShouldSeekToTime = false;
                mRequestToPlay = false;

                if (mTimeTimer == null) {
                    startTimeTimer();
                }
                if (mNeedsUpdatingInfo) {
                    updateVideoInfo();
                }

                // While the minimum preview time has not yet passed, playback is paused and
                // resumed later by schedulePreviewTime; otherwise the preview is removed and the
                // delegate told.
                if (mPreviewDate != null && !reachesMinimumPreviewTime()) {

                    pause();

                    schedulePreviewTime();

                } else {

                    removePreviewView();

                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidStartPlaying(this);
                    }

                }

            } else if (url.getHost().equals("paused")) {

                mState = BKWebVideoViewState.Paused;
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidPausePlaying(this);
                }

            } else if (url.getHost().equals("finished")) {

                // For looping, the page is sent back to the begin time of the window rather than
                // the start of the video.
                if (mRepeats) {
                    String js = String.format(Locale.US, "seekTo(%f)", mPlayingTime.getBeginTime() / 1000.0f);
                    mWebView.evaluateJavascript(js);
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mShouldSeekToTime = false;
                    avoidUpdatingTimeForInterval(500);
                } else {
                    mState = BKWebVideoViewState.Stopped;
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mRequestToPlay = false;
                    if (mTimeTimer != null) {
                        stopTimeTimer();
                    }
                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidFinishPlaying(this, true);
                    }
                }

            } else if (url.getHost().equals("notavailable")) {

                String reason = url.getPath().substring(1);
                if (mDelegate != null) {
                    mDelegate.webVideoViewNotAvailable(this, reason);
                }

            } else if (url.getHost().equals("beginfullscreen")) {

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidBeginFullscreen(this);
                }

            } else if (url.getHost().equals("endfullscreen")) {

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidEndFullscreen(this);
                }

            }

            // Returning false keeps the web view from navigating to the event URL.
            return false;
        }

    }

    // BKWebView Delegate
    @Override
    public void webViewDidStartLoad(BKWebView bkWebView) {

    }

    @Override
    public void webViewDidFinishLoad(BKWebView bkWebView) {

    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView bkWebView, int errorCode) {

    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String s, HashMap<String, Object> dataDict) {

    }

    // BKScrollView
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    // Events
    @Override
    public void touchesEnded(MotionEvent motionEvent) {
        // A single tap toggles whichever control matches the mode: a shown control is hidden and
        // its countdown dropped. For a hidden control, a stopped, configured view with no pending
        // play starts playing instead; otherwise the control is shown and the countdown starts
        // unless locked. The two blocks test opposite placements of the web view, so at most one
        // runs.
        if (isSingleTapUp(motionEvent)) {
            if (mAlternateControl != null && isDescendantOfView(mWebView, this)) {
                if (mAlternateControl.getAlpha() == 1) {
                    mAlternateControl.setAlpha(0.1f);
                    for (int i = 0, size = mAlternateControl.getChildCount(); i < size; ++i) {
                        View subview = mAlternateControl.getChildAt(i);
                        setHidden(subview, true);
                    }
                    cancelControlTime();
                } else {
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play();
                    } else {
                        mAlternateControl.setAlpha(1);
                        for (int i = 0, size = mAlternateControl.getChildCount(); i < size; ++i) {
                            View subview = mAlternateControl.getChildAt(i);
                            setHidden(subview, false);
                        }
                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }

            if (mFullscreenControl != null && !isDescendantOfView(mWebView, this)) {
                if (mFullscreenControl.getAlpha() == 1) {
                    mFullscreenControl.setAlpha(0.1f);
                    for (int i = 0, size = mFullscreenControl.getChildCount(); i < size; ++i) {
                        View subview = mFullscreenControl.getChildAt(i);
                        setHidden(subview, true);
                    }
                    cancelControlTime();
                } else {
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play();
                    } else {
                        mFullscreenControl.setAlpha(1);
                        for (int i = 0, size = mFullscreenControl.getChildCount(); i < size; ++i) {
                            View subview = mFullscreenControl.getChildAt(i);
                            setHidden(subview, false);
                        }
                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }
        }

        // Reached for every touch, tap or not, so the base class still sees it.
        super.touchesEnded(motionEvent);
    }

    @Override
    public void release() {
        // Both timers are stopped before the base release, so no tick runs against a released
        // view.
        if (mTimeTimer != null) {
            stopTimeTimer();
        }
        if (mEndTimer != null) {
            stopEndTimer();
        }
        super.release();
    }

}
