/*
 * Completes the sidebar after the inherited loading by giving the catalog view its detail
 * container and detaching it. On tablets only, it also hands over and detaches a dim view, so on
 * phones the catalog view receives none from here.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SidebarViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class SidebarViewController extends SidebarViewBaseController
{
	public SidebarViewController(MainViewBaseController mainController) {
		super(mainController);
	}
	
	@Override
	public void loadView(Bundle savedInstanceState) {
		super.loadView(savedInstanceState);
		
		mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView); {
			mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
				// Taken out of the layout right after the handover; the catalog view keeps the
				// only use of it.
				BKView.removeFromSuperview(mCatalogView.getDetailContainer());
			// Phones skip the dim view entirely.
			if (BaseKit.isTablet()) {
			mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
				BKView.removeFromSuperview(mCatalogView.getDimView());
			}
		}
	}
}
