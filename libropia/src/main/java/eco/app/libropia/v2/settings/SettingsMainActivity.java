/*
 * Runs the settings screen for a logged-in user. It shows the id, nickname and profile icon read
 * from shared data, toggles the nearby-library and push flags, and opens web pages for the guide,
 * notices, Q&A and admin. It also handles logout, leaving and profile image changes. Network work
 * runs in AsyncTask inner classes: onCreate starts UserInfoDataAsyncTask, whose result starts the
 * image download and then the version check. Two flags gate the buttons: the static
 * GlobalVariable.canPushBtnClick, cleared while push registration or logout runs, and the field
 * canDataLoad, cleared while logout or a profile upload runs. A profile change goes gallery pick,
 * crop into a temp file, decode, upload, with the steps linked by request codes in
 * onActivityResult.
 */
package eco.app.libropia.v2.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.member.LibropiaMemberInfoActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.settings.leave.LibropiaLeaveActivity;
import eco.app.libropia.v2.web.LibropiaWebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

/**
 * <pre>
 * 1. 개요 : Libropia 환경설정 페이지 activity
 * 2. 처리내용 : Libropia 환경설정을 한다.
 * </pre>
 */
public class SettingsMainActivity extends CommonActivity {
	/**
	 * Profile image URL from the server, null until the first lookup returns. It is set by
	 * UserInfoDataAsyncTask and after a successful profile update, and showUserActionDialog reads
	 * it to decide whether to offer deletion.
	 */
	private String userImageUrl = null;
	/**
	 * Absolute path of the temp PNG the crop screen writes to. crop sets it; the file is deleted
	 * after decoding and again in onStop.
	 */
	private String userImagePath = null;
	private ImageView btnInOutCheck = null;
	private ImageView btnUsePush = null;
	/**
	 * Profile icon view. It first shows a gender icon, later the downloaded or uploaded image, and
	 * a click on it starts the image edit flow.
	 */
	private ImageView imageUserSex = null;
	private View btnLeave = null;
	/**
	 * False while LogoutAsyncTask or UserProfileAsyncTask runs. Admin, logout, change info, both
	 * toggles and the image click are silently ignored until it is true again.
	 */
	private boolean canDataLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		((TextView)findViewById(R.id.textTitle)).setText("환  경  설  정");
		// Every clickable view shares the single onClick listener, which switches on the view id.
		findViewById(R.id.questionLayout).setOnClickListener(onClick);
		findViewById(R.id.useGuideLayout).setOnClickListener(onClick);
		findViewById(R.id.noticeLayout).setOnClickListener(onClick);
		findViewById(R.id.btnAdmin).setOnClickListener(onClick);
		findViewById(R.id.btnLogout).setOnClickListener(onClick);
		findViewById(R.id.btnChangeInfo).setOnClickListener(onClick);
		findViewById(R.id.btnChangeInfo).setOnClickListener(onClick);
		btnLeave = findViewById(R.id.btnLeave);
		imageUserSex = (ImageView)findViewById(R.id.imageUserSex);
		btnInOutCheck = (ImageView)findViewById(R.id.btnInOutCheck);
		btnUsePush = (ImageView)findViewById(R.id.btnUsePush);
		btnLeave.setSelected(true);
		btnLeave.setOnClickListener(onClick);
		imageUserSex.setOnClickListener(onClick);
		btnInOutCheck.setOnClickListener(onClick);
		btnUsePush.setOnClickListener(onClick);

		// The push toggle mirrors the stored flag. Only a case-insensitive "y" selects it, so
		// null, empty (as logout leaves it) or "N" all show it off.
		String isPushRunning = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use));
		if(isPushRunning != null && isPushRunning.equalsIgnoreCase("y")) {
			btnUsePush.setSelected(true);
		} else {
			btnUsePush.setSelected(false);
		}

		// Same rule for the nearby-library flag, which the btnInOutCheck click stores as "Y" or
		// "N".
		String isUseNearLib = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.in_out_file_name));
		if(isUseNearLib != null && isUseNearLib.equalsIgnoreCase("y")) {
			btnInOutCheck.setSelected(true);
		} else {
			btnInOutCheck.setSelected(false);
		}

		// With no stored user id the screen is closed. finish() only schedules the close, so the
		// rest of onCreate, including the user info request, still runs.
		String userLoginId = LibropiaUtil.getUserId(getApplicationContext(), true, false);
		if(userLoginId == null || userLoginId.trim().length() == 0) {
			finish();
		} else {
			try {
				// The stored id is URL-encoded text and is decoded only for display. If decoding
				// throws, the value is shown as read.
				userLoginId = URLDecoder.decode(userLoginId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LibropiaLog.show(e.getMessage());
			}
			((TextView)findViewById(R.id.textUserId)).setText(userLoginId);
		}

		String userSex = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_sex));
		// Only "F", in any case, picks the female icon; anything else, null included, gets the
		// default icon until a server image arrives.
		if(userSex != null && userSex.equalsIgnoreCase("F")) {
			imageUserSex.setImageResource(R.drawable.user_icon_w);
		} else {
			imageUserSex.setImageResource(R.drawable.user_icon);
		}

		String userNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
		// A blank nickname leaves whatever text the layout already holds.
		if(userNickName != null && userNickName.trim().length() != 0) {
			((TextView)findViewById(R.id.textUserNick)).setText(userNickName);
		}

		// Starts the lookup chain: user info first, then the profile image download and the
		// version check from its onPostExecute.
		new UserInfoDataAsyncTask().execute();
	}

	/**
	 * Most buttons first check GlobalVariable.canPushBtnClick and show a wait message while push
	 * registration or logout is in progress. The two toggles and the image click check canDataLoad
	 * first, and the push toggle checks both.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnLeave: {
				Intent leaveIntent = new Intent(SettingsMainActivity.this, LibropiaLeaveActivity.class);
				// Request code LIBROPIA_LEAVE_ACTIVITY. A RESULT_OK reply closes this screen in onActivityResult.
				startActivityForResult(leaveIntent, GlobalVariable.LIBROPIA_LEAVE_ACTIVITY);
				break;
			}

			case R.id.btnGoMarket: {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				// Opens the store page for this app's own package name. This case is reached only
				// after LibropiaVersionAsyncTask finds a newer server version and attaches the
				// listener.
				marketLaunch.setData(Uri.parse("market://details?id=" + getBaseContext().getPackageName()));	//패키지 이름으로 찾는다.
				startActivity(marketLaunch);

				break;
			}

			case R.id.useGuideLayout: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				// The guide URL is the web base plus the guide path, with no user id, unlike the
				// notice, Q&A and admin pages.
				StringBuffer useGuideURL = new StringBuffer();
				useGuideURL.append(getResources().getString(R.string.url_libropia_web_test));
				useGuideURL.append(getResources().getString(R.string.url_settings_useguide));
				Intent intentUseGuide = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				intentUseGuide.putExtra("webViewUrl", useGuideURL.toString());
				intentUseGuide.putExtra("title", "이 용 안 내");
				startActivity(intentUseGuide);
				break;
			}

			case R.id.noticeLayout: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				StringBuffer noticeURL = new StringBuffer();
				noticeURL.append(getResources().getString(R.string.url_libropia_web_test));
				noticeURL.append(getResources().getString(R.string.url_settings_notice));
				// The id appended as the userId query value comes from getUserId(..., true,
				// false); the Q&A and admin pages use the same call.
				noticeURL.append("?userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
				Intent intentNotice = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				intentNotice.putExtra("webViewUrl", noticeURL.toString());
				intentNotice.putExtra("title", "공 지 사 항");
				// Notices and Q&A pass libCode "000000" to LibropiaWebView; the guide and admin
				// pages pass none.
				intentNotice.putExtra("libCode", "000000");
				startActivity(intentNotice);
				break;
			}

			case R.id.questionLayout: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				StringBuffer qnaURL = new StringBuffer();
				qnaURL.append(getResources().getString(R.string.url_libropia_web_test));
				qnaURL.append(getResources().getString(R.string.url_settings_qna));
				qnaURL.append("?userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
				Intent intentQna = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
				intentQna.putExtra("webViewUrl", qnaURL.toString());
				intentQna.putExtra("title", getResources().getString(R.string.answer));
				intentQna.putExtra("libCode", "000000");
				startActivity(intentQna);
				break;
			}

			case R.id.btnAdmin: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				// While canDataLoad is false the tap is ignored without any message.
				if(canDataLoad) {
					StringBuffer adminPageURL = new StringBuffer();
					adminPageURL.append(getResources().getString(R.string.url_libropia_web_test));
					adminPageURL.append(getResources().getString(R.string.url_settings_admin));
					adminPageURL.append("?userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
					Intent intentAdminPage = new Intent(SettingsMainActivity.this, LibropiaWebView.class);
					intentAdminPage.putExtra("webViewUrl", adminPageURL.toString());
					intentAdminPage.putExtra("title", "관 리 자");
					startActivity(intentAdminPage);
				}
				break;
			}

			case R.id.btnLogout: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				if(canDataLoad) {
					// The confirmation dialog starts LogoutAsyncTask only from its positive
					// button.
					showLogoutMsg();
				}
				break;
			}

			case R.id.btnChangeInfo: {
				if(!GlobalVariable.canPushBtnClick) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				if(canDataLoad) {
					Intent userInfoIntent = new Intent(SettingsMainActivity.this, LibropiaMemberInfoActivity.class);
					// Request code LIBROPIA_USER_INFO_ACTIVITY. On return the nickname is reread from shared data whatever
					// the result code.
					startActivityForResult(userInfoIntent, GlobalVariable.LIBROPIA_USER_INFO_ACTIVITY);
				}
				break;
			}

			case R.id.btnInOutCheck:  //근처 도서관 사용 여부
				if(canDataLoad) {
					// The view state and the stored flag are flipped together, so onCreate shows
					// the same state next time. Each direction shows its own message from
					// resources.
					if(btnInOutCheck.isSelected()) {
						btnInOutCheck.setSelected(false);
						LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.in_out_file_name), "N");
						LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getResources().getString(R.string.lib_in_out_check_msg_n), "확인");
					} else {
						btnInOutCheck.setSelected(true);
						LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.in_out_file_name), "Y");
						LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getResources().getString(R.string.lib_in_out_check_msg_y), "확인");
					}
				}

				break;

			case R.id.btnUsePush:  //푸시 사용 여부
				if(canDataLoad) {
					// Push settings need API level 8 or later; on older systems the user only gets
					// a message.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						if(!GlobalVariable.canPushBtnClick){
							LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
							return;
						}
						// Cleared before the dialog so a second tap is refused. It is set back to
						// true when the dialog is cancelled, in registGcm when there is no push
						// token, or when GCMRegistAsyncTask finishes.
						GlobalVariable.canPushBtnClick = false;
						// The button is flipped before the dialog opens so it already shows the
						// chosen state. serviceNum 0 means turning push off and 1 means turning it
						// on; the dialog's cancel handler undoes the flip.
						if(btnUsePush.isSelected()) {
							btnUsePush.setSelected(false);
							String msg = "리브로피아 알림 설정을 해제 합니다.\n\n반납예정일/연체자료/예약자료도착 알림 등을 받을 수 없습니다.";
							showInfoPushMsgDialog(msg, 0);
						} else {
							String msg = "리브로피아 알림을 사용함으로 설정합니다.\n\n반납예정일/연체자료/예약자료도착 알림 등을 받을 수 있습니다.";
							btnUsePush.setSelected(true);
							showInfoPushMsgDialog(msg, 1);
						}
					} else {
						LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "해당 OS 버전은 알림 설정을 이용할 수 없습니다.", "확인");
					}
				}
				break;

			case R.id.imageUserSex:
				if (canDataLoad) {
					// The temp crop file lives on external storage, so the flow stops with a
					// message unless storage is mounted.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", getResources().getString(R.string.msg_usb_mount), "확인");
					} else {
						// TedPermission requests write access, and the edit dialog opens only once
						// it is granted. A denial does nothing.
						TedPermission.with(SettingsMainActivity.this)
						.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.setRationaleMessage("사진 파일 수정을 위해 외부 저장소 접근 권한을 요청합니다.")
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								showUserActionDialog();
							}

							@Override
							public void onPermissionDenied(List<String> deniedPermissions) {
							}
						})
						.check();
					}
				}
				break;
			}
		}
	};

	/**
	 * 푸시 사용 여부를 저장하고 서버에 정보 전송
	 */
	private void registGcm(String isPushUse) {
		// The Y/N flag is saved before any network call, so the local setting changes even if the
		// server update later fails. GCMRegistAsyncTask reads this saved value back when it builds
		// its request.
		LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), isPushUse);

		String regId = LibropiaUtil.getSharedData(this, "pushToken");
		// Without a stored push token nothing is sent. The push button lock is released here
		// because no task will be started to release it.
		if(regId == null || regId.trim().equals("")) {
			GlobalVariable.canPushBtnClick = true;
		} else {
			//서버에도 등록한다.
			new GCMRegistAsyncTask().execute(regId);
		}
	}

	/**
	 * Offers pick, an optional delete, and cancel for the profile image. Picking launches a
	 * gallery chooser under request code USER_GALLERY, which onActivityResult forwards to crop. A
	 * BadTokenException, thrown when showing a dialog for a window that is gone, is only logged.
	 */
	private void showUserActionDialog() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsMainActivity.this);
			alertDialog.setTitle("프로필 이미지 편집");
			alertDialog.setPositiveButton("이미지선택", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(
							Intent.ACTION_PICK);
					intent.setType("vnd.android.cursor.dir/image");
					startActivityForResult(intent, GlobalVariable.USER_GALLERY);
				}
			});

			// Delete appears only when a server image URL is known and it does not contain the
			// default image name. While the lookup is pending, or after it returned null, only
			// pick and cancel are shown.
			if(userImageUrl != null && !userImageUrl.contains("default$.png")) {
				alertDialog.setNeutralButton("삭제", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Delete passes no bitmap and action "del", which makes
						// UserProfileAsyncTask send an empty image string.
						new UserProfileAsyncTask(null, "del").execute();
					}
				});
			}

			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	/**
	 * Confirms a push toggle. The positive button saves and sends "N" for serviceNum 0 or "Y" for
	 * 1. Back or a touch outside cancels, which restores the button and releases the lock; there
	 * is no negative button.
	 */
	private void showInfoPushMsgDialog(String msg, final int serviceNum) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(msg);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Undoes the flip made before the dialog. Turning off (0) had deselected the
				// button, so it is selected again; turning on (1) is deselected again.
				btnUsePush.setSelected(serviceNum == 0);
				GlobalVariable.canPushBtnClick = true;
			}
		});

		alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(serviceNum == 0) {
					registGcm("N");
				} else {
					registGcm("Y");
				}
				dialog.dismiss();
			}
		});

		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Logout confirmation; a BadTokenException from a window that is gone is only logged.
	 */
	private void showLogoutMsg() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage("로그아웃 하시겠습니까?");

			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new LogoutAsyncTask().execute();
				}
			});

			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	/**
	 * Shows a message that cannot be cancelled, so the only way out is the button. The button
	 * opens LibropiaActivity and finishes the given activity; LogoutAsyncTask uses it after
	 * clearing local data.
	 */
	private void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(false);

			alertDialog.setPositiveButton(btnMsg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(activity, LibropiaActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			});

			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the nickname after the member info screen returns. A blank stored nickname
		// leaves the old text.
		if(requestCode == GlobalVariable.LIBROPIA_USER_INFO_ACTIVITY) {
			String userNickName = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname));
			if(userNickName != null && userNickName.trim().length() != 0) {
				((TextView)findViewById(R.id.textUserNick)).setText(userNickName);
			}
		} else if (requestCode == GlobalVariable.USER_GALLERY) {  //이미지 선택시
			if (resultCode == Activity.RESULT_OK) {
				// The picked Uri is passed on only when present. A cancelled pick returns no
				// RESULT_OK and does nothing.
				Uri userGalleryImage = data.getData();

				if (userGalleryImage != null) {
					// crop() creates the temp file and forwards the picked image to the crop
					// screen with request code USER_GALLERY_CROP.
					crop(userGalleryImage);
				}
			}
		} else if (requestCode == GlobalVariable.USER_GALLERY_CROP) {  //임시저장한 이미지 가져오기
			if (resultCode == Activity.RESULT_OK) {
				//이미지를 만들어서 서버에 전송한다.
				if(userImagePath != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image size, so the full image is not loaded
					// just to measure it.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(userImagePath, options);

					//resize
					if(500 < options.outWidth && options.outWidth < 1000) {
						options.inSampleSize = 2;
					} else if(1000 < options.outWidth) {
						options.inSampleSize = 4;
					}
					// The second pass decodes pixels with the sample size chosen from the width.
					// An 800-pixel-wide file gets 2 and decodes about 400 wide, and 1600 wide gets
					// 4, also about 400. A width of 500 or less, or exactly 1000, matches neither
					// branch and decodes at full size.
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(userImagePath, options);
					// A null decode, such as from an empty or deleted temp file, shows the default
					// icon and sends nothing.
					if(bm != null) {
						new UserProfileAsyncTask(bm, null).execute();
					} else {
						imageUserSex.setImageResource(R.drawable.user_icon);
					}
				}

				// The temp file is deleted after the decode whether or not it succeeded; the field
				// keeps the path.
				if(userImagePath != null) {
					File file = new File(userImagePath);
					if(file.exists()) file.delete();
				}
			}
		} else if(requestCode == GlobalVariable.LIBROPIA_LEAVE_ACTIVITY && resultCode == Activity.RESULT_OK) {
			finish();
		} else {
			// Unknown request codes, and leave results other than RESULT_OK, are passed to super.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Creates a fresh temp file first and stores its path in userImagePath; if that fails, an
	 * error message is shown and no crop starts. The crop intent asks for a 300 by 300, 1:1 PNG
	 * with scaling and no face detection.
	 */
	private void crop(Uri uri) {
		userImagePath = getImageTempStoredPath();

		if(userImagePath == null) {
			LibropiaUtil.showMsgWindow(this, "오류", "이미지를 찾을 수 없습니다.", "확인");
		} else {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(uri, "image/*");
			// 크롭된 이미지 중심점하고 크기, 화면 비율
			cropIntent.putExtra("outputX", 300); // 크롭한 이미지 X축 크기 --> 조절 가능
			cropIntent.putExtra("outputY", 300); // 크롭한 이미지 Y축 크기 --> 조절 가능
			cropIntent.putExtra("aspectX", 1); // 크롭 박스 X축 비율 --> 조절 가능
			cropIntent.putExtra("aspectY", 1); // 크롭 박스 Y축 비율 --> 조절 가능
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("noFaceDetection", true);
			cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

			// The same file path that onActivityResult decodes for request code USER_GALLERY_CROP.
			Uri cropUri = Uri.fromFile(new File(userImagePath));
			// temp 파일을 이용하여 해상도가 좋은 이미지를 얻는다.
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
			startActivityForResult(cropIntent, GlobalVariable.USER_GALLERY_CROP);
		}
	}

	/**
	 * Returns the absolute path of an empty libropia/temp/tempUserImage.png under external
	 * storage, making the folder if needed. Any earlier file is replaced, so data from a previous
	 * crop cannot be decoded. An IOException during file creation yields null, which crop reports
	 * as a missing image.
	 */
	private String getImageTempStoredPath() {
		String path = null;

		try {
			// SD 카드에 directory를 생성한다.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/libropia/temp");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			//임시 이미지 파일 생성
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/libropia/temp", "tempUserImage.png");
			//기존에 임시로 저장된 이미지 정보를 클리어 한다.
			if(file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				file.createNewFile();
			}

			if(file == null) {
				return null;
			}

			path = file.getAbsolutePath();
		} catch(IOException e) {
		}
		return path;
	}

	/**
	 * activity가 멈출 때 임시 이미지 파일을 삭제한다.
	 */
	@Override
	protected void onStop() 
	{
		// onStop also runs when the picker or crop screen covers this one, so the file can be gone
		// by the time request USER_GALLERY_CROP is handled. decodeFile then returns null and the default icon is
		// shown.
		super.onStop();
		if(userImagePath != null) {
			File file = new File(userImagePath);
			if(file.exists()) file.delete();
		}
	}

	//버전 문자열을 정수 배열로 변환한다.
	private int[] getVersionArray(String version) {
		// Splits a dotted version into three ints at the first two dots. For example, "1.0.10" has
		// dots at 1 and 3, giving "1", "0" and "10", so {1, 0, 10}. A blank part becomes 0, so
		// "2..5" gives {2, 0, 5}.
		int[] versionArr = new int[3];
		//1.0.10 형식으로 들어온다.

		int firstPoint = version.indexOf(".");
		int secondPoint = version.indexOf(".", (firstPoint + 1));

		String first = version.substring(0, firstPoint);
		String second = version.substring((firstPoint + 1), secondPoint);
		String third = version.substring((secondPoint + 1));

		if(first == null || first.trim().length() == 0) versionArr[0] = 0;
		else versionArr[0] = Integer.parseInt(first);
		if(second == null || second.trim().length() == 0) versionArr[1] = 0;
		else versionArr[1] = Integer.parseInt(second);
		if(third == null || third.trim().length() == 0) versionArr[2] = 0;
		else versionArr[2] = Integer.parseInt(third);

		return versionArr;
	}

	/**
	 * <pre>
	 * 1. 개요 : GCM에 등록될 Serial number를 서버로 전송 해서 등록 및 업데이트한다
	 * 2. 처리내용 : 등록된 Serial number를 서버로 전송 해서 등록 및 업데이트한다
	 * </pre>
	 */
	protected class GCMRegistAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Spinner shown while the push setting is sent; it cannot be cancelled, so it stays up
		 * until onPostExecute.
		 */
		private ProgressDialog progressDialog = null;
		/**
		 * The push token passed to execute; only a single argument is accepted.
		 */
		private String serial = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("푸시 설정 저장 중입니다.");
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;
			// Any argument count other than one returns null at once, which onPostExecute reports
			// as a failed setting.
			if(strData.length != 1) {
				GlobalVariable.canPushBtnClick = true;
				return libropiaData;
			}

			serial = strData[0];
			if(serial != null && serial.trim().length() != 0) {
				String isPushUseYn = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use));
				// A missing flag is stored and sent as "N"; normally registGcm has just saved Y or
				// N.
				if(isPushUseYn == null || isPushUseYn.trim().length() == 0) {
					isPushUseYn = "N";
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), isPushUseYn);
				}
				// Builds the MB_04_01_03_SERVICE request URL on the web base with the id from
				// getUserId(..., true, true), encryptFromId=Y, the token, the flag, the device
				// number and the device type.
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_04_01_03_SERVICE");
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&pushSerialNo=" + serial);
				sb.append("&isPushUseYn=" + isPushUseYn);
				sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));
				sb.append("&deviceType=" + getResources().getString(R.string.device_type));
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Dismissal is skipped after cancellation, but the lock is released in every case.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}
			GlobalVariable.canPushBtnClick = true;
			// Success needs a network result whose result code, trimmed, equals "Y" in any case.
			// Anything else, null included, gets the retry message.
			if(libropiaData == null || !libropiaData.isNetworkSuccess() || libropiaData.getResultCode() == null || !libropiaData.getResultCode().trim().equalsIgnoreCase("Y")) {
				//푸시 설정이 실패 되었다고 알림.
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "푸시 설정이 완료되지 않았습니다. 잠시후 다시 시도하시기 바랍니다.", "확인");
			} else {
				//푸시 설정이 완료되었다고 알림.
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "푸시 설정이 완료되었습니다.", "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * <pre>
	 * 1. 개요 : 로그아웃 한다.
	 * 2. 처리내용 : 회원을 로그아웃 하는 데이터를 전송하고 성공이면 모든 등록자료를 삭제한후 루프화면으로 이동한다.
	 * </pre>
	 */
	private class LogoutAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Sends the logout request and, on success, wipes local user data before returning to
		 * LibropiaActivity. Both button locks are cleared for the run and set back on completion,
		 * whether or not it succeeded.
		 */
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GlobalVariable.canPushBtnClick = false;
			canDataLoad = false;
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로그아웃 중입니다.");
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// MB_04_01_04_SERVICE request with the id, device number and device type; no push
			// token is sent.
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_04_01_04_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			return LibropiaData.getSimpleJsonResult(sb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			canDataLoad = true;
			GlobalVariable.canPushBtnClick = true;
			// Unlike the push task, the result code must equal "Y" exactly, with case.
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					// Clears the local stores in turn: the managed library list, library cards,
					// e-books (opened, cleared and closed), and the epub module's books.
					new LibManageListDBHelper(getApplicationContext()).removeAllData();
					new LibCardListDBHelper(getApplicationContext()).deleteAllLibCard();
					EBookDBHelper ebookHelper = new EBookDBHelper(getApplicationContext());
					DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
					ebookHelper.openDataBase();
					ebookHelper.delAllEbook();
					ebookHelper.closeDataBase();
					helper.clearBook();

					// Blanks the credentials, then the nickname, sex and push flag, so the next
					// settings screen shows push off and the default icon.
					LibropiaUtil.setUserId(getApplicationContext(), "");
					LibropiaUtil.setUserPw(getApplicationContext(), "");

					//닉네임 사용자 성별 삭제
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_nickname), "");
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.libropia_user_sex), "");
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.show_libropia_push_use), "");

					// The app navigates away only after the user confirms this non-cancelable
					// message.
					showMsgWindowFinish(SettingsMainActivity.this, "알림", "로그아웃 되었습니다.", "확인");
				} else {
					String msg = "오류입니다.";
					// A server message is shown when present, otherwise the default error text.
					if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
						msg = "오류입니다.";
					} else {
						msg = libropiaData.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this,
						"오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * <pre>
	 * 1. 개요 : 사용자 정보를 서버에 전송한다.
	 * 2. 처리내용 : 사용자 이미지 수정
	 * </pre>
	 */
	private class UserProfileAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Uploads or deletes the profile image. The constructor takes either a bitmap to upload,
		 * or null with action "del". canDataLoad stays false while the task runs.
		 */
		private ProgressDialog progressDialog = null;
		private Bitmap userImage = null;
		private String action = null;

		public UserProfileAsyncTask(Bitmap userImage, String action) {
			this.userImage = userImage;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("프로필 수정 중입니다.");
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO libropiaData = null;
			// Deletion sends an empty image string to the same MB_04_01_07_SERVICE at
			// url_libropia_web1.
			if(action != null && action.equals("del")) {
				libropiaData = LibropiaData.getUserProfileUpdateResult(getResources().getString(R.string.url_libropia_web1), "MB_04_01_07_SERVICE", "", LibropiaUtil.getUserId(getApplicationContext(), false, true), "Y", getResources().getString(R.string.device_type));
			} else {
				if(userImage != null) {
					// The bitmap is PNG-compressed in memory and Base64-encoded into the request.
					// A null bitmap without "del" leaves the result null, which onPostExecute
					// reports as a communication error.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					userImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					if(byteArray != null) {
						String userImageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
						libropiaData = LibropiaData.getUserProfileUpdateResult(getResources().getString(R.string.url_libropia_web1), "MB_04_01_07_SERVICE", userImageBase64, LibropiaUtil.getUserId(getApplicationContext(), false, true), "Y", getResources().getString(R.string.device_type));
					}
				}
			}
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			canDataLoad = true;
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "알림", "프로필 이미지가 수정 되었습니다.", "확인");
					// The icon and userImageUrl change only when the server returns content. The
					// returned URL then decides whether showUserActionDialog offers delete.
					if(libropiaData.getContent() != null) {
						String imageUrl = (String)libropiaData.getContent();
						// On delete the default icon is shown, not the gender icon chosen in
						// onCreate.
						if(action != null && action.equals("del")) {
							imageUserSex.setImageResource(R.drawable.user_icon);
						} else {
							imageUserSex.setImageBitmap(userImage);
						}
						userImageUrl = imageUrl;
					}
				} else {
					String msg = "오류입니다.";
					if(libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0) {
						msg = "오류입니다.";
					} else {
						msg = libropiaData.getResultMsg();
					}
					LibropiaUtil.showMsgWindow(SettingsMainActivity.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(SettingsMainActivity.this,
						"오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * <pre>
	 * 1. 개요 : 사용자 이미지를 가져온다.
	 * 2. 처리내용 : 사용자 이미지를 가져온다.
	 * </pre>
	 */
	private class UserImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... strData) {
			// Downloads one image URL for the profile icon. Exactly one non-null URL is required;
			// a malformed URL or an I/O error ends in null, and onPostExecute shows the default
			// icon.
			Bitmap bitmap = null;
			if(strData.length != 1) return bitmap;
			String paramUrl = strData[0];
			if(paramUrl == null) return bitmap;

			try {
				URL imageURL = new URL(paramUrl);
				URLConnection conn = imageURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// decodeStream returns null for data it cannot decode, which also leads to the
				// default icon.
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
			} catch (MalformedURLException e) {
				bitmap = null;
			} catch (IOException e) {
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bitmap imageBitmap) {
			if(imageBitmap != null) {
				imageUserSex.setImageBitmap(imageBitmap);
			} else {
				imageUserSex.setImageResource(R.drawable.user_icon);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Fetches the latest version string through MB_23_02_01_SERVICE and compares it with this
	 * package's versionName to show or hide the store button.
	 */
	private class LibropiaVersionAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strData) {
			String version = null;
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_23_02_01_SERVICE");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			LibropiaDataVO libropiaData = LibropiaData.getLibropiaVersion(sb.toString());
			if(libropiaData != null) {
				if(libropiaData.getContent() != null) {
					version = (String)libropiaData.getContent();
				}
			}
			return version;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String version) {
			String applVersion = null;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				applVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LibropiaLog.show(e.getMessage());
			}

			// The current-version text is set only when the package lookup returned a name.
			if(applVersion != null && applVersion.trim().length() != 0) {
				((TextView)findViewById(R.id.textAppVersion)).setText("현재 버전 : " + applVersion);
			}

			if(version != null && version.trim().length() != 0) {
				((TextView)findViewById(R.id.textLatestVersion)).setText("최신 버전 : " + version);
				int[] appVersionArr = getVersionArray(applVersion);
				int[] serverVersionArr = getVersionArray(version);

				boolean needUpdate = false;
				// Compares major, minor and patch in order and stops at the first difference. App
				// 1.2.3 against server 1.3.0 stops at index 1 with 2 < 3, so an update is offered.
				// App 1.4.0 against server 1.3.9 stops at index 1 with 4 > 3, so none is.
				for(int i = 0; i < 3; i++) {
					if(appVersionArr[i] < serverVersionArr[i]) {
						needUpdate = true;
						break;
					} else if(appVersionArr[i] != serverVersionArr[i]) {
						break;
					}
				}

				// The listener is attached only in the update branch, so the btnGoMarket case in
				// onClick runs only when an update exists.
				Button btnGoMarket = (Button)findViewById(R.id.btnGoMarket);
				if(needUpdate) {
					//업데이트
					btnGoMarket.setOnClickListener(onClick);
					btnGoMarket.setVisibility(View.VISIBLE);
				} else {
					//최신 버전이면 버튼을 숨긴다.
					btnGoMarket.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * <pre>
	 * 1. 개요 : 회원 정보를 가져온다.
	 * 2. 처리내용 : 회원의 이미지 가져온다.
	 * </pre>
	 */
	private class UserInfoDataAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches the profile image URL through MB_04_01_08_SERVICE and starts the next steps: the
		 * image download when a URL came back, then the version check. Its spinner is left
		 * cancelable, unlike the other tasks' spinners.
		 */
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SettingsMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로딩 중입니다.");
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch(IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... strData) {
			String userImage = null;
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_04_01_08_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			LibropiaDataVO libropiaData = LibropiaData.getUserInfoData(sb.toString());
			if(libropiaData != null) {
				if(libropiaData.getContent() != null) {
					userImage = (String)libropiaData.getContent();
				}
			}
			return userImage;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String userImage) {
			// The result is stored before any check, so a null or empty result also clears
			// userImageUrl and hides the delete option.
			userImageUrl = userImage;
			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch(IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			if(userImage == null || userImage.length() == 0) {
				imageUserSex.setImageResource(R.drawable.user_icon);
			} else {
				new UserImageAsyncTask().execute(userImage);
			}

			// The version check starts after the image decision in every case, including a failed
			// lookup.
			new LibropiaVersionAsyncTask().execute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
