package net.jalsavo.papyrus.cloud;

import android.net.Uri;

public class CloudProfileImageRequest extends CloudFileRequest {

    public CloudProfileImageRequest() {
        super();
    }//CloudProfileImageRequest

    public String getBaseURL() {
        Uri url = Uri.parse(super.getBaseURL());
        return url.toString().replace(url.getPath(), "");
    }//getBaseURL

    public String getPathForURL() {
        return String.format("assets/img/profile/%s", getUserID());
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod
}
