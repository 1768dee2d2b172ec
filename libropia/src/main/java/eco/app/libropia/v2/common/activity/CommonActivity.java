/*
 * Base activity for screens that share a bottom tab bar. onCreate reads from the launching intent
 * which tab is current and whether this is a main screen. The tab button is marked selected
 * whenever the window gains focus or setMenuNum is called. A tab tap starts the target activity
 * with the same two extras and finishes this one, so each screen rebuilds its state from those
 * extras. Because setMenuIcon looks buttons up by id, an extending activity's layout must contain
 * them before focus arrives or setMenuNum runs.
 */
package eco.app.libropia.v2.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.EBookMainActivity;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.mylib.MyLibMainActivity;
import eco.app.libropia.v2.newbook.NewBookMainActivity;
import eco.app.libropia.v2.settings.SettingsMainActivity;

/**
 * 공통으로 사용될 Activity
 */
public class CommonActivity extends FragmentActivity{
	
	/** 메인화면 여부 */
	private boolean isMainWindow = false; 
	
	/** 선택된 메뉴 번호 */
	private int menuNum = 0;
	
	/** 백버튼 클릭 확인 */
	private boolean doubleBackToExitPressedOnce = false;
	
	/** 탭 버튼 클릭 가능 여부 */
	private boolean canTabBtnClick = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 이전 액티비티에서 메뉴넘버와 메인화면을 받아온다
		if(getIntent().hasExtra("isMainWindow")){
			isMainWindow = getIntent().getBooleanExtra("isMainWindow", false);
		}else{
			isMainWindow = false;
		}

		if(getIntent().hasExtra("menuNum")){
			menuNum = getIntent().getIntExtra("menuNum", -1);
		}else{
			menuNum = -1;
		}
			
		// tabBtnClick clears this on the first tap it accepts, so a quick second tap cannot start
		// another screen before this one finishes.
		canTabBtnClick = true;
	}
	
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) {  
	    super.onWindowFocusChanged(hasFocus);  
	    // Selection is reapplied each time focus returns, for example after a dialog closes.
	    if ( hasFocus ) {  
	    	// 메뉴 Icon 선택 상태 설정
	    	setMenuIcon();
	    }     
	}  
	
	
	/**
	 * 메뉴번호 변경할 경우 사용
	 * (★주의: 메뉴 메뉴번호 추가시 case 값 설정 필요 ★)
	 * 
	 * @param menuNum
	 */
	public void setMenuNum(int menuNum){
		this.menuNum = menuNum;
		// Only sets the new button selected; the button that was selected before is not cleared
		// here.
		setMenuIcon();
	}
	
	/**
	 * 현재 메뉴의 Icon을 선택 상태로 설정
	 * 
	 * 0. 도서관 1. 신착도서 2. 전자서재 3. 나의도서관 4. 설정 
	 */
	private void setMenuIcon(){
		switch (menuNum) {
		case GlobalVariable.MENU_LIB:
			findViewById(R.id.btnMainLib).setSelected(true);
			break;
		case GlobalVariable.MENU_NEWBOOK:
			findViewById(R.id.btnMainNewbook).setSelected(true);
			break;
		case GlobalVariable.MENU_EBOOK:
			findViewById(R.id.btnMainEbook).setSelected(true);
			break;
		case GlobalVariable.MENU_MYLIB:
			findViewById(R.id.btnMainMyLib).setSelected(true);
			break;
		case GlobalVariable.MENU_SETTING:
			findViewById(R.id.btnMainSetting).setSelected(true);
			break;
		}
	}
	
	/**
	 * 메인 Bar의 Tab 버튼 Click Event Listener
	 * 
	 * @param v
	 */
	public void tabBtnClick(View v){
		// A tap on the tab that is already selected, or any tap after one was accepted, does
		// nothing.
		if(canTabBtnClick && !v.isSelected()){
			canTabBtnClick = false;
			
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btnMainLib:					// 도서관
				intent = new Intent().setClass(this.getApplication(), LibMainActivity.class);
				intent.putExtra("isMainWindow", true);
				intent.putExtra("menuNum", GlobalVariable.MENU_LIB);
				// No animation flag, finish() and overridePendingTransition(0, 0) together make
				// the swap look instant and keep this screen off the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btnMainNewbook:				// 신착도서
				intent = new Intent().setClass(this.getApplication(), NewBookMainActivity.class);
				intent.putExtra("isMainWindow", true);
				intent.putExtra("menuNum", GlobalVariable.MENU_NEWBOOK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btnMainEbook:					// 전자서재
				intent = new Intent().setClass(this.getApplication(), EBookMainActivity.class);
				intent.putExtra("isMainWindow", true);
				intent.putExtra("menuNum", GlobalVariable.MENU_EBOOK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btnMainMyLib:					// 나의도서관
				intent = new Intent().setClass(this.getApplication(), MyLibMainActivity.class);
				intent.putExtra("isMainWindow", true);
				intent.putExtra("menuNum", GlobalVariable.MENU_MYLIB);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				break;
				
			case R.id.btnMainSetting:				// 설정
				intent = new Intent().setClass(this.getApplication(), SettingsMainActivity.class);
				intent.putExtra("isMainWindow", true);
				intent.putExtra("menuNum", GlobalVariable.MENU_SETTING);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				break;
			}
		}	
	}
	
	
	/**
	 * 뒤로가기 버튼 Event
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		// On a main screen the first back press only arms the flag and shows a toast, and a second
		// press within 2000 ms finishes the activity. Returning true consumes the key, so super
		// does not act on it.
		boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	if(isMainWindow){
	    		if (doubleBackToExitPressedOnce) {
	    			finish();
	    			return result;
	    		}
	    		
	    		this.doubleBackToExitPressedOnce = true;
	            Toast.makeText(getApplicationContext(), "뒤로가기를 한번 더 누르면 어플이 종료됩니다.", Toast.LENGTH_SHORT).show();
	            
	            // Clears the flag after 2000 ms. For example, presses at 0 ms and 1500 ms exit,
	            // but presses at 0 ms and 2500 ms show the toast again.
	            new Handler().postDelayed(new Runnable() {
	            	@Override
	            	public void run() {
	            		doubleBackToExitPressedOnce = false;                       
	            	}
	           }, 2000);
	            return result;
	    	}else{
	    		finish();
	    	}
	}
	    // Reached for keys other than back, and for back off a main screen after finish() has
	    // already been called.
	    result = super.onKeyDown(keyCode, event);
		return result;
	 }
}
