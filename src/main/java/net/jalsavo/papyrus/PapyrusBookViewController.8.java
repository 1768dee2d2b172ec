package net.jalsavo.papyrus;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

public class PapyrusBookViewController extends BKViewController
    implements
        PapyrusBookView.DataSource,
        PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver
{

    /**
     * Callbacks through which the host decides item navigation, points use and back handling, and
     * learns of reading progress, marks and actions.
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

    protected Delegate mDelegate;
    /**
     * A keyword waiting to be searched once the running search reports a cancelled finish.
     */
    protected String mDeferredKeyword;

    private static class InitialParams {
        public PapyrusBook book;
        public Delegate delegate;
        public String episode;
        public boolean ignoreLocation;
        public long location;
    }
    protected PapyrusBook mBook;
    protected PapyrusBookView mBookView;
    protected BKView mBrightnessMask;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected PapyrusSearchView mSearchView;

    protected PapyrusTextSearcher mTextSearcher;
    /**
     * Ranges in the order the searcher found them. Each index is also the row in the search result
     * list.
     */
    protected ArrayList<net.jalsavo.papyrus.basekit.Range> mSearchResults;

    protected PapyrusBookPopupView mPopupView;
    protected PapyrusHighlight mCurrentHighlight;
    protected String mSectionToPrompt;
    protected PapyrusExamSection mExamSection;
    protected Timer mMediaSyncTimer;
    protected long mLastLocation;
    protected int mLastPageIndex;
    protected long mLocationToUpdate;
    protected boolean mRotateLocked;
    /**
     * True while reading consumes time-based points. It is cleared through stopUsingTimePoints
     * before leaving the book.
     */
    protected boolean mUsesTimePoints;

    public View searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        PapyrusSearchResultTableViewCell cell;
        String reuseIdentifier = "PapyrusSearchResultTableViewCell";
        // A cell is reused from the result table when one is free, otherwise loaded from XML.
        cell = (PapyrusSearchResultTableViewCell)mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        net.jalsavo.papyrus.basekit.Range range = mSearchResults.get(index);
        cell.setBook(mBook);
        // The cell takes an int location, so the long range location is narrowed here.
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
        // The current location is pushed before the jump so history-back returns to where the user
        // was reading.
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        // The result's page is made relative to the book view's first page so it can be compared
        // with getCurrentPage.
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        // When the result is on the page already shown, the jump does not change pages. Search
        // marks are reloaded and the page redrawn here so the selected result still shows.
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
        // Cancelling here may still report a cancelled finish, so the deferred keyword is cleared
        // first to keep that finish from starting a new search after the user cleared the bar.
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
        // The new row index is size minus one, the range just appended. This keeps row N of the
        // result list matched to mSearchResults.get(N).
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size()-1);
    }

    public void textSearcherDidStartSearching(PapyrusTextSearcher textSearcher) {
        // The list is emptied before any found callback arrives, so results from an earlier search
        // never mix with the new ones.
        mSearchResults.clear();
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchView.getResultList().reloadData();
    }

    public void textSearcherDidFinishSearching(PapyrusTextSearcher textSearcher, boolean cancelled) {
        // A cancelled search that has a deferred keyword waiting starts a search for that keyword
        // now. The keyword is cleared after the call so a later cancellation does not repeat it.
        if (cancelled) {
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);
                mDeferredKeyword = null;
            }
        } else {
            // The no-results alert appears only when a search runs to the end. A cancelled search
            // never shows it, even with zero results.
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

    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        // A turn effect set on the book overrides the shared setting. The shared value applies
        // only when the book has none.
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
        // The popup exists only while one is shown, so it is themed only when present.
        if (mPopupView != null) {
            mPopupView.setTheme(theme);
        }
        // The book view gets its theme from getThemeForBookView rather than the raw setting.
        // Cached objects are purged so pages are rebuilt with the new theme.
        mBookView.setTheme(getThemeForBookView());
        purgeCachedObjects();
        suspendOrResumeVisibleObjects();
    }

    public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
        PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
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

        // The shared setting is always saved. Media playback only reacts for books marked
        // autosync, by syncing to the current page when turned on and stopping the timer and audio
        // when turned off.
        if (mBook.isAutosync()) {
            if (autoSync) {
                syncMediaForCurrentPage();
            } else {
                stopMediaSyncTimer();
                mAudioBar.stop();
            }
        }
    }

    public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
        // Only settings that need a full reload freeze the screen. The reload and unfreeze run
        // from a delayed block, while deactivateScheduledObjects runs right away, before that
        // block.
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
        // Permanent and transient focus loss both pause playback and show the matching bar so the
        // user can resume. Any other focus change, including a duckable loss, leaves playback
        // running.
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
     * The number identifies which prompt was answered. For the confirm-style prompts only
     * buttonIndex 1 acts; for example, prompt 1012 lists cancel first and OK second.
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
            // Any answer to prompt 1003 returns to the saved page index.
            setCurrentPage(mLastPageIndex, true);
        } else if (number == 1004) {
            if (buttonIndex == 1) {
                // Time-points use is stopped before the delegate leaves this book for a purchase
                // or another item.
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
            // The pending section is cleared on either answer, so a later prompt never reuses it.
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            } else {
                mSectionToPrompt = null;
            }
        } else if (number == 1009) {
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
                // The exam's identifier is read for the reset before stopCurrentExam runs.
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

    /**
     * The lock button is the one shown while rotation is locked. Pressing it unlocks, swaps which
     * button is visible, saves the choice, then reapplies orientation.
     */
    public void rotateLockButtonPressed(View sender) {
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(false);
        configureOrientation();
    }

    /**
     * The unlock button is shown while rotation is free. Pressing it locks, swaps the buttons,
     * saves the choice and reapplies orientation.
     */
    public void rotateUnlockButtonPressed(View sender) {
        mRotateLocked = true;
        mToolbar.getRotateLockButton().setHidden(false);
        mToolbar.getRotateUnlockButton().setHidden(true);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(true);
        configureOrientation();
    }

    public void settingsButtonPressed(View sender) {
        // Settings, search and toolbar are kept exclusive. Opening settings hides the toolbar and
        // search and shows the status bar.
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
        // Opening search hides the toolbar and the settings view, the same exclusivity as the
        // settings button.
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
        // Request code 9001 goes to the billing helper first. When the helper consumes the result,
        // the superclass never sees it.
        if (requestCode == 9001) {
            GoogleIabHelper iabHelper = GoogleIabHelper.getInstance();
            if (iabHelper.handleActivityResult(resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is offered to the book view first, then closes the topmost layer in a fixed order:
     * contents, marks, settings (never for stories), popup, menus. Only with nothing open does the
     * superclass handle it.
     */
    protected boolean handleBackPressed() {
        boolean handled = true;

        if (!mBookView.handleBackPressed()) {
            // Alpha above zero counts as visible, so a view still fading counts as open.
            if (mContentsView.getAlpha() > 0) {
                dismissContentsViewAnimated(true);
            } else if (mMarksView.getAlpha() > 0) {
                dismissMarksViewAnimated(true);
            } else if (!mBook.isStory() && mSettingsView.getAlpha() > 0) {
                bookSettingsViewDidRequestToClose(mSettingsView);
            } else if (mPopupView != null) {
                dismissPopupViewAnimated(true);
            } else if (isAnyMenuViewVisible()) {
                // With the toolbar up, back leaves the book instead of only hiding the menus.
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

    /**
     * Teardown stops time points, pauses any exam, stops sync and playback, and cancels searching.
     * The searcher's delegate is detached afterwards so no later searcher callback reaches this
     * controller.
     */
    protected void viewDidUnload() {
        super.viewDidUnload();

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
        // Reusable page views are flushed on a memory warning. They are created again when pages
        // are shown.
        mBookView.flushReusablePageViews();
    }

    public void release() {
        super.release();
        mAudioBar.release();
        mVideoBar.release();
    }
}
