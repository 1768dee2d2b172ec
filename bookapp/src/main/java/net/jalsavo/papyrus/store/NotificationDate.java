/*
 * Holds a fire date and an integer repeat interval as plain fields with no checks; they are null
 * and zero until set.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

@SuppressWarnings("unused")
public class NotificationDate
{
    private Date mFireDate;
    private int mRepeatInterval;

    public void setFireDate(Date fireDate) {
        mFireDate = fireDate;
    }

    public Date getFireDate() {
        return mFireDate;
    }

    public void setRepeatInterval(int repeatInterval) {
        mRepeatInterval = repeatInterval;
    }

    public int getRepeatInterval() {
        return mRepeatInterval;
    }
}
