/*
 * Shows a paged list of loaned books for the library code saved in shared data, with a button on
 * some rows to postpone the return date. onCreate binds the views and starts the first
 * DataAsyncTask. That task builds a request URL from the page number and page size, appends the
 * returned books to listData, creates the ListArrayAdapter once, and manages the footer, the count
 * text and the no-data message. getView starts the next page load when the last loaded row is
 * bound, gated by canDataLoad. A row's delay button carries its delay URL as a tag; after
 * confirmation DelayAsyncTask calls it, and on success initList resets the paging and the list
 * reloads from page 1.
 */
package eco.app.libropia.v2.lib.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class LibListLoanStateActivity extends AppCompatActivity {
    /**
     * Sent to the server as pageCount. Auto-loading in getView also starts only once at least this
     * many items are loaded.
     */
    private final int ITEMS_PER_PAGE = 10;

    private LinearLayout layoutProgress = null;
    /**
     * Backing list shared with the adapter: DataAsyncTask appends to it in place and initList
     * clears it, so the adapter shows changes after notifyDataSetChanged.
     */
    private ArrayList<BookVO> listData = new ArrayList<BookVO>();
    private ArrayAdapter<BookVO> listAdapter = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private TextView textCount = null;
    private View footer = null;

    /**
     * Total reported by the server. It is compared with listData.size() to decide whether more
     * pages exist and when to drop the footer.
     */
    private int totalCount = 0;
    /**
     * Loan counts for the count text. An empty option value from the server is shown as "0".
     */
    private String loanCount = "0";
    private String appendLoanCount = "0";
    /**
     * One-based page number sent as currentCount. It is incremented before an auto-load and
     * decremented after a failed load so the next attempt asks for the same page.
     */
    private int page = 1;
    /**
     * True only until the first DataAsyncTask after creation or initList starts, so the full
     * progress layout appears only for that first load.
     */
    private boolean isInit = true;
    /**
     * False while a DataAsyncTask is pending, so repeated binding of the last row cannot start a
     * second page load.
     */
    private boolean canDataLoad = true;

    /**
     * False while DelayAsyncTask runs; delay button taps are ignored until onPostExecute or
     * onCancelled sets it back.
     */
    private boolean canDelayClick = true;
    private ProgressDialog progressDialog = null;

    /**
     * Read once in onCreate and appended to every list request.
     */
    private String libCode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 화면 생성
        setContentView(R.layout.lib_list_loan);

        // The shared-data key comes from a string resource, so the library code is whichever one
        // was stored last under that key.
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

        String libName = "";
        // The title stays empty when the starting intent has no libName extra.
        if(getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        // Inflated without a parent. It is added when the adapter is first created and removed
        // once every item is loaded.
        footer = layoutInflater.inflate(R.layout.listfooter, null);

        // 리스너 설정
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        listBook.setOnItemClickListener(onItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        ((TextView) findViewById(R.id.textTitle)).setText(libName);

        // First load. isInit is still true, so the progress layout is shown.
        new DataAsyncTask().execute();

    }


    /**
     * 변수 초기화
     */
    private void initList() {
        // Setting isInit again means the next load shows the progress layout. Nulling the adapter
        // makes that load add the footer and build a new adapter.
        page = 1;
        isInit = true;
        listData.clear();

        // The footer is removed here because the next load adds it again when it creates the new
        // adapter.
        if (listBook != null) {
            listBook.removeFooterView(footer);
        }

        // notifyDataSetChanged runs before the adapter is dropped, so the list shows the cleared
        // data until the reload finishes.
        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            listAdapter = null;
        }
    }


    /**
     * 메시지 표시
     * @param delayUrl
     */
    private void showMsgDialog(final String delayUrl) {
        // Asks for confirmation. Only the positive button starts DelayAsyncTask, with the URL
        // taken from the tapped row's tag.
        try {
            String msg = "반납 연기를 하시겠습니까?";

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(msg);

            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    new DelayAsyncTask().execute(delayUrl);
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();

        } catch(WindowManager.BadTokenException e) {
            // BadTokenException is thrown when the activity's window is no longer valid; it is
            // logged instead of crashing.
            LibropiaLog.show(e.getMessage());
        }
    }


    /**
     * 클릭 리스너
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {

            // One listener serves both the close button and every row's delay button, told apart
            // by view id.
            switch(v.getId()) {
                case R.id.btnClose :
                    LibListLoanStateActivity.this.finish();
                    break;

                case R.id.btnDelay :

                    // Taps during a running delay request are dropped silently.
                    if(canDelayClick) {

                        // The tag holds the delay URL set in getView. A null, empty or
                        // whitespace-only tag shows the same "cannot postpone" message.
                        if(v.getTag() == null) {

                            LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this,
                                    "알림",
                                    "반납 연기를 할 수 없습니다.",
                                    "확인");

                        } else {

                            String url = (String) v.getTag();

                            if (url != null && url.trim().length() != 0) {

                                showMsgDialog(url);

                            } else {

                                LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this,
                                        "알림",
                                        "반납 연기를 할 수 없습니다.",
                                        "확인");

                            }

                        }

                    }

                    break;
            }
        }
    };


    /**
     * 아이템 클릭 리스너
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        // Tapping a row does nothing; only the delay button inside a row reacts.
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

        }
    };


    /**
     * 커스텀 리스트뷰 아댑터
     */
    private class ListArrayAdapter extends ArrayAdapter<BookVO> {

        /**
         * Refers to the same list as listData, so items and listData.size() always agree.
         */
        private ArrayList<BookVO> items;
        private int rsrc;

        public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> objects) {

            super(context, textViewResourceId, objects);
            this.items = objects;
            this.rsrc = textViewResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // View holder pattern: a new row is inflated once and its child views are cached in
            // the row's tag. A recycled convertView reuses the cached holder.
            MenuListViewHolder viewHolder = null;

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rsrc, parent, false);

                viewHolder = new MenuListViewHolder();
                viewHolder.imageBook = (ImageView)v.findViewById(R.id.imageBook);
                viewHolder.textTitle = (TextView)v.findViewById(R.id.textTitle);
                viewHolder.textAuthor = (TextView)v.findViewById(R.id.textAuthor);
                viewHolder.textPublisher = (TextView)v.findViewById(R.id.textPublisher);
                viewHolder.textPageCount = (TextView)v.findViewById(R.id.textPageCount);
                viewHolder.textBookState = (TextView)v.findViewById(R.id.textBookState);
                viewHolder.textLoanUser = (TextView)v.findViewById(R.id.textLoanUser);
                viewHolder.textLoanDate = (TextView)v.findViewById(R.id.textLoanDate);
                viewHolder.textRemainDate = (TextView)v.findViewById(R.id.textRemainDate);
                viewHolder.textLibName = (TextView)v.findViewById(R.id.textLibName);
                viewHolder.btnDelay = (Button)v.findViewById(R.id.btnDelay);
                viewHolder.textDelay = v.findViewById(R.id.textDelay);

                v.setTag(viewHolder);
            } else {
                viewHolder = (MenuListViewHolder) v.getTag();
            }

            // Guards against a position past the end of the list.
            if(items.size() > position) {

                BookVO book = items.get(position);
                if(book != null) {

                    // A non-empty image URL is downloaded into the row; otherwise a placeholder
                    // image is shown.
                    if(book.getImageUrl() != null && book.getImageUrl().length() != 0) {
                        ImageDownloader.download(book.getImageUrl(), viewHolder.imageBook);
                    } else {
                        viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // Each text is set even when the value is null, so a recycled row never keeps
                    // the previous book's text.
                    if(book.getTitle() != null) {
                        viewHolder.textTitle.setText(book.getTitle());
                    } else {
                        viewHolder.textTitle.setText("");
                    }

                    if(book.getAuthor() != null) {
                        viewHolder.textAuthor.setText(book.getAuthor());
                    } else {
                        viewHolder.textAuthor.setText("");
                    }

                    if(book.getPublisher() != null) {
                        viewHolder.textPublisher.setText(book.getPublisher());
                    } else {
                        viewHolder.textPublisher.setText("");
                    }

                    if(book.getPageCount() != null) {
                        viewHolder.textPageCount.setText(book.getPageCount());
                    } else {
                        viewHolder.textPageCount.setText("");
                    }

                    if(book.getWorkingStatus() != null) {
                        viewHolder.textBookState.setText(book.getWorkingStatus());
                    } else {
                        viewHolder.textBookState.setText("");
                    }

                    if(book.getLoanUser() != null) {
                        viewHolder.textLoanUser.setText("[대출자 : " + book.getLoanUser() + "]");
                    } else {
                        viewHolder.textLoanUser.setText("");
                    }

                    if(book.getLoanDate() != null) {
                        viewHolder.textLoanDate.setText(book.getLoanDate());
                    } else {
                        viewHolder.textLoanDate.setText("");
                    }

                    if(book.getReturnDate() != null) {
                        viewHolder.textRemainDate.setText(book.getReturnDate());
                    } else {
                        viewHolder.textRemainDate.setText("");
                    }

                    if(book.getLibName() != null) {
                        viewHolder.textLibName.setText(book.getLibName());
                    } else {
                        viewHolder.textLibName.setText("");
                    }

                    // Only a canDelay of "y" (any case) shows the button, attaches the shared
                    // onClick and tags it with the delay URL. Otherwise the button is GONE and its
                    // listener removed, while textDelay turns INVISIBLE and keeps its space.
                    if(book.getCanDelay() != null && book.getCanDelay().equalsIgnoreCase("y")) {
                        viewHolder.textDelay.setVisibility(View.VISIBLE);
                        viewHolder.btnDelay.setVisibility(View.VISIBLE);
                        viewHolder.btnDelay.setOnClickListener(onClick);
                        viewHolder.btnDelay.setTag(book.getDelayUrl());
                    } else {
                        viewHolder.textDelay.setVisibility(View.INVISIBLE);
                        viewHolder.btnDelay.setVisibility(View.GONE);
                        viewHolder.btnDelay.setOnClickListener(null);
                    }

                }

            }


            // 다음 데이터 자동 로드될 수 있도록 처리
            int listSize = listData.size();
            // Example: with 10 items loaded, totalCount 25, and position 9 being bound, page goes
            // to 2 and a load starts. At 20 items, position 19 starts page 3. At 25 items
            // totalCount is no longer greater, so loading stops. A first page under 10 items never
            // triggers it.
            if(ITEMS_PER_PAGE <= listSize && totalCount > listSize && position == listSize - 1 && canDataLoad) {
                page = page + 1;
                new DataAsyncTask().execute();
            }

            return v;
        }


        /**
         * 커스텀 리스트뷰 홀더 Class
         */
        public class MenuListViewHolder {
            /**
             * Cached child views of one row, filled once when the row is inflated.
             */
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textPageCount;
            public TextView textBookState;
            public TextView textLoanUser;
            public TextView textLoanDate;
            public TextView textRemainDate;
            public TextView textLibName;
            public Button btnDelay;
            public View textDelay;
        }

    }


    /**
     * 반납 연기
     */
    private class DelayAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks further delay taps for the duration of this request.
            canDelayClick = false;

            progressDialog = new ProgressDialog(LibListLoanStateActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("반납연기 중입니다.");

            // Cancelling the dialog, for example with back, cancels the task with interruption;
            // onCancelled then re-enables delay taps.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DelayAsyncTask.this.cancel(true);
                }
            });

            // Showing can fail if the activity window is gone; the error is logged and the request
            // still runs.
            try {
                progressDialog.show();
            } catch(WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            }  catch(IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }


        @Override
        protected LibropiaDataVO doInBackground(String... strData) {

            // Only the first argument is used: the delay URL from the row's tag.
            String url = strData[0];

            /**
             * 반납연기
             */
            return LibropiaData.getSimpleJsonResult(url);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {

        }


        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {

            // After a cancel the dialog has already closed through its cancel, so it is dismissed
            // only when the task was not cancelled.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {

                try {
                    progressDialog.dismiss();
                } catch(WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                }  catch(IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }

            }

            canDelayClick = true;

            if (!isCancelled()) {

                if(libropiaData != null && libropiaData.isNetworkSuccess()) {

                    // A result code of exactly "Y" means success. The list is then cleared and
                    // reloaded from page 1, so postponed dates are fetched again.
                    if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

                        LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "알림", "반납 연기 되었습니다.", "확인");

                        initList();
                        new DataAsyncTask().execute();

                    } else {

                        String msg;

                        // The server's message is shown when non-empty, otherwise a generic error
                        // text.
                        if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                            msg = libropiaData.getResultMsg();
                        } else {
                            msg = "오류입니다.";
                        }

                        LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "오류", msg, "확인");

                    }

                } else {

                    // Reached when there is no result or the network call was not successful.
                    LibropiaUtil.showMsgWindow(LibListLoanStateActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");

                }

            }

        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            canDelayClick = true;
        }

    }


    /**
     * 데이터 얻어오기
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stops getView from starting another page load until onPostExecute.
            canDataLoad = false;

            // isInit is cleared here, so later pages load without the full-screen progress layout
            // and rely on the footer instead.
            if(isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }

        }


        @Override
        protected LibropiaDataVO doInBackground(String... strData) {

            // 요청 URL 설정
            StringBuffer sb = new StringBuffer();
            // Base URL from a string resource followed by query parameters; the user id is fetched
            // with both flags true and marked by encryptFromId=Y.
            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_02_01_01_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&libCode=" + libCode);
            // currentCount carries the page number, not an item offset.
            sb.append("&currentCount=" + page);
            sb.append("&pageCount=" + ITEMS_PER_PAGE);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            /**
             * 대출목록 데이터 다운로드
             */
            return LibData.getLoanStateList(sb.toString());
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {

        }


        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {

            // A cancelled load changes nothing in the UI and leaves canDataLoad false.
            if (!isCancelled()) {

                if(libropiaData != null && libropiaData.getContent() != null) {

                    // New books are appended in server order after the books already loaded.
                    ArrayList<BookVO> returnList = (ArrayList<BookVO>) libropiaData.getContent();
                    for(int i = 0; i < returnList.size(); i++) {
                        listData.add(returnList.get(i));
                    }

                    if(libropiaData.getTotalCount() != null) {
                        // The count text is updated only when the server sends a total; it shows
                        // the total and the two loan counts from option and option1.
                        totalCount = Integer.parseInt(libropiaData.getTotalCount());

                        loanCount = ((String)libropiaData.getOption()).equals("") ? "0" : (String)libropiaData.getOption();
                        appendLoanCount = ((String)libropiaData.getOption1()).equals("") ? "0" : (String)libropiaData.getOption1();

                        textCount.setText(totalCount + " 권(도서 " + loanCount + ", 부록 " + appendLoanCount + ")이 검색 되었습니다.");
                        textCount.setVisibility(View.VISIBLE);
                    }



                } else {

                    // With no content the count text is cleared and hidden.
                    textCount.setText("");
                    textCount.setVisibility(View.GONE);

                }

                layoutProgress.setVisibility(View.GONE);

                // The adapter is created on the first completed load, with the footer added before
                // setAdapter, which older ListView versions require.
                if(listAdapter == null) {
                    listBook.addFooterView(footer);
                    listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_state_cell, listData);
                    listBook.setAdapter(listAdapter);
                }

                // Example: totalCount 25 and 25 items after page 3 removes the footer. A total of
                // 0 removes it right after it is added.
                if(totalCount <= listData.size()) {
                    listBook.removeFooterView(footer);
                }

                // Re-enables auto-loading in getView for the next page.
                canDataLoad = true;

                if(libropiaData != null && libropiaData.isNetworkSuccess()) {

                    if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

                        // A successful empty result hides the list and shows the server message or
                        // the default no-data text.
                        if(listData.size() == 0) {

                            String msg;
                            if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                                msg = libropiaData.getResultMsg();
                            } else {
                                msg = getResources().getString(R.string.msg_no_data);
                            }

                            listBook.setVisibility(View.GONE);
                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);

                        } else {

                            listBook.setVisibility(View.VISIBLE);
                            textNoData.setVisibility(View.GONE);
                        }

                        // Makes the list draw the rows appended above.
                        listAdapter.notifyDataSetChanged();


                    } else {

                        String msg;

                        if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                            msg = libropiaData.getResultMsg();
                        } else {
                            msg = "오류입니다.";
                        }

                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(msg);

                        // Example: if page 3 fails, page returns to 2, so the next auto-load in
                        // getView asks for page 3 again. Page 1 is never decremented.
                        if(page > 1) {
                            page = page - 1;
                        }

                    }

                } else {

                    // A network failure shows the communication message; the rows already loaded
                    // stay in the list.
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(getResources().getString(R.string.msg_can_not_communication));

                    if(page > 1) {
                        page = page - 1;
                    }

                }

            }

        }


        @Override
        protected void onCancelled() {
            // Only calls the superclass; a cancelled load resets neither canDataLoad nor the
            // progress layout.
            super.onCancelled();
        }

    }


}
