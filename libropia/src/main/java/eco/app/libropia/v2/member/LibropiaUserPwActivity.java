/*
 * Lets a user set a new password, using the user id and auth number passed in the launching
 * intent. Input from the two password fields is checked in doLogin, which starts ChangePwAsyncTask
 * to send the request in the background. The task shows a spinner while it runs and reads the JSON
 * result. On a "Y" result code it shows a dialog that finishes the activity with RESULT_OK;
 * otherwise it shows an error. The canDataLoad flag is shared by doLogin and the task, so only one
 * request runs at a time.
 */
package eco.app.libropia.v2.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class LibropiaUserPwActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so both steps of the task reach it
     * through this field.
     */
    private ProgressDialog progressDialog = null;

    private EditText editPw = null;
    private EditText editPwConfirm = null;

    /**
     * Both stay null when the intent lacks the extra; doInBackground then sends nothing and
     * returns null, and the user sees the communication error.
     */
    private String userId = null;
    private String authNum = null;
    /**
     * 데이터 로딩 여부
     */
    private boolean canDataLoad = true;

    /**
     * Tapping the outer layout or the close button finishes the activity without a result; the
     * change button starts the password check.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.layoutParents:
                    finish();
                    break;

                case R.id.btnClose:
                    finish();
                    break;

                case R.id.btnChange:
                    doLogin();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.libropia_userpw);

        editPw = (EditText)findViewById(R.id.editPw);
        editPwConfirm = (EditText)findViewById(R.id.editPwConfirm);

        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        // The switch has no case for this view, so a click on it does nothing.
        findViewById(R.id.layoutLogin).setOnClickListener(onClick);

        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnChange).setOnClickListener(onClick);

        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId");
        }
        if (getIntent().hasExtra("authNum")) {
            authNum = getIntent().getStringExtra("authNum");
        }
        /**
         * 입력창 Key Action
         */
        editPwConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // An IME action arrives with a null event, so the null check is needed before
                // reading the key code.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    doLogin();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Checks run in this order, and only the first failure is shown: both fields non-empty after
     * trimming, both only ASCII letters and digits, then equal. For example, "ab 12" fails the
     * format check because of the inner space, while "ab12" in both fields passes and is sent.
     */
    private void doLogin()
    {
        // While a request is in flight, further taps or Enter presses are ignored.
        if(canDataLoad) {

            String userPw = editPw.getText().toString().trim();
            String userPwConfirm = editPwConfirm.getText().toString().trim();

            if (userPw.length() == 0) {
                LibropiaUtil.showMsgWindow(this, "알림", "새 비밀번호를 입력하세요.", "확인");

            } else if (userPwConfirm.length() == 0) {
                LibropiaUtil.showMsgWindow(this, "알림", "새 비밀번호 확인을 입력하세요.", "확인");

            } else if (!userPw.matches("[0-9a-zA-Z]+")) {
                LibropiaUtil.showMsgWindow(this, "알림", "비밀번호 형식이 잘못되었습니다. 영문 및 숫자만 입력 가능합니다.", "확인");

            } else if (!userPwConfirm.matches("[0-9a-zA-Z]+")) {
                LibropiaUtil.showMsgWindow(this, "알림", "비밀번호 형식이 잘못되었습니다. 영문 및 숫자만 입력 가능합니다.", "확인");

            } else if (!userPw.equals(userPwConfirm)) {
                LibropiaUtil.showMsgWindow(this, "알림", "비밀번호와 비밀번호 확인이 서로 맞지 않습니다.", "확인");

            } else {
                // Cleared before the task starts so a second tap cannot start a second request;
                // onPostExecute or onCancelled sets it back.
                canDataLoad = false;
                new ChangePwAsyncTask().execute(userPw);
            }
        }
    }

    private class ChangePwAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(LibropiaUserPwActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("비밀번호 변경 중입니다.");
            // Backing out of the spinner cancels the task, so onCancelled runs instead of
            // onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0) {

                    ChangePwAsyncTask.this.cancel(true);
                }
            });

            // show() can throw if the activity window is already gone; the exception is logged so
            // the task still runs.
            try
            {
                progressDialog.show();
            }
            catch(WindowManager.BadTokenException e)
            {
                LibropiaLog.show(e.getMessage());
            }
            catch(IllegalArgumentException e)
            {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData)
        {
            LibropiaDataVO libropiaData = null;
            // Anything other than exactly one argument yields null, which onPostExecute reports as
            // a communication error.
            if(strData.length == 1)
            {
                String userPw = strData[0];

                if(userPw != null && authNum != null && userId != null)
                {
                    String tempPw = userPw;

                    LibropiaUtil.getEncodedStr(tempPw);

                    StringBuffer sb = new StringBuffer();
                    // The query is appended straight after this string resource, so the resource
                    // must end where parameters can begin.
                    sb.append(getResources().getString(R.string.url_libropia_web));

                    sb.append("serviceName=MB_04_01_12_SERVICE");
                    sb.append("&userId=" + userId);
                    sb.append("&encryptFromId=Y");
                    sb.append("&authNum=" + authNum);
                    sb.append("&userPass=" + userPw);
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                    libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
                }
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){

        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            // Reset first so the user can retry after any outcome, including errors.
            canDataLoad = true;
            if(progressDialog != null && progressDialog.isShowing())
            {
                // After cancellation the dialog has already been closed by the cancel, so dismiss
                // is skipped.
                if(isCancelled() == false)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch(WindowManager.BadTokenException e)
                    {
                        LibropiaLog.show(e.getMessage());
                    }
                    catch(IllegalArgumentException e)
                    {
                        LibropiaLog.show(e.getMessage());
                    }
                }
            }
            // Three outcomes: a null or failed network result gives the communication error,
            // result code "Y" gives success, and any other code gives the server message.
            if(libropiaData != null && libropiaData.isNetworkSuccess())
            {
                if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
                {
                    String msg;
                    // An empty or missing server message falls back to a fixed text, on both the
                    // success and failure paths.
                    if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0)
                    {
                        msg = "비밀번호가 변경되었습니다.";
                    }
                    else
                    {
                        msg = libropiaData.getResultMsg();
                    }
                    // This dialog closes the activity only when its button is pressed, so the user
                    // reads the message first.
                    showMsgWindowFinish(LibropiaUserPwActivity.this, "알림", msg, "확인");

                } else {

                    String msg;
                    if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0)
                    {
                        msg = "인증 되지 않았습니다.";
                    }
                    else
                    {
                        msg = libropiaData.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "오류", msg, "확인");
                }

            } else {

                LibropiaUtil.showMsgWindow(LibropiaUserPwActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled()
        {
            // Without this reset, doLogin would ignore every later attempt after a cancel.
            super.onCancelled();
            canDataLoad = true;
        }
    }

    /**
     * Unlike LibropiaUtil.showMsgWindow, this dialog's button finishes the given activity with
     * RESULT_OK, so the caller can tell that the change succeeded.
     */
    private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg)
    {
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            alertDialog.create();
            alertDialog.show();
        }
        catch(WindowManager.BadTokenException e)
        {
            // A dialog shown on a window that is already gone throws this, and it is logged
            // instead of crashing.
            LibropiaLog.show(e.getMessage());
        }
    }
}
