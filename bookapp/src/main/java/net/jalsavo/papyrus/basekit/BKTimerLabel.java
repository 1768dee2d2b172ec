/*
 * A stopwatch view that shows elapsed time in an assigned BKLabel and can swap a background image
 * as the seconds change. While it runs, each main-looper timer tick adds the time since the
 * previous tick to mTimeInterval and refreshes the label. Pause and stop fold in the partial span
 * and cancel the timer; resume restarts it; start also zeroes the total. When a DataSource is set,
 * its interval is displayed instead of the internal total. setTimeLabel must be called before any
 * update, because the label is used without a null check.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.sbml.Rect;

//============================================================================
// BKTimerLabel view class
//============================================================================

public class BKTimerLabel extends BKView {

    public interface DataSource {
        /**
         * Receives the new seconds-of-minute value, 0 to 59, and is called only when it differs
         * from the last one shown.
         */
        Drawable getBackgroundImageInTimerLabel(BKTimerLabel timerLabel, int seconds);
        long getTimeIntervalInTimerLabel(BKTimerLabel timerLabel);
    }


    //======================================================================
    // Basic methods ( override )
    //======================================================================

    /**     생성자. new로 생성된 객체를 로드하는데 사용된다.
     */
    public BKTimerLabel(Context context) {
        super(context);
    }

    /**     생성자. new로 생성된 객체를 로드하는데 사용된다.
     * @param   context 콘텍스트
     * @param   frameRect   프레임 렉트
     */
    public BKTimerLabel(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    /**     설계도에 의해 생성할 때 자동으로 호출되는 생성자
     */
    public BKTimerLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**     설계도에 의해 생성할 때 자동으로 호출되는 생성자
     */
    public BKTimerLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void initAttributes() {
        super.initAttributes();
        // No seconds value can equal this, so the first updateStatus always loads a background.
        mLastSeconds = Integer.MAX_VALUE - 1;
    }

    //======================================================================
    // Configuring Instance
    //======================================================================

    /**     데이터 소스를 설정한다.
     @param  dataSource  데이터 소스
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }


    /**     백그라운드로 사용될 뷰를 설정한다.
     @param  backgroundView  백그라운드 뷰
     */
    public void setBackgroundView(View backgroundView) {
        mBackgroundView = backgroundView;
    }


    /**     백그라운드 뷰를 리턴한다.
     */
    public View getBackgroundView() {
        return mBackgroundView;
    }


    /**     타임 레이블을 설정한다.
     @param  timeLabel   타임 레이블
     */
    public void setTimeLabel(BKLabel timeLabel) {
        mTimeLabel = timeLabel;
    }


    /**     타임 레이블을 리턴한다.
     */
    public BKLabel getTimeLabel() {
        return mTimeLabel;
    }


    //======================================================================
    // Updating Status
    //======================================================================

    public void updateStatus() {
        long interval = getTimeInterval();
        // The seconds-of-minute part, e.g. 3,723,500 ms gives 3.
        int seconds = (int)(interval / 1000 % 60);

        // The label text refreshes on every call, but the background changes only when the seconds
        // value does.
        mTimeLabel.setText(getStringFromTime(interval));
        if (seconds != mLastSeconds) {
            if (mDataSource != null && mBackgroundView != null) {
                BKView.setBackground(mBackgroundView, mDataSource.getBackgroundImageInTimerLabel(this, seconds));
            }
            mLastSeconds = seconds;
        }
    }

    //======================================================================
    // Customizing Appearance
    //======================================================================

    /**     텍스트컬러를 설정한다.
     @param color    색상
     */
    public void setTextColor(int color) {
        mTimeLabel.setTextColor(color);
    }


    /**     텍스트컬러를 리턴한다.
     */
    public int getTextColor() {
        return mTimeLabel.getTextColor();
    }


    /**     폰트를 설정한다.
     @param  font    폰트
     */
    public void setFont(PapyrusFont font) {
        mTimeLabel.setFont(font);
    }


    /**     폰트를 리턴한다.
     */
    public PapyrusFont getFont() {
        return mTimeLabel.getFont();
    }

    //======================================================================
    // Managing Timer
    //======================================================================

    public void start() {
        mTimeInterval = 0;

        // If the timer is already running, it keeps going with its last tick time, so the zeroed
        // total counts up from that tick.
        if (mUpdateTimer == null) startUpdateTimer();

        updateStatus();
    }


    public void stop() {
        if (mUpdateTimer != null) stopUpdateTimer();
        updateStatus();
    }


    /**
     * Same steps as stop; the total is kept, so resume continues from it.
     */
    public void pause() {
        if (mUpdateTimer != null) stopUpdateTimer();
        updateStatus();
    }


    public void resume() {
        if (mUpdateTimer == null) startUpdateTimer();
        updateStatus();
    }


    //======================================================================
    // Internal methods
    //======================================================================

    private void startUpdateTimer() {
        // The Handler is bound to the main looper, so handleMessage and the label updates run on
        // the UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ticks that arrive after stopUpdateTimer has nulled the timer are ignored.
                if (mUpdateTimer != null) handleUpdateTimer();
            }
        });
        // Marks the start of the first counted span.
        recordLastDate();
    }


    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
        // Adds the partial span since the last tick before the timer is dropped.
        recalcTimeInterval();
    }


    private void handleUpdateTimer() {
        // Adding first and then moving mLastTime to now counts each span once: last 1000, now 1100
        // adds 100.
        recalcTimeInterval();
        recordLastDate();
        updateStatus();
    }


    private void recalcTimeInterval() {
        long now = System.currentTimeMillis();
        long interval = now - mLastTime;
        mTimeInterval += interval;
    }


    private void recordLastDate() {
        long now = System.currentTimeMillis();
        mLastTime = now;
    }


    private long getTimeInterval() {
        return (mDataSource != null) ? mDataSource.getTimeIntervalInTimerLabel(this) : mTimeInterval;
    }


    private String getStringFromTime(long time) {
        // Example: 3,723,500 ms gives hours 1, minutes 62 % 60 = 2, seconds 3, shown as "1:02:03";
        // under one hour, 65,000 ms shows "1:05".
        int hours = (int)(time / 1000) / 3600;
        int minutes = (int)(time / 1000 / 60) % 60;
        int seconds = (int)(time / 1000) % 60;

        return (hours > 0) ?
            String.format("%d:%02d:%02d", hours, minutes, seconds) :
            String.format("%d:%02d", minutes, seconds);
    }


    /**     뷰를 해제한다.
     */
    @Override
    public void release() {
        super.release();
        // Stopping here keeps later ticks from updating a released view.
        if (mUpdateTimer != null) stopUpdateTimer();
    }


    //======================================================================
    // Instance variables
    //======================================================================

    private DataSource mDataSource;
    protected View mBackgroundView;
    protected BKLabel mTimeLabel;
    protected Timer mUpdateTimer;
    /**
     * Milliseconds accumulated across running spans.
     */
    protected long mTimeInterval;
    /**
     * Wall-clock milliseconds at the last tick or timer start.
     */
    protected long mLastTime;
    protected long mLastSeconds;

}
