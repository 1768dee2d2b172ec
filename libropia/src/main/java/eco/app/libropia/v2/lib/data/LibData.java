/*
 * Turns JSON responses from the library service into the app's value objects. Each public static
 * method takes a request URL and fetches it through a new LibropiaJsonNetwork. It returns a
 * LibropiaDataVO holding the network flag, the Result block's code and message, and, when that
 * code is not "N", a payload parsed from the Contents object. The methods share no state and can
 * be called in any order; each repeats the same envelope handling and differs only in which
 * Contents keys it reads and which value object it fills. Keys guarded by has() or read with
 * optString are optional, while keys read with a bare getString, getJSONObject or getJSONArray are
 * required: a missing one raises JSONException, which is logged, and the caller gets whatever was
 * set before it.
 */
package eco.app.libropia.v2.lib.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.lib.booksearch.model.BookVO;
import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailMuinVO;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailVO;
import eco.app.libropia.v2.lib.model.AppMarkVO;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;
import eco.app.libropia.v2.lib.model.LibNoticeVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static parsers with no fields. Nothing is cached between calls, so every call does
 * its own fetch and returns a new LibropiaDataVO to the caller.
 */
public class LibData {
	
	/* 도서관 목록 조회 결과 처리 */
	public static LibropiaDataVO getLibList(String url){
		// Parses the library list. The result object is created before the fetch, so a network or
		// parse failure still returns a non-null LibropiaDataVO. The caller tells the cases apart
		// by networkSuccess (false means no parse was tried) and by whether resultCode was set.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();
		// The success flag is copied only after getJsonData returns, and it is tested again
		// together with a null body, so parsing starts only when the fetch reported success and
		// produced text.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		
		if(jsonNet.isNetworkSuccess() && jsonStr != null){
			try {
				// A body that is not a JSON object throws JSONException here. That leaves
				// networkSuccess true but resultCode, resultMsg and content unset, which is how a
				// caller can tell a malformed reply from a transport failure.
				JSONObject jsonObject = new JSONObject(jsonStr);
				
				// Result, ResultCode and ResultMessage are required. getJSONObject and getString
				// throw if any of them is absent, so a reply missing only the message still skips
				// the whole payload.
				JSONObject resultObject = jsonObject.getJSONObject("Result");	
				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");
				
				// The code and message are stored before Contents is touched, so if Contents
				// parsing fails later the caller still sees the server's verdict.
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					// Any code other than "N" counts as success, and the comparison ignores case,
					// so "n" also means no data. Contents and LibrarySearchList must then exist,
					// or a JSONException drops the list entirely.
					JSONArray libArray = jsonObject.getJSONObject("Contents").getJSONArray("LibrarySearchList");
			

					ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();
					// Entries keep the server's array order. An empty array yields an empty list
					// in content rather than leaving content unset.
					for(int i = 0; i < libArray.length(); i++){		
						
						JSONObject libObj = libArray.getJSONObject(i);
		
			
						LibInfoVO libInfo = new LibInfoVO();
									
		
						// Every library field is optional. A missing key simply skips that setter,
						// and no fallback value is filled in here.
						if(libObj.has("LibraryName")){
							libInfo.setLibName(libObj.getString("LibraryName"));
						}
						if(libObj.has("LibraryCode")){
							libInfo.setLibCode(libObj.getString("LibraryCode"));
						}
						if(libObj.has("IsSeatServiceYn")){
							libInfo.setYnSeat(libObj.getString("IsSeatServiceYn"));
						}
						
						if(libObj.has("IsSearchYn")){
							libInfo.setYnBookSearch(libObj.getString("IsSearchYn"));
						}
						if(libObj.has("IsEbookServiceYn")){
							libInfo.setYnEbook(libObj.getString("IsEbookServiceYn"));
						}
						if(libObj.has("LibraryAddUrl")){
							libInfo.setAddUrl(libObj.getString("LibraryAddUrl"));
						}
						if(libObj.has("IsJoinYn")){
							libInfo.setYnAgree(libObj.getString("IsJoinYn"));	
						}
						// LibraryDistance is copied as a string into distanceDetail. Nothing here
						// computes, converts or sorts by distance.
						if(libObj.has("LibraryDistance")){
							libInfo.setDistanceDetail(libObj.getString("LibraryDistance"));
						}
						if(libObj.has("IsUnitedYn")){
							libInfo.setYnUnited(libObj.getString("IsUnitedYn"));
						}
						if(libObj.has("CertifyKindId")){
							libInfo.setCertifyId(libObj.getString("CertifyKindId"));
						}
						if(libObj.has("IsEbookCertifyYn")){
							libInfo.setIsEbookCertifyYn(libObj.getString("IsEbookCertifyYn"));
						}
						if(libObj.has("IsWifiCertifyYn")){
							libInfo.setIsWifiCertifyYn(libObj.getString("IsWifiCertifyYn"));
						}
						if(libObj.has("IsTempCardUseYn")){
							libInfo.setIsTempCardUseYn(libObj.getString("IsTempCardUseYn"));
						}
						if(libObj.has("IsSmsAuthUseYn")){
							libInfo.setIsSmsAuthUseYn(libObj.getString("IsSmsAuthUseYn"));
						}

						
						// Only the entry at index 0 is marked first; a three-element array gives
						// true, false, false. Setting false explicitly for the rest keeps the flag
						// from depending on the value object's initial state.
						if(i == 0){
							libInfo.setFirstData(true);
						}else{
							libInfo.setFirstData(false);
						}
						
						
						libList.add(libInfo);		

					}
					// Content is set only after the loop ends. A bad element, such as a non-object
					// in the array, throws before this point, so the caller never receives a
					// partial list.
					common.setContent(libList);
				}
				
			} catch (JSONException e) {
				// Only the exception message is logged, and execution falls through to the return.
				// A resultCode other than "N" therefore does not by itself prove that content was
				// set.
				LibropiaLog.show(e.getMessage());
			}
		}
		// Returned on every path, including a network failure where only networkSuccess was
		// written.
		return common;
	}
	
	/* 도서관 공지 조회 결과 처리 */
	public static LibropiaDataVO getLibNotice(String url){
		// Fetches a single notice. Unlike the list parsers, it returns one LibNoticeVO as content.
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
				
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") && jsonObject.has("Contents")  ){

					// Only this method also checks that Contents exists. A success code with no
					// Contents therefore leaves content unset without going through the exception
					// path, whereas the other methods here throw and log in that case.
					JSONObject contentObject  = jsonObject.getJSONObject("Contents");

						// All six notice fields are optional. The start and end dates are kept as
						// the server's strings with no parsing, so no ordering between them is
						// enforced here.
						LibNoticeVO user = new LibNoticeVO();

						if(contentObject.has("NoticeEndDate")){
							user.setEndDate(contentObject.getString("NoticeEndDate"));
						}

						if(contentObject.has("NoticeContents")){
							user.setContent(contentObject.getString("NoticeContents"));
						}
						if(contentObject.has("NoticeTitle")){
							user.setTitle(contentObject.getString("NoticeTitle"));
						}					
						if(contentObject.has("NoticeImageURL")){	
							user.setImageUrl(contentObject.getString("NoticeImageURL"));
						}
						if(contentObject.has("NoticeViewSort")){
							user.setViewSort(contentObject.getString("NoticeViewSort"));
						}
						if(contentObject.has("NoticeStartDate")){
							user.setStartDate(contentObject.getString("NoticeStartDate"));
						}
	
						// The notice object is stored whenever Contents exists, even if none of
						// the six keys were present.
						common.setContent(user);
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}

	/* 회원카드 조회 데이타 처리  */
	public static LibropiaDataVO getLibCardData(String url){
		// Parses the signed-in member's own card into one TempLibCardInfoVO. getLibFamilyCardData
		// fills the same type once for each family member from a list.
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
				
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					// Contents must be an object here. A success code with a missing or non-object
					// Contents throws, leaving content unset while resultCode stays set.
					JSONObject contentObject  = jsonObject.getJSONObject("Contents");
					
						TempLibCardInfoVO user = new TempLibCardInfoVO();
		
						// Counts such as UserLoanCount are kept as strings exactly as sent.
						// Nothing converts or validates them, so a caller doing arithmetic must
						// parse them itself.
						if(contentObject.has("UserLoanCount")){
							user.setLoanCount(contentObject.getString("UserLoanCount"));
						}
						if(contentObject.has("UserBookAppendLoanCount")){
							user.setAppendixCount(contentObject.getString("UserBookAppendLoanCount"));
						}			
						if(contentObject.has("UserReservCount")){
							user.setReserveCount(contentObject.getString("UserReservCount"));
						}
						if(contentObject.has("UserStatus")){	
							user.setUserState(contentObject.getString("UserStatus"));
						}
						if(contentObject.has("MemberQrCodeCard")){
							user.setQrcode(contentObject.getString("MemberQrCodeCard"));
						}
						if(contentObject.has("MemberBarCodeCard")){
							user.setBarcode(contentObject.getString("MemberBarCodeCard"));
						}
						if(contentObject.has("LibraryUserName")){
							user.setUserName(contentObject.getString("LibraryUserName"));
						}
						if(contentObject.has("IsLibUserNoShowYn")){
							user.setUserNoShowYn(contentObject.getString("IsLibUserNoShowYn"));
						}
						if(contentObject.has("LoanStopDate")){
							user.setLoanStopDate(contentObject.getString("LoanStopDate"));
						}
						// KlMemberYn and IllMemberYn are read only for the member's own card.
						// getLibFamilyCardData skips them but reads IsDefaultUserYn and
						// LibraryUserNo, which this method does not.
						if(contentObject.has("KlMemberYn")){
							user.setKlMemberYn(contentObject.getString("KlMemberYn"));
						}
						if(contentObject.has("IllMemberYn")){
							user.setIllMemberYn(contentObject.getString("IllMemberYn"));
						}
						
						
							
						// The card object is stored even when Contents is an empty object, giving
						// a card with no fields filled.
						common.setContent(user);

				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}

	/* 가족카드 조회 데이타 처리  */
	public static LibropiaDataVO getLibFamilyCardData(String url){
		// Builds a list with one TempLibCardInfoVO for each family card, in the order of
		// FamilyMemberCardTotalList.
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
				
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					// Once the code is not "N", both Contents and FamilyMemberCardTotalList are
					// required. An empty array gives an empty list.
					JSONArray contentArr = jsonObject.getJSONObject("Contents").getJSONArray("FamilyMemberCardTotalList");
					
					ArrayList<TempLibCardInfoVO> userList = new ArrayList<TempLibCardInfoVO>();
					for(int i = 0; i < contentArr.length(); i++ ){
						
						JSONObject cardObj = contentArr.getJSONObject(i);
						TempLibCardInfoVO user = new TempLibCardInfoVO();
		
						if(cardObj.has("UserLoanCount")){
							user.setLoanCount(cardObj.getString("UserLoanCount"));
						}
						if(cardObj.has("UserBookAppendLoanCount")){
							user.setAppendixCount(cardObj.getString("UserBookAppendLoanCount"));
						}			
						if(cardObj.has("UserReservCount")){
							user.setReserveCount(cardObj.getString("UserReservCount"));
						}
						if(cardObj.has("UserStatus")){	
							user.setUserState(cardObj.getString("UserStatus"));
						}
						
						if(cardObj.has("MemberQrCodeCard")){
							user.setQrcode(cardObj.getString("MemberQrCodeCard"));
						}
						if(cardObj.has("MemberBarCodeCard")){
							user.setBarcode(cardObj.getString("MemberBarCodeCard"));
						}
						// IsDefaultUserYn and LibraryUserNo are read only in this list form, so
						// each family entry carries its own default flag and user number.
						if(cardObj.has("IsDefaultUserYn")){
							user.setIsDefaultYn(cardObj.getString("IsDefaultUserYn"));
						}
						if(cardObj.has("LibraryUserNo")){
							user.setLibUserNo(cardObj.getString("LibraryUserNo"));
						}
						if(cardObj.has("LibraryUserName")){
							user.setUserName(cardObj.getString("LibraryUserName"));
						}
						if(cardObj.has("IsLibUserNoShowYn")){
							user.setUserNoShowYn(cardObj.getString("IsLibUserNoShowYn"));
						}
						if(cardObj.has("LoanStopDate")){
							user.setLoanStopDate(cardObj.getString("LoanStopDate"));
						}
							
						// A new object is created for each element, so entries never share fields.
						// A key missing from one card is not carried over from the previous card.
						userList.add(user);

					}
					common.setContent(userList);
				}
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 도서관 추가 결과 및 메뉴 정보 처리  */
	public static LibropiaDataVO getAddLibResult(String url){
		// Handles the reply to adding a library. The coordinates go into the option slots and the
		// menu list becomes the content, so a caller reads three places of one LibropiaDataVO.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					// Latitude lands in option and longitude in option1, both as raw strings.
					// Either may be absent independently of the other, and neither is
					// range-checked.
					if(jsonContent.has("LibraryLatitude")){
						common.setOption(jsonContent.getString("LibraryLatitude"));
					}
					if(jsonContent.has("LibraryLongitude")){
						common.setOption1(jsonContent.getString("LibraryLongitude"));
					}
					
					// LibraryMenuInfoList is required. If it is missing, the JSONException comes
					// after the coordinates were stored, so the caller can get option and option1
					// set but no icon list.
					JSONArray menuArray = jsonContent.getJSONArray("LibraryMenuInfoList");
					
					ArrayList<LibIconsVO> libIconList = new ArrayList<LibIconsVO>();
					// Icons keep the server's order. They are not sorted by LibraryMenuSeq, which
					// is stored only as a string.
					for(int j = 0; j < menuArray.length(); j++){
						JSONObject iconJson = menuArray.getJSONObject(j);
						
						LibIconsVO icon = new LibIconsVO();
						if(iconJson.has("PageLinkPath")){
							icon.setPageLinkPath(iconJson.getString("PageLinkPath"));
						}
						if(iconJson.has("LibraryMenuSeq")){
							icon.setMenuSeq(iconJson.getString("LibraryMenuSeq"));
						}
						if(iconJson.has("DataLinkageInfo")){
							icon.setDataLinkageInfo(iconJson.getString("DataLinkageInfo"));
						}
						if(iconJson.has("LibraryMenuId")){
							icon.setMenuId(iconJson.getString("LibraryMenuId"));
						}
						if(iconJson.has("LibraryMenuIconId")){
							icon.setMenuIconId(iconJson.getString("LibraryMenuIconId"));
						}
					
						libIconList.add(icon);
					}

					// An empty LibraryMenuInfoList gives an empty icon list in content.
					common.setContent(libIconList);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 도서관 이용자 정보 조회를 통한 Id, pw 확인 처리  */
	public static LibropiaDataVO getLoginResult(String url){
		// Checks a member's id and password by reading their user info. It returns the e-book id,
		// e-book password and library user number as a three-element String array in content.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					// The array is filled by position: index 0 is the e-book id, 1 the e-book
					// password, 2 the library user number. Callers index into it, so changing this
					// order breaks them.
					String[] returnValue = new String[3];
					// Each value starts as an empty string, so a missing key yields "" rather than
					// null. For example, a reply holding only LibraryUserNo gives an array of "",
					// "" and that number.
					String ebookId = "";
					String ebookPw = "";
					String libUserNo = "";
					if(jsonContent.has("EbookId")){
						ebookId = jsonContent.getString("EbookId");
					}
					if(jsonContent.has("EbookPw")){
						ebookPw = jsonContent.getString("EbookPw");
					}
					if(jsonContent.has("LibraryUserNo")){
						libUserNo = jsonContent.getString("LibraryUserNo");
					}
					
					returnValue[0] = ebookId;
					returnValue[1] = ebookPw;
					returnValue[2] = libUserNo;
					
					common.setContent(returnValue);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* Book Search 결과 처리 */
	public static LibropiaDataVO getBookSearchData(String url){
		// Parses a page of book search hits into BookVO objects, together with the total hit
		// count.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					// TotalCount is required and is stored as a string in totalCount. A missing
					// TotalCount throws before any book is read, leaving content unset.
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					// Search hits come from LibraryDataSearchList, the same list key that
					// getLoanNewListData reads, and both fill the same twelve BookVO fields.
					JSONArray jsonArray = jsonContent.getJSONArray("LibraryDataSearchList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						// Each book field is optional. BookPublisherYear goes into publishDate as
						// a string, so it holds whatever the server sends, not a parsed date.
						if(eachData.has("BookWorkingStatus")){
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("LibrarySearchDetailURL")){
							book.setDetailUrl(eachData.getString("LibrarySearchDetailURL"));
						}
						if(eachData.has("BookCallNo")){
							book.setCallNo(eachData.getString("BookCallNo"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookISBN")){
							book.setIsbn(eachData.getString("BookISBN"));
						}
						if(eachData.has("LibraryCode")){
							book.setLibCode(eachData.getString("LibraryCode"));
						}
						if(eachData.has("LibraryBookLocationRoom")){
							book.setLocation(eachData.getString("LibraryBookLocationRoom"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}
						
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 최신 도서 정보 조회 결과 처리 */
	public static LibropiaDataVO getLoanNewListData(String url){
		// Parses the new-arrivals list. Apart from the order of the guarded reads it matches
		// getBookSearchData; that order has no effect because each key goes to a different setter.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray = jsonContent.getJSONArray("LibraryDataSearchList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						if(eachData.has("LibrarySearchDetailURL")){
							book.setDetailUrl(eachData.getString("LibrarySearchDetailURL"));
						}
						if(eachData.has("BookWorkingStatus")){
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("BookCallNo")){
							book.setCallNo(eachData.getString("BookCallNo"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookISBN")){
							book.setIsbn(eachData.getString("BookISBN"));
						}
						if(eachData.has("LibraryCode")){
							book.setLibCode(eachData.getString("LibraryCode"));
						}
						if(eachData.has("LibraryBookLocationRoom")){
							book.setLocation(eachData.getString("LibraryBookLocationRoom"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}						
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 대출 인기 도서 결과 처리 */
	public static LibropiaDataVO getLoanBestListData(String url){
		// Parses the most-borrowed list from LibraryLoanBestList. Unlike the search and
		// new-arrival lists, it reads loan count and page count but not working status, call
		// number, ISBN, library code or location.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray = jsonContent.getJSONArray("LibraryLoanBestList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						// BookLoanCount is stored as a string, and the list is not re-sorted by
						// it. The ranking order is the server's array order.
						if(eachData.has("BookLoanCount")){
							book.setLoanCount(eachData.getString("BookLoanCount"));
						}
						if(eachData.has("BookPage")){
							book.setPageCount(eachData.getString("BookPage"));
						}
						if(eachData.has("LibrarySearchDetailURL")){
							book.setDetailUrl(eachData.getString("LibrarySearchDetailURL"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}						
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 대출 이력 조회 결과 처리 */
	public static LibropiaDataVO getLoanHistoryList(String url){
		// Parses the user's past loans from UserLoanHistoryList into BookVOs, including loan key,
		// loan date, return date and borrower name.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					// Once the code is not "N", Contents, TotalCount and UserLoanHistoryList must
					// all be present. If only the list is missing, totalCount is already stored
					// when the JSONException stops parsing, and content stays unset.
					JSONArray jsonArray = jsonContent.getJSONArray("UserLoanHistoryList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						if(eachData.has("BookLoanCount")){
							book.setLoanCount(eachData.getString("BookLoanCount"));
						}
						if(eachData.has("LoanKey")){
							book.setLoanKey(eachData.getString("LoanKey"));
						}
						if(eachData.has("BookLoanDate")){
							book.setLoanDate(eachData.getString("BookLoanDate"));
						}
						if(eachData.has("BookPage")){
							book.setPageCount(eachData.getString("BookPage"));
						}
						if(eachData.has("LibraryName")){
							book.setLibName(eachData.getString("LibraryName"));
						}
						if(eachData.has("BookReturnDate")){
							// BookReturnDate fills returnDate. getLoanStateList fills the same
							// field with the planned return date and getLoanReserveList with the
							// reservation expiry, so its meaning depends on which list it came
							// from.
							book.setReturnDate(eachData.getString("BookReturnDate"));
						}
						if(eachData.has("LibrarySearchDetailURL")){
							book.setDetailUrl(eachData.getString("LibrarySearchDetailURL"));
						}
						if(eachData.has("BookWorkingStatus")){
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookISBN")){
							book.setIsbn(eachData.getString("BookISBN"));
						}
						if(eachData.has("LibraryCode")){
							book.setLibCode(eachData.getString("LibraryCode"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}
						if(eachData.has("LoanUserName")){
							book.setLoanUser(eachData.getString("LoanUserName"));
						}
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 대출 현황 조회 결과 처리 */
	public static LibropiaDataVO getLoanStateList(String url){
		// Parses current loans. Besides the list, it reports the user's loan count and
		// appendix-loan count in the option slots.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					// TotalCount is required, but the two summary counts use optString. A missing
					// UserLoanCount or UserBookAppendLoanCount therefore becomes an empty string
					// instead of raising an exception.
					String totalPage = jsonContent.getString("TotalCount");
					
					String loanCount = jsonContent.optString("UserLoanCount");
					String appendLoanCount = jsonContent.optString("UserBookAppendLoanCount");

					// For callers: totalCount holds TotalCount, option holds UserLoanCount,
					// option1 holds UserBookAppendLoanCount, and content holds the BookVO list.
					// getAddLibResult uses option and option1 for coordinates, so their meaning
					// depends on which method filled them.
					common.setTotalCount(totalPage);
					common.setOption(loanCount);
					common.setOption1(appendLoanCount);
					
					JSONArray jsonArray = jsonContent.getJSONArray("UserLoanStateList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						if(eachData.has("LibraryName")){
							book.setLibName(eachData.getString("LibraryName"));
						}
						// IsReturnDelayUseYn goes into canDelay and LoanDataReturnDelayURL into
						// delayUrl. The two are read independently, so a row can carry the flag
						// without the URL or the URL without the flag.
						if(eachData.has("IsReturnDelayUseYn")){
							book.setCanDelay(eachData.getString("IsReturnDelayUseYn"));
						}
						if(eachData.has("ReturnPlanDate")){
							book.setReturnDate(eachData.getString("ReturnPlanDate"));
						}
						if(eachData.has("BookPage")){
							book.setPageCount(eachData.getString("BookPage"));
						}
						if(eachData.has("BookLoanDate")){
							book.setLoanDate(eachData.getString("BookLoanDate"));
						}
						if(eachData.has("LoanUserName")){
							book.setLoanUser(eachData.getString("LoanUserName"));
						}
						if(eachData.has("LoanKey")){
							book.setLoanKey(eachData.getString("LoanKey"));
						}
						if(eachData.has("BookWorkingStatus")){
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookISBN")){
							book.setIsbn(eachData.getString("BookISBN"));
						}
						if(eachData.has("LibraryCode")){
							book.setLibCode(eachData.getString("LibraryCode"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}
						if(eachData.has("LoanDataReturnDelayURL")){
							book.setDelayUrl(eachData.getString("LoanDataReturnDelayURL"));
						}
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 예약 목록 조회 결과 처리 */
	public static LibropiaDataVO getLoanReserveList(String url){
		// Parses reservations from UserReservStateList. Each BookVO carries the reservation date,
		// cancel flag and URL, book key, registration number and two switch flags.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					// TotalCount is required here too. A missing one throws before the list is
					// read and leaves content unset.
					String totalPage = jsonContent.getString("TotalCount");
	
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray = jsonContent.getJSONArray("UserReservStateList");
					ArrayList<BookVO> data = new ArrayList<BookVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						BookVO book = new BookVO();
						
						if(eachData.has("LibraryName")){
							book.setLibName(eachData.getString("LibraryName"));
						}
						// ReservationCancelUseYn fills canCancel and ReservationCancelURL fills
						// cancelUrl. They are read separately, so either can be present without
						// the other.
						if(eachData.has("ReservationCancelUseYn")){
							book.setCanCancel(eachData.getString("ReservationCancelUseYn"));
						}
						if(eachData.has("ReservationExpireDate")){
							book.setReturnDate(eachData.getString("ReservationExpireDate"));
						}
						if(eachData.has("BookPage")){
							book.setPageCount(eachData.getString("BookPage"));
						}
						if(eachData.has("ReservationDate")){
							book.setReserveDate(eachData.getString("ReservationDate"));
						}
						if(eachData.has("LoanUserName")){
							book.setLoanUser(eachData.getString("LoanUserName"));
						}
						if(eachData.has("LoanKey")){
							book.setLoanKey(eachData.getString("LoanKey"));
						}
						if(eachData.has("BookWorkingStatus")){
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						if(eachData.has("BookAuthor")){
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						if(eachData.has("BookThumbnailURL")){
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						if(eachData.has("BookISBN")){
							book.setIsbn(eachData.getString("BookISBN"));
						}
						if(eachData.has("LibraryCode")){
							book.setLibCode(eachData.getString("LibraryCode"));
						}
						if(eachData.has("BookPublisherYear")){
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						if(eachData.has("BookPublisher")){
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						if(eachData.has("BookSpeciesKey")){
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						if(eachData.has("BookTitle")){
							book.setTitle(eachData.getString("BookTitle"));
						}
						if(eachData.has("ReservationCancelURL")){
							book.setCancelUrl(eachData.getString("ReservationCancelURL"));
						}		
						if(eachData.has("LoanUserName")){
							book.setLoanUser(eachData.getString("LoanUserName"));
						}
						if(eachData.has("BookKey")){
							book.setBookKey(eachData.getString("BookKey"));
						}
						if(eachData.has("BookRegNo")){
							book.setRegNo(eachData.getString("BookRegNo"));
						}
						// SwitchBookDanbiUseYn fills canToIll and SwitchBookUnmanUseYn fills
						// canToUnman. Both stay unset when the server omits them.
						if(eachData.has("SwitchBookDanbiUseYn")){
							book.setCanToIll(eachData.getString("SwitchBookDanbiUseYn"));
						}
						if(eachData.has("SwitchBookUnmanUseYn")){
							book.setCanToUnman(eachData.getString("SwitchBookUnmanUseYn"));
						}
						
						data.add(book);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 도서 상세 정보 조회 결과 처리 */
	public static LibropiaDataVO getBookDetail(String url){
		// Parses the full detail of one book into a LibBookDetailVO, including reservation,
		// inter-library transfer, appendix-loan and e-book flags, review and like counts, and a
		// star rating.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					LibBookDetailVO libBook = new LibBookDetailVO();
					// Every detail field is guarded by has(), so the object can come back with any
					// subset of fields set; only the Contents object itself is required.
					if(jsonContent.has("BookThumbnailURL")){
						libBook.setThumbnailUrl(jsonContent.getString("BookThumbnailURL"));
					}
					if(jsonContent.has("IsUnmanReservationUseYn")){
						libBook.setIsUnmanUse(jsonContent.getString("IsUnmanReservationUseYn"));
					}
					if(jsonContent.has("IsIllTransUseYn")){
						libBook.setIsIllTransUse(jsonContent.getString("IsIllTransUseYn"));
					}
					if(jsonContent.has("LibraryBookLocationRoom")){
						libBook.setBookLocation(jsonContent.getString("LibraryBookLocationRoom"));
					}
					if(jsonContent.has("BookISBN")){
						libBook.setBookIsbn(jsonContent.getString("BookISBN"));
					}
					if(jsonContent.has("BookSeparateShelf")){
						libBook.setSeparateShelf(jsonContent.getString("BookSeparateShelf"));
					}
					if(jsonContent.has("BookMatCode")){
						libBook.setBookMatCode(jsonContent.getString("BookMatCode"));
					}
					if(jsonContent.has("BookFormCode")){
						libBook.setBookFormCode(jsonContent.getString("BookFormCode"));
					}
					if(jsonContent.has("BookPrice")){
						libBook.setBookPrice(jsonContent.getString("BookPrice"));
					}
					if(jsonContent.has("ReservationUserCount")){
						libBook.setReserveUserCount(jsonContent.getString("ReservationUserCount"));
					}
					if(jsonContent.has("BookTitle")){
						libBook.setTitle(jsonContent.getString("BookTitle"));
					}
					if(jsonContent.has("BookRegNo")){
						libBook.setRegNo(jsonContent.getString("BookRegNo"));
					}
					if(jsonContent.has("ReservationServiceURL")){
						libBook.setReservationUrl(jsonContent.getString("ReservationServiceURL"));
					}
					if(jsonContent.has("IsReservationUseYn")){
						libBook.setIsReservationUse(jsonContent.getString("IsReservationUseYn"));
					}
					if(jsonContent.has("BookPublisherYear")){
						libBook.setPublisherYear(jsonContent.getString("BookPublisherYear"));
					}
					if(jsonContent.has("BookKey")){
						libBook.setBookKey(jsonContent.getString("BookKey"));
					}
					
					if(jsonContent.has("BookPublisher")){
						libBook.setPublisher(jsonContent.getString("BookPublisher"));
					}
					if(jsonContent.has("BookWorkingStatus")){
						libBook.setWorkingStatus(jsonContent.getString("BookWorkingStatus"));
					}
					if(jsonContent.has("BookPage")){
						libBook.setBookPage(jsonContent.getString("BookPage"));
					}
					if(jsonContent.has("ReturnPlanDate")){
						libBook.setReturnPlanDate(jsonContent.getString("ReturnPlanDate"));
					}
					if(jsonContent.has("BookRegCode")){
						libBook.setRegCode(jsonContent.getString("BookRegCode"));
					}
					if(jsonContent.has("LibraryName")){
						libBook.setLibName(jsonContent.getString("LibraryName"));
					}
					if(jsonContent.has("LibraryCode")){
						libBook.setLibCode(jsonContent.getString("LibraryCode"));
					}
					if(jsonContent.has("BookCallNo")){
						libBook.setCallNo(jsonContent.getString("BookCallNo"));
					}
					if(jsonContent.has("BookAuthor")){
						libBook.setBookAuthor(jsonContent.getString("BookAuthor"));
					}
					if(jsonContent.has("BookReviewsCount")){
						libBook.setReviewCount(jsonContent.getString("BookReviewsCount"));
					}
					if(jsonContent.has("BookCommentCount")){
						libBook.setCommentCount(jsonContent.getString("BookCommentCount"));
					}
					if(jsonContent.has("UsersCountILikeIt")){
						libBook.setFavoriteCount(jsonContent.getString("UsersCountILikeIt"));
					}
					if(jsonContent.has("AladinOnlineStoreURL")){
						libBook.setAladinUrl(jsonContent.getString("AladinOnlineStoreURL"));
					}	
					if(jsonContent.has("SavePositionInfo")){
						libBook.setSaveInfo(jsonContent.getString("SavePositionInfo"));
					}	
					if(jsonContent.has("LibraryCode")){
						libBook.setLibCode(jsonContent.getString("LibraryCode"));
					}
                    if(jsonContent.has("EbookLendingYn")){
                    	libBook.setEbookLendingYn(jsonContent.getString("EbookLendingYn"));
                    }
                    if(jsonContent.has("EbookYn")){
                    	libBook.setEbookYn(jsonContent.getString("EbookYn"));
                    }
                    if(jsonContent.has("EbookLentServiceUrl")){
                        libBook.setEbookLentServiceUrl(jsonContent.getString("EbookLentServiceUrl"));
                    }
                    if(jsonContent.has("BookAppendixLoanUseYn")){
                        libBook.setBookAppendixLoanUseYn(jsonContent.getString("BookAppendixLoanUseYn"));
                    }
                    if(jsonContent.has("BookAppendixLillUseYn")){
                        libBook.setBookAppendixLillUseYn(jsonContent.getString("BookAppendixLillUseYn"));
                    }
                    // BookStarPoint is the one numeric conversion in this method. A blank or
                    // whitespace-only string is skipped, and anything else goes through
                    // Float.valueOf; for example, "4.5" gives 4.5f.
                    if(jsonContent.has("BookStarPoint")){
                    	String strPoint = jsonContent.getString("BookStarPoint");
                    	if(strPoint != null && strPoint.trim().length() != 0){
                    		// Float.valueOf throws NumberFormatException on a non-numeric string
                    		// such as "N/A". That exception is not a JSONException, so the catch
                    		// below does not handle it and it propagates to the caller.
                    		libBook.setStarPoint(Float.valueOf(strPoint));
                    	}
                    }
                    // The species key here comes from SpeciesKey, while the list parsers read
                    // BookSpeciesKey.
                    if(jsonContent.has("SpeciesKey")){
                        libBook.setBookSpeciesKey(jsonContent.getString("SpeciesKey"));
                    }
                    // IsLIllTransUseYn is a separate key from IsIllTransUseYn and fills its own
                    // setter.
                    if(jsonContent.has("IsLIllTransUseYn")){
                        libBook.setIsLIllTransUse(jsonContent.getString("IsLIllTransUseYn"));
                    }
					
					
					// The detail object is stored as content even if Contents held none of the
					// keys read above.
					common.setContent(libBook);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 회원 가입 신청 결과 처리 */
	public static LibropiaDataVO getMemberRegistResult(String url){
		// Reads the reply to a membership application: content becomes the LentLink string and
		// option the ComCode string.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					// Both keys are optional. If LentLink is absent, content is never set, so a
					// success code alone does not guarantee a link.
					if(jsonContent.has("LentLink")){
						common.setContent(jsonContent.getString("LentLink"));
					}
					if(jsonContent.has("ComCode")){
						common.setOption(jsonContent.getString("ComCode"));
					}
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* NFC 사용 시 도서 상세 데이타 처리 */
	public static LibropiaDataVO getNfcBookDetail(String url){
		// Parses book detail for a tag lookup into the same LibBookDetailVO type as getBookDetail.
		// It reads a smaller set of fields plus fields about whether the book can be loaned.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					LibBookDetailVO libBook = new LibBookDetailVO();
					if(jsonContent.has("BookThumbnailURL")){
						libBook.setThumbnailUrl(jsonContent.getString("BookThumbnailURL"));
					}
					if(jsonContent.has("LibraryBookLocationRoom")){
						libBook.setBookLocation(jsonContent.getString("LibraryBookLocationRoom"));
					}
					if(jsonContent.has("BookISBN")){
						libBook.setBookIsbn(jsonContent.getString("BookISBN"));
					}

					if(jsonContent.has("BookMatCode")){
						libBook.setBookMatCode(jsonContent.getString("BookMatCode"));
					}

					if(jsonContent.has("BookTitle")){
						libBook.setTitle(jsonContent.getString("BookTitle"));
					}
					if(jsonContent.has("BookRegNo")){
						libBook.setRegNo(jsonContent.getString("BookRegNo"));
					}
					if(jsonContent.has("BookPublisherYear")){
						libBook.setPublisherYear(jsonContent.getString("BookPublisherYear"));
					}
					if(jsonContent.has("BookKey")){
						libBook.setBookKey(jsonContent.getString("BookKey"));
					}
					if(jsonContent.has("BookPublisher")){
						libBook.setPublisher(jsonContent.getString("BookPublisher"));
					}
					if(jsonContent.has("BookWorkingStatus")){
						libBook.setWorkingStatus(jsonContent.getString("BookWorkingStatus"));
					}
					if(jsonContent.has("LibraryCode")){
						libBook.setLibCode(jsonContent.getString("LibraryCode"));
					}
					if(jsonContent.has("BookCallNo")){
						libBook.setCallNo(jsonContent.getString("BookCallNo"));
					}
					if(jsonContent.has("BookAuthor")){
						libBook.setBookAuthor(jsonContent.getString("BookAuthor"));
					}
					// LoanImpossibleCause, LibraryLoanUseYn and LibraryUserKey are read only here.
					// They fill msgCanNotLoan, libLoanUserYn and userKey.
					if(jsonContent.has("LoanImpossibleCause")){
						libBook.setMsgCanNotLoan(jsonContent.getString("LoanImpossibleCause"));
					}
					if(jsonContent.has("LibraryLoanUseYn")){
						libBook.setLibLoanUserYn(jsonContent.getString("LibraryLoanUseYn"));
					}
					if(jsonContent.has("LibraryUserKey")){
						libBook.setUserKey(jsonContent.getString("LibraryUserKey"));
					}
					// IsIllMemberYn is written into the isIllTransUse field, which getBookDetail
					// fills from IsIllTransUseYn. The key behind that field therefore depends on
					// which parser built the object.
					if(jsonContent.has("IsIllMemberYn")){
						libBook.setIsIllTransUse(jsonContent.getString("IsIllMemberYn"));
					}
					if(jsonContent.has("BookReviewsCount")){
						libBook.setReviewCount(jsonContent.getString("BookReviewsCount"));
					}
					if(jsonContent.has("BookCommentCount")){
						libBook.setCommentCount(jsonContent.getString("BookCommentCount"));
					}
					if(jsonContent.has("UsersCountILikeIt")){
						libBook.setFavoriteCount(jsonContent.getString("UsersCountILikeIt"));
					}
					if(jsonContent.has("SavePositionInfo")){
						libBook.setSaveInfo(jsonContent.getString("SavePositionInfo"));
					}
					
                    // Same star-point rule as getBookDetail: blank strings are skipped, and a
                    // non-numeric value throws NumberFormatException past the JSONException
                    // handler.
                    if(jsonContent.has("BookStarPoint")){
                    	String strPoint =  jsonContent.getString("BookStarPoint");
                    	if( strPoint != null && strPoint.trim().length() != 0){
                    		libBook.setStarPoint(Float.valueOf(strPoint));
                    	}
                    }
					
					common.setContent(libBook);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 소장 정보 도서 관 리스트 조회 결과 처리 */
	public static LibropiaDataVO getDetailApplyLibList(String url){
		// Lists the libraries that hold a book, as LibBookDetailLibsVO entries read from
		// LibraryList.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					// Once the code is not "N", Contents and LibraryList are both required; an
					// empty list gives an empty content list.
					JSONArray jsonArray = jsonObject.getJSONObject("Contents").getJSONArray("LibraryList");
					ArrayList<LibBookDetailLibsVO> data = new ArrayList<LibBookDetailLibsVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						LibBookDetailLibsVO lib = new LibBookDetailLibsVO();
						
						if(eachData.has("LibraryName")){
							lib.setLibName(eachData.getString("LibraryName"));
						}
						// LibraryCode is stored through setLibKey and IllTransGroupNo through
						// setIllGroupNo. getMuinInfo uses the same type with a device key in
						// libKey.
						if(eachData.has("LibraryCode")){
							lib.setLibKey(eachData.getString("LibraryCode"));
						}
						if(eachData.has("IllTransGroupNo")){
							lib.setIllGroupNo(eachData.getString("IllTransGroupNo"));
						}
						
						data.add(lib);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 무인대출 이용 정보 조회 결과 처리 */
	public static LibropiaDataVO getMuinInfo(String url){
		// Parses unmanned-loan info into one LibBookDetailMuinVO: three scalar fields, an optional
		// list of pickup devices and an optional guide text joined from a list.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 

					LibBookDetailMuinVO muinInfo = new LibBookDetailMuinVO();
					
					if(jsonContent.has("UserHandPhoneNum")){
						muinInfo.setUserPhoneNum(jsonContent.getString("UserHandPhoneNum"));
					}
					if(jsonContent.has("UnmandResrvRequestName")){
						muinInfo.setBtnName(jsonContent.getString("UnmandResrvRequestName"));
					}
					if(jsonContent.has("IsUserGuideDisplayYn")){
						muinInfo.setUserGuideDisplayYn(jsonContent.getString("IsUserGuideDisplayYn"));
					}
					// ResrvTakePlaceList is optional; when it is absent, setLibList is never
					// called. Each device is stored as a LibBookDetailLibsVO, with the device key
					// in libKey and the device name in libName.
					if(jsonContent.has("ResrvTakePlaceList")){
						ArrayList<LibBookDetailLibsVO> libList = new ArrayList<LibBookDetailLibsVO>();
						JSONArray libArray = jsonContent.getJSONArray("ResrvTakePlaceList");
						for(int i = 0; i < libArray.length(); i++){
							JSONObject libObj = libArray.getJSONObject(i);
							LibBookDetailLibsVO lib = new LibBookDetailLibsVO();
							if(libObj.has("UnmandResrvDeviceKey")){
								lib.setLibKey(libObj.getString("UnmandResrvDeviceKey"));
							}
							if(libObj.has("UnmandResrvDeviceName")){
								lib.setLibName(libObj.getString("UnmandResrvDeviceName"));
							}
							libList.add(lib);
						}
						muinInfo.setLibList(libList);
					}
					if(jsonContent.has("UserGuideList")){
						JSONArray guideArray = jsonContent.getJSONArray("UserGuideList");
						// Guide lines are joined with newlines, and a separator follows an element
						// only if that element has UserGuide and is not at the last index. For
						// "a","b","c" the text is "a\nb\nc"; if the third element lacks UserGuide,
						// the result is "a\nb\n".
						StringBuffer sb = new StringBuffer();
						for(int i = 0; i < guideArray.length(); i++){
							JSONObject msgObj = guideArray.getJSONObject(i);
							if(msgObj.has("UserGuide")){
								sb.append(msgObj.getString("UserGuide"));
								if(i < guideArray.length() - 1){
									sb.append("\n");
								}
							}
						}
						// An empty UserGuideList gives an empty string, which is still stored. A
						// missing list leaves userGuide unset.
						muinInfo.setUserGuide(sb.toString());
					}
					
					// The info object is set as content whether or not the two optional lists were
					// present.
					common.setContent(muinInfo);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 찜 하기 결과 처리 */
	public static LibropiaDataVO getAddFavoriteResult(String url){
		// Handles the reply to adding a favorite. Content is the updated UsersCountILikeIt string,
		// or null when that key is missing.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					
					// count starts as null and setContent is called either way. On a success code
					// without the key, content is therefore set to null rather than left
					// untouched.
					String count = null; 
					if(jsonContent.has("UsersCountILikeIt")){
						count = jsonContent.getString("UsersCountILikeIt");
					}
					common.setContent(count);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/*NFC 도서 등록번호 획득 결과 처리 */
	public static LibropiaDataVO getNfcTagRegistNo(String url){
		// Resolves a tag to a book registration number. On a success code, content is the
		// BookRegNo string, or null if that key is missing.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents");
					
					String regNo = null;
					
					if(jsonContent.has("BookRegNo")){
						regNo = jsonContent.getString("BookRegNo");
					}
					
					common.setContent(regNo);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/*검색어 리스트 조회 처리 */
	public static LibropiaDataVO getSearchKeyword(String url){
		// Parses the user's saved search words from LibraryUserSearchWordList. InputDate is stored
		// as a raw string in dateText and LibraryCode in libCode.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONArray jsonArray = jsonObject.getJSONObject("Contents").getJSONArray("LibraryUserSearchWordList");
					ArrayList<LibBookSearchKeywordVO> data = new ArrayList<LibBookSearchKeywordVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						LibBookSearchKeywordVO lib = new LibBookSearchKeywordVO();
						
						if(eachData.has("SearchWord")){
							lib.setKeyword(eachData.getString("SearchWord"));
						}
						if(eachData.has("InputDate")){
							lib.setDateText(eachData.getString("InputDate"));
						}
						if(eachData.has("LibraryCode")){
							lib.setLibCode(eachData.getString("LibraryCode"));
						}
						
						data.add(lib);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/*통합회원 하위 회원이 속해있는 도서관을 조회 하는 리스트 처리 */
	public static LibropiaDataVO getUnitedSubLib(String url){
		// Lists the libraries that a united member's sub-accounts belong to, from LibraryInfoList,
		// reading only name, code and SmartLibUse.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONArray jsonArray = jsonObject.getJSONObject("Contents").getJSONArray("LibraryInfoList");
					ArrayList<LibInfoVO> data = new ArrayList<LibInfoVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						LibInfoVO lib = new LibInfoVO();
						
						if(eachData.has("LibraryName")){
							lib.setLibName(eachData.getString("LibraryName"));
						}
						if(eachData.has("LibraryCode")){
							lib.setLibCode(eachData.getString("LibraryCode"));
						}
						// SmartLibUse is the only flag read here. The other LibInfoVO flags that
						// getLibList fills stay unset, and this method never sets firstData.
						if(eachData.has("SmartLibUse")){	
							lib.setIsSmartLibUse(eachData.getString("SmartLibUse"));
						}						
						data.add(lib);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 콜번호 푸쉬 이력 조회 결과 처리 */
	public static LibropiaDataVO getAppMarkList(String url){
		// Parses the call-number push history into AppMarkVO entries, with TotalCount stored in
		// totalCount.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){


					JSONObject jsonContent = jsonObject.getJSONObject("Contents"); 
					
					String totalPage = jsonContent.getString("TotalCount");
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray = jsonContent.getJSONArray("CallNoPushHistoryList");
					ArrayList<AppMarkVO> data = new ArrayList<AppMarkVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						AppMarkVO item = new AppMarkVO();
						
						// This parser uses optString instead of has() guards, so every setter is
						// called and a missing key becomes an empty string instead of leaving the
						// field untouched. For example, an entry without CallNo gets callNo set to
						// "".
						item.setBookTitle(eachData.optString("BookTitle"));
						item.setBookAuthor(eachData.optString("BookAuthor"));
						item.setBookPublisher(eachData.optString("BookPublisher"));									
						item.setBookPublisherYear(eachData.optString("BookPublisherYear"));									
						item.setBookThumbnailURL(eachData.optString("BookThumbnailURL"));									
						item.setBookISBN(eachData.optString("BookISBN"));																		
						item.setLibraryBookLocationRoom(eachData.optString("LibraryBookLocationRoom"));									
						item.setCallNo(eachData.optString("CallNo"));																			
						item.setCallNoSendPushDate(eachData.optString("CallNoSendPushDate"));					
						// CallNoHistoryDeleteServiceUrl is stored per entry, so each history row
						// carries its own delete URL.
						item.setCallNoHistoryDeleteServiceUrl(eachData.optString("CallNoHistoryDeleteServiceUrl"));
						
						data.add(item);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
	
	/* 도서관 위치 정보 리스트 조회 결과 처리 */
	public static LibropiaDataVO getLibLatLngList(String url){
		// Reads library coordinates and service flags from the same LibraryInfoList key that
		// getUnitedSubLib reads, but into LibLatLngVO and through optString.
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
				/* 데이터가 있을 때  */
				if(resultCode != null && !resultCode.equalsIgnoreCase("N") ){

					// No TotalCount is read here, unlike the paged lists, so totalCount stays
					// unset.
					JSONArray jsonArray = jsonObject.getJSONObject("Contents").getJSONArray("LibraryInfoList");
					ArrayList<LibLatLngVO> data = new ArrayList<LibLatLngVO>();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject eachData = jsonArray.getJSONObject(i);
						LibLatLngVO item = new LibLatLngVO();
						
						item.setIsSeatServiceYn(eachData.optString("IsSeatServiceYn"));								
						item.setIsJoinYn(eachData.optString("IsJoinYn"));												
						// Latitude and longitude stay strings and are neither parsed nor checked.
						// A missing coordinate becomes "", so a caller converting it must handle
						// the empty case.
						item.setLibraryLongitude(eachData.optString("LibraryLongitude"));								
						item.setLibraryName(eachData.optString("LibraryName"));										
						item.setLibraryLatitude(eachData.optString("LibraryLatitude"));								
						item.setLibraryCode(eachData.optString("LibraryCode"));										
						item.setIsSearchYn(eachData.optString("IsSearchYn"));											
						item.setIsEbookServiceYn(eachData.optString("IsEbookServiceYn"));							
						
						data.add(item);
					}
					common.setContent(data);
				}
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
		return common;
	}
}
