/*
 * Runs the library main screen: a three-page ViewPager (card, icons and loan-state fragments) sits
 * under a SlidingLayer that holds the user's saved library list. The current library is kept only
 * as a shared-preference code. Tapping a list row stores a new code, and refreshFragments then
 * re-titles the screen and tells each page fragment to reload. Startup work is chained:
 * LibNoticeAsync fetches the current library's notice and, when it finishes, starts
 * LibDataAsyncTask to fill the list, while a plain thread stores server search keywords in a local
 * DB. Adding, deleting, barcode and web-view results come back through onActivityResult or
 * AsyncTask callbacks that reload the list, and the shared canBtnClick flag blocks repeated taps
 * while most of that work is in flight.
 */
package eco.app.libropia.v2.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.db.LibNoticeDBHelper;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.add.LibCountryMapActivity;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.fragment.LibMainCardFragment;
import eco.app.libropia.v2.lib.fragment.LibMainFragment;
import eco.app.libropia.v2.lib.fragment.LibMainIconsFragment;
import eco.app.libropia.v2.lib.fragment.LibMainLoanStateFragment;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibNoticeVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.MyLibMainActivity;
import eco.app.libropia.v2.service.BeaconServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.obrinex.common.view.pager.TabLinePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @title : 도서관보기
 * @description : 
 * 내 도서관 목록을 관리하는 메인 액티비티 입니다.
 */
public class LibMainActivity extends CommonActivity {
	
	/** 쓰레드 */
	private Thread mythread = null;
	
	/**
	 * Shared spinner: LibRemoveAsyncTask creates and shows it, and the statistics and notice tasks
	 * only dismiss it if it is still showing. SmartCertifyAsyncTask keeps its own field of the
	 * same name, so it never touches this one.
	 */
	private ProgressDialog progressDialog = null;
	
	/** 내 도서관 목록*/
	private ArrayList<LibInfoVO> libList = new ArrayList<>();
	
	/**
	 * Stays null until the first LibDataAsyncTask result builds it. Until then the edit button
	 * does nothing.
	 */
	private ArrayAdapter<LibInfoVO> libListAdapter = null;
	
	/**
	 * Fixed three-page adapter. refreshFragments walks every one of its positions.
	 */
	private MyLibraryFragmentAdapter mAdapter = null; 
	
	/**
	 * Lives inside the separately inflated content view, not the activity layout, so it is found
	 * through app.
	 */
	private ViewPager mPager = null;
	
	private LayoutInflater inflater = null;
	
	private Display display = null;
	
	/**
	 * Side panel that holds listLib. onCreate sizes it, and the back key and the cover close it
	 * before anything else happens.
	 */
	private SlidingLayer mSlidingLayer = null;
	
	/** 도서관 보기 레이아웃 */
	private View app = null;
	
	/** 슬라이딩 커버 */
	private View layoutMainCover = null;
	
	/** 도서관 리스트 */
	private ListView listLib = null;
	
	/** 타이틀 */
	private TextView textTitle = null;
	
	/** 도서관 메뉴가 수정 모드 여부 */
	private boolean isEditMode = false;
	
	/** 버튼 클릭 시 터치 호출을 방지하기 위함 */
	private boolean canBtnClick = true;
	
	/** DB */
	private LibManageListDBHelper manageListHelper = null;
	
	/** 프레그먼트 호출을 위한 포지션 */
	private int libMainPageNum = 1;
	
	/** onCreate 직후의 첫 onResume 여부 */
	private boolean isFirstResume = true;
	
	/**
	 * The activity layout supplies listLib and the add/edit buttons, while the pager, indicator,
	 * title and slide button come from a second inflated tree (app) that is added into
	 * layoutMainContent only after the sliding layer is sized.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_main);
		// Must exist before setLibName runs near the end of this method, because getLibName
		// queries it.
		manageListHelper = new LibManageListDBHelper(getApplicationContext());
		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = mWindowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Read once here and captured by the permission listener below, so a library chosen later
		// does not change the beacon decision for this activity instance.
		String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
		inflater = LayoutInflater.from(this);
		// Inflated without a parent; it gets its place in the hierarchy later through
		// layoutMainContent.addView.
		app = inflater.inflate(R.layout.lib_main_content, null);
	
		
		listLib = (ListView) findViewById(R.id.listLib);
		layoutMainCover = app.findViewById(R.id.layoutMainCover);
		mAdapter = new MyLibraryFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) app.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// With only three pages, a limit of two keeps all of them alive from any position, so
		// switching pages never recreates a fragment.
		mPager.setOffscreenPageLimit(2);
		TabLinePageIndicator indicator = (TabLinePageIndicator) app.findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFades(false);
		// Listener goes on the indicator, which drives the pager, so page changes are saved
		// through onPageChange.
		indicator.setOnPageChangeListener(onPageChange);
		// Thin light-grey line between library rows; the height is in pixels, not dp.
		listLib.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
		listLib.setDividerHeight(2);
		listLib.setOnItemClickListener(onItemClick);
		listLib.setOnItemLongClickListener(onItemLongClick);
		textTitle = (TextView) app.findViewById(R.id.textTitle);
		layoutMainCover.setOnClickListener(onClick);
		app.findViewById(R.id.btnSlide).setOnClickListener(onClick);
		findViewById(R.id.btnLibAdd).setOnClickListener(onClick);
		findViewById(R.id.btnLibEdit).setOnClickListener(onClick);
		
		// An explicit pageNum extra wins. Otherwise the position that onPageSelected last saved is
		// used, and an empty or missing value falls back to 1, the icons page. Example: saved "2"
		// parses to 2 and opens the loan-state page.
		if(getIntent().hasExtra("pageNum")) {
			libMainPageNum = getIntent().getIntExtra("pageNum", 1); 
		}else {
			String page = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_lib_use_position));
			if(page == null || page.trim().length() == 0) {
				libMainPageNum = 1;
			}else {
				libMainPageNum = Integer.parseInt(page);
			}
		}
		
		// Applied before the first onResume. isFirstResume makes that first resume keep this page.
		mPager.setCurrentItem(libMainPageNum);
        
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
		LinearLayout layoutMainContent = (LinearLayout) findViewById(R.id.layoutMainContent);

		// The cast binds to density before the multiply, so density 2.75 becomes 2 and the shadow
		// is 20 px wide.
		mSlidingLayer.setShadowWidth((int)metrics.density * 10);
		mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
		// Lets the cover view act as the area that closes the panel.
		mSlidingLayer.setCloseView(layoutMainCover);
		int width = metrics.widthPixels;
		// Panel width is the screen width minus a right margin dimension. On a 1080 px screen with
		// a 60 px margin, the panel is 1020 px wide.
		mSlidingLayer.getLayoutParams().width = (int) (width - getResources().getDimension(R.dimen.lib_list_margin_right));
		layoutMainContent.addView(app);
		
		// Runs before the two tasks start: getLibName rewrites a missing or unknown stored code to
		// "000000", so LibNoticeAsync and LibDataAsyncTask read a code that exists.
		setLibName();
		new LibNoticeAsync().execute();
		// Keyword download runs on a raw thread, independent of the AsyncTask chain started just
		// above.
		startThread();
		
		// Asks for coarse and fine location. A grant starts beacon scanning only for certain
		// libraries, and a denial is ignored.
		TedPermission.with(this)
				.setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
				.setPermissionListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						// Only these five library codes start the beacon scan. Any other code, or
						// no stored code, skips it.
						if(libCode != null &&
								(libCode.equals("999996") ||
								 libCode.equals("128058") ||
								 libCode.equals("128005") ||
								 libCode.equals("128047") ||
								 libCode.equals("128099") )){
								    BeaconServiceManager.getInstance(LibMainActivity.this).startScan();
						}

					}
					@Override
					public void onPermissionDenied(List<String> deniedPermissions) {

					}
				})
				.check();

	}
	
	/**
	 * Persists the selected page as a string, so a later onCreate without a pageNum extra reopens
	 * the same page.
	 */
	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_lib_use_position), String.valueOf(position));
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int position) {}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// GlobalVariable.isApplicationFirstLoading is process-wide. Clearing it on the first focus
		// gain shows the help screen at most once while the flag stays false.
		if (hasFocus && GlobalVariable.isApplicationFirstLoading) {
			GlobalVariable.isApplicationFirstLoading = false;
            String isShowAgain = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.key_user_help));
            // Help opens when the stored help key is empty or "N" in any case. Any other value,
            // such as "Y", skips it.
            if(isShowAgain == null || isShowAgain.trim().length() == 0) {
                Intent intent = new Intent(this, UserHelp.class);
                startActivity(intent);
            }else if(isShowAgain.equalsIgnoreCase("N")){
            	Intent intent = new Intent(this, UserHelp.class);
                startActivity(intent);
            }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes used here: 17 reloads the list and refreshes pages only on RESULT_OK.
		// LIB_ADD_MAP_ACTIVITY is the library add screen and always reloads. BARCODE_EBOOK_ACTIVITY
		// is a barcode scan with a page link. BARCODE_SMARTPHONE_ACTIVITY is a smart certification
		// scan. HOMEPAGE_WEBVIEW_ACTIVITY may switch to MyLibMainActivity.
		if(requestCode == 17) {
			if(resultCode == RESULT_OK) {
				canBtnClick = true;
				new LibDataAsyncTask().execute();
				refreshFragments();
			}
		}else if(requestCode == GlobalVariable.LIB_ADD_MAP_ACTIVITY) {
			canBtnClick = true;
			new LibDataAsyncTask().execute();
		}else if(requestCode == GlobalVariable.BARCODE_EBOOK_ACTIVITY){
			if(resultCode == RESULT_OK) {
				// SCAN_RESULT is the raw scanned text. It is used only when a current library code
				// is also stored.
				String barcodeResult = data.getExtras().getString("SCAN_RESULT");
				String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
				if(barcodeResult != null && libCode != null && libCode.length() != 0) {
					// pageLink must be JSON with APP_LINK_TYPE and PAGE_LINK_PATH. MENU_DESC, when
					// present, becomes the detail screen's title, with a fixed label as the
					// fallback.
					String pageJson = data.getExtras().getString("pageLink");
					if(pageJson != null) {
						JSONObject jObj = null;
						try {
							// A parse failure is only logged. jObj stays null and no screen opens.
							jObj = new JSONObject(pageJson);
						} catch (JSONException e) {
							LibropiaLog.show(e.getMessage());
						}
						if(jObj != null && jObj.has("APP_LINK_TYPE") && jObj.has("PAGE_LINK_PATH")) {
							String libLinkType = null;
							String pageLinkPath = null;
							String menuName = null;
							try {
								libLinkType = jObj.getString("APP_LINK_TYPE");
								pageLinkPath = jObj.getString("PAGE_LINK_PATH");
								if(jObj.has("MENU_DESC")) {
									menuName = jObj.getString("MENU_DESC");
								}else {
									menuName = "검색결과";
								}
								
							} catch (JSONException e) {
								LibropiaLog.show(e.getMessage());
							}
							if(libLinkType != null && pageLinkPath != null) {
								// 바코드 값의 쿼리 파라미터를 key=value 형태로 분리
								String paramStr = barcodeResult.substring(barcodeResult.indexOf("?")+1);
								// Worked example: "x?product_key=AB1&lib_code=7" leaves
								// "product_key=AB1&lib_code=7" and maps to {product_key=AB1,
								// lib_code=7}. With no "?", indexOf gives -1, so the whole text is
								// parsed. "flag" alone maps to "", "a=b=c" keeps only "b", and a
								// repeated key keeps its last value.
								String[] paramArray = paramStr.split("&");
								HashMap<String, String> paramList = new HashMap<>();
								for(int i = 0; i < paramArray.length; i++) {
									String[] param =  paramArray[i].split("=");
									paramList.put(param[0], param.length > 1 ? param[1] : "");
								}
								// product_key and lib_code are filled only when the barcode
								// carries them; otherwise the placeholder text stays in the URL.
								// Example: "view?id=##product_key##" with product_key=AB1 becomes
								// "view?id=AB1".
								if(pageLinkPath.contains("##product_key##") && paramList.get("product_key") != null) {
									pageLinkPath = pageLinkPath.replace("##product_key##", paramList.get("product_key"));
								}
								if(pageLinkPath.contains("##lib_code##") && paramList.get("lib_code") != null) {
									pageLinkPath = pageLinkPath.replace("##lib_code##", paramList.get("lib_code"));
								}
								// The remaining placeholders are always filled from app resources,
								// the device id and the stored user id, whatever the barcode
								// holds.
								if(pageLinkPath.contains("##ebook_version##")) {
									pageLinkPath = pageLinkPath.replace("##ebook_version##",getResources().getString(R.string.version_ebook));
								}
								if(pageLinkPath.contains("##udid##")) {
									pageLinkPath = pageLinkPath.replace("##udid##", LibropiaUtil.getOriginDeviceId(getApplicationContext()));
								}
								if(pageLinkPath.contains("##portal_id##")) {
									pageLinkPath = pageLinkPath.replace("##portal_id##", LibropiaUtil.getUserId(getApplicationContext(), true, false));
								}
								// The detail screen gets the finished URL and the title chosen
								// from MENU_DESC.
								Intent intent = new Intent(this, EBookDetailActivity.class);
								intent.putExtra("detailUrl", pageLinkPath);
								intent.putExtra("libName", menuName);
								startActivity(intent);
							}
							
						}
					}
					
				}
			}
		}else if(requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY) {
			if(resultCode == RESULT_OK) {
				String smartPhoneCertify = data.getExtras().getString("SCAN_RESULT");
				// Codes shorter than 11 characters are rejected with a format message. Longer ones
				// are cut to their first 11, so "1234567890123" is sent as "12345678901".
				if(smartPhoneCertify != null && smartPhoneCertify.length() >= 11) {
					smartPhoneCertify = smartPhoneCertify.substring(0, 11);
					new SmartCertifyAsyncTask().execute(smartPhoneCertify);
				}else {
					LibropiaUtil.showMsgWindow(this, "알림", "스마트인증 바코드 형식이 맞지 않습니다.", "확인");
				}
			}
		}else if(requestCode == GlobalVariable.HOMEPAGE_WEBVIEW_ACTIVITY) {
			// Only a RESULT_OK carrying isBookCube equal to "Y" after trimming (case-sensitive)
			// replaces this screen with MyLibMainActivity on menu 3. Any other result stays here.
			if(resultCode == RESULT_OK && data.hasExtra("isBookCube")) {
				String isBookCubeCall = data.getStringExtra("isBookCube");
				if(isBookCubeCall != null && isBookCubeCall.trim().equals("Y")) {
					Intent intent = new Intent().setClass(getApplication(), MyLibMainActivity.class);
					intent.putExtra("isMainWindow", true);
					intent.putExtra("menuNum", 3);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					// finish plus overridePendingTransition(0, 0) and the no-animation flag make
					// the switch show no transition in either direction.
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}else {
			// Request codes not handled above go to CommonActivity.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables buttons that were locked while another screen was starting, and returns to
		// the middle page on every resume after the first.
		canBtnClick = true;
		LibMainEvent.mainIconBtnClick();
		// The first resume follows onCreate, which has already chosen the page from the extra or
		// the saved position. Resetting there would throw that choice away.
		if(isFirstResume) {
			isFirstResume = false;
		}else {
			mPager.setCurrentItem(1);
		}
	}

	public void hiddenClick(View view){

	}
	
	/**
	 * Row 0 is never offered for deletion, and long presses are ignored while canBtnClick is
	 * false. Returning true always consumes the press, so no normal item click follows it.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if(canBtnClick && libList.size() > position) {
				if(position != 0) {
					LibInfoVO lib = libList.get(position);
					if(lib != null && lib.getLibCode() != null && lib.getLibCode().trim().length() != 0) {
						showDelMsg(lib);
					}
				}
			}
			return true;
		}
	};
	
	/**
	 * Picking a row always closes the panel. Storing the code, the statistics and notice request,
	 * and refreshing the pages happen only when the row's code differs from the stored one, so
	 * tapping the current library does nothing more.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if(libList.size() > position) {
				LibInfoVO libInfo = libList.get(position);
				if(libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {
					mSlidingLayer.closeLayer(true);
					if(!libInfo.getLibCode().equals(LibropiaUtil.getSharedData(getApplicationContext(),
							getResources().getString(R.string.last_user_use_lib_code)))) {
						// The code is saved before StatisticsUpdateAsyncTask starts, because that
						// task reads the current library from shared preferences in the
						// background.
						LibropiaUtil.setSharedData(getApplicationContext(), 
								getResources().getString(R.string.last_user_use_lib_code),
								libInfo.getLibCode().trim());
						StatisticsUpdateAsyncTask statisticsUpdate = new 	StatisticsUpdateAsyncTask();
						statisticsUpdate.execute();
						refreshFragments();
					}
				}
			}
		}
	};
	
	/**
	 * One handler for the cover, the slide button, the add and edit buttons and every row's delete
	 * icon; getView attaches it to each delete icon.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layoutMainCover:		//커버 영역
				// If the cover is clicked while the panel is already closed, the cover itself is
				// hidden instead.
				if(mSlidingLayer != null) {
					if(mSlidingLayer.isOpened()) {
						mSlidingLayer.closeLayer(true);
					}else {
						layoutMainCover.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.btnSlide:				//슬라이드 버튼
				if(mSlidingLayer != null && mSlidingLayer.isOpened() == false) {
					mSlidingLayer.openLayer(true);
				}
				break;
			case R.id.imageDelete:			//도서관삭제 이미지 버튼
				if(v.getTag() != null) {
					// The tag is the row position set in getView. It is checked against the
					// current size because the list may have been reloaded since the row was
					// drawn.
					int position = (Integer) v.getTag();
					if(libList.size() > position) {
						LibInfoVO lib = libList.get(position);
						if(lib != null && lib.getLibCode() != null && lib.getLibCode().trim().length() != 0) {
							showDelMsg(lib);
						}
					}
				}
				break;
			case R.id.btnLibAdd:			//도서관 추가 버튼	
				// Clearing canBtnClick blocks a second launch before the add screen opens. Request
				// LIB_ADD_MAP_ACTIVITY and onResume set it back.
				if(canBtnClick) {
					canBtnClick = false;
					Intent intent = new Intent(LibMainActivity.this,LibCountryMapActivity.class);
					startActivityForResult(intent,GlobalVariable.LIB_ADD_MAP_ACTIVITY);
				}
				break;
			// Toggles edit mode and redraws the rows, so delete icons appear on every row but the
			// first. Before the first list load the adapter is null and nothing changes.
			case R.id.btnLibEdit:			//편집 버튼
				if(libListAdapter != null) {
					if(isEditMode) {
						isEditMode = false;
					}else {
						isEditMode = true;
					}
					libListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the thread from startThread. It requests up to 50 search keywords for the encrypted
	 * user id and inserts them into the local keyword DB. A null response or null content skips
	 * the insert.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_01_05_01_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&pageCount=50");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			
			LibropiaDataVO libropiaData = LibData.getSearchKeyword(sb.toString());
			if(libropiaData != null && libropiaData.getContent() != null) {
				@SuppressWarnings("unchecked")
				ArrayList<LibBookSearchKeywordVO> returnList = (ArrayList<LibBookSearchKeywordVO>) libropiaData.getContent();
				if(returnList != null) {
					LibSearchKeywordDBHelper keywordDb = new LibSearchKeywordDBHelper(getBaseContext());
					keywordDb.insertKeyword(returnList);
				}
			}
		}
	};
	
	
	/**
	 * 
	 * @title : 도서관 삭제 확인 대화상자 출력
	 * @description :
	 *
	 * @param lib
	 */
	private void showDelMsg(final LibInfoVO lib) {
		// BadTokenException is caught because the activity's window may be gone by the time the
		// dialog is shown; the failure is only logged.
		try {
			String msg = lib.getLibName() + " 을 삭제 하시겠습니까?";
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msg);
			// Callers have already checked that the code is non-empty, so the trimmed code passed
			// to the remove task is never blank.
			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					LibRemoveAsyncTask libRemove = new LibRemoveAsyncTask();
					libRemove.execute(lib.getLibCode().trim());
				}
			});
			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Not cancelable, so only the two buttons can close the dialog.
			alertDialog.setCancelable(false);
			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * Back first closes an open panel and consumes the key. Any other key, or back with the panel
	 * closed, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnBool = true;
		//닫기 설정 
		if(keyCode == KeyEvent.KEYCODE_BACK && mSlidingLayer != null && mSlidingLayer.isOpened()) {
			mSlidingLayer.closeLayer(true);
		}else {
			returnBool = super.onKeyDown(keyCode, event);
		}
		return returnBool;
	}
	
	/**
	 * Has a side effect: a missing stored code, or one the local library DB does not know, is
	 * rewritten to "000000" in shared preferences. Example: a stored "123456" with no DB row
	 * becomes "000000", and the name of that row is returned, or "" if there is none.
	 */
	public String getLibName() {
		String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
		if(libCode == null || libCode.trim().length() == 0) {
			libCode = "000000";
			LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), libCode);
		}
		LibInfoVO lib = manageListHelper.getLib(libCode);
		if(lib == null || lib.getLibCode() == null) {
			libCode = "000000";
			LibropiaUtil.setSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code), libCode);
		}
		// Looked up again because the code may have just been replaced with the default.
		lib = manageListHelper.getLib(libCode);
		
		return (lib != null && lib.getLibName() != null)? lib.getLibName() : "";
	}
	
	private void setLibName() {
		textTitle.setText(getLibName());
		textTitle.setSelected(true);
	}
	
	/**
	 * 
	 * @title : 도서관 변경을 각 프레그먼트에 알림
	 * @description :
	 *
	 */
	public void refreshFragments() {
		setLibName();
		if(mAdapter != null) {
			for(int i =0; i < mAdapter.getCount(); i++) {
				// instantiateItem returns the page already held by the adapter or creates one. The
				// cast requires every page fragment to extend LibMainFragment.
				LibMainFragment viewPagerFragment = (LibMainFragment) mAdapter.instantiateItem(mPager, i);
				if(viewPagerFragment != null) {
					viewPagerFragment.setChangedLibCode();
				}
			}
		}
		mPager.setCurrentItem(1);
	}
	
	/**
	 * 
	 * @title : 도서관 리스트를 다시 불러온다.
	 * @description :
	 *
	 */
	public void changeLibState() {
		LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
		libDataAsyncTask.execute();
	}
	
	/**
	 * Maps positions 0, 1 and 2 to the card, icons and loan-state fragments. Only the icons
	 * fragment is given the pager, and getCount fixes the range at three.
	 */
	private class MyLibraryFragmentAdapter extends FragmentStatePagerAdapter{
		public MyLibraryFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment fragment = null;
			if(position == 0) {
				fragment = new LibMainCardFragment();
			}else if(position == 1) {
				LibMainIconsFragment mainFragment = new LibMainIconsFragment();
				mainFragment.setPager(mPager);
				fragment = (Fragment) mainFragment;
			}else if(position == 2) {
				fragment = new LibMainLoanStateFragment();
			}
			
			return fragment;
		}
		@Override
		public int getCount() {
			return 3;
		}
	}
	
	/**
	 * items is the same list object as libList, so LibDataAsyncTask can refill libList and notify
	 * without building a new adapter.
	 */
	private class ListArrayAdapter extends ArrayAdapter<LibInfoVO> {
		private ArrayList<LibInfoVO> items;				// 데이타 리스트
		private int rsrc;								// 화면 리소스

		// 생성자
		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<LibInfoVO> data) {
			super(ctx, rsrcId, data);
			items = data;
			rsrc = rsrcId;
		}

		// 리스트 항목 뷰를 생성하거나 재사용하여 데이터를 설정
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            MenuListViewHolder viewHolder;

			// Rows are recycled through a view holder. Because of that, each status icon below is
			// set in both directions, so a reused row never keeps another library's icons.
			if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// 새 심볼 뷰 생성
				convertView = layoutInflater.inflate( rsrc, parent, false );
				// 뷰홀더 생성
				viewHolder = new MenuListViewHolder();
                viewHolder.iconAgree = (ImageView)convertView.findViewById(R.id.iconAgree);
                viewHolder.iconSearchBook = (ImageView)convertView.findViewById(R.id.iconSearchBook);
                viewHolder.iconEBook = (ImageView)convertView.findViewById(R.id.iconEBook);
                viewHolder.iconSeatInfo = (ImageView)convertView.findViewById(R.id.iconSeatInfo);
                viewHolder.libName = (TextView) convertView.findViewById(R.id.libName);
                viewHolder.imageCertified = (ImageView)convertView.findViewById(R.id.imageCertified);
                viewHolder.imageDelete = (ImageView)convertView.findViewById(R.id.imageDelete);
				// 뷰홀더를 뷰에 설정
				convertView.setTag(viewHolder);
			} else {
				//뷰홀더 가져오기
                viewHolder = (MenuListViewHolder)convertView.getTag();
			}

			// 데이타 리스트에서 데이타 추출
			if (items.size() > position) {
				LibInfoVO cellData = items.get(position);
				if ( cellData != null) {
                    if(cellData.getLibName() != null) {
                        viewHolder.libName.setText(cellData.getLibName());
                    }else {
                        viewHolder.libName.setText("");
                    }
                    if(cellData.getYnAgree() != null && cellData.getYnAgree().equalsIgnoreCase("Y")) {
                        viewHolder.iconAgree.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.iconAgree.setVisibility(View.GONE);
                    }
                    if(cellData.getYnBookSearch() != null && cellData.getYnBookSearch().equalsIgnoreCase("Y")) {
                        viewHolder.iconSearchBook.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.iconSearchBook.setVisibility(View.GONE);
                    }
                    if(cellData.getYnEbook() != null && cellData.getYnEbook().equalsIgnoreCase("Y")) {
                        viewHolder.iconEBook.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.iconEBook.setVisibility(View.GONE);
                    }
                    if(cellData.getYnSeat() != null && cellData.getYnSeat().equalsIgnoreCase("Y")) {
                        viewHolder.iconSeatInfo.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.iconSeatInfo.setVisibility(View.GONE);
                    }
                    if(cellData.getYnCertify() != null && cellData.getYnCertify().equalsIgnoreCase("Y")) {
                        viewHolder.imageCertified.setVisibility(View.VISIBLE);
                    }else {
                        // The certified mark uses INVISIBLE rather than GONE, so the row keeps its
                        // space whether or not the library is certified.
                        viewHolder.imageCertified.setVisibility(View.INVISIBLE);
                    }

                    // The delete icon shows only in edit mode and never on row 0. Its tag carries
                    // the position that onClick reads back.
                    if(isEditMode && position != 0) {
                        viewHolder.imageDelete.setVisibility(View.VISIBLE);
                        viewHolder.imageDelete.setOnClickListener(onClick);
                        viewHolder.imageDelete.setTag(position);
                    }else {
                        viewHolder.imageDelete.setVisibility(View.GONE);
                    }
				}
			}
			
			return convertView;
		}

        public class MenuListViewHolder {
            /** 각종 상태 아이콘 */
            public ImageView iconAgree,iconSearchBook,iconEBook,iconSeatInfo,imageCertified,imageDelete;
            public TextView libName;
        }

	}
	/**
	 * Deletes one library on the server and, if the server agrees, from the local list DB, then
	 * reloads the list. Taps are blocked until the result arrives.
	 */
	private class LibRemoveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Saved in the background step so onPostExecute knows which local row and preference to
		 * clean up.
		 */
		private String removeLibCode = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("도서관 삭제 중입니다.");
			// Cancelling the spinner calls cancel(true). AsyncTask then runs onCancelled instead
			// of onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface arg0) {
	                cancel(true);
	            }
	        });
			try {
				progressDialog.show();
			}catch(WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}catch (IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... data) {
			removeLibCode = data[0];
			LibropiaDataVO libropiaData = null;
			// A null code returns null, which onPostExecute reports as a communication error.
			if (removeLibCode == null) {
				 libropiaData = null;
				 return libropiaData;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_01_01_03_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&encryptYn=Y");
			sb.append("&libCode=" + data[0]);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			canBtnClick= true;
			// The local row is removed only on network success with result code "Y". A server
			// refusal shows the server message, or a fixed text when it is empty.
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					manageListHelper.removeLibData(removeLibCode);
					String userLastLib = LibropiaUtil.getSharedData(getApplicationContext(), 
							getResources().getString(R.string.last_user_use_lib_code));
					// If the deleted library was the current one, the stored code falls back to
					// "000000" and the pages refresh before the list reloads. Otherwise only the
					// list reloads.
					if(userLastLib.equals(removeLibCode)) {
						LibropiaUtil.setSharedData(getApplicationContext(), 
								getResources().getString(R.string.last_user_use_lib_code),
								"000000");
						refreshFragments();
						new LibDataAsyncTask().execute();
					}else {
						new LibDataAsyncTask().execute();
					}
					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", "삭제 되었습니다.", "확인");
				} else {
					String msg = ((libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) 
							? "삭제 되지 않았습니다." : libropiaData.getResultMsg());
					LibropiaUtil.showMsgWindow(LibMainActivity.this, "오류", msg, "확인");
				}
			}else {
				LibropiaUtil.showMsgWindow(LibMainActivity.this, "오류", getResources().
						getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
	/**
	 * 
	 * @title : 도서관 리스트를 로딩하는 엑세스 테스크
	 * @description :
	 *
	 */
	public class LibDataAsyncTask extends AsyncTask<String, Integer, ArrayList<LibInfoVO>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
		}

		@Override
		protected ArrayList<LibInfoVO> doInBackground(String... data) {
			String libCode = LibropiaUtil.getSharedData(getApplicationContext(), 
					getResources().getString(R.string.last_user_use_lib_code));
			LibMainData mainLibdata = new LibMainData();
			return mainLibdata.getLibList(getApplicationContext(),libCode);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPostExecute(ArrayList<LibInfoVO> returnList) {
			// Copies into the existing list instead of replacing it, because the adapter holds
			// this exact list object.
			libList.clear();
			for(int i = 0; i < returnList.size(); i++) {
				libList.add(returnList.get(i));
			}
			if(libListAdapter == null) {
				libListAdapter = new ListArrayAdapter(getApplicationContext(),R.layout.lib_main_menu_cell, libList);
				listLib.setAdapter(libListAdapter);
			}
			libListAdapter.notifyDataSetChanged();
			canBtnClick = true;
			// An empty list opens the add screen with request LIB_ADD_MAP_ACTIVITY. onActivityResult reloads the
			// list for that code whatever the result, so the user returns here with a fresh load.
			if(returnList.size() == 0) {
				Intent intent = new Intent(LibMainActivity.this,LibCountryMapActivity.class);
				startActivityForResult(intent,GlobalVariable.LIB_ADD_MAP_ACTIVITY);
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Sends two requests for the current library, a statistics call whose result is ignored and a
	 * notice request. It then shows the notice, or removes the library's stored notice entry when
	 * the server returns none.
	 */
	private class StatisticsUpdateAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private String userLastLibcode = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... data) {
			userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext(), 
					getResources().getString(R.string.last_user_use_lib_code));
			if(userLastLibcode == null || userLastLibcode.trim().length() == 0) {
				// A missing code is sent as "000000". The same value is later used to clear the
				// notice entry.
				userLastLibcode = "000000";
			}
			String userId = LibropiaUtil.getUserId(getApplicationContext(), true, true);
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("&serviceName=MB_12_01_01_SERVICE");
			sb.append("&userId=" + userId);
			sb.append("&encryptFromId=Y");
			sb.append("&libCode=" + userLastLibcode);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			LibropiaData.getSimpleJsonResult(sb.toString());
			
			StringBuffer sb1 = new StringBuffer();
			sb1.append(getResources().getString(R.string.url_libropia_web));
			sb1.append("&serviceName=MB_15_02_01_SERVICE");
			sb1.append("&libCode=" + userLastLibcode);
			sb1.append("&deviceType=" + getResources().getString(R.string.device_type));
			return LibData.getLibNotice(sb1.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			// Only a notice with content is shown. An empty notice or a failed request removes the
			// library from the notice DB.
			if(libropiaData != null && libropiaData.getContent() != null) {
				LibNoticeVO libNotice = (LibNoticeVO) libropiaData.getContent();
				if(libNotice != null && libNotice.getContent() != null) {
					showNoticeMsg(libNotice.getTitle(),libNotice.getContent());
				}else {
					LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
					libNoticeDB.removeLib(userLastLibcode);
				}
			}else {
				LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
				libNoticeDB.removeLib(userLastLibcode);
			}
			canBtnClick = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Same notice request as the statistics task, but it ends by starting LibDataAsyncTask, so the
	 * list loads after the notice step whatever its result. canBtnClick stays false until that
	 * load finishes.
	 */
	private class LibNoticeAsync extends AsyncTask<String, Integer, LibropiaDataVO> {
		private String userLastLibcode = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... data) {
			userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext(), 
					getResources().getString(R.string.last_user_use_lib_code));
			if(userLastLibcode == null || userLastLibcode.trim().length() == 0) {
				userLastLibcode = "000000";
			}
			StringBuffer sb1 = new StringBuffer();
			sb1.append(getResources().getString(R.string.url_libropia_web));
			sb1.append("&serviceName=MB_15_02_01_SERVICE");
			sb1.append("&libCode=" + userLastLibcode);
			sb1.append("&deviceType=" + getResources().getString(R.string.device_type));
			return LibData.getLibNotice(sb1.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			if(libropiaData != null && libropiaData.getContent() != null) {
				LibNoticeVO libNotice = (LibNoticeVO) libropiaData.getContent();
				if(libNotice != null && libNotice.getContent() != null) {
					showNoticeMsg(libNotice.getTitle(),libNotice.getContent());
				}else {
					LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
					libNoticeDB.removeLib(userLastLibcode);
				}
			}else {
				LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
				libNoticeDB.removeLib(userLastLibcode);
			}
			
			// Chaining the list load here keeps it from starting while the notice request is still
			// running.
			LibDataAsyncTask libDataAsyncTask = new LibDataAsyncTask();
			libDataAsyncTask.execute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Creates a new thread on each call; only onCreate calls it.
	 */
	private void startThread() {
		mythread = new Thread(runnable);
		mythread.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mythread = null;
	}
	/**
	 * Re-reads the current code, so the check matches the library whose notice was fetched unless
	 * the user switched libraries in between. The alert appears only when the notice DB allows it
	 * for that code.
	 */
	private void showNoticeMsg(String title, String msg) {
		String userLastLibcode = LibropiaUtil.getSharedData(getApplicationContext(), 
				getResources().getString(R.string.last_user_use_lib_code));
		LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
		if(libNoticeDB.isShowMsg(userLastLibcode)) {
			showNoticeAlert(userLastLibcode,title,msg);
		}
	}
	
	/**
	 * The positive button stores the library code through insertLib and the negative one only
	 * closes. A lost window token is logged instead of thrown.
	 */
	private void showNoticeAlert(final String libCode, String title, String msg) {
		try {
			String noticeMsg = msg;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(title);
			alertDialog.setMessage(noticeMsg);
			alertDialog.setPositiveButton("하루 동안 보지 않기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					LibNoticeDBHelper libNoticeDB = new LibNoticeDBHelper(getBaseContext());
					libNoticeDB.insertLib(libCode);
				}
			});
			alertDialog.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}
	/**
	 * Sends an 11-character desk barcode with the current library code and user id, then reports
	 * success or the server message. It uses its own spinner and never changes canBtnClick.
	 */
	private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}catch (IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... data) {
			String userBarcode = data[0];
			LibropiaDataVO libropiaData = null;
			// A null barcode skips the request and returns null, which is reported as a
			// communication error.
			if (userBarcode != null) {
				String libCode = LibropiaUtil.getSharedData(getBaseContext(),
						getResources().getString(R.string.last_user_use_lib_code));
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_06_01_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&choiceLibCode=" + libCode);
				sb.append("&deskTopBarcode=" + userBarcode);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch (IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				// Success is a result code equal to "y" after trimming, in any case. Anything else
				// shows the server's message, or a fixed fallback when it is empty.
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().trim().equalsIgnoreCase("y")) {
					LibropiaUtil.showMsgWindow(LibMainActivity.this, "알림", "인증 되었습니다.", "확인");
				} else {
					String msg = ((libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) 
							? "오류입니다." : libropiaData.getResultMsg());
					LibropiaUtil.showMsgWindow(LibMainActivity.this, "오류", msg, "확인");
				}
			}else {
				LibropiaUtil.showMsgWindow(LibMainActivity.this, "오류", getResources().
						getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
	
}
