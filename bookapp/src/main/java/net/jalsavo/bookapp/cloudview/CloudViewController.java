/*
 * Completes the cloud screen after the inherited loading. It grows the navigation bar to the
 * status bar height plus 44 dp, then gives the catalog view that bar and a detail container. On
 * tablets it also gets a dim view. Each container is detached from the layout once the catalog
 * view holds it.
 */
package net.jalsavo.bookapp.cloudview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.CloudViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class CloudViewController extends CloudViewBaseController
{
	public CloudViewController(MainViewBaseController mainController) {
		super(mainController);
	}
	
	@Override
	public void loadView(Bundle savedInstanceState) {
		super.loadView(savedInstanceState);
		
		mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView); {
		}
		
		mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView); {
			float statusBarHeight = BaseKit.getStatusBarHeight();
			float x = mNavibarView.getFrame().x;
			float y = mNavibarView.getFrame().y;
			float w = mNavibarView.getBounds().width;
			// With a 63 px status bar and 132 px for 44 dp, h is 195; x, y and width stay as laid
			// out.
			float h = statusBarHeight + DisplayUtils.DP2PX(44.0f);
			
			mNavibarView.setFrame(new Rect(x, y, w, h));
		}
		
		mCatalogView.setNavibarView(mNavibarView);
		mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer)); {
			// Detached after the handover, so the catalog view decides when the container is
			// shown.
			BKView.removeFromSuperview(mCatalogView.getDetailContainer());
		}
		
		// On phones no dim view is handed over or detached.
		if (BaseKit.isTablet()) {
			mCatalogView.setDimView((BKView) findViewById(R.id.dimView)); {
				BKView.removeFromSuperview(mCatalogView.getDimView());
			}
		}
	}
}
