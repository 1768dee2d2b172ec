/*
 * Shows a paged list of books that have one-line comments, fetched from a web service in pages of
 * ITEMS_PER_PAGE and sorted by one of three sort buttons. onCreate reads the intent extras and
 * starts the first DataAsyncTask, and that task's onPostExecute appends each page to listData,
 * creating the footer and adapter on the first page only. The adapter's getView starts the next
 * page when the last row is bound and the server reports more rows. A sort button resets paging
 * through initList and refetches with a new searchType. The shared canDataLoad flag keeps loads
 * from overlapping, and tapping a row opens UserCommentBookDetailActivity.
 */
package eco.app.libropia.v2.social.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

/**************************************************************************************************
 * 설  명 : 한줄감상평 - 한줄감상평 도서 목록
 **************************************************************************************************/
public class UserCommentBookListActivity extends AppCompatActivity {

    /**
     * Sent as pageCount on every request, and also the minimum row count before getView starts
     * paging, so a first page of fewer than 10 rows never triggers a further load.
     */
    private final int ITEMS_PER_PAGE = 10;

    /**
     * Backing list shared with the adapter, which is built over this same list in onPostExecute;
     * each page is appended here and initList clears it.
     */
    private ArrayList<UserCommentBookVO>
            listData = new ArrayList<UserCommentBookVO>();
    private ArrayAdapter<UserCommentBookVO>
            listAdapter = null;

    private LinearLayout
            layoutProgress = null;
    private ListView
            listComment = null;
    private TextView
            textNoData = null;
    private View
            footer = null;
    private Button
            btnSortDate = null,
            btnSortStar = null,
            btnSortComment = null;

    /**
     * totalCount comes from the server response; page is the page number sent as currentCount,
     * starting at 1, raised in getView and lowered again when a load fails.
     */
    private int
            totalCount = 0,
            page = 1;
    /**
     * isInit marks that the next load is a first page, so the progress overlay is shown;
     * canDataLoad is false while a DataAsyncTask is running.
     */
    private boolean
            isInit = true,
            canDataLoad = true;
    /**
     * searchType "3" matches btnSortComment, which onCreate selects by default; bookType chooses
     * the service in doInBackground and is forwarded to the detail screen.
     */
    private String
            searchType = "3",
            bookType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_comment_book_list);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        this.listComment = (ListView) findViewById(R.id.listComment);
        this.textNoData = (TextView) findViewById(R.id.textNoData);
        // The footer is inflated without a parent and is only attached when onPostExecute creates
        // the adapter.
        this.footer = layoutInflater.inflate(R.layout.listfooter, null);

        this.btnSortDate = (Button) findViewById(R.id.btnSortDate);
        this.btnSortStar = (Button) findViewById(R.id.btnSortStar);
        this.btnSortComment = (Button) findViewById(R.id.btnSortComment);

        findViewById(R.id.btnClose).setOnClickListener(this.onClick);
        this.btnSortDate.setOnClickListener(this.onClick);
        this.btnSortStar.setOnClickListener(this.onClick);
        this.btnSortComment.setOnClickListener(this.onClick);

        // The click handler reads the selected state to ignore taps on the sort that is already
        // active.
        this.btnSortComment.setSelected(true); // 디폴트 구분 설정

        this.listComment.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        this.listComment.setDividerHeight(2);
        this.listComment.setOnItemClickListener(this.onItemClick);

        // Without this extra bookType stays null, and doInBackground then uses the service for any
        // value other than "1".
        if (getIntent().hasExtra("bookType"))
            this.bookType = getIntent().getStringExtra("bookType");

        String title = "";
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");

        TextView textView = (TextView) findViewById(R.id.textTitle);
        textView.setText(title);

        // 페이지 정보로 데이터 연동
        new DataAsyncTask().execute();
    }

    // list 정보 초기화
    private void initList() {
        // Resets paging so the next DataAsyncTask requests page 1 and shows the overlay; removing
        // the footer and dropping the adapter makes onPostExecute re-add the footer and build a
        // fresh adapter, while notifyDataSetChanged first tells the list that the data is now
        // empty.
        this.page = 1;
        this.isInit = true;

        this.listData.clear();

        if (this.listComment != null)
            this.listComment.removeFooterView(this.footer); // 하단 스크롤 삭제

        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
            this.listAdapter = null;
        }
    }

    // ========================================================================
    // 기 능 : list item 연결 adapter
    // ========================================================================
    private class ListArrayAdapter extends ArrayAdapter<UserCommentBookVO> {

        /**
         * rsrc is the row layout id and items is the same list object as listData.
         */
        private int rsrc = 0;
        private ArrayList<UserCommentBookVO> items = null;

        public ListArrayAdapter(Context ctx, int textViewReourceId, ArrayList<UserCommentBookVO> objects) {
            super(ctx, textViewReourceId, objects);

            this.items = objects;
            this.rsrc = textViewReourceId;
        }

        /**
         * Reuses convertView through the holder stored in its tag; every field is set on each
         * bind, with empty text for nulls, so a recycled row never keeps the previous book's
         * values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MenuListViewHolder viewHolder = null;

            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(this.rsrc, parent, false);
                viewHolder = new MenuListViewHolder();
                viewHolder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                viewHolder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                viewHolder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                viewHolder.textPublisher = (TextView) v.findViewById(R.id.textPublisher);
                viewHolder.textPublishDate = (TextView) v.findViewById(R.id.textPublishDate);
                viewHolder.textCommentCount = (TextView) v.findViewById(R.id.textCommentCount);
                viewHolder.bookStarPoint = (RatingBar) v.findViewById(R.id.bookStarPoint);
                v.setTag(viewHolder);
            } else
                viewHolder = (MenuListViewHolder) v.getTag();

            // view 설정
            if (this.items.size() > position) {
                UserCommentBookVO item = this.items.get(position);

                if (item != null) {
                    // A null or empty thumbnail shows the no-image drawable; otherwise
                    // ImageDownloader loads the URL into the row's image view.
                    if (item.getThumbnail() != null && item.getThumbnail().length() != 0)
                        ImageDownloader.download(item.getThumbnail(), viewHolder.imageBook);
                    else
                        viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);

                    if (item.getAuthor() != null)
                        viewHolder.textAuthor.setText(item.getAuthor());
                    else
                        viewHolder.textAuthor.setText("");

                    if (item.getPublisher() != null)
                        viewHolder.textPublisher.setText(item.getPublisher());
                    else
                        viewHolder.textPublisher.setText("");

                    // The year is shown with a Korean suffix appended, and is left blank when
                    // null.
                    if (item.getPublishYear() != null)
                        viewHolder.textPublishDate.setText(item.getPublishYear() + " 발행");
                    else
                        viewHolder.textPublishDate.setText("");

                    if (item.getTitle() != null)
                        viewHolder.textTitle.setText(item.getTitle());
                    else
                        viewHolder.textTitle.setText("");

                    if (item.getTotalCommentCount() != null)
                        viewHolder.textCommentCount.setText("(" + item.getTotalCommentCount() + ")");
                    else
                        viewHolder.textCommentCount.setText("");

                    // starPoint is a primitive float, so a book whose rating was never set shows
                    // an empty bar at 0.
                    viewHolder.bookStarPoint.setRating(item.getStarPoint());
                }
            }

            // Paging trigger: with listSize 10 and totalCount 25, binding position 9 while no load
            // is running starts page 2. execute runs onPreExecute at once on the UI thread, which
            // clears canDataLoad, so later binds of the same last row do not start a duplicate
            // load.
            int listSize = listData.size();
            if (ITEMS_PER_PAGE <= listSize && totalCount > listSize && position == listSize-1 && canDataLoad) {
                page = page + 1;

                new DataAsyncTask().execute();
            }

            return v;
        }

        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textPublishDate;
            public TextView textCommentCount;
            public RatingBar bookStarPoint;
        }
    }

    /**
     * Loads one page for the current page, searchType and bookType, then merges it into the list
     * on the UI thread.
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        protected void onPreExecute() {

            super.onPreExecute();

            // Cleared before the background work starts so that getView paging and the sort
            // buttons wait until onPostExecute sets it again.
            canDataLoad = false; // 데이터 로드 중

            if (isInit) {
                isInit = false;

                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        protected LibropiaDataVO doInBackground(String... strData) {

            // 웹호출
            StringBuffer sb = new StringBuffer();
            // The request URL is the base URL resource followed by query parameters; bookType "1"
            // selects one service name, and any other value, including null, selects the other.
            sb.append(getResources().getString(R.string.url_libropia_web));
            if ("1".equals(bookType))
                sb.append("serviceName=MB_21_02_04_SERVICE");
            else
                sb.append("serviceName=MB_21_01_04_SERVICE");
            // currentCount carries the page number itself, not a row offset.
            sb.append("&currentCount=" + page);
            sb.append("&pageCount=" + ITEMS_PER_PAGE);
            sb.append("&searchType=" + searchType);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // The network call runs on the worker thread, and its result may be null, which
            // onPostExecute treats as a communication failure.
            LibropiaDataVO returnObj = SocialData.getCommentBookList(sb.toString());

            return returnObj;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @SuppressWarnings("unchecked")
        protected void onPostExecute(LibropiaDataVO libropiaData) {

            if (!isCancelled()) {

                // Rows are appended as soon as content is present, before resultCode is checked;
                // the content is cast without a check to a list of UserCommentBookVO.
                if (libropiaData != null && libropiaData.getContent() != null) {
                    ArrayList<UserCommentBookVO> returnList = new ArrayList<UserCommentBookVO>();
                    returnList = (ArrayList<UserCommentBookVO>) libropiaData.getContent();

                    for (int i=0; i<returnList.size(); ++i)
                        listData.add(returnList.get(i));

                    // When the total is absent, the previous totalCount is kept.
                    if (libropiaData.getTotalCount() != null)
                        totalCount = Integer.parseInt(libropiaData.getTotalCount());
                }

                layoutProgress.setVisibility(View.GONE);

                // A null adapter means this is the first page since start or since a sort reset;
                // addFooterView is called before setAdapter, as older Android versions require.
                if (listAdapter == null) {
                    listComment.addFooterView(UserCommentBookListActivity.this.footer);
                    listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.user_comment_book_list_cell, listData);
                    listComment.setAdapter(listAdapter);
                }

                // The footer is removed once every row is loaded, for example when totalCount is
                // 25 and listData holds 25.
                if (totalCount <= listData.size())
                    listComment.removeFooterView(footer); // 하단 스크롤 삭제

                // Re-enabled before the result is checked, so a failed page can be retried by
                // scrolling again.
                canDataLoad = true; // 데이터 로드 가능

                // On network failure the page number is rolled back so the next trigger requests
                // the same page again; page 1 is never lowered.
                if (libropiaData == null || !libropiaData.isNetworkSuccess()) { // 처리 응답 실패
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                    if (page > 1)
                        page = page - 1;
                } else {
                    // The server answered but resultCode is not "Y": its message is shown if
                    // non-empty, otherwise a default text.
                    if (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) { // 실패
                        String msg = "오류입니다.";
                        if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                            msg = libropiaData.getResultMsg();

                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(msg);
                        if (page > 1)
                            page = page - 1;
                    } else { // 한줄감상평 데이터 성공
                        // The list is hidden only when no rows are loaded at all; the server's
                        // message replaces the default no-data text when present.
                        if (listData.size() == 0) {
                            String msg = getResources().getString(R.string.msg_no_data);
                            if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                                msg = libropiaData.getResultMsg();

                            listComment.setVisibility(View.GONE);
                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);
                        } else {
                            listComment.setVisibility(View.VISIBLE);
                            textNoData.setVisibility(View.GONE);
                        }

                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // btn click
    private View.OnClickListener onClick = new View.OnClickListener() {

        // Each sort button acts only when no load is running and it is not already selected: it
        // selects itself, deselects the other two, sets searchType to "1", "2" or "3", resets the
        // list and fetches page 1. Close finishes even during a load.
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnSortDate:
                    if (canDataLoad && !v.isSelected()) {
                        btnSortDate.setSelected(true);
                        btnSortStar.setSelected(false);
                        btnSortComment.setSelected(false);

                        searchType = "1";

                        initList();

                        new DataAsyncTask().execute();
                    }
                    break;
                case R.id.btnSortStar:
                    if (canDataLoad && !v.isSelected()) {
                        btnSortDate.setSelected(false);
                        btnSortStar.setSelected(true);
                        btnSortComment.setSelected(false);

                        searchType = "2";

                        initList();

                        new DataAsyncTask().execute();
                    }
                    break;
                case R.id.btnSortComment:
                    if (canDataLoad && !v.isSelected()) {
                        btnSortDate.setSelected(false);
                        btnSortStar.setSelected(false);
                        btnSortComment.setSelected(true);

                        searchType = "3";

                        initList();

                        new DataAsyncTask().execute();
                    }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The footer row was added without data, so getItemAtPosition returns null for it and
            // the tap is ignored.
            UserCommentBookVO bookInfo = (UserCommentBookVO) parent.getItemAtPosition(position);

            if (bookInfo != null) {
                String isbn = bookInfo.getIsbn();
                // A null or blank ISBN is sent as an empty string.
                if (isbn == null || isbn.trim().length() == 0)
                    isbn = "";

                Intent intent = new Intent(UserCommentBookListActivity.this, UserCommentBookDetailActivity.class);
                intent.putExtra("bookType", bookType);							// 도서타입
                intent.putExtra("imageUrl", bookInfo.getThumbnail());			// 이미지 URL
                intent.putExtra("title", bookInfo.getTitle());					// 제목
                intent.putExtra("author", bookInfo.getAuthor());				// 저자
                intent.putExtra("isbn", isbn);									// isbn
                intent.putExtra("comcode", bookInfo.getComcode());
                intent.putExtra("comKey", bookInfo.getComKey());
                startActivity(intent);
            }
        }
    };
}
