/*
 * Shows a library's home screen: a search box with barcode scanning, a row of three favourite
 * icons, a grid of the remaining menu icons, and two side views that page a ViewPager supplied
 * through setPager. onCreateView sizes the favourites row from screen density and calls
 * startThread. That thread waits, loads the current library's icons and posts them to the handler,
 * which fills the favourites from the first three icons and the grid adapter from the rest. The
 * canBtnClick flag stays false until that handler runs, is cleared while a search, scan or icon
 * action starts, and is set back on each exit path. Searches and scans open the book-search
 * activity with request code 17, and its OK result asks the host activity to change library state.
 */
package eco.app.libropia.v2.lib.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.LibBookSearchManger;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainData;
import eco.app.libropia.v2.lib.LibMainEvent;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import eco.app.libropia.v2.lib.model.LibIconsVO;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

public class LibMainIconsFragment extends LibMainFragment
{
	/**
	 * Backing list shared by the handler, which replaces its contents, and the grid adapter, which
	 * is built on this same instance. Entries 0 to 2 become favourites and the rest become grid
	 * cells.
	 */
	private ArrayList<LibIconsVO> iconList = new ArrayList<LibIconsVO>();
	private Thread mythread = null;
	private ViewPager mPager = null;
	private LinearLayout layoutContent = null;
	private CustomAutoCompleteTextView editSearch = null;
	private LinearLayout layoutProgress = null;
	private LinearLayout layoutBookmark = null;
	private View layoutTop = null;
	private GridView gridContent = null;
	private LibIconAdapter iconAdapter = null;
	/**
	 * Pixel height given to the favourites row in onCreateView; each handler run later overwrites
	 * that row height from measured layout heights.
	 */
	private int iconHeight = 0;
	/**
	 * Tap gate: false until the first icon load reaches the handler, and cleared while an action
	 * is launching so that a second tap cannot start it twice.
	 */
	private boolean canBtnClick = false;
	
	/**
	 * Until this is called, the left and right scroll views do nothing, and icon actions receive a
	 * null pager.
	 */
	public void setPager(ViewPager pager) {
		mPager = pager;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.lib_main_content_home, container, false);
		layoutContent = (LinearLayout)view.findViewById(R.id.layoutContent);
		layoutProgress = (LinearLayout)view.findViewById(R.id.layoutProgress);
		gridContent = (GridView)view.findViewById(R.id.gridContent);
		layoutBookmark = (LinearLayout)view.findViewById(R.id.layoutBookmark);
		layoutTop = view.findViewById(R.id.contentTop); 
		editSearch = (CustomAutoCompleteTextView)view.findViewById(R.id.editSearch);
		
		view.findViewById(R.id.btnSearch).setOnClickListener(onClick);
		view.findViewById(R.id.btnBarcode).setOnClickListener(onClick);
		view.findViewById(R.id.viewLeftScroll).setOnClickListener(onClick);
		view.findViewById(R.id.viewRightScroll).setOnClickListener(onClick);
		
		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    
		Rect rectangle= new Rect();
		Window window= getActivity().getWindow();
		// 5 plus the 160 added below gives 165 dp reserved above and below the icon area.
		int topHeight = 5;
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(0, 0);
		mainParam.width = display.getWidth();
		mainParam.height = display.getHeight() - rectangle.top - (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics()));
		
		topHeight = topHeight + 160;
		// Example: at density 3, 165 dp is 495 px, so a 1920 px tall display leaves an icon
		// container of 1425 px.
		float defaultUseHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topHeight, getResources().getDisplayMetrics());
		int iconContainerHeight = display.getHeight() - (int)defaultUseHeight;
	    
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int dpWidth = (int)(width/metrics.density);
		int dpHeight = (int)(height/metrics.density);
		int dpSmallWidth = Math.min(dpWidth, dpHeight);
		int tempIconHeight = 100;
		int iconSpaceHeight = 10;
		int iconRowCount = 4;
		 
		View gridParent = view.findViewById(R.id.viewScroll);
		gridParent.measure(0,0);
		
		//density값에 따라 기본 아이콘 높이와 간격을 정한다
		if(metrics.density == 1.5)
		{
			tempIconHeight = 150; //기본 아이콘 height
			iconSpaceHeight = 15; // 기본 space height
		}
		else if(metrics.density >= 2 && metrics.density < 2.5)
		{
			tempIconHeight = 200; //기본 아이콘 height
			iconSpaceHeight = 20; //기본 space height
		}
		else if(metrics.density >= 2.5 && metrics.density < 3)
		{
			tempIconHeight = 250; //기본 아이콘 height
			iconSpaceHeight = 25; //기본 space height
		}
		else if(metrics.density >= 3 && metrics.density < 3.5)
		{
			tempIconHeight = 300; //기본 아이콘 height
			iconSpaceHeight = 30; //기본 space height
		}
		else if(metrics.density >= 3.5 && metrics.density < 4)
		{
			tempIconHeight = 350; //기본 아이콘 height
			iconSpaceHeight = 35; //기본 space height
		}
		else if(metrics.density >= 4 && metrics.density < 4.5)
		{
			tempIconHeight = 400; //기본 아이콘 height
			iconSpaceHeight = 40; //기본 space height
		}
		else if(metrics.density >= 4.5 && metrics.density < 5)
		{
			tempIconHeight = 450; //기본 아이콘 height
			iconSpaceHeight = 45; //기본 space height
		}
		
		
		// Continuing the example: 1425 / 300 gives 4 rows, so iconHeight = 1425 / 4 − 30 = 356 −
		// 30 = 326 px.
		iconRowCount = iconContainerHeight / tempIconHeight;
		iconHeight = (iconContainerHeight / iconRowCount) - iconSpaceHeight;
		
		layoutBookmark.getLayoutParams().height = iconHeight;
		
		// Must run after layoutContent and layoutProgress are bound, because startThread swaps
		// their visibility.
		startThread();
		
		//키보드에서 검색을 눌렀을때
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// event is null for a pure IME action, so the null check comes before the Enter
				// key test.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doSearch();
					handled = true;
				}
				return handled;
			} 
		});
		
		//backspace를 모두 지워 공백으로 되었을때 자동완성
		editSearch.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false below leaves the key for the text field to handle normally;
				// suggestions are shown only when the field's text is blank at this point.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					String inputKeyword = editSearch.getText().toString();
					
					if(inputKeyword != null && (inputKeyword.trim().length() == 0)) {
						LibBookSearchManger.showKeywordData(getActivity(), editSearch);
					}
				}
				
				return false;
			}
		});
		
		//검색입력창 터치 할때 공백이면 자동완성
		editSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch go on to focus the field and place the cursor.
				String inputKeyword = editSearch.getText().toString().trim();
				if(inputKeyword.length() == 0) {
					LibBookSearchManger.showKeywordData(getActivity(), editSearch);
				}
				return false;
			}
		});
		
		return view;
	}
	
	/**
	 * Validates in order: gate, saved library code, permission from canUse, then a non-blank
	 * keyword. Each failure sets canBtnClick back before returning, so the search button works
	 * again.
	 */
	private void doSearch() {
		if(canBtnClick && editSearch != null) {
			canBtnClick = false;
			String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
			String libName = ((LibMainActivity)getActivity()).getLibName();
			if(libCode.length() == 0) {
				canBtnClick = true;
				return;
			}
			if(libName == null || libName.trim().length() == 0)
			{
				libName = "";
			}
			// canUse returns a pair: element 0 is a Boolean permission and element 1 is the
			// message shown when it is false.
			Object[] objs = LibropiaUtil.canUse(getActivity().getBaseContext(), libCode, "search");
			boolean canUse = ((Boolean)objs[0]).booleanValue();
			String msg = (String)objs[1];
			if(canUse == false)
			{
				canBtnClick = true;
				LibropiaUtil.showMsgWindow(getActivity(), "알림", msg, "확인");
				return;
			}
			
			LibManageListDBHelper db = new LibManageListDBHelper(getActivity());
			// The smart-library flag is read from the local database for this library code and
			// passed on as the smartLibSearch extra.
			String isSmartLibYn = db.getSmartLibYn(libCode);
			
			String keyWord = editSearch.getText().toString().trim();
			if(keyWord == null || keyWord.length() == 0) {
				canBtnClick = true;
				LibropiaUtil.showMsgWindow(getActivity(), "알림", "검색어를 입력하세요.", "확인");
				return;
			}
			
			Intent intent = new Intent(getActivity(), LibBookSearchActivity.class);
			intent.putExtra("libCode",libCode);
			intent.putExtra("keyWord", keyWord);
			intent.putExtra("libName", libName);
			intent.putExtra("smartLibSearch", isSmartLibYn);
			// Request code 17 is matched in onActivityResult. The gate reopens at once because
			// launching the activity is the whole action.
			startActivityForResult(intent, 17);
			canBtnClick = true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code BARCODE_BOOK_SEARCH is the barcode scanner. Its SCAN_RESULT is used as the search keyword.
		if(requestCode == GlobalVariable.BARCODE_BOOK_SEARCH)
        {
        	// The gate is reopened for every scanner result, including a cancel, because the
        	// barcode click left it closed.
        	canBtnClick = true;
        	if(resultCode == Activity.RESULT_OK)
        	{
        		String bookIsbn = data.getExtras().getString("SCAN_RESULT");
        		String libCode = LibropiaUtil.getSharedData(getActivity(), getResources().getString(R.string.last_user_use_lib_code));
        		String libName = ((LibMainActivity)getActivity()).getLibName();
        		if(libName == null || libName.trim().length() == 0)
    			{
        			libName = "";
    			}
        		// A blank scan or a missing library code ends here and starts no search; otherwise
        		// the ISBN fills the search box and becomes the keyword.
        		if(editSearch != null && bookIsbn.length() != 0 && libCode.length() != 0) 
        		{
        			editSearch.setText(bookIsbn);
        			Intent intent = new Intent(getActivity(), LibBookSearchActivity.class);
        			intent.putExtra("libCode",libCode);
    				intent.putExtra("keyWord", bookIsbn);
    				intent.putExtra("libName", libName);
    				startActivityForResult(intent, 17);
        		}
        	}
        }
		else if(requestCode == 17)
		{
			if(resultCode == Activity.RESULT_OK)
	        {
				((LibMainActivity)getActivity()).changeLibState();
	        }
		}
		else 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * One listener serves the search, barcode and scroll buttons, plus every favourite and grid
	 * cell, which reach the default branch through their tags.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.btnSearch:
				doSearch();
				break;
				
			case R.id.viewLeftScroll:
				if(mPager != null)
					mPager.setCurrentItem(0, true);
				break;
				
			case R.id.viewRightScroll:
				if(mPager != null)
					mPager.setCurrentItem(2, true);
				break;
				
			case R.id.btnBarcode:
				// The barcode path repeats doSearch's library and permission checks before asking
				// for the camera.
				if(!canBtnClick) return;
				if(editSearch == null) return;
				canBtnClick = false;
				
				String libCode = LibropiaUtil.getSharedData(getActivity().getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
				String libName = ((LibMainActivity)getActivity()).getLibName();
				if(libCode.length() == 0) {
					canBtnClick = true;
					return;
				}
				if(libName == null || libName.trim().length() == 0)
				{
					libName = "";
				}
				Object[] objs = LibropiaUtil.canUse(getActivity().getBaseContext(), libCode, "search");
				boolean canUse = ((Boolean)objs[0]).booleanValue();
				String msg = (String)objs[1];
				if(canUse == false)
				{
					canBtnClick = true;
					LibropiaUtil.showMsgWindow(getActivity(), "알림", msg, "확인");
					return;
				}
				canBtnClick = false;
				
				// Without a camera, only a message is shown. With one, TedPermission asks for
				// CAMERA, and both of its callbacks reopen the gate; only a grant starts the
				// scanner.
				if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
				{
					TedPermission.with(getActivity())
							.setPermissions(Manifest.permission.CAMERA)
							.setPermissionListener(new PermissionListener() {
								@Override
								public void onPermissionGranted() {
									canBtnClick = true;
									Intent intent = new Intent(getActivity(), CaptureActivity.class);
									startActivityForResult(intent, GlobalVariable.BARCODE_BOOK_SEARCH);
								}
								@Override
								public void onPermissionDenied(List<String> deniedPermissions) {
									canBtnClick = true;
								}
							})
							.check();

				}
				else {
					canBtnClick = true;
					LibropiaUtil.showMsgWindow(getActivity(), "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
				}
				break;
				
			default:
				// Views without a tag are ignored. Tagged cells hold the LibIconsVO set by the
				// handler or getView, and the service call runs between closing and reopening the
				// gate.
				if(v.getTag() == null) return;
				if(!canBtnClick) return;
				canBtnClick = false;
				LibIconsVO iconInfo = (LibIconsVO)v.getTag();
				
				if(iconInfo != null)
					LibMainEvent.doIconService(getActivity(), iconInfo, mPager);
				
				canBtnClick = true;
				break;
			}
		}
	};
	
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// The 400 ms pause comes before the load. The fragment can detach during the
				// pause, so the activity is captured once and checked before the calls that
				// follow.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				LibropiaLog.show(e.getMessage());
			}
			final Activity activity = getActivity();
			if(activity == null || !isAdded()) return;
			
			// The icons are loaded into a separate list here. The handler copies them into the
			// adapter's backing list on its own thread before calling notifyDataSetChanged.
			String libCode = LibropiaUtil.getSharedData(activity.getBaseContext(), activity.getResources().getString(R.string.last_user_use_lib_code));
			LibMainData mainData = new LibMainData();
			ArrayList<LibIconsVO> returnIconList = mainData.getLibIcon(activity.getBaseContext(), libCode);
			
			ArrayList<LibIconsVO> loadedList = new ArrayList<LibIconsVO>();
			for(int i = 0; i < returnIconList.size(); i++) {
				loadedList.add(returnIconList.get(i));
			}
			// Message what is 0 and obj is the copied list; handleMessage reads only obj.
			handler.obtainMessage(0, loadedList).sendToTarget();
		}
	};
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the fragment,
	 * and handleMessage runs there where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg)
		{
			// The progress view is swapped and the gate reopened before the isAdded check, so a
			// detached fragment still leaves them in the loaded state.
			layoutContent.setVisibility(View.VISIBLE);
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(!isAdded()) return;
			iconList.clear();
			iconList.addAll((ArrayList<LibIconsVO>)msg.obj);
			// Example: a 1500 px content area with a 300 px top gives 300 px per item; anything
			// above 450 is capped at 450.
			int itemHeight = (layoutContent.getHeight() - layoutTop.getHeight()) / 4;
			if(itemHeight > 450) itemHeight = 450;
			layoutBookmark.getLayoutParams().height = itemHeight;
			
			// Favourites are filled only when more than three icons exist. With three or fewer,
			// the grid count is also zero, so nothing is shown.
			if(iconList != null && iconList.size() > 3) {	
				for(int k = 0; k < 3; k++) {
					if(iconList.size() > k) {
						LibIconsVO menu = iconList.get(k);
						// Favourite slots are the bookmark row's children at indexes 1, 3 and 5.
						// Each is a RelativeLayout with its image at child 0 and its label at
						// child 1.
						RelativeLayout favoriteParentView = (RelativeLayout)layoutBookmark.getChildAt((k*2) + 1);
						ImageView favoriteimageView = (ImageView)favoriteParentView.getChildAt(0);
						TextView favoritetextView = (TextView)favoriteParentView.getChildAt(1);
						favoriteParentView.setOnClickListener(onClick);
						favoriteParentView.setTag(menu);
						
						favoritetextView.setText(menu.getMenuDesc());
						if(menu.getIconImage() != null)
							favoriteimageView.setBackgroundDrawable(menu.getIconImage());
					}
				}
			}
			
			// The adapter is made once, on iconList itself, so later loads only need
			// notifyDataSetChanged; its itemHeight stays as measured on the first load.
			if(iconAdapter == null) {
				iconAdapter = new LibIconAdapter(getActivity().getApplicationContext(), iconList);
			}
			gridContent.setAdapter(iconAdapter);
			iconAdapter.notifyDataSetChanged();
		} 
	};
	
	@Override
	public void setChangedLibCode() {
		startThread();
	}
	
	/**
	 * Grid adapter that shows only the icons after the first three; position p maps to list index
	 * p + 3.
	 */
	private class LibIconAdapter extends ArrayAdapter<LibIconsVO>
    {
		private ArrayList<LibIconsVO> list = null;
		private int itemHeight = 0;
		
		public class ContentViewHolder {
			View viewLeftLine;
			RelativeLayout layoutParents;
			ImageView imageIcon;
			TextView textTitle;
		}
		
        public LibIconAdapter(Context context, ArrayList<LibIconsVO> objects )
        {
            super( context, 0, objects);
            // Same height formula as the handler, but taken once when the adapter is built.
            itemHeight = (layoutContent.getHeight() - layoutTop.getHeight()) / 4;
            if(itemHeight > 450) itemHeight = 450;
            list = objects;
        }

        @Override
        public int getCount()
        {
        	if(list == null) return 0;
        	// Example: 10 icons give 7 grid cells, and 3 or fewer give none.
        	if(list.size() > 3) return list.size() - 3;
        	return 0;
        }
        
		@Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
			LayoutInflater inflater = null;
			ContentViewHolder viewHolder;
            View itemView = convertView;
            if( itemView == null ) 
            {
            	inflater = (LayoutInflater)(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            	itemView = inflater.inflate(R.layout.lib_main_content_home_cell, parent,false);

            	viewHolder = new ContentViewHolder();
            	viewHolder.viewLeftLine = itemView.findViewById(R.id.viewLeftLine);
            	viewHolder.layoutParents = (RelativeLayout)itemView.findViewById(R.id.layoutParents);
            	viewHolder.imageIcon = (ImageView)itemView.findViewById(R.id.imageIcon);
            	viewHolder.textTitle = (TextView)itemView.findViewById(R.id.textTitle);
            	itemView.setTag(viewHolder);
            }
            else {
                viewHolder = (ContentViewHolder)itemView.getTag();
            }

            // 앞의 3개 아이콘은 즐겨찾기 영역에 표시되므로 건너뛴다
            int index = position + 3;
            if(list.size() > index) 
            {
            	// Reads iconList while the size check uses list; they are the same instance
            	// because the only construction passes iconList.
            	LibIconsVO menu = iconList.get(index);
            	if(menu != null) {
        			if(menu.getMenuDesc() != null) {
        				float titleTextSize = 14;
        				// Font size is chosen by label length: 6 characters give 12.5, 7 give
        				// 10.5, 8 give 10, more than 8 give 12, and any other length keeps 14.
        				switch(menu.getMenuDesc().length()) {
        				case 6:
        					titleTextSize = 12.5f;
        					break;
        				case 7:
        					titleTextSize = 10.5f;
        					break;
        				case 8:
        					titleTextSize = 10.0f;
        					break;
        				}
        				if(menu.getMenuDesc().length() > 8) titleTextSize = 12.0f;
        				viewHolder.textTitle.setText(menu.getMenuDesc());
        				viewHolder.textTitle.setTextSize(titleTextSize);
        				viewHolder.layoutParents.setOnClickListener(onClick);
        				viewHolder.layoutParents.setOnTouchListener(onIconTouch);
        				viewHolder.layoutParents.setTag(menu);
        				viewHolder.layoutParents.getLayoutParams().height = itemHeight;
        				if(menu.getIconImage() != null)
        					viewHolder.imageIcon.setBackgroundDrawable(menu.getIconImage());
        			}
        		} 	
            	
            	// Cells at positions 0, 4, 8 and so on show the left divider, and all others hide
            	// it, since recycled views may carry either state.
            	if(position % 4 == 0) {
        			viewHolder.viewLeftLine.setVisibility(View.VISIBLE);
        		}
            	else {
            		viewHolder.viewLeftLine.setVisibility(View.GONE);
            	}
            }

            return itemView;
        }

        
        
    }
	

	/**
	 * Darkens a cell's label (child 1) while pressed and restores grey on release or cancel.
	 * Returning false lets the click listener still fire.
	 */
	private View.OnTouchListener onIconTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				((TextView)(((RelativeLayout)v).getChildAt(1))).setTextColor(Color.parseColor("#000000"));
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				((TextView)(((RelativeLayout)v).getChildAt(1))).setTextColor(Color.parseColor("#999999"));
			}
			else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				((TextView)(((RelativeLayout)v).getChildAt(1))).setTextColor(Color.parseColor("#999999"));
			}
			return false;
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the reference is dropped. A load already running finishes on its own, and the
		// runnable's activity and isAdded checks keep it from calling into a detached activity.
		if(mythread != null) mythread = null;
	}
	
	/**
	 * Each call, including each library change through setChangedLibCode, starts a new thread
	 * without stopping an earlier one, so every started load posts its own result to the handler.
	 */
	private void startThread() {
		layoutContent.setVisibility(View.INVISIBLE);
		layoutProgress.setVisibility(View.VISIBLE);
		mythread = new Thread(runnable);
		mythread.start();
	}
	
}
