package kr.co.obrinex.common.sliding_down;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A QuickAction that takes the width of a parent layout instead of the anchor's.
 */
public class QuickActionParents extends QuickAction {

	public QuickActionParents(Context context) {
		super(context);
	}

	public void show(LinearLayout parent, View anchor) {
		window.setWidth(parent.getWidth());
		window.showAsDropDown(anchor);
	}
}
