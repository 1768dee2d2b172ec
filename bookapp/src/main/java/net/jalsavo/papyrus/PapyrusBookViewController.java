/*
 * Runs a paginated book-reading screen: it takes the book, episode and start location from a
 * static holder, configures the book view, bars and overlay panels, and answers their data-source
 * and delegate callbacks. Each settled page arrives in bookViewDidMoveToPageAtIndex, which records
 * recent locations, activates page objects or schedules them for deactivation, refreshes search
 * selections, the bookmark and the toolbar, and may resync audio. Actions fired by page content go
 * through performAction, which hands them to media playback, exams, clips, object visibility,
 * sharing or the outer Delegate. Several Timers post ticks to the main looper to accumulate
 * reading time, time points and exam time and to follow the audio-text sync position. Numbered
 * prompts are resolved later in didClickButtonAtIndex, and shared state such as mLastPageIndex,
 * mPageRange and the object cache lists is rebuilt in a fixed order on rotation, settings reload
 * and book switch.
 */
package net.jalsavo.papyrus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.sbml.Rect;
import android.net.Uri;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import java.util.Locale;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.TimerUtils;
import android.graphics.drawable.BitmapDrawable;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.ImageUtils;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import android.content.Intent;
import android.media.AudioManager;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {
    /**
     * Carries the arguments stored by setInitialParams until the no-argument constructor reads
     * them, because the controller is created without constructor arguments.
     */
    private static class InitialParams {
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoreLocation;
        public Delegate delegate;
}
    /**
     * A single static slot. A second setInitialParams call before construction overwrites the
     * first, and nothing is queued.
     */
    private static InitialParams sInitialParams;

    /**
     * Must run before the controller is constructed, because the constructor is the only reader.
     * For example, setInitialParams(book, "ep1", 0, false, d) followed by construction calls
     * initWithBook(book, "ep1", 0, false) and setDelegate(d), then empties the slot.
     */
    public static void setInitialParams(PapyrusBook book, String episode, long location, boolean ignoreLocation, Delegate delegate) {
        InitialParams params = new InitialParams();
        params.book = book;
        params.episode = episode;
        params.location = location;
        params.ignoreLocation = ignoreLocation;
        params.delegate = delegate;
        sInitialParams = params;
    }

    /**
     * Receives reading, points, marks, navigation and action events. Many paths call it without a
     * null check, so it must be set before the view appears.
     */
    protected Delegate mDelegate;
    protected PapyrusBook mBook;
    protected String mEpisode;
    protected boolean mStatusBarVisible;
    protected boolean mRotateLocked;
    /**
     * Location saved before a rotation so it can be restored afterwards. Integer.MAX_VALUE - 1 is
     * the "nothing saved" value tested in the rotation callbacks.
     */
    protected int mOffsetBeforeRotation;
    /**
     * Keyword held while a running search is cancelled; textSearcherDidFinishSearching starts it
     * once the cancellation is reported.
     */
    protected String mDeferredKeyword;
    /**
     * Global page indices the book view shows: location is the first global page and length the
     * page count. Book view page indices are relative to location.
     */
    protected Range mPageRange;

    /** references */
    protected PapyrusActionDispatcher mActionDispatcher;

    protected ViewGroup mFullscreenView;
    protected PapyrusBookView mBookView;
    protected BKView mBrightnessMask;

    /** subviews */
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    /**
     * Last media bar that was shown. setToolbarVisible reattaches it under the title bar so it
     * fades in with the toolbar.
     */
    protected PapyrusBookViewMediaBar mVisibleMediaBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusSearchView mSearchView;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusMemoView mMemoView;
    protected PapyrusShareView mShareView;
    protected PapyrusMessageView mMessageView;

    /** gestures */
    protected int mScrollThumbPage;

    /** cache */
    protected ArrayList<PapyrusObject> mObjectCache;
    /**
     * Objects on pages just left. The next page change deactivates them unless their view still
     * sits inside a book view.
     */
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;
    /**
     * Tracks sync blocks for the current episode and orientation; it is recreated whenever the
     * orientation or the book changes.
     */
    protected PapyrusMediaSyncher mMediaSyncher;
    /**
     * Ticks every 100 ms while audio-text sync runs. Null means sync is stopped, and several
     * methods test it before starting or stopping.
     */
    protected Timer mMediaSyncTimer;
    protected Timer mReadingTimer;
    /**
     * Time of the last reading-duration update; each update adds the wall-clock gap since this
     * moment.
     */
    protected Date mUpdateDateForReading;
    protected Timer mExamTimer;
    /**
     * Baseline for adding exam time. It is reset on start and resume, so time spent in the
     * background is not counted.
     */
    protected Date mUpdateDateForExam;
    protected Timer mTimePointsTimer;
    /**
     * Baseline for adding consumed time points. It is reset when points are started or topped up,
     * so waiting time is not charged.
     */
    protected Date mUpdateDateForTimePoints;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    /**
     * Timer labels and their per-label state dictionaries; startScheduledTimers writes a shared
     * "startDate" into the dictionary of each autoplay label.
     */
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    /**
     * Highlight whose deletion is waiting for the user's answer to prompt 1001.
     */
    protected PapyrusHighlight mCurrentHighlight;
    /**
     * Every search hit in the order found. The result list reads this list by index, so entries
     * must only be appended or cleared.
     */
    protected ArrayList<Range> mSearchResults;
    /**
     * Hits that intersect the page or spread on screen; the book view draws these as selection
     * ranges.
     */
    protected ArrayList<Range> mVisibleSearchResults;
    protected PapyrusTextSearcher mTextSearcher;
    /**
     * Exam section identifier waiting for the user's answer to prompt 1008 or 1011.
     */
    protected String mSectionToPrompt;
    /**
     * Runs work that the book view hands over through bookViewAddOperation.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Exam in progress, or null. While set, objects marked hides-when-exam in that exam are hidden
     * and going to the background pauses the exam.
     */
    protected PapyrusExamSection mExamSection;
    /**
     * Makes viewWillAppear start reading only on the first appearance.
     */
    protected boolean mViewAppeared;
    /**
     * Start location of the current episode, or 0 for the whole book. It is a lower bound for
     * mLastLocation.
     */
    protected long mBeginLocation;
    /**
     * When true, didUpdateLocationForEpisode does not offer to jump to an externally updated
     * location.
     */
    protected boolean mIgnoreLocation;

    /** internal state */
    protected long mLastLocation;
    /**
     * Marks view mode kept when the view closes, so the next open shows the same mode.
     */
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    /**
     * Global page index last settled on. Object activation and reading-step checks use it; for
     * two-sided books its spread partner is mLastPageIndex + 1.
     */
    protected int mLastPageIndex;
    /**
     * Back stack of locations. pushLocationToHistory never stores the same location twice in a
     * row.
     */
    protected ArrayList<Long> mLocationHistory;
    /**
     * Set while a rotation or a sync-driven page turn is repositioning pages. The resulting page
     * move then skips the points check and media resync and keeps mOffsetBeforeRotation; every
     * accepted page move clears it.
     */
    protected boolean mLockRotateLocation;
    /**
     * Suppresses media resync for one page move; it is cleared at the end of
     * bookViewDidMoveToPageAtIndex.
     */
    protected boolean mLockSyncLocation;
    /**
     * When true, dragging the page slider moves pages live; otherwise only mScrollThumbPage
     * changes until release.
     */
    protected boolean mMovePageWhileScrolling;
    /**
     * Sync block currently highlighted, or a silent block being waited on. It is compared by
     * identity to detect a block change.
     */
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    /**
     * Remaining time points in milliseconds, as reported by the delegate. consumeTimePoints lowers
     * it and never takes it below 0.
     */
    protected long mAvailableTimePoints;
    /**
     * Milliseconds used since the last report to the delegate.
     */
    protected long mTimePointsToConsume;
    /**
     * Reading milliseconds not yet reported to the delegate.
     */
    protected long mReadingDuration;
    /**
     * Elapsed exam milliseconds. The value is saved with the "exam" status so a resumed exam
     * continues counting from it.
     */
    protected long mExamTime;
    protected boolean mUsesTimePoints;
    /**
     * Set once the balance reaches 0. The points timer then stops accumulating and each page move
     * raises the alert that dismisses the screen.
     */
    protected boolean mExhaustsTimePoints;
    /**
     * Location offered by prompt 1002; confirming the prompt jumps to it.
     */
    protected long mLocationToUpdate;

    /**
     * Consumes any parameters staged by setInitialParams, so book state exists before onCreate and
     * viewDidLoad run.
     */
    public PapyrusBookViewController() {
        super();
        if (sInitialParams != null) {
            initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoreLocation);
            setDelegate(sInitialParams.delegate);
            sInitialParams = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars, so the book view can fill the whole screen
        // when the bars hide.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Sets up per-book state without touching any view, so it can run from the constructor before
     * the layout loads; viewDidLoad later pushes the book into the views. The collections created
     * here live as long as the controller and are cleared, not replaced, afterwards.
     */
    public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        mBook = book;
        mEpisode = episode;
        mOperationQueue = new OperationQueue();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimerLabels = new ArrayList<PapyrusLabel>();
        mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();
        mLastLocation = location;
        // Computed now so the first page move can tell whether the page actually changed.
        mLastPageIndex = mBook.getPageIndexForLocation(location);
        mIgnoreLocation = ignoreLocation;
        // Marks that no location has been saved for a rotation yet.
        mOffsetBeforeRotation = Integer.MAX_VALUE - 1;
        mLocationHistory = new ArrayList<Long>();
        mObjectCache = new ArrayList<PapyrusObject>();
        mObjectsToDeactivate = new ArrayList<PapyrusObject>();
        // Built from the book's current orientation; rotateToInterfaceOrientation rebuilds it when
        // the orientation differs.
        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        // The searcher reports hits and completion back to this controller through the delegate
        // set on the next line.
        mTextSearcher = new PapyrusTextSearcher(mBook);
        mTextSearcher.setDelegate(this);
        mSearchResults = new ArrayList<Range>();
        mVisibleSearchResults = new ArrayList<Range>();
        mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
    }

    @Override
    protected String getXmlName() {
        // Chooses the tablet or the phone layout resource.
        return (BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone");
    }

    @Override
    protected void viewDidLoad() {
        // Runs after the layout has bound the subview fields and copies book properties and the
        // theme into every bar and panel.
        super.viewDidLoad();
        final String theme = getThemeInBookSettings();
        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setBookmarkAnimation(getBookmarkAnimation());
        mBookView.setTheme(getThemeForBookView());
        mBookView.setTurnEffect(BKBookView.BKPageTurnEffect.NONE);
        // Standalone episodes show the episode title; other books pass null and get the book
        // title.
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mTitleBar.setTheme(theme);
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        mPointsBar.setTheme(theme);
        mExamBar.setTheme(theme);
        // A book that cannot rotate is always locked; a rotatable book follows the saved user
        // setting.
        mRotateLocked = !mBook.isRotatable();
        if (mRotateLocked == false) {
            mRotateLocked = isRotateLocked();
        }
        configureOrientation();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mToolbar.setTheme(theme);
        mVideoBar.setAlpha(0.0f);
        mAudioBar.setAlpha(0.0f);
        mVideoBar.setTheme(theme);
        mAudioBar.setTheme(theme);
        mSettingsView.reloadData();
        mSettingsView.setTheme(theme);
        // The mask is disabled and only dims through alpha. For example, brightness 0.6 gives
        // alpha (1 - 0.6) * 0.5 = 0.2.
        mBrightnessMask.setEnabled(false);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mContentsView.setDelegate(this);
        // Overlay panels start transparent. Every is*Visible check treats only alpha exactly 1.0
        // as shown.
        mContentsView.setAlpha(0.0f);
        mContentsView.setTheme(theme);
        BKView.addView(getView(), mContentsView);
        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mThumbnailsView.setDelegate(this);
        mThumbnailsView.setAlpha(0.0f);
        mThumbnailsView.setTheme(theme);
        BKView.addView(getView(), mThumbnailsView);
        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mMarksView.setDelegate(this);
        mMarksView.setAlpha(0.0f);
        mMarksView.setTheme(theme);
        BKView.addView(getView(), mMarksView);
        mSearchView.setTheme(theme);
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                mBookView.setTurnEffect(getTurnEffectForBookView());
            }
        });
        updateContentsButtons();
        updateHistoryBackButton();
        // Time points and a paused exam are picked up here and again on each return to the
        // foreground. Each bar is shown only when its feature is active.
        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }
        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }
        addAudioObserver();
    }

    @Override
    public boolean shouldAutorotate() {
        // Auto-rotation is allowed only while the rotation lock is off.
        return !mRotateLocked;
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        // Builds the mask from the orientations the book supports. Upside-down portrait is added
        // only on tablets, and a null book gives 0.
        int mask = 0;
        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.PORTRAIT)) {
            mask |= BKInterfaceOrientationMaskPortrait;
            if (BaseKit.isTablet()) {
                mask |= BKInterfaceOrientationMaskPortraitUpsideDown;
            }
        }
        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE)) {
            mask |= BKInterfaceOrientationMaskLandscapeAll;
        }
        return mask;
    }

    @Override
    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
        // Footnote, frozen state and bookmark are cleared first, because the pages are about to be
        // laid out again.
        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);
        // Caches objects on the visible pages so the relayout can reuse their views instead of
        // rebuilding them.
        cacheVisibleObjects();
        if (toInterfaceOrientation != getInterfaceOrientation()) {
            // The location is saved only if none is pending, so several rotations in a row all
            // return to the original location instead of drifting.
            if (mOffsetBeforeRotation == Integer.MAX_VALUE - 1) {
                mOffsetBeforeRotation = (int)getCurrentLocation();
            }
            // The page move caused by the relayout must not clear the saved location or resync
            // media.
            mLockRotateLocation = true;
            rotateToInterfaceOrientation(toInterfaceOrientation);
        }
    }

    @Override
    protected void didRotateFromInterfaceOrientation(BKInterfaceOrientation fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        // Restores the saved location, then purges cached objects that the relayout did not reuse.
        if (mOffsetBeforeRotation != Integer.MAX_VALUE - 1) {
            setLocation(mOffsetBeforeRotation, false);
        }
        fixBookmarkVisibleAnimated(true);
        purgeCachedObjects();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        // Keeps the screen on while reading; the flag is cleared in viewDidDisappear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Same cache, relayout, reposition and purge order as a rotation, so object views survive
        // the reload.
        cacheVisibleObjects();
        rotateToInterfaceOrientation(getInterfaceOrientation());
        if (mLastLocation != Integer.MAX_VALUE - 1) {
            setLocation(mLastLocation, false);
        }
        purgeCachedObjects();
        hideAllUserInterfaceElementsAnimated(false);
        mBookView.setBookmarkVisible(false, false);
        // Reading starts and the start-of-reading action fires only on the first appearance.
        if (mViewAppeared == false) {
            startReading();
            performActionWhenStartReading();
        }
        mViewAppeared = true;
    }

    @Override
    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        // Time points stop on any disappearance, but reading stops only when the screen is being
        // dismissed, so covering it with another screen keeps the reading timer.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (isBeingDismissed()) {
            stopReading();
        }
    }

    @Override
    protected boolean prefersStatusBarHidden() {
        return !mStatusBarVisible;
    }

    @Override
    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        // With no theme set, the status bar uses light content.
        final String theme = getThemeInBookSettings();
        return (theme != null
            ? PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme)
            : BKStatusBarStyle.LightContent);
    }

    protected void rotateToInterfaceOrientation(BKInterfaceOrientation toOrientation) {
        PapyrusBook.Orientation orientation = getBookOrientationForInterfaceOrientation(toOrientation);
        // Work is done only when the book's layout orientation actually changes.
        if (mBook.getOrientation() != orientation) {
            /** clear current highlight */
            clearHighlightOnCurrentSyncBlock();
            /** rebuild media syncher for the new orientation */
            mBook.setOrientation(orientation);
            mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
            /** restore the sync position of the current block */
            if (mCurrentSyncBlock != null) {
                // Seeks the new syncher to the audio bar's current time, so the same block stays
                // current after rotation.
                mMediaSyncher.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
            }
        }
        // Recomputed after setOrientation, because page indices depend on the layout.
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        // The book view's first page offsets all its page indices (see setCurrentPage).
        mBookView.setFirstPage((int)mPageRange.location);
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mTitleBar.setOrientation(orientation);
        mToolbar.setOrientation(orientation);
        mAudioBar.setOrientation(orientation);
        mVideoBar.setOrientation(orientation);
        mPointsBar.setOrientation(orientation);
        mExamBar.setOrientation(orientation);
        mContentsView.setOrientation(orientation);
        mThumbnailsView.setOrientation(orientation);
        mMarksView.setOrientation(orientation);
        mSearchView.setOrientation(orientation);
        mSettingsView.setOrientation(orientation);
        if (mPopupView != null) {
            mPopupView.setOrientation(orientation);
        }
        // Reloads with the new page count, then flushes reusable page views so pages built for the
        // old orientation are not reused.
        mBookView.reloadData();
        mBookView.flushReusablePageViews();
    }

    protected PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(BKInterfaceOrientation orientation) {
        // Every orientation that is not landscape, including unknown ones, maps to portrait.
        return (BKInterfaceOrientation.isLandscape(orientation)
            ? PapyrusBook.Orientation.LANDSCAPE
            : PapyrusBook.Orientation.PORTRAIT);
    }

    /** Delegate */

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public PapyrusBookView getBookView() {
        return mBookView;
    }

    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        PapyrusBook.Orientation orientation = getBookOrientationForInterfaceOrientation(getInterfaceOrientation());
        // Scheduled objects of the old book are deactivated first, while their page views still
        // belong to it.
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        // The orientation is applied before the syncher and page range are computed, since both
        // depend on the layout.
        if (mBook.getOrientation() != orientation) {
            mBook.setOrientation(orientation);
        }
        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        mIgnoreLocation = ignoreLocation;
        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int)mPageRange.location);
        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        // Here the lock reflects only whether the book can rotate; unlike viewDidLoad, the saved
        // user setting is not consulted.
        mRotateLocked = !mBook.isRotatable();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        // INVISIBLE rather than hidden keeps the button's slot in the toolbar layout.
        mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mBookView.reloadData();
        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();
        // Positions the book only after the views have reloaded with the new book.
        setLocation(location, false);
        updateContentsButtons();
        // History is emptied because the stored locations refer to the previous book.
        mLocationHistory.clear();
        updateHistoryBackButton();
        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }
        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }
        // Unlike viewWillAppear, reading restarts on every book switch, and the title is shown as
        // a message if there is one.
        startReading();
        performActionWhenStartReading();
        configureOrientation();
        final String title = getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        if (title != null) {
            showMessage(title);
        }
    }

    public void setCurrentPage(int currentPage, boolean animated) {
        // Converts a global page index to the book view's relative index. For example, with a
        // range starting at 40, global page 45 becomes 5. Moving to the page already shown is
        // skipped, so no extra page-move callback fires.
        int actualPage = currentPage - (int)mPageRange.location;
        if (actualPage != mBookView.getCurrentPage()) {
            mBookView.setCurrentPage(actualPage, animated);
        }
    }

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // A page index of Integer.MAX_VALUE - 1 means the location maps to no page, and the call
        // does nothing.
        if (pageIndex != Integer.MAX_VALUE - 1) {
            setCurrentPage(pageIndex, animated);
        }
    }

    private void jumpToAnchor(String anchor, int index, boolean animated) {
        // Goes through jumpToLocation, so the current location is pushed to the history and
        // unreachable targets are handled there.
        long location = mBook.getLocationForAnchorAtIndex(anchor, index);
        jumpToLocation(location, animated);
    }

    /**
     *
     * @return current location
     */
    public long getCurrentLocation() {
        // The book view's current page is relative, so its first page is added to get the global
        // index.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    public void moveToNextPage() {
        // In reverse-direction books the next page lies to the left. Vertical books always move
        // downward.
        if (mBookView.isVerticalDirection() == false) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToLeftPageAnimated(true);
            }
            else {
                mBookView.moveToRightPageAnimated(true);
            }
        }
        else {
            mBookView.moveToLowerPageAnimated(true);
        }
    }

    public void moveToPrevPage() {
        // Mirror of moveToNextPage: right in reverse-direction books, left otherwise, upward when
        // vertical.
        if (mBookView.isVerticalDirection() == false) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToRightPageAnimated(true);
            }
            else {
                mBookView.moveToLeftPageAnimated(true);
            }
        }
        else {
            mBookView.moveToUpperPageAnimated(true);
        }
    }

    protected void reloadBook() {
        // Re-lays out the book with the current settings. Page indices may shift, so the episode
        // bounds are recomputed and the book returns to mLastLocation, which is still valid.
        mBook.reloadWithSettings();
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int)mPageRange.location);
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mBookView.reloadData();
        setLocation(mLastLocation, false);
    }

    protected Range getPageRangeForEpisode(String episode) {
        // A null episode or an unknown section gives the whole book.
        PapyrusEpisodeSection section = (episode != null ? mBook.getEpisodeSectionForIdentifier(episode) : null);
        Range range;
        if (section != null) {
            int length;
            // Spans from the page holding the section start to the page holding its end, both
            // included.
            int beginPage = mBook.getPageIndexForLocation(section.getLocation());
            int endPage = mBook.getPageIndexForLocation(section.getLocation() + section.getLength());
            if (mBook.isTwoSided()) {
                // In two-sided books an odd begin page moves back one, so spreads stay paired. For
                // example, a start on page 7 and an end on page 12 give begin 6 and length 7.
                if ((beginPage % 2) == 1) {
                    beginPage--;
                }
            }
            length = endPage - beginPage + 1;
            range = new Range(beginPage, length);
        }
        else {
            range = new Range(0, mBook.getNumberOfPages());
        }
        return range;
    }

    protected long getLocationForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        // 0, the book start, when no episode section is found.
        return section != null ? section.getLocation() : 0;
    }

    protected long getVolumeForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        // End location of the episode (start plus length), or the whole book's volume when there
        // is no episode section.
        return section != null ? section.getLocation() + section.getLength() : mBook.getVolume();
    }

    protected String getTitleForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        // Falls back to the book title when the section is missing or has no title.
        return (section != null && section.getTitle() != null) ? section.getTitle() : mBook.getTitle();
    }

    public boolean hasActiveUserInterfaceElements() {
        // The tap handler uses this to choose between hiding everything and showing the toolbar.
        return (isAnyMenuViewVisible() || isAnyMediaBarVisible() || mBookView.isFootnoteVisible());
    }

    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        // The footnote always hides without animation, whatever animated says.
        mBookView.hideFootnoteAnimated(false);
    }

    public boolean isAnyMenuViewVisible() {
        // Only the toolbar, settings and search count; the contents, thumbnails and marks panels
        // are not included.
        return (isToolbarVisible() || isSettingsViewVisible() || isSearchViewVisible());
    }

    public void hideAllMenuViewsAnimated(boolean animated) {
        setToolbarVisible(false, animated);
        setSettingsViewVisible(false, animated);
        setSearchViewVisible(false, animated);
    }

    public boolean isAnyMediaBarVisible() {
        return (isAudioBarVisible() || isVideoBarVisible());
    }

    public void hideAllMediaBarsAnimated(boolean animated) {
        setAudioBarVisible(false, animated);
        setVideoBarVisible(false, animated);
    }

    /**
     * Presents the contents view over the book view.
     */
    public void presentContentsView() {
        // Contents view
        mContentsView.reloadContents();
        // Sized to the book view bounds, then faded in over 300 ms. The status bar shows while the
        // menus hide.
        mContentsView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mContentsView.setAlpha(1.0f);
            }
        });

        // Status bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Dismisses the contents view animated or not.
     */
    public void dismissContentsViewAnimated(boolean animated) {
        // Contents view
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mContentsView.setAlpha(0);
                }
            });
        } else {
            mContentsView.setAlpha(0);
        }

        // Status bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentThumbnailsView() {
        // Thumbnails
        mThumbnailsView.reloadContents();
        // Unlike the contents and marks panels, no frame is set here, so the panel keeps its
        // layout frame.
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mThumbnailsView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }


    public void dismissThumbnailsViewAnimated(boolean animated) {
        // Thumbnails
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mThumbnailsView.setAlpha(0);
                }
            });
        } else {
            mThumbnailsView.setAlpha(0);
        }

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentMarksViewWithViewMode(PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        // Marks view
        mMarksView.reloadMarks();
        // The mode is set without animation before the fade-in, so the chosen list is already
        // shown when the panel appears.
        mMarksView.setViewMode(viewMode, false);
        mMarksView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mMarksView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    public void dismissMarksViewAnimated(boolean animated) {
        // Marks View
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mMarksView.setAlpha(0);
                }
            });
        } else {
            mMarksView.setAlpha(0);
        }
        // Saves the mode so the marks button and the "marks" action reopen the panel in it.
        mLastMarksMode = mMarksView.getViewMode();

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentMemoViewWithHighlight(PapyrusHighlight theHilite) {
        // Memo view
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(theHilite);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(theHilite.getRange()));
        mMemoView.getShareButton().setVisibility(mBook.isShareable() ? View.VISIBLE : View.INVISIBLE);
        mMemoView.setFrame(BKView.getBounds(getView()));
        mMemoView.setTheme(getThemeInBookSettings());
        getView().addView(mMemoView);

        // Place the memo content below the bottom edge, then slide it to the center (animated)
        float x = mMemoView.getBounds().width - BKView.getBounds(mMemoView.getContentView()).width / 2.0f;
        float y = mMemoView.getBounds().height;
        float w = BKView.getBounds(mMemoView.getContentView()).width;
        float h = BKView.getBounds(mMemoView.getContentView()).height;
        BKView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                BKView.setCenter(mMemoView.getContentView(), mMarksView.getCenter());
            }
        });

        // Start editing when the note is empty
        if (theHilite.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    public void dismissMemoViewAnimated(boolean animated) {
        // Memo view
        float x = BKView.getFrame(mMemoView.getContentView()).x;
        float y = mMemoView.getBounds().height;
        float w = BKView.getBounds(mMemoView.getContentView()).width;
        float h = BKView.getBounds(mMemoView.getContentView()).height;
        if (animated == true) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    BKView.setFrame(mMemoView.mContentView, new Rect(x, y, w, h));
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    mMemoView.removeFromSuperview();
                    mMemoView = null;
                }
            });
        }
        // Focus is released in both cases. In the animated case the view is removed and the field
        // nulled only when the animation completes.
        mMemoView.resignFirstResponder();
        if (!animated) {
            mMemoView.removeFromSuperview();
            mMemoView = null;
        }

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentShareViewWithText(String theText) {
        // A new share view per request, added over this controller's view and faded in.
        mShareView = PapyrusShareView.loadFromXmlWithText(theText);
        mShareView.setDelegate(this);
        mShareView.setFrame(BKView.getBounds(getView()));
        mShareView.setAlpha(0);
        mShareView.setTheme(getThemeInBookSettings());
        getView().addView(mShareView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mShareView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    private void dismissShareViewAnimated(boolean animated) {
        // Share view
        if (animated) {
            BKAnimator.animateWithDuration(300L,
                    new Runnable() {
                        public void run() {
                            mShareView.setAlpha(0);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            mShareView.removeFromSuperview();
                            mShareView = null;
                        }
                    }
            );
        } else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }

        // Book view
        mBookView.cancelSelection();

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    private void presentPopupView(final PapyrusBookPopupView popupView) {
        // Popup View
        popupView.setFrame(BKView.getBounds(getRootView()));
        popupView.setDelegate(this);
        popupView.setAlpha(0);
        popupView.setOrientation(mBook.getOrientation());
        popupView.setTheme(getThemeInBookSettings());
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                popupView.setAlpha(1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                popupView.activate();
            }
        });
        mPopupView = popupView;

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    protected void dismissPopupViewAnimated(boolean animated) {
        // Popup view
        final PapyrusBookPopupView popupView = mPopupView;
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    popupView.setAlpha(0);
                }
            }, new BKAnimator.AnimationHandler() {
		public void onComplete() {
		    popupView.deactivate();
		    popupView.removeFromSuperview();
		}
            });
        } else {
	    popupView.removeFromSuperview();
        }
        mPopupView = null;

        // Status Bar
        setStatusBarVisible(false, true);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        // Syncs the ribbon with whether either visible page holds a bookmark.
        boolean visible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(visible, animated);
    }

    public void toggleCurrentPageBookmark() {
        // If any visible page has a bookmark, the bookmarks on both pages of the spread are
        // removed. Otherwise a bookmark is added at the start of the current (first) page and
        // reported to the delegate.
        if (hasBookmarkInVisiblePages()) {
            // Remove bookmark
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            // Add bookmark
            int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
            long location = mBook.getLocationOfPageAtIndex(pageIndex);
            mBook.setBookmarkAtLocation(location);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    protected boolean hasBookmarkInVisiblePages() {
        int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        // For two-sided books the right-hand page is checked too.
        return (mBook.hasBookmarkInPageAtIndex(pageIndex) || (mBook.isTwoSided() && mBook.hasBookmarkInPageAtIndex(pageIndex + 1)));
    }

    protected void removeBookmarksInVisiblePages() {
        int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        // The right-hand page is cleared only when it exists, so the last odd page of a book is
        // not overrun.
        if (mBook.isTwoSided() && (pageIndex + 1) < mBook.getNumberOfPages()) {
            mBook.removeBookmarksInPageAtIndex((pageIndex + 1));
        }
    }

    /**
     * Sets hidden (and the navigation bar's hidden) for the specified value, animated.
     */
    protected void setStatusBarVisible(boolean visible, boolean animated) {
        // The navigation bar, where present, follows the status bar.
        setStatusBarHidden(!visible, animated);
        if (hasNavigationBar()) {
            setNavigationBarHidden(!visible, animated);
        }
    }

    /**
     * Returns YES if the status bar is visible.
     *
     * @see #setStatusBarVisible
     */
    protected boolean isStatusBarVisible() {
        return !isStatusBarHidden();
    }

    /**
     * Sets the visibility of the audio bar.
     */
    public void setAudioBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mAudioBar, animated);
    }

    /**
     * Returns YES if the audio bar is visible.
     *
     * @see #setAudioBarVisible
     */
    public boolean isAudioBarVisible() {
        return isMediaBarVisible(mAudioBar);
    }

    /**
     * Sets the visibility of the video bar.
     */
    public void setVideoBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mVideoBar, animated);
    }

    /**
     * Returns YES if the video bar is visible.
     *
     * @see #setVideoBarVisible
     */
    public boolean isVideoBarVisible() {
        return isMediaBarVisible(mVideoBar);
    }

    /**
     * Shows or hides a media bar by sliding it into or out of the top edge.
     */
    public void setVisibleForMediaBar(boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        // Check the current state
        if (isMediaBarVisible(mediaBar) == visible) {
            return;
        }
        // Make the frame
        final float x, y, w, h;
        x = mediaBar.getFrame().x;
        y = (visible ? 0 : -mediaBar.getBounds().height);
        w = mediaBar.getBounds().width;
        h = mediaBar.getBounds().height;
        // Put media bar back to where it was if necessary
        if (visible) {
            // A bar attached under the title bar is first reset above the top edge and made
            // opaque, so it slides in from the top.
            putMediaBarBackInPlace(mediaBar);
        }
        // Perform frame changing
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    mediaBar.setFrame(new Rect(x, y, w, h));
                }
            });
        } else {
            mediaBar.setFrame(new Rect(x, y, w, h));
        }
        // Update visibleMediaBar
        if (visible) {
            mVisibleMediaBar = mediaBar;
        }
    }

    /**
     * Returns YES if the specified media bar is visible correctly.
     *
     * @see #setVisibleForMediaBar
     */
    public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
        // A bar attached under the title bar has y equal to the title bar height, so it does not
        // count as visible.
        return (!mediaBar.isHidden() && mediaBar.getParent() != null) && (mediaBar.getFrame().y == 0);
    }

    /**
     * Sets the visibility of toolbar, hiding not only the toolbar itself but title bar and points bar.
     */
    public void setToolbarVisible(final boolean visible, boolean animated) {
        if (isToolbarVisible() != visible) {
            // When the toolbar appears, the last media bar is moved under the title bar at alpha
            // 0, so it fades in together with the bars below.
            if (mVisibleMediaBar != null && visible) {
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mTitleBar.setAlpha(visible ? 1.0f : 0);
                        mToolbar.setAlpha(visible ? 1.0f : 0);
                        BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 1.0f : 0);
                        mPointsBar.setAlpha(visible ? 1.0f : 0);
                        mExamBar.setAlpha(visible ? 1.0f : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(visible ? 1.0f : 0);
                        }
                    }
                });
            } else {
                mTitleBar.setAlpha(visible ? 1.0f : 0);
                mToolbar.setAlpha(visible ? 1.0f : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 1.0f : 0);
                mPointsBar.setAlpha(visible ? 1.0f : 0);
                mExamBar.setAlpha(visible ? 1.0f : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(visible ? 1.0f : 0);
                }
            }
        }

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    /**
     * Returns whether the reader toolbar is visible or not.
     *
     * @see #setToolbarVisible(boolean, boolean)
     */
    protected boolean isToolbarVisible() {
        // Any alpha other than exactly 1.0 counts as hidden.
        return (mToolbar.getAlpha() == 1.0f);
    }

    /**
     * Sets visible and animated for book settings view.
     */
    public void setSettingsViewVisible(final boolean visible, boolean animated) {
        if (isSettingsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1.0f : 0);
                        // The settings panel and the page info view swap places, since they share
                        // the toolbar area.
                        BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 0 : 1.0f);
                    }
                });
            } else {
                mSettingsView.setAlpha(visible ? 1.0f : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 0 : 1.0f);
            }
            // On phones the title bar also fades out when settings open; closing settings does not
            // bring it back here.
            if (!BaseKit.isTablet() && visible) {
                if (animated) {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            mTitleBar.setAlpha(0);
                        }
                    });
                } else {
                    mTitleBar.setAlpha(0);
                }
            }
        }
    }

    /**
     * Returns whether the book settings view is visible or not.
     *
     * @see #setSettingsViewVisible(boolean, boolean)
     */
    public boolean isSettingsViewVisible() {
        return (mSettingsView.getAlpha() == 1.0f);
    }

    /**
     * Sets the visibility of search view.
     * <p/>
     * When hiding it on phones, all other user interface elements are hidden as well.
     */
    public void setSearchViewVisible(final boolean visible, boolean animated) {
        if (isSearchViewVisible() != visible) {
            if (animated) {
                // show first (if visible)
                mSearchView.setHidden(!visible);
                BKAnimator.animateWithDuration((visible ? 500 : 300), new Runnable() {
                    public void run() {
                        mSearchView.setAlpha(visible ? 1.0f : 0);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mSearchView.setHidden(!visible);
                    }
                });
            } else {
                mSearchView.setAlpha(visible ? 1.0f : 0);
                mSearchView.setHidden(!visible);
            }

            // Hide other UI elements on phones when hiding
            if (!visible) {
                // On phones, closing search also hides every other element at once.
                if (!BaseKit.isTablet()) {
                    hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }

            // Focus on search bar
            if (!visible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                // The keyword field gets focus only when it is empty, so existing results are not
                // disturbed.
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    /**
     * Returns whether the search view is visible or not.
     *
     * @see #setSearchViewVisible(boolean, boolean)
     */
    public boolean isSearchViewVisible() {
        return (mSearchView.getAlpha() == 1.0f);
    }

    /**
     * Sets the visibility of thumbnail view.
     */
    public void setThumbnailsViewVisible(final boolean visible, boolean animated) {
        if (isThumbnailsViewVisible() != visible) {
            final boolean _visible = visible;
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mThumbnailsView.setAlpha(_visible ? 1.0f : 0);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(_visible ? 1.0f : 0);
            }
            if (visible) {
                // Passes the book view's relative current page before reloading, so the panel
                // opens at the page on screen.
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    /**
     * Returns whether the thumbnail view is visible or not.
     *
     * @see #setThumbnailsViewVisible(boolean, boolean)
     */
    public boolean isThumbnailsViewVisible() {
        return (mThumbnailsView.getAlpha() == 1.0f);
    }

	protected void performAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		String actionName = action;
		PapyrusActionParams actionParams = params;
		// Stored first because several branches and later callbacks (score popup, balloon) read
		// the dispatcher's page view.
		mActionDispatcher = dispatcher;
		if (actionName.equals("link")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// A "link" opens its url through openURLAtPageView, which handles note, anchor and
			// external links.
			Uri url = actionParams.URLForProperty("url");
			if (url != null) {
				openURLAtPageView(url, pageView);
			}

		} else if (actionName.equals("page-turn")) {

			// A "page-turn" only moves the page when auto page turn is on in the book settings.
			if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
				moveToNextPage();
			}

		} else if (actionName.equals("exam")) {

			String section = actionParams.valueForProperty("section", null);
			if (section != null) {
				String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
				// The message changes when an exam is already running, but the same prompt 1008 is
				// shown. Confirming it calls startExamForIdentifier with the section stored below.
				if (mExamSection != null) {
					message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
				}
				promptMessageWithNumber(1008, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
				mSectionToPrompt = section;
			}

		} else if (actionName.equals("score")) {

			String section = actionParams.valueForProperty("section", null);
			if (section != null) {
				// If the named exam is the running one, prompt 1010 offers to score and stop it.
				// An exam scored earlier shows its score, and anything else gets an "exam not
				// running" alert.
				if (mExamSection != null && mExamSection.getIdentifier().equals(section)) {
					String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
					promptMessageWithNumber(1010, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
				} else if (isScoredExamForIdentifier(section)) {
					showExamScoreForIdentifier(section);
				} else {
					String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
					alertMessage(message);
				}
			}

		} else if (actionName.equals("answer")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				// An object that is not an input control counts as answered correctly.
				boolean isAnswerRight = true;
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
					inputControl.setAnswerVisible(true);
					isAnswerRight = inputControl.isWrongAnswer() ? false : true;
				}
				if (isAnswerRight) {
					String message = actionParams.valueForProperty("message-when-right");
					if (message != null) {
						alertMessage(message);
					}
				} else {
					String message = actionParams.valueForProperty("message-when-wrong");
					if (message != null) {
						alertMessage(message);
					}
				}
			}

			// The group is checked independently of the object, so an action carrying both shows
			// two alerts. A group is right only if none of its controls is wrong, and an empty
			// group counts as right.
			String group = actionParams.valueForProperty("group");
			if (group != null) {
				ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
				boolean isAnswerRight = true;
				for (PapyrusObjectView objectView : objectViews) {
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
						inputControl.setAnswerVisible(true);
						if (inputControl.isWrongAnswer()) {
							isAnswerRight = false;
						}
					}
				}
				if (isAnswerRight) {
					String message = actionParams.valueForProperty("message-when-right");
					if (message != null) {
						alertMessage(message);
					}
				} else {
					String message = actionParams.valueForProperty("message-when-wrong");
					if (message != null) {
						alertMessage(message);
					}
				}
			}

		} else if (actionName.equals("reset")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.resetStateParams();
				}
				// Also removes the stored input mark, so the reset survives a reload.
				PapyrusMark inputMark = mBook.getInputMarkForIdentifier(identifier);
				if (inputMark != null) {
					mBook.removeMark(inputMark);
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.resetStateParams();
					}
					// Input marks for a group are looked up by the group name.
					PapyrusMark inputMark = mBook.getInputMarkForIdentifier(group);
					if (inputMark != null) {
						mBook.removeMark(inputMark);
					}
				}
			}

		} else if (actionName.equals("clip")) {

			String section = actionParams.valueForProperty("section");
			if (section != null) {
				PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(section);
				if (clipMark != null) {
					// An existing clip is removed only when toggle is true; without toggle the
					// user is told it is already clipped.
					boolean toggle = actionParams.boolValueForProperty("toggle", false);
					if (toggle) {
						mBook.removeMark(clipMark);
						// Refreshes the visible clip buttons, whose selected state follows the
						// clip mark.
						updateVisibleObjects();
						String message = BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다.");
						showMessage(message);
					} else {
						String message = BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다.");
						showMessage(message);
					}
				} else {
					mBook.clipSectionForIdentifier(section);
					updateVisibleObjects();
					String message = BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다.");
					showMessage(message);
				}
			}

		} else if (actionName.equals("play")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// Media defaults to audio. A "popup" target opens a player or recorder popup owned by
			// the page; any other target uses the audio or video bar.
			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					playAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					playAudioWithParams(actionParams);
				}
			} else if (media.equals("video")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					playVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					playVideoWithParams(actionParams);
				}
			}

		} else if (actionName.equals("record")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					recordAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					recordAudioWithParams(actionParams);
				}
			} else if (media.equals("video")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					recordVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					recordVideoWithParams(actionParams);
				}
			}

		} else if (actionName.equals("sync")) {

			// Only audio can be synced; other media values are ignored.
			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				syncAudioWithParams(actionParams);
			}

		} else if (actionName.equals("present")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// Only sbml content shown in a popup is supported here.
			String media = actionParams.valueForProperty("media", "sbml");
			if (media.equals("sbml")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
				}
			}

		} else if (actionName.equals("save")) {

			String media = actionParams.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(actionParams);
			}

		} else if (actionName.equals("contents")) {

			presentContentsView();

		} else if (actionName.equals("marks")) {

			// Reopens the marks panel in the mode used last.
			presentMarksViewWithViewMode(mLastMarksMode);

		} else if (actionName.equals("balloon")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// The balloon is positioned from the dispatcher's rect inside the page view.
			showBalloonWithParams(actionParams, pageView);

		} else if (actionName.equals("toggle")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
					inputControl.toggleState();
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
							inputControl.toggleState();
						}
					}
				}
			}

		} else if (actionName.equals("property")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				// The same properties map is applied to the object, or to every view in the group.
				HashMap<String, Object> properties = actionParams.paramsForProperty("properties");
				if (objectView != null) {
					objectView.setProperties(properties);
				}				
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					HashMap<String, Object> properties = actionParams.paramsForProperty("properties");
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setProperties(properties);
					}
				}
			}

		} else if (actionName.equals("show")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					// With toggle, a shown object is hidden; otherwise the object is always shown.
					boolean toggle = actionParams.boolValueForProperty("toggle", false);
					if (toggle && !objectView.isHidden()) {
						objectView.setHidden(true);
					} else {
						objectView.setHidden(false);
					}
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						boolean toggle = actionParams.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
				} else {
					// With neither object nor group, type "sbml" with a popup target presents a
					// popup.
					String type = actionParams.valueForProperty("type", "__UNKNOWN__");
					if (type.equals("sbml")) {
						PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
						String target = actionParams.valueForProperty("target");
						if (target != null && target.equals("popup")) {
							final String sbml = actionParams.valueForProperty("sbml");
							// presentSbmlPopupViewForOwnerWithParams reads "section", so an "sbml"
							// value is copied there when no section is given.
							if (sbml != null && actionParams.valueForProperty("section") == null) {
								actionParams.setValueForProperty("section", sbml);
							}
							presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
						}
					}
				}
			}

		} else if (actionName.equals("hide")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.setHidden(true);
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setHidden(true);
					}
				}
			}

		} else if (actionName.equals("purchase")) {

            // Purchases the named item, or this book when no item is given.
            final String identifier = actionParams.valueForProperty("item", mBook.getIdentifier());
			mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, identifier);

		} else if (actionName.equals("share")) {

			// Maps lowercase service keys to the names shareTextViaService compares. An unknown
			// service yields null, and nothing is shared.
			HashMap<String,String> serviceMapper = new HashMap<String,String>();
			serviceMapper.put("facebook", "Facebook");
			serviceMapper.put("twitter", "Twitter");
			serviceMapper.put("kakaotalk", "KakaoTalk");
			serviceMapper.put("kakaostory", "KakaoStory");
			serviceMapper.put("line", "Line");
			serviceMapper.put("mail", "Mail");
			final String service = serviceMapper.get(actionParams.valueForProperty("service"));
			final String message = actionParams.valueForProperty("message");
			if (service != null && message != null) {
				shareTextViaService(message, service);
			}

		} else if (actionName.equals("alert")) {

			final String message = actionParams.valueForProperty("message");
			if (message != null) {
				alertMessage(message);
			}

		} else if (actionName.equals("toast")) {

			final String message = actionParams.valueForProperty("message");
			if (message != null) {
				showMessage(message);
			}

		} else {

			// Any other action name goes to the delegate, with "item" defaulting to this book's
			// identifier.
			if (actionParams.valueForProperty("item") == null) {
				actionParams.setValueForProperty("item", mBook.getIdentifier());
			}
			mDelegate.bookViewControllerDidFireAction(this, action, actionParams);

		}
	}

	public void performActionForDataDict(HashMap<String, Object> dataDict) {
		// Does nothing when the dictionary has no "action" entry.
		String action = BKHashMap.getStringForKey(dataDict, "action");
		if (action != null) {
			PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            // The dispatcher stands for the page currently shown, with a zero rect, so page-based
            // actions still have an owner view.
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
			performAction(action, dispatcher, params);
		}
	}

	// Preference Settings
	protected String getThemeInBookSettings() {
		return PapyrusBookSettings.getSharedSettings().getTheme();
	}
	
	private PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
		String name = getThemeInBookSettings();
		// Unknown names map to WHITE. The theme name must not be null here.
		PapyrusBookView.PapyrusBookViewTheme theme = name.equals("White") ? PapyrusBookView.PapyrusBookViewTheme.WHITE :
			(
			name.equals("Sepia") ? PapyrusBookView.PapyrusBookViewTheme.SEPIA :
			(
			name.equals("Gray") ? PapyrusBookView.PapyrusBookViewTheme.GRAY :
			(
			name.equals("Paper") ? PapyrusBookView.PapyrusBookViewTheme.PAPER :
			(
			name.equals("Night") ? PapyrusBookView.PapyrusBookViewTheme.NIGHT :
			(
			name.equals("Comic") ? PapyrusBookView.PapyrusBookViewTheme.COMIC :
			PapyrusBookView.PapyrusBookViewTheme.WHITE
			)))));
		return theme;
	}
		
	protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
		String name = PapyrusBookSettings.getSharedSettings().getTurnEffect();
		// A turn effect defined by the book overrides the user setting.
		if (mBook.getTurnEffect() != null) {
			name = mBook.getTurnEffect();
		}
		// Names are compared ignoring case, and unknown names fall back to SCROLL.
		BKBookView.BKPageTurnEffect effect = name.equalsIgnoreCase("Slide") ? BKBookView.BKPageTurnEffect.SLIDE : 
			(name.equalsIgnoreCase("Curl") ? BKBookView.BKPageTurnEffect.CURL :
			(name.equalsIgnoreCase("Dissolve") ? BKBookView.BKPageTurnEffect.DISSOLVE :
			(name.equalsIgnoreCase("None") ? BKBookView.BKPageTurnEffect.NONE :
			(name.equalsIgnoreCase("Scroll") ? BKBookView.BKPageTurnEffect.SCROLL :
			BKBookView.BKPageTurnEffect.SCROLL
			))));
		return effect;
	}
	
	protected float getAlphaForBrightnessMask() {
		float brightness = PapyrusBookSettings.getSharedSettings().getBrightness();
		// Full brightness 1.0 gives alpha 0 (no dimming); brightness 0 gives the strongest
		// dimming, 0.5.
		return (1.0f - brightness) * 0.5f;
	}
	
	protected float getFontScaleForBook() {
		return PapyrusBookSettings.getSharedSettings().getFontScale();
	}

	protected boolean isRotateLocked() {
		return PapyrusBookSettings.getSharedSettings().isRotateLocked();
	}

	protected boolean reloadsWhenChangeSettings() {
		// Subclass hook: when true, closing the settings panel re-lays out the book.
		return true;
	}

	public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
		// Read from the app-wide settings at "BookView/BookmarkAnimation". A missing or unknown
		// name gives NONE.
		String name = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");
		PapyrusBookView.PapyrusBookmarkAnimation effect = PapyrusBookView.PapyrusBookmarkAnimation.NONE;
		if (name != null) {
			effect = name.equals("Sliding") ? PapyrusBookView.PapyrusBookmarkAnimation.SLIDING : (
			name.equals("Dissolve") ? PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE : 
			PapyrusBookView.PapyrusBookmarkAnimation.NONE
			);
		}
		return effect;
	}	

	protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
		// Places the bar just below the title bar, transparent, so the toolbar fade brings it in.
		// isMediaBarVisible then reports false because y is not 0.
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(0.0f);
	}

	protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
		// Moves the bar above the top edge and makes it opaque again, ready to slide in.
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, -mediaBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(1.0f);
	}

	protected void searchKeyword(String keyword, String category) {
		// Unknown categories do nothing.
		if (category.equals("Book")) {
			searchKeywordInBook(keyword);
		} else if (category.equals("Dictionary")) {
			searchKeywordInDictionary(keyword);
		} else if (category.equals("Google")) {
			searchKeywordOnGoogle(keyword);
		} else if (category.equals("YouTube")) {
			searchKeywordOnYouTube(keyword);
		}
	}

	protected void searchKeywordInBook(String keyword) {
		// A search cannot start while another runs. The keyword is stored and the running search
		// cancelled, and the cancellation callback then starts the stored keyword.
		if (mTextSearcher.isSearching()) {
			mDeferredKeyword = keyword;
			mTextSearcher.cancelSearching();
		} else {
			mSearchResults.clear();
			mSearchView.getResultList().reloadData();
			// An empty keyword only clears the results.
			if (keyword.length() > 0) {
				mTextSearcher.searchText(keyword);
			}
		}
	}

    protected void searchKeywordInDictionary(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        } else {
            // Needs the network. The keyword is URL-encoded, and a second dictionary site is
            // chosen only when the display language name equals "japan", ignoring case. The page
            // opens in the search view's web view.
            String language = Locale.getDefault().getDisplayLanguage();
            String unescapedQuery = keyword;
            String escapedQuery = BKString.URLEncodedString(unescapedQuery);
            String urlString = String.format("https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s", escapedQuery);
            if (language.equalsIgnoreCase("japan")) {
                urlString = String.format("https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic", escapedQuery);
            }
            Uri url = URLUtils.getURLWithString(urlString);
            if (url != null) {
                mSearchView.getWebView().loadUrl(url.toString());
            }
        }
    }

    protected void searchKeywordOnGoogle(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        } else {
            String language = Locale.getDefault().getDisplayLanguage();
            String unescapedQuery = keyword;
            String escapedQuery = BKString.URLEncodedString(unescapedQuery);
            // The locale's display language name is passed as the language parameter of the query.
            String urlString = String.format("https://www.google.com/search?hl=%s&q=%s", language, escapedQuery);
            Uri url = URLUtils.getURLWithString(urlString);
            if (url != null) {
                mSearchView.getWebView().loadUrl(url.toString());
            }
        }
    }

    protected void searchKeywordOnYouTube(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        } else {
            String unescapedQuery = keyword;
            String escapedQuery = BKString.URLEncodedString(unescapedQuery);
            // Opens video search results for the encoded keyword in the search view's web view.
            String urlString = String.format("https://www.youtube.com/results?search_query=%s", escapedQuery);
            Uri url = URLUtils.getURLWithString(urlString);
            if (url != null) {
                mSearchView.getWebView().loadUrl(url.toString());
            }
        }
    }

    protected boolean hasVisibleSearchResults() {
        // True as soon as any hit touches the current page or, for two-sided books, the page after
        // it.
        for (Range range : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range)) {
                return true;
            }
            if (mBookView.isTwoSided() && (mBookView.getCurrentPage() + 1) < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, range)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void reloadVisibleSearchResults() {
        // Rebuilds the visible list from scratch. A hit spanning both pages of a spread is added
        // once, because of the else branch.
        removeVisibleSearchResults();

        for (Range range : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range)) {
                mVisibleSearchResults.add(range);
            } else if (mBookView.isTwoSided() && (mBookView.getCurrentPage() + 1) < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, range)) {
                    mVisibleSearchResults.add(range);
                }
            }
        }
    }

    protected void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    protected void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            pageView.redrawContent();
        }
        // The second page of a spread is redrawn too, when it exists.
        if (mBookView.isTwoSided() && (pageIndex + 1) < mBook.getNumberOfPages()) {
            pageView = mBookView.getPageViewAtIndex(pageIndex + 1);
            if (pageView != null) {
                pageView.redrawContent();
            }
        }
    }

    protected void pushLocationToHistory(long location) {
        // Skips a location equal to the last entry. For example, [100, 250] stays the same after
        // pushing 250 and becomes [100, 250, 300] after pushing 300.
        if (mLocationHistory.size() > 0) {
            Number lastLocation = mLocationHistory.get(mLocationHistory.size() - 1);
            if (lastLocation.longValue() == location) {
                return;
            }
        }
        mLocationHistory.add(location);
        updateHistoryBackButton();
    }

    protected boolean canGoBackWithHistory() {
        return mLocationHistory.size() > 0;
    }

    protected void goBackWithHistory() {
        // Pops the last entry and jumps without pushing, so repeated presses walk further back.
        // The history must not be empty; the back button is disabled in that case.
        Number location = (Number) BKArrayList.getLastObject(mLocationHistory);
        BKArrayList.removeLastObject(mLocationHistory);
        setLocation(location.longValue(), false);
        updateHistoryBackButton();
    }

    protected int getBackPageInHistory() {
        if (mLocationHistory.size() == 0) {
            // Integer.MAX_VALUE - 1 signals an empty history.
            return Integer.MAX_VALUE - 1;
        }
        Number location = (Number) BKArrayList.getLastObject(mLocationHistory);
        return mBook.getPageIndexForLocation(location.longValue());
    }

    protected void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    protected boolean canMoveToPrevContents() {
        return getLocationForPrevContents() != Integer.MAX_VALUE - 1;
    }

    protected void moveToPrevContents() {
        long location = getLocationForPrevContents();
        if (location != Integer.MAX_VALUE - 1) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    protected long getLocationForPrevContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        // Integer.MAX_VALUE - 1 means that no contents location was found
        long location = Integer.MAX_VALUE - 1;
        // Starts from the episode's recent location, not from the page on screen.
        long recentLocation = mBook.getRecentLocationForEpisode(mEpisode);
        // Scans the contents entries from the last one backwards, stopping at the first entry that
        // starts before the recent location. For example, entries at 0, 500 and 900 with recent
        // location 700 give 500. If that entry lies outside the episode, the scan still stops and
        // the result stays "not found".
        for (int i = mBook.getNumberOfTocSections(); i > 0; i--) {
            PapyrusTocSection section = mBook.getTocSectionAtIndex(i - 1);
            if (section.getLocation() < recentLocation) {
                if (episodeSection == null || episodeSection.containsLocation(section.getLocation())) {
                    location = section.getLocation();
                }
                break;
            }
        }
        return location;
    }

    protected boolean canMoveToNextContents() {
        return getLocationForNextContents() != Integer.MAX_VALUE - 1;
    }

    protected void moveToNextContents() {
        long location = getLocationForNextContents();
        if (location != Integer.MAX_VALUE - 1) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    protected long getLocationForNextContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        long location = Integer.MAX_VALUE - 1;
        long recentLocation = mBook.getRecentLocationForEpisode(mEpisode);
        // Scans forward to the first entry starting after the recent location. For example,
        // entries at 0, 500 and 900 with recent location 700 give 900; the same episode check and
        // early stop apply.
        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection section = mBook.getTocSectionAtIndex(i);
            if (section.getLocation() > recentLocation) {
                if (episodeSection == null || episodeSection.containsLocation(section.getLocation())) {
                    location = section.getLocation();
                }
                break;
            }
        }
        return location;
    }

    protected void updateContentsButtons() {
        // Re-evaluated after each page move, since both buttons depend on the recent location.
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    protected boolean jumpToLocation(long location, boolean animated) {
        // The "not found" location cannot be reached. Preview books offer a purchase through
        // prompt 1004. false tells callers to keep their panels open.
        if (location == Integer.MAX_VALUE - 1) {
            if (mBook.getType().equals("preview")) {
                String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
                promptMessageWithNumber(1004, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_no, "아니오"),
                        BKResources.getLocalizedString(R.string.label_purchase, "구매하기"),
                        null);
                return false;
            } else {
                return false;
            }
        } else {
            // The page left is pushed so the history back button can return to it.
            pushLocationToHistory(mLastLocation);
            setLocation(location, animated);
            return true;
        }
    }

    protected boolean isLocationVisible(long location) {
        // Converts to a relative page index. For two-sided books it rounds down to even, so either
        // page of a spread matches: with the range at 0, a location on page 7 gives 6, which is
        // visible when the current page is 6.
        int pageIndex = mBook.getPageIndexForLocation(location);
        pageIndex -= (int) mPageRange.location;
        if (mBook.isTwoSided()) {
            pageIndex = pageIndex - (pageIndex % 2);
        }
        return pageIndex == mBookView.getCurrentPage();
    }

    protected void activateVisibleObjects() {
        // Acts on the page at mLastPageIndex and, for two-sided books, on its partner when that
        // index is below the page count; the other *VisibleObjects methods use the same pattern.
        activateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            activateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            suspendObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void resumeVisibleObjects() {
        resumeObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            resumeObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void shuffleRandomObjects() {
        shuffleRandomObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void suspendOrResumeVisibleObjects() {
        // Page objects pause while any menu view is visible and resume once none is.
        if (isAnyMenuViewVisible()) {
            suspendVisibleObjects();
        } else {
            resumeVisibleObjects();
        }
    }

    protected void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void cacheVisibleObjects() {
        cacheObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void scheduleToDeactivateVisibleObjects() {
        scheduleToDeactivateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            scheduleToDeactivateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void deactivateScheduledObjects() {
        // Objects whose views still sit in a book view are only suspended and kept for the next
        // round. Detached views are fully deactivated, and objects without a view are dropped.
        ArrayList<PapyrusObject> deactivateObjects = new ArrayList<PapyrusObject>();
        for (PapyrusObject object : mObjectsToDeactivate) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (PapyrusBookView.getBookViewForDescendant(objectView) != null) {
                    deactivateObjects.add(object);
                    objectView.suspend();
                } else {
                    objectView.deactivate();
                }
            }
        }
        mObjectsToDeactivate.clear();
        mObjectsToDeactivate.addAll(deactivateObjects);
    }

    protected void purgeCachedObjects() {
        // Deactivates every cached object no relayout took back, then empties the cache.
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                objectView.deactivate();
            }
        }
        mObjectCache.clear();
    }

    protected void activateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    // Views already activated are resumed instead of activated again.
                    if (objectView.activated()) {
                        objectView.resume();
                    } else {
                        objectView.activate();
                    }
                }
            }
        }
        // Status is refreshed after activation, so buttons and exam state match the book.
        updateObjectsInPage(pageIndex);
    }

    protected void suspendObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.suspend();
                }
            }
        }
        updateObjectsInPage(pageIndex);
    }

    protected void resumeObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.resume();
                }
            }
        }
        updateObjectsInPage(pageIndex);
    }

    protected void shuffleRandomObjectsInPage(int pageIndex) {
    }

    protected void cacheObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                mObjectCache.add(object);
                // A cached object is taken off the deactivation list so the relayout does not
                // deactivate a view that is about to be reused.
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    protected void scheduleToDeactivateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                // Cached objects are skipped, since a relayout will reuse them.
                if (!mObjectCache.contains(object)) {
                    mObjectsToDeactivate.add(object);
                }
            }
        }
    }

    protected void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.updateStatus();
                    // Each view refreshes its own status, then controller-level rules for buttons
                    // and exams apply.
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    protected void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton) objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");
            // Play buttons are enabled only when their audio exists, and clip buttons show as
            // selected when their section is clipped. The action and type properties must be
            // non-null here.
            if (action.equals("play")) {
                String filename = button.valueForProperty("filename");
                if (type.equals("audio")) {
                    button.setEnabled(existsAudioFileNamed(filename));
                }
            } else {
                if (type.equals("clip")) {
                    String section = button.valueForProperty("section");
                    if (section != null) {
                        PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(section);
                        button.setSelected(clipMark != null);
                    }
                }
            }
        } else if (objectView instanceof PapyrusSectionView) {
            PapyrusSectionView sectionView = (PapyrusSectionView) objectView;
            // Section views apply the same updates to every object they contain.
            sectionView.performBlockOnObjects(new RunBlock() {
                @Override
                public void run(Object param) {
                    PapyrusObject object = (PapyrusObject) param;
                    PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                    if (objectView != null) {
                        objectView.updateStatus();
                        updateStatusForObjectView(objectView);
                        updateExamStatusForObjectView(objectView);
                    }
                }
            });
        }
    }

    protected void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());
        if (examScore != null) {
            // Objects marked hides-when-exam hide only while the exam containing them is running.
            if (objectView.boolValueForProperty("hides-when-exam", false)) {
                if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                    objectView.setHidden(true);
                } else {
                    objectView.setHidden(false);
                }
            }
        }

        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
            if (examScore != null) {
                // Input controls reveal their answers once their exam has been scored.
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    protected boolean existsAudioFileNamed(String audioName) {
        // A recording in "Records" is checked first, with its extension replaced by m4a. Otherwise
        // the bundled resource in "Audios" decides.
        String recordPath = mBook.getResourceLoader().getDataPathWithName(audioName, "Records");
        recordPath = BKString.getStringByDeletingPathExtension(recordPath);
        recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");
        if (BKFileManager.fileExistsAtPath(recordPath)) {
            return true;
        }
        String audioPath = mBook.getResourceLoader().getResourcePathWithName(audioName, "Audios");
        if (audioPath == null) {
            return false;
        }
        return true;
    }

    protected void startReading() {
        // Reports the start, resets the duration counter, syncs media if both the book and the
        // settings allow auto sync, and starts the timer if it is not already running.
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());

        mReadingDuration = 0;
        mUpdateDateForReading = new Date();

        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            syncMediaForCurrentPage();
        }

        if (mReadingTimer == null) {
            startReadingTimer();
        }
    }

    protected void stopReading() {
        // Reports the remaining duration before the timers stop, so the last partial minute is not
        // lost.
        updateReadingDuration();
        processReadingDuration();

        if (mReadingTimer != null) {
            stopReadingTimer();
        }
        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }

        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    protected void performActionWhenStartReading() {
        // The delegate may return an action to run on opening, for example to show a popup; null
        // runs nothing.
        HashMap<String,Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, getCurrentLocation());
        if (dataDict != null) {
            performActionForDataDict(dataDict);
        }
    }

    // 읽은 시간을 delegate에 전달하는 간격
    protected long getIntervalForReadingDuration() {
        // handleReadingTimer reports the duration once the accumulated time exceeds this
        // one-minute interval.
        return DateUtils.MINUTE_IN_MILLIS;
    }

    protected void startReadingTimer() {
        mReadingTimer = new Timer();
        // Ticks every 500 ms on the Timer thread. Each tick posts to a Handler on the main looper,
        // so the handler runs on the UI thread.
        mReadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    protected void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    protected void handleReadingTimer() {
        // Adds elapsed time on every tick and reports once the total passes one minute. With 500
        // ms ticks the report comes on the first tick past 60000 ms, for example at 60500 ms, and
        // the counter is then reset.
        updateReadingDuration();
        if( mReadingDuration > getIntervalForReadingDuration() )
            processReadingDuration();
    }

    protected void updateReadingDuration() {
        Date currentDate = new Date();
        // Adds the wall-clock gap since the last update, so a late tick is still counted in full.
        long timeInterval = (currentDate.getTime() - mUpdateDateForReading.getTime());
        mReadingDuration = (mReadingDuration + timeInterval);
        mUpdateDateForReading = currentDate;
    }

    protected void processReadingDuration() {
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        mReadingDuration = 0;
    }

    protected boolean canUseTimePoints() {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        return (pointsType != null && pointsType.equals("time"));
    }

    protected void startUsingTimePoints() {
        // Without a network the user is alerted and the screen is dismissed when the alert closes.
        // Otherwise the balance is fetched, the accumulation reset and the timer started if not
        // already running.
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");

            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object user_data) {
                    dismissViewController(true);    // 무조건 dismiss
                }
            });
        }
        else {
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
            mTimePointsToConsume = 0;
            mUpdateDateForTimePoints = new Date();

            if (mTimePointsTimer == null) {
                startTimePointsTimer();
            }
        }
    }

    protected void stopUsingTimePoints() {
        // Charges the time used so far before the timer stops.
        updateTimePointsToConsume();
        consumeTimePoints();

        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    protected void verifyTimePoints() {
        // After the balance is exhausted, every page move shows an alert that dismisses the
        // screen.
        if (mExhaustsTimePoints) {
            String message = BKResources.getLocalizedString(R.string.msg_book_017, "잔여 포인트가 남아있지 않습니다.");

            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object user_data) {
                    dismissViewController(true);    // 무조건 dismiss
                }
            });
        }
    }

    protected void consumeTimePoints() {
        // Reports the used amount first, then subtracts it, never going below 0.
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume);
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        mTimePointsToConsume = 0;
    }

    protected long getIntervalToConsumeTimePoints() {
        return DateUtils.MINUTE_IN_MILLIS;
    }

    protected void updateTimePointsToConsume() {
        Date currentDate = new Date();
        long timeInterval = (currentDate.getTime() - mUpdateDateForTimePoints.getTime());
        mTimePointsToConsume = (mTimePointsToConsume + timeInterval);
        mUpdateDateForTimePoints = currentDate;
    }

    protected void startTimePointsTimer() {
        mTimePointsTimer = new Timer();
        mTimePointsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    protected void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    protected void handleTimePointsTimer() {
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();

            // Consumes once the accumulated time exceeds the smaller of one minute and the
            // remaining balance. For example, with a balance of 30000 ms, the tick at 30500 ms
            // reports 30500, the balance drops to 0, the delegate is told, the UI hides and the
            // exhausted flag stops further accumulation.
            if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
                consumeTimePoints();

                if (mAvailableTimePoints == 0) {
                    mDelegate.bookViewControllerDidExhaustPoints(this);
                    hideAllUserInterfaceElementsAnimated(true);
                    mExhaustsTimePoints = true;
                }
            }
        }
    }

    // 남은 시간(ms)을 시:분:초로 표시
    protected void updatePointsBarForTimePoints() {
        // Shows the remaining balance minus unreported usage as hh:mm:ss. For example, 3725000 ms
        // gives 01:02:05.
        long time = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        int hours;
        int minutes;
        int seconds;

        hours = (int)time / 3600000;
        minutes = ((int)time % 3600000) / 60000;
        seconds = ((int)time / 1000) % 60;
        String format = BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다.");
        String string = String.format(format, hours, minutes, seconds);

        mPointsBar.setText(string);
    }

    /*
     시험 시작: 시험 상태 저장, 기존 답안 marks 초기화,
     음성 재생, 타이머 시작, 시험 진행 하단바 표시
     identifier : 시험 번호
     */
    protected void startExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);

        mExamSection = examSection;
        mUpdateDateForExam = new Date();
        mExamTime = 0;
        // The status is saved before anything else, so a restart finds the exam through
        // hasPausedExam. Earlier answers for the section are then cleared.
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();

        // Starts the exam audio at elapsed time 0, starts the 500 ms timer and shows the bar.
        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();

        mExamBar.setHidden(false);

        String message = BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다.");

        showMessage(message);
    }

    protected void resetExamForIdentifier(String identifier) {
        // Clears answers, question marks and the stored score for the section, then refreshes
        // visible objects so the inputs reset on screen.
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);

        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        mBook.synchronize();
        updateVisibleObjects();

        String message = BKResources.getLocalizedString(R.string.msg_exam_010, "시험 문제가 초기화되었습니다.");

        showMessage(message);
    }

    protected void showExamScoreForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);

        // When the exam defines a score page, it is shown as an sbml popup owned by the
        // dispatcher's page, with TOTAL_POINTS and TOTAL_SCORE filled in. Otherwise prompt 1011
        // shows the score, and its second button resets the exam.
        if (examSection.getScoreSbml() != null) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            PapyrusSbmlPopupView sbmlView = PapyrusSbmlPopupView.loadFromXmlWithOwner(pageView);

            if (examSection.getScoreTitle() != null) {
                sbmlView.setTitle(examSection.getScoreTitle());
            }

            sbmlView.loadContentOfFileNamed(examSection.getScoreSbml(), null, getTemplateVariablesForExamScore(examScore));
            presentPopupView(sbmlView);
        }
        else {
            String format = BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d");
            String message = String.format(format, examScore.getTotalScore(), examScore.getTotalPoints());

            promptMessageWithNumber(
                    1011,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_ok, "확인"),
                    BKResources.getLocalizedString(R.string.label_reset, "초기화하기"),
                    null);

            mSectionToPrompt = identifier;
        }
    }

    // 이전에 시험친 기록 확인
    protected boolean isScoredExamForIdentifier(String identifier) {
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        // Assumes a score record exists for the identifier.
        return examScore.isScored();
    }

    protected void scoreCurrentExam() {
        // Scores, collects wrong questions and persists before showing the result, so the popup
        // reads fresh data.
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    protected void stopCurrentExam() {
        // Stops the timer and audio and deletes the saved status, so hasPausedExam is false
        // afterwards.
        stopExamTimer();
        stopExamAudio();

        mBook.removeObjectForKey("exam");
        mBook.synchronize();

        mExamSection = null;
        mUpdateDateForExam = null;

        updateVisibleObjects();

        mExamBar.setHidden(true);
    }

    protected boolean hasPausedExam() {
        // An exam counts as paused whenever the book stores an "exam" dictionary; it is written at
        // start and on pause.
        return (mBook.getDictionaryForKey("exam") != null);
    }

    protected void resumeExam() {
        // Restores the section and elapsed time from the saved status. The baseline is reset to
        // now so time spent away is not counted, and the audio resumes at the saved time.
        HashMap<String, Object> examStatus = (HashMap<String, Object>)mBook.getDictionaryForKey("exam");
        String identifier = BKHashMap.getStringForKey(examStatus, "section");

        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        mExamTime = BKHashMap.getNumberForKey(examStatus, "time").intValue();

        playExamAudio();
        startExamTimer();
    }

    protected void pauseExam() {
        // Adds time up to now, stops audio and timer, then saves the status with the updated time.
        updateExamTime();
        stopExamAudio();
        stopExamTimer();

        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

    protected HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> examStatus = new HashMap<>();
        examStatus.put("section", mExamSection.getIdentifier());
        // Holds the section identifier and elapsed exam time, the two values resumeExam reads
        // back.
        examStatus.put("time", mExamTime);
        return examStatus;
    }

    protected HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore examScore) {
        HashMap<String, String> variables = new HashMap<>();
        variables.put("TOTAL_POINTS", Integer.toString(examScore.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(examScore.getTotalScore()));
        return variables;
    }

    protected void playExamAudio() {
        BKMediaTime range = new BKMediaTime();
        // Audio starts at the elapsed exam time, so a resumed exam continues the recording where
        // it stopped.
        range.setBeginTime(mExamTime);
        range.setEndTime(0L);

        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), range, mBook);
        }
    }

    protected void stopExamAudio() {
        // Exams without audio have nothing to stop.
        if (mExamSection.getAudio() != null) {
            mAudioBar.stop();
        }
    }

    protected void updateExamTime() {
        Date currentDate = new Date();
        long timeInterval = (currentDate.getTime() - mUpdateDateForExam.getTime());
        mExamTime = (mExamTime + timeInterval);
        mUpdateDateForExam = currentDate;
    }

    protected void updateExamBar() {
        int hours;
        int minutes;
        int seconds;

        // With a time limit the bar counts down; otherwise it shows elapsed time. For example, a
        // limit of 600000 ms with 125000 ms elapsed leaves 475 s, shown as 00:07:55.
        if (mExamSection.getLimitTime() > 0) {
            long time = Math.max(mExamSection.getLimitTime() - mExamTime, 0) / 1000;

            hours = (int)time / 3600;
            minutes = ((int)time % 3600) / 60;
            seconds = (int)time % 60;

            String format = BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다.");
            String string = String.format(format, hours, minutes, seconds);

            mExamBar.setText(string);
        }
        else {
            long time = mExamTime / 1000;

            hours = (int)time / 3600;
            minutes = ((int)time % 3600) / 60;
            seconds = (int)time % 60;

            String format = BKResources.getLocalizedString(R.string.label_elapse_time, "%02d:%02d:%02d가 경과되었습니다.");
            String string = String.format(format, hours, minutes, seconds);

            mExamBar.setText(string);
        }
    }

    protected void startExamTimer() {
        // The null check skips ticks that arrive after stopExamTimer has cleared the field.
        mExamTimer = TimerUtils.createScheduledTimer(500L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mExamTimer != null) {
                    handleExamTimer();
                }
            }
        });
    }

    protected void stopExamTimer() {
        mExamTimer.cancel();
        mExamTimer = null;
    }

    protected void handleExamTimer() {
        // Updates the time and bar on every tick. Once the limit is passed, prompt 1009 (score the
        // exam) is issued on each tick while the time stays over it.
        updateExamTime();
        updateExamBar();

        if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
            String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");

            promptMessageWithNumber(
                    1009,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_ok, "확인"),
                    null);
        }
    }

    /*********
     Description:
     현재 페이지 이후의 첫 PapyrusMediaSyncBlock에 맞춰 audio를 재생하거나 대기
     ********/
    protected void syncMediaForCurrentPage() {
        // Blocks are located by their style identifier, and blocks before the current location are
        // skipped.
        long location = getCurrentLocation();   // 현재 페이지 number

        for (final PapyrusMediaSyncBlock block : mMediaSyncher.getBlocks()) {
            if (mBook.getLocationForStyle(block.getIdentifier()) < location) {
                continue;
            }

            // A block with an empty media name is silent: audio pauses, and after the block's end
            // time the next block follows, but only if this block is still the current one.
            if (block.getMediaName().length() == 0) {
                // empty block will be invoked after delay.
                BaseKit.performBlockAfterDelay(block.getEndTime(), new Runnable() {
                    @Override
                    public void run() {
                        if (block == mCurrentSyncBlock) {
                            // sync the next block if not moved
                            moveToNextMediaSyncBlock();
                        }
                    }
                });

                mMediaSyncher.moveToBlockForIdentifier(block.getIdentifier());
                mAudioBar.pause();
                mCurrentSyncBlock = block;
            }
            else {
                // get the begin time & media of current block
                syncMediaForMediaSyncBlock(block);
            }

            return;
        }

        // 싱크할 block이 없을 때
        mAudioBar.stop();
    }

    protected void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock block) {
        String mediaName;

        // A block without a media name uses the first block's media.
        if (block.getMediaName() != null) {
            mediaName = block.getMediaName();
        }
        else {
            // inherited; get the first block's if the current block has no name
            mediaName = mMediaSyncher.getFirstBlock().getMediaName();
        }

        if (mediaName != null) {
            // Plays the full media, seeks to the block start, aligns the syncher and starts the
            // 100 ms timer.
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);

            if (block.getBeginTime() > 0) {
                mAudioBar.setCurrentTime(block.getBeginTime());
            }

            mMediaSyncher.setTimeForMediaName(block.getBeginTime(), mediaName);

            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }

            // Cleared so the next tick treats the block as new and highlights it.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    protected void moveToNextMediaSyncBlock() {
        mMediaSyncher.moveToNextBlock();

        if (mMediaSyncher.getCurrentBlock() != null) {
            final PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();

            // Silent blocks wait out their end time instead of playing, and move on only if still
            // current.
            if (currentBlock.getMediaName().length() == 0) {
                BaseKit.performBlockAfterDelay(currentBlock.getEndTime(), new Runnable() {
                    @Override
                    public void run() {
                        if (currentBlock == mMediaSyncher.getCurrentBlock()) {
                            moveToNextMediaSyncBlock();
                        }
                    }
                });
            }
            else {
                playAudioForMediaSyncBlock(mMediaSyncher.getCurrentBlock());
            }
        }
        else {
            // Past the last block, sync stops and end-of-book handling runs.
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    protected void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock block) {
        mAudioBar.playAudioNamed(block.getMediaName(), BKMediaTime.getFullTime(), mBook);

        if (block.getBeginTime() > 0) {
            mAudioBar.setCurrentTime(block.getBeginTime());
        }
    }

    protected void updateMediaSyncBlock() {
        // Runs on each 100 ms tick. Returns early when the highlighted block is still current and
        // still contains the playback position.
        PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
        long position = mAudioBar.getCurrentTime(); // 오디오 현재 재생 시간

        if (currentBlock == mCurrentSyncBlock && currentBlock != null && currentBlock.containsTime(position)) {
            return;
        }

        // Otherwise the syncher is re-seeked by position, using the current block's media name, or
        // the last block's when there is no current block or it is the last one.
        if (currentBlock == null || !currentBlock.containsTime(position)) {
            // get the sync time based on the current position
            String mediaName;

            if (currentBlock == null || currentBlock == mMediaSyncher.getLastBlock()) {
                mediaName = mMediaSyncher.getLastBlock().getMediaName();
            }
            else {
                mediaName = currentBlock.getMediaName();
            }
            
            mMediaSyncher.setTimeForMediaName(position, mediaName);
            currentBlock = mMediaSyncher.getCurrentBlock();
        }

        if (currentBlock != mCurrentSyncBlock) {
            clearHighlightOnCurrentSyncBlock();
        }

        if (currentBlock != null) {
            long location = mBook.getLocationForStyle(currentBlock.getIdentifier());

            // A block off screen turns the page when auto page turn is on, locking the rotate
            // location so that page move does not resync. Without auto page turn, sync and
            // playback stop.
            if (location != BaseKit.NotFound && !isLocationVisible(location)) {
                // move to page if the invisible
                if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                    setLocation(location, true);
                    highlightOnMediaSyncBlock(currentBlock);
                    mLockRotateLocation = true;
                }
                else {
                    stopMediaSyncTimer();
                    mAudioBar.stop();
                }
            }
            else {
                highlightOnMediaSyncBlock(currentBlock);
            }
        }

        // Remembered so the next tick can take the fast path or detect a block change.
        mCurrentSyncBlock = currentBlock;
    }

    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
        // Uses the block's "active-color", or "#ddd" when none is set, as the block style's
        // "highlight-color", then redraws.
        String syncBlockColor = mBook.getValueForProperty("active-color", block.getIdentifier());

        if (syncBlockColor == null) {
            syncBlockColor = "#ddd";
        }
        
        mBook.setValueForProperty(syncBlockColor, "highlight-color", block.getIdentifier());
        mBookView.redrawContent();
    }

    protected void clearHighlightOnCurrentSyncBlock() {
        if (mCurrentSyncBlock != null) {
            // Only the block highlighted so far is cleared; the redraw runs even when there was
            // none.
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }
        
        mBookView.redrawContent();
    }

    protected void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        // Ticks every 100 ms and posts each tick to the main looper, since the work updates views.
        mMediaSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Hand each tick over to the main thread
                (new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleMediaSyncTimer();
                    }
                }).sendEmptyMessage(0);
            }
        }, 100, 100);
    }

    protected void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    protected void startScheduledTimers() {
        // All autoplay labels share one start date, so they run in step. autoplay defaults to
        // true, and each label needs a dictionary in mTimersDict.
        Date startDate = new Date();
        for (PapyrusLabel timerLabel : mTimerLabels) {
            HashMap<String, Object> timerDict = mTimersDict.get(timerLabel);
            if (timerLabel.boolValueForProperty("autoplay", true))
                timerDict.put("startDate", startDate);
        }
    }

    protected boolean canAdvanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep step = mBook.getReadingStepContainsLocation(location);
        // A page inside a reading step, past the position reached so far, may be entered only as
        // the very next page, or next spread for two-sided books. For example, with the last page
        // at 10 in a two-sided book, only 12 is allowed.
        if (step != null && step.getPosition() < location) {
            return (pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1));
        } else return true;
    }

    private void advanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep step = mBook.getReadingStepContainsLocation(location);
        // Moves the step's reached position to the start of the next page, capped at the step's
        // end. A location of -1 past the last page is replaced by the book volume.
        if (step != null && step.getPosition() < location) {
            int nextPageIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextPageIndex);
            if (nextLocation == -1)
                nextLocation = mBook.getVolume();
            step.setPosition(Math.min(nextLocation, step.getLocation() + step.getLength()));
            mBook.setReadingStepsAltered();
        }
    }

    protected void generateCoverImage() {
        // Uses a snapshot of the first page view as the cover when the book has none.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if (pageView != null) {
            PapyrusImage coverImage = new PapyrusImage(ImageUtils.getImageWithView(pageView), 1.f);
            mBook.setCoverImage(coverImage);
        }
    }

    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        // For "note:" links the text after those five characters names the footnote; for example,
        // "note:fn3" shows footnote "fn3" and hides the toolbar. "anchor:" links jump to the
        // anchor, and every other URL goes to the app delegate.
        if (url.getScheme() != null && url.getScheme().equals("note")) {
            String footnoteIdentifier = url.toString().substring(5, url.toString().length());
            if (footnoteIdentifier != null) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                suspendOrResumeVisibleObjects();
            }
        } else if (url.getScheme() != null && url.getScheme().equals("anchor")) {
            String anchorId = url.toString().substring(7, url.toString().length());
            if (anchorId != null)
                jumpToAnchor(anchorId, 0, true);
        } else {
            appDelegate.openURL(url);
        }
    }

    protected void shareTextViaService(String text, String service) {
        // Creates a sharing agent for the named service; an unknown name does nothing.
        if (service.equals("Facebook")) {
            PapyrusFacebookAgent facebook = new PapyrusFacebookAgent();
            if (mBook.isEmbedded()) {
                facebook.shareText(text);
            } else {
                String fileName = String.format("%s_cover.jpg", mBook.getIdentifier());
                facebook.shareText(text);
            }

        } else if (service.equals("Twitter")) {
            PapyrusTwitterAgent twitter = new PapyrusTwitterAgent();
            twitter.shareText(text);
        } else if (service.equals("KakaoTalk")) {
            PapyrusKakaoTalkAgent kakaoTalk = new PapyrusKakaoTalkAgent();
            kakaoTalk.shareText(text);
        } else if (service.equals("KakaoStory")) {
            PapyrusKakaoStoryAgent kakaoStory = new PapyrusKakaoStoryAgent();
            kakaoStory.shareText(text);
        } else if (service.equals("Line")) {
            PapyrusLineAgent line = new PapyrusLineAgent();
            line.shareText(text);
        } else if (service.equals("Mail")) {
            PapyrusMailAgent mail = new PapyrusMailAgent();
            mail.shareText(text);
        }
    }

    protected void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {
        // Begin and end times, file name and script come from the action parameters; the player
        // opens as a popup owned by the page.
        PapyrusAudioPlayerView audioPlayer = PapyrusAudioPlayerView.loadFromXmlWithOwner(owner);
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        audioPlayer.setFilename(params.valueForProperty("filename"));
        audioPlayer.setTime(time);
        audioPlayer.setScript(params.valueForProperty("script"));
        audioPlayer.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        audioPlayer.setTheme(getThemeInBookSettings());
        presentPopupView(audioPlayer);
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        // A file name takes precedence over a URL; with neither, nothing plays. The UI hides
        // before the audio bar slides in.
        String fileName = params.valueForProperty("filename", null);
        if (fileName != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(fileName, time, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        } else {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                BKMediaTime time = new BKMediaTime();
                time.setBeginTime(params.timeIntervalForProperty("begin-time"));
                time.setEndTime(params.timeIntervalForProperty("end-time"));
                mAudioBar.playAudioWithURL(url, time);
                hideAllUserInterfaceElementsAnimated(false);
                setAudioBarVisible(true, true);
            }
        }
    }

    protected void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {
        // Copies countdown, warning and limit seconds (default 0) into a recorder popup owned by
        // the page.
        PapyrusAudioRecorderView audioRecorder = PapyrusAudioRecorderView.loadFromXmlWithOwner(owner);
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        audioRecorder.setFilename(params.valueForProperty("filename"));
        audioRecorder.setTime(time);
        audioRecorder.setCountsDown(params.boolValueForProperty("counts-down", false));
        audioRecorder.setWarnSeconds(params.intValueForProperty("warn-seconds", 0));
        audioRecorder.setLimitSeconds(params.intValueForProperty("limit-seconds", 0));
        audioRecorder.setTheme(getThemeInBookSettings());
        presentPopupView(audioRecorder);
    }

    protected void recordAudioWithParams(PapyrusActionParams params) {

    }

    protected void syncAudioWithParams(PapyrusActionParams params) {
        // Without a file name, the first sync block's media is used. Playback seeks to begin-time,
        // the syncher is aligned and the 100 ms timer started.
        String fileName = params.valueForProperty("filename", null);
        if (fileName == null) {
            PapyrusMediaSyncBlock block = mMediaSyncher.getFirstBlock();
            if (block != null) {
                fileName = block.getMediaName();
            }
        }
        if (fileName != null) {
            long time = params.timeIntervalForProperty("begin-time");
            mAudioBar.playAudioNamed(fileName, BKMediaTime.getFullTime(), mBook);
            if (time > 0)
                mAudioBar.setCurrentTime(time);
            mMediaSyncher.setTimeForMediaName(time, fileName);
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {

    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        // A file name takes precedence over a URL; the video bar then slides in.
        String fileName = params.valueForProperty("filename");
        if (fileName != null) {
            mVideoBar.playVideoNamed(fileName, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
        } else {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                mVideoBar.playVideoWithURL(url);
                hideAllUserInterfaceElementsAnimated(false);
                setVideoBarVisible(true, true);
            }
        }
    }

    protected void recordVideoWithPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {

    }

    protected void recordVideoWithParams(PapyrusActionParams params) {

    }

    protected void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {
        PapyrusSbmlPopupView sbmlPopup = PapyrusSbmlPopupView.loadFromXmlWithOwner(owner);
        String title = params.valueForProperty("title");
        if (title != null)
            sbmlPopup.setTitle(title);
        // Loads the section named in the parameters; the title is optional.
        sbmlPopup.loadSectionForIdentifier(params.valueForProperty("section"));
        sbmlPopup.setTheme(getThemeInBookSettings());
        presentPopupView(sbmlPopup);
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
        String fileName = params.valueForProperty("filename");
        final String target = params.valueForProperty("target");
        // Uses a bundled image when a file name is given. Otherwise the image is downloaded with
        // the screen frozen, and the result is handled on the main thread, where a null image only
        // unfreezes.
        if (fileName != null) {
            PapyrusImage image = mBook.getResourceLoader().loadImageNamed(fileName);
            if (image != null) {
                saveImageToTarget(image, target);
            }
        } else {
            final Uri url = params.URLForProperty("url");
            if (url != null) {
                String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                freezeWithMessage(message);
                BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        BitmapDrawable imagePart = (BitmapDrawable) object;
                        final PapyrusImage image = (imagePart != null ? new PapyrusImage(imagePart, 1.f) : null);
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                unfreeze();
                                if (image != null)
                                    saveImageToTarget(image, target);
                            }
                        });
                    }
                });
            }
        }
    }

    protected void saveImageToTarget(PapyrusImage image, String target) {

    }

    protected void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        // A new balloon per action, added to the page view and placed using the dispatcher's rect.
        PapyrusBalloonView balloon = new PapyrusBalloonView(this);
        balloon.setDataSource(this);
        balloon.setFontScale(getFontScaleForBook());
        balloon.setMedia(params.valueForProperty("media"));
        balloon.setStyle(params.valueForProperty("balloon-style"));
        balloon.setText(params.valueForProperty("text"));
        balloon.setSection(params.valueForProperty("section"));
        balloon.setBook(mBook);
        balloon.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloon);
        balloon.showBalloon();
    }

    protected void didReachBeginOfFirstPage() {
        // Previews, and books with no previous item, only alert. Otherwise the delegate either
        // opens the previous item directly or has it offered through prompt 1005, whose second
        // button opens it and third closes the book.
        if (mBook.getType().equals("preview") ||
                !mDelegate.hasPrevItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(R.string.msg_book_011, "첫 페이지입니다.");
            alertMessage(message);
        } else if (!mDelegate.shouldPromptPrevItemForBookViewController(this)) {
            if (mUsesTimePoints)
                stopUsingTimePoints();
            mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
        } else {
            String message = BKResources.getLocalizedString(R.string.msg_book_010, "첫 페이지입니다. 이전 편을 보시겠습니까?");
            promptMessageWithNumber(1005,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_open_prev_item, "이전 편 보기"),
                    BKResources.getLocalizedString(R.string.label_close_book, "나가기"),
                    null);
        }
    }

    protected void didReachEndOfLastPage() {
        // Previews, and books with no next item, get prompt 1007 to close. Otherwise the next item
        // opens directly or through prompt 1006, like didReachBeginOfFirstPage.
        if (mBook.getType().equals("preview") ||
                !mDelegate.hasNextItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(R.string.msg_book_013, "마지막 페이지입니다. 그만 읽으시겠습니까?");
            promptMessageWithNumber(1007,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_close_book, "나가기"),
                    null);
        } else if (!mDelegate.shouldPromptNextItemForBookViewController(this)) {
            if (mUsesTimePoints)
                stopUsingTimePoints();
            mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
        } else {
            String message = BKResources.getLocalizedString(R.string.msg_book_012, "마지막 페이지입니다. 다음 편을 보시겠습니까?");
            promptMessageWithNumber(1006,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_open_next_item, "다음 편 보기"),
                    BKResources.getLocalizedString(R.string.label_close_book, "나가기"),
                    null);
        }
    }

    protected void addAudioObserver() {

    }

    protected void removeAudioObserver() {

    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // Restarts points with a fresh baseline and resumes a saved exam.
        if (mUsesTimePoints) {
            startUsingTimePoints();
        }
        if (hasPausedExam()) {
            resumeExam();
        }
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        // Charges the points used and saves the exam state while the app is away.
        if (mUsesTimePoints) { stopUsingTimePoints(); }
        if (mExamSection != null) { pauseExam(); }
    }

    public void didUpdateLocationForEpisode(long location, String episode) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // Offers to move to the updated location through prompt 1002, unless locations are ignored
        // or the page already matches.
        if (!mIgnoreLocation && pageIndex != mBookView.getCurrentPage()) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(R.string.msg_book_003, "최근에 읽던 페이지로 이동하시겠습니까?");
            promptMessageWithNumber(1002,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"),
                null);
        }
    }

    public void didUpdateMarks(ArrayList<PapyrusMark> marks) {
        // The marks panel reloads only while fully shown, while highlights, memo buttons and the
        // bookmark always refresh.
        if (mMarksView.getAlpha() == 1.f)
            mMarksView.reloadMarks();
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true);
    }

    public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {

    }

    public void didUpdatePoints() {
        if (mUsesTimePoints) {
            // Re-reads the balance. A positive balance clears the exhausted flag and resets the
            // baseline, so the time spent at zero is not charged.
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
            if (mAvailableTimePoints > 0) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    public void freezeWithMessage(String message) {
        // Needs a message view; without one, freezing does nothing.
        if (mMessageView != null) {
            mMessageView.setMessage(message);
            mMessageView.setFrame(BKView.getBounds(getRootView()));
            getRootView().addView(mMessageView);
        }
    }

    public void unfreeze() {
        if (mMessageView != null) {
            // Removed after 100 ms, so a very short freeze is still seen.
            BaseKit.performBlockAfterDelay(100, new Runnable() {
                @Override
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    @Override
    //////// PapyrusBookView.DataSource

    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // Only the pages in the current episode range are offered to the book view.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return (mBook.isTwoSided() ? 2 : 1);
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int pageIndex) {
        final String identifier = "PapyrusPageView";
        // Page views are reused by identifier; a new one is made when none is free.
        PapyrusPageView pageView = (PapyrusPageView)bookView.dequeueReusablePageViewWithIdentifier(identifier);
        if (pageView == null)
            pageView = new PapyrusPageView(this, identifier);
        return pageView;
    }

    @Override
    public BKBookPageView bookViewGetEmptyPageViewForBookView(BKBookView bookView) {
        return new PapyrusPageView(this, null);
    }

    // - BKBookView.Delegate
    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated) {
        // - Check Reading Step
        boolean advanceable;
        // The book view reports a relative index; adding the first page gives the global index.
        int displayPageIndex = mBookView.getFirstPage() + pageIndex;
        // A page blocked by a reading step shows prompt 1003, which moves back to mLastPageIndex,
        // and the rest of the update is skipped.
        if (!(canAdvanceReadingStepToPage(displayPageIndex))) {
            String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
            String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
            promptMessageWithNumber(1003, title, message, null, BKResources.getLocalizedString(R.string.label_ok,"확인"), null);
            advanceable = false;
        } else {
            advanceable = true;
        }
        if (advanceable) {
            // - Deactivate Media Objects
            if (displayPageIndex != mLastPageIndex) {
                // Deactivates the objects scheduled on the previous page move, but only when the
                // page actually changed.
                deactivateScheduledObjects();
            }

            // Clamped to the episode start, so a cover page before it never becomes the recent
            // location.
            mLastLocation = Math.max(mBook.getLocationOfPageAtIndex(displayPageIndex), mBeginLocation);
            mLastPageIndex = displayPageIndex;

            if (mLastLocation != BaseKit.NotFound) {
                // Recent location of the whole book
                mBook.setRecentLocationForEpisode(mLastLocation, null);

                // Recent location clamped to the episode's range
                if (mEpisode != null) {
                    // Clamps to [begLocation, volume], where volume is the episode's end location,
                    // with both ends inclusive. For example, begin 1000 and end 1500 turn 1700
                    // into 1500 and 800 into 1000.
                    long begLocation = getLocationForEpisode(mEpisode);
                    long volume = getVolumeForEpisode(mEpisode);
                    long location = mLastLocation;
                    location = Math.max(begLocation, location);
                    location = Math.min(volume, location);
                    mBook.setRecentLocationForEpisode(location, mEpisode);
                }
            }

            // Reaching the last page stores the last location as recent, for example 1499 for an
            // episode ending at 1500, so the book counts as read to the end.
            if (!mBook.getType().equals("preview") && mBookView.reachesLastPage()) {
                if (mEpisode != null) {
                    long length = getVolumeForEpisode(mEpisode);
                    if (length > 0) {
                        mBook.setRecentLocationForEpisode(length - 1, mEpisode);
                    }
                } else {
                    mBook.setRecentLocationForEpisode(mBook.getVolume() - 1, null);
                }
            }

            // Activation comes before scheduling, so these same objects are deactivated on the
            // next page move.
            activateVisibleObjects();
            scheduleToDeactivateVisibleObjects();
            advanceReadingStepToPage(mLastPageIndex);
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
            updateContentsButtons();
            mToolbar.updatePageInfo();
            fixBookmarkVisibleAnimated(animated);

            // The points check is skipped for page moves caused by rotation.
            if (mUsesTimePoints && !mLockRotateLocation) {
                verifyTimePoints();
            }

            if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
                // Media resyncs on user page moves only, not on moves caused by rotation or by
                // sync itself.
                if (!mLockSyncLocation && !mLockRotateLocation) {
                    syncMediaForCurrentPage();
                }
            }

            if (displayPageIndex == 0 && !mBook.hasCoverImage()) {
                generateCoverImage();
            }

            startScheduledTimers();

            // A user page move drops the rotation offset; a move caused by rotation keeps it so
            // didRotate can restore it.
            if (!mLockRotateLocation) {
                mOffsetBeforeRotation = BaseKit.NotFound;
            }
            mLockRotateLocation = false;
            mLockSyncLocation = false;

            // Notify
            mDelegate.bookViewControllerDidMoveToLocation(this, mLastLocation);
        }
    }

    @Override
    public void bookViewDidLoadPageAtIndex(BKBookView bookViewController, int pageIndex) {
    }

    @Override
    public void bookViewDidUnloadPageAtIndex(BKBookView bookViewController, int pageIndex) {
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        didReachBeginOfFirstPage();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        didReachEndOfLastPage();
    }

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView) {
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    @Override
    public void bookViewDidEndDragging(BKBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }

    @Override
    public void bookViewDidEndAnimation(BKBookView bookView) {
    }

    @Override
    public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, GestureRecognizer gestureRecognizer) {
        // A tap hides any active UI, or otherwise shows the toolbar and status bar.
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
        } else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        suspendOrResumeVisibleObjects();
    }

    // Reuses a cached view that shows an equal object, or returns null
    @Override
    public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject balloon, PapyrusObjectHelper helper) {
        // Reuses the first cached object of the same type whose view reports it is equal,
        // rebinding the view to the new object and taking it out of the cache so
        // purgeCachedObjects will not deactivate it. null lets the book view create a new view.
        PapyrusObjectView view = null;

        Iterator<PapyrusObject> it = mObjectCache.iterator();
        while (it.hasNext()) {
            PapyrusObject cache = it.next();

            if (!cache.getType().equals(balloon.getType())) {
                continue;
            }

            view = (PapyrusObjectView)cache.getView();
            if (view != null) {
                if (view.isEqualToObject(balloon)) {
                    view.replaceObject(balloon);
                    mObjectCache.remove(cache);
                    return view;
                }
            }
        }

        return null;
    }

    // - PapyrusBookView.DataSource
    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        return mVisibleSearchResults.size();
    }

    @Override
    public Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        return mVisibleSearchResults.get(index);
    }

    // - PapyrusBookView.Delegate
    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // Touches are ignored while the contents panel is fully shown.
        return (mContentsView.getAlpha() != 1.0f);
    }

    @Override
    public void bookViewDidBeginSelection(PapyrusBookView bookView) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidEndSelection(PapyrusBookView bookView) {
    }

    @Override
    public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        mDelegate.bookViewControllerDidSaveMark(this, highlight);
    }

    @Override
    public void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
    }

    @Override
    public void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
    }

    @Override
    public void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, final PapyrusHighlight highlight) {
        hideAllUserInterfaceElementsAnimated(true);
        presentMemoViewWithHighlight(highlight);
    }

    @Override
    public void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, final String shareText) {
        if (!mBook.isShareable()) {
            String message = BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다.");
            alertMessage(message);
            return;
        }
        hideAllUserInterfaceElementsAnimated(true);
        presentShareViewWithText(shareText);
    }

    @Override
    public void bookViewDidSearchText(PapyrusBookView bookView, String text, String category) {
        if (!mBook.isSearchable()) {
            String message = BKResources.getLocalizedString(R.string.msg_book_007, "검색이 불가능한 도서입니다.");
            alertMessage(message);
            return;
        }
        // Only the first 20 characters of the selection are searched.
        if (text.length() > 20) {
            text = text.substring(0, 20);
        }
        mSearchView.setCategory(category);
        mSearchView.getSearchBar().setKeyword(text);
        mSearchView.getSearchBar().search();
        if (!isSearchViewVisible()) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidCopyText(PapyrusBookView bookView, final String text) {
        if (!mBook.isCopyable()) {
            String message = BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다.");
            alertMessage(message);
            return;
        }
        // Copies at most 400 characters, adding "..." when the text is cut.
        String savedText = text.length() > 400 ? String.format("%s...", text.substring(0, 400)) : text;

        ClipboardManager clipboard = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", savedText);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void bookViewDidFireAction(PapyrusBookView bookView, String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        performAction(name, dispatcher, params);
    }

    @Override
    public ViewGroup getFullscreenViewForBookView(final PapyrusBookView bookView) {
        return mFullscreenView;
    }

    @Override
    public void bookViewObjectViewWillMaximizeContent(final PapyrusBookView bookView, final PapyrusObjectView objectView) {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.cancelSelection();
    }

    @Override
    public void bookViewObjectViewDidRestoreContent(final PapyrusBookView bookView, final  PapyrusObjectView objectView) {
    }

    @Override
    public void bookViewDidClickBookmarkView(final PapyrusBookView bookView) {
        toggleCurrentPageBookmark();
    }

    @Override
    public void bookViewAddOperation(final PapyrusBookView bookView, Runnable runnable) {
        mOperationQueue.addOperation(runnable);
    }

    // - PapyrusContentsView.Delegate
    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location) {
        // Panels close only if the jump succeeded. The toolbar fades out with animation on tablets
        // and at once on phones.
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }

    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView) {
        dismissContentsViewAnimated(true);
    }

    // - PapyrusThumbnailsView.Delegate
    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location) {
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissThumbnailsViewAnimated(true);
        }
    }

    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView) {
        dismissThumbnailsViewAnimated(true);
    }

    // - PapyrusMarksView.Delegate
    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissMarksViewAnimated(true);
        }
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
        if (mark instanceof PapyrusHighlight) {
            mBookView.redrawHighlights();
            mBookView.reloadMemoButtons();
        } else {
            fixBookmarkVisibleAnimated(true);
        }
    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksView.PapyrusMarksViewMode mode) {
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView marksView) {
        dismissMarksViewAnimated(true);
    }

    // - PapyrusBookViewMediaBar.Delegate
    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success) {
        // Only a successful finish on the audio bar during sync moves on to the next block.
        if (mMediaSyncTimer != null && success && mediaBar == mAudioBar) {
            moveToNextMediaSyncBlock();
        }
    }

    @Override
    public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {
    }

    @Override
    public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {
    }

    @Override
    public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar) {
        setVisibleForMediaBar(false, mediaBar, true);
    }

    // - PapyrusBookPopupView.Delegate
    @Override
    public void popupViewDidRequestToClose(final PapyrusBookPopupView popupView) {
        // Objects are refreshed before dismissal, since a popup may have changed answers or clips.
        setToolbarVisible(false, BaseKit.isTablet());
        setStatusBarVisible(false, true);
        updateVisibleObjects();
        dismissPopupViewAnimated(true);
    }

    // - PapyrusBalloonView.DataSource
    @Override
    public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String name, String style) {
        return mBook.getValueForProperty(name, style);
    }

    // - PapyrusBookViewToolbar.Delegate
    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex) {
        // Whole books with a cover count pages from the cover at 0. For example, 101 pages with a
        // cover at index 50 give "50/100 - 50%", and index 0 gets the cover label. Episodes are
        // treated as having no cover.
        boolean hasCover = (mEpisode != null ? false : mBook.hasCover());
        int numPages = (hasCover ? mBookView.getNumberOfPages() - 1 : mBookView.getNumberOfPages());
        int currentPage = (hasCover ? pageIndex : pageIndex + 1);
        int percent = (int)((float)currentPage / (float)numPages * 100);
        String title = mBook.getTitleForPageAtIndex(pageIndex);
        String pageInfo = String.format("%d/%d - %d%%", currentPage, numPages, percent);

        if (mBook.hasCover() && currentPage == 0) {
            String coverLabel = BKResources.getLocalizedString(R.string.label_book_cover, "표지");
            return BKArrayList.getArrayWithObjects(new String[]{title, coverLabel});
        } else {
            return BKArrayList.getArrayWithObjects(new String[]{title, pageInfo});
        }
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // Without live moves, dragging starts from the page now shown.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();

        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(true);
        } else {
            // Scroll Thumb
            mScrollThumbPage = pageIndex;
        }
        setSettingsViewVisible(false, true);
        setSearchViewVisible(false, true);
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // The page before dragging is pushed so the history back button can return to it.
        pushLocationToHistory(mLastLocation);

        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex) {
        // The slider index is relative, so the first page is added.
        int displayPageIndex = mBookView.getFirstPage() + pageIndex;

        if (mMovePageWhileScrolling) {
            setCurrentPage(displayPageIndex, false);
        } else {
            // Scroll Thumb
            mScrollThumbPage = displayPageIndex;
        }
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getCurrentPage();
    }

    // - PapyrusMemoView.Delegate
    @Override
    public void memoViewDidRequestToDelete(PapyrusMemoView memoView) {
        // Remembered for prompt 1001, whose second button deletes it.
        mCurrentHighlight = memoView.getHighlight();

        String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
        String message = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다.");
        promptMessageWithNumber(1001, title, message, BKResources.getLocalizedString(R.string.label_cancel,"취소"), BKResources.getLocalizedString(R.string.label_delete,"삭제"), null);
    }

    @Override
    public void memoViewDidRequestToShare(PapyrusMemoView memoView) {
        String bookString = mBook.getTextInRange(memoView.getHighlight().getRange());
        String noteText = memoView.getNoteText();
        String text = mBookView.getShareTextForBookText(bookString, noteText);
        presentShareViewWithText(text);
    }

    @Override
    public void memoViewDidRequestToClose(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();
        // A changed note is saved and marked as a local change.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }
        // A highlight created just for a memo is deleted when its note ends up empty.
        if (mBookView.isHighlightingForMemo()) {
            if (highlight.getNoteText().length() == 0) {
                mBook.removeMark(highlight);
            }
            mBookView.setHighlightingForMemo(false);
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        dismissMemoViewAnimated(true);
    }

    // - PapyrusShareView.Delegate
    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String shareActivity) {
        if (!mBook.isShareable()) {
            String message = BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다.");
            alertMessage(message);
        } else {
            shareTextViaService(text, shareActivity);
            dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
        if (!mBook.isCopyable()) {
            String message = BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다.");
            alertMessage(message);
        } else {
            String savedText = text.length() > 400 ? String.format("%s...", text.substring(0, 400)) : text;
            ClipboardManager clipboard = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", savedText);
            clipboard.setPrimaryClip(clip);

            dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToClose(PapyrusShareView shareView) {
        dismissShareViewAnimated(true);
    }

    // - PapyrusSearchView.DataSource
    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    /**
     * Callbacks the controller needs for navigation, points, reading statistics, marks and
     * actions. Most calls happen without a null check on mDelegate.
     */
    public interface Delegate {
        boolean hasPrevItemForBookViewController(PapyrusBookViewController viewController);
        boolean hasNextItemForBookViewController(PapyrusBookViewController viewController);
        boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController viewController);
        boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController viewController);
        String getPointsTypeForBookViewController(PapyrusBookViewController bookViewController);
        long getTotalPointsForBookViewController(PapyrusBookViewController bookViewController);
        void bookViewControllerDidConsumePoints(PapyrusBookViewController bookViewController, long points);
        void bookViewControllerDidExhaustPoints(PapyrusBookViewController bookViewController);
        void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController bookViewController, long duration);
        void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController bookViewController, long location);
        void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController bookViewController, long location);
        void bookViewControllerDidMoveToLocation(PapyrusBookViewController bookViewController, long location);
        void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController bookViewController);
        void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController bookViewController);
        void bookViewControllerDidSaveMark(PapyrusBookViewController bookViewController, PapyrusMark mark);
        void bookViewControllerDidFireAction(PapyrusBookViewController bookViewController, String action, PapyrusActionParams actionParams);
        HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController bookViewController, long location);
        void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController bookViewController, String identifier, String episode);
        void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController bookViewController);
        void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController bookViewController);
        void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController bookViewController, String identifier);
        void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController bookViewController);
        boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController bookViewController);
}

    public View searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        PapyrusSearchResultTableViewCell cell;
        String reuseIdentifier = "PapyrusSearchResultTableViewCell";
        // Cells are reused by identifier; the hit's start location is shown, cut to int.
        cell = (PapyrusSearchResultTableViewCell)mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        net.jalsavo.papyrus.basekit.Range range = mSearchResults.get(index);
        cell.setBook(mBook);
        cell.setLocation((int) range.location);
        cell.setTheme(getThemeInBookSettings());
        cell.setOrientation(mBook.getOrientation());

        return cell;
    }

    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        net.jalsavo.papyrus.basekit.Range range = mSearchResults.get(index);
        // The page before the jump is pushed to the history. If the hit is on the page already
        // shown, no page move fires, so the selections are refreshed here.
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        if (pageIndex == mBookView.getCurrentPage()) {
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
        }
        hideAllUserInterfaceElementsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        searchKeyword(searchView.getSearchBar().getKeyword(), category);
    }

    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    public void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword) {
        searchKeyword(keyword, mSearchView.getCategory());
    }

    public void searchBarDidClearKeyword(BKSearchBarView searchBar) {
        // Cancelling with no stored keyword keeps the finish callback from restarting a search.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher textSearcher, Range range) {
        mSearchResults.add(range);
        // The list appends one row per hit as it arrives, matching mSearchResults' order.
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size()-1);
    }

    public void textSearcherDidStartSearching(PapyrusTextSearcher textSearcher) {
        // Clears old hits and their drawn selections before new hits arrive.
        mSearchResults.clear();
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchView.getResultList().reloadData();
    }

    public void textSearcherDidFinishSearching(PapyrusTextSearcher textSearcher, boolean cancelled) {
        // A cancelled search restarts with the stored keyword, if any. A finished search with no
        // hits alerts, and one with hits on screen redraws.
        if (cancelled) {
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);
                mDeferredKeyword = null;
            }
        } else {
            if (mSearchResults.size() == 0) {
                String message = BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다.");
                alertMessage(message);
            }
            if (hasVisibleSearchResults()) {
                redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
            }
        }
    }

    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return mBook.getFontSize();
    }

    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    public String getThemeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return getThemeInBookSettings();
    }

    /**
     * The book's own turn effect overrides the user setting, as in getTurnEffectForBookView.
     */
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return mBook.getTurnEffect() != null ? mBook.getTurnEffect() : PapyrusBookSettings.getSharedSettings().getTurnEffect();
    }

    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
    }

    public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoSync();
    }

    public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float fontScale) {
        PapyrusBookSettings.getSharedSettings().setFontScale(fontScale);
    }

    public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
        // Saves the theme, applies it to every bar and panel and the open popup, then purges
        // cached objects so no views drawn in the old theme are reused.
        PapyrusBookSettings.getSharedSettings().setTheme(theme);
        mTitleBar.setTheme(theme);
        mToolbar.setTheme(theme);
        mAudioBar.setTheme(theme);
        mVideoBar.setTheme(theme);
        mPointsBar.setTheme(theme);
        mSettingsView.setTheme(theme);
        mContentsView.setTheme(theme);
        mThumbnailsView.setTheme(theme);
        mMarksView.setTheme(theme);
        mSearchView.setTheme(theme);
        if (mPopupView != null) {
            mPopupView.setTheme(theme);
        }
        mBookView.setTheme(getThemeForBookView());
        purgeCachedObjects();
        suspendOrResumeVisibleObjects();
    }

    public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
        PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
        // Cached objects are purged so views made under the old effect are not reused.
        mBookView.setTurnEffect(getTurnEffectForBookView());
        purgeCachedObjects();
    }

    public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float brightness) {
        PapyrusBookSettings.getSharedSettings().setBrightness(brightness);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
    }

    public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView settingsView, boolean autoPageTurn) {
        PapyrusBookSettings.getSharedSettings().setAutoPageTurn(autoPageTurn);
    }

    public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean autoSync) {
        PapyrusBookSettings.getSharedSettings().setAutoSync(autoSync);

        // Only books with auto sync respond. Turning it on syncs the current page; turning it off
        // stops the timer and the audio.
        if (mBook.isAutosync()) {
            if (autoSync) {
                syncMediaForCurrentPage();
            } else {
                if (mMediaSyncTimer != null) {
                    stopMediaSyncTimer();
                }
                mAudioBar.stop();
            }
        }
    }

    public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
        // When reloading applies, the screen freezes and the reload runs 10 ms later, after this
        // call returns. Scheduled objects are deactivated at once, before the reload.
        if (reloadsWhenChangeSettings()) {
            String message = BKResources.getLocalizedString(R.string.info_adjusting, "조정 중...");
            freezeWithMessage(message);
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    reloadBook();
                    unfreeze();
                }
            });
            deactivateScheduledObjects();
        }
        setSettingsViewVisible(false, true);
        setStatusBarVisible(false, true);
    }

    public void audioSessionDidChangeFocusForReason(int focusReason) {
        // On lasting or temporary focus loss, playing media pauses and its bar is shown so the
        // user can resume.
        if (focusReason == AudioManager.AUDIOFOCUS_LOSS || focusReason == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mAudioBar.isPlaying()) {
                mAudioBar.pause();
                setAudioBarVisible(true, true);
            }
            if (mVideoBar.isPlaying()) {
                mVideoBar.pause();
                setVideoBarVisible(true, true);
            }
        }
    }

    /**
     * Handles the answers to numbered prompts; button index 1 is the second (confirming) button.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        if (number == 1001) {
            if (buttonIndex == 1) {
                mBook.removeMark(mCurrentHighlight);
                mBookView.redrawHighlights();
                mBookView.reloadMemoButtons();
                mBookView.cancelSelection();
                dismissMemoViewAnimated(true);
                mCurrentHighlight = null;
            }
        } else if (number == 1002) {
            if (buttonIndex == 1) {
                pushLocationToHistory(mLastLocation);
                setLocation(mLocationToUpdate, true);
            }
        } else if (number == 1003) {
            // Prompt 1003 always returns to the last allowed page, whichever button was pressed.
            setCurrentPage(mLastPageIndex, true);
        } else if (number == 1004) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
            }
        } else if (number == 1005) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
            } else if (buttonIndex == 2) {
                dismissViewController(true);
            }
        } else if (number == 1006) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
            } else if (buttonIndex == 2) {
                dismissViewController(true);
            }
        } else if (number == 1007) {
            if (buttonIndex == 1) {
                dismissViewController(true);
            }
        } else if (number == 1008) {
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            } else {
                mSectionToPrompt = null;
            }
        } else if (number == 1009) {
            // Prompts 1009 and 1010 both score and then stop the running exam.
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
        } else if (number == 1010) {
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
        } else if (number == 1011) {
            if (buttonIndex == 1) {
                resetExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            }
        } else if (number == 1012) {
            if (buttonIndex == 1) {
                // Prompt 1012 resets the running exam's answers and score, then stops it.
                resetExamForIdentifier(mExamSection.getIdentifier());
                stopCurrentExam();
            }
        }
    }

    public void homeButtonPressed(View sender) {
        dismissViewController(true);
    }

    public void contentsButtonPressed(View sender) {
        presentContentsView();
    }

    public void marksButtonPressed(View sender) {
        presentMarksViewWithViewMode(mLastMarksMode);
    }

    public void bookmarkButtonPressed(View sender) {
        toggleCurrentPageBookmark();
        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    public void rotateLockButtonPressed(View sender) {
        // The lock button shows the locked state, so pressing it unlocks and saves the setting.
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(false);
        configureOrientation();
    }

    public void rotateUnlockButtonPressed(View sender) {
        // Pressing the unlock button locks rotation and saves the setting.
        mRotateLocked = true;
        mToolbar.getRotateLockButton().setHidden(false);
        mToolbar.getRotateUnlockButton().setHidden(true);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(true);
        configureOrientation();
    }

    public void settingsButtonPressed(View sender) {
        // Opening settings hides the toolbar and search but shows the status bar.
        if (!isSettingsViewVisible()) {
            setSettingsViewVisible(true, true);
            setToolbarVisible(false, true);
            setStatusBarVisible(true, true);
            setSearchViewVisible(false, true);
        } else {
            setSettingsViewVisible(false, true);
        }

        suspendOrResumeVisibleObjects();
    }

    public void historyBackButtonPressed(View sender) {
        goBackWithHistory();
    }

    public void prevContentsButtonPressed(View sendr) {
        moveToPrevContents();
    }

    public void nextContentsButtonPressed(View sender) {
        moveToNextContents();
    }

    public void prevButtonPressed(View sender) {
        // Time used is charged before leaving for another item.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
    }

    public void nextButtonPressed(View sender) {
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
    }

    public void searchButtonPressed(View sender) {
        // Opening search hides the toolbar and settings; pressing again closes it.
        if (!isSearchViewVisible()) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        } else {
            setSearchViewVisible(false, true);
        }

        suspendOrResumeVisibleObjects();
    }

    public void closeSearchButtonPressed(View sender) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    public void pointsInfoButtonPressed(View sender) {
        mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
        hideAllUserInterfaceElementsAnimated(true);
    }

    public void stopExamButtonPressed(View sender) {
        String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
        promptMessageWithNumber(1012,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"),
                null);
        hideAllUserInterfaceElementsAnimated(true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 9001 go first to the billing helper; the rest reach the
        // superclass.
        if (requestCode == 9001) {
            GoogleIabHelper iabHelper = GoogleIabHelper.getInstance();
            if (iabHelper.handleActivityResult(resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean handleBackPressed() {
        boolean handled = true;

        // Priority: the book view first, then contents, marks, settings (except story books),
        // popup and menus. When the toolbar is shown, back dismisses the screen; otherwise other
        // open menus are hidden.
        if (!mBookView.handleBackPressed()) {
            if (mContentsView.getAlpha() > 0) {
                dismissContentsViewAnimated(true);
            } else if (mMarksView.getAlpha() > 0) {
                dismissMarksViewAnimated(true);
            } else if (!mBook.isStory() && mSettingsView.getAlpha() > 0) {
                bookSettingsViewDidRequestToClose(mSettingsView);
            } else if (mPopupView != null) {
                dismissPopupViewAnimated(true);
            } else if (isAnyMenuViewVisible()) {
                if (isToolbarVisible()) {
                    dismissViewController(true);
                } else {
                    hideAllMenuViewsAnimated(true);
                }
            } else {
                handled = super.handleBackPressed();
            }
        }
        return handled;
    }

    protected void viewDidUnload() {
        super.viewDidUnload();

        // Charges points, saves the exam, stops sync and media, cancels searching and detaches
        // from the searcher before objects are deactivated.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (mExamSection != null) {
            pauseExam();
        }
        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }
        if (mAudioBar.isPlaying()) {
            mAudioBar.stop();
        }
        if (mVideoBar.isPlaying()) {
            mVideoBar.stop();
        }
        if (mTextSearcher.isSearching()) {
            mTextSearcher.cancelSearching();
        }
        mTextSearcher.setDelegate(null);
        deactivateScheduledObjects();
        removeAudioObserver();
    }

    protected void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        // Frees reusable page views; they are rebuilt on demand.
        mBookView.flushReusablePageViews();
    }

    public void release() {
        super.release();
        // Releases the media bars after the base class.
        mAudioBar.release();
        mVideoBar.release();
    }
}
