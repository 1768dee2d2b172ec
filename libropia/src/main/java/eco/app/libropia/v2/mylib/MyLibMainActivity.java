/*
 * Runs the user's library screen: a sliding left menu lists shelves, with the entry at position 0
 * standing for borrowed ebooks, and a grid shows either the chosen shelf's books or the borrowed
 * ebooks. onCreate builds the views and starts MyMenuListAsyncTask, which fills the menu and
 * reopens the position saved in shared data. Position 0 goes through EbookPlatformAsyncTask, which
 * resolves myLibraryMainUrl, and then EbookShelfAsyncTask; any other position goes through
 * loadShelfData and then MyShelfBookAsyncTask. Most loading tasks clear canDataLoad before they
 * start and set it again when they finish, and taps are ignored while it is false; isEditMode
 * decides whether tapping a book opens it or offers to delete or return it. The delete and return
 * tasks rerun the matching loader when they succeed, and a refresh broadcast reruns the ebook list
 * through AfterEbookDownLoadAsyncTask.
 */
package eco.app.libropia.v2.mylib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.add.MyLibShelfAddActivity;
import eco.app.libropia.v2.mylib.data.MyEbookData;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.sliding_down.QuickAction.OnActionItemClickListener;
import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyLibMainActivity extends CommonActivity{

	/** 그리드의 열 개수 */
	private int columnCount = 0;

	/** 전자책 플랫폼 URL */
	private String myLibraryMainUrl = null;
	/** 서가 도서 리스트 */
	private ArrayList<MyLibBookVO> myLibBookList = new ArrayList<MyLibBookVO>();
	/** 대출 받은 전자책 리스트 */
	private ArrayList<MyLibEbookVO> ebookList = new ArrayList<MyLibEbookVO>();
	/** 서가 리스트 */
	private ArrayList<MyLibMenuVO> menuList = new ArrayList<MyLibMenuVO>();
	/** 서가 어뎁터 */
	private ArrayAdapter<MyLibMenuVO> menuListAdapter = null;

	/** 그리드뷰에 뜨는 결과 정렬 옵션 */
	private QuickAction quickAction = null;

	/** 대출받은 전자책 관련 매니저 */
	private MyLibManager myLibManager = null;
	/** 대출받은 전자책 관련 데이타 */
	private MyEbookData myEbookData = null;

	private LayoutInflater layoutInflater = null;
	private DisplayMetrics metrics = null;

	/** 왼쪽 서가 메뉴 슬라이드 탭 */
	private SlidingLayer mSlidingLayer = null;

	/** 이 엑티비티의 메인 컨텐츠뷰 */
	private View app = null;
	/** 슬라이드 메뉴가 열렸을때 메인 컨텐츠를 가리는 레이아웃 */
	private View layoutMainCover = null;
	private GridView gridContent = null;
	private ListView listLib = null;
	private TextView textTitle = null;
	private TextView textNoData = null;
	private View layoutProgress = null;
	private Button btnSort = null;
	/** 대출받은 전자책 버튼 */
	private TextView textEbookReturn = null;

	/** 서가 편집 상태인지 여부를 가지고 있는 변수 */
	private boolean isShelfEditMode = false;
	/** 편집 상태인지 여부를 가지고 있는 변수 */
	private boolean isEditMode = false;
	/** 버튼 클릭시 네트워크를 하러 갈수 있는지 여부를 저장한 변수 */
	private boolean canDataLoad = true;

	/** 마지막 클릭한 서가의 부모ID */
	private String lastClickParentsStudyId = "";
	/** 마지막 클릭한 서가의 ID */
	private String lastClickStudyId = "";
	/**서가관리 화면으로 가기 위한 정보*/
	private String defaultStudyId = null;
	/** 서가 다시 정렬시킬 위한 기준 조사용 파라메타 */
	private int sortingNum = 0;

	/** 전자책 Grid Adapter */
	private EbookContentAdapter ebookAdapter = null;
	/** 서가 도서 Grid Adapter */
	private BookContentAdapter bookAdapter = null;

	/** 브로드캐스트 리시버를 등록했는지 할수 있는 변수 */
	private boolean receiverRegisted = false;

	private OnItemLongClickListener onItemLongClick = new OnItemLongClickListener() {
		// A long press on a menu row offers deletion only when isDefaultYn equals "N", ignoring
		// case; a null flag, "Y" or any other value does nothing. It returns true every time, so
		// the press is consumed and does not also count as a click.
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if(canDataLoad) {
				if(menuList.size() > position) {
					MyLibMenuVO cellData = menuList.get(position);
					if(cellData.getIsDefaultYn() != null && cellData.getIsDefaultYn().equalsIgnoreCase("N")) {
						showDelMsg(cellData);
					}
				}
			}
			return true;
		}
	};

	private OnItemClickListener onLibItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

			// Position 0 is the borrowed-ebook view and every other position is a server shelf.
			// Saving the position lets MyMenuListAsyncTask reopen the same view on the next
			// launch.
			if(position == 0) {
				if(canDataLoad) {
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position), ""+position);

					// The return hint is shown and the sort button hidden because sorting only
					// applies to shelves.
					textEbookReturn.setVisibility(View.VISIBLE);
					btnSort.setVisibility(View.GONE);
					mSlidingLayer.closeLayer(true);
					textTitle.setText("전자책");
					isEditMode = false;
					initWindow();
					// When the platform URL is already known the platform lookup is skipped and
					// the ebook list is fetched directly.
					if(myLibraryMainUrl != null && myLibraryMainUrl.trim().length() != 0) {
						new EbookShelfAsyncTask().execute();
					} else {
						new EbookPlatformAsyncTask().execute();
					}
				} else {
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "데이터 로딩 중입니다.", "확인");
				}
			} else {
				loadShelfData(position);				
			}
		}
	};

	/** 책에 공통적으로 붙이는 롱클릭 리스너 */
	private OnLongClickListener onLongClick = new OnLongClickListener() {

		// The tag's type decides the action. A shelf book needs a non-blank ISBN and a non-blank
		// isEbookYn before the delete dialog opens. An ebook needs the platform URL, and then
		// either the comcode matched here or a non-blank return link. It returns true whenever a
		// tag is present, even if no dialog appears.
		public boolean onLongClick(View v) {
			boolean isLongClick = false;
			if(v.getTag() != null) {
				if(v.getTag() instanceof MyLibBookVO) {
					MyLibBookVO book = (MyLibBookVO) v.getTag();
					if(book != null && book.getBookIsbn() != null && book.getBookIsbn().trim().length() != 0) {
						if(book.getIsEbookYn() != null && book.getIsEbookYn().trim().length() != 0) {
							myLibManager.showDeleteBookMsg(MyLibMainActivity.this, book);
						}
					}
				} else if (v.getTag() instanceof MyLibEbookVO) {
					MyLibEbookVO ebook = (MyLibEbookVO) v.getTag();	
					if(myLibraryMainUrl == null || myLibraryMainUrl.trim().length() == 0) {
						LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "오프라인 상태에서는 전자책을 반납할 수 없습니다. 오프라인이 아닌 경우 재로딩 후 반납하시기 바랍니다.", "확인");
					} else {
						// Ebooks with this comcode are returned by EbookReturnAsyncTask without
						// calling a server, so they need no return link. Other ebooks need a
						// return link.
						if(ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("LIBROPIA")) {
							myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
						} else {
							if(ebook.getReturnLink() != null && ebook.getReturnLink().trim().length() != 0) {
								myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);							
							}
						}
					}
				}
				isLongClick = true;
			}
			return isLongClick;
		}
	};

	/** 서가 관리 버튼에 공통적으로 붙이는 클릭 이벤트 */
	private OnClickListener onClick = new OnClickListener() {

		// One listener serves the toolbar buttons, the edit and delete icons on menu rows, and the
		// cover images in grid cells. Grid images have no matching id, so they reach the default
		// branch and are handled by the type of their tag.
		public void onClick(View v) {
			switch(v.getId()) {
			// Flipping the flag is enough to change the cell icons. The adapter is refreshed only
			// when exactly one of the two lists has items; that normally holds because initWindow
			// empties both lists whenever the view changes.
			case R.id.btnEdit:
				if(canDataLoad) {
					if(!isEditMode) {
						isEditMode = true;
					} else {
						isEditMode = false;
					}

					if(ebookList.size() != 0 && myLibBookList.size() == 0) {
						ebookAdapter.notifyDataSetChanged();
					} else if(myLibBookList.size() != 0 && ebookList.size() == 0) {
						bookAdapter.notifyDataSetChanged();
					}
				}
				break;
			case R.id.btnSlide:
				if(mSlidingLayer != null) {
					if(!mSlidingLayer.isOpened()) {
						mSlidingLayer.openLayer(true);
					}
				}
				break;
			case R.id.btnSort:
				if(canDataLoad) {
					if(quickAction != null) {
						quickAction.show(v);
					}
				}
				break;
			// Starts the web search screen without checking canDataLoad.
			case R.id.btnWebSearch:
				Intent intent = new Intent(MyLibMainActivity.this, WebSearchActivity.class);
				startActivity(intent);
				break;
			// MenuListArrayAdapter sets this tag only in shelf edit mode and only on non-default
			// rows. The cast therefore expects a MyLibMenuVO.
			case R.id.imageModify:
				if(v.getTag() != null && canDataLoad) {
					MyLibMenuVO data = (MyLibMenuVO) v.getTag();
					if(data.getName() != null && data.getMenuId() != null) {
						Intent stIntent = new Intent(MyLibMainActivity.this, MyLibShelfAddActivity.class);
						stIntent.putExtra("isEdit", true);
						stIntent.putExtra("studyId", data.getMenuId());
						stIntent.putExtra("oldStudyName", data.getName());
						// Request code ADD_SHELF_ACTIVITY is shared by add and edit. onActivityResult reloads the
						// menu on RESULT_OK.
						startActivityForResult(stIntent, GlobalVariable.ADD_SHELF_ACTIVITY);
					}
				}
				break;
			case R.id.imageDelete:
				if(v.getTag() != null && canDataLoad) {					
					showDelMsg((MyLibMenuVO) v.getTag());  
				}
				break;
			// This toggle has no canDataLoad check. Re-rendering the menu shows or hides the
			// per-row edit and delete buttons.
			case R.id.btnShelfEdit:
				if(!isShelfEditMode) {
					isShelfEditMode = true;

				} else {
					isShelfEditMode = false;
				}
				if(menuListAdapter != null) {
					menuListAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.btnShelfAdd:
				// The default shelf id acts as the parent under which a new shelf is created.
				// Until the menu load has found it, adding is refused.
				if(defaultStudyId == null) {
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
				} else {
					Intent siIntent = new Intent(MyLibMainActivity.this, MyLibShelfAddActivity.class);
					siIntent.putExtra("isEdit", false);
					siIntent.putExtra("studyId", defaultStudyId);
					startActivityForResult(siIntent, GlobalVariable.ADD_SHELF_ACTIVITY);
				}
				break;
			// SlidingLayer closes when the cover is tapped. If the layer is already closed, the
			// cover is hidden instead so it stops catching taps.
			case R.id.layoutMainCover:
				if(mSlidingLayer != null) {
					if(mSlidingLayer.isOpened()) {
						mSlidingLayer.closeLayer(true);						
					} else {
						layoutMainCover.setVisibility(View.GONE);
					}
				}
				break;
			default:
				if(v.getTag() != null) {
					if(canDataLoad) {
						if(v.getTag() instanceof MyLibEbookVO) {
							MyLibEbookVO ebook = (MyLibEbookVO) v.getTag();
							// In edit mode a tapped ebook is offered for return, with the same
							// checks as a long press. Otherwise it is opened only if external
							// storage is mounted; the audio file type opens an index list, and
							// every other type opens in the reader with the platform URL.
							if(isEditMode) {
								if(myLibraryMainUrl == null || myLibraryMainUrl.trim().length() == 0) {
									LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "오프라인 상태에서는 전자책을 반납할 수 없습니다. 오프라인이 아닌 경우 재로딩 후 반납하시기 바랍니다.", "확인");
								} else {
									if(ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("LIBROPIA")) {
										myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);
									} else {
										if(ebook.getReturnLink() != null && ebook.getReturnLink().trim().length() != 0) {
											myLibManager.showDeleteEbookMsg(MyLibMainActivity.this, ebook);							
										}
									}
								}
							} else {
								if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									textNoData.setVisibility(View.VISIBLE);
									textNoData.setText(getResources().getString(R.string.msg_usb_mount));
								} else {
									if(ebook.getFileType() != null && ebook.getFileType().equalsIgnoreCase("YES24_BL")) {										
										myLibManager.showAudioIndexListDialog(MyLibMainActivity.this, ebook);
									} else {
										myLibManager.showEbook(MyLibMainActivity.this, (MyLibEbookVO) v.getTag(), myLibraryMainUrl);
									}
								}
							}
						} else if (v.getTag() instanceof MyLibBookVO) {
							MyLibBookVO book = (MyLibBookVO) v.getTag();
							if(book != null && book.getBookIsbn() != null && book.getBookIsbn().trim().length() != 0) {
								if(isEditMode) {
									if(book.getIsEbookYn() != null && book.getIsEbookYn().trim().length() != 0) {
										myLibManager.showDeleteBookMsg(MyLibMainActivity.this, book);
									}
								} else {
									// handleMyLibBook is called only when the class code, study id
									// and parent study id are all non-blank. If any of them is
									// missing, a not-found message is shown.
									if(book.getBookClassCode() == null || book.getBookClassCode().trim().length() == 0 || book.getStudyId() == null || book.getStudyId().trim().length() == 0 || book.getParentStudyId() == null || book.getParentStudyId().trim().length() == 0) {
										LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
									} else {
										myLibManager.handleMyLibBook(MyLibMainActivity.this, book);	
									}
								}
							} else {
								LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "도서 ISBN을 찾을 수 없습니다.", "확인");
							}
						}
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The main content is inflated on its own into `app` and added to layoutMainContent. For
		// that reason listLib, the sliding layer and the shelf buttons are looked up on the
		// activity, and the other views are looked up on `app`.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylib_main);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		app = layoutInflater.inflate(R.layout.mylib_main_content, null);
		layoutProgress = app.findViewById(R.id.layoutProgress);
		gridContent = (GridView) app.findViewById(R.id.gridContent);

		listLib = (ListView) findViewById(R.id.listLib);
		textTitle = (TextView) app.findViewById(R.id.textTitle);
		textNoData = (TextView) app.findViewById(R.id.textNoData);
		layoutMainCover = app.findViewById(R.id.layoutMainCover);
		textEbookReturn = (TextView) app.findViewById(R.id.textEbookReturn);
		btnSort = (Button) app.findViewById(R.id.btnSort);

		findViewById(R.id.btnShelfAdd).setOnClickListener(onClick);
		findViewById(R.id.btnShelfEdit).setOnClickListener(onClick);
		app.findViewById(R.id.btnEdit).setOnClickListener(onClick);
		app.findViewById(R.id.btnSlide).setOnClickListener(onClick);
		layoutMainCover.setOnClickListener(onClick);

		listLib.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
		listLib.setDividerHeight(2);

		listLib.setOnItemClickListener(onLibItemClick);
		listLib.setOnItemLongClickListener(onItemLongClick);
		btnSort.setOnClickListener(onClick);
		app.findViewById(R.id.btnWebSearch).setOnClickListener(onClick);

		textTitle.setText("전자책");

		myEbookData = new MyEbookData(MyLibMainActivity.this);
		myLibManager = new MyLibManager();

		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
		LinearLayout layoutMainContent = (LinearLayout) findViewById(R.id.layoutMainContent);

		// The density is truncated to an int before it is multiplied: 1.5 gives 1 * 10 = 10 px,
		// and 3.0 gives 30 px.
		mSlidingLayer.setShadowWidth((int) metrics.density * 10);
		mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
		mSlidingLayer.setCloseView(layoutMainCover);

		int width = metrics.widthPixels;
		// The menu panel takes the screen width minus a margin dimension. For example, 1080 px
		// minus a 150 px margin gives a 930 px panel, which leaves a strip of content visible.
		mSlidingLayer.getLayoutParams().width = (int)(width - getResources().getDimension(R.dimen.lib_list_margin_right));

		layoutMainContent.addView(app);
		// This must run after btnSort is found, because it writes the button's initial label.
		setSearchOption();

		// Passing (false, false) means this is not an add or delete reload, so the menu task
		// reopens the last-used position.
		new MyMenuListAsyncTask(false, false).execute();
	}

	/**
	 * 선택한 서가를 삭제하는 메소드<br>
	 * 현재 보고 있는 서가를 삭제하면 내용을 다시 불러옵니다.
	 * @param delData 삭제할 서가
	 */
	private void deleteShelf(MyLibMenuVO delData) {
		// A menu id of null does nothing. When the shelf being deleted is the one on screen, the
		// flag makes the menu reload open position 1 so the deleted shelf's books stay off the
		// screen.
		if(delData.getMenuId() != null) {
			boolean isNeedContentUpdate = false;
			if(lastClickStudyId != null && lastClickStudyId.equals(delData.getMenuId())) {
				isNeedContentUpdate = true;
			}
			new ShelfDeleteAsyncTask(isNeedContentUpdate).execute(delData.getMenuId());			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the screen on while the activity is visible. onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// Broadcasts with this action start AfterEbookDownLoadAsyncTask. The receiver is removed
		// in onStop, not in onPause.
		filter.addAction("co.kr.eco.app.libropia.refresh");
		if(!receiverRegisted) {
			registerReceiver(receiver, filter);
			receiverRegisted = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(receiverRegisted) {
			unregisterReceiver(receiver);
			receiverRegisted = false;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** 화면의 내용을 초기화하는 메서드 */
	private void initWindow() {
		// The adapters share these lists, so clearing them empties the grid's data before the next
		// load.
		myLibBookList.clear();
		ebookList.clear();
		gridContent.removeAllViewsInLayout();
		textNoData.setVisibility(View.GONE);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request ADD_SHELF_ACTIVITY returns from MyLibShelfAddActivity. The menu reloads with isShelfAdded true
		// so the last-used entry is not reopened. Request MODIFY_SHELF_BOOK_ACTIVITY reloads the open shelf's books.
		if(requestCode == GlobalVariable.ADD_SHELF_ACTIVITY) {
			// Any result other than RESULT_OK, such as a cancel, leaves the menu as it is.
			if(resultCode == RESULT_OK) {
				new MyMenuListAsyncTask(true, false).execute();
			}
		} else if (requestCode == GlobalVariable.MODIFY_SHELF_BOOK_ACTIVITY) {
			if(resultCode == RESULT_OK) {
				// Clears the grid first so the old books do not show while the shelf reloads.
				initWindow();
				new MyShelfBookAsyncTask().execute();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Confirms deletion of a shelf, and the shelf's added books with it, in a dialog that cannot
	 * be cancelled. BadTokenException is caught for the case where the activity window is gone.
	 */
	private void showDelMsg(final MyLibMenuVO shelf) {
		try {
			String msg = "\"" + shelf.getName() + "\" 삭제 하시겠습니까?\n\n서재를 삭제하면 추가된 관심도서도 삭제 됩니다.";
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msg);
			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteShelf(shelf);
				}
			});
			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.create();
			alertDialog.show();
		} catch (BadTokenException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	/** 엑티비티에서 백키 클릭시 이벤트를 잡기 위한 리스너 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandledEvent = true;
		// While the menu panel is open, Back only closes it and does not leave the screen. Every
		// other key goes to the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && mSlidingLayer != null && mSlidingLayer.isOpened()) {
			mSlidingLayer.closeLayer(true);
		} else {
			isHandledEvent = super.onKeyDown(keyCode, event);
		}
		return isHandledEvent;
	}

	/**
	 * 정렬 옵션 세팅
	 */
	private void setSearchOption() {
		// The order in which items are added defines the sort indexes: 0 is date, 1 is title and 2
		// is author.
		ActionItem actionItem = new ActionItem();
		actionItem.setTitle("날짜순");

		ActionItem actionItem2 = new ActionItem();
		actionItem2.setTitle("표제순");

		ActionItem actionItem3 = new ActionItem();
		actionItem3.setTitle("저자순");
		
		quickAction = new QuickAction(getApplicationContext());
		quickAction.setAnimStyle(3);
		quickAction.addActionItem(actionItem);
		quickAction.addActionItem(actionItem2);
		quickAction.addActionItem(actionItem3);

		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			public void onItemClick(final int pos) {
				if(btnSort != null) {
					if(pos == 0){
						btnSort.setText("날짜순");
					}else if(pos == 1){
						btnSort.setText("표제순");
					}else if(pos == 2){
						btnSort.setText("저자순");
					}
				}
				// Saves the index before reloading, because MyShelfBookAsyncTask sends sortingNum.
				// The reload uses the shelf in lastClickStudyId.
				sortingNum = pos;
				quickAction.dismiss();
				new MyShelfBookAsyncTask().execute();
			}
		});
		sortingNum = 0;
		btnSort.setText("날짜순");
	}

	/**
	 * 선택한 서가의 도서 데이터 로드
	 * @param pos 서가 위치
	 */
	private void loadShelfData(int pos) {

		// Positions outside the adapter's range are ignored. The menu id is checked before any
		// state changes, so a row with a blank id leaves the current view as it is.
		if(menuListAdapter.getCount() > pos) {
			if(canDataLoad) {
				MyLibMenuVO menu = menuListAdapter.getItem(pos);
				if(menu.getMenuId() == null || menu.getMenuId().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서재 ID 를 찾을 수 없습니다.", "확인");
				} else {
					LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position), ""+pos);
					// Each change of shelf starts again at date order, both in the request and on
					// the button label.
					sortingNum = 0;
					btnSort.setText("날짜순");

					btnSort.setVisibility(View.VISIBLE);

					textEbookReturn.setVisibility(View.GONE);
					mSlidingLayer.closeLayer(true);
					isEditMode = false;
					initWindow();						

					// Both ids are set before the task starts, because its doInBackground reads
					// them.
					lastClickParentsStudyId = menu.getParentsId();					
					lastClickStudyId = menu.getMenuId();

					textTitle.setText(menu.getName());
					new MyShelfBookAsyncTask().execute();
				}
			} else {
				LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "데이터 로딩 중입니다.", "확인");
			}
		}
	}	

	/** 서가의 도서를 보여줄때의 Grid 어뎁터 */
	private class BookContentAdapter extends ArrayAdapter<MyLibBookVO> {

		/**
		 * Points to myLibBookList; a null item marks an empty padding cell.
		 */
		private ArrayList<MyLibBookVO> list = null;

		public BookContentAdapter(Context context, ArrayList<MyLibBookVO> objects) {
			super(context, 0, objects);
			this.list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContentViewHolder viewHolder = null;

			// Views are reused through the holder, so each branch below must reset every field it
			// changes, including tags and listeners.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mylib_main_shelf, parent, false);
				viewHolder = new ContentViewHolder();
				viewHolder.textParents = (LinearLayout) convertView.findViewById(R.id.textParents);
				viewHolder.imageBook = (ImageView) convertView.findViewById(R.id.imageBook);
				viewHolder.imageState = (ImageView) convertView.findViewById(R.id.imageState);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView) convertView.findViewById(R.id.textAuthor);
				viewHolder.textOption = (TextView) convertView.findViewById(R.id.textOption);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ContentViewHolder) convertView.getTag();
			}

			if(list.size() > position) {
				MyLibBookVO book = list.get(position);
				if(book != null) {

					viewHolder.textParents.setVisibility(View.VISIBLE);
					viewHolder.imageState.setVisibility(View.VISIBLE);

					// Uses the thumbnail URL when it is non-empty and a bundled placeholder
					// otherwise.
					if(book.getThumbnail() != null && book.getThumbnail().length() != 0) {
						ImageDownloader.download(book.getThumbnail(), viewHolder.imageBook);
					} else {
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					// onClick's default branch and onLongClick both read this tag to find the
					// book.
					viewHolder.imageBook.setTag(book);
					viewHolder.imageBook.setContentDescription(book.getBookTitle());
					viewHolder.imageBook.setOnClickListener(onClick);
					viewHolder.imageBook.setOnLongClickListener(onLongClick);

					viewHolder.textTitle.setText(book.getBookTitle());
					viewHolder.textAuthor.setText(book.getBookAuthor());

					viewHolder.textOption.setText(book.getBookClassCode());
					// The icon follows isEditMode, so toggling edit needs only
					// notifyDataSetChanged to redraw it.
					if(isEditMode) {
						viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_del);
					} else {
						viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_read);
					}

				} else {
					// A padding cell has its tag and listeners removed so that a recycled view
					// from a real book cannot open or delete anything.
					viewHolder.imageBook.setImageResource(R.drawable.bg_mylib_no_book);
					viewHolder.textParents.setVisibility(View.GONE);
					viewHolder.imageState.setVisibility(View.GONE);
					viewHolder.imageBook.setTag(null);
					viewHolder.imageBook.setOnClickListener(null);
					viewHolder.imageBook.setOnLongClickListener(null);					
				}
			}
			return convertView;
		}

		public class ContentViewHolder {
			LinearLayout textParents = null;
			ImageView imageBook = null;
			ImageView imageState = null;
			TextView textTitle = null;
			TextView textAuthor = null;
			TextView textOption = null;
		}	
	}

	/** 전자책 서가를 보여줄때의 Grid 어뎁터 */
	private class EbookContentAdapter extends ArrayAdapter<MyLibEbookVO> {

		/**
		 * Points to ebookList, with null items as padding cells.
		 */
		private ArrayList<MyLibEbookVO> list = null;

		public EbookContentAdapter(Context context, ArrayList<MyLibEbookVO> objects) {
			super(context, 0, objects);
			this.list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContentViewHolder viewHolder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mylib_main_shelf, parent, false);

				viewHolder = new ContentViewHolder();
				viewHolder.textParents = (LinearLayout) convertView.findViewById(R.id.textParents);
				viewHolder.imageBook = (ImageView) convertView.findViewById(R.id.imageBook);
				viewHolder.imageState = (ImageView) convertView.findViewById(R.id.imageState);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView) convertView.findViewById(R.id.textAuthor);
				viewHolder.textOption = (TextView) convertView.findViewById(R.id.textOption);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ContentViewHolder) convertView.getTag();
			}

			if(list.size() > position) {
				MyLibEbookVO ebook = list.get(position);
				if(ebook != null) {

					DatabaseHelper database = DatabaseHelper.getInstance(getApplicationContext());
					database.getBookById(ebook.getId());							

					viewHolder.textParents.setVisibility(View.VISIBLE);
					viewHolder.imageState.setVisibility(View.VISIBLE);

					if(ebook.getThumbnail() != null && ebook.getThumbnail().length() != 0) {
						ImageDownloader.download(ebook.getThumbnail(), viewHolder.imageBook);
					} else {
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					}

					// The tag is the ebook VO, which the click and long-press handlers cast back.
					viewHolder.imageBook.setTag(ebook);
					viewHolder.imageBook.setContentDescription(ebook.getTitle());
					viewHolder.imageBook.setOnClickListener(onClick);
					viewHolder.imageBook.setOnLongClickListener(onLongClick);

					viewHolder.textTitle.setText(ebook.getTitle());
					viewHolder.textAuthor.setText(ebook.getEbookLibName());

					viewHolder.textOption.setSelected(true);
					// Shows the expiry date followed by the suffix "까지", or an empty label when
					// there is no date.
					if(ebook.getExpireDate() != null) {
						viewHolder.textOption.setText(ebook.getExpireDate() + " 까지");				
					} else {
						viewHolder.textOption.setText("");
					}


					// Icon priority: in edit mode the delete icon; otherwise the audio icon for
					// the audio file type; otherwise read or download, depending on isDownloaded.
					if(isEditMode) {
						viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_del);
					} else {
						if(ebook.getFileType() != null && ebook.getFileType().equalsIgnoreCase("YES24_BL")) {
							viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_audio);							
						} else {
							if(ebook.isDownloaded()) {
								viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_read);
							} else {
								viewHolder.imageState.setBackgroundResource(R.drawable.icon_mylib_book_down);
							}
						}
					}
				} else {
					viewHolder.imageBook.setImageResource(R.drawable.bg_mylib_no_book);
					viewHolder.textParents.setVisibility(View.GONE);
					viewHolder.imageState.setVisibility(View.GONE);
					viewHolder.imageBook.setTag(null);
					viewHolder.imageBook.setOnClickListener(null);
					viewHolder.imageBook.setOnLongClickListener(null);					
				}
			}
			return convertView;
		}

		public class ContentViewHolder {
			LinearLayout textParents = null;
			ImageView imageBook = null;
			ImageView imageState = null;
			TextView textTitle = null;
			TextView textAuthor = null;
			TextView textOption = null;
		}	
	}

	/**
	 * 서가 목록을 보여주는 어뎁터
	 *
	 */
	private class MenuListArrayAdapter extends ArrayAdapter<MyLibMenuVO> {

		/**
		 * Points to menuList; rsrc is the row layout the constructor passes in.
		 */
		private ArrayList<MyLibMenuVO> items = null;
		private int rsrc = 0;

		public MenuListArrayAdapter(Context ctx, int rsrcId, ArrayList<MyLibMenuVO> objects) {
			super(ctx, rsrcId, objects);
			items =  objects;
			rsrc = rsrcId;
		}

		@Override 
		public View getView(int pos, View convertView, ViewGroup parent) {

			MenuListViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(rsrc, parent, false);

				holder = new MenuListViewHolder();
				holder.textMenuTitle = (TextView) convertView.findViewById(R.id.textMenuTitle);
				holder.textCount = (TextView) convertView.findViewById(R.id.textCount);
				holder.imageFolder = (ImageView) convertView.findViewById(R.id.imageFolder);
				holder.imageModify = (ImageView) convertView.findViewById(R.id.imageModify);
				holder.imageDelete = (ImageView) convertView.findViewById(R.id.imageDelete);
				holder.layoutBtns = (LinearLayout) convertView.findViewById(R.id.layoutBtns);
				convertView.setTag(holder);
			} else {
				holder = (MenuListViewHolder) convertView.getTag();
			}

			// A null cell keeps whatever the reused view showed, and a null name blanks only the
			// title.
			if(items.size() > pos) {
				MyLibMenuVO cellData = items.get(pos);
				if(cellData != null) {
					if(cellData.getName() != null) {

						holder.textMenuTitle.setText(cellData.getName());
						if(cellData.getBookCount() == null || cellData.getBookCount().trim().length() == 0) {
							holder.textCount.setText("");
						} else {
							holder.textCount.setText("( 총 : " + cellData.getBookCount() + " 권 ) ");
						}

						// Row 0 gets the ebook icon, matching how position 0 is handled in
						// onLibItemClick.
						if(pos == 0) {
							holder.imageFolder.setImageResource(R.drawable.btn_ebookcategory);
						} else {
							holder.imageFolder.setImageResource(R.drawable.btn_defaultlibrary_folder);
						}

						// In shelf edit mode the count is hidden, and the edit and delete buttons
						// appear only on shelves not flagged "Y" as default. The tags set here are
						// what onClick reads.
						if(isShelfEditMode) {
							holder.textCount.setVisibility(View.GONE);
							if(cellData.getIsDefaultYn() != null && cellData.getIsDefaultYn().equalsIgnoreCase("Y")) {
								holder.layoutBtns.setVisibility(View.GONE);
							} else {
								holder.layoutBtns.setVisibility(View.VISIBLE);
								holder.imageModify.setOnClickListener(onClick);
								holder.imageModify.setTag(cellData);
								holder.imageDelete.setOnClickListener(onClick);
								holder.imageDelete.setTag(cellData);
							}
						} else {
							holder.textCount.setVisibility(View.VISIBLE);
							holder.layoutBtns.setVisibility(View.GONE);							
						}
					} else {
						holder.textMenuTitle.setText("");
					}
				}
			}
			return convertView;
		}

		public class MenuListViewHolder {
			public TextView textMenuTitle = null;
			public TextView textCount = null;
			public ImageView imageFolder = null;
			public ImageView imageModify = null;
			public ImageView imageDelete = null;
			public LinearLayout layoutBtns = null;
		}
	}

	/**
	 * Deletes one shelf on the server behind a spinner dialog; cancelling the dialog cancels the
	 * task. The constructor flag says whether the open shelf must be reloaded afterwards.
	 */
	private class ShelfDeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private ProgressDialog progressDialog = null;
		private boolean needToContentUpate = false;

		public ShelfDeleteAsyncTask(boolean reload) {
			this.needToContentUpate = reload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MyLibMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("삭제 중입니다.");
			progressDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					ShelfDeleteAsyncTask.this.cancel(true);
				}
			});

			try {
				progressDialog.show();					
			} catch (BadTokenException e) {
				LibropiaLog.show(e.getMessage());
			} catch (IllegalArgumentException e) {
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData = null;
			// Expects exactly one argument, the study id. Any other count returns null, which
			// onPostExecute reports as a communication failure.
			if(strData.length == 1) {
				String toDelStudyId = strData[0];
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				sb.append("serviceName=MB_03_01_09_SERVICE");
				sb.append("&studyId=" + toDelStudyId);
				sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
				sb.append("&encryptFromId=Y");
				libropiaData = LibropiaData.getSimpleJsonResult(sb.toString());
			}
			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			// The dialog is dismissed before the result is handled. Window exceptions are logged
			// so that a detached window cannot crash the callback.
			if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();					
				} catch (BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			if(!isCancelled()) {

				canDataLoad = true;
				if(libropiaData != null && libropiaData.isNetworkSuccess()) {

					// Only a result code of "Y" counts as success. Any other code shows the
					// server's message, or a generic error when the message is empty.
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
						LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "삭제 되었습니다.", "확인");
						// Reloads the menu with isShelfAdded set to true, so the saved position is
						// not reopened; the stored flag decides whether position 1 is then opened.
						new MyMenuListAsyncTask(true, needToContentUpate).execute();
					} else {
						String msg = null;
						if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
							msg = libropiaData.getResultMsg();	
						} else {
							msg = "오류입니다.";
						}
						LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "오류", msg, "확인");
					}
				} else {
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	};

	/**
	 * Deletes one book from the open shelf. It expects exactly four strings in this order: isEbook
	 * flag, ISBN, comcode and comKey. With any other count the result is null.
	 */
	protected class ShelfBookDeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData = null;
			if(strData.length == 4) {

				String isEbook = strData[0];
				String bookIsbn = strData[1];
				String comcode = strData[2];
				String comKey = strData[3];

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				// A flag that is null or not "Y" uses the plain-book service. "Y" uses the ebook
				// service and also sends comCode and comKey. Both send the shelf in
				// lastClickStudyId.
				if(isEbook == null || !isEbook.equalsIgnoreCase("Y")) {
					sb.append("serviceName=MB_03_01_14_SERVICE");
				} else {
					sb.append("serviceName=MB_03_01_15_SERVICE");
					sb.append("&comCode=" + comcode);
					sb.append("&comKey=" + comKey);
				}
				sb.append("&studyId=" + lastClickStudyId);
				sb.append("&bookIsbn=" + bookIsbn);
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

			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					// On success the grid is cleared and the same shelf is fetched again, so the
					// deleted book disappears.
					initWindow();
					new MyShelfBookAsyncTask().execute();
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "삭제 되었습니다.", "확인");
				} else {
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();	
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "오류", msg, "확인");
				}
			} else {
				LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Returns one borrowed ebook. Ebooks with the matched comcode are removed only on the device.
	 * The others call the return URL given as the first argument and then clean up local data. The
	 * URL is kept so the list reload in onPostExecute can reuse it.
	 */
	protected class EbookReturnAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		private String url = null;
		private MyLibEbookVO ebook = null;

		public EbookReturnAsyncTask(MyLibEbookVO ebook) {
			this.ebook = ebook;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData = null;	
			// Local branch: the database records are removed when the library name and lent key
			// are both non-blank, the downloaded file is removed if it exists, and a success
			// result is built with no network call.
			if(ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("LIBROPIA")) {

				if(ebook.getEbookLibName() != null && ebook.getEbookLibName().trim().length() != 0 && ebook.getLentKey() != null && ebook.getLentKey().trim().length() != 0) {
					EBookDBHelper ebookHelper = new EBookDBHelper(getApplicationContext());
					DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());

					// The EBookDBHelper database is opened before delEbook and closed afterwards.
					ebookHelper.openDataBase();
					ebookHelper.delEbook(ebook.getEbookLibName(), ebook.getLentKey());
					databaseHelper.deleteBook(ebook.getId());
					ebookHelper.closeDataBase();
				}	

				if(ebook.getDownloadedFileName() != null && ebook.getDownloadedFileName().trim().length() != 0) {
					// For example, a root of /sdcard/app with directory name books and file x.epub
					// gives /sdcard/app/books/x.epub.
					String path = LibropiaUtil.getEpubRootPath(getApplicationContext()) + "/" +getResources().getString(R.string.sdcard_dir_name) + "/";
					final File file = new File(path, ebook.getDownloadedFileName());

					// 파일이 없으면 넘어간다.
					if(file.exists()) {
						FileManager.deleteFolder(file);
					}			
				}
				libropiaData = new LibropiaDataVO();
				libropiaData.setNetworkSuccess(true);
				libropiaData.setResultCode("Y");				
			} else {			
				// If no URL is passed, libropiaData stays null. onPostExecute then shows the
				// communication error, and no local cleanup is done.
				if(strData.length > 0) {
					url = strData[0];
					libropiaData = EbookData.getSimpleResult(url);
				}

				if(libropiaData != null && libropiaData.isNetworkSuccess()) {
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
						// For comcode "NU", returnNuriBook is also called after the server
						// confirms. It uses the member id that getLibId returns for the ebook's
						// library code.
						if(ebook != null && ebook.getComcode() != null && ebook.getComcode().equalsIgnoreCase("NU")) {
							String b2bId = LibropiaUtil.getLibId(MyLibMainActivity.this, ebook.getLibCode());
							returnNuriBook(b2bId, ebook.getIsbn());
						}
						// Local records and files are removed only after a confirmed return, and
						// only when the ebook was downloaded.
						if(ebook != null && ebook.isDownloaded()) {
							if(ebook.getEbookLibName() != null && ebook.getEbookLibName().trim().length() != 0 && ebook.getLentKey() != null && ebook.getLentKey().trim().length() != 0) {
								EBookDBHelper ebookHelper = new EBookDBHelper(getApplicationContext());
								DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
								// Records are removed under both the lent key and the id, from
								// both stores, so that an entry saved under either key is removed.
								databaseHelper.deleteBook(ebook.getLentKey());
								databaseHelper.deleteBook(ebook.getId());

								ebookHelper.openDataBase();
								ebookHelper.delEbook(ebook.getEbookLibName(), ebook.getLentKey());
								ebookHelper.delEbook(ebook.getEbookLibName(), ebook.getId());
								
							
								ebookHelper.closeDataBase();
							}

							if(ebook.getDownloadedFileName() != null && ebook.getDownloadedFileName().trim().length() != 0) {
								String path;
								// PDF files are expected in the app's external files directory,
								// and every other type under the epub root path.
								if(ebook.getFileType() != null && ebook.getFileType().equalsIgnoreCase("PDF")) {
									// External sdcard location
									path = MyLibMainActivity.this.getExternalFilesDir(null).getAbsolutePath()  + "/";
								} else {
									path = LibropiaUtil.getEpubRootPath(getApplicationContext()) + "/" +getResources().getString(R.string.sdcard_dir_name) + "/";
								}

								final File file = new File(path, ebook.getDownloadedFileName());

								// 파일이 없으면 넘어간다.
								if(file.exists()) {
									FileManager.deleteFolder(file);
								}			
							}
						}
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

			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					String msg = "반납 되었습니다.";

					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", msg, "확인");
					if(myLibraryMainUrl != null && myLibraryMainUrl.trim().length() != 0) {
						// Reloads the list only when online. It passes the return URL, which
						// EbookShelfAsyncTask forwards to getEbookList; in the local branch the
						// URL is null, so the reload runs without it.
						new EbookShelfAsyncTask().execute(url);
					}
				} else {
					String msg = "";

					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();	
					} else {
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "오류", msg, "확인");
					
					
				}
			} else {
				LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 누리 전자책 반납을 서버에 알리는 메소드
	 * @param memberId - 회원 ID
	 * @param bookIsbn - 책 ISBN
	 */
	private void returnNuriBook(String memberId, String bookIsbn) {
		// The member id and ISBN are appended to the query string without encoding. The method
		// runs inside EbookReturnAsyncTask.doInBackground, so the blocking GET stays off the UI
		// thread.
		String nuriUrl = "http://m.bookrail.co.kr/sync/syncAPI.asp?actionActivity=return&b2bid=YOUR_B2B_ID&local_id=" + memberId + "&ar_id=" + bookIsbn;

		StringBuffer sb = new StringBuffer();
		HttpURLConnection conn = null;
		try {
			String recvData = "";
			URL reqUrl = new URL(nuriUrl);
			conn = (HttpURLConnection) reqUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// 1000 * 30 gives 30000 ms for both the connect and read timeouts.
			conn.setReadTimeout(1000 * 30);
			conn.setConnectTimeout(1000 * 30);

			// Only an HTTP 200 response is read. Any other status skips parsing, and the
			// connection is closed in finally.
			if (conn.getResponseCode() == 200) {
				BufferedReader bf = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));

				// Lines are joined without separators before parsing, which leaves the XML content
				// unchanged.
				while (true) {
					recvData = bf.readLine();
					if (recvData == null)
						break;
					sb.append(recvData);
				}
				bf.close();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( new StringReader(sb.toString()));
				int eventAttr = xpp.getEventType();
				String listCode = "";
				// Walks the pull-parser events until the end of the document, tracking the current
				// tag name and reading the code attribute of a result tag.
				while( eventAttr != XmlPullParser.END_DOCUMENT) {
					if( eventAttr == XmlPullParser.START_DOCUMENT) {
						// 시작 문서(XML문서)
					} else if( eventAttr == XmlPullParser.START_TAG) {

						// 시작 태그
						String startTag = xpp.getName();
						listCode = startTag;
						if(startTag.equalsIgnoreCase("result")) {
							String codeAttr = xpp.getAttributeValue(null, "code");

							// 결과가 성공이 아니면 
							if(codeAttr != null && !codeAttr.equals("200")) {  
							}
						}						
					} else if( eventAttr == XmlPullParser.END_TAG) {
						// 종료태그
						listCode = "";
					} else if( eventAttr == XmlPullParser.TEXT) {
						// 태그 내용
						if(!listCode.equals("") && eventAttr == XmlPullParser.TEXT) {

						}
					}
					eventAttr = xpp.next();
				}
			}
		} catch (MalformedURLException e) {
			LibropiaLog.show(e.getMessage());
		} catch (ProtocolException e) {
			LibropiaLog.show(e.getMessage());
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
		} catch (XmlPullParserException e) {
			LibropiaLog.show(e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 선택한 서가의 도서 목록을 불러오는 태스크 */
	private class MyShelfBookAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {		

			LibropiaDataVO libropiaData = null;
			try {
				// Waits 250 ms before the request. If the thread is interrupted, null is returned
				// and no request is sent.
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return libropiaData;
			}


			// The shared fields are copied once, so the whole request uses a single shelf.
			String studyId = lastClickStudyId;
			String parentsStudyId = lastClickParentsStudyId;

			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_03_01_18_SERVICE");
			sb.append("&studyId=" + studyId);
			sb.append("&sortOption=" + sortingNum);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			// The parent study id goes to the parser, not into the URL.
			libropiaData = MyLibData.getMyShelfBookList(sb.toString(), parentsStudyId);

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

					ArrayList<MyLibBookVO> returnBookList = null;
					if(libropiaData.getContent() != null) {
						returnBookList = (ArrayList<MyLibBookVO>) libropiaData.getContent();
					}

					if(returnBookList != null) {
						myLibBookList.clear();

						// An empty list shows the server's message, or the default no-data text
						// when the message is empty, and leaves the grid empty.
						if(returnBookList.size() == 0) {
							String msg = null;
							if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
								msg = libropiaData.getResultMsg();
							} else {
								msg = getResources().getString(R.string.msg_no_data);
							}

							gridContent.removeAllViewsInLayout();
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						} else {
							textNoData.setVisibility(View.GONE);							
							for(int i = 0; i < returnBookList.size(); i ++) {
								myLibBookList.add(returnBookList.get(i));
							}					

							/** 그리드에서 빈공간을 채워넣기 위한 paddingView */
							if(myLibBookList.size() < 9) {
								MyLibBookVO paddingView = null;
								for(int i = 0; i < 10; i ++) {
									myLibBookList.add(paddingView);									
									if(myLibBookList.size() == 9 || myLibBookList.size() == 20) {
										break;
									}
								}
							} else {
								// Fills the last row of three: a remainder of 1 adds 2 cells, a
								// remainder of 2 adds 1, and 0 adds none. For example, 10 books
								// give 10 % 3 = 1, so 2 cells are added for a total of 12.
								int count = myLibBookList.size() % 3;
								switch(count) {
								case 1:
									count = 2;
									break;
								case 2:
									count = 1;
									break;
								}

								MyLibBookVO paddingView = null;
								for(int i = 0; i < count; i ++) {
									myLibBookList.add(paddingView);
								}
							}

							// The adapter is made once but set on the grid every time, because the
							// ebook view may have replaced it.
							if(bookAdapter == null) {
								bookAdapter = new BookContentAdapter(getApplicationContext(), myLibBookList);
							}
							gridContent.setAdapter(bookAdapter);
							bookAdapter.notifyDataSetChanged();
						}
					}
				} else {
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg = libropiaData.getResultMsg();
					} else {
						msg = "오류입니다.";
					}
					// A non-"Y" code leaves the lists that initWindow already cleared, so only the
					// message is shown.
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(msg);
					
				}
			} else {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/** 메인 서가목록 */
	private class MyMenuListAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibMenuVO>> {

		/**
		 * isShelfAdded skips reopening the saved position. needShelfUpdate then opens position 1.
		 */
		private boolean isShelfAdded = false;
		private boolean needShelfUpdate = false;

		private MyMenuListAsyncTask(boolean isAddedShelf, boolean reload) {
			this.isShelfAdded = isAddedShelf;
			this.needShelfUpdate = reload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<MyLibMenuVO> doInBackground(String... strData) {

			ArrayList<MyLibMenuVO> list = new ArrayList<MyLibMenuVO>();

			// Default entries come first, so the ebook entry keeps position 0 and server shelves
			// start after the defaults.
			MyLibMenuVO[] returnArr = MyLibData.getDefaultMenu();
			int i = 0;
			for(i = 0; i < returnArr.length; i ++) {
				list.add(returnArr[i]);
			}

			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_03_01_24_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			LibropiaDataVO libropiaData = MyLibData.getMenuShelfList(sb.toString());

			// If the server call fails or returns no content, only the default entries are
			// returned and defaultStudyId keeps its earlier value.
			if(libropiaData != null && libropiaData.getContent() != null) {
				ArrayList<MyLibMenuVO> returnList = (ArrayList<MyLibMenuVO>) libropiaData.getContent();
				if(returnList != null && returnList.size() != 0) {
					for(i = 0; i < returnList.size(); i ++) {
						MyLibMenuVO tempMyLibMenu = returnList.get(i);
						// The parentsId of a shelf flagged "Y" becomes the add target. If several
						// are flagged, the last one wins.
						if(tempMyLibMenu != null && tempMyLibMenu.getIsDefaultYn() != null && tempMyLibMenu.getIsDefaultYn().equalsIgnoreCase("Y")) {
							defaultStudyId = tempMyLibMenu.getParentsId();
						}

						list.add(tempMyLibMenu);
					}
				}
			}
			return list;
		}

		@Override
		protected void onProgressUpdate(Integer... t) {
		}

		@Override
		protected void onPostExecute(ArrayList<MyLibMenuVO> returnList) {

			menuList.clear();
			for(int i = 0; i < returnList.size(); i ++) {
				menuList.add(returnList.get(i));
			}

			// The adapter is bound to the list once; later reloads refill menuList in place and
			// only notify it.
			if(menuListAdapter == null) {
				menuListAdapter = new MenuListArrayAdapter(getApplicationContext(), R.layout.mylib_main_menu_cell, menuList);
				listLib.setAdapter(menuListAdapter);
			}
			menuListAdapter.notifyDataSetChanged();

			try {
				// NoSuchMethodError is caught for platforms where GridView lacks getNumColumns,
				// and 3 is used instead.
				columnCount = gridContent.getNumColumns();
			} catch (NoSuchMethodError e) {
				columnCount = 3;
			}

			if(columnCount == 0) {
				columnCount = 3;
			}

			if(!isShelfAdded) {

				// 새 서가를 추가한게 아니라면 
				// 제일 마지막에 사용한 서가를 본다.
				String lastUseMenuNum = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_mylib_use_position));

				// 만약 제일 마지막으로 사용한 서가번호가 없다면, 전자책을 기본으로 한다.
				if(lastUseMenuNum == null || lastUseMenuNum.trim().length() == 0) {

					textEbookReturn.setVisibility(View.VISIBLE);
					btnSort.setVisibility(View.GONE);
					new EbookPlatformAsyncTask().execute();
				} else {

					// The saved value is only ever written from int positions in this class, so it
					// parses as a number.
					int position = Integer.parseInt(lastUseMenuNum);

					// 서가에서 첫번째 위치는 '전자책'이 있는위치, 그러므로 0 이라면 전자책을 다시로딩
					if(position == 0) {
						textEbookReturn.setVisibility(View.VISIBLE);
						btnSort.setVisibility(View.GONE);
						new EbookPlatformAsyncTask().execute();
					} else {
						textEbookReturn.setVisibility(View.GONE);
						btnSort.setVisibility(View.VISIBLE);
						// The progress view is hidden and canDataLoad reset here, because
						// loadShelfData refuses to run while canDataLoad is false and this task's
						// own flag has not been cleared yet.
						layoutProgress.setVisibility(View.GONE);
						canDataLoad = true;
						loadShelfData(position);
					}
				}
			} else {
				// After an add or delete the shelf controls are shown, and the grid keeps its
				// current content unless a reload is requested.
				textEbookReturn.setVisibility(View.GONE);
				btnSort.setVisibility(View.VISIBLE);
				layoutProgress.setVisibility(View.GONE);
				canDataLoad = true;
				if(needShelfUpdate) {
					loadShelfData(1);
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class EbookPlatformAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO vo = null;
			// Without mounted external storage nothing is requested, and vo stays null.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_ebook_server));
				sb.append(getResources().getString(R.string.url_libropia_ebook_platform));
				sb.append("user_id=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
				sb.append("&udid=" + LibropiaUtil.getOriginDeviceId(MyLibMainActivity.this));
				sb.append("&version=" + getResources().getString(R.string.version_ebook));
				vo = EbookData.getLibList(sb.toString());		
			}
			return vo;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;

			// Storage is checked again here, so the mount message is shown before the null result
			// from the unmounted case would be read.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText(getResources().getString(R.string.msg_usb_mount));
			} else {
				EbookMainVO ebookMainInfo = null;
				if(libropiaData.getContent() != null) {
					ebookMainInfo = (EbookMainVO) libropiaData.getContent();
				}

				// Only a non-blank URL replaces the stored one; otherwise the earlier value, null
				// at first, stays and the shelf loads in offline mode.
				if(ebookMainInfo != null && ebookMainInfo.getUrlMyLib() != null && ebookMainInfo.getUrlMyLib().trim().length() != 0) {
					myLibraryMainUrl = ebookMainInfo.getUrlMyLib().trim();
				}
				// The ebook list is fetched whether or not a URL was found.
				new EbookShelfAsyncTask().execute();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class EbookShelfAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibEbookVO>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected ArrayList<MyLibEbookVO> doInBackground(String... strData) {
			ArrayList<MyLibEbookVO> ebooks = null;

			// A missing, null or blank first argument is passed on as null. Otherwise it is passed
			// as the return URL from EbookReturnAsyncTask.
			if(strData.length <= 0 || strData[0] == null || strData[0].trim().length() == 0) {
				ebooks = myEbookData.getEbookList(MyLibMainActivity.this, myLibraryMainUrl, null);
			} else {
				ebooks = myEbookData.getEbookList(MyLibMainActivity.this, myLibraryMainUrl, strData[0]);
			}
			return ebooks;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(ArrayList<MyLibEbookVO> returnEbookList) {
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;

			// The network warning does not stop rendering; whatever list came back is still shown.
			if(!myEbookData.isNetworkSuccess()) {
				LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서버와 통신할 수 없습니다.\n대출 받은 전자책이 표시 되지 않을 수 있습니다.", "확인");
			}

			if(returnEbookList == null || returnEbookList.size() == 0) {
				gridContent.removeAllViewsInLayout();
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText("데이터가 없습니다.");
			} else {
				textNoData.setVisibility(View.GONE);				
				ebookList.clear();

				int i;
				for(i = 0; i < returnEbookList.size(); i ++) {
					ebookList.add(returnEbookList.get(i));
				}

				/** 그리드에서 빈공간을 채워넣기 위한 paddingView */
				if(ebookList.size() < 9) {
					MyLibEbookVO paddingView = null;
					for(i = 0; i < 15; i ++) {
						ebookList.add(paddingView);					
						if(ebookList.size() >= (columnCount * 3)) {
							break;
						}						
					}
				} else {
					// Remainders 1 and 2 are first swapped to 2 and 1. With 4 columns, 13 gives 1,
					// then 2, then 3, for 16 cells; 14 gives 2, then 1, then 2, for 16; 15 gives
					// 3, then 1, for 16. With 3 columns, 10 gives 1, then 2, for 12.
					int count = ebookList.size() % columnCount;

					switch(count) {
					case 1:
						count = 2;
						break;
					case 2:
						count = 1;
						break;
					}

					if(columnCount == 4 && count != 0 && count != 3) {
						count += 1;
					} else if(count == 3) {
						count = 1;
					}

					MyLibEbookVO paddingView = null;
					for(i = 0; i < count; i ++) {
						ebookList.add(paddingView);
					}
				}

				// The grid may be showing bookAdapter, so the ebook adapter is set again before
				// notifying.
				if(ebookAdapter == null) {
					ebookAdapter = new EbookContentAdapter(getApplicationContext(), ebookList);
				}
				gridContent.setAdapter(ebookAdapter);
				ebookAdapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Runs after a refresh broadcast. It hands the current ebookList to MyEbookData and shows the
	 * list that comes back, using the same network warning and empty-list handling as
	 * EbookShelfAsyncTask.
	 */
	private class AfterEbookDownLoadAsyncTask extends AsyncTask<String, Integer, ArrayList<MyLibEbookVO>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
			canDataLoad = false;
		}

		@Override
		protected ArrayList<MyLibEbookVO> doInBackground(String... strData) {
			// The live list, padding nulls included, is passed in; its contents are replaced only
			// in onPostExecute.
			return myEbookData.getEbookList(ebookList);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(ArrayList<MyLibEbookVO> returnEbookList) {
			layoutProgress.setVisibility(View.GONE);
			canDataLoad = true;

			if(!myEbookData.isNetworkSuccess()) {
				LibropiaUtil.showMsgWindow(MyLibMainActivity.this, "알림", "서버와 통신할 수 없습니다.\n대출 받은 전자책이 표시 되지 않을 수 있습니다.", "확인");
			}

			if(returnEbookList == null || returnEbookList.size() == 0) {
				gridContent.removeAllViewsInLayout();
				textNoData.setVisibility(View.VISIBLE);
				textNoData.setText("데이터가 없습니다.");
			} else {
				textNoData.setVisibility(View.GONE);				
				ebookList.clear();

				int i;
				for(i = 0; i < returnEbookList.size(); i ++) {
					ebookList.add(returnEbookList.get(i));
				}

				// The grid adapter is set only when this call creates it; otherwise the adapter
				// already shown is just notified.
				if(ebookAdapter == null) {
					ebookAdapter = new EbookContentAdapter(getApplicationContext(), ebookList);
					gridContent.setAdapter(ebookAdapter);
				}
				ebookAdapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Registered in onResume and removed in onStop. Every broadcast it receives starts a new
	 * AfterEbookDownLoadAsyncTask.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new AfterEbookDownLoadAsyncTask().execute();
		}
	};

	
}
