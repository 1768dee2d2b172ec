/*
 * Shows a paged list of user reviews for one book, fetched from the web service ten at a time, and
 * lets the signed-in user open the review form or delete their own reviews. onCreate reads the
 * book identifiers from the launching intent and starts DataAsyncTask, whose results are appended
 * to listData, which the adapter renders. When the last loaded row is drawn, the adapter's getView
 * increments page and starts another DataAsyncTask. canDataLoad is cleared by each task before it
 * runs and set again when it finishes, and it gates the next-page load and the delete and review
 * buttons. After a delete or a newly posted review, initList resets the paging state before the
 * first page is fetched again.
 */
package eco.app.libropia.v2.social.review;

import android.app.AlertDialog;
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
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.data.SocialData;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class UserReviewListActivity extends AppCompatActivity {

	/**
	 * Page size sent as pageCount; getView also needs at least this many loaded rows before it
	 * asks for another page.
	 */
	private final int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;
	private ArrayList<UserReviewListVO> listData = new ArrayList<>();
	private ArrayAdapter<UserReviewListVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	private View footer = null;
	/**
	 * Number of reviews the server reports; while it exceeds listData.size() the footer stays and
	 * more pages are requested.
	 */
	private int totalCount = 0;
	/**
	 * Page number sent as currentCount, starting at 1; initList puts it back to 1.
	 */
	private int page = 1;
	/**
	 * True only until the first onPreExecute after a reset, so the full-screen progress layout
	 * appears for a first page but not for later pages.
	 */
	private boolean isInit = true;

	/**
	 * False while a DataAsyncTask or ReviewRemoveAsyncTask is running; getView and the delete and
	 * review buttons check it and start nothing while it is false.
	 */
	private boolean canDataLoad = true;
	private String bookIsbn = null;
	private String comcode = null;
	private String comKey = null;
	/**
	 * Book kind from the intent; "1" selects the services that also send comCode and comKey, and
	 * any other value selects the plain ISBN service.
	 */
	private String bookType = "0";
	/**
	 * Signed-in user id, compared in getView against each review's author id to decide whether the
	 * delete button shows.
	 */
	private String userId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_review_list);
		
		// Each extra is read only if present, so a missing one leaves its field at the default:
		// null, or "0" for bookType.
		if(getIntent().hasExtra("bookIsbn")){
			bookIsbn = getIntent().getStringExtra("bookIsbn");
		}

		if(getIntent().hasExtra("bookType")){
			bookType = getIntent().getStringExtra("bookType");
		}

		if(getIntent().hasExtra("comcode")){
			comcode = getIntent().getStringExtra("comcode");
		}

		if(getIntent().hasExtra("comkey")){
			comKey = getIntent().getStringExtra("comkey");
		}

		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		listBook = (ListView)findViewById(R.id.listBook);
		textNoData = (TextView)findViewById(R.id.textNoData);
		// Footer row shown below the list while more pages remain; it is added when an adapter is
		// created and removed once every review is loaded.
		footer = layoutInflater.inflate(R.layout.listfooter, null);
		findViewById(R.id.btnReview).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		// Fully transparent divider two pixels high, giving a gap between rows rather than a
		// visible line.
		listBook.setDivider(new ColorDrawable(Color.parseColor("#00000000"))); 
		listBook.setDividerHeight(2);

		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("리뷰보기");

		userId = LibropiaUtil.getUserId(this, false, false);

		// Fetches the first page; isInit is still true, so the progress layout is shown.
		new DataAsyncTask().execute();
	}

	/**
	 * Returns to page one and empties listData; notifyDataSetChanged runs before the adapter
	 * reference is dropped, so the list redraws empty, and the next DataAsyncTask.onPostExecute
	 * adds the footer back and attaches a fresh adapter.
	 */
	private void initList(){
		page = 1;
		isInit = true;
		listData.clear();

		if(listBook != null){
			listBook.removeFooterView(footer);
		}

		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REGIST_REVIEW_ACTIVITY must match the request code passed to startActivityForResult for the review
		// form; on RESULT_OK the list is reset and reloaded from the first page so the new review
		// appears.
		if(requestCode == GlobalVariable.REGIST_REVIEW_ACTIVITY){
			if(resultCode == RESULT_OK){
				initList();
				new DataAsyncTask().execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stays false until onPostExecute sets it back.
			canDataLoad = false;

			if(isInit == true){
				isInit = false;
				layoutProgress.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData = null;


			// Null identifiers become empty strings so the query carries empty values rather than
			// the text null that string concatenation would produce.
			if(comcode == null){
				comcode = "";
			}

			if(comKey == null){
				comKey = "";
			}

			if(bookIsbn == null){
				bookIsbn = "";
			}


			// Example: for bookType "1" and page 2, the base URL gets
			// serviceName=MB_03_02_02_SERVICE, comCode, comKey, bookIsbn, currentCount=2,
			// pageCount=10 and deviceType appended in that order.
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			if(bookType != null && bookType.equalsIgnoreCase("1")){
				sb.append("serviceName=MB_03_02_02_SERVICE");
				sb.append("&comCode="+comcode);
				sb.append("&comKey="+comKey);
			}else{
				sb.append("serviceName=MB_03_02_01_SERVICE");
			}
			sb.append("&bookIsbn="+bookIsbn);
			sb.append("&currentCount="+page);
			sb.append("&pageCount="+ITEMS_PER_PAGE);
			sb.append("&deviceType="+getResources().getString(R.string.device_type));

			// A null result from here is reported in onPostExecute as a communication failure.
			libropiaData = SocialData.getReviewList(sb.toString());

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(isCancelled() == false){

				if(libropiaData != null && libropiaData.getContent() != null){
					// Each page's rows are appended, so pages accumulate in listData in the order
					// they arrive.
					ArrayList<UserReviewListVO> returnList = (ArrayList<UserReviewListVO>)libropiaData.getContent();

					for(int i = 0;i < returnList.size();i++){
						listData.add(returnList.get(i));
					}

					if(libropiaData.getTotalCount() != null){
						// The total is refreshed from every response that carries one; a missing
						// total keeps the previous value.
						totalCount = Integer.parseInt(libropiaData.getTotalCount());
					}
				}

				layoutProgress.setVisibility(View.GONE);

				// A null adapter means the first load or a load after initList; the footer is
				// added before setAdapter, which older Android versions require.
				if(listAdapter == null ){
					listBook.addFooterView(footer);
					listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.user_review_list_cell, listData);
					listBook.setAdapter(listAdapter);
				}

				// Example: with totalCount 23 and 20 rows the footer stays; once the third page
				// brings 23 rows it is removed. If no total was ever received, totalCount is 0 and
				// the footer goes at once.
				if(totalCount <= listData.size()){
					listBook.removeFooterView(footer);
				}

				canDataLoad = true;

				// Messages are chosen in this order: network failure, then a result code other
				// than Y with the server message or a generic error text, then an empty list with
				// the server message or the no-data text.
				if (libropiaData == null || libropiaData.isNetworkSuccess() == false) {
					textNoData.setVisibility(View.VISIBLE);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				} else {
					if (libropiaData.getResultCode() == null || libropiaData.getResultCode().equals("Y") == false) {
						String msg = null;
						if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
							msg = libropiaData.getResultMsg();
						}else{
							msg = "오류입니다.";
						}
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}else{

						if(listData.size() == 0){
							String msg = null;
							if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
								msg = libropiaData.getResultMsg();
							} else {
								msg = getResources().getString(R.string.msg_no_data);
							}
							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						}else{
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}
						listAdapter.notifyDataSetChanged();
					}

				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Deletes one review by the activity id passed as the single execute argument and, on success,
	 * reloads the list from page one.
	 */
	private class ReviewRemoveAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canDataLoad = false;
			// Progress is always shown for a delete, unlike DataAsyncTask, which shows it only for
			// a first page.
			layoutProgress.setVisibility(View.VISIBLE);

		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {

			LibropiaDataVO libropiaData = null;
			String actId = null;
			// With any argument count other than one, no request is sent and null is returned,
			// which onPostExecute reports as a communication failure.
			if (strData.length == 1) {
				actId = strData[0];

				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(R.string.url_libropia_web));
				if(bookType != null && bookType.equalsIgnoreCase("1")){
					sb.append("serviceName=MB_03_02_06_SERVICE");
				}else {
					sb.append("serviceName=MB_03_02_05_SERVICE");
				}
				// getUserId is called here with both flags true and sent with encryptFromId=Y,
				// while onCreate calls it with both false for the comparison in getView.
				sb.append("&userId=" + LibropiaUtil.getUserId(UserReviewListActivity.this, true, true));
				sb.append("&encryptFromId=Y");
				sb.append("&actId=" + actId);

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

			canDataLoad =true;

			if (libropiaData == null || libropiaData.isNetworkSuccess() == false){
				LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
			} else {

				// On success the list is reset and refetched before the notice opens, so the
				// removed review disappears behind the dialog.
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")){
					initList();
					new DataAsyncTask().execute();
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "삭제 되었습니다.", "확인");
				}else{
					String msg = null;
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
						msg = libropiaData.getResultMsg();
					}else{
						msg = "오류입니다.";
					}
					LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "오류", msg, "확인");
				}
			}
		}
	}


	/**
	 * Holds the same list object as listData, so rows appended by DataAsyncTask appear after
	 * notifyDataSetChanged; its getView also triggers paging.
	 */
	private class ListArrayAdapter extends ArrayAdapter<UserReviewListVO>{
		private ArrayList<UserReviewListVO> items = null;
		private int rsrc = 0;

		public class MenuListViewHolder{
			public LinearLayout layoutCell;
			public ImageView imageUser;
			public TextView textUserName;
			public TextView textContent;
			public TextView textDate;
			public Button btnDel;
		}

		public ListArrayAdapter(Context ctx, int rsrcId, ArrayList<UserReviewListVO> data){
			super(ctx, rsrcId, data);
			items = data;
			rsrc = rsrcId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;

			MenuListViewHolder viewHolder;

			// A new row is inflated and its child views cached in a holder set as the tag; a
			// recycled row gets its holder back from that tag.
			if(convertView == null){
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = layoutInflater.inflate(rsrc, parent, false);

				viewHolder = new MenuListViewHolder();
				viewHolder.layoutCell = (LinearLayout)view.findViewById(R.id.layoutCell);
				viewHolder.imageUser = (ImageView)view.findViewById(R.id.imageUser);

				viewHolder.textUserName = (TextView)view.findViewById(R.id.textUserName);
				viewHolder.textContent = (TextView)view.findViewById(R.id.textContent);
				viewHolder.textDate = (TextView)view.findViewById(R.id.textDate);
				viewHolder.btnDel = (Button)view.findViewById(R.id.btnDel);

				view.setTag(viewHolder);
			}
			else{
				view = convertView;
				viewHolder = (MenuListViewHolder)view.getTag();
			}

			if(items.size() > position){
				UserReviewListVO user = items.get(position);

				if(user != null){

					// Each field is set on both branches, so a recycled row keeps nothing from the
					// review it showed before; without an image URL, sex "f" gets the female icon
					// and anything else gets the default icon.
					if(user.getUserImage() != null && user.getUserImage().length() != 0){
						ImageDownloader.download(user.getUserImage(), viewHolder.imageUser);
					}else{
						if(user.getUserSex() != null && user.getUserSex().equalsIgnoreCase("f")){
							viewHolder.imageUser.setImageResource(R.drawable.user_icon_w);
						}else{
							viewHolder.imageUser.setImageResource(R.drawable.user_icon);
						}
					}

					if(user.getLog() != null && user.getLog().length() != 0){
						viewHolder.textContent.setText(user.getLog());
					}else{
						viewHolder.textContent.setText("");
					}

					if(user.getUserNickName() != null && user.getUserNickName().length() != 0){
						viewHolder.textUserName.setText(user.getUserNickName());
					}else{
						viewHolder.textUserName.setText("");
					}

					if(user.getLogDate() != null && user.getLogDate().length() != 0){
						viewHolder.textDate.setText(user.getLogDate());
					}else{
						viewHolder.textDate.setText("");
					}

					// only the author of a review may delete it
					if(userId != null && user.getUserId() != null && user.getUserId().equals(userId)){
						viewHolder.btnDel.setVisibility(View.VISIBLE);
						// The review object is stored on the button tag so onClick can read its
						// actId.
						viewHolder.btnDel.setTag(user);
						viewHolder.btnDel.setOnClickListener(onClick);
					}else{
						viewHolder.btnDel.setVisibility(View.GONE);
						viewHolder.btnDel.setTag(null);
					}
				}
			}
			// load the next page when the last row is shown
			final int listSize = listData.size();
			// Example: with totalCount 23 and 10 rows loaded, drawing position 9 raises page to 2
			// and starts the next request; with fewer than 10 rows the first page held everything,
			// so nothing more is requested.
			if(ITEMS_PER_PAGE <= listSize){
				if(totalCount > listSize){
					if(position == listSize-1){
						if(canDataLoad){
							page++;
							new DataAsyncTask().execute();
						}
					}
				}
			}

			return view;
		}
	}

	/**
	 * One listener serves the close, review and delete buttons and dispatches on view id; delete
	 * and review do nothing while canDataLoad is false.
	 */
	private View.OnClickListener onClick = new View.OnClickListener(){

		@SuppressWarnings("static-access")
		@Override
		public void onClick(View view) {

			switch (view.getId()) {
				case R.id.btnClose:
					finish();
					break;
				case R.id.btnDel:
					if(canDataLoad){
						if(view.getTag() != null) {
							UserReviewListVO userReview = (UserReviewListVO)view.getTag();

							// A missing or blank actId shows a notice instead of the confirmation
							// dialog.
							if(userReview != null && userReview.getActId() != null && userReview.getActId().trim().length() != 0){
								showMsgDialog(userReview.getActId());
							}else{
								LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "리뷰 정보를 알 수 없습니다.", "확인");
							}
						}else{
							LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "리뷰 정보를 알 수 없습니다.", "확인");
						}
					}
					break;
				case R.id.btnReview:
					if(canDataLoad) {

						// The review form opens only when bookType and bookIsbn are both
						// non-blank; its result comes back in onActivityResult under the same
						// request code.
						if(bookType != null && bookType.trim().length() != 0){
							if(bookIsbn != null && bookIsbn.trim().length() != 0){
								Intent intent = new Intent(UserReviewListActivity.this, UserReviewRegistActivity.class);
								intent.putExtra("bookType", bookType);
								intent.putExtra("bookIsbn", bookIsbn);
								intent.putExtra("comcode", comcode);
								intent.putExtra("comKey", comKey);
								startActivityForResult(intent, GlobalVariable.REGIST_REVIEW_ACTIVITY);
							}else{
								LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "도서 타입을 알 수 없습니다.", "확인");
							}
						}else{
							LibropiaUtil.showMsgWindow(UserReviewListActivity.this, "알림", "도서 타입을 알 수 없습니다.", "확인");
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Asks for confirmation before deleting; only the positive button starts ReviewRemoveAsyncTask
	 * with the given id, and a BadTokenException from showing the dialog is logged instead of
	 * propagating.
	 */
	private void showMsgDialog(final String id) {
		try {
			String msg = "삭제 하시겠습니까?";

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(UserReviewListActivity.this);
			alertDialog.setTitle("알림");
			alertDialog.setMessage(msg);
			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					new ReviewRemoveAsyncTask().execute(id);
				}
			});
			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			alertDialog.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException be) {
			LibropiaLog.show(be.getMessage());
		}
	}

}
