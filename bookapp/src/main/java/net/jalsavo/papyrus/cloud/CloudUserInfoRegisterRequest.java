/*
 * Sends the user's name and email to <user id>/info, leaving the HTTP method to the superclass.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserInfoRegisterRequest extends CloudDataRequest {
    private UserInfo mUserInfo;

    public CloudUserInfoRegisterRequest(UserInfo userInfo) {
        mUserInfo = userInfo;
        // userInfo is read immediately, so it must not be null.
        setValueForKey("name", mUserInfo.getName());
        setValueForKey("email", mUserInfo.getEmail());
    }//CloudUserInfoRegisterRequest

    public UserInfo getUserInfo() {
        return mUserInfo;
    }//getUserInfo

    public String getPathForURL() {
        return String.format("%s/info", getUserID());
    }//getPathForURL
}
