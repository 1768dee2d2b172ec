/*
 * Finishes inflating the cloud sign-in view by binding the web view and navigation bar, found by
 * tag, then resizing the bar to cover the status bar plus a 44 dp strip.
 */
package net.jalsavo.bookapp.cloudview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.CloudAuthBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class CloudAuthView extends CloudAuthBaseView
{
	public CloudAuthView(Context context) {
		super(context);
	}
	public CloudAuthView(Context context, Rect frame) {
		super(context, frame);
	}
	public CloudAuthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CloudAuthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onInflateView() {
		super.onInflateView();
		
		mWebView = (BKWebView) findViewWithTag("webView"); {
		}
		
		mNavibarView = (SubViewNavibarView) findViewWithTag("navibarView"); {
			float statusBarHeight = BaseKit.getStatusBarHeight();
			// Position comes from the frame and width from the bounds; only the height changes.
			float x = mNavibarView.getFrame().x;
			float y = mNavibarView.getFrame().y;
			float w = mNavibarView.getBounds().width;
			// Example: if the status bar is 72 px and DP2PX(44) gives 132 px, the bar becomes 204
			// px tall.
			float h = statusBarHeight + DisplayUtils.DP2PX(44.0f);
			
			mNavibarView.setFrame(new Rect(x, y, w, h));
		}
	}
}
