/*
 * Holds what the app knows about one registered device: its fixed identifier plus optional name,
 * type, status, login and sync dates and OS version. The name is the only derived value. With no
 * explicit name, the name of the device the app runs on is reported, so a freshly built
 * CloudDevice describes the local device.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKDevice;

public class CloudDevice {
    private String mIdentifier;
    private String mName;
    private String mType;
    private String mStatus;
    private Date mLastLoginDate;
    private Date mLastSyncDate;
    private String mOSVersion;

    public CloudDevice(final String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public String getName()
    {
        // Resolved on every call, not cached, so a later setName takes effect immediately and the
        // fallback is rechecked while mName stays null.
        return (mName != null ? mName : BKDevice.getCurrentDevice().getName());
    }

    public void setType(final String type)
    {
        mType = type;
    }

    public String getType()
    {
        return mType;
    }

    public void setStatus(final String status)
    {
        mStatus = status;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public void setLastLoginDate(final Date lastLoginDate)
    {
        mLastLoginDate = lastLoginDate;
    }

    public Date getLastLoginDate()
    {
        return mLastLoginDate;
    }

    public void setLastSyncDate(final Date lastSyncDate)
    {
        mLastSyncDate = lastSyncDate;
    }

    public Date getLastSyncDate()
    {
        return mLastSyncDate;
    }

    public void setOSVersion(final String osVersion)
    {
        mOSVersion = osVersion;
    }

    public String getOSVersion()
    {
        return mOSVersion;
    }
}
