/*
 * Shows the details of a library book reached through NFC and lets the user request a loan for it.
 * onCreate reads the nfcType, libCode, userNo and regNo extras and starts BookDetailAsyncTask,
 * whose onPostExecute stores the fetched bookDetail and calls setContent to fill the views. The
 * loan button checks the ids and starts BookApplyAsyncTask. On a "Y" result, a dialog asks for a
 * second tag and then opens NfcActivity with a mode chosen from nfcType. Both tasks clear
 * canBtnClick while they run, and while the screen is resumed, NFC foreground dispatch sends tag
 * intents back to this activity.
 */
package eco.app.libropia.v2.common.detail;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.nfc.NfcActivity;

public class NfcBookDetailActivity extends AppCompatActivity{

	/**
	 * Obtained once in onCreate and used only to turn foreground dispatch on in onResume and off
	 * in onPause.
	 */
	private NfcAdapter mAdapter = null;

	/**
	 * Stays null until BookDetailAsyncTask finishes with a "Y" result and non-null content, which
	 * is why most click cases check it before reading it.
	 */
	private LibBookDetailVO bookDetail = null;

	private LinearLayout layoutBookInfo = null;
	private LinearLayout layoutProgress = null;
	private TextView textNoData = null;
	private TextView textFavoriteCount = null;

	/**
	 * Decides where a successful loan leads: "3m" in any case gives mode 1, any other non-blank
	 * value gives mode 3, and null or blank shows a notice instead.
	 */
	private String nfcType = null;

	/**
	 * Shared by both AsyncTasks and the click listener: false from a task's onPreExecute until its
	 * onPostExecute, so taps during a request are ignored, except close.
	 */
	private boolean canBtnClick = true;
	
	/**
	 * These three stay null when the matching extra is missing; the detail fetch needs all three
	 * non-blank, the loan request needs libCode and libUserNo.
	 */
	private String libCode	= null;
	private String libUserNo	= null;
	private String regNo	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_nfc_book_detail);

		// Kept for registerNfcReciver and unregisterNfcReciver, which call it on every resume and
		// pause.
		mAdapter = NfcAdapter.getDefaultAdapter(this);

		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		textFavoriteCount = (TextView)findViewById(R.id.textFavoriteCount);
		// The favorite count text is clickable and shares the listener; tapping it adds a favorite
		// rather than showing a list.
		textFavoriteCount.setOnClickListener(onClick);

		findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
		findViewById(R.id.btnComment).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(R.id.btnAladin).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);

		((TextView)findViewById(R.id.textTitle)).setText("NFC 대출");

		// Each extra is copied only if present, so an absent key leaves the field null rather than
		// overwriting it.
		if ( getIntent().hasExtra("nfcType") ) {
			nfcType = getIntent().getStringExtra("nfcType");
		}

		if ( getIntent().hasExtra("libCode") ) {
			libCode = getIntent().getStringExtra("libCode");
		}
		if ( getIntent().hasExtra("userNo") ) {
			libUserNo = getIntent().getStringExtra("userNo");
		}
		if ( getIntent().hasExtra("regNo") ) {
			regNo = getIntent().getStringExtra("regNo");
		}


		// Started after the extras are read, because doInBackground reads libCode, libUserNo and
		// regNo from the fields.
		new BookDetailAsyncTask().execute();
	}


	/**
	 * @Method Name : setContent
	 * @Method pupose : 생성된 데이터를 뿌려줍니다.
	 */
	private void setContent() {

		// 도서 이미지를 보여 줍니다.
		if( bookDetail.getThumbnailUrl() != null && bookDetail.getThumbnailUrl().trim().length() != 0 ) {
			// Called only from BookDetailAsyncTask.onPostExecute after bookDetail was checked
			// non-null; each block below shows a blank or null value as empty text or a zero
			// default.
			ImageDownloader.download(bookDetail.getThumbnailUrl(), (ImageView)findViewById(R.id.imageBook));
		} else {
			((ImageView)findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}

		// 도서 명을 보여 줍니다.
		if( bookDetail.getTitle() != null && bookDetail.getTitle().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textBookTitle)).setText(bookDetail.getTitle());
		} else {
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}

		// 도서 저자를 보여 줍니다.
		if( bookDetail.getBookAuthor() != null && bookDetail.getBookAuthor().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textBookAuthor)).setText(bookDetail.getBookAuthor());
		} else {
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}

		// 도서출판사 보여 줍니다.
		if( bookDetail.getPublisher() != null && bookDetail.getPublisher().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textPublisher)).setText(" | " + bookDetail.getPublisher());
		} else {
			((TextView)findViewById(R.id.textPublisher)).setText("");
		}

		//별점 및 리뷰개수를 보여 줍니다.
		((RatingBar)findViewById(R.id.bookStarPoint)).setRating(bookDetail.getStarPoint());

		// Builds the label from the raw string, so a review count of "12" shows "리뷰(12)" and a
		// blank count shows "리뷰(0)".
		if( bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0 ) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		if( bookDetail.getReviewCount() != null && bookDetail.getReviewCount().trim().length() != 0 ) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		// Same pattern for comments: "3" gives "댓글(3)".
		if( bookDetail.getCommentCount() != null && bookDetail.getCommentCount().trim().length() != 0 ) {
			((Button)findViewById(R.id.btnComment)).setText("댓글(" + bookDetail.getCommentCount() + ")");
		} else {
			((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
		}

		//좋아요를 보여 줍니다.
		if( bookDetail.getFavoriteCount() != null && bookDetail.getFavoriteCount().trim().length() != 0 ) {
			// For a favorite count of "5" this shows "좋아요 : 5 명".
			textFavoriteCount.setText("좋아요 : " + bookDetail.getFavoriteCount() + " 명");
		} else {
			textFavoriteCount.setText("좋아요 : 0 명");
		}


		// 등록번호를 보여 줍니다.
		if( bookDetail.getRegNo() != null && bookDetail.getRegNo().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textRegistNo)).setText(bookDetail.getRegNo());
		} else {
			((TextView)findViewById(R.id.textRegistNo)).setText("");
		}

		// ISBN을 보여 줍니다.
		if( bookDetail.getBookIsbn() != null && bookDetail.getBookIsbn().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textIsbnNo)).setText(bookDetail.getBookIsbn());
		} else {
			((TextView)findViewById(R.id.textIsbnNo)).setText("");
		}

		// 도서 상태를 보여 줍니다.
		if( bookDetail.getWorkingStatus() != null && bookDetail.getWorkingStatus().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textBookStatus)).setText(bookDetail.getWorkingStatus());
		} else {
			((TextView)findViewById(R.id.textBookStatus)).setText("");
		}

		// 청구기호를 보여 줍니다.
		if( bookDetail.getCallNo() != null && bookDetail.getCallNo().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textCallNo)).setText(bookDetail.getCallNo());
		} else {
			((TextView)findViewById(R.id.textCallNo)).setText("");
		}

		// 소장처를 보여 줍니다.
		if( bookDetail.getBookLocation() != null && bookDetail.getBookLocation().trim().length() != 0 ) {
			((TextView)findViewById(R.id.textLocation)).setText(bookDetail.getBookLocation());
		} else {
			((TextView)findViewById(R.id.textLocation)).setText("");
		}

		// The loan button appears only when libLoanUserYn, trimmed, equals "y" ignoring case; any
		// other value, including null, takes the else branch.
		if( bookDetail.getLibLoanUserYn() != null && bookDetail.getLibLoanUserYn().trim().equalsIgnoreCase("y") ) {

			findViewById(R.id.btnLoan).setVisibility(View.VISIBLE);
			findViewById(R.id.btnLoan).setOnClickListener(onClick);

		} else {

			findViewById(R.id.btnLoan).setVisibility(View.GONE);
			// Removing the listener as well as hiding the button keeps btnLoan from starting a
			// loan while the server says the user cannot borrow.
			findViewById(R.id.btnLoan).setOnClickListener(null);

			// 대출 불가시 메세지를 보여 줍니다.
			if(bookDetail.getMsgCanNotLoan() != null && bookDetail.getMsgCanNotLoan().trim().length() != 0) {
				// The refusal message is shown only when the server sent a non-blank one;
				// otherwise the view is hidden.
				findViewById(R.id.textMsg).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textMsg)).setText(bookDetail.getMsgCanNotLoan());
			} else {
				findViewById(R.id.textMsg).setVisibility(View.GONE);
				((TextView)findViewById(R.id.textMsg)).setText(bookDetail.getMsgCanNotLoan());
			}
		}
	}

	/**
	 * @Method Name : loanResult
	 * @project : NFC 신청 후 결과.
	 */
	private void loanResult(){
		// Reached only after the loan request returned "Y"; the text asks the user to tag the book
		// again to release its security.
		showMsgSuccessWindow("대출처리중", "태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다.", "확인");
	}

	private void showMsgSuccessWindow(String title, String msg,String btnMsg) {

		try {
			// The dialog's single button drives the next step, so the flow waits here until the
			// user confirms.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);

			alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// NFC 결과로 가는 경우는 성공이나 NFC_type 에 따라서 분류한다.
					if ( nfcType != null && nfcType.trim().length() != 0 ) {
						// The mode is written to a shared static before NfcActivity starts, so the
						// next screen can pick the reader behavior from it.
						if ( nfcType.equalsIgnoreCase("3m") ) {
							GlobalVariable.mode = 1;
						} else {
							GlobalVariable.mode = 3;
						}

						Intent intent = new Intent(NfcBookDetailActivity.this, NfcActivity.class);
						// isResult tells NfcActivity it is being opened after a loan; finish
						// removes this screen so back does not return to it.
						intent.putExtra("isResult", true);

						startActivity(intent);
						finish();
					} else {
						// With no nfcType there is no screen to go to, so the user stays here with
						// a notice that the loan went through but the security was not released.
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "대출 되었으나 보안 해제 되지 않았습니다.\n도서관 직원에게 문의 바랍니다.", "확인");
					}
				}
			});

			alertDialog.create();
			alertDialog.show();

		} catch (WindowManager.BadTokenException e) {
			// BadTokenException is thrown when the activity's window is no longer valid, for
			// example if it finished while the request ran; the dialog is skipped and only logged.
			LibropiaLog.show(e.getMessage());
		}

	}


	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves every button; the case is chosen by view id.
			switch (v.getId()) {
			case R.id.btnAddShelf:
				if( canBtnClick && bookDetail != null ) {

					if( bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					} else {
						// The ISBN is checked first because the shelf screen is opened by ISBN.
						BookDetailEvent.goToBookAddShelf(NfcBookDetailActivity.this, "0", null, bookDetail.getBookIsbn(), null, null, bookDetail.getSaveInfo());
					}
				}
				break;

			case R.id.btnAladin:
				if( canBtnClick && bookDetail != null ) {

					if( bookDetail.getAladinUrl() == null || bookDetail.getAladinUrl().trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "온라인 서점 URL을 찾을 수 없습니다.", "확인");
					} else {
						BookDetailEvent.goToAladin(NfcBookDetailActivity.this, bookDetail.getAladinUrl());
					}
				}
				break;

			case R.id.btnClose:
				finish();
				break;

			case R.id.btnComment:
				if( canBtnClick && bookDetail != null ) {
					BookDetailEvent.goToComment(NfcBookDetailActivity.this, "0", bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getBookIsbn(), null, null);
				}
				break;

			case R.id.btnFaceBook:

				if (canBtnClick) {
				}
				break;

			case R.id.btnKakao:

				if (canBtnClick && bookDetail != null) {
					BookDetailEvent.goToKakaoStrory(NfcBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
				}
				break;

			case R.id.btnKakaoTalk:
				if (canBtnClick && bookDetail != null) {
					BookDetailEvent.goToKakaoTalk(NfcBookDetailActivity.this, bookDetail.getThumbnailUrl(), bookDetail.getTitle(), bookDetail.getBookAuthor(), bookDetail.getPublisher(), bookDetail.getBookIsbn());
				}
				break;

			case R.id.btnLoan:

				// The checks run in order, and the first missing value shows its error and returns
				// from onClick. bookDetail is checked here because BookApplyAsyncTask reads its
				// keys with no check of its own.
				if( canBtnClick ) {

					if ( libCode == null || libCode.trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", "도서관 부호를 찾을 수 없습니다.", "확인");
						return;
					}
					if ( libUserNo == null || libUserNo.trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", "대출자 번호를 찾을 수 없습니다.", "확인");
						return;
					}
					if ( bookDetail == null ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", "책 정보를 찾을 수 없습니다.", "확인");
						return;
					}
					if ( bookDetail.getUserKey() == null || bookDetail.getUserKey().trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", "이용자 키를 찾을 수 없습니다.", "확인");
						return;
					}
					if ( bookDetail.getBookKey() == null || bookDetail.getBookKey().trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", "책 키를 찾을 수 없습니다.", "확인");
						return;
					}

					// Not started when canBtnClick is false, so a second tap during the request
					// does nothing.
					new BookApplyAsyncTask().execute();
				}

				break;

			case R.id.btnReviewCount:
			case R.id.textFavoriteCount:
				// Both views need an ISBN. The favorite text gets the progress layout and itself,
				// so AddFavoriteAsyncTask can show progress and update the count in place.
				if( canBtnClick && bookDetail != null ) {

					if( bookDetail.getBookIsbn() == null || bookDetail.getBookIsbn().trim().length() == 0 ) {
						LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					} else {
						if( v.getId() == R.id.textFavoriteCount ) {
							new AddFavoriteAsyncTask(NfcBookDetailActivity.this, layoutProgress, textFavoriteCount).execute(bookDetail.getBookIsbn());
						} else {
							BookDetailEvent.goToReviewList(NfcBookDetailActivity.this, "0", bookDetail.getBookIsbn(), null,null);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch is turned on only while the activity is resumed and off in onPause,
		// as NfcAdapter requires.
		registerNfcReciver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterNfcReciver();
	}

	private void registerNfcReciver() {
		Intent intent = new Intent(this, getClass());
		// SINGLE_TOP lets a tag read while this screen is on top go to the existing instance
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		IntentFilter[] intentFiltersArray = new IntentFilter[] { ndef, };

		// The tech list limits tech matches to tags that expose NfcV, the ISO 15693 interface.
		String[][] techListsArray = new String[][] { new String[] { NfcV.class.getName()} };

		mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
	}
	private void unregisterNfcReciver() {
		// Must run while pausing; leaving dispatch on would route tags to an activity that is no
		// longer in front.
		mAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 잠시 단말의 버튼 선택 방지
			canBtnClick = false;

			// 진행 바 보여줌
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;

			// If libCode, libUserNo or regNo is blank, no request is made and null is returned,
			// which onPostExecute shows as a communication failure.
			if ( libCode == null || libCode.trim().length() == 0 ) {
			} else if ( libUserNo == null || libUserNo.trim().length() == 0 ) {
			} else if ( regNo == null || regNo.trim().length() == 0 ) {
			} else {
				StringBuffer sb = new StringBuffer();
				// The URL is the base string resource followed by the service name and the three
				// values appended as they are, for example
				// "serviceName=MB_20_03_01_SERVICE&libCode=…&libUserNo=…&regNo=…".
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_20_03_01_SERVICE");
				sb.append("&libCode=" + libCode );
				sb.append("&libUserNo=" + libUserNo );
				sb.append("&regNo=" + regNo );

				libropiaData = LibData.getNfcBookDetail(sb.toString());
			}

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			// The progress layout is hidden and canBtnClick restored before any branch, so every
			// outcome re-enables the buttons.
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			String msg = "";
			// A null result covers both the skipped request and a failed network call.
			if( libropiaData == null || !libropiaData.isNetworkSuccess() ) {
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			} else {
				// Only an exact "Y" counts as success; a "Y" with null content hides the book info
				// without a message.
				if( libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					if( libropiaData.getContent() == null ) {
						layoutBookInfo.setVisibility(View.GONE);
					} else {
						// The content is cast to LibBookDetailVO, so the detail service must
						// return that type.
						bookDetail = (LibBookDetailVO)libropiaData.getContent();
						if( bookDetail == null ) {
							layoutBookInfo.setVisibility(View.GONE);
						} else {
							setContent();
						}
					}

				} else {
					// The server's message is used when non-empty; otherwise a generic error text
					// replaces the book info.
					if( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}

					textNoData.setVisibility(View.VISIBLE);
					layoutBookInfo.setVisibility(View.GONE);
					textNoData.setText(msg);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * @ClassName : BookApplyAsyncTask
	 * @Description : 도서 대출 신청을 합니다.
	 */
	private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			// Disables the buttons the same way the detail task does, so the loan cannot be sent
			// twice at once.
			super.onPreExecute();
			// 잠시 단말의 버튼 선택 방지
			canBtnClick = false;

			// 진행 바 보여줌
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			// bookDetail is read here without a null check; the btnLoan case has already checked
			// it, the user key and the book key.
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_20_04_01_SERVICE");
			sb.append("&libCode=" + libCode );
			sb.append("&libUserNo=" + libUserNo );
			sb.append("&userKey=" + bookDetail.getUserKey() );
			sb.append("&bookKey=" + bookDetail.getBookKey() );
			// deviceType comes from a resource, so the value sent depends on the build's
			// resources.
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			// The loan reply is parsed with LibropiaData.getSimpleJsonResult, which gives only a
			// result code and message, not book content.
			LibropiaDataVO libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			String msg = "";
			// Failures here open a dialog instead of replacing the detail view, so the book stays
			// on screen for another try.
			if( libropiaData == null || !libropiaData.isNetworkSuccess() ) {
				LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {
				if( libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					// Success does not finish the loan; loanResult asks for the second tag read.
					loanResult();
				} else {
					if( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(NfcBookDetailActivity.this, "오류", msg, "확인");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
