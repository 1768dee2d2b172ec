package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;

/**
 * Reading-screen controller. It acts as data source and delegate for the toolbar, panels, media
 * bars, popups and search. It keeps the jump history, search hits for the visible pages, and the
 * activation, caching and deactivation state of page objects.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {
    protected PapyrusBook mBook;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookView mBookView;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;
    protected int mLastPageIndex;
    protected long mLastLocation;
    protected long mReadingDuration;
    protected ArrayList<Long> mLocationHistory;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Range> mVisibleSearchResults;
    protected String mEpisode;
    protected PapyrusSearchView mSearchView;
    protected Date mUpdateDateForReading;
    protected PapyrusExamSection mExamSection;
    protected Delegate mDelegate;
    protected Timer mMediaSyncTimer;
    protected Range mPageRange;
    protected Timer mReadingTimer;

    /**
     * A query is loaded only when the network is reachable and the encoded URL parses; otherwise
     * nothing is loaded, and the alert is shown only in the network case. The keyword is
     * URL-encoded before it is inserted into the format string.
     */
    protected void searchKeywordInDictionary(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        } else {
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
            // hl receives the locale's display name for its language, not a language code.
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
            String urlString = String.format("https://www.youtube.com/results?search_query=%s", escapedQuery);
            Uri url = URLUtils.getURLWithString(urlString);
            if (url != null) {
                mSearchView.getWebView().loadUrl(url.toString());
            }
        }
    }

    /**
     * In two-sided mode the right-hand page is checked too, but only if it exists within the
     * book's page count.
     */
    protected boolean hasVisibleSearchResults() {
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
        removeVisibleSearchResults();

        // The else-if adds a range spanning both pages of a spread only once. The list is cleared
        // first so results from the previous page don't linger.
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

    /**
     * Page views may be null when not loaded, so each redraw is guarded.
     */
    protected void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            pageView.redrawContent();
        }
        if (mBookView.isTwoSided() && (pageIndex + 1) < mBook.getNumberOfPages()) {
            pageView = mBookView.getPageViewAtIndex(pageIndex + 1);
            if (pageView != null) {
                pageView.redrawContent();
            }
        }
    }

    /**
     * A location equal to the last entry is skipped, so repeated jumps from the same place don't
     * need several back presses.
     */
    protected void pushLocationToHistory(long location) {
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

    /**
     * Expects a non-empty history; the back button is enabled only when canGoBackWithHistory is
     * true. The popped location is not pushed again, so going back never grows the history.
     */
    protected void goBackWithHistory() {
        Number location = (Number) BKArrayList.getLastObject(mLocationHistory);
        BKArrayList.removeLastObject(mLocationHistory);
        setLocation(location.longValue(), false);
        updateHistoryBackButton();
    }

    /**
     * Returns the same Integer.MAX_VALUE - 1 sentinel used for locations when the history is
     * empty; otherwise it returns the page of the most recent entry.
     */
    protected int getBackPageInHistory() {
        if (mLocationHistory.size() == 0) {
            return Integer.MAX_VALUE - 1;
        }
        Number location = (Number) BKArrayList.getLastObject(mLocationHistory);
        int pageIndex = mBook.getPageIndexForLocation(location.longValue());
        return pageIndex;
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

    /**
     * Scans the toc sections from last to first and takes the first one strictly before the
     * episode's recent location. The first match always ends the scan, so if it lies outside the
     * current episode, the sentinel is returned rather than an earlier section. Example: sections
     * at 0, 100, 200 and recent location 150 give 100; recent location 100 gives 0.
     */
    protected long getLocationForPrevContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        // Integer.MAX_VALUE - 1 means that no contents location was found
        long location = Integer.MAX_VALUE - 1;
        long recentLocation = mBook.getRecentLocationForEpisode(mEpisode);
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

    /**
     * Mirror of the previous-contents scan: the first toc section strictly after the recent
     * location wins. Sections at 0, 100, 200 and recent location 150 give 200; if that section is
     * outside the episode, the result is the sentinel.
     */
    protected long getLocationForNextContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        // Same sentinel as the previous-contents lookup; the can-move checks and move methods
        // compare against it.
        long location = Integer.MAX_VALUE - 1;
        long recentLocation = mBook.getRecentLocationForEpisode(mEpisode);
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
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    /**
     * The sentinel location means there is no target. For a preview book the user is asked whether
     * to buy the full edition, with prompt tag 1004; either way nothing moves and false is
     * returned.
     */
    protected boolean jumpToLocation(long location, boolean animated) {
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
            // The current location is pushed before moving, so the history back button returns
            // here.
            pushLocationToHistory(mLastLocation);
            setLocation(location, animated);
            return true;
        }
    }

    /**
     * Converts the book page index into one relative to the page range, then, in two-sided mode,
     * rounds down to the even left page of the spread. Example: page 7 with range location 2
     * becomes 5, then 4, which is compared to the current page.
     */
    protected boolean isLocationVisible(long location) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        pageIndex -= (int) mPageRange.location;
        if (mBook.isTwoSided()) {
            pageIndex = pageIndex - (pageIndex % 2);
        }
        return pageIndex == mBookView.getCurrentPage();
    }

    /**
     * Visible objects are those on mLastPageIndex and, in two-sided mode, the following page if
     * the book view has it. The helpers below use the same rule.
     */
    protected void activateVisibleObjects() {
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

    /**
     * Visible objects are paused while any menu view covers the page and resume once none is
     * visible.
     */
    protected void suspendOrResumeVisibleObjects() {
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

    /**
     * Objects still attached to a book view are only suspended and stay scheduled for a later
     * pass; detached ones are deactivated and dropped. The survivors are collected in a separate
     * list because changing mObjectsToDeactivate while iterating over it would throw.
     */
    protected void deactivateScheduledObjects() {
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
        // Clear-then-addAll keeps only the objects that were suspended in this pass.
        mObjectsToDeactivate.clear();
        mObjectsToDeactivate.addAll(deactivateObjects);
    }

    protected void purgeCachedObjects() {
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                objectView.deactivate();
            }
        }
        mObjectCache.clear();
    }

    /**
     * An already activated view is resumed instead of activated again. The status refresh runs
     * afterwards even when the page view is absent, in which case it does nothing.
     */
    protected void activateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    if (objectView.activated()) {
                        objectView.resume();
                    } else {
                        objectView.activate();
                    }
                }
            }
        }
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

    /**
     * Caching an object takes it off the deactivation schedule, so a page that is cached after
     * being scheduled keeps its objects alive.
     */
    protected void cacheObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : BKArrayList.safeArray(pageView.getObjects())) {
                mObjectCache.add(object);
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
                // Cached objects are never scheduled, which keeps the two lists disjoint as long
                // as caching and scheduling go through these methods.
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
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    /**
     * Play buttons for audio are enabled only when a recording or bundled audio exists. Other
     * clip-type buttons show as selected while a clip mark exists for their section. Action and
     * type are dereferenced directly, so buttons reaching here are expected to carry both.
     */
    protected void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton) objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");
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
            // Section views contain their own objects, so the same status updates are applied to
            // each child, recursing through nested sections.
            PapyrusSectionView sectionView = (PapyrusSectionView) objectView;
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

    /**
     * Objects flagged hides-when-exam are hidden only while the exam in progress is the one whose
     * score covers the object's location. Input controls reveal answers once that exam is scored.
     * Without a covering score, nothing changes.
     */
    protected void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());
        if (examScore != null) {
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
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    /**
     * A user recording in Records is checked first, with its extension replaced by m4a, e.g.
     * "track.mp3" becomes "track.m4a". Otherwise the bundled resource in Audios counts, and a null
     * path means it is missing.
     */
    protected boolean existsAudioFileNamed(String audioName) {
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

    /**
     * Resets the duration counter and its reference time. Media sync runs only when both the book
     * and the shared settings enable autosync. The timer check avoids starting a second reading
     * timer.
     */
    protected void startReading() {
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

    /**
     * The duration is brought up to date before it is processed, so the last interval is counted.
     * The delegate is told last, after both timers have stopped.
     */
    protected void stopReading() {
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

    /**
     * The delegate may return null, in which case no action is performed.
     */
    protected void performActionWhenStartReading() {
        HashMap<String,Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, getCurrentLocation());
        if (dataDict != null) {
            performActionForDataDict(dataDict);
        }
    }

}
