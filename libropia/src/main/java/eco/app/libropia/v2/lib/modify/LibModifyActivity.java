/*
 * Lets the user re-enter the login details for the library used last, checks them against a web
 * service, and on success saves the updated account in the local library database. onCreate reads
 * the stored library code, picks one of two service names, and decides whether the SMS
 * verification section is shown. It then starts LibCardAsyncTask, which loads that library's
 * login-field layout from the database and hands it to setLoginWindow and setLoginTextSetting.
 * Those methods store the field descriptors and the SMS flag as tags on the login button, and the
 * click handler reads the tags back to validate input before it starts LoginAsyncTask. In the
 * optional SMS path, AuthAsynctask asks for a code and a two-minute countdown runs; a receiver
 * that is registered only between onResume and onPause fills in the code from incoming messages.
 */
package eco.app.libropia.v2.lib.modify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LibModifyActivity extends AppCompatActivity {
    /**
     * Created in LoginAsyncTask.onPreExecute and dismissed in its onPostExecute; it is a field so
     * that both callbacks reach the same dialog.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The running two-minute countdown, or null when none is running; only showTime and stopTimer
     * assign it.
     */
    private CountDownTimer countTimer = null;
    /**
     * The latest send-code request, kept so that checkSMS can cancel it once a code has arrived by
     * SMS.
     */
    private AuthAsynctask authTask = null;

    private LinearLayout layoutSmsAuth = null;
    private EditText loginIdText = null;
    private EditText loginPwText = null;
    private EditText loginHomePwText = null;
    private EditText editPhoneNum = null;
    private EditText editAuthNum = null;
    private TextView textTime = null;

    private CheckBox checkAgree = null;
    private Button btnAuth = null;
    private Button btnLogin = null;
    private Button btnFirst = null;
    private Button btnSecond = null;
    private LinearLayout layoutProgress = null;

    /**
     * Taken from the launching intent; when true, and the loaded card allows e-book use,
     * setLoginWindow shows the two card-type buttons.
     */
    private boolean isEbookLogin = false;

    /**
     * Set in onCreate to 1 when the library's associate-member flag is "Y" (case-insensitive),
     * otherwise 0; it selects the service name the login request uses.
     */
    private int serviceNum = 0;

    /**
     * One listener for every clickable view, dispatching on the view id; a view whose id has no
     * case, such as layoutLogin, does nothing when tapped.
     */
    private View.OnClickListener onClick =  new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnClose:
            case R.id.layoutParents:
                finish();
                break;

            // The send-code path requires the consent box and a digits-only phone number, then
            // locks the phone field, swaps the button image, restarts the countdown and sends the
            // request.
            case R.id.btnAuth:
                boolean isAgreed = checkAgree.isChecked();
                if(isAgreed == false) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                    return;
                }

                String phoneNum = editPhoneNum.getText().toString().trim();
                if(phoneNum.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호를 입력하세요.", "확인");
                    return;
                } else if(!LibropiaUtil.isValidNumberOnly(phoneNum)) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
                    return;
                }

                // The phone field stays disabled until the countdown's onFinish enables it again.
                editPhoneNum.setEnabled(false);
                editPhoneNum.setFocusable(true);
                btnAuth.setBackgroundResource(R.drawable.btn_send_mail_repeat);

                // showTime cancels any running timer first, so pressing again restarts the
                // countdown at 02:00.
                showTime();

                authTask = new AuthAsynctask();
                authTask.execute(phoneNum);

                break;

            // The two card buttons act as a pair; tapping the one already selected does nothing,
            // so the database reload runs only when the choice changes.
            case R.id.btnFirst:
                if(!btnFirst.isSelected()) {
                    btnFirst.setSelected(true);
                    btnSecond.setSelected(false);

                    // "L" or "E" reaches LibCardAsyncTask as the card type passed to
                    // getLibMainUserInfo.
                    new LibCardAsyncTask().execute("L"); // 1D카드
                }
                break;
            case R.id.btnSecond:

                if(!btnSecond.isSelected()) {
                    btnFirst.setSelected(false);
                    btnSecond.setSelected(true);

                    new LibCardAsyncTask().execute("E"); // E카드
                }
                break;

            case R.id.btnLogin:
                // Both tags are set only by setLoginTextSetting, so until LibCardAsyncTask has
                // delivered a layout with at least two fields the login button does nothing.
                if(v.getTag() == null || v.getTag(R.string.key_btn_login_sms) == null) {
                    break;
                }

                String smsAuthUseYn = (String) v.getTag(R.string.key_btn_login_sms);
                String phoneNum1 = "";
                String authNum1 = "";
                // The SMS checks apply only when the library uses SMS authentication and the
                // device reports a SIM operator, the same condition onCreate uses to show the SMS
                // section; otherwise the phone and code values are sent as empty strings.
                if(smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y")) {  //문자인증을 사용하는 도서관 처리
                    String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
                    if(simOperator != null && simOperator.trim().length() != 0) {
                        if(checkAgree.isChecked() == false) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
                            return;
                        }

                        phoneNum1 = editPhoneNum.getText().toString().trim();
                        authNum1 = editAuthNum.getText().toString().trim();

                        if(phoneNum1.length() == 0) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "전화번호를 입력하세요.", "확인");
                            return;
                        }

                        if(authNum1.length() == 0) {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
                            return;
                        }
                    }
                }

                // The tag holds the field descriptors in order: index 0 for the id, 1 for the
                // password, 2 for an optional third password; certifyKindId comes from the first
                // entry and stays null for shorter lists, which makes LoginAsyncTask return null.
                ArrayList<LoginWindowInfoVO> userInfo = (ArrayList<LoginWindowInfoVO>) v.getTag();
                String loginId = loginIdText.getText().toString().trim();
                String loginPw = loginPwText.getText().toString().trim();
                String loginHomePw = loginHomePwText.getText().toString().trim();

                String idDisplayName = "";
                String pwDisplayName = "";
                String homePwDisplayName = "";
                String certifyKindId = null;

                if(userInfo.size() > 1) {
                    idDisplayName = userInfo.get(0).getDisplayName();
                    pwDisplayName = userInfo.get(1).getDisplayName();
                    certifyKindId = userInfo.get(0).getCertifyKindId();
                }
                if(userInfo.size() > 2) {
                    homePwDisplayName = userInfo.get(2).getDisplayName();
                }

                // The display names from the descriptors are used only to build these prompts for
                // empty fields.
                if(loginId.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", idDisplayName + " 입력하세요.", "확인");
                    return;
                } else if(loginPw.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", pwDisplayName +" 입력하세요.", "확인");
                    return;
                }

                // The third field is required only while it is visible, which setLoginTextSetting
                // arranges for three-entry layouts.
                if(loginHomePwText.getVisibility() == View.VISIBLE && loginHomePw.length() == 0) {
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "알림", homePwDisplayName +" 입력하세요.", "확인");
                    return;
                }

                // doInBackground reads these six values by position, so this argument order must
                // match indexes 0 to 5 there.
                new LoginAsyncTask().execute(loginId, loginPw, loginHomePw, certifyKindId, phoneNum1, authNum1);

                break;
            }
        }
    };

    /**
     * Sends the entered credentials to the login service and, on success, writes the returned
     * values into the library management table; the fields are filled in doInBackground and read
     * again in onPostExecute.
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        private String libCode = null;
        private String userId = null;
        private String userPw = null;
        private String userCardPw = null;
        private String certifyId = null;
        private String phoneNum = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LibModifyActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            // Cancelling the dialog, for example with the back key, cancels the task; AsyncTask
            // then calls onCancelled instead of onPostExecute, so no result is handled.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0) {
                    LoginAsyncTask.this.cancel(true);
                }
            });
            // show can throw once the activity's window is gone; the exception is only logged and
            // the request still runs.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }  catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected eco.app.libropia.v2.model.LibropiaDataVO doInBackground(String... strData)
        {
            LibropiaDataVO loginResult = null;

            // The library code is read again from shared data under the same key onCreate uses.
            libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
            userId = strData[0];
            userPw = strData[1];
            userCardPw = strData[2];
            certifyId = strData[3];
            phoneNum = strData[4];
            String authNum = strData[5];

            // A missing library code or required value makes the task return null, which
            // onPostExecute reports as a communication failure.
            if(libCode.length() == 0 || userId == null || userPw == null || certifyId == null) {
                return null;
            }

            if(userCardPw == null) {
                userCardPw = "";
            }

            // The id and password always pass through getEncodedStr, while the card password is
            // encoded only when it is non-blank, so an empty one is sent empty.
            String tempId = userId;
            tempId = LibropiaUtil.getEncodedStr(tempId);

            String tempPw = userPw;
            tempPw = LibropiaUtil.getEncodedStr(tempPw);

            String tempCardPw = userCardPw;
            if(tempCardPw != null && tempCardPw.trim().length() != 0) {
                tempCardPw = LibropiaUtil.getEncodedStr(tempCardPw);
            }

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            // serviceNum picks the service name, as set in onCreate from the library's
            // associate-member flag.
            if(serviceNum == 0) {
                sb.append("serviceName=MB_04_03_02_SERVICE");
            } else {
                sb.append("serviceName=MB_04_03_04_SERVICE ");
            }
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + libCode);
            sb.append("&libUserId=" + tempId);
            sb.append("&libUserPw=" + tempPw);
            sb.append("&libCardPw=" + tempCardPw);
            sb.append("&certifyId=" + certifyId);
            // The code and phone number are sent as typed; both are empty strings when the SMS
            // path was skipped.
            sb.append("&authNum=" + authNum);  // 문자 인증번호
            sb.append("&handPhone=" + phoneNum);  // 휴대폰 번호

            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            loginResult = LibData.getLoginResult(sb.toString());

            return loginResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            // The dialog is dismissed only while it is still showing and the task was not
            // cancelled; the same window exceptions as in show are caught.
            if (progressDialog != null && progressDialog.isShowing())
            {
                if (!isCancelled())
                {
                    try
                    {
                        progressDialog.dismiss();
                    } catch (WindowManager.BadTokenException e) {
                        LibropiaLog.show(e.getMessage());
                    }  catch (IllegalArgumentException e) {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }

            // There are three outcomes: network failure, a result code other than "Y" shown with
            // the server's message or a default, and "Y" with the payload handled below.
            if (libropiaData != null && libropiaData.isNetworkSuccess()) {  // Network Success
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {  // resultCode Y
                    // The payload must be a String array of exactly three non-empty values; for
                    // example a two-element array, or one with an empty entry, shows the data
                    // error, while a null payload with code "Y" shows nothing and leaves the
                    // screen open.
                    String[] ebookInfo = (String[]) libropiaData.getContent();
                    if (ebookInfo != null) {  // 전자책 로그인 성공 시 처리
                        if(ebookInfo.length == 3 && ebookInfo[0] != null && ebookInfo[0].length() != 0 && ebookInfo[1] != null && ebookInfo[1].length() != 0 && ebookInfo[2] != null && ebookInfo[2].length() != 0) {
                            // The stored account is updated with the plain id and password, not
                            // the encoded ones, plus the three returned values; then that
                            // library's card rows flagged "Y" are deleted.
                            new LibManageListDBHelper(getApplicationContext()).updateLibData(LibModifyActivity.this, libCode, userId, userPw, ebookInfo[0], ebookInfo[1], ebookInfo[2], "Y");
                            new LibCardListDBHelper(getApplicationContext()).deleteLibCard(libCode, "Y");
                            // Confirming this dialog sets RESULT_OK and closes the screen.
                            showMsgWindowFinish(LibModifyActivity.this, "알림", "수정 되었습니다.", "확인");
                        } else {
                            LibropiaUtil.showMsgWindow(LibModifyActivity.this, "오류", "데이터가 올바르지 않습니다.", "확인");
                        }
                    }
                } else {  // resultCode else
                    String msg = "인증 되지 않았습니다.";

                    if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    }

                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "오류", msg, "확인");
                }
            } else {  // Network Fail
                LibropiaUtil.showMsgWindow(LibModifyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

    }

    /**
     * Reads the user's login layout for the current library and card type from the local database
     * off the main thread, showing the progress overlay meanwhile.
     */
    private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserInfoVO doInBackground(String... strData)
        {
            UserInfoVO libCard = null;

            // Exactly one argument, the card type, is expected; anything else returns null, which
            // setLoginWindow ignores, leaving the form unchanged.
            if(strData.length != 1) {
                return libCard;
            }
            String certifyType = strData[0];

            String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

            LibManageListDBHelper libManageListDBHelper = new LibManageListDBHelper(getApplicationContext());
            libCard = libManageListDBHelper.getLibMainUserInfo(LibModifyActivity.this, libCode, certifyType);

            return libCard;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(UserInfoVO libCard)
        {
            // The form is filled before the overlay is hidden, and the overlay is hidden even when
            // the result is null.
            setLoginWindow(libCard);

            layoutProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id looked up below, because the fields are used
        // without null checks.
        setContentView(R.layout.lib_login);

        layoutSmsAuth = (LinearLayout) findViewById(R.id.layoutSmsAuth);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        loginIdText = (EditText) findViewById(R.id.loginIdText);
        loginPwText = (EditText) findViewById(R.id.loginPwText);
        loginHomePwText = (EditText) findViewById(R.id.loginHomePwText);
        editPhoneNum = (EditText) findViewById(R.id.editPhoneNum);
        editAuthNum = (EditText) findViewById(R.id.editAuthNum);
        textTime = (TextView) findViewById(R.id.textTime);

        checkAgree = (CheckBox) findViewById(R.id.checkAgree);

        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        findViewById(R.id.layoutLogin).setOnClickListener(onClick);  // 로그인 영역 클릭이 상위 레이아웃으로 전달되지 않도록 처리
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        btnAuth = (Button) findViewById(R.id.btnAuth);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnFirst = (Button) findViewById(R.id.btnFirst);
        btnSecond = (Button) findViewById(R.id.btnSecond);

        btnLogin.setOnClickListener(onClick);
        btnAuth.setOnClickListener(onClick);

        // 전자책 로그인 여부
        if(getIntent().hasExtra("isEbookLogin")) {
            isEbookLogin = getIntent().getBooleanExtra("isEbookLogin", false);
        }

        // With no stored library code, serviceNum stays 0 and the SMS section keeps its visibility
        // from the layout.
        String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
        if(libCode != null && libCode.trim().length() != 0) {
            LibInfoVO lib = new LibManageListDBHelper(getBaseContext()).getLib(libCode);

            // For example, a flag of "y" gives serviceNum 1, while an empty or null flag, or no
            // library row, gives 0.
            if(lib != null && !TextUtils.isEmpty(lib.getIsAssocMemberYn()) && lib.getIsAssocMemberYn().equalsIgnoreCase("Y")) {
                serviceNum = 1;
            } else {
                serviceNum = 0;
            }

            // The SMS section is shown only when the library uses SMS authentication and a SIM
            // operator is reported, and then the phone field is pre-filled with the device's
            // number.
            if(lib != null && lib.getIsSmsAuthUseYn() != null && lib.getIsSmsAuthUseYn().equalsIgnoreCase("Y")) {
                String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
                if(simOperator == null || simOperator.trim().length() == 0) {
                    layoutSmsAuth.setVisibility(View.GONE);
                } else {
                    layoutSmsAuth.setVisibility(View.VISIBLE);
                    editPhoneNum.setText(LibropiaUtil.getUserPhoneNum(getBaseContext()));
                }
            } else {
                layoutSmsAuth.setVisibility(View.GONE);
            }
        }

        // The first load always asks for the "L" card layout, whatever card type was chosen
        // before.
        new LibCardAsyncTask().execute("L"); // 1D카드
    }

    /**
     * Acts only on a card whose descriptor list has two or more entries; a null card, a null list
     * or a shorter list leaves the form as it was.
     */
    private void setLoginWindow(UserInfoVO libCard) {
        if(libCard == null) {
            return;
        }
        if(libCard.getLoginWindowList() == null) {
            return;
        }
        if(libCard.getLoginWindowList().size() >= 2) {
            TextView msgText = (TextView)findViewById(R.id.loginWinMsgText);
            msgText.setText(getResources().getString(R.string.login_window_msg));

            ArrayList<LoginWindowInfoVO> loginInfoList = libCard.getLoginWindowList();

            // 전자책
            if(isEbookLogin && libCard.getCertifyEbookUse() != null && libCard.getCertifyEbookUse().equalsIgnoreCase("y")) {  // 전자책 컨텐츠 접근
                // 카드 선택 버튼 표시
                findViewById(R.id.layoutBtns).setVisibility(View.VISIBLE);

                // The card-type buttons get the listener only here, so they stay inactive unless
                // the e-book conditions hold.
                btnFirst.setOnClickListener(onClick);
                btnSecond.setOnClickListener(onClick);

                btnFirst.setTag(libCard);
                btnSecond.setTag(libCard);
            }

            // The saved id and password from the database row are passed along to pre-fill the
            // fields.
            setLoginTextSetting(loginInfoList, libCard.getUserId(), libCard.getUserPw(), libCard.getIsSmsAuthUse());
        }
    }

    /**
     * Stores the descriptors and SMS flag on the login button for the click handler, then sets
     * each field's input type from its text type: "password" (any case) masks the text, and any
     * other value gives plain text.
     */
    private void setLoginTextSetting(ArrayList<LoginWindowInfoVO> userInfo, String userId, String userPw, String isSmsUse) {
        btnLogin.setTag(userInfo);
        btnLogin.setTag(R.string.key_btn_login_sms, isSmsUse);
        // Two entries hide the third field; lists longer than three get only the tags and saved
        // values below, with no field setup.
        if(userInfo.size() == 2) {
            loginHomePwText.setVisibility(View.GONE);
            if(userInfo.get(0).getTextType().equalsIgnoreCase("password")) {  // id
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_CLASS_TEXT);
            }
            if(userInfo.get(1).getTextType().equalsIgnoreCase("password")) {  // pw
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_CLASS_TEXT);
            }

            loginIdText.setHint(userInfo.get(0).getDisplayName());
            loginIdText.setContentDescription(userInfo.get(0).getDisplayName());
            loginPwText.setHint(userInfo.get(1).getDisplayName());
            loginPwText.setContentDescription(userInfo.get(1).getDisplayName());
        } else if(userInfo.size() == 3) {
            loginHomePwText.setVisibility(View.VISIBLE);
            // Only the three-entry layout clears the fields; the two-entry path keeps earlier text
            // unless a saved value replaces it below.
            loginIdText.setText("");
            loginPwText.setText("");
            loginHomePwText.setText("");

            if(userInfo.get(0).getTextType().equalsIgnoreCase("password")) {  // id
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                loginIdText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_CLASS_TEXT);
            }
            if(userInfo.get(1).getTextType().equalsIgnoreCase("password")) {  // pw
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                loginPwText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_CLASS_TEXT);
            }
            if(userInfo.get(2).getTextType().equalsIgnoreCase("password")) {  // pw
                loginHomePwText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                loginHomePwText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_CLASS_TEXT);
            }

            loginIdText.setHint(userInfo.get(0).getDisplayName());
            loginIdText.setContentDescription(userInfo.get(0).getDisplayName());
            loginPwText.setHint(userInfo.get(1).getDisplayName());
            loginPwText.setContentDescription(userInfo.get(1).getDisplayName());
            loginHomePwText.setHint(userInfo.get(2).getDisplayName());
            loginHomePwText.setContentDescription(userInfo.get(2).getDisplayName());
        }

        // 저장된 로그인 정보 설정
        if(userId != null && userId.trim().length() != 0) {
            loginIdText.setText(userId);
        }
        if(userPw != null && userPw.trim().length() != 0) {
            loginPwText.setText(userPw);
        }
    }

    /**
     * Shows a one-button dialog whose button sets RESULT_OK on the given activity and closes it; a
     * window exception is only logged, so the activity then stays open with no dialog.
     */
    private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg) {
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Asks the server to send a verification code to the given phone number; the click handler
     * starts the countdown just before this runs.
     */
    private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(LibModifyActivity.this, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            String phoneNum = strData[0];

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_04_07_01_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&receiver=" + phoneNum);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // Uses the simple JSON result call, unlike the login task, which uses
            // LibData.getLoginResult.
            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                // On a "Y" result code (any case), only a toast appears and the countdown keeps
                // running.
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equalsIgnoreCase("Y")) {
                    Toast.makeText(getBaseContext(), "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    String msg = "발송 되지 않았습니다.";
                    if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    }
                    // On a refused send or a network failure, the countdown text is cleared and
                    // the timer stopped before the error is shown.
                    textTime.setText("");
                    stopTimer();
                    LibropiaUtil.showMsgWindow(LibModifyActivity.this, "오류", msg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibModifyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                textTime.setText("");
                stopTimer();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Passes every received broadcast to checkSMS; it is registered in onResume and unregistered
     * in onPause, so codes are caught only while the screen is in the foreground.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkSMS(intent);
        }
    };

    /**
     * Joins the bodies of all PDUs in the broadcast, in order, into one message and extracts a
     * bracketed code from it.
     */
    private void checkSMS(Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras(); //sms 전문을 받음
            if (bundle != null) {
                String message = null;
                //Object객체는 pdu 형식으로 생성
                Object[] pdusObj = (Object[])bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdusObj.length];
                //PDU 포멧을 분석하여 SMS 메시지 파싱
                for (int i = 0; i < pdusObj.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    //메시지 가져옴
                    message = (message == null ? "" : message) + messages[i].getDisplayMessageBody();
                }
                if(message != null) {
                    // The code is the text between the last "[" and the last "]"; for example, a
                    // message ending "... [482913]" gives "482913", provided it also contains the
                    // required bracketed marker.
                    if(message.contains("[리브로피아]") && message.contains("[") && message.contains("]")) {
                        int startIndex = message.lastIndexOf("[");
                        int endIndex = message.lastIndexOf("]");
                        String authNum = message.substring(startIndex+1, endIndex);

                        editAuthNum.setText(authNum);

                        // Cancelling the send-code task once a code arrives means AsyncTask calls
                        // onCancelled instead of onPostExecute, so its result is not shown.
                        if(authTask != null && !authTask.isCancelled()) {
                            authTask.cancel(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(smsReceiver);
    }

    /**
     * Stopping the timer here keeps its callbacks from touching views after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Starts a fresh 120000 ms countdown that ticks every 1000 ms and formats the remaining
     * milliseconds as minutes and seconds, for example 95000 ms as 01:35 in a time zone with a
     * whole-hour UTC offset.
     */
    private void showTime() {
        stopTimer();
        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        countTimer = new CountDownTimer(120000L, 1000) {
            public void onTick(long millisUntilFinished) {
                textTime.setText(sdf.format(new Date(millisUntilFinished)));
            }
            // When time runs out, the phone field and the send button image are restored so that a
            // new code can be requested.
            public void onFinish() {
                editPhoneNum.setEnabled(true);
                editPhoneNum.setFocusable(true);
                textTime.setText("");
                btnAuth.setBackgroundResource(R.drawable.btn_send_auth);
                stopTimer();
            }
        }.start();
    }

    /**
     * Safe to call repeatedly: it cancels the running timer, if any, and clears the field so that
     * the next call does nothing.
     */
    private void stopTimer() {
        if(countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }
}
