/*
 * Shows one book's details, taken from the launching intent, above a paged list of user comments
 * fetched from a web service, and lets the signed-in user delete their own comments or open the
 * comment-writing screen. Every resume clears the list and starts a DataAsyncTask for page 1; the
 * adapter's getView starts the next page once the last loaded row is drawn and more comments
 * remain. The shared canDataLoad flag is false while any request runs, which blocks further
 * paging, writing and deleting. A successful delete clears the list and reloads it from page 1,
 * and a generation counter makes list results that were requested before a reset get dropped.
 */
package eco.app.libropia.v2.social.comment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.view.ImageZoom;

/**
 * @FileNm UserCommentBookDetailActivity.java
 * @package eco.app.libropia.v2.social.comment
 * @variable listData - 리스트 데이타, listAdapter - 리스트 아답타, layoutProgress - progress layout, listComment - 리스트뷰,<br>
 * @variable textNoData - 결과없음 텍스트뷰, textWrittenCount - 참여자 수,<br>
 * @variable isInit - 초기화여부, canDataLoad - data 로드 가능여부
 *           page - 페이지 번호, totalCount - 댓글 전체 갯수,<br>
 *           bookType - 도서타입(1:전자도서, 그 외:종이도서), imageUrl - 책 이미지, title - 책 제목, author - 책 작가,<br>
 *           isbn - 책 isbn, comcode - 이력조회용 테넌트 정보, comKey - 이력조회용 테넌트 키, userId - 사용자 아이디,<br>
 */
public class UserCommentBookDetailActivity extends AppCompatActivity {
    /**
     * Page size sent as pageCount, and the minimum list size before getView will request another
     * page.
     */
    private final int ITEMS_PER_PAGE = 10;

    /**
     * The same list object is handed to the adapter, so appending here and calling
     * notifyDataSetChanged is how new rows reach the ListView.
     */
    private ArrayList<UserCommentVO> listData = new ArrayList<UserCommentVO>();

    private ArrayAdapter<UserCommentVO> listAdapter = null;

    private LinearLayout layoutProgress = null;

    private ListView listComment = null;
    private TextView textNoData = null;

    private TextView textWrittenCount = null;

    /**
     * Loading footer; it is attached when an adapter is created and detached once every comment
     * has been loaded or the list is reset.
     */
    private View footer;

    /**
     * Total reported by the server; compared with listData.size() to decide whether more pages
     * exist and whether the footer stays.
     */
    private int totalCount = 0;
    private int page = 1;
    /**
     * True only until the first list task of a reset starts, so the full-screen progress layout
     * appears for page 1 and not for later pages.
     */
    private boolean isInit = true;
    private boolean canDataLoad = true;
    /**
     * Bumped by initList; each DataAsyncTask captures it when constructed and discards its result
     * if it no longer matches.
     */
    private int listGeneration = 0;

    private String bookType = null;
    private String imageUrl = "";
    private String title = "";
    private String author = "";
    private String isbn = "";
    private String comcode = "";
    private String comKey = "";
    /**
     * Compared with each comment's user id to decide whether that row shows a delete button.
     */
    private String userId = null;

    /**
     * @protected
     * @method name onCreate
     * @discription Called when the activity is first created.
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the book extras, fills the header and stores the user id; the comment list itself
        // is loaded in onResume, not here.
        super.onCreate(savedInstanceState);
        // 화면 생성
        setContentView(R.layout.user_comment_book_detail);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        this.listComment = (ListView)findViewById(R.id.listComment);
        this.textNoData = (TextView) findViewById(R.id.textNoData);

        this.textWrittenCount = (TextView) findViewById(R.id.textWrittenCount);

        // Inflated with no parent because it is only attached through addFooterView when an
        // adapter is created.
        this.footer = layoutInflater.inflate(R.layout.listfooter, null);

        //버튼 리스너
        findViewById(R.id.btnWriteComment).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);

        //라인..
        this.listComment.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        this.listComment.setDividerHeight(2);

        //파라메터 - 도서타입 (1:전자도서 , 그 외:종이도서)
        if(this.getIntent().hasExtra("bookType")) {
            // Only "1" is treated as an e-book; any other value, or no extra, uses the paper-book
            // services and title.
            this.bookType = this.getIntent().getStringExtra("bookType");
        }

        //도서 이미지
        if(this.getIntent().hasExtra("imageUrl")) {
            this.imageUrl = this.getIntent().getStringExtra("imageUrl");
        }

        //도서 제목
        if(this.getIntent().hasExtra("title")) {
            this.title = this.getIntent().getStringExtra("title");
        }

        //도서 저자
        if(this.getIntent().hasExtra("author")) {
            this.author = this.getIntent().getStringExtra("author");
        }

        //도서  isbn
        if(this.getIntent().hasExtra("isbn")) {
            this.isbn = this.getIntent().getStringExtra("isbn");
        }

        //도서 이력조회용 테넌트 정보
        if(this.getIntent().hasExtra("comcode")) {
            this.comcode = this.getIntent().getStringExtra("comcode");
        }

        //도서 이력조회용 테넌트 키
        if(this.getIntent().hasExtra("comKey")) {
            this.comKey = this.getIntent().getStringExtra("comKey");
        }

        // getStringExtra returns null when the extra is present but holds null; these three values
        // are concatenated into request URLs, where a null would become the text "null", so they
        // are forced to empty strings.
        if(this.comcode == null) {
            this.comcode = "";
        }

        if(this.comKey == null) {
            this.comKey = "";
        }

        if(this.isbn == null) {
            this.isbn = "";
        }

        //도서 타이틀
        if(this.title != null && this.title.trim().length() != 0) {
            // Window title uses the book title when it has non-blank text, otherwise a fixed
            // generic title.
            this.setTitle(this.title + "의 이용자 댓글 보기");
        } else {
            this.setTitle("이용자 댓글 도서 상세보기");
        }

        //도서제목
        String titleText = "일반도서 댓글";
        if(this.bookType != null && this.bookType.equals("1")) {
            titleText = "전자책 댓글";
        }

        ((TextView) findViewById(R.id.textTitle)).setText(titleText);

        // Fetched once here; a login change while this screen is open is not seen until it is
        // recreated.
        this.userId = LibropiaUtil.getUserId(getApplicationContext(), false, false);

        //도서 상세 셋팅
        this.setBookDetail();
    }

    /**
     * @protected
     * @method name onResume
     * @discription App is come forground
     */
    protected void onResume() {
        // Runs on first start and on every return to the foreground, for example after the
        // comment-writing screen closes, so the list is always rebuilt from page 1.
        super.onResume();
        this.initList();
        DataAsyncTask tsAsyncTask = new DataAsyncTask();
        tsAsyncTask.execute();
    }

    /**
     * @private
     * @method name setBookDetail
     * @discription 책 상세 보기 셋팅
     */
    private void setBookDetail() {
        //이미지셋팅
        ImageView imageBook = (ImageView)findViewById(R.id.imageBook);

        // A blank or null URL falls back to the bundled no-image drawable instead of starting a
        // download.
        if(this.imageUrl != null && this.imageUrl.trim().length() != 0) {
            ImageDownloader.download(this.imageUrl, imageBook);
        } else {
            imageBook.setImageResource(R.drawable.ebook_book_noimages);
        }

        //타이틀 셋팅
        ((TextView)findViewById(R.id.textBookTitle)).setText(this.title);
        //작가셋팅
        ((TextView)findViewById(R.id.textAuthor)).setText(this.author);
        //ISBN셋팅
        ((TextView)findViewById(R.id.textIsbn)).setText("ISBN : " +this.isbn);
    }

    /**
     * @private
     * @method name initList
     * @discription 리스트 초기화
     */
    private void initList() {
        // Resets paging to page 1, re-arms the first-load progress and invalidates any list task
        // still in flight by bumping the generation.
        this.page = 1;
        this.isInit = true;
        ++this.listGeneration;

        this.listData.clear();

        if(this.listComment != null) {
            // The footer is detached here because the next DataAsyncTask re-adds it when it
            // creates a fresh adapter; leaving it would attach it twice.
            this.listComment.removeFooterView(this.footer);
        }

        if(this.listAdapter != null) {
            // The old adapter is told the list is now empty before being dropped, so the ListView
            // stops drawing rows that no longer exist; a null adapter makes the next load build a
            // new one.
            this.listAdapter.notifyDataSetChanged();
            this.listAdapter = null;
        }
    }

    /**
     * @private
     * @method name showDeleteMsg
     * @discription 글삭제 메세지창 open
     * @param writeDate
     */
    private void showDeleteMsg(final String writeDate) {
        // Building and showing the dialog can throw BadTokenException if the activity window is no
        // longer valid; that case is only logged.
        try {
            String msg = "삭제 하시겠습니까?";
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // 제목셋팅
            alertDialog.setTitle("알림");
            // AlertDialog 셋팅
            alertDialog.setMessage(msg);
            // OK 버튼 생성
            alertDialog.setPositiveButton("삭제",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts the delete request with the comment's write date,
                            // which is the only value the request sends to identify the comment.
                            dialog.dismiss();
                            //글삭제
                            CommentDelAsyncTask tsAsyncTask = new CommentDelAsyncTask();
                            tsAsyncTask.execute(writeDate);
                        }
                    });
            //캔슬버튼생성
            alertDialog.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // 다이얼로그 보여주기
            alertDialog.setCancelable(false);
            // setCancelable(false) forces the user to choose one of the two buttons; back-press or
            // an outside touch will not close the dialog.
            alertDialog.create();
            alertDialog.show();
        } catch(WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * @inner
     * @FileNm UserCommentBookDetailActivity.java
     * @class UserCommentBookDetailActivity.java
     * @discription ListView를 만들 기 위해 추가한 Adapter
     */
    private class ListArrayAdapter extends ArrayAdapter<UserCommentVO> {
        /**
         * Same list instance as listData, since the activity passes listData to the constructor.
         */
        private ArrayList<UserCommentVO> items;
        private int rsrc;

        public ListArrayAdapter(Context context, int textViewResourceId,
                                ArrayList<UserCommentVO> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.rsrc = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a new view is inflated and its child views cached in a
            // holder only when convertView is null; otherwise the cached holder is reused.
            MenuListViewHolder holder;

            //홀더생성
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(this.rsrc, parent, false);

                holder = new MenuListViewHolder();
                holder.imageUser = (ImageButton) convertView.findViewById(R.id.imageUser);
                holder.textWriter = (TextView) convertView.findViewById(R.id.textWriter);
                holder.textContent = (TextView) convertView.findViewById(R.id.textContent);
                holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
                holder.btnDel = (Button) convertView.findViewById(R.id.btnDel);
                //별점
                holder.bookStarPoint = (RatingBar) convertView.findViewById(R.id.bookStarPoint);

                convertView.setTag(holder);
            } else {
                holder = (MenuListViewHolder)convertView.getTag();
            }

            // Guards against a position past the backing list; in that case the recycled row keeps
            // its previous contents.
            if(this.items.size() > position) {
                final UserCommentVO vo = this.items.get(position);
                if(vo != null) {
                    if(vo.getUserProfile() != null && vo.getUserProfile().length() != 0) {
                        // Profile images whose URL contains "default$.png" are still downloaded,
                        // but get no zoom listener.
                        ImageDownloader.download(vo.getUserProfile(), holder.imageUser);
                        if(!vo.getUserProfile().contains("default$.png")) {
                            final ImageView imageView = holder.imageUser;
                            holder.imageUser.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    Drawable drawable = imageView.getDrawable();
                                    //이미지 클릭
                                    ImageZoom imageZoom = new ImageZoom();
                                    imageZoom.zoomImageFromThumb(UserCommentBookDetailActivity.this, imageView, drawable);
                                }
                            });
                        } else {
                            // Listeners are cleared explicitly in these branches because a
                            // recycled row may still carry a zoom listener from an earlier
                            // comment.
                            holder.imageUser.setOnClickListener(null);
                        }
                    } else {
                        if(holder.imageUser != null) {
                            holder.imageUser.setOnClickListener(null);
                            // With no profile URL, a comment whose sex field is "f" in any case
                            // gets the women's icon, and any other value or null gets the default
                            // icon.
                            if(vo.getUserSex() != null && vo.getUserSex().equalsIgnoreCase("f")) {
                                holder.imageUser.setImageResource(R.drawable.user_icon_w);
                            } else {
                                holder.imageUser.setImageResource(R.drawable.user_icon);
                            }
                        }
                    }

                    //댓글..
                    if(vo.getCommentBody() != null) {
                        holder.textContent.setText(vo.getCommentBody());
                    } else {
                        holder.textContent.setText("");
                    }

                    //작성자..
                    if(vo.getUserId() != null) {
                        // The writer name is shown only when the comment has a user id; a comment
                        // without one shows an empty writer.
                        holder.textWriter.setText(vo.getWriter());
                    } else {
                        holder.textWriter.setText("");
                    }

                    //작성일..
                    if(vo.getWriteDate() != null) {
                        holder.textDate.setText(vo.getWriteDate());
                    } else {
                        holder.textDate.setText(vo.getWriteDate());
                    }

                    //평점셋팅
                    holder.bookStarPoint.setRating(vo.getStarPoint());

                    //글삭제셋팅
                    if(vo.getUserId() != null && vo.getUserId().equals(userId) && vo.getWriteDate() != null && vo.getWriteDate().trim().length() != 0) {
                        // The delete button appears only on the current user's own comments that
                        // have a non-blank write date; the date is stored as the button's tag for
                        // the shared click handler to read.
                        holder.btnDel.setVisibility(View.VISIBLE);
                        holder.btnDel.setOnClickListener(onClick);
                        holder.btnDel.setTag(vo.getWriteDate());
                    } else {
                        // Hiding the button and clearing the tag is required for recycled rows,
                        // otherwise a reused view could offer to delete another comment.
                        holder.btnDel.setVisibility(View.GONE);
                        holder.btnDel.setTag(null);
                    }
                }
            }

            // Next-page trigger: with 25 comments in total and 10 loaded, drawing position 9
            // satisfies 10 <= 10, 25 > 10 and 9 == 9, so page becomes 2 and a request starts; once
            // 25 are loaded, 25 > 25 fails and no further request starts.
            int listItemSize = listData.size();
            if(ITEMS_PER_PAGE <= listItemSize && totalCount > listItemSize && position == (listItemSize - 1)) {
                // canDataLoad stays false until the running task finishes, so redrawing the last
                // row during a load does not start a second request for the same page.
                if(canDataLoad) {
                    //다음페이지 데이터 로드
                    ++page;
                    DataAsyncTask tsAsyncTask = new DataAsyncTask();
                    tsAsyncTask.execute();
                }
            }

            return convertView;
        }

        /**
         * @discription 댓글 셀의 뷰 홀더
         *
         */
        public class MenuListViewHolder {
            //이용자 이미지
            public ImageButton imageUser = null;
            //작성자
            public TextView textWriter = null;
            //댓글
            public TextView textContent = null;
            //댓글 작성일
            public TextView textDate = null;
            //글삭제버튼
            public Button btnDel = null;
            //별점
            public RatingBar bookStarPoint = null;
        }
    }
    /**
     * @private
     * @constructor CommentDelAsyncTask
     * @discription 댓글 삭제 웹서비스 태우기
     *
     */
    private class CommentDelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            //로딩프로그레스 추가하기
            super.onPreExecute();
            // Blocks paging, writing and deleting while the delete request is running.
            canDataLoad = false;
            //프로그레스불러오기
            layoutProgress.setVisibility(View.VISIBLE);
        }
        protected LibropiaDataVO doInBackground(String... strArgs) {
            if(strArgs.length == 0){
                // Without a write date the task returns null, which onPostExecute reports as a
                // communication error.
                return null;
            }

            // The write date is encoded before being appended, because it is placed directly into
            // the query string.
            String writeDate = LibropiaUtil.getEncodedStr(strArgs[0]);

            StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            // bookType is not null-checked here; the delete button handler only opens the dialog
            // when bookType is not null.
            if(bookType.equals("1")) {
                sb.append("serviceName=MB_21_02_03_SERVICE");
            } else {
                sb.append("serviceName=MB_21_01_03_SERVICE");
            }
            // This request gets the user id through a different getUserId argument combination
            // than onCreate and sends encryptFromId=Y with it.
            sb.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&writeDate="+writeDate);

            LibropiaDataVO vo = LibropiaData.getSimpleJsonResult(sb.toString());
            return vo;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(LibropiaDataVO result) {
            layoutProgress.setVisibility(View.GONE);
            // Re-enabled before initList so the reload started below, and later paging, are not
            // blocked.
            canDataLoad = true;
            if(result != null && result.isNetworkSuccess()) {
                if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    String errMsg = "삭제 되었습니다.";
                    LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", errMsg, "확인");
                    //초기화
                    initList();

                    // After a successful delete the list is cleared and reloaded from page 1, so
                    // the totals and the rows reflect the server's state.
                    DataAsyncTask tsAsyncTask = new DataAsyncTask();
                    tsAsyncTask.execute();
                } else {
                    // A failed delete keeps the current list and shows the server's message, or a
                    // generic error when the message is null or empty.
                    String errMsg = "오류입니다.";
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        errMsg = result.getResultMsg();
                    }
                    LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "오류", errMsg, "확인");
                }
            } else {
                LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "오류", UserCommentBookDetailActivity.this.getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }

    /**
     * @private
     * @constructor DataAsyncTask
     * @discription 댓글 목록 웹서비스 태우기
     *
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        /**
         * Captured when the task is constructed on the main thread, so it records the list
         * generation the request belongs to.
         */
        private final int generation = listGeneration;

        @Override
        protected void onPreExecute() {
            //로딩프로그레스 추가하기
            super.onPreExecute();
            canDataLoad = false;
            // Only the first load after initList shows the full-screen progress; later pages show
            // only the list footer.
            if(isInit) {
                isInit = false;
                //프로그레스불러오기
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }
        protected LibropiaDataVO doInBackground(String... strArgs) {
            StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            if("1".equals(bookType)) {
                sb.append("serviceName=MB_21_02_02_SERVICE");
            } else {
                sb.append("serviceName=MB_21_01_02_SERVICE");
            }
            // page is sent as currentCount and ITEMS_PER_PAGE as pageCount, so page 2 asks for the
            // second block of 10 comments.
            sb.append("&currentCount="+page);
            sb.append("&pageCount="+ITEMS_PER_PAGE);
            sb.append("&bookIsbn="+isbn);
            sb.append("&comCode="+comcode);
            sb.append("&comKey="+comKey);
            sb.append("&deviceType="+getResources().getString(R.string.device_type));

            LibropiaDataVO userData = SocialData.getCommentList(sb.toString());
            return userData;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(LibropiaDataVO result) {
            // Drops results for a list that has been reset since the request started, so a late
            // page cannot be appended to the freshly cleared list.
            if (isCancelled() || generation != listGeneration){
                return;
            }

            if(result != null && result.getContent() != null) {
                // The content is assumed to be an ArrayList of UserCommentVO; rows are appended
                // after those already loaded, which keeps the earlier pages.
                ArrayList<UserCommentVO> returnList = (ArrayList<UserCommentVO>)result.getContent();
                for(int i=0; i<returnList.size(); i++) {
                    listData.add(returnList.get(i));
                }

                // totalCount keeps its previous value when the server sends no total, and a result
                // without content clears the participant-count text.
                if(result.getTotalCount() != null) {
                    //전체 카운트
                    totalCount = Integer.parseInt(result.getTotalCount());

                    //전체 댓글 수 셋팅
                    textWrittenCount.setText("참여자 수 "+totalCount+" 명");
                }
            } else {
                textWrittenCount.setText("");
            }
            //프로그레스감추기
            layoutProgress.setVisibility(View.GONE);

            // A null adapter means this is the first load since initList, so the footer is
            // attached before setAdapter and a new adapter wraps listData.
            if(listAdapter == null) {
                //푸터 붙이기
                listComment.addFooterView(footer);
                //어댑터 생성
                listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.user_comment_book_detail_cell, listData);
                //리스트뷰에 연동
                listComment.setAdapter(listAdapter);
            }

            // Removes the footer once everything is loaded; with no total ever received,
            // totalCount is 0 and the footer is removed right away.
            if(totalCount <= listData.size()) {
                listComment.removeFooterView(footer);
            }

            // Set before the result checks, so paging and buttons are enabled again even when the
            // server reports an error.
            canDataLoad = true;

            if(result != null && result.isNetworkSuccess()) {
                if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
                    // An empty successful result hides the list and shows the server's message, or
                    // the default no-data text.
                    if(listData.size() == 0) {
                        String errMsg = getResources().getString(R.string.msg_no_data);
                        if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                            errMsg = result.getResultMsg();
                        }
                        listComment.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(errMsg);
                    } else {
                        listComment.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }

                    // The adapter is notified only on success; on an error branch any appended
                    // rows appear only when the list is next redrawn.
                    listAdapter.notifyDataSetChanged();
                } else {
                    String errMsg = "오류입니다.";
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0) {
                        errMsg = result.getResultMsg();
                    }
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(errMsg);
                }
            } else {
                // A null result or a network failure shows the communication-error message in the
                // no-data text view; the list is left visible.
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * @private
     * @method name onClick
     * @discription 버튼 리스너
     *
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                //댓글작성하기
                case R.id.btnWriteComment:
                    // Writing is allowed only when no request is running and both an ISBN and a
                    // book type are known, because the writing screen receives both along with the
                    // tenant values.
                    if(canDataLoad) {
                        if(isbn == null || isbn.trim().length() == 0 || bookType == null) {
                            LibropiaUtil.showMsgWindow(UserCommentBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
                            break;
                        }

                        Intent intent = new Intent(UserCommentBookDetailActivity.this, UserCommentRegistActivity.class);
                        intent.putExtra("isbn", isbn);
                        intent.putExtra("bookType", bookType);
                        intent.putExtra("comcode", comcode);
                        intent.putExtra("comKey", comKey);
                        UserCommentBookDetailActivity.this.startActivity(intent);
                    }
                    break;
                //글 닫기
                case R.id.btnClose:
                    //글상세 액티비티 종료
                    UserCommentBookDetailActivity.this.finish();
                    break;
                //글삭제하기
                case R.id.btnDel:
                    // The tag is the write date set in getView, and the bookType check covers the
                    // delete task, which calls equals on bookType without its own null check.
                    if(canDataLoad && view.getTag() != null && bookType != null) {
                        final String writeDate = (String)view.getTag();
                        //글삭제dialog창
                        showDeleteMsg(writeDate);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
