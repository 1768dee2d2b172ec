/*
 * Shows the signed-in user's current loans for the last-used library, or that library's info web
 * page when the stored membership record lacks agreement or certification. A short delayed init
 * thread posts to initHandler, which picks the web page or the list view; the list path runs a
 * background load whose result comes back through handler to setStateList. Shared fields such as
 * listData, totalCount, canDataLoad and stateThread are only touched on the main thread, apart
 * from the URL build and network call inside runnable. Renewal requests go through a confirmation
 * dialog and then DelayAsyncTask, which reloads the list on success.
 */
package eco.app.libropia.v2.lib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainWebChrome;
import eco.app.libropia.v2.lib.LibMainWebViewClient;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

/**
 * 대출내역 조회
 */
public class LibMainLoanStateFragment extends LibMainFragment {
	
	/**
	 * Once the list holds at least this many rows, showing its last row can start another load
	 * from getView.
	 */
	private final int ITEMS_PER_PAGE = 10;		// 한 페이지 아이템 수
	
	/**
	 * Reference to the most recent init thread; onDestroyView clears it.
	 */
	private Thread initThread = null;
	/**
	 * Reference to the most recent load thread; handler compares each result's sender against it,
	 * so replacing or clearing it makes older results be dropped.
	 */
	private Thread stateThread = null;
	
	/**
	 * Backing list shared with the adapter; setStateList appends to it and initList clears it.
	 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	/**
	 * Null until the first setStateList after a reset; being null is what makes setStateList add
	 * the footer and build a new adapter.
	 */
	private ArrayAdapter<BookVO> listAdapter = null;
	/**
	 * Looks up the stored library record and its info URL by library code.
	 */
	private LibManageListDBHelper managehelper = null;
	private LayoutInflater layoutInflater = null;
	
	private ListView listBook = null;
	private LinearLayout layoutProgress = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	/**
	 * "Loading more" footer, added when the adapter is created and removed once every row is
	 * loaded.
	 */
	private View footer = null;
	private View layoutState = null;
	private WebView webViewMain = null;
	
	/**
	 * Server total, parsed in setStateList; compared with listData.size() to decide on the footer
	 * and on loading more.
	 */
	private int totalCount = 0;
	/**
	 * Book and appendix counts from the result's option and option1, with an empty string shown as
	 * "0".
	 */
	private String loanCount = "0";
	private String appendLoanCount = "0";
	/**
	 * Set back to 1 by initList and raised by 1 each time getView asks for more rows.
	 */
	private int page = 1;
	/**
	 * True after a reset, so only the first load after initList shows the full-screen progress
	 * layout.
	 */
	private boolean isInit = true;
	
	/**
	 * 리스트에서 추가 데이터 로딩이 가능한지 체크
	 */
	private boolean canDataLoad = true;
	
	/**
	 * 반납연기 버튼 클릭 가능 여부
	 */
	private boolean canDelayClick = true;
	
	/**
	 * Result of the latest accepted load, set by handler just before setStateList runs;
	 * startStateThread clears it.
	 */
	private LibropiaDataVO libropiaData = null;
	/**
	 * Base context kept from onAttach; initHandler reads shared data through it.
	 */
	private Context mContext = null;
	
	/**
	 * 생성자
	 */
	public LibMainLoanStateFragment(){
		
	}
	
	/**
	 * Keeps the activity's base context for the init handler, which runs after the delay and may
	 * not reach getActivity() as directly.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mContext = activity.getBaseContext();
		
	}
	
	/**
	 * Binds the views, inflates the footer with no parent so it can be added to the list later,
	 * opens the library DB helper and starts the delayed init that decides what this screen shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lib_main_content_info, container, false);
		
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutProgress = (LinearLayout)view.findViewById(R.id.layoutProgress);
		
		listBook = (ListView)view.findViewById(R.id.listBook);
		
		textNoData = (TextView)view.findViewById(R.id.textNoData);
		textCount = (TextView)view.findViewById(R.id.textCount);
		
		footer = layoutInflater.inflate(R.layout.listfooter, null);
		
		layoutState = view.findViewById(R.id.lyaoutState);
		webViewMain = (WebView)view.findViewById(R.id.webViewMain);
		
		managehelper = new LibManageListDBHelper(getActivity().getBaseContext());
		
		view.findViewById(R.id.refresh).setOnClickListener(onClick);
		
		startInitThread();
		
		return view;

	}

	/**
	 * One listener for both the refresh button and every row's renew button; renew buttons carry
	 * their renewal URL as the view tag.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// 반납연기
			case R.id.btnDelay:
				// A missing tag or a blank URL shows an alert instead of the confirmation dialog.
				if(canDelayClick){
					if(v.getTag() == null)
					{
						LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기를 할 수 없습니다.", "확인");
						return;
					}
					
					String url = (String)v.getTag();
					if(url == null || url.trim().length() == 0){
						LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기를 할 수 없습니다.", "확인");
					}else{
						showMsgDialog(url);
					}
				}
				break;
			// 새로고침
			case R.id.refresh:
				// Refresh resets the list and reloads it directly, without checking the stored
				// agreement again.
				initList();
				startStateThread();
				break;
				
			}
		}
	};
	
	/**
	 * 대출내역 리스트에 표시
	 */
	private void setStateList(){
		// Runs on the main thread from handler. It hides the progress layout first, so a finished
		// load never leaves the spinner up even when the fragment is no longer added and the
		// method returns early.
		layoutProgress.setVisibility(View.GONE);
		
		if(!isAdded()){
			return;
		}
		
		if(libropiaData != null)
		{
			// 대출내역
			if(libropiaData.getContent() != null)
			{
				// Rows are appended, so a reset through initList is what keeps an earlier load's
				// rows from staying in the list.
				ArrayList<BookVO> returnList = (ArrayList<BookVO>)libropiaData.getContent();
				
				for(int i = 0; i < returnList.size(); i++)
					listData.add(returnList.get(i));
				
				if(libropiaData.getTotalCount() != null)
				{
					// Integer.parseInt throws NumberFormatException when the total is not numeric.
					// Example: total "5", option "3" and option1 "2" give "5권(도서 3, 부록 2)이 검색
					// 되었습니다.".
					totalCount = Integer.parseInt(libropiaData.getTotalCount());
					
					loanCount = ((String)libropiaData.getOption()).equals("") ? "0" : (String)libropiaData.getOption();
					appendLoanCount = ((String)libropiaData.getOption1()).equals("") ? "0" : (String)libropiaData.getOption1();
					
					textCount.setText(totalCount + "권(도서 "+loanCount+", 부록 "+appendLoanCount+")이 검색 되었습니다.");
					textCount.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				textCount.setText("");
				textCount.setVisibility(View.GONE);
			}
		}else{
			textCount.setText("");
			textCount.setVisibility(View.GONE);
		}
		
		layoutProgress.setVisibility(View.GONE);
		
		// 리스트 어댑터가 안붙어 있으면
		if(listAdapter == null){
			// The footer goes in before setAdapter so it shows under the first page of rows.
			listBook.addFooterView(footer);
			listAdapter = new ListArrayAdapter(getActivity().getBaseContext(), R.layout.lib_list_loan_state_cell, listData);
			listBook.setAdapter(listAdapter);
		}
		
		// 불러온 데이터가 전체 데이터 수 이상이면 리스트 하단에 있는 푸터 레이아웃을 제거
		if(totalCount <= listData.size()){
			listBook.removeFooterView(footer);
		}
		
		// Allows getView to trigger the next load again now that this result has been applied.
		canDataLoad = true;
		
		// 언체 대출내역화면 -시작------------------------------------------------------------------
		// 언제 대출내역조회 정상 응답이 있었고 정상의 대출내역 리스트 표시인지 체크
		if(libropiaData != null && libropiaData.isNetworkSuccess()){
			// 정상
			if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")){
				// 표출할 정보가 없을 경우
				if(listData.size() == 0){
					// With result code "Y" and no rows, the server's message is shown, or the
					// no-data text when that message is empty.
					String msg = "";
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
						msg = libropiaData.getResultMsg();
					}else{
						msg = "대출현황 "+getResources().getString(R.string.msg_no_data);
					}
					
					listBook.setVisibility(View.GONE);
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
				}else{
					listBook.setVisibility(View.VISIBLE);
					textNoData.setVisibility(View.GONE);
				}
				listAdapter.notifyDataSetChanged();
			}
			// 오류
			else{
				// A non-"Y" code shows the server message, or a generic error text when it is
				// empty; the list's visibility is left as it was.
				String msg = "";
				if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
					msg = libropiaData.getResultMsg();
				}else{
					msg = "오류입니다.";
				}
				
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(msg);
			}
		}
		// 언체 대출내역화면에 오류 발생한 경우에는 통신장애 메시지 표시
		else{
			textNoData.setVisibility(View.VISIBLE);
			textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
		}
		// 언체 대출내역화면 -끝------------------------------------------------------------------
		
	}
	
	/**
	 * 리스트에 표시할 결과 데이터 초기화
	 */
	private void initList(){
		// Clears the old result, page number and rows, and drops the adapter, so the next
		// setStateList adds the footer and builds a fresh adapter. The footer is removed first so
		// it is not added twice.
		libropiaData = null;
		page = 1;
		isInit = true;
		listData.clear();
		if(listBook != null){
			listBook.removeFooterView(footer);
		}
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}
	
	/**
	 * 반납연기 버튼이 클릭된 경우 반납연기 할 건지 확인 메시지 창 표기
	 * @param delayUrl
	 */
	private void showMsgDialog(String delayUrl){
		// Building or showing the dialog can throw BadTokenException once the activity window is
		// gone; the exception is only logged, so no dialog and no renewal follow.
		try{
			String msg = "반납 연기를 하시겠습니까?";
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			
			alertDialog.setTitle("알림");
	 		alertDialog.setMessage(msg);
			
	 		alertDialog.setPositiveButton("확인", 
	 				new DialogInterface.OnClickListener(){
				
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			        		// The renewal starts only after the user confirms; cancelling just
			        		// closes the dialog.
			        		new DelayAsyncTask().execute(delayUrl);
						}
					});
	 		alertDialog.setNegativeButton("취소", 
				    new DialogInterface.OnClickListener(){	

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				    });

	 		alertDialog.create();
	 		alertDialog.show();
		}catch(WindowManager.BadTokenException e){
			LibropiaLog.show(e.getMessage());
		}
	}
	
	/**
	 * 대출내역 리스트 어댑터 
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO>{
		
		/**
		 * Same list object as listData, so rows added to listData show up here after
		 * notifyDataSetChanged.
		 */
		private ArrayList<BookVO> items;
		private int rsrc;
		
		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<BookVO> data){
			super(ctx, rsrcId, data);
			items = data;
			rsrc = rsrcId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuListViewHolder viewHolder;
			if(convertView == null){
				convertView = layoutInflater.inflate(rsrc, parent, false);
				viewHolder = new MenuListViewHolder();
				
				viewHolder.imageBook = (ImageView)convertView.findViewById(R.id.imageBook);
				viewHolder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView)convertView.findViewById(R.id.textAuthor);
				viewHolder.textPublisher = (TextView)convertView.findViewById(R.id.textPublisher);
				viewHolder.textPageCount  = (TextView)convertView.findViewById(R.id.textPageCount);
				viewHolder.textBookState = (TextView)convertView.findViewById(R.id.textBookState);
				viewHolder.textLoanUser = (TextView)convertView.findViewById(R.id.textLoanUser);
				viewHolder.textLoanDate = (TextView)convertView.findViewById(R.id.textLoanDate);
				viewHolder.textRemainDate = (TextView)convertView.findViewById(R.id.textRemainDate);
				viewHolder.textLibName = (TextView)convertView.findViewById(R.id.textLibName);
				viewHolder.btnDelay = (Button)convertView.findViewById(R.id.btnDelay);
				viewHolder.textDelay = convertView.findViewById(R.id.textDelay);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (MenuListViewHolder)convertView.getTag();
			}
			
			// Bound check, because a row index can be beyond the data while a reset is in
			// progress.
			if(items.size() > position){
				BookVO book = items.get(position);
				if(book != null){
					if(book.getImageUrl() != null && book.getImageUrl().length() != 0){
						// Cover image is fetched by URL; an empty or null URL shows the bundled
						// no-image drawable instead.
						ImageDownloader.download(book.getImageUrl(), viewHolder.imageBook);
					}
					else{
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}
					if(book.getTitle() != null){
						viewHolder.textTitle.setText(book.getTitle());
					}else{
						viewHolder.textTitle.setText("");
					}
					if(book.getAuthor() != null){
						viewHolder.textAuthor.setText(book.getAuthor());
					}else{
						viewHolder.textAuthor.setText("");
					}
					if(book.getPublisher() != null){
						viewHolder.textPublisher.setText(book.getPublisher());
					}else{
						viewHolder.textPublisher.setText("");
					}
					if(book.getPageCount() != null){
						viewHolder.textPageCount.setText(book.getPageCount());
					}else{
						viewHolder.textPageCount.setText("");
					}
					if(book.getWorkingStatus() != null){
						viewHolder.textBookState.setText(book.getWorkingStatus());
					}else{
						viewHolder.textBookState.setText("");
					}
					if(book.getLoanUser() != null){
						viewHolder.textLoanUser.setText(book.getLoanUser());
					}else{
						viewHolder.textLoanUser.setText("");
					}
					if(book.getLoanDate() != null){
						viewHolder.textLoanDate.setText(book.getLoanDate());
					}else{
						viewHolder.textLoanDate.setText("");
					}
					if(book.getReturnDate() != null){
						viewHolder.textRemainDate.setText(book.getReturnDate());
					}else{
						viewHolder.textRemainDate.setText("");
					}
					if(book.getLibName() != null){
						viewHolder.textLibName.setText(book.getLibName());
					}else{
						viewHolder.textLibName.setText("");
					}
					// Only books whose canDelay is "y" (any case) get a visible renew button
					// carrying their delay URL; other rows hide it and remove its listener, so a
					// recycled row's old tag can't be clicked.
					if(book.getCanDelay() != null && book.getCanDelay().equalsIgnoreCase("y")){
						viewHolder.textDelay.setVisibility(View.VISIBLE);
						viewHolder.btnDelay.setVisibility(View.VISIBLE);
						viewHolder.btnDelay.setOnClickListener(onClick);
						viewHolder.btnDelay.setTag(book.getDelayUrl());
					}else{
						viewHolder.textDelay.setVisibility(View.INVISIBLE);
						viewHolder.btnDelay.setVisibility(View.GONE); 
						viewHolder.btnDelay.setOnClickListener(null);
					}
				}
			}
			
			// Example: with 10 rows loaded and totalCount 25, drawing position 9 sets canDataLoad
			// to false, raises page and starts a load; more draws of that row do nothing until
			// setStateList sets canDataLoad back to true.
			int listSize = listData.size();
			// 화면에 보여지는 한페이지 갯수 이상일때
			if(ITEMS_PER_PAGE <= listSize){
				// 전체 갯수가 채워지지 않았을때 
				if(totalCount > listSize){
					// 마지막줄일때
					if(position == listSize-1){
						// 데이터 로드가능인 경우
						if(canDataLoad){
							canDataLoad = false;
							// 페이지 증가 하고
							page = page + 1;
							// 스레드 실행 
							startStateThread();
						}
					}
				}
			}
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views so getView skips findViewById on recycled rows.
		 */
		public class MenuListViewHolder{
			/**
			 * 도서이미지
			 */
			public ImageView imageBook;
			/**
			 * 도서명
			 */
			public TextView textTitle;
			/**
			 * 저자
			 */
    		public TextView textAuthor;
    		/**
    		 * 출판사
    		 */
    		public TextView textPublisher;
    		/**
    		 * 페이지 수
    		 */
    		public TextView textPageCount ;
    		/**
    		 * 도서상태
    		 */
    		public TextView textBookState;
    		/**
    		 * 대출인원번 
    		 */
    		public TextView textLoanUser;
    		/**
    		 * 대출일시
    		 */
    		public TextView textLoanDate;
    		/**
    		 * 반납예정일 
    		 */
    		public TextView textRemainDate;
    		/**
    		 * 대출 도서관 명 
    		 */
    		public TextView textLibName;
    		/**
    		 * 반납연기 버튼
    		 */
    		public Button btnDelay;
    		/**
    		 * 반납연기 버튼 왼쪽 라인
    		 */
    		public View textDelay;
		}
	}
	
	/**
	 * Reruns the delayed init so the web page or the list is chosen again for the library code now
	 * stored.
	 */
	@Override
	public void setChangedLibCode() {
		startInitThread();
	}

	/**
	 * initHandler and initRunnable are built in an instance initializer, so the Handler binds to
	 * the Looper of the thread that constructs the fragment.
	 */
	private Handler initHandler = null;
	private Runnable initRunnable = null;
	{
		// 잠시 대기 후 초기화 핸들러 호출
		initRunnable = new Runnable() {
			// Runs off the main thread: it waits about 400 ms and then posts an empty message, so
			// the decision below runs on the handler's thread. An interrupt only logs and posts at
			// once.
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					LibropiaLog.show(e.getMessage());
				}
				initHandler.sendEmptyMessage(0);
				
				
			}
		};
		
		initHandler = new Handler() {
			public void handleMessage(Message msg) {
				// 마지막 도서관 정보 불러오기
				// 마지막 선택된 도서관 코드
				String libCode = "";
				// 해당코드의 관리도서관 정보 or null
				LibInfoVO lib;
				// An empty or missing stored library code leaves the screen unchanged.
				libCode = LibropiaUtil.getSharedData(mContext, mContext.getResources().getString(R.string.last_user_use_lib_code));
				
				if(libCode != null && libCode.trim().length() != 0){
					// A null record, or agreement or certification not set to "y" (any case),
					// sends the user to the library's info page instead of the loan list.
					lib = managehelper.getLib(libCode);
					
					textNoData.setVisibility(View.GONE);
					
					// 사용자 동의 안하거나 회원 아닌 경우
					if(lib == null || lib.getYnAgree() == null || !lib.getYnAgree().equalsIgnoreCase("y") || lib.getYnCertify() == null||!lib.getYnCertify().equalsIgnoreCase("y") ){
						// 도서관 정보의 url 얻음
						String url = managehelper.getLibInfoUrl(libCode);
						
						// WebView 세팅하고 보여줌
						webViewMain.setVisibility(View.VISIBLE);
						// The web page and the loan layout swap visibility, so only one of them is
						// on screen at a time.
						layoutState.setVisibility(View.GONE);
						
						webViewMain.getSettings().setUseWideViewPort(true);
		                
		                webViewMain.getSettings().setLoadWithOverviewMode(true);
		                
		                webViewMain.setWebViewClient(new LibMainWebViewClient(getActivity()));
		                webViewMain.setWebChromeClient(new LibMainWebChrome(getActivity(), layoutProgress));
		                
		                webViewMain.setVerticalScrollbarOverlay(true);
		                
		                WebSettings webSet = webViewMain.getSettings();
		                
		                webSet.setJavaScriptEnabled(true);
		                
		                webSet.setSupportZoom(true);
		                
		                webSet.setBuiltInZoomControls(true);
		                
		                webSet.setSavePassword(false);
		                
		    			webSet.setGeolocationEnabled(true);
		    			
		                webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		                
		                // JavaScript, zoom, geolocation and script-opened windows are enabled
		                // before the library's info URL is loaded.
		                webViewMain.loadUrl(url);
					}
					// 동의하고 회원
					else{
						// WebView 숨김
						webViewMain.setVisibility(View.GONE);
						// The user is an agreed, certified member, so the list is reset and a new
						// load starts.
						layoutState.setVisibility(View.VISIBLE);
						
						// 대출내역 리스트 초기화
						initList();
						// 로딩 스레드 시작
						startStateThread();
					}
					
				}
				
				
			}
		};
	}

	private Handler handler = null;
	private Runnable runnable = null;
	{
		runnable = new Runnable() {
			
			@Override
			public void run() {

				// Runs off the main thread; it builds the request and calls the network only while
				// the fragment is added, and posts nothing otherwise.
				if(isAdded()){
					
					String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
											
			        StringBuffer sb = new StringBuffer();
			        // The query fixes currentCount at 1 and pageCount at 1000 and does not use
			        // page; the user id is passed encrypted, as marked by encryptFromId=Y.
			        sb.append(getResources().getString(R.string.url_libropia_web));
			        sb.append("serviceName=MB_02_01_01_SERVICE");
			        sb.append("&userId=" + LibropiaUtil.getUserId(getActivity().getBaseContext(), true , true));
			        sb.append("&encryptFromId=Y");
			        sb.append("&libCode=" + libCode);
			        sb.append("&currentCount=1");
			        sb.append("&pageCount=1000");
			        sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			        
			        // Handed to the handler's thread together with this thread, so only the latest
			        // request's result reaches setStateList.
			        LibropiaDataVO result = LibData.getLoanStateList(sb.toString());
					
			        // The message carries this thread and the result as a two-element array, which
			        // handler unpacks in that order.
			        handler.obtainMessage(0, new Object[]{Thread.currentThread(), result}).sendToTarget();
		        }
			}
		};
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				
				// Slot 0 is the sending thread and slot 1 is the load result.
				Object[] data = (Object[])msg.obj;
				// Results from an older load thread are ignored.
				if(data[0] != stateThread){
					return;
				}
				// Only the current load's result gets here; it is stored before setStateList reads
				// it.
				libropiaData = (LibropiaDataVO)data[1];
				// 대출내역 화면 표시
				setStateList();
			}
		};
	}
	
	/**
	 * 언체 관리도서관 등록부터 조회 하는 프로세스를 위해 동작 순서 대기를 위한 스레드 + 핸들러 동작 타이머 역할
	 * 그리고 조회 실행을 위한 스레드 생성
	 */
	private void startInitThread()
	{
		// Each call starts a new thread, so several quick calls each post an init message about
		// 400 ms later.
		initThread = new Thread(initRunnable);
		initThread.start();
	}
	
	/**
	 * 대출내역 조회 스레드 생성
	 */
	private void startStateThread(){
		// Clears the previous result so nothing uses stale data while this load runs.
		libropiaData = null;
		
        if (isInit) {
            layoutProgress.setVisibility(View.VISIBLE);
            
            isInit = false;
        }
        
        // Replacing stateThread makes handler ignore any result from a thread started earlier.
        stateThread = new Thread(runnable);
    	stateThread.start();

	}
	
	@Override
	public void onDestroyView()
	{
		// Threads are not interrupted; clearing stateThread makes handler drop any load result
		// that arrives after the view is gone.
		super.onDestroyView();
        
         if (stateThread != null){
        	 stateThread = null;
         }
         
         if (initThread != null)
         {
        	 initThread = null;
         }
	}
	
	/**
	 * 반납기연 클릭후 연기 처리 
	 */
	private class DelayAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		
		/**
		 * Spinner shown while the renewal request runs; cancelling it cancels this task.
		 */
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Built from getActivity(); a show that fails because the window is gone is caught and
			// logged, and the task keeps running.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("반납연기 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					DelayAsyncTask.this.cancel(true);
				}
			});
			try {
				progressDialog.show();
			}catch(WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			}catch(IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO vo = null;
			// Expects exactly one URL; any other count returns null, which onPostExecute reports
			// as a communication error.
			if(strData.length != 1){
				return null;
			} else{
				String url = strData[0];
				vo = LibropiaData.getSimpleJsonResult(url);
			}
			return vo;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// The dialog is dismissed only if it is still showing and the task was not cancelled;
			// dismiss errors from a gone window are logged.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()){
				try{
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				}catch(IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}
			
			// Nothing is shown after a cancel or once the fragment is detached, because
			// getActivity() and getResources() need an attached fragment.
			if(!isCancelled() && isAdded()){
				if(libropiaData != null && libropiaData.isNetworkSuccess()){
					// A "Y" result confirms the renewal, then resets and reloads the list so the
					// new return date appears.
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")){
						LibropiaUtil.showMsgWindow(getActivity(), "알림", "반납 연기 되었습니다.", "확인");
						initList();
						startStateThread();
					}else{
						// A non-"Y" result shows the server message, or a generic error text when
						// it is empty.
						String msg = "";
						if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
							msg = libropiaData.getResultMsg();
						}else{
							msg = "오류입니다.";
						}
						
						LibropiaUtil.showMsgWindow(getActivity(), "오류", msg, "확인");
					}
				}else{
					// A null result or failed network call shows the communication-error string.
					LibropiaUtil.showMsgWindow(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
}
