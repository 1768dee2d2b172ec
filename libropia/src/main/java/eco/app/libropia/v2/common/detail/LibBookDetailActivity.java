/*
 * Shows one library holding of a book: it fetches the record from the detail URL in the launching
 * intent, fills the screen from it, and turns each button into an action on that record.
 * BookDetailAsyncTask stores the record in the shared bookDetail field and then calls setContent.
 * Every click handler reads that field, guarded by canBtnClick, which each task clears in
 * onPreExecute and sets again in onPostExecute. Reservation, e-book loan and call-number sending
 * run as AsyncTask subclasses; interlibrary loan and the btnUnman request open other screens, and
 * an OK result from those starts a fresh load. Actions that need a login ask LibropiaUtil.canUse
 * first and open its login window when the answer is false; a login confirmed through
 * LOGIN_ACTIVITY makes the screen return RESULT_OK when it closes.
 */
package eco.app.libropia.v2.common.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookIpIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.push.PushDialogActivity;

import kr.co.obrinex.common.image.ImageDownloader;

/**
 * The tasks are inner classes, so their onPreExecute and onPostExecute read and write this
 * activity's fields on the UI thread; only doInBackground runs on a worker thread.
 */
public class LibBookDetailActivity extends AppCompatActivity
{
    /**
     * Stays null until BookDetailAsyncTask delivers a record, and is set back to null before a
     * reload after request ILL_ACTIVITY or MUIN_ACTIVITY. The click handlers test it before use.
     */
    private LibBookDetailVO bookDetail = null;

    /**
     * Container of all book fields; hidden whenever the load fails or the server answers with
     * anything but a usable record.
     */
    private LinearLayout layoutBookInfo = null;
    /**
     * Overlay shown while any task of this activity runs, and also driven by the WebView progress
     * during an OPMS e-book loan.
     */
    private LinearLayout layoutProgress = null;
    /**
     * Shown in place of layoutBookInfo, carrying either the communication-failure text or the
     * server's result message.
     */
    private TextView textNoData = null;
    /**
     * Handed to AddFavoriteAsyncTask together with layoutProgress when the favorite label is
     * tapped.
     */
    private TextView textFavoriteCount = null;
    /**
     * Base URL of the detail request, read once from the intent and reused unchanged for every
     * reload.
     */
    private String detailUrl = null;

    /**
     * Shown as the header text and forwarded as the libName extra to the ILL and btnUnman screens.
     */
    private String libName = null;
    /**
     * Any non-blank value hides btnAddShelf; a blank or absent value leaves it visible and
     * clickable.
     */
    private String serviceType = null;

    /**
     * False while one of this activity's own tasks runs, so record actions are dropped until
     * onPostExecute; btnClose and btnFaceBook do not check it.
     */
    private boolean canBtnClick = true;
    /**
     * Set only by an OK result for LOGIN_ACTIVITY and read only by finishDetailActivity.
     */
    private boolean isLoggedInThisWindow = false;
    /**
     * Library of this record: the login target for reservation, ILL, btnUnman and e-book loan, a
     * parameter of SignAsyncTask, and the key that decides whether sendReqSign is shown.
     */
    private String libCode = null;

    //================================================================================
    // 이벤트 처리
    //================================================================================

    private View.OnClickListener onClick = new View.OnClickListener()
    {
        // Dispatches on the view id. Most cases act only when canBtnClick is true and a record is
        // loaded, so a tap during a load, or after a failed load, is dropped without a message.
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // This listener is attached only when serviceType is blank, so the case is reached
                // only in that mode.
                case R.id.btnAddShelf :
                    if(canBtnClick && bookDetail != null)
                    {
                        // A blank ISBN shows a message instead of opening the shelf screen; the
                        // same check guards the review list and the favorite label.
                        if(bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0)
                        {
                            String reserveLibCode = libCode;
                            BookDetailEvent.goToBookAddShelf(LibBookDetailActivity.this, "0", reserveLibCode, bookDetail.getBookIsbn(), null, null, bookDetail.getSaveInfo());

                        }
                        else
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
                        }
                    }
                    break;
                // Unlike the shelf, review and favorite actions, the comment screen opens even
                // when the ISBN is blank.
                case R.id.btnComment :
                    if(canBtnClick && bookDetail != null)
                    {
                        BookDetailEvent.goToComment(LibBookDetailActivity.this, "0", bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(), null, null);
                    }
                    break;
                case R.id.btnReviewCount :
                    if(canBtnClick && bookDetail != null)
                    {
                        if(bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0)
                        {
                            BookDetailEvent.goToReviewList(LibBookDetailActivity.this, "0", bookDetail.getBookIsbn(), null, null);
                        }
                        else
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
                        }
                    }
                    break;
                case R.id.btnClose :
                    finishDetailActivity();
                    break;
                // The favorite request gets the overlay and the count label passed in; canBtnClick
                // is not cleared while it runs, because that task is not one of this activity's
                // inner classes.
                case R.id.textFavoriteCount :
                    if(canBtnClick && bookDetail != null)
                    {
                        if(bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0)
                        {
                            AddFavoriteAsyncTask addFavTask = new AddFavoriteAsyncTask(LibBookDetailActivity.this, layoutProgress, textFavoriteCount);
                            addFavTask.execute(bookDetail.getBookIsbn());
                        }
                        else
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
                        }
                    }

                    break;
                // A selected button means setContent found reservation unavailable, and the tap is
                // ignored. The checks then run in this order: library code, reservation URL,
                // library lookup, login, confirmation dialog.
                case R.id.btnReservation :
                    if(canBtnClick && bookDetail != null && !v.isSelected())
                    {
                        String reserveLibCode = libCode;

                        if(reserveLibCode == null || reserveLibCode.trim().length() == 0)
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                            return;
                        }


                        // With no reservation URL in the record the tap ends here without any
                        // message.
                        if(bookDetail.getReservationUrl() != null && bookDetail.getReservationUrl().trim().length() != 0)
                        {
                            // canUse returns an array whose first element is the Boolean login
                            // state; both of the first two elements must be non-null, otherwise
                            // the library is reported as not found.
                            Object[] objs = LibropiaUtil.canUse(getApplicationContext(), reserveLibCode, "login");

                            if(objs == null || objs[0] == null || objs[1] == null)
                            {
                                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                                return;
                            }

                            boolean canUse = (Boolean)objs[0];

                            if(!canUse)
                            {
                                // The handler returns after opening the login window; the
                                // reservation is not resumed afterwards, so the user has to tap
                                // again.
                                LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, reserveLibCode, false);
                                return;
                            }

                            // The book title is passed as the message argument; the dialog appends
                            // its question, and only the positive button starts
                            // BookReserveAsyncTask.
                            showReservationMsgWindow(LibBookDetailActivity.this, "알림", bookDetail.getTitle());
                        }
                    }

                    break;
                // setContent leaves btnIll unselected when either IsIllTransUse or IsLIllTransUse
                // is Y. A blank registration code later ends the tap silently.
                case R.id.btnIll :
                    if(canBtnClick && bookDetail != null && !v.isSelected())
                    {
                        String illLibCode = libCode;

                        if(illLibCode == null || illLibCode.trim().length() == 0)
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                            return;
                        }


                        if(bookDetail.getRegCode() != null && bookDetail.getRegCode().trim().length() != 0)
                        {
                            Object[] objs = LibropiaUtil.canUse(getApplicationContext(), illLibCode, "login");

                            if(objs == null || objs[0] == null || objs[1] == null)
                            {
                                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                                return;
                            }

                            boolean canUse = (Boolean)objs[0];

                            if(!canUse)
                            {
                                LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, illLibCode, false);
                                return;
                            }

                            Intent intent = null;
                            // IsLIllTransUse Y chooses LibBookIpIllActivity, which also gets
                            // speciesKey and takes appendixLoanYn from getBookAppendixLillUseYn.
                            // Otherwise LibBookIllActivity gets appendixLoanYn from
                            // getBookAppendixLoanUseYn and no speciesKey, so a record with only
                            // IsIllTransUse Y lands there.
                            if(bookDetail.getIsLIllTransUse() != null && bookDetail.getIsLIllTransUse().equalsIgnoreCase("Y"))
                            {
                                intent = new Intent(LibBookDetailActivity.this, LibBookIpIllActivity.class);
                                intent.putExtra("libName", libName);
                                intent.putExtra("bookTitle", bookDetail.getTitle());
                                intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
                                intent.putExtra("bookPublisher", bookDetail.getPublisher());

                                intent.putExtra("haveLibName", bookDetail.getLibName());
                                // haveLibCode is the libCode from the intent, not the library code
                                // stored in the record.
                                intent.putExtra("haveLibCode", illLibCode);
                                intent.putExtra("regNo", bookDetail.getRegNo());
                                intent.putExtra("bookKey", bookDetail.getBookKey());
                                intent.putExtra("speciesKey", bookDetail.getBookSpeciesKey());
                                intent.putExtra("appendixLoanYn", bookDetail.getBookAppendixLillUseYn());
                            }
                            else
                            {
                                intent = new Intent(LibBookDetailActivity.this, LibBookIllActivity.class);
                                intent.putExtra("libName", libName);
                                intent.putExtra("bookTitle", bookDetail.getTitle());
                                intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
                                intent.putExtra("bookPublisher", bookDetail.getPublisher());

                                intent.putExtra("haveLibName", bookDetail.getLibName());
                                intent.putExtra("haveLibCode", illLibCode);
                                intent.putExtra("regNo", bookDetail.getRegNo());
                                intent.putExtra("bookKey", bookDetail.getBookKey());
                                intent.putExtra("appendixLoanYn", bookDetail.getBookAppendixLoanUseYn());
                            }

                            // Request code ILL_ACTIVITY is handled in onActivityResult, which reloads the
                            // record on RESULT_OK.
                            startActivityForResult(intent, GlobalVariable.ILL_ACTIVITY);
                        }
                    }

                    break;
               // Gated like btnIll: the selected state comes from getIsUnmanUse, and a blank
               // registration code ends the tap silently.
               case R.id.btnUnman :
                   if(canBtnClick && bookDetail != null && !v.isSelected())
                   {
                       String muinLibCode = libCode;

                       if(muinLibCode == null || muinLibCode.trim().length() == 0)
                       {
                           LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                           return;
                       }


                       if(bookDetail.getRegCode() != null && bookDetail.getRegCode().trim().length() != 0)
                       {
                           Object[] objs = LibropiaUtil.canUse(getApplicationContext(), muinLibCode, "login");

                           if(objs == null || objs[0] == null || objs[1] == null)
                           {
                               LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                               return;
                           }

                           boolean canUse = (Boolean)objs[0];

                           if(!canUse)
                           {
                               LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, muinLibCode, false);
                               return;
                           }

                           Intent intent = new Intent(LibBookDetailActivity.this, LibBookMuinActivity.class);
                           intent.putExtra("libName", libName);
                           intent.putExtra("bookTitle", bookDetail.getTitle());
                           intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
                           intent.putExtra("bookPublisher", bookDetail.getPublisher());

                           intent.putExtra("haveLibName", bookDetail.getLibName());
                           intent.putExtra("haveLibCode", muinLibCode);
                           intent.putExtra("bookKey", bookDetail.getBookKey());
                           // Both codes travel to the next screen: haveLibCode from the intent and
                           // bookLibCode from the record itself.
                           intent.putExtra("bookLibCode", bookDetail.getLibCode());
                           intent.putExtra("appendixLoanYn",  bookDetail.getBookAppendixLoanUseYn());
                           // Request code MUIN_ACTIVITY is handled like ILL_ACTIVITY: an OK result reloads the record.
                           startActivityForResult(intent, GlobalVariable.MUIN_ACTIVITY);
                       }
                   }
                   break;
                // Opens the URL carried by the record; a blank URL shows a message instead.
                case R.id.btnAladin:
                    if(canBtnClick && bookDetail != null)
                    {
                        if(bookDetail.getAladinUrl() != null && bookDetail.getAladinUrl().trim().length() != 0)
                        {
                            BookDetailEvent.goToAladin(LibBookDetailActivity.this, bookDetail.getAladinUrl());
                        }
                        else
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
                        }
                    }
                    break;
                // No field is checked here, so blank or null values reach BookDetailEvent exactly
                // as the record holds them; the btnKakaoTalk case does the same.
                case R.id.btnKakao:
                    if(canBtnClick && bookDetail != null)
                    {
                        BookDetailEvent.goToKakaoStrory(LibBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
                    }
                    break;
                case R.id.btnKakaoTalk:
                    if(canBtnClick && bookDetail != null)
                    {
                        BookDetailEvent.goToKakaoTalk(LibBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
                    }
                    break;

                // The button has a listener but this case does nothing, so a tap is consumed
                // without effect.
                case R.id.btnFaceBook:
                    break;
                // The listener is attached only in setContent, and only for e-book records. Here a
                // selected button means EbookLendingYn was not Y, and the user is pointed to the
                // e-book menu of the main screen.
                case R.id.btnLoanEbook:
                    if(canBtnClick && bookDetail != null)
                    {
                        boolean isSelected = findViewById(R.id.btnLoanEbook).isSelected();
                        if(isSelected)
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "메인화면의 전자책 메뉴에서 이용하시기 바랍니다.", "확인");
                        }
                        else
                        {
                            String ebookLibCode = libCode;

                            // Login is checked before the loan URL, so a user who is not logged in
                            // sees the login window even when the record has no loan URL.
                            Object[] objs = LibropiaUtil.canUse(getApplicationContext(), ebookLibCode, "login");

                            if(objs == null || objs[0] == null || objs[1] == null)
                            {
                                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
                                return;
                            }

                            boolean canUse = (Boolean)objs[0];

                            if(!canUse)
                            {
                                LibropiaUtil.showLoginWindow(LibBookDetailActivity.this, ebookLibCode, false);
                                return;
                            }

                            if(bookDetail.getEbookLentServiceUrl() != null && bookDetail.getEbookLentServiceUrl().trim().length() != 0)
                            {
                                // The URL can contain the ##userId## placeholder; getReplacedStr
                                // fills it in later, on the worker thread of LoanEbookAsyncTask.
                                showEbookLoanMsgWindow(bookDetail.getTitle(), bookDetail.getEbookLentServiceUrl());
                            }
                            else
                            {
                                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 URL을 찾을 수 없습니다.", "확인");
                            }
                        }
                    }
                    break;
                // sendReqSign has a listener only for the library codes listed in onCreate, so
                // this case is reached only for those.
                case R.id.sendReqSign :
                    if(canBtnClick && bookDetail != null)
                    {
                        // SignAsyncTask reads libCode and bookDetail straight from the activity,
                        // which is why no arguments are passed.
                        SignAsyncTask task = new SignAsyncTask();
                        task.execute();
                    }
                    break;
                default :
                    break;
            }
        }
    };


    //================================================================================
    // 초기화 구문
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_book_detail);

        // A non-blank bookTitle extra becomes the title plus a suffix; a missing or blank one
        // gives the generic title.
        if(getIntent().hasExtra("bookTitle") && getIntent().getStringExtra("bookTitle") != null && getIntent().getStringExtra("bookTitle").trim().length() != 0)
        {
            setTitle(getIntent().getStringExtra("bookTitle")+" 상세보기");
        }
        else
        {
            setTitle("도서 상세보기");
        }

        // Each extra is read only when present, so an absent one leaves its field at null.
        if(getIntent().hasExtra("detailUrl"))
        {
            detailUrl = getIntent().getStringExtra("detailUrl");
        }

        if(getIntent().hasExtra("libName"))
        {
            libName = getIntent().getStringExtra("libName");
        }

        if(getIntent().hasExtra("serviceType"))
        {
            serviceType = getIntent().getStringExtra("serviceType");
        }

        if(getIntent().hasExtra("libCode"))
        {
            libCode = getIntent().getStringExtra("libCode");
        }

        layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        textNoData = (TextView)findViewById(R.id.textNoData);
        layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
        textFavoriteCount = (TextView)findViewById(R.id.textFavoriteCount);

        // btnAddShelf is the only control whose visibility depends on serviceType.
        if(serviceType == null || serviceType.trim().length() == 0)
        {
            findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
        }
        else
        {
            findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
        }

        // Listeners attached here exist before the record arrives, but each handler except
        // btnClose and btnFaceBook ignores taps until bookDetail is set. Reservation, ILL,
        // btnUnman and e-book buttons get their listeners only in setContent.
        textFavoriteCount.setOnClickListener(onClick);

        findViewById(R.id.btnReviewCount).setOnClickListener(onClick);
        findViewById(R.id.btnComment).setOnClickListener(onClick);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
        findViewById(R.id.btnKakao).setOnClickListener(onClick);
        findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);
        findViewById(R.id.btnAladin).setOnClickListener(onClick);

        // Only these five library codes make sendReqSign visible and clickable; for any other code
        // it keeps the visibility given by the layout and has no listener.
        if("999996".equals(libCode) || "128058".equals(libCode) || "128005".equals(libCode) || "128047".equals(libCode) || "128099".equals(libCode))
        {
            // 청구기호 전송을 지원하는 도서관
            findViewById(R.id.sendReqSign).setVisibility(View.VISIBLE);
            findViewById(R.id.sendReqSign).setOnClickListener(onClick);
        }

        ((TextView)findViewById(R.id.textTitle)).setText(libName);

        // First load of the record. onActivityResult starts the same task again after request ILL_ACTIVITY
        // or MUIN_ACTIVITY returns OK.
        BookDetailAsyncTask task = new BookDetailAsyncTask();
        task.execute(detailUrl);
    }

    /**
     * Copies the loaded record into the views and decides which action buttons count as available.
     * It runs on the UI thread from BookDetailAsyncTask.onPostExecute with a non-null bookDetail,
     * and runs again after each reload, so each branch writes both the filled and the empty case
     * to overwrite what an earlier record left.
     */
    private void setContent()
    {
        // With no thumbnail URL a bundled placeholder image is shown instead of a download.
        if(bookDetail.getThumbnailUrl() != null && bookDetail.getThumbnailUrl().trim().length() != 0)
        {
            ImageDownloader.download(bookDetail.getThumbnailUrl(), (ImageView)findViewById(R.id.imageBook));
        }
        else
        {
            ((ImageView)findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
        }

        if(bookDetail.getTitle() != null && bookDetail.getTitle().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textBookTitle)).setText(bookDetail.getTitle());
        }
        else
        {
            ((TextView)findViewById(R.id.textBookTitle)).setText("");
        }

        if(bookDetail.getBookAuthor() != null && bookDetail.getBookAuthor().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
        }
        else
        {
            ((TextView)findViewById(R.id.textBookAuthor)).setText("");
        }

        // The publisher follows the author on screen, so it gets a " | " prefix: "Pub" shows as "
        // | Pub", and a blank publisher shows nothing.
        if(bookDetail.getPublisher() != null && bookDetail.getPublisher().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textPublisher)).setText( " | "+bookDetail.getPublisher());
        }
        else
        {
            ((TextView)findViewById(R.id.textPublisher)).setText("");
        }

        ((RatingBar)findViewById(R.id.bookStarPoint)).setRating(bookDetail.getStarPoint());

        // The count is placed inside the label as given: "3" becomes 리뷰(3), while a null or blank
        // count shows 리뷰(0).
        if(bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0)
        {
            ((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
        }
        else
        {
            ((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
        }

        if(bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0)
        {
            ((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
        }
        else
        {
            ((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
        }

        // Same pattern for the comment button: "5" gives 댓글(5), null or blank gives 댓글(0).
        if(bookDetail.getCommentCount() != null && bookDetail.getCommentCount().trim().length() != 0)
        {
            ((Button)findViewById(R.id.btnComment)).setText("댓글(" + bookDetail.getCommentCount() + ")");
        }
        else
        {
            ((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
        }


        // The favorite label follows the same rule, e.g. "12" gives 좋아요 : 12 명.
        if(bookDetail.getFavoriteCount() != null && bookDetail.getFavoriteCount().trim().length() != 0)
        {
            textFavoriteCount.setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
        }
        else
        {
            textFavoriteCount.setText("좋아요 : 0 명");
        }

        if(bookDetail.getRegNo() != null && bookDetail.getRegNo().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textRegistNo)).setText(bookDetail.getRegNo());
        }
        else
        {
            ((TextView)findViewById(R.id.textRegistNo)).setText("");
        }

        if(bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
        }
        else
        {
            ((TextView)findViewById(R.id.textIsbnNo)).setText("");
        }

        // Return date and reservation count are shown only when the working status is non-blank;
        // with no status the return date is hidden.
        if(bookDetail.getWorkingStatus() != null && bookDetail.getWorkingStatus().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textBookStatus)).setText(bookDetail.getWorkingStatus());

            // getReturnPlanData is called only after this check, so it always gets a non-blank
            // date here.
            if(bookDetail.getReturnPlanDate() != null && bookDetail.getReturnPlanDate().trim().length() != 0)
            {
                findViewById(R.id.textReturnDate).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.textReturnDate)).setText(getReturnPlanData());
            }
            else
            {
                findViewById(R.id.textReturnDate).setVisibility(View.GONE);
            }

            // getReserveCountData wraps the count, e.g. "2" gives [예약:2명].
            if(bookDetail.getReserveUserCount() != null && bookDetail.getReserveUserCount().trim().length() != 0)
            {
                findViewById(R.id.textReserveCount).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.textReserveCount)).setText(getReserveCountData());
            }
            else
            {
                findViewById(R.id.textReserveCount).setVisibility(View.GONE);
            }
        }
        else
        {

            ((TextView)findViewById(R.id.textBookStatus)).setText("");
            findViewById(R.id.textReturnDate).setVisibility(View.GONE);
        }

        if(bookDetail.getCallNo() != null && bookDetail.getCallNo().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textCallNo)).setText(bookDetail.getCallNo());
        }
        else
        {
            ((TextView)findViewById(R.id.textCallNo)).setText("");
        }

        if(bookDetail.getBookLocation() != null && bookDetail.getBookLocation().trim().length() != 0)
        {
            ((TextView)findViewById(R.id.textLocation)).setText(bookDetail.getBookLocation());
        }
        else
        {
            ((TextView)findViewById(R.id.textLocation)).setText("");
        }


        // Availability is shown through the selected state, not the enabled state: a selected
        // button stays clickable but onClick ignores it. The listener is attached in both branches
        // so it exists after the first load either way.
        if(bookDetail.getIsReservationUse() != null && bookDetail.getIsReservationUse().equalsIgnoreCase("Y"))
        {
            ((Button)findViewById(R.id.btnReservation)).setSelected(false);
            ((Button)findViewById(R.id.btnReservation)).setOnClickListener(onClick);
        }
        else
        {
            ((Button)findViewById(R.id.btnReservation)).setSelected(true);
            ((Button)findViewById(R.id.btnReservation)).setOnClickListener(onClick);
        }

        // Either ILL flag makes btnIll available, while the click handler uses IsLIllTransUse
        // alone to choose the screen.
        if((bookDetail.getIsIllTransUse() != null && bookDetail.getIsIllTransUse().equalsIgnoreCase("Y"))
                ||(bookDetail.getIsLIllTransUse() != null && bookDetail.getIsLIllTransUse().equalsIgnoreCase("Y")))
        {
            ((Button)findViewById(R.id.btnIll)).setSelected(false);
            ((Button)findViewById(R.id.btnIll)).setOnClickListener(onClick);
        }
        else
        {
            ((Button)findViewById(R.id.btnIll)).setSelected(true);
            ((Button)findViewById(R.id.btnIll)).setOnClickListener(onClick);
        }

        if(bookDetail.getIsUnmanUse() != null && bookDetail.getIsUnmanUse().equalsIgnoreCase("Y"))
        {
            ((Button)findViewById(R.id.btnUnman)).setSelected(false);
            ((Button)findViewById(R.id.btnUnman)).setOnClickListener(onClick);
        }
        else
        {

            ((Button)findViewById(R.id.btnUnman)).setSelected(true);
            ((Button)findViewById(R.id.btnUnman)).setOnClickListener(onClick);
        }

        // E-book records swap layoutBook for layoutEBook; INVISIBLE keeps the hidden layout's
        // space in the screen. btnLoanEbook gets its listener only in this branch.
        if(bookDetail.getEbookYn() != null && bookDetail.getEbookYn().equalsIgnoreCase("Y"))
        {
            findViewById(R.id.layoutBook).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutEBook).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLoanEbook).setOnClickListener(onClick);

            // EbookLendingYn Y leaves the loan button unselected, which is the state onClick
            // treats as loanable.
            if(bookDetail.getEbookLendingYn() != null && bookDetail.getEbookLendingYn().equalsIgnoreCase("Y"))
            {
                findViewById(R.id.btnLoanEbook).setSelected(false);
            }
            else
            {
                findViewById(R.id.btnLoanEbook).setSelected(true);
            }
        }
        else
        {
            findViewById(R.id.layoutBook).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutEBook).setVisibility(View.INVISIBLE);
        }
    }

    //================================================================================
    // 이벤트 구문
    //================================================================================
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ILL_ACTIVITY and MUIN_ACTIVITY are the request codes used for the LibBookIllActivity/LibBookIpIllActivity and
        // LibBookMuinActivity screens. An OK result drops the current record and reloads it so the
        // button states reflect the new request. The return skips super.
        if(requestCode == GlobalVariable.ILL_ACTIVITY)
        {
            if(resultCode == RESULT_OK)
            {
                // Clearing the record first makes every record action ignore taps until the new
                // record arrives.
                bookDetail = null;

                BookDetailAsyncTask task = new BookDetailAsyncTask();
                task.execute(detailUrl);

                return;
            }
        }
        else if(requestCode == GlobalVariable.MUIN_ACTIVITY)
        {
            if(resultCode == RESULT_OK)
            {
                bookDetail = null;

                BookDetailAsyncTask task = new BookDetailAsyncTask();
                task.execute(detailUrl);

                return;
            }
        }
        else if(requestCode == GlobalVariable.LOGIN_ACTIVITY)
        {
            //로그인되었다면 종료 시 시작했던 곳에 결과를 알리도록 표시.
            if(resultCode == RESULT_OK)
            {
                // The login is only remembered here; finishDetailActivity turns it into RESULT_OK
                // for the caller.
                isLoggedInThisWindow = true;
            }
        }

        // Reached for every other request code and for non-OK results of ILL_ACTIVITY and MUIN_ACTIVITY.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 예약처리 관련 알림창 처리
     * @param activity 현재 활성화된 액티비티
     * @param title 알림창 타이틀
     * @param msg 알림창 메세지
     */
    private void showReservationMsgWindow(Activity activity, String title, String msg)
    {
        // A BadTokenException, thrown when the given activity's window can no longer host a
        // dialog, is only logged and no dialog appears.
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(title);
            alertDialog.setMessage(msg+" 도서를 예약 하시겠습니까?");
            alertDialog.setPositiveButton("예약", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // bookDetail is read when the button is pressed, not when the dialog was
                    // built.
                    BookReserveAsyncTask task = new BookReserveAsyncTask();
                    task.execute(bookDetail.getReservationUrl());
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Same dialog pattern as the reservation confirmation, but the loan URL is captured as a final
     * parameter, so the task uses the URL chosen at tap time.
     */
    private void showEbookLoanMsgWindow(String title, final String url)
    {
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibBookDetailActivity.this);

            alertDialog.setTitle("알림");
            alertDialog.setMessage(title+" 전자책을 대출 하시겠습니까?");
            alertDialog.setPositiveButton("대출", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    LoanEbookAsyncTask task = new LoanEbookAsyncTask();
                    task.execute(url);
                }
            });

            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Back is consumed and routed through finishDetailActivity so a login done on this screen is
     * still reported; other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finishDetailActivity();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }


    /**
     * RESULT_OK is set only after a login confirmed on this screen; otherwise the activity
     * finishes without setting a result.
     */
    private void finishDetailActivity()
    {
        if(isLoggedInThisWindow)
        {
            setResult(RESULT_OK);
        }

        finish();
    }
    //================================================================================
    // 서브 구문
    //================================================================================

    private String getReturnPlanData()
    {
        // Returns an empty string for a blank date; for a non-blank one the value is wrapped as
        // [반납예정일:value].
        String msg = "";

        if(bookDetail.getReturnPlanDate().trim().length() != 0)
        {
            msg = "[반납예정일:"+bookDetail.getReturnPlanDate()+"]";
        }

        return msg;
    }

    private String getReserveCountData()
    {
        // Expects a non-null reserve count; a blank one gives [예약:0명].
        String msg = null;

        if(bookDetail.getReserveUserCount().trim().length() != 0)
        {
            msg = "[예약:"+bookDetail.getReserveUserCount()+"명]";
        }
        else
        {
            msg = "[예약:0명]";
        }

        return msg;
    }

    /**
     * Fills the ##userId## placeholder of an e-book loan URL with the stored e-book user id. It
     * runs inside LoanEbookAsyncTask.doInBackground, so the shared-data read and the database
     * lookup happen off the UI thread.
     */
    private String getReplacedStr(String param)
    {
        if(param == null)
        {
            return null;
        }

        // A URL without the placeholder is returned unchanged, and a null URL gives null.
        if(param.contains("##userId##"))
        {
            // This local libCode hides the field: the id comes from the library the user used
            // last, read from shared data, not from the library of this record.
            String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

            if(libCode == null || libCode.trim().length() == 0)
            {
                // String.replace swaps every occurrence, so with no last-used library every
                // placeholder becomes empty.
                param = param.replace("##userId##", "");
            }
            else
            {
                LibManageListDBHelper manageDb = new LibManageListDBHelper(getApplicationContext());

                // The certify record of that library supplies the e-book user id; a blank id also
                // empties the placeholder.
                UserSyncDataVO data = manageDb.getCertifyInfo(LibBookDetailActivity.this, libCode);
                if(data.getEbookUserId() == null || data.getEbookUserId().trim().length() == 0)
                {
                    param = param.replace("##userId##", "");
                }
                else
                {
                    // Example: "list?uid=##userId##" with stored id "u1" becomes "list?uid=u1".
                    param = param.replace("##userId##", data.getEbookUserId());
                }
            }
        }

        return param;
    }


    /**
     * Loads the loan page returned by the server in a WebView that is never added to the layout,
     * so the user sees only its JavaScript alerts, the progress overlay and the completion
     * message. JavaScript must be on for the page's alerts to reach OpmsWebChromeClient.
     */
    private void lendOPMSEbook(String url)
    {
        WebView webView = new WebView(getBaseContext());
        webView.setWebViewClient(new OpmsWebViewClient());
        webView.setWebChromeClient(new OpmsWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    /**
     * Turns page alerts into native dialogs and mirrors the page load progress on layoutProgress.
     */
    private class OpmsWebChromeClient extends WebChromeClient
    {

        /**
         * Returning true tells the WebView the alert is handled here, and the page waits until
         * result.confirm() is called from the OK button. The dialog is not cancelable, so OK is
         * the only way to close it.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            try
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibBookDetailActivity.this);
                alertDialog.setTitle("알림");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.create();
                alertDialog.show();

            }
            catch (WindowManager.BadTokenException e)
            {
                LibropiaLog.show(e.getMessage());
            }

            return true;
        }

        /**
         * Progress below 100 shows the overlay and 100 hides it, e.g. 40 shows and 100 hides.
         * canBtnClick is not touched, so buttons stay active while the page loads.
         */
        public void onProgressChanged(WebView view, int newProgress)
        {
            if(view != null)
            {
                if(newProgress >= 100)
                {
                    layoutProgress.setVisibility(View.GONE);
                }
                else
                {
                    layoutProgress.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Leaves navigation to the default behavior inside the hidden WebView and watches each
     * finished page for the completion page.
     */
    private class OpmsWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // A finished URL containing pay/down.aspx, in any letter case, counts as a completed
            // loan and shows the same message LoanEbookAsyncTask shows for non-OPMS loans.
            if(url.toLowerCase().contains("pay/down.aspx"))
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
            }
        }
    }

    //================================================================================
    // Task 구문
    //================================================================================

    private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        /**
         * Blocks record actions and shows the overlay before the request goes out.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String...strData)
        {
            // Called with no URL, the task ends with null, which onPostExecute shows as a
            // communication failure.
            if(strData.length == 0)
            {
                return null;
            }

            String url = strData[0];
            // The device id is appended with '&', so detailUrl is expected to carry a query string
            // already, e.g. "...?bookKey=1" becomes "...?bookKey=1&deviceNumber=" followed by the
            // id.
            url += "&deviceNumber=" + LibropiaUtil.getOriginDeviceId(LibBookDetailActivity.this.getApplicationContext());

            // The result is expected to hold a LibBookDetailVO in its content, which onPostExecute
            // casts.
            return LibData.getBookDetail(url);
        }

        protected void onProgressUpdate(Integer... progress){}

        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            // Overlay and button gating are reset before any branch, so every outcome leaves the
            // screen usable.
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            // A null result or a network failure replaces the book info with the
            // communication-failure text.
            if (libropiaData == null || !libropiaData.isNetworkSuccess())
            {
                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));

                return;
            }

            // Only result code Y with non-null content reaches setContent. A Y answer without
            // content hides the book info but shows no message.
            if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
            {
               if(libropiaData.getContent() != null)
               {
                   bookDetail = (LibBookDetailVO)libropiaData.getContent();

                   if(bookDetail != null)
                   {
                       setContent();
                       return;
                   }
               }

                layoutBookInfo.setVisibility(View.GONE);
            }
            else
            {
                // Any other result code shows the server's message, or a generic error when that
                // message is null or empty.
                String msg;

                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                {
                    msg = libropiaData.getResultMsg();
                }
                else
                {
                    msg = "오류입니다.";
                }

                textNoData.setVisibility(View.VISIBLE);
                layoutBookInfo.setVisibility(View.GONE);
                textNoData.setText(msg);
            }

        }

        protected void onCancelled()
        {
            super.onCancelled();
        }
    }


    /**
     * Sends the reservation by calling the record's reservation URL. The answer is only reported
     * in a dialog; the record is not reloaded, so the reservation button keeps its current state.
     */
    private class BookReserveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String...strData)
        {
            if(strData.length == 0)
            {
                return null;
            }

            String url = strData[0];

            // The URL is used exactly as the record gave it, without extra parameters.
            LibropiaDataVO data = LibropiaData.getSimpleJsonResult(url);

            return data;
        }

        protected void onProgressUpdate(Integer... progress){}

        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if (libropiaData == null || !libropiaData.isNetworkSuccess())
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // Y means the reservation was accepted; any other code shows the server message, or a
            // generic error when it is empty.
            if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "예약 되었습니다.", "확인");
            }
            else
            {
                String msg;

                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                {
                    msg = libropiaData.getResultMsg();
                }
                else
                {
                    msg = "오류입니다.";
                }

                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "오류", msg, "확인");
            }
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }
    }

    /**
     * Requests an e-book loan. A Y answer either completes the loan directly or, when the option
     * field is OPMS, returns a further page URL that lendOPMSEbook opens.
     */
    private class LoanEbookAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String...strData)
        {
            if(strData.length == 0)
            {
                return null;
            }

            String url = strData[0];
            // getReplacedStr runs here on the worker thread and fills in the user id before the
            // request is sent.
            LibropiaDataVO data = LibData.getMemberRegistResult(getReplacedStr(url));

            return data;
        }

        protected void onProgressUpdate(Integer... progress){}

        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if (libropiaData == null || !libropiaData.isNetworkSuccess())
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
            {
                // A Y answer without any option counts as a finished loan and shows the
                // how-to-read message.
                if(libropiaData != null && libropiaData.getOption() != null)
                {
                    // The option is cast to String; any code other than OPMS also counts as a
                    // finished loan.
                    String comcode = (String)libropiaData.getOption();

                    if(comcode != null && comcode.equalsIgnoreCase("OPMS"))
                    {
                        if(libropiaData != null && libropiaData.getContent() != null)
                        {
                            // For OPMS the content is the next page URL; a blank or missing one
                            // shows a message instead.
                            String url = (String)libropiaData.getContent();

                            if(url == null || url.trim().length() == 0)
                            {
                                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "전자책 대출 링크를 찾을 수 없습니다.", "확인");
                            }
                            else
                            {
                                // The overlay was hidden above; from here the WebView progress
                                // callbacks drive it again.
                                lendOPMSEbook(url);
                            }
                        }
                        else
                        {
                            LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "전자책 대출 링크를 찾을 수 없습니다.", "확인");
                        }

                    }
                    else
                    {
                        LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
                    }
                }
                else
                {
                    LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택", "확인");
                }
            }
            else
            {
                String msg;

                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                {
                    msg = libropiaData.getResultMsg();
                }
                else
                {
                    msg = "오류입니다.";
                }

                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "오류", msg, "확인");
            }
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }
    }

    /**
     * Sends the call number and holding details of the loaded record to the server, then confirms
     * in a dialog and posts a notification that carries the same details.
     */
    private class SignAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
            canBtnClick = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        protected LibropiaDataVO doInBackground(String...strData)
        {
            // The request is one URL built on the base in R.string.url_libropia_web. Text fields
            // pass through LibropiaUtil.getEncodedStr, while user number, user id, libCode and
            // bookKey are appended as they are.
            StringBuffer sb = new StringBuffer();
            sb.append(getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_25_04_01_SERVICE");
            sb.append("&userNo="+LibropiaUtil.getUserLibNumber(LibBookDetailActivity.this, libCode));
            sb.append("&userId="+LibropiaUtil.getUserId(LibBookDetailActivity.this, true, true));
            sb.append("&encryptFromId=Y");
            sb.append("&handPhoneNo=");
            sb.append("&libCode="+libCode);
            sb.append("&bookKey="+bookDetail.getBookKey());
            sb.append("&callNo="+ LibropiaUtil.getEncodedStr(bookDetail.getCallNo()));
            sb.append("&bookTitle="+LibropiaUtil.getEncodedStr(bookDetail.getTitle()));
            sb.append("&bookAuthor="+LibropiaUtil.getEncodedStr(bookDetail.getBookAuthor()));
            sb.append("&bookPublisher="+LibropiaUtil.getEncodedStr(bookDetail.getPublisher()));
            sb.append("&bookPublisherYear="+LibropiaUtil.getEncodedStr(bookDetail.getPublisherYear()));
            sb.append("&libraryBookLocationRoom="+LibropiaUtil.getEncodedStr(bookDetail.getBookLocation()));
            sb.append("&bookThumbnailURL="+LibropiaUtil.getEncodedStr(bookDetail.getThumbnailUrl()));
            sb.append("&bookISBN="+LibropiaUtil.getEncodedStr(bookDetail.getBookIsbn()));

            LibropiaDataVO data = LibropiaData.getSimpleJsonResult(sb.toString());

            return data;
        }

        protected void onProgressUpdate(Integer... progress){}

        protected void onPostExecute(LibropiaDataVO libropiaData)
        {
            layoutProgress.setVisibility(View.GONE);
            canBtnClick = true;

            if (libropiaData == null || !libropiaData.isNetworkSuccess())
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // Only result code Y counts as sent.
            if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
            {
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", "청구기호 전송이 완료되었습니다.", "확인");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(LibBookDetailActivity.this)
                        .setSmallIcon(R.drawable.icon_libropia_app)
                        .setTicker("청구기호 전송")
                        .setContentTitle("청구기호 전송")
                        .setContentText("제목 : "+bookDetail.getTitle()+"\n청구기호 : "+bookDetail.getCallNo()+"\n소장위치 : "+bookDetail.getBookLocation());
                // -1 is NotificationCompat.DEFAULT_ALL, which asks for the default sound,
                // vibration and lights.
                builder.setDefaults(-1);

                Intent notificationIntent = new Intent(LibBookDetailActivity.this, PushDialogActivity.class);
                notificationIntent.putExtra("ticker", "청구기호가 전송되었습니다");
                notificationIntent.putExtra("msg", "제목 : "+bookDetail.getTitle()+"\n청구기호 : "+bookDetail.getCallNo()+"\n소장위치 : "+bookDetail.getBookLocation());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so tapping the notification opens PushDialogActivity with the latest
                // title, call number and location.
                PendingIntent contentIntent = PendingIntent.getActivity(LibBookDetailActivity.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                // Add as notification

                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // The fixed id 101 makes each new send replace the previous notification instead
                // of adding another.
                manager.notify(101, builder.build());

            }
            else
            {

                // A non-Y answer shows the same communication text as a network failure; the
                // server's result message is not used here.
                LibropiaUtil.showMsgWindow(LibBookDetailActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }
    }


}
