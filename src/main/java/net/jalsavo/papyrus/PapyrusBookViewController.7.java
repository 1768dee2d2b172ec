package net.jalsavo.papyrus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Controller that serves as data source and delegate for the book view and its toolbar, panels,
 * bars and popups. It keeps the reading position, the search result ranges and a cache of reusable
 * object views.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {
    // - Delegate
    protected Delegate mDelegate;

    // - Data
    protected PapyrusBook mBook;
    protected String mEpisode;

    // - Views
    protected ViewGroup mFullscreenView;
    protected PapyrusBookView mBookView;

    // - Toolbar
    protected PapyrusBookViewToolbar mToolbar;

    // - Managers
    protected OperationQueue mOperationQueue;

    // - Bars
    protected PapyrusBookViewAudioBar mAudioBar;

    // - Views - Contents
    protected PapyrusContentsView mContentsView;

    // - Views - Search
    protected PapyrusSearchView mSearchView;
    protected ArrayList<Range> mVisibleSearchResults;
    protected ArrayList<Range> mSearchResults;

    // - Timer
    protected Timer mMediaSyncTimer;

    // - Safeguard
    protected long mBeginLocation;

    // - Misc
    protected int mScrollThumbPage;

    // - Highlight
    protected PapyrusHighlight mCurrentHighlight;

    // - Locations
    protected long mLastLocation;
    protected int mLastPageIndex;

    // - Object View Cache
    protected ArrayList<PapyrusObject> mObjectCache;

    // - Rotation
    protected int mOffsetBeforeRotation;

    // - Flags
    protected boolean mMovePageWhileScrolling;
    protected boolean mUsesTimePoints;
    protected boolean mLockRotateLocation;
    protected boolean mLockSyncLocation;

    // - BKBookView.Delegate
    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated) {
        // - Check Reading Step
        boolean advanceable;
        // The book view reports pageIndex relative to its first page. Adding getFirstPage() gives
        // the absolute index used for reading steps and stored locations. For example, first page
        // 10 and pageIndex 3 give 13.
        int displayPageIndex = mBookView.getFirstPage() + pageIndex;
        if (!(canAdvanceReadingStepToPage(displayPageIndex))) {
            String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
            String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
            // The move is refused here: none of the bookkeeping below runs, so mLastLocation and
            // mLastPageIndex keep the previous page's values.
            promptMessageWithNumber(1003, title, message, null, BKResources.getLocalizedString(R.string.label_ok,"확인"), null);
            advanceable = false;
        } else {
            advanceable = true;
        }
        if (advanceable) {
            // - Deactivate Media Objects
            if (displayPageIndex != mLastPageIndex) {
                // Scheduled objects are only deactivated when the absolute page really changes, so
                // a repeated callback for the same page leaves them running.
                deactivateScheduledObjects();
            }

            // The stored location never goes below mBeginLocation. For example, a page at 50 with
            // mBeginLocation 120 stores 120.
            mLastLocation = Math.max(mBook.getLocationOfPageAtIndex(displayPageIndex), mBeginLocation);
            mLastPageIndex = displayPageIndex;

            // When mLastLocation equals 2147483646, no recent location is written. This is the
            // same number mOffsetBeforeRotation is reset to below.
            if (mLastLocation != 2147483646L) {
                // Recent location of the whole book
                mBook.setRecentLocationForEpisode(mLastLocation, null);

                // Recent location clamped to the episode's range
                if (mEpisode != null) {
                    // Clamps to [begLocation, begLocation + volume], with both ends inclusive. For
                    // example, begin 1000 and volume 500 turn 1700 into 1500 and 800 into 1000.
                    long begLocation = getLocationForEpisode(mEpisode);
                    long volume = getVolumeForEpisode(mEpisode);
                    long location = mLastLocation;
                    location = Math.max(begLocation, location);
                    location = Math.min(begLocation + volume, location);
                    mBook.setRecentLocationForEpisode(location, mEpisode);
                }
            }

            // On the last page of a non-preview book, this write comes after the ones above and
            // replaces them. For an episode it stores volume - 1 (volume 500 stores 499), and
            // nothing more when the volume is 0 or less.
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

            activateVisibleObjects();
            scheduleToDeactivateVisibleObjects();
            advanceReadingStepToPage(mLastPageIndex);
            reloadVisibleSearchResults();
            // This takes the relative pageIndex, while advanceReadingStepToPage above takes the
            // absolute mLastPageIndex.
            redrawVisibleContentViewAtPageIndex(pageIndex);
            updateContentsButtons();
            mToolbar.updatePageInfo();
            fixBookmarkVisibleAnimated(animated);

            // Time points are not verified on a move made while the rotation lock is set.
            if (mUsesTimePoints && !mLockRotateLocation) {
                verifyTimePoints();
            }

            if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
                // Media sync is skipped while either lock is set. Both locks are cleared below, so
                // each suppresses only one page move.
                if (!mLockSyncLocation && !mLockRotateLocation) {
                    syncMediaForCurrentPage();
                }
            }

            // Only the absolute first page triggers cover generation, and only while the book has
            // no cover image.
            if (displayPageIndex == 0 && !mBook.hasCoverImage()) {
                generateCoverImage();
            }

            startScheduledTimers();

            // mOffsetBeforeRotation survives only a move made under the rotation lock. Any other
            // move resets it.
            if (!mLockRotateLocation) {
                mOffsetBeforeRotation = 2147483646;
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
        PapyrusObjectView view = null;

        // A cached object is only considered when its type matches. Its view must then also report
        // that it is equal to the requested object.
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
                    // The entry is removed through the list, not the iterator. The return right
                    // after means the iterator is never advanced again.
                    mObjectCache.remove(cache);
                    return view;
                }
            }
        }

        // With no match, null is returned even if an earlier cached view was looked at.
        return null;
    }

    // - PapyrusBookView.DataSource
    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        // Selection ranges shown by the book view are exactly the visible search results, indexed
        // in the same order.
        return mVisibleSearchResults.size();
    }

    @Override
    public Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        return mVisibleSearchResults.get(index);
    }

    // - PapyrusBookView.Delegate
    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // Touches reach the book view only while the contents view is not fully opaque.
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
        // The keyword is cut to its first 20 UTF-16 characters before it is placed in the search
        // bar.
        if (text.length() > 20) {
            text = text.substring(0, 20);
        }
        mSearchView.setCategory(category);
        mSearchView.getSearchBar().setKeyword(text);
        mSearchView.getSearchBar().search();
        // The panels are rearranged only when the search view was hidden. An open search view just
        // runs the new search.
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
        // Clipboard text is capped at 400 characters plus "...", so it is at most 403 characters
        // long.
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
        // The panel is hidden only when the jump succeeds. On failure the contents view stays
        // open.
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
            dismissContentsViewAnimated(true);
        }
    }

    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView) {
        dismissThumbnailsViewAnimated(true);
    }

    // - PapyrusMarksView.Delegate
    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        // Same rule as the other selections: the marks view closes only after a successful jump.
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissMarksViewAnimated(true);
        }
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
        // A deleted highlight needs highlights and memo buttons redrawn. Any other mark can only
        // affect the bookmark indicator.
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
        // Moves to the next sync block only while the sync timer exists, playback succeeded, and
        // the bar is the audio bar.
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
        // The cover counts only outside an episode. With a cover, page 0 is the cover and is left
        // out of the count. For example, 11 pages with a cover at pageIndex 5 give "5/10 - 50%".
        // Without a cover, 10 pages at pageIndex 4 also give "5/10 - 50%". The percentage is
        // truncated, not rounded.
        boolean hasCover = (mEpisode != null ? false : mBook.hasCover());
        int numPages = (hasCover ? mBookView.getNumberOfPages() - 1 : mBookView.getNumberOfPages());
        int currentPage = (hasCover ? pageIndex : pageIndex + 1);
        int percent = (int)((float)currentPage / (float)numPages * 100);
        String title = mBook.getTitleForPageAtIndex(pageIndex);
        String pageInfo = String.format("%d/%d - %d%%", currentPage, numPages, percent);

        // For page number 0 the page info is replaced by the cover label.
        if (mBook.hasCover() && currentPage == 0) {
            String coverLabel = BKResources.getLocalizedString(R.string.label_book_cover, "표지");
            return BKArrayList.getArrayWithObjects(new String[]{title, coverLabel});
        } else {
            return BKArrayList.getArrayWithObjects(new String[]{title, pageInfo});
        }
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // Absolute index, so mScrollThumbPage can be passed straight to setCurrentPage.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();

        // There are two slider modes: live skimming that moves pages during the drag, or
        // remembering the thumb page and jumping once on release.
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
        // The history entry is pushed before setCurrentPage below. In thumb mode it therefore
        // records the location from before the drag.
        pushLocationToHistory(mLastLocation);

        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex) {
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
        // The highlight is kept in mCurrentHighlight because deletion waits for the answer to
        // prompt 1001.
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
        // Only a changed note marks the highlight as "local" and flags the book's marks as
        // altered.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }
        if (mBookView.isHighlightingForMemo()) {
            // The note is saved first, so a memo emptied by the user removes a highlight that was
            // made just for it.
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
        // The count is taken from all search results, not only the visible ones used for selection
        // ranges.
        return mSearchResults.size();
    }
}
