/*
 * Runs the app's startup chain and ends on a library main screen. Once READ_PHONE_STATE and
 * GET_ACCOUNTS are granted, the steps run in this order: a market version check, login (with
 * stored credentials or through the login screen), a sync of the user's library list, a check of
 * the default database version with an optional download, the push preference and push token
 * registration, the server notice, an optional location check against the user's libraries, and
 * then the main screen. Each step is an AsyncTask or a dialog, and its completion callback starts
 * the next one, so the callbacks fix the order. The steps share the progressDialog field, the
 * scheme* values taken from the launching URI, and the currentLocation/hasLocation pair written by
 * the location listener.
 */
package eco.app.libropia.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.util.LocationCalculator;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.member.LibropiaMemberLoginActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.LibropiaNoticeVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.MyLibMainActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.obrinex.common.location.LocationHelper;

/**
 * Holds the state that the chained startup steps pass along; most fields are written by one step
 * and read by a later one.
 */
public class LibropiaActivity extends AppCompatActivity {
    /**
     * Set in onCreate. defaultHelper backs the default library database, which
     * SqliteVersionAsyncTask creates on first run and SqliteUpdateAsyncTask replaces with a
     * downloaded file.
     */
    private LibDefaultDBHelper defaultHelper = null;
    /**
     * Holds the user's managed library list; UserDataAsyncTask wipes and refills it from the
     * server, and inOutCheck reads it to find a nearby library.
     */
    private LibManageListDBHelper manageHelper = null;
    private LocationControl locationControlTask = null;
    /**
     * Set to true by locationResult when a fix arrives; LocationControl's background loop polls it
     * to end its wait early.
     */
    private boolean hasLocation = false;

    /**
     * 0.1 km, i.e. 100 m. inOutCheck treats a library as nearby only when the computed distance is
     * strictly below this value.
     */
    private static final double DISTANCE_IN_OUT_MODE= 0.1; //단위: km
    /**
     * Created only when in/out mode is on; LocationControl.onPostExecute stops its updates after
     * the wait.
     */
    private LocationHelper locHelper = null;

    /**
     * A copy of the fix handed to locationResult. If it is still null after the wait, the location
     * check is skipped and the main screen opens.
     */
    protected Location currentLocation = null;

    /**
     * The four scheme values come from the query of the intent's data URI. The add-library path
     * runs only when lib_code, user_id and user_name are all non-blank; user_pw is only forwarded.
     */
    private String schemeUserId = null;
    private String schemeUserPw = null;
    private String schemeLibCode = null;
    private String schemeUserName = null;

    /**
     * Shared by every task: each onPreExecute replaces it with a new spinner, and the matching
     * onPostExecute dismisses whatever is current. The tasks are started one after another, so the
     * current dialog belongs to the task that is finishing.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia);


        // Both helpers get the application context, so they do not reference this activity.
        defaultHelper = new LibDefaultDBHelper(getApplicationContext());
        manageHelper = new LibManageListDBHelper(getApplicationContext());

        // Removes a notification this app showed under id 101, if one is still present.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);


        // The chain starts only when both permissions are granted; on denial
        // LibropiaUtil.showMsgWindowFinish shows the refusal message and no startup task is run.
        TedPermission.with(this)
                .setRationaleMessage(R.string.msg_permission_info)
                .setPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.GET_ACCOUNTS)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The version check is the first step, and appInit runs only after its
                        // outcome is settled.
                        new VersionCheckAsyncTask().execute();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LibropiaUtil.showMsgWindowFinish(LibropiaActivity.this
                                , "알림", getString(R.string.deny_message_essential_permission), "확인");
                    }
                }).check();

    }

    /**
     * Takes the scheme values from the launching URI, then picks a login route. For example, a
     * stored id "abc" with password "pw" starts UserLoginAsyncTask with {"abc","pw"}; a blank
     * stored password opens the login screen, and onActivityResult continues from there.
     */
    private void appInit(){
        Uri uri = getIntent().getData();
        if(uri != null){
            schemeUserId = uri.getQueryParameter("user_id");
            schemeUserPw = uri.getQueryParameter("user_pw");
            schemeLibCode = uri.getQueryParameter("lib_code");
            schemeUserName = uri.getQueryParameter("user_name");
        }

        // Defaulting to "" keeps later checks from seeing null; a blank name still turns off the
        // add-library path, because those checks test the trimmed length.
        if(schemeUserName == null){
            schemeUserName = "";
        }

        String loginId = LibropiaUtil.getUserId(getApplicationContext(), true, false);
        String userPw = LibropiaUtil.getUserPw(getApplicationContext());
        // Both the stored id and the password must be non-blank for auto-login; whitespace-only
        // values count as missing.
        if(loginId == null || loginId.trim().length() == 0 || userPw == null || userPw.trim().length() == 0){
            Intent intent = new Intent(this, LibropiaMemberLoginActivity.class);
            this.startActivityForResult(intent, GlobalVariable.LIBROPIA_LOGIN_ACTIVITY);
        }else{
            new UserLoginAsyncTask().execute(new String[]{loginId, userPw});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login screen continues exactly as a successful UserLoginAsyncTask does (add
        // the scheme library or sync). A cancelled or failed login closes the activity.
        if (requestCode == GlobalVariable.LIBROPIA_LOGIN_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                if(schemeLibCode != null && schemeLibCode.trim().length() != 0 &&
                        schemeUserId != null && schemeUserId.trim().length() != 0 &&
                        schemeUserName != null && schemeUserName.trim().length() != 0) {
                    new SchemeAddLib().execute();
                }else{
                    new UserDataAsyncTask().execute();
                }
            }else{
                finish();
            }

        } else if (requestCode == GlobalVariable.LIBROPIA_NOTICE_ACTIVITY) {
            // Result of the notice screen. A runApp of "n" (any case) closes the app; otherwise
            // the id and checked extras decide whether this notice is recorded as dismissed. If
            // the result has no data or no runApp key, no further step is started here.
            if (resultCode == RESULT_OK) {
                if(data != null){
                    Bundle bundle = data.getExtras();
                    if(bundle.containsKey("runApp")){
                        String runApp = bundle.getString("runApp");
                        if(runApp != null && runApp.equalsIgnoreCase("n")){
                            finish();
                        }else{
                            String id = null;
                            if(bundle != null && bundle.containsKey("id")){
                                id = bundle.getString("id");
                            }
                            boolean checked = false;
                            if(bundle != null && bundle.containsKey("checked")){
                                checked = bundle.getBoolean("checked");
                            }

                            // checked=true becomes "Y", which makes checkInOutMode store
                            // "<id>||Y"; "N" stores nothing, so the notice can appear again.
                            if(id != null){
                                String saveType;
                                if(checked){
                                    saveType = "Y";
                                }else{
                                    saveType = "N";
                                }
                                checkInOutMode(saveType, id);
                            }else{
                                checkInOutMode(null, null);
                            }
                        }
                    }
                }

            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 푸시 서비스 사용 여부 확인
     */
    private void checkPushUse(){
        String isPushUse = LibropiaUtil.getSharedData(getApplicationContext()
                , getResources().getString(R.string.show_libropia_push_use));
        if(isPushUse != null && isPushUse.trim().length() != 0){
            registFcm(isPushUse);
        }else{
            if(Build.VERSION.SDK_INT >= 8){
                showPushUseMsg();
            }else{
                checkNotice();
            }
        }
    }

    /**
     * 리브로피아 공지사항 여부를 확인하자
     */
    private void checkNotice(){
        new LibropiaNoticeAsyncTask().execute();
    }


    /**
     * 사용자 위치 체크를 해야되는지 여부를 확인하자
     * @param storeYN
     */
    private void checkInOutMode(String storeYN, String id){
        // Records the notice as dismissed in the form "<trimmed id>||Y", e.g. id " 12" becomes
        // "12||Y"; LibropiaNoticeAsyncTask later splits this on "||" to suppress the same notice.
        if(storeYN != null && storeYN.equals("Y") && id!= null && id.length() != 0){
            LibropiaUtil.setSharedData(getApplicationContext()
                    , getResources().getString(R.string.libropia_notice_flag), (id.trim() + "||Y") );
        }

        // In/out mode is on only when the stored value equals "Y" in any case; any other value,
        // including null, goes straight to the main screen.
        String inOutYN = LibropiaUtil.getSharedData(getApplicationContext()
                , getResources().getString(R.string.in_out_file_name));
        if(inOutYN != null && inOutYN.equalsIgnoreCase("Y")){
            locHelper = new LocationHelper(this);
            // The listener is registered before the waiting task starts, so a fix arriving during
            // the wait sets hasLocation and ends the loop early.
            locHelper.getLocation(locationResult);
            locationControlTask = new LocationControl();
            locationControlTask.execute(this);
        }else{
            goToLibMains(false);
        }
    }


    /**
     * URL-encodes a query value as UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c". A null
     * input returns null, and StringBuffer.append then writes the text "null". UTF-8 is always
     * supported in Java, so the raw-value fallback is not reached in practice.
     */
    private static String encodeQueryValue(String value){
        if(value == null){
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The scheme path opens MyLibMainActivity on menu 3. Otherwise LibMainActivity opens on menu
     * 0, with pageNum 0 added only when arriving from the nearby-library alert. Every route marks
     * the target as the main window and finishes this activity, so Back does not return here.
     */
    private void goToLibMains(boolean isInOut){
        Intent intent = null;
        if(schemeLibCode != null && schemeLibCode.trim().length() != 0 &&
                schemeUserId != null && schemeUserId.trim().length() != 0 &&
                schemeUserName != null && schemeUserName.trim().length() != 0){

            intent = new Intent().setClass(getApplication(), MyLibMainActivity.class);
            intent.putExtra("menuNum", 3);
        }else {
            intent = new Intent(this, LibMainActivity.class);
            intent.putExtra("menuNum", 0);
            if (isInOut) {
                intent.putExtra("pageNum", 0);
            }
        }
        intent.putExtra("isMainWindow", true);
        startActivity(intent);
        finish();
    }

    /**
     * 사용자 동기화 정보를 요청하는 메소드
     * @return
     */
    private LibropiaDataVO syncUserInfo(){

        // The request is built by appending parameters to the base web URL. encryptFromId=Y goes
        // with the encrypted id from getUserId(..., true, true). This method runs on
        // UserDataAsyncTask's background thread.
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.url_libropia_web));
        sb.append("serviceName=MB_01_01_01_SERVICE");
        sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
        sb.append("&encryptFromId=Y");
        sb.append("&deviceType=" + getResources().getString(R.string.device_type));
        return LibropiaData.getUserSyncData(sb.toString());
    }

    /**
     * 로컬 도서관 데이터 현행화를 위한 데이터 버전을 확인하는 메소드
     * @return
     */
    private LibropiaDataVO getSqliteVersion(){

        // The reply's content is read by SqliteVersionAsyncTask as a String[]: element 0 is a path
        // relative to url_libropia, and element 1 is the database version number.
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.url_libropia_web));
        sb.append("serviceName=MB_22_01_01_SERVICE");
        sb.append("&deviceType=" + getResources().getString(R.string.device_type));
        return LibropiaData.getSqliteVersion(sb.toString());
    }

    //현재 사용자의 위칫값을 불러오기 위한 리스너 클래스
    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            currentLocation = new Location(location);
            hasLocation = true;
        }
    };

    /**
     * Waits on a background thread for a location fix, then checks nearby libraries on the UI
     * thread.
     */
    private class LocationControl extends AsyncTask<Context, Void, Void>{

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Context... params) {
            //위치 정보를 수집할 수 있는 시간 부여...
            Long t = Calendar.getInstance().getTimeInMillis();
            // Polls every 500 ms for at most 4000 ms (1000*4), which is about eight sleeps, and
            // leaves as soon as hasLocation is true.
            while(!hasLocation && Calendar.getInstance().getTimeInMillis()-t < 1000*4){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps going until the time limit or a
                    // fix.
                    LibropiaLog.show(e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //위치 정보 정보 확인...
            locHelper.stopLocationUpdates();

            // With a fix, the user's libraries are checked for one within 0.1 km; without one, the
            // main screen opens directly.
            if(currentLocation != null){
                inOutCheck(currentLocation.getLatitude(), currentLocation.getLongitude());
            }else{
                goToLibMains(false);
            }
        }
    }

    /**
     * Fetches the current server notice and decides whether to show it or move on to the location
     * step.
     */
    private class LibropiaNoticeAsyncTask extends AsyncTask<String, Integer, LibropiaNoticeVO>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LibropiaNoticeVO doInBackground(String... strData) {
            LibropiaNoticeHandler noticeHandler = new LibropiaNoticeHandler();
            // The notice URL is the base url_libropia followed by the url_libropia_notice path.
            String url = getResources().getString(R.string.url_libropia) + getResources().getString(R.string.url_libropia_notice);
            return noticeHandler.getLibropiaNotice(url);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaNoticeVO libropiaVO) {
            // A null notice, or an enable value other than "Y" or "A", skips straight to the
            // location step. When dontShowAgain is not "Y", the notice is shown every time. When
            // it is "Y", the stored "id||flag" decides: with stored "12||Y", server id 12 is
            // skipped and server id 13 is shown; stored "12||N" is shown again.
            if(libropiaVO != null){
                if(libropiaVO.getEnable().equals("Y") || libropiaVO.getEnable().equals("A")){
                    if(libropiaVO.getDontShowAgain().equals("Y")){
                        //해당 공지 사항을 본 상태라면 여기서 끝
                        String noticeFlag = LibropiaUtil.getSharedData(getApplicationContext()
                                , getResources().getString(R.string.libropia_notice_flag));
                        // No stored flag means this device never dismissed a notice, so the notice
                        // is shown.
                        if(noticeFlag == null || noticeFlag.trim().length() == 0){
                            //해당 데이터가 없다면 새로 띄워주자
                            showMsg(libropiaVO);
                        }else{
                            String serverNoticeID = libropiaVO.getId();
                            if(serverNoticeID == null || serverNoticeID.trim().length() == 0){
                                //이런 경우는 없어야 하지만...
                                checkInOutMode(null, null);
                            }else{
                                // The text before "||" is the stored notice id, and the text after
                                // it is the Y/N flag.
                                if(noticeFlag.contains("||")){
                                    int separatorIndex = noticeFlag.indexOf("||");
                                    String applicationNoticeID = noticeFlag.substring(0, separatorIndex);
                                    String applicationFlag = noticeFlag.substring(separatorIndex+2);
                                    if(applicationNoticeID == null || applicationNoticeID.trim().length() == 0){
                                        showMsg(libropiaVO);
                                    }else{
                                        //둘다 Int로 변환
                                        int appId = Integer.parseInt(applicationNoticeID);
                                        int serverId = Integer.parseInt(serverNoticeID);
                                        if(appId < serverId){
                                            showMsg(libropiaVO);
                                        }else {
                                            // Same or newer stored id: the notice is skipped only
                                            // if the flag is exactly "Y".
                                            if(applicationFlag == null || applicationFlag.trim().length() == 0 || !applicationFlag.equals("Y")){
                                                showMsg(libropiaVO);
                                            }else{
                                                checkInOutMode(null, null);
                                            }
                                        }
                                    }
                                }else{
                                    //이런 경우는 없어야 하지만...
                                    showMsg(libropiaVO);
                                }
                            }
                        }
                    }else{
                        showMsg(libropiaVO);
                    }
                }else{
                    checkInOutMode(null, null);
                }
            }else{
                checkInOutMode(null, null);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Replaces the local managed-library list with the server's copy, then moves on to the
     * database version check.
     */
    private class UserDataAsyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared dialog; a BadTokenException or IllegalArgumentException while
            // showing it is logged and the task continues without a visible spinner.
            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 정보 동기화 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected Boolean doInBackground(String... strData) {
            // The returned flag is never changed from false, and onPostExecute does not read it.
            Boolean result = false;

            LibropiaDataVO libropiaData = syncUserInfo(); // 데이터 동기화를 시킨다.

            if(libropiaData != null){
                if(libropiaData.getResultCode() != null
                        && libropiaData.getResultCode().equalsIgnoreCase("Y")){
                    if(libropiaData.getContent() != null){
                        // The local list is cleared before the server list is written, so it ends
                        // up holding exactly what the server sent. This happens only when the
                        // result code is "Y" and there is content; any failed sync keeps the old
                        // list.
                        manageHelper.removeAllData();
                        ArrayList<UserSyncDataVO> returnList = (ArrayList<UserSyncDataVO>)libropiaData.getContent();
                        manageHelper.setSyncData(LibropiaActivity.this, returnList);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }

            // The version check runs whether or not the sync changed anything.
            new SqliteVersionAsyncTask().execute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reads the server's database version, creates the default database on first run, sends a
     * request for the last-used library, and then compares versions to decide whether to download
     * an update.
     */
    private class SqliteVersionAsyncTask extends AsyncTask<String, Integer, String[]>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("데이터 베이스 버전 확인 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected String[] doInBackground(String... strData) {
            LibropiaDataVO libropiaData = getSqliteVersion();
            // Element 0 is the download path and element 1 is the version; onPostExecute checks
            // both before using them.
            String[] dataResult = (String[])libropiaData.getContent();

            String storedVersion = LibropiaUtil.getSharedData(getApplicationContext()
                    , getResources().getString(R.string.version_default_db));
            // An empty stored version means the default database was never set up, so it is
            // created here before any comparison.
            if(storedVersion.trim().length() ==0){
                defaultHelper.initCreateDataBase();
            }

            String userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext()
                    , getResources().getString(R.string.last_user_use_lib_code));

            if(userLastLibcode == null || userLastLibcode.trim().length() == 0 ){
                // With no last-used library stored, the fixed code "000000" is sent instead.
                userLastLibcode = "000000";
            }

            String userId = LibropiaUtil.getUserId(getApplicationContext(), true, true);
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("&serviceName=MB_12_01_01_SERVICE");
            sb.append("&userId=" + userId);
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + userLastLibcode); //우선 회원이용 도서관의 정보만 업데이트 한다.
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            // The reply of this MB_12_01_01 request is not used.
            LibropiaData.getSimpleJsonResult(sb.toString());

            return dataResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String[] dataResult) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }

            // Both elements must be non-blank. Example: stored version "5" and server "7" start
            // SqliteUpdateAsyncTask with {path, "7"}; stored "7" continues to checkPushUse. An
            // empty stored version skips the update.
            if(dataResult != null && dataResult[0] != null && dataResult[0].trim().length() !=0
                    && dataResult[1] != null && dataResult[1].trim().length() != 0){
                //두개의 값이 온다면...
                int serverVersion = Integer.parseInt(dataResult[1]);
                String storedVersion = LibropiaUtil.getSharedData(getApplicationContext()
                        , getResources().getString(R.string.version_default_db));

                if(storedVersion.trim().length() != 0){
                    int version = Integer.parseInt(storedVersion);
                    if(serverVersion > version){
                        //데이터 베이스가 구버전이라면?
                        new SqliteUpdateAsyncTask().execute(new String[]{dataResult[0], dataResult[1]});
                    }else{
                        checkPushUse();
                    }
                }else{
                    checkPushUse();
                }
            }else{
                checkPushUse();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Downloads the default database file and installs it. The new version is stored only when
     * installation reports success, so a failed download or install leaves the old number in place
     * and the update is tried again on the next launch.
     */
    private class SqliteUpdateAsyncTask extends AsyncTask<String, Integer, Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("데이터 베이스 업데이트 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected Boolean doInBackground(String... strData) {
            Boolean result = false;
            String dbUrl = strData[0];
            String serverVersion = strData[1];

            //서버에서 바이트 코드로 보내는 구문
            LibropiaJsonNetwork network = new LibropiaJsonNetwork();
            // The download URL is the base url_libropia followed by the relative path from the
            // version reply.
            byte[] newSqlFile = network.getSqlFile(getResources().getString(R.string.url_libropia) + dbUrl);

            // A null or empty download changes nothing: the database and the stored version both
            // stay as they were.
            if(newSqlFile == null || newSqlFile.length == 0){
                //이런 경우는 네트워크 에러가 난 경우가 될 것이다.
            }else{
                //도서관 관리 Table은 업데이트 하지 않는다.
                if(defaultHelper.updateDataBase(newSqlFile))
                    LibropiaUtil.setSharedData(getApplicationContext()
                            , getResources().getString(R.string.version_default_db), serverVersion);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }

            // The push step follows whether or not the update succeeded.
            checkPushUse();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 도서 구매자를 위한 도서관 자동 추가
     */
    private class SchemeAddLib extends AsyncTask<String, Integer, LibropiaDataVO>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("도서관 추가 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }

        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_14_01_02_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            // These four values come from the launching URI, so they are URL-encoded before going
            // into the query string.
            sb.append("&libCode=" + encodeQueryValue(schemeLibCode));
            sb.append("&ebookId=" + encodeQueryValue(schemeUserId));
            sb.append("&ebookPw=" + encodeQueryValue(schemeUserPw));
            sb.append("&userName=" + encodeQueryValue(schemeUserName));
            sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            return LibData.getLoginResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }

            // Only a result code of "Y" (any case) counts as success.
            if(libropiaData != null && libropiaData.getResultCode() != null
                    && libropiaData.getResultCode().equalsIgnoreCase("Y")){
                //Y 로그인 성공, 현행화 실시
                new UserDataAsyncTask().execute();
            }else {
                String errorMsg = null;
                if (libropiaData != null && libropiaData.getResultMsg() != null
                        && libropiaData.getResultMsg().trim().length() != 0) {
                    errorMsg = libropiaData.getResultMsg();
                }else{
                    // Fallback message used when the server gives no result message.
                    errorMsg = "오류입니다. 도서관 추가 및 인증 후 개인컨텐츠 탭에 들어가시면 대출한 도서를 확인 할 수 있습니다.";
                }

                showLoginNetworkError(LibropiaActivity.this, "알림",
                        errorMsg, "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Logs in with {id, password}. Anything other than exactly two non-null, non-blank strings
     * sends no request and returns null, which onPostExecute treats as a network failure.
     */
    private class UserLoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Kept on the task so onPostExecute can store the same credentials after the server
         * accepts them.
         */
        private String userId = null;
        private String userPw = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {

            LibropiaDataVO libropiaData = null;

            if(strData.length == 2){
                if(strData[0] != null && strData[1] != null){
                    userId = strData[0];
                    userPw = strData[1];

                    String tempId;
                    try {
                        // The id is encrypted with PasswordCrypt and then encoded by
                        // getEncodedStr. Any crypto or IO exception falls back to the plain id,
                        // and encryptFromId=Y is still sent.
                        PasswordCrypt crypt = new PasswordCrypt(LibropiaActivity.this);
                        crypt.init();
                        tempId = LibropiaUtil.getEncodedStr(crypt.encodePw(userId));
                    }catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                            InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException e) {
                        tempId = userId;
                    }
                    if(userId != null && userId.trim().length() != 0 && userPw != null && userPw.trim().length() != 0){
                        StringBuffer sb = new StringBuffer();
                        sb.append(getResources().getString(R.string.url_libropia_web));
                        sb.append("&serviceName=MB_04_01_13_SERVICE");
                        sb.append("&userId=" + tempId);
                        sb.append("&encryptFromId=Y");
                        sb.append("&userPassword=" + userPw);
                        sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));
                        sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                        libropiaData = LibropiaData.getLibropiaLoginResult(sb.toString());
                    }
                }
            }

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }


            // Handles five outcomes. A null reply or network failure, and a result code of "F",
            // show the network dialog, whose button continues with the sync. "Y" stores the
            // credentials and profile and continues. Any other code with a message clears the
            // stored login and reopens the login screen. Any other code without a message shows
            // the network dialog.
            if(libropiaData == null || !libropiaData.isNetworkSuccess()){
                showLoginNetworkError(LibropiaActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication) + " 일부 서비스 이용에 제약이 있을 수 있습니다."
                        , "확인");
            }else{
                if(libropiaData != null){
                    if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equalsIgnoreCase("Y")){
                        //Y 로그인 성공!
                        LibropiaUtil.setUserId(getApplicationContext(), userId);
                        LibropiaUtil.setUserPw(getApplicationContext(), userPw);
                        if(libropiaData.getContent() != null){
                            // The content holds the push-use value that checkPushUse reads later.
                            // option holds the nickname and option1 the sex; each is stored only
                            // when present.
                            LibropiaUtil.setSharedData(getApplicationContext()
                                    , getResources().getString(R.string.show_libropia_push_use), (String)libropiaData.getContent());
                        }
                        if(libropiaData.getOption() != null) {
                            LibropiaUtil.setSharedData(getApplicationContext()
                                    , getResources().getString(R.string.libropia_user_nickname), (String) libropiaData.getOption());
                        }
                        if(libropiaData.getOption1() != null) {
                            LibropiaUtil.setSharedData(getApplicationContext()
                                    , getResources().getString(R.string.libropia_user_sex), (String) libropiaData.getOption1());
                        }
                        // Uses the same all-three-non-blank rule as onActivityResult and
                        // goToLibMains.
                        if(schemeLibCode != null && schemeLibCode.trim().length() != 0 &&
                                schemeUserId != null && schemeUserId.trim().length() != 0 &&
                                schemeUserName != null && schemeUserName.trim().length() != 0){
                            new SchemeAddLib().execute();
                        }else {
                            new UserDataAsyncTask().execute();
                        }
                    }else if(libropiaData != null && libropiaData.getResultCode() != null && libropiaData.getResultCode().equalsIgnoreCase("F")){
                        //강제로 다시 열람을 차단한다.
                        showLoginNetworkError(LibropiaActivity.this, "오류"
                                , getResources().getString(R.string.msg_can_not_communication) + " 일부 서비스 이용에 제약이 있을 수 있습니다.", "확인");
                    }else{
                        //N 로그인 실패
                        String msg;
                        if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0){
                            msg = "네트워크 연결이 불안정하여 일부 서비스 이용에 제약이 있을 수 있습니다.";

                            showLoginNetworkError(LibropiaActivity.this, "오류"
                                    , msg, "확인");
                        }else{
                            msg = libropiaData.getResultMsg();

                            // Clearing the id and password sends the next appInit to the login
                            // screen; nickname and sex are cleared with them.
                            LibropiaUtil.setUserId(getApplicationContext(), "");
                            LibropiaUtil.setUserPw(getApplicationContext(), "");

                            LibropiaUtil.setSharedData(getApplicationContext()
                                    , getResources().getString(R.string.libropia_user_nickname), "");
                            LibropiaUtil.setSharedData(getApplicationContext()
                                    , getResources().getString(R.string.libropia_user_sex), "");

                            // The dialog's button opens the login screen, and its result comes
                            // back through onActivityResult.
                            showNotLogin(LibropiaActivity.this, "오류", msg, "확인");
                        }

                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * FCM 시리얼 키값을 서버에 등록 요청
     */
    protected class GCMRegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //팝업을 보여주자.
            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("설정 저장 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }



        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;
            if(strData.length == 1){
                String serial = strData[0];

                if(serial != null && serial.trim().length() != 0){
                    String isPushUseYn = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use));
                    // registFcm stores the preference before starting this task; the "N" default
                    // covers an unset value and is also saved.
                    if(isPushUseYn == null || isPushUseYn.trim().length() == 0){
                        isPushUseYn = "N";

                        LibropiaUtil.setSharedData(getApplicationContext()
                                , getResources().getString(R.string.show_libropia_push_use), isPushUseYn);
                    }

                    StringBuffer sb = new StringBuffer();
                    sb.append(getResources().getString(R.string.url_libropia_web));
                    sb.append("serviceName=MB_04_01_03_SERVICE");
                    sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true)); //회원 아이디
                    sb.append("&encryptFromId=Y"); //유저 아이디 값이 암호화되어 있으므로 1차원적으로 풀어낼 수 있게 만들어 주기 위한 플래그 값
                    sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext())); //모바일 디바이스 번호
                    sb.append("&pushSerialNo=" + serial); //FCM으로 수령한 시리얼 번호
                    sb.append("&isPushUseYn=" + isPushUseYn); //사용자가 푸시 알람을 받겠다고 체크를 한 경우 Y, 아닌 경우 N
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                    // A second request (MB_25_03_01) sends the token with the last-used library
                    // code and the library user number for that code; its reply is not used.
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(getResources().getString(R.string.url_libropia_web));
                    sb2.append("serviceName=MB_25_03_01_SERVICE");
                    sb2.append("&libCode=" + LibropiaUtil.getSharedData(LibropiaActivity.this.getApplicationContext(),getString(R.string.last_user_use_lib_code)));
                    sb2.append("&deviceNumber="+ LibropiaUtil.getOriginDeviceId(LibropiaActivity.this.getApplicationContext()));
                    sb2.append("&pushTokenId="+ serial);
                    sb2.append("&userId="+ LibropiaUtil.getUserId(LibropiaActivity.this.getApplicationContext(), true, true));
                    sb2.append("&userNo="+ LibropiaUtil.getUserLibNumber(LibropiaActivity.this.getApplicationContext(), LibropiaUtil.getSharedData(LibropiaActivity.this.getApplicationContext(),getString(R.string.last_user_use_lib_code))));
                    sb2.append("&deviceType="+ getResources().getString(R.string.device_type));

                    // Only the first request's reply is returned, and onPostExecute ignores it.
                    libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
                    LibropiaData.getSimpleJsonResult(sb2.toString());
                }
            }

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }
            // The notice check runs whether or not registration succeeded.
            checkNotice();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on while this activity is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 푸시 서비스 사용 여부 팝업
     */
    private void showPushUseMsg(){
        try{
            String msg = "리브로피아 푸시 서비스를 사용하시겠습니까?\n\n반납예정일/연체자료/예약자료도착 알림 등을 받을 수 있습니다.\n푸시서비스는 환경 설정 탭에서도 설정 하실 수 있습니다.";
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibropiaActivity.this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("사용", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    registFcm("Y");
                }
            });

            alertDialog.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    registFcm("N");
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create();
            alertDialog.show();
        }catch (WindowManager.BadTokenException bte){
            LibropiaLog.show(bte.getMessage());
        }
    }

    /**
     * FCM 서버에 전송한다.
     * @param isPushUse
     */
    private void registFcm(String isPushUse){
        LibropiaUtil.setSharedData(getApplicationContext()
                , getResources().getString(R.string.show_libropia_push_use), isPushUse);

        String regId = LibropiaUtil.getSharedData(this, "pushToken");
        if (regId != null && !regId.trim().equals("")) {
            new GCMRegistAsyncTask().execute(regId);
        } else {
            checkNotice();
        }
    }

    /**
     * logOut 후 재 로그인을 하여 이용해야 한다는 메시지를 보여준다.
     * @param activity
     * @param title
     * @param msg
     * @param btnMsg
     */
    private void showNotLogin(final Activity activity, String title, String msg, String btnMsg){
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(activity, LibropiaMemberLoginActivity.class);
                    activity.startActivityForResult(intent, GlobalVariable.LIBROPIA_LOGIN_ACTIVITY);
                }
            });

            alertDialog.create();
            alertDialog.show();
        }catch (WindowManager.BadTokenException bte){
            LibropiaLog.show(bte.getMessage());
        }
    }

    /**
     * LogOutError이 난 경우임을 알리기 위한 메소드
     * @param activity
     * @param title
     * @param msg
     * @param btnMsg
     */
    private void showLoginNetworkError(Activity activity, String title, String msg, String btnMsg){
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);

            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new UserDataAsyncTask().execute();
                }
            });

            alertDialog.create();
            alertDialog.show();
        }catch (WindowManager.BadTokenException bte){
            LibropiaLog.show(bte.getMessage());
        }
    }


    /**
     * 버전 문자열을 배열로 변환한다. [Index(0), Index(1), Index(2)]
     * @param version
     * @return
     */
    private int[] getVersionArray(String version){
        int[] versionArr = new int[3];
        int firstPoint = version.indexOf(".");
        int secondPoint = version.indexOf(".", firstPoint+1);
        String majorPart = version.substring(0, firstPoint);
        String minorPart = version.substring(firstPoint+1, secondPoint);
        String patchPart = version.substring(secondPoint+1);

        if(majorPart != null && majorPart.trim().length() != 0){
            versionArr[0] = Integer.parseInt(majorPart);
        }else{
            versionArr[0] = 0;
        }

        if(minorPart != null && minorPart.trim().length() != 0){
            versionArr[1] = Integer.parseInt(minorPart);
        }else{
            versionArr[1] = 0;
        }

        if(patchPart != null && patchPart.trim().length() != 0){
            versionArr[2] = Integer.parseInt(patchPart);
        }else{
            versionArr[2] = 0;
        }

        return versionArr;
    }

    /**
     * 공지사항 창을 보여주자...
     * @param libropiaVO
     */

    private void showMsg(LibropiaNoticeVO libropiaVO){
        // Notices of type UPDATE are not displayed directly: they only trigger the market dialog
        // when this app's version is older. Any other type opens LibropiaNoticeActivity with the
        // id, the show flag, the content as url, and runApp, and its result comes back in
        // onActivityResult.
        if(libropiaVO.getType().equalsIgnoreCase("UPDATE")){
            String applVersion = null;
            try {
                // If the package info cannot be read, applVersion stays null and the notice is
                // skipped.
                PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
                applVersion = i.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LibropiaLog.show(e.getMessage());
            }

            if(applVersion != null){
                if(libropiaVO.getAndroidVersion() != null){
                    int[] appVersionArr = getVersionArray(applVersion);
                    int[] serverVersionArr = getVersionArray(libropiaVO.getAndroidVersion());

                    boolean needUpdate = false;
                    // Compares the parts in order, and the first one that differs decides. App
                    // 1.4.9 against server 1.5.0 differs at index 1 with 4<5, so an update is
                    // needed. App 2.0.0 against 1.9.9 differs at index 0 and is not lower, so the
                    // loop stops with no update.
                    for(int i=0 ; i<3 ; i++){
                        if(appVersionArr[i] < serverVersionArr[i]){
                            needUpdate = true;
                            break; //업데이트가 필요
                        }else{
                            if(appVersionArr[i] != serverVersionArr[i]){
                                break; //업데이트가 필요 없음
                            }
                        }
                    }

                    if(needUpdate){
                        showMarketDialog(libropiaVO);
                    }else {
                        checkInOutMode(null, null);
                    }
                }else{
                    checkInOutMode(null, null);
                }
            }else{
                checkInOutMode(null, null);
            }

        }else{
            // The notice's content field is passed under the "url" key.
            Bundle bundle = new Bundle();
            bundle.putString("id", libropiaVO.getId());
            bundle.putString("show", libropiaVO.getDontShowAgain());
            bundle.putString("url", libropiaVO.getContent());
            bundle.putString("runApp", libropiaVO.getRunApp());
            Intent intent = new Intent(this, LibropiaNoticeActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, GlobalVariable.LIBROPIA_NOTICE_ACTIVITY);
        }
    }



    /**
     * 진동모드 체크 여부, 사용자의 위치를 체크해서 매칭되는 도서관이 있는지를 파악하여 팝업 노출
     * @param nowLatitude
     * @param nowLongitude
     */
    private void inOutCheck(double nowLatitude, double nowLongitude){
        boolean result = false;
        ArrayList<LibInfoVO> userLibList = manageHelper.getLibList();

        double libLatitude=0;
        double libLongitude=0;

        if(userLibList != null){
            for(int i=0 ; i<userLibList.size() ; i++){
                LibInfoVO libInfo = userLibList.get(i);

                if(libInfo != null && libInfo.getLibCode() != null){
                    String strLatitude = libInfo.getLatitude();
                    String strLongitude = libInfo.getLongitude();

                    //위도
                    if(strLatitude != null && strLongitude != null){
                        try{
                            libLatitude = Double.parseDouble(strLatitude);
                            libLongitude = Double.parseDouble(strLongitude);
                        }catch (NumberFormatException nfe){
                            // Setting the latitude to 0 on a parse failure makes the zero check
                            // below skip this library.
                            libLatitude = 0;
                        }
                    }

                    // A coordinate of 0 counts as absent, so both the library's and the user's
                    // coordinates must be non-zero.
                    if(libLatitude != 0 && libLongitude != 0 && (nowLatitude != 0 && nowLongitude != 0)){
                        LocationCalculator calculator = new LocationCalculator();
                        // "K" asks for the distance in kilometres, to match DISTANCE_IN_OUT_MODE;
                        // e.g. 0.08 shows the alert and 0.1 does not.
                        double resultVal = calculator.getDistance(nowLatitude, nowLongitude, libLatitude, libLongitude, "K");

                        if(resultVal < DISTANCE_IN_OUT_MODE){
                            showAlert(libInfo.getLibCode(), libInfo.getLibName(), libInfo.getYnCertify());
                            result = true;
                            break;
                        }
                    }
                }
            }
            if(!result){
                goToLibMains(false);
            }
        }
    }


    /**
     * 업그레이드 가능한 버전이 있는 경우 팝업을 띄워서 마켓으로 가는 인텐트를 보내는 메소드
     */
    private void showMarketDialog(final LibropiaNoticeVO libropiaVO){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibropiaActivity.this);
        alertDialog.setTitle(libropiaVO.getTitle());
        alertDialog.setMessage(libropiaVO.getContent());
        String leftBtnMsg = "마켓";
        String neutralBtnMsg = "확인";
        String rightBtnMsg = "다시보지\n않기";
        alertDialog.setPositiveButton(leftBtnMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if(libropiaVO.getType().equalsIgnoreCase("UPDATE")){
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    marketLaunch.setData(Uri.parse(libropiaVO.getAndroidUrl()));
                    startActivity(marketLaunch);
                    finish();
                }else{
                    if(libropiaVO.getRunApp().equals("N")){
                        finish();
                    }else {
                        checkInOutMode(null, null);
                    }
                }
            }
        });

        alertDialog.setNeutralButton(neutralBtnMsg
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if(libropiaVO.getRunApp().equals("N")){
                            finish();
                        }else {
                            checkInOutMode("N", libropiaVO.getId());
                        }
                    }
                });

        if(libropiaVO.getDontShowAgain().equals("Y")){
            alertDialog.setNegativeButton(rightBtnMsg
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if(libropiaVO.getRunApp().equals("N")){
                                finish();
                            }else {
                                checkInOutMode("Y", libropiaVO.getId());
                            }
                        }
                    });
        }
        // The dialog cannot be cancelled, so one of the buttons always decides the next step.
        alertDialog.setCancelable(false);
        alertDialog.create();
        alertDialog.show();
    }



    /**
     * 지역모드인 경우 근처에 있는 도서관을 체크하여 정보를 보여주는 역할 수행
     * @param libCode
     * @param libName
     */
    private void showAlert(String libCode, String libName, String certifyYN){
        try{
            LibropiaUtil.setSharedData(getApplicationContext()
                    , getResources().getString(R.string.last_user_use_lib_code), libCode);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibropiaActivity.this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(libName + " 근처입니다. \n진동모드로 변경 후 사용하세요.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goToLibMains(true);
                }
            });
            alertDialog.create();
            alertDialog.show();

        }catch (WindowManager.BadTokenException bte){
            LibropiaLog.show(bte.getMessage());
        }catch (IllegalArgumentException iae){
            LibropiaLog.show(iae.getMessage());
        }
    }

    /**
     * Fetches the latest released version from the market details page. Any exception returns
     * null, and a null means no update prompt. appInit runs after the prompt is dismissed, or at
     * once when no prompt is needed.
     */
    private class VersionCheckAsyncTask extends AsyncTask<String, Integer, int[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("업데이트 체크 중입니다.");
            progressDialog.setCancelable(false);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException bte){
                LibropiaLog.show(bte.getMessage());
            }catch (IllegalArgumentException iae){
                LibropiaLog.show(iae.getMessage());
            }
        }

            @Override
        protected int[] doInBackground(String... params) {
            int[] newVersionCode = null;
            try {
                newVersionCode = LibropiaUtil.getNewVersion(getString(R.string.url_market_details));
            }catch (Exception e){
                // 버전 확인 실패 시 업데이트 안내 없이 진행
            }

            return newVersionCode;

        }

        @Override
        protected void onPostExecute(final int[] version) {
            super.onPostExecute(version);
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
                try{
                    progressDialog.dismiss();
                }catch (WindowManager.BadTokenException bte){
                    LibropiaLog.show(bte.getMessage());
                }catch (IllegalArgumentException iae){
                    LibropiaLog.show(iae.getMessage());
                }
            }
            int[] thisVersion;

            try {
                // Parses this app's versionName split on dots, e.g. "3.1.2" gives [3,1,2]. The
                // comparison below reads indexes 0 to 2 of both arrays.
                String[] thisVersionString  =getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("\\.");
                thisVersion = new int[thisVersionString.length];
                for (int i = 0; i < thisVersionString.length;i++){
                    thisVersion[i] = Integer.valueOf(thisVersionString[i]);
                }

            } catch (PackageManager.NameNotFoundException e) {
                thisVersion = new int[]{0, 0, 0};
            }

            // A three-part comparison where the first differing part decides; e.g. this 3.1.2
            // against the market's [3,2,0] matches the second clause and shows the prompt.
            if (
                    version !=null&&(
                    thisVersion[0] < version[0]
                            || ( thisVersion[0] == version[0] && thisVersion[1] < version[1] )
                            || (  thisVersion[0] == version[0] && thisVersion[1] == version[1] && thisVersion[2] < version[2] )
            )){
                AlertDialog.Builder alert = new AlertDialog.Builder(LibropiaActivity.this);
                alert.setTitle("업데이트 알림");
                alert.setMessage("최신버젼의 앱이 존재합니다.\n마켓으로 이동하시겠습니까?");
                alert.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String market = "market://details?id=" + getApplicationContext().getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(market));
                        // Request code 0 is not handled in onActivityResult, so it falls through
                        // to the superclass. The dismiss listener still runs appInit after the
                        // market opens.
                        startActivityForResult(intent, 0);
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = alert.create();
                // Every way of closing the prompt (confirm, cancel, or Back on this cancelable
                // dialog) goes through this listener, so login always follows the prompt.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        appInit();
                    }
                });

                dialog.show();
            } else{
                appInit();
            }
        }
    }
}
