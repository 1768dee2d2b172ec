/*
 * Reads typed text aloud in Korean with the device's speech engine. onCreate sends all three
 * buttons to one shared listener and starts the engine, which reports back later through onInit.
 * onInit sets the ready flag, and Read and Stop do nothing until it is true. onDestroy releases
 * the engine.
 */
package kr.co.obrinex.common.tts;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import eco.app.libropia.v2.R;

/**
 * 음성 읽기(TTS_BOOK_READER). 도서관 홈의 아이콘에서 LibMainEvent 가 연다. 넣은 글을 기기의 음성 합성(TextToSpeech)으로
 * 한국어로 읽어 주고, 멈춤으로 그친다. 음성 엔진을 쓸 수 없으면 그 안내를 보인다.
 */
public class ReaderActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

	private TextToSpeech tts;
	private boolean ready;
	private EditText editContent;
	private TextView textMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tts_reader);
		editContent = (EditText) findViewById(R.id.editContent);
		textMessage = (TextView) findViewById(R.id.textMessage);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnRead).setOnClickListener(onClick);
		findViewById(R.id.btnStop).setOnClickListener(onClick);
		tts = new TextToSpeech(this, this);
	}

	@Override
	public void onInit(int status) {
		// Short-circuiting skips setLanguage when init failed; missing-data and unsupported
		// results are negative, below LANG_AVAILABLE, so they leave ready false.
		ready = status == TextToSpeech.SUCCESS && tts.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE;
		textMessage.setText(ready ? "읽을 글을 넣고 읽기를 눌러 주세요." : "음성 읽기를 사용할 수 없습니다.");
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnClose:
					finish();
					break;
				case R.id.btnRead:
					String text = editContent.getText().toString().trim();
					// Trim makes whitespace-only input count as empty.
					if (text.length() == 0) {
						textMessage.setText("읽을 글을 넣어 주세요.");
					} else if (ready) {
						// QUEUE_FLUSH drops any utterance still playing, so a new tap restarts
						// rather than queues.
						tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reader");
						textMessage.setText("읽는 중입니다.");
					}
					break;
				case R.id.btnStop:
					if (ready) {
						tts.stop();
						textMessage.setText("멈췄습니다.");
					}
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		tts.shutdown();
		super.onDestroy();
	}
}
