/*
 * Wraps an Activity as a view controller whose view is the first child of the activity's content
 * frame, looked up again on every getView call.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.view.ViewGroup;

public class BKWrapperViewController extends BKViewController {

    public BKWrapperViewController(Activity activity) {
        mActivity = activity;
    }

    @Override
    public ViewGroup getView() {
        ViewGroup rootView = (ViewGroup)mActivity.findViewById(android.R.id.content);
        return (ViewGroup)rootView.getChildAt(0);
    }

    private Activity mActivity;

}
