/*
 * Shows a library's family member cards as swipeable pages, each with a QR code, a barcode, a name
 * and a member number, and lets the user scan a desk barcode to run smart certification for the
 * card on screen. Each onResume starts DataAsyncTask, which reads the smart-certify flag from the
 * manage DB and fetches the family cards from the server, or falls back to the local card DB. It
 * also caches the default card, then on the UI thread swaps the results into cardList and rebuilds
 * the pages through setImage. screenNum is shared by the swipe listener, the click handlers and
 * onActivityResult, and picks the card used by the info area, the member-number dialog and
 * certification. canBtnClick stays false while loading, so buttons ignore taps against a list
 * being refilled.
 */
package eco.app.libropia.v2.lib.card;

import android.Manifest;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.WindowManager.BadTokenException;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import eco.app.libropia.v2.lib.family.LibFamilyManageActivity;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.view.PagePoint;
import kr.co.obrinex.common.view.SlidingMenuLayout;
import kr.co.obrinex.common.view.SlidingMenuLayout.OnScreenSwitchListener;

public class LibCardFamilyActivity extends AppCompatActivity
{
	/* 가족 카드목록 */
	private ArrayList<UserInfoVO> cardList = new ArrayList<UserInfoVO>();
	/* 레이어 팽창기 */
	private LayoutInflater layoutInflater = null;
	/* 디바이스 해상도 계산용 */
	private DisplayMetrics dm = null;
	/* 회원 카드 정보 가로 스크롤 형태 레이아웃 */
	private SlidingMenuLayout slideMenuLayout = null;
	/* 좌우 화면 이동 포인터 출력 뷰 */
	private PagePoint drawPoint = null;
	/* 프로그레스바 레이아웃 */
	private LinearLayout layoutProgress = null;
	/* 포인트 레이아웃 */
	private LinearLayout pointLayout = null;
	/* 스마트 인증 버튼 */
	private ImageButton btnSmart = null;

	/* 도서관 코드 */
	private String libCode = null;
	/* 카드리스트 DB */
	private LibCardListDBHelper cardListHelper = null;
	/* 버튼 클릭 가능 여부 */
	private boolean canBtnClick = true;
	/* 리스트 위치 */
	private int screenNum = 0;

	/**
	 * Binds the views and click handlers, reads the last used library code from shared
	 * preferences, and sets the title from the optional "libName" extra, leaving it empty when the
	 * extra is absent. Cards are not loaded here but in onResume, so the list is fetched again
	 * each time the screen returns to the foreground, for example after LibFamilyManageActivity
	 * closes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lib_card_family);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		slideMenuLayout = (SlidingMenuLayout) findViewById(R.id.slideLayout);
		pointLayout = (LinearLayout) findViewById(R.id.pagePoint);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		btnSmart = (ImageButton)findViewById(R.id.btnSmart);

		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnManage).setOnClickListener(onClick);
		findViewById(R.id.btnUserNo).setOnClickListener(onClick);

		btnSmart.setOnClickListener(onClick);

		/* 도서관 코드를 가져온다 */
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

		// Shared by DataAsyncTask for both the server-sync path and the local fallback read.
		cardListHelper = new LibCardListDBHelper(getApplicationContext());

		/* 도서관 명을 가져온다 */
		String libName = "";

		if (getIntent().hasExtra("libName")){ libName = getIntent().getStringExtra("libName"); }

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(libName);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh task is created each time because an AsyncTask instance can be executed only
		// once.
		new DataAsyncTask().execute();
	}

	/**
	 * Single listener for the close, manage, member number and smart buttons, dispatched on the
	 * view id.
	 */
	private OnClickListener onClick = new OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnClose:
					finish();
					break;
				case R.id.btnManage:
					Intent intent = new Intent(LibCardFamilyActivity.this, LibFamilyManageActivity.class);
					startActivity(intent);
					break;
				case R.id.btnUserNo:
					// The size check keeps a stale screenNum from indexing past the list, e.g.
					// screenNum 2 with only two cards would make get(2) throw; while loading,
					// cardList is empty and canBtnClick is false, so the tap does nothing.
					if (canBtnClick && cardList.size() > screenNum)
					{
						final UserInfoVO user = cardList.get(screenNum);

						if (user != null && user.getUserName() != null && user.getLibUserNo() != null)
						{
							LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, cardList.get(screenNum).getUserName() + "님의 회원번호", user.getLibUserNo(), "확인");
						}
					}
					break;
				case R.id.btnSmart:
					if (canBtnClick)
					{
						// Devices without a camera get a notice instead of a permission request.
						// If permission is denied nothing happens; if granted, the scan result
						// comes back through onActivityResult under BARCODE_SMARTPHONE_ACTIVITY.
						if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
						{
							TedPermission.with(LibCardFamilyActivity.this)
									.setPermissions(Manifest.permission.CAMERA)
									.setPermissionListener(new PermissionListener() {
										@Override
										public void onPermissionGranted() {
											Intent i = new Intent(LibCardFamilyActivity.this, CaptureActivity.class);
											startActivityForResult(i, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
										}
										@Override
										public void onPermissionDenied(List<String> deniedPermissions) {

										}
									})
									.check();
						}
						else
						{
							LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 스마트 인증
	 */
	private class SmartCertifyAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
	{
		/**
		 * Spinner shown for the duration of the certification request and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog progressDialog = null;

		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = new ProgressDialog(LibCardFamilyActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("인증 중입니다.");

			// show and dismiss can throw when the activity window is no longer valid; the
			// exceptions are only logged so the request and the result handling still run.
			try
			{
				progressDialog.show();
			}
			catch (BadTokenException e) { LibropiaLog.show(e.getMessage()); }
			catch (IllegalArgumentException e){ LibropiaLog.show(e.getMessage()); }
		}

		/**
		 * Expects the scanned desk barcode first and the member number second, as onActivityResult
		 * passes them; the member number is sent as userBarcode and the scanned value as
		 * deskTopBarcode. The library code is re-read from shared preferences rather than taken
		 * from the field. With a null scan value no request is made and null is returned, which
		 * onPostExecute reports as a communication failure.
		 */
		protected LibropiaDataVO doInBackground(String... strData)
		{
			String userBarcode = strData[0];
			String userLibNo = strData[1];

			LibropiaDataVO libropiaData = null;

			if (userBarcode != null)
			{
				String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_06_01_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&choiceLibCode=" + libCode);
				sb.append("&userBarcode=" + userLibNo );
				sb.append("&deskTopBarcode=" + userBarcode);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));

				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}

			return libropiaData;
		}

		protected void onProgressUpdate(Integer... progress){ }

		/**
		 * Three outcomes: a successful network call with result code "y" (trimmed, any case) shows
		 * success; a successful call with any other code shows the server's message, or a generic
		 * error when that message is null or empty; a null result or failed network call shows the
		 * communication error string.
		 */
		protected void onPostExecute(LibropiaDataVO libropiaData)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (BadTokenException e) { LibropiaLog.show(e.getMessage()); }
				catch (IllegalArgumentException e) { LibropiaLog.show(e.getMessage()); }
			}

			if (libropiaData != null && libropiaData.isNetworkSuccess())
			{
				if (libropiaData.getResultCode() != null && libropiaData.getResultCode().trim().equalsIgnoreCase("y"))
				{
					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "인증 되었습니다.", "확인");
				}
				else
				{
					String msg = "오류입니다.";

					if (	libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
						msg = libropiaData.getResultMsg();

					LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "오류", msg, "확인");
				}
			}
			else
			{
				LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		protected void onCancelled(){ super.onCancelled(); }
	}

	/**
	 * 회원 카드 정보, 스마트 인증 실행 여부 등을 조회한다
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, Boolean>
	{
		/* 스마트 인증 실행 여부 */
		private String isUseSmartCertify = null;
		/* 백그라운드에서 조회한 카드목록 */
		private ArrayList<UserInfoVO> loadedList = new ArrayList<UserInfoVO>();

		/**
		 * Runs on the UI thread before the background work, emptying cardList and blocking the
		 * buttons so no handler reads a card while the list is being replaced.
		 */
		protected void onPreExecute()
		{
			super.onPreExecute();

			layoutProgress.setVisibility(View.VISIBLE);
			canBtnClick = false;
			cardList.clear();
		}

		/**
		 * Works only on loadedList, never on cardList, so the list the UI reads is changed in one
		 * step on the UI thread in onPostExecute. The smart-certify flag is looked up even when
		 * libCode is blank.
		 */
		protected Boolean doInBackground(String... strData)
		{
			boolean result = false;

			LibManageListDBHelper manageListHelper = new LibManageListDBHelper(getApplicationContext());

			/* 도서관의 스마트 인증 부분을 체크 한다 */
			UserInfoVO tempLibInfo = manageListHelper.getLibMainUserInfo(LibCardFamilyActivity.this, libCode, "L");

			if (tempLibInfo != null && tempLibInfo.getUserSmartCertify() != null)
			{
				isUseSmartCertify = tempLibInfo.getUserSmartCertify();
			}

			// With a null or blank library code neither the server nor the DB is consulted,
			// loadedList stays empty and the screen shows no cards.
			if (libCode != null && libCode.trim().length() != 0)
			{
				/* 서버에서 회원의 카드 정보를 조회한다 */
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_05_03_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&libCode=" + libCode);
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));

				LibropiaDataVO libCardData = LibData.getLibFamilyCardData(sb.toString());

				// The server list is used only when the call succeeded, the result code is "y" and
				// content is present; any other outcome falls through to the local DB branch
				// below.
				if (libCardData != null && libCardData.isNetworkSuccess() && libCardData.getResultCode() != null
						&& libCardData.getResultCode().trim().equalsIgnoreCase("y")  && libCardData.getContent() != null)
				{
					ArrayList<TempLibCardInfoVO> tempcardList;

					tempcardList = (ArrayList<TempLibCardInfoVO>) libCardData.getContent();

					// An empty server list skips the DB delete and leaves loadedList empty, so
					// nothing is shown even if cards were stored earlier.
					if (tempcardList.size() != 0)
					{
						/* 카드 정보 DB를 삭제 한다 */
						cardListHelper.deleteLibCard(libCode);

						/* 카드 정보를 DB에 저장한다 */
						for (int i = 0; i < tempcardList.size(); i++)
						{
							// Null entries are skipped, so loadedList can be shorter than the
							// server list.
							TempLibCardInfoVO tempCardInfo = tempcardList.get(i);

							if (tempCardInfo != null)
							{
								UserInfoVO user = new UserInfoVO();

								user.setLoanCount(tempCardInfo.getLoanCount());
								user.setMyStatus(tempCardInfo.getUserState());
								user.setLibUserNo(tempCardInfo.getLibUserNo());
								user.setIsDefaultYn(tempCardInfo.getIsDefaultYn());
								user.setUserNoShowType(tempCardInfo.getUserNoShowYn());
								user.setUserName(tempCardInfo.getUserName());
								user.setLoanStopDate(tempCardInfo.getLoanStopDate());
								user.setAppendixCount(tempCardInfo.getAppendixCount());

								/* 바코드, QR코드 정보를 가져온다 */
								byte[] barcodeByte = null;
								byte[] qrByte = null;
								String barcode = tempCardInfo.getBarcode();
								String qrcode = tempCardInfo.getQrcode();

								// The barcode and QR fields arrive as encoded text that
								// getDecodeImage turns into image bytes; a missing field leaves
								// the bytes null, which skips both the DB store and the bitmap for
								// that image.
								if (barcode != null){ barcodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes()); }

								if (qrcode != null){ qrByte = LibropiaUtil.getDecodeImage(qrcode.getBytes()); }

								/* 카드 정보를 DB에 저장한다 */
								if (barcodeByte != null && qrByte != null && user.getIsDefaultYn() != null && user.getIsDefaultYn().equalsIgnoreCase("Y"))
								{
									// Only the default card ("Y") with both images decoded is
									// written. The number of stored default rows decides the
									// write: 0 inserts, more than 1 deletes them all and inserts
									// one, exactly 1 updates it, so one default row is left in
									// each case.
									int count = cardListHelper.getLibCount(LibCardFamilyActivity.this, libCode, "Y");

									if (count == 0)
									{
										cardListHelper.insertInitLibCardData(LibCardFamilyActivity.this, libCode, user.getUserName(), user.getLibUserNo(), "Y", user.getUserNoShowType(), barcodeByte, qrByte);
									}
									else if (count > 1)
									{
										cardListHelper.deleteLibCard(libCode, "Y");
										cardListHelper.insertInitLibCardData(LibCardFamilyActivity.this, libCode, user.getUserName(), user.getLibUserNo(), "Y", user.getUserNoShowType(), barcodeByte, qrByte);
									}
									else
									{
										cardListHelper.updateLibCardData(LibCardFamilyActivity.this, libCode, user.getUserName(), user.getLibUserNo(), "Y", user.getUserNoShowType(), barcodeByte, qrByte);
									}
								}

								/* 바이트 데이터를 이미지로 변환한다 */
								if (qrByte != null){ user.setQrcode(BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length)); }
								// Bitmaps are decoded here on the background thread so setImage
								// only assigns them to views.
								if (barcodeByte != null){ user.setBarcode(BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length)); }

								/* 카드 정보를 추가한다 */
								loadedList.add(user);
							}
						}
					}
				}
				/* 서버에서 조회하지 못한 경우 DB정보를 가져온다 */
				else
				{
					// Fallback when the server gave no usable answer: cards previously stored for
					// this library are shown as the DB helper returns them.
					ArrayList<UserInfoVO> libcardList = cardListHelper.getLibCardList(LibCardFamilyActivity.this, libCode);

					for (int i = 0; i < libcardList.size(); i++)
					{
						loadedList.add(libcardList.get(i));
					}
				}
			}

			return result;
		}

		protected void onProgressUpdate(Integer... progress){ }

		/**
		 * The smart button is shown and wired only when the flag equals "y" in any case; otherwise
		 * it is hidden and its listener removed. The card list is then replaced and the pages
		 * rebuilt before the buttons are enabled again.
		 */
		protected void onPostExecute(Boolean result)
		{
			/* 스마트 인증 여부에 따른 스마트 버튼 활성 여부 */
			if (isUseSmartCertify != null && isUseSmartCertify.equalsIgnoreCase("y"))
			{
				btnSmart.setVisibility(View.VISIBLE);
				btnSmart.setOnClickListener(onClick);
			}
			else
			{
				btnSmart.setVisibility(View.GONE);
				btnSmart.setOnClickListener(null);
			}

			cardList.clear();
			cardList.addAll(loadedList);

			setImage();

			/* 버튼 클릭 가능 여부를 TRUE로 변경 */
			canBtnClick = true;
			layoutProgress.setVisibility(View.GONE);
		}

		protected void onCancelled(){ super.onCancelled(); }
	}

	/**
	 * 회원 카드 정보 화면을 구성한다
	 */
	@SuppressWarnings("deprecation")
	public void setImage()
	{
		// Rebuilds every page from cardList: one horizontal row with a cell per card, each cell as
		// wide as layoutSlideParent's current width so one card fills a page.
		slideMenuLayout.removeAllViews();

		LinearLayout slideParentLayout = (LinearLayout) findViewById(R.id.layoutSlideParent);

		LinearLayout horizontalLayout = new LinearLayout(getApplicationContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams btnParam = new LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		btnParam.width = slideParentLayout.getWidth();

		int viewCount = cardList.size();

		/* 좌우 움직임 포인터를 그려준다 */
		drawPoint = new PagePoint(getApplicationContext());
		drawPoint.setPageCount(viewCount);
		// PagePoint counts pages from 1 while screenNum counts from 0; screenNum is kept across
		// reloads, so after a refresh the same page index is marked.
		drawPoint.setCurrentPage(screenNum + 1);

		if (pointLayout.getChildCount() != 0){ pointLayout.removeAllViews(); }

		pointLayout.addView(drawPoint);

		/* 1개 이상의 페이지를 가지고 있을때만 페이지 포인터 표출 */
		if (viewCount > 1) { pointLayout.setVisibility(View.VISIBLE); }
		else { pointLayout.setVisibility(View.INVISIBLE); }

		// The sliding layout is told the page count so its swipe positions match the number of
		// cells added below.
		slideMenuLayout.setLayoutCount(viewCount);

		for (int i = 0; i < viewCount; i++)
		{
			// Final so the cell's click listener captures this card.
			final UserInfoVO member = cardList.get(i);

			View v = layoutInflater.inflate(R.layout.lib_card_family_cell, null);

			if (member != null)
			{
				// A card missing an image keeps the layout's default image for that slot.
				if (member.getQrcode() != null) ((ImageView) v.findViewById(R.id.imageQr)).setImageBitmap(member.getQrcode());
				if (member.getBarcode() != null) ((ImageView) v.findViewById(R.id.imageBarcode)).setImageBitmap(member.getBarcode());

				if (member.getUserNoShowType() != null && member.getUserNoShowType().equalsIgnoreCase("y"))
				{
					((TextView) v.findViewById(R.id.textPw)).setTransformationMethod(null);
				}
				else
				{
					((TextView) v.findViewById(R.id.textPw)).setTransformationMethod(new PasswordTransformationMethod());
				}

				((TextView) v.findViewById(R.id.textIdTitle)).setText("성      명");
				((TextView) v.findViewById(R.id.textPwTitle)).setText("회원번호");

				if (member.getUserName() != null){ ((TextView) v.findViewById(R.id.textId)).setText(member.getUserName()); }
				else { ((TextView) v.findViewById(R.id.textId)).setText(""); }

				if (member.getLibUserNo() != null){ ((TextView) v.findViewById(R.id.textPw)).setText(member.getLibUserNo()); }
				else { ((TextView) v.findViewById(R.id.textPw)).setText(member.getLibUserNo()); }

				// Tapping a card opens the full member card with the "libUserNo" extra; a null or
				// blank number shows a notice instead.
				v.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (member.getLibUserNo() == null || member.getLibUserNo().trim().length() == 0)
						{
							LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "회원 번호를 알 수 없습니다.", "확인");
						}
						else
						{
							Intent intent = new Intent(LibCardFamilyActivity.this, LibMainMemberCardActivity.class);
							intent.putExtra("libUserNo", member.getLibUserNo());
							startActivity(intent);
						}
					}
				});
			}

			// All cells share one LayoutParams instance with the page width set above.
			horizontalLayout.addView(v, btnParam);
		}

		/* 스크롤 콜백 */
		OnScreenSwitchListener canCallBackCallBack = onScreenSwitchListener;

		/* 스크롤 콜백 등록 */
		slideMenuLayout.setOnScreenSwitchListener(canCallBackCallBack);

		/* 실제 화면 적용 */
		slideMenuLayout.addView(horizontalLayout);

		// Fills the loan and status area for the current page; with an empty list the area keeps
		// whatever it showed before.
		if (cardList.size() > screenNum) setUserInfo(cardList.get(screenNum));
	}

	/**
	 * 리스트 이동시 회원정보 변경
	 */
	private final OnScreenSwitchListener onScreenSwitchListener = new OnScreenSwitchListener()
	{
		// screen is the 0-based page index reported by the sliding layout. The page point is
		// updated in every case, but screenNum and the info area change only when the index lies
		// within cardList.
		public void onScreenSwitched(int screen)
		{
			drawPoint.setCurrentPage(screen + 1);

			if (cardList.size() > screen)
			{
				screenNum = screen;
				setUserInfo(cardList.get(screen));
			}
		}
	};

	/**
	 *  스크롤 이동시 회원 정보를 변경
	 *  대출 권수, 회원상태
	 */
	private void setUserInfo(UserInfoVO userInfo)
	{
		// A null card leaves the loan and status views unchanged.
		if (userInfo != null)
		{
			if (userInfo.getLoanCount() != null)
			{
				TextView textLoanCount = (TextView) findViewById(R.id.textLoanCount);
				// For example a loan count of "3" and an appendix count of "1" produce "도서 3건" and
				// "부록 1건" on two lines.
				textLoanCount.setText("도서 "  + userInfo.getLoanCount() + "건" + "\n부록 " + userInfo.getAppendixCount() + "건");
			}
			else
			{
				TextView textLoanCount = (TextView) findViewById(R.id.textLoanCount);
				textLoanCount.setText("");
			}

			if (userInfo.getMyStatus() != null)
			{
				TextView textMyStatus = (TextView) findViewById(R.id.textMyStatus);
				textMyStatus.setText(userInfo.getMyStatus());
			}
			else
			{
				TextView textMyStatus = (TextView) findViewById(R.id.textMyStatus);
				textMyStatus.setText(userInfo.getMyStatus());
			}

			/* 회원 상태가 정상이 아닌경우, 회원의 중지년월일 표출 */
			if (userInfo.getMyStatus() != null && !userInfo.getMyStatus().equals("정상")
					&& userInfo.getLoanStopDate() != null && userInfo.getLoanStopDate().trim().length() != 0)
			{
				// Reached only when the status is present and not exactly "정상" and the stop date
				// is not blank; the status turns red and the stop date is shown as "<date>까지".
				TextView textMyStatus = (TextView) findViewById(R.id.textMyStatus);
				textMyStatus.setTextColor(Color.parseColor("#ff0000"));
				TextView textStopDate = (TextView) findViewById(R.id.textStopDate);
				textStopDate.setTextColor(Color.parseColor("#ff0000"));
				textStopDate.setText(userInfo.getLoanStopDate() + "까지");
				textStopDate.setVisibility(View.VISIBLE);
			}
			else
			{
				// Any other case, including a null status or a blank stop date, resets the status
				// to black and hides the stop date.
				TextView textMyStatus = (TextView) findViewById(R.id.textMyStatus);
				textMyStatus.setTextColor(Color.parseColor("#000000"));
				TextView textStopDate = (TextView) findViewById(R.id.textStopDate);
				textStopDate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the barcode scan request is handled here; every other request code goes to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String smartPhoneCertify = data.getExtras().getString("SCAN_RESULT");

				// Scans shorter than 11 characters are ignored without a message; longer ones are
				// cut to their first 11, e.g. a 14-character scan keeps characters 0 to 10.
				if (smartPhoneCertify != null && smartPhoneCertify.length() >= 11)
				{
					smartPhoneCertify = smartPhoneCertify.substring(0, 11);

					UserInfoVO user;
					// If screenNum is past the end of the list the last card is used instead, and
					// an empty list yields null, which leads to the notice below.
					try
					{
						user = cardList.get(screenNum);
					}
					catch(IndexOutOfBoundsException e)
					{
						/* 현재 위치가 목록을 벗어나면 마지막 카드를 사용한다 */
						user = cardList.isEmpty() ? null : cardList.get(cardList.size() - 1);
					}

					if (user == null || user.getLibUserNo() == null || user.getLibUserNo().trim().length() == 0)
					{
						LibropiaUtil.showMsgWindow(LibCardFamilyActivity.this, "알림", "대출자 번호를 찾을 수 없습니다.", "확인");
					}
					else
					{
						// Starts certification with the cut scan value and the selected card's
						// member number, in the order doInBackground reads them.
						new SmartCertifyAsyncTask().execute(smartPhoneCertify, user.getLibUserNo());
					}
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
