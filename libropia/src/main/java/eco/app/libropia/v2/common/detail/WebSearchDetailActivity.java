/*
 * Shows the detail page for a book found through an online bookstore search. onCreate reads the
 * detail URL and an optional service type from the launching Intent, attaches one shared click
 * listener to the action views, and starts BookDetailAsyncTask. That task fetches the detail off
 * the UI thread and, on success, stores it in bookDetail and fills the views through setContent.
 * The canBtnClick flag and the null check on bookDetail make every book action ignore taps until a
 * load has finished with data; the close button runs regardless. Actions either check for an ISBN
 * or URL and show a notice, or hand off to BookDetailEvent helpers, WebSearchApplyActivity or
 * AddFavoriteAsyncTask.
 */
package eco.app.libropia.v2.common.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchApplyActivity;

import kr.co.obrinex.common.image.ImageDownloader;

/**
 * <pre>
 * 파일명	: WebSearchDetailActivity.java
 * 설명	: 온라인서점검색 상세
 * </pre>
 */
public class WebSearchDetailActivity extends AppCompatActivity {

	/** 책정보 */
	private LibBookDetailVO bookDetail = null;
	/** 상세영역 */
	private LinearLayout layoutBookInfo = null;
	/** 로딩바 */
	private LinearLayout layoutProgress = null;
	/** 데이터가 없을때 보여줌 */
	private TextView textNoData = null;
	/** 좋아요 */
	private TextView textFavoriteCount = null;
	/** url */
	private String detailUrl = null;
	/**클릭**/
	private boolean canBtnClick = true;


	/**
	 * Both extras are optional. A missing detailUrl leaves the field null, and it is still passed
	 * to the load task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylib_web_search_detail);

		//getExtra : detailUrl
		if(getIntent().hasExtra("detailUrl"))
			detailUrl = getIntent().getStringExtra("detailUrl");

		String serviceType = null;
		if(getIntent().hasExtra("serviceType"))
			serviceType = getIntent().getStringExtra("serviceType");

		// These views are kept in fields because the load task and the favorite task update them
		// later, after onCreate returns.
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		textFavoriteCount = (TextView)findViewById(R.id.textFavoriteCount);

		// A non-blank serviceType hides the add-to-shelf button and gives it no listener. A null,
		// empty or whitespace-only value keeps it active; for example, "  " trims to length 0, so
		// the button stays.
		if(serviceType != null && serviceType.trim().length() != 0) {
			findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
		}
		//좋아요 클릭
		textFavoriteCount.setOnClickListener(onClick);
		// The remaining action views share the same onClick listener, which dispatches on the view
		// id.
		findViewById(R.id.btnComment).setOnClickListener(onClick);
		findViewById(R.id.btnApplyWish).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(R.id.btnAladin).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);



		((TextView)findViewById(R.id.textTitle)).setText("상세보기");

		// The load starts last, after the listeners are set. Execute runs onPreExecute on this
		// thread at once, so canBtnClick is already false before any tap can be handled.
		new BookDetailAsyncTask().execute(detailUrl);
	}

	/**
	 * 콘텐츠
	 */
	private void setContent() {
		//표지
		if(bookDetail.getThumbnailUrl() != null && bookDetail.getThumbnailUrl().trim().length() != 0) {
			// A missing or blank thumbnail URL falls back to the bundled no-image drawable.
			// Otherwise ImageDownloader is given the URL and the cover view.
			ImageDownloader.download(
					bookDetail.getThumbnailUrl(),
					(ImageView) findViewById(R.id.imageBook));
		} else {
			((ImageView) findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}
		//타이틀
		if(bookDetail.getTitle() != null && bookDetail.getTitle().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookTitle)).setText(bookDetail.getTitle());
		} else {
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}

		//저자
		if(bookDetail.getBookAuthor() != null && bookDetail.getBookAuthor().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		} else {
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}

		//출판사
		if(bookDetail.getPublisher() != null && bookDetail.getPublisher().trim().length() != 0) {
			((TextView)findViewById(R.id.textPublisher)).setText(" | " + bookDetail.getPublisher());
		} else {
			((TextView)findViewById(R.id.textPublisher)).setText("");
		}

		//별점
		((RatingBar)findViewById(R.id.bookStarPoint)).setRating(bookDetail.getStarPoint());

		//리뷰수
		if(bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		//리뷰수
		if(bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		//코멘트수
		if(bookDetail.getCommentCount() != null && bookDetail.getCommentCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnComment)).setText("댓글(" + bookDetail.getCommentCount() + ")");
		} else {
			((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
		}

		//좋아요
		if(bookDetail.getFavoriteCount() != null && bookDetail.getFavoriteCount().trim().length() != 0) {
			((TextView)findViewById(R.id.textFavoriteCount)).setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
		} else {
			((TextView)findViewById(R.id.textFavoriteCount)).setText("좋아요 : 0 명");
		}

		//isbn
		if(bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0) {
			((TextView)findViewById(R.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
		} else {
			((TextView)findViewById(R.id.textIsbnNo)).setText("");
		}

		//출판사
		if(bookDetail.getPublisher() != null && bookDetail.getPublisher().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookPublisher)).setText(bookDetail.getPublisher());
		} else {
			((TextView)findViewById(R.id.textBookPublisher)).setText("");
		}

		//출간년도
		if(bookDetail.getPublisherYear() != null && bookDetail.getPublisherYear().trim().length() != 0) {
			((TextView)findViewById(R.id.textPublishDate)).setText(bookDetail.getPublisherYear());
		} else {
			((TextView)findViewById(R.id.textPublishDate)).setText("");
		}

		//가격
		if(bookDetail.getBookPrice() != null && bookDetail.getBookPrice().trim().length() != 0) {
			((TextView)findViewById(R.id.textPrice)).setText(bookDetail.getBookPrice());
		} else {
			((TextView)findViewById(R.id.textPrice)).setText("");
		}

		//저자
		if(bookDetail.getBookAuthor() != null && bookDetail.getBookAuthor().trim().length() != 0) {
			((TextView)findViewById(R.id.textAuthor)).setText(bookDetail.getBookAuthor());
		} else {
			((TextView)findViewById(R.id.textAuthor)).setText("");
		}
	}


	/**
	 * OnClickListener
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		// Each book action needs canBtnClick to be true and bookDetail to be non-null. While
		// loading, the flag is false. After a failed load, bookDetail stays null, so these taps do
		// nothing.
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.btnAddShelf://서재 담기
					if(canBtnClick && bookDetail !=null) {

						// A blank ISBN shows a notice and returns from onClick before any
						// navigation. The review, wish-request and favorite branches use the same
						// guard.
						if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0){
							LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this,"알림","ISBN을 찾을 수 없습니다.","확인");
							return;
						}

						// Passes the fixed "0" argument, the ISBN and the save info from the
						// detail, with null in the other slots.
						BookDetailEvent.goToBookAddShelf(
								WebSearchDetailActivity.this,
								"0",
								null,
								bookDetail.getBookIsbn(),
								null,
								null,
								bookDetail.getSaveInfo());
					}
					break;
				case R.id.btnComment://코멘트
					if(canBtnClick && bookDetail !=null) {
						// This branch has no ISBN guard, so blank or null fields are passed to
						// goToComment as they are.
						BookDetailEvent.goToComment(
								WebSearchDetailActivity.this,
								"0",
								bookDetail.getThumbnailUrl(),
								bookDetail.getTitle(),
								bookDetail.getBookAuthor(),
								bookDetail.getBookIsbn(),
								null,
								null);
					}
					break;
				case R.id.btnApplyWish://신착도서 신청하기
					if(canBtnClick && bookDetail !=null) {

						if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0){
							LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this,"알림","ISBN을 찾을 수 없습니다.","확인");
							return;
						}

						// Only the ISBN is checked. Title, author, publisher, year and price are
						// put into the Intent as they are, and any of them may be null.
						Intent intent = new Intent(
								WebSearchDetailActivity.this,
								WebSearchApplyActivity.class);
						intent.putExtra("isbn", bookDetail.getBookIsbn());
						intent.putExtra("bookTitle", bookDetail.getTitle());
						intent.putExtra("bookAuthor", bookDetail.getBookAuthor());
						intent.putExtra("bookPublisher", bookDetail.getPublisher());
						intent.putExtra("bookPubYear", bookDetail.getPublisherYear());
						intent.putExtra("bookPrice", bookDetail.getBookPrice());



						startActivity(intent);
					}
					break;
				case R.id.btnClose://닫기
					// Close finishes the activity without checking canBtnClick or bookDetail, so
					// it also works during loading and after a failed load.
					WebSearchDetailActivity.this.finish();
					break;
				case R.id.btnReviewCount://리뷰
					if(canBtnClick && bookDetail !=null) {

						if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0){
							LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this,"알림","ISBN을 찾을 수 없습니다.","확인");
							return;
						}

						BookDetailEvent.goToReviewList(
								WebSearchDetailActivity.this,
								"0",
								bookDetail.getBookIsbn(),
								null,
								null);
					}
					break;
				case R.id.btnKakao://카카오스토리
					if(canBtnClick && bookDetail !=null) {
						BookDetailEvent.goToKakaoStrory(
								WebSearchDetailActivity.this,
								bookDetail.getThumbnailUrl(),
								bookDetail.getTitle(),
								bookDetail.getBookAuthor(),
								bookDetail.getPublisher(),
								bookDetail.getBookIsbn());
					}
					break;
				case R.id.btnFaceBook://페이스북
					if(canBtnClick) {

					}
					break;
				case R.id.btnAladin://알라딘
					if(canBtnClick && bookDetail !=null) {

						// This action depends on the Aladin URL rather than the ISBN. A blank URL
						// shows the online-bookstore notice instead.
						if(bookDetail.getAladinUrl() == null || bookDetail.getAladinUrl().trim().length() == 0){
							LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this,"알림","온라인 서점 URL을 찾을 수 없습니다.","확인");
							return;
						}

						BookDetailEvent.goToAladin(
								WebSearchDetailActivity.this,
								bookDetail.getAladinUrl());
					}
					break;
				case R.id.btnKakaoTalk://카카오톡
					if(canBtnClick && bookDetail !=null) {
						// Like the KakaoStory share, this passes the fields unchecked, so blank
						// values reach the share helper.
						BookDetailEvent.goToKakaoTalk(
								WebSearchDetailActivity.this,
								bookDetail.getThumbnailUrl(),
								bookDetail.getTitle(),
								bookDetail.getBookAuthor(),
								bookDetail.getPublisher(),
								bookDetail.getBookIsbn());
					}
					break;
				case R.id.textFavoriteCount://좋아요
					if(canBtnClick && bookDetail !=null) {
						if(bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0){
							LibropiaUtil.showMsgWindow(WebSearchDetailActivity.this,"알림","ISBN을 찾을 수 없습니다.","확인");
							return;
						}

						// The favorite request gets the progress layout and the count view, so it
						// can update them itself, and takes the ISBN as its only parameter.
						new AddFavoriteAsyncTask(WebSearchDetailActivity.this, layoutProgress, textFavoriteCount).execute(bookDetail.getBookIsbn());
					}
					break;
			}
		}
	};

	/**
	 * 상세정보 가져오기 데이터가져오기 (AsyncTask)
	 * @see BookDetailAsyncTask
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * This runs on the UI thread before doInBackground. It blocks the actions and shows the
		 * progress layout until onPostExecute undoes both.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO data = null;
			String url = null;
			// Called with no argument, the task returns null, which onPostExecute shows as a
			// communication failure. onCreate always passes one argument, though that argument may
			// be null.
			if (strData.length == 0) {
				return null;
			}
			url = strData[0];

			// The fetch runs on the background thread. Its result goes to onPostExecute on the UI
			// thread, where the views may be touched.
			data = LibData.getBookDetail(url);


			return data;
		}

		@Override
		protected void onProgressUpdate(Integer... value) {}

		@Override
		protected void onPostExecute(LibropiaDataVO result) {
			// The progress layout is hidden and clicks are re-enabled before the result is
			// checked, so this happens in every outcome, including failures.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			// There are three outcomes. A null result or a network failure shows the
			// communication-error string. A result code other than "Y" shows the server message. A
			// "Y" code with content fills the page through setContent.
			if(result != null && result.isNetworkSuccess()) {
				if(result.getResultCode() != null && result.getResultCode().equals("Y")) {
					if(result.getContent() != null) {
						// The cast assumes the content is a LibBookDetailVO; any other type throws
						// ClassCastException here. bookDetail is set only on this path, and that
						// is what unlocks the book actions.
						bookDetail = (LibBookDetailVO)result.getContent();
						if(bookDetail != null) {
							setContent();
							return;
						}
					}
					// Reached when the code is "Y" but there is no content. The detail area is
					// hidden, but unlike the other failure branches, textNoData is not shown or
					// set.
					layoutBookInfo.setVisibility(View.GONE);

				} else {
					String msg = "";

					// The check uses length without trim, so a whitespace-only message is shown as
					// it is. For example, code "N" with an empty message shows "오류입니다.".
					if(result.getResultMsg() != null &&
							result.getResultMsg().length() != 0) {
						msg = result.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setText(msg);
				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		/**
		 * A cancelled AsyncTask skips onPostExecute, so the progress layout and canBtnClick are
		 * not restored on this path. This override only calls the superclass.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Only the superclass is called. No result from the screens started here is read or acted on
	 * in this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
