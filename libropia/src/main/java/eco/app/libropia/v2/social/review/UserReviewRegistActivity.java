/*
 * Lets a user write a text review with a star rating for one book and submit it to the Libropia
 * web service. onCreate reads the book type, ISBN and two company values from the launching Intent
 * and wires every button to one shared listener. Confirm runs doApply, which validates the input
 * and then starts RegistAsyncTask. That task builds a request URL from the activity's fields,
 * calls the service off the UI thread and reports the outcome in a dialog. The canBtnClick flag is
 * cleared while the task runs so a second confirm is ignored until the result arrives.
 */
package eco.app.libropia.v2.social.review;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class UserReviewRegistActivity extends AppCompatActivity {

    /**
     * Progress overlay, shown in onPreExecute and hidden in onPostExecute.
     */
    private LinearLayout layoutProgress = null;

    private EditText editContent = null;

    private RatingBar bookStarPoint = null;

    /**
     * False from onPreExecute until onPostExecute; doApply does nothing while it is false, so only
     * one registration request runs at a time.
     */
    private boolean canBtnClick = true;

    /**
     * Optional Intent extras; each stays null when its key is absent. doApply rejects a null or
     * blank bookType or bookIsbn before any request is made.
     */
    private String bookType = null;

    private String bookIsbn = null;

    private String comcode = null;

    private String comKey = null;

    /**
     * Trimmed review text, set by doApply right before the task starts and read back by
     * doInBackground.
     */
    private String content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_review_regist);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        editContent = (EditText) findViewById(R.id.editContent);

        bookStarPoint = (RatingBar) findViewById(R.id.bookStarPoint);

        findViewById(R.id.btnConfirm).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnCancel).setOnClickListener(onClick);
        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        findViewById(R.id.layoutApply).setOnClickListener(onClick);

        if(getIntent().hasExtra("bookType")) {
            bookType = getIntent().getStringExtra("bookType");
        }

        if(getIntent().hasExtra("bookIsbn")) {
            bookIsbn = getIntent().getStringExtra("bookIsbn");
        }

        if(getIntent().hasExtra("comcode")) {
            comcode = getIntent().getStringExtra("comcode");
        }

        if(getIntent().hasExtra("comKey")) {
            comKey = getIntent().getStringExtra("comKey");
        }

        if(content != null) {
            editContent.setText(content);
        }

    }

    /**
     * Checks book type, ISBN and review text in that order, showing a dialog and stopping at the
     * first one that is missing or blank. Input like "   " counts as empty because each value is
     * trimmed first.
     */
    private void doApply() {

        if(canBtnClick) {

            if(bookType == null || bookType.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(this,
                        "알림",
                        "도서 타입을 알 수 없습니다.",
                        "확인");
                return;
            }

            if(bookIsbn == null || bookIsbn.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(this,
                        "알림",
                        "ISBN을 찾을 수 없습니다.",
                        "확인");
                return;
            }

            content = editContent.getText().toString().trim();

            if(content == null || content.length() == 0) {
                LibropiaUtil.showMsgWindow(this,
                        "알림",
                        "내용을 입력하세요.",
                        "확인");
                return;
            }

            new RegistAsyncTask().execute(content);

        }

    }

    /**
     * Cancel, close and a click on layoutParents all finish the activity, and confirm submits. A
     * click on layoutApply matches no case and does nothing.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()) {

                case R.id.btnCancel :

                    finish();

                    break;

                case R.id.btnClose :

                    finish();

                    break;

                case R.id.btnConfirm :

                    doApply();

                    break;

                case R.id.layoutParents :

                    finish();

                    break;

            }

        }

    };

    /**
     * Sends the review and maps the service's answer to a dialog. Its callbacks change canBtnClick
     * and the progress overlay, so they keep the activity's state in step with the request.
     */
    private class RegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            canBtnClick = false;

            layoutProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {

            // The review text is encoded before it goes into the log parameter, so spaces and '&'
            // cannot break the query string.
            String encodedContent = LibropiaUtil.getEncodedStr(content);

            StringBuffer sb = new StringBuffer();

            // The base URL comes from a string resource and the parameters are added straight
            // after it, so that resource must end where a query can begin.
            sb.append(getResources().getString(R.string.url_libropia_web));

            // When bookType is "1", a different service name is used and comCode and comKey are
            // added; otherwise those two values are not sent.
            if(bookType != null
                    && bookType.equals("1")) {

                sb.append("serviceName=MB_03_02_04_SERVICE");

                sb.append("&comCode=" + comcode);

                sb.append("&comKey=" + comKey);

            } else {

                sb.append("serviceName=MB_03_02_03_SERVICE");

            }

            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));

            sb.append("&encryptFromId=Y");

            sb.append("&bookIsbn=" + bookIsbn);

            sb.append("&log=" + encodedContent);

            sb.append("&showYn=Y");

            // The rating is appended as a float, so 3.5 stars becomes "&starPoing=3.5".
            sb.append("&starPoing=" + bookStarPoint.getRating());

            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // Runs the blocking network call on the background thread. The result, which may be
            // null, goes to onPostExecute.
            LibropiaDataVO libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());

            return libropiaData;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {

            // Re-enables the confirm button before handling the result, so the user can retry
            // after any kind of failure.
            layoutProgress.setVisibility(View.GONE);

            canBtnClick = true;

            if(libropiaData != null) {

                if(libropiaData.isNetworkSuccess()) {

                    // Only a result code of exactly "Y" counts as success. The activity then
                    // returns RESULT_OK to its caller, and the dialog helper used here finishes
                    // it.
                    if(libropiaData.getResultCode() != null
                            && libropiaData.getResultCode().equals("Y")) {

                        setResult(RESULT_OK);

                        LibropiaUtil.showMsgWindowFinish(UserReviewRegistActivity.this,
                                "알림",
                                "신청 되었습니다.",
                                "확인");

                    } else {

                        String msg = null;

                        // A non-empty message from the service is shown as is; otherwise a generic
                        // error text is used.
                        if(libropiaData.getResultMsg() != null
                                && libropiaData.getResultMsg().length() != 0) {
                            msg = libropiaData.getResultMsg();
                        } else {
                            msg = "오류입니다.";
                        }

                        LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this,
                                "오류",
                                msg,
                                "확인");
                    }

                } else {

                    // A null result and a failed network call both show the same
                    // communication-error message.
                    LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this,
                            "오류",
                            getResources().getString(R.string.msg_can_not_communication),
                            "확인");

                }

            } else {

                LibropiaUtil.showMsgWindow(UserReviewRegistActivity.this,
                        "오류",
                        getResources().getString(R.string.msg_can_not_communication),
                        "확인");

            }

        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

        }

    }

}
