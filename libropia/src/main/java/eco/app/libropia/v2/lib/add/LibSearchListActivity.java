/*
 * Lets the user find libraries in three ways (nearby by device location, by keyword, or by a map
 * address), shows them in a list, and adds a tapped library to the locally stored library list.
 * Each search runs as a chain of AsyncTasks that share this activity's fields. In nearby mode,
 * LibLatLngAsynctask downloads every library coordinate and builds the distance module,
 * LocationControl waits for a position, and LibDataAsyncTask asks that module for libraries within
 * searchDistance; keyword and address modes go straight to LibDataAsyncTask against the web
 * service. serviceMode selects the branch in the loading tasks and in the adapter, and canDataLoad
 * is false while a load or add runs, so buttons, the search key and list paging start nothing new.
 * A tap checks the local database, asks for confirmation and runs AddLibAsyncTask, which turns the
 * server reply into one sync record and stores it.
 */
package eco.app.libropia.v2.lib.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;

import java.util.ArrayList;
import java.util.Calendar;

import kr.co.obrinex.common.location.LocationHelper;

/**
 * 도서관 검색을 위한 액티비티
 */
public class LibSearchListActivity extends AppCompatActivity {

    /** 프로그레스 다이얼로그 */
    private ProgressDialog progressDialog = null;

    /** 도서관 리스트 */
    private ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

    /** 리스트 어댑터 */
    private ArrayAdapter<LibInfoVO> libListAdapter = null;

    //전체 위치정보 리스트
    private ArrayList<LibLatLngVO> libLatLngList = new ArrayList<LibLatLngVO>();

    /** 프로그레스 바 */
    private LinearLayout layoutProgress	= null;

    /** 리스트뷰 */
    private ListView libListView = null;

    /** 검색어 입력 */
    private EditText editSearch = null;

    /** 데이터가 없을시 메세지 표시 */
    private TextView textNoData = null;

    /** 리스트뷰 푸터 */
    private View footer = null;

    /** 키워드 */
    private String keyword = "";

    /** 주소 */
    private String address = "";

    /** 거리계산 모듈 */
    private LibDistanceCalc calcModule = null;

    /**
     * 도서관서비스 구분
     * 주변도서관 검색 : 0,
     * 키워드 검색 : 1,
     * 지도에서 검색 : 2
     * */
    private int serviceMode = 0;

    /** 데이터 추가가 가능한지 체크 */
    private boolean canDataLoad = true;

    /** 도서관 클러스터링을 위한 거리 */
    private int searchDistance = 5;

    //위치를 찾았는지
    private boolean hasLocation = false;

    //GPS정보
    private LocationHelper locHelper = null;

    //GPS정보
    protected Location currentLocation = null;

    //최초 실행여부
    private boolean isProgressInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_search_list);

        // Intent extras only override the defaults (mode 0, empty keyword and address); without a
        // serviceMode extra the screen starts as a nearby search.
        if(getIntent().hasExtra("serviceMode")) {
            serviceMode = getIntent().getIntExtra("serviceMode", 0);
        }
        if(getIntent().hasExtra("keyword")) {
            keyword = getIntent().getStringExtra("keyword");
        }
        if(getIntent().hasExtra("address")) {
            address = getIntent().getStringExtra("address");
        }

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // 타이틀 정보를 구성한다.
        ((TextView)findViewById(R.id.textTitle)).setText("도서관 검색");

        // 버튼 이벤트를 등록한다.
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnNearSearch).setOnClickListener(onClick);

        libListView = (ListView)findViewById(R.id.libListView);
        layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        textNoData = (TextView)findViewById(R.id.textNoData);
        // The footer is inflated once without a parent and kept in a field, so LibDataAsyncTask
        // can add it and initData or an empty result can remove that same instance.
        footer = layoutInflater.inflate(R.layout.listfooter, null);

        editSearch = (EditText)findViewById(R.id.editSearch);
        // The keyword from the intent is shown in the box, so a keyword-mode start displays the
        // text it searched for and the user can edit and search again.
        editSearch.setText(keyword);

        libListView.setOnItemClickListener(onItemClick);

        //Ime key 이벤트 등록
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // IME actions usually arrive with a null event, so the key check guards against null.
            // The search action and Enter are consumed even while a load runs, which means a busy
            // screen swallows the key instead of passing it on; any other action returns false and
            // gets default handling.
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if(canDataLoad) {
                        goSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        // Only nearby mode needs the full coordinate list first. Keyword and address modes query
        // the server directly, so calcModule stays null until a nearby search is started from the
        // button.
        if(serviceMode == 0) {
            new LibLatLngAsynctask().execute();
        }
        else if(serviceMode == 1) {
            new LibDataAsyncTask().execute(keyword);
        }
        else {
            new LibDataAsyncTask().execute(address);
        }
    }

    /**
     * 도서관 검색
     */
    private void goSearch() {
        // The mode switches to keyword before initData, so the adapter rebuilt by the next result
        // is a keyword list without distance headers or footer. initData runs even for blank
        // input: typing only spaces trims to an empty string, clears the current list and shows
        // the "enter a search word" alert.
        serviceMode = 1;
        initData();
        String searchKeyword = editSearch.getText().toString().trim();
        if(searchKeyword.length() == 0) {
            LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "검색어를 입력하세요", "확인");
            canDataLoad = true;
        }
        else {
            // The soft keyboard is hidden before the request so the result list is not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            new LibDataAsyncTask().execute(searchKeyword);
        }
    }

    /**
     * 등록 확인창
     * @param showActivity 전환액티비티
     * @param libInfoVO 도서관정보
     */
    private void showDialogWindow(final Activity showActivity, final LibInfoVO libInfoVO) {
        // The confirm button dismisses the dialog and runs AddLibAsyncTask with the same row;
        // cancel just dismisses. A BadTokenException, thrown when the activity window is already
        // gone, is logged instead of ending the app.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(showActivity);

            alertDialog.setTitle("알림");
            alertDialog.setMessage(libInfoVO.getLibName() + " 을 추가 하시겠습니까?" );

            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new AddLibAsyncTask().execute(libInfoVO);
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();
        }
        catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * 변수초기화
     */
    private void initData() {
        // Puts every per-search field back to its starting state: distance back to 5 km, location
        // flag, helper and position cleared, and the first-load progress flag re-armed. The list
        // is cleared and the old adapter notified before being dropped, so the ListView stops
        // showing stale rows; because libListAdapter becomes null, LibDataAsyncTask builds a fresh
        // adapter on the next successful result. The footer count check skips removal when no
        // footer was added, as in keyword and address modes.
        searchDistance = 5;
        hasLocation = false;
        locHelper = null;
        currentLocation = null;
        isProgressInit = true;
        libList.clear();
        if(libListView.getFooterViewsCount() != 0) {
            libListView.removeFooterView(footer);
        }
        if(libListAdapter != null) {
            libListAdapter.notifyDataSetChanged();
        }
        libListAdapter = null;
    }

    /**
     * 주변의 도서관 정보 가져오기
     * @param latitude 위도
     * @param longitude 경도
     * @param distance 거리
     * @return LibropiaDataVO
     */
    private LibropiaDataVO getNearLibList(final String latitude, final String longitude, final String distance) {
        // No request is made: the list is computed locally by calcModule from the downloaded
        // coordinates and wrapped in a success-shaped LibropiaDataVO (network success, code Y,
        // empty message), so LibDataAsyncTask.onPostExecute treats it like a server reply. The
        // empty message makes an empty result fall back to msg_no_data. calcModule must already
        // have been built by LibLatLngAsynctask; the distance arrives as text, for example "10" on
        // the second page.
        LibropiaDataVO libData = new LibropiaDataVO();
        libData.setNetworkSuccess(true);
        libData.setResultCode("Y");
        libData.setContent(calcModule.getCalculatedLibList(latitude, longitude, distance));
        libData.setResultMsg("");
        return libData;
    }

    /**
     * 도서관 검색
     * @param searchKeyword 검색어
     * @return 도서관 정보
     */
    private LibropiaDataVO getSearchLibList(final String searchKeyword) {
        // Builds the query on the configured base URL: service name, user id with encryptFromId=Y,
        // device type and the encoded keyword last. If LibropiaUtil.getEncodedStr returns null, no
        // request is sent and null is returned, which onPostExecute reports as a communication
        // failure.
        LibropiaDataVO libData = null;

        String encodedStr = LibropiaUtil.getEncodedStr(searchKeyword);

        if(encodedStr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_01_02_01_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            sb.append("&searchKeyword=" + encodedStr);

            libData = LibData.getLibList(sb.toString());
        }
        return libData;
    }

    /**
     * Same request shape as the keyword search, but with a different service name and the encoded
     * text sent as address. LibDataAsyncTask uses it for serviceMode 2 and for any value other
     * than 0 or 1.
     */
    private LibropiaDataVO getMapLibList(final String searchKeyword) {
        LibropiaDataVO libData = null;

        String encodedStr = LibropiaUtil.getEncodedStr(searchKeyword);

        if(encodedStr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_01_02_03_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            sb.append("&address=" + encodedStr);

            libData = LibData.getLibList(sb.toString());
        }
        return libData;
    }

    /**
     * 도서관 추가 요청
     * @param serviceUrl 서비스 주소
     * @return 추가 결과 데이터
     */
    private LibropiaDataVO addLib(String serviceUrl) {
        // The URL comes ready-made from the row's addUrl; onItemClick only offers adding when that
        // value is non-blank.
        return LibData.getAddLibResult(serviceUrl);
    }

    /**
     * 리스트뷰 어댑터
     */
    private class ListArrayAdapter extends ArrayAdapter<LibInfoVO> {
        /**
         * items is the very list passed in by LibDataAsyncTask, which is libList, so rows reflect
         * later appends once notifyDataSetChanged is called.
         */
        private ArrayList<LibInfoVO> items;
        /**
         * The row layout id, also given to ArrayAdapter as textViewResourceId; getView inflates
         * rows from it itself.
         */
        private int rsrc;

        public ListArrayAdapter(Context ctx, int textViewResourceId, ArrayList<LibInfoVO> objects) {
            super(ctx, textViewResourceId, objects);
            this.items = objects;
            this.rsrc = textViewResourceId;
        }

        /**
         * Rows are recycled through the holder stored in the view tag. The name is set, with null
         * shown as empty text, and each of the four feature icons is visible only when its flag
         * equals "Y" ignoring case; null or any other value hides it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            MenuListViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(this.rsrc, parent, false);
                viewHolder = new MenuListViewHolder();
                viewHolder.libListSubHeaderArea = (LinearLayout)v.findViewById(R.id.libListSubHeaderArea);
                viewHolder.libListSubHeaderText = (TextView)v.findViewById(R.id.libListSubHeaderText);
                viewHolder.libDistance = (TextView)v.findViewById(R.id.libDistance);
                viewHolder.iconAgree = (ImageView)v.findViewById(R.id.iconAgree);
                viewHolder.iconSearchBook = (ImageView)v.findViewById(R.id.iconSearchBook);
                viewHolder.iconEBook = (ImageView)v.findViewById(R.id.iconEBook);
                viewHolder.iconSeatInfo = (ImageView)v.findViewById(R.id.iconSeatInfo);
                viewHolder.libName = (TextView)v.findViewById(R.id.libName);
                v.setTag(viewHolder);
            }
            else {
                viewHolder = (MenuListViewHolder)v.getTag();
            }

            // A position past the end of items leaves the recycled row showing whatever it held
            // before.
            if (items.size() > position) {
                LibInfoVO cellData = items.get(position);

                if (cellData != null) {
                    if(cellData.getLibName() != null) {
                        viewHolder.libName.setText(cellData.getLibName());
                    }
                    else {
                        viewHolder.libName.setText("");
                    }

                    if(cellData.getYnAgree() != null && cellData.getYnAgree().equalsIgnoreCase("Y")) {
                        viewHolder.iconAgree.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.iconAgree.setVisibility(View.GONE);
                    }

                    if(cellData.getYnBookSearch() != null && cellData.getYnBookSearch().equalsIgnoreCase("Y")) {
                        viewHolder.iconSearchBook.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.iconSearchBook.setVisibility(View.GONE);
                    }

                    if(cellData.getYnEbook() != null && cellData.getYnEbook().equalsIgnoreCase("Y")) {
                        viewHolder.iconEBook.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.iconEBook.setVisibility(View.GONE);
                    }

                    if(cellData.getYnSeat() != null && cellData.getYnSeat().equalsIgnoreCase("Y")) {
                        viewHolder.iconSeatInfo.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.iconSeatInfo.setVisibility(View.GONE);
                    }

                    // Distance headers and per-row distances appear only in nearby mode. The
                    // header is shown on rows flagged as first data and labelled with the range
                    // stamped by LibDataAsyncTask, so a range of 10 reads "10 km"; other modes
                    // hide both views, since recycled rows may still have them visible.
                    if(serviceMode == 0) {
                        if(cellData.isFirstData()) {
                            viewHolder.libListSubHeaderArea.setVisibility(View.VISIBLE);
                            viewHolder.libListSubHeaderText.setText(cellData.getDistanceRange() + " km");
                        }
                        else {
                            viewHolder.libListSubHeaderArea.setVisibility(View.GONE);
                        }
                        viewHolder.libDistance.setVisibility(View.VISIBLE);
                        if(cellData.getDistanceDetail() != null) {
                            viewHolder.libDistance.setText(cellData.getDistanceDetail() + " km");
                        }
                        else {
                            viewHolder.libDistance.setText("");
                        }
                    }
                    else {
                        viewHolder.libListSubHeaderArea.setVisibility(View.GONE);
                        viewHolder.libDistance.setVisibility(View.GONE);
                    }
                }
            }

            // 마지막 항목이 보이면 검색 거리를 넓혀 추가로 불러온다.
            if(position == libList.size() -1 && canDataLoad && serviceMode == 0 && currentLocation != null) {
                // Rendering the last row is the paging trigger. canDataLoad false means a load is
                // already running, and LibDataAsyncTask.onPreExecute clears it as soon as execute
                // is called, so repeated getView calls for the same row start only one request.
                // Example: after the first 5 km page the next request uses 10 km, then 15 km;
                // nearby results are appended because onPostExecute does not clear the list in
                // mode 0.
                searchDistance += 5;
                new LibDataAsyncTask().execute(String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()));
            }

            return v;
        }

        /**
         * 리스트뷰 홀더
         */
        public class MenuListViewHolder {
            /** 거리별 헤더 영역 */
            public LinearLayout libListSubHeaderArea;
            /** 거리별 헤더 텍스트 */
            public TextView libListSubHeaderText;
            /** 거리표시 */
            public TextView libDistance;
            /** 동의 아이콘 */
            public ImageView iconAgree;
            /** 자료검색 아이콘 */
            public ImageView iconSearchBook;
            /** 전자책 사용 아이콘 */
            public ImageView iconEBook;
            /** 열람실 좌석 아이콘 */
            public ImageView iconSeatInfo;
            /** 도서관 이름 */
            public TextView libName;
        }
    }

    /**
     * 리스너 정의
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        // posNum is checked against libList, so a tap on the footer row, whose position equals
        // libList.size(), does nothing.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int posNum, long position) {
            if(libList.size() > posNum) {
                LibInfoVO libInfoVO = libList.get(posNum);
                if(libInfoVO != null && libInfoVO.getLibCode() != null && libInfoVO.getLibCode().trim().length() != 0) {
                    // Rows with a blank library code are ignored. A non-zero count in the local
                    // database shows an "already added" message; otherwise the confirmation
                    // appears only when the row has a non-blank add URL, and rows without one do
                    // nothing.
                    LibManageListDBHelper libDb = new LibManageListDBHelper(getApplicationContext());
                    int cnt = libDb.getLibCount(libInfoVO.getLibCode());
                    if(cnt != 0) {
                        LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "이미 추가된 도서관 입니다.", "확인");
                    }
                    else {
                        if(libInfoVO.getAddUrl() != null && libInfoVO.getAddUrl().trim().length() != 0) {
                            showDialogWindow(LibSearchListActivity.this, libInfoVO);
                        }
                    }
                }
            }
        }
    };
    /**
     * Close always finishes the screen; search and nearby search run only when no load is in
     * progress, so extra presses during a load are ignored.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnClose :
                    finish();
                    break;
                case R.id.btnSearch :
                    if(canDataLoad) {
                        goSearch();
                    }
                    break;
                case R.id.btnNearSearch :
                    if(canDataLoad) {
                        // serviceMode must be 0 before initData and LibLatLngAsynctask so the
                        // chain ends in LocationControl, and the helper is created after initData
                        // because initData nulls it. Location updates start right away, alongside
                        // the coordinate download, so LocationControl finds locHelper already set
                        // and only has to wait.
                        serviceMode = 0;
                        initData();
                        locHelper = new LocationHelper(LibSearchListActivity.this);
                        locHelper.getLocation(locationResult);
                        new LibLatLngAsynctask().execute();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        // Location updates are stopped when the screen is no longer visible; the null check covers
        // keyword and address sessions where no helper was created.
        super.onStop();
        if(locHelper != null) {
            locHelper.stopLocationUpdates();
        }
    }

    /**
     * 위치정보 수신하기
     */
    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // A copy of the received position is stored, and hasLocation is raised, which ends the
            // polling loop in LocationControl.
            currentLocation = new Location(location);
            hasLocation = true;
        }
    };

    /**
     * 위치정보 Async
     */
    private class LocationControl extends AsyncTask<Context, Void, Void> {

        @Override
        protected void onPreExecute() {
            // New loads are blocked and the progress layout shown for the whole wait.
            canDataLoad = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Context... params) {
            // When the chain started from onCreate no helper exists yet, so it is created here;
            // the nearby button creates it beforehand.
            if(locHelper == null) {
                locHelper = new LocationHelper(LibSearchListActivity.this);
                locHelper.getLocation(locationResult);
            }

            // 위치를 찾을 때까지 최대 5초 대기
            Long t = Calendar.getInstance().getTimeInMillis();
            // Polls every 500 ms until the callback sets hasLocation or 5000 ms have passed, so
            // there are at most about ten sleeps; an interrupt is logged and polling goes on.
            // Updates are stopped whether or not a position arrived.
            while (!hasLocation && Calendar.getInstance().getTimeInMillis() - t < 5 * 1000) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            locHelper.stopLocationUpdates();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // currentLocation, not hasLocation, decides the outcome. With a position, latitude and
            // longitude go to LibDataAsyncTask as two string parameters, read in nearby mode as
            // the first and second argument; without one, loading is re-enabled and the "cannot
            // find location" message replaces the progress layout.
            if (currentLocation != null) {
                new LibDataAsyncTask().execute(String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()));
            }
            else {
                canDataLoad = true;
                layoutProgress.setVisibility(View.GONE);
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.can_not_find_location_msg));
            }
        }
    }

    /**
     * 도서관 데이터 Async
     */
    private class LibDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress layout is shown only on the first load after initData; later paging
            // loads of the same search leave it hidden.
            canDataLoad = false;
            if(isProgressInit) {
                isProgressInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            LibropiaDataVO libData = null;

            // serviceMode is read here on the worker thread. The arguments hold latitude and
            // longitude in mode 0 and a single keyword or address otherwise; in mode 0 the
            // distance is the current searchDistance, for example "15" on the third page.
            if(serviceMode == 0) {
                libData = getNearLibList(params[0], params[1], String.valueOf(searchDistance));
            }
            else if(serviceMode == 1) {
                libData = getSearchLibList(params[0]);
            }
            else {
                libData = getMapLibList(params[0]);
            }
            return libData;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libData) {
            // Keyword and address results replace the list, while nearby results are appended as
            // distance pages. Each new item is stamped with the searchDistance of this load, which
            // becomes its header range.
            if(serviceMode != 0) {
                libList.clear();
            }

            if(libData != null && libData.getContent() != null) {
                ArrayList<LibInfoVO> returnList = (ArrayList<LibInfoVO>)libData.getContent();
                for(int i=0; i<returnList.size(); i++) {

                    returnList.get(i).setDistanceRange(searchDistance);
                    libList.add(returnList.get(i));
                }
            }

            // Loading is re-enabled before the result is checked, so every outcome, failures
            // included, leaves the buttons and paging working.
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if(libData != null && libData.isNetworkSuccess()) {
                if(libData.getResultCode() != null && libData.getResultCode().equals("Y")) {
                    // The adapter is created once per search, since initData nulls it. In nearby
                    // mode the footer is added before setAdapter, the order ListView required when
                    // footers were first introduced.
                    if(libListAdapter == null) {
                        libListAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_search_list_cell, libList);

                        if(serviceMode == 0) {
                            libListView.addFooterView(footer);
                        }

                        // Assign adapter to ListView
                        libListView.setAdapter(libListAdapter);
                    }

                    // An empty list removes the footer and shows the server message, or
                    // msg_no_data when that message is empty; a message equal to "OK" in any case
                    // is replaced with the no-results text. In nearby mode libList keeps earlier
                    // pages, so this branch fires only when no page has returned anything.
                    if(libList.size() == 0) {
                        if(libListView.getFooterViewsCount() != 0) {
                            libListView.removeFooterView(footer);
                        }

                        String errorMsg = "";

                        if(libData.getResultMsg() != null && libData.getResultMsg().length() != 0) {
                            errorMsg = libData.getResultMsg();
                        }
                        else {
                            errorMsg = getResources().getString(R.string.msg_no_data);
                        }

                        if(errorMsg != null && errorMsg.equalsIgnoreCase("OK")) {
                            errorMsg = "검색 결과가 없습니다.";
                        }

                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(errorMsg);
                    }
                    else {
                        libListView.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }

                    libListAdapter.notifyDataSetChanged();
                }
                else {
                    // A code other than Y shows the server message, or a generic error when it is
                    // empty, with the same "OK" substitution; the existing list and adapter stay
                    // as they are.
                    String errorMsg = "";

                    if(libData.getResultMsg() != null && libData.getResultMsg().length() != 0) {
                        errorMsg = libData.getResultMsg();
                    }
                    else {
                        errorMsg = "오류입니다.";
                    }

                    if(errorMsg != null && errorMsg.equalsIgnoreCase("OK")) {
                        errorMsg = "검색 결과가 없습니다.";
                    }

                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(errorMsg);
                }
            }
            else {
                // Null data, such as when keyword encoding failed, or a reported network failure
                // shows the communication error.
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 도서관 추가 Async
     */
    private class AddLibAsyncTask extends AsyncTask<LibInfoVO, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Loading is blocked while the add runs. The shared progressDialog field is
            // overwritten, and cancelling the dialog cancels the task, so completion goes to
            // onCancelled instead of onPostExecute. If the window is gone, show errors are logged.
            canDataLoad = false;
            progressDialog = new ProgressDialog(LibSearchListActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AddLibAsyncTask.this.cancel(true);
                }
            });
            try {
                progressDialog.show();
            }
            catch(WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }
            catch(IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(LibInfoVO... libInfoList) {
            // Only the first argument is used. The reply content is treated as the library's icon
            // list; a missing or empty list becomes null content, which onPostExecute reports as
            // "not added".
            LibInfoVO libInfo = libInfoList[0];

            LibropiaDataVO libropiaData = addLib(libInfo.getAddUrl());

            if(libropiaData != null && libropiaData.getContent() != null) {
                ArrayList<LibIconsVO> libIconList = (ArrayList<LibIconsVO>)libropiaData.getContent();
                if(libIconList == null || libIconList.size() == 0) {
                    libropiaData.setContent(null);
                }
                else {
                    // Otherwise one UserSyncDataVO is built from the tapped search row plus the
                    // reply: option and option1 become latitude and longitude, library and e-book
                    // credentials start empty, and the base-library and certification flags start
                    // as N. The one-item list replaces the content and is later written to the
                    // local database.
                    ArrayList<UserSyncDataVO> userSyncData = new ArrayList<>();
                    UserSyncDataVO user = new UserSyncDataVO();

                    if(libropiaData.getOption() != null) {
                        String option = (String)libropiaData.getOption();
                        user.setLibLatitude(option);
                    }

                    if(libropiaData.getOption1() != null) {
                        String option1 = (String)libropiaData.getOption1();
                        user.setLibLongitude(option1);
                    }

                    user.setBaseLibraryYn("N");
                    user.setCertifyYn("N");
                    user.setCertifyKindId(libInfo.getCertifyId());
                    user.setEbookUserId("");
                    user.setEbookUserPw("");
                    user.setIsEbookServiceYn(libInfo.getYnEbook());
                    user.setIsJoinYn(libInfo.getYnAgree());
                    user.setIsSearchYn(libInfo.getYnBookSearch());
                    user.setIsSeatServiceYn(libInfo.getYnSeat());
                    user.setIsUnitedYn(libInfo.getYnUnited());
                    user.setLibCode(libInfo.getLibCode());
                    user.setLibIconList(libIconList);
                    user.setLibId("");
                    user.setLibName(libInfo.getLibName());
                    user.setLibPw("");
                    user.setIsEbookCertifyYn(libInfo.getIsEbookCertifyYn());
                    user.setIsTempCardUseYn(libInfo.getIsTempCardUseYn());
                    user.setIsWifiCertifyYn(libInfo.getIsWifiCertifyYn());
                    user.setIsSmsAuthUseYn(libInfo.getIsSmsAuthUseYn());
                    userSyncData.add(user);
                    libropiaData.setContent(userSyncData);
                }
            }
            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libData) {
            // The dialog is dismissed only while it is still showing, and dismiss errors after the
            // window is gone are logged.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                }
                catch(WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                }
                catch(IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            canDataLoad = true;

            // A Y code with a non-empty sync list writes it to the local database and confirms. A
            // Y code with no list, any other code, or a network failure shows an error dialog with
            // the server message, a generic error or the communication error.
            if(libData != null && libData.isNetworkSuccess()) {
                if(libData.getResultCode() != null && libData.getResultCode().equals("Y")) {
                    //Content 부분을 가져와서 저장
                    if(libData.getContent() != null) {
                        ArrayList<UserSyncDataVO> userSyncList = (ArrayList<UserSyncDataVO>)libData.getContent();
                        if(userSyncList == null || userSyncList.size() == 0) {
                            LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "오류", "도서관이 추가 되지 않았습니다.", "확인");
                        }
                        else {
                            // Db 동기화
                            LibManageListDBHelper manageListDBHelper = new LibManageListDBHelper(getApplicationContext());
                            manageListDBHelper.setSyncData(LibSearchListActivity.this, userSyncList);
                            LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "알림", "추가 되었습니다.", "확인");
                        }
                    }
                    else {
                        LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "오류", "도서관이 추가 되지 않았습니다.", "확인");
                    }
                }
                else {
                    String errorMsg = "";

                    if(libData.getResultMsg() != null && libData.getResultMsg().length() != 0) {
                        errorMsg = libData.getResultMsg();
                    }
                    else {
                        errorMsg = "오류입니다.";
                    }
                    LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "오류", errorMsg, "확인");
                }
            }
            else {
                LibropiaUtil.showMsgWindow(LibSearchListActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onCancelled() {
            // Loading is re-enabled here because onPostExecute does not run after a cancel.
            super.onCancelled();
            canDataLoad = true;
        }
    }

    /**
     * 전체 도서관 위치정보 Async
     */
    private class LibLatLngAsynctask extends AsyncTask<Void, Void, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LibSearchListActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("도서관 데이터를 받고 있습니다.");
            // The dialog cannot be cancelled, because the distance module and the rest of the
            // nearby chain depend on this download.
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            }
            catch(WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }
            catch(IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(Void... params) {
            // The request sends only the service name and device type, with no user id.
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_01_01_09_SERVICE");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));
            return LibData.getLibLatLngList(sb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libData) {
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                }
                catch(WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                }
                catch(IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            // On success, the coordinate list is kept and handed to a new LibDistanceCalc, then
            // the chain continues by mode: 0 waits for a location, 1 searches the keyword field
            // and other modes search the address field, both taken from the intent rather than the
            // edit box.
            if(libData != null && libData.getResultCode() != null && libData.getResultCode().equalsIgnoreCase("Y")) {
                libLatLngList = (ArrayList<LibLatLngVO>)libData.getContent();
                calcModule = new LibDistanceCalc(getApplicationContext(), libLatLngList);

                if(serviceMode == 0) {
                    new LocationControl().execute();
                }
                else if(serviceMode == 1) {
                    new LibDataAsyncTask().execute(keyword);
                }
                else {
                    new LibDataAsyncTask().execute(address);
                }
            }
            else {
                // On failure, a non-blank server message replaces the default text, and the dialog
                // is shown through showMsgWindowFinish.
                String errorMsg = "오류입니다. 도서관 추가 및 인증 후 개인컨텐츠 탭에 들어가시면 대출한 도서를 확인 할 수 있습니다.";

                if(libData != null && libData.getResultMsg() != null && libData.getResultMsg().trim().length() != 0) {
                    errorMsg = libData.getResultMsg();
                }
                LibropiaUtil.showMsgWindowFinish(LibSearchListActivity.this, "알림", errorMsg, "확인");
            }
        }
    }
}
