package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * A chart drawn by the chart page bundled with the kit (BaseKit/chart.html) in a web view that
 * fills this view: loadWithData hands the page the data (labels and datasets), the chart type
 * ("bar", "line", "pie"...) and the options.
 */
public class BKChartView extends BKView {
	private BKWebView mWebView;

	public BKChartView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();

		mWebView = new BKWebView(getContext(), getBounds());
		mWebView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		addView(mWebView);
	}

	/**
	 * Loads the chart page with a call that draws the chart once the page's script has run.
	 */
	public void loadWithData(HashMap<String, Object> data, String type, HashMap<String, Object> options) {
		String script = String.format("loadChart(%s, %s, %s)",
				BKJsonWriter.stringWithDict(data != null ? data : new HashMap<String, Object>()),
				BKJsonWriter.stringWithValue(type != null ? type : "bar"),
				BKJsonWriter.stringWithDict(options != null ? options : new HashMap<String, Object>()));
		String html = BKString.safeString(BKAssetManager.getStringWithContentsOfFile("BaseKit/chart.html"));
		mWebView.loadHtmlString(html + "<script>" + script + "</script>", "http://localhost");
	}
}
