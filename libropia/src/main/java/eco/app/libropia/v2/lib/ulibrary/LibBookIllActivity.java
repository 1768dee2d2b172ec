/*
 * Shows a book's details and submits an inter-library loan request ("상호대차 신청") for it. Book data
 * and library codes arrive as intent extras in onCreate, which then starts BookDetailAsyncTask to
 * fetch the list of pickup libraries. setContent fills the screen from that list, and setLibsBtn
 * builds a popup for choosing a pickup library. The chosen library key is stored as btnApply's
 * tag; the apply button passes it through showMsgDialog to BookApplyAsyncTask. The shared
 * canBtnClick flag blocks the library and apply buttons while either task runs, and
 * isParentsRefresh decides the result code returned to the caller.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class LibBookIllActivity extends AppCompatActivity {

    private LinearLayout layoutBookInfo = null;
    private LinearLayout layoutProgress = null;
    private TextView textNoData = null;
    private Button btnLibs = null;
    private Button btnApply = null;
    private View appendixLayout = null;
    private QuickAction quickAction = null;
    private RadioGroup appendixRadio = null;

    /**
     * Each of these stays null when its intent extra is absent; the apply request is skipped if
     * regNo, haveLibCode or bookKey is null.
     */
    private String libName = null;
    private String bookTitle = null;
    private String bookAuthor = null;
    private String bookPublisher = null;
    private String haveLibName = null;
    private String haveLibCode = null;
    private String regNo = null;
    private String bookKey = null;
    /**
     * Set only by the radio listener ("Y" for appendixY, "N" for anything else) and sent as
     * bookAppendixLoanYn in the apply request.
     */
    private String appendixLoan = "N";
    /**
     * Copied from the "isChange" extra and sent unchanged as switchBookDanbiYn.
     */
    private String isChange = "N";
    /**
     * The appendix choice is shown only when this equals "Y" in any letter case; otherwise
     * appendixLoan stays "N".
     */
    private String canLoanAppendix = "N";

    /**
     * False from a task's onPreExecute to its onPostExecute, so the library and apply buttons
     * ignore taps during a request; the close button does not check it.
     */
    private boolean canBtnClick = true;
    /**
     * Becomes true only after a successful apply, so finishActivity reports RESULT_OK and the
     * caller knows its data changed.
     */
    private boolean isParentsRefresh = false;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_book_detail_ill);

        // An extra overwrites its field only when present, so missing extras keep the field's
        // initial value (null, or "N" for the flags).
        if(getIntent().hasExtra("libName")){
            libName = getIntent().getStringExtra("libName");
        }

        if(getIntent().hasExtra("bookTitle")){
            bookTitle = getIntent().getStringExtra("bookTitle");
        }

        if(getIntent().hasExtra("bookAuthor")){
            bookAuthor = getIntent().getStringExtra("bookAuthor");
        }

        if(getIntent().hasExtra("bookPublisher")){
            bookPublisher = getIntent().getStringExtra("bookPublisher");
        }

        if(getIntent().hasExtra("haveLibName")){
            haveLibName = getIntent().getStringExtra("haveLibName");
        }

        if(getIntent().hasExtra("haveLibCode")){
            haveLibCode = getIntent().getStringExtra("haveLibCode");
        }

        if(getIntent().hasExtra("regNo")){
            regNo = getIntent().getStringExtra("regNo");
        }

        if(getIntent().hasExtra("bookKey")){
            bookKey = getIntent().getStringExtra("bookKey");
        }

        //부록 대출가능
        if(getIntent().hasExtra("appendixLoanYn")){
            canLoanAppendix = getIntent().getStringExtra("appendixLoanYn");
        }

        if(getIntent().hasExtra("isChange")){
            isChange = getIntent().getStringExtra("isChange");
        }

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        textNoData = (TextView) findViewById(R.id.textNoData);
        layoutBookInfo = (LinearLayout) findViewById(R.id.layoutBookInfo);
        btnLibs = (Button) findViewById(R.id.btnLibs);
        btnApply = (Button) findViewById(R.id.btnApply);

        //부록값
        appendixLayout = findViewById(R.id.appendixLayout);
        appendixRadio = (RadioGroup) findViewById(R.id.appendixRadio);

        // Only the close button is wired here; btnApply and btnLibs get listeners in setContent,
        // and only when the library list is non-empty.
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(libName);

        //부록 대출가능
        if(canLoanAppendix != null && canLoanAppendix.equalsIgnoreCase("Y")) {
            appendixLayout.setVisibility(View.VISIBLE);
        }

        // With the appendix layout hidden this listener does not fire, and the default "N" is
        // sent.
        appendixRadio.setOnCheckedChangeListener(onCheckedChange); //라디오체크

        // The network result arrives on the UI thread in onPostExecute, which calls setContent or
        // shows an error text.
        new BookDetailAsyncTask().execute();
    }

    /**
     * 라디오 체크 이벤트
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {//라디오 버튼 체크 이벤트
        // Sets both radio buttons by hand and records the choice; any checked id other than
        // appendixY is treated as "N".
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.appendixY) {
                RadioButton my = (RadioButton)findViewById(checkedId);
                my.setChecked(true);
                RadioButton mn = (RadioButton)findViewById(R.id.appendixN);
                mn.setChecked(false);
                appendixLoan = "Y";
            } else {
                RadioButton mn = (RadioButton)findViewById(checkedId);
                mn.setChecked(true);
                RadioButton my = (RadioButton)findViewById(R.id.appendixY);
                my.setChecked(false);
                appendixLoan = "N";
            }
        }
    };

    /**
     * 화면에 가져오기
     * @param libs
     */
    private void setContent(final ArrayList<LibBookDetailLibsVO> libs) {

        // Each missing extra is shown as an empty text rather than left with the layout's default.
        if(bookTitle != null) {
            TextView textBookTitle = (TextView) findViewById(R.id.textBookTitle);
            textBookTitle.setText(bookTitle);
        } else {
            TextView textBookTitle = (TextView) findViewById(R.id.textBookTitle);
            textBookTitle.setText("");
        }

        if(bookAuthor != null) {
            TextView textBookAuthor = (TextView) findViewById(R.id.textBookAuthor);
            textBookAuthor.setText(bookAuthor);
        } else {
            TextView textBookAuthor = (TextView) findViewById(R.id.textBookAuthor);
            textBookAuthor.setText("");
        }

        if(bookPublisher != null) {
            TextView textPublisher = (TextView) findViewById(R.id.textPublisher);
            textPublisher.setText(bookPublisher);
        } else {
            TextView textPublisher = (TextView) findViewById(R.id.textPublisher);
            textPublisher.setText("");
        }

        if(haveLibName != null) {
            TextView textHaveLib = (TextView) findViewById(R.id.textHaveLib);
            textHaveLib.setText(haveLibName);
        } else {
            TextView textHaveLib = (TextView) findViewById(R.id.textHaveLib);
            textHaveLib.setText("");
        }

        // With no pickup libraries the apply and library buttons get no listener, so tapping them
        // does nothing and only the label explains why.
        if(libs == null || libs.size() == 0) {
            btnLibs.setText("수령처가 없습니다.");
        } else {
            btnApply.setOnClickListener(onClick);//상호대차 신청버튼
            btnLibs.setOnClickListener(onClick);//수령처 선택버튼 셋팅
            setLibsBtn(libs);
        }
    }

    /**
     * 버튼 이벤트
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnClose:
                    finishActivity();
                    break;
                case R.id.btnLibs:
                    // quickAction stays null until setLibsBtn has run, so before the list loads a
                    // tap shows nothing.
                    if(canBtnClick) {
                        if(quickAction != null) {
                            quickAction.show(v);
                        }
                    }
                    break;
                case R.id.btnApply:
                    // The tag holds the selected library key; it is null before any choice and
                    // after the prompt item is picked, so the tap is ignored.
                    if(canBtnClick && btnApply.getTag() != null) {
                        String libCode = (String) btnApply.getTag();

                        // A key that is empty or only spaces asks the user to pick a pickup
                        // library instead of opening the confirmation.
                        if(libCode == null || libCode.trim().length() == 0) {
                            LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", "수령처를 선택하세요.", "확인");
                        } else {
                            showMsgDialog(libCode); //상호대차신청 경고창을 작업한다.
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 수령처를 버튼에 나오게 하려면 쿼드 버튼을 만들어야 하는데 그 러틴입니다.
     * @param libs : 수령처를 가져온다.
     */
    private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs) {

        if(libs == null || libs.size() == 0) return;

        // Item 0 is a prompt, so popup position pos maps to libs.get(pos - 1); for two libraries
        // the popup has three items and pos 2 selects libs.get(1).
        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);

        if(quickAction != null) {
            ActionItem actionItemInit = new ActionItem();
            actionItemInit.setTitle("수령처를 선택해주세요");
            quickAction.addActionItem(actionItemInit);

            for(int i = 0; i < libs.size(); i++) {
                ActionItem actionItem = new ActionItem();
                actionItem.setTitle(libs.get(i).getLibName());
                quickAction.addActionItem(actionItem);
            }
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(int pos) {
                // Picking the prompt clears the tag, which returns the apply button to its
                // no-selection state.
                if (pos == 0) {
                    btnLibs.setText("수령처를 선택해주세요");
                    btnApply.setTag(null);
                    quickAction.dismiss();
                } else {
                    // Guards the pos - 1 index against positions beyond the list.
                    if(libs.size() > pos-1) {
                        btnLibs.setText(libs.get(pos-1).getLibName());
                        quickAction.dismiss();
                        // The library key, not the name, becomes the tag and is later sent as
                        // provideLibcode.
                        btnApply.setTag(libs.get(pos-1).getLibKey());
                    }
                }
            }
        });

        btnLibs.setText("수령처를 선택해주세요.");
    }

    /**
     * Back is routed through finishActivity so the result code is set; other keys get the default
     * handling, and the event is reported handled for back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * RESULT_OK only after a successful apply in this screen, RESULT_CANCELED in every other case,
     * including back and close.
     */
    private void finishActivity() {

        if(isParentsRefresh) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * 내용 가져오기
     */
    private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        /**
         * Shows the progress layout and blocks the buttons until onPostExecute reverses both.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String... strData) {

            LibropiaDataVO libropiaData = null;

            // Without haveLibCode no request is made; the null result makes onPostExecute show the
            // communication error.
            if(haveLibCode != null) {

                // The request URL is the base resource string followed by the service name and
                // query parameters appended in order.
                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=MB_13_01_01_SERVICE");
                sb.append("&libCode=" + haveLibCode);
                sb.append("&bookKey=" + bookKey);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                libropiaData = LibData.getDetailApplyLibList(sb.toString());

            } else {
                return libropiaData;
            }

            return libropiaData;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Three outcomes: null or network failure shows the communication message; a result code
         * other than "Y" shows the server's message; "Y" with content fills the screen.
         */
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if(libropiaData != null && libropiaData.isNetworkSuccess()) {

                if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

                    if(libropiaData.getContent() != null) {

                        // Assumes the content of this service's result is a list of pickup
                        // libraries; a different type would throw here.
                        @SuppressWarnings("unchecked")
                        ArrayList<LibBookDetailLibsVO> libs = (ArrayList<LibBookDetailLibsVO>) libropiaData.getContent();

                        if(libs != null) {
                            setContent(libs);
                        } else {
                            // Missing content hides the book section without showing any message.
                            layoutBookInfo.setVisibility(View.GONE);
                        }

                    } else {
                        layoutBookInfo.setVisibility(View.GONE);
                    }

                } else {
                    // Uses the server's message when non-empty, else a generic error text.
                    String msg = null;

                    if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "오류입니다.";
                    }

                    textNoData.setVisibility(View.VISIBLE);
                    layoutBookInfo.setVisibility(View.GONE);
                    textNoData.setText(msg);
                }

            } else {
                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * The request is sent only if the user confirms; cancelling just closes the dialog.
     */
    private void showMsgDialog(final String libCode) {

        try {
            String msg = "상호대차신청을 하시겠습니까?";

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(msg);

            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The library key travels as the task's single argument and is read back as
                    // strData[0].
                    new BookApplyAsyncTask().execute(libCode);
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();
        } catch(WindowManager.BadTokenException e ) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * 상호대차 신청
     */
    private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        protected void onPreExecute() {
            super.onPreExecute();

            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null when no argument is given or any of the library key, regNo, haveLibCode or
         * bookKey is null, and onPostExecute then reports a communication error.
         */
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;
            if(strData.length == 0) return libropiaData;

            String libCode = strData[0];

            if(libCode == null || regNo == null || haveLibCode == null || bookKey == null) {
                return libropiaData;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=MB_13_01_02_SERVICE");
                // The holding library from the intent is sent as requestLibcode and the chosen
                // pickup library as provideLibcode.
                sb.append("&requestLibcode=" + haveLibCode);
                sb.append("&provideLibcode=" + libCode); //수령처키
                sb.append("&regNo=" + regNo);
                sb.append("&bookKey=" + bookKey);
                // The user id comes from LibropiaUtil.getUserId with both flags true and is sent
                // together with encryptFromId=Y.
                sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                sb.append("&encryptFromId=" + "Y");
                sb.append("&bookAppendixLoanYn=" + appendixLoan);//부록을 선택한 값을 보냄.
                sb.append("&switchBookDanbiYn=" + isChange);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
            }

            return libropiaData;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Clears the busy state first so the buttons work again whatever the outcome.
         */
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if(libropiaData != null && libropiaData.isNetworkSuccess()) {

                if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) { //성공

                    String msg = null;

                    if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "신청 되었습니다.";
                    }

                    LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "알림", msg, "확인");
                    // Hiding the apply button after success blocks a second submission from this
                    // screen.
                    btnApply.setVisibility(View.GONE);
                    // Marks that the caller should refresh when this screen closes.
                    isParentsRefresh = true;

                } else { //실패
                    // On failure the apply button stays visible so the user can try again.
                    String msg = null;

                    if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "오류입니다.";
                    }

                    LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "오류", msg, "확인");
                }

            } else { //통신오류
                // Reached when the task returned null, including when a required value was missing
                // and no request was made.
                LibropiaUtil.showMsgWindow(LibBookIllActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
