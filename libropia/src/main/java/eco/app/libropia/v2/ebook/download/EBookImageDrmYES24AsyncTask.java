package eco.app.libropia.v2.ebook.download;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

/**
 * Last step of a YES24 download: expects (EBookDownloadYES24, folder name, MyLibEbookVO), checks
 * that the book folder is there, registers it in the e-book DB and the viewer's book table, and
 * tells the e-book list to refresh. The vendor's DRM is not undone (plain stand-in).
 */
public class EBookImageDrmYES24AsyncTask extends AsyncTask<Object, Integer, Boolean> {

	private final Activity activity;
	private final EBookDBHelper ebookDBHelper;

	public EBookImageDrmYES24AsyncTask(Activity activity, EBookDBHelper ebookDBHelper) {
		this.activity = activity;
		this.ebookDBHelper = ebookDBHelper;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		String fileName = (String) params[1];
		MyLibEbookVO ebookData = (MyLibEbookVO) params[2];
		if (fileName == null || ebookData == null) {
			return false;
		}
		String bookFolder = LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name)
				+ "/" + fileName + "/" + fileName;
		if (!new File(bookFolder).isDirectory()) {
			return false;
		}
		ebookDBHelper.openDataBase();
		long result = ebookDBHelper.insertEbookData(fileName, ebookData.getExpireDate(), ebookData.getTitle(),
				ebookData.getEbookLibName(), ebookData.getLentKey(), ebookData.getComcode(), 1, "", "",
				ebookData.getId(), ebookData.getIsbn(), ebookData.getFileType());
		DatabaseHelper.getInstance(activity).insertOrUpdateBook(ebookData.getId(), bookFolder, null);
		ebookDBHelper.closeDataBase();
		return result != -1;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Intent intent = new Intent();
			intent.setAction("co.kr.eco.app.libropia.refresh");
			activity.sendBroadcast(intent);
			LibropiaUtil.showMsgWindow(activity, "알림", "다운로드 되었습니다.", "확인");
		} else {
			LibropiaUtil.showMsgWindow(activity, "알림", "다운로드 되지 않았습니다.", "확인");
		}
	}
}
