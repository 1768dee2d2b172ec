/*
 * Lets a signed-in user cancel their membership after re-entering their password. A click on the
 * leave button checks that the field is not empty. showMsg then asks for confirmation, and its
 * confirm button starts LeaveAsyncTask. That task builds a request URL from the stored user id and
 * the processed password, and sends it through LibropiaData.getUserInfoData off the UI thread. On
 * a success result code it wipes the local library, card and e-book tables and blanks the stored
 * account preferences. showMsgWindowFinish then shows a notice whose button opens LibropiaActivity
 * and closes this screen; network or server failures only show a message.
 */
package eco.app.libropia.v2.settings.leave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LibropiaLeaveActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read by the leave button handler to get the password to submit.
     */
    private EditText editPw = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_leave);

        ((TextView)findViewById(R.id.textTitle)).setText("회 원 탈 퇴");
        // Both buttons share one listener, which dispatches on the clicked view's id.
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnLeave).setOnClickListener(onClick);

        editPw = (EditText)findViewById(R.id.editPw);

    }

    /**
     * A field initializer runs at construction, before onCreate, so the listener already exists
     * when onCreate registers it.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnLeave:
                    // The text is trimmed here, so a password made only of spaces counts as empty
                    // and brings up the prompt instead of the confirmation dialog; the trimmed
                    // value is what gets sent.
                    String userPw = editPw.getText().toString().trim();
                    if(userPw ==null||userPw.trim().length()==0)
                        LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this,"알림","비밀번호를 입력하세요","확인");
                    else
                        showMsg(userPw);
                    break;
            }
        }
    };


    /**
     * Only asks for confirmation: nothing is sent until the positive button is pressed, and the
     * negative button just closes the dialog.
     */
    private void showMsg(final String userPw)
    {
        try {
            AlertDialog.Builder    alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage("회원 탈퇴를 하시겠습니까?");

            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // A new task object is created on each confirmation because an AsyncTask
                    // instance can be executed only once.
                    new LeaveAsyncTask().execute(userPw);
                }
            });
            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show()	;
        }catch(WindowManager.BadTokenException e)
        {
            // show() throws BadTokenException when the activity's window is no longer valid; the
            // error is logged and no dialog appears.
            LibropiaLog.show(e.getMessage());
        }
    }


    /**
     * Handles the request in three stages: the spinner is set up on the UI thread, the network
     * call runs in the background, and results and local cleanup are handled back on the UI
     * thread.
     */
    private class LeaveAsyncTask extends AsyncTask<String,Integer,LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is bound to this activity's window; if show() fails, the failure is
            // logged and the task carries on without it.
            progressDialog = new ProgressDialog(LibropiaLeaveActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            try{
                progressDialog.show();
            }catch(WindowManager.BadTokenException e)
            {
                LibropiaLog.show(e.getMessage());
            } catch(IllegalArgumentException e)
            {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {

            LibropiaDataVO libropiaData = null;

            //사용자 입력 정보 가져오기
            if(strData != null && strData.length != 1)
            {
                // The task expects exactly one argument, the password; any other count returns
                // null.
                return libropiaData;
            }

            //회원정보 가져오기
            String userId = LibropiaUtil.getUserId(getApplicationContext(),true,true);
            String userPassword = strData[0];

            if(userId == null || userId.trim().length()==0 || userPassword == null || userPassword.trim().length()==0)
            {
                // A missing stored id or an empty password also returns null, so no request is
                // made and onPostExecute reports a communication error.
                return libropiaData;
            }

            // getEncodedStr runs on the plain password before the encryption attempt and again on
            // the final value further down.
            userPassword = LibropiaUtil.getEncodedStr(userPassword);
            // Tells the server whether the password field holds encrypted or only encoded text; it
            // becomes Y only when encodePw returns without throwing.
            String encryptYn = "N";

            // 암호화에 실패하면 인코딩된 비밀번호를 그대로 사용
            try {
                PasswordCrypt passwordCrypt = new PasswordCrypt(LibropiaLeaveActivity.this);
                passwordCrypt.init();
                userPassword = passwordCrypt.encodePw(userPassword);
                encryptYn = "Y";

            }catch (NoSuchAlgorithmException e) {
            }catch (InvalidAlgorithmParameterException e) {
            }catch (NoSuchPaddingException e) {
            }catch (InvalidKeyException e) {
            }catch (IOException e) {
            }catch (BadPaddingException e) {
            }catch (IllegalBlockSizeException e) {
            }

            // Applied in both branches, so on the fallback path the password has passed through
            // getEncodedStr twice.
            userPassword = LibropiaUtil.getEncodedStr(userPassword);


            StringBuffer strURL = new StringBuffer();
            // The base URL resource is followed directly by serviceName with no separator, so the
            // resource string must already end where a query parameter can start.
            strURL.append(getResources().getString(R.string.url_libropia_web));
            strURL.append("serviceName=MB_04_01_09_SERVICE");
            strURL.append("&userId="+userId);
            strURL.append("&encryptFromId=Y");
            strURL.append("&userPassword="+userPassword);
            strURL.append("&encryptYn="+encryptYn);

            //회원 탈퇴 요청하기
            libropiaData = LibropiaData.getUserInfoData(strURL.toString());


            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // isShowing is false if the earlier show() threw. dismiss() is still wrapped because
            // the window may have gone away while the request ran.
            if (progressDialog != null && progressDialog.isShowing()) {
                try{
                    progressDialog.dismiss();
                } catch(IllegalArgumentException e)
                {
                    LibropiaLog.show(e.getMessage());
                } catch (WindowManager.BadTokenException e1) {
                    LibropiaLog.show(e1.getMessage());
                }
            }

            // Null covers both the early returns for bad input and a failed request, so all of
            // them share the communication error message.
            if(libropiaData == null || libropiaData.isNetworkSuccess() == false)
            {
                LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this,"알림",getResources().getString(R.string.msg_can_not_communication),"확인");
                return;
            }

            // Only a result code of exactly Y counts as success. Anything else, including null,
            // shows the server's message or a generic error and leaves local data untouched.
            if(libropiaData.getResultCode() == null || libropiaData.getResultCode().equals("Y") == false)
            {
                String msg = "오류입니다.";
                if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length()!=0)
                {
                    msg = libropiaData.getResultMsg();
                }

                LibropiaUtil.showMsgWindow(LibropiaLeaveActivity.this,"오류",msg,"확인");
                return;
            }

            // Local data is cleared only after the server confirms, so a rejected request leaves
            // the device's stored state as it was.
            LibManageListDBHelper libManageListDBHelper = new LibManageListDBHelper(getApplicationContext());
            libManageListDBHelper.removeAllData();

            LibCardListDBHelper libCardListDBHelper = new LibCardListDBHelper(getApplicationContext());
            libCardListDBHelper.deleteAllLibCard();

            EBookDBHelper eBookDBHelper = new EBookDBHelper(getApplicationContext());
            // The e-book helper is opened explicitly before deleting and closed afterwards, unlike
            // the two helpers above, which are called directly.
            eBookDBHelper.openDataBase();
            eBookDBHelper.delAllEbook();
            eBookDBHelper.closeDataBase();

            // The stored id, password, nickname, sex and push setting are overwritten with empty
            // strings rather than removed.
            LibropiaUtil.setUserId(getApplicationContext(), "");
            LibropiaUtil.setUserPw(getApplicationContext(), "");
            LibropiaUtil.setSharedData(getApplicationContext(),getResources().getString(R.string.libropia_user_nickname),"");
            LibropiaUtil.setSharedData(getApplicationContext(),getResources().getString(R.string.libropia_user_sex), "");
            LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), "");

            // A non-empty server message replaces this default success text.
            String msg = "회원 탈퇴 되었습니다.";
            if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length()!=0)
            {
                msg = libropiaData.getResultMsg();
            }

            showMsgWindowFinish(LibropiaLeaveActivity.this,"알림",msg,"확인");

        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    /**
     * The dialog is not cancelable, so the only way out is its button, which starts
     * LibropiaActivity, returns RESULT_OK and finishes the given activity.
     */
    private void showMsgWindowFinish(final Activity activity,final String title, final String msg, final String btnMsg)
    {
        try
        {
            AlertDialog.Builder    alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, LibropiaActivity.class);
                    activity.startActivity(intent);
                    // setResult comes before finish so the result is delivered to whichever
                    // activity started this screen.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });

            alertDialog.create();
            alertDialog.show()	;
        }catch(WindowManager.BadTokenException e)
        {
            LibropiaLog.show(e.getMessage());
        }
    }

}
