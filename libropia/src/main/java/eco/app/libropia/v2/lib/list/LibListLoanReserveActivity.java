/*
 * Shows the signed-in user's reservation list for one library as a paged ListView, and lets the
 * user cancel a reservation or move it to an inter-library loan or unmanned pickup screen.
 * DataAsyncTask builds the request URL from libCode and page, fetches ten items at a time and
 * appends them to listData. listData is the same list the ListArrayAdapter renders. When the
 * adapter draws the last row and more items remain, getView bumps page and starts another
 * DataAsyncTask, gated by canDataLoad. A cancel, or a return from any started screen, calls
 * initList and reloads from page 1.
 */
package eco.app.libropia.v2.lib.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.ulibrary.LibBookIllActivity;
import eco.app.libropia.v2.lib.ulibrary.LibBookMuinActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

/**
 *  예약목록 조회 화면
 */
public class LibListLoanReserveActivity extends AppCompatActivity {

	/**
	 * Created by each ReserveCancelAsyncTask in onPreExecute and dismissed in its onPostExecute;
	 * DataAsyncTask uses layoutProgress instead.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Sent as pageCount in each request, and also used in getView as the minimum list size before
	 * paging is tried.
	 */
	private final int ITEMS_PER_PAGE = 10;

	private LinearLayout layoutProgress = null;
	/**
	 * The adapter is built over this very list, so additions and clears show up after
	 * notifyDataSetChanged without handing the adapter new data.
	 */
	private ArrayList<BookVO> listData = new ArrayList<BookVO>();
	private ArrayAdapter<BookVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null, textCount = null;
	private View footer = null;
	
	/**
	 * totalCount comes from the server's reported total; page is 1-based and sent as currentCount,
	 * so each request asks for the next block of ITEMS_PER_PAGE rows.
	 */
	private int totalCount = 0, page = 1;
	/**
	 * isInit limits the full-screen progress to the first page after a reset. canDataLoad stops
	 * getView from starting a second page load while one is running. canCancelClick ignores cancel
	 * taps while a cancel request is in flight.
	 */
	private boolean isInit = true, canDataLoad = true, canCancelClick = true;

	/**
	 * Read once in onCreate and used both in the list request and as the library checked before
	 * opening the loan or unmanned screens.
	 */
	private String libCode = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_list_loan);
		
		// The code is stored under a key held in string resources; if nothing is stored, the loan
		// and unmanned buttons report that library info is missing.
		libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
		
		// Falls back to an empty title when the caller passes no libName extra.
		final String libName = (getIntent().hasExtra("libName") ? getIntent().getStringExtra("libName") : ""); 		
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		listBook = (ListView) findViewById(R.id.listBook);
		textNoData = (TextView) findViewById(R.id.textNoData);
		textCount = (TextView) findViewById(R.id.textCount);
		// Inflated once and reused; it is added only when an adapter is created and removed once
		// every item is loaded.
		footer = layoutInflater.inflate(R.layout.listfooter, null);

        // btnClose
        findViewById(R.id.btnClose).setOnClickListener(onClick);

		// listener
		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);
		
	    ((TextView)findViewById(R.id.textTitle)).setText(libName);

		// Loads page 1; isInit starts true, so the full-screen progress layout is shown for this
		// first load.
		new DataAsyncTask().execute();		
	}
		
	/**
	 * listData/Adapter 초기화
	 */
	private void initList() {
		// Back to page 1 and the first-load state, so the next DataAsyncTask shows the full-screen
		// progress again.
		page = 1;
		isInit = true;
		listData.clear();

		if (listBook != null) {
			// Removed here because onPostExecute adds it again when it builds the new adapter;
			// without this the footer could be added twice.
			listBook.removeFooterView(footer);
		}

		if (listAdapter != null) {
			// Notifying on the now-empty list clears the old rows. Nulling the adapter then makes
			// the next onPostExecute create and set a fresh one.
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}	

	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returning activity triggers a reload from page 1, whatever the request or result
		// code, including ILL_ACTIVITY and MUIN_ACTIVITY from the buttons below.
		initList();
		new DataAsyncTask().execute();
	}

	/**
	 * showMessageDialog
	 * 
	 * @param cancelUrl - cancelUrl
	 */
	private void showMsgDialog(final String cancelUrl) {
		// Building and showing the dialog can throw BadTokenException when the activity's window
		// is no longer valid; that case is only logged.
		try {
			final String msg = "예약 취소를 하시겠습니까?";

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibListLoanReserveActivity.this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msg);

			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only the confirm button starts the cancel request, passing along the URL
					// that was stored on the row's button tag.
					new ReserveCancelAsyncTask().execute(cancelUrl);
				}
			});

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
	 * OnClickListener
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				// While a cancel task runs this flag is false, so further taps do nothing at all,
				// not even show a message.
				if (canCancelClick) {
					// The tag is the cancel URL set in getView; a null tag and a blank URL both
					// lead to the same "cannot cancel" notice.
					if (v.getTag() == null) {
						LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "예약 취소를 할 수 없습니다.", "확인");
					} else {
						String url = (String) v.getTag();

						if (url == null || url.trim().length() == 0) {
							LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "예약 취소를 할 수 없습니다.", "확인");
						} else {
							showMsgDialog(url);
						}
					}
				}

				break;
			case R.id.btnClose:
				finish();			
				break;			
			case R.id.btnToIll:		
				// getView stores the row position as an Integer tag on this button, and that
				// position is used here to look up the book in listData.
				final int index1 = (Integer) v.getTag();
				final BookVO bookDetail1 = listData.get(index1);
				final String illLibCode = libCode;

				// Checks the user's saved library code, not the book's; with no saved code the
				// user sees "library info not found".
				if (illLibCode == null || illLibCode.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");					
				} else {
					// A book with no registration number is silently ignored: no dialog and no
					// navigation.
					if (bookDetail1.getRegNo() == null || bookDetail1.getRegNo().trim().length() == 0) {
						// 등록번호가 없으면 아무것도 하지 않음
					} else {
						
						// objs[0] is read as a Boolean. If it is false the login window opens, and
						// if either of the first two slots is null it is treated as unknown
						// library info.
						Object[] objs = LibropiaUtil.canUse(getApplicationContext(), illLibCode, "login");
						
						if (objs == null || objs[0] == null || objs[1] == null) {
							LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
						} else {
							final boolean canUse = (Boolean) objs[0];
							
							if (!canUse) {
								LibropiaUtil.showLoginWindow(LibListLoanReserveActivity.this, illLibCode, false);								
							} else {
								// haveLibCode carries the user's saved libCode, while regNo and
								// bookKey identify the copy; isChange "Y" is passed on to the loan
								// screen.
								final Intent intent = new Intent(LibListLoanReserveActivity.this, LibBookIllActivity.class);
								intent.putExtra("libName", bookDetail1.getLibName());
								intent.putExtra("bookTitle", bookDetail1.getTitle());
								intent.putExtra("bookAuthor", bookDetail1.getAuthor());
								intent.putExtra("bookPublisher", bookDetail1.getPublisher());
								intent.putExtra("haveLibName", bookDetail1.getLibName());
								intent.putExtra("haveLibCode", illLibCode);
								intent.putExtra("regNo", bookDetail1.getRegNo());
								intent.putExtra("bookKey", bookDetail1.getBookKey());
								intent.putExtra("isChange", "Y");
								// Started for a result so that onActivityResult reloads the list
								// when that screen closes.
								startActivityForResult(intent, GlobalVariable.ILL_ACTIVITY);
							}
						}
					}
				}

				break;
			// Same checks as the loan branch, and a registration number is still required. The
			// unmanned screen, though, receives the book's own libCode as bookLibCode instead of
			// regNo.
			case R.id.btnToUnman:
				final int index = (Integer) v.getTag();
				final BookVO bookDetail2 = listData.get(index);
				final String muinLibCode = libCode;

				if (muinLibCode == null || muinLibCode.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
				} else {
					if (bookDetail2.getRegNo() == null || bookDetail2.getRegNo().trim().length() == 0) {
						// 등록번호가 없으면 아무것도 하지 않음
					} else {
						
						Object[] objs = LibropiaUtil.canUse(getApplicationContext(), muinLibCode, "login");
						
						if (objs == null || objs[0] == null || objs[1] == null) {
							LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "도서관 정보를 찾을 수 없습니다.", "확인");
						} else {
							final boolean canUse = (Boolean) objs[0];

							if (!canUse) {
								LibropiaUtil.showLoginWindow(LibListLoanReserveActivity.this, muinLibCode, false);
							} else {
								final Intent intent = new Intent(LibListLoanReserveActivity.this, LibBookMuinActivity.class);
								intent.putExtra("libName", bookDetail2.getLibName());
								intent.putExtra("bookTitle", bookDetail2.getTitle());
								intent.putExtra("bookAuthor", bookDetail2.getAuthor());
								intent.putExtra("bookPublisher", bookDetail2.getPublisher());
								intent.putExtra("haveLibName", bookDetail2.getLibName());
								intent.putExtra("haveLibCode", muinLibCode);
								intent.putExtra("bookKey", bookDetail2.getBookKey());
								intent.putExtra("bookLibCode", bookDetail2.getLibCode());
								intent.putExtra("isChange", "Y");
								startActivityForResult(intent, GlobalVariable.MUIN_ACTIVITY);
							}
						}
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * OnItemClickListener
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		// Row taps are deliberately ignored; all actions go through the per-row buttons.
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// 상세화면X
		}
	};

	/**
	 * Sends one cancel request to the URL given to execute(). On a "Y" result it reloads the list,
	 * and on any other outcome it shows an error message.
	 */
	private class ReserveCancelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared here and set back in onPostExecute or in the cancel listener, so only one
			// cancel can be in progress.
			canCancelClick = false;
			progressDialog = new ProgressDialog(LibListLoanReserveActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("예약 취소 중입니다.");
			// If the user backs out of the spinner, the task is cancelled; AsyncTask then runs
			// onCancelled instead of onPostExecute, so the flag must be reset here.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					ReserveCancelAsyncTask.this.cancel(true);
					canCancelClick = true;
				}
			});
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
			String url = strData[0];
			return LibropiaData.getSimpleJsonResult(url);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		};

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Dismisses the spinner only while it is still showing; dismiss errors from a detached
			// window are only logged.
			if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
				try {
					progressDialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					LibropiaLog.show(e.getMessage());
				} catch (IllegalArgumentException e) {
					LibropiaLog.show(e.getMessage());
				}
			}

			canCancelClick = true;
			if (!isCancelled()) {
				if (libropiaData != null && libropiaData.isNetworkSuccess()) {
					// The server answers "Y" on success; the list is then reset and fetched again
					// from page 1 so the cancelled item disappears.
					if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
						LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "알림", "예약 취소 되었습니다.", "확인");
						// 재조회
						initList();						
						new DataAsyncTask().execute();
					} else {
						// A null or empty server message falls back to a generic error text.
						final String msg = (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0 ? "오류입니다." : libropiaData
								.getResultMsg());

						LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "오류", msg, "확인");
					}
				} else {
					// Reached when there is no result object or the network call was not
					// successful.
					LibropiaUtil.showMsgWindow(LibListLoanReserveActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Fetches one page of reservations and appends it to listData. It also updates the count
	 * label, footer and empty-state view, and on failure steps page back so the same page can be
	 * asked for again.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks getView from starting another page until onPostExecute sets this back to
			// true.
			canDataLoad = false;					
			if (isInit) {
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// For example, with page 3 the query ends in currentCount=3&pageCount=10 plus the
			// device type from resources.
			StringBuffer sb = new StringBuffer();
			
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_02_03_01_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(LibListLoanReserveActivity.this.getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&libCode=" + libCode);
			sb.append("&currentCount=" + page);
			sb.append("&pageCount=" + ITEMS_PER_PAGE);
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			
			return LibData.getLoanReserveList(sb.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		};

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if (!isCancelled()) {				
				if (libropiaData != null && libropiaData.getContent() != null) {

					// The content is cast to a list of BookVO without a check, and every row is
					// appended after whatever earlier pages already loaded.
					ArrayList<BookVO> returnList = (ArrayList<BookVO>) libropiaData.getContent();
					
					for (int i = 0, len = returnList.size(); i < len; i++) {
						listData.add(returnList.get(i));
					}
					
					// When the server sends no total, totalCount keeps its earlier value and the
					// label is left unchanged.
					if (libropiaData.getTotalCount() != null) {
						totalCount = Integer.parseInt(libropiaData.getTotalCount());
						textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
						textCount.setVisibility(View.VISIBLE);
					}

				} else {
					// With no content the count label is hidden entirely instead of showing zero.
					textCount.setText("");
					textCount.setVisibility(View.GONE);
				}

				if (listAdapter == null) {
					// The footer is added before setAdapter, which older ListView versions require
					// for a footer to show.
					listBook.addFooterView(footer);
					listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.lib_list_loan_reserve_cell, listData);
					listBook.setAdapter(listAdapter);
				}

				// For example, with a total of 23, after page 3 listData holds 23 items and the
				// footer goes. A total of 0 also removes it.
				if (totalCount <= listData.size())
					listBook.removeFooterView(footer);

				layoutProgress.setVisibility(View.GONE);
				canDataLoad = true;
				
				if (libropiaData != null && libropiaData.isNetworkSuccess()) {
					if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
						// A successful empty response hides the list and shows the server's
						// message, or the default no-data text.
						if (listData.size() == 0) {
							String msg = (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0 ? getResources().getString(R.string.msg_no_data)
									: libropiaData.getResultMsg());
							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						} else {
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}

						// Tells the adapter about the rows appended above so the list redraws
						// them.
						listAdapter.notifyDataSetChanged();
					} else {
						final String msg = (libropiaData.getResultMsg() == null || libropiaData.getResultMsg().length() == 0 ? "오류입니다." : libropiaData.getResultMsg());
						// Undoes the page++ from getView so the next trigger asks for the same
						// page again; for example, a failed page 3 rolls back to 2 and is retried
						// as 3.
						if (page > 1) page--;
												
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
				} else {
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
					// The same rollback applies when the network call itself fails.
					if (page > 1) page--;
				}	
			}		
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * ArrayAdapter
	 */
	private class ListArrayAdapter extends ArrayAdapter<BookVO> {
		/**
		 * This is the activity's listData, not a copy, so appends made by DataAsyncTask show up
		 * here.
		 */
		private ArrayList<BookVO> items = null;
		private int rsrc = 0;

		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<BookVO> data) {
			super(ctx, rsrcId, data);

			items = data;
			rsrc = rsrcId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MenuListViewHolder viewHolder = null;

			// Each row view is inflated once and its child views cached in a holder kept in the
			// view tag; recycled rows reuse that holder.
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) LibListLoanReserveActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(rsrc, parent, false);

				viewHolder = new MenuListViewHolder();
				viewHolder.imageBook = (ImageView) view.findViewById(R.id.imageBook);
				viewHolder.textTitle = (TextView) view.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
				viewHolder.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
				viewHolder.textPageCount = (TextView) view.findViewById(R.id.textPageCount);
				viewHolder.textBookState = (TextView) view.findViewById(R.id.textBookState);
				viewHolder.textReserveDate = (TextView) view.findViewById(R.id.textReserveDate);
				viewHolder.textExpireDate = (TextView) view.findViewById(R.id.textExpireDate);
				viewHolder.textName = (TextView) view.findViewById(R.id.textName);
				viewHolder.textLibName = (TextView) view.findViewById(R.id.textLibName);

				
				viewHolder.btnCancel = (Button) view.findViewById(R.id.btnCancel);
				viewHolder.btnToIll = (Button) view.findViewById(R.id.btnToIll);
				viewHolder.btnToUnman = (Button) view.findViewById(R.id.btnToUnman);

				view.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder) view.getTag();
			}

			// Guards against a position past the end of the shared list, for example while a
			// reload has just cleared it.
			if (items.size() > position) {
				final BookVO book = items.get(position);

				if (book != null) {
					// With no image URL the row shows a placeholder, which also replaces any cover
					// left from a recycled row.
					if (book.getImageUrl() == null || book.getImageUrl().length() == 0) {
						viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
					} else {
						ImageDownloader.download(book.getImageUrl(), viewHolder.imageBook);
					}

					if (book.getTitle() != null) {
						viewHolder.textTitle.setText(book.getTitle());
					} else {
						viewHolder.textTitle.setText("");
					}

					if (book.getAuthor() != null) {
						viewHolder.textAuthor.setText(book.getAuthor());
					} else {
						viewHolder.textAuthor.setText("");
					}

					if (book.getPublisher() != null) {
						viewHolder.textPublisher.setText(book.getPublisher());
					} else {
						viewHolder.textPublisher.setText("");
					}

					if (book.getPageCount() != null) {
						viewHolder.textPageCount.setText(book.getPageCount());
					} else {
						viewHolder.textPageCount.setText("");
					}

					if (book.getWorkingStatus() != null) {
						viewHolder.textBookState.setText(book.getWorkingStatus());
					} else {
						viewHolder.textBookState.setText("");
					}

					if (book.getReserveDate() != null) {
						viewHolder.textReserveDate.setText(book.getReserveDate());
					} else {
						viewHolder.textReserveDate.setText("");
					}

					if (book.getReturnDate() != null) {
						viewHolder.textExpireDate.setText(book.getReturnDate());
					} else {
						viewHolder.textExpireDate.setText("");
					}

					if (book.getLibName() != null) {
						viewHolder.textLibName.setText(book.getLibName());
					} else {
						viewHolder.textLibName.setText("");
					}

					// The reserver's name is shown only when non-blank, wrapped in a labelled
					// bracket.
					if (book.getLoanUser() == null || book.getLoanUser().trim().length() == 0) {
						viewHolder.textName.setText("");
					} else {
						viewHolder.textName.setText("[예약자 : " + book.getLoanUser() + "]");
					}
					
					// y:n
					if (book.getCanCancel() == null || !book.getCanCancel().equalsIgnoreCase("y")) {
						// Recycled rows may still hold the previous book's listener and tag, so
						// buttons the server does not allow are hidden and detached.
						viewHolder.btnCancel.setVisibility(View.GONE);	
						viewHolder.btnCancel.setOnClickListener(null);
					} else {
						viewHolder.btnCancel.setVisibility(View.VISIBLE);	
						viewHolder.btnCancel.setOnClickListener(onClick);
						// The cancel URL rides on the button tag and is read back in onClick.
						viewHolder.btnCancel.setTag(book.getCancelUrl());
					}
					
					// y:n
					if (book.getCanToIll() == null || !book.getCanToIll().equalsIgnoreCase("y")) {
						viewHolder.btnToIll.setVisibility(View.GONE);
						viewHolder.btnToIll.setOnClickListener(null);
					} else {
						viewHolder.btnToIll.setVisibility(View.VISIBLE);
						viewHolder.btnToIll.setOnClickListener(onClick);
						// The position rides on the tag so onClick can find this book in listData.
						viewHolder.btnToIll.setTag(position);	
					}		
					
					// y:n
					if (book.getCanToUnman() == null || !book.getCanToUnman().equalsIgnoreCase("y")) {
						viewHolder.btnToUnman.setVisibility(View.GONE);		
						viewHolder.btnToUnman.setOnClickListener(null);
					} else {
						viewHolder.btnToUnman.setVisibility(View.VISIBLE);		
						viewHolder.btnToUnman.setOnClickListener(onClick);
						viewHolder.btnToUnman.setTag(position);						
					}										
				}
			}

			// 마지막 항목이 보이면 다음 페이지를 불러옴
			final int listSize = listData.size();
			// For example, with 10 loaded, a total of 23 and row 9 being drawn while idle, page
			// becomes 2. A first page shorter than ITEMS_PER_PAGE never triggers paging.
			if (ITEMS_PER_PAGE <= listSize && totalCount > listSize && position == (listSize - 1) && canDataLoad) {
				page++;
				new DataAsyncTask().execute();
			}

			return view;
		}

		/**
		 * Holds the row's child views so getView doesn't look them up again on each redraw.
		 */
		public class MenuListViewHolder {
			public ImageView imageBook;
			public TextView textTitle, textAuthor, textPublisher, textPageCount, textBookState, textReserveDate, textExpireDate, textLibName, textName;
			public Button btnCancel, btnToIll, btnToUnman;
		}
	}
}
