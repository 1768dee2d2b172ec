/*
 * Shows the signed-in user's loan history for the last library they used as a paged list fetched
 * from a web service, and can narrow it by a keyword. onCreate wires up the views and starts the
 * first DataAsyncTask. goSearch switches to search mode, resets paging through initList and
 * fetches again. The adapter's getView asks for the next page once the last loaded row is drawn.
 * The fields page, isInit, canDataLoad, listData and totalCount are shared by all of these, and
 * canDataLoad stays false while a task is running so that loads never overlap.
 */
package eco.app.libropia.v2.lib.list;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class LibListLoanHistoryActivity extends AppCompatActivity {
    /**
     * Sent as pageCount in every request. getView also uses it as a threshold: paging only starts
     * once at least this many rows are loaded.
     */
    private final int ITEMS_PER_PAGE = 10;
    private LinearLayout layoutProgress = null;
    private ArrayList<BookVO> listData = new ArrayList<>();
    private ArrayAdapter<BookVO> listAdapter = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private TextView textCount = null;
    private View footer = null;
    private EditText editSearch = null;

    /**
     * Total reported by the server's last response. It is compared with listData.size() to decide
     * whether more pages exist and whether the loading footer stays.
     */
    private int totalCount = 0;

    /**
     * One-based page number, sent as currentCount. It is incremented before a next-page fetch and
     * decremented again if that fetch fails on the network.
     */
    private int page = 1;
    /**
     * True only until the first task of a list starts, so the full-screen progress layout appears
     * for the first page and not for later pages.
     */
    private boolean isInit = true;
    /**
     * Cleared in onPreExecute and set again in onPostExecute. While it is false, both goSearch and
     * the paging check in getView do nothing.
     */
    private boolean canDataLoad = true;

    private String libCode = null;
    private String searchKeyword = "";
    /**
     * Chooses the service name and whether the keyword is sent. Only goSearch assigns it, and it
     * sets 1, so once a search runs every later fetch in this activity is a search.
     */
    private int serviceMode = 0;    //0:대출이력조회, 1:대출이력검색

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_list_loan);

        // Library code read from shared data. It is appended unchanged to every request URL.
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
        String libName = "";
        // Used as the screen title. If the intent lacks the extra, the title is an empty string.
        if (getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        editSearch = (EditText) findViewById(R.id.editSearch);
        // Inflated once with no parent. The same footer instance is added when an adapter is
        // created and removed when the list is reset or fully loaded.
        footer = layoutInflater.inflate(R.layout.listfooter, null);

        findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);

        findViewById(R.id.btnSearch).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(libName);

        // Handles either the keyboard's search action or an Enter key. event is null for plain IME
        // actions, hence the null check. A second call that arrives while a task runs is ignored
        // by goSearch.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            //검색
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    goSearch();
                    handled = true;
                }

                return handled;
            }
        });

        // First load runs in mode 0 with an empty keyword.
        new DataAsyncTask().execute();
    }

    /**
     * Ignored while a load is in progress. A keyword that is blank after trimming only shows a
     * notice. Otherwise the keyboard is hidden, the keyword and mode are stored, and the list is
     * reset and refetched.
     */
    private void goSearch() {
        if(canDataLoad) {
            String keyword = editSearch.getText().toString().trim();
            if(keyword.length() == 0) {
                LibropiaUtil.showMsgWindow(LibListLoanHistoryActivity.this, "알림", "검색어를 입력하세요.", "확인");
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

                this.searchKeyword = keyword;
                this.serviceMode = 1;

                initList();


                new DataAsyncTask().execute();
            }
        }
    }

    /**
     * Resets paging so the next task behaves like a first load. Because listData is the adapter's
     * backing list, clearing it and notifying empties the visible list at once. The adapter is
     * then dropped so onPostExecute builds a new one and adds the footer again.
     */
    private void initList() {
        page = 1;
        isInit = true;
        listData.clear();

        if(listBook != null) listBook.removeFooterView(footer);

        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }
    }

    /**
     * Holds the same ArrayList as listData, not a copy, so rows appended in onPostExecute appear
     * after notifyDataSetChanged.
     */
    private class ListArrayAdapter extends ArrayAdapter<BookVO> {
        private ArrayList<BookVO> items;
        private int rsrc;

        public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<BookVO> data) {
            super(ctx, rsrcId, data);
            this.items = data;
            this.rsrc = rsrcId;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textPageCount;
            public TextView textLoanDate;
            public TextView textReturnDate;
            public TextView textLoanCount;
            public TextView textLibName;
            public TextView textLoanUser;
        }

        // 현재 position에 해당하는 base 데이터를 가져와 rowview를 설정
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MenuListViewHolder holdView;

            // A new row is inflated only when no recycled view is passed in. Recycled rows reuse
            // the holder stored in their tag.
            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(rsrc, parent, false);

                holdView = new MenuListViewHolder();

                holdView.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                holdView.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holdView.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                holdView.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
                holdView.textPageCount = (TextView) v.findViewById(R.id.textPageCount);
                holdView.textLoanDate = (TextView) v.findViewById(R.id.textLoanDate);
                holdView.textReturnDate = (TextView) v.findViewById(R.id.textReturnDate);
                holdView.textLoanCount = (TextView) v.findViewById(R.id.textLoanCount);
                holdView.textLibName = (TextView) v.findViewById(R.id.textLibName);
                holdView.textLoanUser = (TextView) v.findViewById(R.id.textLonaUser);

                v.setTag(holdView);
            } else {
                holdView = (MenuListViewHolder) v.getTag();
            }

            // Guards against a position beyond the backing list. In that case the recycled row is
            // returned with its old contents.
            if (items.size() > position) {
                BookVO data = items.get(position);

                if (data != null) {
                    // A null or empty URL shows the bundled no-image drawable. Any other URL is
                    // loaded into the row's image view by ImageDownloader.
                    if (data.getImageUrl() == null || data.getImageUrl().length() == 0) {
                        holdView.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    } else {
                        ImageDownloader.download(data.getImageUrl(), holdView.imageBook);
                    }

                    // Every field, including nulls as an empty string, is written explicitly.
                    // Otherwise a recycled row would keep the previous book's text.
                    if (data.getTitle() != null) {
                        holdView.textTitle.setText(data.getTitle());
                    } else {
                        holdView.textTitle.setText("");
                    }

                    if (data.getAuthor() != null) {
                        holdView.textAuthor.setText(data.getAuthor());
                    } else {
                        holdView.textAuthor.setText("");
                    }

                    if (data.getPublisher() != null) {
                        holdView.textPublisher.setText(data.getPublisher());
                    } else {
                        holdView.textPublisher.setText("");
                    }

                    if (data.getPageCount() != null) {
                        holdView.textPageCount.setText(data.getPageCount());
                    } else {
                        holdView.textPageCount.setText("");
                    }

                    if (data.getLoanDate() != null) {
                        holdView.textLoanDate.setText(data.getLoanDate());
                    } else {
                        holdView.textLoanDate.setText("");
                    }

                    if (data.getReturnDate() != null) {
                        holdView.textReturnDate.setText(data.getReturnDate());
                    } else {
                        holdView.textReturnDate.setText("");
                    }

                    if (data.getLoanCount() != null) {
                        holdView.textLoanCount.setText(data.getLoanCount());
                    } else {
                        holdView.textLoanCount.setText("");
                    }

                    if (data.getLibName() != null) {
                        holdView.textLibName.setText(data.getLibName());
                    } else {
                        holdView.textLibName.setText("");
                    }

                    // The loan user is shown inside a bracketed label. Without one the field is
                    // left empty.
                    if (data.getLoanUser() != null) {
                        holdView.textLoanUser.setText("[대출자 : " + data.getLoanUser() + "]");
                    } else {
                        holdView.textLoanUser.setText("");
                    }
                }
            }

            // 마지막 항목이 보이면 다음 페이지를 불러온다
            int listSize = listData.size();
            // For example, with 10 rows loaded and totalCount 25, drawing position 9 moves page to
            // 2 and starts a fetch. Redrawing that row before the result arrives does nothing
            // because canDataLoad is false.
            if (ITEMS_PER_PAGE <= listSize) {
                if (totalCount > listSize) {
                    if (position == listSize - 1) {
                        if (canDataLoad) {
                            page = page + 1;
                            new DataAsyncTask().execute();
                        }
                    }
                }
            }


            return v;
        }
    }

    /**
     * The search button runs the same path as the keyboard action, and the close button finishes
     * the activity.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnSearch : {
                    goSearch();
                    break;
                }

                case R.id.btnClose : {
                    finish();
                    break;
                }
            }

        }
    };


    /**
     * Row taps are registered but perform no action.
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        }
    };


    /**
     * Fetches one page for the current mode, page and keyword, then merges it into listData and
     * updates the visible state on the UI thread.
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs synchronously inside execute(), so the guard is cleared before any
            // other click or getView call can start a second task.
            canDataLoad = false;
            if (isInit) {
                isInit = false;

                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            String serviceName = "";
            String keyword = "";
            // Mode 1 sends the URL-encoded search keyword. Mode 0 sends searchKeyword as an empty
            // value.
            if(serviceMode == 1) {
                serviceName = "MB_02_02_02_SERVICE";
                keyword = LibropiaUtil.getEncodedStr(searchKeyword);
            } else {
                serviceName = "MB_02_02_01_SERVICE";
            }

            // Query parameters are appended directly to the configured base URL string, and
            // libCode is added without encoding.
            StringBuffer sb = new StringBuffer();
            sb.append(LibListLoanHistoryActivity.this.getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=" + serviceName);
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + libCode);
            sb.append("&currentCount=" + page);
            sb.append("&searchKeyword=" + keyword);
            sb.append("&pageCount=" + ITEMS_PER_PAGE);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // The parsed result may be null, and onPostExecute treats null as a network failure.
            return LibData.getLoanHistoryList(sb.toString());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(LibropiaDataVO returnData) {
            // A cancelled task leaves the list, flags and views unchanged.
            if (!isCancelled()) {
                if (returnData != null && returnData.getContent() != null) {
                    // Rows from this page are appended after those already loaded, in the order
                    // the server returned them.
                    ArrayList<BookVO> list = (ArrayList<BookVO>) returnData.getContent();
                    for (int lp = 0; lp < list.size(); ++lp) {
                        listData.add(list.get(lp));
                    }

                    if (returnData.getTotalCount() != null) {
                        // Parsed with Integer.parseInt, so the server's total must be a decimal
                        // integer string.
                        totalCount = Integer.parseInt(returnData.getTotalCount());
                        textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
                        textCount.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no content, the count line is hidden, but any rows already loaded
                    // remain.
                    textCount.setText("");
                    textCount.setVisibility(View.GONE);
                }

                layoutProgress.setVisibility(View.GONE);

                // The adapter is created only for the first page of a list. The footer is added
                // before setAdapter, the order ListView expects for footers.
                if(listAdapter == null) {
                    listBook.addFooterView(footer);

                    listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_history_cell, listData);
                    listBook.setAdapter(listAdapter);
                }

                // For example, if totalCount is 25 and all 25 rows are loaded, the footer goes
                // away. If the count is 0, it is removed right after being added.
                if(totalCount <= listData.size()){
                    listBook.removeFooterView(footer);
                }

                // Loading is re-enabled before the result code is checked, so later searches and
                // page loads stay possible after an error.
                canDataLoad = true;

                if (returnData != null && returnData.isNetworkSuccess()) {
                    // Only a result code of "Y" counts as success. Any other value shows the
                    // server's message, or a fallback, in place of the list.
                    if (returnData.getResultCode() != null && returnData.getResultCode().equals("Y")) {
                        // An empty successful result shows the server's message, or the app's
                        // no-data string when the message is missing.
                        if (listData.size() == 0) {
                            String msg = "";
                            if(returnData.getResultMsg() == null || returnData.getResultMsg().length() == 0) {
                                msg = getResources().getString(R.string.msg_no_data);
                            } else {
                                msg = returnData.getResultMsg();
                            }

                            listBook.setVisibility(View.GONE);
                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);
                        } else {
                            listBook.setVisibility(View.VISIBLE);
                            textNoData.setVisibility(View.GONE);
                        }

                        listAdapter.notifyDataSetChanged();
                    } else {
                        String msg = "";
                        if(returnData.getResultMsg() == null || returnData.getResultMsg().length() == 0) {
                            msg = "오류입니다.";
                        } else {
                            msg = returnData.getResultMsg();
                        }
                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(msg);
                    }
                } else if (page > 1) {
                    page = page - 1;
                    LibropiaUtil.showMsgWindow(LibListLoanHistoryActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                } else {
                    listBook.setVisibility(View.GONE);
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }
}
