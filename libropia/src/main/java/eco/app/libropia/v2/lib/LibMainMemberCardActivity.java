package eco.app.libropia.v2.lib;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the member card for the libUserNo passed in the intent. Tapping the card closes the
 * screen.
 */
public class LibMainMemberCardActivity extends AppCompatActivity{

	// 도서관 관리 DB
	private LibManageListDBHelper manageListHelper = null;
	// 도서관 회원카드 DB
	private LibCardListDBHelper cardListHelper = null;
	
	private View layoutProgress = null;	//프로그래스 바
	/**
	 * Set only from the "libUserNo" intent extra. Without it no lookup runs and the card stays
	 * empty.
	 */
	private String libUserNo = null; //도서관관리번호
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_main_content_card_card_portrait); // 메인레이아웃 설정
		
		// 도서관 관리 DB
		manageListHelper = new LibManageListDBHelper(this.getApplicationContext());

		// 도서관 회원카드 DB
		cardListHelper = new LibCardListDBHelper(this.getApplicationContext());

		// 프로그래스바
		this.layoutProgress = findViewById(R.id.layoutProgress);

		// 회원카드
		View layoutCard = findViewById(R.id.layoutCard);
		
		layoutCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				LibMainMemberCardActivity.this.finish();
			}
		});
		
		// 메인화면에서 던진 데이터 확인
		if(this.getIntent().hasExtra("libUserNo")){
			this.libUserNo = this.getIntent().getStringExtra("libUserNo");
		} else {
			// 데이터가 없는 경우 처리 안함
		}
		
		// 데이터가 없는 경우 취소
		if(this.libUserNo == null || this.libUserNo.trim().length() == 0) {
			// 처리 안함
		}else {
			//회원정보 조회
			new LibCardAsyncTask().execute();
		}
	}
	
	
	/**
	 * 화면에 회원카드 정보 표시
	 * @param libCard 회원카드 정보
	 */
	private void setLibCard(UserInfoVO libCard) {

		// 초기화
		TextView textId = (TextView)this.findViewById(R.id.textId);      //성명
		// textPw holds the member number, not a password. It is masked unless the show type allows
		// it.
		TextView textPw = (TextView)this.findViewById(R.id.textPw);      //회원번호
		TextView textIdTitle = (TextView)this.findViewById(R.id.textIdTitle); //성명 title
		TextView textPwTitle = (TextView)this.findViewById(R.id.textPwTitle); //회원번호 title
		
		
		// 회원번호 노출 여부에 따른 텍스트표시 형태 설정
		if (libCard.getUserNoShowType() != null && libCard.getUserNoShowType().equalsIgnoreCase("y")){
			// Only "y", in any case, shows the number in plain text. Null or any other value masks
			// it.
			textPw.setTransformationMethod(null);	
		}
		else{
			textPw.setTransformationMethod(new PasswordTransformationMethod());
		}
		
		textIdTitle.setText("성      명");
		textPwTitle.setText("회원번호");
		
		// 성명 적용
		textId.setText(libCard.getUserName());
		
		// 회원번호 적용
		textPw.setText(libCard.getLibUserNo());
		
		// QRcode 적용
		((ImageView)findViewById(R.id.imageQr)).setImageBitmap(libCard.getQrcode());
		
		// Barcode 적용
		((ImageView)findViewById(R.id.imageBarcode)).setImageBitmap(libCard.getBarcode());
			
	}
	

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 회원카드 정보 조회 AsyncTask
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	private class LibCardAsyncTask extends AsyncTask<String, Integer, UserInfoVO> {
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// 이벤트 핸들러 
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			// Runs on the UI thread before the background work. It is hidden again in
			// onPostExecute.
			LibMainMemberCardActivity.this.layoutProgress.setVisibility(View.VISIBLE); // 프로그래스바 출력
		}

		/**
		 * 백그라운드 작업 
		 * @param strData 사용하지 않음
		 * @return UserInfoVO : 회원카드 정보
		 */
		@Override
		protected UserInfoVO doInBackground(String... strData) {
			
			////////// 반환객체 ////////////////
			UserInfoVO libCard = null; // 회원카드 정보
			
			////////// 전처리 및 데이터 조회 ////////////////
			do {
				
				////////////////// 마지막 선택 도서관정보 조회 //////////////////
				String libCode = LibropiaUtil.getSharedData(LibMainMemberCardActivity.this.getApplicationContext(), LibMainMemberCardActivity.this.getResources().getString(R.string.last_user_use_lib_code));
				
				// The library is the last one the user used, read from shared data. Without it the
				// result is null and nothing is shown.
				if (libCode == null || libCode.trim().length() == 0) {break;}
				

				// DB에서 회원정보 조회
				libCard = manageListHelper.getLibMainUserInfo(LibMainMemberCardActivity.this, libCode, "L");
				

				// 도서관정보 조회
				LibInfoVO libInfoVO = manageListHelper.getLib(libCode);
				// libInfoVO is looked up before this check and may be null; then the default
				// service name is used.
				if (libCard == null) {break;}

				// 회원정보가 있다면, 
				libCard.setLibCode(libCode); // 도서관 코드 설정
				
				// Without a "Y" agreement this breaks with a non-null libCard, so the card is
				// still shown using only the DB values.
				if(libCard.getIsLibAgree() == null || !libCard.getIsLibAgree().trim().equalsIgnoreCase("Y")) {
					break;
				}
				
				if(LibMainMemberCardActivity.this.libUserNo == null || LibMainMemberCardActivity.this.libUserNo.trim().length() == 0) {
					break;
				}
				
				
				//////////////////// 회원 카드 정보 조회/////////////////////////
				
				StringBuffer sb = new StringBuffer();
				
				
				//		MB_04_04_01_SERVICE : 메인화면 회원카드 조회
				//		- 접속정보: 회원정보
				//		- parameter : userId, libCode, libUserNo
					
				//		MB_04_04_03_SERVICE : 메인화면 회원카드 조회 (통합회원인 경우)
				//		- 접속정보: 회원정보
				//		- parameter : userId, libCode, libUserNo
				
				// url
				sb.append(LibMainMemberCardActivity.this.getResources().getString(R.string.url_libropia_web));

				//메뉴정보
				if (libInfoVO != null && libInfoVO.getIsAssocMemberYn() != null && libInfoVO.getIsAssocMemberYn().equalsIgnoreCase("Y")) {
					// Libraries flagged as associated members use the integrated-member service.
					sb.append("serviceName=MB_04_04_03_SERVICE"); //메뉴코드	
				}
				else {
					sb.append("serviceName=MB_04_04_01_SERVICE"); //메뉴코드
				}
				sb.append("&userId=" + LibropiaUtil.getUserId(LibMainMemberCardActivity.this.getApplicationContext(), true, true)); //사용자아이디
				sb.append("&encryptFromId=Y"); //암호화여부
				sb.append("&libCode=" + libCode); //도서관코드
				
				//사용자 도서관관리번호
				try {
					// UTF-8 is always supported in Java, so the unencoded branch does not run in
					// practice.
					sb.append("&libUserNo=" + URLEncoder.encode(LibMainMemberCardActivity.this.libUserNo, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					sb.append("&libUserNo=" + LibMainMemberCardActivity.this.libUserNo);
				}
				sb.append("&deviceType=" + LibMainMemberCardActivity.this.getResources().getString(R.string.device_type)); //디바이스타입
				
				
				//////////////////////////////데이터 조회 메소드 호출/////////////////////////
				LibropiaDataVO libCardData = LibData.getLibCardData(sb.toString()); //웹서버의 데이터 조회
					
				////////////////////// 회원카드 데이터 처리 //////////////////
				
				if (libCardData != null && libCardData.isNetworkSuccess()
						&& libCardData.getResultCode() != null
						&& libCardData.getResultCode().trim().equalsIgnoreCase("y")
						&& libCardData.getContent() != null) {
					
					// Assumes getLibCardData stores a TempLibCardInfoVO as content; any other type
					// throws ClassCastException here.
					TempLibCardInfoVO tempCardInfo = (TempLibCardInfoVO)libCardData.getContent();
					
					if (tempCardInfo != null) {
						
						libCard.setLoanCount(tempCardInfo.getLoanCount());   //대출권수
						libCard.setMyStatus(tempCardInfo.getUserState());    //회원상태
						libCard.setUserName(tempCardInfo.getUserName());     //성명
						libCard.setUserNoShowType(tempCardInfo.getUserNoShowYn()); // 회원번호 노출 여부
						libCard.setAppendixCount(tempCardInfo.getAppendixCount());//부록자료권수
						
						// Both stay null when the server sends no image, and the existing libCard
						// images are then kept.
						byte[] barcodeByte = null;
						byte[] qrByte = null;
						
						// 회원 바코드와 QR코드
						String barcode = tempCardInfo.getBarcode();
						String qrcode = tempCardInfo.getQrcode();

						// 바코드 설정
						if(barcode != null) {
							// 바이트 배열 디코딩
							barcodeByte = LibropiaUtil.getDecodeImage(barcode.getBytes());
						}
						// QR코드 설정
						if(qrcode != null) {
							// 바이트 배열 디코딩
							qrByte = LibropiaUtil.getDecodeImage(qrcode.getBytes());
						}
						
						// QR코드 설정
						if(qrByte != null) {
							// BitmapFactory returns null for bytes it cannot decode, which leaves
							// this image empty.
							libCard.setQrcode(BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length));
						}
						
						// Barcode 설정
						if(barcodeByte != null) {
							libCard.setBarcode(BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length));
						}
					}
					
				}else {
					
					// JSON조회 실패시 플랫폼 자체 회원 정보 처리
					
					UserInfoVO userInfo = cardListHelper.getUserLibInfo(LibMainMemberCardActivity.this, libCode, LibMainMemberCardActivity.this.libUserNo, "Y");
					
					// Fallback to the locally stored card. Loan count and status come only from
					// the server, so they are blanked.
					libCard.setLoanCount("");   	// 대출권수
					libCard.setMyStatus("");    	// 회원상태
					libCard.setUserName(userInfo.getUserName());     	// 성명
					libCard.setBarcode(userInfo.getBarcode());         	// Barcode
					libCard.setQrcode(userInfo.getQrcode());                        // QR코드
					libCard.setUserNoShowType(userInfo.getUserNoShowType()); // 회원번호 노출 여부
				}

			} while(false);
			
			// Null only when no library code is stored or the DB has no member info.
			return libCard;
		}
		
		/**
		 * 프로세스 업데이트
		 * @param progress 현재 진행율
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		/**
		 * 백그라운드 작업 후 동작
		 * @param libCard 회원카드 정보
		 */
		@Override
		protected void onPostExecute(UserInfoVO libCard) {
			// Hidden even when libCard is null, so the progress bar never stays visible.
			LibMainMemberCardActivity.this.layoutProgress.setVisibility(View.GONE); // 프로그래스바 감춤
			
			// 정보가 있는 경우에만 처리
			if(libCard != null) {
				// 회원카드 화면 설정
				setLibCard(libCard);
			}
		}
		
		/**
		 * 백그라운드 작업 취소
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
