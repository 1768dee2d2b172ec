/*
 * Runs the request in two steps on background tasks. onCreate reads the book extras, fills the
 * header and starts MuinInfoAsyncTask, whose result goes either to setContent or to an error text.
 * setContent builds the pick-list menu, and choosing an entry stores its libKey in btnApply's tag,
 * which MuinApplyAsyncTask later sends as deviceKey. canBtnClick is false while either task runs
 * and gates both buttons. isParentsRefresh is set only by a successful apply and decides the
 * result code that finishActivity returns.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailMuinVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * 무인 예약(무인 대출기 수령) 신청 화면. 상호대차 신청(LibBookIllActivity)과 같은 화면 구성을 쓴다.
 * 수령할 무인 대출기 목록과 이용 안내를 받아(MB_13_02_01) 하나를 고르면 신청한다(MB_13_02_02).
 * 신청에 성공한 뒤 닫으면 RESULT_OK 로 부른 화면이 새로 고치게 한다.
 */
public class LibBookMuinActivity extends AppCompatActivity {

    /**
     * Book extras from the caller; any of them may be null, so the header shows empty text for
     * missing ones and the info task checks libCode and bookKey before building a request.
     */
    private String bookTitle, bookAuthor, bookPublisher, haveLibName, haveLibCode, bookKey, bookLibCode;
    /**
     * Sent as switchBookDanbiYn and stays "N" unless the caller passed an isChange extra.
     */
    private String isChange = "N";

    private LinearLayout layoutProgress;
    private LinearLayout layoutBookInfo;
    private TextView textNoData;
    private Button btnLibs;
    private Button btnApply;
    private QuickAction quickAction;
    /**
     * False until the info task finishes and again while the apply task runs, so taps in those
     * windows are dropped.
     */
    private boolean canBtnClick = false;
    /**
     * Set only after an apply succeeds, and turns the closing result into RESULT_OK.
     */
    private boolean isParentsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the layout of the inter-library loan screen; the appendix block it contains is
        // hidden below and the title text is replaced.
        setContentView(R.layout.lib_book_detail_ill);

        bookTitle = getIntent().getStringExtra("bookTitle");
        bookAuthor = getIntent().getStringExtra("bookAuthor");
        bookPublisher = getIntent().getStringExtra("bookPublisher");
        haveLibName = getIntent().getStringExtra("haveLibName");
        haveLibCode = getIntent().getStringExtra("haveLibCode");
        bookKey = getIntent().getStringExtra("bookKey");
        bookLibCode = getIntent().getStringExtra("bookLibCode");
        if (getIntent().hasExtra("isChange")) {
            isChange = getIntent().getStringExtra("isChange");
        }

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        layoutBookInfo = (LinearLayout) findViewById(R.id.layoutBookInfo);
        textNoData = (TextView) findViewById(R.id.textNoData);
        btnLibs = (Button) findViewById(R.id.btnLibs);
        btnApply = (Button) findViewById(R.id.btnApply);
        findViewById(R.id.appendixLayout).setVisibility(View.GONE);
        // Only the close button is wired here; btnLibs and btnApply get listeners in setContent,
        // and only when the device list is non-empty.
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        ((TextView) findViewById(R.id.textTitle)).setText("무인 예약 신청");
        ((TextView) findViewById(R.id.textBookTitle)).setText(bookTitle == null ? "" : bookTitle);
        ((TextView) findViewById(R.id.textBookAuthor)).setText(bookAuthor == null ? "" : bookAuthor);
        ((TextView) findViewById(R.id.textPublisher)).setText(bookPublisher == null ? "" : bookPublisher);
        ((TextView) findViewById(R.id.textHaveLib)).setText(haveLibName == null ? "" : haveLibName);

        new MuinInfoAsyncTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity so it reports the same result as the close button.
        finishActivity();
    }

    private void finishActivity() {
        setResult(isParentsRefresh ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finishActivity();
                    break;
                case R.id.btnLibs:
                    if (canBtnClick && quickAction != null) {
                        // quickAction is built only in setContent with a non-empty list, so the
                        // null check keeps a tap before that from failing.
                        quickAction.show(v);
                    }
                    break;
                case R.id.btnApply:
                    if (canBtnClick) {
                        // The tag holds the libKey of the entry picked in the menu and is null
                        // until the user picks one, which leads to the prompt below.
                        String deviceKey = (String) btnApply.getTag();
                        if (deviceKey == null || deviceKey.trim().length() == 0) {
                            LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림", "수령할 무인 대출기를 선택하세요.", "확인");
                        } else {
                            new MuinApplyAsyncTask().execute(deviceKey);
                        }
                    }
                    break;
            }
        }
    };

    private void setContent(LibBookDetailMuinVO muin) {
        final ArrayList<LibBookDetailLibsVO> libs = muin.getLibList();
        // A blank or missing button name keeps the label from the layout.
        if (muin.getBtnName() != null && muin.getBtnName().trim().length() != 0) {
            btnApply.setText(muin.getBtnName());
        }
        // The guide appears only for Y, in either letter case, with a non-null text; it uses
        // textNoData while layoutBookInfo stays visible.
        if (muin.getUserGuideDisplayYn() != null && muin.getUserGuideDisplayYn().equalsIgnoreCase("Y")
                && muin.getUserGuide() != null) {
            textNoData.setVisibility(View.VISIBLE);
            textNoData.setText(muin.getUserGuide());
        }
        // With no devices the method returns before creating the menu or any listener, so neither
        // the pick button nor the apply button responds.
        if (libs == null || libs.size() == 0) {
            btnLibs.setText("수령할 무인 대출기가 없습니다.");
            return;
        }
        quickAction = new QuickAction(getApplicationContext());
        // Items are added in list order, so the menu position passed to onItemClick is the index
        // into libs.
        for (LibBookDetailLibsVO lib : libs) {
            ActionItem item = new ActionItem();
            item.setTitle(lib.getLibName());
            quickAction.addActionItem(item);
        }
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Guards against a position outside the list; the menu is dismissed either way.
                if (libs.size() > pos) {
                    btnLibs.setText(libs.get(pos).getLibName());
                    btnApply.setTag(libs.get(pos).getLibKey());
                }
                quickAction.dismiss();
            }
        });
        btnLibs.setOnClickListener(onClick);
        btnApply.setOnClickListener(onClick);
    }

    private String libCode() {
        // Prefers the book's own library code when it has non-blank text, and otherwise uses the
        // holding library's; for example, bookLibCode " " falls back to haveLibCode.
        return bookLibCode != null && bookLibCode.trim().length() != 0 ? bookLibCode : haveLibCode;
    }

    /** 무인 대출기 목록과 이용 안내 */
    private class MuinInfoAsyncTask extends AsyncTask<Void, Void, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(Void... params) {
            // onPostExecute shows a null result here as the communication error, the same as a
            // failed network call.
            if (libCode() == null || bookKey == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_13_02_01_SERVICE");
            sb.append("&libCode=" + libCode());
            sb.append("&bookKey=" + bookKey);
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            return LibData.getMuinInfo(sb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            layoutProgress.setVisibility(View.GONE);
            // Buttons are re-enabled on every outcome; after an error they still do nothing,
            // because setContent never attached their listeners.
            canBtnClick = true;
            if (data != null && data.isNetworkSuccess()) {
                // Both checks are needed: a Y result whose content has another type is handled
                // like a server error and shown with the server's message or a fallback text.
                if ("Y".equals(data.getResultCode()) && data.getContent() instanceof LibBookDetailMuinVO) {
                    setContent((LibBookDetailMuinVO) data.getContent());
                } else {
                    String msg = data.getResultMsg() != null && data.getResultMsg().length() != 0 ? data.getResultMsg() : "오류입니다.";
                    textNoData.setVisibility(View.VISIBLE);
                    // On any failure the book block is hidden and textNoData shows only the
                    // message.
                    layoutBookInfo.setVisibility(View.GONE);
                    textNoData.setText(msg);
                }
            } else {
                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }
    }

    /** 무인 예약 신청 */
    private class MuinApplyAsyncTask extends AsyncTask<String, Void, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_13_02_02_SERVICE");
            sb.append("&libCode=" + libCode());
            sb.append("&bookKey=" + bookKey);
            // params[0] is the non-blank deviceKey taken from btnApply's tag in onClick.
            sb.append("&deviceKey=" + params[0]);
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&switchBookDanbiYn=" + isChange);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;
            if (data != null && data.isNetworkSuccess()) {
                String msg = data.getResultMsg();
                if ("Y".equals(data.getResultCode())) {
                    LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "알림",
                            msg != null && msg.length() != 0 ? msg : "신청 되었습니다.", "확인");
                    // Hiding the apply button after success keeps the same request from being sent
                    // twice from this screen; a failure leaves the button in place so the user can
                    // retry.
                    btnApply.setVisibility(View.GONE);
                    isParentsRefresh = true;
                } else {
                    LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "오류",
                            msg != null && msg.length() != 0 ? msg : "오류입니다.", "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibBookMuinActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }
}
