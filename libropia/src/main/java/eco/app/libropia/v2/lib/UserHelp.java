package eco.app.libropia.v2.lib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * 처음 사용 안내. "다시 보지 않기"를 고르고 닫으면 key_user_help 가 "Y" 가 되어 다음부터 열리지 않는다
 * (빈 값이나 "N" 이면 도서관 메인이 다시 연다).
 */
public class UserHelp extends AppCompatActivity {

	private CheckBox checkDontShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_help);
		checkDontShow = (CheckBox) findViewById(R.id.checkDontShow);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.key_user_help),
				checkDontShow != null && checkDontShow.isChecked() ? "Y" : "N");
		super.finish();
	}
}
