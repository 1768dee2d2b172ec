/*
 * Shows the family-member (child) card authentications registered for the user's last-used
 * library, lets the user add one by logging in with that library's credentials, and lets them
 * delete any member that is not the representative one. onCreate reads the library code and starts
 * EditDataAsyncTask, which loads the login form layout from the local DB and then starts
 * DataAsyncTask to fetch the member list. LoginAsyncTask and DeleteAsyncTask call web services
 * and, on success, run DataAsyncTask again to refresh the list. Every task clears the shared
 * canBtnClick flag while it works and sets it back when done, and that flag gates the delete and
 * login clicks.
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
 * 자녀회원관리
 */
public class LibFamilyManageActivityDadae extends AppCompatActivity {
	
	/** 리스트 데이터 **/
	private ArrayList<TempLibCardInfoVO> listData = new ArrayList<TempLibCardInfoVO>();
	
	/** 리스트 어댑터 **/
	private ArrayAdapter<TempLibCardInfoVO> listAdapter = null;
	
	/** 리스트 뷰 **/
	private ListView listUser = null;
	
	/** 에러 텍스트 **/
	private TextView textNoData = null;
	/**
	 * Inline progress panel shown while the list or login form loads; login and delete use a modal
	 * ProgressDialog instead.
	 */
	private LinearLayout layoutProgress = null;
	
	/** 로그인 입력 **/
	private EditText editId = null;
	/**
	 * Second login field; its label and input type come from entry 1 of the library's login window
	 * list.
	 */
	private EditText editPw = null;
	/**
	 * Third login field (card password); it is visible only when the login window list has three
	 * entries, and that visibility decides whether doLogin validates and sends it.
	 */
	private EditText editHomePw = null;
	/**
	 * Its tag holds the UserInfoVO set by setEditInfo; until that tag is set, doLogin does
	 * nothing.
	 */
	private Button btnLogin = null;
	
	/** 도서관코드 **/
	private String libCode = null;
	
	/** 중복 클릭 방지 **/
	private boolean canBtnClick = true;
	
	/** 클릭 리스너 **/
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the close button, the login button and every row's delete icon,
			// and it dispatches on view id.
			switch (v.getId()) {
			case R.id.btnClose :
				finish();
				break;
				
			case R.id.imageDelete :
				// The adapter sets a tag only on non-representative rows, so a click needs both
				// the tag and no task in progress.
				if (canBtnClick && v.getTag() != null) {
					TempLibCardInfoVO libCard = (TempLibCardInfoVO)v.getTag();
					// libUserNo is the key sent to the delete service, so a blank value is
					// reported here instead of starting a request.
					if (libCard == null || libCard.getLibUserNo() == null || libCard.getLibUserNo().trim().length() == 0) {
						LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", "대출자 번호를 알 수 없습니다.", "확인");
					} else {
						showMsgDialog(libCard);
					}
				}
				break;
				
			case R.id.btnLogin :
				// The view is passed on so doLogin can read the library info from its tag.
				doLogin(v);
				break;
			}
		}
	};
	
	/**
	 * 최초 액티비티 시작
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_family_manage_dadae);
		
		// The library code is read once here and used by every task; the list and form tasks skip
		// their work when it is null or blank.
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
		
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		
		textNoData = (TextView)findViewById(R.id.textNoData);
		listUser = (ListView)findViewById(R.id.listUser);
		// The adapter wraps listData itself, so the tasks refill that list and call
		// notifyDataSetChanged rather than building a new adapter.
		listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_family_manage_cell, listData);
		listUser.setAdapter(listAdapter);
		
		editId = (EditText)findViewById(R.id.editId);
		editPw = (EditText)findViewById(R.id.editPw);
		editHomePw = (EditText)findViewById(R.id.editHomePw);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		
		((TextView)findViewById(R.id.textTitle)).setText("자녀회원관리");
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		btnLogin.setOnClickListener(onClick);
		
		// Starts the chain: the form layout is loaded first, and its onPostExecute then fetches
		// the member list.
		new EditDataAsyncTask().execute();
	}
	
	/**
	 * 로그인 처리
	 */
	private void doLogin(View v) {
		// The tag is null until setEditInfo runs with non-null library info, so login is ignored
		// while the form is still loading or when the library has no stored info.
		if (canBtnClick && v.getTag() != null) {
			UserInfoVO libInfo = (UserInfoVO)v.getTag();
			
			String userId = editId.getText().toString().trim();
			String userPw = editPw.getText().toString().trim();
			
			if (userId.length() == 0) {
				// Login window entries are used by position: 0 is the id, 1 is the password and 2
				// is the card password. For example, a display name of "아이디" gives the message
				// "아이디 입력하세요.".
				String idDisplayName = libInfo.getLoginWindowList().get(0).getDisplayName();
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", idDisplayName + " 입력하세요.", "확인");
				
			} else if (userPw.length() == 0) {
				String pwDisplayName = libInfo.getLoginWindowList().get(1).getDisplayName();
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", pwDisplayName + " 입력하세요.", "확인");
				
			} else {
				String cardPwDisplayName = "";
				String userCardPw = "";
				// The card password stays "" unless the third field is visible. This is why a
				// two-entry form never indexes entry 2.
				if (editHomePw.getVisibility() == View.VISIBLE) {
					cardPwDisplayName = libInfo.getLoginWindowList().get(2).getDisplayName();
					userCardPw = editHomePw.getText().toString().trim();
					
					if (userCardPw.length() == 0) {
						LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", cardPwDisplayName + " 입력하세요.", "확인");
						return;
					} else {
						// A non-empty card password must still pass isValidNumberOnly; if it
						// fails, a message is shown and no request is sent.
						if(!LibropiaUtil.isValidNumberOnly(userCardPw)) {
							LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", cardPwDisplayName + "  4자리 숫자값만 입력가능 합니다.", "확인");
							return;
						}
					}
				}
				
				// 로그인
				new LoginAsyncTask().execute(userId, userPw, userCardPw, libInfo.getCertifyKind());
			}
		}
	}
	 
	/**
	 * 로그인 입력 폼 정보 입력
	 */
	private void setEditInfo(UserInfoVO libInfo) {
		// 도서관 정보가 없으면 입력 폼을 세팅하지 않음
		if (libInfo == null) {
			// Returning here leaves btnLogin untagged, which keeps login inert.
			return;
		}
		
		// 입력 폼 세팅
		ArrayList<LoginWindowInfoVO> userInfo = libInfo.getLoginWindowList();
		// Only two-entry and three-entry lists configure the fields; any other size leaves the
		// layout defaults, but the tag is still set below.
		if (userInfo.size() == 2) {
			editHomePw.setVisibility(View.GONE);
			
			if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
				// A "password" textType gives a masked text field;
				// any other textType gives plain text.
				editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
			} else {
				editId.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
				editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
			} else {
				editPw.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			// The hint and the content description both use the display name, so screen readers
			// announce the same label the user sees.
			editId.setHint(userInfo.get(0).getDisplayName());
			editId.setContentDescription(userInfo.get(0).getDisplayName());
			
			editPw.setHint(userInfo.get(1).getDisplayName());
			editPw.setContentDescription(userInfo.get(1).getDisplayName());
			
		} else if (userInfo.size() == 3) {
			// This visibility is the flag that doLogin and the editor-action listeners below test.
			editHomePw.setVisibility(View.VISIBLE);
			
			if (userInfo.get(0).getTextType().equalsIgnoreCase("password")) {
				editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
			} else {
				editId.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if (userInfo.get(1).getTextType().equalsIgnoreCase("password")) {
				editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
			} else {
				editPw.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			if (userInfo.get(2).getTextType().equalsIgnoreCase("password")) {
				editHomePw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
			} else {
				editHomePw.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			editId.setHint(userInfo.get(0).getDisplayName());
			editId.setContentDescription(userInfo.get(0).getDisplayName());
			
			editPw.setHint(userInfo.get(1).getDisplayName());
			editPw.setContentDescription(userInfo.get(1).getDisplayName());
			
			editHomePw.setHint(userInfo.get(2).getDisplayName());
			editHomePw.setContentDescription(userInfo.get(2).getDisplayName());
		}
		
		// The tag is set for any non-null libInfo, and this is what enables doLogin.
		btnLogin.setTag(libInfo);
		
		// Done or Enter on the password field submits only when the card-password field is hidden;
		// otherwise it returns false so the keyboard's default action runs.
		editPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				boolean handled = false;
				// The event is null for soft-keyboard actions, so it is null-checked before its
				// key code is read.
				if ((actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					if (editHomePw.getVisibility() != View.VISIBLE) {
						doLogin(btnLogin);
						handled = true;
					}
				}
				return handled;
			}
		});
		
		// The card-password field is the last input whenever it is shown, so Done or Enter on it
		// always submits.
		editHomePw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				boolean handled = false;
				if ((actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					doLogin(btnLogin);
					handled = true;
				}
				return handled;
			}
		});
	}
	
	/**
	 * 회원인증 삭제 확인 메시지
	 */
	private void showMsgDialog(final TempLibCardInfoVO libCard) {
		// Showing the dialog can throw BadTokenException when the activity window is no longer
		// valid; that exception is only logged here.
		try {
			String msg = "회원인증을 삭제하시겠습니까?";
			// The member's name, when present, personalises the confirmation text.
			if (libCard.getUserName() != null && libCard.getUserName().trim().length() != 0) {
				msg = libCard.getUserName() + " 님의 회원인증을 삭제하시겠습니까?";
			}
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msg);
			
			alertDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// The delete request starts only after confirmation, keyed by the
							// card's libUserNo.
							new DeleteAsyncTask().execute(libCard.getLibUserNo());
						}
					});
			
			alertDialog.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * 자녀회원관리 - 회원인증 삭제
	 */
	private class DeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private ProgressDialog progressDialog = null;
		
		/**
		 * Saved in doInBackground so that onPostExecute can delete the same card from the local
		 * DB.
		 */
		private String userNo = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Blocks further login and delete clicks until onPostExecute runs or the dialog is
			// cancelled.
			canBtnClick = false;
			progressDialog = new ProgressDialog(LibFamilyManageActivityDadae.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("삭제 중입니다.");
			
			// Cancelling the dialog cancels the task and re-enables clicks. A cancelled AsyncTask
			// gets onCancelled instead of onPostExecute, so this is the only place clicks come
			// back on that path.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					DeleteAsyncTask.this.cancel(true);
					canBtnClick = true;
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
		protected LibropiaDataVO doInBackground(String... strData) {
			// The single parameter is the libUserNo passed from showMsgDialog.
			userNo = strData[0];
			
			LibropiaDataVO libropiaData = null;
			
			// An empty library code leaves the result null, which onPostExecute reports as a
			// communication failure.
			if (libCode.length() == 0) {
				
			} else {
				// Builds a query URL by appending parameters to the base URL resource; the user id
				// is fetched through getUserId and flagged with encryptFromId=Y.
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_05_02_SERVICE");
				sb.append("&userId="+ LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&libCode=" + libCode);
				sb.append("&libUserNo=" + userNo);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				
				// JSON 데이터 리턴
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			
			return libropiaData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// The dismissal is guarded and its window exceptions are swallowed, so a closed screen
			// does not stop the result handling below.
			if (progressDialog != null) {
				if (progressDialog.isShowing() && !isCancelled()) {
					try {
						progressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
						LibropiaLog.show(e.getMessage());
					} catch (IllegalArgumentException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
			}
			canBtnClick = true;
			
			// 통신 성공 여부 체크
			boolean networkSuccess = false;
			// A null result, such as from an empty library code, is handled the same as a network
			// failure.
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				networkSuccess = true;
			}
			
			String msg = "";
			
			// 결과 처리
			if (networkSuccess) {
				// A result code of "Y" means success. The local card row for the same library code
				// and user number is then deleted so local data matches the server, and the list
				// is fetched again.
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					LibCardListDBHelper libCardDB = new LibCardListDBHelper(getApplicationContext());
					libCardDB.deleteLibCard(LibFamilyManageActivityDadae.this, libCode, userNo);
					
					msg = "삭제 되었습니다.";
					LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", msg, "확인");
					
					// 회원 인증 리스트 재조회
					new DataAsyncTask().execute();
				} else {
					// The server's message is preferred; the generic text is used only when that
					// message is null or empty.
					if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "삭제 되지 않았습니다.";
					}
					LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "오류", msg, "확인");
				}
			} else {
				msg = getResources().getString(R.string.msg_can_not_communication);
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "오류", msg, "확인");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 자녀회원관리 - 로그인
	 */
	private class LoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private ProgressDialog progressDialog = null;
		
		private String userId = null;
		private String userPw = null;
		private String userCardPw = null;
		/**
		 * Receives the library's certify kind, passed as the fourth parameter.
		 */
		private String certifyId = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			progressDialog = new ProgressDialog(LibFamilyManageActivityDadae.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					LoginAsyncTask.this.cancel(true);
					canBtnClick = true;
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
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;
			
			// Expects exactly the four values doLogin passes (id, password, card password, certify
			// kind); any other count returns null, which is shown as a communication error.
			if (strData.length == 4) {
				userId = strData[0];
				userPw = strData[1];
				userCardPw = strData[2];
				certifyId = strData[3];
				
				// An empty library code, or a null id, password or certify value, leaves the
				// result null.
				if (libCode.length() == 0) {
					
				} else if (userId == null || userPw == null || certifyId == null) {
					
				} else {
					// A null card password becomes "" so that it can still be encoded and
					// appended.
					if (userCardPw == null) {
						userCardPw = "";
					}
					
					// Each credential goes through getEncodedStr before it is put in the URL; the
					// card password parameter is sent even when it is empty.
					String tempId = userId;
					tempId = LibropiaUtil.getEncodedStr(tempId);
					
					String tempPw = userPw;
					tempPw = LibropiaUtil.getEncodedStr(tempPw);
					
					String tempCardPw = userCardPw;
					tempCardPw = LibropiaUtil.getEncodedStr(tempCardPw);
					
					StringBuffer sb = new StringBuffer();
					sb.append(getResources().getString(R.string.url_libropia_web));
					sb.append("serviceName=MB_04_05_01_SERVICE");
					sb.append("&userId=" +  LibropiaUtil.getUserId(getApplicationContext(), true, true));
					sb.append("&encryptFromId=Y");
					sb.append("&libCode=" + libCode);
					sb.append("&libUserId=" + tempId);
					sb.append("&libUserPw=" + tempPw);
					sb.append("&libCardPw=" + tempCardPw);
					sb.append("&certifyId=" + certifyId);
					sb.append("&deviceType=" + getResources().getString(R.string.device_type));
					
					// JSON 데이터 요청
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
			if (progressDialog != null) {
				if (progressDialog.isShowing() && !isCancelled()) {
					try {
						progressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
						LibropiaLog.show(e.getMessage());
					} catch (IllegalArgumentException e) {
						LibropiaLog.show(e.getMessage());
					}
				}
			}
			canBtnClick = true;
			
			// 통신 성공 여부 체크
			boolean networkSuccess = false;
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				networkSuccess = true;
			}
			
			String msg = "";
			
			// 결과 처리
			if (networkSuccess) {
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					// After a successful authentication the fields are cleared, so the entered
					// credentials do not stay on screen and the form is ready for the next member.
					editId.setText("");
					editPw.setText("");
					editHomePw.setText("");
					
					msg = "인증 되었습니다.";
					LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "알림", msg, "확인");
					
					// 회원 인증 리스트 재조회
					new DataAsyncTask().execute();
				} else {
					if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "인증 되지 않았습니다.";
					}
					LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "오류", msg, "확인");
				}
			} else {
				msg = getResources().getString(R.string.msg_can_not_communication);
				LibropiaUtil.showMsgWindow(LibFamilyManageActivityDadae.this, "오류", msg, "확인");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 자녀회원관리 - 자녀 회원 조회
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Uses the inline panel rather than a dialog, so this task cannot be cancelled by the
			// user.
			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;
			
			// A null or blank library code skips the request; the null result then shows the
			// communication-failure text.
			if (libCode != null && libCode.trim().length() != 0) {
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_05_03_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&libCode=" + libCode);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				
				// 데이터 요청
				libropiaData = LibData.getLibFamilyCardData(sb.toString());
			}
			
			return libropiaData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// The list is cleared before the outcome is checked, so a failed fetch leaves the list
			// empty and textNoData explains why.
			listData.clear();
			if (libropiaData != null && libropiaData.getContent() != null) {
				// The content is cast to the card list and copied item by item into listData, the
				// list the adapter displays.
				ArrayList<TempLibCardInfoVO> returnList = (ArrayList<TempLibCardInfoVO>)libropiaData.getContent();
				for (int i=0; i<returnList.size(); i++) {
					listData.add(returnList.get(i));
				}
			}
			listAdapter.notifyDataSetChanged();
			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);
			
			// 통신 성공 여부 체크
			boolean networkSuccess = false;
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				networkSuccess = true;
			}
			
			String msg = "";
			
			// 결과 처리
			if (networkSuccess) {
				// On success the list is shown and the error text is hidden; on failure only
				// textNoData changes.
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					listUser.setVisibility(View.VISIBLE);
					textNoData.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
				} else {
					if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					// The server's result message is shown in place of the list, with a generic
					// fallback when that message is empty.
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 자녀회원관리 -  로그인 폼 조회
	 */
	private class EditDataAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
		}
		
		@Override
		protected UserInfoVO doInBackground(String... strData) {
			UserInfoVO libInfo = null;
			
			if (libCode != null && libCode.trim().length() != 0) {
				LibManageListDBHelper libDB = new LibManageListDBHelper(getApplicationContext());
				// Reads this library's login form definition from the local manage-list DB,
				// passing "L" as the third argument.
				libInfo = libDB.getLibMainUserInfo(LibFamilyManageActivityDadae.this, libCode, "L");
			}
			
			return libInfo;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(UserInfoVO libInfo) {
			// The member list is fetched even when libInfo is null, so the list still loads when
			// no login form can be configured.
			new DataAsyncTask().execute();
			
			// 로그인 입력 항목 정보 입력
			setEditInfo(libInfo);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * 리스트 어댑터
	 */
	private class ListArrayAdapter extends ArrayAdapter<TempLibCardInfoVO> {
		/**
		 * The same list object as listData, so changes made by DataAsyncTask show up once
		 * notifyDataSetChanged is called.
		 */
		private ArrayList<TempLibCardInfoVO> items;
		private int rsrc;
		
		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<TempLibCardInfoVO> data) {
			super(ctx, rsrcId, data);
			items = data;
			rsrc = rsrcId;
		}
		
		/**
		 * Uses a view holder: a row is inflated once and its child views are cached in its tag,
		 * then reused when the row is recycled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final MenuListViewHolder viewHolder;
			if (row == null) {
				// The inflater is taken from the enclosing activity.
				LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = mInflater.inflate(rsrc, parent, false);
				
				viewHolder = new MenuListViewHolder();
				viewHolder.textUserId = (TextView)row.findViewById(R.id.textUserId);
				viewHolder.imageDefault = (ImageView)row.findViewById(R.id.imageDefault);
				viewHolder.imageDelete = (ImageView)row.findViewById(R.id.imageDelete);
				
				row.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder)row.getTag();
			}
			
			// Guards against a position beyond the current list size.
			if (items.size() > position) {
				TempLibCardInfoVO user = items.get(position);
				
				if (user != null) {
					// The text is cleared when the name is null, so a recycled row does not keep
					// the previous member's name.
					if (user.getUserName() != null) {
						viewHolder.textUserId.setText(user.getUserName());
					} else {
						viewHolder.textUserId.setText("");
					}
					
					// isDefaultYn "y" (any case) marks the representative member. Its delete icon
					// is hidden and its listener removed, both set explicitly because a recycled
					// row may have carried them from a deletable member.
					if (user.getIsDefaultYn() != null && user.getIsDefaultYn().equalsIgnoreCase("y")) {	// 대표회원
						viewHolder.imageDefault.setImageResource(R.drawable.icon_familymember_default);
						
						viewHolder.imageDelete.setVisibility(View.GONE);
						viewHolder.imageDelete.setOnClickListener(null);
					} else {	// 부회원
						viewHolder.imageDefault.setImageResource(R.drawable.icon_familymember_family);

						viewHolder.imageDelete.setVisibility(View.VISIBLE);
						viewHolder.imageDelete.setOnClickListener(onClick);
    					// The tag is reset on every bind so that a recycled row's delete click
    					// refers to the member shown now.
    					viewHolder.imageDelete.setTag(user);
					}					
				}
			}
			
			return row;
		}
		
		/**
		 * Holds the row's name text, member-type icon and delete icon, looked up once at
		 * inflation.
		 */
		public class MenuListViewHolder {
			public TextView textUserId;
			public ImageView imageDefault;
			public ImageView imageDelete;
		}
	}
}
