/*
 * Builds a PUT that files a support inquiry at "<userID>/cs/new". It copies the inquiry's email,
 * phone and message into parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudInquiryRegisterRequest extends CloudDataRequest {
    private UserInquiry mInquiry;

    public CloudInquiryRegisterRequest(final UserInquiry inquiry)
    {
        mInquiry = inquiry;
        this.setValueForKey("email",mInquiry.getEmail());
        this.setValueForKey("tel",mInquiry.getTel());
        this.setValueForKey("requests",mInquiry.getMessage());
        // email, tel and requests are set even when null, but otid is added only when present, so
        // the key is absent rather than null.
        if( mInquiry.getOtid() != null ) {
            this.setValueForKey("otid",mInquiry.getOtid());
        }
    }

    public UserInquiry getInquiry()
    {
        return mInquiry;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/cs/new",this.getUserID());
    }

    @Override
    public String getHttpMethod()
    {
        return "PUT";
    }
}
