/*
 * Shows the membership card for the library whose code was last saved in shared data. A background
 * thread loads the user record from the local DB, refreshes it from the web service, caches the
 * barcode and QR images, and then messages a Handler that rebuilds the card area on the UI thread.
 * From the record's agreement and certify flags, the Handler inflates one of three layouts: the
 * issued card, a login form built from the record's login-window list, or a temporary-card form.
 * Login and SMS-code requests run as AsyncTasks, and a successful login, temp-card change or
 * modify result calls startThread again, so each change goes back through the same load-and-render
 * path. The libCard, serviceNum, editMember, receiver, countTimer and authTask fields are shared
 * between the thread, the Handler and the listeners.
 */
package eco.app.libropia.v2.lib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.obrinex.common.barcode.CaptureActivity;

/**
 * 회원증 페이지
 */
public class LibMainCardFragment extends LibMainFragment {
    /**
     * Created in onCreateView; it supplies the per-library user record that the loader thread
     * reads, and it receives temp-number and login updates from the click handlers and
     * LoginAsyncTask.
     */
    private LibManageListDBHelper manageHelper = null; // 도서관 정보 DB
    /**
     * Caches the decoded barcode and QR bytes for each library code, so the card can still be
     * drawn from stored images when the web request fails.
     */
    private LibCardListDBHelper cardListHelper = null; // 사용자 정보 DB

    private LayoutInflater layoutInflater = null;                       // LayoutInflater
    private LinearLayout layoutCardParents = null;                      // 바코드 정보(.xml)가 있는 영역
    private LinearLayout layoutProgress = null;                         // 프로그레스바
    /**
     * Assigned only when the Handler inflates the temporary-card layout; doTempLogin reads its
     * text and window token, so it must run after that layout has been rendered.
     */
    private EditText editMember = null;                                 // 임시회원증 회원번호 입력 에디트
    /**
     * Set in onAttach by casting, so the host must be an Activity; LoginAsyncTask later casts it
     * to LibMainActivity as well.
     */
    private Activity context = null;
    private LinearLayout.LayoutParams fillParams = null;                // 회원증 영역 레이아웃 파라미터

    /**
     * Keeps only the most recent loader thread. Because run is synchronized on the one shared
     * runnable, overlapping startThread calls execute their loads one after another rather than in
     * parallel.
     */
    private Thread mythread = null;
    /**
     * Written by the loader thread and read by the Handler on the UI thread; the Handler renders
     * whatever value the thread left before it sent message 0.
     */
    private UserInfoVO libCard = null; // 회원증 정보

    /**
     * Registered on the application context in loginBtnClick and unregistered there before each
     * re-registration, and again in onStop; null means nothing is registered.
     */
    private BroadcastReceiver receiver = null;
    /**
     * The single two-minute SMS countdown; showTime replaces it and stopTimer cancels it and
     * clears the reference.
     */
    private CountDownTimer countTimer = null;
    /**
     * Last SMS-send request, kept so that an incoming SMS can cancel it before its result is
     * shown.
     */
    private AuthAsynctask authTask = null;

    /**
     * Set by the loader thread from the library's IsAssocMemberYn flag. It picks the service name
     * for both the card request and the login request, so a login uses the value from the most
     * recent load.
     */
    private int serviceNum = 0; // 통합서비스 여부에 따라 0 또는 1이 됨

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored Activity serves as context for DB helpers, dialogs, system services and
        // receiver registration throughout the fragment.
        this.context = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.lib_main_content_card, container, false); // xml 인플레이트

        // The helpers are created again each time the view is created, so they are always bound to
        // the current Activity.
        manageHelper = new LibManageListDBHelper(context);
        cardListHelper = new LibCardListDBHelper(context);

        fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Inflates the card, login and temp layouts later in the Handler; they are added to
        // layoutCardParents with fillParams.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 회원증정보(바코드,아이디,패스워드,대출아이콘,정지아이콘 (.xml)과 로그인창 (.xml)을 인플레이트하기 위해

        layoutCardParents = (LinearLayout) view.findViewById(R.id.layoutCardParents);
        layoutProgress = (LinearLayout) view.findViewById(R.id.layoutProgress);

        // The first load starts as soon as the view exists; the progress bar stays visible until
        // the Handler hides it.
        startThread();

        return view;
    }


    // 회원 로그인
    private void doLogin(View v, EditText editId, EditText editPw, EditText editCardPw, EditText editPhoneNum, EditText editAuthNum,
                         CheckBox checkAgree, String idDisplayName, String pwDisplayName, String cardPwDisplayName, String certifyId, String smsAuthUseYn) {
        // Defaults stay as empty strings when SMS verification is off, so the task still receives
        // six values in a fixed order.
        String phoneNum = ""; // 전화번호
        String authNum = ""; // 인증번호

        // Same rule as the Handler and loginBtnClick: SMS fields are checked only when the library
        // enables SMS auth and the device reports a non-blank SIM operator.
        if (smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y")) {
            String simOperator = LibropiaUtil.getSimOperator(context);

            if (simOperator != null && simOperator.trim().length() != 0) {
                // 디바이스의 통신사정보(SIM카드정보)가 있는 경우만 SMS인증을 사용함

                if (!checkAgree.isChecked()) {
                    LibropiaUtil.showMsgWindow(context, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                    return;
                }
                phoneNum = editPhoneNum.getText().toString().trim(); // 전화번호
                authNum = editAuthNum.getText().toString().trim(); // 인증번호

                if (phoneNum.length() == 0) {
                    LibropiaUtil.showMsgWindow(context, "알림", "전화번호를 입력하세요.", "확인");
                    return;
                }
                if (authNum.length() == 0) {
                    LibropiaUtil.showMsgWindow(context, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
                    return;
                }
            }
        }

        String userId = editId.getText().toString().trim();
        String userPw = editPw.getText().toString().trim();

        // The if-else chain reports one missing field at a time, using the display names taken
        // from the login-window list.
        if (userId.length() == 0) {
            LibropiaUtil.showMsgWindow(context, "알림", idDisplayName + " 입력하세요.", "확인");
        } else if (userPw.length() == 0) {
            LibropiaUtil.showMsgWindow(context, "알림", pwDisplayName + " 입력하세요.", "확인");
        } else {
            String userCardPw = "";

            // A null editCardPw means the two-field form, and userCardPw stays an empty string.
            if (editCardPw != null) {
                // 세 번째 입력 필드(대출증 비밀번호)가 있는 경우
                userCardPw = editCardPw.getText().toString().trim();

                if (userCardPw.length() == 0) {
                    LibropiaUtil.showMsgWindow(context, "알림", cardPwDisplayName + " 입력하세요.", "확인");
                    return;
                } else if (LibropiaUtil.isValidNumberOnly(userCardPw) == false) {
                    LibropiaUtil.showMsgWindow(context, "알림", cardPwDisplayName + "  4자리 숫자값만 입력가능 합니다.", "확인");
                    return;
                }
            }

            // The keyboard is hidden before the request starts so the progress dialog is not
            // covered.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editPw.getWindowToken(), 0);
            // The order must match doInBackground's indices: 0 id, 1 password, 2 card password, 3
            // certifyId, 4 phone, 5 auth number. For a two-field login without SMS, it sends {id,
            // pw, "", certifyId, "", ""}.
            new LoginAsyncTask().execute(new String[]{userId, userPw, userCardPw, certifyId, phoneNum, authNum});
        }
    }

    // 임시회원증 등록
    private void doTempLogin(View v) {
        // Uses editMember's window token, so this method is only valid after the temp layout has
        // been rendered; both btnCreate and the Done key on editMember call it.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editMember.getWindowToken(), 0);

        // The tag is the libCard that btnCreate received when the Handler rendered the layout, not
        // a fresh read of the field.
        if (v.getTag() != null) {
            UserInfoVO libCard = (UserInfoVO) v.getTag();

            if (libCard != null) {
                // One temp number is allowed per library; the existing one must be deleted with
                // btnDel before another can be registered.
                if (libCard.getTempUserNo() != null && libCard.getTempUserNo().trim().length() != 0) {
                    LibropiaUtil.showMsgWindow(context, "알림", "기존 회원증을 삭제해 주세요.", "확인");
                } else if (editMember != null) {
                    String userMsg = editMember.getText().toString().trim();

                    if (userMsg != null && userMsg.trim().length() != 0) {
                        if (LibropiaUtil.isValidNumberOnly(userMsg) == true) {
                            // Stores the number in the manage DB under the library code and
                            // reloads; the loader thread then takes the temp-number branch and
                            // fetches images for it.
                            if (libCard.getLibCode() != null && libCard.getLibCode().trim().length() != 0) {
                                manageHelper.updateTempUserNo(libCard.getLibCode(), userMsg);
                                startThread();
                            }
                        } else {
                            // Input that fails isValidNumberOnly shows a dialog and leaves the DB
                            // unchanged.
                            LibropiaUtil.showMsgWindow(context, "알림", "숫자만 입력 가능합니다.", "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 입력하세요.", "확인");
                    }
                }
            }
        }
    }

    /**
     * Called each time the Handler renders the login layout, with that render's fresh views. The
     * listeners capture the views and display names, so the button and the Done key all call
     * doLogin with identical arguments.
     */
    private void loginBtnClick(View v, EditText editId, EditText editPw, EditText editCardPw, EditText editPhoneNum, EditText editAuthNum,
                               View btnAuth, TextView textTime, CheckBox checkAgree, String idDisplayName, String pwDisplayName, String cardPwDisplayName, String certifyId, String smsAuthUseYn) {
        // 버튼 클릭 리스너
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, checkAgree, idDisplayName, pwDisplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
            }
        });

        // 패스워드 입력 후 완료 키로 로그인
        editPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME actions can arrive with a null KeyEvent, so the Done action id is tested
                // first and the Enter key only when an event exists.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    // Returning false leaves the action to the framework, so in the three-field
                    // form the password field's Done key does not submit; the login comes from the
                    // card-password field instead.
                    if (editCardPw != null) {
                        // 대출증 비밀번호 입력창이 있으면 그쪽에서 로그인 처리
                        return false;
                    }

                    // Passes the login button captured as v, not the TextView that raised the
                    // action.
                    doLogin(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, checkAgree, idDisplayName, pwDisplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
                    return true;
                }

                return false;
            }
        });

        if (editCardPw != null) {
            // 대출증 비밀번호 입력 후 완료 키로 로그인
            editCardPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // In the three-field form, this is the only key handler that submits the form.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        doLogin(v, editId, editPw, editCardPw, editPhoneNum, editAuthNum, checkAgree, idDisplayName, pwDisplayName, cardPwDisplayName, certifyId, smsAuthUseYn);
                        return true;
                    }
                    return false;
                }
            });
        }

        // SMS controls are wired only when both conditions hold, matching when the Handler shows
        // layoutSmsAuth.
        if (smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y")) {
            String simOperator = LibropiaUtil.getSimOperator(context);

            if (simOperator != null && simOperator.trim().length() != 0) {
                // 디바이스의 통신사정보(SIM카드정보)가 있는 경우만 SMS인증을 사용함

                btnAuth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sending a code requires the agreement box and a non-blank, numbers-only
                        // phone number, each failure shows its own dialog.
                        boolean isAgreed = checkAgree.isChecked(); // 동의함 체크 여부

                        if (isAgreed == false) {
                            LibropiaUtil.showMsgWindow(context, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                        } else {
                            String phoneNum = editPhoneNum.getText().toString().trim(); // 스마트폰번호

                            if (phoneNum.length() == 0) {
                                LibropiaUtil.showMsgWindow(context, "알림", "전화번호를 입력하세요.", "확인");
                            } else if (LibropiaUtil.isValidNumberOnly(phoneNum) == false) {
                                LibropiaUtil.showMsgWindow(context, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
                            } else {
                                // The phone field stays disabled until the countdown's onFinish
                                // enables it again.
                                editPhoneNum.setEnabled(false);
                                editPhoneNum.setFocusable(true);
                                btnAuth.setBackgroundResource(R.drawable.btn_send_mail_repeat); // 인증번호 발송에서 다시 보내기로 변경
                                // The countdown starts before the request, so AuthAsynctask can
                                // stop it on a failed send.
                                showTime(editPhoneNum, textTime, btnAuth);
                                // Kept in the field so the SMS receiver can cancel this request
                                // when a message arrives.
                                authTask = new AuthAsynctask();
                                authTask.execute(phoneNum);
                            }
                        }
                    }
                });

                // The phone number is prefilled from the device on each render; the user can still
                // edit it before sending.
                editPhoneNum.setText(LibropiaUtil.getUserPhoneNum(context));

                // Each render of the login form reaches here, so the previous receiver is removed
                // first to keep only one registered.
                if (receiver != null) {
                    // 이전에 등록한 리시버 해제
                    context.getApplicationContext().unregisterReceiver(receiver);
                }
                // The receiver captures this render's editAuthNum; an older receiver would write
                // into views that are no longer shown.
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Any incoming SMS cancels a pending send request; a cancelled AsyncTask
                        // does not run onPostExecute, so its toast or error dialog is not shown.
                        if (authTask != null && authTask.isCancelled() == false) {
                            authTask.cancel(true);
                        }
                        checkSMS(intent, editAuthNum);
                    }
                };
                // The filter matches the SMS_RECEIVED broadcast action by its string, and checkSMS
                // checks the same action again.
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                // Registered on the application context, which is why onStop and the code above
                // unregister through the same context.
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request MODIFY_ACTIVITY is the modify screen opened from btnModify. Only RESULT_OK reloads the card.
        if (requestCode == GlobalVariable.MODIFY_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                startThread();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void setChangedLibCode() {
        startThread();
    }

    private void startThread() {
        // Shown before the thread starts and hidden only by the Handler, so it stays visible if
        // run returns early or throws.
        layoutProgress.setVisibility(View.VISIBLE);

        // Each call creates a new Thread around the same runnable; the field keeps only the latest
        // one.
        mythread = new Thread(runnable);
        mythread.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the reference is dropped; a thread already running continues, and its isAdded check
        // and the Handler's isAdded check decide whether anything is rendered.
        if (mythread != null) {
            mythread = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the field after unregistering keeps loginBtnClick from unregistering the same
        // receiver a second time.
        if (receiver != null) {
            // 등록한 컨텍스트와 같은 컨텍스트로 해제
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        // Stops the SMS countdown so its callbacks do not touch views after the fragment stops.
        stopTimer();
    }

    /**
     * Shared by every loader thread. The synchronized run locks on this single instance, so
     * concurrent loads do not interleave their DB and libCard updates.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public synchronized void run() {
            try {
                // Each load waits 400 ms before doing any work; an interrupt is only logged, and
                // the load then continues.
                Thread.sleep(400);
            } catch (InterruptedException e1) {
                LibropiaLog.show(e1.getMessage());
            }

            // A detached fragment cannot read resources, so the load stops here and sends no
            // message to the Handler.
            if (isAdded() == false) {
                return;
            }

            try {
                // When no code is stored, libCard keeps whatever the previous load left, and
                // message 0 is still sent so the Handler redraws it.
                String libCode = LibropiaUtil.getSharedData(context, getResources().getString(R.string.last_user_use_lib_code));

                if (libCode != null && libCode.trim().length() != 0) {
                    // 도서관 코드가 있는 경우만 사용
                    libCard = manageHelper.getLibMainUserInfo(context, libCode, "L"); // 도서관 사용자 회원정보

                    // Reads the same shared-data key as libCode to fetch the library row that
                    // holds the association flag.
                    LibInfoVO libInfoVO = manageHelper.getLib(LibropiaUtil.getSharedData(context, getResources().getString(R.string.last_user_use_lib_code)));

                    // Example: a library with IsAssocMemberYn "y" gets serviceNum 1
                    // (case-insensitive), and a null flag or null row gets 0.
                    if (libInfoVO != null && libInfoVO.getIsAssocMemberYn() != null && libInfoVO.getIsAssocMemberYn().equalsIgnoreCase("Y")) {
                        serviceNum = 1;
                    } else {
                        serviceNum = 0;
                    }

                    if (libCard != null) {
                        libCard.setLibCode(libCode); // 회원 계정 정보에 도서관 코드 저장

                        // Three cases follow: an agreed member (fetch the issued card), a
                        // non-agreed member with a temp number (fetch images for that number), and
                        // neither (try to recover a temp card from the cache).
                        if (libCard.getIsLibAgree() != null && libCard.getIsLibAgree().trim().equalsIgnoreCase("Y")) {
                            // 회원증 정보
                            if (libCard.getLibUserNo() != null && libCard.getLibUserNo().trim().length() != 0) {
                                StringBuffer sb = new StringBuffer();
                                // The base URL string is followed directly by the parameters; only
                                // libUserNo is URL-encoded here, with UTF-8.
                                sb.append(getResources().getString(R.string.url_libropia_web));

                                // serviceNum 0 selects MB_04_04_01_SERVICE and 1 selects
                                // MB_04_04_03_SERVICE.
                                if (serviceNum == 0) {
                                    sb.append("serviceName=" + "MB_04_04_01_SERVICE"); // 비통합
                                } else {
                                    sb.append("serviceName=" + "MB_04_04_03_SERVICE"); // 통합
                                }
                                sb.append("&userId=" + LibropiaUtil.getUserId(context, true, true));
                                sb.append("&encryptFromId=Y");
                                sb.append("&libCode=" + libCode);
                                sb.append("&libUserNo=" + URLEncoder.encode(libCard.getLibUserNo(), "utf-8"));
                                sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                                LibropiaDataVO libCardData = LibData.getLibCardData(sb.toString());

                                // Success needs a network success, a result code of "y" in any
                                // case and non-null content; any other outcome falls through to
                                // the cached-data branch below.
                                if (libCardData != null && libCardData.isNetworkSuccess() == true && libCardData.getResultCode() != null &&
                                        libCardData.getResultCode().trim().equalsIgnoreCase("y") && libCardData.getContent() != null) {
                                    TempLibCardInfoVO tempCardInfo = (TempLibCardInfoVO) libCardData.getContent();

                                    if (tempCardInfo != null) {
                                        // The server values replace the DB values on libCard for
                                        // this render only; these setters do not write them back.
                                        libCard.setLoanCount(tempCardInfo.getLoanCount());
                                        libCard.setMyStatus(tempCardInfo.getUserState());
                                        libCard.setUserName(tempCardInfo.getUserName());
                                        libCard.setUserNoShowType(tempCardInfo.getUserNoShowYn());
                                        libCard.setLoanStopDate(tempCardInfo.getLoanStopDate());
                                        libCard.setAppendixCount(tempCardInfo.getAppendixCount());
                                        libCard.setKiMemberYn(tempCardInfo.getKlMemberYn());
                                        libCard.setIllMemberYn(tempCardInfo.getIllMemberYn());

                                        byte[] barcodeByte = null;
                                        byte[] qrByte = null;

                                        String barcode = tempCardInfo.getBarcode();
                                        String qrcode = tempCardInfo.getQrcode();

                                        // Each image is decoded only when the server sent text for
                                        // it; a null field leaves its byte array null.
                                        if (barcode != null) {
                                            barcodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes());
                                        }

                                        if (qrcode != null) {
                                            qrByte = LibropiaUtil.getDecodeImage(qrcode.getBytes());
                                        }

                                        // The cache is written only when both images decoded. With
                                        // 0 rows it inserts, with more than 1 it deletes them and
                                        // inserts one, and with exactly 1 it updates. For example,
                                        // a count of 2 leaves a single fresh row.
                                        if (barcodeByte != null && qrByte != null) {
                                            int count = cardListHelper.getLibCount(context, libCode, "Y");

                                            if (count == 0) {
                                                cardListHelper.insertInitLibCardData(context, libCode, libCard.getUserName(), libCard.getLibUserNo(), "Y", libCard.getUserNoShowType(), barcodeByte, qrByte);
                                            } else if (count > 1) {
                                                cardListHelper.deleteLibCard(libCode, "Y");
                                                cardListHelper.insertInitLibCardData(context, libCode, libCard.getUserName(), libCard.getLibUserNo(), "Y", libCard.getUserNoShowType(), barcodeByte, qrByte);
                                            } else {
                                                cardListHelper.updateLibCardData(context, libCode, libCard.getUserName(), libCard.getLibUserNo(), "Y", libCard.getUserNoShowType(), barcodeByte, qrByte);
                                            }
                                        }

                                        // The bitmaps are set from the decoded bytes even when the
                                        // cache write was skipped because only one image decoded.
                                        if (qrByte != null) {
                                            libCard.setQrcode(BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length));
                                        }

                                        if (barcodeByte != null) {
                                            libCard.setBarcode(BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length));
                                        }
                                    }
                                } else {
                                    // Offline fallback: it uses the cached row for this user
                                    // number, and the blank loan count and status make the Handler
                                    // show empty loan text.
                                    UserInfoVO userInfo = cardListHelper.getUserLibInfo(context, libCode, libCard.getLibUserNo(), "Y"); // 인증된 사용자 검색
                                    libCard.setLoanCount(""); // 대출 권수
                                    libCard.setMyStatus(""); // 정상, 대출연기, 대출정지
                                    libCard.setUserName(userInfo.getUserName()); // 사용자 이름
                                    libCard.setBarcode(userInfo.getBarcode()); // 회원암호 바코드
                                    libCard.setQrcode(userInfo.getQrcode()); // 회원암호 QR코드
                                    libCard.setUserNoShowType(userInfo.getUserNoShowType()); // 사용자 번호보기 타입
                                }
                            }
                        } else if (libCard.getTempUserNo() != null && libCard.getTempUserNo().trim().length() != 0) {
                            // 임시회원증 정보

                            String tempPw = null; // 암호화된 임시회원번호
                            // Set to "N" when encryption fails so the server receives the plain
                            // temp number labelled as unencrypted.
                            String encryptYn = "Y"; // 임시회원번호 암호화 여부 Y / N

                            // Any listed crypto or I/O failure falls back to the plain number. For
                            // example, if init throws InvalidKeyException, libUserNo carries the
                            // raw temp number with encryptYn=N.
                            try {
                                PasswordCrypt crypt = new PasswordCrypt(context);
                                crypt.init();
                                tempPw = crypt.encodePw(libCard.getTempUserNo());
                            } catch (InvalidKeyException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (NoSuchAlgorithmException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (NoSuchPaddingException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (InvalidAlgorithmParameterException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (IllegalBlockSizeException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (BadPaddingException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            } catch (IOException e) {
                                tempPw = libCard.getTempUserNo();
                                encryptYn = "N";
                            }

                            // Applied to whichever value the try block left, encrypted or plain.
                            tempPw = LibropiaUtil.getEncodedStr(tempPw);

                            // Unlike the member request, this one sends encryptYn and sends no
                            // deviceType parameter.
                            StringBuffer sb = new StringBuffer();
                            sb.append(getResources().getString(R.string.url_libropia_web));
                            sb.append("serviceName=" + "MB_04_04_02_SERVICE");
                            sb.append("&userId=" + LibropiaUtil.getUserId(context, true, true));
                            sb.append("&encryptFromId=Y");
                            sb.append("&libCode=" + libCode);
                            sb.append("&encryptYn=" + encryptYn);
                            sb.append("&libUserNo=" + tempPw);

                            LibropiaDataVO libCardData = LibData.getLibCardData(sb.toString());

                            // Same success test as the member request; on failure, libCard keeps
                            // the DB values and no images are set.
                            if (libCardData != null && libCardData.isNetworkSuccess() == true && libCardData.getResultCode() != null &&
                                    libCardData.getResultCode().trim().equalsIgnoreCase("y") && libCardData.getContent() != null) {
                                TempLibCardInfoVO tempCardInfo = (TempLibCardInfoVO) libCardData.getContent();

                                if (tempCardInfo != null) {
                                    // A temp card has no loan data, so both fields are blanked.
                                    libCard.setLoanCount(""); // 대출 권수
                                    libCard.setMyStatus(""); // 정상, 대출연기, 대출정지

                                    byte[] barcodeByte = null;
                                    byte[] qrByte = null;

                                    String barcode = tempCardInfo.getBarcode();
                                    String qrcode = tempCardInfo.getQrcode();

                                    if (barcode != null) {
                                        barcodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes());
                                    }

                                    if (qrcode != null) {
                                        qrByte = LibropiaUtil.getDecodeImage(qrcode.getBytes());
                                    }

                                    if (qrByte != null) {
                                        libCard.setQrcode(BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length)); // 임시회원번호 QR코드
                                    }

                                    // The same count-based insert, delete-and-insert or update
                                    // rule as above, storing an empty name and show type and using
                                    // the temp number as the user number.
                                    if (barcodeByte != null && qrByte != null) {
                                        int count = cardListHelper.getLibCount(context, libCode, "Y");

                                        if (count == 0) {
                                            cardListHelper.insertInitLibCardData(context, libCode, "", libCard.getTempUserNo(), "Y", "", barcodeByte, qrByte);
                                        } else if (count > 1) {
                                            cardListHelper.deleteLibCard(libCode, "Y");
                                            cardListHelper.insertInitLibCardData(context, libCode, "", libCard.getTempUserNo(), "Y", "", barcodeByte, qrByte);
                                        } else {
                                            cardListHelper.updateLibCardData(context, libCode, "", libCard.getTempUserNo(), "Y", "", barcodeByte, qrByte);
                                        }
                                    }

                                    if (barcodeByte != null) {
                                        libCard.setBarcode(BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length)); // 임시회원번호 바코드
                                    }
                                }
                            }
                        } else {
                            // 임시회원증 정보가 없는 회원
                            int count = cardListHelper.getLibCount(context, libCode, "Y");

                            // With a cached card row but no temp number in the manage DB, the
                            // number and images are restored from the cache. The temp number is
                            // written back so the next load takes the temp-number branch.
                            if (count != 0) {
                                UserInfoVO userInfo = cardListHelper.getTempUserLibInfo(context, libCode);

                                if (userInfo != null && userInfo.getLibUserNo() != null && userInfo.getLibUserNo().trim().length() != 0) {
                                    libCard.setBarcode(userInfo.getBarcode()); // 임시회원번호 바코드
                                    libCard.setQrcode(userInfo.getQrcode()); // 임시회원번호 QR코드
                                    libCard.setTempUserNo(userInfo.getLibUserNo()); // 임시회원번호

                                    manageHelper.updateTempUserNo(libCard.getLibCode(), userInfo.getLibUserNo());
                                }
                            }
                        }
                    }
                }

                // Reached only when no IOException was thrown; the catch below logs and sends no
                // message, so the progress bar is not hidden.
                handler.sendEmptyMessage(0);
            } catch (IOException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
    };

    /**
     * Created with the looper of the thread that constructs the fragment; each message rebuilds
     * the whole card area from the current libCard.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 프로그레스바 감추기
            layoutProgress.setVisibility(View.GONE);

            // Clearing first keeps exactly one of the card, login or temp layouts in the container
            // after each render.
            layoutCardParents.removeAllViews(); // 바코드 정보(.xml), 임시회원증 .xml, 로그인창 .xml 삭제

            // 선택된 도서관이 있는 경우만 사용
            if (libCard != null && isAdded() == true) {
                // For agreed members, the certify flag picks between the issued card ("y", any
                // case) and the login form.
                if (libCard.getIsLibAgree() != null && libCard.getIsLibAgree().equalsIgnoreCase("Y")) {
                    // 동의하신 회원인 경우

                    if (libCard.getCertifyYn() != null && libCard.getCertifyYn().equalsIgnoreCase("y")) {
                        // 로그인 성공인 경우 : 회원증 XML 표시
                        View v = layoutInflater.inflate(R.layout.lib_main_content_card_card, null);
                        View layoutMemberCard = v.findViewById(R.id.layoutMemberCard); // 클릭시 회원증 화면을 여는 영역
                        // The user number travels as the tag so the shared click listener can open
                        // LibMainMemberCardActivity with it.
                        layoutMemberCard.setTag(libCard.getLibUserNo());

                        TextView textId = (TextView) v.findViewById(R.id.textId); // 사용자 성명
                        TextView textPw = (TextView) v.findViewById(R.id.textPw); // 회원번호
                        TextView textIdTitle = (TextView) v.findViewById(R.id.textIdTitle); // '성명'으로 바꾸기 위한 타이틀
                        TextView textPwTitle = (TextView) v.findViewById(R.id.textPwTitle); // '회원번호'로 바꾸기 위한 타이틀
                        TextView textKiMember = (TextView) v.findViewById(R.id.textKimember); // ki회원인 경우 표시
                        TextView textLillMember = (TextView) v.findViewById(R.id.textLillMember); // ILL 회원인 경우 표시
                        Button btnUserNo = (Button) v.findViewById(R.id.btnUserNo); // 대출자번호 버튼
                        ImageButton btnSmart = (ImageButton) v.findViewById(R.id.btnSmart); // 스마트정보인증 버튼

                        // Show type "y" (any case) displays the member number; anything else,
                        // including null, masks it with password dots.
                        if (libCard.getUserNoShowType() != null && libCard.getUserNoShowType().equalsIgnoreCase("y")) {
                            textPw.setTransformationMethod(null); // 회원번호 보여주기
                        } else {
                            textPw.setTransformationMethod(new PasswordTransformationMethod()); // 회원번호 감추기
                        }

                        // A non-null barcode means the card data is complete; otherwise only the
                        // intro text is shown, and tapping it starts the load again.
                        if (libCard.getBarcode() != null) {
                            layoutMemberCard.setOnClickListener(onClick);
                            v.findViewById(R.id.textBarcodeIntro).setVisibility(View.GONE); // 회원증 없는 경우 표시
                            ((TextView) v.findViewById(R.id.textCardEnlarge)).setText("회원증을 누르면 이미지가 상단에 표시됩니다.");

                            textIdTitle.setText("성      명");
                            textPwTitle.setText("회원번호");

                            textId.setText(libCard.getUserName());
                            textPw.setText(libCard.getLibUserNo());

                            // The loan text appears only when the count is non-blank. For example,
                            // loan count "3" and appendix count "1" produce "도서 3건\n부록 1건".
                            if (libCard.getLoanCount() != null && libCard.getLoanCount().trim().length() != 0) {
                                ((TextView) v.findViewById(R.id.textLoanCount)).setText("도서 " + libCard.getLoanCount() + "건\n부록 " + libCard.getAppendixCount() + "건");
                            } else {
                                ((TextView) v.findViewById(R.id.textLoanCount)).setText("");
                            }

                            ((TextView) v.findViewById(R.id.textMyStatus)).setText(libCard.getMyStatus());
                            ((ImageView) v.findViewById(R.id.imageQr)).setImageBitmap(libCard.getQrcode());
                            ((ImageView) v.findViewById(R.id.imageBarcode)).setImageBitmap(libCard.getBarcode());

                            // 회원증 수정 버튼
                            ImageButton btnModify = (ImageButton) v.findViewById(R.id.btnModify);
                            btnModify.setOnClickListener(onClick);

                            // The status and stop date turn red only when the status differs from
                            // "정상" and a non-blank stop date exists; the date is shown followed by
                            // "까지".
                            if (libCard.getMyStatus() != null && !libCard.getMyStatus().equals("정상") && libCard.getLoanStopDate() != null && libCard.getLoanStopDate().trim().length() != 0) {
                                // 정상이 아니고 대출정지일이 있는 경우 빨간 글씨로 정지일 표시
                                ((TextView) v.findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#ff0000"));
                                ((TextView) v.findViewById(R.id.textStopDate)).setTextColor(Color.parseColor("#ff0000"));
                                ((TextView) v.findViewById(R.id.textStopDate)).setText(libCard.getLoanStopDate() + "까지");
                                ((TextView) v.findViewById(R.id.textStopDate)).setVisibility(View.VISIBLE); // 대출 정지일
                            } else {
                                //검정색 글씨
                                ((TextView) v.findViewById(R.id.textMyStatus)).setTextColor(Color.parseColor("#000000"));
                                ((TextView) v.findViewById(R.id.textStopDate)).setVisibility(View.GONE); // 대출 정지일
                            }

                            // KI 회원인 경우만 표시
                            if (libCard.getKiMemberYn() != null && libCard.getKiMemberYn().equalsIgnoreCase("Y")) {
                                textKiMember.setVisibility(View.VISIBLE); // ki회원인 경우 표시
                            } else {
                                textKiMember.setVisibility(View.GONE);
                            }

                            // ILL 회원인 경우 표시
                            if (libCard.getIllMemberYn() != null && libCard.getIllMemberYn().equalsIgnoreCase("Y")) {
                                textLillMember.setVisibility(View.VISIBLE);
                            } else {
                                textLillMember.setVisibility(View.GONE);
                            }

                            // 대출자번호 버튼
                            btnUserNo.setOnClickListener(onClick);
                            // The tag holds the user number that the btnUserNo case shows in a
                            // dialog.
                            btnUserNo.setTag(libCard.getLibUserNo());

                            // 스마트인증 미사용 도서관은 클릭 리스너 없음
                            if (libCard.getUserSmartCertify() != null && libCard.getUserSmartCertify().equalsIgnoreCase("y")) {
                                btnSmart.setSelected(false);
                                btnSmart.setOnClickListener(onClick);
                            } else {
                                btnSmart.setSelected(true);
                                btnSmart.setOnClickListener(null);
                            }
                        } else {
                            v.findViewById(R.id.textBarcodeIntro).setVisibility(View.VISIBLE); // 회원증 없는 경우 표시
                            // Tapping the intro text reloads, for when the card images were not
                            // available.
                            v.findViewById(R.id.textBarcodeIntro).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startThread();
                                }
                            });

                            // 회원증 수정 버튼
                            ImageButton btnModify = (ImageButton) v.findViewById(R.id.btnModify);
                            // The modify button is wired in both branches, so the record can be
                            // edited even when no barcode exists.
                            btnModify.setOnClickListener(onClick);

                            ((TextView) v.findViewById(R.id.textCardEnlarge)).setText("");
                        }

                        layoutCardParents.addView(v, fillParams);
                    } else {
                        // 로그인 실패인 경우 : 로그인창 .xml 표시
                        View v = layoutInflater.inflate(R.layout.lib_main_content_card_login, null);


                        // 인증 필드 표시 여부
                        ArrayList<LoginWindowInfoVO> userInfo = libCard.getLoginWindowList();

                        // SMS fields appear only when the library enables SMS auth and a SIM
                        // operator is present, matching the checks in doLogin and loginBtnClick.
                        if (libCard.getIsSmsAuthUse() != null && libCard.getIsSmsAuthUse().equalsIgnoreCase("Y")) {
                            // SMS 인증 사용인 경우

                            String simOperator = LibropiaUtil.getSimOperator(context);

                            if (simOperator != null && simOperator.trim().length() != 0) {
                                v.findViewById(R.id.layoutSmsAuth).setVisibility(View.VISIBLE);
                            } else {
                                // 디바이스의 통신사정보(SIM카드정보)가 없는 경우 SMS인증을 안함
                                v.findViewById(R.id.layoutSmsAuth).setVisibility(View.GONE);
                            }

                        } else {
                            v.findViewById(R.id.layoutSmsAuth).setVisibility(View.GONE);
                        }

                        EditText editPhoneNum = (EditText) v.findViewById(R.id.editPhoneNum); // 전화번호
                        EditText editAuthNum = (EditText) v.findViewById(R.id.editAuthNum); // 인증번호
                        TextView textTime = (TextView) v.findViewById(R.id.textTime);
                        CheckBox checkAgree = (CheckBox) v.findViewById(R.id.checkAgree);

                        // The display names double as hints, accessibility descriptions and
                        // validation-message prefixes in doLogin.
                        if (userInfo.size() == 2) {
                            // 아이디, 패스워드 2개의 필드만 표시

                            EditText editId = (EditText) v.findViewById(R.id.editId);
                            EditText editPw = (EditText) v.findViewById(R.id.editPw);

                            editId.setText(""); // 아이디
                            editPw.setText(""); // 패스워드

                            // 타입이 텍스트인 경우 글씨가 보여지도록 인풋 타입을 바꿈
                            if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                                editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            } else {
                                editId.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
                            }

                            if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            } else {
                                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
                            }

                            editId.setHint(userInfo.get(0).getDisplayName()); // 아이디 타이틀
                            editId.setContentDescription(userInfo.get(0).getDisplayName()); // 아이디 접근성

                            editPw.setHint(userInfo.get(1).getDisplayName()); // 패스워드 타이틀
                            editPw.setContentDescription(userInfo.get(1).getDisplayName()); // 패스워드 접근성

                            // Passing null for the card-password field and its name makes doLogin
                            // skip that check and lets the password field's Done key submit.
                            loginBtnClick(v.findViewById(R.id.btnLogin), editId, editPw, null, editPhoneNum, editAuthNum, v.findViewById(R.id.btnAuth), textTime, checkAgree,
                                    userInfo.get(0).getDisplayName(), userInfo.get(1).getDisplayName(), null, libCard.getCertifyKind(), libCard.getIsSmsAuthUse());

                        } else if (userInfo.size() == 3) {
                            EditText editId = (EditText) v.findViewById(R.id.editId);
                            EditText editPw = (EditText) v.findViewById(R.id.editPw);
                            EditText editCardPw = (EditText) v.findViewById(R.id.editCardPw);

                            editId.setText(""); // 아이디
                            editPw.setText(""); // 패스워드
                            editCardPw.setText(""); // 대출증비밀번호
                            // The card-password field is made visible only for the three-field
                            // form.
                            editCardPw.setVisibility(View.VISIBLE);

                            if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                                editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            } else {
                                editId.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
                            }

                            if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            } else {
                                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
                            }

                            if (userInfo.get(2).getTextType().equalsIgnoreCase("password")) {
                                editCardPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            } else {
                                editCardPw.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
                            }

                            editId.setHint(userInfo.get(0).getDisplayName());
                            editId.setContentDescription(userInfo.get(0).getDisplayName());

                            editPw.setHint(userInfo.get(1).getDisplayName());
                            editPw.setContentDescription(userInfo.get(1).getDisplayName());

                            editCardPw.setHint(userInfo.get(2).getDisplayName());
                            editCardPw.setContentDescription(userInfo.get(2).getDisplayName());

                            loginBtnClick(v.findViewById(R.id.btnLogin), editId, editPw, editCardPw, editPhoneNum, editAuthNum, v.findViewById(R.id.btnAuth), textTime, checkAgree,
                                    userInfo.get(0).getDisplayName(), userInfo.get(1).getDisplayName(), userInfo.get(2).getDisplayName(), libCard.getCertifyKind(), libCard.getIsSmsAuthUse());
                        }

                        layoutCardParents.addView(v, fillParams);
                    }
                } else {
                    // 미동의 회원인 경우
                    View v = layoutInflater.inflate(R.layout.lib_main_content_card_temp, null);

                    // The temp card is offered unless the flag is null or equals "N" in any case.
                    // For example, "Y" or "" shows the form, while "n" or null shows the
                    // not-provided text.
                    if (libCard.getIsTempCardUse() != null && libCard.getIsTempCardUse().equalsIgnoreCase("N") == false) {
                        v.findViewById(R.id.layoutTempCard).setVisibility(View.VISIBLE); // 임시회원증 사용가능
                        v.findViewById(R.id.textNoTempCardUse).setVisibility(View.GONE); // 임시회원증  미제공

                        View btnCreate = v.findViewById(R.id.btnCreate);
                        View btnDel = v.findViewById(R.id.btnDel);

                        btnCreate.setOnClickListener(onClick);
                        // Both buttons carry this render's libCard as their tag for doTempLogin
                        // and the delete case.
                        btnCreate.setTag(libCard);
                        btnDel.setOnClickListener(onClick);
                        btnDel.setTag(libCard);

                        // Reassigned on each temp render, so doTempLogin always reads the field
                        // that is currently shown.
                        editMember = (EditText) v.findViewById(R.id.editMember);
                        editMember.setText(""); // 회원번호 등록용 EditText

                        // With a stored temp number, the number and its images are shown; without
                        // one, the message view is shown instead.
                        if (libCard.getTempUserNo() != null && libCard.getTempUserNo().trim().length() != 0) {
                            v.findViewById(R.id.layoutTempBarcode).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.tempCardMsgView).setVisibility(View.GONE);

                            ((TextView) v.findViewById(R.id.textTempUserNo)).setText(libCard.getTempUserNo());
                            ((ImageView) v.findViewById(R.id.imageTempQr)).setImageBitmap(libCard.getQrcode());
                            ((ImageView) v.findViewById(R.id.imageTempBarcode)).setImageBitmap(libCard.getBarcode());
                        } else {
                            v.findViewById(R.id.layoutTempBarcode).setVisibility(View.GONE);
                            v.findViewById(R.id.tempCardMsgView).setVisibility(View.VISIBLE);
                        }

                        layoutCardParents.addView(v, fillParams);

                        editMember.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                    // The Done key goes through btnCreate so doTempLogin receives
                                    // the libCard tag set above.
                                    doTempLogin(btnCreate);
                                    return true;
                                }
                                return false;
                            }
                        });
                    } else {
                        // 임시회원증 미표시
                        v.findViewById(R.id.textNoTempCardUse).setVisibility(View.VISIBLE); // 임시회원증  미제공
                        v.findViewById(R.id.layoutTempCard).setVisibility(View.GONE); // 임시회원증 사용가능
                        layoutCardParents.addView(v, fillParams);
                    }
                }
            }
        }
    };

    /**
     * Called by the SMS receiver with the field from the current login render, and it fills in the
     * auth number when the message matches.
     */
    private void checkSMS(Intent intent, EditText editAuthNum) {
        String action = intent.getAction();
        String MSG_TYPE = "android.provider.Telephony.SMS_RECEIVED";

        if (action.equals(MSG_TYPE)) { // 메시지 수신
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String message = null;
                // Each PDU is parsed, but the loop overwrites message, so only the body of the
                // last PDU is examined.
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdusObj.length];

                for (int i = 0; i < pdusObj.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    message = messages[i].getDisplayMessageBody();
                }

                // The text between the last '[' and the last ']' becomes the code. For example, a
                // body that contains the fixed marker and ends with "[482913]" yields "482913".
                if (message != null && message.contains("[리브로피아]") && message.contains("[") && message.contains("]")) {
                    // 마지막 [ ] 안의 값을 인증번호로 사용
                    int startIndex = message.lastIndexOf("[");
                    int endIndex = message.lastIndexOf("]");

                    String authNum = message.substring(startIndex + 1, endIndex);
                    editAuthNum.setText(authNum); // 인증번호 자동 인식
                }
            }
        }
    }

    private void showTime(EditText editPhoneNum, TextView textTime, View btnAuth) {
        // Any running countdown is cancelled first, so repeated send taps restart the two minutes
        // instead of stacking timers.
        stopTimer();

        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss"); // 인증 시간 2분
        // 120,000 ms with a 1,000 ms tick; the remaining time is formatted as mm:ss, so 90,000 ms
        // shows "01:30".
        countTimer = new CountDownTimer(1000 * 60 * 2, 1000) {
            public void onTick(long millisUntilFinished) {
                textTime.setText(sdf.format(new Date(millisUntilFinished)));
            }

            public void onFinish() {
                // On expiry the phone field and send button return to their initial state so a new
                // code can be requested.
                editPhoneNum.setEnabled(true);
                editPhoneNum.setFocusable(true);

                textTime.setText("");

                btnAuth.setBackgroundResource(R.drawable.btn_send_auth); // 인증번호 발송
                stopTimer();
            }
        }.start();
    }

    /**
     * Called from showTime, onFinish, onStop and a failed send; it is a no-op when no timer
     * exists.
     */
    private void stopTimer() {
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }

    // 이벤트 핸들러
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all clickable views of every layout, and the view id picks the
            // action.
            switch (v.getId()) {
                case R.id.btnCreate:
                    // 임시회원증 등록
                    doTempLogin(v);
                    break;
                case R.id.btnDel:
                    // 임시회원증 삭제
                    UserInfoVO libCard = (UserInfoVO) v.getTag();

                    if (libCard != null) {
                        if (libCard.getTempUserNo() != null && libCard.getTempUserNo().trim().length() != 0) {
                            if (libCard.getLibCode() != null && libCard.getLibCode().trim().length() != 0) {
                                // Removes this library's cached card rows, blanks its temp number,
                                // then reloads so the temp form is shown empty.
                                cardListHelper.deleteLibCard(libCard.getLibCode()); // 회원증정보 삭제
                                manageHelper.updateTempUserNo(libCard.getLibCode(), ""); // 임시회원번호 빈값으로 수정
                                startThread(); // 회원증 다시 불러오기
                            } else {
                                // Reached only when a temp number exists but the tag's library
                                // code is blank.
                                LibropiaUtil.showMsgWindow(context, "알림", "도서관 부호를 알 수 없습니다.", "확인");
                            }
                        } else {
                            LibropiaUtil.showMsgWindow(context, "알림", "삭제대상 회원증이 존재하지 않습니다.", "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(context, "알림", "회원 정보를 알 수 없습니다.", "확인");
                    }
                    break;
                case R.id.btnModify:
                    // 회원증수정 버튼
                    Intent activity = new Intent(context, LibModifyActivity.class);
                    // The result returns to this fragment's onActivityResult, which reloads only
                    // on RESULT_OK.
                    startActivityForResult(activity, GlobalVariable.MODIFY_ACTIVITY);
                    break;
                case R.id.btnSmart:
                    // The unselected state means smart certification is enabled; selected buttons
                    // have no listener in the current render.
                    if (!v.isSelected()) {
                        PackageManager pm = context.getPackageManager();

                        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            // The scanner opens only after the camera permission is granted; a
                            // denial does nothing.
                            TedPermission.with(getActivity()).setPermissions(Manifest.permission.CAMERA).setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    Intent i = new Intent(context, CaptureActivity.class);
                                    // This starts from the activity, so the result for request BARCODE_SMARTPHONE_ACTIVITY
                                    // goes to the activity's onActivityResult and not to this
                                    // fragment's.
                                    context.startActivityForResult(i, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
                                }

                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {
                                }
                            }).check();
                        } else {
                            // Devices without a camera get a dialog instead of a permission
                            // request.
                            LibropiaUtil.showMsgWindow(context, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(context, "알림", "스마트폰 인증을 사용하지 않는 도서관입니다..", "확인");
                    }
                    break;
                case R.id.btnUserNo:
                    // 대출자번호 버튼
                    if (v.getTag() != null) {
                        // The tag is the user number set when the card was rendered.
                        String userNo = (String) v.getTag();

                        if (userNo != null) {
                            LibropiaUtil.showMsgWindow(context, "대출자번호", userNo, "확인");
                        }
                    }
                    break;
                case R.id.layoutMemberCard:
                    // 회원번호로 회원증 화면 열기

                    if (v.getTag() != null) {
                        // The tag is the library user number set on layoutMemberCard, despite the
                        // variable name.
                        String tempUserNo = (String) v.getTag();

                        if (tempUserNo != null && tempUserNo.trim().length() != 0) {
                            // The number is passed as the "libUserNo" extra to the member card
                            // screen.
                            Intent intent = new Intent(context, LibMainMemberCardActivity.class);
                            intent.putExtra("libUserNo", tempUserNo);
                            startActivity(intent);
                        } else {
                            LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 알 수 없습니다.", "확인");
                        }
                    } else {
                        LibropiaUtil.showMsgWindow(context, "알림", "회원 번호를 알 수 없습니다.", "확인");
                    }
                    break;
            }
        }
    };

    // 회원 로그인
    private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute; cancelling it cancels the task.
         */
        private ProgressDialog progressDialog = null;

        /**
         * Filled in doInBackground and read again in onPostExecute to store the login in the
         * manage DB.
         */
        private String libCode = null;
        private String userId = null;
        private String userPw = null;
        private String userCardPw = null;

        private String certifyId = null; // 회원증 인증방법 아이디
        private String phoneNum = null; // 전화번호

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            // Cancelling the dialog cancels the task, and a cancelled AsyncTask runs onCancelled
            // instead of onPostExecute, so no result is stored or shown.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoginAsyncTask.this.cancel(true);
                }
            });

            // The window may already be gone, so a failure to show the dialog is logged and the
            // request still runs.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;

            // Resources and context need an attached fragment; when detached, null is returned and
            // onPostExecute skips everything.
            if (isAdded() == true) {
                // The library code is read again here rather than passed in, so it matches the
                // most recent selection.
                libCode = LibropiaUtil.getSharedData(context, getResources().getString(R.string.last_user_use_lib_code));
                userId = strData[0];
                userPw = strData[1];
                userCardPw = strData[2]; // 대출증비밀번호
                certifyId = strData[3];
                phoneNum = strData[4]; // 전화번호
                String authNum = strData[5]; // 인증번호

                // The library code, id, password and certifyId are required; when one is missing,
                // no request is made and onPostExecute shows the communication error.
                if (libCode != null && libCode.length() != 0 && userId != null && userPw != null && certifyId != null) {
                    // 도서관코드 / 아이디 / 패스워드 / 인증방법은 필수, 대출증비밀번호는 선택

                    if (userCardPw == null) {
                        userCardPw = "";
                    }

                    String tempId = userId; // 회원ID
                    tempId = LibropiaUtil.getEncodedStr(tempId);

                    String tempPw = userPw; // 회원비밀번호
                    tempPw = LibropiaUtil.getEncodedStr(tempPw);

                    String tempCardPw = userCardPw; // 대출증비밀번호

                    // An empty card password is sent as-is; only a non-blank one goes through
                    // getEncodedStr.
                    if (tempCardPw != null && tempCardPw.trim().length() != 0) {
                        tempCardPw = LibropiaUtil.getEncodedStr(tempCardPw);
                    }

                    StringBuffer sb = new StringBuffer();
                    sb.append(getResources().getString(R.string.url_libropia_web));

                    // serviceNum 0 selects MB_04_03_01_SERVICE and 1 selects MB_04_03_03_SERVICE,
                    // using the value from the latest load.
                    if (serviceNum == 0) {
                        sb.append("serviceName=" + "MB_04_03_01_SERVICE"); // 비통합
                    } else {
                        sb.append("serviceName=" + "MB_04_03_03_SERVICE"); // 통합
                    }

                    sb.append("&userId=" + LibropiaUtil.getUserId(context, true, true));
                    sb.append("&encryptFromId=Y");
                    sb.append("&libCode=" + libCode);
                    sb.append("&libUserId=" + tempId);
                    sb.append("&libUserPw=" + tempPw);
                    sb.append("&libCardPw=" + tempCardPw);
                    sb.append("&certifyId=" + certifyId);
                    // The auth number and phone number are empty strings when SMS verification was
                    // not used.
                    sb.append("&authNum=" + authNum);
                    sb.append("&handPhone=" + phoneNum);
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                    libropiaData = LibData.getLoginResult(sb.toString());
                }
            }

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // The dialog is dismissed only when it is showing and the task was not cancelled; show
            // and dismiss failures are both logged.
            if (progressDialog != null && progressDialog.isShowing() == true && isCancelled() == false) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            // A result that arrives after detach is dropped without dialogs or DB writes.
            if (isAdded() == true) {
                if (libropiaData != null && libropiaData.isNetworkSuccess() == true) {
                    if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                        if (libropiaData.getContent() != null) {
                            // The content must be exactly three non-blank strings; a different
                            // length or any blank entry shows the invalid-data error.
                            String[] ebookInfo = (String[]) libropiaData.getContent();

                            if (ebookInfo.length == 3 && ebookInfo[0] != null && ebookInfo[0].length() != 0 &&
                                    ebookInfo[1] != null && ebookInfo[1].trim().length() != 0 && ebookInfo[2] != null && ebookInfo[2].trim().length() != 0) {

                                // The three values are trimmed and stored with the library code,
                                // id and password, and "Y" is saved for the library.
                                manageHelper.updateLibData(context, libCode, userId, userPw, ebookInfo[0].trim(), ebookInfo[1].trim(), ebookInfo[2].trim(), "Y"); // 로그인 성공 - 도서관 목록 갱신

                                // The reload re-renders from the updated DB, and the activity is
                                // notified to refresh its library state.
                                startThread();
                                ((LibMainActivity) context).changeLibState();

                                LibropiaUtil.showMsgWindow(context, "알림", "인증 되었습니다.", "확인");
                            } else {
                                LibropiaUtil.showMsgWindow(context, "오류", "데이터가 올바르지 않습니다.", "확인");
                            }
                        }
                    } else {
                        // A non-empty server message is shown as-is; otherwise a default failure
                        // text is shown.
                        String msg;

                        if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                            msg = libropiaData.getResultMsg();
                        } else {
                            msg = "인증 되지 않았습니다.";
                        }

                        LibropiaUtil.showMsgWindow(context, "오류", msg, "확인");
                    }
                } else {
                    // A null result or a network failure gets the shared communication-error
                    // message.
                    LibropiaUtil.showMsgWindow(context, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                }
            }
        }

        /**
         * Nothing extra is done on cancel; the dialog was already closed by its cancel action.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // SMS 인증번호 전송
    private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The toast confirms only that the request started; the send result is reported in
            // onPostExecute.
            Toast.makeText(context, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;

            // When detached, null is returned and onPostExecute does nothing.
            if (isAdded() == true) {
                String phoneNum = strData[0];

                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=" + "MB_04_07_01_SERVICE");
                sb.append("&userId=" + LibropiaUtil.getUserId(context, true, true));
                sb.append("&encryptFromId=Y");
                // The phone number was checked as numbers-only in loginBtnClick and is appended
                // without encoding.
                sb.append("&receiver=" + phoneNum);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                // This request goes through LibropiaData's simple JSON call rather than LibData.
                libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
            }

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (isAdded() == true) {
                if (libropiaData != null && libropiaData.isNetworkSuccess() == true) {
                    // A result code of "Y" in any case counts as sent; the countdown keeps running
                    // for code entry.
                    if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equalsIgnoreCase("Y")) {
                        Toast.makeText(context, "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        String msg;

                        if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                            msg = libropiaData.getResultMsg();
                        } else {
                            msg = "발송 되지 않았습니다.";
                        }

                        // A rejected send stops the countdown before the error dialog appears.
                        stopTimer();

                        LibropiaUtil.showMsgWindow(context, "오류", msg, "확인");
                    }
                } else {
                    LibropiaUtil.showMsgWindow(context, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                    // On a network failure, the error is shown and then the countdown stops.
                    stopTimer();
                }
            }
        }

        /**
         * Reached when the SMS receiver cancels the request; no toast or dialog is shown, and the
         * countdown keeps running.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
