/*
 * Collects a sign-up form (email local part, email host, password entered twice, nickname),
 * validates it when the register button is pressed, and asks for confirmation in a dialog. Once
 * confirmed, a background task builds a request URL and reads a JSON result. The host field cannot
 * be typed into; touching it opens a host picker, and the picker's first entry launches
 * LibropiaMemberRegistEmailActivity, whose answer comes back through onActivityResult. The
 * canBtnClick flag is shared by the click handler, the confirmation dialog and the task so that
 * one registration runs at a time.
 */
package eco.app.libropia.v2.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 *  회원 가입 액티비티
 */
public class LibropiaMemberRegistActivity extends AppCompatActivity {
	private EditText editEmailAddress = null;
	private EditText editEmailHost = null;
	private EditText editPassword = null;
	private EditText editPasswordConfirm = null;
	private EditText editUserNickName = null;
	
	/**
	 * True means the register button may start a new validation pass; it stays false from a valid
	 * form until the confirmation dialog is declined or the registration task ends or is
	 * cancelled.
	 */
	private boolean canBtnClick = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.libropia_user_regist);

		((TextView)findViewById(R.id.textTitle)).setText("회원 가입");
		((TextView)findViewById(R.id.textEmailAt)).setText("@");
		
		// 닫기 버튼 숨김
		findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.btnRegist).setOnClickListener(onClick);
		findViewById(R.id.btnCancel).setOnClickListener(onClick);
		
		editEmailAddress = (EditText)findViewById(R.id.editEmailAddress);
		editEmailHost = (EditText)findViewById(R.id.editEmailHost);
		editPassword = (EditText)findViewById(R.id.editPassword);
		editPasswordConfirm = (EditText)findViewById(R.id.editPasswordConfirm);
		editUserNickName = (EditText)findViewById(R.id.editUserNickName);
		
		// The host field is made non-focusable so no keyboard appears; its text is set only by the
		// picker or the direct-entry screen.
		editEmailHost.setFocusable(false);
		editEmailHost.setClickable(false);
		editEmailHost.setFocusableInTouchMode(false);
		editEmailHost.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showEmailListDialog();
				}
				// Every touch is consumed so the field never takes focus, and the picker opens
				// only on ACTION_UP, so one tap opens one dialog.
				return true;
			}
		});
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnCancel : {
					LibropiaMemberRegistActivity.this.finish();
					break;
				}
				case R.id.btnRegist : {
					// The flag is cleared before validating, and each failing check below sets it
					// back to true before break so the user can retry; checks run in order and
					// only the first failure is shown.
					if (canBtnClick) {
						canBtnClick = false;
						
						// 회원가입 양식 체크
						String emailAddress = editEmailAddress.getText().toString().trim();
						String emailHost = editEmailHost.getText().toString().trim();
						String password = editPassword.getText().toString().trim();
						String passwordConfirm = editPasswordConfirm.getText().toString().trim();
						String userNickName = editUserNickName.getText().toString().trim();

						if (emailAddress.length() == 0) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "아이디를 입력하세요", "확인");
							break;
						}
						
						if (emailAddress.contains("@")) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							break;
						}

						if (emailHost.length() == 0) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "아이디를 입력하세요", "확인");
							break;
						}
						
						if (emailHost.contains("@")) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							break;
						}
						
						// A host without a dot, such as 'localhost', is rejected; this is the only
						// structural check on the host besides the '@' test.
						if (!emailHost.contains(".")) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							break;
						}
												 
						if (password.length() == 0) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호를 입력하세요", "확인");
							break;
						}

						if (passwordConfirm.length() == 0) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호 확인을 입력하세요", "확인");
							break;
						}
						
						// Both fields were trimmed, so ' abc ' and 'abc' count as matching.
						if (!password.equals(passwordConfirm)) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "입력한 비밀번호가 서로 맞지 않습니다. 다시 입력해주세요.", "확인");
							break;
						}
						
						// Only ASCII letters and digits, one or more, pass: 'abc12' passes,
						// 'abc-12' fails.
						if (!password.matches("[0-9a-zA-Z]+")) {
			                canBtnClick = true;
			                LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호 형식이 잘못되었습니다. 영문 및 숫자만 입력 가능합니다.", "확인");
							break;
						}
						
						if (!passwordConfirm.matches("[0-9a-zA-Z]+")) {
			                canBtnClick = true;
			                LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "비밀번호 형식이 잘못되었습니다. 영문 및 숫자만 입력 가능합니다.", "확인");
							break;
						}
						
						if (userNickName.length() == 0) {
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "알림", "닉네임을 입력하세요", "확인");
							break;
						}
						
						// All checks passed; canBtnClick stays false while the confirmation dialog
						// is open.
						showAlert(emailAddress, emailHost, password, userNickName);
					}
					
					break;
				}
			}
		}
	};

	/**
	 * The dialog is not cancelable, so only its two buttons close it: the positive one starts the
	 * task, the negative one re-enables the register button.
	 */
	private void showAlert(final String emailAddress, final String emailHost, final String password, final String userNickName) {
		// Set Message
		String msg = "입력하신 정보입니다.\n\n";

		msg += "아이디    : " + emailAddress + "@" + emailHost + "\n";
		msg += "비밀번호 : " + password + "\n\n";
		msg += "이 정보로 회원가입 하시겠습니까?";

		// Show Dialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("입력확인");
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		// The four values go to the task in the fixed order local part, host, password, nickname,
		// which doInBackground reads by index.
		alertDialog.setPositiveButton("회원가입", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Async Regist and Finish
				new UserRegistAsyncTask().execute(new String[] { emailAddress, emailHost, password, userNickName });
			}
		});
		alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				canBtnClick = true;
			}
		});
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Index 0 opens the direct-entry screen, whose result fills the field later in
	 * onActivityResult; any other index copies that host text straight into the field.
	 */
	private void showEmailListDialog() {
		final CharSequence[] items = { "직접입력", "naver.com", "gmail.com", "nate.com", "hanmail.net",
				"daum.net", "empas.com", "yahoo.com", "hotmail.com" };
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("이메일을 선택하세요.");
		// Passing -1 means no item starts checked.
		alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int item){
				if(item == 0)
				{
					// 직접입력
					Intent intent = new Intent(LibropiaMemberRegistActivity.this, LibropiaMemberRegistEmailActivity.class);
					startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_REGIST_EMAIL);
				}
				else
				{
					editEmailHost.setText(items[item]);
				}
				
				// The picker is dismissed in both branches, so it is already closed when the
				// direct-entry screen returns.
				dialog.dismiss();
			}
		});
		alert.create();
        alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the direct-entry request is handled here; other request codes go to the superclass.
		if (requestCode == GlobalVariable.LIBROPIA_USER_REGIST_EMAIL) {
			// 직접입력 호스트 정보
			if (resultCode == RESULT_OK) {
				// 이메일 정보
				String resultEmail = data.getExtras().getString("emailHost");
				// A cancelled screen leaves the previous host untouched; an empty entry is stored
				// as is and later rejected by the empty-host check in onClick.
				editEmailHost.setText(resultEmail);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * onPreExecute shows a cancelable spinner, doInBackground builds and sends the request and
	 * returns the parsed result or null, and onPostExecute or onCancelled restores canBtnClick.
	 */
	private class UserRegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 회원가입 실행중에는 버튼 이벤트 제한
			canBtnClick = false;

			progressDialog = new ProgressDialog(LibropiaMemberRegistActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("회원 가입 중입니다.");
			// Cancelling the spinner, for example with the back key, calls cancel(true), so the
			// task completes through onCancelled instead of onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			// show() and dismiss() are wrapped because the activity window may no longer be valid;
			// the failure is only logged.
			try {
				progressDialog.show();
			}
			catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}
			catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			 LibropiaDataVO libropiaData = null;

			// Expects exactly the four values passed from showAlert; any other count returns null,
			// which onPostExecute reports as a communication error.
			if (strData.length == 4) {
				String emailAddress = strData[0] + "@" + strData[1];
				String password = strData[2];
				String userNickName = strData[3];

				if (emailAddress == null || emailAddress.trim().length() == 0) {
					return libropiaData;
				}

				if (password == null || password.trim().length() == 0) {
					return libropiaData;
				}

				// The password passes through getEncodedStr before encryption and again at the
				// end; the nickname is encoded only when it is not blank.
				password = LibropiaUtil.getEncodedStr(password);
				if (userNickName != null && userNickName.trim().length() != 0) {
					userNickName = LibropiaUtil.getEncodedStr(userNickName);
				}

				// encryptYn tells the server whether userPassword is encrypted; it becomes 'Y'
				// only after both the password and the id have been encrypted.
				String encryptYn = "N";

				String tempPw = password;
				
				// If any crypto or IO step throws, the catch blocks fall back to the encoded plain
				// password and encryptYn stays 'N'.
				try {
					// 암호화
					PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberRegistActivity.this);
					crypt.init();
					tempPw = crypt.encodePw(password);
					emailAddress = crypt.encodePw(emailAddress);
					
					emailAddress = LibropiaUtil.getEncodedStr(emailAddress);
					
					encryptYn = "Y";
				}
				catch (InvalidKeyException e1) {
					tempPw = password;
				}
				catch (NoSuchAlgorithmException e1) {
					tempPw = password;
				}
				catch (NoSuchPaddingException e1) {
					tempPw = password;
				}
				catch (InvalidAlgorithmParameterException e1) {
					tempPw = password;
				}
				catch (IllegalBlockSizeException e1) {
					tempPw = password;
				}
				catch (BadPaddingException e1) {
					tempPw = password;
				}
				catch (IOException e1) {
					tempPw = password;
				}
				
				// Applied in both outcomes, so the value appended below has always passed through
				// getEncodedStr once more.
				tempPw = LibropiaUtil.getEncodedStr(tempPw);

				// The request is the base URL resource followed by name=value pairs, each name
				// appended just before its value.
				StringBuffer sb = new StringBuffer();
				sb.append(LibropiaMemberRegistActivity.this.getResources().getString(R.string.url_libropia_web));
				sb.append("&serviceName="); 			
				sb.append("MB_04_01_01_SERVICE");

				sb.append("&userId="); 					
				sb.append(emailAddress);
				sb.append("&encryptFromId=");
				sb.append("Y"); 

				sb.append("&userPassword="); 				
				sb.append(tempPw);
				sb.append("&encryptYn="); 
				sb.append(encryptYn);
				sb.append("&userNickName="); 			
				sb.append(userNickName);
				sb.append("&pushSerialNo="); 			// 푸쉬 아이디
				// The push serial is sent empty.
				sb.append("");
				sb.append("&deviceNumber="); 			// 디바이스 정보
				sb.append(LibropiaUtil.getOriginDeviceId(getApplicationContext()));
				sb.append("&deviceType="); 
				sb.append(getResources().getString(R.string.device_type));

				// The request and JSON parsing run here, on the worker thread, and a null or
				// failed result is handled in onPostExecute.
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				}
				catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}
				catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// 회원가입 완료 후 버튼 이벤트 허용
			canBtnClick = true;

			// Network success with result code 'Y' shows a message that finishes the activity;
			// success with another code shows the server message, or a default when it is empty; a
			// null result or network failure shows the communication error.
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					LibropiaUtil.showMsgWindowFinish(LibropiaMemberRegistActivity.this, "알림", "회원 가입이 완료되었습니다.\n로그인 후 이용 바랍니다.", "확인");
				}
				else {
					String msg = "오류입니다.";
					if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "오류", msg, "확인");
				}
			}
			else {
				LibropiaUtil.showMsgWindow(LibropiaMemberRegistActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			// The spinner closed itself when cancelled, so only the flag needs restoring here.
			super.onCancelled();

			canBtnClick = true;
		}
	}
}
