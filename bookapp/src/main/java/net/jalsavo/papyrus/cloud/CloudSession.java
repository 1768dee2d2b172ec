/*
 * Holds a signed-in user's session. Channel, user id and session key are fixed at construction,
 * while profile, status and linked-account fields are filled in afterwards through setters.
 * CloudRequest reads the user id for URL paths and the session key for its Session-Key header, and
 * isExpired checks the optional expiry date against the current time.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;
import java.util.HashMap;

public class CloudSession {
    // required properties upon configuration
    private String mChannel;
    private String mUserID;
    private String mSessionKey;

    // optional properties
    private String mName;
    private String mEmail;
    /**
     * Null means no expiry is known, and isExpired then reports false.
     */
    private Date mExpiredDate;
    /**
     * Stays false until setActivated is called.
     */
    private boolean mActivated;
    private String mDeviceStatus;
    private String mEmailStatus;
    private String mExternalID;
    /**
     * Both maps are stored by reference, so later changes made by the caller show through the
     * getters.
     */
    private HashMap<String, Object> mChannelData;
    private HashMap<String, Object> mLinkedIDs;

    public CloudSession(String channel, String userID, String sessionKey) {
        mChannel    = channel;
        mUserID     = userID;
        mSessionKey = sessionKey;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setDeviceStatus(String deviceStatus) {
        mDeviceStatus = deviceStatus;
    }

    public String getDeviceStatus() {
        return mDeviceStatus;
    }

    public void setEmailStatus(String emailStatus) {
        mEmailStatus = emailStatus;
    }

    public String getEmailStatus() {
        return mEmailStatus;
    }

    public void setExternalID(String externalID) {
        mExternalID = externalID;
    }

    public String getExternalID() {
        return mExternalID;
    }

    public void setChannelData(HashMap<String, Object> channelData) {
        mChannelData = channelData;
    }

    public HashMap<String, Object> getChannelData() {
        return mChannelData;
    }

    public void setLinkedIDs(HashMap<String, Object> linkedIDs) {
        mLinkedIDs = linkedIDs;
    }

    public HashMap<String, Object> getLinkedIDs() {
        return mLinkedIDs;
    }

    public boolean isExpired() {
        Date currentDate = new Date();
        // The check is strictly before now: an expiry one millisecond in the past counts as
        // expired, while one equal to the current instant does not.
        return mExpiredDate != null && mExpiredDate.before(currentDate);
    }
}
