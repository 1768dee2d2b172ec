/*
 * Estimates scroll velocity in points per second from successive content offsets and the
 * wall-clock time at which each was recorded. Between calls it keeps the last offset and time;
 * reset clears both so the next sample starts afresh.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Date;

import net.jalsavo.papyrus.sbml.Point;

public class BKScrollVelocity {
    protected long mLastRecordTime;
    protected Point mLastContentOffset;
    private Point mVelocity;

    public BKScrollVelocity() {
        mLastContentOffset = new Point(0, 0);
        mVelocity = new Point(0, 0);
    }

    public Point getVelocity() {
        return mVelocity;
    }

    public void setContentOffset(Point offset) {
        long recordTime;
        float interval;

        recordTime = new Date().getTime();
        // The factor is the reciprocal of the elapsed milliseconds. It is zero on the first sample
        // or when the clock has not advanced, which makes the velocity zero.
        interval = (mLastRecordTime > 0 && recordTime > mLastRecordTime ? (1.0f / (recordTime - mLastRecordTime)) : 0.0f);

        /* velocity in points per second */
        mVelocity = new Point((offset.x - mLastContentOffset.x) * interval * 1000.0f, (offset.y - mLastContentOffset.y) * interval * 1000.0f);

        // Keeps a copy so that later changes the caller makes to its Point do not alter the stored
        // offset.
        mLastContentOffset = offset.clone();
        mLastRecordTime = recordTime;
    }

    public void reset() {
        mLastContentOffset = new Point(0, 0);
        mVelocity = new Point(0, 0);
        mLastRecordTime = 0;
    }

    public boolean isGreaterThan(float threshold) {
        // An axis with zero velocity never counts, and either axis alone can satisfy the test;
        // isLessThan applies the same rule with the comparison reversed.
        return (mVelocity.x != 0 && Math.abs(mVelocity.x) > threshold) || (mVelocity.y != 0 && Math.abs(mVelocity.y) > threshold);
    }

    public boolean isLessThan(float threshold) {
        return (mVelocity.x != 0 && Math.abs(mVelocity.x) < threshold) || (mVelocity.y != 0 && Math.abs(mVelocity.y) < threshold);
    }
}
