/*
 * Shows a notice page from the "url" extra in a WebView, with a confirm button and a "don't show
 * again" checkbox row. The row is shown only when the "show" extra equals Y, in either case. Both
 * the confirm button and the back key end the screen with RESULT_OK and the same extras: the
 * checkbox state as "checked", plus the "id" and "runApp" values passed in.
 */
package eco.app.libropia.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class LibropiaNoticeActivity extends AppCompatActivity {
    private CheckBox noShowCheckBox = null;
    /**
     * id and runApp are copied from the launch extras and handed back unchanged in the result;
     * each stays null when its extra is absent.
     */
    private String id = null;
    private String runApp = null;
    // 버튼관련 클릭 리스너
    private View.OnClickListener onClick = new View.OnClickListener() {
        /**
         * 버튼을 클릭 했을때 반응하는 메소드
         */
        public void onClick(View v) {
            // This handler and onKeyDown build the same result bundle, so a change to one must be
            // made in the other.
            switch (v.getId()) {
                case R.id.confirmBtn:
                    Intent oIntent = new Intent();
                    Bundle oBundle = new Bundle();
                    // The checkbox state is returned even when its row is hidden, in which case
                    // the caller gets the box's untouched state.
                    oBundle.putBoolean("checked", noShowCheckBox.isChecked());
                    oBundle.putString("id", id);
                    oBundle.putString("runApp", runApp);
                    oIntent.putExtras(oBundle);
                    setResult(RESULT_OK, oIntent);
                    finish();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.libropia_notice);

        Bundle oBundle = this.getIntent().getExtras();
        String show = null;

        if (oBundle != null && oBundle.containsKey("show")){
            show = oBundle.getString("show");
        }

        if ( oBundle != null && oBundle.containsKey("id") ){
            id = oBundle.getString("id");
        }

        if ( oBundle != null && oBundle.containsKey("runApp") ){
            runApp = oBundle.getString("runApp");
        }

        String url = null;
        if ( oBundle != null && oBundle.containsKey("url") ) {
            url = oBundle.getString("url");
        }

        WebView oWebView = (WebView) findViewById(R.id.noticeWebView);
        LinearLayout noShowCheckLayout = (LinearLayout)findViewById(R.id.noShowCheckLayout);
        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        noShowCheckBox = (CheckBox) findViewById(R.id.noShowCheckBox);
        confirmBtn.setOnClickListener(onClick);

        if ( show != null && show.equalsIgnoreCase("Y") ) {
            noShowCheckLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the row's space in the layout.
            noShowCheckLayout.setVisibility(LinearLayout.INVISIBLE);
        }


        if(oWebView != null) {
            // Clearing the cache first, disk files included, stops a stored copy of the page from
            // being reused.
            oWebView.clearCache(true);
            oWebView.loadUrl(url);
            oWebView.setVerticalScrollbarOverlay(true);
            oWebView.getSettings().setJavaScriptEnabled(true); //자바스크립트 사용여부

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // The back key is consumed: it returns RESULT_OK with the result bundle instead of a plain
        // cancel, and the method reports true. Other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent oIntent = new Intent();
            Bundle oBundle = new Bundle();
            oBundle.putBoolean("checked", noShowCheckBox.isChecked() );
            oBundle.putString("id", id);
            oBundle.putString("runApp", runApp);
            oIntent.putExtras(oBundle);
            setResult(RESULT_OK, oIntent);
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
