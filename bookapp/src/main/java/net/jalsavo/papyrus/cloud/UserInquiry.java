/*
 * Plain mutable holder for an inquiry's email, phone number, message and otid, with no validation;
 * each field stays null until its setter is called.
 */
package net.jalsavo.papyrus.cloud;

public class UserInquiry {

    private String mEmail;
    private String mTel;
    private String mMessage;
    private String mOtid;
    
    public void setEmail(String email) {
        mEmail = email;
    }
    
    public String getEmail() {
        return mEmail;
    }
    
    public void setTel(String tel) {
        mTel = tel;
    }
    
    public String getTel() {
        return mTel;
    }
    
    public void setMessage(String message) {
        mMessage = message;
    }
    
    public String getMessage() {
        return mMessage;
    }
    
    public void setOtid(String otid) {
        mOtid = otid;
    }

    public String getOtid() {
        return mOtid;
    }
}
