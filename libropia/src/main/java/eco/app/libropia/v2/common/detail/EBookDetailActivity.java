/*
 * Shows the detail screen for one e-book. onCreate reads the detail URL and service options from
 * the launching intent, wires every button to one shared click listener and starts
 * BookDetailAsyncTask. When that task succeeds it stores the result in ebookDetail, fills the
 * views and chains SocialAsyncTask for the review, comment and like counts. The canBtnClick flag
 * is cleared while these tasks run, so clicks that need ebookDetail wait for data. Lending
 * branches on the platform type into one of four paths: a direct lend request, a local download, a
 * WebView flow that ends in a download, or a time-slot request built from popup menus.
 */
package eco.app.libropia.v2.common.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.download.EbookDownLoadAsyncTask;
import eco.app.libropia.v2.ebook.model.EbookDetailInfoVO;
import eco.app.libropia.v2.ebook.model.EbookDetailSocialVO;
import eco.app.libropia.v2.ebook.model.EbookTimeLoanVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * Holds the fetched detail in ebookDetail and shares it with the click listener, the loan flow and
 * the background tasks. All of these expect it to be non-null once the detail task has succeeded.
 */
public class EBookDetailActivity extends AppCompatActivity {

	private LinearLayout layoutEbookInfo = null;
	/**
	 * layoutProgress is one shared progress area that every task and the WebView progress callback
	 * show and hide, so whichever callback runs last decides whether it is visible.
	 */
	private LinearLayout layoutProgress = null, layoutTime = null, layoutTimeOption = null;
	
	private TextView textNoData = null;
	
	/**
	 * btnTimeLoan also carries state: its tag holds the EbookTimeLoanVO chosen in the time popup,
	 * which loanEbook reads back. btnStartTime and btnEndTime hold hour numbers as text, and that
	 * text is parsed with Integer.parseInt.
	 */
	private Button btnIntro = null, btnIndex = null, btnAuthor = null, btnTimeLoan = null, btnStartTime = null, btnEndTime = null;
	
	private TextView textFavoriteCount = null;
	/**
	 * Typed as a plain View. It is made visible and given the click listener only in setContent,
	 * and only when the lending flag is "Y".
	 */
	private View btnEbookLoan = null;


	
	private EbookDetailInfoVO ebookDetail = null;
	/**
	 * These stay null unless setTimeOption and setStartEndTime build them, which is why the click
	 * handlers check for null before showing a popup.
	 */
	private QuickAction quickAction = null, quickActionStartTime = null, quickActionEndTime = null;
	
	/**
	 * Makes the detail task show the progress area only on its first run.
	 */
	private boolean isActivityInit = true;
	
	/** 각 버튼 클릭시 1회성 클릭을 위한 플래그 */
	private boolean canBtnClick = true;
	

	/**
	 * When serviceType is non-blank, the add-to-shelf button is hidden and getReplacedStr uses
	 * choiceLibCode instead of the library code saved in shared preferences.
	 */
	private String serviceType = null, choiceLibCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_detail);
		
		// The title extra is used only when it is present, non-null and not blank; otherwise the
		// fixed title is shown.
		if(getIntent().hasExtra("bookTitle") && getIntent().getStringExtra("bookTitle") != null && getIntent().getStringExtra("bookTitle").trim().length() != 0) {
			setTitle(getIntent().getStringExtra("bookTitle") + " 상세보기");
		} else {
			setTitle("전자책 상세보기");
		}
		
		// detailUrl stays null if the extra is missing. The detail task then gets null back from
		// getReplacedStr and passes that null on to EbookData.getEbookDetail.
		String detailUrl = null;
		if(getIntent().hasExtra("detailUrl")) {
			detailUrl = getIntent().getStringExtra("detailUrl");
		}
		if(getIntent().hasExtra("serviceType")) {
			this.serviceType = getIntent().getStringExtra("serviceType");
		}
		if(getIntent().hasExtra("choiceLibCode")) {
			this.choiceLibCode = getIntent().getStringExtra("choiceLibCode");
		}
		
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		textNoData = (TextView) findViewById(R.id.textNoData);
		
		layoutEbookInfo = (LinearLayout) findViewById(R.id.layoutEbookInfo);
		layoutTime = (LinearLayout) findViewById(R.id.layoutTime);
		layoutTimeOption = (LinearLayout) findViewById(R.id.layoutTimeOption);
		
		btnIntro = (Button) findViewById(R.id.btnIntro);
		btnIndex = (Button) findViewById(R.id.btnIndex);
		btnAuthor = (Button) findViewById(R.id.btnAuthor);
		
		btnTimeLoan = (Button) findViewById(R.id.btnTimeLoan);
		btnStartTime = (Button) findViewById(R.id.btnStartTime);
		btnEndTime = (Button) findViewById(R.id.btnEndTime);
		
		textFavoriteCount = (TextView) findViewById(R.id.textFavoriteCount);
		
		btnEbookLoan = findViewById(R.id.btnEbookLoan);
		
		
		btnStartTime.setOnClickListener(onClick);
		btnEndTime.setOnClickListener(onClick);
		btnTimeLoan.setOnClickListener(onClick);
		
		
		//리스너 설정
		btnIntro.setSelected(true);
		// The intro tab is preselected just above, which matches setContent filling the content
		// area with the summary first.
		btnIntro.setOnClickListener(onClick);
		btnIndex.setOnClickListener(onClick);
		btnAuthor.setOnClickListener(onClick);
		
		textFavoriteCount.setOnClickListener(onClick);
		findViewById(R.id.btnReviewCount).setOnClickListener(onClick);
		findViewById(R.id.btnComment).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		
		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);
		
		//serviceType이 지정된 경우는 숨김
		if(this.serviceType != null && this.serviceType.trim().length() != 0) {
			// With a service type set, the shelf button is hidden and never receives the listener.
			findViewById(R.id.btnAddShelf).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnAddShelf).setOnClickListener(onClick);
		}
		
		((TextView) findViewById(R.id.textTitle)).setText("전자책 상세보기");
		
		// Starts the detail fetch; everything else on screen is filled from its result.
		new BookDetailAsyncTask().execute(detailUrl);
		
	}

	/**
	 *  리스너들
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves every button and dispatches on the view id. Most cases also
			// require canBtnClick, which is false while a detail, social or lend task runs.
			switch (v.getId()) {
				case R.id.btnIntro://책소개 클릭
					// The three tabs act as a radio group. A click on the tab that is already
					// selected does nothing. Otherwise the selection moves, and the matching text
					// goes into the content area, or a fixed notice when that text is blank or the
					// detail has not loaded.
					if(canBtnClick && !btnIntro.isSelected()) {
						btnIntro.setSelected(true);
						btnIndex.setSelected(false);
						btnAuthor.setSelected(false);
						
						if(ebookDetail != null && ebookDetail.getSummary() != null && ebookDetail.getSummary().trim().length() != 0) {
							setIntroText(ebookDetail.getSummary());
						} else {
							setIntroText("책 소개가 없습니다.");
						}
					}
				break;
	
					
				case R.id.btnIndex://목차 클릭
					if(canBtnClick && !btnIndex.isSelected()) {
				
						btnIntro.setSelected(false);
						btnIndex.setSelected(true);
						btnAuthor.setSelected(false);
						
						if(ebookDetail != null && ebookDetail.getBookIndex() != null && ebookDetail.getBookIndex().trim().length() != 0) {
							setIntroText(ebookDetail.getBookIndex());
						} else {
							setIntroText("목차가 없습니다.");
						}	
					}
	               break;
	                
				case R.id.btnAuthor://저자소개 클릭
					if(canBtnClick && !btnAuthor.isSelected()) {
						btnIntro.setSelected(false);
						btnIndex.setSelected(false);
						btnAuthor.setSelected(true);
						
						if(ebookDetail != null && ebookDetail.getAuthorInfo() != null && ebookDetail.getAuthorInfo().trim().length() != 0) {
							setIntroText(ebookDetail.getAuthorInfo());
						} else {
							setIntroText("저자 소개가 없습니다.");
						}	
					}
				break;
					
				case R.id.btnReviewCount://리뷰 버튼 클릭
					if(canBtnClick && ebookDetail != null) {
						// ISBN, ID and comcode are checked in that order, and the first missing
						// one stops the click with a message. The add-shelf and like cases repeat
						// the same three checks.
						if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
							return;
						}
						BookDetailEvent.goToReviewList(EBookDetailActivity.this, "1", ebookDetail.getIsbn(), ebookDetail.getId(), ebookDetail.getComcode());
					}
				break;
					
				case R.id.btnComment://댓글 버튼 클릭
					if(canBtnClick && ebookDetail != null) {
						// This case makes no field checks; the values are passed as they are,
						// nulls included.
						BookDetailEvent.goToComment(EBookDetailActivity.this, "1", 
								ebookDetail.getThumnail(), //치환 Data
								ebookDetail.getTitle(),
								ebookDetail.getAuthor(),
								ebookDetail.getIsbn(), //KEY data
								ebookDetail.getId(), 
								ebookDetail.getComcode());
					}
				break;
					
				case R.id.btnTimeLoan://대출 시간 옵션 변경 버튼
					// The time popups exist only after setTimeOption has run, and the start/end
					// ones only after setStartEndTime, so before that these three buttons do
					// nothing.
					if(quickAction != null) {
						quickAction.show(v);
					}
				break;
				case R.id.btnStartTime://대출 시간 옵션 시작시간 버튼
					if(quickActionStartTime != null) {
						quickActionStartTime.show(v);
					}
				break;
				case R.id.btnEndTime://대출 시간 옵션 끝나는 시간
					if(quickActionEndTime != null) {
						quickActionEndTime.show(v);
					}
				break;
				
				//책장 추가 버튼 클릭
				case R.id.btnAddShelf:
					if(canBtnClick && ebookDetail != null) {
						if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
							return;
						}
						// The shelf always uses the library code saved in shared preferences and
						// never choiceLibCode, since this button is hidden whenever a service type
						// is set.
						String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));
						BookDetailEvent.goToBookAddShelf(EBookDetailActivity.this, "1", libCode, ebookDetail.getIsbn(), ebookDetail.getId(), ebookDetail.getComcode(), "");
					}
				//책장 추가 버튼 클릭 끝
				break;
					
				//전자책 대출 클릭
				case R.id.btnEbookLoan:
					if(canBtnClick && ebookDetail != null) {
						// Only asks for confirmation here; the actual lend starts from the
						// dialog's confirm button.
						showLoanMsg();
					}
				break;
				
				//좋아요 클릭
				case R.id.textFavoriteCount:
					if(canBtnClick && ebookDetail != null) {
						if(ebookDetail.getIsbn() == null || ebookDetail.getIsbn().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getId() == null || ebookDetail.getId().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "ID를 찾을 수 없습니다.", "확인");
							return;
						}
						if(ebookDetail.getComcode() == null || ebookDetail.getComcode().trim().length() == 0) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "COMCODE를 찾을 수 없습니다.", "확인");
							return;
						}
						// The favorite task gets the shared progress area and the count label, and
						// receives ISBN, comcode and ID in that order.
						new AddFavoriteAsyncTask(EBookDetailActivity.this, layoutProgress, textFavoriteCount).execute(ebookDetail.getIsbn(), ebookDetail.getComcode(), ebookDetail.getId());
					}
				break;

				//공유 기능 사용 안함
				case R.id.btnKakao:
					// Two of the three share buttons only show a not-ready message; the middle one
					// has no action at all.
					if(canBtnClick) {
						LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "서비스 준비중입니다.", "확인");
					}
					break;

				//공유 기능 사용 안함
				case R.id.btnFaceBook:
				break;

				//공유 기능 사용 안함
				case R.id.btnKakaoTalk:
					if(canBtnClick) {
						LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "서비스 준비중입니다.", "확인");
					}
				break;

				//현재 페이지 종료
				case R.id.btnClose:
					// Close ignores canBtnClick, so the screen can be left even while a task is
					// running.
					EBookDetailActivity.this.finish();
				break;
				
			}//switch end
		}
	};

	//각종 화면 컨트롤을 위한 데이터 설정
	private void setContent() {

		// Called only after the detail task has set ebookDetail to a non-null value. A blank
		// thumbnail URL falls back to a bundled placeholder image instead of a download.
		if(ebookDetail.getThumnail() != null && ebookDetail.getThumnail().trim().length() != 0) {
			ImageDownloader.download(ebookDetail.getThumnail(), (ImageView) findViewById(R.id.imageBook));
			
		} else {
			((ImageView) findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}

		// The holdings and loan counts are shown only when a comcode is present. A count of "3"
		// shows the bold label followed by 3, while a blank count prints a plain 0.
		if(ebookDetail.getComcode() != null && ebookDetail.getComcode().trim().length() != 0) {
			((TextView) findViewById(R.id.textComcode)).setText("" +ebookDetail.getComcode());
			findViewById(R.id.textHaveCount).setVisibility(View.VISIBLE);
			findViewById(R.id.textLoanCount).setVisibility(View.VISIBLE);

			if(ebookDetail.getVolumnCount() != null && ebookDetail.getVolumnCount().trim().length() != 0) {
				((TextView) findViewById(R.id.textHaveCount)).setText(Html.fromHtml("<font color=#000000><b>보유: </b></font>" + ebookDetail.getVolumnCount()));
			} else {
				((TextView) findViewById(R.id.textHaveCount)).setText("보유: 0");
			}

			if(ebookDetail.getLentCount() != null && ebookDetail.getLentCount().trim().length() != 0) {
				((TextView) findViewById(R.id.textLoanCount)).setText(Html.fromHtml("<font color=#000000><b>대출 : </b></font>" + ebookDetail.getLentCount()));
			} else {
				((TextView) findViewById(R.id.textLoanCount)).setText("대출 : 0");
			}
		} else {
			((TextView) findViewById(R.id.textComcode)).setText("");
			findViewById(R.id.textHaveCount).setVisibility(View.GONE);
			findViewById(R.id.textLoanCount).setVisibility(View.GONE);
		}

		if(ebookDetail.getTitle() != null && ebookDetail.getTitle().trim().length() != 0) {
			((TextView) findViewById(R.id.textBookTitle)).setText("" + ebookDetail.getTitle());
		} else {
			((TextView) findViewById(R.id.textBookTitle)).setText("");
		}

		if(ebookDetail.getAuthor() != null && ebookDetail.getAuthor().trim().length() != 0) {
			((TextView) findViewById(R.id.textBookAuthor)).setText("" + ebookDetail.getAuthor() + " | ");
		} else {
			((TextView) findViewById(R.id.textBookAuthor)).setText("");
		}

		// Only the exact value "Y" shows the loan button, and only then is it given the click
		// listener, so a hidden button never triggers showLoanMsg.
		if(ebookDetail.getLendingFlag() != null && ebookDetail.getLendingFlag().equals("Y")) {
			btnEbookLoan.setVisibility(View.VISIBLE);
			btnEbookLoan.setOnClickListener(onClick);
		} else {
			btnEbookLoan.setVisibility(View.GONE);
		}

		if(ebookDetail.getSummary() != null && ebookDetail.getSummary().trim().length() != 0) {
			setIntroText(ebookDetail.getSummary());
		} else {
			setIntroText("책 소개가 없습니다.");
		}
		
		// Time options apply only to the ECO and GWANAK platform types, compared
		// case-insensitively. For any other type, layoutTime keeps the visibility set in the
		// layout.
		if(ebookDetail.getPlatformType() != null && (ebookDetail.getPlatformType().equalsIgnoreCase("ECO") || ebookDetail.getPlatformType().equalsIgnoreCase("GWANAK"))) {
			layoutTime.setVisibility(View.VISIBLE);
			setTimeOption(ebookDetail.getTimeList());
		} 

	}
	
	/**
	 * 소셜 Data 설정
	 * @param social EbookDetailSocialVO
	 */
	private void setSocialContent(EbookDetailSocialVO social) {
		
		((RatingBar) findViewById(R.id.bookStarPoint)).setRating(social.getBookStarPoint());

		// A blank count is shown as 0. A review count of "12" gives the label with (12), while
		// null gives (0).
		if(social.getReviewCount() != null && social.getReviewCount().trim().length() != 0) {
			((Button) findViewById(R.id.btnReviewCount)).setText("리뷰(" + social.getReviewCount() + ")");
		} else {
			((Button) findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}
		
		if(social.getBookCommentCount() != null && social.getBookCommentCount().trim().length() != 0) {
			((Button) findViewById(R.id.btnComment)).setText("댓글(" + social.getBookCommentCount() + ")");
		} else {
			((Button) findViewById(R.id.btnComment)).setText("댓글(0)");
		}
		
		
		if(social.getFavoriteCount() != null && social.getFavoriteCount().trim().length() != 0) {
			textFavoriteCount.setText("좋아요 : " + social.getFavoriteCount() + " 명");
		} else {
			textFavoriteCount.setText("좋아요 : 0 명");
		}
		
	}

	/** 중간 중요 정보 셋팅*/
	private void setIntroText(String msg) {
		((TextView) findViewById(R.id.textContent)).setText(Html.fromHtml(msg));
	}

	/**
	 * 공통 치환 문자 치환
	 * @return String
	 * */
	private String getReplacedStr(String param) {
		// Runs inside doInBackground of the detail and lend tasks, so the database lookup below
		// happens off the UI thread. A null URL is returned as null.
		if(param == null) {
			return null;
		}
		//검색어 치환 문자 제거
		if(param.contains("##keyword##")) {
			// The keyword placeholder is simply removed, so "q=##keyword##" becomes "q=".
			param = param.replace("##keyword##", "");


		}
		//회원아이디 치환
		if(param.contains("##user_id##")) {
			String libCode = null;
			//serviceType이 지정된 경우 : 전달받은 도서관 코드
			if(this.serviceType != null && this.serviceType.trim().length() != 0) {
				// The library code used to look up the user comes from the intent when a service
				// type was given, and from shared preferences otherwise.
				libCode = this.choiceLibCode;
				//그 외 : 사용자가 선택한 도서관 코드
			} else {
				libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));
			}
			
			if(libCode != null && libCode.trim().length() != 0) {
				// The stored certification info for that library supplies the e-book user id. If
				// that id is blank, or there is no library code, the placeholder is removed and
				// the request goes out without a user id.
				UserSyncDataVO userData = new LibManageListDBHelper(getApplicationContext()).getCertifyInfo(this, libCode);
				//전자책 대출 가능
				if(userData.getEbookUserId() != null && userData.getEbookUserId().trim().length() != 0) {
					param = param.replace("##user_id##", userData.getEbookUserId());
	
				} else {//전자책 대출 불가능
					param = param.replace("##user_id##", "");
				}
			} else {
				param = param.replace("##user_id##", "");
			}
		}

		return param;
	}
	
	
	
	/**
	 * opms 전자책 대출
	 * @param url String
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void lendOPMSEbook(String url) {
		
		// Loads the lend page in the on-screen WebView with JavaScript turned on. The two client
		// classes below drive the rest of the flow.
		WebView webView = (WebView) findViewById(R.id.webviewOpms);
		webView.setWebViewClient(new OpmsWebViewClient());
		webView.setWebChromeClient(new OpmsWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		
	}
	
	//////////////////// Opms WebView 관련 Start ////////////////////////////
	private class OpmsWebChromeClient extends WebChromeClient {
		
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			// Replaces the page's JavaScript alert with a native dialog. Returning true tells the
			// WebView the alert is handled, and result.confirm on OK lets the page script
			// continue. A BadTokenException, thrown when the activity window is no longer valid,
			// is only logged.
			try {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EBookDetailActivity.this);
				alertDialog.setTitle("알림");
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.create();
				alertDialog.show();
			} catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Drives the shared progress area from page load progress: it is hidden at 100 or more
			// and shown below that.
			if(view != null) {
				if (newProgress >= 100) {
					layoutProgress.setVisibility(View.GONE);
					
				} else{
					layoutProgress.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private class OpmsWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			if(url.toLowerCase().contains("toapp://download")) {
				int equalPoint = url.lastIndexOf("=");
				String seq = url.substring(equalPoint + 1);
				showDownMsg(seq);
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			//다운로드 페이지인 경우 페이지 내 다운로드 링크로 이동
			if(url.toLowerCase().contains("pay/down.aspx")) {
				String javascriptToGetSeq = "var items = document.getElementsByTagName('a');";
				javascriptToGetSeq += "for(var i = 0; i < items.length; i++){";
				javascriptToGetSeq += "\tvar item = items[i];";
				javascriptToGetSeq += "\tvar aTagValue = item.getAttribute('href');";
				javascriptToGetSeq += "\tif(aTagValue && aTagValue.indexOf('DownLoad?LIB_SEQ') != -1){";
				javascriptToGetSeq += "\t\tlocation.href = aTagValue;";
				javascriptToGetSeq += "\t\t break;";
				javascriptToGetSeq += " \t}";
				javascriptToGetSeq += " }";

				// Script run through a javascript: URL needs JavaScript, which lendOPMSEbook
				// turned on.
				view.loadUrl("javascript:" + javascriptToGetSeq);
			}
		}

	}
	//////////////////// Opms WebView 관련 End ////////////////////////////
	
	
	
	
	
	
	/**
	 * 전자책 대출 메세지창 Display 함수
	 */
	private void showLoanMsg() {
		
		// The dialog cannot be dismissed with back or an outside touch, so the user must choose,
		// and confirm calls loanEbook. If the activity window is gone, showing throws
		// BadTokenException, which is logged and ignored.
		try {
			String msg = null;
			
			if(ebookDetail.getTitle() != null) {
				msg = ebookDetail.getTitle() + " 전자책을 대출 하시겠습니까?";
			} else {
				msg = "전자책을 대출 하시겠습니까?";
			}
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setTitle("알림");
	    	alertDialog.setMessage(msg);
	    	
	    	alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	                loanEbook();
					
				}
			});

	    	alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

	    	alertDialog.setCancelable(false);
			alertDialog.create();
	    	alertDialog.show();
        	
		} catch (BadTokenException e) {	
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * opms 전자책 다운로드 메세지창 Display 함수
	 * @param seq String
	 */
	private void showDownMsg(final String seq) {
		
		try {
			// Hides the loan button first because the WebView has already reported a completed
			// lend. Declining the download does not bring the button back.
			btnEbookLoan.setVisibility(View.GONE);
			
			String msg = "대출 처리 되었습니다.\n다운로드 받으시겠습니까?";
			
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setTitle("알림");
	    	alertDialog.setMessage(msg);
	    	
	    	alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// The seq taken from the intercepted URL is handed to the task that finds the
					// matching lent book.
					new OPMSBookInfoAsyncTask(seq).execute();
					
				}
			});

	    	alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

	    	alertDialog.setCancelable(false);
			alertDialog.create();
	    	alertDialog.show();
        	
		} catch (BadTokenException e) {	
			LibropiaLog.show(e.getMessage());
		}
	}
	
	
	
	/**
	 * 전자책 시간 옵션 설정 Display 함수
	 * @param timeList ArrayList<EbookTimeLoanVO>
	 */
	private void setTimeOption(final ArrayList<EbookTimeLoanVO> timeList) {
		
		// Builds the loan-time popup with one item per entry, in list order, so a click position
		// maps straight back to an index in timeList.
		if(timeList != null && timeList.size() != 0) {
			quickAction = new QuickAction(getApplicationContext());
			quickAction.setAnimStyle(3);
			
			for (int i = 0; i < timeList.size(); i++) {
				
				EbookTimeLoanVO time = timeList.get(i);
				ActionItem actionItem = new ActionItem();
				actionItem.setTitle(time.getDisplayData());
				quickAction.addActionItem(actionItem);
			}
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				@Override
				public void onItemClick(int pos) {
					
					// Guards against a position outside the list before reading from it.
					if(timeList.size() > pos) {
						EbookTimeLoanVO ebook = timeList.get(pos);
						if(ebook != null) {
							btnTimeLoan.setText(ebook.getDisplayData());
							
							//시작시간, 끝나는 시간을 선택해야 함
							if(ebook.getInputOption() != null && ebook.getInputOption().equalsIgnoreCase("variable_time")) {
								// Both branches store the choice in the button tag for loanEbook.
								// Only variable_time shows the start/end hour row and rebuilds its
								// popups, which also resets the hours to 0 and 1.
								btnTimeLoan.setTag(ebook);
								layoutTimeOption.setVisibility(View.VISIBLE);
								setStartEndTime(timeList);
							//시간옵션 없이 바로 처리
							} else {
								btnTimeLoan.setTag(ebook);
								layoutTimeOption.setVisibility(View.GONE);
							}
						}
					}
					
					quickAction.dismiss();
				}
			});
			
			
			// The first entry is preselected, so loanEbook finds a tag whenever any time option
			// exists. With an empty or null list no tag is set, and loanEbook does nothing for
			// these platforms.
			btnTimeLoan.setTag(timeList.get(0));
			btnTimeLoan.setText(timeList.get(0).getDisplayData());
			if(timeList.get(0).getInputOption() != null && timeList.get(0).getInputOption().equalsIgnoreCase("variable_time")) {
				layoutTimeOption.setVisibility(View.VISIBLE);
				setStartEndTime(timeList);
			}
			
		} else {//대출 가능한 시간이 없습니다.
			btnTimeLoan.setText("선택 가능한 시간이 없습니다.");
		}
		
	}
	
	/**
	 * 전자책 시간 옵션 시작/끝나는 시간 설정 Display 함수
	 * @param timeList ArrayList<EbookTimeLoanVO>
	 */
	private void setStartEndTime(ArrayList<EbookTimeLoanVO> timeList) {
		//시작 시간
		quickActionStartTime = new QuickAction(getApplicationContext());
		// Start hours run from 0 to 23 and end hours from 1 to 24. A start item's position equals
		// its hour, while an end item's position is one less than its hour.
		quickActionStartTime.setAnimStyle(3);
		if(quickActionStartTime != null) {
			//시간 0~23시 던지기
			for (int i = 0; i < 24; i++) {
				ActionItem actionItem = new ActionItem();
				actionItem.setTitle("" + i);
				quickActionStartTime.addActionItem(actionItem);
			}
		}
		
		//시작 시간을 선택 할 때 설정
		quickActionStartTime.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// The chosen position is the start hour. If it reaches or passes the end hour, the
				// end moves to one past it: picking 5 while the end shows 4 sets the end to 6.
				// Picking 23 gives an end of 24, the last end item.
				btnStartTime.setText("" + pos);
				quickActionStartTime.dismiss();
				
				//endTime과 포지션을 체크
				if(btnEndTime.getText() != null) {
					int endTime = Integer.parseInt(btnEndTime.getText().toString());
					//pos가 끝 시간 이상일 경우 끝 시간을 pos보다 1크게 설정해 준다.
					if(pos >= endTime) {
						btnEndTime.setText("" + (pos + 1));
					}
				}
			}
		});
		
		quickActionEndTime = new QuickAction(getApplicationContext());
		quickActionEndTime.setAnimStyle(3);
		//시간 1~24시 던지기
		for (int i = 1; i < 25; i++) {
			ActionItem actionItem = new ActionItem();
			actionItem.setTitle("" + i);
			quickActionEndTime.addActionItem(actionItem);
		}

		//끝나는 시간을 선택 할 때 설정
		quickActionEndTime.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// End items start at hour 1, so position pos means hour pos + 1. If the start is
				// at or after that hour, it moves to pos, one hour earlier: picking position 3
				// (hour 4) while the start shows 5 sets the start to 3.
				btnEndTime.setText("" + (pos + 1));
				quickActionEndTime.dismiss();
				
				//startTime과 포지션을 체크
				if(btnStartTime.getText() != null) {
					int startTime = Integer.parseInt(btnStartTime.getText().toString());
					//끝 시간이 시작 시간 이하가 되면 시작 시간을 끝 시간보다 1작게 설정해 준다.
					if(pos <= startTime) {
						btnStartTime.setText("" + pos);
					}
				}
			}
		});
		
		
		// The initial values 0 and 1 form a valid one-hour range and give the parse calls in the
		// listeners numeric text.
		btnStartTime.setText("0");
		btnEndTime.setText("1");
		
	}
	
	
	//전자책 대출 값 셋팅
	private void loanEbook() {
		
		// Chooses a lend path by platform type. ECO and GWANAK use the time option stored in the
		// btnTimeLoan tag, and do nothing when there is no tag or the lend link is blank.
		if(ebookDetail.getPlatformType() != null && (ebookDetail.getPlatformType().equalsIgnoreCase("ECO") || ebookDetail.getPlatformType().equalsIgnoreCase("GWANAK"))) {
			if(btnTimeLoan.getTag() != null) {
				EbookTimeLoanVO timeLoan = (EbookTimeLoanVO) btnTimeLoan.getTag();
				if(timeLoan != null && timeLoan.getLentLink() != null && timeLoan.getLentLink().trim().length() != 0) {
					
					String lentLink = timeLoan.getLentLink();
					//선택 시간 값이 필요하면 치환
					if(timeLoan.getInputOption() != null && timeLoan.getInputOption().equalsIgnoreCase("variable_time") 
							&& btnStartTime.getText() != null && btnEndTime.getText() != null) {
						
						
						int startTime = Integer.parseInt(btnStartTime.getText().toString());
						int endTime = Integer.parseInt(btnEndTime.getText().toString());
						
						// Start must be strictly before end. For start 9 and end 12, the
						// ##time_range## placeholder becomes "9,12". Equal or reversed hours stop
						// with a message, and no request is sent.
						if(startTime > endTime) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "시작 시간이 끝 시간 보다 큽니다.", "확인");
							return;
						} 
						else if(startTime == endTime) {
							LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", "시작 시간과 끝 시간이 같습니다.", "확인");
							return;
						} else {
							lentLink = lentLink.replace("##time_range##", startTime + "," + endTime);
						}
					}
					
					new EBookLendAsyncTask().execute(lentLink);
				}
			}
		}
		//전자책 다운로드 링크가 존재 하는 경우
		else if(ebookDetail.getPlatformType() != null && ebookDetail.getPlatformType().equalsIgnoreCase("LIBROPIA") 
				&& ebookDetail.getDownloadLink() != null && ebookDetail.getDownloadLink().trim().length() != 0) {
				// LIBROPIA books with a download link skip lending and go straight to a download.
				// The book is described by a new MyLibEbookVO fixed to the LIBROPIA comcode and
				// the EPUB file type. The six strings passed to execute are the URL, id, platform
				// type, title, author and cover.
				String downUrl = ebookDetail.getDownloadLink();
				String ebookId = ebookDetail.getId();
				String title = ebookDetail.getTitle();
				String author = ebookDetail.getAuthor();
				String cover = ebookDetail.getThumnail();
				
				MyLibEbookVO ebookData = new MyLibEbookVO();
				ebookData.setComcode("LIBROPIA");
				ebookData.setId(ebookId);
				ebookData.setFileType("EPUB");
				ebookData.setIsbn(ebookDetail.getIsbn());
				new EbookDownLoadAsyncTask(EBookDetailActivity.this, ebookData, ebookDetail.getEbookLibName(), "detail")
						.execute(downUrl, ebookId, ebookDetail.getPlatformType(), title, author, cover);
				
				return;
		} 
		//opms 전자책
		else if(ebookDetail.getPlatformType() != null && ebookDetail.getPlatformType().equalsIgnoreCase("opms") 
				&& ebookDetail.getLentListLink() != null && ebookDetail.getLentListLink().trim().length() != 0) {
				// opms books are lent through the on-screen WebView instead of a background
				// request.
				lendOPMSEbook(ebookDetail.getLentLink());
		} else {
			
			// Every other case, including a null platform type, sends the lend link through
			// EBookLendAsyncTask.
			new EBookLendAsyncTask().execute(ebookDetail.getLentLink());
		}
			

	}

	/**
	 * 전자책 상세 데이터 AsyncTask
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clicks that need data stay blocked until a detail result arrives. On every failure
			// path in onPostExecute, canBtnClick stays false.
			canBtnClick = false;
			//최초 1회만 Display
			if(isActivityInit) {
				isActivityInit = false;

				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			if(strData.length == 0) {
				return null;
			}

			String url = strData[0];

			// Placeholders are replaced here, on the worker thread, because getReplacedStr may
			// read the database.
			return EbookData.getEbookDetail(getReplacedStr(url));

		}


		@Override
		protected void onProgressUpdate(Integer... progress) {

		}


		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			layoutProgress.setVisibility(View.GONE);
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

					if(libropiaData.getContent() != null) {
						// On success, the detail is stored, the screen is filled and the buttons
						// are re-enabled. The social task is then chained, and it disables them
						// again while it runs.
						ebookDetail =  (EbookDetailInfoVO) libropiaData.getContent();
						
						if(ebookDetail != null) {
							setContent();
							canBtnClick = true;
							new SocialAsyncTask().execute();
							return;
						}
					}
					
					// A "Y" result without content hides the info area but, unlike the branches
					// below, shows no message.
					layoutEbookInfo.setVisibility(View.GONE);
					
				} else {
					String msg = null;

					// Uses the server's message when present and a generic error text otherwise. A
					// network failure uses the shared communication-error string resource instead.
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}

					textNoData.setVisibility(View.VISIBLE);
					layoutEbookInfo.setVisibility(View.GONE);
					textNoData.setText(msg);

				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				layoutEbookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}

		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}   
	}
	
	/**
	 * 전자책 소셜 Data SocialAsyncTask
	 */
	private class SocialAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			
			String comcode = null;
			String comKey = null;
			String bookIsbn = null;
			
			// Each key is kept only when non-blank. If any of them stays null, no request is made
			// and null is returned, which onPostExecute shows as zero counts.
			if(ebookDetail.getComcode() != null && ebookDetail.getComcode().trim().length() != 0) {
				comcode = ebookDetail.getComcode();
			}
			
			if(ebookDetail.getId() != null && ebookDetail.getId().trim().length() != 0) {
				comKey = ebookDetail.getId();
			}
			
			if(ebookDetail.getIsbn() != null && ebookDetail.getIsbn().trim().length() != 0) {
				bookIsbn = ebookDetail.getIsbn();
			}
			
			
			LibropiaDataVO detailSocial = null;
			if(comcode != null && comcode.trim().length() != 0 && comKey != null && comKey.trim().length() != 0
					&& bookIsbn != null && bookIsbn.trim().length() != 0) {
				
				StringBuffer sb = new StringBuffer();
				// The request URL is the base URL resource followed by the fixed service name and
				// the three book keys.
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_21_04_01_SERVICE");
				sb.append("&comCode=" + comcode);
				sb.append("&comKey=" + comKey);
				sb.append("&bookIsbn=" + bookIsbn);
				
				detailSocial = EbookData.getDetailSocial(sb.toString());
			}
			
			return detailSocial;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {

		}


		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			layoutProgress.setVisibility(View.GONE);
			// Buttons are re-enabled whatever the social result, since the detail data is already
			// loaded by this point.
			canBtnClick = true;
			
			if(libropiaData != null && libropiaData.getContent() != null) {
				
				EbookDetailSocialVO socialDetail = (EbookDetailSocialVO) libropiaData.getContent();
			
				if(socialDetail != null) {
					setSocialContent(socialDetail);
				} else {
					((Button) findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
					((Button) findViewById(R.id.btnComment)).setText("댓글(0)");
					textFavoriteCount.setText("좋아요 : 0 명");
				}
					
			} else {
				((Button) findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
				((Button) findViewById(R.id.btnComment)).setText("댓글(0)");
				textFavoriteCount.setText("좋아요 : 0 명");
			}

		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}   
	}
	
	
	
	/**
	 * 전자책 대출 AsyncTask
	 */
	private class EBookLendAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			
			if(strData.length == 0) {
				return null;
			}
			
			String url = strData[0];
			
			return EbookData.getSimpleResult(getReplacedStr(url));	
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				// Success is either Y or OK, ignoring case. The success message then explains
				// where to find the lent book.
				if(libropiaData.getResultCode() != null && (libropiaData.getResultCode().equalsIgnoreCase("Y") || libropiaData.getResultCode().equalsIgnoreCase("OK"))) {
					
					String msg = "대출 처리되었습니다.\n<전자책 보는방법>\n1.\"개인컨텐츠\"탭 선택\n2.상단 좌측 버튼\n3.\"전자책\"선택";
					
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "알림", msg, "확인");
				} else {
					String msg;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "오류", msg, "확인");			
					
				}
			} else {
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}  
	}
	

	
	/**
	 * opms 전자책 리스트 요청 AsyncTask
	 */
	public class OPMSBookInfoAsyncTask extends AsyncTask<String, Integer, MyLibEbookVO> {
		/**
		 * The dialog's cancel listener cancels this task. A cancelled AsyncTask gets onCancelled
		 * instead of onPostExecute, so it starts no download.
		 */
		private ProgressDialog progressDialog = null;
		private String seq = null;
		public OPMSBookInfoAsyncTask(String seq) {
			this.seq = seq;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(EBookDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("다운로드 정보 생성중..");
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});
			
			try {
				progressDialog.show();
			} catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
			
		}

		@Override
		protected MyLibEbookVO doInBackground(String... datas) {
			
			MyLibEbookVO ebookData = null;

			// Reads the user's lent e-book list and picks the first entry whose lent key equals
			// seq and whose library name equals this book's. With no lent list link, a failed
			// request or no match, it returns null.
			if(ebookDetail.getLentListLink() != null && ebookDetail.getLentListLink().trim().length() != 0) {
			
				LibropiaDataVO libropiaData = MyLibData.getMyLibEbookList(EBookDetailActivity.this, ebookDetail.getLentListLink());					
			
				if(libropiaData != null && libropiaData.isNetworkSuccess()) {
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
						if(libropiaData.getContent() != null) {
							ArrayList<MyLibEbookVO> returnList = (ArrayList<MyLibEbookVO>) libropiaData.getContent();
							if(returnList != null) {
								for (int i = 0; i < returnList.size(); i++) {
									if(returnList.get(i) != null && returnList.get(i).getLentKey() != null 
											&& returnList.get(i).getLentKey().equals(seq) 
											&& returnList.get(i).getEbookLibName() != null
											&& returnList.get(i).getEbookLibName().equals(ebookDetail.getEbookLibName())) {
										ebookData = returnList.get(i);
										break;
									}
								}
							}
						}
					} 
				} 
			}
			return ebookData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(MyLibEbookVO ebookData) {
			
			// Dismissal is guarded against a window that has gone away, and the two exceptions are
			// only logged.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			
			if(ebookData != null) {
				// The download arguments are an empty URL, the seq and the OPMS type; the matched
				// list entry carries the rest of the book's data.
				new EbookDownLoadAsyncTask(EBookDetailActivity.this, ebookData, ebookDetail.getEbookLibName(), "detail").execute("", seq, "OPMS");
			} else {
				LibropiaUtil.showMsgWindow(EBookDetailActivity.this, "오류", "다운로드 정보를 가져올 수 없습니다.\n개인컨텐츠에서 다시 다운로드 하시기 바랍니다.", "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; this screen handles no results of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
