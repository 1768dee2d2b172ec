/*
 * Fetches JSON from a URL and turns it into a LibropiaDataVO holding the network flag, the
 * server's result code and message, a total count and a list of comment, commented-book or review
 * objects. Each of the three static methods follows the same path: create its own
 * LibropiaJsonNetwork, fetch the string, record network success, then read "Result". Only when
 * ResultCode is not "N" (in any case) does it read "Contents" into an ArrayList and set that list
 * as the content. A JSONException is logged and the VO is returned with whatever had been set
 * before it.
 */
package eco.app.libropia.v2.social.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.social.comment.UserCommentBookVO;
import eco.app.libropia.v2.social.comment.UserCommentVO;
import eco.app.libropia.v2.social.review.UserReviewListVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static parsers; calls share nothing, so they can be made in any order.
 */
public class SocialData {
	
	/**
	 * Returns a VO whose content is an ArrayList of UserCommentVO; the content stays unset on
	 * network failure, a null body, an "N" code or a parse error before the list is stored.
	 */
	public static LibropiaDataVO getCommentList(String url){
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		String jsonStr = jsonNet.getJsonData(url);
		// The network flag is stored before any parsing, so a caller can tell a failed fetch from
		// a server "N" answer even when nothing else is set.
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				// Code and message are stored before the "N" check, so an "N" response still
				// carries the server's message to the caller.
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")){
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					// Here TotalCount is required: if it is absent, a JSONException skips the
					// list, though the result code is already set.
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					JSONArray jsonArray = jsonContent.getJSONArray("UserCommentList");
					ArrayList<UserCommentVO> data = new ArrayList<UserCommentVO>();
					
					for(int i =0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i); 
						UserCommentVO comment = new UserCommentVO();
						// Every per-item field is guarded by has(), so a missing key leaves that
						// VO field at its default instead of aborting the whole list.
						if(eachData.has("CommentBody"))
							comment.setCommentBody(eachData.getString("CommentBody"));
						if(eachData.has("UserId"))
							comment.setUserId(eachData.getString("UserId"));
						
						if(eachData.has("StarPoint")){
							String strPoint = eachData.getString("StarPoint");
							// Blank or whitespace-only points are skipped before Float.valueOf;
							// for example "4.5" becomes 4.5f, while "  " leaves the star point
							// unset.
							if(strPoint != null && strPoint.trim().length() != 0)
								comment.setStarPoint(Float.valueOf(strPoint) );
						}
						
						if(eachData.has("CommentWriter"))
							comment.setWriter(eachData.getString("CommentWriter"));
						if(eachData.has("UserWriteDate"))
							comment.setWriteDate(eachData.getString("UserWriteDate"));
						if(eachData.has("UserProfileImageURL"))
							comment.setUserProfile(eachData.getString("UserProfileImageURL"));
						data.add(comment);
					}
					// The list is stored only after the loop completes, so an exception on any
					// item means no partial list reaches the caller.
					common.setContent(data);
				}
			} catch (JSONException e) {
				// Only the message is logged; execution falls through to return the partly filled
				// VO.
				LibropiaLog.show( e.getMessage());
			}
		}
		return common;
	}
	
	
	/**
	 * Same flow as getCommentList, but reads the "UserCommentBookList" array into
	 * UserCommentBookVO items carrying book details and a per-book comment count.
	 */
	public static LibropiaDataVO getCommentBookList(String url){
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")){
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					JSONArray jsonArray = jsonContent.getJSONArray("UserCommentBookList");
					ArrayList<UserCommentBookVO> data = new ArrayList<UserCommentBookVO>();
					
					for(int i =0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i); 
						UserCommentBookVO comment = new UserCommentBookVO();
						if(eachData.has("BookThumbnailURL"))
							comment.setThumbnail(eachData.getString("BookThumbnailURL"));
						if(eachData.has("BookPublisherYear"))
							comment.setPublishYear(eachData.getString("BookPublisherYear"));
						if(eachData.has("BookPublisher"))
							comment.setPublisher(eachData.getString("BookPublisher"));
						if(eachData.has("TotalCommentCount"))
							comment.setTotalCommentCount(eachData.getString("TotalCommentCount"));
						if(eachData.has("BookISBN"))
							comment.setIsbn(eachData.getString("BookISBN"));
						if(eachData.has("BookTitle"))
							comment.setTitle(eachData.getString("BookTitle"));
						if(eachData.has("AddFromWhereLocation"))
							comment.setLocationAddFrom(eachData.getString("AddFromWhereLocation"));
						if(eachData.has("BookAuthor"))
							comment.setAuthor(eachData.getString("BookAuthor"));
						if(eachData.has("EbookComCode"))
							comment.setComcode(eachData.getString("EbookComCode"));
						if(eachData.has("EbookComKey"))
							comment.setComKey(eachData.getString("EbookComKey"));
						// The same blank-check rule as for comments applies before converting
						// StarPoint to a Float.
						if(eachData.has("StarPoint")){
							String strPoint = eachData.getString("StarPoint");
							if(strPoint != null && strPoint.trim().length() != 0)
								comment.setStarPoint(Float.valueOf(strPoint));
						}
						
						data.add(comment);
					}
					common.setContent(data);
				}
			} catch (JSONException e) {
				LibropiaLog.show( e.getMessage());
			}
		}
		return common;
	}
	
	/**
	 * Same flow again, with two differences: TotalCount is optional, and the rating comes from
	 * "BookStarPoint" rather than "StarPoint".
	 */
	public static LibropiaDataVO getReviewList(String url){
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("Result");
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if(resultCode != null && !resultCode.equalsIgnoreCase("N")){
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					// Unlike the other two methods, a missing TotalCount leaves the total count
					// unset instead of throwing and losing the list.
					if(jsonContent.has("TotalCount")){
						String totalPage = jsonContent.getString("TotalCount");
						common.setTotalCount(totalPage);
					}
					
					
					// The review array itself is still required; if it is missing, control goes to
					// the catch and no content is set.
					JSONArray jsonArray = jsonContent.getJSONArray("UserBookReviewList");
					ArrayList<UserReviewListVO> data = new ArrayList<UserReviewListVO>();
					
					for(int i =0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i); 
						UserReviewListVO review = new UserReviewListVO();
						if(eachData.has("UserId"))
							review.setUserId(eachData.getString("UserId"));
						if(eachData.has("Log"))
							review.setLog(eachData.getString("Log"));
						if(eachData.has("UserName"))
							review.setUserName(eachData.getString("UserName"));
						if(eachData.has("UserSex"))
							review.setUserSex(eachData.getString("UserSex"));
						if(eachData.has("UserProfileImageURL"))
							review.setUserImage(eachData.getString("UserProfileImageURL"));
						if(eachData.has("ActId"))
							review.setActId(eachData.getString("ActId"));
						if(eachData.has("UserNickName"))
							review.setUserNickName(eachData.getString("UserNickName"));
						if(eachData.has("LogDate"))
							review.setLogDate(eachData.getString("LogDate"));
						
						if(eachData.has("BookStarPoint")){
							String strPoint = eachData.getString("BookStarPoint");
							if(strPoint != null && strPoint.trim().length() != 0)
								review.setStarPoint(Float.valueOf(strPoint) );
						}
							
							
						
						data.add(review);
					}
					common.setContent(data);
				}
			} catch (JSONException e) {
				LibropiaLog.show( e.getMessage());
			}
		}
		return common;
	}
}
