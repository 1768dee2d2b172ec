/*
 * Shows an e-book search screen. It reads a library name, three search URLs, a service number, a
 * starting keyword and a flag from the launching Intent, then starts a BookListAsyncTask with the
 * URL that the service number selects. Each page of results is appended to ebookList and shown
 * through EbookListArrayAdapter. When the last row is bound and a next-page URL exists, getView
 * starts another task, and canDataLoad keeps that to one request at a time. The option menu only
 * sets tempServiceNum, which goSearch applies before it cancels the running task, resets the list
 * through initList and starts a new search.
 */
package eco.app.libropia.v2.ebook.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.search.model.EBookSearchVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * 전자도서를 검색해서 검색Activity
 *
 */
public class EBookSearchActivity extends AppCompatActivity {
    /**
     * Created in onPostExecute when the first result of a search arrives, and set back to null by
     * initList, so null means the current search has not shown a page yet.
     */
    private ArrayAdapter<EBookSearchVO> ebookListAdapter = null;
    /**
     * The same list object backs the adapter for its whole life. onPostExecute appends each page
     * to it and only initList clears it, so the adapter never needs a new list.
     */
    private ArrayList<EBookSearchVO> ebookList = new ArrayList<EBookSearchVO>();
    private LayoutInflater layoutInflater = null;

    // 소속도서관 명
    private String libName = null;
    // 통합검색 Url
    private String totalSearchUrl = null;
    // 인증도서관 Url
    private String myLibSearchUrl = null;
    // 소속도서관 Url
    private String libSearchUrl = null;
    // 검색옵션 Quick Action( 통합검색, 인증도서관, 소속도서관명 )
    private QuickAction quickAction = null;
    // 검색서비스 종류
    private int serviceNum = 0;
    /**
     * Option chosen in the quick action menu (0, 1 or 2). It is copied into serviceNum only when
     * goSearch runs, so picking an option alone changes neither how rows are drawn nor how taps
     * are handled.
     */
    private int tempServiceNum = 0;
    // 검색어
    private EditText searchEdit = null;

    // 프로그래스바
    private LinearLayout layoutProgress = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private View footer = null;
    // 검색옵션 버튼
    private Button btnLibs = null;
    // 검색어 에디트박스
    private EditText editSearch = null;

    /**
     * Next-page URL taken from the option of the last response. Null means there are no more
     * pages: the footer is removed and getView stops asking for more.
     */
    private String nextUrl = null;

    // 현재 진행 중인 도서목록 요청
    private BookListAsyncTask bookListTask = null;

    /**
     * Cleared by getView just before it starts a next-page task and set again in onPostExecute, so
     * repeated binding of the last row cannot start a second page request.
     */
    private boolean canDataLoad = true;
    /**
     * True at the start of each search, set in onCreate and again by initList. onPreExecute shows
     * the full progress layout only while it is true and then clears it, so later pages show only
     * the list footer.
     */
    private boolean isActivityInit = true;
    /**
     * Passed with the URL and keyword to LibropiaUtil.getReplacedStr whenever a request URL is
     * built.
     */
    private boolean isBookLearning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebook_search_list);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getIntent().hasExtra("libName")) {
            this.libName = getIntent().getStringExtra("libName");

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(this.libName);
        }
        if (getIntent().hasExtra("totalSearch")) {
            this.totalSearchUrl = getIntent().getStringExtra("totalSearch");
        }
        if (getIntent().hasExtra("myLibSearch")) {
            this.myLibSearchUrl = getIntent().getStringExtra("myLibSearch");
        }
        if (getIntent().hasExtra("libSearch")) {
            this.libSearchUrl = getIntent().getStringExtra("libSearch");
        }
        // If this extra is absent, serviceNum keeps its initial 0, which selects the total search
        // URL below.
        if (getIntent().hasExtra("serviceNum")) {
            // 서비스 종류(0:통합검색, 1:인증도서관검색, 그 외:소속도서관검색)
            this.serviceNum = getIntent().getIntExtra("serviceNum", 2);
        }
        // 검색어
        String keyword = null;
        // keyword may stay null here. It goes into the edit box and into the first request without
        // the empty check that goSearch applies.
        if (getIntent().hasExtra("keyword")) {
            keyword = getIntent().getStringExtra("keyword");
        }

        // 독서교실에서 전자책 리스트를 호출했는지 여부
        // true:독서교실, false:일반
        if (getIntent().hasExtra("bookLearning")) {
            this.isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
        }

        // set view
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        searchEdit = (EditText) findViewById(R.id.editSearch);
        // Inflated once and reused. initList and onPostExecute add and remove this same footer
        // view as pages load.
        footer = layoutInflater.inflate(R.layout.listfooter, null);
        btnLibs = (Button) findViewById(R.id.btnLibs);
        editSearch = (EditText) findViewById(R.id.editSearch);

        // set click listener & item click listener
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        btnLibs.setOnClickListener(onClick);
        listBook.setOnItemClickListener(onListItemClick);

        // set edittext keyword
        searchEdit.setText(keyword);

        // request book list
        String url;
        // Chooses the first request's URL from the Intent's service number. setSearchOption below
        // still sets tempServiceNum to 2, so the next goSearch uses the affiliated library URL
        // unless the user picks another option.
        if (this.serviceNum == 0) {
            url = this.totalSearchUrl;
        } else if (this.serviceNum == 1) {
            url = this.myLibSearchUrl;
        } else {
            url = this.libSearchUrl;
        }

        // 검색 옵션 설정
        setSearchOption();

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts both the IME search action and a hardware Enter key. event is null for
                // IME actions, so it is checked before its key code is read.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    goSearch();
                    handled = true;
                }
                return handled;
            }
        });

        bookListTask = new BookListAsyncTask();
        // The returned task is stored so that goSearch can cancel it if the user searches again
        // before it finishes.
        bookListTask.execute(url, keyword);
    }

    /**
     * Click Listener
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnSearch:
                    goSearch();
                    break;
                case R.id.btnLibs:
                    // quickAction is built in setSearchOption during onCreate, so it is normally
                    // set by the time the button can be tapped.
                    if (quickAction != null) {
                        quickAction.show(v);
                    }
                    break;
                // These are the library rows built by setSubLibs, each tagged with its
                // EbookInfoVO.
                case R.id.textLibName:
                    if (v.getTag() != null) {
                        EbookInfoVO ebookInfo = (EbookInfoVO) v.getTag();
                        if (ebookInfo != null) {
                            // 도서 Detail url, 도서관 Code 이 없으면 exit
                            if (ebookInfo.getBookInfoLink() == null
                                    || ebookInfo.getBookInfoLink().trim().length() == 0 || ebookInfo.getLibCode() == null
                                    || ebookInfo.getLibCode().trim().length() == 0) {
                                return;
                            }
                            // Decided by library code. When it returns false, the login window is
                            // shown for that library instead of the detail screen.
                            boolean canShowDetail = LibropiaUtil.canShowEbookDetail(EBookSearchActivity.this,
                                    ebookInfo.getLibCode());
                            // Login 되어 있을 때, 해당 도서관에 속해 있는지 여부를 계산해서 true/false 값에 따라 detail Page를 보여준다.
                            if (canShowDetail) {
                                Intent intent = new Intent(EBookSearchActivity.this, EBookDetailActivity.class);
                                intent.putExtra("bookTitle", ebookInfo.getTitle());
                                intent.putExtra("detailUrl", ebookInfo.getBookInfoLink());
                                intent.putExtra("libName", libName);
                                startActivity(intent);
                            } else {
                                LibropiaUtil.showLoginWindow(EBookSearchActivity.this, ebookInfo.getLibCode(), true);
                            }
                        }
                    }

                    break;
            }
        }
    };

    // 목록의 항목을 클릭 하면
    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer row's position equals ebookList.size(), so this check ignores taps on the
            // loading footer. For example, with 20 items the footer is at position 20.
            if (ebookList.size() > position) {
                // 소속관이 아닌경우
                if (serviceNum != 2) {
                    // 선택한 항목만 소장 도서관 목록을 펼친다
                    for (int i = 0; i < ebookList.size(); i++) {
                        if (i == position) {
                            ebookList.get(i).setOpen(true);
                        } else {
                            ebookList.get(i).setOpen(false);
                        }
                    }
                    // UI refresh
                    if (ebookListAdapter != null) {
                        ebookListAdapter.notifyDataSetChanged();
                    }
                }
                // 소속관 일 경우
                else {
                    // In affiliated library mode each item opens its first library entry directly.
                    // Items with no library entries do nothing.
                    if (ebookList.get(position) != null && ebookList.get(position).getLibInfo() != null) {
                        ArrayList<EbookInfoVO> ebookInfoList = ebookList.get(position).getLibInfo();
                        if (ebookInfoList != null && ebookInfoList.size() > 0) {
                            EbookInfoVO ebook = ebookInfoList.get(0);
                            // 도서 Detail url, 도서관 Code 이 없으면 exit
                            if (ebook != null) {
                                if (ebook.getBookInfoLink() == null || ebook.getBookInfoLink().trim().length() == 0 || ebook.getLibCode() == null
                                        || ebook.getLibCode().trim().length() == 0) {
                                    return;
                                }

                                boolean canShowDetail = LibropiaUtil.canShowEbookDetail(EBookSearchActivity.this, ebook.getLibCode());
                                if (canShowDetail) {
                                    Intent intent = new Intent(EBookSearchActivity.this, EBookDetailActivity.class);
                                    intent.putExtra("bookTitle", ebook.getTitle());
                                    intent.putExtra("detailUrl", ebook.getBookInfoLink());
                                    intent.putExtra("libName", libName);
                                    startActivity(intent);
                                } else {
                                    LibropiaUtil.showLoginWindow(EBookSearchActivity.this, ebook.getLibCode(), true);
                                }
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * 검색 실행
     */
    private void goSearch() {
        // 검색어
        String keyword = editSearch.getText().toString().trim();
        // Input of only spaces trims to empty and gets the same prompt. In that case no request is
        // made and the current list stays.
        if (keyword.length() == 0) {
            LibropiaUtil.showMsgWindow(EBookSearchActivity.this, "알림", "검색어를 입력하세요", "확인");
            return;
        }

        // 검색어 입력 키보드를 hide 한다.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the results are not covered.
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

        // 검색 옵션을 적용
        serviceNum = tempServiceNum;

        String url = null;
        if (serviceNum == 0) {
            url = totalSearchUrl;
        } else if (serviceNum == 1) {
            url = myLibSearchUrl;
        } else {
            url = libSearchUrl;
        }

        // 이전 검색의 요청은 결과를 반영하지 않도록 취소한다.
        if (bookListTask != null) {
            // cancel(false) does not interrupt a request that is already in flight. AsyncTask then
            // calls onCancelled instead of onPostExecute, so the old result is never appended to
            // the list that initList is about to clear. This also drops a pending next-page task,
            // because it is stored in the same field.
            bookListTask.cancel(false);
        }

        // 데이터 초기화
        initList();

        // 도서목록 요청
        bookListTask = new BookListAsyncTask();
        // Runs after initList, so isActivityInit is true again and this first page shows the full
        // progress layout.
        bookListTask.execute(url, keyword);

    }

    /**
     * 소속 도서관 리스트 정보를 set 한다.
     *
     * @param layoutLibs LinearLayout 컨테이너
     * @param libInfo    도서관 정보
     */
    private void setSubLibs(LinearLayout layoutLibs, ArrayList<EbookInfoVO> libInfo) {
        // Row views are recycled, so the old library entries must be removed. Without this,
        // entries from another item would pile up.
        layoutLibs.removeAllViews();
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < libInfo.size(); i++) {
            View v = layoutInflater.inflate(R.layout.ebook_search_cell_lib, null);
            TextView tv = (TextView) v.findViewById(R.id.textLibName);
            tv.setText(libInfo.get(i).getLibName());
            tv.setOnClickListener(onClick);
            // The tag is read back by the onClick case for textLibName to find which library was
            // tapped.
            tv.setTag(libInfo.get(i));
            layoutLibs.addView(v, layoutParam);
        }

    }

    /**
     * 데이터를 신규로 가져오거나 검색결과를 가져오는 경우 데이터 초기화
     */
    private void initList() {
        // Clears in place because the adapter holds this same list.
        ebookList.clear();
        if (listBook != null) {
            // Removed here and added back in onPostExecute when the next adapter is created, so
            // the footer is never added twice.
            listBook.removeFooterView(footer);
        }
        if (ebookListAdapter != null) {
            // Notifies before the adapter is dropped so the list shows empty rows while the new
            // search loads.
            ebookListAdapter.notifyDataSetChanged();
        }
        // A null adapter makes the next onPostExecute add the footer and set a fresh adapter.
        ebookListAdapter = null;
        nextUrl = null;

        isActivityInit = true;
    }

    /**
     * 도서 목록 어댑터
     */
    private class EbookListArrayAdapter extends ArrayAdapter<EBookSearchVO> {
        /**
         * This is the activity's ebookList, so appends made in onPostExecute show up after
         * notifyDataSetChanged.
         */
        private ArrayList<EBookSearchVO> items;
        private int rsrc;

        public EbookListArrayAdapter(Context context, int rsrc, ArrayList<EBookSearchVO> items) {
            super(context, rsrc, items);
            this.items = items;
            this.rsrc = rsrc;
        }

        //listitem index의 view Return
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuListViewHolder viewHolder;
            // A new row caches its child views in a holder stored as the tag. A recycled row
            // reuses that holder and skips the lookups.
            if (convertView == null) {
                // resource의 list view를 inflate한다
                LayoutInflater vi = (LayoutInflater) EBookSearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(this.rsrc, parent, false);

                // Holder Pattern을 적용한다
                viewHolder = new MenuListViewHolder();
                viewHolder.imageBook = (ImageView) convertView.findViewById(R.id.imageBook);
                viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
                viewHolder.textAuthor = (TextView) convertView.findViewById(R.id.textAuthor);
                viewHolder.textLibCount = (TextView) convertView.findViewById(R.id.textLibCount);
                viewHolder.layoutLibs = (LinearLayout) convertView.findViewById(R.id.layoutLibs);
                viewHolder.imageArrow = (ImageView) convertView.findViewById(R.id.imageArrow);
                convertView.setTag(viewHolder);
            } else {
                // 재사용하는 view의 holder를 가져온다
                viewHolder = (MenuListViewHolder) convertView.getTag();
            }

            //item data 설정
            if (items.size() > position) {
                EBookSearchVO item = items.get(position);

                if (item != null) {
                    // set Image
                    if (item.getThumbnail() != null && item.getThumbnail().length() != 0) {
                        ImageDownloader.download(item.getThumbnail(), viewHolder.imageBook);
                    } else {
                        viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // set Name
                    if (item.getTitle() != null) {
                        viewHolder.textTitle.setText(item.getTitle());
                    } else {
                        viewHolder.textTitle.setText("");
                    }

                    // set Author
                    if (item.getAuthor() != null) {
                        viewHolder.textAuthor.setText(item.getAuthor());
                    } else {
                        viewHolder.textAuthor.setText("");
                    }

                    // 소장 도서관 개수를 표시
                    if (serviceNum != 2 && item.getLibInfo() != null) {
                        viewHolder.textLibCount.setText("소장중인도서관 : " + item.getLibInfo().size() + " 개관");
                    }

                    // layoutLibs Visible
                    if (item.isOpen() && item.getLibInfo() != null) {
                        setSubLibs(viewHolder.layoutLibs, item.getLibInfo());
                        viewHolder.layoutLibs.setVisibility(View.VISIBLE);
                        viewHolder.imageArrow.setVisibility(View.GONE);
                    } else {
                        viewHolder.layoutLibs.setVisibility(View.GONE);
                        viewHolder.imageArrow.setVisibility(View.VISIBLE);

                    }

                    // 추가로 더 가져올 데이터가 있으면
                    if (nextUrl != null) {
                        // 마지막 게시물 까지 스크롤 시 다시 데이터를 요청한다.
                        if (position == ebookList.size() - 1) {
                            if (canDataLoad) {
                                canDataLoad = false;
                                bookListTask = new BookListAsyncTask();
                                bookListTask.execute(nextUrl);
                            }
                        }
                    }
                }
            }


            return convertView;
        }

        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textLibCount;
            public LinearLayout layoutLibs;
            public ImageView imageArrow;
        }
    }

    /**
     * 검색 옵션(통합검색, 인증도서관, 소속도서관명) Quick Action을 설정하고
     * 기본값으로 소속도서관을 선택한다.
     */
    private void setSearchOption() {
        // Menu order defines the mapping used by the click listener: position 0 is total search, 1
        // is the certified library and 2 is the affiliated library, titled with libName.
        ActionItem actionItem = new ActionItem();
        actionItem.setTitle("통합검색");

        ActionItem actionItem2 = new ActionItem();
        actionItem2.setTitle("인증도서관");

        ActionItem actionItem3 = new ActionItem();
        actionItem3.setTitle(libName);

        // setAnimStyle(3) is passed to the QuickAction library unchanged.
        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);
        quickAction.addActionItem(actionItem);
        quickAction.addActionItem(actionItem2);
        quickAction.addActionItem(actionItem3);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(int position) {

                // Any position other than 0 or 1 maps to 2. The button text always shows the
                // option that the next goSearch will apply.
                if (position == 0) {
                    tempServiceNum = 0;
                    btnLibs.setText("통합검색");
                } else if (position == 1) {
                    tempServiceNum = 1;
                    btnLibs.setText("인증도서관");
                } else {
                    tempServiceNum = 2;
                    btnLibs.setText(libName);
                }

                quickAction.dismiss();

            }
        });

        // 소속도서관
        tempServiceNum = 2;
        btnLibs.setText(libName);

    }

    /**
     * Parameters are a URL and an optional keyword. The Integer progress type is unused, and the
     * result is the parsed response, or null.
     */
    private class BookListAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 새 검색의 첫 요청에서만 로딩 모션을 보여준다.
            if (isActivityInit) {
                isActivityInit = false;

                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO vo = null;

            // 호출할 url 정보가 없으면 리턴
            if (strData.length == 0) {
                return vo;
            }

            String url = strData[0];
            String keyword = "";
            if (strData.length > 1) {
                keyword = strData[1];
            }

            // Runs off the main thread. getReplacedStr builds the final URL from the URL, the
            // keyword and isBookLearning, and EbookData fetches and parses the response.
            vo = EbookData.getEbookSearchList(LibropiaUtil.getReplacedStr(url, keyword, isBookLearning));

            return vo;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // Content is appended only when present. A response without content leaves the list as
            // it was and ends paging.
            if (libropiaData != null && libropiaData.getContent() != null) {
                ArrayList<EBookSearchVO> returnList = (ArrayList<EBookSearchVO>) libropiaData.getContent();

                // 데이터를 저장한다.
                for (int i = 0; i < returnList.size(); i++) {
                    ebookList.add(returnList.get(i));
                }

                // 다음페이지 URL 가져온다.
                if (libropiaData.getOption() != null) {
                    nextUrl = (String) libropiaData.getOption();
                } else {
                    nextUrl = null;
                }
            } else {
                // 다음페이지 URL 가져온다.
                nextUrl = null;
            }

            layoutProgress.setVisibility(View.GONE);

            // On the first page of a search the footer is added before setAdapter, the order older
            // ListView versions require for footers.
            if (ebookListAdapter == null) {

                listBook.addFooterView(footer);

                ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_search_cell, ebookList);
                listBook.setAdapter(ebookListAdapter);
            }

            // 추가로 가져올 데이터가 없으면
            if (nextUrl == null) {
                listBook.removeFooterView(footer);
            }

            // Set even on failure, so a later bind of the last row can try again whenever nextUrl
            // is non-null.
            canDataLoad = true;

            // 리턴값이 있으면
            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                // A result code of "Y" marks success. Any other code shows the server message, or
                // a default one when the message is empty.
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                    // An empty list after a successful search hides the list and shows the no-data
                    // message instead.
                    if (ebookList.size() == 0) {
                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);

                        textNoData.setText(getResources().getString(R.string.msg_no_data));
                    } else {
                        listBook.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }
                    // Redraws the list with the appended rows. This may also cause getView to bind
                    // the last row and request the next page.
                    ebookListAdapter.notifyDataSetChanged();
                } else {
                    String msg = null;
                    if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
                        msg = "오류입니다.";
                    } else {
                        msg = libropiaData.getResultMsg();
                    }

                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(msg);
                }
            }
            // 리턴값이 없으면 네트워크 오류
            else {
                // A null result or a failed network call shows the communication error. The list
                // keeps any rows loaded earlier.
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        /**
         * Only calls super. A cancelled task's result never reaches onPostExecute, so the list and
         * progress views stay as they are.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
