/*
 * Shows a paged list of new books loaded from a web service, either as a keyword search or as a
 * start/end date range, both taken from the launching intent. onCreate reads the extras, sets the
 * title, wires the views and starts the first DataAsyncTask. Each task builds a query URL for the
 * current page and appends the results to listData. The adapter is created when the first task
 * completes. The adapter's getView asks for the next page when the last loaded row is drawn, and
 * canDataLoad keeps only one request running at a time. Tapping a row opens the detail screen with
 * that book's ISBN.
 */
package eco.app.libropia.v2.newbook.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detail.NewBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.data.NewBookData;
import eco.app.libropia.v2.newbook.model.NewBookListVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

// 새로나온 책 목록 화면
public class NewBookListActivity extends AppCompatActivity {
	// 페이징 단위
	private final int ITEMS_PER_PAGE = 10;
	// 진행바표시레이아웃
	private LinearLayout layoutProgress = null;
	// 새로나온 책 목록
	private ArrayList<NewBookListVO> listData = new ArrayList<NewBookListVO>();
	// 각 아이템을 담당하는 ArrayAdapter
	private ArrayAdapter<NewBookListVO> listAdapter = null;

	// 도서목록뷰
	private ListView listBook = null;
	// 조회결과가 없을 경우 보여줄 레이아웃
	private TextView textNoData = null;
	// 도서검색건수
	private TextView textCount = null;
	// 푸터
	private View footer = null;
	// 도서검색건수
	private int totalCount = 0;

	// 페이지
	private int page = 1;

	// 초기실행여부
	private boolean isInit = true;
	// 추가로딩 가능여부
	private boolean canDataLoad = true;

	// 출력기간
	private String startDate = null;
	// 출력기간
	private String endDate = null;

	// 검색어
	private String keyword = null;

	// 검색조건
	private String searchOption = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newbook_list);
		// 출력기간
		if (getIntent().hasExtra("startDate")) {
			this.startDate = getIntent().getStringExtra("startDate");
		}
		if (getIntent().hasExtra("endDate")) {
			this.endDate = getIntent().getStringExtra("endDate");
		}
		if (getIntent().hasExtra("keyword")) {
			this.keyword = getIntent().getStringExtra("keyword");
		}
		// keyword 가 있을 경우 헤더 설정
		if (this.keyword != null && this.keyword.trim().length() != 0) {
			// Only a keyword that is non-blank after trimming gets here, so a keyword of only
			// spaces falls through to the date or default title.
			this.setTitle(keyword + " 새로나온 책 검색 결과 리스트");
		}
		// startDate, endDate 로 헤더설정
		else if (this.startDate != null && this.endDate != null) {
			// Both dates must be present; if only one was passed, the default title is used.
			this.setTitle(this.startDate + " 부터 " + this.endDate + "까지의 새로나온 책 리스트");
		}
		// 이외에는 디폴트 헤더 설정
		else {
			this.setTitle("새로나온 책 리스트");
		}

		// 검색조건
		if (getIntent().hasExtra("searchOption")) {
			this.searchOption = getIntent().getStringExtra("searchOption");
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		listBook = (ListView) findViewById(R.id.listBook);
		textNoData = (TextView) findViewById(R.id.textNoData);
		textCount = (TextView) findViewById(R.id.textCount);
		// The footer is inflated without a parent. It is attached when the adapter is first set
		// and detached once every book reported by totalCount is loaded.
		footer = layoutInflater.inflate(R.layout.listfooter, null);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		listBook.setOnItemClickListener(onItemClick);
		listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
		listBook.setDividerHeight(2);
		((TextView) findViewById(R.id.textTitle)).setText("새로나온책");
		// 데이터 호출
		new DataAsyncTask().execute();
	}

	/**
	 * Only the close button is handled; it ends this screen.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			// The footer row sits at position listData.size(), so this check ignores taps on it.
			// With 10 books loaded, the footer at position 10 does nothing.
			if (listData.size() > position) {
				NewBookListVO temp = listData.get(position);
				// A missing or blank ISBN shows a notice dialog instead of opening the detail
				// screen.
				if (temp != null
						&& temp.getBookIsbn() != null
						&& temp.getBookIsbn().trim().length() != 0) {
					Intent intent = new Intent(NewBookListActivity.this,
							NewBookDetailActivity.class);
					intent.putExtra("bookIsbn", temp.getBookIsbn());
					startActivity(intent);
				} else {
					LibropiaUtil.showMsgWindow(NewBookListActivity.this, "알림",
							"도서 ISBN을 찾을 수 없습니다.", "확인");
				}
			}
		}
	};

	// Adapter
	private class ListArrayAdapter extends ArrayAdapter<NewBookListVO> {
		/**
		 * This is the same list object as listData, so books appended in onPostExecute appear once
		 * notifyDataSetChanged is called.
		 */
		private ArrayList<NewBookListVO> items;
		private int rsrc;

		public ListArrayAdapter(Context context, int resource,
								ArrayList<NewBookListVO> objects) {
			super(context, resource, objects);
			this.items = objects;
			this.rsrc = resource;
		}

		/**
		 * Recycled rows reuse the holder stored in the view tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MenuListViewHolder viewHolder;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(rsrc, parent, false);
				viewHolder = new MenuListViewHolder();
				viewHolder.imageBook = (ImageView) view
						.findViewById(R.id.imageBook);
				viewHolder.textTitle = (TextView) view
						.findViewById(R.id.textTitle);
				viewHolder.textAuthor = (TextView) view
						.findViewById(R.id.textAuthor);
				viewHolder.textPublisher = (TextView) view
						.findViewById(R.id.textPublisher);
				viewHolder.textPublishDate = (TextView) view
						.findViewById(R.id.textPublishDate);
				viewHolder.textIsbn = (TextView) view
						.findViewById(R.id.textIsbn);
				view.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder) view.getTag();
			}
			if (this.items.size() > position) {
				NewBookListVO item = this.items.get(position);
				if (item != null) {
					// A thumbnail URL is handed to ImageDownloader for this row's image view. A
					// null or empty URL shows the placeholder drawable instead.
					if (item.getBookThumbnail() != null
							&& item.getBookThumbnail().length() != 0) {
						ImageDownloader.download(item.getBookThumbnail(),
								viewHolder.imageBook);
					} else {
						viewHolder.imageBook
								.setImageResource(R.drawable.ebook_book_noimages);
					}
					if (item.getBookTitle() != null) {
						viewHolder.textTitle.setText(item.getBookTitle());
					} else {
						// Null fields are set to empty text so a recycled row does not keep the
						// previous book's values.
						viewHolder.textTitle.setText("");
					}
					if (item.getBookAuthor() != null) {
						viewHolder.textAuthor.setText(item.getBookAuthor());
					} else {
						viewHolder.textAuthor.setText("");
					}
					if (item.getBookPublisher() != null) {
						viewHolder.textPublisher
								.setText(item.getBookPublisher());
					} else {
						viewHolder.textPublisher.setText("");
					}
					if (item.getBookPublishDate() != null) {
						viewHolder.textPublishDate.setText(item
								.getBookPublishDate() + " 년");
					} else {
						viewHolder.textPublishDate.setText("");
					}
					if (item.getBookIsbn() != null) {
						viewHolder.textIsbn.setText("ISBN : " + item.getBookIsbn());
					} else {
						viewHolder.textIsbn.setText("");
					}
				}
			}
			// The next page is requested only when at least one full page is loaded, more books
			// exist on the server, this is the last loaded row, and no task is running. For
			// example, with 10 loaded, totalCount 25, and position 9 drawn, page becomes 2 and a
			// new task starts.
			int maxItems = listData.size();
			// 데이터를 추가로 읽어 오기 위함
			if ((ITEMS_PER_PAGE <= maxItems) && totalCount > maxItems
					&& position == maxItems - 1 && canDataLoad) {
				page++;
				new DataAsyncTask().execute();
			}
			return view;
		}

		/**
		 * Holds one row's views so getView can refill a recycled row without looking the views up
		 * again.
		 */
		public class MenuListViewHolder {
			// 이미지 표현
			public ImageView imageBook;
			// 타이틀 표현
			public TextView textTitle;
			// 저자 표현
			public TextView textAuthor;
			// 출판사 표현
			public TextView textPublisher;
			// 출판년도 표현
			public TextView textPublishDate;
			// ISBN 표현
			public TextView textIsbn;
		}
	}

	/**
	 * Performs one page request. Its pre and post steps run on the UI thread and update the
	 * activity's shared paging state.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before the request starts so repeated getView calls on the last row cannot
			// start a second load.
			canDataLoad = false;
			// 초기 실행시에만 프로그레스바
			if (isInit) {
				// The full progress layout is shown only on the first load; later pages show the
				// list footer instead.
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}
		}
		protected LibropiaDataVO doInBackground(String... strData) {
			LibropiaDataVO returnList = null;
			StringBuffer buff = new StringBuffer();
			// The base URL comes from a string resource, and the query parameters are appended to
			// it directly.
			buff.append(getResources().getString(R.string.url_libropia_web));
			// 검색조건 (keyword 가 있을 경우)
			if (keyword != null && keyword.trim().length() != 0) {
				// Only the keyword is encoded. searchOption and the dates are appended as given.
				String encodeUrl = LibropiaUtil.getEncodedStr(keyword);
				buff.append("serviceName=MB_07_01_04_SERVICE");
				buff.append("&searchKeyword=" + encodeUrl);
				buff.append("&searchOption=" + searchOption);
				// The page number is sent as currentCount, with a fixed page size of
				// ITEMS_PER_PAGE.
				buff.append("&currentCount=" + page);
				buff.append("&pageCount=" + ITEMS_PER_PAGE);
				buff.append("&deviceType=" + getResources().getString(R.string.device_type));
				returnList = NewBookData.getSearchListData(buff.toString());
			}
			// 검색조건 (keyword 가 없을 경우 startDate, endDate 기준)
			else {
				// Without a keyword, the date range service is used with the dates from the
				// intent.
				buff.append("serviceName=MB_07_01_02_SERVICE");
				buff.append("&startDate=" + startDate);
				buff.append("&endDate=" + endDate);
				buff.append("&currentCount=" + page);
				buff.append("&pageCount=" + ITEMS_PER_PAGE);
				buff.append("&deviceType=" + getResources().getString(R.string.device_type));
				returnList = NewBookData.getListData(buff.toString());
			}
			return returnList;
		}
		protected void onProgressUpdate(Integer... progress) {
		}
		@SuppressWarnings("unchecked")
		protected void onPostExecute(LibropiaDataVO dataVO) {
			// A cancelled task leaves the list and the flags as they are.
			if (!isCancelled()) {
				if (dataVO != null && dataVO.getContent() != null) {
					// The content is cast without a check and appended to the end of listData in
					// server order.
					ArrayList<NewBookListVO> returnList = (ArrayList<NewBookListVO>) dataVO.getContent();
					for (int i = 0; i < returnList.size(); i++) {
						listData.add(returnList.get(i));
					}
					if (dataVO.getTotalCount() != null) {
						// The total arrives as a string. Integer.parseInt throws
						// NumberFormatException if it is not numeric.
						totalCount = Integer.parseInt(dataVO.getTotalCount());
						textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
						textCount.setVisibility(View.VISIBLE);
					}
				} else {
					// 실패한 페이지는 다음 스크롤 시 다시 요청
					if (page > 1) {
						// Stepping back means the next trigger asks for the same page again. If
						// page 3 fails, page returns to 2, and the next scroll increments it to 3.
						page--;
					}
					textCount.setText("");
					textCount.setVisibility(View.GONE);
				}
				layoutProgress.setVisibility(View.GONE);
				// The adapter is created on the first completion even if that load failed. The
				// footer is added before setAdapter.
				if (listAdapter == null) {
					listBook.addFooterView(footer);
					listAdapter = new ListArrayAdapter(
							getApplicationContext(), R.layout.newbook_list_cell, listData);
					listBook.setAdapter(listAdapter);
				}
				// Once loaded books reach the total, the footer goes away, for example when all 25
				// of 25 are loaded.
				if (totalCount <= listData.size()) {
					listBook.removeFooterView(footer);
				}
				// Paging is allowed again only after the results are merged, so getView cannot
				// trigger a page on stale counts.
				canDataLoad = true;
				// There are three outcomes: a network failure shows the communication message, a
				// result code other than "Y" shows the server's message or a generic error, and
				// "Y" with no books hides the list and shows the no-data text.
				if (dataVO != null && dataVO.isNetworkSuccess()) {
					if (dataVO.getResultCode() != null && dataVO.getResultCode().equals("Y")) {
						if (listData.size() == 0) {
							String resultMsg;
							if (dataVO.getResultMsg() != null && dataVO.getResultMsg().length() != 0) {
								resultMsg = dataVO.getResultMsg();
							} else {
								resultMsg = getResources().getString(R.string.msg_no_data);
							}
							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(resultMsg);
						} else {
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}
						// The list is refreshed only on a "Y" result; in the other branches,
						// appended books appear on the next refresh.
						listAdapter.notifyDataSetChanged();
					} else {
						String resultMsg;
						if (dataVO.getResultMsg() != null && dataVO.getResultMsg().length() != 0) {
							resultMsg = dataVO.getResultMsg();
						} else {
							resultMsg = "오류입니다.";
						}
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(resultMsg);
					}
				} else {
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				}
			}
		}
		/**
		 * Does nothing beyond the superclass behaviour.
		 */
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
