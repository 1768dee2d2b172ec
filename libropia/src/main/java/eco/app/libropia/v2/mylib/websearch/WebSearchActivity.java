/*
 * Searches books through a web service, by a typed keyword or a scanned barcode, and lists the
 * results ten to a page, loading further pages as the user scrolls. A new search starts in
 * doSearch or onActivityResult. Both call initList to reset paging, set searchKeyword and then run
 * a DataAsyncTask. That task builds the request URL, appends what comes back to listData, and
 * creates the adapter on its first result. The adapter's getView starts the next page's task when
 * the last row is bound. canDataLoad is false while a task runs, so searches, barcode scans and
 * page loads never overlap.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.WebSearchBookVO;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class WebSearchActivity extends AppCompatActivity {
    /**
     * Compared with the list size in getView to decide whether paging applies; the request URL
     * sends its own literal pageCount of 10.
     */
    private final int ITEMS_PER_PAGE = 10;
    /**
     * The one backing list for the results; ListArrayAdapter keeps this same reference, so
     * clearing or appending here changes what the adapter shows.
     */
    private ArrayList<WebSearchBookVO> listData = new ArrayList<WebSearchBookVO>();
    private ArrayAdapter<WebSearchBookVO> listAdapter = null;

    //검색 타입에 따른 메뉴
    private QuickAction quickAction = null;

    private LinearLayout layoutProgress = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private TextView textCount = null;
    private EditText editSearch = null;
    private View footer = null;
    private View layoutNoData = null;
    private View aladinCaption = null;
    private Button btnSearchType = null;

    /**
     * Total hits reported by the server; paging continues while it exceeds listData.size().
     */
    private int totalCount = 0;
    /**
     * One-based page number, sent as currentCount; it goes up before each further page and back
     * down when a page fails.
     */
    private int page = 1;
    /**
     * True only until the first task of a search starts, so the full-screen progress layout
     * appears once per search and not for later pages.
     */
    private boolean isInit = true;
    /**
     * Cleared in onPreExecute and set again in onPostExecute; while it is false, searching,
     * barcode scanning and paging are ignored.
     */
    private boolean canDataLoad = true;

    private String searchKeyword = "";
    /**
     * The type picked in the menu; doSearch copies it into searchType when a search starts, so
     * changing the menu does not affect pages of a search already running.
     */
    private int searchTempType = 0;
    private int searchType = 0; //0 국내도서 1 외국도서

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mylib_web_search);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        editSearch = (EditText) findViewById(R.id.editSearch);
        // Inflated with no parent; it is attached to and detached from the list as a footer, shown
        // only while more pages remain.
        footer = layoutInflater.inflate(R.layout.listfooter, null);
        btnSearchType  = (Button)findViewById(R.id.btnSearchType);
        layoutNoData =  findViewById(R.id.layoutNoData);
        aladinCaption =  findViewById(R.id.aladinCaption);

        findViewById(R.id.btnBarcode).setOnClickListener(onClick);
        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        btnSearchType.setOnClickListener(onClick);

        // Default title, replaced when the launching intent carries a "title" extra.
        String title = "웹 검 색";

        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }
        ((TextView) findViewById(R.id.textTitle)).setText(title);

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null event, so the Enter-key check tests for null
                // first.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // Builds the search-type menu and resets the type to 0, the first menu item.
        setSearchOption();
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 검색
                case R.id.btnSearch:
                    doSearch();
                    break;
                case R.id.btnBarcode:
                    // Scanning is ignored while a request is in flight, because a scan result
                    // starts a new search.
                    if(canDataLoad) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                            // Asks for the camera permission at run time; once it is granted the
                            // scanner opens with BARCODE_BOOK_SEARCH as the request code, and a
                            // denial does nothing.
                            TedPermission.with(eco.app.libropia.v2.mylib.websearch.WebSearchActivity.this)
                                    .setPermissions(Manifest.permission.CAMERA)
                                    .setPermissionListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {
                                            Intent intent = new Intent(eco.app.libropia.v2.mylib.websearch.WebSearchActivity.this, CaptureActivity.class);
                                            startActivityForResult(intent, GlobalVariable.BARCODE_BOOK_SEARCH);
                                        }

                                        @Override
                                        public void onPermissionDenied(List<String> deniedPermissions) { }
                                    })
                                    .check();
                        } else {
                            LibropiaUtil.showMsgWindow(eco.app.libropia.v2.mylib.websearch.WebSearchActivity.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                        }
                    }
                    break;
                case R.id.btnSearchType:
                    if(quickAction != null) {
                        quickAction.show(v);
                    }
                    break;
                case R.id.btnClose:
                    finish();
                    break;
            }
        }
    };

    private void doSearch() {
        if(canDataLoad) {
            aladinCaption.setVisibility(View.GONE);
            String keyword = editSearch.getText().toString().trim();

            if(keyword.length() == 0) {
                LibropiaUtil.showMsgWindow(eco.app.libropia.v2.mylib.websearch.WebSearchActivity.this, "알림", "검색어를 입력하세요.", "확인");
            } else {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

                // initList also clears searchKeyword, so the keyword must be assigned after this
                // call or the task would find it empty and return null.
                initList();

                searchType = searchTempType;
                searchKeyword = keyword;

                DataAsyncTask task = new DataAsyncTask();
                task.execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code BARCODE_BOOK_SEARCH matches the scanner launch in the barcode click handler.
        if (requestCode == GlobalVariable.BARCODE_BOOK_SEARCH) {
            if (resultCode == RESULT_OK) {
                // The scanned code becomes the search keyword; an empty scan starts no search.
                String bookIsbn = intent.getExtras().getString("SCAN_RESULT");
                if(editSearch != null && bookIsbn.length() != 0) {
                    editSearch.setText(bookIsbn);
                    // Same order as doSearch: reset, then set the keyword. searchType keeps the
                    // value from the last typed search.
                    initList();

                    searchKeyword = bookIsbn;

                    DataAsyncTask task = new DataAsyncTask();
                    task.execute();
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Readies the screen for a fresh search: page 1, progress shown again, results emptied and
     * footer removed.
     */
    private void initList() {
        page = 1;
        isInit = true;
        searchKeyword = "";

        listData.clear();

        if (listBook != null) {
            // Removing the footer here keeps onPostExecute from adding a second one when it
            // rebuilds the adapter.
            listBook.removeFooterView(footer);
        }

        if(listAdapter != null) {
            // Notifies the list that the shared listData is now empty, then drops the adapter so
            // the next result creates a new one.
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The footer row's position equals listData.size(), so this bound check also ignores
            // taps on the footer.
            if(listData.size() > position) {
                WebSearchBookVO book = listData.get(position);
                if(book != null) {
                    // Rows with no detail URL, or only whitespace, open nothing.
                    if(book.getWebSearchDetailServiceURL() != null && book.getWebSearchDetailServiceURL().trim().length() != 0) {
                        Intent intent = new Intent(eco.app.libropia.v2.mylib.websearch.WebSearchActivity.this, WebSearchDetailActivity.class);
                        intent.putExtra("detailUrl", book.getWebSearchDetailServiceURL());
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Binds WebSearchBookVO rows to the cell layout; items is the activity's listData, so appended
     * pages show after notifyDataSetChanged.
     */
    private class ListArrayAdapter extends ArrayAdapter<WebSearchBookVO> {
        private ArrayList<WebSearchBookVO> items;
        private int rsrc;

        public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<WebSearchBookVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MenuListViewHolder holder;

            // Recycled rows reuse the holder in their tag, so findViewById runs only when a row is
            // first inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rsrc, parent, false);

                holder = new MenuListViewHolder();

                holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                holder.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
                holder.textLocation = (TextView) v.findViewById(R.id.textLocation);

                v.setTag(holder);
            } else {
                holder = (MenuListViewHolder) v.getTag();
            }

            if (items.size() > position) {
                WebSearchBookVO book = items.get(position);
                if (book != null) {
                    // 이미지
                    if (book.getThumbnailUrl() != null && book.getThumbnailUrl().length() != 0) {
                        ImageDownloader.download(book.getThumbnailUrl(), holder.imageBook);
                    } else {
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // 제목
                    if (book.getTitle() != null) {
                        holder.textTitle.setText(book.getTitle());
                    } else {
                        // Each null field is set to an empty string, so a recycled row never shows
                        // the previous book's text.
                        holder.textTitle.setText("");
                    }

                    // 저자
                    if (book.getAuthor() != null) {
                        holder.textAuthor.setText(book.getAuthor());
                    } else {
                        holder.textAuthor.setText("");
                    }

                    // 출판사
                    if (book.getPublisher() != null) {
                        holder.textPublisher.setText(book.getPublisher());
                    } else {
                        holder.textPublisher.setText("");
                    }

                    // 출판년도
                    if (book.getPublishYear() != null) {
                        // The publish year is shown with a suffix in the location field.
                        holder.textLocation.setText(book.getPublishYear() + " 발행");
                    } else {
                        holder.textLocation.setText("");
                    }

                }
            }

            //데이터를 가져오는 구간
            int listSize = listData.size();
            // Loads the next page when the last loaded row is bound and the server has more.
            // Example: totalCount 25 and 10 rows, so binding position 9 fetches page 2; at 20
            // rows, position 19 fetches page 3; at 25 rows 25 > 25 fails and paging stops. The
            // canDataLoad check keeps a rebind of that row from starting a second request.
            if (ITEMS_PER_PAGE <= listSize) {
                if ((totalCount > listSize) && (position == (listSize - 1))) {
                    if (canDataLoad) {
                        page++;

                        DataAsyncTask task = new DataAsyncTask();
                        task.execute();
                    }
                }
            }

            return v;
        }

        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textLocation;
        }
    }

    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        public DataAsyncTask() { }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before the background work, so a click or row bind in the
            // meantime cannot start another task.
            canDataLoad = false;

            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // An empty keyword returns null, and onPostExecute then takes its
            // communication-failure branch.
            if (searchKeyword == null || searchKeyword.trim().length() == 0)
                return null;

            String keyword = LibropiaUtil.getEncodedStr(searchKeyword);

            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_web));

            // searchType 1, the second menu item, selects the foreign-book service; any other
            // value selects the domestic one.
            if(searchType == 1) {
                sb.append("serviceName=MB_06_01_03_SERVICE");
            } else {
                sb.append("serviceName=MB_06_01_01_SERVICE");
            }

            sb.append("&searchKeyword=" + keyword);
            // currentCount is sent the page number.
            sb.append("&currentCount=" + page);
            sb.append("&pageCount=10");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // Runs on the background thread; the result is handled on the UI thread in
            // onPostExecute.
            LibropiaDataVO vo = MyLibData.getWebSearch(sb.toString());

            return vo;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) { }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if (!isCancelled()) {
                if(libropiaData != null && libropiaData.getContent() != null) {
                    // The content is taken to be a list of WebSearchBookVO, hence the unchecked
                    // cast.
                    ArrayList<WebSearchBookVO> returnList = (ArrayList<WebSearchBookVO>)libropiaData.getContent();

                    // Rows are appended, not replaced, so each page adds to the ones already
                    // loaded.
                    for (int i = 0; i < returnList.size(); i++) {
                        listData.add(returnList.get(i));
                    }

                    if(libropiaData.getTotalCount() != null) {
                        // Integer.parseInt throws NumberFormatException if the count is not a
                        // plain integer.
                        totalCount = Integer.parseInt(libropiaData.getTotalCount());
                        textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
                        textCount.setVisibility(View.VISIBLE);
                    }
                } else {
                    textCount.setText("");
                    textCount.setVisibility(View.GONE);
                }

                layoutProgress.setVisibility(View.GONE);

                // The adapter is created only on the first result after initList; the footer is
                // added before setAdapter, as older ListView versions require.
                if (listAdapter == null) {
                    listBook.addFooterView(footer);
                    listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_book_search_cell, listData);
                    listBook.setAdapter(listAdapter);
                }

                // Drops the footer once every hit is loaded; with a total of 0 and no rows it is
                // removed at once.
                if (totalCount <= listData.size()) {
                    listBook.removeFooterView(footer);
                }

                // Loading is enabled again before any message is shown, so the user can retry
                // straight away.
                canDataLoad = true;

                if(libropiaData != null && libropiaData.isNetworkSuccess()) {
                    // A result code of "Y" means success; an empty list then shows the server's
                    // message, or the default no-data text.
                    if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                        if (listData.size() == 0) {
                            String msg = null;

                            if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
                                msg = getResources().getString(R.string.msg_no_data);
                            } else {
                                msg = libropiaData.getResultMsg();
                            }

                            listBook.setVisibility(View.GONE);
                            layoutNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);
                        } else {
                            listBook.setVisibility(View.VISIBLE);
                            layoutNoData.setVisibility(View.GONE);
                        }
                        listAdapter.notifyDataSetChanged();
                    } else {
                        String msg = null;

                        if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
                            msg = "오류입니다.";
                        } else {
                            msg = libropiaData.getResultMsg();
                        }

                        // Undoes the increment made in getView, so the next bind of the last row
                        // asks for the same page again. Example: page 3 fails, page goes back to
                        // 2, and the next scroll sets it to 3 and retries.
                        if (page > 1) {
                            page--;
                        }

                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(msg);
                    }
                }
                else {
                    // No result, or a failed network call: the page goes back as above and the
                    // no-communication message is shown.
                    if (page > 1) {
                        page--;
                    }
                    layoutNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**************************************************************************************
     * 이름			: setSearchOption
     * 인수			: 없음
     * 반환			: 없음
     * 기능			: 검색타입(국내도서,외국도서) 수정 버튼 만들기
     **************************************************************************************/
    private void setSearchOption() {
        // Menu order matters: item 0 is domestic and item 1 is foreign, and the tapped position is
        // stored directly as the search type.
        ActionItem setSearchType1 = new ActionItem();
        setSearchType1.setTitle("국내도서");

        ActionItem setSearchType2 = new ActionItem();
        setSearchType2.setTitle("외국도서");

        quickAction = new QuickAction(getApplicationContext());

        if(quickAction != null){
            quickAction.setAnimStyle(3);
            quickAction.addActionItem(setSearchType1);
            quickAction.addActionItem(setSearchType2);
        }

        //검색타입 변경하는 구간
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                if (pos == 0) {
                    btnSearchType.setText("국내도서");
                } else {
                    btnSearchType.setText("외국도서");
                }
                // Only searchTempType changes here; the new type applies once doSearch starts a
                // search.
                searchTempType = pos;
                quickAction.dismiss();
            }
        });

        // Resets the picked type and the button label to the first item.
        searchTempType = 0;
        btnSearchType.setText("국내도서");
    }
}
