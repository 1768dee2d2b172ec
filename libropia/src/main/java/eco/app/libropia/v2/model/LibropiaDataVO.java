/*
 * Callers read the fields in order: isNetworkSuccess first, then resultCode, then content cast to
 * the type the call expects. LibBookMuinActivity, for example, requires resultCode "Y" and an
 * instanceof check before it uses content.
 */
package eco.app.libropia.v2.model;

/**
 * 서버 응답 봉투 {"Result":{"ResultCode","ResultMessage"},"Contents":{...}} 를 읽은 결과.
 * content, option, option1 에는 호출마다 다른 값(문자열, VO, 목록)이 담긴다.
 */
public class LibropiaDataVO {

    /** 통신 성공 여부 (서버 응답을 받았는지) */
    private boolean networkSuccess = false;
    /**
     * Every field starts null or false, so a reply that never reached the parser reads as a
     * network failure with no code or message.
     */
    private String resultCode = null;
    private String resultMsg = null;
    /**
     * Kept as text; any numeric use needs parsing by the caller.
     */
    private String totalCount = null;
    private Object content = null;
    private Object option = null;
    private Object option1 = null;

    public boolean isNetworkSuccess() {
        return networkSuccess;
    }

    public void setNetworkSuccess(boolean networkSuccess) {
        this.networkSuccess = networkSuccess;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    public Object getOption1() {
        return option1;
    }

    public void setOption1(Object option1) {
        this.option1 = option1;
    }
}
