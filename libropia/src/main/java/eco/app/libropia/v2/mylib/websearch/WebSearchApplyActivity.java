/*
 * Lets the user submit a wish-book request for a book found by web search, with the book's fields
 * taken from the intent extras. On creation DataAsyncTask fetches the user's libraries and
 * setLibsBtn turns them into a dropdown. Picking a library stores its key as btnApply's tag and
 * runs CheckFirstUseAsyncTask, which shows or hides the first-loan option. doApply checks the
 * ISBN, that tag and the opinion text, then ApplyAsyncTask sends the request with both checkbox
 * states. Each task clears canBtnClick and shows layoutProgress before it runs, and restores both
 * when it finishes.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;

import java.util.ArrayList;

import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickActionParents;

public class WebSearchApplyActivity extends AppCompatActivity
{
	private LinearLayout layoutProgress = null;
	private LinearLayout layoutApply = null;
	private LinearLayout layoutContent = null;
	/**
	 * Stays null until setLibsBtn gets a non-empty list, and the library button only opens it when
	 * it is non-null, so with no libraries the dropdown never appears.
	 */
	private QuickActionParents quickAction = null;
	private ImageView imageCheck = null;
	private ImageView imageCheckFirst = null;
	private Button btnSelectLib = null;
	private Button btnApply = null;
	private TextView textNoData = null;
	private EditText editContent = null;
	private LinearLayout layoutFirstUse = null;
	
	/**
	 * False while any of the three tasks is running; doApply and the library button do nothing
	 * until it is true again.
	 */
	private boolean canBtnClick = true;
	
	/**
	 * These book fields are set only when the intent carries the matching extra, otherwise they
	 * stay null; ApplyAsyncTask copies them into the request.
	 */
	private String isbn = null;
	private String bookTitle = null;
	private String bookAuthor = null;
	private String bookPublisher = null;
	private String bookPubYear = null;
	private String bookPrice = null;

	
	/*
	 *  클릭 이벤트
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Dispatches by view id; clicks from views whose id has no case here are ignored.
				switch(v.getId())
				{
				case R.id.btnApply:
					doApply(v);
					break;
				case R.id.btnCancel:
					finish();
					break;
				case R.id.btnClose:
					finish();
					break;
				case R.id.btnSelectLib:
					if(canBtnClick && quickAction != null)
						quickAction.show(layoutApply, v);
					break;
				// Toggles the SMS checkbox; ApplyAsyncTask sends its selection state as
				// smsReceiveYn.
				case R.id.imageCheck:
					if(imageCheck.isSelected())
						imageCheck.setSelected(false);
					else
						imageCheck.setSelected(true);
					break;
				// Selecting the first-loan checkbox also selects the SMS checkbox and removes its
				// listener, so SMS cannot be turned off while first loan is chosen; deselecting
				// gives the SMS checkbox its listener back.
				case R.id.imageCheckFirst:
					if(imageCheckFirst.isSelected())
					{
						imageCheckFirst.setSelected(false);
						imageCheck.setOnClickListener(onClick);
					}
					else
					{
						imageCheckFirst.setSelected(true);
						imageCheck.setSelected(true);
						imageCheck.setOnClickListener(null);
					}
					break;
				// A tap on the outer layout closes the screen just as the close and cancel buttons
				// do.
				case R.id.layoutParents:
					finish();
					break;
				}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mylib_web_search_apply);
		
		layoutApply	= (LinearLayout)findViewById(R.id.layoutApply);
		layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
		textNoData = (TextView)findViewById(R.id.textNoData);
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		btnSelectLib = (Button)findViewById(R.id.btnSelectLib);
		btnApply = (Button)findViewById(R.id.btnApply);
		imageCheck = (ImageView)findViewById(R.id.imageCheck);
		imageCheckFirst = (ImageView)findViewById(R.id.imageCheckFirst);
		editContent = (EditText)findViewById(R.id.editContent);
		layoutFirstUse = (LinearLayout)findViewById(R.id.layoutFirstUse);
		
		// 클릭 이벤트 설정
		btnApply.setOnClickListener(onClick);
		// The SMS checkbox starts selected, so the request sends smsReceiveYn=Y unless the user
		// turns it off.
		imageCheck.setSelected(true);
		imageCheckFirst.setOnClickListener(onClick);
		imageCheck.setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnCancel).setOnClickListener(onClick);
		findViewById(R.id.layoutParents).setOnClickListener(onClick);
		// Giving layoutApply a listener makes it consume its own taps, and since its id matches no
		// case in onClick those taps do nothing.
		layoutApply.setOnClickListener(onClick);
		
		// Each extra is read only if present, so a missing ISBN leaves isbn null and doApply will
		// refuse to apply.
		if(getIntent().hasExtra("isbn"))
			isbn = getIntent().getStringExtra("isbn");
		
		if(getIntent().hasExtra("bookTitle"))
			bookTitle = getIntent().getStringExtra("bookTitle");
		
		if(getIntent().hasExtra("bookAuthor"))
			bookAuthor = getIntent().getStringExtra("bookAuthor");
		
		if(getIntent().hasExtra("bookPublisher"))
			bookPublisher = getIntent().getStringExtra("bookPublisher");
		
		if(getIntent().hasExtra("bookPubYear"))
			bookPubYear = getIntent().getStringExtra("bookPubYear");
		
		if(getIntent().hasExtra("bookPrice"))
			bookPrice = getIntent().getStringExtra("bookPrice");
		
		// 대상 도서관 가져오기
		new DataAsyncTask().execute();
		// The last library code the user used is read from shared data, and the wish-book notice
		// is shown when it equals this fixed code; CheckFirstUseAsyncTask shows the same notice
		// when that code is picked.
		String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
		if(libCode != null && libCode.equals("121026"))
		{
			LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "희망도서 신청 안내", getResources().getString(R.string.msg_gijang_wish), "확인");
		}
	}
	

	/** 신청
	 * @param v
	 */
	private void doApply(View v)
	{
		// Checks run in a fixed order and stop at the first failure, each with its own message:
		// ISBN, then the library key held in btnApply's tag, then the opinion text. For example,
		// with an ISBN but no library picked, the tag is null and the user is asked to choose a
		// library.
		if(canBtnClick)
		{
			if(isbn != null && isbn.trim().length() != 0)
			{
				if(v.getTag() == null)
					LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "알림", "대상 도서관을 선택하세요.", "확인");
				else
				{
					String libCode = (String)v.getTag();
					if(libCode != null && libCode.trim().length() != 0)
					{
						// The text is trimmed first, so an opinion of only spaces counts as empty.
						String content = editContent.getText().toString().trim();
						if(content != null && content.length() != 0)
						{
							// The order of these two arguments must match the params[0] and
							// params[1] reads in ApplyAsyncTask.
							new ApplyAsyncTask().execute(libCode, content);
						}
						else
							LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "알림", "신청 의견을 입력하세요.", "확인");
					}
					else
						LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "알림", "도서관 부호를 찾을 수 없습니다.", "확인");
				}
			}
			else
				LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
		}
	}
	
	
	/** 선택할 도서관 셋팅
	 * @param libs
	 */
	private void setLibsBtn(final ArrayList<LibBookDetailLibsVO> libs)
	{
		// Item 0 of the dropdown is a placeholder prompt, so dropdown position pos maps to libs
		// index pos - 1.
		if(libs != null && libs.size() != 0)
		{
			// 도서관 정보 셋팅
			quickAction = new QuickActionParents(getApplicationContext());
			quickAction.setAnimStyle(3);
			
			if(quickAction != null)
			{
				ActionItem actionItemInit = new ActionItem();
				actionItemInit.setTitle("대상 도서관을 선택하세요.");
				quickAction.addActionItem(actionItemInit);
				
				for(int i = 0 ; i < libs.size() ; i++)
				{
					ActionItem actionItem = new ActionItem();
					actionItem.setTitle(libs.get(i).getLibName());
					quickAction.addActionItem(actionItem);
				}
			}

			quickAction.setOnActionItemClickListener(new QuickActionParents.OnActionItemClickListener() {				
				@Override
				public void onItemClick(int pos)
				{
					// Choosing the placeholder clears the tag, so a later apply asks for a library
					// again.
					if(pos == 0)
					{
						quickAction.dismiss();
						btnSelectLib.setText("대상 도서관을 선택하세요.");
						btnApply.setTag(null);
					}
					else if (libs.size() > (pos - 1))
					{
						btnSelectLib.setText(libs.get(pos - 1).getLibName());
						quickAction.dismiss();
						// The library key stored here is what doApply reads back from the button's
						// tag and passes to ApplyAsyncTask as libCode.
						btnApply.setTag(libs.get(pos - 1).getLibKey());
						
						// A library with its notice flag set to Y shows its own wish-book notice
						// when it is picked.
						if(libs.get(pos - 1).getNoticeDisplayYN().equalsIgnoreCase("Y"))
						{
							LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "알림", libs.get(pos - 1).getWishBookNotice(), "확인");
						}
						
						// 서비스 시작 여부 체크
						new CheckFirstUseAsyncTask().execute(libs.get(pos - 1).getLibKey());
					}
				}
			});
			
			btnSelectLib.setText("대상 도서관을 선택하세요.");
		}
	}
	

	/*
	 *  선택할 대상 도서관 가져오기
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * Builds the list request from the base URL resource, the service name and the user id;
		 * encryptFromId=Y goes with the id obtained through getUserId.
		 */
		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			// 웹 URL 요청 정보
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_08_01_02_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				
			LibropiaDataVO libropiaData = MyLibData.getMyLibList(sb.toString());
			
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			// There are three outcomes: a network failure shows the communication message, a
			// result code other than Y shows the server message or a default one, and a Y result
			// fills the dropdown.
			if(libropiaData != null && libropiaData.isNetworkSuccess())
			{
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
				{
					if(libropiaData.getContent() != null)
					{
						ArrayList<LibBookDetailLibsVO> libs = (ArrayList<LibBookDetailLibsVO>)libropiaData.getContent();
						if(libs != null)
						{
							// An empty list brings up a dialog that cannot be dismissed by
							// cancelling and whose only button closes the screen; setLibsBtn then
							// does nothing, because the list is empty.
							if(libs.isEmpty())
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebSearchApplyActivity.this);
								alertDialog.setTitle("안내");
								alertDialog.setMessage("인증된 도서관이 없습니다.\n도서관 인증 후 이용하시기 바랍니다.");
								 
								alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								    	dialog.dismiss();
								    	finish();
								    }
								});
								 
								alertDialog.setCancelable(false);
								alertDialog.create();
								alertDialog.show();
							}
							
							btnSelectLib.setOnClickListener(onClick);
							setLibsBtn(libs);
							// Returning here skips the hiding of layoutContent below, which
							// happens only when a Y result carries no content.
							return;
						}
					}
					
					layoutContent.setVisibility(View.INVISIBLE);
				}
				else
				{	
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
						msg = libropiaData.getResultMsg();
					else
					{
						msg = "오류입니다.";
					}
					
					textNoData.setVisibility(View.VISIBLE);
					layoutContent.setVisibility(View.INVISIBLE);
					textNoData.setText(msg);
				}
			}
			else
			{
				textNoData.setVisibility(View.VISIBLE);
				layoutContent.setVisibility(View.INVISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	
	/*
	 *  전용 대출 서비스 시작 여부 체크
	 */
	private class CheckFirstUseAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			LibropiaDataVO libropiaData = null;
			// The library key is the only parameter; without it the task returns null and
			// onPostExecute shows the communication message.
			if(params.length >= 1)
			{
				// 대상 도서관
				String libCode = params[0];
				
				if(libCode != null)
				{
					// 웹 URL 요청 정보
					StringBuffer sb = new StringBuffer();
					sb.append(getResources().getString(R.string.url_libropia_web));
					sb.append("serviceName=MB_08_01_05_SERVICE");
					sb.append("&libCode=" + libCode);
					sb.append("&deviceType=" + getResources().getString(R.string.device_type));
						
					libropiaData = MyLibData.getFirstUseYn(sb.toString());
					// The library key is kept in the result so onPostExecute can compare it with
					// the fixed code for the notice.
					libropiaData.setOption(libCode);
				}
			}
			
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(libropiaData != null && libropiaData.isNetworkSuccess())
			{
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
				{
					if(libropiaData.getContent() != null)
					{
						String firstUseYn = (String)libropiaData.getContent();
						// Y shows the first-loan option. Any other value hides it, deselects it
						// and gives the SMS checkbox its listener back, which undoes a lock left
						// by a library picked earlier.
						if(firstUseYn != null && firstUseYn.equalsIgnoreCase("Y"))
						{
							layoutFirstUse.setVisibility(View.VISIBLE);
						}
						else
						{
							layoutFirstUse.setVisibility(View.GONE);
							imageCheckFirst.setSelected(false);
							imageCheck.setOnClickListener(onClick);
						}
						
						if((String)libropiaData.getOption() != null)
						{
							if(((String)libropiaData.getOption()).equals("121026"))
							{
								LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "희망도서 신청 안내", getResources().getString(R.string.msg_gijang_wish), "확인");
							}
						}
					}
					else
						layoutContent.setVisibility(View.INVISIBLE);
				}
				else
				{	
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
						msg = libropiaData.getResultMsg();
					else
					{
						msg = "오류입니다.";
					}
					
					textNoData.setVisibility(View.VISIBLE);
					layoutContent.setVisibility(View.INVISIBLE);
					textNoData.setText(msg);
				}
			}
			else
			{
				textNoData.setVisibility(View.VISIBLE);
				layoutContent.setVisibility(View.INVISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	
	/*
	 *  신청 처리
	 */
	private class ApplyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			canBtnClick = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... params)
		{
			LibropiaDataVO libropiaData = null;
			
			// Exactly two parameters are expected, the library key and the opinion text from
			// doApply; any other count sends nothing and returns null.
			if(params != null && params.length == 2)
			{
				// 대상 도서관
				String libCode = params[0];
				String content = params[1];
				String smsReceiveYn = null;
				String firstLoanUseYn = null;
				// The two checkbox selection states become the Y/N flags for the SMS and
				// first-loan options.
				if(imageCheck.isSelected())
					smsReceiveYn = "Y";
				else
					smsReceiveYn = "N";
				
				if(imageCheckFirst.isSelected())
					firstLoanUseYn = "Y";
				else
					firstLoanUseYn = "N";

				// 웹 URL 요청 정보
				StringBuffer sb = new StringBuffer();
				// Title, author, publisher and the opinion text go through getEncodedStr; the
				// ISBN, publication year and price are appended as they are.
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_08_01_01_SERVICE");
				sb.append("&libCode=" + libCode);
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&bookIsbn=" + isbn);
				sb.append("&bookTitle=" + LibropiaUtil.getEncodedStr(bookTitle));
				sb.append("&bookAuthor=" + LibropiaUtil.getEncodedStr(bookAuthor));
				sb.append("&bookPublisher=" + LibropiaUtil.getEncodedStr(bookPublisher));
				sb.append("&bookPubYear=" + bookPubYear);
				sb.append("&requestReason=" + LibropiaUtil.getEncodedStr(content));
				sb.append("&bookPrice=" + bookPrice);
				sb.append("&smsReceiveYn=" + smsReceiveYn);
				sb.append("&firstLoanUseYn=" + firstLoanUseYn);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
					
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			layoutProgress.setVisibility(View.GONE);
			canBtnClick = true;
			
			if(libropiaData != null && libropiaData.isNetworkSuccess())
			{
				String msg = null;
				// On a Y result the success message uses showMsgWindowFinish. Errors use
				// showMsgWindow, and since the task re-enables canBtnClick first, the user can
				// edit the form and apply again.
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y"))
				{
					msg = "신청 되었습니다.";
					LibropiaUtil.showMsgWindowFinish(WebSearchApplyActivity.this, "알림", msg, "확인");
				}
				else
				{
					
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
						msg = libropiaData.getResultMsg();
					else
					{
						msg = "오류입니다.";
					}
					
					LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "오류", msg, "확인");
				}
			}
			else
				LibropiaUtil.showMsgWindow(WebSearchApplyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

}
