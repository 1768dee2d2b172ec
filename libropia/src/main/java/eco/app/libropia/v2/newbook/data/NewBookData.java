/*
 * Fetches new-book JSON from a URL and converts it into LibropiaDataVO results for four screens:
 * the main-screen preview, the plain list, the search list and a single book's detail. Each method
 * follows the same path. It creates its own LibropiaJsonNetwork, records whether the request
 * succeeded, and reads the "Result" block into the result code and message. Unless the code is
 * "N", it then maps "Contents" into NewBookVO, NewBookListVO or NewBookDetailVO objects. No state
 * is shared between calls, so the methods can be called in any order.
 */
package eco.app.libropia.v2.newbook.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.newbook.model.NewBookDetailVO;
import eco.app.libropia.v2.newbook.model.NewBookListVO;
import eco.app.libropia.v2.newbook.model.NewBookVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call is self-contained.
 */
public class NewBookData {

	/**
	 * 메인화면 추천 신간도서 이미지목록
	 */
	public static LibropiaDataVO getNewBookMainData(String url) {
		
		// Returned in every case, including network failure, so callers always get an object to
		// inspect.
		LibropiaDataVO common = new LibropiaDataVO();
		
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		// The returned string is checked for null below, separately from the success flag, before
		// any parsing.
		String jsonStr = jsonNet.getJsonData(url);
		
		// Copied before parsing so a caller can tell a failed request from a server-side "N"
		// result when content is empty.
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		if(jsonNet.isNetworkSuccess() && jsonStr != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				// A missing "Result" key throws JSONException, which the catch below handles,
				// leaving the result code and message unset.
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				// Only "N", in any letter case, stops parsing. For example, "Y" or any other code
				// goes on to read "Contents".
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONObject tmp = jsonObject.getJSONObject("Contents");
					
					JSONArray contentArr = tmp.getJSONArray("NewBookPreviewList");
					
					ArrayList<NewBookVO> bookList = new ArrayList<>();
					
					// The list keeps the JSON array order. An empty array yields an empty list
					// that is still set as content.
					for(int i = 0; i < contentArr.length(); i++) {
						JSONObject bookObj = contentArr.getJSONObject(i);
						
						NewBookVO book = new NewBookVO();
						
						// Each field is copied only when its key is present. Absent keys leave the
						// value object's default untouched.
						if (bookObj.has("BookTitle")) book.setBookTitle(bookObj.getString("BookTitle"));
						if (bookObj.has("BookAuthor")) book.setBookAuthor(bookObj.getString("BookAuthor"));
						if (bookObj.has("StartPeriodDate")) book.setStartPeriodDate(bookObj.getString("StartPeriodDate"));
						if (bookObj.has("EndPeriodDate")) book.setEndPeriodDate(bookObj.getString("EndPeriodDate"));
						if (bookObj.has("BookThumbnailURL")) book.setBookThumbnail(bookObj.getString("BookThumbnailURL"));
						if (bookObj.has("TotalCount")) book.setTotalCount(bookObj.getString("TotalCount"));
						
						bookList.add(book);
					}
					// Content is set only after the whole loop. A JSONException partway through
					// leaves the code and message set but no content.
					common.setContent(bookList);
				}
				
			} catch (JSONException e) {
				// Parse errors are only logged. The caller still receives networkSuccess true with
				// whatever fields were filled before the error.
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;	
	}
	
	/**
	 * getListData()
	 * 
	 * 신간도서 목록
	 * 
	 */
	public static LibropiaDataVO getListData(String url) {
		
		// Follows the same request and result-code steps as the main-screen method, but also reads
		// a total count and a different array.
		LibropiaDataVO common = new LibropiaDataVO();
		
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					// Unlike the preview items, "TotalCount" is required here. If it is missing,
					// getString throws, and neither a total nor a list is set.
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					// Reads the array "NewBookSimpleList". The search method reads
					// "NewBookSearchList" with an identical per-item mapping.
					JSONArray jsonArray = jsonContent.getJSONArray("NewBookSimpleList");
					ArrayList<NewBookListVO> data = new ArrayList<>();
					
					for(int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject bookObj = jsonArray.getJSONObject(i);
						NewBookListVO book = new NewBookListVO();
						
						if (bookObj.has("BookTitle")) book.setBookTitle(bookObj.getString("BookTitle"));
						if (bookObj.has("BookAuthor")) book.setBookAuthor(bookObj.getString("BookAuthor"));
						if (bookObj.has("BookPublisher")) book.setBookPublisher(bookObj.getString("BookPublisher"));
						// The JSON key "BookPublisherYear" is stored through the publish-date
						// setter.
						if (bookObj.has("BookPublisherYear")) book.setBookPublishDate(bookObj.getString("BookPublisherYear"));
						if (bookObj.has("BookThumbnailURL")) book.setBookThumbnail(bookObj.getString("BookThumbnailURL"));
						if (bookObj.has("BookISBN")) book.setBookIsbn(bookObj.getString("BookISBN"));
						if (bookObj.has("RegDate")) book.setRegDate(bookObj.getString("RegDate"));
							
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		// Returns the same object whether parsing completed, stopped at "N", or stopped on a JSON
		// error.
		return common;
		
	}
	
	/**
	 * getSearchListData()
	 * 
	 * 신간도서 검색
	 * 
	 */	
	public static LibropiaDataVO getSearchListData(String url) {
		
		// Mirrors the list method step for step; only the array key differs.
		LibropiaDataVO common = new LibropiaDataVO();
		
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					// As in the list method, a missing "TotalCount" aborts the rest of the parse
					// through the catch.
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray = jsonContent.getJSONArray("NewBookSearchList");
					ArrayList<NewBookListVO> data = new ArrayList<>();
					
					for(int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject bookObj = jsonArray.getJSONObject(i);
						NewBookListVO book = new NewBookListVO();
						
						if (bookObj.has("BookTitle")) book.setBookTitle(bookObj.getString("BookTitle"));
						if (bookObj.has("BookAuthor")) book.setBookAuthor(bookObj.getString("BookAuthor"));
						if (bookObj.has("BookPublisher")) book.setBookPublisher(bookObj.getString("BookPublisher"));
						if (bookObj.has("BookPublisherYear")) book.setBookPublishDate(bookObj.getString("BookPublisherYear"));
						if (bookObj.has("BookThumbnailURL")) book.setBookThumbnail(bookObj.getString("BookThumbnailURL"));
						if (bookObj.has("BookISBN")) book.setBookIsbn(bookObj.getString("BookISBN"));
						if (bookObj.has("RegDate")) book.setRegDate(bookObj.getString("RegDate"));
							
						data.add(book);
					}
					// Set only when every item parsed without a JSONException.
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				// On a logged error, the result code and message set above stay on the returned
				// object.
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
		
	}
	
	/**
	 * getBookDetail()
	 * 
	 * 도서 상세정보
	 * 
	 */	
	public static LibropiaDataVO getBookDetail(String url) {
		
		// Produces a single detail object as content, not a list, so callers must read content as
		// NewBookDetailVO.
		LibropiaDataVO common = new LibropiaDataVO();
		
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					// Here "Contents" is the book itself, so fields are read directly from it with
					// no array.
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					
					NewBookDetailVO book = new NewBookDetailVO();
					
					if (jsonContent.has("BookThumbnailURL")) book.setBookThumbnailURL(jsonContent.getString("BookThumbnailURL"));
					if (jsonContent.has("BookISBN")) book.setBookISBN(jsonContent.getString("BookISBN"));
					if (jsonContent.has("BookContents")) book.setBookContents(jsonContent.getString("BookContents"));
					if (jsonContent.has("BookAbstracts")) book.setBookAbstracts(jsonContent.getString("BookAbstracts"));
					if (jsonContent.has("BookAuthorIntro")) book.setBookAuthorIntro(jsonContent.getString("BookAuthorIntro"));
					if (jsonContent.has("BookTitle")) book.setBookTitle(jsonContent.getString("BookTitle"));
					if (jsonContent.has("BookPublisherYear")) book.setBookPublisherYear(jsonContent.getString("BookPublisherYear"));
					if (jsonContent.has("BookPublisher")) book.setBookPublisher(jsonContent.getString("BookPublisher"));
					if (jsonContent.has("BookAuthor")) book.setBookAuthor(jsonContent.getString("BookAuthor"));
					if (jsonContent.has("RegDate")) book.setRegDate(jsonContent.getString("RegDate"));
					// Several JSON keys map to differently named setters: "BookReviewsCount" to
					// reviewsCount, "UsersCountILikeIt" to favoriteCount, "AladinOnlineStoreURL"
					// to aladinUrl and "SavePositionInfo" to saveInfo.
					if (jsonContent.has("BookReviewsCount")) book.setReviewsCount(jsonContent.getString("BookReviewsCount"));
					if (jsonContent.has("BookCommentCount")) book.setBookCommentCount(jsonContent.getString("BookCommentCount"));
					if (jsonContent.has("UsersCountILikeIt")) book.setFavoriteCount(jsonContent.getString("UsersCountILikeIt"));
					if (jsonContent.has("AladinOnlineStoreURL")) book.setAladinUrl(jsonContent.getString("AladinOnlineStoreURL"));
					if (jsonContent.has("SavePositionInfo")) book.setSaveInfo(jsonContent.getString("SavePositionInfo"));
					if (jsonContent.has("BookStarPoint")) {
						
						String strPoint = jsonContent.getString("BookStarPoint");
						// A blank or whitespace-only value leaves the star point unset instead of
						// parsing it. For example, "4.5" becomes 4.5f, while "  " is skipped.
						if (strPoint != null && strPoint.trim().length() != 0) {
							Float point = Float.valueOf(strPoint);
							book.setBookStarPoint(point);
						}
					}
					// Set only after every optional field above has been read.
					common.setContent(book);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		// A failed request returns an object with networkSuccess false and no result code or
		// content.
		return common;
		
	}
	
}
