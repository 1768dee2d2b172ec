/*
 * A plain holder of four string values for membership agreement: one yes/no flag and three values
 * for the service terms, privacy policy and location consent. Each value has a getter and a
 * setter, and the class does no checking or conversion.
 */
package eco.app.libropia.v2.member.model;

/**
 * 회원동의 관련
 */
public class LibropiaUserAgreeVO {

    /**
     * 회원유무
     */
    private String userAgreeYn;
    /**
     * 서비스이용약관
     */
    private String serviceUseAgreement;
    /**
     * 개인정보처리방침
     */
    private String privateInfoPolicy;
    /**
     * 위치정보사용동의
     */
    private String LocationInfoPolicy;

    public String getUserAgreeYn() {
        return userAgreeYn;
    }

    public void setUserAgreeYn(String userAgreeYn) {
        this.userAgreeYn = userAgreeYn;
    }

    public String getServiceUseAgreement() {
        return serviceUseAgreement;
    }

    public void setServiceUseAgreement(String serviceUseAgreement) {
        this.serviceUseAgreement = serviceUseAgreement;
    }

    public String getPrivateInfoPolicy() {
        return privateInfoPolicy;
    }

    public void setPrivateInfoPolicy(String privateInfoPolicy) {
        this.privateInfoPolicy = privateInfoPolicy;
    }

    public String getLocationInfoPolicy() {
        return LocationInfoPolicy;
    }

    /**
     * The field is spelled with a capital L, so the assignment needs no "this." qualifier.
     */
    public void setLocationInfoPolicy(String locationInfoPolicy) {
        LocationInfoPolicy = locationInfoPolicy;
    }
}
