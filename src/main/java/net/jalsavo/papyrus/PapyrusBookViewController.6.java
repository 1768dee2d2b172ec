package net.jalsavo.papyrus;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * Book reading screen. It supplies pages to the book view and acts as delegate for its toolbars,
 * popups, media bars, search and share views.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate,

        PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,

        PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,

        PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate,

        PapyrusShareView.Delegate,

        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate,

        PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate,

        BKAudioSession.AudioSessionObserver {

    protected long mLocationToUpdate;

    protected long mAvailableTimePoints;
    protected boolean mUsesTimePoints;
    protected boolean mExhaustsTimePoints;
    protected Date mUpdateDateForTimePoints;

    protected boolean mIgnoreLocation;
    protected int mLastPageIndex;
    protected Range mPageRange;

    protected PapyrusBook mBook;
    protected PapyrusExamSection mExamSection;
    protected PapyrusMediaSyncher mMediaSyncher;

    protected PapyrusBookView mBookView;
    protected PapyrusMarksView mMarksView;

    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;

    protected PapyrusMessageView mMessageView;

    protected PapyrusActionDispatcher mActionDispatcher;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    protected Timer mMediaSyncTimer;

    protected Delegate mDelegate;

    protected void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        // The first tick comes after 100 ms, then one every 100 ms. TimerTask runs on the Timer's
        // own thread, so each tick is posted to the main looper before the sync block, which
        // updates views, is touched.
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
        // A Timer cannot be restarted once cancelled. Clearing the field lets syncAudioWithParams
        // create a new one.
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    protected void startScheduledTimers() {
        // One Date is shared by every autoplay label so they all count from the same instant.
        // Autoplay defaults to true when the label does not set it.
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
        if (step != null && step.getPosition() < location) {
            // A page inside a reading step, past the step's saved position, may only be the page
            // or spread right after the last one shown. For example, with two sides and
            // mLastPageIndex 4, only page 6 is allowed. Pages outside any step, or at or before
            // the position, are always allowed.
            return (pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1));
        } else return true;
    }

    private void advanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep step = mBook.getReadingStepContainsLocation(location);
        // The step's position only moves forward when the page lies past it. It moves to the start
        // of the page after the last one shown, but never past the step's end.
        if (step != null && step.getPosition() < location) {
            int nextPageIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextPageIndex);
            // -1 means there is no next page, so the end of the book is used.
            if (nextLocation == -1)
                nextLocation = mBook.getVolume();
            // If the step covers 1000 with length 500 and the next page starts at 1600, the
            // position becomes 1500.
            step.setPosition(Math.min(nextLocation, step.getLocation() + step.getLength()));
            mBook.setReadingStepsAltered();
        }
    }

    protected void generateCoverImage() {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if (pageView != null) {
            // Snapshot of the first page at scale 1. Nothing happens if that page has no view yet.
            PapyrusImage coverImage = new PapyrusImage(ImageUtils.getImageWithView(pageView), 1.f);
            mBook.setCoverImage(coverImage);
        }
    }

    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        if (url.getScheme() != null && url.getScheme().equals("note")) {
            // Drops the five-character "note:" prefix, leaving the footnote identifier.
            String footnoteIdentifier = url.toString().substring(5, url.toString().length());
            if (footnoteIdentifier != null) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                // The footnote now covers the page, so playing objects are re-evaluated for
                // suspend or resume.
                suspendOrResumeVisibleObjects();
            }
        } else if (url.getScheme() != null && url.getScheme().equals("anchor")) {
            // Drops the seven-character "anchor:" prefix.
            String anchorId = url.toString().substring(7, url.toString().length());
            if (anchorId != null)
                jumpToAnchor(anchorId, 0, true);
        } else {
            // Any other scheme, or no scheme, goes to the app delegate.
            appDelegate.openURL(url);
        }
    }

    protected void shareTextViaService(String text, String service) {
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
        String fileName = params.valueForProperty("filename", null);
        // A filename takes precedence over url. If neither is given, nothing plays.
        if (fileName != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(fileName, time, mBook);
            // Other UI is hidden without animation first, so only the audio bar animates in.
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
        String fileName = params.valueForProperty("filename", null);
        if (fileName == null) {
            // With no filename given, the media of the first sync block is used. If there is none,
            // nothing plays.
            PapyrusMediaSyncBlock block = mMediaSyncher.getFirstBlock();
            if (block != null) {
                fileName = block.getMediaName();
            }
        }
        if (fileName != null) {
            long time = params.timeIntervalForProperty("begin-time");
            // The whole file is loaded and then seeked, so begin-time sets a start point, not a
            // clip. A time of 0 skips the seek.
            mAudioBar.playAudioNamed(fileName, BKMediaTime.getFullTime(), mBook);
            if (time > 0)
                mAudioBar.setCurrentTime(time);
            // The syncher gets the same time so highlighting starts where the audio does.
            mMediaSyncher.setTimeForMediaName(time, fileName);
            // Started only once, so repeated sync actions do not stack timers.
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView owner, PapyrusActionParams params) {

    }

    protected void playVideoWithParams(PapyrusActionParams params) {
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
        sbmlPopup.loadSectionForIdentifier(params.valueForProperty("section"));
        sbmlPopup.setTheme(getThemeInBookSettings());
        presentPopupView(sbmlPopup);
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
        String fileName = params.valueForProperty("filename");
        final String target = params.valueForProperty("target");
        // A local filename takes precedence over a url download.
        if (fileName != null) {
            PapyrusImage image = mBook.getResourceLoader().loadImageNamed(fileName);
            if (image != null) {
                saveImageToTarget(image, target);
            }
        } else {
            final Uri url = params.URLForProperty("url");
            if (url != null) {
                String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                // The screen is frozen for the download and unfrozen on the main thread even when
                // loading fails. In that case the image is null and nothing is saved.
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
        // Preview books, and books with no previous item, only get an alert, never a move to
        // another item.
        if (mBook.getType().equals("preview") ||
                !mDelegate.hasPrevItemForBookViewController(this)) {
            String message = BKResources.getLocalizedString(R.string.msg_book_011, "첫 페이지입니다.");
            alertMessage(message);
        } else if (!mDelegate.shouldPromptPrevItemForBookViewController(this)) {
            // Time points stop before the next item opens, so this controller stops spending
            // points once it hands over.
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
        // Preview books, and books with no next item, are only offered to close.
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
        // Time points are counted only while in the foreground. didEnterBackground stops them and
        // this restarts them.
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
        if (mUsesTimePoints) { stopUsingTimePoints(); }
        // Any open exam is paused in the background and resumed here only if it was paused.
        if (mExamSection != null) { pauseExam(); }
    }

    public void didUpdateLocationForEpisode(long location, String episode) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // The prompt is skipped when location updates are ignored or the target is already the
        // current page.
        if (!mIgnoreLocation && pageIndex != mBookView.getCurrentPage()) {
            // Kept so the move can happen after the user answers prompt 1002.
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
        // The marks list is reloaded only when fully visible. Highlights, memo buttons and the
        // bookmark are always refreshed.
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
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
            // Only a positive balance resets the clock and clears the exhausted flag. Zero or less
            // leaves the earlier state in place.
            if (mAvailableTimePoints > 0) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    public void freezeWithMessage(String message) {
        // Without a message view, freezing and unfreezing do nothing.
        if (mMessageView != null) {
            mMessageView.setMessage(message);
            mMessageView.setFrame(BKView.getBounds(getRootView()));
            getRootView().addView(mMessageView);
        }
    }

    public void unfreeze() {
        if (mMessageView != null) {
            // Removal waits 100 ms rather than happening at once.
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
        // The page count is the length of mPageRange, narrowed from long to int.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return (mBook.isTwoSided() ? 2 : 1);
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int pageIndex) {
        final String identifier = "PapyrusPageView";
        // Page views are reused by identifier, and a new one is made only when none can be
        // dequeued.
        PapyrusPageView pageView = (PapyrusPageView)bookView.dequeueReuablePageViewWithIdentifier(identifier);
        if (pageView == null)
            pageView = new PapyrusPageView(this, identifier);
        return pageView;
    }

    @Override
    public BKBookPageView bookViewGetEmptyPageViewForBookView(BKBookView bookView) {
        // Built with a null identifier, unlike the reusable page views above.
        PapyrusPageView pageView = new PapyrusPageView(this, null);
        return pageView;
    }
}
