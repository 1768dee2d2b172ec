/*
 * Turns taps on My Library items into dialogs and screen launches. It opens a borrowed e-book with
 * the reader that fits its comcode and file type, or offers a download when no file is recorded.
 * It also confirms returns and shelf edits or deletions, routes a saved book to the matching
 * detail or library search screen, and lists audio-book chapters. The class has no fields, and
 * every public method works only from the Activity and value object passed in, reading local data
 * through DatabaseHelper and LibManageListDBHelper. Slow work goes to async tasks, some of them
 * inner classes of MyLibMainActivity, so the return and delete methods need that activity type.
 */
package eco.app.libropia.v2.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.wjopms.bookapp.BookApplication;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.detail.MyLibShelfBookModifyActivity;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.EpubViewer;
import eco.app.libropia.v2.ebook.PreloadAsyncTask;
import eco.app.libropia.v2.ebook.download.EbookDownLoadAsyncTask;
import eco.app.libropia.v2.lib.booksearch.LibBookSearchActivity;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.model.MyLibAudioBookVO;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;
import kr.co.welletro.eco_epub3_module.Model.Book;
import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;
import kr.co.welletro.eco_epub3_module.Util.EpubViewerParamUtil;

public class MyLibManager {



	/**
	 * 전자책 열기.
	 *
	 * @param activity
	 * @param ebookVo
	 */
	public void showEbook(final Activity activity, final MyLibEbookVO ebookVo, String myLibraryMainUrl) {

		// External storage must be mounted before anything else runs; otherwise only a toast
		// appears and no lookup or dialog follows.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(activity	, activity.getResources().getString(R.string.msg_usb_mount) , Toast.LENGTH_LONG).show();
		}
		else {
			LibropiaLog.show(ebookVo.getId());
			// The epub module's record is found by the VO id. When it exists, its name is replaced
			// by the VO title. If it has no viewer data yet, a Base64 parameter blob is built from
			// content id and root path and written back so later opens reuse it. An exception
			// while encoding or saving is only printed. This record is what the preload branch
			// needs further down.
			final Book ebook = DatabaseHelper.getInstance(activity).getBookById(ebookVo.getId());
			if(ebook != null) {
				ebook.setBookName(ebookVo.getTitle());
				if(ebook.getBookData()== null || ebook.getBookData().trim().length() == 0) {
					EpubViewerParam evp = EpubViewerParamUtil.createNewObject(String.valueOf(ebook.getContentId()),ebook.getRootPath());
					try {
						ebook.setBookData(EpubViewerParamUtil.createNewBase64FromObject(evp));
						DatabaseHelper.getInstance(activity).updateBookById(String.valueOf(ebook.getContentId()),ebook.getBookData());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (ebookVo != null) {

				final String strStartTime = ebookVo.getUseStartTime();
				final String strEndTime = ebookVo.getUseEndTime();
				if (strStartTime != null && strStartTime.trim().length() != 0 &&
						strEndTime != null && strEndTime.trim().length() != 0) {
					// Both values are whole hours, with the end hour exclusive: with start "9" and
					// end "18", hours 9 through 17 pass, while hours 8 and 18 show the
					// not-available message and stop the method.
					int startTime = Integer.parseInt(strStartTime);
					int endTime = Integer.parseInt(strEndTime);

					int nowHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if (startTime > nowHours || nowHours >= endTime) {
						LibropiaUtil.showMsgWindow(activity, "알림",
								"이용 가능 시간이 아닙니다.\n이용 가능 시간 : " + startTime + "시 ~ " + endTime + "시", "확인");
						return;
					}
				}



				/// 전자책 다운로드 파일명
				String fileName = ebookVo.getDownloadedFileName();
				/// 전자책 키
				final String epubId = ebookVo.getLentKey();

				/// 책 열기
				if (ebookVo.getComcode().equalsIgnoreCase("NU")) {
					// The "NU" comcode needs only the app scheme, not a file name or lent key. On
					// confirm, the scheme is launched as a VIEW intent. If no installed app
					// handles it, the store page of the linked app is opened instead.
					final String appScheme = ebookVo.getNuriScheme();
					if (appScheme != null && appScheme.trim().length() != 0) {

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog.setTitle("알림");
						alertDialog.setMessage("북레일 앱을 연동하시겠습니까?");
						alertDialog.setPositiveButton("확인",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent intent = new Intent("android.intent.action.VIEW",
													Uri.parse(appScheme));
											activity.startActivity(intent);
										} catch (ActivityNotFoundException e) {
											String marketUri = "market://details?id=com.nurimedia.nuribookrail";
											Intent mi = new Intent("android.intent.action.VIEW",
													Uri.parse(marketUri));
											activity.startActivity(mi);
										}
									}
								});
						alertDialog.setNegativeButton("취소",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alertDialog.create().show();
					} else {
						LibropiaUtil.showMsgWindow(activity, "알림",
								"전자책 정보를 알 수 없습니다.\n다시 대출 해 주시기 바랍니다.", "확인");
					}
				}
				else if (!ebookVo.getComcode().equalsIgnoreCase("BOOK_JAM")
						&& (epubId == null || epubId.trim().length() == 0)) {
					// Every comcode except BOOK_JAM, including BA, needs a lent key. Because this
					// test comes before the file-name test, a missing key is reported even when
					// nothing was downloaded, and no download is offered.
					LibropiaUtil.showMsgWindow(activity, "알림",
							"전자책 키를 찾을 수 없습니다.", "확인");
				}
				else if (fileName != null && fileName.length() != 0) {

					if (!ebookVo.getComcode().equalsIgnoreCase("BOOK_JAM")
							&& ebookVo.getFileType() != null && ebookVo.getFileType().equalsIgnoreCase("PDF")) {
						// The downloaded PDF sits inside a directory named twice by the file name,
						// so fileName "abc" gives <externalFilesDir>/abc/abc. The first entry
						// whose lower-cased path contains ".pdf" is opened. If the path is not a
						// directory, listFiles returns null and the path-not-found message is
						// shown.
						String filePath =
								activity.getExternalFilesDir(null).getAbsolutePath()
										+ "/"
										+ fileName
										+ "/"
										+ fileName;


						File dir = new File(filePath);
						File[] fileNames = dir.listFiles();

						String fileNamePath = null;
						String ePubFilePath = null;
						if (fileNames != null) {
							for (int i = 0; i < fileNames.length; i++) {
								fileNamePath = fileNames[i].getAbsolutePath();
								if (fileNamePath.toLowerCase().contains(".pdf")) {
									ePubFilePath = fileNamePath;
									break;
								}
							}
						}


						if (ePubFilePath != null && ePubFilePath.trim().length() != 0) {
							File epubFile = new File(ePubFilePath);
							if (epubFile != null && epubFile.exists()) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(epubFile),
										"application/pdf");
								// NO_HISTORY keeps the external viewer out of the back stack once
								// the user leaves it.
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								try {
									activity.startActivity(intent);
								} catch (final ActivityNotFoundException e) {

									LibropiaUtil.showMsgWindow(activity, "알림",
											"PDF 뷰어 설치 후 이용하시기 바랍니다.", "확인");

								}
							} else {
								LibropiaUtil.showMsgWindow(activity, "알림",
										"파일을 찾을 수 없습니다.", "확인");
							}
						} else {
							LibropiaUtil.showMsgWindow(activity, "알림",
									"파일 경로를 찾을 수 없습니다.", "확인");
						}
					}
					else if (ebookVo.getComcode().equalsIgnoreCase("ECO_MOA") || ebookVo.getComcode().equalsIgnoreCase("YES24")) {

						// MOA, YES24 전자책은 별도로 인증값을 데이터베이스에서 읽어 와야 한다.
						LibManageListDBHelper helper = new LibManageListDBHelper(activity);

						// Certification is read per library code. Preloading starts only when both
						// the stored e-book user id and password are non-blank; otherwise this
						// branch ends without a dialog.
						final UserSyncDataVO selectVo = helper.getCertifyInfo(activity, ebookVo.getLibCode());


						/// 인증 로그인이 정상적으로 되어 있는 경우
						if(selectVo != null && selectVo.getEbookUserId() != null && selectVo.getEbookUserId().trim().length() != 0
								&& selectVo.getEbookUserPw() != null && selectVo.getEbookUserPw().trim().length() != 0) {
							String ebookId = selectVo.getEbookUserId();
							String ebookPw = selectVo.getEbookUserPw();
							// The preload task is given the bookData of the module record found by
							// VO id, so that record must exist.
							if (ebook == null) {
								LibropiaUtil.showMsgWindow(activity, "알림",
										"파일을 찾을 수 없습니다.", "확인");
								return;
							}

							// Arguments are the downloaded file name, the comcode, the viewer
							// blob, null and the DRM license; execute receives the user id and the
							// library name.
							new  PreloadAsyncTask(activity,ebookVo.getDownloadedFileName(),ebookVo.getComcode(),ebook.getBookData(),null,ebookVo.getDrmLicense())
									.execute(
											ebookId,ebookVo.getEbookLibName()
									);

						}

					}
					else if (!ebookVo.getComcode().equalsIgnoreCase("BOOK_JAM")
							&& !ebookVo.getComcode().equalsIgnoreCase("BA")) {

						// The remaining epub comcodes look up the module record by lent key rather
						// than by VO id, backfill its viewer data the same way, and then start
						// EpubViewer. The blob is passed as an extra; drm type, file name and root
						// path go in the bundle.
						Book epubBook = DatabaseHelper.getInstance(activity).getBookById(
								epubId);
						if (epubBook == null) {
							LibropiaUtil.showMsgWindow(activity, "알림",
									"파일을 찾을 수 없습니다.", "확인");
							return;
						}
						epubBook.setBookName(ebookVo.getTitle());
						if(epubBook.getBookData()== null || epubBook.getBookData().trim().length() == 0) {
							EpubViewerParam evp = EpubViewerParamUtil.createNewObject(String.valueOf(epubBook.getContentId()),epubBook.getRootPath());
							try {
								epubBook.setBookData(EpubViewerParamUtil.createNewBase64FromObject(evp));
								DatabaseHelper.getInstance(activity).updateBookById(String.valueOf(epubBook.getContentId()),epubBook.getBookData());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}


						Bundle bundle = new Bundle();

						Intent intent = new Intent(activity,
								EpubViewer.class);
						intent.putExtra("EPUB_BOOK_DATA", epubBook.getBookData());
						// drmType 설정
						bundle.putString("drmType", ebookVo.getComcode());
						// epubFileName 설정
						bundle.putString("epubFileName", ebookVo.getDownloadedFileName());
						// filePath 설정
						bundle.putString("filePath", epubBook.getRootPath());
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}
					// 북잼, BA 전자책
					else {
						// BOOK_JAM and BA files are opened by the bundled BookApplication from the
						// epub root path, the sdcard folder resource and the downloaded file name.
						BookApplication application = new BookApplication();
						application.initialize(
								activity);
						application.openBook(LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getString(R.string.sdcard_dir_name)
								+ "/" + ebookVo.getDownloadedFileName());
					}
				}
				/// 책 다운로드 받으시겠습니까?
				else {
					// No file name recorded means the book is not downloaded yet. On confirm,
					// EbookDownLoadAsyncTask gets the download link, lent key, comcode and library
					// code, in that order. A BadTokenException, which Android throws when the
					// activity's window is no longer valid, is only logged.
					try {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog.setTitle("알림");
						alertDialog.setMessage(ebookVo.getTitle()
								+ "\n을 다운로드 받으시겠습니까?");
						alertDialog.setPositiveButton("다운로드",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										new EbookDownLoadAsyncTask(activity, ebookVo, ebookVo.getEbookLibName(), null)
												.execute(
														ebookVo.getDownloadLink(),
														ebookVo.getLentKey(),
														ebookVo.getComcode(),
														ebookVo.getLibCode());
									}
								});
						alertDialog.setNegativeButton("취소",
								new DialogInterface.OnClickListener() {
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
			}

		}
	}



	/**
	 * Asks whether to return the e-book. Confirming runs MyLibMainActivity's inner
	 * EbookReturnAsyncTask with the VO's return link. The dialog is not cancelable, so only its
	 * two buttons close it.
	 */
	public void showDeleteEbookMsg(final MyLibMainActivity activity, final MyLibEbookVO ebook) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(ebook.getTitle()
				+ " 전자책을 반납 하시겠습니까?");
		alertDialog.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.new EbookReturnAsyncTask(ebook).execute(ebook.getReturnLink());

					}
				});
		alertDialog.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Shows the same confirmation and starts the same return task with getReturnLink as
	 * showDeleteEbookMsg.
	 */
	public void showDeleteLibropiaEbookMsg(final MyLibMainActivity activity, final MyLibEbookVO ebook) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(ebook.getTitle()
				+ " 전자책을 반납 하시겠습니까?");
		alertDialog.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.new EbookReturnAsyncTask(ebook).execute(ebook.getReturnLink());

					}
				});
		alertDialog.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * 도서 선택시 편집 및 삭제를 위해 메시지 출력.
	 */
	public void showDeleteBookMsg(final MyLibMainActivity activity, final MyLibBookVO book) {

		// 책 정보 삭제 관련 변수
		final String bookType = book.getIsEbookYn();
		// These values are captured once for the delete task, while the edit button reads the VO
		// again when it is pressed.
		final String bookIsbn = book.getBookIsbn();
		final String comcode = book.getComcode();
		final String comKey = book.getComkey();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("알림");
		alertDialog.setMessage(book.getBookTitle()
				+ " 도서를 편집 또는 삭제를 하시겠습니까?");
		alertDialog.setPositiveButton("편집",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The edit screen gets the shelf keys, study id and parent study id. Its
						// result returns to the activity under MODIFY_SHELF_BOOK_ACTIVITY.
						Intent intent = new Intent(activity, MyLibShelfBookModifyActivity.class);

						intent.putExtra("bookType", book.getIsEbookYn());
						intent.putExtra("bookIsbn",  book.getBookIsbn());
						intent.putExtra("studyId",  book.getStudyId());
						intent.putExtra("comcode",  book.getComcode());
						intent.putExtra("comKey",  book.getComkey());
						intent.putExtra("bookType",  book.getIsEbookYn());
						intent.putExtra("parentStudyId",  book.getParentStudyId());

						// The result comes back to the activity's onActivityResult with request
						// code MODIFY_SHELF_BOOK_ACTIVITY.
						activity.startActivityForResult(intent, GlobalVariable.MODIFY_SHELF_BOOK_ACTIVITY);
					}
				});
		alertDialog.setNeutralButton("삭제",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The delete task receives type, ISBN, comcode and comKey as positional
						// strings, in this order.
						activity.new ShelfBookDeleteAsyncTask().execute(bookType, bookIsbn, comcode, comKey);
					}
				});
		alertDialog.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.create();
		alertDialog.show();
	}

	public void handleMyLibBook(Activity activity, MyLibBookVO item) {
		// Dispatches on exact class-code text. A library item goes to the joined-library search, a
		// web item to the web detail, a new-book item to the new-book detail, and an e-book item
		// to the e-book library choice. Any other code does nothing.
		if( item.getBookClassCode().equals("도서관자료") ){
			showMyJoinLibList(activity, item);
		}else if(item.getBookClassCode().equals("웹검색자료")){
			StringBuffer sb = new StringBuffer();
			// The URL resource is used as a prefix, so its value must end where a query parameter
			// can follow directly.
			sb.append(activity.getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_06_01_02_SERVICE");
			sb.append("&bookIsbn=" + item.getBookIsbn());
			Intent intent = new Intent(activity, WebSearchDetailActivity.class);
			intent.putExtra("detailUrl", sb.toString());
			intent.putExtra("serviceType", "mylib");
			activity.startActivity(intent);
		}else if(item.getBookClassCode().equals("신간도서자료")){
			Intent intent = new Intent(activity, NewBookDetailActivity.class);
			intent.putExtra("bookIsbn", item.getBookIsbn());
			intent.putExtra("serviceType", "mylib");
			activity.startActivity(intent);
		}else if(item.getBookClassCode().equals("전자책자료")){
			showMyJoinEbookLibList(activity, item);
		}
	}


	/**
	 *  가입 도서관 리스트 조회
	 * */
	private void showMyJoinLibList(Activity activity, MyLibBookVO item){
		LibManageListDBHelper manageDb = new LibManageListDBHelper(activity);

		// getLibListJoin supplies the joined libraries. The e-book path uses getLibListJoinLogin
		// instead, which is why its empty message also mentions certification.
		ArrayList<LibInfoVO> libList = manageDb.getLibListJoin();


		/// 가입 도서관 목록이 있을경우
		if( libList != null && libList.size() != 0 ){
			showLibListDialog(activity, item, libList);

		}
		/// 목록이 없을경우
		else{
			LibropiaUtil.showMsgWindow(activity, "알림", "이용자가 추가한 도서관 중 협약된 도서관이 없습니다.", "확인");
		}
	}


	/**
	 * 전자책 가입 도서관 리스트 조회
	 * */
	private void showMyJoinEbookLibList(Activity activity, MyLibBookVO item){
		LibManageListDBHelper manageDb = new LibManageListDBHelper(activity);

		ArrayList<LibInfoVO> libList = manageDb.getLibListJoinLogin();


		/// 가입 도서관 목록이 있을경우
		if( libList != null && libList.size() != 0 ){
			showEbookLibListDialog(activity, item, libList);
		}
		/// 목록이 없을경우
		else{
			LibropiaUtil.showMsgWindow(activity, "알림", "이용자가 추가한 도서관 중 전자책 도서관이 없거나, 인증 받은 전자책 도서관이 없습니다.", "확인");
		}
	}

	/**
	 * 가입도서관 선택 다이얼로그
	 */
	private void showLibListDialog(final Activity activity, final MyLibBookVO book, final ArrayList<LibInfoVO> libList) {

		// With exactly one library, the search opens at once with the ISBN as keyword. With two or
		// more, a single-choice list maps the tapped index back into libList.
		if (libList.size() == 1) {
			Intent intent = new Intent(activity, LibBookSearchActivity.class);
			intent.putExtra("libCode", libList.get(0).getLibCode());
			intent.putExtra("keyWord", book.getBookIsbn());
			intent.putExtra("libName", libList.get(0).getLibName());
			intent.putExtra("serviceType","mylib");
			activity.startActivity(intent);
		}
		else {
			CharSequence[] items = new String[libList.size()];

			for (int i = 0; i < libList.size(); i++) {
				items[i] = libList.get(i).getLibName();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setTitle("선택 도서관의 해당 자료 리스트를 볼 수 있습니다.");

			// Checked index -1 preselects nothing. Tapping an item starts the search without
			// dismissing the list, so the dialog stays under the new screen.
			alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					/// 가입도서관 상세 페이지 이동
					Intent intent = new Intent(activity, LibBookSearchActivity.class);
					intent.putExtra("libCode", libList.get(item).getLibCode());
					intent.putExtra("keyWord", book.getBookIsbn());
					intent.putExtra("libName", libList.get(item).getLibName());
					intent.putExtra("serviceType","mylib");
					activity.startActivity(intent);
				}
			});

			alert.create();
			alert.show();
		}
	}

	private void showEbookLibListDialog(final Activity activity, final MyLibBookVO book, final ArrayList<LibInfoVO> libList) {

		// A single library opens the e-book detail directly only if it has a non-blank code. A
		// single library with a blank code falls through to the list, where choosing it shows the
		// code-not-found message.
		if (libList.size() == 1 && libList.get(0).getLibCode() != null && libList.get(0).getLibCode().trim().length() != 0) {
			/// 전자책 상세페이지 접근.
			StringBuffer sb = new StringBuffer();
			sb.append(activity.getResources().getString(R.string.url_libropia_ebook_server) + activity.getResources().getString(R.string.url_libropia_ebook_detail));
			sb.append("version=" + activity.getResources().getString(R.string.version_ebook));
			sb.append("&lib_code=" + libList.get(0).getLibCode());
			sb.append("&udid=" + LibropiaUtil.getOriginDeviceId(activity));
			// The user id is sent as the literal ##user_id## token and is not filled in here. The
			// portal id and device id are real values.
			sb.append("&user_id=##user_id##");
			sb.append("&portal_id=" + LibropiaUtil.getUserId(activity, true, false));
			sb.append("&id=" + book.getComkey());
			/// 전자책 상세페이지 접근.
			Intent intent = new Intent(activity, EBookDetailActivity.class);
			intent.putExtra("bookTitle", book.getBookTitle());
			intent.putExtra("detailUrl", sb.toString());
			intent.putExtra("serviceType","mylib");
			intent.putExtra("choiceLibCode", libList.get(0).getLibCode());
			activity.startActivity(intent);
		} else {
			CharSequence[] items = new String[libList.size()];

			for (int i = 0; i < libList.size(); i++) {
				items[i] = libList.get(i).getLibName();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setTitle("선택 도서관 전자책 상세보기를 볼 수 있습니다.");

			alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// Repeats the single-library checks for the chosen index, guarding both the
					// range and a blank library code.
					if (libList.size() > item && libList.get(item).getLibCode() != null
							&& libList.get(item).getLibCode().trim().length() != 0) { /// 전자책 상세페이지 접근.
						StringBuffer sb = new StringBuffer();
						sb.append(activity.getResources().getString(R.string.url_libropia_ebook_server)
								+ activity.getResources().getString(R.string.url_libropia_ebook_detail));

						sb.append("version=" + activity.getResources().getString(R.string.version_ebook));
						sb.append("&lib_code=" + libList.get(item).getLibCode());
						sb.append("&udid=" + LibropiaUtil.getOriginDeviceId(activity));
						sb.append("&user_id=##user_id##");
						sb.append("&portal_id=" + LibropiaUtil.getUserId(activity, true, false));
						sb.append("&id=" + book.getComkey());

						Intent intent = new Intent(activity, EBookDetailActivity.class);
						intent.putExtra("bookTitle", book.getBookTitle());
						intent.putExtra("detailUrl", sb.toString());
						intent.putExtra("serviceType","mylib");
						intent.putExtra("choiceLibCode", libList.get(item).getLibCode());
						activity.startActivity(intent);
					} else {
						LibropiaUtil.showMsgWindow(activity, "알림", "도서관부호를 찾을 수 없습니다.", "확인");
					}
				}
			});

			alert.create();
			alert.show();
		}
	}



	/**
	 * 오디오북 인덱스 선택 다이얼로그 출력
	 */
	public void showAudioIndexListDialog(final Activity activity, final MyLibEbookVO ebookVo) {
		// Does nothing when the VO or its play list is null. Each chapter's part name becomes one
		// row, so row positions match play-list indexes.
		if(ebookVo != null && ebookVo.getAudioPlayList() != null) {
			final ArrayList<MyLibAudioBookVO> ebookAudioList = ebookVo.getAudioPlayList();
			String[] name = new String[ebookAudioList.size()];
			for (int i = 0; i < ebookAudioList.size(); i++) {
				name[i] = ebookAudioList.get(i).getPartName();
			}
			ListAdapter adapter = new ArrayAdapter<String>(activity.getBaseContext(),
					R.layout.dialog_cell, R.id.textTitle, name) {

			};

			// setAdapter gets no click listener. The list's item listener is attached in onShow,
			// once the dialog's list view exists, so a tap opens the chapter and the dialog itself
			// does not close.
			final AlertDialog alert = new AlertDialog.Builder(activity)
					.setTitle("플레이할 챕터를 선택하세요.").setAdapter(adapter, null).create();
			alert.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, final int item,
												long arg3) {


							final String url = ebookAudioList.get(item).getFileInfo();
							if (url != null && url.trim().length() != 0) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(url), "video/*");
								activity.startActivity(intent);
							}

						}
					});
				}
			});
			alert.show();
		}
	}



	/**
	 * Parses the Korean "yyyy년 MM월 dd일" form. If the text contains "요일", everything after the last
	 * space is dropped first, removing a trailing weekday. Null, blank or unparsable input returns
	 * null, with the parse error only logged.
	 */
	private Date getDate(String strDate) {
		Date date = null;
		if(strDate != null && strDate.trim().length() != 0) {
			if(strDate.contains("요일")) {
				int index = strDate.lastIndexOf(" ");
				strDate = strDate.substring(0,index);

			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일");
			try {
				date = sdf.parse(strDate);
			} catch (ParseException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return date;
	}
}
