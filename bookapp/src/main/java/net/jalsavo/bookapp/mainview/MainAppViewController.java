/*
 * After the inherited loading, gives the catalog view its detail container and dim view from the
 * layout and detaches both. Unlike the sidebar and store screens, there is no tablet check here,
 * so the dim view is handled on every device.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.storebase.MainAppViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class MainAppViewController extends MainAppViewBaseController
{
	public MainAppViewController(MainViewBaseController mainController) {
		super(mainController);
	}
	
	@Override
	public void loadView(Bundle savedInstanceState) {
		super.loadView(savedInstanceState);
		
		mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView); {
			mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
				BKView.removeFromSuperview(mCatalogView.getDetailContainer());
			// Assumes the layout has a dim view on phones too, since no device check guards this
			// lookup.
			mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
				BKView.removeFromSuperview(mCatalogView.getDimView());
		}
	}
}
