/*
 * A view carrying a reuse identifier fixed at construction and a flag marking it to be kept out of
 * reuse. It only stores both and hands them back to callers; release just defers to BKView.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;

public class BKBookPageView extends BKView {

    private String mReuseIdentifier;
    /**
     * Only stored and returned here; this class never acts on it.
     */
    private boolean mAvoidsReusing;


    //================================================
    //  Initialization
    //------------------------------------------------

    public BKBookPageView(Context context, String reuseIdentifier) {
        super(context);

        mReuseIdentifier = reuseIdentifier;
    }


    //================================================
    //  Reusing
    //------------------------------------------------

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    public void setAvoidsReusing(boolean avoidsReusing) {
        mAvoidsReusing = avoidsReusing;
    }

    public boolean avoidsReusing() {
        return mAvoidsReusing;
    }


    //================================================
    //  Ending Management
    //------------------------------------------------

    public void release() {
        super.release();
    }

}
