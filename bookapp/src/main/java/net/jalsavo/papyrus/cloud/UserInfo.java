package net.jalsavo.papyrus.cloud;

/**
 * The cloud user's name and email. Either may be null.
 */
public class UserInfo {

    private String mName;
    private String mEmail;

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

    /**
     * A separate object with the same fields, to change before saving.
     */
    public UserInfo copy() {
        UserInfo userInfo = new UserInfo();
        userInfo.mName = mName;
        userInfo.mEmail = mEmail;
        return userInfo;
    }
}
