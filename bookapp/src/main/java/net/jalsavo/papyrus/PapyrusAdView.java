/*
 * Hosts an ad view for a vendor inside an object view. setObject reads the "vendor" property and,
 * when it is set, gets a view from getViewForAdForVendor and swaps it in. Here that hook returns
 * null, so no ad view is added unless it is overridden. getSizeWithHelper always reports a zero
 * size.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAdView extends PapyrusObjectView {
    private String mVendor;
    protected View mAdView;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0.0f, 0.0f);
    }

    public PapyrusAdView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The default is null, so an object without a vendor skips loading altogether.
        String vendor = valueForProperty("vendor", null);
        this.setVendor(vendor);

        if (mVendor != null) {
            // 広告を読み込む
            reloadAdViewForVendor(mVendor);
        }
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    public String getVendor() {
        return mVendor;
    }

    /**
     * The previous ad view is removed before the new one is added. The new view is recorded even
     * when it is null, so the next reload does not try to remove a stale view.
     */
    protected void reloadAdViewForVendor(String vendor) {
        View adView = getViewForAdForVendor(vendor);
        if (mAdView != null) {
            BKView.removeFromSuperview(mAdView);
        }
        if (adView != null) {
            this.addView(adView);
        }
        mAdView = adView;
    }

    protected View getViewForAdForVendor(String vendor) {
        return null;
    }
}
