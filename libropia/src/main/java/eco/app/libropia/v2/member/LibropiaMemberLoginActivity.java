/*
 * Runs the member login screen. It reads an id and a password, sends them to a web service in the
 * background, and on success stores the user's details and closes with RESULT_OK. The click
 * listener checks that both trimmed fields are non-empty, then starts UserLoginAsyncTask. The task
 * encrypts and encodes both values, builds a request URL and hands it to
 * LibropiaData.getLibropiaLoginResult. The listener and the task share the canBtnClick flag, which
 * blocks a second login while one is running. Two other buttons open the password change screen
 * and the registration screen.
 */
package eco.app.libropia.v2.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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

public class LibropiaMemberLoginActivity extends AppCompatActivity {
	
	private EditText	editId = null;
	private EditText	editPw = null;
	/**
	 * Set false before validation and before the task starts, and set back to true on each
	 * validation failure, in onPostExecute and in onCancelled.
	 */
	private boolean 	canBtnClick = true;
	
	/**
	 * Handles the three buttons that onCreate registers, choosing the action by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
	            case R.id.btnChnagePw:
					Intent pwIntent = new Intent(LibropiaMemberLoginActivity.this, LibropiaMemberChangePWActivity.class);
					startActivity(pwIntent);
		            break;
	            
                case R.id.btnLogin:
					if(canBtnClick){
						canBtnClick = false;
						// Input is trimmed, so a field holding only spaces counts as empty. These
						// trimmed values are the ones sent and later stored.
						String userId	= editId.getText().toString().trim();
						String userPw	= editPw.getText().toString().trim();
						if(userId.length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림", "아이디를 입력하세요", "확인");
							// Each early exit restores the flag; otherwise the login button would
							// stay inactive for the rest of the activity's life.
							canBtnClick = true;
							break;
						}else if(userPw.length() == 0){
							LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "알림", "비밀번호를 입력하세요", "확인");
							canBtnClick = true;
							break;
						}

						// The id arrives in doInBackground as strData[0] and the password as
						// strData[1].
						new UserLoginAsyncTask().execute(userId, userPw);
					}
		            break;
	            case R.id.btnMemberRegist:
					Intent intent = new Intent(LibropiaMemberLoginActivity.this, LibropiaUserAgreementActivity.class);
					startActivity(intent);
		            break;
	            default:
		            break;
            }
        }
    };
	
	/**
	 * editId and editPw are assigned only here. The listener reads them, and they are set before
	 * any click can arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.libropia_user_login);
		
		((TextView)findViewById(R.id.textTitle)).setText("로그인");
		findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnMemberRegist).setOnClickListener(onClick);
		findViewById(R.id.btnLogin).setOnClickListener(onClick);
        findViewById(R.id.btnChnagePw).setOnClickListener(onClick);

		editId	= (EditText)findViewById(R.id.editId);
		editPw	= (EditText)findViewById(R.id.editPw);
    }
	
    /**
     * Shows a one-button dialog whose button sets RESULT_OK and finishes the given activity. If
     * the window cannot be attached, the BadTokenException is logged, no dialog appears and the
     * activity stays open.
     */
    private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg) {
		try {
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	        alertDialog.setTitle(title);
	        alertDialog.setMessage(msg);
	        alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	// setResult acts on this activity rather than on the activity parameter, so
	            	// callers pass this activity to keep the two the same.
	            	setResult(RESULT_OK);
	            	activity.finish();
	            }
	        });
	        alertDialog.create();
	        alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
    }
	
	/**
	 * doInBackground runs off the UI thread, and the other callbacks run on it. userId and userPw
	 * are kept in fields so onPostExecute can store the values that were sent.
	 */
	private class UserLoginAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		
		private ProgressDialog progressDialog = null;
		private String	userId = null;
		private String	userPw = null;
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
			canBtnClick = false;
			
    		progressDialog = new ProgressDialog(LibropiaMemberLoginActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로그인 중입니다.");
            // Cancelling the spinner, for example with the back key, calls cancel(true). The task
            // then ends in onCancelled instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
			// A failure to show the spinner is only logged; the login still goes ahead.
			try {
		        progressDialog.show();						
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
	    	} catch (IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
	    	}
    	}
    	@Override
    	protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;

			// Exactly two non-null arguments are needed. Otherwise null is returned, and
			// onPostExecute shows the communication error.
			if(strData.length == 2 && strData[0] != null && strData[1] != null){					        		
				userId	= strData[0];
				userPw	= strData[1];
		        if(userId != null && userId.trim().length() != 0 && userPw != null && userPw.trim().length() != 0){
		        	
		        	String tempPw = null;
		        	String tempId = null;
		        	String encryptYn = "N";

					try {
						PasswordCrypt crypt = new PasswordCrypt(LibropiaMemberLoginActivity.this);

						crypt.init();
						tempPw = crypt.encodePw(userPw);
						tempId = crypt.encodePw(userId);
						// Because a failure above returns early, every request that is sent
						// carries "Y".
						encryptYn = "Y";
					} catch (InvalidKeyException|NoSuchAlgorithmException|NoSuchPaddingException|InvalidAlgorithmParameterException|IllegalBlockSizeException|BadPaddingException|IOException e) {
						// without encrypted values the login request is not sent
						LibropiaLog.show(e.getMessage());
						return libropiaData;
					}

					// The encrypted strings are passed through getEncodedStr before they are
					// placed in the query string.
					tempPw = LibropiaUtil.getEncodedStr(tempPw);
					tempId = LibropiaUtil.getEncodedStr(tempId);

		        	// Each parameter starts with "&", so the parameters are joined onto whatever
		        	// query the base URL string already holds. pushSerialNo is sent empty.
		        	StringBuffer sb = new StringBuffer();
		        	sb.append(getResources().getString(R.string.url_libropia_web));
		        	sb.append("&serviceName="	+ "MB_04_01_02_SERVICE");
		        	sb.append("&userId="		+ tempId);
		        	sb.append("&userPassword="	+ tempPw);
					sb.append("&encryptYn="		+ encryptYn);
					sb.append("&pushSerialNo="	+ "");
					sb.append("&deviceNumber="	+ LibropiaUtil.getOriginDeviceId(getApplicationContext()));
					sb.append("&deviceType="	+ getResources().getString(R.string.device_type));
		        	// The network call happens here, on the background thread. The returned object
		        	// carries the network status, the result code, the message and the options.
		        	libropiaData = LibropiaData.getLibropiaLoginResult(sb.toString());
	        	}
			}
			return libropiaData;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
        	// The spinner is dismissed only if it is showing, and dismiss errors are logged.
        	if(progressDialog != null){
            	if(progressDialog.isShowing()){
            		try {
            			progressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
						LibropiaLog.show(e.getMessage());
			    	} catch (IllegalArgumentException e){
						LibropiaLog.show(e.getMessage());
			    	}            		
            	}
			}
        	
			// The button is enabled again before any dialog appears, so a failed attempt can be
			// retried at once.
			canBtnClick = true;
        	
			String msg = null;
			// There are three outcomes. No data or a network failure gives the communication
			// error, result code "Y" gives success, and any other code shows the server's message.
			if(libropiaData != null && libropiaData.isNetworkSuccess()){
				
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(editPw.getWindowToken(), 0);
	                
	                // The trimmed plain id and password are stored, not the encrypted forms.
	                LibropiaUtil.setUserId(getApplicationContext(), userId);
	                LibropiaUtil.setUserPw(getApplicationContext(), userPw);
	                
	                // option and option1 are cast to String and saved only when non-null. When one
	                // is null, any value stored earlier under that key is kept.
	                if(libropiaData.getOption() != null){
	                	LibropiaUtil.setSharedData(getApplicationContext(), 
	            							  	   getResources().getString(R.string.libropia_user_nickname), 
	            							  	   (String)libropiaData.getOption());
	                }
	                if(libropiaData.getOption1() != null){
	                	LibropiaUtil.setSharedData(getApplicationContext(), 
	            							  	   getResources().getString(R.string.libropia_user_sex), 
	            							  	   (String)libropiaData.getOption1());
	                }
                    // Every successful login resets the last-used library code to "000000".
                    LibropiaUtil.setSharedData(getBaseContext(),
                            getResources().getString(R.string.last_user_use_lib_code),
                            "000000");
					// The screen closes only when the user presses the button on this dialog.
					showMsgWindowFinish(LibropiaMemberLoginActivity.this, "알림", "로그인이 완료 되었습니다.", "확인");
				}else{
					// A null or empty server message falls back to a generic error text.
					if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0){
						msg = "오류입니다.";
					}else{
						msg = libropiaData.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "오류", msg, "확인");
				}
			}else{	
				LibropiaUtil.showMsgWindow(LibropiaMemberLoginActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	// After cancel(true), onPostExecute is not called, so this line is the only place the
        	// button becomes usable again on that path.
        	canBtnClick = true;
        }
    }
}
