/*
 * Offers three ways to start a library search, each through startSearch launching
 * LibSearchListActivity with a serviceMode and at most one extra. A button per region sends
 * "address", the text field sends "keyword", and the nearby button sends neither. A RESULT_OK from
 * that search becomes this activity's own result. The caller therefore learns of an addition even
 * when this screen closes later through its close button.
 */
package eco.app.libropia.v2.lib.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * 도서관 추가: 전국 지도의 시·도를 골라(주소 검색), 검색어로, 또는 내 주변에서 도서관을 찾는다.
 * 찾기는 LibSearchListActivity 가 serviceMode 2(주소) / 1(검색어) / 0(주변)으로 한다.
 * 추가를 마치고 돌아오면 부른 화면이 도서관 목록을 새로 읽는다.
 */
public class LibCountryMapActivity extends AppCompatActivity {

    /**
     * Request code for the search screen; onActivityResult reacts only to this code.
     */
    private static final int SEARCH_LIST = 1;

    /** 지도의 시·도 (주소 검색어) */
    private static final String[] REGIONS = { "서울", "부산", "대구", "인천", "광주", "대전", "울산", "세종",
            "경기", "강원", "충북", "충남", "전북", "전남", "경북", "경남", "제주" };

    private EditText editSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_country_map);

        editSearch = (EditText) findViewById(R.id.editSearch);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnNearSearch).setOnClickListener(onClick);

        LinearLayout layoutRegion = (LinearLayout) findViewById(R.id.layoutRegion);
        // Buttons are built at runtime in REGIONS order, each full width. The final loop variable
        // is captured, so each button sends its own label as the address value.
        for (final String region : REGIONS) {
            Button btn = new Button(this);
            btn.setText(region);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch(2, "address", region);
                }
            });
            layoutRegion.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnSearch:
                    // The text is trimmed, so a keyword of only spaces counts as empty and shows
                    // the prompt instead of searching.
                    String keyword = editSearch.getText().toString().trim();
                    if (keyword.length() == 0) {
                        LibropiaUtil.showMsgWindow(LibCountryMapActivity.this, "알림", "검색어를 입력하세요.", "확인");
                    } else {
                        startSearch(1, "keyword", keyword);
                    }
                    break;
                case R.id.btnNearSearch:
                    startSearch(0, null, null);
                    break;
            }
        }
    };

    /**
     * key is null only for the nearby search, which sends serviceMode alone.
     */
    private void startSearch(int serviceMode, String key, String value) {
        Intent intent = new Intent(this, LibSearchListActivity.class);
        intent.putExtra("serviceMode", serviceMode);
        if (key != null) {
            intent.putExtra(key, value);
        }
        startActivityForResult(intent, SEARCH_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEARCH_LIST && resultCode == RESULT_OK) {
            // Only the result code is set, with no data. Any other result or request code leaves
            // the earlier result in place, so a search cancelled after a successful one still
            // reports OK.
            setResult(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
