/*
 * Shows a small dialog-style screen where the user types a shelf name, either to create a new
 * shelf or to rename an existing one. onCreate reads the isEdit, studyId and oldStudyName intent
 * extras, pre-fills the field and picks the matching title image and prompt. The confirm button
 * and the keyboard's done or enter key both call doConfirm, which checks the name and starts
 * AddAsyncTask. That task shows a spinner, calls the web service in the background and reports the
 * outcome in a dialog. On success the screen returns RESULT_OK and closes.
 */
package eco.app.libropia.v2.mylib.add;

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

public class MyLibShelfAddActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is shared across the task's
     * callbacks.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The empty default leaves the field blank in add mode. In edit mode this is also the old name
     * quoted in the success message.
     */
    private String oldStudyName = "";
    /**
     * In edit mode this names the shelf being renamed. In add mode it is sent as the parent of the
     * new shelf.
     */
    private String studyId = null;
    /**
     * Set once in onCreate and shown again by doConfirm as the warning when the name is blank.
     */
    private String textMsg = "";

    private EditText editName = null;
    private boolean isEdit = false;
    /**
     * Cleared when a request starts and set back in onPostExecute or onCancelled. While it is
     * false, doConfirm ignores confirm taps.
     */
    private boolean canDataLoad = true;

    /**
     * Tapping the outer layout or the close button finishes the screen without a result. layoutAdd
     * is registered but has no case here, so its clicks do nothing.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutParents :
                    finish();
                    break;
                case R.id.btnClose :
                    finish();
                    break;
                case R.id.btnConfirm :
                    doConfirm();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mylib_add_shelf);
        editName = (EditText) findViewById(R.id.editName);
        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        findViewById(R.id.layoutAdd).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnConfirm).setOnClickListener(onClick);

        // Each extra is read only when present, so the field defaults above stay in place
        // otherwise.
        if (getIntent().hasExtra("isEdit")) {
            isEdit = getIntent().getBooleanExtra("isEdit", false);
        }

        if (getIntent().hasExtra("studyId")) {
            studyId = getIntent().getStringExtra("studyId");
        }

        if (getIntent().hasExtra("oldStudyName")) {
            oldStudyName = getIntent().getStringExtra("oldStudyName");
        }

        editName.setText(oldStudyName);
        editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null for soft-keyboard actions, so it is null-checked before reading
                // its key code. Either path submits the form the same way as the confirm button.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doConfirm();
                    return true;
                }
                return false;
            }
        });

        // isModifyMode simply mirrors isEdit and is used only to choose the title background.
        boolean isModifyMode = false;

        textMsg = "추가할 서재명을 입력하세요";
        if (isEdit) {
            textMsg = "수정할 서재명을 입력하세요";
            isModifyMode = true;
        }

        if (isModifyMode) {
            findViewById(R.id.layoutWinTitle).setBackgroundResource(R.drawable.title_mylib_modify);
        } else {
            findViewById(R.id.layoutWinTitle).setBackgroundResource(R.drawable.title_mylib_add);
        }
        ((TextView)findViewById(R.id.loginWinMsgText)).setText(textMsg);
    }

    private void doConfirm() {
        if (canDataLoad) {
            String name = editName.getText().toString();
            // A name of only spaces, for example "  ", trims to length 0 and re-shows the prompt.
            // Valid input is sent untrimmed.
            if (name.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(this, "알림", textMsg, "확인");
            } else {
                // The flag is cleared before execute, so a second tap arriving before the task
                // finishes is ignored.
                canDataLoad = false;
                new AddAsyncTask().execute(name);
            }
        }
    }


    private class AddAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Kept so onPostExecute can put the new name into the rename message.
         */
        private String nameStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String msg = "서재 추가 중입니다.";
            if (isEdit) {
                msg = "서재 수정 중입니다.";
            }

            progressDialog = new ProgressDialog(MyLibShelfAddActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            // Dismissing the spinner with back cancels the task. onCancelled then runs instead of
            // onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    AddAsyncTask.this.cancel(true);
                }
            });

            // show can throw if the activity's window is no longer valid. The error is logged and
            // the request still proceeds.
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

            // Only a call with exactly one name builds a request. Any other call returns null,
            // which onPostExecute reports as a communication failure.
            if (strData.length == 1) {
                nameStr = strData[0];
                // Only the name is URL-encoded. The ids are appended as they are.
                String encodedName = LibropiaUtil.getEncodedStr(nameStr);

                StringBuffer sb = new StringBuffer();
                // Query parameters are appended directly after the base URL string resource, with
                // no separator added here.
                sb.append(getResources().getString(R.string.url_libropia_web));
                if (isEdit) {
                    sb.append("serviceName=MB_03_01_08_SERVICE");
                    sb.append("&studyName=" + encodedName);
                    sb.append("&studyId=" + studyId);


                } else {
                    sb.append("serviceName=MB_03_01_07_SERVICE");
                    // Add mode identifies the user through LibropiaUtil.getUserId and sends
                    // encryptFromId=Y. The encoded name goes in both studyName and studyDescript.
                    sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                    sb.append("&encryptFromId=Y");
                    sb.append("&studyName=" + encodedName);
                    sb.append("&showYn=Y");
                    sb.append("&parentStudyId=" + studyId);
                    sb.append("&studyDescript=" + encodedName);
                }

                // The network call runs here, on the background thread.
                libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
            }

            return libropiaData;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {

        }


        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    if (!isCancelled()) {
                        try {
                            progressDialog.dismiss();
                        } catch (WindowManager.BadTokenException e) {
                            LibropiaLog.show(e.getMessage());
                        } catch (IllegalArgumentException e) {
                            LibropiaLog.show(e.getMessage());
                        }
                    }
                }
            }

            if (!isCancelled()) {
                // Confirm is re-enabled whatever the outcome, so the user can retry after an
                // error.
                canDataLoad = true;

                if (libropiaData != null && libropiaData.isNetworkSuccess()) {

                    // A result code of "Y" counts as success. For edit mode, old "A" and new "B"
                    // give "A 서재가 B 서재로 변경되었습니다." Any other code shows the server's message, or a
                    // fallback when that message is null or empty.
                    if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                        String resultMsg;
                        if (isEdit) {
                            resultMsg = oldStudyName + " " + "서재가" + " " + nameStr + " " + "서재로 변경되었습니다.";
                        } else {
                            resultMsg = "서재가 추가 되었습니다.";
                        }
                        // Uses the local showMsgWindow, whose button returns RESULT_OK and
                        // finishes. Error paths use the shared helper instead.
                        showMsgWindow(MyLibShelfAddActivity.this, "알림", resultMsg, "확인");
                    } else {
                        String msg = (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) ? "오류입니다." : libropiaData.getResultMsg();
                        LibropiaUtil.showMsgWindow(MyLibShelfAddActivity.this, "오류", msg, "확인");
                    }

                } else {
                    // Covers both a null result and a failed network flag.
                    LibropiaUtil.showMsgWindow(MyLibShelfAddActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                }
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            canDataLoad = true;
        }

    }



    /**
     * Builds an alert whose button dismisses it, sets RESULT_OK and closes the activity. If the
     * window is no longer valid, the error is only logged.
     */
    private void showMsgWindow(Activity activity, String title, String msg, String btnMsg) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            // The dialog from create() is discarded. show() builds and shows its own dialog.
            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

}
