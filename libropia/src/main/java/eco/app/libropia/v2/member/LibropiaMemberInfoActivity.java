/*
 * Lets a member change their nickname or password from one screen. onCreate wires the close and
 * two modify buttons and the nickname field's keyboard action, and pre-fills the nickname from
 * shared data. Each change is validated on the UI thread and then handed to its own AsyncTask.
 * That task shows a cancelable spinner, builds the request URL and calls the web service in the
 * background, then reports the result code in a message window. Both tasks share the canBtnClick
 * flag, so a second change cannot start while one is running, and a successful change is saved
 * locally.
 */
package eco.app.libropia.v2.member;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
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

public class LibropiaMemberInfoActivity extends AppCompatActivity {
	
	//UI 객체들
	private EditText editUserNickName = null;
	private EditText editPasswordOld = null;
	private EditText editPasswordNew = null;
	private EditText editPasswordNewConfirm = null;
	
	/**
	 * Shared by both change tasks: false from a task's onPreExecute until its onPostExecute or
	 * onCancelled, and while false the nickname and password actions do nothing.
	 */
	private boolean canBtnClick = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libropia_user_info);

		((TextView)findViewById(R.id.textTitle)).setText("정보 수정");

		//각 이벤트 등록
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnModifyNick).setOnClickListener(onClick);
		findViewById(R.id.btnModifyPw).setOnClickListener(onClick);
		
		//UI 객체들
		editUserNickName = (EditText)findViewById(R.id.editUserNickName);
		editPasswordOld = (EditText)findViewById(R.id.editPasswordOld);
		editPasswordNew = (EditText)findViewById(R.id.editPasswordNew);
		editPasswordNewConfirm = (EditText)findViewById(R.id.editPasswordNewConfirm);
		
		// This is the nickname NickChangeAsyncTask saves after a successful change; the field
		// stays blank when the stored value is absent or only whitespace.
		String userNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
		if(userNickName != null && userNickName.trim().length() != 0) {
			editUserNickName.setText(userNickName);
		}
		
		//키패드 엔터키 이벤트 발생처리
		editUserNickName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				
				boolean toRet = false;
				
				// Fires on the IME Done action or on an Enter key from a hardware keyboard;
				// returning true marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					toRet = true;
					goChangeNick();
				}
				
				return toRet;
			}
		});

	}
	
	/**
	 * Called by both the nickname button and the keyboard action. Input is trimmed, so "   "
	 * counts as empty and shows a prompt instead of sending a request; the soft keyboard is hidden
	 * before the task starts.
	 */
	private void goChangeNick() {
		if(canBtnClick) {
			String nickName = editUserNickName.getText().toString().trim();

			if(nickName.length() == 0) {
				LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "닉네임을 입력하세요", "확인");
			} else {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editUserNickName.getWindowToken(), 0);
				
				new NickChangeAsyncTask().execute(nickName);
			}
		}
	}
	
	/** 각종 버튼들 클릭 이벤트 **/
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnModifyNick:
				goChangeNick();
				break;
			case R.id.btnModifyPw:
				// Ignored while either change task is running; the close button is not gated.
				if(canBtnClick) {
					String oldPassword = editPasswordOld.getText().toString().trim();
					String newPassword = editPasswordNew.getText().toString().trim();
					String newPasswordConfirm = editPasswordNewConfirm.getText().toString().trim();
					
					// Checks run in this order and only the first failure is shown, e.g. new
					// "abc1" with confirm "abc1!" reports the mismatch, not the format.
					if(oldPassword.length() == 0) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "기존 비밀번호를 입력하세요", "확인");
					} else if(newPassword.length() == 0) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "새 비밀번호를 입력하세요", "확인");
					} else if(newPasswordConfirm.length() == 0) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "새 비밀번호 확인을 입력하세요", "확인");
					} else if(!newPassword.equals(newPasswordConfirm)) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "입력한 새 비밀번호가 서로 맞지 않습니다. 다시 입력해주세요.", "확인");
					} else if(!newPassword.matches("[0-9a-zA-Z]+")) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "비밀번호 형식이 잘못되었습니다. 영문, 숫자만 입력 가능합니다.", "확인");
					} else if(!newPasswordConfirm.matches("[0-9a-zA-Z]+")) {
						canBtnClick = true;
						LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "비밀번호 형식이 잘못되었습니다. 영문, 숫자만 입력 가능합니다.", "확인");
					} else {
						// The task receives the trimmed old and new passwords in that order and
						// checks count and emptiness again before sending.
						new PwChangeAsyncTask().execute(oldPassword, newPassword);
					}
				}
				break;
			}

		}
	};
	
	/** 비밀번호 변경 **/
	private class PwChangeAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		
		/**
		 * Spinner shown for the task's duration; cancelling it cancels the task, which then gets
		 * onCancelled instead of onPostExecute.
		 */
		private ProgressDialog progressDialog = null;
		
		//변경할 패스워드 멤버변수
		private String newPw = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread inside execute(), so the flag is already cleared
			// before any later click is handled.
			canBtnClick = false;
			
			progressDialog = new ProgressDialog(LibropiaMemberInfoActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("비밀번호 변경 중입니다.");

			/* 로딩바를 통한 취소버튼 클릭하면 작업 강제 취소 */
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					PwChangeAsyncTask.this.cancel(true);
				}
			});

			// show throws BadTokenException when the activity's window is no longer valid; the
			// error is only logged and the request still runs without a spinner.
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
			
			// Expects exactly the old and the new password; any other count returns null, which
			// onPostExecute reports as a communication error.
			if(strData.length == 2) {
				String oldPass = strData[0];
				newPw = strData[1];
				
				if(oldPass != null && oldPass.trim().length() != 0 && newPw != null && newPw.trim().length() != 0) {
					
					String oldPw = LibropiaUtil.getEncodedStr(oldPass);
					// newPw now holds the encoded form, not the PasswordCrypt output;
					// onPostExecute stores this value with setUserPw on success.
					newPw = LibropiaUtil.getEncodedStr(newPw);

					//서버로 보낼 (암호화된) 기존, 새 비밀번호
					String sendOldPw;
					String sendNewPw;

					//암호화를 해줄지 여부 플래그
					String encryptYn = null;

					// If init or encodePw throws any of the listed crypto or IO exceptions, the
					// encoded passwords are sent without PasswordCrypt and encryptYn is set to N
					// instead of Y.
					try {
						PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberInfoActivity.this);
						crypt.init();

						sendOldPw = crypt.encodePw(oldPw);
						sendNewPw = crypt.encodePw(newPw);

						encryptYn = "Y";
					} catch (InvalidKeyException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (NoSuchAlgorithmException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (NoSuchPaddingException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (InvalidAlgorithmParameterException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (IllegalBlockSizeException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (BadPaddingException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					} catch (IOException e) {
						sendOldPw = oldPw;
						sendNewPw = newPw;
						encryptYn = "N";
					}
					
					// The values to send, whether crypt output or the fallback, are passed through
					// getEncodedStr again before they go into the URL.
					sendOldPw = LibropiaUtil.getEncodedStr(sendOldPw);
					sendNewPw = LibropiaUtil.getEncodedStr(sendNewPw);

					// Parameters are appended to the base web URL resource, and
					// getSimpleJsonResult is called here on the background thread.
					StringBuffer sb = new StringBuffer();
					sb.append(getResources().getString(R.string.url_libropia_web));
					sb.append("&serviceName=MB_04_01_05_SERVICE");
					sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
					sb.append("&encryptFromId=Y");
					sb.append("&currentPassword=" + sendOldPw);
					sb.append("&changePassword=" + sendNewPw);
					sb.append("&encryptYn=" + encryptYn);
					sb.append("&deviceType=" + getResources().getString(R.string.device_type));
					
					libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
				}
				
			}
			
			return libropiaData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Dismissing is guarded because the dialog may never have been shown or the activity's
			// window may be gone; failures are only logged.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Re-enabled before any message is shown, so a failed attempt can be retried at once.
			canBtnClick = true;
				
			// A null result, or one where isNetworkSuccess is false, gets the generic
			// communication message. Otherwise resultCode "Y" means success, and any other code
			// shows the server's resultMsg, or a default text when that message is null or empty.
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				//변경 성공
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					
					//비밀번호 교체
					LibropiaUtil.setUserPw(getApplicationContext(), newPw);
					
					// Unlike the nickname path, success here uses showMsgWindowFinish.
					LibropiaUtil.showMsgWindowFinish(LibropiaMemberInfoActivity.this, "알림", "비밀번호 변경이 완료 되었습니다.", "확인");
				} else {
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			//취소 시 onPostExecute 가 불리지 않으므로 버튼 다시 활성화
			canBtnClick = true;
		}
	}
	
	/** 닉네임 변경 **/
	private class NickChangeAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		
		/**
		 * Spinner and cancel handling are the same as in PwChangeAsyncTask.
		 */
		private ProgressDialog progressDialog = null;
		
		//변경할 닉네임
		private String toChangeNickName = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			canBtnClick = false;
			
			progressDialog = new ProgressDialog(LibropiaMemberInfoActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("닉네임 변경 중입니다.");

			/* 로딩바를 통한 취소버튼 클릭하면 작업 강제 취소 */
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					NickChangeAsyncTask.this.cancel(true);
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
			
			if(strData.length == 1) {
				// Kept unencoded so that onPostExecute saves the trimmed text the user typed,
				// while only the encoded copy goes into the URL.
				toChangeNickName = strData[0];
				
				if(toChangeNickName != null && toChangeNickName.trim().length() != 0) {
					String newNickName = LibropiaUtil.getEncodedStr(toChangeNickName);
					String oldNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
					
					// The request also needs the current nickname from shared data; when none is
					// stored, no request is made and null is returned, which shows the
					// communication error.
					if(oldNickName != null && oldNickName.trim().length() != 0) {
						oldNickName = LibropiaUtil.getEncodedStr(oldNickName);

						StringBuffer sb = new StringBuffer();
						sb.append(getResources().getString(R.string.url_libropia_web));
						sb.append("&serviceName=MB_04_01_06_SERVICE");
						sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
						sb.append("&encryptFromId=Y");
						sb.append("&currentNickName=" + oldNickName);
						sb.append("&changeNickName=" + newNickName);
						sb.append("&deviceType=" + getResources().getString(R.string.device_type));
						
						libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
					}
				}
			}
			
			return libropiaData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Result handling matches the password task, except that success writes
			// toChangeNickName to the same shared-data key onCreate reads.
			canBtnClick = true;
				
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				//변경 성공
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					
					//닉네임 변경
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname), toChangeNickName);
					
					LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "알림", "닉네임 변경이 완료 되었습니다.", "확인");
				} else {
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibropiaMemberInfoActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			//취소 시 onPostExecute 가 불리지 않으므로 버튼 다시 활성화
			canBtnClick = true;
		}
	}
	
}
