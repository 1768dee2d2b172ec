/*
 * Shows a paged list of the most-borrowed books at the library whose code was last saved in shared
 * data, over a period of 7, 14, 21 or 28 days. onCreate wires the views and starts the first
 * DataAsyncTask. Each task builds a query from periodDate, page and ITEMS_PER_PAGE, fetches in the
 * background, and appends the results to listData, which the adapter displays. getView requests
 * the next page when the last row is drawn, and the week buttons call initList before starting a
 * new first-page fetch. canDataLoad, isInit and page are shared by these paths, and canDataLoad
 * blocks a second fetch while one is running.
 */
package eco.app.libropia.v2.lib.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

/**
 * 구에대출베스트
 *
 */
public class LibListLoanBestActivity extends AppCompatActivity {

    /**
     * Made visible only by the first fetch after onCreate or initList, and hidden again in
     * onPostExecute.
     */
    private LinearLayout layoutProgress = null;// 진행바
    /**
     * The adapter is built on this same list object, so initList clears it in place and each page
     * is appended to it rather than replaced.
     */
    private ArrayList<BookVO> listData = new ArrayList<BookVO>();// listview
    private ArrayAdapter<BookVO> listAdapter = null;// listview adapter
    private ListView listBook = null;// 리스트뷰
    private TextView textNoData = null;// 결과없음
    private TextView textCount = null;// 결과 개수
    /**
     * Added to the list when the adapter is created and removed once every item counted by
     * totalCount has loaded, or on reset.
     */
    private View footer = null;// 하단 진행바
    private Button btnOneWeek = null;// 1주일 버튼
    private Button btnTwoWeek = null;// 2주일 버튼
    private Button btnThreeWeek = null;// 3주일 버튼
    private Button btnFourWeek = null;// 4주일 버튼
    /**
     * Sent as the periodDate query value in days; the week buttons set it to 7, 14, 21 or 28.
     */
    private int periodDate = 7;// 조회주기
    /**
     * Taken from the server response and compared with listData.size() to decide whether more
     * pages exist and whether the footer stays.
     */
    private int totalCount = 0;// 전체 개수

    private final int ITEMS_PER_PAGE = 10;//페이지당 아이템 수
    /**
     * Sent as currentCount; getView raises it before fetching the next page, and a failed fetch
     * lowers it again so the same page is requested next time.
     */
    private int page = 1;// 결과 페이지 번호 (첫 페이지 1)
    private boolean isInit = true;// 최초 통신 인지 확인하는 flag
    /**
     * Set false in onPreExecute and back to true in onPostExecute; getView and the week buttons
     * check it before starting a task.
     */
    private boolean canDataLoad = true;// 목록 데이터 call 가능여부 혹시 모를 중복통신방지

    private String libName = "";// 도서관이름
    private String libCode = null;// 도서관코드

    /**
     * Set by onActivityResult and read by finishThisActivity to decide the result returned to the
     * caller.
     */
    private boolean isLoggedInThisWindow = false;//이 창에서 로그인 여부

    /**
     * oncreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_list_loan_best_new);
        // 마지막으로 사용한 도서관코드
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
        // 인텐트로 전달된 데이터
        if(getIntent().hasExtra("libName")) libName = getIntent().getStringExtra("libName");

        // Used here only to inflate the footer, which is added to the list later in onPostExecute.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        footer = layoutInflater.inflate(R.layout.listfooter, null);

        findViewById(R.id.btnClose).setOnClickListener(onClick);

        btnOneWeek = (Button) findViewById(R.id.btnOneWeek);
        btnTwoWeek = (Button) findViewById(R.id.btnTwoWeek);
        btnThreeWeek = (Button) findViewById(R.id.btnThreeWeek);
        btnFourWeek = (Button) findViewById(R.id.btnFourWeek);
        // Matches the default periodDate of 7, so the first fetch and the highlighted button
        // agree.
        btnOneWeek.setSelected(true);       // 초기 선택값을 1주일로...
        btnOneWeek.setOnClickListener(onClick);
        btnTwoWeek.setOnClickListener(onClick);
        btnThreeWeek.setOnClickListener(onClick);
        btnFourWeek.setOnClickListener(onClick);

        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        // 타이틀도 정해주고
        ((TextView) findViewById(R.id.textTitle)).setText(libName);
        // 최초 데이터 call
        new DataAsyncTask().execute();
    }

    /**
     * 초기화
     */
    private void initList()
    {
        // Puts paging back to its start state so the next DataAsyncTask fetches page 1 and shows
        // the progress bar again.
        page = 1;//페이지 넘버 1로
        isInit = true;//최초 통신을 위함
        listData.clear();//리스트 초기화
        if (null != listBook) listBook.removeFooterView(footer);//푸터 삭제
        // The adapter is notified before it is dropped so the list redraws empty. A null adapter
        // makes onPostExecute create a fresh one and add the footer again, which pairs with the
        // footer removal above.
        if (null != listAdapter)//어댑터 초기화
        {
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }
    }

    /**
     * 다른 액티비티에서 넘어와 응답이 왔을시
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code LIB_BOOK_DETAIL_ACTIVITY matches the detail screen started from onItemClick. A successful return
        // there means the user logged in, and finishThisActivity reports that back as RESULT_OK.
        if(GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY == requestCode&&Activity.RESULT_OK == resultCode) isLoggedInThisWindow = true;    // 로그인 여부 설정

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 하드웨어 버튼 처리
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the screen, so the caller still receives the
        // login result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThisActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 화면 닫기 처리
     */
    private void finishThisActivity()
    {
        // 로그인 여부
        if(isLoggedInThisWindow) setResult(Activity.RESULT_OK);

        // setResult runs before finish, so the caller receives RESULT_OK only when a detail screen
        // reported a login.
        finish();
    }

    /**
     * 리스트 어댑터
     */
    private class ListArrayAdapter extends ArrayAdapter<BookVO> {

        /**
         * The same list object as listData, so rows reflect every page appended by DataAsyncTask.
         */
        private ArrayList<BookVO> items;
        private int rsrc;

        public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<BookVO> data) {
            super(ctx, rsrcId, data);
            items = data;
            rsrc = rsrcId;
        }

        /**
         * Recycles convertView when one is passed in; a new row is inflated only when none is
         * available, and its holder is stored in the view tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            MenuListViewHolder holder;
            if (v == null) {

                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = li.inflate(rsrc, parent, false);

                holder = new MenuListViewHolder();
                holder.imageBook = (ImageView)v.findViewById(R.id.imageBook);
                holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView)v.findViewById(R.id.textAuthor);
                holder.textPublisher = (TextView)v.findViewById(R.id.textPublisher);
                holder.textType = (TextView)v.findViewById(R.id.textType);
                holder.textCount = (TextView)v.findViewById(R.id.textCount);
                v.setTag(holder);

            } else {

                holder = (MenuListViewHolder) v.getTag();
            }

            // Guards against a position beyond the data; in that case the row is returned as it
            // was.
            if(items.size() > position)
            {
                BookVO data = items.get(position);

                if(null != data)
                {
                    // A null or empty image URL shows the no-image drawable instead of starting a
                    // download.
                    if(null != data.getImageUrl() && 0 != data.getImageUrl().length())
                    {
                        ImageDownloader.download(data.getImageUrl(), holder.imageBook);
                    }
                    else
                    {
                        // 이미지가 없을때
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // Each field is set to an empty string when null, because a recycled row would
                    // otherwise keep the previous book's text.
                    if(null != data.getTitle())
                    {
                        holder.textTitle.setText(data.getTitle());
                    }
                    else
                    {
                        holder.textTitle.setText("");
                    }
                    if(null != data.getAuthor())
                    {
                        holder.textAuthor.setText(data.getAuthor());
                    }
                    else
                    {
                        holder.textAuthor.setText("");
                    }
                    if(null != data.getPublisher())
                    {
                        holder.textPublisher.setText(data.getPublisher());
                    }
                    else
                    {
                        holder.textPublisher.setText("");
                    }
                    if(null != data.getLoanCount())
                    {
                        // For example, a loan count of 12 is shown as "대출횟수 : 12 회".
                        holder.textCount.setText("대출횟수 : " + data.getLoanCount()+" 회");
                    }
                    else
                    {
                        holder.textCount.setText("");
                    }
                    if(null != data.getWorkingStatus())
                    {
                        holder.textType.setText(data.getWorkingStatus());
                    }
                    else
                    {
                        holder.textType.setText("");
                    }
                }
            }

            // redraw호출 되었을 때 마지막인지 체크
            int listSize = listData.size();
            // Loads the next page when the last loaded row is drawn. With 25 books in total,
            // drawing row 9 of 10 starts page 2, and drawing row 19 of 20 starts page 3. At 25
            // rows totalCount is no longer larger, so loading stops. A first page with fewer than
            // 10 rows never triggers another fetch, and canDataLoad stops repeated redraws from
            // starting duplicate tasks.
            if(ITEMS_PER_PAGE <= listSize && totalCount > listSize && position == listSize-1 && canDataLoad)
            {
                // Raised before the task starts, because doInBackground reads page to build
                // currentCount.
                page++;
                new DataAsyncTask().execute();
            }

            return v;
        }

        /**
         * Cached in each row's tag so findViewById runs only once per inflated row.
         */
        public class MenuListViewHolder {
            public ImageView imageBook = null;
            public TextView textTitle = null;
            public TextView textAuthor = null;
            public TextView textType = null;
            public TextView textPublisher = null;
            public TextView textCount = null;
        }
    }

    /**
     * 클릭이벤트
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose://닫기
                    finishThisActivity();
                    break;
                case R.id.btnOneWeek://1주일 선택
                    // The tap is ignored while a fetch is running or when this week is already
                    // selected, so tapping the current week does not reload. The selected button
                    // gets black text and the others white.
                    if (canDataLoad && !btnOneWeek.isSelected()) {
                        btnOneWeek.setSelected(true);
                        btnTwoWeek.setSelected(false);
                        btnThreeWeek.setSelected(false);
                        btnFourWeek.setSelected(false);

                        btnOneWeek.setTextColor(Color.parseColor("#000000"));
                        btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                        // initList must run before periodDate changes and the new task starts, so
                        // page 1 of the new period replaces the old rows instead of being appended
                        // to them.
                        initList();
                        periodDate = 7;
                        new DataAsyncTask().execute();
                    }
                    break;
                case R.id.btnTwoWeek://2주일 선택
                    if (canDataLoad && !btnTwoWeek.isSelected()) {
                        btnOneWeek.setSelected(false);
                        btnTwoWeek.setSelected(true);
                        btnThreeWeek.setSelected(false);
                        btnFourWeek.setSelected(false);

                        btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnTwoWeek.setTextColor(Color.parseColor("#000000"));
                        btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                        initList();
                        // Same steps as the one-week case, using a 14-day period.
                        periodDate = 14;
                        new DataAsyncTask().execute();
                    }
                    break;
                case R.id.btnThreeWeek://3주일 선택
                    if (canDataLoad && !btnThreeWeek.isSelected()) {
                        btnOneWeek.setSelected(false);
                        btnTwoWeek.setSelected(false);
                        btnThreeWeek.setSelected(true);
                        btnFourWeek.setSelected(false);

                        btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnThreeWeek.setTextColor(Color.parseColor("#000000"));
                        btnFourWeek.setTextColor(Color.parseColor("#ffffff"));

                        initList();
                        // Same steps as the one-week case, using a 21-day period.
                        periodDate = 21;
                        new DataAsyncTask().execute();
                    }
                    break;
                case R.id.btnFourWeek://4주일 선택
                    if (canDataLoad && !btnFourWeek.isSelected()) {
                        btnOneWeek.setSelected(false);
                        btnTwoWeek.setSelected(false);
                        btnThreeWeek.setSelected(false);
                        btnFourWeek.setSelected(true);

                        btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
                        btnFourWeek.setTextColor(Color.parseColor("#000000"));

                        initList();
                        // Same steps as the one-week case, using a 28-day period.
                        periodDate = 28;
                        new DataAsyncTask().execute();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 리스트뷰 클릭이벤트
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // position작업

            if (listData.size() > position) {
                // Only rows backed by listData pass the size check, so a tap on the footer, whose
                // position equals listData.size(), does nothing.
                BookVO book = listData.get(position);

                // Books without a non-blank detail URL cannot be opened, so their taps are
                // ignored.
                if (null != book && null != book.getDetailUrl() && 0 != book.getDetailUrl().trim().length()) {
                    // 도서 상세로 이동
                    Intent intent = new Intent(LibListLoanBestActivity.this, LibBookDetailActivity.class);
                    intent.putExtra("bookTitle", book.getTitle());
                    intent.putExtra("detailUrl", book.getDetailUrl());
                    intent.putExtra("libName", libName);
                    intent.putExtra("libCode", libCode);

                    // This request code is the one onActivityResult checks when setting the login
                    // flag.
                    startActivityForResult(intent, GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY);
                }
            }
        }
    };

    /**
    *   데이터 호출
    */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks getView and the week buttons from starting another task until onPostExecute
            // re-enables loading.
            canDataLoad = false;// 데이터 로딩중에는 못하게

            // Later pages do not show the full-screen progress bar; the footer row stands in for
            // it while scrolling.
            if(isInit)//최초 통신시에만 진행바 보이게
            {
                isInit = false;// false로 바꿔놓고
                layoutProgress.setVisibility(View.VISIBLE);// 진행바 visible
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // Builds the query from the current fields. For example, two weeks and page 2 add
            // "&periodDate=14&currentCount=2&pageCount=10".
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_09_01_01_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + libCode);//도서관코드
            sb.append("&periodDate=" + periodDate);//조회 주기
            sb.append("&currentCount=" + page);//페이지 번호
            sb.append("&pageCount=" + ITEMS_PER_PAGE);//페이지당 아이템 개수
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // Runs on the background thread; a null result is handled in onPostExecute as a
            // communication failure.
            LibropiaDataVO libropiaData = LibData.getLoanBestListData(sb.toString());//통신

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData)//통신완료 후 처리
        {
            if (!isCancelled())
            {
                // Results are appended to listData, so each page is added after the rows already
                // shown.
                if (libropiaData != null && libropiaData.getContent() != null)//정상적으로 데이터 왔을시
                {
                    ArrayList<BookVO> returnList = (ArrayList<BookVO>) libropiaData.getContent();//리스트 받아오고
                    for (int i = 0; i < returnList.size(); i++) {
                        listData.add(returnList.get(i));// list에 추가
                    }
                    if (libropiaData.getTotalCount() != null) {
                        // The total both updates the count text and drives the footer and
                        // next-page checks.
                        totalCount = Integer.parseInt(libropiaData.getTotalCount());//전체 리스트 개수
                        textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
	                    textCount.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // With no content, the count line is hidden, and the list keeps whatever rows
                    // it already had.
                    textCount.setText("");
	                textCount.setVisibility(View.GONE);
                }

                layoutProgress.setVisibility(View.GONE);

                // True only on the first completion after onCreate or initList, so the footer is
                // added and the adapter is set just once per reset.
                if (null == listAdapter)//처음만 어댑터 만들어서 리스트뷰에 세팅
                {
                    listBook.addFooterView(footer);
                    listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_best_cell, listData);
                    listBook.setAdapter(listAdapter);
                }

                // For example, 25 loaded of 25 total removes the footer. An empty result with a
                // total of 0 also removes it.
                if (totalCount <= listData.size())//전부로딩 끝났을시 footer삭제
                {
                    listBook.removeFooterView(footer);
                }

                // Loading is re-enabled before the result code is checked, so scrolling can retry
                // the next page even after a failed fetch.
                canDataLoad = true;
                if (null != libropiaData && libropiaData.isNetworkSuccess()) {
                    // Only a result code of "Y" is treated as success; any other value shows the
                    // server message, or a generic error text if there is none.
                    if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))//결과 코드가 Y이면 정상
                    {
                        // An empty list hides the ListView and shows the server's message, falling
                        // back to msg_no_data when the message is empty.
                        if (listData.size() == 0)//결과없음 처리
                        {
                            String sMsg;
                            if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
                                sMsg = getResources().getString(R.string.msg_no_data);
                            } else {
                                sMsg = libropiaData.getResultMsg();
                            }
                            listBook.setVisibility(View.GONE);
                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(sMsg);
                        }
                        else
                        {
                            listBook.setVisibility(View.VISIBLE);
                            textNoData.setVisibility(View.GONE);
                        }
                        // Redraws the rows after the new page has been appended; it runs only on a
                        // successful result code.
                        listAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        String sMsg;
                        if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0)
                        {
                            sMsg = "오류입니다.";
                        }
                        else
                        {
                            sMsg = libropiaData.getResultMsg();
                        }
                        // Undoes the increment made in getView so the same page is requested on
                        // the next scroll; page 1 stays at 1.
                        if (page > 1) page--;
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(sMsg);
                    }
                }
                else
                {
                    // Reached when the response is null or the network call failed; the list is
                    // left as it was and the page number is rolled back.
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                    if (page > 1) page--;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
