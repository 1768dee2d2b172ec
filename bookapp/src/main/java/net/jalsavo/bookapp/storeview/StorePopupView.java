/*
 * Completes a store popup view's inflation by storing its scroll view in mSbmlView. Unlike the
 * other store views, it touches no navigation bar, detail container or dim view.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StorePopupBaseView;

public class StorePopupView extends StorePopupBaseView {

    public StorePopupView(Context context) {
        super(context);
    }

    public StorePopupView(Context context, Rect frame) {
        super(context,frame);
    }

    public StorePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // The base inflation runs first, so the lookup has a layout to search.
        super.onInflateView();

        mSbmlView = (PapyrusSbmlScrollView) findViewById(R.id.sbmlView);
    }
}
