/*
 * Shows a paged list of e-books fetched from the URL passed in the intent, and opens a detail
 * screen when a row is tapped. onCreate reads the extras, wires the views and starts a
 * BookListAsyncTask; doInBackground rewrites the URL and fetches one page, and onPostExecute
 * appends it to the shared ebookList, stores the next-page URL and creates the adapter on the
 * first result. When the adapter binds the last row and nextUrl is set, it starts another task for
 * the next page. The canDataLoad flag lets only one such page request run until onPostExecute sets
 * it back. A tap checks the stored library code and either starts EBookDetailActivity or shows the
 * login window.
 */
package eco.app.libropia.v2.ebook.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class EBookListActivity extends AppCompatActivity {

    /**
     * Collects every page loaded so far; the adapter is built over this same list, so appended
     * rows appear once notifyDataSetChanged is called.
     */
    private ArrayList<EbookInfoVO> ebookList = new ArrayList<>();
    private ArrayAdapter<EbookInfoVO> ebookListAdapter = null;

    private LinearLayout layoutProgress = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private View footer = null;

    private String libName = null;
    /**
     * URL of the next page, taken from the response option; null means no further page, which
     * removes the footer and stops getView from requesting more.
     */
    private String nextUrl = null;

    /**
     * Guards against overlapping page requests: getView clears it before starting a task, and
     * onPostExecute sets it back after any result, success or failure.
     */
    private boolean canDataLoad = true;
    /**
     * Only the first load shows the full-screen progress layout; later pages show only the list
     * footer while loading.
     */
    private boolean isInit = true;
    private boolean isBookLearning = false;   // intent로 파라미터를 건네주면 사용하는 Flag


    /**
     * 화면 초기화
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebook_list);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listBook = (ListView) findViewById(R.id.listBook);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        textNoData = (TextView) findViewById(R.id.textNoData);
        // Inflated without a parent because it is attached later through addFooterView, not placed
        // in a layout.
        footer = layoutInflater.inflate(R.layout.listfooter, null);

        listBook.setOnItemClickListener(onItemClick);

        String bookUrl = null;

        if (getIntent().hasExtra("bookUrl")) {
            bookUrl = getIntent().getStringExtra("bookUrl");
        }
        if (getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }
        if (getIntent().hasExtra("bookLearning")) {
            isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
        }
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        ((TextView) findViewById(R.id.textTitle)).setText(libName);

        // 파라미터 오류
        if (bookUrl == null || bookUrl.trim().length() == 0) {
            // With a missing or blank URL no task starts, so no adapter is set and neither the
            // list nor the no-data text is updated.
            return;
        }

        // First page request; later pages are started from the adapter's getView.
        new BookListAsyncTask().execute(new String[]{bookUrl});
    }

    /**
     * 도서 데이터를 비동기 호출한다.
     */
    private class BookListAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // With no URL argument it returns null, which onPostExecute handles as a communication
            // failure.
            if ( strData.length == 0 ) return null;

            String replaceUrls;
            LibropiaDataVO apiResult;

            replaceUrls = strData[0];
            // The URL is passed through LibropiaUtil.getReplacedStr with an empty string and the
            // bookLearning flag before it is fetched.
            replaceUrls = LibropiaUtil.getReplacedStr(replaceUrls, "", isBookLearning);
            apiResult = EbookData.getEbookList(replaceUrls);

            return apiResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            layoutProgress.setVisibility(View.GONE);

            if ( libropiaData != null && libropiaData.getContent() != null ) {
                // The content is cast to an ArrayList of EbookInfoVO without a check, so content
                // of another type would throw ClassCastException here.
                ArrayList<EbookInfoVO> returnList = (ArrayList<EbookInfoVO>) libropiaData.getContent();

                // Rows are appended, not replaced, so pages build up in the order they arrive.
                for (int i=0; i<returnList.size(); i++) {
                    ebookList.add(returnList.get(i));
                }

                // Next URL
                if ( libropiaData.getOption() != null ) {
                    nextUrl = (String) libropiaData.getOption();
                } else {
                    nextUrl = null;
                }
            } else {
                nextUrl = null;
            }

            layoutProgress.setVisibility(View.GONE);

            // The adapter and footer are set up once, on the first result; the footer is added
            // before setAdapter, which ListView requires on older Android versions.
            if ( ebookListAdapter == null ) {
                listBook.addFooterView(footer);
                ebookListAdapter = new EbookListArrayAdapter( getApplicationContext(), R.layout.ebook_list_cell, ebookList);
                listBook.setAdapter(ebookListAdapter);
            }

            if ( nextUrl == null ) {
                listBook.removeFooterView(footer);
            }

            // Reopened even after a failure; because a failure also sets nextUrl to null, getView
            // does not retry.
            canDataLoad = true;

            // Three outcomes: network success with result code "Y" shows the list or the no-data
            // text, success with any other code shows the server message, and anything else shows
            // the communication-error text.
            if ( libropiaData != null && libropiaData.isNetworkSuccess()) {
                String resultMsg = null;

                if ( libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y") ) {
                    // A successful response that leaves the list empty hides the list and shows
                    // the no-data message instead.
                    if ( ebookList.size() == 0 ) {
                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(getResources().getString(R.string.msg_no_data));
                    }
                    else {
                        listBook.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }

                    ebookListAdapter.notifyDataSetChanged();
                }
                else {
                    if ( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
                        resultMsg = libropiaData.getResultMsg();
                    }
                    else {
                        // Fallback text used when the server gives no message or an empty one.
                        resultMsg = "오류입니다.";
                    }

                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(resultMsg);
                }
            }
            else {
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
     * 커스텀 ListView Adapter
     */
    private class EbookListArrayAdapter extends ArrayAdapter<EbookInfoVO> {
        /**
         * The same list object as ebookList, so rows appended by onPostExecute are visible here
         * without copying.
         */
        private ArrayList<EbookInfoVO> items;
        private int rsrc;

        public EbookListArrayAdapter(Context cxt, int rsrcId, ArrayList<EbookInfoVO> arrayList) {
            super(cxt, rsrcId, arrayList);
            this.items = arrayList;
            this.rsrc = rsrcId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            MenuListViewHolder holder;

            // A new row is inflated only when no recycled view is offered; its looked-up children
            // are cached in a holder stored as the view's tag, and recycled views reuse that
            // holder.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(rsrc, parent, false);
                holder = new MenuListViewHolder();

                holder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                holder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                holder.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
                holder.textComcode = (TextView) v.findViewById(R.id.textComcode);
                holder.textCount = (TextView) v.findViewById(R.id.textCount);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (MenuListViewHolder) v.getTag();
            }

            // Positions outside the list leave the view unbound and return it as is.
            if ( items.size() > position ) {
                EbookInfoVO book = items.get(position);

                if ( book != null ) {
                    // A recycled row gets the placeholder image when the book has no thumbnail, so
                    // it never keeps the previous book's cover.
                    if ( book.getThumbnail() != null && book.getThumbnail().length() != 0 ) {
                        ImageDownloader.download(book.getThumbnail(), holder.imageBook);
                    }
                    else {
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // Null fields are set to an empty string rather than skipped, so a recycled
                    // row does not keep the previous book's text.
                    if ( book.getTitle() != null ) {
                        holder.textTitle.setText(book.getTitle());
                    }
                    else {
                        holder.textTitle.setText("");
                    }

                    if ( book.getAuthor() != null ) {
                        holder.textAuthor.setText(book.getAuthor());
                    }
                    else {
                        holder.textAuthor.setText("");
                    }

                    if ( book.getPublisher() != null ) {
                        holder.textPublisher.setText(book.getPublisher());
                    }
                    else {
                        holder.textPublisher.setText("");
                    }

                    if ( book.getComcode() != null ) {
                        holder.textComcode.setText(book.getComcode());
                    }
                    else {
                        holder.textComcode.setText("");
                    }

                    // 스크롤로 하단 위치 판단 후 다음 데이터 호출
                    if ( nextUrl != null && position == ebookList.size() - 1 && canDataLoad ) {
                        // Cleared before the task starts. For example, with 20 rows loaded,
                        // binding position 19 starts the next page, and binding row 19 again
                        // before that page arrives starts nothing.
                        canDataLoad = false;
                        new BookListAsyncTask().execute(new String[]{nextUrl});
                    }
                }
            }

            return v;
        }

        /**
         * View Holder 로서 View 재활용을 통한 View Inflate 성능 개선
         */
        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textComcode;
            public TextView textCount;
        }
    }

    /**
     * 버튼 클릭 이벤트
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the close button is handled; it ends the activity.
            switch (view.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
            }
        }
    };

    /**
     * 상세 페이지 오픈
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // The footer row's position equals ebookList.size(), so tapping the footer fails this
            // check and does nothing.
            if ( ebookList.size() > position ) {
                EbookInfoVO ebook = ebookList.get(position);

                // Rows without a detail link are ignored silently.
                if ( ebook == null || ebook.getBookInfoLink() == null || ebook.getBookInfoLink().trim().length() == 0 ) {
                    return;
                }

                // 사용자 소속도서관 libCode 조회
                String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));

                // Without a stored library code a tap does nothing, not even the login prompt.
                if ( libCode == null || libCode.trim().length() == 0 ) {
                    return;
                }

                // LibropiaUtil decides from the library code whether the detail may open;
                // otherwise the login window is shown for that library.
                boolean canShowDetail = LibropiaUtil.canShowEbookDetail(EBookListActivity.this, libCode);

                if ( canShowDetail ) {
                    Intent intent = new Intent(EBookListActivity.this, EBookDetailActivity.class);

                    intent.putExtra("bookTitle", ebook.getTitle());
                    intent.putExtra("detailUrl", ebook.getBookInfoLink());
                    intent.putExtra("libName", libName);

                    startActivity(intent);
                }
                else {
                    LibropiaUtil.showLoginWindow(EBookListActivity.this, libCode, true);
                }
            }
        }
    };
}
