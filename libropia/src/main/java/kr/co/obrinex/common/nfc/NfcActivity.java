/*
 * Reads a book's tag while this screen is in front and either opens the loan detail screen or,
 * when reopened after a loan, writes the checked-out security state to the tag. Foreground
 * dispatch is turned on in onResume and off in onPause, and the single-top pending intent sends
 * each scanned tag back to this running instance through onNewIntent. The isResult extra, read
 * once in onCreate, chooses between the two paths. Reading prefers the first NDEF text record and
 * falls back to the tag UID; writing sends a raw ISO 15693 frame through NfcV.
 */
package kr.co.obrinex.common.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.NfcBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;

/**
 * 스마트폰 대출(NFC). 책의 태그를 대면 등록번호를 읽어 NfcBookDetailActivity 로 넘긴다
 * (extras nfcType, libCode, libName, userNo). 대출에 성공해 isResult 로 다시 열리면, 태그를 다시 댈 때
 * 도서 보안 상태를 대출로 바꾼다 (ISO 15693 Write AFI: 대출 0xC2).
 * 등록번호는 태그의 NDEF 텍스트 레코드, 없으면 태그 UID(16진수)이다.
 */
public class NfcActivity extends AppCompatActivity {

	private static final byte AFI_CHECKED_OUT = (byte) 0xC2;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private boolean isResult;
	private TextView textMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_tag);
		isResult = getIntent().getBooleanExtra("isResult", false);
		textMessage = (TextView) findViewById(R.id.textMessage);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
			textMessage.setText("NFC 를 사용할 수 없습니다. 설정에서 NFC 를 켜 주세요.");
		} else {
			textMessage.setText(isResult ? "대출 처리를 마치려면 책을 다시 대 주세요." : "대출할 책의 태그에 휴대폰을 대 주세요.");
			// The dispatch intent names only this class, so the extras of the launching intent
			// stay on getIntent(), and SINGLE_TOP delivers tags to this instance instead of
			// starting a new one.
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pendingIntent stays null when NFC was off at creation, so nothing is registered; the
		// same check in onPause keeps enable and disable paired. Null filters and tech lists send
		// every tag type here.
		if (nfcAdapter != null && pendingIntent != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null && pendingIntent != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Intents that did not come from a tag scan carry no EXTRA_TAG and are ignored.
		if (tag == null) {
			return;
		}
		if (isResult) {
			textMessage.setText(writeCheckedOut(tag) ? "대출이 완료되었습니다." : "태그를 다시 대 주세요.");
			return;
		}
		String regNo = readRegNo(tag);
		Intent detail = new Intent(this, NfcBookDetailActivity.class);
		// getIntent() still returns the launching intent here because onNewIntent does not replace
		// it, so the caller's extras pass through unchanged.
		detail.putExtra("nfcType", getIntent().getStringExtra("nfcType"));
		detail.putExtra("libCode", getIntent().getStringExtra("libCode"));
		detail.putExtra("libName", getIntent().getStringExtra("libName"));
		detail.putExtra("userNo", getIntent().getStringExtra("userNo"));
		detail.putExtra("regNo", regNo);
		startActivity(detail);
	}

	private static String readRegNo(Tag tag) {
		Ndef ndef = Ndef.get(tag);
		if (ndef != null) {
			NdefMessage msg = ndef.getCachedNdefMessage();
			if (msg != null) {
				for (NdefRecord r : msg.getRecords()) {
					byte[] p = r.getPayload();
					if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT) && p.length > 0) {
						// NDEF text payload: the low six bits of the status byte give the language
						// code length and bit 7 the encoding, so with status 0x02 and "en" the
						// text runs from index 3 to the end.
						int langLen = p[0] & 0x3f;
						return new String(p, 1 + langLen, p.length - 1 - langLen, Charset.forName((p[0] & 0x80) != 0 ? "UTF-16" : "UTF-8"));
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		// Fallback: the UID as upper-case hex, two digits per byte, e.g. bytes 0x04 0xA1 give
		// "04A1"; the format treats a negative byte as unsigned.
		for (byte b : tag.getId()) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** Write AFI (ISO 15693 command 0x27, addressed by UID); mode 1 (3M) and others alike. */
	private static boolean writeCheckedOut(Tag tag) {
		NfcV nfcV = NfcV.get(tag);
		if (nfcV == null) {
			return false;
		}
		byte[] id = tag.getId();
		// Frame is flags, command, UID, then the AFI value, so its length is 3 + id.length, e.g.
		// 11 bytes for an 8-byte UID.
		byte[] cmd = new byte[3 + id.length];
		cmd[0] = 0x20 | 0x02; // addressed, high data rate
		cmd[1] = 0x27;
		System.arraycopy(id, 0, cmd, 2, id.length);
		cmd[cmd.length - 1] = AFI_CHECKED_OUT;
		try {
			nfcV.connect();
			byte[] resp = nfcV.transceive(cmd);
			// An ISO 15693 reply starts with a flags byte that is 0 on success; an empty reply or
			// a nonzero flags byte counts as failure.
			return resp != null && resp.length > 0 && resp[0] == 0;
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
			return false;
		} finally {
			// Runs on success and on failure, so the tag connection is released on both paths.
			try {
				nfcV.close();
			} catch (IOException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}
}
