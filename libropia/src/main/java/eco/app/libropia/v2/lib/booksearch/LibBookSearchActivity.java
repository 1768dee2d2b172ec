/*
 * Shows book search results for one library in up to two paged lists: the library's holdings and,
 * when enabled, an Ecobox list. Each list is filled by its own AsyncTask, which builds a query
 * URL, fetches it through LibData.getBookSearchData and appends the rows on the main thread.
 * onCreate reads the library code, keyword and flags from the launching Intent. For a united
 * library, UnitedLibAsyncTask first loads the sub-libraries, builds a QuickAction picker from them
 * and then starts the holdings search. Each list keeps its own page, total, init flag and loading
 * flag, and new searches, scans and picker choices are refused while either list is loading. A
 * RESULT_OK from the detail screen is remembered and returned to the caller when the activity
 * finishes.
 */
package eco.app.libropia.v2.lib.booksearch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.LibBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.LibBookSearchManger;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

public class LibBookSearchActivity extends AppCompatActivity {
	/**
	 * Sent as pageCount in both queries. The adapters only ask for another page once their list
	 * holds at least this many rows, so a first page shorter than this never triggers paging.
	 */
	private final int ITEMS_PER_PAGE = 10;
	
	/**
	 * Created by setLibsBtn only when a united library returns at least one sub-library. It stays
	 * null otherwise, and clicking btnSelectLib then does nothing.
	 */
	private QuickAction quickAction = null;
	
	private LinearLayout layoutProgress = null;
	private LinearLayout layoutProgressEcobox = null;
	/**
	 * Backing list of the holdings adapter, which is built over this same instance. Pages reach
	 * the screen by appending here and calling notifyDataSetChanged, and initList clears the list
	 * in place instead of replacing it.
	 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	private ArrayAdapter<BookVO> listAdapter = null;
	/**
	 * Backing list of the Ecobox adapter, handled the same way as listData.
	 */
	private ArrayList<BookVO> listDataEcobox = new ArrayList<BookVO>();
	private ArrayAdapter<BookVO> listAdapterEcobox = null;
	
	/**
	 * Maps each sub-library code to its getIsSmartLibUse value and is filled by setLibsBtn. The
	 * picker shows the Ecobox tab only when the chosen code maps to "Y", ignoring case. A
	 * duplicate code keeps the value of the later entry.
	 */
	private HashMap<String, String> smartLibMap = new HashMap<String, String>();
	
	private ListView listBook = null;
	private TextView textNoData = null;
	
	private ListView listBookEcobox = null;
	private TextView textNoDataEcobox = null;
	
	private LinearLayout layoutCount = null;
	private TextView textCount = null;
	private CustomAutoCompleteTextView editSearch = null;
	private View footer = null;
	private View footerEcobox = null;
	
	private Button btnSelectLib = null;
	private Button searchOwned = null;
	private Button searchEcobox = null;
	
	/**
	 * Total reported by the server for the holdings search. It is compared with listData.size() to
	 * decide whether to fetch another page and whether to keep the footer. initList does not reset
	 * it, so it holds the previous search's total until a new total arrives.
	 */
	private int totalCount = 0;
    /**
     * One-based page index sent as currentCount. The adapter increments it before each further
     * fetch, and initList resets it to 1.
     */
    private int page = 1;

    private int totalCountEcobox = 0;
    private int pageEcobox = 1;
    
	/**
	 * True until the first task of a search runs. Only that first task shows layoutProgress; later
	 * pages rely on the list footer.
	 */
	private boolean isInit = true;
	private boolean isInitEcobox = true;

	/**
	 * False from a holdings task's onPreExecute until its onPostExecute. While false, the adapter
	 * cannot request another page, and goSearch, the barcode button and the picker do nothing.
	 */
	private boolean canDataLoad = true;
	private boolean canDataLoadEcobox = true;
	
	/**
	 * Keeps the library code passed in. libCode may later point at a picked sub-library, and this
	 * value restores it for the first picker item and is sent to the detail screen.
	 */
	private String oriLibCode = null;
	private String libCode = null;
	/**
	 * Read by both tasks in doInBackground, so it must be set before they are executed. It comes
	 * from the Intent, from goSearch or from a barcode scan.
	 */
	private String searchKeyword = "";
	private String libName = "리브로피아";
	/**
	 * A non-blank value hides the search bar (layoutSearch), and the value is forwarded to the
	 * detail screen.
	 */
	private String serviceType = null;
	/**
	 * When "Y", the tab row is shown and an Ecobox search runs alongside each holdings search. It
	 * stays "N" when the extra is absent.
	 */
	private String smartLibSearch = "N";
	
	private boolean isUnitedLib = false; // 통합도서관 여부
	
	/**
	 * Set when the detail screen returns RESULT_OK, so that finishThisActivity can pass RESULT_OK
	 * back to this activity's caller.
	 */
	private boolean isLoggedInThisWindow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_book_search);
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		listBook = (ListView)findViewById(R.id.listBook);
		textNoData = (TextView)findViewById(R.id.textNoData);
		
		layoutProgressEcobox = (LinearLayout)findViewById(R.id.layoutProgressEcobox);
		listBookEcobox = (ListView)findViewById(R.id.listBookEcobox);
		textNoDataEcobox = (TextView)findViewById(R.id.textNoDataEcobox);
		
		layoutCount = (LinearLayout)findViewById(R.id.layoutCount);
		textCount = (TextView)findViewById(R.id.textCount);
		btnSelectLib = (Button)findViewById(R.id.btnSelectLib);
		editSearch = (CustomAutoCompleteTextView)findViewById(R.id.editSearch);
		// Each list gets its own footer instance because a view can have only one parent. Each
		// footer is added and removed as its adapter is created and the list is reset.
		footer = layoutInflater.inflate(R.layout.listfooter, null);
		footerEcobox = layoutInflater.inflate(R.layout.listfooter, null);
		
		searchOwned = (Button)findViewById(R.id.searchOwned);
		searchOwned.setSelected(true);
		searchEcobox = (Button)findViewById(R.id.searchEcobox);
		searchOwned.setOnClickListener(onClick);
		searchEcobox.setOnClickListener(onClick);
		findViewById(R.id.btnBarcode).setOnClickListener(onClick);
		findViewById(R.id.btnSearch).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		btnSelectLib.setOnClickListener(onClick);
		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);
		
		// 전달 데이터 셋팅
		if (getIntent().hasExtra("libCode")) {
			libCode = getIntent().getStringExtra("libCode");
		}

		if (getIntent().hasExtra("keyWord")) {
			searchKeyword = getIntent().getStringExtra("keyWord");
		}
		
		if (getIntent().hasExtra("smartLibSearch")) {
			smartLibSearch = getIntent().getStringExtra("smartLibSearch");
		}

		// The tab row is hidden unless the flag is exactly "Y".
		if (smartLibSearch == null || !smartLibSearch.equals("Y")) {
			findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
		}

		findViewById(R.id.searchOwned).setSelected(true);

		if (searchKeyword == null || searchKeyword.trim().length() == 0) {
			setTitle("도서 검색 결과");
		} else {
			setTitle(searchKeyword + " 검색 결과");
		}
		
		if (getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}
		if (getIntent().hasExtra("serviceType")) {
			serviceType = getIntent().getStringExtra("serviceType");
		}
		// A non-blank serviceType hides the search bar, so the keyword and library from the Intent
		// cannot be changed here.
		if (getIntent().hasExtra("serviceType") 
				&& serviceType != null
				&& serviceType.trim().length() != 0) {
			findViewById(R.id.layoutSearch).setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.textTitle)).setText(libName);
		
		editSearch.setText(searchKeyword);
		// Moves the cursor to the end of the prefilled keyword.
		editSearch.setSelection(editSearch.getText().length());
		// Both the keyboard's search action and an Enter key event start goSearch. Returning true
		// marks them as handled, and any other action returns false so default handling continues.
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnValue = false;
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (event != null 
								&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					goSearch();
					returnValue = true;
				}
				return returnValue;
			}
		});
		
		// An OnKeyListener runs before the view applies the key, so this reads the text before the
		// deletion. Suggestions from LibBookSearchManger.showKeywordData therefore appear when
		// delete is pressed in an already blank field. Returning false lets the deletion proceed.
		editSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event != null) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						String inputKeyword = editSearch.getText().toString();
						if (inputKeyword != null && inputKeyword.trim().length() == 0) {
							LibBookSearchManger.showKeywordData(LibBookSearchActivity.this, editSearch);
						}
					}
				}
				return false;
			}
		});
		// Any touch on a blank field shows the keyword suggestions. Returning false keeps normal
		// focus and cursor handling.
		editSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String inputKeyword = editSearch.getText().toString().trim();
				if (inputKeyword.length() == 0) {
					LibBookSearchManger.showKeywordData(LibBookSearchActivity.this, editSearch);
				}
				return false;
			}
		});
		
		// A search starts on open only when a non-blank library code was passed. Otherwise the
		// lists stay empty until goSearch runs.
		if (libCode != null && libCode.trim().length() != 0) { // 도서관 선택
			oriLibCode = libCode;
			// Looks up the library in the local database. A missing record, or getYnUnited other
			// than "Y" ignoring case, is treated as a single library.
			LibInfoVO lib = new LibManageListDBHelper(getBaseContext()).getLib(libCode);
			if (lib != null
					&& lib.getYnUnited() != null
					&& lib.getYnUnited().equalsIgnoreCase("Y")) { // 통합도서관인 경우 
				isUnitedLib = true;
				btnSelectLib.setVisibility(View.VISIBLE);
				// For a united library, the holdings search waits until UnitedLibAsyncTask has
				// built the picker, and no Ecobox search is started here.
				new UnitedLibAsyncTask().execute();
			} else {
				new DataAsyncTask().execute();
				
				if(smartLibSearch != null && smartLibSearch.equalsIgnoreCase("Y") ){
					new EcoboxDataAsyncTask().execute();	
				}
			}
		}
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnClose :
				finishThisActivity();
				break;
			case R.id.btnSearch :
				goSearch();
				break;
			// Switching tabs only swaps the visible layout, the selected state and the count
			// label. Both lists keep their rows and paging state.
			case R.id.searchOwned:
				searchOwned.setSelected(true);
				searchEcobox.setSelected(false);
				findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
				findViewById(R.id.ownedLayout).setVisibility(View.VISIBLE);
				textCount.setText("총 " + totalCount + " 권이 검색");
				break;
			case R.id.searchEcobox:
				searchOwned.setSelected(false);
				searchEcobox.setSelected(true);
				findViewById(R.id.ecoboxLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.ownedLayout).setVisibility(View.GONE);
				textCount.setText("총 " + totalCountEcobox + " 권이 검색");
				break;
			case R.id.btnBarcode :
				// Scanning is allowed only while neither list is loading. Devices without a camera
				// get a message instead. TedPermission asks for the camera permission, and a
				// denial does nothing.
				if (canDataLoad
						&& canDataLoadEcobox) {
					PackageManager pm = getPackageManager();
					boolean isCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
					if (isCamera) {
						TedPermission.with(LibBookSearchActivity.this)
						.setPermissions(android.Manifest.permission.CAMERA)
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								Intent intent = new Intent(LibBookSearchActivity.this, CaptureActivity.class);
								// Request code BARCODE_BOOK_SEARCH routes the scan result to onActivityResult.
								startActivityForResult(intent, GlobalVariable.BARCODE_BOOK_SEARCH);
							}

							@Override
							public void onPermissionDenied(List<String> deniedPermissions) {
							}
						}).check();
					} else {
						LibropiaUtil.showMsgWindow(LibBookSearchActivity.this,
								"알림",
								"카메라 기능을 사용할 수 없습니다.",
								"확인");
					}
				}
				break;
			case R.id.btnSelectLib :
				if (quickAction != null) {
					quickAction.show(v);
				}
				break;
			}
		}
	};
	
	/**
	 * Refuses to start while either list is loading. A blank keyword only shows a message.
	 * Otherwise it hides the keyboard, stores the keyword, resets both lists and starts the
	 * holdings search, plus the Ecobox search when smartLibSearch is "Y".
	 */
	private void goSearch() {
		if (canDataLoad
				&& canDataLoadEcobox) { 
			String keyword = editSearch.getText().toString().trim();
			if (keyword.length() == 0) {
				LibropiaUtil.showMsgWindow(LibBookSearchActivity.this,
						"알림",
						"검색어를 입력하세요.",
						"확인");
			} else {
				if (keyword.length() == 0) {
					setTitle("도서 검색 결과");
				}else{
					setTitle(keyword + " 검색 결과");
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
				searchKeyword = keyword;
				// initList has to run before the tasks. onPreExecute relies on the reset isInit to
				// show progress, and onPostExecute relies on the null adapter to attach a fresh
				// adapter and footer.
				initList();
				new DataAsyncTask().execute();
				
				if(smartLibSearch != null && smartLibSearch.equalsIgnoreCase("Y") ){
					new EcoboxDataAsyncTask().execute();
				} 
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request BARCODE_BOOK_SEARCH is the barcode scan started from btnBarcode. The scanned text replaces the
		// keyword, and the searches are rerun, only when a library code is set.
		if (requestCode == GlobalVariable.BARCODE_BOOK_SEARCH) {
			if (resultCode == RESULT_OK) {
				// The scanned text becomes the keyword. A scan of 10 or 13 digits makes
				// DataAsyncTask choose its numeric-keyword service name.
				String bookIsbn = data.getExtras().getString("SCAN_RESULT");
				if (editSearch != null
						&& bookIsbn.length() != 0
						&& libCode != null
						&& libCode.length() != 0) {
					editSearch.setText(bookIsbn);
					searchKeyword = bookIsbn;
					initList();
					new DataAsyncTask().execute();
					if(smartLibSearch != null && smartLibSearch.equalsIgnoreCase("Y") ){
						new EcoboxDataAsyncTask().execute();
					}
				}
			}
		} else if(requestCode == GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY){
			if (resultCode == RESULT_OK) {
				isLoggedInThisWindow = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Resets both lists for a new search: pages back to 1, init flags set, and rows cleared in
	 * place. notifyDataSetChanged runs before each adapter is dropped, so the old rows disappear
	 * at once. Dropping the adapters makes the next onPostExecute add the footer and set a new
	 * adapter, in the order ListView requires on older versions: footer first, then adapter.
	 */
	private void initList() {
		page = 1;
		pageEcobox = 1;
		isInit = true;
		isInitEcobox = true;
		listData.clear();
		listDataEcobox.clear();
		if (listBook != null) {
			listBook.removeFooterView(footer);
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
		if (listBookEcobox != null) {
			listBookEcobox.removeFooterView(footerEcobox);
		}
		if (listAdapterEcobox != null) {
			listAdapterEcobox.notifyDataSetChanged();
			listAdapterEcobox = null;
		}
	}
	
	/**
	 * 도서 목록 Adapter 클래스
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {
		/**
		 * The same list instance as listData, so rows appended by DataAsyncTask are visible here.
		 */
		private ArrayList<BookVO> items;
		private int rsrc;
		
		public ListArrayAdapter(Context context, int textViewResourceId, ArrayList<BookVO> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.rsrc = textViewResourceId;
		}
		
		/**
		 * Reuses recycled rows through the view holder stored in the tag, binds each field with an
		 * empty-string fallback, and starts the next page fetch when the last loaded row is drawn.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuListViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(rsrc, parent, false);
				 
				holder = new MenuListViewHolder();
				holder.imageBook = (ImageView)convertView.findViewById(R.id.imageBook);
				holder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView)convertView.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView)convertView.findViewById(R.id.textPublisher);
				holder.textLocation = (TextView)convertView.findViewById(R.id.textLocation);
				holder.textType = (TextView)convertView.findViewById(R.id.textType);
				convertView.setTag(holder);
				 
			} else {
				holder = (MenuListViewHolder)convertView.getTag();
			}
			 
			if (items.size() > position) {
				BookVO book = items.get(position);
				if (book != null) {
					if (book.getImageUrl() != null
							&& book.getImageUrl().length() != 0) {
						// A recycled row whose book has no URL gets the placeholder image, so the
						// previous book's cover does not stay on it.
						ImageDownloader.download(book.getImageUrl(), holder.imageBook);
					} else {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}
					if (book.getTitle() != null) {
						holder.textTitle.setText(book.getTitle());
					} else {
						holder.textTitle.setText("");
					}
					if (book.getAuthor() != null) {
						holder.textAuthor.setText(book.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}
					// Publisher "ABC" and date "2010" give "ABC(2010)". A date alone gives
					// "(2010)", and neither gives an empty line.
					String publisherLineText = "";
					if (book.getPublisher() != null) {
						publisherLineText = book.getPublisher();
					}
					if (book.getPublishDate() != null) {
						publisherLineText += "(" + book.getPublishDate() + ")";
					}
					holder.textPublisher.setText(publisherLineText);
					if (book.getLocation() != null) {
						holder.textLocation.setText(book.getLocation());
					} else {
						holder.textLocation.setText("");
					}
					if (book.getWorkingStatus() != null) {
						holder.textType.setText(book.getWorkingStatus());
					} else {
						holder.textType.setText("");
					}
				}
			}
			
			// Example with a total of 25: at 10 rows, drawing position 9 sets page to 2 and
			// fetches, giving 20 rows. Position 19 then fetches page 3, giving 25 rows, after
			// which totalCount is no longer greater than the size. execute runs onPreExecute at
			// once on this thread, so canDataLoad is already false if row 9 is drawn again before
			// the response arrives. page is raised before execute because doInBackground reads it.
			int listSize = listData.size();
			if (ITEMS_PER_PAGE <= listSize
					&& totalCount > listSize
					&& position == listSize-1
					&& canDataLoad) {
				page = page + 1;
				new DataAsyncTask().execute();
			}
			return convertView;
		}
		
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textLocation;
			public TextView textType;
		}
	}
	
	/**
	 * Binds rows exactly as ListArrayAdapter does, but its paging reads listDataEcobox,
	 * totalCountEcobox, pageEcobox and canDataLoadEcobox and starts EcoboxDataAsyncTask.
	 */
	private class ListArrayAdapterEcobox extends ArrayAdapter<BookVO> {
		private ArrayList<BookVO> items;
		private int rsrc;
		
		public ListArrayAdapterEcobox(Context context, int textViewResourceId, ArrayList<BookVO> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.rsrc = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuListViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(rsrc, parent, false);
				 
				holder = new MenuListViewHolder();
				holder.imageBook = (ImageView)convertView.findViewById(R.id.imageBook);
				holder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
				holder.textAuthor = (TextView)convertView.findViewById(R.id.textAuthor);
				holder.textPublisher = (TextView)convertView.findViewById(R.id.textPublisher);
				holder.textLocation = (TextView)convertView.findViewById(R.id.textLocation);
				holder.textType = (TextView)convertView.findViewById(R.id.textType);
				convertView.setTag(holder);
			} else {
				holder = (MenuListViewHolder)convertView.getTag();
			}
			 
			if (items.size() > position) {
				BookVO book = items.get(position);
				if (book != null) {
					if (book.getImageUrl() != null
							&& book.getImageUrl().length() != 0) {
						ImageDownloader.download(book.getImageUrl(), holder.imageBook);
					} else {
						holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}
					if (book.getTitle() != null) {
						holder.textTitle.setText(book.getTitle());
					} else {
						holder.textTitle.setText("");
					}
					if (book.getAuthor() != null) {
						holder.textAuthor.setText(book.getAuthor());
					} else {
						holder.textAuthor.setText("");
					}
					String publisherLineText = "";
					if (book.getPublisher() != null) {
						publisherLineText = book.getPublisher();
					}
					if (book.getPublishDate() != null) {
						publisherLineText += "(" + book.getPublishDate() + ")";
					}
					holder.textPublisher.setText(publisherLineText);
					if (book.getLocation() != null) {
						holder.textLocation.setText(book.getLocation());
					} else {
						holder.textLocation.setText("");
					}
					if (book.getWorkingStatus() != null) {
						holder.textType.setText(book.getWorkingStatus());
					} else {
						holder.textType.setText("");
					}
				}
			}
			
			// Same paging rule as the holdings list, applied to the Ecobox fields.
			int listSize = listDataEcobox.size();
			if (ITEMS_PER_PAGE <= listSize
					&& totalCountEcobox > listSize
					&& position == listSize-1
					&& canDataLoadEcobox) {
				pageEcobox = pageEcobox + 1;
				new EcoboxDataAsyncTask().execute();
			}
			return convertView;
		}
		
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle;
			public TextView textAuthor;
			public TextView textPublisher;
			public TextView textLocation;
			public TextView textType;
		}
	}
	
	/**
	 * 목록 클릭 리스너
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With no header rows, the footer's position equals listData.size(), so this check
			// ignores clicks on the footer. Rows without a detail URL are not opened.
			if (listData.size() > position) {
				BookVO book = listData.get(position);
				if (book != null
						&& book.getDetailUrl() != null
						&& book.getDetailUrl().trim().length() != 0) {
					Intent intent = new Intent(LibBookSearchActivity.this, LibBookDetailActivity.class);
					intent.putExtra("bookTitle", book.getTitle());
					intent.putExtra("detailUrl", book.getDetailUrl());
					intent.putExtra("libName", libName);
					intent.putExtra("serviceType", serviceType);
					// The detail screen receives the library code from the Intent, even when a
					// sub-library is currently picked.
					intent.putExtra("libCode", oriLibCode);
					// Request code LIB_BOOK_DETAIL_ACTIVITY lets onActivityResult record a login made on the detail
					// screen.
					startActivityForResult(intent, GlobalVariable.LIB_BOOK_DETAIL_ACTIVITY);
				}
			}
		}
	};
	
	/**
	 * 통합 도서관 목록 조회 AsyncTask
	 */
	private class UnitedLibAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_01_01_08_SERVICE");
			// The library code is appended without URL encoding.
			sb.append("&libCode=" + libCode);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			return LibData.getUnitedSubLib(sb.toString());
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// On success, it builds the picker and starts the holdings search for the united code.
			// canDataLoad stays false until that search finishes. On failure, it hides the count
			// and the progress, re-enables loading and runs no search.
			if (!isCancelled()) {
				if (libropiaData != null && libropiaData.getContent() != null) {
					ArrayList<LibInfoVO> returnLibList = (ArrayList<LibInfoVO>)libropiaData.getContent();
					setLibsBtn(returnLibList);
					new DataAsyncTask().execute();
				} else {
					layoutCount.setVisibility(View.GONE);
					layoutProgress.setVisibility(View.GONE);
					canDataLoad = true;
				}
			}
		}
		
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	
	/**
	 * 데이터 조회 AsyncTask
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			String serviceName = "MB_01_03_01_SERVICE";
			// An empty keyword makes no request and returns null.
			String keyword = searchKeyword.trim();
			LibropiaDataVO returnData = null;
			if (keyword != null
					&& keyword.length() != 0) {
				// A keyword of exactly 10 or 13 characters, all digits, switches the service name.
				// For example, "1234567890" switches it, while "12345" or "123456789X" keep the
				// default.
				if ((keyword.length() == 13 || keyword.length() == 10)
						&& keyword.matches("^[0-9]+$")) {
					serviceName = "MB_01_03_02_SERVICE";
				}
				// The keyword is saved to the suggestion history before it is encoded, so the
				// history holds the plain text. This runs on the background thread.
				LibBookSearchManger.setKeywordData(getBaseContext(), keyword);
				keyword = LibropiaUtil.getEncodedStr(keyword);
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=" + serviceName);
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=" + "Y");
				sb.append("&libCode=" + libCode);
				sb.append("&searchKeyword=" + keyword);
				// currentCount carries the page number, not a row offset.
				sb.append("&currentCount=" + page);
				sb.append("&pageCount=" + ITEMS_PER_PAGE);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				returnData = LibData.getBookSearchData(sb.toString());
			}
			return returnData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Appends the returned rows, then updates the total, the tab label and, if this tab is
			// selected, the count text.
			LibropiaDataVO returnData = libropiaData;
			if (!isCancelled()) {
				if (returnData != null && returnData.getContent() != null) {
					ArrayList<BookVO> returnList = (ArrayList<BookVO>)returnData.getContent();
					for (int i=0; i<returnList.size(); i++) {
						listData.add(returnList.get(i));
					}
					if (returnData.getTotalCount() != null) {
						totalCount = Integer.parseInt(returnData.getTotalCount());
						searchOwned.setText("소장자료" + "(" + totalCount + ")");
						if(searchOwned.isSelected())
							textCount.setText("총 " + totalCount + " 권이 검색");
						layoutCount.setVisibility(View.VISIBLE);
					}
					if (isUnitedLib) {
						btnSelectLib.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE hides the picker button but keeps its space in the layout.
						btnSelectLib.setVisibility(View.INVISIBLE);
					}
				} else {
					// totalCount is left unchanged when no content arrives.
					layoutCount.setVisibility(View.GONE);
					textCount.setText("");
				}
				
				layoutProgress.setVisibility(View.GONE);
				
				// The adapter is created once per search. The footer is added before setAdapter.
				if (listAdapter == null) {
					listBook.addFooterView(footer);
					listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_book_search_cell, listData);
					listBook.setAdapter(listAdapter);
				}
				
				// The footer is removed once every reported row is loaded, for example when 25
				// rows are loaded for a total of 25.
				if (totalCount <= listData.size()) { 
					listBook.removeFooterView(footer);
				}
				
				// Re-enabled before the messages below, so paging and new searches can start again
				// whatever the outcome.
				canDataLoad = true;
				
				// Three outcomes. Network success with result code "Y" shows either the list or
				// the empty message, taking the server's message first. Any other result code
				// shows the server's message, or a generic one, and removes the footer. A network
				// failure shows the communication message. In the last two cases the list's own
				// visibility is not changed.
				if (libropiaData != null && libropiaData.isNetworkSuccess()) {
					if (libropiaData.getResultCode() != null 
							&& libropiaData.getResultCode().equals("Y")) {
						if (listData.size() == 0) {
							String msg = "";
							if (libropiaData.getResultMsg() != null
									&& libropiaData.getResultMsg().length() != 0) {
								msg = libropiaData.getResultMsg();
							} else {
								msg = getResources().getString(R.string.msg_no_data);
							}
							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						} else {
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}
						listAdapter.notifyDataSetChanged();
					} else {
						String msg = "";
						if (libropiaData.getResultMsg() != null
								&& libropiaData.getResultMsg().length() != 0) {
							msg = libropiaData.getResultMsg();
						} else {
							msg = "오류입니다.";
						}
						listBook.removeFooterView(footer);
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
				} else {
					textNoData.setVisibility(View.VISIBLE);
					listBook.removeFooterView(footer);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				}
			}
		}
		
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	
	/**
	 * Works like DataAsyncTask for the Ecobox list, using pageEcobox, canDataLoadEcobox and
	 * isInitEcobox. It sends the same service name for every keyword.
	 */
	private class EcoboxDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoadEcobox = false;
			if (isInitEcobox) {
				isInitEcobox = false;
				layoutProgressEcobox.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			String serviceName = "MB_01_03_06_SERVICE"; //E-CO Box 검색
			String keyword = searchKeyword.trim();
			
			LibropiaDataVO returnData = null;
			if (keyword != null
					&& keyword.length() != 0) {
				if ((keyword.length() == 13 || keyword.length() == 10)
						&& keyword.matches("^[0-9]+$")) {
					serviceName = "MB_01_03_06_SERVICE";
				}
				// Numeric or not, the keyword is also added to the suggestion history here, as in
				// DataAsyncTask.
				LibBookSearchManger.setKeywordData(getBaseContext(), keyword);
				keyword = LibropiaUtil.getEncodedStr(keyword);
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=" + serviceName);
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=" + "Y");
				sb.append("&libCode=" + libCode);
				sb.append("&searchKeyword=" + keyword);
				sb.append("&currentCount=" + pageEcobox);
				sb.append("&pageCount=" + ITEMS_PER_PAGE);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				returnData = LibData.getBookSearchData(sb.toString());
			}
			return returnData;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// layoutCount is shared with the holdings task, so whichever task finishes last
			// decides whether it is visible. The count text only changes when the Ecobox tab is
			// selected.
			LibropiaDataVO returnData = libropiaData;
			if (!isCancelled()) {
				if (returnData != null && returnData.getContent() != null) {
					ArrayList<BookVO> returnList = (ArrayList<BookVO>)returnData.getContent();
					
					for (int i=0; i<returnList.size(); i++) {
						listDataEcobox.add(returnList.get(i));
					}
					if (returnData.getTotalCount() != null) {
						totalCountEcobox = Integer.parseInt(returnData.getTotalCount());
						searchEcobox.setText("ECOBOX" + "(" + totalCountEcobox + ")");
						if(searchEcobox.isSelected())
							textCount.setText("총 " + totalCountEcobox + " 권이 검색");
						layoutCount.setVisibility(View.VISIBLE);
					}
				} else {
					layoutCount.setVisibility(View.GONE);
					textCount.setText("");
				}
				
				layoutProgressEcobox.setVisibility(View.GONE);
				
				// Same rule as the holdings list: create the adapter once per search, adding the
				// footer before setAdapter.
				if (listAdapterEcobox == null) {
					listBookEcobox.addFooterView(footerEcobox);
					listAdapterEcobox = new ListArrayAdapterEcobox(getApplicationContext(), R.layout.lib_book_search_cell, listDataEcobox);
					listBookEcobox.setAdapter(listAdapterEcobox);
				}
				
				if (totalCountEcobox <= listDataEcobox.size()) { 
					listBookEcobox.removeFooterView(footerEcobox);
				}
				
				// Re-enabled before the result handling below, as in DataAsyncTask.
				canDataLoadEcobox = true;
				
				if (libropiaData != null && libropiaData.isNetworkSuccess()) {
					if (libropiaData.getResultCode() != null 
							&& libropiaData.getResultCode().equals("Y")) {
						if (listDataEcobox.size() == 0) {
							String msg = "";
							if (libropiaData.getResultMsg() != null
									&& libropiaData.getResultMsg().length() != 0) {
								msg = libropiaData.getResultMsg();
							} else {
								msg = getResources().getString(R.string.msg_no_data);
							}
							listBookEcobox.setVisibility(View.GONE);
							textNoDataEcobox.setVisibility(View.VISIBLE);
							textNoDataEcobox.setText(msg);
						} else {
							listBookEcobox.setVisibility(View.VISIBLE);
							textNoDataEcobox.setVisibility(View.GONE);
						}
						listAdapterEcobox.notifyDataSetChanged();
					} else {
						String msg = "";
						if (libropiaData.getResultMsg() != null
								&& libropiaData.getResultMsg().length() != 0) {
							msg = libropiaData.getResultMsg();
						} else {
							msg = "오류입니다.";
						}
						listBookEcobox.removeFooterView(footerEcobox);
						textNoDataEcobox.setVisibility(View.VISIBLE);
						textNoDataEcobox.setText(msg);
					}
				} else {
					textNoDataEcobox.setVisibility(View.VISIBLE);
					listBookEcobox.removeFooterView(footerEcobox);
					textNoDataEcobox.setText(getResources().getString(R.string.msg_can_not_communication));
				}
			}
		}
		
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	
	/**
	 * Back goes through finishThisActivity so the detail-screen result is passed on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnEvt = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishThisActivity();
			returnEvt = true;
		} else {
			returnEvt = super.onKeyDown(keyCode, event);
		}
		return returnEvt;
	}
	
	/**
	 * 액티비티 종료
	 */
	private void finishThisActivity() {
		if(isLoggedInThisWindow == true){
			this.setResult(RESULT_OK);
		}
		finish();
	}
	
	
	/**
	 * 통합 도서관 리스트를 출력하는 버튼을 생성한다.
	 * @param libs 통합 도서관 리스트
	 */
	private void setLibsBtn(ArrayList<LibInfoVO> libs) {
		if (libs == null || libs.size() == 0) {
			btnSelectLib.setText("통합검색");
			btnSelectLib.setOnClickListener(null);
		} else {
			quickAction = new QuickAction(getApplicationContext());
			quickAction.setAnimStyle(3);
			if (quickAction != null) {  
				// 첫 항목(통합검색) 추가
				ActionItem actionItemInit = new ActionItem();
				actionItemInit.setTitle("통합검색");
				quickAction.addActionItem(actionItemInit);

				for (int i=0; i<libs.size(); i++) {
					ActionItem actionItem = new ActionItem();
					actionItem.setTitle(libs.get(i).getLibName());
					quickAction.addActionItem(actionItem);
					smartLibMap.put(libs.get(i).getLibCode(),  libs.get(i).getIsSmartLibUse());
					
				}
			}
			
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					// While either list is loading, a choice only closes the menu.
					if (!canDataLoad || !canDataLoadEcobox) {
						quickAction.dismiss();
						return;
					}
					if (pos == 0) {
						quickAction.dismiss();
						btnSelectLib.setText("통합검색");
						libCode = oriLibCode;
						// oriLibCode has an entry only if the united library's own code appears
						// among its sub-libraries. Otherwise the lookup is null and the Ecobox tab
						// is hidden.
						String isSmartLib = smartLibMap.get(libCode);
						
						// Reset both lists before starting the tasks, as in goSearch.
						initList();
						new DataAsyncTask().execute();
						
						if(isSmartLib != null && isSmartLib.equalsIgnoreCase("Y")){
							new EcoboxDataAsyncTask().execute();
							findViewById(R.id.searchTabLayout).setVisibility(View.VISIBLE);
							
						}else{
							
							findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
							findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
						}
						
					} else {
						// Guards the pos-1 index into libs.
						if (libs.size() > pos-1) {
							btnSelectLib.setText(libs.get(pos-1).getLibName());
							quickAction.dismiss();
							libCode = libs.get(pos-1).getLibCode();
							String isSmartLib = smartLibMap.get(libCode);
							
							initList();
							new DataAsyncTask().execute();
							
							// The sub-library's own flag decides whether the Ecobox search runs
							// and whether the tab row is shown. smartLibSearch is not used here.
							if(isSmartLib != null && isSmartLib.equalsIgnoreCase("Y")){
								new EcoboxDataAsyncTask().execute();
								findViewById(R.id.searchTabLayout).setVisibility(View.VISIBLE);
								
							}else{
								findViewById(R.id.searchTabLayout).setVisibility(View.GONE);
								findViewById(R.id.ecoboxLayout).setVisibility(View.GONE);
							}
						}
					}
				}
			});
			
			// The label starts at the first menu item, matching libCode still being the united
			// code.
			btnSelectLib.setText("통합검색");	
		}
	}
	
}
