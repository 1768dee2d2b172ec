/*
 * Downloads one e-book from the provider named by a company code, records it locally and reports
 * the outcome to the user. onPreExecute shows a progress dialog that cannot be cancelled, and
 * doInBackground picks a downloader from datas[2]. It then fills a five-slot array: slot 0 holds
 * the YES24 downloader or the ECO_MOA license (otherwise null), slot 1 the file name, slot 2 the
 * company code, slot 3 the e-book data, and slot 4 the result flag. onPostExecute reads that array
 * to show an error, broadcast a list refresh or start a follow-up YES24 or ECO_MOA image task.
 */
package eco.app.libropia.v2.ebook.download;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.WindowManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import kr.co.obrinex.common.ebook.viewer.file.drm.eco.EBookImageDrmEcoMoaAsyncTask;
import kr.co.obrinex.common.view.MyHorizontalDialog;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

public class EbookDownLoadAsyncTask extends AsyncTask<String, Integer, Object[]>{
	private Activity				activity 		= null ;                   // 현재 객체를 호출한 Activity 개체
	private EBookDBHelper 			ebookDBHelper 	= null ;				   // 전자책 DB Helper 객체
	/**
	 * Created in onPreExecute, moved by onProgressUpdate and dismissed in onPostExecute.
	 */
	private MyHorizontalDialog      downDialog 		= null ;
	private MyLibEbookVO			ebookData		= null ;

	private String					ebookLibName = null ;				// 전자책 도서관
	/**
	 * Only the value "detail" changes behaviour: it adds viewing instructions to the success
	 * message.
	 */
	private String					downloadPlace = null ;
	
    private DatabaseHelper			databaseHelper;                          // epub3 전자책 데이터베이스 
    /**
     * Used by the LIBROPIA branch to build the path passed to the epub3 database as
     * root/fileName/fileName.
     */
    private String 					ebookRootPath = null ;                   // 전자책 Root 경로
    
    /**
     * 0 before a run, -1 when the local insert failed, 1 after a successful insert; copied into
     * result slot 4.
     */
    private int                     downLoadFlag;

	// 생성자
	public EbookDownLoadAsyncTask(Activity activity, MyLibEbookVO ebookData, String ebookLibName, String downloadPlace) {
		this.activity = activity;
		this.ebookDBHelper = new EBookDBHelper(activity);
		this.ebookLibName = ebookLibName ;
		this.downloadPlace = downloadPlace ;
		this.ebookData = ebookData;
		this.databaseHelper = DatabaseHelper.getInstance(activity);
	    this.ebookRootPath = LibropiaUtil.getEpubRootPath(this.activity) + "/" + this.activity.getResources().getString(R.string.sdcard_dir_name);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	    downDialog = new MyHorizontalDialog(activity) ;
		downDialog.setTitle("다운로드 중입니다.") ;
		downDialog.setCancelable(false) ;
		
        try {
        	// show() can fail when the Activity window is gone; the exception is logged and the
        	// download still runs without a visible dialog.
        	downDialog.show();
        }catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }catch(IllegalArgumentException e) {
            LibropiaLog.show(e.getMessage());
        }
        
        // Reset on every run, so a flag from an earlier execution never reaches result slot 4.
        this.downLoadFlag = 0;
	}

	@Override
	protected Object[] doInBackground(String ... datas) {
		Object[] returnObj = new Object[5] ;
				
		String	downUrl			= null ;
		String	ebookId 		= null ;
		String	comcode			= null ;
		String	fileName		= null ;
   
		try {
			// 다운로드할  URL,아이디, 업체구분등을 설정한다.  
			downUrl			= datas[0] ;
			ebookId			= datas[1] ;
			comcode			= datas[2] ;
			
			// A null return makes onPostExecute show the generic error message rather than "not
			// downloaded".
			if(ebookId == null || comcode == null){
				return null ;
			}	
			
			if (comcode.equalsIgnoreCase("LIBROPIA")) {
    			if(ebookId != null){
    				if(downUrl != null){
    					EBookDownloadOPMS downOpms = new EBookDownloadOPMS() ;
    					fileName = downOpms.down(activity,downUrl, this, null) ;
    				}
    			
	    			if(fileName == null){
	    				return null ;
	    			}
		    		
	    			String 	ebookTitle 	= null ;                 // 전자책 제목
	    			String 	vendor 		= null ;
	    			// This branch reads datas up to index 5, so callers pass at least six values.
	    			// A shorter array throws, and the catch returns the array with slot 1 still
	    			// null.
	    			String	coverUrl = datas[5]; 
	    			// 전자책 다운로드 진행률을 표시한다.
	    			this.onProgressUpdate(98);
	
	    			ebookTitle = datas[3];
	    			vendor  = "리브로피아 도서관";
	    			
	    			// The database is opened before both inserts and closed after them. The epub3
	    			// record is written whether or not insertEbookData succeeded.
	    			this.ebookDBHelper.openDataBase() ;
	    			
	    			// DB에 저장한다.
	    			long result = this.ebookDBHelper.insertEbookData(fileName, "", ebookTitle, vendor, ebookId, comcode, 1, coverUrl, "", 
	    					this.ebookData.getId(), this.ebookData.getIsbn(), this.ebookData.getFileType()) ;
	    	
	    		    this.databaseHelper.insertOrUpdateBook(ebookId, this.ebookRootPath + "/" + fileName + "/" + fileName, null);
	    			
	    			this.ebookDBHelper.closeDataBase() ;
	    			
	    			// A -1 from insertEbookData is the only failure signal; it flows to slot 4 and
	    			// onPostExecute reports "not downloaded".
	    			if (result == -1){
	    				downLoadFlag = -1;
	    			}else{
	    				this.updateEbookDownStatic("000000") ; 
	    				downLoadFlag = 1;
	    			}
	    			
					// 전자책 다운로드 진행률을 표시한다.
	    			this.onProgressUpdate(99);
	        		
					// Slot 0 stays null, so onPostExecute takes the broadcast-and-message path
					// instead of starting an image task.
					returnObj[0]	= null ;		
					returnObj[4]	= downLoadFlag ;
    			}
		}else {
    		// Every non-LIBROPIA provider needs a non-blank library name; a blank one returns null
    		// and shows the generic error.
    		if (this.ebookLibName == null || this.ebookLibName.trim().length() == 0 ) {
    			return null ;
    		}

    		if(this.ebookData == null){
    			// The array is returned with slot 1 empty, so the user sees "not downloaded"
    			// rather than the generic error.
    			return returnObj ;
    		}

    		if (comcode.equalsIgnoreCase("YES24")) {   	// YES24 DRM
    			// For YES24, datas[3] is a library code used to look up stored credentials, not a
    			// title as in the LIBROPIA branch.
    			String libCode = datas[3] ;

    			// 회원 정보를 가져오고, ID/PW가 있어야한다.
    			LibManageListDBHelper managerListDBHelper 	= new LibManageListDBHelper(this.activity) ;
    			UserSyncDataVO userInfo = managerListDBHelper.getCertifyInfo(this.activity, libCode) ;
    			
    			// A missing user record, or a blank ID or password, ends the task with the generic
    			// error before any network call.
    			if (userInfo == null) {
    				return null ;
    			}else {
    				if (userInfo.getEbookUserId() == null || userInfo.getEbookUserId().trim().length() == 0) {
    					return null ;
    				}
    				
    				if (userInfo.getEbookUserPw() == null || userInfo.getEbookUserPw().trim().length() == 0) {
    					return null ;
    				}
    				
    				String ebookUserId = userInfo.getEbookUserId()  ;
    				String ebookUserPw = userInfo.getEbookUserPw()  ;
    				
                    EBookDownloadYES24	down =  new EBookDownloadYES24(this.activity,this.activity.getResources().getString(R.string.sdcard_dir_name), ebookUserId, ebookUserPw, ebookId, this.ebookData.getDrmUrlInfo()	,this.ebookData.getEbookLibName() );

        	    	// No local database insert happens here. The downloader object and e-book data
        	    	// go through slots 0 and 3 to the YES24 image task, which gets this task's DB
        	    	// helper.
        	    	returnObj[0]	= down ;
        	    	returnObj[3]	= this.ebookData ;              
					fileName		= down.epubFileDownload(this) ;
					// Slot 4 is set to 1 before the download finishes; a failed download is caught
					// by the null file-name check that follows.
					returnObj[4]	= 1 ;
	    			
				    if (fileName ==  null) {
				    	return null ;	    		
				    }
    			}
			}else if(comcode.equalsIgnoreCase("OPMS") || comcode.equalsIgnoreCase("OPMS_MARKANY")) {
    			// OPMS variants download from the e-book's own link rather than datas[0], and pass
    			// the company code to the downloader, where LIBROPIA passes null.
    			if(this.ebookData.getDownloadLink() != null){
    				EBookDownloadOPMS downOpms =  new EBookDownloadOPMS() ;
					fileName = downOpms.down(this.activity, this.ebookData.getDownloadLink(), this, comcode) ;
    			}else {
					return null ;					
				}
    			
    			if(fileName == null){
    				return null ;
    			}
	    		
    			String 	ebookTitle 	= null ;                 // 전자책 제목
    			String 	vendor 		= null ;

    			// 전자책 다운로드 진행률을 표시한다.
    			this.onProgressUpdate(98);
    	    	
    	    	ebookTitle = this.ebookData.getTitle() ;
    	    	vendor  = this.ebookData.getEbookLibName() ;
    	    	
    			// Unlike LIBROPIA, this insert stores the e-book's expire date and leaves the
    			// cover URL empty.
    			this.ebookDBHelper.openDataBase() ;
    			
    			// DB에 저장한다.
    			long result = this.ebookDBHelper.insertEbookData(fileName, this.ebookData.getExpireDate(), ebookTitle, vendor, ebookId, comcode, 1, "", "", 
    					this.ebookData.getId(), this.ebookData.getIsbn(), this.ebookData.getFileType()) ;
    	
    		    // Builds the same root/fileName/fileName path as ebookRootPath, computed inline.
    		    this.databaseHelper.insertOrUpdateBook(ebookId, LibropiaUtil.getEpubRootPath(this.activity) + "/" + this.activity.getString(R.string.sdcard_dir_name) +"/" + fileName + "/" + fileName, null);
    			
    			this.ebookDBHelper.closeDataBase() ;
    			
    			if (result == -1){
    				downLoadFlag = -1;
    			}else{
    				this.updateEbookDownStatic(this.ebookData.getLibCode()) ; 
    				downLoadFlag = 1;
    			}
    			
				// 전자책 다운로드 진행률을 표시한다.
    			this.onProgressUpdate(99);
        		
				returnObj[0]	= null ;		
				returnObj[4]	= downLoadFlag ;
    		}else if(comcode.equalsIgnoreCase("ECO_MOA")) {
    			// With no first license nothing is downloaded: fileName stays null, slot 1 ends up
    			// null and onPostExecute shows "not downloaded".
    			if(this.ebookData.getFirstLicense() != null){
    				String 	license = null ;              // 인증키	
    				EBookDownloadECOMoa downMoa =  new EBookDownloadECOMoa() ;
    				// A file type of "PDF" (any case) uses downPdf; any other or null type uses
    				// down. The license is read after either call.
    				if(this.ebookData.getFileType() != null && this.ebookData.getFileType().equalsIgnoreCase("PDF")) {
						fileName = downMoa.downPdf(this.activity, this.ebookData.getFirstLicense(), this, comcode) ;
						license = downMoa.getLicenseInfo() ;
						if(fileName == null){
		    				return null ;
		    			}
    				}else {
    					fileName = downMoa.down(this.activity, this.ebookData.getFirstLicense(), this, comcode) ;
    					license = downMoa.getLicenseInfo() ;
    					if(fileName == null){
		    				return null ;
		    			}
    				}
    			
		            // The license travels in slot 0 to the ECO_MOA image task, so a download
		            // without one is reported as the generic error.
		            if (license == null) {
		            	return null ;
		            }
	    			
	            	returnObj[0]	= license ;		
	            	returnObj[3]	= this.ebookData ;              
					returnObj[4]	= 1 ;
    			}
    		}else if(comcode.equalsIgnoreCase("BOOK_JAM") && this.ebookData.getDownloadLink() != null) {
				if(downUrl != null){
					EBookDownloadJALSAVO downJalsaVo = new EBookDownloadJALSAVO() ;
					fileName = downJalsaVo.down(this.activity,downUrl, this, null) ;
				}
    			
    			if(fileName == null){
    				return null ;
    			}

    			// 전자책 다운로드 진행률을 표시한다.
    			this.onProgressUpdate(98);
        			
    			// This branch writes only to the e-book DB, not the epub3 database, and stores an
    			// empty file type.
    			this.ebookDBHelper.openDataBase() ;
    			
    			// DB에 저장한다.
    			long result = this.ebookDBHelper.insertEbookData(fileName, "", this.ebookData.getTitle(), this.ebookData.getEbookLibName(), ebookId, comcode, 1, "", "", 
    					this.ebookData.getId(), this.ebookData.getIsbn(), "") ;
    	
    			this.ebookDBHelper.closeDataBase() ;
    			
    			if (result == -1){
    				downLoadFlag = -1;
    			}else{
    				this.updateEbookDownStatic(this.ebookData.getLibCode()) ; 
    				downLoadFlag = 1;
    			}
    			
				// 전자책 다운로드 진행률을 표시한다.
    			this.onProgressUpdate(99);
        		
				returnObj[0]	= null ;		
				returnObj[4]	= downLoadFlag ;
    		}
    	}		
			// Reached after any branch. An unknown company code leaves fileName null, so the user
			// is told the book was not downloaded.
			returnObj[1] 	= fileName ;
			returnObj[2] 	= comcode ;
		}
		catch(Exception e) {
			// Any exception is only logged, and the partly filled array is still returned to
			// onPostExecute.
			LibropiaLog.show(e.getMessage());
        } 
        
		return returnObj;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {		
		// Values above 100 dismiss the dialog. Anything else sets the bar, so 98 shows 98 and 101
		// closes the dialog.
		if (values[0] > 100) {
			if(this.downDialog != null){
				this.downDialog.dismiss() ;
			}			
		}else {
			if(this.downDialog != null){
				this.downDialog.setProgress(values[0]) ;
			}
		}
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if(this.downDialog != null){
			// The dialog is dismissed only while it is showing and the task was not cancelled;
			// window errors during dismiss are logged and ignored.
			if(this.downDialog.isShowing() && !this.isCancelled()){
		        try {
		        	this.downDialog.dismiss() ;
		        }catch(WindowManager.BadTokenException e) {
		            LibropiaLog.show(e.getMessage());
		        }catch(IllegalArgumentException e) {
		            LibropiaLog.show(e.getMessage());
		        }
			}
		}
		
		if(result  == null){        
			LibropiaUtil.showMsgWindow(this.activity, "알림", "오류입니다. 관리자에게 문의하세요","확인");	
		}else {

			String ebookComCode = (String) result[2] ;
			// Slot 1 is tested first, so a null file name short-circuits before slot 4 is unboxed.
			if(result[1] == null || (Integer)result[4] == -1) {        
				LibropiaUtil.showMsgWindow(this.activity, "알림", "다운로드 되지 않았습니다.","확인");	
	    	}else{ 
	    		// YES24 and ECO_MOA hand slots 0, 1 and 3 to their image tasks and show no message
	    		// here; every other successful provider broadcasts a refresh of the e-book list.
	    		if(ebookComCode != null && ebookComCode.equals("YES24")) {
            		EBookImageDrmYES24AsyncTask imageTask =  new EBookImageDrmYES24AsyncTask(this.activity,this.ebookDBHelper) ;
            		imageTask.execute(result[0], result[1], result[3]) ;
	    		}else if(ebookComCode != null && ebookComCode.equals("ECO_MOA")) {
            		EBookImageDrmEcoMoaAsyncTask imageTask =  new EBookImageDrmEcoMoaAsyncTask(this.activity, this.ebookData.getFileType()) ;
            		imageTask.execute(result[0], result[1], result[3]) ;
	    		}else {
		
					// 전자책 목록 갱신을 알린다.
					Intent intent = new Intent();
					intent.setAction("co.kr.eco.app.libropia.refresh");
					this.activity.sendBroadcast(intent);						
					String download_success_msg = "다운로드 되었습니다.";
					if(this.downloadPlace != null && this.downloadPlace.equals("detail"))
						download_success_msg = "다운로드 되었습니다." + "\n" + "<전자책 보는방법>" + "\n" + "1.\"개인컨텐츠\"탭 선택" + "\n" + "2.상단 좌측 버튼" + "\n" + "3.\"전자책\"선택";
					LibropiaUtil.showMsgWindow(this.activity, "알림", download_success_msg,"확인");	
	    		}
	    	}
		}
	}
	
    protected void onCancelled() { 
        super.onCancelled(); 
	} 

	/**
	 * 전자책 다운로드 수치
	 * 
	 * @param libCode
	 */
	private void updateEbookDownStatic(String libCode){
		
	}

}
