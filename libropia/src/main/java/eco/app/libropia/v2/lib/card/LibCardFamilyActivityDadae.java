/*
 * Shows a library's member cards as horizontally swiped pages, each with a QR code, barcode, name
 * and member number, and shows loan count and status for the card on screen. Each onResume runs
 * DataAsyncTask, which fetches the card list from the web service and caches the default member's
 * card images in the local card DB. If that request fails, it falls back to the cards cached for
 * the library. The smart-certification button opens the camera scanner, and onActivityResult sends
 * the scanned code with the current card's member number in SmartCertifyAsyncTask. cardList,
 * screenNum and canBtnClick are shared between the UI thread callbacks and both tasks' UI-thread
 * steps.
 */
package eco.app.libropia.v2.lib.card;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.family.LibFamilyManageActivityDadae;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.view.PagePoint;
import kr.co.obrinex.common.view.SlidingMenuLayout;

/** 도서관 카드(바코드, QRCODE) */
public class LibCardFamilyActivityDadae extends AppCompatActivity {

	/** 카드 정보 리스트 */
	private ArrayList<UserInfoVO> cardList = new ArrayList<UserInfoVO>();
	/**
	 * Obtained in onCreate and used by setImage to inflate one lib_card_family_cell per card.
	 */
	private LayoutInflater layoutInflater = null;
	/** 화면에 대한 좌표 정보 */
	private DisplayMetrics dm = null;
	/** 좌우 스크롤 네비게이션  */
	private SlidingMenuLayout slideMenuLayout = null;
	/** 현재 보고 있는 페이지 정보  */
	private PagePoint drawPoint = null;
	/** 로딩 프로그레스바 */
	private LinearLayout layoutProgress = null;
	/** 스크롤 페이지 정보가 표시되는 영역 */
	private LinearLayout pointLayout = null;
	/** 스마트 인증 버튼 */
	private Button btnSmart = null;

	/**
	 * Read from shared data in onCreate; DataAsyncTask queries the server or the DB only when this
	 * is non-blank, so a missing code yields an empty card list.
	 */
	private String libCode = null;
	/** 기본 회원 카드 관리 DB 헬퍼 */
	private LibCardListDBHelper cardListHelper = null;

	/**
	 * Cleared in DataAsyncTask.onPreExecute and set again in onPostExecute, so the smart and
	 * member-number buttons ignore taps while cardList is emptied and rebuilt.
	 */
	private boolean canBtnClick = true;
	/** 현재 화면의 위치 */
	private int screenNum = 0;

	/** 버튼 클릭 이벤트 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Close and manage act at once; the other two cases also check canBtnClick.
			switch (v.getId()) {
			case R.id.btnClose: // 닫기
				finish();
				break;
            case R.id.btnManage:// 회원 관리
                Intent intent = new Intent(LibCardFamilyActivityDadae.this, LibFamilyManageActivityDadae.class);
                startActivity(intent);
                break;
			case R.id.btnSmart:// 스마트 인증
				if (canBtnClick) {
					// Devices without a camera get a message instead of a permission prompt.
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA)) {
						// The scanner starts only from onPermissionGranted; a denial leaves the
						// screen as it is.
						TedPermission.with(LibCardFamilyActivityDadae.this)
								.setPermissions(Manifest.permission.CAMERA)
								.setPermissionListener(new PermissionListener() {
									@Override
									public void onPermissionGranted() {
										Intent smartIntent = new Intent(
												LibCardFamilyActivityDadae.this,
												CaptureActivity.class);
										// The request code BARCODE_SMARTPHONE_ACTIVITY must match the check in
										// onActivityResult, or the scan result is passed to super
										// and ignored.
										startActivityForResult(smartIntent,
												GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
									}
									@Override
									public void onPermissionDenied(List<String> deniedPermissions) {
									}
								}).check();
					} else {
						LibropiaUtil.showMsgWindow(
								LibCardFamilyActivityDadae.this, "알림",
								"카메라 기능을 사용할 수 없습니다.", "확인");
					}
				}
				break;
			case R.id.btnUserNo: // 회원번호 보기
				if (canBtnClick) {
					// cardList can be empty here, either after a load returned nothing or while a
					// reload is running, so screenNum is checked against its size before indexing.
					if (cardList.size() > screenNum) {
						UserInfoVO user = cardList.get(screenNum);
						if (user != null && user.getUserName() != null
								&& user.getLibUserNo() != null) {
							// The dialog title is the name followed by "님의 회원번호", and the body is
							// the member number.
							LibropiaUtil.showMsgWindow(
									LibCardFamilyActivityDadae.this,
									cardList.get(screenNum).getUserName()
											+ "님의 회원번호", user.getLibUserNo(), "확인");
						}
					}
				}
				break;
			}
		}
	};
	/** 좌우 스크롤 네비게이션에 따른 뷰페이지 갱신 이벤트 */
	private final SlidingMenuLayout.OnScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.OnScreenSwitchListener() {
		@Override
		public void onScreenSwitched(int screen) {
			// PagePoint counts pages from 1 while the slider counts screens from 0; for example,
			// swiping to screen 2 highlights page 3.
			drawPoint.setCurrentPage(screen + 1);
			// screenNum is only moved to an index that exists, so other handlers can use it after
			// the same size check.
			if (cardList.size() > screen) {
				screenNum = screen;
				setUserInfo(cardList.get(screen));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_card_family_dadae);

		// Stored for setImage, which inflates cells outside any parent view.
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		slideMenuLayout = (SlidingMenuLayout) findViewById(R.id.slideLayout);
		pointLayout = (LinearLayout) findViewById(R.id.pagePoint);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		btnSmart = (Button) findViewById(R.id.btnSmart);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnManage).setOnClickListener(onClick);
		findViewById(R.id.btnUserNo).setOnClickListener(onClick);
		btnSmart.setOnClickListener(onClick);

		// The library code is stored in shared data under the key named by the
		// last_user_use_lib_code string resource.
		libCode = LibropiaUtil.getSharedData(
				getApplicationContext(),
				getResources()
						.getString(R.string.last_user_use_lib_code));

		// Shared with DataAsyncTask, which reads and writes the cached cards through it.
		cardListHelper = new LibCardListDBHelper(getApplicationContext());
		String libName = "";
		// The title is the "libName" extra, or blank when the intent has none.
		if (getIntent().hasExtra("libName")) {
			libName = getIntent().getStringExtra("libName");
		}
		((TextView) findViewById(R.id.textTitle)).setText(libName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from family management or the member card screen
		// reloads the cards from the server.
		new DataAsyncTask().execute();
	}
	/**
	 * 회원 카드 리스트 정보 화면에 표시
	 */
	public void setImage() {
		// Each call rebuilds all pages from cardList, so old cells are removed first.
		slideMenuLayout.removeAllViews();
		LinearLayout slideParentLayout = (LinearLayout) findViewById(R.id.layoutSlideParent);
		LinearLayout horizontalLayout = new LinearLayout(
				getApplicationContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Every cell is given the width of the slide parent, so one card fills one page; this
		// relies on that parent having already been laid out.
		btnParam.width = slideParentLayout.getWidth();
		int viewCount = cardList.size();
		// A fresh PagePoint replaces the one already in pointLayout, and onScreenSwitchListener
		// updates this new instance.
		drawPoint = new PagePoint(getApplicationContext());
		drawPoint.setPageCount(viewCount);
		drawPoint.setCurrentPage(screenNum + 1);
		if(pointLayout.getChildCount()!=0){
	        pointLayout.removeAllViews();
	    }
	    pointLayout.addView(drawPoint);
	    // The page dots are shown only when there are two or more cards.
	    if(viewCount>1){
    		pointLayout.setVisibility(View.VISIBLE);
		} else {
			pointLayout.setVisibility(View.INVISIBLE);
		}
	    // Tells the slider how many pages to expect before the cells are added.
	    slideMenuLayout.setLayoutCount(viewCount);
		for (int i = 0; i < viewCount; i++) {
			final UserInfoVO member = cardList.get(i);
			View v = layoutInflater.inflate(R.layout.lib_card_family_cell, null);
			if (member != null) {
				if (member.getQrcode() != null) {
					((ImageView) v.findViewById(R.id.imageQr)).setImageBitmap(member.getQrcode());
				}
				
				if (member.getBarcode() != null) {
					((ImageView) v.findViewById(R.id.imageBarcode)).setImageBitmap(member.getBarcode());
				}

				// A show type of "y" (any case) displays the member number plainly; any other
				// value, including null, masks it with password dots.
				if (member.getUserNoShowType() != null && member.getUserNoShowType().equalsIgnoreCase("y")) {
					((TextView) v.findViewById(R.id.textPw)).setTransformationMethod(null);
				} else {
					((TextView) v.findViewById(R.id.textPw)).setTransformationMethod(new PasswordTransformationMethod());
				}
				
				// 성명
				((TextView) v.findViewById(R.id.textIdTitle)).setText("성      명");
				((TextView) v.findViewById(R.id.textPwTitle)).setText("회원번호");
				if (member.getUserName() != null) {
					((TextView) v.findViewById(R.id.textId)).setText(member.getUserName());
				} else {
					((TextView) v.findViewById(R.id.textId)).setText("");
				}
				
				// 회원번호
				if (member.getLibUserNo() != null) {
					((TextView) v.findViewById(R.id.textPw)).setText(member
							.getLibUserNo());
				} else {
					((TextView) v.findViewById(R.id.textPw)).setText(member
							.getLibUserNo());
				}
				
				// Tapping a card opens LibMainMemberCardActivity with its member number, or shows
				// a message when the number is null or blank.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (member.getLibUserNo() == null || member.getLibUserNo().trim().length()==0) {
							
							LibropiaUtil.showMsgWindow(
									LibCardFamilyActivityDadae.this, "알림",
									"회원 번호를 알 수 없습니다.", "확인");
						} else{
							Intent intent = new Intent(
									LibCardFamilyActivityDadae.this,
									LibMainMemberCardActivity.class);
							intent.putExtra("libUserNo", member.getLibUserNo());
							startActivity(intent);
						}
					}
				});
			}

			horizontalLayout.addView(v, btnParam);
		}
		
		// screenNum is kept from before the reload, so the page dots and the info panel stay on
		// the same index when it is still within the new list.
		slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
		slideMenuLayout.addView(horizontalLayout);
		if (cardList.size() > screenNum) {
			setUserInfo(cardList.get(screenNum));
		}
	}
	/**
	 * 대출 정보, 회원 상태 화면에 표시
	 * @param userInfo 회원 정보
	 */
	private void setUserInfo(UserInfoVO userInfo){
		// A null entry leaves the loan and status views as they were.
		if (userInfo != null) {
			// The loan text has two lines; for example, loan count "3" and appendix count "1" give
			// "도서 3건" and then "부록 1건".
			if (userInfo.getLoanCount() != null) {
				((TextView) findViewById(R.id.textLoanCount))
						.setText("도서 "
								+ userInfo.getLoanCount()
								+ "건\n부록 "+userInfo.getAppendixCount()+"건");
			} else {
				((TextView) findViewById(R.id.textLoanCount)).setText("");
			}

			if (userInfo.getMyStatus() != null) {
				((TextView) findViewById(R.id.textMyStatus)).setText(userInfo
						.getMyStatus());
			} else {
				((TextView) findViewById(R.id.textMyStatus)).setText(userInfo
						.getMyStatus());
			}
			// A null status or "정상" is drawn in black with no stop date; otherwise red is used
			// only when a non-blank stop date exists.
			if (userInfo.getMyStatus() == null
					|| userInfo.getMyStatus().equals("정상")) {
				((TextView) findViewById(R.id.textMyStatus))
						.setTextColor(Color.parseColor("#000000"));
				((TextView) findViewById(R.id.textStopDate))
						.setVisibility(View.GONE);
			} else {
				// For example, a stop date of "D" shows "D까지" in red beside a red status.
				if (userInfo.getLoanStopDate() != null
						&& userInfo.getLoanStopDate().trim().length() != 0) {
					((TextView) findViewById(R.id.textMyStatus))
							.setTextColor(Color.parseColor("#ff0000"));
					((TextView) findViewById(R.id.textStopDate))
							.setTextColor(Color.parseColor("#ff0000"));
					((TextView) findViewById(R.id.textStopDate))
							.setText(userInfo.getLoanStopDate()
									+ "까지");
					((TextView) findViewById(R.id.textStopDate))
							.setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(R.id.textMyStatus))
							.setTextColor(Color.parseColor("#000000"));
					((TextView) findViewById(R.id.textStopDate))
							.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanner returns its text in the "SCAN_RESULT" extra.
		if (requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY) {// 스마트 폰 인증
			if (resultCode == RESULT_OK) {
				String smartPhoneCertify = data.getExtras().getString(
						"SCAN_RESULT");
				// Scans shorter than 11 characters are ignored without a message; longer ones keep
				// only their first 11 characters, so a 14-character code sends its first 11.
				if (smartPhoneCertify != null && smartPhoneCertify.length()>=11) {
					smartPhoneCertify = smartPhoneCertify.substring(0, 11);
					// Certification is always for the card on the current page, guarded in case
					// the list is empty.
					UserInfoVO user = cardList.size() > screenNum ? cardList.get(screenNum) : null;
					if (user != null && user.getLibUserNo() != null
							&& user.getLibUserNo().trim().length() != 0) {
						/* 스마트폰 인증 */
						new SmartCertifyAsyncTask().execute(
								smartPhoneCertify,
								user.getLibUserNo());
					} else {
						// Shown when the current card has no usable member number, so no request
						// is sent.
						LibropiaUtil.showMsgWindow(
								LibCardFamilyActivityDadae.this, "알림",
								"대출자 번호를 찾을 수 없습니다.", "확인");
					}
				}
			}
		} else {
			// Any request code other than BARCODE_SMARTPHONE_ACTIVITY is passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/** 스마트 폰 인증 AsyncTask */
	private class SmartCertifyAsyncTask extends
			AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LibCardFamilyActivityDadae.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");
			// show can fail if the activity window is gone; the exception is only logged, and the
			// request still runs.
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// The arguments arrive in the order passed to execute: the scanned code first, then
			// the member number.
			String userBarcode = strData[0];
			String userLibNo = strData[1];

			LibropiaDataVO libropiaData = null;
			if (userBarcode != null) {
				// The library code is read again from shared data here rather than taken from the
				// activity field.
				String libCode = LibropiaUtil.getSharedData(
						getApplicationContext(),
						getResources().getString(
								R.string.last_user_use_lib_code));

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_06_01_SERVICE");
				sb.append("&userId="
						+ LibropiaUtil.getUserId(getApplicationContext(), true,
								true));
				sb.append("&encryptFromId=Y");
				sb.append("&choiceLibCode=" + libCode);
				// The member number goes in userBarcode and the scanned code in deskTopBarcode,
				// the reverse of the local variable names.
				sb.append("&userBarcode=" + userLibNo);
				sb.append("&deskTopBarcode=" + userBarcode);
				sb.append("&deviceType="
						+ getResources().getString(R.string.device_type));
				// A null result, which also occurs when the scanned code is null, is reported in
				// onPostExecute as a communication error.
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Dismissing is guarded the same way as showing, because the window may have gone
			// while the request ran.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			// Network failure gives the communication-error message; a result code of "y" gives
			// success; any other code shows the server's message, or "오류입니다." when that message is
			// empty.
			if (libropiaData != null && libropiaData.isNetworkSuccess()) {
				if (libropiaData.getResultCode() != null
						&& libropiaData.getResultCode().trim().equalsIgnoreCase("y")) {
					LibropiaUtil.showMsgWindow(
							LibCardFamilyActivityDadae.this,
							"알림", "인증 되었습니다.",
							"확인");
				} else {
					String msg = "오류입니다.";
					if (libropiaData.getResultMsg() != null
							&& libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(
							LibCardFamilyActivityDadae.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(
						LibCardFamilyActivityDadae.this,
						"오류",
						getResources().getString(
                                R.string.msg_can_not_communication),
						"확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}
	/** 회원 카드 정보를 갱신 하는 AsyncTask */
	private class DataAsyncTask extends
			AsyncTask<String, Integer, Boolean> {
		/**
		 * Taken from the locally stored main user info; onPostExecute shows the smart button only
		 * when this is "y" in any case.
		 */
		private String isUseSmartCertify = null;
		/**
		 * Filled off the UI thread and copied into cardList only in onPostExecute, so the
		 * background step never touches cardList.
		 */
		private ArrayList<UserInfoVO> loadedList = new ArrayList<UserInfoVO>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress overlay and the disabled buttons stay in effect until onPostExecute.
			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
			cardList.clear();
		}

		@Override
		protected Boolean doInBackground(String... strData) {
			Boolean result = false;
			LibManageListDBHelper manageListHelper = new LibManageListDBHelper(
					getApplicationContext());
			// Reads the main user record for this library from the local manage-list DB.
			UserInfoVO tempLibInfo = manageListHelper.getLibMainUserInfo(
					LibCardFamilyActivityDadae.this, libCode,"L");
			if (tempLibInfo != null
					&& tempLibInfo.getUserSmartCertify() != null) {// 스마트
																	// 인증을
																	// 사용하는지
				isUseSmartCertify = tempLibInfo.getUserSmartCertify();
			}

			// With a blank library code, neither the server nor the cache is read, so loadedList
			// stays empty.
			if (libCode != null && libCode.trim().length() != 0) {// 도서관 코드가 있을 때
				StringBuffer sb = new StringBuffer();
				sb.append(
						getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_05_03_SERVICE");
				sb.append("&userId="
						+ LibropiaUtil.getUserId(
								getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&libCode=" + libCode);
				sb.append("&deviceType="
						+ getResources().getString(
								R.string.device_type));
				LibropiaDataVO libCardData = LibData.getLibFamilyCardData(sb
						.toString());
				// The server reply counts as valid only with network success, a result code of "y"
				// and non-null content.
				if (libCardData != null && libCardData.isNetworkSuccess()
						&& libCardData.getResultCode() != null
						&& libCardData.getResultCode().trim().equalsIgnoreCase("y")
						&& libCardData.getContent() != null) {// 서버
																			// 응답
																			// 정상
					ArrayList<TempLibCardInfoVO> tempcardList = (ArrayList<TempLibCardInfoVO>) libCardData
							.getContent();
					// An empty server list leaves the DB cache untouched and shows no cards.
					if (tempcardList.size() != 0) {
						cardListHelper.deleteLibCard(libCode);
						for (int i = 0; i < tempcardList.size(); i++) {
							TempLibCardInfoVO tempCardInfo = tempcardList
									.get(i);
							if (tempCardInfo != null) {
								UserInfoVO user = new UserInfoVO();
								user.setLoanCount(tempCardInfo
										.getLoanCount());
								user.setMyStatus(tempCardInfo
										.getUserState());
								user.setLibUserNo(tempCardInfo
										.getLibUserNo());
								user.setIsDefaultYn(tempCardInfo
										.getIsDefaultYn());
								user.setUserNoShowType(tempCardInfo
										.getUserNoShowYn());
								user.setUserName(tempCardInfo
										.getUserName());
								user.setLoanStopDate(tempCardInfo
										.getLoanStopDate());
								user.setAppendixCount(tempCardInfo
										.getAppendixCount());
								// The barcode and QR images arrive as strings and are turned into
								// image bytes by LibropiaUtil.getDecodeImage.
								byte[] barcodeByte = null;
								byte[] qrByte = null;
								
								String barcode = tempCardInfo.getBarcode();
								String qrcode = tempCardInfo.getQrcode();
								
								if (barcode != null) {
									barcodeByte = LibropiaUtil
											.getDecodeImage(barcode
													.getBytes());
								}
								
								if (qrcode != null) {
									qrByte = LibropiaUtil
											.getDecodeImage(qrcode
													.getBytes());
								}
								// Only the default member with both images decoded is written to
								// the card DB. The number of default rows decides how: 0 inserts,
								// more than 1 deletes those rows and inserts one, and exactly 1
								// updates it in place.
								if (barcodeByte != null
										&& qrByte != null
										&& user.getIsDefaultYn() != null
										&& user.getIsDefaultYn()
												.equalsIgnoreCase("Y")) {
									int count = cardListHelper
											.getLibCount(
													LibCardFamilyActivityDadae.this,
													libCode, "Y");// 기본 회원
																	// count
																	// 조회
									if (count == 0) {
										cardListHelper
												.insertInitLibCardData(
														LibCardFamilyActivityDadae.this,
														libCode,
														user.getUserName(),
														user.getLibUserNo(),
														"Y",
														user.getUserNoShowType(),
														barcodeByte, qrByte);
									} else if (count > 1) {
										cardListHelper.deleteLibCard(
												libCode, "Y");
										cardListHelper
												.insertInitLibCardData(
														LibCardFamilyActivityDadae.this,
														libCode,
														user.getUserName(),
														user.getLibUserNo(),
														"Y",
														user.getUserNoShowType(),
														barcodeByte, qrByte);
									} else {
										cardListHelper
												.updateLibCardData(
														LibCardFamilyActivityDadae.this,
														libCode,
														user.getUserName(),
														user.getLibUserNo(),
														"Y",
														user.getUserNoShowType(),
														barcodeByte, qrByte);
									}
								}

								// Bitmaps are built for every member whose image bytes decoded,
								// default or not; missing images leave the cell's ImageView
								// unchanged.
								if (qrByte != null) {
									user.setQrcode(BitmapFactory
											.decodeByteArray(qrByte, 0,
													qrByte.length));
								}
								
								if (barcodeByte != null) {
									user.setBarcode(BitmapFactory
											.decodeByteArray(barcodeByte, 0,
													barcodeByte.length));
								}

								// Each non-null server entry becomes a card, in server order.
								loadedList.add(user);
							}
						}
					}
				} else {// 서버 응답 실패
					// When the server reply is not valid, the cards cached for this library are
					// shown instead.
					ArrayList<UserInfoVO> libcardList = cardListHelper
							.getLibCardList(
									LibCardFamilyActivityDadae.this,
									libCode);
					for (int i = 0; i < libcardList.size(); i++) {
						loadedList.add(libcardList.get(i));
					}
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The smart button's listener is removed when it is hidden and attached again when it
			// is shown.
			if (isUseSmartCertify != null
					&& isUseSmartCertify.equalsIgnoreCase("y")) {
				btnSmart.setVisibility(View.VISIBLE);
				btnSmart.setOnClickListener(onClick);
			} else {
				btnSmart.setVisibility(View.GONE);
				btnSmart.setOnClickListener(null);
			}

			// cardList is replaced wholesale on the UI thread before setImage rebuilds the pages
			// from it.
			cardList.clear();
			cardList.addAll(loadedList);
			setImage();
			// Buttons are enabled again only after the new pages exist, so screenNum checks run
			// against the new list.
			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Cancelling leaves the progress overlay visible and the buttons disabled, since
			// onPostExecute never runs.
			super.onCancelled();

		}
	}
}
