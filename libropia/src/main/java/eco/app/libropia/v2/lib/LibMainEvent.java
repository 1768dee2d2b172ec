/*
 * Routes a tap on a library menu icon to the matching in-app screen, external browser, web view,
 * barcode scanner, NFC loan flow or external app, based on the icon's link type and menu id.
 * doIconService is the main entry point. It gates repeated taps through the shared static flag
 * canBtnClick, checks login for icons that require certification, and then dispatches to
 * goWebBrowser, goApp, goWebApp, goWebHome, openBarcode or showApplinkMsg. Work that needs stored
 * user data or a server round trip runs in AsyncTask subclasses. These fill placeholders such as
 * ##user_no## into a URL or app link and start the target activity from onPostExecute. The flag is
 * cleared on entry and set back to true by mainIconBtnClick, by branches that end without opening
 * anything, and by the onPostExecute of LendUserInfoTask and GetLIbUserInfoTask.
 */
package eco.app.libropia.v2.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.EventActivity;
import eco.app.libropia.v2.LibListAppMarkActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.EBookMainActivity;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivity;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivityDadae;
import eco.app.libropia.v2.lib.list.LibListLoanBestActivity;
import eco.app.libropia.v2.lib.list.LibListLoanHistoryActivity;
import eco.app.libropia.v2.lib.list.LibListLoanReserveActivity;
import eco.app.libropia.v2.lib.list.LibListLoanStateActivity;
import eco.app.libropia.v2.lib.list.LibListNewBookActivity;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchActivity;
import eco.app.libropia.v2.mylib.websearch.WebSearchStateActivity;
import eco.app.libropia.v2.service.BeaconServiceManager;
import eco.app.libropia.v2.social.comment.UserCommentBookListActivity;
import eco.app.libropia.v2.web.LibropiaWebView;
import eco.app.libropia.v2.web.homepage.HomePageWebView;
import eco.app.libropia.v2.web.homepage.SmartLibraryWebView;

import java.net.URISyntaxException;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.nfc.NfcActivity;
import kr.co.obrinex.common.tts.ReaderActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the tap flag is one value shared by every activity that calls into
 * this class.
 */
public class LibMainEvent {

    /**
     * True means a new icon tap may proceed. It is set false as soon as a tap is accepted and
     * stays false until one of the release points sets it back.
     */
    private static boolean canBtnClick = true;
    /**
     * When the icon has an app link type, activity must be a LibMainActivity, because the library
     * name is read through a cast to that class. mPager is used only by the MOBILE_CARD_NEW menu
     * and may be null.
     */
    public static void doIconService(final Activity activity, LibIconsVO libIcon, ViewPager mPager) {
        // Check-and-clear: a second tap arriving before the flag is released does nothing.
        if(canBtnClick) {
            canBtnClick = false;
            if (libIcon != null && libIcon.getLibCode() != null) {
                // Icons whose NeedCertify is "Y" (any case) require the user to be logged in to
                // this library before any dispatch happens.
                if(libIcon != null && libIcon.getNeedCertify() != null && libIcon.getNeedCertify().equalsIgnoreCase("Y")) {
                    if(libIcon.getLibCode() != null) {
                        // canUse returns an array whose first element is a Boolean login result.
                        // Both the first and second elements must be non-null for that result to
                        // be read.
                        Object[] objs = LibropiaUtil.canUse(activity, libIcon.getLibCode(), "login");
                        if(objs != null && objs[0] != null && objs[1] != null) {
                            boolean canUse = (boolean)objs[0];
                            if (!canUse) {
                                // Not logged in: the login prompt is shown and the icon's action
                                // is not run.
                                showLoginWindow(activity, libIcon.getLibCode());
                                return;
                            }
                        } else {
                            // An incomplete canUse result is treated as unreadable icon info, so
                            // the gate is released and a message is shown instead.
                            canBtnClick = true;
                            LibropiaUtil.showMsgWindow(activity, "알림", "아이콘 정보를 얻을 수 없습니다.", "확인");
                            return;
                        }
                    }
                }

                if(libIcon.getAppLinkType() != null) {
                    // The library name read here becomes the screen title or extra for the
                    // branches below.
                    String libName = ((LibMainActivity)activity).getLibName();
                    // WEB_BROWSER is tested by a separate if, outside the else-if chain that
                    // follows. Because the type strings all differ, at most one branch runs.
                    if (libIcon.getAppLinkType().equals("WEB_BROWSER")) {
                        goWebBrowser(activity, libIcon.getPageLinkPath());
                    }
                    if (libIcon.getAppLinkType().equals("APP_VIEW")) {
                        goApp(activity, libIcon.getLibCode(), libIcon.getMenuId(),  libIcon.getPageLinkPath(), libName, libIcon.getMenuDesc(), mPager);
                    }else if(libIcon.getAppLinkType().equals("WEB_APP")) {
                        goWebApp(activity, libIcon.getPageLinkPath(), libIcon.getLibCode(), libName);
                    }else if(libIcon.getAppLinkType().equals("WEB_HOME")) {
                        String menuDesc = libIcon.getMenuDesc();
                        // This seat-info menu depends on beacons. A null default adapter means the
                        // device has no Bluetooth, and a disabled adapter means the user must turn
                        // it on. Both cases release the gate because nothing opens.
                        if(libIcon.getMenuId() != null && libIcon.getMenuId().equalsIgnoreCase("SEAT_INFO_YEONSU")) {
                            if(BluetoothAdapter.getDefaultAdapter() != null) {
                                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    // 블루투스 켜기
                                    LibropiaUtil.showMsgWindow(activity, "알림", "블루투스 기능을 켜 주셔야 해당 메뉴 이용이 가능합니다.", "확인");
                                    canBtnClick = true;
                                } else {
                                    // Scanning starts before the page task runs. WebHomeTask later
                                    // fills ##beaconSignalTime## from
                                    // GlobalVariable.LAST_BEACON_DETECT_TIME.
                                    BeaconServiceManager.getInstance(activity).startScan();
                                    goWebHome(activity, libIcon.getPageLinkPath(), libIcon.getLibCode(), libName, libIcon.getMenuId());
                                }
                            } else {
                                LibropiaUtil.showMsgWindow(activity, "알림", "비콘 블루투스를 지원하지 않는 단말기입니다.", "확인");
                                canBtnClick = true;
                            }
                        } else {
                            goWebHome(activity, libIcon.getPageLinkPath(), libIcon.getLibCode(), libName, libIcon.getMenuId());
                        }
                    }else if(libIcon.getAppLinkType().equals("APP_BARCODE")) {
                        openBarcode(activity, libIcon.getPageLinkPath());
                    }else if(libIcon.getAppLinkType().equals("APP_LINK")) {
                        // App links are not opened directly; the user is first asked to confirm.
                        showApplinkMsg(activity, libIcon.getPageLinkPath(), libIcon.getLibCode(), libIcon.getMenuDesc(), libIcon.getMenuId());
                    }
                }
            }
        }
    }

    private static void goWebBrowser(Activity activity, String urlPath) {
        // The library code comes from the last-used library kept in shared data, not from the
        // icon, so the user number and id filled in belong to that library.
        String libCode = LibropiaUtil.getSharedData(activity, activity.getString(R.string.last_user_use_lib_code));
        // Each placeholder is replaced wherever it occurs. For example "a?no=##user_no##" with
        // library user number 123 becomes "a?no=123". urlPath and all three helper results must be
        // non-null, since String.replace throws NullPointerException on a null argument.
        String url = urlPath.replace("##portal_id##", LibropiaUtil.getUserId(activity, true, false)).replace("##user_no##", LibropiaUtil.getUserLibNumber(activity, libCode)).replace("##user_id##", LibropiaUtil.getLibId(activity, libCode));
        // An implicit ACTION_VIEW intent lets the system choose which installed app handles the
        // URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        intent.setData(u);
        activity.startActivity(intent);
    }

    /**
     * Handles APP_VIEW icons by dispatching on menuId to an in-app screen. A null menuId does
     * nothing. Branches that leave the user on the current screen (camera permission request, NFC
     * checks, pager switch, unknown menu) set the flag back to true themselves.
     */
    private static void goApp(final Activity activity, String libCode, String menuId, String linkPath, String libName, String childTitle, ViewPager mPager) {
        if(menuId != null) {
            if (menuId.equals("LOAN_BEST")) {
                Intent intent = new Intent(activity, LibListLoanBestActivity.class);
                intent.putExtra("libName", libName);
                // The best-loan list and the new-book list both start with request code 17, so the
                // caller's onActivityResult sees the same code for either one.
                activity.startActivityForResult(intent, 17);
            } else if (menuId.equals("EVENT_TEST")) {
                Intent intent = new Intent(activity, EventActivity.class);
                activity.startActivity(intent);
            } else if (menuId.equals("NEW_BOOK")) {
                Intent intent = new Intent(activity, LibListNewBookActivity.class);
                intent.putExtra("libName", libName);
                intent.putExtra("isNewBook", true);
                activity.startActivityForResult(intent, 17);
            } else if (menuId.equals("SMART_CERTIFY")) {
                // Devices without a camera get a message instead of the scanner. With a camera,
                // TedPermission requests CAMERA, and the scanner opens only after the permission
                // is granted. Its result comes back under BARCODE_SMARTPHONE_ACTIVITY.
                boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                if (hasCamera) {
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(activity, CaptureActivity.class);
                            activity.startActivityForResult(intent, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                        }
                    };
                    TedPermission.with(activity)
                            .setPermissions(Manifest.permission.CAMERA)
                            .setPermissionListener(permissionListener).check();
                } else {
                    LibropiaUtil.showMsgWindow(activity, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                }
                // The gate is released right after the permission request is made, because the
                // grant arrives asynchronously and may never come.
                canBtnClick = true;
            } else if (menuId.equals("CERTIFY_UPDATE")) {
                Intent intent = new Intent(activity, LibModifyActivity.class);
                activity.startActivityForResult(intent, GlobalVariable.MODIFY_ACTIVITY);
            } else if (menuId.equals("MY_HISTORY")) {
                Intent intent = new Intent(activity, LibListLoanHistoryActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("MY_RESERVE")) {
                Intent intent = new Intent(activity, LibListLoanReserveActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("MY_LOAN")) {
                Intent intent = new Intent(activity, LibListLoanStateActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("FAMILY_CARD")) {
                Intent intent = new Intent(activity, LibCardFamilyActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("CHILD_CARD")) {
                Intent intent = new Intent(activity, LibCardFamilyActivityDadae.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("EBOOK_INFO")) {
                // A null or blank library code skips the e-book screen entirely. Otherwise the
                // code is saved under ebook_user_selected_lib_code before launch, and the calling
                // activity is finished so the e-book main screen replaces it.
                if (libCode != null && libCode.trim().length() != 0) {
                    LibropiaUtil.setSharedData(activity.getApplicationContext(), activity.getResources().getString(R.string.ebook_user_selected_lib_code), libCode);
                    Intent intent = new Intent().setClass(activity, EBookMainActivity.class);
                    intent.putExtra("isMainWindow", true);
                    intent.putExtra("menuNum", 2);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else if (menuId.equals("NFC_LOAN")) {
                // The gate is released first, because every NFC outcome below either stays on this
                // screen or hands off to an async task that releases it again.
                canBtnClick = true;
                // API levels below 10 are treated as having no NFC support.
                if (Build.VERSION.SDK_INT < 10) {
                    LibropiaUtil.showMsgWindow(activity, "알림", "안드로이드 버전이 NFC를 지원하지 않습니다.", "확인");
                } else {
                    NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
                    NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
                    if (nfcAdapter == null) {
                        LibropiaUtil.showMsgWindow(activity, "알림", "NFC를 지원하지 않는 단말기입니다.", "확인");
                    } else if (!nfcAdapter.isEnabled()) {
                        // Settings.ACTION_NFC_SETTINGS exists from API 16. Older versions open the
                        // general wireless settings instead, and a toast asks the user to enable
                        // NFC.
                        if (Build.VERSION.SDK_INT >= 16) {
                            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        } else {
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                        Toast.makeText(activity, "NFC 기능을 활성화 시켜주십시오.", Toast.LENGTH_LONG).show();
                    } else {
                        // For this menu, linkPath carries the NFC tag type. It reaches NfcActivity
                        // as nfcType only after the server confirms the user.
                        String tagType = linkPath;
                        if (tagType != null && tagType.trim().length() != 0) {
                            GlobalVariable.mode = 9;
                            LendUserInfoTask lendInfoTask = new LendUserInfoTask(activity, tagType, libCode, libName);
                            lendInfoTask.execute();
                        } else {
                            LibropiaUtil.showMsgWindow(activity, "알림", "태그 형식을 알 수 없습니다.", "확인");
                        }
                    }
                }
            } else if (menuId.equals("COMMENT_VIEW")) {
                Intent intent = new Intent(activity, UserCommentBookListActivity.class);
                intent.putExtra("bookType", "0"); // 0 종이책 , 1 전자책
                intent.putExtra("title", childTitle);
                activity.startActivity(intent);
            } else if (menuId.equals("EBOOK_COMMENT_VIEW")) {
                Intent intent = new Intent(activity, UserCommentBookListActivity.class);
                intent.putExtra("bookType", "1"); // 0 종이책 , 1 전자책
                intent.putExtra("title", childTitle);
                activity.startActivity(intent);
            } else if (menuId.equals("WISH_BOOK")) {
                Intent intt = new Intent(activity, WebSearchActivity.class);
                intt.putExtra("title", "희망도서신청");
                activity.startActivity(intt);
            } else if (menuId.equals("MOBILE_CARD_NEW")) {
                canBtnClick = true;
                // Switches the main pager to page 0 with smooth scrolling instead of opening a new
                // screen.
                if(mPager != null) {
                    mPager.setCurrentItem(0, true);
                }
            } else if (menuId.equals("BOOK_LEARNING")) {
                // Uses the same library-code handoff as EBOOK_INFO, but the e-book screen opens
                // with bookLearning set and the calling activity is kept.
                if (libCode != null && libCode.trim().length() != 0) {
                    LibropiaUtil.setSharedData(activity.getApplicationContext(), activity.getResources().getString(R.string.ebook_user_selected_lib_code), libCode);
                    Intent intent = new Intent().setClass(activity, EBookMainActivity.class);
                    intent.putExtra("bookLearning", true);
                    activity.startActivity(intent);
                }
            } else if (menuId.equals("TTS_BOOK_READER")) {
                // Whether the reader opens directly or after a data-charge notice depends on the
                // mobile network state.
                checkNetworkStatus(activity);
            } else if (menuId.equals("MY_WISH_BOOK")) {
                Intent intent = new Intent(activity, WebSearchStateActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            } else if (menuId.equals("APP_MARK")) {
                Intent mIntent = new Intent(activity, LibListAppMarkActivity.class);
                mIntent.putExtra("libName", libName);
                activity.startActivity(mIntent);
            } else {
                // Any menu id not listed above ends here. The message tells the user the menu
                // needs an app update.
                canBtnClick = true;
                LibropiaUtil.showMsgWindow(activity, "알림", "어플 업데이트 후 사용이 가능한 메뉴입니다.", "확인");
            }
        }
    }

    /**
     * Runs WebAppTask so that placeholder filling, which reads the local database, happens off the
     * main thread. The finished URL opens in LibropiaWebView with the library name as its title.
     */
    public static void goWebApp(Activity activity, String url, String libCode, String title) {
        WebAppTask commentListTask = new WebAppTask(activity, libCode, title);
        commentListTask.execute(url);
    }

    /**
     * Works like goWebApp but uses WebHomeTask, which fills more placeholders and chooses the web
     * view class by menuId.
     */
    public static void goWebHome(Activity activity, String url, String libCode, String title, String menuId) {
        WebHomeTask commentListTask = new WebHomeTask(activity, libCode, title, menuId);
        commentListTask.execute(url);
    }

    private static void showLoginWindow(final Activity activity, String libCode) {
        LibropiaUtil.showLoginWindow(activity, libCode, false);
    }

    private static void openOtherApp(final Activity activity, String linkPath, String libCode, String menuId) {
        // linkPath must be a JSON object whose "android" key holds an intent URI, for example
        // {"android":"intent:..."}. A null path does nothing at all.
        if (linkPath != null) {
            JSONObject jObj;
            String appLink = null;
            try {
                jObj = new JSONObject(linkPath);
                if (jObj != null) {
                    if (jObj.has("android")) {
                        appLink = jObj.getString("android");
                    }
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }

            // Malformed JSON or a missing "android" key leaves appLink null. The gate is then
            // released and nothing opens.
            if (appLink == null) {
                canBtnClick = true;
                return;
            }

            Intent intent = null;
            try {
                // This audiobook menu needs the user's library id and password inside the link.
                // Those come from the server, so the launch moves into GetLIbUserInfoTask, which
                // receives the stored library user number.
                if(menuId != null && menuId.equalsIgnoreCase("AUDIO_BOOK_LINK_02")) {
                    String[] userInfo = getUserIdPw(activity, libCode);
                    LibropiaLog.show("menuId" + menuId);
                    GetLIbUserInfoTask infoTask = new GetLIbUserInfoTask(activity, libCode, getUserLibNumber(activity, libCode), appLink);
                    infoTask.execute();
                }else {
                    LibropiaLog.show("appLink" + appLink);
                    LibropiaLog.show("menuId" + menuId);
                    // URI_INTENT_SCHEME parses "intent:" URIs, including the package, component
                    // and extras they carry.
                    intent = Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME);
                    activity.startActivity(intent);
                }
            } catch (URISyntaxException ex) {
                LibropiaLog.show(ex.getMessage());
            } catch (ActivityNotFoundException e) {
                // When no app can handle the intent and the parsed intent names a package, the
                // store page for that package opens instead. When there is no package, nothing
                // further happens.
                if (intent != null && intent.getPackage() != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
                    LibropiaLog.show(intent.getPackage());
                }
            }
        }
    }

    private static void openBarcode(final Activity activity, final String pageLink) {
        // Uses the same camera and permission gate as SMART_CERTIFY, but the scanner receives
        // pageLink and reports back under BARCODE_EBOOK_ACTIVITY.
        boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    intent.putExtra("pageLink", pageLink);
                    activity.startActivityForResult(intent, GlobalVariable.BARCODE_EBOOK_ACTIVITY);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                }
            };
            TedPermission.with(activity)
                    .setPermissions(Manifest.permission.CAMERA)
                    .setPermissionListener(permissionListener).check();
        } else {
            LibropiaUtil.showMsgWindow(activity, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
        }
    }

    /**
     * Reads the certification record for libCode from the local database. It returns "" rather
     * than null when there is no record or no user number, so callers can pass the result straight
     * to String.replace.
     */
    private static String getUserLibNumber(Activity activity, String libCode) {
        String userLibNumber = "";
        LibManageListDBHelper manageHelper = new LibManageListDBHelper(activity);
        UserSyncDataVO userData = manageHelper.getCertifyInfo(activity, libCode);
        if (userData != null && userData.getLibUserNo() != null) {
            userLibNumber = userData.getLibUserNo();
        }
        return userLibNumber;
    }

    /**
     * Returns a two-slot array {libId, libPw}. Both slots stay null when there is no record or the
     * record has no user number. The check looks at the user number, not at the id or password
     * themselves.
     */
    private static String[] getUserIdPw(Activity activity, String libCode) {
        String[] userInfo = new String[2];
        LibManageListDBHelper manageHelper = new LibManageListDBHelper(activity);
        UserSyncDataVO userData = manageHelper.getCertifyInfo(activity, libCode);
        if (userData != null && userData.getLibUserNo() != null) {
            userInfo[0] = userData.getLibId();
            userInfo[1] = userData.getLibPw();
        }
        return userInfo;
    }

    /**
     * Public way to release the tap gate from outside this class. The branches here that open a
     * screen without releasing the gate depend on it.
     */
    public static void mainIconBtnClick() {
        canBtnClick = true;
    }

    /**
     * 네트워크 연결여부 확인
     */
    private static boolean isNetWorkAvailable(Activity activity) {
        // getActiveNetworkInfo returns null when there is no default network, so a missing network
        // and a network that is not connected both give false.
        boolean isNetwork = false;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isNetwork = true;
        }
        return isNetwork;
    }

    /**
     * 모바일 데이터(LTE/3G) 연결 여부
     */
    private static boolean isNetWorkMode(Activity activity) {
        // isWiFi ends up true only when the mobile (cellular) network info exists and is
        // connected. Missing info, a disconnected mobile network, or a null manager all give
        // false.
        boolean isWiFi = true;
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo internet3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (internet3g == null || !internet3g.isConnected()) {
                isWiFi = false;
            }
        } catch(NullPointerException e) {
            LibropiaLog.show(e.getMessage());
            isWiFi = false;
        }
        return isWiFi;
    }

    private static void checkNetworkStatus(Activity activity) {
        // On mobile data the user must first confirm the charge notice. On any other state,
        // including no connection at all, the reader opens directly.
        if(isNetWorkMode(activity)) {
            showTTSMsg(activity);
        }else {
            Intent intent = new Intent(activity, ReaderActivity.class);
            activity.startActivity(intent);
        }
    }

    private static void showTTSMsg(final Activity activity) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("알림");
            alertDialog.setMessage("더책 서비스는 음성 스트리밍 서비스로 LTE/3G로 연결 할 경우 데이터 통화료가 부과됩니다.");
            // Confirming opens ReaderActivity; cancelling only closes the dialog.
            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, ReaderActivity.class);
                    activity.startActivity(intent);
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Because the dialog cannot be cancelled, the back key cannot close it and the user
            // must pick one of the two buttons.
            alertDialog.setCancelable(false);
            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    private static void showApplinkMsg(final Activity activity, final String linkPath, final String libCode, final String menuDesc, final String menuId) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("알림");
            // menuDesc names the app in the question. A null menuDesc would appear as the text
            // "null".
            alertDialog.setMessage(menuDesc + " 앱을 연동 하시겠습니까?");
            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LibropiaLog.show("in show app link" + linkPath);
                    // For ENGLISH_STUDY an instruction dialog comes first, and the external app
                    // opens only after that dialog's button is pressed.
                    if(menuId != null && menuId.equalsIgnoreCase("ENGLISH_STUDY")) {
                        LibropiaUtil.showMsgWindow(activity, "알림", "1. 우선 PC로 접속하셔서, 영어학습 프로그램 을 실행하여 접속해주세요.\n\n" +
                                        "2. 접속하신 후 레벨테스트를 응시하셔야합니다.\n\n" +
                                        "3. 영어학습프로그램 클릭후 아래와 같이 ID, PW 입력하여 접속해주세요.\n\n\n\n" +
                                        "ID : 'iansan_' + 기존 ID\n\n" +
                                        "PW : 1111 (공용)\n\n" +
                                        "예) ID : iansan_userid ", "확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openOtherApp(activity, linkPath, libCode, menuId);
                                        dialog.dismiss();
                                    }
                                });
                    }else {
                        // Any other menu goes straight to openOtherApp, which parses linkPath and
                        // launches the app.
                        openOtherApp(activity, linkPath, libCode, menuId);
                    }
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling is the only path through this dialog that releases the gate
                    // itself; the confirm path leaves that to openOtherApp.
                    canBtnClick = true;
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    // NFC 대출 전 이용자 정보 확인
    private static class LendUserInfoTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * The fields hold the launch arguments. userNo is filled in doInBackground so that
         * onPostExecute can tell a missing user number apart from a failed request.
         */
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String tagType = null;
        private String libCode = null;
        private String libName = null;
        private String userNo = null;

        public LendUserInfoTask(Activity activity, String tagType, String libCode, String libName) {
            this.activity = activity;
            this.tagType = tagType;
            this.libCode = libCode;
            this.libName = libName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a spinner during the lookup. Failures to show it are logged rather than
            // thrown, since the activity may already be finishing.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인 중입니다.");
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException iae) {
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;
            // With no library code, or no stored user number for it, no request is made and null
            // is returned. onPostExecute reports this by checking those same fields first.
            if (libCode != null && libCode.trim().length() != 0) {
                LibManageListDBHelper manageHelper = new LibManageListDBHelper(activity);
                UserSyncDataVO userData = manageHelper.getCertifyInfo(activity, libCode);
                if (userData != null && userData.getLibUserNo() != null && userData.getLibUserNo().trim().length() != 0) {
                    userNo = userData.getLibUserNo();
                    // The request is the libropia web base URL followed by serviceName, libUserNo,
                    // libCode and deviceType. For example, user 123 at library L produces
                    // "...serviceName=MB_20_01_01_SERVICE&libUserNo=123&libCode=L&deviceType=...".
                    // Values are appended as they are, without encoding.
                    StringBuffer sb = new StringBuffer();
                    sb.append(activity.getResources().getString(R.string.url_libropia_web));
                    sb.append("serviceName=MB_20_01_01_SERVICE");
                    sb.append("&libUserNo=" + userNo);
                    sb.append("&libCode=" + libCode);
                    sb.append("&deviceType=" + activity.getResources().getString(R.string.device_type));

                    // getSimpleJsonResult returns a value object that reports network success, a
                    // result code and a result message.
                    libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
                }
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // The spinner is dismissed first so it cannot cover the message or the next screen.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException iae) {
                    LibropiaLog.show(iae.getMessage());
                }
            }
            // The gate is released whatever the outcome.
            canBtnClick = true;
            if (!isCancelled()) {
                // Checks run in this order: library code, user number, network success, result
                // code "Y". The first check that fails chooses the message shown. Only a "Y"
                // result opens NfcActivity, with tabNum 1.
                if (libCode != null && libCode.trim().length() != 0) {
                    if (userNo != null && userNo.trim().length() != 0) {
                        if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                            if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                                Intent intent = new Intent(activity, NfcActivity.class);
                                intent.putExtra("nfcType", tagType);
                                intent.putExtra("libCode", libCode);
                                intent.putExtra("libName", libName);
                                intent.putExtra("userNo", userNo);
                                intent.putExtra("tabNum", 1);
                                activity.startActivity(intent);
                            } else {
                                // Prefers the server's non-empty result message; otherwise shows a
                                // generic error text.
                                String errorMsg = "오류입니다.";
                                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                                    errorMsg = libropiaData.getResultMsg();
                                }
                                LibropiaUtil.showMsgWindow(activity, "오류", errorMsg, "확인");

                            }
                        } else {
                            LibropiaUtil.showMsgWindow(activity, "오류", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
                    }
                }else {
                    LibropiaUtil.showMsgWindow(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // 웹 뷰 페이지
    private static class WebAppTask extends AsyncTask<String, Integer, String> {
        /**
         * The fields hold the launch arguments; libCode is used both for the login check and for
         * the user number lookup.
         */
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String libCode = null;
        private String title = null;

        public WebAppTask(Activity activity, String libCode, String title) {
            this.activity = activity;
            this.libCode = libCode;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            // Not cancelable, so the spinner stays up until onPostExecute removes it.
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }  catch (IllegalArgumentException iae) {
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... strData) {
            // The URL is the single argument passed to execute.
            String url = strData[0];
            if(url != null) {
                // ##portal_id## is filled whenever it is present, whatever the login state.
                if(url.contains("##portal_id##")) {
                    url = url.replace("##portal_id##", LibropiaUtil.getUserId(activity, true, false));
                }

                // ##user_no## is filled only when canUse reports the user as logged in; otherwise
                // the placeholder stays in the URL unchanged. For example "p?no=##user_no##" with
                // logged-in user 123 becomes "p?no=123".
                Object[] objs = LibropiaUtil.canUse(activity, libCode,"login");
                if(objs != null && objs[0] != null && objs[1] != null) {
                    boolean canUse = (boolean)objs[0];
                    if (canUse) {
                        String userNo = getUserLibNumber(activity, libCode);
                        if(userNo == null) userNo = "";
                        url = url.replace("##user_no##", userNo);
                    }
                }
            }
            return url;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String url) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException iae) {
                    LibropiaLog.show(iae.getMessage());
                }
            }
            // A null or empty URL shows a not-found message instead of opening the web view.
            if(url != null && url.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("webViewUrl", url);
                bundle.putString("title", title);
                bundle.putString("libCode", libCode);
                Intent intent = new Intent(activity, LibropiaWebView.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }else {
                LibropiaUtil.showMsgWindow(activity, "알림", "URL을 찾을 수 없습니다.", "확인");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // 웹 뷰 페이지
    private static class WebHomeTask extends AsyncTask<String, Integer, String> {
        /**
         * Same launch fields as WebAppTask, plus menuId, which picks the web view class and is
         * passed on to it.
         */
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String libCode = null;
        private String title = null;
        private String menuId = null;

        public WebHomeTask(Activity activity, String libCode, String title, String menuId) {
            this.activity = activity;
            this.libCode = libCode;
            this.title = title;
            this.menuId = menuId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }  catch (IllegalArgumentException iae) {
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... strData) {
            String url = strData[0];
            if(url != null) {
                // The portal id is looked up with the application context instead of the activity.
                if(url.contains("##portal_id##")) {
                    url = url.replace("##portal_id##", LibropiaUtil.getUserId(activity.getApplicationContext(), true, false));
                }
                // Device-number and beacon-time placeholders are filled only when present in the
                // URL.
                if(url.contains("##deviceNumber##")) {
                    url = url.replace("##deviceNumber##", LibropiaUtil.getOriginDeviceId(activity));
                }
                if(url.contains("##beaconSignalTime##")) {
                    url = url.replace("##beaconSignalTime##", GlobalVariable.LAST_BEACON_DETECT_TIME);
                }

                // Unlike WebAppTask, ##user_no## is filled whenever canUse returns a complete
                // pair, whether or not the user is logged in. With no stored number it becomes "".
                Object[] objs = LibropiaUtil.canUse(activity, libCode,"login");
                if(objs != null && objs[0] != null && objs[1] != null) {
                    boolean canUse = (boolean)objs[0];
                    String userNo = getUserLibNumber(activity, libCode);
                    if(userNo == null) userNo = "";
                    url = url.replace("##user_no##", userNo);

                }
            }
            LibropiaLog.show(url);
            return url;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String url) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException iae) {
                    LibropiaLog.show(iae.getMessage());
                }
            }
            if(url != null && url.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("webViewUrl", url);
                bundle.putString("title", title);
                // Along with the URL and title, the web view receives tabNum 1, the library code
                // and the menu id.
                bundle.putInt("tabNum", 1);
                bundle.putString("libCode", libCode);
                bundle.putString("menuId", menuId);
                Intent intent = null;
                // SMART_LIBRARY (any case) opens SmartLibraryWebView and every other menu opens
                // HomePageWebView. Both report back under HOMEPAGE_WEBVIEW_ACTIVITY.
                if(menuId != null && menuId.equalsIgnoreCase("SMART_LIBRARY")) {
                    intent = new Intent(activity, SmartLibraryWebView.class);
                } else {
                    intent = new Intent(activity, HomePageWebView.class);
                }
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, GlobalVariable.HOMEPAGE_WEBVIEW_ACTIVITY);
            }else {
                LibropiaUtil.showMsgWindow(activity, "알림", "URL을 찾을 수 없습니다.", "확인");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    // 오디오북 앱 연동을 위한 이용자 정보 조회
    private static class GetLIbUserInfoTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * userNo is the stored library user number and may be "" from getUserLibNumber.
         * onPostExecute reports an empty value as a missing user number.
         */
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String libCode = null;
        private String userNo = null;
        private String appLink = null;

        public GetLIbUserInfoTask(Activity activity, String libCode, String userNo, String appLink) {
            this.activity = activity;
            this.libCode = libCode;
            this.userNo = userNo;
            this.appLink = appLink;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인중입니다.");
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }  catch (IllegalArgumentException iae) {
                LibropiaLog.show(iae.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;
            // Without a library code nothing is requested and null is returned.
            if (libCode != null && libCode.trim().length() != 0) {
                // SQL 문자열 리터럴 안의 작은따옴표 이스케이프
                String safeUserNo = userNo != null ? userNo.replace("'", "''") : null;
                // The query selects user_id and password for the given user number from the
                // loan-user table. For user "123" it reads "...where user_no='123'". The text is
                // then encoded by getEncodedStr before it goes into the query parameter.
                String query = "select user_id, password from kolas.co_loan_user_tbl where user_no='" + safeUserNo + "'";
                query = LibropiaUtil.getEncodedStr(query);

                // The request names service MB_23_01_01_SERVICE and passes the library code,
                // device type, encoded query and sqlType 0.
                StringBuffer sb = new StringBuffer();
                sb.append(activity.getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=MB_23_01_01_SERVICE");
                sb.append("&libCode=" + libCode);
                sb.append("&deviceType=" + activity.getResources().getString(R.string.device_type));
                sb.append("&query=" + query);
                sb.append("&sqlType=0");

                // onPostExecute expects the parsed content to be a String[] with the user id at
                // index 0 and the password at index 1.
                libropiaData = LibropiaData.getLibUserInfo(sb.toString());
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException iae) {
                    LibropiaLog.show(iae.getMessage());
                }
            }
            // The gate is released whatever the outcome, before the result checks.
            canBtnClick = true;
            if (!isCancelled()) {
                if (libCode != null && libCode.trim().length() != 0) {
                    if (userNo != null && userNo.trim().length() != 0) {
                        if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                            // A link is launched only when the result code is "Y" and content is
                            // present. Any other result shows the server message or a generic
                            // error.
                            if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y") && libropiaData.getContent() != null) {
                                String[] content = (String[]) libropiaData.getContent();
                                LibropiaLog.show(appLink);
                                // The placeholders are swapped for the looked-up values. For
                                // example "...id=##user_id##&pw=##user_pw##" with content
                                // {"u1","p1"} becomes "...id=u1&pw=p1".
                                if(appLink.contains("##user_id##")) {
                                    appLink = appLink.replace("##user_id##", content[0]);
                                }
                                if(appLink.contains("##user_pw##")) {
                                    appLink = appLink.replace("##user_pw##", content[1]);
                                }
                                // The link is launched only if the audiobook package named here
                                // has a launch intent, which means it is installed. Otherwise that
                                // package's store page opens.
                                if(activity.getPackageManager().getLaunchIntentForPackage("com.app.audiobook.startup") != null) {
                                    try {
                                        Intent intent = Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME);
                                        activity.startActivity(intent);
                                    }catch(URISyntaxException e) {
                                        LibropiaLog.show(e.getMessage());
                                        LibropiaUtil.showMsgWindow(activity, "알림", "앱을 실행할 수 없습니다.", "확인");
                                    }

                                }else {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.app.audiobook.startup")));
                                }
                            } else {
                                String errorMsg = "오류입니다.";
                                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                                    errorMsg = libropiaData.getResultMsg();
                                }
                                LibropiaUtil.showMsgWindow(activity, "오류", errorMsg, "확인");

                            }
                        } else {
                            LibropiaUtil.showMsgWindow(activity, "오류", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
                    }
                }else {
                    LibropiaUtil.showMsgWindow(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
