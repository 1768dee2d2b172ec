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

/**
 * Hosts the reading screen for one book and episode, keeps every bar and panel in line with the
 * book's orientation, and converts between book locations and page indexes.
 */
public class PapyrusBookViewController
    extends BKViewController
    implements
        PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver
{
    private static class InitialParams {
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoreLocation;
        public Delegate delegate;
    };
    private static InitialParams sInitialParams;

    /**
     * Hands arguments to the next constructor call; the constructor consumes them once and clears
     * them.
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

    protected Delegate mDelegate;
    protected PapyrusBook mBook;
    protected String mEpisode;
    protected boolean mStatusBarVisible;
    protected boolean mRotateLocked;
    protected int mOffsetBeforeRotation;
    protected String mDeferredKeyword;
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
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected Timer mMediaSyncTimer;
    protected Timer mReadingTimer;
    protected Date mUpdateDateForReading;
    protected Timer mExamTimer;
    protected Date mUpdateDateForExam;
    protected Timer mTimePointsTimer;
    protected Date mUpdateDateForTimePoints;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    protected PapyrusHighlight mCurrentHighlight;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Range> mVisibleSearchResults;
    protected PapyrusTextSearcher mTextSearcher;
    protected String mSectionToPrompt;
    protected OperationQueue mOperationQueue;
    protected PapyrusExamSection mExamSection;
    protected boolean mViewAppeared;
    protected long mBeginLocation;
    protected boolean mIgnoreLocation;

    /** internal state */
    protected long mLastLocation;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected int mLastPageIndex;
    protected ArrayList<Long> mLocationHistory;
    protected boolean mLockRotateLocation;
    protected boolean mLockSyncLocation;
    protected boolean mMovePageWhileScrolling;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected long mReadingDuration;
    protected long mExamTime;
    protected boolean mUsesTimePoints;
    protected boolean mExhaustsTimePoints;
    protected long mLocationToUpdate;

    public PapyrusBookViewController() {
        super();
        // Without pending params the controller stays uninitialised until initWithBook or setBook
        // is called.
        if (sInitialParams != null) {
            initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoreLocation);
            setDelegate(sInitialParams.delegate);
            sInitialParams = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two flags let the window lay out over the whole screen, beyond the area kept free of
        // system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        mBook = book;
        mEpisode = episode;
        mOperationQueue = new OperationQueue();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimerLabels = new ArrayList<PapyrusLabel>();
        mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();
        mLastLocation = location;
        // mBook must be non-null here, because the page index comes from it.
        mLastPageIndex = mBook.getPageIndexForLocation(location);
        mIgnoreLocation = ignoreLocation;
        // Starts at the "not set" value, so the first rotation knows it has to record the reading
        // position.
        mOffsetBeforeRotation = Integer.MAX_VALUE - 1;
        mLocationHistory = new ArrayList<Long>();
        mObjectCache = new ArrayList<PapyrusObject>();
        mObjectsToDeactivate = new ArrayList<PapyrusObject>();
        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mTextSearcher = new PapyrusTextSearcher(mBook);
        mTextSearcher.setDelegate(this);
        mSearchResults = new ArrayList<Range>();
        mVisibleSearchResults = new ArrayList<Range>();
        mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
    }

    @Override
    protected String getXmlName() {
        return (BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone");
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        final String theme = getThemeInBookSettings();
        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setBookmarkAnimation(getBookmarkAnimation());
        mBookView.setTheme(getThemeForBookView());
        // Pages set up during loading turn with no effect; the configured effect is applied 300 ms
        // later.
        mBookView.setTurnEffect(BKBookView.BKPageTurnEffect.NONE);
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mTitleBar.setTheme(theme);
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        mPointsBar.setTheme(theme);
        mExamBar.setTheme(theme);
        // A book that cannot rotate is always locked; otherwise the user's lock setting decides.
        // This has to run before configureOrientation.
        mRotateLocked = !mBook.isRotatable();
        if (mRotateLocked == false) {
            mRotateLocked = isRotateLocked();
        }
        configureOrientation();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        // The lock and unlock buttons are shown as opposites, so exactly one is visible.
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mToolbar.setTheme(theme);
        mVideoBar.setAlpha(0.0f);
        mAudioBar.setAlpha(0.0f);
        mVideoBar.setTheme(theme);
        mAudioBar.setTheme(theme);
        mSettingsView.reloadData();
        mSettingsView.setTheme(theme);
        mBrightnessMask.setEnabled(false);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mContentsView.setDelegate(this);
        // The contents, thumbnails and marks panels are added to the root view fully transparent
        // and stay out of sight until shown.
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
        return !mRotateLocked;
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        int mask = 0;
        // With no book, or no supported orientation, the mask stays 0.
        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.PORTRAIT)) {
            mask |= BKInterfaceOrientationMaskPortrait;
            // Upside-down portrait is offered only on tablets.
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
        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);
        cacheVisibleObjects();
        // A rotation into the orientation already shown only clears the footnote, bookmark and
        // frozen state.
        if (toInterfaceOrientation != getInterfaceOrientation()) {
            // The position is recorded only while the field still holds the "not set" value; once
            // set, later rotations keep the first recorded value.
            if (mOffsetBeforeRotation == Integer.MAX_VALUE - 1) {
                mOffsetBeforeRotation = (int)getCurrentLocation();
            }
            mLockRotateLocation = true;
            rotateToInterfaceOrientation(toInterfaceOrientation);
        }
    }

    @Override
    protected void didRotateFromInterfaceOrientation(BKInterfaceOrientation fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        // The position is restored only when willRotateToInterfaceOrientation recorded one.
        if (mOffsetBeforeRotation != Integer.MAX_VALUE - 1) {
            setLocation(mOffsetBeforeRotation, false);
        }
        fixBookmarkVisibleAnimated(true);
        // Pairs with cacheVisibleObjects in willRotateToInterfaceOrientation, which keeps page
        // objects across the relayout.
        purgeCachedObjects();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cacheVisibleObjects();
        // Rotating to the current orientation rebuilds the page range and reloads the book view
        // before the last location is restored.
        rotateToInterfaceOrientation(getInterfaceOrientation());
        if (mLastLocation != Integer.MAX_VALUE - 1) {
            setLocation(mLastLocation, false);
        }
        purgeCachedObjects();
        hideAllUserInterfaceElementsAnimated(false);
        mBookView.setBookmarkVisible(false, false);
        // Reading starts only on the first appearance; later appearances only restore the page.
        if (mViewAppeared == false) {
            startReading();
            performActionWhenStartReading();
        }
        mViewAppeared = true;
    }

    @Override
    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        // Reading stops only when the controller is being dismissed, not when another screen
        // covers it.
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
        final String theme = getThemeInBookSettings();
        // Without a theme setting the status bar uses light content.
        return (theme != null
            ? PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme)
            : BKStatusBarStyle.LightContent);
    }

    protected void rotateToInterfaceOrientation(BKInterfaceOrientation toOrientation) {
        PapyrusBook.Orientation orientation = getBookOrientationForInterfaceOrientation(toOrientation);
        // Sync blocks depend on the book orientation, so the highlight is cleared before the
        // switch and the syncher is rebuilt for the new blocks.
        if (mBook.getOrientation() != orientation) {
            /** clear current highlight */
            clearHighlightOnCurrentSyncBlock();
            /** rebuild media syncher for the new orientation */
            mBook.setOrientation(orientation);
            mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
            /** restore the sync position of the current block */
            if (mCurrentSyncBlock != null) {
                // The audio bar keeps playing through the rotation, so its current time places the
                // new syncher on the same block.
                mMediaSyncher.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
            }
        }
        mBeginLocation = getLocationForEpisode(mEpisode);
        // The page range is limited to the episode only for standalone episodes; otherwise it
        // covers the whole book.
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        mBookView.setReverseDirection(mBook.isReverseDirection());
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
        mBookView.reloadData();
        // Flushing after the reload means no page view laid out for the old orientation is reused.
        mBookView.flushReusablePageViews();
    }

    protected PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(BKInterfaceOrientation orientation) {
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
        // Objects scheduled for the previous book are deactivated before mBook is replaced.
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        // The orientation is set before the syncher and page range are built, because both depend
        // on it.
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
        mRotateLocked = !mBook.isRotatable();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mBookView.reloadData();
        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();
        // The location is applied only after every view has reloaded for the new book.
        setLocation(location, false);
        updateContentsButtons();
        // History from the previous book no longer applies, so it is cleared and the back button
        // updated.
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
        startReading();
        performActionWhenStartReading();
        configureOrientation();
        final String title = getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        if (title != null) {
            showMessage(title);
        }
    }

    public void setCurrentPage(int currentPage, boolean animated) {
        // currentPage is an index into the whole book, while the book view counts from the first
        // page of mPageRange: with a range starting at 10, page 14 becomes 4.
        int actualPage = currentPage - (int)mPageRange.location;
        // Setting the page is skipped when the view already shows it, so an unchanged location
        // does not move the page again.
        if (actualPage != mBookView.getCurrentPage()) {
            mBookView.setCurrentPage(actualPage, animated);
        }
    }

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // Integer.MAX_VALUE - 1 is the value this class treats as "no page" or "not set", here and
        // for mOffsetBeforeRotation and mLastLocation.
        if (pageIndex != Integer.MAX_VALUE - 1) {
            setCurrentPage(pageIndex, animated);
        }
    }

    private void jumpToAnchor(String anchor, int index, boolean animated) {
        long location = mBook.getLocationForAnchorAtIndex(anchor, index);
        jumpToLocation(location, animated);
    }

    /**
     *
     * @return current location
     */
    public long getCurrentLocation() {
        // The inverse of setCurrentPage: the book view's first page plus its relative page gives
        // the index in the whole book.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    public void moveToNextPage() {
        // In a reverse-direction book the next page lies to the left; vertical books move down.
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
        // Mirrors moveToNextPage: a reverse-direction book goes back to the right, a vertical book
        // goes up.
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
        mBook.reloadWithSettings();
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mEpisode);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int)mPageRange.location);
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mBookView.reloadData();
        // The book is repaginated with the current settings, so the saved location is mapped to
        // its new page.
        setLocation(mLastLocation, false);
    }

    protected Range getPageRangeForEpisode(String episode) {
        PapyrusEpisodeSection section = (episode != null ? mBook.getEpisodeSectionForIdentifier(episode) : null);
        Range range;
        if (section != null) {
            int length;
            int beginPage = mBook.getPageIndexForLocation(section.getLocation());
            // The end page is the page holding the first location after the section, and the
            // length counts it inclusively: a section running over pages 7 to 12 gives a Range of
            // (7, 6).
            int endPage = mBook.getPageIndexForLocation(section.getLocation() + section.getLength());
            if (mBook.isTwoSided()) {
                // Two-sided books move an odd begin page back to the even page before it, so the
                // range starts on a whole spread: pages 7 to 12 become (6, 7).
                if ((beginPage % 2) == 1) {
                    beginPage--;
                }
            }
            length = endPage - beginPage + 1;
            range = new Range(beginPage, length);
        }
        else {
            // A null episode, or one with no matching section, covers the whole book from page 0.
            range = new Range(0, mBook.getNumberOfPages());
        }
        return range;
    }
}
