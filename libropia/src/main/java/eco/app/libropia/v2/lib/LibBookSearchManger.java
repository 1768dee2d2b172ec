/*
 * Shows the locally stored search keywords as a drop-down under a search field, and records new
 * keywords with a timestamp; both go through the keyword DB helper. showKeywordData loads the
 * list, wraps it in the private adapter and opens the drop-down, and tapping a row copies its
 * keyword into the field. Each row's delete button removes the keyword in three places: on the
 * server through DeleteKeywordAsyncTask, in the local DB, and in the list the adapter shows.
 */
package eco.app.libropia.v2.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibSearchKeywordDBHelper;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.obrinex.common.view.CustomAutoCompleteTextView;

public class LibBookSearchManger {

	/**
	 * 검색 키워드 데이터 적용
	 * @param activity 액티비티
	 * @param editText 검색어 입력창
	 */
	public static void showKeywordData(Activity activity, final CustomAutoCompleteTextView editText) {
		
		//////////// 키워드 정보 조회 //////////////////
		LibSearchKeywordDBHelper keywordHelper = new LibSearchKeywordDBHelper(activity.getBaseContext());
		// The list read from the DB is the same list object the adapter later shows and deletes
		// from.
		final ArrayList<LibBookSearchKeywordVO> keywordList = keywordHelper.getKeywordList();
			
		// With no stored keywords the field keeps its current adapter and no drop-down opens.
		if(keywordList == null || keywordList.size() <= 0) {
			return;
		}
		
		// 어댑터 설정
		ArrayAdapter<LibBookSearchKeywordVO> adapter = 
				new KeywordListArrayAdapter(
						activity.getBaseContext(), 
						R.layout.lib_book_search_keyword, 
						keywordList
						);
		// 어댑터 적용
		editText.setAdapter(adapter);
		editText.setThreshold(30);
		// Opening the drop-down right away shows the saved keywords without waiting for the user
		// to type.
		editText.showDropDown();
		editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Takes the row's first child as the keyword TextView, so the row layout must keep
				// the keyword text first inside a LinearLayout.
				View textKeyword = ((LinearLayout)view).getChildAt(0);
				
				if(textKeyword != null) {
					CharSequence text = ((android.widget.TextView)textKeyword).getText();
					editText.setText(text);
					// Puts the cursor after the copied keyword so further typing appends to it.
					editText.setSelection(editText.getText().length()); 
				}
			}
			
		});
		
	}
	
	/**
	 * DB에 검색 키워드 적용
	 * @param context
	 * @param keyword
	 */
	public static void setKeywordData(Context context, String keyword) {
				
		// 현재 시간
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		// The S field in the pattern adds the millisecond part to the saved timestamp.
		String dateText = sdf.format(new Date());
		
		LibSearchKeywordDBHelper keywordHelper = new LibSearchKeywordDBHelper(context);
		// The keyword and its timestamp go to the helper; how an already stored keyword is treated
		// is up to updateKeyword.
		keywordHelper.updateKeyword(keyword, dateText);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 검색 키워드 목록 Adapter
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class KeywordListArrayAdapter extends ArrayAdapter<LibBookSearchKeywordVO> {
		
		/**
		 * Holds the same list reference that was given to super, so removing from it changes what
		 * the ArrayAdapter shows once notifyDataSetChanged runs.
		 */
		private ArrayList<LibBookSearchKeywordVO> items; // List Item들
		private int rsrc; // 리소스
		private Context context = null; // 컨텍스트
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// Adapter ViewHolder Class
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		public class MenuListViewHolder {
			public TextView textKeyword; //키워드
			public TextView textDate; //검색일시
			public Button btnDelete; // 삭제 버튼
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// 인스턴스 선언
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * 생성자
		 * @param context 컨텍스트
		 * @param rsrcId 리소스 ID
		 * @param data 데이터리스트
		 */
		public KeywordListArrayAdapter(Context context, int rsrcId, ArrayList<LibBookSearchKeywordVO> data) {
			super(context, rsrcId, data);
			this.context = context;
			this.items = data;
			this.rsrc = rsrcId;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// 오버라이드 메소드
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			//////////// 변수 선언 //////////////////
			View view = convertView;
			// The holder caches the three child views of a row, so recycled rows skip
			// findViewById.
			MenuListViewHolder viewHolder = null;
			
			//////////// 뷰 설정 //////////////////
			if ( view == null ) {
				
				// view인플레이터
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
				view = layoutInflater.inflate(rsrc, parent, false);
				
				// 뷰홀더 생성
				viewHolder = new MenuListViewHolder(); //뷰홀더클래스
				viewHolder.textKeyword	= (TextView)view.findViewById(R.id.textKeyword);
				viewHolder.textDate 	= (TextView)view.findViewById(R.id.textDate);
				viewHolder.btnDelete 	= (Button)view.findViewById(R.id.btnDelete);
				
				// The holder stored in the view tag is what the else branch reads back when this
				// row is recycled.
				view.setTag(viewHolder);
			} else {
				viewHolder = (MenuListViewHolder)view.getTag();
			}
			
			// A position past the end of the list leaves a recycled row showing its previous
			// contents.
			if ( items.size()  > position) {
				
				final LibBookSearchKeywordVO book = items.get(position);
				
				if ( book != null ) {
					
					// A null keyword or date is shown as an empty string, so a recycled row does
					// not keep old text.
					if ( book.getKeyword() != null ) {
						viewHolder.textKeyword.setText(book.getKeyword());
					} else {
						viewHolder.textKeyword.setText("");
					}
					
					if ( book.getDateText() != null ) {
						viewHolder.textDate.setText(book.getDateText());
					} else {
						viewHolder.textDate.setText("");
					}
					
					// 삭제버튼 클릭 이벤트
					viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
						// The listener is bound again on every getView, so position and book refer
						// to the row as last drawn. The server delete runs in the background and
						// its result is not awaited, while the DB and list removals happen at
						// once.
						@Override
						public void onClick(View v) {
							
							////////////////// 데이터 삭제 //////////////////
							
							// 원격 데이터 삭제
							new DeleteKeywordAsyncTask(context).execute(book.getKeyword());
							
							// 로컬 데이터 삭제
							LibSearchKeywordDBHelper keywordHelper = new LibSearchKeywordDBHelper(context);
							keywordHelper.removeData(book.getKeyword());
							
							// 해당데이터 삭제
							items.remove(position);
							
							// 데이터 갱신
							KeywordListArrayAdapter.this.notifyDataSetChanged();
							
						}
					});
					
				}
				
			}
			
			return view;
		}
		
	}
}
