/*
 * Fetches a list of "new book" periods from the server and shows them as a two-column grid of
 * covers, with a keyword search bar and a popup for picking the search field. onCreate looks up
 * the views, builds the option popup and starts DataAsyncTask. The task appends results to
 * listData in the background, then onPostExecute shows an error, an empty message or the grid. The
 * canDataLoad flag blocks searches and cover clicks while the load runs. A cover click opens
 * NewBookListActivity with that period's start and end dates, and a search opens it with the
 * keyword and the chosen option.
 */
package eco.app.libropia.v2.newbook;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.list.NewBookListActivity;
import eco.app.libropia.v2.newbook.model.NewBookVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class NewBookMainActivity extends CommonActivity {
	// 네트워크 통신하여 리스트를 저장할 리스트변수
	private ArrayList<NewBookVO> listData = new ArrayList<NewBookVO>();
	
	/**
	 * Set once in onCreate; setNewBookWindow uses it to inflate one row layout per pair of books.
	 */
	private LayoutInflater layoutInflater = null;
	
	private LinearLayout layoutProgress = null;
	private LinearLayout layoutBookInfo = null;	
	private TextView textNoData = null;	
	private Button btnOption = null;
	private EditText editSearch = null;
	/**
	 * Cleared in onPreExecute and set again in onPostExecute, so doSearch and cover clicks do
	 * nothing while the server request is running.
	 */
	private boolean canDataLoad = true;
	private QuickAction quickAction = null;
	/**
	 * Holds the popup position as a string, "0" to "4", and is passed to NewBookListActivity
	 * together with the keyword.
	 */
	private String searchOption = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newbook_main);
		
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		btnOption = (Button)findViewById(R.id.btnOption);
		btnOption.setOnClickListener(onClick);
		
		editSearch = (EditText)findViewById(R.id.editSearch);
		findViewById(R.id.btnSearch).setOnClickListener(onClick);
		((TextView)findViewById(R.id.textTitle)).setText("새로나온책");
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		textNoData = (TextView)findViewById(R.id.textNoData);
		
		// Must run after btnOption is assigned, because it sets the button's label to the default
		// option.
		setSearchOption();
		
		// 검색어 입력 후 엔터입력시 이벤트 처리
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bResult = false;
				// The IME search action passes no key event, so event can be null here; a hardware
				// Enter key arrives as a key event instead, and either one triggers the search and
				// consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doSearch();
					bResult = true;
				}
				return bResult;
			}
		});
		
		// The grid stays empty until this task finishes and onPostExecute fills it from listData.
		new DataAsyncTask().execute();
	}
	
	/**
	 * Shared by the option button, the search button and every cover image that setNewBookWindow
	 * registers; any other view id falls to the default branch, which treats the view as a cover.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnOption:
				if (quickAction != null) {
					quickAction.show(v);
				}
				break;
			case R.id.btnSearch:
				doSearch();
				break;
			default:
				if (canDataLoad == true) {
					// 오늘의 새로나온책에서 표지를 클릭했을 때의 처리
					if (v.getTag() != null) {
						NewBookVO book = (NewBookVO)v.getTag();
						if (book != null) {
							// Both period dates must be non-blank, because the list screen
							// receives them as its startDate and endDate extras.
							if (book.getStartPeriodDate() != null && book.getStartPeriodDate().trim().length() != 0
								&& book.getEndPeriodDate() != null && book.getEndPeriodDate().trim().length() != 0) {
								Intent intent = new Intent(NewBookMainActivity.this, NewBookListActivity.class);
								intent.putExtra("startDate", book.getStartPeriodDate());
								intent.putExtra("endDate", book.getEndPeriodDate());
								startActivity(intent);
							}
							else {
								LibropiaUtil.showMsgWindow(NewBookMainActivity.this, "알림", "시작일과 종료일을 알 수 없습니다.", "확인");
							}
						}
					}
					else {
						LibropiaUtil.showMsgWindow(NewBookMainActivity.this, "알림", "카테고리 정보를 알 수 없습니다.", "확인");
					}
				}
				break;
			}
		}
	};	
	
	/**
	 * Does nothing while loading; otherwise a blank keyword after trimming only shows a prompt,
	 * and a non-blank one opens the list with the current searchOption.
	 */
	private void doSearch() {
		if (canDataLoad == true) {
			String keyword = editSearch.getText().toString().trim();
			if (keyword != null && keyword.length() != 0) {
				Intent intent = new Intent(NewBookMainActivity.this, NewBookListActivity.class);
				intent.putExtra("keyword", keyword);
				intent.putExtra("searchOption", searchOption);
				startActivity(intent);
			}
			else {
				LibropiaUtil.showMsgWindow(NewBookMainActivity.this, "알림", "검색어를 입력하세요", "확인");
			}
		}
	}
	
	private void setNewBookWindow() {
		layoutBookInfo.removeAllViews();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		// Each row holds two books, so 5 items give ceil(2.5) = 3 rows; the third row's second
		// cell gets index 5, which is out of range and is left untouched.
		int rowCount = (int)Math.ceil(listData.size() / 2.0);
		
		for(int rowCnt = 0; rowCnt < rowCount; rowCnt++) {
			LinearLayout rowLayout = (LinearLayout)layoutInflater.inflate(R.layout.newbook_main_cell, null);
			
			// The number of cells comes from the inflated row's child count, while index assumes
			// two cells per row.
			for(int cellCnt = 0; cellCnt < rowLayout.getChildCount(); cellCnt++) {
				LinearLayout cellLayout = (LinearLayout)rowLayout.getChildAt(cellCnt);
				int index = (rowCnt * 2) + cellCnt;
				
				if (listData.size() > index) {
					NewBookVO book = listData.get(index);
					if (book != null) {
						cellLayout.setVisibility(View.VISIBLE);
						// The cell's children are read by position: the count text, then a
						// relative layout holding the image container and the text container with
						// the start and end lines.
						TextView textCount = (TextView)cellLayout.getChildAt(0);
						RelativeLayout contentLayout = (RelativeLayout)cellLayout.getChildAt(1);
						LinearLayout imageLayout = (LinearLayout)contentLayout.getChildAt(0);
						ImageView imageBook = (ImageView)imageLayout.getChildAt(0);
						LinearLayout textLayout = (LinearLayout)contentLayout.getChildAt(1);
						TextView textStartPeriod = (TextView)textLayout.getChildAt(0);
						TextView textEndPeriod = (TextView)textLayout.getChildAt(1);
						
						if (book.getTotalCount() != null && book.getTotalCount().trim().length() != 0) {
							textCount.setText("총 : " + book.getTotalCount() + " 건");
						}
						else {
							textCount.setText("");
						}
						if (book.getBookThumbnail() != null && book.getBookThumbnail().trim().length() != 0) {
							// Loading is handed to ImageDownloader with the target view; a blank
							// thumbnail URL uses the bundled no-image drawable instead.
							ImageDownloader.download(book.getBookThumbnail(), imageBook);							
						}
						else {
							imageBook.setImageResource(R.drawable.ebook_book_noimages);
						}
						
						// Storing the book on the image lets the shared onClick handler read its
						// dates without a separate lookup.
						imageBook.setTag(book);
						imageBook.setOnClickListener(onClick);
						
						if (book.getStartPeriodDate() != null && book.getStartPeriodDate().trim().length() != 0) {
							textStartPeriod.setText(Html.fromHtml("<b>" + book.getStartPeriodDate() + "</b> <small>부터</small>"));
						}
						if (book.getEndPeriodDate() != null && book.getEndPeriodDate().trim().length() != 0) {
							textEndPeriod.setText(Html.fromHtml("<b>" + book.getEndPeriodDate() + "</b> <small>까지</small>"));
						}						
						// The accessibility description is built from both dates whether or not
						// they were shown above.
						imageBook.setContentDescription(book.getStartPeriodDate() + " 부터 " + book.getEndPeriodDate() + " 까지의 새로나온 책");
					}
				}
			}
			
			layoutBookInfo.addView(rowLayout, params);
		}
	}
	
	/**
	 * The five items are added in the same order as the switch cases 0 to 4 below, so reordering
	 * one without the other would break the mapping between popup position and searchOption.
	 */
	private void setSearchOption() {
		ActionItem item1 = new ActionItem();
		item1.setTitle("전체");
		
		ActionItem item2 = new ActionItem();
		item2.setTitle("표제검색");
		
		ActionItem item3 = new ActionItem();
		item3.setTitle("저자검색");
		
		ActionItem item4 = new ActionItem();
		item4.setTitle("발행자검색");
		
		ActionItem item5 = new ActionItem();
		item5.setTitle("ISBN검색");
		
		// Uses the application context rather than the activity.
		quickAction = new QuickAction(getApplicationContext());

		if (quickAction != null) {
			quickAction.setAnimStyle(3);
			quickAction.addActionItem(item1);
			quickAction.addActionItem(item2);
			quickAction.addActionItem(item3);
			quickAction.addActionItem(item4);
			quickAction.addActionItem(item5);
		}
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				switch(pos) {
				case 0:
					searchOption = "0";
					btnOption.setText("전체");
					break;
				case 1:
					searchOption = "1";
					btnOption.setText("표제검색");
					break;
				case 2:
					searchOption = "2";
					btnOption.setText("저자검색");
					break;
				case 3:
					searchOption = "3";
					btnOption.setText("발행자검색");
					break;
				case 4:
					searchOption = "4";
					btnOption.setText("ISBN검색");
					break;
				}
				// The popup is dismissed on every item click; a position outside 0 to 4 leaves
				// searchOption and the label unchanged.
				quickAction.dismiss();
			} // end onItemClickListener
		}); // end setOnActionItemClickListener
		
		// Sets the default option to position 0 so the label and searchOption agree before the
		// user picks anything.
		searchOption = "0";
		btnOption.setText("전체");
	}
	
	// 서버에서 새로나온책 정보를 가져오는 AsyncTask 객체
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		// 준비(초기화)
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the flag is cleared and the spinner
			// shown before any click can start a search.
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}
		
		// 메인 처리
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_07_01_01_SERVICE");
			
			// The request URL is the base address from resources plus the service name parameter.
			LibropiaDataVO libropiaData = NewBookData.getNewBookMainData(sb.toString()); 
			if (libropiaData != null && libropiaData.getContent() != null) {
				// The content is cast to an ArrayList of NewBookVO without a check; its items are
				// appended to listData, which onPostExecute reads only after this method returns.
				ArrayList<NewBookVO> returnList = (ArrayList<NewBookVO>)libropiaData.getContent();			
				for(int i = 0; i < returnList.size(); i++) {
					listData.add(returnList.get(i)); 
				}
			}
			return libropiaData;
		}
		
		// 업데이트 되었을 때 처리
		@Override
		protected void onProgressUpdate(Integer... progressData) {
		}
		
		// 처리가 완료되었을 때 처리(화면의 UI변경시에 사용)
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// A cancelled task returns here, leaving the progress view visible and canDataLoad
			// still false.
			if(isCancelled() == true) return;
			
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			
			// 정상적으로 가져오지 않은 경우 처리
			if (libropiaData == null || libropiaData.isNetworkSuccess() == false) {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
			// 정상적으로 가져온 경우 처리할 루틴
			else {
				// 서버에서 처리한 결과가 정상적이지 않은 경우
				if (libropiaData.getResultCode() == null || libropiaData.getResultCode().equals("Y") == false) {
					String errorMsg = "오류입니다.";
					if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						errorMsg = libropiaData.getResultMsg();
					}
					// 에러 메세지 처리
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(errorMsg);
				}
				// 서버에서 처리한 결과가 정상적일 경우 처리하는 로직
				else {
					// An empty list hides the grid container and shows the no-data message instead
					// of building empty rows.
					if (listData.size() == 0) {
						layoutBookInfo.setVisibility(View.GONE);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(getResources().getString(R.string.msg_no_data));
					}
					else {
						setNewBookWindow();
						textNoData.setVisibility(View.GONE);
					}
				}		
			}
		}
		
		// 작업 취소시 호출
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
