/*
 * Static helpers that each fetch one JSON response from a URL through LibropiaJsonNetwork, parse
 * it with org.json and pack it into a LibropiaDataVO, or, for the smart-library login, a plain Y/N
 * string. Every VO-returning method first records whether the network call succeeded. It then
 * reads Result.ResultCode and Result.ResultMessage, and most methods copy further data from the
 * Contents object into the VO's content or option slots. A JSONException is logged and swallowed,
 * so callers get a VO back instead of a JSON exception and must check the network flag and result
 * code. Fields set before the failing step stay set.
 */
package eco.app.libropia.v2;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.member.model.LibropiaUserAgreeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every method builds its own LibropiaJsonNetwork and VO, so calls share no data
 * and need no set order.
 */
public class LibropiaData {

    /**
     * Reads only the Result block. Code and message are stored together after both are read, so a
     * reply lacking ResultMessage leaves both unset while the network flag still reads true.
     */
    public static LibropiaDataVO getSimpleJsonResult(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        // The flag is stored even when parsing never starts, so callers can tell a failed request
        // apart from a response that could not be parsed (flag true but no result code).
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }

    /**
     * Copies Contents.SystemVersionInfo into content when both exist. Content is set before the
     * result code, so if Contents is present but is not an object, the exception skips storing the
     * already-read code and message.
     */
    public static LibropiaDataVO getLibropiaVersion(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");

                if(root.has("Contents")){
                    JSONObject json = root.getJSONObject("Contents");

                    if(json.has("SystemVersionInfo")) {
                        String version = json.getString("SystemVersionInfo");
                        common.setContent(version);
                    }
                }

                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Maps Contents fields onto the VO's generic slots: UserNickName to option, UserSex to option1
     * and IsPushSendYn to content, so callers must read them by slot. A missing key leaves its
     * slot untouched.
     */
    public static LibropiaDataVO getLibropiaLoginResult(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if(jsonNet.isNetworkSuccess() && jsonStr != null){
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");

                if(root.has("Contents")){
                    JSONObject json = root.getJSONObject("Contents");
                    if(json.has("UserNickName"))
                        common.setOption(json.getString("UserNickName"));
                    if(json.has("UserSex"))
                        common.setOption1(json.getString("UserSex"));
                    if(json.has("IsPushSendYn"))
                        common.setContent(json.getString("IsPushSendYn"));
                }

                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

            }catch (JSONException e){
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Stores Contents.UserAgreementYn as content unless the result code is N. Code and message are
     * stored first, so a reply lacking Contents or UserAgreementYn still carries them, but content
     * stays empty.
     */
    public static LibropiaDataVO getUserAgreeYn(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                // The comparison ignores case: "N" or "n" skips Contents, and any other code, such
                // as "Y", makes Contents and UserAgreementYn required.
                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    JSONObject json = root.getJSONObject("Contents");
                    String resultStr = json.getString("UserAgreementYn");
                    common.setContent(resultStr);
                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Builds a LibropiaUserAgreeVO from Contents when the code is not N. Each of the four keys is
     * optional, so a Contents with none of them still yields an empty agreement object as content.
     */
    public static LibropiaDataVO getUserAgreementData(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");

                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    JSONObject json = root.getJSONObject("Contents");

                    LibropiaUserAgreeVO agreeData = new LibropiaUserAgreeVO();

                    if(json.has("UserAgreementYn"))
                        agreeData.setUserAgreeYn(json.getString("UserAgreementYn"));
                    if(json.has("ServiceUseAgreement"))
                        agreeData.setServiceUseAgreement(json.getString("ServiceUseAgreement"));
                    if(json.has("PrivateInfoPolicy"))
                        agreeData.setPrivateInfoPolicy(json.getString("PrivateInfoPolicy"));
                    if(json.has("GpsServiceUseAgreement")){
                        // The GpsServiceUseAgreement key lands in the location-info policy field.
                        agreeData.setLocationInfoPolicy(json.getString("GpsServiceUseAgreement"));
                    }

                    common.setContent(agreeData);
                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Turns Contents.UserLibraryInfoList into a list of UserSyncDataVO, one per array element and
     * in array order, each with its own optional menu icon list.
     */
    public static LibropiaDataVO getUserSyncData(String url){
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    JSONObject json = root.getJSONObject("Contents");
                    // Unlike the per-element keys, this array is required: without it the
                    // exception leaves the result code set and content empty.
                    JSONArray jsonArray = json.getJSONArray("UserLibraryInfoList");
                    ArrayList<UserSyncDataVO> userDataList = new ArrayList<>();

                    // An element that is not a JSON object aborts the loop. Content is only set
                    // after the loop, so a partial list is never stored.
                    for(int i = 0 ; i < jsonArray.length() ; i++){
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        UserSyncDataVO userData = new UserSyncDataVO();
                        if(jsonObj.has("LibraryName"))
                            userData.setLibName(jsonObj.getString("LibraryName"));
                        if(jsonObj.has("LibraryCode"))
                            userData.setLibCode(jsonObj.getString("LibraryCode"));
                        if(jsonObj.has("LibraryUserId"))
                            userData.setLibId(jsonObj.getString("LibraryUserId"));
                        if(jsonObj.has("LibraryUserPw"))
                            userData.setLibPw(jsonObj.getString("LibraryUserPw"));
                        if(jsonObj.has("CertifyKindId"))
                            userData.setCertifyKindId(jsonObj.getString("CertifyKindId"));
                        if(jsonObj.has("IsUserCertifyYn"))
                            userData.setCertifyYn(jsonObj.getString("IsUserCertifyYn"));
                        // The lookup uses the key exactly as written here, IsBaseLiraryYn, so it
                        // has to match the response text character for character.
                        if(jsonObj.has("IsBaseLiraryYn"))
                            userData.setBaseLibraryYn(jsonObj.getString("IsBaseLiraryYn"));
                        if(jsonObj.has("EbookId"))
                            userData.setEbookUserId(jsonObj.getString("EbookId"));
                        if(jsonObj.has("EbookPw"))
                            userData.setEbookUserPw(jsonObj.getString("EbookPw"));

                        // Latitude and longitude are kept as strings, not parsed as numbers.
                        if(jsonObj.has("LibraryLatitude"))
                            userData.setLibLatitude(jsonObj.getString("LibraryLatitude"));
                        if(jsonObj.has("LibraryLongitude"))
                            userData.setLibLongitude(jsonObj.getString("LibraryLongitude"));

                        if(jsonObj.has("IsSearchYn"))
                            userData.setIsSearchYn(jsonObj.getString("IsSearchYn"));
                        if(jsonObj.has("IsUnitedYn"))
                            userData.setIsUnitedYn(jsonObj.getString("IsUnitedYn"));
                        if(jsonObj.has("IsSeatServiceYn"))
                            userData.setIsSeatServiceYn(jsonObj.getString("IsSeatServiceYn"));
                        if(jsonObj.has("IsEbookServiceYn"))
                            userData.setIsEbookServiceYn(jsonObj.getString("IsEbookServiceYn"));
                        if(jsonObj.has("IsJoinYn"))
                            userData.setIsJoinYn(jsonObj.getString("IsJoinYn"));
                        if(jsonObj.has("IsEbookCertifyYn"))
                            userData.setIsEbookCertifyYn(jsonObj.getString("IsEbookCertifyYn"));
                        if(jsonObj.has("IsWifiCertifyYn"))
                            userData.setIsWifiCertifyYn(jsonObj.getString("IsWifiCertifyYn"));
                        if(jsonObj.has("IsTempCardUseYn"))
                            userData.setIsTempCardUseYn(jsonObj.getString("IsTempCardUseYn"));

                        if(jsonObj.has("LibraryUserNo")) {
                            userData.setLibUserNo(jsonObj.getString("LibraryUserNo"));
                        }
                        if(jsonObj.has("IsSmsAuthUseYn")) {
                            userData.setIsSmsAuthUseYn(jsonObj.getString("IsSmsAuthUseYn"));
                        }
                        if(jsonObj.has("IsKyoboEbookUseYn")) {
                            userData.setIsKyoboEbookUseYn(jsonObj.getString("IsKyoboEbookUseYn"));
                        }
                        if(jsonObj.has("IsSmartLibYn")) {
                            userData.setIsSmartLibYn(jsonObj.getString("IsSmartLibYn"));
                        }

                        if(jsonObj.has("AssocMemberUseYn"))
                            userData.setIsAssocMemberUseYn(jsonObj.getString("AssocMemberUseYn"));

                        // The icon list is assigned to the VO only when this array is present;
                        // otherwise the VO keeps whatever it held before.
                        if(jsonObj.has("LibraryMenuInfoList")){
                            JSONArray jsonIcons = jsonObj.getJSONArray("LibraryMenuInfoList");
                            ArrayList<LibIconsVO> libIconList = new ArrayList<>();
                            for(int j = 0 ; j < jsonIcons.length() ; j++){
                                JSONObject iconJson = jsonIcons.getJSONObject(j);
                                LibIconsVO icon = new LibIconsVO();

                                if(iconJson.has("PageLinkPath"))
                                    icon.setPageLinkPath(iconJson.getString("PageLinkPath"));
                                if(iconJson.has("LibraryMenuSeq"))
                                    icon.setMenuSeq(iconJson.getString("LibraryMenuSeq"));
                                if(iconJson.has("DataLinkageInfo"))
                                    icon.setDataLinkageInfo(iconJson.getString("DataLinkageInfo"));
                                if(iconJson.has("LibraryMenuId"))
                                    icon.setMenuId(iconJson.getString("LibraryMenuId"));
                                if(iconJson.has("LibraryMenuIconId"))
                                    icon.setMenuIconId(iconJson.getString("LibraryMenuIconId"));
                                // An icon is added even when none of its keys exist, so an empty
                                // object in the array becomes an icon with no fields set.
                                libIconList.add(icon);
                            }
                            userData.setLibIconList(libIconList);
                        }
                        userDataList.add(userData);
                    }
                    common.setContent(userDataList);
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Content is a two-slot array: index 0 holds CurrentVersionAddress and index 1 holds
     * CurrentVersion. A missing key leaves its slot null; for example, a reply with only
     * CurrentVersion gives {null, version}.
     */
    public static LibropiaDataVO getSqliteVersion(String url){
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    String[] resultStr = new String[2];
                    JSONObject json = root.getJSONObject("Contents");
                    if(json.has("CurrentVersionAddress"))
                        resultStr[0] = json.getString("CurrentVersionAddress");
                    if(json.has("CurrentVersion"))
                        resultStr[1] = json.getString("CurrentVersion");
                    common.setContent(resultStr);
                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Sends the profile update through getPostJsonData with the given arguments, then reads the
     * reply. Unlike the GET helpers, Contents is read whatever the result code is. A reply without
     * Contents therefore throws after code and message are stored, and content stays empty.
     */
    public static LibropiaDataVO getUserProfileUpdateResult(String url,
                                                            String serviceName,
                                                            String userImage,
                                                            String userId,
                                                            String enc,
                                                            String deviceType){
        LibropiaDataVO result = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getPostJsonData(url,serviceName,userImage,userId,enc, deviceType);
        result.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if(jsonNet.isNetworkSuccess() && jsonStr != null){
            try{
                JSONObject root = new JSONObject(jsonStr);
                JSONObject resultTitle = root.getJSONObject("Result");
                String resultCd = resultTitle.getString("ResultCode");
                String errorMsg = resultTitle.getString("ResultMessage");
                result.setResultCode(resultCd);
                result.setResultMsg(errorMsg);

                JSONObject content = root.getJSONObject("Contents");
                if(content.has("UserProfileImageURL")){
                    String imageUrl = content.getString("UserProfileImageURL");
                    result.setContent(imageUrl);
                }

            }catch (JSONException e){
                LibropiaLog.show(e.getMessage());
            }
        }
        return result;
    }


    /**
     * Content becomes Contents.UserProfileImageURL only when the code is not N and the key exists;
     * otherwise content is left unset.
     */
    public static LibropiaDataVO getUserInfoData(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    JSONObject json = root.getJSONObject("Contents");
                    if(json.has("UserProfileImageURL")){
                        String userImage = json.getString("UserProfileImageURL");
                        common.setContent(userImage);
                    }

                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }


    /**
     * Only the first row of SelectResultList is used: its COLUMN0 goes to index 0 and its COLUMN1
     * to index 1 of the content array.
     */
    public static LibropiaDataVO getLibUserInfo(String url){
        LibropiaDataVO common = new LibropiaDataVO();

        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());

        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    String[] resultInfo = new String[2];
                    JSONObject json = root.getJSONObject("Contents");
                    if(json.has("SelectResultList")) {
                        JSONArray array = json.getJSONArray("SelectResultList");
                        // An empty list leaves content unset. A first row lacking either column
                        // throws before setContent, so content is unset then too.
                        if(array.length() > 0){
                            resultInfo[0] = array.getJSONObject(0).getString("COLUMN0");
                            resultInfo[1] = array.getJSONObject(0).getString("COLUMN1");
                            common.setContent(resultInfo);
                        }
                    }
                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }

    /**
     * Stores the raw Contents JSONObject as content and leaves field extraction to the caller.
     */
    public static LibropiaDataVO getBeaconProcessData(String url){
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if(jsonNet.isNetworkSuccess() && jsonStr != null){
            try{
                JSONObject root = new JSONObject(jsonStr);
                JSONObject result = root.getJSONObject("Result");
                String resultCd = result.getString("ResultCode");
                String errorMsg = result.getString("ResultMessage");
                common.setResultCode(resultCd);
                common.setResultMsg(errorMsg);

                if((resultCd != null) && (!resultCd.equalsIgnoreCase("N"))){
                    JSONObject json = root.getJSONObject("Contents");
                    common.setContent(json);
                }

            }catch (JSONException e){
                LibropiaLog.show(e.getMessage());
            }
        }
        return common;
    }

    /**
     * Returns the top-level LOGIN_POSSIBLE_YN value as a string rather than a VO. The default is
     * "N": a failed request, a null body, unparsable JSON or a missing key all yield "N", because
     * getString throws before loginStr is reassigned.
     */
    public static String smartLibLogin(String url){
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
        String jsonStr = jsonNet.getJsonData(url);
        String loginStr = "N";
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if(jsonNet.isNetworkSuccess() && jsonStr != null){
            try{
                JSONObject root = new JSONObject(jsonStr);
                loginStr = root.getString("LOGIN_POSSIBLE_YN");

            }catch (JSONException e){
                LibropiaLog.show(e.getMessage());
            }
        }
        else{
            loginStr = "N";
        }
        return loginStr;
    }

}
