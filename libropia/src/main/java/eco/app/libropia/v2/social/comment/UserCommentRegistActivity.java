/*
 * Lets the user submit a one-line comment and a star rating for a book. onCreate takes isbn,
 * bookType, comcode and comKey from the intent, the confirm button runs doApply, which checks the
 * input and starts CommentAsyncTask, and the task's onPostExecute reports the server's answer. On
 * success the message goes through LibropiaUtil.showMsgWindowFinish; on failure an error message
 * is shown and the form stays open. The shared canBtnClick flag blocks a second submission and the
 * cancel button while a request is running.
 */
package eco.app.libropia.v2.social.comment;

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

/**************************************************************************************************
 * 설  명 : 한줄감상평 추가
 **************************************************************************************************/
public class UserCommentRegistActivity extends AppCompatActivity {

    private LinearLayout
            layoutProgress = null;
    private EditText
            editContent = null;
    private RatingBar
            bookStarPoint = null;

    /**
     * False from onPreExecute until onPostExecute; doApply and btnCancel check it, but btnClose
     * and a tap on layoutParents do not.
     */
    private boolean
            canBtnClick = true;
    /**
     * Each field stays null without its extra; a null bookType makes doApply do nothing, and
     * comcode and comKey are only sent when bookType is "1".
     */
    private String
            bookType = null,
            isbn = null,
            comcode = null,
            comKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_comment_regist);

        if (getIntent().hasExtra("isbn"))
            this.isbn = getIntent().getStringExtra("isbn");

        if (getIntent().hasExtra("bookType"))
            this.bookType = getIntent().getStringExtra("bookType");

        if (getIntent().hasExtra("comcode"))
            this.comcode = getIntent().getStringExtra("comcode");

        if (getIntent().hasExtra("comKey"))
            this.comKey = getIntent().getStringExtra("comKey");

        this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        this.editContent = (EditText) findViewById(R.id.editContent);
        this.bookStarPoint = (RatingBar) findViewById(R.id.bookStarPoint);

        findViewById(R.id.btnConfirm).setOnClickListener(this.onClick);
        findViewById(R.id.btnClose).setOnClickListener(this.onClick);
        findViewById(R.id.btnCancel).setOnClickListener(this.onClick);
        // Tapping the outer layout closes the screen, like btnClose.
        findViewById(R.id.layoutParents).setOnClickListener(this.onClick);
        findViewById(R.id.layoutApply).setOnClickListener(this.onClick);
    }

    // 등록
    private void doApply() {

        // Submission needs no request in progress and a known bookType; otherwise the tap is
        // silently ignored.
        if (canBtnClick && bookType != null) { // 등록 가능
            // The text is trimmed, so input made only of whitespace counts as empty and brings up
            // the prompt.
            String content = editContent.getText().toString().trim();

            if (content.length() == 0) { // 내용이 없음
                LibropiaUtil.showMsgWindow(UserCommentRegistActivity.this, "알림", "댓글을 입력하세요.", "확인");
            } else {
                // The rating is passed as text, for example 3.5f becomes "3.5".
                float starPoint = bookStarPoint.getRating();

                // A null or blank ISBN also ends here without any message.
                if (isbn != null && isbn.trim().length() != 0) { // 도서 아이디가 있을경우 한줄감상평 입력 처리
                    new CommentAsyncTask().execute(content, String.valueOf(starPoint));
                }
            }
        }
    }

    private class CommentAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        protected void onPreExecute() {
            super.onPreExecute();

            // Set at once when execute is called on the UI thread, so a quick second tap on
            // confirm finds canBtnClick false.
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO returnObj = null;

            // With more than two arguments the task returns null, which onPostExecute reports as a
            // communication error.
            if (strData.length > 2) // 내용이 2개를 넘는 경우는 처리하지 않음
                return returnObj;

            // Only the comment text goes through LibropiaUtil.getEncodedStr; the star value is
            // appended as it is.
            String content = LibropiaUtil.getEncodedStr(strData[0]);
            String star = strData[1];

            // 웹호출
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            // bookType is non-null here because doApply checks it; "1" selects the service that
            // also takes comCode and comKey.
            if (bookType.equals("1")) {
                sb.append("serviceName=MB_21_02_01_SERVICE");
                sb.append("&comCode=" + comcode);
                sb.append("&comKey=" + comKey);
            } else
                sb.append("serviceName=MB_21_01_01_SERVICE");
            // The user id comes from LibropiaUtil.getUserId and is sent with encryptFromId=Y.
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&bookIsbn=" + isbn);
            sb.append("&comment=" + content);
            sb.append("&starPoint=" + star);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // 간단하게 성공 여부만 체크하고 싶을때 사용
            returnObj = LibropiaData.getSimpleJsonResult(sb.toString());

            return returnObj;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(LibropiaDataVO libropiaData) {

            // The overlay is hidden and the button is re-enabled whatever the outcome, so the user
            // can submit again after an error.
            layoutProgress.setVisibility(View.GONE);

            canBtnClick = true;

            if (libropiaData == null || !libropiaData.isNetworkSuccess()) { // 처리 응답 실패
                LibropiaUtil.showMsgWindow(
                        UserCommentRegistActivity.this,
                        "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            } else { // 응답 성공
                // 결과 코드 체크
                if (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) { // 실패
                    // The server answered but resultCode is not "Y": its message is shown if
                    // non-empty, otherwise a default text.
                    String msg = "오류입니다.";
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                        msg = libropiaData.getResultMsg();
                    LibropiaUtil.showMsgWindow(UserCommentRegistActivity.this, "오류", msg, "확인");
                } else { // 성공
                    // Success is reported through LibropiaUtil.showMsgWindowFinish.
                    LibropiaUtil.showMsgWindowFinish(UserCommentRegistActivity.this, "알림", "입력 되었습니다.", "확인");
                }
            }
        }
    }

    // btn click
    private View.OnClickListener onClick = new View.OnClickListener() {

        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnConfirm:
                    doApply();
                    break;
                case R.id.btnCancel:
                    // Cancel is ignored while a submission is running, unlike btnClose.
                    if (canBtnClick)
                        finish();
                    break;
                case R.id.layoutParents:
                    finish();
                    break;
            }
        }
    };
}
