/*
 * Collects name, phone, email and library name from the form, sends them as URL query parameters
 * to the lottery web endpoint on a background task, and shows the server's answer in a dialog. A
 * result code of Y shows a completion dialog that also finishes the screen; any other non-empty
 * code shows the server's message.
 */
package eco.app.libropia.v2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

/**
 *
 * 이벤트 응모를 위한 정보들을 입력 받고 서버로 전송 결과를 받아와서 alert로 보여줌
 */
public class EntryActivity extends AppCompatActivity {
    private EditText name;
    private EditText tel;
    private EditText mail;
    private EditText libName;
    private ImageButton btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        name = (EditText)findViewById(R.id.name);
        tel = (EditText)findViewById(R.id.tel);
        mail = (EditText)findViewById(R.id.mail);
        libName = (EditText)findViewById(R.id.libName);
        btn = (ImageButton)findViewById(R.id.entryBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field texts are read on the main thread at click time; each click starts a new
                // task, so repeated taps send repeated entries.
                new EntryAsyncTask().execute(name.getText().toString(), tel.getText().toString(),
                        mail.getText().toString(), libName.getText().toString());
            }
        });
    }

    private class EntryAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Each value is URL encoded before trimming, so the trim applies to the encoded text
            // rather than to the raw input.
            String userName = LibropiaUtil.getEncodedStr(params[0]).trim();
            String userTel = LibropiaUtil.getEncodedStr(params[1]).trim();
            String userEmail = LibropiaUtil.getEncodedStr(params[2]).trim();
            String userLibNm = LibropiaUtil.getEncodedStr(params[3]).trim();

            StringBuffer urlToSb = new StringBuffer();
            // The endpoint base comes from a string resource, and serviceName is appended
            // directly, so that resource must already end with the query separator.
            urlToSb.append(getString(R.string.url_lottery_web) + "serviceName=MB_01_01_01_SERVICE");

            urlToSb.append("&userName=" + userName);
            urlToSb.append("&userTel=" + userTel);
            urlToSb.append("&userEmail=" + userEmail);
            urlToSb.append("&userLibName=" + userLibNm);

            LibropiaLog.show( urlToSb.toString());
            return LibropiaData.getSimpleJsonResult( urlToSb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaDataVO) {
            super.onPostExecute(libropiaDataVO);
            // A null result or an empty result code shows nothing, so the user gets no feedback in
            // those cases.
            if( libropiaDataVO != null) {
                String resultCode = libropiaDataVO.getResultCode();
                if(resultCode != null && resultCode.trim().length() > 0){
                    // The comparison ignores case, so a lowercase y also counts as success.
                    if(resultCode.equalsIgnoreCase("Y")){
                        LibropiaUtil.showMsgWindowFinish(EntryActivity.this, "알림", "응모가 완료되었습니다.", "확인");
                    }else{
                        LibropiaUtil.showMsgWindow(EntryActivity.this, "알림", libropiaDataVO.getResultMsg(), "확인");
                    }
                }
            }
        }
    }
}
