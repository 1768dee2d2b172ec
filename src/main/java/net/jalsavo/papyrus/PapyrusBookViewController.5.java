package net.jalsavo.papyrus;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;

/**
 * PapyrusBookView를 포함하는 ViewController
 */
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
        BKAudioSession.AudioSessionObserver {

    protected PapyrusBookView mBookView;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected PapyrusBook mBook;
    protected Delegate mDelegate;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected boolean mLockRotateLocation;

    protected long mReadingDuration;
    protected Timer mReadingTimer;
    protected Date mUpdateDateForReading;

    // 읽은 시간을 delegate에 전달하는 간격
    protected long getIntervalForReadingDuration() {
        return DateUtils.MINUTE_IN_MILLIS;
    }

    protected void startReadingTimer() {
        mReadingTimer = new Timer();
        mReadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A new Handler on the main looper for each tick, so handleReadingTimer runs on
                // the UI thread, not on the Timer thread. Ticks come every 500 ms after a 500 ms
                // delay.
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
        // Call only after startReadingTimer, because the field is null otherwise.
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    protected void handleReadingTimer() {
        // Elapsed time is reported only once more than one interval (60000 ms) has built up. The
        // whole amount is then passed on and reset, so reports come about once a minute.
        updateReadingDuration();
        if( mReadingDuration > getIntervalForReadingDuration() )
            processReadingDuration();
    }

    protected void updateReadingDuration() {
        Date currentDate = new Date();
        // mUpdateDateForReading must be set before the timer starts. Each tick adds only the time
        // since the previous tick.
        long timeInterval = (currentDate.getTime() - mUpdateDateForReading.getTime());
        mReadingDuration = (mReadingDuration + timeInterval);
        mUpdateDateForReading = currentDate;
    }

    protected void processReadingDuration() {
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        mReadingDuration = 0;
    }

    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected boolean mExhaustsTimePoints;

    protected boolean canUseTimePoints() {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        // Time points apply only to the "time" type. A null type means they are not used.
        return (pointsType != null && pointsType.equals("time"));
    }

    protected void startUsingTimePoints() {
        // Without network the view is always dismissed and no counters or timer are set up.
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
            // Counters restart from the delegate's total. The timer is started only if none is
            // running, so a repeat call does not add a second timer.
            mTimePointsToConsume = 0;
            mUpdateDateForTimePoints = new Date();

            if (mTimePointsTimer == null) {
                startTimePointsTimer();
            }
        }
    }

    protected void stopUsingTimePoints() {
        // Charges the time since the last tick before the timer stops, so the final partial
        // interval is still reported.
        updateTimePointsToConsume();
        consumeTimePoints();

        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    protected void verifyTimePoints() {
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
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume);
        // The delegate gets the full consumed amount, while the local balance is clamped at 0.
        // Consuming 20400 ms with 20000 ms left reports 20400 and leaves 0.
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        mTimePointsToConsume = 0;
    }

    protected long getIntervalToConsumeTimePoints() {
        return DateUtils.MINUTE_IN_MILLIS;
    }

    protected Date mUpdateDateForTimePoints;
    protected Timer mTimePointsTimer;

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
        // Once points are exhausted, ticks no longer accrue time or update the bar.
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();

            // The threshold is the smaller of the interval and the remaining points, so the last
            // partial minute is charged as soon as it is used up. With 30000 ms left and a 60000
            // ms interval, about 30500 ms gets charged, the balance clamps to 0 and points are
            // exhausted.
            if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
                consumeTimePoints();

                if (mAvailableTimePoints == 0) {
                    mDelegate.bookViewControllerDidExhaustPoints(this);
                    hideAllUserInterfaceElementsAnimated(true);
                    // The delegate is told and the UI hidden before the flag is set.
                    // verifyTimePoints reads this flag.
                    mExhaustsTimePoints = true;
                }
            }
        }
    }

    // 남은 시간(ms)을 시:분:초로 표시
    protected void updatePointsBarForTimePoints() {
        long time = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        int hours;
        int minutes;
        int seconds;

        // Splits milliseconds into h:m:s. For example, 3725000 ms shows as 01:02:05.
        hours = (int)time / 3600000;
        minutes = ((int)time % 3600000) / 60000;
        seconds = ((int)time / 1000) % 60;
        String format = BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다.");
        String string = String.format(format, hours, minutes, seconds);

        mPointsBar.setText(string);
    }

    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected Timer mExamTimer;
    protected Date mUpdateDateForExam;

    /*
     시험 시작: 시험 상태 저장, 기존 답안 marks 초기화,
     음성 재생, 타이머 시작, 시험 진행 하단바 표시
     identifier : 시험 번호
     */
    protected void startExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);

        mExamSection = examSection;
        // mExamSection must be set before getExamStatus, which reads its identifier. The status is
        // saved with time 0, so hasPausedExam is true from the start.
        mUpdateDateForExam = new Date();
        mExamTime = 0;
        mBook.setObjectForKey(getExamStatus(), "exam");
        // Earlier answers for this section are cleared before the status is written to storage.
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();

        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();

        mExamBar.setHidden(false);

        String message = BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다.");

        showMessage(message);
    }

    protected void resetExamForIdentifier(String identifier) {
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

        // A section with score SBML shows a popup filled with TOTAL_POINTS and TOTAL_SCORE.
        // Otherwise a plain score/points prompt is shown.
        if (examSection.getScoreSbml() != null) {
            PapyrusPageView pageVIew = (PapyrusPageView)mActionDispatcher.getView();
            PapyrusSbmlPopupView sbmlView = PapyrusSbmlPopupView.loadFromXmlWithOwner(pageVIew);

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

            // Keeps the exam identifier that this prompt refers to.
            mSectionToPrompt = identifier;
        }
    }

    // 이전에 시험친 기록 확인
    protected boolean isScoredExamForIdentifier(String identifier) {
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        return examScore.isScored();
    }

    protected void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    protected void stopCurrentExam() {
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
        return (mBook.getDictionaryForKey("exam") != null);
    }

    protected void resumeExam() {
        HashMap<String, Object> examStatus = (HashMap<String, Object>)mBook.getDictionaryForKey("exam");
        String identifier = BKHashMap.getStringForKey(examStatus, "section");

        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        // The start date is reset to now, so time spent while paused is not counted. Elapsed time
        // comes back from the saved "time" value.
        mUpdateDateForExam = new Date();
        mExamTime = BKHashMap.getNumberForKey(examStatus, "time").intValue();

        playExamAudio();
        startExamTimer();
    }

    protected void pauseExam() {
        // Elapsed time is brought up to date before the status is saved, or the time since the
        // last tick would be lost.
        updateExamTime();
        stopExamAudio();
        stopExamTimer();

        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

    protected HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> examStatus = new HashMap<>();
        examStatus.put("section", mExamSection.getIdentifier());
        // Elapsed time in milliseconds, stored as a long. resumeExam reads it back through
        // intValue.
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
        // Audio resumes at the elapsed exam time, so it stays in step with the clock after a
        // resume.
        range.setBeginTime(mExamTime);
        range.setEndTime(0L);

        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), range, mBook);
        }
    }

    protected void stopExamAudio() {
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

        if (mExamSection.getLimitTime() > 0) {
            // Remaining seconds are clamped at 0. For example, a 600000 ms limit with 125000 ms
            // elapsed gives 475 s, shown as 00:07:55.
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
        mExamTimer = TimerUtils.createScheduledTimer(500L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages already posted can arrive after stopExamTimer has cleared the field.
                // This check drops them.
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
        updateExamTime();
        updateExamBar();

        // Only sections with a positive limit run out. The comparison is strict, so reaching
        // exactly the limit does not prompt.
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

    protected String mSectionToPrompt;

    protected PapyrusMediaSyncBlock mCurrentSyncBlock;

    /*********
     Description:
     현재 페이지 이후의 첫 PapyrusMediaSyncBlock에 맞춰 audio를 재생하거나 대기
     ********/
    protected void syncMediaForCurrentPage() {
        long location = getCurrentLocation();   // 현재 페이지 number

        // Blocks before the current location are skipped. Only the first block at or after it is
        // handled, and the method then returns.
        for (final PapyrusMediaSyncBlock block : mMediaSyncher.getBlocks()) {
            if (mBook.getLocationForStyle(block.getIdentifier()) < location) {
                continue;
            }

            // An empty media name marks a silent block. Audio pauses and the next block is taken
            // after the block's end time, but only if no other block became current meanwhile.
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

        // A block without a media name takes the first block's media.
        if (block.getMediaName() != null) {
            mediaName = block.getMediaName();
        }
        else {
            // inherited; get the first block's if the current block has no name
            mediaName = mMediaSyncher.getFirstBlock().getMediaName();
        }

        if (mediaName != null) {
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);

            if (block.getBeginTime() > 0) {
                mAudioBar.setCurrentTime(block.getBeginTime());
            }

            mMediaSyncher.setTimeForMediaName(block.getBeginTime(), mediaName);

            // Only one sync timer runs at a time.
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }

            // Cleared so the next updateMediaSyncBlock treats any block as new and highlights it.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    protected void moveToNextMediaSyncBlock() {
        mMediaSyncher.moveToNextBlock();

        if (mMediaSyncher.getCurrentBlock() != null) {
            final PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();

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
        PapyrusMediaSyncBlock currentBlock = mMediaSyncher.getCurrentBlock();
        long position = mAudioBar.getCurrentTime(); // 오디오 현재 재생 시간

        // Returns early when the block has not changed and playback is still inside it, so the
        // page is not redrawn on every tick.
        if (currentBlock == mCurrentSyncBlock && currentBlock != null && currentBlock.containsTime(position)) {
            return;
        }

        // When playback has left the current block, the block is found again from the audio
        // position. At the end or with no block, the last block's media name is used.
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

        // The old highlight is removed before the new block is highlighted.
        if (currentBlock != mCurrentSyncBlock) {
            clearHighlightOnCurrentSyncBlock();
        }

        if (currentBlock != null) {
            long location = mBook.getLocationForStyle(currentBlock.getIdentifier());

            // A location of 2147483646 skips the page check and only highlights. Any other
            // off-screen location either turns the page, when auto page turn is on, or stops
            // syncing and audio.
            if (location != 2147483646L && !isLocationVisible(location)) {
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

        mCurrentSyncBlock = currentBlock;
    }

    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
        String syncBlockColor = mBook.getValueForProperty("active-color", block.getIdentifier());

        // Falls back to "#ddd" when the block has no active-color.
        if (syncBlockColor == null) {
            syncBlockColor = "#ddd";
        }
        
        mBook.setValueForProperty(syncBlockColor, "highlight-color", block.getIdentifier());
        mBookView.redrawContent();
    }

    protected void clearHighlightOnCurrentSyncBlock() {
        if (mCurrentSyncBlock != null) {
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }
        
        // Redraws even when there is no highlight to remove.
        mBookView.redrawContent();
    }

    protected Timer mMediaSyncTimer;
}
