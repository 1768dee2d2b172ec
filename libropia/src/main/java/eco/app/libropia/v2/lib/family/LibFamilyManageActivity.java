/*
 * Lets the user manage a library's family members. It loads that library's login-form settings
 * from the local database, shapes the ID, password and optional card-password fields to match
 * them, then fetches the family cards linked to this account and lists them. On start,
 * EditDataAsyncTask reads the settings and, when it finishes, starts DataAsyncTask and passes the
 * settings to setEditInfo, which stores them as the login button's tag for doLogin to read.
 * Submitting the form runs LoginAsyncTask; tapping a row's delete icon asks for confirmation and
 * then runs DeleteAsyncTask, and each reloads the list through DataAsyncTask on success. All tasks
 * share libCode, listData and the canBtnClick flag.
 */
package eco.app.libropia.v2.lib.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

/**
 * 도서관 가족회원 관리
 *
 */
public class LibFamilyManageActivity extends AppCompatActivity {

    /**
     * Backing list handed to listAdapter in onCreate; DataAsyncTask clears and refills this same
     * instance on the UI thread, so the adapter only needs notifyDataSetChanged and is never
     * replaced.
     */
    private ArrayList<TempLibCardInfoVO> listData = new ArrayList<TempLibCardInfoVO>();		//임시인증 데이터
    private ArrayAdapter<TempLibCardInfoVO> listAdapter = null;								//임시인증 Adapter
    private ListView listUser = null;
    private TextView textNoData = null;
    private LinearLayout layoutProgress = null;
    private EditText editId = null;
    private EditText editPw = null;
    private EditText editHomePw = null;
    private Button btnLogin = null;

    /**
     * Read once in onCreate and then used by the database lookup and by all three web requests;
     * when it is null or blank, EditDataAsyncTask and DataAsyncTask return null without contacting
     * anything.
     */
    private String libCode = null;	//도서관 code
    /**
     * Set false by each task's onPreExecute and true again in its onPostExecute or onCancelled, so
     * taps on login and delete are ignored while a request runs.
     */
    private boolean canBtnClick = true;		//화면 버튼 이벤트 여부

    /**
     * Builds the screen, binds the views, and starts the load chain; the list starts empty and is
     * filled only after DataAsyncTask completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_family_manage);

        //전달 데이터 셋팅
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

        this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        this.textNoData = (TextView) findViewById(R.id.textNoData);
        this.listUser = (ListView) findViewById(R.id.listUser);
        // The adapter is built with the application context, but getView inflates rows through the
        // activity's getSystemService, so row layouts are inflated with the activity's own
        // inflater.
        this.listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_family_manage_cell, this.listData);	//초기화
        this.listUser.setAdapter(this.listAdapter);
        this.editId = (EditText) findViewById(R.id.editId);
        this.editPw = (EditText) findViewById(R.id.editPw);
        this.editHomePw = (EditText) findViewById(R.id.editHomePw);
        this.btnLogin = (Button) findViewById(R.id.btnLogin);

        //Header
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText("가족회원관리");

        // Close, login and every row's delete icon (attached in getView) share the one onClick
        // listener, which dispatches by view id.
        findViewById(R.id.btnClose).setOnClickListener(this.onClick);
        this.btnLogin.setOnClickListener(onClick);

        // Runs the settings lookup first; its onPostExecute starts the family-list fetch, and
        // canBtnClick stays false across both until the list result arrives.
        new EditDataAsyncTask().execute();
    }

    /**
     * 버튼 클릭 이벤트
     */
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btnClose: {
                    finish();
                    break;
                }
                // doLogin checks canBtnClick itself, so a login tap during a running request does
                // nothing.
                case R.id.btnLogin: {
                    doLogin(v);
                    break;
                }
                case R.id.imageDelete: {
                    // The tag is the TempLibCardInfoVO bound in getView; default-member rows have
                    // no listener, so only family rows reach here. A card with no user number
                    // cannot form a delete request, so the user sees a message instead of the
                    // confirmation dialog.
                    if (canBtnClick && (v.getTag() != null)) {
                        TempLibCardInfoVO libCard = (TempLibCardInfoVO) v.getTag();
                        if (libCard == null || libCard.getLibUserNo() == null || libCard.getLibUserNo().trim().length() == 0) {
                            LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "대출자 번호를 알 수 없습니다.", "확인");
                        } else {
                            showMsgDialog(libCard);
                        }
                    }
                    break;
                }

            }
        }
    };


    /**
     * 로그인 (인증요청)
     */
    private void doLogin(View v) {
        // The button's tag is the settings object that setEditInfo stored; if no settings were
        // found the tag stays null and the tap is silently ignored.
        if (canBtnClick) {
            if (v.getTag() != null) {
                UserInfoVO libInfo = (UserInfoVO) v.getTag();
                String userId = editId.getText().toString().trim();
                String userPw = editPw.getText().toString().trim();
                if (userId.length() == 0) {
                    // Entry 0 of the login-window list labels the ID field, entry 1 the password
                    // and entry 2 the card password, the same order setEditInfo uses for hints; an
                    // empty ID is reported before the password is checked.
                    String idDisplayName = libInfo.getLoginWindowList().get(0).getDisplayName();
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", idDisplayName + " 입력하세요.", "확인");
                    return;
                } else if (userPw.length() == 0) {
                    String pwDisplayName = libInfo.getLoginWindowList().get(1).getDisplayName();
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", pwDisplayName + " 입력하세요.", "확인");
                    return;
                } else {
                    String userCardPw = "";
                    // The card-password field is visible only when setEditInfo saw three entries;
                    // with two, the field is skipped and an empty string is sent as the card
                    // password.
                    if (editHomePw.getVisibility() == View.VISIBLE) {
                        String cardPwDisplayName = libInfo.getLoginWindowList().get(2).getDisplayName();
                        userCardPw = this.editHomePw.getText().toString().trim();
                        if (userCardPw.length() == 0) {
                            LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", cardPwDisplayName + " 입력하세요.", "확인");
                            return;
                        } else if (!LibropiaUtil.isValidNumberOnly(userCardPw)) {
                            LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", cardPwDisplayName + "  4자리 숫자값만 입력가능 합니다.", "확인");
                            return;
                        }
                    }
                    // The argument order must match LoginAsyncTask.doInBackground, which requires
                    // exactly four values and reads them by index; the certify kind travels as the
                    // certifyId parameter.
                    new LoginAsyncTask().execute(userId, userPw, userCardPw, libInfo.getCertifyKind());
                }

            }
        }
    }

    /**
     * 임시인증 데이터 Adapter
     *
     */
    private class ListArrayAdapter extends ArrayAdapter<TempLibCardInfoVO> {
        /**
         * Same list object passed to super, i.e. the activity's listData, so size checks here see
         * the latest refill.
         */
        private ArrayList<TempLibCardInfoVO> items;
        private int rsrc;

        public ListArrayAdapter(Context ctx, int csResID, ArrayList<TempLibCardInfoVO> result) {
            super(ctx, csResID, result);
            this.items = result;
            this.rsrc = csResID;
        }

        /**
         * Caches the three child views in the row's tag so recycled rows skip findViewById.
         */
        public class MenuListViewHolder {
            public TextView textUserId;
            public ImageView imageDefault;
            public ImageView imageDelete;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuListViewHolder viewHolder;
            // Inflates only when no recycled row is offered; parent is given with attachToRoot
            // false so the row's layout params apply while ListView itself adds the view.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(this.rsrc, parent, false);

                viewHolder = new MenuListViewHolder();
                viewHolder.textUserId = (TextView) convertView.findViewById(R.id.textUserId);
                viewHolder.imageDefault = (ImageView) convertView.findViewById(R.id.imageDefault);
                viewHolder.imageDelete = (ImageView) convertView.findViewById(R.id.imageDelete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MenuListViewHolder) convertView.getTag();
            }
            // Guards against a position past the list end; a recycled row then keeps whatever it
            // last showed.
            if (this.items.size() > position) {
                TempLibCardInfoVO user = this.items.get(position);

                if (user != null) {
                    if (user.getUserName() != null) {
                        viewHolder.textUserId.setText(user.getUserName());
                    } else {
                        viewHolder.textUserId.setText("");
                    }
                    // isDefaultYn of "y" in any case marks the account's own card: it gets the
                    // default icon and no delete action. The listener is cleared explicitly
                    // because a recycled row may still hold one from a family row.
                    if (user.getIsDefaultYn() != null && user.getIsDefaultYn().equalsIgnoreCase("y")) {
                        viewHolder.imageDefault.setImageResource(R.drawable.icon_familymember_default);
                        viewHolder.imageDelete.setVisibility(View.GONE);
                        viewHolder.imageDelete.setOnClickListener(null);
                    } else {
                        viewHolder.imageDefault.setImageResource(R.drawable.icon_familymember_family);
                        viewHolder.imageDelete.setVisibility(View.VISIBLE);
                        // Listener and tag are set on every bind, so after recycling the tag
                        // always points at this row's current item, not a previous one.
                        viewHolder.imageDelete.setOnClickListener(onClick);
                        viewHolder.imageDelete.setTag(user);
                    }

                }
            }
            return convertView;
        }

    }

    /**
     * 도서관 인증설정 정보 (도서관 회원인증창 정보)
     */
    private class EditDataAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            // This task never sets canBtnClick back to true; the DataAsyncTask started in its
            // onPostExecute does that when the list result arrives.
            canBtnClick = false;
        }

        @Override
        protected UserInfoVO doInBackground(String... args) {
            UserInfoVO libCard = null;

            if (libCode != null && libCode.trim().length() != 0) {
                // The result may be null when no row matches; setEditInfo treats null as "leave
                // the form as laid out".
                libCard = new LibManageListDBHelper(getApplicationContext()).getLibMainUserInfo(LibFamilyManageActivity.this, libCode, "L");
            }
            return libCard;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(UserInfoVO libCard) {
            // execute runs DataAsyncTask's onPreExecute on this thread before returning, so the
            // progress layout and the disabled flag stay in place without a gap before setEditInfo
            // runs.
            new DataAsyncTask().execute();//가족회원 정보 가져오기
            setEditInfo(libCard);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    /**
     * 로그인 창 입력폼 셋팅
     */

    private void setEditInfo(UserInfoVO libInfo){
        // With no settings the fields keep their layout defaults and the login button tag stays
        // null, which makes doLogin ignore taps.
        if (libInfo == null) {
            return;
        }
        ArrayList<LoginWindowInfoVO> userInfo = libInfo.getLoginWindowList();

        // Only lists of two or three entries reshape the fields; any other size leaves them as
        // they are, but the button is still tagged and the editor listeners still attached.
        // Example: three entries show the card-password field and set all three hints.
        if(userInfo.size() == 2 ){
            this.editHomePw.setVisibility(View.GONE);
            // A textType of "password" in any case gives a masked text field; any other value
            // gives plain text. setInputType replaces the whole type, so a layout-defined type is
            // overwritten.
            if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                this.editId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.editId.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                this.editPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.editPw.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            this.editId.setHint(userInfo.get(0).getDisplayName());
            this.editId.setContentDescription(userInfo.get(0).getDisplayName());	//접근성
            this.editPw.setHint(userInfo.get(1).getDisplayName());
            this.editPw.setContentDescription(userInfo.get(1).getDisplayName());	//접근성



        }else if(userInfo.size() == 3 ){
            this.editHomePw.setVisibility(View.VISIBLE);

            if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
                this.editId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.editId.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
                this.editPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.editPw.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if (userInfo.get(2).getTextType().equalsIgnoreCase("password")) {
                this.editHomePw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.editHomePw.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            this.editId.setHint(userInfo.get(0).getDisplayName());
            this.editId.setContentDescription(userInfo.get(0).getDisplayName());	//접근성
            this.editPw.setHint(userInfo.get(1).getDisplayName());
            this.editPw.setContentDescription(userInfo.get(1).getDisplayName());	//접근성

            this.editHomePw.setHint(userInfo.get(2).getDisplayName());
            this.editHomePw.setContentDescription(userInfo.get(2).getDisplayName());	//접근성
        }

        // This tag is the only way doLogin reaches the field labels and the certify kind.
        this.btnLogin.setTag(libInfo);

        // Done or Enter on the password field submits only when the card-password field is hidden;
        // otherwise it returns false and leaves the action to the default handling so the user can
        // go on to the last field.
        this.editPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                // Return true if you have consumed the action, else false.
                boolean handled = false;
                // IME actions arrive with a null event, so the key code is read only when an event
                // is present.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (editHomePw.getVisibility() != View.VISIBLE) {
                        handled = true;
                        doLogin(btnLogin);
                    }
                }
                return handled;
            }
        });

        // The card-password field is the last input, so Done or Enter there always submits.
        this.editHomePw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                // Return true if you have consumed the action, else false.
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    handled = true;
                    doLogin(btnLogin);
                }
                return handled;
            }
        });
    }
    /**
     * 도서관 회원인증 정보
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layoutProgress.setVisibility(View.VISIBLE);
            canBtnClick = false;

        }

        @Override
        protected LibropiaDataVO doInBackground(String... args) {
            LibropiaDataVO libropiaData = null;
            if (libCode != null && libCode.trim().length() != 0) {
                // The base URL from resources is concatenated with serviceName with no separator
                // added, and parameter values are appended as they are.
                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=MB_04_05_03_SERVICE");
                sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                sb.append("&encryptFromId=Y");
                sb.append("&libCode=" + libCode);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));
                // The parsed content is later cast to a list of TempLibCardInfoVO in
                // onPostExecute.
                libropiaData = LibData.getLibFamilyCardData(sb.toString());
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // Cleared before the result is checked, so a failed fetch leaves an empty list rather
            // than stale rows from the previous load.
            listData.clear();

            if (libropiaData != null) {
                if (libropiaData.getContent() != null) {
                    // Copied item by item into listData so the adapter keeps the list reference it
                    // was built with.
                    ArrayList<TempLibCardInfoVO> returnList = (ArrayList<TempLibCardInfoVO>) libropiaData.getContent();
                    for (int i = 0; i < returnList.size(); i++) {
                        listData.add(returnList.get(i));
                    }
                }
            }
            listAdapter.notifyDataSetChanged();
            // Re-enables taps for the whole start-up chain as well as for reloads started by login
            // or delete.
            canBtnClick = true;
            layoutProgress.setVisibility(View.GONE);

            // Three outcomes: a null or network-failed result shows the communication message;
            // result code "Y" shows the list and hides the message, even when the list is empty;
            // any other code shows the server's message or a fixed fallback.
            if (!(libropiaData != null && libropiaData.isNetworkSuccess())) {
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            } else {
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                    listUser.setVisibility(View.VISIBLE);
                    textNoData.setVisibility(View.GONE);
                    listAdapter.notifyDataSetChanged();
                } else {
                    String msg;
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "오류입니다.";
                    }
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(msg);
                }
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

     /**
     * 가족회원 인증요청
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * Spinner shown while authenticating; cancelling it, for example with the back key,
         * cancels this task.
         */
        private ProgressDialog progressDialog = null;

        private String userId = null;
        private String userPw = null;
        private String userCardPw = null;
        private String certifyId = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick = false;

            progressDialog = new ProgressDialog(LibFamilyManageActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which is why
            // onCancelled restores canBtnClick.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    LoginAsyncTask.this.cancel(true);
                }
            });
            // show throws BadTokenException when the activity window is no longer valid; the error
            // is only logged and the request still runs.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        @Override
        protected LibropiaDataVO doInBackground(String... args) {
            LibropiaDataVO libropiaData = null;
            // Any argument count other than four yields null, which onPostExecute reports as a
            // communication failure.
            if (args.length == 4) {
                this.userId = args[0];
                this.userPw = args[1];
                this.userCardPw = args[2];
                this.certifyId = args[3];
                // A null card password is sent as an empty string; the ID, password and certify id
                // must be non-null or no request is made.
                if (libCode.length() != 0 && this.userId != null && this.userPw != null && this.certifyId != null) {
                    if (this.userCardPw == null) {
                        this.userCardPw = "";
                    }

                    String tempId = this.userId;
                    // The three credentials pass through LibropiaUtil.getEncodedStr before going
                    // into the URL; certifyId and libCode are appended as they are.
                    tempId = LibropiaUtil.getEncodedStr(tempId);
                    String tempPw = this.userPw;
                    tempPw = LibropiaUtil.getEncodedStr(tempPw);
                    String tempCardPw = this.userCardPw;
                    tempCardPw = LibropiaUtil.getEncodedStr(tempCardPw);

                    StringBuffer sb = new StringBuffer();
                    sb.append(getResources().getString(R.string.url_libropia_web));
                    sb.append("serviceName=MB_04_05_01_SERVICE");
                    sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                    sb.append("&encryptFromId=Y");
                    sb.append("&libCode=" + libCode);
                    sb.append("&libUserId=" + tempId);
                    sb.append("&libUserPw=" + tempPw);
                    sb.append("&libCardPw=" + tempCardPw);
                    sb.append("&certifyId=" + this.certifyId);
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));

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
            // Dismissal is wrapped in try because the dialog's window may already be gone; a
            // failure is only logged.
            if (progressDialog != null && progressDialog.isShowing() && (!isCancelled())) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            // Re-enabled before any message is shown so the user can retry after an error.
            canBtnClick = true;

            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                // On success the inputs are cleared and the list reloaded, which disables taps
                // again until DataAsyncTask finishes.
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                    editId.setText("");
                    editPw.setText("");
                    editHomePw.setText("");
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "인증 되었습니다.", "확인");
                    new DataAsyncTask().execute();
                } else {
                    String msg;
                    // Prefers the server's message and falls back to a fixed text when it is null
                    // or empty.
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "인증 되지 않았습니다.";
                    }
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "오류", msg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canBtnClick = true;
        }
    }

    /**
     * 인증 해제
     */
    private class DeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;
        /**
         * Kept from doInBackground so onPostExecute removes the local card with the same user
         * number the server deleted.
         */
        private String userNo = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick = false;

            progressDialog = new ProgressDialog(LibFamilyManageActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("삭제 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    DeleteAsyncTask.this.cancel(true);
                }
            });
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        @Override
        protected LibropiaDataVO doInBackground(String... args) {
            LibropiaDataVO libropiaData = null;

            // args[0] is the library user number passed by showMsgDialog's confirm button.
            this.userNo = args[0];

            // Reads libCode.length() directly, so libCode must be non-null here.
            if (libCode.length() != 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.url_libropia_web));
                sb.append("serviceName=MB_04_05_02_SERVICE");
                sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
                sb.append("&encryptFromId=Y");
                sb.append("&libCode=" + libCode);
                // The user number is appended without encoding, unlike the credentials in
                // LoginAsyncTask.
                sb.append("&libUserNo=" + this.userNo);
                sb.append("&deviceType=" + getResources().getString(R.string.device_type));

                libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (progressDialog != null && progressDialog.isShowing() && (!isCancelled())) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            canBtnClick = true;

            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                    // The local card row for this libCode and user number is removed only after
                    // the server confirms; on any failure the local database is left untouched.
                    LibCardListDBHelper logoutHelper = new LibCardListDBHelper(getApplicationContext());
                    logoutHelper.deleteLibCard(LibFamilyManageActivity.this, libCode, this.userNo);

                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "삭제 되었습니다.", "확인");

                    // Reload so the deleted member disappears from listData; canBtnClick goes
                    // false again until the list arrives.
                    new DataAsyncTask().execute();
                } else {
                    String msg;
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "삭제 되지 않았습니다.";
                    }
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "오류", msg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Restores the flag when the progress dialog is cancelled, since onPostExecute is not
            // called then.
            canBtnClick = true;
        }
    }

    /**
     * 회원인증 삭제 확인
     * @param libCard 삭제할 가족회원 카드
     */
    private void showMsgDialog(final TempLibCardInfoVO libCard) {
        // Uses a generic question unless the card has a non-blank name. Example: a name of "A"
        // gives "A 님의 회원인증을 삭제하시겠습니까?".
        try
        {
            String msg = "회원인증을 삭제하시겠습니까?";
            if (libCard.getUserName() != null && libCard.getUserName().trim().length() != 0) {
                msg = libCard.getUserName() + " 님의 회원인증을 삭제하시겠습니까?";
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // The confirmed card's user number is the only value DeleteAsyncTask receives;
                    // the libCode comes from the activity field.
                    new DeleteAsyncTask().execute(libCard.getLibUserNo());
                }
            });
            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialog.create();
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            // Thrown when the activity window is no longer valid; the dialog is skipped and
            // nothing is deleted.
            LibropiaLog.show(e.getMessage());
        }
    }

}
