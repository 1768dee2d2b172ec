/*
 * Runs the DRM release of a library e-book in the background while a non-cancelable progress
 * dialog is shown. doInBackground takes a licence, a file name and the e-book info. It calls the
 * PDF or the image release method on DrmECOMoaRelease, passing this task, and returns the result,
 * info, name and licence in that order. onPostExecute unpacks that array. On success it records
 * the book in two databases and shows a dialog that broadcasts a refresh; on failure it deletes
 * the leftover file or folder and shows an error.
 */
package kr.co.obrinex.common.ebook.viewer.file.drm.eco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import kr.co.obrinex.common.view.MyHorizontalDialog;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

import org.xml.sax.SAXException;

public class EBookImageDrmEcoMoaAsyncTask extends AsyncTask<Object, Integer, Object[]> {

	private Activity activity = null;
	/**
	 * Left null until doInBackground creates it, then reused by onPostExecute to write the
	 * download record.
	 */
	private EBookDBHelper ebookDBHelper = null;

	private DatabaseHelper databaseHelper = null;

	private MyHorizontalDialog downDialog = null;
	private String fileType=null;


	/**
	 * fileType picks the release path in doInBackground: PDF in any letter case takes the PDF
	 * method, and anything else, including null, takes the image method.
	 */
	public EBookImageDrmEcoMoaAsyncTask(Activity activity,String fileType) {
		this.activity = activity;
		this.fileType = fileType ;
		this.databaseHelper = DatabaseHelper.getInstance(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog is built on the UI thread; if showing it fails because the window is gone,
		// the failure is only logged and the task still runs.
		downDialog = new MyHorizontalDialog(activity);
		downDialog.setTitle("데이터 처리 중입니다.");
		downDialog.setCancelable(false);
		try {
			downDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}catch (IllegalArgumentException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	protected Object[] doInBackground(Object... params) {
		Object obj[] = null;

		if (ebookDBHelper == null) {
			ebookDBHelper = new EBookDBHelper(activity.getBaseContext());
		}

		String drmLicence = (String) params[0]; // licence
		String fileName = (String) params[1];
		MyLibEbookVO ebookInfo = (MyLibEbookVO) params[2];
		Boolean result = false;

		DrmECOMoaRelease down = new DrmECOMoaRelease(activity, 
				ebookInfo.getEbookLibName(),
				activity.getResources().getString(R.string.sdcard_dir_name), 
				fileName, 
				drmLicence,
				fileType);

		try {
			
//            확장자가 pdf이면 다른 방법으로 다운로드함.
			if(fileType!= null &&fileType.equalsIgnoreCase("PDF"  )){
				result = down.setPdfWithoutDrm(this);
			}else{
				result = down.setImageWithoutDrm(this);	
			}
			
		} catch (IOException e) {
			// handled below as a failed download
			result = false;
		} catch (ParserConfigurationException e) {
			result = false;
		} catch (SAXException e) {
			result = false;
		}

		/** 다운로드 성공시 */
		if( result && fileName != null  &&  ebookInfo != null )
		{
			this.updateEbookDownStatic( ebookInfo.getLibCode() );
		}

		// onPostExecute casts obj[0] to obj[3] by position, so this order must stay the same.
		obj = new Object[] { result, ebookInfo, fileName,drmLicence } ;

		return obj;
	}

	@Override
	protected void onPostExecute(Object[] obj) {
		// A progress value over 100 may already have dismissed the dialog, hence the isShowing
		// check before dismissing.
		if (downDialog != null) {
			if (downDialog.isShowing()) {
				try {
					downDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
		}


		boolean successResult = (Boolean) obj[0];
		MyLibEbookVO ebookData = (MyLibEbookVO) obj[1];
		String fileName = (String) obj[2];
		String drmLicence = (String) obj[3];

		/** 다운로드 성공 */
		if( successResult )
		{
			if( fileName != null )
			{
				// ebook DB에 다운로드 된 컨텐츠 등록 처리 
				ebookDBHelper.openDataBase();
				// The first store keys the record by file name and keeps the licence; the second
				// store below keys it by book id and a path.
				ebookDBHelper.insertEbookData( 
						fileName, 
						ebookData.getExpireDate(), 
						ebookData.getTitle(), 
						ebookData.getEbookLibName(), 
						ebookData.getLentKey(), 
						ebookData.getComcode(), 
						1,
						"", 
						drmLicence,
						ebookData.getId(),
						ebookData.getIsbn(),
						ebookData.getFileType());

				// The path nests the file inside a folder of the same name: with fileName "b1" it
				// becomes epubRoot/sdcardDir/b1/b1.
				databaseHelper.insertOrUpdateBook(
						ebookData.getId()					// 만료일이 아닌 도서id를 넣어야함
						, LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name) + "/" + fileName + "/" +fileName//downPath
						, null);
				ebookDBHelper.closeDataBase();

				showMsgDialog("알림", "다운로드 되었습니다.", "확인");
			}
			else
			{
				LibropiaUtil.showMsgWindow( activity, "알림", "다운로드 되지 않았습니다.", "확인" );
			}
		}
		else
		{
			if (fileName != null) {
				String path = null;
				// Where leftovers are looked for depends on the stored file type: PDF uses the
				// app's external files directory, and other types use the shared external storage
				// root plus the sdcard folder name.
				if( ebookData.getFileType() != null && ebookData.getFileType().equalsIgnoreCase("pdf") ){
				    path = activity.getExternalFilesDir(null).getAbsolutePath(); 
				}else{
				    path = Environment.getExternalStorageDirectory().
						getAbsolutePath() + "/" + activity.getResources().getString(R.string.sdcard_dir_name);
				}
			    File file = new File(path, fileName);
			    if (file != null && file.exists()) {
		    		FileManager.deleteFolder(file);
			    }
			}
			LibropiaUtil.showMsgWindow( activity, "알림", "다운로드 되지 않았습니다.", "확인" );
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// A value above 100 signals completion and closes the dialog; values up to 100 only move
		// the bar while the dialog is showing.
		if (values[0] > 100 ) {
			
			if(downDialog!=null)
				downDialog.dismiss();	//작업이 끝났음을 알림. 
		}
		 else {
			 if  (downDialog!=null)
			 {
				 if (downDialog.isShowing()) {
					 downDialog.setProgress(values[0]);
				 } 
			 }
		 }
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	private void showMsgDialog(String pTitle, String pMessage, String pBtnName)
	{
		try
		{
			// If the activity's window is gone, creating the dialog throws BadTokenException,
			// which is logged; no message is shown and no refresh is broadcast.
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(pTitle);
			alert.setMessage(pMessage);
			alert.setPositiveButton(pBtnName, new DialogInterface.OnClickListener() 	{
				@Override
				public void onClick(DialogInterface dialog, int which) 	{
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setAction( "co.kr.eco.app.libropia.refresh" );
					activity.sendBroadcast(intent); // 리스트를 다시 호출한다.
				}
			});
			alert.create().show();
		}
		catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	private void updateEbookDownStatic( String pLibCode )
	{
	}
}
