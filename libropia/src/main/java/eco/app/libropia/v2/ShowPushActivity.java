package eco.app.libropia.v2;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

/**
 * <h1>ShowPushActivity.java</h1>
 * <p>
 * 푸시 알림 서비스에서 보내진 데이터를 사용자에게 보여주는 액티비티 클래스.<br/>
 * 패키지 eco.app.libropia.v2<br/>
 * </p>
 */
public class ShowPushActivity extends AppCompatActivity {
	/** 푸시알림창 타이틀 */
	private String title = "";
	/** 푸시알림창 내용 */
	private String content = "";
	/** 실행할 Action 타입 */
	private String action = "";
	/** 푸시 타이틀 TextView */
	private TextView pushTitle = null;
	/** 푸시 내용 TextView */
	private TextView pushContent = null;
	/** 도서관 코드 */
	private String libCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Assumes the intent carries extras, since getExtras returns null otherwise and the lines
		// below would throw.
		Bundle bundle = getIntent().getExtras();

		libCode = LibropiaUtil.getSharedData(this, getString(R.string.last_user_use_lib_code));

		// Missing extras become "", so the action checks below never see a null from an absent
		// key.
		action = getIntent().hasExtra("action") ? getIntent().getStringExtra("action") : "";
		title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";
		content = getIntent().hasExtra("content") ? getIntent().getStringExtra("content") : "";
		
		// 익명 클래스에서 사용하기 위해 final로 선언
		final String roomNo = bundle.getString("roomNo");
		final String seatNo = bundle.getString("seatNo");
		final String seatName = bundle.getString("seatName");

		// 일반적인 알림 메시지창
		if(action.equalsIgnoreCase("simplePush")){
			// Actions are matched ignoring case. An action that matches none of the three opens no
			// dialog, and this activity stays open.
			LibropiaUtil.showMsgWindowFinish(ShowPushActivity.this, title, content, "확인");
		}

		// 자리 반납 요청
		// mb_25_01_11_service / libOut
		if(action.equalsIgnoreCase("libOut")){
			// Confirming dismisses the dialog and sends the request; the result dialog is shown in
			// onPostExecute. Cancelling closes the activity without calling the server.
			LibropiaUtil.confirm(ShowPushActivity.this, title, content, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					libOutProcess(roomNo, seatNo, seatName);
				}
			}, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
					
				}
			});
		}
		
		// 좌석 예약 연장 요청
		// mb_25_01_10_service / extend
		if(action.equalsIgnoreCase("extend")){
			LibropiaUtil.confirm(ShowPushActivity.this, title, content, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					extendProcess(roomNo, seatNo, seatName);
				}
			}, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * 자리 반납 서비스 호출하기.
	 * **/
	private void libOutProcess(String roomNo, String seatNo, String seatName){
		// The base URL resource must end so that "serviceName=" starts a query parameter. Values
		// other than the seat values are appended as is; seat values are URL-encoded, and a null
		// seat value is appended as the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.url_libropia_web));
		sb.append("serviceName=MB_25_01_11_SERVICE");
		sb.append("&libCode=" + libCode);
		sb.append("&userId=" + LibropiaUtil.getUserId(this, true, true));
		sb.append("&encryptFromId=Y");
		sb.append("&userNo=" + LibropiaUtil.getLibId(this, libCode));
		sb.append("&roomNo=" + LibropiaUtil.getEncodedStr(String.valueOf(roomNo)));
		sb.append("&seatNo=" + LibropiaUtil.getEncodedStr(String.valueOf(seatNo)));
		sb.append("&seatName=" + LibropiaUtil.getEncodedStr(String.valueOf(seatName)));
		sb.append("&deviceType=003");

		new SimpleAsyncTask().execute(sb.toString());
	}

	/**
	 * 연장 서비스 호출하기.
	 * **/
	private void extendProcess(String roomNo, String seatNo, String seatName){
		// Same request as the seat return, with the service name changed and deviceNumber added.
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.url_libropia_web));
		sb.append("serviceName=MB_25_01_10_SERVICE");
		sb.append("&libCode=" + libCode);
		sb.append("&userId=" + LibropiaUtil.getUserId(this, true, true));
		sb.append("&encryptFromId=Y");
		sb.append("&userNo=" + LibropiaUtil.getLibId(this, libCode));
		sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(this));
		sb.append("&roomNo=" + LibropiaUtil.getEncodedStr(String.valueOf(roomNo)));
		sb.append("&seatNo=" + LibropiaUtil.getEncodedStr(String.valueOf(seatNo)));
		sb.append("&seatName=" + LibropiaUtil.getEncodedStr(String.valueOf(seatName)));
		sb.append("&deviceType=003");

		new SimpleAsyncTask().execute(sb.toString());
	}

	/**
	 * 비동기 처리를 위한 AsyncTask 클래스
	 * 
	 */
	private class SimpleAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Runs off the main thread, so the network call does not block the UI.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params) {
			// 파라미터로 실제 url 이 들어오게!
			String url = params[0];
			return LibropiaData.getSimpleJsonResult(url);
		}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// A null result is treated as a communication failure and gets the stock message
			// instead of a server message.
			if (result != null) {
				LibropiaUtil.showMsgWindowFinish(ShowPushActivity.this, "알림", result.getResultMsg(), "확인");
			} else {
				LibropiaUtil.showMsgWindowFinish(ShowPushActivity.this, "알림", getString(R.string.msg_can_not_communication), "확인");
			}
		}
	}
}
