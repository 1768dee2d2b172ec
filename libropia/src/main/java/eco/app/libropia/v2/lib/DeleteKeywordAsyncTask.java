package eco.app.libropia.v2.lib;

import android.content.Context;
import android.os.AsyncTask;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

/**
 * 도서검색 키워드 삭제 AsyncTask
 *
 */
public class DeleteKeywordAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 인스턴스 선언
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private Context mContext						= null; // 컨텍스트
	/**
	 * Set from the first argument inside doInBackground, so it is written on the background
	 * thread.
	 */
	private String keyword							= null; // 검색키워드
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 생성자
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 생성자
	 * @param context 컨텍스트
	 */
	public DeleteKeywordAsyncTask(Context context) {
		this.mContext = context;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 이벤트 핸들러
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute(); 
	}

	/**
	 * 백그라운드 작업 
	 * @param strData 삭제할 검색키워드
	 * @return LibropiaDataVO
	 */
	@Override
	protected LibropiaDataVO doInBackground(String... strData) {
		
		////////// 반환객체 ////////////////
		LibropiaDataVO libData = null;
		
		////////// 전처리 및 데이터 조회 ////////////////
		do {
			// 데이터 검사
			if(strData.length == 0) {
				// With no argument the task sends no request and returns null.
				break;
			}
			
			// 검색키워드
			keyword = strData[0];
			
			// 키워드 검사
			if(this.keyword == null || this.keyword.trim().length() == 0) {
				// A null or blank keyword skips the request, so the result stays null.
				break;
			}
			
			// 인코딩된 키워드
			String tempKeyword = LibropiaUtil.getEncodedStr(this.keyword);
			
			// 인코딩된 키워드 검사
			if(tempKeyword == null || tempKeyword.trim().length() == 0) {
				// If encoding yields null or blank text, the request is skipped as well.
				break;
			}
			
			
			//		MB_01_05_02_SERVICE: 키워드 삭제
			//		- 접속정보: 회원정보
			//		- Parameter: userId, searchKeyword
			
			////////// 조회URL
			StringBuffer sb = new StringBuffer();
			// "serviceName=" is appended directly after this base string, so the resource must
			// already end where a query parameter can begin.
			sb.append(mContext.getResources().getString(R.string.url_libropia_web));

			//메뉴정보
			sb.append("serviceName=MB_01_05_02_SERVICE"); //메뉴코드
			sb.append("&userId=" + LibropiaUtil.getUserId(mContext, true, true)); //사용자아이디
			sb.append("&encryptFromId=Y"); //암호화여부
			// tempKeyword is already encoded here; encoding it again would change the value sent.
			sb.append("&searchKeyword=" + tempKeyword); //검색키워드
			sb.append("&deviceType=" + mContext.getResources().getString(R.string.device_type)); //디바이스타입
			////////// 데이터 조회
			
			// JSON결과만 조회
			libData = LibropiaData.getSimpleJsonResult(sb.toString());
			
		} while(false);
			
		// Null whenever a check fails. onPostExecute ignores the result, so the caller never
		// learns whether the delete worked.
		return libData;
	}

	/**
	 * 프로세스 업데이트
	 * @param progress 현재 진행율
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	/**
	 * 백그라운드 작업 후 동작
	 */
	@Override
	protected void onPostExecute(LibropiaDataVO libropiaData) {
		
	}
	
	
	/**
	 * 백그라운드 작업 취소
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	
}
