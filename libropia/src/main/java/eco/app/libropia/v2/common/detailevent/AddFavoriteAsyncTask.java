/*
 * Runs a favorite ("like") request for a book off the main thread and shows the result in the
 * given views. onPreExecute shows the progress layout, doInBackground builds a query URL from its
 * string arguments and hands it to LibData.getAddFavoriteResult, and onPostExecute hides the
 * progress layout and then either writes the returned count into countText or opens an error
 * dialog.
 */
package eco.app.libropia.v2.common.detailevent;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class AddFavoriteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
	private Activity activity = null;
	private LinearLayout layoutProgress = null;
	private TextView countText = null; 
	public AddFavoriteAsyncTask(Activity activity, LinearLayout layoutProgress, TextView countText) {
		this.activity = activity;
		this.layoutProgress = layoutProgress;
		this.countText = countText;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		layoutProgress.setVisibility(View.VISIBLE);
	}
	@Override
	protected LibropiaDataVO doInBackground(String... strData) {
		// If the argument count is neither 1 nor 3, no branch runs and an empty URL string is
		// passed to LibData.
		StringBuffer sb = new StringBuffer();
		
		// The argument count picks the service: one argument (ISBN) selects MB_21_03_01_SERVICE,
		// and three (ISBN, comCode, comKey) select MB_21_03_03_SERVICE with two extra parameters.
		// Values are appended as given, without URL encoding.
		if(strData.length == 1) {			// ISBN only
			String isbn = strData[0];
			sb.append(activity.getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_21_03_01_SERVICE");
			sb.append("&userId="+ LibropiaUtil.getUserId(activity, true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&bookIsbn="+isbn);					
			sb.append("&deviceType="+activity.getResources().getString(R.string.device_type));
		} else if(strData.length == 3) {	// ISBN, comCode, comKey
			String isbn = strData[0];
			String comCode = strData[1];
			String comKey = strData[2];
			sb.append(activity.getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_21_03_03_SERVICE");
			sb.append("&userId="+ LibropiaUtil.getUserId(activity, true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&bookIsbn="+isbn);					
			sb.append("&comCode="+comCode);	
			sb.append("&comKey="+comKey);	
			sb.append("&deviceType="+activity.getResources().getString(R.string.device_type));
		}
		LibropiaDataVO libropiaData = LibData.getAddFavoriteResult(sb.toString());
		return libropiaData;
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
	}
	@Override
	protected void onPostExecute(LibropiaDataVO libropiaData) {
		String msg = null;
		layoutProgress.setVisibility(View.GONE);
		// A null result or a failed network flag falls through to the communication-error message
		// read from resources.
		if(libropiaData != null && libropiaData.isNetworkSuccess()) {
			// Result code "Y" means success, and content is cast to String, so the server must
			// return the count as a String.
			if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
				if(libropiaData.getContent()!= null) {
					String count = (String) libropiaData.getContent();
					countText.setText("좋아요 : "+count+" 명");
				}
			} else {
				// The server's own message is shown when it is non-empty; otherwise a fixed
				// generic error text is used.
				if(libropiaData.getResultMsg() !=  null
						&& libropiaData.getResultMsg().length() != 0 ) {
					msg = libropiaData.getResultMsg();
				} else {
					msg = "오류입니다.";
				}
				LibropiaUtil.showMsgWindow(activity, "오류", msg, "확인");	
			}
		} else {
			LibropiaUtil.showMsgWindow(activity, "오류", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
		}
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
