/*
 * Launch activity that relays lifecycle events to the app delegate. onCreate runs the two launch
 * callbacks in order, and any data URI from the launch intent or a later onNewIntent goes to
 * handleOpenURL. willTerminate follows onDestroy.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BKMainViewController extends BKViewController {	
	
	@Override	
	protected void initAttributes() {
		super.initAttributes();
		
		// A subclass returns false from isMainActivity to keep itself from registering with
		// BaseKit.
		if (this.isMainActivity()) {
			BaseKit.setMainActivity(this);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	
		Intent intent = this.getIntent();
		this.mAppDelegate.willFinishLaunching(intent);
		this.mAppDelegate.didFinishLaunching(intent);
		
		if (intent != null) this.handleIntent(intent);		
	}	
	
	@Override
	public void didEnterForeground() {
		super.didEnterForeground();
	}
	
	@Override
	public void didEnterBackground() {
		super.didEnterBackground();
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.handleIntent(intent);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mAppDelegate.willTerminate();
	}	
	
	protected boolean isMainActivity() {
		return true;
	}
	
	protected void handleIntent(Intent intent) {
		Uri uri = intent.getData();
		
		if (uri != null) {
			this.mAppDelegate.handleOpenURL(uri);
		}
	}
		
}
