/*
 * Shows the terms-of-use consent screen. onCreate binds the views and starts UserAgreeAsyncTask,
 * which fetches the agreement texts off the UI thread. On success the task stores them in
 * userAgree, and setWindowData renders them and wires the three checkboxes. One shared listener
 * handles every button: ticking a checkbox re-checks all three and attaches the listener to
 * btnAgree only when all are ticked, while canBtnClick blocks agreeing until the fetch has
 * finished. Agreeing opens LibropiaMemberRegistActivity and closes this screen, and the detail
 * buttons open the full text of one agreement.
 */
package eco.app.libropia.v2.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.member.model.LibropiaUserAgreeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class LibropiaUserAgreementActivity extends AppCompatActivity {

    /**
     * Holds the content returned by the server fetch and stays null until onPostExecute succeeds,
     * which is why the detail buttons and setWindowData check it before use.
     */
    private LibropiaUserAgreeVO userAgree = null;

    private TextView
            textPrivate = null,
            textService = null,
            textLocation = null;

    private Button btnAgree = null;

    private ImageView
            imageCheckService = null,
            imageCheckPrivate = null,
            imageCheckLocation = null;

    /**
     * False while the fetch runs and set true in onPostExecute whether the fetch succeeded or
     * failed; the agree branch of the listener does nothing while it is false.
     */
    private boolean canBtnClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libropia_user_agree);

        ((TextView) findViewById(R.id.textTitle)).setText("약관 동의");
        findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);

        findViewById(R.id.btnNotAgree).setOnClickListener(onClick);
        findViewById(R.id.btnServiceDetail).setOnClickListener(onClick);
        findViewById(R.id.btnPrivateDetail).setOnClickListener(onClick);
        findViewById(R.id.btnLocationDetail).setOnClickListener(onClick);

        textPrivate = (TextView) findViewById(R.id.textPrivate);
        textService = (TextView) findViewById(R.id.textService);
        textLocation = (TextView) findViewById(R.id.textLocation);

        btnAgree = (Button) findViewById(R.id.btnAgree);
        imageCheckService = (ImageView) findViewById(R.id.imageCheckService);
        imageCheckPrivate = (ImageView) findViewById(R.id.imageCheckPrivate);
        imageCheckLocation = (ImageView) findViewById(R.id.imageCheckLocation);
        // btnAgree starts selected with no click listener; the checkbox branches clear its
        // selected state and attach the listener only once all three boxes are ticked.
        btnAgree.setSelected(true);
        // The checkboxes get no listener here; setWindowData attaches them only after the texts
        // arrive, so the boxes cannot be ticked before a successful fetch.
        new UserAgreeAsyncTask().execute();
    }

    private class UserAgreeAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick = false;
            // Shows the progress overlay before the request starts; onPostExecute hides it again
            // on both the success and failure paths.
            findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // Builds the request URL from the web URL string resource, the service name, the user
            // id from LibropiaUtil and the encryptFromId flag.
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("&serviceName=MB_04_02_01_SERVICE");
            sb.append("&userId="+ LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            // Runs on the background thread; a null result or null content is treated in
            // onPostExecute as a communication failure.
            LibropiaDataVO libropiaData = LibropiaData.getUserAgreementData(sb.toString());
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){

        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            findViewById(R.id.layoutProgress).setVisibility(View.GONE);
            canBtnClick = true;
            // On failure the content area is swapped for the no-data message, and the checkboxes
            // never get listeners, so agreement cannot be completed on this screen.
            if(libropiaData != null && libropiaData.getContent() != null){
                LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", getResources().getString(R.string.msg_libropia_regist), "확인");
                // The content object is cast to LibropiaUserAgreeVO, so this path relies on
                // getUserAgreementData returning that type as its content.
                userAgree = (LibropiaUserAgreeVO) libropiaData.getContent();
                setWindowData();
            } else {
                findViewById(R.id.layoutContent).setVisibility(View.GONE);
                findViewById(R.id.textNoData).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textNoData)).setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Shared by the not-agree, agree and three detail buttons and by the three checkboxes;
     * dispatches on the clicked view's id.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btnNotAgree:
                    finish();
                    break;
                case R.id.btnAgree:
                    // Ignored until the fetch has completed; on the final branch the user is sent
                    // to registration and this activity finishes, so Back does not return to the
                    // agreement screen.
                    if(canBtnClick){
                        if(!imageCheckService.isSelected()){
                            LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "서비스 이용약관에 동의 하시기 바랍니다.", "확인");
                        } else if(!imageCheckPrivate.isSelected()){
                            LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "개인정보 수집 및 이용 안내에 동의 하시기 바랍니다.", "확인");
                        } else if(!imageCheckPrivate.isSelected()){
                            LibropiaUtil.showMsgWindow(LibropiaUserAgreementActivity.this, "알림", "개인정보 수집 및 이용 안내에 동의 하시기 바랍니다.", "확인");
                        } else {
                            Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaMemberRegistActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                case R.id.btnServiceDetail:
                    // Opens the detail screen only when the text is non-blank, passing the raw
                    // HTML and a title as the "content" and "title" extras that
                    // LibropiaUserAgreementDetailActivity reads.
                    if(userAgree != null && userAgree.getServiceUseAgreement() != null && userAgree.getServiceUseAgreement().trim().length() != 0){
                        Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
                        intent.putExtra("content", userAgree.getServiceUseAgreement());
                        intent.putExtra("title", "서비스 이용약관");
                        startActivity(intent);
                    }
                    break;
                case R.id.btnPrivateDetail:
                    if(userAgree != null && userAgree.getPrivateInfoPolicy() != null && userAgree.getPrivateInfoPolicy().trim().length() != 0){
                        Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
                        intent.putExtra("content", userAgree.getPrivateInfoPolicy());
                        intent.putExtra("title", "개인정보 수집 및 이용 안내");
                        startActivity(intent);
                    }
                    break;
                case R.id.btnLocationDetail:
                    if(userAgree != null && userAgree.getLocationInfoPolicy() != null && userAgree.getLocationInfoPolicy().trim().length() != 0){
                        Intent intent = new Intent(LibropiaUserAgreementActivity.this, LibropiaUserAgreementDetailActivity.class);
                        intent.putExtra("content", userAgree.getLocationInfoPolicy());
                        intent.putExtra("title", "위치정보 수집 및 이용 안내");
                        startActivity(intent);
                    }
                    break;
                // Unticking detaches btnAgree's listener regardless of the other boxes, while
                // ticking attaches it only if the other two are already ticked. For example, with
                // private and location ticked, ticking service marks btnAgree unselected and makes
                // it clickable. The two checkbox cases below mirror this, each testing its own
                // pair of boxes.
                case R.id.imageCheckService:
                    if(imageCheckService.isSelected()){
                        imageCheckService.setSelected(false);
                        btnAgree.setSelected(true);
                        btnAgree.setOnClickListener(null);
                    } else {
                        imageCheckService.setSelected(true);
                        if(imageCheckPrivate.isSelected() && imageCheckLocation.isSelected()){
                            btnAgree.setSelected(false);
                            btnAgree.setOnClickListener(onClick);
                        } else {
                            btnAgree.setSelected(true);
                            btnAgree.setOnClickListener(null);
                        }
                    }
                    break;
                case R.id.imageCheckPrivate:
                    if(imageCheckPrivate.isSelected()){
                        imageCheckPrivate.setSelected(false);
                        btnAgree.setSelected(true);
                        btnAgree.setOnClickListener(null);
                    } else {
                        imageCheckPrivate.setSelected(true);
                        if(imageCheckService.isSelected() && imageCheckLocation.isSelected()){
                            btnAgree.setSelected(false);
                            btnAgree.setOnClickListener(onClick);
                        } else {
                            btnAgree.setSelected(true);
                            btnAgree.setOnClickListener(null);
                        }
                    }
                    break;
                case R.id.imageCheckLocation:
                    if(imageCheckLocation.isSelected()){
                        imageCheckLocation.setSelected(false);
                        btnAgree.setSelected(true);
                        btnAgree.setOnClickListener(null);
                    } else {
                        imageCheckLocation.setSelected(true);
                        if(imageCheckPrivate.isSelected() && imageCheckService.isSelected()){
                            btnAgree.setSelected(false);
                            btnAgree.setOnClickListener(onClick);
                        } else {
                            btnAgree.setSelected(true);
                            btnAgree.setOnClickListener(null);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Called only from onPostExecute after a successful fetch. Each field is rendered from HTML
     * only when it is non-blank, so a null or blank field leaves that view's layout text in place.
     */
    private void setWindowData(){
        if(userAgree != null){
            imageCheckService.setOnClickListener(onClick);
            imageCheckPrivate.setOnClickListener(onClick);
            imageCheckLocation.setOnClickListener(onClick);

            if(userAgree.getServiceUseAgreement() != null && userAgree.getServiceUseAgreement().trim().length() != 0){
                textService.setText(Html.fromHtml(userAgree.getServiceUseAgreement()));
            }
            if(userAgree.getPrivateInfoPolicy() != null && userAgree.getPrivateInfoPolicy().trim().length() != 0){
                textPrivate.setText(Html.fromHtml(userAgree.getPrivateInfoPolicy()));
            }
            if(userAgree.getLocationInfoPolicy() != null && userAgree.getLocationInfoPolicy().trim().length() != 0){
                textLocation.setText(Html.fromHtml(userAgree.getLocationInfoPolicy()));
            }
        }
    }
}
