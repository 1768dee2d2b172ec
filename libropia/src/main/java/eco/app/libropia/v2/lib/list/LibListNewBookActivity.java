/*
 * Shows a paged list of newly acquired books for the library whose code was last saved in shared
 * data. The list is fetched from the web service by DataAsyncTask, which appends each page to
 * listData and shows it through ListArrayAdapter. Each result is filtered either by a fixed period
 * of one to four weeks or by start and end dates. For a united (joint-reading) library,
 * UnitedLibAsyncTask first fetches the member libraries to fill a selector, then starts the first
 * list load. canDataLoad, isInit and page are shared across the tasks, the click handlers and the
 * adapter, and initList resets them before any new query.
 */
package eco.app.libropia.v2.lib.list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * 신착 도서 리스트 화면
 * 
 */
public class LibListNewBookActivity extends AppCompatActivity {

	/** 페이지당 아이템 갯수 */
	private final int ITEMS_PER_PAGE = 10;

	/** 프로그레스 */
	private LinearLayout layoutProgress = null;
	/** 메뉴 리스트데이터 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	/** 메뉴 데이터 어댑터 */
	private ArrayAdapter<BookVO> listAdapter = null;
	/** QuickAction */
	private QuickAction quickAction = null;

	/** 리스트 뷰 */
	private ListView listBook = null;
	/** 결과 없음 메세지 텍스트 */
	private TextView textNoData = null;
	/** 결과 표시 텍스트 */
	private TextView textCount = null;
	/** 리스트 푸터 */
	private View footer = null;

	/** 버튼 - 1주 */
	private Button btnOneWeek = null;
	/** 버튼 - 2주 */
	private Button btnTwoWeek = null;
	/** 버튼 - 3주 */
	private Button btnThreeWeek = null;
	/** 버튼 - 4주 */
	private Button btnFourWeek = null;
	
	/** 데이트 피커 다이얼로그 */
	private DatePickerDialog dialog = null;
	
	/** 결과 표시 레이아웃 */
	private LinearLayout layoutCount = null;

	/** 마지막으로 사용한 도서관 코드 */
	private String oriLibCode = null;
	/** 선택 도서관 버튼 */
	private Button btnSelectLib = null;

	/** 시작날짜 */
	private EditText startDate = null;
	/** 종료날짜 */
	private EditText endDate = null;
	/**
	 * The date field whose picker was opened last; dataListener writes the chosen date into this
	 * view, so one listener serves both fields.
	 */
	private View lastSelectedDate = null;
	/** 신착 도서 조회 기간 */
	private int periodDate = 7;

	/** 전체 갯수 */
	private int totalCount = 0;
	/** 현재 페이지 */
	private int page = 1;
	/** 처음시작 구분값 */
	private boolean isInit = true;
	/** 데이터 로딩 가능 구분값 */
	private boolean canDataLoad = true;
	
	/** 신착도서 여부 */
	private boolean isNewBook = false;

	/** 도서관 이름 */
	private String libName = "";
	/** 도서관 코드 */
	private String libCode = null;
	/** 시작 일자 */
	private String startDateText = "";
	/** 종료 일자 */
	private String endDateText = "";

	/** 현재 액티비티에서 로그인 성공 플래그 */
	private boolean isLoggedInThisWindow = false;
	
	/**
	 * With no saved library code, no task is started and the screen stays empty apart from the
	 * period buttons and date fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lib_list_loan_best_new);

		// 오늘 날짜 가져오기
		Calendar.getInstance();

		/** 마지막으로 입력했던 도서관 코드 */
		oriLibCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

		// libName stays empty when the extra is absent; it is used as the title and is also passed
		// on to the detail screen.
		if(getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}
		
		// Only new-book mode shows the date form; the period buttons and the search button are
		// wired either way.
		isNewBook = getIntent().getBooleanExtra("isNewBook", false);
		
		// 리스트뷰 푸터
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 화면 요소
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		listBook = (ListView) findViewById(R.id.listBook);
		textNoData = (TextView) findViewById(R.id.textNoData);
		textCount = (TextView) findViewById(R.id.textCount);
		// The footer is inflated without a parent and is attached and detached as a list footer by
		// onPostExecute and initList.
		this.footer = layoutInflater.inflate(R.layout.listfooter, null);
		btnSelectLib = (Button) findViewById(R.id.btnSelectLib);
		layoutCount = (LinearLayout) findViewById(R.id.layoutCount);
		findViewById(R.id.btnClose).setOnClickListener(onClick);

		// 버튼
		btnOneWeek = (Button) findViewById(R.id.btnOneWeek);
		btnTwoWeek = (Button) findViewById(R.id.btnTwoWeek);
		btnThreeWeek = (Button) findViewById(R.id.btnThreeWeek);
		btnFourWeek = (Button) findViewById(R.id.btnFourWeek);
		
		if(isNewBook) {
			findViewById(R.id.layout_date_form).setVisibility(View.VISIBLE);
		}
		
		startDate = (EditText) findViewById(R.id.date_start);
		endDate = (EditText) findViewById(R.id.date_end);

		// Both fields start with today's date as yyyy-MM-dd, the exact layout the picker handlers
		// parse by position. startDateText and endDateText stay empty until search is pressed, so
		// the first load is filtered only by periodDate.
		startDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		endDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		btnSelectLib.setOnClickListener(onClick);

		// The one-week button starts selected to match the default periodDate of 7; each period
		// handler ignores a click on the button already selected.
		btnOneWeek.setSelected(true);
		btnOneWeek.setOnClickListener(onClick);
		btnTwoWeek.setOnClickListener(onClick);
		btnThreeWeek.setOnClickListener(onClick);
		btnFourWeek.setOnClickListener(onClick);
		startDate.setOnClickListener(onClick);
		endDate.setOnClickListener(onClick);
		
		/** 검색 버튼 */
		findViewById(R.id.book_search).setOnClickListener(onClick);

		// 아이템 선택
		listBook.setOnItemClickListener(onItemClick);

		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);

		// 마지막으로 사용한 도서관 코드가 있는 경우에만 조회한다.
		if (oriLibCode != null && oriLibCode.trim().length() != 0) {
			((TextView)findViewById(R.id.textTitle)).setText(this.libName);
			
			// 합동열람 도서관인 경우 소속 도서관 리스트를 조회한다.
			if (oriLibCode != null && oriLibCode.trim().length() != 0) {
				// The library record comes from the local database. libCode is set before the
				// united check, so both background tasks query with the saved code.
				LibManageListDBHelper mDB = new LibManageListDBHelper(getBaseContext());
				LibInfoVO libInfo = mDB.getLib(oriLibCode);
				libCode = oriLibCode;
				// Only a united flag of "Y", in any case, takes the united path; a missing record
				// or flag loads the list directly.
				if (libInfo != null && libInfo.getYnUnited() != null && libInfo.getYnUnited().equalsIgnoreCase("Y")) {
					btnSelectLib.setVisibility(View.VISIBLE);
					new UnitedLibAsyncTask().execute();
					return;
				}
			}
			
			// The list is loaded only when a last-used library code was saved. For a united
			// library, UnitedLibAsyncTask starts the load instead once the member list arrives.
			new DataAsyncTask().execute();
		}
	}

	/** 리스트 초기화 */
	private void initList() {
		// Resetting page and isInit makes the next DataAsyncTask request page 1 and show the
		// progress view again.
		page = 1;
		isInit = true;
		listData.clear();

		// FooterView를 일단 제거한다.
		if (listBook != null) {
			// The footer is removed here so that the next onPostExecute, which builds a fresh
			// adapter, adds it back exactly once.
			listBook.removeFooterView(footer);
		}

		// 어댑터 데이터 삭제
		if (listAdapter != null) {
			// The adapter is told about the emptied list and then dropped; a null listAdapter is
			// what makes onPostExecute create and set a new one.
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	/**
	 * The flag only affects finishThisActivity, which then returns RESULT_OK to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 상세 화면에서 로그인 성공했을 경우 플래그를 설정한다.
		if (requestCode == GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY && resultCode == RESULT_OK) {
			// LIB_BOOK_DETAIL_ACTIVITY is the request code used when opening the detail screen from a row.
			isLoggedInThisWindow = true;
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends the screen and is consumed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishThisActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 종료
	private void finishThisActivity() {
		// 현재 액티비티에서 로그인 활동이 있을 경우 로그인 성공상태로 결과를 반환한다.
		if (isLoggedInThisWindow) {
			this.setResult(RESULT_OK);
		}
		finish();
	}

	// 합동열람 도서관리스트 버튼 셋팅
	private void setLibsBtn(ArrayList<LibInfoVO> libs) {
		// Position 0 of the menu is "전체" (all) and position i + 1 stands for libs[i]; the listener
		// below depends on this offset.
		if (libs != null && libs.size() != 0) {
			quickAction = new QuickAction(getApplicationContext());
			quickAction.setAnimStyle(3);

			// 전체 리스트 추가
			if (quickAction != null) {
				ActionItem item = new ActionItem();
				item.setTitle("전체");
				quickAction.addActionItem(item);

				// Items are added in list order, so menu order matches the order of the member
				// libraries in the response.
				for (int i = 0; i < libs.size(); i++) {
					item = new ActionItem();
					item.setTitle(libs.get(i).getLibName());
					quickAction.addActionItem(item);
				}
			}

			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					// 전체 선택한거
					if (pos == 0) {
						quickAction.dismiss();
						btnSelectLib.setText("전체");
						// 최초 도서관 코드로 변경
						libCode = oriLibCode;
						
						// 리스트 초기화 진행
						initList();

						// 서버에서 데이터 회수 실행
						new DataAsyncTask().execute();
					} else if (libs.size() > (pos - 1)) {
						// The menu position minus one gives the library index; for example, pos 2
						// selects libs[1]. The size check above skips a position with no matching
						// library.
						btnSelectLib.setText(libs.get(pos - 1).getLibName());
						quickAction.dismiss();
						libCode = libs.get(pos - 1).getLibCode();
						
						// 리스트 초기화 진행
						initList();
						// 서버에서 데이터 회수 실행
						new DataAsyncTask().execute();
					}

				}
			});

			// 타이틀 초기화 시킨다.
			btnSelectLib.setText("전체");
		} else {
			// With no member libraries, quickAction stays null and the button loses its listener,
			// so only the combined list can be shown.
			btnSelectLib.setText("전체");
			btnSelectLib.setOnClickListener(null);
		}
	}

	// 클릭 핸들러
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.book_search:
				// Search takes the field texts as the date range and sends them with the
				// periodDate of the last selected period button. Unlike the period buttons, it
				// does not wait for canDataLoad.
				startDateText = startDate.getText().toString();
				endDateText = endDate.getText().toString();
				
				initList();

				new DataAsyncTask().execute();
				break;
				
			case R.id.btnClose:
					finishThisActivity();
				break;
				
			case R.id.btnOneWeek:
					// 클릭 처리
					if (canDataLoad && !btnOneWeek.isSelected()) {
						// Choosing a period clears any explicit dates, so the request is bounded
						// only by periodDate. The canDataLoad check stops a new query from
						// starting while a load is still running.
						startDateText = "";
						endDateText = "";
						btnOneWeek.setSelected(true);
						btnTwoWeek.setSelected(false);
						btnThreeWeek.setSelected(false);
						btnFourWeek.setSelected(false);

						// The selected period is shown by black text and the others by white,
						// besides the selected state.
						btnOneWeek.setTextColor(Color.parseColor("#000000"));
						btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
						btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
						btnFourWeek.setTextColor(Color.parseColor("#ffffff"));
						
						// 리스트 초기화 진행
						initList();

						// 조회 기간 값을 7로 넣어준다.
						periodDate = 7;

						new DataAsyncTask().execute();
					}
				break;
			// Same steps as the one-week case, but with a period of 14 days.
			case R.id.btnTwoWeek:
					// 클릭 처리
					if (canDataLoad && !btnTwoWeek.isSelected()) {
						startDateText = "";
						endDateText = "";
						btnOneWeek.setSelected(false);
						btnTwoWeek.setSelected(true);
						btnThreeWeek.setSelected(false);
						btnFourWeek.setSelected(false);

						btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
						btnTwoWeek.setTextColor(Color.parseColor("#000000"));
						btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
						btnFourWeek.setTextColor(Color.parseColor("#ffffff"));
						
						// 리스트 초기화 진행
						initList();

						// 조회 기간 값을 14로 넣어준다.
						periodDate = 14;

						new DataAsyncTask().execute();
					}
				break;
			// Same steps as the one-week case, but with a period of 21 days.
			case R.id.btnThreeWeek:
					// 클릭 처리
					if (canDataLoad && !btnThreeWeek.isSelected()) {
						startDateText = "";
						endDateText = "";
						btnOneWeek.setSelected(false);
						btnTwoWeek.setSelected(false);
						btnThreeWeek.setSelected(true);
						btnFourWeek.setSelected(false);

						btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
						btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
						btnThreeWeek.setTextColor(Color.parseColor("#000000"));
						btnFourWeek.setTextColor(Color.parseColor("#ffffff"));
						
						// 리스트 초기화 진행
						initList();

						// 조회 기간 값을 21로 넣어준다.
						periodDate = 21;

						new DataAsyncTask().execute();
					}
				break;
			// Same steps as the one-week case, but with a period of 28 days.
			case R.id.btnFourWeek:
					// 클릭 처리
					if (canDataLoad && !btnFourWeek.isSelected()) {
						startDateText = "";
						endDateText = "";
						btnOneWeek.setSelected(false);
						btnTwoWeek.setSelected(false);
						btnThreeWeek.setSelected(false);
						btnFourWeek.setSelected(true);

						btnOneWeek.setTextColor(Color.parseColor("#ffffff"));
						btnTwoWeek.setTextColor(Color.parseColor("#ffffff"));
						btnThreeWeek.setTextColor(Color.parseColor("#ffffff"));
						btnFourWeek.setTextColor(Color.parseColor("#000000"));
						
						// 리스트 초기화 진행
						initList();

						// 조회 기간 값을 28로 넣어준다.
						periodDate = 28;

						new DataAsyncTask().execute();
					}
				break;
			case R.id.date_start:
						// The picker starts at the field's current date, read by character
						// position: 0–4 year, 5–7 month, 8–10 day. The month is lowered by one
						// because DatePickerDialog months run 0–11; for example, month text "03"
						// becomes 2. The field text must keep the yyyy-MM-dd layout.
						lastSelectedDate = v;

						dialog = new DatePickerDialog(LibListNewBookActivity.this, 
								dataListener, 
								Integer.valueOf(startDate.getText().toString().substring(0, 4)), 
								Integer.valueOf(startDate.getText().toString().substring(5, 7)) - 1, 
								Integer.valueOf(startDate.getText().toString().substring(8, 10)));
						dialog.show();
						
				break;
			case R.id.date_end:
					// Same parsing as the start field, applied to the end field's text.
					lastSelectedDate = v;

					dialog = new DatePickerDialog(LibListNewBookActivity.this, 
							dataListener, 
							Integer.valueOf(endDate.getText().toString().substring(0, 4)), 
							Integer.valueOf(endDate.getText().toString().substring(5, 7)) - 1, 
							Integer.valueOf(endDate.getText().toString().substring(8, 10)));
					dialog.show();
				
				break;
			
			case R.id.btnSelectLib:
					// 도서관 리스트를 연다.
					if (quickAction != null) {
						// quickAction exists only after setLibsBtn received a non-empty list of
						// member libraries.
						quickAction.show(v);
					}
				break;
				
			}
		}
	};
	
	// 선택한 날짜를 yyyy-MM-dd 형식으로 입력한다.
	private DatePickerDialog.OnDateSetListener dataListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The 0-based month is raised by one, and month and day are zero-padded to two digits.
			// For example, monthOfYear 2 and dayOfMonth 5 give "-03-05". Picking a date only
			// changes the field; a new query needs the search button.
			if(lastSelectedDate != null && lastSelectedDate instanceof EditText) {
				StringBuffer sb = new StringBuffer();
				sb.append(year);
				sb.append("-");
				sb.append(monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1));
				sb.append("-");
				sb.append(dayOfMonth < 10 ? "0" + (dayOfMonth) : dayOfMonth);
				((EditText)lastSelectedDate).setText(sb.toString());
			}
		}
	};
	
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// The size check skips the footer row, whose position equals listData.size().
			if (listData.size() > position) {
				BookVO loan = listData.get(position);
				
				if (loan != null) {
					if (loan.getDetailUrl() != null && loan.getDetailUrl().trim().length() != 0) {
						Intent intent = new Intent(LibListNewBookActivity.this, LibBookDetailActivity.class);
						intent.putExtra("bookTitle", loan.getTitle());
						intent.putExtra("detailUrl", loan.getDetailUrl());
						intent.putExtra("libName", libName);
						intent.putExtra("libCode", libCode);
						// This request code is the one onActivityResult checks to record a login
						// made on the detail screen.
						startActivityForResult(intent, GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY);
					}
				}
			}
		}
	};

	/**
	 * 리스트 표시를 위한 어댑터
	 * 
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {
		/**
		 * items is the listData list passed in by onPostExecute, so rows appended there are seen
		 * here after notifyDataSetChanged.
		 */
		private ArrayList<BookVO> items = null;
		private int rsrc = 0;

		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<BookVO> data) {
			super(ctx, rsrcId, data);

			this.items = data;
			rsrc = rsrcId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;

			MenuListViewHolder holder;

			// A new row view is inflated once and its child views are cached in a holder; recycled
			// views reuse the holder from their tag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(rsrc, parent, false);

				holder = new MenuListViewHolder();

				holder.imageBook = (ImageView) view.findViewById(R.id.imageBook);
				holder.textTitle = (TextView) view.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
				holder.textType = (TextView) view.findViewById(R.id.textType);
				holder.textPages = (TextView) view.findViewById(R.id.textPages);

				view.setTag(holder);
			} else {
				holder = (MenuListViewHolder) view.getTag();
			}

			if (items.size() > position) {
				BookVO item = items.get(position);

				if (item != null) {
					// 이미지
					if (item.getImageUrl() != null && item.getImageUrl().length() != 0) {
						// A row without an image URL gets the placeholder, so a recycled view does
						// not keep the previous book's cover.
						ImageDownloader.download(item.getImageUrl(), holder.imageBook);
					} else {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					// 제목
					if (item.getTitle() != null) {
						holder.textTitle.setText(item.getTitle());
					} else {
						holder.textTitle.setText("");
					}

					// 저자
					if (item.getAuthor() != null) {
						holder.textAuthor.setText(item.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}

					// 출판사
					if (item.getPublisher() != null) {
						holder.textPublisher.setText(item.getPublisher());
					} else {
						holder.textPublisher.setText("");
					}

					// 소장 위치
					if (item.getLocation() != null) {
						// The holding location is shown in textPages and the working status in
						// textType.
						holder.textPages.setText(item.getLocation());
					} else {
						holder.textPages.setText("");
					}

					// 상태
					if (item.getWorkingStatus() != null) {
						holder.textType.setText(item.getWorkingStatus());
					} else {
						holder.textType.setText("");
					}
				}
			}

			// The next page is requested when the last loaded row is drawn, at least one full page
			// is loaded, and the server reports more rows. For example, with totalCount 25 and 10
			// rows loaded, drawing position 9 requests page 2. canDataLoad stays false until the
			// response arrives, so redrawing row 9 does not request it again.
			int listSize = listData.size();

			// 마지막 아이템 표시 시 남은 데이터가 있으면 다음 페이지를 회수한다.
			if (ITEMS_PER_PAGE <= listSize && totalCount > listSize) {
				if (position == (listSize - 1)) {
					if (canDataLoad) {
						page = page + 1;
						// 서버로 부터 데이터 회수 실행
						new DataAsyncTask().execute();
					}
				}
			}

			return view;
		}

		// 리스트 아이템용 홀더
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textType;
			public TextView textPages;
		}
	}

	/**
	 * 데이터 회수 스레드 작업
	 * 
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 데이터 회수 활성화 종료
			canDataLoad = false;

			// The full progress view appears only on the first load after initList or onCreate;
			// later pages rely on the list footer instead.
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// 신착 도서 목록 요청
			StringBuffer sb = new StringBuffer();
			// page is sent as currentCount and ITEMS_PER_PAGE as pageCount. The dates are empty
			// when a period button was used last, leaving periodDate as the filter.
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_01_03_03_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&libCode=" + libCode);
			sb.append("&periodDate=" + periodDate);
			sb.append("&startDate=" + startDateText);
			sb.append("&endDate=" + endDateText);
			sb.append("&currentCount=" + page);
			sb.append("&pageCount=" + ITEMS_PER_PAGE);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			// API 호출
			return LibData.getLoanNewListData(sb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(final LibropiaDataVO libropiaData) {
			if (!isCancelled()) {
				if (libropiaData != null && libropiaData.getContent() != null) {
					@SuppressWarnings("unchecked")
					ArrayList<BookVO> returnList = (ArrayList<BookVO>) libropiaData.getContent();
					// Rows are appended, not replaced; only initList clears the list for a new
					// query.
					for (int i = 0; i < returnList.size(); i++) {
						listData.add(returnList.get(i));
					}

					// 전체 갯수 반환
					if (libropiaData.getTotalCount() != null) {
						// When the response has no total count, totalCount keeps its previous
						// value, which still drives footer removal and paging.
						totalCount = Integer.parseInt(libropiaData.getTotalCount());
						textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
						textCount.setVisibility(View.VISIBLE);
					}
				} else {
					// 데이터가 없는 경우 처리 한다.
					textCount.setText("");
					textCount.setVisibility(View.GONE);
				}

				layoutProgress.setVisibility(View.GONE);

				// 어댑터 생성
				if (listAdapter == null) {
					// The adapter is created once per initList cycle, even for an empty or failed
					// first load, and the footer is added before setAdapter.
					listBook.addFooterView(footer);
					listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_new_cell, listData);
					listBook.setAdapter(listAdapter);
				}

				// 로딩 리스트가 전체 갯수 이상인 경우 로딩 푸터를 제거한다.
				if (totalCount <= listData.size()) {
					// The footer goes once every row is loaded; for example, with totalCount 25,
					// it is removed after the third page brings the list to 25.
					listBook.removeFooterView(footer);
				}

				// 데이터 회수 활성화 시작
				canDataLoad = true;

				// 결과 처리
				if (libropiaData != null && libropiaData.isNetworkSuccess()) {
					// 정상적으로 회수한경우 처리한다.
					if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

						// 목록 데이터 없는 경우 처리
						if (listData.size() == 0) {
							// An empty list on a successful reply shows the server message, or the
							// default no-data text, in place of the list.
							String msg = null;

							if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
								msg = getResources().getString(R.string.msg_no_data);
							} else {
								msg = libropiaData.getResultMsg();
							}

							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						} else {
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}

						// listAdapter is never null here because it was created above in this same
						// callback.
						listAdapter.notifyDataSetChanged();
					} else {
						// 회수에 문제가 있을 경우 대처
						String msg = null;

						if (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
							msg = "오류입니다.";
						} else {
							msg = libropiaData.getResultMsg();
						}

						// On failure, page is stepped back so that the next scroll to the last row
						// asks for the same page again; page 1 is never lowered.
						if (page > 1) page--;
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
				} else {
					// 통신에 문제 있는경우 대처
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
					// Same page rollback as for a server error, so a failed network request can be
					// retried by scrolling.
					if (page > 1) page--;
				}

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 합동열람 도서관 리스트 회수
	 * 
	 */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 데이터 회수 활성화 종료
			canDataLoad = false;

			// This also clears isInit and canDataLoad, so the DataAsyncTask started when it
			// finishes does not show the progress view a second time.
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// 합동열람 도서관 목록 요청
			StringBuffer sb = new StringBuffer();
			// The member libraries are requested for libCode, which onCreate set to the saved
			// library code before starting this task.
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_01_01_08_SERVICE");
			sb.append("&libCode=" + libCode);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));

			// API 호출
			return LibData.getUnitedSubLib(sb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(final LibropiaDataVO libropiaData) {
			if (!isCancelled()) {
				if (libropiaData != null && libropiaData.getContent() != null) {

					@SuppressWarnings("unchecked")
					ArrayList<LibInfoVO> returnLibList = (ArrayList<LibInfoVO>) libropiaData.getContent();
					// Both branches start the list load. canDataLoad stays false from this task's
					// onPreExecute until that load finishes.
					setLibsBtn(returnLibList);
					new DataAsyncTask().execute();
				} else {
					// Without a member list, the count layout is hidden and the list is loaded for
					// the saved library code alone.
					layoutCount.setVisibility(View.GONE);
					new DataAsyncTask().execute();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
