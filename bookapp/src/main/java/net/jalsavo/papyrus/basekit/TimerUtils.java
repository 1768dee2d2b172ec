/*
 * Schedules a callback on a new java.util.Timer and returns the Timer so the caller can cancel it.
 * One overload posts an empty message with what 0 to a Handler; the other runs the Runnable
 * directly on the timer's own thread.
 */
package net.jalsavo.papyrus.basekit;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {
    public static Timer createScheduledTimer(long delay, boolean repeats, boolean immediates, final Handler handler) {
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };

        if (repeats) {
            // Repeating timers use fixed-delay scheduling with delay as the period; immediates
            // only moves the first run to 0 and is ignored for one-shot timers.
            timer.schedule(timerTask, immediates ? 0 : delay, delay);
        }
        else {
            timer.schedule(timerTask, delay);
        }

        return timer;
    }
    public static Timer createScheduledTimer(long delay, boolean repeats, boolean immediates, final Runnable handler) {
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.run();
            }
        };

        if (repeats) {
            timer.schedule(timerTask, immediates ? 0 : delay, delay);
        }
        else {
            timer.schedule(timerTask, delay);
        }

        return timer;
    }
}
