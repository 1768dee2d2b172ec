package net.jalsavo.papyrus.cloud;

/**
 * POSTs the email, with the fixed "jalsavo" channel, to password/reset.
 */
public class CloudPasswordResetRequest extends CloudDataRequest {
    private String mEmail;

    public CloudPasswordResetRequest(String email) {
        mEmail = email;
        // getChannel() returns this same literal, so keep the two in step.
        setValueForKey("channel", "jalsavo");
        setValueForKey("email", mEmail);
    }

    public String getChannel() {
        return "jalsavo";
    }//getChannel

    public String getEmail() {
        return mEmail;
    }//getEmail

    public String getPathForURL() {
        return "password/reset";
    }//getPathForURL

    public String getHttpMethod() {
        return "POST";
    }//getHttpMethod
}
