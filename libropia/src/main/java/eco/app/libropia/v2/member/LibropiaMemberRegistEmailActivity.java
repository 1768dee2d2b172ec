/*
 * Lets the user type an email host by hand and returns it to the caller as the 'emailHost' extra
 * with RESULT_OK. The confirm button and the keyboard done or enter action both go through
 * doConfirm; the close button and a tap on the background finish without a result.
 */
package eco.app.libropia.v2.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import eco.app.libropia.v2.R;

/**
 *  회원 가입 이메일 직접입력 액티비티
 */
public class LibropiaMemberRegistEmailActivity extends AppCompatActivity {
	private EditText editEmail = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.libropia_user_regist_email);
		
		editEmail = (EditText)findViewById(R.id.editEmail);
		
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnConfirm).setOnClickListener(onClick);
		findViewById(R.id.layoutParents).setOnClickListener(onClick);
		
		// layoutAdd has no case in onClick, so taps on it are consumed and do not reach the
		// background layout that closes the screen.
		findViewById(R.id.layoutAdd).setOnClickListener(onClick);
		
		
		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // The event is null for editor actions sent without a key event, so it is checked
                // before the enter key test.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doConfirm();
                    handled = true;
                }

                return handled;
            }
        });
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnClose : {
					setResult(RESULT_CANCELED);
					LibropiaMemberRegistEmailActivity.this.finish();
					break;
				}
				case R.id.btnConfirm : {
					doConfirm();
					break;
				}
				case R.id.layoutParents : {	// 배경화면을 클릭하면 창이 닫힌다.
					LibropiaMemberRegistEmailActivity.this.finish();
					break;
				}
			}
		}
	};

	/**
	 * The trimmed text is returned even when empty; the registration form's empty-host check
	 * rejects it there.
	 */
	private void doConfirm() {
		String email = editEmail.getText().toString().trim();
		Intent intent = new Intent();
		intent.putExtra("emailHost", email);
		
		setResult(RESULT_OK, intent);
		finish();
	}
}
