/*
 * Describes a GET request to "auth/naver/" followed by the app ID from the shared app info, with
 * all other request handling inherited from CloudRequest.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.cloud.CloudRequest;

public class NaverRedirectRequest extends CloudRequest {

    @Override
    public String getPathForURL() {
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        return String.format("auth/naver/%s", appInfo.getAppID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
