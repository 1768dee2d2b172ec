/*
 * Runs a two-step password reset screen: the user types the part of an email before "@", picks the
 * host from a dialog, then asks for an auth number to be mailed (SendEmailAsyncTask) or checks an
 * entered auth number (ConfirmAuthAsyncTask). Both tasks encrypt values with PasswordCrypt,
 * URL-encode them with LibropiaUtil.getEncodedStr, append them as query parameters to the
 * url_libropia_web string and call LibropiaData.getSimpleJsonResult off the main thread. The
 * shared canBtnClick flag is cleared in each task's onPreExecute and set again when it finishes or
 * is cancelled, so taps on the send and confirm buttons do nothing while a request runs. A
 * confirmed auth number leads through showAlert to LibropiaUserPwActivity, and when that activity
 * returns RESULT_OK this screen finishes too.
 */
package eco.app.libropia.v2.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LibropiaMemberChangePWActivity extends AppCompatActivity {
	private EditText editEmailAddress = null;
	private EditText editEmailHost = null;
	private EditText editPassword = null;
	/**
	 * Gate for the send and confirm buttons; it is false only between a task's onPreExecute and
	 * its onPostExecute or onCancelled, so a second request cannot start while one is in flight.
	 */
	private boolean canBtnClick = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libropia_change_pw);
	
		((TextView)findViewById(R.id.textTitle)).setText("비밀번호 변경");
		findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnSendMail).setOnClickListener(onClick);
		findViewById(R.id.btnConfitmAuthNo).setOnClickListener(onClick);
		findViewById(R.id.btnCancel).setOnClickListener(onClick);
		((TextView)findViewById(R.id.textInfo)).setText(Html.fromHtml(getResources().getString(R.string.msg_libropia_chnage_pw_info)));
		((TextView)findViewById(R.id.textPhone)).setText(Html.fromHtml(getResources().getString(R.string.msg_libropia_chnage_pw_phone)));
		((TextView)findViewById(R.id.textEmailAt)).setText("@");

		editEmailAddress = (EditText)findViewById(R.id.editEmailAddress);
		editEmailHost = (EditText)findViewById(R.id.editEmailHost);
		editPassword = (EditText)findViewById(R.id.editPassword);

		// The host field cannot take focus, so the soft keyboard never opens for it. Its text
		// comes only from the host dialog or from the host returned in onActivityResult.
		editEmailHost.setFocusable(false);
		editEmailHost.setClickable(false);
		editEmailHost.setFocusableInTouchMode(false);

		// The listener returns true for every event, so the field never handles touches itself.
		// The dialog opens only on ACTION_UP, so one tap opens one dialog rather than one per move
		// event.
		editEmailHost.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event){

				if (event.getAction() == MotionEvent.ACTION_UP) {
					showEmailListDialog();
					return true;
				}

				return true;
			}
		});

	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btnConfitmAuthNo:
					if(canBtnClick){
						// The field read from editPassword holds the auth number, as its
						// empty-field message shows. execute later passes local part, host, auth
						// number in that order, which is the order doInBackground reads them.
						String partOne = editPassword.getText().toString().trim();
						String partTwo = editEmailAddress.getText().toString().trim();
						String partThree = editEmailHost.getText().toString().trim();

						if(partOne.length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "인증 번호를 입력하세요.", "확인");
							return;
						}

						if(partTwo.length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
							return;
						}

						if(partTwo.contains("@")) {
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}

						if(partThree.length() == 0){
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
							return;
						}

						if(partThree.contains("@")){
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}

						// The host needs at least one dot: "naver" is rejected, "naver.com"
						// passes.
						if(!partThree.contains(".")){
							canBtnClick = true;
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}

						new ConfirmAuthAsyncTask().execute(partTwo, partThree, partOne);
					}
					break;
				case R.id.btnSendMail:
					// Runs the same address checks as the confirm branch, without the auth number,
					// before mailing a new auth number to that address.
					if(canBtnClick){
						if(editEmailAddress.getText().toString().trim().length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
							return;
						}

						if(editEmailAddress.getText().toString().trim().contains("@")) {
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}


						if(editEmailHost.getText().toString().trim().length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "아이디를 입력하세요", "확인");
							return;
						}

						if(editEmailHost.getText().toString().trim().contains("@")){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}

						if(!editEmailHost.getText().toString().trim().contains(".")){
							LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this, "알림", "이메일 형식이 잘못되었습니다.", "확인");
							return;
						}


						new SendEmailAsyncTask().execute(editEmailAddress.getText().toString().trim(), editEmailHost.getText().toString().trim());
					}

					break;
				case R.id.btnCancel:
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Checks an auth number with the server. The emailAddress and authNum fields keep the sent
	 * values so onPostExecute can hand them on to showAlert.
	 */
	private class ConfirmAuthAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		private ProgressDialog progressDialog = null;
		private String emailAddress = null;
		private String authNum = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			progressDialog = new ProgressDialog(LibropiaMemberChangePWActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 번호 확인 중입니다.");
			// Cancelling the spinner cancels the task with interrupt allowed, so onCancelled runs
			// instead of onPostExecute and restores canBtnClick.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			// show throws if the activity's window is already gone; the error is only logged and
			// the task still runs.
			try{
				progressDialog.show();
			}catch (WindowManager.BadTokenException e){
				LibropiaLog.show(e.getMessage());
			}catch (IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;

			// With any argument count other than three, the method returns null, and onPostExecute
			// then shows the communication error.
			if(strData.length == 3){
				emailAddress = strData[0]+"@"+strData[1];
				authNum= strData[2];
				String tempPw;
				String encryptYn;

				try {
					PasswordCrypt passwordCrypt = new PasswordCrypt(LibropiaMemberChangePWActivity.this);
					passwordCrypt.init();
					// Both the auth number and the full address are encrypted; an empty encrypted
					// address ends the task with null, reported as a communication error.
					tempPw		= passwordCrypt.encodePw(authNum);
					emailAddress = passwordCrypt.encodePw(emailAddress);

					if(emailAddress == null || emailAddress.trim().length() == 0) return null;

					emailAddress		= LibropiaUtil.getEncodedStr(emailAddress);
					encryptYn 	= "Y";
				} catch (InvalidKeyException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (NoSuchAlgorithmException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (NoSuchPaddingException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (InvalidAlgorithmParameterException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (IllegalBlockSizeException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (BadPaddingException e) {
					tempPw = authNum;
					encryptYn = "N";
				} catch (IOException e) {
					tempPw = authNum;
					encryptYn = "N";
				}

				// The auth number is URL-encoded on both paths, whether it was encrypted or not.
				tempPw		= LibropiaUtil.getEncodedStr(tempPw);

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("&serviceName=MB_04_01_11_SERVICE");
				sb.append("&userId=" + emailAddress);
				sb.append("&encryptFromId=Y");
				sb.append("&authNum="+ tempPw);
				sb.append("&encryptYn="+ encryptYn);
				sb.append("&deviceType="+ getResources().getString(R.string.device_type));

				// A blocking network call, allowed here because doInBackground runs on a worker
				// thread.
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// The spinner is closed and the buttons are enabled again before any result message,
			// so the user can retry at once after an error.
			if(progressDialog != null && progressDialog.isShowing()){
				try{
					progressDialog.dismiss();
				}catch (WindowManager.BadTokenException e){
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			canBtnClick = true;

			// Only resultCode "Y" counts as success. The server's resultMsg, when not empty,
			// replaces the default text in both the success and the error dialog.
			if (result != null && result.isNetworkSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")){
					String rltMsg = "인증번호가 확인 되었습니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						rltMsg = result.getResultMsg();
					}
					// Passes the emailAddress field, which holds the encrypted, URL-encoded id
					// when encryption worked, so the next activity gets the same userId value that
					// was sent here.
					showAlert(rltMsg, emailAddress, authNum);
				}else{
					String rltMsg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						rltMsg = result.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this,"오류", rltMsg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this,"오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canBtnClick = true;
		}
	}

	/**
	 * The dialog cannot be dismissed with back, so the user must pick a button. The positive
	 * button opens the new-password screen with userId and authNum extras, and onActivityResult
	 * finishes this screen when that one reports RESULT_OK.
	 */
	private void showAlert(String alertMsg, final String email, final String authNum){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibropiaMemberChangePWActivity.this);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(alertMsg);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("새 비밀번호 입력",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LibropiaMemberChangePWActivity.this, LibropiaUserPwActivity.class);

				intent.putExtra("userId",		email);
				intent.putExtra("authNum",		authNum);
				startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_INPUT_PW);
			}
		});
		alertDialog.setNegativeButton("취소",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				canBtnClick = true;
			}
		});
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Asks the server to mail an auth number to the typed address. It shares the spinner, cancel
	 * and canBtnClick handling of ConfirmAuthAsyncTask.
	 */
	private class SendEmailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			progressDialog = new ProgressDialog(LibropiaMemberChangePWActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("이메일 전송 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			try{
				progressDialog.show();
			}catch (WindowManager.BadTokenException e){
				LibropiaLog.show(e.getMessage());
			}catch (IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;

			// Other argument counts skip the request and return null, which is shown as a
			// communication error.
			if(strData.length == 2){
				String sendParam = strData[0]+"@"+strData[1];
				if(sendParam == null || sendParam.trim().length() == 0) return null;

				try {
					PasswordCrypt passwordCrypt = new PasswordCrypt(LibropiaMemberChangePWActivity.this);
					passwordCrypt.init();
					sendParam		= passwordCrypt.encodePw(sendParam);
					sendParam		= LibropiaUtil.getEncodedStr(sendParam);
				} catch (InvalidKeyException e) {
					LibropiaLog.show(e.getMessage());
				} catch (UnsupportedEncodingException e) {
					LibropiaLog.show(e.getMessage());
				} catch (NoSuchAlgorithmException e) {
					LibropiaLog.show(e.getMessage());
				} catch (NoSuchPaddingException e) {
					LibropiaLog.show(e.getMessage());
				} catch (InvalidAlgorithmParameterException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalBlockSizeException e) {
					LibropiaLog.show(e.getMessage());
				} catch (BadPaddingException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IOException e) {
					LibropiaLog.show(e.getMessage());
				}

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("&serviceName=MB_04_01_10_SERVICE");
				sb.append("&userId=" + sendParam);
				sb.append("&encryptFromId=Y");
				sb.append("&deviceType="+ getResources().getString(R.string.device_type));

				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Same result handling as the confirm task, except success only shows a message and the
		 * user stays on this screen to enter the mailed auth number.
		 */
		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			if(progressDialog != null && progressDialog.isShowing()){
				try{
					progressDialog.dismiss();
				}catch (WindowManager.BadTokenException e){
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			canBtnClick = true;

			if(result != null && result.isNetworkSuccess()){
				if(result.getResultCode() != null && result.getResultCode().equals("Y")){
					String rltMsg = "이용자 인증번호 메일발송 완료";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						rltMsg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this,"알림", rltMsg,"확인");

				}else{
					String rltMsg = "오류입니다.";
					if(result.getResultMsg() != null && result.getResultMsg().length() != 0){
						rltMsg = result.getResultMsg();
					}

					LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this,"오류", rltMsg,"확인");

				}
			}else{
				LibropiaUtil.showMsgWindow(LibropiaMemberChangePWActivity.this,"오류", getResources().getString(R.string.msg_can_not_communication),"확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canBtnClick = true;
		}
	}

	/**
	 * With -1, no host starts out checked. Choosing the first entry opens
	 * LibropiaMemberRegistEmailActivity to type a custom host, which comes back through
	 * onActivityResult. Any other entry copies its text into the host field. The dialog closes
	 * after every choice.
	 */
	private void showEmailListDialog(){
		final CharSequence[] items = {"직접입력", "naver.com", "gmail.com", "nate.com", "hanmail.net", "daum.net", "empas.com", "yahoo.com", "hotmail.com"};

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("이메일을 선택하세요.");

		alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(LibropiaMemberChangePWActivity.this, LibropiaMemberRegistEmailActivity.class);
					startActivityForResult(intent, GlobalVariable.LIBROPIA_USER_REGIST_EMAIL);
				} else {
					editEmailHost.setText(items[item]);
				}

				dialog.dismiss();
			}
		});


		alert.create();
		alert.show();

	}

	/**
	 * A custom host comes back in the "emailHost" extra. RESULT_OK from the new-password screen
	 * closes this screen as well, since the reset is done. Any other request code goes to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GlobalVariable.LIBROPIA_USER_REGIST_EMAIL) {
			if (resultCode == RESULT_OK) {
				Bundle extra = data.getExtras();
				String resultEmail = extra.getString("emailHost");
				editEmailHost.setText(resultEmail);
			}
		}else if(requestCode == GlobalVariable.LIBROPIA_USER_INPUT_PW){
			if(resultCode == RESULT_OK){
				finish();
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
