/*
 * Carries one login-window entry as five strings: a certification-kind id, the label to show, a
 * text type, a certification type and a field name. Callers can read back the first three;
 * certifyType and fieldName have setters only, so this class never exposes them again.
 */
package eco.app.libropia.v2.lib.model;

public class LoginWindowInfoVO {

    private String certifyKindId;
    private String displayName;
    private String textType;
    private String certifyType;
    private String fieldName;

    public String getCertifyKindId() {
        return certifyKindId;
    }

    public void setCertifyKindId(String certifyKindId) {
        this.certifyKindId = certifyKindId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public void setCertifyType(String certifyType) {
        this.certifyType = certifyType;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
