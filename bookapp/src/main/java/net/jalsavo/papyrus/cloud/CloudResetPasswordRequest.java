/*
 * POSTs the email with the fixed channel jalsavo to password/reset. getChannel returns the same
 * literal that the constructor sends, so changing one means changing both.
 */
package net.jalsavo.papyrus.cloud;

public class CloudResetPasswordRequest extends CloudDataRequest {
    private String mEmail;

    public CloudResetPasswordRequest(String email) {
        mEmail = email;
        setValueForKey("channel", "jalsavo");
        setValueForKey("email", mEmail);
    }//CloudResetPasswordRequest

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
