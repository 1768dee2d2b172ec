/*
 * Shows a library's name and place text, plus a button that hands the coordinates to a map app
 * through a geo: URI when the position extra parses as two comma-separated numbers. onCreate reads
 * the extras once into fields. parsePosition runs both to decide the button's visibility and again
 * on click, so both decisions rest on the same input. If no app handles the URI, a message dialog
 * is shown instead.
 */
package kr.co.obrinex.common.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * 도서관 길 안내: 도서관 이름과 위치 안내를 보이고, 좌표("위도,경도")가 있으면 지도 앱으로 그 위치를 연다.
 * Extras: libName, positionInfo, position, useGPS.
 */
public class LibMapActivity extends AppCompatActivity {

	private String libName;
	private String position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_map);

		Bundle extras = getIntent().getExtras();
		libName = extras != null ? extras.getString("libName") : null;
		position = extras != null ? extras.getString("position") : null;
		String positionInfo = extras != null ? extras.getString("positionInfo") : null;
		// Example: positionInfo "Place text|37.5,127.0" with position "37.5,127.0" keeps "Place
		// text", cutting the position's length plus one for the '|'.
		if (positionInfo != null && position != null && positionInfo.endsWith("|" + position)) {
			// the link's text ("주소|위도,경도") keeps the position, which comes separately: the place text alone
			positionInfo = positionInfo.substring(0, positionInfo.length() - position.length() - 1);
		}

		((TextView) findViewById(R.id.textTitle)).setText(libName != null ? libName : "");
		((TextView) findViewById(R.id.textPositionInfo)).setText(positionInfo != null ? positionInfo : "");
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnMap).setOnClickListener(onClick);
		// The button is hidden when parsing fails, e.g. for a missing position, a single value
		// such as "37.5", or "a,b".
		findViewById(R.id.btnMap).setVisibility(parsePosition() != null ? View.VISIBLE : View.GONE);
	}

	/** @return {latitude, longitude}, or null when position is not "lat,lng" */
	private double[] parsePosition() {
		if (position == null) {
			return null;
		}
		// split drops trailing empty strings, so "37.5," yields one part and is rejected by the
		// length check below.
		String[] parts = position.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnMap:
				double[] latLng = parsePosition();
				if (latLng != null) {
					String label = libName != null ? libName : "";
					// Builds geo:lat,lng?q=lat,lng(label), e.g.
					// geo:37.5,127.0?q=37.5,127.0(Library), so map apps mark the point with the
					// encoded library name.
					Uri uri = Uri.parse("geo:" + latLng[0] + "," + latLng[1] + "?q=" + latLng[0] + "," + latLng[1]
							+ "(" + Uri.encode(label) + ")");
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						LibropiaUtil.showMsgWindow(LibMapActivity.this, "알림", "지도 앱이 없습니다.", "확인");
					}
				}
				break;
			}
		}
	};
}
