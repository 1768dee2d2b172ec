package eco.app.libropia.v2.model;

import eco.app.libropia.v2.lib.model.LibIconsVO;

import java.util.ArrayList;

/**
 * 회원정보에 따른 회원 정보
 */
public class UserSyncDataVO {

    /**
     * 대출카드번호
     */
    private String libUserNo;
    /**
     * 추가인증종류 아이디
     */
    private String certifyKindId;
    /**
     * 추가인증 필요 여부
     */
    private String certifyYn;
    /**
     * 전자책 아이디
     */
    private String ebookUserId;
    /**
     * 전자책 비밀번호
     */
    private String ebookUserPw;
    /**
     * 대표도서관 여부
     */
    private String baseLibraryYn;
    /**
     * 위도
     */
    private String libLatitude;
    /**
     * 경도
     */
    private String libLongitude;
    /**
     * 도서관코드
     */
    private String libCode;
    /**
     * 도서관명
     */
    private String libName;
    /**
     * 도서관아이디
     */
    private String libId;
    /**
     * 도서관 패스워드
     */
    private String libPw;
    /**
     * 통합 여부
     */
    private String isUnitedYn;
    /**
     * 가입여부 (전체도서관가입 여부)
     */
    private String isJoinYn;
    /**
     * 좌석예약서비스가능여부
     */
    private String isSeatServiceYn;
    /**
     * 전자책서비스가능여부
     */
    private String isEbookServiceYn;
    /**
     * 통합검색 사용여부(Y=사용N=미사용)
     */
    private String isSearchYn;
    /**
     *도서관아이콘Array
     */
    private ArrayList<LibIconsVO> libIconList;
    /**
     * 전자책 인증 여부
     */
    private String isEbookCertifyYn;
    /**
     * 와이파이자동인증여부
     */
    private String isWifiCertifyYn;
    /**
     * 임시대출증 서비스 여부
     */
    private String isTempCardUseYn;
    /**
     * sms 인증 사용 여부
     */
    private String isSmsAuthUseYn;
    /**
     * 교보ebook 연동 사용여부
     */
    private String isKyoboEbookUseYn;
    /**
     * 스마트 도서관 임시 사용 여부
     */
    private String isSmartLibYn;
    /**
     * 연합회원서비스 사용여부
     */
    private String isAssocMemberUseYn;

    /**
     * 연합회원서비스 사용여부
     * @return
     */
    public String getIsAssocMemberUseYn() {
        return isAssocMemberUseYn;
    }

    /**
     * 연합회원서비스 사용여부
     * @param isAssocMemberUseYn
     */
    public void setIsAssocMemberUseYn(String isAssocMemberUseYn) {
        this.isAssocMemberUseYn = isAssocMemberUseYn;
    }

    /**
     * 도서관 코드
     * @return
     */
    public String getLibCode() {
        return libCode;
    }

    /**
     * 도서관 코드
     * @param libCode
     */
    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    /**
     * 도서관명
     * @return
     */
    public String getLibName() {
        return libName;
    }

    /**
     * 도서관명
     * @param libName
     */
    public void setLibName(String libName) {
        this.libName = libName;
    }

    /**
     * 도서관 아이디
     * @return
     */
    public String getLibId() {
        return libId;
    }

    /**
     * 도서관 아이디
     * @param libId
     */
    public void setLibId(String libId) {
        this.libId = libId;
    }

    /**
     * 도서관 패스워드
     * @return
     */
    public String getLibPw() {
        return libPw;
    }

    /**
     * 도서관 패스워드
     * @param libPw
     */
    public void setLibPw(String libPw) {
        this.libPw = libPw;
    }

    /**
     * 전자책 아이디
     * @return
     */
    public String getEbookUserId() {
        return ebookUserId;
    }

    /**
     * 전자책 아이디
     * @param ebookUserId
     */
    public void setEbookUserId(String ebookUserId) {
        this.ebookUserId = ebookUserId;
    }

    /**
     * 전자책 패스워드
     * @return
     */
    public String getEbookUserPw() {
        return ebookUserPw;
    }

    /**
     * 전자책 패스워드
     * @param ebookUserPw
     */
    public void setEbookUserPw(String ebookUserPw) {
        this.ebookUserPw = ebookUserPw;
    }

    /**
     * 추가인증 필요 여부
     * @return
     */
    public String getCertifyYn() {
        return certifyYn;
    }

    /**
     * 추가인증 필요 여부
     * @param certifyYn
     */
    public void setCertifyYn(String certifyYn) {
        this.certifyYn = certifyYn;
    }

    /**
     * 추가 인증 종류 아이디
     * @return
     */
    public String getCertifyKindId() {
        return certifyKindId;
    }

    /**
     * 추가인증종류 아이디
     * @param certifyKindId
     */
    public void setCertifyKindId(String certifyKindId) {
        this.certifyKindId = certifyKindId;
    }

    /**
     * 대출카드번호
     * @return
     */
    public String getLibUserNo() {
        return libUserNo;
    }

    /**
     * 대출카드번호
     * @param libUserNo
     */
    public void setLibUserNo(String libUserNo) {
        this.libUserNo = libUserNo;
    }

    /**
     * 대표 도서관 여부
     * @return
     */
    public String getBaseLibraryYn() {
        return baseLibraryYn;
    }

    /**
     * 대표 도서관 여부
     * @param baseLibraryYn
     */
    public void setBaseLibraryYn(String baseLibraryYn) {
        this.baseLibraryYn = baseLibraryYn;
    }

    /**
     * 위도
     * @return
     */
    public String getLibLatitude() {
        return libLatitude;
    }

    /**
     * 위도
     * @param libLatitude
     */
    public void setLibLatitude(String libLatitude) {
        this.libLatitude = libLatitude;
    }

    /**
     * 경도
     * @return
     */
    public String getLibLongitude() {
        return libLongitude;
    }

    /**
     * 경도
     * @param libLongitude
     */
    public void setLibLongitude(String libLongitude) {
        this.libLongitude = libLongitude;
    }

    /**
     * 통합 여부
     * @return
     */
    public String getIsUnitedYn() {
        return isUnitedYn;
    }

    /**
     * 통합 여부
     * @param isUnitedYn
     */
    public void setIsUnitedYn(String isUnitedYn) {
        this.isUnitedYn = isUnitedYn;
    }

    /**
     * 가입 여부
     * @return
     */
    public String getIsJoinYn() {
        return isJoinYn;
    }

    /**
     * 가입 여부
     * @param isJoinYn
     */
    public void setIsJoinYn(String isJoinYn) {
        this.isJoinYn = isJoinYn;
    }

    /**
     * 좌석 예약 서비스
     * @return
     */
    public String getIsSeatServiceYn() {
        return isSeatServiceYn;
    }

    /**
     * 좌석 예약 서비스
     * @param isSeatServiceYn
     */
    public void setIsSeatServiceYn(String isSeatServiceYn) {
        this.isSeatServiceYn = isSeatServiceYn;
    }

    /**
     * 전자책 서비스
     * @return
     */
    public String getIsEbookServiceYn() {
        return isEbookServiceYn;
    }

    /**
     * 전자책 서비스
     * @param isEbookServiceYn
     */
    public void setIsEbookServiceYn(String isEbookServiceYn) {
        this.isEbookServiceYn = isEbookServiceYn;
    }

    public String getIsSearchYn() {
        return isSearchYn;
    }

    public void setIsSearchYn(String isSearchYn) {
        this.isSearchYn = isSearchYn;
    }

    public ArrayList<LibIconsVO> getLibIconList() {
        return libIconList;
    }

    public void setLibIconList(ArrayList<LibIconsVO> libIconList) {
        this.libIconList = libIconList;
    }

    public String getIsEbookCertifyYn() {
        return isEbookCertifyYn;
    }

    public void setIsEbookCertifyYn(String isEbookCertifyYn) {
        this.isEbookCertifyYn = isEbookCertifyYn;
    }

    /**
     * 와이파이 자동 인증 여부
     * @return
     */
    public String getIsWifiCertifyYn() {
        return isWifiCertifyYn;
    }

    /**
     * 와이파이 자동 인증 여부
     * @param isWifiCertifyYn
     */
    public void setIsWifiCertifyYn(String isWifiCertifyYn) {
        this.isWifiCertifyYn = isWifiCertifyYn;
    }

    /**
     * 임시대출증 이용 여부
     * @return
     */
    public String getIsTempCardUseYn() {
        return isTempCardUseYn;
    }

    /**
     * 임시대출증 이용 여부
     * @param isTempCardUseYn
     */
    public void setIsTempCardUseYn(String isTempCardUseYn) {
        this.isTempCardUseYn = isTempCardUseYn;
    }

    /**
     * sms 인증 사용 여부
     * @return
     */
    public String getIsSmsAuthUseYn() {
        return isSmsAuthUseYn;
    }

    /**
     * sms 인증 사용 여부
     * @param isSmsAuthUseYn
     */
    public void setIsSmsAuthUseYn(String isSmsAuthUseYn) {
        this.isSmsAuthUseYn = isSmsAuthUseYn;
    }

    /**
     * 교보 Ebook 사용 여부
     * @return
     */
    public String getIsKyoboEbookUseYn() {
        return isKyoboEbookUseYn;
    }

    /**
     * 교보 Ebook 사용 여부
     * @param isKyoboEbookUseYn
     */
    public void setIsKyoboEbookUseYn(String isKyoboEbookUseYn) {
        this.isKyoboEbookUseYn = isKyoboEbookUseYn;
    }

    /**
     * 스마트 도서관 여부
     * @return
     */
    public String getIsSmartLibYn() {
        return isSmartLibYn;
    }

    /**
     * 스마트 도서관 여부
     * @param isSmartLibYn
     */
    public void setIsSmartLibYn(String isSmartLibYn) {
        this.isSmartLibYn = isSmartLibYn;
    }
}
