/*
 * Measures elapsed time since construction or the last reset; getDuration asks DateUtils for the
 * gap to now, and getStats formats it with an ms suffix.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Date;

//============================================================================
// BKTimeProfile class
//============================================================================

public class BKTimeProfile {

    // Instance variables
    private Date mBeginTime;


    public BKTimeProfile() {
        mBeginTime = new Date();
    }


    public long getDuration() {
        Date now = new Date();
        return DateUtils.getTimeInterval(mBeginTime, now);
    }


    public void reset() {
        // Restarts measurement from now.
        mBeginTime = new Date();
    }


    public String getStats() {
        return String.format("%d ms", getDuration());
    }

}
