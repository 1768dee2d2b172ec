/*
 * Checks in the background that the book folder named in the encoded viewer data still exists. On
 * the UI thread it then either opens EpubViewer with that data or shows a re-download message.
 * doInBackground returns the folder path or null, and onPostExecute branches only on that result.
 * Of the execute arguments, only the first, the e-book user id, is read, and it must not be blank.
 */
package eco.app.libropia.v2.ebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;
import kr.co.welletro.eco_epub3_module.Util.EpubViewerParamUtil;

/**
 * 인증 계정(e-book 아이디, 도서관 이름)으로 여는 DRM 전자책을 뷰어에 앞서 준비한다: 저장된 뷰어 데이터의
 * 책 폴더가 남아 있는지 확인하고, 있으면 EpubViewer 를 연다. 없으면 다시 내려받으라고 알린다.
 * execute(ebookUserId, ebookLibName).
 */
public class PreloadAsyncTask extends AsyncTask<String, Integer, String> {

    private final Activity activity;
    private final String fileName;
    private final String comcode;
    private final String bookData;

    public PreloadAsyncTask(Activity activity, String fileName, String comcode, String bookData, String filePath, String drmLicense) {
        this.activity = activity;
        this.fileName = fileName;
        this.comcode = comcode;
        this.bookData = bookData;
    }

    /** @return the book folder, or null when the book cannot be opened */
    @Override
    protected String doInBackground(String... params) {
        // A missing or blank user id, or blank book data, ends the task with null before any
        // decoding.
        String ebookUserId = params.length > 0 ? params[0] : null;
        if (ebookUserId == null || ebookUserId.trim().length() == 0 || bookData == null || bookData.trim().length() == 0) {
            return null;
        }
        try {
            EpubViewerParam param = EpubViewerParamUtil.createObjectFromBase64(bookData);
            String rootPath = param.getRootPath();
            // The path must name an existing directory, so a book whose data decodes but whose
            // folder was deleted also gives null.
            return rootPath != null && new File(rootPath).isDirectory() ? rootPath : null;
        } catch (Exception e) {
            LibropiaLog.show(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String rootPath) {
        if (rootPath == null) {
            LibropiaUtil.showMsgWindow(activity, "알림", "전자책을 열 수 없습니다. 다시 내려받아 주세요.", "확인");
            return;
        }
        Intent intent = new Intent(activity, EpubViewer.class);
        // The encoded data is passed on unchanged, so EpubViewer decodes the same root path again;
        // filePath carries the already checked folder as its fallback.
        intent.putExtra("EPUB_BOOK_DATA", bookData);
        Bundle bundle = new Bundle();
        bundle.putString("drmType", comcode);
        bundle.putString("epubFileName", fileName);
        bundle.putString("filePath", rootPath);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
