package kr.co.obrinex.common.sliding_down;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A drop-down list shown under a view. Rows are the added ActionItems in order; a click reports
 * the row position to the listener (the list is not closed by itself, callers call dismiss).
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	/** Animation styles: 1 grow from left, 2 grow from right, 3 from the anchor (auto), 4 reflect. */
	public static final int ANIM_AUTO = 3;

	protected final Context context;
	protected final PopupWindow window;
	private final LinearLayout track;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private int animStyle = ANIM_AUTO;

	public QuickAction(Context context) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.VERTICAL);
		track.setBackgroundColor(Color.WHITE);
		ScrollView scroller = new ScrollView(context);
		scroller.addView(track);
		window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
		window.setAnimationStyle(animStyle == ANIM_AUTO ? -1 : 0);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void addActionItem(ActionItem item) {
		final int pos = items.size();
		items.add(item);
		TextView row = new TextView(context);
		row.setText(item.getTitle());
		row.setTextColor(Color.BLACK);
		row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad * 2, pad, pad * 2, pad);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(pos);
				}
			}
		});
		track.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Shows the list under the anchor, at least as wide as the anchor. */
	public void show(View anchor) {
		View content = window.getContentView();
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		content.measure(unspecified, unspecified);
		window.setWidth(Math.max(anchor.getWidth(), content.getMeasuredWidth()));
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}
}
