/*
 * Lets a user request an interlibrary loan for one book. The calling screen passes the book and
 * holding-library details as intent extras, and this screen fetches the list of pickup libraries
 * before it allows a request. onCreate reads the extras, wires the views and starts
 * BookDetailAsyncTask, whose result flows through setContent into setLibsBtn. setLibsBtn builds a
 * popup menu whose selection stores the chosen library key as the apply button's tag. Pressing
 * apply asks for confirmation in showMsgDialog and then runs BookApplyAsyncTask with that key.
 * Both tasks clear canBtnClick while they run, and a successful request sets isParentsRefresh so
 * finishActivity reports RESULT_OK to the caller.
 */
package eco.app.libropia.v2.lib.ulibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

/**
 * 상호대차신청
 */
public class LibBookIpIllActivity extends AppCompatActivity {

	/** 자료정보 View **/
	private LinearLayout layoutBookInfo										= null;
	/** 진행바 View **/
	private LinearLayout layoutProgress										= null;
	/** 결과내용 없음 View **/
	private TextView textNoData												= null;
	/** 수령처 선택 View **/
	private Button btnLibs													= null;
	/** 신청 접수 View **/
	private Button btnApply													= null;
	/** 부록 포함 여부 View **/
	private View appendixLayout												= null;
	/** 빠른 메뉴 버튼 View **/
	private QuickAction quickAction											= null;
	/** 부록포함여부 View **/
	private RadioGroup appendixRadio										= null;

	/** main 에서 내려온 도서 관명 **/
	private String libName													= null;

	/** 자료 서명 **/
	private String bookTitle												= null;
	/** 자료 저자 명 **/
	private String bookAuthor												= null;
	/** 자료 출판사 명 **/
	private String bookPublisher											= null;
	/** 복본 도서관 명 **/
	private String haveLibName												= null;
	/** 복본 도서관 코드 **/
	private String haveLibCode												= null;
	/** 자료 등록 번호 **/
	private String regNo													= null;
	/** 자료 키 **/
	private String bookKey													= null;
	/** 종 키 **/
	private String speciesKey												= null;

	/** 부록포함여부  **/
	private String appendixLoan												= "N";
	/** 수정 여부(재신청) **/
	private String isChange													= "N";
	/** 부록 포함 여부 CHECK **/
	private String canLoanAppendix											= "N";


	/** Click 가능 여부 **/
	private boolean canBtnClick												= true;
	/** Parent(main) 에서 화면을 refresh 해야 하는지에 대한 여부 **/
	private boolean isParentsRefresh										= false;

	/**
	 * Each extra is read only when present, so a missing one leaves its field at the declared
	 * default: null for the book strings and "N" for canLoanAppendix and isChange.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_book_detail_ill);

		if( getIntent().hasExtra("libName") == true ) {
			libName = getIntent().getStringExtra("libName");
		}
		if( getIntent().hasExtra("bookTitle") == true ) {
			bookTitle = getIntent().getStringExtra("bookTitle");
		}
		if( getIntent().hasExtra("speciesKey") == true ) {
			speciesKey = getIntent().getStringExtra("speciesKey");
		}
		if( getIntent().hasExtra("bookAuthor") == true ) {
			bookAuthor = getIntent().getStringExtra("bookAuthor");
		}
		if( getIntent().hasExtra("bookPublisher") == true ) {
			bookPublisher = getIntent().getStringExtra("bookPublisher");
		}
		if( getIntent().hasExtra("haveLibName") == true ) {
			haveLibName = getIntent().getStringExtra("haveLibName");
		}
		if( getIntent().hasExtra("haveLibCode") == true ) {
			haveLibCode = getIntent().getStringExtra("haveLibCode");
		}
		if( getIntent().hasExtra("regNo") == true ) {
			regNo = getIntent().getStringExtra("regNo");
		}
		if( getIntent().hasExtra("bookKey") == true ) {
			bookKey = getIntent().getStringExtra("bookKey");
		}
		if( getIntent().hasExtra("appendixLoanYn") == true ) {
			// This extra only decides whether the appendix choice is shown; the user's choice is
			// kept separately in appendixLoan, which starts at "N" and is sent with the request.
			canLoanAppendix = getIntent().getStringExtra("appendixLoanYn");
		}
		if( getIntent().hasExtra("isChange") == true ) {
			isChange = getIntent().getStringExtra("isChange");
		}

		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutBookInfo = (LinearLayout)findViewById(R.id.layoutBookInfo);
		btnLibs = (Button)findViewById(R.id.btnLibs);
		btnApply = (Button)findViewById(R.id.btnApply);

		appendixLayout = findViewById(R.id.appendixLayout);
		appendixRadio = (RadioGroup)findViewById(R.id.appendixRadio);

		findViewById(R.id.btnClose).setOnClickListener(onClick);
		((TextView)findViewById(R.id.textTitle)).setText(libName);

		// The comparison ignores case, so "y" also shows the appendix section; null or any other
		// value leaves the visibility the layout defines.
		if( canLoanAppendix != null && canLoanAppendix.equalsIgnoreCase("Y") ) {
			appendixLayout.setVisibility(View.VISIBLE);
		}

		// The listener keeps appendixLoan in step with the radio group, so BookApplyAsyncTask
		// reads the current choice when it builds its query.
		appendixRadio.setOnCheckedChangeListener(onCheckedChange);

		// Started last, after every view is found, because the task's onPreExecute and
		// onPostExecute use layoutProgress, textNoData and layoutBookInfo.
		new BookDetailAsyncTask().execute();
	}




	/**
	 * 자료 정보와 수령처를 세팅한다.<br>
	 */
	private void setContent(ArrayList<LibBookDetailLibsVO> libs) {

        // A null field is shown as empty text instead of being passed to setText.
        if( bookTitle != null ) {
			((TextView)findViewById(R.id.textBookTitle)).setText(bookTitle);
		} else {
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}
		if( bookAuthor != null ) {
			((TextView)findViewById(R.id.textBookAuthor)).setText(bookAuthor);
		} else {
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}
		if( bookPublisher != null ) {
			((TextView)findViewById(R.id.textPublisher)).setText(bookPublisher);
		} else {
			((TextView)findViewById(R.id.textPublisher)).setText("");
		}
		if( haveLibName != null ) {
			((TextView)findViewById(R.id.textHaveLib)).setText(haveLibName);
		} else {
			((TextView)findViewById(R.id.textHaveLib)).setText("");
		}
		

		// With no pickup libraries, neither the apply button nor the library button gets a click
		// listener, so the screen shows the book details but cannot submit a request.
		if( libs == null || libs.size() == 0 ) {
			btnLibs.setText("수령처가 없습니다.");
		} else {
			btnApply.setOnClickListener(onClick);
			btnLibs.setOnClickListener(onClick);
			setLibsBtn(libs);
		}
	}




	/**
	 * 수령처에 대한 Quick Button 을 처리한다.<br>
	 * @param libs
	 */
	private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs) {
		// Popup row 0 is a prompt, so library i sits at popup position i + 1. For example, with
		// two libraries, position 2 maps back to libs.get(1).
		if( libs != null && libs.size() != 0 ) {

			ActionItem actionItem;

			quickAction = new QuickAction(getApplicationContext());
			quickAction.setAnimStyle(3);

			if( quickAction != null ) {
				actionItem = new ActionItem();
				actionItem.setTitle("수령처를 선택해주세요");

				quickAction.addActionItem(actionItem);

				for (int i = 0; i < libs.size(); i++) {
					actionItem = new ActionItem();
					actionItem.setTitle(libs.get(i).getLibName());
					quickAction.addActionItem(actionItem);
				}
			}

			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(int pos) {
					// 리스트 팝업의 맨 위에 있는 '수령처를 선택해주세요'
					if (pos == 0) {
						btnLibs.setText("수령처를 선택해주세요");
						// Clearing the tag makes the apply button do nothing until a library is
						// chosen again, because onClick ignores a null tag.
						btnApply.setTag(null);
						quickAction.dismiss();
					} else {
						// Guards pos - 1 against the list size before the list is indexed.
						if (libs.size() > (pos - 1)) {
							btnLibs.setText(libs.get((pos - 1)).getLibName());
							quickAction.dismiss();
							// BookApplyAsyncTask later sends this library key, not the displayed
							// name, as provideLibcode.
							btnApply.setTag(libs.get((pos - 1)).getLibKey());
						}
					}
				}
			});

			btnLibs.setText("수령처를 선택해주세요.");

		}

	}




	/**
	 * 버튼 클릭 이벤트
	 */
	private View.OnClickListener onClick									= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves the close, library and apply buttons, dispatching on the view
			// id.
			switch ( v.getId() ) {

				case R.id.btnClose :
					LibBookIpIllActivity.this.finishActivity();
				break;

				case R.id.btnLibs :
					// canBtnClick is false while either task runs, so taps during loading or
					// submission are ignored.
					if( canBtnClick == true ) {
						if( quickAction != null ) {
							quickAction.show(v);
						}
					}
				break;

				case R.id.btnApply :
					if( canBtnClick == true ) {
						// A null tag means no library has been chosen yet, and the tap is silently
						// ignored; a blank key instead shows a prompt to choose one.
						if( btnApply.getTag() != null ) {
							String libCode = (String)btnApply.getTag();

							if( libCode != null && libCode.trim().length() != 0 ) {
								showMsgDialog(libCode);
							} else {
								LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this,
									"알림",
									"수령처를 선택하세요.",
									"확인");
							}
						}
					}
				break;

			}
		}
	};

	private RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// Both radio buttons are set explicitly. appendixY records "Y", and any other checked
			// id, including appendixN, records "N".
			if( checkedId == R.id.appendixY ) {
				((RadioButton)findViewById(checkedId)).setChecked(true);
				((RadioButton)findViewById(R.id.appendixN)).setChecked(false);
				appendixLoan = "Y";
			} else {
				((RadioButton)findViewById(checkedId)).setChecked(true);
				((RadioButton)findViewById(R.id.appendixY)).setChecked(false);
				appendixLoan = "N";
			}
		}
	};


	/**
	 * Activity를 종료한다.<br>
	 */
	private void finishActivity() {
		// The result code is how the caller learns whether a request went through: RESULT_OK only
		// after a successful apply in this session.
		if( isParentsRefresh == true ) {
			// 신청되었다면 parent 도 refresh 한다.
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}




	/**
	 * BACK 버튼을 처리할 때 현재 Activity를 종료한다.<br>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean retValue = false;
		
		// Back is consumed here so that it goes through finishActivity and returns the right
		// result; other keys fall through to the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			finishActivity();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		
		return retValue;
	}




	/**
	 * 상호대차신청 확인 Dialog.<br>
	 */
	private void showMsgDialog(final String libCode) {
		// The request starts only from the positive button, and cancel just closes the dialog. A
		// BadTokenException, thrown when the activity window is no longer valid, is logged and
		// swallowed, so no request is sent.
		try {
			String msgs = "상호대차신청을 하시겠습니까?";

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibBookIpIllActivity.this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msgs);

			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new BookApplyAsyncTask().execute(libCode);
				}
			});

			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.create();
			alertDialog.show();

		} catch( WindowManager.BadTokenException e ) {
			LibropiaLog.show(e.getMessage());

		}
	}





	/**
	 * 상호대차신청 Simple Async Task 클래스.<br>
	 */
	private class BookApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Runs on the UI thread before the request. It locks the buttons and shows the progress
		 * view, and onPostExecute undoes both in every outcome.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}


		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData                                 = null;

			// A missing argument or identifier ends the task before any network call and returns
			// null, which onPostExecute reports as a communication error.
			if( strData.length == 0 )			return libropiaData;
			String libCode                                              = strData[0];

			if( libCode == null )				return libropiaData;
			if( regNo == null )					return libropiaData;
			if( haveLibCode == null )			return libropiaData;
			if( bookKey == null )				return libropiaData;
			if( speciesKey == null )			return libropiaData;

			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_13_03_02_SERVICE"							);
			// The holding library goes out as requestLibcode and the chosen pickup library key as
			// provideLibcode; appendixLoan carries the radio choice.
			sb.append("&requestLibcode="	+ haveLibCode						);
			sb.append("&provideLibcode="    + libCode							);
			sb.append("&regNo="				+ regNo								);
			sb.append("&bookKey="			+ bookKey							);
			sb.append("&speciesKey="        + speciesKey						);
			sb.append("&userId="			+ LibropiaUtil.getUserId(getApplicationContext(), true, true) );
			sb.append("&encryptFromId=Y"									);
			sb.append("&appendixLillYn="	+ appendixLoan						);
			sb.append("&deviceType="		+ getResources().getString(R.string.device_type) );

			// Runs on the background thread and returns the parsed response for onPostExecute.
			libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());

			return libropiaData;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {
			// do nothing
		}


		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			// Three outcomes follow: no response or a network failure, a result code other than
			// "Y" (showing the server message or a generic one), or success.
			if( libropiaData == null || libropiaData.isNetworkSuccess() == false ) {

				LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this,
					"오류",
					getResources().getString(R.string.msg_can_not_communication),
					"확인");
				return;

			}

			if( libropiaData.getResultCode() == null || libropiaData.getResultCode().equals("Y") == false ) {
				String msgs;
				if( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
					msgs = libropiaData.getResultMsg();
				} else {
					msgs = "오류입니다.";
				}
				LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this,
					"오류",
					msgs,
					"확인");
				return;
			}

			String msgs;
			if( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
				msgs = libropiaData.getResultMsg();
			} else {
				msgs = "신청 되었습니다.";
			}
			LibropiaUtil.showMsgWindow(LibBookIpIllActivity.this,
				"알림",
				msgs,
				"확인");

			// After success, the apply button is hidden so the book cannot be submitted again from
			// this screen, and isParentsRefresh makes finishActivity return RESULT_OK.
			btnApply.setVisibility(View.GONE);
			isParentsRefresh = true;
		}


		/**
		 * Cancellation only calls the superclass, so a cancelled task leaves the progress view
		 * shown and canBtnClick false.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}





	/**
	 * 수령처 목록 조회 Simple Async Task 클래스.<br>
	 */
	private class BookDetailAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		/**
		 * Same locking as the apply task; the buttons stay unusable until the pickup list arrives.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}


		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData                                 = null;

			// Only haveLibCode is required here. Without it the task returns null, which is shown
			// as a communication error.
			if( haveLibCode == null )			return libropiaData;

			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_13_03_01_SERVICE"												);
			sb.append("&libCode="	+ haveLibCode													);
			sb.append("&bookKey="    + bookKey														);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type) );

			// LibData.getDetailApplyLibList parses the response so that its content holds the
			// pickup library list that is cast below.
			libropiaData = LibData.getDetailApplyLibList(sb.toString());

			return libropiaData;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {
			// do nothing
		}


		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;

			// On failure, the book info is hidden and the message goes into textNoData rather than
			// a popup, since the screen has nothing usable without the list.
			if( libropiaData == null || libropiaData.isNetworkSuccess() == false ) {
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				return;
			}

			if( libropiaData.getResultCode() == null || libropiaData.getResultCode().equals("Y") == false ) {
				String msgs;
				if( libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0 ) {
					msgs = libropiaData.getResultMsg();
				} else {
					msgs = "오류입니다.";
				}
				textNoData.setVisibility(View.VISIBLE);
				layoutBookInfo.setVisibility(View.GONE);
				textNoData.setText(msgs);
				return;
			}

			// Null content hides the book info without showing any message.
			if( libropiaData.getContent() == null ) {
				layoutBookInfo.setVisibility(View.GONE);
				return;
			}

			@SuppressWarnings("unchecked")
			ArrayList<LibBookDetailLibsVO> libs = (ArrayList<LibBookDetailLibsVO>)libropiaData.getContent();

			if( libs == null ) {
				layoutBookInfo.setVisibility(View.GONE);
				return;
			}

			// An empty list still reaches setContent, which shows the book details but leaves
			// submitting disabled.
			setContent(libs);
			
		}


		/**
		 * As in the apply task, cancelling here skips onPostExecute, so the progress view and
		 * button lock are not reset.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
