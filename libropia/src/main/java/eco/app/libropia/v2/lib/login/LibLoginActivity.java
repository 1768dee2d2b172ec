package eco.app.libropia.v2.lib.login;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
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

/**
 * Suppresses deprecation warnings for APIs used here, such as ProgressDialog and
 * SmsMessage.createFromPdu(byte[]).
 */
@SuppressWarnings("deprecation")
public class LibLoginActivity extends AppCompatActivity{	
	/**
	 * Spinner owned by LoginAsyncTask: each run creates a new one in onPreExecute and dismisses it
	 * in onPostExecute.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Non-null only while a countdown runs; stopTimer cancels it and resets it to null, and
	 * showTime stops any old one before creating a new one.
	 */
	private CountDownTimer countTimer = null;	// 인증번호 발송 제한 시간 카운트 타이머
	/**
	 * Kept so that checkSMS can cancel the pending send request once a code has been read from an
	 * incoming message.
	 */
	private AuthAsynctask authTask = null;		// 인증번호 발송 요청 쓰레드
	
	/**
	 * Library code from the launching intent; when it is null or blank, onCreate only starts the L
	 * load and LoginAsyncTask sends no request.
	 */
	private String libCode = null;
	private LinearLayout layoutSmsAuth = null;				// 문자인증 영역
	private EditText loginIdText = null;					// 아이디 
	private EditText loginPwText = null;					// 비밀번호
	private EditText loginHomePwText = null;				// 홈페이지 비밀번호 입력값
	private EditText editPhoneNum = null; 					// 전화번호 입력란
	private EditText editAuthNum = null;					// 인증번호 입력란
	private TextView textTime = null;						// 남은시간 표시
	private CheckBox checkAgree = null;						// 수신동의 체크란
	private TextView loginWinMsgText = null;
	private Button btnAuth = null; 							// 인증번호 발송
	private Button btnLogin = null; 						// 로그인
	private Button btnFirst = null; 						// 1. 도서관회원증
	private Button btnSecond = null; 						// 2. E-mail/홈페이지
	private LinearLayout layoutProgress = null;
	private boolean isEbookLogin = false;					// 통합 로그인 화면에 대한 지원 여부
	/**
	 * Cleared by LibCardAsyncTask before a load and set again afterwards; while it is false, the
	 * tab cases and doLogin ignore input.
	 */
	private boolean canDataLoad = true;						// 로그인 카드 정보 데이터 로딩 여부
	/**
	 * Read by LoginAsyncTask to choose the service and parameter names; set by the tab buttons,
	 * and by onCreate when the stored agreement flag is not Y.
	 */
	private int serviceNum = 0;								// 0: 도서관회원증, 1: E-mail/홈페이지
	/**
	 * Only matters while serviceNum is 0, where it chooses between the two member service names.
	 */
	private int libServiceNum = 0;							// 0: 일반 회원, 1: 준회원
        
    //=============================================================================================
    
	/**
	 * Activity 생성
	 */    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_login);
        
        layoutSmsAuth = (LinearLayout) findViewById(R.id.layoutSmsAuth);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        loginIdText = (EditText) findViewById(R.id.loginIdText);
        loginPwText = (EditText) findViewById(R.id.loginPwText);
        loginHomePwText = (EditText) findViewById(R.id.loginHomePwText);
        loginWinMsgText = (TextView) findViewById(R.id.loginWinMsgText);
        editPhoneNum = (EditText) findViewById(R.id.editPhoneNum);
        editAuthNum = (EditText) findViewById(R.id.editAuthNum);
        textTime = (TextView) findViewById(R.id.textTime);
        checkAgree = (CheckBox) findViewById(R.id.checkAgree);
        findViewById(R.id.layoutParents).setOnClickListener(onClick);
        findViewById(R.id.layoutLogin).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        btnAuth = (Button) findViewById(R.id.btnAuth);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnFirst = (Button) findViewById(R.id.btnFirst);
        btnSecond = (Button) findViewById(R.id.btnSecond);
        
        // btnFirst and btnSecond get no click listener here; setLoginWindow attaches one only in
        // its ebook branch, so until then the tabs do not react.
        btnFirst.setSelected(true); // 기본 선택
                
        btnLogin.setOnClickListener(onClick);
        btnAuth.setOnClickListener(onClick);
        
        // 통합 화면
        if (getIntent().hasExtra("isEbookLogin"))
        {
        	// Defaults to false, which keeps the tab-bar part of setLoginWindow from running.
        	isEbookLogin = getIntent().getBooleanExtra("isEbookLogin", false);
        }
                
        // 도서관 코드
        if (getIntent().hasExtra("libCode"))
        {
        	libCode = getIntent().getStringExtra("libCode");
        }

        // 도서관 코드가 없으면 기본(L) 정보만 조회
        if (libCode == null || libCode.trim().length() == 0)
		{
        	// Without a library code the stored record is never read: libServiceNum and serviceNum
        	// stay 0, and the SMS area keeps the visibility set in the layout.
        	new LibCardAsyncTask().execute("L");
		}
		else
		{
			// The stored record drives three choices: the member type, which certification type is
			// loaded first, and whether the SMS area is shown.
			LibManageListDBHelper manageDbHelper = new LibManageListDBHelper(getBaseContext());
			LibInfoVO lib = manageDbHelper.getLib(libCode);
			
	        // A null record or a null flag counts as a regular member.
	        if (lib != null && lib.getIsAssocMemberYn() != null && lib.getIsAssocMemberYn().equalsIgnoreCase("Y"))
	        {
	        	libServiceNum = 1;	// 준회원
	        }
	        else
	        {
	        	libServiceNum = 0;	// 일반회원
	        }
			
			// 회원약관 동의 여부 값이 Y가 아니면 약관 동의 프로세스 실행
			if (lib != null && lib.getYnAgree() != null && !lib.getYnAgree().equalsIgnoreCase("Y"))
			{
				// A record whose agreement flag is present but not Y starts in homepage mode and
				// loads type E; a null record or a null flag falls through to the L load.
				serviceNum = 1;
				new LibCardAsyncTask().execute("E");
			}
			else
			{
				new LibCardAsyncTask().execute("L");
			}
			
	        if (lib != null && lib.getIsSmsAuthUseYn() != null && lib.getIsSmsAuthUseYn().equalsIgnoreCase("Y"))
	        {
	        	// SMS login is offered only when the record enables it and the SIM operator string
	        	// is non-blank; in that case the phone field is prefilled from LibropiaUtil.
	        	String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
	        	if (simOperator != null && simOperator.trim().length() != 0)
	        	{
		        	layoutSmsAuth.setVisibility(View.VISIBLE);
		        	
		        	// 전화번호 입력
		        	editPhoneNum.setText(LibropiaUtil.getUserPhoneNum(getBaseContext()));
	        	}
	        	else
	        	{
	        		layoutSmsAuth.setVisibility(View.GONE);
	        	}
	        }
	        else
	        {
	        	layoutSmsAuth.setVisibility(View.GONE);
	        }
		}
    }
    
    /**
     * 클릭 이벤트
     */
	private View.OnClickListener onClick = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	// Dispatches by view id. layoutLogin has a listener but no case, so a tap inside the
        	// login panel is consumed there and does not reach layoutParents, which would close
        	// the screen.
        	switch (v.getId()) 
            {
        		case R.id.layoutParents: // 투명 닫기 버튼
        		case R.id.btnClose: // 닫기
        			finish();
        			break;
        			
        		case R.id.btnAuth: // 인증번호 발송

        			// 수신동의 여부 체크
        			boolean isAgreed = checkAgree.isChecked();
        			
        			// The agreement box is checked before the phone number, so an unticked box is
        			// reported first.
        			if(!isAgreed)
	        		{
	        			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
	        			return;
	        		}
        			
	        		// 전화번호 입력 여부 체크
        			String phoneNum = editPhoneNum.getText().toString().trim();
        			if(phoneNum.length() == 0)
        			{
        				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호를 입력하세요.", "확인");
        				return;
        			}
        			
        			// 숫자 입력용 체크
        			if(!LibropiaUtil.isValidNumberOnly(phoneNum))
	    			{
	    				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호는 숫자만 입력 가능합니다.", "확인");
	    				return;
	    			}
        			
        			// Locks the phone field for the countdown; onFinish unlocks it and restores
        			// the normal send button background.
        			editPhoneNum.setEnabled(false);
        			editPhoneNum.setFocusable(true);
        			btnAuth.setBackgroundResource(R.drawable.btn_send_mail_repeat);
        			
        			// 2분 제한
        			showTime();
        			
        			// 문자 발송 요청
        			authTask = new AuthAsynctask();
        			// The countdown starts before the request runs, so a failed send in
        			// AuthAsynctask has to stop it again.
        			authTask.execute(phoneNum);
        			
        			break;
        		case R.id.btnLogin: // 로그인
        			
        			// Both tags are set only by setLoginTextSetting, so this button does nothing
        			// until a load has returned at least two field definitions.
        			if(v.getTag() != null && v.getTag(R.string.key_btn_login_sms) != null)
        			{
						String smsAuthYn = (String) v.getTag(R.string.key_btn_login_sms);
                			
                        doLogin(v, smsAuthYn);
        			}
        			
        			break;
        			
        		case R.id.btnFirst: // 1. 도서관회원증
        			// Ignored while this tab is already selected or while a load runs, so repeated
        			// taps do not start duplicate loads.
        			if(!btnFirst.isSelected() && canDataLoad)
                 {
                 	// serviceNum is set before the reload, so a login started afterwards sends the
                 	// member card services.
                 	serviceNum = 0;
                 	
                 	btnFirst.setSelected(true);
                 	btnSecond.setSelected(false);
                 	findViewById(R.id.textCardMsg).setVisibility(View.VISIBLE);
                 	
                 	loginWinMsgText.setText(getResources().getString(R.string.login_window_msg));
                 	
             	
                 	// 인증구분 최신 정보를 위해 호출
                 	new LibCardAsyncTask().execute("L");
                 }
        			
        			break;
        			
        		case R.id.btnSecond: // 2. E-mail/홈페이지
                 if(!btnSecond.isSelected() && canDataLoad)
                 {
                 	// Switches LoginAsyncTask to the ebook parameter set and reloads the
                 	// definitions for type E.
                 	serviceNum = 1;
                 	
                 	btnFirst.setSelected(false);
                 	btnSecond.setSelected(true);
                 	findViewById(R.id.textCardMsg).setVisibility(View.INVISIBLE);
                 	
                 	loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
                 	
                 	// 인증구분 최신 정보를 위해 호출
                 	new LibCardAsyncTask().execute("E");
                 }
                        			
    			break;
            }
        }
    };
    
    
    /**
     * Active only between onResume and onPause; each broadcast it receives is passed to checkSMS.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			checkSMS(intent);
		}
	};
        
    /**
     * 도서관 회원 로그인 Task
     * 
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
    	/**
    	 * Set in doInBackground and read again in onPostExecute, where userId and userPw are
    	 * stored for the card mode.
    	 */
    	private String userId = null;
    	private String userPw = null;
    	private String userCardPw = null;
    	private String certifyId = null;
    	private String phoneNum = null;
    	
    	@Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            // 로그인 결과 처리용
         	progressDialog = new ProgressDialog(LibLoginActivity.this);
         	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         	progressDialog.setMessage("인증 중입니다.");	
         	// Cancelling the dialog cancels the task with interruption; AsyncTask then calls
         	// onCancelled instead of onPostExecute, so nothing is stored or shown.
         	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         		@Override
         		public void onCancel(DialogInterface arg0) {
         			LoginAsyncTask.this.cancel(true);
         		}
         	});
     	
         	// show throws when the activity window is gone; both exceptions are only logged, and
         	// the request still runs.
         	try
    		{
     			progressDialog.show();
    		}
    		catch (WindowManager.BadTokenException e)
    		{
    			LibropiaLog.show(e.getMessage());
    		}
    		catch(IllegalArgumentException iae)
    		{
    			LibropiaLog.show(iae.getMessage());
    		}	  					
        }
        
        
        @Override
        protected LibropiaDataVO doInBackground(String... strData) 
        {
        	// The argument order is fixed by doLogin: id, password, homepage password, certify
        	// kind id, phone number, SMS code.
        	userId = strData[0];
        	userPw = strData[1];
        	userCardPw = strData[2];
         	certifyId = strData[3];
         	phoneNum = strData[4];
        	
        	String authNum = strData[5];
        	
         	LibropiaDataVO libropiaData = null;
         	
            // A missing library code, id, password or certify id skips the request and returns
            // null, which onPostExecute reports as a communication error.
            if (libCode != null && libCode.length() != 0 && userId != null 
         			&& userPw != null && certifyId != null) 
         	{
         		// A null homepage password becomes empty, so the parameter is sent empty rather
         		// than as the text null that string concatenation would produce.
         		if (userCardPw == null)
         		{
         			userCardPw = "";
         		}
         		
         		// 특수문자, 한글 등의 문제를 피하기 위해 인코딩 적용
         		String tempId = userId;
         		tempId = LibropiaUtil.getEncodedStr(tempId);
         		
         		String tempPw = userPw;
         		tempPw = LibropiaUtil.getEncodedStr(tempPw);
         		
         		String tempCardPw = userCardPw;
         		// An empty homepage password is sent as is; any other value goes through the same
         		// encoding as the id and password.
         		if (tempCardPw != null && tempCardPw.trim().length() != 0)
         		{
         			tempCardPw = LibropiaUtil.getEncodedStr(tempCardPw);	
         		}
         		
         		StringBuffer sb = new StringBuffer();
         		sb.append(getResources().getString(R.string.url_libropia_web));
         		// serviceNum picks the parameter set: 0 sends the member card fields plus the SMS
         		// phone and code, 1 sends the ebook fields without them.
         		if (serviceNum == 0)
         		{
         			if (libServiceNum == 0)
	        		{
	        			sb.append("serviceName=MB_04_03_01_SERVICE");
	        		}
	        		else
	        		{
	        			sb.append("serviceName=MB_04_03_03_SERVICE");
	        		}
         			
         			// userId here is the app's own user id from LibropiaUtil, separate from the
         			// library member id sent as libUserId.
         			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
         			sb.append("&encryptFromId=Y");
         			sb.append("&libCode=" + libCode);		// 도서관코드
                    sb.append("&libUserId=" + tempId);		// 회원번호
                    sb.append("&libUserPw=" + tempPw);		// 회원 비밀번호
                    sb.append("&libCardPw=" + tempCardPw);	// 홈페이지 비밀번호
                    sb.append("&certifyId=" + certifyId);
                    sb.append("&authNum=" + authNum);		// 인증번호
                    sb.append("&handPhone=" + phoneNum);	// 전화번호
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));
         		}
         		else
         		{
         			sb.append("serviceName=MB_14_01_01_SERVICE");
         			
         			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
         			sb.append("&encryptFromId=Y");
         			sb.append("&libCode=" + libCode);		// 도서관코드
         			sb.append("&ebookId=" + tempId);	// 이북회원번호
         			sb.append("&ebookPw=" + tempPw);		// 이북회원 비밀번호
         			sb.append("&libCardPw=" + tempCardPw);	// 홈페이지 비밀번호
                    sb.append("&certifyId=" + certifyId);
                    sb.append("&deviceType=" + getResources().getString(R.string.device_type));
         		}

                // The full URL, with the parameters appended in this order, is handed to
                // LibData.getLoginResult, and its result is returned unchanged.
                libropiaData = LibData.getLoginResult(sb.toString());
         	}

            return libropiaData;
        }
         
         
        @Override
        protected void onProgressUpdate(Integer... values) 
        {
        	
        }
         
         
        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
        	// Dismissed only while it is still showing and the task was not cancelled; a cancel
        	// has already closed it through the dialog.
        	if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) 
        	{
        		try
        		{
        			progressDialog.dismiss();
        		}
        		catch (WindowManager.BadTokenException e)
        		{
        			LibropiaLog.show(e.getMessage());
        		}
        		catch(IllegalArgumentException iae)
        		{
        			LibropiaLog.show(iae.getMessage());
        		}
         	}
         	
         	// There are three outcomes: a null result or network failure shows the communication
         	// message; a result code other than Y shows the server message or a default; Y with
         	// content is checked and stored.
         	if (libropiaData != null && libropiaData.isNetworkSuccess()) 
         	{
         		if (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) 
         		{
         			String msg = "인증 되지 않았습니다.";
         			
         			if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
         			{
         				msg = libropiaData.getResultMsg();
         			}
	     			
	     			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", msg, "확인");
         		}
         		else
         		{
         			// A Y result with null content shows nothing and leaves the screen open.
         			if (libropiaData.getContent() != null) 
         			{
         				// The content must be a String array. The card mode needs three non-empty
         				// entries; the ebook mode needs length 3 with the first two entries
         				// non-empty.
         				String[] ebookInfo = (String[]) libropiaData.getContent();
             			
         				if(serviceNum == 0)
         				{
         					// 도서관 회원 정보 로긴(eBook 정보 추가)
                 			if(ebookInfo.length == 3 && ebookInfo[0] != null && ebookInfo[0].length() != 0
                 					&& ebookInfo[1] != null && ebookInfo[1].length() != 0
                 					&& ebookInfo[2] != null && ebookInfo[2].length() != 0)
                 			{
                 				LibManageListDBHelper dbHelper = new LibManageListDBHelper(
    		        					getApplicationContext());
                 				
                 				// Stores the member id and password together with all three
                 				// returned values and flag Y. For example, result {a, b, c} for id
                 				// 123 saves 123, its password, a, b and c.
                 				dbHelper.updateLibData(LibLoginActivity.this, libCode, userId, userPw, 
                 						ebookInfo[0], ebookInfo[1], ebookInfo[2], "Y");
                 				
                 				// Only a successful store reaches showMsgWindowFinish, which
                 				// returns RESULT_OK once the user confirms.
                 				showMsgWindowFinish(LibLoginActivity.this, "알림", "인증 되었습니다.", "확인");
                 			}
                 			else
                 			{
                 				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", "데이터가 올바르지 않습니다.", "확인");
                 			} 
         				}
         				else
         				{
         					// 도서관 회원 정보 로긴(eBook 정보 추가)
         					if(ebookInfo.length == 3 && ebookInfo[0] != null && ebookInfo[0].length() != 0
                 					&& ebookInfo[1] != null && ebookInfo[1].length() != 0)
                 			{
         						LibManageListDBHelper dbHelper = new LibManageListDBHelper(
    		        					getApplicationContext());
                 				
         						// The ebook mode stores no member credentials: empty id, password
         						// and third value, the first two returned values, and flag N.
         						dbHelper.updateLibData(LibLoginActivity.this, libCode, 
         								"", "", ebookInfo[0], ebookInfo[1], "", "N");
                 				
                 				showMsgWindowFinish(LibLoginActivity.this, "알림", "인증 되었습니다.", "확인");
                 			}
                 			else
                 			{
                 				LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", "데이터가 올바르지 않습니다.", "확인");
                 			}
         				}
         			}
         		}
         	}
         	else 
         	{
         		LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
         	}
        }


        @Override
        protected void onCancelled() 
        {
            super.onCancelled();
        }
    }
        
    /**
     * 도서관 로그인 화면 정보 조회 Task
     *
     */
    private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO> 
    {
    	/**
    	 * Kept so that onPostExecute passes the same type on to setLoginWindow.
    	 */
    	private String certifyType = null;
    	
    	@Override
        protected void onPreExecute() 
        {
    		super.onPreExecute();
    		
    		// Set on the UI thread before the background work starts, so taps during the load are
    		// ignored by the tab cases and by doLogin.
    		canDataLoad = false; // 데이터 읽을 동안 실행 방지
    		
    		layoutProgress.setVisibility(View.VISIBLE);
        }

    	@Override
        protected UserInfoVO doInBackground(String... strData)
        {
    		// Exactly one argument, the certification type, is expected; anything else yields
    		// null, and setLoginWindow then leaves the screen unchanged.
    		if(strData.length != 1)
    		{			
    			return null;
    		}
    		
    		certifyType = strData[0];
    		
    		LibManageListDBHelper dbHelper = new LibManageListDBHelper(getApplicationContext());
    		// The database read runs on the background thread with libCode, which is null when the
    		// intent carried no code.
    		return dbHelper.getLibMainUserInfo(LibLoginActivity.this, libCode, certifyType);
        }
    	
    	@Override
        protected void onProgressUpdate(Integer... values)
        {	
    		
        }
    	
    	@Override
        protected void onPostExecute(UserInfoVO libCard)
        {
    		// The result is applied before input is reopened, so canDataLoad becomes true only
    		// after the login button tags reflect the new load.
    		setLoginWindow(libCard, certifyType);
    		
    		canDataLoad = true; // 데이터 로딩 끝
    		
    		layoutProgress.setVisibility(View.GONE);
        }
    	
    	@Override
        protected void onCancelled() 
        {
            super.onCancelled();
        }
    }
    
    /**
     * 로그인 화면 세팅
     * 
     * @param libCard
     * @param certifyType
     */
    private void setLoginWindow(UserInfoVO libCard, String certifyType)
	{
		// A null result, or fewer than two field definitions, leaves every view and tag as it was,
		// including the login button tags.
		if(libCard == null || libCard.getLoginWindowList() == null || libCard.getLoginWindowList().size() < 2)
		{
			return;
		}
		
		// The tab-bar logic runs only for the integrated screen and only when the result enables
		// ebook certification; the flag is compared case-insensitively.
		if(isEbookLogin && libCard.getCertifyEbookUse() != null && libCard.getCertifyEbookUse().equalsIgnoreCase("y"))
	 	{	
			// 도서관 약관 동의 버튼(약관 동의 안한 도서관만 노출, 약관 동의한 도서관이면 버튼 영역 따로 지정하지 않아 보이지 않게 함, 전체화면도 마찬가지)
			if(libCard.getIsLibAgree() != null && libCard.getIsLibAgree().equalsIgnoreCase("N"))
			{
				loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
				findViewById(R.id.textCardMsg).setVisibility(View.GONE);
				findViewById(R.id.layoutBtns).setVisibility(View.GONE);
			}
			else
			{
				// The message follows the loaded type: E shows the homepage message and makes the
				// card notice invisible but still space-taking; any other type shows the card
				// message.
				if(certifyType != null && certifyType.equalsIgnoreCase("E")) // E인경우
				{
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg_homepage));
					findViewById(R.id.textCardMsg).setVisibility(View.INVISIBLE);
				}
				else 
				{
					loginWinMsgText.setText(getResources().getString(R.string.login_window_msg));
					findViewById(R.id.textCardMsg).setVisibility(View.VISIBLE);
				}
				
				findViewById(R.id.layoutBtns).setVisibility(View.VISIBLE);
				// The tab listeners are attached only in this branch, so outside it the tab
				// buttons never react.
				btnFirst.setOnClickListener(onClick);
				btnSecond.setOnClickListener(onClick);
		    	
		    	// The tab tags hold the whole result; the click handler shown here does not read
		    	// them.
		    	btnFirst.setTag(libCard);
		    	btnSecond.setTag(libCard);
			}
	 	}
		
		// Runs for every accepted result, whether or not the ebook branch ran.
		setLoginTextSetting(libCard.getLoginWindowList(), libCard.getIsSmsAuthUse());
	}
		
	/** 로그인 회원 타입에 따른 입력 영역의 제어 */	
	private void setLoginTextSetting(ArrayList<LoginWindowInfoVO> userInfo, String isSmsUse)
	{
		// 회원증 인증 정보 설정
		btnLogin.setTag(userInfo);
		
		// 문자 인증 사용 여부 설정
		btnLogin.setTag(R.string.key_btn_login_sms, isSmsUse);

		// Two definitions map to the id and password fields; the visibility of the homepage
		// password field is not changed here.
		if(userInfo.size() == 2)
		{
			// Each definition must carry a non-null text type, because equalsIgnoreCase is called
			// on it directly; password selects masked text input.
			if(userInfo.get(0).getTextType().equalsIgnoreCase("password"))
			{		
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if(userInfo.get(1).getTextType().equalsIgnoreCase("password"))
			{	
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			// Hints and content descriptions use each display name, so the prompt, the
			// accessibility label and doLogin's validation messages name the field the same way.
			loginIdText.setHint(userInfo.get(0).getDisplayName());
			
			loginIdText.setContentDescription(userInfo.get(0).getDisplayName());

			loginPwText.setHint(userInfo.get(1).getDisplayName());
			
			loginPwText.setContentDescription(userInfo.get(1).getDisplayName());
		}
		else if(userInfo.size() == 3)
		{
			// Three definitions reveal the homepage password field and clear all three inputs, so
			// values typed under a previous type are not sent.
			loginHomePwText.setVisibility(View.VISIBLE);
			
			
			loginIdText.setText("");
			loginPwText.setText("");
			loginHomePwText.setText("");
					

			if(userInfo.get(0).getTextType().equalsIgnoreCase("password"))
			{
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				loginIdText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if(userInfo.get(1).getTextType().equalsIgnoreCase("password"))
			{		
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				loginPwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if(userInfo.get(2).getTextType().equalsIgnoreCase("password"))
			{		
				loginHomePwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				loginHomePwText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			loginIdText.setHint(userInfo.get(0).getDisplayName());
			
			loginIdText.setContentDescription(userInfo.get(0).getDisplayName());
			
			loginPwText.setHint(userInfo.get(1).getDisplayName());
			
			loginPwText.setContentDescription(userInfo.get(1).getDisplayName());
			
			loginHomePwText.setHint(userInfo.get(2).getDisplayName());
			
			loginHomePwText.setContentDescription(userInfo.get(2).getDisplayName());
		}
		
		// Done or Enter on the password field logs in only while the homepage field is hidden;
		// otherwise the homepage field's own listener starts the login from the last field.
		loginPwText.setOnEditorActionListener(new EditText.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) 
			{
				boolean ret = false;
				if(((actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						&& loginHomePwText.getVisibility() != View.VISIBLE))
				{
					// Passes btnLogin, so doLogin reads the same tags as a button click, with the
					// SMS flag captured from the load that set this listener.
					doLogin(btnLogin, isSmsUse);

					ret = true;
				}
				
				return ret;
			}
		});
		
		loginHomePwText.setOnEditorActionListener(new EditText.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) 
			{
				boolean ret = false;
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					doLogin(btnLogin, isSmsUse);

					ret = true;
				}
				
				return ret;
			}
		});
	}
	
	/** 로그인 실행 및 입력 값 체크 */
	private void doLogin(View v, String smsAuthUseYn) 
	{
		// Requires the definition list tag and no load in progress; otherwise the call returns
		// without any message.
		if(v.getTag() != null && canDataLoad)	// 인증 정보 데이터 로딩 완료 후 실행
		{
			// 문자 인증 입력 값
			String phoneNum = "";
			String authNum = "";
			
        	// The SMS inputs are checked only when the flag is Y and a SIM operator is present; in
        	// every other case empty phone and code strings are sent.
        	if(smsAuthUseYn != null && smsAuthUseYn.equalsIgnoreCase("Y"))	// 문자 발송 사용 여부
        	{
        		String simOperator = LibropiaUtil.getSimOperator(getBaseContext());
	        	if (simOperator != null && simOperator.trim().length() != 0)
	        	{
	        		// 수신동의 여부 체크
	    			boolean isAgreed = checkAgree.isChecked();
	    			
	    			if(!isAgreed)
	        		{
	        			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "동의함에 체크하시기 바랍니다.", "확인");
	        			return;
	        		}
	        			
	        		// 전화번호 입력 여부 체크
					phoneNum = editPhoneNum.getText().toString().trim();
	        		
	        		authNum = editAuthNum.getText().toString().trim();
	        		
    				// The phone is checked before the code. For example, with the box ticked, a
    				// phone entered and the code empty, the code prompt is shown and no request
    				// starts.
    				if(phoneNum.length() == 0)
    				{
    					LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "전화번호를 입력하세요.", "확인");
    					return;
    				}
	    			
    				if(authNum.length() == 0)
    				{
    					LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", "인증번호 발송 버튼을 누르신 후 발송된 문자메시지의 인증번호를 입력하세요.", "확인");
    					return;
    				}
	        	}
        	}
			
			@SuppressWarnings("unchecked")
			ArrayList<LoginWindowInfoVO> userInfo = (ArrayList<LoginWindowInfoVO>) v.getTag();
			
			String loginId = loginIdText.getText().toString().trim();	// 도서관회원증
			String loginPw = loginPwText.getText().toString().trim();	// 화면 비밀번호
			String loginHomePw = loginHomePwText.getText().toString().trim();	// 홈페이지 비밀번호
			
			String idDisplayName = "";
			String pwDisplayName = "";
			String homePwDisplayName = "";
			String certifyKindId = null;
			
			if(userInfo.size() > 1)
			{
				idDisplayName = userInfo.get(0).getDisplayName();
				pwDisplayName = userInfo.get(1).getDisplayName();
				// The certify kind id is taken from the first definition only.
				certifyKindId = userInfo.get(0).getCertifyKindId(); 
			}
			
			if(userInfo.size() > 2)
			{
				homePwDisplayName = userInfo.get(2).getDisplayName();
			}
        		
    		// 회원증번호
    		if(loginId.length() == 0)
    		{
    			// Validation stops at the first empty field, in the order id, password, then
    			// homepage password when visible; each message starts with that field's display
    			// name.
    			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", idDisplayName + " 입력하세요." , "확인");
    		}
    		// 화면 비밀번호
    		else if(loginPw.length() == 0)
    		{
    			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", pwDisplayName + " 입력하세요." , "확인");
    		}
    		// 홈페이지 비밀번호
    		else if(loginHomePwText.getVisibility() == View.VISIBLE && loginHomePw.length() == 0)
    		{
    			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "알림", homePwDisplayName + " 입력하세요." , "확인");
    		}
    		else
    		{
    			// The argument order must match LoginAsyncTask.doInBackground; the homepage
    			// password is passed even when its field is hidden.
    			new LoginAsyncTask().execute(loginId, loginPw, loginHomePw, certifyKindId, phoneNum, authNum);
    		}
		}
	}
	
	/**
	 * 메시지 윈도우 보여주기 (finish)
	 * 
	 * @param activity
	 * @param title
	 * @param msg
	 * @param btnMsg
	 */
	private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg)
	{
		try 
	    {
			// Unlike LibropiaUtil.showMsgWindow, confirming this dialog sets RESULT_OK and
			// finishes the given activity, so the caller learns of success only through this path.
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
	    }
		catch (WindowManager.BadTokenException e)
		{
			// If the window is already gone, show throws; the exception is logged and the activity
			// stays open without a result.
			LibropiaLog.show(e.getMessage());
		}
	}
	
	//=============================================================================================
	//=============================================================================================
	// 휴대폰 인증 관련
	
	 /**
     * 문자 인증 Task
     *
     */
    private class AuthAsynctask extends AsyncTask<String, Integer, LibropiaDataVO> 
    {
    	@Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            // This toast only confirms that the request was started; the sent toast or the error
            // comes in onPostExecute.
            Toast.makeText(LibLoginActivity.this, "인증번호 발송이 요청되었습니다.", Toast.LENGTH_SHORT).show();
        }
 
         
        @Override
        protected LibropiaDataVO doInBackground(String... strData) 
        {
         	// Expects the trimmed, digit-only phone number checked in the btnAuth case.
         	String phoneNum = strData[0];
         	
         	StringBuffer sb = new StringBuffer();
         	sb.append(getResources().getString(R.string.url_libropia_web));
         	sb.append("serviceName=MB_04_07_01_SERVICE");
         	sb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));		// 유저아이디 
         	sb.append("&encryptFromId=Y");
         	sb.append("&receiver=" + phoneNum);	// 받을 핸드폰 번호(- 없이)
         	sb.append("&deviceType=" + getResources().getString(R.string.device_type));
         	
            // The built URL goes to LibropiaData.getSimpleJsonResult, and its result is returned
            // unchanged.
            return LibropiaData.getSimpleJsonResult(sb.toString());
        }
         
         
        @Override
        protected void onProgressUpdate(Integer... values) 
        {
        	
        }
         
         
        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData)
        {	
         	if (libropiaData != null && libropiaData.isNetworkSuccess()) 
         	{
         		// The result code is compared case-insensitively here, while the login result uses
         		// an exact equals.
         		if (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equalsIgnoreCase("Y")) 
         		{
         			String msg = "발송 되지 않았습니다.";
         			
         			if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
         			{
         				msg = libropiaData.getResultMsg();
         			}
         			
         			// 시간 초기화(타이머 초기화)
         			textTime.setText("");
         			// On any failure the countdown text is cleared and the timer cancelled, so the
         			// time limit is not shown for a code that was not sent.
         			stopTimer();
         			
	     			LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", msg, "확인");
         		}
         		else
         		{
         			Toast.makeText(getBaseContext(), "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
         		}
         	}
         	else 
         	{
         		LibropiaUtil.showMsgWindow(LibLoginActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
         		
     			// 시간 초기화(타이머 초기화)
     			textTime.setText("");
     			stopTimer();
         	}
        }


        @Override
        protected void onCancelled() 
        {
            super.onCancelled();
         	
        }
    }
    
    /**
     * 문자 수신 목록 체크
     * 
     * @param intent
     */
    private void checkSMS(Intent intent)
	{
		// The bodies of all PDUs are concatenated, because one message can arrive split into
		// several parts.
		String stringAuthNum = "";
		
		// 체크
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				// android.provider.Telephony.SMS_RECEIVED로 받았을경우
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				// The pdus extra holds one raw PDU per message part; each is parsed in turn.
				SmsMessage[] messages = new SmsMessage[pdusObj.length];
				
				for(int i = 0; i < pdusObj.length; i++)
				{
					messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					stringAuthNum = stringAuthNum + messages[i].getDisplayMessageBody();
				}
				
				// A message counts only if it contains the bracketed app marker. The code is the
				// text between the last [ and the last ], so a body ending in [482913] gives
				// 482913.
				if(   stringAuthNum != null 
				   && stringAuthNum.contains("[리브로피아]") 
				   && stringAuthNum.contains("[") && stringAuthNum.contains("]") )
				{
					int startIndex = stringAuthNum.lastIndexOf("[");
					int endIndex = stringAuthNum.lastIndexOf("]");
					
					stringAuthNum = stringAuthNum.substring(startIndex+1, endIndex);
					
					// Only fills the code field; the login still has to be started by the user.
					editAuthNum.setText(stringAuthNum);
					// Cancelling the send request means its onPostExecute does not run, so no sent
					// or failure message appears after a code is read; the countdown keeps
					// running.
					if (authTask != null && !authTask.isCancelled())
					{
						authTask.cancel(true);
					}
				}
			}				
		}
	}
    
    @Override
	protected void onResume()
	{
    	super.onResume();
    	
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        
        // Registered here and unregistered in onPause, so each registration is paired;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(smsReceiver, filter);
	}
	
	@Override
	protected void onPause()
	{    	
    	super.onPause();
    	
    	unregisterReceiver(smsReceiver);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancels a running countdown so that its ticks no longer update views of a destroyed
		// activity.
		stopTimer();
	}
	
    /**
     * 인증 제한시간(2분) 표시
     */
    private void showTime()
	{
		// Stopping first means a repeated send replaces the old countdown instead of running two
		// timers against the same text view.
		stopTimer();
		
		final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		
		// 2*60*1000 = 120000 ms in total with a 1000 ms tick, so the display changes about once
		// per second for two minutes.
		final int sTime = 2*60*1000;
		final int unitTime = 1*1 * 1000;
		
		countTimer = new CountDownTimer(sTime, unitTime)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{    
				// The remaining milliseconds are formatted as a date from the epoch; in a time
				// zone with a whole-hour UTC offset, 95000 ms shows as 01:35.
				Date date = new Date(millisUntilFinished);

				textTime.setText(sdf.format(date));
			}

			@Override
			public void onFinish()
			{    
				// Restores the send controls when the limit runs out, so that a new code can be
				// requested.
				editPhoneNum.setEnabled(true);
    			editPhoneNum.setFocusable(true);
    			
    			textTime.setText("");
    			
    			btnAuth.setBackgroundResource(R.drawable.btn_send_auth);
    			
				// The timer has already finished here, so stopTimer only resets the field to null.
				stopTimer();
			}
		}.start();
	}
		
	/**
	 * 타이머 종료
	 */
	private void stopTimer()
	{
		// Does nothing when no timer exists, so callers may invoke it unconditionally.
		if(countTimer != null)
    	{
			countTimer.cancel();
			countTimer = null;
    	}
	}
}
