/*
 * Shows the detail screen for one newly published book. onCreate reads the ISBN, an optional title
 * and a service type from the launching intent, wires the buttons to one shared click listener,
 * and starts BookDetailAsyncTask to fetch the details over the network. When the fetch returns
 * result code "Y" with content, setContent fills the views and re-enables clicks; otherwise the
 * info layout is hidden and, in most failure cases, a message is shown in its place. The
 * canBtnClick flag and the bookDetail field are the shared state that gates the listener's
 * actions. The three tab buttons swap the HTML text shown in a single content view.
 */
package eco.app.libropia.v2.common.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchApplyActivity;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.model.NewBookDetailVO;

import kr.co.obrinex.common.image.ImageDownloader;

public class NewBookDetailActivity extends AppCompatActivity {

	/**
	 * Set only by a successful load in onPostExecute, so it stays null before any load and after a
	 * failed one; this is why most click cases test it.
	 */
	private NewBookDetailVO bookDetail = null;
	/**
	 * ISBN supplied by the caller; it is used only to build the request URL, while the click
	 * actions use the ISBN the server returned in bookDetail.
	 */
	private String bookIsbn = null;

	private LinearLayout layoutBookInfo = null;
	private LinearLayout layoutProgress = null;
	private TextView textNoData = null;
	
	private Button btnAuthor = null;
	private Button btnIndex = null;
	private Button btnAbstract = null;
	private TextView textFavoriteCount = null;
	
	/**
	 * True until the first load starts; onPreExecute clears it so the progress layout is shown
	 * only for the first fetch.
	 */
	private boolean isActivityInit = true;
	
	/**
	 * Gates the click actions: true at construction, cleared when a load starts, and set back to
	 * true only after setContent runs for a successful load, so after a failed load the close
	 * button is the only one that still acts.
	 */
	private boolean canBtnClick = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.newbook_detail);
		// The title falls back to the default text when the bookTitle extra is absent, null or
		// only whitespace; for example, an extra of "  " gives the default title.
		if(this.getIntent().hasExtra("bookTitle")){
			if(this.getIntent().getStringExtra("bookTitle") != null && this.getIntent().getStringExtra("bookTitle").trim().length() != 0){
				this.setTitle(this.getIntent().getStringExtra("bookTitle") + " 상세보기");
			}else{
				this.setTitle("새로나온 책 상세보기");
			}
		}else{
			this.setTitle("새로나온 책 상세보기");
		}
		
		/*---공통---*/
		if(this.getIntent().hasExtra("bookIsbn")){
			this.bookIsbn = this.getIntent().getStringExtra("bookIsbn");
		}
		String serviceType = null;
		// A non-blank serviceType hides the add-to-shelf button below and leaves it without a
		// listener.
		if(this.getIntent().hasExtra("serviceType")){
			serviceType = this.getIntent().getStringExtra("serviceType");
		}
		
		this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		this.textNoData = (TextView) findViewById(R.id.textNoData);
		this.layoutBookInfo = (LinearLayout) findViewById(R.id.layoutBookInfo);
		
		this.btnAbstract = (Button) findViewById(R.id.btnAbstract);
		this.btnIndex = (Button) findViewById(R.id.btnIndex);
		this.btnAuthor = (Button) findViewById(R.id.btnAuthor);
		this.textFavoriteCount = (TextView) findViewById(R.id.textFavoriteCount);
		
		this.textFavoriteCount.setOnClickListener(this.onClick);
		this.btnIndex.setOnClickListener(this.onClick);
		this.btnAuthor.setOnClickListener(this.onClick);
		this.btnAbstract.setOnClickListener(this.onClick);
		// The author tab starts selected to match setContent, which fills the content view with
		// the author intro first.
		this.btnAuthor.setSelected(true);
		/*---공통---*/
		if(serviceType != null && serviceType.trim().length() != 0){
			findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
		}else{
			findViewById(R.id.btnAddShelf).setOnClickListener(this.onClick);
		}
		
		findViewById(R.id.btnApplyWish).setOnClickListener(this.onClick);
		findViewById(R.id.btnReviewCount).setOnClickListener(this.onClick);
		findViewById(R.id.btnComment).setOnClickListener(this.onClick);
		findViewById(R.id.btnClose).setOnClickListener(this.onClick);
		findViewById(R.id.btnKakao).setOnClickListener(this.onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(this.onClick);
		findViewById(R.id.btnAladin).setOnClickListener(this.onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(this.onClick);
		
		//액션 바
        ((TextView) findViewById(R.id.textTitle)).setText("상세보기");
        
        // Only a null ISBN is rejected here, so an empty string still starts the load. The single
        // empty argument exists so that doInBackground's length check passes; its value is never
        // read.
        if(this.bookIsbn != null){
        	new BookDetailAsyncTask().execute(new String[]{""});
        }else{
	        this.textNoData.setVisibility(View.VISIBLE);
			this.layoutBookInfo.setVisibility(View.GONE);
			this.textNoData.setText("도서 ISBN을 찾을 수 없습니다.");
        }
	}
	
	/**
	 * Runs the detail request off the UI thread; the pre- and post-execute callbacks run on the UI
	 * thread and write straight into the outer activity's fields and views.
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		//작업이 시작되기 전 사전 작업
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disables the click actions for as long as the load is running.
			NewBookDetailActivity.this.canBtnClick = false;
			//최초 로딩 시에만 처리
			if(NewBookDetailActivity.this.isActivityInit){
				//최초 로딩 시 한번만 작동한다.
				NewBookDetailActivity.this.isActivityInit = false;
				//프로그레스 시작하라! Progress Bar를 보여줘라!
				NewBookDetailActivity.this.layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		
		//진짜 작업 담당
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;
			// With no arguments nothing is fetched and null is returned, which onPostExecute
			// reports as a communication failure.
			if(strData.length == 0){
			}else{
				StringBuffer urlStr = new StringBuffer();
				// The URL is the base taken from the url_libropia_web resource, followed by the
				// service name and then the ISBN appended as given.
				urlStr.append(NewBookDetailActivity.this.getResources().getString(R.string.url_libropia_web));
				urlStr.append("serviceName=MB_07_01_03_SERVICE");
				urlStr.append("&bookIsbn=" + NewBookDetailActivity.this.bookIsbn);
				
				libropiaData = NewBookData.getBookDetail(urlStr.toString());
			}
			return libropiaData;
		}
		
		//진행 상황을 표시할 때
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		//작업이 끝난 후 결과를 처리할 때
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Progress is hidden on every outcome, including later loads where it was never shown.
			NewBookDetailActivity.this.layoutProgress.setVisibility(View.GONE);
			// There are three outcomes. A null result or a network failure shows the
			// communication-error resource text; a result code other than "Y" shows the server's
			// message or a generic fallback; "Y" with content fills the screen.
			if(libropiaData != null && libropiaData.isNetworkSuccess()){
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")){
					if(libropiaData.getContent() != null){
						// Content of any type other than NewBookDetailVO would throw
						// ClassCastException at this cast.
						NewBookDetailActivity.this.bookDetail = (NewBookDetailVO) libropiaData.getContent();
						if(NewBookDetailActivity.this.bookDetail != null){
							NewBookDetailActivity.this.setContent();
							// Clicks are re-enabled only on this path.
							NewBookDetailActivity.this.canBtnClick = true;
						}else{
							// On this path the info layout is hidden without showing textNoData.
							NewBookDetailActivity.this.layoutBookInfo.setVisibility(View.GONE);
						}
					}else{
						NewBookDetailActivity.this.layoutBookInfo.setVisibility(View.GONE);
					}
				}else{
					String msg;
					// A null or empty server message falls back to the generic error text.
					if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0){
						msg = "오류입니다.";
					}else{
						msg = libropiaData.getResultMsg();
					}
					NewBookDetailActivity.this.textNoData.setVisibility(View.VISIBLE);
					NewBookDetailActivity.this.layoutBookInfo.setVisibility(View.GONE);
					NewBookDetailActivity.this.textNoData.setText(msg);
				}
			}else{
				NewBookDetailActivity.this.textNoData.setVisibility(View.VISIBLE);
				NewBookDetailActivity.this.layoutBookInfo.setVisibility(View.GONE);
				NewBookDetailActivity.this.textNoData.setText(NewBookDetailActivity.this.getResources().getString(R.string.msg_can_not_communication));
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Copies the loaded bookDetail into the views. Each string field is checked for null or blank
	 * and replaced with an empty string, a zero count or a default message, and a missing
	 * thumbnail URL shows the no-image drawable.
	 */
	private void setContent(){
		if(this.bookDetail.getBookThumbnailURL() != null && this.bookDetail.getBookThumbnailURL().trim().length() != 0){
			ImageDownloader.download(this.bookDetail.getBookThumbnailURL(), (ImageView) this.findViewById(R.id.imageBook));
		}else{
			((ImageView) this.findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}
		
		if(this.bookDetail.getBookTitle() != null && this.bookDetail.getBookTitle().trim().length() != 0){
			((TextView) this.findViewById(R.id.textBookTitle)).setText(this.bookDetail.getBookTitle());
		}else{
			((TextView) this.findViewById(R.id.textBookTitle)).setText("");
		}
		
		// The author gets a " | " suffix so it reads as a separator before the publisher view; a
		// blank author drops the separator as well.
		if(this.bookDetail.getBookAuthor() != null && this.bookDetail.getBookAuthor().trim().length() != 0){
			((TextView) this.findViewById(R.id.textBookAuthor)).setText(this.bookDetail.getBookAuthor() + " | ");
		}else{
			((TextView) this.findViewById(R.id.textBookAuthor)).setText("");
		}
		
		if(this.bookDetail.getBookPublisher() != null && this.bookDetail.getBookPublisher().trim().length() != 0){
			((TextView) this.findViewById(R.id.textPublisher)).setText(this.bookDetail.getBookPublisher());
		}else{
			((TextView) this.findViewById(R.id.textPublisher)).setText("");
		}
		
		((RatingBar) this.findViewById(R.id.bookStarPoint)).setRating(this.bookDetail.getBookStarPoint());
		
		if(this.bookDetail.getBookISBN() != null && this.bookDetail.getBookISBN().trim().length() != 0){
			((TextView) this.findViewById(R.id.textIsbn)).setText(this.bookDetail.getBookISBN());
		}else{
			((TextView) this.findViewById(R.id.textIsbn)).setText("");
		}
		
		//리뷰
		if (this.bookDetail.getReviewsCount() != null && 
				this.bookDetail.getReviewsCount().trim().length() != 0) {
			((Button) this.findViewById(R.id.btnReviewCount)).setText("리뷰("
					+ this.bookDetail.getReviewsCount() + ")");
		} else {
			((Button) this.findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		// Counts are shown exactly as the returned string, so a count of "12" gives 댓글(12), while
		// a blank count gives 댓글(0).
		if(this.bookDetail.getBookCommentCount() != null && this.bookDetail.getBookCommentCount().trim().length() != 0){
			((Button) this.findViewById(R.id.btnComment)).setText("댓글("+ this.bookDetail.getBookCommentCount() + ")");
		}else{
			((Button) this.findViewById(R.id.btnComment)).setText("댓글(0)");
		}
		
		//좋아요 설정
		if(this.bookDetail.getFavoriteCount() != null && this.bookDetail.getFavoriteCount().trim().length() != 0){
			this.textFavoriteCount.setText("좋아요 : "+ this.bookDetail.getFavoriteCount() + " 명");
		}else{
			this.textFavoriteCount.setText("좋아요 : 0 명");
		}
		
		// Matches the author tab selected in onCreate; the index and abstract texts appear only
		// when their tabs are clicked.
		if(this.bookDetail.getBookAuthorIntro() != null && this.bookDetail.getBookAuthorIntro().trim().length() != 0){
			this.setIntroText(this.bookDetail.getBookAuthorIntro());
		}else{
			this.setIntroText("저자 소개가 없습니다.");
		}
	}
	
	/**
	 * All content text goes through Html.fromHtml, so server text is rendered as HTML markup, and
	 * the plain fallback messages pass through unchanged.
	 */
	private void setIntroText(String msg){
		((TextView) this.findViewById(R.id.textContent)).setText(Html.fromHtml(msg));
	}
	
	//버튼 클릭 이벤트
	private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A single listener serves every wired view and dispatches on the view id.
			switch (v.getId()) {
			//목차
			case R.id.btnIndex:
				if(NewBookDetailActivity.this.canBtnClick){
					// Clicking the tab that is already selected does nothing, so its text is not
					// re-rendered; otherwise the three tabs are set so that exactly one is
					// selected.
					if(!NewBookDetailActivity.this.btnIndex.isSelected()){
						NewBookDetailActivity.this.btnAbstract.setSelected(false);
						NewBookDetailActivity.this.btnIndex.setSelected(true);
						NewBookDetailActivity.this.btnAuthor.setSelected(false);
						// bookDetail is null-checked here because the tab cases are guarded only
						// by canBtnClick, which is true before any load has run.
						if (NewBookDetailActivity.this.bookDetail != null && NewBookDetailActivity.this.bookDetail.getBookContents() != null && NewBookDetailActivity.this.bookDetail.getBookContents().trim().length() != 0) {
							NewBookDetailActivity.this.setIntroText(NewBookDetailActivity.this.bookDetail.getBookContents());
						} else {
							NewBookDetailActivity.this.setIntroText("목차가 없습니다.");
						}
					}
				}
			   break;
			//저자소개
			case R.id.btnAuthor:
				if(NewBookDetailActivity.this.canBtnClick){
					if(!NewBookDetailActivity.this.btnAuthor.isSelected()){
						NewBookDetailActivity.this.btnAbstract.setSelected(false);
						NewBookDetailActivity.this.btnIndex.setSelected(false);
						NewBookDetailActivity.this.btnAuthor.setSelected(true);
						if (NewBookDetailActivity.this.bookDetail != null && NewBookDetailActivity.this.bookDetail.getBookAuthorIntro() != null && NewBookDetailActivity.this.bookDetail.getBookAuthorIntro().trim().length() != 0) {
							NewBookDetailActivity.this.setIntroText(NewBookDetailActivity.this.bookDetail.getBookAuthorIntro());
						} else {
							NewBookDetailActivity.this.setIntroText("저자 소개가 없습니다.");
						}
					}
				}
				break;
			//초록
			case R.id.btnAbstract:
				if(NewBookDetailActivity.this.canBtnClick){
					if(!NewBookDetailActivity.this.btnAbstract.isSelected()){
						NewBookDetailActivity.this.btnAbstract.setSelected(true);
						NewBookDetailActivity.this.btnIndex.setSelected(false);
						NewBookDetailActivity.this.btnAuthor.setSelected(false);
						if (NewBookDetailActivity.this.bookDetail != null && NewBookDetailActivity.this.bookDetail.getBookAbstracts() != null && NewBookDetailActivity.this.bookDetail.getBookAbstracts().trim().length() != 0) {
							NewBookDetailActivity.this.setIntroText(NewBookDetailActivity.this.bookDetail.getBookAbstracts());
						} else {
							NewBookDetailActivity.this.setIntroText("초록이 없습니다.");
						}
					}
				}
				break;
			//책장에 담기
			case R.id.btnAddShelf:
				// The shelf, wish, review and favorite actions need loaded details and use the
				// server-returned ISBN, showing an alert dialog when it is blank.
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					if(NewBookDetailActivity.this.bookDetail.getBookISBN() != null && NewBookDetailActivity.this.bookDetail.getBookISBN().trim().length() != 0){
						BookDetailEvent.goToBookAddShelf(NewBookDetailActivity.this, "0", null, NewBookDetailActivity.this.bookDetail.getBookISBN(), null, null, NewBookDetailActivity.this.bookDetail.getSaveInfo());
					}else{
						LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					}
				}
				break;
			//희망도서 신청
			case R.id.btnApplyWish:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					if(NewBookDetailActivity.this.bookDetail.getBookISBN() != null && NewBookDetailActivity.this.bookDetail.getBookISBN().trim().length() != 0){
						// Hands the loaded book fields to WebSearchApplyActivity; the price is
						// always sent as an empty string.
						Intent intent = new Intent(NewBookDetailActivity.this, WebSearchApplyActivity.class);
						intent.putExtra("isbn", NewBookDetailActivity.this.bookDetail.getBookISBN());
						intent.putExtra("bookTitle", NewBookDetailActivity.this.bookDetail.getBookTitle());
						intent.putExtra("bookAuthor", NewBookDetailActivity.this.bookDetail.getBookAuthor());
						intent.putExtra("bookPublisher", NewBookDetailActivity.this.bookDetail.getBookPublisher());
						intent.putExtra("bookPubYear", NewBookDetailActivity.this.bookDetail.getBookPublisherYear());
						intent.putExtra("bookPrice", "");
						startActivity(intent);
					}else{
						LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					}
				}
				break;
			//리뷰
			case R.id.btnReviewCount:	
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					if(NewBookDetailActivity.this.bookDetail.getBookISBN() != null && NewBookDetailActivity.this.bookDetail.getBookISBN().trim().length() != 0){
						BookDetailEvent.goToReviewList(NewBookDetailActivity.this, "0", NewBookDetailActivity.this.bookDetail.getBookISBN(), null, null);
					}else{
						LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					}
				}
				break;
			//댓글
			case R.id.btnComment:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					// Passes the thumbnail, title, author and ISBN with no blank check on any of
					// them.
					BookDetailEvent.goToComment(NewBookDetailActivity.this, "0", NewBookDetailActivity.this.bookDetail.getBookThumbnailURL(), NewBookDetailActivity.this.bookDetail.getBookTitle(), NewBookDetailActivity.this.bookDetail.getBookAuthor(), NewBookDetailActivity.this.bookDetail.getBookISBN(), null, null);
				}
				break;
			//좋아요
			case R.id.textFavoriteCount:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					if(NewBookDetailActivity.this.bookDetail.getBookISBN() != null && NewBookDetailActivity.this.bookDetail.getBookISBN().trim().length() != 0){
						// The favorite request runs in AddFavoriteAsyncTask, which receives the
						// progress layout and the favorite count view along with the ISBN.
						new AddFavoriteAsyncTask(NewBookDetailActivity.this, NewBookDetailActivity.this.layoutProgress, NewBookDetailActivity.this.textFavoriteCount).execute(new String[]{NewBookDetailActivity.this.bookDetail.getBookISBN()});
					}else{
						LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					}
				}
				break;
			//카카오 스토리
			case R.id.btnKakao:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					// bookDetail is checked as well, because canBtnClick starts out true before
					// any load has run.
					BookDetailEvent.goToKakaoStrory(NewBookDetailActivity.this, NewBookDetailActivity.this.bookDetail.getBookThumbnailURL(), NewBookDetailActivity.this.bookDetail.getBookTitle(), NewBookDetailActivity.this.bookDetail.getBookAuthor(), NewBookDetailActivity.this.bookDetail.getBookPublisher(), NewBookDetailActivity.this.bookDetail.getBookISBN());
				}
				break;
			//카카오 톡
			case R.id.btnKakaoTalk:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					BookDetailEvent.goToKakaoTalk(NewBookDetailActivity.this, NewBookDetailActivity.this.bookDetail.getBookThumbnailURL(), NewBookDetailActivity.this.bookDetail.getBookTitle(), NewBookDetailActivity.this.bookDetail.getBookAuthor(), NewBookDetailActivity.this.bookDetail.getBookPublisher(), NewBookDetailActivity.this.bookDetail.getBookISBN());
				}
				break;
			//알라딘
			case R.id.btnAladin:
				if(NewBookDetailActivity.this.canBtnClick && NewBookDetailActivity.this.bookDetail != null){
					// The store action uses the server-returned store URL rather than the ISBN,
					// and shows its own alert when that URL is blank.
					if(NewBookDetailActivity.this.bookDetail.getAladinUrl() != null && NewBookDetailActivity.this.bookDetail.getAladinUrl().trim().length() != 0){
						BookDetailEvent.goToAladin(NewBookDetailActivity.this, NewBookDetailActivity.this.bookDetail.getAladinUrl());
					}else{
						LibropiaUtil.showMsgWindow(NewBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
					}
				}
				break;
			//페이스북
			case R.id.btnFaceBook:
				if(NewBookDetailActivity.this.canBtnClick){
				}
				break;
				//닫기
			case R.id.btnClose:
				// Close is the only case not gated by canBtnClick, so the screen can be left
				// during a load or after a failure.
				NewBookDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
