/*
 * Shows a paged list of call-number records (AppMarkVO) for the library code read from shared
 * data, and lets the user view or delete each one. DataAsyncTask fetches one page at a time and
 * appends it to listData, which ListArrayAdapter reads directly. When the adapter draws the last
 * loaded row while totalCount says more rows exist, it increments page and starts the next fetch;
 * canDataLoad stays false while a fetch is running so only one runs at a time. A row's delete
 * button runs DeleteAsyncTask, which on success calls initList and reloads from page 1.
 */
package eco.app.libropia.v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.AppMarkVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.push.PushDialogActivity;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class LibListAppMarkActivity extends CommonActivity{
	/**
	 * Created by each DeleteAsyncTask in onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressDialog = null;
	
	private final int ITEMS_PER_PAGE = 10;
	private LinearLayout layoutProgress = null;
	/**
	 * The same list object is handed to ListArrayAdapter, so appending here and calling
	 * notifyDataSetChanged is enough to show new rows; initList clears it in place.
	 */
	private ArrayList<AppMarkVO> listData = new ArrayList<AppMarkVO>();
	private ArrayAdapter<AppMarkVO> listAdapter = null;
	private ListView listBook = null;
	private TextView textNoData = null;
	private TextView textCount = null;
	private View footer = null;
	/**
	 * Total row count reported by the server; compared with listData.size() to decide whether more
	 * pages remain and whether the footer stays.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent as currentCount; getView increments it before each further fetch
	 * and initList sets it back to 1.
	 */
	private int page = 1;
	/**
	 * Only the first fetch after creation or after initList shows the full progress layout; later
	 * pages rely on the list footer instead.
	 */
	private boolean isInit = true;
	/**
	 * Cleared in onPreExecute and set again in onPostExecute, so repeated getView calls for the
	 * last row cannot start a second fetch for the same page.
	 */
	private boolean canDataLoad = true;
	private String libCode = null;
	
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_list_app_mark);
        
        // Used unchanged as the libCode query parameter of every page request.
        libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));

        String libName = "";
        
		// Without the extra, the title stays empty.
		if(getIntent().hasExtra("libName") ){ 
			libName = getIntent().getStringExtra("libName");
		}
		
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        
        // Inflated with no parent; onPostExecute adds it when the adapter is first created and
        // removes it once every row is loaded.
        footer = vi.inflate(R.layout.listfooter, null);
        
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);
        listBook.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppMarkVO data = (AppMarkVO) parent.getAdapter().getItem(position);
				// Builds a three-line message from title, call number and location, which
				// PushDialogActivity receives as msg with a fixed ticker.
				String msg = "제목 : " + data.getBookTitle() + "\n청구기호 : " + data.getCallNo() + "\n소장위치 : " + data.getLibraryBookLocationRoom();
				Intent intent = new Intent(LibListAppMarkActivity.this,PushDialogActivity.class);
				intent.putExtra("ticker", "청구기호 조회");
				intent.putExtra("msg", msg);
				startActivity(intent);
			}
        });
        
        ((TextView)findViewById(R.id.textTitle)).setText(libName);
        
        // First fetch; isInit is still true here, so the progress layout is shown.
        new DataAsyncTask().execute();
	}
	
	/**
	 * 초기화
	 */
	private void initList(){
		// Restoring page and isInit makes the next fetch request page 1 and show the progress
		// layout again.
		page = 1;
		isInit = true;
		listData.clear();
		if(listBook != null ){
			listBook.removeFooterView(footer);
		}
		// Notifying before dropping the adapter makes the list show the cleared data; nulling it
		// makes the next onPostExecute build a new adapter and re-add the footer.
		if(listAdapter != null ){
			listAdapter.notifyDataSetChanged();
			listAdapter = null;
		}
	}
	
	/**
	 * 각 항목의 클릭 이벤트 처리 OnClickListener
	 */
	private View.OnClickListener onClick = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
				case R.id.btnClose:
					finish();
					break;
			}
		}
	};
	
	/**
	 * LIST VIEW ADAPTER
	 *
	 */
	private class ListArrayAdapter extends ArrayAdapter{
		
		class ListViewHolder{
			ImageView bImg;
			TextView title;
			TextView author;
			TextView publisher;
			TextView appMark;
			TextView pushDate;
			ImageButton dBtn;
		}

		private Context context = null;
		private int res = -1;

		public ListArrayAdapter(Context context, int resource,ArrayList<AppMarkVO> items){
			super(context, resource, items);
			this.context = context;
			res = resource;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			final ListViewHolder viewHolder;
			
			// Rows are inflated only when no recycled view is given; recycled views keep their
			// holder in the tag, which avoids repeated findViewById calls.
			if(convertView == null){
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(res, parent, false);
				
				viewHolder = new ListViewHolder();
				viewHolder.bImg = (ImageView) convertView.findViewById(R.id.bookThumb);
				viewHolder.title = (TextView) convertView.findViewById(R.id.bookTitle);
				viewHolder.author = (TextView) convertView.findViewById(R.id.bookAuthor);
				viewHolder.publisher = (TextView) convertView.findViewById(R.id.publisher);
				viewHolder.appMark = (TextView) convertView.findViewById(R.id.appMark);
				viewHolder.pushDate = (TextView) convertView.findViewById(R.id.pushDate);
				viewHolder.dBtn = (ImageButton) convertView.findViewById(R.id.btnDelete);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ListViewHolder) convertView.getTag();
			}
			
			// A blank thumbnail URL, even one made only of spaces, shows the placeholder image
			// instead of starting a download.
			if(listData.get(position).getBookThumbnailURL().trim().length() > 0){
				ImageDownloader.download(listData.get(position).getBookThumbnailURL(), viewHolder.bImg);
			}else{
				viewHolder.bImg.setImageResource(R.drawable.book_no_image);
			}
			
			viewHolder.title.setText(listData.get(position).getBookTitle());
			viewHolder.author.setText(listData.get(position).getBookAuthor());
			viewHolder.publisher.setText(listData.get(position).getBookPublisher());
			
			viewHolder.appMark.setText(listData.get(position).getCallNo());
			viewHolder.pushDate.setText(listData.get(position).getCallNoSendPushDate());

			viewHolder.dBtn.setTag(position);
			// The listener captures this call's final position, so a recycled row always deletes
			// the item it currently shows.
			viewHolder.dBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new DeleteAsyncTask().execute(listData.get(position).getCallNoHistoryDeleteServiceUrl());
				}
			});

			// For example, with totalCount 25 and 10 rows loaded, drawing position 9 while
			// canDataLoad is true raises page to 2 and fetches; a redraw of row 9 before the
			// result arrives does nothing because canDataLoad is false.
			if(totalCount > listData.size() && position == listData.size() - 1 && canDataLoad ) {
				page ++;
				new DataAsyncTask().execute();
			}
			
			return convertView;
		}
		
		
	}//END LIST VIEW ADAPTER
	
	
	/**
	 * 자료 가져오기 AsyncTask
	 *
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Set on the UI thread before the background work starts, so the guard in getView
			// takes effect at once.
			canDataLoad = false;
			
			if(isInit){
				isInit = false;
				layoutProgress.setVisibility(LinearLayout.VISIBLE);
			}
			
			
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// The request URL is the base URL resource followed by the query; page goes out as
			// currentCount while pageCount is fixed at 100.
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.url_libropia_web));
			sb.append("serviceName=MB_25_04_02_SERVICE");
			sb.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
			sb.append("&encryptFromId=Y");
			sb.append("&libCode=" + libCode);
			sb.append("&currentCount=" + page);
			sb.append("&pageCount=100");
			sb.append("&deviceType=" + getResources().getString(R.string.device_type));
			
			return LibData.getAppMarkList(sb.toString());
		}
		 @SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Results that arrive after cancel are ignored.
			if(! isCancelled()){
				if(libropiaData != null && libropiaData.getContent() != null ){
					// Appends rather than replaces, so pages add up in listData; earlier rows are
					// removed only by initList.
					listData.addAll((ArrayList<AppMarkVO>) libropiaData.getContent());
					
					if(libropiaData.getTotalCount() != null ){
						// totalCount changes only when the server sends a count; Integer.parseInt
						// throws if that text is not a whole number.
						totalCount = Integer.parseInt(libropiaData.getTotalCount());
						
						textCount.setText(totalCount + " 건이 검색 되었습니다.");
						textCount.setVisibility(TextView.VISIBLE);
					}
				}else{
					// A null result or one without content hides the count line.
					textCount.setText("");
					textCount.setVisibility(TextView.GONE);
				}
				
				layoutProgress.setVisibility(LinearLayout.GONE);

				// The footer is added before setAdapter, which older Android versions require for
				// ListView footers.
				if(listAdapter == null ){
					listBook.addFooterView(footer);
					
					listAdapter = new ListArrayAdapter(getApplicationContext(), R.layout.appmark_item_layout,listData);
					listBook.setAdapter(listAdapter);
				}
				// With totalCount 25, the third page of 10, 10 and 5 rows brings listData to 25
				// and removes the footer; a totalCount left at 0 removes it on the first page.
				if(totalCount <= listData.size() ){
					listBook.removeFooterView(footer);
				}
				canDataLoad = true;
				
				// A result code of "Y" means success; any other code or a failed network call
				// shows a message in textNoData instead.
				if(libropiaData != null && libropiaData.isNetworkSuccess() ){
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y") ){
						// An empty successful result hides the list and shows the server message,
						// or the default no-data text when that message is empty.
						if(listData.size() == 0 ){
							String msg = null;
							
							if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
								msg = libropiaData.getResultMsg();
							}else{
								msg = getResources().getString(R.string.msg_no_data);
							}

							listBook.setVisibility(View.GONE);
							textNoData.setVisibility(View.VISIBLE);
							textNoData.setText(msg);
						}else{
							listBook.setVisibility(View.VISIBLE);
							textNoData.setVisibility(View.GONE);
						}
						
						// Redraws so the rows appended above appear.
						listAdapter.notifyDataSetChanged();
					}else{
						String msg = null;
						
						if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
							msg = libropiaData.getResultMsg();
						}else{
							msg = "오류입니다.";
						}
						textNoData.setVisibility(View.VISIBLE);
						textNoData.setText(msg);
					}
				}else{
					// Covers both a null result and a failed network call.
					textNoData.setVisibility(TextView.VISIBLE);
					textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * 삭제 AsyncTask
	 *
	 */
	private class DeleteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is made for each delete; cancelling it cancels the task, and AsyncTask
			// then calls onCancelled instead of onPostExecute.
			progressDialog = new ProgressDialog(LibListAppMarkActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("삭제 중입니다.");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			// show can throw when the activity window is no longer valid; the error is only logged
			// and the delete continues.
			try{
				progressDialog.show();
			}catch(WindowManager.BadTokenException e){
				LibropiaLog.show(e.getMessage());
			}catch(IllegalArgumentException e){
				LibropiaLog.show(e.getMessage());
			}
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// The delete URL must be the first argument; execute called with no arguments would
			// throw here.
			String url = strData[0];
			return LibropiaData.getSimpleJsonResult(url);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}
		
		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// Dismissal can throw for the same window reasons as show, so the same two exceptions
			// are caught and logged.
			if(progressDialog != null && progressDialog.isShowing() && ! isCancelled() ){
				try {
					progressDialog.dismiss();
				}catch(WindowManager.BadTokenException e){
					LibropiaLog.show(e.getMessage());
				}catch(IllegalArgumentException e){
					LibropiaLog.show(e.getMessage());
				}
			}

			
			if(! isCancelled() ){
				if(libropiaData != null && libropiaData.isNetworkSuccess() ){
					// After a confirmed delete, the list is reset and fetched again from page 1,
					// so counts and paging match the server.
					if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y") ){
						LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "알림", "삭제 완료 되었습니다.", "확인" );
						initList();
						new DataAsyncTask().execute();
					}else{
						String msg = null;
						
						// The server message is shown when present, otherwise a fixed error text.
						if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0){
							msg = libropiaData.getResultMsg();
						}else{
							msg = "오류입니다.";
						}
						
						LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "오류", msg, "확인");
					}
				}else{
					LibropiaUtil.showMsgWindow(LibListAppMarkActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인" );
				}
				
			}
		}

		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
	}
	
}
