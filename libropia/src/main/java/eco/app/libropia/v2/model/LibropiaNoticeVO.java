/*
 * Holds one app notice as nine strings, each with a getter and setter: id, type, title and
 * content, the flags enable, dontShowAgain and runApp, and an Android address and version. Nothing
 * is validated or converted here.
 */
package eco.app.libropia.v2.model;

public class LibropiaNoticeVO {

    private String androidUrl;
    /**
     * The version is a string, so any comparison with the installed app version is left to whoever
     * reads this object.
     */
    private String androidVersion;
    private String content;
    /**
     * The three flag fields are text rather than booleans, so callers compare their string values.
     */
    private String dontShowAgain;
    private String enable;
    private String id;
    private String runApp;
    private String title;
    private String type;

    public String getAndroidUrl() {
        return androidUrl;
    }

    public void setAndroidUrl(String androidUrl) {
        this.androidUrl = androidUrl;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDontShowAgain() {
        return dontShowAgain;
    }

    public void setDontShowAgain(String dontShowAgain) {
        this.dontShowAgain = dontShowAgain;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRunApp() {
        return runApp;
    }

    public void setRunApp(String runApp) {
        this.runApp = runApp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
