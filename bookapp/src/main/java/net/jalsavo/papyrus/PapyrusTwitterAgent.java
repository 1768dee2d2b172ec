/*
 * Keeps the text, link and image for a Twitter share, plus a delegate whose interface reports
 * whether a feed publish happened. publishToFeed first checks network reachability and shows an
 * alert when offline.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusTwitterAgent extends PapyrusServiceAgent {
	
	private String mText;
	private String mLink;
	private String mImage;
	private Delegate mDelegate = null;

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public void setLink(String link) {
		mLink = link;
	}
	
	public void setImage(String image) {
		mImage = image;
	}
	
	public void shareText(String text) {
		
	}
	
	public void shareWithParams(HashMap<String,String> params) {
		
	}
	
	public void publishToFeed() {
		// When the network is unreachable, this shows the alert and returns.
		if (!BKNetwork.isNetworkReachable()) {
			showCheckNetworkPopup();
			return;
		}
	}
	
	private void showCheckNetworkPopup() {
		// The dialog is built on the main activity because an AlertDialog needs an activity
		// context.
		Context context = BaseKit.getMainActivity();
		
		new AlertDialog.Builder(context)
			.setTitle(R.string.alert_notify)
			.setMessage(R.string.msg_network_001)
			.setPositiveButton(android.R.string.ok, null)
		    .create()
		    .show();
	}
	
	public interface Delegate {
		void twitterAgentDidPublishToFeed(PapyrusTwitterAgent agent, boolean published);
	}
	
}
