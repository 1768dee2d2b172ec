/*
 * Lets the user add a book to one of their shelves on the server, choosing a reading status, an
 * ownership status and a star rating. onCreate reads the book's identifiers from the launching
 * Intent and starts ShelfDataAsyncTask, which fetches the user's shelves and, on success, fills
 * the shelf picker through setBookBtn. The click listener records the status choices in
 * readServiceNum and haveServiceNum and validates them on confirm. It then starts
 * AddShelfAsyncTask, which builds a request URL and shows the server's answer. Both tasks clear
 * the shared canDataLoad flag while running, and every click handler checks that flag first, so
 * the screen ignores input during a request.
 */
package eco.app.libropia.v2.mylib.add;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;

import java.util.ArrayList;

import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class MyLibShelfBookAddActivity extends AppCompatActivity {
    private ArrayList<MyLibMenuVO> shelfList = new ArrayList<MyLibMenuVO>();						/** 서재 목록 */
    private QuickAction quickActionBook 							 				= null; 	// 서재 선택 퀵액션
    private LinearLayout layoutProgress 							 				= null; 	//데이터 로딩시 화면 전체를 잠그기 위한 레이어
    private Button btnBook 										   					= null; 	//서재 선택 버튼
    private ImageView imageNotRead 									 				= null; 	//읽지 않음
    private ImageView imageRead 									 				= null; 	//읽음
    private ImageView imageReading 									 				= null; 	//읽는중
    private ImageView imageToRead 									 				= null; 	//읽을 예정
    private ImageView imageNotHave 									 				= null; 	//미소지
    private ImageView imageHave 									 				= null; 	//소지
    private ImageView imageWish 									 				= null; 	//위시리스트
    private ImageView imageBorrow 									 				= null; 	//대출 중
    private ImageView imageLend 									 				= null; 	//대출해줌
    private RatingBar bookStarPoint 								 				= null; 	//별점
    /**
     * Cleared in each task's onPreExecute and set again in its onPostExecute; every click case
     * except close checks it, so no input is taken while the progress layer is shown.
     */
    private boolean canDataLoad 									 				= true; 	//데이터 작업 진행 중 여부
    private ShelfDataAsyncTask shelfDataTask 						 				= null; 	//서재 목록 요청 작업
    private AddShelfAsyncTask addShelfTask 							 				= null; 	//서재 추가 요청 작업
    /**
     * Read-status code sent as readYn: "3" for not read, "0" read, "1" reading, "2" to read, as
     * set by the matching image clicks below.
     */
    private String readServiceNum 									 				= "3"; 		//읽음 상태 (기본: 읽지 않음)
    /**
     * Ownership code sent as ownYn: "4" for not owned, "0" owned, "1" wishlist, "2" borrowed, "3"
     * lent, as set by the matching image clicks below.
     */
    private String haveServiceNum 									 				= "4"; 		//소지 상태 (기본: 미소지)
    /**
     * These six values come only from the Intent extras and stay null when an extra is absent;
     * AddShelfAsyncTask decides which request parameters to send based on which of them are
     * present.
     */
    private String libCode 											 				= null;
    private String bookType 										 				= null;
    private String bookIsbn 										 				= null;
    private String comkey 											 				= null;
    private String comcode 											 				= null;
    private String saveInfo 										 				= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mylib_add_shelf_book);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        btnBook = (Button) findViewById(R.id.btnBook);
        imageNotRead = (ImageView) findViewById(R.id.imageNotRead);
        imageRead = (ImageView) findViewById(R.id.imageRead);
        imageReading = (ImageView) findViewById(R.id.imageReading);
        imageToRead = (ImageView) findViewById(R.id.imageToRead);
        imageNotHave = (ImageView) findViewById(R.id.imageNotHave);
        imageHave = (ImageView) findViewById(R.id.imageHave);
        imageWish = (ImageView) findViewById(R.id.imageWish);
        imageBorrow = (ImageView) findViewById(R.id.imageBorrow);
        imageLend = (ImageView) findViewById(R.id.imageLend);
        bookStarPoint = (RatingBar) findViewById(R.id.bookStarPoint);

        imageNotRead.setOnClickListener(onClick);
        imageRead.setOnClickListener(onClick);
        imageReading.setOnClickListener(onClick);
        imageToRead.setOnClickListener(onClick);
        imageNotHave.setOnClickListener(onClick);
        imageHave.setOnClickListener(onClick);
        imageWish.setOnClickListener(onClick);
        imageBorrow.setOnClickListener(onClick);
        imageLend.setOnClickListener(onClick);

        // The initial selection has to match the default codes "3" and "4" in readServiceNum and
        // haveServiceNum, so that what is highlighted is what gets sent.
        imageNotRead.setSelected(true);
        imageNotHave.setSelected(true);

        btnBook.setText("서재를 선택하세요.");

        ((TextView) findViewById(R.id.textTitle)).setText("관심도서 추가");
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnConfirm).setOnClickListener(onClick);

        // Each extra is read only if present, so a missing one leaves the field null rather than
        // overwriting it; bookIsbn is checked for blank on confirm, and libCode and saveInfo are
        // sent only when set.
        if( getIntent().hasExtra("bookType")) {
            bookType = getIntent().getStringExtra("bookType");
        }
        if( getIntent().hasExtra("bookIsbn")) {
            bookIsbn = getIntent().getStringExtra("bookIsbn");
        }
        if( getIntent().hasExtra("comkey")) {
            comkey = getIntent().getStringExtra("comkey");
        }
        if( getIntent().hasExtra("comcode")) {
            comcode = getIntent().getStringExtra("comcode");
        }
        if( getIntent().hasExtra("libCode")) {
            libCode = getIntent().getStringExtra("libCode");
        }
        if( getIntent().hasExtra("saveInfo")) {
            saveInfo = getIntent().getStringExtra("saveInfo");
        }

        //데이터 요청
        shelfDataTask = new ShelfDataAsyncTask();
        // btnBook gets no click listener here; ShelfDataAsyncTask attaches it only after the shelf
        // list loads with result code "Y", so the picker cannot open before there is something to
        // show.
        shelfDataTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps either task's onPostExecute from touching views
        // or showing dialogs on a destroyed activity.
        cancelTasks();
        super.onDestroy();
    }

    private void cancelTasks() {
        if (shelfDataTask != null) {
            // cancel(false) does not interrupt a request already running in doInBackground; it
            // only marks the task cancelled, so onCancelled runs instead of onPostExecute.
            shelfDataTask.cancel(false);
        }
        if (addShelfTask != null) {
            addShelfTask.cancel(false);
        }
    }

    //버튼 클릭시 이벤트
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch ( v.getId() ) {
                case R.id.btnClose: {
                    cancelTasks();
                    finish();
                    break;
                }
                case R.id.btnBook: {
                    // quickActionBook stays null until setBookBtn runs, so the null check covers a
                    // click that arrives before the shelves are loaded.
                    if(canDataLoad) {
                        if ( quickActionBook != null ) {
                            quickActionBook.show(v);
                        }
                    }
                    break;
                }
                case R.id.btnConfirm: {																//등록 버튼
                    if(canDataLoad) {
                        // The tag holds the chosen MyLibMenuVO and is null while the placeholder
                        // is selected, so a missing tag means no shelf has been picked yet.
                        if( btnBook.getTag() == null ) {
                            LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", "서재를 선택하세요.", "확인");
                            return;
                        } else {
                            MyLibMenuVO bookMenu = (MyLibMenuVO)btnBook.getTag();

                            if(bookMenu.getMenuId() == null || bookMenu.getMenuId().trim().length() == 0) {
                                LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", "서재 정보를 찾을 수 없습니다.", "확인");
                                return;
                            }

                            if( bookIsbn == null || bookIsbn.trim().length() == 0 ) {
                                LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", "ISBN 을 확인 할 수 없습니다.", "확인");
                                return;
                            }

                            // RatingBar returns a float, so the value is sent in decimal form, for
                            // example 3.5 stars becomes "3.5" and no stars becomes "0.0".
                            String starPoint = String.valueOf(bookStarPoint.getRating());
                            addShelfTask = new AddShelfAsyncTask();
                            // The argument order must match what doInBackground unpacks: shelf id,
                            // read code, ownership code, star point.
                            addShelfTask.execute(bookMenu.getMenuId(), readServiceNum, haveServiceNum, starPoint);
                        }
                    }
                    break;
                }
                case R.id.imageNotRead: {
                    if (canDataLoad) {
                        // The four reading images act as a radio group. Each case selects only its
                        // own image and deselects the other three, so exactly one read code is
                        // active.
                        imageNotRead.setSelected(true);
                        imageRead.setSelected(false);
                        imageReading.setSelected(false);
                        imageToRead.setSelected(false);

                        readServiceNum = "3";
                    }
                    break;
                }
                case R.id.imageRead: {
                    if (canDataLoad) {
                        imageNotRead.setSelected(false);
                        imageRead.setSelected(true);
                        imageReading.setSelected(false);
                        imageToRead.setSelected(false);

                        readServiceNum = "0";
                    }
                    break;
                }
                case R.id.imageReading: {
                    if (canDataLoad) {
                        imageNotRead.setSelected(false);
                        imageRead.setSelected(false);
                        imageReading.setSelected(true);
                        imageToRead.setSelected(false);

                        readServiceNum = "1";
                    }
                    break;
                }
                case R.id.imageToRead: {
                    if (canDataLoad) {
                        imageNotRead.setSelected(false);
                        imageRead.setSelected(false);
                        imageReading.setSelected(false);
                        imageToRead.setSelected(true);

                        readServiceNum = "2";
                    }
                    break;
                }
                case R.id.imageNotHave: {
                    if (canDataLoad) {
                        // The five ownership images form a second radio group, independent of the
                        // reading one. Each case selects one image and sets the matching code in
                        // haveServiceNum.
                        imageNotHave.setSelected(true);
                        imageHave.setSelected(false);
                        imageWish.setSelected(false);
                        imageBorrow.setSelected(false);
                        imageLend.setSelected(false);

                        haveServiceNum = "4";
                    }
                    break;
                }
                case R.id.imageHave: {
                    if (canDataLoad) {
                        imageNotHave.setSelected(false);
                        imageHave.setSelected(true);
                        imageWish.setSelected(false);
                        imageBorrow.setSelected(false);
                        imageLend.setSelected(false);

                        haveServiceNum = "0";
                    }
                    break;
                }
                case R.id.imageWish: {
                    if (canDataLoad) {
                        imageNotHave.setSelected(false);
                        imageHave.setSelected(false);
                        imageWish.setSelected(true);
                        imageBorrow.setSelected(false);
                        imageLend.setSelected(false);

                        haveServiceNum = "1";
                    }
                    break;
                }
                case R.id.imageBorrow: {
                    if (canDataLoad) {
                        imageNotHave.setSelected(false);
                        imageHave.setSelected(false);
                        imageWish.setSelected(false);
                        imageBorrow.setSelected(true);
                        imageLend.setSelected(false);

                        haveServiceNum = "2";
                    }
                    break;
                }
                case R.id.imageLend: {
                    if (canDataLoad) {
                        imageNotHave.setSelected(false);
                        imageHave.setSelected(false);
                        imageWish.setSelected(false);
                        imageBorrow.setSelected(false);
                        imageLend.setSelected(true);

                        haveServiceNum = "3";
                    }
                    break;
                }
            }
        }
    };

    /** 퀵액션의 서재 버튼 */
    private void setBookBtn(ArrayList<MyLibMenuVO> bookMenuList) {
        // The popup is rebuilt on each call from the list passed in; the application context is
        // used rather than the activity.
        quickActionBook = new QuickAction( getApplicationContext() );
        quickActionBook.setAnimStyle(3);

        // Item 0 is a placeholder prompt, so every shelf sits one position after its list index.
        ActionItem actionItem = new ActionItem();
        actionItem.setTitle("서재를 선택하세요.");
        quickActionBook.addActionItem(actionItem);

        for( int i = 0; i < bookMenuList.size(); i++ ) {
            ActionItem actionItem1 = new ActionItem();
            actionItem1.setTitle(bookMenuList.get(i).getName());
            quickActionBook.addActionItem(actionItem1);
        }

        quickActionBook.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Choosing the placeholder clears the tag, so confirm will report that no shelf is
                // chosen.
                if( pos == 0 ) {
                    btnBook.setText("서재를 선택하세요.");
                    quickActionBook.dismiss();
                    btnBook.setTag(null);
                } else {
                    // Undoes the placeholder offset. For example, with three shelves the popup has
                    // four items, and tapping position 2 gives index 1, the second shelf. The
                    // bound is checked against shelfList, which is the same list the caller passes
                    // in.
                    int index = pos - 1;

                    if(index != -1 && shelfList.size() > index) {
                        MyLibMenuVO eventMenu = bookMenuList.get(index);
                        btnBook.setText(eventMenu.getName());
                        btnBook.setTag(eventMenu);
                        quickActionBook.dismiss();
                    } else {
                        btnBook.setTag(null);
                    }
                }
            }
        });

        // Building the popup also clears any earlier choice, so the button always starts on the
        // prompt with no tag.
        btnBook.setText("서재를 선택하세요.");
        btnBook.setTag(null);
    }

    //서재에 도서 추가
    private class AddShelfAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks input and shows the full-screen progress layer until onPostExecute restores
            // both.
            canDataLoad = false;
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO libropiaData = null;

            // Any other argument count returns null, which onPostExecute reports as a
            // communication failure.
            if(strData.length == 4) {
                String studyId = strData[0];
                String readService = strData[1];
                String haveService = strData[2];
                String starPoint = strData[3];

                StringBuffer sb = new StringBuffer();
                // The base URL resource is followed directly by serviceName, so it must already
                // end where a query parameter can begin.
                sb.append(  getResources().getString(R.string.url_libropia_web)  );

                // bookType 이 "1" 이면 comCode/comKey 로, 그 외에는 saveInfo 로 요청한다.
                if( bookType != null && bookType.equals("1") ) {
                    sb.append( "serviceName=MB_03_01_13_SERVICE" );
                    sb.append( "&comCode=" + comcode );
                    sb.append( "&comKey=" + comkey );
                } else {
                    sb.append( "serviceName=MB_03_01_12_SERVICE" );
                    if( saveInfo != null ) {
                        sb.append( "&saveInfo=" + LibropiaUtil.getEncodedStr(saveInfo) );
                    }
                }

                // studyId is the chosen shelf's menu id. Only saveInfo goes through getEncodedStr;
                // the other values are appended as they are.
                sb.append( "&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true) );
                sb.append( "&encryptFromId=Y" );
                sb.append( "&studyId=" + studyId );
                sb.append( "&bookIsbn=" + bookIsbn );
                sb.append( "&readYn=" + readService );
                sb.append( "&ownYn=" + haveService );
                sb.append( "&log=" );
                sb.append( "&showYn=Y" );
                sb.append( "&starPoint=" + starPoint );
                sb.append( "&deviceType=" + getResources().getString(R.string.device_type) );

                //도서관 코드가 있으면 함께 전송
                if( libCode != null && libCode.trim().length() != 0 ) {
                    sb.append( "&libCode=" + libCode );
                }

                // Runs on the background thread; the parsed result is handed to onPostExecute on
                // the UI thread.
                libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
            }

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // If the task was cancelled, the progress layer stays visible and canDataLoad stays
            // false; this only happens through close or destroy, when the screen is going away.
            if ( !isCancelled() ) {
                layoutProgress.setVisibility(View.GONE);
                canDataLoad = true;

                if(libropiaData != null && libropiaData.isNetworkSuccess() ) {
                    // Success requires both a network success and the result code "Y". Success
                    // uses showMsgWindowFinish, while every failure uses showMsgWindow and leaves
                    // the form open for another try.
                    if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y") ) {
                        //요청이 성공했다면 Y 값이 넘어 올 것
                        LibropiaUtil.showMsgWindowFinish(MyLibShelfBookAddActivity.this, "알림", "추가 되었습니다.", "확인");
                    } else {//기타 오류
                        String msg = "오류입니다.";

                        // Uses the server's message when it is non-empty, and otherwise falls back
                        // to a generic error text.
                        if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
                            msg = libropiaData.getResultMsg();
                        }

                        LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "오류", msg, "확인");
                    }
                } else {	//데이터 요청 실패
                    // Covers both a null result, including a wrong argument count, and a failed
                    // network call.
                    LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /** 서재 정보 가져오는 task */
    private class ShelfDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();

            // 서재 정보 요청 중이므로 작업 블럭
            canDataLoad = false;

            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // Requests the user's shelves with the same base URL, user id and device type scheme
            // as the add request, but without any book parameters.
            StringBuffer sb = new StringBuffer();
            sb.append(  getResources().getString(R.string.url_libropia_web)  );
            sb.append( "serviceName=MB_03_01_24_SERVICE" );
            sb.append( "&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true) );
            sb.append( "&encryptFromId=Y" );
            sb.append( "&deviceType=" + getResources().getString(R.string.device_type) );

            LibropiaDataVO libropiaData = MyLibData.getShelfList(sb.toString());

            return libropiaData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            if(!isCancelled()) {
                // Shelves are copied in whenever content exists, even if the result code later
                // turns out not to be "Y". In that case the picker is never built from them.
                if(libropiaData != null && libropiaData.getContent() != null) {
                    ArrayList<MyLibMenuVO> returnList = (ArrayList<MyLibMenuVO>) libropiaData.getContent();

                    // Entries are appended without clearing, which holds because this task runs
                    // once per activity, from onCreate.
                    for(int i = 0; i < returnList.size(); i++) {
                        shelfList.add(returnList.get(i));
                    }
                }

                layoutProgress.setVisibility(View.GONE);

                // Input is re-enabled on every outcome, so the status images and close button work
                // even when loading fails.
                canDataLoad = true;

                if( libropiaData != null && libropiaData.isNetworkSuccess() ) {
                    if( libropiaData.getResultCode() != null &&  libropiaData.getResultCode().equals("Y") ) {
                        // The listener is attached only on success, just before the popup is built
                        // from the accumulated shelfList.
                        btnBook.setOnClickListener(onClick);
                        setBookBtn(shelfList);
                    } else {	//기타 오류
                        String msg = "오류입니다.";

                        if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
                            msg = libropiaData.getResultMsg();
                        }

                        // Removing the listener leaves the button as a label, so the empty picker
                        // cannot be opened.
                        btnBook.setText("데이터가 없습니다.");
                        btnBook.setOnClickListener(null);

                        LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", msg, "확인");
                    }
                } else {	//데이터 요청 실패

                    // No listener was ever attached on this path, so the button is already inert
                    // and only its text changes.
                    btnBook.setText("데이터가 없습니다.");

                    LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing runs on cancellation; the progress layer and flag are left as they were
            // because the activity is closing.
            super.onCancelled();

        }
    }

}
